package branevik.licensing.core;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The wire shape: {@code {"format":"crushmft-license/1","payload":<b64url>,"sig":<b64url>,"key":{vouch}}}.
 */
public final class Envelope {
    /** The only format this program reads. */
    public static final String FORMAT = "crushmft-license/1";

    /** Everything on the wire. */
    public final Map<String, Object> json;

    /** The signed bytes, decoded from the payload. */
    public final byte[] payload;

    /** The signature, base64url as it came. */
    public final String sig;

    /** The vouch for the signing key. */
    public final Vouch key;

    /**
     * Performs no checks; callers must pass consistent parts.
     */
    Envelope(Map<String, Object> json, byte[] payload, String sig, Vouch key) {
        this.json = json;
        this.payload = payload;
        this.sig = sig;
        this.key = key;
    }

    /** Parse an envelope from UTF-8 JSON. Raises {@code format} when it is not one. */
    public static Envelope parse(byte[] utf8) throws LicenseException {
        Map<String, Object> m;
        try {
            // Only IllegalArgumentException from the JSON reader is turned into FORMAT.
            m = Json.object(utf8);
        } catch (IllegalArgumentException e) {
            throw new LicenseException(LicenseException.FORMAT, "The envelope is not a JSON object (" + e.getMessage() + ").");
        }
        return of(m);
    }

    /** Adopt an already-parsed envelope object. */
    public static Envelope of(Map<String, Object> m) throws LicenseException {
        Object format = m.get("format");
        // This requires an exact match. A null format is reported as "missing".
        if (!FORMAT.equals(format)) {
            throw new LicenseException(LicenseException.FORMAT, "The format is "
                    + (format == null ? "missing" : "\"" + format + "\"") + "; this program reads " + FORMAT + ".");
        }
        Object payloadValue = m.get("payload");
        Object sigValue = m.get("sig");
        // Both payload and sig must be non-empty strings.
        if (!(payloadValue instanceof String) || !(sigValue instanceof String)
                || ((String) payloadValue).isEmpty() || ((String) sigValue).isEmpty())
            throw new LicenseException(LicenseException.FORMAT, "The envelope has no payload or no sig.");
        byte[] payload;
        try {
            // The payload is decoded here, so a bad one fails at parse with FORMAT. sig is only
            // trimmed; a bad sig surfaces later in sigBytes as SIGNATURE_BAD. Missing padding is
            // accepted, as make writes none.
            payload = Base64.getUrlDecoder().decode(((String) payloadValue).trim());
        } catch (IllegalArgumentException e) {
            throw new LicenseException(LicenseException.FORMAT, "The payload is not base64url.");
        }
        // This is a copy, so later changes to m do not reach json. json keeps the untrimmed
        // strings as they came.
        return new Envelope(Collections.unmodifiableMap(new LinkedHashMap<String, Object>(m)),
                payload, ((String) sigValue).trim(), Vouch.fromJson(m.get("key")));
    }

    /** The payload as a decoded object. */
    public Map<String, Object> payloadObject() throws LicenseException {
        try {
            return Json.object(payload);
        } catch (IllegalArgumentException e) {
            throw new LicenseException(LicenseException.FORMAT, "The payload is not a JSON object (" + e.getMessage() + ").");
        }
    }

    /** The signature as bytes. */
    public byte[] sigBytes() throws LicenseException {
        try {
            return Base64.getUrlDecoder().decode(sig);
        } catch (IllegalArgumentException e) {
            throw new LicenseException(LicenseException.SIGNATURE_BAD, "The signature is not base64url.");
        }
    }

    /** The whole envelope written as JSON. */
    public byte[] bytes() {
        // Writes the stored map, so the bytes reflect the fields as received, not re-encoded from
        // payload.
        return Json.bytes(json);
    }

    /** Build the wire object in the one field order. */
    static Envelope make(byte[] payload, byte[] sig, Vouch key) {
        // Fixed field order: format, payload, sig, key.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("format", FORMAT);
        String payloadB64 = Base64.getUrlEncoder().withoutPadding().encodeToString(payload);
        String sigB64 = Base64.getUrlEncoder().withoutPadding().encodeToString(sig);
        m.put("payload", payloadB64);
        m.put("sig", sigB64);
        m.put("key", key.toJson());
        // sig is kept in encoded form, matching what parse stores.
        return new Envelope(Collections.unmodifiableMap(m), payload, sigB64, key);
    }

    @Override
    public String toString() {
        return new String(bytes(), StandardCharsets.UTF_8);
    }
}
