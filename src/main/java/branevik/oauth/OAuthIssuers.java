package branevik.oauth;

import com.branevik.client.CertPinException;
import com.branevik.client.CertPinStore;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import branevik.api.ApiEvents;
import branevik.server.GatewayOidc;
import branevik.server.OAuthServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * JWT assertions from outside issuers, checked against a client's federated
 * rows, and the fetch of those issuers' keys: from the row's jwks_uri, or
 * through the issuer's discovery document when the row names none.
 */
public class OAuthIssuers {
	/**
	 * 16384 characters is the 16 KB named in the refusal.
	 */
	static final int MOST_JWT = 16384;
	/**
	 * 262144 bytes is the 256 KB named in the refusals.
	 */
	static final int MOST_READ = 262144;
	static final int CONNECT_MS = 5000;
	static final int READ_MS = 5000;
	// the whole fetch, from connect to the last byte of the answer
	static int WHOLE_MS = 10000;

	// a wait for a running fetch lasts the whole-fetch time and this much more
	static final long WAIT_MORE_MS = 2000;

	// the callers that may wait for one issuer's fetch at once
	static int MOST_WAITING = 32;

	static final long KEEP_MS = 60 * 60 * 1000; // a row's keys are kept this long, then fetched again on an assertion
	static final long AGAIN_MS = 1000 * 60;     // at most one fetch per issuer per this long
	static final long SLACK_S = 60;             // exp, iat and nbf are judged this many seconds off
	/**
	 * 86400 seconds, the 24 hours named in the refusal.
	 */
	static final long MOST_LIFE_S = 60 * 60 * 24;

	static final String DISCOVERY = "/.well-known/openid-configuration";
	static final String PIN_SCOPE = "oauth";
	static final Pattern MEDIA_TYPE = Pattern.compile("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+");
	static final Pattern IPV4 = Pattern.compile("[0-9]{1,3}(\\.[0-9]{1,3}){3}");

	// the clock every check reads
	static LongSupplier clock = System::currentTimeMillis;

	// the fetch of an address; fetch() unless replaced
	interface Fetcher { Fetched fetch(String address) throws Exception; }
	/**
	 * Replacing this sends every fetch elsewhere; get() still rewords whatever it throws.
	 */
	static Fetcher fetcher = OAuthIssuers::fetch;

	static class Fetched {
		final String body;
		final X509Certificate[] chain;
		final String authType;
		Fetched(String body, X509Certificate[] chain, String authType) {
			this.body = body; this.chain = chain; this.authType = authType;
		}
	}

	/** A refusal, carrying the words it is refused in.
	 *  certificateOf is set only when the refusal came from the peer's
	 *  certificate: it names the address whose chain testRow() looks at. */
	static class Refusal extends Exception {
		String certificateOf = null;
		Refusal(String m) { super(m); }
		Refusal(String m, String certificateOf) { super(m); this.certificateOf = certificateOf; }
	}

	static class Kept {
		final Vector keys;
		final long at;
		Kept(Vector keys, long at) { this.keys = keys; this.at = at; }
	}

	// keys kept per issuer and keys address, keys addresses found by discovery, and the last fetch per issuer
	static final HashMap kept = new HashMap();
	static final HashMap discovered = new HashMap();
	static final HashMap fetchedAt = new HashMap();
	// jti hashes already taken, until when
	static final HashMap seen = new HashMap();

	// fetches running and callers waiting, counted per issuer
	static final HashMap fetching = new HashMap();
	static final HashMap waiting = new HashMap();
	static long lastSweep = 0;

	// the watchdog that closes a fetch's sockets when its whole time is up
	static final ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1, r -> {
		Thread t = new Thread(r, "OAuth outside issuer fetch timer");
		t.setDaemon(true);
		return t;
	});
	// how testRow() looks at a refused certificate's chain
	static Function<String, X509Certificate[]> looker;
	static {
		// Each fetch schedules a watchdog and cancels it when done; this removal keeps cancelled
		// tasks from piling up in the queue.
		timer.setRemoveOnCancelPolicy(true);
		timer.setKeepAliveTime(60, TimeUnit.SECONDS);
		// The one timer thread ends after 60 idle seconds and is started again by the next fetch.
		timer.allowCoreThreadTimeOut(true);
		looker = OAuthIssuers::look;
	}

	/** The outcome of checking one JWT against the client's rows.
	 *  row   The row the assertion takes, or null.
	 *  index That row's index in client.federated, or -1.
	 *  why   The refusal's words when there is none.
	 *  issuer The assertion's own iss, as far as the claims read, for the log.
	 *  listed Whether a row names both that issuer and the subject. */
	public static class Result {
		public Properties row = null;
		public int index = -1;
		public String why = null;
		public String issuer = "";
		public boolean listed = false;
	}

	/* ---------- checking the JWT ---------- */

	/**
	 * Checks a JWT against the client's federated rows.
	 *
	 * @param client The client the guard's name chose.
	 * @param jwt    The assertion, as it was sent.
	 * @return row, index, why and issuer, just spelled out.
	 */
	public static Result check(OAuthClient client, String jwt) {
		Result r = new Result();
		try {
			checkInto(client, jwt, r);
		} catch (Refusal e) {
			r.row = null; r.index = -1; r.why = e.getMessage();
		} catch (Exception e) {
			// any other failure is refused in general words
			r.row = null; r.index = -1;
			r.why = "the JWT could not be checked";
		}
		return r;
	}

	static void checkInto(OAuthClient client, String jwt, Result r) throws Exception {
		long nowMs = clock.getAsLong();
		// Swept at most every 10 seconds, before any checking.
		sweepNow(nowMs, false);

		if (jwt == null || jwt.equals("")) throw new Refusal("no assertion was sent");
		// The length is bounded before any splitting or decoding.
		if (jwt.length() > MOST_JWT) throw new Refusal("the JWT is larger than 16 KB");

		// The -1 limit keeps trailing empty parts. "a.b." therefore splits into three parts, and
		// its empty signature is refused below instead of the JWT counting as two parts.
		String[] parts = jwt.split("\\.", -1);
		if (parts.length != 3) throw new Refusal("the JWT is not three parts separated by dots");
		if (!base64url(parts[0]) || !base64url(parts[1])) throw new Refusal("the JWT's header or claims are empty or not base64url");

		Map h = object(parts[0]);
		Map c = object(parts[1]);
		if (h == null) throw new Refusal("the JWT's header is not a JSON object");
		if (c == null) throw new Refusal("the JWT's claims are not a JSON object");
		// The issuer is noted before any later refusal, so the log can name it even when the JWT
		// is refused.
		if (c.get("iss") instanceof String) r.issuer = (String)c.get("iss");

		Object alg = h.get("alg");
		if (alg == null) throw new Refusal("the JWT names no alg");
		if (!(alg instanceof String)) throw new Refusal("the JWT's alg is not text");
		if (((String)alg).equalsIgnoreCase("none")) throw new Refusal("the JWT is not signed (alg none)");
		// Any HS alg is refused case-insensitively, with its own words. The exact, case-sensitive
		// list follows.
		if (((String)alg).toUpperCase().startsWith("HS")) throw new Refusal("the JWT is signed with a shared secret (HMAC), which is never taken");
		if (!alg.equals("RS256") && !alg.equals("ES256")) throw new Refusal("the JWT's alg is not RS256 or ES256");
		if (h.containsKey("crit")) throw new Refusal("the JWT's header has crit, which this server does not take");

		// The signature is looked at only after the alg checks, so an unsigned JWT with an empty
		// third part is told "alg none" rather than "no signature".
		if (!base64url(parts[2])) throw new Refusal("the JWT has no signature, or one that is not base64url");
		byte[] sig;
		// Characters that are all base64url can still fail to decode, for example a length of
		// 4n+1.
		try { sig = Base64.getUrlDecoder().decode(parts[2]); }
		catch (Exception e) { throw new Refusal("the JWT has no signature, or one that is not base64url"); }

		Object iss = c.get("iss");
		Object sub = c.get("sub");
		if (!(iss instanceof String) || !(sub instanceof String)) throw new Refusal("the JWT names no issuer or no subject as text");

		Vector rows = new Vector(); // indexes of the rows naming this issuer and this subject
		boolean issuerListed = false;
		for (int x = 0; x < client.federated.size(); x++) {
			Properties row = (Properties)client.federated.elementAt(x);
			if (row.getProperty("issuer", "").equals(iss)) {
				issuerListed = true;
				if (row.getProperty("subject", "").equals(sub)) rows.addElement(new Integer(x));
			}
		}
		if (rows.size() == 0) throw new Refusal(issuerListed ? "no row of the client names this subject for the issuer" : "no row of the client names this issuer");
		// listed is set only once a row names both the issuer and the subject. issuerListed only
		// picks the refusal's words.
		r.listed = true;

		String kid = null;
		if (h.containsKey("kid")) {
			if (!(h.get("kid") instanceof String)) throw new Refusal("the JWT's kid is not text");
			kid = (String)h.get("kid");
		}
		// the rows are tried in turn; the first whose keys check the signature and whose audience
		// the JWT names takes it, and when none does the first refusal is the one told
		byte[] input = (parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII);
		String first = null;
		for (int x = 0; x < rows.size() && r.row == null; x++) {
			int index = ((Integer)rows.elementAt(x)).intValue();
			Properties row = (Properties)client.federated.elementAt(index);
			try {
				String[] note = new String[1];
				Vector keys = keys(row, kid, note);
				signature(keys, (String)alg, kid, input, sig, note[0]);
				audience(row, c.get("aud"));
				r.row = row; r.index = index;
			} catch (Refusal e) {
				if (first == null) first = e.getMessage();
			}
		}
		if (r.row == null) throw new Refusal(first);

		long now = nowMs / 1000;
		Long exp = seconds(c.get("exp"));
		if (exp == null) throw new Refusal("the JWT has no exp that is a number");
		// With SLACK_S 60, exp 1000 is still taken at now 1060 and refused at 1061.
		if (now > exp.longValue() + SLACK_S) throw new Refusal("the JWT has expired");
		Long iat = null;
		if (c.containsKey("iat")) {
			iat = seconds(c.get("iat"));
			if (iat == null) throw new Refusal("the JWT's iat is not a number");
			if (iat.longValue() > now + SLACK_S) throw new Refusal("the JWT was issued in the future (iat)");
		}
		if (c.containsKey("nbf")) {
			Long nbf = seconds(c.get("nbf"));
			if (nbf == null) throw new Refusal("the JWT's nbf is not a number");
			if (nbf.longValue() > now + SLACK_S) throw new Refusal("the JWT is not valid yet (nbf)");
		}
		// The life is counted from iat, or from now when there is no iat, and gets no slack. For
		// example, iat 0 with exp 86400 is taken, and exp 86401 is refused.
		if (exp.longValue() - (iat == null ? now : iat.longValue()) > MOST_LIFE_S) throw new Refusal("the JWT lives longer than 24 hours");

		if (c.containsKey("jti")) {
			// a jti is taken once, until its JWT has expired
			Object jti = c.get("jti");
			if (!(jti instanceof String) || ((String)jti).equals("")) throw new Refusal("the JWT's jti is not text");
			// the issuer's length keeps issuer and jti apart in the key
			String key = sha256(((String)iss).length() + ":" + iss + jti);
			synchronized (OAuthIssuers.class) {
				Long until = (Long)seen.get(key);
				// An entry counts up to and including its last millisecond, and the sweep drops it
				// only once it is below now, so the two never disagree.
				if (until != null && until.longValue() >= nowMs) throw new Refusal("the JWT's jti was used before: a JWT with a jti is taken once");
				// The entry lasts while the exp check could still pass, in milliseconds. For
				// example, exp 1000 s is kept until 1060000 ms. After that the JWT is refused as
				// expired anyway.
				long life = (exp.longValue() + SLACK_S) * 1000;
				seen.put(key, new Long(life));
			}
		}
	}

	static boolean base64url(String s) {
		// An empty part is refused, so "a..c" fails here.
		if (s.length() == 0) return false;
		for (int x = 0; x < s.length(); x++) {
			char ch = s.charAt(x);
			boolean ok = (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '-' || ch == '_';
			if (!ok) return false;
		}
		return true;
	}

	static Map object(String part) {
		try {
			// Malformed UTF-8 is reported rather than replaced, so a bad byte gives null instead
			// of altered text.
			Object o = strict(utf8(Base64.getUrlDecoder().decode(part)));
			return (o instanceof Map) ? (Map)o : null;
		} catch (Exception e) {
			return null;
		}
	}

	// null for anything that does not parse strictly
	static Object strict(String text) {
		try {
			return JSONValue.parseStrict(text);
		} catch (Exception e) {
			return null;
		}
	}

	static String utf8(byte[] b) throws CharacterCodingException {
		return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
	}

	static Long seconds(Object o) {
		if (o instanceof Long || o instanceof Integer) return new Long(((Number)o).longValue());
		if (!(o instanceof Double)) return null;
		double d = ((Double)o).doubleValue();
		// Any value allowed here stays inside a long once it is multiplied by 1000: 1e15 s is 1e18
		// ms, below Long.MAX_VALUE (about 9.22e18). Fractions go down, so 1.9 reads as 1 and -0.5
		// as -1.
		if (Double.isNaN(d) || Double.isInfinite(d) || Math.abs(d) > 1e15) return null;
		return new Long((long)Math.floor(d));
	}

	/* ---------- verification, against keys the table hands over ---------- */

	/** Checks the signature with the issuer's keys the kid names, or with all
	 *  of them when there is no kid. RS256 verifies only with a modulus of
	 *  2048 bits or more. */
	static void signature(Vector keys, String alg, String kid, byte[] input, byte[] sig, String note) throws Refusal {
		boolean rsa = alg.equals("RS256");
		boolean named = false, typed = false, weak = false;
		for (int x = 0; x < keys.size(); x++) {
			Object[] k = (Object[])keys.elementAt(x);
			if (kid != null && !kid.equals(k[0])) continue;
			named = true;
			PublicKey pk = (PublicKey)k[1];
			// A key that could not be read, or whose type does not fit the alg, is skipped without
			// counting as a usable key.
			if (pk == null || rsa != (pk instanceof RSAPublicKey)) continue;
			if (rsa && ((RSAPublicKey)pk).getModulus().bitLength() < 2048) { weak = true; continue; }
			typed = true;
			try {
				Signature v = Signature.getInstance(rsa ? "SHA256withRSA" : "SHA256withECDSA");
				v.initVerify(pk);
				v.update(input);
				// A JWS ES256 signature is the raw r and s, while SHA256withECDSA takes DER, so it
				// is converted first. An RS256 signature is used as it is.
				if (v.verify(rsa ? sig : OAuthServer.ecdsaDer(sig))) return;
			} catch (Exception e) {
				// not this key
			}
		}
		// Refusals in order: the kid names no key, then no usable key of the alg's type, then no
		// key checks the signature.
		if (kid != null && !named) throw new Refusal("the key the JWT names (kid) is not among the issuer's keys" + (note == null ? "" : "; " + note));
		if (!typed) throw new Refusal(weak ? "the issuer's key for this JWT is an RSA key shorter than 2048 bits, which is not used" : "the issuer's keys hold no key of the type the JWT's alg needs");
		throw new Refusal("the JWT's signature does not check with the issuer's keys");
	}

	/** aud must name the row's audience, or this server's issuer when the row names none */
	static void audience(Properties row, Object aud) throws Refusal {
		String want = row.getProperty("audience", "");
		boolean own = want.equals("");
		if (own) want = OAuthClients.issuer();
		if (want.equals("")) throw new Refusal("the row names no audience, and this server has no issuer to stand for one");

		boolean ok = false;
		if (aud instanceof String) ok = want.equals(aud);
		else if (aud instanceof List) {
			List l = (List)aud;
			for (int x = 0; !ok && x < l.size(); x++) if (want.equals(l.get(x))) ok = true;
		}
		if (aud == null) throw new Refusal("the JWT names no audience (aud)");
		if (!ok) throw new Refusal("the JWT's audience (aud) is not the one its row asks for" + (own ? " (this server's issuer)" : ""));
	}

	/* ---------- the table ---------- */

	/** The issuer's keys as {kid,PublicKey,report} triples: from the table
	 *  when they are fresh and hold the kid, otherwise fetched, at most once a
	 *  minute an issuer. A caller that finds a fetch of the issuer running
	 *  waits for it, while there are seats to wait in. */
	static Vector keys(Properties row, String kid, String[] note) throws Refusal {
		String issuer = row.getProperty("issuer", "");
		String own = row.getProperty("jwks_uri", "");

		long now;
		Kept k;
		synchronized (OAuthIssuers.class) {
			boolean counted = false, ranOut = false;
			long began = 0;
			try {
				while (true) {
					now = clock.getAsLong();
					String address = own;
					if (address.equals("")) {
						Object[] d = (Object[])discovered.get(issuer);
						address = (d != null && fresh(((Long)d[1]).longValue(), now)) ? (String)d[0] : null;
					}
					k = null;
					if (address != null) {
						k = (Kept)kept.get(issuer + "\n" + address);
						if (k != null && !fresh(k.at, now)) k = null;
					}
					// Kept keys that lack the JWT's kid lead to a fetch, so keys the issuer has
					// rotated in are picked up, at most once per AGAIN_MS.
					if (k != null && (kid == null || holds(k.keys, kid))) return k.keys;

					// wait for a fetch of the issuer already running, unless the seats are full
					if (ranOut || count(fetching, issuer) <= 0 || (!counted && count(waiting, issuer) >= MOST_WAITING)) break;

					// the patience runs from the moment the seat was taken
					if (!counted) {
						add(waiting, issuer, 1);
						counted = true;
						began = System.nanoTime();
					}
					// Patience is measured with nanoTime, so replacing clock or moving the wall
					// clock does not change it. With WHOLE_MS 10000 and WAIT_MORE_MS 2000, a
					// waiter gives up 12 s after taking its seat.
					long left = (WHOLE_MS + WAIT_MORE_MS) * 1000000 - (System.nanoTime() - began);
					if (left <= 0) { ranOut = true; break; }
					try {
						// wait(0) would wait with no end, so the wait is at least 1 ms. The wait
						// gives up the lock, so the running fetch can finish and call
						// fetchEnded(), which wakes every waiter to look at the table again.
						OAuthIssuers.class.wait(Math.max(1, left / 1000000));
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						ranOut = true;
					}
				}

				Long last = (Long)fetchedAt.get(issuer);
				// The now >= last test means a clock that went backwards does not hold off
				// fetching.
				if (last != null && now >= last.longValue() && now - last.longValue() < AGAIN_MS) {
					if (k == null) throw new Refusal("the issuer's keys were fetched or tried less than a minute ago and none are kept for this row; they are fetched at most once a minute");
					note[0] = "they were fetched less than a minute ago, and are fetched at most once a minute";
					return k.keys; // the kept keys judge the JWT, and the note says why they were not fetched again
				}
				// The fetch time is set before the fetch is made, so a failed fetch also holds off
				// the next one for AGAIN_MS. This is why the refusal says "fetched or tried".
				fetchedAt.put(issuer, new Long(now));
				// The running count is taken inside the lock and ended in the finally below.
				// Callers that come in the meantime wait for this fetch instead of starting their
				// own.
				add(fetching, issuer, 1);
			} finally {
				// The seat is given back on every way out of the lock, including the return of
				// kept keys and a refusal.
				if (counted) add(waiting, issuer, -1);
			}
		}

		// The fetch runs outside the lock, so checks against other issuers are not held up by a
		// slow answer.
		try {
			return load(row, now).keys;
		} catch (Refusal e) {
			// k is set here only when fresh keys were kept and they lack the kid. The JWT is then
			// judged against them, and the note says why no new key was found.
			if (k == null) throw e;
			note[0] = "fetching them again failed: " + e.getMessage();
			return k.keys;
		} finally {
			fetchEnded(issuer);
		}
	}

	static int count(HashMap m, String issuer) {
		Integer n = (Integer)m.get(issuer);
		return n == null ? 0 : n.intValue();
	}
	static void add(HashMap m, String issuer, int by) {
		int n = count(m, issuer) + by;
		// A count that reaches zero is removed, so neither map keeps idle issuers.
		if (n > 0) m.put(issuer, new Integer(n)); else m.remove(issuer);
	}
	static void fetchEnded(String issuer) {
		synchronized (OAuthIssuers.class) {
			add(fetching, issuer, -1);
			OAuthIssuers.class.notifyAll();
		}
	}

	static boolean fresh(long at, long now) {
		// A time later than now counts as stale, so a clock that went backwards forces a fetch
		// rather than keeping old keys.
		return now >= at && now - at < KEEP_MS;
	}

	static boolean holds(Vector keys, String kid) {
		for (int x = 0; x < keys.size(); x++) if (kid.equals(((Object[])keys.elementAt(x))[0])) return true;
		return false;
	}

	/** What a load hands over: the discovery address, the keys address, the
	 *  keys, and the answer the keys came in. */
	static class Loaded {
		String discovery = "";
		String address = "";
		Vector keys;
		Fetched answer;
	}

	/** Fetches the issuer's keys, through discovery when the row names no jwks_uri, and keeps them in the table. */
	static Loaded load(Properties row, long now) throws Refusal {
		String issuer = row.getProperty("issuer", "");
		String own = row.getProperty("jwks_uri", "");
		Loaded l = new Loaded();
		if (own.equals("")) {
			// issuer + "/.well-known/openid-configuration"
			l.discovery = (issuer.endsWith("/") ? issuer.substring(0, issuer.length() - 1) : issuer) + DISCOVERY;
			Object d = strict(get(l.discovery, "the issuer's discovery document").body);
			if (!(d instanceof Map)) throw new Refusal("the issuer's discovery document is not a JSON object");
			// The document's issuer must equal the row's issuer exactly, with no slash or case
			// left out.
			if (!issuer.equals(((Map)d).get("issuer"))) throw new Refusal("the issuer's discovery document names another issuer than the row");
			Object ju = ((Map)d).get("jwks_uri");
			if (!(ju instanceof String)) throw new Refusal("the issuer's discovery document names no jwks_uri");
			l.address = (String)ju;
			// a keys address the discovery document names is screened before it is fetched
			String why = keysAddressProblem(issuer, l.address);
			if (why != null) throw new Refusal(why);
		} else l.address = own;

		l.answer = get(l.address, "the issuer's keys");
		l.keys = readKeys(l.answer.body);

		// kept under the issuer and the address the keys came from
		synchronized (OAuthIssuers.class) {
			kept.put(issuer + "\n" + l.address, new Kept(l.keys, now));
			// A discovered address is kept only when the row names no jwks_uri, and it lasts
			// KEEP_MS like the keys.
			if (own.equals("")) discovered.put(issuer, new Object[] {l.address, Long.valueOf(now)});
		}
		return l;
	}

	/** A 200's answer, or a refusal in this file's words; the refusal keeps the address a certificate was refused at */
	static Fetched get(String address, String what) throws Refusal {
		try {
			return fetcher.fetch(address);
		} catch (Refusal e) {
			// The wording changes, but the address whose certificate was refused is carried along.
			throw new Refusal(what + " could not be fetched: " + e.getMessage(), e.certificateOf);
		} catch (Exception e) {
			throw new Refusal(what + " could not be fetched");
		}
	}

	/** Why a keys address from discovery is not fetched, or null. An address on the issuer's own host is taken; one on another host must pass ApiEvents.closedAddress(). */
	static String keysAddressProblem(String issuer, String address) {
		String host = httpsHost(address);
		if (host == null) return "the keys address the issuer's document names is not an https address with a host";
		String home = httpsHost(issuer);
		// A keys address on the issuer's own host is taken without the closedAddress() screen; the
		// host is compared without regard to case.
		if (home != null && home.equalsIgnoreCase(host)) return null; // the issuer's own host
		if (ApiEvents.closedAddress(host) != null) return "the keys address the issuer's document names is on another host, which rule A14 closes (this machine, its link, a cloud metadata service or a private network)";
		return null;
	}

	/** The host of an https address without user info or backslash, or null */
	static String httpsHost(String address) {
		try {
			// A backslash is refused before parsing.
			if (address == null || address.indexOf('\\') >= 0) return null;
			URI u = new URI(address);
			if (!"https".equalsIgnoreCase(u.getScheme()) || u.getRawUserInfo() != null || u.getHost() == null || u.getHost().equals("")) return null;
			return u.getHost();
		} catch (Exception e) {
			return null;
		}
	}

	/** The keys of a JWKS, each read into an RSAPublicKey or ECPublicKey by GatewayOidc.clientKeys(), with a report of each. */
	static Vector readKeys(String body) throws Refusal {
		List jwks = null;
		Object o = strict(body);
		if (o instanceof Map && ((Map)o).get("keys") instanceof List) jwks = (List)((Map)o).get("keys");
		if (jwks == null) throw new Refusal("the issuer's keys are not a JWKS: a JSON object with a list of keys");

		Vector out = new Vector();
		for (int x = 0; x < jwks.size(); x++) {
			if (!(jwks.get(x) instanceof Map)) continue;
			Map m = (Map)jwks.get(x);
			String kid = (m.get("kid") instanceof String) ? (String)m.get("kid") : null;
			PublicKey pk = null;
			try {
				// one key at a time, so a key that cannot be read leaves the others
				JSONArray one = new JSONArray();
				one.add(m);
				JSONObject jwks1 = new JSONObject();
				jwks1.put("keys", one);
				Vector v = GatewayOidc.clientKeys(jwks1.toJSONString());
				// A key counts only when the JWKS of that one key gave exactly one key back.
				if (v.size() == 1) pk = (PublicKey)((Object[])v.elementAt(0))[1];
			} catch (Exception e) {
				pk = null;
			}

			JSONObject d = new JSONObject();
			d.put("kid", kid == null ? "" : text(kid, 100));
			d.put("kty", (m.get("kty") instanceof String) ? text((String)m.get("kty"), 20) : "");
			boolean used = false;
			if (pk instanceof RSAPublicKey) {
				int bits = ((RSAPublicKey)pk).getModulus().bitLength();
				d.put("size", bits);
				used = bits >= 2048;
			} else if (pk instanceof ECPublicKey) {
				d.put("curve", "P-256");
				used = true;
			} else if (m.get("crv") instanceof String) d.put("curve", text((String)m.get("crv"), 20));
			d.put("used", used);
			out.addElement(new Object[] {kid, pk, d});
		}
		return out;
	}

	/* ---------- the fetch ---------- */

	/**
	 * An https GET under the "oauth" cert pin scope: no redirects, no caches,
	 * bounded in time and size, taking only a 200 JSON answer in UTF-8.
	 */
	static Fetched fetch(String address) throws Exception {
		// The host is tested again here, since the fetcher can be called with any address.
		if (httpsHost(address) == null) throw new Refusal("only an https address with a host is fetched");

		URI uri = new URI(address);
		if (uri.getRawFragment() != null) throw new Refusal("an address with a fragment is not fetched");

		HttpURLConnection plain = (HttpURLConnection)uri.toURL().openConnection();
		if (!(plain instanceof HttpsURLConnection)) throw new Refusal("only an https address is fetched");
		HttpsURLConnection c = (HttpsURLConnection)plain;

		CertPinStore.pinHttps(c, PIN_SCOPE);
		// every socket the connection makes is kept, so the watchdog can close them all
		Watched sockets = new Watched(c.getSSLSocketFactory());
		// The wrapper goes on after pinHttps, so it wraps the factory that is in place once
		// pinning is set.
		c.setSSLSocketFactory(sockets);
		c.setInstanceFollowRedirects(false);
		c.setUseCaches(false);
		c.setAllowUserInteraction(false);
		c.setConnectTimeout(CONNECT_MS);
		c.setReadTimeout(READ_MS);
		c.setRequestMethod("GET");
		c.setRequestProperty("Accept", "application/json");
		c.setRequestProperty("User-Agent", "CrushMFT");

		// the whole fetch is bounded: when WHOLE_MS is up the watchdog closes its sockets
		int whole = WHOLE_MS;
		long deadline = System.currentTimeMillis() + whole;
		// Each read's timeout starts again with every byte, so a peer that trickles its answer
		// could go past READ_MS many times over. Closing the sockets and disconnecting ends the
		// fetch at WHOLE_MS whatever it is doing.
		ScheduledFuture watch = timer.schedule(() -> { sockets.close(); c.disconnect(); }, whole, TimeUnit.MILLISECONDS);
		try {
			int code;
			try {
				code = c.getResponseCode();
			} catch (Exception e) {
				// certificateOf is set only for a pin refusal, which is what lets testRow() look
				// at the chain again.
				throw new Refusal(failed(e, httpsHost(address), deadline), certificateRefused(e) ? address : null);
			}
			if (code >= 300 && code < 400) throw new Refusal("the address answered " + code + "; redirects are not followed");
			if (code != 200) throw new Refusal("the address answered " + code + ", not 200");

			String type = c.getContentType();
			// Parameters are dropped and the case is lowered, so "Application/JWK-SET+JSON;
			// charset=utf-8" is taken as "application/jwk-set+json".
			String media = (type == null ? "" : (type.indexOf(';') < 0 ? type : type.substring(0, type.indexOf(';'))).trim().toLowerCase());
			if (!media.equals("application/json") && !(MEDIA_TYPE.matcher(media).matches() && media.endsWith("+json")))
				throw new Refusal("the answer is not JSON: its Content-Type does not say so");

			// identity is the one content encoding taken
			String coding = c.getContentEncoding();
			if (coding != null && !coding.trim().equalsIgnoreCase("identity"))
				throw new Refusal("the answer is compressed, which is not taken");

			// An unknown length (-1) passes here; read() bounds the body as it comes.
			if (c.getContentLengthLong() > MOST_READ) throw new Refusal("the answer is larger than 256 KB");

			// the peer's certificates and suite, for the certificate block
			X509Certificate[] chain = null;
			String suite = null;
			// The certificates are taken before the body is read. Failing to get them leaves only
			// the certificate block empty, not the fetch.
			try {
				chain = x509(c.getServerCertificates());
				suite = c.getCipherSuite();
			} catch (Exception e) {
				chain = null;
			}

			byte[] body;
			try {
				body = read(c.getInputStream());
			} catch (Refusal e) {
				throw e;
			} catch (Exception e) {
				// The deadline is tested first: once the watchdog has closed the sockets, the read
				// fails as a broken connection.
				throw new Refusal(System.currentTimeMillis() >= deadline ? "the address did not answer within 10 seconds" : (e instanceof SocketTimeoutException ? "the address did not answer within 5 seconds" : "the connection broke before the answer was read"));
			}
			// an answer finished only after the deadline is refused too
			if (System.currentTimeMillis() >= deadline) throw new Refusal("the address did not answer within 10 seconds");

			String text;
			try {
				text = utf8(body);
			} catch (CharacterCodingException e) {
				throw new Refusal("the answer is not UTF-8 text");
			}
			return new Fetched(text, chain, authType(suite));
		} finally {
			// The watchdog is cancelled without interrupting it. Disconnecting and closing again
			// is harmless if it has already run.
			watch.cancel(false);
			c.disconnect();
			sockets.close();
		}
	}

	/** Keeps every socket a fetch's connection makes, so close() reaches them all; the plain sockets are closed before the TLS ones. */
	static class Watched extends SSLSocketFactory {
		final SSLSocketFactory f;
		final Vector made = new Vector();
		Watched(SSLSocketFactory f) { this.f = f; }
		Socket keep(Socket s) {
			made.addElement(s);
			return s;
		}
		void close() {
			// Close works on a copy of the list, so a socket made during the close does not
			// disturb the passes.
			Vector all = new Vector(made);
			for (int pass = 0; pass < 2; pass++) {
				for (int x = 0; x < all.size(); x++) {
					Socket s = (Socket)all.elementAt(x);
					if ((s instanceof SSLSocket) == (pass == 1)) {
						try { s.close(); } catch (Exception e) { }
					}
				}
			}
		}
		public Socket createSocket() throws IOException { return keep(f.createSocket()); }
		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException { return keep(f.createSocket(s, host, port, autoClose)); }
		public Socket createSocket(String host, int port) throws IOException { return keep(f.createSocket(host, port)); }
		public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException { return keep(f.createSocket(host, port, local, localPort)); }
		public Socket createSocket(InetAddress host, int port) throws IOException { return keep(f.createSocket(host, port)); }
		public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException { return keep(f.createSocket(host, port, local, localPort)); }
		public String[] getDefaultCipherSuites() { return f.getDefaultCipherSuites(); }
		public String[] getSupportedCipherSuites() { return f.getSupportedCipherSuites(); }
	}

	/** The whole answer, refused once it passes MOST_READ bytes. */
	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) >= 0) {
			out.write(b, 0, n);
			// The size is tested after each write, so at most MOST_READ plus one 8192-byte buffer
			// is held before the refusal.
			if (out.size() > MOST_READ) throw new Refusal("the answer is larger than 256 KB");
		}
		return out.toByteArray();
	}

	/** The words for a connection that failed; a CertPinException anywhere among the causes is named first after the deadline. */
	static String failed(Exception e, String host, long deadline) {
		if (System.currentTimeMillis() >= deadline) return "the address did not answer within 10 seconds";
		// A pin refusal is looked for in every cause, since the connection may wrap it.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof CertPinException) return "the certificate of " + host + " was refused: no trusted CA issued it for that host, and it matches no pin in cert_pins.txt (scope oauth); to take its certificate as it is, add " + host + " to Always Trusted Domains (cert_pin_trusted_domains, Encryption > Cert Pins); its SHA-256 and subject are in the server log's CertPin line for " + PIN_SCOPE + "|" + pinHost(host);
		}
		if (e instanceof UnknownHostException) return "the name " + host + " does not resolve";
		if (e instanceof SocketTimeoutException) return "the address did not answer within 5 seconds";
		if (e instanceof SSLException) return "the TLS handshake with " + host + " failed";
		if (e instanceof ConnectException || e instanceof NoRouteToHostException) return "the address could not be reached";
		return "the connection failed before an answer came";
	}

	static X509Certificate[] x509(Certificate[] certs) {
		if (certs == null || certs.length == 0) return null;
		X509Certificate[] chain = new X509Certificate[certs.length];
		for (int x = 0; x < certs.length; x++) {
			// One certificate that is not X.509 drops the whole chain.
			if (!(certs[x] instanceof X509Certificate)) return null;
			chain[x] = (X509Certificate)certs[x];
		}
		return chain;
	}

	/** The key exchange part of the negotiated suite, or UNKNOWN. */
	static String authType(String suite) {
		if (suite == null) return "UNKNOWN";
		int with = suite.indexOf("_WITH_");
		// "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" gives "ECDHE_RSA". TLS 1.3 suites such as
		// "TLS_AES_128_GCM_SHA256" have no _WITH_ and give UNKNOWN. "with <= 4" rules out an empty
		// part.
		if (!(suite.startsWith("TLS_") || suite.startsWith("SSL_")) || with <= 4) return "UNKNOWN";
		return suite.substring(4, with);
	}

	/* ---------- the test ---------- */

	/** {row, issuer, subject, audience, passed, discovery, keys_address, keys[{kid,kty,size,curve,used}], keys_used, refusal, certificate{...}} */
	public static JSONObject testRow(OAuthClient client, int index) {
		JSONObject o = new JSONObject();
		Properties row = (Properties)client.federated.elementAt(index);
		String issuer = row.getProperty("issuer", "");
		o.put("row", Integer.valueOf(index));
		o.put("issuer", issuer);
		o.put("subject", row.getProperty("subject", ""));
		o.put("audience", row.getProperty("audience", "").equals("") ? OAuthClients.issuer() : row.getProperty("audience", ""));
		// The pins are read before the load, so pinned_now can tell a pin the load's own handshake
		// set from one that was already there.
		HashMap before = pins();

		long now = clock.getAsLong();
		// the test counts as a fetch of the issuer, like an assertion's
		synchronized (OAuthIssuers.class) {
			// The test is counted like an assertion's fetch: assertions within AGAIN_MS use its
			// keys, and callers that come while it runs wait for it.
			fetchedAt.put(issuer, new Long(now));
			add(fetching, issuer, 1);
		}
		try {
			Loaded l = load(row, now);
			o.put("passed", Boolean.TRUE);
			o.put("discovery", l.discovery);
			o.put("keys_address", l.address);
			JSONArray list = new JSONArray();
			int used = 0;
			for (int x = 0; x < l.keys.size(); x++) {
				JSONObject d = (JSONObject)((Object[])l.keys.elementAt(x))[2];
				if (Boolean.TRUE.equals(d.get("used"))) used++;
				list.add(d);
			}
			o.put("keys", list);
			o.put("keys_used", Integer.valueOf(used));
			o.put("certificate", certificate(l.answer, httpsHost(l.address), before));
		} catch (Refusal e) {
			o.put("passed", Boolean.FALSE);
			o.put("refusal", e.getMessage());
			// a refused certificate's chain is looked at once more, for the certificate block
			String host = (e.certificateOf == null) ? null : httpsHost(e.certificateOf);
			X509Certificate[] chain = (host == null) ? null : looker.apply(e.certificateOf);
			if (chain != null && chain.length > 0) o.put("certificate", certificate(new Fetched(null, chain, null), host, before));
			return o;
		} finally {
			fetchEnded(issuer);
		}
		return o;
	}

	/** Whether a CertPinException is among the failure's causes. */
	static boolean certificateRefused(Throwable e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof CertPinException) return true;
		}
		return false;
	}

	/** The peer's chain as one handshake shows it, to a trust manager that takes no certificate; null when none was shown. */
	static X509Certificate[] look(String address) {
		final X509Certificate[][] found = { null };
		Socket raw = null;
		try {
			URI uri = new URI(address);
			String host = uri.getHost();
			if (host == null) return null;

			// InetSocketAddress takes an IPv6 literal without its brackets.
			if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);

			int port = (uri.getPort() < 0) ? 443 : uri.getPort();

			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { throw new CertificateException("not asked"); }
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					found[0] = chain;
					// The chain is kept and then refused, so the handshake never completes and
					// nothing is sent over it.
					throw new CertificateException("only looked at");
				}
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			} }, null);

			raw = new Socket();
			raw.connect(new InetSocketAddress(host, port), CONNECT_MS);
			raw.setSoTimeout(CONNECT_MS);
			SSLSocket s = (SSLSocket)ctx.getSocketFactory().createSocket(raw, host, port, true);
			s.startHandshake();
		} catch (Exception e) {
			// the trust manager's refusal ends every handshake; the chain it saw is kept
		} finally {
			try { if (raw != null) raw.close(); } catch (Exception e2) { }
		}
		return found[0];
	}

	/** The certificate block: the leaf, whether a trusted CA vouches for it for the host, and its pin in the "oauth" scope. */
	static JSONObject certificate(Fetched f, String host, HashMap before) {
		JSONObject o = new JSONObject();
		if (f.chain == null || f.chain.length == 0 || host == null) { o.put("seen", Boolean.FALSE); return o; }
		o.put("seen", Boolean.TRUE);
		X509Certificate leaf = f.chain[0];
		o.put("subject", text(leaf.getSubjectX500Principal().getName(), 300));
		o.put("issued_by", text(leaf.getIssuerX500Principal().getName(), 300));
		String fp = "";
		try {
			fp = hex(MessageDigest.getInstance("SHA-256").digest(leaf.getEncoded()));
		} catch (Exception e) {
			// no fingerprint
		}
		o.put("sha256", fp);
		o.put("not_after", Long.valueOf(leaf.getNotAfter().getTime()));
		o.put("trusted_ca", caVouches(f.chain, f.authType, host));
		String key = pinHost(host);
		String was = (String)before.get(key);
		String line = (String)pins().get(key);
		o.put("pin_line", PIN_SCOPE + "|" + key);
		// Field 1 of "sha256|type|pinned" is the type.
		o.put("pin_type", (line == null) ? "" : line.split("\\|", -1)[1]);
		// pinned_now holds only when the pin line changed during this test and starts with this
		// leaf's fingerprint.
		o.put("pinned_now", (line != null && !line.equals(was) && line.startsWith(fp + "|")));
		return o;
	}

	/** Whether the default trust manager over Fips.trustAnchors() takes the chain, and its leaf names the host. */
	static boolean caVouches(X509Certificate[] chain, String authType, String host) {
		try {
			TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			f.init(Fips.trustAnchors());
			TrustManager[] tms = f.getTrustManagers();
			// the first X509TrustManager decides
			for (int x = 0; x < tms.length; x++) {
				if (tms[x] instanceof X509TrustManager) {
					((X509TrustManager)tms[x]).checkServerTrusted(chain, (authType == null) ? "UNKNOWN" : authType);
					return nameMatches(chain[0], host);
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/** Whether the certificate's subject alternative names hold the host: an IP address by value, a DNS name by dnsMatches() */
	static boolean nameMatches(X509Certificate cert, String host) throws Exception {
		String h = pinHost(host);
		boolean ip = IPV4.matcher(h).matches() || h.indexOf(':') >= 0;

		Collection names = cert.getSubjectAlternativeNames();
		if (names == null) return false;
		for (Iterator it = names.iterator(); it.hasNext(); ) {
			List name = (List)it.next();
			if (name == null || name.size() < 2 || !(name.get(0) instanceof Integer) || !(name.get(1) instanceof String)) continue;
			int type = ((Integer)name.get(0)).intValue();
			String value = ((String)name.get(1)).trim().toLowerCase();
			// In subjectAltName entries, type 7 is an iPAddress and type 2 a dNSName.
			if (ip && type == 7 && (IPV4.matcher(value).matches() || value.indexOf(':') >= 0)) {
				// Both values are address literals, so they are compared by value without any
				// lookup: "::1" equals "0:0:0:0:0:0:0:1".
				if (InetAddress.getByName(h).equals(InetAddress.getByName(value))) return true;
			} else if (!ip && type == 2) {
				if (dnsMatches(h, value)) return true;
			}
		}
		return false;
	}

	/** An exact name, or a single leading wildcard standing for one label under a suffix of at least two labels. */
	static boolean dnsMatches(String host, String pattern) {
		String p = pattern.endsWith(".") ? pattern.substring(0, pattern.length() - 1) : pattern;
		if (p.length() == 0) return false;
		if (p.indexOf('*') < 0) return p.equals(host);
		if (!(p.startsWith("*.") && p.indexOf('*', 1) < 0)) return false;
		String suffix = p.substring(1); //".example.com"
		if (suffix.indexOf('.', 1) < 0) return false; // "*.com" names no host
		if (!host.endsWith(suffix) || host.length() <= suffix.length()) return false;
		String part = host.substring(0, host.length() - suffix.length());
		return part.indexOf('.') < 0; // the wildcard stands for one label only
	}

	/** Pin keys carry no brackets and no trailing dot */
	static String pinHost(String host) {
		String h = host.trim().toLowerCase();
		if (h.startsWith("[") && h.endsWith("]")) h = h.substring(1, h.length() - 1);
		// The length test keeps a lone "." as it is.
		if (h.length() > 1 && h.endsWith(".")) h = h.substring(0, h.length() - 1);
		return h;
	}

	/** host -> "sha256|type|pinned" for the "oauth" scope, read fresh */
	static HashMap pins() {
		HashMap out = new HashMap();
		try {
			JSONArray a = CertPinStore.listScope(PIN_SCOPE);
			for (int x = 0; x < a.size(); x++) {
				Map m = (Map)a.get(x);
				out.put(String.valueOf(m.get("host")), m.get("sha256") + "|" + m.get("type") + "|" + m.get("pinned"));
			}
		} catch (Exception e) {
			// no listing: no pins are reported
		}
		return out;
	}

	/** Drops what has run out of the tables now. */
	public static void sweep() {
		sweepNow(clock.getAsLong(), true);
	}

	/** Drops used jtis past their time, keys and discovered addresses past KEEP_MS, and fetch times past AGAIN_MS; at most every 10 seconds unless always. */
	static void sweepNow(long now, boolean always) {
		synchronized (OAuthIssuers.class) {
			// A clock that went backwards also triggers a sweep, so lastSweep cannot hold sweeps
			// off.
			if (!(always || now < lastSweep || now - lastSweep >= 10000)) return;
			lastSweep = now;
			Iterator i = seen.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry e = (Map.Entry)i.next();
				if (((Long)e.getValue()).longValue() < now) i.remove();
			}

			i = kept.entrySet().iterator();
			while (i.hasNext()) if (!fresh(((Kept)((Map.Entry)i.next()).getValue()).at, now)) i.remove();

			i = discovered.entrySet().iterator();
			while (i.hasNext()) if (!fresh(((Long)((Object[])((Map.Entry)i.next()).getValue())[1]).longValue(), now)) i.remove();

			i = fetchedAt.entrySet().iterator();
			while (i.hasNext()) {
				long at = ((Long)((Map.Entry)i.next()).getValue()).longValue();
				// Fetch times in the future are dropped, matching the "now >= last" test in
				// keys().
				if (now < at || now - at >= AGAIN_MS) i.remove();
			}
		}
		// fetching and waiting are not swept: a count ends with its fetch or its wait
	}

	/* ---------- small helpers ---------- */

	static String text(String s, int max) {
		StringBuffer sb = new StringBuffer();
		// Control characters are dropped, and max counts only the characters kept.
		for (int x = 0; x < s.length() && sb.length() < max; x++) {
			char ch = s.charAt(x);
			if (!Character.isISOControl(ch)) sb.append(ch);
		}
		return sb.toString();
	}

	static String sha256(String s) throws Exception {
		return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
	}

	static String hex(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < b.length; x++) sb.append(String.format("%02X", Integer.valueOf(b[x] & 0xff)));
		return sb.toString();
	}
}
