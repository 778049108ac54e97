/*
 * Presents a read-only file system that holds nothing but an empty root directory. Looking up any
 * name fails as missing, and listing returns nothing. Attributes exist only for the root. Every
 * change is refused with ReadOnlyFileSystemException. The only state is the construction time,
 * which the root reports as its timestamp.
 */
package branevik.server.nfs;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.ReadOnlyFileSystemException;
import java.util.ArrayList;
import java.util.List;

import net.velledex.server.vfs.NfsAttributeUpdate;
import net.velledex.server.vfs.NfsFile;
import net.velledex.server.vfs.NfsFileAttributes;
import net.velledex.server.vfs.NfsFileSystem;
import net.velledex.server.vfs.NfsFileType;

/**
 * A read-only file system holding nothing but an empty root directory. Every
 * change is refused, and every name other than the root is reported missing.
 */
public class NfsEmptyRoot implements NfsFileSystem {
	/**
	 * Taken once when the object is built, so the root's time stays fixed for the life of the
	 * object.
	 */
	private long started = System.currentTimeMillis();

	@Override
	public NfsFile root() {
		return NfsFile.Default.ROOT;
	}

	@Override
	public NfsFile lookup(NfsFile parent, String name) throws IOException {
		throw new NoSuchFileException(name);
	}

	@Override
	public NfsFile resolveId(String id) {
		// A null or empty id names the root; any other id gives null rather than an exception.
		return (id == null || id.equals("")) ? NfsFile.Default.ROOT : null;
	}

	@Override
	public List<NfsFile> list(NfsFile directory) {
		// A new list on each call, so a caller that changes it affects no later call.
		return new ArrayList<NfsFile>();
	}

	@Override
	public NfsFileAttributes attributes(NfsFile file) throws IOException {
		// Only the root has attributes; any other file is reported missing by its path.
		if (!file.isRoot())
			throw new NoSuchFileException(file.path());
		// Octal 0555 gives read and execute to owner, group and others, and write to none,
		// matching the read-only refusals below.
		return NfsFileAttributes.ofDirectory(started, 0555, "nobody", "nobody", 1L);
	}

	@Override
	public NfsFile parent(NfsFile file) {
		// The root is the only file and has no parent.
		return null;
	}

	@Override
	public NfsFile create(NfsFile parent, String name, NfsFileType type, NfsAttributeUpdate initial, String linkTarget) {
		throw new ReadOnlyFileSystemException();
	}

	@Override
	public void remove(NfsFile parent, String name) {
		throw new ReadOnlyFileSystemException();
	}

	@Override
	public void rename(NfsFile sourceDir, String sourceName, NfsFile targetDir, String targetName) {
		throw new ReadOnlyFileSystemException();
	}

	@Override
	public int read(NfsFile file, long offset, byte[] buffer, int bufferOffset, int length) throws IOException {
		// Nothing can be read, because the one existing file is a directory.
		throw new NoSuchFileException(file.path());
	}

	@Override
	public void write(NfsFile file, long offset, byte[] buffer, int bufferOffset, int length) {
		throw new ReadOnlyFileSystemException();
	}

	@Override
	public void truncate(NfsFile file, long size) {
		throw new ReadOnlyFileSystemException();
	}

	@Override
	public void setAttributes(NfsFile file, NfsAttributeUpdate update) {
		throw new ReadOnlyFileSystemException();
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public void close() {
	}

	@Override
	public String toString() {
		return "NfsEmptyRoot";
	}
}
