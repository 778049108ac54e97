package com.branevik.as2core.client;

/**
 * The states of an outbound message record. A sending task waits on the open ones; DONE and FAILED end it.
 */
public final class OutboundRecords {

	public static final String SENDING = "SENDING";
	public static final String RETRYABLE = "RETRYABLE";
	public static final String ASYNC_PENDING = "ASYNC_PENDING";
	public static final String DONE = "DONE";
	public static final String FAILED = "FAILED";

	private OutboundRecords() {
	}

	/** True while a task still waits for the message: SENDING, RETRYABLE or ASYNC_PENDING. */
	public static boolean isOpen(String state) {
		return SENDING.equals(state) || RETRYABLE.equals(state) || ASYNC_PENDING.equals(state);
	}
}
