package branevik.fips;

import com.branevik.client.MD5Calculator;
import com.branevik.utils.fips.Fips;

import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.server.ServerStatus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which checksum algorithm the server answers with, and the log line that a client was given MD5 in FIPS mode.
 */
public class FipsChecksums {

	/** One line per client per day; cleared wholesale past this size. */
	final static ConcurrentHashMap<String, String> said = new ConcurrentHashMap<>();

	private FipsChecksums() {}

	/** True when the session's X-CrushMFT-Checksum header announces SHA-256. */
	public static boolean announced(SessionCrush s) {
		if (s == null || s.user_info == null)
			return false;
		// The header key is lowercased to match the stored "header_" name. The value is uppercased
		// and searched, so "sha-256" anywhere in it counts.
		return s.user_info.getProperty("header_" + "X-CrushMFT-Checksum".toLowerCase(Locale.ROOT), "").toUpperCase(Locale.ROOT).indexOf("SHA-256") >= 0;
	}

	/**
	 * True for a CrushClient user agent that did not announce SHA-256.
	 */
	public static boolean olderClient(SessionCrush s) {
		if (s == null || s.user_info == null)
			return false;
		if (announced(s))
			return false;
		// A case-sensitive prefix match on the user agent.
		return s.user_info.getProperty("header_user-agent", "").startsWith("CrushClient");
	}

	/** The algorithm the server answers for data-transfer checksums (hash_algorithm unless FIPS overrides it). */
	public static String transferAlgorithm(SessionCrush s) {
		String stored = ServerStatus.SG("hash_algorithm");
		if (!Fips.on())
			return stored;
		// Even in FIPS mode an older CrushClient gets MD5, and legacy records it.
		if (olderClient(s)) {
			legacy(s, null, "the checksum of its uploads and downloads");
			return "MD5";
		}
		return Fips.checksumAlgorithm(stored);
	}

	/** A transfer-path MD5Calculator; in FIPS mode the module computes the checksum. */
	public static MD5Calculator calculator(SessionCrush s, boolean native_exec, boolean enabled) throws Exception {
		if (!Fips.on())
			return new MD5Calculator(native_exec, ServerStatus.SG("hash_algorithm"), enabled);
		// native_exec only adds a note; the calculator below always gets false or the module's
		// MD5.
		if (native_exec)
			Fips.inForce("checksum.algorithm", "md5sum_native_exec is on: the operating system's md5sum is not run, the module computes the checksum");
		String a = transferAlgorithm(s);
		if (a.equals("MD5"))
			return new MD5Calculator(Fips.md5(), enabled);
		return new MD5Calculator(false, a, enabled);
	}

	/**
	 * The chunk-list algorithm: SHA-256 in FIPS mode when the request or the session asks for it, MD5 otherwise.
	 */
	public static String chunkAlgorithm(Properties request, SessionCrush s) {
		if (!Fips.on())
			return "MD5";
		// Unlike the header, the request value must be exactly SHA-256, trimmed, in any case.
		if ((request != null && request.getProperty("checksum", "").trim().equalsIgnoreCase("SHA-256")) || announced(s))
			return "SHA-256";
		legacy(s, request, "getMd5s, the chunk list a resume compares");
		return "MD5";
	}

	/** Notes that a client got an MD5 checksum in FIPS mode, logging it once per client per day. */
	public static void legacy(SessionCrush s, Properties request, String what) {
		if (!Fips.on())
			return;
		String who = who(s, request);
		// The in-force note is made on every call; only the log line below is limited.
		Fips.inForce("checksum.md5", who + ": " + what);
		// Once per client per day.
		String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		String key = who + "|" + what;
		if (day.equals(said.get(key)))
			return;
		// The map is cleared wholesale past 10000 keys, so clients already logged today may be
		// logged a second time.
		if (said.size() > 10000)
			said.clear();
		said.put(key, day);
		Log.log("SERVER", 0, "FIPS mode: " + who + " asked for an MD5 checksum (" + what + "): answered with CrushMFT's own MD5, a checksum of data TLS or SSH already protects, not a security function. A current client of CrushMFT's uses SHA-256 (said once a day per client).");
	}

	static String who(SessionCrush s, Properties request) {
		if (s != null && s.user_info != null) {
			String ua = s.user_info.getProperty("header_user-agent", "");
			// The key includes this text, so one user with a different user agent or IP is logged
			// separately.
			return "the client " + s.uiSG("user_name") + " from " + s.uiSG("user_ip") + (ua.equals("") ? " (" + s.uiSG("user_protocol") + ")" : " (" + ua + ")");
		}
		if (request != null && !request.getProperty("user_ip", "").equals(""))
			return "a client from " + request.getProperty("user_ip");
		return "a client";
	}
}
