/*
 * Counts what the AS4 listener receives, refuses, delivers, sends, queues and pulls, and renders
 * those counts as Prometheus text. Event methods bump AtomicLong counters, and some also bump a
 * bounded label map and write an activity event through As2V2Log.activity. prometheus copies every
 * counter into a sorted map, folds in the label maps under cleaned names, and emits three gauges
 * followed by the counters. Counters are shared between threads without locks. Each value is read
 * separately at export, so one scrape is not a single consistent snapshot.
 */
package branevik.server.as4;

import branevik.server.as2v2.As2V2Log;
import branevik.server.metrics.PrometheusExporter;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/*
  In-memory counters of the AS4 listener, exported in the Prometheus format.
  Methods that report to the activity stream swallow their own exceptions.
*/
final class As4Metrics {

    /** Distinct labels kept per map; beyond that everything is counted as "other". */
    static final int MAX_KEYS = 500;

    private final AtomicLong received = new AtomicLong();
    private final AtomicLong duplicates = new AtomicLong();
    private final AtomicLong refused = new AtomicLong();
    private final AtomicLong delivered = new AtomicLong();
    private final AtomicLong delivery_failed = new AtomicLong();
    private final AtomicLong sent = new AtomicLong();
    private final AtomicLong send_failed = new AtomicLong();
    private final AtomicLong bytes_received = new AtomicLong();
    private final AtomicLong bytes_sent = new AtomicLong();
    private final AtomicLong queued = new AtomicLong();
    private final AtomicLong handed_out = new AtomicLong();
    private final AtomicLong pull_requests_empty = new AtomicLong();

    /**
     * Pull results keyed by the state string passed to pulled. Like every map here, it is filled
     * only through bump, which caps it at MAX_KEYS distinct keys.
     */
    private final ConcurrentHashMap<String, AtomicLong> our_pulls = new ConcurrentHashMap<String, AtomicLong>();
    private final ConcurrentHashMap<String, AtomicLong> refused_by_code = new ConcurrentHashMap<String, AtomicLong>();
    private final ConcurrentHashMap<String, AtomicLong> send_failed_by_code = new ConcurrentHashMap<String, AtomicLong>();
    /**
     * Keyed by partner and bumped by both received and sent, so one partner's total mixes inbound
     * and outbound messages.
     */
    private final ConcurrentHashMap<String, AtomicLong> by_partner = new ConcurrentHashMap<String, AtomicLong>();

    /* ---------- receiving side ---------- */

    void received(String partner, String messageId, long bytes, String sourceIp, boolean duplicate) {
        try {
            // Duplicates only count in their own counter: no bytes, no
            // partner count and no activity event.
            if (duplicate) {
                duplicates.incrementAndGet();
                return;
            }
            received.incrementAndGet();
            // Zero or negative sizes are skipped, so an unknown size passed as -1 cannot lower the
            // byte total.
            if (bytes > 0) {
                bytes_received.addAndGet(bytes);
            }
            bump(by_partner, partner);
            As2V2Log.activity("receive", true, partner, messageId, "",
                    -1, bytes, sourceIp, "", "", "AS4", "");
        } catch (Throwable ignore) {
        }
    }

    void refused(String errorCode, String detail, String messageId, String sourceIp) {
        try {
            refused.incrementAndGet();
            bump(refused_by_code, errorCode);
            // The event text joins code and detail with a space: code "E1" with detail "bad sig"
            // gives "E1 bad sig", and an empty detail gives just "E1". A null or empty code still
            // counts under the "none" key through bump.
            As2V2Log.activity("receive", false, "", messageId == null ? "" : messageId,
                    "", -1, -1L, sourceIp, "", "", "AS4",
                    errorCode + ((detail == null || detail.equals("")) ? "" : " " + detail));
        } catch (Throwable ignore) {
        }
    }

    void delivered(String partner, String messageId, String userName) {
        // Counted only; no activity event is written.
        delivered.incrementAndGet();
    }

    /**
     * Unlike received and sent, this does not touch by_partner; a null detail becomes an empty
     * event text.
     */
    void deliveryFailed(String partner, String messageId, String sourceIp, String detail) {
        try {
            delivery_failed.incrementAndGet();
            As2V2Log.activity("deliver", false, partner, messageId,
                    "", -1, -1L, sourceIp, "", "", "AS4", detail == null ? "" : detail);
        } catch (Throwable ignore) {
        }
    }

    /* ---------- sending side ---------- */

    void sent(String partner, String messageId, boolean ok, String errorCode,
            String receiptId, long bytes, String detail) {
        try {
            if (ok) {
                sent.incrementAndGet();
                if (bytes > 0) {
                    bytes_sent.addAndGet(bytes);
                }
            } else {
                send_failed.incrementAndGet();
                // An empty or missing code is counted as "none", the same fallback bump applies to
                // keys.
                bump(send_failed_by_code, (errorCode == null || errorCode.equals("")) ? "none" : errorCode);
            }
            bump(by_partner, partner);
            // Bytes are reported only on success and are -1 otherwise. On failure, code "X" with a
            // null detail gives "X " and is trimmed to "X", while both null gives an empty text.
            As2V2Log.activity("send", ok, partner, messageId == null ? "" : messageId,
                    receiptId == null ? "" : receiptId, -1, ok ? bytes : -1L,
                    "", "", "", "AS4", ok ? "" :
                    ((errorCode == null ? "" : errorCode + " ") +
                            (detail == null ? "" : detail)).trim());
        } catch (Throwable ignore) {
        }
    }

    /**
     * Only global counts: the partner argument is not used and no activity event is written.
     */
    void queued(String partner) {
        queued.incrementAndGet();
    }

    /**
     * Each pull request lands in exactly one of the two counters, depending on whether a message
     * was handed out.
     */
    void handedOut(String partner, boolean hadMessage) {
        if (hadMessage) {
            handed_out.incrementAndGet();
        } else {
            pull_requests_empty.incrementAndGet();
        }
    }

    void pulled(String partner, String state, String errorCode) {
        try {
            // Every pull result is counted by state; failures are also reported.
            bump(our_pulls, state);
            // A null state is counted as "none" by bump, then equals throws and the catch ends the
            // call without writing an event.
            if (state.equals("FAILED") || state.equals("RETRYABLE")) {
                As2V2Log.activity("pull", false, partner, "", "", -1, -1L,
                        "", "", "", "AS4", ((errorCode == null ? "" : errorCode + " ") + state).trim());
            }
        } catch (Throwable ignore) {
        }
    }

    /* ---------- export ---------- */

    String prometheus(int partners, boolean hasError, int waitingToBeSent) {
        try {
            // The TreeMap gives a stable name order across scrapes and lets addAll merge entries
            // whose cleaned names coincide.
            TreeMap<String, Long> metrics = new TreeMap<String, Long>();
            metrics.put("crushmft_as4_received_total", received.get());
            metrics.put("crushmft_as4_duplicates_total", duplicates.get());
            metrics.put("crushmft_as4_refused_total", refused.get());
            metrics.put("crushmft_as4_delivered_total", delivered.get());
            metrics.put("crushmft_as4_delivery_failed_total", delivery_failed.get());
            metrics.put("crushmft_as4_sent_total", sent.get());
            metrics.put("crushmft_as4_send_failed_total", send_failed.get());
            metrics.put("crushmft_as4_received_bytes_total", bytes_received.get());
            metrics.put("crushmft_as4_sent_bytes_total", bytes_sent.get());
            addAll(metrics, refused_by_code, "crushmft_as4_refused_", "_total");
            addAll(metrics, send_failed_by_code, "crushmft_as4_send_failed_", "_total");
            addAll(metrics, by_partner, "crushmft_as4_partner_", "_messages_total");
            metrics.put("crushmft_as4_queued_total", queued.get());
            metrics.put("crushmft_as4_pulled_by_partners_total", handed_out.get());
            metrics.put("crushmft_as4_pull_requests_empty_total", pull_requests_empty.get());
            addAll(metrics, our_pulls, "crushmft_as4_our_pulls_", "_total");

            // Gauges first, then the counters in name order.
            StringBuilder out = new StringBuilder();
            // The up gauge is 1 unless the caller reports an error.
            out.append(PrometheusExporter.entry("crushmft_as4_up", hasError ? "0" : "1", "gauge"));
            out.append(PrometheusExporter.entry("crushmft_as4_partners", "" + partners, "gauge"));
            out.append(PrometheusExporter.entry("crushmft_as4_waiting_to_be_pulled", "" + waitingToBeSent, "gauge"));
            for (Map.Entry<String, Long> metric : metrics.entrySet()) {
                out.append(PrometheusExporter.entry(metric.getKey(), metric.getValue().toString(), "counter"));
            }
            return out.toString();
        } catch (Throwable t) {
            // A metrics problem must never reach the scrape consumer as an
            // exception.
            return "";
        }
    }

    /**
     * Each entry becomes namePrefix + clean(key) + nameSuffix, and merge adds it to any value
     * already under that name. For example, partner keys "Acme-1" and "acme_1" both clean to
     * "acme_1", so they export as one crushmft_as4_partner_acme_1_messages_total line with the
     * summed count.
     */
    static void addAll(TreeMap<String, Long> target, ConcurrentHashMap<String, AtomicLong> source,
            String namePrefix, String nameSuffix) {
        for (Map.Entry<String, AtomicLong> entry : source.entrySet()) {
            String name = namePrefix + clean(entry.getKey()) + nameSuffix;
            target.merge(name, entry.getValue().get(), Long::sum);
        }
    }

    /** Labels are partner ids and error codes: letters, digits and '_' only,
     *  so the exposition format needs no escaping. */
    static String clean(String label) {
        StringBuilder sb = new StringBuilder();
        // Lowercases each character and turns anything outside a-z and 0-9 into '_', stopping once
        // 80 characters are written. For example, "Err-7" becomes "err_7". A null or empty label
        // produces nothing here and falls through to "none".
        for (int i = 0; label != null && i < label.length() && sb.length() < 80; i++) {
            char c = Character.toLowerCase(label.charAt(i));
            sb.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') ? c : '_');
        }
        return sb.length() == 0 ? "none" : sb.toString();
    }

    static void bump(ConcurrentHashMap<String, AtomicLong> map, String key) {
        if (key == null || key.equals("")) {
            key = "none";
        }
        // Existing keys are looked up first, so labels already in the map keep counting normally
        // after the cap is reached.
        AtomicLong counter = map.get(key);
        if (counter == null) {
            // Cap the number of distinct keys so the map cannot grow without bound.
            if (map.size() >= MAX_KEYS) {
                // Once MAX_KEYS distinct labels exist, every new label is counted under the shared
                // "other" key.
                key = "other";
            }
            // computeIfAbsent returns the counter already stored if another thread created the
            // same key first, so both threads increment one AtomicLong.
            counter = map.computeIfAbsent(key, k -> new AtomicLong());
        }
        counter.incrementAndGet();
    }
}
