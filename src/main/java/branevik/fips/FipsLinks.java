package branevik.fips;

import com.branevik.client.Common;
import com.branevik.job.JobBroker;
import com.branevik.job.orch.EngineRef;
import com.branevik.job.orch.Orch;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsPeer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The FIPS mode of the machines this server links with: the job engines the orchestrator knows, the DMZ links refused for their
 * mode, and the FIPS block of this server's status record that the cluster's other members read.
 */
public class FipsLinks {

	/** A link ("dmz:" and its instance) and why it is refused. */
	static final ConcurrentHashMap<String, String> refused = new ConcurrentHashMap<String, String>();

	public static void refused(String key, String reason) {
		refused.put(key, reason == null ? "" : reason);
	}

	public static void cleared(String key) {
		refused.remove(key);
	}

	/** Why the link is refused, or "" when it is not. */
	public static String refusal(String key) {
		String r = refused.get(key);
		return r == null ? "" : r;
	}

	/** The job engines the orchestrator knows, each with its mode (fips) and, when its link is refused, why (fips_refused). */
	public static List<Map> engines() {
		List<Map> l = new ArrayList<Map>();
		Orch o = JobBroker.orch;
		if (o == null)
			return l;
		for (EngineRef e : o.engineList()) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("id", e.id);
			m.put("name", e.name == null ? e.id : e.name);
			engine(m, e);
			l.add(m);
		}
		return l;
	}

	/** The DMZ links refused for the DMZ's FIPS mode. */
	public static List<Map> dmzs() {
		List<Map> l = new ArrayList<Map>();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(refused).entrySet()) {
			if (!e.getKey().startsWith("dmz:"))
				continue;
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("name", e.getKey().substring("dmz:".length()));
			m.put("fips_refused", e.getValue());
			l.add(m);
		}
		return l;
	}

	/** A short name of this server's key for stored secrets, to compare between the servers of a cluster; "" without a key. */
	public static String secretsKeyId() {
		if (!Common.hasSecretKey())
			return "";
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(("stored secrets key " + Common.secretKeyHex()).getBytes(StandardCharsets.US_ASCII));
			return Common.bytesToHex(d).toLowerCase().substring(0, 16);
		} catch (Exception e) {
			return "";
		}
	}

	/** The FIPS block of this server's status record, or null with FIPS off. */
	public static Map recordBlock() {
		if (!Fips.on())
			return null;
		Map<String, Object> s = Fips.status();
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("on", Boolean.TRUE);
		m.put("module", s.get("module_name") + " " + s.get("module_version"));
		m.put("approved_only", s.get("approved_only"));
		m.put("tls12only", s.get("tls12only"));
		m.put("secrets_key", secretsKeyId());
		m.put("watch", FipsPeer.watchCount());
		return m;
	}

	/** Puts an engine's FIPS mode, as its hello said it, and its refusal into its entry of the status. */
	public static void engine(Map entry, EngineRef e) {
		entry.put("fips", FipsPeer.on(e.hello.get("fips")));
		if (!e.fips_refused.equals(""))
			entry.put("fips_refused", e.fips_refused);
	}
}
