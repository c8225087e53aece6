/*
 * Writes each exported item as one info line in the agent's own log, serialised to JSON; lists are
 * written item by item and nothing is kept between calls.
 */
package com.zennorex.core.export;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.zennorex.common.graph.RouteGraph;
import com.zennorex.common.model.AgentEvent;
import com.zennorex.common.model.ExecutionChunk;
import com.zennorex.common.model.LogEntry;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.util.List;
import java.util.Map;

/** The default exporter: each item becomes one line "Zennorex: <kind> <json>" in the agent log. */
public class LogExporter implements Exporter {

    private static final Logger LOG = LoggerFactory.getLogger(LogExporter.class);
    /**
     * JavaTimeModule lets java.time values serialise, and with timestamps disabled they appear as
     * ISO-8601 text rather than as numbers.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .addModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .build();

    @Override
    public void exportChunk(ExecutionChunk chunk) {
        write("chunk", chunk);
    }

    @Override
    public void exportEvent(AgentEvent event) {
        write("event", event);
    }

    @Override
    public void exportDiagrams(List<RouteGraph> graphs) {
        graphs.forEach(graph -> write("diagram", graph));
    }

    @Override
    public void exportLogs(List<LogEntry> entries) {
        entries.forEach(entry -> write("log", entry));
    }

    @Override
    public void exportMetrics(Map<String, Object> snapshot) {
        write("metrics", snapshot);
    }

    @Override
    public void close() {
        // Nothing is buffered.
    }

    /**
     * A JsonProcessingException is logged as a warning, so a serialisation failure loses only that
     * item and is not passed to the caller.
     */
    private static void write(String kind, Object item) {
        try {
            LOG.info("Zennorex: {} {}", kind, MAPPER.writeValueAsString(item));
        } catch (JsonProcessingException e) {
            LOG.warn("Zennorex: Could not write {} as JSON: {}", kind, e.getMessage());
        }
    }
}
