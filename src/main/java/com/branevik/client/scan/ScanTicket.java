package com.branevik.client.scan;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * An upload's scan outcome: the verdict, the scanned byte count and the
 * stream hash, and a hook to run before commit.
 */
public class ScanTicket {

	/**
	 * Volatile, so a value set by one thread is seen by another without locking.
	 */
	private volatile ScanVerdict verdict = null;
	private volatile boolean committed = false;
	private volatile boolean hold_used = false;
	private volatile Runnable before_commit = null;

	/** bytes fed to the scan, -1 until known */
	public volatile long scanned_bytes = -1;
	/** SHA-256 of the scanned stream, hex */
	public volatile String sha256 = "";
	/** set when an engine scanned a prefix only */
	public volatile boolean prefix_only = false;
	/** set when no verdict is wanted anymore: the tee only cleans up */
	private volatile boolean abandoned = false;

	public void abandon() {
		abandoned = true;
	}

	public boolean isAbandoned() {
		return abandoned;
	}

	/** true when the tee writes into a CommitHold */
	public volatile boolean plaintext_hold = false;

	/** receives a Spool to quarantine, when set */
	public volatile Consumer<Spool> quarantine = null;

	public volatile String quarantine_id = "";

	/**
	 * Once a non-clean verdict is set, later calls change nothing. A clean verdict can be replaced
	 * by any other.
	 */
	public void setVerdict(ScanVerdict v) {
		// a rejection is never overwritten
		if (this.verdict == null || this.verdict.isClean())
			this.verdict = v;
	}

	public ScanVerdict getVerdict() {
		return verdict;
	}

	/** a hook to run before the commit */
	public void setBeforeCommit(Runnable r) {
		before_commit = r;
	}

	void runBeforeCommit() throws IOException {
		// Cleared before the run, so a hook that throws is not run again on a second call.
		Runnable r = before_commit;
		before_commit = null; // exactly once
		if (r == null) return;
		try {
			r.run();
		} catch (RuntimeException e) {
			// Runtime failures are rethrown as IOException, with the cause kept.
			throw new IOException("before commit: " + e.getMessage(), e);
		}
	}

	void markHoldUsed() {
		hold_used = true;
	}

	void markCommitted() {
		committed = true;
	}

	/** True once the upload was committed */
	public boolean isCommitted() {
		return committed;
	}

	public boolean holdUsed() {
		return hold_used;
	}

	/**
	 * No verdict yet counts as not rejected.
	 */
	public boolean isRejected() {
		ScanVerdict v = verdict;
		return v != null && !v.isClean();
	}
}
