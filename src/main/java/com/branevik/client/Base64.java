package com.branevik.client;

/** Base64 text of bytes, and bytes of Base64 text (line breaks and spaces in it are skipped). */
public class Base64 {
	public static String encodeBytes(byte[] b) {
		return java.util.Base64.getEncoder().encodeToString(b);
	}

	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s.replace(' ', '+'));
	}
}
