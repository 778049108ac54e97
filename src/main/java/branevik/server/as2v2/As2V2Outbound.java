/*
 * Records the messages AS2 v2 tasks send in the message store and keeps a count, in memory, of the
 * open records for each pair of AS2 IDs. rpc refuses every operation until the service has a store
 * and is ready, then answers gate, out_record or out_status. out_record and maintenance call
 * rebuildIndex afterwards, so open_pairs follows the store. implicitResolution checks open_pairs
 * first, then builds a one-off agreement whose certificates come from the receipt_certs of the
 * open records. The receipt handler also uses openRecords and receiptCerts.
 */
package branevik.server.as2v2;

import com.branevik.as2core.as2.As2Ids;
import com.branevik.as2core.client.OutboundRecords;
import com.branevik.as2core.crypto.CryptoPolicy;
import com.branevik.as2core.server.AsyncMdnPolicy;
import com.branevik.as2core.server.PartnerConfig;
import com.branevik.as2core.server.Resolution;
import com.branevik.as2core.server.StationConfig;
import com.branevik.as2core.store.MessageStore;

import branevik.server.ServerStatus;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The messages AS2 v2 tasks send, as OUTBOUND records of the message store: the tasks' RPC (gate,
 * out_record, out_status), the pairs whose async receipts are still awaited (so a partner that is
 * no agreement of the registry can post them back), and their retention.
 */
public class As2V2Outbound {

	final As2V2Service svc;
	/** "our AS2 ID\ntheir AS2 ID" of the open records, with how many there are. */
	final Map<String, Integer> open_pairs = new HashMap<>();

	public As2V2Outbound(As2V2Service svc) {
		this.svc = svc;
	}

	public Properties rpc(Properties req) throws Exception {
		Properties p = new Properties();
		String op = req.getProperty("op", "");
		MessageStore st = svc.store();
		// Every reply carries "ready", so a task can tell "not running" apart from other failures.
		boolean ready = st != null && svc.state().equals(As2V2Service.STATE_READY);
		p.put("ready", "" + ready);
		if (!ready) {
			p.put("ok", "false");
			p.put("reason", "AS2 v2 is not running: " + svc.state());
			// The same text goes under both keys, so a caller reading either one gets it.
			p.put("error", p.getProperty("reason"));
			return p;
		}
		if (op.equals("gate")) {
			p.put("ok", "true");
			p.put("policy_floor", ServerStatus.SG("as2v2_task_policy_floor"));
			p.put("version", ServerStatus.SG("as2v2_task_version"));
			return p;
		}
		if (op.equals("out_record")) {
			Map<String, String> a = new HashMap<>();
			for (Enumeration e = req.keys(); e.hasMoreElements();) {
				String k = e.nextElement().toString();
				// Every request key except these four becomes an attribute of the record, such as
				// as2_from, as2_to, mic and receipt_certs, which the rest of the code reads back.
				if (!k.equals("op") && !k.equals("uuid") && !k.equals("state") && !k.equals("message_id"))
					a.put(k, req.getProperty(k));
			}
			MessageStore.Message m;
			// No uuid means a new record, in state SENDING unless the request names another. With
			// a uuid, the named record is transitioned to the request's state, or to null when the
			// request gives none.
			if (req.getProperty("uuid", "").equals("")) {
				String id = req.getProperty("message_id", "");
				m = st.create(MessageStore.Direction.OUTBOUND, req.getProperty("state", OutboundRecords.SENDING), id, req.getProperty("as2_to", ""), "out\n" + id, a);
			} else
				m = st.transition(req.getProperty("uuid"), req.getProperty("state", null), a, true);
			// A write can open or close a record, so the index is rebuilt at once for receipts
			// that arrive later.
			rebuildIndex();
			p.put("ok", "true");
			p.put("uuid", m.uuid());
			p.put("state", m.state());
			return p;
		}
		if (op.equals("out_status")) {
			MessageStore.Message m = st.get(req.getProperty("uuid", ""));
			if (m == null) {
				p.put("ok", "false");
				p.put("error", "no outbound record " + req.getProperty("uuid", ""));
				return p;
			}
			// The attributes go in first, so the ok and state values put after them win over
			// attributes with the same names.
			p.putAll(m.attributes());
			p.put("ok", "true");
			p.put("state", m.state());
			return p;
		}
		p.put("ok", "false");
		p.put("error", "unknown AS2 v2 operation " + op);
		return p;
	}

	/** The agreement for a receipt posted back for an open message to a partner the registry does not name. */
	public Resolution implicitResolution(String as2_to, String as2_from) {
		// The key puts our ID first because a receipt's AS2-To is us. A receipt to "US" from
		// "THEM" looks up "US\nTHEM", which is the key rebuildIndex gives a record sent from US to
		// THEM.
		synchronized (open_pairs) {
			if (!open_pairs.containsKey(as2_to + "\n" + as2_from))
				return null;
		}
		List<X509Certificate> certs = new ArrayList<>();
		// The certificates come from every open record of the pair.
		for (MessageStore.Message m : openRecords())
			if (as2_to.equals(m.attributes().get("as2_from")) && as2_from.equals(m.attributes().get("as2_to")))
				certs.addAll(receiptCerts(m));
		if (!As2Ids.isValid(as2_to) || !As2Ids.isValid(as2_from))
			return null;
		StationConfig st = new StationConfig("outbound", as2_to, List.of(), null, null, null, null, null);
		// The agreement takes the partner id "outbound:" plus their AS2 ID, uses the COMPAT crypto
		// policy and rejects async MDNs. The receipt certificates fill both certificate lists.
		PartnerConfig pc = new PartnerConfig("outbound:" + as2_from, as2_from, certs, false, CryptoPolicy.COMPAT, false, false, 1024L * 1024L, true, false, false,
				AsyncMdnPolicy.reject(), true, 200, certs, false, false);
		return new Resolution(st, pc);
	}

	/**
	 * Parses the record's receipt_certs PEM text. When the attribute is unreadable, this logs it
	 * and returns an empty list instead of throwing.
	 */
	static List<X509Certificate> receiptCerts(MessageStore.Message m) {
		List<X509Certificate> out = new ArrayList<>();
		try {
			Vector v = new Vector();
			v.addElement(m.attributes().getOrDefault("receipt_certs", ""));
			for (Object o : As2V2Keys.parsePems(v))
				out.add((X509Certificate) o);
		} catch (Exception e) {
			As2V2Log.log(1, "outbound record " + m.uuid() + ": its receipt certificates are unreadable: " + e.getMessage());
		}
		return out;
	}

	List<MessageStore.Message> openRecords() {
		MessageStore st = svc.store();
		if (st == null)
			return new ArrayList<>();
		// Without a store there are no open records, so before the start no pair matches.
		return st.list(m -> m.direction() == MessageStore.Direction.OUTBOUND && OutboundRecords.isOpen(m.state()));
	}

	public void rebuildIndex() {
		// The index is built in a separate map and swapped in under the lock, so readers never see
		// half of it. Two open records from A to B give "A\nB" = 2.
		Map<String, Integer> pairs = new HashMap<>();
		for (MessageStore.Message m : openRecords())
			pairs.merge(m.attributes().getOrDefault("as2_from", "") + "\n" + m.attributes().getOrDefault("as2_to", ""), 1, Integer::sum);
		synchronized (open_pairs) {
			open_pairs.clear();
			open_pairs.putAll(pairs);
		}
	}

	/** Drops finished outbound records past as2v2_outbound_retention_days. */
	public void maintenance(long now) throws Exception {
		MessageStore st = svc.store();
		if (st == null)
			return;
		// If the setting is not a number, the retention stays at 30 days.
		long days = 30;
		try {
			days = Long.parseLong(ServerStatus.SG("as2v2_outbound_retention_days").trim());
		} catch (NumberFormatException e) {
		}
		// With 30 days, the cut-off is now minus 2,592,000,000 ms.
		final long before = now - days * 86_400_000L;
		// Only finished records whose last update is older than the cut-off are removed. Open
		// records stay whatever their age.
		for (MessageStore.Message m : st.list(m -> m.direction() == MessageStore.Direction.OUTBOUND && !OutboundRecords.isOpen(m.state()) && m.updated() < before))
			st.remove(m.uuid());
		rebuildIndex();
	}
}
