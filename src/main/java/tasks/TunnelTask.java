package tasks;

import com.branevik.client.Common;
import com.branevik.client.Worker;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

/**
 * Opens a TCP tunnel for the tasks after it: connections to tunnel_bind:tunnel_local_port
 * (127.0.0.1, and a free port when 0) are relayed to tunnel_dest_host:tunnel_dest_port. The
 * port is put in the run as tunnel_local_port and in each item. The tunnel is closed by a Tunnel
 * task of the same tunnel_name with tunnel_action close, or when the run ends.
 */
public class TunnelTask extends Task {
	/** The open tunnels by run id and tunnel name. */
	static final Properties tunnels = new Properties();

	public TunnelTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	@Override
	public void run() {
		try {
			newItems.addAll(items);
			Properties item = items.size() > 0 ? (Properties) items.elementAt(0) : new Properties();
			String run_id = tracker == null ? "" : tracker.getProperty("id", "");
			String key = run_id + ":" + replace_vars_line(prefs.getProperty("tunnel_name", prefs.getProperty("name", "")), item, info).trim();
			if (prefs.getProperty("tunnel_action", "open").trim().equalsIgnoreCase("close")) {
				ServerSocket ss = (ServerSocket) tunnels.remove(key);
				if (ss != null)
					ss.close();
				msg(ss == null ? "No open tunnel " + key + " to close." : "Closed the tunnel " + key + ".");
				return;
			}
			if (tunnels.containsKey(key))
				throw new Exception("The tunnel " + key + " is already open.");
			final String dest_host = replace_vars_line(prefs.getProperty("tunnel_dest_host", ""), item, info).trim();
			final int dest_port = Integer.parseInt(replace_vars_line(prefs.getProperty("tunnel_dest_port", "0"), item, info).trim());
			int port = Integer.parseInt(replace_vars_line(prefs.getProperty("tunnel_local_port", "0"), item, info).trim());
			if (dest_host.equals("") || dest_port <= 0)
				throw new Exception("The tunnel needs tunnel_dest_host and tunnel_dest_port.");
			final ServerSocket ss = new ServerSocket();
			try {
				ss.bind(new InetSocketAddress(InetAddress.getByName(prefs.getProperty("tunnel_bind", "127.0.0.1").trim()), port));
			} catch (Exception e) {
				ss.close();
				throw e;
			}
			tunnels.put(key, ss);
			final Properties run_tracker = tracker;
			final String name = key;
			Worker.startWorker(() -> accept(ss, run_tracker, name, dest_host, dest_port), "Tunnel " + key);
			info.put("tunnel_local_port", "" + ss.getLocalPort());
			for (int x = 0; x < newItems.size(); x++)
				((Properties) newItems.elementAt(x)).put("tunnel_local_port", "" + ss.getLocalPort());
			msg("Tunnel " + key + " open: " + ss.getLocalSocketAddress() + " to " + dest_host + ":" + dest_port);
		} catch (Exception e) {
			error = e;
			msg(e);
			log(false, e.toString(), null);
		}
	}

	/** Relays each connection until the tunnel is closed or its run has ended. */
	void accept(ServerSocket ss, Properties run_tracker, String key, String dest_host, int dest_port) {
		try {
			ss.setSoTimeout(1000);
			while (!ss.isClosed()) {
				String status = run_tracker == null ? "running" : run_tracker.getProperty("status", "running");
				if (!status.equals("running") && status.indexOf("paused") < 0 && !status.equals("moving"))
					break;
				Socket in = null;
				try {
					in = ss.accept();
				} catch (java.net.SocketTimeoutException e) {
					continue;
				}
				Socket out = null;
				try {
					out = new Socket();
					out.connect(new InetSocketAddress(dest_host, dest_port), 30000);
					Common.streamCopier(in, out, in.getInputStream(), out.getOutputStream(), true, true, true);
					Common.streamCopier(in, out, out.getInputStream(), in.getOutputStream(), true, true, true);
				} catch (Exception e) {
					msg("Tunnel " + key + ": " + dest_host + ":" + dest_port + " could not be reached: " + e);
					in.close();
					if (out != null)
						out.close();
				}
			}
		} catch (Exception e) {
			if (!ss.isClosed())
				msg(e);
		} finally {
			tunnels.remove(key, ss);
			try {
				ss.close();
			} catch (Exception e) {
			}
			msg("Tunnel " + key + " closed.");
		}
	}
}
