/*
 * Answers the SSH library's public key queries by wrapping the key in SynergySshKeyView and the
 * connection with SynergySshConn.of before asking SSHAuthCore. isAuthorizedKey and checkKey give
 * the same answer. A runtime failure during the check is logged and counts as an unauthorized key.
 */
package branevik.server.ssh.synergy;

import com.sshtools.common.auth.AbstractPublicKeyAuthenticationProvider;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.publickey.SshPublicKeyFile;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshPublicKey;

import branevik.handlers.Log;
import branevik.server.ssh.SSHAuthCore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Public key provider that delegates key checks to SSHAuthCore; it lists no
 * keys and ignores add and remove requests.
 */
public class SSHSynergyPublicKeyProvider extends AbstractPublicKeyAuthenticationProvider {

  @Override
  public boolean isAuthorizedKey(SshPublicKey key, SshConnection con) throws IOException {
    return checkKey(key, con);
  }

  @Override
  public boolean checkKey(SshPublicKey key, SshConnection con) throws IOException {
    try {
      // The last argument is false here. SSHSynergyPublicKeyVerifiedHook makes the same call with
      // true once a signature has been verified.
      return SSHAuthCore.isAuthorizedKey(new SynergySshKeyView(key), SynergySshConn.of(con), false);
    }
    catch (final RuntimeException e) {
      Log.log("SSH_SERVER", 1, e);
      return false;
    }
  }

  @Override
  public Iterator<SshPublicKeyFile> getKeys(SshConnection con) throws PermissionDeniedException, IOException {
    // Returns a new empty iterator, so no key files are listed for any connection.
    return new ArrayList<SshPublicKeyFile>().iterator();
  }

  /**
   * Has no body, so remove and add requests from the library have no effect here.
   */
  @Override
  public void remove(SshPublicKey key, SshConnection con) throws IOException, PermissionDeniedException, SshException {
  }

  @Override
  public void add(SshPublicKey key, String comment, SshConnection con) throws IOException, PermissionDeniedException, SshException {
  }
}
