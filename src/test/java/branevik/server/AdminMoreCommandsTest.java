package branevik.server;

import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.Common;
import branevik.handlers.UserTools;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web interface's commands whose members the API calls too: the updater's, the job folders', the connection profiles', the blocked names',
 * the gateway's and OAuth's, FIPS and the second factor's set-up, run over HTTP by an admin, a limited admin
 * (SERVER_VIEW) refused those of other roles, the share commands refused unlicensed, and zip.
 */
public class AdminMoreCommandsTest {
	@TempDir
	static File dir;
	static int http;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		System.setProperty("crushmft.prefs", dir.getPath() + "/");
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		settings.put("jobs_location", dir.getPath() + "/");
		Vector list = new Vector();
		list.addElement(ServerSessionHTTPTest.port("HTTP", http = ServerSessionHTTPTest.freePort()));
		settings.put("server_list", list);
		new ServerStatus(false, settings);
		ServerSessionS3Test.admin(dir);
		Properties viewer = new Properties();
		viewer.put("password", ServerStatus.thisObj.common_code.encode_pass("secret2", "SHA256", ""));
		viewer.put("site", "(SERVER_VIEW)");
		UserTools.writeUser("MainUsers", "viewer", viewer);
		UserTools.writeVFS("MainUsers", "viewer", new Properties(), false);
		for (int x = 0; x < 100 && !((Properties) list.elementAt(0)).getProperty("running", "").equals("true"); x++)
			Thread.sleep(50);
		ServerSessionHTTPTest.noLicenceTicks();
	}

	@AfterAll
	static void stop() {
		ServerStatus.thisObj.stop_this_server(0);
	}

	static String post(String cookie, String form) throws Exception {
		String r = ServerSessionHTTPTest.function(http, "x", cookie, form);
		return r.substring(r.indexOf("\r\n\r\n") + 4);
	}

	/** Signs the user in: a function that runs a command (with its form fields) in his session and answers its body. */
	static java.util.function.Function<String, String> web(String user, String pass) throws Exception {
		String r = ServerSessionHTTPTest.function(http, "x", null, "command=login&username=" + user + "&password=" + pass);
		String cookie = r.replaceAll("(?s).*Set-Cookie: CrushAuth=([^;]*);.*", "$1"), c2f = r.replaceAll("(?s).*<c2f>(.*)</c2f>.*", "$1");
		return command -> {
			try {
				return Common.url_decode(post(cookie, "command=" + command + "&c2f=" + c2f));
			} catch (Exception e) {
				return "" + e;
			}
		};
	}

	@Test
	public void anAdminRunsTheCommandsTheApiAnswers() throws Exception {
		java.util.function.Function<String, String> admin = web("admin", "secret1");
		assertTrue(admin.apply("updateNowProgress").indexOf("<currentStatus>idle</currentStatus><currentLoc>0</currentLoc>") > 0);
		assertTrue(admin.apply("javaRuntimeStatus").indexOf("\"running\":\"" + Runtime.version()) > 0);
		assertEquals("{\"state\":\"none\"}", admin.apply("clusterRollingUpdateStatus"));
		assertTrue(admin.apply("gatewayOverview").startsWith("{\"ok\":true,\"apps\":[]"));
		assertTrue(admin.apply("oauthOverview").startsWith("{\"ok\":true,\"settings\":"));
		assertEquals("{\"fips\":false,\"mode\":\"off\",\"ok\":true}", admin.apply("getFipsInfo"));
		assertTrue(admin.apply("getCertPins").indexOf("<response>OK</response><exists>false</exists>") > 0);
		assertTrue(admin.apply("blockUsername&username=Mallory").indexOf("SUCCESS") > 0);
		assertTrue(admin.apply("getBlockedUsernames").indexOf("ATTEMPT:Mallory:blocked by admin") > 0);
		assertTrue(AdminControls.usernameBlocked("mallory"));
		admin.apply("unblockUsername&username=Mallory");
		assertFalse(AdminControls.usernameBlocked("mallory"));
		// the page sends the name URL-encoded; the block holds the name as it signs in
		assertTrue(admin.apply("blockUsername&username=mal%40example.com").indexOf("SUCCESS") > 0);
		assertTrue(AdminControls.usernameBlocked("mal@example.com"));
		admin.apply("unblockUsername&username=mal%40example.com");
		assertFalse(AdminControls.usernameBlocked("mal@example.com"));
		assertTrue(admin.apply("makedirJob&item_name=in/box").indexOf("SUCCESS") > 0);
		assertTrue(admin.apply("renamedirJob&item_name1=in/box&item_name2=outbox").indexOf("SUCCESS") > 0);
		assertTrue(new File(dir, "jobs/in/outbox").isDirectory());
		assertTrue(admin.apply("addJob&name=in%2Foutbox%2Fnightly&data=" + Common.url_encode("<job type=\"properties\"><tasks type=\"vector\"></tasks></job>")).indexOf("SUCCESS") > 0);
		assertTrue(admin.apply("deletedirJob&item_name1=in").indexOf("FAILURE:The folder is not empty") > 0);
		// once the job's folder is gone, in holds only an empty folder, no job
		UserTools.deleteTree(new File(dir, "jobs/in/outbox/nightly"));
		assertTrue(admin.apply("deletedirJob&item_name1=in").indexOf("SUCCESS") > 0);
		assertFalse(new File(dir, "jobs/in").exists());
		// the second factor's set-up answers before a sign-in; a token no sign-in opened has expired
		assertTrue(Common.url_decode(post(null, "command=setupAppBegin&setup_token=none")).indexOf("<response>ERROR:The set-up expired. Sign in again.</response>") > 0);
	}

	@Test
	public void aLimitedAdminRunsOnlyThoseOfHisRolesAndSharesNeedTheLicence() throws Exception {
		java.util.function.Function<String, String> viewer = web("viewer", "secret2");
		assertTrue(viewer.apply("updateStatus").startsWith("{\"state\":"));
		assertEquals("{\"fips\":false,\"mode\":\"off\",\"ok\":true}", viewer.apply("getFipsInfo"));
		assertTrue(viewer.apply("updateIdle").indexOf("FAILURE:Access Denied.") > 0);
		assertTrue(viewer.apply("blockUsername&username=admin").indexOf("FAILURE:Access Denied.") > 0);
		assertFalse(AdminControls.usernameBlocked("admin"));
		assertTrue(ServerStatus.siBG("allow_logins"));
		java.util.function.Function<String, String> admin = web("admin", "secret1");
		for (String c : new String[] { "getTempAccounts", "removeTempAccount&tempaccount_user=x", "publish&paths=/" })
			assertTrue(admin.apply(c).indexOf("This server has no license yet, so sharing links is not available.") > 0, c);
		assertTrue(admin.apply("prometheusMetrics").indexOf("FAILURE:This server has no license yet, so monitoring (SIEM, syslog, Prometheus, SNMP) is not available.") > 0);
	}

	/** A profile saved over the web is listed, found by a job's call and serves the VFS item that names it; it is renamed and deleted. */
	@Test
	public void aSavedConnectionProfileServesTheItemsThatNameIt() throws Exception {
		new File(dir, "store/sub").mkdirs();
		java.nio.file.Files.write(new File(dir, "store/sub/in_store.txt").toPath(), new byte[1]);
		Properties item = new Properties();
		item.put("url", new File(dir, "store").toURI().toString());
		java.util.function.Function<String, String> admin = web("admin", "secret1");
		String items = Common.url_encode(Common.getXMLString(new Vector(java.util.List.of(item)), "vfs_items", null));
		assertTrue(admin.apply("saveConnectionProfile&name=store&vfs_items=" + items).indexOf("Success") > 0);
		String r = admin.apply("getConnectionProfiles");
		assertTrue(r.indexOf("<name>store</name>") > 0 && r.indexOf("<url>" + item.getProperty("url") + "</url>") > 0, r);
		assertEquals("store", ((Properties) JobServices.answer("keys.profile", com.branevik.job.link.Values.of("name", "store"), null)).getProperty("name"));
		VFS vfs = new VFS(new Vector(java.util.List.of(RemoteItemsTest.vfs(new String[] { "linked", "{connect_start}store{connect_end}sub/" }))));
		assertEquals("in_store.txt ", RemoteItemsTest.names(vfs, "/linked/"));
		assertTrue(admin.apply("saveConnectionProfile&name=store&type=rename&newName=shop").indexOf("Success") > 0);
		assertTrue(admin.apply("getConnectionProfiles").indexOf("<name>shop</name>") > 0);
		assertTrue(admin.apply("saveConnectionProfile&name=shop&type=delete").indexOf("Success") > 0);
		assertTrue(admin.apply("getConnectionProfiles").indexOf("<name>") < 0);
	}

	/**
	 * Behind the jobs and remote engines licence an admin lists the job engines, enrols one that
	 * links through the web port's /JOBLINK/ and runs a job, drains and undrains it, and makes an
	 * agent's engine that a Link's use_dmz agent:<name> runs on; a run waiting for an engine makes
	 * the job engine's health IMPAIRED.
	 */
	@Test
	public void anAdminRunsTheJobEngines() throws Exception {
		branevik.licensing.Licensing.forTest(new branevik.licensing.Entitlements(branevik.licensing.Entitlements.State.ACTIVE, null, null, java.util.EnumSet.of(branevik.licensing.core.Feature.JOBS, branevik.licensing.core.Feature.REMOTE_JOB_ENGINES), branevik.licensing.core.Limits.FREE, java.time.Instant.now(), null, false));
		System.setProperty("crushmft.config", dir.getPath() + "/config/");
		branevik.cluster.NodeIdentity.reload();
		com.branevik.job.orch.Orchestrator o = com.branevik.job.engine.SupervisorModeTest.orchestrator(dir.toPath(), new JobHost());
		com.branevik.job.JobBroker.orch = o;
		JobHost.webLinks(o);
		Process far = null, agent = null;
		try {
			java.util.function.Function<String, String> admin = web("admin", "secret1");
			assertTrue(admin.apply("getJobEngines").indexOf("<name>local</name>") > 0);
			String code = admin.apply("newJobEngineCode&name=far").replaceAll("(?s).*<code>(.*)</code>.*", "$1"), ws = "ws://127.0.0.1:" + http + "/JOBLINK/";
			far = engine("-Dcrushmft.joblink.ws_enrol=true", new File(dir, "far"), "enrol", ws, code);
			for (int x = 0; x < 300 && !o.engineReady("far"); x++)
				Thread.sleep(100);
			com.branevik.job.orch.RunRecord r = o.submit(com.branevik.job.link.Values.of("job", "farjob", "job_def", com.branevik.job.svc.Svc.plain(job("farjob", "GLOBAL_far")), "engine", "far"));
			assertTrue(r.waitEnd(120000));
			assertEquals("completed", r.status, r.last_error);
			assertTrue(admin.apply("jobEngineAction&engine=far&action=drain").indexOf("<response>SUCCESS") > 0);
			assertTrue(admin.apply("getJobEngine&engine=far").indexOf("<draining>true</draining>") > 0);
			assertTrue(admin.apply("jobEngineAction&engine=far&action=undrain").indexOf("<response>SUCCESS") > 0);
			assertTrue(admin.apply("getJobEngine&engine=far").indexOf("<draining>false</draining>") > 0);
			// an agent's engine: its identity and key, linked through /JOBLINK/
			String a = admin.apply("agentEngine&name=A2&user=admin");
			new com.branevik.job.link.Identity(a.replaceAll("(?s).*<engine_id>(.*)</engine_id>.*", "$1"), java.util.HexFormat.of().parseHex(a.replaceAll("(?s).*<engine_key>(.*)</engine_key>.*", "$1"))).save(new File(dir, "agent/identity"));
			Properties conf = new Properties();
			try (java.io.FileInputStream f = new java.io.FileInputStream(new File(dir, "engine/engine.conf"))) {
				conf.load(f);
			}
			conf.remove("link_addr_file");
			conf.put("link_addr", ws);
			conf.put("name", "agent:A2");
			try (java.io.FileOutputStream f = new java.io.FileOutputStream(new File(dir, "agent/engine.conf"))) {
				conf.store(f, null);
			}
			agent = engine("-Dx=y", new File(dir, "agent"));
			for (int x = 0; x < 300 && !JobHost.agentEngineReady("A2"); x++)
				Thread.sleep(100);
			assertTrue(admin.apply("addJob&name=agentjob&data=" + Common.url_encode(Common.getXMLString(job("agentjob", "GLOBAL_agent2"), "job", null))).indexOf("SUCCESS") > 0);
			Properties link = job("links", "x");
			link.put("tasks", com.branevik.job.engine.SupervisorModeTest.vector(com.branevik.job.engine.SupervisorModeTest.task("1", "Link", null, "link", "job:agentjob", "use_dmz", "agent:A2")));
			r = o.submit(com.branevik.job.link.Values.of("job", "links", "job_def", com.branevik.job.svc.Svc.plain(link), "engine", "local"));
			assertTrue(r.waitEnd(120000));
			String log = new String(java.nio.file.Files.readAllBytes(new File(r.log).toPath()));
			assertTrue(log.contains("on engine:agent:A2 ended: completed"), log);
			assertEquals("ran", ((Properties) com.branevik.client.Common.System2.get("global_variables")).getProperty("GLOBAL_agent2"));
			// a run waiting for an engine that never comes
			r = o.submit(com.branevik.job.link.Values.of("job", "waits", "job_def", com.branevik.job.svc.Svc.plain(job("waits", "x")), "engine", "none"));
			r.wait_since = System.currentTimeMillis() - 700000;
			for (int x = 0; x < 100 && !ServerStatus.server_info.getProperty("health_job_engine", "").equals("IMPAIRED"); x++)
				Thread.sleep(100);
			assertTrue(ServerStatus.server_info.getProperty("health_job_engine_msg", "").startsWith("Run " + r.id + " of job waits has waited"));
		} finally {
			for (String e : new String[] { "far", "agent:A2" })
				o.engineCommand(e, "shutdown", "", 5000);
			for (Process p : new Process[] { far, agent })
				if (p != null && !p.waitFor(20, java.util.concurrent.TimeUnit.SECONDS))
					p.destroyForcibly();
			o.stopLocalEngine(20000);
			o.stop();
			com.branevik.job.JobBroker.orch = null;
			branevik.licensing.Licensing.forTest(branevik.licensing.Entitlements.unlicensed("no_license", java.time.Instant.now()));
			System.clearProperty("crushmft.config");
		}
	}

	/** A job of one task that sets the global variable to ran. */
	static Properties job(String name, String variable) {
		Properties job = new Properties();
		job.put("scheduleName", name);
		job.put("connections", com.branevik.job.engine.SupervisorModeTest.vector(com.branevik.job.engine.SupervisorModeTest.connection("start", "1")));
		job.put("tasks", com.branevik.job.engine.SupervisorModeTest.vector(com.branevik.job.engine.SupervisorModeTest.task("1", "UserVariable", null, "varName", variable, "varValue", "ran")));
		return job;
	}

	/** A job engine of its own process: BraneVik -JOB_ENGINE home, and the rest. */
	static Process engine(String property, File home, String... more) throws Exception {
		home.mkdirs();
		Vector cmd = new Vector(java.util.List.of(System.getProperty("java.home") + "/bin/java", property, "-cp", System.getProperty("java.class.path"), "BraneVik", "-JOB_ENGINE", home.getPath()));
		cmd.addAll(java.util.List.of(more));
		return new ProcessBuilder(cmd).directory(home).redirectErrorStream(true).redirectOutput(new File(home, "supervisor.out")).start();
	}

	@Test
	public void foldersAreZippedInTheBackground() throws Exception {
		new File(dir, "admin/docs/sub").mkdirs();
		java.nio.file.Files.write(new File(dir, "admin/docs/sub/b.txt").toPath(), "beta".getBytes("UTF8"));
		java.util.function.Function<String, String> admin = web("admin", "secret1");
		assertTrue(admin.apply("zip&names=%2Fhome%2Fdocs&path=%2Fhome%2F").indexOf("<response>Started zipping /home/docs.zip</response>") > 0);
		File zip = new File(dir, "admin/docs.zip");
		Vector names = new Vector();
		for (int x = 0; x < 100 && names.size() < 3; x++, Thread.sleep(50))
			try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip)) {
				names = new Vector(java.util.Collections.list(z.entries()).stream().map(e -> e.getName()).toList());
			} catch (java.io.IOException e) {
			}
		assertEquals("[docs/, docs/sub/, docs/sub/b.txt]", names.toString());
		assertTrue(admin.apply("zip&names=%2Fhome%2Fdocs&path=%2Fhome%2F").indexOf("ERROR: /home/docs.zip: exists") > 0);
		assertTrue(admin.apply("zip&names=%2Fhome%2Fnone&path=%2Fhome%2F").indexOf("ERROR: /home/none: not found") > 0);
	}
}
