package collections;

/**
 * Base class in the hierarchy for the {@link FinalSetAdapter} implementation.
 */
class SetAdapterBase
    extends CollectionBase {
}
