package com.branevik.client.scan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * An OutputStream that passes every byte on downward and also feeds it to
 * the ScanSession, so a rejected verdict ends the upload with a
 * ScanRejectedException. For an upload that starts past the file's
 * beginning, the stored part before it (the prefix) and after it (the
 * suffix) are fed as well, so the scanner sees the whole file. On close
 * the verdict is put on the ScanTicket.
 */
public class ScanTee extends java.io.OutputStream {

	/** opens the stored part before the upload's start */
	public interface Stored {
		java.io.InputStream open() throws IOException;
	}

	/** opens the stored file from the given position */
	public interface StoredFrom {
		java.io.InputStream open(long start) throws IOException;
	}

	final ScanSession session;
	final ScanTicket ticket;
	/** where the written bytes go on to */
	final OutputStream down;
	final String label;

	Stored prefix = null;
	long prefix_length = 0;
	StoredFrom suffix = null;
	long start_pos = 0;
	long written = 0;
	long scanned = 0;
	boolean prefix_done = false;
	boolean closed = false;
	java.security.MessageDigest sha = null;

	public ScanTee(ScanSession session, ScanTicket ticket, OutputStream down, String label) {
		this.session = session;
		this.ticket = ticket;
		this.down = down;
		this.label = label;
		// Only a CommitHold downstream can store a file the scanner changed; see close.
		ticket.plaintext_hold = (down instanceof CommitHold);
		try {
			// Without SHA-256 support, sha stays null and the ticket's sha256 stays "".
			sha = java.security.MessageDigest.getInstance("SHA-256");
		} catch (Exception e) {
		}
	}

	public void setPrefix(Stored prefix, long prefix_length) {
		this.prefix = prefix;
		this.prefix_length = prefix_length;
	}

	public void setSuffix(StoredFrom suffix, long start_pos) {
		this.suffix = suffix;
		this.start_pos = start_pos;
	}

	/** forwards a plaintext slice to the scan: throws when the scan rejects */
	void feed(byte[] b, int off, int len) throws ScanRejectedException {
		// Zero-length slices are neither hashed nor sent to the session.
		if (len <= 0) return;
		if (sha != null) sha.update(b, off, len);
		scanned += len;
		session.write(b, off, len);
	}

	void feedStream(java.io.InputStream in) throws IOException {
		if (in == null) return;
		try {
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) >= 0)
				feed(buf, 0, n);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	void feedPrefix() throws IOException {
		if (prefix_done) return;
		// Set before reading, so the prefix is never fed twice, even after a failure.
		prefix_done = true;
		if (prefix != null && prefix_length > 0) {
			java.io.InputStream in = prefix.open();
			// Exactly prefix_length bytes are fed. A shorter stream is an error, since the scanner
			// would otherwise see a gap.
			if (in == null)
				throw new IOException("the stored part before this upload's start (" +
						prefix_length + " bytes) can not be read");
			long left = prefix_length;
			try {
				byte[] buf = new byte[65536];
				while (left > 0) {
					int n = in.read(buf, 0, (int) Math.min(buf.length, left));
					if (n < 0)
						throw new IOException("the stored part before this upload's start ended after " +
								(prefix_length - left) + " of " + prefix_length + " bytes");
					feed(buf, 0, n);
					left -= n;
				}
			} finally {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (closed)
			throw new IOException("Already closed!");
		try {
			// The prefix reaches the scanner before the first new byte, keeping the file order:
			// prefix, upload, suffix.
			if (!prefix_done)
				feedPrefix();
			feed(b, off, len);
		} catch (ScanRejectedException e) {
			ticket.setVerdict(e.verdict);
			throw e;
		} catch (IOException e) {
			ScanVerdict v = ScanVerdict.error("",
					"reading the stored object: " + e.getMessage());
			ticket.setVerdict(v);
			throw new ScanRejectedException(v, e);
		}
		// Bytes go downward only after the scanner took them, so a rejected slice is never passed
		// on.
		down.write(b, off, len);
		written += len;
	}

	@Override
	public void flush() throws IOException {
		down.flush();
	}

	public long written() {
		return this.written;
	}

	@Override
	public void close() throws IOException {
		if (closed) return;
		closed = true;
		if (ticket.isAbandoned()) {
			// no verdict is wanted anymore: clean up only
			session.abort();
			down.close();
			return;
		}
		ScanVerdict v = ticket.getVerdict();
		if (v != null && !v.isClean()) {
			// a rejection already reached mid-stream
			session.abort();
		} else {
			try {
				// A resumed upload with no new bytes counts as clean without asking the scanner.
				if (written == 0 && (start_pos > 0 || prefix_length > 0)) {
					// nothing written past the resume point: nothing new to scan
					session.abort();
					v = ScanVerdict.clean("");
				} else {
					if (!prefix_done)
						feedPrefix();
					if (suffix != null)
						feedStream(suffix.open(start_pos + written));
					if (scanned == 0) {
						// nothing was fed, so there is nothing to scan
						session.abort();
						v = ScanVerdict.clean("");
					} else {
						v = session.finish();
					}
				}
			} catch (ScanRejectedException e) {
				v = e.verdict;
			} catch (IOException e) {
				// reading the stored object failed while feeding prefix or suffix
				session.abort();
				v = ScanVerdict.error("", "reading the stored object: " + e.getMessage());
			} catch (RuntimeException e) {
				session.abort();
				v = ScanVerdict.error("", e.toString());
			}
			// a clean answer can carry a file the scanner changed: only a
			// CommitHold can store the changed file instead
			if (v.isClean() && v.replacement != null) {
				if (down instanceof CommitHold)
					((CommitHold) down).replaceWith(v.replacement);
				else {
					v.replacement.discard();
					v = new ScanVerdict(ScanVerdict.MODIFIED, "", v.engine,
							"the scanner changed the file, and it cannot be stored as changed under encryption");
				}
			}
			ticket.scanned_bytes = scanned;
			if (sha != null) ticket.sha256 = hex(sha.digest());
			ticket.setVerdict(v);
		}
		IOException down_error = null;
		try {
			down.close();
		} catch (IOException e) {
			down_error = e; // a failing close must not eat the verdict
		}
		// Read back from the ticket, because setVerdict keeps an earlier rejection over a later
		// clean verdict.
		v = ticket.getVerdict();
		// A missing or non-clean verdict is thrown even though down is already closed. A close
		// failure is thrown only under a clean verdict.
		if (v == null || !v.isClean())
			throw new ScanRejectedException(v == null ? ScanVerdict.error("", "no verdict") : v);
		if (down_error != null)
			throw down_error;
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder(b.length * 2);
		for (int x = 0; x < b.length; x++) {
			// Each byte gives two lowercase digits, high nibble first: 0xAB gives "ab". The mask
			// removes the sign bits that >> carries in.
			int v = b[x] >> 4;
			s.append(Character.forDigit(v & 0xF, 16)).append(Character.forDigit(b[x] & 0xF, 16));
		}
		return s.toString();
	}
}
