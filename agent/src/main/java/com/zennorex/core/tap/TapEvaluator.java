/*
 * Indexes tap definitions by processor id and evaluates the taps of one processor against a live
 * exchange. setTaps builds a new index and swaps it in. hasTaps and evaluate read whichever index
 * is current, so taps can change while exchanges run. Evaluation uses the context's simple
 * language and leaves the exchange's exception as it found it.
 */
package com.zennorex.core.tap;

import com.zennorex.common.model.TapDefinition;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;

/** Reads named values from the exchange at a processor with Camel simple expressions. */
public class TapEvaluator {

    private static final Logger LOG = LoggerFactory.getLogger(TapEvaluator.class);

    /** Replaced whole, so readers on exchange threads never see a half-built index. */
    private volatile Map<String, List<TapDefinition>> tapsByProcessor = Map.of();

    public void setTaps(List<TapDefinition> taps) {
        Map<String, List<TapDefinition>> index = new HashMap<>();
        for (TapDefinition tap : taps) {
            // Taps that lack a processor id, name or expression are dropped. Several taps on one
            // processor are all kept, in list order.
            if (tap.getProcessorId() != null && tap.getName() != null && tap.getExpression() != null) {
                index.computeIfAbsent(tap.getProcessorId(), k -> new ArrayList<>()).add(tap);
            }
        }
        tapsByProcessor = index;
    }

    public boolean hasTaps(String processorId) {
        return processorId != null && tapsByProcessor.containsKey(processorId);
    }

    /** Name to value for the processor's taps of this phase (INPUT or OUTPUT); failing taps are left out. */
    public Map<String, String> evaluate(String processorId, Exchange exchange, String phase) {
        List<TapDefinition> taps = tapsByProcessor.get(processorId);
        if (taps == null) {
            return Map.of();
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (TapDefinition tap : taps) {
            // Phases are compared ignoring case; a tap with a null phase never matches.
            if (!phase.equalsIgnoreCase(tap.getPhase())) {
                continue;
            }
            Exception before = exchange.getException();
            try {
                // The language is resolved and the expression parsed again for every tap on every
                // call.
                String value = exchange.getContext().resolveLanguage("simple")
                        .createExpression(tap.getExpression()).evaluate(exchange, String.class);
                // A value is kept only when it is non-null and evaluation left the exchange's
                // exception untouched; when two taps share a name, the later value wins.
                if (exchange.getException() == before && value != null) {
                    values.put(tap.getName(), value);
                }
            } catch (Exception e) {
                LOG.debug("Zennorex: Tap '{}' on processor {} failed: {}", tap.getName(), processorId, e.getMessage());
            } finally {
                // An expression may record its failure on the exchange; the route must not see it.
                if (exchange.getException() != before) {
                    exchange.setException(before);
                }
            }
        }
        return values;
    }
}
