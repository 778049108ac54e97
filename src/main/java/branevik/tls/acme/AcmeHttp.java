package branevik.tls.acme;

import com.branevik.client.Common;
import com.branevik.client.URLConnection;
import com.branevik.client.VRL;

import branevik.server.ServerStatus;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The HTTP requests of the ACME client (and of the published IP lists): directly, through the
 * server's outbound proxy (the update proxy settings), or through a linked DMZ.
 */
public class AcmeHttp {

	/** One answer: its code, its body, its headers and its Link headers. */
	public static class Resp {
		public int code;
		public byte[] body = new byte[0];
		public Vector<String> links = new Vector<String>();
		Properties headers = new Properties(); // lowercase name => first value

		public String header(String name) {
			return headers.getProperty(name.toLowerCase());
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/** One request to an authority: the address must be one of its own (see checkAcmeUrl). */
	public static Resp acme(String directory, String route, String method, String url, byte[] body, String ctype, String accept) throws Exception {
		checkAcmeUrl(url, directory);
		Properties h = new Properties();
		h.put("User-Agent", "CrushMFT/27 (ACME; design/84)");
		return request(route, method, url, body, ctype, accept, h, 4 * 1024 * 1024, 15000, 30000, false);
	}

	/**
	 * One request by the route ("direct", "proxy" or "dmz"). At most max bytes of the answer are
	 * kept; follow says whether redirects are followed.
	 */
	public static Resp request(String route, String method, String url, byte[] body, String ctype, String accept, Properties headers, int max, int connect_ms, int read_ms, boolean follow) throws Exception {
		if (route.equals("dmz"))
			return throughDmz(method, url, body, ctype, accept, headers, max, read_ms);
		Proxy px = route.equals("proxy") ? proxy() : null;
		if (route.equals("proxy") && px == null)
			throw new Exception("No outbound proxy is set (Preferences, Updates, proxy).");
		HttpURLConnection h = (HttpURLConnection) (px == null ? new URL(url).openConnection(Proxy.NO_PROXY) : new URL(url).openConnection(px));
		h.setConnectTimeout(connect_ms);
		h.setReadTimeout(read_ms);
		h.setInstanceFollowRedirects(follow);
		h.setRequestMethod(method);
		if (px != null && px.type() == Proxy.Type.HTTP && !ServerStatus.SG("update_proxy_user").equals(""))
			h.setAuthenticator(proxyAuth());
		set(h, headers, accept);
		try {
			if (body != null) {
				h.setDoOutput(true);
				if (ctype != null)
					h.setRequestProperty("Content-Type", ctype);
				h.setFixedLengthStreamingMode(body.length);
				OutputStream out = h.getOutputStream();
				out.write(body);
				out.close();
			}
			Resp r = new Resp();
			r.code = h.getResponseCode();
			for (Map.Entry<String, List<String>> e : h.getHeaderFields().entrySet()) {
				if (e.getKey() == null || e.getValue().isEmpty())
					continue;
				r.headers.put(e.getKey().toLowerCase(), e.getValue().get(0));
				if (e.getKey().equalsIgnoreCase("Link"))
					r.links.addAll(e.getValue());
			}
			// For codes of 400 and up the error stream holds the answer; either may be missing.
			InputStream in = r.code >= 400 ? h.getErrorStream() : h.getInputStream();
			r.body = read(in, max);
			return r;
		} finally {
			h.disconnect();
		}
	}

	static void set(HttpURLConnection h, Properties headers, String accept) {
		for (Enumeration e = headers == null ? new Properties().keys() : headers.keys(); e.hasMoreElements();) {
			String k = e.nextElement().toString();
			h.setRequestProperty(k, headers.getProperty(k));
		}
		if (accept != null)
			h.setRequestProperty("Accept", accept);
	}

	static byte[] read(InputStream in, int max) throws Exception {
		if (in == null)
			return new byte[0];
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				if (b.size() + n > max)
					throw new Exception("The answer is larger than " + max + " bytes.");
				b.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return b.toByteArray();
	}

	/** The request relayed by a linked DMZ (the DMZ link carries it: use_dmz). */
	static Resp throughDmz(String method, String url, byte[] body, String ctype, String accept, Properties headers, int max, int read_ms) throws Exception {
		Properties config = URLConnection.caOnly();
		config.put("use_dmz", "true");
		config.put("timeout", "" + read_ms);
		URLConnection c = URLConnection.openConnection(new VRL(url), config);
		c.setRequestMethod(method);
		c.setResendOnFailure(false);
		for (Enumeration e = headers == null ? new Properties().keys() : headers.keys(); e.hasMoreElements();) {
			String k = e.nextElement().toString();
			c.setRequestProperty(k, headers.getProperty(k));
		}
		if (accept != null)
			c.setRequestProperty("Accept", accept);
		try {
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", ctype);
				c.setLength(body.length);
				OutputStream out = c.getOutputStream();
				out.write(body);
				out.close();
			}
			Resp r = new Resp();
			r.code = c.getResponseCode();
			String[] names = { "Location", "Replay-Nonce", "Retry-After", "Content-Type", "ETag", "Last-Modified" };
			for (int x = 0; x < names.length; x++)
				if (c.getHeaderField(names[x]) != null)
					r.headers.put(names[x].toLowerCase(), c.getHeaderField(names[x]));
			r.links.addAll(c.getHeaderFields("Link"));
			r.body = read(c.getInputStream(), max);
			return r;
		} finally {
			c.disconnect();
		}
	}

	/** The server's outbound proxy (update_proxy_host and _port, SOCKS when its type says so), or
	 *  null when none is set. */
	public static Proxy proxy() {
		String host = ServerStatus.SG("update_proxy_host").trim();
		if (host.equals("") || !ServerStatus.SG("update_proxy_port").trim().matches("[0-9]+"))
			return null;
		Proxy.Type t = ServerStatus.SG("update_proxy_type").toLowerCase().startsWith("socks") ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
		return new Proxy(t, InetSocketAddress.createUnresolved(host, Integer.parseInt(ServerStatus.SG("update_proxy_port").trim())));
	}

	/** The update proxy's user and password, given to the proxy's own challenges (for https on the
	 *  tunnel's CONNECT) and never to the server asked. */
	static Authenticator proxyAuth() throws Exception {
		final String user = ServerStatus.SG("update_proxy_user");
		final String pass = Common.encryptDecrypt(ServerStatus.SG("update_proxy_pass"), false);
		return new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(user, pass.toCharArray()) : null;
			}
		};
	}

	/** Whether a DMZ is linked to this server, so a request may go out through it. */
	public static boolean dmzLinked() {
		Object o = Common.System2.get("branevik.dmz.hosts");
		return !Common.dmz_mode && o instanceof Vector && ((Vector) o).size() > 0;
	}

	/**
	 * An address the authority gave may only be fetched when it is https (http only on this
	 * machine) and on the host of its directory: the authority cannot send the server elsewhere.
	 */
	public static void checkAcmeUrl(String url, String directory) throws Exception {
		URL u = new URL(url);
		URL d = new URL(directory);
		boolean local = u.getHost().equals("127.0.0.1") || u.getHost().equalsIgnoreCase("localhost") || u.getHost().equals("[::1]");
		if (!u.getProtocol().equals("https") && !(u.getProtocol().equals("http") && local))
			throw new Exception("An ACME address must be https: " + url);
		if (u.getUserInfo() != null)
			throw new Exception("An ACME address has no user or password in it: " + url);
		if (!u.getHost().equalsIgnoreCase(d.getHost()) || u.getPort() != d.getPort())
			throw new Exception("The authority named an address that is not its own (" + u.getHost() + "): " + url);
	}
}
