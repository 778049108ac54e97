package net.garnolia.server.auth;

import java.util.Arrays;

/** What one step of a server-side logon decided: go on with a token, succeed, or fail with a status. */
public final class SmbAuthResult {

    private static final int MORE_PROCESSING_REQUIRED = 0xC0000016;

    private final int status;
    private final String reason;
    private final byte[] token;
    private final SmbPrincipal principal;
    private byte[] sessionKey;

    private SmbAuthResult(int status, String reason, byte[] token, SmbPrincipal principal, byte[] sessionKey) {
        this.status = status;
        this.reason = reason;
        this.token = token;
        this.principal = principal;
        this.sessionKey = sessionKey;
    }

    /** Another leg: {@code token} goes back with STATUS_MORE_PROCESSING_REQUIRED. */
    public static SmbAuthResult challenge(byte[] token) {
        return new SmbAuthResult(MORE_PROCESSING_REQUIRED, null, token, null, null);
    }

    /** Logged on as {@code principal}; {@code sessionKey} is null for a guest or anonymous logon. */
    public static SmbAuthResult success(SmbPrincipal principal, byte[] sessionKey, byte[] token) {
        return new SmbAuthResult(0, null, token, principal, sessionKey == null ? null : sessionKey.clone());
    }

    public static SmbAuthResult failure(int status, String reason) {
        return failure(status, reason, null);
    }

    public static SmbAuthResult failure(int status, String reason, byte[] token) {
        return new SmbAuthResult(status, reason, token, null, null);
    }

    public boolean isContinue() {
        return status == MORE_PROCESSING_REQUIRED;
    }

    public boolean isFailure() {
        return status != 0 && !isContinue();
    }

    public int status() {
        return status;
    }

    public String reason() {
        return reason;
    }

    public byte[] token() {
        return token;
    }

    public SmbPrincipal principal() {
        return principal;
    }

    public byte[] sessionKey() {
        return sessionKey;
    }

    /** Zeroes the session key. */
    public void wipe() {
        if (sessionKey != null) {
            Arrays.fill(sessionKey, (byte) 0);
            sessionKey = null;
        }
    }
}
