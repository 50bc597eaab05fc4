/*
 * Replacement for the maker's bralabex.core.util.DatetimeScale (the core module cannot be had),
 * written from its callers.
 */
package bralabex.core.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public enum DatetimeScale {
	YEAR(Calendar.YEAR, "yyyy"), DAY(Calendar.DAY_OF_MONTH, "yyyy-MM-dd");

	private final int field;

	private final String pattern;

	DatetimeScale(int field, String pattern) {
		this.field = field;
		this.pattern = pattern;
	}

	public Date add(Date date, int amount) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(field, amount);
		return c.getTime();
	}

	public String format(Object date) {
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}
}
