/*
 * Null and empty checks for strings and custom params.
 */
package kd.eafc.common.util;

/**
 * String checks of the common module; isEmpty takes any object (a custom param, a DynamicObject, ...).
 */
public final class StringUtil {
    private StringUtil() {
    }

    /** True for null or "", false for any other object. */
    public static boolean isEmpty(Object value) {
        // The check is equals against an empty String, so an empty StringBuilder or a blank string
        // is not empty.
        return value == null || "".equals(value);
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /** True for null, "" or whitespace only. */
    public static boolean isBlank(String value) {
        // trim strips every char up to a space, so tabs and newlines count as blank.
        return value == null || value.trim().isEmpty();
    }
}
