/*
 * Expands placeholders in a line of text from the user's properties, the session's properties and
 * the local vars. `expand` first asks `needsHost` whether the line mentions anything only the host
 * can render. If so and a host is attached, it sends the whole line in one `Svc.call` and returns
 * that reply. Otherwise it runs two passes, the first over %name% tokens and the second over
 * {name} tokens. Each pass fills server messages, ldap and user values, fixed named variables and
 * group chains, then the `<SPACE>`, `<URL>` and `<REVERSE_IP>` wrappers. `serverInfo` and
 * `customData` take the caller's own tags and always return inert values.
 */
package com.branevik.job.svc;

import com.branevik.client.Common;
import com.branevik.job.link.Values;

import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Variable expansion of %vars% and {vars} over caller-supplied user and
 * session values and the local vars. Lines that need the host are sent to it
 * in one call when a host is attached.
 */
public final class Vars {
	
	private Vars() {}
	
	static final String[] ADMIN_SITE = {"(CONNECT)", "(SERVER_VIEW)", "(SERVER_EDIT)", "(PREF_VIEW)", "(PREF_EDIT)", "(JOB_EDIT)"};
	static final String[] ADMIN_VARS = {"users_connected", "last_login_date_time", "last_login_ip", "last_login_user", "failed_logins", "successful_logins", "total_logins", "downloaded_files", "uploaded_files", "bytes_received", "bytes_sent", "total_bytes", "max_server_download_speed", "max_server_upload_speed", "current_server_downloading_count", "current_server_uploading_count", "current_download_speed", "current_upload_speed", "max_users", "ip", "beep_connect", "deny_reserved_ports", "deny_fxp", "about_info", "version_info", "start_time", "thread_count", "free_memory", "thread_dump", "heap_dump", "working_dir", "global_", "customData_", "ban", "kick"};
	
	// ----- the expander's engine-local property helpers -----
	
	static String uSG(Properties p, String key) {
		// A null property set reads as empty, so every getter below can take the session or user
		// without checking it first.
		return (p == null) ? "" : p.getProperty(key, "");
	}
	
	/**
	 * Any missing or non-numeric value gives 0. A missing key reads as "", which fails to parse,
	 * so for example "abc" or an absent key both return 0.
	 */
	static long uLG(Properties p, String key) {
		try {
			return Long.parseLong(uSG(p, key));
		} catch (Exception e) {
			return 0;
		}
	}
	
	static int uIG(Properties p, String key) {
		try {
			return Integer.parseInt(uSG(p, key));
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Only the text "true" in any case counts as true. "yes" or "1" give false.
	 */
	static boolean uBG(Properties p, String key) {
		return uSG(p, key).toLowerCase().equals("true");
	}
	
	static String inertIf(String val, boolean inert) {
		return inert ? Common.inertValue(val) : val;
	}
	
	/**
	 * A null key is treated as secret. A leading "user_" is dropped before matching, so
	 * "user_password" reduces to "password", contains "pass" and returns true.
	 */
	static boolean isSecretUserKey(String key) {
		if (key == null) return true;
		key = key.toLowerCase();
		if (key.startsWith("user_"))
			key = key.substring("user_".length());
		if (key.indexOf("pass") >= 0) return true;
		if (key.indexOf("salt") >= 0) return true;
		if (key.indexOf("secret") >= 0) return true;
		if (key.indexOf("encryptionkey") >= 0) return true;
		if (key.indexOf("decryptionkey") >= 0) return true;
		if (key.indexOf("privatekey") >= 0) return true;
		return false;
	}
	
	/**
	 * A key beginning with "META_" in any case is never treated as legacy. Others are legacy only
	 * when meta-only mode is on and the key was submitted by the user into the session.
	 */
	static boolean legacyUserValueKey(Properties user_info, String key) {
		return Common.userValuesMetaOnly()
				&& Common.isUserSubmittedSessionKey(user_info, key)
				&& !key.toUpperCase().startsWith("META_");
	}
	
	/**
	 * Matches when the site text contains any of the flags, for example "(CONNECT)(USER_EDIT)"
	 * contains "(CONNECT)".
	 */
	static boolean adminSite(String site) {
		for (String s : ADMIN_SITE) {
			if (site.indexOf(s) >= 0) return true;
		}
		return false;
	}
	
	/** Whether rendering this line needs the host at all, judged against
	 * the calling user's own site flags so an unprivileged line never pays one. */
	static boolean needsHost(String in_str, String site) {
		// <LIST>, <FREESPACE> and <SOUND> always need the host
		if (in_str.indexOf("<LIST>") >= 0) return true;
		if (in_str.indexOf("<FREESPACE>") >= 0) return true;
		if (in_str.indexOf("<SOUND>") >= 0) return true;
		if (in_str.indexOf("tunnels") >= 0) return true;
		// Admin variables count only for admin sites. Matching is by plain substring, so for such
		// a site a line containing "ip" anywhere, as in "zip", needs the host.
		if (!adminSite(site)) return false;
		for (String v : ADMIN_VARS) {
			if (in_str.indexOf(v) >= 0) return true;
		}
		return false;
	}
	
	/** Expand %vars% and {vars} over one line of text. */
	public static String expand(String in_str, Properties user, Properties user_info, boolean inert) {
		if (in_str == null) return null;
		// Returns early when no character that could start a token or a wrapper tag is present.
		if (in_str.indexOf('%') < 0 && in_str.indexOf('{') < 0 && in_str.indexOf('}') < 0 && in_str.indexOf('<') < 0) return in_str;
		// The site comes from the user first and falls back to the session when the user has none.
		String site = (user == null) ? "" : user.getProperty("site", "");
		if (site.equals("") && user_info != null)
			site = user_info.getProperty("site", "");
		if (needsHost(in_str, site) && Svc.attached()) {
			// One round trip for the whole line
			Object r = Svc.call("vars", "expand_host",
					Values.of("line", in_str,
							"user", Svc.plain(user),
							"user_info", Svc.plain(user_info),
							"inert", inert));
			// A null reply leaves the line unchanged.
			return (r == null) ? in_str : String.valueOf(r);
		}
		// Local expansion only; from here on nothing goes to the host.
		Properties vars = Svc.vars();
		String open_tag = "%";
		String close_tag = "%";
		try {
			// Pass 0 uses % delimiters; the tags switch to { and } at the end of the loop, so pass
			// 1 repeats the same steps for {name} tokens.
			for (int pass = 0; pass < 2; pass++) {
				if (in_str.indexOf(open_tag) >= 0)
					in_str = serverMessages(in_str, vars);
				int ldap_from = 0;
				// Runs in pass 0 only. For "%ldap_mail%" the delimiters are stripped and
				// "ldap_mail" is looked up in the user, with an absent key giving "".
				while (pass == 0 && in_str.indexOf(open_tag + "ldap_", ldap_from) >= 0) { // server %ldap_xyz123% variables
					int at = in_str.indexOf(open_tag + "ldap_", ldap_from);
					int end = in_str.indexOf(close_tag, at + 1);
					if (end < 0) break;
					String key = in_str.substring(at, end + 1);
					String val = inertIf(uSG(user, key.substring(1, key.length() - 1)), inert);
					if (val == null) val = "";
					in_str = in_str.substring(0, at) + val + in_str.substring(end + 1);
					// Searching resumes after the inserted value, so a value that itself holds
					// "%ldap_" is not expanded again.
					ldap_from = at + val.length();
				}
				String user_var = "user_";
				if (in_str.indexOf(open_tag + user_var) >= 0) {
					int loc = in_str.indexOf(open_tag + user_var);
					while (loc >= 0) { // User %Variables%
						int end = in_str.indexOf(close_tag, loc + 1);
						if (end < 0) break;
						// For "%user_email%" the key is "%user_email%", user_key is "email" and
						// user_key2 is "user_email".
						String key = in_str.substring(loc, end + 1);
						String user_key = key.substring((open_tag + user_var).length(), key.length() - 1);
						String user_key2 = user_var + user_key;
						// "%user_sfv%" and "%user_user_sfv%" are read as the md5 value. Every
						// "CRC32" in the line becomes the configured hash algorithm, or MD5 if
						// none is set.
						if (user_key.equals("user_sfv") || user_key2.equals("user_sfv")) { // handle case of using shafv or just sfv
							if (user_key.equals("user_sfv")) user_key = "user_md5";
							if (user_key2.equals("user_sfv")) user_key2 = "user_md5";
							String algo = vars.getProperty("hash_algorithm", "").trim().toUpperCase();
							if (algo.isEmpty())	algo = "MD5"; // default
							String before = in_str.substring(0, loc).replaceAll("CRC32", algo);
							in_str = before + in_str.substring(loc).replaceAll("CRC32", algo);
							// Replacing text before the token can change its length, so the
							// position is re-pointed at the token's new start.
							loc = before.length();
						}
						String val = null;
						// Secret keys are never filled; their tokens stay in the line as written.
						if (!isSecretUserKey(user_key2)) {
							// Lookup order is user by short key, then session by short key unless
							// it is legacy, then user by prefixed key, then session by prefixed
							// key.
							if (user != null && user.containsKey(user_key)) val = uSG(user, user_key);
							else if (user_info != null && user_info.containsKey(user_key) && !legacyUserValueKey(user_info, user_key)) val = uSG(user_info, user_key);
							else if (user != null && user.containsKey(user_key2)) val = uSG(user, user_key2);
							else if (user_info != null && user_info.containsKey(user_key2) && !legacyUserValueKey(user_info, user_key2)) val = uSG(user_info, user_key2);
							else if (user_key2.equalsIgnoreCase("user_dir") && user_info != null) { // on screen current location
								// If `root_dir` is "/home/bob/" and current_dir is
								// "/home/bob/docs/", the prefix check ignores case and
								// `substring(9)` keeps "/docs/", so the leading slash survives.
								String cd = user_info.getProperty("current_dir", "/");
								if (cd != null && user != null)
									if (!user.getProperty("root_dir","").isEmpty() && cd.toUpperCase().startsWith(user.getProperty("root_dir","").toUpperCase()))
										cd = cd.substring(user.getProperty("root_dir").length() - 1);
								val = cd;
							}
						}
						if (val != null) {
							val = inertIf(val, inert);
							in_str = in_str.substring(0, loc) + val + in_str.substring(loc + key.length());
							// Skipping past the inserted value stops a value containing "%user_"
							// from being expanded in turn.
							loc += val.length();
						} else {
							// An unresolved token is stepped over by one character, so the search
							// moves on to the next one and the loop ends.
							loc++;
						}
						loc = in_str.indexOf(open_tag + user_var, loc);
					}
				}
				if (in_str.indexOf(open_tag + "beep" + close_tag) >= 0) // beep
					in_str = Common.replace_str(in_str, open_tag + "beep" + close_tag, inertIf("", inert));
				if (in_str.indexOf(open_tag + "hostname" + close_tag) >= 0) // host name
					in_str = Common.replace_str(in_str, open_tag + "hostname" + close_tag, inertIf(vars.getProperty("hostname", System.getProperty("crushmft.hostname", "")), inert));
				if (in_str.indexOf(open_tag + "server_time_date" + close_tag) >= 0) // server date and time
					in_str = Common.replace_str(in_str, open_tag + "server_time_date" + close_tag, inertIf("" + new Date().toString(), inert));
				if (in_str.indexOf(open_tag + "login_number" + close_tag) >= 0) // login number
					in_str = Common.replace_str(in_str, open_tag + "login_number" + close_tag, inertIf("" + uSG(user_info, "user_number"), inert));
				if (in_str.indexOf(open_tag + "user_password" + close_tag) >= 0) // user's password BE warned
					in_str = Common.replace_str(in_str, open_tag + "user_password" + close_tag, inertIf("" + uSG(user_info, "current_password"), inert));
				if (in_str.indexOf(open_tag + "user_name" + close_tag) >= 0) // user's Username
					in_str = Common.replace_str(in_str, open_tag + "user_name" + close_tag, inertIf("" + uSG(user, "username"), inert));
				if (in_str.indexOf(open_tag + "username" + close_tag) >= 0) // user's Username
					in_str = Common.replace_str(in_str, open_tag + "username" + close_tag, inertIf("" + uSG(user, "username"), inert));
				if (in_str.indexOf(open_tag + "user_anonymous_password" + close_tag) >= 0) { // user's Anonymous password BE warned
					String anon_pass = "";
					if (uSG(user_info, "user_name").equalsIgnoreCase("anonymous")) {
						anon_pass = "" + uSG(user_info, "current_password");
					}
					in_str = Common.replace_str(in_str, open_tag + "user_anonymous_password" + close_tag, inertIf(anon_pass, inert));
				}
				if (in_str.indexOf(open_tag + "user_current_dir" + close_tag) >= 0) { // user's current directory
					in_str = Common.replace_str(in_str, open_tag + "user_current_dir" + close_tag, inertIf("" + uSG(user_info, "current_dir"), inert));
				}
				if (in_str.indexOf(open_tag + "user_sessionid" + close_tag) >= 0) // the user's current unique session id number
					in_str = Common.replace_str(in_str, open_tag + "user_sessionid" + close_tag, inertIf("" + uSG(user_info, "CrushAuth"), inert));
				if (in_str.indexOf(open_tag + "user_site_commands_text" + close_tag) >= 0) // the user's text commands
					in_str = Common.replace_str(in_str, open_tag + "user_site_commands_text" + close_tag, inertIf("" + uSG(user, "site"), inert));
				// Needs a session, because the text is also stored back into it as
				// `last_time_remaining`.
				if (in_str.indexOf(open_tag + "user_time_remaining" + close_tag) >= 0 && user_info != null) { // time remaining
					String time_str = uLG(user_info, "seconds_remaining") + " secs";
					if (uLG(user_info, "seconds_remaining") == 0) time_str = "<None Active>";
					// Only values above 60 are split. For 125 the result is 125/60 = 2 and 125-120
					// = 5, giving "2min, 5 secs". A value of exactly 60 stays "60 secs", and 0
					// shows "<None Active>".
					if (uLG(user_info, "seconds_remaining") > 60) time_str = (uLG(user_info, "seconds_remaining") / 60) + "min, " + (uLG(user_info, "seconds_remaining") - (uLG(user_info, "seconds_remaining") / 60) * 60) + " secs";
					in_str = Common.replace_str(in_str, open_tag + "user_time_remaining" + close_tag, inertIf(time_str, inert));
					user_info.put("last_time_remaining", time_str);
				}
				if (in_str.indexOf(open_tag + "user_paused" + close_tag) >= 0) // user's pause flag
					in_str = Common.replace_str(in_str, open_tag + "user_paused" + close_tag, inertIf("" + (uBG(user_info, "pause_now") ? "!PAUSED!" : ""), inert));
				// The file length minus the bytes sent since the transfer began, for example 1000
				// - (700 - 200) = 500.
				if (in_str.indexOf(open_tag + "user_bytes_remaining" + close_tag) >= 0) // bytes left in the current transfer
					in_str = Common.replace_str(in_str, open_tag + "user_bytes_remaining" + close_tag, inertIf("" + (uLG(user_info, "file_length") - (uLG(user_info, "bytes_sent") - uLG(user_info, "start_transfer_byte_amount"))), inert));
				if (in_str.indexOf(open_tag + "user_pasv_port" + close_tag) >= 0) // user's last passive port
					in_str = Common.replace_str(in_str, open_tag + "user_pasv_port" + close_tag, inertIf("" + uIG(user_info, "PASV_port"), inert));
				if (in_str.indexOf(open_tag + "user_ratio" + close_tag) >= 0) // user's ratio
					in_str = Common.replace_str(in_str, open_tag + "user_ratio" + close_tag, inertIf(uSG(user, "ratio") + " to 1", inert));
				if (in_str.indexOf(open_tag + "user_perm_ratio" + close_tag) >= 0) // perm_ratio enabled
					in_str = Common.replace_str(in_str, open_tag + "user_perm_ratio" + close_tag, inertIf("" + (uBG(user, "perm_ratio") ? "Yes" : "No"), inert));
				if (in_str.indexOf(open_tag + "user_reverse_ip" + close_tag) >= 0) // Reverse IP lookup to get host name. Might take time.
					in_str = Common.replace_str(in_str, open_tag + "user_reverse_ip" + close_tag, inertIf(InetAddress.getByName(uSG(user, "user_ip")).getHostName(), inert));
				// Group tokens are filled only for a user holding an inheritance chain and whose
				// site includes `(USER_EDIT)`.
				if (user != null && user.get("ichain") instanceof Vector && site.indexOf("(USER_EDIT)") >= 0) {
					if (in_str.indexOf("group") >= 0 || in_str.indexOf("inheritance") >= 0) {
						Vector ichain = (Vector) user.get("ichain");
						for (int x = 0; x < ichain.size(); x++) {
							// "%0group%" and "%0inheritance%" map index 0 to the first chain
							// entry.
							in_str = Common.replace_str(in_str, open_tag + x + "group" + close_tag, inertIf("" + ichain.elementAt(x), inert));
							in_str = Common.replace_str(in_str, open_tag + x + "inheritance" + close_tag, inertIf("" + ichain.elementAt(x), inert));
						}
						for (int x = ichain.size() - 1; x >= 0; x--) {
							// "%group0%" and "%inheritance0%" also map index 0 to the first entry.
							// The closing tag keeps "%group1%" from matching inside "%group10%".
							in_str = Common.replace_str(in_str, open_tag + "group" + x + close_tag, inertIf("" + ichain.elementAt(x), inert));
							in_str = Common.replace_str(in_str, open_tag + "inheritance" + x + close_tag, inertIf("" + ichain.elementAt(x), inert));
						}
					}
				}
				// These wrappers run in both passes; a wrapper handled in pass 0 has no tag left
				// for pass 1.
				if (in_str.indexOf("<SPACE>") >= 0) in_str = spaceEncode(in_str, inert); // spaces to %20
				if (in_str.indexOf("<URL>") >= 0) in_str = urlEncoder(in_str, inert); // get URL and url_encode it
				if (in_str.indexOf("<REVERSE_IP>") >= 0) in_str = reverseIp(in_str, inert); // reverse IP lookup on an IP value
				open_tag = "{";
				close_tag = "}";
			}
			return in_str;
		} catch (Exception e) {
			// On any failure the error is logged and the partly expanded line is returned.
			Common.log("SERVER", 2, e);
		}
		return in_str;
	}
	
	static String serverMessages(String in_str, Properties vars) {
		// Replace %messages% if there are any...
		Object m = vars.get("messages");
		// Without a messages set the line comes back unchanged.
		if (!(m instanceof Properties)) return in_str;
		Properties ui_com = (Properties) m;
		Enumeration keys = ui_com.keys();
		while (keys.hasMoreElements()) {
			String cur = keys.nextElement().toString();
			// Only message keys starting with "%" are replaced, even in the { } pass.
			if (cur.startsWith("%") && in_str.indexOf(cur) >= 0)
				in_str = Common.replace_str(in_str, cur, ui_com.getProperty(cur, ""));
		}
		return in_str;
	}
	
	static String spaceEncode(String in_str, boolean inert) {
		// Handles each `<SPACE>` block in turn, such as "<SPACE>a b</SPACE>" becoming "a%20b". The
		// loop stops once no closing tag follows an opening one.
		while (in_str.indexOf("<SPACE>") >= 0 && in_str.indexOf("</SPACE>") > in_str.indexOf("<SPACE>")) {
			String data = in_str.substring(in_str.indexOf("<SPACE>") + "<SPACE>".length(), in_str.indexOf("</SPACE>"));
			// In inert mode the space is replaced with a different marker followed by "20" rather
			// than "%20".
			String enc = inert ? ("" + '\uE002' + "20") : "%20";
			data = Common.replace_str(data, " ", enc);
			in_str = in_str.substring(0, in_str.indexOf("<SPACE>")) + data + in_str.substring(in_str.indexOf("</SPACE>") + "</SPACE>".length());
		}
		return in_str;
	}
	
	static String urlEncoder(String in_str, boolean inert) {
		while (in_str.indexOf("<URL>") >= 0 && in_str.indexOf("</URL>") > in_str.indexOf("<URL>")) {
			String data = in_str.substring(in_str.indexOf("<URL>") + "<URL>".length(), in_str.indexOf("</URL>"));
			// Inert text is restored before encoding and made inert again after, so the encoder
			// works on the real characters.
			if (inert) data = Common.restoreInert(data);
			data = Common.url_encode(data);
			if (inert) data = Common.inertValue(data);
			in_str = in_str.substring(0, in_str.indexOf("<URL>")) + data + in_str.substring(in_str.indexOf("</URL>") + "</URL>".length());
		}
		return in_str;
	}
	
	static String reverseIp(String in_str, boolean inert) {
		while (in_str.indexOf("<REVERSE_IP>") >= 0 && in_str.indexOf("</REVERSE_IP>") > in_str.indexOf("<REVERSE_IP>")) {
			String data = in_str.substring(in_str.indexOf("<REVERSE_IP>") + "<REVERSE_IP>".length(), in_str.indexOf("</REVERSE_IP>"));
			String lookup = inert ? Common.restoreInert(data) : data;
			String host = lookup;
			// If the lookup fails, the host stays equal to the input text.
			try { host = InetAddress.getByName(lookup).getHostName(); } catch (Exception e) {}
			// when inert, the original text stays unless the lookup yields a different name
			if (!inert) data = host;
			else if (!host.equals(lookup)) data = Common.inertValue(host);
			in_str = in_str.substring(0, in_str.indexOf("<REVERSE_IP>")) + data + in_str.substring(in_str.indexOf("</REVERSE_IP>") + "</REVERSE_IP>".length());
		}
		return in_str;
	}
	
	/** %server_x% variables from the server_info values, plus %thread_dump%.
	 * Values are always inert. */
	public static String serverInfo(String the_line, String open_tag, String close_tag, Properties info, String original_the_line) {
		// Only String values in `server_info` are used; other value types are skipped.
		Object si = Svc.vars().get("server_info");
		if (si instanceof Properties) {
			Properties server_info = (Properties) si;
			Enumeration keys = server_info.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement().toString();
				Object v = server_info.get(key);
				if (!(v instanceof String) || the_line.indexOf(open_tag + "server_" + key + close_tag) < 0)
					continue;
				boolean was_equal = original_the_line.equals(the_line);
				the_line = Common.replace_str(the_line, open_tag + "server_" + key + close_tag, Common.inertValue((String) v));
				// When the line was unchanged before this replacement and holds no open tag after
				// it, the line is marked "static" in `info`.
				if (was_equal && the_line.indexOf(open_tag) < 0) {
					if (info != null) info.put("last_scope", "static");
				}
			}
		}
		if (the_line.indexOf(open_tag + "thread_dump" + close_tag) >= 0)
			the_line = Common.replace_str(the_line, open_tag + "thread_dump" + close_tag, Common.inertValue(Common.dumpStack("THREAD_DUMP")));
		return the_line;
	}
	
	/** Substitutes %customData_KEY% from the customData values; an absent key
	 * becomes empty. Values are always inert. */
	public static String customData(String the_line, String open_tag, String close_tag) {
		Object cd = Svc.vars().get("customData");
		Properties customData = (cd instanceof Properties) ? (Properties) cd : new Properties();
		String custom;
		// The key runs from "customData_" to the first closing tag. If no closing tag follows, the
		// loop stops and the rest of the line is left as is.
		while (the_line.indexOf(open_tag + "customData_") >= 0) { // customData
			custom = the_line.substring(the_line.indexOf(open_tag + "customData_") + (open_tag + "customData_").length());
			if (custom.indexOf(close_tag) < 0)
				break;
			custom = custom.substring(0, custom.indexOf(close_tag));
			// The key is restored from inert form before lookup, and a missing key gives "".
			String val = customData.getProperty(Common.restoreInert(custom), "");
			the_line = Common.replace_str(the_line, open_tag + "customData_" + custom + close_tag, Common.inertValue(val));
		}
		return the_line;
	}
	
}
