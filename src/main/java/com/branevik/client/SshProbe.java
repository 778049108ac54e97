/*
 * Works out why an SFTP item cannot connect to an SSH server. It goes through the stages a
 * connection takes and records each one in the nested Properties tree held in result. probe runs
 * reach, which opens the socket the item's route would use, then header, which swaps version lines
 * and reads the server's algorithm lists into hello, then offer, which compares those lists with
 * what this client would send. run then makes a real handshake through connect and, when that
 * fails in the key exchange or the first encrypted packets, works through the changes from
 * candidates, and ends with verdict. Later stages read what earlier ones stored, so probe has to
 * come before connectAndTry and verdict.
 */
package com.branevik.client;

import com.branevik.utils.fips.Fips;
import com.sshtools.client.SshClientContext;
import com.sshtools.common.ssh.SecurityLevel;
import com.sshtools.synergy.ssh.TransportProtocolHelper;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Properties;
import java.util.Vector;

/**
 * One instance serves one run: hello is fed once, and result, config and hello are written and
 * read across the calls, so a fresh diagnosis needs a fresh instance.
 */
public class SshProbe {
	/**
	 * How long header waits for the server's version line before sending ours, and again after
	 * sending ours. A server that sends bytes but never a version line is therefore given about
	 * twice this, 10 seconds, which the error text in header states.
	 */
	static final int HEADER_WAIT = 5000;
	/**
	 * Counted from the moment the version line arrives, not from the connect: how long the
	 * algorithm lists may take after it.
	 */
	static final int OFFER_WAIT = 10000;
	/**
	 * Cap on the connect timeout. timeout() replaces any value above it, any value of zero or
	 * below, and any value that does not parse by this.
	 */
	static final int MAX_CONNECT_TIMEOUT = 20000;
	/**
	 * Labels in the same index order as CATEGORY_KEYS. offer cuts each label at its first comma to
	 * name a merged row, so the direction has to stay after a comma.
	 */
	static final String[] CATEGORY_WORDS = { "Key exchange", "Host key", "Cipher, client to server",
			"Cipher, server to client", "MAC, client to server", "MAC, server to client",
			"Compression, client to server", "Compression, server to client" };
	// Row keys, in SshHello.lists order.
	static final String[] CATEGORY_KEYS = { "kex", "hostkey", "cipher_cs", "cipher_sc", "mac_cs", "mac_sc",
			"compression_cs", "compression_sc" };
	// The item settings that narrow each category; whyNone takes them out to
	// tell whether they are the reason nothing matches.
	static final String[][] CATEGORY_OPTIONS = { { "custom_allowedKexs", "custom_preferredKex" },
			{ "custom_hostKeyType" }, { "custom_allowedCiphers", "custom_preferredCipher" },
			{ "custom_allowedCiphers", "custom_preferredCipher" }, { "custom_allowedMacs", "custom_preferredMac" },
			{ "custom_allowedMacs", "custom_preferredMac" }, { "sftp_compress", "custom_enableCompression" },
			{ "sftp_compress", "custom_enableCompression" } };
	// System properties that narrow the client's lists, per category.
	static final String[] CATEGORY_PROPERTIES = { "crushmft.ssh_client_key_exchanges", "",
		"crushmft.ssh_client_cipher_list", "crushmft.ssh_client_cipher_list",
		"crushmft.ssh_client_mac_list", "crushmft.ssh_client_mac_list", "", "" };

	/**
	 * Kept as text because ourLists and handshake pass it to SFTPClient, and user() parses it by
	 * hand when vrl cannot give a user name.
	 */
	String url;
	VRL vrl;
	// The item's settings.
	Properties config = new Properties();
	/**
	 * Root of the report, with keys such as host, port, reach, header, offer, warnings, connect,
	 * tries or tries_possible, verdict and error. Values are Strings, nested Properties, or
	 * Vectors of either, which is all that append() can print.
	 */
	public Properties result = new Properties();
	/**
	 * Filled only by header(). Its header and lists stay null until the server has sent them, and
	 * offer, candidates, usable and verdict read them afterwards.
	 */
	SshHello hello = new SshHello();
	/**
	 * Our version line without its line end; header() adds CR LF when sending it. The line is also
	 * quoted in an error text, so the report shows what the server refused.
	 */
	String our_line = "SSH-2.0-" + Common.productName() + "_java";

	// For the tries: how many connections one run may make, and the pause
	// between them.
	public static final int TRY_LIMIT = 6;
	/**
	 * Two seconds between tries, so TRY_LIMIT tries add at most five pauses, 10 seconds, on top of
	 * the handshakes themselves.
	 */
	static final int TRY_PAUSE = 2000;

	/**
	 * The caller's settings are copied entry by entry into this instance's own Properties, and a
	 * null config leaves it empty. Host and port go into result at once, so even a run that fails
	 * early reports them.
	 */
	public SshProbe(String url, Properties config) {
		this.url = url;
		this.vrl = new VRL(url);
		if (config != null)
			this.config.putAll(config);
		result.put("host", vrl.getHost());
		result.put("port", String.valueOf(vrl.getPort()));
	}

	/**
	 * Each stage runs only if the one before succeeded: reach returns null and header returns
	 * false on failure, and offer is called only after a true header. Any Throwable is logged and
	 * stored under "error". The socket is closed in every case, and the one-line summary is always
	 * logged.
	 */
	public Properties probe() {
		Socket sock = null;
		try {
			sock = reach();
			if (sock != null)
				if (header(sock))
					offer();
		} catch (Throwable t) {
			Common.log("SSH_CLIENT", 1, t);
			result.put("error", String.valueOf(t));
		} finally {
			try {
				if (sock != null)
					sock.close();
			} catch (Exception e_) {
			}
		}
		Common.log("SSH_CLIENT", 0, "SFTP diagnose " + vrl.getHost() + ":" + vrl.getPort() + ": " + summary());
		return result;
	}

	/**
	 * Falls back to the cap for every bad value. For example, "abc" fails to parse and stays at
	 * 20000, "0" and "30000" both become 20000, and " 5000 " is trimmed and kept as 5000.
	 */
	int timeout() {
		int t = MAX_CONNECT_TIMEOUT;
		try {
			t = Integer.parseInt(config.getProperty("timeout", String.valueOf(MAX_CONNECT_TIMEOUT)).trim());
		} catch (NumberFormatException e) {
		}
		if (t <= 0 || t > MAX_CONNECT_TIMEOUT)
			t = MAX_CONNECT_TIMEOUT;
		return t;
	}

	/**
	 * Describes in words the path the item's use_dmz setting selects. reach only tests whether the
	 * result equals "direct", so that word has to stay exact. Example: "variable:no" loses its
	 * prefix, "no" counts as none, and with no DMZ keys in Common.System2 and no system proxy the
	 * result is "direct". The DMZ keys are checked first, so on a DMZ server an unset use_dmz
	 * still reports the internal route.
	 */
	String route() {
		String use_dmz = config.getProperty("use_dmz", "");
		if (use_dmz.toLowerCase().startsWith("variable:"))
			use_dmz = use_dmz.substring("variable:".length());
		boolean none = (use_dmz.equals("") || use_dmz.equalsIgnoreCase("false") || use_dmz.equalsIgnoreCase("no")
				|| use_dmz.equalsIgnoreCase("null") || use_dmz.equals("(current_server)"));
		if (none && (Common.System2.containsKey("branevik.dmz.queue.sock")
				|| Common.System2.containsKey("branevik.dmz.data_sock_available")))
			return "through the internal server (this server is a DMZ)";
		if (use_dmz.startsWith("socks://"))
			return "through the SOCKS proxy " + new VRL(use_dmz).getHost() + ":" + new VRL(use_dmz).getPort();
		if (use_dmz.toLowerCase().startsWith("http://") || use_dmz.toLowerCase().startsWith("https://"))
			return "through the HTTP proxy " + new VRL(use_dmz).getHost() + ":" + new VRL(use_dmz).getPort();
		if (use_dmz.equalsIgnoreCase("internal://"))
			return "through the internal server";
		if (!none)
			return "through the DMZ " + use_dmz;
		if (System.getProperty("java.net.useSystemProxies", "false").equals("true"))
			return "through the system's proxy settings";
		return "direct";
	}

	// Connects the way the item would, directly or through its DMZ or proxy,
	// and records how long it took or why it failed. Returns the socket, or
	// null.
	Socket reach() throws Exception {
		// The reach record goes into result before any lookup. A bind address that fails to
		// resolve throws out to probe, and still leaves this partial record behind.
		Properties reach = new Properties();
		result.put("reach", reach);
		String route = route();
		reach.put("route", route);
		int timeout = timeout();
		// For a route through getSocket, the time measured covers the whole call, including any
		// proxy or DMZ negotiation.
		long start = System.currentTimeMillis();
		// Any other route goes through Common.getSocket; the addresses are not
		// tried one by one there.
		if (!route.equals("direct")) {
			try {
				Socket sock = Common.getSocket("SFTP", vrl, config.getProperty("use_dmz", ""), "", timeout);
				reach.put("ok", "true");
				reach.put("ms", String.valueOf(System.currentTimeMillis() - start));
				return sock;
			} catch (Exception e) {
				reach.put("ok", "false");
				reach.put("error", "Could not connect " + route + ": " + words(e));
				return null;
			}
		}
		// Direct: the names are looked up here, so that each address can be
		// shown with its own result, and an address that does not answer does
		// not stop the others.
		String host = vrl.getHost();
		java.net.InetAddress bind = null;
		if (host.indexOf("~") >= 0) {
			bind = java.net.InetAddress.getByName(host.split("~")[0]);
			host = host.split("~")[1];
			reach.put("bind", bind.getHostAddress());
		}
		java.net.InetAddress[] all = null;
		try {
			all = java.net.InetAddress.getAllByName(host);
		} catch (Exception e) {
			reach.put("ok", "false");
			reach.put("error", "The name " + host + " does not resolve on this server (" + e.getMessage() + ").");
			return null;
		}
		// Every address is recorded before any connect, so a success can mark the remaining ones
		// "not tried" and the report always lists all of them.
		java.util.Vector addresses = new java.util.Vector();
		reach.put("addresses", addresses);
		for (int x = 0; x < all.length; x++) {
			Properties a = new Properties();
			a.put("ip", all[x].getHostAddress());
			a.put("family", (all[x] instanceof java.net.Inet6Address ? "IPv6" : "IPv4"));
			addresses.addElement(a);
		}
		// Addresses are tried in the order the resolver gives, each with the full timeout. Three
		// addresses that all time out at 20000 ms therefore take about 60 seconds before reach
		// gives up.
		for (int x = 0; x < all.length; x++) {
			Properties a = (Properties) addresses.elementAt(x);
			Socket sock = new Socket();
			long t = System.currentTimeMillis();
			try {
				if (bind != null)
					sock.bind(new java.net.InetSocketAddress(bind, 0));
				sock.connect(new java.net.InetSocketAddress(all[x], vrl.getPort()), timeout);
				a.put("result", "connected");
				a.put("ms", String.valueOf(System.currentTimeMillis() - t));
				reach.put("ok", "true");
				reach.put("ip", all[x].getHostAddress());
				reach.put("ms", a.getProperty("ms"));
				// Addresses after the one that connected are marked rather than tried, because one
				// working socket is enough for the later stages.
				for (int y = x + 1; y < all.length; y++)
					((Properties) addresses.elementAt(y)).put("result", "not tried");
				return sock;
			} catch (Exception e) {
				a.put("result", words(e));
				a.put("ms", String.valueOf(System.currentTimeMillis() - t));
				// A failed socket is closed before the next address, so each attempt uses a new
				// Socket and bind.
				try {
					sock.close();
				} catch (Exception e_) {
				}
			}
		}
		reach.put("ok", "false");
		// With a single address, its own reason is repeated in the error. With several, the error
		// gives only the count, and each address's reason stays in its own entry under
		// "addresses".
		reach.put("error", all.length == 1
				? "Could not connect to " + all[0].getHostAddress() + ":" + vrl.getPort() + ": "
						+ ((Properties) addresses.elementAt(0)).getProperty("result")
				: "None of the " + all.length + " addresses of " + host + " could be reached on port "
						+ vrl.getPort() + ".");
		return null;
	}

	/**
	 * Turns a connect exception into a plain reason, and the order of the tests matters. A
	 * ConnectException whose message says "refused" is caught before the general ConnectException
	 * case. A timeout is matched by its class or by "timed out" in the message. String.valueOf
	 * turns a null message into "null", so the lowercasing never fails.
	 */
	static String words(Throwable e) {
		String m = String.valueOf(e.getMessage());
		if (e instanceof java.net.UnknownHostException)
			return "the name does not resolve (" + m + ")";
		if (e instanceof java.net.ConnectException && m.toLowerCase().indexOf("refused") >= 0)
			return "refused: nothing listens on that port, or a firewall rejects the connection";
		if (e instanceof java.net.SocketTimeoutException || m.toLowerCase().indexOf("timed out") >= 0)
			return "timed out: a firewall drops the connection, or the address or port is wrong";
		if (e instanceof java.net.NoRouteToHostException)
			return "no route to the host";
		if (m.toLowerCase().indexOf("reset") >= 0)
			return "the connection was reset";
		if (e instanceof java.net.ConnectException)
			return "could not connect (" + m + ")";
		return m;
	}

	// Reads the server's version line and its list of algorithms. Our line
	// goes out once the server's has come, or after HEADER_WAIT for a server
	// that waits for ours first.
	boolean header(Socket sock) throws Exception {
		Properties header = new Properties();
		Properties offer = new Properties();
		result.put("header", header);
		java.io.InputStream in = sock.getInputStream();
		java.io.OutputStream out = sock.getOutputStream();
		// A 250 ms read timeout makes read return at least four times a second, so the waits below
		// are checked even when the server is silent. A failure to set it is ignored.
		try { sock.setSoTimeout(250); } catch (Exception e) { }
		long start = System.currentTimeMillis();
		// sent holds the time our line went out and header_at the time the server's version line
		// was first seen; zero means "not yet" for both.
		long sent = 0, header_at = 0;
		boolean closed = false;
		byte[] b = new byte[8192];
		while (!hello.done()) {
			long now = System.currentTimeMillis();
			// Our line is sent at most once, because sent becomes nonzero. It goes out either
			// right after the server's line or once HEADER_WAIT has passed with no line.
			if (sent == 0 && (hello.header != null || now - start >= HEADER_WAIT)) {
				// The server said nothing before our line.
				if (hello.header == null && hello.size() == 0)
					header.put("waited_for_us", "true");
				out.write((our_line + "\r\n").getBytes("US-ASCII"));
				out.flush();
				sent = now;
			}
			if (hello.header != null && header_at == 0)
				header_at = now;
			// Gives up when no version line has come HEADER_WAIT after ours. For a silent server,
			// ours goes out at about 5000 ms and the loop stops at about 10000 ms.
			if (hello.header == null && sent > 0 && now - sent >= HEADER_WAIT)
				break;
			// The lists get OFFER_WAIT from the version line's arrival, however long that line
			// itself took.
			if (hello.header != null && now - header_at >= OFFER_WAIT)
				break;
			// Short read timeouts, so the waits above are checked regularly.
			int n = 0;
			try {
				n = in.read(b);
			} catch (SocketTimeoutException timeout) {
				continue;
			} catch (IOException e) {
				closed = true;
				header.put("closed_by", words(e));
				break;
			}
			// A read of -1 means the server closed its side. The flag changes which error text is
			// chosen below.
			if (n < 0) {
				closed = true;
				break;
			}
			// The loop condition asks hello whether it has all it needs, so the feed of the last
			// bytes also ends the loop.
			hello.feed(b, 0, n);
		}
		// The version line can arrive in the read that ends the loop, so header_at is set here
		// too, which keeps "ms" filled in.
		if (hello.header != null && header_at == 0)
			header_at = System.currentTimeMillis();
		// When the loop ended in the same pass that brought the version line, ours has not gone
		// out yet. It is sent now, unless the server has closed, so it comes before the disconnect
		// packet written below.
		if (sent == 0 && hello.header != null && !closed) {
			out.write((our_line + "\r\n").getBytes("US-ASCII"));
			out.flush();
		}
		if (header_at > 0)
			header.put("ms", String.valueOf(header_at - start));
		header.put("our_line", our_line);
		// Lines the server sent before its version line, each shortened to at most 300 printable
		// characters for the report.
		java.util.Vector before = new java.util.Vector();
		for (int x = 0; x < hello.before.size(); x++)
			before.addElement(SshHello.printable(hello.before.elementAt(x).toString(), 300));
		header.put("before", before);
		// Without a version line the error is chosen in this order: a problem hello reported;
		// nothing received and the connection closed (a refusal); nothing received and the
		// connection still open (something silent); otherwise bytes arrived but none formed a
		// version line.
		if (hello.header == null) {
			header.put("ok", "false");
			byte[] got = hello.bytes();
			if (got.length > 0)
				header.put("start", SshHello.printable(got, Math.min(got.length, 200)));
			if (hello.problem != null)
				header.put("error", hello.problem);
			else if (got.length == 0 && closed)
				header.put("error",
						"The server took the connection and closed it without a word: it refuses this address "
								+ "(an allow list, a ban, too many connections at once).");
			else if (got.length == 0)
				header.put("error",
						"Something holds the connection and says nothing, even after our version line: a firewall "
								+ "or load balancer, or not an SSH port.");
			else
				header.put("error", "No SSH version line"
						+ (closed ? " before the server closed the connection." : " within 10 seconds."));
			return false;
		}
		header.put("ok", "true");
		header.put("line", SshHello.printable(hello.header, 300));
		header.put("protocol", hello.protocol());
		header.put("software", SshHello.printable(hello.software(), 200));
		header.put("comments", SshHello.printable(hello.comments(), 200));
		// The identification fields are copied from matching the whole version line; notes and
		// settings go into the report as they are.
		SshServers.Match m = SshServers.match(hello.header);
		header.put("vendor", m.vendor);
		header.put("product", m.product);
		header.put("version", m.version);
		header.put("system", m.system);
		header.put("named", m.toString());
		header.put("notes", m.notes);
		header.put("settings", m.settings);
		// The offer record is stored even when the lists are missing, so verdict and summary find
		// its error text.
		result.put("offer", offer);
		if (hello.lists == null) {
			offer.put("ok", "false");
			if (hello.problem != null)
				offer.put("error", hello.problem);
			else if (closed)
				offer.put("error",
						"The server closed the connection after its version line, before sending its list of "
								+ "algorithms: it refused this client (our version line was " + our_line + ").");
			else
				offer.put("error", "The server sent its version line but no list of algorithms within "
						+ OFFER_WAIT / 1000 + " seconds.");
			return false;
		}
		// The time counts from the start of header(), so it includes the wait for the version
		// line.
		offer.put("ms", String.valueOf(System.currentTimeMillis() - start));
		// The probe ends the session only after the lists are read; probe() closes the socket
		// itself afterwards.
		disconnect(out);
		return true;
	}

	// Ends the session with an unencrypted SSH_MSG_DISCONNECT packet.
	static void disconnect(java.io.OutputStream out) {
		try {
			java.io.ByteArrayOutputStream payload = new java.io.ByteArrayOutputStream();
			payload.write(1); // SSH_MSG_DISCONNECT
			writeInt(payload, 11); // BY_APPLICATION
			writeString(payload, "diagnose");
			writeString(payload, "");
			// The length field, padding-length byte, payload and padding together must fill whole
			// 8-byte blocks with at least 4 bytes of padding. A result below 4 gets one more block
			// of 8.
			int pad = 8 - (5 + payload.size()) % 8;
			if (pad < 4)
				pad += 8;
			java.io.ByteArrayOutputStream packet = new java.io.ByteArrayOutputStream();
			writeInt(packet, 1 + payload.size() + pad);
			packet.write(pad);
			packet.write(payload.toByteArray());
			packet.write(new byte[pad]);
			out.write(packet.toByteArray());
			out.flush();
		} catch (Exception e) {
		}
	}

	/**
	 * Writes the int big-endian. ByteArrayOutputStream.write keeps only the low 8 bits of its
	 * argument, so each shift gives one byte.
	 */
	static void writeInt(java.io.ByteArrayOutputStream out, int i) {
		out.write((i >>> 24));
		out.write((i >>> 16));
		out.write((i >>> 8));
		out.write(i);
	}

	/**
	 * Writes an SSH string: a 4-byte length and then the UTF-8 bytes. The length counts bytes
	 * after encoding, not characters.
	 */
	static void writeString(java.io.ByteArrayOutputStream out, String s) throws Exception {
		byte[] b = s.getBytes("UTF-8");
		writeInt(out, b.length);
		out.write(b);
	}

	// The lists this client would offer with the given settings, built with
	// the client's own code, in SshHello.lists order.
	String[] ourLists(Properties config, boolean fips) throws Exception {
		// A throwaway client is given every entry of the supplied settings, so ourLists(plain,
		// ...) in whyNone can show what the offer would be with some options taken out.
		SFTPClient c = new SFTPClient(url, "diagnose", new java.util.Vector());
		try {
			// The connection item's settings change what our offer is, so they
			// have to change this one too.
			java.util.Enumeration keys = config.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement().toString();
				c.setConfig(key, config.getProperty(key));
			}
			c.buildContext(fips);
			// The KEXINIT that the built context would send is parsed back into one name list per
			// category, indexed like CATEGORY_KEYS.
			return SshHello.parseKexInit(TransportProtocolHelper.generateKexInit(
					c.ctx, true, "ext-info-c", "kex-strict-c-v00@openssh.com"));
		} finally {
			// The entry for this client is removed from SFTPClient.created_clients even when
			// building the context throws.
			SFTPClient.created_clients.remove(c.uniqueId);
		}
	}

	// Everything the SSH library supports at the weak security level, without
	// "none", whatever the item's settings.
	static String[] libraryLists() throws Exception {
		SFTPSynergyBC.init();
		// whyNone and usable treat these lists as everything the library can do. "none" is removed
		// from the ciphers and MACs in both directions so an unencrypted choice is never
		// suggested.
		SshClientContext ctx = new SshClientContext(SecurityLevel.WEAK);
		ctx.supportedCiphersCS().remove("none");
		ctx.supportedCiphersSC().remove("none");
		ctx.supportedMacsCS().remove("none");
		ctx.supportedMacsSC().remove("none");
		return SshHello.parseKexInit(TransportProtocolHelper.generateKexInit(
				ctx, true, "ext-info-c", "kex-strict-c-v00@openssh.com"));
	}

	// The first of our names that the server also offers: the client's order
	// decides.
	static String pick(String[] ours, String[] theirs) {
		// Our order wins. For example, ours {aes256-ctr, aes128-ctr} against theirs {aes128-ctr,
		// aes256-ctr} gives aes256-ctr. Returns null when there is nothing in common or either
		// list is empty.
		for (int x = 0; x < ours.length; x++)
			for (int y = 0; y < theirs.length; y++)
				if (ours[x].equals(theirs[y]))
					return ours[x];
		return null;
	}

	// An AEAD cipher carries its own integrity check, so no MAC is used with it.
	static boolean aead(String cipher) {
		// A null cipher counts as non-AEAD, so a cipher category with nothing in common never
		// marks its MAC row "unused".
		return cipher != null
				&& (cipher.endsWith("-gcm@openssh.com") || cipher.startsWith("chacha20-poly1305"));
	}

	/**
	 * Rows hold Vectors so append() prints them as lists, and offer can compare two directions
	 * with equals, where element order counts.
	 */
	static java.util.Vector vector(String[] s) {
		java.util.Vector v = new java.util.Vector();
		for (int x = 0; x < s.length; x++)
			v.addElement(s[x]);
		return v;
	}

	/**
	 * Needs header() to have returned true: hello.lists is then set and result already holds the
	 * "offer" record that is filled here.
	 */
	void offer() throws Exception {
		Properties offer = (Properties) result.get("offer");
		String[] server = hello.lists;
		String[] ours = ourLists(config, Fips.on());
		offer.put("strict_kex", String.valueOf(hello.strictKex()));
		offer.put("ext_info", String.valueOf(hello.extInfo()));
		offer.put("fips", String.valueOf(Fips.on()));
		java.util.Vector rows = new java.util.Vector();
		offer.put("rows", rows);
		// One entry per category, null where the two sides have nothing in common; warnings and
		// the agreed list read it afterwards.
		String[] picked = new String[8];
		for (int x = 0; x < 8; x++)
			picked[x] = pick(SshHello.names(ours[x]), SshHello.names(server[x]));
		boolean ok = true;
		for (int x = 0; x < 8; x++) {
			Properties row = new Properties();
			row.put("category", CATEGORY_KEYS[x]);
			row.put("label", CATEGORY_WORDS[x]);
			row.put("server", vector(SshHello.names(server[x])));
			row.put("ours", vector(SshHello.names(ours[x])));
			// With an AEAD cipher the MAC is not used, so its row is no failure.
			if ((x == SshHello.MAC_CS && aead(picked[SshHello.CIPHER_CS])) || (x == SshHello.MAC_SC && aead(picked[SshHello.CIPHER_SC]))) {
				row.put("status", "unused");
				row.put("picked", "");
				// The cipher for a MAC row sits two categories earlier in the same direction
				// (mac_cs 4 after cipher_cs 2), hence x - 2.
				row.put("note", "Not used: the cipher " + picked[x - 2]
						+ " carries its own integrity check.");
			}
			else if (picked[x] != null) {
				row.put("status", "ok");
				row.put("picked", picked[x]);
			}
			else {
				// Only a row with nothing in common makes the offer fail; an "unused" MAC row does
				// not.
				ok = false;
				row.put("status", "none");
				row.put("picked", "");
				row.put("note", whyNone(x, server));
			}
			rows.addElement(row);
		}
		// Where both directions of ciphers, MACs or compression are the same,
		// they are shown as one row.
		for (int x = 2; x < 8; x += 2) {
			Properties cs = (Properties) rows.elementAt(x);
			Properties sc = (Properties) rows.elementAt(x + 1);
			// The server list, our list, the pick and the status must all be equal. Then "Cipher,
			// client to server" becomes "Cipher" on the cs row, and the sc row gets same_as
			// "cipher_cs". Both rows stay in the vector, so indexes by category remain valid for
			// verdict and warnings.
			if (cs.get("server").equals(sc.get("server")) && cs.get("ours").equals(sc.get("ours"))
					&& cs.getProperty("picked").equals(sc.getProperty("picked"))
					&& cs.getProperty("status").equals(sc.getProperty("status"))) {
				cs.put("both", "true");
				cs.put("label", CATEGORY_WORDS[x].substring(0, CATEGORY_WORDS[x].indexOf(',')));
				sc.put("same_as", CATEGORY_KEYS[x]);
			}
		}
		offer.put("ok", String.valueOf(ok));
		java.util.Vector agreed = new java.util.Vector();
		// Only the first six categories count, so compression is left out. An AEAD cipher's unused
		// MAC is skipped, and a name agreed in both directions, such as aes128-ctr, is listed
		// once.
		for (int x = 0; x < 6; x++)
			if (picked[x] != null && !(x == SshHello.MAC_CS && aead(picked[SshHello.CIPHER_CS])) && !(x == SshHello.MAC_SC && aead(picked[SshHello.CIPHER_SC]))
					&& !agreed.contains(picked[x]))
				agreed.addElement(picked[x]);
		offer.put("agreed", agreed);
		// Warnings are worked out from the same picks and rows, after the rows' statuses have been
		// set.
		result.put("warnings", warnings(server, picked, rows));
	}

	// Why a category has nothing in common: the item's setting, FIPS mode, a
	// server property, the security level, or the client itself.
	String whyNone(int x, String[] server) throws Exception {
		String[] theirs = SshHello.names(server[x]);
		String start = "Nothing in common: the server offers only " + String.join(", ", theirs) + ".";
		// plain is the item's settings without this category's own options. Every later check uses
		// it, so FIPS, server properties and the security level are each judged with the item's
		// options already out of the way.
		Properties plain = new Properties();
		plain.putAll(config);
		java.util.Vector options = new java.util.Vector();
		for (int y = 0; y < CATEGORY_OPTIONS[x].length; y++)
			if (plain.containsKey(CATEGORY_OPTIONS[x][y])) {
				options.addElement(CATEGORY_OPTIONS[x][y] + "=" + plain.getProperty(CATEGORY_OPTIONS[x][y]));
				plain.remove(CATEGORY_OPTIONS[x][y]);
			}
		if (options.size() > 0) {
			// Our lists are rebuilt without the item's options. If a name then matches, the
			// options are the cause, and the note quotes them as name=value, which verdict looks
			// for.
			String without = pick(SshHello.names(ourLists(plain, Fips.on())[x]), theirs);
			if (without != null)
				return start + " This item's setting " + String.join(", ", options)
						+ " leaves those out; without it the client would use " + without + ".";
		}
		// Would one match without FIPS mode?
		if (Fips.on()
				&& pick(SshHello.names(ourLists(plain, false)[x]), theirs) != null)
			return start + " FIPS mode leaves those out; the server's administrator has to add one FIPS "
					+ "mode allows.";
		// Server properties and the security level, checked against the
		// library's full lists.
		String property = CATEGORY_PROPERTIES[x];
		// An empty entry means no server property narrows this category (host key and
		// compression), so the check is skipped. The property is blamed only when it is set and
		// the library's full list would match.
		if (!property.equals("") && !System.getProperty(property, "").equals("")
				&& pick(SshHello.names(libraryLists()[x]), theirs) != null)
			return start + " The server setting " + property + " leaves those out.";
		// An unset security level reads as WEAK, so only an explicitly set, stricter level is
		// blamed, and only when the library's full list would match.
		if (!System.getProperty("crushmft.ssh.client.securitylevel", "WEAK").equalsIgnoreCase("WEAK")
				&& pick(SshHello.names(libraryLists()[x]), theirs) != null)
			return start + " The server setting crushmft.ssh.client.securitylevel="
					+ System.getProperty("crushmft.ssh.client.securitylevel") + " leaves those out.";
		// Reached when neither the item, FIPS, the property nor the level explains the gap.
		return start + " This SSH client has none of them; the server's administrator has to add one of ours.";
	}

	// Warnings about the offer: old algorithms agreed, and names in the item's
	// options that this server does not offer.
	java.util.Vector warnings(String[] server, String[] picked, java.util.Vector rows) {
		// Each warning is a Properties with "level" and "text", and "option" for one that names an
		// item option.
		java.util.Vector warnings = new java.util.Vector();
		// Old algorithms among those agreed, each once.
		java.util.Vector old = new java.util.Vector();
		// The kex check goes by the "-sha1" suffix; the host key check matches only the exact
		// names ssh-rsa and ssh-dss.
		if (picked[SshHello.KEX] != null && picked[SshHello.KEX].endsWith("-sha1"))
			old.addElement(picked[SshHello.KEX]);
		if (picked[SshHello.HOSTKEY] != null && (picked[SshHello.HOSTKEY].equals("ssh-rsa") || picked[SshHello.HOSTKEY].equals("ssh-dss")))
			old.addElement(picked[SshHello.HOSTKEY]);
		// Categories 2 to 5 are the ciphers and MACs of both directions; the contains test keeps a
		// name picked for both directions to a single entry.
		for (int x = 2; x <= 5; x++) {
			String p = picked[x];
			if (p != null && !old.contains(p)
					&& (p.endsWith("-cbc") || p.startsWith("arcfour") || p.startsWith("3des")
							|| p.startsWith("hmac-sha1") || p.startsWith("hmac-md5")))
				old.addElement(p);
		}
		if (old.size() > 0) {
			Properties w = new Properties();
			w.put("level", "info");
			w.put("text", "It works with old algorithms: " + String.join(", ", old)
					+ ". The server has nothing newer that this item offers.");
			warnings.addElement(w);
		}
		// Each option with the category it applies to; a category with nothing
		// in common has its note already.
		String[][] options = { { "custom_allowedKexs", "0" }, { "custom_preferredKex", "0" },
				{ "custom_hostKeyType", "1" }, { "custom_allowedCiphers", "2" },
				{ "custom_preferredCipher", "2" }, { "custom_allowedMacs", "4" },
				{ "custom_preferredMac", "4" } };
		for (int x = 0; x < options.length; x++) {
			String value = config.getProperty(options[x][0], "").trim();
			// Empty options are skipped, and so are categories with nothing in common, because
			// whyNone's note already covers them.
			if (value.equals("") || ((Properties) rows.elementAt(Integer.parseInt(options[x][1])))
					.getProperty("status").equals("none"))
				continue;
			// Wrapping both the list and the name in commas matches whole names only. Against
			// ",aes128-ctr,aes256-ctr,", the name "aes128" is looked for as ",aes128," and is
			// reported missing.
			String theirs = "," + String.join(",", SshHello.names(server[Integer.parseInt(options[x][1])])) + ",";
			java.util.Vector missing = new java.util.Vector();
			// Names may be separated by spaces or commas; the empty pieces from doubled separators
			// are skipped.
			String[] names = value.replace(' ', ',').split(",");
			for (int y = 0; y < names.length; y++)
				if (!names[y].trim().equals("") && theirs.indexOf("," + names[y].trim() + ",") < 0)
					missing.addElement(names[y].trim());
			if (missing.size() == 0)
				continue;
			Properties w = new Properties();
			w.put("level", "info");
			w.put("option", options[x][0]);
			w.put("text", "This item's " + options[x][0] + " names " + String.join(", ", missing)
					+ ", which this server does not offer.");
			warnings.addElement(w);
		}
		return warnings;
	}

	// Probes the offer, then makes a real handshake; when that fails at the
	// key exchange or the first packets, changed settings are tried one by one
	// if asked for.
	public Properties run(boolean tries) {
		// probe always runs first and stores the offer record that connectAndTry reads. A verdict
		// is always stored, even after a Throwable.
		probe();
		Properties offer = (Properties) result.get("offer");
		try {
			connectAndTry(offer, tries);
		} catch (Throwable t) {
			Common.log("SSH_CLIENT", 1, t);
			result.put("error", String.valueOf(t));
		}
		result.put("verdict", verdict());
		return result;
	}

	void connectAndTry(Properties offer, boolean tries) {
		// A handshake is attempted only when every category had a match; otherwise the offer rows
		// already explain the failure.
		if (offer != null && "true".equals(offer.getProperty("ok"))) {
			Properties connect = connect();
			result.put("connect", connect);
			String stage = connect.getProperty("stage", "");
			// Alternatives are tried only when the caller asks for them and the failure was at the
			// kex or first_packet stage. For the same stages without tries, only the number of
			// candidates is stored, and verdict quotes it. Other stages get neither.
			if (!"true".equals(connect.getProperty("ok")) && tries
					&& (stage.equals("kex") || stage.equals("first_packet")))
				result.put("tries", tries(stage));
			else if (!"true".equals(connect.getProperty("ok"))
					&& (stage.equals("kex") || stage.equals("first_packet")))
				result.put("tries_possible", String.valueOf(candidates(stage).size()));
		}
	}

	// One handshake with the item's own settings.
	public Properties connect() {
		// An empty change means the handshake uses exactly the item's settings.
		return handshake(new Properties());
	}

	String user() {
		// The item's login name, as a connection would take it.
		String user = "";
		try {
			user = vrl.getUsername();
		} catch (Exception e) {
			// The URL did not parse: the name is read from its text instead.
			String auth = (url.indexOf("://") >= 0 && url.indexOf('@') > url.indexOf("://")
					? url.substring(url.indexOf("://") + 3, url.lastIndexOf('@')) : "");
			user = (auth.indexOf(':') >= 0 ? auth.substring(0, auth.indexOf(':')) : auth);
		}
		// An empty or null name falls back to the item's username setting, and then to
		// "anonymous".
		if (user == null || user.equals(""))
			user = config.getProperty("username", "anonymous");
		return user;
	}

	// One handshake with the item's settings, changed by this try.
	Properties handshake(Properties change) {
		SFTPClient c = new SFTPClient(url, "diagnose", new java.util.Vector());
		Properties settings = new Properties();
		// The change is applied after the item's settings so it overrides them. The user name and
		// the empty password are set after both, so they override any entry of either.
		settings.putAll(config);
		settings.putAll(change);
		java.util.Enumeration keys = settings.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			c.setConfig(key, settings.getProperty(key));
		}
		c.setConfig("username", user());
		// The password is left empty.
		c.setConfig("password", "");
		long start = System.currentTimeMillis();
		// The returned record's ok, stage, error, kex, hostkey, cipher, mac and host_key entries
		// are read by connectAndTry, tries and verdict.
		Properties r = c.handshake();
		r.put("ms", String.valueOf(System.currentTimeMillis() - start));
		return r;
	}

	// One of these names for the category that the server offers and the
	// library supports, other than the one given as not.
	String usable(String[] names, int category, String not) throws Exception {
		return SshExplain.alternative(names, hello.lists[category], libraryLists()[category], not);
	}

	// The changes worth trying for a failure at this stage, at most TRY_LIMIT.
	// Each changes one category and leaves the others alone.
	Vector candidates(String stage) {
		java.util.Vector v = new java.util.Vector();
		try {
			Properties offer = (Properties) result.get("offer");
			String[] picked = new String[8];
			java.util.Vector rows = (java.util.Vector) offer.get("rows");
			for (int x = 0; x < 8; x++)
				picked[x] = ((Properties) rows.elementAt(x)).getProperty("picked", "");
			// Key exchanges to offer as alternatives, in this order; usable drops those the server
			// or library lacks and the one already picked.
			String[] kexes = { "curve25519-sha256", "ecdh-sha2-nistp256", "diffie-hellman-group14-sha256",
					"diffie-hellman-group-exchange-sha256", "diffie-hellman-group16-sha512",
					"ecdh-sha2-nistp384" };
			if (stage.equals("first_packet")) {
				// Not an AEAD cipher: try an AEAD cipher, or another MAC.
				if (!aead(picked[SshHello.CIPHER_CS])) {
					String c = usable(new String[] { "aes256-gcm@openssh.com", "aes128-gcm@openssh.com",
							"chacha20-poly1305@openssh.com" }, SshHello.CIPHER_CS, null);
					if (c != null)
						v.addElement(change("cipher " + c + " (no separate MAC)",
								new String[] { "custom_allowedCiphers", c, "custom_preferredCipher", c }));
					// Each MAC try pins the cipher already picked, so the MAC is the only thing
					// that changes; the MAC already in use is excluded.
					String used = picked[SshHello.MAC_CS];
					String[] macs = { "hmac-sha2-256", "hmac-sha2-256-etm@openssh.com",
							"hmac-sha2-512", "hmac-sha1" };
					for (int x = 0; x < macs.length; x++) {
						String m = usable(new String[] { macs[x] }, SshHello.MAC_CS, used);
						if (m != null)
							v.addElement(change("MAC " + m, new String[] { "custom_allowedCiphers",
									picked[SshHello.CIPHER_CS], "custom_preferredCipher", picked[SshHello.CIPHER_CS],
									"custom_allowedMacs", m, "custom_preferredMac", m }));
					}
				} else {
					// An AEAD cipher: try a CTR cipher with a MAC, or another
					// AEAD cipher.
					String c = usable(new String[] { "aes256-ctr", "aes128-ctr" }, SshHello.CIPHER_CS, null);
					// The CTR change is offered only when both a CTR cipher and a MAC are usable,
					// because a CTR cipher needs a separate MAC.
					String m = usable(new String[] { "hmac-sha2-256", "hmac-sha2-512", "hmac-sha1" }, SshHello.MAC_CS, null);
					if (c != null && m != null)
						v.addElement(change("cipher " + c + " with MAC " + m,
								new String[] { "custom_allowedCiphers", c, "custom_preferredCipher", c,
										"custom_allowedMacs", m, "custom_preferredMac", m }));
					// Another AEAD cipher, other than the one that failed.
					String other = usable(new String[] { "aes256-gcm@openssh.com",
							"aes128-gcm@openssh.com", "chacha20-poly1305@openssh.com" }, SshHello.CIPHER_CS, picked[SshHello.CIPHER_CS]);
					if (other != null)
						v.addElement(change("cipher " + other,
								new String[] { "custom_allowedCiphers", other, "custom_preferredCipher", other }));
				}
			}
			// Other key exchanges the server offers.
			for (int x = 0; x < kexes.length; x++) {
				// Key exchange changes are added for both stages, each excluding the key exchange
				// already picked.
				String k = usable(new String[] { kexes[x] }, SshHello.KEX, picked[SshHello.KEX]);
				if (k != null)
					v.addElement(change("key exchange " + k,
							new String[] { "custom_allowedKexs", k, "custom_preferredKex", k }));
			}
			if (stage.equals("kex")) {
				String hk = picked[SshHello.HOSTKEY];
				// For ssh-rsa the SHA-2 signatures are offered; for an rsa-sha2 name the other RSA
				// forms, ssh-rsa included. Any other host key type gets no change.
				String other = hk.equals("ssh-rsa") ? usable(new String[] { "rsa-sha2-512", "rsa-sha2-256" }, SshHello.HOSTKEY, hk)
						: (hk.startsWith("rsa-sha2") ? usable(new String[] { "rsa-sha2-256", "rsa-sha2-512", "ssh-rsa" }, SshHello.HOSTKEY, hk) : null);
				if (other != null)
					v.addElement(change("host key signature " + other, new String[] { "custom_hostKeyType", other }));
				// Only for a group exchange key exchange: the requested group size is fixed at
				// 2048 bits.
				if (picked[SshHello.KEX].startsWith("diffie-hellman-group-exchange"))
					v.addElement(change("a 2048 bit group", new String[] { "custom_setDHGroupExchangeKeySize", "2048" }));
			}
			// Turning compression off goes to the front, whatever the stage, when the item has
			// compression on; at the kex stage the key exchange changes are moved ahead of it
			// below.
			if (config.getProperty("sftp_compress", "false").equals("true")
					|| config.getProperty("custom_enableCompression", "false").equals("true"))
				v.insertElementAt(change("compression off",
						new String[] { "sftp_compress", "false", "custom_enableCompression", "false" }), 0);
			// For a failure in the key exchange, the key exchange changes go
			// first.
			if (stage.equals("kex")) {
				java.util.Vector k = new java.util.Vector();
				for (int x = 0; x < v.size(); x++)
					if (((Properties) v.elementAt(x)).getProperty("label").startsWith("key exchange"))
						k.addElement(v.elementAt(x));
				// removeAll followed by addAll(0, k) moves the key exchange changes to the front
				// and keeps their order among themselves.
				v.removeAll(k);
				v.addAll(0, k);
			}
		} catch (Exception e) {
			// A failure while building is logged, and the changes collected so far are still
			// returned.
			Common.log("SSH_CLIENT", 1, e);
		}
		// Trimming drops from the end, so the earlier, higher-priority changes stay. For example,
		// first_packet with one AEAD change, four MAC changes and six key exchanges gives 11
		// changes, and the first 6 are kept.
		while (v.size() > TRY_LIMIT)
			v.removeElementAt(v.size() - 1);
		return v;
	}

	/**
	 * pairs alternate option name and value. Labels starting with "key exchange" are recognised by
	 * candidates when it reorders.
	 */
	static Properties change(String label, String[] pairs) {
		Properties p = new Properties();
		p.put("label", label);
		Properties options = new Properties();
		for (int x = 0; x < pairs.length; x += 2)
			options.put(pairs[x], pairs[x + 1]);
		p.put("options", options);
		return p;
	}

	// One handshake per candidate, with a pause between them, stopping at the
	// first that connects.
	java.util.Vector tries(String stage) {
		// Each try is one full handshake with its change. The records say what was changed and the
		// result, and verdict looks for the first with ok "true".
		java.util.Vector done = new java.util.Vector();
		java.util.Vector v = candidates(stage);
		for (int x = 0; x < v.size(); x++) {
			Properties c = (Properties) v.elementAt(x);
			if (x > 0) {
				try {
					Thread.sleep(TRY_PAUSE);
				} catch (InterruptedException e) {
					// An interrupted pause ends the run and returns the tries made so far.
					return done;
				}
			}
			Properties r = handshake((Properties) c.get("options"));
			Properties t = new Properties();
			t.put("label", c.getProperty("label"));
			t.put("options", c.get("options"));
			t.put("ok", r.getProperty("ok", "false"));
			t.put("ms", r.getProperty("ms", ""));
			if (r.getProperty("error") != null)
				t.put("error", r.getProperty("error"));
			// "agreed" is filled only when the handshake got as far as reporting a key exchange.
			if (r.getProperty("kex") != null)
				t.put("agreed", r.getProperty("kex") + ", " + r.getProperty("hostkey") + ", "
						+ r.getProperty("cipher") + ", " + r.getProperty("mac"));
			done.addElement(t);
			Common.log("SSH_CLIENT", 0, "SFTP diagnose " + vrl.getHost() + ":" + vrl.getPort() + ": try "
					+ (x + 1) + " of " + v.size() + ", " + c.getProperty("label") + ": "
					+ (r.getProperty("ok", "").equals("true") ? "connects" : r.getProperty("error")));
			if (r.getProperty("ok", "").equals("true"))
				break;
		}
		return done;
	}

	// The conclusion in one text, with the options to set on the item when
	// there are any.
	Properties verdict() {
		// Checks the stages in the order a connection meets them and reports the first failure:
		// reach, header, offer lists, a category with nothing in common, the handshake, the host
		// key, the tries, and finally the failing stage.
		Properties v = new Properties();
		Properties options = new Properties();
		v.put("options", options);
		Properties reach = (Properties) result.get("reach");
		Properties header = (Properties) result.get("header");
		Properties offer = (Properties) result.get("offer");
		Properties connect = (Properties) result.get("connect");
		if (reach == null || !"true".equals(reach.getProperty("ok"))) {
			// A missing reach record means probe failed before reach started, so the top-level
			// error is shown instead.
			v.put("text", (reach == null ? result.getProperty("error", "Not reached.")
					: reach.getProperty("error", ""))
					+ " This is the network, the name or the port, not SSH.");
			return v;
		}
		if (header == null || !"true".equals(header.getProperty("ok"))) {
			v.put("text", (header == null ? "" : header.getProperty("error", ""))
					+ " Check the port and the protocol of the item.");
			return v;
		}
		if (offer == null || offer.get("rows") == null) {
			v.put("text", offer == null ? result.getProperty("error", "") : offer.getProperty("error", ""));
			return v;
		}
		java.util.Vector rows = (java.util.Vector) offer.get("rows");
		for (int x = 0; x < rows.size(); x++) {
			Properties row = (Properties) rows.elementAt(x);
			if (!row.getProperty("status").equals("none"))
				continue;
			String note = row.getProperty("note", "");
			v.put("text", row.getProperty("label") + ": " + note);
			// The option the note names, with a server algorithm added to it;
			// none in FIPS mode.
			String option = null;
			// An option is found only when the note quotes "name=", which is the text whyNone
			// writes when the item's own setting is the cause.
			for (int y = 0; y < CATEGORY_OPTIONS[x].length && option == null; y++)
				if (note.indexOf(CATEGORY_OPTIONS[x][y] + "=") >= 0)
					option = CATEGORY_OPTIONS[x][y];
			if (option != null && !Fips.on()) {
				String add = null;
				try {
					// A server name the library supports is looked for, with the server's own list
					// as the candidates. Any failure leaves add null, so no option is suggested.
					add = SshExplain.alternative(SshHello.names(hello.lists[x]), hello.lists[x],
							libraryLists()[x], null);
				} catch (Exception e) {
				}
				// For an allow list the name is appended. For example, custom_allowedCiphers
				// "aes256-ctr" with add "aes128-cbc" becomes "aes256-ctr,aes128-cbc", and an empty
				// setting becomes just "aes128-cbc". A preferred option is replaced, and the host
				// key type always gets a comma and the name appended.
				if (add != null && option.startsWith("custom_allowed"))
					options.put(option, config.getProperty(option, "").trim()
							+ (config.getProperty(option, "").trim().equals("") ? "" : ",") + add);
				else if (add != null && option.startsWith("custom_preferred"))
					options.put(option, add);
				else if (add != null && option.equals("custom_hostKeyType"))
					options.put(option, config.getProperty(option, "").trim() + "," + add);
			}
			return v;
		}
		if (connect != null && "true".equals(connect.getProperty("ok"))) {
			v.put("text", "This item connects: " + connect.getProperty("kex") + ", "
					+ connect.getProperty("hostkey") + ", " + connect.getProperty("cipher") + ", "
					+ connect.getProperty("mac")
					+ ". The connection is not the problem; look at the login (user name, password or key) "
					+ "and the folder." + (connect.getProperty("host_key", "").startsWith("new:")
							? " The host is not in the known hosts file yet; the item adds it at its first connection." : ""));
			return v;
		}
		// The host key is checked only once the handshake has failed. The detail is the text after
		// the first colon, or the whole value when there is none.
		if ((connect != null && connect.getProperty("host_key", "").startsWith("changed"))
				|| (connect != null && connect.getProperty("host_key", "").startsWith("unknown"))) {
			String found = connect.getProperty("host_key");
			String detail = found.substring(found.indexOf(':') + 1).trim();
			v.put("text", (found.startsWith("changed") ? "The host key does not match: "
					: "The host key is not known: ") + detail
					+ ". Check it with the server's administrator before accepting it.");
			return v;
		}
		java.util.Vector tries = (java.util.Vector) result.get("tries");
		// The first try that connected gives the options to set; if none did, the count of tries
		// is reported with the handshake's own error.
		if (tries != null) {
			for (int x = 0; x < tries.size(); x++) {
				Properties t = (Properties) tries.elementAt(x);
				if ("true".equals(t.getProperty("ok"))) {
					v.put("text", "It connects with " + t.getProperty("label") + " (" + t.getProperty("agreed")
							+ "). Set the options below on this item.");
					options.putAll((Properties) t.get("options"));
					return v;
				}
			}
			v.put("text", "None of the " + tries.size() + " changes tried connects. "
					+ (connect == null ? "" : connect.getProperty("error", "")) + " Copy the details for support.");
			return v;
		}
		if (connect != null) {
			String stage = connect.getProperty("stage", "");
			String where = stage.equals("kex") ? "The connection fails in the key exchange."
					: (stage.equals("first_packet") ? "The connection fails at the first encrypted packets, "
							+ "after the key exchange: the two sides disagree about the keys, the cipher or the MAC." : null);
			String text = where == null ? connect.getProperty("error", "The connection failed.") : where;
			// tries_possible is set only when tries were not run. "0" means there was nothing to
			// offer, and any other count tells the user how many alternatives a run with tries
			// would test.
			if ("0".equals(result.getProperty("tries_possible")))
				text += " The server offers no other key exchange, cipher or MAC that this client has: "
						+ "nothing else to try. Its administrator would have to add one.";
			else if (result.get("tries_possible") != null)
				text += " Try alternatives tests up to " + result.getProperty("tries_possible")
						+ " other algorithms the server offers, each on a connection of its own, and stops at "
						+ "the first that works.";
			v.put("text", text);
		}
		else
			v.put("text", "Nothing found to change.");
		return v;
	}

	// The whole result as indented text, to copy for support.
	public String text() {
		// Starts with host, port and the current time, then the whole result tree, with CR LF line
		// ends.
		StringBuffer sb = new StringBuffer();
		sb.append("SFTP diagnose of ").append(vrl.getHost()).append(":").append(vrl.getPort()).append(", ")
				.append(new java.util.Date()).append("\r\n");
		append(sb, "", result);
		return sb.toString();
	}

	/**
	 * Keys are sorted, so the text has the same layout from run to run. A String prints on its
	 * key's line; a nested Properties or Vector goes under it, indented two more spaces, with "- "
	 * before Vector elements. A value of any other type prints only its key.
	 */
	static void append(StringBuffer sb, String indent, Object o) {
		if (o instanceof Properties) {
			java.util.TreeSet keys = new java.util.TreeSet(((Properties) o).keySet());
			java.util.Iterator i = keys.iterator();
			while (i.hasNext()) {
				String key = i.next().toString();
				Object value = ((Properties) o).get(key);
				if (value instanceof String)
					sb.append(indent).append(key).append(": ").append(value).append("\r\n");
				else {
					sb.append(indent).append(key).append(":\r\n");
					append(sb, indent + "  ", value);
				}
			}
		}
		else if (o instanceof java.util.Vector) {
			java.util.Vector v = (java.util.Vector) o;
			for (int x = 0; x < v.size(); x++) {
				if (v.elementAt(x) instanceof String)
					sb.append(indent).append("- ").append(v.elementAt(x)).append("\r\n");
				else {
					sb.append(indent).append("-\r\n");
					append(sb, indent + "  ", v.elementAt(x));
				}
			}
		}
	}

	/**
	 * One line for the log, checked in the same order as verdict: the first failing stage's error,
	 * or the version line with the agreed names, or the first category with nothing in common.
	 */
	public String summary() {
		Properties reach = (Properties) result.get("reach");
		Properties header = (Properties) result.get("header");
		Properties offer = (Properties) result.get("offer");
		if (reach == null)
			return result.getProperty("error", "not run");
		if (!reach.getProperty("ok", "").equals("true"))
			return reach.getProperty("error", "");
		if (header == null || !header.getProperty("ok", "").equals("true"))
			return header == null ? result.getProperty("error", "") : header.getProperty("error", "");
		String s = header.getProperty("line") + " (" + header.getProperty("named") + ")";
		if (offer == null || offer.get("rows") == null)
			return s + "; " + (offer == null ? result.getProperty("error", "") : offer.getProperty("error", ""));
		if (offer.getProperty("ok", "").equals("true"))
			return s + "; would use " + String.join(", ", (java.util.Vector) offer.get("agreed"));
		java.util.Vector rows = (java.util.Vector) offer.get("rows");
		for (int x = 0; x < rows.size(); x++) {
			Properties row = (Properties) rows.elementAt(x);
			if (row.getProperty("status").equals("none"))
				return s + "; " + row.getProperty("label") + ": " + row.getProperty("note");
		}
		return s;
	}
}
