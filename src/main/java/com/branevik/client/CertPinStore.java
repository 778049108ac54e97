package com.branevik.client;

import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsKeyStores;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

public class CertPinStore {
	public static final String FILE_NAME = "cert_pins.txt";
	public static final int PER_CONNECTION_PINS = 1;

	// The header and help lines are written at the top of the file and skipped when it is read.
	static final String HEADER = "#BraneVik certificate pins v2"; // first line, exactly
	static final String[] HELP = {
	"#One line per scope|host. Remove a line to let that host pin the next certificate it presents; remove the file to reset every host.",
	"#Change exact=false to exact=true on a line to refuse automatic renewals for that host. fp= may list extra SHA-256 fingerprints to accept exactly.",
	"#A line trusted_ca|label|base64 (a CA certificate's PEM body on one line) trusts that CA for these links the way the JVM truststore is trusted.",
	"#The other fields are kept by BraneVik. A line that cannot be read blocks its host until it is fixed or removed.",
	"#A line scope|host|type=any accepts whatever certificate that host presents, unchecked and never pinned. Use it only for hosts where that risk is accepted."};

	static final int MAX_ENTRIES = 1000;
	static final int MAX_OLD = 15; // old certs kept per host
	static final int MAX_ANCHORS = 8;
	static final int MAX_EXTRA = 16;
	static final int HANDSHAKE_TIMEOUT = 30000;
	static final long LOG_THROTTLE = 60000L;
	static final long GRACE = 7 * 24 * 3600000L; // an old certificate is honored this long after replacement
	static final long SKEW = 3600000L; // clock skew forgiven on new certificates
	static final long TRUST_TTL = 3600000L; // how long the default TrustManager is reused
	static final String SERVER_AUTH = "1.3.6.1.5.5.7.3.1";
	static final String ANY_EKU = "2.5.29.37.0";
	static final String MS_TEMPLATE = "1.3.6.1.4.1.311.21.7"; // the AD certificate template extension
	static final String MS_TEMPLATE_NAME = "1.3.6.1.4.1.311.20.2"; // the AD certificate template name extension
	static final String TYPE_BUILTIN = "builtin";
	static final String TYPE_WEBPKI = "webpki";
	static final String TYPE_ANCHOR = "anchor";
	static final String TYPE_KEY = "key";
	static final String TYPE_ANY = "any"; // accepted unchecked, deliberately, by an administrator
	static final long ALERT_THROTTLE = 15 * 60 * 1000L; // one alert per certificate per host per this often

	static final int ACCEPT = 0; // connect, write nothing
	static final int RECORD = 1; // connect, write the next value
	static final int PIN = 2; // connect, pin the first certificate
	static final int REFUSE = 3; // do not connect

	static final Pattern SCOPE_OK = Pattern.compile("[a-z0-9_]{1,32}");
	static final Pattern HOST_OK = Pattern.compile("[a-z0-9._:%-]{1,255}");
	static final Pattern LABEL_OK = Pattern.compile("[a-z0-9._-]{1,64}"); // the second field of a trusted_ca line, a name for the CA and nothing else
	static final Pattern FINGERPRINT_OK = Pattern.compile("[0-9A-F]{64}");
	static final Pattern NUMBER_OK = Pattern.compile("[0-9]{1,19}");
	static final Pattern B64_OK = Pattern.compile("[A-Za-z0-9+/]+={0,2}");
	static final Pattern INFO_OK = Pattern.compile("[0-9A-Za-z:.-]{0,80}"); // sha256 and expires are display only
	static final Pattern IPV4 = Pattern.compile("[0-9]{1,3}(\\.[0-9]{1,3}){3}");
	static final Pattern IPV6 = Pattern.compile("[0-9a-f:.]*:[0-9a-f:.]*(%[a-z0-9._-]+)?");

	// SHA-256 of the public keys of the builtin certificates; the builtin keystore adds its own below.
	static final HashSet builtin_spki = new HashSet(Arrays.asList(new String[] { "46D4F4CF296BB788446C495FF26F3A774717E0DE57F8D2B4E4A41A0B267F5A6A", "4F5BD28A650BBA71449AD4203FE7A891434295DF7FDB284E89D8BAFBBBC7F4F1" }));
	static {
		try {
			// A missing resource, or one that cannot be read, leaves only the two listed keys as
			// builtin.
			InputStream in = CertPinStore.class.getResourceAsStream("/assets/builtin");
			if (in != null && Fips.on()) {
				try {
					// in FIPS mode the JKS is read through FipsKeyStores
					for (X509Certificate c : FipsKeyStores.jksCertificates(in)) {
						builtin_spki.add(sha256(c.getPublicKey().getEncoded()));
					}
				} finally {
					in.close();
				}
			} else if (in != null) {
				KeyStore ks = KeyStore.getInstance("JKS");
				try {
					ks.load(in, "branevik".toCharArray());
				} finally {
					in.close();
				}
				Enumeration aliases = ks.aliases();
				while (aliases.hasMoreElements()) {
					java.security.cert.Certificate c = ks.getCertificate(aliases.nextElement().toString());
					if (c != null) {
						builtin_spki.add(sha256(c.getPublicKey().getEncoded()));
					}
				}
			}
		} catch (Exception e) { // only the listed keys then count as builtin
		}
	}

	// guards pins, other_lines, trusted_cas and approved so they always describe one state of the file
	static final Object lock = new Object();
	static HashMap pins = new HashMap(); // scope|host -> Entry, for the parsed lines only
	static Vector other_lines = new Vector(); // raw lines this code never changes: comments, trusted_ca lines, lines that name no scope and host
	static Vector trusted_cas = new Vector(); // CAs trusted for these links, from trusted_ca lines
	static long file_modified = -1, file_length = -1; // what `pins` was read from
	static boolean file_existed = false, load_failed = false, unkeyed_lines = false;
	static String file_digest = null; // sha-256 of what `pins` was read from, compared right before the file is overwritten
	static final HashMap last_logged = new HashMap();
	static X509TrustManager default_tm = null; // cached default trust manager
	static long default_tm_time = 0;
	// fingerprint -> {names, time}: the names OUR certificates are trusted for
	static final HashMap own_names = new HashMap();
	static final HashMap last_alerted = new HashMap(); // scope|host|fingerprint -> when it was last alerted about
	// who is told when a certificate is refused
	public static volatile RefusalListener refusal_listener = null;
	// who decides whether a host the certificates cannot vouch for is trusted all the same
	public static volatile TrustOverride trust_override = null;
	// When set, a first certificate no CA vouches for is pinned only where the caller passes
	// first_pin or the first pin policy allows it for the scope.
	public static volatile boolean pin_accept_any = false;

	public static boolean firstPinNeedsOptIn() {
		return pin_accept_any;
	}

	// Per-kind opt-in: answers for a connection's scope whether a first certificate may be pinned.
	// No policy means no first pin is allowed.
	public static volatile FirstPinPolicy first_pin_policy = null;

	// who reports certificates that are known for a host, such as a cluster member's own
	public static volatile KnownCertificate known_certificate = null;

	public static boolean firstPinAllowed(String scope) {
		FirstPinPolicy f = first_pin_policy;
		// With no policy, or an empty scope, no first pin is allowed.
		if (f == null || scope == null || scope.equals(""))
			return false;
		try {
			return f.allows(scope);
		} catch (Throwable t) {
			Common.log("SERVER", 1, "CertPin:first pin policy failed:" + t);
			return false;
		}
	}

	// What to change so the refused connection works, for the refusal message.
	static String firstPinHowTo(String scope) {
		FirstPinPolicy f = first_pin_policy;
		if (f == null)
			return null;
		try {
			String how = f.howTo(scope);
			return (how == null || how.trim().equals("")) ? null : how.trim();
		} catch (Throwable t) {
			return null;
		}
	}

	// A policy that allows a first pin for the scopes in the comma separated list, read on every
	// call. switch_scopes lists every scope that has a switch; only those get a how-to.
	public static FirstPinPolicy scopeList(final Supplier list, final String switch_scopes) {
		return scopeList(list, switch_scopes, null);
	}

	// names holds scope=label lines, to name the switch to turn on in the refusal
	public static FirstPinPolicy scopeList(final Supplier list, final String switch_scopes,
			final Supplier names) {
		return new FirstPinPolicy() {
			@Override
			public boolean allows(String scope) {
				// Commas are added at both ends so only whole entries match. For example, "sftp,
				// ftps" becomes ",sftp,ftps," and allows ftps but not ftp.
				return ("," + readList(list).replace(" ", "") + ",")
						.indexOf("," + scope + ",") >= 0;
			}

			@Override
			public String howTo(String scope) {
				// A scope with no switch gets null, and the refusal falls back to the generic
				// sentence.
				if (("," + switch_scopes + ",").indexOf("," + scope + ",") < 0)
					return null; // no switch for this kind of link
				String name = switchName(names == null ? "" : readList(names), scope);
				if (name != null)
					return "turn on \"" + name + "\" under Pin Certificates On (the server's "
						+ "Encryption > Cert Pins), and the first certificate is pinned and must not change";
				return "turn on the switch for this kind of link under Pin Certificates On "
					+ "(the server's Encryption > Cert Pins), and the first certificate is pinned and must not change";
			}
		};
	}

	// The label of the switch for this scope, from the first scope=label line. A label that is
	// empty, too long or has other characters gives null, and the caller uses the generic sentence.
	static String switchName(String lines, String scope) {
		String[] all = lines.split("\n");
		for (int x = 0; x < all.length; x++) {
			String l = all[x].trim();
			if (!l.startsWith(scope + "="))
				continue;
			String name = l.substring(scope.length() + 1).trim();
			if (name.equals("") || name.length() > 80
					|| !name.matches("[A-Za-z0-9 ()/.,_-]+"))
				return null;
			return name;
		}
		return null;
	}

	// A link's own 'accept any certificate' setting counts only while first pins need no opt-in.
	public static boolean acceptsAny(boolean accept_any) {
		// While pin_accept_any is set, a link's own accept-any setting is ignored.
		return accept_any && !pin_accept_any;
	}

	public static TrustOverride domainList(final Supplier list) {
		return new TrustOverride() {
			@Override
			public boolean trusted(String scope, String host) {
				// read on every call: the administrator edits it on the page
				return inDomainList(readList(list), host);
			}

			@Override
			public String notTrusted(String scope, String host) {
				return domainListNote(readList(list), host);
			}
		};
	}

	static String readList(Supplier list) {
		try {
			Object o = list == null ? null : list.get();
			return o == null ? "" : o.toString().trim();
		} catch (Throwable t) {
			return "";
		}
	}

	// exact hosts, or ones matched by a pattern entry
	public static boolean inDomainList(String list, String host) {
		// The host loses its brackets and trailing dots so it compares like the list entries.
		host = listHost(host);
		if (list == null || list.trim().equals("") || host.equals(""))
			return false;
		String[] entries = list.split(",");
		for (int x = 0; x < entries.length; x++) {
			String entry = listHost(entries[x]);
			if (entry.equals(""))
				continue;
			if (entry.equals(host) || Common.do_search(entry, host, false, 0))
				return true;
		}
		return false;
	}

	// Says that a host is not in the list and how to add it, or null when the list is empty or covers it.
	public static String domainListNote(String list, String host) {
		String shown = list == null ? "" : list.trim();
		host = listHost(host);
		if (shown.equals("") || host.equals("") || inDomainList(shown, host))
			return null;
		// Only the list shown in the message is cut to 200 characters; matching always uses the
		// whole list.
		if (shown.length() > 200)
			shown = shown.substring(0, 200) + "...";
		// the list is matched against the address this connection dials, never against the names a
		// certificate carries
		return host + " is not in cert_pin_trusted_domains ("
			+ shown + "), which is matched against the host this link connects to, not the names in its certificate. "
			+ "Add " + host + " there to accept whatever certificate it presents.";
	}

	static String listHost(String host) {
		if (host == null)
			return "";
		host = host.trim().toLowerCase(Locale.ROOT);
		if (host.startsWith("[") && host.endsWith("]"))
			host = host.substring(1, host.length() - 1);
		while (host.endsWith("."))
			host = host.substring(0, host.length() - 1);
		return host;
	}

	static boolean knownCertificate(String scope, String host, String sha256) {
		KnownCertificate k = known_certificate;
		if (k == null)
			return false;
		try {
			return k.known(scope, host, sha256);
		} catch (Throwable t) {
			Common.log("SERVER", 1, "CertPin:known certificate check failed:" + t);
			return false;
		}
	}

	static boolean overridden(String scope, String host) {
		TrustOverride o = trust_override;
		if (o == null)
			return false;
		try {
			return o.trusted(scope, host);
		} catch (Throwable t) {
			Common.log("SERVER", 1, "CertPin:trust override failed:" + t);
			return false;
		}
	}

	static String overrideNote(String scope, String host) {
		TrustOverride o = trust_override;
		if (o == null)
			return "";
		try {
			String note = o.notTrusted(scope, host);
			return (note == null || note.trim().equals("")) ? "" : " " + note.trim();
		} catch (Throwable t) {
			return "";
		}
	}

	// Tells the refusal listener about a refusal, at most once per certificate per host per
	// ALERT_THROTTLE, so a refused host that keeps connecting does not flood it.
	static void notifyRefused(String key, Peer p, String msg) {
		RefusalListener l = refusal_listener;
		if (l == null)
			return;
		try {
			String fp = (p != null && p.fp != null) ? p.fp : "";
			long now = System.currentTimeMillis();
			synchronized (last_alerted) {
				// The throttle key includes the fingerprint, so a different certificate from the
				// same host alerts at once.
				Long last = (Long) last_alerted.get(key + "|" + fp);
				if (last != null && now - last.longValue() < ALERT_THROTTLE)
					return;
				// Past 1000 keys every throttle is forgotten at once, which bounds memory at the
				// cost of a burst of repeat alerts.
				if (last_alerted.size() > 1000)
					last_alerted.clear();
				last_alerted.put(key + "|" + fp, now);
			}
			int bar = key.indexOf('|');
			Properties info = new Properties();
			info.put("alert_type", "cert_pin");
			info.put("alert_sub_type", clean(bar < 0 ? key : key.substring(0, bar)));
			info.put("alert_msg", clean(msg == null ? "" : msg, 2000));
			info.put("cert_pin_key", clean(key));
			info.put("cert_pin_scope", clean(bar < 0 ? key : key.substring(0, bar)));
			info.put("cert_pin_host", clean(bar < 0 ? "" : key.substring(bar + 1)));
			info.put("cert_pin_sha256", fp);
			info.put("cert_pin_subject", (p != null && p.leaf != null) ? subject(p.leaf) : "");
			info.put("cert_pin_issuer", (p != null && p.leaf != null) ? issuer(p.leaf) : "");
			info.put("cert_pin_valid", (p != null && p.leaf != null)
				? day(p.leaf.getNotBefore()) + " to " + day(p.leaf.getNotAfter()) : "");
			info.put("cert_pin_file", clean(path()));
			l.refused(info);
		} catch (Throwable t) {
			Common.log("SERVER", 1, "CertPin:refusal alert failed:" + t);
		}
	}

	// receives the details of a refused certificate
	public static interface RefusalListener {
		void refused(Properties info);
	}

	// says a host is trusted without any check
	public static interface TrustOverride {
		boolean trusted(String scope, String host);

		// why a host is not trusted, for the refusal message, or null
		String notTrusted(String scope, String host);
	}

	public static interface FirstPinPolicy {
		// is this a kind of link where a first certificate is accepted and pinned?
		boolean allows(String scope);

		// the change that makes the connection work, for the refusal message, or null
		String howTo(String scope);
	}

	public static interface KnownCertificate {
		boolean known(String scope, String host, String sha256);
	}

	static class Entry {
		String type = TYPE_KEY;
		boolean exact = false; // exact=true refuses automatic renewals
		long pinned = 0, floor = 0; // ms; a renewal issued before floor is refused
		X509Certificate current = null;
		String current_fp = null;
		Vector old = new Vector(); // Old
		Vector anchors = new Vector(); // X509Certificate, the CA(s) a TYPE_ANCHOR host renews from
		LinkedHashSet extra = new LinkedHashSet(); // extra SHA-256 fingerprints accepted exactly
		boolean unreadable = false;
		Vector raw_lines = new Vector(); // the lines read for this pin, written back verbatim while unreadable
		String line = null; // the formatted line, cached

		/**
		 * An old certificate is honored up to and including its until time.
		 */
		boolean matches(String fp, long now) {
			if (fp.equals(current_fp) || extra.contains(fp))
				return true;
			for (int x = 0; x < old.size(); x++) {
				Old o = (Old)old.elementAt(x);
				if (o.fp.equals(fp) && now <= o.until)
					return true;
			}
			return false;
		}

		// a copy to change without touching the loaded entry
		Entry copy() {
			Entry n = new Entry();
			n.type = type;
			n.exact = exact;
			n.pinned = pinned;
			n.floor = floor;
			n.current = current;
			n.current_fp = current_fp;
			n.old.addAll(old);
			n.anchors.addAll(anchors);
			n.extra.addAll(extra);
			return n;
		}
	}

	static class Old {
		X509Certificate cert;
		String fp;
		long until;
	}

	static class Peer {
		X509Certificate[] chain;
		X509Certificate leaf;
		String fp, spki;
		boolean builtin;
		String auth_type;
	}

	static class Decision {
		int action;
		Entry next;
		String msg; // the reason, whatever the outcome

		Decision(int action, Entry next, String msg) {
			this.action = action;
			this.next = next;
			this.msg = msg;
		}
	}

	/**
	 * Connect to a URL and, for HTTPS, verify its certificate against the pin, pinning on first contact.
	 *
	 * @param verify_names extra names besides the dialed host that a CA-vouched certificate may name
	 */
	public static Socket getSockVRLPinned(VRL u,String scope,String[] verify_names,boolean allow_ca_renewal) throws Exception{
		return getSockVRLPinned(u,scope,verify_names,allow_ca_renewal,false);
	}

	// first_pin lets a first certificate no CA vouches for be pinned on this link.
	public static Socket getSockVRLPinned(VRL u,String scope,String[] verify_names,boolean allow_ca_renewal,boolean first_pin) throws Exception{
		int port=u.getPort();
		if(u.getProtocol().equalsIgnoreCase("HTTP") && port<0)
			port=80;
		if(u.getProtocol().equalsIgnoreCase("HTTPS") && port<0)
			port=443;
		if(u.getProtocol().equalsIgnoreCase("FTP") && port<0)
			port=21;
		Socket sock=new Socket(u.getHost(), port);
		if(u.getProtocol().equalsIgnoreCase("HTTPS")){
			try{
				SSLContext sc=SSLContext.getInstance("TLS");
				sc.init(null, new TrustManager[] { new TrustManagerCustom() }, new java.security.SecureRandom());
				sock=(SSLSocket)sc.getSocketFactory().createSocket(sock, u.getHost(), port, true);
				Common.configureSSLTLSSocket(sock, System.getProperty("crushmft.tls_version_client", Common.DEFAULT_TLS_VERSION));
				((SSLSocket)sock).setUseClientMode(true);
				// When an IP address is dialed, send the first usable verify name as SNI.
				String dialed=CertPinStore.normalizeHost(u.getHost());
				// SNI is only set when an IP literal is dialed. Wildcards, IPs and names
				// SNIHostName rejects are skipped, and with no usable name none is sent.
				String sni=(dialed!=null && isIpLiteral(dialed))?sniName(verify_names):null;
				if(sni!=null){
					SSLParameters sp=((SSLSocket)sock).getSSLParameters();
					java.util.List server_names=new ArrayList();
					server_names.add(new SNIHostName(sni));
					sp.setServerNames(server_names);
					((SSLSocket)sock).setSSLParameters(sp);
				}
			}catch(Exception e){
				// A socket whose TLS setup fails is closed before the error is passed on.
				close(sock);
				throw e;
			}
			// This performs the handshake, so the socket is returned already checked or already
			// closed.
			verifyOrPin(scope, u.getHost(), verify_names, allow_ca_renewal, sock, null, first_pin);
		}
		return sock;
	}

	// A socket that is not TLS is left alone; a TLS socket is handshaken and checked, and closed
	// when its certificate is refused.
	public static void verifyOrPin(String scope,String host,Socket sock) throws IOException{
		verifyOrPin(scope,host,null,false,sock);
	}

	public static void verifyOrPin(String scope,String host,Socket sock,boolean first_pin) throws IOException{
		verifyOrPin(scope,host,null,false,sock,null,first_pin);
	}

	public static void verifyOrPin(String scope,String host,String[] verify_names,boolean allow_ca_renewal,Socket sock) throws IOException{
		verifyOrPin(scope,host,verify_names,allow_ca_renewal,sock,null);
	}

	// ask carries the link's per-connection options (pin_cert_sha256, pin_cert_ca_only,
	// pin_cert_mode, cert_accept_sha256) and receives the certificate details when the user is asked.
	public static void verifyOrPin(String scope,String host,String[] verify_names,boolean allow_ca_renewal,Socket sock,Properties ask) throws IOException{
		verifyOrPin(scope,host,verify_names,allow_ca_renewal,sock,ask,false);
	}

	public static void verifyOrPin(String scope,String host,String[] verify_names,boolean allow_ca_renewal,Socket sock,Properties ask,boolean first_pin) throws IOException{
		if(!(sock instanceof SSLSocket))
			return;
		SSLSocket ssl=(SSLSocket)sock;
		try{
			try{
				checkScopeAndHost(scope, host);
			}catch(CertPinException e){
				notifyRefused(scope+"|"+host, null, e.getMessage()); // a refusal of the host itself, before any certificate
				throw e;
			}
			handshake(ssl);
			SSLSession session=ssl.getSession();
			// A per-connection fingerprint takes precedence over the file and over
			// pin_cert_ca_only. Nothing is written either way.
			String exact=ask==null?"":ask.getProperty("pin_cert_sha256","").trim(); // what THIS connection requires, not the file
			if(!exact.equals("")){
				exactPin(scope+"|"+host, x509Chain(session.getPeerCertificates()), exact);
				return;
			}
			if(ask!=null && ask.getProperty("pin_cert_ca_only","false").equalsIgnoreCase("true")){
				// Any certificate a trusted CA issued for the host connected to. No file is written.
				caOnly(scope+"|"+host, ssl, x509Chain(session.getPeerCertificates()), authType(session));
				return;
			}
			verifyOrPinChain(scope, host, verify_names, allow_ca_renewal,
				x509Chain(session.getPeerCertificates()), authType(session), ask, null, first_pin);
		}catch(IOException e){
			close(sock);
			throw e;
		}catch(Exception e){
			close(sock);
			throw new CertPinException("CertPin:certificate check for "+scope+"|"+host+" failed, connection refused:"+e);
		}
	}

	// Accepts only a leaf certificate whose SHA-256 is in the comma separated list wanted, and
	// writes no line.
	static void exactPin(String key, X509Certificate[] presented, String wanted) throws Exception{
		if(presented==null || presented.length==0)
			throw new CertPinException("CertPin:"+clean(key)+" sent no X.509 certificate, connection refused.");
		String fp=normalizeFp(sha256(presented[0].getEncoded()));
		String[] wants=wanted.split(",");
		// Blank entries are skipped, so a value of only commas accepts nothing. Colons and spaces
		// in an entry are ignored.
		for(int x=0;x<wants.length;x++)
			if(!wants[x].trim().equals("") && normalizeFp(wants[x]).equals(fp))
				return;
		String msg="CertPin:"+clean(key)+" presented the certificate SHA-256 "+fp+
			", not the one this connection requires (pin_cert_sha256), connection refused.";
		notifyRefused(key, null, msg);
		throw new CertPinException(msg);
	}

	// Accepts any certificate a CA of the JVM truststore issued for the host the socket is
	// connected to, checked with HTTPS endpoint identification.
	static void caOnly(String key, SSLSocket ssl, X509Certificate[] chain, String auth_type) throws Exception{
		if(chain==null || chain.length==0)
			throw new CertPinException("CertPin:"+clean(key)+" sent no X.509 certificate, connection refused.");
		TrustManagerFactory tmf=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore)null);
		SSLParameters sp=ssl.getSSLParameters();
		// This is set on the socket as well; the host name is matched below against the host the
		// socket is connected to, since the handshake has already finished.
		sp.setEndpointIdentificationAlgorithm("HTTPS");
		ssl.setSSLParameters(sp);
		for(TrustManager t:tmf.getTrustManagers())
			if(t instanceof X509ExtendedTrustManager){
				try{
					((X509ExtendedTrustManager)t).checkServerTrusted(chain, auth_type==null?"UNKNOWN":auth_type);
					String dialed=key.substring(key.indexOf('|')+1);
					if(!safeHostMatches(chain[0], normalizeHost(dialed)))
						throw new CertificateException("the certificate does not name "+dialed);
					return;
				}catch(CertificateException e){
					String msg="CertPin:"+clean(key)+" presented a certificate no trusted CA issued for "+
						"this host (pin_cert_ca_only), connection refused: "+clean(String.valueOf(e.getMessage()),300)+
						" (sha256 "+normalizeFp(sha256(chain[0].getEncoded()))+")";
					notifyRefused(key, null, msg);
					throw new CertPinException(msg);
				}
			}
		throw new CertPinException("CertPin:"+clean(key)+": this JVM has no X509ExtendedTrustManager, connection refused.");
	}

	static String normalizeFp(String s){
		return s.replace(":","").replace(" ","").trim().toUpperCase();
	}

	// Checks the scope and host before anything else, and returns the normalized host.
	static String checkScopeAndHost(String scope, String host) throws CertPinException{
		if(scope==null || !SCOPE_OK.matcher(scope).matches())
			throw new CertPinException("CertPin:invalid scope "+clean(scope));
		String h=normalizeHost(host);
		if(h==null)
			throw new CertPinException("CertPin:the host name '"+clean(host)+"' cannot be pinned, connection refused.");
		return h;
	}

	public static void verifyOrPinChain(String scope,String host,String[] verify_names,boolean allow_ca_renewal,X509Certificate[] presented,String auth_type) throws IOException{
		verifyOrPinChain(scope,host,verify_names,allow_ca_renewal,presented,auth_type,null);
	}

	public static void verifyOrPinChain(String scope,String host,String[] verify_names,boolean allow_ca_renewal,X509Certificate[] presented,String auth_type,boolean first_pin) throws IOException{
		verifyOrPinChain(scope,host,verify_names,allow_ca_renewal,presented,auth_type,null,null,first_pin);
	}

	/** An SSLSocketFactory whose context verifies through this store. */
	public static SSLSocketFactory pinningSocketFactory(String scope, String host) throws Exception{
		return pinningSocketFactory(scope,host,false);
	}

	public static SSLSocketFactory pinningSocketFactory(String scope, String host,boolean first_pin) throws Exception{
		return pinningContext(scope,host,null,null,first_pin).getSocketFactory();
	}

	/**
	 * Same, but a host with no pin whose certificate no CA vouches for is pinned only when its key
	 * hash starts with first_key; see verifyOrPinChainFirstKey.
	 */
	public static SSLSocketFactory pinningSocketFactory(String scope, String host,String first_key) throws Exception{
		return pinningContext(scope,host,first_key,null,false).getSocketFactory();
	}

	/**
	 * A factory that applies the certificate policy for whatever host is dialed, so each socket is
	 * checked under the pin of the host it actually connects to.
	 */
	public static SSLSocketFactory pinningSocketFactoryAnyHost(String scope, KeyManager[] key_managers){
		return new SSLSocketFactory(){
			// Each socket gets its own context for the host it dials, so the pin checked is always
			// that host's.
			SSLSocketFactory forHost(String host) throws IOException{
				try{
					return pinningContext(scope,host,null,key_managers,false).getSocketFactory();
				}catch(IOException e){
					throw e;
				}catch(Exception e){
					throw new IOException(e);
				}
			}

			@Override
			public Socket createSocket(){
				return new Socket();
			}

			@Override
			public Socket createSocket(Socket s,String host,int port,boolean auto_close) throws IOException{
				return forHost(host).createSocket(s,host,port,auto_close);
			}

			@Override
			public Socket createSocket(String host,int port) throws IOException{
				return forHost(host).createSocket(host,port);
			}

			@Override
			public Socket createSocket(String host,int port,java.net.InetAddress local,int local_port) throws IOException{
				return forHost(host).createSocket(host,port,local,local_port);
			}

			@Override
			public Socket createSocket(java.net.InetAddress host,int port) throws IOException{
				// An InetAddress is checked under its textual address, not any name it was
				// resolved from.
				return forHost(host.getHostAddress()).createSocket(host,port);
			}

			@Override
			public Socket createSocket(java.net.InetAddress host,int port,java.net.InetAddress local,int local_port) throws IOException{
				return forHost(host.getHostAddress()).createSocket(host,port,local,local_port);
			}

			@Override
			public String[] getDefaultCipherSuites(){
				return ((SSLSocketFactory)SSLSocketFactory.getDefault()).getDefaultCipherSuites();
			}

			@Override
			public String[] getSupportedCipherSuites(){
				return ((SSLSocketFactory)SSLSocketFactory.getDefault()).getSupportedCipherSuites();
			}
		};
	}

	// Makes an HttpsURLConnection verify through this store for the host it dials.
	public static void pinHttps(java.net.URLConnection c, String scope){
		if(!(c instanceof HttpsURLConnection))
			return;
		HttpsURLConnection h=(HttpsURLConnection)c;
		h.setSSLSocketFactory(pinningSocketFactoryAnyHost(scope,null));
		h.setHostnameVerifier(new HostnameVerifier(){
			public boolean verify(String name,SSLSession session){
				return true; // the pin IS the identity check
			}
		});
	}

	static SSLContext pinningContext(final String scope, final String host,final String first_key,KeyManager[] key_managers,final boolean first_pin) throws Exception{
		SSLContext ctx=SSLContext.getInstance("TLS");
		ctx.init(key_managers, new TrustManager[] { new X509ExtendedTrustManager(){
			void check(X509Certificate[] chain,String auth_type) throws CertificateException{
				try{
					if(first_key!=null)
						verifyOrPinChainFirstKey(scope, host, chain, auth_type, first_key);
					else
						verifyOrPinChain(scope, host, null, true, chain, auth_type, first_pin);
				}catch(IOException e){
					throw new CertificateException(e.getMessage(), e);
				}
			}
			public void checkServerTrusted(X509Certificate[] chain, String auth_type) throws CertificateException{ check(chain,auth_type); }
			public void checkServerTrusted(X509Certificate[] chain, String auth_type, Socket s) throws CertificateException{ check(chain,auth_type); }
			public void checkServerTrusted(X509Certificate[] chain, String auth_type, SSLEngine e) throws CertificateException{ check(chain,auth_type); }
			// This context is for clients only, so a client certificate is never accepted.
			public void checkClientTrusted(X509Certificate[] chain, String auth_type) throws CertificateException{ throw new CertificateException("a client certificate is never checked here"); }
			public void checkClientTrusted(X509Certificate[] chain, String auth_type, Socket s) throws CertificateException{ checkClientTrusted(chain,auth_type); }
			public void checkClientTrusted(X509Certificate[] chain, String auth_type, SSLEngine e) throws CertificateException{ checkClientTrusted(chain,auth_type); }
			public X509Certificate[] getAcceptedIssuers(){ return new X509Certificate[0]; }
		} }, new java.security.SecureRandom());
		return ctx;
	}

	static final HashMap approved = new HashMap(); // scope|host -> fingerprint the user accepted for it

	// Accept one specific certificate for one host the next time it is asked about. Kept in
	// memory only. replace removes the host's pin first.
	public static void trustFingerprint(final String scope,final String host,final String sha256,final boolean replace) throws Exception{
		final String h=checkScopeAndHost(scope, host); // the key stored must be the one entries are matched on
		if(replace)
			forget(scope, host);
		synchronized(lock){ approved.put(scope+"|"+h, sha256.toUpperCase()); }
	}

	/** Remove one line, so the host pins its next certificate. */
	public static void forget(String scope,String host) throws Exception{
		String key=scope+"|"+CertPinStore.checkScopeAndHost(scope, host);
		synchronized(lock){
			reloadIfChanged();
			// A host with no line, or one the file no longer has, is a no-op and writes nothing.
			if(!pins.containsKey(key))
				return;
			// The file is written before the in-memory map is replaced, so a failed write keeps
			// the removed line.
			HashMap next=new HashMap(pins);
			next.remove(key);
			write(next, other_lines);
			pins=next;
		}
		Common.log("SERVER", 0, "CertPin:"+key+" was removed by the user.");
	}

	/** The pins of one scope, for display. */
	public static JSONArray listScope(String scope){
		JSONArray a=new JSONArray();
		synchronized(lock){
			reloadIfChanged();
			for(Object k:pins.keySet()){
				String key=""+k;
				if(!key.startsWith(scope+"|"))
					continue;
				Entry e=(Entry)pins.get(key);
				JSONObject o=new JSONObject();
				o.put("host", key.substring(scope.length()+1));
				o.put("sha256", e.current_fp==null?"":e.current_fp);
				o.put("type", e.type);
				o.put("pinned", e.pinned);
				if(e.current!=null){
					o.put("subject", subject(e.current));
					o.put("issuer", issuer(e.current));
					o.put("not_after", e.current.getNotAfter().getTime());
				}
				o.put("unreadable", e.unreadable);
				a.add(o);
			}
		}
		return a;
	}

	// Everything about the certificate that the user needs in order to make their decision,
	// including why it could not be verified. Names and dates only - the raw certificate never leaves the store.
	static void askDetails(Properties ask,String problem,String host,Peer p,String old_fp,Vector cas){
		try{
			long now=System.currentTimeMillis();
			ask.put("cert_problem", problem);
			ask.put("cert_host", host);
			ask.put("cert_sha256", p.fp);
			ask.put("cert_subject", subject(p.leaf));
			ask.put("cert_issuer", issuer(p.leaf));
			ask.put("cert_not_before", ""+p.leaf.getNotBefore().getTime());
			ask.put("cert_not_after", ""+p.leaf.getNotAfter().getTime());
			ask.put("cert_old_sha256", old_fp==null?"":old_fp);

			// The names it is actually for, so the user can see what they are about to trust.
			String names="";
			try{
				Collection sans=p.leaf.getSubjectAlternativeNames();
				if(sans!=null)
					for(Iterator it=sans.iterator();it.hasNext();){
						List l=(List)it.next();
						if(l.size()>1)
							names+=(names.equals("")?"":", ")+l.get(1);
					}
			}catch(Exception e){}
			ask.put("cert_names", names);

			boolean trusted=chainTrusted(p.chain, p.auth_type, cas, now);
			String reason;
			if(now>p.leaf.getNotAfter().getTime())
				reason="expired";
			else if(now<p.leaf.getNotBefore().getTime())
				reason="not_yet_valid";
			else if(trusted)
				reason="wrong_name"; // a CA vouches for it, just not for this host
			else if(p.leaf.getSubjectX500Principal().equals(p.leaf.getIssuerX500Principal()))
				reason="self_signed";
			else
				reason="unknown_ca";
			if(problem.equals("changed"))
				reason="changed";
			ask.put("cert_reason", reason);
		}catch(Exception e){
			Common.log("SERVER", 1, e);
		}
	}

	public static void verifyOrPinChain(String scope,String host,String[] verify_names,boolean allow_ca_renewal,X509Certificate[] presented,String auth_type,Properties ask) throws IOException{
		verifyOrPinChain(scope,host,verify_names,allow_ca_renewal,presented,auth_type,ask,null,false);
	}

	/**
	 * Same rules as a brand new pin (a certificate any trusted CA vouches for is trusted), except
	 * that a first certificate no CA vouches for is pinned only when the SHA-256 of its key starts
	 * with first_key (at least 32 characters). An empty first_key pins nothing.
	 */
	public static void verifyOrPinChainFirstKey(String scope,String host,X509Certificate[] presented,String auth_type,String first_key) throws IOException{
		// A null first_key becomes empty, which firstKeyMatches never accepts, so no first pin is
		// ever taken this way.
		verifyOrPinChain(scope,host,null,true,presented,auth_type,null,first_key==null?"":first_key.trim(),false);
	}

	static boolean firstKeyMatches(String spki,String first_key){
		// At least 32 hex characters, half a SHA-256, and compared without regard to case.
		if(spki==null || first_key==null || first_key.length()<32)
			return false;
		return spki.toUpperCase().startsWith(first_key.toUpperCase());
	}

	static void verifyOrPinChain(String scope,String host,String[] verify_names,boolean allow_ca_renewal,X509Certificate[] presented,String auth_type,Properties ask,String first_key,boolean first_pin) throws IOException{
		// The user is asked only when the link's pin_cert_mode is ask.
		if(ask!=null && !"ask".equalsIgnoreCase(ask.getProperty("pin_cert_mode","")))
			ask=null;

		if(ask!=null){
			// Never let a stale attempt's details describe this one.
			String[] keys={"cert_problem","cert_host","cert_sha256","cert_subject","cert_issuer",
				"cert_not_before","cert_not_after","cert_old_sha256","cert_names","cert_reason"};
			for(int x=0;x<keys.length;x++)
				ask.remove(keys[x]);
		}

		// The key names the raw host until the host has been checked.
		String key=scope+"|"+host, h;
		Peer p=null;
		boolean asking=false;
		try{
			h=checkScopeAndHost(scope, host);
			key=scope+"|"+h;

			p=new Peer();
			p.chain=presented;
			if(p.chain==null || p.chain.length==0)
				throw new CertPinException("CertPin:"+key+" sent no X.509 certificate, connection refused.");
			p.leaf=p.chain[0];

			p.fp=sha256(p.leaf.getEncoded());
			p.spki=sha256(p.leaf.getPublicKey().getEncoded());
			p.builtin=builtin_spki.contains(p.spki);
			p.auth_type=(auth_type==null?"UNKNOWN":auth_type);

			String[] names=normalizeNames(verify_names);

			// The trusted domains are checked before the file is read, so such a host is never
			// pinned and never refused, and the file being unreadable does not matter.
			if(overridden(scope, h)){
				logThrottled(key+"|trusted","CertPin:"+h+" is in the always trusted domains, so the "
					+"certificate of "+key+" is accepted without any check and without "+path()
					+" (sha256 "+p.fp+", subject "+subject(p.leaf)+", issuer "+issuer(p.leaf)+").");
				return;
			}
			// A certificate a cluster member reports as its own is accepted exactly, without a line.
			if(knownCertificate(scope, h, p.fp)){
				logThrottled(key+"|known","CertPin:the certificate of "+key+" is the one a member of "
					+"this server's cluster reports for its own port at that address, so it is "
					+"accepted exactly (sha256 "+p.fp+").");
				return;
			}

			// Read the pin under the lock, decide outside it, and write only if the pin is still the
			// one that was read. If it is not, decide again (at most three times).
			for(int attempt=0;attempt<3;attempt++){
				long now=System.currentTimeMillis();
				Entry e;
				Vector cas;
				boolean exact;
				synchronized(lock){
					reloadIfChanged();
					e=(Entry)pins.get(key);
					// The exact match is read under the lock together with the entry, so it
					// describes the same load as e and cas.
					exact=(e!=null && !e.unreadable && e.matches(p.fp, now));
					cas=trusted_cas; // reloaded above, so a trusted_ca line added by hand applies now
				}
				// type=any: whatever certificate the host presents is accepted.
				if(e!=null && !e.unreadable && e.type.equals(TYPE_ANY)){
					logThrottled(key+"|any","CertPin:"+key+" is set to type=any in "+path()
						+", so its certificate is accepted without any check (sha256 "+p.fp
						+", subject "+subject(p.leaf)+", issuer "+issuer(p.leaf)+").");
					return;
				}
				if(exact){
					// The pinned certificate is accepted even after it has expired; only a log
					// line says so.
					if(now>p.leaf.getNotAfter().getTime())
						logThrottled(key+"|expired","CertPin:"+key+" still presents its pinned certificate, which "
							+"expired "+p.leaf.getNotAfter()+". It is accepted, but that server should renew "
							+"it. (sha256 "+p.fp+")");
					return;
				}

				Decision d=evaluate(key, h, names, allow_ca_renewal, p, e, cas, now);
				if(d.action==ACCEPT){
					if(d.msg!=null)
						logThrottled(key+"|accept",d.msg);
					return;
				}

				// With a first key, a first pin is taken only for the key it names.
				if(first_key!=null && d.action==PIN && e==null && !firstKeyMatches(p.spki,first_key)){
					String msg="CertPin:no trusted CA vouches for the certificate of "+key
						+", it has no pin yet, and "
						+(first_key.equals("")?"this link pins only a key it was given where "
							+"it was set up (none was given), so it is refused."
							:"its key is not the one seen where this link was set up "
							+"("+first_key+"), so it is refused.")
						+" (sha256 "+p.fp+", key "+p.spki+", subject "+subject(p.leaf)
						+", issuer "+issuer(p.leaf)+")";
					logThrottled(key,msg);
					throw new CertPinException(msg);
				}

				// Where first pins need an opt-in, a first certificate is pinned only when the caller
				// or the first pin policy allows it for this scope.
				if(first_key==null && d.action==PIN && e==null && !first_pin && firstPinNeedsOptIn() && !firstPinAllowed(scope)){
					String msg=firstPinRefused(scope, key, h, p);
					logThrottled(key,msg);
					throw new CertPinException(msg);
				}

				// The user decides on a first certificate or a changed one: cert_accept_sha256 accepts
				// it for this connection only, an approval from trustFingerprint lets a first one be
				// pinned, and anything else asks.
				if(ask!=null && ((d.action==PIN && e==null) || (d.action==REFUSE && e!=null && !e.unreadable))){
					if(p.fp.equalsIgnoreCase(ask.getProperty("cert_accept_sha256",""))){
						Common.log("SERVER", 0, "CertPin:"+key+" certificate accepted by the user for this"
							+" connection only (sha256 "+p.fp+")");
						return;
					}
					String ok;
					synchronized(lock){ ok=(String)approved.get(key); }
					// A changed certificate is always asked about, even when approved; an approval
					// only lets a first certificate be pinned.
					if(d.action==REFUSE || ok==null || !ok.equalsIgnoreCase(p.fp)){
						askDetails(ask, d.action==REFUSE?"changed":"untrusted", h, p, e==null?null:e.current_fp, cas);
						String msg="CertPin:"+key+(d.action==REFUSE
							?" presented a certificate other than the trusted one"
							:" presented a certificate that could not be verified")
							+"; the user is asked whether to trust it. (sha256 "+p.fp+")";
						logThrottled(key+"|ask",msg);
						asking=true;
						throw new CertPinException(msg);
					}
					// an approval is used once
					synchronized(lock){ approved.remove(key); }
				}

				if(d.action==REFUSE){
					String msg=d.msg+overrideNote(scope, h);
					logThrottled(key,msg);
					throw new CertPinException(msg);
				}

				// Write only if the pin and the trusted CAs are still the ones the decision was made on.
				String refused=null, note="";
				boolean changed=false;
				synchronized(lock){
					reloadIfChanged();
					// Entry objects and the trusted_cas Vector are compared by identity. A reread
					// builds new ones for every line, so any reread since the decision forces
					// another round, even if the text is the same. A write by another thread that
					// put a new entry for this key does too. Writes for other hosts keep this
					// key's object, so they do not.
					if(pins.get(key)!=e || trusted_cas!=cas)
						changed=true;
					else if(load_failed)
						note=" It could not be saved because "+path()+" cannot be read.";
					else if(e==null && pins.size()>=MAX_ENTRIES)
						note=" It could not be saved because "+path()+" already holds "+MAX_ENTRIES+" pins.";
					else if(d.action==PIN && unkeyed_lines)
						note=" "+path()+" has a line that names no scope and host, so no new host is pinned "
							+"until that line is fixed or removed.";
					else{
						// The new map is swapped in only after a successful write, so a failed
						// write leaves memory matching the file.
						HashMap next=new HashMap(pins);
						next.put(key, d.next);
						try{
							write(next, other_lines);
							pins=next;
						}catch(Exception ioe){
							note=" It could not be saved to "+path()+" ("+ioe+").";
						}
					}
				}
				if(changed)
					continue;
				// A first certificate that could not be pinned is refused; a CA valid one is still accepted.
				if(d.action==PIN && note.length()>0)
					refused="CertPin:the first certificate from "+key+" is refused because it could not be pinned."
						+note+" (seen sha256 "+p.fp+")";
				if(refused!=null){
					logThrottled(key,refused);
					throw new CertPinException(refused);
				}
				if(note.length()>0){
					logThrottled(key+"|record",d.msg+note+" It is accepted anyway and will be checked again next time.");
					return;
				}
				Common.log("SERVER", 0, d.msg);
				return;
			}
			String refused="CertPin:the pin for "+key+" kept changing while it was being checked, so this "
				+"connection is refused. The next one is checked again.";
			logThrottled(key,refused);
			throw new CertPinException(refused);
		}catch(IOException e){
			// A pending question to the user is not a refusal, so no alert is sent for it.
			if(e instanceof CertPinException && !asking)
				notifyRefused(key, p, e.getMessage());
			throw e;
		}catch(Exception e){
			CertPinException ce=new CertPinException("CertPin:certificate check for "+key+" failed, connection refused:"+e);
			notifyRefused(key, p, ce.getMessage());
			throw ce;
		}
	}

	/**
	 * Trust on first use for a host key, such as an SSH server's: the first key seen for
	 * scope|host:port is pinned, and any other key is refused after that. sha256 is the key's
	 * SHA-256 in hex, and shown is what the messages call the key. Returns "trusted", "known",
	 * "new" (dry_run, nothing pinned) or "pinned".
	 */
	public static String verifyOrPinHostKey(String scope,String host,int port,String sha256,String shown,boolean dry_run) throws IOException{
		String plain=host==null?"":host.trim();
		if(plain.startsWith("[") && plain.endsWith("]"))
			plain=plain.substring(1,plain.length()-1);
		String key=scope+"|"+plain+":"+port, h;
		Peer p=new Peer();
		// The fingerprint is upper-cased so it compares equal to the stored fp= values, which
		// parseEntry also upper-cases.
		p.fp=(sha256==null?"":sha256.trim().toUpperCase(Locale.ROOT));
		try{
			// The file's host field for a host key is host:port, so each port is pinned
			// separately. HOST_OK allows ':' for this.
			key=scope+"|"+checkScopeAndHost(scope, plain+":"+port);
			if(!FINGERPRINT_OK.matcher(p.fp).matches())
				throw new CertPinException("CertPin:the host key of "+key+" has no usable SHA-256 fingerprint, connection refused.");
			// The same escape hatch as a certificate pin: no key is stored.
			h=normalizeHost(plain);
			if(h!=null && overridden(scope, h)){
				logThrottled(key+"|trusted","CertPin:"+h+" is in the always trusted domains, so the "
					+"host key of "+key+" is accepted without any check and without "+path()
					+" ("+shown+").");
				return "trusted";
			}

			for(int attempt=0;attempt<3;attempt++){
				long now=System.currentTimeMillis();
				Entry e;
				synchronized(lock){
					reloadIfChanged();
					e=(Entry)pins.get(key);
				}
				if(e!=null && !e.unreadable && e.type.equals(TYPE_ANY)){
					logThrottled(key+"|any","CertPin:"+key+" is set to type=any in "+path()+
						", so its host key is accepted without any check ("+shown+").");
					return "trusted";
				}
				if(e!=null && !e.unreadable && e.matches(p.fp, now))
					return "known";
				if(e!=null){
					// A changed key and a line that cannot be read are both refused; the message says
					// how to clear the pin.
					String pinned=e.unreadable?"a line that cannot be read"
						:(e.current_fp!=null?"sha256 "+e.current_fp:"sha256 "+join(e.extra));
					throw new CertPinException("CertPin:the host key of "+key+" is not the one pinned, connection refused (shown "+shown+", sha256 "+p.fp+"; pinned "+pinned+"). A man in the middle would show a different key. If the server's key really changed, check the new one with that server's admin, then delete the line "+key+" on Encryption > Cert Pins ("+path()+") and connect again: the key shown then is pinned. Or turn on Verify SSH key on the item to check keys against a known hosts file instead, or add "+plain+" to Always Trusted Domains (cert_pin_trusted_domains) to accept any key it shows.");
				}
				if(dry_run)
					return "new";

				String note="";
				boolean changed=false;
				synchronized(lock){
					reloadIfChanged();
					// A pin written meanwhile is not overwritten; the next round checks this key
					// against it.
					if(pins.get(key)!=null)
						changed=true; // pinned meanwhile, so check that key next round
					else if(load_failed)
						note=" It could not be saved because "+path()+" cannot be read.";
					else if(pins.size()>=MAX_ENTRIES)
						note=" It could not be saved because "+path()+" already holds "+MAX_ENTRIES+" pins.";
					else if(unkeyed_lines)
						note=" "+path()+" has a line that names no scope and host, so no new host is pinned "
							+"until that line is fixed or removed.";
					else{
						Entry n=new Entry();
						n.type=TYPE_KEY;
						n.pinned=now;
						// A host key is stored as an fp= fingerprint with no certificate, so it
						// matches by fingerprint and is never renewed.
						n.extra.add(p.fp);
						HashMap next=new HashMap(pins);
						next.put(key, n);
						try{
							write(next, other_lines);
							pins=next;
						}catch(Exception ioe){
							note=" It could not be saved to "+path()+" ("+ioe+").";
						}
					}
				}
				if(changed)
					continue;
				if(note.length()>0)
					throw new CertPinException("CertPin:the first host key of "+key+" is refused because it could not be pinned."+note+" (shown "+shown+")");
				Common.log("SERVER", 0, "CertPin:"+key+" pinned the first host key it was shown: "+shown
					+" (sha256 "+p.fp+"). Any other key from it is refused from now on.");
				return "pinned";
			}
			throw new CertPinException("CertPin:the pin for "+key+" kept changing while it was being checked, so this connection is refused. The next one is checked again.");
		}catch(IOException e){
			// A dry run writes no log line and sends no alert for a refusal.
			if(e instanceof CertPinException && !dry_run){
				logThrottled(key, e.getMessage());
				notifyRefused(key, p, e.getMessage());
			}
			throw e;
		}
	}

	static String firstPinRefused(String scope,String key,String h,Peer p){
		String seen=" (sha256 "+p.fp+", subject "+subject(p.leaf)+", issuer "+issuer(p.leaf)
			+", valid "+day(p.leaf.getNotBefore())+" to "+day(p.leaf.getNotAfter())+")";
		// Why the host is not in the always trusted domains, if the override says so.
		String note=overrideNote(scope, h);
		// The switch that controls this kind of link, when the policy knows it.
		String how=firstPinHowTo(scope);
		if(how==null)
			how="turn on \"Allow self-signed certificates (pinned on first use)\" on the item, task "
				+"or setting that makes this link, where it has one (the first certificate is then "
				+"pinned and must not change)";
		return "CertPin:no trusted CA vouches for the certificate of "+key+" as the name dialed, "
			+h+" has no pin yet, and this link accepts only a certificate a trusted CA issued for the "
			+"host it connects to, so it is refused"+seen+". To accept it: "+how
			+"; or add its CA to "+path()+" as a trusted_ca line"
			+(note.equals("")
				?"; or add "+h+" to Always Trusted Domains (cert_pin_trusted_domains, Encryption > Cert Pins) "
					+"to accept whatever it presents."
				:"."+note);
	}

	// Decides what to do with a certificate that does not match the pin e (null when the host has none).
	static Decision evaluate(String key,String h,String[] names,boolean allow_ca_renewal,Peer p,Entry e,Vector cas,long now){
		boolean trusted=chainTrusted(p.chain, p.auth_type, cas, now);
		// A name match counts only for a chain some CA vouches for. An untrusted certificate that
		// happens to name the host gets no special treatment.
		boolean name_ok=trusted && (safeHostMatches(p.leaf, h) || matchesAny(p.leaf, names));
		String seen=" (sha256 "+p.fp+", subject "+subject(p.leaf)+", issuer "+issuer(p.leaf)
			+", valid "+day(p.leaf.getNotBefore())+" to "+day(p.leaf.getNotAfter())+")";
		String fix=" Remove the "+key+" line from "+path()+" to let it pin the new certificate.";

		// An unreadable or duplicated line decides nothing on its own. Only a certificate that is
		// CA valid for the dialed name gets through, and the line is never rewritten.
		if(e!=null && e.unreadable){
			// A broken line must not take down a host whose certificate is CA valid for its name.
			if(name_ok)
				return new Decision(ACCEPT, null,
					"CertPin:the pin line for "+key+" in "+path()+" cannot be read, but this certificate is CA valid for the name dialed, so it is accepted. Fix or remove that line."+seen);
			return new Decision(REFUSE, null,
				"CertPin:the pin for "+key+" in "+path()+" cannot be read, so "+h+" is refused until that line is fixed or removed."+seen);
		}

		// A trusted CA vouches for a certificate that names this host.
		if(name_ok){
			if(e==null)
				return new Decision(RECORD, fresh(TYPE_WEBPKI, p, now, new Vector()),
					"CertPin:recorded the CA valid certificate of "+key+seen+". A renewal from a trusted CA that covers the same names is accepted automatically.");
			if(e.exact)
				return new Decision(ACCEPT, null, null); // exact=true keeps the pinned certificate
			// This is compared by notBefore: a certificate issued earlier than the pinned one is
			// accepted for this connection but never recorded. A host switching between two
			// certificates therefore cannot flip the pin back and forth.
			if(e.current!=null && p.leaf.getNotBefore().getTime()<e.current.getNotBefore().getTime())
				return new Decision(ACCEPT, null, null); // an older certificate does not replace the pin
			return new Decision(RECORD, supersede(e, p, TYPE_WEBPKI, now),
				"CertPin:"+key+" presents a CA valid certificate for the name dialed, so it replaces the pinned one."+oldNew(e, p));
		}

		if(e==null){
			// The first certificate from a host no CA vouches for as the name dialed. The type
			// written here decides how later renewals are checked.
			String type=TYPE_KEY;
			Vector anchors=new Vector();
			String note="";
			// The builtin key ships in every install, so it proves no identity. Its pin never
			// renews, and supersede never keeps it as an old certificate.
			if(p.builtin){
				type=TYPE_BUILTIN;
				note="It is the CrushMFT builtin certificate, whose key ships in every install, so from now on only this exact certificate (or one that is CA valid for the name dialed) is accepted.";
			} else if(!allow_ca_renewal){
				note="A different certificate is accepted automatically only if it keeps the same key.";
			} else if(trusted){
				type=TYPE_WEBPKI;
				if(hasNames(p.leaf))
					note="It is signed by a trusted CA, so a renewal from a trusted CA that covers the same names is accepted automatically.";
				else
					note="It is signed by a trusted CA but names no host, so a renewal cannot be matched to it and will need this line removed.";
			} else {
				String[] why=new String[1];
				// Only reached for a first certificate when CA renewals are allowed and no trusted
				// CA vouches for it.
				anchors=captureAnchors(p, why);
				// An anchor pin needs SAN names, because a renewal is matched by covering the
				// pinned names. Without names it falls back to type=key.
				if(anchors.size()>0 && hasNames(p.leaf)){
					type=TYPE_ANCHOR;
					note="It is signed by "+subjects(anchors)+", which is now trusted for this host, so a renewal from that CA that covers the same names is accepted automatically.";
				} else {
					anchors=new Vector();
					note="It has no CA it can be renewed from ("+(why[0]!=null?why[0]:"the certificate names no host")+"), so a different certificate is accepted automatically only if it keeps the same key.";
				}
			}
			return new Decision(PIN, fresh(type, p, now, anchors),
				"CertPin:no trusted CA vouches for the certificate of "+key+" as the name dialed, so it is UNTRUSTED. It has been pinned on first use and is accepted from now on"+seen+", type "+type+". "+note);
		}

		// A pin is established and this certificate is not it: accepted only as a renewal.
		String refused="CertPin:the certificate from "+key+" does not match its pin, connection refused"+seen+
			". Pinned: "+(e.current_fp==null?"fingerprints "+join(e.extra):"sha256 "+e.current_fp+", type "+e.type)+". ";
		if(p.builtin)
			return new Decision(REFUSE, null, refused+"It is the CrushMFT builtin certificate, which usually means that server's own keystore failed to load. Check that server's log."+fix);
		if(e.exact)
			return new Decision(REFUSE, null, refused+"The line is set to exact=true, so no automatic renewal is allowed."+fix);
		if(e.current==null)
			return new Decision(REFUSE, null, refused+"The line only lists fixed fingerprints, so there is nothing to renew from."+fix);

		String why=null, by="";
		if(e.type.equals(TYPE_BUILTIN)){
			why="The pin is the CrushMFT builtin certificate, which proves no identity, so nothing is renewed from it.";
		} else if(e.type.equals(TYPE_WEBPKI)){
			if(!allow_ca_renewal)
				why="CA renewals are not allowed on this kind of link.";
			else if(!trusted)
				why="It is not signed by a trusted CA.";
			else
				why=renewalProblem(e, p, now, false);
			by="a trusted CA";
		} else if(e.type.equals(TYPE_ANCHOR)){
			Vector usable=validAnchors(e.anchors, now);
			if(!allow_ca_renewal)
				why="CA renewals are not allowed on this kind of link.";
			else if(usable.size()==0)
				why="The CA pinned for this host ("+subjects(e.anchors)+") has expired.";
			else if(!anchoredTrusted(p.chain, p.auth_type, usable, now))
				why="It is not signed by the CA pinned for this host ("+subjects(e.anchors)+").";
			else
				why=renewalProblem(e, p, now, true);
			by="the CA pinned for this host ("+subjects(usable)+")";
		} else {
			// type=key: a new certificate must keep the pinned key
			why=sameKeyProblem(e, p, now);
			// Same key and issued no later than the pinned certificate: it is accepted without
			// writing, so an older certificate with the same key never replaces a newer one.
			if(why==null && p.leaf.getNotBefore().getTime()<=e.current.getNotBefore().getTime())
				return new Decision(ACCEPT, null, null);
			if(why==null){
				// same key, newer certificate: it becomes the pinned one
				Entry n=e.copy();
				n.current=p.leaf;
				n.current_fp=p.fp;
				return new Decision(RECORD, n,
					"CertPin:"+key+" presents a new certificate with the same key as its pin, so it replaces the pinned one."+oldNew(e, p));
			}
		}
		if(why==null)
			return new Decision(RECORD, supersede(e, p, e.type, now),
				"CertPin:"+key+" renewed its certificate. It is accepted because it is signed by "+by
				+" and covers the same names."+oldNew(e, p));
		return new Decision(REFUSE, null, refused+why+fix);
	}

	// A new pin for a host that has none.
	static Entry fresh(String type,Peer p,long now,Vector anchors){
		Entry n=new Entry();
		n.type=type;
		n.pinned=now;
		// A notBefore before 1970 is negative; the floor is kept at zero or above.
		n.floor=Math.max(0, p.leaf.getNotBefore().getTime());
		n.current=p.leaf;
		n.current_fp=p.fp;
		n.anchors.addAll(anchors);
		return n;
	}

	// A different certificate for a host the pin already knows: the old one stays accepted until
	// it has itself expired or GRACE has passed, so a host is never orphaned by a renewal.
	static Entry supersede(Entry e,Peer p,String type,long now){
		Entry n=e.copy();
		if(e.current!=null && !isBuiltin(e.current)){
			Old o=new Old();
			o.cert=e.current;
			o.fp=e.current_fp;
			// The old certificate is honored until its own expiry or GRACE from now, whichever
			// comes first. For example, one expiring in 3 days stays for 3 days; one expiring in
			// 90 days stays for 7.
			o.until=Math.max(0L, Math.min(e.current.getNotAfter().getTime(), now+GRACE));
			n.old.insertElementAt(o, 0);
			// The floor moves to just after the replaced certificate's notBefore. The replaced
			// one, or any certificate issued no later, then fails the floor check in
			// renewalProblem and cannot return as a renewal.
			n.floor=Math.max(n.floor, e.current.getNotBefore().getTime()+1);
		}
		// This walks backwards so removals do not shift entries still to be visited. Since the
		// newest old certificate goes in at index 0, the x>=MAX_OLD test drops the oldest beyond
		// 15.
		for(int x=n.old.size()-1;x>=0;x--){
			Old o=(Old)n.old.elementAt(x);
			if(now>o.until || x>=MAX_OLD)
				n.old.removeElementAt(x);
		}
		n.type=type;
		n.current=p.leaf;
		n.current_fp=p.fp;
		return n;
	}

	// Why a CA-vouched certificate must not replace the pin, or null when it is acceptable:
	// it must be a TLS server end-entity certificate, currently valid, not issued before the
	// floor, and it must cover every name the pinned one had.
	static String renewalProblem(Entry e,Peer p,long now,boolean anchored){
		X509Certificate cur=e.current, leaf=p.leaf;
		try{
			if(selfSigned(leaf))
				return "It is self-signed.";
			if(leaf.getBasicConstraints()>=0)
				return "It is a CA certificate.";
			List cur_eku=cur.getExtendedKeyUsage();
			List new_eku=leaf.getExtendedKeyUsage();
			if(new_eku==null){
				// A missing EKU extension means any use; allow a host to drop it only when the pinned cert did too
				if(cur_eku!=null)
					return "It lists no key purposes, but the pinned one did.";
			} else if(!new_eku.contains(SERVER_AUTH) && !(new_eku.contains(ANY_EKU) && cur_eku!=null && cur_eku.contains(ANY_EKU))){
				return "It is not issued for TLS servers.";
			}
			// A renewal from a pinned CA must not gain purposes, nor come from another AD template.
			if(anchored){
				// An anchored renewal may keep or drop purposes but never add one. A pinned
				// certificate without an EKU, meaning any use, lets any EKU through here.
				if(cur_eku!=null && (new_eku==null || !cur_eku.containsAll(new_eku)))
					return "It is issued for purposes the pinned one was not ("+new_eku+" against "+cur_eku+").";
				String cur_template=template(cur);
				// Either template extension on the pinned certificate must appear with the same
				// encoded value on the new one. Template bytes are compared in hex, not
				// interpreted.
				if(cur_template!=null && !cur_template.equals(template(leaf)))
					return "It was issued from a different AD certificate template than the pinned one.";
			}
			if(leaf.getNotBefore().getTime()>now+SKEW)
				return "It is not valid until "+leaf.getNotBefore()+" and this server's clock says "+new Date(now)+".";
			if(now>leaf.getNotAfter().getTime())
				return "It expired "+leaf.getNotAfter()+".";
			// This check is strictly-before: a certificate issued exactly at the floor is still
			// allowed.
			if(leaf.getNotBefore().getTime()<e.floor)
				return "It was issued "+leaf.getNotBefore()+", before a certificate this host has already replaced, so it could be a replayed old one.";
			Vector cur_names=sanList(cur);
			if(cur_names==null || cur_names.size()==0)
				return "The pinned certificate names no host, so there is nothing to renew against.";
			Vector new_names=sanList(leaf);
			if(new_names==null)
				return "It names no host.";
			// Every pinned name must still be covered, but the new certificate may add names.
			for(int x=0;x<cur_names.size();x++){
				String name=cur_names.elementAt(x).toString();
				if(!covered(name, new_names))
					return "It does not cover "+name.substring(name.indexOf(':')+1)+", which the pinned one did.";
			}
			return null;
		}catch(Exception ex){
			return "It could not be checked ("+clean(""+ex)+").";
		}
	}

	// Why a certificate must not replace a type=key pin, or null: it must keep the pinned key,
	// not be a CA and be currently valid.
	static String sameKeyProblem(Entry e,Peer p,long now){
		try{
			if(!sha256(e.current.getPublicKey().getEncoded()).equals(p.spki))
				return "It has a new key, and nothing this host trusts vouches for it.";
			if(p.leaf.getBasicConstraints()>=0)
				return "It is a CA certificate.";
			if(p.leaf.getNotBefore().getTime()>now+SKEW)
				return "It is not valid until "+p.leaf.getNotBefore()+" and this server's clock says "+new Date(now)+".";
			if(now>p.leaf.getNotAfter().getTime())
				return "It expired "+p.leaf.getNotAfter()+".";
			return null;
		}catch(Exception ex){
			return "It could not be checked ("+clean(""+ex)+").";
		}
	}

	// The CA certificates sent with the chain that can each vouch for the leaf on their own, to
	// renew a type=anchor pin from. why[0] says why there are none.
	static Vector captureAnchors(Peer p,String[] why){
		Vector out=new Vector();
		try{
			// A leaf sent alone has nothing to capture an anchor from.
			if(p.chain.length<2){
				why[0]="it was sent without a CA chain";
				return out;
			}
			if(selfSigned(p.leaf)){
				why[0]="it is self-signed";
				return out;
			}
		}catch(Exception e){
			why[0]="it could not be read";
			return out;
		}
		// This walks from the end of the chain toward the leaf and keeps at most MAX_ANCHORS
		// candidates. Each candidate must validate the whole chain by itself, so a certificate the
		// server merely attached without signing anything is never kept.
		for(int x=p.chain.length-1;x>=1 && out.size()<MAX_ANCHORS;x--){
			X509Certificate c=p.chain[x];
			try{
				// Copies of the leaf within the chain are skipped.
				if(Arrays.equals(c.getEncoded(), p.leaf.getEncoded()))
					continue;
				String c_spki=sha256(c.getPublicKey().getEncoded());
				if(c_spki.equals(p.spki) || builtin_spki.contains(c_spki))
					continue; // the leaf's own key or a builtin key is no CA
				if(c.getVersion()!=3 || c.getBasicConstraints()<0)
					continue; // only a v3 CA certificate
				boolean[] ku=c.getKeyUsage();
				// Key usage bit 5 is keyCertSign. A certificate with no key usage extension is not
				// held back here.
				if(ku!=null && !(ku.length>5 && ku[5]))
					continue; // an anchor must be allowed to sign certificates
				c.checkValidity();
				Vector one=new Vector();
				one.addElement(c);
				// The anchor must validate at the current time, with no SKEW forgiven, unlike a
				// renewal check.
				if(anchoredTrusted(p.chain, p.auth_type, one, System.currentTimeMillis()))
					out.addElement(c);
			}catch(Exception e){
			} // a certificate that fails any check is not an anchor
		}
		if(out.size()==0)
			why[0]="none of the CA certificates it was sent with can vouch for it";
		return out;
	}

	static Vector validAnchors(Vector anchors,long now){
		Vector out=new Vector();
		for(int x=0;x<anchors.size();x++){
			X509Certificate c=(X509Certificate)anchors.elementAt(x);
			if(now>=c.getNotBefore().getTime() && now<=c.getNotAfter().getTime())
				out.addElement(c);
		}
		return out;
	}

	// True when the chain validates against the given anchors, without revocation checks.
	static boolean anchoredTrusted(X509Certificate[] chain,String auth_type,Vector anchors,long now){
		try{
			anchoredTM(anchors, null).checkServerTrusted(chain, auth_type);
			return true;
		}catch(Exception e){
			// A chain that is only not yet valid is checked again with SKEW forgiven. The cause
			// may be wrapped, so it is looked for in the cause chain.
			if(!hasCause(e, CertificateNotYetValidException.class))
				return false;
			try{
				anchoredTM(anchors, new Date(now+SKEW)).checkServerTrusted(chain, auth_type);
				return true;
			}catch(Exception e2){
				return false;
			}
		}
	}

	static X509TrustManager anchoredTM(Vector anchors,Date date) throws Exception{
		HashSet ta=new HashSet();
		// a builtin certificate is never an anchor
		for(int x=0;x<anchors.size();x++)
			if(!isBuiltin((X509Certificate)anchors.elementAt(x)))
				ta.add(new TrustAnchor((X509Certificate)anchors.elementAt(x), null));
		PKIXBuilderParameters pb=new PKIXBuilderParameters(ta, new X509CertSelector());
		// Revocation is never checked for pinned anchors or trusted_ca lines.
		pb.setRevocationEnabled(false);
		if(date!=null)
			pb.setDate(date);
		TrustManagerFactory f=TrustManagerFactory.getInstance("PKIX");
		f.init(new CertPathTrustManagerParameters(pb));
		for(TrustManager t:f.getTrustManagers())
			if(t instanceof X509TrustManager)
				return (X509TrustManager)t;
		throw new Exception("no PKIX trust manager");
	}

	// True when the default trust manager or one of the trusted_ca lines vouches for the chain.
	// A chain the default trust manager finds only not yet valid is retried with SKEW forgiven.
	static boolean chainTrusted(X509Certificate[] chain,String auth_type,Vector cas,long now){
		try{
			X509TrustManager tm=defaultTM();
			try{
				tm.checkServerTrusted(chain, auth_type);
				return true;
			}catch(Exception e){
				// A chain the JVM finds only not yet valid is rechecked against the JVM's own
				// accepted issuers, with SKEW forgiven.
				if(hasCause(e, CertificateNotYetValidException.class)
						&& anchoredTrusted(chain, auth_type, new Vector(Arrays.asList(tm.getAcceptedIssuers())), now))
					return true;
			}
		}catch(Exception e){
		}
		// trusted_ca lines are consulted only when the JVM truststore does not vouch for the
		// chain. An empty or null set trusts nothing.
		return cas!=null && cas.size()>0 && anchoredTrusted(chain, auth_type, cas, now);
	}

	static synchronized X509TrustManager defaultTM() throws Exception{
		// This is cached for TRUST_TTL, so a truststore change shows up within an hour. The class
		// monitor guards the cache, not `lock`.
		if(default_tm!=null && System.currentTimeMillis()-default_tm_time<TRUST_TTL)
			return default_tm;
		TrustManagerFactory tmf=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(Fips.trustAnchors());
		for(TrustManager t:tmf.getTrustManagers())
			if(t instanceof X509TrustManager){
				default_tm=(X509TrustManager)t;
				default_tm_time=System.currentTimeMillis();
				return default_tm;
			}
		throw new Exception("no default X509TrustManager");
	}

	// The DNS names of OUR certificate on this socket, when a trusted CA vouches for it; cached
	// per certificate for ten minutes.
	public static String[] ownVerifyNames(Socket client_sock){
		try{
			if(!(client_sock instanceof SSLSocket))
				return new String[0];
			SSLSession session=((SSLSocket)client_sock).getSession();
			X509Certificate[] chain=x509Chain(session.getLocalCertificates());
			if(chain==null)
				return new String[0];
			String fp=sha256(chain[0].getEncoded());
			synchronized(own_names){
				Object[] cached=(Object[])own_names.get(fp);
				// Names are cached for 600000 ms, ten minutes.
				if(cached!=null && System.currentTimeMillis()-((Long)cached[1]).longValue()<600000)
					return (String[])cached[0];
			}
			Vector cas=null;
			synchronized(lock){
				reloadIfChanged();
				cas=trusted_cas;
			}
			Vector names=new Vector();
			if(chainTrusted(chain, authType(session), cas, System.currentTimeMillis())){
				Vector sans=sanList(chain[0]);
				for(int x=0;sans!=null && x<sans.size();x++){
					String s=sans.elementAt(x).toString();
					if(s.startsWith("dns:"))
						names.addElement(s.substring(4));
				}
			}
			String[] out=normalizeNames((String[])names.toArray(new String[0]));
			synchronized(own_names){
				// Past 100 certificates the whole cache is dropped.
				if(own_names.size()>100)
					own_names.clear();
				own_names.put(fp, new Object[]{out, System.currentTimeMillis()});
			}
			return out;
		}catch(Exception e){
			return new String[0];
		}
	}

	static X509Certificate[] x509Chain(java.security.cert.Certificate[] certs){
		if(certs==null || certs.length==0)
			return null;
		X509Certificate[] chain=new X509Certificate[certs.length];
		for(int x=0;x<certs.length;x++){
			// A chain with any non-X.509 certificate counts as no certificate at all.
			if(!(certs[x] instanceof X509Certificate))
				return null;
			chain[x]=(X509Certificate)certs[x];
		}
		return chain;
	}

	// A socket without a timeout gets HANDSHAKE_TIMEOUT for the handshake only.
	static void handshake(SSLSocket ssl) throws IOException{
		// A timeout already set is left alone. Zero, meaning none, is restored after the
		// handshake, even when it fails.
		int timeout=ssl.getSoTimeout();
		if(timeout<=0)
			ssl.setSoTimeout(HANDSHAKE_TIMEOUT);
		try{
			ssl.startHandshake();
		}finally{
			if(timeout<=0){
				try{
					ssl.setSoTimeout(timeout);
				}catch(IOException e){}
			}
		}
	}

	// The key exchange part of a TLS 1.2 or older suite name, or UNKNOWN (always for TLS 1.3).
	static String authType(SSLSession session){
		String protocol=session.getProtocol(), suite=session.getCipherSuite();
		if(protocol==null || suite==null || protocol.startsWith("TLSv1.3"))
			return "UNKNOWN";
		int with=suite.indexOf("_WITH_");
		if(!(suite.startsWith("TLS_") || suite.startsWith("SSL_")) || with<=4)
			return "UNKNOWN";
		// The text between TLS_ or SSL_ and _WITH_. For example,
		// TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 gives ECDHE_RSA. The with<=4 test rules out an
		// empty part.
		return suite.substring(4, with);
	}

	static boolean hostMatches(X509Certificate cert,String host) throws Exception{
		Collection names=cert.getSubjectAlternativeNames();
		if(names==null)
			return false;
		boolean ip=isIpLiteral(host);
		for(Iterator it=names.iterator();it.hasNext();){
			List name=(List)it.next();
			// In the lists from getSubjectAlternativeNames, type 2 is a dNSName and type 7 an
			// iPAddress. Entries of other types or shapes are skipped.
			if(name==null || name.size()<2 || !(name.get(0) instanceof Integer) || !(name.get(1) instanceof String))
				continue;
			int type=((Integer)name.get(0)).intValue();
			String value=((String)name.get(1)).trim().toLowerCase(Locale.ROOT);
			// an IP is matched only by IP names, a host name only by DNS names
			if(ip && type==7 && sameAddress(host, value))
				return true;
			if(!ip && type==2 && dnsMatches(host, value))
				return true;
		}
		return false;
	}

	static boolean safeHostMatches(X509Certificate cert,String host){
		try{
			return host!=null && hostMatches(cert, host);
		}catch(Exception e){
			return false;
		}
	}

	static boolean matchesAny(X509Certificate cert,String[] names){
		for(int x=0;names!=null && x<names.length;x++)
			if(safeHostMatches(cert, names[x]))
				return true;
		return false;
	}

	// The DNS names ("dns:") and IP addresses ("ip:") of a certificate, normalized; null when it
	// has none or they cannot be read.
	static Vector sanList(X509Certificate cert){
		try{
			Collection names=cert.getSubjectAlternativeNames();
			if(names==null)
				return null;
			Vector out=new Vector();
			for(Iterator it=names.iterator();it.hasNext();){
				List name=(List)it.next();
				if(name==null || name.size()<2 || !(name.get(0) instanceof Integer) || !(name.get(1) instanceof String))
					continue;
				int type=((Integer)name.get(0)).intValue();
				String value=((String)name.get(1)).trim().toLowerCase(Locale.ROOT);
				if(type==2){
					if(value.endsWith("."))
						value=value.substring(0, value.length()-1);
					// A DNS name with non-ASCII or blank characters is left out of the list, so it
					// can neither be required nor cover anything.
					boolean ascii=value.length()>0;
					for(int x=0;x<value.length();x++)
						if(value.charAt(x)<'!' || value.charAt(x)>'~')
							ascii=false;
					if(ascii && !out.contains("dns:"+value))
						out.addElement("dns:"+value);
				} else if(type==7 && isIpLiteral(value)){
					// getHostAddress gives a canonical form, so equal addresses written
					// differently compare equal in covered. isIpLiteral above keeps getByName from
					// doing a DNS lookup.
					String ip="ip:"+InetAddress.getByName(value).getHostAddress();
					if(!out.contains(ip))
						out.addElement(ip);
				}
			}
			return out;
		}catch(Exception e){
			return null;
		}
	}

	static boolean hasNames(X509Certificate cert){
		Vector names=sanList(cert);
		return names!=null && names.size()>0;
	}

	// A name is covered by the same name, or by a new wildcard that matches it. An old wildcard
	// is covered only by the same wildcard.
	static boolean covered(String name,Vector new_names){
		// For example, an old dns:a.example.com is covered by a new dns:*.example.com. An old
		// dns:*.example.com is covered only by dns:*.example.com itself, never by a list of single
		// names.
		if(new_names.contains(name))
			return true;
		if(!name.startsWith("dns:"))
			return false;
		String dns=name.substring(4);
		if(dns.indexOf('*')>=0)
			return false;
		for(int x=0;x<new_names.size();x++){
			String n=new_names.elementAt(x).toString();
			if(n.startsWith("dns:") && dnsMatches(dns, n.substring(4)))
				return true;
		}
		return false;
	}

	static boolean selfSigned(X509Certificate cert){
		if(!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
			return false;
		try{
			cert.verify(cert.getPublicKey());
			return true;
		}catch(Exception e){
			return false;
		}
	}

	public static boolean isBuiltin(X509Certificate cert){
		try{
			return builtin_spki.contains(sha256(cert.getPublicKey().getEncoded()));
		}catch(Exception e){
			return false;
		}
	}

	// The AD certificate template of a certificate (the template OID, or on old templates the
	// template name), or null when it has none.
	static String template(X509Certificate cert){
		StringBuilder sb=new StringBuilder();
		byte[] v=cert.getExtensionValue(MS_TEMPLATE);
		if(v!=null){
			try{ // OCTET STRING { SEQUENCE { templateID OID, ... } }
				// This unwraps the extension's OCTET STRING, then the SEQUENCE, and keeps the
				// first element (tag and length included) as the template's identity.
				byte[] seq=derContents(derContents(v, 0x04), 0x30);
				sb.append("oid=").append(hex(derFirst(seq)));
			}catch(Exception e){
				sb.append("raw=").append(hex(v));
			}
		}
		v=cert.getExtensionValue(MS_TEMPLATE_NAME);
		if(v!=null){
			try{
				sb.append(";name=").append(hex(derContents(v, 0x04)));
			}catch(Exception e){
				sb.append(";raw=").append(hex(v));
			}
		}
		return sb.length()==0?null:sb.toString();
	}

	// Tiny DER helpers, just enough for parsing the template extension
	static byte[] derContents(byte[] b,int tag) throws java.io.IOException{
		int[] hl_cl=derHeader(b, tag);
		return Arrays.copyOfRange(b, hl_cl[0], hl_cl[0]+hl_cl[1]);
	}

	static byte[] derFirst(byte[] b) throws java.io.IOException{
		int[] hl_cl=derHeader(b, -1);
		return Arrays.copyOfRange(b, 0, hl_cl[0]+hl_cl[1]);
	}

	// { header length, content length }
	static int[] derHeader(byte[] b,int tag) throws java.io.IOException{
		if(b.length<2)
			throw new java.io.IOException("short DER");
		if(tag>=0 && (b[0]&0xff)!=tag)
			throw new java.io.IOException("unexpected DER tag");
		// A long-form length may use 1 to 3 bytes, so it tops out at 2^24-1 and cannot overflow an
		// int. For example, 0x82 0x01 0x00 gives a length of 256 and a header of 4.
		int len=b[1]&0xff, hl=2;
		if(len>=0x80){
			int n=len&0x7f;
			if(n<1 || n>3 || b.length<2+n)
				throw new java.io.IOException("bad DER length");
			len=0;
			for(int x=0;x<n;x++)
				len=(len<<8)|(b[2+x]&0xff);
			hl+=n;
		}
		if(b.length<hl+len)
			throw new java.io.IOException("short DER");
		return new int[]{hl, len};
	}

	// Looks at most 20 causes deep.
	static boolean hasCause(Throwable t,Class c){
		for(int x=0;t!=null && x<20;x++,t=t.getCause())
			if(c.isInstance(t))
				return true;
		return false;
	}

	static boolean isIpLiteral(String host){
		if(IPV4.matcher(host).matches()){
			String[] octets=host.split("\\.");
			for(int x=0;x<octets.length;x++)
				if(Integer.parseInt(octets[x])>255)
					return false;
			return true;
		}
		// An IPv6 literal must start with a hex digit or ':' and contain a ':'. IPv4 is tried
		// first, so a dotted name with any letter outside a-f falls through to the name checks.
		return host.length()>0 && (Character.digit(host.charAt(0), 16)>=0 || host.charAt(0)==':') && IPV6.matcher(host).matches();
	}

	// Both must be IP literals of the same address.
	static boolean sameAddress(String host,String value){
		try{
			if(!isIpLiteral(host) || !isIpLiteral(value))
				return false;
			return InetAddress.getByName(host).equals(InetAddress.getByName(value));
		}catch(Exception e){
			return false;
		}
	}

	static boolean dnsMatches(String host,String pattern){
		if(pattern.endsWith("."))
			pattern=pattern.substring(0, pattern.length()-1);
		if(pattern.length()==0)
			return false;
		if(pattern.indexOf('*')<0)
			return pattern.equals(host);
		// Only one leading wildcard label, which never crosses a dot nor matches the parent itself.
		if(pattern.startsWith("*.") && pattern.indexOf('*',1)<0){
			String suffix=pattern.substring(1);
			if(suffix.indexOf('.',1)<0)
				return false;
			if(!host.endsWith(suffix) || host.length()<=suffix.length())
				return false;
			return host.substring(0, host.length()-suffix.length()).indexOf('.')<0;
		}
		return false;
	}

	// Returns null for anything that is not a host name usable as a file field.
	// One final dot is dropped; brackets around an IPv6 address are removed.
	static String normalizeHost(String host){
		if(host==null)
			return null;
		String h=host.trim().toLowerCase(Locale.ROOT);
		if(h.startsWith("[") && h.endsWith("]"))
			h=h.substring(1, h.length()-1);
		// One final dot is dropped; a name that still ends in a dot, such as "a..", is refused.
		if(h.length()>1 && h.endsWith("."))
			h=h.substring(0, h.length()-1);
		if(h.endsWith("."))
			return null;
		if(!HOST_OK.matcher(h).matches())
			return null;
		return h;
	}

	static String[] normalizeNames(String[] names){
		Vector out=new Vector();
		for(int x=0;names!=null && x<names.length;x++){
			if(names[x]==null)
				continue;
			String n=names[x].trim().toLowerCase(Locale.ROOT);
			String wild="";
			// A leading "*." is kept through normalization, so wildcard verify names survive.
			if(n.startsWith("*.")){
				wild="*.";
				n=n.substring(2);
			}
			n=normalizeHost(n);
			if(n!=null && !out.contains(wild+n))
				out.addElement(wild+n);
		}
		return (String[])out.toArray(new String[0]);
	}

	static String sniName(String[] names){
		String[] normalized=normalizeNames(names);
		for(int x=0;x<normalized.length;x++){
			if(normalized[x].startsWith("*.") || isIpLiteral(normalized[x]))
				continue;
			try{
				new SNIHostName(normalized[x]);
				return normalized[x];
			}catch(Exception e){
			}
		}
		return null;
	}

	// The pin file, in the directory named by crushmft.config, crushmft.prefs or crushclient.prefs.
	public static String path(){
		// The property value is used as a prefix, so it must end with a path separator.
		return System.getProperty("crushmft.config", System.getProperty("crushmft.prefs",System.getProperty("crushclient.prefs","./")))+FILE_NAME;
	}

	// Called with the lock held, before every use: a hand edit of the file is read before anything
	// is written over it, and a removed file clears every pin.
	static void reloadIfChanged(){
		File_S f=new File_S(path());
			if(!f.exists()){
				if(file_existed && pins.size()>0)
					Common.log("SERVER", 0, "CertPin:"+path()+" was removed, so all "+pins.size()
						+" certificate pin(s) are cleared and each host pins again the next time it connects.");
				// The maps are replaced only when there is something to clear, so repeated checks
				// without a file allocate nothing.
				if(file_existed || pins.size()>0 || other_lines.size()>0 || trusted_cas.size()>0){
					pins=new HashMap();
					other_lines=new Vector();
					trusted_cas=new Vector();
				}
				unkeyed_lines=false;
				file_digest=null; file_existed=false; file_modified=-1; file_length=-1; load_failed=false;
				return;
			}
			// A file whose time and length are unchanged is not reread, so a hand edit that keeps
			// both is only picked up by the digest check in write.
			if(file_existed && !load_failed && f.lastModified()==file_modified && f.length()==file_length)
				return;
			load(f);
	}

	// Called with the lock held.
	@SuppressWarnings("unchecked")
	static void load(File_S f){
		try{
			long modified=f.lastModified(), length=f.length();
			byte[] bytes=java.nio.file.Files.readAllBytes(f.toPath());
			String text=new String(bytes, "UTF8");
			// A BOM must not turn the header into a valid-looking comment and disable enforcement.
			if(text.startsWith("\ufeff"))
				text=text.substring(1);
				String[] lines=text.split("\n");
				HashMap loaded=new HashMap();
				Vector others=new Vector(), cas=new Vector();
				boolean unkeyed=false;
				java.util.List help=Arrays.asList(HELP);
				for(int x=0;x<lines.length;x++){
					String line=lines[x].trim();
					// Blank lines, the header and the exact help lines are dropped on read, so
					// write adds them back once rather than repeating them.
					if(line.length()==0 || line.equals(HEADER) || help.contains(line))
						continue;
					if(line.startsWith("#")){
						others.addElement(line);
						continue;
					}
					// The -1 keeps trailing empty fields, so a line ending in '|' reaches
					// parseEntry and is unreadable there rather than quietly shortened.
					String[] fields=line.split("\\|", -1);
					// A trusted_ca line trusts one CA for these links, the way the JVM truststore
					// does. Never the builtin certificate: its key ships in every install.
					String scope=fields[0].trim().toLowerCase(Locale.ROOT);
					if(scope.equals("trusted_ca")){
						others.addElement(line);
						X509Certificate ca=parseTrustedCA(fields);
						if(ca==null)
							Common.log("SERVER", 0, "CertPin:line "+(x+1)+" of "+path()+" is not a "
								+"trusted_ca|label|base64 line with a usable CA certificate, so it "
								+"trusts nothing. (The CrushMFT builtin certificate is never usable: "
								+"its key ships in every install.):"+clean(line));
						else
							cas.addElement(ca);
						continue;
					}
					// Every other line is scope|host|fields.
					String host=fields.length>1?normalizeHost(fields[1]):null;
					// A line with no valid scope and host is kept verbatim and blocks no host, but
					// it stops new pins until fixed.
					if(!SCOPE_OK.matcher(scope).matches() || host==null){
						others.addElement(line);
						unkeyed=true;
						Common.log("SERVER", 0, "CertPin:line "+(x+1)+" of "+path()
							+" does not name a scope and host. It blocks no host, and no new host is "
							+"pinned until it is fixed or removed:"+clean(line));
						continue;
					}
					String key=scope+"|"+host;
					Entry e=(Entry)loaded.get(key);
					// A second line for the same scope|host makes both unreadable, and both are
					// written back unchanged.
					if(e!=null){
						// Two lines for one host are ambiguous. Keep every byte and let neither
						// decide until the duplicate is gone.
						e.unreadable=true;
						e.raw_lines.addElement(line);
					}else{
						e=parseEntry(fields);
						if(e==null){
							// One broken line blocks only its own host.
							e=new Entry();
							e.unreadable=true;
						}
						e.raw_lines.addElement(line);
						loaded.put(key, e);
					}
				}
				// If the trusted_ca set cannot build a PKIX trust manager, none of it is used.
				if(cas.size()>0){
					try{
						anchoredTM(cas, null);
					}catch(Exception e){
						Common.log("SERVER", 0, "CertPin:the trusted_ca lines in "+path()
							+" could not be used, so none of them is trusted:"+e);
						cas=new Vector();
					}
				}
				Iterator it=loaded.keySet().iterator();
				while(it.hasNext()){
					String key=it.next().toString();
					if(((Entry)loaded.get(key)).unreadable)
						Common.log("SERVER", 0, "CertPin:the pin for "+key+" in "+path()+" cannot be read, "
							+"so that host is refused (unless its certificate is CA valid for the name "
							+"dialed) until the line is fixed or removed.");
				}
				pins=loaded;
				other_lines=others;
				trusted_cas=cas;
				unkeyed_lines=unkeyed;
				file_digest=sha256(bytes);
				file_modified=modified; file_length=length; file_existed=true; load_failed=false;
		}catch(Exception e){
			// Keep enforcing the pins already known; nothing new is pinned until the file can be read.
			load_failed=true;
			logThrottled("load", "CertPin:"+path()+" could not be read ("+e+"). The pins already known "
				+"still apply, but nothing new is pinned until it can be read.");
		}
	}

	static Entry parseEntry(String[] fields){
		try{
			Entry e=new Entry();
			HashSet seen=new HashSet();
			for(int x=2;x<fields.length;x++){
				String f=fields[x].trim();
				int eq=f.indexOf('=');
				// An empty field or one without a name before '=' makes the whole line unreadable.
				if(eq<=0)
					return null;
				String name=f.substring(0, eq).trim().toLowerCase(Locale.ROOT);
				String value=f.substring(eq+1).trim();
				// A field named twice makes the line unreadable rather than letting either one
				// win.
				if(!seen.add(name))
					return null;
				if(name.equals("type")){
					if(!(value.equals(TYPE_BUILTIN) || value.equals(TYPE_WEBPKI) || value.equals(TYPE_ANCHOR) || value.equals(TYPE_KEY) || value.equals(TYPE_ANY)))
						return null;
					e.type=value;
				} else if(name.equals("exact")){
					if(!(value.equals("true") || value.equals("false")))
						return null;
					e.exact=value.equals("true");
				} else if(name.equals("pinned") || name.equals("floor")){
					if(!NUMBER_OK.matcher(value).matches())
						return null;
					if(name.equals("pinned"))
						e.pinned=Long.parseLong(value);
					else
						e.floor=Long.parseLong(value);
				} else if(name.equals("cert")){
					e.current=parseCert(value);
					e.current_fp=sha256(e.current.getEncoded());
				} else if(name.equals("old")){
					String[] items=value.split(",", -1);
					// More old certificates than MAX_OLD make the line unreadable, matching the
					// limit supersede keeps.
					if(items.length>MAX_OLD)
						return null;
					for(int xx=0;xx<items.length;xx++){
						int at=items[xx].lastIndexOf('@');
						if(at<=0 || !NUMBER_OK.matcher(items[xx].substring(at+1)).matches())
							return null;
						Old o=new Old();
						o.cert=parseCert(items[xx].substring(0, at));
						o.fp=sha256(o.cert.getEncoded());
						o.until=Long.parseLong(items[xx].substring(at+1));
						e.old.addElement(o);
					}
				} else if(name.equals("anchors")){
					String[] items=value.split(",", -1);
					if(items.length>MAX_ANCHORS)
						return null;
					for(int xx=0;xx<items.length;xx++)
						e.anchors.addElement(parseCert(items[xx]));
				} else if(name.equals("fp")){
					String[] items=value.split(",", -1);
					if(items.length>MAX_EXTRA)
						return null;
					for(int xx=0;xx<items.length;xx++){
						String fp=Common.replace_str(items[xx].trim(), ":", "").toUpperCase(Locale.ROOT);
						if(!FINGERPRINT_OK.matcher(fp).matches())
							return null;
						e.extra.add(fp);
					}
				} else if(!(name.equals("sha256") || name.equals("expires"))){
					return null; // an unknown field makes the line unreadable
				} else if(!INFO_OK.matcher(value).matches()){
					return null;
				}
			}
		// A line with no type field is unreadable; type defaults are never taken from the field's
		// absence.
		if(!seen.contains("type"))
			return null;
		// type=any is checked before the fingerprint rule, so its line needs nothing else.
		if(e.type.equals(TYPE_ANY))
			return e; // type=any needs no certificate
		// A line that recorded nothing at all would pin nothing: refuse rather than match on emptiness
		if(e.current==null && e.extra.size()==0)
			return null;
			return e;
		}catch(Exception ex){
			return null;
		}
	}

	static X509Certificate parseCert(String b64) throws Exception{
		String s=b64.trim();
		if(!B64_OK.matcher(s).matches())
			throw new java.io.IOException("not base64");
		return (X509Certificate)java.security.cert.CertificateFactory.getInstance("X.509")
			.generateCertificate(new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(s)));
	}

	// trusted_ca|label|base64 - the label names the CA to humans, every check works on the certificate.
	static X509Certificate parseTrustedCA(String[] fields){
		try{
			// There must be exactly three fields, so a base64 body cannot contain '|'.
			if(fields.length!=3 || !LABEL_OK.matcher(fields[1].trim().toLowerCase(Locale.ROOT)).matches())
				return null;
			String b64=Common.replace_str(Common.replace_str(fields[2], "-----BEGIN CERTIFICATE-----", ""),
				"-----END CERTIFICATE-----", "").replaceAll("\\s", ""); // PEM bodies wrap
			X509Certificate ca=parseCert(b64);
			// never the builtin certificate: its key ships in every install
			if(isBuiltin(ca))
				return null;
			// a CA certificate, or a self-signed v1 root, which carries no basicConstraints
			if(ca.getBasicConstraints()>=0 || (ca.getVersion()==1 && selfSigned(ca)))
				return ca;
			return null;
		}catch(Exception e){
			return null;
		}
	}

	// Fields in a fixed order, so successive writes of one line are byte-identical.
	static String format(String key,Entry e) throws Exception{
		// The cache is only valid because an Entry is never changed after its first write; changes
		// go through copy(), which starts with no line.
		if(e.line!=null)
			return e.line; // formatted and checked by an earlier write
		StringBuffer sb=new StringBuffer();
		sb.append(key).append("|type=").append(e.type);
		if(!e.type.equals(TYPE_ANY)){
			sb.append("|exact=").append(e.exact);
			if(e.current!=null)
				sb.append("|sha256=").append(e.current_fp).append("|expires=").append(day(e.current.getNotAfter()));
			sb.append("|pinned=").append(e.pinned).append("|floor=").append(e.floor);
			if(e.extra.size()>0)
				sb.append("|fp=").append(join(e.extra));
			if(e.current!=null)
				sb.append("|cert=").append(java.util.Base64.getEncoder().encodeToString(e.current.getEncoded()));
			if(e.old.size()>0){
				sb.append("|old=");
				for(int x=0;x<e.old.size();x++){
					Old o=(Old)e.old.elementAt(x);
					if(x>0) sb.append(",");
					sb.append(java.util.Base64.getEncoder().encodeToString(o.cert.getEncoded())).append("@").append(o.until);
				}
			}
			if(e.anchors.size()>0){
				sb.append("|anchors=");
				for(int x=0;x<e.anchors.size();x++){
					if(x>0) sb.append(",");
					sb.append(java.util.Base64.getEncoder().encodeToString(((X509Certificate)e.anchors.elementAt(x)).getEncoded()));
				}
			}
		}
		String line=sb.toString();

		// The writer is the same parser as the reader, so a write has to survive being read back here.
		String[] fields=line.split("\\|", -1);
		String scope=key.substring(0, key.indexOf("|"));
		String host=key.substring(key.indexOf("|")+1);
		// The line must parse back to an entry under the same scope and host. A certificate, host
		// or fingerprint that would come back unreadable is refused here, before it can reach the
		// file.
		if(!(SCOPE_OK.matcher(scope).matches() && host.equals(normalizeHost(host)) && fields.length>=3 && fields[0].equals(scope) && fields[1].equals(host) && parseEntry(fields)!=null))
			throw new java.io.IOException("refusing to write an invalid pin for "+clean(key));
		e.line=line;
		return line;
	}

	// Temp file, sync, check that the file is still the one read, atomic move. An interrupted
	// write can therefore only ever lose the set being written, never produce half of it.
	// Called with the lock held.
	static void write(HashMap entries,Vector others) throws Exception{
		StringBuffer sb=new StringBuffer();
		// Lines end in CRLF; load splits on LF and trims, so either ending reads back.
		sb.append(HEADER).append("\r\n");
		for(int x=0;x<HELP.length;x++)
			sb.append(HELP[x]).append("\r\n");
		for(int x=0;x<others.size();x++)
			sb.append(others.elementAt(x)).append("\r\n");
		Vector keys=new Vector(entries.keySet());
		// Keys are sorted so that rewriting an unchanged set yields the same bytes.
		java.util.Collections.sort(keys);
		for(int x=0;x<keys.size();x++){
			String key=keys.elementAt(x).toString();
			Entry e=(Entry)entries.get(key);
			// An unreadable entry's raw lines are written back exactly as read, duplicates
			// included.
			if(e.unreadable){
				// An unreadable line is kept as it is until the user deletes or repairs it.
				for(int xx=0;xx<e.raw_lines.size();xx++)
					sb.append(e.raw_lines.elementAt(xx)).append("\r\n");
			}else{
				sb.append(format(key, e)).append("\r\n");
			}
		}

		File_S target=new File_S(path());
		File_S tmp=new File_S(path()+".tmp");
		byte[] bytes=sb.toString().getBytes("UTF8");
		long modified=-1, length=-1;
		try{
			FileOutputStream out=new FileOutputStream(tmp);
			try{
				out.write(bytes);
				out.flush();
				out.getFD().sync(); // data on disk before it can replace the old file
			}finally{
				out.close();
			}
			modified=tmp.lastModified();
			length=tmp.length();
			// The file may have been changed by hand since it was read, so verify it is still the
			// same bytes before overwriting them.
			if(target.exists()!=file_existed
					|| (file_existed && (target.lastModified()!=file_modified || target.length()!=file_length
						|| !sha256(java.nio.file.Files.readAllBytes(target.toPath())).equals(file_digest))))
				throw new java.io.IOException(path()+" changed while a pin was being saved");
			// Ask for an atomic replace, and fall back to a plain replace where the file system
			// cannot do it.
			try{
				java.nio.file.Files.move(tmp.toPath(), target.toPath(),
					StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			}catch(java.nio.file.AtomicMoveNotSupportedException e){
				java.nio.file.Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}catch(Exception e){
			// The temp file is removed on any failure, including the changed-file check, so a
			// later write starts clean.
			tmp.delete();
			throw e;
		}
		// Sync the directory so the rename survives a crash; some file systems refuse this, which
		// is ignored.
		try{
			java.nio.channels.FileChannel dir=java.nio.channels.FileChannel.open(target.getAbsoluteFile().getParentFile().toPath(), StandardOpenOption.READ);
			try{
				dir.force(true);
			}finally{
				dir.close();
			}
		}catch(Exception e){}
		// These are the temp file's time and length, which the move keeps, so the next
		// reloadIfChanged sees the file this process wrote and does not reread it.
		file_modified=modified; file_length=length; file_digest=sha256(bytes); file_existed=true;
	}

	static String oldNew(Entry e,Peer p){
		return " Old sha256 "+e.current_fp+" (valid to "+(e.current==null?"?":day(e.current.getNotAfter()))
			+"), new sha256 "+p.fp+", subject "+subject(p.leaf)+", issuer "+issuer(p.leaf)
			+", names "+clean(""+sanList(p.leaf))+", valid "+day(p.leaf.getNotBefore())
			+" to "+day(p.leaf.getNotAfter())+".";
	}

	static String day(Date d){
		// A new formatter is made on every call, because SimpleDateFormat is not safe to share
		// between threads.
		java.text.SimpleDateFormat f=new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	static String sha256(byte[] b) throws Exception{
		return hex(java.security.MessageDigest.getInstance("SHA-256").digest(b));
	}

	static String hex(byte[] d){
		StringBuffer sb=new StringBuffer();
		for(int x=0;x<d.length;x++)
			sb.append(Character.forDigit((d[x]>>4)&0xf,16)).append(Character.forDigit(d[x]&0xf,16));
		// Upper-case hex with no separators, the same form FINGERPRINT_OK and normalizeFp expect.
		return sb.toString().toUpperCase(Locale.ROOT);
	}

	static String join(Collection c){
		StringBuffer sb=new StringBuffer();
		for(Iterator it=c.iterator();it.hasNext();)
			sb.append(sb.length()>0?",":"").append(it.next());
		return sb.toString();
	}

	static String subject(X509Certificate cert){
		try{
			return clean(cert.getSubjectX500Principal().getName());
		}catch(Exception e){
			return "?";
		}
	}

	static String issuer(X509Certificate cert){
		try{
			return clean(cert.getIssuerX500Principal().getName());
		}catch(Exception e){
			return "?";
		}
	}

	static String subjects(Vector certs){
		StringBuffer sb=new StringBuffer();
		for(int x=0;x<certs.size();x++)
			sb.append(x>0?" / ":"").append(subject((X509Certificate)certs.elementAt(x)));
		return sb.toString();
	}

	static String clean(String s){
		return clean(s, 200);
	}

	static String clean(String s,int max){
		if(s==null)
			return "null";
		StringBuffer sb=new StringBuffer();
		for(int x=0;x<s.length() && x<max;x++){
			char c=s.charAt(x);
			// Control characters, non-ASCII and <>&"' become '?', and the text is cut at max
			// characters.
			sb.append((c>=0x20 && c<=0x7e && "<>&\"'".indexOf(c)<0)?c:'?');
		}
		return sb.toString();
	}

	static void logThrottled(String key,String msg){
		long now=System.currentTimeMillis();
		synchronized(last_logged){
			Long last=(Long)last_logged.get(key);
			if(last!=null && now-last.longValue()<LOG_THROTTLE)
				return;
			// This bounds the map the same way; clearing it lets every throttled message log again
			// once.
			if(last_logged.size()>1000)
				last_logged.clear();
			last_logged.put(key, new Long(now));
		}
		Common.log("SERVER", 0, msg);
	}

	static void close(Socket sock){
		try{
			if(sock!=null)
				sock.close();
		}catch(Exception e){
		}
	}
}
