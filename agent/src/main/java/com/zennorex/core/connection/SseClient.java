/*
 * Keeps one long-lived HTTP command stream open on a daemon thread and turns its server-sent
 * events into command handler calls. start launches run, which loops: it opens the stream through
 * the connection, reads it line by line until it ends, fails or stop is called, closes it, waits
 * 1.5 seconds and opens it again. read builds each event from its event and data lines and passes
 * finished command events to dispatch, which parses the JSON and calls the handler. stop ends that
 * thread from outside through the shared running flag and stream field.
 */
package com.zennorex.core.connection;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennorex.core.command.DefaultCommandHandler;
import com.zennorex.core.metrics.MetricsBridge;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Reads the server's command stream (server-sent events) and hands each command to the handler. */
public class SseClient {

    private static final Logger LOG = LoggerFactory.getLogger(SseClient.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Pause after every stream end, including a failed open, so a server that is down is not
     * retried in a tight loop.
     */
    private static final long RECONNECT_DELAY_MS = 1500;

    private final ServerConnection connection;
    private final DefaultCommandHandler commandHandler;
    private volatile MetricsBridge metricsBridge;
    private volatile boolean running;
    private volatile Thread thread;
    /**
     * Kept in a field so stop can close it from another thread; null between connections.
     */
    private volatile InputStream stream;

    public SseClient(ServerConnection connection, DefaultCommandHandler commandHandler) {
        this.connection = connection;
        this.commandHandler = commandHandler;
    }

    public void setMetricsBridge(MetricsBridge metricsBridge) {
        this.metricsBridge = metricsBridge;
    }

    /**
     * Synchronized with stop, and the running check makes a second start do nothing; after stop,
     * start creates a fresh thread.
     */
    public synchronized void start() {
        if (running) return;
        running = true;
        thread = new Thread(this::run, "zennorex-sse");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        running = false;
        // Closing the stream and interrupting both, so a thread blocked in a read or in the
        // reconnect wait ends at once.
        closeStream();
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    private void run() {
        while (running) {
            try {
                stream = connection.openCommandStream();
                // stop() may have come while the stream was opening.
                if (running) {
                    LOG.info("Zennorex: Command stream connected");
                    read(stream);
                }
                if (running) {
                    LOG.info("Zennorex: Command stream closed by the server, reconnecting");
                }
            } catch (Exception e) {
                if (running) {
                    LOG.warn("Zennorex: Command stream failed, reconnecting: {}", e.getMessage());
                }
            } finally {
                // Closing here as well covers a stream that finished opening after stop had
                // already run closeStream and found nothing to close.
                closeStream();
            }
            // An interrupt from stop ends the thread during the wait; otherwise the loop checks
            // running again and reconnects.
            try {
                Thread.sleep(RECONNECT_DELAY_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * An event is a group of event and data lines ended by a blank line, and other fields such as
     * id are ignored. The method returns when the server ends the stream, and readLine throws once
     * stop closes it.
     */
    private void read(InputStream in) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String event = null;
        StringBuilder data = new StringBuilder();
        String line;
        while (running && (line = reader.readLine()) != null) {
            if (line.isEmpty()) {
                // A blank line ends one event.
                if ("command".equals(event) && data.length() > 0) {
                    dispatch(data.toString());
                }
                event = null;
                data.setLength(0);
            } else if (line.startsWith("event:")) {
                event = value(line, 6);
            } else if (line.startsWith("data:")) {
                // Several data lines in one event are joined with newlines, so "data: a" followed
                // by "data: b" yields "a" and "b" on two lines.
                if (data.length() > 0) data.append('\n');
                data.append(value(line, 5));
            }
            // Lines starting with ':' are comments (the server's keep-alives) and are skipped.
        }
    }

    /** The field value; SSE drops one space after the colon. */
    private static String value(String line, int start) {
        // With start 5, "data: x" and "data:x" both give "x"; only the first space is dropped, so
        // "data:  x" keeps one leading space.
        return line.startsWith(" ", start) ? line.substring(start + 1) : line.substring(start);
    }

    private void dispatch(String data) {
        try {
            MetricsBridge bridge = metricsBridge;
            if (bridge != null) {
                // Counted before parsing, so events that turn out to be unreadable are counted
                // too.
                bridge.increment("commandsReceived");
            }
            JsonNode event = MAPPER.readTree(data);
            // A missing command or signature field is passed on as null, not as empty text.
            commandHandler.handle(event.path("command").asText(null), event.path("signature").asText(null));
        } catch (Exception e) {
            // One bad event must not end the stream.
            LOG.warn("Zennorex: Unreadable command event skipped: {}", e.getMessage());
        }
    }

    private void closeStream() {
        InputStream in = stream;
        stream = null;
        if (in != null) {
            try {
                in.close();
            } catch (Exception ignored) {
                // already gone
            }
        }
    }
}
