package com.branevik.client.scan;

import com.branevik.client.CertPinStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
An ICAP scan engine reached over icap:// or icaps://.  The content goes out as
a RESPMOD request with an HTTP body, and the service's answer decides the
verdict.  The OPTIONS answer is fetched again when its TTL (an hour unless the
service sets Options-TTL) expires, for the Preview size, the connection limit
and the extension sets Transfer-Ignore, Transfer-Complete and Transfer-Preview
name.

The connection is kept-alive: one connection carries exchanges back to back.
Connections are pooled per engine and re-opened when the service says it
closes them.
*/
public class IcapEngine implements ScanEngine {
	public static final String PIN_SCOPE = "icap";
	/**
	 * A preview larger than this is cut to it, so the session buffers at most about 1 MB before
	 * the first answer.
	 */
	static final int IDLE_MS = 15000;//an idle kept-alive connection older than this is closed, not reused
	static final int MAX_PREVIEW = 1024 * 1024;//the ceiling on the Preview size the service asks for

	final String name, host;
	final int port;
	final String service;
	final boolean tls, echo, trust_first;
	final int connect_ms, read_ms, max_connections;
	final ArrayDeque<Conn> idle = new ArrayDeque<Conn>();
	final Object lock = new Object();
	int in_use = 0;//connections currently borrowed
	volatile Options options = null;//refetched when its TTL expires, not after every file
	volatile long down_until = 0;
	volatile String last_error = "";
	volatile long last_error_time = 0;
	final AtomicLong requests = new AtomicLong();
	final AtomicLong clean = new AtomicLong(), infected = new AtomicLong(), errors = new AtomicLong();
	final AtomicLong bytes = new AtomicLong(), connects = new AtomicLong();
	volatile long avg_ms = 0;

	static class Conn {
		Socket s;
		InputStream in;
		OutputStream out;
		long last_used;
		int uses;
	}

	static class Options {
		int preview = -1;//-1 = no preview, always send the whole body
		String istag = "", service = "", methods = "";
		int max_connections = 0;//0 = not declared
		long ttl_ms = 3600000;
		long fetched = 0;
		boolean allow204 = false, closes = false;
		Set<String> ignore = new HashSet<String>();//Transfer-Ignore: extensions the service skips outright
		Set<String> complete = new HashSet<String>();//Transfer-Complete: sent whole, never previewed
		Set<String> preview_list = new HashSet<String>();//Transfer-Preview: previewed
		long round_trip_ms = 0;
	}

	public IcapEngine(Properties cfg) {
		String url = cfg.getProperty("url", "").trim();
		String h = cfg.getProperty("host", "").trim();
		int p = parseInt(cfg.getProperty("port", ""), -1);
		String svc = cfg.getProperty("service", "").trim();
		boolean t = cfg.getProperty("tls", "false").equals("true");
		if(!url.equals("")) {
			String u = url, lower = u.toLowerCase(java.util.Locale.ROOT);
			if(lower.startsWith("icaps://")) { t = true; u = u.substring(8); }
			else if(lower.startsWith("icap://")) u = u.substring(7);
			int slash = u.indexOf('/');
			String hp = slash >= 0 ? u.substring(0, slash) : u;
			// The path from the URL names the service only when no service property is set.
			if(slash >= 0 && svc.equals("")) svc = u.substring(slash + 1);
			int colon = hp.lastIndexOf(':');
			// The split is at the last colon unless a ']' follows it. "[::1]:1344" gives host ::1
			// and port 1344, and "[::1]" keeps the whole as the host.
			if(colon > 0 && hp.indexOf(']') < colon) {//[v6]:port
				h = hp.substring(0, colon);
				p = parseInt(hp.substring(colon + 1), -1);
			} else h = hp;
			if(h.startsWith("[") && h.endsWith("]")) h = h.substring(1, h.length() - 1);
		}
		// With no port given, or a port of 0 or less, the port is 1344, or 11344 with TLS.
		if(p <= 0) p = t ? 11344 : 1344;
		if(svc.equals("")) svc = "avscan";
		host = h;
		port = p;
		service = svc;
		tls = t;
		echo = cfg.getProperty("echo", "false").equals("true");
		trust_first = cfg.getProperty("tls_trust_first", "false").equals("true");
		// The timeout is given in seconds and fractions are allowed, but it is never under 1000
		// ms. For example, "0.5" gives 1000.
		connect_ms = Math.max(1000, (int)(parseDouble(cfg.getProperty("connect_timeout_s", "5"), 5) * 1000.0));
		read_ms = Math.max(1000, (int)(parseDouble(cfg.getProperty("read_timeout_s", "60"), 60) * 1000.0));
		max_connections = Math.max(1, parseInt(cfg.getProperty("max_connections", "16"), 16));
		String n = cfg.getProperty("name", "").trim();
		name = n.equals("") ? (tls ? "icaps://" : "icap://") + host + ":" + port + "/" + service : n;
	}

	static int parseInt(String s, int d) { try { return Integer.parseInt(s.trim()); } catch(Exception e) { return d; } }

	static double parseDouble(String s, double d) { try { return Double.parseDouble(s.trim()); } catch(Exception e) { return d; } }

	public String name() { return name; }

	public String type() { return "icap"; }

	public String address() { return (tls ? "icaps://" : "icap://") + host + ":" + port + "/" + service; }

	public boolean isUp() { return System.currentTimeMillis() >= down_until; }

	public void markDown(String why) {
		// The engine counts as down for 30 s.
		down_until = System.currentTimeMillis() + 30000;
		last_error = why;
		last_error_time = System.currentTimeMillis();
		errors.incrementAndGet();
		// Pooled connections from before the failure are dropped, so none of them is handed out
		// again.
		closeIdle();
	}

	/** The ISTag from the last OPTIONS answer. */
	public String signatureTag() {
		Options o = options;
		return o == null ? "" : o.istag;
	}

	Conn connect() throws IOException {
		if(host.equals("")) throw new IOException("no ICAP server set");
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), connect_ms);
			s.setSoTimeout(read_ms);
			s.setTcpNoDelay(true);
			s.setKeepAlive(true);
			if(tls) {
				SSLSocketFactory f;
				try { f = CertPinStore.pinningSocketFactory(PIN_SCOPE, host, trust_first); }
				catch(Exception e) { throw new IOException("ICAPS: " + e, e); }
				// The TLS socket is layered over the connected one with autoClose set, so closing
				// it also closes the plain socket.
				SSLSocket ss = (SSLSocket)f.createSocket(s, host, port, true);
				ss.setSoTimeout(read_ms);
				ss.startHandshake();
				s = ss;
			}
		} catch(IOException e) {
			try { s.close(); } catch(IOException ignore) {}
			throw e;
		}
		Conn c = new Conn();
		c.s = s;
		c.in = new BufferedInputStream(s.getInputStream(), 16384);
		c.out = new BufferedOutputStream(s.getOutputStream(), 65536);
		c.last_used = System.currentTimeMillis();
		connects.incrementAndGet();
		return c;
	}

	/** An idle connection that is still open and recent enough to reuse, or null. */
	Conn pollAlive() {
		while(true) {
			Conn c;
			synchronized(lock) { c = idle.pollFirst(); }
			if(c == null) return null;
			// A connection idle longer than IDLE_MS, or already closed, is discarded, and the next
			// one is tried.
			if(System.currentTimeMillis() - c.last_used > IDLE_MS || c.s.isClosed()) {
				closeQuietly(c);
				continue;
			}
			//a live idle connection has nothing to read, so a 1 ms read times out; data or EOF means it can't be reused
			try {
				c.s.setSoTimeout(1);
				c.in.mark(1);
				c.in.read();
				closeQuietly(c);
				continue;
			} catch(java.net.SocketTimeoutException good) {
				//still alive: the read timed out, as wanted
			} catch(IOException broken) {
				closeQuietly(c);
				continue;
			}
			// The read timeout goes back to normal, or every later read would time out after 1 ms.
			try { c.s.setSoTimeout(read_ms); } catch(IOException e) { closeQuietly(c); continue; }
			return c;
		}
	}

	int limit() {
		Options o = options;
		if(o != null && o.max_connections > 0) return Math.min(max_connections, o.max_connections);
		return max_connections;
	}

	/** Reserves a connection, dialing one only when the engine is below its limit; waits for a returned one otherwise. */
	Conn borrow() throws IOException {
		// The wait for a free slot is bounded by the read timeout, 60 s with the defaults.
		long deadline = System.currentTimeMillis() + read_ms;
		synchronized(lock) {
			// limit() is read again on each pass because a fresh OPTIONS answer can lower it.
			while(in_use >= limit()) {
				long left = deadline - System.currentTimeMillis();
				if(left <= 0) throw new IOException("all " + limit() + " connections to " + name + " are busy");
				try { lock.wait(left); } catch(InterruptedException e) { throw new IOException("interrupted waiting for " + name); }
			}
			// The slot is taken before dialing, so concurrent borrowers can't go over the limit
			// while a connect is in progress.
			in_use++;
		}
		Conn c = null;
		try {
			c = pollAlive();
			if(c == null) c = connect();
			Options o = options;
			// OPTIONS runs on the borrowed connection when no answer has been fetched yet or its
			// TTL has passed.
			if(o == null || System.currentTimeMillis() - o.fetched > o.ttl_ms) {
				o = fetchOptions(c);
				options = o;
				if(o.closes) { closeQuietly(c); c = null; c = connect(); }//the service hangs up after OPTIONS
			}
			return c;
		} catch(IOException e) {
			if(c != null) closeQuietly(c);
			// A failed borrow gives its slot back. Otherwise in_use would stay raised and later
			// borrowers would wait for nothing.
			release();
			throw e;
		}
	}

	/**
	 * Each successful borrow() must be matched by exactly one release(). giveBack() makes that
	 * call.
	 */
	void release() { synchronized(lock) { in_use--; lock.notifyAll(); } }

	/** Returns a connection to the pool, or closes it when it is not reusable. */
	void giveBack(Conn c, boolean reusable) {
		if(c == null) return;
		if(reusable && !c.s.isClosed()) {
			c.last_used = System.currentTimeMillis();
			c.uses++;
			synchronized(lock) {
				// The pool holds at most max_connections idle. addFirst with pollFirst hands out
				// the most recently used connection first.
				if(idle.size() < max_connections) idle.addFirst(c);
				else closeQuietly(c);
			}
		} else closeQuietly(c);
		release();
	}

	static void closeQuietly(Conn c) { try { c.s.close(); } catch(IOException ignore) {} }

	void closeIdle() { synchronized(lock) { while(!idle.isEmpty()) closeQuietly(idle.pollFirst()); } }

	public void close() { closeIdle(); }

	/** Issues OPTIONS on c and parses the answer. */
	Options fetchOptions(Conn c) throws IOException {
		long t0 = System.currentTimeMillis();
		String head = "OPTIONS " + icapUri() + " ICAP/1.0\r\n";
		head += "Host: " + host + "\r\n";
		head += "User-Agent: CrushMFT ICAP Client/2.0\r\n";
		head += "Encapsulated: null-body=0\r\n\r\n";
		c.out.write(head.getBytes("UTF-8"));
		c.out.flush();
		IcapResponse r = IcapResponse.read(c.in, null);
		if(r.status != 200) throw new IOException("OPTIONS answered " + r.statusLine);
		Options o = new Options();
		o.round_trip_ms = System.currentTimeMillis() - t0;
		String pv = r.header("Preview").trim();
		// An absent Preview means no preview. A negative or unreadable one becomes 0, and a large
		// one is capped: "4096" gives 4096, "5000000" gives 1048576.
		o.preview = pv.equals("") ? -1 : Math.min(MAX_PREVIEW, Math.max(0, parseInt(pv, 0)));
		o.istag = r.header("ISTag").replace("\"", "").trim();
		o.service = r.header("Service");
		o.methods = r.header("Methods");
		o.max_connections = parseInt(r.header("Max-Connections"), 0);
		String ttl = r.header("Options-TTL").trim();
		// Options-TTL is in seconds, with 10 s as the floor. "5" gives 10000 ms, and an unreadable
		// value gives 3600 s.
		if(!ttl.equals("")) o.ttl_ms = Math.max(10, parseInt(ttl, 3600)) * 1000L;
		o.allow204 = r.header("Allow").indexOf("204") >= 0;
		o.closes = r.header("Connection").toLowerCase(java.util.Locale.ROOT).indexOf("close") >= 0;
		o.ignore = extensions(r.header("Transfer-Ignore"));
		o.complete = extensions(r.header("Transfer-Complete"));
		o.preview_list = extensions(r.header("Transfer-Preview"));
		o.fetched = System.currentTimeMillis();
		Options old = options;
		if(old != null && !old.istag.equals(o.istag)) {
			//a new ISTag clears the last error
			last_error = "";
		}
		return o;
	}

	static Set<String> extensions(String v) {
		Set<String> s = new HashSet<String>();
		String[] parts = v.split(",");
		for(int x = 0; x < parts.length; x++) {
			String p = parts[x].trim().toLowerCase(java.util.Locale.ROOT);
			if(!p.equals("")) s.add(p);
		}
		return s;
	}

	String icapUri() {
		return (tls ? "icaps://" : "icap://") + host + (port == (tls ? 11344 : 1344) ? "" : ":" + port) + "/" + service;
	}

	public ScanSession open(ScanContext ctx) throws IOException {
		Conn c;
		try {
			c = borrow();
		} catch(IOException e) {
			// A failed borrow, whether a busy pool or a failed connect, takes the engine down for
			// 30 s.
			markDown(e.getClass().getSimpleName() + ": " + e.getMessage());
			throw e;
		}
		return new Session(c, ctx == null ? new ScanContext() : ctx);
	}

	public Properties describe() {
		Properties p = new Properties();
		p.put("engine", name);
		p.put("type", "icap");
		p.put("address", address());
		long t0 = System.currentTimeMillis();
		Conn c = null;
		try {
			c = connect();
			Options fetched = fetchOptions(c);
			// describe() dials its own connection outside the pool and the limit and closes it
			// afterwards. It still updates the shared options.
			options = fetched;
			p.put("ok", "true");
			p.put("round_trip_ms", "" + (System.currentTimeMillis() - t0));
			p.put("service", fetched.service);
			p.put("istag", fetched.istag);
			p.put("methods", fetched.methods);
			p.put("preview", fetched.preview < 0 ? "none" : "" + fetched.preview);
			p.put("max_connections", "" + fetched.max_connections);
			p.put("ttl_s", "" + (fetched.ttl_ms / 1000L));
			p.put("allow_204", "" + fetched.allow204);
			if(fetched.methods.toUpperCase(java.util.Locale.ROOT).indexOf("RESPMOD") < 0)
				p.put("warning", "the service does not list RESPMOD in its methods");
			if(tls && c.s instanceof SSLSocket) p.put("tls", ((SSLSocket)c.s).getSession().getProtocol());
		} catch(Exception e) {
			p.put("ok", "false");
			p.put("error", e.getClass().getSimpleName() + ": " + e.getMessage());
			p.put("round_trip_ms", "" + (System.currentTimeMillis() - t0));
		} finally {
			if(c != null) closeQuietly(c);
		}
		return p;
	}

	public Properties status() {
		Properties p = new Properties();
		p.put("name", name);
		p.put("type", "icap");
		p.put("address", address());
		p.put("up", "" + isUp());
		p.put("down_until", "" + down_until);
		p.put("last_error", last_error);
		p.put("last_error_time", "" + last_error_time);
		p.put("requests", "" + requests.get());
		p.put("clean", "" + clean.get());
		p.put("infected", "" + infected.get());
		p.put("errors", "" + errors.get());
		p.put("bytes", "" + bytes.get());
		p.put("connects", "" + connects.get());
		p.put("avg_ms", "" + avg_ms);
		synchronized(lock) {
			p.put("in_use", "" + in_use);
			p.put("idle", "" + idle.size());
		}
		p.put("limit", "" + limit());
		Options o = options;
		p.put("istag", o == null ? "" : o.istag);
		p.put("service", o == null ? "" : o.service);
		return p;
	}

	void count(ScanVerdict v, long sent, long ms) {
		requests.incrementAndGet();
		bytes.addAndGet(sent);
		if(v.kind.equals("clean")) clean.incrementAndGet();
		else if(v.kind.equals("infected")) infected.incrementAndGet();
		else if(v.kind.equals("error")) { errors.incrementAndGet(); last_error = v.detail; last_error_time = System.currentTimeMillis(); }
		// This is a moving average that weights the new sample 1/8. From 100 ms, a 180 ms scan
		// gives (700 + 180) / 8 = 110.
		avg_ms = avg_ms == 0 ? ms : (avg_ms * 7 + ms) / 8;
	}

	/**
	A RESPMOD session.  write() streams the head and the chunks to the scanner
	as the file arrives, or first buffers up to the preview size; a non-100
	answer to the preview decides the session early.  finish() ends the body
	and reads the service's answer.
	*/
	class Session implements ScanSession {
		Conn c;
		final ScanContext ctx;
		final Options o;
		final int preview;
		final boolean ignore;//the scanner's Transfer-Ignore lists this extension: clean, nothing sent
		ByteArrayOutputStream preview_buffer = new ByteArrayOutputStream();
		boolean head_sent = false, ieof_sent = false;
		boolean done = false;
		ScanVerdict verdict = null;
		long sent = 0;
		final long t0;
		MessageDigest sent_sha = null;

		Session(Conn c, ScanContext ctx) {
			this.c = c;
			this.ctx = ctx;
			t0 = System.currentTimeMillis();
			o = options;
			String ext = ctx.extension();
			// The extension is ignored when Transfer-Ignore lists it, or when it lists "*" and the
			// extension is in neither Transfer-Preview nor Transfer-Complete.
			ignore = o != null && (o.ignore.contains(ext) || o.ignore.contains("*") && !o.preview_list.contains(ext) && !o.complete.contains(ext));
			int pv = o == null ? -1 : o.preview;
			//Transfer-Complete extensions, or all but the Transfer-Preview ones under "*", get no preview
			if(o != null && (o.complete.contains(ext) || o.complete.contains("*") && !o.preview_list.contains(ext))) pv = -1;
			preview = pv;
			if(echo) try { sent_sha = MessageDigest.getInstance("SHA-256"); } catch(Exception e) {}
		}

		ScanRejectedException failed(IOException e) {
			ScanVerdict v = ScanVerdict.error(name, e.getClass().getSimpleName() + ": " + e.getMessage());
			verdict = v;
			end(false);
			// end() already counted the error and recorded it as the last error; the engine counts
			// as down for 30 s.
			down_until = System.currentTimeMillis() + 30000;
			closeIdle();
			return new ScanRejectedException(v, e);
		}

		/** Returns the connection exactly once. */
		void end(boolean reusable) {
			if(done) return;
			done = true;
			// Abandoned sessions don't enter the counters or the average.
			if(verdict != null && !verdict.detail.equals("abandoned")) count(verdict, sent, System.currentTimeMillis() - t0);
			giveBack(c, reusable);
			c = null;
		}

		String heads() {//the synthesized GET request header
			// A null or empty path becomes /upload.
			String path = (ctx.path == null || ctx.path.equals("")) ? "/upload" : ctx.path;
			String enc;
			// URLEncoder turns '/' into %2F and a space into '+'. Both are put back so the path
			// stays a path: "/a b/c" gives "/a%20b/c".
			try { enc = java.net.URLEncoder.encode(path, "UTF-8").replace("%2F", "/").replace("+", "%20"); }
			catch(IOException e) { enc = "/upload"; }
			if(!enc.startsWith("/")) enc = "/" + enc;
			return "GET " + enc + " HTTP/1.1\r\nHost: " + host + "\r\n\r\n";
		}

		void sendHead(int preview_len) throws IOException {
			String head1 = heads(), head2 = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nTransfer-Encoding: chunked\r\n\r\n";
			StringBuilder b = new StringBuilder();
			b.append("RESPMOD ").append(icapUri()).append(" ICAP/1.0\r\n");
			b.append("Host: ").append(host).append("\r\n");
			b.append("User-Agent: CrushMFT ICAP Client/2.0\r\n");
			if(!echo) b.append("Allow: 204\r\n");//echo mode needs the scanner to return the body, not an empty answer
			if(preview_len >= 0) b.append("Preview: ").append(preview_len).append("\r\n");
			if(ctx.client_ip != null && !ctx.client_ip.equals("")) b.append("X-Client-IP: ").append(ctx.client_ip).append("\r\n");
			if(ctx.server_ip != null && !ctx.server_ip.equals("")) b.append("X-Server-IP: ").append(ctx.server_ip).append("\r\n");
			if(ctx.user != null && !ctx.user.equals("")) b.append("X-Authenticated-User: ").append(Base64.getEncoder().encodeToString(("Local://" + ctx.user).getBytes("UTF-8"))).append("\r\n");
			// The offsets count from the start of the encapsulated part. For path /upload and host
			// h, head1 is 33 bytes and head2 87, so res-hdr=33 and res-body=120.
			b.append("Encapsulated: req-hdr=0, res-hdr=").append(head1.length()).append(", res-body=").append(head1.length() + head2.length()).append("\r\n\r\n");
			b.append(head1).append(head2);
			c.out.write(b.toString().getBytes("UTF-8"));
			head_sent = true;
		}

		void chunk(byte[] b, int off, int len) throws IOException {
			if(len <= 0) return;
			c.out.write((Integer.toHexString(len) + "\r\n").getBytes("UTF-8"));
			c.out.write(b, off, len);
			c.out.write("\r\n".getBytes("UTF-8"));
		}

		/**
		Sends the head and the buffered bytes as the preview and waits for the
		service to decide.  On 100 (continue) the rest of the buffer goes to the
		scanner; anything else decides the session outright.
		*/
		void sendPreview(boolean all_of_it) throws IOException {
			byte[] buffered = preview_buffer.toByteArray();
			preview_buffer = null;
			// With all_of_it set, the whole buffer goes out, and it is under the preview size.
			int len = all_of_it ? buffered.length : Math.min(buffered.length, preview);
			sendHead(len);
			chunk(buffered, 0, len);
			if(all_of_it) {
				ieof_sent = true;
				// "0; ieof" tells the service the preview is the whole body, so it decides without
				// asking for more.
				c.out.write("0; ieof\r\n\r\n".getBytes("UTF-8"));
				c.out.flush();
				return;
			}
			// The zero chunk ends the preview. The service then answers 100 for the rest, or
			// decides on what it has.
			c.out.write("0\r\n\r\n".getBytes("UTF-8"));
			c.out.flush();
			IcapResponse r = IcapResponse.read(c.in, null);
			if(r.status != 100) {//the answer to a preview is also the answer to the whole file
				decide(r, null);
				return;
			}
			// After 100, bytes buffered beyond the preview size follow as ordinary chunks. With a
			// preview of 4096 and one 10000-byte write, 5904 bytes follow here.
			if(buffered.length > len) chunk(buffered, len, buffered.length - len);
		}

		void decide(IcapResponse r, Spool echoed) {
			ScanVerdict v = r.verdict(name);
			// In echo mode a file is clean only when the scanner returns the whole body unchanged.
			if(echo && v.isClean() && r.status == 200 && echoed == null) {
				//a 200 to the preview returns no whole body to compare
				v = new ScanVerdict("modified", "", name, "the scanner answered 200 after the preview, before the whole file was sent (" + sent + " bytes so far); in echo mode only the whole body returned unchanged is clean");
			} else if(echo && v.isClean() && r.status == 200) {
				// The digest of the returned body is compared with the digest of every byte
				// written to the session.
				String got = echoed_sha, want = sent_sha == null ? "" : ScanTee.hex(sent_sha.digest());
				if(!got.equals(want) && echoed != null) v = new ScanVerdict("modified", "", name, "the scanner returned " + echoed.size() + " bytes for " + sent).replacement(echoed);
				else if(echoed != null) echoed.discard();
			} else if(echoed != null) echoed.discard();
			verdict = v;
			// A Connection: close in the answer keeps the connection out of the pool.
			boolean reusable = r.header("Connection").toLowerCase(java.util.Locale.ROOT).indexOf("close") < 0;
			end(reusable);
		}

		String echoed_sha = "";

		public void write(byte[] b, int off, int len) throws ScanRejectedException {
			// Once a verdict exists, later writes are dropped if it is clean and rejected
			// otherwise.
			if(verdict != null) {
				if(!verdict.isClean()) throw new ScanRejectedException(verdict);
				return;
			}
			if(ignore || len <= 0) return;
			if(sent_sha != null) sent_sha.update(b, off, len);
			sent += len;
			try {
				if(!head_sent) {
					if(preview < 0) {//no preview: the whole body goes to the scanner, then its answer is read
						sendHead(-1);
						chunk(b, off, len);
					} else {
						preview_buffer.write(b, off, len);
						// The preview goes out as soon as the buffer reaches the preview size.
						// With a preview of 0, the first write sends an empty preview.
						if(preview_buffer.size() >= preview) sendPreview(false);
					}
				} else chunk(b, off, len);
			} catch(IOException e) {
				throw failed(e);
			}
			if(verdict != null && !verdict.isClean()) throw new ScanRejectedException(verdict);
		}

		public ScanVerdict early() { return verdict; }

		public ScanVerdict finish() {
			if(verdict != null) return verdict;
			// Ignored files count as clean with a note saying they weren't scanned.
			if(ignore) {//nothing was sent
				verdict = new ScanVerdict("clean", "", name, "").note("not scanned: the scanner's Transfer-Ignore lists ." + ctx.extension());
				end(true);
				return verdict;
			}
			Spool echoed = null;
			try {
				if(!head_sent) {
					if(preview < 0) {
						sendHead(-1);
						c.out.write("0\r\n\r\n".getBytes("UTF-8"));
					} else sendPreview(true);//the whole file was under the preview size, so the service decides on it
				} else if(!ieof_sent) c.out.write("0\r\n\r\n".getBytes("UTF-8"));//the service still owes a decision
				c.out.flush();
				if(verdict != null) return verdict;//the preview already answered
				//the read timeout grows by a second per 10 MB sent, up to 30 minutes
				long wait = read_ms + (sent / (10 * 1024 * 1024)) * 1000;
				c.s.setSoTimeout((int)Math.min(wait, 30 * 60 * 1000));
				OutputStream sink = null;
				MessageDigest echo_sha = null;
				if(echo) {
					echoed = new Spool();
					Spool spool = echoed;
					echo_sha = MessageDigest.getInstance("SHA-256");
					final MessageDigest sha = echo_sha;
					sink = new OutputStream() {
						public void write(int b) throws IOException { write(new byte[]{(byte)b}, 0, 1); }
						public void write(byte[] b, int off, int len) throws IOException {
							sha.update(b, off, len);
							spool.write(b, off, len);
						}
					};
				}
				IcapResponse r = IcapResponse.read(c.in, sink);
				// The normal timeout is restored, so a pooled connection doesn't keep the long
				// one.
				c.s.setSoTimeout(read_ms);
				// echoed_sha must be set before decide() compares it.
				if(echo_sha != null) echoed_sha = ScanTee.hex(echo_sha.digest());
				decide(r, echoed);
				return verdict;
			} catch(IOException e) {
				// On failure the spooled echo is discarded, and the verdict becomes an error.
				if(echoed != null) echoed.discard();
				failed(e);
				return verdict;
			} catch(java.security.NoSuchAlgorithmException e) {
				if(echoed != null) echoed.discard();
				failed(new IOException(e.toString()));
				return verdict;
			}
		}

		public void abort() {
			if(done) return;
			if(verdict == null) verdict = ScanVerdict.error(name, "abandoned");
			// A connection on which no head was written is still between exchanges and goes back
			// to the pool. Any other is closed.
			end(!head_sent || verdict != null && c == null);
		}
	}
}
