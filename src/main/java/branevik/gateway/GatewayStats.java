package branevik.gateway;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/** Live per app request counters for the dashboard, kept as in memory
    minute buckets: the hour is 60 buckets, reused as they age, never grown.
    Counts are per node. */
public class GatewayStats {
	static class Buckets {
		final long[] minute = new long[60];	// the minute number each bucket holds
		final long[] requests = new long[60];
		final long[] errors = new long[60];

		synchronized void add(boolean request, boolean error) {
			long m = System.currentTimeMillis() / 60000L;
			// The minute number mod 60 picks the bucket: minute 1,000,061 lands in bucket 41.
			int i = (int) (m % 60);
			if (minute[i] != m) {	// the bucket holds an older minute, reuse it
				minute[i] = m;
				requests[i] = 0;
				errors[i] = 0;
			}
			if (request) requests[i]++;
			if (error) errors[i]++;
		}

		synchronized long[] totals() {
			// [lastCompletedMinute, hour, errorsHour]
			long m = System.currentTimeMillis() / 60000L;
			long[] out = new long[3];
			for (int i = 0; i < 60; i++) {
				// Only the last 60 minutes count. Stale buckets stay until reused, and the initial
				// 0 is always too old.
				if (m - minute[i] < 60) {
					// The per minute figure is the last completed minute. The current minute
					// counts only in the hour totals.
					if (minute[i] == m - 1) out[0] = requests[i];
					out[1] += requests[i];
					out[2] += errors[i];
				}
			}
			return out;
		}
	}

	static final ConcurrentHashMap<String, Buckets> apps = new ConcurrentHashMap<>();

	static Buckets of(String app) {
		return apps.computeIfAbsent(app, k -> new Buckets());
	}

	public static void request(String app, int status) {
		// Status 0 counts as an error along with any 5xx.
		of(app).add(true, status >= 500 || status == 0);
	}

	public static void upstreamError(String app) {
		// Adds an error without a request, so errors can exceed requests.
		of(app).add(false, true);
	}

	/** The dashboard card: per app state and request counts, plus totals. */
	public static JSONObject card() {
		JSONObject o = new JSONObject();
		Vector v = Gateway.apps();
		int up = 0, down = 0, off = 0;
		long rpm = 0, hour = 0, errors = 0;
		JSONArray rows = new JSONArray();
		long now = System.currentTimeMillis();
		for (int x = 0; x < v.size(); x++) {
			GatewayApp a = (GatewayApp) v.elementAt(x);
			// A non-proxy app counts as up with no upstream, and a proxy app is up when any
			// upstream is not down.
			boolean anyUp = !a.proxy;	// a redirect app has no upstream to be down
			for (int y = 0; y < a.upstreams.size(); y++) {
				if (!GatewayUpstream.state(a, a.upstreams.elementAt(y).toString()).down(now)) anyUp = true;
			}
			// A disabled app counts as off whatever its upstreams' state.
			if (!a.enabled) off++;
			else if (anyUp) up++;
			else down++;
			long[] t = of(a.id).totals();
			rpm += t[0];
			hour += t[1];
			errors += t[2];
			JSONObject r = new JSONObject();
			r.put("id", a.id);
			r.put("name", a.name);
			r.put("state", !a.enabled ? "off" : anyUp ? "up" : "down");
			r.put("requests_minute", t[0]);
			r.put("requests_hour", t[1]);
			r.put("errors_hour", t[2]);
			rows.add(r);
		}
		o.put("apps", v.size());
		o.put("up", up);
		o.put("down", down);
		o.put("off", off);
		o.put("sessions", GatewaySessions.all().size());
		o.put("requests_minute", rpm);
		o.put("requests_hour", hour);
		o.put("errors_hour", errors);
		o.put("rows", rows);
		return o;
	}
}
