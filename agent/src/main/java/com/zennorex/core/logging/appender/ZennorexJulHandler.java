/*
 * Forwards java.util.logging records to the zennorex bridge as an eight-slot array once this
 * handler is installed. publish first applies the handler's own level and filter, then drops
 * records from the agent's own com.zennorex. loggers. It renders any throwable to a stack trace
 * string and adds a copy of the calling thread's slf4j MDC when org.slf4j.MDC was reachable at
 * construction. Every failure inside publish is swallowed, so a logging call never throws from
 * here.
 */
package com.zennorex.core.logging.appender;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Installed programmatically by {@link LogAppenderRegistrar} on the java.util.logging root logger.
 * Forwards log records to the zennorex bridge.
 */
public class ZennorexJulHandler extends Handler {

    // The agent's own slf4j is shaded onto java.util.logging, so its records pass through here.
    private static final String ZENNOREX_PREFIX = "com.zennorex.";
    private static final SimpleFormatter FORMATTER = new SimpleFormatter();

    // JUL has no MDC; an application on slf4j-over-JUL keeps it in org.slf4j.MDC, found through
    // the installing thread's context class loader as MdcEnricher does. Null when there is none.
    private final Method mdcCopy = findMdcCopy();

    @Override
    public void publish(LogRecord record) {
        try {
            if (!isLoggable(record)) return;
            String loggerName = record.getLoggerName();
            // A record with a null logger name is still forwarded, with slot 2 null.
            if (loggerName != null && loggerName.startsWith(ZENNOREX_PREFIX)) return;

            String stackTrace = null;
            if (record.getThrown() != null) {
                StringWriter sw = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(sw));
                stackTrace = sw.toString();
            }
            // getCopyOfContextMap is static, so it is invoked with a null target. The copy comes
            // from the thread calling publish and so holds that thread's MDC. An empty copy
            // becomes null in slot 6.
            Map<?, ?> mdc = mdcCopy != null ? (Map<?, ?>) mdcCopy.invoke(null) : null;

            // Same positional layout as the Logback and Log4j2 appenders.
            BridgeAccess.forward(new Object[]{
                    record.getMillis(),                          // 0: timestamp
                    record.getLevel().getName(),                 // 1: level
                    loggerName,                                  // 2: loggerName
                    FORMATTER.formatMessage(record),             // 3: message
                    // The record holds only a thread id; publish runs on the logging thread.
                    Thread.currentThread().getName(),            // 4: threadName
                    stackTrace,                                  // 5: stackTrace
                    mdc == null || mdc.isEmpty() ? null : mdc,   // 6: MDC
                    "app"                                        // 7: source
            });
        } catch (Throwable e) {
            // Must never crash the application
        }
    }

    /**
     * Runs once per handler, on the thread that constructs it. If anything fails it returns null,
     * and no record handled by that instance ever carries MDC.
     */
    private static Method findMdcCopy() {
        try {
            ClassLoader tccl = Thread.currentThread().getContextClassLoader();
            return Class.forName(String.join(".", "org", "slf4j", "MDC"), true, tccl)
                    .getMethod("getCopyOfContextMap");
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Nothing is buffered, since each record is forwarded during publish, so flush and close have
     * no work.
     */
    @Override
    public void flush() {}

    @Override
    public void close() {}
}
