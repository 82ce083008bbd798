/*
 * Package-private subclass of CollectionRoot that adds no members of its own.
 */
package collections;

class CollectionAdapterA
    extends CollectionRoot {
}
