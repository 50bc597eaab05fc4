/*
 * Replacement for the maker's bralabex.data.util.ZDataUtils (the data module cannot be had),
 * written from its callers.
 */
package bralabex.data.util;

import org.hibernate.Hibernate;

public abstract class ZDataUtils {

	/**
	 * @return the entity behind a Hibernate proxy, or the object itself
	 */
	public static Object unproxy(Object o) {
		return Hibernate.unproxy(o);
	}

	/**
	 * @return the positional parameters of an <code>in</code> list, e.g. "(?1, ?2)" for (1, 2)
	 */
	public static String getParametersString4In(int firstIndex, int count) {
		StringBuilder sb = new StringBuilder(count * 5 + 2).append('(');
		for (int i = 0; i < count; i++) {
			sb.append(i == 0 ? "?" : ", ?").append(firstIndex + i);
		}
		return sb.append(')').toString();
	}
}
