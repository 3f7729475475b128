package com.pelralia.iotree.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric cipher with an IV, e.g. new AlgorithmCodec("AES", "CBC/PKCS5Padding"). Returns null
 * when the data, key or IV do not fit.
 */
public class AlgorithmCodec {

	private String algorithm;
	private String transformation;

	public AlgorithmCodec(String algorithm, String modePadding) {
		this.algorithm = algorithm;
		this.transformation = algorithm + "/" + modePadding;
	}

	public byte[] encrypt(byte[] data, byte[] key, byte[] iv) {
		return doFinal(Cipher.ENCRYPT_MODE, data, key, iv);
	}

	public byte[] decrypt(byte[] data, byte[] key, byte[] iv) {
		return doFinal(Cipher.DECRYPT_MODE, data, key, iv);
	}

	private byte[] doFinal(int mode, byte[] data, byte[] key, byte[] iv) {
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(mode, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}
}
