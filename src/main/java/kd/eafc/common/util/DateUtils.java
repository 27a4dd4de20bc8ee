package kd.eafc.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtils {

    /**
     * 当前日期按格式输出，如 getDate("yyyyMMdd") 得到 "20240105"
     *
     * @param pattern SimpleDateFormat 格式
     * @return 当前日期的文本
     */
    public static String getDate(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /**
     * 日期按格式输出；null 日期得 null
     *
     * @param date    日期
     * @param pattern SimpleDateFormat 格式
     * @return 日期的文本
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }
}
