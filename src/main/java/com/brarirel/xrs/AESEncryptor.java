/*
 * Text from encrypt can be read back by decrypt only with the same seed; a different seed usually
 * makes doFinal throw on bad padding.
 */
package com.brarirel.xrs;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加解密,密钥由种子的 SHA-256 摘要得到,密文为 Base64 文本(随机 IV 在前)
 */
public class AESEncryptor {

	private static SecretKeySpec getKey(String seed) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		// Keeps 16 of the 32 digest bytes, so the key is AES-128.
		return new SecretKeySpec(digest, 0, 16, "AES");
	}

	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] iv = new byte[16];
		// A fresh IV per call means the same text encrypts differently each time.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, getKey(seed), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(cleartext.getBytes("UTF-8"));
		// Example: 5 bytes of text pad to 16, and adding the 16-byte IV gives 32 bytes, which is
		// 44 Base64 characters.
		byte[] result = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, result, 0, iv.length);
		System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
		return Base64.encodeToString(result, Base64.NO_WRAP);
	}

	public static String decrypt(String seed, String encrypted) throws Exception {
		byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Input that decodes to fewer than 16 bytes throws here.
		cipher.init(Cipher.DECRYPT_MODE, getKey(seed), new IvParameterSpec(data, 0, 16));
		return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
	}
}
