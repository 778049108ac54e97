package com.branevik.client;

/** The request being answered on this thread of the agent's listener. */
public class HttpCommandHandler {
	static final ThreadLocal<Boolean> local = new ThreadLocal<Boolean>();

	/** Whether the request on this thread came from this machine. */
	public static boolean peerLocal() {
		return Boolean.TRUE.equals(local.get());
	}
}
