package com.branevik.client.vault;

import com.branevik.client.URLConnection;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Vault-facing REST calls.
 */
public class VaultHttp {
	/*** The User-Agent sent to every vault endpoint. */
	static final String AGENT = "CrushMFT-Vault";
	/*** Max response size we'll read. */
	static final int MAX = 4 * 1024 * 1024;

	public static class Answer {
		public int code;
		/**
		 * Never null: an answer with no body reads as empty.
		 */
		public byte[] body = new byte[0];
		public String location = "";

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		public JSONObject json() {
			// Anything but a JSON object, including unparsable text, gives an empty object.
			Object o = JSONValue.parse(text());
			return (o instanceof JSONObject) ? (JSONObject) o : new JSONObject();
		}

		/**
		 * Redirects are not followed, so a 3xx is not ok and carries its Location.
		 */
		public boolean ok() {
			return (code >= 200 && code <= 299);
		}

		/*** The service's own words from an error answer, in the shapes a refusing
		 * 	service answers in, or the bare text cut to 300 characters. */
		public String refusal() {
			// Shapes are tried in this order. Example:
			// {"error":{"code":"Forbidden","message":"Denied","innererror":{"code":"X"}}} gives
			// "Forbidden X: Denied".
			String t = text().trim();
			Object o = JSONValue.parse(t);
			if (!(o instanceof JSONObject)) {
				return t.length() > 300 ? t.substring(0, 300) + "..." : t;
			}
			JSONObject j = (JSONObject) o;
			Object e = j.get("error");
			if (e instanceof JSONObject) {
				/*** "error" as an object: code, message and an inner code. */
				JSONObject ej = (JSONObject) e;
				Object m = ej.get("message");
				Object c = ej.get("code");
				Object xi = ej.get("innererror");
				String ic = (xi instanceof JSONObject && ((JSONObject) xi).get("code") != null) ? " " + ((JSONObject) xi).get("code") : "";
				return (c == null ? "" : c + ic + ": ") + (m == null ? "" : m);
			}
			/*** an error with its description */
			if (e != null && j.get("error_description") != null) {
				return e + ": " + j.get("error_description");
			}
			if (j.get("message") != null) {
				return (j.get("__type") == null ? "" : j.get("__type") + ": ") + j.get("message");
			}
			if (j.get("Message") != null) {
				return (j.get("__type") == null ? "" : j.get("__type") + ": ") + j.get("Message");
			}
			if (j.get("errors") != null) {
				return "" + j.get("errors");
			}
			if (e != null) {
				return "" + e;
			}
			return t.length() > 300 ? t.substring(0, 300) + "..." : t;
		}
	}

	/*** Where a vault is really reached: its own CA certificate, a DMZ to
	 * go through, and the socket timeout. */
	public static class Route {
		public String ca_pem = "";
		public String use_dmz = "";
		public String timeout = "";

		/**
		 * A null profile gives a Route with every field empty.
		 */
		public static Route of(Properties profile) {
			Route r = new Route();
			if (profile == null)
				return r;
			r.ca_pem = profile.getProperty("keyvault_ca_pem", "");
			/*** a use_dmz of "false" means no DMZ */
			String d = profile.getProperty("use_dmz", "").trim();
			r.use_dmz = (d.equals("false")) ? "" : d;
			r.timeout = profile.getProperty("timeout", "").trim();
			return r;
		}
	}

	/*** One HTTPS call: https-only, timeouts, and an SSLContext that
	 * trusts the given CA certificate when there is one.
	 * @throws Exception - a PLAIN message of what was reached and how it refused. */
	public static Answer call(String method, String url, byte[] body, String type, String[][] headers, Route route) throws Exception {
		if (route == null)
			route = new Route();
		// A test endpoint replaces scheme, host and port but keeps path and query. Trailing
		// slashes are trimmed so they are not doubled.
		String test = System.getProperty("crushmft.vault.test_endpoint", "");
		URL u = new URL(url);
		/*** The real address, sent to a test endpoint */
		String meant = u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
		if (!test.equals("")) {
			u = new URL(test.replaceAll("/+$", "") + u.getFile());
		}
		/*** plain http only to a loopback host */
		if (!(u.getProtocol().equals("https")) && !(u.getProtocol().equals("http") && loopback(u.getHost()))) {
			throw new Exception("A vault is only called over https: " + url);
		}
		/*** A test endpoint is never sent through a DMZ. */
		if (!route.use_dmz.equals("") && test.equals("")) {
			// The DMZ gets the original url, not the swapped one.
			return throughDmz(method, url, body, type, headers, route);
		}
		HttpURLConnection h = (HttpURLConnection) u.openConnection();
		// Any Location is handed back to the caller instead of being followed.
		h.setInstanceFollowRedirects(false);
		// The default is 30 s, and a timeout that is not a number is ignored. Connecting is capped
		// at 15 s: a timeout of 60000 gives connect 15000 and read 60000.
		int t = 30000;
		try {
			if (!route.timeout.equals(""))
				t = Integer.parseInt(route.timeout);
		} catch (Exception e) {
		}
		h.setConnectTimeout(Math.min(t, 15000));
		h.setReadTimeout(t);
		h.setUseCaches(false);
		if (h instanceof HttpsURLConnection) {
			/*** A test CA file is used only with a test endpoint. */
			String test_ca = System.getProperty("crushmft.vault.test_ca", "");
			SSLContext ctx = null;
			// The test CA file wins over the profile's CA.
			if (!test.equals("") && !test_ca.equals("")) {
				ctx = trusting(new String(java.nio.file.Files.readAllBytes(new java.io.File(test_ca).toPath()), StandardCharsets.UTF_8));
			} else if (route.ca_pem != null && !route.ca_pem.trim().equals("")) {
				ctx = trusting(route.ca_pem);
			}
			/*** with no ctx, the default trust store is used */
			if (ctx != null)
				((HttpsURLConnection) h).setSSLSocketFactory(ctx.getSocketFactory());
		}
		h.setRequestMethod(method);
		h.setRequestProperty("User-Agent", AGENT);
		h.setRequestProperty("Accept", "application/json");
		if (!test.equals(""))
			h.setRequestProperty("X-Test-Host", meant);
		// Set after the defaults, so a caller's header replaces User-Agent or Accept. Each row is
		// {name, value}.
		for (int x = 0; headers != null && x < headers.length; x++) {
			h.setRequestProperty(headers[x][0], headers[x][1]);
		}
		if (body != null) {
			h.setDoOutput(true);
			if (type != null)
				h.setRequestProperty("Content-Type", type);
			OutputStream out = h.getOutputStream();
			out.write(body);
			out.close();
		}
		Answer a = new Answer();
		a.code = h.getResponseCode();
		a.location = (h.getHeaderField("Location") == null) ? "" : h.getHeaderField("Location");
		// The error stream may be null, which read() turns into an empty body.
		a.body = read((a.code >= 400) ? h.getErrorStream() : h.getInputStream());
		return a;
	}

	/*** A vault reached THROUGH a DMZ, over URLConnection.  The vault's own
	 * CA certificate cannot be used there: the trusted CAs are checked instead. */
	static Answer throughDmz(String method, String url, byte[] body, String type, String[][] headers, Route route) throws Exception {
		if (!route.ca_pem.trim().equals("")) {
			throw VaultSaid.setup("A vault reached through a DMZ is checked against the trusted CAs only: its own CA certificate cannot be used there.", "Leave the CA certificate empty, or reach the vault directly.");
		}
		Properties config = URLConnection.caOnly();
		config.put("use_dmz", route.use_dmz);
		if (!route.timeout.equals(""))
			config.put("timeout", route.timeout);
		URLConnection urlc=URLConnection.openRemote(url, config);
		urlc.setRequestMethod(method);
		urlc.setRequestProperty("User-Agent", AGENT);
		urlc.setRequestProperty("Accept", "application/json");
		for (int x = 0; headers != null && x < headers.length; x++) {
			urlc.setRequestProperty(headers[x][0], headers[x][1]);
		}
		if (body != null) {
			urlc.setDoOutput(true);
			if (type != null)
				urlc.setRequestProperty("Content-Type", type);
			OutputStream out = urlc.getOutputStream();
			out.write(body);
			out.close();
		}
		Answer a = new Answer();
		a.code = urlc.getResponseCode();
		a.location = (urlc.getHeaderField("Location") == null) ? "" : urlc.getHeaderField("Location");
		a.body = read(urlc.getInputStream());
		return a;
	}

	/**
	 * The check runs after each 16 KB chunk. Up to MAX bytes are accepted, and one byte more
	 * throws. The stream is closed either way.
	 */
	static byte[] read(InputStream in) throws Exception {
		if (in == null)
			return new byte[0];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] b = new byte[16384];
		int n;
		try {
			while ((n = in.read(b)) > 0) {
				baos.write(b, 0, n);
				if (baos.size() > MAX) {
					throw new Exception("The vault's answer is larger than 4 MB.");
				}
			}
		} finally {
			in.close();
		}
		return baos.toByteArray();
	}

	static boolean loopback(String host) {
		// URL.getHost keeps the brackets on an IPv6 literal, hence both forms of ::1. Only these
		// literal names count.
		return host.equals("127.0.0.1") || host.equals("localhost") || host.equals("[::1]") || host.equals("::1");
	}

	/*** An SSLContext trusting ONLY the certificates in the PEM given. */
	public static SSLContext trusting(String pem) throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		java.util.Collection<? extends java.security.cert.Certificate> certs = cf.generateCertificates(new ByteArrayInputStream(pem.trim().getBytes(StandardCharsets.UTF_8)));
		if (certs.isEmpty())
			throw new Exception("The CA certificate given for the vault holds no certificate.");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// load(null, null) starts an empty store held only in memory.
		ks.load(null, null);
		int i = 0;
		for (java.security.cert.Certificate c : certs) {
			ks.setCertificateEntry("ca" + (i++), c);
		}
		javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		return ctx;
	}

	static Answer get(String url, String[][] headers, Route route) throws Exception {
		return call("GET", url, null, null, headers, route);
	}

	static Answer postJson(String url, String json, String[][] headers, Route route) throws Exception {
		return call("POST", url, json.getBytes(StandardCharsets.UTF_8), "application/json", headers, route);
	}
}
