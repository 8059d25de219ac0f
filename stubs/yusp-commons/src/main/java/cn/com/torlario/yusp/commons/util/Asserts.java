package cn.com.torlario.yusp.commons.util;

/**
 * Stand-in for the maker's yusp commons library (not to be had): the assertion this project calls.
 */
public final class Asserts {

	private Asserts() {
	}

	/**
	 * Throws IllegalArgumentException with the message when obj is null.
	 */
	public static void nonNull(Object obj, String message) {
		if (obj == null) {
			throw new IllegalArgumentException(message);
		}
	}
}
