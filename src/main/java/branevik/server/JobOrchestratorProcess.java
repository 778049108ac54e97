/*
 * Starts a job orchestrator as a standalone process. main picks a home directory, opens an
 * appending log there, and gets its settings from conf. It then builds a HostLink and an
 * Orchestrator that refer to each other and starts the orchestrator. When remote_port is set, a
 * listener for other machines opens at once, or only once a standing-by orchestrator becomes
 * active. A shutdown hook stops the hosts, the local engine and the orchestrator, while main only
 * sleeps; conf stores its command lines as tab-separated strings.
 */
package branevik.server;

import com.branevik.job.link.LinkLog;
import com.branevik.job.orch.HostLink;
import com.branevik.job.orch.Orchestrator;
import com.branevik.utils.fips.Fips;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/** Runs a job orchestrator in a process of its own, with its home, log and
    orchestrator.conf in one directory. */
public class JobOrchestratorProcess {
	public static void main(String[] args) throws Exception {
		// The home is the second argument when one is given, else orchestrator under the working
		// directory; mkdirs does nothing when it already exists.
		File home = new File(args.length > 1 ? args[1] : "orchestrator").getAbsoluteFile();
		home.mkdirs();
		// The stream appends to orchestrator.log across restarts and flushes on each println.
		java.io.PrintStream out = new java.io.PrintStream(new java.io.FileOutputStream(new File(home, "orchestrator.log"), true), true, "UTF-8");
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		LinkLog log = new LinkLog() {
			public void log(int level, String s) {
				// Levels above 1 are dropped; levels 1 and below go to the file, and levels 0 and
				// below are also echoed to the console.
				if (level > 1) return;
				String line;
				// SimpleDateFormat is not thread-safe, and the log is also used from the listener
				// and the shutdown hook, so formatting is serialized on it.
				synchronized (sdf) {
					line = sdf.format(new Date()) + " " + s;
				}
				out.println(line);
				if (level <= 0) System.out.println(line);
			}
			public void log(int level, Throwable t) {
				if (level > 1) return;
				// Stack traces go to the file only, never to the console.
				t.printStackTrace(out);
			}
		};
		String java_insecure = JavaSecurityCheck.check();
		// check returns an empty string when there is nothing to warn about.
		if (!java_insecure.equals("")) log.log(0, "WARNING: " + java_insecure);
		log.log(0, JavaSecurityCheck.logLine());
		Properties conf = conf(home);
		HostLink hosts = new HostLink(conf, log);
		Orchestrator orchestrator = new Orchestrator(conf, hosts, log);
		// The Orchestrator takes the HostLink in its constructor, so the link is built first and
		// only then given the orchestrator; both are wired before start.
		hosts.attach(orchestrator);
		orchestrator.start();
		// A missing or blank remote_port opens no listener for other machines.
		String port = conf.getProperty("remote_port", "").trim();
		if (!port.equals("")) {
			// A standing-by orchestrator opens its listener only once it becomes active
			branevik.cluster.NodeIdentity me = branevik.cluster.NodeIdentity.open(new File(home, "cluster").getPath() + "/", true);
			Runnable listen = () -> {
				try {
					// A non-numeric port makes parseInt throw into the catch below, so the failure
					// is logged and the process keeps running without the listener.
					log.log(0, "Job orchestrator: engines and hosts on other machines connect at " + orchestrator.listenRemote(JobHost.engineContext(me), me.cert, conf.getProperty("remote_bind", "").trim(), Integer.parseInt(port)) + ", pin " + me.pin.toLowerCase());
				} catch (Exception e) {
					log.log(0, "Job orchestrator: no listener for other machines: " + e);
				}
			};
			if (orchestrator.standing()) orchestrator.on_active = listen;
			else listen.run();
		}
		// Hosts are stopped first, then the local engine with 20000L, then the orchestrator
		// itself.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			hosts.stop();
			orchestrator.stopLocalEngine(20000L);
			orchestrator.stop();
		}));
		log.log(0, "Job orchestrator " + orchestrator.id() + (orchestrator.standing() ? " standing by" : " running") + " in " + home + "; hosts: " + conf.getProperty("hosts", "") + " (identities in " + new File(home, "hosts") + ")");
		// main only idles so the JVM stays up; ending the process runs the shutdown hook above.
		while (true)
			Thread.sleep(60_000);
	}

	/** Reads orchestrator.conf from the home, writing a default one when there is
	    none, and fills in the locations and the supervisor and runner commands. */
	static Properties conf(File home) throws Exception {
		File conf = new File(home, "orchestrator.conf");
		Properties p = new Properties();
		if (conf.exists()) {
			try (java.io.FileInputStream f = new java.io.FileInputStream(conf)) {
				p.load(f);
			}
		} else {
			Properties seed = new Properties();
			seed.put("hosts", "server1");
			// The default jobs location is the home's parent, so a home of /opt/mft/orchestrator
			// seeds /opt/mft/.
			seed.put("jobs_location", home.getParentFile().getPath() + "/");
			seed.put("local_engine", "true");
			seed.put("remote_port", "");
			seed.put("remote_bind", "");
			seed.put("standby", "false");
			try (java.io.FileOutputStream f = new java.io.FileOutputStream(conf)) {
				seed.store(f, "a job orchestrator in a process of its own (BraneVik design/49)");
			}
			// The seeded values also go into p, so a first run uses exactly what it just wrote.
			p.putAll(seed);
		}
		String jobs = p.getProperty("jobs_location", home.getParentFile().getPath() + "/");
		// Guarantees a trailing separator: /srv/jobs becomes /srv/jobs/, while a value already
		// ending in a backslash is kept.
		if (!jobs.endsWith("/") && !jobs.endsWith("\\")) jobs += "/";
		p.put("jobs_location", jobs);
		// home always comes from the directory in use and overrides any value in the file.
		p.put("home", home.getPath());
		if (!p.containsKey("engine_home")) p.put("engine_home", new File(home, "engine").getPath());
		if (!p.containsKey("java_filter")) p.put("java_filter", "maxdepth=25;java.lang.*;java.util.*;java.text.*;sun.util.calendar.*;java.math.*;com.branevik.**;branevik.**;javax.net.**;java.io.*;java.net.*;byte;!*");
		String java = JobHost.java();
		StringBuilder missing = new StringBuilder();
		List<String> start = JobHost.programStart(missing);
		if (start == null) {
			// programStart returns null and explains why in missing; the note is kept only when no
			// supervisor_cmd is configured, because only then is the fallback jar used.
			if (!p.containsKey("supervisor_cmd")) p.put("program_missing", missing.toString());
			start = new ArrayList<String>(Arrays.asList("-jar", new File("CrushLauncher.jar").getAbsolutePath()));
		}
		if (!p.containsKey("supervisor_cmd")) {
			ArrayList<String> sup = new ArrayList<String>(Arrays.asList(java, "-Xmx128m", "-Djava.awt.headless=true"));
			sup.addAll(start);
			p.put("supervisor_cmd", String.join("\t", Fips.childCommand(sup)));
		}
		if (!p.containsKey("runner_cmd")) {
			ArrayList<String> runner = new ArrayList<String>();
			runner.add(java);
			runner.add("-XX:+ExitOnOutOfMemoryError");
			runner.add("-Djava.awt.headless=true");
			runner.add("-Dcrushmft.jobs_location=" + jobs);
			if (System.getProperty("crushmft.prefs") != null) runner.add("-Dcrushmft.prefs=" + System.getProperty("crushmft.prefs"));
			if (System.getProperty("crushmft.config") != null) runner.add("-Dcrushmft.config=" + System.getProperty("crushmft.config"));
			runner.add("--add-opens=jdk.management/com.sun.management.internal=ALL-UNNAMED");
			runner.addAll(start);
			Fips.childCommand(runner);
			p.put("runner_cmd", String.join("\t", runner));
		}
		return p;
	}
}
