package com.branevik.as2core.server;

import com.branevik.as2core.Failure;

/** Hears how each exchange of the AS2 receiver ended, and how the async receipts went. */
public interface ExchangeListener {

	/**
	 * One inbound message was answered: `failure` is null when it was taken, `partnerId` null when the
	 * pair did not resolve.
	 */
	void exchange(String partnerId, Failure failure, long bytes, long millis);

	/** An async receipt was posted (`sent`), or given up after its last attempt. */
	void asyncMdn(String uuid, boolean sent);
}
