/*
 * Stateless regex checks and number formatting for strings.
 */
package kd.eafc.store.common;

import java.math.BigInteger;

/**
 * 字符串常用验证 工具类
 */
public class StringUtil {

	/**
	 * 是否为纯数字或负数 ^-?[0-9]+
	 */
	public static boolean isLong(String str) {
		return str != null && str.matches("^-?[0-9]+");
	}

	/**
	 * 是否为整数 ^-?[1-9]\d*$
	 */
	public static boolean isInteger(String str) {
		// Unlike isLong, this rejects zero and leading zeros: "0" and "007" fail, while "-12"
		// passes.
		return str != null && str.matches("^-?[1-9]\\d*$");
	}

	/**
	 * 跟据数字位数补0，格式化成固定长度字符串
	 */
	public static String getFixedNumber(int num, int len) {
		// The minus sign counts toward the length. For example, (7, 3) gives "007" and (1234, 3)
		// gives null.
		if (String.valueOf(num).length() > len)
			return null;
		return String.format("%0" + String.valueOf(len) + "d", BigInteger.valueOf((long) num));
	}

}
