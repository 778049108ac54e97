/*
 * Turns Kerberos protocol numbers into readable labels for diagnostic text, using three
 * independent switch lookups over encryption types, pre-authentication data types and error codes.
 * It holds no state, so any thread may call it at any time.
 */
package net.garnolia.client.krb5;

/**
 * Names of the Kerberos protocol values that the diagnostics use: encryption types,
 * pre-authentication data types and error codes. A number this library does not know is shown
 * in decimal.
 */
public final class Krb5Names {
    /**
     * Only static lookups are offered, so no instance can be made.
     */
    private Krb5Names() {}

    /** The name of an encryption type: des-cbc-crc(1), aes256-cts-hmac-sha1-96(18), and so on. */
    public static String etypeName(int e) {
        // Known encryption type names carry their number in parentheses, so etypeName(18) gives
        // aes256-cts-hmac-sha1-96(18), while an unlisted value such as 25 reaches the default and
        // comes back as the bare string 25.
        return switch (e) {
            case 1 -> "des-cbc-crc(1)";
            case 3 -> "des-cbc-md5(3)";
            case 16 -> "des3-cbc-sha1(16)";
            case 17 -> "aes128-cts-hmac-sha1-96(17)";
            case 18 -> "aes256-cts-hmac-sha1-96(18)";
            case 19 -> "aes128-cts-hmac-sha256-128(19)";
            case 20 -> "aes256-cts-hmac-sha384-192(20)";
            case 23 -> "rc4-hmac(23)";
            case 24 -> "rc4-hmac-exp(24)";
            default -> String.valueOf(e);
        };
    }

    /** The name of a pre-authentication data type ({@code PA-...}). */
    public static String padataName(int t) {
        // Unlike encryption types, known pre-authentication names do not include their number, so
        // padataName(2) yields PA-ENC-TIMESTAMP with no digits.
        return switch (t) {
            case 1 -> "PA-TGS-REQ";
            case 2 -> "PA-ENC-TIMESTAMP";
            case 3 -> "PA-PW-SALT";
            case 11 -> "PA-ETYPE-INFO";
            case 16 -> "PA-PK-AS-REQ";
            case 17 -> "PA-PK-AS-REP";
            case 19 -> "PA-ETYPE-INFO2";
            case 128 -> "PA-PAC-REQUEST";
            case 129 -> "PA-FOR-USER";
            case 133 -> "PA-FX-COOKIE";
            case 136 -> "PA-FX-FAST";
            case 137 -> "PA-FX-ERROR";
            case 138 -> "PA-ENCRYPTED-CHALLENGE";
            case 149 -> "PA-REQ-ENC-PA-REP";
            case 165 -> "PA-SUPPORTED-ENCTYPES";
            case 167 -> "PA-PAC-OPTIONS";
            // An unlisted type keeps the PA- prefix with its decimal value, so 150 becomes PA-150,
            // and a negative input such as -1 gives PA--1.
            default -> "PA-" + t;
        };
    }

    /** The name of a Kerberos error code ({@code KDC_ERR_...} / {@code KRB_AP_ERR_...}). */
    public static String errorName(int code) {
        // The codes are not contiguous: 4, 5, 30, 43, 51, 53 to 59 and 62 to 67 have no case here
        // and reach the default.
        return switch (code) {
            case 0 -> "KDC_ERR_NONE";
            case 1 -> "KDC_ERR_NAME_EXP";
            case 2 -> "KDC_ERR_SERVICE_EXP";
            case 3 -> "KDC_ERR_BAD_PVNO";
            case 6 -> "KDC_ERR_C_PRINCIPAL_UNKNOWN";
            case 7 -> "KDC_ERR_S_PRINCIPAL_UNKNOWN";
            case 8 -> "KDC_ERR_PRINCIPAL_NOT_UNIQUE";
            case 9 -> "KDC_ERR_NULL_KEY";
            case 10 -> "KDC_ERR_CANNOT_POSTDATE";
            case 11 -> "KDC_ERR_NEVER_VALID";
            case 12 -> "KDC_ERR_POLICY";
            case 13 -> "KDC_ERR_BADOPTION";
            case 14 -> "KDC_ERR_ETYPE_NOSUPP";
            case 15 -> "KDC_ERR_SUMTYPE_NOSUPP";
            case 16 -> "KDC_ERR_PADATA_TYPE_NOSUPP";
            case 17 -> "KDC_ERR_TRTYPE_NOSUPP";
            case 18 -> "KDC_ERR_CLIENT_REVOKED";
            case 19 -> "KDC_ERR_SERVICE_REVOKED";
            case 20 -> "KDC_ERR_TGT_REVOKED";
            case 21 -> "KDC_ERR_CLIENT_NOTYET";
            case 22 -> "KDC_ERR_SERVICE_NOTYET";
            case 23 -> "KDC_ERR_KEY_EXPIRED";
            case 24 -> "KDC_ERR_PREAUTH_FAILED";
            case 25 -> "KDC_ERR_PREAUTH_REQUIRED";
            case 26 -> "KDC_ERR_SERVER_NOMATCH";
            case 27 -> "KDC_ERR_MUST_USE_USER2USER";
            case 28 -> "KDC_ERR_PATH_NOT_ACCEPTED";
            case 29 -> "KDC_ERR_SVC_UNAVAILABLE";
            case 31 -> "KRB_AP_ERR_BAD_INTEGRITY";
            case 32 -> "KRB_AP_ERR_TKT_EXPIRED";
            case 33 -> "KRB_AP_ERR_TKT_NYV";
            case 34 -> "KRB_AP_ERR_REPEAT";
            case 35 -> "KRB_AP_ERR_NOT_US";
            case 36 -> "KRB_AP_ERR_BADMATCH";
            case 37 -> "KRB_AP_ERR_SKEW";
            case 38 -> "KRB_AP_ERR_BADADDR";
            case 39 -> "KRB_AP_ERR_BADVERSION";
            case 40 -> "KRB_AP_ERR_MSG_TYPE";
            case 41 -> "KRB_AP_ERR_MODIFIED";
            case 42 -> "KRB_AP_ERR_BADORDER";
            case 44 -> "KRB_AP_ERR_BADKEYVER";
            case 45 -> "KRB_AP_ERR_NOKEY";
            case 46 -> "KRB_AP_ERR_MUT_FAIL";
            case 47 -> "KRB_AP_ERR_BADDIRECTION";
            case 48 -> "KRB_AP_ERR_METHOD";
            case 49 -> "KRB_AP_ERR_BADSEQ";
            case 50 -> "KRB_AP_ERR_INAPP_CKSUM";
            case 52 -> "KRB_ERR_RESPONSE_TOO_BIG";
            case 60 -> "KRB_ERR_GENERIC";
            case 61 -> "KRB_ERR_FIELD_TOOLONG";
            case 68 -> "KDC_ERR_WRONG_REALM";
            // The fallback puts the word error before the decimal code, so errorName(30) returns
            // error 30 rather than any KDC_ERR_ name.
            default -> "error " + code;
        };
    }

    /** The name of an encryption type; the same as {@link #etypeName(int)}. */
    public static String etype(int e) {
        // Delegates straight to etypeName, so both methods return identical strings for every
        // input, the decimal fallback included.
        return etypeName(e);
    }
}
