/*
 * Holds the drive settings with their defaults. `fromPrefs` fills them from a preferences map.
 * Numeric keys go through `num`, which checks a range and falls back to the default. Units are
 * converted, megabytes to bytes and seconds to milliseconds. Boolean keys are matched against
 * exact strings, so each one turns on or off only for its own literal value.
 */
package com.branevik.drive;

import java.io.File;
import java.util.Properties;

/**
 * Drive settings, read from the client's preferences.
 */
public class DriveConfig {
    public String base_url = "";
    public String username = "";
    public String password = "";
    public String volume_name = "CrushMFTDrive";     // Volume label presented by the drive.
    public File cache_dir = new File("cache");       // Local store: data files and journals.
    /**
     * Default is 5 GiB.
     */
    public long cache_bytes = 5L * 1024 * 1024 * 1024;
    public long meta_ttl_ms = 30000;                 // Metadata freshness window.
    public int chunk_size = 4 * 1024 * 1024;         // Cache chunk size.
    public int readahead_chunks = 2;                 // Chunks read ahead.
    public boolean upload_on_close = false;           // Upload on close instead of in the background.
    public long upload_delay_ms = 2000;              // Quiet time before a dirty file uploads.
    public boolean atomic_upload = false;
    public boolean keep_both_on_conflict = true;
    public int download_threads = 4;
    public int upload_threads = 2;
    public int parallel_requests = 4;
    public int timeout_ms = 30 * 1000;               // Network timeout.
    public boolean nfc = true;
    public String local_only_names = "";
    public boolean pin_cert = true;
    public boolean validate_cert = true;
    public String client_cert_path = "";
    public String mount_path = "";                   // Empty means an OS-appropriate default.
    public boolean case_insensitive = false;         // Forced true on Windows and macOS.
    public int big_folder = 5000;
    public long ping_interval_ms = 15000;            // Ping interval while offline.

    public static DriveConfig fromPrefs(Properties prefs, String base_path) {
        DriveConfig c = new DriveConfig();
        c.base_url = prefs.getProperty("base_url", "");
        // The volume name comes from the `drive_letter` key; on Windows the default mount point
        // uses it as the drive letter.
        c.volume_name = prefs.getProperty("drive_letter", "CrushMFTDrive").trim();
        String cache = prefs.getProperty("drive_cache_path", "").trim();
        // base_path is joined to "cache" with no separator added, so it must already end in one.
        c.cache_dir = new File(cache.equals("") ? base_path + "cache" : cache);
        // Example: `drive_cache_mb`=2048 gives 2048 * 1024 * 1024 bytes, i.e. 2 GiB; the allowed
        // range is 64 MB to 10 * 1024 * 1024 MB (10 TiB).
        c.cache_bytes = num(prefs, "drive_cache_mb", 5 * 1024, 64, 10 * 1024 * 1024) * 1024L * 1024;
        c.meta_ttl_ms = num(prefs, "drive_meta_ttl", 30, 1, 86400) * 1000;
        // At most 64 * 1024 * 1024 = 67,108,864 bytes, which fits in an int.
        c.chunk_size = (int) num(prefs, "drive_chunk_mb", 4, 1, 64) * 1024 * 1024;
        c.readahead_chunks = (int) num(prefs, "drive_readahead", 2, 0, 16);
        // Any value other than on_close (in any case) means background uploads.
        c.upload_on_close = prefs.getProperty("drive_upload_mode", "background").trim().equalsIgnoreCase("on_close");
        c.upload_delay_ms = num(prefs, "drive_upload_delay", 2, 0, 3600) * 1000;
        // Only the exact text "true" enables this; the same holds for `pin_cert` and
        // `validate_cert` below, so "TRUE" turns them off.
        c.atomic_upload = prefs.getProperty("drive_atomic_upload", "false").trim().equals("true");
        // Only "overwrite" (in any case) turns keep-both off; any other value keeps both copies.
        c.keep_both_on_conflict = !prefs.getProperty("drive_conflict", "keep_both").trim().equalsIgnoreCase("overwrite");
        c.download_threads = (int) num(prefs, "drive_downloads", 4, 1, 32);
        c.upload_threads = (int) num(prefs, "drive_uploads", 2, 1, 16);
        c.parallel_requests = (int) num(prefs, "drive_parallel_requests", 4, 1, 8);
        c.timeout_ms = (int) num(prefs, "drive_timeout", 30, 5, 600) * 1000;
        // NFC is off only for the exact text "false".
        c.nfc = !prefs.getProperty("drive_nfc", "true").trim().equals("false");
        c.local_only_names = prefs.getProperty("drive_local_only_names", "");

        c.pin_cert = prefs.getProperty("pin_cert", "true").trim().equals("true");
        c.validate_cert = prefs.getProperty("validate_cert", "true").trim().equals("true");
        c.mount_path = prefs.getProperty("drive_mount_path", "").trim();
        // Case-insensitive lookups on Windows and macOS, regardless of the configuration.
        String os = System.getProperty("os.name", "").toLowerCase();
        c.case_insensitive = os.startsWith("windows") || os.startsWith("mac") || prefs.getProperty("drive_case_insensitive", "false").trim().equals("true");
        return c;
    }

    /**
     * Unparseable or out-of-range values fall back to def rather than being clamped, e.g.
     * `drive_timeout`=2 with a minimum of 5 gives the default 30, not 5.
     */
    static long num(Properties prefs, String key, long def, long min, long max) {
        try {
            long v = Long.parseLong(prefs.getProperty(key, "" + def).trim());
            if (v < min || v > max) {
                return def;
            }
            return v;
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
