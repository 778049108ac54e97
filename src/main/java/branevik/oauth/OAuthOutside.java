/*
 * Turns an https client id into an in-memory OAuth client by fetching the JSON document at that
 * address, checking it and building the client from it with the configured outside-client
 * settings. forAuthorize is the full path: refusal checks the id's shape and host, a fresh kept
 * document is reused, and otherwise fetch resolves the host, vets the address, reads the answer
 * over TLS within a shared deadline, and answer parses it incrementally. fromDocument then
 * validates the metadata, and make builds the client. Kept documents live in a shared
 * insertion-ordered map guarded by the class lock, and fetches are bounded per caller address per
 * minute and by a shared semaphore.
 */
package branevik.oauth;

import com.branevik.rbac.EndpointPolicy;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.json.JSONValue;

import branevik.api.ApiEvents;
import branevik.api.ApiLimits;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/** Takes an outside client by the https address it uses as its client id: the
 *  document at that address is fetched, checked and made an in-memory client with
 *  the outside-client settings. Fetched documents are kept for a while per id. */
public class OAuthOutside {
	static final String SCHEME = "https://";
	static final int MOST_ID = 300;
	/**
	 * The cap covers the status line, headers and body together, since the whole answer must fit
	 * one buffer.
	 */
	static final int MOST_READ = 8192;
	static final int CONNECT_MS = 5000;
	static final int READ_MS = 5000;
	/**
	 * Kept-document times are in milliseconds: at least five minutes, an hour by default, at most
	 * a day.
	 */
	static final long MIN_KEEP = 300000L;
	static final long DEFAULT_KEEP = 3600000L;
	static final long MAX_KEEP = 86400000L;
	static final int MOST_KEPT = 200;
	static final int MOST_NAME = 60;
	static final int MOST_REDIRECTS = 20;
	static final int MOST_FETCHES_PER_MINUTE = 20;
	static final int MOST_FETCHES_AT_ONCE = 8;
	/**
	 * Shared by every caller and taken with tryAcquire, so a ninth concurrent fetch is refused
	 * rather than made to wait.
	 */
	static final Semaphore fetching = new Semaphore(MOST_FETCHES_AT_ONCE);
	/**
	 * Matches the whole status line; group 1 is the three-digit code.
	 */
	static final Pattern STATUS = Pattern.compile("HTTP/1\\.[01] ([0-9]{3})(?: [^\\r\\n]*)?");
	static final Pattern FIELD_NAME = Pattern.compile("[!#$%&'*+.^_`|~0-9A-Za-z-]+");
	/**
	 * Only lower-case is allowed here, because the media type is lower-cased before it is matched.
	 */
	static final Pattern MEDIA_TYPE = Pattern.compile("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+");
	/**
	 * A path may hold these characters besides ASCII letters, digits and %XX escapes.
	 */
	static final String PATH_CHARS = "-._~!$&'()*+,;=:@/";
	/** The clock cache times are measured by; replaceable. */
	static LongSupplier clock = System::currentTimeMillis;

	/**
	 * The seam forAuthorize calls, so the network fetch can be swapped out.
	 */
	interface Fetcher {
		Fetched fetch(String url, boolean loopback) throws Exception;
	}

	/**
	 * maxAge is in seconds as maxAge returns it, -1 for none; loopback records whether the
	 * resolved address was a loopback one.
	 */
	static class Fetched {
		final String body;
		final long maxAge;
		final boolean loopback;

		Fetched(String body, long maxAge, boolean loopback) {
			this.body = body;
			this.maxAge = maxAge;
			this.loopback = loopback;
		}
	}

	/** The fetch in use, fetch below by default. */
	static Fetcher fetcher;

	/**
	 * at is the clock reading when the document was stored and keep its lifetime in milliseconds;
	 * the document counts as fresh while the time since at is below keep.
	 */
	static class Kept {
		final String json;
		final long at;
		final long keep;
		final boolean loopback;

		Kept(String json, long at, long keep, boolean loopback) {
			this.json = json;
			this.at = at;
			this.keep = keep;
			this.loopback = loopback;
		}
	}

	/** True if the id is an https address, the form of an outside client's id. */
	public static boolean isOutside(String id) {
		// Only the prefix is checked; idProblem does the full check.
		return id != null && id.startsWith(SCHEME);
	}

	/** The reason an address is not a client of this server, null if it is one. */
	public static String idProblem(String id) {
		// The checks run cheapest first, so later ones may rely on an ASCII, space-free, https id
		// of at most 300 characters.
		if (id == null || id.equals("")) {
			return "the client id is empty";
		}
		if (id.length() > MOST_ID) {
			return "the client id is longer than 300 characters";
		}
		for (int x = 0; x < id.length(); x++) {
			char c = id.charAt(x);
			if (c <= 0x20 || c >= 0x7f) {
				return "the client id holds a space, a control character or a character outside ASCII";
			}
		}
		if (id.indexOf('\\') >= 0) {
			return "the client id holds a backslash";
		}
		if (!id.startsWith(SCHEME)) {
			return "the client id is not an https:// address";
		}
		if (id.indexOf('#') >= 0) {
			return "the client id has a fragment";
		}
		if (id.indexOf('?') >= 0) {
			return "the client id has a query";
		}
		String rest = id.substring(SCHEME.length());
		int slash = rest.indexOf('/');
		String auth = slash < 0 ? rest : rest.substring(0, slash);
		String path = slash < 0 ? "" : rest.substring(slash);
		if (auth.indexOf('@') >= 0) {
			return "the client id has a user part";
		}
		String host = hostText(auth);
		if (host.equals("")) {
			return "the client id has no host";
		}
		if (host.startsWith("[") ? !bracketed6(host) : !hostName(host)) {
			return "the client id's host is neither a name nor an address";
		}
		// Whatever follows the host text is the port part, e.g. ":8443"; leftovers such as "]x"
		// after a bracketed host fail the pattern.
		String port = auth.substring(host.length());
		// The pattern allows at most five digits, so parseInt cannot overflow before the range
		// test.
		if (!port.equals("") && (!port.matches(":[0-9]{1,5}") || Integer.parseInt(port.substring(1)) < 1 || Integer.parseInt(port.substring(1)) > 65535)) {
			return "the client id's port is not a number from 1 to 65535";
		}
		if (path.equals("") || path.equals("/")) {
			return "the client id has no path";
		}
		// Each '%' must be followed by two hex digits, which x += 2 then steps over.
		for (int x = 0; x < path.length(); x++) {
			char c = path.charAt(x);
			if (c == '%') {
				if (x + 2 >= path.length() || Character.digit(path.charAt(x + 1), 16) < 0 || Character.digit(path.charAt(x + 2), 16) < 0) {
					return "the client id's path holds a character an address cannot have";
				}
				x += 2;
			} else if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) && PATH_CHARS.indexOf(c) < 0) {
				return "the client id's path holds a character an address cannot have";
			}
		}
		// The limit -1 keeps empty trailing segments, so "/a/" gives "a" and "".
		String[] segments = path.substring(1).split("/", -1);
		for (int x = 0; x < segments.length; x++) {
			// Percent-encoded dots count as dots, so a segment written "%2e%2E" is refused like
			// "..".
			String s = segments[x].replace("%2e", ".").replace("%2E", ".");
			if (s.equals(".") || s.equals("..")) {
				return "the client id has a . or .. segment";
			}
		}
		return null;
	}

	/**
	 * A bracketed host runs up to and including ']', an unclosed one is the whole auth, and
	 * otherwise the host stops at the first colon.
	 */
	static String hostText(String auth) {
		if (auth.startsWith("[")) {
			int close = auth.indexOf(']');
			return close < 0 ? auth : auth.substring(0, close + 1);
		}
		int colon = auth.indexOf(':');
		return colon < 0 ? auth : auth.substring(0, colon);
	}

	/**
	 * Labels must be 1 to 63 characters without a leading or trailing hyphen; because the split
	 * keeps empty labels, "a..b" and a trailing dot fail. A dotted IPv4 address also passes as a
	 * name.
	 */
	static boolean hostName(String h) {
		if (h.length() > 253 || !h.matches("[A-Za-z0-9.-]+")) {
			return false;
		}
		String[] labels = h.split("\\.", -1);
		for (int x = 0; x < labels.length; x++) {
			if (labels[x].length() < 1 || labels[x].length() > 63 || labels[x].startsWith("-") || labels[x].endsWith("-")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only the character set and the presence of a colon are checked here; a real parse happens in
	 * sameHost.
	 */
	static boolean bracketed6(String h) {
		return h.length() > 2 && h.startsWith("[") && h.endsWith("]") && h.substring(1, h.length() - 1).matches("[0-9A-Fa-f:.]+") && h.indexOf(':') > 0;
	}

	/** Null if a line of the outside-hosts list is a host name, a *. pattern or a
	 *  bracketed IPv6 address. */
	public static String hostLineProblem(String line) {
		// A null line is treated as "", which fails the host-name pattern.
		String l = line == null ? "" : line;
		boolean ok = l.startsWith("[") ? bracketed6(l) : hostName(l.startsWith("*.") ? l.substring(2) : l);
		return ok ? null : "A host is a name such as files.example.com or a pattern such as *.example.com: " + l;
	}

	/** The host in lower case, a bracketed address in its canonical form so that two
	 *  spellings of one address compare equal. */
	static String sameHost(String host) {
		String h = host == null ? "" : host.toLowerCase();
		if (!bracketed6(h)) {
			return h;
		}
		try {
			InetAddress a = InetAddress.getByName(h.substring(1, h.length() - 1));
			return a instanceof java.net.Inet4Address ? a.getHostAddress() : "[" + a.getHostAddress() + "]";
		} catch (Exception e) {
			// A malformed address literal lands here.
			return h;
		}
	}

	static boolean loopbackName(String host) {
		String h = sameHost(host);
		// Compared after canonicalising, so the uncompressed form of ::1 and the IPv4-mapped
		// spellings of 127.x.x.x are both caught.
		return h.equals("localhost") || h.matches("127(\\.[0-9]{1,3}){3}") || h.equals("[0:0:0:0:0:0:0:1]");
	}

	/** True if host is one of this server's own addresses; loopback names are not. */
	static boolean ownAddress(String host) {
		// Loopback names are left to addressProblem, which allows them only when the caller
		// permits it.
		if (host.equals("") || loopbackName(host)) {
			return false;
		}
		String h = sameHost(host);
		// Entries without "://" are skipped; the host is taken from what follows the scheme and
		// canonicalised like the id's host.
		Vector v = OAuthClients.addresses();
		for (int x = 0; x < v.size(); x++) {
			String a = v.elementAt(x).toString();
			int sep = a.indexOf("://");
			if (sep >= 0 && sameHost(OAuthClient.host(a.substring(sep + 3))).equals(h)) {
				return true;
			}
		}
		return false;
	}

	/** The lower-case host of an outside id, "" for any other id. A user part, if one
	 *  slips in, is set aside. */
	public static String host(String id) {
		// The authority ends at the first '/', '?' or '#', and everything up to the last '@' is
		// dropped.
		if (!isOutside(id)) {
			return "";
		}
		String rest = id.substring(SCHEME.length());
		int end = rest.length();
		for (int x = 0; x < rest.length(); x++) {
			char c = rest.charAt(x);
			if (c == '/' || c == '?' || c == '#') {
				end = x;
				break;
			}
		}
		String auth = rest.substring(0, end);
		if (auth.indexOf('@') >= 0) {
			auth = auth.substring(auth.lastIndexOf('@') + 1);
		}
		return hostText(auth).toLowerCase();
	}

	/** True if the id's host is one of the configured hosts, or no list is configured
	 *  at all. A star pattern names the hosts under it, not the names that merely end
	 *  with the rest of it. */
	public static boolean hostAllowed(String id) {
		// An empty list allows any host.
		Vector lines = OAuthClient.list(OAuthClients.outsideHosts(), false);
		if (lines.size() == 0) {
			return true;
		}
		String h = sameHost(host(id));
		if (h.equals("")) {
			return false;
		}
		for (int x = 0; x < lines.size(); x++) {
			String l = lines.elementAt(x).toString().toLowerCase();
			// Lines that are not valid host entries are skipped rather than refusing everything.
			if (hostLineProblem(l) != null) {
				continue;
			}
			// For "*.example.com" the tail is ".example.com": "a.example.com" matches, while
			// "example.com" is too short and "badexample.com" does not end with the tail.
			if (l.startsWith("*.")) {
				String tail = l.substring(1);
				if (h.length() > tail.length() && h.endsWith(tail)) {
					return true;
				}
			} else if (h.equals(sameHost(l))) {
				return true;
			}
		}
		return false;
	}

	/** The reason the id will not be taken, null if it may be. */
	static String refusal(String id) {
		// Order matters: the switch first, then the id's shape, so the host helpers only ever see
		// a well-formed id.
		if (!OAuthClients.outside()) {
			return "outside clients are off";
		}
		String problem = idProblem(id);
		if (problem != null) {
			return problem;
		}
		if (ownAddress(host(id))) {
			return "the client id is on this server's own address";
		}
		if (!hostAllowed(id)) {
			return "the client id's host " + host(id) + " is not among the hosts outside clients may come from";
		}
		return null;
	}

	/** The client an outside id names, from its kept or freshly fetched document; null
	 *  with the reason in why[0]. */
	public static OAuthClient forAuthorize(String id, boolean loopbackOk, String ip, String[] why) {
		// The flow is: refuse bad ids, reuse a fresh kept document, otherwise apply the
		// per-address rate limit and the concurrency limit, fetch, validate, and keep only
		// documents that pass.
		String no = refusal(id);
		if (no != null) {
			return refused(why, no);
		}
		Kept k = kept(id);
		// A document served from a loopback address is refused for a non-loopback request even
		// while it is still fresh.
		if (k != null && k.loopback && !loopbackOk) {
			return refused(why, "its document is on this computer, for requests made on this computer only");
		}
		// The client is rebuilt from the stored text on each use, so it picks up the
		// outside-client settings configured at that moment.
		if (k != null && clock.getAsLong() - k.at < k.keep) {
			try {
				return fromDocument(id, k.json);
			} catch (Exception e) {
				// The kept document no longer passes; fetch it again below.
				forget(id);
			}
		}
		// Callers with no address share the one key "oauth-fetch:"; a positive result from take is
		// treated as over the limit.
		if (ApiLimits.take("oauth-fetch:" + (ip == null ? "" : ip), MOST_FETCHES_PER_MINUTE) > 0) {
			return refused(why, "too many document fetches from this address");
		}
		if (!fetching.tryAcquire()) {
			return refused(why, "too many document fetches at once");
		}
		Fetched f;
		try {
			f = fetcher.fetch(id, loopbackOk);
		} catch (Exception e) {
			forget(id);
			return refused(why, "its document could not be fetched: " + words(e));
		} finally {
			// Released in finally, so the permit is returned whether the fetch returns or throws.
			fetching.release();
		}
		OAuthClient c;
		try {
			c = fromDocument(id, f.body);
		} catch (Exception e) {
			forget(id);
			return refused(why, "its document does not pass: " + words(e));
		}
		// Only a document that passed validation is stored.
		keep(id, f);
		return c;
	}

	/** The client for the token endpoint: from the kept document if there is one,
	 *  else from the settings alone; nothing is fetched. */
	public static OAuthClient forToken(String id) {
		return forToken(id, null);
	}

	/**
	 * Unlike forAuthorize, this applies no freshness or loopback test to the kept document, and
	 * without one it falls back to a client named after the host with no redirect addresses.
	 */
	public static OAuthClient forToken(String id, String[] why) {
		String no = refusal(id);
		if (no != null) {
			return refused(why, no);
		}
		Kept k = kept(id);
		if (k != null) {
			try {
				return fromDocument(id, k.json);
			} catch (Exception e) {
				// Fall back to the settings below.
			}
		}
		return make(id, host(id), new Vector());
	}

	/** The given client made again with the outside-client settings now configured. */
	public static OAuthClient withSettings(OAuthClient c) {
		return make(c.id, c.name, c.redirectUris);
	}

	static OAuthClient refused(String[] why, String text) {
		// why may be null or empty, in which case the reason is dropped.
		if (why != null && why.length > 0) {
			why[0] = text;
		}
		return null;
	}

	static String words(Exception e) {
		return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
	}

	/** The document read as a JSON client metadata object and made a client. Anything
	 *  the document asks that an outside client does not have is a reason not to take it. */
	static OAuthClient fromDocument(String id, String json) throws Exception {
		// Parse errors are folded into the one "not a JSON object" message.
		Object o;
		try {
			o = JSONValue.parseStrict(json);
		} catch (Exception e) {
			o = null;
		}
		if (!(o instanceof Map)) {
			throw new Exception("the document is not a JSON object");
		}
		Map d = (Map) o;
		Object cid = d.get("client_id");
		// client_id must equal the id exactly, character for character.
		if (!(cid instanceof String) || !cid.equals(id)) {
			throw new Exception("the document's client_id is not the address it was fetched from");
		}
		if (d.containsKey("client_secret") || d.containsKey("client_secret_expires_at")) {
			throw new Exception("the document holds a client secret, which an outside client cannot have");
		}
		Object method = d.get("token_endpoint_auth_method");
		// An absent method is allowed; any value other than "none" is refused.
		if (method != null && !method.equals("none")) {
			throw new Exception("the document asks for a client authentication other than none, which this server does not take from an outside client");
		}
		Object n = d.get("client_name");
		if (n != null && !(n instanceof String)) {
			throw new Exception("the document's client_name is not text");
		}
		Object r = d.get("redirect_uris");
		if (!(r instanceof List)) {
			throw new Exception("the document's redirect_uris is not a list of addresses");
		}
		List rus = (List) r;
		if (rus.size() < 1) {
			throw new Exception("the document lists no redirect address");
		}
		// Capped so one document cannot carry an unbounded redirect list into the client.
		if (rus.size() > MOST_REDIRECTS) {
			throw new Exception("the document lists more than 20 redirect addresses");
		}
		Vector redirects = new Vector();
		for (int x = 0; x < rus.size(); x++) {
			if (!(rus.get(x) instanceof String)) {
				throw new Exception("the document's redirect_uris is not a list of addresses");
			}
			if (OAuthClient.redirectProblem((String) rus.get(x), false) != null) {
				throw new Exception("the document lists a redirect address that cannot be used: only https, or http on this computer, without a fragment, a user part or a backslash");
			}
			redirects.addElement(rus.get(x));
		}
		// The name holds whatever text the document serves and is shown where a person
		// decides on the client; a direction override or a zero-width character in it
		// would deceive that reader, so controls, format characters, line and paragraph
		// separators and lone surrogates are taken out.
		String name = n == null ? "" : cleanName((String) n);
		// A name that cleans down to nothing falls back to the host.
		return make(id, name.equals("") ? host(id) : name, redirects);
	}

	/** name with the marks a reader cannot see taken out, cut back to 60 code points. */
	static String cleanName(String s) {
		StringBuilder sb = new StringBuilder();
		int x = 0;
		while (x < s.length()) {
			int cp = s.codePointAt(x);
			x += Character.charCount(cp);
			int t = Character.getType(cp);
			if (Character.isISOControl(cp) || t == Character.FORMAT || t == Character.LINE_SEPARATOR || t == Character.PARAGRAPH_SEPARATOR || t == Character.SURROGATE) {
				continue;
			}
			sb.appendCodePoint(cp);
		}
		String name = sb.toString().trim();
		if (name.codePointCount(0, name.length()) > MOST_NAME) {
			// offsetByCodePoints cuts after 60 whole code points, so a surrogate pair is never
			// split; trim runs again because the cut may leave a trailing space.
			name = name.substring(0, name.offsetByCodePoints(0, MOST_NAME)).trim();
		}
		return name;
	}

	static OAuthClient make(String id, String name, Vector redirects) {
		// Every outside client is built as an enabled public "user" client asking for consent,
		// with level, who, roles and refresh read from the current settings and resources fixed to
		// mcp and api.
		Properties p = new Properties();
		p.put("id", id);
		p.put("name", name);
		p.put("kind", "user");
		p.put("enabled", "true");
		p.put("public", "true");
		p.put("redirect_uris", join(redirects));
		p.put("consent", "ask");
		p.put("level", OAuthClients.outsideLevel());
		p.put("who", OAuthClients.outsideWho());
		p.put("who_roles", OAuthClients.outsideRoles());
		p.put("refresh", String.valueOf(OAuthClients.outsideRefresh()));
		p.put("resources", "mcp\napi");
		return new OAuthClient(p);
	}

	/**
	 * Joins the redirect addresses with newlines, one per line, with no trailing newline.
	 */
	static String join(Vector v) {
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < v.size(); x++) {
			sb.append(x == 0 ? "" : "\n").append(v.elementAt(x));
		}
		return sb.toString();
	}

	/** How long the document is kept for the address that served it, from its
	 *  Cache-Control max-age, clamped to the limits above; an hour without one. */
	static long keepFor(long maxAge) {
		// Examples: -1 gives 3600000; 0 (no-store) and 120 both give 300000; 7200 gives 7200000;
		// 86400 or more gives 86400000. The comparison runs before multiplying, so a huge max-age
		// never overflows.
		if (maxAge < 0) {
			return DEFAULT_KEEP;
		}
		if (maxAge >= MAX_KEEP / 1000) {
			return MAX_KEEP;
		}
		return Math.max(MIN_KEEP, maxAge * 1000L);
	}

	static synchronized void keep(String id, Fetched f) {
		// Removing first moves the id to the end of the insertion order, so the eviction loop
		// below drops the oldest stored entries and never the one just added.
		docs.remove(id);
		docs.put(id, new Kept(f.body, clock.getAsLong(), keepFor(f.maxAge), f.loopback));
		Iterator<String> it = docs.keySet().iterator();
		while (docs.size() > MOST_KEPT && it.hasNext()) {
			it.next();
			it.remove();
		}
	}

	/**
	 * keep, kept and forget all lock the class, and docs is a plain LinkedHashMap, so every access
	 * to it should go through them.
	 */
	static synchronized Kept kept(String id) {
		return docs.get(id);
	}

	static synchronized void forget(String id) {
		docs.remove(id);
	}

	/** The reason the address must not be fetched from, null if it may be: link-local,
	 *  any-local and multicast addresses, special-use ranges, this server's own
	 *  addresses and the closed addresses are refused. */
	static String addressProblem(InetAddress a, boolean loopbackOk) {
		// Link-local, any-local, multicast and special-use addresses are refused even when
		// loopback is allowed; only after those checks can an allowed loopback address pass.
		String ip = a.getHostAddress();
		if (a.isLinkLocalAddress() || a.isAnyLocalAddress() || a.isMulticastAddress()) {
			return "the document's host is at " + ip + ", a link-local, any-local or multicast address";
		}
		String special = specialUse(a);
		if (special != null) {
			return "the document's host is at " + ip + ", " + special;
		}
		if (a.isLoopbackAddress() && loopbackOk) {
			return null;
		}
		if (!a.isLoopbackAddress() && EndpointPolicy.closedAddress(ip) != null) {
			return "the document's host is this server";
		}
		String why = ApiEvents.closedAddress(ip);
		return why == null ? null : "the document's host is closed: " + why;
	}

	/** The IETF special-use range the address lies in, null for any other address. */
	static String specialUse(InetAddress a) {
		// The first four bytes exist in both IPv4 and IPv6 arrays, so reading them before the
		// length test is within bounds.
		byte[] b = a.getAddress();
		int b0 = b[0] & 255;
		int b1 = b[1] & 255;
		int b2 = b[2] & 255;
		int b3 = b[3] & 255;
		if (b.length == 4) {
			if (b0 == 192 && b1 == 0 && b2 == 0) {
				return "an address of the IETF's protocols (192.0.0.0/24)";
			}
			if (b0 == 192 && b1 == 0 && b2 == 2 || b0 == 198 && b1 == 51 && b2 == 100 || b0 == 203 && b1 == 0 && b2 == 113) {
				return "a documentation address";
			}
			if (b0 == 192 && b1 == 88 && b2 == 99) {
				return "a 6to4 relay address (192.88.99.0/24)";
			}
			// Masking the low bit makes 198.18 and 198.19 both match, which is the /15.
			if (b0 == 198 && (b1 & 0xfe) == 18) {
				return "a benchmarking address (198.18.0.0/15)";
			}
			if (b0 >= 240) {
				return "a reserved address (240.0.0.0/4)";
			}
			return null;
		}
		// w0 and w1 are the first two 16-bit groups, e.g. 2001:db8:: gives w0 0x2001 and w1
		// 0x0db8; w1 < 0x200 covers the /23 and w1 < 0x1000 under 3fff the /20.
		int w0 = b0 << 8 | b1;
		int w1 = b2 << 8 | b3;
		if (w0 == 0x2001 && w1 < 0x200) {
			return "an address of the IETF's protocols (2001::/23, Teredo among them)";
		}
		if (w0 == 0x2001 && w1 == 0x0db8 || w0 == 0x3fff && w1 < 0x1000) {
			return "a documentation address";
		}
		if (w0 == 0x2002) {
			return "a 6to4 address (2002::/16)";
		}
		boolean zero45 = b[4] == 0 && b[5] == 0;
		boolean zero67 = b[6] == 0 && b[7] == 0;
		if (w0 == 0x0100 && w1 == 0x0000 && zero45 && zero67) {
			return "a discard address (100::/64)";
		}
		// The /48 is the groups 0064, ff9b and 0001.
		if (w0 == 0x0064 && w1 == 0xff9b && b[4] == 0 && b[5] == 1) {
			return "a local translation address (64:ff9b:1::/48)";
		}
		return null;
	}

	/** A TLS context that trusts the anchors Fips gives. */
	static SSLContext context() throws Exception {
		// Trust comes only from Fips.trustAnchors, with Fips.random seeding the context.
		javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(Fips.trustAnchors());
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(null, tmf.getTrustManagers(), Fips.random());
		return c;
	}

	static Fetched fetch(String id, boolean loopbackOk) throws Exception {
		// Checked again because the fetcher can be called on its own; a passing id always has a
		// non-empty path, so the indexOf below finds a '/'.
		String problem = idProblem(id);
		if (problem != null) {
			throw new Exception(problem);
		}
		String rest = id.substring(SCHEME.length());
		String auth = rest.substring(0, rest.indexOf('/'));
		String path = rest.substring(auth.length());
		String host = hostText(auth);
		// The auth is longer than the host only when a ":port" follows, which idProblem has
		// already proved numeric.
		int port = auth.length() > host.length() ? Integer.parseInt(auth.substring(host.length() + 1)) : 443;
		boolean literal6 = host.startsWith("[");
		String bare = literal6 ? host.substring(1, host.length() - 1) : host;
		InetAddress a;
		try {
			// Only the first resolved address is vetted, and the socket connects to that same
			// InetAddress, so the name is not looked up again between check and connect.
			a = InetAddress.getAllByName(bare)[0];
		} catch (Exception e) {
			throw new Exception("the name " + bare.toLowerCase() + " does not resolve");
		}
		String closed = addressProblem(a, loopbackOk);
		if (closed != null) {
			throw new Exception(closed);
		}
		Socket plain = new Socket();
		Socket open = plain;
		ScheduledFuture watch = null;
		try {
			try {
				plain.connect(new InetSocketAddress(a, port), CONNECT_MS);
			} catch (java.net.SocketTimeoutException e) {
				throw new Exception("the document's address did not answer within 5 seconds");
			} catch (Exception e) {
				throw new Exception("the document's address could not be reached");
			}
			// One deadline covers handshake and reading together; the scheduled close ends the
			// exchange at the deadline even if a peer keeps trickling bytes that would reset each
			// read timeout.
			long deadline = System.currentTimeMillis() + READ_MS;
			watch = timer.schedule(() -> { try { plain.close(); } catch (Exception e) { } }, READ_MS, TimeUnit.MILLISECONDS);
			plain.setSoTimeout(READ_MS);
			SSLSocket tls;
			try {
				// Layered over the connected socket with autoClose true; bare is passed so the
				// certificate is checked against the host from the id.
				tls = (SSLSocket) context().getSocketFactory().createSocket(plain, bare, port, true);
				open = tls;
				SSLParameters sp = tls.getSSLParameters();
				sp.setEndpointIdentificationAlgorithm("HTTPS");
				// HTTPS endpoint identification checks the certificate against the host; server
				// name indication is set only for names, since it carries no IP literal.
				if (!literal6 && !bare.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) {
					List<SNIServerName> names = new ArrayList<SNIServerName>();
					names.add(new SNIHostName(bare));
					sp.setServerNames(names);
				}
				tls.setSSLParameters(sp);
				tls.setUseClientMode(true);
				tls.startHandshake();
			} catch (Exception e) {
				// Once the watch has closed the socket, the handshake can fail with an unrelated
				// error, so being past the deadline is reported as a timeout too.
				if (e instanceof java.net.SocketTimeoutException || System.currentTimeMillis() >= deadline) {
					throw new Exception("the document's address did not answer within 5 seconds");
				}
				if (certificateFailed(e)) {
					throw new Exception("the document's address has no certificate that a trusted authority issued for " + bare.toLowerCase());
				}
				throw new Exception("the TLS handshake with the document's address failed");
			}
			// One byte larger than the cap, so an answer exceeding 8192 bytes is detected instead
			// of being silently cut.
			byte[] b = new byte[MOST_READ + 1];
			int n = 0;
			Object[] answer = null;
			try {
				OutputStream out = tls.getOutputStream();
				// The path and the Host header are sent exactly as the id has them, port included;
				// Connection: close lets the end of the stream mark the body's end when no length
				// is sent.
				out.write(("GET " + path + " HTTP/1.1\r\nHost: " + auth + "\r\nAccept: application/json\r\nUser-Agent: CrushMFT\r\nConnection: close\r\n\r\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII));
				out.flush();
				InputStream in = tls.getInputStream();
				while (answer == null) {
					long left = deadline - System.currentTimeMillis();
					if (left <= 0) {
						throw new java.net.SocketTimeoutException();
					}
					// The timeout shrinks to the time left, but is at least 1 ms because 0 would
					// mean wait forever.
					tls.setSoTimeout((int) Math.max(1, Math.min(READ_MS, left)));
					int got = in.read(b, n, b.length - n);
					if (got < 0) {
						// With eof set, answer either returns a result or throws, so the loop
						// always ends here.
						answer = answer(b, n, true);
						break;
					}
					n += got;
					if (n > MOST_READ) {
						throw new Exception("the document is larger than 8 KB");
					}
					// The whole buffer is parsed again after every read; null means more bytes are
					// still owed.
					answer = answer(b, n, false);
				}
			} catch (IOException e) {
				if (e instanceof java.net.SocketTimeoutException || System.currentTimeMillis() >= deadline) {
					throw new Exception("the document's address did not answer within 5 seconds");
				}
				throw new Exception("the document's address broke the connection before the document was read");
			}
			String text;
			try {
				// Strict decoding, so malformed UTF-8 is refused rather than replaced.
				text = java.nio.charset.StandardCharsets.UTF_8.newDecoder().onMalformedInput(java.nio.charset.CodingErrorAction.REPORT).onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT).decode(ByteBuffer.wrap((byte[]) answer[0])).toString();
			} catch (java.nio.charset.CharacterCodingException e) {
				throw new Exception("the document is not UTF-8 text");
			}
			return new Fetched(text, maxAge((String) answer[1]), a.isLoopbackAddress());
		} finally {
			// Cancels the watch and closes both sockets on every path; closing twice is harmless,
			// and errors are ignored.
			if (watch != null) {
				watch.cancel(false);
			}
			try { open.close(); } catch (Exception e) { }
			try { plain.close(); } catch (Exception e) { }
		}
	}

	static boolean certificateFailed(Throwable e) {
		// Follows at most ten causes, since certificate failures usually arrive wrapped in the
		// handshake exception.
		for (int x = 0; e != null && x < 10; x++, e = e.getCause()) {
			if (e instanceof java.security.cert.CertificateException || e instanceof java.security.cert.CertPathValidatorException || e instanceof java.security.cert.CertPathBuilderException) {
				return true;
			}
		}
		return false;
	}

	/** The answer read so far as an Object[] of the document body and the Cache-Control,
	 *  or null while more is still owed. eof is true once the connection has shut. */
	static Object[] answer(byte[] b, int n, boolean eof) throws Exception {
		int end = -1;
		// end is the index of the first CRLFCRLF, which separates the headers from the body.
		for (int x = 0; x + 3 < n && end < 0; x++) {
			if (b[x] == '\r' && b[x + 1] == '\n' && b[x + 2] == '\r' && b[x + 3] == '\n') {
				end = x;
			}
		}
		if (end < 0) {
			if (eof) {
				throw new Exception("the document's address did not answer with HTTP");
			}
			return null;
		}
		// ISO-8859-1 maps each byte to one char, so any header bytes decode and the header offsets
		// stay byte offsets.
		String[] lines = new String(b, 0, end, java.nio.charset.StandardCharsets.ISO_8859_1).split("\r\n", -1);
		Matcher m = STATUS.matcher(lines[0]);
		if (!m.matches()) {
			throw new Exception("the document's address did not answer with HTTP");
		}
		int status = Integer.parseInt(m.group(1));
		if (status >= 300 && status < 400) {
			throw new Exception("the document's address answered " + status + "; redirects are not followed");
		}
		if (status != 200) {
			throw new Exception("the document's address answered " + status + ", not 200");
		}
		String type = null;
		String length = null;
		String transfer = null;
		String coding = null;
		StringBuffer cache = new StringBuffer();
		for (int x = 1; x < lines.length; x++) {
			int colon = lines[x].indexOf(':');
			// Every header line must be a token name followed by a colon, so folded continuation
			// lines are refused.
			if (colon < 1 || !FIELD_NAME.matcher(lines[x].substring(0, colon)).matches()) {
				throw new Exception("the answer's header fields cannot be read");
			}
			String name = lines[x].substring(0, colon).toLowerCase();
			String value = lines[x].substring(colon + 1).trim();
			if (name.equals("content-type")) {
				if (type != null) {
					throw new Exception("the answer names its type twice");
				}
				type = value;
			} else if (name.equals("content-length")) {
				// A repeated Content-Length is accepted only when every copy is identical.
				if (length != null && !length.equals(value)) {
					throw new Exception("the answer's lengths disagree");
				}
				length = value;
			} else if (name.equals("transfer-encoding")) {
				transfer = transfer == null ? value : transfer + "," + value;
			} else if (name.equals("content-encoding")) {
				coding = coding == null ? value : coding + "," + value;
			} else if (name.equals("cache-control")) {
				cache.append(cache.length() == 0 ? "" : ",").append(value);
			}
		}
		// Parameters are dropped, so "application/ld+json; charset=utf-8" is read as
		// "application/ld+json" and accepted through the +json rule.
		String media = type == null ? "" : (type.indexOf(';') < 0 ? type : type.substring(0, type.indexOf(';'))).trim().toLowerCase();
		if (!media.equals("application/json") && !(MEDIA_TYPE.matcher(media).matches() && media.endsWith("+json"))) {
			throw new Exception("the document is not JSON: its Content-Type does not say so");
		}
		if (coding != null && !coding.trim().equalsIgnoreCase("identity")) {
			throw new Exception("the document is compressed, which is not taken");
		}
		boolean chunked = false;
		if (transfer != null) {
			// Only plain chunked is taken; a combination such as "gzip, chunked" is refused.
			if (!transfer.trim().equalsIgnoreCase("chunked")) {
				throw new Exception("the answer's transfer coding is not taken");
			}
			if (length != null) {
				throw new Exception("the answer has both a length and chunks");
			}
			chunked = true;
		}
		int start = end + 4;
		byte[] body;
		if (chunked) {
			body = dechunk(b, start, n);
			if (body == null) {
				if (eof) {
					throw new Exception("the document ended early");
				}
				return null;
			}
		} else if (length != null) {
			// Nine digits at most keep start + len within int range.
			if (!length.matches("[0-9]{1,9}")) {
				throw new Exception("the answer's length cannot be read");
			}
			int len = Integer.parseInt(length);
			// The limit counts the headers too, since the body must fit the same buffer.
			if (start + len > MOST_READ) {
				throw new Exception("the document is larger than 8 KB");
			}
			if (n - start < len) {
				if (eof) {
					throw new Exception("the document ended early");
				}
				return null;
			}
			body = java.util.Arrays.copyOfRange(b, start, start + len);
		} else if (eof) {
			body = java.util.Arrays.copyOfRange(b, start, n);
		} else {
			return null;
		}
		return new Object[] {body, cache.toString()};
	}

	/**
	 * Returns null while bytes are still missing and throws on malformed framing. For example,
	 * "5\r\nhello\r\n0\r\n\r\n" yields "hello"; chunk extensions after ';' are ignored, and
	 * trailer lines are skipped up to the empty line.
	 */
	static byte[] dechunk(byte[] b, int at, int n) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int p = at;
		while (true) {
			int eol = lineEnd(b, p, n);
			if (eol < 0) {
				return null;
			}
			String size = new String(b, p, eol - p, java.nio.charset.StandardCharsets.ISO_8859_1);
			if (size.indexOf(';') >= 0) {
				size = size.substring(0, size.indexOf(';'));
			}
			size = size.trim();
			if (!size.matches("[0-9A-Fa-f]{1,6}")) {
				throw new Exception("the answer's chunks cannot be read");
			}
			int len = Integer.parseInt(size, 16);
			p = eol + 2;
			if (len == 0) {
				while (true) {
					int e = lineEnd(b, p, n);
					if (e < 0) {
						return null;
					}
					if (e == p) {
						return out.toByteArray();
					}
					p = e + 2;
				}
			}
			// Requires the chunk data plus its CRLF to be present, which also keeps b[p + 1] in
			// bounds below.
			if (n - p < len + 2) {
				return null;
			}
			out.write(b, p, len);
			p += len;
			if (b[p] != '\r' || b[p + 1] != '\n') {
				throw new Exception("the answer's chunks cannot be read");
			}
			p += 2;
		}
	}

	/**
	 * Gives the index of the CR of the first CRLF in b[p, n), or -1 if there is none.
	 */
	static int lineEnd(byte[] b, int p, int n) {
		for (int x = p; x + 1 < n; x++) {
			if (b[x] == '\r' && b[x + 1] == '\n') {
				return x;
			}
		}
		return -1;
	}

	/** The smallest max-age in seconds, 0 when no-store or no-cache is sent, -1 when no
	 *  max-age is given. */
	static long maxAge(String cacheControl) {
		// For example, "max-age=600, max-age=60" gives 60, "no-cache, max-age=600" gives 0, and ""
		// gives -1.
		long age = -1;
		boolean not = false;
		String[] parts = cacheControl == null ? new String[0] : cacheControl.split(",");
		for (int x = 0; x < parts.length; x++) {
			String d = parts[x].trim().toLowerCase();
			if (d.equals("no-store") || d.equals("no-cache")) {
				not = true;
			} else if (d.startsWith("max-age=")) {
				// A quoted value is taken too; a value too long to parse counts as very large.
				String v = d.substring(8).trim();
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
					v = v.substring(1, v.length() - 1);
				}
				if (v.matches("[0-9]+")) {
					long s = v.length() > 12 ? 4611686018427387L : Long.parseLong(v);
					age = age < 0 ? s : Math.min(age, s);
				}
			}
		}
		return not ? 0 : age;
	}

	/**
	 * A single daemon thread runs the close-at-deadline watches; it is allowed to time out when
	 * idle, so the executor holds no thread between fetches.
	 */
	static final ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1, r -> { Thread t = new Thread(r, "OAuth outside client fetch timer"); t.setDaemon(true); return t; });
	/**
	 * Insertion-ordered, which keep relies on to evict the oldest entry.
	 */
	static final LinkedHashMap<String, Kept> docs = new LinkedHashMap<String, Kept>();

	static {
		// Cancelled watches leave the queue at once instead of waiting out their delay.
		timer.setRemoveOnCancelPolicy(true);
		timer.setKeepAliveTime(60, TimeUnit.SECONDS);
		timer.allowCoreThreadTimeOut(true);
		// Set here, after the timer and map above are initialised, as the default fetch.
		fetcher = OAuthOutside::fetch;
	}
}
