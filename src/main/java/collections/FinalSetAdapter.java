/*
 * Final, public subclass of SetAdapterMid that adds no members and cannot be extended.
 */
package collections;

public final class FinalSetAdapter
    extends SetAdapterMid {
}
