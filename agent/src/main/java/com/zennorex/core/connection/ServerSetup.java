/*
 * Connects the agent to a remote server over HTTP and wires the resulting exporter into tracing,
 * metrics and log forwarding. earlyConnect registers with minimal capabilities, and connect then
 * reuses that connection or builds its own, re-registers with route ids and full capabilities,
 * loads configuration (server, then local cache, then defaults), hands the exporter to the
 * collector, notifier, metrics bridge and log forwarder, exports diagrams, and starts the
 * heartbeat and SSE client. The failure paths in connect return a Result whose exporter is null,
 * so isConnected reports false. Log forwarding installs an appender by reflection inside the
 * application's class loader and routes its events through the static handler of LogEventBridge.
 */
package com.zennorex.core.connection;

import com.zennorex.common.graph.RouteGraph;
import com.zennorex.common.model.ApplicationConfig;
import com.zennorex.common.model.EngineLevel;
import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.core.collector.ExecutionCollector;
import com.zennorex.core.command.DefaultCommandHandler;
import com.zennorex.core.config.ConfigCacheManager;
import com.zennorex.core.export.ChunkedExporter;
import com.zennorex.core.export.Exporter;
import com.zennorex.core.logging.LogEventBridge;
import com.zennorex.core.logging.LogForwarder;
import com.zennorex.core.logging.LogLevelSetter;
import com.zennorex.core.metrics.MetricsBridge;
import com.zennorex.core.metrics.PrometheusEndpoint;
import com.zennorex.core.notifier.ZennorexEventNotifier;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.camel.CamelContext;

/**
 * Handles server connection setup: early registration, full connection,
 * and log forwarding configuration.
 */
public class ServerSetup {

    private static final Logger LOG = LoggerFactory.getLogger(ServerSetup.class);
    /**
     * Held as a name and loaded reflectively so the registrar can be resolved through the
     * application class loader or the bridge class loader rather than the loader of this class.
     */
    private static final String REGISTRAR_CLASS =
            "com.zennorex.core.logging.appender.LogAppenderRegistrar";

    /**
     * Lets connect reuse both the registered connection and its exporter instead of creating new
     * ones.
     */
    public record EarlyConnection(ServerConnection serverConnection, ChunkedExporter exporter) {}

    /**
     * Returns null unless export type is HTTP (case-insensitive) and both endpoint and token are
     * non-empty; any exception from construction or registration is logged and also yields null,
     * in which case connect builds its own connection later.
     */
    public static EarlyConnection earlyConnect(ZennorexAgentConfig config) {
        if (!"HTTP".equalsIgnoreCase(config.getExportType())) {
            return null;
        }
        String endpoint = config.getExportEndpoint();
        String authToken = config.getAuthToken();
        if (endpoint == null || endpoint.isEmpty()) {
            LOG.warn("Zennorex: HTTP export configured but zennorex.export.endpoint not set");
            return null;
        }
        if (authToken == null || authToken.isEmpty()) {
            LOG.warn("Zennorex: HTTP export configured but ZENNOREX_AUTH_TOKEN not set");
            return null;
        }
        try {
            ServerConnection conn = new ServerConnection(endpoint, authToken);
            Map<String, Object> minimalCapabilities = new LinkedHashMap<>();
            // Tracing is reported as available for every engine level except NONE.
            minimalCapabilities.put("tracing", config.getEngineLevel() != EngineLevel.NONE);
            // Always false at this stage; connect registers again and reports true when the
            // context carries a LogForwarder.
            minimalCapabilities.put("logForwarding", false);
            // The route list is empty because no route graphs are passed to this method; connect
            // re-registers with the real route ids.
            conn.register(config.getInstanceId(), config.getApplicationId(),
                    config.getEnvironmentId(), "1.0-SNAPSHOT", List.of(), minimalCapabilities);
            LOG.info("Zennorex: Early server registration successful (instanceId={})", config.getInstanceId());
            // The exporter is created only after registration succeeded, so a failed register
            // never yields a half-built EarlyConnection.
            ChunkedExporter exporter = new ChunkedExporter(conn);
            return new EarlyConnection(conn, exporter);
        } catch (Exception e) {
            LOG.warn("Zennorex: Early server connection failed, will retry in postInstall: {}", e.getMessage());
            return null;
        }
    }

    /** Optional log forwarding — returns null if not enabled or no supported framework. */
    public static LogForwarder setupLogForwarding(ZennorexAgentConfig config,
                                                    Exporter exporter, ClassLoader appClassLoader) {
        if (!config.isLogForwardingEnabled()) {
            return null;
        }
        // Returns the name of the logging framework the appender was installed into, or null when
        // both loading attempts fail.
        String framework = registerAppenderViaReflection(appClassLoader);
        if (framework == null) {
            LOG.warn("Zennorex: No supported logging framework found, log forwarding disabled");
            return null;
        }
        LogForwarder logForwarder = new LogForwarder(exporter);
        // The forwarder is created with the current exporter before the bridge handler is set, so
        // events arriving right after installation already have a target; connect later swaps in
        // the server exporter.
        setBridgeHandler(logForwarder::forward);
        LOG.info("Zennorex: Log forwarding started (framework={})", framework);
        return logForwarder;
    }

    /** Context needed for full server registration. */
    public record ConnectionContext(
            ZennorexAgentConfig config,
            CamelContext camelContext,
            ExecutionCollector collector,
            List<RouteGraph> graphs,
            ZennorexEventNotifier eventNotifier,
            MetricsBridge metricsBridge,
            PrometheusEndpoint prometheusEndpoint,
            EarlyConnection earlyConnection,
            LogForwarder logForwarder) {}

    /** Where the active configuration came from. */
    public enum ConfigSource {
        /** Downloaded from the server during this startup. */
        SERVER,
        /** Loaded from the local cache after a fetch failure. */
        CACHE,
        /** No server config or cache — using locally configured defaults. */
        DEFAULTS
    }

    /** Result of the full server connection setup. */
    public static class Result {
        /**
         * A null exporter marks a result without a server connection; in those results the
         * connection, heartbeat and SSE fields are null as well.
         */
        private final ChunkedExporter exporter;
        private final ServerConnection serverConnection;
        private final HeartbeatManager heartbeatManager;
        private final SseClient sseClient;
        private final LogForwarder logForwarder;
        private final ConfigSource configSource;
        /**
         * Zero whenever the source is DEFAULTS; otherwise the version of the applied server or
         * cached config.
         */
        private final int configVersion;

        Result(ChunkedExporter exporter, ServerConnection serverConnection,
                       HeartbeatManager heartbeatManager, SseClient sseClient,
                       LogForwarder logForwarder,
                       ConfigSource configSource, int configVersion) {
            this.exporter = exporter;
            this.serverConnection = serverConnection;
            this.heartbeatManager = heartbeatManager;
            this.sseClient = sseClient;
            this.logForwarder = logForwarder;
            this.configSource = configSource;
            this.configVersion = configVersion;
        }

        public ChunkedExporter getExporter() { return exporter; }
        public ServerConnection getServerConnection() { return serverConnection; }
        public HeartbeatManager getHeartbeatManager() { return heartbeatManager; }
        public SseClient getSseClient() { return sseClient; }
        public LogForwarder getLogForwarder() { return logForwarder; }
        /**
         * Decided by the exporter alone; the log forwarder is passed through even in disconnected
         * results, so a non-null forwarder does not imply a connection.
         */
        public boolean isConnected() { return exporter != null; }
        public ConfigSource getConfigSource() { return configSource; }
        public int getConfigVersion() { return configVersion; }
    }

    /**
     * Perform full server connection: register, download config, apply to
     * collector/notifier/logForwarder, start heartbeat and SSE.
     */
    public static Result connect(ConnectionContext ctx) {
        ZennorexAgentConfig config = ctx.config();
        // An early connection means registration already succeeded once, so the endpoint and token
        // checks below are skipped.
        boolean earlyConnected = ctx.earlyConnection() != null;

        ServerConnection serverConnection;
        ChunkedExporter exporter;
        if (earlyConnected) {
            serverConnection = ctx.earlyConnection().serverConnection();
            exporter = ctx.earlyConnection().exporter();
        } else {
            // Without an early connection the same endpoint and token checks as earlyConnect are
            // repeated; connect itself does not check the export type.
            String endpoint = config.getExportEndpoint();
            String authToken = config.getAuthToken();
            if (endpoint == null || endpoint.isEmpty()) {
                LOG.warn("Zennorex: HTTP export configured but zennorex.export.endpoint not set, staying with LOG");
                // The log forwarder from the context is kept in the result so the caller does not
                // lose it when staying on local logging.
                return new Result(null, null, null, null, ctx.logForwarder(),
                        ConfigSource.DEFAULTS, 0);
            }
            if (authToken == null || authToken.isEmpty()) {
                LOG.warn("Zennorex: HTTP export configured but ZENNOREX_AUTH_TOKEN not set, staying with LOG");
                return new Result(null, null, null, null, ctx.logForwarder(),
                        ConfigSource.DEFAULTS, 0);
            }
            try {
                // Only the objects are built here; registration happens in the shared try block
                // below for both the early and the fresh path.
                serverConnection = new ServerConnection(endpoint, authToken);
                exporter = new ChunkedExporter(serverConnection);
            } catch (Exception e) {
                LOG.error("Zennorex: Server connection failed: {}", e.getMessage(), e);
                return new Result(null, null, null, null, ctx.logForwarder(),
                        ConfigSource.DEFAULTS, 0);
            }
        }

        try {
            // Route ids are collected in graph order and sent with the registration.
            List<String> routeIds = new ArrayList<>();
            for (RouteGraph graph : ctx.graphs()) {
                routeIds.add(graph.getRouteId());
            }

            Map<String, Object> capabilities =
                    buildCapabilities(config, ctx.metricsBridge(), ctx.prometheusEndpoint(), ctx.logForwarder() != null);
            // On the early path this is a second registration of the same instance id, updating
            // the empty route list and minimal capabilities sent earlier.
            ServerConnection.RegistrationResponse response = serverConnection.register(
                    config.getInstanceId(), config.getApplicationId(),
                    config.getEnvironmentId(), "1.0-SNAPSHOT", routeIds, capabilities);

            LOG.info("Zennorex: {} with server (instanceId={})",
                    earlyConnected ? "Re-registered" : "Registered", response.agentId());

            // Runs before the exporter is wired in and never throws for fetch failures: it falls
            // back to the cache and then to defaults, applying whichever config it finds to the
            // agent config, taps and log levels.
            ConfigResult configResult = downloadApplicationConfig(serverConnection, config,
                    ctx.camelContext(), ctx.collector());
            if (ctx.metricsBridge() != null) {
                exporter.setMetricsBridge(ctx.metricsBridge());
            }

            // Until these calls the collector, notifier, metrics bridge and forwarder keep
            // whatever exporter they had before; after them all four send through the same chunked
            // exporter.
            ctx.collector().setExporter(exporter);
            ctx.eventNotifier().setExporter(exporter);
            if (ctx.metricsBridge() != null) {
                ctx.metricsBridge().setExporter(exporter);
            }
            LogForwarder logForwarder = ctx.logForwarder();
            if (logForwarder != null) {
                logForwarder.setExporter(exporter);
            }

            // Diagrams are exported only when at least one route graph exists.
            if (!ctx.graphs().isEmpty()) {
                exporter.exportDiagrams(ctx.graphs());
            }

            // A server value of zero or less falls back to 30000 ms; for example 15000 stays
            // 15000, while 0 or -1 becomes 30000.
            long heartbeatIntervalMs = response.heartbeatIntervalMs() > 0
                    ? response.heartbeatIntervalMs() : 30000;
            // The heartbeat reads route states from the notifier's tracker, the same tracker the
            // command handler gets below.
            HeartbeatManager heartbeatManager = new HeartbeatManager(
                    serverConnection, ctx.eventNotifier().getRouteStateTracker());
            if (ctx.metricsBridge() != null) {
                heartbeatManager.setMetricsBridge(ctx.metricsBridge());
            }
            heartbeatManager.start(heartbeatIntervalMs);
            LOG.info("Zennorex: Heartbeat started (interval={}ms)", heartbeatIntervalMs);

            // One verifier built from the server's public key is shared by the connection and the
            // command handler, so both check against the same key.
            ConfigVerifier configVerifier = new ConfigVerifier(response.serverPublicKey());
            serverConnection.setConfigVerifier(configVerifier);

            DefaultCommandHandler commandHandler = new DefaultCommandHandler(
                    configVerifier, serverConnection, ctx.collector(),
                    config, ctx.camelContext());
            commandHandler.setRouteStateTracker(ctx.eventNotifier().getRouteStateTracker());
            // The SSE client passes incoming server commands to the handler built just above.
            SseClient sseClient = new SseClient(serverConnection, commandHandler);
            if (ctx.metricsBridge() != null) {
                sseClient.setMetricsBridge(ctx.metricsBridge());
            }
            sseClient.start();
            LOG.info("Zennorex: SSE client started");

            // Shutdown hooks are registered only after every component has started, so the
            // notifier can stop all of them together.
            ctx.eventNotifier().setShutdownHooks(sseClient, heartbeatManager, exporter,
                    ctx.metricsBridge(), serverConnection, logForwarder);

            return new Result(exporter, serverConnection, heartbeatManager, sseClient,
                    logForwarder, configResult.source, configResult.version);

        } catch (Exception e) {
            // Any exception from registration onward returns a disconnected result with DEFAULTS
            // and version 0, regardless of how far setup got.
            LOG.error("Zennorex: Server registration failed, continuing with LOG exporter: {}",
                    e.getMessage(), e);
            return new Result(null, null, null, null, ctx.logForwarder(),
                    ConfigSource.DEFAULTS, 0);
        }
    }

    /**
     * Entries keep insertion order through LinkedHashMap; all keys except prometheus hold
     * booleans.
     */
    private static Map<String, Object> buildCapabilities(ZennorexAgentConfig config,
                                                          MetricsBridge metricsBridge,
                                                          PrometheusEndpoint prometheusEndpoint,
                                                          boolean logForwardingActive) {
        Map<String, Object> capabilities = new LinkedHashMap<>();
        capabilities.put("tracing", config.getEngineLevel() != EngineLevel.NONE);
        // Metrics count as available only when a bridge exists and reports itself available.
        capabilities.put("metrics", metricsBridge != null && metricsBridge.isAvailable());
        capabilities.put("diagrams", config.isDiagramEnabled());
        capabilities.put("replay", config.isReplayEnabled());
        capabilities.put("routeControl", config.isRouteControlEnabled());
        capabilities.put("logForwarding", logForwardingActive);
        // The prometheus key is present only when enabled and an endpoint object exists, and its
        // value is the endpoint URL instead of a boolean.
        if (config.isPrometheusEnabled() && prometheusEndpoint != null) {
            capabilities.put("prometheus", prometheusEndpoint.getEndpointUrl());
        }
        return capabilities;
    }

    /**
     * Stores the handler in LogEventBridge as seen by this class, then in the copy loaded by the
     * system class loader, so events reach the handler whichever copy an appender calls; when both
     * loaders return the same class the second set writes the same reference again.
     */
    public static void setBridgeHandler(Consumer<Object> handler) {
        LogEventBridge.handler.set(handler);
        try {
            Class<?> bridgeClass = ClassLoader.getSystemClassLoader()
                    .loadClass(LogEventBridge.class.getName());
            Field f = bridgeClass.getField("handler");
            @SuppressWarnings("unchecked")
            AtomicReference<Consumer<Object>> ref = (AtomicReference<Consumer<Object>>) f.get(null);
            ref.set(handler);
        } catch (ClassNotFoundException e) {
            // bridge class not on system classpath — only handler.set() needed
        } catch (Exception e) {
            // Failures other than a missing class are logged but do not undo the first set, so
            // forwarding still works through this class's own copy.
            LOG.warn("Zennorex: Failed to set bridge handler on system CL: {}", e.getMessage());
        }
    }

    /**
     * Tries two ways to load the registrar and call its static install(ClassLoader) with the
     * application loader; the string it returns names the framework, and null means no framework
     * was found.
     */
    private static String registerAppenderViaReflection(ClassLoader appClassLoader) {
        // Try 1: registrar class loaded directly by the app CL
        try {
            Class<?> registrarClass = appClassLoader.loadClass(REGISTRAR_CLASS);
            // Used only when the application loader defines the registrar itself; a registrar
            // found through a parent loader is skipped here and left to the bridge loader.
            if (registrarClass.getClassLoader() == appClassLoader) {
                String result = (String) registrarClass.getMethod("install", ClassLoader.class)
                        .invoke(null, appClassLoader);
                // A null result, or any exception swallowed below, falls through to the
                // bridge-loader attempt.
                if (result != null) return result;
            }
        } catch (Exception ignored) {}

        // Try 2: bridge class loader over the agent jar
        ClassLoader bridgeCL = createAppenderBridgeClassLoader(appClassLoader);
        if (bridgeCL == null) {
            LOG.warn("Zennorex: Log appender classes not found");
            return null;
        }
        try {
            Class<?> registrarClass = bridgeCL.loadClass(REGISTRAR_CLASS);
            // The bridge loader defines the registrar, but install still receives the application
            // loader so it works against the application's logging setup.
            return (String) registrarClass.getMethod("install", ClassLoader.class)
                    .invoke(null, appClassLoader);
        } catch (Exception e) {
            LOG.warn("Zennorex: Failed to register log appender via bridge: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Creates a bridge class loader that loads com.zennorex.core.logging.appender.*
     * classes itself from the agent jar and delegates all other classes to the app CL.
     */
    private static ClassLoader createAppenderBridgeClassLoader(ClassLoader appClassLoader) {
        // The jar location comes from the system class loader's copy of LogEventBridge; if that
        // class is missing there the exception is caught and null is returned.
        try {
            // Find the jar containing appender classes
            URL agentJarUrl = ClassLoader.getSystemClassLoader()
                    .loadClass(LogEventBridge.class.getName())
                    .getProtectionDomain().getCodeSource().getLocation();

            // Create a child-first URLClassLoader for appender classes
            return new URLClassLoader(new URL[]{agentJarUrl}, appClassLoader) {
                @Override
                protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    // Only the appender package is loaded child-first from the agent jar; every
                    // other class, including the logging frameworks, is delegated normally to the
                    // application loader as parent.
                    if (name.startsWith("com.zennorex.core.logging.appender.")) {
                        // Reusing an already defined class avoids defining the same name twice in
                        // this loader, which would raise a LinkageError.
                        Class<?> c = findLoadedClass(name);
                        if (c == null) {
                            // Throws ClassNotFoundException when the jar lacks the class; there is
                            // no fallback to the parent for this package.
                            c = findClass(name);
                        }
                        if (resolve) resolveClass(c);
                        return c;
                    }
                    return super.loadClass(name, resolve);
                }
            };
        } catch (Exception e) {
            LOG.debug("Zennorex: Could not create appender bridge classloader: {}", e.getMessage());
            return null;
        }
    }

    /** Internal result from config download attempt. */
    public record ConfigResult(ConfigSource source, int version) {}

    /**
     * Order of sources: a non-null server config is applied, cached and reported as SERVER; a null
     * server reply returns DEFAULTS without reading the cache; only an exception, including one
     * thrown while applying or writing, falls back to the cache.
     */
    public static ConfigResult downloadApplicationConfig(ServerConnection serverConnection,
                                                            ZennorexAgentConfig config,
                                                            CamelContext camelContext,
                                                            ExecutionCollector collector) {
        ConfigCacheManager cacheManager = new ConfigCacheManager(config.getConfigCacheDir());
        String application = config.getApplicationId();

        try {
            ApplicationConfig appConfig = serverConnection.fetchApplicationConfig(application);
            if (appConfig != null) {
                applyConfig(appConfig, config, collector, camelContext);
                // Written after applying, so a config whose application throws never reaches the
                // cache.
                cacheManager.write(appConfig);
                logConfigApplied("Applied server config", appConfig, application);
                return new ConfigResult(ConfigSource.SERVER, appConfig.getVersion());
            }
            // Server returned no config for this application
            LOG.info("Zennorex: No server config for '{}', using defaults", application);
            return new ConfigResult(ConfigSource.DEFAULTS, 0);
        } catch (Exception e) {
            LOG.warn("Zennorex: Failed to download config from server: {}", e.getMessage());
        }

        return fallbackToCachedConfig(cacheManager, config, collector, camelContext);
    }

    /** Apply config to the in-memory config object, collector taps, and log levels. */
    private static void applyConfig(ApplicationConfig appConfig,
                                    ZennorexAgentConfig config,
                                    ExecutionCollector collector,
                                    CamelContext camelContext) {
        // Updates the in-memory agent config first, then taps, then log levels.
        config.applyServerConfig(appConfig);
        applyTaps(appConfig, collector);
        applyLogLevels(appConfig, camelContext);
    }

    /** Log the result of applying a config at INFO level with all effective values. */
    private static void logConfigApplied(String prefix, ApplicationConfig appConfig, String application) {
        // Processor and tap counts are reported as 0 when those lists are null.
        LOG.info("Zennorex: {} v{} for '{}' [engineLevel={}, payloadCapture={}, metrics={}, logLevel={}, agentLogLevel={}, tracedProcessors={}, taps={}]",
                prefix, appConfig.getVersion(), application,
                appConfig.getEngineLevel(), appConfig.getPayloadCaptureMode(),
                appConfig.isMetricsEnabled(), appConfig.getApplicationLogLevel(),
                appConfig.getAgentLogLevel(),
                appConfig.getTracedProcessors() != null ? appConfig.getTracedProcessors().size() : 0,
                appConfig.getTaps() != null ? appConfig.getTaps().size() : 0);
    }

    private static ConfigResult fallbackToCachedConfig(ConfigCacheManager cacheManager,
                                                        ZennorexAgentConfig config,
                                                        ExecutionCollector collector,
                                                        CamelContext camelContext) {
        // A null read means no usable cache, which ends in DEFAULTS with version 0.
        ApplicationConfig cached = cacheManager.read();
        if (cached != null) {
            applyConfig(cached, config, collector, camelContext);
            // Logged at WARN with the cache's update time, since the agent is running on a config
            // it could not confirm with the server.
            LOG.warn("Zennorex: Using cached config v{} from {} [engineLevel={}, payloadCapture={}, metrics={}, logLevel={}, agentLogLevel={}, tracedProcessors={}, taps={}]",
                    cached.getVersion(), cached.getUpdatedAt(),
                    cached.getEngineLevel(), cached.getPayloadCaptureMode(),
                    cached.isMetricsEnabled(), cached.getApplicationLogLevel(),
                    cached.getAgentLogLevel(),
                    cached.getTracedProcessors() != null ? cached.getTracedProcessors().size() : 0,
                    cached.getTaps() != null ? cached.getTaps().size() : 0);
            return new ConfigResult(ConfigSource.CACHE, cached.getVersion());
        }
        LOG.warn("Zennorex: No cached config available, using defaults");
        return new ConfigResult(ConfigSource.DEFAULTS, 0);
    }

    private static void applyLogLevels(ApplicationConfig appConfig, CamelContext camelContext) {
        // Without a CamelContext there is no way to reach the application's class loader, so log
        // levels are left untouched.
        if (camelContext == null) return;
        // The CamelContext's own loader is used so LogLevelSetter acts on the application's
        // logging framework.
        ClassLoader appCL = camelContext.getClass().getClassLoader();
        if (appConfig.getApplicationLogLevel() != null) {
            LogLevelSetter.setRootLevel(appConfig.getApplicationLogLevel(), appCL);
        }
        if (appConfig.getAgentLogLevel() != null) {
            // Sets the level of the com.zennorex logger, which covers the agent's loggers under
            // that name.
            LogLevelSetter.setLoggerLevel("com.zennorex", appConfig.getAgentLogLevel(), appCL);
        }
    }

    private static void applyTaps(ApplicationConfig appConfig, ExecutionCollector collector) {
        // Only a non-empty tap list replaces the evaluator's taps; null or empty leaves existing
        // taps in place, as does a missing collector or evaluator.
        if (appConfig.getTaps() != null && !appConfig.getTaps().isEmpty() && collector != null
                && collector.getTapEvaluator() != null) {
            collector.getTapEvaluator().setTaps(appConfig.getTaps());
            LOG.info("Zennorex: Loaded {} cached tap definitions", appConfig.getTaps().size());
        }
    }
}
