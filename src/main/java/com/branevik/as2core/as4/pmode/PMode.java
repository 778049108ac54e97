/*
 * Holds one exchange agreement as an immutable record of party ids and roles, endpoint, partition,
 * service, action, agreement, message properties, security, compression, retry values and crypto
 * policy. The compact constructor rejects missing parties, service, action, security, retry or
 * policy values and stores unmodifiable copies of the lists. The with methods each return a new
 * PMode that changes one or two components and keeps the rest, so every copy passes through the
 * same checks.
 */
package com.branevik.as2core.as4.pmode;

import com.branevik.as2core.as4.ebms.Ebms;
import com.branevik.as2core.as4.wss.Algorithms;
import com.branevik.as2core.as4.wss.KeyRef;
import com.branevik.as2core.crypto.CryptoPolicy;

import java.time.Duration;
import java.util.List;

/**
 * The P-Mode: the agreement a message is sent under. It carries the party
 * identities and roles, the address and MPC, service and action, the
 * security algorithms, the compression choice, the retry values and the
 * crypto policy.
 */
public record PMode(
        String id,
        // our own PartyIds
        List<Ebms.PartyId> ourParty,
        // our role at this exchange
        String ourRole,
        // the partner's PartyIds
        List<Ebms.PartyId> theirParty,
        String theirRole,
        String address,
        // the message partition channel
        String mpc,
        String serviceType,
        String service,
        String action,
        String agreement,
        String agreementType,
        List<Ebms.Property> messageProperties,
        Security security,
        boolean compress,
        Retry retry,
        CryptoPolicy policy) {

    public PMode {
        // The party checks run before the lists are copied. A null element inside a party list
        // passes this check but makes List.copyOf throw NullPointerException.
        if (ourParty == null || ourParty.isEmpty() || theirParty == null
                || theirParty.isEmpty()) {
            throw new IllegalArgumentException("a P-Mode needs our and their party ids");
        }
        if (service == null || service.isEmpty() || action == null || action.isEmpty()) {
            throw new IllegalArgumentException("a P-Mode needs a service and an action");
        }
        // The copies detach the record from the caller's lists and cannot be modified; a null
        // property list becomes an empty one.
        ourParty = List.copyOf(ourParty);
        theirParty = List.copyOf(theirParty);
        messageProperties = messageProperties == null
                ? List.of() : List.copyOf(messageProperties);
        // These checks run after the lists are copied, so a failure here discards the copies.
        if (security == null || retry == null || policy == null) {
            throw new IllegalArgumentException("a P-Mode needs security, retry and policy values");
        }
    }

    /**
     * The signing and encryption choices are not checked here; SignalBuilder reads sign,
     * signatureMethod, digest and style from them.
     */
    public record Security(boolean sign, Algorithms.SignatureMethod signatureMethod,
                           Algorithms.Digest digest, KeyRef.Style style, boolean encrypt,
                           Algorithms.BlockCipher cipher, Algorithms.Digest oaepDigest,
                           boolean nonRepudiation) {}

    public record Retry(int retries,
                        Duration interval,
                        boolean backoff,
                        Duration maxTotal,
                        // the duplicate-detection window
                        Duration duplicateWindow) {
        public Retry {
            // Rejects a negative retry count or a missing duration. Zero retries pass, and the
            // durations themselves are not range-checked.
            if (retries < 0 || interval == null || maxTotal == null || duplicateWindow == null) {
                throw new IllegalArgumentException("retry values must be set and not negative");
            }
        }
    }

    /**
     * Each with method copies every other component unchanged. The new PMode re-runs the
     * constructor checks, so for example withMessageProperties(null) yields an empty list.
     */
    public PMode withAddress(String v) {
        return new PMode(id, ourParty, ourRole, theirParty, theirRole, v, mpc, serviceType,
                service, action, agreement, agreementType, messageProperties, security, compress,
                retry, policy);
    }

    public PMode withMpc(String v) {
        return new PMode(id, ourParty, ourRole, theirParty, theirRole, address, v, serviceType,
                service, action, agreement, agreementType, messageProperties, security, compress,
                retry, policy);
    }

    public PMode withSecurity(Security v) {
        return new PMode(id, ourParty, ourRole, theirParty, theirRole, address, mpc, serviceType,
                service, action, agreement, agreementType, messageProperties, v, compress, retry,
                policy);
    }

    public PMode withCompress(boolean v) {
        return new PMode(id, ourParty, ourRole, theirParty, theirRole, address, mpc, serviceType,
                service, action, agreement, agreementType, messageProperties, security, v, retry,
                policy);
    }

    public PMode withRetry(Retry v) {
        return new PMode(id, ourParty, ourRole, theirParty, theirRole, address, mpc, serviceType,
                service, action, agreement, agreementType, messageProperties, security, compress, v,
                policy);
    }

    /**
     * Both roles change together; either one may be null, since roles are not checked.
     */
    public PMode withRoles(String our, String their) {
        return new PMode(id, ourParty, our, theirParty, their, address, mpc, serviceType, service,
                action, agreement, agreementType, messageProperties, security, compress, retry,
                policy);
    }

    public PMode withMessageProperties(List<Ebms.Property> v) {
        return new PMode(id, ourParty, ourRole, theirParty, theirRole, address, mpc, serviceType,
                service, action, agreement, agreementType, v, security, compress, retry, policy);
    }
}
