/*
 * Holds one log consumer in a static field that the appenders read; AtomicReference makes a newly
 * set consumer visible to every logging thread, and it starts as null.
 */
package com.zennorex.core.logging;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * The meeting point of the log appenders and the forwarder. The appenders may be loaded by
 * another class loader, so they read this field by reflection and hand over plain arrays.
 */
public final class LogEventBridge {

    public static final AtomicReference<Consumer<Object>> handler = new AtomicReference<>();

    private LogEventBridge() {}
}
