/*
 * Replacement for the maker's bralabex.core.util.ZStringUtils (the core module cannot be had),
 * written from its callers; commons-lang3 and commons-text do the work.
 */
package bralabex.core.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public abstract class ZStringUtils {

	public static final String NEW_LINE = System.lineSeparator();

	public static final String[] EMPTY_STRING_ARRAY = new String[0];

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * @return true for null, an empty string or an empty array
	 */
	public static boolean isEmpty(Object o) {
		if (o instanceof Object[]) {
			return ((Object[]) o).length == 0;
		}
		return o == null || (o instanceof String && ((String) o).isEmpty());
	}

	public static boolean notEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean notEmpty(Object o) {
		return !isEmpty(o);
	}

	public static boolean noText(String s) {
		return StringUtils.isBlank(s);
	}

	public static boolean isTrue(String s) {
		return s != null && "true".equalsIgnoreCase(s.trim());
	}

	public static boolean isFalse(String s) {
		return s != null && "false".equalsIgnoreCase(s.trim());
	}

	public static String emptyIfNull(String s) {
		return s == null ? "" : s;
	}

	public static String toLowerCaseOrEmpty(String s) {
		return s == null ? "" : s.toLowerCase();
	}

	/**
	 * @return a new unique id of 32 hex digits
	 */
	public static String createIdString() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String escapeHtml4(String s) {
		return StringEscapeUtils.escapeHtml4(s);
	}

	public static String unescapeHtml4(String s) {
		return StringEscapeUtils.unescapeHtml4(s);
	}

	public static String uncapitalizeSimpleName(Class<?> cls) {
		return StringUtils.uncapitalize(cls.getSimpleName());
	}

	public static String join(Object[] values, String separator) {
		return StringUtils.join(values, separator);
	}

	/**
	 * Splits on commas; the parts are trimmed and empty parts dropped.
	 */
	public static String[] split(String s) {
		return split(s, ",");
	}

	/**
	 * Splits on any of the separator characters; the parts are trimmed and empty parts dropped.
	 */
	public static String[] split(String s, String separatorChars) {
		return split(s, separatorChars, -1);
	}

	public static String[] split(String s, String separatorChars, int max) {
		if (s == null) {
			return null;
		}
		String[] parts = StringUtils.split(s, separatorChars, max);
		java.util.List<String> list = new java.util.ArrayList<>(parts.length);
		for (String p : parts) {
			p = p.trim();
			if (!p.isEmpty()) {
				list.add(p);
			}
		}
		return list.toArray(EMPTY_STRING_ARRAY);
	}

	public static StringBuilder sb(int capacity) {
		return new StringBuilder(capacity);
	}
}
