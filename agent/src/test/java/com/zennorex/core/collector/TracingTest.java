/*
 * Drives real and hand-made exchanges through contexts the agent has joined and checks the JSON
 * chunks it logs through LogExporter. Each test opens a LogCapture, starts routes with
 * AgentTestSupport.start, sends exchanges and stops the context. It then compares compact strings
 * built by describe and records with the expected processor trees, statuses, error fields and
 * payload captures. Two tests reach the agent's FlatExecutionCollector by reflection, either to
 * feed it exchanges directly or to run its eviction at a chosen moment.
 */
package com.zennorex.core.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.zennorex.core.AgentTestSupport;
import com.zennorex.core.AgentTestSupport.LogCapture;
import com.zennorex.core.notifier.ZennorexEventNotifier;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.camel.CamelContext;
import org.apache.camel.CamelExecutionException;
import org.apache.camel.Exchange;
import org.apache.camel.builder.NotifyBuilder;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.support.DefaultExchange;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Exchanges traced to the log by the agent, joined to each context by itself. */
class TracingTest {

    @Test
    void exchangeIsLoggedWithNestingIterationsEndpointsAndRouteEvents() throws Exception {
        try (var log = new LogCapture()) {
            var ctx = AgentTestSupport.start(Map.of(), new RouteBuilder() {
                public void configure() {
                    // a,b,c splits into three iterations, and the filter matches only b. The loop
                    // runs audit twice. The multicast sends to direct:audit and to a mock endpoint
                    // resolved from the target header.
                    from("direct:orders").routeId("orders")
                            .split(body().tokenize(",")).id("split")
                                .filter(simple("${body} == 'b'")).statusPropertyName("CamelFilterMatched").id("filter")
                                    .to("direct:audit").id("audit-b")
                                .end()
                            .end()
                            .loop(2).id("loop").to("direct:audit").id("audit-loop").end()
                            .multicast().id("multicast").to("direct:audit").id("to").toD("mock:${header.target}").id("toD");
                    from("direct:audit").routeId("audit").log("${body}").id("log");
                }
            });
            // target=billing makes toD resolve to mock:billing.
            ctx.createProducerTemplate().sendBodyAndHeader("direct:orders", "a,b,c", "target", "billing");
            ctx.stop();

            // In completion order; the direct route's processor nests under the to that called it.
            List<JsonNode> records = records(log, "orders");
            // How to read describe: filter<split 0 false is processor filter under parent split,
            // at iteration 0, with filterMatched false. split 3 is the split itself, with
            // iterationSize 3. audit-b<filter direct:audit adds the resolved endpoint. log<audit-b
            // is the audit route's log nested under that to.
            assertEquals(List.of("filter<split 0 false", "log<audit-b", "audit-b<filter direct:audit",
                    "filter<split 1 true", "filter<split 2 false", "split 3",
                    "log<audit-loop", "audit-loop<loop 0 direct:audit", "log<audit-loop", "audit-loop<loop 1 direct:audit", "loop 2",
                    "log<to", "to<multicast 0 direct:audit", "toD<multicast 1 mock:billing", "multicast 2"),
                    records.stream().map(TracingTest::describe).toList());
            // toMap throws on a duplicate key, so this also checks that seq numbers are unique.
            Map<String, String> idBySeq = records.stream().collect(Collectors.toMap(r -> r.get("seq").asText(), r -> r.get("processorId").asText()));
            for (JsonNode r : records) {
                // A record without parentProcessorId has no parentSeq either. asText(null) gives
                // null, and the missing parentSeq reads as an empty key, which looks up null.
                assertEquals(r.path("parentProcessorId").asText(null), idBySeq.get(r.path("parentSeq").asText()));
                assertTrue(r.path("status").asText().equals("COMPLETED") && r.has("durationMs"));
            }
            // get(0) fails when the route wrote no final chunk.
            JsonNode chunk = log.finalChunks("orders").get(0);
            assertTrue(chunk.path("status").asText().equals("COMPLETED") && chunk.has("durationMs"));
            // ROUTE_STARTED events are expected in the order the routes are defined.
            assertEquals(List.of("orders", "audit"), log.items("event").stream().filter(e -> e.path("eventType").asText().equals("ROUTE_STARTED"))
                    .map(e -> e.path("details").path("routeId").asText()).toList());
        }
    }

    @Test
    void failedExchangeCarriesErrorFields() throws Exception {
        try (var log = new LogCapture()) {
            var ctx = AgentTestSupport.start(Map.of(), new RouteBuilder() {
                public void configure() {
                    from("direct:pay").routeId("pay").to("direct:charge").id("call");
                    // The root-cause fields asserted below expect this ConnectException, and the
                    // errorCategory expected with it is IO.
                    from("direct:charge").routeId("charge")
                            .throwException(new IllegalStateException("Charge failed", new ConnectException("refused"))).id("gateway");
                }
            });
            // The producer template wraps the route's failure in CamelExecutionException.
            assertThrows(CamelExecutionException.class, () -> ctx.createProducerTemplate().sendBody("direct:pay", "5"));
            ctx.stop();

            JsonNode chunk = log.finalChunks("pay").get(0);
            // Six fields joined by spaces: status, the thrown exception's message and type, the
            // category, and the root cause's type and message.
            assertEquals("FAILED Charge failed java.lang.IllegalStateException IO java.net.ConnectException refused",
                    Stream.of("status", "errorMessage", "errorType", "errorCategory", "rootCauseType", "rootCauseMessage")
                            .map(f -> chunk.path(f).asText()).collect(Collectors.joining(" ")));
            // Both the throwing processor and the to that called it are FAILED with category IO;
            // the to keeps its resolved endpoint.
            assertEquals(List.of("gateway<call FAILED IO", "call direct:charge FAILED IO"),
                    records(log, "pay").stream().map(TracingTest::describe).toList());
        }
    }

    /** Settings (zennorex. left off) -> input snapshot or not, and each processor's input>output body. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            " | snap _>_ _>_",
            "engine.level=NONE | none",
            "engine.level=MINIMAL | nosnap",
            "engine.level=COMPLETE,payload.capture=BOTH | snap _>in in>in-2",
            "engine.level=COMPLETE,payload.capture=INPUT | snap _>_ in>_",
            "traced.processors=p2:OUTPUT | snap _>_ _>in-2",
            "routes.disabled=r | none",
            "routes.sampling=r:0 | none",
            "compress.success=true | snap"})
    void settingsDecideWhatIsRecorded(String settings, String expected) throws Exception {
        // For example, engine.level=COMPLETE,payload.capture=BOTH becomes
        // zennorex.engine.level=COMPLETE and zennorex.payload.capture=BOTH. The empty first row
        // arrives as null and sets nothing.
        Map<String, String> properties = new HashMap<>();
        for (String pair : settings == null ? new String[0] : settings.split(",")) {
            properties.put("zennorex." + pair.split("=")[0], pair.split("=")[1]);
        }
        try (var log = new LogCapture()) {
            // repeatCount=1 fires once, after 300 ms. p1 sets the body to in, and p2 turns it into
            // in-2.
            var ctx = AgentTestSupport.start(properties, new RouteBuilder() {
                public void configure() {
                    // A timer's exchange knows its route when created, which the route settings need.
                    from("timer:r?repeatCount=1&delay=300").routeId("r").setBody(constant("in")).id("p1").setBody(simple("${body}-2")).id("p2");
                }
            });
            // Added after the agent's notifier, so it is told once the chunk is written.
            assertTrue(new NotifyBuilder(ctx).whenDone(1).create().matches(5, TimeUnit.SECONDS));
            ctx.stop();

            List<JsonNode> chunks = log.items("chunk");
            // Expected strings are built as follows: none when no chunk was logged; otherwise snap
            // or nosnap, followed, only in that branch, by input>output for each record, with _
            // for a missing body. For example, snap _>in in>in-2 means p1 produced in and p2
            // turned in into in-2.
            assertEquals(expected, chunks.isEmpty() ? "none" : (chunks.get(0).has("inputSnapshot") ? "snap" : "nosnap")
                    + records(log, "r").stream().map(r -> " " + r.path("inputBody").asText("_") + ">" + r.path("outputBody").asText("_"))
                            .collect(Collectors.joining()));
        }
    }

    @Test
    void onCompletionCaughtSplitFailureAndStreamBody() throws Exception {
        try (var log = new LogCapture()) {
            // COMPLETE level with BOTH capture, so records carry input and output bodies.
            var ctx = AgentTestSupport.start(Map.of("zennorex.engine.level", "COMPLETE", "zennorex.payload.capture", "BOTH"), new RouteBuilder() {
                public void configure() {
                    from("direct:f").routeId("f")
                            .onCompletion().id("on-completion").log("done").id("done").end()
                            .split(body().tokenize(",")).id("split")
                                .doTry()
                                    .process(e -> {
                                        // Fails only the iteration whose body is b, and doCatch
                                        // handles that failure inside the split.
                                        if ("b".equals(e.getMessage().getBody())) throw new IllegalArgumentException("bad");
                                    }).id("check")
                                .doCatch(IllegalArgumentException.class).log("caught").id("caught");
                }
            });
            ctx.createProducerTemplate().sendBody("direct:f", new ByteArrayInputStream("a,b".getBytes()));
            ctx.stop();

            // The onCompletion copy adds its records to the parent's one chunk; a failure caught in
            // an iteration leaves the exchange COMPLETED. The raw stream is not read at creation;
            // the stream cache is read for the records and reset, so the split still sees a and b.
            JsonNode chunk = log.finalChunks("f").get(0);
            assertTrue(log.items("chunk").stream().allMatch(c -> c.path("exchangeId").equals(chunk.path("exchangeId"))));
            assertEquals("COMPLETED _ a,b", chunk.path("status").asText() + " " + chunk.at("/inputSnapshot/body").asText("_")
                    + " " + records(log, "f").get(0).path("inputBody").asText());
            // on-completion comes first and its done log comes last. check fails at iteration 1
            // with category VALIDATION, and caught follows within that iteration.
            assertEquals(List.of("on-completion", "check<split 0", "check<split 1 FAILED VALIDATION", "caught<split 1 true", "split 2", "done"),
                    records(log, "f").stream().map(TracingTest::describe).toList());
        }
    }

    /** A completed root waits for its onCompletion exchange: one final chunk when that fails, or at eviction. */
    @ParameterizedTest
    @CsvSource({"true, COMPLETED", "false, ABANDONED"})
    void deferredRootHasOneFinalChunk(boolean onCompletionFails, String status) throws Exception {
        try (var log = new LogCapture()) {
            // No routes are defined; the exchanges below are created by hand and fed straight to
            // the collector.
            var ctx = AgentTestSupport.start(Map.of("zennorex.stale.ttl.seconds", "0"), new RouteBuilder() {
                public void configure() {}
            });
            FlatExecutionCollector collector = collector(ctx);
            Exchange root = new DefaultExchange(ctx), completion = new DefaultExchange(ctx);
            collector.onExchangeCreated(root);
            // Marks the second exchange as an onCompletion copy and ties it to root through the
            // correlation header.
            completion.setProperty(Exchange.ON_COMPLETION, true);
            completion.getMessage().setHeader("X-Zennorex-CorrelationId", root.getExchangeId());
            collector.onExchangeCreated(completion);
            // Root completes first, so its final chunk depends on what then happens to the
            // completion exchange.
            collector.onExchangeCompleted(root);
            // Depending on the CSV row, either the completion exchange fails, which gives
            // COMPLETED, or eviction runs, which gives ABANDONED.
            if (onCompletionFails) collector.onExchangeFailed(completion); else evict(collector);
            // Hand-made exchanges have no route, so their chunks are read under unknown; exactly
            // one final chunk is expected.
            assertEquals(List.of(status), log.finalChunks("unknown").stream().map(c -> c.path("status").asText()).toList());
            ctx.stop();
        }
    }

    @Test
    void evictionKeepsTheOpenRecordsOfARunningRootsIterations() throws Exception {
        try (var log = new LogCapture()) {
            var ctx = AgentTestSupport.start(Map.of(), new RouteBuilder() {
                public void configure() {
                    // Eviction runs inside the only iteration, while the root exchange is still
                    // running.
                    from("direct:s").routeId("s").split(body().tokenize(",")).id("split")
                            .process(e -> evict(collector(e.getContext()))).id("evict");
                }
            });
            ctx.createProducerTemplate().sendBody("direct:s", "a");
            ctx.stop();
            // Both the evict record at iteration 0 and the split record with size 1 survive the
            // eviction.
            assertEquals(List.of("evict<split 0", "split 1"), records(log, "s").stream().map(TracingTest::describe).toList());
        }
    }

    /** The collector that the agent joined to the context. */
    private static FlatExecutionCollector collector(CamelContext ctx) throws ReflectiveOperationException {
        // Reads the private collector field of the agent's notifier registered on the context.
        Field field = ZennorexEventNotifier.class.getDeclaredField("collector");
        field.setAccessible(true);
        // orElseThrow fails when no ZennorexEventNotifier joined the context.
        return (FlatExecutionCollector) field.get(ctx.getManagementStrategy().getEventNotifiers().stream()
                .filter(ZennorexEventNotifier.class::isInstance).findFirst().orElseThrow());
    }

    /** Runs the eviction of stale exchanges now, as its timer does every minute. */
    private static void evict(FlatExecutionCollector collector) throws ReflectiveOperationException {
        // The method is private and reached by reflection, so exceptions it throws arrive wrapped
        // in InvocationTargetException.
        Method evict = FlatExecutionCollector.class.getDeclaredMethod("evictStaleEntries");
        evict.setAccessible(true);
        evict.invoke(collector);
    }

    /**
     * Returns the processor records of all the route's chunks, flattened in chunk order and then
     * array order.
     */
    private static List<JsonNode> records(LogCapture log, String routeId) {
        return log.items("chunk").stream().filter(c -> routeId.equals(c.path("routeId").asText()))
                .flatMap(c -> StreamSupport.stream(c.path("processors").spliterator(), false)).toList();
    }

    /** processorId, &lt;parent, the fields below that it has; FAILED and the category if it failed. */
    private static String describe(JsonNode r) {
        StringBuilder s = new StringBuilder(r.path("processorId").asText());
        if (r.has("parentProcessorId")) s.append('<').append(r.get("parentProcessorId").asText());
        // Fields are appended in this fixed order whenever present; for example, iteration 1
        // followed by filterMatched true gives filter<split 1 true.
        for (String field : List.of("iteration", "iterationSize", "filterMatched", "resolvedEndpointUri", "errorHandlerContext")) {
            if (r.has(field)) s.append(' ').append(r.get(field).asText());
        }
        // The category follows FAILED, as in gateway<call FAILED IO.
        if (r.path("status").asText().equals("FAILED")) s.append(" FAILED ").append(r.path("errorCategory").asText());
        return s.toString();
    }
}
