/*
 * Hashes UTF-8 text with MD5 and formats bytes as lowercase hex, so toHexString(md5(s)) gives 32
 * characters.
 */
package cn.com.torlario.udp.cloud.commons.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Description: 加密工具类
 *
 */
public class UcCryptoUtils {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * UTF-8 字符串的 md5
	 */
	public static byte[] md5(String text) {
		try {
			// A new MessageDigest per call means no digest state is shared between threads. The
			// Java platform requires MD5, so the catch is not expected to run.
			return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 小写十六进制字符串
	 */
	public static String toHexString(byte[] bytes) {
		// Two hex characters per byte, so an empty array gives an empty string.
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The & 0xf strips the sign extension of >> on negative bytes. For example, byte -85
			// (0xAB) shifts to -6, masks to 10 and gives 'a'; its low nibble gives 'b'.
			chars[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0xf];
			chars[2 * i + 1] = HEX_DIGITS[bytes[i] & 0xf];
		}
		return new String(chars);
	}
}
