/*
 * Tests the agent's link to the server: registration, fetching, applying and caching the
 * application config, batched export, heartbeats, shutdown, falling back to log export, and config
 * signature checks. startStub starts a StubServer, optionally serving a config, and begins
 * capturing ServerSetup's log lines; startAgent then starts a CamelContext whose routes in and out
 * are watched by the agent, with its config cache under the temp dir. tearDown dereferences stub
 * and setupLines without null checks, so every test must call startStub first. The root log level
 * is put back to WARN because applying CONFIG sets it to ERROR.
 */
package com.zennorex.core.connection;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.zennorex.common.model.ApplicationConfig;
import com.zennorex.common.model.EngineLevel;
import com.zennorex.core.AgentTestSupport;
import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.core.ZennorexAgentConfig.PayloadCaptureMode;
import com.zennorex.core.config.ConfigCacheManager;
import com.zennorex.stub.StubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerConnectionTest {

    /**
     * Version 3 at COMPLETE with capture BOTH and log level ERROR. Processor "tag" is traced on
     * OUTPUT, and tap b evaluates ${body} at tag's output. futureField is a field the agent has no
     * use for, and the config still applies with it present.
     */
    private static final String CONFIG = "{\"version\":3,\"engineLevel\":\"COMPLETE\",\"payloadCaptureMode\":\"BOTH\","
            + "\"applicationLogLevel\":\"ERROR\",\"tracedProcessors\":{\"tag\":\"OUTPUT\"},\"futureField\":1,"
            + "\"taps\":[{\"processorId\":\"tag\",\"phase\":\"OUTPUT\",\"name\":\"b\",\"expression\":\"${body}\"}]}";

    @TempDir Path dir;
    private StubServer stub;
    private DefaultCamelContext ctx;
    private AgentTestSupport.LogCapture setupLines;

    @AfterEach
    void tearDown() {
        if (ctx != null) ctx.stop();
        // No null check, unlike ctx: each test is expected to have started a stub.
        stub.stop();
        setupLines.close();
        root().setLevel(ch.qos.logback.classic.Level.WARN);
    }

    private void startStub(String config) throws Exception {
        // A null config gives the stub no file, which the agent reports as "No server config";
        // Files.writeString returns the path it wrote.
        Path file = config == null ? null : Files.writeString(dir.resolve("config.json"), config);
        stub = new StubServer(0, file, "test-token");
        stub.setHeartbeatIntervalMs(200);
        stub.start();
        // Capturing starts before the agent runs, so all of ServerSetup's setup lines are caught.
        setupLines = new AgentTestSupport.LogCapture(ServerSetup.class.getName());
    }

    /**
     * extra holds alternating full keys and values, with no prefix added.
     */
    private void startAgent(String... extra) throws Exception {
        Map<String, String> settings = new HashMap<>(Map.of("zennorex.export.type", "HTTP",
                "zennorex.export.endpoint", "http://127.0.0.1:" + stub.getPort(), "zennorex.auth.token", "test-token",
                "zennorex.config.cache.dir", dir.resolve("cache").toString()));
        for (int i = 0; i < extra.length; i += 2) {
            settings.put(extra[i], extra[i + 1]);
        }
        ctx = AgentTestSupport.start(settings, new RouteBuilder() {
            @Override
            public void configure() {
                // id("tag") names the setBody step, which is the processor CONFIG traces and taps.
                from("direct:in").routeId("in").setBody(simple("${body}!")).id("tag").to("direct:out");
                from("direct:out").routeId("out").setHeader("h", constant(1));
            }
        });
    }

    /**
     * Waits, then checks once more, so it returns true only if a match actually arrived; the
     * boolean feeds assertTrue.
     */
    private boolean received(String kind, Predicate<JsonNode> match) throws Exception {
        AgentTestSupport.await(() -> stub.received(kind).stream().anyMatch(match));
        return stub.received(kind).stream().anyMatch(match);
    }

    private void assertLogged(String text) {
        assertTrue(setupLines.lines().stream().anyMatch(line -> line.contains(text)), setupLines.lines().toString());
    }

    /**
     * The cast holds only when Logback backs SLF4J, which the level calls in this class rely on.
     */
    private static ch.qos.logback.classic.Logger root() {
        return (ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger("ROOT");
    }

    @Test
    void registersEarlyThenAgainWithRoutesAndCapabilities() throws Exception {
        startStub(null);
        int port;
        // Opens and closes a socket on port 0 to learn a port the OS reports free; it is closed
        // first so the agent's Prometheus server can bind it.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        startAgent("zennorex.prometheus.enabled", "true", "zennorex.prometheus.port", "" + port);
        List<JsonNode> registrations = stub.received("registrations");
        // The first registration is sent with no routes, the second after startup with routes in
        // and out in that order.
        assertEquals(2, registrations.size());
        assertEquals(0, registrations.get(0).get("routeIds").size());
        JsonNode full = registrations.get(1);
        assertEquals("[\"in\",\"out\"]", full.get("routeIds").toString());
        JsonNode capabilities = full.get("capabilities");
        for (String capability : List.of("tracing", "metrics", "diagrams", "replay", "routeControl", "logForwarding")) {
            assertTrue(capabilities.has(capability), capability);
        }
        // The prometheus capability is text that includes the port chosen above.
        assertTrue(capabilities.path("prometheus").asText().contains(":" + port), capabilities.toString());
    }

    @Test
    void appliesAndCachesTheServersConfig() throws Exception {
        startStub(CONFIG);
        startAgent();
        assertLogged("Applied server config v3");
        ZennorexAgentConfig config = ZennorexAgentConfig.getInstance();
        assertEquals(EngineLevel.COMPLETE, config.getEngineLevel());
        assertEquals(PayloadCaptureMode.BOTH, config.getPayloadCapture());
        assertEquals(Map.of("tag", PayloadCaptureMode.OUTPUT), config.getTracedProcessors());
        // ERROR comes from CONFIG's applicationLogLevel, applied to the root logger.
        assertEquals("ERROR", root().getLevel().toString());
        // A new ConfigCacheManager over the same directory reads back version 3, which shows the
        // agent wrote the fetched config to disk.
        assertEquals(3, new ConfigCacheManager(dir.resolve("cache").toString()).read().getVersion());
        ctx.createProducerTemplate().sendBody("direct:in", "x");
        // Tap b on tag's output records "x!", the body after tag appends "!" to x.
        assertTrue(received("chunks", c -> c.path("attributes").path("b").asText().equals("x!")));
    }

    @Test
    void usesDefaultsWhenTheServerHasNoConfig() throws Exception {
        startStub(null);
        // With no server config, the local engine level setting stays in effect.
        startAgent("zennorex.engine.level", "MINIMAL");
        assertLogged("No server config for 'camel-app'");
        assertEquals(EngineLevel.MINIMAL, ZennorexAgentConfig.getInstance().getEngineLevel());
    }

    @Test
    void usesTheCachedConfigWhenTheFetchFails() throws Exception {
        // The cache is seeded with v7 at MINIMAL before any agent starts. The stub then serves
        // text that is not JSON, so the fetch fails and only the cache can supply MINIMAL.
        ApplicationConfig cached = new ApplicationConfig();
        cached.setVersion(7);
        cached.setEngineLevel(EngineLevel.MINIMAL);
        new ConfigCacheManager(dir.resolve("cache").toString()).write(cached);
        startStub("not json");
        startAgent();
        assertLogged("Using cached config v7");
        assertEquals(EngineLevel.MINIMAL, ZennorexAgentConfig.getInstance().getEngineLevel());
    }

    @Test
    void sendsChunksEventsAndDiagramsInBatches() throws Exception {
        startStub(null);
        startAgent();
        ctx.createProducerTemplate().sendBody("direct:in", "x");
        assertTrue(received("diagrams", d -> d.path("routeId").asText().equals("out")));
        assertTrue(received("events", e -> e.path("eventType").asText().equals("ROUTE_STARTED")));
        // Only the final chunk of route in with status COMPLETED counts, not chunks of route out.
        assertTrue(received("chunks", c -> c.path("final").asBoolean()
                && c.path("routeId").asText().equals("in") && c.path("status").asText().equals("COMPLETED")));
    }

    @Test
    void heartbeatsCarryRouteStatesAtTheServersInterval() throws Exception {
        startStub(null);
        startAgent();
        // Stopping only out makes the two routes report different states, so one heartbeat must
        // carry both names correctly.
        ctx.getRouteController().stopRoute("out");
        // A beat that counts an earlier one within the wait: the stand-in's 200 ms, not the agent's 30 s fallback.
        assertTrue(received("heartbeats", h -> h.path("routeStates").path("out").asText().equals("Stopped")
                && h.path("routeStates").path("in").asText().equals("Started")
                && h.path("counters").path("heartbeatsSent").asLong() > 0 && h.has("timestamp")));
    }

    @Test
    void stoppingFlushesTheLastChunksThenDeregisters() throws Exception {
        startStub(null);
        startAgent();
        ctx.createProducerTemplate().sendBody("direct:in", "last");
        // The checks below do not wait, so the final chunks, AGENT_STOPPED and the single
        // deregistration must all be sent while stop runs.
        ctx.stop();
        // Cleared so tearDown does not stop the context a second time.
        ctx = null;
        assertTrue(stub.received("chunks").stream().anyMatch(c -> c.path("final").asBoolean()));
        assertTrue(stub.received("events").stream().anyMatch(e -> e.path("eventType").asText().equals("AGENT_STOPPED")));
        assertEquals(1, stub.received("deregistrations").size());
    }

    @Test
    void staysOnLogExportWithoutEndpointOrWithABadToken() throws Exception {
        startStub(null);
        // Each case changes one setting: an empty endpoint, an empty token, or a wrong token. In
        // every case the single message must show up as exactly one final chunk for "in" in the
        // log.
        for (String[] setting : List.of(new String[]{"zennorex.export.endpoint", ""},
                new String[]{"zennorex.auth.token", ""}, new String[]{"zennorex.auth.token", "wrong"})) {
            try (AgentTestSupport.LogCapture log = new AgentTestSupport.LogCapture()) {
                startAgent(setting);
                ctx.createProducerTemplate().sendBody("direct:in", "x");
                assertEquals(1, log.finalChunks("in").size(), setting[0]);
                // Stopped inside the loop because the next startAgent overwrites ctx.
                ctx.stop();
            }
        }
        // None of the three agents got a registration recorded by the stub, including the one with
        // the wrong token.
        assertTrue(stub.received("registrations").isEmpty());
    }

    @Test
    void refusesAConfigWhoseSignatureDoesNotVerify() throws Exception {
        startStub(CONFIG);
        // ServerConnection is used directly, without a CamelContext.
        ServerConnection connection = new ServerConnection("http://127.0.0.1:" + stub.getPort() + "/", "test-token");
        // The server's public key comes from the registration reply and seeds the verifier.
        String key = connection.register("i", "camel-app", "e", "1", List.of(), Map.of()).serverPublicKey();
        connection.setConfigVerifier(new ConfigVerifier(key));
        // With the server's own key, the signed config fetches normally at version 3.
        assertEquals(3, connection.fetchApplicationConfig("camel-app").getVersion());
        // An unrelated Ed25519 public key, Base64 encoded like the server's, so only a signature
        // mismatch can cause the SecurityException.
        String otherKey = java.util.Base64.getEncoder().encodeToString(java.security.KeyPairGenerator
                .getInstance("Ed25519").generateKeyPair().getPublic().getEncoded());
        connection.setConfigVerifier(new ConfigVerifier(otherKey));
        assertThrows(SecurityException.class, () -> connection.fetchApplicationConfig("camel-app"));
    }
}
