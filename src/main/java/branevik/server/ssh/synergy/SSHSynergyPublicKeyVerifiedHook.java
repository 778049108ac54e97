package branevik.server.ssh.synergy;

import com.sshtools.common.auth.PublicKeyAuthenticationVerifier;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshPublicKey;
import com.sshtools.synergy.ssh.ConnectionManager;

import branevik.handlers.Log;
import branevik.server.ssh.SSHAuthCore;
import branevik.server.ssh.SshConn;

/**
 * Wraps another PublicKeyAuthenticationVerifier. After the delegate has
 * checked the signature, the key is checked again as a verified key for the
 * current connection and the signature step is completed through SSHAuthCore.
 */
public class SSHSynergyPublicKeyVerifiedHook implements PublicKeyAuthenticationVerifier {

  PublicKeyAuthenticationVerifier delegate = null;

  public SSHSynergyPublicKeyVerifiedHook(PublicKeyAuthenticationVerifier delegate) {
    this.delegate = delegate;
  }

  @Override
  public boolean verifySignature(SshPublicKey key, byte[] signature, byte[] data) throws SshException {
    boolean ok = false;
    try {
      // If the delegate throws, the finally block still runs commit with false, which clears
      // pending state. The exception is still thrown.
      ok = delegate.verifySignature(key, signature, data);
    }
    finally {
      ok = commit(ok, key);
    }
    return ok;
  }

  /**
   * Clears the pending state, then, for a verified signature, authorizes the
   * key for the current connection and finishes the signature step. Any
   * failure refuses the key.
   */
  static boolean commit(boolean ok, SshPublicKey key) {
    // Cleared first on every path, including a failed signature.
    SSHAuthCore.pending.remove();
    if (!ok) {
      return false;
    }
    try {
      final SshConnection con = ConnectionManager.getCurrentConnection();
      if (con == null) {
        Log.log("SSH_SERVER", 0, "Public key signature verified, but the connection it belongs to is unknown. Refused.");
        return false;
      }
      final SshConn conn = SynergySshConn.of(con);
      // The key is checked again with true, meaning the signature is verified. A refusal here
      // overrides the valid signature.
      if (!SSHAuthCore.isAuthorizedKey(new SynergySshKeyView(key), conn, true)) {
        return false;
      }
      return SSHAuthCore.afterSignature(true);
    }
    catch (final Throwable t) {
      // Cleared again so a failing step leaves no pending state behind.
      SSHAuthCore.pending.remove();
      Log.log("SSH_SERVER", 1, t);
      return false;
    }
  }
}
