package cn.com.torlario.yusp.commons.util;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's yusp commons library (not to be had): the string helpers this project calls.
 */
public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean nonEmpty(String str) {
		return !isEmpty(str);
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * null stays null; a byte[] is decoded as UTF-8; anything else gives its toString().
	 */
	public static String utf8Str(Object obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof byte[]) {
			return new String((byte[]) obj, StandardCharsets.UTF_8);
		}
		return obj.toString();
	}
}
