package com.branevik.utils.fips;

import java.security.Provider;

/**
 * The validated module as this program sees it. Implemented by com.branevik.utils.fips.bc.BcFipsModule in the bridge jar
 * CrushFipsBc.jar, which Fips loads from the FIPS pack in the pack's own class loader.
 *
 * A default method is one an older bridge lacks: it refuses, and -FIPS_CHECK names it.
 */
public interface FipsModule {

	/** The module's JCA provider, in approved-only mode once FIPS mode runs. */
	Provider provider();

	/** The SNMPv3 localized key (SHA-1, the KDF of SP 800-135) of a USM password for an engine ID. */
	default byte[] snmpKey(byte[] password, byte[] engine) {
		throw new FipsException("snmp.auth", "FIPS mode: the bridge CrushFipsBc.jar in the FIPS pack is older than this program and has no SNMP key derivation: unpack the pack of this version.");
	}
}
