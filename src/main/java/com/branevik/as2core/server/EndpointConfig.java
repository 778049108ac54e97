package com.branevik.as2core.server;

/**
 * The endpoint-wide settings of the AS2 receiver.
 *
 * @param maxMessageBytes         the largest body taken from anyone
 * @param unauthMaxBytes          the largest body taken before a strong pre-body check (IP allow list,
 *                                Basic login or TLS pin) admitted the sender, unless its agreement allows more
 * @param chunkedReserveBytes     the spool reserved for a chunked body, whose length is not known ahead
 * @param maxConcurrentInbound    the most exchanges served at once; more get 503
 * @param banner                  whether the Server header names the product
 * @param as2Version              the AS2-Version this receiver answers with
 * @param product                 the product text of Server and Reporting-UA
 */
public record EndpointConfig(long maxMessageBytes, long unauthMaxBytes, long chunkedReserveBytes, int maxConcurrentInbound,
		boolean banner, String as2Version, String product) {

	public EndpointConfig {
		if (maxMessageBytes <= 0 || unauthMaxBytes <= 0 || chunkedReserveBytes <= 0 || maxConcurrentInbound <= 0) {
			throw new IllegalArgumentException("the endpoint limits must be positive");
		}
		as2Version = as2Version == null || as2Version.isBlank() ? "1.2" : as2Version.trim();
		product = product == null || product.isBlank() ? "BraneVik AS2" : product.trim();
	}
}
