/*
 * Wraps a String array as a fixed-size List backed by that same array.
 */
package collections;

import java.util.Arrays;
import java.util.List;

/** Listas a partir de arrays. */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static List<String> listOf(String[] items) {
        return Arrays.asList(items);
    }
}
