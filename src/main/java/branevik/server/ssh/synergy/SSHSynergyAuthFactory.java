package branevik.server.ssh.synergy;

import com.sshtools.common.auth.AbstractAuthenticationProtocol;
import com.sshtools.common.auth.AuthenticationMechanism;
import com.sshtools.common.auth.DefaultAuthenticationMechanismFactory;
import com.sshtools.common.auth.KeyboardInteractiveAuthenticationProvider;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.UnsupportedChannelException;
import com.sshtools.common.sshd.AbstractServerTransport;
import com.sshtools.server.SshServerContext;

import branevik.handlers.Log;
import branevik.server.ssh.SSHAuthCore;

/**
 * The SSH authentication mechanism roster for Synergy connections.
 *
 * Registers public key and password providers; keyboard-interactive is only
 * offered when a password is not required, otherwise it is removed from the
 * base class's supported mechanisms so it is never negotiated.
 */
public class SSHSynergyAuthFactory extends DefaultAuthenticationMechanismFactory<SshServerContext> {
/**
 * Keyboard-interactive is either registered or struck from the offered names; public key and
 * password are always registered first.
 */
public SSHSynergyAuthFactory(boolean require_password) {
    addPublicKeyAuthenticationProvider(new SSHSynergyPublicKeyProvider());
    addPasswordAuthenticationProvider(new SSHSynergyPasswordProvider());
    if (!require_password)
        addKeyboardInteractiveProvider(new SSHSynergyKbiAuthProvider());
    else
        supportedMechanisms.remove("keyboard-interactive");
    }

@Override
public AuthenticationMechanism createInstance(String name, AbstractServerTransport<SshServerContext> transport, AbstractAuthenticationProtocol<SshServerContext> authentication, SshConnection con) throws UnsupportedChannelException {
    // A new auth request while an earlier one is still being checked drops the connection.
    if (SSHAuthCore.authRequestOverlaps(authentication, SynergySshConn.of(con), name)) {
        // Reason code 2 is the SSH protocol-error disconnect. The throw that follows keeps the
        // base factory from building a mechanism for the overlapping request.
        transport.disconnect(2, "Login request sent while another was still being checked");
        throw new UnsupportedChannelException();
        }
    return super.createInstance(name, transport, authentication, con);
    }

@Override
public String[] getRequiredMechanisms(SshConnection con) {
    // Delegates to the shared auth core.
    try {
        String[] r = SSHAuthCore.requiredMechanisms(SynergySshConn.of(con));
        // A null answer from the core becomes an empty array, so callers never receive null.
        return r == null ? new String[0] : r;
    } catch (Throwable t) {
        // Any failure in the core is logged and answered with all three mechanism names rather
        // than failing the request.
        Log.log("SSH_SERVER", 1, t);
        return new String[] {
            "publickey",
            "password",
            "keyboard-interactive"
        };
        }
    }

@Override
public KeyboardInteractiveAuthenticationProvider[] getKeyboardInteractiveProviders(SshConnection con) {
    // Always the same registered provider instances, without per-connection filtering.
    return keyboardInteractiveProviders.toArray(new KeyboardInteractiveAuthenticationProvider[0]);
    }
}
