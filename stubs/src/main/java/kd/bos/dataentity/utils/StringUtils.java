// Stand-in of the kd.bos platform: text checks.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    /** True when the value is not null and its text is not blank. */
    public static boolean isNotBlank(Object value) {
        return value != null && !isBlank(value.toString());
    }
}
