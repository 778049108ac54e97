/*
 * Stages S3 multipart and single-shot uploads on local disk, under a root taken from the
 * s3_upload_staging_dir setting. Each upload id gets its own directory with an upload.properties
 * file plus a data file and a properties file per part. Properties files are written to a temp
 * file and then atomically renamed. parts() trusts a part only when its data length matches its
 * recorded size, and staged() totals bytes per owner. sweep() deletes uploads whose directory
 * mtime, bumped by touch(), has aged past the configured days; callers can synchronize on the
 * shared per-id object from lock().
 */
package branevik.server;

import com.branevik.client.Common;

import branevik.handlers.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Scratch-disk staging for the S3 multipart simulation.
 *
 * Parts are written to <code>s3_upload_staging_dir</code> (default
 * crushmft.home/s3_staging/). Single-shot PUTs spool to a temp file
 * in put/.
 *
 * Layout:
 *   <staging>/uploads/<id>/upload.properties
 *   <staging>/uploads/<id>/<n>.properties
 *   <staging>/uploads/<id>/<n>.part */
public class S3Uploads {
	/**
	 * One monitor object per upload id, shared by every caller of lock(id); delete() drops the
	 * entry.
	 */
	static final java.util.concurrent.ConcurrentHashMap<String, Object> locks = new java.util.concurrent.ConcurrentHashMap<String, Object>();
	/**
	 * Millisecond time of the last sweep run; starting at 0 lets the first call run.
	 */
	static long last_sweep = 0;

	public static File root() {
		String staging_dir = ServerStatus.SG("s3_upload_staging_dir").trim();
		// An empty value, or one equal to the setting's own key, falls back to crushmft.home plus
		// s3_staging/.
		if(staging_dir.equals("") || staging_dir.equals("s3_upload_staging_dir")) {
			staging_dir = System.getProperty("crushmft.home", "./") + "s3_staging/";
		}
		// Normalises separators and ensures a trailing slash, e.g. "C:\stage" becomes "C:/stage/".
		staging_dir = staging_dir.replace('\\', '/');
		if(staging_dir.endsWith("/") == false) {
			staging_dir = staging_dir + "/";
		}
		return(new File(staging_dir));
	}

	public static File uploadsDir() {
		return(new File(root(), "uploads"));
	}

	public static File newPutFile() {
		// Only the put/ directory is created here; the file itself is left for the caller to
		// write.
		File f = new File(new File(root(), "put"), Common.makeBoundary(24) + ".tmp");
		f.getParentFile().mkdirs();
		return(f);
	}

	public static String newId() {
		// The middle part is the current time in base 36, e.g. 1000 ms gives "rs"; hyphen
		// separators still pass validId().
		return(Common.makeBoundary(20) + "-" + Long.toString(System.currentTimeMillis(), 36) + "-" + Common.makeBoundary(20));
	}

	public static boolean validId(String id) {
		// Allowing only letters, digits, hyphen and underscore keeps an id free of path separators
		// and dots, so dir(id) stays directly under uploads/.
		if(id == null || id.length() < 16 || id.length() > 128) {
			return(false);
		}
		for(int x = 0; x < id.length(); x++) {
			char c = id.charAt(x);
			if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
			} else {
				return(false);
			}
		}
		return(true);
	}

	public static File dir(String id) {
		return(new File(uploadsDir(), id));
	}

	public static Object lock(String id) {
		Object o = locks.get(id);
		if(o == null) {
			// putIfAbsent followed by a fresh get means concurrent callers for one id all receive
			// whichever object was inserted first.
			locks.putIfAbsent(id, new Object());
			o = locks.get(id);
		}
		return(o);
	}

	public static java.util.Properties load(String id) {
		if(validId(id) == false) {
			return(null);
		}
		File f = new File(dir(id), "upload.properties");
		if(f.exists() == false) {
			return(null);
		}
		// Null covers an invalid id, a missing file and an unreadable file alike.
		return(loadProps(f));
	}

	static java.util.Properties loadProps(File f) {
		java.util.Properties p = new java.util.Properties();
		try {
			FileInputStream in = new FileInputStream(f);
			try {
				p.load(in);
			} finally {
				in.close();
			}
			return(p);
		} catch(Exception e) {
			return(null);
		}
	}

	static void saveProps(File f, java.util.Properties p) throws Exception {
		f.getParentFile().mkdirs();
		// Writing a sibling temp file and then using ATOMIC_MOVE means readers see either the old
		// or the new properties, never a half-written file.
		File tmp = new File(f.getPath() + "." + Common.makeBoundary(6) + ".tmp");
		FileOutputStream out = new FileOutputStream(tmp);
		try {
			p.store(out, "S3 multipart upload");
		} finally {
			out.close();
		}
		java.nio.file.Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
	}

	public static void save(String id, java.util.Properties p) throws Exception {
		saveProps(new File(dir(id), "upload.properties"), p);
	}

	public static File partFile(String id, int n) {
		return(new File(dir(id), n + ".part"));
	}

	public static File partInfoFile(String id, int n) {
		return(new File(dir(id), n + ".properties"));
	}

	/** moves the already-written temp data file into place as part n.
	 * Metadata is written after the move, so parts() never lists a
	 * part whose data is not yet in place. */
	public static void savePart(String id, int n, File data, java.util.Properties info) throws Exception {
		// REPLACE_EXISTING lets a re-sent part number overwrite earlier data for that number.
		java.nio.file.Files.move(data.toPath(), partFile(id, n).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// These keys are added to the caller's own Properties object.
		info.put("part_number", "" + n);
		info.put("last_modified", "" + System.currentTimeMillis());
		saveProps(partInfoFile(id, n), info);
		touch(id);
	}

	/** bumps the upload directory's mtime so the expiry sweep knows it
	 * is still alive. */
	public static void touch(String id) {
		dir(id).setLastModified(System.currentTimeMillis());
	}

	/** every finished part whose data file is actually complete, in
	 * part order - a part whose metadata exists but whose size does
	 * not match is ignored */
	public static List<java.util.Properties> parts(String id) {
		List<java.util.Properties> out = new ArrayList<java.util.Properties>();
		File[] list = dir(id).listFiles();
		if(list == null) {
			return(out);
		}
		for(int x = 0; x < list.length; x++) {
			String name = list[x].getName();
			// Temp files from saveProps end in ".tmp", so they are skipped here too.
			if(name.endsWith(".properties") == false || name.equals("upload.properties")) {
				continue;
			}
			java.util.Properties p = loadProps(list[x]);
			if(p == null) {
				continue;
			}
			try {
				// A missing or non-numeric part_number or size throws and the part is skipped; the
				// size default of -1 never equals a file length.
				int n = Integer.parseInt(p.getProperty("part_number", ""));
				File data = partFile(id, n);
				if(data.exists() && data.length() == Long.parseLong(p.getProperty("size", "-1"))) {
					out.add(p);
				}
			} catch(Exception e) {
			}
		}
		// Numeric order puts part 10 after part 2; listFiles() gives no order at all.
		java.util.Collections.sort(out, new java.util.Comparator<java.util.Properties>() {
			public int compare(java.util.Properties a, java.util.Properties b) {
				return(Integer.compare(Integer.parseInt(a.getProperty("part_number")), Integer.parseInt(b.getProperty("part_number"))));
			}
		});
		return(out);
	}

	public static void delete(String id) {
		if(validId(id) == false) {
			return;
		}
		File d = dir(id);
		File[] list = d.listFiles();
		if(list != null) {
			for(int x = 0; x < list.length; x++) {
				// Every entry is deleted before the directory itself; removing the lock means a
				// later lock(id) creates a fresh object.
				list[x].delete();
			}
		}
		d.delete();
		locks.remove(id);
	}

	/** {totalBytes, uploadCount, thisUploadBytes} for one account */
	public static long[] staged(String owner, String only_id) {
		long bytes = 0;
		long count = 0;
		long one = 0;
		List<String> ids = ids();
		for(String id : ids) {
			java.util.Properties up = load(id);
			if(up == null || up.getProperty("owner", "").equals(owner) == false) {
				continue;
			}
			// Only uploads whose upload.properties names this owner are counted.
			count++;
			File[] list = dir(id).listFiles();
			if(list != null) {
				for(int x = 0; x < list.length; x++) {
					// Every non-.properties file counts, e.g. parts of 5 and 3 bytes in two
					// uploads with only_id the second give {8, 2, 3}.
					if(list[x].getName().endsWith(".properties") == false) {
						bytes += list[x].length();
						if(id.equals(only_id)) {
							one += list[x].length();
						}
					}
				}
			}
		}
		return(new long[] { bytes, count, one });
	}

	public static List<String> ids() {
		List<String> out = new ArrayList<String>();
		File[] list = uploadsDir().listFiles();
		if(list == null) {
			return(out);
		}
		for(int x = 0; x < list.length; x++) {
			if(list[x].isDirectory() && validId(list[x].getName())) {
				out.add(list[x].getName());
			}
		}
		return(out);
	}

	/** removes uploads untouched for s3_upload_expire_days (default 7)
	 * - runs at most once per hour */
	public static void sweep() {
		// Runs at most once an hour; earlier calls return at once.
		if(System.currentTimeMillis() - last_sweep < 60 * 60 * 1000) {
			return;
		}
		last_sweep = System.currentTimeMillis();
		long days = 7;
		try {
			// A missing or unparseable setting keeps 7, and zero or negative values are reset to 7
			// below.
			days = Long.parseLong(ServerStatus.SG("s3_upload_expire_days").trim());
		} catch(Exception e) {
		}
		if(days <= 0) {
			days = 7;
		}
		// With 7 days the cutoff is 604,800,000 ms before now.
		long cutoff = System.currentTimeMillis() - days * 24L * 60L * 60L * 1000L;
		List<String> ids = ids();
		for(int x = 0; x < ids.size(); x++) {
			File d = dir(ids.get(x));
			// Relies on touch() having bumped the directory mtime on each stored part.
			if(d.lastModified() < cutoff) {
				Log.log("HTTP_SERVER", 0, "S3: removing expired multipart upload " + ids.get(x));
				delete(ids.get(x));
			}
		}
		// stranded single-shot temp files older than a day
		File[] puts = new File(root(), "put").listFiles();
		if(puts != null) {
			for(int x = 0; x < puts.length; x++) {
				// Stranded put/ temp files use a fixed 24-hour limit, not the configured days.
				if(puts[x].lastModified() < System.currentTimeMillis() - 24L * 60L * 60L * 1000L) {
					puts[x].delete();
				}
			}
		}
	}
}
