package com.branevik.utils.http;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** A cookie jar kept by authority (scheme, host and port): a cookie goes back
 *  only to the authority that set it, until it expires or is replaced. */
public final class AuthorityCookies {
	/** authority -> cookie name -> {value, expiry in ms or 0 for the session} */
	private final HashMap<String, LinkedHashMap<String, Object[]>> jar = new HashMap<String, LinkedHashMap<String, Object[]>>();

	static String key(String scheme, String host, int port) {
		return scheme.toLowerCase(Locale.ROOT) + "://" + host.toLowerCase(Locale.ROOT) + ":" + port;
	}

	/** Keeps the cookie of one Set-Cookie value; Max-Age 0 or a past Expires removes it. */
	public synchronized void store(String scheme, String host, int port, String set_cookie) {
		String[] parts = set_cookie.split(";");
		int eq = parts[0].indexOf('=');
		if (eq <= 0)
			return;
		String name = parts[0].substring(0, eq).trim();
		String value = parts[0].substring(eq + 1).trim();
		long expires = 0;
		for (int x = 1; x < parts.length; x++) {
			String a = parts[x].trim();
			String lower = a.toLowerCase(Locale.ROOT);
			try {
				// Max-Age wins over Expires (RFC 6265 5.3)
				if (lower.startsWith("max-age=")) {
					long s = Long.parseLong(a.substring(8).trim());
					expires = s <= 0 ? -1 : System.currentTimeMillis() + s * 1000;
					break;
				} else if (lower.startsWith("expires=")) {
					expires = ZonedDateTime.parse(a.substring(8).trim().replace('-', ' '), DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss zzz", Locale.US)).toInstant().toEpochMilli();
					if (expires <= System.currentTimeMillis())
						expires = -1;
				}
			} catch (RuntimeException e) {
				// an unreadable date keeps the cookie for the session
			}
		}
		String k = key(scheme, host, port);
		LinkedHashMap<String, Object[]> cookies = jar.get(k);
		if (cookies == null)
			jar.put(k, cookies = new LinkedHashMap<String, Object[]>());
		if (expires < 0)
			cookies.remove(name);
		else
			cookies.put(name, new Object[] { value, expires });
	}

	public synchronized void remove(String scheme, String host, int port, String name) {
		LinkedHashMap<String, Object[]> cookies = jar.get(key(scheme, host, port));
		if (cookies != null)
			cookies.remove(name);
	}

	/** The Cookie header for the authority, or null when it has no live cookie. */
	public synchronized String header(String scheme, String host, int port) {
		LinkedHashMap<String, Object[]> cookies = jar.get(key(scheme, host, port));
		if (cookies == null)
			return null;
		StringBuilder sb = new StringBuilder();
		Iterator<Map.Entry<String, Object[]>> it = cookies.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object[]> e = it.next();
			long expires = (Long) e.getValue()[1];
			if (expires > 0 && expires <= System.currentTimeMillis()) {
				it.remove();
				continue;
			}
			sb.append(sb.length() == 0 ? "" : "; ").append(e.getKey()).append('=').append(e.getValue()[0]);
		}
		return sb.length() == 0 ? null : sb.toString();
	}
}
