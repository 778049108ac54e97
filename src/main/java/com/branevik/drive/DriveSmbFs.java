package com.branevik.drive;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.garnolia.server.SmbServerException;
import net.garnolia.server.share.SmbFileSystem;
import net.garnolia.server.share.SmbNodeInfo;
import net.garnolia.server.share.SmbOpenFile;
import net.garnolia.server.share.SmbOpenRequest;
import net.garnolia.server.share.SmbStreamInfo;
import net.garnolia.server.share.SmbVolumeInfo;

/***
* <P>Adapts {@link DriveFs} to the {@code SmbFileSystem} the server serves a share from.</P>
*/
public class DriveSmbFs implements SmbFileSystem
    {
	/**
	 * Volume info from volumeInfo() is reused until this many milliseconds have passed since it
	 * was fetched.
	 */
	static final long VOLUME_CACHE_MS = 30000;
	/**
	 * Block size used for allocation rounding, and as the fallback when statfs reports no block
	 * size.
	 */
	static final int  BLOCK           = 4096;

    final DriveFs fs;
    final Ids ids;
	final String label;
	final long serial;
	final DriveLog log;

	/**
	 * volume and volume_at are written together by volumeInfo(); volume stays null until the first
	 * fetch.
	 */
	volatile SmbVolumeInfo volume = null;
	volatile long volume_at = 0;

	DriveSmbFs(DriveFs fs, Ids ids, String label, long serial, DriveLog log)
		{
		this.fs = fs;
		this.ids = ids;
		this.label = label;
		this.serial = serial;
		this.log = log == null ? DriveLog.NONE : log;
		// errors_log is static and shared by every instance, so it holds the log of the adapter
		// constructed most recently.
		DriveSmbFs.errors_log = this.log;
		}

    // File ids, kept by drive key.
    static final class Ids
    {
        final HashMap<String, Long> map = new HashMap<String, Long>();
		/**
		 * Ids 0 and 1 are never handed out from the counter; each new key takes the current value
		 * and the counter moves up by one.
		 */
		long next = 2;		// the root is 1

        synchronized long of(String key)
            {
            // The root key never enters the map, so it keeps id 1 even after drop or move.
            if (key.equals("/")) return 1;
            Long v = map.get(key);

            // The first lookup of a key gives it a new id, and later lookups return that same id;
            // for example, the first key seen gets 2 and the next new key gets 3.
            if (v == null) map.put(key, v = next++);
            return v;
            }

        // An id follows its file across a rename.
        synchronized void move(String from, String to)
            {
            Long v = map.remove(from);
            // When the source had no id, any id held by the target key is removed, so the renamed
            // file does not take over the id of the entry it replaced.
            if (v != null) map.put(to, v);
            else map.remove(to);
            }

        synchronized void drop(String key)
            {
            map.remove(key);
            }
    }

	// smb3 paths are backslash separated and rooted at nothing
    static String toDrive(String smb)
        {
		// A null or empty SMB path is the share root, "/".
		if (smb == null || smb.equals("")) return "/";
		StringBuilder b = new StringBuilder(smb.length() + 1).append('/');
		for (int x = 0; x < smb.length(); x++)
			{
			char c = smb.charAt(x);
			b.append(c == '\\' ? '/' : fromPrivate(c));
			}
		return b.toString();
        }

	static String toSmbPath(String drive)
		{
		if (drive == null || drive.equals("/") || drive.equals("")) return "";
		if (drive.startsWith("/")) drive = drive.substring(1);

		String[] parts = drive.split("/");
		StringBuilder b = new StringBuilder(drive.length());
		for (int x = 0; x < parts.length; x++)
			{
			if (x > 0) b.append('\\');
			b.append(toSmbName(parts[x]));
			}
		return b.toString();
		}

	// Characters Windows names cannot contain, and the control characters
	// 1..31, are mapped into the private use area so that such names can
	// still be listed.
	static char toPrivate(char c)
		{
		if (c >= 1 && c <= 31) return (char) (0xf000 + c);
		switch (c)
			{
			case '\\':	return '\uf026';
			case ':':	return '\uf022';
			case '*':	return '\uf021';
			case '?':	return '\uf025';
			case '"':	return '\uf020';
			case '<':	return '\uf023';
			case '>':	return '\uf024';
			case '|':	return '\uf027';
			default:	return c;
			}
		}

	static char fromPrivate(char c)
		{
		if (c >= 0xf001 && c <= 0xf01f) return (char) (c - 0xf000);
		switch (c)
			{
			case '\uf026':	return '\\';
			case '\uf022':	return ':';
			case '\uf021':	return '*';
			case '\uf025':	return '?';
			case '\uf020':	return '"';
			case '\uf023':	return '<';
			case '\uf024':	return '>';
			case '\uf027':	return '|';
			default:		return c;
			}
		}

	static String toSmbName(String name)
		{
		StringBuilder b = null;
		for (int x = 0; x < name.length(); x++)
			{
			char c = name.charAt(x);
			char m = toPrivate(c);

			// No builder is made until the first character that changes, so a name that needs no
			// mapping is returned as the same String.
			if (m != c && b == null) b = new StringBuilder(name.length()).append(name, 0, x);
			if (b != null) b.append(m);
			}
		return b == null ? name : b.toString();
		}

    static String lastName(String smb)
        {
        if (smb == null) return "";
        // With no backslash, lastIndexOf gives -1 and the whole path is returned; "a\\b" gives
        // "b".
        return smb.substring(smb.lastIndexOf('\\') + 1);
        }

    static String child(String drive_path, String name)
        {
        // This prevents a double slash at the root: child("/", "n") gives "/n", and child("/a",
        // "n") gives "/a/n".
        return drive_path.equals("/") ? "/" + name : drive_path + "/" + name;
        }

	// Logged before translation, so that what the drive actually said is
	// not lost.
	static volatile DriveLog errors_log = null;
	static IOException map(DriveError e, String smb_path)
		{
		// The empty path is shown as "<share root>" in both the log and the exceptions.
		String p = smb_path == null || smb_path.equals("") ? "<share root>" : smb_path;
		DriveLog l = errors_log;
		if (l != null) l.debug("smb: " + p + ": " + e);
		IOException out;
		// Codes that produce java.nio exceptions fall through to initCause below. Codes that
		// produce SmbServerException return at once without a cause, and any other code returns
		// the DriveError itself.
		switch (e.errno)
			{
			case 1:
			case 5:
				out = new AccessDeniedException(p, null, e.getMessage());
				break;
			case 2:
			case 13:
				out = new NoSuchFileException(p);
				break;
			case 6:
				out = new FileAlreadyExistsException(p);
				break;
			case 7:
				return SmbServerException.notADirectory(p);
			case 8:
				return SmbServerException.isADirectory(p);
			case 9:
			case 15:
				return SmbServerException.invalidName(p + ": " + e.getMessage());
			case 10:
				return SmbServerException.diskFull(p + ": " + e.getMessage());
			case 11:
				out = new DirectoryNotEmptyException(p);
				break;
			case 12:
			case 14:
				return SmbServerException.notSupported(p + ": " + e.getMessage());
			case 17:
				return SmbServerException.readOnly(p);
			default:
				return e;
			}
		out.initCause(e);
		return out;
		}

	// A drive error that means the path is not there.
	static boolean absent(DriveError e)
		{
		// Callers such as stat, open and rename treat these two codes as the path not being there,
		// not as a failure.
		return e.errno == 2 || e.errno == 7;
		}

	/**
	 * Looking up the id here also assigns a new one if this key has none yet.
	 */
	SmbNodeInfo info(String drive_path, String name, DriveFs.Attr a)
		{
		return info(name, a, ids.of(fs.key(drive_path)));
		}

	// The allocation size is the size rounded up to whole blocks.
    SmbNodeInfo info(String name, DriveFs.Attr a, long id)
        {
		long size = a.dir ? 0 : a.size;
		// Directories report 0 for both size and allocation. For a file of 5000 bytes the
		// allocation is (5000 + 4095) / 4096 * 4096 = 8192, and a size of 0 gives 0.
		long alloc = a.dir ? 0 : ((size + BLOCK - 1) / BLOCK) * BLOCK;

		// Directories get attribute value 16 and files 128. The modified time is passed for three
		// of the timestamps.
		int attributes = a.dir ? 16 : 128;

		return new SmbNodeInfo(name, size, alloc, attributes, a.created, a.modified, a.modified, a.modified, id);
		}

	public SmbNodeInfo stat(String path) throws IOException
		{
		int colon = path.indexOf(':');
		// The split happens at the first colon, so "f:s" stats stream "s" of "f".
		if (colon >= 0) return statStream(path.substring(0, colon), path.substring(colon + 1));

		String d = toDrive(path);
		try { return info(d, lastName(path), fs.getattr(d)); }
		catch (DriveError e)
			{
			// A missing path is reported as null, not as an exception.
			if (absent(e)) return null;
			throw map(e, path);
			}
		}

	// The base has to exist or the drive has no xattr to read.
	SmbNodeInfo statStream(String base, String name) throws IOException
		{
		String d = toDrive(base);
		DriveFs.Attr a;
		byte[] v;
		try { a = fs.getattr(d); v = fs.getxattr(d, name); }
		catch (DriveError e)
			{
			// errno 13 is accepted here as well, so both a missing base and a missing attribute
			// give null.
			if (absent(e) || e.errno == 13) return null;
			throw map(e, base);
			}

		// A stream's size and allocation are both the exact value length, with no rounding to
		// blocks. It shares the base file's times and id.
		return new SmbNodeInfo(name, v.length, v.length, 128,
			a.created, a.modified, a.modified, a.modified, ids.of(fs.key(d)));
		}

	public List<SmbNodeInfo> list(String path, String pattern) throws IOException
		{
		String d = toDrive(path);
		LinkedHashMap<String, DriveFs.Attr> entries;
		try { entries = fs.readdir(d); }
		catch (DriveError e) { throw map(e, path); }

		List<SmbNodeInfo> out = new ArrayList<SmbNodeInfo>(entries.size());
		for (Map.Entry<String, DriveFs.Attr> e : entries.entrySet())
			{
			String name = toSmbName(e.getKey());
			// The pattern is matched against the SMB form of the name, after private-use mapping,
			// because that is what the client sees.
			if (!SmbFileSystem.matches(name, pattern)) continue;

			// The id key is built from the drive name, not the mapped SMB name.
			out.add(info(child(d, e.getKey()), name, e.getValue()));
			}
		return out;
		}

    public SmbOpenFile open(SmbOpenRequest r) throws IOException
        {
		String path = r.path();
		int colon = path.indexOf(':');
		if (colon >= 0) return openStream(r, path, path.substring(0, colon), path.substring(colon + 1));

		// This check comes before any drive access, so a contradictory request fails even when the
		// path is missing.
		if (r.wantsDirectory() && r.wantsFile()) throw SmbServerException.invalidParameter("FILE_DIRECTORY_FILE and FILE_NON_DIRECTORY_FILE together");

		String d = toDrive(path);
		DriveFs.Attr a = null;
		try { a = fs.getattr(d); } catch (DriveError e)
			{
			// Only a path that is absent leaves a as null; any other getattr failure aborts the
			// open.
			if (!absent(e)) throw map(e, path);
			}

		boolean exists = a != null;

		// On an existing path the order is: create-only requests fail, then a file request on a
		// directory, then a directory request on a file.
		if (exists)
			{
			if (r.mustCreate())                              throw new java.nio.file.FileAlreadyExistsException(path);
			if (a.dir && r.wantsFile())                      throw SmbServerException.isADirectory(path);
			if (!a.dir && r.wantsDirectory())                throw SmbServerException.notADirectory(path);
			}
		else if (!r.createsIfMissing())                          throw new java.nio.file.NoSuchFileException(path);

		// A new entry is a directory only if the request asked for one.
		boolean directory = exists ? a.dir : r.wantsDirectory();
		// Truncation applies only to an existing path; a new file starts empty anyway.
		boolean truncate = exists && r.truncates();

		if (directory && truncate)                               throw SmbServerException.invalidParameter("a directory cannot be truncated");

		try
			{
			if (directory)
				{
				// An existing directory is opened as it is, and a missing one is created first.
				if (!exists) fs.mkdir(d);
				return new DriveSmbFile(this, DriveSmbFile.DIR, path, d, 0, false, false, null, null);
				}

			// A new file gets the handle from fs.create, with both flags passed as true.
			if (!exists)
				return new DriveSmbFile(this, DriveSmbFile.FILE, path, d, fs.create(d), true, true, null, null);

			// An open asking for neither read nor write gets no drive handle.
			boolean write = r.wantsWrite() || truncate;
			// A META open does not call fs.open at all.
			if (!r.wantsRead() && !write)
				return new DriveSmbFile(this, DriveSmbFile.META, path, d, 0, false, false, null, null);

			return new DriveSmbFile(this, DriveSmbFile.FILE, path, d, fs.open(d, write, truncate), true, write, null, null);
			}
		catch (DriveError e)
			{ throw map(e, path); }
        }

	/**
	 * The value is read whole and passed to the open file as v; setxattr is called here only for a
	 * fresh value.
	 */
	SmbOpenFile openStream(SmbOpenRequest r, String path, String base, String name) throws IOException
		{
		String d = toDrive(base);
		try
			{
			// The base has to exist; an absent xattr alone does not say so.
			fs.getattr(d);

			byte[] v = null;
			try { v = fs.getxattr(d, name); }
			catch (DriveError e) { if (e.errno != 13) throw e; }

			// The code treats errno 13 from getxattr as the attribute being absent.
			boolean exists = v != null;
			if (exists && r.mustCreate()) throw new java.nio.file.FileAlreadyExistsException(path);
			if (!exists && !r.createsIfMissing()) throw new java.nio.file.NoSuchFileException(path);

			// A create or a truncating open starts from an empty value.
			boolean fresh = !exists || r.truncates();
			if (fresh)
				{
				v = new byte[0];
				// The empty value is written to the drive at once, so a created stream exists even
				// if nothing is ever written to it.
				fs.setxattr(d, name, v, false, false);
				}
			// A fresh stream is opened for writing even when the request did not ask to write.
			return new DriveSmbFile(this, DriveSmbFile.STREAM, path, d, 0, true, fresh || r.wantsWrite(), name, v);
			}
		catch (DriveError e)
			{ throw map(e, path); }
		}

    public void mkdir(String path) throws IOException
        {
		try { fs.mkdir(toDrive(path)); }
		catch (DriveError e) { throw map(e, path); }
        }

	public void delete(String path, boolean directory) throws IOException
		{
		int colon = path.indexOf(':');
		try
			{
			// Deleting a stream removes the extended attribute; the base file's id is left alone.
			if (colon >= 0)
				{
				fs.removexattr(toDrive(path.substring(0, colon)), path.substring(colon + 1));
				return;
				}

			String d = toDrive(path);
			if (directory) fs.rmdir(d);
			else fs.unlink(d);

			// The id is dropped only after the drive removal succeeds, so a failed delete keeps
			// it.
			ids.drop(fs.key(d));
			}
		catch (DriveError e)
			{ throw map(e, path); }
		}

    public void rename(String from, String to, boolean replace_existing) throws IOException
        {
		String f = toDrive(from);
		String t = toDrive(to);

		try
			{
			// An existing target is refused unless replacing was asked for.
			if (!replace_existing && !fs.key(f).equals(fs.key(t)))
				{
				// The target starts out as taken; only an absent getattr clears that, and any
				// other error is rethrown and mapped.
				boolean taken = true;
				try { fs.getattr(t); } catch (DriveError e)
					{
					if (!absent(e)) throw e;
					taken = false;
					}
				if (taken) throw new java.nio.file.FileAlreadyExistsException(to);
				}

			// Comparing keys lets a rename between two paths with the same drive key go ahead
			// without the existence check.
			fs.rename(f, t);
			// The ids move only after fs.rename succeeds. Any DriveError is reported against the
			// source path.
			ids.move(fs.key(f), fs.key(t));
			}
		catch (DriveError e)
			{ throw map(e, from); }
        }

	public SmbVolumeInfo volumeInfo() throws IOException
		{
		// Cached for VOLUME_CACHE_MS.
		long now = System.currentTimeMillis();
		SmbVolumeInfo v = volume;
		// A cached value younger than VOLUME_CACHE_MS is returned without calling statfs.
		if (v != null && now - volume_at < VOLUME_CACHE_MS) return v;

		long[] s;
		try { s = fs.statfs(); }
		catch (DriveError e) { throw map(e, ""); }

		// A drive that reports no block size is taken to use BLOCK.
		long bs = s[0] <= 0 ? BLOCK : s[0];
		// The total is the second statfs value times the block size, and the free space is the
		// smaller of the second and third values times it. The size reported as an int is capped
		// at 1 << 20, which is 1048576.
		v = new SmbVolumeInfo(label, serial, "NTFS", s[1] * bs, Math.min(s[1], s[2]) * bs, (int) Math.min(bs, 1 << 20), false);

		// Two threads may both refresh at the same moment; the last one to write sets both fields.
		volume = v;
		volume_at = now;
		return v;
		}

	@Override
	public long volumeSerialNumber() { return serial; }

	@Override
	public boolean supportsStreams() { return true; }

	public List<SmbStreamInfo> streams(String path) throws IOException
		{
		String d = toDrive(path);
		try
			{
			List<String> names = fs.listxattr(d);
			// The names are sorted so that stream listings come out in a stable order.
			Collections.sort(names);

			List<SmbStreamInfo> out = new ArrayList<SmbStreamInfo>(names.size());
			// An attribute that getxattr reports with errno 13 is left out, and other errors abort
			// the listing.
			for (String n : names) try { out.add(new SmbStreamInfo(n, fs.getxattr(d, n).length)); }
				catch (DriveError e) { if (e.errno != 13) throw e; }
			return out;
			}
		catch (DriveError e)
			{ throw map(e, path); }
		}

	/**
	 * Nothing is held open at this level, so close has no work to do.
	 */
	public void close() { }
    }
