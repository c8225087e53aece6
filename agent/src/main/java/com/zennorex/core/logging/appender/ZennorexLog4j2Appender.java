package com.zennorex.core.logging.appender;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * Installed programmatically by {@link LogAppenderRegistrar} as a log4j2 Appender.
 * Forwards log events to the zennorex bridge.
 */
public class ZennorexLog4j2Appender extends AbstractAppender {

    private static final String ZENNOREX_PREFIX = "com.zennorex.";

    private Consumer<Object> testHandler;

    public ZennorexLog4j2Appender() {
        // No filter and no layout; true makes the base class ignore exceptions raised while
        // appending.
        super("zennorex-log-forwarder", null, null, true, Property.EMPTY_ARRAY);
    }

    /** Test-only: set a consumer to receive log data arrays directly. */
    public void setHandlerForTest(Consumer<Object> handler) {
        this.testHandler = handler;
    }

    @Override
    public void append(LogEvent event) {
        try {
            // Filter out events from internal zennorex agent loggers to prevent loops
            if (event.getLoggerName() != null && event.getLoggerName().startsWith(ZENNOREX_PREFIX)) {
                return;
            }

            String stackTrace = null;
            if (event.getThrown() != null) {
                StringWriter sw = new StringWriter();
                // Full stack trace, including causes, as printStackTrace writes it.
                event.getThrown().printStackTrace(new PrintWriter(sw));
                stackTrace = sw.toString();
            }

            Map<String, String> mdc = null;
            // An empty context is sent as null, not as an empty map.
            if (event.getContextData() != null && !event.getContextData().isEmpty()) {
                Map<String, String> mdcMap = new HashMap<>();
                // Context values may be any object; each is stored as its toString, and a null
                // value stays null.
                event.getContextData().forEach((k, v) -> mdcMap.put(k, v != null ? v.toString() : null));
                mdc = mdcMap;
            }

            // Positional contract with the bridge consumer: indices and types must match what it
            // reads, and both appenders build the same layout.
            Object[] data = new Object[]{
                    event.getTimeMillis(),                          // 0: timestamp (long)
                    event.getLevel().toString(),                    // 1: level (String)
                    event.getLoggerName(),                          // 2: loggerName (String)
                    event.getMessage().getFormattedMessage(),       // 3: message (String)
                    event.getThreadName(),                          // 4: threadName (String)
                    stackTrace,                                     // 5: stackTrace (String or null)
                    mdc,                                            // 6: MDC map (Map or null)
                    "app"                                           // 7: source (String)
            };

            // The test handler replaces the bridge entirely; when set, nothing is forwarded.
            if (testHandler != null) {
                testHandler.accept(data);
            } else {
                forwardViaBridge(data);
            }
        } catch (Throwable e) {
            // Must never crash the application
        }
    }

    private void forwardViaBridge(Object[] data) {
        BridgeAccess.forward(data);
    }
}
