/*
 * Adapts a Maverick Synergy SshConnection to SshConn, with each method passing straight through to
 * the wrapped connection.
 */
package branevik.server.ssh.synergy;

import com.sshtools.common.ssh.SshConnection;

import branevik.server.ssh.SshConn;

/**
 * A Maverick Synergy connection seen as an SshConn.
 */
public class SynergySshConn implements SshConn {
	SshConnection con = null;

	SynergySshConn(SshConnection con) {
		this.con = con;
	}

	/**
	 * Each call makes a new wrapper with no state of its own, so every wrapper of one connection
	 * shares that connection's properties.
	 */
	public static SshConn of(SshConnection con) {
		return new SynergySshConn(con);
	}

	public Object getProperty(String key) {
		return con.getProperty(key);
	}

	public void setProperty(String key, Object value) {
		con.setProperty(key, value);
	}

	public void removeProperty(String key) {
		con.removeProperty(key);
	}

	public String getUUID() {
		return con.getUUID();
	}

	public String getUsername() {
		return con.getUsername();
	}

	public String getRemoteIPAddress() {
		return con.getRemoteIPAddress();
	}
}
