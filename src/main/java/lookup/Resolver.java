package lookup;

import graph.Edge;
import graph.Node;
import graph.NodeSet;

import java.util.Collection;

import items.Item;

/**
 * Declares node-to-Collection mapping, a node-versus-NodeSet test, and edge-to-Item conversion.
 */
public interface Resolver {

    Collection mark(Node node);

    boolean edges(Node node, NodeSet nodes);

    Item enqueue(Edge edge);
}
