package branevik.ai;

import com.branevik.client.Common;

import branevik.server.ServerStatus;

import java.net.URI;
import java.util.Properties;
import java.util.Vector;

/**
 * Reading the assistant's settings.
 *
 * Everything the assistant needs lives in the server settings as ai_*
 * keys. Defaults live inside defaults() so a fresh install behaves
 * sensibly before anything has been saved.
 *
 * The key is stored encrypted (Common.encryptDecrypt) and is only
 * decrypted when it is used.
 */
public class AiSettings {
    /**
     * These names match the branches of AiPrompts.scenario() and the default ai_scenarios list.
     */
    public static final String[] SCENARIOS = {"server", "jobs", "logs", "threads", "text"};

    // The reasoning strengths.
    public static final String[] EFFORTS = {"default", "low", "medium", "high", "xhigh", "max"};

    public static final int MAX_TOOL_CALLS = 1000;

    public static void defaults(Properties p) {
        p.put("ai_enabled", "false");
        p.put("ai_provider", "anthropic");     // a key in AiProviders
        p.put("ai_api_key", "");
        p.put("ai_api_key_host", "");          // the host the key was saved for
        p.put("ai_base_url", "");              // empty: the provider's built-in address
        p.put("ai_allow_http_private", "false");
        p.put("ai_model", "");                 // empty on this provider: its default model
        p.put("ai_effort", "high");
        p.put("ai_max_output", "16000");
        p.put("ai_fallbacks", "true");
        p.put("ai_writes", "propose");         // "off" | "propose"
        p.put("ai_scenarios", "server,jobs,logs,threads,text");
        p.put("ai_areas", "");
        p.put("ai_preview_required", "true");

        p.put("ai_clean_users", "true");
        p.put("ai_clean_ips", "true");
        p.put("ai_clean_emails", "true");
        p.put("ai_clean_hosts", "true");
        p.put("ai_clean_paths", "true");
        p.put("ai_clean_random", "true");
        p.put("ai_clean_words", "");           // one name per line, e.g. a customer's name
        p.put("ai_clean_patterns", "");        // extra regular expressions, one per line
        p.put("ai_keep_words", "localhost\nbranevik.com");

        p.put("ai_max_log_lines", "2000");
        p.put("ai_max_send_kb", "512");
        p.put("ai_max_tool_calls", "25");
        p.put("ai_daily_budget", "2000000");   // tokens per day
        p.put("ai_questions_per_hour", "30");
        p.put("ai_history_days", "30");
    }

    /**
     * The lookup order is test overrides, then server settings, then defaults. Any exception while
     * reading gives the default. A key with no default gives "".
     */
    static String get(String key) {
        if (test_overrides != null && test_overrides.containsKey(key)) {
            return test_overrides.getProperty(key);
        }
        Properties defaults = new Properties();
        defaults(defaults);
        try {
            Properties settings = (ServerStatus.thisObj == null) ? null : ServerStatus.thisObj.server_settings;
            Object v = (settings == null) ? null : settings.get(key);
            return (v == null) ? defaults.getProperty(key, "") : v.toString();
        } catch (Exception e) {
            return defaults.getProperty(key, "");
        }
    }

    static boolean bool(String key) {
        return get(key).trim().equalsIgnoreCase("true");
    }

    /**
     * Out-of-range values are clamped; text that does not parse gives def, unclamped. For example,
     * ai_max_output "100" gives 1024, "99999" gives 64000 and "abc" gives 16000.
     */
    static int num(String key, int def, int min, int max) {
        try {
            int v = Integer.parseInt(get(key).trim());
            return (v < min) ? min : (v > max) ? max : v;
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Negative values become 0. There is no upper bound, and text that does not parse gives def.
     */
    static long lnum(String key, long def) {
        try {
            long v = Long.parseLong(get(key).trim());
            return (v < 0) ? 0 : v;
        } catch (Exception e) {
            return def;
        }
    }

    public static boolean enabled() {
        return bool("ai_enabled");
    }

    public static String provider() {
        String v = get("ai_provider").trim();
        // An unknown provider id falls back to "anthropic", as AiProviders.get() would.
        return AiProviders.known(v) ? v : "anthropic";
    }

    public static String baseUrl() {
        String url = get("ai_base_url").trim();
        if (url.equals("")) url = AiProviders.get(provider()).baseUrl;
        while (url.endsWith("/")) url = url.substring(0, url.length()-1);
        return url;
    }

    public static boolean allowHttpPrivate() {
        return bool("ai_allow_http_private");
    }

    public static String hostOf(String url) {
        try {
            URI u = new URI(url.trim());
            if (u.getHost() == null) return "";
            String port = (u.getPort() > 0) ? ":" + u.getPort() : "";
            return u.getHost().toLowerCase() + port;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean keySet() {
        return !get("ai_api_key").trim().equals("");
    }

    static String key() throws Exception {
        String encrypted = get("ai_api_key").trim();
        if (encrypted.equals("")) return null;
        // The key is bound to the host it was saved for, and only that
        // host gets it. One string holds the key of the provider in
        // use: left to itself, selecting another provider would send
        // that key to it.
        if (!hostOf(baseUrl()).equals(get("ai_api_key_host").trim())) return null;
        return Common.encryptDecrypt(encrypted, false);
    }

    /** The key of one explicit address, never another one's, or none. */
    static String keyFor(String url) throws Exception {
        // Both the configured address (inside key()) and the given url must have the host the key
        // was saved for.
        String k = key();
        if (k != null && url != null && hostOf(url).equals(get("ai_api_key_host").trim())) return k;
        return null;
    }

    /** Whether a stored key would be sent at the address chosen now. */
    public static boolean keyMatchesUrl() {
        // With no key stored, this holds only for providers that need no key.
        if (!keySet()) return !AiProviders.get(provider()).keyRequired();
        return hostOf(baseUrl()).equals(get("ai_api_key_host").trim());
    }

    public static String model() {
        String m = get("ai_model").trim();
        // An empty or badly formed name gives the provider's default, which is "" for providers
        // with no model list.
        if (AiProviders.modelName(m)) return m;
        return AiProviders.get(provider()).defaultModel();
    }

    public static String effort() {
        String v = get("ai_effort").trim();
        for (int x = 0; x < EFFORTS.length; x++) {
            if (EFFORTS[x].equals(v)) return v;
        }
        // An unknown effort becomes "high", the same as the default.
        return "high";
    }

    public static int maxOutput() {
        return num("ai_max_output", 16000, 1024, 64000);
    }

    public static boolean fallbacks() {
        return bool("ai_fallbacks");
    }

    public static String writes() {
        // Anything other than the explicit "off" keeps proposals available.
        return get("ai_writes").trim().equals("off") ? "off" : "propose";
    }

    public static boolean scenarioOn(String scenario) {
        // Commas wrap the list and the name so that only whole entries match. "server, jobs"
        // becomes ",server,jobs,", and "job" does not match it.
        String list = "," + get("ai_scenarios").replace(" ", "") + ",";
        return list.indexOf("," + scenario + ",") >= 0;
    }

    public static String areas() {
        return get("ai_areas").replace(" ", "").trim();
    }

    public static boolean previewRequired() {
        return bool("ai_preview_required");
    }

    public static int maxLogLines() {
        return num("ai_max_log_lines", 2000, 10, 20000);
    }

    public static int maxSendBytes() {
        // Kilobytes become bytes: 512 gives 524288, and the maximum of 4096 gives 4194304, well
        // inside an int.
        return num("ai_max_send_kb", 512, 8, 4096) * 1024;
    }

    public static int maxToolCalls() {
        // 0 is allowed here.
        return num("ai_max_tool_calls", 25, 0, MAX_TOOL_CALLS);
    }

    public static long dailyBudget() {
        return lnum("ai_daily_budget", 2000000);
    }

    public static int questionsPerHour() {
        return num("ai_questions_per_hour", 30, 0, 10000);
    }

    public static int historyDays() {
        return num("ai_history_days", 30, 0, 3650);
    }

    public static AiCleaner.Rules cleanRules() {
        AiCleaner.Rules rules = new AiCleaner.Rules();
        rules.users = bool("ai_clean_users");
        rules.ips = bool("ai_clean_ips");
        rules.emails = bool("ai_clean_emails");
        rules.hosts = bool("ai_clean_hosts");
        rules.paths = bool("ai_clean_paths");
        rules.random = bool("ai_clean_random");
        rules.words = lines(get("ai_clean_words"));
        rules.keep = lines(get("ai_keep_words"));
        rules.setPatterns(lines(get("ai_clean_patterns")));
        return rules;
    }

    static String[] lines(String s) {
        Vector v = new Vector();
        // CR is turned into LF, so CRLF text leaves empty parts. Those are dropped, and every kept
        // line is trimmed.
        String[] parts = s.replace("\r", "\n").split("\n");
        for (int x = 0; x < parts.length; x++) {
            if (!parts[x].trim().equals("")) v.addElement(parts[x].trim());
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    static Properties test_overrides = null;

    /** The tests set their own values; never used in normal operation. */
    public static void useSettings(Properties p) {
        test_overrides = p;
    }
}
