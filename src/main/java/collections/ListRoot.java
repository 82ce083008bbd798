package collections;

/**
 * Superclass of FinalListRoot. Like it, it declares no members.
 */
class ListRoot {
}
