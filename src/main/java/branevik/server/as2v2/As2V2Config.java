package branevik.server.as2v2;

import com.branevik.as2core.server.EndpointConfig;

import branevik.server.As2V2Hook;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * One reading of the as2v2_* settings: what the service runs with. Two readings of the same
 * settings have the same hash.
 */
public class As2V2Config {

	static final long MB = 1024L * 1024L;

	public String hash = "";
	public boolean enabled = false;
	public boolean paused = false;
	public String path = "/as2v2/";
	public String store_dir = "";
	public String spool_dir = "";
	public String trusted_forwarders = "";
	public int read_timeout_secs = 120;
	public int min_rate_bps = 1024;
	public int async_threads = 4;
	public int retention_days = 30;
	public int auth_fail_limit = 20;
	public int auth_fail_window_secs = 600;
	public int auth_fail_block_mins = 30;
	public long spool_min_free_bytes = 2048 * MB;
	public int spool_min_free_percent = 5;
	public long max_message_bytes = 20480 * MB;
	public long unauth_max_bytes = 100 * MB;
	public long chunked_reserve_bytes = 1024 * MB;
	public int max_concurrent_inbound = 32;
	public boolean banner = true;
	public String version = "1.2";
	public String product = "";
	public Vector stations = new Vector();
	public Vector partners = new Vector();
	/** Settings that could not be read, each with the default used instead. */
	public Vector problems = new Vector();
	/** The settings this was read from. */
	public Properties raw = new Properties();

	/** The configuration before any settings were read: off. */
	public static As2V2Config defaults() {
		As2V2Config c = read(new Properties());
		c.hash = "";
		return c;
	}

	public static As2V2Config read(Properties p) {
		As2V2Config c = new As2V2Config();
		c.raw = p;
		c.hash = hashOf(p);
		c.enabled = p.getProperty("as2v2_enabled", "false").equalsIgnoreCase("true");
		c.paused = p.getProperty("as2v2_paused", "false").equalsIgnoreCase("true");
		c.path = As2V2Hook.normalizePath(p.getProperty("as2v2_path", "/as2v2/"));
		String stats = System.getProperty("crushmft.stats", "./");
		String store = p.getProperty("as2v2_store_path", "").trim();
		c.store_dir = dir(store.equals("") ? stats + "as2v2/store/" : store);
		String spool = p.getProperty("as2v2_spool_path", "").trim();
		c.spool_dir = dir(spool.equals("") ? stats + "as2v2/spool/" : spool);
		c.trusted_forwarders = p.getProperty("as2v2_trusted_forwarders", "").trim();
		c.read_timeout_secs = (int) c.num(p, "as2v2_read_timeout_secs", 120, 1, 3600);
		c.min_rate_bps = (int) c.num(p, "as2v2_min_rate_bps", 1024, 0, Integer.MAX_VALUE);
		c.async_threads = (int) c.num(p, "as2v2_async_threads", 4, 1, 64);
		c.retention_days = (int) c.num(p, "as2v2_retention_days", 30, 1, 3650);
		c.auth_fail_limit = (int) c.num(p, "as2v2_auth_fail_limit", 20, 1, 100000);
		c.auth_fail_window_secs = (int) c.num(p, "as2v2_auth_fail_window_secs", 600, 1, 86400);
		c.auth_fail_block_mins = (int) c.num(p, "as2v2_auth_fail_block_mins", 30, 0, 525600);
		c.spool_min_free_bytes = c.num(p, "as2v2_spool_min_free_mb", 2048, 0, Integer.MAX_VALUE) * MB;
		c.spool_min_free_percent = (int) c.num(p, "as2v2_spool_min_free_percent", 5, 0, 100);
		c.max_message_bytes = c.num(p, "as2v2_max_message_mb", 20480, 1, Integer.MAX_VALUE) * MB;
		c.unauth_max_bytes = c.num(p, "as2v2_unauth_max_mb", 100, 1, Integer.MAX_VALUE) * MB;
		c.chunked_reserve_bytes = c.num(p, "as2v2_chunked_reserve_mb", 1024, 1, Integer.MAX_VALUE) * MB;
		c.max_concurrent_inbound = (int) c.num(p, "as2v2_max_concurrent_inbound", 32, 1, 10000);
		c.banner = !p.getProperty("as2v2_banner", "true").equalsIgnoreCase("false");
		c.version = p.getProperty("as2v2_version", "1.2").trim();
		c.product = p.getProperty("as2v2_product", "").trim();
		if (p.get("as2v2_stations") instanceof Vector)
			c.stations = (Vector) p.get("as2v2_stations");
		if (p.get("as2v2_partners") instanceof Vector)
			c.partners = (Vector) p.get("as2v2_partners");
		return c;
	}

	long num(Properties p, String key, long def, long min, long max) {
		String v = p.getProperty(key, "").trim();
		if (v.equals(""))
			return def;
		try {
			long n = Long.parseLong(v);
			if (n >= min && n <= max)
				return n;
		} catch (NumberFormatException e) {
		}
		problems.addElement(key + " must be a number from " + min + " to " + max + "; " + def + " is used");
		return def;
	}

	/** The folder with forward slashes and a trailing one. */
	public static String dir(String s) {
		s = s.trim().replace('\\', '/');
		return s.endsWith("/") ? s : s + "/";
	}

	/** A hash of every as2v2_* setting, nested lists and properties included. */
	public static String hashOf(Properties p) {
		try {
			StringBuilder sb = new StringBuilder();
			Vector keys = new Vector();
			Enumeration e = p.keys();
			while (e.hasMoreElements()) {
				String k = e.nextElement().toString();
				if (k.startsWith("as2v2_"))
					keys.addElement(k);
			}
			Collections.sort(keys);
			for (int x = 0; x < keys.size(); x++) {
				sb.append(keys.elementAt(x)).append('=');
				canon(p.get(keys.elementAt(x)), sb);
				sb.append('\n');
			}
			return As2V2Keys.sha256Hex(sb.toString().getBytes("UTF8"));
		} catch (Exception e) {
			return "" + System.nanoTime();
		}
	}

	static void canon(Object o, StringBuilder sb) {
		if (o instanceof Properties) {
			Vector keys = new Vector(((Properties) o).keySet());
			Collections.sort(keys, (a, b) -> a.toString().compareTo(b.toString()));
			sb.append('{');
			for (int x = 0; x < keys.size(); x++) {
				sb.append(keys.elementAt(x)).append('=');
				canon(((Properties) o).get(keys.elementAt(x)), sb);
				sb.append(';');
			}
			sb.append('}');
		} else if (o instanceof Vector) {
			sb.append('[');
			for (int x = 0; x < ((Vector) o).size(); x++) {
				canon(((Vector) o).elementAt(x), sb);
				sb.append(',');
			}
			sb.append(']');
		} else
			sb.append(String.valueOf(o).replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,"));
	}

	/** Whether the service runs: switched on and not paused. */
	public boolean gate() {
		return gateReason().equals("");
	}

	public String gateReason() {
		if (!enabled)
			return "as2v2_enabled is off";
		if (paused)
			return "as2v2_paused is on";
		return "";
	}

	public EndpointConfig endpointConfig() {
		return new EndpointConfig(max_message_bytes, unauth_max_bytes, chunked_reserve_bytes, max_concurrent_inbound, banner, version,
				product);
	}

	public boolean endpointDiffers(As2V2Config o) {
		return o == null || !endpointConfig().equals(o.endpointConfig());
	}

	/** The store or the spool folder is another one. */
	public boolean storageMoves(As2V2Config o) {
		return o == null || !store_dir.equals(o.store_dir) || !spool_dir.equals(o.spool_dir);
	}

	/** The storage needs a restart: it moves, or the spool floor or the receipt threads changed. */
	public boolean storageDiffers(As2V2Config o) {
		return storageMoves(o) || spool_min_free_bytes != o.spool_min_free_bytes || spool_min_free_percent != o.spool_min_free_percent
				|| async_threads != o.async_threads;
	}

	/** This configuration on the other's storage. */
	public As2V2Config withStorageOf(As2V2Config o) {
		As2V2Config c = withStorageDirs(o.store_dir, o.spool_dir);
		c.spool_min_free_bytes = o.spool_min_free_bytes;
		c.spool_min_free_percent = o.spool_min_free_percent;
		c.async_threads = o.async_threads;
		return c;
	}

	public As2V2Config withStorageDirs(String store, String spool) {
		As2V2Config c = copy();
		c.store_dir = dir(store);
		c.spool_dir = dir(spool);
		return c;
	}

	As2V2Config copy() {
		As2V2Config c = read(raw);
		c.hash = hash;
		return c;
	}
}
