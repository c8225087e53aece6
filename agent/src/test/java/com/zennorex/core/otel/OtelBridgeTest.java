/*
 * Checks that, with OpenTelemetry enabled, the agent opens one span per exchange named after the
 * route and a child span per processor, and writes the root span's trace and span ids onto the
 * exported chunk. A global SDK with a SimpleSpanProcessor over an in-memory exporter makes each
 * span readable as soon as it ends. GlobalOpenTelemetry is reset before and after the test because
 * it can be registered only once per JVM.
 */
package com.zennorex.core.otel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.zennorex.core.AgentTestSupport;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;

import java.util.List;
import java.util.Map;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.jupiter.api.Test;

class OtelBridgeTest {

    private final InMemorySpanExporter spans = InMemorySpanExporter.create();

    /**
     * First finished span with that name; throws if the agent made none.
     */
    private SpanData span(String name) {
        return spans.getFinishedSpanItems().stream().filter(s -> s.getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void exchangeSpanWithProcessorChildrenAndIdsOnTheChunk() throws Exception {
        GlobalOpenTelemetry.resetForTest();
        OpenTelemetrySdk.builder().setTracerProvider(SdkTracerProvider.builder()
                .addSpanProcessor(SimpleSpanProcessor.create(spans)).build()).buildAndRegisterGlobal();
        try (AgentTestSupport.LogCapture capture = new AgentTestSupport.LogCapture()) {
            DefaultCamelContext ctx = AgentTestSupport.start(Map.of("zennorex.otel.enabled", "true"), new RouteBuilder() {
                @Override
                public void configure() {
                    // Body "x,z" splits into two parts, so "set" runs twice under "split"; the
                    // exception thrown after the split fails the exchange with message boom.
                    from("direct:a").routeId("a").split(body().tokenize(",")).id("split").setBody(constant("y")).id("set")
                            .end().throwException(new IllegalStateException("boom")).id("fail");
                }
            });
            ctx.createProducerTemplate().send("direct:a", e -> e.getMessage().setBody("x,z"));
            // Waits for the single final chunk of route a before any span is read.
            AgentTestSupport.await(() -> capture.finalChunks("a").size() == 1);
            ctx.stop();
            JsonNode chunk = capture.finalChunks("a").get(0);
            SpanData root = span("a");
            assertEquals(List.of(root.getTraceId(), root.getSpanId(), "ERROR", "boom"), List.of(chunk.path("traceId").asText(),
                    chunk.path("spanId").asText(), root.getStatus().getStatusCode().name(), root.getStatus().getDescription()));
            assertEquals(List.of(root.getSpanId(), root.getSpanId()), List.of(span("split").getParentSpanId(), span("fail").getParentSpanId()));
            assertEquals("exception", span("fail").getEvents().get(0).getName());
            // Processors in the split's parts nest under the split's span.
            assertEquals(List.of(span("split").getSpanId(), span("split").getSpanId()), spans.getFinishedSpanItems()
                    .stream().filter(s -> s.getName().equals("set")).map(SpanData::getParentSpanId).toList());
        } finally {
            GlobalOpenTelemetry.resetForTest();
        }
    }
}
