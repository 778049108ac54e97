/*
 * Generates, checks and hashes bearer tokens. newId and newSecret draw from one shared
 * SecureRandom, format joins the two parts, and parse splits a presented token and rejects any
 * malformed shape. hash gives the lowercase hex SHA-256 of a secret, and sameHash compares two
 * hashes with MessageDigest.isEqual.
 */
package com.branevik.rbac;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

/* Tokens of the form cft_<id>.<secret>: a 12-character id and a url-safe Base64 secret. */
public class TokenCodec {
	public static final String PREFIX = "cft_";
	static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	static final SecureRandom random = new SecureRandom();

	public static String newId(){
		StringBuffer sb = new StringBuffer();
		int x = 0;
		while (x < 12){
			sb.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
			x++;
		}
		return(sb.toString());
	}
	public static String newSecret(){
		// 32 random bytes encode to 43 Base64 characters without padding, so a fresh token's part
		// after the prefix is 12 + 1 + 43 = 56 characters.
		byte[] b = new byte[32];
		random.nextBytes(b);
		return(Base64.getUrlEncoder().withoutPadding().encodeToString(b));
	}
	public static String format(String id, String secret){
		return(PREFIX + id + "." + secret);
	}
	/* Returns {id, secret}, or null when the presented string is not a valid-shaped token. */
	public static String[] parse(String token){
		if (token == null) return(null);
		token = token.trim();
		if (!token.startsWith(PREFIX)) return(null);
		String rest = token.substring(PREFIX.length());
		int dot = rest.indexOf('.');
		// The dot must sit at index 12, so the id is exactly 12 characters. A minimum of 14 leaves
		// at least one secret character, and the limit of 100 caps the secret at 87.
		if (dot != 12 || rest.length() < 14 || rest.length() > 100) return(null);
		String id = rest.substring(0, dot), secret = rest.substring(dot + 1);
		int x = 0;
		while (x < id.length()){
			if (ID_CHARS.indexOf(id.charAt(x)) < 0) return(null);
			x++;
		}
		x = 0;
		while (x < secret.length()){
			char c = secret.charAt(x);
			// Only the url-safe Base64 alphabet is accepted, so '=' padding and '+' or '/' are
			// rejected.
			if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_')) return(null);
			x++;
		}
		return(new String[]{id, secret});
	}
	public static String hash(String secret){
		try {
			byte[] b = MessageDigest.getInstance("SHA-256").digest(secret.getBytes("UTF8"));
			StringBuffer sb = new StringBuffer();
			int x = 0;
			while (x < b.length){
				// OR-ing with 0x100 forces three hex digits, and dropping the first one zero-pads
				// each byte: 0x0a gives "10a", which becomes "0a".
				sb.append(Integer.toHexString((b[x] & 0xff) | 0x100).substring(1));
				x++;
			}
			return(sb.toString());
		} catch (Exception e){
			throw new RuntimeException(e);
		}
	}
	public static boolean sameHash(String a, String b){
		if (a == null || b == null) return(false);
		try {
			return(MessageDigest.isEqual(a.getBytes("UTF8"), b.getBytes("UTF8")));
		} catch (Exception e){
			return(false);
		}
	}
}
