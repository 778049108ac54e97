package branevik.licensing.core;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

/**
 * The trust chain: the root signed the license key's vouch, the key signed the payload, the
 * license was issued inside the key's dates, and no revocation list lists the root or the key.
 */
public final class LicenseVerifier {

    /** What the caller expects of the license. */
    public static final class Expect {
        final List<String> products;
        final String nodeId;
        final String nodePin;
        final boolean anyNode;
        final ToLongFunction<String> highestSerial;
        final Instant trustedNow;     // null = no date checks
        final Instant buildSignedAt;  // the updates window gate

        Expect(Collection<String> products, String nodeId, String nodePin, boolean anyNode,
                ToLongFunction<String> highestSerial, Instant trustedNow, Instant buildSignedAt) {
            // At least one product, none null, and the list is copied so that later changes to the
            // caller's collection do not reach it.
            if (products == null || products.isEmpty() || products.contains(null))
                throw new IllegalArgumentException("product");
            // A node-bound check needs both the id and the pin, since verify compares them.
            if (!anyNode && (nodeId == null || nodePin == null))
                throw new IllegalArgumentException("nodeId and nodePin");
            this.products = Collections.unmodifiableList(new ArrayList<String>(products));
            this.nodeId = nodeId;
            this.nodePin = nodePin;
            this.anyNode = anyNode;
            this.highestSerial = highestSerial;
            this.trustedNow = trustedNow;
            this.buildSignedAt = buildSignedAt;
        }

        /** This server, and any of the products this build runs as. */
        public static Expect node(String product, String nodeId, String nodePin) {
            return node(Collections.singletonList(product), nodeId, nodePin);
        }

        public static Expect node(Collection<String> products, String nodeId, String nodePin) {
            return new Expect(products, nodeId, nodePin, false, null, null, null);
        }

        /** A check that does not bind the license to a server. */
        public static Expect anyNode(String product) {
            return anyNode(Collections.singletonList(product));
        }

        public static Expect anyNode(Collection<String> products) {
            return new Expect(products, null, null, true, null, null, null);
        }

        /** The rollback floor: the highest serial this server already applied, per license. */
        public Expect highestSerial(ToLongFunction<String> highest) {
            // Expect is immutable; each setter returns a new one.
            return new Expect(products, nodeId, nodePin, anyNode, highest, trustedNow, buildSignedAt);
        }

        public Expect highestSerial(long highest) {
            // The same floor for every license id.
            return highestSerial(id -> highest);
        }

        /** The trusted clock; buildSignedAt gates the updates window. */
        public Expect dates(Instant trustedNow, Instant buildSignedAt) {
            // A null clock would mean no date checks, so it is refused here. buildSignedAt may be
            // null.
            if (trustedNow == null)
                throw new IllegalArgumentException("trustedNow");
            return new Expect(products, nodeId, nodePin, anyNode, highestSerial, trustedNow,
                buildSignedAt);
        }
    }

    /** The roots this program trusts, by name. */
    public final Map<String, PublicKey> roots;
    /** The only build that trusts a root it marks a development root. */
    public final boolean developmentBuild;

    /**
     * Volatile so checkKey reads the latest list without locking. Only the synchronized
     * revocations(offered) writes it after construction.
     */
    private volatile Revocations revocations; // newest verified list, never older

    public LicenseVerifier(Map<String, PublicKey> roots, boolean developmentBuild, Revocations revocations) {
        this.roots = Collections.unmodifiableMap(new LinkedHashMap<String, PublicKey>(roots));
        this.developmentBuild = developmentBuild;
        // A list that does not verify under these roots is replaced by NONE, not refused.
        this.revocations = (revocations != null && revocations.valid(this.roots)) ? revocations : Revocations.NONE;
    }

    public Revocations revocations() {
        return revocations;
    }

    /** Keeps the higher of the installed list and the offered one. Returns the current list. */
    public synchronized Revocations revocations(Revocations offered) {
        revocations = revocations.higher(offered, roots);
        return revocations;
    }

    /** Parses and verifies an armoured license file. */
    public License verify(String fileText, Expect expect) throws LicenseException {
        return verify(LicenseFile.parse(fileText), expect);
    }

    /** Verifies a parsed file: the chain, the payload's gates. */
    public License verify(LicenseFile file, Expect expect) throws LicenseException {
        Envelope env = file.envelope;
        checkKey(env);
        // The payload is read only after checkKey, so no field of it is used before the signatures
        // verify.
        License l = new License(env.payloadObject(), env.key);

        if (!expect.products.contains(l.product))
            throw new LicenseException("wrong_product",
                "This license is for " + ProductRules.name(l.product) + " (" + l.product + "), this program runs " +
                String.join(" or ", expect.products) + ".", l);

        // A license issued outside its key's dates is refused even though every signature
        // verifies.
        if (!env.key.covers(l.issuedAt))
            throw new LicenseException("key_not_valid_then",
                "The license was issued " + l.issuedAt + ", outside the dates of its license key " +
                env.key.key + " (" + env.key.keyValid + ").", l);

        // The node id must match exactly; the pin is compared ignoring case.
        if (!expect.anyNode && (!l.nodeId.equals(expect.nodeId) || !l.nodePin.equalsIgnoreCase(expect.nodePin)))
            throw new LicenseException("other_server",
                "This license is for another server (node " + l.nodeId + ", fingerprint " +
                fingerprint(l.nodePin) + "); this server is node " + expect.nodeId + ", fingerprint " +
                fingerprint(expect.nodePin) + ". Activate this server.", l);

        // the rollback gate: a newer serial of this license is already applied
        if (expect.highestSerial != null) {
            long highest = expect.highestSerial.applyAsLong(l.licenseId);
            // An equal serial passes, so the copy already applied verifies again; only a lower
            // serial is stale.
            if (l.serial < highest)
                throw new LicenseException("stale",
                    "This copy of license " + l.licenseId + " has serial " + l.serial +
                    "; this server already applied serial " + highest + ".", l);
        }

        // the expiry, the project hours and the updates window, against the trusted clock
        if (expect.trustedNow != null) {
            // Only "expired" and "updates_ended" are refused here; any other reason lets the
            // license through.
            String r = l.dateReason(expect.trustedNow, expect.buildSignedAt);
            if ("expired".equals(r))
                throw new LicenseException(r, "License " + l.licenseId + " expired" +
                    (l.expiresAt == null || expect.trustedNow.isBefore(l.expiresAt) ? ": no project hours are left"
                        : " at " + l.expiresAt) + ".", l);
            if ("updates_ended".equals(r))
                throw new LicenseException(r, "License " + l.licenseId + " covers versions released until " +
                    l.updatesUntil + "; this version was signed " + expect.buildSignedAt + ".", l);
        }

        return l;
    }

    /** Checks the envelope's key: under a trusted root, vouched for as a license key, not revoked,
     *  and the signer of the payload. */
    public void checkKey(Envelope env) throws LicenseException {
        Vouch k = env.key;

        // Checked before the root lookup, so a release build refuses a development-root key even
        // when its roots map names that root.
        if (k.devRoot() && !developmentBuild)
            throw new LicenseException("dev_root",
                "The license key " + k.key + " is under the development root " + k.root +
                ", which only a development build accepts.");

        PublicKey rootKey = roots.get(k.root);
        if (rootKey == null)
            throw new LicenseException("root_unknown",
                "The license key " + k.key + " is under the root " + k.root + ", which this program does not know.");

        // Read once, so both revocation checks and their messages use one list even if a newer one
        // is installed meanwhile.
        Revocations rev = revocations;
        if (rev.revokes(k.root))
            throw new LicenseException("root_revoked",
                "The root " + k.root + " is revoked (revocation list " + rev.number + ").");

        // The vouch is verified before its purpose is judged, so a real vouch for another purpose
        // can be told apart from a forgery. The root's signature is standard base64.
        boolean vouched = verify(rootKey, k.vouchBytes(), k.rootSig, false);
        if (!"license".equals(k.keyPurpose)) {
            if (vouched) // a valid vouch for another purpose, not a forgery
                throw new LicenseException("not_a_license_key",
                    "The key " + k.key + " is vouched for by " + k.root +
                    (k.keyPurpose == null ? " as a release key" : " for " + k.keyPurpose) + ", not for licenses.");
            throw new LicenseException("vouch_bad",
                "The root " + k.root + " did not vouch for the key " + k.key + " as the license shows it.");
        }
        if (!vouched)
            throw new LicenseException("vouch_bad",
                "The root " + k.root + " did not vouch for the license key " + k.key + " as the license shows it.");
        // Key revocation is looked at only after the vouch verifies.
        if (rev.revokes(k.key))
            throw new LicenseException("key_revoked",
                "The license key " + k.key + " is revoked (revocation list " + rev.number + ").");

        // The payload signature is URL-safe base64, unlike the root's vouch signature.
        if (!verify(k.publicKey(), env.payload, env.sig, true))
            throw new LicenseException("signature_bad",
                "The license key " + k.key + " did not sign this payload.");
    }

    /** Verifies a signed answer: the object form, its JSON text, or an armoured file. Returns the
     *  status. */
    @SuppressWarnings("unchecked")
    public Status verifyStatus(Object value, String kind, String licenseId, String nodeId) throws LicenseException {
        Envelope env;
        if (value instanceof Map) {
            env = Envelope.of((Map<String, Object>) value);
        }
        else if (value instanceof String && ((String) value).trim().startsWith("{")) {
            // A string is taken as JSON when, once trimmed, it starts with '{'.
            env = Envelope.parse(((String) value).trim().getBytes(StandardCharsets.UTF_8));
        }
        else if (value instanceof String && ((String) value).contains("-----BEGIN ")) {
            // The license label is used if the text holds it, otherwise the status label.
            env = Envelope.parse(LicenseFile.unarmour(
                ((String) value).contains(LicenseFile.LABEL) ? LicenseFile.LABEL : "CRUSHMFT STATUS", (String) value));
        }
        else {
            throw new LicenseException("format", "The answer holds no signed " + kind + ".");
        }

        checkKey(env);
        Status s = new Status(env.payloadObject(), env.key);

        if (!s.kind.equals(kind))
            throw new LicenseException("format", "The signed answer is a " + s.kind + ", not a " + kind + ".");
        if (!env.key.covers(s.serverTime))
            throw new LicenseException("key_not_valid_then",
                "The service's time " + s.serverTime + " is outside the dates of its license key " +
                env.key.key + " (" + env.key.keyValid + ").");
        // A status that names no license or node passes these two checks. For kind "status", the
        // check below then refuses it whenever the caller named one.
        if (licenseId != null && s.licenseId != null && !s.licenseId.equals(licenseId))
            throw new LicenseException("other_server",
                "The status is for license " + s.licenseId + ", not " + licenseId + ".");
        if (nodeId != null && s.nodeId != null && !s.nodeId.equals(nodeId))
            throw new LicenseException("other_server",
                "The status is for node " + s.nodeId + ", not " + nodeId + ".");
        if ("status".equals(kind) && ((licenseId != null && s.licenseId == null) || (nodeId != null && s.nodeId == null)))
            throw new LicenseException("format", "The status names no license or no node.");
        return s;
    }

    static boolean verify(PublicKey publicKey, byte[] data, String sig, boolean url) {
        try {
            Signature s = Signature.getInstance("Ed25519");
            s.initVerify(publicKey);
            s.update(data);
            // Any failure, such as bad base64, a null signature or a key of the wrong type, gives
            // false instead of throwing.
            return s.verify(url ? Base64.getUrlDecoder().decode(sig.trim()) : Base64.getDecoder().decode(sig.trim()));
        }
        catch (Exception e) {
            return false;
        }
    }

    /** A node pin's fingerprint: its first 16 characters, upper case, in groups of four. */
    public static String fingerprint(String pin) {
        // A null or short pin is returned as it is; null becomes "null".
        if (pin == null || pin.length() < 16)
            return String.valueOf(pin);
        String p = pin.toUpperCase();
        return p.substring(0, 4) + "-" + p.substring(4, 8) + "-" + p.substring(8, 12) + "-" + p.substring(12, 16);
    }

    // ---- the root key file --------------------------------------------------------------------

    /** Parses a root key file (lines of a root name and its ed25519 base64 public, '#' comments). */
    public static Map<String, PublicKey> parseRoots(String text) throws LicenseException {
        Map<String, PublicKey> m = new LinkedHashMap<String, PublicKey>();
        for (String l : text.replace("\r", "").split("\n")) {
            l = l.trim();
            if (l.isEmpty() || l.startsWith("#"))
                continue;
            // Exactly a name and a key per line. A repeated name keeps the key from its last line.
            String[] f = l.split("\\s+");
            if (f.length != 2)
                throw new LicenseException("format", "Not a root key line: " + l);
            m.put(f[0], Vouch.ed25519Public(f[1], "the root " + f[0]));
        }
        return m;
    }
}
