package com.branevik.license;

/**
 * The licence of the SSH library. The served Maverick Synergy (3.1.1, LGPL) takes no licence key,
 * so there is nothing to install.
 */
public class MaverickSynergy {
	public static void initLicense() {
	}
}
