/*
 * Decides from the connection and the headers alone whether a partner may send its body, and
 * answers REFUSED, OPEN or STRONG. The checks run in order: the ports, the IP allow list, the
 * Basic login, then the TLS pins. The first check that fails refuses. STRONG means at least one
 * check that identifies the sender passed. Only a failed Basic login is reported to the throttle.
 */
package branevik.server.as2v2;

import com.branevik.as2core.server.Exchange;
import com.branevik.as2core.server.PreBodyAuth;
import com.branevik.as2core.server.Resolution;

import branevik.handlers.Common;
import branevik.server.As2V2Exchange;

import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.SSLSocket;

/**
 * The partner's checks before the body is read: the ports it may use, its IP allow list, its
 * Basic login (a PBKDF2 verifier) and its TLS client certificate pins. A failed login counts
 * toward the address's throttle block.
 */
public class As2V2PreBodyAuth implements PreBodyAuth {

	final As2V2Service svc;

	public As2V2PreBodyAuth(As2V2Service svc) {
		this.svc = svc;
	}

	public Gate admit(Exchange ex, Resolution r) {
		// A missing resolution or partner is refused.
		if (r == null || r.partner() == null)
			return Gate.REFUSED;
		As2V2Registry.Partner p = svc.registry().partner(r.partner().id());
		// A partner the registry does not list passes OPEN, without any of these checks.
		if (p == null)
			return Gate.OPEN;
		String ip = ex.remoteAddress();
		As2V2Exchange x = ex instanceof As2V2Exchange ? (As2V2Exchange) ex : null;
		// The port check applies only to an As2V2Exchange and only when the list is not empty.
		if (x != null && p.allowed_ports.size() > 0 && p.allowed_ports.indexOf(As2V2Registry.portScope(x.session().server_item)) < 0) {
			As2V2Log.log(1, "partner " + p.id + " may not send on this port");
			return Gate.REFUSED;
		}
		boolean strong = false;
		if (p.ip_allow.size() > 0) {
			// A non-empty answer from check_ip refuses the address.
			if (!Common.check_ip(p.ip_allow, ip).equals("")) {
				As2V2Log.log(1, "partner " + p.id + " is not allowed from " + ip);
				return Gate.REFUSED;
			}
			// A list that has an entry taking every address does not make the result strong.
			strong |= !anyAllowsAll(p.ip_allow);
		}
		if (p.basic_user != null && !p.basic_user.equals("")) {
			String auth = ex.headers().get("Authorization");
			String user = null, pass = null;
			try {
				// The "Basic " prefix is compared case-insensitively. A decoding error or a
				// missing colon throws, the catch swallows it, and user stays null, which counts
				// as a failed login.
				if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
					String up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), "UTF8");
					user = up.substring(0, up.indexOf(':'));
					pass = up.substring(up.indexOf(':') + 1);
				}
			} catch (Exception e) {
			}
			// A wrong user gives FALSE without hashing. A null from verifyPassword, meaning the
			// verifier can't be read, also refuses.
			Boolean ok = user != null && user.equals(p.basic_user) ? verifyPassword(pass, p.basic_verifier) : Boolean.FALSE;
			if (ok == null || !ok.booleanValue()) {
				svc.throttle().failed(ip);
				As2V2Log.log(1, "partner " + p.id + ": the Basic login from " + ip + " failed");
				return Gate.REFUSED;
			}
			strong = true;
		}
		if (p.tls_pins.size() > 0) {
			// Without an As2V2Exchange there is no pin, so the partner is refused whenever pins
			// are set.
			String pin = x == null ? null : clientPin(x);
			if (pin == null || p.tls_pins.indexOf(pin) < 0) {
				As2V2Log.log(1, "partner " + p.id + ": the TLS client certificate from " + ip + " is not pinned");
				return Gate.REFUSED;
			}
			strong = true;
		}
		return strong ? Gate.STRONG : Gate.OPEN;
	}

	/** The SHA-256 of the client's TLS certificate in lower-case hex, or null. */
	static String clientPin(As2V2Exchange x) {
		try {
			if (!(x.session().sock instanceof SSLSocket))
				return null;
			// The first peer certificate is the client's own. When the client sent none,
			// getPeerCertificates throws and this returns null.
			Certificate[] c = ((SSLSocket) x.session().sock).getSession().getPeerCertificates();
			return As2V2Keys.sha256Hex(c[0].getEncoded());
		} catch (Exception e) {
			return null;
		}
	}

	/** Whether the password matches the PBKDF2SHA256:rounds:salt:hash verifier; null when it can't be told. */
	public static Boolean verifyPassword(String password, String verifier) {
		try {
			if (password == null || verifier == null || !verifier.startsWith("PBKDF2SHA256:"))
				return Boolean.FALSE;
			// The fields are f[1] the rounds, f[2] the base64 salt and f[3] the base64 hash. The
			// key length in bits is the hash length times 8, so a 32-byte hash asks for 256 bits.
			String[] f = verifier.split(":");
			byte[] salt = Base64.getDecoder().decode(f[2]);
			byte[] want = Base64.getDecoder().decode(f[3]);
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, Integer.parseInt(f[1]), want.length * 8);
			byte[] got = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			spec.clearPassword();
			// Compares in constant time.
			return MessageDigest.isEqual(want, got);
		} catch (Exception e) {
			// A malformed verifier, such as too few fields, bad base64 or a bad number, gives
			// null, not false.
			return null;
		}
	}

	/** Whether an allow entry of the list takes every address. */
	public static boolean anyAllowsAll(Vector ip_allow) {
		for (int x = 0; x < ip_allow.size(); x++) {
			Properties ip = (Properties) ip_allow.elementAt(x);
			// Only type A entries count, and a missing type is taken as A.
			if (!ip.getProperty("type", "A").equalsIgnoreCase("A"))
				continue;
			byte[] a = As2V2Registry.ipLiteral(ip.getProperty("start_ip", ""));
			byte[] b = As2V2Registry.ipLiteral(ip.getProperty("stop_ip", ""));
			if (a == null || b == null)
				continue;
			boolean all = true;
			for (int y = 0; y < a.length; y++)
				all &= a[y] == 0;
			for (int y = 0; y < b.length; y++)
				all &= b[y] == (byte) 0xff;
			if (all)
				return true;
		}
		return false;
	}
}
