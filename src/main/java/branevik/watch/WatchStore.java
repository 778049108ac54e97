package branevik.watch;

import com.branevik.client.Common;
import com.branevik.client.File_S;

import branevik.handlers.ConfigFolder;

import java.nio.file.Files;

/** Local storage for the watcher's state, as XML files in its own folder.
 *
 *  Written through a .tmp file and a rename, so that a crash while writing
 *  does not leave a half-written XML file in place of the old one. */
public class WatchStore
{
	// When set (the outside watcher sets its own folder), used instead of the
	// server's aiwatch folder.
	static String test_folder = null;

	/** The watcher's own directory, created on first use. */
	public static String folder()
	{
		// The store file names are appended straight onto this path, hence the trailing slash.
		String f = test_folder != null ? test_folder : ConfigFolder.path() + "aiwatch/";
		if (!f.endsWith("/")) f += "/";
		// Called on every access, so a deleted folder is created again.
		new File_S(f).mkdirs();
		return f;
	}

	/** Read a store file back as the object Common.getXMLString wrote, or null
	 *  when it was never written, is empty or cannot be read. */
	public static Object read(String name)
	{
		try
		{
			File_S f = new File_S(folder() + name);
			// An empty file is treated as never written.
			if (!f.exists() || f.length() == 0) return null;
			return Common.readXMLObject(f);
		}
		catch (Throwable t)
		{
			Watch.log(0, "could not read " + name + ": " + t);
			return null;
		}
	}

	/** Write a store file atomically, in Common's own XML form. */
	public synchronized static void write(String name, Object o, String rootTag)
	{
		try
		{
			String tmp = folder() + name + ".tmp";
			Files.write(new File_S(tmp).toPath(), Common.getXMLString(o, rootTag, true).getBytes("UTF8"));
			File_S t = new File_S(tmp);
			File_S f = new File_S(folder() + name);
			// Where a rename cannot replace an existing file, the old file is deleted and the
			// rename retried. Failures are logged, not thrown.
			if (!t.renameTo(f))
			{
				f.delete();
				if (!t.renameTo(f)) throw new Exception("rename failed");
			}
		}
		catch (Throwable t)
		{
			Watch.log(0, "could not write " + name + ": " + t);
		}
	}

	/** Seal a secret for storage with Common.encryptDecrypt; "" on failure. */
	static String seal(String s)
	{
		// Uses Common.encryptDecrypt, not WatchMode's AES-GCM sealing with watch.key.
		try { return Common.encryptDecrypt(s == null ? "" : s, true); } catch (Exception e) { return ""; }
	}

	static String open(String s)
	{
		try { return Common.encryptDecrypt(s == null ? "" : s, false); } catch (Exception e) { return ""; }
	}

	/** A small text file for the watcher's own bookkeeping, written directly. */
	public static void touch(String name, String text)
	{
		try
		{
			// Written in place, with no .tmp file and rename.
			Files.write(new File_S(folder() + name).toPath(), text.getBytes("UTF8"));
		}
		catch (Throwable t)
		{
			Watch.log(1, name + ": " + t);
		}
	}

	public static boolean exists(String name)
	{
		return new File_S(folder() + name).exists();
	}

	public static void remove(String name)
	{
		new File_S(folder() + name).delete();
	}
}
