package branevik.api;

import branevik.server.ServerStatus;

import java.util.Properties;

/** The api's settings, read live from server_settings, so a change takes
 *  effect without a restart. */
public class ApiSettings {
   public static final String ROOT = "/WebInterface/api";
   public static final String VERSION = "v1";
   /**
    * Resolves to "/WebInterface/api/v1".
    */
   public static final String BASE = ROOT + "/" + VERSION;

   /** Values for tests, read before the server's settings. Null unless a
    *  test fills it. */
   static java.util.Properties test_overrides = null;

   static String get(String key, String def) {
      // A test override wins over the server settings and is trimmed like them.
      if (test_overrides != null && test_overrides.containsKey(key))
         return test_overrides.getProperty(key).trim();
      try {
         // Until the server status object exists, every setting reads as its default.
         Properties p = ServerStatus.thisObj == null ? null : ServerStatus.server_settings;
         if (p == null)
            return def;
         Object o = p.get(key);
         return o == null ? def : o.toString().trim();
      } catch(Exception e) {
         return def;
      }
   }

   static boolean bool(String key, boolean def) {
      String s = get(key, String.valueOf(def));
      if (s.equalsIgnoreCase("true"))
         return true;
      if (s.equalsIgnoreCase("false"))
         return false;
      // A value that is neither true nor false, in any case, gives the default.
      return def;
   }

   static int num(String key, int def, int min, int max) {
      try {
         int i = Integer.parseInt(get(key, String.valueOf(def)));
         // A number out of range is clamped to min or max, but a value that does not parse gives
         // the default unclamped.
         return i < min ? min : (i > max ? max : i);
      } catch(Exception e) {
         return def;
      }
   }

   /** Master switch. Default off. */
   public static boolean enabled() {
      return bool("api_enabled", false);
   }

   /** Whether the health check is served. Default on. */
   public static boolean health() {
      return bool("api_health", true);
   }

   /** The ip allow-list setting; empty by default. */
   public static String allowedIps() {
      return get("api_allowed_ips", "");
   }

   /** Whether HTTP basic auth is accepted. Default on. */
   public static boolean basicAuth() {
      return bool("api_basic_auth", true);
   }

   /** Whether web session cookies are accepted. Default on. */
   public static boolean cookieSessions() {
      return bool("api_cookie_sessions", true);
   }

   /** What is served from a DMZ: off, files or all. Any other value reads
    *  as off. */
   public static String fromDmz() {
      String s = get("api_from_dmz", "off").toLowerCase();
      return s.equals("files") || s.equals("all") ? s : "off";
   }

   public static int ratePerMinute() {
      return num("api_rate_per_minute", 600, 0, 1000000);
   }

   /** The request body limit, set in KB. */
   public static long maxBodyBytes() {
      // Clamped to 1 to 1048576 KB, so the limit runs from 1024 bytes to 1 GiB. The default of
      // 1024 KB is 1048576 bytes.
      return 1024L * num("api_max_body_kb", 1024, 1, 1024 * 1024);
   }

   /** Whether /mcp is served. Default off. */
   public static boolean mcp() {
      return bool("api_mcp", false);
   }

   /** The admin addresses: loopback plus the admin_ips setting. */
   public static String adminIps() {
      return "127.0.0.1," + get("admin_ips", "");
   }
}
