package branevik.oauth;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.api.ApiSettings;
import branevik.handlers.Log;
import branevik.server.ServerStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/** The address and the metadata document of an OAuth 2.0 protected resource (RFC 9728).
 *
 * <p>The server, the API and its MCP server each have their own document, answered at the server's
 * addresses and behind every reverse proxy path of an HTTP or HTTPS listener.</p> */
public class OAuthResource {
    /** The well-known metadata document path (RFC 9728). */
    public static final String WELL_KNOWN = "/.well-known/oauth-protected-resource";
    /** The path of the API. */
    static final String API_PATH = "/WebInterface/api/v1";

    /** The path of the MCP server. */
    static final String MCP_PATH = "/WebInterface/api/v1/mcp";

    /** A host that had a warning logged for it is not warned for again for this many milliseconds. */
    static final long WARN_MS = 10L * 60L * 1000L;
    /** The most hosts remembered as warned for, so requests carrying many names cannot grow the map without bound. */
    static final int WARN_HOSTS = 200;
    /** The hosts a request came as, each with the moment its warning was logged. */
    static final HashMap<String, Long> warned = new HashMap<String, Long>();

    /** The configured address of this server that the Host field of a request names.
     *
     * <p>The host is compared ignoring its case; a port left out is the standard one of the address's
     * scheme.</p>
     *
     * <p>{@code null} on a host that is not one of this server's addresses, or on a field that is no
     * host name.</p> */
    public static String addressFor(String hostField) {
        // A null field is treated like any unknown host, so callers need no separate null check.
        if (hostField == null) return null;
        String f = hostField.trim();
        // A malformed field is rejected before it is split, so it can never match a configured
        // address.
        if (!grammatical(f)) return null;
        String host = host(f);
        // The port is whatever follows the host's colon, for example "files.local:8443" gives
        // "8443". A bare trailing colon, as in "files.local:", leaves "" and so falls back to the
        // scheme's default port.
        String port = f.length() > host.length() ? f.substring(host.length() + 1) : "";
        Vector v = OAuthClients.addresses();
        for (int x = 0; x < v.size(); x++) {
            String a = v.elementAt(x).toString();
            int sep = a.indexOf("://");
            // An entry without "://" has no scheme to take a default port from, so it is passed
            // over.
            if (sep < 0) continue;
            String scheme = a.substring(0, sep);
            String auth = a.substring(sep + 3);
            String ah = host(auth);
            String ap = auth.length() > ah.length() ? auth.substring(ah.length() + 1) : "";
            // Only http and https have a default port. An address of another scheme matches only
            // when it states its port.
            int def = scheme.equals("https") ? 443 : scheme.equals("http") ? 80 : -1;
            // number() gives -1 for a non-numeric port. The want > 0 test then rejects it, and it
            // also rejects port 0.
            int want = ap.equals("") ? def : number(ap);
            int got = port.equals("") ? def : number(port);
            if (want > 0 && want == got && ah.equalsIgnoreCase(host)) return a;
        }
        return null;
    }

    /** The host part of an authority, with no port after it. */
    static String host(String field) {
        // Only a colon after the last ']' separates a port, so the colons inside an IPv6 literal
        // stay in the host. "[::1]:8080" gives "[::1]", while "[::1]" and "host" come back whole.
        return field.lastIndexOf(':') > field.lastIndexOf(']') ? field.substring(0, field.lastIndexOf(':')) : field;
    }

    /** A port in number form, -1 when the field is not one. */
    static int number(String digits) {
        // At most five digits are accepted, so parseInt cannot overflow.
        return digits.matches("[0-9]{1,5}") ? Integer.parseInt(digits) : -1;
    }

    /** Whether a host field is a registered name or a bracketed address, with an optional numeric port. */
    static boolean grammatical(String field) {
        if (field == null || field.equals("")) return false;
        String host = host(field);
        String port = field.length() > host.length() ? field.substring(host.length() + 1) : "";
        // The port may be empty, as in "host:", but may hold only digits.
        if (!port.matches("[0-9]{0,5}")) return false;
        // A bracketed host needs at least one colon and may hold only hex digits, dots and colons.
        if (host.startsWith("[")) return host.matches("\\[[0-9A-Fa-f.]*:[0-9A-Fa-f:.]*\\]");
        // Only unreserved characters are allowed, so user info, percent escapes and spaces are
        // refused.
        return host.matches("[A-Za-z0-9._~-]+");
    }

    /** The proxy prefix and the kind of document ("server", "api" or "mcp") for the path a request came through.
     *
     * <p>{@code null} on a path that is none of them.</p> */
    public static String[] resourceOfPath(String path) {
        if (path == null) return null;
        Vector prefixes = proxyPrefixes();
        for (int x = 0; x < prefixes.size(); x++) {
            String p = prefixes.elementAt(x).toString();
            // The first prefix that matches wins. The empty prefix comes first, so
            // "/WebInterface/api/v1" maps to prefix "".
            if (path.equals(p)) return new String[] { p, "server" };
            if (path.equals(p + API_PATH)) return new String[] { p, "api" };
            if (path.equals(p + MCP_PATH)) return new String[] { p, "mcp" };
        }
        return null;
    }

    /** The empty prefix, then the reverse proxy path of every HTTP and HTTPS listener, each once. */
    public static Vector proxyPrefixes() {
        Vector v = new Vector();
        // The empty prefix is always listed, even when the settings hold no usable server list.
        v.addElement("");
        Object o = ServerStatus.server_settings.get("server_list");
        if (!(o instanceof Vector)) return v;
        Vector list = (Vector) o;
        for (int x = 0; x < list.size(); x++) {
            if (!(list.elementAt(x) instanceof Properties)) continue;
            Properties item = (Properties) list.elementAt(x);
            String type = item.getProperty("serverType", "");
            if (!type.equalsIgnoreCase("HTTP") && !type.equalsIgnoreCase("HTTPS")) continue;
            String p = item.getProperty("httpReverseProxy", "").trim();
            // A leading "!" is dropped, and the rest is still listed as a prefix.
            if (p.startsWith("!")) p = p.substring(1);
            while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
            // A setting of "" or "/" adds nothing, so the empty prefix is never listed twice.
            if (p.equals("")) continue;
            if (!p.startsWith("/")) p = "/" + p;
            if (!v.contains(p)) v.addElement(p);
        }
        return v;
    }

    /** The metadata document: the resource it describes, its authorization server, scopes and bearer methods. */
    public static JSONObject document(String address, String prefix, String kind) {
        JSONObject o = new JSONObject();
        o.put("resource", address + (prefix == null ? "" : prefix)
                + ("api".equals(kind) ? API_PATH : "mcp".equals(kind) ? MCP_PATH : ""));
        JSONArray servers = new JSONArray();
        servers.add(OAuthClients.issuer());
        o.put("authorization_servers", servers);
        JSONArray scopes = new JSONArray();
        scopes.add("api");
        o.put("scopes_supported", scopes);
        JSONArray methods = new JSONArray();
        methods.add("header");
        o.put("bearer_methods_supported", methods);
        o.put("resource_name", "CrushMFT");
        return o;
    }

    /** Whether a document of the given kind is answered: only while OAuth is enabled, the MCP one only
     * while the MCP server is on, and no kind other than "server", "api" and "mcp". */
    public static boolean answers(String kind) {
        if (kind == null || !OAuthClients.enabled()) return false;
        // The MCP document follows the MCP setting, while the other two kinds depend on OAuth
        // alone.
        if (kind.equals("mcp")) return ApiSettings.mcp();
        return kind.equals("api") || kind.equals("server");
    }

    /** A proxy prefix with no trailing slashes and a leading slash when it is not empty. */
    static String prefix(String proxyPrefix) {
        String p = proxyPrefix == null ? "" : proxyPrefix.trim();
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        if (!p.equals("") && !p.startsWith("/")) p = "/" + p;
        return p;
    }

    /** Where the metadata document of the API or the MCP server lives: under the well-known path when
     * there is no proxy prefix, else under the prefixed resource path followed by "/oauth-resource". */
    public static String metadataUrl(String address, String proxyPrefix, boolean mcp) {
        String p = prefix(proxyPrefix);
        String resource = API_PATH + (mcp ? "/mcp" : "");
        // With no prefix the MCP document is at address +
        // "/.well-known/oauth-protected-resource/WebInterface/api/v1/mcp". With prefix "/p" it is
        // at address + "/p/WebInterface/api/v1/mcp/oauth-resource".
        if (p.equals("")) return address + WELL_KNOWN + resource;
        return address + p + resource + "/oauth-resource";
    }

    /** The WWW-Authenticate value for a request without an access token, or with one that is refused,
     * pointing at the metadata document. */
    public static String challenge(String address, String proxyPrefix, boolean mcp, boolean tokenRefused) {
        // The error attribute appears only when a token was refused, so a request that carried no
        // token gets a challenge without an error.
        return "Bearer realm=\"CrushMFT API\""
                + (tokenRefused ? ", error=\"invalid_token\"" : "")
                + ", resource_metadata=\"" + metadataUrl(address, proxyPrefix, mcp) + "\", scope=\"api\"";
    }

    /** The WWW-Authenticate value for a token that lacks the needed scope (RFC 6750). */
    public static String insufficientScope(String address, String proxyPrefix, boolean mcp) {
        return "Bearer error=\"insufficient_scope\", scope=\"api\", resource_metadata=\""
                + metadataUrl(address, proxyPrefix, mcp) + "\"";
    }

    /** Logs a warning that a request came as a host that is not one of this server's addresses.
     *
     * <p>Warned for at most once per host per {@link #WARN_MS} milliseconds, remembering at most
     * {@link #WARN_HOSTS} hosts. Fields that are no host name share one entry.</p> */
    public static void unknownHost(String hostField) {
        unknownHost(hostField, System.currentTimeMillis());
    }

    /** @return whether a warning was logged. */
    static boolean unknownHost(String hostField, long now) {
        String f = hostField == null ? "" : hostField.trim();
        if (f.equals("")) return false;
        // Fields over 255 characters are cut, keeping both map keys and log lines bounded. A "..."
        // in the log marks the cut.
        boolean cut = f.length() > 255;
        if (cut) f = f.substring(0, 255);
        // Lower-casing makes case variants share one entry. Every field that is not a host name
        // shares the "" key, so they produce one warning per window between them.
        String named = grammatical(f) ? f.toLowerCase(Locale.ROOT) : null;
        String key = named == null ? "" : named;
        synchronized (warned) {
            Long last = warned.get(key);
            if (last != null && (now - last) < WARN_MS) return false;
            // Pruning runs only for a new key. An expired entry for a known key is simply
            // overwritten below.
            if (last == null && warned.size() >= WARN_HOSTS) {
                // Forget the hosts whose warning has expired; if the map is still full, this host goes unwarned.
                Iterator<Map.Entry<String, Long>> it = warned.entrySet().iterator();
                while (it.hasNext()) if (now - it.next().getValue() >= WARN_MS) it.remove();
                // When every remembered warning is still recent, this host is not logged and not
                // remembered.
                if (warned.size() >= WARN_HOSTS) return false;
            }
            // The window for this host restarts from now.
            warned.put(key, now);
        }
        // A field that is not a host name is never written into the log.
        String who = named == null ? "a host that is not named here (its Host field is not a host name)"
                : named + (cut ? "..." : "");
        Log.log("SERVER", 0, "OAuth for the API: a request came to " + who + ", which is not one of this server's addresses (Preferences, API, OAuth, Other addresses); MCP clients cannot find where to sign in there.");
        return true;
    }
}
