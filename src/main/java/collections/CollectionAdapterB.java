/*
 * Subclass of CollectionAdapterA that adds no members and inherits all its behaviour unchanged.
 */
package collections;

class CollectionAdapterB
    extends CollectionAdapterA {
}
