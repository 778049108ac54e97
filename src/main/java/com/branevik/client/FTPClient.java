package com.branevik.client;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The client for ftp:// (plain), ftpes:// (AUTH TLS on the plain port) and ftps:// (TLS from the
 * first byte) urls. Data goes over a passive connection unless pasv is false; with TLS the data
 * connections are protected too unless secure_data is false. Listings are read from LIST in the
 * unix ls form.
 */
public class FTPClient extends GenericClient {
	Socket sock = null;
	BufferedReader reader = null;
	OutputStream writer = null;
	SSLSocketFactory tls = null;
	// The reply of a transfer still owed by the server, read when its data stream closes.
	boolean pending_reply = false;
	boolean mlsd = true;

	public FTPClient(String url, String header, Vector log) {
		super(header, log);
		this.url = url;
		config.put("protocol", "FTP");
	}

	public String login2(String username, String password, String clientid) throws Exception {
		VRL vrl = new VRL(url);
		String p = vrl.getProtocol().toLowerCase();
		if (p.equals("ftps") || p.equals("ftpes")) {
			tls = TrustManagerCustom.context("ftps", vrl.getHost(), null, config.getProperty("acceptAnyCert", "false").equals("true")).getSocketFactory();
		}
		int timeout = Integer.parseInt(config.getProperty("timeout", "30000"));
		sock = Common.getSocket("FTP", vrl, config.getProperty("use_dmz", ""), "", timeout);
		if (p.equals("ftps"))
			sock = secure(sock, vrl.getHost(), vrl.getPort());
		streams();
		String reply = reply();
		if (!reply.startsWith("2"))
			throw new IOException(reply);
		if (p.equals("ftpes")) {
			reply = command("AUTH TLS");
			if (!reply.startsWith("2"))
				throw new IOException(reply);
			sock = secure(sock, vrl.getHost(), vrl.getPort());
			streams();
		}
		reply = command("USER " + username);
		if (reply.startsWith("3"))
			reply = command("PASS " + password);
		if (!reply.startsWith("2"))
			throw new IOException(reply);
		if (tls != null) {
			command("PBSZ 0");
			command("PROT " + (config.getProperty("secure_data", "true").equals("true") ? "P" : "C"));
		}
		command("TYPE I");
		log("Logged in:" + vrl.getHost() + ":" + vrl.getPort());
		return reply;
	}

	Socket secure(Socket s, String host, int port) throws IOException {
		SSLSocket ss = (SSLSocket) tls.createSocket(s, host, port, true);
		Common.configureSSLTLSSocket(ss, System.getProperty("crushmft.tls_version_client", Common.DEFAULT_TLS_VERSION));
		ss.startHandshake();
		return ss;
	}

	void streams() throws IOException {
		reader = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
		writer = sock.getOutputStream();
	}

	/** One whole reply: a multi-line reply ends at the line that starts with its code and a space. */
	String reply() throws IOException {
		String line = reader.readLine();
		if (line == null)
			throw new IOException("The FTP server closed the connection.");
		String all = line;
		if (line.length() > 3 && line.charAt(3) == '-') {
			String end = line.substring(0, 3) + " ";
			while (!line.startsWith(end)) {
				line = reader.readLine();
				if (line == null)
					throw new IOException("The FTP server closed the connection.");
				all += "\r\n" + line;
			}
		}
		log("~" + all);
		return all;
	}

	/** Sends a command and gives its reply. */
	synchronized String command(String cmd) throws IOException {
		finishTransfer();
		log("~" + (cmd.startsWith("PASS ") ? "PASS ********" : cmd));
		writer.write((cmd + "\r\n").getBytes(StandardCharsets.UTF_8));
		writer.flush();
		return reply();
	}

	/** Sends a raw command and gives the server's reply, as a user typed it. */
	public String quote(String cmd) throws Exception {
		return command(cmd);
	}

	public String doCommand(String cmd) throws Exception {
		return command(cmd);
	}

	// Reads the reply of a transfer whose data stream was left without closing.
	void finishTransfer() throws IOException {
		if (pending_reply) {
			pending_reply = false;
			reply();
		}
	}

	/** A data connection, opened after the command is sent: passive, or active with PORT. */
	Socket data(String cmd, long restart) throws IOException {
		ServerSocket ss = null;
		Socket s = null;
		try {
			if (config.getProperty("pasv", "true").equals("false")) {
				ss = new ServerSocket(0, 1, sock.getLocalAddress());
				ss.setSoTimeout(Integer.parseInt(config.getProperty("timeout", "30000")));
				byte[] a = sock.getLocalAddress().getAddress();
				String reply = a.length == 4 ? command("PORT " + (a[0] & 255) + "," + (a[1] & 255) + "," + (a[2] & 255) + "," + (a[3] & 255) + "," + (ss.getLocalPort() / 256) + "," + (ss.getLocalPort() % 256)) : command("EPRT |2|" + sock.getLocalAddress().getHostAddress() + "|" + ss.getLocalPort() + "|");
				if (!reply.startsWith("2"))
					throw new IOException(reply);
			} else {
				InetAddress host = sock.getInetAddress();
				int port;
				if (host.getAddress().length == 4) {
					String reply = command("PASV");
					if (!reply.startsWith("227"))
						throw new IOException(reply);
					// The address in the reply is left aside: it may be a private one behind NAT.
					String[] n = reply.substring(reply.indexOf("(") + 1, reply.indexOf(")")).split(",");
					port = Integer.parseInt(n[4].trim()) * 256 + Integer.parseInt(n[5].trim());
				} else {
					String reply = command("EPSV");
					if (!reply.startsWith("229"))
						throw new IOException(reply);
					String[] n = reply.substring(reply.indexOf("(") + 1, reply.indexOf(")")).split("\\|");
					port = Integer.parseInt(n[3]);
				}
				s = new Socket();
				s.connect(new InetSocketAddress(host, port), Integer.parseInt(config.getProperty("timeout", "30000")));
			}
			if (restart > 0) {
				String reply = command("REST " + restart);
				if (!reply.startsWith("3"))
					throw new IOException(reply);
			}
			String reply = command(cmd);
			if (!reply.startsWith("1"))
				throw new IOException(reply);
			pending_reply = true;
			if (ss != null)
				s = ss.accept();
			if (tls != null && config.getProperty("secure_data", "true").equals("true")) {
				SSLSocket d = (SSLSocket) tls.createSocket(s, new VRL(url).getHost(), sock.getPort(), true);
				// Reuse the control connection's TLS session, as servers that check it require.
				d.setUseClientMode(true);
				d.startHandshake();
				s = d;
			}
			return s;
		} catch (IOException e) {
			if (s != null)
				s.close();
			throw e;
		} finally {
			if (ss != null)
				ss.close();
		}
	}

	// Closes the data connection, then reads the transfer's reply.
	void endTransfer(Socket s) throws IOException {
		s.close();
		if (pending_reply) {
			pending_reply = false;
			String reply = reply();
			if (!reply.startsWith("2"))
				throw new IOException(reply);
		}
	}

	protected InputStream download3(String path, long startPos, long endPos, boolean binary) throws Exception {
		command(binary ? "TYPE I" : "TYPE A");
		final Socket s = data("RETR " + path, startPos);
		InputStream fin = new FilterInputStream(s.getInputStream()) {
			boolean closed = false;

			public void close() throws IOException {
				if (closed)
					return;
				closed = true;
				endTransfer(s);
			}
		};
		if (endPos > 0)
			fin = getLimitedInputStream(fin, startPos, endPos);
		return fin;
	}

	protected OutputStream upload3(String path, long startPos, boolean truncate, boolean binary) throws Exception {
		command(binary ? "TYPE I" : "TYPE A");
		final Socket s = data((startPos > 0 && !truncate ? "APPE " : "STOR ") + path, startPos > 0 && truncate ? startPos : 0);
		return closing(s.getOutputStream(), () -> endTransfer(s));
	}

	public Vector list(String path, Vector list) throws Exception {
		if (list == null)
			list = new Vector();
		command("TYPE A");
		Socket s = null;
		// MLSD gives exact times; a server without it lists in the ls form.
		if (mlsd) {
			try {
				s = data("MLSD" + (path.equals("") ? "" : " " + path), 0);
			} catch (IOException e) {
				if (!e.getMessage().startsWith("50"))
					throw e;
				mlsd = false;
			}
		}
		if (s == null)
			s = data("LIST" + (path.equals("") ? "" : " " + path), 0);
		boolean facts = mlsd;
		BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		Vector lines = new Vector();
		String line;
		try {
			while ((line = br.readLine()) != null)
				lines.addElement(line);
		} finally {
			endTransfer(s);
		}
		command("TYPE I");
		String dir = path.endsWith("/") ? path : path + "/";
		for (int x = 0; x < lines.size(); x++) {
			Properties p = facts ? parseFacts(lines.elementAt(x).toString(), dir) : parseLine(lines.elementAt(x).toString(), dir);
			if (p != null && !p.getProperty("name").equals(".") && !p.getProperty("name").equals(".."))
				list.addElement(p);
		}
		return list;
	}

	/** A listed item from a unix ls line: perms links owner group size month day time_or_year name. */
	Properties parseLine(String line, String dir) {
		String[] f = line.trim().split("\\s+", 9);
		if (f.length < 9 || f[0].length() < 10 || "-dl".indexOf(f[0].charAt(0)) < 0)
			return null;
		Properties p = new Properties();
		String name = f[8];
		if (f[0].startsWith("l") && name.indexOf(" -> ") > 0)
			name = name.substring(0, name.indexOf(" -> "));
		p.put("permissions", f[0]);
		p.put("type", f[0].startsWith("d") ? "DIR" : "FILE");
		p.put("link", f[0].startsWith("l") ? "true" : "false");
		p.put("num_items", f[1]);
		p.put("owner", f[2]);
		p.put("group", f[3]);
		p.put("size", f[4]);
		p.put("name", name);
		p.put("protocol", "ftp");
		p.put("root_dir", dir);
		p.put("url", Common.getBaseUrl(url) + (dir + name).substring(1) + (f[0].startsWith("d") ? "/" : ""));
		setFileDateInfo(p, listDate(f[5], f[6], f[7]));
		return p;
	}

	/** A listed item from an MLSD line: "type=file;size=11;modify=20170714024000; name". */
	Properties parseFacts(String line, String dir) throws Exception {
		int sp = line.indexOf("; ");
		if (sp < 0)
			return null;
		Properties f = new Properties();
		String[] facts = line.substring(0, sp).split(";");
		for (int x = 0; x < facts.length; x++)
			if (facts[x].indexOf("=") > 0)
				f.put(facts[x].substring(0, facts[x].indexOf("=")).toLowerCase(), facts[x].substring(facts[x].indexOf("=") + 1));
		String type = f.getProperty("type", "file").toLowerCase();
		if (!type.equals("file") && !type.equals("dir"))
			return null;
		String name = line.substring(sp + 2);
		boolean d = type.equals("dir");
		Properties p = new Properties();
		p.put("permissions", d ? "drwxrwxrwx" : "-rwxrwxrwx");
		p.put("type", d ? "DIR" : "FILE");
		p.put("link", "false");
		p.put("num_items", "1");
		p.put("owner", f.getProperty("unix.owner", "user"));
		p.put("group", f.getProperty("unix.group", "group"));
		p.put("size", f.getProperty("size", "0"));
		p.put("name", name);
		p.put("protocol", "ftp");
		p.put("root_dir", dir);
		p.put("url", Common.getBaseUrl(url) + (dir + name).substring(1) + (d ? "/" : ""));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		setFileDateInfo(p, sdf.parse(f.getProperty("modify", "19700101000000").substring(0, 14)));
		return p;
	}

	// "Jan 31 12:00" is within the last year (a date in the future is last year's), "Jan 31 2020" is that year's.
	Date listDate(String month, String day, String time_or_year) {
		try {
			Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			if (time_or_year.indexOf(":") > 0) {
				SimpleDateFormat sdf = new SimpleDateFormat("MMM d HH:mm yyyy", Locale.US);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date d = sdf.parse(month + " " + day + " " + time_or_year + " " + now.get(Calendar.YEAR));
				if (d.getTime() > now.getTimeInMillis() + 86400000L)
					d = sdf.parse(month + " " + day + " " + time_or_year + " " + (now.get(Calendar.YEAR) - 1));
				return d;
			}
			SimpleDateFormat sdf = new SimpleDateFormat("MMM d yyyy", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			return sdf.parse(month + " " + day + " " + time_or_year);
		} catch (Exception e) {
			return new Date(0);
		}
	}

	public Properties stat(String path) throws Exception {
		if (path.equals("/") || path.equals("")) {
			Properties p = new Properties();
			p.put("name", "/");
			p.put("type", "DIR");
			p.put("size", "0");
			p.put("url", Common.getBaseUrl(url));
			setFileDateInfo(p, new Date());
			return p;
		}
		String name = Common.last(path);
		if (name.endsWith("/"))
			name = name.substring(0, name.length() - 1);
		Vector list = list(Common.all_but_last(path), new Vector());
		for (int x = 0; x < list.size(); x++) {
			Properties p = (Properties) list.elementAt(x);
			if (p.getProperty("name").equals(name)) {
				// The listing gives minutes at best; MDTM gives a file's time to the second.
				if (p.getProperty("type").equals("FILE")) {
					String reply = command("MDTM " + Common.all_but_last(path) + name);
					if (reply.startsWith("213 ")) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						setFileDateInfo(p, sdf.parse(reply.substring(4, 18)));
					}
				}
				return p;
			}
		}
		return null;
	}

	public boolean delete(String path) throws Exception {
		if (path.endsWith("/"))
			return command("RMD " + path).startsWith("2");
		return command("DELE " + path).startsWith("2") || command("RMD " + path).startsWith("2");
	}

	public boolean makedir(String path) throws Exception {
		return command("MKD " + path).startsWith("2");
	}

	public boolean rename(String from, String to, boolean overwrite) throws Exception {
		if (overwrite && stat(to) != null)
			delete(to);
		if (!command("RNFR " + from).startsWith("3"))
			return false;
		return command("RNTO " + to).startsWith("2");
	}

	/** Sets the modified time with MFMT, or with the MDTM form that takes a time. */
	public boolean mdtm(String path, long modified) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String when = sdf.format(new Date(modified));
		if (command("MFMT " + when + " " + path).startsWith("2"))
			return true;
		return command("MDTM " + when + " " + path).startsWith("2");
	}

	public boolean setMod(String path, String mode, String owner) throws Exception {
		return command("SITE CHMOD " + mode + " " + path).startsWith("2");
	}

	public void logout() throws Exception {
		try {
			close();
			if (sock != null && !sock.isClosed())
				command("QUIT");
		} catch (IOException e) {
		} finally {
			if (sock != null)
				sock.close();
			sock = null;
		}
	}
}
