/*
 * Exposes one local directory tree as an NfsFileSystem. Most operations first turn an NfsFile's
 * relative path into a host path through resolve. resolve keeps the normalized result under the
 * root and checks the real path of its nearest existing ancestor, and the operation then acts
 * through Files or a FileChannel, mostly with NOFOLLOW_LINKS. Methods that change data call
 * checkWritable before anything else. Reads and writes open and close their own channel on each
 * call, so the only shared state is the root and the read-only flag. File ids are the paths
 * themselves, so a rename gives a file a new id.
 */
package net.velledex.server.vfs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.ReadOnlyFileSystemException;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.velledex.util.NfsLog;

/**
 * An {@link NfsFileSystem} serving a directory through Java's {@link Path}.
 * Every path handed in by a client is checked to stay inside the exported
 * root, so a hostile {@code ..} cannot escape it.
 *
 * <p>POSIX permissions and ownership are reported where the underlying
 * filesystem supports them and fall back to defaults where it does not.
 */
public final class LocalFileSystem implements NfsFileSystem {

    /**
     * Absolute and normalized, so resolve can compare client paths against it component by
     * component.
     */
    private final Path root;
    /**
     * Checked by checkWritable in create, remove, rename, link, write, truncate and setAttributes.
     */
    private final boolean readOnly;

    public LocalFileSystem(final Path root) {
        this(root, false);
    }

    /**
     * The root is normalized before the directory check, and Files.isDirectory follows links, so a
     * root that is itself a link to a directory is accepted.
     */
    public LocalFileSystem(final Path root, final boolean readOnly) {
        this.root = root.toAbsolutePath().normalize();
        this.readOnly = readOnly;
        if (!Files.isDirectory(this.root)) {
            throw new IllegalArgumentException("not a directory: " + this.root);
        }
    }

    /** The host path this server exports. */
    public Path rootPath() {
        return root;
    }

    @Override
    public NfsFile root() {
        // A constant handle that does not depend on this instance's host path; resolve maps it to
        // the root.
        return NfsFile.Default.ROOT;
    }

    /** Resolve an {@link NfsFile} to a host path, rejecting escapes from the root. */
    private Path resolve(final NfsFile file) throws IOException {
        // Path.resolve then normalize removes dot segments: with root /srv/x, "a/../../etc"
        // becomes /srv/etc. Path.startsWith compares whole components, so /srv/xy does not count
        // as under /srv/x, and an absolute client path is tested as given.
        final Path p = root.resolve(file.path()).normalize();
        if (!p.equals(root) && !p.startsWith(root)) {
            throw new AccessDeniedException(file.path(), null, "path escapes the exported root");
        }
        // The lexical test cannot see links, so the nearest existing ancestor's real location is
        // checked as well.
        if (!p.equals(root) && !parentInsideRoot(p)) {
            throw new AccessDeniedException(file.path(), null, "path escapes the exported root");
        }
        return p;
    }

    /** Whether the nearest existing directory above {@code p}, with links followed, lies inside the root. */
    private boolean parentInsideRoot(final Path p) throws IOException {
        // Walks upward to the first ancestor that exists. Files.exists follows links, so a
        // dangling link is treated as missing and skipped. Example: for /srv/x/d/new where d links
        // to /tmp, the walk stops at d, and /tmp fails the test below.
        Path at = p.getParent();
        while (at != null && !at.equals(root) && !Files.exists(at)) {
            at = at.getParent();
        }
        // Reaching the root itself needs no real-path comparison.
        if (at == null || at.equals(root)) {
            return true;
        }
        // Both sides are real paths, so a root reached through a link still compares correctly.
        return at.toRealPath().startsWith(root.toRealPath());
    }

    @Override
    public NfsFile lookup(final NfsFile parent, final String name) throws IOException {
        // The parent must be an NfsFile.Default, otherwise the cast throws ClassCastException.
        final NfsFile.Default child = ((NfsFile.Default) parent).child(name);
        final Path p = resolve(child);
        // NOFOLLOW_LINKS means a dangling symbolic link still counts as existing.
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
            throw new NoSuchFileException(child.path());
        }
        return child;
    }

    @Override
    public NfsFile resolveId(final String id) throws IOException {
        // The id is taken as a path. A missing file gives null rather than an exception, but
        // resolve can still throw AccessDeniedException.
        final NfsFile.Default file = new NfsFile.Default(id);
        final Path p = resolve(file);
        return Files.exists(p, LinkOption.NOFOLLOW_LINKS) ? file : null;
    }

    @Override
    public List<NfsFile> list(final NfsFile directory) throws IOException {
        final NfsFile.Default dir = (NfsFile.Default) directory;
        final Path p = resolve(dir);
        // Without following links, a symbolic link to a directory is rejected as not a directory.
        if (!Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
            throw new NotDirectoryException(dir.path());
        }
        final List<NfsFile> out = new ArrayList<>();
        // Entries come in whatever order the directory stream gives them and are not stat-checked.
        // The stream is closed even if building a child fails.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(p)) {
            for (final Path entry : stream) {
                out.add(dir.child(entry.getFileName().toString()));
            }
        }
        return out;
    }

    @Override
    public NfsFileAttributes attributes(final NfsFile file) throws IOException {
        final Path p = resolve(file);
        // Unfollowed, so a symbolic link reports its own size and times rather than its target's.
        final BasicFileAttributes basic = Files.readAttributes(p, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        final NfsFileType type = typeOf(basic);
        final int mode = readMode(p, type);
        // Defaults used when no POSIX view exists.
        String owner = "0";
        String group = "0";
        long linkCount = 1L;
        try {
            final PosixFileAttributes posix = Files.readAttributes(p, PosixFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
            owner = posix.owner().getName();
            group = posix.group().getName();
            // Owner and group are assigned before nlink is read, so if only the "unix" view is
            // missing they keep their POSIX values while linkCount stays 1.
            linkCount = ((Number) Files.getAttribute(p, "unix:nlink", LinkOption.NOFOLLOW_LINKS)).longValue();
        } catch (final UnsupportedOperationException | IOException e) {
            // No POSIX view: keep the defaults.
            NfsLog.trace("no POSIX attributes for %s: %s", p, e);
        }
        // The same modification time fills two of the arguments, and the size is also passed
        // twice.
        final long modified = basic.lastModifiedTime().toMillis();
        // A nanosecond count of the modification time, so it changes on each recorded
        // modification.
        final long changeId = basic.lastModifiedTime().to(TimeUnit.NANOSECONDS);
        return new NfsFileAttributes(type, basic.size(), modified, basic.lastAccessTime().toMillis(), modified,
                basic.creationTime().toMillis(), mode, owner, group, fileIdOf(basic, file), linkCount, changeId,
                basic.size());
    }

    /**
     * Directory is tested first. Attributes read with NOFOLLOW_LINKS report a link as not a
     * directory, so links reach the SYMLINK branch. Anything unrecognized becomes FIFO.
     */
    private static NfsFileType typeOf(final BasicFileAttributes basic) {
        if (basic.isDirectory()) {
            return NfsFileType.DIRECTORY;
        }
        if (basic.isSymbolicLink()) {
            return NfsFileType.SYMLINK;
        }
        if (basic.isRegularFile()) {
            return NfsFileType.REGULAR;
        }
        return NfsFileType.FIFO; // anything else: device nodes, sockets
    }

    /** A 32-bit file id from the file key, or from the path where there is none; never 0. */
    private static long fileIdOf(final BasicFileAttributes basic, final NfsFile file) {
        // fileKey may be null on some filesystems, so the path hash is used instead. Masking keeps
        // the value unsigned: a hash of -1 gives 4294967295, and 0 is replaced with 1.
        final Object key = basic.fileKey();
        if (key != null) {
            final long h = key.hashCode() & 0xFFFFFFFFL;
            return h == 0 ? 1L : h;
        }
        final long h = file.path().hashCode() & 0xFFFFFFFFL;
        return h == 0 ? 1L : h;
    }

    /** POSIX permission bits, or a default where the filesystem has none. */
    private static int readMode(final Path p, final NfsFileType type) {
        try {
            // Each permission sets its octal bit. Example: OWNER_READ, OWNER_WRITE, GROUP_READ and
            // OTHERS_READ give 0400|0200|0040|0004 = 0644.
            final Set<PosixFilePermission> perms = Files.getPosixFilePermissions(p, LinkOption.NOFOLLOW_LINKS);
            int mode = 0;
            if (perms.contains(PosixFilePermission.OWNER_READ)) {
                mode |= 0400;
            }
            if (perms.contains(PosixFilePermission.OWNER_WRITE)) {
                mode |= 0200;
            }
            if (perms.contains(PosixFilePermission.OWNER_EXECUTE)) {
                mode |= 0100;
            }
            if (perms.contains(PosixFilePermission.GROUP_READ)) {
                mode |= 0040;
            }
            if (perms.contains(PosixFilePermission.GROUP_WRITE)) {
                mode |= 0020;
            }
            if (perms.contains(PosixFilePermission.GROUP_EXECUTE)) {
                mode |= 0010;
            }
            if (perms.contains(PosixFilePermission.OTHERS_READ)) {
                mode |= 0004;
            }
            if (perms.contains(PosixFilePermission.OTHERS_WRITE)) {
                mode |= 0002;
            }
            if (perms.contains(PosixFilePermission.OTHERS_EXECUTE)) {
                mode |= 0001;
            }
            return mode;
        } catch (final UnsupportedOperationException | IOException e) {
            // Fallback when the filesystem has no POSIX permissions or the read fails: 0755 for
            // directories and 0644 for everything else.
            return type == NfsFileType.DIRECTORY ? 0755 : 0644;
        }
    }

    @Override
    public NfsFile create(final NfsFile parent, final String name, final NfsFileType type,
                          final NfsAttributeUpdate initial, final String linkTarget) throws IOException {
        // Runs before resolving, so a read-only export refuses the request whatever the name.
        checkWritable();
        final NfsFile.Default child = ((NfsFile.Default) parent).child(name);
        final Path p = resolve(child);
        switch (type) {
            // createDirectory and createFile throw FileAlreadyExistsException if the name is
            // taken.
            case DIRECTORY -> Files.createDirectory(p);
            case REGULAR -> Files.createFile(p);
            case SYMLINK -> {
                if (linkTarget == null) {
                    throw new FileSystemException(child.path(), null, "a symbolic link needs a target");
                }
                // The target text is stored exactly as given, relative or absolute. It is not
                // resolved against the root.
                Files.createSymbolicLink(p, Path.of(linkTarget));
            }
            // FIFO and any other type are refused.
            default -> throw new FileSystemException(child.path(), null,
                    "this filesystem cannot create a " + type);
        }
        // Attributes are applied only after the entry exists. If that step throws, the new entry
        // remains.
        if (initial != null && !initial.isEmpty()) {
            setAttributes(child, initial);
        }
        return child;
    }

    @Override
    public void remove(final NfsFile parent, final String name) throws IOException {
        checkWritable();
        final Path p = resolve(((NfsFile.Default) parent).child(name));
        // Files.delete throws for a missing name and for a non-empty directory. A symbolic link is
        // removed itself, not its target.
        Files.delete(p);
    }

    @Override
    public void rename(final NfsFile sourceDir, final String sourceName,
                       final NfsFile targetDir, final String targetName) throws IOException {
        checkWritable();
        final Path from = resolve(((NfsFile.Default) sourceDir).child(sourceName));
        final Path to = resolve(((NfsFile.Default) targetDir).child(targetName));
        // Both ends are resolved before anything moves. REPLACE_EXISTING overwrites an existing
        // target.
        Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void link(final NfsFile target, final NfsFile directory, final String name) throws IOException {
        checkWritable();
        final Path existing = resolve(target);
        final Path link = resolve(((NfsFile.Default) directory).child(name));
        // Files.createLink takes the new link first and the existing file second.
        Files.createLink(link, existing);
    }

    @Override
    public String readLink(final NfsFile file) throws IOException {
        final Path p = resolve(file);
        // isSymbolicLink does not follow the link. The stored target text is returned raw.
        if (!Files.isSymbolicLink(p)) {
            throw new FileSystemException(file.path(), null, "not a symbolic link");
        }
        return Files.readSymbolicLink(p).toString();
    }

    @Override
    public int read(final NfsFile file, final long offset, final byte[] buffer,
                    final int bufferOffset, final int length) throws IOException {
        final Path p = resolve(file);
        // Returns the number of bytes read, which may be less than length, or -1 when offset is at
        // or past the end of the file.
        try (FileChannel channel = FileChannel.open(p, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            final ByteBuffer bb = ByteBuffer.wrap(buffer, bufferOffset, length);
            return channel.read(bb, offset);
        }
    }

    @Override
    public void write(final NfsFile file, final long offset, final byte[] buffer,
                      final int bufferOffset, final int length) throws IOException {
        checkWritable();
        final Path p = resolve(file);
        // CREATE means a write to a missing path creates the file. Positional writes may be
        // partial, so the loop advances: offset 100 with 8192 bytes and a first write of 4096
        // continues at 4196.
        try (FileChannel channel = FileChannel.open(p, StandardOpenOption.WRITE, StandardOpenOption.CREATE,
                LinkOption.NOFOLLOW_LINKS)) {
            final ByteBuffer bb = ByteBuffer.wrap(buffer, bufferOffset, length);
            long position = offset;
            while (bb.hasRemaining()) {
                final int n = channel.write(bb, position);
                // Stops the loop from spinning forever if a write makes no progress.
                if (n <= 0) {
                    throw new IOException("write to " + file.path() + " made no progress at offset " + position);
                }
                position += n;
            }
        }
    }

    @Override
    public void truncate(final NfsFile file, final long size) throws IOException {
        checkWritable();
        final Path p = resolve(file);
        try (FileChannel channel = FileChannel.open(p, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
            // Shrinking cuts the file. Growing writes one zero byte at size - 1, so a 0-byte file
            // truncated to 10 gets a byte at position 9 and becomes 10 bytes long. An equal size
            // changes nothing.
            if (size < channel.size()) {
                channel.truncate(size);
            } else if (size > channel.size()) {
                channel.write(ByteBuffer.allocate(1), size - 1);
            }
        }
    }

    @Override
    public void commit(final NfsFile file, final long offset, final long count) throws IOException {
        final Path p = resolve(file);
        try (FileChannel channel = FileChannel.open(p, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
            // force(false) pushes the file's content to storage but not necessarily its metadata.
            channel.force(false);
        }
    }

    @Override
    public void setAttributes(final NfsFile file, final NfsAttributeUpdate update) throws IOException {
        checkWritable();
        final Path p = resolve(file);
        // Each requested change is applied in turn, so a failure later on leaves the earlier
        // changes in place. The size change goes through truncate.
        if (update.hasSize()) {
            truncate(file, update.size());
        }
        if (update.hasMode()) {
            // A null view means the filesystem has no POSIX permissions, which is reported as an
            // error rather than ignored.
            final PosixFileAttributeView posixView = Files.getFileAttributeView(p, PosixFileAttributeView.class,
                    LinkOption.NOFOLLOW_LINKS);
            if (posixView == null) {
                throw new FileSystemException(file.path(), null, "this filesystem has no POSIX permissions to set");
            }
            posixView.setPermissions(permissionsOf(update.mode()));
        }
        if (update.hasModifiedTime()) {
            // setTimes leaves any time passed as null unchanged, so each time is set on its own.
            Files.getFileAttributeView(p, BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS)
                    .setTimes(FileTime.fromMillis(update.modifiedMillis()), null, null);
        }
        if (update.hasAccessedTime()) {
            Files.getFileAttributeView(p, BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS)
                    .setTimes(null, FileTime.fromMillis(update.accessedMillis()), null);
        }
        if (update.hasOwner() || update.hasGroup()) {
            setOwnership(p, update);
        }
    }

    /**
     * Names go through the platform's principal lookup, which throws
     * UserPrincipalNotFoundException for an unknown name. Owner is set before group.
     */
    private void setOwnership(final Path p, final NfsAttributeUpdate update) throws IOException {
        final PosixFileAttributeView view = Files.getFileAttributeView(p, PosixFileAttributeView.class,
                LinkOption.NOFOLLOW_LINKS);
        if (view == null) {
            throw new FileSystemException(p.toString(), null, "this filesystem has no ownership to set");
        }
        final UserPrincipalLookupService lookup = p.getFileSystem().getUserPrincipalLookupService();
        if (update.hasOwner()) {
            view.setOwner(lookup.lookupPrincipalByName(update.owner()));
        }
        if (update.hasGroup()) {
            view.setGroup(lookup.lookupPrincipalByGroupName(update.group()));
        }
    }

    /**
     * The inverse of readMode, reading only the low nine bits: 0755 gives rwx for owner and r-x
     * for group and others. Higher bits such as setuid are dropped.
     */
    private static Set<PosixFilePermission> permissionsOf(final int mode) {
        final Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
        if ((mode & 0400) != 0) {
            perms.add(PosixFilePermission.OWNER_READ);
        }
        if ((mode & 0200) != 0) {
            perms.add(PosixFilePermission.OWNER_WRITE);
        }
        if ((mode & 0100) != 0) {
            perms.add(PosixFilePermission.OWNER_EXECUTE);
        }
        if ((mode & 0040) != 0) {
            perms.add(PosixFilePermission.GROUP_READ);
        }
        if ((mode & 0020) != 0) {
            perms.add(PosixFilePermission.GROUP_WRITE);
        }
        if ((mode & 0010) != 0) {
            perms.add(PosixFilePermission.GROUP_EXECUTE);
        }
        if ((mode & 0004) != 0) {
            perms.add(PosixFilePermission.OTHERS_READ);
        }
        if ((mode & 0002) != 0) {
            perms.add(PosixFilePermission.OTHERS_WRITE);
        }
        if ((mode & 0001) != 0) {
            perms.add(PosixFilePermission.OTHERS_EXECUTE);
        }
        return perms;
    }

    /** The {@code 0755}-style mode as the symbolic form ({@code rwxr-xr-x}). */
    public static String modeString(final int mode) {
        // Example: 0640 gives "rw-r-----".
        return PosixFilePermissions.toString(permissionsOf(mode));
    }

    @Override
    public NfsSpace space(final NfsFile file) throws IOException {
        // Measured on the store holding the root. Usable space is what this JVM can write, which
        // may be less than the unallocated space.
        final FileStore store = Files.getFileStore(root);
        final long total = store.getTotalSpace();
        final long free = store.getUnallocatedSpace();
        final long usable = store.getUsableSpace();
        return NfsSpace.ofBytes(total, free, usable);
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public boolean idsSurviveRename() {
        // The id is the path; rename changes the path.
        return false;
    }

    /**
     * ReadOnlyFileSystemException is unchecked, since it extends UnsupportedOperationException, so
     * callers catching only IOException will not see it.
     */
    private void checkWritable() throws IOException {
        if (readOnly) {
            throw new ReadOnlyFileSystemException();
        }
    }

    @Override
    public void close() {
        // Nothing to release.
    }

    @Override
    public String toString() {
        // Example: "LocalFileSystem[/srv/x read-only]".
        return "LocalFileSystem[" + root + (readOnly ? " read-only]" : "]");
    }
}
