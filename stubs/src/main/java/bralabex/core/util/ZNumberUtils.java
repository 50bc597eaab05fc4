/*
 * Replacement for the maker's bralabex.core.util.ZNumberUtils (the core module cannot be had),
 * written from its callers.
 */
package bralabex.core.util;

import java.text.DecimalFormat;

import org.springframework.util.ClassUtils;
import org.springframework.util.NumberUtils;

public abstract class ZNumberUtils {

	private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB" };

	/**
	 * @return the size readable, e.g. "1.5 MB"
	 */
	public static String formatSize(long size) {
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return new DecimalFormat("#.##").format(value) + " " + SIZE_UNITS[unit];
	}

	/**
	 * Converts a number or its text to the given number class (or its wrapper).
	 *
	 * @param nullAsZero whether null or blank gives zero rather than null
	 */
	@SuppressWarnings("unchecked")
	public static <T> Object parseNumber(Object value, Class<T> cls, boolean nullAsZero) {
		Class<? extends Number> target = (Class<? extends Number>) ClassUtils.resolvePrimitiveIfNecessary(cls);
		if (value == null || (value instanceof String && ((String) value).trim().isEmpty())) {
			return nullAsZero ? NumberUtils.convertNumberToTargetClass(0, target) : null;
		}
		if (value instanceof Number) {
			return NumberUtils.convertNumberToTargetClass((Number) value, target);
		}
		return NumberUtils.parseNumber(value.toString().trim(), target);
	}
}
