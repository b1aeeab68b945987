package lookup;

import conditions.Predicate;

import items.Item;

/**
 * Declares one test of whether an item passes a predicate.
 */
public interface Filter {

    boolean accepts(Item item, Predicate predicate);
}
