/*
 * Describes one tap: which processor it reads at, whether before or after it, the name to report
 * the value under, and the expression that computes it.
 */
package com.zennorex.common.model;

/** A value read from the exchange at a processor, by a Camel simple expression. */
public class TapDefinition {

    private String processorId;
    /** INPUT (before the processor) or OUTPUT (after it). */
    private String phase;
    private String name;
    /**
     * Stored as text; nothing here checks that it is a valid expression.
     */
    private String expression;

    public String getProcessorId() { return processorId; }
    public void setProcessorId(String processorId) { this.processorId = processorId; }
    public String getPhase() { return phase; }
    public void setPhase(String phase) { this.phase = phase; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getExpression() { return expression; }
    public void setExpression(String expression) { this.expression = expression; }
}
