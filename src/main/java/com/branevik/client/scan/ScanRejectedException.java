package com.branevik.client.scan;

import java.io.IOException;

/**
 * Thrown out of a scanning write when the session's verdict is rejected.
 * Carries the verdict.
 */
public class ScanRejectedException extends IOException {
	private static final long serialVersionUID = 1L;
	public final ScanVerdict verdict;

	public ScanRejectedException(ScanVerdict verdict) {
		// The message is the verdict's client text, so a caller that shows only getMessage still
		// gives the reason.
		super(verdict.userMessage());
		this.verdict = verdict;
	}

	public ScanRejectedException(ScanVerdict verdict, Throwable cause) {
		super(verdict.userMessage(), cause);
		this.verdict = verdict;
	}

	/** the rejection found in an exception's cause chain or its suppressed exceptions, up to 20 levels deep; null when none */
	public static ScanRejectedException find(Throwable t) {
		// The cause chain is walked at most 20 levels, which also ends a cyclic chain. At each
		// level the suppressed exceptions are checked one level deep, after the exception itself.
		for (int depth = 0; t != null && depth++ < 20; t = t.getCause()) {
			if (t instanceof ScanRejectedException) return (ScanRejectedException) t;
			Throwable[] suppressed = t.getSuppressed();
			for (int x = 0; x < suppressed.length; x++)
				if (suppressed[x] instanceof ScanRejectedException)
					return (ScanRejectedException) suppressed[x];
		}
		return null;
	}
}
