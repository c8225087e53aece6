package com.zennorex.core.logging;

import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.lang.reflect.Method;

/**
 * Manages zennorex MDC keys in the application's SLF4J context.
 * All app-MDC references are resolved via TCCL at runtime — this class
 * never imports or links to any app classes.
 *
 * <p>Keys managed:
 * <ul>
 *   <li>{@code zennorex.applicationId} — identifies the app</li>
 *   <li>{@code zennorex.instanceId} — identifies the JVM instance</li>
 *   <li>{@code zennorex.correlationId} — correlation id of the exchange</li>
 *   <li>{@code zennorex.exchangeId} — current exchange being processed</li>
 *   <li>{@code zennorex.processorId} — current processor (scope)</li>
 * </ul>
 */
public final class MdcEnricher {

    private static final Logger LOG = LoggerFactory.getLogger(MdcEnricher.class);

    static final String KEY_APPLICATION_ID = "zennorex.applicationId";
    static final String KEY_INSTANCE_ID = "zennorex.instanceId";
    static final String KEY_CORRELATION_ID = "zennorex.correlationId";
    static final String KEY_EXCHANGE_ID = "zennorex.exchangeId";
    static final String KEY_PROCESSOR_ID = "zennorex.processorId";

    /**
     * Null until resolve succeeds; while null, put and remove do nothing and MDC enrichment is
     * silently off.
     */
    private static volatile Method mdcPut;
    private static volatile Method mdcRemove;
    private static volatile boolean resolved;

    private MdcEnricher() {}

    /** Force resolution of the app MDC class. */
    public static void init() {
        resolve();
    }

    /**
     * Set applicationId and instanceId in the app's MDC, plus correlationId and
     * exchangeId when they are non-null.
     */
    public static void setExchangeContext(String applicationId, String instanceId,
                                          String correlationId, String exchangeId) {
        resolve();
        put(KEY_APPLICATION_ID, applicationId);
        put(KEY_INSTANCE_ID, instanceId);
        // A null id leaves any earlier value for that key in place until clearExchangeContext
        // removes it.
        if (correlationId != null) {
            put(KEY_CORRELATION_ID, correlationId);
        }
        if (exchangeId != null) {
            put(KEY_EXCHANGE_ID, exchangeId);
        }
    }

    /** Remove all zennorex MDC keys. */
    public static void clearExchangeContext() {
        resolve();
        remove(KEY_APPLICATION_ID);
        remove(KEY_INSTANCE_ID);
        remove(KEY_CORRELATION_ID);
        remove(KEY_EXCHANGE_ID);
        remove(KEY_PROCESSOR_ID);
    }

    /** Set the current processorId. */
    public static void setProcessorId(String processorId) {
        // Does not resolve; until init, setExchangeContext or clearExchangeContext has run, this
        // does nothing.
        put(KEY_PROCESSOR_ID, processorId);
    }

    /** Clear the current processorId. */
    public static void clearProcessorId() {
        remove(KEY_PROCESSOR_ID);
    }

    private static void put(String key, String value) {
        if (mdcPut != null) {
            try {
                mdcPut.invoke(null, key, value);
            } catch (Exception e) {
                // Failures stay at trace level, so a broken MDC never floods the app's log.
                LOG.trace("Zennorex: MDC put failed for key {}", key, e);
            }
        }
    }

    private static void remove(String key) {
        if (mdcRemove != null) {
            try {
                mdcRemove.invoke(null, key);
            } catch (Exception e) {
                LOG.trace("Zennorex: MDC remove failed for key {}", key, e);
            }
        }
    }

    private static void resolve() {
        if (resolved) return;
        try {
            ClassLoader tccl = Thread.currentThread().getContextClassLoader();
            if (tccl == null) tccl = ClassLoader.getSystemClassLoader();
            // Built at runtime rather than written as one literal; the target is the app's own
            // org.slf4j.MDC, not the relocated copy imported above.
            String mdcClassName = String.join(".", "org", "slf4j", "MDC");
            Class<?> mdcClass = tccl.loadClass(mdcClassName);
            mdcPut = mdcClass.getMethod("put", String.class, String.class);
            mdcRemove = mdcClass.getMethod("remove", String.class);
        } catch (Exception e) {
            LOG.warn("Zennorex: Could not resolve app MDC class, MDC enrichment disabled: {}",
                e.getMessage());
        }
        // Set after the attempt, so a thread that sees it also sees both handles; later calls skip
        // resolution even when this one failed. Threads arriving meanwhile resolve too.
        resolved = true;
    }
}
