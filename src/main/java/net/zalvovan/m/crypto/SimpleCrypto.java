package net.zalvovan.m.crypto;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SimpleCrypto {
	/**
	 * Encrypts the UTF-8 bytes of the text with the option's transformation, its key and iv
	 * taken as UTF-8 bytes, and returns the cipher text in Base64 without line breaks.
	 */
	public static String encrypt(String plainText, CipherOption option) throws Exception {
		// The part before the first slash names the key algorithm, e.g. AES for
		// "AES/CBC/PKCS5Padding".
		String keyAlgorithm = option.algorithm.split("/")[0];
		Cipher cipher = Cipher.getInstance(option.algorithm);
		// The iv's UTF-8 bytes must match the cipher's block size, which is 16 for AES.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(option.key.getBytes("UTF-8"), keyAlgorithm),
				new IvParameterSpec(option.iv.getBytes("UTF-8")));
		return Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
