package branevik.fips;

import com.branevik.as2core.crypto.FipsProfile;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsException;

/**
 * Installs a gate into AS2's FipsProfile that answers refusals and in-force notes through the server's Fips module.
 */
public final class FipsAs2 {
	private FipsAs2() {}

	/** Run once, from FipsBoot.boot, after the module is up. */
	public static void install() {
		FipsProfile.install(new FipsProfile.Gate() {
			public String refusal(String id, String about) {
				try {
					Fips.refuse(id, about);
					// A return from Fips.refuse means no refusal, so the gate gets null; a
					// FipsException's message becomes the refusal text.
					return null;
				} catch (FipsException e) {
					return e.getMessage();
				}
			}

			public void inForce(String id, String detail) {
				Fips.inForce(id, detail);
			}
		});
	}
}
