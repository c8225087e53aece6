/*
 * Maintains OpenTelemetry spans for Camel exchanges. onExchangeCreated starts a root span per
 * exchange. onProcessorStart pushes child spans on a per-exchange stack, and onProcessorComplete
 * or onProcessorFailed pops them. onExchangeCompleted or onExchangeFailed ends whatever is still
 * open, innermost first, and then the root. Both maps are keyed by exchange id and shared by all
 * calling threads. Processor callbacks for an exchange that has no root span, and no parent found
 * through its correlation id, do nothing.
 */
package com.zennorex.core.otel;

import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;

import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.camel.Exchange;

/**
 * OpenTelemetry spans through the application's SDK: one span per exchange, named after the route,
 * and a child span per processor.
 */
public class OtelBridge {

    private static final Logger LOG = LoggerFactory.getLogger(OtelBridge.class);

    public record TraceInfo(String traceId, String spanId) {}

    /**
     * Holds the root span of each exchange from onExchangeCreated until the exchange ends.
     */
    private final Map<String, Span> exchangeSpans = new ConcurrentHashMap<>();
    /**
     * Holds the open processor spans of each exchange, innermost at the head; an entry is removed
     * when its stack empties.
     */
    private final Map<String, Deque<Span>> processorSpans = new ConcurrentHashMap<>();
    private volatile Tracer tracer;
    /**
     * Set to false after a LinkageError, so later calls return null without another lookup.
     */
    private volatile boolean apiPresent = true;

    private Tracer tracer() {
        // Resolved at the first exchange rather than at load: GlobalOpenTelemetry.get() pins a
        // no-op when called before the application has registered its SDK.
        if (tracer == null && apiPresent) {
            try {
                tracer = GlobalOpenTelemetry.getTracer("zennorex-agent");
            } catch (LinkageError e) {
                apiPresent = false;
                LOG.warn("Zennorex: zennorex.otel.enabled is set but opentelemetry-api is not on the classpath");
            }
        }
        return tracer;
    }

    /** Null when no SDK is registered: the API then only hands out invalid no-op spans. */
    public TraceInfo onExchangeCreated(Exchange exchange, String routeId, String correlationId) {
        Tracer t = tracer();
        if (t == null) {
            return null;
        }
        Span span = t.spanBuilder(routeId)
                .setAttribute("camel.exchange.id", exchange.getExchangeId())
                .setAttribute("zennorex.correlation.id", correlationId)
                .startSpan();
        SpanContext spanContext = span.getSpanContext();
        // A span is stored and reported only when its context is valid; otherwise later processor
        // callbacks find no root and do nothing.
        if (!spanContext.isValid()) {
            return null;
        }
        exchangeSpans.put(exchange.getExchangeId(), span);
        return new TraceInfo(spanContext.getTraceId(), spanContext.getSpanId());
    }

    public void onExchangeCompleted(Exchange exchange) {
        endExchange(exchange.getExchangeId(), null);
    }

    public void onExchangeFailed(Exchange exchange, String errorMessage) {
        // A null message still marks the span as failed, using the text failed.
        endExchange(exchange.getExchangeId(), errorMessage != null ? errorMessage : "failed");
    }

    private void endExchange(String exchangeId, String errorMessage) {
        Deque<Span> open = processorSpans.remove(exchangeId);
        if (open != null) {
            // Processor spans still open are ended innermost first, before the root span.
            open.forEach(Span::end);
        }
        Span span = exchangeSpans.remove(exchangeId);
        if (span != null) {
            if (errorMessage != null) {
                span.setStatus(StatusCode.ERROR, errorMessage);
            }
            span.end();
        }
    }

    public void onProcessorStart(Exchange exchange, String processorId, String processorType) {
        String exchangeId = exchange.getExchangeId();
        // Takes the innermost open span of this exchange, or else its root span.
        Span parent = innermost(exchangeId);
        if (parent == null) {
            // Split and multicast parts carry their parent exchange's id as correlation id.
            String parentExchangeId = exchange.getProperty(Exchange.CORRELATION_ID, String.class);
            // A part's processor span nests under its parent exchange's innermost span, but it is
            // stored on the part's own stack.
            parent = parentExchangeId != null ? innermost(parentExchangeId) : null;
        } else if (!processorSpans.containsKey(exchangeId) && exchange.getFromRouteId() != null) {
            // An exchange made by a producer template learns its route only at its first processor.
            parent.updateName(exchange.getFromRouteId());
        }
        if (parent == null) {
            return;
        }
        // tracer() is non-null here, because a parent span can only exist once the tracer was
        // resolved.
        Span span = tracer().spanBuilder(processorId)
                .setParent(Context.current().with(parent))
                .setAttribute("camel.processor.type", processorType)
                .startSpan();
        // push adds at the head, which is where pop and innermost look.
        processorSpans.computeIfAbsent(exchangeId, k -> new ConcurrentLinkedDeque<>()).push(span);
    }

    private Span innermost(String exchangeId) {
        Deque<Span> open = processorSpans.get(exchangeId);
        Span top = open != null ? open.peek() : null;
        return top != null ? top : exchangeSpans.get(exchangeId);
    }

    public void onProcessorComplete(Exchange exchange, String processorId) {
        Span span = pop(exchange.getExchangeId());
        if (span != null) {
            span.end();
        }
    }

    public void onProcessorFailed(Exchange exchange, String processorId, Exception exception) {
        Span span = pop(exchange.getExchangeId());
        if (span != null) {
            if (exception != null) {
                span.recordException(exception);
            }
            // String.valueOf turns a null exception message into the text null.
            span.setStatus(StatusCode.ERROR, exception != null ? String.valueOf(exception.getMessage()) : "failed");
            span.end();
        }
    }

    private Span pop(String exchangeId) {
        // Processors nest strictly per exchange, as in the collector, so the innermost open span is theirs.
        Deque<Span> open = processorSpans.get(exchangeId);
        // poll removes the head, which is the span pushed last.
        Span span = open != null ? open.poll() : null;
        // Returning null from computeIfPresent drops the emptied stack, so finished exchanges
        // leave no entries behind.
        processorSpans.computeIfPresent(exchangeId, (k, spans) -> spans.isEmpty() ? null : spans);
        return span;
    }
}
