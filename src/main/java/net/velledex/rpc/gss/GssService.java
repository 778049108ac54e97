package net.velledex.rpc.gss;

/**
 * The RPCSEC_GSS services (rpc_gss_service_t), weakest first: the call authenticated alone, its
 * data signed too, its data sealed too. The labels are the NFS security flavors krb5, krb5i, krb5p.
 */
public enum GssService {
    NONE(1, "krb5"),
    INTEGRITY(2, "krb5i"),
    PRIVACY(3, "krb5p");

    private final int wireValue;
    private final String label;

    GssService(int wireValue, String label) {
        this.wireValue = wireValue;
        this.label = label;
    }

    public int wireValue() {
        return wireValue;
    }

    public String label() {
        return label;
    }

    /** The service of an rpc_gss_service_t, or null. */
    public static GssService fromWire(int value) {
        for (GssService s : values()) {
            if (s.wireValue == value) {
                return s;
            }
        }
        return null;
    }

    /** The service of krb5, krb5i or krb5p, in any case. */
    public static GssService fromLabel(String label) {
        for (GssService s : values()) {
            if (s.label.equalsIgnoreCase(label.trim())) {
                return s;
            }
        }
        throw new IllegalArgumentException("'" + label + "' is not krb5, krb5i or krb5p");
    }
}
