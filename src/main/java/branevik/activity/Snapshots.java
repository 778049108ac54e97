package branevik.activity;

import com.branevik.utils.activity.ActivityEvent;
import com.branevik.utils.activity.ActivityStore;
import com.branevik.utils.activity.Col;
import com.branevik.utils.activity.RowValues;
import com.branevik.utils.activity.Schema;
import com.branevik.utils.activity.Stream;
import com.branevik.utils.activity.query.LiveDataset;
import com.branevik.utils.activity.query.Query;
import com.branevik.utils.json.JSONValue;

import branevik.handlers.Log;
import branevik.reports.ReportScope;
import branevik.reports.data.LiveData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

public class Snapshots
{
	// One snapshot at a time: a tick landing inside a running one
	// would otherwise write the same baseline twice.
	static volatile boolean running = false;
	
	// Holds the boundary of the last completed snapshot.
	static java.io.File stampFile()
	{ return(new java.io.File(Activity.root(), "snapshot.last")); }
	
	/**
	 * A missing, unreadable or non-numeric stamp reads as 0, so the current boundary always comes
	 * due and a snapshot is taken.
	 */
	static long last()
	{
		try{ return(Long.parseLong(new String(Files.readAllBytes(stampFile().toPath()), StandardCharsets.UTF_8).trim())); }
		catch(Exception e){ return(0); }
	}
	
	/** The boundary a snapshot falls on: start of today for daily, start of
	 * the week (Sunday) for weekly; all days are UTC. */
	public static long due(String mode, long now)
	{
		// Example: now on a Wednesday at 10:00 UTC gives that Wednesday 00:00 UTC for daily, and
		// the preceding Sunday 00:00 UTC for weekly. On a Sunday, weekly gives that same Sunday.
		LocalDate d = java.time.Instant.ofEpochMilli(now).atZone(java.time.ZoneOffset.UTC).toLocalDate();
		// Any mode other than "daily" falls through to weekly.
		if (mode.equals("daily"))
			return(d.atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli());
		return(d.with(java.time.temporal.TemporalAdjusters.previousOrSame(java.time.DayOfWeek.SUNDAY)).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli());
	}
	
	public static void tick(long now)
	{
		// Case is folded, so "Daily" and "OFF" work; a blank setting means weekly.
		String mode = Activity.pref("activity_snapshot").trim().toLowerCase();
		if (mode.isEmpty())
			mode = "weekly";
		if (mode.equals("off") || running || Activity.dmz())
			return;
		// Only the Master takes snapshots; standalone's "true" default
		// lets it through.
		if (System.getProperty("serverbeat.current_master", "true").equals("false"))
			return;
		ActivityStore st = Activity.store();
		if (st == null || !Activity.recording())
			return;
		long due = due(mode, now);
		// A stamp at or past this boundary means the period already has its baseline; a stamp from
		// an earlier period lets it run.
		if (last() >= due)
			return;
		// Stamp the boundary, not "now": the next period's boundary must
		// come due even if this one takes long or the server was down.
		running = true;
		try
		{ take(st, due); }
		finally
		{ running = false; }
	}
	
	/** @return the rows copied, for callers that want to say so. */
	public static long take(ActivityStore st, long ts)
	{
		// t only times the log line.
		long n = 0, t = System.currentTimeMillis();
		ReportScope root = ReportScope.system();
		// One generic copy path per dataset: what a dataset returns is
		// what gets archived.
		try
		{
			n += copy(st, new LiveData.Users(), Schema.SNAP_USER, ts, root, null);
			n += copy(st, new LiveData.Access(), Schema.SNAP_ACCESS, ts, root, null);
			n += copy(st, new LiveData.Shares(), Schema.SNAP_SHARE, ts, root, null);
			// Folders: configured paths walk the disk. The saved setting
			// is "path:depth,path:depth"; a bare path means depth 2.
			for (String part : Activity.pref("activity_snapshot_folders").split(","))
			{
				part = part.trim();
				if (part.isEmpty())
					continue;
				// The last colon splits, so colons inside a path stay in it. "colon > 1" keeps
				// "C:/data" whole at depth 2, while "/srv/ftp:3" becomes "/srv/ftp" at depth 3. A
				// non-numeric suffix keeps the whole entry as the path.
				int colon = part.lastIndexOf(':');
				String path = part;
				int depth = 2;
				if (colon > 1 && part.substring(colon + 1).matches("\\d+"))
				{
					path = part.substring(0, colon);
					depth = Integer.parseInt(part.substring(colon + 1));
				}
				// The path is JSON-escaped because it may hold quotes or backslashes; depth is
				// digits only, so it is concatenated as is.
				Query q = Query.parse("{\"dataset\":\"folders\",\"filters\":[{\"col\":\"dir\",\"op\":\"under\",\"value\":" + JSONValue.toJSONString(path) + "},{\"col\":\"depth\",\"op\":\"le\",\"value\":\"" + depth + "\"}],\"columns\":[\"dir\"]}");
				n += copy(st, new LiveData.Folders(), Schema.SNAP_STORAGE, ts, root, q);
			}
			// The boundary stamps only once every dataset wrote: a torn
			// baseline must be retaken, not look complete.
			java.nio.file.Files.write(stampFile().toPath(), Long.toString(ts).getBytes(StandardCharsets.UTF_8));
			Log.log("REPORT", 0, "REPORT: snapshot of users, access, shares and folders: " + n + " rows in " + (System.currentTimeMillis() - t) + " ms.");
		}
		catch(Throwable e)
		{ Log.log("REPORT", 0, e); }
		// The count includes rows written before a failure, even though no stamp was written then.
		return(n);
	}
	
	/** Copy one dataset's rows into baseline events: columns the value
	 * stream shares are archived, everything else is dropped, and secrets
	 * never enter the store. Folders snapshot folder rows only. */
	static long copy(ActivityStore st, LiveDataset d, Stream stream, long ts, ReportScope root, Query q) throws Exception
	{
		// Every event carries ts, the boundary, not the copy time, so one baseline shares one
		// timestamp.
		final java.util.List<Col> cols = d.columns();
		final long[] n = {0};
		final boolean folders = (stream == Schema.SNAP_STORAGE);
		d.rows((q != null ? q : new Query()), new LiveDataset.Context()
		{
			public boolean cancelled(){ return(false); }
			public void progress(long done, long total){}
			// The system scope reaches the dataset through the attachment; the copy is never
			// cancelled.
			public Object attachment(){ return(root); }
		}, r ->
		{
			// Returning true skips a non-directory row and keeps reading.
			if (folders && !"DIR".equals(r.getString(col(cols, "item_type"))))
				return(true);
			ActivityEvent e = new ActivityEvent(stream, ts);
			e.set(Schema.NODE, Activity.nodeName());
			e.set(Schema.ACTION, "snapshot");
			e.set(Schema.OUTCOME, "ok");
			// Only non-null columns that the stream also defines are copied, and "password" never
			// is.
			for (Col c : cols)
				if (!c.name.equals("password") && !r.isNull(c) && stream.col(c.name) != null)
				{
					if (c.type == 'L')
						e.set(c.name, r.getLong(c));
					else
						// Folder paths are directory|name in the view;
						// the event carries the full path once.
						e.set(c.name, (folders && c.name.equals("dir")) ? join(r, cols) : r.getString(c));
				}
			// A refused offer is retried every 50 ms. An interrupt ends this dataset by returning
			// false, the row is not counted, and copy then throws so no stamp is written.
			while (!st.offer(e))
				try{ Thread.sleep(50); }
				catch(InterruptedException ie){ Thread.currentThread().interrupt(); return(false); }
			n[0]++;
			return(true);
		});
		if (Thread.currentThread().isInterrupted())
			throw new InterruptedException("snapshot copy interrupted");
		return(n[0]);
	}
	
	/**
	 * Returns null when no column has that name.
	 */
	static Col col(java.util.List<Col> cols, String name)
	{
		for (Col c : cols)
			if (c.name.equals(name))
				return(c);
		return(null);
	}
	
	static String join(RowValues r, java.util.List<Col> cols)
	{
		String dir = r.getString(col(cols, "dir")), name = r.getString(col(cols, "name"));
		if (name.isEmpty())
			return(dir);
		// Example: dir "/a" with name "c" and dir "/a/" with name "c" both give "/a/c/". An empty
		// name returns dir unchanged.
		return((dir.endsWith("/") ? dir : dir + "/") + name + "/");
	}
}
