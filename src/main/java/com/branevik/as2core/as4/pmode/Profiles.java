package com.branevik.as2core.as4.pmode;

import com.branevik.as2core.as4.ebms.Ebms;
import com.branevik.as2core.as4.wss.Algorithms;
import com.branevik.as2core.as4.wss.KeyRef;
import com.branevik.as2core.crypto.CryptoPolicy;

import java.security.PrivateKey;
import java.time.Duration;
import java.util.List;

/** The standard exchange profiles. */
public final class Profiles {

    private Profiles() {}

    /**
     * The eDelivery 1.x security values: sign with RSA-SHA256, SHA-256
     * reference digests and BST key references, encrypt with AES128-GCM and a
     * SHA-256 OAEP digest, and ask for non-repudiation.
     */
    public static final PMode.Security EDELIVERY1_SECURITY = new PMode.Security(
            true, Algorithms.SignatureMethod.RSA_SHA256, Algorithms.Digest.SHA256, KeyRef.Style.BST,
            true, Algorithms.BlockCipher.AES128_GCM, Algorithms.Digest.SHA256, true);

    /**
     * The eDelivery 2.0 signing set for Ed25519/EdDSA keys: ed25519, SHA-256
     * reference digests; same encryption suite, key reference style and
     * non-repudiation as 1.x.
     */
    public static final PMode.Security EDELIVERY2_EDDSA_SECURITY = new PMode.Security(
            true, Algorithms.SignatureMethod.ED25519, Algorithms.Digest.SHA256,
            KeyRef.Style.BST, true, Algorithms.BlockCipher.AES128_GCM, Algorithms.Digest.SHA256,
            true);

    /**
     * The eDelivery 2.0 signing set for EC keys: ECDSA with SHA-256, SHA-256
     * reference digests; same encryption suite, key reference style and
     * non-repudiation as 1.x.
     */
    public static final PMode.Security EDELIVERY2_ECDSA_SECURITY = new PMode.Security(
            true, Algorithms.SignatureMethod.ECDSA_SHA256, Algorithms.Digest.SHA256,
            KeyRef.Style.BST, true, Algorithms.BlockCipher.AES128_GCM, Algorithms.Digest.SHA256,
            true);

    /**
     * The signing set matched to the station's signing key: Ed25519 keys get
     * EDELIVERY2_EDDSA_SECURITY, EC keys get EDELIVERY2_ECDSA_SECURITY and all
     * other keys keep the 1.x default.
     */
    public static PMode.Security forSigningKey(PrivateKey signingKey) {
        String alg = signingKey.getAlgorithm();
        // Both names are accepted for Ed25519 keys. A null key throws here.
        if (alg.equals("EdDSA") || alg.equals("Ed25519")) return EDELIVERY2_EDDSA_SECURITY;
        if (alg.equals("EC")) return EDELIVERY2_ECDSA_SECURITY;
        // RSA and any other key algorithm keep the 1.x signing set.
        return EDELIVERY1_SECURITY;
    }

    // the default retry policy: 5 retries, 60 s interval with backoff, 1 h total,
    // and a 7-day duplicate window.
    public static final PMode.Retry DEFAULT_RETRY = new PMode.Retry(
            5, Duration.ofSeconds(60), true, Duration.ofHours(1), Duration.ofDays(7));

    /**
     * An eDelivery 1.x P-Mode: the given service and action, both agreement
     * parameters left empty, the standard initiator and responder roles,
     * unregistered PartyIds and EDELIVERY1_SECURITY.
     */
    public static PMode edelivery1(String id, String ourPartyId, String theirPartyId,
                                   String address, String serviceType, String service,
                                   String action) {
        // The MPC is left null, which means the default channel. Both agreement values are null,
        // compression is on, and the policy is MODERN. A null serviceType is passed through
        // unchanged.
        return new PMode(id,
                List.of(new Ebms.PartyId("urn:oasis:names:tc:ebcore:partyid-type:unregistered", ourPartyId)),
                "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/initiator",
                List.of(new Ebms.PartyId("urn:oasis:names:tc:ebcore:partyid-type:unregistered", theirPartyId)),
                "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/responder",
                address, null,
                serviceType, service, action, null, null,
                List.of(),
                EDELIVERY1_SECURITY, true, DEFAULT_RETRY, CryptoPolicy.MODERN);
    }
}
