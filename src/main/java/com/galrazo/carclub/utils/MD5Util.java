package com.galrazo.carclub.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lowercase hex characters.
 */
public class MD5Util {

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	private static MessageDigest getMessageDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to provide MD5.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Digest of the UTF-8 bytes of str. A null str is digested as the empty string (ANDROID_ID can
	 * be null on emulators).
	 */
	public static String getDigest(String str) {
		if (str == null) {
			str = "";
		}
		MessageDigest md = getMessageDigest();
		try {
			md.update(str.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e) {
			md.update(str.getBytes());
		}
		return bufferToHex(md.digest());
	}

	/** Digest of the file's content. */
	public static String getFileMD5String(File file) throws IOException {
		MessageDigest md = getMessageDigest();
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0) {
				md.update(buffer, 0, len);
			}
		}
		finally {
			in.close();
		}
		return bufferToHex(md.digest());
	}

	private static String bufferToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			sb.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0f]);
			sb.append(HEX_DIGITS[bytes[i] & 0x0f]);
		}
		return sb.toString();
	}
}
