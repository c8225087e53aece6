/*
 * Keeps the last reported state for each route id in a concurrent map, updated from event
 * callbacks and read whole for reporting.
 */
package com.zennorex.core.notifier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The last known state of each route, for state-change events and the heartbeat. */
public class RouteStateTracker {

    private final Map<String, String> states = new ConcurrentHashMap<>();

    /** Records the new state and returns the previous one, or null for a route not seen before. */
    public String updateState(String routeId, String state) {
        return states.put(routeId, state);
    }

    public void removeRoute(String routeId) {
        states.remove(routeId);
    }

    public Map<String, String> getStates() {
        // Returns an immutable copy, so callers never see later updates.
        return Map.copyOf(states);
    }
}
