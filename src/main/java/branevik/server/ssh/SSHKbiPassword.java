package branevik.server.ssh;

/**
 * Keyboard-interactive with a password: the password round, then the app's code when the user
 * must give one.
 */
public class SSHKbiPassword {
	boolean authenticated = false;

	public SSHAuthCore.Prompt[] init(SshConn conn) {
		conn.removeProperty("last_action");
		authenticated = false;
		return new SSHAuthCore.Prompt[] { new SSHAuthCore.Prompt("Password:", false) };
	}

	/** The questions of the next round, or null when this one ended the login. */
	public SSHAuthCore.Prompt[] setResponse(SshConn conn, String[] answers) {
		if (conn.getProperty("last_action") == null) {
			conn.setProperty("last_action", "password");
			if (answers.length == 0 || !SSHAuthCore.verifyPassword(conn, conn.getUsername(), answers[0]))
				return null;
			SSHAuthCore.Prompt[] otp = SSHAuthCore.otpInit(conn);
			if (otp != null) {
				conn.setProperty("last_action", "otp");
				return otp;
			}
			authenticated = true;
		} else if (conn.getProperty("last_action").equals("otp"))
			authenticated = SSHAuthCore.otpCheck(conn, SSHCrushAuthentication8.getSession(conn), answers);
		return null;
	}

	public boolean hasAuthenticated(SshConn conn) {
		return authenticated;
	}
}
