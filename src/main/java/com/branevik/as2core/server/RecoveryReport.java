package com.branevik.as2core.server;

import java.util.List;

/**
 * What the start-up recovery found in the store.
 *
 * @param verified           answered messages whose delivery did not run: to deliver now
 * @param deliveryFailed     messages waiting for another delivery
 * @param held               messages waiting for an operator
 * @param abortedReceiving   receives that a stop cut short, now dropped
 * @param lostCommitted      answered messages whose spooled files are gone
 * @param removedDirectories spool folders that no live message owned
 */
public record RecoveryReport(List<String> verified, List<String> deliveryFailed, List<String> held, int abortedReceiving,
		int lostCommitted, int removedDirectories) {

	public RecoveryReport {
		verified = List.copyOf(verified);
		deliveryFailed = List.copyOf(deliveryFailed);
		held = List.copyOf(held);
	}
}
