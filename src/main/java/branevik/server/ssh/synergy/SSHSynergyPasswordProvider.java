/*
 * Checks and changes passwords for the SSH library by adapting its connection with
 * SynergySshConn.of and delegating to SSHAuthCore. An SSHPasswordChangeRequired from the check
 * becomes the library's PasswordChangeException carrying the same message. Any other runtime
 * failure is logged and treated as a refused password or a failed change.
 */
package branevik.server.ssh.synergy;

import com.sshtools.common.auth.PasswordAuthenticationProvider;
import com.sshtools.common.auth.PasswordChangeException;
import com.sshtools.common.ssh.SshConnection;

import branevik.handlers.Log;
import branevik.server.ssh.SSHAuthCore;
import branevik.server.ssh.SSHPasswordChangeRequired;

import java.io.IOException;

public class SSHSynergyPasswordProvider extends PasswordAuthenticationProvider {

  @Override
  public boolean verifyPassword(SshConnection con, String username, String password) throws PasswordChangeException, IOException {
    try {
      return SSHAuthCore.verifyPassword(SynergySshConn.of(con), username, password);
    }
    catch (final SSHPasswordChangeRequired e) {
      throw new PasswordChangeException(e.getMessage());
    }
    catch (final RuntimeException e) {
      // The log level is 2 when the exception text contains CHALLENGE_OTP in any letter case, and
      // 1 otherwise. Either way the password is refused.
      Log.log("SSH_SERVER", ((e + "").toUpperCase().indexOf("CHALLENGE_OTP") >= 0 ? 2 : 1), e);
      return false;
    }
  }

  @Override
  public boolean changePassword(SshConnection con, String username, String oldpassword, String newpassword) throws PasswordChangeException, IOException {
    try {
      return SSHAuthCore.changePassword(SynergySshConn.of(con), username, oldpassword, newpassword);
    }
    catch (final RuntimeException e) {
      Log.log("SSH_SERVER", 1, e);
      return false;
    }
  }
}
