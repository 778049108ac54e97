package branevik.rbac;

import com.branevik.client.VRL;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Masks stored secrets on their way out and puts the stored value back
 * behind each mask on the way in. Also masks secrets in text written to logs.
 */
public class Secrets {
	public static final String MASK = "********";
	static final String[] SECRET_PARTS = { "password", "passphrase", "secret", "credential", "token", "private_key",
			"privatekey", "key_pass", "keystore_pass", "_pass", "salt", "twofactor", "otp_", "api_key", "apikey",
			"sas_", "access_key", "secret_key", "session_token", "client_secret", "jwt", "keystorepass", "certpass",
			"keypass", "storepass", "verifier" };

	/*
	 * Names that contain a secret word but hold a count, a length, a policy
	 * or a flag rather than a secret.
	 */
	static final String[] NOT_SECRET = { "password_history_count", "expire_password_days", "expire_password",
			"expire_password_when", "auto_set_pass", "min_password_length", "min_password_numbers",
			"min_password_lowers", "min_password_uppers", "min_password_specials", "random_password_length",
			"unsafe_password_chars", "otp_auth", "password_expire_advance_days_notify", "publickey_password",
			"max_password_length", "token_timeout", "otp_token_timeout", "password_hash_upgrade_at_login",
			"password_hash_moved" };

	public static boolean isSecretKey(String key) {
		// Exact NOT_SECRET names win over the substring match, so "expire_password" is not a
		// secret but "ftp_password" is.
		key = key.toLowerCase();
		for (int x = 0; x < NOT_SECRET.length; x++)
			if (key.equals(NOT_SECRET[x]))
				return false;
		for (int x = 0; x < SECRET_PARTS.length; x++)
			if (key.indexOf(SECRET_PARTS[x]) >= 0)
				return true;
		return false;
	}

	public static Object mask(Object o) {
		if (o instanceof Properties) {
			Properties props = (Properties) o;
			Properties out = new Properties();
			Enumeration e = props.keys();
			while (e.hasMoreElements()) {
				String k = e.nextElement().toString();
				Object v = props.get(k);
				// An empty secret is sent out as it is; only non-empty Strings are masked.
				// Non-String values recurse.
				if (v instanceof String && isSecretKey(k) && !v.toString().equals(""))
					out.put(k, MASK);
				/*
				 * Addresses keep their shape; only the password and the
				 * secret query values in them are masked.
				 */
				else if (v instanceof String && (isUrlKey(k) || v.toString().indexOf("://") > 0))
					out.put(k, maskUrl(v.toString()));
				else
					out.put(k, mask(v));
			}
			return out;
		}
		if (o instanceof Vector) {
			Vector vec = (Vector) o;
			Vector out = new Vector();
			for (int x = 0; x < vec.size(); x++)
				out.addElement(mask(vec.elementAt(x)));
			return out;
		}
		return o;
	}

	static boolean isUrlKey(String k) {
		String l = k.toLowerCase();
		return l.equals("url") || l.endsWith("_url") || l.endsWith("url") || l.equals("findurl") || l.equals("desturl")
				|| l.equals("destpath") || l.endsWith("keystore_path");
	}

	/*
	 * Masks the password in the user info and the secret query values of
	 * anything that looks like a URL.
	 */
	public static String maskUrl(String url) {
		if (url == null || url.indexOf("://") < 0)
			return url;
		return maskQuerySecrets(maskUserInfo(url));
	}

	/* Whether a query parameter name carries a secret. */
	static boolean querySecret(String name) {
		name = name.trim().toLowerCase();
		if (name.equals(""))
			return false;
		String[] exact = { "sig", "signature", "key", "pass", "pwd", "auth", "x-amz-signature", "x-amz-credential",
				"x-amz-security-token" };
		for (int x = 0; x < exact.length; x++)
			if (name.equals(exact[x]))
				return true;
		return isSecretKey(name);
	}

	static String maskQuerySecrets(String url) {
		int q = url.indexOf('?');
		if (q < 0)
			return url;
		int hash = url.indexOf('#', q);
		String query = hash < 0 ? url.substring(q + 1) : url.substring(q + 1, hash);
		// The -1 limit keeps trailing empty parts, so the join rebuilds "a=1&" exactly.
		String[] parts = query.split("&", -1);
		boolean changed = false;
		for (int x = 0; x < parts.length; x++) {
			int eq = parts[x].indexOf('=');
			if (eq <= 0)
				continue;
			String value = parts[x].substring(eq + 1);
			// Empty and already-masked values are skipped, so masking twice gives the same string.
			if (value.equals("") || value.equals(MASK))
				continue;
			if (querySecret(parts[x].substring(0, eq))) {
				parts[x] = parts[x].substring(0, eq + 1) + MASK;
				changed = true;
			}
		}
		if (!changed)
			return url;
		return url.substring(0, q + 1) + String.join("&", parts) + (hash < 0 ? "" : url.substring(hash));
	}

	/* Replaces the password between the ':' and the '@' with the mask. */
	static String maskUserInfo(String url) {
		int[] span = passwordSpan(url);
		if (span == null)
			return url;
		return url.substring(0, span[0] + 1) + MASK + url.substring(span[1]);
	}

	/*
	 * { index of the ':' that separates username from password, index of the
	 * '@' }. null when there is none to speak of.
	 */
	static int[] passwordSpan(String url) {
		if (url == null)
			return null;
		int s = url.indexOf("://");
		if (s < 0)
			return null;
		int host = s + 3;
		if (host >= url.length() || url.charAt(host) == '/' || url.charAt(host) == '[')
			return null;
		int e = url.length();
		for (char c : new char[] { '/', '?', '#' }) {
			int i = url.indexOf(c, host);
			if (i >= 0 && i < e)
				e = i;
		}
		/* the last '@' before the end of the authority */
		int at = url.lastIndexOf('@', e - 1);
		int colon = url.indexOf(':', host);
		if (at >= host) {
			/* A ':' after the '@' is a port, not a password. */
			if (colon < 0 || colon >= at)
				return null;
		} else {
			/*
			 * No '@' in the authority: the password may hold a delimiting
			 * char, so look for the '@' after it, unless what follows the
			 * ':' is only a port number.
			 */
			at = url.indexOf('@', e);
			if (at < 0 || colon < 0 || colon >= at || colon > e)
				return null;
			if (url.substring(colon + 1, e).matches("[0-9]*"))
				return null;
		}
		/* "user:@host": there is no password there to mask. */
		if (colon + 1 == at)
			return null;
		return new int[] { colon, at };
	}

	/* Protocol and the authority after the user info. */
	static String target(String url, int[] span) {
		int e = url.length();
		for (char c : new char[] { '/', '?', '#' }) {
			int i = url.indexOf(c, span[1] + 1);
			if (i >= 0 && i < e)
				e = i;
		}
		return url.substring(0, url.indexOf("://")) + "://" + url.substring(span[1] + 1, e);
	}

	/*
	 * Put the stored value back behind every mask in the submitted one. Fails,
	 * rather than guesses, when the stored value is no longer plausibly the
	 * one the user is looking at.
	 */
	public static void restore(Object submitted, Object stored) throws Exception {
		// When the shapes differ or nothing is stored, the else branch refuses any mask in
		// submitted.
		if (submitted instanceof Properties && stored instanceof Properties) {
			Properties s = (Properties) submitted;
			Properties st = (Properties) stored;
			String moved = null;
			boolean moved_checked = false;
			Enumeration e = s.keys();
			while (e.hasMoreElements()) {
				String k = e.nextElement().toString();
				Object v = s.get(k);
				// The address check runs at most once per Properties, and only when a bare mask is
				// found.
				if (v instanceof String && v.toString().equals(Secrets.MASK)) {
					/* A stored secret is only kept while its address is unchanged. */
					if (!moved_checked) {
						moved = addressChange(s, st);
						moved_checked = true;
					}
					if (moved != null)
						throw new Exception(
								moved + " changed, so the stored " + k + " is not kept; type " + k + " again");
					// When the stored copy lacks the key, the mask becomes "".
					s.put(k, st.getProperty(k, ""));
				} else if (v instanceof String && v.toString().indexOf("://") > 0 && v.toString().indexOf(MASK) >= 0)
					s.put(k, restoreUrl(v.toString(), st.getProperty(k, "")));
				else
					restore(v, st.get(k));
			}
		} else if (submitted instanceof Vector && stored instanceof Vector) {
			Vector s = (Vector) submitted;
			Vector st = (Vector) stored;
			// Elements are paired by index, up to the shorter Vector.
			for (int x = 0; x < s.size() && x < st.size(); x++)
				restore(s.elementAt(x), st.elementAt(x));
			for (int x = st.size(); x < s.size(); x++)
				refuseMasks(s.elementAt(x));
		} else if (submitted != null)
			/* Nothing stored to restore from, so a mask here is refused. */
			refuseMasks(submitted);
	}

	/*
	 * Restores a job. Its tasks are matched to the stored ones by
	 * connectionID, or by position when they have none.
	 */
	public static void restoreJob(Properties job, Properties stored) throws Exception {
		if (job == null || !hasMask(job))
			return;
		// Tasks are taken out so that restore does not pair them by position. The finally block
		// puts them back even when restore throws.
		Object tasks = job.remove("tasks");
		try {
			restore(job, stored);
		} finally {
			if (tasks != null)
				job.put("tasks", tasks);
		}
		Object st = stored == null ? null : stored.get("tasks");
		if (tasks instanceof Vector && st instanceof Vector) {
			Vector v = (Vector) tasks;
			Vector sv = (Vector) st;
			for (int x = 0; x < v.size();) {
				Object t = v.elementAt(x);
				String id = t instanceof Properties ? ((Properties) t).getProperty("connectionID", "") : "";
				// A task without a connectionID takes the stored task at the same position. One
				// with an id takes the first stored task with that id. With no match, restore gets
				// null and refuses any mask in the task.
				Object match = id.equals("") && x < sv.size() ? sv.elementAt(x) : null;
				for (int y = 0; y < sv.size() && !id.equals("") && match == null; y++)
					if (sv.elementAt(y) instanceof Properties
							&& ((Properties) sv.elementAt(y)).getProperty("connectionID", "").equals(id))
						match = sv.elementAt(y);
				try {
					restore(t, match);
					// x only advances after a task has restored, so the message names the failing
					// task by its 1-based position when it has neither name nor type.
					x++;
				} catch (Exception e) {
					String name = t instanceof Properties
							? ((Properties) t).getProperty("name", ((Properties) t).getProperty("type", ""))
							: "";
					throw new Exception("task " + (name.equals("") ? String.valueOf(x + 1) : name) + ": "
							+ e.getMessage());
				}
			}
		} else if (tasks != null)
			restore(tasks, st);
	}

	/* Whether a mask stands anywhere in o. */
	public static boolean hasMask(Object o) {
		// refuseMasks throws on the first mask it finds, so an exception here means a mask was
		// found.
		try {
			refuseMasks(o);
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	/* Keys that say where a secret is used: a URL, host, port or user. */
	static boolean isAddressKey(String key) {
		if (isUrlKey(key))
			return true;
		String k = key.toLowerCase();
		String[] exact = { "host", "hostname", "server", "port", "endpoint", "uri", "ip", "ip_address", "server_address",
				"domain", "username", "user", "user_name", "login" };
		for (int x = 0; x < exact.length; x++)
			if (k.equals(exact[x]))
				return true;
		String[] suffix = { "_host", "hostname", "_server", "_port", "endpoint", "_uri", "_user", "_username" };
		for (int x = 0; x < suffix.length; x++)
			if (k.endsWith(suffix[x]))
				return true;
		return key.endsWith("Host") || key.endsWith("Server") || key.endsWith("Port") || key.endsWith("Uri")
				|| key.endsWith("User") || key.endsWith("Username");
	}

	/* "the <key>" for the first address key that changed, or null. */
	static String addressChange(Properties submitted, Properties stored) {
		Enumeration e = submitted.keys();
		while (e.hasMoreElements()) {
			String k = e.nextElement().toString();
			if (isAddressKey(k) && submitted.get(k) instanceof String) {
				String now = submitted.getProperty(k, "").trim();
				// A stored value that is not a String compares as "".
				String was = stored.get(k) instanceof String ? stored.getProperty(k, "").trim() : "";
				// Equality with maskUrl(was) means the client sent back the masked form of the
				// unchanged URL.
				if (now.equals(was) || now.equals(maskUrl(was)))
					continue;
				if (isUrlKey(k) && now.indexOf("://") > 0 && was.indexOf("://") > 0) {
					/* same protocol, host, port and user: not a move */
					try {
						// The mask is swapped for "x" so VRL parses the user info. Only protocol,
						// host, port and username are compared.
						VRL nowVrl = new VRL(now.replace(":" + MASK + "@", ":x@"));
						VRL wasVrl = new VRL(was);
						if (nowVrl.getProtocol().equalsIgnoreCase(wasVrl.getProtocol())
								&& nowVrl.getHost().equalsIgnoreCase(wasVrl.getHost())
								&& nowVrl.getPort() == wasVrl.getPort()
								&& String.valueOf(nowVrl.getUsername()).equals(String.valueOf(wasVrl.getUsername())))
							continue;
					} catch (Exception e1) {
					}
					// A URL that VRL cannot parse counts as changed.
					return "the " + k;
				}
				if (now.equalsIgnoreCase(was))
					continue;
				return "the " + k;
			}
		}
		return null;
	}

	static void refuseMasks(Object o) throws Exception {
		// Three forms are refused: a bare mask, a mask as a URL password, and "=mask" inside a
		// URL.
		if (o instanceof String && (o.toString().equals(Secrets.MASK) || o.toString().indexOf(":" + MASK + "@") >= 0
				|| (o.toString().indexOf("://") > 0 && o.toString().indexOf("=" + MASK) >= 0)))
			throw new Exception("a masked secret was sent for a new item; type the secret");
		if (o instanceof Properties) {
			Enumeration e = ((Properties) o).elements();
			while (e.hasMoreElements())
				refuseMasks(e.nextElement());
		}
		if (o instanceof Vector) {
			Vector v = (Vector) o;
			for (int x = 0; x < v.size(); x++)
				refuseMasks(v.elementAt(x));
		}
	}

	/* Issued tokens: the prefix and the id stay, the part after the '.' is masked. */
	static final Pattern LOG_TOKEN = Pattern.compile("(cf[tr]_)([A-Za-z0-9]+)\\.[A-Za-z0-9_\\-]+");

	/**
	 * Group 1 is the tag, group 3 the text. The \1 backreference needs the matching close tag, and
	 * text holding '<' is not matched.
	 */
	static final Pattern LOG_XML = Pattern.compile("<([A-Za-z0-9_.\\-]+)((?:\\+|\\s)[^<>]*)?>([^<]+)</\\1>");
	static final Pattern LOG_XML_ENC = Pattern
			.compile("%3[Cc]([A-Za-z0-9_.\\-]+)((?:\\+|%20)(?:(?!%3[Ee]).)*)?%3[Ee]((?:(?!%3[Cc]).)+)%3[Cc]%2[Ff]\\1%3[Ee]");
	static final Pattern LOG_JSON = Pattern.compile("\"([A-Za-z0-9_.\\-]+)\"(\\s*:\\s*)\"((?:[^\"\\\\]|\\\\.)+)\"");
	static final Pattern LOG_URL = Pattern.compile("(://[^/:@\\s<>\"']*:)([^@/\\s<>\"']+)(@)");
	static final Pattern LOG_URL_ENC = Pattern
			.compile("(%3[Aa]%2[Ff]%2[Ff](?:(?!%3[Aa]|%40|%2[Ff]|%3[Cc]).)*%3[Aa])((?:(?!%40|%2[Ff]|%3[Cc]).)+)(%40)");

	/*
	 * The value after p= in a share folder or a share link; the u= next to it
	 * is left as it is.
	 */
	static final Pattern LOG_SHARE_FOLDER = Pattern.compile("(^|,,)(p=)[^,\\s<>\"&]+");
	/**
	 * The optional "amp;" also catches links written with "&amp;p=".
	 */
	static final Pattern LOG_SHARE_LINK = Pattern.compile("([?&](?:amp;)?p=)[^&\\s<>\"]+");
	static final Pattern LOG_SHARE_LINK_ENC = Pattern.compile("((?:%3[Ff]|%26)p%3[Dd])[^&%\\s<>\"]+");

	/* Links, plain or percent-encoded, are only masked when a u= comes with them. */
	public static String maskShares(String s) {
		if (s == null)
			return s;
		// An encoded p= is only masked when an encoded u= is in the same string.
		if ((s.indexOf("p%3D") >= 0 || s.indexOf("p%3d") >= 0) && (s.indexOf("u%3D") >= 0 || s.indexOf("u%3d") >= 0))
			s = LOG_SHARE_LINK_ENC.matcher(s).replaceAll("$1" + Secrets.MASK);
		if (s.indexOf("p=") < 0)
			return s;
		if (s.indexOf(",,p=") >= 0 || s.startsWith("p="))
			s = LOG_SHARE_FOLDER.matcher(s).replaceAll("$1$2" + Secrets.MASK);
		if (s.indexOf("u=") >= 0 && (s.indexOf("?p=") >= 0 || s.indexOf("&p=") >= 0 || s.indexOf("&amp;p=") >= 0))
			s = LOG_SHARE_LINK.matcher(s).replaceAll("$1" + Secrets.MASK);
		return s;
	}

	public static String maskTokens(String s) {
		if (!hasToken(s))
			return s;
		// "cft_ab12.xyz" becomes "cft_ab12.********".
		return LOG_TOKEN.matcher(s).replaceAll("$1$2.********");
	}

	/* A cheap check before the pattern is run. */
	public static boolean hasToken(String s) {
		return s != null && (s.indexOf("cft_") >= 0 || s.indexOf("cfr_") >= 0);
	}

	static final Pattern LOG_QUERY = Pattern.compile("([?&](?:amp;)?([A-Za-z0-9_.\\-]{1,64})=)([^&\\s\"'<>#]+)");
	static final Pattern LOG_QUERY_ENC = Pattern.compile(
			"((?:%3[Ff]|%26)([A-Za-z0-9_.\\-]{1,64})%3[Dd])((?:(?!%26)[^&\\s\"'<>#])+)");

	public static boolean hasQuerySecret(String s) {
		if (s == null)
			return false;
		boolean eq = s.indexOf('=') >= 0 || s.indexOf("%3D") >= 0 || s.indexOf("%3d") >= 0;
		return eq && (s.indexOf('?') >= 0 || s.indexOf('&') >= 0 || s.indexOf("%3F") >= 0 || s.indexOf("%3f") >= 0
				|| s.indexOf("%26") >= 0);
	}

	public static String maskQuery(String s) {
		if (!hasQuerySecret(s))
			return s;
		// Plain query pairs are masked first, then the percent-encoded ones.
		return maskQuery(LOG_QUERY_ENC, maskQuery(LOG_QUERY, s));
	}

	/*
	 * Masks query values whose name is a secret. A "code" is masked unless
	 * it is a numeric code of up to six digits.
	 */
	static String maskQuery(Pattern p, String s) {
		Matcher m = p.matcher(s);
		StringBuffer sb = null;
		while (m.find()) {
			String name = m.group(2);
			String v = m.group(3);
			if (v.equals(MASK))
				continue;
			// "code=123456" is kept. "code=abc" and "code=1234567" are masked.
			boolean secret = name.equalsIgnoreCase("code") ? !v.matches("\\d{1,6}")
					: querySecret(name) || logSecret(name);
			if (!secret)
				continue;
			if (sb == null)
				sb = new StringBuffer();
			// quoteReplacement keeps a '$' or '\' in the name from being read as a group
			// reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + MASK));
		}
		// With no replacement, the same string instance is returned.
		if (sb == null)
			return s;
		m.appendTail(sb);
		return sb.toString();
	}

	/*
	 * Wider than isSecretKey for logs: any "pass" other than passive and
	 * bypass, "pwd", "crushauth" and "c2f".
	 */
	static boolean logSecret(String key) {
		if (isSecretKey(key))
			return true;
		String k = key.toLowerCase();
		for (int x = 0; x < NOT_SECRET.length; x++)
			if (k.equals(NOT_SECRET[x]))
				return false;
		// "passive" and "bypass" contain "pass" but are not secrets.
		if (k.indexOf("pass") >= 0 && k.indexOf("passive") < 0 && k.indexOf("bypass") < 0)
			return true;
		return k.equals("c2f") || k.indexOf("pwd") >= 0 || k.indexOf("crushauth") >= 0;
	}

	/* Whether the last part of a preference key path names a secret. */
	public static boolean secretPrefKey(String key) {
		if (key == null)
			return false;
		if (key.endsWith("/"))
			key = key.substring(0, key.length() - 1);
		if (key.indexOf('/') >= 0)
			key = key.substring(key.lastIndexOf('/') + 1);
		return !key.equals("") && logSecret(key);
	}

	public static boolean logHide(String key, String value) {
		// Empty, "true" and "false" values are never hidden, so flags stay readable in the log.
		if (key != null && value != null && !value.equals("") && !value.equalsIgnoreCase("true")
				&& !value.equalsIgnoreCase("false"))
			return logSecret(key);
		return false;
	}

	/*
	 * Masks the value group of each match. With a name group above 0, only
	 * where that name is a secret; with 0, every match.
	 */
	static String logReplace(Pattern p, String s, int name, int value) {
		Matcher m = p.matcher(s);
		StringBuffer sb = null;
		while (m.find()) {
			if (name > 0 && !logHide(m.group(name), m.group(value)))
				continue;
			if (sb == null)
				sb = new StringBuffer();
			// The text around the value group is kept. "<pass>pw</pass>" becomes
			// "<pass>********</pass>".
			m.appendReplacement(sb, Matcher.quoteReplacement(
					s.substring(m.start(), m.start(value)) + MASK + s.substring(m.end(value), m.end())));
		}
		if (sb == null)
			return s;
		m.appendTail(sb);
		return sb.toString();
	}

	public static String maskText(String s) {
		// Strings shorter than 6 chars are returned unchanged. Each pattern below runs only after
		// a cheap indexOf check.
		if (s == null || s.length() < 6)
			return s;
		if (s.indexOf("</") >= 0)
			s = logReplace(LOG_XML, s, 1, 3);
		// Encoded XML close tags and encoded "://" both hold "%2F", so one check covers both
		// patterns.
		if (s.indexOf("%2F") >= 0 || s.indexOf("%2f") >= 0) {
			s = logReplace(LOG_XML_ENC, s, 1, 3);
			s = logReplace(LOG_URL_ENC, s, 0, 2);
		}
		if (s.indexOf('"') >= 0)
			s = logReplace(LOG_JSON, s, 1, 3);
		if (s.indexOf("://") >= 0)
			s = logReplace(LOG_URL, s, 0, 2);
		return maskQuery(maskShares(maskTokens(s)));
	}

	/*
	 * A copy of a request for the log with its secrets masked. hide_data
	 * masks a non-empty "data" value as well.
	 */
	static Object logCopy(Object o, boolean hide_data) {
		if (o instanceof Properties) {
			Properties input = (Properties) o;
			Properties out = new Properties();
			Enumeration e = input.keys();
			while (e.hasMoreElements()) {
				String k = e.nextElement().toString();
				Object v = input.get(k);
				if (v instanceof String) {
					String s = v.toString();
					// A value starting with "password:" is masked whole, whatever its key.
					if (logHide(k, s) || (hide_data && k.equals("data") && !s.equals(""))
							|| s.toLowerCase().startsWith("password:"))
						out.put(k, MASK);
					else
						out.put(k, maskText(s));
				} else
					out.put(k, logCopy(v, false));
			}
			return out;
		}
		if (o instanceof Vector) {
			Vector input = (Vector) o;
			Vector out = new Vector();
			for (int x = 0; x < input.size(); x++)
				out.addElement(logCopy(input.elementAt(x), false));
			return out;
		}
		if (o instanceof String)
			return maskText(o.toString());
		return o;
	}

	public static String forLog(Object request) {
		try {
			boolean hide_data = false;
			if (request instanceof Properties)
				hide_data = Secrets.secretPrefKey(((Properties) request).getProperty("key", ""));
			return String.valueOf(logCopy(request, hide_data));
		} catch (Throwable t) {
			return "(a request that could not be written to the log: " + t + ")";
		}
	}

	/*
	 * Put the stored URL's password and masked query values back, or say why
	 * it cannot. The password is only put back into the same protocol, host,
	 * port and user.
	 */
	static String restoreUrl(String submitted, String stored) throws Exception {
		// A masked URL needs a stored URL to restore from.
		if (stored == null || stored.equals(""))
			throw new Exception("a masked secret was sent for a URL that has none stored; type it");
		String m = ":" + MASK + "@";
		String out = submitted;
		if (submitted.indexOf(m) >= 0) {
			int[] span = passwordSpan(stored);
			if (span == null)
				throw new Exception("a masked password was sent for a URL that has none stored; type the password");
			String pass = stored.substring(span[0] + 1, span[1]);
			/* The mask may stand only once, and only in the user part. */
			int first = submitted.indexOf(m);
			// The mask may appear once. A second ":mask@" is refused rather than guessed at.
			if (submitted.indexOf(m, first + 1) >= 0)
				throw new Exception(
						"a URL carries the masked password once, in its user part only; type the password");
			int[] sspan = passwordSpan(submitted);
			// The submitted span must be exactly the mask, between the user's ':' and the '@'.
			if (sspan == null || sspan[0] != first || sspan[1] != first + m.length() - 1)
				throw new Exception(
						"the masked password stands only in the URL's user part; type the password");
			/* Protocol and host compare without case, the username with it. */
			if (!target(submitted, sspan).equalsIgnoreCase(target(stored, span))
					|| !submitted.substring(submitted.indexOf("://") + 3, sspan[0])
							.equals(stored.substring(stored.indexOf("://") + 3, span[0])))
				throw new Exception("the URL now points at another host, port or user; type its password again");
			out = submitted.substring(0, first) + ":" + pass + "@" + submitted.substring(first + m.length());
		}
		else {
			VRL submittedVrl = new VRL(submitted);
			VRL storedVrl = new VRL(stored);
			if (!submittedVrl.getProtocol().equalsIgnoreCase(storedVrl.getProtocol())
					|| !submittedVrl.getHost().equalsIgnoreCase(storedVrl.getHost())
					|| submittedVrl.getPort() != storedVrl.getPort()
					|| !String.valueOf(submittedVrl.getUsername()).equals(String.valueOf(storedVrl.getUsername())))
				throw new Exception("the URL now points at another host, port or user; type its password again");
		}
		if (out.indexOf(MASK) >= 0)
			out = restoreQuerySecrets(out, stored);
		return out;
	}

	/*
	 * Puts each masked query value back from the stored URL, which must have
	 * the same address and path before its query.
	 */
	static String restoreQuerySecrets(String submitted, String stored) throws Exception {
		int q = submitted.indexOf('?');
		int sq = stored.indexOf('?');
		// Everything before '?' must match the stored URL exactly, with case, after the password
		// has been put back.
		if (q < 0 || sq < 0 || !submitted.substring(0, q).equals(stored.substring(0, sq)))
			throw new Exception(
					"a masked secret stands in a URL whose address or path changed; type its secrets again");
		int hash = submitted.indexOf('#', q);
		int shash = stored.indexOf('#', sq);
		String[] parts = (hash < 0 ? submitted.substring(q + 1) : submitted.substring(q + 1, hash)).split("&", -1);
		String[] theirs = (shash < 0 ? stored.substring(sq + 1) : stored.substring(sq + 1, shash)).split("&", -1);
		for (int x = 0; x < parts.length; x++) {
			int eq = parts[x].indexOf('=');
			if (eq <= 0 || !parts[x].substring(eq + 1).equals(MASK))
				continue;
			String name = parts[x].substring(0, eq);
			String value = null;
			// The first stored parameter with the same name supplies the value.
			for (int y = 0; y < theirs.length && value == null; y++)
				if (theirs[y].startsWith(name + "="))
					value = theirs[y].substring(name.length() + 1);
			if (value == null || value.equals(""))
				throw new Exception("a masked " + name + " was sent that the stored URL does not have; type it");
			parts[x] = name + "=" + value;
		}
		String out = submitted.substring(0, q + 1) + String.join("&", parts)
				+ (hash < 0 ? "" : submitted.substring(hash));
		// A mask still left, in a fragment or a part without '=', is refused.
		if (out.indexOf(MASK) >= 0)
			throw new Exception("a masked secret stands in a URL where none is stored; type it");
		return out;
	}
}
