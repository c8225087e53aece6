/*
 * Drives the agent end to end through a StubServer and a real CamelContext. Each test calls start,
 * which writes the config file, starts the stub on a free port with a 200 ms heartbeat interval,
 * then starts the agent with one route, orders, that appends "!" to the body and sends it to
 * mock:out. A command is POSTed to /admin/commands, and its result is found by polling
 * /admin/received until a commandResults entry carries the returned commandId. start must run
 * before any helper that reads stub or context, and stop tears down the context before the stub
 * after each test. The last test checks ConfigVerifier on its own with a fresh Ed25519 key pair.
 */
package com.zennorex.core.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennorex.core.AgentTestSupport;
import com.zennorex.core.connection.ConfigVerifier;
import com.zennorex.stub.StubServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.mock.MockEndpoint;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Commands sent through the stand-in's POST /admin/commands to the agent in a real CamelContext. */
class CommandTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * A fresh directory for each test; config.json here is the file the stub serves as the
     * application config.
     */
    @TempDir
    Path dir;
    private StubServer stub;
    private DefaultCamelContext context;

    @AfterEach
    void stop() {
        // Both fields stay null when a test never calls start, as the signature test does, or
        // fails before start assigns them.
        if (context != null) context.stop();
        if (stub != null) stub.stop();
    }

    /**
     * settings are alternating key/value pairs, and each key gets the "zennorex." prefix, so
     * start("replay.enabled", "true") adds zennorex.replay.enabled=true; an odd count throws
     * ArrayIndexOutOfBoundsException at settings[i + 1].
     */
    private void start(String... settings) throws Exception {
        // Version 1 at REGULAR is the baseline; the config update test later overwrites this file
        // with version 2.
        Files.writeString(dir.resolve("config.json"), "{\"version\":1,\"engineLevel\":\"REGULAR\"}");
        // Port 0 lets the stub pick a free port, and the endpoint below is built from the port it
        // actually bound.
        stub = startStub(0);
        // Copied into a HashMap because Map.of is immutable and the caller's settings are put into
        // it.
        Map<String, String> all = new HashMap<>(Map.of("zennorex.export.type", "HTTP", "zennorex.auth.token", "test-token",
                "zennorex.export.endpoint", "http://127.0.0.1:" + stub.getPort()));
        for (int i = 0; i < settings.length; i += 2) all.put("zennorex." + settings[i], settings[i + 1]);
        context = AgentTestSupport.start(all, new RouteBuilder() {
            public void configure() {
                from("direct:orders").routeId("orders").setBody(simple("${body}!")).to("mock:out");
            }
        });
        // Blocks until the agent has opened a stream to the stub, so commands are sent only once a
        // stream exists.
        find("streams", s -> true);
    }

    private StubServer startStub(int port) throws Exception {
        // The stub is given the same config file and the same token that the agent sends.
        StubServer server = new StubServer(port, dir.resolve("config.json"), "test-token");
        // A 200 ms interval keeps the waits on heartbeat state short.
        server.setHeartbeatIntervalMs(200);
        server.start();
        return server;
    }

    /**
     * Every admin call carries the bearer token the agent is also configured with.
     */
    private HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + stub.getPort() + path))
                .header("Authorization", "Bearer test-token");
    }

    /**
     * Returns the array under kind from the stub's record of everything the agent sent. A kind
     * with no entries yields an empty list, because path gives a missing node whose forEach adds
     * nothing. Checked exceptions are wrapped so this can be called inside await's lambda.
     */
    private List<JsonNode> received(String kind) {
        try {
            String body = HTTP.send(request("/admin/received").build(), HttpResponse.BodyHandlers.ofString()).body();
            List<JsonNode> items = new ArrayList<>();
            MAPPER.readTree(body).path(kind).forEach(items::add);
            return items;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Polls until some item of that kind matches, then fetches the list again to return the first
     * match, because await only answers true or false. If nothing matches after the wait, the
     * AssertionError names the kind.
     */
    private JsonNode find(String kind, Predicate<JsonNode> condition) throws Exception {
        AgentTestSupport.await(() -> received(kind).stream().anyMatch(condition));
        return received(kind).stream().filter(condition).findFirst().orElseThrow(() -> new AssertionError("no " + kind));
    }

    /** The result the agent reported for the command. */
    private JsonNode command(String type, String params) throws Exception {
        // params is spliced in raw as the inside of the params object, so callers pass quoted JSON
        // members. For example, "\"routeId\":\"orders\"" gives
        // {"type":"X","params":{"routeId":"orders"}}, and "" gives empty params.
        String body = "{\"type\":\"" + type + "\",\"params\":{" + params + "}}";
        // The stub answers the POST with the commandId it assigned. Matching on that id keeps
        // results of earlier commands in the same test from being picked up.
        String id = MAPPER.readTree(HTTP.send(request("/admin/commands").POST(HttpRequest.BodyPublishers.ofString(body))
                .build(), HttpResponse.BodyHandlers.ofString()).body()).path("commandId").asText();
        return find("commandResults", r -> id.equals(r.path("commandId").asText()));
    }

    /**
     * The message check prints the whole result on failure.
     */
    private static void assertRefused(JsonNode result, String why) {
        assertFalse(result.path("success").asBoolean());
        assertTrue(result.path("message").asText().contains(why), result.toString());
    }

    /**
     * Reads the orders state from the newest heartbeat only, so an old beat cannot satisfy a wait
     * once the state has moved on; it returns null before the first beat.
     */
    private String lastHeartbeatState() {
        List<JsonNode> heartbeats = received("heartbeats");
        return heartbeats.isEmpty() ? null : heartbeats.get(heartbeats.size() - 1).path("routeStates").path("orders").asText();
    }

    /**
     * Only final chunks count.
     */
    private JsonNode finalChunk(Predicate<JsonNode> condition) throws Exception {
        return find("chunks", c -> c.path("final").asBoolean() && condition.test(c));
    }

    @Test
    void routeControlChangesTheRouteStateAndReportsIt() throws Exception {
        start("route.control.enabled", "true");
        // Steps run in order because each action needs the state the previous one left:
        // stop→Stopped, start→Started, suspend→Suspended, resume→Started.
        for (String[] step : new String[][] {{"stop", "Stopped"}, {"start", "Started"}, {"suspend", "Suspended"},
                {"resume", "Started"}}) {
            JsonNode result = command("ROUTE_CONTROL", "\"routeId\":\"orders\",\"action\":\"" + step[0] + "\"");
            assertTrue(result.path("success").asBoolean(), result.toString());
            // The route status is checked right after success, but the heartbeat is awaited
            // because heartbeats only report it on the next beat.
            assertEquals(step[1], context.getRouteController().getRouteStatus("orders").name());
            AgentTestSupport.await(() -> step[1].equals(lastHeartbeatState()));
            assertEquals(step[1], lastHeartbeatState());
        }
        // Starting and resuming call the startup listener again: the post-start step must not run (and register) twice.
        assertEquals(2, received("registrations").size());
        find("events", e -> e.path("eventType").asText().equals("ROUTE_STOPPED"));
        // newState Started can come only from the start or resume steps, since the route was
        // already started before the first command.
        find("events", e -> e.path("eventType").asText().equals("ROUTE_STATE_CHANGED")
                && e.path("details").path("newState").asText().equals("Started"));
    }

    @Test
    void commandsAreRefusedWhenDisabledOrUnknown() throws Exception {
        // No settings, so route control and replay keep the defaults that the refusals below show
        // to be off.
        start();
        assertRefused(command("ROUTE_CONTROL", "\"routeId\":\"orders\",\"action\":\"stop\""), "route control is disabled");
        // The refused stop left the route running.
        assertEquals("Started", context.getRouteController().getRouteStatus("orders").name());
        assertRefused(command("REPLAY", "\"routeId\":\"orders\",\"body\":\"x\""), "replay is disabled");
        // An empty params object; the type alone decides the refusal.
        assertRefused(command("REBOOT", ""), "unknown command type");
    }

    @Test
    void replaySendsToTheRouteAndMarksTheChunk() throws Exception {
        start("replay.enabled", "true");
        JsonNode result = command("REPLAY",
                "\"routeId\":\"orders\",\"body\":\"again\",\"headers\":{\"k\":\"v\"},\"originalExchangeId\":\"ex-1\"");
        assertTrue(result.path("success").asBoolean(), result.toString());
        // The replay is the only message sent to orders in this test, so the first received
        // exchange is the replayed one.
        var received = context.getEndpoint("mock:out", MockEndpoint.class).getReceivedExchanges().get(0).getMessage();
        // "again!" shows the body went through the route, which appends "!".
        assertEquals("again!", received.getBody());
        assertEquals("v", received.getHeader("k"));
        JsonNode chunk = finalChunk(c -> c.path("originalExchangeId").asText().equals("ex-1"));
        // The chunk links both ways: replayExchangeId is the chunk's own exchangeId, and
        // originalExchangeId is the ex-1 passed in the command.
        assertEquals(chunk.path("exchangeId").asText(), chunk.path("replayExchangeId").asText());
        assertEquals("orders", chunk.path("routeId").asText());
    }

    @Test
    void deepTraceCapturesPayloadsOfThatCorrelationIdOnly() throws Exception {
        start();
        // 60 seconds outlasts the test, so the trace stays active for both sends.
        assertTrue(command("DEEP_TRACE", "\"correlationId\":\"c1\",\"durationSeconds\":60").path("success").asBoolean());
        ProducerTemplate template = context.createProducerTemplate();
        // The two sends differ only in the correlation header, so only the c1 exchange should have
        // payloads captured.
        template.sendBodyAndHeader("direct:orders", "traced", "X-Zennorex-CorrelationId", "c1");
        template.sendBodyAndHeader("direct:orders", "plain", "X-Zennorex-CorrelationId", "c2");
        JsonNode traced = finalChunk(c -> c.path("correlationId").asText().equals("c1"));
        JsonNode plain = finalChunk(c -> c.path("correlationId").asText().equals("c2"));
        assertEquals("traced", traced.path("processors").get(0).path("inputBody").asText());
        // The whole processors array for c2 is searched as text, so no processor may carry an
        // inputBody key.
        assertFalse(plain.path("processors").toString().contains("inputBody"), plain.toString());
    }

    @Test
    void configUpdateFetchesAndAppliesTheConfigAgain() throws Exception {
        start();
        // The file the stub serves is replaced after start, so only a fresh fetch can see version
        // 2 at MINIMAL.
        Files.writeString(dir.resolve("config.json"), "{\"version\":2,\"engineLevel\":\"MINIMAL\"}");
        JsonNode result = command("CONFIG_UPDATE", "");
        assertTrue(result.path("success").asBoolean(), result.toString());
        assertTrue(result.path("message").asText().contains("SERVER version=2"), result.toString());
        // A message sent after the update must yield a final chunk at MINIMAL, which shows the new
        // level was applied and not just fetched.
        context.createProducerTemplate().sendBody("direct:orders", "after");
        finalChunk(c -> c.path("engineLevel").asText().equals("MINIMAL"));
    }

    @Test
    void streamReconnectsAfterTheServerRestartsAndRefusesItsNewKey() throws Exception {
        start();
        // The new stub reuses the port so the agent's configured endpoint still reaches it.
        int port = stub.getPort();
        stub.stop();
        stub = startStub(port);
        // The new stub starts with nothing received, so any stream here comes from the agent
        // reconnecting.
        find("streams", s -> true);
        // The new stand-in signs with a new key pair, which the agent was never given.
        assertRefused(command("DEEP_TRACE", "\"correlationId\":\"c1\",\"durationSeconds\":60"), "signature does not verify");
    }

    @Test
    void onlyASignatureByTheServerKeyOverTheSameBytesVerifies() throws Exception {
        // The key pair signs the bytes "cmd"; each assertion then changes a single input: the
        // bytes, the signature, or the key.
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(keys.getPrivate());
        signer.update("cmd".getBytes());
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        ConfigVerifier verifier = new ConfigVerifier(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        assertTrue(verifier.verify("cmd".getBytes(), signature));
        assertFalse(verifier.verify("cmd2".getBytes(), signature));
        // A well-formed Base64 string that is not a signature over these bytes.
        assertFalse(verifier.verify("cmd".getBytes(), "bm90IGEgc2lnbmF0dXJl"));
        // Neither a null key nor an unparsable key makes verify throw; each gives false, which the
        // assertFalse calls depend on.
        assertFalse(new ConfigVerifier(null).verify("cmd".getBytes(), signature));
        assertFalse(new ConfigVerifier("not a key").verify("cmd".getBytes(), signature));
    }
}
