package com.galrazo.carclub.utils;

/**
 * Small text helpers for display and URLs.
 */
public class StringUtils {

	/** True when str holds a value: not null and not empty. */
	public static boolean notNullEmpty(String str) {
		return str != null && str.length() > 0;
	}

	/**
	 * Count text for comments and likes. Up to 9999 the number itself; from 10000 on, tens of
	 * thousands with one decimal, e.g. 12345 gives "1.2万".
	 */
	public static String getForamttedScoreNumber(int number) {
		if (number < 10000) {
			return String.valueOf(number);
		}
		int tenth = number / 1000;
		if (tenth % 10 == 0) {
			return (tenth / 10) + "万";
		}
		return (tenth / 10) + "." + (tenth % 10) + "万";
	}

	/** The same address with an https scheme turned into http; other input is unchanged. */
	public static String getHttpFromHttps(String url) {
		if (url != null && url.regionMatches(true, 0, "https://", 0, 8)) {
			return "http://" + url.substring(8);
		}
		return url;
	}

	/**
	 * The medium-size avatar. The server hands out one avatar URL that serves every size, so the
	 * URL is used as it is.
	 */
	public static String getMediumAvator(String url) {
		return url;
	}

	/** The large avatar; the same URL, as for getMediumAvator. */
	public static String getBigAvator(String url) {
		return url;
	}
}
