package com.branevik.client;

import com.branevik.as2core.http.ChunkedInputStream;
import com.branevik.as2core.http.ChunkedOutputStream;
import com.branevik.as2core.http.LineInput;

import java.io.BufferedOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.function.IntFunction;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * An HTTP or HTTPS request on HttpURLConnection. It is set up first (method, headers, length,
 * streaming) and sent when its output or its answer is first asked for. The settings come from a
 * config: timeout (ms), acceptAnyCert (any certificate, as TrustManagerCustom.context takes it: only when it is "true") and use_dmz.
 */
public class URLConnection {
	/** The cipher suite to offer first on HTTPS, or null for the JVM's order. */
	public static String preferred_cipher = null;
	static final String DEFAULT_CONTENT_TYPE = "application/x-www-form-urlencoded";

	URL url = null;
	Properties config = new Properties();
	HttpURLConnection urlc = null;
	Properties requestProps = new Properties();
	boolean content_type_removed = false;
	String method = "GET";
	boolean doOutput = false;
	boolean doInput = true;
	boolean useCaches = false;
	boolean resendOnFailure = true;
	boolean forceTls = false;
	boolean useGlobalProxy = true;
	boolean allowPool = true;
	boolean chunked = false;
	boolean highLatency = false;
	boolean output_used = false;
	long length = -1;
	int readTimeout = -1;
	IntFunction<String> attemptHeaders = null;

	URLConnection(VRL vrl, Properties config) throws IOException {
		this.url = new URL(vrl.getProtocol().toLowerCase() + "://" + (vrl.getHost().indexOf(":") >= 0 ? "[" + vrl.getHost() + "]" : vrl.getHost()) + (vrl.getPort() > 0 ? ":" + vrl.getPort() : "") + pathAndQuery(vrl.toString()));
		if (config != null)
			this.config = config;
	}

	static String pathAndQuery(String u) {
		int a = u.indexOf("://");
		int slash = a < 0 ? -1 : u.indexOf("/", a + 3);
		return slash < 0 ? "/" : u.substring(slash);
	}

	/** A request to one of this product's own servers, set up from the connection's prefs. */
	public static URLConnection openConnection(VRL vrl, Properties config) throws IOException {
		String p = vrl.getProtocol().toLowerCase();
		if (!p.equals("http") && !p.equals("https"))
			throw new IOException("Not an http or https url: " + vrl.safe());
		return new URLConnection(vrl, config);
	}

	public static URLConnection openConnection(VRL vrl) throws IOException {
		return openConnection(vrl, new Properties());
	}

	/** A request to an outside service. */
	public static URLConnection openRemote(String url, Properties config) throws IOException {
		return openConnection(new VRL(url), config);
	}

	/** A config that trusts only certificates from the trusted CAs. */
	public static Properties caOnly() {
		Properties p = new Properties();
		p.put("acceptAnyCert", "false");
		return p;
	}

	/** The settings of a client's config that a request of its own takes. */
	public static Properties requestConfig(Properties config) {
		Properties p = caOnly();
		String[] keys = { "acceptAnyCert", "timeout", "use_dmz" };
		for (int x = 0; config != null && x < keys.length; x++)
			if (config.getProperty(keys[x]) != null)
				p.put(keys[x], config.getProperty(keys[x]));
		return p;
	}

	/** A line for the log: passwords in urls and secret-looking query values are masked. */
	public static String redactLine(String s) {
		if (s == null)
			return "";
		s = s.replaceAll("(://[^/:@\\s]*:)[^@\\s/]*@", "$1********@");
		return s.replaceAll("(?i)([?&;](?:[a-z_.]*(?:token|delegation|signature|sig|pass|password|secret|key|auth)[a-z_.]*)=)[^&\\s]*", "$1********");
	}

	public static String consumeResponse(InputStream in) throws IOException {
		return Common.consumeResponse(in);
	}

	// ---- setting up ----

	public void setRequestMethod(String method) {
		this.method = method.toUpperCase();
	}

	public String getRequestMethod() {
		return method;
	}

	/** Sets a header; null takes it off, and for Content-Type also drops the default type. */
	public void setRequestProperty(String key, String val) {
		for (Enumeration e = requestProps.keys(); e.hasMoreElements();) {
			String k = e.nextElement().toString();
			if (k.equalsIgnoreCase(key))
				requestProps.remove(k);
		}
		if (val != null)
			requestProps.put(key, val);
		else if (key.equalsIgnoreCase("Content-Type"))
			content_type_removed = true;
	}

	/** The headers set on the request. */
	public Properties getRequestProps() {
		return requestProps;
	}

	/** The Content-Type the request goes with. */
	public String getContentType() {
		for (Enumeration e = requestProps.keys(); e.hasMoreElements();) {
			String k = e.nextElement().toString();
			if (k.equalsIgnoreCase("Content-Type"))
				return requestProps.getProperty(k);
		}
		return content_type_removed ? "" : DEFAULT_CONTENT_TYPE;
	}

	public void setDoOutput(boolean b) {
		doOutput = b;
	}

	public void setDoInput(boolean b) {
		doInput = b;
	}

	public void setUseCaches(boolean b) {
		useCaches = b;
	}

	/** The body's length; -1 is unknown. */
	public void setLength(long length) {
		this.length = length;
	}

	public void setReadTimeout(int ms) {
		readTimeout = ms;
	}

	/** Whether a request that failed before its answer is sent once more (never after its body was written). */
	public void setResendOnFailure(boolean b) {
		resendOnFailure = b;
	}

	/** Only TLS 1.2 and later on HTTPS. */
	public void setForceTls(boolean b) {
		forceTls = b;
	}

	/** Whether the JVM's proxy settings apply; false goes direct. */
	public void setUseGlobalProxy(boolean b) {
		useGlobalProxy = b;
	}

	/** Whether the connection may be kept for the next request. */
	public void setAllowPool(boolean b) {
		allowPool = b;
	}

	/** A body of unknown length goes chunked. */
	public void setUseChunkedStreaming(boolean b) {
		chunked = b;
	}

	/** Larger buffers, for links with a long round trip. */
	public void enableHighLatencyBuffer() {
		highLatency = true;
	}

	/** Gives the Authorization header of each attempt (0 the first); null sends none. */
	public void setAttemptHeaders(IntFunction<String> f) {
		attemptHeaders = f;
	}

	public URL getURL() {
		return url;
	}

	// ---- sending ----

	void connect(int attempt) throws IOException {
		String dmz = config.getProperty("use_dmz", "false");
		if (!dmz.equals("") && !dmz.equalsIgnoreCase("false") && !dmz.equalsIgnoreCase("no"))
			urlc = new DmzConnection(url);
		else
			urlc = (HttpURLConnection) (useGlobalProxy ? url.openConnection() : url.openConnection(Proxy.NO_PROXY));
		int timeout = 30000;
		try {
			if (!config.getProperty("timeout", "").trim().equals(""))
				timeout = Integer.parseInt(config.getProperty("timeout").trim());
		} catch (NumberFormatException e) {
		}
		urlc.setConnectTimeout(Math.min(timeout, 30000));
		urlc.setReadTimeout(readTimeout >= 0 ? readTimeout : timeout);
		urlc.setRequestMethod(method);
		urlc.setDoOutput(doOutput);
		urlc.setDoInput(doInput);
		urlc.setUseCaches(useCaches);
		urlc.setInstanceFollowRedirects(false);
		if (urlc instanceof HttpsURLConnection)
			tls((HttpsURLConnection) urlc);
		for (Enumeration e = requestProps.keys(); e.hasMoreElements();) {
			String k = e.nextElement().toString();
			urlc.setRequestProperty(k, requestProps.getProperty(k));
		}
		if (doOutput && getContentType().equals(DEFAULT_CONTENT_TYPE))
			urlc.setRequestProperty("Content-Type", DEFAULT_CONTENT_TYPE);
		if (!allowPool)
			urlc.setRequestProperty("Connection", "close");
		if (attemptHeaders != null) {
			String h = attemptHeaders.apply(attempt);
			if (h != null)
				urlc.setRequestProperty("Authorization", h);
		}
		if (doOutput) {
			if (length >= 0)
				urlc.setFixedLengthStreamingMode(length);
			else if (chunked)
				urlc.setChunkedStreamingMode(highLatency ? 1024 * 1024 : 65536);
		}
	}

	void tls(HttpsURLConnection s) throws IOException {
		boolean any = config.getProperty("acceptAnyCert", "false").equals("true");
		if (!any && !forceTls && preferred_cipher == null)
			return;
		try {
			final SSLSocketFactory f = TrustManagerCustom.context("https", s.getURL().getHost(), null, any).getSocketFactory();
			s.setSSLSocketFactory(new javax.net.ssl.SSLSocketFactory() {
				java.net.Socket ready(java.net.Socket sock) {
					if (sock instanceof javax.net.ssl.SSLSocket) {
						javax.net.ssl.SSLSocket ssl = (javax.net.ssl.SSLSocket) sock;
						if (forceTls)
							Common.configureSSLTLSSocket(ssl, System.getProperty("crushmft.tls_version_client", Common.DEFAULT_TLS_VERSION));
						if (preferred_cipher != null && java.util.Arrays.asList(ssl.getSupportedCipherSuites()).contains(preferred_cipher)) {
							Vector v = new Vector();
							v.addElement(preferred_cipher);
							String[] enabled = ssl.getEnabledCipherSuites();
							for (int x = 0; x < enabled.length; x++)
								if (!enabled[x].equals(preferred_cipher))
									v.addElement(enabled[x]);
							ssl.setEnabledCipherSuites((String[]) v.toArray(new String[v.size()]));
						}
					}
					return sock;
				}

				public String[] getDefaultCipherSuites() {
					return f.getDefaultCipherSuites();
				}

				public String[] getSupportedCipherSuites() {
					return f.getSupportedCipherSuites();
				}

				public java.net.Socket createSocket(java.net.Socket sock, String host, int port, boolean autoClose) throws IOException {
					return ready(f.createSocket(sock, host, port, autoClose));
				}

				public java.net.Socket createSocket(String host, int port) throws IOException {
					return ready(f.createSocket(host, port));
				}

				public java.net.Socket createSocket(String host, int port, java.net.InetAddress local, int localPort) throws IOException {
					return ready(f.createSocket(host, port, local, localPort));
				}

				public java.net.Socket createSocket(java.net.InetAddress host, int port) throws IOException {
					return ready(f.createSocket(host, port));
				}

				public java.net.Socket createSocket(java.net.InetAddress address, int port, java.net.InetAddress local, int localPort) throws IOException {
					return ready(f.createSocket(address, port, local, localPort));
				}
			});
			if (any)
				s.setHostnameVerifier((host, session) -> true);
		} catch (Exception e) {
			throw new IOException("TLS could not be set up: " + e, e);
		}
	}

	/** Connects and sends the request, once more on a failure when that is allowed. */
	void send() throws IOException {
		if (urlc != null && (output_used || responded))
			return;
		for (int attempt = 0;; attempt++) {
			if (urlc == null)
				connect(attempt);
			try {
				urlc.getResponseCode();
				responded = true;
				return;
			} catch (IOException e) {
				urlc.disconnect();
				urlc = null;
				if (attempt > 0 || !resendOnFailure || output_used)
					throw e;
			}
		}
	}

	boolean responded = false;

	public OutputStream getOutputStream() throws IOException {
		if (urlc == null)
			connect(0);
		output_used = true;
		OutputStream o = urlc.getOutputStream();
		return highLatency ? new BufferedOutputStream(o, 1024 * 1024) : o;
	}

	public InputStream getInputStream() throws IOException {
		send();
		try {
			return urlc.getInputStream();
		} catch (IOException e) {
			// An error answer's body is the answer.
			InputStream err = urlc.getErrorStream();
			if (err == null)
				throw e;
			return err;
		}
	}

	/** The status code, or -1 when nothing answered in HTTP. */
	public int getResponseCode() throws IOException {
		send();
		return urlc.getResponseCode();
	}

	public String getResponseMessage() throws IOException {
		send();
		return urlc.getResponseMessage();
	}

	/** "HTTP/1.1 200 OK" */
	public String getStatusLine() throws IOException {
		send();
		String line = urlc.getHeaderField(0);
		return line == null ? "HTTP/1.1 " + urlc.getResponseCode() : line;
	}

	public String getHeaderField(String key) {
		try {
			send();
			return urlc.getHeaderField(key);
		} catch (IOException e) {
			return null;
		}
	}

	/** Every value of a response header, in order. */
	public Vector getHeaderFields(String key) {
		Vector v = new Vector();
		try {
			send();
		} catch (IOException e) {
			return v;
		}
		for (java.util.Map.Entry<String, List<String>> e : urlc.getHeaderFields().entrySet())
			if (e.getKey() != null && e.getKey().equalsIgnoreCase(key))
				v.addAll(e.getValue());
		return v;
	}

	public void disconnect() {
		if (urlc != null)
			urlc.disconnect();
	}

	/**
	 * A request on a DMZ over a data channel of its link to the internal server (the port of the
	 * url, DMZ6Server.getSocket keyed by the request's CrushAuth session): HTTP/1.1 written and read
	 * here, the channel handed back with release once the answer is read to its end.
	 */
	static class DmzConnection extends HttpURLConnection {
		Socket sock = null;
		String key = "";
		OutputStream out = null;
		ChunkedOutputStream chunks = null;
		boolean sent = false, ended = false, released = false;
		InputStream in = null;
		Vector keys = new Vector(), values = new Vector();

		DmzConnection(URL url) {
			super(url);
		}

		public void connect() throws IOException {
			if (sock != null)
				return;
			String cookie = String.valueOf(getRequestProperty("Cookie"));
			java.util.regex.Matcher auth = java.util.regex.Pattern.compile("(?:^|;)\\s*CrushAuth=([^;]*)").matcher(cookie);
			key = auth.find() ? auth.group(1) : "";
			String head = method + " " + (url.getFile().equals("") ? "/" : url.getFile()) + " HTTP/1.1\r\nHost: " + url.getHost() + "\r\n";
			for (Map.Entry<String, List<String>> e : getRequestProperties().entrySet())
				for (String v : e.getValue())
					head += e.getKey() + ": " + v + "\r\n";
			head += !doOutput ? "" : fixedContentLengthLong >= 0 ? "Content-Length: " + fixedContentLengthLong + "\r\n" : "Transfer-Encoding: chunked\r\n";
			sock = branevik.server.daemon.DMZ6Server.getSocket("" + (url.getPort() > 0 ? url.getPort() : url.getDefaultPort()), key);
			sock.setSoTimeout(getReadTimeout());
			out = new BufferedOutputStream(sock.getOutputStream(), 65536);
			out.write((head + "\r\n").getBytes("UTF8"));
			chunks = doOutput && fixedContentLengthLong < 0 ? new ChunkedOutputStream(out, 65536) : null;
			connected = true;
		}

		public OutputStream getOutputStream() throws IOException {
			connect();
			return new FilterOutputStream(chunks != null ? chunks : out) {
				public void write(byte[] b, int off, int len) throws IOException {
					super.out.write(b, off, len);
				}

				public void close() throws IOException {
					send();
				}
			};
		}

		void send() throws IOException {
			connect();
			if (!sent && chunks != null)
				chunks.close();
			sent = true;
			out.flush();
		}

		public InputStream getInputStream() throws IOException {
			if (in != null)
				return in;
			send();
			InputStream raw = new java.io.BufferedInputStream(sock.getInputStream());
			LineInput lines = new LineInput(raw, 65536, "maxHttpHeaderBytes");
			for (int n = lines.readLine(); n != 0; n = lines.readLine()) {
				if (n < 0)
					throw new IOException("The internal server closed the DMZ data channel without an answer.");
				String line = lines.text(n);
				keys.addElement(keys.size() == 0 ? "" : line.substring(0, line.indexOf(':')).trim());
				values.addElement(keys.size() == 1 ? line : line.substring(line.indexOf(':') + 1).trim());
			}
			String length = getHeaderField("Content-Length");
			boolean chunked = "chunked".equalsIgnoreCase(getHeaderField("Transfer-Encoding"));
			String code = values.elementAt(0).toString().split(" ")[1];
			final long[] left = { method.equals("HEAD") || code.equals("204") || code.equals("304") ? 0 : chunked || length == null ? -1 : Long.parseLong(length) };
			final boolean keep = (chunked || length != null) && !"close".equalsIgnoreCase(getHeaderField("Connection"));
			in = new FilterInputStream(chunked ? new ChunkedInputStream(raw, 65536) : raw) {
				public int read() throws IOException {
					byte[] b = new byte[1];
					return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
				}

				public int read(byte[] b, int off, int len) throws IOException {
					int n = left[0] == 0 ? -1 : super.read(b, off, left[0] > 0 ? (int) Math.min(len, left[0]) : len);
					left[0] -= n > 0 && left[0] > 0 ? n : 0;
					ended = ended || n < 0 || left[0] == 0;
					return n;
				}

				public void close() throws IOException {
					if (released)
						return;
					released = ended && keep && branevik.server.daemon.DMZ6Server.release(sock, key);
					disconnect();
				}
			};
			return in;
		}

		public String getHeaderFieldKey(int n) {
			return n == 0 || n >= keys.size() ? null : keys.elementAt(n).toString();
		}

		public String getHeaderField(int n) {
			return n >= values.size() ? null : values.elementAt(n).toString();
		}

		public String getHeaderField(String name) {
			for (int x = values.size() - 1; x > 0; x--)
				if (keys.elementAt(x).toString().equalsIgnoreCase(name))
					return values.elementAt(x).toString();
			return null;
		}

		public Map<String, List<String>> getHeaderFields() {
			Map<String, List<String>> m = new java.util.LinkedHashMap<String, List<String>>();
			for (int x = 1; x < keys.size(); x++)
				m.computeIfAbsent(keys.elementAt(x).toString(), k -> new java.util.ArrayList<String>()).add(values.elementAt(x).toString());
			return m;
		}

		public void disconnect() {
			try {
				if (sock != null && !released)
					sock.close();
			} catch (IOException e) {
			}
		}

		public boolean usingProxy() {
			return false;
		}
	}
}
