/*
 * Stand-in for the separately shipped HTTP/3 proxy (HTTP3.jar) that
 * branevik.server.http3.Http3PortBridge embeds. No registry serves it, so this is a small working
 * replacement: HTTP/3 (RFC 9114) on the project's own QUIC stack (net.sydavik), QPACK (RFC 9204)
 * with the static table only, each request forwarded over HTTP/1.1 to the port's HTTPS side.
 */
package net.h3proxy;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.eclipse.jetty.http.compression.HuffmanDecoder;

import net.sydavik.conn.QuicConfig;
import net.sydavik.conn.QuicConnection;
import net.sydavik.conn.QuicServer;
import net.sydavik.stream.QuicStream;
import net.sydavik.stream.StreamId;
import net.sydavik.tls.TlsConfig;

/** An HTTP/3 front for one HTTP/1.1 upstream. */
public final class Http3Proxy {
	/** Bytes a request or response may hold in memory before its sender is made to wait. */
	private static final long BUFFERED = 1024 * 1024;
	private static final byte[] END = new byte[0];
	/** H3_NO_ERROR, H3_GENERAL_PROTOCOL_ERROR, H3_MESSAGE_ERROR (RFC 9114 §8.1). */
	private static final long H3_GENERAL_PROTOCOL_ERROR = 0x101;
	private static final String[] HOP_BY_HOP = {"connection", "keep-alive", "proxy-connection", "transfer-encoding", "upgrade", "te", "host"};

	private final ProxyConfig config;
	private QuicServer server;
	private ExecutorService workers;
	private Semaphore permits;
	private final ArrayDeque<Upstream> idle = new ArrayDeque<Upstream>();
	private SSLContext tls;
	private volatile boolean running;

	public Http3Proxy(ProxyConfig config) {
		this.config = config;
	}

	/** 2: connections stay on the address they were admitted from; 3: credentials change while running. */
	public static int embeddingLevel() {
		return 3;
	}

	public void start() throws Exception {
		permits = new Semaphore(Math.max(1, config.maxUpstreamConnections));
		tls = SSLContext.getInstance("TLS");
		tls.init(null, config.upstream.verifyCertificate ? null : new TrustManager[]{new TrustAll()}, new SecureRandom());
		workers = Executors.newCachedThreadPool(task -> {
			Thread t = new Thread(task, "HTTP/3 " + config.name);
			t.setDaemon(config.daemon);
			return t;
		});
		server = new QuicServer(config.listenAddress, quicConfig(config.chain, config.key), (connection, peer) -> {
			if (!config.admission.test(peer))
				return null;
			return new Session(connection, peer);
		});
		try {
			server.start("HTTP/3 " + config.name, config.daemon);
		} catch (Exception e) {
			workers.shutdown();
			throw e;
		}
		running = true;
		log(2, "HTTP/3 proxy listening on UDP " + config.listenAddress + ", forwarding to " + config.upstream.uri);
	}

	private static QuicConfig quicConfig(List<X509Certificate> chain, PrivateKey key) {
		return new QuicConfig().tls(new TlsConfig().alpn("h3").certificateChain(chain).privateKey(key)).disableActiveMigration(true);
	}

	public boolean isRunning() {
		return running && server.isRunning();
	}

	/** New connections use these; open ones keep theirs. */
	public void updateCredentials(List<X509Certificate> chain, PrivateKey key) {
		server.config(quicConfig(chain, key));
	}

	public void close() {
		running = false;
		if (server != null)
			server.close();
		if (workers != null)
			workers.shutdownNow();
		synchronized (idle) {
			while (!idle.isEmpty())
				idle.poll().close();
		}
	}

	private void log(int level, String message) {
		if (config.log != null && config.log.enabled(level))
			config.log.log(level, message);
	}

	// --- HTTP/3 on one QUIC connection --------------------------------------

	/** One client connection; all its methods but Request.run run on the QUIC event loop. */
	private final class Session implements QuicConnection.Handler {
		final QuicConnection connection;
		final InetSocketAddress peer;
		final Map<Long, Request> requests = new HashMap<Long, Request>();
		volatile boolean closed;

		Session(QuicConnection connection, InetSocketAddress peer) {
			this.connection = connection;
			this.peer = peer;
		}

		public void onHandshakeComplete() {
			QuicStream control = connection.openStream(false);
			try {
				// The control stream type, then an empty SETTINGS frame: QPACK without a dynamic table.
				control.write(new byte[]{0x00, 0x04, 0x00});
			} catch (Exception e) {
				connection.closeWithError(H3_GENERAL_PROTOCOL_ERROR, "cannot open the control stream");
			}
		}

		public void onStreamOpened(QuicStream stream) {
			if (!StreamId.isUnidirectional(stream.id()))
				requests.put(stream.id(), new Request(this, stream));
		}

		public void onStreamReadable(QuicStream stream) {
			Request request = requests.get(stream.id());
			if (request == null) {
				// Control and QPACK streams: settings are taken as sent, and no dynamic table is used.
				byte[] buffer = new byte[4096];
				while (stream.read(buffer, 0, buffer.length) > 0) {
				}
				return;
			}
			try {
				request.readFromStream();
			} catch (IOException e) {
				log(1, "HTTP/3 request from " + peer + " refused: " + e.getMessage());
				connection.closeWithError(H3_GENERAL_PROTOCOL_ERROR, e.getMessage());
			}
		}

		public void onClosed(long errorCode, String reason) {
			closed = true;
			for (Request request : requests.values())
				request.body.add(END);
		}
	}

	/** One request stream: frames in on the event loop, forwarding on a worker. */
	private final class Request implements Runnable {
		final Session session;
		final QuicStream stream;
		final ByteArrayOutputStream unparsed = new ByteArrayOutputStream();
		final LinkedBlockingQueue<byte[]> body = new LinkedBlockingQueue<byte[]>();
		final AtomicLong bodyBuffered = new AtomicLong();
		List<String[]> headers;
		boolean ended;

		Request(Session session, QuicStream stream) {
			this.session = session;
			this.stream = stream;
		}

		/** Reads while the body buffer has room; the worker calls back in once it drains. */
		void readFromStream() throws IOException {
			byte[] buffer = new byte[16384];
			int n;
			while (bodyBuffered.get() < BUFFERED && (n = stream.read(buffer, 0, buffer.length)) > 0) {
				unparsed.write(buffer, 0, n);
				parseFrames();
			}
			if (!ended && stream.isFinReceived() && stream.available() == 0) {
				ended = true;
				if (headers == null)
					throw new IOException("request stream ended without HEADERS");
				body.add(END);
			}
		}

		private void parseFrames() throws IOException {
			byte[] data = unparsed.toByteArray();
			int[] at = {0};
			while (true) {
				int start = at[0];
				long type = varint(data, at);
				long length = varint(data, at);
				if (type < 0 || length < 0 || data.length - at[0] < length) {
					at[0] = start;
					break;
				}
				byte[] payload = java.util.Arrays.copyOfRange(data, at[0], at[0] + (int) length);
				at[0] += (int) length;
				if (type == 0x01 && headers == null) {
					headers = Qpack.decode(payload);
					workers.execute(this);
				} else if (type == 0x00 && headers != null) {
					bodyBuffered.addAndGet(payload.length);
					body.add(payload);
				} else if (type == 0x00) {
					throw new IOException("DATA before HEADERS");
				}
			}
			unparsed.reset();
			unparsed.write(data, at[0], data.length - at[0]);
		}

		/** Takes the next body chunk; END once the request is complete. */
		byte[] nextBodyChunk() throws InterruptedException {
			byte[] chunk = body.poll(config.upstreamReadTimeoutMs, TimeUnit.MILLISECONDS);
			if (chunk == null)
				return END;
			if (bodyBuffered.addAndGet(-chunk.length) < BUFFERED / 2 && chunk.length > 0)
				server.execute(() -> session.onStreamReadable(stream));
			return chunk;
		}

		public void run() {
			String method = header(":method"), path = header(":path"), authority = header(":authority");
			int status = 502;
			long sent = 0;
			boolean headersSent = false;
			Upstream upstream = null;
			try {
				if (method == null || path == null)
					throw new IOException("a request without :method or :path");
				upstream = borrow();
				boolean reusable = forward(upstream, method, path, authority);
				Response response = Response.read(upstream.in, method);
				status = response.status;
				send(Qpack.headersFrame(response.status, response.headers), false);
				headersSent = true;
				byte[] buffer = new byte[65536];
				int n;
				while ((n = response.body.read(buffer)) > 0) {
					ByteArrayOutputStream frame = new ByteArrayOutputStream(n + 10);
					frame.write(0x00);
					writeVarint(frame, n);
					frame.write(buffer, 0, n);
					send(frame.toByteArray(), false);
					sent += n;
				}
				send(new byte[0], true);
				if (reusable && response.reusable)
					release(upstream);
				else
					upstream.close();
				upstream = null;
			} catch (Exception e) {
				log(1, "HTTP/3 " + method + " " + path + " from " + session.peer.getAddress().getHostAddress() + " failed upstream: " + e);
				try {
					if (!headersSent && !session.closed) {
						byte[] text = "Bad Gateway\n".getBytes(StandardCharsets.US_ASCII);
						List<String[]> h = new ArrayList<String[]>();
						h.add(new String[]{"content-type", "text/plain"});
						h.add(new String[]{"content-length", "" + text.length});
						send(Qpack.headersFrame(502, h), false);
						ByteArrayOutputStream frame = new ByteArrayOutputStream();
						frame.write(0x00);
						writeVarint(frame, text.length);
						frame.write(text);
						send(frame.toByteArray(), true);
					} else if (!session.closed) {
						send(new byte[0], true);
					}
				} catch (Exception ignored) {
				}
			} finally {
				if (upstream != null)
					upstream.close();
			}
			if (config.accessLog)
				log(1, session.peer.getAddress().getHostAddress() + " \"" + method + " " + path + " HTTP/3\" " + status + " " + sent);
			server.execute(() -> session.requests.remove(stream.id()));
		}

		String header(String name) {
			for (String[] h : headers)
				if (h[0].equals(name))
					return h[1];
			return null;
		}

		/** Writes the request head and body upstream; false when the connection cannot be kept. */
		private boolean forward(Upstream upstream, String method, String path, String authority) throws Exception {
			StringBuilder head = new StringBuilder(method + " " + path + " HTTP/1.1\r\n");
			head.append("Host: ").append(authority != null ? authority : config.upstream.uri.getAuthority()).append("\r\n");
			String cookies = null;
			boolean hasLength = false;
			for (String[] h : headers) {
				String name = h[0];
				if (name.startsWith(":") || skipped(name) || config.forwardClientAddress && name.equals("x-forwarded-for"))
					continue;
				if (name.equals("cookie")) {
					cookies = cookies == null ? h[1] : cookies + "; " + h[1];
					continue;
				}
				hasLength |= name.equals("content-length");
				head.append(name).append(": ").append(h[1]).append("\r\n");
			}
			if (cookies != null)
				head.append("cookie: ").append(cookies).append("\r\n");
			if (config.forwardClientAddress)
				head.append("X-Forwarded-For: ").append(session.peer.getAddress().getHostAddress()).append("\r\n");
			boolean bodyless = method.equals("GET") || method.equals("HEAD") || method.equals("OPTIONS") || method.equals("DELETE");
			boolean chunked = !hasLength && !bodyless;
			if (chunked)
				head.append("Transfer-Encoding: chunked\r\n");
			head.append("\r\n");
			OutputStream out = upstream.out;
			out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
			if (hasLength || chunked) {
				for (byte[] chunk; (chunk = nextBodyChunk()) != END; ) {
					if (chunked)
						out.write((Integer.toHexString(chunk.length) + "\r\n").getBytes(StandardCharsets.US_ASCII));
					out.write(chunk);
					if (chunked)
						out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				}
				if (chunked)
					out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			}
			out.flush();
			return true;
		}

		private boolean skipped(String name) {
			for (String hop : HOP_BY_HOP)
				if (name.equals(hop))
					return true;
			for (String prefix : config.stripRequestHeaders)
				if (name.regionMatches(true, 0, prefix, 0, prefix.length()))
					return true;
			return false;
		}

		/** Hands bytes to the stream on the event loop, then waits while too much is queued. */
		private void send(byte[] bytes, boolean fin) throws Exception {
			long queued = onLoop(() -> {
				if (bytes.length > 0)
					stream.write(bytes);
				if (fin)
					stream.finish();
				return stream.bytesQueuedToSend();
			});
			for (int waited = 0; queued > BUFFERED; waited += 5) {
				if (session.closed || waited > config.upstreamReadTimeoutMs)
					throw new IOException("the HTTP/3 client stopped reading");
				Thread.sleep(5);
				queued = onLoop(() -> stream.bytesQueuedToSend());
			}
		}

		private long onLoop(LoopCall call) throws Exception {
			CompletableFuture<Long> result = new CompletableFuture<Long>();
			server.execute(() -> {
				try {
					result.complete(call.run());
				} catch (Exception e) {
					result.completeExceptionally(e);
				}
			});
			return result.get(config.upstreamReadTimeoutMs, TimeUnit.MILLISECONDS);
		}
	}

	private interface LoopCall {
		long run() throws Exception;
	}

	// --- the upstream side ----------------------------------------------------

	/** One pooled HTTP/1.1 connection to the upstream. */
	private final class Upstream {
		final Socket socket;
		final InetSocketAddress local;
		final InputStream in;
		final OutputStream out;
		long idleSince;

		Upstream() throws IOException {
			String host = config.upstream.uri.getHost();
			boolean https = "https".equalsIgnoreCase(config.upstream.uri.getScheme());
			int port = config.upstream.uri.getPort() > 0 ? config.upstream.uri.getPort() : https ? 443 : 80;
			InetSocketAddress remote = new InetSocketAddress(InetAddress.getByName(host), port);
			Socket raw = new Socket();
			try {
				raw.bind(new InetSocketAddress(remote.getAddress().isLoopbackAddress() ? remote.getAddress() : null, 0));
				local = (InetSocketAddress) raw.getLocalSocketAddress();
				if (config.upstreamSocketListener != null)
					config.upstreamSocketListener.opening(local);
				raw.connect(remote, 10000);
				if (config.upstreamSocketListener != null)
					config.upstreamSocketListener.connected(local, remote);
				raw.setSoTimeout(config.upstreamReadTimeoutMs);
				Socket s = raw;
				if (https) {
					SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(raw, host, port, true);
					if (config.upstream.verifyCertificate) {
						SSLParameters p = ssl.getSSLParameters();
						p.setEndpointIdentificationAlgorithm("HTTPS");
						ssl.setSSLParameters(p);
					}
					ssl.startHandshake();
					s = ssl;
				}
				socket = s;
				in = new BufferedInputStream(s.getInputStream(), 65536);
				out = new java.io.BufferedOutputStream(s.getOutputStream(), 65536);
			} catch (IOException e) {
				closeQuietly(raw);
				throw e;
			}
		}

		void close() {
			closeQuietly(socket);
			if (config.upstreamSocketListener != null)
				config.upstreamSocketListener.closed(local);
			permits.release();
		}
	}

	private static void closeQuietly(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	private Upstream borrow() throws Exception {
		long now = System.currentTimeMillis();
		synchronized (idle) {
			while (!idle.isEmpty()) {
				Upstream u = idle.pollLast();
				if (now - u.idleSince < config.upstreamIdleTimeoutMs && !u.socket.isClosed())
					return u;
				u.close();
			}
		}
		if (!permits.tryAcquire(config.upstreamReadTimeoutMs, TimeUnit.MILLISECONDS))
			throw new IOException("all " + config.maxUpstreamConnections + " upstream connections are busy");
		try {
			return new Upstream();
		} catch (IOException | RuntimeException e) {
			permits.release();
			throw e;
		}
	}

	private void release(Upstream upstream) {
		upstream.idleSince = System.currentTimeMillis();
		synchronized (idle) {
			if (running && idle.size() < config.maxIdleUpstreamConnections) {
				idle.addLast(upstream);
				return;
			}
		}
		upstream.close();
	}

	/** An upstream HTTP/1.1 response: status, headers for HTTP/3, and its body. */
	private static final class Response {
		int status;
		final List<String[]> headers = new ArrayList<String[]>();
		InputStream body;
		boolean reusable = true;

		static Response read(InputStream in, String method) throws IOException {
			Response r = new Response();
			String line;
			do {
				line = readLine(in);
				String[] parts = line.split(" ", 3);
				if (parts.length < 2 || !parts[0].startsWith("HTTP/1."))
					throw new IOException("not an HTTP/1.1 status line: " + line);
				r.status = Integer.parseInt(parts[1]);
				r.reusable = !parts[0].equals("HTTP/1.0");
				r.headers.clear();
				long length = -1;
				boolean chunked = false;
				while (!(line = readLine(in)).isEmpty()) {
					int colon = line.indexOf(':');
					if (colon <= 0)
						continue;
					String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
					String value = line.substring(colon + 1).trim();
					if (name.equals("content-length"))
						length = Long.parseLong(value);
					if (name.equals("transfer-encoding") && value.toLowerCase(Locale.ROOT).contains("chunked"))
						chunked = true;
					if (name.equals("connection") && value.equalsIgnoreCase("close"))
						r.reusable = false;
					if (name.equals("connection") && value.equalsIgnoreCase("keep-alive") && parts[0].equals("HTTP/1.0"))
						r.reusable = true;
					boolean hop = false;
					for (String h : HOP_BY_HOP)
						hop |= name.equals(h);
					if (!hop)
						r.headers.add(new String[]{name, value});
				}
				if (method.equals("HEAD") || r.status == 204 || r.status == 304 || r.status < 200)
					r.body = InputStream.nullInputStream();
				else if (chunked)
					r.body = new Chunked(in);
				else if (length >= 0)
					r.body = new Limited(in, length);
				else {
					r.body = in;
					r.reusable = false;
				}
			} while (r.status >= 100 && r.status < 200 && r.status != 101);
			return r;
		}
	}

	static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != '\n'; ) {
			if (c < 0)
				throw new IOException("the upstream closed the connection");
			if (c != '\r')
				sb.append((char) c);
			if (sb.length() > 65536)
				throw new IOException("an upstream header line is too long");
		}
		return sb.toString();
	}

	/** A body of known length; the stream beneath stays open for the next request. */
	private static final class Limited extends InputStream {
		private final InputStream in;
		private long left;

		Limited(InputStream in, long length) {
			this.in = in;
			this.left = length;
		}

		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (left <= 0)
				return -1;
			int n = in.read(b, off, (int) Math.min(len, left));
			if (n < 0)
				throw new IOException("the upstream body ended early");
			left -= n;
			return n;
		}
	}

	/** A chunked body (RFC 9112 §7.1), trailers skipped. */
	private static final class Chunked extends InputStream {
		private final InputStream in;
		private long left;
		private boolean done;

		Chunked(InputStream in) {
			this.in = in;
		}

		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (done)
				return -1;
			if (left == 0) {
				String size = readLine(in);
				int semicolon = size.indexOf(';');
				left = Long.parseLong((semicolon >= 0 ? size.substring(0, semicolon) : size).trim(), 16);
				if (left == 0) {
					while (!readLine(in).isEmpty()) {
					}
					done = true;
					return -1;
				}
			}
			int n = in.read(b, off, (int) Math.min(len, left));
			if (n < 0)
				throw new IOException("the upstream body ended early");
			left -= n;
			if (left == 0)
				readLine(in);
			return n;
		}
	}

	private static final class TrustAll implements X509TrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	// --- wire helpers -------------------------------------------------------

	/** A QUIC variable-length integer at at[0], or -1 when the data ends first. */
	static long varint(byte[] data, int[] at) {
		if (at[0] >= data.length)
			return -1;
		int width = 1 << ((data[at[0]] & 0xC0) >> 6);
		if (data.length - at[0] < width)
			return -1;
		long value = data[at[0]] & 0x3F;
		for (int i = 1; i < width; i++)
			value = (value << 8) | (data[at[0] + i] & 0xFF);
		at[0] += width;
		return value;
	}

	static void writeVarint(ByteArrayOutputStream out, long value) {
		int width = value < 64 ? 1 : value < 16384 ? 2 : value < 1073741824 ? 4 : 8;
		for (int i = width - 1; i >= 0; i--) {
			int b = (int) (value >>> (8 * i)) & 0xFF;
			if (i == width - 1)
				b |= Integer.numberOfTrailingZeros(width) << 6;
			out.write(b);
		}
	}

	/** QPACK (RFC 9204) with the static table only and no dynamic table. */
	static final class Qpack {
		/** RFC 9204 Appendix A. */
		static final String[][] STATIC = {
			{":authority", ""}, {":path", "/"}, {"age", "0"}, {"content-disposition", ""}, {"content-length", "0"},
			{"cookie", ""}, {"date", ""}, {"etag", ""}, {"if-modified-since", ""}, {"if-none-match", ""},
			{"last-modified", ""}, {"link", ""}, {"location", ""}, {"referer", ""}, {"set-cookie", ""},
			{":method", "CONNECT"}, {":method", "DELETE"}, {":method", "GET"}, {":method", "HEAD"}, {":method", "OPTIONS"},
			{":method", "POST"}, {":method", "PUT"}, {":scheme", "http"}, {":scheme", "https"}, {":status", "103"},
			{":status", "200"}, {":status", "304"}, {":status", "404"}, {":status", "503"}, {"accept", "*/*"},
			{"accept", "application/dns-message"}, {"accept-encoding", "gzip, deflate, br"}, {"accept-ranges", "bytes"},
			{"access-control-allow-headers", "cache-control"}, {"access-control-allow-headers", "content-type"},
			{"access-control-allow-origin", "*"}, {"cache-control", "max-age=0"}, {"cache-control", "max-age=2592000"},
			{"cache-control", "max-age=604800"}, {"cache-control", "no-cache"}, {"cache-control", "no-store"},
			{"cache-control", "public, max-age=31536000"}, {"content-encoding", "br"}, {"content-encoding", "gzip"},
			{"content-type", "application/dns-message"}, {"content-type", "application/javascript"},
			{"content-type", "application/json"}, {"content-type", "application/x-www-form-urlencoded"},
			{"content-type", "image/gif"}, {"content-type", "image/jpeg"}, {"content-type", "image/png"},
			{"content-type", "text/css"}, {"content-type", "text/html; charset=utf-8"}, {"content-type", "text/plain"},
			{"content-type", "text/plain;charset=utf-8"}, {"range", "bytes=0-"}, {"strict-transport-security", "max-age=31536000"},
			{"strict-transport-security", "max-age=31536000; includesubdomains"},
			{"strict-transport-security", "max-age=31536000; includesubdomains; preload"}, {"vary", "accept-encoding"},
			{"vary", "origin"}, {"x-content-type-options", "nosniff"}, {"x-xss-protection", "1; mode=block"},
			{":status", "100"}, {":status", "204"}, {":status", "206"}, {":status", "302"}, {":status", "400"},
			{":status", "403"}, {":status", "421"}, {":status", "425"}, {":status", "500"}, {"accept-language", ""},
			{"access-control-allow-credentials", "FALSE"}, {"access-control-allow-credentials", "TRUE"},
			{"access-control-allow-headers", "*"}, {"access-control-allow-methods", "get"},
			{"access-control-allow-methods", "get, post, options"}, {"access-control-allow-methods", "options"},
			{"access-control-expose-headers", "content-length"}, {"access-control-request-headers", "content-type"},
			{"access-control-request-method", "get"}, {"access-control-request-method", "post"}, {"alt-svc", "clear"},
			{"authorization", ""}, {"content-security-policy", "script-src 'none'; object-src 'none'; base-uri 'none'"},
			{"early-data", "1"}, {"expect-ct", ""}, {"forwarded", ""}, {"if-range", ""}, {"origin", ""},
			{"purpose", "prefetch"}, {"server", ""}, {"timing-allow-origin", "*"}, {"upgrade-insecure-requests", "1"},
			{"user-agent", ""}, {"x-forwarded-for", ""}, {"x-frame-options", "deny"}, {"x-frame-options", "sameorigin"}};

		/** Decodes a field section; a reference to a dynamic table is an error, as none was allowed. */
		static List<String[]> decode(byte[] data) throws IOException {
			int[] at = {0};
			if (integer(data, at, 8) != 0)
				throw new IOException("QPACK field section refers to a dynamic table");
			integer(data, at, 7); // delta base
			List<String[]> fields = new ArrayList<String[]>();
			while (at[0] < data.length) {
				int b = data[at[0]] & 0xFF;
				if ((b & 0x80) != 0) {
					if ((b & 0x40) == 0)
						throw new IOException("QPACK dynamic table reference");
					fields.add(entry(integer(data, at, 6)).clone());
				} else if ((b & 0x40) != 0) {
					if ((b & 0x10) == 0)
						throw new IOException("QPACK dynamic table reference");
					String name = entry(integer(data, at, 4))[0];
					fields.add(new String[]{name, string(data, at, 7)});
				} else if ((b & 0x20) != 0) {
					String name = string(data, at, 3).toLowerCase(Locale.ROOT);
					fields.add(new String[]{name, string(data, at, 7)});
				} else {
					throw new IOException("QPACK post-base reference");
				}
			}
			return fields;
		}

		private static String[] entry(long index) throws IOException {
			if (index >= STATIC.length)
				throw new IOException("QPACK static index " + index + " out of range");
			return STATIC[(int) index];
		}

		/** A prefixed integer (RFC 7541 §5.1) in the low {@code bits} bits of the current byte. */
		static long integer(byte[] data, int[] at, int bits) throws IOException {
			if (at[0] >= data.length)
				throw new IOException("QPACK field section truncated");
			int max = (1 << bits) - 1;
			long value = data[at[0]++] & max;
			if (value < max)
				return value;
			for (int shift = 0; shift < 56; shift += 7) {
				if (at[0] >= data.length)
					throw new IOException("QPACK field section truncated");
				int b = data[at[0]++] & 0xFF;
				value += (long) (b & 0x7F) << shift;
				if ((b & 0x80) == 0)
					return value;
			}
			throw new IOException("QPACK integer too large");
		}

		/** A string literal whose Huffman flag sits just above its {@code bits}-bit length prefix. */
		static String string(byte[] data, int[] at, int bits) throws IOException {
			if (at[0] >= data.length)
				throw new IOException("QPACK field section truncated");
			boolean huffman = (data[at[0]] & (1 << bits)) != 0;
			long length = integer(data, at, bits);
			if (length > data.length - at[0])
				throw new IOException("QPACK string runs past the field section");
			int start = at[0];
			at[0] += (int) length;
			if (!huffman)
				return new String(data, start, (int) length, StandardCharsets.ISO_8859_1);
			try {
				HuffmanDecoder decoder = new HuffmanDecoder();
				decoder.setLength((int) length);
				return decoder.decode(ByteBuffer.wrap(data, start, (int) length));
			} catch (Exception e) {
				throw new IOException("bad QPACK Huffman string: " + e.getMessage());
			}
		}

		/** A HEADERS frame: :status by static name reference, the rest as literals, no Huffman. */
		static byte[] headersFrame(int status, List<String[]> headers) {
			ByteArrayOutputStream section = new ByteArrayOutputStream();
			section.write(0x00);
			section.write(0x00);
			writeInteger(section, 0x50, 4, 24); // :status
			writeString(section, Integer.toString(status), 7);
			for (String[] h : headers) {
				writeString(section, 0x20, h[0].toLowerCase(Locale.ROOT), 3);
				writeString(section, h[1], 7);
			}
			ByteArrayOutputStream frame = new ByteArrayOutputStream(section.size() + 10);
			frame.write(0x01);
			writeVarint(frame, section.size());
			frame.writeBytes(section.toByteArray());
			return frame.toByteArray();
		}

		static void writeInteger(ByteArrayOutputStream out, int first, int bits, long value) {
			int max = (1 << bits) - 1;
			if (value < max) {
				out.write(first | (int) value);
				return;
			}
			out.write(first | max);
			value -= max;
			while (value >= 128) {
				out.write((int) (value & 0x7F) | 0x80);
				value >>>= 7;
			}
			out.write((int) value);
		}

		private static void writeString(ByteArrayOutputStream out, String value, int bits) {
			writeString(out, 0, value, bits);
		}

		private static void writeString(ByteArrayOutputStream out, int first, String value, int bits) {
			byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
			writeInteger(out, first, bits, bytes.length);
			out.writeBytes(bytes);
		}
	}
}
