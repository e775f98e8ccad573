package com.galrazo.carclub.utils;

import android.util.Base64;

/**
 * Base64 text for values kept in preferences and database columns, written on one line.
 */
public class Base64Utils {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String str) {
		return Base64.decode(str, Base64.NO_WRAP);
	}
}
