package branevik.licensing.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A license that could not be used, with one of the {@link #REASONS} codes.
 */
public class LicenseException extends Exception {
    private static final long serialVersionUID = 1L;

    /** Not in a format this program reads. */
    public static final String FORMAT = "format";

    public static final String ROOT_UNKNOWN = "root_unknown";

    public static final String ROOT_REVOKED = "root_revoked";

    public static final String DEV_ROOT = "dev_root";

    public static final String VOUCH_BAD = "vouch_bad";

    public static final String NOT_A_LICENSE_KEY = "not_a_license_key";

    public static final String KEY_REVOKED = "key_revoked";

    /** The signature is unreadable or did not verify. */
    public static final String SIGNATURE_BAD = "signature_bad";

    public static final String WRONG_PRODUCT = "wrong_product";

    public static final String KEY_NOT_VALID_THEN = "key_not_valid_then";

    public static final String OTHER_SERVER = "other_server";

    public static final String STALE = "stale";

    /** {@code expires_at} reached, or no project hours left. */
    public static final String EXPIRED = "expired";

    /** A perpetual license on a build signed after its updates ended. */
    public static final String UPDATES_ENDED = "updates_ended";

    /** Every reason code. */
    public static final List<String> REASONS = Collections.unmodifiableList(Arrays.asList(
        FORMAT, ROOT_UNKNOWN, ROOT_REVOKED, DEV_ROOT, VOUCH_BAD, NOT_A_LICENSE_KEY, KEY_REVOKED,
        SIGNATURE_BAD, WRONG_PRODUCT, KEY_NOT_VALID_THEN, OTHER_SERVER, STALE, EXPIRED, UPDATES_ENDED));

    /** One of the {@link #REASONS}. */
    public final String reason;

    /** The license read, if any. */
    public final transient License license;

    /**
     * The reason is not checked against REASONS; callers must pass one of the codes.
     */
    public LicenseException(String reason, String message) {
        this(reason, message, null);
    }

    /**
     * license may be null. It is transient, so it is dropped when the exception is serialized.
     */
    public LicenseException(String reason, String message, License license) {
        super(message);
        this.reason = reason;
        this.license = license;
    }

    @Override
    public String toString() {
        // Leads with the reason code so logs can be matched on it.
        return reason + ": " + getMessage();
    }
}
