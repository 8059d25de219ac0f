package cn.com.torlario.yusp.commons.util;

import java.util.UUID;

/**
 * Stand-in for the maker's yusp commons library (not to be had): a unique id generator.
 */
public final class IdUtils {

	private IdUtils() {
	}

	/**
	 * A random UUID's 32 hex digits, without dashes.
	 */
	public static String getId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
