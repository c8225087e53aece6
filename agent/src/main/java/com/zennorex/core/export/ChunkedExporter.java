/*
 * Queues every exported item in memory and sends the items to the server in grouped batches from
 * one daemon thread, which the constructor starts. The export methods only enqueue, tagging each
 * item with its batch key. run drains the queue into batches of up to 100 items or one second's
 * worth, and post groups each batch by key and sends it through the connection. close clears
 * running and enqueues a marker, so run sends what remains and exits.
 */
package com.zennorex.core.export;

import com.zennorex.common.graph.RouteGraph;
import com.zennorex.common.model.AgentEvent;
import com.zennorex.common.model.ExecutionChunk;
import com.zennorex.common.model.LogEntry;
import com.zennorex.core.connection.ServerConnection;
import com.zennorex.core.metrics.MetricsBridge;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Sends everything to the server in batches, from one daemon thread, so no application thread waits on HTTP. */
public class ChunkedExporter implements Exporter {

    private static final Logger LOG = LoggerFactory.getLogger(ChunkedExporter.class);
    private static final int BATCH_SIZE = 100;
    private static final long FLUSH_INTERVAL_MS = 1000;
    /** Wakes the thread at close so the last items go out at once rather than after the interval. */
    private static final Item STOP = new Item(null, null);

    private record Item(String key, Object value) {}

    private final ServerConnection connection;
    // Bounded so an unreachable server cannot exhaust the application's memory.
    private final BlockingQueue<Item> queue = new LinkedBlockingQueue<>(10_000);
    private final Thread thread;
    private volatile boolean running = true;
    private volatile MetricsBridge metricsBridge;
    /**
     * Count of items refused by the full queue; guarded by this object's lock because many threads
     * may add at once.
     */
    private long dropped;

    public ChunkedExporter(ServerConnection connection) {
        this.connection = connection;
        thread = new Thread(this::run, "zennorex-exporter");
        thread.setDaemon(true);
        thread.start();
    }

    public void setMetricsBridge(MetricsBridge metricsBridge) {
        this.metricsBridge = metricsBridge;
    }

    @Override
    public void exportChunk(ExecutionChunk chunk) {
        add("chunks", chunk);
    }

    @Override
    public void exportEvent(AgentEvent event) {
        add("events", event);
    }

    @Override
    public void exportDiagrams(List<RouteGraph> graphs) {
        // Each graph, like each log entry below, is a separate queue item, so a large list may be
        // split across batches or partly dropped.
        graphs.forEach(graph -> add("diagrams", graph));
    }

    @Override
    public void exportLogs(List<LogEntry> entries) {
        entries.forEach(entry -> add("logs", entry));
    }

    @Override
    public void exportMetrics(Map<String, Object> snapshot) {
        add("metrics", snapshot);
    }

    /** Sends what is queued, then stops the thread. */
    @Override
    public void close() {
        running = false;
        queue.offer(STOP);
        try {
            // Waits at most 15 seconds; if sending takes longer, close returns while the daemon
            // thread is still working.
            thread.join(15_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void add(String key, Object value) {
        if (!queue.offer(new Item(key, value))) {
            synchronized (this) {
                // One warning per thousand dropped items, not one per item.
                if (dropped++ % 1000 == 0) {
                    LOG.warn("Zennorex: Export queue full, dropping items ({} so far)", dropped);
                }
            }
        }
    }

    private void run() {
        List<Item> batch = new ArrayList<>();
        // Keeps looping after running is cleared until the queue is empty, so items added before
        // close are still sent.
        while (running || !queue.isEmpty()) {
            // The deadline is set when a batch starts, so a batch goes out after 100 items or one
            // second, whichever comes first; Math.max keeps the poll timeout from going negative.
            long deadline = System.currentTimeMillis() + FLUSH_INTERVAL_MS;
            try {
                while (batch.size() < BATCH_SIZE) {
                    Item item = queue.poll(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                    if (item == null || item == STOP) {
                        break;
                    }
                    batch.add(item);
                }
            } catch (InterruptedException e) {
                return;
            }
            if (!batch.isEmpty()) {
                post(batch);
                batch.clear();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void post(List<Item> items) {
        Map<String, Object> batch = new LinkedHashMap<>();
        for (Item item : items) {
            ((List<Object>) batch.computeIfAbsent(item.key(), k -> new ArrayList<>())).add(item.value());
        }
        MetricsBridge bridge = metricsBridge;
        try {
            connection.postBatch(batch);
            if (bridge != null) {
                bridge.increment("exportBatchesSent");
            }
        } catch (Exception e) {
            // A failed batch is dropped: retrying would only pile up behind an unreachable server.
            LOG.warn("Zennorex: Failed to send a batch of {} items, dropped: {}", items.size(), e.getMessage());
            if (bridge != null) {
                bridge.increment("exportBatchesFailed");
            }
        }
    }
}
