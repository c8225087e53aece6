/*
 * Carries a route's diagram as two plain lists, nodes and edges, that callers fill and read
 * directly through the getters; nesting is held on each node's parentId, not by the edges.
 */
package com.zennorex.common.graph;

import java.util.ArrayList;
import java.util.List;

/** A route's diagram: its processors as nodes and the flow between them as edges. */
public class RouteGraph {

    private String routeId;
    /**
     * Both lists start empty, so a new graph can be appended to at once; the setters replace the
     * list itself, and a null passed to them is kept.
     */
    private List<Node> nodes = new ArrayList<>();
    private List<Edge> edges = new ArrayList<>();

    public RouteGraph() {}

    public RouteGraph(String routeId) {
        this.routeId = routeId;
    }

    public String getRouteId() { return routeId; }
    public void setRouteId(String routeId) { this.routeId = routeId; }
    public List<Node> getNodes() { return nodes; }
    public void setNodes(List<Node> nodes) { this.nodes = nodes; }
    public List<Edge> getEdges() { return edges; }
    public void setEdges(List<Edge> edges) { this.edges = edges; }

    /** A processor, or the route's from endpoint; parentId names the enclosing processor. */
    public record Node(String id, String type, String label, String parentId) {}

    public record Edge(String from, String to) {}
}
