/*
 * Checks that the agent forwards application log records to its exporter but drops its own
 * com.zennorex loggers, puts exchange keys in the MDC only while an exchange runs, takes log
 * levels from server config, and clears its bridge when the context stops. The Camel tests share
 * start(), whose route "a" logs one warning with an exception from app.orders and one from
 * com.zennorex.fake, so each run holds a record to find and one that must be absent. The Log4j2
 * and JUL tests run an App in a separate class loader through runIsolated and read raw Object[]
 * records. Logger levels and appenders are JVM-wide, so tearDown restores them after each test.
 */
package com.zennorex.core.logging;

import static org.junit.jupiter.api.Assertions.*;

import ch.qos.logback.classic.Level;
import com.fasterxml.jackson.databind.JsonNode;
import com.zennorex.core.AgentTestSupport;
import com.zennorex.core.connection.ServerSetup;
import com.zennorex.core.logging.appender.LogAppenderRegistrar;
import com.zennorex.core.logging.appender.ZennorexJulHandler;
import com.zennorex.stub.StubServer;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.logging.Logger;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class LogForwardingTest {

    /**
     * Shared Logback root logger; tests change its level and appenders, and tearDown resets both.
     */
    private static final ch.qos.logback.classic.Logger ROOT = logback("ROOT");
    private StubServer stub;

    @AfterEach
    void tearDown() {
        // Logback's detachAppender(name) removes one matching appender and returns true while it
        // finds one, so the empty loop strips every forwarder a test attached.
        while (ROOT.detachAppender("zennorex-log-forwarder")) {}
        // Puts the root back at WARN, undoing the INFO that
        // serverConfigSetsApplicationAndAgentLevels sets.
        ROOT.setLevel(Level.WARN);
        // A null level makes the logger inherit from its parent again, undoing the agent level
        // that server config set in Logback and, on the next line, in JUL.
        logback("com.zennorex").setLevel(null);
        Logger.getLogger("com.zennorex").setLevel(null);
        // Only startHttp creates the stub, so it is null for the other tests.
        if (stub != null) stub.stop();
    }

    private static DefaultCamelContext start(Map<String, String> settings) throws Exception {
        // Copied because callers pass immutable Map.of maps; forwarding is switched on whatever
        // the caller gave.
        Map<String, String> all = new HashMap<>(settings);
        all.put("zennorex.log.forwarding.enabled", "true");
        return AgentTestSupport.start(all, new RouteBuilder() {
            @Override
            public void configure() {
                // The processor id logIt is what mdcCarriesExchangeKeysOnlyWhileTheExchangeRuns
                // expects as zennorex.processorId.
                from("direct:a").routeId("a").process(e -> {
                    // With one placeholder and two arguments, SLF4J takes the trailing exception
                    // as the throwable, so body 42 gives message "order 42" plus a stack trace
                    // containing "IllegalStateException: bad".
                    LoggerFactory.getLogger("app.orders").warn("order {}", e.getMessage().getBody(), new IllegalStateException("bad"));
                    // A logger under com.zennorex, which the tests expect never to be forwarded.
                    LoggerFactory.getLogger("com.zennorex.fake").warn("own");
                }).id("logIt");
            }
        });
    }

    private DefaultCamelContext startHttp() throws Exception {
        // The config asks for INFO on application loggers and DEBUG on the agent's; port 0 lets
        // the OS pick a free port, read back with getPort, and the agent sends the same token "t"
        // that the stub checks.
        stub = new StubServer(0, Files.writeString(Files.createTempFile("config", ".json"),
                "{\"version\":1,\"applicationLogLevel\":\"INFO\",\"agentLogLevel\":\"DEBUG\"}"), "t");
        stub.start();
        return start(Map.of("zennorex.export.type", "HTTP", "zennorex.auth.token", "t",
                "zennorex.export.endpoint", "http://127.0.0.1:" + stub.getPort()));
    }

    private static ch.qos.logback.classic.Logger logback(String name) {
        return (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(name);
    }

    /**
     * Exact match on the message field; null when absent, which the await predicates test for.
     */
    private static JsonNode entry(List<JsonNode> entries, String message) {
        return entries.stream().filter(n -> n.path("message").asText().equals(message)).findFirst().orElse(null);
    }

    @Test
    void logbackRecordsReachExporterAndFrameworkIsNamed() throws Exception {
        // ServerSetup logs through java.util.logging, so a StreamHandler on its logger captures
        // the startup line checked at the end.
        ByteArrayOutputStream agentLog = new ByteArrayOutputStream();
        StreamHandler lines = new StreamHandler(agentLog, new SimpleFormatter());
        Logger setupLog = Logger.getLogger(ServerSetup.class.getName());
        setupLog.addHandler(lines);
        try (AgentTestSupport.LogCapture capture = new AgentTestSupport.LogCapture()) {
            DefaultCamelContext ctx = start(Map.of());
            ctx.createProducerTemplate().sendBody("direct:a", "42");
            // The record is awaited rather than read at once, since it may reach the capture after
            // sendBody returns.
            AgentTestSupport.await(() -> entry(capture.items("log"), "order 42") != null);
            ctx.stop();
            JsonNode e = entry(capture.items("log"), "order 42");
            // The direct endpoint runs the route on the calling thread, so threadName must equal
            // the test thread's name.
            assertEquals(List.of("WARN", "app.orders", Thread.currentThread().getName(), "app"), List.of(e.path("level").asText(),
                    e.path("loggerName").asText(), e.path("threadName").asText(), e.path("source").asText()));
            assertTrue(e.path("stackTrace").asText().contains("IllegalStateException: bad"));
            assertTrue(capture.items("log").stream().noneMatch(n -> n.path("loggerName").asText().startsWith("com.zennorex")));
        } finally {
            // Removed in finally so a failing assertion does not leave the handler on a JVM-wide
            // logger.
            setupLog.removeHandler(lines);
        }
        // StreamHandler buffers its output, so it is flushed before agentLog is read.
        lines.flush();
        assertTrue(agentLog.toString().contains("Zennorex: Log forwarding started (framework=Logback)"));
    }

    @Test
    void mdcCarriesExchangeKeysOnlyWhileTheExchangeRuns() throws Exception {
        try (AgentTestSupport.LogCapture capture = new AgentTestSupport.LogCapture()) {
            DefaultCamelContext ctx = start(Map.of("zennorex.application.id", "shop", "zennorex.instance.id", "i-1"));
            // The Exchange returned by send supplies the id the forwarded record must carry.
            String exchangeId = ctx.createProducerTemplate().send("direct:a", x -> x.getMessage().setBody("7")).getExchangeId();
            // Logged on the same thread after the exchange finished, so any zennorex.* key left in
            // the MDC would show up in this record.
            LoggerFactory.getLogger("app.orders").warn("after");
            AgentTestSupport.await(() -> entry(capture.items("log"), "after") != null);
            ctx.stop();
            JsonNode mdc = entry(capture.items("log"), "order 7").path("mdc");
            assertEquals(List.of("shop", "i-1", exchangeId, "logIt"), List.of(mdc.path("zennorex.applicationId").asText(),
                    mdc.path("zennorex.instanceId").asText(), mdc.path("zennorex.exchangeId").asText(), mdc.path("zennorex.processorId").asText()));
            // The test cannot know the correlation id's value, only that it must be set.
            assertFalse(mdc.path("zennorex.correlationId").asText().isEmpty());
            assertFalse(entry(capture.items("log"), "after").toString().contains("zennorex."));
        }
    }

    @Test
    void serverConfigSetsApplicationAndAgentLevels() throws Exception {
        startHttp().stop();
        assertEquals(Level.INFO, ROOT.getLevel());
        assertEquals(Level.DEBUG, logback("com.zennorex").getLevel());
        // The agent itself logs through java.util.logging.
        assertEquals(java.util.logging.Level.FINE, Logger.getLogger("com.zennorex").getLevel());
    }

    @Test
    void stopDetachesTheBridgeAndFlushesToTheServer() throws Exception {
        DefaultCamelContext ctx = startHttp();
        ctx.createProducerTemplate().sendBody("direct:a", "9");
        ctx.stop();
        // The bridge handler must be cleared, and "order 9" is read from the stub without an
        // await, so stop is expected to send pending records before it returns.
        assertNull(LogEventBridge.handler.get());
        assertNotNull(entry(stub.received("logs"), "order 9"));
    }

    @Test
    void log4j2InItsOwnClassLoader() throws Exception {
        List<Object> records = new ArrayList<>();
        // The Log4j2 API and core classes are passed so their jars are on the isolated loader; the
        // registrar is expected to detect Log4j2.
        assertEquals("Log4j2", runIsolated(Log4jApp.class, records, org.apache.logging.log4j.LogManager.class,
                org.apache.logging.log4j.core.LoggerContext.class));
        assertRecord(records, "app.log4j", "INFO", "hello log4j");
    }

    @Test
    void julAloneInItsOwnClassLoader() throws Exception {
        List<Object> records = new ArrayList<>();
        // No framework classes are added, so only java.util.logging is available and the registrar
        // should report JUL.
        assertEquals("JUL", runIsolated(JulApp.class, records));
        assertTrue(assertRecord(records, "app.jul", "FINE", "hello jul")[5].toString().contains("IllegalStateException: bad"));
    }

    @Test
    void forwarderSwallowsBadRecordsAndFailures() {
        // A null exporter, a non-array and a record full of nulls: each forward call must return
        // without throwing, or the test fails before close is checked.
        LogForwarder forwarder = new LogForwarder(null);
        forwarder.forward("not an array");
        forwarder.forward(new Object[]{1L, "INFO", "a", "m", "t", null, null, "app"});
        assertDoesNotThrow(forwarder::close);
    }

    private static Object[] assertRecord(List<Object> records, String logger, String level, String msg) {
        // Indexes read here: 1 level, 2 logger name, 3 message, 4 thread name, 5 stack trace, 7
        // source. The "" + concatenation turns a null logger name into "null" instead of failing.
        assertTrue(records.stream().noneMatch(o -> ("" + ((Object[]) o)[2]).startsWith("com.zennorex")));
        Object[] r = (Object[]) records.stream().filter(o -> logger.equals(((Object[]) o)[2])).findFirst().orElseThrow();
        assertEquals(List.of(level, msg, Thread.currentThread().getName(), "app"), List.of(r[1], r[3], r[4], r[7]));
        return r;
    }

    /** Runs the app in a loader holding only its framework and the agent, as an application would. */
    @SuppressWarnings("unchecked")
    private static String runIsolated(Class<?> app, List<Object> records, Class<?>... framework) throws Exception {
        // The URLs are the jar or class directory of each class, parented by the platform loader,
        // so Logback, Camel and the rest of the test classpath are out of sight and the agent and
        // framework classes load afresh.
        List<Class<?>> sources = new ArrayList<>(List.of(framework));
        sources.addAll(List.of(com.zennorex.shaded.slf4j.LoggerFactory.class, LogForwarder.class, LogForwardingTest.class));
        ClassLoader loader = new URLClassLoader(sources.stream().map(c -> c.getProtectionDomain().getCodeSource().getLocation())
                .toArray(URL[]::new), ClassLoader.getPlatformClassLoader());
        // The App class is loaded by name from the new loader; the cast to Function works because
        // java.util.function comes from the JDK for both loaders, and the records come back as
        // plain Object arrays.
        return ((Function<List<Object>, String>) loader.loadClass(app.getName()).getConstructor().newInstance()).apply(records);
    }

    /** The application inside the isolated loader. */
    public abstract static class App implements Function<List<Object>, String> {
        @Override
        public String apply(List<Object> records) {
            // Sets the isolated loader's own copy of LogEventBridge.handler, before install and
            // logging, so forwarded records land in the test's list.
            LogEventBridge.handler.set(records::add);
            String framework = LogAppenderRegistrar.install(getClass().getClassLoader());
            log(getClass().getClassLoader());
            return framework;
        }

        abstract void log(ClassLoader cl);
    }

    public static class Log4jApp extends App {
        @Override
        void log(ClassLoader cl) {
            // The default root level is ERROR.
            LogLevelSetter.setRootLevel("INFO", cl);
            // The placeholder gives "hello log4j", the message assertRecord expects at INFO.
            org.apache.logging.log4j.LogManager.getLogger("app.log4j").info("hello {}", "log4j");
        }
    }

    public static class JulApp extends App {
        @Override
        void log(ClassLoader cl) {
            Logger log = Logger.getLogger("app.jul");
            // DEBUG must open app.jul to FINE records; the unknown name NOPE that follows must
            // neither throw nor undo that, since the FINE record is still expected.
            LogLevelSetter.setLoggerLevel("app.jul", "DEBUG", cl);
            LogLevelSetter.setLoggerLevel("app.jul", "NOPE", cl);
            log.log(java.util.logging.Level.FINE, "hello jul", new IllegalStateException("bad"));
            Logger.getLogger("com.zennorex.fake").warning("own");
            // java.util.logging has one LogManager per JVM shared by every loader, so the level
            // and the handler the isolated agent put on the root logger are removed by hand, or
            // they would outlive the test.
            log.setLevel(null);
            Logger root = Logger.getLogger("");
            for (Handler h : root.getHandlers()) {
                if (h instanceof ZennorexJulHandler) root.removeHandler(h);
            }
        }
    }
}
