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

	static Orchestrator orchestrator(Path dir) throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		String start = java + "\t-cp\t" + System.getProperty("java.class.path") + "\tBraneVik";
		Properties conf = new Properties();
		conf.put("home", dir.resolve("orchestrator").toString());
		conf.put("engine_home", dir.resolve("engine").toString());
		conf.put("jobs_location", dir + "/");
		conf.put("local_engine", "true");
		conf.put("schedules", "false");
		conf.put("supervisor_cmd", start);
		conf.put("runner_cmd", java + "\t-Dcrushmft.jobs_location=" + dir + "/\t-cp\t" + System.getProperty("java.class.path") + "\tBraneVik");
		Orchestrator o = new Orchestrator(conf, new JobsHost(dir + "/"), LinkLog.none());
		o.start();
		return o;
	}

	/** The orchestrator starts its local engine with the program's -JOB_ENGINE option, and the engine comes online. */
	@Test
	public void localEngineStartsThroughTheProgramsOption(@TempDir Path dir) throws Exception {
		Orchestrator o = orchestrator(dir);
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
		} finally {
			o.stopLocalEngine(20000);
			o.stop();
		}
	}
}
