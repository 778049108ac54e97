/*
 * Supplies the SFTP layer with a per-connection file factory that wraps a ServerSessionSSH bridge
 * and hands out SSHSynergyFile objects. The library calls getFileFactory to build a configured
 * instance for each connection. onBeginOperation and onEndOperation bracket each SFTP operation
 * and store its kind in thread-local state, which getFile and the static helpers read, so the two
 * calls must pair on the same thread.
 */
package branevik.server.ssh.synergy;

import com.sshtools.common.files.AbstractFileFactory;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.policy.FileFactory;
import com.sshtools.common.sftp.SftpOperationWrapper;
import com.sshtools.common.sftp.SftpSubsystemOperation;
import com.sshtools.common.ssh.SessionChannel;
import com.sshtools.common.ssh.SshConnection;

import branevik.handlers.Log;
import branevik.server.ServerSessionSSH;

import java.io.IOException;

public class SSHSynergyFileFactory implements FileFactory, AbstractFileFactory<SSHSynergyFile>, SftpOperationWrapper {

	public static final String CACHED_FILE_FACTORY = "cachedFileFactory"; //$NON-NLS-1$
	/** Connection property holding the protocol for this connection. */
	public static final String PROTOCOL = "crush_ssh_protocol"; //$NON-NLS-1$

	/** Bridge to the rest of BraneVik, one per connection. */
	public ServerSessionSSH core = null;
	/**
	 * The connection constructor overwrites this default, so it only stays in effect for the
	 * no-argument constructor.
	 */
	String protocol = "sftp"; //$NON-NLS-1$

	/** Per-thread SFTP operation state. */
	static ThreadLocal current_op = new ThreadLocal();

	/** State for the SFTP operation running in a given thread. */
	static class OpState {
		SftpSubsystemOperation op = null;
		/** Number of files seen so far. */
		int files = 0;
		boolean mkdir_probed = false;

		OpState(SftpSubsystemOperation op) {
			this.op = op;
		}
	}

	public SSHSynergyFileFactory() {
		super();
	}

	SSHSynergyFileFactory(SshConnection con, String protocol) throws IOException {
		this.protocol = protocol;
		core = new ServerSessionSSH();
		core.init(SynergySshConn.of(con), protocol);
	}

	@Override
	public AbstractFileFactory<?> getFileFactory(SshConnection con) throws IOException, PermissionDeniedException {
		Object p = con.getProperty(PROTOCOL);
		// A missing protocol property falls back to sftp. IOException passes through unchanged;
		// any other failure, errors included, is logged and becomes a PermissionDeniedException
		// carrying its message, or toString when the message is null.
		try {
			return new SSHSynergyFileFactory(con, (null == p) ? "sftp" : p.toString()); //$NON-NLS-1$
		} catch (IOException e) {
			throw e;
		} catch (Throwable t) {
			// Log it ourselves, then report it as a permission failure
			Log.log("SSH_SERVER", 1, t); //$NON-NLS-1$
			throw new PermissionDeniedException((null == t.getMessage()) ? t.toString() : t.getMessage(), t);
		}
	}

	@Override
	public SSHSynergyFile getFile(String path) throws PermissionDeniedException, IOException {
		OpState s = (OpState) current_op.get();
		boolean rename_target = false;
		// During a rename, each getFile call on this thread bumps the counter and only the second
		// one is flagged as the target: for a to b, getFile(a) makes files 1 (false), getFile(b)
		// makes files 2 (true), and a third call would get false.
		if (null != s && s.op == SftpSubsystemOperation.RENAME_FILE) {
			rename_target = (++s.files == 2);
		}
		return new SSHSynergyFile(this, path, rename_target);
	}

	@Override
	public SSHSynergyFile getDefaultPath() throws PermissionDeniedException, IOException {
		try {
			return new SSHSynergyFile(this, core.getDefaultPath(), false);
		} catch (Throwable t) {
			SSHSynergyTypes.rethrow(t);
			return null;	// -- Never get here --
		}
	}

	@Override
	public void onBeginOperation(SessionChannel session, SftpSubsystemOperation op) {
		// A new state replaces any earlier one, so the file count restarts at zero for every
		// operation.
		current_op.set(new OpState(op));
		if (null != core) {
			core.Tin();
		}
	}

	@Override
	public void onEndOperation(SessionChannel session, SftpSubsystemOperation op) {
		// Removing the entry keeps a reused worker thread from carrying this operation's kind and
		// count into the next one.
		current_op.remove();
		if (null != core) {
			core.Tout();
		}
	}

	static OpState op() {
		return ((OpState) current_op.get());
	}

	/**
	 * False outside any operation, since op() then returns null.
	 */
	static boolean inOp(SftpSubsystemOperation op) {
		OpState s = op();
		return (null != s && s.op == op);
	}

}
