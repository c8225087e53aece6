// A stand-in for the Zennorex server, which cannot be had: just enough of its wire protocol for the agent's jobs.
package com.zennorex.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String AGENTS = "/api/v1/agents/";

    private final Path configFile;
    private final String authToken;
    private final KeyPair keyPair;
    private final Map<String, List<JsonNode>> received = new LinkedHashMap<>();
    private final Map<String, String> agentIds = new ConcurrentHashMap<>();
    private final CommandChannel commandChannel = new CommandChannel(this);
    private volatile long heartbeatIntervalMs = 10000;
    private int port;
    private HttpServer server;
    private ExecutorService executor;

    public StubServer(int port, Path configFile, String authToken) {
        this.port = port;
        this.configFile = configFile;
        this.authToken = authToken;
        try {
            keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (String kind : List.of("registrations", "chunks", "events", "diagrams", "logs", "metrics",
                "heartbeats", "commandResults", "deregistrations", "streams")) {
            received.put(kind, new ArrayList<>());
        }
    }

    /** The interval handed to agents at registration. */
    public void setHeartbeatIntervalMs(long heartbeatIntervalMs) {
        this.heartbeatIntervalMs = heartbeatIntervalMs;
    }

    /** Can be called again after stop(): same port, same key pair, same received items. */
    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A cached pool, since an open command stream holds its thread.
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
    }

    public int getPort() {
        return port;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public String sign(byte[] data) {
        try {
            Signature signature = Signature.getInstance("Ed25519");
            signature.initSign(keyPair.getPrivate());
            signature.update(data);
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void record(String kind, Object item) {
        JsonNode node = MAPPER.valueToTree(item);
        synchronized (received) {
            received.computeIfAbsent(kind, k -> new ArrayList<>()).add(node);
        }
        String text = node.toString();
        System.out.println("stub: " + kind.replaceAll("s$", "") + " "
                + (text.length() > 160 ? text.substring(0, 160) + "..." : text));
    }

    /** A copy of what was received under that kind, in arrival order. */
    public List<JsonNode> received(String kind) {
        synchronized (received) {
            return new ArrayList<>(received.getOrDefault(kind, List.of()));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            if (!("Bearer " + authToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                System.out.println("stub: refused " + method + " " + path + " (bad token)");
                reply(exchange, 401, null);
            } else if (!commandChannel.handle(exchange, method, path)) {
                route(exchange, method, path);
            }
        } catch (Exception e) {
            System.out.println("stub: " + method + " " + path + " failed: " + e);
            reply(exchange, 500, null);
        }
    }

    private void route(HttpExchange exchange, String method, String path) throws IOException {
        String[] parts = path.split("/");
        if (method.equals("POST") && path.equals(AGENTS + "register")) {
            JsonNode body = body(exchange);
            record("registrations", body);
            // The same instance gets the same id back, so re-registration keeps its identity.
            String agentId = agentIds.computeIfAbsent(body.path("instanceId").asText(),
                    k -> "agent-" + UUID.randomUUID().toString().substring(0, 8));
            reply(exchange, 200, Map.of("agentId", agentId, "heartbeatIntervalMs", heartbeatIntervalMs,
                    "serverPublicKey", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded())));
        } else if (method.equals("GET") && path.matches("/api/v1/applications/[^/]+/config")) {
            if (configFile == null) {
                reply(exchange, 404, null);
                return;
            }
            // Read at each request, so an edited file is what a CONFIG_UPDATE fetches.
            byte[] config = Files.readAllBytes(configFile);
            exchange.getResponseHeaders().set("X-Zennorex-Signature", sign(config));
            send(exchange, 200, config);
        } else if (method.equals("POST") && path.matches(AGENTS + "[^/]+/batch")) {
            body(exchange).fields().forEachRemaining(entry -> entry.getValue().forEach(item -> record(entry.getKey(), item)));
            reply(exchange, 202, null);
        } else if (method.equals("POST") && path.matches(AGENTS + "[^/]+/heartbeat")) {
            record("heartbeats", body(exchange));
            reply(exchange, 200, null);
        } else if (method.equals("DELETE") && path.matches(AGENTS + "[^/]+")) {
            record("deregistrations", Map.of("agentId", parts[4]));
            reply(exchange, 200, null);
        } else if (method.equals("GET") && path.equals("/admin/received")) {
            synchronized (received) {
                reply(exchange, 200, received);
            }
        } else {
            reply(exchange, 404, null);
        }
    }

    static JsonNode body(HttpExchange exchange) throws IOException {
        return MAPPER.readTree(exchange.getRequestBody().readAllBytes());
    }

    static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, body == null ? new byte[0] : MAPPER.writeValueAsBytes(body));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        System.out.println("stub: a stand-in for the Zennorex server (the real one cannot be had)");
        String token = System.getenv("ZENNOREX_AUTH_TOKEN");
        if (token == null || token.isBlank()) {
            System.err.println("stub: set ZENNOREX_AUTH_TOKEN to the token agents must send");
            System.exit(1);
        }
        StubServer stub = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8787,
                args.length > 1 ? Path.of(args[1]) : null, token);
        stub.start();
        System.out.println("stub: listening on http://127.0.0.1:" + stub.getPort()
                + (args.length > 1 ? ", serving config " + args[1] : ", no application config"));
    }
}
