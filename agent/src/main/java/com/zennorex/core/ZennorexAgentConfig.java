/*
 * Builds one shared settings object from system properties or environment variables, with a
 * default for each key, and hands it out through getInstance. Connection, identity, route and
 * feature settings are final and fixed once built. The engine level, payload capture mode, metrics
 * switch and per-processor capture map are volatile, and applyServerConfig may replace them while
 * exchanges read them. Route sampling and per-processor modes come from comma-separated key:value
 * lists parsed by pairs.
 */
package com.zennorex.core;

import com.zennorex.common.model.ApplicationConfig;
import com.zennorex.common.model.EngineLevel;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The agent's settings, read once from the zennorex.* system properties, each also accepted as
 * an environment variable (upper case, dots to underscores). The server's application config
 * may later replace the tracing settings.
 */
public final class ZennorexAgentConfig {

    /** Which payloads a processor record or snapshot carries. */
    public enum PayloadCaptureMode { NONE, INPUT, OUTPUT, BOTH }

    /**
     * Volatile so the double-checked read in getInstance sees a fully built object once it is
     * published.
     */
    private static volatile ZennorexAgentConfig instance;

    /**
     * Final fields are set once in the constructor and never change for the life of the instance.
     */
    private final String exportType;
    private final String exportEndpoint;
    private final String authToken;
    private final String applicationId;
    private final String instanceId;
    private final String environmentId;
    private final Set<String> disabledRoutes;
    private final Map<String, Double> routeSamplingRates;
    private final boolean compressSuccess;
    private final long staleTtlSeconds;
    private final boolean diagramEnabled;
    private final String diagramOutputDir;
    private final int diagramRetention;
    private final boolean replayEnabled;
    private final boolean routeControlEnabled;
    private final boolean logForwardingEnabled;
    private final boolean prometheusEnabled;
    private final int prometheusPort;
    private final boolean otelEnabled;
    private final String configCacheDir;

    // Volatile: the server's config replaces these while exchanges are running.
    private volatile EngineLevel engineLevel;
    private volatile PayloadCaptureMode payloadCapture;
    private volatile boolean metricsEnabled;
    /**
     * Always an unmodifiable map that is swapped whole and never changed in place, so a reader
     * holding the old reference still sees a consistent map.
     */
    private volatile Map<String, PayloadCaptureMode> tracedProcessors;

    /**
     * Any bad value stops construction. For example, zennorex.engine.level=full upper-cases to
     * FULL, which is not an EngineLevel, so valueOf throws IllegalArgumentException; a non-numeric
     * port throws NumberFormatException. The exception leaves instance null, so the next
     * getInstance tries again.
     */
    private ZennorexAgentConfig() {
        // Upper-cased here so later comparisons of the type need not care about case.
        exportType = get("zennorex.export.type", "LOG").toUpperCase(Locale.ROOT);
        exportEndpoint = get("zennorex.export.endpoint", null);
        authToken = get("zennorex.auth.token", null);
        applicationId = get("zennorex.application.id", "camel-app");
        instanceId = get("zennorex.instance.id", defaultInstanceId());
        environmentId = get("zennorex.environment.id", "default");
        engineLevel = EngineLevel.valueOf(get("zennorex.engine.level", "REGULAR").toUpperCase(Locale.ROOT));
        payloadCapture = PayloadCaptureMode.valueOf(get("zennorex.payload.capture", "NONE").toUpperCase(Locale.ROOT));
        tracedProcessors = parseTracedProcessors(get("zennorex.traced.processors", ""));
        disabledRoutes = new HashSet<>();
        // Split on commas, with blank entries skipped and ids trimmed: "a, b ,,c" gives a, b and
        // c.
        for (String routeId : get("zennorex.routes.disabled", "").split(",")) {
            if (!routeId.isBlank()) {
                disabledRoutes.add(routeId.trim());
            }
        }
        routeSamplingRates = new HashMap<>();
        // "orders:0.5,audit:0" maps orders to 0.5 and audit to 0.0. Entries without a colon are
        // dropped, a repeated route keeps its last rate, and no range is enforced.
        for (String[] pair : pairs(get("zennorex.routes.sampling", ""))) {
            routeSamplingRates.put(pair[0], Double.parseDouble(pair[1]));
        }
        compressSuccess = Boolean.parseBoolean(get("zennorex.compress.success", "false"));
        staleTtlSeconds = Long.parseLong(get("zennorex.stale.ttl.seconds", "300"));
        diagramEnabled = Boolean.parseBoolean(get("zennorex.diagram.enabled", "true"));
        diagramOutputDir = get("zennorex.diagram.output.dir", "zennorex-diagrams");
        diagramRetention = Integer.parseInt(get("zennorex.diagram.retention", "5"));
        replayEnabled = Boolean.parseBoolean(get("zennorex.replay.enabled", "false"));
        routeControlEnabled = Boolean.parseBoolean(get("zennorex.route.control.enabled", "false"));
        logForwardingEnabled = Boolean.parseBoolean(get("zennorex.log.forwarding.enabled", "false"));
        metricsEnabled = Boolean.parseBoolean(get("zennorex.metrics.enabled", "true"));
        prometheusEnabled = Boolean.parseBoolean(get("zennorex.prometheus.enabled", "false"));
        prometheusPort = Integer.parseInt(get("zennorex.prometheus.port", "9464"));
        otelEnabled = Boolean.parseBoolean(get("zennorex.otel.enabled", "false"));
        // Defaults to .zennorex/cache under the user's home directory.
        configCacheDir = get("zennorex.config.cache.dir",
                Paths.get(System.getProperty("user.home"), ".zennorex", "cache").toString());
    }

    /**
     * Reads the volatile field once into a local, so the fast path does a single volatile read;
     * the lock is taken only while the instance is null.
     */
    public static ZennorexAgentConfig getInstance() {
        ZennorexAgentConfig config = instance;
        if (config == null) {
            synchronized (ZennorexAgentConfig.class) {
                if (instance == null) {
                    instance = new ZennorexAgentConfig();
                }
                config = instance;
            }
        }
        return config;
    }

    /** Test-only: read the settings again on the next getInstance(). */
    public static synchronized void resetForTest() {
        instance = null;
    }

    /** Overwrites the tracing settings with the server's non-null values. */
    public void applyServerConfig(ApplicationConfig appConfig) {
        if (appConfig.getEngineLevel() != null) {
            engineLevel = appConfig.getEngineLevel();
        }
        if (appConfig.getPayloadCaptureMode() != null) {
            payloadCapture = PayloadCaptureMode.valueOf(appConfig.getPayloadCaptureMode().toUpperCase(Locale.ROOT));
        }
        if (appConfig.isMetricsEnabled() != null) {
            metricsEnabled = appConfig.isMetricsEnabled();
        }
        if (appConfig.getTracedProcessors() != null) {
            // Built fully in a local map and published by one volatile write, so readers never see
            // a half-filled map; a null mode value would throw on toUpperCase.
            Map<String, PayloadCaptureMode> traced = new HashMap<>();
            appConfig.getTracedProcessors().forEach((id, mode) ->
                    traced.put(id, PayloadCaptureMode.valueOf(mode.toUpperCase(Locale.ROOT))));
            tracedProcessors = Collections.unmodifiableMap(traced);
        }
    }

    /**
     * The system property comes first, then the environment variable: zennorex.export.type is
     * looked up as ZENNOREX_EXPORT_TYPE. A blank system property does not fall through to the
     * environment; it yields the default. A value that is set is trimmed, so " http " becomes
     * "http".
     */
    private static String get(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            value = System.getenv(key.toUpperCase(Locale.ROOT).replace('.', '_'));
        }
        return value != null && !value.isBlank() ? value.trim() : defaultValue;
    }

    /**
     * Splits each entry on its last colon, so keys may contain colons: "a:b:BOTH" gives key a:b
     * and value BOTH. Entries without a colon are dropped, and an empty input gives an empty
     * array.
     */
    private static String[][] pairs(String value) {
        return java.util.Arrays.stream(value.split(","))
                .filter(entry -> entry.contains(":"))
                .map(entry -> {
                    int colon = entry.lastIndexOf(':');
                    return new String[]{entry.substring(0, colon).trim(), entry.substring(colon + 1).trim()};
                })
                .toArray(String[][]::new);
    }

    private static Map<String, PayloadCaptureMode> parseTracedProcessors(String value) {
        Map<String, PayloadCaptureMode> traced = new HashMap<>();
        // A repeated id keeps its last mode; an unknown mode name makes valueOf throw.
        for (String[] pair : pairs(value)) {
            traced.put(pair[0], PayloadCaptureMode.valueOf(pair[1].toUpperCase(Locale.ROOT)));
        }
        return Collections.unmodifiableMap(traced);
    }

    /**
     * Host name plus process id, such as host-1234; if the host name lookup fails, localhost is
     * used in its place.
     */
    private static String defaultInstanceId() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = "localhost";
        }
        return host + "-" + ManagementFactory.getRuntimeMXBean().getPid();
    }

    public String getExportType() { return exportType; }
    public String getExportEndpoint() { return exportEndpoint; }
    public String getAuthToken() { return authToken; }
    public String getApplicationId() { return applicationId; }
    public String getInstanceId() { return instanceId; }
    public String getEnvironmentId() { return environmentId; }
    public EngineLevel getEngineLevel() { return engineLevel; }
    public PayloadCaptureMode getPayloadCapture() { return payloadCapture; }
    public Map<String, PayloadCaptureMode> getTracedProcessors() { return tracedProcessors; }

    /**
     * A null or unlisted id is not in the set, so recording stays on unless the route is listed.
     */
    public boolean isRouteRecordingEnabled(String routeId) {
        return !disabledRoutes.contains(routeId);
    }

    /**
     * Routes with no entry sample at 1.0.
     */
    public double getRouteSamplingRate(String routeId) {
        return routeSamplingRates.getOrDefault(routeId, 1.0);
    }

    public boolean isCompressSuccess() { return compressSuccess; }
    public long getStaleTtlSeconds() { return staleTtlSeconds; }
    public boolean isDiagramEnabled() { return diagramEnabled; }
    public String getDiagramOutputDir() { return diagramOutputDir; }
    public int getDiagramRetention() { return diagramRetention; }
    public boolean isReplayEnabled() { return replayEnabled; }
    public boolean isRouteControlEnabled() { return routeControlEnabled; }
    public boolean isLogForwardingEnabled() { return logForwardingEnabled; }
    public boolean isMetricsEnabled() { return metricsEnabled; }
    public boolean isPrometheusEnabled() { return prometheusEnabled; }
    public int getPrometheusPort() { return prometheusPort; }
    public boolean isOtelEnabled() { return otelEnabled; }
    public String getConfigCacheDir() { return configCacheDir; }
}
