/*
 * Pairs an event type with a string-to-string details map and the moment the object was made.
 */
package com.zennorex.common.model;

import java.time.Instant;
import java.util.Map;

/** A lifecycle event of a route or of the agent, such as ROUTE_STARTED or AGENT_STOPPED. */
public class AgentEvent {

    private String eventType;
    private Map<String, String> details;
    /**
     * Set when the object is constructed, by either constructor; setTimestamp overwrites it, and
     * the no-argument constructor leaves eventType and details null until set.
     */
    private Instant timestamp = Instant.now();

    public AgentEvent() {}

    public AgentEvent(String eventType, Map<String, String> details) {
        this.eventType = eventType;
        this.details = details;
    }

    public String getEventType() { return eventType; }
    public void setEventType(String eventType) { this.eventType = eventType; }
    public Map<String, String> getDetails() { return details; }
    public void setDetails(Map<String, String> details) { this.details = details; }
    public Instant getTimestamp() { return timestamp; }
    public void setTimestamp(Instant timestamp) { this.timestamp = timestamp; }
}
