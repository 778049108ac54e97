package branevik.server.ssh.synergy;

import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.sftp.SftpOperationWrapper;
import com.sshtools.common.sftp.SftpSubsystem;
import com.sshtools.common.ssh.Context;
import com.sshtools.common.ssh.SessionChannel;

import java.io.IOException;

/**
 * The SFTP subsystem over the connection's SSHSynergyFileFactory.
 */
public class SSHSynergySftpSubsystem extends SftpSubsystem {
	/** Set on the thread that closes the files still open when the session ends. */
	public static ThreadLocal<Boolean> tearing_down = new ThreadLocal<Boolean>();

	@Override
	public void init(SessionChannel session, Context context) throws IOException, PermissionDeniedException {
		super.init(session, context);
		// The library looks for the operation hooks on the policy's caching wrapper, which has
		// none: the cached factory itself is added.
		Object ff = session.getConnection().getProperty(SSHSynergyFileFactory.CACHED_FILE_FACTORY);
		if (ff instanceof SftpOperationWrapper)
			addWrapper((SftpOperationWrapper) ff);
	}

	@Override
	protected void cleanupSubsystem() {
		tearing_down.set(Boolean.TRUE);
		try {
			super.cleanupSubsystem();
		} finally {
			tearing_down.remove();
		}
	}
}
