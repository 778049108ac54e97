package net.garnolia.server.share;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * What a share serves: a tree of files and directories addressed by share-relative paths,
 * backslash separated, the root being the empty path. A {@code path:name} path names an
 * alternate data stream where {@link #supportsStreams()} says there are any.
 */
public interface SmbFileSystem {

    /** The node at {@code path}, or null when there is none. */
    SmbNodeInfo stat(String path) throws IOException;

    /** The entries of the directory at {@code path} whose names match {@code pattern}. */
    List<SmbNodeInfo> list(String path, String pattern) throws IOException;

    SmbOpenFile open(SmbOpenRequest request) throws IOException;

    void mkdir(String path) throws IOException;

    void delete(String path, boolean directory) throws IOException;

    void rename(String from, String to, boolean replaceExisting) throws IOException;

    SmbVolumeInfo volumeInfo() throws IOException;

    /** The serial number the volume information reports. */
    default long volumeSerialNumber() {
        return 0;
    }

    /** Whether paths may name alternate data streams. */
    default boolean supportsStreams() {
        return false;
    }

    /** The alternate data streams of {@code path}, the unnamed data stream left out. */
    default List<SmbStreamInfo> streams(String path) throws IOException {
        return java.util.Collections.emptyList();
    }

    /** Releases what the file system holds; its tree is gone. */
    void close();

    /**
     * Whether {@code name} matches a QUERY_DIRECTORY pattern: {@code *} and {@code ?}, with the
     * DOS forms {@code <}, {@code >} and {@code "} taken as {@code *}, {@code ?} and {@code .},
     * without regard to case. An empty pattern, {@code *} and {@code *.*} match every name.
     */
    static boolean matches(String name, String pattern) {
        if (pattern == null || pattern.isEmpty() || pattern.equals("*") || pattern.equals("*.*")) {
            return true;
        }
        String p = pattern.replace('<', '*').replace('>', '?').replace('"', '.').toLowerCase(Locale.ROOT);
        return glob(name.toLowerCase(Locale.ROOT), 0, p, 0);
    }

    private static boolean glob(String s, int i, String p, int j) {
        while (j < p.length()) {
            char c = p.charAt(j);
            if (c == '*') {
                for (int k = i; k <= s.length(); k++) {
                    if (glob(s, k, p, j + 1)) {
                        return true;
                    }
                }
                return false;
            }
            if (i >= s.length() || (c != '?' && c != s.charAt(i))) {
                return false;
            }
            i++;
            j++;
        }
        return i == s.length();
    }
}
