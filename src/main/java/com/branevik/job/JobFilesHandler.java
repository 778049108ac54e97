package com.branevik.job;

import com.branevik.client.Common;
import com.branevik.client.File_S;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The job files under the jobs location: each job's job.XML, the state of its runs in
 * inprogress/ and their history. Writers of one file share one lock, and a written job.XML is
 * told to on_job_written.
 */
public class JobFilesHandler {
	/** Run after a job.XML is written. */
	public static Runnable on_job_written = null;
	static final Hashtable locks = new Hashtable();
	/** Summaries of the runs whose history was written, by history path. */
	static final Hashtable cache = new Hashtable();

	public static Object readXMLObject(String path) {
		return Common.readXMLObject(path);
	}

	public static Object readXMLObject(File_S f) {
		return f.exists() ? Common.readXMLObject(f) : null;
	}

	/**
	 * A run's settings. A run carries its job's settings with it, so they are read again from
	 * the job's job.XML only when reread is set and that file is there.
	 */
	public static Object readXMLObject(Properties settings, boolean reread) {
		if (!reread)
			return settings;
		Object o = readXMLObject(System.getProperty("crushmft.jobs_location", "./") + "jobs/" + settings.getProperty("scheduleName", "") + "/job.XML");
		return o instanceof Properties ? o : settings;
	}

	/** The one lock the writers and readers of a file share. */
	public static Object writeLock(String path) {
		String key = new File(path).getAbsolutePath();
		synchronized (locks) {
			Object lock = locks.get(key);
			if (lock == null) {
				lock = new Object();
				locks.put(key, lock);
			}
			return lock;
		}
	}

	/** Writes and keeps the summary of a run's history. */
	public static boolean writeXMLObject(String path, Object obj, String root) {
		return writeXMLObject(path, obj, root, true);
	}

	/**
	 * @param cache keep the summary of a run's history in this process's cache
	 * @return false when the file could not be written; the reason is logged
	 */
	public static boolean writeXMLObject(String path, Object obj, String root, boolean cache) {
		try {
			String error;
			synchronized (writeLock(path)) {
				new File(path).getAbsoluteFile().getParentFile().mkdirs();
				error = Common.writeXMLObject(path, obj, root);
			}
			if (error != null && !error.equals("")) {
				Common.log("SERVER", 0, "Job file " + path + " not written: " + error);
				return false;
			}
		} catch (Exception e) {
			Common.log("SERVER", 0, "Job file " + path + " not written: " + e);
			return false;
		}
		if (new File(path).getName().equals("job.XML") && on_job_written != null)
			on_job_written.run();
		if (cache && root.equals("tracker") && obj instanceof Properties && ((Properties) obj).containsKey("history_obj_path"))
			addToCache(path, obj);
		return true;
	}

	/** A run's state, written where it is saved between its steps. */
	public static boolean writeRunState(String path, Properties tracker, String root) {
		return writeXMLObject(path, tracker, root, false);
	}

	/** Keeps the summary of a run's history; with no tracker it is read from the file. */
	public static void addToCache(String path, Object obj) {
		if (obj == null)
			obj = readXMLObject(path);
		if (!(obj instanceof Properties))
			return;
		Properties tracker = (Properties) obj;
		cache.put(path, tracker.containsKey("settings") ? makeSummaryJob(new File_S(path), tracker, tracker.getProperty("id", "")) : tracker);
	}

	/** What a list of runs shows of one: its job, status, times, log, history and transfer totals. */
	public static Properties makeSummaryJob(File_S history, Properties tracker, String id) {
		Properties p = new Properties();
		p.put("id", id == null ? "" : id);
		Properties settings = tracker.get("settings") instanceof Properties ? (Properties) tracker.get("settings") : new Properties();
		Properties s = new Properties();
		s.put("scheduleName", tracker.getProperty("scheduleName", settings.getProperty("scheduleName", "")));
		p.put("settings", s);
		String[] keys = { "status", "start", "end", "log_file", "error" };
		for (int x = 0; x < keys.length; x++)
			p.put(keys[x], tracker.getProperty(keys[x], ""));
		p.put("history_obj_path", history.getPath());
		p.put("errors", "" + (tracker.get("errors") instanceof Vector ? ((Vector) tracker.get("errors")).size() : 0));
		addTransferStats(p, tracker);
		return p;
	}

	/**
	 * Adds to files_transferred and bytes_transferred what the run's Copy and Move tasks passed
	 * on: their files and the bytes of them, folders not counted.
	 */
	public static void addTransferStats(Properties sum, Properties tracker) {
		long files = Long.parseLong(sum.getProperty("files_transferred", "0"));
		long bytes = Long.parseLong(sum.getProperty("bytes_transferred", "0"));
		Object rows = tracker.get("active_items");
		Object[] all = rows instanceof Vector ? ((Vector) rows).toArray() : new Object[0];
		for (int x = 0; x < all.length; x++) {
			if (!(all[x] instanceof Properties))
				continue;
			Properties row = (Properties) all[x];
			String type = row.get("prefs") instanceof Properties ? ((Properties) row.get("prefs")).getProperty("type", "") : "";
			if (!type.equalsIgnoreCase("Copy") && !type.equalsIgnoreCase("Move"))
				continue;
			Object items = row.get("newItems");
			if (!(items instanceof Vector))
				continue;
			Object[] list = ((Vector) items).toArray();
			for (int xx = 0; xx < list.length; xx++) {
				if (!(list[xx] instanceof Properties) || ((Properties) list[xx]).getProperty("type", "FILE").equalsIgnoreCase("DIR"))
					continue;
				files++;
				try {
					bytes += Long.parseLong(((Properties) list[xx]).getProperty("the_file_size", ((Properties) list[xx]).getProperty("size", "0")));
				} catch (NumberFormatException e) {
				}
			}
		}
		sum.put("files_transferred", "" + files);
		sum.put("bytes_transferred", "" + bytes);
	}
}
