package com.zennorex.core.logging.appender;

import java.util.logging.Logger;

/**
 * Programmatically installs a log appender on the app's logging framework
 * via the app's classloader. No XML config changes needed.
 *
 * <p>The app's logging framework classes are reached via reflection.
 */
public class LogAppenderRegistrar {

    private static final String SLF4J_LOGGER_FACTORY =
            String.join(".", "org", "slf4j", "LoggerFactory");

    /**
     * Try to install the zennorex log appender. Returns the framework name on success,
     * or null if installation fails.
     */
    public static String install(ClassLoader appClassLoader) {
        // Detection order: Logback → Log4j2 → JBoss LogManager → JUL
        if (isPresent("ch.qos.logback.classic.LoggerContext", appClassLoader)) {
            // A failed Logback install falls through to the next framework rather than ending the
            // search.
            String result = tryInstallLogback(appClassLoader);
            if (result != null) return result;
        }
        if (isPresent("org.apache.logging.log4j.core.LoggerContext", appClassLoader)) {
            String result = tryInstallLog4j2(appClassLoader);
            if (result != null) return result;
        }
        if (isPresent("org.jboss.logmanager.ExtLogRecord", appClassLoader)) {
            // JBoss LogManager implements java.util.logging, so the JUL handler on its root logger
            // covers it.
            String result = tryInstallJul("JBossLogManager");
            if (result != null) return result;
        }
        // JUL always available as fallback
        return tryInstallJul("JUL");
    }

    private static String tryInstallJul(String frameworkName) {
        try {
            ZennorexJulHandler handler = new ZennorexJulHandler();
            // Nothing checks for an earlier install; each successful call adds another handler to
            // the root logger.
            Logger.getLogger("").addHandler(handler);
            return frameworkName;
        } catch (Exception e) {
            return null;
        }
    }

    private static String tryInstallLogback(ClassLoader appClassLoader) {
        try {
            // Load through the app's classloader so we get the app's classes
            Class<?> loggerFactoryClass = appClassLoader.loadClass(SLF4J_LOGGER_FACTORY);
            Object ctx = loggerFactoryClass.getMethod("getILoggerFactory").invoke(null);

            Class<?> loggerContextClass = appClassLoader.loadClass("ch.qos.logback.classic.LoggerContext");
            // If SLF4J is bound to something other than Logback, skip it even though Logback
            // classes are present.
            if (!loggerContextClass.isInstance(ctx)) return null;

            // "ROOT" is Logback's root logger name.
            Object rootLogger = loggerContextClass.getMethod("getLogger", String.class).invoke(ctx, "ROOT");

            // Create the appender; any failure here makes this method return null.
            ZennorexLogbackAppender appender = new ZennorexLogbackAppender();

            // Set context — call with app's LoggerContext
            Class<?> contextBaseClass = appClassLoader.loadClass("ch.qos.logback.core.Context");
            // Resolved with the app's Context type; if the appender was linked against a different
            // copy of Logback, no such method is found and install falls through.
            appender.getClass().getMethod("setContext", contextBaseClass).invoke(appender, ctx);
            appender.setName("zennorex-log-forwarder");
            // Started before attaching, since AppenderBase drops events while not started.
            appender.start();

            // Add to ROOT: rootLogger.addAppender(appender) — app's Logger expects app's Appender
            Class<?> logbackAppenderClass = appClassLoader.loadClass("ch.qos.logback.core.Appender");
            rootLogger.getClass().getMethod("addAppender", logbackAppenderClass).invoke(rootLogger, appender);
            return "Logback";
        } catch (Exception e) {
            return null;
        }
    }

    private static String tryInstallLog4j2(ClassLoader appClassLoader) {
        try {
            Class<?> logManagerClass = appClassLoader.loadClass("org.apache.logging.log4j.LogManager");
            Object loggerContext = logManagerClass.getMethod("getContext", boolean.class)
                    .invoke(null, false);
            Object configuration = loggerContext.getClass().getMethod("getConfiguration")
                    .invoke(loggerContext);

            ZennorexLog4j2Appender appender = new ZennorexLog4j2Appender();
            appender.start();

            Class<?> log4jAppenderClass = appClassLoader.loadClass("org.apache.logging.log4j.core.Appender");
            // Registered with the configuration as well as attached to the root logger below.
            configuration.getClass().getMethod("addAppender", log4jAppenderClass)
                    .invoke(configuration, appender);

            Object rootLoggerConfig = configuration.getClass().getMethod("getRootLogger").invoke(configuration);
            // addAppender(Appender, Level, Filter) — pass null for level and filter (appender filters itself)
            Class<?> levelClass = appClassLoader.loadClass("org.apache.logging.log4j.Level");
            Class<?> filterClass = appClassLoader.loadClass("org.apache.logging.log4j.core.Filter");
            rootLoggerConfig.getClass().getMethod("addAppender", log4jAppenderClass, levelClass, filterClass)
                    .invoke(rootLoggerConfig, appender, null, null);

            // Makes loggers that already exist pick up the changed root configuration.
            loggerContext.getClass().getMethod("updateLoggers").invoke(loggerContext);
            return "Log4j2";
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isPresent(String className, ClassLoader cl) {
        try {
            Class.forName(className, false, cl);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
