package branevik.troubleshoot;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.job.JobFilesHandler;

import branevik.handlers.JobScheduler;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/// The server's jobs as the troubleshoot case sees them: where they live, their names, their settings and their run logs.
public class Jobs {

	static String base() {
		// "jobs/" is appended to the property as is, so crushmft.jobs_location must end with a
		// separator.
		return System.getProperty("crushmft.jobs_location") + "jobs/";
	}

	/// Every job the server knows, by name. Folders starting with "_" are skipped.
	public static Vector names() {
		final Vector out = new Vector();
		final Vector jobs = JobScheduler.getJobList(false, base());
		for (int x = 0; x < jobs.size(); x++) {
			final File_S f = (File_S) jobs.elementAt(x);
			// Skips folders starting with "_" as well as folders without a job.XML.
			if (f.getName().startsWith("_"))
				continue;
			if (new File_S(f.getPath() + "/job.XML").exists())
				out.addElement(JobScheduler.jobName(f));
		}
		return out;
	}

	/// The job with that name, or null. A name that matches no full job name but exactly one folder name (ignoring case)
	/// resolves to that job; more than one such match is refused.
	public static java.io.File find(String name) {
		// Empty names and names containing ".." are refused before any folder is looked at.
		if (name == null || name.trim().equals("") || name.indexOf("..") >= 0)
			return null;
		final Vector jobs = JobScheduler.getJobList(false, base());
		java.io.File byTail = null;
		int tails = 0;
		for (int x = 0; x < jobs.size(); x++) {
			final File_S f = (File_S) jobs.elementAt(x);
			if (!new File_S(f.getPath() + "/job.XML").exists())
				continue;
			final String n = JobScheduler.jobName(f);
			// A full name matches with or without a trailing "/", and the first such job wins.
			if (n.equals(name) || n.equals(name + "/"))
				return f;
			else if (f.getName().equalsIgnoreCase(name)) {
				byTail = f;
				tails++;
			}
		}
		// No folder-name match, or several of them, gives null. For example, "sync" matching both
		// A/sync and B/sync is refused.
		return tails == 1 ? byTail : null;
	}

	/// The settings saved in the job's job.XML, or null.
	public static Properties settings(java.io.File job) {
		final Object o = JobFilesHandler.readXMLObject(job.getPath() + "/job.XML");
		return (o instanceof Properties) ? (Properties) o : null;
	}

	/// The job's run logs, newest first and at most max: the .log files in the job log folder whose names start with the
	/// job's full name, its scheduleName or its last path part, followed by "_".
	public static java.io.File[] runLogs(Properties settings, String name, int max) {
		final List<java.io.File> out = new ArrayList<java.io.File>();
		try {
			final java.io.File[] all = LogSearch.jobLogFolder().listFiles();
			if (all == null)
				return new java.io.File[0];
			final String last = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
			final String tail = last.indexOf('/') >= 0 ? last.substring(last.lastIndexOf('/') + 1) : last;
			// Without a scheduleName the last path part is used.
			final String sched = (settings == null) ? tail : settings.getProperty("scheduleName", tail);
			final String full = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
			// Both the converted and the raw forms of the full name and the schedule name are
			// tried as prefixes.
			final String safeFull = Common.safe_filename_characters(full);
			final String safeSched = Common.safe_filename_characters(sched);
			// Sorted newest first before the max cut, so the most recent runs are the ones kept.
			Arrays.sort(all, new Comparator<java.io.File>() {
				public int compare(java.io.File a, java.io.File b) {
					return Long.compare(b.lastModified(), a.lastModified());
				}
			});
			for (int x = 0; x < all.length && out.size() < max; x++) {
				final String n = all[x].getName();
				if (all[x].isFile() && n.toLowerCase().endsWith(".log") && (n.startsWith(safeFull + "_") || n.startsWith(safeSched + "_") || n.startsWith(sched + "_") || n.startsWith(tail + "_")))
					out.add(all[x]);
			}
		} catch (Exception ex) {
		}
		// Any failure while listing or sorting returns the logs collected so far, possibly none.
		return out.toArray(new java.io.File[0]);
	}

	/// What the run's log says, read once: how many lines it has and how many of them are error lines.
	public static String runState(java.io.File log) {
		int errors = 0;
		int lines = 0;
		String lastError = null;
		try {
			final BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(log), "UTF8"));
			try {
				String line;
				// Stops after 2,000,000 lines, and the counts then cover only those lines.
				while ((line = br.readLine()) != null && lines < 2000000) {
					lines++;
					if (LogMatch.isError(line)) {
						errors++;
						lastError = line;
					}
				}
			} finally {
				br.close();
			}
		} catch (Exception ex) {
			return "could not be read (" + ex + ")";
		}
		if (errors == 0)
			return lines + " line(s), no error lines";
		// The last error line is cut to 200 characters, with "..." added.
		final String le = lastError.length() > 200 ? lastError.substring(0, 200) + "..." : lastError;
		return "failed or had errors: " + errors + " error line(s) of " + lines + "; the last: " + le;
	}
}
