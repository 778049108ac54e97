package com.branevik.as2core.asyncmdn;

import java.time.Duration;

/**
 * How async receipts are posted.
 *
 * @param threads      sending threads; 0 sends only when {@link AsyncMdnDispatcher#runOnce()} is called
 * @param maxAttempts  posts of one receipt before it is given up
 * @param retryDelay   the wait after the first failed post, doubled after each further one
 * @param timeoutMillis the connect and read timeout of one post
 */
public record DispatchOptions(int threads, int maxAttempts, Duration retryDelay, int timeoutMillis) {

	public DispatchOptions {
		if (threads < 0 || maxAttempts < 1 || retryDelay == null || timeoutMillis < 1) {
			throw new IllegalArgumentException("bad async receipt dispatch options");
		}
	}

	public static DispatchOptions defaults() {
		return new DispatchOptions(2, 8, Duration.ofMinutes(1), 30000);
	}

	public DispatchOptions withThreads(int v) {
		return new DispatchOptions(v, maxAttempts, retryDelay, timeoutMillis);
	}
}
