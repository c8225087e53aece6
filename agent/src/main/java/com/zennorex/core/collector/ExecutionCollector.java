/*
 * Base class for the collectors that receive exchange and processor events from Camel hooks.
 * Subclasses implement the abstract callbacks, while this class holds the parts wired in after
 * construction: the exporter, the map of captured dynamic URIs, the tap evaluator and the
 * OpenTelemetry bridge. Each of these sits in a volatile field, so a setter's new value is seen by
 * the threads that report events. A set of error-handler processor ids is filled at wrap time and
 * queried while events arrive. It is cleared on shutdown, which subclasses call after they flush.
 */
package com.zennorex.core.collector;

import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.core.export.Exporter;
import com.zennorex.core.otel.OtelBridge;
import com.zennorex.core.tap.TapEvaluator;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.camel.Exchange;

/**
 * What the event notifier and the intercept strategy report to: exchange and processor hooks,
 * and the parts a collector is handed after it is built.
 */
public abstract class ExecutionCollector {

    protected final ZennorexAgentConfig config;
    protected volatile Exporter exporter;
    /**
     * The setter replaces this map with the caller's own instance, so both sides then share the
     * same map rather than a copy.
     */
    protected volatile ConcurrentHashMap<String, String> capturedDynamicUris = new ConcurrentHashMap<>();
    protected volatile TapEvaluator tapEvaluator;
    protected volatile OtelBridge otelBridge;
    /** Ids of processors inside onException, doCatch or doFinally, registered at wrap time. */
    private final Set<String> errorHandlerProcessorIds = ConcurrentHashMap.newKeySet();

    /**
     * Only the config is fixed here; the exporter can still be swapped later through setExporter.
     */
    protected ExecutionCollector(ZennorexAgentConfig config, Exporter exporter) {
        this.config = config;
        this.exporter = exporter;
    }

    public void setExporter(Exporter exporter) { this.exporter = exporter; }

    public void setCapturedDynamicUris(ConcurrentHashMap<String, String> capturedDynamicUris) {
        this.capturedDynamicUris = capturedDynamicUris;
    }

    public void setTapEvaluator(TapEvaluator tapEvaluator) { this.tapEvaluator = tapEvaluator; }

    public TapEvaluator getTapEvaluator() { return tapEvaluator; }

    public void setOtelBridge(OtelBridge otelBridge) { this.otelBridge = otelBridge; }

    /**
     * Adding an id twice has no effect, since the store is a set.
     */
    public void registerErrorHandlerProcessor(String processorId) {
        errorHandlerProcessorIds.add(processorId);
    }

    /**
     * A lookup in the concurrent set, so it may be called from any event thread while registration
     * is still going on.
     */
    public boolean isErrorHandlerProcessor(String processorId) {
        return errorHandlerProcessorIds.contains(processorId);
    }

    /** Capture payloads for exchanges with this correlation id until the duration ends. */
    public abstract void enableDeepTrace(String correlationId, Duration duration);

    public abstract boolean isDeepTraceActive(String correlationId);

    public abstract void onExchangeCreated(Exchange exchange);

    public abstract void onExchangeCompleted(Exchange exchange);

    public abstract void onExchangeFailed(Exchange exchange);

    public abstract void onProcessorStart(Exchange exchange, String processorId, String processorType, long startNanos);

    public abstract void onProcessorComplete(Exchange exchange, String processorId, long durationNanos);

    public abstract void onProcessorComplete(Exchange exchange, String processorId, long durationNanos, String resolvedEndpointUri);

    public abstract void onProcessorFailed(Exchange exchange, String processorId, Exception exception);

    public abstract void onProcessorFailed(Exchange exchange, String processorId, Exception exception, String resolvedEndpointUri);

    /** Releases what the collector holds; subclasses flush first, then call this. */
    public void shutdown() {
        // After this, isErrorHandlerProcessor returns false for every id until processors are
        // registered again.
        errorHandlerProcessorIds.clear();
    }
}
