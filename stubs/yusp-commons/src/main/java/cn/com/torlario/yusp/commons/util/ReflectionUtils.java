package cn.com.torlario.yusp.commons.util;

import java.lang.reflect.Field;

/**
 * Stand-in for the maker's yusp commons library (not to be had): reads a field by reflection.
 */
public final class ReflectionUtils {

	private ReflectionUtils() {
	}

	/**
	 * Value of the named field, of any visibility, declared on the object's class or a superclass.
	 *
	 * @throws NoSuchFieldException   when no class in the hierarchy declares it
	 * @throws IllegalAccessException when the field can't be made accessible
	 */
	public static Object getPropertyValue(Object obj, String name) throws NoSuchFieldException, IllegalAccessException {
		for (Class<?> type = obj.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(obj);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
