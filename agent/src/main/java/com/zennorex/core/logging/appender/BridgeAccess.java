package com.zennorex.core.logging.appender;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Access to the zennorex-log bridge consumer.
 *
 * <p>{@link #forward} first uses a directly set handler, if any; otherwise it
 * looks up the bridge class {@code LogEventBridge} (via {@code Class.forName},
 * falling back to the system classloader) and reads its static {@code handler}
 * field reflectively. Any reflective failure yields no handler, so forwarding
 * problems never reach the app logger.
 */
final class BridgeAccess {

    private static final String BRIDGE_CLASS =
            "com.zennorex.core.logging.LogEventBridge";

    private static volatile Field cachedField;
    private static volatile Consumer<Object> directHandler;

    private BridgeAccess() {}

    /** Forward a log-data array to the bridge consumer, if one is installed. */
    static void forward(Object[] data) {
        Consumer<Object> h = getHandler();
        if (h != null) {
            // Exceptions from the handler are not caught here; the callers absorb them.
            h.accept(data);
        }
    }

    /** Install a direct handler that takes precedence over the reflective lookup. */
    static void setHandler(Consumer<Object> handler) {
        directHandler = handler;
    }

    /**
     * Return the currently installed handler, or {@code null} if none is present.
     *
     * <p>Fast path: returns the static direct handler if set. Slow path: resolves
     * the bridge class and reads its {@code handler} field reflectively.
     */
    static Consumer<Object> getHandler() {
        Consumer<Object> h = directHandler;
        // A directly installed handler wins; the reflective lookup runs only when none is set.
        if (h != null) return h;
        try {
            Field f = cachedField;
            if (f == null) {
                f = resolveField();
                // Cached only after resolveField succeeds; a missing bridge class is looked up
                // again on every call.
                cachedField = f;
            }
            // The handler field must be a public static AtomicReference; a null field or another
            // type throws here and yields null.
            AtomicReference<Consumer<Object>> ref =
                    (AtomicReference<Consumer<Object>>) f.get(null);
            return ref.get();
        } catch (Exception e) {
            return null;
        }
    }

    private static Field resolveField() throws Exception {
        // Try the defining classloader first, then the system classloader.
        try {
            // Class.forName uses the loader that defined BridgeAccess.
            Class<?> bridge = Class.forName(BRIDGE_CLASS);
            return bridge.getField("handler");
        } catch (ClassNotFoundException e) {
            Class<?> bridge = ClassLoader.getSystemClassLoader().loadClass(BRIDGE_CLASS);
            return bridge.getField("handler");
        }
    }

    /** Test-only: reset the cached field and direct handler between tests. */
    static void resetForTest() {
        directHandler = null;
        cachedField = null;
    }
}
