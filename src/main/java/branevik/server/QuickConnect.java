package branevik.server;

import branevik.activity.PortSamples;
import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.server.daemon.DMZServer6;
import branevik.server.daemon.GenericServer;
import branevik.server.daemon.TCPServer;
import branevik.server.nfs.ServerSessionNFS;
import branevik.server.smb.ServerSessionSMB;
import branevik.server.ssh.synergy.SSHSynergyServer;

import java.io.InputStream;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

/**
 * One accepted connection: its address (the one a balancer's PROXY protocol header names, on a
 * port with proxy_header or proxy_header_v2) is checked against the bans and IP rules, then it is
 * handed to the session class of the listener's serverType.
 */
public class QuickConnect implements Runnable {
	/** Refusals of validate_ip by address and listener, for a minute (cleared when a ban is lifted). */
	public static Properties ip_cache = new Properties();
	/** Open connections by address. */
	static final Properties ip_counts = new Properties();
	static int user_login_num = 0;

	GenericServer server;
	int listen_port;
	Socket sock;
	String the_ip;
	String listen_ip_port;
	Properties server_item;
	String clientIp;

	/**
	 * the_ip is the address of the connection as the listener saw it, clientIp (when not null) the
	 * client's own when a relay (a DMZ) passed the connection on. session_info and preface are what
	 * a relay read of the connection before: none does in this build.
	 */
	public QuickConnect(GenericServer server, int listen_port, Socket sock, String the_ip, String listen_ip_port, Properties server_item, Properties session_info, String preface, String clientIp) {
		this.server = server;
		this.listen_port = listen_port;
		this.sock = sock;
		this.the_ip = the_ip;
		this.listen_ip_port = listen_ip_port;
		this.server_item = server_item;
		this.clientIp = clientIp;
	}

	public static synchronized int getUserLoginNum() {
		return ++user_login_num;
	}

	public void run() {
		String ip = clientIp != null && !clientIp.equals("") ? clientIp : sock.getInetAddress() != null ? sock.getInetAddress().getHostAddress() : the_ip;
		String type = server_item.getProperty("serverType", "").toUpperCase();
		add_ip_count(ip);
		boolean handed = false;
		try {
			if (server_item.getProperty("proxy_header", "false").equals("true") || server_item.getProperty("proxy_header_v2", "false").equals("true")) {
				sock.setSoTimeout(10000);
				String proxied = proxyHeader(sock.getInputStream(), server_item.getProperty("proxy_header_v2", "false").equals("true"));
				remove_ip_count(ip);
				add_ip_count(ip = proxied == null ? ip : proxied);
			}
			String reason = validate_ip(ip, server_item);
			if (!reason.equals("")) {
				Log.log("SERVER", 0, "[" + type + ":" + listen_ip_port + "] *" + ServerStatus.SG("banned_ip_message") + reason + "* " + ip);
				PortSamples.refused(server_item, PortSamples.connectReason(false, reason));
				return;
			}
			PortSamples.connection(server_item);
			if (server instanceof TCPServer && server.tls_per_connection)
				sock = ((TCPServer) server).secure(sock);
			if (type.startsWith("HTTP") || type.startsWith("WEBDAV")) {
				handed = true;
				ServerSessionHTTP http = new ServerSessionHTTP(sock, getUserLoginNum(), ip, listen_port, listen_ip_port.substring(0, listen_ip_port.lastIndexOf("_")), listen_ip_port, server_item);
				http.from_dmz = server instanceof DMZServer6;
				http.run();
			} else if (type.equals("NFS")) {
				new ServerSessionNFS(sock, getUserLoginNum(), ip, server_item).run();
			} else if (type.equals("SMB")) {
				new ServerSessionSMB(sock, getUserLoginNum(), ip, listen_port, listen_ip_port.substring(0, listen_ip_port.lastIndexOf("_")), listen_ip_port, server_item).run();
			} else if (type.equals("SFTP")) {
				SSHSynergyServer.forPort(server_item).serve(sock, ip, getUserLoginNum());
			} else
				Log.log("SERVER", 0, "[" + type + ":" + listen_ip_port + "] This build has no session for " + type + ": the connection from " + ip + " is closed.");
		} catch (Exception e) {
			Log.log("SERVER", 1, e);
		} finally {
			if (!handed) {
				remove_ip_count(ip);
				try {
					sock.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The client's address from the PROXY protocol header a balancer sends first (version 1, a
	 * line, or version 2, binary); null for a connection of the balancer's own (UNKNOWN, LOCAL).
	 */
	static String proxyHeader(InputStream in, boolean v2) throws Exception {
		if (!v2) {
			String line = ServerSessionHTTP.readLine(new LimitedInput(in, 107));
			String[] parts = line == null ? new String[0] : line.split(" ");
			if (parts.length < 2 || !parts[0].equals("PROXY"))
				throw new Exception("No PROXY protocol header: " + line);
			return parts[1].startsWith("TCP") && parts.length >= 6 ? java.net.InetAddress.getByName(parts[2]).getHostAddress() : null;
		}
		byte[] head = in.readNBytes(16);
		if (head.length < 16 || !new String(head, 0, 12, "ISO-8859-1").equals("\r\n\r\n\0\r\nQUIT\n") || (head[12] & 0xf0) != 0x20)
			throw new Exception("No PROXY protocol version 2 header.");
		byte[] rest = in.readNBytes(((head[14] & 0xff) << 8) | (head[15] & 0xff));
		int family = head[13] & 0xf0;
		if ((head[12] & 0x0f) == 0 || family != 0x10 && family != 0x20)
			return null;
		return java.net.InetAddress.getByAddress(java.util.Arrays.copyOf(rest, family == 0x10 ? 4 : 16)).getHostAddress();
	}

	/** At most len bytes of the stream, so a header without its line end is not read on. */
	static class LimitedInput extends java.io.FilterInputStream {
		int left;

		LimitedInput(InputStream in, int len) {
			super(in);
			left = len;
		}

		public int read() throws java.io.IOException {
			return left-- <= 0 ? -1 : in.read();
		}
	}

	/** The reason the address may not connect to the listener, or "" when it may. */
	public static String validate_ip(String ip, Properties server_item) {
		return validate_ip(ip, server_item, true);
	}

	/**
	 * The temporary bans (unless the address is in never_ban), then the server's ip_restrictions,
	 * then the listener's own. GeoIP rules would wait for a lookup when wait is set: no lookup is
	 * served in this build, so there are none.
	 */
	public static String validate_ip(String ip, Properties server_item, boolean wait) {
		String key = ip + "_" + server_item.getProperty("ip", "") + "_" + server_item.getProperty("port", "");
		Properties cached = (Properties) ip_cache.get(key);
		if (cached != null && System.currentTimeMillis() - Long.parseLong(cached.getProperty("time")) < 60000)
			return cached.getProperty("reason");
		String reason = "";
		String never = "," + ServerStatus.SG("never_ban").replace(" ", "") + ",";
		if (never.indexOf("," + ip + ",") < 0 && !never.equals(",*,"))
			reason = Common.check_ip(ServerStatus.siVG("ip_restrictions_temp"), ip);
		if (reason.equals(""))
			reason = Common.check_ip(ServerStatus.VG("ip_restrictions"), ip);
		if (reason.equals("") && server_item.get("ip_restrictions") instanceof Vector)
			reason = Common.check_ip((Vector) server_item.get("ip_restrictions"), ip);
		if (!reason.equals("")) {
			Properties p = new Properties();
			p.put("reason", reason);
			p.put("time", "" + System.currentTimeMillis());
			ip_cache.put(key, p);
		}
		return reason;
	}

	/** An IP rule from start to stop, A to allow or D to deny. */
	public static Properties add_ip_record(String start_ip, String stop_ip, String type) {
		Properties p = new Properties();
		p.put("type", type);
		p.put("start_ip", start_ip);
		p.put("stop_ip", stop_ip);
		return p;
	}

	static void add_ip_count(String ip) {
		synchronized (ip_counts) {
			ip_counts.put(ip, "" + (Integer.parseInt(ip_counts.getProperty(ip, "0")) + 1));
		}
	}

	/** The connection no longer counts for its address. */
	public static void remove_ip_count(String ip) {
		synchronized (ip_counts) {
			int n = Integer.parseInt(ip_counts.getProperty(ip, "0")) - 1;
			if (n > 0)
				ip_counts.put(ip, "" + n);
			else
				ip_counts.remove(ip);
		}
	}
}
