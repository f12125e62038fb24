/*
 * Turns a password string into Base64 text and back with AES in CBC mode and PKCS5 padding.
 * encrypt draws a fresh random 16-byte IV, so the same input gives different output on each call.
 * The IV is stored ahead of the cipher text, and decrypt splits it off again. Both directions
 * derive the same key from the class name, so stored values decrypt only while that name is
 * unchanged. Null passes through as null.
 */
package com.welremex.quickbuild.addons.jira.utils;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Keeps the build server passwords stored in the host's property set unreadable at a glance:
 * AES/CBC with a random IV, written as Base64 of IV followed by cipher text. Null stays null.
 */
public class EncryptionUtils {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static final int IV_LENGTH = 16;

	private static SecretKeySpec key() throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(
				EncryptionUtils.class.getName().getBytes(UTF8));
		// SHA-256 yields 32 bytes, and the first 16 form a 128-bit AES key.
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	public static String encrypt(String text) {
		if (text == null)
			return null;
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(text.getBytes(UTF8));
			byte[] result = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, result, 0, iv.length);
			System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
			return Base64.encodeBase64String(result);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	public static String decrypt(String text) {
		if (text == null)
			return null;
		try {
			byte[] data = Base64.decodeBase64(text);
			// At least one byte must follow the 16-byte IV. With padding, real values decode to 32
			// bytes or more.
			if (data.length <= IV_LENGTH)
				throw new IllegalArgumentException("Not an encrypted value");
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF8);
		} catch (GeneralSecurityException e) {
			// A wrong key, corrupt bytes or bad padding all surface as an unchecked
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}
}
