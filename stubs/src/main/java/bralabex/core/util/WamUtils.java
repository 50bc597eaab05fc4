/*
 * Replacement for the maker's bralabex.core.util.WamUtils (the core module cannot be had),
 * written from its callers.
 */
package bralabex.core.util;

import java.lang.reflect.Modifier;

public abstract class WamUtils {

	/**
	 * @return the class itself when it can be instantiated, else the nearest subclass named
	 *         <code>Custom&lt;SimpleName&gt;</code> or <code>Global&lt;SimpleName&gt;</code> in the same package,
	 *         else the class itself.
	 */
	public static Class<?> findConcreteClass(Class<?> cls) {
		if (cls == null || !Modifier.isAbstract(cls.getModifiers())) {
			return cls;
		}
		String pkg = cls.getPackage() == null ? "" : cls.getPackage().getName() + ".";
		for (String prefix : new String[] { "Custom", "Global" }) {
			try {
				Class<?> c = Class.forName(pkg + prefix + cls.getSimpleName(), false, cls.getClassLoader());
				if (cls.isAssignableFrom(c)) {
					return c;
				}
			} catch (ClassNotFoundException e) {
				// try the next name
			}
		}
		return cls;
	}
}
