package branevik.server.as4;

import com.branevik.as2core.as4.msh.As4Endpoint;

import branevik.handlers.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * Duplicate detection for AS4: the receipt an accepted message produced is kept by
 * (partner, message id), so a retransmission can be answered with that receipt. A message
 * being processed is held against a second simultaneous copy.
 *
 * <p>Kept on disk so receipts are still recognised after a restart. Entries older than the
 * window are removed.
 */
final class FileReceiptStore implements As4Endpoint.ReceiptStore {
	private final Path dir;
	private final Duration window;
	private final java.util.Map<String, Boolean> busy = new java.util.concurrent.ConcurrentHashMap<>();
	private volatile long last_sweep = 0;

	FileReceiptStore(Path dir, Duration window) {
		this.dir = dir;
		this.window = window;
	}

	private Path file(String partner, String id) {
		try {
			// The newline separates partner from id, so ("ab","c") and ("a","bc") map to different
			// files. The hex digest gives a fixed 64-character name whatever characters the ids
			// hold.
			var h = java.security.MessageDigest.getInstance("SHA-256").digest((partner + "\n" + id).getBytes(StandardCharsets.UTF_8));
			return dir.resolve(java.util.HexFormat.of().formatHex(h) + ".receipt");
		} catch(Exception e) {throw new IllegalStateException(e);}
	}

	@Override
	public byte[] receiptFor(String partnerId, String messageId) {
		sweep();
		Path f = file(partnerId, messageId);
		try {
			if(!Files.exists(f)) return null;
			// An entry older than the window no longer counts
			if(Files.getLastModifiedTime(f).toMillis() < System.currentTimeMillis() - window.toMillis()) return null;
			return Files.readAllBytes(f);
		} catch(IOException e) {return null;}
	}

	@Override
	public boolean begin(String partnerId, String messageId) {
		// False while the same pair is in progress. The hold is in memory only and is lost on
		// restart.
		return busy.putIfAbsent(partnerId + "\n" + messageId, Boolean.TRUE) == null;
	}

	@Override
	public void commit(String partnerId, String messageId, byte[] receipt) {
		try {
			Path f = file(partnerId, messageId);
			Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
			Files.write(tmp, receipt);
			// Written beside the target, then swapped in one step, so receiptFor never reads a
			// partial receipt.
			Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch(IOException e) {
			// Without the record a retransmission is not recognised as a duplicate
			Log.log("AS4", 0, "the receipt of " + messageId + " could not be kept for duplicate detection: " + e.getMessage());
		} finally {
			// Released even when the write fails, so a later copy is not blocked forever.
			busy.remove(partnerId + "\n" + messageId);
		}
	}

	@Override
	public void abort(String partnerId, String messageId) {
		busy.remove(partnerId + "\n" + messageId);
	}

	/** Drop entries older than the window, at most once an hour. */
	private void sweep() {
		long now = System.currentTimeMillis();
		// 3600000 ms is one hour. The first call always sweeps, since last_sweep starts at 0.
		if(now - last_sweep < 3600000) return;
		last_sweep = now;
		long cutoff = now - window.toMillis();
		try(java.nio.file.DirectoryStream<Path> d = Files.newDirectoryStream(dir, "*.receipt")) {
			for(Path f : d) {
				if(Files.getLastModifiedTime(f).toMillis() < cutoff) Files.deleteIfExists(f);
			}
		} catch(IOException ignored) {}
	}
}
