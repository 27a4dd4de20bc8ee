package kd.eafc.common.util;

/**
 * 字符串工具
 */
public class StringUtil {

    private StringUtil() {
    }

    /** null 或空串为 true；其他对象（包括非空的数据对象、数值）为 false */
    public static boolean isEmpty(Object value) {
        return value == null || "".equals(value);
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /** null、空串或只含空白为 true */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
