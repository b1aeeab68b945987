/*
 * Declares four item lookups, each returning an untyped Collection; one also takes a NodeSet.
 */
package lookup;

import graph.NodeSet;

import java.util.Collection;

import items.Item;

public interface ItemQuery {

    Collection entries(Item item);

    Collection children(Item item);

    Collection query(NodeSet nodes, Item item);

    Collection items(Item item);
}
