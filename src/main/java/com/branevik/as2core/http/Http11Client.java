package com.branevik.as2core.http;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.LimitExceededException;
import com.branevik.as2core.util.Streams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The HTTP/1.1 client engine: one request on one socket.
 *
 * <p>Request framing: Host first, then the caller's headers; Content-Length from a declared-length
 * {@link BodySource}; chunked when the length is unknown; bodiless requests advertise
 * Content-Length: 0 on body-carrying methods. "Connection: close" is implied unless the caller supplied its own
 * Connection header. 100-continue is the default: body-carrying requests send the head first, wait up to
 * {@link Options#expectContinueWaitMillis()}, and stream on 100 or when the wait runs out.</p>
 *
 * <ul>
 * <li><b>Early response while uploading</b>: the client watches for responses between body copy chunks. Peeks
 * are throttled to {@link #EARLY_RESPONSE_PEEK_MILLIS}. A response of 3xx or above ends the upload; a 2xx seen
 * mid-upload is held until the body finishes and then becomes the result.</li>
 * <li><b>Write failures</b>: a response already on its way is read with a read timeout of at most
 * {@link #RECOVERY_WAIT_MILLIS}; only a status of 300 or above is returned, otherwise the write failure is thrown
 * with the other causes attached. A write watchdog guards the socket during writes.</li>
 * <li><b>101 Switching Protocols is always a failure</b> here: this engine sends no Upgrade headers. All other
 * interim responses share the {@link #MAX_INTERIM_RESPONSES} budget of one exchange.</li>
 * <li><b>Bodiless responses</b>: 1xx/204/304, any response to HEAD, and a 2xx CONNECT carry no body; a 2xx
 * CONNECT turns the connection into a tunnel whose bytes are never read here.</li>
 * <li><b>Bodies</b> are framed by chunked coding, Content-Length or connection close and kept in memory up to
 * {@link Options#maxResponseBytes()}; with a sink they are copied as they arrive, up to the sink limit.</li>
 * </ul>
 *
 * <p>The caller owns the socket (construction, TLS, DNS, close, tunnel negotiation) and passes it per exchange.
 * A response above the body limit fails the call.</p>
 */
public final class Http11Client {

	/** The most 1xx interim responses read for one message exchange. */
	public static final int MAX_INTERIM_RESPONSES = 1000;

	/** The {@link LimitExceededException} limit key for an oversized body. */
	public static final String LIMIT_RESPONSE = "maxHttpResponseBytes";

	/** The {@link LimitExceededException} limit key for an excessive interim-response sequence. */
	public static final String LIMIT_INTERIM = "maxInterimResponses";

	/** Upper bound on the read timeout while reading a response after a request write fails. */
	public static final int RECOVERY_WAIT_MILLIS = 5000;

	/** Minimum interval between early-response probes during a body copy. */
	public static final int EARLY_RESPONSE_PEEK_MILLIS = 250;

	/**
	 * The same interval as EARLY_RESPONSE_PEEK_MILLIS in nanoseconds: 250 × 1,000,000.
	 */
	private static final long PEEK_INTERVAL_NANOS = 250000000L;

	private static final int IO_BUFFER = 8192;

	/** Resource ceilings and timeouts; {@link #defaults()} gives the standard values. */
	public record Options(int readTimeoutMillis, boolean expectContinue, int expectContinueWaitMillis,
			int maxResponseBytes, int maxHeaderBytes, int chunkSize) {
		public Options {
			if (readTimeoutMillis < 0) throw new IllegalArgumentException("readTimeoutMillis must not be negative: " + readTimeoutMillis);
			if (expectContinueWaitMillis < 0) throw new IllegalArgumentException("expectContinueWaitMillis must not be negative: " + expectContinueWaitMillis);
			if (maxResponseBytes <= 0) throw new IllegalArgumentException("maxResponseBytes must be positive: " + maxResponseBytes);
			if (maxHeaderBytes < 16) throw new IllegalArgumentException("maxHeaderBytes must be at least 16: " + maxHeaderBytes);
			if (chunkSize <= 0) throw new IllegalArgumentException("chunkSize must be positive: " + chunkSize);
		}

		public static Options defaults() {
			// Defaults: 120 s read timeout, Expect on with a 5 s wait, 1 MiB body limit, 64 KiB
			// header limit and 64 KiB upload chunks.
			return new Options(120_000, true, RECOVERY_WAIT_MILLIS, 1024 * 1024, 64 * 1024, 64 * 1024);
		}

		public Options withReadTimeoutMillis(int v) { return new Options(v, expectContinue, expectContinueWaitMillis, maxResponseBytes, maxHeaderBytes, chunkSize); }
		public Options withExpectContinue(boolean v) { return new Options(readTimeoutMillis, v, expectContinueWaitMillis, maxResponseBytes, maxHeaderBytes, chunkSize); }
		public Options withExpectContinueWaitMillis(int v) { return new Options(readTimeoutMillis, expectContinue, v, maxResponseBytes, maxHeaderBytes, chunkSize); }
		public Options withMaxResponseBytes(int v) { return new Options(readTimeoutMillis, expectContinue, expectContinueWaitMillis, v, maxHeaderBytes, chunkSize); }
		public Options withMaxHeaderBytes(int v) { return new Options(readTimeoutMillis, expectContinue, expectContinueWaitMillis, maxResponseBytes, v, chunkSize); }
		public Options withChunkSize(int v) { return new Options(readTimeoutMillis, expectContinue, expectContinueWaitMillis, maxResponseBytes, maxHeaderBytes, v); }
	}

	/** Fields the client writes itself; caller values are rejected so two copies cannot appear. */
	private static final String[] RESERVED = {"Host", "Content-Length", "Transfer-Encoding", "Expect"};

	private final Options options;
	private final boolean watchForEarlyResponse;

	public Http11Client(Options options) {
		this(options, true);
	}

	Http11Client(Options options, boolean watchForEarlyResponse) {
		if (options == null) throw new IllegalArgumentException("options is null");
		this.options = options;
		this.watchForEarlyResponse = watchForEarlyResponse;
	}

	public Options options() {
		return options;
	}

	/**
	 * Sends one HTTP/1.1 request and reads its final response.
	 *
	 * @param socket the caller's connected socket; not closed and not TLS-negotiated here
	 * @param method an RFC 9110 token
	 * @param hostHeader the Host header value (caller formats the IPv6-bracketed form)
	 * @param target the request-target field: origin-form path, or authority-form for CONNECT
	 * @param headers caller headers after the engine's Host; a caller-supplied Connection field overrides the
	 *     implied close, reserved fields are rejected
	 * @param body declared-length or unknown-length body; null for a bodiless request
	 * @return the final response with its body in memory (subject to the body limit)
	 * @throws ResponseTooLargeException the body exceeds the limit
	 */
	public HttpResponse send(Socket socket, String method, String hostHeader, String target,
			HttpHeaders headers, BodySource body) throws IOException {
		return send(socket, method, hostHeader, target, headers, body, null, 0L);
	}

	/**
	 * Sends one request and, when {@code sink} is given, copies the final response body to it instead of memory.
	 *
	 * <p>The sink receives at most {@code maxSinkBytes}; a longer body fails with
	 * {@link ResponseTooLargeException} and may leave the sink partial. The method never closes the caller-owned
	 * sink.</p>
	 */
	public HttpResponse send(Socket socket, String method, String hostHeader, String target,
			HttpHeaders headers, BodySource body, OutputStream sink, long maxSinkBytes) throws IOException {
		if (sink != null && maxSinkBytes <= 0)
			throw new IllegalArgumentException("maxSinkBytes must be positive: " + maxSinkBytes);
		if (socket == null) throw new IllegalArgumentException("socket is null");
		if (!HttpSyntax.isToken(method)) throw new IllegalArgumentException("method is not a token: " + method);
		if (hostHeader == null || !HttpSyntax.isVisibleAscii(hostHeader))
			throw new IllegalArgumentException("Host value must be visible US-ASCII");
		if (target == null || target.isEmpty() || !HttpSyntax.isVisibleAscii(target))
			throw new IllegalArgumentException("request-target must be non-empty visible US-ASCII");
		HttpHeaders request = headers == null ? new HttpHeaders() : headers;
		for (String reserved : RESERVED)
			if (request.contains(reserved))
				throw new IllegalArgumentException(reserved + " is written by the client, not passed in");
		long declared = 0;
		if (body != null) {
			// A length of -1 means unknown and selects a chunked upload; declared stays 0 for a
			// null body.
			declared = body.length();
			if (declared < -1L)
				throw new IllegalArgumentException("BodySource.length() must be -1 or more: " + declared);
		}
		if (!socket.isConnected() || socket.isClosed())
			throw new IllegalStateException("socket is not connected");
		Exchange exchange = new Exchange(socket, method, body, declared);
		// Set after construction; maxSinkBytes has no effect when sink is null.
		exchange.sink = sink;
		exchange.sinkMax = maxSinkBytes;
		return exchange.run(hostHeader, target, request);
	}

	/** One send call: the socket streams, watchers, body, and interim accounting, with no field shared across calls. */
	private final class Exchange {
		private final Socket socket;
		private final String method;
		private final BodySource body;
		private final long length;
		private BufferedInputStream in;
		private OutputStream out;
		private WriteWatchdog watchdog;
		private int interim;
		private Head heldSuccess;
		private long lastPeek;
		private boolean peekFailed;
		private boolean requestSent;
		private OutputStream sink;
		private long sinkMax;

		Exchange(Socket socket, String method, BodySource body, long length) {
			this.socket = socket;
			this.method = method;
			this.body = body;
			this.length = length;
		}

		HttpResponse run(String host, String target, HttpHeaders extra) throws IOException {
			// Set before any stream is opened; awaitContinue, peek and recover change the timeout
			// temporarily and restore or override it.
			socket.setSoTimeout(options.readTimeoutMillis());
			in = new BufferedInputStream(socket.getInputStream(), IO_BUFFER);
			watchdog = new WriteWatchdog(socket, socket.getOutputStream(), options.readTimeoutMillis());
			try {
				out = new BufferedOutputStream(watchdog, IO_BUFFER);
				return exchange(host, target, extra);
			} finally {
				// The watchdog is disarmed on every exit, exceptions included, so it cannot act on
				// the caller's socket after send returns.
				watchdog.disarm();
			}
		}

		private HttpResponse exchange(String host, String target, HttpHeaders extra) throws IOException {
			// A declared length of 0 counts as bodiless: the head carries Content-Length: 0, no
			// Expect is sent and body.open() is never called.
			boolean hasBody = body != null && length != 0;
			boolean expectSent = hasBody && options.expectContinue();
			byte[] head = requestHead(host, target, extra, expectSent);
			try {
				out.write(head);
				out.flush();
			} catch (IOException writeFailure) {
				return recover(writeFailure);
			}
			// With a wait of 0, Expect: 100-continue is still sent but the body follows at once.
			if (expectSent && options.expectContinueWaitMillis() > 0) {
				Head early = awaitContinue();
				if (early != null) {
					// A status of 300 or above answers before any body byte is sent; finish reads
					// its body and the upload is skipped.
					return finish(early);
				}
			}
			if (hasBody) {
				return upload();
			}
			// For a bodiless request the head is the whole request, so it counts as sent once the
			// head is flushed.
			requestSent = true;
			return finish(readFinalHead());
		}

		/** The request block: request line, the caller's headers behind the engine's Host, then engine framing. */
		private byte[] requestHead(String host, String target, HttpHeaders extra, boolean expectSent) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
			StringBuilder sb = new StringBuilder(256);
			sb.append(method).append(' ').append(target).append(" HTTP/1.1\r\n");
			sb.append("Host: ").append(host).append("\r\n");
			bos.writeBytes(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
			bos.writeBytes(extra.toBytes());
			sb.setLength(0);
			// A bodiless POST, PUT or PATCH still states an explicitly empty body.
			if (body == null) {
				if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH"))
					sb.append("Content-Length: 0\r\n");
			} else if (length < 0) {
				sb.append("Transfer-Encoding: chunked\r\n");
			} else {
				sb.append("Content-Length: ").append(length).append("\r\n");
			}
			// The close is stated unless the caller supplied its own Connection field.
			if (!extra.contains("Connection")) {
				sb.append("Connection: close\r\n");
			}
			if (expectSent) {
				sb.append("Expect: 100-continue\r\n");
			}
			sb.append("\r\n");
			bos.writeBytes(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
			return bos.toByteArray();
		}

		/**
		 * The bounded wait after an Expect request: a 100 or the end of the wait lets the body go, other 1xx are
		 * counted, an early 2xx answers, and a status of 300 or above is returned.
		 */
		private Head awaitContinue() throws IOException {
			long deadline = System.nanoTime() + (long) options.expectContinueWaitMillis() * 1_000_000L;
			for (;;) {
				// Milliseconds left are rounded down, and the loop returns before calling
				// setSoTimeout with 0, which a socket treats as no timeout at all; the wait
				// therefore ends once less than one millisecond remains.
				long left = (deadline - System.nanoTime()) / 1_000_000L;
				if (left <= 0) {
					return null;
				}
				socket.setSoTimeout((int) Math.min(Integer.MAX_VALUE, left));
				int first;
				try {
					// The first byte is read under the short timeout and then reset, so readHead
					// below sees the whole status line under the normal read timeout.
					in.mark(1);
					first = in.read();
				} catch (SocketTimeoutException quiet) {
					return null;
				} finally {
					socket.setSoTimeout(options.readTimeoutMillis());
				}
				if (first < 0) {
					throw new As2Exception(Failure.TRANSPORT, "connection closed before a response arrived");
				}
				in.reset();
				Head h = readHead();
				if (h.status() == 100) {
					return null;
				}
				if (h.status() >= 200 && h.status() < 300) {
					// The return value only distinguishes sending the body (null) from a refusal,
					// so an early 2xx leaves as an exception carrying the finished response.
					throw new EarlySuccessException(finish(h));
				}
				if (h.status() >= 300) {
					return h;
				}
				// Other 1xx statuses do not end the wait; they are counted and the loop reads
				// again with the time that remains.
				interim(h);
			}
		}

		/**
		 * Streams the body, checking the declared length and watching for early responses.
		 *
		 * <p>A response of 300 or above seen during the upload ends it; an early 2xx is held and returned once the body
		 * has been sent completely.</p>
		 */
		private HttpResponse upload() throws IOException {
			InputStream src = body.open();
			if (src == null) {
				throw new IllegalStateException("BodySource.open() returned null");
			}
			try {
				boolean sendChunked = length < 0;
				// This local shadows the response sink field; here it is the destination of the
				// request body.
				OutputStream sink = sendChunked ? new ChunkedOutputStream(out, options.chunkSize()) : out;
				// Cap the buffer at the declared length: a small body must not cost a full chunk-size allocation.
				byte[] buf = new byte[sendChunked ? options.chunkSize()
						: (int) Math.min(options.chunkSize(), length)];
				long remaining = length;
				lastPeek = System.nanoTime();
				while (sendChunked || remaining > 0) {
					int want = sendChunked ? buf.length : (int) Math.min(buf.length, remaining);
					int n = src.read(buf, 0, want);
					if (n < 0) {
						if (sendChunked) {
							break;
						}
						throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR,
								"request body source ended " + remaining + " bytes short of its declared length " + length);
					}
					try {
						sink.write(buf, 0, n);
					} catch (IOException writeFailure) {
						return recover(writeFailure);
					}
					remaining -= n;
					// Once a 2xx is held, polling stops and the rest of the body is sent without
					// probes.
					if (watchForEarlyResponse && heldSuccess == null) {
						Head early = pollEarlyResponse();
						if (early != null) {
							if (early.status() >= 300) {
								return finish(early);
							}
							// The held 2xx is returned only after the whole body is written and
							// flushed; no further response head is read for it.
							heldSuccess = early;
						}
					}
				}
				if (!sendChunked) {
					// A source that returns short reads is valid; only the complete request must equal the declaration.
					int extra = src.read();
					if (extra >= 0) {
						throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR,
								"request body source is longer than its declared length of " + length);
					}
				}
				try {
					// The chunked wrapper is closed before the flush, so whatever it writes on
					// close is pushed out together with the buffered data.
					if (sendChunked) {
						sink.close();
					}
					out.flush();
				} catch (IOException writeFailure) {
					return recover(writeFailure);
				}
				// Set only after the final flush succeeds; it is passed into
				// ResponseTooLargeException so the caller can tell whether the whole request
				// reached the socket.
				requestSent = true;
			} finally {
				Streams.closeQuietly(src);
			}
			return finish(heldSuccess != null ? heldSuccess : readFinalHead());
		}

		/**
		 * Reads responses that have arrived at a body-copy chunk boundary.
		 *
		 * <p>A final response is returned to stop the upload; interim responses are consumed and counted.
		 * {@code available()} is checked before the throttled peek.</p>
		 */
		private Head pollEarlyResponse() throws IOException {
			// Bytes already buffered or reported available are read without the throttle, since
			// reading them cannot wait on the peer.
			while (available() > 0 || peek()) {
				Head h = readHead();
				if (h.status() >= 200) {
					return h;
				}
				interim(h);
			}
			return null;
		}

		/**
		 * Peeks for a response byte at most once per {@link #EARLY_RESPONSE_PEEK_MILLIS}, restoring the socket's read
		 * timeout afterwards.
		 */
		private boolean peek() throws IOException {
			long now = System.nanoTime();
			// At most one probe per 250 ms, so a fast body copy does not pay a timeout per chunk;
			// once a probe meets end of file or a read error, probing stops for the rest of the
			// exchange.
			if (peekFailed || now - lastPeek < PEEK_INTERVAL_NANOS) {
				return false;
			}
			lastPeek = now;
			// One millisecond rather than zero, because a zero timeout would block until data
			// arrives.
			socket.setSoTimeout(1);
			try {
				in.mark(1);
				if (in.read() < 0) {
					// Never peek again: re-reading an end of file changes nothing. The send's own read reports
					// what the peer did instead.
					peekFailed = true;
					return false;
				}
				in.reset();
				return true;
			} catch (SocketTimeoutException quiet) {
				return false;
			} catch (IOException readFailure) {
				peekFailed = true;
				return false;
			} finally {
				socket.setSoTimeout(options.readTimeoutMillis());
			}
		}

		private int available() {
			try {
				return in.available();
			} catch (IOException closed) {
				return 0;
			}
		}

		/**
		 * Recovers from a request write failure, or explains why the exchange did not.
		 *
		 * <p>The original failure is thrown when the write watchdog tripped, or when an early success was held during
		 * the upload. Otherwise a response is read; one of 300 or above is returned, anything else is attached to the
		 * write failure.</p>
		 */
		private HttpResponse recover(IOException writeFailure) throws IOException {
			if (watchdog.tripped()) {
				// We closed this connection; whatever arrived in the meantime proves nothing about the server's answer.
				throw writeFailure;
			}
			// A held 2xx is not returned, because the body it answered was not completely sent.
			if (heldSuccess != null) {
				writeFailure.addSuppressed(HttpSyntax.malformed("discarded an early "
						+ heldSuccess.status() + " response because the request body was not completely sent"));
				throw writeFailure;
			}
			Head h;
			try {
				int t = options.readTimeoutMillis();
				// A read timeout of 0 means wait forever, so it is replaced by the recovery bound;
				// otherwise the smaller value wins, e.g. 120000 becomes 5000 and 2000 stays 2000.
				socket.setSoTimeout(t == 0 ? RECOVERY_WAIT_MILLIS : Math.min(t, RECOVERY_WAIT_MILLIS));
				h = readFinalHead();
				// Only a status of 300 or above is returned after a failed write; a 2xx answers a
				// request the server did not fully receive and is discarded below.
				if (h.status() >= 300) {
					return finish(h);
				}
			} catch (ResponseTooLargeException tooLarge) {
				// Keep the original write error attached.
				tooLarge.addSuppressed(writeFailure);
				throw tooLarge;
			} catch (IOException | RuntimeException readFailure) {
				writeFailure.addSuppressed(readFailure);
				throw writeFailure;
			}
			writeFailure.addSuppressed(HttpSyntax.malformed("discarded a "
					+ h.status() + " response because the request was not completely sent"));
			throw writeFailure;
		}

		/** Reads response heads until a final one, counting the interim ones. */
		private Head readFinalHead() throws IOException {
			Head h = readHead();
			while (h.status() < 200) {
				interim(h);
				h = readHead();
			}
			return h;
		}

		/**
		 * Counts one interim response against {@link #MAX_INTERIM_RESPONSES}; a 101 always fails the exchange.
		 */
		private void interim(Head h) throws IOException {
			if (h.status() == 101) {
				throw HttpSyntax.malformed("101 Switching Protocols without an Upgrade request");
			}
			// The count spans the whole exchange, including 1xx heads read during the Expect wait
			// and during upload polling.
			if (++interim > MAX_INTERIM_RESPONSES) {
				throw new LimitExceededException(LIMIT_INTERIM, MAX_INTERIM_RESPONSES);
			}
		}

		private Head readHead() throws IOException {
			LineInput lines = new LineInput(in, options.maxHeaderBytes(), "maxHttpHeaderBytes");
			int len;
			do {
				len = lines.readLine();
				if (len < 0) {
					throw new As2Exception(Failure.TRANSPORT, "connection closed before a response arrived");
				}
			} while (len == 0);
			Head status = parseStatusLine(lines.text(len));
			HttpHeaders headers = HttpHeaders.readFields(lines);
			return new Head(status.status(), status.reason(), headers, status.minor());
		}

		/** Builds the response, reading its body into memory or, when a sink is set, into {@link #sink}. */
		private HttpResponse finish(Head h) throws IOException {
			byte[] data = hasBody(h) ? readBody(h) : new byte[0];
			return new HttpResponse(h.status(), h.reason(), h.headers(), data);
		}

		private boolean hasBody(Head h) {
			if (h.status() < 200 || h.status() == 204 || h.status() == 304)
				return false;
			if (method.equals("HEAD"))
				return false;
			// A successful CONNECT turns this connection into a tunnel, so its bytes are not read here.
			return !method.equals("CONNECT") || h.status() >= 300;
		}

		private byte[] readBody(Head h) throws IOException {
			if (sink != null) {
				drainToSink(h);
				return new byte[0];
			}
			int max = options.maxResponseBytes();
			List<String> codings = listElements(h.headers().getAll("Transfer-Encoding"));
			if (!codings.isEmpty()) {
				// Transfer-Encoding is checked before Content-Length, so when both are present the
				// chunked coding frames the body and Content-Length is ignored.
				if (h.minor() == 0) {
					// RFC 9112 6.1: a transfer coding on an HTTP/1.0 response is not to be trusted.
					throw HttpSyntax.malformed("HTTP/1.0 response with Transfer-Encoding");
				}
				// Only a single "chunked" element is accepted, case-insensitively; "gzip, chunked"
				// fails.
				if (codings.size() != 1 || !HttpSyntax.equalsIgnoreCaseAscii(codings.get(0), "chunked")) {
					throw HttpSyntax.malformed("unsupported transfer coding in the response");
				}
				ChunkedInputStream chunks = new ChunkedInputStream(in, options.maxHeaderBytes());
				return readCapped(chunks, max, h);
			}
			List<String> lengths = h.headers().getAll("Content-Length");
			if (!lengths.isEmpty()) {
				long declared = contentLength(lengths);
				if (declared > max) {
					throw tooLarge(h, max);
				}
				// Bounded by `max`; readNBytes grows toward the declared size so a hostile header cannot force
				// its own allocation.
				byte[] data = in.readNBytes((int) declared);
				if (data.length < declared) {
					throw new EOFException("response body ended after " + data.length + " of " + declared + " bytes");
				}
				return data;
			}
			// Close-delimited body: read until the peer closes the connection.
			return readCapped(in, max, h);
		}

		private void drainToSink(Head h) throws IOException {
			List<String> codings = listElements(h.headers().getAll("Transfer-Encoding"));
			if (!codings.isEmpty()) {
				if (h.minor() == 0) {
					throw HttpSyntax.malformed("HTTP/1.0 response with Transfer-Encoding");
				}
				if (codings.size() != 1 || !HttpSyntax.equalsIgnoreCaseAscii(codings.get(0), "chunked")) {
					throw HttpSyntax.malformed("unsupported transfer coding in the response");
				}
				copyCapped(new ChunkedInputStream(in, options.maxHeaderBytes()), -1, h);
				return;
			}
			List<String> lengths = h.headers().getAll("Content-Length");
			if (!lengths.isEmpty()) {
				long declared = contentLength(lengths);
				// The declared length is checked up front, so an oversized body fails before any
				// byte reaches the sink; chunked and close-delimited bodies are bounded per read
				// in copyCapped instead.
				if (declared > sinkMax) {
					throw new ResponseTooLargeException(h.status(), h.reason(), h.headers(),
							(int) Math.min(Integer.MAX_VALUE, sinkMax), requestSent);
				}
				copyCapped(in, declared, h);
				return;
			}
			copyCapped(in, -1, h);
		}

		private void copyCapped(InputStream body, long exactly, Head h) throws IOException {
			byte[] buf = new byte[64 * 1024];
			long total = 0;
			while (exactly < 0 || total < exactly) {
				int limit = exactly < 0 ? buf.length : (int) Math.min(buf.length, exactly - total);
				int n = body.read(buf, 0, limit);
				if (n < 0) {
					if (exactly < 0) {
						return;
					}
					// A body shorter than its Content-Length is an error.
					throw new EOFException("response body ended after " + total + " of " + exactly + " bytes");
				}
				total += n;
				// The limit is checked before the write, so the read that crosses it never reaches
				// the sink; with sinkMax 100000 and two full 65536-byte reads, the sink holds
				// 65536 bytes when the exception is thrown.
				if (total > sinkMax) {
					throw new ResponseTooLargeException(h.status(), h.reason(), h.headers(),
							(int) Math.min(Integer.MAX_VALUE, sinkMax), requestSent);
				}
				sink.write(buf, 0, n);
			}
		}

		private byte[] readCapped(InputStream body, int max, Head h) throws IOException {
			byte[] data = body.readNBytes(max);
			// Exactly max bytes is accepted; only one further byte fails. With the default
			// 1048576, a body of 1048576 bytes is returned and one of 1048577 throws.
			if (data.length == max && body.read() >= 0) {
				throw tooLarge(h, max);
			}
			return data;
		}

		private ResponseTooLargeException tooLarge(Head h, int max) {
			return new ResponseTooLargeException(h.status(), h.reason(), h.headers(), max, requestSent);
		}
	}

	private record Head(int status, String reason, HttpHeaders headers, int minor) {
	}

	/** Parses "HTTP/1.x nnn reason"; the reason phrase may be empty and tabs are tolerated. */
	private static Head parseStatusLine(String line) throws As2Exception {
		int n = line.length();
		// "HTTP/1.1 200" is the shortest accepted line at 12 characters; only a single-digit minor
		// version is read, and the character after it must be whitespace.
		if (n < 12 || !line.startsWith("HTTP/1.") || !isDigit(line.charAt(7)) || !HttpSyntax.isOws(line.charAt(8))) {
			throw HttpSyntax.malformed("response does not start with an HTTP/1.x status line");
		}
		int minor = line.charAt(7) - '0';
		int i = 8;
		// Extra whitespace after the version is tolerated.
		while (i < n && HttpSyntax.isOws(line.charAt(i))) {
			i++;
		}
		// The first digit must be 1 to 5, so only codes from 100 to 599 pass.
		if (i + 3 > n || line.charAt(i) < '1' || line.charAt(i) > '5' || !isDigit(line.charAt(i + 1)) || !isDigit(line.charAt(i + 2))) {
			throw HttpSyntax.malformed("status line without a valid three-digit status code");
		}
		int status = (line.charAt(i) - '0') * 100 + (line.charAt(i + 1) - '0') * 10 + (line.charAt(i + 2) - '0');
		i += 3;
		// A fourth digit, as in "2000", fails instead of being read as 200 followed by a reason.
		if (i < n && !HttpSyntax.isOws(line.charAt(i))) {
			throw HttpSyntax.malformed("status line without a valid three-digit status code");
		}
		String reason = HttpSyntax.trimOws(line.substring(i));
		if (reason.indexOf('\0') >= 0) {
			throw HttpSyntax.malformed("NUL in the reason phrase");
		}
		// Headers are null here; readHead builds the complete Head once the fields are read.
		return new Head(status, reason, null, minor);
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	/** Splits list-valued fields into elements: empties dropped, elements trimmed. */
	private static List<String> listElements(List<String> values) {
		List<String> out = new ArrayList<>();
		for (String v : values) {
			// The -1 limit keeps trailing empty parts, which are then dropped with the rest;
			// "chunked, " yields just "chunked".
			for (String part : v.split(",", -1)) {
				String t = HttpSyntax.trimOws(part);
				if (!t.isEmpty()) {
					out.add(t);
				}
			}
		}
		return out;
	}

	/** Parses Content-Length per RFC 9112 §6.3: all instances must agree. Overflow saturates, then the body limit trips. */
	static long contentLength(List<String> values) throws As2Exception {
		long result = -1;
		for (String element : listElements(values)) {
			long v = 0;
			for (int i = 0; i < element.length(); i++) {
				char c = element.charAt(i);
				if (!isDigit(c)) {
					throw HttpSyntax.malformed("Content-Length is not a decimal number");
				}
				int d = c - '0';
				// Saturates instead of wrapping: a value such as 9223372036854775808 becomes
				// Long.MAX_VALUE, which is above any body limit, so it is rejected as too large
				// rather than seen as a negative length.
				v = v > (Long.MAX_VALUE - d) / 10 ? Long.MAX_VALUE : v * 10 + d;
			}
			// Repeated values must match exactly; "5, 5" gives 5, "5, 6" fails.
			if (result >= 0 && v != result) {
				throw HttpSyntax.malformed("conflicting Content-Length values");
			}
			result = v;
		}
		// Reached when the fields hold only commas and whitespace, which leaves no element to
		// parse.
		if (result < 0) {
			throw HttpSyntax.malformed("empty Content-Length");
		}
		return result;
	}
}
