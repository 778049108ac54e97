package branevik.handlers;

import branevik.server.ServerStatus;

import java.util.Properties;
import java.util.Vector;

/**
 * What two factor protection a user is offered or required to use, and which methods they have.
 */
public class TwoFactorMode {
	// no two factor asked for
	public static final String OFF = "off";
	// offered, not required
	public static final String OFFERED = "offered";
	// the admin is making it required, now or at a deadline
	public static final String REQUIRED = "required";

	/**
	 * Whether two factor logins are switched on for the server.
	 */
	public static boolean serverOn() {
		// Stays false until ServerStatus exists, so code running before startup sees two factor as
		// off.
		return ServerStatus.thisObj != null && ServerStatus.BG("otp_validated_logins");
	}

	/**
	 * Whether the legacy web customization twofactor_force_google_enrollment is set to true.
	 */
	public static boolean legacyForce(Properties u) {
		Vector v = u == null ? null : (Vector)u.get("web_customizations");
		for (int x = 0; v != null && x < v.size(); x++) {
			Object o = v.elementAt(x);
			if (o instanceof Properties) {
				Properties p = (Properties)o;
				if (p.getProperty("key", "").equals("twofactor_force_google_enrollment") && p.getProperty("value", "").equals("true"))
					return true;
			}
		}
		return false;
	}

	/**
	 * Required with otp_auth=true or the legacy force, off with twofactor_offer=false, offered otherwise.
	 */
	public static String mode(Properties u) {
		if (u == null) return OFF;
		// Required takes precedence over twofactor_offer=false.
		if (u.getProperty("otp_auth", "").equals("true") || legacyForce(u)) return REQUIRED;
		if (u.getProperty("twofactor_offer", "").equals("false")) return OFF;
		return OFFERED;
	}

	/**
	 * The otp_auth_from deadline (yyyy-MM-dd, strict), or 0 when unset or unparsable.
	 */
	public static long requiredFrom(Properties u) {
		String d = u == null ? "" : u.getProperty("otp_auth_from", "").trim();
		if (d.equals("")) return 0;
		try {
			java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd");
			// Strict parsing rejects impossible days instead of rolling them over, which yields 0.
			f.setLenient(false);
			// The deadline is midnight at the start of that day in the JVM default time zone.
			return f.parse(d).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Required, and the deadline is unset or reached.
	 */
	public static boolean required(Properties u) {
		if (!mode(u).equals(REQUIRED)) return false;
		long from = requiredFrom(u);
		// An unset or unparsable deadline is 0, so the requirement applies at once.
		return from == 0 || System.currentTimeMillis() >= from;
	}

	/**
	 * Required with a future deadline
	 */
	public static boolean requiredLater(Properties u) {
		return mode(u).equals(REQUIRED) && requiredFrom(u) > System.currentTimeMillis();
	}

	/**
	 * Whether the method is allowed for this user.
	 */
	public static boolean methodAllowed(Properties u, String method) {
		// This applies only with the legacy force, no method list, and otp_auth not true.
		if (u != null && u.getProperty("twofactor_methods", "").trim().equals("") && legacyForce(u) && !u.getProperty("otp_auth", "").equals("true")) {
			// legacy force without a method list: everything but sent codes
			return !method.equals("code");
		}
		return Passkeys.methodAllowed(u, method);
	}

	/**
	 * Whether the user may add a method of this kind: server switch, mode and allowed methods.
	 */
	public static boolean mayAdd(Properties u, String kind) {
		// A null user, the server switch off, or mode OFF all mean nothing can be added.
		if (u == null || !serverOn() || mode(u).equals(OFF)) return false;
		if (kind.equals("passkey") && !Passkeys.serverAllows()) return false;
		return methodAllowed(u, kind);
	}

	// Has something usable
	public static boolean hasPasskey(Properties u) {
		return Passkeys.has(u) && methodAllowed(u, "passkey");
	}
	public static boolean hasApp(Properties u) {
		return !Passkeys.totpSecret(u).equals("") && methodAllowed(u, "app");
	}
	public static boolean canGetCode(Properties u) {
		return u != null && methodAllowed(u, "code") && !SecondFactorCodes.channel(u).equals("");
	}

	/**
	 * Whether the user has a usable method other than the given kind.
	 */
	public static boolean canGiveWithout(Properties u, String kind) {
		// For example, removing the app is allowed when a usable passkey or code channel remains.
		if (!kind.equals("passkey") && hasPasskey(u)) return true;
		if (!kind.equals("app") && hasApp(u)) return true;
		if (!kind.equals("code") && canGetCode(u)) return true;
		return false;
	}

	/**
	 * Whether the user has no usable method at all.
	 */
	public static boolean nothingToGive(Properties u) {
		return !hasPasskey(u) && !hasApp(u) && !canGetCode(u);
	}

	/**
	 * Whether two factor applies to this protocol: on unless otp_auth_<protocol> is false; the legacy force covers http protocols only.
	 */
	public static boolean appliesTo(Properties u, String protocol) {
		// Lowercased so any protocol casing maps to one key. A null protocol gives the key
		// "otp_auth_".
		protocol = protocol == null ? "" : protocol.toLowerCase();
		if (u == null) return false;
		// The legacy force covers every protocol starting with "http", https included.
		if (legacyForce(u) && !u.getProperty("otp_auth", "").equals("true")) return protocol.startsWith("http");
		// A missing key defaults to true, so two factor applies unless it is switched off per
		// protocol.
		return u.getProperty("otp_auth_" + protocol, "true").equals("true");
	}

	/**
	 * Whether the user may set up an app or a passkey.
	 */
	public static boolean maySetUp(Properties u) {
		return mayAdd(u, "app") || mayAdd(u, "passkey");
	}
}
