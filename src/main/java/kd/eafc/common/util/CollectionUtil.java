package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 集合工具
 */
public class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * Converts ids (Long, other numbers or numeric text) to a list of Long, skipping nulls and blanks.
     */
    public static List<Long> convertToLongList(Object[] values) {
        List<Long> result = new ArrayList<>();
        if (values == null) {
            return result;
        }
        for (Object value : values) {
            if (value == null || String.valueOf(value).trim().isEmpty()) {
                continue;
            }
            if (value instanceof Number) {
                result.add(((Number) value).longValue());
            } else {
                result.add(Long.valueOf(String.valueOf(value).trim()));
            }
        }
        return result;
    }
}
