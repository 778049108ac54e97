package com.branevik.as2core;

/**
 * Why an AS2 operation failed. The names follow the failure modifiers of an AS2 receipt (RFC 4130);
 * {@link #TRANSPORT} and {@link #UNKNOWN_TRADING_RELATIONSHIP} never travel in a receipt.
 */
public enum Failure {
	/** The connection failed or the peer broke the HTTP exchange. */
	TRANSPORT,
	/** The AS2 names of a message do not resolve to a configured station and partner. */
	UNKNOWN_TRADING_RELATIONSHIP,
	/** The signature does not verify, or the signer is not trusted. */
	AUTHENTICATION_FAILED,
	/** The message could not be decrypted. */
	DECRYPTION_FAILED,
	/** The message is not signed or not encrypted where the agreement requires it, or uses a weaker algorithm. */
	INSUFFICIENT_MESSAGE_SECURITY,
	/** A compressed part could not be decompressed. */
	DECOMPRESSION_FAILED,
	/** The content is not a format this receiver reads. */
	UNSUPPORTED_FORMAT,
	/** Anything else: a broken structure, a limit, a local fault. */
	UNEXPECTED_PROCESSING_ERROR
}
