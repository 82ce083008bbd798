/*
 * Subclass of SetAdapterA that adds no members and inherits all its behaviour unchanged.
 */
package collections;

class SetAdapterB
    extends SetAdapterA {
}
