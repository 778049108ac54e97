/*
 * Serves keyboard-interactive login in one of two modes, chosen per exchange in init: an OTP/MFA
 * challenge when SSHAuthCore.otpInit returns prompts, otherwise a
 * PasswordKeyboardInteractiveProvider backed by SSHSynergyPasswordProvider. init has to run before
 * setResponse and hasAuthenticated, because it sets the session, the mode flag and the delegate
 * that they read.
 */
package branevik.server.ssh.synergy;

import com.sshtools.common.auth.KeyboardInteractiveProvider;
import com.sshtools.common.auth.PasswordAuthenticationProvider;
import com.sshtools.common.auth.PasswordKeyboardInteractiveProvider;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh2.KBIPrompt;

import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.server.ssh.SSHAuthCore;
import branevik.server.ssh.SSHCrushAuthentication8;
import branevik.server.ssh.SshConn;

import java.util.Collection;

/**
 * Keyboard-interactive provider: asks for an OTP/MFA challenge when one is
 * pending for the session, otherwise delegates to a password based
 * keyboard-interactive provider.
 */
public class SSHSynergyOtpKbiProvider implements KeyboardInteractiveProvider {

  SshConn conn = null;
  SshConnection con = null;
  SessionCrush thisSession = null;
  boolean authenticated = false;
  boolean otpMode = false;
  /**
   * Created by init in password mode only; it stays null in OTP mode and after the fallback path.
   */
  PasswordKeyboardInteractiveProvider password_kbi = null;

  public SSHSynergyOtpKbiProvider(SshConn conn, SshConnection con) {
    this.conn = conn;
    this.con = con;
  }

  @Override
  public KBIPrompt[] init(SshConnection c) {
    try {
      thisSession = SSHCrushAuthentication8.getSession(conn);
      final SSHAuthCore.Prompt[] otp_prompt = SSHAuthCore.otpInit(conn);
      if (otp_prompt != null) {
        otpMode = true;
        return SSHSynergyKbiProvider.toKBI(otp_prompt);
      }
      otpMode = false;
      password_kbi = new PasswordKeyboardInteractiveProvider(new PasswordAuthenticationProvider[] {new SSHSynergyPasswordProvider()}, con);
      final KBIPrompt[] p = password_kbi.init(c);
      if (p != null && p.length > 0) {
        return p;
      }
    }
    catch (final Throwable t) {
      Log.log("SSH_SERVER", 1, t);
    }
    // Reached when the password delegate gives no prompts or anything above throws. The mode is
    // OTP but the session is null, so setResponse returns false for any answer.
    otpMode = true;
    thisSession = null;
    password_kbi = null;
    return new KBIPrompt[] {new KBIPrompt("Enter OTP/MFA challenge:", true)};

  }

  @Override
  public boolean setResponse(final String[] answers, final Collection<KBIPrompt> additional) {
    boolean result = false;
    try {
      // Only the OTP path sets this flag, so after one successful OTP check every later response
      // is accepted without a new check.
      if (authenticated) {
        return true;
      }
      if (!otpMode) {
        result = password_kbi.setResponse(answers, additional);
        // On a failed password attempt whose instruction is "Sorry, try again", prompts the
        // delegate added to additional are dropped.
        if (!password_kbi.hasAuthenticated() && "Sorry, try again".equals(password_kbi.getInstruction())) {
          additional.clear();
        }
      }
      else {
        if (thisSession == null) {
          return false;
        }
        authenticated = SSHAuthCore.otpCheck(conn, thisSession, answers);
        result = authenticated;
      }
    }
    catch (final Throwable t) {
      Log.log("SSH_SERVER", 1, t);
      result = false;
    }
    return result;
  }

  @Override
  public boolean hasAuthenticated() {
    if (authenticated) return true;
    if (!otpMode && password_kbi != null) return password_kbi.hasAuthenticated();
    return false;
  }

  /**
   * Reports "password" only after authentication has succeeded in either mode, and an empty name
   * before that.
   */
  @Override
  public String getName() {
    final boolean h = this.hasAuthenticated();
    if (h) return "password";
    return "";
  }

  @Override
  public String getInstruction() {
    return "";
  }

}
