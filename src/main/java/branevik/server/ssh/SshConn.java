package branevik.server.ssh;

/**
 * One SSH connection as the authentication and file code sees it, whatever library carries it.
 * The listener puts on it what it knows of the connection: server_item, socket, user_ip and
 * user_number.
 */
public interface SshConn {
	Object getProperty(String key);

	void setProperty(String key, Object value);

	void removeProperty(String key);

	// The connection's id, the key of ServerSessionSSH.sessionLookup
	String getUUID();

	String getUsername();

	String getRemoteIPAddress();
}
