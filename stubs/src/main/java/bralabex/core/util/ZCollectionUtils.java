/*
 * Replacement for the maker's bralabex.core.util.ZCollectionUtils (the core module cannot be had),
 * written from its callers.
 */
package bralabex.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class ZCollectionUtils {

	public static boolean isEmpty(Object[] a) {
		return a == null || a.length == 0;
	}

	public static boolean isEmpty(byte[] a) {
		return a == null || a.length == 0;
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> m) {
		return m == null || m.isEmpty();
	}

	public static boolean notEmpty(Object[] a) {
		return !isEmpty(a);
	}

	public static boolean notEmpty(byte[] a) {
		return !isEmpty(a);
	}

	public static boolean notEmpty(Collection<?> c) {
		return !isEmpty(c);
	}

	public static boolean notEmpty(Map<?, ?> m) {
		return !isEmpty(m);
	}

	public static <T> boolean addAll(Collection<? super T> c, T[] a) {
		return a != null && Collections.addAll(c, a);
	}

	public static <V> Map<String, V> stringMap() {
		return new LinkedHashMap<>();
	}

	public static Set<String> stringSet() {
		return new LinkedHashSet<>();
	}

	public static Set<String> createStringSet() {
		return stringSet();
	}

	public static <T> List<T> createIfNull(List<T> list) {
		return list == null ? new ArrayList<>() : list;
	}

	public static <T> List<T> createIfNull(List<T> list, int initialCapacity) {
		return list == null ? new ArrayList<>(initialCapacity) : list;
	}

	public static <T> Set<T> createIfNull(Set<T> set) {
		return set == null ? new LinkedHashSet<>() : set;
	}

	public static <K, V> Map<K, V> emptyIfNull(Map<K, V> map) {
		return map == null ? Collections.emptyMap() : map;
	}

	/**
	 * @return a map of the key/value pairs given one after the other
	 */
	public static Map<String, Object> toMap(Object... keyValuePairs) {
		Map<String, Object> map = stringMap();
		for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
			map.put((String) keyValuePairs[i], keyValuePairs[i + 1]);
		}
		return map;
	}

	public static Object getFirstElement(Collection<?> c) {
		return isEmpty(c) ? null : c.iterator().next();
	}

	public static Object getLastElement(Collection<?> c) {
		if (isEmpty(c)) {
			return null;
		}
		if (c instanceof List) {
			return ((List<?>) c).get(c.size() - 1);
		}
		Object last = null;
		for (Object o : c) {
			last = o;
		}
		return last;
	}

	/**
	 * @return a new empty collection of the given collection type
	 */
	public static Object getDefaultImplementor(Class<?> collectionType) {
		if (!collectionType.isInterface()) {
			return ZReflectionUtils.newInstance(collectionType);
		}
		if (SortedSet.class.isAssignableFrom(collectionType)) {
			return new TreeSet<>();
		}
		if (Set.class.isAssignableFrom(collectionType)) {
			return new HashSet<>();
		}
		return new ArrayList<>();
	}
}
