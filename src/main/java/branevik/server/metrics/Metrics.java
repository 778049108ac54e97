/*
 * Keeps in-memory counter families, each holding one LongAdder per rendered label set, and writes
 * them sorted to a Prometheus exporter output. Increments are kept only while the enabled flag is
 * true, and refresh sets that flag from the server setting. Each family caps its distinct label
 * sets; an increment for a new set past the cap only bumps a separate dropped total.
 */
package branevik.server.metrics;

import branevik.server.ServerStatus;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

public class Metrics {
	static volatile boolean enabled = false;
	static final int MAX_SERIES = 500;
	static final ConcurrentHashMap families = new ConcurrentHashMap();
	static final LongAdder series_dropped = new LongAdder();

	static class Family {
		final String name, help;
		final ConcurrentHashMap samples = new ConcurrentHashMap();
		Family(String name, String help) { this.name = name; this.help = help; }
	}

	public static boolean enabled() {
		return enabled;
	}

	public static void refresh() {
		try {
			enabled = ServerStatus.BG("prometheus_enabled");
		} catch(Throwable t) {
		}
	}

	/**
	 * By = the increment amount.
	 */
	public static void inc(String name, String help, long by, String... labels) {
		if(!enabled) {
			return;
		}
		Family f = (Family)families.get(name);
		if(f == null) {
			// putIfAbsent followed by get makes racing callers share one Family, so the first help
			// text wins.
			families.putIfAbsent(name, new Family(name, help));
			f = (Family)families.get(name);
		}
		String key = labels(labels);
		LongAdder adder = (LongAdder)f.samples.get(key);
		if(adder == null) {
			// Label sets already present keep counting after the cap; only new ones are dropped.
			if(f.samples.size() >= MAX_SERIES) {
				series_dropped.increment();
				return;
			}
			f.samples.putIfAbsent(key, new LongAdder());
			adder = (LongAdder)f.samples.get(key);
		}
		adder.add(by);
	}

	public static void inc(String name, String help, String... labels) {
		inc(name, help, 1L, labels);
	}

	/*
	 * Empty string when no labels.
	 */
	public static String labels(String... kv) {
		// Pairs are read two at a time, so labels("proto","ftp","x") gives {proto="ftp"} and
		// ignores the trailing key.
		if(kv == null || kv.length < 2) {
			return "";
		}
		StringBuilder sb = new StringBuilder(32);
		sb.append('{');
		for(int x = 0; x + 1 < kv.length; x += 2) {
			if(x > 0) {
				sb.append(',');
			}
			sb.append(kv[x]).append("=\"");
			String v = kv[x + 1] == null ? "" : kv[x + 1];
			// Truncation to 64 characters happens before escaping, so the escaped value can be
			// longer.
			if(v.length() > 64) {
				v = v.substring(0, 64);
			}
			for(int i = 0; i < v.length(); i++) {
				char c = v.charAt(i);
				if(c == '\\') {
					sb.append("\\\\");
				} else if(c == '"') {
					sb.append("\\\"");
				} else if(c == '\n') {
					sb.append("\\n");
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		}
		sb.append('}');
		return sb.toString();
	}

	public static String protocol(String p) {
		if(p == null || p.trim().equals("")) {
			return "unknown";
		}
		// For example, " FTP " becomes "ftp".
		p = p.trim().toLowerCase();
		return p.length() > 16 ? p.substring(0, 16) : p;
	}

	static void write(PrometheusExporter.Out out) {
		// Copying into TreeMaps orders families by name and samples by label string.
		TreeMap sorted = new TreeMap(families);
		Iterator it = sorted.values().iterator();
		while(it.hasNext()) {
			Family f = (Family)it.next();
			out.family(f.name, "counter", f.help);
			TreeMap samples = new TreeMap(f.samples);
			Iterator sampleIt = samples.entrySet().iterator();
			while(sampleIt.hasNext()) {
				Map.Entry entry = (Map.Entry)sampleIt.next();
				out.sample(f.name, entry.getKey().toString(), ((LongAdder)entry.getValue()).sum());
			}
		}
		out.family("crushmft_metrics_series_dropped_total", "counter",
				"Counter increments not kept because a family reached its series limit.");
		out.sample("crushmft_metrics_series_dropped_total", "", series_dropped.sum());
	}
}
