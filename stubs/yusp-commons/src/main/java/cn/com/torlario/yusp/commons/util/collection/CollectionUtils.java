package cn.com.torlario.yusp.commons.util.collection;

import java.util.Collection;
import java.util.Map;

/**
 * Stand-in for the maker's yusp commons library (not to be had): the collection helpers this project calls.
 */
public final class CollectionUtils {

	private CollectionUtils() {
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean nonEmpty(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}
}
