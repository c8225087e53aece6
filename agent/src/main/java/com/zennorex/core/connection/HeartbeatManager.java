/*
 * Sends the server a heartbeat at a fixed interval on one daemon thread. Each beat carries a
 * timestamp, the route states from the tracker and the metrics counters if a bridge is set. start
 * and stop are synchronized around the scheduler field. The metrics bridge may be set at any time
 * and is read once per beat.
 */
package com.zennorex.core.connection;

import com.zennorex.core.metrics.MetricsBridge;
import com.zennorex.core.notifier.RouteStateTracker;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Tells the server at a fixed interval that the agent is alive, with each route's state and the agent's counters. */
public class HeartbeatManager {

    private static final Logger LOG = LoggerFactory.getLogger(HeartbeatManager.class);

    private final ServerConnection connection;
    private final RouteStateTracker routeStateTracker;
    private volatile MetricsBridge metricsBridge;
    private ScheduledExecutorService scheduler;

    public HeartbeatManager(ServerConnection connection, RouteStateTracker routeStateTracker) {
        this.connection = connection;
        this.routeStateTracker = routeStateTracker;
    }

    public void setMetricsBridge(MetricsBridge metricsBridge) {
        this.metricsBridge = metricsBridge;
    }

    /**
     * The first beat goes out one full interval after start, not at once.
     */
    public synchronized void start(long intervalMs) {
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "zennorex-heartbeat");
            // A daemon thread, so the heartbeat alone does not keep the JVM running.
            thread.setDaemon(true);
            return thread;
        });
        scheduler.scheduleAtFixedRate(this::beat, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (scheduler != null) {
            // Interrupts a beat that is in progress; a later start builds a new scheduler.
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    private void beat() {
        // Read once, so the whole beat uses the same bridge even if it is replaced meanwhile.
        MetricsBridge bridge = metricsBridge;
        Map<String, Object> heartbeat = new LinkedHashMap<>();
        heartbeat.put("timestamp", Instant.now());
        heartbeat.put("routeStates", routeStateTracker.getStates());
        // An empty map is sent when no bridge is set, so the counters key is always present.
        heartbeat.put("counters", bridge != null ? bridge.getCounters() : Map.of());
        try {
            connection.sendHeartbeat(heartbeat);
            if (bridge != null) {
                // Counts only beats whose send returned without throwing.
                bridge.increment("heartbeatsSent");
            }
        } catch (Exception e) {
            // Caught so one failed beat does not cancel the schedule.
            LOG.warn("Zennorex: Heartbeat failed: {}", e.getMessage());
        }
    }
}
