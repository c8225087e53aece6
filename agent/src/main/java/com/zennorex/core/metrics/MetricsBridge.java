/*
 * Collects per-route exchange statistics from Camel's managed context, together with named
 * counters that callers bump through increment, and exports them as one map on a daemon timer.
 * start schedules export at a fixed rate, with the first run after one full interval. Each tick
 * checks the agent config, builds a snapshot and hands it to the current exporter. snapshot can
 * also be called directly, and the Prometheus endpoint serves it. stop ends the timer, and a later
 * start may create a new one.
 */
package com.zennorex.core.metrics;

import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.core.export.Exporter;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.camel.CamelContext;
import org.apache.camel.api.management.ManagedCamelContext;
import org.apache.camel.api.management.mbean.ManagedRouteMBean;

/**
 * Per-route statistics from Camel's managed context plus the agent's own counters, exported as
 * one snapshot on a timer.
 */
public class MetricsBridge {

    private static final Logger LOG = LoggerFactory.getLogger(MetricsBridge.class);
    /** Time between two exports; tests in this package shorten it. */
    static long intervalMillis = 30_000;

    private final CamelContext camelContext;
    /**
     * A counter appears on its first increment and is never removed.
     */
    private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();
    /**
     * Volatile so that an exporter swapped by setExporter is seen by the next tick on the timer
     * thread.
     */
    private volatile Exporter exporter;
    /**
     * Non-null only between start and stop; both methods are synchronized on this instance, which
     * guards the field.
     */
    private ScheduledExecutorService timer;

    public MetricsBridge(CamelContext camelContext, Exporter exporter) {
        this.camelContext = camelContext;
        this.exporter = exporter;
    }

    /**
     * True only when the managed statistics can be read. The plugin is registered by
     * camel-management's JMX strategy, so it is missing without that jar or with JMX disabled.
     */
    public boolean isAvailable() {
        return managedContext() != null;
    }

    private ManagedCamelContext managedContext() {
        try {
            // getContextPlugin returns null when the plugin is not registered; when the class
            // itself cannot be loaded, the failure shows up as a LinkageError instead.
            return camelContext.getCamelContextExtension().getContextPlugin(ManagedCamelContext.class);
        } catch (LinkageError e) {
            // camel-management-api is absent from the application's classpath
            return null;
        }
    }

    public void setExporter(Exporter exporter) {
        this.exporter = exporter;
    }

    public synchronized void start() {
        // A second start does nothing, so one bridge never runs two timers.
        if (timer != null) {
            return;
        }
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "zennorex-metrics");
            // Daemon, so the export timer never keeps the JVM alive.
            t.setDaemon(true);
            return t;
        });
        timer.scheduleAtFixedRate(this::export, intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
        LOG.info("Zennorex: Metrics export started (every {} ms, route statistics {})",
                intervalMillis, isAvailable() ? "available" : "unavailable: camel-management missing or JMX disabled");
    }

    private void export() {
        // Read at each tick because the server's config can switch metrics off after the start.
        if (!ZennorexAgentConfig.getInstance().isMetricsEnabled()) {
            return;
        }
        try {
            exporter.exportMetrics(snapshot());
        } catch (Exception e) {
            // An exception would cancel the timer for good.
            LOG.debug("Zennorex: Metrics export failed: {}", e.getMessage());
        }
    }

    public synchronized void stop() {
        if (timer != null) {
            // shutdownNow interrupts an export in progress; clearing the field lets a later start
            // create a fresh timer.
            timer.shutdownNow();
            timer = null;
        }
    }

    public void increment(String counter) {
        // computeIfAbsent on the ConcurrentHashMap is atomic, so two threads bumping a new name
        // share one AtomicLong and no increment is lost.
        counters.computeIfAbsent(counter, k -> new AtomicLong()).incrementAndGet();
    }

    public Map<String, Long> getCounters() {
        // A detached copy sorted by name: counters b=2 and a=5 come back as {a=5, b=2}, and later
        // increments do not change it.
        Map<String, Long> values = new TreeMap<>();
        counters.forEach((name, value) -> values.put(name, value.get()));
        return values;
    }

    /** {"timestamp", "routes": {routeId: statistics}, "agent": counters}. */
    public Map<String, Object> snapshot() {
        // Sorted by route id so that every snapshot lists routes in the same order; the map stays
        // empty when the managed context is unavailable.
        Map<String, Object> routes = new TreeMap<>();
        ManagedCamelContext managed = managedContext();
        if (managed != null) {
            try {
                // If reading fails midway, the routes already read are kept and the rest are left
                // out of this snapshot.
                for (ManagedRouteMBean route : managed.getManagedRoutes()) {
                    Map<String, Object> stats = new LinkedHashMap<>();
                    stats.put("exchangesTotal", route.getExchangesTotal());
                    stats.put("exchangesFailed", route.getExchangesFailed());
                    stats.put("exchangesInflight", route.getExchangesInflight());
                    stats.put("minProcessingTime", route.getMinProcessingTime());
                    stats.put("maxProcessingTime", route.getMaxProcessingTime());
                    stats.put("meanProcessingTime", route.getMeanProcessingTime());
                    stats.put("lastProcessingTime", route.getLastProcessingTime());
                    routes.put(route.getRouteId(), stats);
                }
            } catch (Exception e) {
                // Route MBeans go away while the context stops.
                LOG.debug("Zennorex: Could not read route statistics: {}", e.getMessage());
            }
        }
        Map<String, Object> snapshot = new LinkedHashMap<>();
        // Instant.toString gives ISO-8601 text in UTC.
        snapshot.put("timestamp", Instant.now().toString());
        snapshot.put("routes", routes);
        snapshot.put("agent", getCounters());
        return snapshot;
    }
}
