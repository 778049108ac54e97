package branevik.server.as2v2;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Blocks an address for auth_fail_block_mins after auth_fail_limit failed logins within
 * auth_fail_window_secs. The trusted forwarders are never blocked: they speak for many clients.
 */
public class As2V2Throttle {

	int limit = 20;
	long window_ms = 600_000L;
	long block_ms = 1_800_000L;
	String forwarders = "";
	/** Per address: the failure times in the window, and the end of its block. */
	final Map<String, long[]> blocks = new ConcurrentHashMap<>();
	final Map<String, java.util.Vector<Long>> failures = new ConcurrentHashMap<>();

	public void configure(int limit, int window_secs, int block_mins, String trusted_forwarders) {
		this.limit = limit;
		this.window_ms = window_secs * 1000L;
		this.block_ms = block_mins * 60_000L;
		this.forwarders = "," + (trusted_forwarders == null ? "" : trusted_forwarders.replace(" ", "")) + ",";
	}

	public boolean blocked(String ip) {
		long[] b = ip == null ? null : blocks.get(ip);
		return b != null && b[0] > System.currentTimeMillis();
	}

	/** One failed login from the address; true when it is blocked now. */
	public boolean failed(String ip) {
		if (ip == null || forwarders.indexOf("," + ip + ",") >= 0 || block_ms <= 0)
			return false;
		long now = System.currentTimeMillis();
		java.util.Vector<Long> v = failures.computeIfAbsent(ip, k -> new java.util.Vector<>());
		synchronized (v) {
			v.addElement(now);
			while (!v.isEmpty() && v.firstElement() < now - window_ms)
				v.removeElementAt(0);
			if (v.size() < limit)
				return false;
			v.clear();
		}
		blocks.put(ip, new long[] { now + block_ms });
		As2V2Log.log(0, "AS2 v2 blocks " + ip + " for " + (block_ms / 60_000L) + " minute(s) after " + limit + " failed logins");
		return true;
	}

	/** Forgets ended blocks and old failures. */
	public void prune() {
		long now = System.currentTimeMillis();
		blocks.values().removeIf(b -> b[0] <= now);
		for (Iterator<Map.Entry<String, java.util.Vector<Long>>> i = failures.entrySet().iterator(); i.hasNext();) {
			java.util.Vector<Long> v = i.next().getValue();
			synchronized (v) {
				if (v.isEmpty() || v.lastElement() < now - window_ms)
					i.remove();
			}
		}
	}

	public void clear() {
		blocks.clear();
		failures.clear();
	}

	public void unblock(String ip) {
		blocks.remove(ip);
		failures.remove(ip);
	}
}
