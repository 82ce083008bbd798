package collections;

/**
 * Root of the chain under ListAdapterBase and FinalListAdapter. Like them, it declares no members.
 */
class ListBase {
}
