/*
 * Talks to the Zennorex server over HTTP with JSON bodies and a bearer token. register must come
 * first: it stores the agentId that the batch, heartbeat, command and deregister paths embed.
 * Requests go through send, which adds a message to bare connection errors, and check, which turns
 * any non-2xx status into an IOException. The fetched config is checked against a signature once
 * setConfigVerifier has been called. The command stream alone has no request timeout. Result
 * sending and deregistration log their failures instead of throwing them.
 */
package com.zennorex.core.connection;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.zennorex.common.model.ApplicationConfig;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The agent's side of the wire protocol with the Zennorex server (JSON over HTTP). */
public class ServerConnection {

    private static final Logger LOG = LoggerFactory.getLogger(ServerConnection.class);
    /**
     * Writes times as ISO-8601 text rather than numbers, and ignores response fields this class
     * does not know.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .addModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build();
    /**
     * Applies to every request built by request(); the command stream is built apart from it.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);

    /**
     * The server's reply to registration: the assigned id, the heartbeat period and the key used
     * for signatures.
     */
    public record RegistrationResponse(String agentId, long heartbeatIntervalMs, String serverPublicKey) {}

    private final String baseUrl;
    private final String authToken;
    /**
     * A 5-second connect timeout, separate from the 10-second request timeout.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    /**
     * Set by register and used in every per-agent path.
     */
    private volatile String agentId;
    private volatile ConfigVerifier configVerifier;

    public ServerConnection(String endpoint, String authToken) {
        this.baseUrl = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
        this.authToken = authToken;
        URI.create(baseUrl); // a malformed endpoint fails here, where the caller falls back to LOG
    }

    public RegistrationResponse register(String instanceId, String applicationId, String environmentId,
            String agentVersion, List<String> routeIds, Map<String, Object> capabilities) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("instanceId", instanceId);
        body.put("applicationId", applicationId);
        body.put("environmentId", environmentId);
        body.put("agentVersion", agentVersion);
        body.put("routeIds", routeIds);
        body.put("capabilities", capabilities);
        // post throws on a non-2xx status, so agentId is stored only for a successful
        // registration.
        RegistrationResponse response = MAPPER.readValue(post("/api/v1/agents/register", body),
                RegistrationResponse.class);
        agentId = response.agentId();
        return response;
    }

    public ApplicationConfig fetchApplicationConfig(String applicationId) throws Exception {
        // The application id is URL-encoded, so ids with slashes or spaces stay inside one path
        // segment.
        HttpResponse<byte[]> response = send(request("/api/v1/applications/"
                + URLEncoder.encode(applicationId, StandardCharsets.UTF_8) + "/config").GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // A 404 means the server has no config for this application, and it is returned as null
        // rather than as an error.
        if (response.statusCode() == 404) {
            return null;
        }
        // Any other non-2xx status throws here, before the signature check.
        byte[] body = check(response).body();
        // The signature covers the exact bytes sent, so it is checked before they are parsed.
        ConfigVerifier verifier = configVerifier;
        if (verifier != null) {
            // The signature comes from the X-Zennorex-Signature response header; a missing header
            // counts as a failed check.
            String signature = response.headers().firstValue("X-Zennorex-Signature").orElse(null);
            if (signature == null || !verifier.verify(body, signature)) {
                throw new SecurityException("application config signature does not verify");
            }
        }
        return MAPPER.readValue(body, ApplicationConfig.class);
    }

    public void setConfigVerifier(ConfigVerifier configVerifier) {
        this.configVerifier = configVerifier;
    }

    public void postBatch(Map<String, Object> batch) throws Exception {
        post("/api/v1/agents/" + agentId + "/batch", batch);
    }

    public void sendHeartbeat(Map<String, Object> heartbeat) throws Exception {
        post("/api/v1/agents/" + agentId + "/heartbeat", heartbeat);
    }

    /** The open event stream; no request timeout, since it stays open as long as the server keeps it. */
    public InputStream openCommandStream() throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/api/v1/agents/" + agentId + "/commands"))
                .header("Authorization", "Bearer " + authToken)
                .header("Accept", "text/event-stream")
                .GET().build();
        HttpResponse<InputStream> response = send(request, HttpResponse.BodyHandlers.ofInputStream());
        // On an error status, the open stream is closed before check throws, so the connection is
        // not leaked.
        if (response.statusCode() / 100 != 2) {
            response.body().close();
            check(response);
        }
        return response.body();
    }

    /**
     * Failures are logged, not thrown, so a command handler can report without handling
     * exceptions.
     */
    public void sendCommandResult(String commandId, boolean success, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("commandId", commandId);
        body.put("success", success);
        body.put("message", message);
        try {
            post("/api/v1/agents/" + agentId + "/commands/" + commandId + "/result", body);
        } catch (Exception e) {
            LOG.warn("Zennorex: Failed to send result of command {}: {}", commandId, e.getMessage());
        }
    }

    public String getAgentId() {
        return agentId;
    }

    public void deregister() {
        try {
            // The DELETE's response body is discarded; only the status is checked.
            check(send(request("/api/v1/agents/" + agentId).DELETE().build(),
                    HttpResponse.BodyHandlers.discarding()));
            LOG.info("Zennorex: Deregistered from server (agentId={})", agentId);
        } catch (Exception e) {
            LOG.warn("Zennorex: Deregistration failed: {}", e.getMessage());
        }
    }

    /**
     * Serializes the body with the shared mapper and returns the response bytes only when the
     * status is 2xx.
     */
    private byte[] post(String path, Object body) throws Exception {
        HttpRequest request = request(path).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofByteArray(MAPPER.writeValueAsBytes(body))).build();
        return check(send(request, HttpResponse.BodyHandlers.ofByteArray())).body();
    }

    private <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler) throws Exception {
        try {
            return client.send(request, handler);
        } catch (IOException e) {
            // java.net.http leaves a refused connection without a message, and callers log only the message.
            throw e.getMessage() != null ? e : new IOException(e.getClass().getSimpleName() + " to " + baseUrl, e);
        }
    }

    private HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(REQUEST_TIMEOUT)
                .header("Authorization", "Bearer " + authToken);
    }

    /**
     * Integer division keeps only the status class: 204 gives 2 and passes, while 503 gives 5 and
     * throws a message such as "HTTP 503 from POST /api/v1/agents/a1/batch".
     */
    private static <T> HttpResponse<T> check(HttpResponse<T> response) throws IOException {
        if (response.statusCode() / 100 != 2) {
            throw new IOException("HTTP " + response.statusCode() + " from " + response.request().method()
                    + " " + response.uri().getPath());
        }
        return response;
    }
}
