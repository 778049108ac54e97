/*
 * Implements the server's file system interface over a local directory for tests, mapping
 * backslash share paths onto paths under a root. Lookups, listings and metadata go through
 * java.nio Files and come back as node info records. open chooses between directory and file from
 * whether the path exists and what the request asks, and returns an inner handle. A file handle
 * wraps a read-write FileChannel used at explicit offsets; a directory handle has no channel, and
 * that null is how isDirectory tells the two apart.
 */
package net.garnolia.server;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.garnolia.server.share.SmbFileSystem;
import net.garnolia.server.share.SmbNodeInfo;
import net.garnolia.server.share.SmbOpenFile;
import net.garnolia.server.share.SmbOpenRequest;
import net.garnolia.server.share.SmbVolumeInfo;

/** A test share over a local directory. */
public final class LocalShare implements SmbFileSystem {

    private final Path root;

    public LocalShare(Path root) {
        this.root = root;
    }

    /**
     * An empty path maps to the root; otherwise backslashes become slashes before resolving, so
     * a\b lands at root/a/b.
     */
    Path resolve(String path) {
        return path.isEmpty() ? root : root.resolve(path.replace('\\', '/'));
    }

    /**
     * Allocation size rounds up to a multiple of 4096, so size 5000 gives (5000 + 4095) / 4096 *
     * 4096 = 8192 and 0 stays 0. Directories report size 0 and 0x10, files 0x80; the modified time
     * fills two slots, and the id falls back to the path's hash when no file key exists.
     */
    static SmbNodeInfo info(String name, Path p) throws IOException {
        BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
        long size = a.isDirectory() ? 0 : a.size();
        return new SmbNodeInfo(name, size, (size + 4095) / 4096 * 4096, a.isDirectory() ? 0x10 : 0x80,
            a.creationTime().toMillis(), a.lastAccessTime().toMillis(), a.lastModifiedTime().toMillis(),
            a.lastModifiedTime().toMillis(), a.fileKey() == null ? p.hashCode() : a.fileKey().hashCode());
    }

    @Override
    public SmbNodeInfo stat(String path) throws IOException {
        Path p = resolve(path);
        // A missing path returns null rather than throwing; the root has no file name, so its name
        // is empty.
        return Files.exists(p) ? info(p.getFileName() == null ? "" : p.getFileName().toString(), p) : null;
    }

    @Override
    public List<SmbNodeInfo> list(String path, String pattern) throws IOException {
        List<SmbNodeInfo> out = new ArrayList<>();
        // try-with-resources closes the stream, and only names matching the pattern have their
        // attributes read.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(resolve(path))) {
            for (Path p : ds) {
                String name = p.getFileName().toString();
                if (SmbFileSystem.matches(name, pattern)) {
                    out.add(info(name, p));
                }
            }
        }
        return out;
    }

    @Override
    public SmbOpenFile open(SmbOpenRequest r) throws IOException {
        Path p = resolve(r.path());
        boolean exists = Files.exists(p);
        // A path that exists fails mustCreate, and a missing one fails without create permission,
        // each with the matching nio exception.
        if (exists && r.mustCreate()) {
            throw new FileAlreadyExistsException(r.path());
        }
        if (!exists && !r.createsIfMissing()) {
            throw new NoSuchFileException(r.path());
        }
        // An existing path's own type wins over the request, and only a new path uses
        // wantsDirectory.
        boolean dir = exists ? Files.isDirectory(p) : r.wantsDirectory();
        if (dir) {
            if (!exists) {
                Files.createDirectory(p);
            }
            // Directories get a null channel, which marks the handle as a directory.
            return new Open(r.path(), p, null);
        }
        // Files always open read-write with CREATE, so a missing file is created here; truncation
        // applies only when the file already existed.
        Set<StandardOpenOption> o = EnumSet.of(StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
        if (exists && r.truncates()) {
            o.add(StandardOpenOption.TRUNCATE_EXISTING);
        }
        return new Open(r.path(), p, FileChannel.open(p, o));
    }

    @Override
    public void mkdir(String path) throws IOException {
        Files.createDirectory(resolve(path));
    }

    @Override
    public void delete(String path, boolean directory) throws IOException {
        // The directory flag is not consulted; Files.delete removes either kind and throws on a
        // non-empty directory.
        Files.delete(resolve(path));
    }

    @Override
    public void rename(String from, String to, boolean replaceExisting) throws IOException {
        if (replaceExisting) {
            Files.move(resolve(from), resolve(to), StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.move(resolve(from), resolve(to));
        }
    }

    @Override
    public SmbVolumeInfo volumeInfo() throws IOException {
        // Returns constant volume figures that do not depend on the real disk.
        return new SmbVolumeInfo("test", 1, "NTFS", 1L << 30, 1L << 29, 4096, false);
    }

    @Override
    public void close() {
    }

    private final class Open implements SmbOpenFile {
        /**
         * path and file change on rename, so they are not final.
         */
        private String path;
        private Path file;
        private final FileChannel channel;
        private boolean deleteOnClose;

        Open(String path, Path file, FileChannel channel) {
            this.path = path;
            this.file = file;
            this.channel = channel;
        }

        public String path() {
            return path;
        }

        public boolean isDirectory() {
            return channel == null;
        }

        public SmbNodeInfo info() throws IOException {
            return LocalShare.info(file.getFileName() == null ? "" : file.getFileName().toString(), file);
        }

        /**
         * Positional read: the channel's own position is untouched, and -1 comes back at or past
         * end of file.
         */
        public int read(long offset, byte[] dest, int destOffset, int length) throws IOException {
            return channel.read(ByteBuffer.wrap(dest, destOffset, length), offset);
        }

        public int write(long offset, byte[] src, int srcOffset, int length) throws IOException {
            return channel.write(ByteBuffer.wrap(src, srcOffset, length), offset);
        }

        /**
         * Shrinking truncates; growing writes one zero byte at endOfFile - 1, which extends the
         * file to exactly endOfFile.
         */
        public void setEndOfFile(long endOfFile) throws IOException {
            if (endOfFile < channel.size()) {
                channel.truncate(endOfFile);
            } else if (endOfFile > channel.size()) {
                channel.write(ByteBuffer.wrap(new byte[1]), endOfFile - 1);
            }
        }

        public void setTimes(long creation, long lastWrite, long lastAccess) throws IOException {
            // Only the last-write time is applied, with zero meaning leave it alone; creation and
            // access times are ignored.
            if (lastWrite != 0) {
                Files.setLastModifiedTime(file, FileTime.fromMillis(lastWrite));
            }
        }

        public void setAttributes(int fileAttributes) {
        }

        public void setDeleteOnClose(boolean deleteOnClose) {
            this.deleteOnClose = deleteOnClose;
        }

        public void flush() throws IOException {
            if (channel != null) {
                channel.force(false);
            }
        }

        public List<SmbNodeInfo> list(String pattern) throws IOException {
            return LocalShare.this.list(path, pattern);
        }

        /**
         * Closes the channel before deleting, and swallows IO errors so that close never throws.
         */
        public void close() {
            try {
                if (channel != null) {
                    channel.close();
                }
                if (deleteOnClose) {
                    Files.deleteIfExists(file);
                }
            } catch (IOException ignored) {
            }
        }

        public boolean deletesOnClose() {
            return true;
        }

        /**
         * Keeps path and file in step after a rename, so that later info, list and delete-on-close
         * use the new location.
         */
        public void renamed(String newPath) {
            path = newPath;
            file = resolve(newPath);
        }
    }
}
