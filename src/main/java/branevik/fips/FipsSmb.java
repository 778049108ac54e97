package branevik.fips;

import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsException;

import net.garnolia.client.crypto.ApprovedMode;

/**
 * The SMB library's approved mode, which FipsBoot switches on by name. The library reads it from the module's switch
 * org.bouncycastle.fips.approved_only, which the module's start sets; in it NTLM, MD4, RC4 and the weak Kerberos types are not used.
 */
public final class FipsSmb {
	private FipsSmb() {}

	/** Run once, from FipsBoot.boot, after the module is up. */
	public static void install() {
		if (!Fips.on() || !ApprovedMode.on())
			throw new FipsException("the SMB library is not in approved mode (org.bouncycastle.fips.approved_only is " + System.getProperty("org.bouncycastle.fips.approved_only") + ")");
	}
}
