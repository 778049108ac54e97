package branevik.server.ssh;

/**
 * The password was right but has expired: the client is asked for a new one.
 */
public class SSHPasswordChangeRequired extends RuntimeException {
	public SSHPasswordChangeRequired(String message) {
		super(message);
	}
}
