package com.branevik.rbac;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RunAuthorityTest {

	@AfterEach
	void unbind() {
		Current.bind(null);
		Current.pathMode = "report";
		Current.endpointMode = "report";
		Current.reporter = null;
	}

	static Properties task(String type) {
		Properties t = new Properties();
		t.put("type", type);
		t.put("name", type);
		return t;
	}

	static RunAuthority authority(String storage, String... perms) {
		RunAuthority a = new RunAuthority();
		a.label = "nightly as job-editor";
		a.storage = storage;
		for (String p : perms) a.grants.add(new Grant(p, null, null, null, "job-editor"));
		return a;
	}

	/** The catalog loads whole; a job's task needs the permission its type has in it, tier 0 types and
	 *  types the catalog does not list are the Administrator's, and an SQL task loading its own driver is tier 0. */
	@Test
	public void tasksCheckedAgainstTheCatalog() {
		assertNull(Catalog.get().error);
		RunAuthority a = authority("all", "jobs.task.files", "jobs.task.sql");
		assertNull(RunAuthority.checkTask(a.grants, task("Copy"), null));
		assertNull(RunAuthority.checkTask(a.grants, task("end"), null));
		assertTrue(RunAuthority.checkTask(a.grants, task("Http"), null).indexOf("jobs.task.http") >= 0);
		assertTrue(RunAuthority.checkTask(a.grants, task("Execute"), null).indexOf("tier 0") >= 0);
		assertTrue(RunAuthority.checkTask(a.grants, task("Teleport"), null).indexOf("not in the catalog") >= 0);
		Properties sql = task("SQL");
		assertNull(RunAuthority.checkTask(a.grants, sql, null));
		sql.put("db_driver_file", "/tmp/driver.jar");
		assertTrue(RunAuthority.checkTask(a.grants, sql, null).indexOf("tier 0") >= 0);
		Vector tasks = new Vector();
		tasks.addElement(task("Copy"));
		tasks.addElement(task("Execute"));
		assertTrue(RunAuthority.checkTasks(a.grants, tasks, null).startsWith("task Execute: "));
	}

	/** The bridge: a method the catalog gives the job's grants passes, one it does not is refused, and
	 *  the methods that change users never pass. */
	@Test
	public void bridgeMethodsNeedTheirPermission() {
		RunAuthority a = authority("all", "jobs.variables.global.set");
		assertNull(a.bridgeRefusal("setGlobalVariable"));
		assertNull(a.bridgeRefusal("getEmailTemplate"));
		assertEquals("runOnDmz needs jobs.dmz.run", a.bridgeRefusal("runOnDmz"));
		assertTrue(a.bridgeRefusal("createUser").indexOf("changes users") >= 0);
		assertTrue(a.bridgeRefusal("nothingLikeThis").indexOf("not in the catalog") >= 0);
		Actor prior = Current.bind(a.actor());
		try {
			assertThrows(SecurityException.class, () -> RunAuthority.bridge("runOnDmz"));
			RunAuthority.bridge("setGlobalVariable");
		} finally {
			Current.restore(prior);
		}
	}

	/** A running job's actor is held to its storage: in report mode a path outside it is only reported,
	 *  in enforce mode it is refused, and the server's protected paths are refused inside the storage too. */
	@Test
	public void pathGuardOfARunningJob(@TempDir Path dir) throws Exception {
		File data = new File(dir.toFile(), "data");
		File own = new File(data, "prefs");
		own.mkdirs();
		RunAuthority a = authority(Scope.fileSelectorOfPath(data.getCanonicalPath()), "jobs.task.files");
		a.protectedPaths.addElement(own.getCanonicalPath());
		Vector reports = new Vector();
		Current.reporter = new Current.Reporter() {
			public void report(String event, Actor actor, String detail, String reason, boolean refused) {
				reports.addElement(event + " " + refused + " " + reason);
			}
		};
		Current.bind(a.actor());
		Current.checkPath(new File(data, "in/a.txt").getPath());
		Current.checkPath(new File(dir.toFile(), "elsewhere/a.txt").getPath());
		assertEquals(1, reports.size());
		assertTrue(reports.elementAt(0).toString().startsWith("guard.path false path is outside the storage scope"));
		Current.pathMode = "enforce";
		SecurityException e = assertThrows(SecurityException.class, () -> Current.checkPath(new File(own, "prefs.XML").getPath()));
		assertTrue(e.getMessage().indexOf("server's own files") >= 0);
		assertThrows(SecurityException.class, () -> Current.checkPath(new File(data, "../x").getPath()));
		Current.bind(null);
		Current.checkPath(new File(dir.toFile(), "elsewhere").getPath());
	}

	/** A job's urls must lie in its storage scope, and reach this server only where the scope names it. */
	@Test
	public void endpointGuardOfARunningJob() {
		Current.endpointMode = "enforce";
		Current.bind(authority("host:files.example.com;host:127.0.0.1").actor());
		Current.checkUrl("sftp://u:p@files.example.com:22/in/", "files.example.com");
		Current.checkUrl("http://127.0.0.1:8080/x", "127.0.0.1");
		// an @ in the path is no userinfo: the host stays files.example.com
		Current.checkUrl("ftp://files.example.com:21/in/bob@b.org/", "files.example.com");
		SecurityException e = assertThrows(SecurityException.class, () -> Current.checkUrl("https://other.example.org/x", "other.example.org"));
		// the server's url parser (RbacServer) names the default port, the library's own leaves it out
		assertTrue(e.getMessage().matches("Access denied: https://other\\.example\\.org(:443)?/x is outside the storage scope"), e.getMessage());
		Current.bind(authority("all").actor());
		Current.checkUrl("https://other.example.org/x", "other.example.org");
		e = assertThrows(SecurityException.class, () -> Current.checkUrl("http://localhost:9090/admin", "127.0.0.1"));
		assertTrue(e.getMessage().indexOf("reaches this server") >= 0);
		assertNotNull(EndpointPolicy.closedAddress("::1"));
		assertNull(EndpointPolicy.closedAddress("192.0.2.7"));
	}
}
