/*
 * Carries out signed commands sent by the server and always reports an outcome when the command
 * has an id. handle parses the JSON and checks the signature over the raw UTF-8 bytes. It then
 * dispatches on type to route control, replay, deep trace or a config reload. Each branch either
 * returns a message or throws; the throw becomes a failed result. Every branch refusal starts with
 * "Refused:" so the server sees why a command was rejected. The route state tracker is optional
 * and is set after construction.
 */
package com.zennorex.core.command;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.core.collector.ExecutionCollector;
import com.zennorex.core.connection.ConfigVerifier;
import com.zennorex.core.connection.ServerConnection;
import com.zennorex.core.connection.ServerSetup;
import com.zennorex.core.notifier.RouteStateTracker;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.Route;
import org.apache.camel.spi.RouteController;

/** Runs the server's signed commands and reports each result back to the server. */
public class DefaultCommandHandler {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultCommandHandler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ConfigVerifier verifier;
    private final ServerConnection connection;
    private final ExecutionCollector collector;
    private final ZennorexAgentConfig config;
    private final CamelContext camelContext;
    private volatile RouteStateTracker routeStateTracker;

    public DefaultCommandHandler(ConfigVerifier verifier, ServerConnection connection, ExecutionCollector collector,
            ZennorexAgentConfig config, CamelContext camelContext) {
        this.verifier = verifier;
        this.connection = connection;
        this.collector = collector;
        this.config = config;
        this.camelContext = camelContext;
    }

    public void setRouteStateTracker(RouteStateTracker routeStateTracker) {
        this.routeStateTracker = routeStateTracker;
    }

    /** Never throws: it runs on the command stream's thread, which must live on. */
    public void handle(String commandJson, String signature) {
        String commandId = null;
        try {
            // A null command is parsed as an empty object, so no id is found and the refusal below
            // is never reported.
            JsonNode command = MAPPER.readTree(commandJson == null ? "{}" : commandJson);
            // A command with no commandId gets a null id, so nothing is reported for it.
            commandId = command.path("commandId").asText(null);
            // The id of a refused command is read before the check only to address the refusal.
            if (commandJson == null || !verifier.verify(commandJson.getBytes(StandardCharsets.UTF_8), signature)) {
                throw new IllegalStateException("Refused: signature does not verify against the server's key");
            }
            // A missing type becomes "", which the switch refuses as unknown.
            String type = command.path("type").asText("");
            JsonNode params = command.path("params");
            String message = switch (type) {
                case "ROUTE_CONTROL" -> routeControl(params);
                case "REPLAY" -> replay(params);
                case "DEEP_TRACE" -> deepTrace(params);
                case "CONFIG_UPDATE" -> configUpdate();
                default -> throw new IllegalArgumentException("Refused: unknown command type '" + type + "'");
            };
            LOG.info("Zennorex: Command {} ({}) done: {}", commandId, type, message);
            report(commandId, true, message);
        } catch (Exception e) {
            // Some exceptions carry no message, so the class name is sent instead and the server
            // gets a reason that is not null.
            String message = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
            LOG.warn("Zennorex: Command {} failed: {}", commandId, message);
            report(commandId, false, message);
        }
    }

    /**
     * Sending is left to ServerConnection.sendCommandResult, which logs and swallows its own
     * failures.
     */
    private void report(String commandId, boolean success, String message) {
        // Without an id the server has nothing to match the result to.
        if (commandId != null) {
            connection.sendCommandResult(commandId, success, message);
        }
    }

    private String routeControl(JsonNode params) throws Exception {
        if (!config.isRouteControlEnabled()) {
            throw new IllegalStateException("Refused: route control is disabled (zennorex.route.control.enabled)");
        }
        // Throws before any action if the route does not exist.
        String routeId = route(params).getRouteId();
        String action = params.path("action").asText("");
        RouteController controller = camelContext.getRouteController();
        switch (action) {
            case "start" -> controller.startRoute(routeId);
            case "stop" -> controller.stopRoute(routeId);
            case "suspend" -> controller.suspendRoute(routeId);
            case "resume" -> controller.resumeRoute(routeId);
            default -> throw new IllegalArgumentException("Refused: unknown action '" + action + "'");
        }
        // Camel's own status, so a route whose consumer cannot suspend is reported as stopped.
        // Started and stopped already reached the tracker through the event notifier; suspend
        // and resume have no event there.
        String state = controller.getRouteStatus(routeId).name();
        // A local copy of the volatile field, so the null check and the call use the same tracker.
        RouteStateTracker tracker = routeStateTracker;
        if (tracker != null) {
            tracker.updateState(routeId, state);
        }
        return "Route " + routeId + " " + state;
    }

    private String replay(JsonNode params) throws Exception {
        if (!config.isReplayEnabled()) {
            throw new IllegalStateException("Refused: replay is disabled (zennorex.replay.enabled)");
        }
        Route route = route(params);
        JsonNode bodyNode = params.path("body");
        // A missing or JSON-null body sends null, a scalar sends its text, and an object or array
        // sends its JSON; for example, {"id":7} arrives as the string {"id":7}.
        Object body = bodyNode.isMissingNode() || bodyNode.isNull() ? null
                : bodyNode.isValueNode() ? bodyNode.asText() : bodyNode.toString();
        Map<String, Object> headers = new HashMap<>();
        // Header values follow the same rule as the body: scalars become text, and objects or
        // arrays become JSON strings.
        params.path("headers").properties().forEach(header -> headers.put(header.getKey(),
                header.getValue().isValueNode() ? header.getValue().asText() : header.getValue().toString()));
        // These are put after the caller's headers, so they overwrite any params headers with the
        // same names and mark the exchange as a replay.
        headers.put("X-Zennorex-Replay", "true");
        headers.put("X-Zennorex-OriginalExchangeId", params.path("originalExchangeId").asText(null));
        headers.put("X-Zennorex-ReplayRouteId", route.getRouteId());
        // The template is closed when the block exits, even if the replay throws.
        try (ProducerTemplate template = camelContext.createProducerTemplate()) {
            // Sends straight to the route's own consumer endpoint and waits for the result
            // exchange.
            Exchange result = template.send(route.getEndpoint(), exchange -> {
                exchange.getMessage().getHeaders().putAll(headers);
                exchange.getMessage().setBody(body);
            });
            // A failure inside the route is stored on the returned exchange rather than thrown, so
            // it is turned into a thrown error here for the failed result.
            if (result.getException() != null) {
                throw new IllegalStateException("Replay exchange " + result.getExchangeId() + " failed: "
                        + result.getException().getMessage());
            }
            return "Replayed to " + route.getEndpoint().getEndpointUri() + " as exchange " + result.getExchangeId();
        }
    }

    private String deepTrace(JsonNode params) {
        String correlationId = params.path("correlationId").asText("");
        // A missing or non-numeric durationSeconds reads as 0 and is then refused.
        long seconds = params.path("durationSeconds").asLong(0);
        if (correlationId.isEmpty() || seconds <= 0) {
            throw new IllegalArgumentException("Refused: correlationId and a positive durationSeconds are needed");
        }
        collector.enableDeepTrace(correlationId, Duration.ofSeconds(seconds));
        return "Deep trace on for correlationId " + correlationId + " for " + seconds + "s";
    }

    private String configUpdate() {
        // The fetch, verification and apply all happen in ServerSetup; only its outcome is judged
        // here.
        ServerSetup.ConfigResult result = ServerSetup.downloadApplicationConfig(connection, config, camelContext,
                collector);
        String message = "Config source=" + result.source() + " version=" + result.version();
        // CACHE means the fetch (or its signature check) failed and the cached config was applied.
        if (result.source() == ServerSetup.ConfigSource.CACHE) {
            throw new IllegalStateException("Server config not applied; " + message);
        }
        return message;
    }

    private Route route(JsonNode params) {
        // A missing routeId is looked up as "".
        String routeId = params.path("routeId").asText("");
        Route route = camelContext.getRoute(routeId);
        if (route == null) {
            throw new IllegalArgumentException("Refused: no route '" + routeId + "'");
        }
        return route;
    }
}
