package com.branevik.client;

import com.sshtools.common.logger.Log;

/**
 * Readies the SSH library once for the clients: its log goes to SFTPSynergyLog, unless the
 * server's own logger was installed first (logger_installed).
 */
public class SFTPSynergyBC {
	public static boolean logger_installed = false;
	static boolean initialized = false;

	public static synchronized void init() {
		if (initialized)
			return;
		initialized = true;
		if (!logger_installed) {
			Log.setDefaultContext(new SFTPSynergyLog());
			logger_installed = true;
		}
	}
}
