/*
 * Checks that the agent exports per-route exchange counts and its own counters to the server on a
 * timer, serves the same figures as Prometheus text, and, when Camel has no managed statistics,
 * reports metrics as unavailable while still exporting trace chunks. run() starts the stub,
 * shortens MetricsBridge.intervalMillis to 100 ms and sends three exchanges through route a;
 * cleanUp restores the static interval and the JMX system property, since both outlive a test.
 */
package com.zennorex.core.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.zennorex.core.AgentTestSupport;
import com.zennorex.stub.StubServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MetricsTest {

    /**
     * No config file, so the stub answers config requests with 404.
     */
    private final StubServer stub = new StubServer(0, null, "test-token");

    @AfterEach
    void cleanUp() {
        stub.stop();
        MetricsBridge.intervalMillis = 30_000;
        System.clearProperty("org.apache.camel.jmx.disabled");
    }

    /** Two good exchanges and a failing one through route "a", exported to the stand-in. */
    private DefaultCamelContext run(Map<String, String> more) throws Exception {
        stub.start();
        MetricsBridge.intervalMillis = 100;
        Map<String, String> settings = new HashMap<>(more);
        // Export settings go in last, overriding any same keys in more.
        settings.putAll(Map.of("zennorex.export.type", "HTTP", "zennorex.auth.token", "test-token",
                "zennorex.export.endpoint", "http://127.0.0.1:" + stub.getPort()));
        DefaultCamelContext ctx = AgentTestSupport.start(settings, new RouteBuilder() {
            @Override
            public void configure() {
                // Only "boom" passes the filter and throws, so x, y and boom give 3 exchanges, 1
                // failed and 0 in flight.
                from("direct:a").routeId("a").filter(body().isEqualTo("boom"))
                        .throwException(new IllegalStateException("boom"));
            }
        });
        for (String body : List.of("x", "y", "boom")) {
            ctx.createProducerTemplate().send("direct:a", e -> e.getMessage().setBody(body));
        }
        return ctx;
    }

    private JsonNode last(String kind) {
        List<JsonNode> items = stub.received(kind);
        // MissingNode rather than an exception when nothing has arrived yet, so at(...).asLong()
        // in the await reads 0 and polling goes on.
        return items.isEmpty() ? MissingNode.getInstance() : items.get(items.size() - 1);
    }

    @Test
    void timerExportsRouteFiguresAndAgentCountersAlsoServedAsPrometheusText() throws Exception {
        DefaultCamelContext ctx = run(Map.of("zennorex.prometheus.enabled", "true", "zennorex.prometheus.port", "0"));
        AgentTestSupport.await(() -> last("metrics").at("/agent/exportBatchesSent").asLong() > 0);
        JsonNode metrics = last("metrics");
        // The Prometheus URL is read from the registration's capabilities, since port 0 lets the
        // endpoint bind any free port.
        JsonNode caps = last("registrations").path("capabilities");
        String text = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                caps.path("prometheus").asText())).build(), HttpResponse.BodyHandlers.ofString()).body();
        ctx.stop();
        assertTrue(caps.path("metrics").asBoolean());
        assertTrue(metrics.at("/agent/exportBatchesSent").asLong() > 0, metrics.toString());
        assertEquals(List.of(3L, 1L, 0L), List.of(metrics.at("/routes/a/exchangesTotal").asLong(),
                metrics.at("/routes/a/exchangesFailed").asLong(), metrics.at("/routes/a/exchangesInflight").asLong()));
        assertTrue(text.contains("# TYPE zennorex_route_exchanges_total counter\nzennorex_route_exchanges_total{route=\"a\"} 3\n")
                && text.contains("zennorex_route_exchanges_failed{route=\"a\"} 1\n")
                && text.contains("# TYPE zennorex_agent_export_batches_sent counter\n"), text);
    }

    @Test
    void withoutManagedStatisticsMetricsAreUnavailableAndTracingGoesOn() throws Exception {
        // Without JMX Camel registers no ManagedCamelContext, as when camel-management is absent.
        System.setProperty("org.apache.camel.jmx.disabled", "true");
        DefaultCamelContext ctx = run(Map.of());
        AgentTestSupport.await(() -> stub.received("chunks").size() >= 3 && last("metrics").has("routes"));
        JsonNode reg = last("registrations");
        ctx.stop();
        // asBoolean(true) defaults to true, so the registration must carry metrics set to false
        // explicitly for this to pass.
        assertFalse(reg.at("/capabilities/metrics").asBoolean(true), reg.toString());
        assertEquals(0, last("metrics").path("routes").size());
        // All three exchanges, the failing one included, must still produce a final chunk.
        assertEquals(3, stub.received("chunks").stream().filter(c -> c.path("final").asBoolean()).count());
    }
}
