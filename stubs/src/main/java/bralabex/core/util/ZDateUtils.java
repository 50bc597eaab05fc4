/*
 * Replacement for the maker's bralabex.core.util.ZDateUtils (the core module cannot be had),
 * written from its callers.
 */
package bralabex.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class ZDateUtils {

	private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss",
			"yyyy/MM/dd", "yyyyMMdd" };

	public static String formatNow(String pattern) {
		return format(new Date(), pattern);
	}

	public static String format(Date date, String pattern) {
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Parses a date in one of the usual patterns (date, date and time); blank gives null.
	 */
	public static Date parse(String text) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		String t = text.trim();
		for (String pattern : PATTERNS) {
			if (pattern.length() != t.length()) {
				continue;
			}
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			try {
				return format.parse(t);
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		throw new IllegalArgumentException("unparseable date [" + text + "]");
	}

	public static Date parseString(String text) {
		return parse(text);
	}

	/**
	 * Parses a duration such as "30m", "2h", "10s", "1d" or plain milliseconds.
	 */
	public static long parseMillis(String text) {
		String t = text.trim().toLowerCase();
		char unit = t.charAt(t.length() - 1);
		long factor = unit == 's' ? 1000L : unit == 'm' ? 60000L : unit == 'h' ? 3600000L : unit == 'd' ? 86400000L : 1L;
		return Long.parseLong(factor == 1L ? t : t.substring(0, t.length() - 1)) * factor;
	}
}
