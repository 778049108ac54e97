/*
 * Builds a keyboard-interactive provider for each SSH connection. It returns
 * SSHSynergyOtpKbiProvider when SSHAuthCore.otpOnlyKbi reports a one-time-password-only
 * connection, otherwise the password-based SSHSynergyKbiProvider. Runtime failures are logged and
 * rethrown as IOException with their message, or toString when there is none.
 */
package branevik.server.ssh.synergy;

import com.sshtools.common.auth.KeyboardInteractiveAuthenticationProvider;
import com.sshtools.common.auth.KeyboardInteractiveProvider;
import com.sshtools.common.ssh.SshConnection;

import branevik.handlers.Log;
import branevik.server.ssh.SSHAuthCore;
import branevik.server.ssh.SshConn;

import java.io.IOException;

public class SSHSynergyKbiAuthProvider implements KeyboardInteractiveAuthenticationProvider {

	@Override
	public KeyboardInteractiveProvider createInstance(SshConnection con) throws IOException {
		try {
			SshConn c = SynergySshConn.of(con);
			if (SSHAuthCore.otpOnlyKbi(c)) {
				return new SSHSynergyOtpKbiProvider(c, con);
			}
			return new SSHSynergyKbiProvider(c);
		} catch (RuntimeException e) {
			Log.log("SSH_SERVER", 1, e); //$NON-NLS-1$
			throw new IOException((null == e.getMessage()) ? e.toString() : e.getMessage(), e);
		}
	}

}
