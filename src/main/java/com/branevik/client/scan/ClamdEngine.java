package com.branevik.client.scan;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

/**
 *
 * Talks clamd's native protocol.
 *
 * A connection carries one "z"-prefixed command.
 * INSTREAM streams the file as 4-byte length-prefixed chunks. If clamd
 * answers mid-stream (the write fails), its reply is read and that
 * verdict wins; the rest of the file is discarded.
 *
 * Two target forms:
 *
 *   address=host:port, tcp://host:port or [v6]:port   TCP
 *   address=unix:/var/run/clamav/clamd.sock          unix socket
 *
 */
public class ClamdEngine implements ScanEngine {

	// largest chunk sent in one INSTREAM frame
	static final int CHUNK = 65536;

	final String name;
	final String host;
	final int port;
	final String socket_path;
	final int connect_ms;
	final int read_ms; //idle timeout once streaming - clamd only speaks at the end
	final int max_connections;
	
	
	final Object lock = new Object();
	int in_use = 0;
	volatile long down_until = 0;
	volatile String last_error = "";
	volatile long last_error_time = 0;
	volatile String version = "";
	volatile long version_time = 0;

	final AtomicLong requests = new AtomicLong();
	final AtomicLong clean = new AtomicLong();
	final AtomicLong infected = new AtomicLong();
	final AtomicLong errors = new AtomicLong();
	final AtomicLong bytes = new AtomicLong();
	volatile long avg_ms = 0;

	public ClamdEngine(Properties cfg) {
		String address = cfg.getProperty("address", "").trim();
		if (address.equals(""))
			address = cfg.getProperty("host", "127.0.0.1").trim() + (cfg.getProperty("port", "").trim().equals("") ? "" : (":" + cfg.getProperty("port").trim()));
		if (address.toLowerCase(Locale.ROOT).startsWith("unix:")) {
			// Strips the "unix:" prefix, matched regardless of case.
			socket_path = address.substring(5);
			host = "";
			port = 0;
		} else {
			socket_path = "";
			if (address.toLowerCase(Locale.ROOT).startsWith("tcp://"))
				address = address.substring(6);
			int colon = address.lastIndexOf(':');
			// For "[::1]:3310" the last colon follows ']', so host is "::1" and port 3310.
			if (colon > 0 && address.indexOf(']') < colon) { // host : port, ]: would mean it is just a v6 literal
				host = address.substring(0, colon).replace("[", "").replace("]", "");
				port = IcapEngine.parseInt(address.substring(colon + 1), 3310);
			} else {
				// With no port given, clamd's usual 3310 is used.
				host = address.equals("") ? "127.0.0.1" : address;
				port = 3310;
			}
		}
		// Timeouts are floored at one second. For example, "0.2" becomes 1000 ms.
		connect_ms = Math.max(1000, (int) (IcapEngine.parseDouble(cfg.getProperty("connect_timeout_s", "5"), 5.0) * 1000));
		read_ms = Math.max(1000, (int) (IcapEngine.parseDouble(cfg.getProperty("read_timeout_s", "60"), 60.0) * 1000));
		max_connections = Math.max(1, IcapEngine.parseInt(cfg.getProperty("max_connections", "8"), 8));
		String n = cfg.getProperty("name", "").trim();
		name = n.equals("") ? ("clamd " + address()) : n;
	}

	public String address() {
		return socket_path.equals("") ? (host + ":" + port) : ("unix:" + socket_path);
	}

	public String name() {
		return name;
	}

	public String type() {
		return "clamd";
	}

	public boolean isUp() {
		return System.currentTimeMillis() >= down_until;
	}

	public void markDown(String reason) {
		// For the next 30 seconds isUp() reports false.
		down_until = System.currentTimeMillis() + 30000;
		last_error = reason;
		last_error_time = System.currentTimeMillis();
		errors.incrementAndGet();
	}

	public void close() {
		//connections are per session, nothing pools
	}

	//--- connections ----------------------------------------------------

	/**
	 * Keep both ends and the closeable so nobody has to track it separately.
	 */
	static class Conn {
		InputStream in;
		OutputStream out;
		Closeable closer;
		Socket socket;
		void close() {
			try {
				closer.close();
			} catch (IOException ignore) {
			}
		}
		/** A unix channel has no read timeout: closing it after ms ends a blocked read. Cancel the task once the reply is in. */
		TimerTask closeAfter(long ms) {
			TimerTask t = new TimerTask() { public void run() { close(); } };
			WATCHDOG.schedule(t, ms);
			return t;
		}
	}

	static final Timer WATCHDOG = new Timer("clamd watchdog", true);

	Conn connect() throws IOException {
		Conn c = new Conn();
		if (!socket_path.equals("")) {
			//unix domain socket (java 16+), raw, clamd uses nothing but the stream
			SocketChannel sc = SocketChannel.open(StandardProtocolFamily.UNIX);
			try {
				sc.connect(UnixDomainSocketAddress.of(socket_path));
			} catch (IOException ioe) {
				sc.close();
				throw ioe;
			}
			c.in = Channels.newInputStream(sc);
			c.out = Channels.newOutputStream(sc);
			c.closer = sc;
		} else {
			// The socket is closed on any setup failure, so a failed connect leaves nothing open.
			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress(host, port), connect_ms);
				s.setSoTimeout(read_ms);
				s.setTcpNoDelay(true);
			} catch (IOException ioe) {
				s.close();
				throw ioe;
			}
			c.socket = s;
			c.in = s.getInputStream();
			c.out = new BufferedOutputStream(s.getOutputStream(), CHUNK + 4); //room for one chunk plus its length prefix
			c.closer = s;
		}
		return c;
	}

	//read to the NUL that ends every clamd reply
	static String reply(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		while (bos.size() < 8192) {
			int b = in.read();
			// End of stream or the NUL terminator ends the reply. Anything past 8192 bytes is left
			// unread.
			if (b < 0 || b == 0)
				break;
			bos.write(b);
		}
		// Drops clamd's trailing newline so the exact matches in verdictOf work.
		return bos.toString("UTF-8").trim();
	}

	//"z" + cmd + NUL, on its own connection
	String command(String cmd) throws IOException {
		Conn c = connect();
		TimerTask watchdog = c.socket != null ? null : c.closeAfter(read_ms);
		try {
			c.out.write(("z" + cmd + "\0").getBytes("UTF-8"));
			c.out.flush();
			return reply(c.in);
		} finally {
			if (watchdog != null)
				watchdog.cancel();
			c.close();
		}
	}

	public String signatureTag() {
		// VERSION carries the database version, which is what "are we still on the same signatures" means
		if (System.currentTimeMillis() - version_time > 600000) { //asked often, answered rarely
			try {
				version = command("VERSION");
				version_time = System.currentTimeMillis();
			} catch (IOException ignore) {
				version_time = System.currentTimeMillis();
			}
		}
		return version;
	}

	//--- status ----------------------------------------------------------

	public Properties describe() {
		Properties p = new Properties();
		p.put("engine", name);
		p.put("type", "clamd");
		p.put("address", address());
		long t0 = System.currentTimeMillis();
		try {
			String pong = command("PING");
			if (!pong.equals("PONG"))
				throw new IOException("PING answered " + pong);
			version = command("VERSION");
			version_time = System.currentTimeMillis();
			p.put("ok", "true");
			p.put("version", version);
			p.put("round_trip_ms", "" + (System.currentTimeMillis() - t0));
		} catch (Exception ioe) {
			p.put("ok", "false");
			p.put("error", ioe.getClass().getSimpleName() + ": " + ioe.getMessage());
			p.put("round_trip_ms", "" + (System.currentTimeMillis() - t0));
		}
		return p;
	}

	public Properties status() {
		Properties p = new Properties();
		p.put("name", name);
		p.put("type", "clamd");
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
		p.put("avg_ms", "" + avg_ms);
		// in_use is only read or changed under lock.
		synchronized (lock) { p.put("in_use", "" + in_use); }
		p.put("limit", "" + max_connections);
		p.put("version", version);
		return p;
	}

	//--- scanning ------------------------------------------------------------

	/**
	 * "stream: Win.Test.EICAR_HDB-1 FOUND", "stream: OK"
	 */
	ScanVerdict verdictOf(String answer) {
		String body = answer;
		if (body.startsWith("stream:"))
			body = body.substring(7).trim();
		else if (body.indexOf(": ") > 0 && body.indexOf(": ") < 12 && Character.isDigit(body.charAt(0)))
			body = body.substring(body.indexOf(": ") + 2).trim(); // numeric session-id prefix

		if (body.equals("OK"))
			return ScanVerdict.clean(name);
		if (body.endsWith(" FOUND"))
			return ScanVerdict.infected(name, body.substring(0, body.length() - 6).trim(), "clamd " + answer);
		// Checks the whole answer, case-insensitive, because this reply does not end in FOUND or
		// OK.
		if (answer.toLowerCase(Locale.ROOT).indexOf("size limit exceeded") >= 0)
			return new ScanVerdict("oversize", "", name, "larger than clamd's StreamMaxLength (raise it in clamd.conf)");
		return ScanVerdict.error(name, "clamd answered " + (answer.equals("") ? "nothing" : answer));
	}

	void count(ScanVerdict v, long chunk_bytes, long ms) {
		requests.incrementAndGet();
		bytes.addAndGet(chunk_bytes);
		if (v.isClean())
			clean.incrementAndGet();
		else if (v.kind.equals("infected"))
			infected.incrementAndGet();
		else if (v.kind.equals("error")) {
			errors.incrementAndGet();
			last_error = v.detail;
			last_error_time = System.currentTimeMillis();
		}
		// Moving average weighting the new sample 1/8. For example, avg 100 and ms 180 give (700 +
		// 180) / 8 = 110.
		avg_ms = avg_ms == 0 ? ms : ((avg_ms * 7 + ms) / 8);
	}

	public ScanSession open(ScanContext ctx) throws IOException {
		// wait up to read_ms for a free connection slot
		synchronized (lock) {
			// Rechecking the deadline each pass covers spurious wakeups and notifyAll waking
			// several waiters for one freed slot.
			long deadline = System.currentTimeMillis() + read_ms;
			while (in_use >= max_connections) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0)
					throw new IOException("all " + max_connections + " connections to " + name + " are busy");
				try {
					lock.wait(left);
				} catch (InterruptedException ie) {
					throw new IOException("interrupted waiting for " + name);
				}
			}
			// Every increment is matched by release(): here on a failed connect, later through
			// Session.end().
			in_use++;
		}
		try {
			Conn c = connect();
			// On TCP this sits in the buffer and goes out with the first chunk or the final flush.
			c.out.write("zINSTREAM\0".getBytes("UTF-8"));
			return new Session(c);
		} catch (IOException ioe) {
			release();
			markDown(ioe.getClass().getSimpleName() + ": " + ioe.getMessage());
			throw ioe;
		}
	}

	void release() {
		synchronized (lock) {
			in_use--;
			lock.notifyAll();
		}
	}

	class Session implements ScanSession {
		final Conn c;
		final long t0 = System.currentTimeMillis();
		long sent = 0;
		boolean done = false;
		ScanVerdict verdict = null;
		final byte[] len4 = new byte[4];

		Session(Conn c) {
			this.c = c;
		}

		void end() {
			if (done)
				return;
			// The done flag makes release() run exactly once per session, however end() is
			// reached.
			done = true;
			c.close();
			release();
			// Aborts are not counted, so they do not skew avg_ms or the error count.
			if (verdict != null && !verdict.detail.equals("abandoned")) //an abandoned upload is not clamd behaviour worth averaging
				count(verdict, sent, System.currentTimeMillis() - t0);
		}

		ScanRejectedException broken(IOException ioe) {
			// try the reply, clamd may have answered before the write failed
			String r = null;
			try {
				// Only TCP connections get this short limit. A unix-socket stream has no read
				// timeout, so this read blocks until clamd replies or closes.
				if (c.socket != null)
					c.socket.setSoTimeout(2000);
				r = reply(c.in);
			} catch (IOException ignore) {
			}
			// An empty reply or a failed read falls back to the write error itself.
			verdict = (r == null || r.equals("")) ? ScanVerdict.error(name, ioe.getClass().getSimpleName() + ": " + ioe.getMessage()) : verdictOf(r);
			if (verdict.kind.equals("error"))
				down_until = System.currentTimeMillis() + 30000; // end() counts the error
			end();
			return new ScanRejectedException(verdict, ioe);
		}

		public void write(byte[] buf, int off, int len) throws ScanRejectedException {
			// Once a verdict exists the session is over. Later data is dropped silently if the
			// verdict is clean and rejected otherwise.
			if (verdict != null) {
				if (!verdict.isClean())
					throw new ScanRejectedException(verdict);
				return; // already cleared
			}
			try {
				while (len > 0) {
					int n = Math.min(len, CHUNK);
					// Each frame gets a big-endian 4-byte length prefix. For example, n = 65536
					// gives 00 01 00 00.
					len4[0] = (byte) (n >>> 24);
					len4[1] = (byte) (n >>> 16);
					len4[2] = (byte) (n >>> 8);
					len4[3] = (byte) n;
					c.out.write(len4);
					c.out.write(buf, off, n);
					off += n;
					len -= n;
					sent += n;
				}
			} catch (IOException ioe) {
				throw broken(ioe);
			}
		}

		public ScanVerdict early() {
			return verdict;
		}

		public ScanVerdict finish() {
			if (verdict != null)
				return verdict;
			TimerTask watchdog = null;
			try {
				// A zero-length chunk tells clamd the stream is over and the verdict is due.
				c.out.write(new byte[] { 0, 0, 0, 0 });
				c.out.flush();
				// The reply wait grows with upload size, since clamd only scans after the last
				// chunk. For example, read_ms 60000 and 25 MiB sent give 60000 + 2*1000 =
				// 62000 ms. The cap of 1800000 keeps the int cast exact.
				long wait = read_ms + (sent / (10 * 1024 * 1024)) * 1000L;
				if (c.socket != null) { // one extra second per 10 MiB sent, capped at 30 minutes
					c.socket.setSoTimeout((int) Math.min(wait, 1800000));
				} else {
					watchdog = c.closeAfter(Math.min(wait, 1800000));
				}
				verdict = verdictOf(reply(c.in));
				if (verdict.kind.equals("error"))
					down_until = System.currentTimeMillis() + 30000; // end() counts the error
			} catch (IOException ioe) {
				// broken() always throws after calling end(). Its verdict is returned here, so
				// end() below is reached only on the normal path.
				try {
					throw broken(ioe);
				} catch (ScanRejectedException e) {
					return e.verdict;
				}
			} finally {
				if (watchdog != null)
					watchdog.cancel();
			}
			end();
			return verdict;
		}

		public void abort() {
			if (verdict == null)
				verdict = ScanVerdict.error(name, "abandoned");
			end();
		}
	}
}
