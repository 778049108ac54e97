/*
 * Carries an NT status code with a message, so a handler can fail with an ordinary IOException and
 * still decide which status the client is answered with. The static factories pair each common
 * refusal with its status and build a message naming the path or thing involved.
 */
package net.garnolia.server;

import java.io.IOException;

import net.garnolia.client.smb2.NtStatus;

/** A failure a handler answers the client with: the NT status and why. */
public class SmbServerException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * The NT status the client is answered with. It is fixed at construction and read back through
     * status().
     */
    private final int status;

    public SmbServerException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int status() {
        return status;
    }

    public static SmbServerException accessDenied(String path) {
        return new SmbServerException(NtStatus.ACCESS_DENIED, "access denied: " + path);
    }

    public static SmbServerException readOnly(String path) {
        return new SmbServerException(NtStatus.MEDIA_WRITE_PROTECTED, "read-only: " + path);
    }

    public static SmbServerException diskFull(String what) {
        return new SmbServerException(NtStatus.DISK_FULL, "disk full: " + what);
    }

    public static SmbServerException notEmpty(String path) {
        return new SmbServerException(NtStatus.DIRECTORY_NOT_EMPTY, "directory not empty: " + path);
    }

    public static SmbServerException notADirectory(String path) {
        return new SmbServerException(NtStatus.NOT_A_DIRECTORY, "not a directory: " + path);
    }

    public static SmbServerException isADirectory(String path) {
        return new SmbServerException(NtStatus.FILE_IS_A_DIRECTORY, "is a directory: " + path);
    }

    public static SmbServerException invalidName(String what) {
        return new SmbServerException(NtStatus.OBJECT_NAME_INVALID, "invalid name: " + what);
    }

    /**
     * Unlike the other factories, this one adds no prefix, so the caller's text is the whole
     * message.
     */
    public static SmbServerException invalidParameter(String what) {
        return new SmbServerException(NtStatus.INVALID_PARAMETER, what);
    }

    public static SmbServerException notSupported(String what) {
        return new SmbServerException(NtStatus.NOT_SUPPORTED, "not supported: " + what);
    }
}
