package com.branevik.job.link;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A name on the job link and the shared key it proves itself with: an
 * engine's, a host's or an enrolment code's. Both ends hold the key; the
 * {@link Connection} handshake proves it with {@link #mac} over fresh nonces.
 *
 * <p>On disk it is a properties file, {@code id} and {@code key} in Base64,
 * readable by its owner only.
 */
public final class Identity {
    static final SecureRandom RANDOM = new SecureRandom();
    /** Goes first into every proof, so a proof made for something else never fits. */
    static final String LABEL = "branevik job link";

    public final String id;
    public final byte[] key;

    public Identity(String id, byte[] key) {
        this.id = id;
        this.key = key;
    }

    /** A new identity: the prefix and a fresh id, and a 32-byte key. */
    public static Identity create(String prefix) {
        return new Identity(prefix + newId(), random(32));
    }

    /** Sixteen characters of base64url over twelve random bytes. */
    public static String newId() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random(12));
    }

    public static byte[] random(int size) {
        byte[] b = new byte[size];
        RANDOM.nextBytes(b);
        return b;
    }

    public static Identity load(File f) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        String id = p.getProperty("id", "").trim();
        String key = p.getProperty("key", "").trim();
        if (id.equals("") || key.equals("")) throw new IOException(f.getPath() + " holds no job link identity");
        try {
            return new Identity(id, Base64.getDecoder().decode(key));
        } catch (IllegalArgumentException e) {
            throw new IOException(f.getPath() + " holds a key that is not Base64");
        }
    }

    /** Written beside the file and moved over it, so a reader sees the old
     * identity or the new one. */
    public void save(File f) throws IOException {
        Properties p = new Properties();
        p.put("id", id);
        p.put("key", Base64.getEncoder().encodeToString(key));
        File tmp = new File(f.getPath() + ".new");
        // The local engine's home does not exist yet when the orchestrator first gives it an identity.
        f.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(tmp)) {
            p.store(out, "job link identity");
        }
        try {
            Files.setPosixFilePermissions(tmp.toPath(), PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException e) {
            tmp.setReadable(false, false);
            tmp.setReadable(true, true);
        }
        try {
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * HMAC-SHA256 under the key over the label, the side and the parts
     * (strings as UTF-8, bytes as they are). Each goes in as a 4-byte length
     * and its bytes, so no two lists of parts give the same input.
     */
    public static byte[] mac(byte[] key, String side, Object... parts) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
            DataOutputStream out = new DataOutputStream(bytes);
            field(out, LABEL.getBytes(StandardCharsets.UTF_8));
            field(out, side.getBytes(StandardCharsets.UTF_8));
            for (int x = 0; x < parts.length; x++)
                field(out, parts[x] instanceof byte[] ? (byte[]) parts[x] : String.valueOf(parts[x]).getBytes(StandardCharsets.UTF_8));
            out.flush();
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(key, "HmacSHA256"));
            return hmac.doFinal(bytes.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException("HmacSHA256: " + e);
        }
    }

    static void field(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    /** A null on either side is a mismatch; the comparison takes the same
     * time wherever the arrays differ. */
    public static boolean same(byte[] a, byte[] b) {
        return a != null && b != null && MessageDigest.isEqual(a, b);
    }
}
