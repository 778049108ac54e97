package com.branevik.as2core.server;

import com.branevik.as2core.as2.As2Ids;
import com.branevik.as2core.crypto.CryptoPolicy;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The agreement with one sending partner of a station.
 *
 * @param signingCertificates   the certificates its messages are signed with
 * @param pinByKey              a signature verifies with the public key of a sign certificate, whatever
 *                              certificate the signer names
 * @param maxMessageBytes       the largest message taken from it
 * @param allowLargeWithoutPreBodyAuth bodies above the endpoint's unauthenticated limit are taken before
 *                              a strong pre-body check
 * @param micIncludeHeadersBare the MIC of an unsigned, unencrypted message covers its headers too
 * @param lenientRecipientMatch every decryption key is tried when no recipient names ours
 * @param asyncAckStatus        the HTTP status that acknowledges a message whose receipt follows later
 * @param receiptCerts          the certificates its receipts for our messages are signed with
 * @param preferSignerDigestMic the receipt MIC takes the signature's digest when the policy allows it
 * @param unwrapLegacyMixed     a multipart/mixed content is split into its parts
 */
public record PartnerConfig(String id, String as2Id, List<X509Certificate> signingCertificates, boolean pinByKey, CryptoPolicy policy,
		boolean requireSigned, boolean requireEncrypted, long maxMessageBytes, boolean allowLargeWithoutPreBodyAuth,
		boolean micIncludeHeadersBare, boolean lenientRecipientMatch, AsyncMdnPolicy asyncMdn, boolean enabled,
		int asyncAckStatus, List<X509Certificate> receiptCerts, boolean preferSignerDigestMic, boolean unwrapLegacyMixed) {

	public PartnerConfig {
		if (!As2Ids.isValid(as2Id)) throw new IllegalArgumentException("as2_id must be 1 to 128 printable US-ASCII characters");
		if (policy == null || asyncMdn == null) throw new IllegalArgumentException("a partner needs a crypto policy and an async receipt policy");
		if (maxMessageBytes <= 0) throw new IllegalArgumentException("max_message_mb must be positive");
		if (asyncAckStatus < 200 || asyncAckStatus > 299) throw new IllegalArgumentException("async_ack_status must be 200 to 299");
		signingCertificates = signingCertificates == null ? List.of() : List.copyOf(signingCertificates);
		receiptCerts = receiptCerts == null ? List.of() : List.copyOf(receiptCerts);
	}

	public PartnerConfig withEnabled(boolean v) {
		return new PartnerConfig(id, as2Id, signingCertificates, pinByKey, policy, requireSigned, requireEncrypted, maxMessageBytes,
				allowLargeWithoutPreBodyAuth, micIncludeHeadersBare, lenientRecipientMatch, asyncMdn, v, asyncAckStatus,
				receiptCerts, preferSignerDigestMic, unwrapLegacyMixed);
	}
}
