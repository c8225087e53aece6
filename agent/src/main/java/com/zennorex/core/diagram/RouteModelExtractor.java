/*
 * Converts a Camel route definition into a RouteGraph of nodes and edges. extractRoute adds the
 * route's input first, then walk visits the processors depth first, adding a node for each one and
 * an edge for the flow between them. A one-element array carries the running position through the
 * recursion, so generated ids follow the visiting order. The class also holds the
 * RouteGraphVersionManager that stores the graphs.
 */
package com.zennorex.core.diagram;

import com.zennorex.common.graph.RouteGraph;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.camel.NamedNode;
import org.apache.camel.model.CatchDefinition;
import org.apache.camel.model.ChoiceDefinition;
import org.apache.camel.model.FinallyDefinition;
import org.apache.camel.model.ProcessorDefinition;
import org.apache.camel.model.RouteDefinition;

/** Walks a route definition into a RouteGraph whose node ids are the processor ids the collector records. */
public class RouteModelExtractor {

    // Labels of inline processors, beans and lambdas carry identity hashes and lambda class numbers;
    // they change at every start and would make an unchanged route look changed.
    private static final Pattern IDENTITY = Pattern.compile("\\$\\$Lambda[$/\\w]*|@(0x)?\\p{XDigit}{6,8}(?![\\w.])");

    private final RouteGraphVersionManager versionManager = new RouteGraphVersionManager();

    public RouteGraph extractRoute(RouteDefinition routeDefinition) {
        RouteGraph graph = new RouteGraph(routeDefinition.getRouteId());
        // A one-element array lets the recursive calls share one counter; with no ids set, a route
        // of from, log and to gets from-0, log-1 and to-2.
        int[] index = {0};
        String fromId = addNode(graph, routeDefinition.getInput(), null, index);
        walk(graph, routeDefinition, null, fromId, index);
        return graph;
    }

    public RouteGraphVersionManager getVersionManager() {
        return versionManager;
    }

    /** Adds the container's children; prev is the node the first child in the flow follows. */
    private static void walk(RouteGraph graph, NamedNode container, String parentId, String prev, int[] index) {
        List<NamedNode> children = container.getChildren();
        if (children == null) return;
        for (NamedNode child : children) {
            String id = addNode(graph, child, parentId, index);
            // isWrappingEntireOutput keeps abstract definitions that enclose the whole output in
            // the normal flow.
            if (child instanceof ProcessorDefinition<?> p && p.isAbstract() && !p.isWrappingEntireOutput()) {
                // onException, onCompletion and intercepts stand beside the flow: no edge in or out.
            } else if (container instanceof ChoiceDefinition || child instanceof CatchDefinition
                    || child instanceof FinallyDefinition) {
                // Alternatives start from their container, not from the branch before them.
                graph.getEdges().add(new RouteGraph.Edge(parentId, id));
            } else {
                graph.getEdges().add(new RouteGraph.Edge(prev, id));
                prev = id;
            }
            // Each child's own children are walked with that child as both parent and starting
            // point, whatever edges it got, so the first child inside a split follows the split.
            walk(graph, child, id, id, index);
        }
    }

    private static String addNode(RouteGraph graph, NamedNode node, String parentId, int[] index) {
        // Camel assigns ids when it creates the route; before that, the position keeps the id stable.
        String id = node.getId() != null ? node.getId() : node.getShortName() + "-" + index[0];
        index[0]++;
        // For example, a label "MyProcessor@1a2b3c4d" is stored as "MyProcessor".
        String label = node.getLabel() == null ? null : IDENTITY.matcher(node.getLabel()).replaceAll("");
        graph.getNodes().add(new RouteGraph.Node(id, node.getShortName(), label, parentId));
        return id;
    }
}
