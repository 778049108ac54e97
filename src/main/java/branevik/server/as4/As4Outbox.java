package branevik.server.as4;

import com.branevik.as2core.as4.msh.As4Endpoint;
import com.branevik.as2core.as4.msh.As4Packager;
import com.branevik.as2core.as4.msh.As4Parties;
import com.branevik.as2core.as4.msh.ReceiptCheck;
import com.branevik.as2core.as4.pmode.PMode;

import branevik.handlers.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * The queue of a pull exchange: packaged messages wait here until a partner pulls them, and
 * the endpoint drains it through {@link As4Endpoint.PullSource}.
 *
 * <p>Kept on disk so waiting messages survive a restart. An item stays until a receipt
 * arrives or the retry limit runs out.
 *
 * <p>Layout: {@code pull/} holds waiting items per partner, {@code sent/} and
 * {@code failed/} hold settled ones by date, each item in its own directory with its
 * {@code meta.properties}. Items are selected by partner and MPC.
 */
final class As4Outbox implements As4Endpoint.PullSource {
	private final Function<String, As4Parties.Partner> partners;
	/** The partners pulling from one MPC. */
	private final Function<String, List<As4Parties.Partner>> pullers;
	private final Path pull, sent, failed;
	private final As4Metrics metrics;
	/** messageId -> directory of items currently handed out to the partner. */
	private final java.util.concurrent.ConcurrentHashMap<String, Path> handed =
			new java.util.concurrent.ConcurrentHashMap<>();

	/**
	 * Restores only the in-memory map of items already handed out. Their handout counts and times
	 * stay in each meta.properties, so retry limits survive a restart.
	 */
	As4Outbox(Path store, Function<String, As4Parties.Partner> partners, Function<String, List<As4Parties.Partner>> pullers, As4Metrics metrics) throws IOException {
		this.partners = partners;
		this.pullers = pullers;
		this.pull = Files.createDirectories(store.resolve("pull"));
		this.sent = Files.createDirectories(store.resolve("sent"));
		this.failed = Files.createDirectories(store.resolve("failed"));
		this.metrics = metrics;
		// Restore the items that were handed out before a restart
		try(Stream<Path> parts = Files.list(pull)) {
			// Hidden items are half-packaged leftovers of queue(); list() skips them, so they are
			// never restored or offered.
			for(Path p : parts.toList()) for(Path m : list(p)) {
				Properties meta = meta(m);
				if(meta != null && !"0".equals(meta.getProperty("handed", "0")))
					handed.put(meta.getProperty("message_id", ""), m);
			}
		}
	}

	/** The MPC key the queue and lookups agree on: blank means the default MPC. */
	static String mpc(String m) {return m == null || m.trim().equals("") ? "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/defaultMPC" : m.trim();}

	/**
	 * Package a message and put it into the partner's queue, returning the Packaged at its
	 * final location.
	 */
	As4Packager.Packaged queue(As4Parties.Station station, As4Parties.Partner partner, List<As4Parties.OutPayload> payloads, String conversation) throws IOException {
		Path dir = Files.createDirectories(pull.resolve(As4Delivery.safe(partner.id())));
		// 17 digits of local time to the millisecond, then a UUID. The sorted listing in next()
		// therefore hands out the oldest item first, and the UUID keeps same-millisecond items
		// apart.
		String name = String.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS%1$tL", new Date()) + "-" + UUID.randomUUID();
		// Package into a hidden neighbour and move the whole item in one step:
		// the puller must never see a half-written message
		Path tmp = Files.createDirectories(dir.resolve("." + name));
		As4Packager.Packaged p = As4Packager.pack(station, partner, payloads, conversation, null, tmp);
		// The signed references are persisted too, so the receipt can be checked later
		Properties meta = new Properties();
		meta.put("message_id", p.messageId());
		meta.put("conversation_id", p.conversationId() == null ? "" : p.conversationId());
		meta.put("file", p.file().getFileName().toString());
		meta.put("content_type", p.contentType());
		meta.put("length", p.length() + "");
		meta.put("signed", p.signed() + "");
		meta.put("partner", partner.id());
		meta.put("mpc", mpc(partner.pmode().mpc()));
		meta.put("created", System.currentTimeMillis() + "");
		meta.put("handed", "0");
		meta.put("last_handed", "0");
		int n = 0;
		for(As4Packager.SignedRef r : p.signedReferences()) {
			meta.put("ref." + n + ".uri", r.uri());
			meta.put("ref." + n + ".digest_uri", r.digestUri() == null ? "" : r.digestUri());
			meta.put("ref." + n + ".value", Base64.getEncoder().encodeToString(r.digestValue()));
			n++;
		}
		// meta is written inside tmp before the move, so a visible item always has its meta.
		write(tmp, meta);
		Path fin = dir.resolve(name);
		Files.move(tmp, fin, StandardCopyOption.ATOMIC_MOVE);
		// The returned Packaged points at the final location, not the vanished tmp item
		return new As4Packager.Packaged(p.messageId(), p.conversationId(), fin.resolve(p.file().getFileName().toString()), p.contentType(), p.length(), p.signed(), p.signedReferences());
	}

	// PullSource -----------------------------------------------------------------------------

	@Override
	public java.util.List<As4Parties.Partner> pullers(String mpc) {
		return pullers.apply(mpc(mpc));
	}

	/**
	 * Synchronized so two concurrent pulls cannot both claim and count the same item.
	 */
	@Override
	public synchronized As4Endpoint.Waiting next(As4Parties.Partner partner, String mpc) throws IOException {
		Path dir = pull.resolve(As4Delivery.safe(partner.id()));
		if(!Files.isDirectory(dir)) return null;
		PMode.Retry retry = partner.pmode().retry();
		long now = System.currentTimeMillis();
		for(Path m : list(dir)) {
			Properties meta = meta(m);
			if(meta == null) continue;
			// Only items for the requested MPC; blank means the default MPC
			if(!mpc(meta.getProperty("mpc")).equals(mpc(mpc))) continue;
			int times = num(meta.getProperty("handed"));
			long last = lnum(meta.getProperty("last_handed"));
			// An item handed out recently may not have come back yet: do not hand it out twice at once
			if(times > 0 && (now - last) < retry.interval().toMillis()) continue;
			// The first handout plus retries: with retries 2, the item goes out at counts 0, 1 and
			// 2. When it is next eligible with count 3, it is filed as failed.
			if(times > retry.retries()) {
				// Retries exhausted: give up and say so
				finish(m, meta, failed, null, "no receipt after " + times + " pulls");
				metrics.sent(partner.id(), meta.getProperty("message_id"), false, "EBMS:0301", null, -1, "pulled " + times + " times, never receipted");
				continue;
			}
			// Persisted before returning, so a crash after handing out still counts this attempt.
			meta.put("handed", (times + 1) + "");
			meta.put("last_handed", now + "");
			write(m, meta);
			handed.put(meta.getProperty("message_id"), m);
			Log.log("AS4", 1, "pulled: partner=" + partner.id() + " message=" + meta.getProperty("message_id") + " time=" + (times + 1));
			return new As4Endpoint.Waiting(partner, mpc(mpc), packaged(m, meta));
		}
		return null;
	}

	/**
	 * Looks up only the in-memory map. It is null for unknown ids, items without meta, and
	 * partners no longer configured.
	 */
	@Override
	public As4Endpoint.Waiting pulled(String messageId) {
		Path m = handed.get(messageId);
		if(m == null) return null;
		Properties meta = meta(m);
		if(meta == null) return null;
		As4Parties.Partner p = partners.apply(meta.getProperty("partner", ""));
		if(p == null) return null;
		return new As4Endpoint.Waiting(p, mpc(meta.getProperty("mpc")), packaged(m, meta));
	}

	@Override
	public synchronized void answered(As4Endpoint.Waiting w, ReceiptCheck.Outcome o) {
		String id = w.message().messageId();
		// Removed first, so a second answer for the same id returns without filing twice.
		Path m = handed.remove(id);
		// next() may already have moved the item to failed after its retries ran out.
		if(m == null || !Files.isDirectory(m)) return;
		Properties meta = meta(m);
		if(meta == null) return;
		boolean ok = o.status() == ReceiptCheck.Status.DONE;
		finish(m, meta, ok ? sent : failed, o.receipt(), ok ? "" : o.detail());
		// -1 when payloadBytes() was never called for this item.
		long bytes = lnum(meta.getProperty("payload_bytes", "-1"));
		metrics.sent(w.partner().id(), id, ok, o.error() == null ? "" : o.error().code(), o.receiptMessageId(), bytes, ok ? "pulled" : o.detail());
		Log.log("AS4", 1, (ok ? "pulled and receipted: " : "pulled and refused: ") + "partner=" + w.partner().id() + " message=" + id + (ok ? " receipt=" + o.receiptMessageId() : " " + o.detail()));
	}

	/** Records the payload size of a queued item for the metrics. */
	void payloadBytes(As4Packager.Packaged p, long bytes) {
		// Expects the Packaged returned by queue(), whose file sits directly in the item
		// directory.
		Path m = p.file().getParent();
		synchronized(this) {
			Properties meta = meta(m);
			if(meta == null) return;
			meta.put("payload_bytes", bytes + "");
			try {write(m, meta);} catch(IOException ignored) {}
		}
	}

	/** Settle an item: its meta, the receipt it came back with, and where it parks. */
	private void finish(Path m, Properties meta, Path to, byte[] receipt, String why) {
		try {
			// Dropped from handed even if the move below fails. A restart would re-add it from its
			// handed count.
			handed.remove(meta.getProperty("message_id", ""));
			Path day = Files.createDirectories(to.resolve(String.format("%1$tY%1$tm%1$td", new Date())));
			meta.put("finished", System.currentTimeMillis() + "");
			if(why != null && !why.equals("")) meta.put("reason", why);
			write(m, meta);
			if(receipt != null) Files.write(m.resolve("receipt.xml"), receipt);
			// Prefixed with the partner directory, so equally named items of different partners
			// cannot collide in one day directory.
			Files.move(m, day.resolve(m.getParent().getFileName() + "-" + m.getFileName()), StandardCopyOption.ATOMIC_MOVE);
		} catch(IOException e) {
			// The item stays in the pull queue
			Log.log("AS4", 0, "could not file the pulled message " + meta.getProperty("message_id", "") + ": " + e);
		}
	}

	/** Rebuild the waiting item from its directory's meta. */
	private static As4Packager.Packaged packaged(Path m, Properties meta) {
		java.util.List<As4Packager.SignedRef> refs = new java.util.ArrayList<>();
		// Refs are numbered from 0 without gaps. Reading stops at the first missing index.
		for(int n = 0; meta.containsKey("ref." + n + ".uri"); n++) {
			String du = meta.getProperty("ref." + n + ".digest_uri", "");
			refs.add(new As4Packager.SignedRef(meta.getProperty("ref." + n + ".uri"), du.equals("") ? null : du, Base64.getDecoder().decode(meta.getProperty("ref." + n + ".value", ""))));
		}
		String conv = meta.getProperty("conversation_id", "");
		return new As4Packager.Packaged(meta.getProperty("message_id"), conv.equals("") ? null : conv, m.resolve(meta.getProperty("file", "message.mime")), meta.getProperty("content_type"), lnum(meta.getProperty("length")), "true".equals(meta.getProperty("signed")), refs);
	}

	private static java.util.List<Path> list(Path dir) {
		try {
			try(Stream<Path> s = Files.list(dir)) {
				// Sorted by name, which orders items by their creation-time prefix.
				return s.filter(p -> Files.isDirectory(p) && !p.getFileName().toString().startsWith(".")).sorted().toList();
			}
		} catch(IOException e) {return java.util.List.of();}
	}

	private static Properties meta(Path m) {
		Path f = m.resolve("meta.properties");
		// Null for a missing or unreadable meta. Every caller skips such an item rather than
		// failing.
		if(!Files.isRegularFile(f)) return null;
		Properties p = new Properties();
		try(InputStream in = Files.newInputStream(f)) {
			p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			return p;
		} catch(IOException e) {return null;}
	}

	private static void write(Path m, Properties meta) throws IOException {
		Path tmp = m.resolve("meta.properties.tmp");
		try(OutputStream o = Files.newOutputStream(tmp)) {meta.store(new java.io.OutputStreamWriter(o, StandardCharsets.UTF_8), null);}
		// Replace by rename, so a concurrent reader sees either the old or the complete new meta.
		Files.move(tmp, m.resolve("meta.properties"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/**
	 * Counts handed-out items too, but not hidden ones still being packaged. A listing error
	 * leaves the partial count.
	 */
	int waiting() {
		int n = 0;
		try(Stream<Path> parts = Files.list(pull)) {for(Path p : parts.toList()) n += list(p).size();} catch(IOException e) {}
		return n;
	}

	/**
	 * Null or malformed values read as 0, so a missing handed count means never handed out.
	 */
	private static int num(String v) {try {return Integer.parseInt(v.trim());} catch(Exception e) {return 0;}}
	private static long lnum(String v) {try {return Long.parseLong(v.trim());} catch(Exception e) {return 0;}}
}
