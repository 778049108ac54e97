package com.branevik.client;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.as2.As2Ids;
import com.branevik.as2core.as2.Mdn;
import com.branevik.as2core.cms.enveloped.DecryptionKey;
import com.branevik.as2core.cms.signed.DetachedSignature;
import com.branevik.as2core.cms.signed.SignOptions;
import com.branevik.as2core.crypto.CryptoPolicy;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.http.BodySource;
import com.branevik.as2core.http.Http11Client;
import com.branevik.as2core.http.HttpHeaders;
import com.branevik.as2core.http.HttpResponse;
import com.branevik.as2core.http.SocketSupplier;
import com.branevik.as2core.inbound.InboundProcessor;
import com.branevik.as2core.inbound.InboundResult;
import com.branevik.as2core.outbound.MdnMode;
import com.branevik.as2core.outbound.OutboundMessage;
import com.branevik.as2core.server.AsyncMdnPolicy;
import com.branevik.as2core.server.PartnerConfig;
import com.branevik.as2core.server.StationConfig;
import com.branevik.utils.fips.Fips;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

/**
 * The AS2 v1 engine: a file signed, compressed and encrypted as one MIME entity (createMessage), posted
 * with its AS2 headers (doPost), and its receipt read and checked. The layers, signature and receipt
 * parsing are the v2 engine's (as2core); v1 adds its own ciphers and its task settings.
 */
public class As2Msg {
	/** Receipts waiting for their task, by the Message-ID of the message they answer. */
	public static Properties mdnResponses = new Properties();

	/** The numbers of the task's as2SignType and as2EncryptType names. */
	public static Properties algorithmLookup = new Properties();

	static final DigestAlg[] DIGESTS = { null, DigestAlg.MD5, DigestAlg.SHA1, DigestAlg.SHA256, DigestAlg.SHA384, DigestAlg.SHA512 };

	/** The content cipher and key size of each encryption number; a size of -1 is the cipher's own. */
	static final Object[][] CIPHERS = { { "2", CMSAlgorithm.DES_EDE3_CBC, -1 }, { "3", CMSAlgorithm.RC2_CBC, 128 }, { "4", CMSAlgorithm.RC2_CBC, 40 }, { "5", CMSAlgorithm.RC2_CBC, 64 }, { "6", CMSAlgorithm.RC2_CBC, 128 },
			{ "8", CMSAlgorithm.AES128_CBC, -1 }, { "9", CMSAlgorithm.AES192_CBC, -1 }, { "10", CMSAlgorithm.AES256_CBC, -1 }, { "15", CMSAlgorithm.DES_CBC, -1 }, { "16", CMSAlgorithm.CAST5_CBC, 128 }, { "17", CMSAlgorithm.IDEA_CBC, -1 } };

	static final java.security.Provider BC = new org.bouncycastle.jce.provider.BouncyCastleProvider();

	static {
		String[] names = { "none", "0", "md5", "1", "sha1", "2", "sha-1", "2", "sha256", "3", "sha-256", "3", "sha384", "4", "sha-384", "4", "sha512", "5", "sha-512", "5", "3des", "2", "rc2", "3", "rc2_40", "4", "rc2_64", "5", "rc2_128", "6", "aes128", "8", "aes192", "9", "aes256", "10", "des", "15",
				"cast5", "16", "idea", "17" };
		for (int x = 0; x < names.length; x += 2)
			algorithmLookup.put(names[x], names[x + 1]);
	}

	/**
	 * The MIME entity to post: the file (a File or its bytes) compressed, signed with the key at
	 * signKeyAlias and encrypted for the certificate at encryptKeyAlias, as the numbers say (0 leaves a
	 * layer out). Its header lines come first; doPost sends them as HTTP headers. msgInfo gets "mic"
	 * ("base64, algorithm"), the MIC the receipt must return. A File gives a file, bytes give bytes.
	 */
	public Object createMessage(Properties msgInfo, Object file, boolean compress, int signType, String signKeystoreFormat, String signKeystorePath, String signKeystorePassword, String signKeyPassword, String signKeyAlias, int encryptType, String encryptKeystoreFormat,
			String encryptKeystorePath, String encryptKeystorePassword, String encryptKeyAlias, String fileName, Properties otherParams) throws Exception {
		File dir = Files.createTempDirectory("as2_").toFile();
		try {
		File payload = file instanceof File ? (File) file : new File(dir, "payload");
		if (!(file instanceof File))
			Files.write(payload.toPath(), (byte[]) file);
		DigestAlg digest = signType > 0 && signType < DIGESTS.length ? DIGESTS[signType] : null;
		PrivateKey key = null;
		X509Certificate cert = null;
		if (digest != null) {
			java.security.KeyStore ks = keyStore(signKeystoreFormat, signKeystorePath, signKeystorePassword);
			key = (PrivateKey) ks.getKey(signKeyAlias, signKeyPassword.toCharArray());
			cert = (X509Certificate) ks.getCertificate(signKeyAlias);
			if (key == null || cert == null)
				throw new IOException("The signing keystore has no key " + signKeyAlias + ".");
		}
		String type = otherParams == null ? null : otherParams.getProperty("content-type", otherParams.getProperty("Content-Type"));
		OutboundMessage m = OutboundMessage.build(new OutboundMessage.Request("", "", null, payload.toPath(), type == null ? "application/octet-stream" : type, fileName, key, cert, digest == null ? DigestAlg.SHA256 : digest, null, null, compress, MdnMode.NONE,
				false, null, null, null), dir.toPath());
		String headers = "";
		for (String h : new String[] { "Content-Type", "Content-Transfer-Encoding", "Content-Disposition" })
			if (m.headers().get(h) != null)
				headers += h + ": " + m.headers().get(h) + "\r\n";
		byte[] mic = m.mic();
		File body = m.file().toFile();
		if (encryptType > 1) {
			Object[] cipher = null;
			for (int x = 0; x < CIPHERS.length; x++)
				if (CIPHERS[x][0].equals("" + encryptType))
					cipher = CIPHERS[x];
			if (cipher == null)
				throw new IOException("Unknown AS2 encryption type " + encryptType + ".");
			X509Certificate to = (X509Certificate) keyStore(encryptKeystoreFormat, encryptKeystorePath, encryptKeystorePassword).getCertificate(encryptKeyAlias);
			if (to == null)
				throw new IOException("The encryption keystore has no certificate " + encryptKeyAlias + ".");
			// without a signature the receipt's MIC covers the entity that is encrypted
			if (digest == null) {
				InputStream in = entity(headers, body);
				try {
					mic = DetachedSignature.digest(in, m.micAlg());
				} finally {
					in.close();
				}
			}
			File encrypted = new File(dir, "encrypted");
			CMSEnvelopedDataStreamGenerator g = new CMSEnvelopedDataStreamGenerator();
			g.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(to));
			OutputStream fout = new FileOutputStream(encrypted);
			InputStream in = entity(headers, body);
			try {
				ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) cipher[1];
				OutputStream out = g.open(fout, ((Integer) cipher[2] < 0 ? new JceCMSContentEncryptorBuilder(oid) : new JceCMSContentEncryptorBuilder(oid, (Integer) cipher[2])).setProvider(BC).build());
				Common.copyStreams(in, out, true, true);
			} finally {
				in.close();
				fout.close();
			}
			headers = "Content-Type: application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m\r\nContent-Transfer-Encoding: binary\r\nContent-Disposition: attachment; filename=smime.p7m\r\n";
			body = encrypted;
		}
		msgInfo.put("mic", Base64.getEncoder().encodeToString(mic) + ", " + m.micAlg().micalg());
		msgInfo.put("mic_alg", m.micAlg().micalg());
		Object out = null;
		if (file instanceof File) {
			File_U f = new File_U(new File(dir, new File(fileName).getName() + ".as2").getPath());
			OutputStream o = new FileOutputStream(f);
			Common.copyStreams(entity(headers, body), o, true, true);
			out = f;
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Common.copyStreams(entity(headers, body), baos, true, true);
			out = baos.toByteArray();
		}
		File[] left = dir.listFiles();
		for (int x = 0; left != null && x < left.length; x++)
			if (!left[x].getName().endsWith(".as2"))
				left[x].delete();
		if (!(out instanceof File))
			dir.delete();
		return out;
		} catch (Exception e) {
			File[] f = dir.listFiles();
			for (int x = 0; f != null && x < f.length; x++)
				f[x].delete();
			dir.delete();
			throw e;
		}
	}

	/**
	 * Posts a message createMessage made to url, with the AS2 headers, and reads the receipt: the
	 * answer holds "oid" (the Message-ID sent) and "async", and for a synchronous receipt its
	 * fields (original-message-id, disposition, received-content-mic), its headers in lower case and
	 * the raw answer as mdn_http_response. A signed receipt must verify with the certificate at
	 * mdnKeyAlias of the encryption keystore. user and pass, or else the url's, log in with Basic.
	 */
	public Properties doPost(Socket sock, String user, String pass, boolean expect100, Object outData, String as2From, String as2To, String subject, String from, String url, String responseUrl, boolean async, String signKeystorePath, String signKeystorePassword,
			String signKeyPassword, boolean acceptAnyCert, String keystorePath, String keystorePass, String keyPass, String encryptKeystoreFormat, String encryptKeystorePath, String encryptKeystorePassword, String encryptKeyAlias, String mdnKeyAlias,
			Properties otherParams, String useDmz, String micAlgs, String mic) throws Exception {
		VRL vrl = new VRL(url);
		try {
			if (vrl.getProtocol().equalsIgnoreCase("https"))
				sock = tls(sock, vrl, acceptAnyCert, keystorePath, keystorePass, keyPass);
			// the entity's header lines go into the HTTP headers, the rest is the body
			long skip = 0;
			Vector lines = new Vector();
			InputStream in = outData instanceof File ? new FileInputStream((File) outData) : new ByteArrayInputStream((byte[]) outData);
			try {
				for (String line = line(in); !line.equals(""); line = line(in)) {
					lines.addElement(line);
					skip += line.length() + 2;
				}
			} finally {
				in.close();
			}
			// v1's ids name the two sides after the @, our AS2 name first (a password after -_- is left out)
			String id = "<AS2-" + System.currentTimeMillis() + "-" + Common.makeBoundary(3) + "@" + idPart(as2From) + "_" + idPart(as2To) + ">";
			HttpHeaders h = new HttpHeaders().set("AS2-Version", "1.2").set("AS2-From", As2Ids.quote(as2From)).set("AS2-To", As2Ids.quote(as2To)).set("Message-ID", id).set("Subject", subject).set("From", from)
					.set("Date", new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date())).set("MIME-Version", "1.0").set("Disposition-Notification-To", async ? responseUrl : from)
					.set("Disposition-Notification-Options", "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=" + micAlgs(micAlgs, mic));
			if (async)
				h.set("Receipt-Delivery-Option", responseUrl);
			for (int x = 0; x < lines.size(); x++) {
				String line = lines.elementAt(x).toString();
				h.set(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
			}
			Enumeration keys = otherParams == null ? new Vector().elements() : otherParams.keys();
			while (keys.hasMoreElements()) {
				String k = keys.nextElement().toString();
				if (!k.equalsIgnoreCase("content-type"))
					h.set(k, otherParams.getProperty(k));
			}
			if (user == null || user.equals("")) {
				user = vrl.getUsername();
				pass = vrl.getPassword();
			}
			if (user != null && !user.equals(""))
				h.set("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8)));
			final long offset = skip + 2;
			final Object data = outData;
			BodySource body = new BodySource() {
				public long length() {
					return (data instanceof File ? ((File) data).length() : ((byte[]) data).length) - offset;
				}

				public InputStream open() throws IOException {
					InputStream in = data instanceof File ? new FileInputStream((File) data) : new ByteArrayInputStream((byte[]) data);
					in.skipNBytes(offset);
					return in;
				}
			};
			URI u = new URI(url.indexOf("#") >= 0 ? url.substring(0, url.indexOf("#")) : url);
			String target = (u.getRawPath() == null || u.getRawPath().equals("") ? "/" : u.getRawPath()) + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
			HttpResponse r = new Http11Client(Http11Client.Options.defaults().withExpectContinue(expect100)).send(sock, "POST", vrl.getHost() + ":" + vrl.getPort(), target, h, body);
			if (r.status() < 200 || r.status() > 299)
				throw new IOException("AS2 POST to " + vrl.safe() + " answered " + r.status() + " " + r.reason());
			Properties mdnInfo = new Properties();
			mdnInfo.put("oid", id);
			mdnInfo.put("async", "" + async);
			if (!async) {
				X509Certificate partner = null;
				if (r.header("Content-Type") != null && r.header("Content-Type").toLowerCase().startsWith("multipart/signed")) {
					partner = (X509Certificate) keyStore(encryptKeystoreFormat, encryptKeystorePath, encryptKeystorePassword).getCertificate(mdnKeyAlias);
					if (partner == null)
						throw new IOException("The receipt is signed and the keystore has no certificate " + mdnKeyAlias + " to check it.");
				}
				readMdn(r.headers(), r.body(), partner, mdnInfo);
				mdnInfo.put("mdn_http_response", "HTTP/1.1 " + r.status() + " " + r.reason() + "\r\n" + new String(r.headers().toBytes(), StandardCharsets.ISO_8859_1) + "\r\n" + new String(r.body(), StandardCharsets.ISO_8859_1));
			}
			return mdnInfo;
		} finally {
			sock.close();
		}
	}

	/**
	 * A receipt's headers (in lower case) and fields (original-message-id, disposition,
	 * received-content-mic) into mdnInfo. A signed receipt must verify with partner.
	 */
	public static void readMdn(HttpHeaders headers, byte[] body, X509Certificate partner, Properties mdnInfo) throws IOException {
		Mdn.Read mdn;
		try {
			mdn = Mdn.read(headers, body, partner == null ? new Vector() : java.util.List.of(partner), false, CryptoPolicy.LEGACY);
		} catch (As2Exception e) {
			throw new IOException("The receipt was refused: " + e.getMessage(), e);
		}
		String[] lines = new String(headers.toBytes(), StandardCharsets.ISO_8859_1).split("\r\n");
		for (int x = 0; x < lines.length; x++)
			if (lines[x].indexOf(':') > 0)
				mdnInfo.put(lines[x].substring(0, lines[x].indexOf(':')).trim().toLowerCase(), lines[x].substring(lines[x].indexOf(':') + 1).trim());
		if (mdn.originalMessageId() != null)
			mdnInfo.put("original-message-id", mdn.originalMessageId());
		mdnInfo.put("disposition", mdn.disposition());
		if (mdn.mic() != null && mdn.micAlg() != null)
			mdnInfo.put("received-content-mic", Base64.getEncoder().encodeToString(mdn.mic()) + ", " + mdn.micAlg().micalg());
	}

	/**
	 * Unwraps a received message (its headers in lower case, and its body): decrypts it with key and
	 * cert, checks its signature with partner (a signed message needs one) and builds the receipt it
	 * asks for, signed with key when it asks for a signed one; null when it asks for none. info gets
	 * mic and mic_alg (what the receipt returns), as2_sig (verified, failed or unsigned),
	 * as2_signer_sha256 and as2_signer_cert, encryptType (its cipher's number) and, when it failed,
	 * as2_error; payloads get its files (name, type, data). A message that fails gets a failed receipt.
	 */
	public static Mdn.Built receive(Properties as2Info, byte[] body, PrivateKey key, X509Certificate cert, X509Certificate partner, Properties info, Vector payloads) throws Exception {
		String ours = As2Ids.parseLenient(as2Info.getProperty("as2-to", ""));
		if (ours.indexOf("-_-") >= 0)
			ours = ours.substring(0, ours.indexOf("-_-"));
		String theirs = As2Ids.parseLenient(as2Info.getProperty("as2-from", ""));
		HttpHeaders h = new HttpHeaders();
		for (Enumeration e = as2Info.keys(); e.hasMoreElements();) {
			String k = e.nextElement().toString();
			h.set(k, as2Info.getProperty(k));
		}
		File dir = Files.createTempDirectory("as2_in_").toFile();
		try {
			java.nio.file.Path b = Files.write(new File(dir, "body").toPath(), body);
			StationConfig station = new StationConfig("v1", ours, key == null ? null : java.util.List.of(new DecryptionKey(cert, key)), key, cert, null, System.getProperty("appname", "BraneVik"), ours);
			PartnerConfig p = new PartnerConfig("v1", theirs, partner == null ? null : java.util.List.of(partner), true, CryptoPolicy.LEGACY, false, false, Integer.MAX_VALUE, true, false, true, AsyncMdnPolicy.reject(), true, 200, null, true, false);
			InboundResult r = InboundProcessor.process(b, h, station, p, Integer.MAX_VALUE, dir.toPath());
			info.put("as2_sig", r.signed() ? "verified" : r.failure() == Failure.AUTHENTICATION_FAILED ? "failed" : "unsigned");
			if (r.signer() != null) {
				info.put("as2_signer_sha256", org.bouncycastle.util.encoders.Hex.toHexString(java.security.MessageDigest.getInstance("SHA-256").digest(r.signer().getEncoded())));
				info.put("as2_signer_cert", "-----BEGIN CERTIFICATE-----\r\n" + Base64.getMimeEncoder().encodeToString(r.signer().getEncoded()) + "\r\n-----END CERTIFICATE-----\r\n");
			}
			info.put("encryptType", r.envelope() == null ? "0" : algorithmLookup.getProperty(r.envelope().cipher().setting(), ""));
			if (!r.isSuccess())
				info.put("as2_error", "" + r.detail());
			// the MIC in the first algorithm the sender asks for that was computed, else the signature's
			String options = as2Info.getProperty("disposition-notification-options", "");
			DigestAlg alg = null;
			if (options.toLowerCase().indexOf("signed-receipt-micalg") >= 0) {
				String[] algs = options.substring(options.toLowerCase().indexOf("signed-receipt-micalg")).split("=", 2)[1].split(";")[0].split(",");
				for (int x = 0; x < algs.length && alg == null; x++)
					if (DigestAlg.fromName(algs[x]) != null && r.micDigests().containsKey(DigestAlg.fromName(algs[x])))
						alg = DigestAlg.fromName(algs[x]);
			}
			if (alg == null)
				alg = r.signerDigest() != null ? r.signerDigest() : DigestAlg.SHA256;
			byte[] mic = r.micDigests().get(alg);
			if (mic != null) {
				info.put("mic", Base64.getEncoder().encodeToString(mic) + ", " + alg.micalg());
				info.put("mic_alg", alg.micalg());
			}
			for (int x = 0; x < r.payloads().size(); x++) {
				Properties f = new Properties();
				f.put("name", r.payloads().get(x).fileName() == null ? "" : r.payloads().get(x).fileName());
				f.put("type", r.payloads().get(x).contentType());
				f.put("data", Files.readAllBytes(r.payloads().get(x).file()));
				payloads.addElement(f);
			}
			if (as2Info.getProperty("disposition-notification-to", "").equals(""))
				return null;
			boolean signed = key != null && options.toLowerCase().indexOf("pkcs7-signature") >= 0;
			return Mdn.build(ours, theirs, as2Info.getProperty("message-id", ""), r.failure(), r.detail(), mic, alg, signed ? key : null, cert, SignOptions.defaults(alg), System.getProperty("appname", "BraneVik"), ours, "1.2");
		} finally {
			File[] f = dir.listFiles();
			for (int x = 0; f != null && x < f.length; x++)
				f[x].delete();
			dir.delete();
		}
	}

	/** Posts a receipt to the url a message asked for it at, when asyncMdnTarget allows its address. */
	public static void postMdn(String url, Mdn.Built mdn) throws Exception {
		URI u = new URI(url);
		Socket sock = SocketSupplier.direct(null).connect(u, asyncMdnTarget(url), 30000);
		try {
			HttpResponse r = new Http11Client(Http11Client.Options.defaults().withExpectContinue(false)).send(sock, "POST", u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : ""),
					(u.getRawPath() == null || u.getRawPath().equals("") ? "/" : u.getRawPath()) + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery()), mdn.headers(), BodySource.of(mdn.body()));
			if (r.status() < 200 || r.status() > 299)
				throw new IOException("The receipt was refused at " + new VRL(url).safe() + ": " + r.status() + " " + r.reason());
		} finally {
			sock.close();
		}
	}

	/** An AS2 name as it may stand in a Message-ID: no password after -_-, letters, digits, dots and dashes. */
	static String idPart(String id) {
		id = id == null ? "" : id;
		if (id.indexOf("-_-") >= 0)
			id = id.substring(0, id.indexOf("-_-"));
		return id.replaceAll("[^A-Za-z0-9._\\-]", "");
	}

	/** The receipt MIC algorithms asked for: the message's own first, then the task's. */
	static String micAlgs(String micAlgs, String mic) {
		String own = mic == null || mic.indexOf(',') < 0 ? "" : mic.substring(mic.lastIndexOf(',') + 1).trim();
		String s = "optional" + (own.equals("") ? "" : ", " + own);
		String[] algs = (micAlgs == null ? "" : micAlgs).split(",");
		for (int x = 0; x < algs.length; x++)
			if (!algs[x].trim().equals("") && !algs[x].trim().equalsIgnoreCase("optional") && !algs[x].trim().equalsIgnoreCase(own))
				s += ", " + algs[x].trim();
		return s;
	}

	/**
	 * The address an asynchronous receipt for url may be posted to. An address inside this network (a
	 * private, loopback or link-local one) is refused unless crushmft.as2_async_mdn_allowed names its
	 * host or address (comma separated, or * for any).
	 */
	public static InetAddress asyncMdnTarget(String url) throws IOException {
		String host = new VRL(url).getHost();
		InetAddress a = InetAddress.getByName(host);
		byte[] b = a.getAddress();
		boolean internal = a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress() || a.isAnyLocalAddress() || a.isMulticastAddress() || (b.length == 16 && (b[0] & 0xfe) == 0xfc)
				|| (b.length == 4 && (b[0] & 0xff) == 100 && (b[1] & 0xc0) == 64);
		if (!internal)
			return a;
		String[] allowed = System.getProperty("crushmft.as2_async_mdn_allowed", "").split(",");
		for (int x = 0; x < allowed.length; x++) {
			String s = allowed[x].trim();
			if (s.equals("*") || s.equalsIgnoreCase(host) || s.equals(a.getHostAddress()))
				return a;
		}
		throw new IOException("An asynchronous receipt to " + host + " (" + a.getHostAddress() + ") is not allowed: the address is inside this network (as2_async_mdn_allowed).");
	}

	public static java.security.KeyStore keyStore(String format, String path, String password) throws Exception {
		java.security.KeyStore ks = Fips.keyStore(format == null || format.equals("") ? "JKS" : format);
		InputStream in = new FileInputStream(new File_S(path));
		try {
			ks.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		return ks;
	}

	/** The socket in TLS: the keystore's key as the client's certificate when one is given, any server certificate with acceptAnyCert, as TrustManagerCustom.context takes it. */
	static Socket tls(Socket sock, VRL vrl, boolean acceptAnyCert, String keystorePath, String keystorePass, String keyPass) throws Exception {
		KeyManager[] km = null;
		if (keystorePath != null && !keystorePath.equals("")) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore(keystorePath.toUpperCase().endsWith(".P12") || keystorePath.toUpperCase().endsWith(".PFX") ? "PKCS12" : "JKS", keystorePath, keystorePass), keyPass.toCharArray());
			km = kmf.getKeyManagers();
		}
		SSLContext sc = TrustManagerCustom.context("as2", vrl.getHost(), km, acceptAnyCert);
		SSLSocket ssl = (SSLSocket) sc.getSocketFactory().createSocket(sock, vrl.getHost(), vrl.getPort(), true);
		Common.configureSSLTLSSocket(ssl, System.getProperty("crushmft.tls_version_client", Common.DEFAULT_TLS_VERSION));
		if (!acceptAnyCert) {
			SSLParameters sp = ssl.getSSLParameters();
			sp.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(sp);
		}
		ssl.startHandshake();
		return ssl;
	}

	static InputStream entity(String headers, File body) throws IOException {
		return new SequenceInputStream(new ByteArrayInputStream((headers + "\r\n").getBytes(StandardCharsets.ISO_8859_1)), new FileInputStream(body));
	}

	/** One CRLF-ended header line, without its end. */
	static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
			if (c != '\r')
				b.write(c);
		return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
	}
}
