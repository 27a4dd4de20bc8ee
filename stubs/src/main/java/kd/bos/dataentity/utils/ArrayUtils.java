// Stand-in of the kd.bos platform: array helpers.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {
    /** A new array of the first array's type holding both arrays' items; a null array counts as empty. */
    public static Object[] addAll(Object[] array1, Object... array2) {
        if (array1 == null) {
            return array2 == null ? null : array2.clone();
        }
        if (array2 == null) {
            return array1.clone();
        }
        Object[] all = Arrays.copyOf(array1, array1.length + array2.length);
        System.arraycopy(array2, 0, all, array1.length, array2.length);
        return all;
    }
}
