package branevik.migrate;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Common;
import branevik.tls.TlsServed;
import branevik.tls.TlsSni;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Properties;

/**
   Q20: proving the certificates over the network.

   For each enabled TLS port of the copy, the certificate served by the
   legacy server and the one served by the running rehearsal are both
   fetched, without SNI and then with each known host name, and compared
   only by their fingerprint: an expired or untrusted certificate is
   still a certificate. When the legacy server does not answer, what it
   served at the copy (migration/legacy_tls.json) stands in for it.
   The result goes to migration/tls_proof.json.
*/
public class TlsProof
{
	public static JSONObject run(File dir, java.util.function.Consumer<String> out) throws Exception
	{
		dir = LegacyReader.canon(dir);
		JSONObject r = new JSONObject();
		JSONArray rows = new JSONArray();
		r.put("rows", rows);
		r.put("at", Migration.stamp());

		java.util.LinkedHashMap<String, String> now = rehearsalPorts(dir);
		if(now.isEmpty())
		{
			r.put("passed", Boolean.FALSE);
			r.put("words", "The rehearsal is not running: start it first (-migrate --rehearse, or Try it), then compare.");
			return r;
		}

		Properties prefs = (Properties)Common.readXMLObject(new java.io.ByteArrayInputStream(java.nio.file.Files.readAllBytes(new File(dir, "prefs.XML").toPath())));
		JSONObject actual = CertificatesStep.readJson(new File(dir, "migration/legacy_tls.json"));
		// Without recorded ports, every lookup below yields null and the fallback records nothing.
		JSONObject legacyPorts = actual.get("ports") instanceof JSONObject ? (JSONObject)actual.get("ports") : new JSONObject();

		int ports = 0;
		int compared = 0;
		int differ = 0;
		int missing = 0;		// TLS port of the copy that is not in the rehearsal's port list
		int noCrush = 0;		// the legacy side has a certificate but CrushMFT does not answer on this port

		for(Object o: Inventory.vec(prefs.get("server_list")))
		{
			if(!(o instanceof Properties) || !CertificatesStep.tlsPort((Properties)o) || !CertificatesStep.enabled((Properties)o)) continue;
			Properties p = (Properties)o;
			String key = CertificatesStep.portKey(p);
			ports++;
			boolean ftp = p.getProperty("serverType", "").equalsIgnoreCase("FTP");
			int port = Integer.parseInt(p.getProperty("port", "0").trim());
			String rehearsed = now.get(key);
			if(rehearsed == null)
			{
				missing++;
				row(rows, key, "", "", "", "the rehearsal has no port for it", false);
				continue;
			}
			// The address is "ip:port". Splitting at the last colon keeps the colons of an IPv6
			// address in the ip part.
			String rip = rehearsed.substring(0, rehearsed.lastIndexOf(':'));
			int rport = Integer.parseInt(rehearsed.substring(rehearsed.lastIndexOf(':') + 1));

			JSONObject rec = legacyPorts.get(key) instanceof JSONObject ? (JSONObject)legacyPorts.get(key) : new JSONObject();
			JSONObject recHosts = rec.get("hosts") instanceof JSONObject ? (JSONObject)rec.get("hosts") : new JSONObject();

			// no SNI first, then each host recorded for the legacy server and
			// each SNI entry (a wildcard is asked with a sample name)
			java.util.Vector<String> hosts = new java.util.Vector<String>();
			hosts.add("");
			for(Object k: recHosts.keySet()) CertificatesStep.add(hosts, k.toString());
			for(String[] e: TlsSni.entries(p.getProperty("sni_certificates", "")))
				CertificatesStep.add(hosts, e[0].startsWith("*.") ? "migration-check" + e[0].substring(1) : e[0]);
			// At most 41 names are asked per port, the no-SNI one included. The size is read again
			// on each pass, so names added at h == 0 are visited too.
			for(int h = 0; h < hosts.size() && h < 40 + 1; h++)
			{
				String host = hosts.elementAt(h);
				String legacy = fp(p.getProperty("ip", "lookup"), port, ftp, host);
				String how = "";
				if(legacy == null)
				{
					// The legacy server does not answer: fall back to what it served
					// at the copy, if anything was recorded for this host.
					Object was = host.equals("") ? rec.get("default") : recHosts.get(host);
					legacy = was == null ? null : was.toString();
					how = legacy == null ? "the legacy server does not answer and served nothing recorded for it"
							: "the legacy server does not answer: what it served at the copy";
				}
				// Only on the first pass, and only when the legacy side has something to compare.
				// The names in the live legacy default certificate are queued (a wildcard again as
				// a sample name), so those hosts are asked later in this loop.
				if(h == 0 && legacy != null)
				{
					// the names of the legacy default certificate are asked too
					X509Certificate dc = cert(p.getProperty("ip", "lookup"), port, ftp, "");
					if(dc != null)
						for(String n: CertificatesStep.names(dc))
							CertificatesStep.add(hosts, n.startsWith("*.") ? "migration-check" + n.substring(1) : n);
				}
				String mine = fp(rip, rport, ftp, host);
				// Up to 4 retries, 3 s apart, so up to 12 s more per host. This happens only when
				// there is a legacy fingerprint to compare against.
				for(int retry = 0; mine == null && legacy != null && retry < 4; retry++)
				{
					Thread.sleep(3000);			// the rehearsal can still be bringing its ports up
					mine = fp(rip, rport, ftp, host);
				}
				// Two missing answers never count as the same: equality needs a legacy
				// fingerprint.
				boolean same = legacy != null && legacy.equals(mine);
				if(legacy != null && mine != null){ compared++; if(!same) differ++; }
				if(legacy != null && mine == null){ noCrush++; how = how.equals("") ? "" : how + "; "; how += "CrushMFT did not answer"; }
				row(rows, key + " -> " + rehearsed, host, legacy, mine, how, same);
				if(out != null) out.accept((same ? "  same     " : "  DIFFERS  ") + key + (host.equals("") ? "" : " (" + host + ")") + ": " + short16(legacy) + " / " + short16(mine)
						+ (how.equals("") ? "" : " (" + how + ")"));
			}
		}
		// With TLS ports, a pass needs at least one real comparison and no difference, missing
		// port or silent rehearsal port.
		boolean passed = ports > 0 && differ == 0 && missing == 0 && noCrush == 0 && compared > 0;
		// With no TLS port, passed is written as true although nothing was compared.
		r.put("passed", passed || ports == 0); 	// no TLS ports → trivially green, did not compare anything
		r.put("ports", (long)ports);
		r.put("compared", (long)compared);
		r.put("differ", (long)differ);
		r.put("words", ports == 0 ? "The copy has no TLS port."
				: passed ? "Every TLS port serves the same certificate on CrushMFT as on the legacy server ("
					+ compared + " comparison(s), without a host and with each host)."
					: differ + " comparison(s) differ, " + noCrush + " without an answer from CrushMFT, " + missing + " port(s) not in the rehearsal, "
						+ (compared == 0 ? "none compared" : compared + " compared") + ": the certificates step fails (Q20)"
						+ ((noCrush > 0 && differ == 0) ? "; compare again once the rehearsal has started fully" : "") + ".");
		new LegacyReader().write(new File(dir, "migration/tls_proof.json"), r.toJSONString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
		return r;
	}

	/**
	 * A fingerprint of 20 characters prints as its first 16 followed by "…"; one of 16 or fewer
	 * prints whole.
	 */
	static String short16(String fp){ return fp == null ? "(no answer)" : (fp.length() > 16 ? fp.substring(0, 16) + "…" : fp); }

	static void row(JSONArray rows, String port, String host, String legacy, String mine, String how, boolean same)
	{
		JSONObject o = new JSONObject();
		o.put("port", port);
		o.put("host", host);
		o.put("legacy", legacy == null ? "" : legacy);	// '' like the rehearsal's: both sides use the same sentinel
		o.put("v27", mine == null ? "" : mine);
		o.put("same", same);
		if(!how.equals("")) o.put("how", how);
		rows.add(o);
	}

	/**
	  The certificate served on ip:port (after AUTH TLS for FTP), with the
	  given host as SNI unless it is blank. A wildcard or lookup address is
	  reached on loopback. Null when nothing answers.
	*/
	static java.security.cert.X509Certificate cert(String ipName, int port, boolean ftp, String host)
	{
		// Blank, wildcard and lookup addresses, "::" among them, are reached on 127.0.0.1.
		String ip = (ipName == null || ipName.equals("") || ipName.equals("0.0.0.0") || ipName.equalsIgnoreCase("lookup")) ? "127.0.0.1"
				: (ipName.equals("::") || ipName.equals("[::]")) ? "127.0.0.1" : ipName;
		final java.security.cert.X509Certificate[] seen = new java.security.cert.X509Certificate[1];
		try(java.net.Socket s = new java.net.Socket())
		{
			s.connect(new java.net.InetSocketAddress(ip, port), 4000);
			s.setSoTimeout(4000);
			if(ftp)
			{
				java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), java.nio.charset.StandardCharsets.UTF_8));
				// For FTP, a greeting other than 220 or an AUTH TLS reply other than 234 means no
				// answer (null), before any TLS.
				if(!reply(in).startsWith("220")) return null;
				s.getOutputStream().write("AUTH TLS\r\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
				s.getOutputStream().flush();
				if(!reply(in).startsWith("234")) return null;
			}
			javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLS");
			ctx.init(null, new javax.net.ssl.TrustManager[] {new javax.net.ssl.X509TrustManager()
			{
				public void checkClientTrusted(java.security.cert.X509Certificate[] c, String authType){}

				// It is a result that is being read, not trust that is being granted:
				// an expired or broken certificate is equally a certificate, and its
				// fingerprint is equally the thing compared.
				public void checkServerTrusted(java.security.cert.X509Certificate[] c, String authType)
				{ if(c != null && c.length > 0) seen[0] = c[0]; }

				public java.security.cert.X509Certificate[] getAcceptedIssuers(){ return new java.security.cert.X509Certificate[0]; }
			}}, null);
			// The TLS socket is layered over the open socket with autoClose, so closing it also
			// closes s.
			javax.net.ssl.SSLSocket ssl = (javax.net.ssl.SSLSocket)ctx.getSocketFactory().createSocket(s, ip, port, true);
			if(host != null && !host.equals(""))
			{
				javax.net.ssl.SSLParameters params = ssl.getSSLParameters();
				params.setServerNames(java.util.Collections.singletonList(new javax.net.ssl.SNIHostName(host)));
				ssl.setSSLParameters(params);
			}
			ssl.setSoTimeout(4000);
			// Handshake errors are ignored. checkServerTrusted has already stored the certificate
			// by then, and seen[0] is returned either way.
			try
			{
				ssl.startHandshake();
				ssl.getInputStream().available();
			}
			catch(Exception e){}
			finally
			{
				try{ ssl.close(); } catch(Exception e){}
			}
			return seen[0];
		}
		catch(Exception e)
		{
			return seen[0];		// the handshake can already have the certificate and then err
		}
	}

	static String reply(java.io.BufferedReader in) throws Exception
	{
		String line = in.readLine();
		if(line == null) return "";
		if(line.length() > 3 && line.charAt(3) == '-')	// "220-…": multiline until "220 …"
		{
			String end = line.substring(0, 3) + " ";
			// Lines are skipped up to "xyz " with the same code. If the stream ends first, the
			// reply is "" and fails the 220/234 check.
			while((line = in.readLine()) != null && !line.startsWith(end)) { }
		}
		return line == null ? "" : line;
	}

	/** The fingerprint of the served certificate: null when there is no answer. */
	static String fp(String ip, int port, boolean ftp, String host)
	{
		try
		{
			java.security.cert.X509Certificate c = cert(ip, port, ftp, host);
			return c == null ? null : TlsServed.fingerprint(c);
		}
		catch(Exception e){ return null; }
	}

	/** The rehearsal's 'port key -> address' lines while its process is alive; empty otherwise. */
	static java.util.LinkedHashMap<String, String> rehearsalPorts(File dir)
	{
		java.util.LinkedHashMap<String, String> m = new java.util.LinkedHashMap<String, String>();
		try
		{
			File pf = new File(dir, "migration/rehearsal.pid");
			// A missing or unreadable pid file, or a process that is no longer alive, gives an
			// empty map. run reports that as the rehearsal not running.
			if(!pf.isFile() || !ProcessHandle.of(Long.parseLong(new String(java.nio.file.Files.readAllBytes(pf.toPath()), java.nio.charset.StandardCharsets.UTF_8).trim()))
					.map(ProcessHandle::isAlive).orElse(false)) return m;
			// Lines read "key -> address". Lines starting with '#' and lines without " -> " are
			// skipped. Both sides are trimmed, and a repeated key keeps its last address.
			for(String l: new String(java.nio.file.Files.readAllBytes(new File(dir, "migration/rehearsal_ports.txt").toPath()), java.nio.charset.StandardCharsets.UTF_8).split("\n"))
				if(!l.startsWith("#") && l.indexOf(" -> ") >= 0)
					m.put(l.substring(0, l.indexOf(" -> ")).trim(), l.substring(l.indexOf(" -> ") + 4).trim());
		}
		catch(Exception ignored){}
		return m;
	}
}
