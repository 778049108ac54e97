package com.branevik.drive;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The remote capability the driver needs, separated from the transports that provide it.
 * All paths are absolute remote paths beginning with "/".
 */
public interface RemoteApi {

    /** Children of the folder at path. */
    List<RemoteItem> list(String path) throws IOException;

    /** Stat one path. Returns null when it does not exist. */
    RemoteItem stat(String path) throws IOException;

    /** Stream file bytes starting at offset. */
    InputStream read(String path, long offset, long length) throws IOException;

    /** Create or replace a file with length bytes taken from source. */
    void upload(String path, UploadSource source, long length) throws IOException;

    /** Move/rename a path. Overwrite decides whether an existing destination is replaced. */
    void rename(String from, String to, boolean overwrite) throws IOException;

    /** Delete a path on the server. */
    void delete(String path) throws IOException;

    /** Create a folder. */
    void mkdir(String path) throws IOException;

    /** Set the server-side modification time. */
    void setModified(String path, long modified) throws IOException;

    /** Quota figures for the account. */
    long[] quota() throws IOException;

    /** Lightweight health probe. */
    void ping() throws IOException;

    /** Release the connection's resources. */
    void close();

    /** Streaming source for uploads. */
    interface UploadSource {
        /**
         * The stream that upload reads its bytes from. The length passed to upload says how many
         * bytes are taken.
         */
        InputStream open() throws IOException;
        long length();
    }
}
