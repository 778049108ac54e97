package com.branevik.as2core.server;

/**
 * The checks made on a request before its body is read: the partner's IP allow list, Basic login, TLS
 * client certificate pins and ports.
 */
public interface PreBodyAuth {

	/** The verdict on a request. */
	enum Gate {
		/** Refused: the body is not read. */
		REFUSED,
		/** Let through with no check that names the sender. */
		OPEN,
		/** Let through by a check that names the sender (a strong gate). */
		STRONG
	}

	Gate admit(Exchange exchange, Resolution resolution);
}
