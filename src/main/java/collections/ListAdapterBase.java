package collections;

/**
 * Base class in the hierarchy for the {@link FinalListAdapter} implementation.
 */
class ListAdapterBase
    extends ListBase {
}
