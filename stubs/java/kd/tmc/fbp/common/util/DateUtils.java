/*
 * Stand-in for the treasury base library: date helpers (format, cut to midnight, days back, now).
 */
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

	private DateUtils() {
	}

	public static String formatString(Date date, String pattern) {
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}

	/** Midnight at the start of the date's day. */
	public static Date truncateDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/** The same time of day, the given number of days earlier. */
	public static Date getLastDay(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, -days);
		return cal.getTime();
	}

	/** Today at midnight. */
	public static Date getCurrentDate() {
		return truncateDate(new Date());
	}

	/** Now, to the millisecond. */
	public static Date getCurrentTime() {
		return new Date();
	}
}
