/*
 * Runs the process-wide setup once: license, library log context, then client initialisation. The
 * synchronized guard makes repeated calls do nothing.
 */
package branevik.server.ssh.synergy;

import com.branevik.client.SFTPSynergyBC;
import com.branevik.license.MaverickSynergy;
import com.sshtools.common.logger.Log;

public class SSHSynergyGlobal {

	static boolean initialized = false;

	public static synchronized void init() {
		if (initialized) {
			return;
		}
		initialized = true;
		MaverickSynergy.initLicense();
		Log.setDefaultContext(new SSHSynergyLog());
		// The flag is set before SFTPSynergyBC.init runs, so that call sees the logger as already
		// installed.
		SFTPSynergyBC.logger_installed = true;
		SFTPSynergyBC.init();
	}
}
