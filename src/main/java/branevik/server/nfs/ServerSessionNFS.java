/*
 * Serves one accepted NFS socket. It first checks the client address against the port's rules,
 * then hands the socket to the port's bridge. It then polls every 500 ms until the connection
 * closes or the port stops. The run method blocks its thread for the whole connection, and the
 * finally block always closes the connection and the socket.
 */
package branevik.server.nfs;

import branevik.handlers.Log;
import branevik.server.QuickConnect;
import branevik.server.ServerStatus;

import java.net.Socket;
import java.util.Properties;

import net.velledex.rpc.RpcConnection;

/**
 * Accepts one NFS client connection and serves it through the port's
 * {@link NfsPortBridge} until it closes.
 */
public class ServerSessionNFS {
	Socket sock = null;
	int user_number = 0;
	String user_ip = "";
	Properties server_item = null;

	public ServerSessionNFS(Socket sock, int user_number, String user_ip, Properties server_item) {
		this.sock = sock;
		this.user_number = user_number;
		this.user_ip = user_ip;
		this.server_item = server_item;
	}

	public void run() {
		String port = server_item.getProperty("ip", "0.0.0.0") + ":" + server_item.getProperty("port", "2049");
		RpcConnection connection = null;
		try {
			String reason = QuickConnect.validate_ip(user_ip, server_item);
			// A non-empty reason means the address is refused; returning still runs the finally
			// block, which closes the socket.
			if (!reason.equals("")) {
				Log.log("SERVER", 1, "[NFS:" + port + "][" + user_number + "] *" + ServerStatus.SG("banned_ip_message") + reason + "* " + user_ip);
				return;
			}

			NfsPortBridge bridge = NfsPortBridge.forPort(server_item);
			connection = bridge.serve(sock);
			Log.log("SERVER", 1, "[NFS:" + port + "][" + user_number + "] Accepting connection from: " + user_ip + ":" + sock.getPort());

			// Wait until the connection closes or the port stops.
			while (connection.isOpen() && !bridge.isStopped()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// An interrupt ends the wait early; the connection is still closed in finally.
					break;
				}
			}
			Log.log("SERVER", 1, "[NFS:" + port + "][" + user_number + "] *Disconnected.* " + user_ip + ":" + sock.getPort());
		} catch (Throwable t) {
			// The key is the port rather than the client, so a failing port does not flood the log
			// with one line per client.
			NfsPortBridge.logOncePerMinute("serve:" + port, "NFS port " + port + " is not serving " + user_ip + ": "
					+ (t.getMessage() == null ? t.toString() : t.getMessage()));
			Log.log("NFS_SERVER", 2, t);
		} finally {
			try {
				// The connection is closed before the socket. Errors from each close are
				// swallowed, so a failure closing one still lets the other close.
				if (connection != null)
					connection.close();
			} catch (Throwable t) {
			}
			try {
				sock.close();
			} catch (Throwable t) {
			}
		}
	}
}
