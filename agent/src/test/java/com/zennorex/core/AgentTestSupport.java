/*
 * Shared helpers for agent tests. start sets zennorex system properties, resets the agent config
 * and starts a fresh DefaultCamelContext for the agent to join. await polls a condition.
 * LogCapture attaches to a java.util.logging logger and parses the JSON that follows each
 * "Zennorex: kind " prefix.
 */
package com.zennorex.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;

/** Starts a CamelContext that the agent joins by itself, and reads what LogExporter writes. */
public final class AgentTestSupport {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private AgentTestSupport() {}

    /**
     * Replaces every zennorex.* system property with the given ones (diagrams and the config cache
     * go to temporary folders unless set), reads the settings again and starts the routes.
     */
    public static DefaultCamelContext start(Map<String, String> settings, RouteBuilder routes) throws Exception {
        // Properties left by an earlier test are cleared first, so they cannot leak into this one.
        System.getProperties().stringPropertyNames().stream()
                .filter(key -> key.startsWith("zennorex.")).forEach(System::clearProperty);
        Map<String, String> all = new HashMap<>(settings);
        // putIfAbsent keeps a directory the caller set; otherwise each call creates new temporary
        // folders.
        all.putIfAbsent("zennorex.diagram.output.dir", Files.createTempDirectory("zennorex-diagrams").toString());
        all.putIfAbsent("zennorex.config.cache.dir", Files.createTempDirectory("zennorex-cache").toString());
        all.forEach(System::setProperty);
        // Must come after the properties are set, so that the config is read from them.
        ZennorexAgentConfig.resetForTest();
        DefaultCamelContext context = new DefaultCamelContext();
        context.addRoutes(routes);
        context.start();
        return context;
    }

    /** Waits up to five seconds for the condition. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        // Returns quietly at the deadline even if the condition is still false, so callers must
        // assert afterwards.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }

    /** Collects what a logger writes; by default LogExporter's items, by kind (chunk, event, diagram, log, metrics). */
    public static final class LogCapture extends Handler implements AutoCloseable {
        private final Logger logger;
        /**
         * Copy-on-write because records can arrive from Camel's threads while a test reads the
         * list.
         */
        private final List<String> lines = new CopyOnWriteArrayList<>();

        public LogCapture() {
            this("com.zennorex.core.export.LogExporter");
        }

        public LogCapture(String loggerName) {
            logger = Logger.getLogger(loggerName);
            // Only adds the handler; the logger's level is left as it is.
            logger.addHandler(this);
        }

        @Override
        public void publish(LogRecord record) {
            // Stores the raw message, so the parameters of a parameterized record are not
            // substituted.
            lines.add(record.getMessage());
        }

        /** Every message, in order. */
        public List<String> lines() {
            return lines;
        }

        public List<JsonNode> items(String kind) {
            String prefix = "Zennorex: " + kind + " ";
            // For kind chunk, keeps lines starting "Zennorex: chunk " and parses the rest as JSON;
            // a line that is not valid JSON fails the caller with IllegalStateException.
            return lines.stream().filter(line -> line.startsWith(prefix)).map(line -> {
                try {
                    return MAPPER.readTree(line.substring(prefix.length()));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).toList();
        }

        /** Final chunks of the given route. */
        public List<JsonNode> finalChunks(String routeId) {
            // path() yields a missing node instead of null, so chunks without final or routeId
            // simply do not match.
            Predicate<JsonNode> match = chunk -> chunk.path("final").asBoolean() && routeId.equals(chunk.path("routeId").asText());
            return items("chunk").stream().filter(match).toList();
        }

        @Override
        public void flush() {}

        @Override
        public void close() {
            // Detaches from the logger, so try-with-resources ends the capture at the end of its
            // block.
            logger.removeHandler(this);
        }
    }
}
