/*
 * Turns loosely typed id lists, whether numbers or numeric text, from a list or an array, into
 * Long lists, skipping null and blank entries.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 集合工具
 */
public class CollectionUtil {

    /**
     * 转换为 Long 列表（Long、其他数字或数字文本），空值跳过
     */
    public static List<Long> convertToLongList(List<?> values) {
        List<Long> result = new ArrayList<>();
        if (values == null) {
            return result;
        }
        for (Object value : values) {
            // Blank is judged on the string form of any value, so whitespace-only text is skipped
            // too.
            if (value == null || String.valueOf(value).trim().isEmpty()) {
                continue;
            }
            // Numbers are narrowed with longValue, so 3.9 becomes 3; other values are parsed from
            // trimmed text, and non-numeric text throws NumberFormatException.
            result.add(value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim()));
        }
        return result;
    }

    /**
     * A null array gives an empty list by way of the list overload.
     */
    public static List<Long> convertToLongList(Object[] values) {
        return convertToLongList(values == null ? null : Arrays.asList(values));
    }
}
