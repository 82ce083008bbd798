/*
 * Map contract extended with a single lookup method that takes a key and returns a value.
 */
package collections;

import java.util.Map;

interface LookupMap<K, V>
    extends Map<K, V> {

    V lookup(K key);
}
