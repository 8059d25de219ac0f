package cn.com.torlario.yusp.commons.util;

import java.util.function.Predicate;

/**
 * Stand-in for the maker's yusp commons library (not to be had): predicate helpers this project calls.
 */
public final class Predicates {

	private Predicates() {
	}

	public static <T> Predicate<T> alwaysFalse() {
		return t -> false;
	}

	public static <T> Predicate<T> or(Predicate<? super T> a, Predicate<? super T> b) {
		return t -> a.test(t) || b.test(t);
	}
}
