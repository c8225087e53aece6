package com.zennorex.core.logging.appender;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.AppenderBase;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Installed programmatically by {@link LogAppenderRegistrar} as a Logback Appender.
 * Forwards log events to the zennorex bridge.
 */
public class ZennorexLogbackAppender extends AppenderBase<ILoggingEvent> {

    private static final String ZENNOREX_PREFIX = "com.zennorex.";

    private Consumer<Object> testHandler;

    /** Test-only: set a consumer to receive log data arrays directly. */
    public void setHandlerForTest(Consumer<Object> handler) {
        this.testHandler = handler;
    }

    @Override
    protected void append(ILoggingEvent event) {
        try {
            // Skips the agent's own loggers, so anything the bridge logs under com.zennorex.
            // cannot loop back here.
            if (event.getLoggerName() != null && event.getLoggerName().startsWith(ZENNOREX_PREFIX)) {
                return;
            }

            String stackTrace = null;
            if (event.getThrowableProxy() != null) {
                stackTrace = ThrowableProxyUtil.asString(event.getThrowableProxy());
            }

            Map<String, String> mdc = null;
            if (event.getMDCPropertyMap() != null && !event.getMDCPropertyMap().isEmpty()) {
                // A copy, so later MDC changes on the logging thread do not alter the forwarded
                // map; an empty MDC is sent as null.
                mdc = new HashMap<>(event.getMDCPropertyMap());
            }

            // Same positional layout as the log4j2 appender; the bridge consumer reads by index.
            Object[] data = new Object[]{
                    event.getTimeStamp(),                   // 0: timestamp
                    event.getLevel().toString(),            // 1: level
                    event.getLoggerName(),                  // 2: loggerName
                    event.getFormattedMessage(),            // 3: message
                    event.getThreadName(),                  // 4: threadName
                    stackTrace,                             // 5: stackTrace
                    mdc,                                    // 6: MDC
                    "app"                                   // 7: source
            };

            // When a test handler is set, the bridge is never consulted.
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
