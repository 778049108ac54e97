package net.garnolia.client.smb2;

/** The SMB dialect revisions (MS-SMB2 2.2.3), with SMB1 for the NT LM 0.12 engine. */
public enum Smb2Dialect {
    SMB_1(0x0100, "1"),
    SMB_2_0_2(0x0202, "2.0.2"),
    SMB_2_1(0x0210, "2.1"),
    SMB_2_WILDCARD(0x02FF, "2.???"),
    SMB_3_0(0x0300, "3.0"),
    SMB_3_0_2(0x0302, "3.0.2"),
    SMB_3_1_1(0x0311, "3.1.1");

    private final int value;
    private final String label;

    Smb2Dialect(int value, String label) {
        this.value = value;
        this.label = label;
    }

    /** The dialect with this revision number, or null. */
    public static Smb2Dialect of(int value) {
        for (Smb2Dialect d : values()) {
            if (d.value == value) {
                return d;
            }
        }
        return null;
    }

    /** The DialectRevision on the wire. */
    public int value() {
        return value;
    }

    /** The version as people write it, such as {@code 3.1.1}. */
    public String label() {
        return label;
    }

    /** 3.0, 3.0.2 and 3.1.1: AES-CMAC signing, derived keys, encryption. */
    public boolean isSmb3() {
        return this == SMB_3_0 || this == SMB_3_0_2 || this == SMB_3_1_1;
    }

    /** 2.1 and later charge credits for large requests (CreditCharge). */
    public boolean supportsMultiCredit() {
        return this == SMB_2_1 || isSmb3();
    }

    /** Only 3.1.1 carries negotiate contexts and the preauth integrity chain. */
    public boolean supportsNegotiateContexts() {
        return this == SMB_3_1_1;
    }

    @Override
    public String toString() {
        return "SMB " + label;
    }
}
