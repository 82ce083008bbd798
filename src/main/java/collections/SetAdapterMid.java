package collections;

/**
 * Mid-point in the hierarchy for the {@link FinalSetAdapter} implementation.
 */
class SetAdapterMid
    extends SetAdapterBase {
}
