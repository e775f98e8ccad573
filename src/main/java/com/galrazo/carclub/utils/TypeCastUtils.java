package com.galrazo.carclub.utils;

/**
 * Conversions used by the MQTT payload codec (MessageEncode / MessageDecode). Integers travel as
 * 4 bytes in network order (big-endian).
 */
public class TypeCastUtils {

	/** value as exactly 4 bytes, most significant first. */
	public static byte[] intToBytes(int value) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) ((value >> 24) & 0xFF);
		bytes[1] = (byte) ((value >> 16) & 0xFF);
		bytes[2] = (byte) ((value >> 8) & 0xFF);
		bytes[3] = (byte) (value & 0xFF);
		return bytes;
	}

	/** Inverse of intToBytes: the first 4 bytes, most significant first. */
	public static int bytesToInt(byte[] bytes) {
		return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16)
				| ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
	}

	/**
	 * Each byte as 8 '0'/'1' characters, most significant bit first; 0x13 gives "00010011".
	 */
	public static String getBinaryStrFromByteArr(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 8);
		for (int i = 0; i < bytes.length; i++) {
			for (int bit = 7; bit >= 0; bit--) {
				sb.append(((bytes[i] >> bit) & 1) == 1 ? '1' : '0');
			}
		}
		return sb.toString();
	}

	/** The byte read as unsigned, 0 to 255. */
	public static int byteToInt(byte b) {
		return b & 0xFF;
	}
}
