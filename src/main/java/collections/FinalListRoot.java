/*
 * Final, public subclass of ListRoot that adds no members and cannot be extended.
 */
package collections;

public final class FinalListRoot
    extends ListRoot {
}
