/*
 * Runs the TLS page's vault commands by name, ignoring case, and answers each with a JSON string;
 * a refusal is thrown as a VaultSaid, and error() turns it into the page's error JSON. Settings
 * and history are answered before the licence check, and every later command needs
 * VaultLook.licensed(). Try and Add read and parse one version from a vault profile; Add then
 * keeps the key and chain, in memory or as a managed keystore entry, and appends a settings
 * record. The other commands first find that record by name. status() and apiCheck() serve the
 * same records outside the page.
 */
package branevik.tls.vault;

import com.branevik.client.vault.Vault;
import com.branevik.client.vault.VaultSaid;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Log;
import branevik.server.daemon.TlsKeystoreWatch;
import branevik.tls.TlsEntries;
import branevik.tls.TlsForVault;

import java.util.Properties;
import java.util.Vector;

/**
 * The vault commands of the TLS page, over VaultSettings, VaultLook and VaultHistory. Reading the
 * settings and the history is open to every caller; everything that reads from a vault or keeps
 * what it gives needs the CERT_VAULTS licence.
 */
public class VaultCommands {

	/**
	 * handles() compares against this list, and run() has a branch for each entry; a name added
	 * here without a branch in run() ends in "Unknown command."
	 */
	static final String[] COMMANDS = {"tlsVaultSettings", "tlsVaultObjects", "tlsVaultTry", "tlsVaultAdd", "tlsVaultChange", "tlsVaultCheck", "tlsVaultTake", "tlsVaultForget", "tlsVaultHistory"};

	public static boolean handles(String command) {
		for (int x = 0; x < COMMANDS.length; x++)
			if (COMMANDS[x].equalsIgnoreCase(command))
				return true;
		return false;
	}

	/** A vault's refusal as the page's JSON: {"error","message","next","help"}. */
	public static String error(VaultSaid s) {
		JSONObject o = new JSONObject();
		// The vault's code gets a prefix, so a code c is sent as "vault_c".
		o.put("error", "vault_" + s.code);
		o.put("message", s.words());
		o.put("next", s.next);
		o.put("help", s.help);
		return o.toJSONString();
	}

	public static String run(String command, Properties request, String site, String user) throws Exception {
		if (command.equalsIgnoreCase("tlsVaultSettings")) {
			JSONObject o = new JSONObject();
			o.put("licensed", VaultLook.licensed());
			o.put("profiles", VaultSettings.profiles());
			JSONArray certs = new JSONArray();
			Vector<Properties> v = VaultSettings.certs();
			for (int x = 0; x < v.size(); x++)
				certs.add(VaultSettings.certJson(v.elementAt(x)));
			o.put("certificates", certs);
			return o.toJSONString();
		}
		if (command.equalsIgnoreCase("tlsVaultHistory")) {
			JSONObject o = new JSONObject();
			o.put("history", VaultHistory.of(request.getProperty("name", "")));
			return o.toJSONString();
		}
		// Everything below this point needs the licence; the two commands above answer without it.
		if (!VaultLook.licensed())
			throw VaultSaid.setup("This server's license does not include certificates read from vaults (Enterprise).", "");
		// Trimmed once: Add uses it as the name it asks for, and Change, Check, Take and Forget
		// use it to find the record.
		String name = request.getProperty("name", "").trim();
		if (command.equalsIgnoreCase("tlsVaultObjects")) {
			JSONArray a = new JSONArray();
			Vector<String[]> v = Vault.profile(request.getProperty("profile", "")).list();
			for (int x = 0; x < v.size(); x++) {
				JSONObject o = new JSONObject();
				o.put("name", v.elementAt(x)[0]);
				o.put("words", v.elementAt(x).length > 1 ? v.elementAt(x)[1] : "");
				a.add(o);
			}
			JSONObject o = new JSONObject();
			o.put("objects", a);
			return o.toJSONString();
		}
		if (command.equalsIgnoreCase("tlsVaultTry") || command.equalsIgnoreCase("tlsVaultAdd")) {
			Vault vault = Vault.profile(request.getProperty("profile", ""));
			String object = vault.object(request.getProperty("object", ""));
			// follow defaults to "latest"; only "pinned" passes the requested version to check,
			// and any other value passes null.
			boolean pinned = request.getProperty("follow", "latest").equals("pinned");
			Vault.Ver ver = vault.check(object, pinned ? request.getProperty("version", "") : null);
			// A non-empty wait becomes a waiting refusal before anything is fetched.
			if (!ver.wait.equals(""))
				throw VaultSaid.waiting(ver.wait);
			VaultMaterial.Parsed got = VaultMaterial.parse(vault.fetch(object, ver), ver.key_pass);
			JSONObject o = new JSONObject();
			o.put("version", ver.version);
			o.put("shape", got.shape);
			o.put("words", TlsKeystoreWatch.describe(got.chain[0]));
			o.put("names", new JSONArray() {{ addAll(TlsForVault.names(got.chain[0])); }});
			// Try stops here, having read and parsed the version without keeping anything.
			if (command.equalsIgnoreCase("tlsVaultTry"))
				return o.toJSONString();
			// A name that already has a vault record is refused rather than added a second time.
			if (VaultSettings.cert(name) != null)
				throw VaultSaid.setup(name + " is read from a vault already.", "Change it instead.");
			Properties c = new Properties();
			// Only the known settings fields are copied from the request, each one trimmed; other
			// request keys are ignored.
			for (int x = 0; x < VaultSettings.CERT_FIELDS.length; x++)
				if (request.containsKey(VaultSettings.CERT_FIELDS[x]))
					c.put(VaultSettings.CERT_FIELDS[x], request.getProperty(VaultSettings.CERT_FIELDS[x]).trim());
			c.put("object", object);
			String why = "version " + Vault.shortVersion(ver.version) + " of " + object + " from " + vault.name();
			java.security.cert.X509Certificate[] chain = TlsForVault.complete(got.chain);
			// memory_only decides where the key and chain are kept. The name returned can differ
			// from the one asked for, so the settings, history and log all use kept.
			String kept = c.getProperty("memory_only", "").equals("true")
					? TlsForVault.newMemory(name, request.getProperty("label", ""), got.key, chain, user, why)
					: TlsEntries.managed(got.key, chain, name, request.getProperty("label", ""), user, why);
			if (c.getProperty("memory_only", "").equals("true"))
				VaultLook.mem_version.put(kept, ver.version);
			c.put("name", kept);
			c.put("version", ver.version);
			c.put("taken", "" + System.currentTimeMillis());
			c.put("checked", "" + System.currentTimeMillis());
			// The first check falls due every(c) minutes from now: every = 60 gives now +
			// 3,600,000 ms.
			c.put("next_check", "" + (System.currentTimeMillis() + VaultLook.every(c) * 60000L));
			c.put("state", "ok");
			// The record is appended to the live settings list, and the list is saved before the
			// history entry and the log line are written.
			VaultSettings.certs().addElement(c);
			VaultSettings.save("certificate " + kept + " read from " + vault.name());
			VaultHistory.add(kept, "taken", "Version " + Vault.shortVersion(ver.version) + " taken (" + got.shape + ").", ver.version);
			Log.log("SERVER", 0, "Vault: " + user + " added " + kept + " from " + object + " (" + vault.name() + ").");
			o.put("name", kept);
			return o.toJSONString();
		}
		Properties c = VaultSettings.cert(name);
		if (c == null)
			throw VaultSaid.setup("No certificate called " + name + " is read from a vault.", "");
		if (command.equalsIgnoreCase("tlsVaultChange")) {
			for (int x = 0; x < VaultSettings.CERT_FIELDS.length; x++)
				if (request.containsKey(VaultSettings.CERT_FIELDS[x]) && !VaultSettings.CERT_FIELDS[x].equals("memory_only"))
					c.put(VaultSettings.CERT_FIELDS[x], request.getProperty(VaultSettings.CERT_FIELDS[x]).trim());
			// A next_check of 0 makes the record due at once, and soon(name) asks for that look.
			c.put("next_check", "0");
			VaultLook.soon(name);
			VaultSettings.save("the vault settings of " + name);
			Log.log("SERVER", 0, "Vault: " + user + " changed the vault settings of " + name + ".");
			return VaultSettings.certJson(c).toJSONString();
		}
		if (command.equalsIgnoreCase("tlsVaultCheck") || command.equalsIgnoreCase("tlsVaultTake"))
			return VaultLook.look(c, true, command.equalsIgnoreCase("tlsVaultTake"), user).toJSONString();
		if (command.equalsIgnoreCase("tlsVaultForget")) {
			VaultSettings.drop(name, "vault settings of " + name + " removed");
			// Only the vault settings are dropped, and as the log line says, the certificate
			// stays.
			VaultLook.forget(name);
			Log.log("SERVER", 0, "Vault: " + user + " stopped reading " + name + " from a vault; the certificate stays.");
			return new JSONObject().toJSONString();
		}
		throw VaultSaid.setup("Unknown command.", "");
	}

	/** One certificate's vault settings and state, or null when it is not read from a vault. */
	public static JSONObject status(String name) {
		Properties c = VaultSettings.cert(name);
		if (c == null)
			return null;
		JSONObject o = VaultSettings.certJson(c);
		o.put("history", VaultHistory.of(name));
		return o;
	}

	/** A look at one certificate, or at all, now: {results:[{name, state, words, version}]}. */
	public static JSONObject apiCheck(String name, boolean all, String user) throws VaultSaid {
		JSONArray a = new JSONArray();
		// Loops over a copy, so a change to the shared list during a look cannot shift or break
		// the loop.
		Vector<Properties> v = new Vector<Properties>(VaultSettings.certs());
		boolean found = false;
		for (int x = 0; x < v.size(); x++) {
			if (!all && !v.elementAt(x).getProperty("name", "").equalsIgnoreCase(name))
				continue;
			found = true;
			JSONObject r = VaultLook.look(v.elementAt(x), true, false, user);
			r.put("name", v.elementAt(x).getProperty("name"));
			a.add(r);
		}
		// A single name with no match is refused; asking for all when there are no records gives
		// an empty results array.
		if (!found && !all)
			throw VaultSaid.setup("No certificate called " + name + " is read from a vault.", "");
		JSONObject o = new JSONObject();
		o.put("results", a);
		return o;
	}
}
