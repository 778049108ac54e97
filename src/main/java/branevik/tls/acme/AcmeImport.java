/*
 * Takes over the LetsEncrypt plugin's items once, guarded by the "imported" stamp in the tls_acme
 * block. Plugin entries may be single Properties or Vectors of them. Each item with domains and a
 * keystore path reuses the certificate row for that path or gets a new one, then gains its own
 * ACME settings unless a setting of that name exists. The stamp, save and log come last.
 */
package branevik.tls.acme;

import branevik.handlers.Log;
import branevik.server.ServerStatus;
import branevik.tls.TlsCertificates;
import branevik.tls.TlsCommands;

import java.util.Properties;
import java.util.Vector;

/**
 * Takes over, once, the items of the old LetsEncrypt plugin: each keystore it renewed becomes a
 * listed certificate (where it is) with ACME settings of its own. Its account is not kept: a new
 * one is made at the next order.
 */
public class AcmeImport {

	public static synchronized void once() {
		Properties root = AcmeSettings.root();
		// Any non-blank stamp ends the call, even one written when no items were found.
		if (!root.getProperty("imported", "").equals(""))
			return;
		Vector<Properties> items = new Vector<Properties>();
		Object plugins = ServerStatus.thisObj.server_settings.get("plugins");
		if (plugins instanceof Vector)
			for (Object p : (Vector) plugins)
				for (Object i : p instanceof Vector ? (Vector) p : java.util.Collections.singletonList(p))
					if (i instanceof Properties && ((Properties) i).getProperty("pluginName", "").equalsIgnoreCase("LetsEncrypt"))
						items.addElement((Properties) i);
		int n = 0;
		for (int x = 0; x < items.size(); x++) {
			Properties p = items.elementAt(x);
			String domains = p.getProperty("domains", "").trim().toLowerCase().replaceAll("[\\s,;]+", ",");
			String path = p.getProperty("keystore_path", "").trim();
			if (domains.equals("") || path.equals(""))
				continue;
			Properties row = TlsCertificates.rowFor(path);
			if (row == null) {
				row = new Properties();
				// The first name gives the row name: "*.a.com" becomes
				// "letsencrypt-wildcard-a-com".
				String name = "letsencrypt-" + domains.split(",")[0].replace("*.", "wildcard.").replaceAll("[^a-z0-9]+", "-");
				// On a clash, "-2", "-3" and so on are tried; the regex strips the previous try's
				// suffix first.
				for (int i = 2; TlsCertificates.row(name) != null; i++)
					name = name.replaceAll("-[0-9]+$", "") + "-" + i;
				row.put("name", name);
				row.put("path", path);
				row.put("format", path.toUpperCase().matches(".*\\.(P12|PFX|PKCS12)$") ? "PKCS12" : "JKS");
				row.put("managed", "false");
				row.put("password", p.getProperty("keystore_pass", ""));
				row.put("created", "" + System.currentTimeMillis());
				row.put("created_by", "LetsEncrypt plugin");
				// The row list is copied, extended and put back whole under the TlsCommands lock.
				synchronized (TlsCommands.class) {
					Vector<Properties> v = new Vector<Properties>(TlsCertificates.rows());
					v.addElement(row);
					ServerStatus.server_settings.put("ssl_keystores", v);
				}
			}
			// An existing ACME setting of this name is left as it is and not counted.
			if (AcmeSettings.cert(row.getProperty("name")) != null)
				continue;
			Properties c = new Properties();
			c.put("name", row.getProperty("name"));
			c.put("domains", domains);
			// Any challenge type starting with "dns" maps to dns-01, which gets a manual DNS way.
			c.put("challenge", p.getProperty("challenge_type", "http-01").toLowerCase().startsWith("dns") ? "dns-01" : "http-01");
			if (c.getProperty("challenge").equals("dns-01"))
				c.put("dns_way", "manual");
			String url = p.getProperty("acme_url", "acme-v02.api.letsencrypt.org");
			if (url.indexOf("letsencrypt.org") >= 0)
				c.put("ca", "letsencrypt");
			else {
				c.put("ca", "custom");
				c.put("ca_url_custom", url.startsWith("http") ? url : "https://" + url + "/directory");
			}
			c.put("email", p.getProperty("email", ""));
			c.put("auto", p.getProperty("auto_update", "false").equals("true") ? "true" : "false");
			c.put("imported_from_plugin", "" + System.currentTimeMillis());
			AcmeSettings.certs().addElement(c);
			n++;
		}
		root.put("imported", "" + System.currentTimeMillis());
		if (n > 0)
			root.put("imported_notice", n + " certificate(s) of the LetsEncrypt plugin are renewed by CrushMFT itself now; the plugin is no longer needed.");
		AcmeSettings.save("the LetsEncrypt plugin's settings were taken over");
		if (n > 0)
			Log.log("SERVER", 0, "ACME: took over " + n + " certificate(s) of the LetsEncrypt plugin.");
	}
}
