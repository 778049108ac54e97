/*
 * Keeps one SessionCrush per SSH connection in ServerSessionSSH.sessionLookup, keyed by UUID.
 * getSession builds the session on first use from the listener's connection properties and logs
 * the login request. ended removes the session and kills it.
 */
package branevik.server.ssh;

import branevik.handlers.SessionCrush;
import branevik.server.QuickConnect;
import branevik.server.ServerSessionSSH;

import java.net.Socket;
import java.util.Properties;

/**
 * The session of an SSH connection: made at its first login request from what the listener put on
 * the connection, kept in ServerSessionSSH.sessionLookup until the connection ends.
 */
public class SSHCrushAuthentication8 {

	public static SessionCrush getSession(SshConn conn) {
		// Lookup and insert share one lock, so concurrent callers for one connection get the same
		// session.
		synchronized (ServerSessionSSH.sessionLookup) {
			SessionCrush thisSession = (SessionCrush) ServerSessionSSH.sessionLookup.get(conn.getUUID());
			if (thisSession != null)
				return thisSession;
			Properties server_item = conn.getProperty("server_item") instanceof Properties ? (Properties) conn.getProperty("server_item") : new Properties();
			String listen_ip = server_item.getProperty("ip", "lookup");
			// A missing port becomes 0; a non-numeric one throws NumberFormatException out of
			// getSession.
			int port = Integer.parseInt(server_item.getProperty("port", "0").trim());
			Object user_number = conn.getProperty("user_number");
			Object user_ip = conn.getProperty("user_ip");
			// When the listener set no values, a fresh login number and the connection's own
			// remote address are used instead.
			thisSession = new SessionCrush((Socket) conn.getProperty("socket"), user_number == null ? QuickConnect.getUserLoginNum() : Integer.parseInt("" + user_number),
					user_ip == null ? conn.getRemoteIPAddress() : "" + user_ip, port, listen_ip, listen_ip + "_" + port, server_item);
			thisSession.add_log("[" + thisSession.uiSG("user_protocol") + ":" + thisSession.uiSG("user_number") + ":" + conn.getUsername() + ":" + thisSession.uiSG("user_ip") + "] *Login request*", "USER");
			ServerSessionSSH.sessionLookup.put(conn.getUUID(), thisSession);
			return thisSession;
		}
	}

	/** The connection ended: its session ends with it. */
	public static void ended(String uuid) {
		// Removing first makes a repeat call for the same uuid do nothing.
		SessionCrush thisSession = (SessionCrush) ServerSessionSSH.sessionLookup.remove(uuid);
		if (thisSession == null)
			return;
		thisSession.add_log_formatted("disconnected", "QUIT");
		thisSession.uiPUT("dieing", "true");
		thisSession.do_kill(null);
	}
}
