/*
 * An `IOException` that carries a numeric error code, so the mount layer can map it to the
 * platform's own error. The codes borrow errno names but are numbered here as a consecutive run
 * from 1 to 17. `name` turns a code back into its label for messages.
 */
package com.branevik.drive;

import java.io.IOException;

/**
 * A filesystem error the mount layer can turn into the platform's own error.
 */
public class DriveError extends IOException {
    private static final long serialVersionUID = 1L;

    // errno-style codes.
    public static final int EPERM = 1;
    public static final int ENOENT = 2;
    public static final int EIO = 3;
    public static final int EBADF = 4;
    public static final int EACCES = 5;
    public static final int EEXIST = 6;
    public static final int ENOTDIR = 7;
    public static final int EISDIR = 8;
    public static final int EINVAL = 9;
    public static final int ENOSPC = 10;
    public static final int ENOTEMPTY = 11;
    public static final int ENOSYS = 12;
    public static final int ENOATTR = 13;
    public static final int ENOTSUP = 14;
    public static final int ENAMETOOLONG = 15;
    public static final int ERANGE = 16;
    public static final int EROFS = 17;

    /**
     * One of the constants above, or any other int; `name` still renders unknown values.
     */
    public final int errno;

    public DriveError(int errno, String message) {
        super(message);
        this.errno = errno;
    }

    public DriveError(int errno, String message, Throwable cause) {
        super(message, cause);
        this.errno = errno;
    }

    public static String name(int errno) {
        switch (errno) {
            case EPERM: return "EPERM";
            case ENOENT: return "ENOENT";
            case EIO: return "EIO";
            case EBADF: return "EBADF";
            case EACCES: return "EACCES";
            case EEXIST: return "EEXIST";
            case ENOTDIR: return "ENOTDIR";
            case EISDIR: return "EISDIR";
            case EINVAL: return "EINVAL";
            case ENOSPC: return "ENOSPC";
            case ENOTEMPTY: return "ENOTEMPTY";
            case ENOSYS: return "ENOSYS";
            case ENOATTR: return "ENOATTR";
            case ENOTSUP: return "ENOTSUP";
            case ENAMETOOLONG: return "ENAMETOOLONG";
            case ERANGE: return "ERANGE";
            case EROFS: return "EROFS";
            // Codes outside the table render as "E" plus the number, e.g. 42 gives "E42".
            default: return "E" + errno;
        }
    }

    @Override
    public String toString() {
        // Example: new DriveError(ENOENT, "x") prints as "DriveError(ENOENT): x".
        return "DriveError(" + name(errno) + "): " + getMessage();
    }
}
