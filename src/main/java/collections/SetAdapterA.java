/*
 * Package-private subclass of SetBase that adds no members of its own.
 */
package collections;

class SetAdapterA
    extends SetBase {
}
