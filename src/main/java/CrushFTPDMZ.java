import com.branevik.client.Worker;
import com.branevik.xml.XmlStreamHandler;

import branevik.cluster.ClusterDmz;
import branevik.cluster.ClusterTls;
import branevik.handlers.Log;
import branevik.server.ServerStatus;
import branevik.server.daemon.DMZ6Server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocket;

/**
 * The DMZ program (-dmz <port>): the port its internal servers link to. An unpaired DMZ takes a
 * pairing and nothing else; a paired one takes the v6 links of the servers it is paired with,
 * starts with the settings its primary server sends, and sends what its sessions ask of the
 * internal server from queue.
 */
public class CrushFTPDMZ {
	/** Messages for the internal server, sent in order through CrushFTPDMZ6.sendCommand. */
	public static final Vector queue = new Vector();
	/** The commands sent that wait for their answer, by id. */
	public static final Map dmzResponses = new ConcurrentHashMap();

	public long last_ping = System.currentTimeMillis();
	public boolean started = false;
	public boolean starting = false;
	final int port;
	final CrushFTPDMZ6 dmz6;
	ServerSocket server_sock = null;
	long last_port_start = 0;

	public CrushFTPDMZ(int port) throws Exception {
		this.port = port;
		com.branevik.client.Common.dmz_mode = true;
		com.branevik.client.Common.System2.put("branevik.dmz.queue", queue);
		ClusterDmz.startDmz(port);
		dmz6 = new CrushFTPDMZ6(this);
		DMZ6Server.dmzMain = dmz6;
		// Without TLS (crushmft.dmz.ssl=false) the port still answers, with the reason it can not be used.
		if (System.getProperty("crushmft.dmz.ssl", "true").equals("false"))
			server_sock = new ServerSocket(port, 1000);
		else
			server_sock = ClusterTls.serverSocket(null, port, 1000, "TLSv1.2,TLSv1.3");
		System.out.println(new Date() + "|DMZ listening on port " + server_sock.getLocalPort() + ", waiting for its internal server.");
		Thread t = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "DMZ port " + port);
		t.start();
		Worker.startWorker(new Runnable() {
			public void run() {
				sendLoop();
			}
		}, "DMZ queue sender");
	}

	void acceptLoop() {
		while (!server_sock.isClosed()) {
			try {
				final Socket sock = server_sock.accept();
				Worker.startWorker(new Runnable() {
					public void run() {
						serve(sock);
					}
				}, "DMZ connection from " + sock.getInetAddress().getHostAddress());
			} catch (Exception e) {
				Log.log("DMZ", 1, e);
			}
		}
	}

	/** The first byte names the socket type: 'P' a pairing, '6' a v6 link; ClusterDmz decides which may pass. */
	void serve(Socket sock) {
		String ip = sock.getInetAddress().getHostAddress();
		try {
			sock.setSoTimeout(20000);
			int type = sock.getInputStream().read();
			String refused = ClusterDmz.allow(sock, type);
			if (refused != null) {
				System.out.println(new Date() + "|DMZ: a connection from " + ip + " was refused: " + refused);
				Log.log("DMZ", 0, "A connection from " + ip + " was refused: " + refused);
				return;
			}
			if (type == ClusterDmz.PAIR_TYPE)
				ClusterDmz.pair((SSLSocket) sock);
			else
				DMZ6Server.addLink(sock);
		} catch (Exception e) {
			Log.log("DMZ", 1, "A connection from " + ip + " ended: " + e);
			try {
				sock.close();
			} catch (Exception ee) {
			}
		}
	}

	void sendLoop() {
		while (true) {
			try {
				if (queue.size() == 0) {
					Thread.sleep(10);
					continue;
				}
				dmz6.sendCommand((Properties) queue.remove(0));
			} catch (Throwable t) {
				Log.log("DMZ", 1, t);
			}
		}
	}

	/** Once started, a listener that is not running is started again, at most every 10 seconds. */
	public void startStoppedPorts(String why) {
		if (ServerStatus.thisObj == null || System.currentTimeMillis() - last_port_start < 10000)
			return;
		last_port_start = System.currentTimeMillis();
		Log.log("DMZ", 2, "Starting stopped ports after " + why + ".");
		ServerStatus.thisObj.start_all_servers(false);
	}

	/** The ports' settings changed: the data channels kept for reuse are not handed out again. */
	public static void reset_data_sockets() {
		DMZ6Server.dropKept();
	}

	/**
	 * Runs a command for the internal server on this DMZ: the command line arrives as one framed
	 * XML list (a 4-byte length, as the log channel frames), its output goes back on the socket.
	 */
	public void doExecuteProcess(Socket sock) throws Exception {
		try {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			Vector command = (Vector) XmlStreamHandler.readXMLStAX(new ByteArrayInputStream(b));
			com.branevik.client.Common.check_exec();
			Process proc = new ProcessBuilder(command).redirectErrorStream(true).start();
			proc.getInputStream().transferTo(sock.getOutputStream());
			proc.waitFor();
		} finally {
			sock.close();
		}
	}
}
