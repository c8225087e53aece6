/*
 * Collects application log records handed over as Object arrays, turns them into LogEntry objects
 * and passes them to the current exporter in batches. forward runs on the caller's thread and only
 * enqueues. A single-thread timer calls flush, which drains the queue 500 entries at a time. close
 * stops the timer before a final flush, and setExporter can switch the target while the forwarder
 * is running.
 */
package com.zennorex.core.logging;

import com.zennorex.common.model.LogEntry;
import com.zennorex.core.export.Exporter;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Takes the appenders' arrays on the application's logging threads, queues them as LogEntry items
 * and sends them in batches from its own timer thread, so the application never waits on export.
 */
public class LogForwarder {

    private static final Logger LOG = LoggerFactory.getLogger(LogForwarder.class);
    private static final String THREAD_NAME = "zennorex-log-forwarder";
    private static final int MAX_QUEUED = 10_000;
    private static final int MAX_BATCH = 500;

    // Bounded: when the exporter cannot keep up, new records are dropped rather than held.
    private final BlockingQueue<LogEntry> queue = new LinkedBlockingQueue<>(MAX_QUEUED);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, THREAD_NAME);
        t.setDaemon(true);
        return t;
    });
    private volatile Exporter exporter;

    public LogForwarder(Exporter exporter) {
        this.exporter = exporter;
        // Fixed delay: the next flush starts one second after the previous one finished, however
        // long that export took.
        timer.scheduleWithFixedDelay(this::flush, 1, 1, TimeUnit.SECONDS);
    }

    /** Called from the application's logging call: must never throw. */
    @SuppressWarnings("unchecked")
    public void forward(Object data) {
        try {
            // Records logged while exporting (an HTTP client, say) would otherwise feed back here.
            if (THREAD_NAME.equals(Thread.currentThread().getName())) return;
            // Expected layout: timestamp, level, logger name, message, thread name, stack trace,
            // MDC map, source; a timestamp that is not a Long falls back to the current time.
            Object[] a = (Object[]) data;
            LogEntry entry = new LogEntry();
            entry.setTimestamp(a[0] instanceof Long ts ? ts : System.currentTimeMillis());
            entry.setLevel((String) a[1]);
            entry.setLoggerName((String) a[2]);
            entry.setMessage((String) a[3]);
            entry.setThreadName((String) a[4]);
            entry.setStackTrace((String) a[5]);
            entry.setMdc((Map<String, String>) a[6]);
            entry.setSource((String) a[7]);
            // On a full queue, offer returns false and the record is lost without notice.
            queue.offer(entry);
        } catch (Throwable ignored) {
            // A malformed record is dropped; the application's logging call goes on.
        }
    }

    public void setExporter(Exporter exporter) {
        this.exporter = exporter;
    }

    /** Stops the timer, then sends what is still queued. */
    public void close() {
        timer.shutdown();
        try {
            // Waits up to five seconds for a flush already running to finish before the final one.
            timer.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        flush();
    }

    private synchronized void flush() {
        List<LogEntry> batch = new ArrayList<>();
        // drainTo moves at most 500 entries per call, and the loop ends when a drain finds the
        // queue empty. Each export call gets a fresh list, so a list handed to the exporter is
        // never changed afterwards.
        while (queue.drainTo(batch, MAX_BATCH) > 0) {
            try {
                exporter.exportLogs(batch);
            } catch (Exception e) {
                LOG.debug("Zennorex: Could not export {} log entries: {}", batch.size(), e.getMessage());
            }
            batch = new ArrayList<>();
        }
    }
}
