// A stand-in for the Zennorex server's command channel, for running the agent on this machine.
package com.zennorex.stub;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The agents' command streams (server-sent events), commands pushed to them, and their results. */
class CommandChannel {

    private static final Pattern STREAM = Pattern.compile("/api/v1/agents/([^/]+)/commands");
    private static final Pattern RESULT = Pattern.compile("/api/v1/agents/[^/]+/commands/[^/]+/result");

    private final StubServer server;
    private final List<OutputStream> streams = new CopyOnWriteArrayList<>();

    CommandChannel(StubServer server) {
        this.server = server;
    }

    /** Handles the command paths; returns false for any other path. */
    boolean handle(HttpExchange exchange, String method, String path) throws IOException {
        Matcher stream = STREAM.matcher(path);
        if ("GET".equals(method) && stream.matches()) {
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // Bytes at once, so the agent knows the stream is open. The exchange stays open.
            out.write(": connected\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            streams.add(out);
            server.record("streams", Map.of("agentId", stream.group(1)));
            return true;
        }
        if ("POST".equals(method) && RESULT.matcher(path).matches()) {
            server.record("commandResults", StubServer.body(exchange));
            StubServer.reply(exchange, 200, null);
            return true;
        }
        if ("POST".equals(method) && "/admin/commands".equals(path)) {
            push(exchange);
            return true;
        }
        return false;
    }

    private void push(HttpExchange exchange) throws IOException {
        ObjectNode command = (ObjectNode) StubServer.body(exchange);
        if (!command.hasNonNull("commandId")) {
            command.put("commandId", UUID.randomUUID().toString());
        }
        String json = StubServer.MAPPER.writeValueAsString(command);
        String data = StubServer.MAPPER.writeValueAsString(Map.of("command", json,
                "signature", server.sign(json.getBytes(StandardCharsets.UTF_8))));
        byte[] event = ("event: command\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8);
        int delivered = 0;
        for (OutputStream out : streams) {
            try {
                synchronized (out) {
                    out.write(event);
                    out.flush();
                }
                delivered++;
            } catch (IOException e) {
                streams.remove(out);
            }
        }
        StubServer.reply(exchange, 202, Map.of("commandId", command.get("commandId").asText(), "delivered", delivered));
    }
}
