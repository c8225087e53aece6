/*
 * Changes a logger's level at runtime in whichever logging framework the application uses, loading
 * that framework's classes through the given class loader and calling them by reflection. set
 * tries Logback, then Log4j2, then java.util.logging, stops at the first that succeeds, and logs
 * which one it used. A null logger name means the root logger. Failures are logged, not thrown to
 * the caller.
 */
package com.zennorex.core.logging;

import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.util.Locale;
import java.util.logging.Level;

/**
 * Sets log levels in the application's logging framework (Logback, else Log4j2, else
 * java.util.logging), reached by reflection through the application's class loader.
 */
public final class LogLevelSetter {

    private static final Logger LOG = LoggerFactory.getLogger(LogLevelSetter.class);
    // Built at runtime so that no relocation of org.slf4j can rewrite it: this is the app's slf4j.
    private static final String SLF4J_LOGGER_FACTORY = String.join(".", "org", "slf4j", "LoggerFactory");

    private LogLevelSetter() {}

    public static void setRootLevel(String level, ClassLoader appClassLoader) {
        set(null, level, appClassLoader);
    }

    public static void setLoggerLevel(String loggerName, String level, ClassLoader appClassLoader) {
        set(loggerName, level, appClassLoader);
    }

    private static void set(String loggerName, String level, ClassLoader cl) {
        String target = loggerName == null ? "root" : loggerName;
        try {
            // Order matters: setLogback and setLog4j2 return false when their classes are missing,
            // and setJul is the fallback.
            String framework = setLogback(loggerName, level, cl) ? "Logback"
                    : setLog4j2(loggerName, level, cl) ? "Log4j2" : setJul(loggerName, level);
            // The agent's own messages go through its shaded slf4j to java.util.logging, so its
            // level is set there too, whatever the application uses.
            if (loggerName != null && loggerName.startsWith("com.zennorex") && !"JUL".equals(framework)) {
                setJul(loggerName, level);
            }
            LOG.info("Zennorex: Set {} log level to {} ({})", target, level, framework);
        } catch (Exception e) {
            LOG.warn("Zennorex: Could not set {} log level to {}: {}", target, level, e.toString());
        }
    }

    private static boolean setLogback(String loggerName, String level, ClassLoader cl) throws Exception {
        Class<?> contextClass;
        Object factory;
        try {
            contextClass = cl.loadClass("ch.qos.logback.classic.LoggerContext");
            factory = cl.loadClass(SLF4J_LOGGER_FACTORY).getMethod("getILoggerFactory").invoke(null);
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
        // Logback classes may be present while slf4j is bound to something else.
        if (!contextClass.isInstance(factory)) return false;
        Object logger = contextClass.getMethod("getLogger", String.class)
                .invoke(factory, loggerName == null ? "ROOT" : loggerName);
        Class<?> levelClass = cl.loadClass("ch.qos.logback.classic.Level");
        // Level names go through the framework's own toLevel, so its parsing rules apply here, not
        // the JUL mapping below.
        Object value = levelClass.getMethod("toLevel", String.class).invoke(null, level);
        logger.getClass().getMethod("setLevel", levelClass).invoke(logger, value);
        return true;
    }

    private static boolean setLog4j2(String loggerName, String level, ClassLoader cl) throws Exception {
        Class<?> configurator;
        Class<?> levelClass;
        try {
            // Returns true whenever log4j-core's Configurator and Log4j's Level class both load
            // through cl.
            configurator = cl.loadClass("org.apache.logging.log4j.core.config.Configurator");
            levelClass = cl.loadClass("org.apache.logging.log4j.Level");
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
        Object value = levelClass.getMethod("toLevel", String.class).invoke(null, level);
        if (loggerName == null) {
            configurator.getMethod("setRootLevel", levelClass).invoke(null, value);
        } else {
            configurator.getMethod("setLevel", String.class, levelClass).invoke(null, loggerName, value);
        }
        return true;
    }

    private static String setJul(String loggerName, String level) {
        String upper = level.trim().toUpperCase(Locale.ROOT);
        // Maps slf4j-style names to JUL levels. INFO, OFF, ALL and JUL's own level names go to
        // Level.parse, which throws on anything else, and set logs that as a failure.
        Level julLevel = switch (upper) {
            case "TRACE" -> Level.FINEST;
            case "DEBUG" -> Level.FINE;
            case "WARN" -> Level.WARNING;
            case "ERROR" -> Level.SEVERE;
            default -> Level.parse(upper);
        };
        java.util.logging.Logger.getLogger(loggerName == null ? "" : loggerName).setLevel(julLevel);
        return "JUL";
    }
}
