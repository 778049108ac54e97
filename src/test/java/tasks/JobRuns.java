package tasks;

import com.branevik.client.Common;
import com.branevik.job.JobBroker;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

/** Jobs as the admin commands save them, run in this process through the job flow (QualaLor.Start) as a runner runs them. */
public class JobRuns {
	/** A task of the job: its type, name, settings and the id of the task it goes on to (or null). */
	public static Properties task(String id, String type, String next, String... settings) {
		Properties t = new Properties();
		t.put("connectionID", id);
		t.put("type", type);
		t.put("name", type + id);
		t.put("sourceFilter", "*");
		for (int x = 0; x + 1 < settings.length; x += 2)
			t.put(settings[x], settings[x + 1]);
		Vector connections = new Vector();
		if (next != null) {
			Properties c = new Properties();
			c.put("type", "success");
			c.put("connectionID", next);
			connections.addElement(c);
		}
		t.put("connections", connections);
		return t;
	}

	/** A file item of the local disk. */
	public static Properties item(File f) {
		Properties p = new Properties();
		p.put("url", "file://" + f.getAbsolutePath().replace('\\', '/') + (f.isDirectory() ? "/" : ""));
		p.put("name", f.getName());
		p.put("the_file_name", f.getName());
		p.put("the_file_path", f.getParentFile().getAbsolutePath().replace('\\', '/') + "/");
		p.put("size", "" + f.length());
		p.put("modified", "" + f.lastModified());
		p.put("the_file_size", "" + f.length());
		p.put("type", f.isDirectory() ? "DIR" : "FILE");
		return p;
	}

	/** Runs the job (its first task first) with the items under home's jobs folder; gives the run's info, its tracker under "tracker". */
	public static Properties run(Path home, String name, Vector items, Properties... tasks) throws Exception {
		System.setProperty("crushmft.jobs_location", home.toAbsolutePath() + "/");
		System.setProperty("crushmft.log_location", home.toAbsolutePath() + "/logs/server.log");
		Files.createDirectories(home.resolve("logs"));
		Properties job = new Properties();
		job.put("scheduleName", name);
		Vector start = new Vector();
		Properties c = new Properties();
		c.put("type", "start");
		c.put("connectionID", tasks[0].getProperty("connectionID"));
		start.addElement(c);
		job.put("connections", start);
		Vector v = new Vector();
		for (int x = 0; x < tasks.length; x++)
			v.addElement(tasks[x]);
		job.put("tasks", v);
		return JobBroker.runLocalJob(job, name, Common.makeBoundary(20), items, null, null, null, "{scheduleName}_{id}.log", false, true);
	}

	public static Properties tracker(Properties info) {
		return (Properties) info.get("tracker");
	}

	/** The text of the run's job log. */
	public static String log(Properties info) throws Exception {
		return new String(Files.readAllBytes(new File(tracker(info).getProperty("log_file")).toPath()), "UTF8");
	}

	/** Runs the job on a thread of its own; the run's info is filled when the thread ends. */
	static Thread start(final Path home, final String name, final Vector items, final Properties... tasks) {
		Thread t = new Thread(() -> {
			try {
				ran.put(name, run(home, name, items, tasks));
			} catch (Exception e) {
				ran.put(name, new Properties());
			}
		}, "job " + name);
		t.start();
		return t;
	}

	static final Properties ran = new Properties();

	/** The live tracker of the job's run once its status is status, waiting up to 20 seconds. */
	static Properties waitFor(String name, String status) throws Exception {
		for (int x = 0; x < 200; x++) {
			Vector running = (Vector) Common.System2.get("running_tasks");
			Object[] all = running == null ? new Object[0] : running.toArray();
			for (int xx = 0; xx < all.length; xx++) {
				Properties t = (Properties) all[xx];
				if (name.equals(t.getProperty("scheduleName")) && status.equals(t.getProperty("status")))
					return t;
			}
			Thread.sleep(100);
		}
		throw new Exception("The run of " + name + " was not " + status + " in 20 seconds.");
	}
}
