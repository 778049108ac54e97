package com.branevik.utils.fips.bc;

import com.branevik.utils.fips.FipsModule;

import org.bouncycastle.crypto.KDFCalculator;
import org.bouncycastle.crypto.fips.FipsKDF;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;

import java.security.Provider;

/**
 * The bridge to the Bouncy Castle FIPS module, built against its jars into CrushFipsBc.jar, the one jar of the FIPS pack that is
 * this program's own. Fips loads it, with the module, in the pack's class loader; nothing on the program's class path sees it.
 */
public class BcFipsModule implements FipsModule {

	final Provider provider = new BouncyCastleFipsProvider();

	public Provider provider() {
		return provider;
	}

	/** SP 800-135's SNMP key derivation: SHA-1 over the password expanded to 2^20 bytes, bound to the engine ID. */
	public byte[] snmpKey(byte[] password, byte[] engine) {
		KDFCalculator<FipsKDF.SNMPParameters> kdf = new FipsKDF.SNMPOperatorFactory().createKDFCalculator(FipsKDF.SNMP.withPassword(password).using(engine));
		byte[] key = new byte[20];
		kdf.generateBytes(key);
		return key;
	}
}
