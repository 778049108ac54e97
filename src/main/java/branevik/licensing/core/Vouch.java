package branevik.licensing.core;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A signing key vouched for by a root: its name, public key, validity window
 * ({@code key_valid}), optional purpose, and the root's signature.
 */
public final class Vouch {

    /** {@code key_purpose} for license signing. **/
    public static final String PURPOSE_LICENSE = "license";

    /** The key's name. **/
    public final String key;

    /** Base64 of the key's X.509-encoded Ed25519 public key. **/
    public final String keyPublic;

    /** The validity string as given: {@code yyyy-MM-dd/yyyy-MM-dd}. **/
    public final String keyValid;

    /** The purpose line the key was vouched with, or null. **/
    public final String keyPurpose;

    /** The root that vouched for the key; dev roots start with {@code "dev-"}. **/
    public final String root;

    /** The signature the root wrote over {@link #vouchText()}. **/
    public final String rootSig;

    public final LocalDate validFrom;
    public final LocalDate validTo;

    public Vouch(String key, String keyPublic, String keyValid, String keyPurpose, String root, String rootSig)
            throws LicenseException {
        this.key = need("key", key);
        this.keyPublic = need("key_public", keyPublic);
        this.keyValid = need("key_valid", keyValid);
        this.keyPurpose = keyPurpose;
        this.root = need("root", root);
        this.rootSig = need("root_sig", rootSig);
        LocalDate[] days = dates(keyValid);
        validFrom = days[0];
        validTo = days[1];
    }

    static String need(String name, String value) throws LicenseException {
        if (value == null || value.isEmpty()) {
            throw new LicenseException("format", "The license key's " + name + " is missing.");
        }
        // vouchText separates fields with tabs and ends lines with \n. A value holding either
        // could let different fields produce the same signed text.
        if (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0 || value.indexOf('\t') >= 0) {
            throw new LicenseException("format", "The license key's " + name + " has a tab or a line break.");
        }
        return value;
    }

    /** The two days a {@code key_valid} string names, day one not after day two; anything else is a format error. **/
    public static LocalDate[] dates(String keyValid) throws LicenseException {
        // The -1 limit keeps trailing empty parts, so a value with an extra trailing slash gives
        // three parts and fails. Without it the empty part would be dropped and the value would
        // pass.
        String[] parts = keyValid == null ? new String[0] : keyValid.split("/", -1);
        try {
            // The pattern fixes the shape at 4-2-2 digits; LocalDate.parse then rejects impossible
            // days such as month 13.
            if (parts.length != 2 || !parts[0].matches("\\d{4}-\\d{2}-\\d{2}") || !parts[1].matches("\\d{4}-\\d{2}-\\d{2}")) {
                throw new IllegalArgumentException();
            }
            LocalDate from = LocalDate.parse(parts[0]);
            LocalDate to = LocalDate.parse(parts[1]);
            if (from.isAfter(to)) {
                throw new IllegalArgumentException();
            }
            return new LocalDate[] {from, to};
        } catch (Exception e) {
            throw new LicenseException("format", "The license key's key_valid is not two days yyyy-MM-dd/yyyy-MM-dd, the first not after the second: " + keyValid);
        }
    }

    public static Vouch fromJson(Object o) throws LicenseException {
        if (!(o instanceof Map<?, ?> m)) {
            throw new LicenseException("format", "The envelope has no key object.");
        }
        return new Vouch(
                str(m, "key"),
                str(m, "key_public"),
                str(m, "key_valid"),
                str(m, "key_purpose"),
                str(m, "root"),
                str(m, "root_sig"));
    }

    static String str(Map<?, ?> m, String name) throws LicenseException {
        Object v = m.get(name);
        if (v == null) {
            return null;
        }
        if (!(v instanceof String)) {
            throw new LicenseException("format", "The license key's " + name + " is not a string.");
        }
        return (String) v;
    }

    /** The key's own fields as they appear in the JSON envelope. **/
    public Map<String, Object> toJson() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("key", key);
        m.put("key_public", keyPublic);
        m.put("key_valid", keyValid);
        // A null purpose is left out, matching vouchText, which then writes no purpose line.
        if (keyPurpose != null) {
            m.put("key_purpose", keyPurpose);
        }
        m.put("root", root);
        m.put("root_sig", rootSig);
        return m;
    }

    /**
     * The text the root signed: tab-separated lines, each ending in {@code \n}.
     * The purpose line is present only when the key carries one.
     **/
    public String vouchText() {
        // Built from the parsed days, so from and to appear as two tab-separated fields. The
        // pattern check guarantees they print back exactly as given.
        return vouchText(key, keyPublic, validFrom.toString(), validTo.toString(), keyPurpose);
    }

    public static String vouchText(String key, String keyPublic, String from, String to, String purpose) {
        String t = "key\t" + key + "\nkey_public\t" + keyPublic + "\nkey_valid\t" + from + "\t" + to + "\n";
        // keyPurpose does not go through need, so an empty purpose still produces a purpose line
        // with an empty value.
        if (purpose != null) {
            t += "key_purpose\t" + purpose + "\n";
        }
        return t;
    }

    public byte[] vouchBytes() {
        return vouchText().getBytes(StandardCharsets.UTF_8);
    }

    /** True when {@code t}'s UTC day sits inside the validity window (both ends inclusive). **/
    public boolean covers(Instant t) {
        // The day is taken in UTC. An instant at 23:30 UTC on the last valid day is covered, but
        // one just after the following midnight UTC is not.
        LocalDate d = t.atOffset(ZoneOffset.UTC).toLocalDate();
        return !d.isBefore(validFrom) && !d.isAfter(validTo);
    }

    public boolean devRoot() {
        // A dev root is recognised by its name prefix alone.
        return root.startsWith("dev-");
    }

    public PublicKey publicKey() throws LicenseException {
        return ed25519Public(keyPublic, "the license key's key_public");
    }

    public static PublicKey ed25519Public(String b64, String what) throws LicenseException {
        try {
            // trim() allows surrounding whitespace. A bad Base64 string fails inside the try and
            // is reported like a bad key.
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(b64.trim())));
        } catch (Exception e) {
            throw new LicenseException("format", "Not an Ed25519 public key: " + what + " (" + e.getMessage() + ")");
        }
    }

    @Override
    public String toString() {
        return key + " (" + keyValid + (keyPurpose == null ? "" : ", " + keyPurpose) + ") under " + root;
    }
}
