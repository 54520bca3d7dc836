package br.com.telvonex.alarme.utils;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256 under the key given to the constructor. Until an instance exists there is no key,
 * and encrypt throws.
 */
public class Waldemar {

	private static SecretKeySpec secretKey;

	public Waldemar(String key) {
		secretKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");
	}

	public static byte[] encrypt(String text) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(secretKey);
		return mac.doFinal(text.getBytes("UTF-8"));
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}
}
