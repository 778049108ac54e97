package branevik.licensing.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node's signed request for a license: {@code CRUSHMFT ACTIVATION REQUEST} armour around
 * {@code {"request": {...}, "sig": base64}} -- the request object and its signature over the request's
 * exact JSON text.
 */
public final class ActivationRequest {
    /**
     * make and parse both use this label, so the two must stay the same.
     */
    public static final String LABEL = "CRUSHMFT ACTIVATION REQUEST";

    /** The request, armoured again from the bytes read. */
    public final String text;

    /** The raw {@code request} object, as signed. */
    public final String requestJson;

    /** The parsed request. */
    public final Map<String, Object> request;

    /**
     * The signature over the UTF-8 bytes of requestJson.
     */
    public final byte[] sig;

    /** The product whose license is asked for. */
    public final String product;

    /** The products accepted; the product alone when none are named. */
    public final List<String> accepts;

    /** The seat named, or null. */
    public final String seat;

    /** The signing node's id. */
    public final String nodeId;

    /** The pin of the signing node's certificate. */
    public final String pin;

    /** The certificate carried in {@code node.cert}; the pin is read from it. */
    public final X509Certificate cert;

    public final Instant requestedAt;

    /**
     * Checks the fields. product and node.id are required and non-empty, seat may be null, and
     * requested_at must be an ISO-8601 instant.
     */
    ActivationRequest(String text, String requestJson, Map<String, Object> request, byte[] sig,
            X509Certificate cert, String pin) throws LicenseException {
        this.text = text;
        this.requestJson = requestJson;
        this.request = request;
        this.sig = sig;
        this.cert = cert;
        this.pin = pin;
        this.product = License.string(request, "product", true);
        this.seat = License.string(request, "seat", false);
        // An accepts field that is absent, null or an empty array falls back to the product alone.
        List<String> accepted = request.containsKey("accepts") ? License.strings(request, "accepts", false) : null;
        this.accepts = accepted == null || accepted.isEmpty() ? Collections.singletonList(product) : accepted;
        Map<?, ?> node = License.map(request, "node", true);
        this.nodeId = License.string(node, "id", true);
        this.requestedAt = License.instant(request, "requested_at", true);
    }

    /** Build and sign a request for the product alone. */
    public static String make(NodeSigner signer, String product, String seat, NodeInfo node, Instant requestedAt)
            throws GeneralSecurityException {
        return make(signer, product, null, seat, node, requestedAt);
    }

    /** Build and sign a request; a non-empty {@code accepts} names every product the request accepts. */
    public static String make(NodeSigner signer, String product, List<String> accepts, String seat, NodeInfo node, Instant requestedAt)
            throws GeneralSecurityException {
        // Insertion order is kept, so the JSON written below is the exact text that gets signed.
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("product", product);
        // written only when given; an absent field means the product itself
        if (accepts != null && !accepts.isEmpty()) r.put("accepts", new ArrayList<String>(accepts));
        r.put("seat", seat);
        r.put("node", node.forActivate(signer));
        r.put("requested_at", requestedAt.toString());
        // The signature covers this exact text. The document embeds it verbatim so that parse can
        // recover the same bytes.
        String requestJson = Json.write(r);
        byte[] sig = signer.sign(requestJson.getBytes(StandardCharsets.UTF_8));

        // The sig uses standard base64, unlike the base64url used in an envelope.
        String doc = "{\"request\":" + requestJson + ",\"sig\":" + Json.write(Base64.getEncoder().encodeToString(sig)) + "}";
        return LicenseFile.armour(LABEL, doc.getBytes(StandardCharsets.UTF_8));
    }

    /** Parse a request file. Structure only -- the signature is {@link #signatureValid()}'s business. */
    public static ActivationRequest parse(String text) throws LicenseException {
        byte[] b = LicenseFile.unarmour(LABEL, text);
        String doc = new String(b, StandardCharsets.UTF_8);
        try {
            Map<String, Object> d = Json.object(doc);
            // The raw member text is kept because writing the parsed map again may not reproduce
            // the signed bytes.
            String raw = Json.rawMember(doc, "request");
            if (raw == null || !(d.get("request") instanceof Map) || !(d.get("sig") instanceof String))
                throw new IllegalArgumentException("no request or no sig");
            @SuppressWarnings("unchecked")
            Map<String, Object> request = (Map<String, Object>) d.get("request");
            // the pin is read out of the node's certificate
            Map<?, ?> node = License.map(request, "node", true);
            // The pin is derived from the carried certificate, never taken from a field of the
            // request.
            X509Certificate cert = NodeSigner.certificate(License.string(node, "cert", true));
            // The text is armoured again from the decoded bytes, so it can differ from the input
            // text. Bad base64 in sig ends up as FORMAT.
            return new ActivationRequest(LicenseFile.armour(LABEL, b), raw, request,
                    Base64.getDecoder().decode(((String) d.get("sig")).trim()), cert, NodeSigner.pin(cert));
        } catch (LicenseException e) {
            // Field checks keep their own reason; any other failure (JSON, base64, casts) becomes
            // FORMAT.
            throw e;
        } catch (Exception e) {
            throw new LicenseException(LicenseException.FORMAT, "Not an activation request this program reads (" + e.getMessage() + ").");
        }
    }

    /** True when {@code request} verifies against the certificate it travelled with. */
    public boolean signatureValid() {
        // This proves only that the request was signed by the key of the certificate it carries.
        return NodeSigner.verify(cert, requestJson.getBytes(StandardCharsets.UTF_8), sig);
    }

    /** The request's {@code node} object. */
    public Map<?, ?> node() {
        // The constructor has already required node to be an object.
        return (Map<?, ?>) request.get("node");
    }
}
