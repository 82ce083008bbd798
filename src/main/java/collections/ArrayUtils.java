/*
 * Thin wrapper over Arrays.asList, returning a fixed-size list backed by the given array.
 */
package collections;

import java.util.Arrays;
import java.util.List;

class ArrayUtils {

    static <T> List<T> asList(final T[] array) {
        return Arrays.asList(array);
    }
}
