package branevik.tls;

import com.branevik.client.File_S;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.SSLKeyManager;
import branevik.server.ServerStatus;
import branevik.server.daemon.TlsKeystoreWatch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Collection;
import java.util.Properties;

/**
 * Adding certificates: reads the files that were dropped, finds the private
 * keys in them and pairs each with its certificate and chain.
 *
 * The import happens in two steps: inspect reads the files, says what is in
 * them and stages what was found; save then writes the one that was chosen.
 */
public class TlsImport {

	static final long KEEP_MS = 60 * 60 * 1000L;
	static final int MAX_FILES = 20;
	static final long MAX_BYTES = 5 * 1024 * 1024L; // a certificate is a few KB: 5 MB for many is plenty
	static final long MAX_UNZIPPED = 16 * 1024 * 1024L;
	static final java.security.SecureRandom random = new java.security.SecureRandom();

	static class Found {
		java.security.PrivateKey key;
		java.security.cert.X509Certificate chain[];
		String from = ""; // the file it came from
		String pending_for = null; // the certificate whose pending renewal key this is
		java.util.Vector<String> fetched = new java.util.Vector<String>(); // the names of the certificates added by fetching them
		java.security.cert.X509Certificate full[] = null; // the whole chain, before it was trimmed to the served one
	}
	static class Staged {
		long made = System.currentTimeMillis();
		String user = "";
		java.util.Vector<Found> found = new java.util.Vector<Found>();
	}
	static final java.util.concurrent.ConcurrentHashMap<String, Staged> staged = new java.util.concurrent.ConcurrentHashMap<String, Staged>();

	static class Ctx {
		java.util.Vector<Object[]> keys = new java.util.Vector<Object[]>(); // [PrivateKey, name]
		java.util.Vector<java.security.cert.X509Certificate> certs = new java.util.Vector<java.security.cert.X509Certificate>();
		java.util.Vector<Found> pairs = new java.util.Vector<Found>(); // keys that came with their chain from keystores
		long bytes = 0L;
		long unzipped = 0L;
	}

	/**
	 * Reads the files, finds the keys and pairs them with their certificates.
	 * Returns what is in each file, what was found, and a token to pass to
	 * save. Each file has its own password and key password.
	 */
	public static JSONObject inspect(Properties request, String user) throws Exception {
		int count = 0;
		try { count = Integer.parseInt(request.getProperty("count", "0")); } catch (Exception e) { }
		if (count < 1) throw new TlsCommands.Refused("files", "Choose the files of the certificate: the .pfx, or the .crt and .key files, or the zip your certificate company sent.");
		if (count > MAX_FILES) throw new TlsCommands.Refused("files", "At most 20 files at once.");

		Ctx ctx = new Ctx();
		JSONArray files = new JSONArray();
		for (int x = 0; x < count; x++) {
			String name = request.getProperty("name_" + x, "file " + (x + 1));
			JSONObject f = new JSONObject();
			f.put("index", Long.valueOf(x));
			f.put("name", name);
			byte[] b = null;
			try { b = java.util.Base64.getMimeDecoder().decode(request.getProperty("data_" + x, "")); }
			catch (Exception bad) {
				// A file that did not come whole is not a thing to wonder about.
				f.put("state", "refused");
				f.put("words", "It did not arrive whole. Choose it again.");
				files.add(f); continue;
			}
			ctx.bytes += b.length;
			if (ctx.bytes > MAX_BYTES) throw new TlsCommands.Refused("files", "That is more than 5 MB of files: a certificate is a few KB. Choose only the certificate files.");
			String pass = plain(request.getProperty("password_" + x, ""));
			String key_pass = plain(request.getProperty("key_password_" + x, ""));
			read(name, b, pass, key_pass, ctx, f, 0);
			if (ctx.unzipped > MAX_UNZIPPED) throw new TlsCommands.Refused("files", "The zip files unpack to more than 16 MB: certificates are a few KB. Choose only the certificate files.");
			files.add(f);
		}

		Staged s = new Staged(); s.user = user;
		pair(ctx, s, files);
		// Stagings older than an hour are dropped, so ones left behind by a closed browser do not stay in memory.
		String token = TlsLastGood.hex(random.generateSeed(16), 16);
		staged.entrySet().removeIf(e -> System.currentTimeMillis() - e.getValue().made > KEEP_MS);
		if (s.found.size() > 0) staged.put(token, s);

		JSONObject out = new JSONObject();
		out.put("files", files);
		JSONArray candidates = new JSONArray();
		for (int x = 0; x < s.found.size(); x++) candidates.add(preview(s.found.elementAt(x), x));
		out.put("candidates", candidates);
		if (s.found.size() > 0) out.put("token", token);
		return out;
	}

	// The password common_code stores, read back so it can open a keystore.
	static String plain(String enc) {
		if (enc == null || enc.equals("")) return "";
		String p = ServerStatus.thisObj.common_code.decode_pass(enc);
		return (p == null ? "" : p);
	}

	// Whether the file starts with these bytes.
	static boolean startsWith(byte[] b, int... prefix) {
		if (b.length < prefix.length) return false;
		for (int x = 0; x < prefix.length; x++) if ((b[x] & 0xff) != prefix[x]) return false;
		return true;
	}

	// Whether the file is mostly printable text, as a .pem/.crt/.key/bundle is,
	// whatever it says on the label.
	static boolean text(byte[] b) {
		int n = Math.min(b.length, 4096), printable = 0;
		for (int x = 0; x < n; x++) {
			int c = b[x] & 0xff;
			if (c == 9 || c == 10 || c == 13 || (c >= 32 && c < 127)) printable++;
		}
		return n > 0 && printable > n * 0.95;
	}

	/**
	 * Finds out what a file is by its content, never by its name.
	 */
	static void read(String name, byte b[], String pass, String key_pass, Ctx ctx, JSONObject f, int depth) {
		try {
			if (startsWith(b, 0x50, 0x4b, 0x03, 0x04) && depth == 0) { // a zip: only files at depth 0 open as zips, so a zip inside a zip is not opened
				zip(name, b, pass, key_pass, ctx, f);
				return;
			}
			if (startsWith(b, 0xfe, 0xed, 0xfe, 0xed)) { keystore(name, b, "JKS", pass, key_pass, ctx, f); return; }
			if (startsWith(b, 0xce, 0xce, 0xce, 0xce)) { keystore(name, b, "JCEKS", pass, key_pass, ctx, f); return; }
			if (text(b)) { pem(name, new String(b, "UTF8"), pass, ctx, f); return; }
			// A PFX: a DER sequence with version 3 near its start.
			if (b.length > 8 && (b[0] & 0xff) == 0x30 && containsVersion3(b)) { keystore(name, b, "PKCS12", pass, key_pass, ctx, f); return; }

			java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
			try {
				Collection<? extends java.security.cert.Certificate> c = cf.generateCertificates(new ByteArrayInputStream(b));
				if (c.size() > 0) {
					int n = 0;
					for (java.security.cert.Certificate x : c) if (x instanceof java.security.cert.X509Certificate) { ctx.certs.addElement((java.security.cert.X509Certificate) x); n++; }
					f.put("kind", n == 1 ? "certificate" : n + " certificates");
					f.put("state", "ok");
					f.put("words", certWords(c));
					return;
				}
			} catch (Exception not) { }
			java.security.PrivateKey k = derKey(b);
			if (k != null) {
				ctx.keys.addElement(new Object[] { k, name });
				f.put("kind", "private key");
				f.put("state", "ok");
				f.put("words", "A private key (" + k.getAlgorithm() + ").");
				return;
			}
			f.put("kind", "unknown");
			f.put("state", "refused");
			f.put("words", "This is not a certificate file CrushMFT can read. A certificate is a .pfx, .p12, .crt, .cer, .pem, .key or .p7b file.");
		} catch (Exception bad) {
			// Never let one odd file throw the whole drop away.
			f.put("state", "refused");
			f.put("words", TlsReasons.of(bad).text(name));
		}
	}

	// INTEGER 3 (02 01 03) in the first bytes, as a PKCS#12 PFX has.
	static boolean containsVersion3(byte[] b) {
		int off = 2;
		for (; off <= 4 && off + 2 < b.length; off++) if ((b[off] & 0xff) == 0x02 && (b[off + 1] & 0xff) == 0x01 && (b[off + 2] & 0xff) == 0x03) return true;
		return false;
	}

	// A key that was saved as a lone DER file, in PKCS#8.
	static java.security.PrivateKey derKey(byte[] b) {
		for (String algorithm : new String[] { "RSA", "EC", "Ed25519", "DSA" }) {
			try { return java.security.KeyFactory.getInstance(algorithm).generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(b)); }
			catch (Exception notthis) { }
		}
		return null;
	}

	// Each file in a zip is read on its own, with the zip's passwords. The zip
	// is locked when a file in it is.
	static void zip(String name, byte b[], String pass, String key_pass, Ctx ctx, JSONObject f) throws Exception {
		java.util.zip.ZipInputStream zin = new java.util.zip.ZipInputStream(new ByteArrayInputStream(b));
		JSONArray inside = new JSONArray();
		java.util.zip.ZipEntry e;
		int n = 0;
		while ((e = zin.getNextEntry()) != null && n < 50) {
			if (e.isDirectory() || e.getName().startsWith("__MACOSX") || e.getName().endsWith(".DS_Store")) continue;
			n++;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte buf[] = new byte[8192]; int r;
			while ((r = zin.read(buf)) > 0 && baos.size() < 2 * 1024 * 1024) {
				// The size cap is spent on what actually unpacks, not on what the entry claims: a zip can say 1 KB and hold 1 GB.
				ctx.unzipped += r;
				if (ctx.unzipped > MAX_UNZIPPED) throw new TlsCommands.Refused("files", "The zip files unpack to more than 16 MB: certificates are a few KB. Choose only the certificate files.");
				baos.write(buf, 0, r);
			}
			JSONObject in = new JSONObject();
			String n2 = e.getName(); n2 = n2.substring(n2.lastIndexOf('/') + 1);
			in.put("name", n2);
			read(n2, baos.toByteArray(), pass, key_pass, ctx, in, 1);
			inside.add(in);
		}
		f.put("kind", "zip");
		f.put("inside", inside);
		boolean locked = false; StringBuffer words = new StringBuffer();
		for (int x = 0; x < inside.size(); x++) {
			JSONObject in = (JSONObject) inside.get(x);
			if ("locked".equals(in.get("state"))) locked = true;
			words.append(words.length() > 0 ? " " : "").append(in.get("name")).append(": ").append(in.get("words"));
		}
		f.put("state", locked ? "locked" : "ok");
		if (locked) f.put("needs", "password");
		f.put("words", inside.size() == 0 ? "An empty zip." : words.toString());
	}

	// A PKCS#12, JKS or JCEKS keystore: its keys with their chains, and its other certificates.
	static void keystore(String name, byte b[], String type, String pass, String key_pass, Ctx ctx, JSONObject f) throws Exception {
		f.put("kind", type.equals("PKCS12") ? "PFX / PKCS#12" : type);
		// Without a password, the empty one and "changeit" are tried; the last error is kept, so a locked file is locked for the right reason.
		String tries[] = pass.equals("") ? new String[] { "", "changeit" } : new String[] { pass };
		java.security.KeyStore ks = null; String opened = null; Exception last = null;
		for (int x = 0; x < tries.length && ks == null; x++) {
			try { java.security.KeyStore k = Fips.on() ? Fips.keyStore(type) : java.security.KeyStore.getInstance(type); k.load(new ByteArrayInputStream(b), tries[x].toCharArray()); ks = k; opened = tries[x]; }
			catch (Exception e) { last = e; }
		}
		if (ks == null) {
			// Only a wrong password is something to type again; other errors refuse the file.
			TlsReasons.Reason r = TlsReasons.of(last);
			if (r.id.equals("wrong_password") || r.id.equals("wrong_key_password")) {
				f.put("state", "locked"); f.put("needs", "password");
				f.put("words", pass.equals("") ? name + " is locked. Type the password that was chosen when it was exported."
					: "The password is wrong for " + name + ". It is the one chosen when the file was exported, not the password of an admin user.");
			} else { f.put("state", "refused"); f.put("words", r.text(name)); }
			return;
		}
		int keys = 0, certs = 0; boolean key_locked = false;
		for (java.util.Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
			String a = e.nextElement();
			if (ks.isKeyEntry(a)) {
				String key_tries[]=key_pass.equals("")?new String[]{opened,"","changeit"}:new String[]{key_pass,opened};
				java.security.Key k = null;
				for (int x=0;x<key_tries.length&&k==null;x++) try { k = ks.getKey(a, key_tries[x].toCharArray()); } catch (Exception e2) { }
				if (!(k instanceof java.security.PrivateKey)) { key_locked = true; continue; }
				java.security.cert.Certificate c[] = ks.getCertificateChain(a);
				if (c == null || c.length == 0) continue;
				Found fo = new Found();
				fo.key = (java.security.PrivateKey) k;
				fo.chain = x509(c);
				fo.from = name;
				ctx.pairs.addElement(fo);
				for (int x = 1; x < fo.chain.length; x++) ctx.certs.addElement(fo.chain[x]);
				keys++;
			} else if (ks.getCertificate(a) instanceof java.security.cert.X509Certificate) {
				ctx.certs.addElement((java.security.cert.X509Certificate) ks.getCertificate(a));
				certs++;
			}
		}
		if (key_locked && keys == 0) {
			f.put("state", "locked"); f.put("needs", "key_password");
			f.put("words", name + " opened, but its private key has a password of its own. Type the key's password.");
			return;
		}
		f.put("state", "ok");
		f.put("words", keys == 0 ? (certs == 0 ? "It is empty." : "It holds " + certs + " certificate" + (certs == 1 ? "" : "s") + " but no private key.")
				: "A private key and its certificate" + (certs > 0 ? ", and " + certs + " other certificate" + (certs == 1 ? "" : "s") : "") + ".");
	}

	/**
	 * A PEM file: one certificate, a bundle, or a key, including encrypted keys
	 * with headers that say how to decrypt them.
	 */
	static void pem(String name, String text, String pass, Ctx ctx, JSONObject f) throws Exception {
		if (text.indexOf("-----BEGIN") < 0) { f.put("kind", "text"); f.put("state", "refused"); f.put("words", "A text file without a certificate or a key in it."); return; }
		java.util.List<com.branevik.utils.pki.PemObject> objects = com.branevik.utils.pki.Pem.read(text);
		int certs = 0, keys = 0;
		java.util.Vector<java.security.cert.X509Certificate> mine = new java.util.Vector<java.security.cert.X509Certificate>();
		java.util.Vector<String> other = new java.util.Vector<String>();
		boolean locked = false, wrong = false;
		for (com.branevik.utils.pki.PemObject o : objects) {
			String t = o.getType().toUpperCase();
			// Each block is written back as PEM on its own; a block with headers keeps them.
			String one = com.branevik.utils.pki.Pem.write(o.getType(), o.getContent());
			if (o.getHeaders() != null && o.getHeaders().size() > 0) {
				StringBuffer sb = new StringBuffer("-----BEGIN " + o.getType() + "-----\n");
				for (String h : o.getHeaders().keySet()) sb.append(h).append(": ").append(o.getHeaders().get(h)).append("\n");
				sb.append("\n").append(java.util.Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(o.getContent())).append("\n-----END " + o.getType() + "-----\n");
				one = sb.toString();
			}
			if (t.equals("CERTIFICATE") || t.equals("X509 CERTIFICATE") || t.equals("TRUSTED CERTIFICATE")) {
				java.util.List<java.security.cert.X509Certificate> got = com.branevik.utils.pki.Pem.readCertificates(one);
				ctx.certs.addAll(got); mine.addAll(got); certs++;
			} else if (t.equals("PKCS7") || t.equals("CMS")) {
				java.util.Collection<? extends java.security.cert.Certificate> c = java.security.cert.CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(o.getContent()));
				for (java.security.cert.Certificate x : c) if (x instanceof java.security.cert.X509Certificate) { ctx.certs.addElement((java.security.cert.X509Certificate) x); mine.addElement((java.security.cert.X509Certificate) x); certs++; }
			} else if ((t.endsWith("PRIVATE KEY")) && t.indexOf("OPENSSH") < 0) {
				boolean encrypted = t.startsWith("ENCRYPTED") || o.isEncrypted();
				if (encrypted && pass.equals("")) { locked = true; continue; }
				try {
					java.security.PrivateKey k = com.branevik.utils.pki.Pem.readPrivateKey(one, encrypted ? pass.toCharArray() : null);
					ctx.keys.addElement(new Object[] { k, name }); keys++;
				} catch (Exception e) { if (encrypted) wrong = true; else throw e; }
			} else if (t.equals("CERTIFICATE REQUEST") || t.equals("NEW CERTIFICATE REQUEST")) {
				other.addElement("a certificate request (CSR): send it to your certificate company, and drop the file they send back here");
			} else if (t.equals("PUBLIC KEY") || t.equals("RSA PUBLIC KEY")) {
				other.addElement("a public key, which is not a certificate");
			} else if (t.indexOf("OPENSSH") >= 0 || t.indexOf("PGP") >= 0) {
				other.addElement("an SSH or PGP key, which is not for TLS");
			} else other.addElement("a " + o.getType().toLowerCase() + " block");
		}
		f.put("kind", keys > 0 && certs > 0 ? "key and certificates" : keys > 0 ? "private key" : certs > 0 ? certs == 1 ? "certificate" : certs + " certificates" : "text");
		if (locked || wrong) { f.put("state", "locked"); f.put("needs", "password"); f.put("words", wrong ? "The password is wrong for the private key in " + name + "." : "The private key in " + name + " is locked. Type its password."); return; }
		if (keys == 0 && certs == 0) { f.put("state", "refused"); f.put("words", other.size() > 0 ? "It is " + String.join(", and ", other) + "." : "There is no certificate or private key in it."); return; }
		f.put("state", "ok");
		String w = keys > 0 ? (keys == 1 ? "A private key" : keys + " private keys") + (certs > 0 ? ". " : ".") : "";
		f.put("words", w + (certs > 0 ? certWords(mine) : ""));
	}

	static String certWords(Collection<? extends java.security.cert.Certificate> c) {
		StringBuffer sb = new StringBuffer();
		for (java.security.cert.Certificate x : c) {
			if (!(x instanceof java.security.cert.X509Certificate)) continue;
			java.security.cert.X509Certificate xc = (java.security.cert.X509Certificate) x;
			String what = TlsCertificates.selfSigned(xc) && serverCert(xc) ? "a self-signed certificate for "
				: xc.getBasicConstraints() >= 0 ? "a middle or root certificate: " : "a certificate for ";
			sb.append(sb.length() > 0 ? "; " : "").append(what)
				.append(TlsCertificates.cn(xc.getSubjectX500Principal().getName()));
		}
		return Character.toUpperCase(sb.charAt(0)) + sb.substring(1) + ".";
	}

	// A server certificate: it has subject alternative names, or the server
	// authentication extended key usage.
	static boolean serverCert(java.security.cert.X509Certificate c) {
		try { if (c.getSubjectAlternativeNames() != null && !c.getSubjectAlternativeNames().isEmpty()) return true; } catch (Exception e3) { }
		try { java.util.List<String> eku = c.getExtendedKeyUsage(); if (eku != null && eku.contains("1.3.6.1.5.5.7.3.1")) return true; } catch (Exception e4) { }
		return false;
	}

	// The names of the certificates in the list that serve this certificate now,
	// so the list is not given a second copy of a certificate it already holds.
	static String inList(java.security.cert.X509Certificate c) {
		String out = "";
		java.util.Vector<Properties> rows = TlsCertificates.rows();
		for (int x = 0; x < rows.size(); x++) {
			java.security.cert.X509Certificate cur = currentLeaf(rows.elementAt(x));
			if (cur != null && cur.equals(c)) out += (out.equals("") ? "" : ", ")
				+ rows.elementAt(x).getProperty("name", "");
		}
		return out;
	}

	static java.security.cert.X509Certificate[] x509(java.security.cert.Certificate[] c) {
		java.security.cert.X509Certificate x[] = new java.security.cert.X509Certificate[c.length];
		for (int i = 0; i < c.length; i++) x[i] = (java.security.cert.X509Certificate) c[i];
		return x;
	}

	// Everything read so far is paired: each key with the certificate that makes
	// it work, each pair with the chain around it, from the pool of everything
	// else that came. What cannot be paired is said so, not dropped quietly.
	static void pair(Ctx ctx, Staged s, JSONArray files) {
		java.util.Vector<java.security.cert.X509Certificate> pool = new java.util.Vector<java.security.cert.X509Certificate>(ctx.certs);
		// Keystores paired themselves.
		for (int x = 0; x < ctx.pairs.size(); x++) {
			Found f = ctx.pairs.elementAt(x);
			f.chain = complete(f.chain[0], pool, f);
			add(s, f);
		}
		// Bare keys take the certificate that matches them, preferring a leaf over
		// a CA certificate.
		java.util.Vector<java.security.cert.X509Certificate> used = new java.util.Vector<java.security.cert.X509Certificate>();
		for (int x = 0; x < ctx.keys.size(); x++) {
			java.security.PrivateKey k = (java.security.PrivateKey) ctx.keys.elementAt(x)[0];
			java.security.cert.X509Certificate leaf = null;
			for (int pass = 0; pass < 2 && leaf == null; pass++) for (int i = 0; i < pool.size() && leaf == null; i++)
				if ((pass == 1 || pool.elementAt(i).getBasicConstraints() < 0)
					&& TlsKeystoreWatch.keyMatches(k, pool.elementAt(i)) == null && sameKey(k, pool.elementAt(i))
					&& derivable(k, pool.elementAt(i))) leaf = pool.elementAt(i);
			if (leaf == null) {
				note(files, "A private key in " + ctx.keys.elementAt(x)[1] + " has no certificate here. Add the certificate your certificate company sent for it.");
				continue;
			}
			used.addElement(leaf);
			Found f = new Found();
			f.key = k; f.from = ctx.keys.elementAt(x)[1].toString();
			f.chain = complete(leaf, pool, f);
			add(s, f);
		}
		// Leaf and self-signed server certificates left without a key: one whose
		// pending renewal key matches takes it; the others are noted.
		for (int i = 0; i < pool.size(); i++) {
			java.security.cert.X509Certificate c = pool.elementAt(i);
			boolean self_made = TlsCertificates.selfSigned(c) && serverCert(c) && !inChains(s, c);
			if (c.getBasicConstraints() >= 0 && !self_made) continue;
			if (used.contains(c) || inFound(s, c)) continue;
			Object pending[] = pendingKeyFor(c);
			if (pending != null) {
				Found f = new Found();
				f.key = (java.security.PrivateKey) pending[0];
				f.pending_for = pending[1].toString();
				f.from = "the renewal of " + pending[1];
				f.chain = complete(c, pool, f);
				add(s, f);
				continue;
			}
			String same = inList(c);
			if (!same.equals("")) {
				note(files, "The certificate for " + TlsCertificates.cn(c.getSubjectX500Principal().getName()) + " is in the list already, with its private key, as " + same + ". Nothing more is needed for it.");
				((JSONObject) files.get(files.size() - 1)).put("known", Boolean.TRUE);
			} else if (self_made) note(files, "The self-signed certificate for " + TlsCertificates.cn(c.getSubjectX500Principal().getName()) + " has no private key here: add the .key file made with it, or the .pfx that holds both.");
			else note(files, "The certificate for " + TlsCertificates.cn(c.getSubjectX500Principal().getName()) + " has no private key here. The key was made where its request (CSR) was made: add the .key file from there, or the .pfx that holds both.");
		}
	}

	// The key's algorithm matches the certificate's; any EC key goes with any EC certificate.
	static boolean derivable(java.security.PrivateKey k, java.security.cert.X509Certificate c) {
		return k.getAlgorithm().equalsIgnoreCase(c.getPublicKey().getAlgorithm())
			|| (k.getAlgorithm().startsWith("EC") && c.getPublicKey().getAlgorithm().startsWith("EC"));
	}

	// RSA keys are compared by modulus; the others pass here.
	static boolean sameKey(java.security.PrivateKey k, java.security.cert.X509Certificate c) {
		if (k instanceof java.security.interfaces.RSAKey && c.getPublicKey() instanceof java.security.interfaces.RSAKey)
			return ((java.security.interfaces.RSAKey) k).getModulus().equals(((java.security.interfaces.RSAKey) c.getPublicKey()).getModulus());
		return true;
	}

	static void note(JSONArray files, String words) {
		JSONObject n = new JSONObject();
		n.put("name", "");
		n.put("state", "note");
		n.put("words", words);
		files.add(n);
	}

	static boolean inFound(Staged s, java.security.cert.X509Certificate c) {
		for (int x = 0; x < s.found.size(); x++) if (s.found.elementAt(x).chain[0].equals(c)) return true;
		return false;
	}

	// Whether the certificate is above the leaf in a chain already found.
	static boolean inChains(Staged s, java.security.cert.X509Certificate c) {
		for (int x = 0; x < s.found.size(); x++) {
			java.security.cert.X509Certificate chain[] = s.found.elementAt(x).chain;
			for (int i = 1; chain != null && i < chain.length; i++) if (chain[i].equals(c)) return true;
		}
		return false;
	}

	static void add(Staged s, Found f) {
		for (int x = 0; x < s.found.size(); x++) if (s.found.elementAt(x).chain[0].equals(f.chain[0])) return;
		s.found.addElement(f);
	}

	/**
	 * Builds the chain from the leaf up, from the certificates that came and,
	 * for a missing issuer, from the issuer address in the certificate. Keeps
	 * the whole chain in f.full and returns the chain to serve.
	 */
	static java.security.cert.X509Certificate[] complete(java.security.cert.X509Certificate leaf, java.util.Vector<java.security.cert.X509Certificate> pool, Found f) {
		java.util.Vector<java.security.cert.X509Certificate> chain = new java.util.Vector<java.security.cert.X509Certificate>();
		chain.addElement(leaf);
		for (int step = 0; step < 6; step++) {
			java.security.cert.X509Certificate last = chain.lastElement();
			if (TlsCertificates.selfSigned(last)) break;
			java.security.cert.X509Certificate issuer = null;
			for (int i = 0; i < pool.size() && issuer == null; i++) if (!chain.contains(pool.elementAt(i)) && signedBy(last, pool.elementAt(i))) issuer = pool.elementAt(i);
			if (issuer == null && TlsCertificates.trustedRoot(toArray(chain))) break;
			if (issuer == null) {
				issuer = fetchIssuer(last);
				if (issuer != null) f.fetched.addElement(TlsCertificates.cn(issuer.getSubjectX500Principal().getName()));
			}
			if (issuer == null) break;
			chain.addElement(issuer);
		}
		f.full = toArray(chain);
		return x509(SSLKeyManager.servedChain(toArray(chain)));
	}

	// A plain copy of the chain as it is now.
	static java.security.cert.X509Certificate[] toArray(java.util.Vector<java.security.cert.X509Certificate> v) {
		return v.toArray(new java.security.cert.X509Certificate[0]);
	}

	static boolean signedBy(java.security.cert.X509Certificate c, java.security.cert.X509Certificate issuer) {
		if (!c.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) return false;
		try { c.verify(issuer.getPublicKey()); return true; } catch (Exception notThem) { return false; }
	}

	/**
	 * Fetches the issuer from the CA issuers address in the certificate's
	 * Authority Information Access extension. With limitedFetch set, only
	 * public addresses that are not this server are fetched.
	 */
	static final ThreadLocal<Boolean> limitedFetch = new ThreadLocal<Boolean>();
	static java.security.cert.X509Certificate fetchIssuer(java.security.cert.X509Certificate c) {
		String url = caIssuers(c);
		if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) return null;
		try {
			byte body[] = limitedFetch.get() != null ? fetchPublic(new URL(url)) : fetchAny(new URL(url));
			if (body == null) return null;
			java.util.Collection<? extends java.security.cert.Certificate> got = java.security.cert.CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(body));
			for (java.security.cert.Certificate x : got) if (x instanceof java.security.cert.X509Certificate && signedBy(c, (java.security.cert.X509Certificate) x)) {
				branevik.handlers.Log.log("SERVER", 1, "TLS: fetched the issuer of " + c.getSubjectX500Principal().getName() + " from " + url);
				return (java.security.cert.X509Certificate) x;
			}
		} catch (Exception e) {
			branevik.handlers.Log.log("SERVER", 1, "TLS: the issuer of " + c.getSubjectX500Principal().getName() + " could not be fetched from " + url + ": " + e);
		}
		return null;
	}

	// Follows redirects; at most 64 KB, with five second timeouts.
	static byte[] fetchAny(URL u) throws Exception {
		java.net.HttpURLConnection con = (java.net.HttpURLConnection) u.openConnection();
		con.setConnectTimeout(5000); con.setReadTimeout(5000); con.setInstanceFollowRedirects(true);
		java.io.InputStream in = con.getInputStream();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try { byte b[] = new byte[8192]; int n; while ((n = in.read(b)) > 0 && baos.size() <= 64 * 1024) baos.write(b, 0, n); } finally { in.close(); }
		return (baos.size() > 64 * 1024 ? null : baos.toByteArray());
	}

	static byte[] fetchPublic(URL u) throws Exception {
		boolean https = u.getProtocol().equalsIgnoreCase("https");
		String host = u.getHost();
		String bare = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
		java.net.InetAddress[] all = java.net.InetAddress.getAllByName(bare);
		// Every address the name resolves to must be public and not this server.
		String why = com.branevik.rbac.EndpointPolicy.closedAddress(bare, all);
		for (int x = 0; why == null && x < all.length; x++) if (!all[x].isLoopbackAddress()
			&& com.branevik.rbac.EndpointPolicy.closedAddress(all[x].getHostAddress()) != null) why = bare + " is this server (" + all[x].getHostAddress() + ")";
		if (why != null) throw new Exception("refused, not a public address: " + why);
		String target = u.getFile().equals("") ? "/" : u.getFile();
		for (int x = 0; x < target.length(); x++) if (target.charAt(x) <= ' ' || target.charAt(x) >= 127) throw new Exception("refused: a space or a character outside ASCII in the address");
		int port = u.getPort() > 0 ? u.getPort() : (https ? 443 : 80);
		Socket plain = new Socket();
		Socket s = plain;
		try {
			plain.connect(new InetSocketAddress(all[0], port), 5000); plain.setSoTimeout(5000);
			if (https) {
				javax.net.ssl.SSLSocket t = (javax.net.ssl.SSLSocket) ((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault()).createSocket(plain, bare, port, true);
				// The server's certificate must be for the host that was asked.
				javax.net.ssl.SSLParameters sp = t.getSSLParameters(); sp.setEndpointIdentificationAlgorithm("HTTPS"); t.setSSLParameters(sp);
				t.startHandshake(); s = t;
			}
			java.io.OutputStream out = s.getOutputStream();
			out.write(("GET " + target + " HTTP/1.0\r\nHost: " + host + (u.getPort() > 0 ? ":" + u.getPort() : "") + "\r\nUser-Agent: CrushMFT\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
			out.flush();
			java.io.InputStream in = s.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte b[] = new byte[8192]; int n;
			while ((n = in.read(b)) > 0 && baos.size() <= 72 * 1024) baos.write(b, 0, n);
			byte all_b[] = baos.toByteArray();
			int head_end = -1;
			for (int x = 0; x + 3 < all_b.length && head_end < 0; x++)
				if (all_b[x] == 13 && all_b[x + 1] == 10 && all_b[x + 2] == 13 && all_b[x + 3] == 10) head_end = x;
			if (head_end < 0) return null;
			String status = new String(all_b, 0, Math.min(head_end, 64), "ISO-8859-1");
			if (!status.matches("HTTP/1\\.[01] 200( [^\\r\\n]*)?(\\r\\n[\\s\\S]*)?"))
				throw new Exception("the address answered " + status.split("\r\n")[0] + ", which is not followed");
			if (all_b.length - head_end - 4 > 64 * 1024) return null;
			return java.util.Arrays.copyOfRange(all_b, head_end + 4, all_b.length);
		} finally { try { s.close(); } catch (Exception e) {} try { plain.close(); } catch (Exception e) {} }
	}

	// The CA issuers URI in the Authority Information Access extension.
	static String caIssuers(java.security.cert.X509Certificate c) {
		byte ext[] = c.getExtensionValue("1.3.6.1.5.5.7.1.1"); // the AIA extension; this digs for the URI by hand
		if (ext == null) return null;
		byte oid[] = new byte[] { 0x06, 0x08, 0x2b, 0x06, 0x01, 0x05, 0x05, 0x07, 0x30, 0x02 };
		for (int x = 0; x + oid.length + 2 < ext.length; x++) {
			boolean match = true;
			for (int i = 0; i < oid.length && match; i++) if (ext[x + i] != oid[i]) match = false;
			if (!match) continue;
			int p = x + oid.length;
			if ((ext[p] & 0xff) == 0x86) { // the GeneralName [URI]
				int len = ext[p + 1] & 0xff, start = p + 2;
				if (len == 0x81) { len = ext[p + 2] & 0xff; start = p + 3; }
				if (start + len > ext.length) return null;
				return new String(ext, start, len, java.nio.charset.StandardCharsets.US_ASCII);
			}
		}
		return null;
	}

	static JSONObject preview(Found f, int index) {
		JSONObject o = new JSONObject();
		o.put("index", Long.valueOf(index)); o.put("from", f.from);
		java.security.cert.X509Certificate leaf = f.chain[0];
		TlsCertificates.describe(o, leaf);
		JSONArray checks = new JSONArray();
		checks.add(TlsCertificates.check("C1", "ok", "Its private key is here, and it belongs to the certificate."));
		long now = System.currentTimeMillis();
		long days = (long) Math.floor((leaf.getNotAfter().getTime() - now) / 86400000d);
		if (now < leaf.getNotBefore().getTime()) checks.add(TlsCertificates.check("C2", "red", "It does not start until " + TlsCertificates.date(leaf.getNotBefore()) + "."));
		else if (days < 0) checks.add(TlsCertificates.check("C2", "red", "It ended on " + TlsCertificates.date(leaf.getNotAfter()) + ". This is an old certificate: use the new one your certificate company sent."));
		else if (TlsCertificates.nearEnd(leaf, now)) checks.add(TlsCertificates.check("C2", "amber", "It ends in " + days + " days, on " + TlsCertificates.date(leaf.getNotAfter()) + "."));
		else checks.add(TlsCertificates.check("C2", "ok", "Valid until " + TlsCertificates.date(leaf.getNotAfter()) + " (" + days + " days)."));
		TlsCertificates.names(checks, leaf);
		TlsCertificates.chain(checks, leaf, f.full != null && f.full.length > f.chain.length ? f.full : f.chain);
		if (f.fetched.size() > 0) checks.add(TlsCertificates.check("C4", "ok", "The missing middle certificate (" + String.join(", ", f.fetched) + ") was fetched from the certificate company's address in the certificate."));
		TlsCertificates.strength(checks, leaf);
		String same = inList(leaf);
		if (!same.equals("")) checks.add(TlsCertificates.check("LIST", "amber", "It is in the list already, as " + same + ". Saving it again makes a second copy of the same certificate."));
		TlsCertificates.finish(o, checks);
		String replaces = f.pending_for;
		if (replaces == null) {
			// A certificate in the list with the same names is the one this replaces.
			java.util.Vector<String> names = TlsCertificates.dnsNames(leaf);
			java.util.Vector<Properties> rows = TlsCertificates.rows();
			for (int x = 0; x < rows.size() && replaces == null; x++) {
				java.security.cert.X509Certificate cur = currentLeaf(rows.elementAt(x));
				if (cur != null && !cur.equals(leaf) && TlsCertificates.dnsNames(cur).equals(names)) replaces = rows.elementAt(x).getProperty("name");
			}
		}
		o.put("replaces", replaces); o.put("renewal", f.pending_for != null);
		return o;
	}

	// The certificate a row serves now, or null when its file cannot be read.
	static java.security.cert.X509Certificate currentLeaf(Properties row) {
		try {
			File_S file = TlsKeystoreWatch.file(row.getProperty("path", ""));
			byte b[] = java.nio.file.Files.readAllBytes(file.toPath());
			try { return TlsKeystoreWatch.checkKeyStore(row.getProperty("path"), b, TlsCertificates.ksPass(row), TlsCertificates.keyPass(row)); }
			catch (Exception locked) { return TlsCertificates.anyLeaf(row.getProperty("path"), b, TlsCertificates.ksPass(row)); }
		} catch (Exception notRead) { return null; }
	}

	/**
	 * Saves one staged certificate. Without a replace name it makes a new
	 * keystore and a row for it; with one, it writes the new key and chain as
	 * that row's keystore, which keeps its passwords, its place and its name.
	 */
	public static JSONObject save(Properties request, String user) throws Exception {
		Staged s = staged.get(request.getProperty("token", ""));
		if (s == null || System.currentTimeMillis() - s.made > KEEP_MS)
			throw new TlsCommands.Refused("token", "That was more than an hour ago, or the server restarted. Drop the files again.");
		int index = -1;
		try { index = Integer.parseInt(request.getProperty("index", "0")); } catch (Exception e) { }
		if (index < 0 || index >= s.found.size()) throw new TlsCommands.Refused("index", "Choose one of the certificates found.");
		Found f = s.found.elementAt(index);
		String replace = request.getProperty("replace", "").trim();

		JSONObject out = new JSONObject();
		// One at a time: the list of certificates is read, changed and written whole.
		synchronized (TlsCommands.class) {
			if (!replace.equals("")) {
				Properties row = TlsCertificates.row(replace);
				if (row == null) throw new TlsCommands.Refused("replace", "There is no certificate called " + replace + ".");
				String path = row.getProperty("path", "");
				File_S file = TlsKeystoreWatch.file(path);
				if (file == null) throw new TlsCommands.Refused("replace", "Only a file on this server can be replaced here.");
				String ks_pass = ServerStatus.thisObj.common_code.decode_pass(TlsCertificates.ksPass(row));
				String key_pass = ServerStatus.thisObj.common_code.decode_pass(TlsCertificates.keyPass(row));
				// A certificate the ports would refuse to serve is refused.
				long now = System.currentTimeMillis();
				if (now > f.chain[0].getNotAfter().getTime()) throw new TlsCommands.Refused("replace", "It ended on " + TlsCertificates.date(f.chain[0].getNotAfter())
					+ ", so the ports would refuse to serve it: " + replace + " keeps the certificate it has. Use the new certificate your certificate company sent.");
				if (now < f.chain[0].getNotBefore().getTime()) throw new TlsCommands.Refused("replace", "It does not start until " + TlsCertificates.date(f.chain[0].getNotBefore())
					+ ", so the ports would refuse to serve it until then: " + replace + " keeps the certificate it has. Replace it on or after that day.");

				java.security.KeyStore ks = TlsKeystoreWatch.keyStore(path);
				ks.load(null, null);
				ks.setKeyEntry(alias(f.chain[0]), f.key, key_pass.toCharArray(), f.chain);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ks.store(baos, ks_pass.toCharArray());

				// The new keystore is read back before it is written.
				try { TlsKeystoreWatch.checkKeyStore(path, baos.toByteArray(), TlsCertificates.ksPass(row), TlsCertificates.keyPass(row)); }
				catch (Exception cannot) {
					branevik.handlers.Log.log("SERVER", 1, "TLS: a new version of " + replace + " was not written: " + TlsReasons.raw(cannot));
					throw new TlsCommands.Refused("replace", "It cannot be served as it is, so " + replace + " keeps the certificate it has: " + TlsReasons.of(cannot.getMessage()).text(TlsReasons.name(path)));
				}
				TlsSync.write(file, baos.toByteArray());
				// A renewal this certificate completes drops its pending key and request.
				if (f.pending_for != null && f.pending_for.equalsIgnoreCase(replace)) {
					dropPending(row);
					row.remove("request_only");
					row.remove("request_names");
				}
				TlsCommands.saveRows(new java.util.Vector<Properties>(TlsCertificates.rows()));

				TlsSync.apiChanged(path, null, null, "a new version of " + replace);
				TlsKeystoreWatch.soon(); // the ports take the new certificate up once the keystore watch has checked it
				branevik.handlers.Log.log("SERVER", 0, "TLS: " + user + " put a new version of " + replace + " in " + TlsKeystoreWatch.safe(path) + ": " + TlsKeystoreWatch.describe(f.chain[0]) + ". The ports that serve it take it up once the keystore watch has checked it.");
				out.put("name", replace); out.put("replaced", Boolean.TRUE);
			} else {
				String name = request.getProperty("name", "").trim();
				if (name.equals("")) name = nameFor(f.chain[0]);
				if (!name.matches("[A-Za-z0-9][A-Za-z0-9_\\-]{0,63}"))
					throw new TlsCommands.Refused("name", "A name is 1 to 64 letters, digits, _ or -, starting with a letter or digit.");
				if (TlsCertificates.row(name) != null) throw new TlsCommands.Refused("name", "There is a certificate called " + name + " already.");

				String pass = newPassword();
				boolean fips = Fips.on();
				String ext = (fips ? ".bcfks" : ".p12");
				String path = TlsSync.folder() + name + ext;
				new File_S(TlsSync.folder()).mkdirs();
				java.security.KeyStore ks = (fips ? Fips.keyStore("BCFKS") : java.security.KeyStore.getInstance("PKCS12"));
				ks.load(null, null);
				ks.setKeyEntry(alias(f.chain[0]), f.key, pass.toCharArray(), f.chain);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ks.store(baos, pass.toCharArray());
				TlsSync.write(new File_S(path), baos.toByteArray());

				Properties row = new Properties();
				row.put("name", name); row.put("path", path); row.put("format", (fips ? "BCFKS" : "PKCS12"));
				row.put("managed", "true"); row.put("password", ServerStatus.thisObj.common_code.encode_pass(pass, "DES"));
				if (!request.getProperty("label", "").trim().equals("")) row.put("label", request.getProperty("label").trim());
				row.put("created", "" + System.currentTimeMillis()); row.put("created_by", user);
				java.util.Vector<Properties> v = new java.util.Vector<Properties>(TlsCertificates.rows());
				v.addElement(row);
				// The pending key of the renewal this completes is dropped.
				if (f.pending_for != null) {
					Properties old = TlsCertificates.row(f.pending_for);
					if (old != null) dropPending(old);
				}
				TlsCommands.saveRows(v);

				TlsSync.apiChanged(path, null, null, "certificate " + name + " added");
				branevik.handlers.Log.log("SERVER", 0, "TLS: " + user + " added the certificate " + name + ": " + TlsKeystoreWatch.describe(f.chain[0]) + ".");
				out.put("name", name); out.put("replaced", Boolean.FALSE);
			}
		}
		return out;
	}

	static String alias(java.security.cert.X509Certificate c) {
		String a = TlsCertificates.cn(c.getSubjectX500Principal().getName()).toLowerCase().replace('*', '_').replaceAll("[^a-z0-9._\\-]", "_");
		return (a.equals("") ? "server" : (a.length() > 64 ? a.substring(0, 64) : a));
	}

	// A name not taken already, from the certificate's common name.
	static String nameFor(java.security.cert.X509Certificate c) {
		String base = TlsCertificates.cn(c.getSubjectX500Principal().getName()).toLowerCase().replace("*.", "wildcard.").replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
		if (base.equals("")) base = "certificate";
		if (base.length() > 56) base = base.substring(0, 56);
		String name = base; int x = 2;
		while (TlsCertificates.row(name) != null) name = base + "-" + (x++);
		return name;
	}

	static String newPassword() {
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < 32; x++) sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	static String pendingPath(String name) {
		return TlsSync.folder() + "pending/" + name + ".p12";
	}

	/**
	 * Starts the renewal of a certificate in the list, or a request for a new
	 * one. A new key is made, with the request (CSR) to send to the certificate
	 * company, and the key waits in a keystore of its own until the certificate
	 * the company sends back is added: that certificate finds it by its public
	 * key, and the two are stored together.
	 *
	 * The site's keystore is not touched here.
	 */
	public static JSONObject renew(Properties request, String user) throws Exception {
		String domains = request.getProperty("domains", "").trim().toLowerCase().replaceAll("[\\s,]+", ",").replaceAll("^,|,$", "");
		String dn[] = (domains.equals("") ? new String[0] : domains.split(","));
		for (int x = 0; x < dn.length; x++)
			if (!dn[x].matches("(\\*\\.)?[a-z0-9]([a-z0-9\\-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9\\-]*[a-z0-9])?)*|[0-9.]+|[0-9a-f:]+"))
				throw new TlsCommands.Refused("domains", dn[x] + " is not a host name or an address.");
		// A renewal starts from the certificate that is there; a new one only takes names.
		java.security.cert.X509Certificate cur = null;
		boolean fresh = request.getProperty("name", "").trim().equals("");
		Properties row;
		if (fresh) {
			if (dn.length == 0) throw new TlsCommands.Refused("domains", "Type the names the certificate is for, such as files.example.com.");
			String base = dn[0].replace("*.", "wildcard.").replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
			if (base.equals("")) base = "certificate";
			String name = base; int x = 2;
			while (TlsCertificates.row(name) != null) name = base + "-" + (x++);
			row = new Properties();
			row.put("name", name); row.put("path", TlsSync.folder() + name + (Fips.on() ? ".bcfks" : ".p12"));
			row.put("format", (Fips.on() ? "BCFKS" : "PKCS12"));
			row.put("managed", "true"); row.put("password", ServerStatus.thisObj.common_code.encode_pass(newPassword(), "DES"));
			row.put("request_only", "true"); row.put("request_names", domains);
			row.put("label", domains.replace(",", ", ")); // a request with no certificate has no subject to show
			row.put("created", "" + System.currentTimeMillis()); row.put("created_by", user);
		} else {
			row = TlsCommands.found(request);
			cur = currentLeaf(row);
			if (cur == null && dn.length == 0) throw new TlsCommands.Refused("renew", "The certificate could not be read, so its names are not known. Use Add a certificate with the new files instead.");
		}
		java.security.PublicKey pub = cur != null ? cur.getPublicKey() : null;
		boolean fips = Fips.on();
		// The curve of the current key, or an RSA size from 2048 (3072 with FIPS) up to 4096.
		java.security.KeyPairGenerator g; String sig;
		if (pub instanceof java.security.interfaces.ECKey) {
			int size = ((java.security.interfaces.ECKey) pub).getParams().getCurve().getField().getFieldSize() >= 384 ? 384 : 256;
			g = java.security.KeyPairGenerator.getInstance("EC");
			g.initialize(new java.security.spec.ECGenParameterSpec(size == 384 ? "secp384r1" : "secp256r1"), random);
			sig = (size == 384 ? "SHA384withECDSA" : "SHA256withECDSA");
		} else {
			int size = pub instanceof java.security.interfaces.RSAKey ? ((java.security.interfaces.RSAKey) pub).getModulus().bitLength()
				: (request.getProperty("key_type", "").equals("rsa3072") ? 3072 : 2048);
			if (size < 2048) size = 2048;
			if (fips && size < 3072) size = 3072;
			if (size > 4096) size = 4096;
			g = java.security.KeyPairGenerator.getInstance("RSA");
			g.initialize(size, random);
			sig = "SHA256withRSA";
		}
		java.security.KeyPair kp = g.generateKeyPair();
		// The subject of the current certificate, or CN= the first name typed.
		byte[] subject = cur != null && dn.length == 0 ? cur.getSubjectX500Principal().getEncoded()
			: new javax.security.auth.x500.X500Principal("CN=" + dn[0]).getEncoded();
		com.branevik.utils.pki.CsrBuilder b = new com.branevik.utils.pki.CsrBuilder(subject, kp.getPublic());
		boolean rsa = kp.getPrivate().getAlgorithm().equals("RSA");
		b.addExtension("2.5.29.15", true, com.branevik.utils.pki.CertExtensions.keyUsage(rsa ? 0xa0 : 0x80));
		b.addExtension("2.5.29.37", false, com.branevik.utils.pki.CertExtensions.extendedKeyUsage("1.3.6.1.5.5.7.3.1", "1.3.6.1.5.5.7.3.2"));
		java.util.Vector<byte[]> names = new java.util.Vector<byte[]>();
		if (dn.length > 0) {
			// Addresses go in as IP names, the rest as DNS names.
			for (int x = 0; x < dn.length; x++) names.addElement(!dn[x].matches("[0-9]+(\\.[0-9]+){3}") && dn[x].indexOf(':') < 0
				? com.branevik.utils.pki.GeneralNames.dns(dn[x]) : com.branevik.utils.pki.GeneralNames.ip(dn[x]));
		} else {
			java.util.Collection<java.util.List<?>> col = cur.getSubjectAlternativeNames();
			if (col != null) for (java.util.List<?> l : col) {
				int t = (Integer) l.get(0);
				if (t == 2) names.addElement(com.branevik.utils.pki.GeneralNames.dns(l.get(1).toString()));
				else if (t == 7) names.addElement(com.branevik.utils.pki.GeneralNames.ip(l.get(1).toString()));
			}
		}
		if (names.size() > 0) b.addExtension("2.5.29.17", false, com.branevik.utils.pki.CertExtensions.subjectAltName(names.toArray(new byte[0][])));
		String csr = com.branevik.utils.pki.Pem.write("CERTIFICATE REQUEST", b.sign(kp.getPrivate(), sig));

		// The key waits in a p12 of its own; nothing in the site is touched.
		String pass = newPassword();
		String path = pendingPath(row.getProperty("name"));
		new File_S(TlsSync.folder() + "pending/").mkdirs();
		// A p12 with no certificate cannot be made, and a placeholder is left in
		// to be replaced when the real one comes back with the same key.
		java.security.cert.X509Certificate placeholder = SSLKeyManager.generateCert(
			"pending renewal of " + row.getProperty("name"), "", "", "", "", "", "", 400, kp.getPublic(), kp.getPrivate(), sig, "");
		java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("pending", kp.getPrivate(), pass.toCharArray(), new java.security.cert.Certificate[] { placeholder });
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ks.store(baos, pass.toCharArray());
		TlsSync.write(new File_S(path), baos.toByteArray());

		synchronized (TlsCommands.class) {
			row.put("pending_path", path);
			row.put("pending_password", ServerStatus.thisObj.common_code.encode_pass(pass, "DES"));
			row.put("pending_created", "" + System.currentTimeMillis());
			row.put("pending_csr", csr);
			java.util.Vector<Properties> v = new java.util.Vector<Properties>(TlsCertificates.rows());
			if (fresh) v.addElement(row);
			TlsCommands.saveRows(v);
		}
		String what = dn.length > 0 ? domains : cur.getSubjectX500Principal().getName();
		branevik.handlers.Log.log("SERVER", 0, "TLS: " + user
			+ (fresh ? " made a request for a new certificate " : " started the renewal of ") + row.getProperty("name")
			+ ": a new " + kp.getPrivate().getAlgorithm() + " key and its request (CSR) for " + what + ".");

		JSONObject o = new JSONObject();
		o.put("csr", csr);
		o.put("name", row.getProperty("name"));
		o.put("subject", cur != null && dn.length == 0 ? cur.getSubjectX500Principal().getName() : "CN=" + dn[0]);
		o.put("file", row.getProperty("name") + ".csr");
		return o;
	}

	// The same request again, for somebody whose browser closed.
	public static JSONObject csr(Properties request) throws Exception {
		Properties row = TlsCommands.found(request);
		if (row.getProperty("pending_csr", "").equals("")) throw new TlsCommands.Refused("renew", "No renewal of " + row.getProperty("name") + " is under way.");
		JSONObject o = new JSONObject();
		o.put("csr", row.getProperty("pending_csr"));
		o.put("file", row.getProperty("name") + ".csr");
		return o;
	}

	/**
	 * Gives up on a renewal: the pending key and its request are deleted.
	 */
	public static JSONObject cancel(Properties request, String user) throws Exception {
		Properties row = TlsCommands.found(request);
		synchronized (TlsCommands.class) {
			dropPending(row);
			TlsCommands.saveRows(new java.util.Vector<Properties>(TlsCertificates.rows()));
		}
		branevik.handlers.Log.log("SERVER", 0, "TLS: " + user + " cancelled the renewal of " + row.getProperty("name") + "; its pending key is deleted.");
		return new JSONObject();
	}

	static void dropPending(Properties row) {
		String p = row.getProperty("pending_path", "");
		if (!p.equals("")) new File_S(p).delete();
		row.remove("pending_path"); row.remove("pending_password");
		row.remove("pending_created"); row.remove("pending_csr");
	}

	/**
	 * A certificate being added can be the one asked of the certificate
	 * company: it finds the stored pending key that matches it.
	 */
	static Object[] pendingKeyFor(java.security.cert.X509Certificate c) {
		java.util.Vector<Properties> rows = TlsCertificates.rows();
		for (int x = 0; x < rows.size(); x++) {
			Properties r = rows.elementAt(x);
			if (r.getProperty("pending_path", "").equals("")) continue;
			try {
				String pass = ServerStatus.thisObj.common_code.decode_pass(r.getProperty("pending_password", ""));
				java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
				java.io.InputStream in = new FileInputStream(new File_S(r.getProperty("pending_path")));
				try { ks.load(in, pass.toCharArray()); } finally { in.close(); }
				java.security.PrivateKey k = (java.security.PrivateKey) ks.getKey("pending", pass.toCharArray());
				if (k != null && TlsKeystoreWatch.keyMatches(k, c) == null && sameKey(k, c))
					return new Object[] { k, r.getProperty("name") };
			} catch (Exception e) {
				branevik.handlers.Log.log("SERVER", 1, "TLS: the pending key of " + r.getProperty("name") + " could not be read: " + e);
			}
		}
		return null;
	}

}
