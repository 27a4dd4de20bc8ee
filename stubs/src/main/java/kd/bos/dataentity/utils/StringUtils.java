// Stand-in of the kd.bos platform: string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
