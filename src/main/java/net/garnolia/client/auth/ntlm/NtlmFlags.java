/*
 * Gathers the NegotiateFlags bit values, the 8-byte NTLMSSP signature and helpers shared by the
 * message classes. messageType recognises a token by its signature and reads its type. describe
 * renders a flag word for logs and toString, and defaultVersion supplies the VERSION bytes written
 * into NEGOTIATE and AUTHENTICATE.
 */
package net.garnolia.client.auth.ntlm;

import net.garnolia.client.util.Buf;

/** The NTLMSSP message signature, the NegotiateFlags (MS-NLMP 2.2.2.5) and the VERSION structure. */
public final class NtlmFlags {

    public static final int UNICODE = 0x00000001;
    public static final int OEM = 0x00000002;
    public static final int REQUEST_TARGET = 0x00000004;
    public static final int SIGN = 0x00000010;
    public static final int SEAL = 0x00000020;
    public static final int NTLM = 0x00000200;
    public static final int ANONYMOUS = 0x00000800;
    public static final int ALWAYS_SIGN = 0x00008000;
    public static final int EXTENDED_SESSIONSECURITY = 0x00080000;
    public static final int TARGET_INFO = 0x00800000;
    public static final int VERSION = 0x02000000;
    public static final int NEGOTIATE_128 = 0x20000000;
    public static final int KEY_EXCH = 0x40000000;
    public static final int NEGOTIATE_56 = 0x80000000;

    static final byte[] SIGNATURE = {'N', 'T', 'L', 'M', 'S', 'S', 'P', 0};

    /**
     * Indexed by bit number, bit 0 first; the 32 entries cover every bit describe tests, with
     * reserved bits named r1 to r10.
     */
    private static final String[] NAMES = {
        "UNICODE", "OEM", "REQUEST_TARGET", "r10", "SIGN", "SEAL", "DATAGRAM", "LM_KEY",
        "r9", "NTLM", "r8", "ANONYMOUS", "OEM_DOMAIN_SUPPLIED", "OEM_WORKSTATION_SUPPLIED", "r7",
        "ALWAYS_SIGN", "TARGET_TYPE_DOMAIN", "TARGET_TYPE_SERVER", "r6", "EXTENDED_SESSIONSECURITY",
        "IDENTIFY", "r5", "REQUEST_NON_NT_SESSION_KEY", "TARGET_INFO", "r4", "VERSION", "r3", "r2",
        "r1", "128", "KEY_EXCH", "56"
    };

    private NtlmFlags() {
    }

    /** The MessageType of an NTLMSSP token (1, 2 or 3), or -1 when {@code token} is not one. */
    public static int messageType(byte[] token) {
        // A null token, or one under 12 bytes, cannot hold the signature and type, so it reports
        // -1 just as a wrong signature does; any other type value is returned as read.
        if (token == null || token.length < 12) {
            return -1;
        }
        for (int i = 0; i < SIGNATURE.length; i++) {
            if (token[i] != SIGNATURE[i]) {
                return -1;
            }
        }
        return new Buf(token).readIntAt(8);
    }

    /** The names of the set flags, joined by {@code |}. */
    public static String describe(int flags) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            if ((flags & (1 << i)) != 0) {
                // For example, 0x00000011 becomes "0x00000011 UNICODE|SIGN".
                sb.append(sb.length() == 0 ? "" : "|").append(NAMES[i]);
            }
        }
        return String.format("0x%08x", flags) + (sb.length() == 0 ? "" : " " + sb);
    }

    /** The VERSION structure this library sends: Windows 10.0 build 20348, NTLMSSP revision 15. */
    public static byte[] defaultVersion() {
        // Returns a new array on every call, so a caller can keep or alter it freely.
        return new byte[] {10, 0, (byte) 0x7C, (byte) 0x4F, 0, 0, 0, 15};
    }
}
