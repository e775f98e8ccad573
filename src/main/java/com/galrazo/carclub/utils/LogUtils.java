package com.galrazo.carclub.utils;

import android.util.Log;

import com.galrazo.carclub.BuildConfig;

/**
 * android.util.Log with the same level letters, silent in release builds (responses logged here
 * may hold tokens) and tolerant of a null message.
 */
public class LogUtils {

	private static final boolean ENABLED = BuildConfig.DEBUG;

	public static void d(String tag, String msg) {
		if (ENABLED) Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		if (ENABLED) Log.e(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (ENABLED) Log.i(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		if (ENABLED) Log.v(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		if (ENABLED) Log.w(tag, String.valueOf(msg));
	}
}
