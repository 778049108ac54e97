package branevik.server.smb;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;

import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import net.garnolia.server.share.SmbFileSystem;
import net.garnolia.server.share.SmbNodeInfo;
import net.garnolia.server.share.SmbOpenFile;
import net.garnolia.server.share.SmbOpenRequest;
import net.garnolia.server.share.SmbVolumeInfo;

/**
 * The share's tree: the logged-in session's VFS below its root_dir. Changes go through the session's
 * commands (MKD, DELE, RMD, RNFR/RNTO) so that its privileges and logs apply; data goes through the VFS
 * item's client, a download from the read offset and an upload from the write offset.
 */
public class CrushSmbFileSystem implements SmbFileSystem {
	final SessionCrush session;
	final String shareName;
	final boolean readOnly;

	public CrushSmbFileSystem(SessionCrush session, String shareName, boolean readOnly) {
		this.session = session;
		this.shareName = shareName;
		this.readOnly = readOnly;
	}

	/** The VFS path of a share path (backslashes), kept below the session's root_dir. */
	String vfsPath(String path, boolean dir) throws IOException {
		String root = session.SG("root_dir");
		if (root == null || root.equals("")) root = "/";
		if (!root.endsWith("/")) root += "/";
		String p = path == null ? "" : path.replace('\\', '/');
		while (p.startsWith("/")) p = p.substring(1);
		String vfs = Common.dots(root + p);
		if ((dir || p.equals("")) && !vfs.endsWith("/")) vfs += "/";
		if (!vfs.toUpperCase().startsWith(root.toUpperCase())) throw new AccessDeniedException(path);
		return vfs;
	}

	Properties item(String path) throws IOException {
		try {
			synchronized (session) {
				return session.uVFS.get_item(vfsPath(path, false));
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	static boolean isDir(Properties item) {
		return item.getProperty("type", "FILE").equalsIgnoreCase("DIR");
	}

	static SmbNodeInfo info(String name, Properties item) {
		boolean dir = isDir(item);
		long size = dir ? 0 : Long.parseLong(item.getProperty("size", "0"));
		long modified = Long.parseLong(item.getProperty("modified", "0"));
		return new SmbNodeInfo(name, size, (size + 4095) / 4096 * 4096, dir ? SmbNodeInfo.DIRECTORY : 0x80, modified, modified, modified, modified,
				item.getProperty("url", name).hashCode() & 0x7FFFFFFFL);
	}

	static String lastName(String path) {
		String p = path.replace('\\', '/');
		return p.indexOf('/') >= 0 ? p.substring(p.lastIndexOf('/') + 1) : p;
	}

	void refuse(String err, String path) throws IOException {
		if (err.equals("")) return;
		Log.log("SMB_SERVER", 1, "SMB " + path + ": " + err);
		if (err.contains("not found")) throw new NoSuchFileException(path);
		if (err.contains("exists")) throw new FileAlreadyExistsException(path);
		if (err.contains("not_empty")) throw new DirectoryNotEmptyException(path);
		throw new AccessDeniedException(path, null, err);
	}

	void writable(String path) throws IOException {
		if (readOnly) throw new AccessDeniedException(path, null, "the share is read-only");
	}

	@Override
	public SmbNodeInfo stat(String path) throws IOException {
		Properties item = item(path);
		return item == null ? null : info(path.equals("") ? shareName : lastName(path), item);
	}

	@Override
	public List<SmbNodeInfo> list(String path, String pattern) throws IOException {
		ArrayList<SmbNodeInfo> out = new ArrayList<SmbNodeInfo>();
		Vector listing = new Vector();
		try {
			synchronized (session) {
				String vfs = vfsPath(path, true);
				if (!session.check_access_privs(vfs, "LIST")) throw new AccessDeniedException(path);
				session.uVFS.getListing(listing, vfs);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
		for (int x = 0; x < listing.size(); x++) {
			Properties p = (Properties) listing.elementAt(x);
			String name = p.getProperty("name", "");
			if (!name.equals("") && SmbFileSystem.matches(name, pattern)) out.add(info(name, p));
		}
		return out;
	}

	@Override
	public SmbOpenFile open(SmbOpenRequest r) throws IOException {
		String path = r.path();
		Properties item = item(path);
		if (item != null && r.mustCreate()) throw new FileAlreadyExistsException(path);
		if (item == null && !r.createsIfMissing()) throw new NoSuchFileException(path);
		if (item == null && r.wantsDirectory()) {
			mkdir(path);
			item = item(path);
		}
		if (item != null && isDir(item)) return new Open(path, true);
		try {
			synchronized (session) {
				String vfs = vfsPath(path, false);
				if (r.wantsRead() && !session.check_access_privs(vfs, "RETR", item)) throw new AccessDeniedException(path);
				if (item == null || r.truncates() || r.wantsWrite()) {
					writable(path);
					if (!session.check_access_privs(vfs, "STOR", item)) throw new AccessDeniedException(path);
				}
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
		Open o = new Open(path, false);
		if (item == null || r.truncates()) o.truncate();
		return o;
	}

	@Override
	public void mkdir(String path) throws IOException {
		writable(path);
		try {
			synchronized (session) {
				refuse(session.do_MKD(false, vfsPath(path, true)), path);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public void delete(String path, boolean directory) throws IOException {
		writable(path);
		try {
			synchronized (session) {
				if (directory) {
					Vector inside = new Vector();
					session.uVFS.getListing(inside, vfsPath(path, true));
					if (inside.size() > 0) throw new DirectoryNotEmptyException(path);
				}
				refuse(directory ? session.do_RMD(vfsPath(path, true)) : session.do_DELE(false, vfsPath(path, false)), path);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public void rename(String from, String to, boolean replaceExisting) throws IOException {
		writable(from);
		try {
			synchronized (session) {
				String f = vfsPath(from, false), t = vfsPath(to, false);
				refuse(session.do_RNFR(f), from);
				refuse(session.do_RNTO(replaceExisting, f, t), to);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public SmbVolumeInfo volumeInfo() throws IOException {
		// the disk of the user's root folder (or of the first folder in it on this machine), and his quota where one is set
		long total = 1L << 40, free = 1L << 39;
		try {
			synchronized (session) {
				String root = vfsPath("", true);
				Vector items = new Vector();
				items.addElement(session.uVFS.get_item(root));
				session.uVFS.getListing(items, root);
				for (int x = 0; x < items.size(); x++) {
					String url = items.elementAt(x) == null ? "" : ((Properties) items.elementAt(x)).getProperty("url", "");
					if (!url.toLowerCase().startsWith("file:")) continue;
					java.io.File disk = new java.io.File(new VRL(url).getPath());
					total = disk.getTotalSpace();
					free = disk.getUsableSpace();
					break;
				}
				long left = session.get_quota(root);
				if (left != -12345L) {
					total = session.get_total_quota(root) * 1024;
					free = Math.max(0, left * 1024);
				}
			}
		} catch (Exception e) {
			Log.log("SMB_SERVER", 1, e);
		}
		return new SmbVolumeInfo(shareName, shareName.hashCode() & 0xFFFFFFFFL, "NTFS", total, free, 4096, false);
	}

	@Override
	public void close() {
	}

	/** An open file or folder: one download or upload stream at a time, kept while the offsets follow on; the engine serves
	 * a client's READs and WRITEs at once, so each takes its turn with the stream and starts it again at its own offset. */
	final class Open implements SmbOpenFile {
		String path;
		final boolean dir;
		boolean deleteOnClose;
		GenericClient client;
		InputStream in;
		long inPos;
		OutputStream out;
		long outPos;
		// this open file's upload and download: their bytes and start, recorded at its close
		long upBytes, upStart, downBytes, downStart;

		Open(String path, boolean dir) {
			this.path = path;
			this.dir = dir;
		}

		public String path() {
			return path;
		}

		public boolean isDirectory() {
			return dir;
		}

		public SmbNodeInfo info() throws IOException {
			flush();
			SmbNodeInfo i = stat(path);
			if (i == null) throw new NoSuchFileException(path);
			return i;
		}

		/** The item's client and its backend path. */
		synchronized String url() throws IOException {
			try {
				synchronized (session) {
					String vfs = vfsPath(path, false);
					Properties item = session.uVFS.get_item(vfs);
					if (item == null) item = session.uVFS.get_item_parent(vfs);
					if (item == null) throw new NoSuchFileException(path);
					if (client == null) client = session.uVFS.getClient(item);
					return new VRL(item.getProperty("url")).getPath();
				}
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e.getMessage(), e);
			}
		}

		synchronized void truncate() throws IOException {
			closeStreams();
			try {
				String u = url();
				client.upload(u, 0, true, true).close();
				session.uVFS.reset();
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e.getMessage(), e);
			}
		}

		synchronized void closeStreams() throws IOException {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} finally {
				if (out != null) session.uVFS.reset();
				in = null;
				out = null;
			}
		}

		public synchronized int read(long offset, byte[] dest, int destOffset, int length) throws IOException {
			if (out != null) closeStreams();
			if (in == null || inPos != offset) {
				if (in != null) in.close();
				try {
					String u = url();
					in = client.download(u, offset, -1, true);
					inPos = offset;
				} catch (IOException e) {
					throw e;
				} catch (Exception e) {
					throw new IOException(e.getMessage(), e);
				}
			}
			int n = 0;
			while (n < length) {
				int got = in.read(dest, destOffset + n, length - n);
				if (got < 0) break;
				n += got;
			}
			inPos += n;
			downBytes += n;
			if (n > 0 && downStart == 0) downStart = System.currentTimeMillis();
			return n == 0 && length > 0 ? -1 : n;
		}

		public synchronized int write(long offset, byte[] src, int srcOffset, int length) throws IOException {
			if (in != null) closeStreams();
			if (out == null || outPos != offset) {
				if (out != null) closeStreams();
				try {
					String u = url();
					out = client.upload(u, offset, false, true);
					outPos = offset;
				} catch (IOException e) {
					throw e;
				} catch (Exception e) {
					throw new IOException(e.getMessage(), e);
				}
			}
			out.write(src, srcOffset, length);
			outPos += length;
			upBytes += length;
			if (upStart == 0) upStart = System.currentTimeMillis();
			return length;
		}

		public synchronized void setEndOfFile(long endOfFile) throws IOException {
			SmbNodeInfo i = info();
			if (endOfFile == 0) truncate();
			else if (endOfFile > i.size()) write(endOfFile - 1, new byte[1], 0, 1);
			else if (endOfFile < i.size()) throw new AccessDeniedException(path, null, "a file can only be emptied or lengthened here");
		}

		public synchronized void setTimes(long creation, long lastWrite, long lastAccess) throws IOException {
			if (lastWrite <= 0 || dir) return;
			flush();
			try {
				// url() sets client when it is not set yet, so it runs before client is read.
				String u = url();
				client.mdtm(u, lastWrite);
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e.getMessage(), e);
			}
		}

		public void setAttributes(int fileAttributes) {
		}

		public void setDeleteOnClose(boolean deleteOnClose) throws IOException {
			if (deleteOnClose) {
				writable(path);
				try {
					synchronized (session) {
						if (!session.check_access_privs(vfsPath(path, dir), dir ? "RMD" : "DELE", item(path))) throw new AccessDeniedException(path);
					}
				} catch (IOException e) {
					throw e;
				} catch (Exception e) {
					throw new IOException(e.getMessage(), e);
				}
			}
			this.deleteOnClose = deleteOnClose;
		}

		public boolean deletesOnClose() {
			return true;
		}

		public synchronized void flush() throws IOException {
			if (out != null) closeStreams();
		}

		public List<SmbNodeInfo> list(String pattern) throws IOException {
			return CrushSmbFileSystem.this.list(path, pattern);
		}

		public synchronized void close() {
			try {
				closeStreams();
				ended();
				if (deleteOnClose) delete(path, dir);
			} catch (IOException e) {
				Log.log("SMB_SERVER", 1, e);
			} finally {
				if (client != null) client = session.uVFS.releaseClient(client);
			}
		}

		/** Each transfer of this open file, as the activity store and the user's events take it. */
		void ended() throws IOException {
			Properties item = item(path);
			String vfs = vfsPath(path, false), url = item == null ? "" : item.getProperty("url", "");
			synchronized (session) {
				if (upStart > 0) session.transferEnded("UPLOAD", vfs, url, upBytes, upStart, null);
				if (downStart > 0) session.transferEnded("DOWNLOAD", vfs, url, downBytes, downStart, null);
			}
			upStart = downStart = upBytes = downBytes = 0;
		}

		public synchronized void renamed(String newPath) {
			try {
				closeStreams();
			} catch (IOException e) {
				Log.log("SMB_SERVER", 1, e);
			}
			if (client != null) client = session.uVFS.releaseClient(client);
			path = newPath;
		}
	}
}
