package branevik.tls;

import com.branevik.client.File_S;

import branevik.handlers.Common;
import branevik.server.ServerStatus;
import branevik.server.daemon.DMZBus;
import branevik.server.daemon.DMZServerCommon;
import branevik.server.daemon.GenericServer;
import branevik.server.daemon.TlsKeystoreWatch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Asks the ports themselves which certificate they serve. A port can have been
 * bound on different settings than the ones saved, and only a handshake can
 * tell, so every served port gets one, with a short timeout because a dead
 * port must not hold the page.
 */
public class TlsServed {
	//how long a dead port is waited on: an answer must not hold the page
	static final int TIMEOUT = 4 * 1000;

	/**
	 * What each enabled DMZ server serves, asked across the link.
	 *
	 * @return one row per DMZ server
	 */
	public static Vector<Properties> dmzs() {
		// Each DMZ server that qualifies gets exactly one row: either "rows" with what it serves,
		// or "words" saying why there are none.
		Vector<Properties> out = new Vector<Properties>();
		Vector list = ServerStatus.VG("server_list");
		// A missing server list gives an empty result, not an error.
		for (int x = 0; list != null && x < list.size(); x++) {
			Properties it = (Properties) list.elementAt(x);
			// Only DMZ entries are asked. Disabled and unnamed ones are skipped, because the name
			// is how the link is addressed.
			if (it.getProperty("serverType", "").toUpperCase().indexOf("DMZ") < 0)
				continue;
			if (!it.getProperty("enabled", "true").equals("true"))
				continue;
			String name = it.getProperty("server_item_name", "");
			if (name.equals(""))
				continue;

			Properties d = new Properties();
			d.put("name", name);
			try {
				// With no link there is no one to ask. The row is added here, and the continue
				// skips the add at the end of the loop so it is not added twice.
				if (DMZBus.get(name) == null) {
					d.put("words", "not linked now");
					out.addElement(d);
					continue;
				}
				String id = Common.makeBoundary();
				DMZServerCommon.sendCommand(name, new Properties(), "GET:TLS_SERVED", id);
				//a DMZ of an older build does not know this message
				Properties r = DMZServerCommon.getResponse(id, 8);
				// A null response and a response without a "rows" Vector both give the same words.
				Object data = r == null ? null : r.get("data");
				if (data instanceof Properties && ((Properties) data).get("rows") instanceof Vector)
					d.put("rows", ((Properties) data).get("rows"));
				else
					d.put("words", "no answer (a DMZ of an older build does not say what it serves)");
			} catch (Throwable t) {
				// Any failure, Throwable included, stays in this one row, so one bad DMZ does not
				// empty the whole list.
				d.put("words", "no answer: " + TlsReasons.raw(t));
			}
			out.addElement(d);
		}
		return out;
	}

	/**
	 * Probes every TLS port that is running in this server.
	 *
	 * @param host the host name sent in the handshake (SNI), or empty
	 * @return one row per port
	 */
	public static Vector<Properties> all(String host) {
		Vector<Properties> v = new Vector<Properties>();
		// Iterates a copy, so servers started or stopped while the ports are probed do not shift
		// the indexes of this loop.
		Vector servers = (Vector) ServerStatus.thisObj.main_servers.clone();
		for (int x = 0; x < servers.size(); x++) {
			if (!(servers.elementAt(x) instanceof GenericServer))
				continue;
			GenericServer g = (GenericServer) servers.elementAt(x);
			Properties item = g.server_item;
			if (item == null)
				continue;
			String type = item.getProperty("serverType", "").toUpperCase();
			// Plain FTP is probed only when explicit TLS is on, and explicit_ssl counts the same.
			// Without it there is no AUTH TLS to ask for.
			boolean ftp_tls = type.equals("FTP") && (item.getProperty("explicit_tls", "false").equals("true") || item.getProperty("explicit_ssl", "false").equals("true"));
			if (!type.equals("HTTPS") && !type.equals("FTPS") && !type.equals("PORTFORWARDS") && !ftp_tls)
				continue;
			v.addElement(probe(item, g.listen_ip, g.listen_port, type, host));
		}
		return v;
	}

	/**
	 * Probes one port.
	 *
	 * @param item the settings the port was started on: its own key store, or
	 *             none and the global one is used
	 * @param ip where it listens: a port on all addresses says 0.0.0.0, which is
	 *            not an address to connect to
	 * @param port the port
	 * @param type HTTPS, FTPS or FTP so AUTH TLS can be asked for
	 * @return the row the page is written from
	 */
	public static Properties probe(Properties item, String ip, int port, String type, String host) {
		Properties row = new Properties();
		String where = type + " " + ip + ":" + port;
		row.put("port", where);

		// The three values come either all from the port or all from the global settings. Which
		// one depends only on customKeystore, so a port's passwords are never paired with the
		// global path.
		String path = item.getProperty("customKeystore", "").equals("") ? ServerStatus.SG("cert_path") : item.getProperty("customKeystore", "");
		String ks_pass = item.getProperty("customKeystore", "").equals("") ? ServerStatus.SG("globalKeystorePass") : item.getProperty("customKeystorePass", "");
		String key_pass = item.getProperty("customKeystore", "").equals("") ? ServerStatus.SG("globalKeystoreCertPass") : item.getProperty("customKeystoreCertPass", "");
		row.put("keystore", path.equals("") ? "builtin" : TlsKeystoreWatch.safe(path));

		X509Certificate served;
		try {
			served = handshake(ip, port, type.equals("FTP"), host);
		} catch (Exception e) {
			row.put("state", "down");
			row.put("words", "The port did not answer with TLS: " + TlsReasons.raw(e));
			return row;
		}
		try {
			// The fingerprint is taken first, so a certificate that cannot be encoded ends in
			// not_checked before any field is filled.
			String fp = fingerprint(served);
			row.put("subject", served.getSubjectX500Principal().getName());
			row.put("issuer", served.getIssuerX500Principal().getName());
			row.put("names", names(served));
			row.put("not_after", "" + served.getNotAfter().getTime());
			row.put("fingerprint", fp);

			//no key store named, or builtin named, means the built-in one is expected
			boolean builtin_named = path.equals("") || path.equalsIgnoreCase("builtin");
			// The order matters: built-in first, then the named store, then the last good copy. A
			// built-in certificate is reported as such even when a store is named.
			if (leaves(builtinBytes(), "builtin", "branevik", "branevik").contains(fp)) {
				row.put("state", builtin_named ? "ok" : "builtin");
				row.put("words", builtin_named
					? "The built-in certificate, as the settings say. Every client warns about it: it is for testing."
					: "The BUILT-IN certificate is served, but the settings name " + TlsReasons.name(path) + ". Every client warns about it. The key store named did not open when the port started: look at Preferences, TLS Certificates, or the server log.");
				return row;
			}
			// An empty set means the named store did not open or holds no key entries. The two
			// checks below tell these cases apart by its size.
			HashSet<String> named = leaves(bytes(path), path, ks_pass, key_pass);
			if (named.contains(fp)) {
				row.put("state", "ok");
				row.put("words", "The certificate of " + TlsReasons.name(path) + ", as the settings say.");
				return row;
			}
			TlsLastGood.Version lg = TlsLastGood.last(path);
			// A fingerprint matching the last good version counts as pending only while the named
			// store opens. Otherwise it counts as last_good.
			if (lg != null && fp.equals(lg.info.getProperty("fingerprint", "")) && named.size() > 0) {
				//the named key store opens, but the port still serves the last
				//good version of it
				row.put("state", "pending");
				row.put("words", "The version before is still served: the new version of " + TlsReasons.name(path) + " is put in use within a minute, once it is checked.");
				return row;
			}
			if (lg != null && fp.equals(lg.info.getProperty("fingerprint", ""))) {
				row.put("state", "last_good");
				row.put("words", "The copy of " + TlsReasons.name(path) + " kept from before is served, because the key store named does not open with the passwords set for it.");
				return row;
			}
			row.put("state", "other");
			row.put("words", named.size() == 0
				? "A certificate that is not in " + TlsReasons.name(path) + ": that key store does not open with the passwords set for it, so the port goes on with the one it had."
				: "A certificate that is not in " + TlsReasons.name(path) + ": the port has not taken the key store named yet (it changed, and was refused or not looked at yet).");
		} catch (Exception e) {
			row.put("state", "not_checked");
			row.put("words", "What was served could not be compared: " + TlsReasons.raw(e));
		}
		return row;
	}

	/**
	 * Probes one port and compares with one key store only.
	 *
	 * @param path the key store
	 * @param ks_pass the keystore password
	 * @param key_pass the private key password
	 * @return the state and words for that port
	 */
	public static Properties probeFor(String ip, int port, String type, String host, String path, String ks_pass, String key_pass) {
		Properties row = new Properties();
		try {
			// Unlike probe, there is no built-in or last good comparison here. Any failure, the
			// comparison included, reports the port as down.
			X509Certificate served = handshake(ip, port, type.equals("FTP"), host);
			String fp = fingerprint(served);
			row.put("subject", served.getSubjectX500Principal().getName());
			boolean ok = leaves(bytes(path), path, ks_pass, key_pass).contains(fp);
			row.put("state", ok ? "ok" : "other");
			row.put("words", ok ? "serves it" : "serves " + TlsCertificates.cn(served.getSubjectX500Principal().getName()) + " instead");
		} catch (Exception e) {
			row.put("state", "down");
			row.put("words", "does not answer with TLS: " + TlsReasons.raw(e));
		}
		return row;
	}

	/**
	 * Connects and takes the certificate.
	 *
	 * @param ip where to connect: 0.0.0.0, lookup and :: are listen addresses,
	 *           not places to connect, and the port is reached at this machine
	 * @param ftp whether AUTH TLS has to be asked for first
	 * @param host the host name to put in the handshake
	 * @return the leaf certificate
	 * @throws Exception why
	 */
	public static X509Certificate handshake(String ip, int port, boolean ftp, String host) throws Exception {
		String to = ip != null && !ip.equals("") && !ip.equals("0.0.0.0") && !ip.equalsIgnoreCase("lookup") && !ip.equals("::") && !ip.equals("[::]") ? ip : "127.0.0.1";
		Socket plain = new Socket();
		try {
			// TIMEOUT bounds both the connect and every read that follows, including the FTP
			// replies.
			plain.connect(new InetSocketAddress(to, port), TIMEOUT);
			plain.setSoTimeout(TIMEOUT);
			if (ftp) {
				InputStream in = plain.getInputStream();
				OutputStream out = plain.getOutputStream();
				String banner = reply(in);
				// TLS can only start on the same socket once the banner is 220 and AUTH TLS is
				// answered with 234.
				if (!banner.startsWith("220"))
					throw new Exception("FTP said " + banner);
				out.write("AUTH TLS\r\n".getBytes("UTF8"));
				out.flush();
				String r = reply(in);
				if (!r.startsWith("234"))
					throw new Exception("AUTH TLS answered " + r);
			}
			SSLContext ctx = SSLContext.getInstance("TLS");
			// trusting everything is on purpose: only the served certificate
			// is read, and a self-signed one is common
			ctx.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] c, String a) {
				}

				public void checkServerTrusted(X509Certificate[] c, String a) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			// The true closes plain together with s. The later plain.close() then has nothing left
			// to do.
			SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(plain, to, port, true);
			try {
				// SNIHostName throws on a name that is not a valid host name. That is caught by
				// the caller and shown as the port being down.
				if (host != null && !host.equals("")) {
					// with several certificates in one server only the SNI name
					// decides which is given
					SSLParameters params = s.getSSLParameters();
					List<SNIServerName> sni = new ArrayList<SNIServerName>();
					sni.add(new SNIHostName(host));
					params.setServerNames(sni);
					s.setSSLParameters(params);
				}
				s.setSoTimeout(TIMEOUT);
				s.startHandshake();
				Certificate[] c = s.getSession().getPeerCertificates();
				// The peer's chain starts with its own certificate, so c[0] is the leaf.
				return (X509Certificate) c[0];
			} finally {
				try {
					s.close();
				} catch (Exception e) {
				}
			}
		} finally {
			try {
				plain.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads one FTP reply, which can run over several lines.
	 *
	 * @see #handshake(String, int, boolean, String)
	 *
	 * @param in the control connection
	 * @return the last line of the reply
	 * @throws Exception if the connection closed before a reply ended
	 */
	static String reply(InputStream in) throws Exception {
		// A reply such as "220-Welcome" followed by "220 Ready" returns "220 Ready". The dash
		// lines before it are read and dropped.
		String last = "";
		int c;
		do {
			StringBuffer sb = new StringBuffer();
			// Bare carriage returns are dropped, so both CRLF and LF end a line.
			while ((c = in.read()) >= 0 && c != '\n')
				if (c != '\r')
					sb.append((char) c);
			// End of stream with nothing read is an error. End of stream in the middle of a line
			// returns that partial line.
			if (c < 0 && sb.length() == 0)
				throw new Exception("the connection closed");
			last = sb.toString();
			//a reply ends at the line that does not carry the dash
			if (last.length() >= 4 && Character.isDigit(last.charAt(0)) && last.charAt(3) == ' ')
				return last;
		} while (c >= 0);
		return last;
	}

	/**
	 * The key store as it is on disk, or as cached when it has no local file.
	 *
	 * @param path the key store the settings name, or builtin
	 * @return the key store read to the end, or nothing when it is built-in
	 */
	static byte[] bytes(String path) {
		// Built-in and empty paths give null, which leaves() turns into an empty set.
		if (path == null || path.equals("") || path.equalsIgnoreCase("builtin"))
			return null;
		File_S f = TlsKeystoreWatch.file(path);
		if (f != null) {
			try {
				// A missing or unreadable local file gives null, the same as a store that does not
				// open.
				return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
			} catch (Exception e) {
				return null;
			}
		}
		// This is used only when the path has no local file.
		return TlsKeystoreWatch.cached(TlsKeystoreWatch.key(path));
	}

	/**
	 * The built-in certificate, as it is shipped.
	 *
	 * @return the bytes of /assets/builtin
	 */
	static byte[] builtinBytes() {
		// A missing resource gives a null stream. The failure that follows is caught and null is
		// returned.
		try {
			InputStream in = TlsServed.class.getResourceAsStream("/assets/builtin");
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] b = new byte[8192];
				int n;
				while ((n = in.read(b)) > 0)
					baos.write(b, 0, n);
				return baos.toByteArray();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Fingerprints of the leaf certificates in a key store, so a certificate is
	 * not in one just because it shares a subject name with it.
	 *
	 * @param bytes the whole key store
	 * @param path the key store name, to decide which kind it is
	 * @param ks_pass the keystore password
	 * @param key_pass the key password, not needed to read the certificates
	 * @return the fingerprints, empty if the key store cannot be opened
	 */
	static HashSet<String> leaves(byte[] bytes, String path, String ks_pass, String key_pass) {
		HashSet<String> out = new HashSet<String>();
		if (bytes == null)
			return out;
		try {
			// The built-in store is read as JKS with its password as given. Other stores get the
			// type chosen for their path and a decoded password.
			KeyStore ks = path.equals("builtin") ? KeyStore.getInstance("JKS") : TlsKeystoreWatch.keyStore(path);
			String pass = path.equals("builtin") ? ks_pass : ServerStatus.thisObj.common_code.decode_pass(ks_pass);
			// key_pass is never used, because certificates are read with the store password alone.
			ks.load(new ByteArrayInputStream(bytes), pass.toCharArray());
			Enumeration<String> e = ks.aliases();
			while (e.hasMoreElements()) {
				String a = e.nextElement();
				// Only key entries are counted. A CA or trusted certificate in the same store must
				// not match a served one.
				if (!ks.isKeyEntry(a))
					continue;
				Certificate c = ks.getCertificate(a);
				if (c != null)
					out.add(fingerprint(c));
			}
		} catch (Exception e) {
		}
		return out;
	}

	/**
	 * The SHA-256 fingerprint of a certificate.
	 *
	 * @param c the certificate
	 * @return the fingerprint, in hex
	 * @throws Exception if the certificate cannot be encoded
	 */
	public static String fingerprint(Certificate c) throws Exception {
		// SHA-256 gives 32 bytes, the length passed along with the digest.
		return TlsLastGood.hex(TlsLastGood.sha256(c.getEncoded()), 32);
	}

	/**
	 * The DNS names and IP addresses a certificate is valid for.
	 *
	 * @param c the certificate
	 * @return the names, separated by commas, empty if there are none
	 */
	public static String names(X509Certificate c) {
		StringBuffer sb = new StringBuffer();
		try {
			Collection<List<?>> alt = c.getSubjectAlternativeNames();
			if (alt != null)
				for (List<?> l : alt) {
					if (l.size() < 2)
						continue;
					int type = (Integer) l.get(0);
					if (type != 2 && type != 7)
						continue;
					if (sb.length() > 0)
						sb.append(", ");
					sb.append(l.get(1));
				}
		} catch (Exception e) {
		}
		return sb.toString();
	}
}
