package com.galrazo.carclub.utils;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Triple-DES in ECB mode with PKCS5 padding under the app's fixed key. Protects the stored login
 * and some database fields; des3EncodeECB and ees3DecodeECB are inverses of each other.
 */
public class DesSecurity {

	private static final String ALGORITHM = "DESede";
	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

	/** 24 bytes: three DES keys. */
	private static final byte[] KEY = "CarClub@galrazo#2015$key".getBytes();

	private static Key getKey() throws Exception {
		DESedeKeySpec spec = new DESedeKeySpec(KEY);
		SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);
		return factory.generateSecret(spec);
	}

	/** Encrypts data with the app key. */
	public static byte[] des3EncodeECB(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey());
		return cipher.doFinal(data);
	}

	/** Decrypts what des3EncodeECB produced. */
	public static byte[] ees3DecodeECB(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getKey());
		return cipher.doFinal(data);
	}
}
