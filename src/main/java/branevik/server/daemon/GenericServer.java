package branevik.server.daemon;

import com.branevik.client.BraneVikServerSocket;
import com.branevik.client.Worker;

import branevik.gui.LOC;
import branevik.handlers.Log;
import branevik.migrate.Rehearsal;
import branevik.server.QuickConnect;
import branevik.server.ServerStatus;
import branevik.server.ssh.SSHSocket;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A listener of server_list: it opens its port on the item's ip ("lookup" for every address) and
 * hands each accepted connection, on a worker, to a QuickConnect. The status it keeps in its item
 * (running, connected_users, display, health) is what the listener pages show.
 */
public class GenericServer implements Runnable {
	public Properties server_item = null;
	public String listen_ip = "lookup";
	public int listen_port = 0;
	/** The address of the last connection accepted. */
	public String the_ip = "";
	public String busyMessage = "";
	/** Not empty once the listener is told to stop. */
	public StringBuffer die_now = new StringBuffer();
	public boolean socket_created = false;
	public boolean restart = false;
	public boolean started = false;
	public boolean stopped = false;
	/** Each accepted socket is wrapped in TLS on its own (see TCPServer), the listening one stays plain. */
	public boolean tls_per_connection = false;
	public ServerSocket server_sock = null;
	public int connected_users = 0;
	/** Connections accepted since the listener started. */
	public long connection_number = 0;
	public Set open_connections = ConcurrentHashMap.newKeySet();
	public final Object updateServerStatuses = new Object();

	public GenericServer(Properties server_item) {
		this.server_item = server_item;
	}

	/** Reads the address and port of the item. */
	public void init() {
		listen_ip = server_item.getProperty("ip", "lookup").trim();
		if (listen_ip.equals(""))
			listen_ip = "lookup";
		listen_port = Integer.parseInt(server_item.getProperty("port", "0").trim());
		// a migration's rehearsal listens beside the old server, on the address and port it is given
		if (Rehearsal.on()) {
			listen_port = Rehearsal.port(listen_port, server_item);
			listen_ip = Rehearsal.ip(listen_ip);
		}
		started = true;
	}

	/** Opens the listening socket; a bind that fails leaves the reason in busyMessage. */
	public void getSocket() throws Exception {
		try {
			InetAddress bind = listen_ip.equalsIgnoreCase("lookup") || listen_ip.equals("0.0.0.0") ? null : InetAddress.getByName(listen_ip);
			if (server_item.getProperty("serverType", "").toUpperCase().indexOf("DMZ") >= 0)
				server_sock = new ServerSocket(); // a DMZ item binds nothing here: its clients come as channels of its link
			else if (SSHSocket.directChannel(server_item))
				server_sock = SSHSocket.listen(listen_port, 1000, bind);
			else
				server_sock = new BraneVikServerSocket(listen_port, 1000, bind, server_item.getProperty("serverType", "") + ":" + listen_port);
		} catch (Exception e) {
			if (("" + e).indexOf("Permission denied") >= 0)
				busyMessage = "Port " + listen_port + " is reserved since its below 1024.  Authenticate as root to fix.";
			else if (("" + e).indexOf("assign requested") >= 0)
				busyMessage = "The IP specified (" + listen_ip + ") is invalid.  This machine is not using that IP.  Please update in preferences.";
			else
				busyMessage = "Port " + listen_port + " is already in use, by another listener or by another program.";
			throw e;
		}
		socket_created = true;
		busyMessage = "";
		Log.log("SERVER", 0, LOC.G("Server started on port $0.", listen_ip + ":" + listen_port));
	}

	public String busyMessage() {
		return busyMessage == null ? "" : busyMessage;
	}

	/**
	 * Opens the port (trying again every 10 seconds while it can not be had) and accepts until it
	 * is told to stop.
	 */
	public void run() {
		init();
		while (!socket_created && die_now.length() == 0 && !ServerStatus.shutting_down) {
			try {
				getSocket();
				listening();
			} catch (Exception e) {
				close();
				Log.log("SERVER", 0, "Port " + listen_ip + ":" + listen_port + " could not be opened: " + busyMessage);
				Log.log("SERVER", 1, e);
				sleep(10000);
			}
		}
		updateStatus();
		while (socket_created && die_now.length() == 0) {
			try {
				Socket sock = server_sock.accept();
				accepted(sock);
			} catch (Exception e) {
				if (die_now.length() == 0 && !ServerStatus.shutting_down) {
					Log.log("SERVER", 1, e);
					sleep(100);
				}
			}
		}
		close();
	}

	/** The port is open: what a kind of listener starts beside it. */
	protected void listening() throws Exception {
	}

	/** Counts the connection and hands it to a QuickConnect on a worker. */
	void accepted(final Socket sock) throws Exception {
		connection_number++;
		the_ip = sock.getInetAddress().getHostAddress();
		final QuickConnect quicky = new QuickConnect(this, listen_port, sock, the_ip, listen_ip + "_" + listen_port, server_item, null, null, null);
		Runnable counted = new Runnable() {
			public void run() {
				open_connections.add(sock);
				connected(1);
				try {
					quicky.run();
				} finally {
					open_connections.remove(sock);
					connected(-1);
				}
			}
		};
		if (!Worker.startWorker(counted, listen_ip + "_" + listen_port + " --> " + the_ip)) {
			Log.log("SERVER", 0, "No workers left, the connection from " + the_ip + " is refused.");
			sock.close();
		}
	}

	void connected(int n) {
		synchronized (this) {
			connected_users = Math.max(0, connected_users + n);
		}
		updateStatus();
	}

	/** Stops accepting and closes the open connections. */
	public void stop() {
		stopped = true;
		die_now.append(System.currentTimeMillis());
		close();
		Object[] socks = open_connections.toArray();
		for (int x = 0; x < socks.length; x++) {
			try {
				((Socket) socks[x]).close();
			} catch (Exception e) {
			}
		}
	}

	void close() {
		socket_created = false;
		try {
			if (server_sock != null)
				server_sock.close();
		} catch (Exception e) {
		}
		updateStatus();
	}

	/** The item's running state, connections and busy message. */
	public void updateStatusInit() {
		server_item.put("running", "" + socket_created);
		server_item.put("connected_users", "" + connected_users);
		server_item.put("busyMessage", busyMessage());
	}

	/** The item's status: updateStatusInit, then the line the listener page shows and its health. */
	public void updateStatus() {
		synchronized (updateServerStatuses) {
			if (!started)
				return;
			updateStatusInit();
			String[] health = { initHealth() };
			String note = portNote(health);
			server_item.put("display", (busyMessage().equals("") ? "" : "(" + busyMessage() + ")  ") + LOC.G("$0://$1:$2/ is $3, $4 connected.", server_item.getProperty("serverType", "").toLowerCase(), listen_ip, "" + listen_port, socket_created ? "running" : "stopped", "" + connected_users) + (note.equals("") ? "" : " (" + note + ")"));
			server_item.put("health", health[0]);
		}
	}

	/** The health the port starts from: ok while it listens with nothing to report, else bad. */
	protected String initHealth() {
		return socket_created && busyMessage().equals("") ? "ok" : "bad";
	}

	/** What the kind of listener has to say about the port, lowering health when it is not well. */
	protected String portNote(String[] health) {
		return "";
	}

	/** Lowers health[0] to level when that is worse: ok, then warn, then bad. */
	public static void lowerHealth(String[] health, String level) {
		String order = "ok,warn,bad";
		if (health[0] == null || order.indexOf(level) > order.indexOf(health[0]))
			health[0] = level;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
