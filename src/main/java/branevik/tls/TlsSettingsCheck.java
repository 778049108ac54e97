package branevik.tls;

import com.branevik.client.File_S;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.server.ServerStatus;
import branevik.server.daemon.TlsKeystoreWatch;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

/**
 * Makes sure a key store the settings tell a port to load actually opens, before
 * the settings are written down.
 *
 * <p>Only the fields that name a key store are looked at, and only when they
 * changed, so saves of other settings are never held up by a certificate.
 *
 * @see TlsKeystoreWatch#checkKeyStore(String, byte[], String, String)
 */
public class TlsSettingsCheck {
	//the start of every refusal this class gives
	public static final String PREFIX = "TLS certificate refused";

	/**
	 * Checks the key stores a save would put into the settings.
	 *
	 * @param request the request, as the page posted it
	 * @return the reason to show instead of saving, or nothing when the save can
	 *         go on
	 */
	public static String refusal(Properties request) {
		try {
			// force_tls skips every check below, the SNI table included.
			if (request.getProperty("force_tls", "").equals("true"))
				return null; // explicitly allowed through
			String key = request.getProperty("key", "");
			String[] keys = key.split("/");
			// Only writes under server_settings can name a key store.
			if (keys.length == 0 || !(keys[0].equals("server_settings")))
				return null;

			String raw = request.getProperty("data", "");
			// Form encoding sends spaces as '+', which are turned back before decoding.
			String data = Common.url_decode(raw.replace('+', ' '));
			// This is a plain substring test on the decoded body, so it also matches text that
			// merely mentions these names. That only costs a slower save.
			boolean tls_related = data.indexOf("cert_path") >= 0 || data.indexOf("Keystore") >= 0 || data.indexOf("sni_certificates") >= 0 || (keys.length >= 2 && keys[keys.length - 1].matches("cert_path|globalKeystorePass|globalKeystoreCertPass|customKeystore|customKeystorePass|customKeystoreCertPass"));
			if (!tls_related)
				return null; //not a field this check is about, keep the fast path

			Object new_o;
			// A text write is the new value itself. Any other write is an XML object, and an empty
			// body has nothing to check.
			if (request.getProperty("data_type", "").equals("text"))
				new_o = data;
			else {
				if (data.trim().equals(""))
					return null;
				new_o = Common.readXMLObject(new ByteArrayInputStream(data.getBytes("UTF8")));
			}

			Properties now = current(request);
			if (now == null)
				return null; //no settings to compare with

			Vector<String[]> checks = new Vector<String[]>(); //path, ks pass, key pass, words

			// The whole settings are written either at the top key or at server_prefs.
			if (keys.length == 1 || (keys.length == 2 && keys[1].equals("server_prefs"))) {
				//the whole settings are written: the global key store and every port
				if (new_o instanceof Properties) {
					Properties p = (Properties) new_o;
					global(p, now, checks);
					if (p.get("server_list") instanceof Vector)
						ports((Vector) p.get("server_list"), now, checks);
				}
			} else if (keys.length == 2 && (keys[1].matches("cert_path|globalKeystorePass|globalKeystoreCertPass")) && new_o instanceof String) {
				//one of the three global keys, judged with the stored other two
				Properties p = new Properties();
				p.put(keys[1], new_o);
				global(p, now, checks);
			} else if (keys.length >= 2 && keys[1].equals("server_list")) {
				Vector old_list = now.get("server_list") instanceof Vector ? (Vector) now.get("server_list") : new Vector();
				// A whole port list can come at key length 2 or 3.
				if (new_o instanceof Vector && keys.length <= 3) {
					ports((Vector) new_o, now, checks);
				} else if (keys.length == 3 && new_o instanceof Properties) {
					// A port with no stored entry at that index is merged onto nothing. With no
					// old port to compare, its key store is always checked.
					Properties old = item(old_list, keys[2]);
					Properties merged = old == null ? new Properties() : (Properties) old.clone();
					//the page writes the fields of one port, the rest is as
					//it is: a key store path must not be judged in isolation
					//from the passwords of the same port
					merged.putAll((Properties) new_o);
					port(merged, old, checks);
				} else if (keys.length == 4 && new_o instanceof String && keys[3].matches("customKeystore|customKeystorePass|customKeystoreCertPass")) {
					//one field of one port, judged with the rest of that port
					Properties old = item(old_list, keys[2]);
					// A single field written onto a port that is not stored is not checked.
					if (old != null) {
						Properties merged = (Properties) old.clone();
						merged.put(keys[3], new_o);
						port(merged, old, checks);
					}
				}
			}

			// The first refusal wins. A null path marks a refusal already worded by the SNI check,
			// with the reason in c[1].
			for (int x = 0; x < checks.size(); x++) {
				String[] c = checks.elementAt(x);
				if (c[0] == null)
					return PREFIX + " for " + c[3] + ": " + c[1] + " Nothing was saved.";
				// A non-empty instance means the settings belong to a DMZ, where a missing file is
				// allowed.
				String why = check(c[0], c[1], c[2], !request.getProperty("instance", "").equals(""));
				if (why != null)
					return PREFIX + " for " + c[3] + ": " + why + " Nothing was saved.";
			}
			return null;
		} catch (Throwable t) {
			//the checking itself not working is logged and the save goes on
			Log.log("SERVER", 1, "TLS: the key store settings could not be checked before saving: " + t);
			return null;
		}
	}

	/**
	 * The settings as they are now, for comparing with.
	 *
	 * @param request which server is being changed: this one, or the DMZ the
	 *                instance names
	 * @return the settings, or nothing when there are none
	 */
	static Properties current(Properties request) {
		String instance = request.getProperty("instance", "");
		if (instance.equals(""))
			return ServerStatus.server_settings;
		// The instance picks the stored settings of that DMZ.
		return TlsKeystoreWatch.dmzPrefs(instance);
	}

	/**
	 * The port that index names, if there is one.
	 *
	 * @param list the ports before the save
	 * @param index the index the request writes into it
	 * @return the port, nothing when the index is not writing into the list
	 */
	static Properties item(Vector list, String index) {
		try {
			// An index that is not a number, is out of range, or names something other than
			// Properties gives null.
			int i = Integer.parseInt(index);
			return i >= 0 && i < list.size() && list.elementAt(i) instanceof Properties ? (Properties) list.elementAt(i) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The default key store password when the settings have none: the
	 * application name in lower case.
	 *
	 * @return the default password
	 */
	static String def() {
		// For example "BraneVik" gives "branevik" when no appname property is set.
		return System.getProperty("appname", "BraneVik").toLowerCase();
	}

	/**
	 * Adds the server-wide key store and both its passwords to the checks when
	 * the save changes any of them.
	 *
	 * @param p the settings to save
	 * @param now the settings now
	 * @param checks filled with the triple to open
	 */
	static void global(Properties p, Properties now, Vector<String[]> checks) {
		if (!p.containsKey("cert_path") && !p.containsKey("globalKeystorePass") && !p.containsKey("globalKeystoreCertPass"))
			return;
		// A value not posted falls back to the stored one, then to builtin or the default
		// password. A save that posts only one password is still judged with the stored path.
		String path = p.getProperty("cert_path", now.getProperty("cert_path", "builtin"));
		String ks = p.getProperty("globalKeystorePass", now.getProperty("globalKeystorePass", def()));
		String k = p.getProperty("globalKeystoreCertPass", now.getProperty("globalKeystoreCertPass", def()));
		// Paths are compared trimmed and passwords after decoding, so re-posting the stored values
		// adds no check.
		if (same(path, now.getProperty("cert_path", "builtin")) && samePass(ks, now.getProperty("globalKeystorePass", def())) && samePass(k, now.getProperty("globalKeystoreCertPass", def())))
			return; // unchanged
		checks.addElement(new String[] { path, ks, k, "the server's certificate" });
	}

	/**
	 * Judges every port that was written.
	 *
	 * @see #port(Properties, Properties, Vector)
	 *
	 * @param items ports from the write
	 * @param now the settings as they are
	 * @param checks filled with what is to be opened
	 */
	static void ports(Vector items, Properties now, Vector<String[]> checks) {
		Vector old_list = now.get("server_list") instanceof Vector ? (Vector) now.get("server_list") : new Vector();
		for (int x = 0; x < items.size(); x++) {
			if (!(items.elementAt(x) instanceof Properties))
				continue;
			Properties it = (Properties) items.elementAt(x);
			// The stored entry is matched by content first, so a port that moved in the list is
			// compared with its own stored entry.
			port(it, find(old_list, it, x), checks);
		}
	}

	/**
	 * The stored port this one is being written onto, matched by ip, port and
	 * type. The index is the fallback when none matches.
	 *
	 * @param old_list the ports as they are
	 * @param it the port being written
	 * @param x its place in the write
	 * @return the port it writes onto, nothing when it is a new one
	 */
	static Properties find(Vector old_list, Properties it, int x) {
		for (int i = 0; i < old_list.size(); i++) {
			if (!(old_list.elementAt(i) instanceof Properties))
				continue;
			Properties o = (Properties) old_list.elementAt(i);
			// The type is compared ignoring case, while ip and port must match exactly as written.
			if (o.getProperty("ip", "").equals(it.getProperty("ip", "")) && o.getProperty("port", "").equals(it.getProperty("port", "")) && o.getProperty("serverType", "").equalsIgnoreCase(it.getProperty("serverType", "")))
				return o;
		}
		// Falls back to the same index, or null when the write adds a port past the end.
		return x < old_list.size() && old_list.elementAt(x) instanceof Properties ? (Properties) old_list.elementAt(x) : null;
	}

	/**
	 * Judges what one port now writes: a changed SNI table, and a changed own
	 * key store or passwords.
	 *
	 * @param it the port as it is written
	 * @param old the port on the stored settings, nothing when it is a new one
	 * @param checks filled with what is to be opened
	 */
	static void port(Properties it, Properties old, Vector<String[]> checks) {
		//only judged when it changed: every value on the page goes back in on
		//every save, and a table that was accepted once must not be refused
		//again the next time anything else in the page is changed
		String table = it.getProperty("sni_certificates", "");
		if (!table.trim().equals("") && (old == null || !table.equals(old.getProperty("sni_certificates", "")))) {
			String why = TlsSni.refusal(table);
			if (why != null)
				checks.addElement(new String[] { null, why, "", TlsCertificates.portWords(it.getProperty("serverType", "").toUpperCase(), it.getProperty("ip", ""), it.getProperty("port", "")) + ", several certificates by host (SNI)" });
		}
		String path = it.getProperty("customKeystore", "");
		// A port with no own key store only has its SNI table judged.
		if (path.trim().equals(""))
			return;
		String ks = it.getProperty("customKeystorePass", "");
		String k = it.getProperty("customKeystoreCertPass", "");
		if (old != null && same(path, old.getProperty("customKeystore", "")) && samePass(ks, old.getProperty("customKeystorePass", "")) && samePass(k, old.getProperty("customKeystoreCertPass", "")))
			return; // unchanged
		checks.addElement(new String[] { path, ks, k, TlsCertificates.portWords(it.getProperty("serverType", "").toUpperCase(), it.getProperty("ip", ""), it.getProperty("port", "")) });
	}

	/**
	 * Two key store names, the same after trimming.
	 *
	 * @param a one key store name
	 * @param b the other
	 * @return true when they are the same
	 */
	static boolean same(String a, String b) {
		return a.trim().equals(b.trim());
	}

	/**
	 * Two passwords, the same when equal as written or once decoded, since a
	 * stored password can be encoded.
	 *
	 * @param a one password
	 * @param b the other
	 * @return true when they are the same password
	 */
	static boolean samePass(String a, String b) {
		if (a.equals(b))
			return true;
		try {
			return ServerStatus.thisObj.common_code.decode_pass(a).equals(ServerStatus.thisObj.common_code.decode_pass(b));
		} catch (Exception e) {
			// A password that cannot be decoded is treated as changed, so the store gets checked.
			return false; //a password that cannot be decoded is not the same
		}
	}

	/**
	 * Says why a key store has to be refused.
	 *
	 * @param path the key store
	 * @param keystore_pass the keystore password
	 * @param key_pass the key password
	 * @param dmz whether the settings are a DMZ's: a missing file is not refused
	 *            for those
	 * @return the reason it has to be refused, nothing when it can be saved
	 */
	public static String check(String path, String keystore_pass, String key_pass, boolean dmz) {
		if (path == null)
			return null;
		String p = path.trim();
		//built-in, paths starting with { and the challenge key store are not checked
		if (p.equals("") || p.equalsIgnoreCase("builtin") || p.startsWith("{") || p.toLowerCase().endsWith("tls_challenge.jks"))
			return null;

		File_S f = TlsKeystoreWatch.file(p);
		if (f == null)
			return null; //no local file for this path: not judged

		if (!f.isFile()) {
			// A DMZ's files live on the DMZ, so a missing file is not refused for it.
			if (dmz)
				return null;
			return TlsReasons.of("there is no file " + f.getPath()).text(TlsReasons.name(p));
		}

		try {
			byte[] bytes = Files.readAllBytes(f.toPath());
			TlsKeystoreWatch.checkKeyStore(p, bytes, keystore_pass, key_pass);
			return null;
		} catch (Exception e) {
			// A failure without a message still gives a reason through raw().
			String raw = e.getMessage() == null ? TlsReasons.raw(e) : e.getMessage();
			Log.log("SERVER", 1, "TLS: " + TlsKeystoreWatch.safe(p) + " was checked and refused: " + raw);
			return TlsReasons.of(raw).text(TlsReasons.name(p));
		}
	}
}
