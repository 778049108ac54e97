/*
 * Serves one secret from a wallet, either a vendor vault reached through Vault or a custom HTTPS
 * REST endpoint, through the GenericClient file interface. login2 either fetches the secret bytes
 * into fetched or, for a vendor profile with no secret id, stores a listing in listed. list then
 * shows the profile's settings as fake file rows, stat returns the sign-in time and download
 * returns the bytes from material. The static secretFor path resolves a password from a KEYVAULT:
 * connection profile reference: it checks the object type and the allowed hosts, then reads or
 * fills a shared per-profile cache that clearCache empties along with the Vault layer.
 */
package com.branevik.client;

import com.branevik.client.vault.Vault;
import com.branevik.client.vault.VaultSaid;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

public class KeyVaultClient extends GenericClient {
    /**
     * Shared by every instance and by secretFor, keyed by the upper-cased profile name; each entry
     * is a Properties with "value" and "time" in milliseconds, and all access holds the lock on
     * this object.
     */
    private static final Properties cache = new Properties();
    /**
     * Holds only "time" once login2 succeeds; stat returns it when non-empty, and list uses it to
     * decide whether to add the last-fetch row.
     */
    Properties secret_info = new Properties();
    /**
     * Bytes fetched at sign-in; material and fetchSecretText reuse them and fetch anew only while
     * this is null, which logout restores.
     */
    byte[] fetched = null;
    /**
     * Listing taken at sign-in when a vendor profile names no secret; list reports only its size
     * and uses its presence to label the time row "last sign-in".
     */
    Vector listed = null;

    public KeyVaultClient(String url, String log_prefix, Vector log) {
        super(log_prefix, log);
        if (!url.endsWith("/"))
            url += "/";
        this.url = url;
    }

    // HTTP settings for the wallet connection; DMZ is off unless the profile turns it on.
    public java.util.Properties httpConfig() {
        java.util.Properties http_config = URLConnection.caOnly();
        // A blank timeout is left out of the map entirely rather than stored as an empty string.
        String timeout = config.getProperty("timeout", "").trim();
        if (!timeout.equals(""))
            http_config.put("timeout", timeout);
        http_config.put("use_dmz", config.getProperty("use_dmz", "false"));
        return http_config;
    }

    /**
     * The username is kept in config; the return value is always the empty string, and failures
     * surface only as exceptions from the fetch or the listing.
     */
    public String login2(String username, String password, String clientid) throws Exception {
        config.put("username", username);
        // A vendor profile with no secret chosen only lists what the sign-in can see; otherwise the secret is fetched now.
        if (vendor().equals("custom") || !config.getProperty("keyvault_secret_id", "").trim().equals(""))
            fetched = fetchBytes();
        else
            listed = new Vault(profileName(), config).list();
        // Set only after the fetch or listing returns, so a failed sign-in leaves the recorded
        // time unchanged.
        secret_info.put("time", "" + System.currentTimeMillis());
        return "";
    }

    // A profile with no vendor is a custom REST endpoint.
    String vendor() {
        // Trimmed and lower-cased, so " AWS " is handled as "aws" and a blank setting as "custom".
        String v = config.getProperty("keyvault_vendor", "").trim().toLowerCase();
        return v.equals("") ? "custom" : v;
    }

    public Vector list(String path, Vector list) throws Exception {
        if (list == null)
            list = new Vector();
        // The listing shows the profile's configuration, one row per setting.
        String vendor = vendor();
        // Built here only to report where(); the listing itself is not refreshed by list.
        Vault v = new Vault(profileName(), config);
        Vector names = new Vector();
        if (!vendor.equals("custom")) {
            names.addElement("type = " + Vault.vendorName(vendor));
            names.addElement("where = " + describe(v.where(), "(not set)"));
            names.addElement("object = " + config.getProperty("keyvault_object", "secret"));
            names.addElement("secret = " + describe(config.getProperty("keyvault_secret_id", ""), "(none: a vault for TLS certificates)"));
            if (listed != null)
                names.addElement("objects = " + (listed.isEmpty() ? "none this sign-in can see" : "" + listed.size() + (listed.size() >= 500 ? " or more" : "") + " found"));
            names.addElement("key in secret = " + describe(config.getProperty("keyvault_secret_field", ""), "(the whole value)"));
            // Any vendor whose name starts with "aws" takes this branch; a blank credentials
            // setting is shown as "keys".
            if (vendor.startsWith("aws"))
                names.addElement("credentials = " + describe(config.getProperty("keyvault_aws_credentials", ""), "keys"));
            else if (vendor.equals("hashicorp"))
                names.addElement("credentials = " + (config.getProperty("keyvault_hashicorp_auth", "").equals("approle") ? "AppRole" : "token"));
            else
                names.addElement("credentials = OAuth connection profile");
        } else {
            names.addElement("type = Custom REST");
            names.addElement("endpoint = " + config.getProperty("keyvault_endpoint_url", ""));
            names.addElement("method = " + config.getProperty("keyvault_method", "GET"));
            names.addElement("response field = " + describe(config.getProperty("keyvault_json_selector", ""), "(the whole body)"));
            names.addElement("authentication = " + config.getProperty("keyvault_auth", "token"));
        }
        // Certificate profiles skip the cache and host rows because secretFor refuses to serve
        // them as passwords.
        if (!config.getProperty("keyvault_object", "secret").trim().equalsIgnoreCase("certificate")) {
            names.addElement("cache seconds = " + config.getProperty("keyvault_ttl", "300"));
            names.addElement("allowed hosts = " + describe(config.getProperty("keyvault_allowed_hosts", "").replace('\n', ' ').replace('\r', ' '), "(none, so this profile serves no password)"));
        }
        if (secret_info.size() > 0)
            names.addElement((listed != null ? "last sign-in = " : "last fetch = ") + fetchedAt());

        // Each row becomes a file entry built from a synthetic stat line.
        java.text.SimpleDateFormat yyyyMMddHHmmss = new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US);
        java.text.SimpleDateFormat dd = new java.text.SimpleDateFormat("dd", java.util.Locale.US);
        java.text.SimpleDateFormat yyyy = new java.text.SimpleDateFormat("yyyy", java.util.Locale.US);
        java.util.Date now = new java.util.Date();
        for (int x = 0; x < names.size(); x++) {
            String name = listable("" + names.elementAt(x));
            // Each row becomes a fake world-writable entry of size 0, stamped with the current
            // time and named with a leading slash.
            Properties stat = parseStat("-rwxrwxrwx   1    owner   group   0   " + yyyyMMddHHmmss.format(now) + "   " + dd.format(now) + " " + yyyy.format(now) + " /" + name);
            // The entry URL is the slash-terminated client URL plus the parsed name.
            stat.put("url", url + stat.getProperty("name", ""));
            list.addElement(stat);
        }
        return list;
    }

    /**
     * A null or blank value yields the fallback; any other value comes back trimmed, e.g. "  x "
     * gives "x".
     */
    private static String describe(String value, String when_empty) {
        value = (value == null ? "" : value.trim());
        return (value.equals("") ? when_empty : value);
    }

    /**
     * A missing time reads as "0", the epoch; a value that fails to parse shows as "(unknown)".
     * Hours and minutes are joined by a literal "h".
     */
    private String fetchedAt() {
        try {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH'h'mm", java.util.Locale.US).format(new java.util.Date(Long.parseLong(secret_info.getProperty("time", "0"))));
        } catch (Exception e) {
            return "(unknown)";
        }
    }

    /**
     * Null becomes empty; e.g. "where = a/b:c" turns into "where = a_b_c".
     */
    private static String listable(String value) {
        // Path separators and colons would break the listed name, so they become underscores.
        value = Common.replace_str((value == null ? "" : value.trim()), "\\", "_");
        value = Common.replace_str(value, "/", "_");
        return Common.replace_str(value, ":", "_");
    }

    /**
     * The same Properties object is returned for any path, and null before a successful sign-in.
     */
    public Properties stat(String path) throws Exception {
        return (secret_info.size() > 0 ? secret_info : null);
    }

    /**
     * The path and byte range are not used; every call yields the whole material from the start.
     */
    public InputStream download(String path, long startPos, long endPos, boolean binary) throws Exception {
        return new ByteArrayInputStream(material());
    }

    public void logout() throws Exception {
        // Clearing the time and the bytes makes stat return null and forces the next download to
        // fetch again.
        secret_info.clear();
        fetched = null;
        close();
    }

    String profileName() {
        // Falls back to the client URL; secretFor sets keyvault_profile_name so the Vault layer
        // sees the profile name instead.
        return config.getProperty("keyvault_profile_name", url);
    }

    // Fetches the raw secret from the custom endpoint or from the vendor the profile names.
    byte[] fetchBytes() throws Exception {
        // The custom check comes first, so a custom profile never needs keyvault_secret_id or
        // keyvault_object.
        if (vendor().equals("custom"))
            return fetchCustom();
        String secret_id = config.getProperty("keyvault_secret_id", "").trim();
        if (secret_id.equals(""))
            throw new Exception("Error KEYVAULT: the wallet needs a secret name.");
        // Compared lower-cased, so "Certificate" is accepted as "certificate".
        String object = config.getProperty("keyvault_object", "secret").trim().toLowerCase();
        if (!object.equals("secret") && !object.equals("certificate"))
            throw new Exception("Error KEYVAULT: \"" + object + "\" is not a wallet object type.");
        try {
            return new Vault(profileName(), config).newest(secret_id);
        } catch (VaultSaid s) {
            // The full answer goes to the server log; the caller gets the short words.
            String answered = s.getMessage();
            // The full message goes only to the log at level 1; the thrown IOException carries
            // words() alone.
            Common.log("HTTP_CLIENT", 1, "KeyVault: " + answered);
            throw new java.io.IOException("Error KEYVAULT: " + s.words());
        }
    }

    // The secret as text, for use as a password.
    String fetchSecretText() throws Exception {
        // Fetched bytes are reused; otherwise a fresh fetch runs, as it always does for the client
        // built in secretFor.
        byte[] b = (fetched != null ? fetched : fetchBytes());
        if (vendor().equals("custom"))
            return (encoded() ? new String(decodeBase64(new String(b, "UTF8")), "UTF8") : new String(b, "UTF8"));
        String text = new String(b, "UTF8");
        // A named field is picked out of a JSON secret.
        String field = config.getProperty("keyvault_secret_field", "").trim();
        if (!field.equals(""))
            return selectOne(text, field);
        // A JSON object with key/value pairs is refused unless one field is named.
        Object pairs = com.branevik.utils.json.JSONValue.parse(text.trim());
        // For example {"user":"a","pass":"b"} with no field named fails listing "pass, user",
        // sorted by the TreeSet; an empty object, an array or plain text is returned unchanged.
        if (pairs instanceof com.branevik.utils.json.JSONObject && ((com.branevik.utils.json.JSONObject) pairs).size() > 0) {
            StringBuilder names = new StringBuilder();
            java.util.Iterator keys = new java.util.TreeSet<Object>(((com.branevik.utils.json.JSONObject) pairs).keySet()).iterator();
            while (keys.hasNext())
                names.append(names.length() == 0 ? "" : ", ").append(keys.next());
            throw new Exception("Error KEYVAULT: the secret holds key/value pairs, so one of them has to be named (available: " + names + ").");
        }
        return text;
    }

    // The bytes handed to whatever downloads the secret.
    byte[] material() throws Exception {
        // Same sourcing as fetchSecretText, but the result stays bytes, so binary secrets pass
        // through untouched.
        byte[] b = (fetched != null ? fetched : fetchBytes());
        if (vendor().equals("custom"))
            return (encoded() ? decodeBase64(new String(b, "UTF8")) : b);
        String field = config.getProperty("keyvault_secret_field", "").trim();
        if (!field.equals(""))
            return selectOne(new String(b, "UTF8"), field).getBytes("UTF8");
        // A certificate that is plain base64 text (not PEM) is decoded.
        if (config.getProperty("keyvault_object", "secret").trim().equalsIgnoreCase("certificate")) {
            String t = text(b);
            // Only bytes that read as text, carry no PEM header and consist solely of base64
            // characters and whitespace are decoded; a PEM or binary certificate is returned as
            // stored.
            if (t != null && !t.trim().startsWith("-----BEGIN") && t.trim().matches("[A-Za-z0-9+/=\\s]+"))
                return decodeBase64(t.trim());
        }
        return b;
    }

    private static String text(byte[] b) throws Exception {
        // Rejects bytes 0 to 8 and 14 to 31 as binary; tab, line breaks, form feed and bytes 128
        // and above are allowed.
        for (int x = 0; x < b.length; x++) {
            int c = b[x] & 0xff;
            if (c < 9 || (c > 13 && c < 32))
                return null;
        }
        return new String(b, "UTF8");
    }

    private boolean encoded() {
        return config.getProperty("keyvault_value_encoding", "text").trim().equalsIgnoreCase("base64");
    }

    private static byte[] decodeBase64(String value) throws Exception {
        // PEM text is returned as its UTF-8 bytes instead of being decoded.
        if (value.startsWith("-----BEGIN"))
            return value.getBytes("UTF8");
        try {
            // The MIME decoder tolerates line breaks inside the base64; a decode failure is
            // replaced by one fixed message.
            return java.util.Base64.getMimeDecoder().decode(value);
        } catch (Exception e) {
            throw new Exception("Error KEYVAULT: the wallet value is not the base64 this profile says it is.");
        }
    }

    // The custom REST wallet: an https request, answered either raw or out of one field of a JSON document.
    public byte[] fetchCustom() throws Exception {
        String endpoint = config.getProperty("keyvault_endpoint_url", "").trim();
        if (endpoint.equals(""))
            throw new Exception("Error KEYVAULT: keyvault_endpoint_url is missing.");
        if (!endpoint.toLowerCase().startsWith("https://"))
            throw new Exception("Error KEYVAULT: the wallet endpoint must be https.");
        com.branevik.client.URLConnection urlc = com.branevik.client.URLConnection.openRemote(endpoint, httpConfig());
        urlc.setRequestMethod(config.getProperty("keyvault_method", "GET").trim().toUpperCase());
        // Resolved before headers and body so every "{keyvault_token}" placeholder is filled; an
        // empty stored token replaces them with nothing.
        String token = resolveToken();
        // One header per line, e.g. "Authorization: Bearer {keyvault_token}"; lines with no colon
        // or starting with one are skipped.
        String[] header_lines = config.getProperty("keyvault_headers", "").split("[\\r\\n]+");
        for (int x = 0; x < header_lines.length; x++) {
            String line = Common.replace_str(header_lines[x].trim(), "{keyvault_token}", token);
            int colon = line.indexOf(":");
            if (colon > 0)
                urlc.setRequestProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        String body = Common.replace_str(config.getProperty("keyvault_body", ""), "{keyvault_token}", token);
        byte[] body_bytes = (body.equals("") ? new byte[0] : body.getBytes("UTF8"));
        // A body is written only when non-empty, and it is written before the response code is
        // read.
        if (body_bytes.length > 0) {
            urlc.setDoOutput(true);
            java.io.OutputStream out = urlc.getOutputStream();
            out.write(body_bytes);
            out.close();
        }
        int code = urlc.getResponseCode();
        String result = Common.consumeResponse(urlc.getInputStream());
        // Any 2xx status, 204 included, runs the body through selectValue; other codes fall
        // through to the error.
        if (code >= 200 && code <= 299)
            return selectValue(result).getBytes("UTF8");

        // The token is masked out of the wallet's answer before it is logged.
        String refusal = Common.maskedRefusal(result, token, 512);
        // The message names the endpoint and status, is logged at level 1, and is then thrown as
        // an IOException.
        String answered = "the wallet at " + endpoint + " answered " + code + "." + (refusal.equals("") ? "" : " " + refusal);
        Common.log("HTTP_CLIENT", 1, answered);
        throw new java.io.IOException("Error KEYVAULT: " + answered);
    }

    // The token used to fetch the secret: an OAuth bearer, or the stored token decrypted.
    String resolveToken() throws Exception {
        // "oauth" is matched ignoring case; any other setting uses the stored token.
        if (config.getProperty("keyvault_auth", "token").trim().equalsIgnoreCase("oauth")) {
            if (!loginWithOAuthProfile())
                throw new Exception("Error KEYVAULT: OAuth authentication needs an OAuth connection profile on this wallet profile.");
            String bearer = oauthBearer();
            if (bearer.equals(""))
                throw new Exception("Error KEYVAULT: the OAuth connection profile returned no token.");
            return bearer;
        }
        String token = config.getProperty("keyvault_token", "");
        if (token.equals(""))
            return "";
        try {
            // A failed read is replaced by a fixed message, so the underlying exception text is
            // not passed on.
            return Common.encryptDecrypt(token, false);
        } catch (Exception e) {
            throw new Exception("Error KEYVAULT: the stored wallet token could not be read.");
        }
    }

    // Pulls the configured dotted path out of a JSON response; an empty selector means the whole body.
    String selectValue(String result) throws Exception {
        String selector = config.getProperty("keyvault_json_selector", "").trim();
        if (selector.equals(""))
            return result.trim();
        // Alternatives separated by "|" are tried in order; the first failure is reported if none match.
        if (selector.indexOf("|") >= 0) {
            // For "data.value|value", "data.value" is tried first, then "value"; if both fail the
            // error from "data.value" is thrown.
            String[] alternatives = selector.split("\\|");
            Exception refused = null;
            for (int x = 0; x < alternatives.length; x++) {
                try {
                    return selectOne(result, alternatives[x].trim());
                } catch (Exception e) {
                    if (refused == null)
                        refused = e;
                }
            }
            throw refused;
        }
        return selectOne(result, selector);
    }

    // One dotted path, down into the JSON, one part at a time.
    String selectOne(String result, String selector) throws Exception {
        // For {"data":{"value":"s"}} and "data.value" the walk goes object, object, then "s",
        // which is returned. A non-object met before the last part, or a missing final key, gives
        // the same error naming the full selector; a non-string final value is returned in its
        // string form.
        Object node = com.branevik.utils.json.JSONValue.parse(result);
        String[] parts = selector.split("\\.");
        for (int x = 0; x < parts.length; x++) {
            // A JSON document stored as a string is parsed and read as a document.
            if (node instanceof String) {
                Object inner = com.branevik.utils.json.JSONValue.parse((String) node);
                if (inner instanceof com.branevik.utils.json.JSONObject)
                    node = inner;
            }
            if (!(node instanceof com.branevik.utils.json.JSONObject))
                throw new Exception("Error KEYVAULT: the wallet response does not hold \"" + selector + "\".");
            node = ((com.branevik.utils.json.JSONObject) node).get(parts[x]);
        }
        if (node == null)
            throw new Exception("Error KEYVAULT: the wallet response does not hold \"" + selector + "\".");
        return "" + node;
    }

    /**
     * Resolves a password from a reference to a KEYVAULT: connection profile.
     * The profile must allow the target's host; the value is cached per profile for keyvault_ttl seconds.
     */
    public static String secretFor(String ref, GenericClient target) throws Exception {
        // Only a reference wrapped in {connect_start} and {connect_end} is accepted; anything else
        // reaches the final exception.
        ref = VRL.vrlDecode(ref == null ? "" : ref.trim());
        if (ref.startsWith("{connect_start}") && ref.endsWith("{connect_end}")) {
            String name = Common.dots(ref.substring("{connect_start}".length(), (ref.length() - "{connect_end}".length())).trim());
            if (name.equals(""))
                throw new Exception("Error KEYVAULT: keyvault_profile names no profile.");
            Properties settings = VRL.loadConnectionProfile(name, false);
            String profile_url = (settings == null ? "" : settings.getProperty("url", ""));
            if (profile_url.equals(""))
                throw new Exception("Error KEYVAULT: connection profile \"" + name + "\" was not found.");
            // The prefix check ignores case, so "keyvault:" also qualifies.
            if (!profile_url.toUpperCase().startsWith("KEYVAULT:"))
                throw new Exception("Error KEYVAULT: connection profile \"" + name + "\" is not a KeyVault profile.");

            // A certificate cannot pass as a password.
            if (settings.getProperty("keyvault_object", "secret").trim().equalsIgnoreCase("certificate"))
                throw new Exception("Error KEYVAULT: connection profile \"" + name + "\" holds a certificate, which cannot be used as a password. Reference it from ssh_private_key instead.");

            // A profile serves no secret until it names the hosts it serves.
            String want_host = "";
            // If the target, its URL or the parse is missing or fails, the host stays empty and is
            // matched as the empty string.
            try {
                if (target != null && target.url != null)
                    want_host = new VRL(target.url).getHost();
            } catch (Exception ignore) {
            }
            String allowed = settings.getProperty("keyvault_allowed_hosts", "").trim();
            if (allowed.equals(""))
                throw new Exception("Error KEYVAULT: connection profile \"" + name + "\" lists no allowed hosts, so it may not supply a secret to anything.");
            boolean host_ok = false;
            // Entries are split on line breaks and commas, e.g. "host1, host2"; blank entries are
            // skipped, each remaining entry is the pattern given to Common.do_search, and the loop
            // stops at the first match.
            String[] allowed_hosts = allowed.split("[\\r\\n,]+");
            for (int x = 0; x < allowed_hosts.length && !host_ok; x++) {
                String allowed_host = allowed_hosts[x].trim();
                if (!allowed_host.equals("") && Common.do_search(allowed_host, want_host, false, 0))
                    host_ok = true;
            }
            if (!host_ok)
                throw new Exception("Error KEYVAULT: connection profile \"" + name + "\" may not supply a secret to host \"" + want_host + "\".");

            // An unparsable TTL keeps 300 seconds; zero or a negative value skips reading the
            // cache, although fresh values are still stored.
            long ttl = 300;
            try {
                ttl = Long.parseLong(settings.getProperty("keyvault_ttl", "300").trim());
            } catch (Exception ignore) {
            }
            // Upper-casing makes "Prod" and "PROD" share one entry, and clearCache uses the same
            // key form.
            String cache_key = name.toUpperCase();
            synchronized (cache) {
                Properties hit = (Properties) cache.get(cache_key);
                // With a TTL of 300, an entry 299 seconds old is served; at 300 seconds the
                // difference equals 300000 and the fetch runs again.
                if (hit != null && ttl > 0 && (System.currentTimeMillis() - Long.parseLong(hit.getProperty("time", "0"))) < ttl * 1000L)
                    return hit.getProperty("value", "");
            }

            // A throwaway client per fetch; its log vector is not kept.
            KeyVaultClient c = new KeyVaultClient(profile_url, "KeyVault", new Vector());
            // A clone, so adding keyvault_profile_name leaves the loaded profile settings
            // unchanged.
            Properties conf = (Properties) settings.clone();
            conf.put("keyvault_profile_name", name);
            c.setConfigObj(conf);
            // The lock is not held during the fetch, so concurrent callers may each fetch, and the
            // later write replaces the earlier entry.
            String value = c.fetchSecretText();
            // An empty secret is refused and never cached.
            if (value.equals(""))
                throw new Exception("Error KEYVAULT: connection profile \"" + name + "\" returned an empty secret.");
            synchronized (cache) {
                Properties entry = new Properties();
                entry.put("value", value);
                entry.put("time", "" + System.currentTimeMillis());
                cache.put(cache_key, entry);
            }
            return value;
        }
        throw new Exception("Error KEYVAULT: keyvault_profile must be a connection profile reference.");
    }

    // Drops the cached secret of one profile, in the vault layer and here.
    public static boolean clearCache(String name) {
        if (name == null || name.trim().equals(""))
            return false;
        // The Vault layer is told to forget the name even when no local entry exists; the result
        // reports only the local removal.
        Vault.forget(name.trim());
        synchronized (cache) {
            return (cache.remove(name.trim().toUpperCase()) != null);
        }
    }

    public static void clearCache() {
        // Both layers are emptied; the next secretFor call for every profile fetches again.
        Vault.forgetAll();
        synchronized (cache) {
            cache.clear();
        }
    }
}
