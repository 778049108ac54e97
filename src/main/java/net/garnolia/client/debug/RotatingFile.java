package net.garnolia.client.debug;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * A size-bounded sequential capture file with rotation.  Each write is flushed immediately; before a write that would
 * overflow maxBytes, the older files are pushed down (<code>.(keep-1)</code> becomes <code>.keep</code>, ... , <code>.1</code>
 * becomes <code>.2</code>, the current file becomes <code>.1</code>, the old <code>.keep</code> is deleted) and a fresh file
 * is opened.  With keep of zero or less the current file is simply deleted.
 *
 * <p>
 * The header callback supplies bytes written each time a file is opened, including after rotation, so each file is
 * independently decodable.  Re-opening an existing non-empty file appends to it; the next rotation happens only once
 * more data is written.
 */
final class RotatingFile {
    /**
     * Called on every open, including appends to an existing file and opens after rotation.
     */
    interface Header {
        /**
         * Bytes written when a (new, reopened or rotated) file is opened.
         */
        byte[] bytes();
    }

    private final Path path;
    private final Header header;
    /**
     * Not final: limits() may change it, and the change takes effect at the next write.
     */
    private long maxBytes;
    private int keep;
    private OutputStream out;
    private long written;
    /**
     * Bytes present right after open. A file holding only this much is never rotated.
     */
    private long headerEnd;

    RotatingFile(String path, long maxBytes, int keep, Header header) {
        this.path = Paths.get(path).toAbsolutePath();
        this.maxBytes = maxBytes;
        this.keep = keep;
        this.header = header;
    }

    String path() {
        return path.toString();
    }

    void limits(long maxBytes, int keep) {
        this.maxBytes = maxBytes;
        this.keep = keep;
    }

    void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    void write(byte[] b, int off, int len) throws IOException {
        if (out == null) {
            open();
        }
        // A maxBytes of zero or less disables rotation. A file holding nothing past headerEnd
        // takes the write even when it exceeds maxBytes; otherwise an oversized write would rotate
        // on every call.
        if (maxBytes > 0 && written > headerEnd && written + len > maxBytes) {
            rotate();
        }
        out.write(b, off, len);
        out.flush();
        written += len;
    }

    private void open() throws IOException {
        Path parent = path.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // Checked before opening, because CREATE makes the file exist.
        boolean fresh = !Files.exists(path) || Files.size(path) == 0;
        out = new BufferedOutputStream(
                Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.APPEND), 65536);
        // The header below is written even when appending, so a reopened file gains another copy
        // of it.
        written = fresh ? 0 : Files.size(path);
        if (header != null) {
            byte[] h = header.bytes();
            out.write(h);
            out.flush();
            written += h.length;
        }
        headerEnd = written;
    }

    private void rotate() throws IOException {
        // The stream is closed before the file is moved or deleted; open() then starts a new one.
        close();
        if (keep <= 0) {
            Files.deleteIfExists(path);
        } else {
            // The oldest slot is freed first, and the loop runs downward so each move lands on an
            // emptied name. For keep 3: drop .3, .2 to .3, .1 to .2, current to .1.
            Files.deleteIfExists(numbered(keep));
            for (int i = keep - 1; i >= 1; i--) {
                Path from = numbered(i);
                if (Files.exists(from)) {
                    Files.move(from, numbered(i + 1), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            if (Files.exists(path)) {
                Files.move(path, numbered(1), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        open();
    }

    /**
     * {@code smb-capture.1.pcapng} for {@code smb-capture.pcapng}.
     */
    Path numbered(int n) {
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name whole, e.g. ".cap" becomes ".cap.1". A name without a
        // dot becomes "name.1".
        String rotated = dot > 0
                ? name.substring(0, dot) + "." + n + name.substring(dot)
                : name + "." + n;
        return path.resolveSibling(rotated);
    }

    void close() {
        if (out == null) {
            return;
        }
        try {
            // Close errors are ignored. out is cleared regardless, so the next write reopens and
            // appends.
            out.close();
        } catch (IOException ignored) {
            // best-effort
        }
        out = null;
    }
}
