/*
 * Receives Camel context, route and exchange events, passes exchange lifecycle events to the
 * ExecutionCollector, and turns route lifecycle events into AgentEvents sent through the exporter.
 * A per-route state tracker lets route starts and stops also emit a state-change event when the
 * state really changes. Added routes get their diagram re-extracted, written as a new version and
 * exported, and routes removed outside context shutdown have their stored diagrams deleted. When
 * the context stops, a time-limited teardown stops the connections, log forwarding, collector,
 * exporter and metrics bridge. The setters wire in dependencies after construction, and each
 * feature quietly does nothing while its references are still null.
 */
package com.zennorex.core.notifier;

import com.zennorex.common.graph.RouteGraph;
import com.zennorex.common.model.AgentEvent;
import com.zennorex.common.model.EngineLevel;
import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.core.collector.ExecutionCollector;
import com.zennorex.core.connection.HeartbeatManager;
import com.zennorex.core.connection.ServerConnection;
import com.zennorex.core.connection.ServerSetup;
import com.zennorex.core.connection.SseClient;
import com.zennorex.core.diagram.RouteGraphVersionManager;
import com.zennorex.core.diagram.RouteModelExtractor;
import com.zennorex.core.export.Exporter;
import com.zennorex.core.logging.LogForwarder;
import com.zennorex.core.metrics.MetricsBridge;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.camel.CamelContext;
import org.apache.camel.model.ModelCamelContext;
import org.apache.camel.model.RouteDefinition;
import org.apache.camel.spi.CamelEvent;
import org.apache.camel.support.EventNotifierSupport;

/**
 * Camel EventNotifier that bridges Camel context, route and exchange events to the Zennorex
 * ExecutionCollector and exporter, and drives agent teardown when the context stops.
 */
public class ZennorexEventNotifier extends EventNotifierSupport {

    private static final Logger LOG = LoggerFactory.getLogger(ZennorexEventNotifier.class);
    /**
     * Key used in the details map of every route event.
     */
    private static final String ROUTE_ID = "routeId";
    private final ExecutionCollector collector;
    /**
     * Remembers the last known state per route, so start and stop handlers can tell whether a
     * transition happened; it is exposed for use elsewhere through getRouteStateTracker.
     */
    private final RouteStateTracker routeStateTracker = new RouteStateTracker();
    private RouteModelExtractor extractor;
    private ZennorexAgentConfig config;
    private MetricsBridge metricsBridge;
    /**
     * Set by setExporter and read on each event by sendEvent and reExtractRoute; while it holds
     * null, events and diagrams are dropped without error.
     */
    private final AtomicReference<Exporter> exporter = new AtomicReference<>();

    // References for graceful shutdown
    private SseClient sseClient;
    private HeartbeatManager heartbeatManager;
    /**
     * Closed only during teardown; routine event export goes through the exporter field instead.
     */
    private Exporter httpExporter;
    /**
     * During teardown this bridge wins over metricsBridge, and only one of the two is stopped.
     */
    private MetricsBridge shutdownMetricsBridge;
    private ServerConnection serverConnection;
    private LogForwarder logForwarder;

    /** Maximum time to wait for graceful shutdown before forcing exit. */
    private static final int SHUTDOWN_TIMEOUT_SECONDS = 30;

    /**
     * Turns on the context, route and exchange event categories so Camel delivers them; isEnabled
     * then narrows delivery to the types notify handles.
     */
    public ZennorexEventNotifier(ExecutionCollector collector) {
        this.collector = collector;
        setIgnoreCamelContextEvents(false);
        setIgnoreRouteEvents(false);
        setIgnoreExchangeEvents(false);
    }

    /**
     * Both values are needed for diagram work: reExtractRoute does nothing while either is null,
     * and deleteRouteGraph does nothing while config is null.
     */
    public void setRouteModelExtractor(RouteModelExtractor extractor, ZennorexAgentConfig config) {
        this.extractor = extractor;
        this.config = config;
    }

    public void setMetricsBridge(MetricsBridge metricsBridge) {
        this.metricsBridge = metricsBridge;
    }

    public void setExporter(Exporter exporter) {
        this.exporter.set(exporter);
    }

    public RouteStateTracker getRouteStateTracker() {
        return routeStateTracker;
    }

    /**
     * Without an exporter the event is silently discarded, so route events raised before
     * setExporter are lost.
     */
    private void sendEvent(String eventType, Map<String, String> details) {
        Exporter exp = exporter.get();
        if (exp != null) {
            exp.exportEvent(new AgentEvent(eventType, details));
        }
    }

    /**
     * Set references needed for graceful shutdown.
     */
    public void setShutdownHooks(SseClient sseClient, HeartbeatManager heartbeatManager,
                                  Exporter httpExporter, MetricsBridge metricsBridge,
                                  ServerConnection serverConnection, LogForwarder logForwarder) {
        // Any argument may be null; doGracefulShutdown checks each reference before using it.
        this.sseClient = sseClient;
        this.heartbeatManager = heartbeatManager;
        this.httpExporter = httpExporter;
        this.shutdownMetricsBridge = metricsBridge;
        this.serverConnection = serverConnection;
        this.logForwarder = logForwarder;
    }

    /**
     * The engine level is read from the global config instance on every event, so a level change
     * applies from the next event on.
     */
    @Override
    public void notify(CamelEvent event) throws Exception {
        // Early return if collection is disabled; only shutdown is still handled
        if (ZennorexAgentConfig.getInstance().getEngineLevel() == EngineLevel.NONE) {
            if (event instanceof CamelEvent.CamelContextStoppingEvent) {
                gracefulShutdown();
            }
            return;
        }

        // Exchange events go straight to the collector, while sending and sent events are only
        // logged at trace level.
        if (event instanceof CamelEvent.ExchangeCreatedEvent created) {
            collector.onExchangeCreated(created.getExchange());
        } else if (event instanceof CamelEvent.ExchangeCompletedEvent completed) {
            collector.onExchangeCompleted(completed.getExchange());
        } else if (event instanceof CamelEvent.ExchangeFailedEvent failed) {
            collector.onExchangeFailed(failed.getExchange());
        } else if (event instanceof CamelEvent.ExchangeSendingEvent sending) {
            LOG.trace("Exchange sending to: {}", sending.getEndpoint().getEndpointUri());
        } else if (event instanceof CamelEvent.ExchangeSentEvent sent) {
            LOG.trace("Exchange sent to: {} ({}ms)", sent.getEndpoint().getEndpointUri(), sent.getTimeTaken());
        } else if (event instanceof CamelEvent.RouteStartedEvent routeStarted) {
            String routeId = routeStarted.getRoute().getRouteId();
            LOG.info("Zennorex: Route started: {}", routeId);
            // updateState returns the prior state; a null prior state or a repeat of Started emits
            // no change event. Example: a Stopped route restarting sends ROUTE_STARTED and then
            // ROUTE_STATE_CHANGED with previousState Stopped, newState Started, reason startup.
            String previousState = routeStateTracker.updateState(routeId, "Started");
            sendEvent("ROUTE_STARTED", Map.of(ROUTE_ID, routeId));
            if (previousState != null && !"Started".equals(previousState)) {
                emitStateChangedEvent(routeId, previousState, "Started", "startup");
            }
        } else if (event instanceof CamelEvent.RouteStoppedEvent routeStopped) {
            String routeId = routeStopped.getRoute().getRouteId();
            LOG.info("Zennorex: Route stopped: {}", routeId);
            // Same rule as for starts, reported with reason external; a null prior state or a
            // repeat of Stopped emits only ROUTE_STOPPED.
            String previousState = routeStateTracker.updateState(routeId, "Stopped");
            sendEvent("ROUTE_STOPPED", Map.of(ROUTE_ID, routeId));
            if (previousState != null && !"Stopped".equals(previousState)) {
                emitStateChangedEvent(routeId, previousState, "Stopped", "external");
            }
        } else if (event instanceof CamelEvent.RouteAddedEvent routeAdded) {
            String routeId = routeAdded.getRoute().getRouteId();
            LOG.info("Zennorex: Route added: {}", routeId);
            // Any exported diagram is handed to the exporter before the ROUTE_ADDED event, and
            // extraction failures are logged inside reExtractRoute, so the event is still sent.
            reExtractRoute(routeAdded.getRoute().getCamelContext(), routeId);
            sendEvent("ROUTE_ADDED", Map.of(ROUTE_ID, routeId));
        } else if (event instanceof CamelEvent.RouteRemovedEvent routeRemoved) {
            String routeId = routeRemoved.getRoute().getRouteId();
            LOG.info("Zennorex: Route removed: {}", routeId);
            // Tracked state is forgotten for every removal, including removals during context
            // shutdown.
            routeStateTracker.removeRoute(routeId);
            // Camel removes every route while the context stops; only a real removal drops its diagrams.
            if (!routeRemoved.getRoute().getCamelContext().isStopping()) {
                deleteRouteGraph(routeId);
            }
            sendEvent("ROUTE_REMOVED", Map.of(ROUTE_ID, routeId));
        } else if (event instanceof CamelEvent.CamelContextStoppingEvent) {
            LOG.info("Zennorex: Context stopping, cleaning up agent resources");
            // Blocks the thread delivering this event for up to SHUTDOWN_TIMEOUT_SECONDS while
            // teardown runs.
            gracefulShutdown();
        }
    }

    private void emitStateChangedEvent(String routeId, String previousState,
                                        String newState, String reason) {
        // Map.of rejects null values, so the callers only get here after checking that
        // previousState is not null.
        sendEvent("ROUTE_STATE_CHANGED", Map.of(
            ROUTE_ID, routeId,
            "previousState", previousState,
            "newState", newState,
            "reason", reason
        ));
    }

    /**
     * Perform graceful shutdown on a separate thread with a timeout.
     */
    private void gracefulShutdown() {
        // Daemon status keeps a stuck teardown from holding the JVM open on exit.
        Thread shutdownThread = new Thread(this::doGracefulShutdown, "zennorex-shutdown");
        shutdownThread.setDaemon(true);
        shutdownThread.start();
        try {
            // 30 seconds times 1000L gives 30000 milliseconds, computed as a long.
            shutdownThread.join(SHUTDOWN_TIMEOUT_SECONDS * 1000L);
            if (shutdownThread.isAlive()) {
                LOG.warn("Zennorex: Graceful shutdown timed out after {}s, forcing exit", SHUTDOWN_TIMEOUT_SECONDS);
                // Interrupting only signals the teardown thread; this method returns whether or
                // not that thread ever stops.
                shutdownThread.interrupt();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see that it was interrupted.
            Thread.currentThread().interrupt();
            LOG.warn("Zennorex: Shutdown interrupted");
        }
    }

    /**
     * Stops inbound traffic first (SSE, then heartbeat) and log forwarding, then sends
     * AGENT_STOPPED before the collector shuts down and the HTTP exporter closes. Deregistration
     * and the metrics stop come last. Failures in the wrapped steps are only logged at debug
     * level, so later steps still run.
     */
    private void doGracefulShutdown() {
        if (sseClient != null) {
            try { sseClient.stop(); } catch (Exception e) { LOG.debug("Zennorex: Error stopping SSE client", e); }
        }
        if (heartbeatManager != null) {
            try { heartbeatManager.stop(); } catch (Exception e) { LOG.debug("Zennorex: Error stopping heartbeat", e); }
        }
        stopLogForwarding();
        sendEvent("AGENT_STOPPED", Map.of());
        collector.shutdown();
        if (httpExporter != null) {
            try { httpExporter.close(); } catch (Exception e) { LOG.debug("Zennorex: Error closing HTTP exporter", e); }
        }
        if (serverConnection != null) {
            serverConnection.deregister();
        }
        // Stop metrics bridge
        if (shutdownMetricsBridge != null) {
            shutdownMetricsBridge.stop();
        } else if (metricsBridge != null) {
            metricsBridge.stop();
        }
    }

    private void stopLogForwarding() {
        // The bridge handler is cleared before the forwarder closes, so no log records are routed
        // to a closed forwarder.
        try { ServerSetup.setBridgeHandler(null); } catch (Exception ignored) {} // intentionally silent
        if (logForwarder != null) {
            try { logForwarder.close(); } catch (Exception e) { LOG.debug("Zennorex: Error closing log forwarder", e); }
        }
    }

    /**
     * Works only when the context keeps route definitions (ModelCamelContext) and the route has
     * one. It writes a versioned graph while keeping config.getDiagramRetention() versions,
     * rewrites the manifest and exports the graph. Every exception is logged, so a diagram failure
     * never breaks handling of the route-added event.
     */
    private void reExtractRoute(CamelContext camelContext, String routeId) {
        if (extractor == null || config == null || !config.isDiagramEnabled()) return;
        try {
            if (camelContext instanceof ModelCamelContext modelContext) {
                RouteDefinition routeDef =
                    modelContext.getRouteDefinition(routeId);
                if (routeDef != null) {
                    RouteGraph graph = extractor.extractRoute(routeDef);
                    Path outputDir = Paths.get(config.getDiagramOutputDir());
                    // Creates missing parent directories and does nothing if the directory already
                    // exists.
                    Files.createDirectories(outputDir);
                    RouteGraphVersionManager.WriteResult result = extractor.getVersionManager()
                            .writeVersionedGraph(graph, outputDir, config.getDiagramRetention());
                    // The manifest is rewritten after every versioned write, so it covers the
                    // version just written.
                    extractor.getVersionManager().writeManifest(outputDir);
                    LOG.info("Zennorex: Re-extracted route graph for route: {} (hash={}, new={})",
                             routeId, result.getHash(), result.isNewVersion());
                    Exporter exp = exporter.get();
                    if (exp != null) {
                        exp.exportDiagrams(List.of(graph));
                    }
                }
            }
        } catch (Exception e) {
            LOG.warn("Zennorex: Failed to re-extract route graph for: {}", routeId, e);
        }
    }

    /**
     * Removes every stored version of the route's graph and then rewrites the manifest; only
     * IOException is caught and logged here.
     */
    private void deleteRouteGraph(String routeId) {
        if (config == null || !config.isDiagramEnabled()) return;
        try {
            Path outputDir =
                Paths.get(config.getDiagramOutputDir());
            extractor.getVersionManager().deleteAllVersions(routeId, outputDir);
            extractor.getVersionManager().writeManifest(outputDir);
            LOG.info("Zennorex: Deleted all route graph versions for removed route: {}", routeId);
        } catch (IOException e) {
            LOG.warn("Zennorex: Failed to delete route graph for: {}", routeId, e);
        }
    }

    @Override
    public boolean isEnabled(CamelEvent event) {
        // Only these ten event types reach notify; Camel filters out all other events before
        // calling it.
        return event instanceof CamelEvent.ExchangeCreatedEvent
            || event instanceof CamelEvent.ExchangeCompletedEvent
            || event instanceof CamelEvent.ExchangeFailedEvent
            || event instanceof CamelEvent.ExchangeSendingEvent
            || event instanceof CamelEvent.ExchangeSentEvent
            || event instanceof CamelEvent.RouteStartedEvent
            || event instanceof CamelEvent.RouteStoppedEvent
            || event instanceof CamelEvent.RouteAddedEvent
            || event instanceof CamelEvent.RouteRemovedEvent
            || event instanceof CamelEvent.CamelContextStoppingEvent;
    }
}
