package branevik.gateway;

import com.branevik.client.CertPinStore;
import com.branevik.client.Common;
import com.branevik.client.TrustManagerCustom;
import com.branevik.client.VRL;
import com.branevik.rbac.EndpointPolicy;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Log;
import branevik.tls.TlsEntries;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Outbound connections from the App Gateway to an app's upstreams: picking an upstream,
 * failing over between upstreams, optional TLS (with pinning or normal verification and an
 * optional client certificate), and the background health check.
 */
public class GatewayUpstream {
	/** An upstream could not be reached. The message says how. */
	public static class Unreachable extends IOException {
		Unreachable(String m, Throwable cause) {
			super(m, cause);
		}
	}

	public static final String PIN_SCOPE = "gateway";
	static final long DOWN_MS = 30000;

	/** Per app and upstream URL: availability, last error and health check result. */
	public static class State {
		public final String app;
		public final String url;
		/**
		 * Epoch milliseconds; 0 or any past time means up.
		 */
		public volatile long downUntil = 0;
		public volatile String lastError = "";
		public volatile long lastErrorAt = 0;
		/**
		 * -1 until the first successful connection.
		 */
		public volatile long connectMs = -1;
		public volatile long checkedAt = 0;
		public volatile String checkResult = "";
		public final AtomicInteger inFlight = new AtomicInteger();

		State(String app, String url) {
			this.app = app;
			this.url = url;
		}

		public boolean down(long now) {
			return downUntil > now;
		}
	}

	static final ConcurrentHashMap<String, State> states = new ConcurrentHashMap<String, State>();

	/** The state of one upstream of an app, created on first use. */
	public static State state(GatewayApp app, String url) {
		// The key is the app id, a space, then the URL; forget() removes entries by that same
		// prefix, so the two formats must stay in step.
		return states.computeIfAbsent(app.id + " " + url, k -> new State(app.id, url));
	}

	/** Pick an upstream for the next request: declared order takes the first live one, otherwise
	 *  the live one with the fewest requests in flight is taken. */
	public static String pick(GatewayApp app) {
		long now = System.currentTimeMillis();
		String best = null;
		int load = Integer.MAX_VALUE;
		for (int x = 0; x < app.upstreams.size(); x++) {
			String u = app.upstreams.elementAt(x).toString();
			State s = state(app, u);
			if (s.down(now))
				continue;
			// In "order" mode the first live upstream is returned at once.
			if (app.balance.equals("order"))
				return u;
			int n = s.inFlight.get();
			// The strict < means ties go to the earliest declared upstream. The result is null
			// when every upstream is down.
			if (n < load) {
				load = n;
				best = u;
			}
		}
		return best;
	}

	/** The path component of an upstream URL, "" when it cannot be read. */
	static String pathOf(String url) {
		try {
			return new VRL(url).getPath();
		} catch (Exception e) {
			return "";
		}
	}

	/** Open a connection to the given upstream, failing over to the other live upstreams that
	 *  serve the same path. A failed upstream is marked down. The caller owns the returned
	 *  socket and must close it. */
	public static Socket open(GatewayApp app, String url) throws Exception {
		// The requested URL is always tried first, even when it is marked down. Only the other
		// upstreams with the same path that are not down are added after it as fallbacks.
		Vector tries = new Vector();
		tries.addElement(url);
		String path = pathOf(url);
		long now = System.currentTimeMillis();
		for (int x = 0; x < app.upstreams.size(); x++) {
			String u = app.upstreams.elementAt(x).toString();
			if (!tries.contains(u) && pathOf(u).equals(path) && !state(app, u).down(now))
				tries.addElement(u);
		}
		Exception last = null;
		for (int x = 0; x < tries.size(); x++) {
			String u = tries.elementAt(x).toString();
			State st = state(app, u);
			long start = System.currentTimeMillis();
			try {
				Socket s = dial(app, u);
				st.connectMs = System.currentTimeMillis() - start;
				// Without a health check, a successful connection is what brings a downed upstream back.
				if (!app.healthChecked())
					st.downUntil = 0;
				return s;
			} catch (Exception e) {
				last = e;
				failed(app, st, e);
			}
		}
		throw new Unreachable(app.name + ": no upstream could be reached (" + reason(last) + ")",
				last);
	}

	/** Takes an upstream out of rotation after a failed connection and logs why. */
	static void failed(GatewayApp app, State st, Exception e) {
		st.lastError = reason(e);
		st.lastErrorAt = System.currentTimeMillis();
		// With health checks, an upstream stays down for at least one check interval. For example,
		// healthSeconds 60 gives 60000 ms, while healthSeconds 10 still gives DOWN_MS, 30000 ms.
		st.downUntil = System.currentTimeMillis()
				+ (app.healthChecked() ? Math.max(DOWN_MS, app.healthSeconds * 1000L) : DOWN_MS);
		GatewayStats.upstreamError(app.id);
		Log.log("SERVER", 0, "App Gateway: " + app.id + " upstream "
				+ new VRL(st.url).safe() + " failed: " + st.lastError);
	}

	/** Why a failure happened, in words. */
	public static String reason(Throwable e) {
		if (e == null)
			return "unknown";
		String m = e.getMessage();
		if (e instanceof SocketTimeoutException)
			return "timed out" + (m == null ? "" : " (" + m + ")");
		if (e instanceof ConnectException)
			return "refused" + (m == null ? "" : " (" + m + ")");
		if (e instanceof UnknownHostException)
			return "the name does not resolve (" + m + ")";
		if (e instanceof SSLException || e instanceof CertificateException)
			return "TLS: " + m;
		// Falls back to the class name when there is no message.
		return m == null ? e.getClass().getSimpleName() : m;
	}

	/** Why an address may not be used as an upstream, or null when it may. Apps saved by a full
	 *  administrator are exempt. */
	static String closed(GatewayApp app, InetAddress a) {
		// Apps saved by a full administrator skip every address rule, including the metadata
		// check.
		if (app.savedByRoot)
			return null;
		String why = EndpointPolicy.closedAddress(a.getHostAddress());
		if (why == null)
			if (a.getHostAddress().equals("169.254.169.254")
					|| a.getHostAddress().equals("100.100.100.200")
					|| a.getHostAddress().equalsIgnoreCase("fd00:ec2:0:0:0:0:0:254"))
				why = "a cloud metadata address";
		return why == null ? null
				: "rule G7: " + why
						+ " (only a full administrator may save an app with such an upstream)";
	}

	/** Open (and TLS-wrap) one connection. The caller owns the returned socket. */
	public static Socket dial(GatewayApp app, String url) throws Exception {
		VRL vrl = new VRL(url);
		boolean https = vrl.getProtocol().equalsIgnoreCase("https");
		String host = vrl.getHost();
		int port = vrl.getPort();
		if (port < 0)
			port = https ? 443 : 80;
		// The name is resolved once, and the address that closed() checks is the same one
		// connected to.
		InetAddress a = InetAddress.getByName(host);
		String why = closed(app, a);
		if (why != null)
			throw new IOException(why);
		Socket sock = new Socket();
		try {
			sock.setTcpNoDelay(true);
			// A connectSeconds of 0 means no connect timeout, since Socket treats 0 as infinite.
			sock.connect(new InetSocketAddress(a, port), app.connectSeconds * 1000);
			// This read timeout covers the TLS handshake; it is replaced by the idle timeout once
			// the connection is ready.
			sock.setSoTimeout(app.connectSeconds * 1000);
			if (!https) {
				sock.setSoTimeout(app.idleSeconds * 1000);
				return sock;
			}
			boolean pin = app.tlsVerify.equals("pin");
			SSLContext sc = SSLContext.getInstance("TLS");
			KeyManager[] km = app.clientCert.equals("") ? null
					: new KeyManager[] { clientKey(app.clientCert) };
			// Null trust managers mean the default trust store. With pinning, the custom trust
			// manager accepts the chain and CertPinStore decides instead.
			sc.init(km, pin ? new TrustManager[] { new TrustManagerCustom() } : null,
					new SecureRandom());
			// autoClose is true, so closing the SSL socket also closes sock. The host name is
			// passed for SNI.
			SSLSocket ssl = (SSLSocket) sc.getSocketFactory().createSocket(sock, host, port, true);
			Common.configureSSLTLSSocket(ssl,
					System.getProperty("crushmft.tls_version_client", Common.DEFAULT_TLS_VERSION));
			ssl.setUseClientMode(true);
			if (pin)
				// The certificate is checked against the pin store instead of the trust store.
				CertPinStore.verifyOrPin(PIN_SCOPE, host, null, true, ssl, null, true);
			else {
				SSLParameters p = ssl.getSSLParameters();
				// Makes the handshake check the certificate against the host name, as HTTPS does.
				p.setEndpointIdentificationAlgorithm("HTTPS");
				ssl.setSSLParameters(p);
				ssl.startHandshake();
			}
			ssl.setSoTimeout(app.idleSeconds * 1000);
			return ssl;
		} catch (Exception e) {
			try {
				sock.close();
			} catch (Exception e2) {
			}
			throw e;
		}
	}

	/** Client certificate keys read from the key store, cached for a minute. */
	static final ConcurrentHashMap<String, Object[]> clientKeys = new ConcurrentHashMap<String, Object[]>();

	static KeyManager clientKey(String id) throws Exception {
		Object[] cached = clientKeys.get(id);
		// cached[2] is the load time; after 60000 ms the entry is read again from the key store.
		if (cached == null || System.currentTimeMillis() - (Long) cached[2] > 60000) {
			Object[] e = TlsEntries.keyEntry(id);
			cached = new Object[] { e[0], e[1], System.currentTimeMillis() };
			clientKeys.put(id, cached);
		}
		return new ClientKey((PrivateKey) cached[0], (X509Certificate[]) cached[1]);
	}

	/** Offers one fixed client certificate and key. */
	static class ClientKey extends X509ExtendedKeyManager {
		final PrivateKey key;
		final X509Certificate[] chain;

		ClientKey(PrivateKey key, X509Certificate[] chain) {
			this.key = key;
			this.chain = chain;
		}

		/**
		 * Every alias is the fixed "client", and the getters ignore the alias they are given.
		 */
		@Override
		public String chooseClientAlias(String[] types, Principal[] issuers, Socket socket) {
			return "client";
		}

		@Override
		public String chooseEngineClientAlias(String[] types, Principal[] issuers,
				SSLEngine engine) {
			return "client";
		}

		@Override
		public X509Certificate[] getCertificateChain(String alias) {
			return chain;
		}

		@Override
		public PrivateKey getPrivateKey(String alias) {
			return key;
		}

		@Override
		public String[] getClientAliases(String type, Principal[] issuers) {
			return new String[] { "client" };
		}

		@Override
		public String[] getServerAliases(String type, Principal[] issuers) {
			// This manager is only ever used on the client side.
			return null;
		}

		@Override
		public String chooseServerAlias(String type, Principal[] issuers, Socket socket) {
			return null;
		}
	}

	// ------------------------------------------------------------------
	// Health checking
	// ------------------------------------------------------------------

	/** Probe one upstream: connect (with TLS for https), then send a GET for the probe path. The
	 *  upstream is up when the answer's status code is below 500. The result tells which step
	 *  failed. */
	public static JSONObject probe(GatewayApp app, String url, String path) {
		JSONObject o = new JSONObject();
		o.put("url", new VRL(url).safe());
		long start = System.currentTimeMillis();
		Socket s = null;
		try {
			s = dial(app, url);
			o.put("connect_ms", System.currentTimeMillis() - start);
			// Certificate details are collected on a best-effort basis; a failure to read them
			// does not fail the probe.
			if (s instanceof SSLSocket) {
				try {
					X509Certificate c = (X509Certificate) ((SSLSocket) s).getSession()
							.getPeerCertificates()[0];
					o.put("certificate", c.getSubjectX500Principal().getName());
					o.put("issuer", c.getIssuerX500Principal().getName());
					o.put("expires", c.getNotAfter().getTime());
				} catch (Exception e) {
				}
				o.put("tls", ((SSLSocket) s).getSession().getProtocol());
				o.put("client_certificate", !app.clientCert.equals(""));
			}
			VRL vrl = new VRL(url);
			String base = vrl.getPath();
			String p = path == null || path.equals("") ? "/" : path;
			// Joins without a doubled slash. Base "/app/" with "/health" gives "/app/health", and
			// so does base "/app". An empty probe path becomes "/".
			String target = base.endsWith("/") && p.startsWith("/") ? base + p.substring(1)
					: base + p;
			// The port is included only when the URL names one.
			String hostField = vrl.getHost() + (vrl.getPort() > 0 ? ":" + vrl.getPort() : "");
			// Send the entrance host name instead of the upstream's when the app is set to.
			if (app.hostHeader.equals("entrance") && app.hosts.size() > 0)
				hostField = app.hosts.elementAt(0).toString();
			OutputStream out = s.getOutputStream();
			out.write(("GET " + target + " HTTP/1.1\r\n" + "Host: " + hostField + "\r\n"
					+ "User-Agent: CrushMFT-AppGateway-Check\r\n" + "Accept: */*\r\n"
					+ "Connection: close\r\n\r\n").getBytes("UTF8"));
			out.flush();
			InputStream in = s.getInputStream();
			StringBuffer line = new StringBuffer();
			int c;
			// Reads only the status line, up to LF or 200 characters; trim() drops the trailing
			// CR.
			while ((c = in.read()) >= 0 && c != '\n' && line.length() < 200)
				line.append((char) c);
			String status = line.toString().trim();
			o.put("ms", System.currentTimeMillis() - start);
			o.put("status", status);
			int code = 0;
			try {
				// "HTTP/1.1 503 Service Unavailable" gives 503. An unreadable line leaves 0, which
				// counts as not reached.
				code = Integer.parseInt(status.split(" ")[1]);
			} catch (Exception e) {
			}
			o.put("reached", code > 0);
			// Any answer below 500, such as 401 or 404, still counts as up.
			o.put("up", code > 0 && code < 500);
		} catch (Exception e) {
			o.put("ms", System.currentTimeMillis() - start);
			o.put("reached", Boolean.FALSE);
			o.put("up", Boolean.FALSE);
			o.put("error", reason(e));
		} finally {
			try {
				if (s != null)
					s.close();
			} catch (Exception e) {
			}
		}
		return o;
	}

	static volatile Thread checker = null;

	/** Start the health check thread if an enabled app uses health checks and none is running. */
	public static void ensureChecker() {
		// This is a cheap check without the lock; it is repeated inside the lock so that two
		// callers cannot start two threads.
		if (checker != null && checker.isAlive())
			return;
		boolean any = false;
		Vector v = Gateway.apps();
		for (int x = 0; x < v.size() && !any; x++) {
			GatewayApp app = (GatewayApp) v.elementAt(x);
			if (app.enabled && app.healthChecked())
				any = true;
		}
		if (!any)
			return;
		synchronized (GatewayUpstream.class) {
			if (checker != null && checker.isAlive())
				return;
			Thread t = new Thread(new Runnable() {
				public void run() {
					checkLoop();
				}
			}, "App Gateway health check");
			t.setDaemon(true);
			// The field is set before start(), so a concurrent caller sees the new thread.
			checker = t;
			t.start();
		}
	}

	/** Probes each upstream of the health checked apps when due; ends after 60 idle seconds. */
	static void checkLoop() {
		int idle = 0;
		// idle counts consecutive seconds with no health-checked app. After 60 such seconds the
		// thread ends, and ensureChecker() starts a new one later.
		while (idle < 60) {
			try {
				Thread.sleep(1000);
				Vector v = Gateway.apps();
				boolean any = false;
				long now = System.currentTimeMillis();
				for (int x = 0; x < v.size(); x++) {
					GatewayApp app = (GatewayApp) v.elementAt(x);
					// Without a license, no app is checked and the loop drifts toward ending.
					if (!app.enabled || !app.healthChecked() || !Gateway.licensed())
						continue;
					any = true;
					for (int y = 0; y < app.upstreams.size(); y++) {
						State st = state(app, app.upstreams.elementAt(y).toString());
						if (now - st.checkedAt < app.healthSeconds * 1000L)
							continue;
						JSONObject r = probe(app, st.url, app.healthPath);
						st.checkedAt = System.currentTimeMillis();
						boolean up = Boolean.TRUE.equals(r.get("up"));
						// This is whether the upstream was up before this result, so only up/down
						// transitions are logged.
						boolean was = !st.down(st.checkedAt);
						st.checkResult = up ? String.valueOf(r.get("status"))
								: (r.get("error") != null ? String.valueOf(r.get("error"))
										: String.valueOf(r.get("status")));
						if (up) {
							st.downUntil = 0;
							if (!was)
								Log.log("SERVER", 0, "App Gateway: " + app.id + " upstream "
										+ new VRL(st.url).safe() + " is up again");
						} else {
							st.lastError = st.checkResult;
							st.lastErrorAt = st.checkedAt;
							// Stays down until the next check is due.
							st.downUntil = st.checkedAt + app.healthSeconds * 1000L + 5000;
							if (was)
								Log.log("SERVER", 0, "App Gateway: " + app.id + " upstream "
										+ new VRL(st.url).safe() + " failed its health check: "
										+ st.checkResult);
						}
					}
				}
				idle = any ? 0 : idle + 1;
			} catch (Throwable t) {
				Log.log("SERVER", 1, t);
			}
		}
		// Cleared on exit; ensureChecker() also tests isAlive() for the short gap before this
		// runs.
		checker = null;
	}

	/** The upstream state as JSON. */
	public static JSONObject describe(GatewayApp app, String url) {
		State st = state(app, url);
		long now = System.currentTimeMillis();
		JSONObject o = new JSONObject();
		o.put("url", new VRL(url).safe());
		o.put("up", !st.down(now));
		o.put("in_flight", st.inFlight.get());
		o.put("connect_ms", st.connectMs);
		o.put("last_error", st.lastError);
		o.put("last_error_at", st.lastErrorAt);
		o.put("checked_at", st.checkedAt);
		o.put("check_result", st.checkResult);
		return o;
	}

	/** Forget an app's upstream state. */
	public static void forget(String appId) {
		// Removes every state whose key starts with the app id and a space.
		for (Iterator<String> it = states.keySet().iterator(); it.hasNext();)
			if (it.next().startsWith(appId + " "))
				it.remove();
	}
}
