/*
 * Checks krb5.conf text in two passes. The first walks the raw lines itself, tracking the current
 * [section] and the depth of { } blocks, reporting syntax errors and recording the first line of
 * each key. The second parses the text with Krb5Config and checks realms, KDCs and encryption
 * settings against the Context, placing findings with the line map. describe turns a finding into
 * a sentence, hasErrors decides whether any blocks use, and decode refuses non-UTF-8 bytes before
 * a check.
 */
package branevik.server;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import net.garnolia.client.krb5.Krb5Config;

/** Checks a krb5.conf text before Java is given it: errors stop Kerberos logins, warnings may. Each finding has severity
 *  (error or warning), section, line (0 for the whole file) and message. */
public class Krb5ConfCheck {

	/** What the text is checked against. */
	public static class Context {
		/** FIPS mode allows AES encryption types only. */
		public boolean fips = false;
		/** The realms the saved Kerberos credentials use, each with the first credential that uses it. */
		public Map<String, String> credential_realms = new LinkedHashMap<String, String>();
	}

	/**
	 * Null text is checked as empty; the caller's context must not be null, as its
	 * credential_realms are read without a check.
	 */
	public static Vector<Properties> check(String text, String path, Context context) {
		Vector<Properties> out = new Vector<Properties>();
		if(text == null) text = "";
		// The line of each [section] key and of each realm block, for the findings below.
		Map<String, Integer> lines = new LinkedHashMap<String, Integer>();
		String section = "";
		int depth = 0, open_at = 0;
		// Limit -1 keeps trailing empty rows and \r?\n splits both line endings, so n = x + 1
		// matches the editor's 1-based line number.
		String[] rows = text.split("\r?\n", -1);
		for(int x = 0; x < rows.length; x++) {
			int n = x + 1;
			String line = rows[x].trim();
			if(line.equals("") || line.startsWith("#") || line.startsWith(";")) continue;
			// Include lines are only recognised before the first section.
			if(section.equals("") && (line.startsWith("include ") || line.startsWith("includedir "))) {
				out.addElement(finding("warning", "", n, "\"" + line + "\" is not followed by this check, so what that file holds is not checked."));
				continue;
			}
			if(line.startsWith("[")) {
				// A new section ends any open block: it is reported at open_at, the line where the
				// outermost open block began, and the depth resets.
				if(depth > 0) out.addElement(finding("error", section, open_at, "the block opened here is not closed with } before [" + section + "] ends."));
				depth = 0;
				if(!line.endsWith("]")) {
					out.addElement(finding("error", "", n, "the section header \"" + line + "\" has no closing ]."));
					// A header without ] still takes the rest of the line as the section name, so
					// later lines are not also reported as standing before any section.
					section = line.substring(1).trim().toLowerCase(Locale.ROOT);
				} else section = line.substring(1, line.length() - 1).trim().toLowerCase(Locale.ROOT);
				continue;
			}
			if(section.equals("")) {
				out.addElement(finding("error", "", n, "\"" + line + "\" stands before the first [section], and Java refuses such a file."));
				continue;
			}
			if(line.startsWith("}")) {
				if(depth == 0) out.addElement(finding("error", section, n, "this } closes nothing that is open."));
				else depth--;
				continue;
			}
			int eq = line.indexOf('=');
			// Both no '=' (-1) and a line starting with '=' (0) are refused.
			if(eq <= 0) {
				out.addElement(finding("error", section, n, "\"" + line + "\" is not key = value, and Java refuses the whole file for it."));
				continue;
			}
			String key = line.substring(0, eq).trim();
			// Only "key = {" opens a block; open_at is kept for the outermost one.
			if(line.substring(eq + 1).trim().equals("{")) {
				if(depth == 0) open_at = n;
				depth++;
			}
			// Realm names keep their case; other keys are read without it.
			String at = section + "/" + (section.equals("realms") && depth <= 1 ? key : key.toLowerCase(Locale.ROOT));
			// The first line of a key wins, so repeated keys point at their first use. Depth is
			// raised before the key is stored, so a realm name opening its block is at depth 1 and
			// keeps its case.
			if(!lines.containsKey(at)) lines.put(at, Integer.valueOf(n));
		}
		// A block still open at the end is reported where it opened.
		if(depth > 0) out.addElement(finding("error", section, open_at, "the block opened here is never closed with }."));

		Krb5Config c = Krb5Config.parse(text, path);
		String default_realm = c.defaultRealm();
		boolean dns = c.dnsLookupKdc();
		// No default realm gives a warning; a default realm without a kdc and without DNS lookup
		// is an error.
		if(default_realm == null) out.addElement(finding("warning", "libdefaults", 0, "there is no default_realm, so a principal written without @REALM cannot log in."));
		else if(!dns && c.kdcs(default_realm).isEmpty()) out.addElement(finding("error", "libdefaults", line(lines, "libdefaults/default_realm"), "the default realm " + default_realm + " has no kdc under [realms], and dns_lookup_kdc is false, so Java cannot find its KDC."));
		// The default realm is skipped here since the check above already covers it.
		for(Map.Entry<String, String> e : context.credential_realms.entrySet()) {
			if(!dns && !e.getKey().equals(default_realm) && c.kdcs(e.getKey()).isEmpty())
				out.addElement(finding("error", "realms", line(lines, "realms/" + e.getKey()), "the realm " + e.getKey() + " of the Kerberos credential '" + e.getValue() + "' has no kdc here, and dns_lookup_kdc is false, so that credential cannot log in."));
		}
		// Realms in the file but unused by any credential only warn.
		for(String realm : c.realms()) {
			if(!dns && c.kdcs(realm).isEmpty() && !realm.equals(default_realm))
				out.addElement(finding("warning", "realms", line(lines, "realms/" + realm), "the realm " + realm + " names no kdc, and dns_lookup_kdc is false."));
		}
		String weak = c.libdefault("allow_weak_crypto");
		// On values true, yes, on or 1, in any case and with spaces trimmed; under FIPS the
		// finding is an error, otherwise a warning.
		if(weak != null && weak.trim().toLowerCase(Locale.ROOT).matches("true|yes|on|1"))
			out.addElement(finding(context.fips ? "error" : "warning", "libdefaults", line(lines, "libdefaults/allow_weak_crypto"), context.fips ? "allow_weak_crypto is on, and in FIPS mode only AES encryption types may be used." : "allow_weak_crypto lets DES and RC4 keys be used, which anyone who records a ticket can break."));
		String[] lists = {"permitted_enctypes", "default_tkt_enctypes", "default_tgs_enctypes"};
		for(int x = 0; x < lists.length; x++) {
			String v = c.libdefault(lists[x]);
			if(v == null || v.trim().equals("")) continue;
			// An empty list is skipped; a list that resolves to no usable type is an error before
			// the FIPS test is reached.
			if(c.enctypes(lists[x], null).length == 0)
				out.addElement(finding("error", "libdefaults", line(lines, "libdefaults/" + lists[x]), lists[x] + " names no encryption type that Java may use (" + v.trim() + ")."));
			else if(context.fips && !aesOnly(v))
				out.addElement(finding("error", "libdefaults", line(lines, "libdefaults/" + lists[x]), lists[x] + " names types other than AES (" + v.trim() + "), which FIPS mode does not allow."));
		}
		return out;
	}

	/** True when every type a list adds is an AES one; "-name" only takes one away. */
	private static boolean aesOnly(String list) {
		// For "aes256-cts -rc4-hmac" the tokens are aes256-cts and -rc4-hmac: the second is a
		// removal, so the answer is true; "rc4-hmac aes256-cts" answers false at rc4-hmac.
		String[] t = list.toLowerCase(Locale.ROOT).split("[\\s,]+");
		// "+" is dropped so "+aes128-cts" still counts as AES.
		for(int x = 0; x < t.length; x++) if(!t[x].equals("") && !t[x].startsWith("-") && !t[x].replace("+", "").startsWith("aes")) return false;
		return true;
	}

	/**
	 * 0 for a key never seen, which describe shows as no line.
	 */
	private static int line(Map<String, Integer> lines, String at) {
		Integer n = lines.get(at);
		return n == null ? 0 : n.intValue();
	}

	public static Properties finding(String severity, String section, int line, String message) {
		Properties p = new Properties();
		p.put("severity", severity);
		p.put("section", section == null ? "" : section);
		p.put("line", "" + line);
		p.put("message", message);
		return p;
	}

	/** One finding in a sentence, as "line 4 in [realms]: ...". */
	public static String describe(Properties finding) {
		String line = finding.getProperty("line", "0"), section = finding.getProperty("section", "");
		String where = (line.equals("0") ? "" : "line " + line) + (section.equals("") ? "" : (line.equals("0") ? "" : " ") + "in [" + section + "]");
		String message = finding.getProperty("message", "");
		// With no place, the message stands alone with its first letter made upper case.
		return where.equals("") ? message.substring(0, 1).toUpperCase(Locale.ROOT) + message.substring(1) : where + ": " + message;
	}

	public static boolean hasErrors(Vector<Properties> findings) {
		// The first error found answers true; warnings alone answer false.
		for(int x = 0; x < findings.size(); x++) if(findings.elementAt(x).getProperty("severity", "").equals("error")) return true;
		return false;
	}

	/** The bytes as UTF-8 text, or null when they are not UTF-8. */
	public static String decode(byte[] b) {
		try {
			// REPORT makes malformed or unmappable bytes throw instead of being replaced, so the
			// catch turns them into null.
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
		} catch(CharacterCodingException e) {
			return null;
		}
	}
}
