/*
 * Final, public subclass of ListAdapterBase that adds no members and cannot be extended.
 */
package collections;

public final class FinalListAdapter
    extends ListAdapterBase {
}
