/*
 * Finds the LetsEncrypt plugin items in an old prefs file and reports how they were moved into
 * this server's ACME settings. read must run before run, because both share the static items list.
 * run first reaches every authority the items name. If any cannot be reached, it puts the items
 * back into this server's plugin settings and stops; otherwise it imports them once. Either way it
 * then lists the certificates and the account the import produced.
 */
package branevik.migrate;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Common;
import branevik.server.ServerStatus;
import branevik.tls.acme.AcmeClient;
import branevik.tls.acme.AcmeImport;
import branevik.tls.acme.AcmeSettings;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

public class LetsEncryptStep {

	/**
	 * Filled by read and used by run. It keeps its contents until the next read clears it.
	 */
	static Vector<Properties> items = new Vector<Properties>();

	/** The LetsEncrypt plugin items from the prefs file. */
	static void read(File prefs) {
		items.clear();
		// A read or parse failure leaves the items found so far, possibly none. run then reports
		// nothing to move unless an import is already recorded.
		try {
			Object o = Common.readXMLObject(new java.io.ByteArrayInputStream(java.nio.file.Files.readAllBytes(prefs.toPath())));
			if (o instanceof Properties) {
				for (Object p : Inventory.vec(((Properties) o).get("plugins"))) {
					// A plugins entry may be one item or a list of items. A lone Properties is
					// wrapped so both shapes are walked the same way.
					for (Object i : (p instanceof Properties ? new Vector(java.util.Collections.singletonList(p)) : Inventory.vec(p))) {
						if (i instanceof Properties && ((Properties) i).getProperty("pluginName", "").equalsIgnoreCase("LetsEncrypt"))
							items.add((Properties) i);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * {rows[], needs[], summary}, and the account once the plugin's items are
	 * moved.
	 */
	public static JSONObject run(boolean without_account) {
		JSONObject out = new JSONObject();
		JSONArray rows = new JSONArray();
		JSONArray needs = new JSONArray();
		out.put("rows", rows);
		out.put("needs", needs);
		Properties root = AcmeSettings.root();
		// Once an import is recorded, authorities are not asked again and only the imported
		// results are reported.
		boolean imported = !root.getProperty("imported", "").equals("");
		if (items.isEmpty() && !imported) {
			out.put("summary", "No LetsEncrypt plugin item.");
			return out;
		}
		if (!imported) {
			// every authority the plugin names
			Vector<String> dirs = new Vector<String>();
			for (Properties p : items) {
				// Items without domains or a keystore path are skipped, so their authorities are
				// never tried.
				if (p.getProperty("domains", "").trim().equals("") || p.getProperty("keystore_path", "").trim().equals(""))
					continue;
				String url = p.getProperty("acme_url", "acme-v02.api.letsencrypt.org").trim();
				String dir = url.indexOf("letsencrypt.org") >= 0 ? "https://acme-v02.api.letsencrypt.org/directory"
						: (url.startsWith("http") ? url : "https://" + url + "/directory");
				if (!dirs.contains(dir))
					dirs.add(dir);
			}
			for (String dir : dirs) {
				// a retired authority is not asked
				if (AcmeSettings.retiredWhy(dir) != null)
					continue;
				try {
					AcmeClient.open(dir, "auto");
				} catch (Exception e) {
					// With without_account, an unreachable authority is ignored and the import
					// goes ahead.
					if (without_account)
						continue;
					JSONObject n = new JSONObject();
					n.put("where", "Let's Encrypt");
					n.put("what", "The authority " + dir + " cannot be reached from here (" + e.getMessage()
							+ "). The plugin's items are moved once it can: copy again (Retry), or copy with --le-without-account to move them now and make a new account at the next order.");
					needs.add(n);
				}
			}
			if (!needs.isEmpty()) {
				// keep the plugin items in this server's settings until they can be moved
				boolean back = false;
				Vector plugins = ServerStatus.thisObj.server_settings.get("plugins") instanceof Vector
						? (Vector) ServerStatus.thisObj.server_settings.get("plugins") : new Vector();
				// Items match by keystore_path. Each missing one is appended as its own one-item
				// list, and settings are saved only when something was added, so a retry adds no
				// duplicates.
				for (Properties p : items) {
					boolean there = false;
					for (Object o : plugins) {
						for (Object i : (o instanceof Properties ? new Vector(java.util.Collections.singletonList(o)) : Inventory.vec(o))) {
							if (i instanceof Properties && ((Properties) i).getProperty("pluginName", "").equalsIgnoreCase("LetsEncrypt")
									&& ((Properties) i).getProperty("keystore_path", "").equals(p.getProperty("keystore_path", "")))
								there = true;
						}
					}
					if (!there) {
						Vector v = new Vector();
						v.add(p);
						plugins.add(v);
						back = true;
					}
				}
				if (back) {
					ServerStatus.thisObj.server_settings.put("plugins", plugins);
					ServerStatus.thisObj.save_server_settings(false);
				}
				out.put("summary", "Waiting: the authority cannot be reached.");
				return out;
			}
			// Reached only when every authority tried could be opened, or when without_account
			// skipped the ones that failed.
			AcmeImport.once();
		}
		// the certificates and account imported from the plugin
		int n = 0;
		String ended = "";
		for (Properties c : AcmeSettings.certs()) {
			if (c.getProperty("imported_from_plugin", "").equals(""))
				continue;
			n++;
			// Only a certificate's first directory is checked, and each distinct reason is added
			// to ended once.
			String why = AcmeSettings.retiredWhy(AcmeSettings.directories(c)[0]);
			if (why != null && ended.indexOf(why) < 0)
				ended += " " + why + " Choose another authority for "
						+ c.getProperty("name", "its certificates") + ".";
			JSONObject r = new JSONObject();
			r.put("certificate", c.getProperty("name", ""));
			r.put("domains", c.getProperty("domains", ""));
			String way = c.getProperty("challenge", "http-01");
			if (way.equals("dns-01"))
				way += " (" + c.getProperty("dns_way", "manual") + ")";
			r.put("way", way);
			r.put("renewing", c.getProperty("auto", "false").equals("true") ? "renews by itself" : "renewed by hand");
			r.put("ca", c.getProperty("ca", ""));
			rows.add(r);
		}
		String account = "";
		// If several accounts came from the plugin, the last one listed wins.
		for (Properties a : AcmeSettings.accounts()) {
			if (a.getProperty("from_plugin", "").equals("true"))
				account = a.getProperty("url", "");
		}
		out.put("account", account);
		// For example, two certificates and no kept account give "2 Let's Encrypt certificate(s)
		// moved from the plugin; its account was not kept (a new one is made at the next order).",
		// followed by the rehearsal note.
		out.put("summary", n + " Let's Encrypt certificate(s) moved from the plugin"
				+ (account.equals("") ? (n > 0 ? "; its account was not kept (a new one is made at the next order)" : "")
						: "; the account kept: " + account)
				+ ". Renewals are held while the copy is a rehearsal." + ended);
		return out;
	}
}
