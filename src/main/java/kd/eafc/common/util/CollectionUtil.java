package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 集合工具
 */
public class CollectionUtil {

    /**
     * 转换为 Long 列表，空值跳过
     */
    public static List<Long> convertToLongList(List<?> values) {
        List<Long> result = new ArrayList<>();
        if (values == null) {
            return result;
        }
        for (Object value : values) {
            if (value == null || String.valueOf(value).trim().isEmpty()) {
                continue;
            }
            result.add(value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim()));
        }
        return result;
    }
}
