package net.garnolia.client.crypto;

/**
 * Whether this JVM runs its cryptography in FIPS approved-only mode, as the BouncyCastle FIPS
 * module's {@code org.bouncycastle.fips.approved_only} switch sets it. In that mode NTLM, MD4,
 * RC4 and the weak Kerberos enctypes are not used.
 */
public final class ApprovedMode {

    private ApprovedMode() {
    }

    public static boolean on() {
        return Boolean.getBoolean("org.bouncycastle.fips.approved_only");
    }
}
