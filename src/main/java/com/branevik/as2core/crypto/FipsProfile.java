package com.branevik.as2core.crypto;

/**
 * The hook through which a FIPS module, when the server runs in FIPS mode, refuses algorithms and hears
 * which restrictions are in force. Without an installed gate nothing is refused.
 */
public final class FipsProfile {

	/** The FIPS module's answers. */
	public interface Gate {
		/** Null to allow the use `id`, else the refusal text; `about` names what asked. */
		String refusal(String id, String about);

		/** Notes that a restriction named `id` is in force. */
		void inForce(String id, String detail);
	}

	private static volatile Gate gate;

	private FipsProfile() {
	}

	public static void install(Gate g) {
		gate = g;
	}

	/** The refusal text for a use, or null when it is allowed or no gate is installed. */
	public static String refusal(String id, String about) {
		Gate g = gate;
		return g == null ? null : g.refusal(id, about);
	}
}
