package com.weltaria.common.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class EncryptUtil {

	public static final int KEY_LENGTH = 16;

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Encodes text with a fresh random key: Base64 of the key followed by the UTF-8 bytes of text,
	 * each XORed with the key byte at its position modulo KEY_LENGTH.
	 */
	public static String DBT_DynamicEncrypt(String text) {
		byte[] key = new byte[KEY_LENGTH];
		// A new key on every call, so the same text encodes differently each time.
		RANDOM.nextBytes(key);
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[KEY_LENGTH + data.length];
		System.arraycopy(key, 0, out, 0, KEY_LENGTH);
		for (int i = 0; i < data.length; i++) {
			// The key repeats every 16 bytes: the 17th data byte is XORed with key[0] again.
			out[KEY_LENGTH + i] = (byte) (data[i] ^ key[i % KEY_LENGTH]);
		}
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}
}
