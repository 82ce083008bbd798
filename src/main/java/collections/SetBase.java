package collections;

/**
 * Root of the chain under SetAdapterA and SetAdapterB. Like them, it declares no members.
 */
class SetBase {
}
