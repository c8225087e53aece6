/*
 * Checks route diagram export. Starting a context writes each route's graph to <routeId>.v<n>.json
 * in the output directory, lists the versions in manifest.json, and logs the graph. start resets
 * Camel's node id counters and builds routes a (a choice with when and otherwise, then a processor
 * and a toD) and b (a single to whose endpoint the caller picks), so repeated starts in one JVM
 * behave like fresh application starts. Tests read the files back with Jackson and render nodes,
 * edges and manifest entries as compact strings to compare.
 */
package com.zennorex.core.diagram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennorex.core.AgentTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.engine.DefaultNodeIdFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiagramTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @TempDir
    Path dir;

    @Test
    void startWritesEachGraphAsVersionListsItInManifestAndLogsIt() throws Exception {
        try (AgentTestSupport.LogCapture log = new AgentTestSupport.LogCapture()) {
            DefaultCamelContext ctx = start(Map.of(), "mock:b1");
            JsonNode graph = read("a.v1.json").path("graph");
            Map<String, String> types = new HashMap<>();
            graph.path("nodes").forEach(n -> types.put(n.path("id").asText(), n.path("type").asText()));
            // Each node is rendered as its type, "<", and its parent's type. when and otherwise
            // hang under choice, and to and log under their branch, while top-level nodes have an
            // empty parent.
            assertEquals("[from<, choice<, when<choice, to<when, otherwise<choice, log<otherwise, process<, toD<]",
                    render(graph.path("nodes"), n -> n.path("type").asText() + "<" + types.getOrDefault(n.path("parentId").asText(), "")));
            // Edges are rendered by type. process follows choice itself, not the end of a branch,
            // so the branches do not link to what comes after.
            assertEquals("[from>choice, choice>when, when>to, choice>otherwise, otherwise>log, choice>process, process>toD]",
                    render(graph.path("edges"), e -> types.get(e.path("from").asText()) + ">" + types.get(e.path("to").asText())));
            // Identity hashes are stripped so an unchanged route keeps its hash across starts.
            Map<String, String> labels = new HashMap<>();
            graph.path("nodes").forEach(n -> labels.put(n.path("type").asText(), n.path("label").asText()));
            // Labels are the from URI, the to step with its endpoint, and "Processor" for the
            // lambda, with no identity hash in any of them.
            assertEquals(List.of("direct:a", "to[mock:x]", "Processor"), List.of(labels.get("from"), labels.get("to"), labels.get("process")));
            // The same graph that was written to the file is also logged as a "diagram" item.
            assertTrue(log.items("diagram").stream().anyMatch(graph::equals));
            // The notifier's write at route creation and the start's write agree: one version.
            assertEquals("[1 a.v1.json]", versions("a"));
            assertEquals("[1 b.v1.json]", versions("b"));
            ctx.stop();
        }
    }

    @Test
    void restartWritesOnlyChangedRoutesAndDropsVersionsPastRetention() throws Exception {
        // Retention 1 over three starts: a never changes and stays at v1. b is v1 after b1, stays
        // v1 for the unchanged b1, and becomes v2 for b2, and v1 is deleted as past retention.
        for (String end : List.of("mock:b1", "mock:b1", "mock:b2")) {
            start(Map.of("zennorex.diagram.retention", "1"), end).stop();
        }
        assertEquals("[1 a.v1.json]", versions("a"));
        assertEquals("[2 b.v2.json]", versions("b"));
        assertFalse(Files.exists(dir.resolve("b.v1.json")));
        // Node 1 is the to step that follows from, so its label shows the new endpoint.
        assertEquals("to[mock:b2]", read("b.v2.json").path("graph").path("nodes").get(1).path("label").asText());
    }

    @Test
    void runtimeRouteIsExportedBeforeRouteAddedAndRemovedRouteIsDeleted() throws Exception {
        DefaultCamelContext ctx = start(Map.of(), "mock:b1");
        // Capture opens after start, so only lines logged from adding the late route on are seen.
        AgentTestSupport.LogCapture capture = new AgentTestSupport.LogCapture();
        try {
            ctx.addRoutes(late());
            assertEquals("[1 late.v1.json]", versions("late"));
            List<String> late = capture.lines().stream().filter(l -> l.contains("\"late\"")).toList();
            // The first captured line naming "late" is the diagram line, which shows export
            // happens before the ROUTE_ADDED line.
            assertTrue(late.get(0).startsWith("Zennorex: diagram "), late.toString());
            assertTrue(late.stream().anyMatch(l -> l.contains("ROUTE_ADDED")));

            // The route is stopped first, as Camel expects before removeRoute.
            ctx.getRouteController().stopRoute("late");
            ctx.removeRoute("late");
            // Removing the route deletes its file and its manifest entry but leaves route a's
            // entry in place.
            assertFalse(Files.exists(dir.resolve("late.v1.json")));
            assertEquals("[]", versions("late"));
            assertEquals("[1 a.v1.json]", versions("a"));
        } finally {
            capture.close();
            ctx.stop();
        }
    }

    @Test
    void disabledDiagramsWriteNothing() throws Exception {
        DefaultCamelContext ctx = start(Map.of("zennorex.diagram.enabled", "false"), "mock:b1");
        ctx.addRoutes(late());
        ctx.stop();
        try (Stream<Path> files = Files.list(dir)) {
            // Not even manifest.json is written when diagrams are disabled.
            assertEquals(0, files.count());
        }
    }

    /** Route a covers nesting and branches; route b changes with its endpoint. */
    private DefaultCamelContext start(Map<String, String> settings, String bEnd) throws Exception {
        // Resetting the counters gives the same generated node ids on every start, so an unchanged
        // route keeps its graph.
        NodeIds.reset();
        Map<String, String> all = new HashMap<>(settings);
        all.put("zennorex.diagram.output.dir", dir.toString());
        return AgentTestSupport.start(all, new RouteBuilder() {
            @Override
            public void configure() {
                from("direct:a").routeId("a")
                        .choice().when(simple("${body} == 1")).to("mock:x").otherwise().log("other").end()
                        .process(exchange -> { }).toD("mock:${header.x}");
                from("direct:b").routeId("b").to(bEnd);
            }
        });
    }

    private static RouteBuilder late() {
        return new RouteBuilder() {
            @Override
            public void configure() {
                from("direct:late").routeId("late").log("late");
            }
        };
    }

    private String versions(String routeId) throws Exception {
        return render(read("manifest.json").path("routes").path(routeId), v -> v.path("version").asInt() + " " + v.path("file").asText());
    }

    private JsonNode read(String file) throws Exception {
        return MAPPER.readTree(dir.resolve(file).toFile());
    }

    private static String render(JsonNode array, java.util.function.Function<JsonNode, String> f) {
        List<String> out = new java.util.ArrayList<>();
        array.forEach(n -> out.add(f.apply(n)));
        return out.toString();
    }

    /** An application restart is a new JVM with fresh node ids; Camel keeps the counters static. */
    private static final class NodeIds extends DefaultNodeIdFactory {
        /**
         * Calls DefaultNodeIdFactory's static resetAllCounters; this class is never instantiated.
         */
        static void reset() {
            resetAllCounters();
        }
    }
}
