/*
 * Imitates an ICAP antivirus service on a plain socket, with one thread per connection: OPTIONS
 * and RESPMOD are answered, and a body holding the EICAR test string gets 200 with
 * X-Infection-Found, any other 204.
 */
package net.icapstub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for an ICAP antivirus service (an ICAP server in front of a virus scanner), for the
 * tests and tries of the ICAP scanning client. It answers OPTIONS and RESPMOD (RFC 3507) with
 * previews and keep-alive, and its only signature is the EICAR anti-virus test file: a body that
 * holds it is answered 200 with X-Infection-Found, any other 204. It scans as the bytes arrive,
 * holding no more than the signature's length.
 */
public class IcapScanStub {
	public static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
	static final byte[] SIGNATURE = EICAR.getBytes(StandardCharsets.US_ASCII);
	final ServerSocket ss;
	volatile boolean stopped = false;
	public int preview = 1024;
	public volatile int scans = 0;

	public IcapScanStub(String bind, int port) throws IOException {
		ss = new ServerSocket(port, 50, InetAddress.getByName(bind));
	}

	public int getPort() {
		return ss.getLocalPort();
	}

	public void start() {
		Thread t = new Thread(() -> {
			while (!stopped) {
				try {
					Socket s = ss.accept();
					Thread c = new Thread(() -> serve(s), "IcapScanStub:" + s.getPort());
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "IcapScanStub:" + getPort());
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		stopped = true;
		try {
			ss.close();
		} catch (IOException e) {
		}
	}

	void serve(Socket s) {
		try (Socket sock = s) {
			sock.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			// At most 1000 exchanges on one connection.
			for (int x = 0; x < 1000 && !stopped; x++) {
				String request = line(in);
				if (request == null || request.equals(""))
					return;
				Map<String, String> h = headers(in);
				// The request URI is never checked, so every service name reaches the same
				// scanner, unlike an RFC 3507 server, which answers 404 for a service it does not
				// offer.
				if (request.startsWith("OPTIONS ")) {
					out.write(("ICAP/1.0 200 OK\r\nMethods: RESPMOD\r\nService: IcapScanStub\r\nISTag: \"stub-1\"\r\nAllow: 204\r\nPreview: " + preview + "\r\nOptions-TTL: 3600\r\nEncapsulated: null-body=0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				} else if (request.startsWith("RESPMOD ")) {
					respmod(in, out, h);
				} else {
					// REQMOD, which RFC 3507 defines beside RESPMOD, gets 405 here, and the
					// connection then closes.
					out.write("ICAP/1.0 405 Method Not Allowed\r\nEncapsulated: null-body=0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					return;
				}
				out.flush();
			}
		} catch (IOException e) {
		}
	}

	void respmod(InputStream in, OutputStream out, Map<String, String> h) throws IOException {
		String enc = h.getOrDefault("encapsulated", "");
		int body_at = -1;
		int end = 0;
		for (String part : enc.split(",")) {
			String[] kv = part.trim().split("=");
			if (kv.length == 2) {
				end = Math.max(end, Integer.parseInt(kv[1].trim()));
				if (kv[0].equals("res-body") || kv[0].equals("req-body"))
					body_at = Integer.parseInt(kv[1].trim());
			}
		}
		in.readNBytes(end);
		Matcher m = new Matcher();
		if (body_at >= 0) {
			boolean previewing = h.containsKey("preview");
			while (true) {
				String size = line(in);
				if (size == null)
					throw new IOException("the client closed the connection");
				int n = Integer.parseInt(size.split(";")[0].trim(), 16);
				if (n > 0) {
					m.feed(in.readNBytes(n));
					line(in);
					continue;
				}
				line(in);
				if (!previewing || size.indexOf("ieof") >= 0 || m.found)
					break;
				previewing = false;
				out.write("ICAP/1.0 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		}
		scans++;
		if (m.found) {
			String http = "HTTP/1.1 403 Forbidden\r\n\r\n";
			out.write(("ICAP/1.0 200 OK\r\nISTag: \"stub-1\"\r\nX-Infection-Found: Type=0; Resolution=2; Threat=Eicar-Test-Signature;\r\nX-Virus-ID: Eicar-Test-Signature\r\nEncapsulated: res-hdr=0, null-body=" + http.length() + "\r\n\r\n" + http).getBytes(StandardCharsets.US_ASCII));
		} else
			out.write("ICAP/1.0 204 No Content\r\nISTag: \"stub-1\"\r\nEncapsulated: null-body=0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
	}

	/** Looks for the signature across the pieces of a body, keeping only its length of the tail. */
	static class Matcher {
		byte[] tail = new byte[0];
		boolean found = false;

		void feed(byte[] b) {
			if (found)
				return;
			byte[] all = new byte[tail.length + b.length];
			System.arraycopy(tail, 0, all, 0, tail.length);
			System.arraycopy(b, 0, all, tail.length, b.length);
			for (int x = 0; x + SIGNATURE.length <= all.length && !found; x++) {
				int y = 0;
				while (y < SIGNATURE.length && all[x + y] == SIGNATURE[y])
					y++;
				found = y == SIGNATURE.length;
			}
			int keep = Math.min(all.length, SIGNATURE.length - 1);
			tail = java.util.Arrays.copyOfRange(all, all.length - keep, all.length);
		}
	}

	static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (b.size() > 65536)
				throw new IOException("line too long");
			if (c != '\r')
				b.write(c);
		}
		return c < 0 && b.size() == 0 ? null : b.toString(StandardCharsets.US_ASCII);
	}

	static Map<String, String> headers(InputStream in) throws IOException {
		Map<String, String> h = new LinkedHashMap<String, String>();
		String l;
		for (int x = 0; x < 200 && (l = line(in)) != null && !l.equals(""); x++)
			if (l.indexOf(":") > 0)
				h.put(l.substring(0, l.indexOf(":")).trim().toLowerCase(Locale.ROOT), l.substring(l.indexOf(":") + 1).trim());
		return h;
	}

	/** Runs the stand-in on its own: IcapScanStub [port], on 127.0.0.1. */
	public static void main(String[] args) throws Exception {
		IcapScanStub s = new IcapScanStub("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 1344);
		s.start();
		System.out.println("ICAP stand-in on icap://127.0.0.1:" + s.getPort() + "/avscan");
		Thread.currentThread().join();
	}
}
