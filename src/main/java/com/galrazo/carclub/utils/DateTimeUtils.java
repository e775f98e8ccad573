package com.galrazo.carclub.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time text for lists and detail screens, in the default time zone. Server times are in
 * seconds; callers multiply them by 1000 before passing them here.
 */
public class DateTimeUtils {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	public DateTimeUtils() {
	}

	/** millis formatted with pattern, e.g. "yyyy-MM-dd HH:mm". */
	public static String getTime(long millis, String pattern) {
		return getTime(new Date(millis), pattern);
	}

	/** date formatted with pattern. */
	public static String getTime(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/**
	 * The span from fromMillis to toMillis as {days, hours, minutes, seconds}, each the remainder
	 * after the larger units; 1 day 3 hours 20 minutes gives {1, 3, 20, 0}.
	 */
	public static int[] formatDuring(long fromMillis, long toMillis) {
		long during = toMillis - fromMillis;
		int[] result = new int[4];
		result[0] = (int) (during / DAY);
		result[1] = (int) ((during % DAY) / HOUR);
		result[2] = (int) ((during % HOUR) / MINUTE);
		result[3] = (int) ((during % MINUTE) / 1000L);
		return result;
	}

	/**
	 * A short label for a message time: "HH:mm" today, "昨天 HH:mm" yesterday, "MM-dd HH:mm"
	 * earlier this year and "yyyy-MM-dd HH:mm" before that.
	 */
	public static String getFriendlyDateString(Date date) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);

		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);

		if (isSameDay(now, then)) {
			return getTime(date, "HH:mm");
		}
		if (isSameDay(yesterday, then)) {
			return "昨天 " + getTime(date, "HH:mm");
		}
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
			return getTime(date, "MM-dd HH:mm");
		}
		return getTime(date, "yyyy-MM-dd HH:mm");
	}

	/**
	 * How long ago millis was: "刚刚" under a minute (or in the future), then "N分钟前", "N小时前"
	 * and "N天前" up to a month, and the date "yyyy-MM-dd" after that.
	 */
	public static String describeTime(long millis) {
		long gap = System.currentTimeMillis() - millis;
		if (gap < MINUTE) {
			return "刚刚";
		}
		if (gap < HOUR) {
			return (gap / MINUTE) + "分钟前";
		}
		if (gap < DAY) {
			return (gap / HOUR) + "小时前";
		}
		if (gap < 30 * DAY) {
			return (gap / DAY) + "天前";
		}
		return getTime(millis, "yyyy-MM-dd");
	}

	/** The current time as display text, e.g. for "last refreshed". */
	public static String now() {
		return getTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
	}

	private static boolean isSameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
