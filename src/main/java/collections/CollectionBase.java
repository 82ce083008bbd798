package collections;

/**
 * Root of the chain under SetAdapterBase, SetAdapterMid and FinalSetAdapter. Like them, it declares no members.
 */
class CollectionBase {
}
