package com.branevik.job.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.job.JobFilesHandler;
import com.branevik.job.link.CallException;
import com.branevik.job.link.LinkLog;
import com.branevik.job.orch.EngineRef;
import com.branevik.job.orch.Host;
import com.branevik.job.orch.Orchestrator;
import com.branevik.job.orch.RunRecord;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SupervisorModeTest {

	/** The host an orchestrator in a process of its own has: the jobs saved under its jobs location, and no services. */
	static class JobsHost implements Host {
		final String jobs;

		JobsHost(String jobs) {
			this.jobs = jobs;
		}

		public Properties job(String name) {
			Object o = JobFilesHandler.readXMLObject(jobs + "jobs/" + name + "/job.XML");
			return o instanceof Properties ? (Properties) o : null;
		}

		public Object service(String run, boolean known, Map authority, Map profileRule, String service, String method, Map args) throws Exception {
			throw new CallException("not_available", "no service " + service + "." + method + " here");
		}

		public void serviceNotice(String run, boolean known, Map authority, String service, String method, Map args) {
		}

		public void engineLog(String id, List lines) {
		}

		public Map runnerSettings() {
			return new LinkedHashMap();
		}

		public void alert(String title, String message, Map details) {
		}

		public void ended(RunRecord run) {
		}
	}

	/** An orchestrator whose local engine is this program's -JOB_ENGINE supervisor, for the host given. */
	public static Orchestrator orchestrator(Path dir, Host host) throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		String start = java + "\t-cp\t" + System.getProperty("java.class.path") + "\tBraneVik";
		Properties conf = new Properties();
		conf.put("home", dir.resolve("orchestrator").toString());
		conf.put("engine_home", dir.resolve("engine").toString());
		conf.put("jobs_location", dir + "/");
		conf.put("local_engine", "true");
		conf.put("schedules", "false");
		conf.put("supervisor_cmd", start);
		conf.put("runner_cmd", java + "\t-Dcrushmft.jobs_location=" + dir + "/\t-Dcrushmft.log_location=" + dir + "/logs/\t-Dcrushmft.config=" + dir + "/\t-cp\t" + System.getProperty("java.class.path") + "\tBraneVik");
		Orchestrator o = new Orchestrator(conf, host, LinkLog.none());
		o.start();
		return o;
	}

	/** The orchestrator starts its local engine with the program's -JOB_ENGINE option, and the engine comes online. */
	@Test
	public void localEngineStartsThroughTheProgramsOption(@TempDir Path dir) throws Exception {
		Orchestrator o = orchestrator(dir, new JobsHost(dir + "/"));
		try {
			EngineRef local = null;
			for (int x = 0; x < 300 && (local == null || !local.state.equals(EngineRef.ONLINE)); x++) {
				Thread.sleep(100);
				for (EngineRef e : o.engineList())
					if (e.local)
						local = e;
			}
			assertNotNull(local);
			assertEquals(EngineRef.ONLINE, local.state, new String(Files.readAllBytes(dir.resolve("engine/log/supervisor.out"))));
			assertTrue(new File(dir.toFile(), "engine/engine.lock").exists());
			// a Find and Copy job, saved as the admin commands save it, runs on a runner of that engine
			Path in = Files.createDirectories(dir.resolve("in")), out = Files.createDirectories(dir.resolve("out"));
			Files.write(in.resolve("one.txt"), "one".getBytes());
			Properties job = new Properties();
			job.put("scheduleName", "findcopy");
			job.put("connections", vector(connection("start", "1")));
			job.put("tasks", vector(task("1", "Find", "2", "findUrl", "file://" + in.toAbsolutePath() + "/", "findFilter", "*", "depth", "1"), task("2", "Copy", null, "destPath", "file://" + out.toAbsolutePath() + "/{name}", "threads", "1")));
			Files.createDirectories(dir.resolve("jobs/findcopy"));
			assertTrue(JobFilesHandler.writeXMLObject(dir + "/jobs/findcopy/job.XML", job, "job"));
			RunRecord r = o.submit(com.branevik.job.link.Values.of("job", "findcopy", "trigger", "manual", "trigger_user", ""));
			assertTrue(r.waitEnd(60000));
			assertEquals("completed", r.status, r.last_error);
			assertEquals("one", new String(Files.readAllBytes(out.resolve("one.txt"))));
		} finally {
			o.stopLocalEngine(20000);
			o.stop();
		}
	}

	public static java.util.Vector vector(Properties... p) {
		return new java.util.Vector(java.util.Arrays.asList(p));
	}

	public static Properties connection(String type, String id) {
		Properties c = new Properties();
		c.put("type", type);
		c.put("connectionID", id);
		return c;
	}

	public static Properties task(String id, String type, String next, String... settings) {
		Properties t = new Properties();
		t.put("connectionID", id);
		t.put("type", type);
		t.put("name", type + id);
		t.put("sourceFilter", "*");
		for (int x = 0; x + 1 < settings.length; x += 2)
			t.put(settings[x], settings[x + 1]);
		t.put("connections", next == null ? new java.util.Vector() : vector(connection("success", next)));
		return t;
	}
}
