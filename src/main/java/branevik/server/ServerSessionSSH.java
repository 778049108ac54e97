package branevik.server;

import branevik.handlers.Common;
import branevik.handlers.SessionCrush;
import branevik.server.ssh.SshConn;

import com.branevik.client.GenericClient;
import com.branevik.client.VRL;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.sftp.InvalidHandleException;
import com.sshtools.common.sftp.PosixPermissions;
import com.sshtools.common.sftp.SftpFile;
import com.sshtools.common.sftp.SftpFileAttributes;
import com.sshtools.common.util.UnsignedInteger32;
import com.sshtools.common.util.UnsignedInteger64;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * The VFS side of an SSH connection's file work: one for each SFTP channel and scp command, on the
 * session its login made. Paths are the client's, "/" being the user's root_dir; files and folders
 * are opened under handles, and a file is read and written through the session's RETR and STOR
 * handlers from the offsets the client asks for (reopened where it asks for another).
 */
public class ServerSessionSSH {
	/** The session of each SSH connection, by the connection's id. */
	public static Properties sessionLookup = new Properties();
	static long handle_number = 0;

	static final int OPEN_WRITE = 2;
	static final int OPEN_APPEND = 4;
	static final int OPEN_CREATE = 8;
	static final int OPEN_TRUNCATE = 0x10;
	static final int OPEN_EXCLUSIVE = 0x20;

	SessionCrush thisSession = null;
	/** What is open, by handle. */
	Properties handles = new Properties();

	/** An open file or folder. */
	static class Open {
		String path = "";
		Vector listing = null;
		boolean listed = false;
		boolean write = false;
		boolean append = false;
		long size = 0;
		long pos = 0;
		InputStream in = null;
		RETR_handler retr = null;
		OutputStream out = null;
		STOR_handler stor = null;

		Open(String path) {
			this.path = path;
		}
	}

	/** Works for the logged in session of the connection, for SFTP or scp. */
	public void init(SshConn conn, String protocol) throws IOException {
		thisSession = (SessionCrush) sessionLookup.get(conn.getUUID());
		if (thisSession == null || !thisSession.uiBG("user_logged_in"))
			throw new IOException("Not logged in.");
	}

	/** An SFTP operation starts. */
	public void Tin() {
		thisSession.active();
	}

	/** An SFTP operation ended. */
	public void Tout() {
		thisSession.active();
	}

	// ---- paths ----

	String root() {
		return thisSession.SG("root_dir").equals("") ? "/" : thisSession.SG("root_dir");
	}

	/** The VFS path of a path the client gives: under the user's root, a relative one from his current folder. */
	String vfs(String path) {
		return thisSession.getStandardizedDir(path == null ? "" : path.replace('\\', '/'));
	}

	/** The path the client is shown for a VFS path. */
	String client(String vfs_path) {
		String root = root();
		String p = vfs_path;
		if (!root.equals("/") && (p + "/").toUpperCase().startsWith(root.toUpperCase()))
			p = "/" + (p.length() >= root.length() ? p.substring(root.length()) : "");
		while (p.length() > 1 && p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		return p;
	}

	public String getDefaultPath() {
		return "/";
	}

	public String getRealPath(String path) {
		return client(vfs(path));
	}

	// ---- items ----

	/** The VFS item at the client's path, or null. */
	public Properties statItem(String path) throws Exception {
		String p = vfs(path);
		Properties item = thisSession.uVFS.get_item(p);
		// a file just opened for writing is there for its client, though its upload has not made it yet;
		// the handles are copied, as other operations of the connection open and close them meanwhile
		for (Object o : item == null ? handles.values().toArray() : new Object[0])
			if (((Open) o).out != null && ((Open) o).path.equals(p)) {
				item = new Properties();
				item.put("size", "" + ((Open) o).pos);
				item.put("modified", "" + System.currentTimeMillis());
			}
		return item;
	}

	static boolean isDir(Properties item) {
		return item.getProperty("type", "").equalsIgnoreCase("DIR");
	}

	SftpFileAttributes attrs(Properties item) {
		boolean dir = isDir(item);
		return SftpFileAttributes.SftpFileAttributesBuilder.ofType(dir ? SftpFileAttributes.SSH_FILEXFER_TYPE_DIRECTORY : SftpFileAttributes.SSH_FILEXFER_TYPE_REGULAR, "UTF-8")
				.withSize(dir ? 0 : Long.parseLong(item.getProperty("size", "0")))
				.withLastModifiedTime(Long.parseLong(item.getProperty("modified", "0")))
				.withPermissions(PosixPermissions.PosixPermissionsBuilder.create().fromBitmask(dir ? 0755 : 0644).build())
				.build();
	}

	public SftpFileAttributes getFileAttributes(String path) throws Exception {
		Properties item = statItem(path);
		if (item == null)
			throw new FileNotFoundException(path + ": not found");
		return attrs(item);
	}

	public SftpFileAttributes getFileAttributes(byte[] handle) throws Exception {
		Open o = open(handle);
		if (o.out != null) {
			Properties item = new Properties();
			item.put("size", "" + o.pos);
			item.put("modified", "" + System.currentTimeMillis());
			return attrs(item);
		}
		return getFileAttributes(client(o.path));
	}

	/** The client's modification time of a path; its other attributes are not kept. */
	public void setFileAttributes(String path, SftpFileAttributes attributes) throws Exception {
		if (!attributes.hasLastModifiedTime())
			return;
		String p = vfs(path);
		Properties item = thisSession.uVFS.get_item(p);
		if (item == null)
			throw new FileNotFoundException(path + ": not found");
		if (item.get("vItem") == null || !thisSession.check_access_privs(p, "STOR", item))
			throw new PermissionDeniedException(path + ": bad permissions");
		GenericClient c = thisSession.uVFS.getClient(item);
		try {
			c.mdtm(new VRL(item.getProperty("url")).getPath(), attributes.lastModifiedTime().toMillis());
		} finally {
			c = thisSession.uVFS.releaseClient(c);
			thisSession.uVFS.reset();
		}
	}

	/** During an upload the time is set once it is written. */
	public void setFileAttributes(byte[] handle, SftpFileAttributes attributes) throws Exception {
		Open o = open(handle);
		if (o.stor != null && attributes.hasLastModifiedTime())
			o.stor.fileModifiedDate = attributes.lastModifiedTime().toMillis();
		else
			setFileAttributes(client(o.path), attributes);
	}

	public boolean makeDirectory(String path, SftpFileAttributes attrs) throws Exception {
		String result = thisSession.do_MKD(false, vfs(path));
		if (result.endsWith(": exists"))
			throw new IOException("%MKD-exists%");
		refused(result);
		return true;
	}

	public void removeDirectory(String path) throws Exception {
		refused(thisSession.do_RMD(vfs(path)));
	}

	public void removeFile(String path) throws Exception {
		refused(thisSession.do_DELE(false, vfs(path)));
	}

	public void renameFile(String oldpath, String newpath) throws Exception {
		String from = vfs(oldpath);
		refused(thisSession.do_RNFR(from));
		refused(thisSession.do_RNTO(false, from, vfs(newpath)));
	}

	public void createSymbolicLink(String link, String target) throws Exception {
		throw new IOException("Symbolic links are not supported by the Virtual File System");
	}

	public String readSymbolicLink(String path) throws Exception {
		throw new IOException("Symbolic links are not supported by the Virtual File System");
	}

	/** A command's answer ("" when done, else "550 path: why") as the exception the client is told. */
	static void refused(String result) throws Exception {
		if (result.equals(""))
			return;
		String why = result.length() > 4 && result.charAt(3) == ' ' ? result.substring(4) : result;
		if (why.endsWith(": not found"))
			throw new FileNotFoundException(why);
		if (why.endsWith(": bad permissions") || why.indexOf("not allowed") >= 0)
			throw new PermissionDeniedException(why);
		throw new IOException(why);
	}

	// ---- handles ----

	byte[] handle(Open o) throws Exception {
		String h;
		synchronized (ServerSessionSSH.class) {
			h = (++handle_number) + ":" + client(o.path);
		}
		handles.put(h, o);
		return h.getBytes("UTF8");
	}

	Open open(byte[] handle) throws Exception {
		Open o = (Open) handles.get(new String(handle, "UTF8"));
		if (o == null)
			throw new InvalidHandleException("The handle is not open.");
		return o;
	}

	public boolean isHandleOpen(byte[] handle) throws Exception {
		return handles.containsKey(new String(handle, "UTF8"));
	}

	public byte[] openDirectory(String path) throws Exception {
		String p = vfs(path);
		Properties item = thisSession.uVFS.get_item(p);
		if (item == null)
			throw new FileNotFoundException(path + ": not found");
		if (!isDir(item))
			throw new IOException(path + ": not a folder");
		if (!thisSession.check_access_privs(p, "LIST", item) && !(p + "/").equalsIgnoreCase(root()) && !p.equalsIgnoreCase(root()))
			throw new PermissionDeniedException(path + ": bad permissions");
		Vector items = thisSession.uVFS.getListing(new Vector(), p);
		Open o = new Open(p);
		o.listing = new Vector();
		for (int x = 0; x < items.size(); x++)
			if (LIST_handler.checkName((Properties) items.elementAt(x), thisSession, true, true))
				o.listing.addElement(items.elementAt(x));
		thisSession.add_log_formatted("LIST " + p, "DIR_LIST");
		return handle(o);
	}

	/** The whole listing at the first read, then the end. */
	public SftpFile[] readDirectory(byte[] handle) throws Exception {
		Open o = open(handle);
		if (o.listing == null)
			throw new InvalidHandleException("Not a folder's handle.");
		if (o.listed)
			throw new EOFException();
		o.listed = true;
		String dir = client(o.path);
		SftpFile[] files = new SftpFile[o.listing.size()];
		for (int x = 0; x < files.length; x++) {
			Properties item = (Properties) o.listing.elementAt(x);
			files[x] = new SftpFile((dir.endsWith("/") ? dir : dir + "/") + SessionCrush.listName(item), attrs(item));
		}
		return files;
	}

	/**
	 * Opens a file with the client's flags. A new file, or one opened to be emptied, is written at
	 * once; others are read or written from the first offset the client asks for.
	 */
	public byte[] openFile(String path, UnsignedInteger32 flags, SftpFileAttributes attrs) throws Exception {
		String p = vfs(path);
		Properties item = thisSession.uVFS.get_item(p);
		if (item != null && isDir(item))
			throw new IOException(path + ": is a folder");
		long f = flags.longValue();
		Open o = new Open(p);
		if ((f & OPEN_WRITE) != 0) {
			if (item == null && (f & OPEN_CREATE) == 0)
				throw new FileNotFoundException(path + ": not found");
			if (item != null && (f & OPEN_CREATE) != 0 && (f & OPEN_EXCLUSIVE) != 0)
				throw new IOException(path + ": exists");
			o.write = true;
			o.append = (f & OPEN_APPEND) != 0;
			o.size = item == null ? 0 : Long.parseLong(item.getProperty("size", "0"));
			if (item == null || (f & OPEN_TRUNCATE) != 0) {
				o.size = 0;
				openUpload(o, 0);
			}
		} else {
			if (item == null)
				throw new FileNotFoundException(path + ": not found");
			if (!thisSession.check_access_privs(p, "RETR", item) || !thisSession.filter_check("D", Common.last(p)))
				throw new PermissionDeniedException(path + ": bad permissions");
		}
		return handle(o);
	}

	public int readFile(byte[] handle, UnsignedInteger64 offset, byte[] buf, int off, int len) throws Exception {
		Open o = open(handle);
		if (len <= 0)
			return 0;
		long at = offset.longValue();
		if (o.in == null || at != o.pos) {
			closeDownload(o);
			Properties result = ServerSessionHTTP.getRetrInputStream(thisSession, o.path, at, null);
			o.in = (InputStream) result.get("in");
			o.retr = (RETR_handler) result.get("retr");
			o.pos = at;
		}
		int n = 0;
		while (n < len) {
			int read = o.in.read(buf, off + n, len - n);
			if (read < 0)
				break;
			n += read;
		}
		if (n == 0 && o.retr.inError)
			throw new IOException(o.retr.stop_message);
		o.pos += n;
		return n > 0 ? n : -1;
	}

	public void writeFile(byte[] handle, UnsignedInteger64 offset, byte[] data, int off, int len) throws Exception {
		Open o = open(handle);
		if (!o.write)
			throw new InvalidHandleException("The file was not opened for writing.");
		long at = !o.append ? offset.longValue() : o.out == null ? o.size : o.pos;
		if (o.out == null || at != o.pos) {
			closeUpload(o, null);
			openUpload(o, at);
		}
		o.out.write(data, off, len);
		o.pos += len;
	}

	void openUpload(Open o, long at) throws Exception {
		Properties result = ServerSessionHTTP.getStorOutputStream(thisSession, o.path, at, false, null, 0);
		o.out = (OutputStream) result.get("out");
		o.stor = (STOR_handler) result.get("stor");
		o.pos = at;
	}

	/** Ends the upload and waits for it to be written; with abort, it is stopped and that is logged. */
	void closeUpload(Open o, String abort) throws Exception {
		STOR_handler stor = o.stor;
		if (stor == null)
			return;
		o.stor = null;
		if (abort != null)
			stor.stopFromOutside(abort);
		try {
			o.out.close();
		} catch (IOException e) {
		}
		o.out = null;
		for (int x = 0; x < 3000 && stor.active2.getProperty("active", "").equals("true"); x++)
			Thread.sleep(100);
		String error = stor.inError ? stor.stop_message : "";
		stor.freeStor();
		if (abort != null)
			thisSession.add_log_formatted(abort, "STOR");
		else if (!error.equals(""))
			throw new IOException(error);
	}

	void closeDownload(Open o) {
		try {
			if (o.in != null)
				o.in.close();
		} catch (IOException e) {
		}
		o.in = null;
		o.retr = null;
	}

	public void closeFile(byte[] handle) throws Exception {
		closeFileMsg(handle, null);
	}

	/** Closes the handle; msg (when not null) says why a transfer was cut off. */
	public void closeFileMsg(byte[] handle, String msg) throws Exception {
		Open o = open(handle);
		handles.remove(new String(handle, "UTF8"));
		closeDownload(o);
		closeUpload(o, msg);
	}
}
