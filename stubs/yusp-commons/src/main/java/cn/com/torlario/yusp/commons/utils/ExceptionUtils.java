package cn.com.torlario.yusp.commons.utils;

import cn.com.torlario.yusp.commons.exception.BizException;
import cn.com.torlario.yusp.commons.exception.PlatformException;

/**
 * Stand-in for the maker's yusp commons library (not to be had): tells the yusp exception types
 * apart by class name, e.g. the name a remote service sent in its exception-class header.
 */
public final class ExceptionUtils {

	private ExceptionUtils() {
	}

	public static boolean isBizException(String className) {
		return BizException.class.getName().equals(className);
	}

	public static boolean isPlatformException(String className) {
		return PlatformException.class.getName().equals(className);
	}
}
