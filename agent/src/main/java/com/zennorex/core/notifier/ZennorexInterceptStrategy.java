/*
 * Wraps every processor Camel builds so that, at runtime, each execution reports its start and its
 * completion or failure to the ExecutionCollector. The processor id, type, error-handler
 * membership and static endpoint URI are worked out once at wrap time and captured by the wrapper.
 * At runtime the wrapper checks the engine level per exchange, records the start and sets the MDC
 * processor id. It then hands Camel an InterceptCallback that reports the outcome when the
 * processor finishes, whether synchronously or asynchronously.
 */
package com.zennorex.core.notifier;

import com.zennorex.common.model.EngineLevel;
import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.core.collector.ExecutionCollector;
import com.zennorex.core.logging.MdcEnricher;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.camel.AsyncCallback;
import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.NamedNode;
import org.apache.camel.Processor;
import org.apache.camel.model.CatchDefinition;
import org.apache.camel.model.FinallyDefinition;
import org.apache.camel.model.OnExceptionDefinition;
import org.apache.camel.model.WireTapDefinition;
import org.apache.camel.processor.SendProcessor;
import org.apache.camel.spi.InterceptStrategy;
import org.apache.camel.support.processor.DelegateAsyncProcessor;

/**
 * Intercept strategy that instruments Camel processors for execution tracing.
 * Registers BEFORE/AFTER hooks on every processor in the routing engine.
 */
public class ZennorexInterceptStrategy implements InterceptStrategy {

    private final ExecutionCollector collector;
    private final ZennorexAgentConfig config;
    /**
     * Shared by all processors this strategy instance wraps, so synthetic numbers follow wrap
     * order across routes.
     */
    private final AtomicInteger syntheticIdCounter = new AtomicInteger(0);

    public ZennorexInterceptStrategy(ExecutionCollector collector, ZennorexAgentConfig config) {
        this.collector = collector;
        this.config = config;
    }

    @Override
    public Processor wrapProcessorInInterceptors(CamelContext context,
                                                  NamedNode definition,
                                                  Processor target,
                                                  Processor nextTarget) throws Exception {
        // Capture these at wrap time (when processors are built), not at exchange runtime.
        final String processorId = definition.getId();
        final String processorType = definition.getShortName();
        // Named variable for use in anonymous inner class (effectively final)
        // For definitions without explicit IDs, generate unique synthetic IDs.
        final String effectiveProcessorId;
        // Definitions without an id get a numbered id; example: two unnamed definitions whose
        // short name is log, wrapped in turn, become log-synthetic-1 and log-synthetic-2.
        if (processorId == null) {
            effectiveProcessorId = processorType + "-synthetic-" + syntheticIdCounter.incrementAndGet();
        } else {
            effectiveProcessorId = processorId;
        }

        // Register processors inside error handler sections
        if (isInsideErrorHandler(definition)) {
            // Any processor nested under an onException, doCatch or doFinally block is registered
            // once at wrap time, under the same id later used in its start and completion reports.
            collector.registerErrorHandlerProcessor(effectiveProcessorId);
        }

        // Resolve static endpoint URI at wrap time
        final String staticEndpointUri;
        // Send processors report their resolved endpoint URI, wire taps report the URI from their
        // definition, and every other processor reports null.
        if (target instanceof SendProcessor sp) {
            staticEndpointUri = sp.getEndpoint().getEndpointUri();
        } else if (definition instanceof WireTapDefinition<?> wt) {
            staticEndpointUri = wt.getUri();
        } else {
            staticEndpointUri = null;
        }

        return new DelegateAsyncProcessor(target) {
            @Override
            public boolean process(Exchange exchange, AsyncCallback callback) {
                EngineLevel level = config.getEngineLevel();
                // At NONE or MINIMAL the target runs with the caller's own callback, so nothing is
                // timed or reported for that exchange.
                if (level == EngineLevel.NONE || level == EngineLevel.MINIMAL) {
                    return super.process(exchange, callback);
                }

                // Uses nanoTime so that the duration is measured on a monotonic clock.
                long startNanos = System.nanoTime();
                collector.onProcessorStart(exchange, effectiveProcessorId, processorType, startNanos);

                // Set before the target runs so log lines it writes carry this processor id; this
                // wrapper never clears it.
                MdcEnricher.setProcessorId(effectiveProcessorId);

                // Outcome reporting moves into the callback, so it fires when processing actually
                // finishes, even if that is later on another thread.
                return super.process(exchange, new InterceptCallback(exchange, callback, startNanos, collector, effectiveProcessorId, staticEndpointUri));
            }
        };
    }

    /**
     * Walks up the definition's parents and returns true on the first onException, catch or
     * finally ancestor; a definition with no such ancestor returns false.
     */
    private static boolean isInsideErrorHandler(NamedNode definition) {
        var current = definition.getParent();
        while (current != null) {
            if (current instanceof OnExceptionDefinition
                    || current instanceof CatchDefinition
                    || current instanceof FinallyDefinition) {
                return true;
            }
            current = current.getParent();
        }
        return false;
    }

    private static class InterceptCallback implements AsyncCallback {
        private final Exchange exchange;
        private final AsyncCallback original;
        private final long startNanos;
        private final ExecutionCollector collector;
        private final String processorId;
        private final String resolvedEndpointUri;

        InterceptCallback(Exchange exchange, AsyncCallback original, long startNanos,
                          ExecutionCollector collector, String processorId,
                          String resolvedEndpointUri) {
            this.exchange = exchange;
            this.original = original;
            this.startNanos = startNanos;
            this.collector = collector;
            this.processorId = processorId;
            this.resolvedEndpointUri = resolvedEndpointUri;
        }

        @Override
        public void done(boolean doneSync) {
            // The duration is computed for every outcome but only reported on success.
            long durationNanos = System.nanoTime() - startNanos;
            // The exchange's exception at completion time decides between a failure report and a
            // success report.
            Exception exception = exchange.getException();
            if (exception != null) {
                collector.onProcessorFailed(exchange, processorId, exception, resolvedEndpointUri);
            } else {
                collector.onProcessorComplete(exchange, processorId, durationNanos, resolvedEndpointUri);
            }
            // The original callback runs last, so the collector has recorded the outcome before
            // Camel continues routing.
            original.done(doneSync);
        }
    }
}
