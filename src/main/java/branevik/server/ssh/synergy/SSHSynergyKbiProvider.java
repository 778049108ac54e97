/*
 * Adapts SSHKbiPassword to the library's keyboard-interactive interface for one connection and
 * converts SSHAuthCore prompts to KBIPrompt objects. init supplies the first prompts, and each
 * setResponse feeds answers back and may queue more. hasAuthenticated and getName report the
 * outcome that setResponse records.
 */
package branevik.server.ssh.synergy;

import com.sshtools.common.auth.KeyboardInteractiveProvider;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh2.KBIPrompt;

import branevik.handlers.Log;
import branevik.server.ssh.SSHAuthCore;
import branevik.server.ssh.SSHKbiPassword;
import branevik.server.ssh.SshConn;

import java.util.Collection;

public class SSHSynergyKbiProvider implements KeyboardInteractiveProvider {

	SshConn conn = null;
	SSHKbiPassword kbi = new SSHKbiPassword();
	boolean authenticated = false;
	/**
	 * Counts alternate-prompt offers, which are limited to one.
	 */
	int rounds = 0;

	public SSHSynergyKbiProvider(SshConn conn) {
		this.conn = conn;
	}

	@Override
	public KBIPrompt[] init(SshConnection con) {
		try {
			SSHAuthCore.Prompt[] p = kbi.init(conn);
			if (null != p && p.length > 0) {
				return toKBI(p);
			}
		} catch (Throwable t) {
			Log.log("SSH_SERVER", 1, t); //$NON-NLS-1$
		}
		// Reached when kbi.init returns no prompts or throws, so the client always gets at least a
		// non-echoed Password: prompt.
		return new KBIPrompt[] { new KBIPrompt("Password:", false) }; //$NON-NLS-1$
	}

	@Override
	public boolean setResponse(String[] answers, Collection<KBIPrompt> additional) {
		try {
			if (null == answers) {
				answers = new String[0];
			}
			// Read before kbi.setResponse so it reflects the state before these answers; the round
			// counts as a password round only if last_action was still unset.
			boolean password_round = (null == conn.getProperty("last_action")); //$NON-NLS-1$
			SSHAuthCore.Prompt[] more = kbi.setResponse(conn, answers);
			// Further prompts keep the exchange going: they are queued and true is returned
			// without checking authentication.
			if (!(null == more || more.length == 0)) {
				add(more, additional);
				return true;
			}
			if (kbi.hasAuthenticated(conn)) {
				authenticated = true;
				return true;
			}
			// After a failed password round, offer the alternate prompt once.
			if (password_round && null != conn.getProperty("last_action") && null != conn.getProperty("alternate_prompt")) { //$NON-NLS-1$ //$NON-NLS-2$
				// The first such failure adds the alternate prompts while still returning false; a
				// later failure falls through to a plain false.
				if (++rounds <= 1) {
					add((SSHAuthCore.Prompt[]) conn.getProperty("alternate_prompt"), additional); //$NON-NLS-1$
					return false;
				}
			}
		} catch (Throwable t) {
			// Any exception is logged and ends as a plain false.
			Log.log("SSH_SERVER", 1, t); //$NON-NLS-1$
		}
		return false;
	}

	@Override
	public boolean hasAuthenticated() {
		return authenticated;
	}

	@Override
	public String getName() {
		// Returns an empty name until authentication succeeds, then password.
		return (authenticated ? "password" : ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String getInstruction() {
		return ""; //$NON-NLS-1$
	}

	static KBIPrompt[] toKBI(SSHAuthCore.Prompt[] p) {
		KBIPrompt[] kbi = new KBIPrompt[p.length];
		for (int x = 0; x < p.length; x++) {
			kbi[x] = new KBIPrompt(p[x].text, p[x].echo);
		}
		return kbi;
	}

	static void add(SSHAuthCore.Prompt[] p, Collection<KBIPrompt> additional) {
		for (int x = 0; x < p.length; x++) {
			additional.add(new KBIPrompt(p[x].text, p[x].echo));
		}
	}
}
