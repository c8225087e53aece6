/*
 * Carries everything the collector keeps about one root exchange while it runs and until its
 * records are exported. The final fields are fixed at creation, while the volatile ones are filled
 * in later from other threads as the exchange moves on. Completed processor records collect in the
 * buffer, with a count and an estimated size kept beside it, and are drained in numbered chunks.
 */
package com.zennorex.core.collector;

import com.zennorex.common.model.ErrorInfo;
import com.zennorex.common.model.ExchangeSnapshot;
import com.zennorex.common.model.ExecutionStatus;
import com.zennorex.common.model.FlatProcessorRecord;

import java.time.Instant;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** What the collector tracks for one root exchange until its final chunk is exported. */
class ExchangeState {

    final String exchangeId;
    /**
     * Not final, unlike the other identity fields, so the route can be set again after the state
     * is created.
     */
    volatile String routeId;
    final String correlationId;
    final String engineLevel;
    /**
     * Taken from the caller's nanosecond clock, for durations; startTime is the wall-clock moment
     * the state was built.
     */
    final long startNanos;
    final Instant startTime = Instant.now();

    volatile ExecutionStatus status;
    volatile ErrorInfo errorInfo;
    volatile ExchangeSnapshot inputSnapshot;
    volatile ExchangeSnapshot outputSnapshot;
    volatile String traceId;
    volatile String spanId;
    volatile String replayExchangeId;
    volatile String originalExchangeId;

    /** Shared by the root and its linked copies, so seq numbers are unique across them. */
    final AtomicInteger seqCounter = new AtomicInteger(0);
    /**
     * Looks up which processor a given sequence number was handed to.
     */
    final Map<Integer, String> seqToProcessorId = new ConcurrentHashMap<>();
    final Map<String, String> attributes = new ConcurrentHashMap<>();

    /** Completed records waiting for the next chunk. */
    final Queue<FlatProcessorRecord> buffer = new ConcurrentLinkedQueue<>();
    /**
     * Kept beside the queue because ConcurrentLinkedQueue.size() walks the whole queue.
     */
    final AtomicInteger bufferCount = new AtomicInteger(0);
    /**
     * A running size estimate of the buffered records, kept so the buffer need not be walked to
     * size it.
     */
    final AtomicLong estimatedBufferSize = new AtomicLong(0);
    /**
     * The number the next exported chunk takes.
     */
    final AtomicInteger chunkSeq = new AtomicInteger(0);

    ExchangeState(String exchangeId, String routeId, String correlationId, String engineLevel, long startNanos) {
        this.exchangeId = exchangeId;
        this.routeId = routeId;
        this.correlationId = correlationId;
        this.engineLevel = engineLevel;
        this.startNanos = startNanos;
    }
}
