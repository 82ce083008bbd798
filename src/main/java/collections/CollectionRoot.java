package collections;

/**
 * Root of the chain under CollectionAdapterA and CollectionAdapterB. Like them, it declares no members.
 */
class CollectionRoot {
}
