package branevik.handlers;

import java.util.Properties;

// Trusted browsers and addresses that may skip the 2FA prompt, stored on the user as a
// JSON list in the otp_remembered property.
public class RememberedDevices {
	public static final String KEY = "otp_remembered";
	public static final String COOKIE = "CrushRemember2FA";
	public static final int MAX = 20;

	// Days a remembered device stays trusted; 0 means the feature is off.
	public static long days(Properties user) {
		try {
			// A missing or non-numeric value gives 0. Callers treat anything at or below 0 as off.
			return Long.parseLong(user.getProperty("otp_auth_valid_for_days", "0").trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static String sha256(String s) {
		try {
			byte[] h = java.security.MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF8"));
			StringBuffer sb = new StringBuffer();
			for(int x = 0; x < h.length; x++) {
				// 32 digest bytes give 64 lowercase hex characters. Any failure returns "".
				sb.append(String.format("%02x", h[x] & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	// A short fingerprint of the password; entries made under another password no longer count.
	static String pwMark(Properties user) {
		String p = user == null ? "" : user.getProperty("password", "");
		// Keeps 16 hex characters (64 bits). Changing the password changes the mark, so good()
		// rejects every older entry. An empty password gives "".
		return p.equals("") ? "" : sha256("otp_remembered:" + p).substring(0, 16);
	}

	public static java.util.Vector list(Properties user) {
		java.util.Vector v = new java.util.Vector();
		String json = user == null ? "" : user.getProperty(KEY, "").trim();
		// Empty or non-array text gives an empty list. A parse error is logged and whatever was
		// collected is returned.
		if(!json.startsWith("[")) return v;
		try {
			Object o = branevik.licensing.core.Json.parse(json);
			if(!(o instanceof java.util.List)) return v;
			java.util.List l = (java.util.List)o;
			for(int x = 0; x < l.size(); x++) {
				if(l.get(x) instanceof java.util.Map) {
					java.util.Map m = (java.util.Map)l.get(x);
					Properties p = new Properties();
					java.util.Iterator it = m.keySet().iterator();
					while(it.hasNext()) {
						Object k = it.next();
						// Non-map items and null values are skipped. Every value is stored as a
						// string.
						if(m.get(k) != null) p.put(String.valueOf(k), String.valueOf(m.get(k)));
					}
					v.addElement(p);
				}
			}
		} catch (Exception e) {
			Log.log("LOGIN", 1, e);
		}
		return v;
	}

	static String toJson(java.util.Vector v) {
		java.util.List l = new java.util.ArrayList();
		for(int x = 0; x < v.size(); x++) {
			l.add(new java.util.LinkedHashMap((Properties)v.elementAt(x)));
		}
		return branevik.licensing.core.Json.write(l);
	}

	static boolean good(Properties e, Properties user) {
		try {
			// A missing or unparsable expiry counts as expired.
			if(Long.parseLong(e.getProperty("expires", "0")) < System.currentTimeMillis()) return false;
		} catch (Exception ex) {
			return false;
		}
		return e.getProperty("pw", "").equals(pwMark(user));
	}

	// A browser is known when the hash of its cookie token matches a live entry.
	public static boolean browserKnown(String serverGroup, String user_name, Properties user, String token) {
		// Only the SHA-256 of the token is stored, never the token itself.
		if(token == null || token.length() < 20 || days(user) <= 0) return false;
		String hash = sha256(token);
		java.util.Vector v = list(user);
		for(int x = 0; x < v.size(); x++) {
			Properties e = (Properties)v.elementAt(x);
			if(e.getProperty("kind", "").equals("browser") && e.getProperty("hash", "").equals(hash) && good(e, user)) {
				// Each successful check rewrites the user record to update last_used.
				touch(serverGroup, user_name, user, e.getProperty("id"));
				return true;
			}
		}
		return false;
	}

	// Remembering by IP address; an address can be shared, so it identifies less than a browser token.
	public static boolean addressKnown(String serverGroup, String user_name, Properties user, String ip) {
		if(ip == null || ip.equals("") || days(user) <= 0) return false;
		java.util.Vector v = list(user);
		for(int x = 0; x < v.size(); x++) {
			Properties e = (Properties)v.elementAt(x);
			if(e.getProperty("kind", "").equals("address") && e.getProperty("ip", "").equals(ip) && good(e, user)) {
				touch(serverGroup, user_name, user, e.getProperty("id"));
				return true;
			}
		}
		return false;
	}

	// Records when an entry was last used.
	static void touch(String serverGroup, String user_name, Properties sessionUser, String id) {
		final String now = "" + System.currentTimeMillis();
		change(serverGroup, user_name, sessionUser, new Change() { public boolean apply(java.util.Vector v, Properties user) {
			for(int x = 0; x < v.size(); x++) {
				Properties e = (Properties)v.elementAt(x);
				if(e.getProperty("id", "").equals(id)) {
					e.put("last_used", now);
					return true;
				}
			}
			return false;
		}});
	}

	////////////////////////// enrolling and removing

	// Enrolling a browser returns its token, or null when it could not be saved.
	public static String addBrowser(String serverGroup, String user_name, Properties sessionUser, String ip, String userAgent, String given) {
		// A given token is reused only if it is 40 to 64 URL-safe characters. Otherwise 32 random
		// bytes give a 43-character token.
		String token = given != null && given.matches("[A-Za-z0-9_-]{40,64}") ? given : null;
		if(token == null) {
			byte[] b = new byte[32];
			Common.rn.nextBytes(b);
			token = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
		}
		Properties e = entry("browser", sessionUser, ip);
		e.put("hash", sha256(token));
		e.put("label", label(userAgent));
		return add(serverGroup, user_name, sessionUser, e) ? token : null;
	}

	public static void addAddress(String serverGroup, String user_name, Properties sessionUser, String ip) {
		Properties e = entry("address", sessionUser, ip);
		e.put("label", ip);
		add(serverGroup, user_name, sessionUser, e);
	}

	static Properties entry(String kind, Properties user, String ip) {
		Properties e = new Properties();
		byte[] b = new byte[9];
		Common.rn.nextBytes(b);
		// 9 bytes encode to exactly 12 characters, with no padding.
		e.put("id", java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b));
		e.put("kind", kind);
		e.put("ip", ip == null ? "" : ip);
		long now = System.currentTimeMillis();
		e.put("created", "" + now);
		e.put("last_used", "" + now);
		// 30 days is 2,592,000,000 ms ahead. The 24L keeps the product in long arithmetic.
		e.put("expires", "" + (now + days(user) * 24L * 60L * 60L * 1000L));
		e.put("pw", pwMark(user));
		return e;
	}

	static boolean add(String serverGroup, String user_name, Properties sessionUser, final Properties e) {
		return change(serverGroup, user_name, sessionUser, new Change() { public boolean apply(java.util.Vector v, Properties user) {
			// Prune in the same write so expired entries do not pile up, and drop any
			// previous entry for the same browser/address so re-enrolling does not stack.
			for(int x = v.size() - 1; x >= 0; x--) {
				Properties old = (Properties)v.elementAt(x);
				if(!good(old, user)
						|| (e.getProperty("kind").equals("address") && old.getProperty("kind", "").equals("address")
							&& old.getProperty("ip", "").equals(e.getProperty("ip")))
						|| (e.getProperty("kind").equals("browser") && old.getProperty("hash", "").equals(e.getProperty("hash")))) {
					v.removeElementAt(x);
				}
			}
			// The mark is recomputed from the stored user rather than the session copy used in
			// entry().
			e.put("pw", pwMark(user));
			v.addElement(e);
			// Keep only the newest MAX entries.
			while(v.size() > MAX) v.removeElementAt(0);
			return true;
		}});
	}

	public static boolean forgetAll(String serverGroup, String user_name, Properties sessionUser, final String keepToken) {
		// With no token every entry goes. Otherwise only browser entries with that hash stay, and
		// address entries, which have no hash, are all removed.
		final String keep = keepToken == null || keepToken.equals("") ? null : sha256(keepToken);
		return change(serverGroup, user_name, sessionUser, new Change() { public boolean apply(java.util.Vector v, Properties user) {
			for(int x = v.size() - 1; x >= 0; x--) {
				Properties e = (Properties)v.elementAt(x);
				if(keep == null || !keep.equals(e.getProperty("hash", ""))) v.removeElementAt(x);
			}
			return true;
		}});
	}

	static interface Change { boolean apply(java.util.Vector v, Properties user); }

	static boolean change(String serverGroup, String user_name, Properties sessionUser, final Change change) {
		// In DMZ mode nothing is written and false is returned, so addBrowser gives null.
		if(com.branevik.client.Common.dmz_mode) return false;
		final String[] written = new String[] { null };
		boolean ok = UserTools.ut.change_user(serverGroup, user_name, new java.util.function.Predicate<Properties>() { public boolean test(Properties user) {
			java.util.Vector v = list(user);
			// When apply returns false, written stays null and the session copy is left unchanged.
			if(!change.apply(v, user)) return false;
			written[0] = toJson(v);
			user.put(KEY, written[0]);
			return true;
		}}, true, true);
		if(ok && sessionUser != null && written[0] != null) {
			// Keep the session's copy in step with the stored user.
			sessionUser.put(KEY, written[0]);
		}
		return ok;
	}

	// The live entries for display, without the token hashes; "this" marks the caller's own browser.
	public static String publicJson(Properties user, String thisToken) {
		String mine = thisToken == null || thisToken.equals("") ? "" : sha256(thisToken);
		java.util.List l = new java.util.ArrayList();
		java.util.Vector v = list(user);
		for(int x = 0; x < v.size(); x++) {
			Properties e = (Properties)v.elementAt(x);
			if(!good(e, user)) continue;
			java.util.LinkedHashMap m = new java.util.LinkedHashMap();
			String[] keys = {"id", "kind", "ip", "label", "created", "last_used", "expires"};
			for(int k = 0; k < keys.length; k++) m.put(keys[k], e.getProperty(keys[k], ""));
			m.put("this", !mine.equals("") && mine.equals(e.getProperty("hash", "")));
			l.add(m);
		}
		return branevik.licensing.core.Json.write(l);
	}

	static String label(String ua) {
		if(ua == null) ua = "";
		// The order matters: iPhone agents also contain "Mac OS X", Android agents contain
		// "Linux", Edge agents contain "Chrome/", and Chrome agents contain "Safari/".
		String os = ua.indexOf("iPhone") >= 0 || ua.indexOf("iPad") >= 0 ? "iPhone or iPad"
			: ua.indexOf("Android") >= 0 ? "Android"
			: ua.indexOf("Mac OS X") >= 0 ? "Mac"
			: ua.indexOf("Windows") >= 0 ? "Windows"
			: ua.indexOf("Linux") >= 0 ? "Linux"
			: "";
		String br = ua.indexOf("Edg/") >= 0 ? "Edge"
			: ua.indexOf("Firefox/") >= 0 ? "Firefox"
			: ua.indexOf("Chrome/") >= 0 ? "Chrome"
			: ua.indexOf("Safari/") >= 0 ? "Safari"
			: "";
		String s = br + (br.equals("") || os.equals("") ? "" : " on ") + os;
		// The result is "Chrome on Windows", a single part alone, or "A browser" when nothing
		// matches.
		return s.equals("") ? "A browser" : s;
	}

	// An empty list from the admin clears the entries; anything else keeps the stored list,
	// so no entries are written from outside.
	public static void adminSave(Properties new_user, Properties stored) {
		if(new_user == null || !new_user.containsKey(KEY)) return;
		String sent = new_user.getProperty(KEY, "").trim();
		if(sent.equals("[]") || sent.equals("")) {
			new_user.put(KEY, "");
		} else {
			// With no stored user the property is blanked.
			new_user.put(KEY, stored == null ? "" : stored.getProperty(KEY, ""));
		}
	}
}
