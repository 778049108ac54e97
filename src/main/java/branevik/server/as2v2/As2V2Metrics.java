package branevik.server.as2v2;

import com.branevik.as2core.Failure;
import com.branevik.as2core.server.ExchangeListener;

import branevik.server.metrics.PrometheusExporter;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** The AS2 v2 counters: exchanges by outcome and partner, deliveries, async receipts and refusals. */
public class As2V2Metrics implements ExchangeListener {

	static final int MAX_KEYS = 200;
	final As2V2Service svc;
	final AtomicLong received = new AtomicLong();
	final AtomicLong failed = new AtomicLong();
	final AtomicLong bytes = new AtomicLong();
	final AtomicLong delivered = new AtomicLong();
	final AtomicLong delivery_failed = new AtomicLong();
	final AtomicLong async_sent = new AtomicLong();
	final AtomicLong async_failed = new AtomicLong();
	final ConcurrentHashMap<String, AtomicLong> failures = new ConcurrentHashMap<>();
	final ConcurrentHashMap<String, AtomicLong> partners = new ConcurrentHashMap<>();
	final ConcurrentHashMap<String, AtomicLong> denials = new ConcurrentHashMap<>();
	volatile long last_exchange = 0L;

	public As2V2Metrics(As2V2Service svc) {
		this.svc = svc;
	}

	public void exchange(String partner_id, Failure failure, long n, long millis) {
		last_exchange = System.currentTimeMillis();
		(failure == null ? received : failed).incrementAndGet();
		bytes.addAndGet(Math.max(0, n));
		if (failure != null)
			bump(failures, failure.name());
		bump(partners, partner_id == null ? "unknown" : partner_id);
	}

	public void asyncMdn(String uuid, boolean sent) {
		(sent ? async_sent : async_failed).incrementAndGet();
	}

	public void delivery(boolean ok) {
		(ok ? delivered : delivery_failed).incrementAndGet();
	}

	/** A request turned away before the endpoint saw it. */
	public void denied(String kind, String ip, String claim, String why) {
		bump(denials, kind);
		As2V2Log.log(1, "refused (" + kind + ") from " + ip + " on " + claim + (why == null || why.equals("") ? "" : ": " + As2V2Log.clean(why)));
	}

	public String prometheus() {
		TreeMap<String, Long> m = new TreeMap<String, Long>();
		m.put("crushmft_as2v2_received_total", received.get());
		m.put("crushmft_as2v2_failed_total", failed.get());
		m.put("crushmft_as2v2_received_bytes_total", bytes.get());
		m.put("crushmft_as2v2_delivered_total", delivered.get());
		m.put("crushmft_as2v2_delivery_failed_total", delivery_failed.get());
		m.put("crushmft_as2v2_async_mdn_sent_total", async_sent.get());
		m.put("crushmft_as2v2_async_mdn_failed_total", async_failed.get());
		for (Map.Entry<String, AtomicLong> e : failures.entrySet())
			m.put("crushmft_as2v2_failed_" + clean(e.getKey()) + "_total", e.getValue().get());
		for (Map.Entry<String, AtomicLong> e : denials.entrySet())
			m.put("crushmft_as2v2_denied_" + clean(e.getKey()) + "_total", e.getValue().get());
		StringBuilder out = new StringBuilder();
		out.append(PrometheusExporter.entry("crushmft_as2v2_up", svc.state().equals("READY") ? "1" : "0", "gauge"));
		for (Map.Entry<String, Long> e : m.entrySet())
			out.append(PrometheusExporter.entry(e.getKey(), e.getValue().toString(), "counter"));
		return out.toString();
	}

	public As2V2Json health() {
		As2V2Json j = new As2V2Json();
		j.put("state", svc.state());
		j.put("received", received.get()).put("failed", failed.get()).put("bytes", bytes.get());
		j.put("delivered", delivered.get()).put("delivery_failed", delivery_failed.get());
		j.put("async_mdn_sent", async_sent.get()).put("async_mdn_failed", async_failed.get());
		j.put("last_exchange", last_exchange);
		As2V2Json f = new As2V2Json();
		for (Map.Entry<String, AtomicLong> e : failures.entrySet())
			f.put(e.getKey(), e.getValue().get());
		j.put("failures", f);
		As2V2Json d = new As2V2Json();
		for (Map.Entry<String, AtomicLong> e : denials.entrySet())
			d.put(e.getKey(), e.getValue().get());
		j.put("denied", d);
		return j;
	}

	static String clean(String label) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; label != null && i < label.length() && sb.length() < 80; i++) {
			char c = Character.toLowerCase(label.charAt(i));
			sb.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') ? c : '_');
		}
		return sb.length() == 0 ? "none" : sb.toString();
	}

	static void bump(ConcurrentHashMap<String, AtomicLong> map, String key) {
		if (!map.containsKey(key) && map.size() >= MAX_KEYS)
			key = "other";
		map.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
	}
}
