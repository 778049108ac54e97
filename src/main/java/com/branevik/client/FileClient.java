package com.branevik.client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * The client for file:// urls: the paths it is given are the local paths themselves. With
 * memCache on, folder listings are kept in dirCachePerm until something in the folder changes.
 */
public class FileClient extends GenericClient {
	public static boolean memCache = false;
	public static Properties dirCachePerm = new Properties();

	public FileClient(String url, String header, Vector log) {
		super(header, log);
		this.url = url;
		config.put("protocol", "FILE");
	}

	File file(String path) {
		return new File_U(new VRL("file:" + (path.startsWith("/") ? "" : "/") + path).getPath());
	}

	static String folderOf(File f) {
		String p = f.getAbsoluteFile().getParent();
		return p == null ? "" : p.replace('\\', '/');
	}

	static void changed(File f) {
		if (memCache) {
			dirCachePerm.remove(folderOf(f));
			dirCachePerm.remove(f.getAbsolutePath().replace('\\', '/'));
		}
	}

	public String login2(String username, String password, String clientid) throws Exception {
		return "Success";
	}

	public Properties stat(String path) throws Exception {
		File f = file(path);
		if (!f.exists() && !Files.isSymbolicLink(f.toPath()))
			return null;
		return stat(f);
	}

	Properties stat(File f) throws IOException {
		Properties p = new Properties();
		boolean dir = f.isDirectory();
		String path = f.getAbsolutePath().replace('\\', '/');
		if (!path.startsWith("/"))
			path = "/" + path;
		p.put("name", f.getName().equals("") ? path : f.getName());
		p.put("type", dir ? "DIR" : "FILE");
		p.put("size", "" + (dir ? 1 : f.length()));
		p.put("url", "file:/" + path + (dir && !path.endsWith("/") ? "/" : ""));
		p.put("link", Files.isSymbolicLink(f.toPath()) ? "true" : "false");
		p.put("num_items", "1");
		p.put("protocol", "file");
		p.put("root_dir", Common.all_but_last(path + (dir ? "/" : "")));
		String perms = dir ? "drwxrwxrwx" : "-rwxrwxrwx";
		p.put("owner", "user");
		p.put("group", "group");
		try {
			PosixFileAttributes a = Files.readAttributes(f.toPath(), PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
			perms = (dir ? "d" : "-") + java.nio.file.attribute.PosixFilePermissions.toString(a.permissions());
			p.put("owner", a.owner().getName());
			p.put("group", a.group().getName());
		} catch (Exception e) {
			// No POSIX attributes here: the fixed ones above stay.
		}
		p.put("permissions", perms);
		setFileDateInfo(p, new Date(f.lastModified()));
		return p;
	}

	public Vector list(String path, Vector list) throws Exception {
		if (list == null)
			list = new Vector();
		File dir = file(path);
		String key = dir.getAbsolutePath().replace('\\', '/');
		if (memCache && dirCachePerm.get(key) instanceof Vector) {
			list.addAll((Vector) dirCachePerm.get(key));
			return list;
		}
		File[] files = File_S.listFiles2(dir);
		Vector found = new Vector();
		for (int x = 0; x < files.length; x++) {
			try {
				found.addElement(stat(files[x]));
			} catch (IOException e) {
				log("~" + files[x] + ":" + e);
			}
		}
		if (memCache)
			dirCachePerm.put(key, found);
		list.addAll(found);
		return list;
	}

	protected InputStream download3(String path, long startPos, long endPos, boolean binary) throws Exception {
		File f = file(path);
		if (!f.isFile())
			throw new FileNotFoundException("Item not found:" + path);
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		if (startPos > 0)
			raf.seek(startPos);
		InputStream fin = Channels.newInputStream(raf.getChannel());
		if (endPos > 0)
			fin = getLimitedInputStream(fin, startPos, endPos);
		return fin;
	}

	protected OutputStream upload3(String path, long startPos, boolean truncate, boolean binary) throws Exception {
		File f = file(path);
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		if (startPos < 0)
			startPos = 0;
		if (truncate)
			raf.setLength(startPos);
		raf.seek(startPos);
		changed(f);
		return closing(Channels.newOutputStream(raf.getChannel()), () -> changed(f));
	}

	/** A folder goes only when empty, unless file_recurse_delete is set. */
	public boolean delete(String path) throws Exception {
		File f = file(path);
		changed(f);
		if (f.isDirectory() && getConfig("file_recurse_delete", "false").equals("true"))
			return deleteTree(f);
		return f.delete();
	}

	static boolean deleteTree(File f) {
		// A link to a folder is deleted itself, never followed.
		if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
			File[] files = f.listFiles();
			for (int x = 0; files != null && x < files.length; x++)
				deleteTree(files[x]);
		}
		return f.delete();
	}

	public boolean makedir(String path) throws Exception {
		File f = file(path);
		changed(f);
		return f.mkdir();
	}

	public boolean makedirs(String path) throws Exception {
		File f = file(path);
		changed(f);
		return f.mkdirs() || f.isDirectory();
	}

	public boolean rename(String from, String to, boolean overwrite) throws Exception {
		File f1 = file(from);
		File f2 = file(to);
		if (!f1.exists() || (f2.exists() && !overwrite))
			return false;
		changed(f1);
		changed(f2);
		if (overwrite)
			Files.move(f1.toPath(), f2.toPath(), StandardCopyOption.REPLACE_EXISTING);
		else
			Files.move(f1.toPath(), f2.toPath());
		return true;
	}

	public boolean mdtm(String path, long modified) throws Exception {
		File f = file(path);
		changed(f);
		return f.setLastModified(modified);
	}

	/** Sets the permissions of a path from an octal mode such as 755. */
	public boolean setMod(String path, String mode, String owner) throws Exception {
		int m = Integer.parseInt(mode.trim(), 8);
		PosixFilePermission[] all = { PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ, PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ, PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ };
		Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
		for (int x = 0; x < all.length; x++)
			if ((m & (1 << x)) != 0)
				perms.add(all[x]);
		File f = file(path);
		changed(f);
		Files.setPosixFilePermissions(f.toPath(), perms);
		return true;
	}
}
