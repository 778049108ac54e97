package branevik.server;

import com.branevik.as2core.http.HttpHeaders;
import com.branevik.as2core.server.Exchange;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * One AS2 v2 or AS4 request on an HTTP listener's session, as the as2core receivers see it: the
 * headers as sent, the body within the read timeout and the minimum rate, and one answer written
 * straight to the connection.
 */
public class As2V2Exchange implements Exchange {

	final ServerSessionHTTP s;
	final String ip;
	final String claim;
	final int read_timeout_secs;
	final int min_rate_bps;
	final HttpHeaders headers = new HttpHeaders();
	String received_as2_to = null;
	boolean responded = false;

	public As2V2Exchange(ServerSessionHTTP s, String ip, String claim, int read_timeout_secs, int min_rate_bps) {
		this.s = s;
		this.ip = ip;
		this.claim = claim;
		this.read_timeout_secs = read_timeout_secs;
		this.min_rate_bps = min_rate_bps;
		for (int x = 1; x < s.headers.size(); x++) {
			String line = s.headers.elementAt(x).toString();
			int colon = line.indexOf(':');
			if (colon <= 0)
				continue;
			try {
				headers.add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			} catch (IllegalArgumentException e) {
				// a field as2core does not take is left out
			}
		}
		received_as2_to = headers.get("AS2-To");
	}

	/** A bare answer with no body; extra_headers are whole lines, each ended by CRLF. */
	public static void writeStatus(ServerSessionHTTP s, int status, String extra_headers) {
		try {
			String head = "HTTP/1.1 " + status + " " + reason(status) + "\r\n" + extra_headers + "Content-Length: 0\r\nConnection: close\r\n\r\n";
			s.original_os.write(head.getBytes("UTF8"));
			s.original_os.flush();
		} catch (Throwable t) {
		}
		s.done = true;
	}

	/**
	 * The client's address: the connection's peer, or, when that peer is one of the trusted
	 * forwarders (comma separated), the last address it names in X-Forwarded-For.
	 */
	public static String trustedAddress(ServerSessionHTTP s, String forwarders) {
		String peer = peer(s);
		if (forwarders == null || forwarders.trim().equals(""))
			return peer;
		boolean trusted = false;
		for (String f : forwarders.split(","))
			if (f.trim().equals(peer) || f.trim().equals("*"))
				trusted = true;
		String xff = s.headerLookup.getProperty("X-FORWARDED-FOR", "").trim();
		if (!trusted || xff.equals(""))
			return peer;
		String[] hops = xff.split(",");
		return hops[hops.length - 1].trim();
	}

	/**
	 * Why the address may not send here ("" when it may): the server's and the listener's IP
	 * rules, which the listener already checked for the connection's own peer.
	 */
	public static String ipRestrictions(ServerSessionHTTP s, String ip) {
		if (ip == null || ip.equals(peer(s)) || s.server_item == null)
			return "";
		return QuickConnect.validate_ip(ip, s.server_item);
	}

	static String peer(ServerSessionHTTP s) {
		if (s.sock != null && s.sock.getRemoteSocketAddress() instanceof InetSocketAddress) {
			InetAddress a = ((InetSocketAddress) s.sock.getRemoteSocketAddress()).getAddress();
			if (a != null)
				return a.getHostAddress();
		}
		return s.connection_ip;
	}

	public ServerSessionHTTP session() {
		return s;
	}

	public String method() {
		return s.headers.elementAt(0).toString().split(" ")[0].toUpperCase();
	}

	public HttpHeaders headers() {
		return headers;
	}

	/** The AS2-To the partner sent, before any stand-in replaced it. */
	public String receivedAs2To() {
		return received_as2_to;
	}

	public void replaceAs2To(String as2_to) {
		headers.set("AS2-To", as2_to);
	}

	public String remoteAddress() {
		return ip;
	}

	public InputStream body() throws IOException {
		if (s.sock != null && read_timeout_secs > 0)
			s.sock.setSoTimeout(read_timeout_secs * 1000);
		if (!s.chunked && s.http_len_max <= 0)
			return new java.io.ByteArrayInputStream(new byte[0]);
		// a sender that waits for it is told to go on once the checks before the body have passed
		if (headers.get("Expect") != null && headers.get("Expect").equalsIgnoreCase("100-continue")) {
			s.original_os.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("UTF8"));
			s.original_os.flush();
		}
		final long start = System.currentTimeMillis();
		return new FilterInputStream(s.original_is) {
			long total = 0;

			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				int n = in.read(b, off, len);
				if (n > 0)
					total += n;
				long secs = (System.currentTimeMillis() - start) / 1000;
				// the rate is judged after a grace of ten seconds
				if (n >= 0 && min_rate_bps > 0 && secs > 10 && total < min_rate_bps * secs)
					throw new IOException("the body arrives slower than " + min_rate_bps + " bytes a second");
				return n;
			}

			public void close() {
			}
		};
	}

	public void respond(int status, HttpHeaders h, byte[] body) throws IOException {
		OutputStream out = head(status, h, body.length);
		out.write(body);
		out.flush();
	}

	public void respondFile(int status, HttpHeaders h, Path file) throws IOException {
		OutputStream out = head(status, h, Files.size(file));
		Files.copy(file, out);
		out.flush();
	}

	OutputStream head(int status, HttpHeaders h, long length) throws IOException {
		if (responded)
			throw new IOException("the exchange has already been answered");
		responded = true;
		HttpHeaders out = h == null ? new HttpHeaders() : h;
		out.set("Content-Length", "" + length);
		if (out.get("Date") == null)
			out.set("Date", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)));
		s.original_os.write(("HTTP/1.1 " + status + " " + reason(status) + "\r\n").getBytes("UTF8"));
		s.original_os.write(out.toBytes());
		s.original_os.write("\r\n".getBytes("UTF8"));
		s.response_part = 1;
		return s.original_os;
	}

	public void abort() {
		s.done = true;
		try {
			s.sock.close();
		} catch (Throwable t) {
		}
	}

	public boolean responded() {
		return responded;
	}

	static String reason(int status) {
		switch (status) {
		case 200:
			return "OK";
		case 202:
			return "Accepted";
		case 204:
			return "No Content";
		case 400:
			return "Bad Request";
		case 401:
			return "Unauthorized";
		case 403:
			return "Forbidden";
		case 404:
			return "Not Found";
		case 405:
			return "Method Not Allowed";
		case 409:
			return "Conflict";
		case 413:
			return "Content Too Large";
		case 415:
			return "Unsupported Media Type";
		case 429:
			return "Too Many Requests";
		case 500:
			return "Internal Server Error";
		case 503:
			return "Service Unavailable";
		default:
			return "Status";
		}
	}
}
