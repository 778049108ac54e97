package branevik.fips;

import com.branevik.utils.fips.Fips;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/**
 * MD5 for the SSH library in FIPS mode, where the module has none: the library names it for what is no security function (a key's
 * old fingerprint). It is this program's own MD5, never the module's.
 */
public class FipsSynergyMd5 extends Provider {

	public FipsSynergyMd5() {
		super("FipsSynergyMd5", "27", "MD5 of this program's own for the SSH library in FIPS mode");
		putService(new Provider.Service(this, "MessageDigest", "MD5", Fips.Md5.class.getName(), null, null) {
			@Override
			public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
				return new Fips.Md5();
			}
		});
	}
}
