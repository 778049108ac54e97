/*
 * Turns a thrown failure into the 32-bit NT status a response carries. A server exception keeps
 * its own status, known java.nio file and channel exceptions get matching codes, and anything else
 * falls back to a generic code.
 */
package net.garnolia.server.engine;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;

import net.garnolia.client.smb2.NtStatus;
import net.garnolia.server.SmbServerException;

/** The NT status a failure inside a handler or a file system is answered with. */
public final class StatusMapper {

    /** STATUS_UNEXPECTED_IO_ERROR. */
    private static final int UNEXPECTED_IO_ERROR = 0xC00000E9;

    /**
     * Only static use: no instances.
     */
    private StatusMapper() {
    }

    /**
     * The tests run in order, so the specific IOException subclasses must come before the plain
     * IOException test at the end. For example, NoSuchFileException is an IOException, so moving
     * that check up would answer a missing file with UNEXPECTED_IO_ERROR instead of
     * OBJECT_NAME_NOT_FOUND.
     */
    public static int statusFor(Throwable t) {
        if (t instanceof SmbServerException) {
            return ((SmbServerException) t).status();
        }
        if (t instanceof NoSuchFileException) {
            return NtStatus.OBJECT_NAME_NOT_FOUND;
        }
        if (t instanceof FileAlreadyExistsException) {
            return NtStatus.OBJECT_NAME_COLLISION;
        }
        if (t instanceof DirectoryNotEmptyException) {
            return NtStatus.DIRECTORY_NOT_EMPTY;
        }
        if (t instanceof NotDirectoryException) {
            return NtStatus.NOT_A_DIRECTORY;
        }
        if (t instanceof AccessDeniedException || t instanceof SecurityException) {
            return NtStatus.ACCESS_DENIED;
        }
        if (t instanceof ClosedChannelException) {
            return NtStatus.FILE_CLOSED;
        }
        if (t instanceof UnsupportedOperationException) {
            return NtStatus.NOT_SUPPORTED;
        }
        // Subclasses such as NumberFormatException also land here.
        if (t instanceof IllegalArgumentException) {
            return NtStatus.INVALID_PARAMETER;
        }
        if (t instanceof IOException) {
            return UNEXPECTED_IO_ERROR;
        }
        // A null argument fails every instanceof test and ends here too.
        return NtStatus.UNSUCCESSFUL;
    }
}
