/*
 * Receives everything the agent records, with one method per kind of data; each implementation
 * decides where the data goes, and close lets it send anything it still holds.
 */
package com.zennorex.core.export;

import com.zennorex.common.graph.RouteGraph;
import com.zennorex.common.model.AgentEvent;
import com.zennorex.common.model.ExecutionChunk;
import com.zennorex.common.model.LogEntry;

import java.util.List;
import java.util.Map;

/** Where everything the agent records goes: the log, or the Zennorex server. */
public interface Exporter {

    void exportChunk(ExecutionChunk chunk);

    void exportEvent(AgentEvent event);

    void exportDiagrams(List<RouteGraph> graphs);

    void exportLogs(List<LogEntry> entries);

    void exportMetrics(Map<String, Object> snapshot);

    void close();
}
