/*
 * Serves MetricsBridge snapshots over HTTP on the loopback interface in the Prometheus text
 * format. start binds the server and starts its dispatcher from a daemon thread. Each GET to
 * /metrics builds a fresh snapshot and renders it. Route statistics are grouped into one family
 * per statistic, and agent counters follow them.
 */
package com.zennorex.core.metrics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Serves the metrics snapshot as Prometheus text at http://127.0.0.1:port/metrics. */
public class PrometheusEndpoint {

    private static final Logger LOG = LoggerFactory.getLogger(PrometheusEndpoint.class);
    /**
     * Only these statistics are typed as counter; every other route statistic is a gauge.
     */
    private static final Set<String> COUNTERS = Set.of("exchangesTotal", "exchangesFailed");

    private final MetricsBridge metricsBridge;
    private final int port;
    private HttpServer server;

    public PrometheusEndpoint(MetricsBridge metricsBridge, int port) {
        this.metricsBridge = metricsBridge;
        this.port = port;
    }

    public void start() throws IOException {
        // Bound to loopback only. With port 0 the system picks a free port, which getEndpointUrl
        // then reports.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/metrics", this::handle);
        // The JDK's dispatcher thread takes its daemon flag from the thread that starts the
        // server; started from a daemon thread it cannot keep the application alive.
        Thread starter = new Thread(server::start, "zennorex-prometheus");
        starter.setDaemon(true);
        starter.start();
        try {
            // Waiting for server::start to return means the server is running by the time start
            // returns.
            starter.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that the caller still sees it.
            Thread.currentThread().interrupt();
        }
        LOG.info("Zennorex: Prometheus endpoint at {}", getEndpointUrl());
    }

    public String getEndpointUrl() {
        // Null before start.
        return server == null ? null : "http://127.0.0.1:" + server.getAddress().getPort() + "/metrics";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                // Any method other than GET gets a 405, and -1 means the response has no body.
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body = render(metricsBridge.snapshot()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; version=0.0.4; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            // Closed in finally so the exchange is released even when rendering or writing throws.
            exchange.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static String render(Map<String, Object> snapshot) {
        // Samples of one family must stand together under a single TYPE line.
        Map<String, StringBuilder> families = new LinkedHashMap<>();
        ((Map<String, Map<String, Object>>) snapshot.get("routes")).forEach((routeId, stats) ->
                stats.forEach((stat, value) -> {
                    // For example, stat meanProcessingTime on route orders with value 12 gives
                    // family zennorex_route_mean_processing_time_ms and sample
                    // zennorex_route_mean_processing_time_ms{route="orders"} 12; only the
                    // processing times get the _ms suffix.
                    String name = "zennorex_route_" + snake(stat) + (stat.endsWith("ProcessingTime") ? "_ms" : "");
                    // The first sample of a family creates its builder, headed by the TYPE line;
                    // samples from later routes append to the same builder.
                    families.computeIfAbsent(name, n -> new StringBuilder("# TYPE " + n
                                    + (COUNTERS.contains(stat) ? " counter\n" : " gauge\n")))
                            .append(name).append("{route=\"").append(escape(routeId)).append("\"} ")
                            .append(value).append('\n');
                }));
        StringBuilder text = new StringBuilder();
        families.values().forEach(text::append);
        ((Map<String, Long>) snapshot.get("agent")).forEach((counter, value) -> {
            // Each agent counter is its own family with one unlabelled sample, written after all
            // route families.
            String name = "zennorex_agent_" + snake(counter);
            text.append("# TYPE ").append(name).append(" counter\n")
                    .append(name).append(' ').append(value).append('\n');
        });
        return text.toString();
    }

    private static String snake(String camel) {
        // Converts camelCase to snake_case: exchangesTotal becomes exchanges_Total, then
        // exchanges_total. Any remaining character outside a-z, 0-9 and _ becomes _.
        return camel.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase().replaceAll("[^a-z0-9_]", "_");
    }

    private static String escape(String labelValue) {
        // Backslashes are escaped first, so the backslashes added for quotes and newlines are not
        // doubled. A quote becomes backslash-quote, and a newline becomes backslash-n.
        return labelValue.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
