package collections;

/**
 * Superclass of FinalCollectionAdapter. Like it, it declares no members.
 */
class SetRoot {
}
