/*
 * Final, public subclass of SetRoot that adds no members and cannot be extended.
 */
package collections;

public final class FinalCollectionAdapter
    extends SetRoot {
}
