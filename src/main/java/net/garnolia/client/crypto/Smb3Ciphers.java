package net.garnolia.client.crypto;

/** The SMB 3 cipher ids (MS-SMB2 2.2.3.1.2) and their implementations. */
public final class Smb3Ciphers {

    public static final int AES_128_CCM = 1;
    public static final int AES_128_GCM = 2;
    public static final int AES_256_CCM = 3;
    public static final int AES_256_GCM = 4;

    private static final AeadCipher[] CIPHERS = {
        null,
        new AeadCipher("AES-128-CCM", false),
        new AeadCipher("AES-128-GCM", true),
        new AeadCipher("AES-256-CCM", false),
        new AeadCipher("AES-256-GCM", true),
    };

    private Smb3Ciphers() {
    }

    /** The cipher with this id, or null for 0 and for ids this library does not implement. */
    public static AeadCipher forId(int id) {
        return id > 0 && id < CIPHERS.length ? CIPHERS[id] : null;
    }

    public static String name(int id) {
        AeadCipher c = forId(id);
        return c != null ? c.name() : id == 0 ? "none" : "cipher 0x" + Integer.toHexString(id);
    }

    /** The ciphers in order of preference, offered by the client and chosen from by the server. */
    public static int[] preferred() {
        return new int[] {AES_128_GCM, AES_128_CCM, AES_256_GCM, AES_256_CCM};
    }

    /** Whether the cipher takes a 256-bit key. */
    static boolean is256(int id) {
        return id == AES_256_CCM || id == AES_256_GCM;
    }
}
