package net.zalvovan.m.crypto;

/**
 * Cipher transformation with the key and iv it uses, both given as text.
 */
public class CipherOption {
	String algorithm;
	/**
	 * Its UTF-8 bytes are the key, so their length must suit the algorithm.
	 */
	String key;
	String iv;
	
	public CipherOption(String algorithm, String key, String iv) {
		this.algorithm = algorithm;
		this.key = key;
		this.iv = iv;
	}
}
