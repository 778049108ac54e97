package com.branevik.as2core.server;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.LimitExceededException;
import com.branevik.as2core.as2.As2Ids;
import com.branevik.as2core.as2.Mdn;
import com.branevik.as2core.asyncmdn.AsyncMdnDispatcher;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.http.HttpHeaders;
import com.branevik.as2core.inbound.InboundProcessor;
import com.branevik.as2core.inbound.InboundResult;
import com.branevik.as2core.inbound.ReceivedPayload;
import com.branevik.as2core.store.DiskLedger;
import com.branevik.as2core.store.MessageStore;
import com.branevik.as2core.store.Spool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * The AS2 receiver: one POST in, one answer out. The pair of AS2 names is resolved and the pre-body
 * checks made before the body is read; the body is spooled within the booked space, unwrapped and
 * verified, and answered with a receipt (in the response, or posted back later). The record is
 * VERIFIED before the receipt goes out, and only then is the message delivered: a message that was
 * answered is never lost by a stop, and one received again is not delivered twice.
 *
 * <p>Inbound states: RECEIVING, VERIFIED, DELIVERED, DELIVERY_FAILED, HELD, REFUSED, DUPLICATE,
 * DISCARDED, ABORTED, LOST.</p>
 */
public final class As2Endpoint {

	/** What receiving a message would give, without storing or delivering it. */
	public record Check(InboundResult result, List<String> admission, boolean wouldHold, String receiptProblem, byte[] receiptMic,
			DigestAlg receiptMicAlgorithm, boolean receiptRequested) {
	}

	/** What the receipt for one message will be, from what its sender asked. */
	private record ReceiptPlan(boolean requested, boolean signed, DigestAlg micAlg, byte[] mic, String asyncUrl, String problem) {
	}

	private static final Set<String> FINISHED = Set.of("DELIVERED", "REFUSED", "DUPLICATE", "DISCARDED", "ABORTED", "LOST");
	private static final long SLACK = 1024 * 1024;
	private static final long MAX_RECEIPT_BYTES = 1024 * 1024;

	private final EndpointConfig config;
	private final PartnerDirectory directory;
	private final PreBodyAuth auth;
	private final MessageStore store;
	private final Spool spool;
	private final DiskLedger ledger;
	private final DeliveryHandler delivery;
	private final AsyncMdnDispatcher dispatcher;
	private final ReceiptHandler receipts;
	private final Clock clock;
	private final SecureRandom random;
	private final AtomicInteger inFlight = new AtomicInteger();
	private final Object operations = new Object();
	private volatile ExchangeListener listener;
	private volatile PayloadCheck check;

	public As2Endpoint(EndpointConfig config, PartnerDirectory directory, PreBodyAuth auth, MessageStore store, Spool spool,
			DiskLedger ledger, DeliveryHandler delivery, AsyncMdnDispatcher dispatcher, ReceiptHandler receipts, Clock clock,
			SecureRandom random) {
		this.config = config;
		this.directory = directory;
		this.auth = auth;
		this.store = store;
		this.spool = spool;
		this.ledger = ledger;
		this.delivery = delivery;
		this.dispatcher = dispatcher;
		this.receipts = receipts;
		this.clock = clock;
		this.random = random;
	}

	public void exchangeListener(ExchangeListener l) {
		this.listener = l;
	}

	public void payloadCheck(PayloadCheck c) {
		this.check = c;
	}

	/** Exchanges being served now. */
	public int inFlight() {
		return inFlight.get();
	}

	/** Serves one request. */
	public void handle(Exchange ex) throws IOException {
		long started = clock.millis();
		int n = inFlight.incrementAndGet();
		Path work = null;
		DiskLedger.Reservation reservation = null;
		try {
			if (n > config.maxConcurrentInbound()) {
				respond(ex, 503, new HttpHeaders().set("Retry-After", "30"));
				return;
			}
			if (!"POST".equals(ex.method())) {
				respond(ex, 405, new HttpHeaders().set("Allow", "POST"));
				return;
			}
			HttpHeaders h = ex.headers();
			String from;
			String to;
			try {
				from = As2Ids.parseLenient(h.get("AS2-From"));
				to = As2Ids.parseLenient(h.get("AS2-To"));
			} catch (IllegalArgumentException e) {
				respond(ex, 400, new HttpHeaders());
				return;
			}
			Resolution r = directory.resolve(to, from);
			if (r == null || !r.partner().enabled()) {
				heard(r == null ? null : r.partner().id(), Failure.UNKNOWN_TRADING_RELATIONSHIP, 0, started);
				respond(ex, 403, new HttpHeaders());
				return;
			}
			PreBodyAuth.Gate gate = auth == null ? PreBodyAuth.Gate.OPEN : auth.admit(ex, r);
			if (gate == PreBodyAuth.Gate.REFUSED) {
				heard(r.partner().id(), Failure.AUTHENTICATION_FAILED, 0, started);
				respond(ex, 401, new HttpHeaders().set("WWW-Authenticate", "Basic realm=\"AS2\""));
				return;
			}
			long declared = contentLength(h);
			long max = limit(config, r.partner(), gate == PreBodyAuth.Gate.STRONG);
			if (declared > max) {
				heard(r.partner().id(), Failure.UNEXPECTED_PROCESSING_ERROR, declared, started);
				respond(ex, 413, new HttpHeaders());
				return;
			}
			long booked = declared >= 0 ? 2 * declared + SLACK : config.chunkedReserveBytes();
			try {
				reservation = ledger.reserve(booked);
			} catch (LimitExceededException e) {
				respond(ex, 503, new HttpHeaders().set("Retry-After", "60"));
				return;
			}
			byte[] name = new byte[16];
			random.nextBytes(name);
			work = spool.create("receiving-" + HexFormat.of().formatHex(name));
			Path body = work.resolve("body");
			long size;
			try (InputStream in = ex.body()) {
				size = spoolBody(in, body, max, reservation, booked);
			} catch (LimitExceededException e) {
				heard(r.partner().id(), Failure.UNEXPECTED_PROCESSING_ERROR, max, started);
				respond(ex, e.limitName().equals("maxMessageBytes") ? 413 : 503, new HttpHeaders());
				return;
			}
			if (InboundProcessor.isReceipt(body, h)) {
				int status = receipts == null ? 403 : size > MAX_RECEIPT_BYTES ? 413
						: receipts.receipt(h, Files.readAllBytes(body), ex.remoteAddress());
				respond(ex, status, new HttpHeaders());
				return;
			}
			String messageId = h.get("Message-ID") == null ? null : h.get("Message-ID").trim();
			if (messageId == null || messageId.isEmpty()) {
				respond(ex, 400, new HttpHeaders());
				return;
			}
			work = receive(ex, r, h, from, to, messageId, work, body, size, max, started);
		} finally {
			inFlight.decrementAndGet();
			if (reservation != null) reservation.close();
			if (work != null) Spool.deleteTree(work);
		}
	}

	/**
	 * Records, unwraps, answers and delivers one spooled message; returns the folder still to delete
	 * (null when the record keeps it).
	 */
	private Path receive(Exchange ex, Resolution r, HttpHeaders h, String from, String to, String messageId, Path work, Path body,
			long size, long max, long started) throws IOException {
		String key = from + "\n" + to + "\n" + messageId;
		MessageStore.Message prior = store.findByDedupeKey(key);
		if (prior != null && prior.state().equals("RECEIVING")) {
			// The same message is being received on another connection: its answer decides.
			respond(ex, 503, new HttpHeaders().set("Retry-After", "30"));
			return work;
		}
		boolean duplicate = prior != null && !prior.state().equals("REFUSED") && !prior.state().equals("ABORTED");
		Map<String, String> a = new LinkedHashMap<>();
		a.put("as2_from", from);
		a.put("as2_to", to);
		a.put("station", r.station().id());
		a.put("remote_ip", ex.remoteAddress() == null ? "" : ex.remoteAddress());
		a.put("received_utc", Instant.ofEpochMilli(clock.millis()).toString());
		a.put("body_bytes", Long.toString(size));
		MessageStore.Message m = store.create(MessageStore.Direction.INBOUND, "RECEIVING", messageId, r.partner().id(), key, a);
		Path dir = spool.root().resolve(m.uuid());
		Files.move(work, dir);
		InboundResult res = InboundProcessor.process(dir.resolve("body"), h, r.station(), r.partner(), max, dir);
		if (res.isSuccess() && check != null) {
			for (ReceivedPayload p : res.payloads()) {
				String why;
				try {
					why = check.check(p);
				} catch (Exception e) {
					// A check that could not run says nothing about the payload: the sender tries again.
					store.transition(m.uuid(), "ABORTED", Map.of("abort_reason", "the payload check failed: " + e.getClass().getName()), true);
					respond(ex, 503, new HttpHeaders().set("Retry-After", "60"));
					return dir;
				}
				if (why != null) {
					res = new InboundResult(Failure.UNEXPECTED_PROCESSING_ERROR, "a payload was refused: " + why, res.envelope(), res.signer(),
							res.signerDigest(), null, null);
					break;
				}
			}
		}
		ReceiptPlan plan = plan(h, res, r);
		Map<String, String> b = new LinkedHashMap<>();
		if (!res.isSuccess()) {
			b.put("failure", res.failure().name());
			b.put("detail", res.detail() == null ? "" : res.detail());
			b.put("disposition", "processed/error");
			store.transition(m.uuid(), "REFUSED", b, true);
			answer(ex, m.uuid(), r, from, messageId, res.failure(), res.detail(), plan);
			heard(r.partner().id(), res.failure(), size, started);
			return dir;
		}
		long total = 0;
		for (ReceivedPayload p : res.payloads()) total += p.size();
		b.put("size", Long.toString(total));
		b.put("payload_count", Integer.toString(res.payloads().size()));
		b.put("disposition", "processed");
		b.put("receipt_signed", Boolean.toString(plan.signed()));
		if (duplicate) b.put("duplicate_of", prior.attributes().getOrDefault("duplicate_of", prior.uuid()));
		else manifest(dir, m.uuid(), messageId, from, to, r, res.payloads());
		store.transition(m.uuid(), duplicate ? "DUPLICATE" : "VERIFIED", b, true);
		answer(ex, m.uuid(), r, from, messageId, null, null, plan);
		heard(r.partner().id(), null, size, started);
		// a message received again is answered as before and not delivered twice
		if (duplicate) return dir;
		synchronized (operations) {
			MessageStore.Message now = store.get(m.uuid());
			if (now == null || !now.state().equals("VERIFIED")) return null;
			if (plan.problem() != null) {
				store.transition(m.uuid(), "HELD", Map.of("held_reason", plan.problem()), true);
				return null;
			}
			try {
				deliver(m.uuid(), false);
			} catch (IOException failed) {
				// recorded as DELIVERY_FAILED; the retries take it from here
			}
		}
		return null;
	}

	/** Sends the receipt: in the response, or acknowledged now and posted to the partner's URL. */
	private void answer(Exchange ex, String uuid, Resolution r, String from, String messageId, Failure failure, String detail,
			ReceiptPlan plan) throws IOException {
		if (!plan.requested()) {
			respond(ex, failure == null ? 200 : 400, new HttpHeaders());
			return;
		}
		StationConfig st = r.station();
		Mdn.Built mdn = Mdn.build(st.as2Id(), from, messageId, failure, detail, failure == null ? plan.mic() : null, plan.micAlg(),
				plan.signed() ? st.mdnSignKey() : null, st.mdnSignCert(), st.mdnSignOptions(),
				st.reportingUa() == null ? config.product() : st.reportingUa(), st.messageIdDomain(), config.as2Version());
		if (plan.asyncUrl() != null && dispatcher != null) {
			AsyncMdnPolicy.Target t = r.partner().asyncMdn().target(plan.asyncUrl());
			if (t.refusal() == null) {
				respond(ex, r.partner().asyncAckStatus(), new HttpHeaders());
				dispatcher.enqueue(uuid, t.uri(), t.address(), mdn.headers(), mdn.body());
				store.transition(uuid, null, Map.of("async_mdn", t.uri().toString()), false);
				return;
			}
			// The partner still gets its receipt, in the response instead.
			store.transition(uuid, null, Map.of("async_refused", t.refusal()), false);
		}
		HttpHeaders h = mdn.headers();
		server(h);
		ex.respond(200, h, mdn.body());
	}

	/** Delivers a VERIFIED, DELIVERY_FAILED or released message from its spooled manifest. */
	private void deliver(String uuid, boolean released) throws IOException {
		Path dir = spool.root().resolve(uuid);
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(dir.resolve("manifest.properties"))) {
			p.load(in);
		} catch (IOException gone) {
			throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR, "the spooled message or its manifest is gone", gone);
		}
		List<ReceivedPayload> payloads = new ArrayList<>();
		for (int i = 0; p.getProperty("payload." + i + ".file") != null; i++) {
			String pre = "payload." + i + ".";
			Path f = dir.resolve(p.getProperty(pre + "file"));
			if (!Files.exists(f)) throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR, "the spooled message or its manifest is gone");
			payloads.add(new ReceivedPayload(f, p.getProperty(pre + "name"), p.getProperty(pre + "type"),
					Long.parseLong(p.getProperty(pre + "size")), HexFormat.of().parseHex(p.getProperty(pre + "sha256"))));
		}
		String from = p.getProperty("as2_from");
		String to = p.getProperty("as2_to");
		Resolution r = directory.resolve(to, from);
		if (r == null) throw new As2Exception(Failure.UNKNOWN_TRADING_RELATIONSHIP, "the AS2 names no longer resolve");
		ReceivedMessage m = new ReceivedMessage(uuid, p.getProperty("message_id"), from, to, r.station().id(), r.partner().id(),
				Instant.ofEpochMilli(Long.parseLong(p.getProperty("received"))), payloads, released);
		try {
			delivery.deliver(m);
		} catch (IOException | RuntimeException e) {
			store.transition(uuid, "DELIVERY_FAILED", Map.of("delivery_error", String.valueOf(e.getMessage())), true);
			throw e;
		}
		if (m.held() != null) {
			store.transition(uuid, "HELD", Map.of("held_reason", m.held()), true);
			return;
		}
		Map<String, String> done = new LinkedHashMap<>();
		done.put("delivery_error", null);
		store.transition(uuid, "DELIVERED", done, true);
		Spool.deleteTree(dir);
	}

	/** Delivers a VERIFIED or DELIVERY_FAILED message again. */
	public void redeliver(String uuid) throws IOException {
		synchronized (operations) {
			MessageStore.Message m = inbound(uuid);
			if (!m.state().equals("VERIFIED") && !m.state().equals("DELIVERY_FAILED")) {
				throw new IllegalStateException("the message is " + m.state() + ", not VERIFIED or DELIVERY_FAILED");
			}
			deliver(uuid, false);
		}
	}

	/** Delivers a HELD message, whatever held it. */
	public void release(String uuid) throws IOException {
		synchronized (operations) {
			MessageStore.Message m = inbound(uuid);
			if (!m.state().equals("HELD")) throw new IllegalStateException("the message is " + m.state() + ", not HELD");
			store.transition(uuid, null, Map.of("released", Instant.ofEpochMilli(clock.millis()).toString()), true);
			deliver(uuid, true);
		}
	}

	/** Drops a message that waits (HELD, DELIVERY_FAILED or VERIFIED) and its files. */
	public void discard(String uuid) throws IOException {
		synchronized (operations) {
			MessageStore.Message m = inbound(uuid);
			if (!Set.of("HELD", "DELIVERY_FAILED", "VERIFIED").contains(m.state())) {
				throw new IllegalStateException("the message is " + m.state() + " and cannot be discarded");
			}
			store.transition(uuid, "DISCARDED", Map.of("discarded", Instant.ofEpochMilli(clock.millis()).toString()), true);
			Spool.deleteTree(spool.root().resolve(uuid));
		}
	}

	/** Removes finished inbound records (and any files left) last changed before `before`. */
	public int purge(Instant before) throws IOException {
		int n = 0;
		for (MessageStore.Message m : store.list(x -> x.direction() == MessageStore.Direction.INBOUND && FINISHED.contains(x.state())
				&& x.updated() < before.toEpochMilli())) {
			Spool.deleteTree(spool.root().resolve(m.uuid()));
			if (store.remove(m.uuid())) n++;
		}
		return n;
	}

	/**
	 * After a start: receives a stop cut short are dropped, answered messages are listed by what they
	 * wait for (or LOST when their files are gone), and spool folders no live message owns are removed.
	 */
	public RecoveryReport recover() throws IOException {
		List<String> verified = new ArrayList<>();
		List<String> failed = new ArrayList<>();
		List<String> held = new ArrayList<>();
		int aborted = 0;
		int lost = 0;
		int removed = 0;
		for (MessageStore.Message m : store.list(x -> x.direction() == MessageStore.Direction.INBOUND)) {
			Path dir = spool.root().resolve(m.uuid());
			switch (m.state()) {
				case "RECEIVING" -> {
					store.transition(m.uuid(), "ABORTED", Map.of("abort_reason", "the receive was cut short by a stop"), true);
					aborted++;
				}
				case "VERIFIED", "DELIVERY_FAILED", "HELD" -> {
					if (!Files.exists(dir.resolve("manifest.properties"))) {
						store.transition(m.uuid(), "LOST", Map.of("abort_reason", "the spooled files are gone"), true);
						lost++;
					} else if (m.state().equals("VERIFIED")) verified.add(m.uuid());
					else if (m.state().equals("DELIVERY_FAILED")) failed.add(m.uuid());
					else held.add(m.uuid());
				}
				default -> {
					// finished: nothing waits
				}
			}
		}
		try (Stream<Path> s = Files.list(spool.root())) {
			for (Path d : s.toList()) {
				String name = d.getFileName().toString();
				if (!Files.isDirectory(d) || name.equals("shadow")) continue;
				MessageStore.Message m = store.get(name);
				boolean live = m != null && Set.of("VERIFIED", "DELIVERY_FAILED", "HELD").contains(m.state());
				if (!live && (m != null || name.startsWith("receiving-") || name.matches("[0-9a-f\\-]{36}"))) {
					Spool.deleteTree(d);
					removed++;
				}
			}
		}
		return new RecoveryReport(verified, failed, held, aborted, lost, removed);
	}

	/**
	 * What receiving a message would give (the admission problems, the unwrapped result and the receipt
	 * to send), worked out in `dir` without storing, answering or delivering anything.
	 */
	public static Check check(EndpointConfig config, StationConfig station, PartnerConfig partner, HttpHeaders headers, InputStream body,
			long length, boolean strongGate, Path dir, DiskLedger.Reservation reservation) throws IOException {
		List<String> admission = new ArrayList<>();
		if (!partner.enabled()) admission.add("the partner is switched off");
		long max = limit(config, partner, strongGate);
		if (length > max) admission.add("the body of " + length + " bytes is above the limit of " + max + " bytes");
		Path file = dir.resolve("body");
		spoolBody(body, file, Math.max(max, length), reservation, 2 * Math.max(0, length) + SLACK);
		InboundResult res = InboundProcessor.process(file, headers, station, partner, Math.max(max, length), dir);
		ReceiptPlan plan = plan(headers, res, new Resolution(station, partner));
		return new Check(res, admission, plan.problem() != null, plan.problem(), plan.mic(), plan.micAlg(), plan.requested());
	}

	/** The largest body taken: the endpoint's and the agreement's limit, and without a strong gate the unauthenticated one. */
	private static long limit(EndpointConfig c, PartnerConfig p, boolean strong) {
		long max = Math.min(c.maxMessageBytes(), p.maxMessageBytes());
		return strong || p.allowLargeWithoutPreBodyAuth() ? max : Math.min(max, c.unauthMaxBytes());
	}

	/** Writes the body to `file`, at most `max` bytes, booking more space when it grows past `booked`. */
	private static long spoolBody(InputStream in, Path file, long max, DiskLedger.Reservation reservation, long booked) throws IOException {
		long total = 0;
		try (OutputStream o = Files.newOutputStream(file)) {
			byte[] buf = new byte[65536];
			int r;
			while ((r = in.read(buf)) > 0) {
				total += r;
				if (total > max) throw new LimitExceededException("maxMessageBytes", max);
				if (total > booked && reservation != null) {
					reservation.extend(booked);
					booked *= 2;
				}
				o.write(buf, 0, r);
			}
		}
		return total;
	}

	/** The receipt the sender asked for (RFC 4130 7.3), as far as the station and the agreement can give it. */
	private static ReceiptPlan plan(HttpHeaders h, InboundResult res, Resolution r) {
		boolean requested = h.get("Disposition-Notification-To") != null;
		String async = h.get("Receipt-Delivery-Option");
		async = async == null || async.isBlank() ? null : async.trim();
		boolean wantSigned = false;
		boolean signedRequired = false;
		List<String> micalgs = new ArrayList<>();
		String options = h.get("Disposition-Notification-Options");
		for (String param : options == null ? new String[0] : options.split(";")) {
			int eq = param.indexOf('=');
			if (eq < 0) continue;
			String name = param.substring(0, eq).trim().toLowerCase(Locale.ROOT);
			String[] v = param.substring(eq + 1).split(",");
			boolean required = v[0].trim().equalsIgnoreCase("required");
			for (int i = 1; i < v.length; i++) {
				String value = v[i].trim().toLowerCase(Locale.ROOT);
				if (name.equals("signed-receipt-protocol") && value.equals("pkcs7-signature")) {
					wantSigned = true;
					signedRequired = required;
				} else if (name.equals("signed-receipt-micalg")) {
					micalgs.add(value);
				}
			}
		}
		String problem = null;
		StationConfig st = r.station();
		if (wantSigned && st.mdnSignKey() == null && signedRequired) {
			problem = "the partner requires a signed receipt and the station has no receipt key";
		}
		DigestAlg alg = null;
		if (res.isSuccess()) {
			if (r.partner().preferSignerDigestMic() && res.signerDigest() != null && res.micDigests().containsKey(res.signerDigest())) {
				alg = res.signerDigest();
			}
			for (int i = 0; alg == null && i < micalgs.size(); i++) {
				DigestAlg d = DigestAlg.fromName(micalgs.get(i));
				if (d != null && res.micDigests().containsKey(d)) alg = d;
			}
			if (alg == null && !micalgs.isEmpty()) {
				problem = "the partner asks for a " + String.join(" or ", micalgs) + " MIC, which its crypto policy does not take";
			}
			if (alg == null) alg = res.micDigests().containsKey(DigestAlg.SHA256) ? DigestAlg.SHA256 : res.signerDigest();
		}
		return new ReceiptPlan(requested, wantSigned && st.mdnSignKey() != null, alg, alg == null ? null : res.micDigests().get(alg),
				async, problem);
	}

	private static void manifest(Path dir, String uuid, String messageId, String from, String to, Resolution r,
			List<ReceivedPayload> payloads) throws IOException {
		Properties p = new Properties();
		p.put("uuid", uuid);
		p.put("message_id", messageId);
		p.put("as2_from", from);
		p.put("as2_to", to);
		p.put("station", r.station().id());
		p.put("partner", r.partner().id());
		p.put("received", Long.toString(System.currentTimeMillis()));
		for (int i = 0; i < payloads.size(); i++) {
			ReceivedPayload x = payloads.get(i);
			String pre = "payload." + i + ".";
			p.put(pre + "file", x.file().getFileName().toString());
			if (x.fileName() != null) p.put(pre + "name", x.fileName());
			p.put(pre + "type", x.contentType());
			p.put(pre + "size", Long.toString(x.size()));
			p.put(pre + "sha256", HexFormat.of().formatHex(x.sha256()));
		}
		Path tmp = dir.resolve("manifest.tmp");
		try (OutputStream o = Files.newOutputStream(tmp)) {
			p.store(o, null);
		}
		Files.move(tmp, dir.resolve("manifest.properties"), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
	}

	private MessageStore.Message inbound(String uuid) {
		MessageStore.Message m = store.get(uuid);
		if (m == null || m.direction() != MessageStore.Direction.INBOUND) throw new IllegalArgumentException("no inbound message " + uuid);
		return m;
	}

	private void respond(Exchange ex, int status, HttpHeaders h) throws IOException {
		server(h);
		ex.respond(status, h, new byte[0]);
	}

	private void server(HttpHeaders h) {
		h.set("AS2-Version", config.as2Version());
		if (config.banner()) h.set("Server", config.product());
	}

	private void heard(String partnerId, Failure failure, long bytes, long started) {
		ExchangeListener l = listener;
		if (l != null) l.exchange(partnerId, failure, bytes, clock.millis() - started);
	}

	private static long contentLength(HttpHeaders h) {
		String v = h.get("Content-Length");
		if (v == null || h.get("Transfer-Encoding") != null) return -1;
		try {
			return Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
