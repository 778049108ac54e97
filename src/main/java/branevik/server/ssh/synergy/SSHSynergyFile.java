/*
 * Adapts one path of the shared SFTP core (factory.core) to the framework's AbstractFile
 * interface, turning each query or change into a core call such as statItem,
 * openDirectory/readDirectory, makeDirectory, openFile or renameFile. Stat results are cached
 * lazily in item and attrs, and refresh, createFolder and setAttributes clear them. exists and
 * isDirectory first read the operation state from SSHSynergyFileFactory.op() and give fixed
 * answers for some operations without asking the core. Core failures are mapped through
 * SSHSynergyTypes. Data moves only through open(), which wraps the core handle in an
 * SSHSynergyOpenFile.
 */
package branevik.server.ssh.synergy;

import com.sshtools.common.files.AbstractFile;
import com.sshtools.common.files.AbstractFileFactory;
import com.sshtools.common.files.AbstractFileRandomAccess;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.sftp.InvalidHandleException;
import com.sshtools.common.sftp.OpenFile;
import com.sshtools.common.sftp.SftpFile;
import com.sshtools.common.sftp.SftpFileAttributes;
import com.sshtools.common.sftp.SftpSubsystemOperation;
import com.sshtools.common.sftp.UnsupportedFileOperationException;
import com.sshtools.common.util.UnsignedInteger32;

import branevik.server.ServerStatus;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

/**
 * A single path - regular file or directory - served to Synergy's SFTP
 * subsystem, backed by the shared SFTP core. Several answers depend on the
 * SFTP operation currently being processed.
 */
public class SSHSynergyFile implements AbstractFile {
/**
 * Supplies the core that every operation calls, and is what getFileFactory returns.
 */
SSHSynergyFileFactory factory = null;
String path = "";
String name = null;
/**
 * During RENAME_FILE, exists() returns the negation of this flag, so a source reports present and
 * a target reports missing.
 */
boolean rename_target = false;

// Cached stat result, cleared by refresh().
Properties item = null;
/**
 * Kept apart from item so that a null stat result for a missing path is cached as well, instead of
 * being asked for again.
 */
boolean item_checked = false;
SftpFileAttributes attrs = null;
/**
 * When non-null, exists() returns it without any core call; entries built from a directory listing
 * set it to TRUE.
 */
Boolean known_exists = null;

/**
 * When set, getAttributes and setAttributes address the core by this handle rather than by path.
 */
byte[] open_handle = null;
SSHSynergyOpenFile open_file = null;

SSHSynergyFile(SSHSynergyFileFactory factory, String path, boolean rename_target) {
    this.factory = factory;
    this.path = path == null ? "" : path;
    this.rename_target = rename_target;
    }

/**
 * Used for directory-listing entries: the listing's name and attributes are kept, and the entry is
 * known to exist.
 */
SSHSynergyFile(SSHSynergyFileFactory factory, String path, String name, SftpFileAttributes attrs) {
    this(factory, path, false);
    this.name = name;
    this.attrs = attrs;
    this.known_exists = Boolean.TRUE;
    }

/**
 * Examples: join("", "a") gives "a", join("/x/", "a") gives "/x/a", and join("/x", "a") gives
 * "/x/a".
 */
static String join(String dir, String child) {
    if (dir == null || dir.equals(""))
        return child;
    if (dir.endsWith("/"))
        return dir + child;
    return dir + "/" + child;
    }

/**
 * Trailing slashes are stripped first, then everything up to and including the last slash is kept:
 * "/a/b/" gives "/a/", "/a" gives "/", "a" gives "", and "/" gives "/".
 */
static String parent(String path) {
    String p = path;
    while (p.length() > 1 && p.endsWith("/"))
        p = p.substring(0, p.length() - 1);
    if (p.lastIndexOf("/") < 0)
        return "";
    if (p.lastIndexOf("/") == 0)
        return "/";
    return p.substring(0, p.lastIndexOf("/") + 1);
    }

/**
 * item_checked is set before the stat, so if the stat fails, later calls return null without
 * retrying until refresh().
 */
Properties item() throws IOException, PermissionDeniedException {
    if (!item_checked) {
        item_checked = true;
        try {
            item = factory.core.statItem(path);
        } catch (Throwable t) {
            SSHSynergyTypes.rethrow(t);
            }
        }
    return item;
    }

/**
 * The type is compared case-insensitively, and a null item, meaning the path is missing, counts as
 * not a directory.
 */
static boolean isDir(Properties item) {
    return (item != null && item.getProperty("type", "").equalsIgnoreCase("DIR"));
    }

@Override
public String getName() {
    if (name != null)
        return name;
    // The listing name wins if there is one; otherwise the last segment after trailing slashes is
    // used: "/a/b/" gives "b", "/" gives "", and "name" gives "name".
    String p = path;
    while (p.length() > 1 && p.endsWith("/"))
        p = p.substring(0, p.length() - 1);
    if (p.equals("/"))
        return "";
    return p.substring(p.lastIndexOf("/") + 1);
    }

@Override
public boolean exists() throws IOException, PermissionDeniedException {
    if (known_exists != null)
        return known_exists.booleanValue();
    SSHSynergyFileFactory.OpState l = SSHSynergyFileFactory.op();
    if (l != null) {
        // mkdir_probed lives on the shared operation state, so only the first exists() call in a
        // MAKE_DIRECTORY operation, on any file, returns false; later calls fall through to the
        // stat.
        if (l.op == SftpSubsystemOperation.MAKE_DIRECTORY && !l.mkdir_probed) {
            // The first probe during MAKE_DIRECTORY reports the path as missing.
            l.mkdir_probed = true;
            return false;
            }
        // Other operations leave the existence checks to the core.
        if (l.op == SftpSubsystemOperation.OPEN_FILE)
            return (item() != null);
        if (l.op == SftpSubsystemOperation.OPEN_DIRECTORY || l.op == SftpSubsystemOperation.REMOVE_DIRECTORY)
            return true;
        if (l.op == SftpSubsystemOperation.REMOVE_FILE)
            return true;
        if (l.op == SftpSubsystemOperation.RENAME_FILE)
            return !rename_target;
        }
    return (item() != null);
    }

@Override
public List<AbstractFile> getChildren() throws IOException, PermissionDeniedException {
    List<AbstractFile> list = new ArrayList<AbstractFile>();
    // During REMOVE_DIRECTORY an empty list is returned without opening the directory.
    if (SSHSynergyFileFactory.inOp(SftpSubsystemOperation.REMOVE_DIRECTORY))
        return list;
    try {
        byte[] h = factory.core.openDirectory(path);
        try {
            // Batches are read until the core throws EOFException; a null batch adds nothing and
            // the loop goes on.
            while (true) {
                SftpFile[] files = null;
                try {
                    files = factory.core.readDirectory(h);
                } catch (EOFException e) {
                    break;
                    }
                for (int x = 0; (files != null && x < files.length); x++) {
                    String child = files[x].getFilename();
                    list.add(new SSHSynergyFile(factory, join(path, child), child, files[x].getAttributes()));
                    }
                }
        } finally {
            try {
                // The handle is closed in all cases, and a failure while closing is ignored so it
                // cannot replace the listing's result or exception.
                factory.core.closeFile(h);
            } catch (Throwable e) {
                }
            }
    } catch (InvalidHandleException e) {
        // A message containing "No such item" becomes FileNotFoundException; any other message
        // becomes a plain IOException with the same text.
        String msg = (e.getMessage() == null ? "" : e.getMessage());
        if (msg.indexOf("No such item") >= 0)
            throw new FileNotFoundException(msg);
        throw new IOException(msg);
    } catch (Throwable t) {
        SSHSynergyTypes.rethrow(t);
        }
    return list;
    }

@Override
public String getAbsolutePath() throws IOException, PermissionDeniedException {
    try {
        return factory.core.getRealPath(path);
    } catch (Throwable t) {
        // Unlike getCanonicalPath, any failure here falls back to the unresolved path instead of
        // throwing.
        return path;
        }
    }

@Override
public AbstractFile getParentFile() throws IOException, PermissionDeniedException {
    return new SSHSynergyFile(factory, parent(path), false);
    }

@Override
public boolean isDirectory() throws IOException, PermissionDeniedException {
    SSHSynergyFileFactory.OpState l = SSHSynergyFileFactory.op();
    if (l != null) {
        // Fixed answers while an operation is in progress: true for OPEN_DIRECTORY and
        // REMOVE_DIRECTORY, false for REMOVE_FILE and OPEN_FILE; otherwise the listing attributes
        // are used, then the stat.
        if (l.op == SftpSubsystemOperation.OPEN_DIRECTORY || l.op == SftpSubsystemOperation.REMOVE_DIRECTORY)
            return true;
        if (l.op == SftpSubsystemOperation.REMOVE_FILE)
            return false;
        if (l.op == SftpSubsystemOperation.OPEN_FILE) {
            return false;
            }
        }
    if (attrs != null)
        return attrs.isDirectory();
    return isDir(item());
    }

@Override
public boolean isFile() throws IOException, PermissionDeniedException {
    // Unlike isDirectory, this does not consult the operation state.
    if (attrs != null)
        return attrs.isFile();
    Properties it = item();
    return (it != null && !isDir(it));
    }

@Override
public boolean isHidden() throws IOException, PermissionDeniedException {
    // Fixed answers, here and in isReadable and isWritable; no core call is made.
    return false;
    }

@Override
public boolean isReadable() throws IOException, PermissionDeniedException {
    return true;
    }

@Override
public boolean isWritable() throws IOException, PermissionDeniedException {
    return true;
    }

@Override
public boolean createFolder() throws PermissionDeniedException, IOException {
    // An existing item answers false unless sftp_mkdir_exist_silent is set;
    // the core's "%MKD-exists%" answer also ends in false.
    try {
        // With sftp_mkdir_exist_silent set, an existing item does not short-circuit, and the
        // core's makeDirectory is still called.
        if (!ServerStatus.BG("sftp_mkdir_exist_silent") && item() != null)
            return false;
        boolean ok = false;
        try {
            ok = factory.core.makeDirectory(path, null);
        } catch (IOException e) {
            if (!"%MKD-exists%".equals(e.getMessage()))
                throw e;
            }
        // The caches are cleared after the attempt, so the next query stats the path again.
        item = null;
        item_checked = false;
        attrs = null;
        if (ok)
            known_exists = Boolean.TRUE;
        return ok;
    } catch (Throwable t) {
        SSHSynergyTypes.rethrow(t);
        }
    return false;
    }

@Override
public boolean delete(boolean recursive) throws IOException, PermissionDeniedException {
    try {
        // isDirectory gives a fixed answer during REMOVE_DIRECTORY or REMOVE_FILE, so the core
        // call chosen here follows the operation rather than a stat.
        if (isDirectory())
            factory.core.removeDirectory(path);
        else
            factory.core.removeFile(path);
        return true;
    } catch (Throwable t) {
        SSHSynergyTypes.rethrow(t);
        }
    return false;
    }

@Override
public SftpFileAttributes getAttributes() throws FileNotFoundException, IOException, PermissionDeniedException {
    // Listing attributes are reused only while no handle is open; with a handle open, attributes
    // always come fresh from the core.
    if (attrs != null && open_handle == null)
        return attrs;
    // A missing item is reported as FileNotFoundException rather than null.
    try {
        SftpFileAttributes r = null;
        if (open_handle != null)
            r = factory.core.getFileAttributes(open_handle);
        else if (SSHSynergyFileFactory.inOp(SftpSubsystemOperation.RESOLVE_PATH) && item() == null && new SSHSynergyFile(factory, parent(path), false).item() != null)
            // REALPATH of a name not made yet in a folder that is there answers its path: a
            // recursive upload asks it before it makes the folder
            r = SftpFileAttributes.SftpFileAttributesBuilder.ofType(SftpFileAttributes.SSH_FILEXFER_TYPE_UNKNOWN, "UTF-8").build();
        else
            r = attrs = factory.core.getFileAttributes(path);
        if (r == null)
            throw new FileNotFoundException(path);
        return r;
    } catch (Throwable t) {
        // rethrowNotFound maps core failures, including the FileNotFoundException thrown above.
        SSHSynergyTypes.rethrowNotFound(t);
        }
    return null;
    }

@Override
public void refresh() {
    item = null;
    item_checked = false;
    attrs = null;
    known_exists = null;
    }

@Override
public long lastModified() throws IOException, PermissionDeniedException {
    // Goes through getAttributes, so a missing path surfaces as FileNotFoundException.
    return (getAttributes().lastModifiedTime().toMillis());
    }

@Override
public long length() throws IOException, PermissionDeniedException {
    // An open file reports its own current length.
    if (open_file != null)
        return open_file.length();
    return (getAttributes().size().longValue());
    }

@Override
public void setAttributes(SftpFileAttributes attributes) throws IOException {
    // Null attributes are ignored.
    if (attributes == null)
        return;
    // Attributes are not applied while a directory is being created.
    if (SSHSynergyFileFactory.inOp(SftpSubsystemOperation.MAKE_DIRECTORY))
        return;
    try {
        if (open_handle != null)
            factory.core.setFileAttributes(open_handle, attributes);
        else
            factory.core.setFileAttributes(path, attributes);
        // The cached attributes are dropped so the next getAttributes call fetches the new values.
        attrs = null;
    } catch (IOException e) {
        throw e;
    } catch (Throwable t) {
        // A failure that is not an IOException is wrapped in one, using its message or, if that is
        // null, its toString().
        throw new IOException((t.getMessage() == null ? t.toString() : t.getMessage()), t);
        }
    }

@Override
public String getCanonicalPath() throws IOException, PermissionDeniedException {
    try {
        return factory.core.getRealPath(path);
    } catch (Throwable t) {
        SSHSynergyTypes.rethrowNotFound(t);
        }
    return null;
    }

@Override
public boolean supportsRandomAccess() {
    return false;
    }

@Override
public OpenFile open(UnsignedInteger32 flags, Optional<UnsignedInteger32> accessFlags, byte[] handle) throws IOException, PermissionDeniedException {
    try {
        // The core opens the path with the client's unmodified flags; the framework's handle is
        // passed to SSHSynergyOpenFile together with the core handle.
        byte[] core_handle = factory.core.openFile(path, flags, null);
        // The flags handed to the framework have bit 0x04 cleared.
        UnsignedInteger32 synergy_flags = new UnsignedInteger32(flags.longValue() & ~4L);
        OpenFile open_file = new SSHSynergyOpenFile(
            this, core_handle, synergy_flags, handle, 0L);
        return open_file;
    } catch (Throwable t) {
        SSHSynergyTypes.rethrow(t);
        }
    return null;
    }

@Override
public AbstractFile resolveFile(String child) throws IOException, PermissionDeniedException {
    // No existence check is made; the child is only joined onto this path.
    return new SSHSynergyFile(factory, join(path, child), false);
    }

@Override
public AbstractFileFactory<? extends AbstractFile> getFileFactory() {
    return factory;
    }

@Override
public void moveTo(AbstractFile target) throws IOException, PermissionDeniedException {
    // Only targets of this class are accepted, because the core renames from one path string to
    // another.
    if (!(target instanceof SSHSynergyFile))
        throw new IOException("Cannot rename to " + target);
    try {
        factory.core.renameFile(path, ((SSHSynergyFile)target).path);
    } catch (Throwable t) {
        SSHSynergyTypes.rethrow(t);
        }
    }

@Override
public void symlinkFrom(String target) throws IOException, PermissionDeniedException {
    try {
        // The link is created at this file's path and points to target.
        factory.core.createSymbolicLink(target, path);
    } catch (Throwable t) {
        // The exception message may be null; fall back to a fixed text.
        SSHSynergyTypes.throwUnchecked(new UnsupportedFileOperationException(t.getMessage() == null ? "Symbolic links are not supported by the Virtual File System" : t.getMessage()));
        }
    }

@Override
public void linkFrom(String target) throws IOException, PermissionDeniedException {
    // Hard links are handled like symbolic links.
    symlinkFrom(target);
    }

@Override
public String readSymbolicLink() throws IOException, PermissionDeniedException {
    // The core is consulted, but reading links is always reported as unsupported.
    try {
        factory.core.readSymbolicLink(path);
    } catch (Throwable t) {
        throw new UnsupportedOperationException(t.getMessage());
        }
    throw new UnsupportedOperationException("Symbolic links are not supported by the Virtual File System");
    }

// Transfers go through open(); the stream and random-access methods are not supported.
@Override
public InputStream getInputStream() throws IOException, PermissionDeniedException {
    throw new IOException("Not supported");
    }

@Override
public OutputStream getOutputStream() throws IOException, PermissionDeniedException {
    throw new IOException("Not supported");
    }

@Override
public OutputStream getOutputStream(boolean append) throws IOException, PermissionDeniedException {
    throw new IOException("Not supported");
    }

@Override
public AbstractFileRandomAccess openFile(boolean writeAccess) throws IOException, PermissionDeniedException {
    throw new IOException("Not supported");
    }

// The served library asks for these before open(); the core makes and empties the file when it
// opens it with the client's flags.
@Override
public boolean createNewFile() throws PermissionDeniedException, IOException {
    return true;
    }

@Override
public void truncate() throws PermissionDeniedException, IOException {
    }

@Override
public String toString() {
    // The raw path, unresolved by the core.
    return path;
    }
}
