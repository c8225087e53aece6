/*
 * Wires the agent into a Camel context in two stages. load runs first: it picks an exporter,
 * connecting early to the server when the export type is HTTP and logging otherwise. It then
 * builds the collector, installs the intercept strategy and the event notifier, and starts log
 * forwarding, all sharing that exporter. A startup listener runs postInstall once the context has
 * started. postInstall turns the route definitions into graphs, writes diagram files, starts
 * metrics and Prometheus if enabled, and then either hands everything to ServerSetup.connect or
 * exports the graphs directly.
 */
package com.zennorex.core;

import com.zennorex.common.graph.RouteGraph;
import com.zennorex.core.collector.FlatExecutionCollector;
import com.zennorex.core.connection.ServerSetup;
import com.zennorex.core.diagram.RouteModelExtractor;
import com.zennorex.core.export.Exporter;
import com.zennorex.core.export.LogExporter;
import com.zennorex.core.logging.LogForwarder;
import com.zennorex.core.logging.MdcEnricher;
import com.zennorex.core.metrics.MetricsBridge;
import com.zennorex.core.metrics.PrometheusEndpoint;
import com.zennorex.core.notifier.ZennorexEventNotifier;
import com.zennorex.core.notifier.ZennorexInterceptStrategy;
import com.zennorex.core.otel.OtelBridge;
import com.zennorex.core.tap.TapEvaluator;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.camel.CamelContext;
import org.apache.camel.model.ModelCamelContext;
import org.apache.camel.model.RouteDefinition;
import org.apache.camel.spi.ContextServicePlugin;

/**
 * The agent's start. Camel finds this plugin through META-INF/services and calls load while the
 * context is built, before any route starts; the rest is done once the context has started.
 */
public class ZennorexAgent implements ContextServicePlugin {

    private static final Logger LOG = LoggerFactory.getLogger(ZennorexAgent.class);

    @Override
    public void load(CamelContext context) {
        ZennorexAgentConfig config = ZennorexAgentConfig.getInstance();
        boolean httpExport = "HTTP".equalsIgnoreCase(config.getExportType());
        // Only HTTP export connects early; if earlyConnect returns null, the LogExporter below is
        // used, so every later part gets a non-null exporter.
        ServerSetup.EarlyConnection earlyConnection = httpExport ? ServerSetup.earlyConnect(config) : null;
        Exporter exporter = earlyConnection != null ? earlyConnection.exporter() : new LogExporter();

        FlatExecutionCollector collector = new FlatExecutionCollector(config, exporter);
        collector.setTapEvaluator(new TapEvaluator());
        if (config.isOtelEnabled()) {
            collector.setOtelBridge(new OtelBridge());
        }
        // Registered here, before any route starts, so the strategy can wrap each route's
        // processors when Camel builds them.
        context.getCamelContextExtension().addInterceptStrategy(new ZennorexInterceptStrategy(collector, config));

        ZennorexEventNotifier eventNotifier = new ZennorexEventNotifier(collector);
        eventNotifier.setExporter(exporter);
        RouteModelExtractor extractor = new RouteModelExtractor();
        // The same extractor is passed to postInstall, which uses it and its version manager for
        // the startup graphs.
        eventNotifier.setRouteModelExtractor(extractor, config);
        context.getManagementStrategy().addEventNotifier(eventNotifier);

        MdcEnricher.init();
        // Prefers the application's class loader and falls back to the loader of the context's own
        // class when none is set.
        ClassLoader appClassLoader = context.getApplicationContextClassLoader() != null
                ? context.getApplicationContextClassLoader() : context.getClass().getClassLoader();
        LogForwarder logForwarder = ServerSetup.setupLogForwarding(config, exporter, appClassLoader);
        // So the forwarder is closed at context stop with LOG export too; connect() replaces these hooks.
        eventNotifier.setShutdownHooks(null, null, null, null, null, logForwarder);
        LOG.info("Zennorex: Agent installed in CamelContext '{}' (export={}, engineLevel={})",
                context.getName(), config.getExportType(), config.getEngineLevel());

        try {
            // postInstall runs only on a start notification with alreadyStarted false, so a
            // listener registered on a context that has already started does nothing.
            context.addStartupListener((camelContext, alreadyStarted) -> {
                if (!alreadyStarted) {
                    postInstall(camelContext, config, exporter,
                            collector, eventNotifier, extractor, earlyConnection, logForwarder, httpExport);
                }
            });
        } catch (Exception e) {
            // If registering fails, the tracing set up above stays active, but postInstall never
            // runs: no diagrams, no metrics and no server connection.
            LOG.warn("Zennorex: Could not register the post-start step: {}", e.getMessage());
        }
    }

    private static void postInstall(CamelContext context, ZennorexAgentConfig config, Exporter exporter,
                                    FlatExecutionCollector collector, ZennorexEventNotifier eventNotifier,
                                    RouteModelExtractor extractor, ServerSetup.EarlyConnection earlyConnection,
                                    LogForwarder logForwarder, boolean httpExport) {
        List<RouteGraph> graphs = new ArrayList<>();
        // Graphs are built for every route definition even with diagrams off, since they are also
        // exported or sent to the server below.
        for (RouteDefinition routeDefinition : ((ModelCamelContext) context).getRouteDefinitions()) {
            graphs.add(extractor.extractRoute(routeDefinition));
        }
        // One try covers all writes, so a failure on one graph skips the remaining graphs and the
        // manifest; the failure is only logged, and startup continues.
        if (config.isDiagramEnabled()) {
            try {
                Path outputDir = Paths.get(config.getDiagramOutputDir());
                Files.createDirectories(outputDir);
                for (RouteGraph graph : graphs) {
                    // Writes each graph under the output directory, with the retention setting
                    // passed along to bound how many versions are kept.
                    extractor.getVersionManager().writeVersionedGraph(graph, outputDir, config.getDiagramRetention());
                }
                extractor.getVersionManager().writeManifest(outputDir);
            } catch (Exception e) {
                LOG.warn("Zennorex: Failed to write route diagrams: {}", e.getMessage());
            }
        }

        MetricsBridge metricsBridge = null;
        PrometheusEndpoint prometheusEndpoint = null;
        if (config.isMetricsEnabled()) {
            metricsBridge = new MetricsBridge(context, exporter);
            metricsBridge.start();
            // The notifier gets the bridge only after it has started, and only when metrics are
            // enabled at this point; otherwise metricsBridge stays null for connect.
            eventNotifier.setMetricsBridge(metricsBridge);
            if (config.isPrometheusEnabled()) {
                try {
                    prometheusEndpoint = new PrometheusEndpoint(metricsBridge, config.getPrometheusPort());
                    prometheusEndpoint.start();
                } catch (Exception e) {
                    LOG.warn("Zennorex: Prometheus endpoint could not start: {}", e.getMessage());
                    // Reset to null so connect is never handed an endpoint that failed to start.
                    prometheusEndpoint = null;
                }
            }
        }

        if (httpExport) {
            // Under HTTP export the graphs are passed to connect with the other components, and
            // exportDiagrams is not called here.
            ServerSetup.connect(new ServerSetup.ConnectionContext(config, context, collector, graphs,
                    eventNotifier, metricsBridge, prometheusEndpoint, earlyConnection, logForwarder));
        } else if (!graphs.isEmpty()) {
            exporter.exportDiagrams(graphs);
        }
    }
}
