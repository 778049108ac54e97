/*
 * Answers the commands of the TLS page. handles checks a command name against the command table.
 * allowed decides from the role markers in the site string whether the caller may run it. run
 * decodes the URL-encoded parameters of a copy of the request, sets the fetch limit for this call,
 * and hands the work to a local method or to a helper class; it then turns the answer or any
 * refusal into one JSON string. The local commands read and change the certificate list kept under
 * ssl_keystores in the server settings, point the server or a port at a certificate, save public
 * host names, export a key as PFX, build entries from uploaded files, manage the chain pool and
 * make self-signed certificates. Writes to the list are serialized on the class monitor and saved
 * through saveRows.
 */
package branevik.tls;

import com.branevik.client.File_S;
import com.branevik.client.vault.VaultSaid;
import com.branevik.rbac.Actor;
import com.branevik.rbac.Current;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.SSLKeyManager;
import branevik.server.AdminControls;
import branevik.server.ServerStatus;
import branevik.server.daemon.TlsKeystoreWatch;
import branevik.tls.acme.AcmeCommands;
import branevik.tls.acme.AcmeSettings;
import branevik.tls.vault.VaultCommands;
import branevik.tls.vault.VaultSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * The commands behind the TLS page. Each takes the command name and its
 * parameters and returns a string: JSON on success, error(...) when refused.
 */
public class TlsCommands {

	/**
	 * handles answers true only for these names, compared without regard to case. run has its own
	 * branch for each name, so a new command needs both an entry here and a branch there.
	 */
	static final String[] COMMANDS = {
		"tlsOverview", "tlsAdd", "tlsUse", "tlsLabel", "tlsForget",
		"tlsHostnames", "tlsExportPfx",
		"tlsInspect", "tlsSave", "tlsRenew", "tlsCsr", "tlsCancelRenew",
		"tlsKeep", "tlsUndoChange", "tlsRestore", "tlsTry", "tlsTryStop",
		"tlsTrustList", "tlsTrustAdd", "tlsTrustRemove",
		"tlsAcme", "tlsAcmeSettings", "tlsAcmeStart", "tlsAcmeStatus",
		"tlsAcmeCancel", "tlsAcmeRuns", "tlsAcmeSave", "tlsAcmeForget",
		"tlsAcmeRevoke", "tlsAcmeKeyChange",
		"tlsVaultSettings", "tlsVaultObjects", "tlsVaultTry", "tlsVaultAdd",
		"tlsVaultChange", "tlsVaultCheck", "tlsVaultTake", "tlsVaultForget",
		"tlsVaultHistory",
		"tlsChainFix", "tlsEntryRemove", "tlsEntryRename",
		"tlsEntryAddTrusted", "tlsEntryAddKey", "tlsEntryExport",
		"tlsStorePassword", "tlsKeyPassword", "tlsConvert", "tlsAdopt",
		"tlsPortCerts",
		"tlsPool", "tlsPoolAdd", "tlsPoolRemove",
		"tlsSelfSigned"};

	/**
	 * This is a linear scan. "TLSOVERVIEW" matches "tlsOverview", and a null command gives false
	 * because equalsIgnoreCase(null) is false.
	 */
	public static boolean handles(String command) {
		for (int x = 0; x < COMMANDS.length; x++)
			if (COMMANDS[x].equalsIgnoreCase(command))
				return true;
		return false;
	}

	/** A CONNECT session may run every command. Without it, exporting keys,
	* adding files, ACME, password and format changes and vault writes are
	* refused; reading commands need PREF_VIEW or PREF_EDIT, the rest PREF_EDIT. */
	public static boolean allowed(String command, String site) {
		// Roles are read as parenthesized markers anywhere in site. "(CONNECT)" is checked before
		// every other rule, so it overrides all of them.
		if (site.indexOf("(CONNECT)") >= 0)
			return true;
		if (command.equalsIgnoreCase("tlsExportPfx"))
			return false;
		if (command.equalsIgnoreCase("tlsAdd"))
			return false;
		if (command.equalsIgnoreCase("tlsAcme"))
			return false;
		if (command.equalsIgnoreCase("tlsStorePassword")
				|| command.equalsIgnoreCase("tlsKeyPassword")
				|| command.equalsIgnoreCase("tlsConvert")
				|| command.equalsIgnoreCase("tlsAdopt"))
			return false;
		// This rule must come before the one below. It refuses every vault command except the two
		// reading ones, so only those two can reach the PREF_VIEW check.
		if (command.toLowerCase().startsWith("tlsvault")
				&& !command.equalsIgnoreCase("tlsVaultSettings")
				&& !command.equalsIgnoreCase("tlsVaultHistory"))
			return false; //Writes to the Vault.
		if (command.equalsIgnoreCase("tlsVaultSettings") || command.equalsIgnoreCase("tlsVaultHistory"))
			return site.indexOf("(PREF_EDIT)") >= 0 || site.indexOf("(PREF_VIEW)") >= 0;
		// tlsAcme itself was already refused above. Here every other ACME command except its three
		// reading ones is refused outright.
		if (command.toLowerCase().startsWith("tlsacme")
				&& !command.equalsIgnoreCase("tlsAcmeSettings")
				&& !command.equalsIgnoreCase("tlsAcmeStatus")
				&& !command.equalsIgnoreCase("tlsAcmeRuns"))
			return false;
		// These reads pass with either marker. With site "(PREF_VIEW)", tlsOverview gives true,
		// while tlsLabel falls through to the last rule and gives false.
		if (command.equalsIgnoreCase("tlsOverview")
				|| command.equalsIgnoreCase("tlsTrustList")
				|| command.equalsIgnoreCase("tlsPool")
				|| command.equalsIgnoreCase("tlsEntryExport")
				|| command.equalsIgnoreCase("tlsAcmeSettings")
				|| command.equalsIgnoreCase("tlsAcmeStatus")
				|| command.equalsIgnoreCase("tlsAcmeRuns")) // Reading only
			return site.indexOf("(PREF_EDIT)") >= 0 || site.indexOf("(PREF_VIEW)") >= 0;
		// Everything not matched above is a change, such as tlsUse, tlsSave or tlsPoolAdd, and
		// needs PREF_EDIT.
		return site.indexOf("(PREF_EDIT)") >= 0;
	}

	/** A refusal as JSON: {"error","message"}. */
	public static String error(String code, String message) {
		// run builds every refusal through this method, so the page can rely on "error" to find
		// the field concerned and on "message" for the text to show.
		JSONObject o = new JSONObject();
		o.put("error", code);
		o.put("message", message);
		return o.toJSONString();
	}

	// These parameters arrive URL-encoded
	static final String[] TEXT = {"path", "name", "label", "hostnames", "target",
		"replace", "alias", "domains", "email", "to", "more",
		"fingerprint", "format", "dns_job", "dns_cleanup_job", "dns_oauth_profile", "after_job",
		"ca", "profile", "ca_url", "ca_test_url", "confirm"};

	/**
	 * String.matches tests this pattern against the whole name: one letter or digit, then up to 63
	 * letters, digits, underscores or hyphens, so 1 to 64 characters in all. "web-01" passes;
	 * "-web", "_x" and a 65-character name do not.
	 */
	static final String NAME = "[A-Za-z0-9][A-Za-z0-9_\\-]{0,63}";

	/** Runs one command of the TLS page and returns its JSON answer. */
	public static String run(String command, Properties request, String site, String user) {
		try {
			// The request is cloned so that decoding does not alter the caller's Properties. The
			// clone is shallow, but its values are strings, so putting decoded values replaces
			// them only in the copy.
			request = (Properties)request.clone();
			// Only the names in TEXT and the numbered upload fields are decoded. Other parameters,
			// such as "password", "id", "count" or "token", are used exactly as they arrive.
			for (int x = 0; x < TEXT.length; x++)
				if (request.containsKey(TEXT[x]))
					request.put(TEXT[x], Common.url_decode(request.getProperty(TEXT[x])));
			// The file names, contents and passwords of an upload are decoded the same way
			for (Object k : new Vector<Object>(request.keySet()))
				if (k.toString().matches("(name|data|password|key_password)_\\d+"))
					request.put(k, Common.url_decode(request.getProperty(k.toString())));
			// This check comes after decoding but before any command, so in DMZ mode even the
			// reading commands are refused.
			if (com.branevik.client.Common.dmz_mode)
				return error("dmz", "A DMZ's certificates are set on its internal server.");
			// Fetching by URL is limited unless a CONNECT session runs without an actor or as a root-equivalent one
			Actor caller = Current.get();
			// The limit on fetching is lifted only for a CONNECT session with no actor or a
			// root-equivalent one. The finally block clears it again, so the setting does not
			// outlast this call.
			if (site.indexOf("(CONNECT)") >= 0 && (caller == null || caller.rootEquivalent))
				TlsImport.limitedFetch.remove();
			else
				TlsImport.limitedFetch.set(Boolean.TRUE);
			Object response;
			// Order matters in this chain: ACME commands are claimed before vault commands, and
			// the entry, pool and self-signed branches below are reached only when neither helper
			// claims the name.
			if (command.equalsIgnoreCase("tlsOverview"))
				response = overview();
			else if (command.equalsIgnoreCase("tlsAdd"))
				response = add(request, user);
			else if (command.equalsIgnoreCase("tlsUse"))
				response = use(request, site, user);
			else if (command.equalsIgnoreCase("tlsLabel"))
				response = label(request);
			else if (command.equalsIgnoreCase("tlsForget"))
				response = forget(request, user);
			else if (command.equalsIgnoreCase("tlsHostnames"))
				response = hostnames(request, site);
			else if (command.equalsIgnoreCase("tlsExportPfx"))
				response = exportPfx(request, user);
			else if (command.equalsIgnoreCase("tlsInspect"))
				response = TlsImport.inspect(request, user);
			else if (command.equalsIgnoreCase("tlsSave"))
				response = TlsImport.save(request, user);
			else if (command.equalsIgnoreCase("tlsRenew"))
				response = TlsImport.renew(request, user);
			else if (command.equalsIgnoreCase("tlsCsr"))
				response = TlsImport.csr(request);
			else if (command.equalsIgnoreCase("tlsCancelRenew"))
				response = TlsImport.cancel(request, user);
			else if (command.equalsIgnoreCase("tlsKeep"))
				response = TlsChange.keep(request.getProperty("id", ""), user);
			else if (command.equalsIgnoreCase("tlsUndoChange"))
				response = TlsChange.undo(request.getProperty("id", ""), user);
			else if (command.equalsIgnoreCase("tlsRestore"))
				response = TlsChange.restore(request, user);
			else if (command.equalsIgnoreCase("tlsTry"))
				response = TlsTry.start(request, user);
			else if (command.equalsIgnoreCase("tlsTryStop"))
				response = TlsTry.stop(request.getProperty("name", ""));
			else if (command.equalsIgnoreCase("tlsTrustList"))
				response = TlsTrust.list(request);
			else if (command.equalsIgnoreCase("tlsTrustAdd"))
				response = TlsTrust.add(request, user);
			else if (command.equalsIgnoreCase("tlsTrustRemove"))
				response = TlsTrust.remove(request, user);
			else if (command.equalsIgnoreCase("tlsAcme") || AcmeCommands.handles(command))
				response = AcmeCommands.run(command, request, site, user);
			else if (VaultCommands.handles(command))
				response = VaultCommands.run(command, request, site, user);
			else if (command.equalsIgnoreCase("tlsChainFix"))
				response = TlsEntries.fixChain(found(request), request.getProperty("alias", ""),
						request.getProperty("fetch", "").equals("true"), user);
			else if (command.equalsIgnoreCase("tlsEntryRemove"))
				response = TlsEntries.removeEntry(found(request), request.getProperty("alias", ""), user);
			else if (command.equalsIgnoreCase("tlsEntryRename"))
				response = TlsEntries.renameEntry(found(request), request.getProperty("alias", ""),
						request.getProperty("to", ""), user);
			else if (command.equalsIgnoreCase("tlsEntryAddTrusted"))
				response = TlsEntries.addTrusted(found(request), certsOf(request), user);
			else if (command.equalsIgnoreCase("tlsEntryAddKey"))
				response = addKey(request, user);
			else if (command.equalsIgnoreCase("tlsEntryExport"))
				response = TlsEntries.exportCert(found(request), request.getProperty("alias", ""),
						request.getProperty("format", "pem"));
			else if (command.equalsIgnoreCase("tlsStorePassword"))
				response = TlsEntries.storePassword(found(request), request.getProperty("password", ""), site, user);
			else if (command.equalsIgnoreCase("tlsKeyPassword"))
				response = TlsEntries.keyPassword(found(request), request.getProperty("alias", ""),
						request.getProperty("password", ""), request.getProperty("same", "").equals("true"), site, user);
			else if (command.equalsIgnoreCase("tlsConvert"))
				response = TlsEntries.convert(found(request), site, user);
			else if (command.equalsIgnoreCase("tlsAdopt"))
				response = TlsEntries.adopt(found(request), user);
			else if (command.equalsIgnoreCase("tlsPortCerts"))
				response = TlsEntries.setPort(request.getProperty("target", ""),
						request.containsKey("more") ? request.getProperty("more") : null,
						request.containsKey("alias") ? request.getProperty("alias") : null,
						site, user);
			else if (command.equalsIgnoreCase("tlsPool"))
				response = pool();
			else if (command.equalsIgnoreCase("tlsPoolAdd"))
				response = poolAdd(request, user);
			else if (command.equalsIgnoreCase("tlsPoolRemove"))
				response = poolRemove(request, user);
			else if (command.equalsIgnoreCase("tlsSelfSigned"))
				response = selfSigned(request, user);
			else
				return error("unknown", "Unknown command.");
			// Every branch yields either a String or a JSONObject. The JSONObject is serialized
			// here, so callers always get text back.
			return response instanceof String ? (String)response : ((JSONObject)response).toJSONString();
		} catch (Refused r) {
			// Refusals of this class and of the ACME helper keep their own codes. Vault answers
			// are shaped by VaultCommands.error instead.
			return error(r.code, r.getMessage());
		} catch (AcmeCommands.Refused r) {
			return error(r.code, r.getMessage());
		} catch (VaultSaid r) {
			return VaultCommands.error(r);
		} catch (Throwable t) {
			// Any other failure is logged once as a one-line message and once with the throwable
			// itself. The page then gets the generic "failed" code.
			Log.log("SERVER", 0, "TLS: " + command + " failed: " + t);
			Log.log("SERVER", 1, t);
			// The reason shown comes from TlsReasons.raw applied to the throwable.
			return error("failed", "That did not work: " + TlsReasons.raw(t));
		} finally {
			// This also runs after the DMZ return and after every early return of a branch.
			TlsImport.limitedFetch.remove();
		}
	}

	/** A request that cannot be carried out: the code tells the page which field it concerns. */
	static class Refused extends Exception {
		/**
		 * The code names the field or condition concerned, such as "path", "name", "listed" or
		 * "not_found", and run sends it as "error".
		 */
		String code;

		Refused(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	// ---- overview --------------------------------------------------

	static JSONObject overview() {
		// The served rows are fetched once and reused, both for every card and for the listener
		// loop below.
		Vector<Properties> served = TlsServed.all("");
		JSONObject out = new JSONObject();

		JSONArray cards = new JSONArray();
		// Each row of the certificate list becomes one card, with its keystore entries described
		// one by one.
		Vector<Properties> rows = TlsCertificates.rows();
		for (int x = 0; x < rows.size(); x++) {
			JSONObject card = TlsCertificates.card(rows.elementAt(x), served);
			JSONArray entries = new JSONArray();
			Vector<TlsEntries.Entry> es = TlsEntries.read(rows.elementAt(x));
			for (int i = 0; i < es.size(); i++)
				entries.add(TlsEntries.describe(rows.elementAt(x), es.elementAt(i)));
			card.put("entries", entries);
			card.put("format", rows.elementAt(x).getProperty("format", ""));
			// This is true only when a key password is set and differs from the store password. An
			// empty key password, or one equal to the store password, gives false. add stores
			// key_password only in the second case.
			card.put("own_key_password", !rows.elementAt(x).getProperty("key_password", "").equals("")
					&& !rows.elementAt(x).getProperty("key_password", "").equals(rows.elementAt(x).getProperty("password", "")));
			card.put("more_ports", TlsCertificates.list(TlsEntries.morePorts(rows.elementAt(x).getProperty("name", ""))));
			cards.add(card);
		}
		out.put("certificates", cards);

		out.put("pool", TlsChainPool.list());

		JSONObject server = new JSONObject();
		// When cert_path is empty or "builtin", the file name is left empty and nameOf reports
		// "builtin".
		String cert_path = ServerStatus.SG("cert_path");
		server.put("certificate", nameOf(cert_path));
		server.put("file", cert_path.equalsIgnoreCase("builtin") || cert_path.equals("") ? "" : TlsReasons.name(cert_path));
		out.put("server", server);

		JSONArray ports = new JSONArray();
		Vector<Properties> tp = TlsCertificates.tlsPorts();
		for (int x = 0; x < tp.size(); x++) {
			Properties p = tp.elementAt(x);
			JSONObject po = new JSONObject();
			// The index is parsed with Long.valueOf, so a non-numeric index throws and the whole
			// overview ends as "failed".
			po.put("index", Long.valueOf(p.getProperty("index")));
			po.put("type", p.getProperty("type"));
			po.put("ip", p.getProperty("ip"));
			po.put("port", p.getProperty("port"));
			po.put("words", TlsCertificates.portWords(p.getProperty("type"), p.getProperty("ip"), p.getProperty("port")));
			po.put("name", p.getProperty("name"));
			po.put("own", p.getProperty("own").equals("true"));
			// The listener's settings item is looked up by the same index in server_list.
			Properties item = (Properties)ServerStatus.VG("server_list")
					.elementAt(Integer.parseInt(p.getProperty("index")));
			// A per-port value of "false", or none at all, falls back to the server-wide
			// needClientAuth. Any other value counts only if it is exactly "true", so "yes" gives
			// false.
			boolean client_auth = item.getProperty("needClientAuth", "false").equals("false")
					? ServerStatus.BG("needClientAuth")
					: item.getProperty("needClientAuth", "").equals("true");
			po.put("client_auth", client_auth);
			po.put("sni", item.getProperty("sni_enabled", "false").equals("true"));
			po.put("more", item.getProperty("tls_more_certificates", ""));
			po.put("alias", item.getProperty("tls_alias", ""));
			po.put("sni_table", item.getProperty("sni_certificates", ""));
			// Certificate name and file are filled only for listeners that have their own
			// certificate. The rest get empty strings.
			po.put("certificate", p.getProperty("own").equals("true") ? nameOf(p.getProperty("path")) : "");
			po.put("file", p.getProperty("own").equals("true") ? TlsReasons.name(p.getProperty("path")) : "");
			// What this listener is serving now
			for (int i = 0; i < served.size(); i++) {
				Properties r = served.elementAt(i);
				// Served rows are matched on the text "type ip:port" built from the listener's
				// fields. If several rows match, the last one overwrites the earlier values.
				if (r.getProperty("port", "").equals(p.getProperty("type") + " " + p.getProperty("ip") + ":" + p.getProperty("port"))) {
					po.put("serving", r.getProperty("state", ""));
					po.put("serving_words", r.getProperty("words", ""));
					po.put("serving_subject", TlsCertificates.cn(r.getProperty("subject", "")));
					po.put("serving_until", TlsCertificates.iso(r.getProperty("not_after", "")));
				}
			}
			ports.add(po);
		}
		out.put("ports", ports);

		JSONArray unlisted = new JSONArray();
		// The scan lists keystore files named in the settings. The built-in one and any file
		// already on the list are skipped, so only unlisted files are shown.
		Vector<Properties> scan = TlsScan.run();
		for (int x = 0; x < scan.size(); x++) {
			Properties r = scan.elementAt(x);
			String path = r.getProperty("path", "");
			if (path.equalsIgnoreCase("builtin") || TlsCertificates.rowFor(path) != null)
				continue;
			JSONObject u = new JSONObject();
			u.put("path", path);
			u.put("file", TlsReasons.name(path));
			u.put("uses", ApiLike.lines(r.getProperty("uses", "")));
			u.put("state", r.getProperty("state", ""));
			u.put("words", r.getProperty("words", ""));
			u.put("subject", TlsCertificates.cn(r.getProperty("subject", "")));
			u.put("names", r.getProperty("names", ""));
			u.put("not_after", TlsCertificates.iso(r.getProperty("not_after", "")));
			unlisted.add(u);
		}
		out.put("unlisted", unlisted);

		JSONArray notices = new JSONArray();
		// Each last-good notice names a file, what happened, its words and a start time turned
		// into ISO form.
		Vector<Properties> lastGood = TlsLastGood.notices();

		for (int x = 0; x < lastGood.size(); x++) {
			JSONObject no = new JSONObject();
			no.put("file", TlsReasons.name(lastGood.elementAt(x).getProperty("path", "")));
			no.put("what", lastGood.elementAt(x).getProperty("what", ""));
			no.put("words", lastGood.elementAt(x).getProperty("words", ""));
			no.put("since", TlsCertificates.iso(lastGood.elementAt(x).getProperty("since", "")));
			notices.add(no);
		}
		out.put("notices", notices);
		out.put("waiting", TlsChange.waiting());
		// DMZs are keyed by "name" and peer servers by "server". rowsOf reports both under "name".
		out.put("dmzs", rowsOf(TlsServed.dmzs(), "name"));
		out.put("servers",
				rowsOf(TlsSync.peers(2500L), "server"));
		out.put("hostnames", ServerStatus.SG("tls_public_hostnames"));

		JSONObject adv = new JSONObject(); // The protocol settings, shown read-only

		adv.put("tls_version", ServerStatus.SG("tls_version"));
		adv.put("tls_version_client", ServerStatus.SG("tls_version_client"));
		// The disabled list is one string of parenthesized cipher names, searched
		// case-insensitively.
		String disabled = ServerStatus.SG("disabled_ciphers").trim();
		String[] offered = ServerStatus.siSG("ciphers").split(",");

		long off = 0, all = 0;

		// A cipher counts as off if it is disabled or its name contains EXPORT. With ciphers
		// "A,B,C_EXPORT" and disabled "(A)", all is 3 and off is 2.
		for (int x = 0; x < offered.length; x++) {
			String s = offered[x].trim().toUpperCase();
			if (s.equals(""))
				continue;
			all++;
			if (disabled.toUpperCase().indexOf("(" + s + ")") >= 0 || s.indexOf("EXPORT") >= 0)
				off++;
		}
		// Without a cipher list, count the disabled entries themselves
		if (all == 0)
			off = disabled.equals("") ? 0 : disabled.replaceAll("[()]", ",").replaceAll(",+", ",").replaceAll("^,|,$", "").split(",").length;
		// With no cipher list and disabled "(A)(B)", the brackets become commas, runs of commas
		// collapse and the ends are trimmed to "A,B". That reports 2 disabled and 0 offered.
		adv.put("disabled_ciphers", off);
		adv.put("offered_ciphers", all);
		adv.put("client_auth", ServerStatus.BG("needClientAuth"));

		adv.put("auto_reload", ServerStatus.BG("keystore_auto_reload"));
		adv.put("auto_reload_secs", ServerStatus.SG("keystore_auto_reload_secs"));
		out.put("advanced", adv);
		out.put("fips", Fips.on());
		out.put("folder", TlsSync.folder());
		return out;
	}

	/** Rows of DMZs or peer servers as JSON, with their result rows flattened for the page. */
	static JSONArray rowsOf(Vector<Properties> v, String key) {
		// Each row is turned into a JSON object with a name, optional words and age, and a
		// flattened rows array.
		JSONArray result = new JSONArray();
		for (int x = 0; x < v.size(); x++) {
			Properties d = v.elementAt(x);
			JSONObject o = new JSONObject();
			o.put("name", d.getProperty(key, ""));
			if (d.containsKey("words"))
				o.put("words", d.getProperty("words"));
			if (d.containsKey("age"))
				o.put("age", Long.valueOf(d.getProperty("age")));
			JSONArray rows = new JSONArray();
			// Anything other than a Vector under "rows", including nothing at all, gives an empty
			// rows array. Each element is cast to Properties.
			if (d.get("rows") instanceof Vector)
			{
				Vector r = (Vector)d.get("rows");
				for (int i = 0; i < r.size(); i++) {
					Properties p = (Properties)r.elementAt(i);
					JSONObject ro = new JSONObject();
					ro.put("port", p.getProperty("port", ""));
					ro.put("state", p.getProperty("state", ""));
					ro.put("words", p.getProperty("words", ""));
					ro.put("subject", TlsCertificates.cn(p.getProperty("subject", "")));
					ro.put("not_after", TlsCertificates.iso(p.getProperty("not_after", "")));
					ro.put("fingerprint", p.getProperty("fingerprint", ""));
					rows.add(ro);
				}
			}
			o.put("rows", rows);
			result.add(o);
		}
		return result;
	}

	/** The list name of a path: "builtin" for none or the built-in one, empty when it is not listed. */
	static String nameOf(String path) {
		// An empty answer for an unlisted file lets the page tell that case apart from the
		// built-in certificate.
		if (path == null || path.equals("") || path.equalsIgnoreCase("builtin"))
			return "builtin";
		Properties row = TlsCertificates.rowFor(path);
		return row == null ? "" : row.getProperty("name", "");
	}

	/** Turns a newline-separated string into a JSON array. */
	static class ApiLike {

		static JSONArray lines(String s) {
			JSONArray result = new JSONArray();
			// An empty string gives an empty array rather than one empty item. "a\nb" gives two
			// items, and "a\n" gives one, because split drops trailing empty strings.
			String[] items = s.equals("") ? new String[0] : s.split("\n");
			for (int x = 0; x < items.length; x++)
				result.add(items[x]);
			return result;
		}
	}

	// ---- add: take a file the server already has -------------------

	/** A free list name made from a file name: letters, digits, underline and hyphen. */
	static String nameFor(String path) {
		// A trailing extension of 2 to 6 letters or digits is dropped, every other disallowed
		// character becomes a hyphen, and leading non-alphanumerics are stripped. "My Cert.pfx"
		// becomes "My-Cert", and "_old.jks" becomes "old".
		String base = TlsReasons.name(path).replaceAll("\\.[A-Za-z0-9]{2,6}$", "")
				.replaceAll("[^A-Za-z0-9_\\-]", "-").replaceAll("^[^A-Za-z0-9]+", "");
		if (base.equals(""))
			base = "certificate";
		// The base is cut to 56 characters so that a suffix such as "-12" still leaves the name
		// within the 64 allowed by NAME.
		if (base.length() > 56)
			base = base.substring(0, 56);
		String name = base;
		int x = 2;
		// Suffixes start at 2: "My-Cert", then "My-Cert-2", then "My-Cert-3", until a name has no
		// row.
		while (TlsCertificates.row(name) != null)
			name = base + "-" + (x++);
		return name;
	}

	static JSONObject add(Properties request, String user) throws Exception {
		String path = request.getProperty("path", "").trim();
		String pass = request.getProperty("password", "");
		// A blank key password falls back to the store password.
		String key_pass = request.getProperty("key_password", "").equals("") ? pass
				: request.getProperty("key_password", "");
		if (path.equals(""))
			throw new Refused("path", "Choose the file of the certificate on this server.");

		// Use the passwords the settings already hold for this file
		if (request.getProperty("from_settings", "").equals("true")) {
			// The settings' pair replaces both typed passwords: the first element is the store
			// password and the second the key password.
			String[] known = TlsScan.passwordsFor(path);
			if (known == null)
				throw new Refused("password", "The settings do not name "
						+ TlsReasons.name(path) + ": type its password.");
			pass = known[0];
			key_pass = known[1];
		}

		// The path is resolved through the keystore watcher. A null answer means it cannot be
		// taken as a file of this server.
		File_S f = TlsKeystoreWatch.file(path);
		if (f == null)
			throw new Refused("path", "Only a file on this server can be added here.");
		if (!f.isFile())
			throw new Refused("path", TlsReasons.of("there is no file").text(TlsReasons.name(path)));
		// This early duplicate check avoids a needless keystore check. It is repeated under the
		// lock below.
		if (TlsCertificates.rowFor(path) != null)
			throw new Refused("listed", TlsReasons.name(path) + " is in the list already, as "
					+ TlsCertificates.rowFor(path).getProperty("name") + ".");

		// check returns a reason text when the file cannot be used with these passwords, and null
		// when it can.
		String why = TlsSettingsCheck.check(path, pass, key_pass, false);
		if (why != null)
			throw new Refused("refused", why);

		String name = request.getProperty("name", "").trim();
		if (name.equals(""))
			name = nameFor(path);
		if (!name.matches(NAME))
			throw new Refused("name",
					"A name is 1 to 64 letters, digits, _ or -, starting with a letter or digit.");
		if (TlsCertificates.row(name) != null)
			throw new Refused("name", "There is a certificate called " + name + " already.");

		Properties row = new Properties();
		row.put("name", name);
		row.put("path", f.getCanonicalPath());
		// Under FIPS the format is always BCFKS. Otherwise a .p12, .pfx or .pkcs12 ending in any
		// case gives PKCS12, so "a.PFX" is PKCS12 and "a.keystore" is JKS.
		row.put("format", Fips.on() ? "BCFKS"
				: path.toUpperCase().matches(".*\\.(P12|PFX|PKCS12)$") ? "PKCS12" : "JKS");
		row.put("managed", "false"); // never deleted from here
		row.put("password", pass);
		// A separate key password is stored only when it differs from the store password.
		if (!key_pass.equals(pass))
			row.put("key_password", key_pass);
		if (!request.getProperty("label", "").trim().equals(""))
			row.put("label", request.getProperty("label").trim());
		// The creation time is stored as milliseconds since the epoch, in text form.
		row.put("created", "" + System.currentTimeMillis());
		row.put("created_by", user);
		synchronized (TlsCommands.class) {
			// Path and name are checked again while holding the lock, since another add may have
			// listed the same file or name after the checks above.
			if (TlsCertificates.rowFor(path) != null)
				throw new Refused("listed", TlsReasons.name(path) + " is in the list already, as "
						+ TlsCertificates.rowFor(path).getProperty("name") + ".");
			// A name made by nameFor is made again, as another add may have taken it meanwhile.
			if (TlsCertificates.row(name) != null && request.getProperty("name", "").trim().equals(""))
				row.put("name", name = nameFor(path));
			// A typed name that was taken meanwhile is refused rather than renamed.
			if (TlsCertificates.row(name) != null)
				throw new Refused("name", "There is a certificate called " + name + " already.");
			// The whole list is saved as a copy of the current rows with the new row appended.
			Vector v = new Vector<Properties>(TlsCertificates.rows());
			v.addElement(row);
			saveRows(v);
		}
		Log.log("SERVER", 0, "TLS: " + user + " added " + f.getPath()
				+ " to the certificates as " + name + " (kept where it is).");
		JSONObject result = new JSONObject();
		result.put("name", name);
		return result;
	}

	/** Saves the certificate list to the server settings. */
	static void saveRows(Vector v) {
		// The ssl_keystores value is replaced by the given list, the settings are saved, and the
		// change is announced through TlsSync. Callers hold the class lock while calling it.
		ServerStatus.server_settings.put("ssl_keystores", v);
		ServerStatus.thisObj.save_server_settings(false);
		TlsSync.apiChanged(null, null, null, "the certificate list changed");
	}

	static JSONObject label(Properties request) throws Exception {
		Properties row = found(request);
		String label = request.getProperty("label", "").trim();
		// Labels of 120 characters or more are refused. An empty label removes the key instead of
		// storing an empty value.
		if (label.length() > 120)
			throw new Refused("label", "Keep the name under 120 characters.");
		synchronized (TlsCommands.class) {
			if (label.equals(""))
				row.remove("label");
			else
				row.put("label", label);
			// The label is changed on the row found, and the current list is saved while the lock
			// is held.
			saveRows(new Vector<Properties>(TlsCertificates.rows()));
		}
		return new JSONObject();
	}

	static Properties found(Properties request) throws Refused {
		// The name is looked up as given. A missing name parameter looks up "" and ends in
		// not_found.
		Properties row = TlsCertificates.row(request.getProperty("name", ""));
		if (row == null)
			throw new Refused("not_found", "There is no certificate called " + request.getProperty("name", "") + ".");
		return row;
	}

	static JSONObject forget(Properties request, String user) throws Exception {
		Properties row = found(request);
		// A certificate still in use is refused, and the message lists its uses separated by "; ".
		JSONArray used = TlsCertificates.usedBy(row.getProperty("path", ""));
		if (used.size() > 0)
			throw new Refused("used", "It is in use (" + String.join("; ", used)
					+ "). Choose another certificate there first.");
		synchronized (TlsCommands.class) {
			Vector v = new Vector<Properties>(TlsCertificates.rows());
			// Vector.remove drops the first element equal to row. Properties are compared by
			// content as Hashtables.
			v.remove(row);
			saveRows(v);
		}
		boolean managed = row.getProperty("managed", "false").equals("true");
		// A memory-only keystore is dropped from memory instead of deleting a file
		boolean memory = row.getProperty("memory_only", "false").equals("true");
		// A file is deleted only for a managed row that is not memory-only. Rows added from an
		// existing file are stored with managed "false", so their files stay.
		if (managed && !memory)
			new File_S(row.getProperty("path", "")).delete();
		if (memory)
			com.branevik.client.Common.System2.remove("branevik.keystores."
					+ TlsKeystoreWatch.key(row.getProperty("path", "")));
		// Its vault and ACME settings go with it
		VaultSettings.drop(row.getProperty("name", ""),
				"vault settings of " + row.getProperty("name") + " removed with the certificate");
		// The result of dropping the ACME settings decides whether the log line adds the sentence
		// about renewal settings.
		boolean renewed = AcmeSettings.drop(
						row.getProperty("name", ""), "ACME settings of " + row.getProperty("name") + " removed with the certificate");
		Log.log("SERVER", 0, "TLS: " + user + " took " + row.getProperty("name")
				+ " out of the certificates"
				+ (managed ? ", and deleted its file." : "; its file stays.")
				+ (renewed ? " Its renewal settings are removed with it." : ""));
		return new JSONObject();
	}

	// ---- use: point something at a certificate ---------------------

	static JSONObject use(Properties request, String site, String user) throws Exception {
		String name = request.getProperty("name", "");
		String target = request.getProperty("target", "");
		// target is either the word "server" or the index of a listener in server_list.
		if (!target.equals("server")) {
			int index;
			try {
				index = Integer.parseInt(target);
			} catch (Exception e) {
				throw new Refused("target", "Choose the server or a port.");
			}
			Vector list = ServerStatus.VG("server_list");
			// The index is bounds-checked here, so the later parse and elementAt for a port cannot
			// fail.
			if (index < 0 || index >= list.size())
				throw new Refused("target", "There is no such port.");
		}
		String path;
		String ks;
		String key;
		String what;
		// The built-in certificate uses the lowercased application name as both the store and the
		// key password, "branevik" by default.
		if (name.equalsIgnoreCase("builtin")) {
			path = "builtin";
			ks = System.getProperty("appname", "BraneVik").toLowerCase();
			key = ks;
			what = "the built-in certificate";
		} else if (name.equals("")) {
			// An empty name is refused for the server itself. For a port it clears that port's own
			// certificate.
			if (target.equals("server"))
				throw new Refused("name",
						"Choose a certificate for the server.");
			// An empty name clears the port's own certificate
			path = "";
			ks = "";
			key = "";
			what = "the server's certificate";
		} else {
			// A listed certificate supplies its path and its passwords through TlsCertificates.
			Properties row = found(request);
			path = row.getProperty("path");
			ks = TlsCertificates.ksPass(row);
			key = TlsCertificates.keyPass(row);
			what = TlsCertificates.title(row, name);
		}
		String where;
		if (target.equals("server"))
			where = "the server's certificate";
		else {
			// where describes the target in the same words the overview uses for a listener.
			Properties item = (Properties)ServerStatus.VG("server_list").elementAt(Integer.parseInt(target));
			where = TlsCertificates.portWords(item.getProperty("serverType", "").toUpperCase(), item.getProperty("ip", ""), item.getProperty("port", ""));
		}

		// A keep window is used only when asked for; a configured window replaces
		// the requested one, and either is held between 30 and 900 seconds.
		int keep = 0;
		// A missing or non-numeric keep_window leaves 0, which means no keep window.
		try {keep = Integer.parseInt(request.getProperty("keep_window", "0"));} catch (Exception e) {}
		if (keep > 0)
			keep = Math.max(30, Math.min(900, ServerStatus.IG("tls_keep_window_secs") > 0 ? ServerStatus.IG("tls_keep_window_secs") : keep));
		// TlsChange.apply receives the change described as "<where> set to <what>", along with the
		// keep window.
		return TlsChange.apply(target, path, ks, key, where + " set to " + what, site, user, keep);
	}

	// ---- hostnames -------------------------------------------------

	/** Saves the public host names of this server through setServerItem. */
	static JSONObject hostnames(Properties request, String site) throws Exception {
		// Names are lowercased and split on any run of commas or whitespace.
		String h = request.getProperty("hostnames", "").trim().toLowerCase();
		String[] parts = h.equals("") ? new String[0] : h.split("[,\\s]+");
		String clean = "";
		for (int x = 0; x < parts.length; x++) {
			if (parts[x].equals(""))
				continue;
			// Each name must be 1 to 253 characters of letters, digits, "*", ".", "-", ":", "[" or
			// "]". "Files.Example.com  *.example.com" is saved as "files.example.com,
			// *.example.com".
			if (!parts[x].matches("[a-z0-9*.\\-:\\[\\]]{1,253}"))
				throw new Refused("hostnames",
						parts[x] + " is not a host name. Type names such as files.example.com, separated by commas.");
			clean += (clean.equals("") ? "" : ", ") + parts[x];
		}
		// The cleaned names go through setServerItem as an update of server_prefs. The value is an
		// XML string, URL-encoded as UTF-8.
		Properties p = new Properties();
		p.put("tls_public_hostnames", clean);
		Properties r = new Properties();
		r.put("command", "setServerItem");
		r.put("key", "server_settings/server_prefs/");
		r.put("data_type", "properties");
		r.put("data_action", "update");
		r.put("data", URLEncoder.encode(Common.getXMLString(p, "server_prefs", null), "UTF8"));
		String status = AdminControls.setServerItem(r, site);
		// Only a status beginning with FAILURE counts as a refusal. A null status or any other
		// text is success.
		if (status != null && status.startsWith("FAILURE"))
			throw new Refused("refused", status.substring(8));
		JSONObject result = new JSONObject();
		result.put("hostnames", clean);
		return result;
	}

	// ---- export with key --------------------------------------------

	/** A PFX copy of a certificate with its private key, sealed with the password given. The download is logged and raises an alert. */
	static JSONObject exportPfx(Properties request, String user) throws Exception {
		Properties row = found(request);
		// The typed password goes through decode_pass before its length is checked.
		String pfx_pass = ServerStatus.thisObj.common_code.decode_pass(request.getProperty("password", ""));
		// The minimum is 14 characters under FIPS and 12 otherwise, so a 12-character password is
		// refused only under FIPS.
		int min = Fips.on() ? 14 : 12;
		if (pfx_pass.length() < min)
			throw new Refused("password", "Choose a password of " + min
					+ " characters or more for the copy. Whoever gets the file needs it.");
		boolean legacy = request.getProperty("legacy", "").equals("true");
		if (legacy && Fips.on())
			throw new Refused("legacy", "FIPS mode does not make copies for older Windows (3DES).");
		String path = row.getProperty("path", "");
		File_S f = TlsKeystoreWatch.file(path);
		// The file is read once. The same bytes are checked and then loaded, so both steps see the
		// same content.
		byte[] bytes = Files.readAllBytes(f.toPath());
		// checkKeyStore returns the leaf it accepted. The loop below uses that leaf to pick the
		// key entry.
		X509Certificate leaf = TlsKeystoreWatch.checkKeyStore(path, bytes, TlsCertificates.ksPass(row), TlsCertificates.keyPass(row));
		KeyStore ks = TlsKeystoreWatch.keyStore(path);
		String ks_pass = ServerStatus.thisObj.common_code.decode_pass(TlsCertificates.ksPass(row));
		String key_pass = ServerStatus.thisObj.common_code.decode_pass(TlsCertificates.keyPass(row));
		ks.load(new ByteArrayInputStream(bytes), ks_pass.toCharArray());
		PrivateKey key = null;
		Certificate[] chain = null;
		// The key entry whose chain starts with the checked leaf
		for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements() && key == null;) {
			String alias = aliases.nextElement();
			if (!ks.isKeyEntry(alias))
				continue;
			Certificate[] candidate = ks.getCertificateChain(alias);
			if (candidate == null || candidate.length == 0 || !candidate[0].equals(leaf))
				continue;
			Key k;
			try {
				// The key password is tried first. If reading the key with it throws, the store
				// password is tried.
				k = ks.getKey(alias, key_pass.toCharArray());
			} catch (Exception ex) {
				k = ks.getKey(alias, ks_pass.toCharArray());
			}
			// Only a private key is taken. Any other key type leaves the scan going.
			if (k instanceof PrivateKey)
			{
				key = (PrivateKey)k;
				chain = candidate;
			}
		}
		if (key == null)
			throw new Refused("no_key", "Its private key could not be read, so there is nothing to copy.");
		// Older Windows needs 3DES protection
		if (legacy) {
			// The JDK reads these properties when a PKCS12 store is written. The finally block
			// clears them once the copy is made or has failed.
			System.setProperty("keystore.pkcs12.keyProtectionAlgorithm", "PBEWithSHA1AndDESede");
			System.setProperty("keystore.pkcs12.certProtectionAlgorithm", "PBEWithSHA1AndRC2_40");
			System.setProperty("keystore.pkcs12.macAlgorithm", "HmacPBESHA1");
		}
		try {
			KeyStore out = Fips.on() ? Fips.keyStore("PKCS12") : KeyStore.getInstance("PKCS12");
			out.load(null, null);
			// The alias comes from the leaf's common name: characters other than letters, digits,
			// ".", "*", "_" or "-" become "_", "*" also becomes "_", and the result is lowercased.
			// "*.Example.com" becomes "_.example.com".
			out.setKeyEntry(TlsCertificates.cn(((X509Certificate)chain[0]).getSubjectX500Principal().getName())
					.replaceAll("[^A-Za-z0-9.*_\\-]", "_").replace('*', '_').toLowerCase(),
					key, pfx_pass.toCharArray(), SslChain.served(chain));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			out.store(baos, pfx_pass.toCharArray());
			// The log line and the alert are both made before the copy is returned, and only after
			// the store was written without error.
			Log.log("SERVER", 0, "TLS: " + user + " downloaded a copy of " + row.getProperty("name")
					+ " WITH ITS PRIVATE KEY (" + leaf.getSubjectX500Principal().getName() + ")"
					+ (legacy ? ", for older Windows" : "") + ".");
			TlsAlerts.now("private_key_copied", "A copy of the certificate " + row.getProperty("name")
					+ " (" + leaf.getSubjectX500Principal().getName()
					+ ") with its private key was downloaded by " + user + ".",
					TlsCertificates.cn(leaf.getSubjectX500Principal().getName()), path);
			JSONObject o = new JSONObject();
			o.put("file", row.getProperty("name") + ".pfx");
			// The PFX bytes are returned as Base64 in the JSON answer, with a file name made from
			// the list name.
			o.put("pfx", Base64.getEncoder().encodeToString(baos.toByteArray()));
			return o;
		} finally {
			if (legacy) {
				System.clearProperty("keystore.pkcs12.keyProtectionAlgorithm");
				System.clearProperty("keystore.pkcs12.certProtectionAlgorithm");
				System.clearProperty("keystore.pkcs12.macAlgorithm");
			}
		}
	}

	// ---- entries -----------------------------------------------------

	/** The certificates in the files of this request (1 to 20 files), with the chain certificates of any key pairs found. */
	static Vector<X509Certificate> certsOf(Properties request) throws Exception {
		TlsImport.Ctx ctx = new TlsImport.Ctx();
		// Fewer than 1 or more than 20 files are refused. A non-numeric count throws and ends as
		// "failed".
		int count = Integer.parseInt(request.getProperty("count", "0"));
		if (count < 1 || count > 20)
			throw new Refused("files", "Choose the certificate files (.crt, .cer, .pem, .p7b).");
		// Each file i is read from name_i and data_i, with data_i decoded as MIME Base64, which
		// ignores line breaks. No passwords are passed.
		for (int x = 0; x < count; x++)
			TlsImport.read(request.getProperty("name_" + x, "file " + (x + 1)),
					Base64.getMimeDecoder().decode(request.getProperty("data_" + x, "")),
					"", "", ctx, new JSONObject(), 0);
		if (ctx.certs.size() == 0)
			throw new Refused("files", "There is no certificate in those files.");
		Vector<X509Certificate> v = new Vector<X509Certificate>(ctx.certs);
		// For each key pair found, its chain certificates after the leaf are added if not already
		// present. The pair's leaf is not added by this loop.
		for (int x = 0; x < ctx.pairs.size(); x++)
			for (int i = 1; i < ctx.pairs.elementAt(x).chain.length; i++)
				if (!v.contains(ctx.pairs.elementAt(x).chain[i]))
					v.addElement(ctx.pairs.elementAt(x).chain[i]);
		return v;
	}

	/** Adds a key and chain found in staged files, chosen by token and index. */
	static JSONObject addKey(Properties request, String user) throws Exception {
		// The token names files staged by an earlier upload. An unknown or expired token is
		// refused.
		TlsImport.Staged s = TlsImport.staged.get(request.getProperty("token", ""));
		if (s == null)
			throw new Refused("token", "That was more than an hour ago, or the server restarted. Drop the files again.");
		// The index chooses one of the key-and-chain sets found in those files, and is
		// bounds-checked before use.
		int index = Integer.parseInt(request.getProperty("index", "0"));
		if (index < 0 || index >= s.found.size())
			throw new Refused("index", "Choose one of the certificates found.");
		TlsImport.Found f = s.found.elementAt(index);
		return TlsEntries.addKey(found(request), f.key, f.chain, user);
	}

	// ---- the chain pool ----------------------------------------------

	static JSONObject pool() {
		JSONObject o = new JSONObject();
		o.put("pool", TlsChainPool.list());
		return o;
	}

	static JSONObject poolAdd(Properties request, String user) throws Exception {
		Vector<X509Certificate> v = certsOf(request);
		Vector<X509Certificate> ca = new Vector<X509Certificate>();
		// Only certificates that TlsChainPool.fits accepts are kept, so server certificates in the
		// same upload are dropped silently.
		for (int x = 0; x < v.size(); x++)
			if (TlsChainPool.fits(v.elementAt(x)))
				ca.addElement(v.elementAt(x));
		if (ca.size() == 0)
			throw new Refused("files", "Those are not middle or root certificates (a certificate authority's). A server's own certificate is added with Add certificate files.");
		// The count reported is the one TlsChainPool.add returns, and is sent back with the
		// refreshed pool.
		int added = TlsChainPool.add(ca, user, "added on the page");
		JSONObject o = pool();
		o.put("added", Long.valueOf(added));
		return o;
	}

	static JSONObject poolRemove(Properties request, String user) throws Exception {
		// The entry to remove is chosen by fingerprint. A false answer is reported as not_found.
		if (!TlsChainPool.remove(request.getProperty("fingerprint", ""), user))
			throw new Refused("not_found", "It is not among CrushMFT's chain certificates.");
		return pool();
	}

	// ---- a self-signed certificate ------------------------------------

	/** Generates a self-signed certificate for the names given and stores it as a managed certificate. */
	static JSONObject selfSigned(Properties request, String user) throws Exception {
		// Names are lowercased, runs of spaces or commas become one comma, and edge commas are
		// trimmed. "A.com  b.com," becomes "a.com,b.com".
		String names = request.getProperty("domains", "").trim().toLowerCase()
				.replaceAll("[\\s,]+", ",").replaceAll("^,|,$", "");
		if (names.equals(""))
			throw new Refused("domains", "Type the names it is for, such as files.example.com.");
		String[] hosts = names.split(",");
		// Each name must be a DNS name, with an optional leading "*.", or consist only of digits
		// and dots, or only of hexadecimal digits and colons.
		for (int x = 0; x < hosts.length; x++)
			if (!hosts[x].matches("(\\*\\.)?[a-z0-9]([a-z0-9\\-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9\\-]*[a-z0-9])?)*|[0-9.]+|[0-9a-f:]+"))
				throw new Refused("domains", hosts[x] + " is not a host name or an address.");
		int days = 365;
		// Days are clamped to 1 through 3650, so 0 gives 1 and 5000 gives 3650. A non-numeric
		// value keeps 365.
		try {days = Math.max(1, Math.min(3650, Integer.parseInt(request.getProperty("days", "365"))));} catch (Exception e) {}
		// Only key_type "ec", in any case, gives an EC key. Every other value gives RSA.
		boolean ec = request.getProperty("key_type", "rsa").equalsIgnoreCase("ec");
		KeyPairGenerator g = KeyPairGenerator.getInstance(ec ? "EC" : "RSA");
		if (ec)
			g.initialize(new ECGenParameterSpec("secp256r1"), Fips.on() ? Fips.random() : TlsImport.random);
		else
			g.initialize(Fips.on() ? 3072 : 2048, Fips.on() ? Fips.random() : TlsImport.random);
		KeyPair kp = g.generateKeyPair();
		// The first name becomes the subject, and the full comma-separated list is passed in as
		// well.
		X509Certificate c = SSLKeyManager.generateCert(
				hosts[0], "", "", "", "", "", "",
				days, kp.getPublic(), kp.getPrivate(), ec ? "SHA256withECDSA" : "SHA256withRSA", names);
		// The key and certificate are stored by TlsEntries.managed, which returns the list name
		// used. Without a typed label, the label is "Self-signed: a.com, b.com".
		String name = TlsEntries.managed(kp.getPrivate(), new X509Certificate[] {c},
				request.getProperty("name", "").trim(), request.getProperty("label", "").trim().equals("")
						? "Self-signed: " + names.replace(",", ", ") : request.getProperty("label", "").trim(),
				user, "self-signed, " + days + " days");
		JSONObject o = new JSONObject();
		o.put("name", name);
		return o;
	}

	/** The chain as the server would serve it. */
	static class SslChain {

		/**
		 * This delegates to SSLKeyManager.servedChain, so the exported copy carries the same chain
		 * order as the served one.
		 */
		static Certificate[] served(Certificate[] c) {
			return SSLKeyManager.servedChain(c);
		}
	}
}
