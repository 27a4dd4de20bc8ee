/*
 * Formats and parses dates with SimpleDateFormat in the default time zone. Parsing accepts a Date
 * or text in one of two patterns and throws a business exception for anything else.
 */
package kd.eafc.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDBizException;

/**
 * 日期工具类
 */
public class DateUtils {

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    /**
     * 当前日期按格式输出，如 getDate("yyyyMMdd") 得到 "20240105"
     *
     * @param pattern SimpleDateFormat 格式
     * @return 当前日期的文本
     */
    public static String getDate(String pattern) {
        // A new SimpleDateFormat is built on every call because the class is not thread-safe, and
        // no instance is shared.
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /**
     * 日期按默认格式 yyyy-MM-dd 输出，null 返回 null
     */
    public static String format(Date date) {
        return date == null ? null : new SimpleDateFormat(DEFAULT_PATTERN).format(date);
    }

    /**
     * 解析日期：Date 原样返回，文本按 yyyy-MM-dd HH:mm:ss 或 yyyy-MM-dd 解析
     */
    public static Date parseDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        // A null value becomes the text null, which no pattern parses, so it ends in the exception
        // below.
        String text = String.valueOf(value).trim();
        // The longer pattern goes first because SimpleDateFormat parses a leading prefix. With
        // date-only tried first, a date-time would be accepted and its time dropped.
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", DEFAULT_PATTERN}) {
            try {
                return new SimpleDateFormat(pattern).parse(text);
            } catch (ParseException ignored) {
                // 尝试下一种格式
            }
        }
        throw new KDBizException("日期格式错误：" + text);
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
