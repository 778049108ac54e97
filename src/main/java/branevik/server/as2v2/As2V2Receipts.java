package branevik.server.as2v2;

import com.branevik.as2core.as2.As2Ids;
import com.branevik.as2core.as2.Mdn;
import com.branevik.as2core.client.OutboundRecords;
import com.branevik.as2core.crypto.CryptoPolicy;
import com.branevik.as2core.http.HttpHeaders;
import com.branevik.as2core.server.ReceiptHandler;
import com.branevik.as2core.store.MessageStore;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The async receipts partners post back for the messages AS2 v2 tasks sent: checked with the
 * receipt certificates of the open records of that pair, matched to the record by the original
 * Message-ID, and the record ended DONE (processed, MIC matching) or FAILED.
 */
public class As2V2Receipts implements ReceiptHandler {

	final As2V2Service svc;

	public As2V2Receipts(As2V2Service svc) {
		this.svc = svc;
	}

	public int receipt(HttpHeaders h, byte[] body, String ip) {
		try {
			String them = As2Ids.parseLenient(h.get("AS2-From"));
			String us = As2Ids.parseLenient(h.get("AS2-To"));
			List<MessageStore.Message> open = svc.outbound().openRecords();
			List<X509Certificate> trusted = new ArrayList<>();
			for (MessageStore.Message m : open)
				if (us.equals(m.attributes().get("as2_from")) && them.equals(m.attributes().get("as2_to")))
					trusted.addAll(As2V2Outbound.receiptCerts(m));
			As2V2Registry.Partner p = null;
			for (Object o : svc.registry().partners())
				if (o instanceof As2V2Registry.Partner && ((As2V2Registry.Partner) o).as2_id.equals(them) && ((As2V2Registry.Partner) o).config != null)
					trusted.addAll(((As2V2Registry.Partner) o).config.receiptCerts());
			Mdn.Read r = Mdn.read(h, body, trusted, false, CryptoPolicy.COMPAT);
			MessageStore.Message rec = null;
			for (MessageStore.Message m : open)
				if (m.messageId().equals(r.originalMessageId()) && us.equals(m.attributes().get("as2_from")) && them.equals(m.attributes().get("as2_to")))
					rec = m;
			if (rec == null) {
				As2V2Log.log(1, "a receipt from " + As2V2Log.clean(them) + " for " + As2V2Log.clean(r.originalMessageId()) + " answers no open message");
				return 404;
			}
			byte[] mic = rec.attributes().get("mic") == null ? null : Base64.getDecoder().decode(rec.attributes().get("mic"));
			boolean mic_ok = mic != null && r.mic() != null && MessageDigest.isEqual(mic, r.mic());
			Map<String, String> a = new HashMap<>();
			a.put("mdn_disposition", r.disposition());
			a.put("mdn_signed", "" + (r.signer() != null));
			a.put("mic_ok", "" + mic_ok);
			a.put("mdn_from", ip == null ? "" : ip);
			svc.store().transition(rec.uuid(), r.processed() && mic_ok ? OutboundRecords.DONE : OutboundRecords.FAILED, a, true);
			svc.outbound().rebuildIndex();
			As2V2Log.log(1, "receipt for " + As2V2Log.clean(rec.messageId()) + ": " + As2V2Log.clean(r.disposition()) + (mic_ok ? "" : ", the MIC does not match"));
			return 200;
		} catch (Exception e) {
			As2V2Log.log(1, "a receipt from " + ip + " was refused: " + e.getMessage());
			return 400;
		}
	}
}
