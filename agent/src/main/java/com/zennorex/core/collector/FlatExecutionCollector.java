/*
 * Records Camel exchanges as flat lists of processor records and exports them in chunks while the
 * exchange runs. onExchangeCreated builds an ExchangeState for a root exchange, or links
 * split/multicast sub-exchanges, internal copies and onCompletion exchanges to their root through
 * parentIdCache. onProcessorStart gives each processor a sequence number from the root state and
 * pushes it on the exchange's own stack. onProcessorComplete and onProcessorFailed pop that stack,
 * finish the record and buffer it on the root state. flushBuffer drains that buffer into an
 * ExecutionChunk for the exporter: non-final when a threshold is hit or the one-second periodic
 * flusher runs, final when the root ends or a 60-second sweep evicts it. All per-exchange maps are
 * concurrent and keyed by exchange id, because Camel can fire these callbacks from several
 * threads.
 */
package com.zennorex.core.collector;

import com.zennorex.common.model.EngineLevel;
import com.zennorex.common.model.ErrorInfo;
import com.zennorex.common.model.ExchangeSnapshot;
import com.zennorex.common.model.ExecutionChunk;
import com.zennorex.common.model.ExecutionStatus;
import com.zennorex.common.model.FlatProcessorRecord;
import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.core.export.Exporter;
import com.zennorex.core.logging.MdcEnricher;
import com.zennorex.core.otel.OtelBridge;
import com.zennorex.core.tap.TapEvaluator;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.camel.Exchange;

/**
 * Keeps its own atomic copies of the exporter, tap evaluator, OTel bridge and dynamic-URI map,
 * updated by the overridden setters together with the superclass, so the scheduler threads and
 * event threads read the latest value.
 */
public class FlatExecutionCollector extends ExecutionCollector {

    private static final Logger LOG = LoggerFactory.getLogger(FlatExecutionCollector.class);
    /**
     * Carries the correlation id. It is written onto a root exchange that has none, and it is read
     * to match internal copies and onCompletion exchanges back to their root.
     */
    private static final String CORRELATION_HEADER = "X-Zennorex-CorrelationId";
    private static final String ORIGINAL_EXCHANGE_ID_HEADER = "X-Zennorex-OriginalExchangeId";
    /**
     * A value of exactly "true" marks a replayed exchange; the original exchange id header is then
     * copied onto its state.
     */
    private static final String REPLAY_MARKER_HEADER = "X-Zennorex-Replay";
    /**
     * Used as the route id only when the exchange reports no from-route id.
     */
    private static final String REPLAY_ROUTE_ID_HEADER = "X-Zennorex-ReplayRouteId";
    /**
     * Set on exchanges that sampling leaves out, so that onProcessorStart does not bootstrap a
     * state for them or for copies that carry the property.
     */
    private static final String SAMPLED_OUT_PROPERTY = "ZennorexSampledOut";
    /**
     * Its Integer value becomes the iteration of a multicast sub-exchange when no split index is
     * present.
     */
    private static final String MULTICAST_INDEX_KEY = "CamelMulticastIndex";
    /**
     * A non-final flush fires when a state holds 50 buffered records, or when the estimate from
     * estimateRecordSize reaches 1,000,000.
     */
    private static final int FLUSH_RECORD_THRESHOLD = 50;
    /**
     * For example, about 1,000 records of roughly 1,000 estimated characters each reach this limit
     * even below the record threshold.
     */
    private static final int FLUSH_SIZE_THRESHOLD = 1_000_000;
    private static final String UNKNOWN = "unknown";
    private static final String RECIPIENT_LIST = "recipientList";
    /**
     * Records of these types get a resolved endpoint URI when they complete or fail.
     */
    private static final Set<String> SEND_PROCESSOR_TYPES = Set.of(
            "to", "toD", "wireTap", "enrich", "pollEnrich",
            RECIPIENT_LIST, "routingSlip", "dynamicRouter");

    /**
     * Processors of these types are registered as containers, so sub-exchanges created under them
     * can be parented to their record and counted as iterations. recipientList is in both sets.
     */
    private static final Set<String> CONTAINER_PROCESSOR_TYPES = Set.of(
            "split", "loop", "multicast", RECIPIENT_LIST);

    private final ZennorexAgentConfig config;
    private final PayloadCapture payloadCapture;
    /**
     * Held atomically because setExporter may replace it while flush threads call exportChunk.
     */
    private final AtomicReference<Exporter> exporter = new AtomicReference<>();

    // Exchange state
    private final Map<String, ExchangeState> activeStates = new ConcurrentHashMap<>();

    // Per-exchange (and per sub-exchange) processor stack: holds seq numbers
    private final Map<String, Deque<Integer>> processorSeqStacks = new ConcurrentHashMap<>();

    // Per-sub-exchange context: parent container info + iteration
    private final Map<String, SubExchangeContext> subExchangeContexts = new ConcurrentHashMap<>();

    // Per-exchange loop tracking
    private final Map<String, Deque<LoopTrackingState>> activeLoops = new ConcurrentHashMap<>();

    // Per-exchange active records (for start->complete matching)
    private final Map<String, Map<Integer, FlatProcessorRecord>> activeRecords = new ConcurrentHashMap<>();

    // Sub-exchange registry
    private final Set<String> registeredSubExchanges = ConcurrentHashMap.newKeySet();

    // Parent-ID cache
    private final Map<String, String> parentIdCache = new ConcurrentHashMap<>();

    // Active container tracking
    private final Map<String, Map<String, ContainerInfo>> activeContainers = new ConcurrentHashMap<>();

    /**
     * Shared by all exchanges, so every synthetic processor id produced in this collector is
     * distinct.
     */
    private final AtomicInteger syntheticIdCounter = new AtomicInteger(0);

    // onCompletion exchange -> parent exchange id
    private final Map<String, String> onCompletionExchanges = new ConcurrentHashMap<>();
    /**
     * Root states that completed while a linked onCompletion exchange is still running. They stay
     * here, and also in activeStates, until that exchange ends or the eviction sweep exports them.
     */
    private final Map<String, ExchangeState> pendingOnCompletionExport = new ConcurrentHashMap<>();

    // Deep trace: correlationId -> expiry instant
    private final Map<String, Instant> deepTraceCorrelationIds = new ConcurrentHashMap<>();

    /**
     * A null bridge or evaluator means that feature is skipped for every event.
     */
    private final AtomicReference<OtelBridge> otelBridge = new AtomicReference<>();
    private final AtomicReference<TapEvaluator> tapEvaluator = new AtomicReference<>();

    /**
     * Keyed by exchange id. An entry is removed by the first send processor on that exchange that
     * finishes without an explicit resolved URI.
     */
    private final AtomicReference<ConcurrentHashMap<String, String>> capturedDynamicUris = new AtomicReference<>(new ConcurrentHashMap<>());

    private final ScheduledExecutorService evictor;
    private final ScheduledExecutorService periodicFlusher;

    /** Container tracking info */
    private static class ContainerInfo {
        /**
         * Sequence number of the container's own record. Sub-exchanges use it as their parentSeq.
         */
        final int seq;
        final String processorId;
        /**
         * Highest sub-exchange iteration index seen plus one. It becomes the container's
         * iterationSize when the container completes.
         */
        final AtomicInteger iterationCount = new AtomicInteger(0);

        ContainerInfo(int seq, String processorId) {
            this.seq = seq;
            this.processorId = processorId;
        }
    }

    /**
     * Both schedulers start at once and use daemon threads, so they never keep the JVM alive;
     * shutdown stops them.
     */
    public FlatExecutionCollector(ZennorexAgentConfig config, Exporter exporter) {
        super(config, exporter);
        this.config = config;
        this.payloadCapture = new PayloadCapture(config);
        this.exporter.set(exporter);
        this.evictor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "zennorex-flat-evictor");
            t.setDaemon(true);
            return t;
        });
        // The first eviction sweep runs 60 seconds after construction and then every 60 seconds.
        this.evictor.scheduleAtFixedRate(this::evictStaleEntries, 60, 60, TimeUnit.SECONDS);
        this.periodicFlusher = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "zennorex-flat-periodic-flush");
            t.setDaemon(true);
            return t;
        });
        // Flushes buffered records of every running exchange once a second, so long exchanges
        // export progress before they end.
        this.periodicFlusher.scheduleAtFixedRate(this::flushActiveBuffers, 1, 1, TimeUnit.SECONDS);
    }

    @Override
    public void setExporter(Exporter exporter) {
        super.setExporter(exporter);
        this.exporter.set(exporter);
    }

    @Override
    public void setCapturedDynamicUris(ConcurrentHashMap<String, String> capturedDynamicUris) {
        super.setCapturedDynamicUris(capturedDynamicUris);
        this.capturedDynamicUris.set(capturedDynamicUris);
    }

    @Override
    public void setTapEvaluator(TapEvaluator tapEvaluator) {
        super.setTapEvaluator(tapEvaluator);
        this.tapEvaluator.set(tapEvaluator);
    }

    @Override
    public TapEvaluator getTapEvaluator() {
        return tapEvaluator.get();
    }

    @Override
    public void setOtelBridge(OtelBridge otelBridge) {
        super.setOtelBridge(otelBridge);
        this.otelBridge.set(otelBridge);
    }

    @Override
    public void enableDeepTrace(String correlationId, Duration duration) {
        // The expiry is now plus the duration. Enabling again for the same id replaces the earlier
        // expiry instead of extending it.
        deepTraceCorrelationIds.put(correlationId, Instant.now().plus(duration));
        LOG.debug("Zennorex-flat: Deep trace enabled for correlationId={} duration={}", correlationId, duration);
    }

    @Override
    public boolean isDeepTraceActive(String correlationId) {
        if (correlationId == null) return false;
        Instant expiry = deepTraceCorrelationIds.get(correlationId);
        if (expiry == null) return false;
        // An expired entry is removed here on read. The eviction sweep removes the ones that are
        // never read again.
        if (Instant.now().isAfter(expiry)) {
            deepTraceCorrelationIds.remove(correlationId);
            return false;
        }
        return true;
    }

    @Override
    public void onExchangeCreated(Exchange exchange) {
        EngineLevel level = config.getEngineLevel();
        // At NONE no new exchange is tracked. Processor events for states created earlier are
        // still handled.
        if (level == EngineLevel.NONE) {
            return;
        }

        // Check if this is a multicast/split sub-exchange
        Object splitIndexObj = exchange.getProperty(Exchange.SPLIT_INDEX);
        Object multicastIndexObj = exchange.getProperty(MULTICAST_INDEX_KEY);

        // Either index property marks a sub-exchange created by a split or multicast.
        if (splitIndexObj != null || multicastIndexObj != null) {
            // Sub-exchange: register and link to its parent, but do NOT bootstrap ExchangeState
            String subExchangeId = exchange.getExchangeId();
            // Registration sends this id down the sub-exchange path in onExchangeCompleted and
            // onExchangeFailed.
            registeredSubExchanges.add(subExchangeId);

            String parentExchangeId = (String) exchange.getProperty("CamelParentExchangeId");
            if (parentExchangeId == null) {
                // Falls back to the correlation id property when Camel gives no parent exchange
                // id.
                parentExchangeId = exchange.getProperty(Exchange.CORRELATION_ID, String.class);
            }
            if (parentExchangeId != null) {
                parentIdCache.put(subExchangeId, parentExchangeId);
                ExchangeState parentState = activeStates.get(parentExchangeId);
                // Stacks and record maps are created only when the parent is a running root.
                // Otherwise the first processor event of this id may bootstrap it as an
                // independent exchange.
                if (parentState != null) {
                    Map<String, ContainerInfo> containers = activeContainers.get(parentExchangeId);
                    if (containers != null && !containers.isEmpty()) {
                        // Picks the innermost open container on the parent's stack, so nested
                        // splits attach to the nearest one.
                        ContainerInfo container = findActiveContainer(parentExchangeId);
                        if (container != null) {
                            int iteration;
                            // A split index wins over a multicast index. A property that is not an
                            // Integer gives iteration 0.
                            if (splitIndexObj instanceof Integer si) {
                                iteration = si;
                            } else if (multicastIndexObj instanceof Integer mi) {
                                iteration = mi;
                            } else {
                                iteration = 0;
                            }
                            subExchangeContexts.put(subExchangeId,
                                    new SubExchangeContext(container.seq, container.processorId, iteration));
                            // Keeps the maximum of index + 1: indices 2, 0 and 1 arriving in any
                            // order leave the count at 3.
                            container.iterationCount.accumulateAndGet(iteration + 1, Math::max);
                        }
                    }
                    processorSeqStacks.put(subExchangeId, new ArrayDeque<>());
                    activeRecords.put(subExchangeId, new ConcurrentHashMap<>());
                }
            }
            return;
        }

        // Check if this is an onCompletion exchange
        Boolean isOnCompletion = exchange.getProperty(Exchange.ON_COMPLETION, Boolean.class);
        if (Boolean.TRUE.equals(isOnCompletion)) {
            // onCompletion exchanges are never roots. They are linked to a tracked parent or
            // ignored.
            linkOnCompletionExchange(exchange);
            return;
        }

        // Check for parent exchange ID (internal copy of a tracked exchange)
        String parentExchangeId = (String) exchange.getProperty("CamelParentExchangeId");
        if (parentExchangeId != null) {
            ExchangeState parentState = findExchangeState(parentExchangeId);
            if (parentState != null) {
                // The copy is linked to the topmost tracked exchange, so a copy of a sub-exchange
                // still buffers into the root state.
                linkInternalCopyExchange(exchange.getExchangeId(), findRootExchangeId(parentExchangeId), parentState);
                return;
            }
        }

        // Secondary matching: correlationId + fromRouteId for copy-on-write exchanges
        String exchangeId = exchange.getExchangeId();
        // A copy-on-write exchange is matched to a running state with the same route and
        // correlation id but a different exchange id. This scans every active state.
        String corrHeader = exchange.getMessage().getHeader(CORRELATION_HEADER, String.class);
        String fromRouteId = exchange.getFromRouteId();
        if (corrHeader != null && fromRouteId != null) {
            for (ExchangeState active : activeStates.values()) {
                if (fromRouteId.equals(active.routeId)
                        && corrHeader.equals(active.correlationId)
                        && !exchangeId.equals(active.exchangeId)) {
                    linkInternalCopyExchange(exchangeId, active.exchangeId, active);
                    return;
                }
            }
        }

        String routeId = fromRouteId;
        if (routeId == null) {
            routeId = exchange.getMessage().getHeader(REPLAY_ROUTE_ID_HEADER, String.class);
        }
        if (routeId == null) {
            routeId = UNKNOWN;
        }

        // Check per-route recording toggle
        if (!config.isRouteRecordingEnabled(routeId)) {
            return;
        }

        // Per-route sampling
        double rate = config.getRouteSamplingRate(routeId);
        // The exchange is kept when the random draw is below the rate. With rate 0.25 about three
        // in four exchanges are left out, and rate 0 leaves all of them out.
        if (rate < 1.0 && ThreadLocalRandom.current().nextDouble() >= rate) {
            exchange.setProperty(SAMPLED_OUT_PROPERTY, true);
            return;
        }

        // Build exchange state
        String correlationId = exchange.getMessage().getHeader(CORRELATION_HEADER, String.class);
        // The correlation id comes from the header, then from Camel's correlation id property,
        // then from the exchange id itself.
        if (correlationId == null) {
            correlationId = exchange.getProperty(Exchange.CORRELATION_ID, String.class);
        }
        if (correlationId == null) {
            correlationId = exchangeId;
            // The header is written only in the last case, so later copies and onCompletion
            // exchanges can match this exchange by it.
            exchange.getMessage().setHeader(CORRELATION_HEADER, correlationId);
        }

        // startNanos is later used to compute the duration of the final chunk.
        ExchangeState state = new ExchangeState(exchangeId, routeId, correlationId,
                level.name(), System.nanoTime());

        // Check for replay marker header
        boolean isReplay = "true".equals(exchange.getMessage().getHeader(
                REPLAY_MARKER_HEADER, String.class));
        if (isReplay) {
            // replayExchangeId is this exchange's own id, exported with every chunk beside the
            // original id.
            state.replayExchangeId = exchangeId;
            String originalExchangeId = exchange.getMessage().getHeader(
                    ORIGINAL_EXCHANGE_ID_HEADER, String.class);
            if (originalExchangeId != null) {
                state.originalExchangeId = originalExchangeId;
            }
        }

        // These registrations make the exchange a root that processor events and the eviction
        // sweep can find.
        activeStates.put(exchangeId, state);
        processorSeqStacks.put(exchangeId, new ArrayDeque<>());
        activeRecords.put(exchangeId, new ConcurrentHashMap<>());
        activeContainers.put(exchangeId, new ConcurrentHashMap<>());

        // REGULAR always, COMPLETE only with input capture, takes an input snapshot
        if ((level == EngineLevel.REGULAR || level == EngineLevel.COMPLETE)
                && (level == EngineLevel.REGULAR || payloadCapture.shouldCaptureInput())) {
            ExchangeSnapshot inputSnapshot = new ExchangeSnapshot(exchangeId);
            inputSnapshot.setCorrelationId(correlationId);
            inputSnapshot.setBody(payloadCapture.captureBody(exchange));
            inputSnapshot.setHeaders(payloadCapture.captureHeaders(exchange));
            inputSnapshot.setProperties(payloadCapture.captureProperties(exchange));
            // The input snapshot is attached only to the chunk with sequence 0.
            state.inputSnapshot = inputSnapshot;
        }

        // Start OTel trace
        OtelBridge otel = otelBridge.get();
        if (otel != null) {
            var traceInfo = otel.onExchangeCreated(exchange, routeId, correlationId);
            // The trace and span ids are copied onto every chunk of this exchange.
            if (traceInfo != null) {
                state.traceId = traceInfo.traceId();
                state.spanId = traceInfo.spanId();
            }
        }

        LOG.debug("Zennorex-flat: Exchange created [{}] route={} correlationId={} level={}",
                exchangeId, routeId, correlationId, level);
    }

    @Override
    public void onExchangeCompleted(Exchange exchange) {
        String exchangeId = exchange.getExchangeId();

        // onCompletion exchanges
        String parentExchangeId = onCompletionExchanges.remove(exchangeId);
        if (parentExchangeId != null) {
            processorSeqStacks.remove(exchangeId);
            activeRecords.remove(exchangeId);

            // Present only when the parent already completed and deferred its export. A parent
            // that is still running sees the link gone and exports normally when it ends.
            ExchangeState parentState = pendingOnCompletionExport.remove(parentExchangeId);
            if (parentState != null) {
                activeStates.remove(parentExchangeId);
                // The parent stays in activeStates while its export is deferred, so the onCompletion
                // exchange's records still reach it; this flush is its final chunk.
                flushBuffer(parentState, true);
                cleanupExchange(parentExchangeId);
                LOG.debug("Zennorex-flat: Exchange completed [{}] with onCompletion", parentExchangeId);
            }
            MdcEnricher.clearExchangeContext();
            return;
        }

        // Sub-exchange completed
        if (registeredSubExchanges.remove(exchangeId)) {
            processorSeqStacks.remove(exchangeId);
            activeRecords.remove(exchangeId);
            subExchangeContexts.remove(exchangeId);
            parentIdCache.remove(exchangeId);
            return;
        }

        // Regular exchange completed
        ExchangeState state = activeStates.get(exchangeId);
        if (state == null) {
            return;
        }

        state.status = ExecutionStatus.COMPLETED;
        // The status is set before the snapshot and the flush, so the final chunk carries
        // COMPLETED.
        captureOutputSnapshot(exchange, state);

        // Complete OTel span
        OtelBridge otel = otelBridge.get();
        if (otel != null) {
            otel.onExchangeCompleted(exchange);
        }

        // A root whose onCompletion exchange is still running stays in pendingOnCompletionExport,
        // and its final chunk is sent when that onCompletion exchange ends. This is a linear
        // scan over all linked onCompletion exchanges.
        if (onCompletionExchanges.containsValue(exchangeId)) {
            // The state also stays in activeStates, so records of the running onCompletion
            // exchange still resolve to it.
            pendingOnCompletionExport.put(exchangeId, state);
            LOG.debug("Zennorex-flat: Exchange completed [{}] — deferring export for onCompletion", exchangeId);
        } else {
            activeStates.remove(exchangeId);
            flushBuffer(state, true);
            cleanupExchange(exchangeId);
            MdcEnricher.clearExchangeContext();
            LOG.debug("Zennorex-flat: Exchange completed [{}]", exchangeId);
        }
    }

    @Override
    public void onExchangeFailed(Exchange exchange) {
        String exchangeId = exchange.getExchangeId();

        // Same handling as on the completed path: the link is claimed and the onCompletion stacks
        // are dropped.
        String parentExchangeId = onCompletionExchanges.remove(exchangeId);
        if (parentExchangeId != null) {
            processorSeqStacks.remove(exchangeId);
            activeRecords.remove(exchangeId);
            // A failed onCompletion exchange does not fail its parent: a parent that completed and
            // waits for it exports its final chunk now, as on the completed path.
            ExchangeState parentState = pendingOnCompletionExport.remove(parentExchangeId);
            if (parentState != null) {
                activeStates.remove(parentExchangeId);
                flushBuffer(parentState, true);
                cleanupExchange(parentExchangeId);
            }
            MdcEnricher.clearExchangeContext();
            return;
        }

        if (registeredSubExchanges.remove(exchangeId)) {
            processorSeqStacks.remove(exchangeId);
            activeRecords.remove(exchangeId);
            subExchangeContexts.remove(exchangeId);
            parentIdCache.remove(exchangeId);
            return;
        }

        // A failed root is removed and exported at once. Export is not deferred for onCompletion
        // exchanges on this path.
        ExchangeState state = activeStates.remove(exchangeId);
        if (state == null) {
            return;
        }

        state.status = ExecutionStatus.FAILED;
        captureOutputSnapshot(exchange, state);

        Exception exception = exchange.getException();
        if (exception != null) {
            // The error info is put on the final chunk only when the status is FAILED.
            state.errorInfo = ErrorInfo.fromThrowable(exception);
        }

        // End OTel span with error
        OtelBridge otel = otelBridge.get();
        if (otel != null) {
            otel.onExchangeFailed(exchange, exception != null ? exception.getMessage() : null);
        }

        flushBuffer(state, true);
        cleanupExchange(exchangeId);
        MdcEnricher.clearExchangeContext();
        LOG.debug("Zennorex-flat: Exchange failed [{}] error={}", exchangeId,
                exception != null ? exception.getMessage() : "unknown");
    }

    @Override
    public void onProcessorStart(Exchange exchange, String processorId, String processorType, long startNanos) {
        String exchangeId = exchange.getExchangeId();
        // Resolves a sub-exchange, copy or onCompletion exchange to its root state through
        // parentIdCache.
        ExchangeState state = findExchangeState(exchangeId);

        // Bootstrap: if no state exists and the exchange comes from a route, create one
        if (state == null) {
            String fromRouteId = exchange.getFromRouteId();
            // Bootstrapping needs a from-route id, recording enabled for that route, and no
            // sampled-out marker.
            if (fromRouteId != null && config.isRouteRecordingEnabled(fromRouteId)
                    && exchange.getProperty(SAMPLED_OUT_PROPERTY) == null) {
                // Try matching an active exchange by correlation id and route first
                String corrHeader = exchange.getMessage().getHeader(CORRELATION_HEADER, String.class);
                if (corrHeader != null) {
                    for (ExchangeState active : activeStates.values()) {
                        if (fromRouteId.equals(active.routeId)
                                && corrHeader.equals(active.correlationId)
                                && !exchangeId.equals(active.exchangeId)) {
                            state = linkInternalCopyExchange(exchangeId, active.exchangeId, active);
                            break;
                        }
                    }
                }
                // Only the route-recording toggle is checked on this path. An exchange that
                // sampling left out at creation (and its copies) carries the marker and is skipped.
                if (state == null) {
                    // No matching root exists, so the exchange gets its own state and becomes an
                    // independent root.
                    state = bootstrapStateForCopy(exchange, exchangeId, fromRouteId);
                }
            }
        }
        if (state == null) {
            return;
        }

        // Re-set MDC context on the current thread; processor events may run on a
        // different thread than onExchangeCreated.
        MdcEnricher.setExchangeContext(config.getApplicationId(), config.getInstanceId(),
                state.correlationId, state.exchangeId);

        // Late-arrival: update UNKNOWN routeId from first processor event
        if (UNKNOWN.equals(state.routeId)) {
            String fromRouteId = exchange.getFromRouteId();
            if (fromRouteId != null) {
                // Fills in a route id that was unknown at creation, using the first processor
                // event that reports one.
                state.routeId = fromRouteId;
            }
        }

        if (processorId == null) {
            // For example, the seventh unnamed processor overall, of type "to", gets the id
            // "to-synthetic-7".
            processorId = processorType + "-synthetic-" + syntheticIdCounter.incrementAndGet();
        }

        // The counter belongs to the root state, so a root and all its linked exchanges share one
        // increasing sequence that starts at 1.
        int seq = state.seqCounter.incrementAndGet();

        Deque<Integer> stack = processorSeqStacks.get(exchangeId);
        // The map is keyed by this exchange's own id, so each sub-exchange nests its processors on
        // its own stack.
        if (stack == null) {
            stack = new ArrayDeque<>();
            processorSeqStacks.put(exchangeId, stack);
        }

        // Determine parent: top of stack, or sub-exchange context
        Integer parentSeq = null;
        String parentProcessorId = null;

        // A processor still open on this exchange is the parent. With an empty stack, a
        // sub-exchange falls back to its container.
        if (!stack.isEmpty()) {
            parentSeq = stack.peek();
            // Processor ids are looked up in the root state, which also holds the seqs opened by
            // linked exchanges.
            parentProcessorId = state.seqToProcessorId.get(parentSeq);
        } else {
            SubExchangeContext ctx = subExchangeContexts.get(exchangeId);
            if (ctx != null) {
                parentSeq = ctx.parentContainerSeq;
                parentProcessorId = ctx.parentContainerProcessorId;
            }
        }

        var record = new FlatProcessorRecord(seq, processorId, processorType);
        record.setParentSeq(parentSeq);
        record.setParentProcessorId(parentProcessorId);
        record.setStartTime(Instant.now());

        // Set iteration for sub-exchanges (only if parent is the container, not deeper)
        SubExchangeContext ctx = subExchangeContexts.get(exchangeId);
        // Only direct children of the container get the iteration. With container seq 4, a record
        // with parentSeq 4 gets it and a nested record with parentSeq 9 does not.
        if (ctx != null && parentSeq != null && parentSeq == ctx.parentContainerSeq) {
            record.setIteration(ctx.iteration);
        }

        // Loop iteration tracking
        Deque<LoopTrackingState> loopStack = activeLoops.get(exchangeId);
        if (loopStack != null && !loopStack.isEmpty()) {
            LoopTrackingState loopState = loopStack.peek();
            Integer loopIndex = exchange.getProperty(Exchange.LOOP_INDEX, Integer.class);
            // The stack size equals the loop's recorded depth only for direct children of the
            // loop. Each change of Camel's loop index from the stored index counts as one more
            // iteration.
            if (loopIndex != null && stack.size() == loopState.stackDepthAtEntry) {
                if (loopIndex != loopState.currentIndex) {
                    loopState.currentIndex = loopIndex;
                    loopState.iterationCount++;
                }
                record.setIteration(loopIndex);
            }
        }

        if (isErrorHandlerProcessor(processorId)) {
            record.setErrorHandlerContext(true);
        }

        // Payload capture (respects captureMode)
        var captureMode = resolveProcessorCaptureMode(processorId, state.correlationId);
        if (captureMode == ZennorexAgentConfig.PayloadCaptureMode.INPUT
                || captureMode == ZennorexAgentConfig.PayloadCaptureMode.BOTH) {
            record.setInputBody(payloadCapture.captureBody(exchange));
            record.setInputHeaders(payloadCapture.captureHeaders(exchange));
            record.setInputProperties(payloadCapture.captureProperties(exchange));
        }

        // Tap INPUT evaluation
        TapEvaluator eval = tapEvaluator.get();
        // A failing tap is logged and skipped, so recording continues. On the exchange level the
        // first value for a key wins.
        if (eval != null && eval.hasTaps(processorId)) {
            try {
                Map<String, String> attrs = eval.evaluate(processorId, exchange, "INPUT");
                if (!attrs.isEmpty()) {
                    record.setAttributes(attrs);
                    attrs.forEach(state.attributes::putIfAbsent);
                }
            } catch (Exception e) {
                LOG.debug("Zennorex-flat: INPUT tap evaluation failed for processor {}: {}", processorId, e.getMessage());
            }
        }

        // Register
        state.seqToProcessorId.put(seq, processorId);
        Map<Integer, FlatProcessorRecord> exchangeRecords = activeRecords.computeIfAbsent(exchangeId, k -> new ConcurrentHashMap<>());
        exchangeRecords.put(seq, record);
        stack.push(seq);

        // Track containers
        if (CONTAINER_PROCESSOR_TYPES.contains(processorType)) {
            String rootId = findRootExchangeId(exchangeId);
            // Containers are keyed by the root id and by processor id. findActiveContainer later
            // reads them when a split or multicast creates sub-exchanges.
            Map<String, ContainerInfo> containers = activeContainers.computeIfAbsent(rootId, k -> new ConcurrentHashMap<>());
            containers.put(processorId, new ContainerInfo(seq, processorId));

            if ("loop".equals(processorType)) {
                Deque<LoopTrackingState> loops = activeLoops.computeIfAbsent(exchangeId, k -> new ArrayDeque<>());
                // The depth is taken after this loop's seq is pushed, so it matches the stack size
                // of the loop's direct children.
                loops.push(new LoopTrackingState(seq, processorId, stack.size()));
            }
        }

        // OTel processor span
        OtelBridge otel = otelBridge.get();
        if (otel != null) {
            otel.onProcessorStart(exchange, processorId, processorType);
        }

        LOG.trace("Zennorex-flat: Processor start [{}] type={} seq={} parentSeq={} exchange={}",
                processorId, processorType, seq, parentSeq, exchangeId);
    }

    @Override
    public void onProcessorComplete(Exchange exchange, String processorId, long durationNanos) {
        // Delegates with no resolved URI, so a send processor falls back to the captured dynamic
        // URI or Camel's endpoint property.
        onProcessorComplete(exchange, processorId, durationNanos, null);
    }

    @Override
    public void onProcessorComplete(Exchange exchange, String processorId, long durationNanos, String resolvedEndpointUri) {
        String exchangeId = exchange.getExchangeId();
        ExchangeState state = findExchangeState(exchangeId);
        if (state == null) {
            return;
        }

        Deque<Integer> stack = processorSeqStacks.get(exchangeId);
        if (stack == null || stack.isEmpty()) {
            return;
        }

        // Completion is matched to the most recent start on the same exchange. This relies on
        // processors on one exchange finishing in reverse order of starting.
        int seq = stack.pop();

        Map<Integer, FlatProcessorRecord> exchangeRecords = activeRecords.get(exchangeId);
        if (exchangeRecords == null) {
            return;
        }

        var record = exchangeRecords.remove(seq);
        if (record == null) {
            return;
        }

        // Integer division truncates: 1,999,999 ns gives 1 ms.
        long durationMs = durationNanos / 1_000_000;
        record.setDurationMs(durationMs);
        record.setStatus(ExecutionStatus.COMPLETED);

        var captureMode = resolveProcessorCaptureMode(record.getProcessorId(), state.correlationId);
        if (captureMode == ZennorexAgentConfig.PayloadCaptureMode.OUTPUT
                || captureMode == ZennorexAgentConfig.PayloadCaptureMode.BOTH) {
            record.setOutputBody(payloadCapture.captureBody(exchange));
            record.setOutputHeaders(payloadCapture.captureHeaders(exchange));
            record.setOutputProperties(payloadCapture.captureProperties(exchange));
        }

        // Resolved endpoint URI
        if (resolvedEndpointUri != null && isSendProcessor(record.getProcessorType())) {
            record.setResolvedEndpointUri(normalizeEndpointUri(resolvedEndpointUri));
        } else if (isSendProcessor(record.getProcessorType())) {
            ConcurrentHashMap<String, String> dynamicUris = capturedDynamicUris.get();
            // Removing the entry consumes it, so a later send processor on the same exchange
            // cannot reuse it.
            String dynamicUri = dynamicUris != null ? dynamicUris.remove(exchangeId) : null;
            if (dynamicUri != null) {
                record.setResolvedEndpointUri(normalizeEndpointUri(dynamicUri));
            } else {
                // Static URI from route endpoint property (backfill)
                String toEndpoint = exchange.getProperty(Exchange.TO_ENDPOINT, String.class);
                if (toEndpoint != null) {
                    record.setResolvedEndpointUri(normalizeEndpointUri(toEndpoint));
                }
            }
        }

        // Tap OUTPUT evaluation (merge with any INPUT-phase attrs already on the record)
        TapEvaluator eval = tapEvaluator.get();
        if (eval != null && eval.hasTaps(record.getProcessorId())) {
            try {
                Map<String, String> attrs = eval.evaluate(record.getProcessorId(), exchange, "OUTPUT");
                if (!attrs.isEmpty()) {
                    Map<String, String> existing = record.getAttributes();
                    if (existing != null && !existing.isEmpty()) {
                        // Merges into a copy of the INPUT attributes with putIfAbsent, so the
                        // INPUT value wins when both phases produce the same key.
                        Map<String, String> merged = new LinkedHashMap<>(existing);
                        attrs.forEach(merged::putIfAbsent);
                        record.setAttributes(merged);
                    } else {
                        record.setAttributes(attrs);
                    }
                    attrs.forEach(state.attributes::putIfAbsent);
                }
            } catch (Exception e) {
                LOG.debug("Zennorex-flat: OUTPUT tap evaluation failed for processor {}: {}", record.getProcessorId(), e.getMessage());
            }
        }

        // Container iteration count
        String rootExchangeId = findRootExchangeId(exchangeId);
        Map<String, ContainerInfo> containers = activeContainers.get(rootExchangeId);
        if (containers != null) {
            // Removing the container stops later sub-exchanges from attaching to it.
            ContainerInfo container = containers.remove(record.getProcessorId());
            if (container != null) {
                if ("split".equals(record.getProcessorType())) {
                    // A split with sub-exchanges indexed 0 to 2 gets iterationSize 3. A count of 0
                    // is exported as null.
                    record.setIterationSize(container.iterationCount.get() > 0 ? container.iterationCount.get() : null);
                } else if ("loop".equals(record.getProcessorType())) {
                    Deque<LoopTrackingState> loopStack = activeLoops.get(exchangeId);
                    if (loopStack != null && !loopStack.isEmpty()) {
                        // The loop's own tracking count is used instead of the container count,
                        // which loop sub-exchanges never raise.
                        LoopTrackingState loopState = loopStack.pop();
                        int loopIterationCount = loopState.iterationCount;
                        record.setIterationSize(loopIterationCount > 0 ? loopIterationCount : null);
                        if (loopStack.isEmpty()) {
                            activeLoops.remove(exchangeId);
                        }
                    } else {
                        record.setIterationSize(container.iterationCount.get() > 0 ? container.iterationCount.get() : null);
                    }
                } else if ("multicast".equals(record.getProcessorType())) {
                    record.setIterationSize(container.iterationCount.get() > 0 ? container.iterationCount.get() : null);
                } else if (RECIPIENT_LIST.equals(record.getProcessorType())) {
                    record.setIterationSize(container.iterationCount.get() > 0 ? container.iterationCount.get() : null);
                }
                state.seqToProcessorId.remove(seq);
            }
        }

        // Non-container records drop their seq mapping here. Container records drop it above, when
        // their ContainerInfo was found.
        if (!CONTAINER_PROCESSOR_TYPES.contains(record.getProcessorType())) {
            state.seqToProcessorId.remove(seq);
        }

        // Circuit breaker state
        if ("circuitBreaker".equals(record.getProcessorType())) {
            applyCircuitBreakerState(exchange, record);
        }

        // Gate state (filter, idempotentConsumer)
        applyGateState(exchange, record);

        // OTel processor end
        OtelBridge otel = otelBridge.get();
        if (otel != null) {
            otel.onProcessorComplete(exchange, record.getProcessorId());
        }

        // The record is buffered on the root state, so records from sub-exchanges and copies are
        // exported in the root's chunks.
        state.buffer.offer(record);
        int count = state.bufferCount.incrementAndGet();
        state.estimatedBufferSize.addAndGet(estimateRecordSize(record));
        // The buffer is checked after each completion, and a threshold hit flushes a non-final
        // chunk from this event thread.
        if (count >= FLUSH_RECORD_THRESHOLD || state.estimatedBufferSize.get() >= FLUSH_SIZE_THRESHOLD) {
            flushBuffer(state, false);
        }

        LOG.trace("Zennorex-flat: Processor complete [{}] seq={} duration={}ms exchange={}",
                record.getProcessorId(), seq, durationMs, exchangeId);
    }

    @Override
    public void onProcessorFailed(Exchange exchange, String processorId, Exception exception) {
        onProcessorFailed(exchange, processorId, exception, null);
    }

    @Override
    public void onProcessorFailed(Exchange exchange, String processorId, Exception exception, String resolvedEndpointUri) {
        String exchangeId = exchange.getExchangeId();
        ExchangeState state = findExchangeState(exchangeId);
        if (state == null) {
            return;
        }

        Deque<Integer> stack = processorSeqStacks.get(exchangeId);
        if (stack == null || stack.isEmpty()) {
            return;
        }

        // Popped by the same LIFO rule as on completion.
        int seq = stack.pop();

        Map<Integer, FlatProcessorRecord> exchangeRecords = activeRecords.get(exchangeId);
        if (exchangeRecords == null) {
            return;
        }

        var record = exchangeRecords.remove(seq);
        if (record == null) {
            return;
        }

        record.setStatus(ExecutionStatus.FAILED);

        if (exception != null) {
            // Splits the exception into the message, stack trace, type, category and root-cause
            // fields of the record.
            var errorInfo = ErrorInfo.fromThrowable(exception);
            record.setErrorMessage(errorInfo.getErrorMessage());
            record.setErrorStackTrace(errorInfo.getErrorStackTrace());
            record.setErrorType(errorInfo.getErrorType());
            record.setErrorCategory(errorInfo.getErrorCategory());
            record.setRootCauseType(errorInfo.getRootCauseType());
            record.setRootCauseMessage(errorInfo.getRootCauseMessage());
        }

        // Resolved endpoint URI
        if (resolvedEndpointUri != null && isSendProcessor(record.getProcessorType())) {
            record.setResolvedEndpointUri(normalizeEndpointUri(resolvedEndpointUri));
        } else if (isSendProcessor(record.getProcessorType())) {
            ConcurrentHashMap<String, String> dynamicUris = capturedDynamicUris.get();
            String dynamicUri = dynamicUris != null ? dynamicUris.remove(exchangeId) : null;
            if (dynamicUri != null) {
                record.setResolvedEndpointUri(normalizeEndpointUri(dynamicUri));
            } else {
                String toEndpoint = exchange.getProperty(Exchange.TO_ENDPOINT, String.class);
                if (toEndpoint != null) {
                    record.setResolvedEndpointUri(normalizeEndpointUri(toEndpoint));
                }
            }
        }

        // OTel processor error
        OtelBridge otel = otelBridge.get();
        if (otel != null) {
            otel.onProcessorFailed(exchange, record.getProcessorId(), exception);
        }

        // Clean up containers
        String rootExchangeId = findRootExchangeId(exchangeId);
        Map<String, ContainerInfo> containers = activeContainers.get(rootExchangeId);
        if (containers != null) {
            // Removed without setting an iteration size, so later sub-exchanges no longer attach
            // to this container.
            containers.remove(record.getProcessorId());
        }
        state.seqToProcessorId.remove(seq);

        // Failed processors always enqueue
        state.buffer.offer(record);
        // No threshold check is made here. The record goes out with the next threshold flush,
        // periodic flush or final chunk.
        state.bufferCount.incrementAndGet();
        state.estimatedBufferSize.addAndGet(estimateRecordSize(record));

        LOG.trace("Zennorex-flat: Processor failed [{}] seq={} error={} exchange={}",
                record.getProcessorId(), seq,
                exception != null ? exception.getMessage() : "unknown", exchangeId);
    }

    @Override
    public void shutdown() {
        // The schedulers are stopped before the last flush so it does not overlap a periodic run.
        // The flush is non-final, and no state is ended.
        periodicFlusher.shutdownNow();
        evictor.shutdownNow();
        flushActiveBuffers();
        super.shutdown();
    }

    // ---- Helper methods ----

    private ExchangeState findExchangeState(String exchangeId) {
        // Looks up only one level: a direct root state, or the state of the cached parent id.
        ExchangeState state = activeStates.get(exchangeId);
        if (state != null) return state;
        String parentId = parentIdCache.get(exchangeId);
        if (parentId != null) {
            return activeStates.get(parentId);
        }
        return null;
    }

    private String findRootExchangeId(String exchangeId) {
        // Returns the id itself when nothing is cached, so a root is its own root.
        String parentId = parentIdCache.get(exchangeId);
        return parentId != null ? parentId : exchangeId;
    }

    private ContainerInfo findActiveContainer(String parentExchangeId) {
        Deque<Integer> parentStack = processorSeqStacks.get(parentExchangeId);
        Map<String, ContainerInfo> containers = activeContainers.get(parentExchangeId);
        // With no stack or no open containers for the parent, the sub-exchange gets no container
        // context.
        if (parentStack == null || containers == null || containers.isEmpty()) {
            return null;
        }

        ExchangeState parentState = activeStates.get(parentExchangeId);
        if (parentState == null) return null;

        // Walk from top (innermost) to bottom (outermost) to find innermost container
        for (int seqOnStack : parentStack) {
            String procId = parentState.seqToProcessorId.get(seqOnStack);
            if (procId != null) {
                ContainerInfo info = containers.get(procId);
                if (info != null) return info;
            }
        }
        // Fallback: return any active container
        return containers.values().iterator().next();
    }

    private void captureOutputSnapshot(Exchange exchange, ExchangeState state) {
        EngineLevel level = config.getEngineLevel();
        // Same rule as the input snapshot: REGULAR always, COMPLETE only when output capture is
        // on.
        if ((level == EngineLevel.REGULAR || level == EngineLevel.COMPLETE)
                && (level == EngineLevel.REGULAR || payloadCapture.shouldCaptureOutput())) {
            ExchangeSnapshot outputSnapshot = new ExchangeSnapshot(state.exchangeId);
            outputSnapshot.setBody(payloadCapture.captureBody(exchange));
            outputSnapshot.setHeaders(payloadCapture.captureHeaders(exchange));
            outputSnapshot.setProperties(payloadCapture.captureProperties(exchange));
            state.outputSnapshot = outputSnapshot;
        }
    }

    /**
     * COMPLETE uses the configured mode. Under an active deep trace a configured NONE becomes
     * BOTH. Otherwise a per-processor override applies, and NONE is the default.
     */
    ZennorexAgentConfig.PayloadCaptureMode resolveProcessorCaptureMode(String processorId, String correlationId) {
        if (config.getEngineLevel() == EngineLevel.COMPLETE) {
            return config.getPayloadCapture();
        }
        if (isDeepTraceActive(correlationId)) {
            return config.getPayloadCapture() != ZennorexAgentConfig.PayloadCaptureMode.NONE
                    ? config.getPayloadCapture()
                    : ZennorexAgentConfig.PayloadCaptureMode.BOTH;
        }
        var override = config.getTracedProcessors().get(processorId);
        return override != null ? override : ZennorexAgentConfig.PayloadCaptureMode.NONE;
    }

    private void flushBuffer(ExchangeState state, boolean isFinal) {
        List<FlatProcessorRecord> records = new ArrayList<>();
        FlatProcessorRecord record;
        // Drains everything queued so far. Records offered after the drain go to the next chunk.
        while ((record = state.buffer.poll()) != null) {
            records.add(record);
        }

        // An empty non-final flush sends nothing, but a final flush always sends a chunk so the
        // end of the exchange is exported.
        if (records.isEmpty() && !isFinal) {
            return;
        }

        // With compressSuccess, the final chunk of a completed exchange carries no processors.
        // Records sent in earlier non-final chunks are not affected.
        if (isFinal && state.status == ExecutionStatus.COMPLETED && config.isCompressSuccess()) {
            LOG.debug("Zennorex-flat: Compressing successful exchange [{}] — stripping processors", state.exchangeId);
            records.clear();
        }

        // Resetting the counters restarts the threshold checks in onProcessorComplete and the
        // periodic flusher for the next batch.
        state.bufferCount.set(0);
        state.estimatedBufferSize.set(0);

        var chunk = new ExecutionChunk();
        chunk.setExchangeId(state.exchangeId);
        chunk.setApplicationId(config.getApplicationId());
        chunk.setInstanceId(config.getInstanceId());
        chunk.setRouteId(state.routeId);
        chunk.setCorrelationId(state.correlationId);
        chunk.setStatus(state.status);
        chunk.setStartTime(state.startTime);
        chunk.setEngineLevel(state.engineLevel);
        // getAndIncrement numbers the chunks of an exchange 0, 1, 2 and so on. Sequence 0 carries
        // the input snapshot.
        chunk.setChunkSeq(state.chunkSeq.getAndIncrement());
        chunk.setFinal(isFinal);
        chunk.setProcessors(records);

        if (chunk.getChunkSeq() == 0 && state.inputSnapshot != null) {
            chunk.setInputSnapshot(state.inputSnapshot);
        }
        if (isFinal && state.outputSnapshot != null) {
            chunk.setOutputSnapshot(state.outputSnapshot);
        }

        if (isFinal) {
            // Wall duration from the state's startNanos to this final flush, truncated to
            // milliseconds.
            long durationMs = (System.nanoTime() - state.startNanos) / 1_000_000;
            chunk.setEndTime(Instant.now());
            chunk.setDurationMs(durationMs);
            if (state.status == ExecutionStatus.FAILED && state.errorInfo != null) {
                chunk.setErrorMessage(state.errorInfo.getErrorMessage());
                chunk.setErrorStackTrace(state.errorInfo.getErrorStackTrace());
                chunk.setErrorType(state.errorInfo.getErrorType());
                chunk.setErrorCategory(state.errorInfo.getErrorCategory());
                chunk.setRootCauseType(state.errorInfo.getRootCauseType());
                chunk.setRootCauseMessage(state.errorInfo.getRootCauseMessage());
            }
        }

        if (!state.attributes.isEmpty()) {
            // Copied, so later tap results do not change a chunk that has been handed to the
            // exporter.
            chunk.setAttributes(new HashMap<>(state.attributes));
        }

        chunk.setTraceId(state.traceId);
        chunk.setSpanId(state.spanId);

        chunk.setOriginalExchangeId(state.originalExchangeId);
        chunk.setReplayExchangeId(state.replayExchangeId);

        // Export runs synchronously on the caller's thread: an event thread, the flusher or the
        // evictor.
        exporter.get().exportChunk(chunk);
    }

    /**
     * Clears the per-root maps only. Entries of linked exchanges are removed by their own
     * completion or by the eviction sweep.
     */
    private void cleanupExchange(String exchangeId) {
        processorSeqStacks.remove(exchangeId);
        activeRecords.remove(exchangeId);
        activeContainers.remove(exchangeId);
        activeLoops.remove(exchangeId);
    }

    private static int estimateRecordSize(FlatProcessorRecord record) {
        // The estimate is 200 plus the lengths of the bodies and stack trace: input 300 chars and
        // output 500 give 1,000.
        int size = 200; // fixed overhead
        if (record.getInputBody() != null) size += record.getInputBody().length();
        if (record.getOutputBody() != null) size += record.getOutputBody().length();
        if (record.getErrorStackTrace() != null) size += record.getErrorStackTrace().length();
        return size;
    }

    private static boolean isSendProcessor(String processorType) {
        return processorType != null && SEND_PROCESSOR_TYPES.contains(processorType);
    }

    private static void applyCircuitBreakerState(Exchange exchange, FlatProcessorRecord record) {
        Boolean shortCircuited = exchange.getProperty("CamelCircuitBreakerResponseShortCircuited", Boolean.class);
        Boolean fromFallback = exchange.getProperty("CamelCircuitBreakerResponseFromFallback", Boolean.class);
        Boolean successful = exchange.getProperty("CamelCircuitBreakerResponseSuccessfulExecution", Boolean.class);

        // Short-circuited means OPEN, otherwise a successful execution means CLOSED. With neither
        // flag the state stays unset, and the fallback flag is recorded on its own.
        if (Boolean.TRUE.equals(shortCircuited)) {
            record.setCircuitBreakerState("OPEN");
        } else if (Boolean.TRUE.equals(successful)) {
            record.setCircuitBreakerState("CLOSED");
        }

        if (Boolean.TRUE.equals(fromFallback)) {
            record.setFallbackTriggered(true);
        }
    }

    private static void applyGateState(Exchange exchange, FlatProcessorRecord record) {
        switch (record.getProcessorType()) {
            case "filter" -> {
                // The matched flag is copied as is, including null when Camel did not set it.
                Boolean matched = exchange.getProperty("CamelFilterMatched", Boolean.class);
                record.setFilterMatched(matched);
            }
            case "idempotentConsumer" -> {
                Boolean duplicate = exchange.getProperty(Exchange.DUPLICATE_MESSAGE, Boolean.class);
                // Only a true duplicate flag is recorded. Otherwise the field is left untouched.
                if (Boolean.TRUE.equals(duplicate)) {
                    record.setDuplicateMessage(true);
                }
            }
            default -> { /* no-op */ }
        }
    }

    private void flushActiveBuffers() {
        // Exceptions are caught because a scheduleAtFixedRate task that throws stops running for
        // good.
        try {
            for (ExchangeState state : activeStates.values()) {
                if (state.bufferCount.get() > 0) {
                    flushBuffer(state, false);
                }
            }
        } catch (Exception e) {
            LOG.warn("Zennorex-flat: Periodic flush error: {}", e.getMessage(), e);
        }
    }

    private void linkOnCompletionExchange(Exchange exchange) {
        String completionExchangeId = exchange.getExchangeId();

        // The header is used as the parent's exchange id. This finds the parent when its
        // correlation id was set to its own exchange id at creation.
        String parentExchangeId = exchange.getMessage().getHeader(CORRELATION_HEADER, String.class);
        if (parentExchangeId == null) {
            parentExchangeId = exchange.getProperty(Exchange.CORRELATION_ID, String.class);
        }

        ExchangeState parentState = null;
        if (parentExchangeId != null) {
            parentState = activeStates.get(parentExchangeId);
            if (parentState == null) {
                // The parent may already have completed and be waiting for onCompletion exchanges,
                // so the pending map is checked too.
                parentState = pendingOnCompletionExport.get(parentExchangeId);
            }
        }

        if (parentState != null) {
            processorSeqStacks.put(completionExchangeId, new ArrayDeque<>());
            activeRecords.put(completionExchangeId, new ConcurrentHashMap<>());
            // parentIdCache lets processor events of the onCompletion exchange resolve to the
            // parent state. onCompletionExchanges lets the parent defer its export.
            parentIdCache.put(completionExchangeId, parentExchangeId);
            onCompletionExchanges.put(completionExchangeId, parentExchangeId);
            LOG.debug("Zennorex-flat: onCompletion exchange [{}] linked to parent [{}]",
                    completionExchangeId, parentExchangeId);
        } else {
            LOG.debug("Zennorex-flat: onCompletion exchange [{}] — parent not found, skipping",
                    completionExchangeId);
        }
    }

    /**
     * Link an internal copy exchange to its root parent.
     * The copy gets its own processor stack and record map and is parented under the
     * innermost processor currently open on the root's stacks (with iteration 0).
     */
    private ExchangeState linkInternalCopyExchange(String copyExchangeId, String rootParentId, ExchangeState parentState) {
        // Registration sends completion and failure of the copy down the sub-exchange path.
        registeredSubExchanges.add(copyExchangeId);
        parentIdCache.put(copyExchangeId, rootParentId);
        processorSeqStacks.put(copyExchangeId, new ArrayDeque<>());
        activeRecords.put(copyExchangeId, new ConcurrentHashMap<>());

        // Find the processor that spawned this copy: the highest seq on top of any
        // stack belonging to the root parent or one of its linked exchanges.
        Integer containerSeq = null;
        String containerProcId = null;
        // Because seqs only grow, the highest seq on top of any related stack is the processor
        // started most recently that is still open. With a root top of 5 and a sibling copy top of
        // 8, the parent is 8.
        for (var entry : processorSeqStacks.entrySet()) {
            String stackExId = entry.getKey();
            if (stackExId.equals(rootParentId) || rootParentId.equals(parentIdCache.get(stackExId))) {
                Deque<Integer> stack = entry.getValue();
                if (stack != null && !stack.isEmpty()) {
                    Integer topSeq = stack.peek();
                    String topProcId = parentState.seqToProcessorId.get(topSeq);
                    if (topProcId != null && (containerSeq == null || topSeq > containerSeq)) {
                        containerSeq = topSeq;
                        containerProcId = topProcId;
                    }
                }
            }
        }

        if (containerSeq != null) {
            // Iteration 0: the copy only needs parentSeq for correct nesting.
            subExchangeContexts.put(copyExchangeId,
                    new SubExchangeContext(containerSeq, containerProcId, 0));
        }

        LOG.debug("Zennorex-flat: Internal copy exchange [{}] linked to root [{}] parentSeq={}",
                copyExchangeId, rootParentId, containerSeq);
        return parentState;
    }

    /**
     * Bootstrap a standalone state for an exchange first seen at processor start, so that
     * its processor events can be recorded. Any sub-exchange registration is dropped and
     * the exchange becomes independent.
     */
    private ExchangeState bootstrapStateForCopy(Exchange exchange, String exchangeId, String routeId) {
        // Remove sub-exchange registration so onExchangeCompleted flows to normal path
        if (registeredSubExchanges.remove(exchangeId)) {
            // A former sub-exchange loses its parent link and container context, so it reports as
            // a root with its own chunks.
            parentIdCache.remove(exchangeId);
            subExchangeContexts.remove(exchangeId);
            LOG.debug("Zennorex-flat: Promoted sub-exchange [{}] to independent (parent completed before async consumer started)", exchangeId);
        }

        EngineLevel level = config.getEngineLevel();
        // Unlike onExchangeCreated, this writes no correlation header and applies no sampling or
        // replay fields.
        String correlationId = exchange.getMessage().getHeader(CORRELATION_HEADER, String.class);
        if (correlationId == null) {
            correlationId = exchange.getProperty(Exchange.CORRELATION_ID, String.class);
        }
        if (correlationId == null) {
            correlationId = exchangeId;
        }

        ExchangeState state = new ExchangeState(exchangeId, routeId, correlationId,
                level.name(), System.nanoTime());
        activeStates.put(exchangeId, state);
        processorSeqStacks.put(exchangeId, new ArrayDeque<>());
        activeRecords.put(exchangeId, new ConcurrentHashMap<>());
        // The same maps as for a root created in onExchangeCreated, so this state completes and is
        // evicted the same way.
        activeContainers.put(exchangeId, new ConcurrentHashMap<>());

        if ((level == EngineLevel.REGULAR || level == EngineLevel.COMPLETE)
                && (level == EngineLevel.REGULAR || payloadCapture.shouldCaptureInput())) {
            ExchangeSnapshot inputSnapshot = new ExchangeSnapshot(exchangeId);
            inputSnapshot.setCorrelationId(correlationId);
            inputSnapshot.setBody(payloadCapture.captureBody(exchange));
            inputSnapshot.setHeaders(payloadCapture.captureHeaders(exchange));
            inputSnapshot.setProperties(payloadCapture.captureProperties(exchange));
            state.inputSnapshot = inputSnapshot;
        }

        OtelBridge otel = otelBridge.get();
        if (otel != null) {
            var traceInfo = otel.onExchangeCreated(exchange, routeId, correlationId);
            if (traceInfo != null) {
                state.traceId = traceInfo.traceId();
                state.spanId = traceInfo.spanId();
            }
        }

        LOG.debug("Zennorex-flat: Bootstrapped state for copy exchange [{}] route={}", exchangeId, routeId);
        return state;
    }

    /**
     * Normalize an endpoint URI: a non-HTTP(S) URI written as {@code scheme://rest}
     * becomes {@code scheme:rest}. HTTP(S) URIs and URIs without {@code ://} are
     * returned unchanged.
     */
    static String normalizeEndpointUri(String uri) {
        if (uri == null) return null;
        int schemeEnd = uri.indexOf("://");
        // The index must be above 0, so a string that starts with "://" is returned unchanged.
        if (schemeEnd > 0) {
            String scheme = uri.substring(0, schemeEnd);
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                return uri;
            }
            return scheme + ":" + uri.substring(schemeEnd + 3);
        }
        return uri;
    }

    private void evictStaleEntries() {
        try {
            // A state older than the configured TTL, measured from its startTime, is treated as
            // abandoned.
            Instant cutoff = Instant.now().minusSeconds(config.getStaleTtlSeconds());

            activeStates.entrySet().removeIf(e -> {
                if (e.getValue().startTime.isBefore(cutoff)) {
                    ExchangeState state = e.getValue();
                    LOG.warn("Zennorex-flat: Evicting stale exchange [{}] after {}s — marking ABANDONED",
                            e.getKey(), config.getStaleTtlSeconds());
                    state.status = ExecutionStatus.ABANDONED;
                    // A deferred parent is in both maps: its one final chunk is this one.
                    pendingOnCompletionExport.remove(e.getKey());
                    // An evicted state is exported as a final ABANDONED chunk with whatever is
                    // still buffered.
                    flushBuffer(state, true);
                    cleanupExchange(e.getKey());
                    return true;
                }
                return false;
            });

            // Catches pending states that are no longer in activeStates; those were already
            // handled in the first sweep.
            pendingOnCompletionExport.entrySet().removeIf(e -> {
                if (e.getValue().startTime.isBefore(cutoff)) {
                    ExchangeState state = e.getValue();
                    LOG.warn("Zennorex-flat: Evicting stale pending onCompletion [{}] — marking ABANDONED",
                            e.getKey());
                    state.status = ExecutionStatus.ABANDONED;
                    flushBuffer(state, true);
                    return true;
                }
                return false;
            });

            // Drops onCompletion links whose parent is gone from both maps, so a later completion
            // takes the normal path.
            onCompletionExchanges.values().removeIf(parentId ->
                    !activeStates.containsKey(parentId) && !pendingOnCompletionExport.containsKey(parentId));
            // Only ids whose root is in activeStates survive these sweeps, so sub-exchanges and
            // onCompletion exchanges of a running root keep their stacks and open records.
            processorSeqStacks.keySet().removeIf(id -> !activeStates.containsKey(findRootExchangeId(id)));
            activeRecords.keySet().removeIf(id -> !activeStates.containsKey(findRootExchangeId(id)));
            // Containers are keyed by root id only, so a plain key intersection is enough here.
            activeContainers.keySet().retainAll(activeStates.keySet());
            activeLoops.keySet().removeIf(id -> !activeStates.containsKey(findRootExchangeId(id)));

            // Cascade-evict parentIdCache and subExchangeContexts
            parentIdCache.entrySet().removeIf(e -> !activeStates.containsKey(e.getValue()));
            // A context without a parent link is no longer reachable through findExchangeState, so
            // it is dropped.
            subExchangeContexts.keySet().removeIf(k -> !parentIdCache.containsKey(k));

            Instant now = Instant.now();
            // Deep-trace entries expire here even if isDeepTraceActive never reads them again.
            deepTraceCorrelationIds.entrySet().removeIf(e -> e.getValue().isBefore(now));
        } catch (Exception e) {
            LOG.warn("Zennorex-flat: Eviction error: {}", e.getMessage(), e);
        }
    }
}
