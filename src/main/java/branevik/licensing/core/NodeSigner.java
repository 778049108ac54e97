package branevik.licensing.core;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * This node as the license service knows it: its id, its certificate and the key that signs its
 * requests. It agrees with the cluster's node identity: an EC P-256 key signing SHA256withECDSA,
 * and the pin is the SHA-256 of the encoded public key in upper-case hex.
 */
public final class NodeSigner {

    static final String SIGNATURE = "SHA256withECDSA";

    private final String nodeId;
    private final X509Certificate cert;
    private final PrivateKey key;
    private final String pem;

    NodeSigner(String nodeId, X509Certificate cert, PrivateKey key, String pem) {
        this.nodeId = nodeId;
        this.cert = cert;
        this.key = key;
        this.pem = pem;
    }

    /** The signer of a node id, its certificate and the certificate's private key. */
    public static NodeSigner of(String nodeId, X509Certificate cert, PrivateKey key) throws GeneralSecurityException {
        if (nodeId == null || nodeId.isEmpty() || cert == null || key == null)
            throw new GeneralSecurityException("a node signer needs the node id, its certificate and its key");
        String b64 = Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(cert.getEncoded());
        return new NodeSigner(nodeId, cert, key, "-----BEGIN CERTIFICATE-----\n" + b64 + "\n-----END CERTIFICATE-----\n");
    }

    public String nodeId() {
        return nodeId;
    }

    /** The pin licenses are bound to. */
    public String pin() throws GeneralSecurityException {
        return pin(cert);
    }

    public byte[] sign(byte[] data) throws GeneralSecurityException {
        Signature s = Signature.getInstance(SIGNATURE);
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    /** The certificate as PEM text. */
    public String certificatePem() {
        return pem;
    }

    /** Reads a PEM (or DER in base64 armour) certificate. */
    public static X509Certificate certificate(String pem) throws GeneralSecurityException {
        if (pem == null) throw new GeneralSecurityException("no certificate");
        return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(pem.trim().getBytes(StandardCharsets.US_ASCII)));
    }

    /** Upper-case hex of the SHA-256 of the certificate's encoded public key. */
    public static String pin(X509Certificate cert) throws GeneralSecurityException {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(cert.getPublicKey().getEncoded());
        StringBuilder sb = new StringBuilder(d.length * 2);
        for (byte b : d) sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        return sb.toString().toUpperCase();
    }

    /** Whether the certificate's key signed the data; any failure is false. */
    public static boolean verify(X509Certificate cert, byte[] data, byte[] sig) {
        try {
            Signature s = Signature.getInstance(SIGNATURE);
            s.initVerify(cert.getPublicKey());
            s.update(data);
            return s.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }
}
