package branevik.handlers;

import static org.junit.jupiter.api.Assertions.*;

import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.server.JobHost;
import branevik.server.RETR_handler;
import branevik.server.STOR_handler;
import branevik.server.ServerStatus;

import com.branevik.job.JobFilesHandler;
import com.branevik.job.engine.SupervisorModeTest;
import com.branevik.job.orch.Orchestrator;
import com.branevik.job.orch.RunRecord;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Users written to a folder of their own, logged in through SessionCrush, working in their VFS. */
public class SessionCrushTest {
	@TempDir
	static File dir;

	static final String ALL = "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)";

	@BeforeAll
	static void users() throws Exception {
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		settings.put("server_list", new Vector());
		new ServerStatus(false, settings);
		ServerStatus.thisObj.common_code.writeAdminUser("admin", "secret1", "MainUsers", false);
		home("admin", ALL);
		user("bob", "secret2", "", ALL);
		user("reader", "secret3", "(CONNECT)", "(read)(view)");
	}

	/** A user of MainUsers with a VFS of one folder, home, with privs on it. */
	static void user(String name, String password, String site, String privs) throws Exception {
		Properties u = new Properties();
		u.put("password", ServerStatus.thisObj.common_code.encode_pass(password, "SHA256", "salt_" + name));
		u.put("salt", "salt_" + name);
		u.put("site", site);
		UserTools.writeUser("MainUsers", name, u);
		home(name, privs);
	}

	static void home(String name, String privs) throws Exception {
		new File(dir, name).mkdirs();
		Properties virtual = new Properties();
		Properties home = new Properties();
		Properties vItem = new Properties();
		vItem.put("url", new File(dir, name).toURI().toString());
		Vector vItems = new Vector();
		vItems.addElement(vItem);
		home.put("virtualPath", "/home");
		home.put("name", "home");
		home.put("type", "FILE");
		home.put("vItems", vItems);
		virtual.put("/home", home);
		Properties permissions = new Properties();
		permissions.put("/", privs);
		Vector v = new Vector();
		v.addElement(permissions);
		virtual.put("vfs_permissions_object", v);
		UserTools.writeVFS("MainUsers", name, virtual, false);
	}

	static SessionCrush session() {
		Properties server_item = new Properties();
		server_item.put("serverType", "HTTP");
		server_item.put("linkedServer", "MainUsers");
		server_item.put("port", "0");
		return new SessionCrush(null, 1, "127.0.0.1", 0, "127.0.0.1", "127.0.0.1_0", server_item);
	}

	static void waitFor(Properties active2) throws Exception {
		for (int x = 0; x < 500 && !active2.getProperty("active").equals("false"); x++)
			Thread.sleep(10);
	}

	@Test
	public void adminUploadsListsRenamesAndDownloads() throws Exception {
		SessionCrush s = session();
		assertTrue(s.login_user_pass(false, true, "admin", "secret1"), s.uiSG("lastLog"));
		assertEquals("/home/", s.SG("root_dir"));

		STOR_handler stor = new STOR_handler();
		s.stor_files_pool_used.addElement(stor);
		Socket up = stor.start(s, "/home/a.txt", 0);
		OutputStream out = up.getOutputStream();
		out.write("hello there".getBytes("UTF8"));
		out.close();
		waitFor(stor.active2);
		assertFalse(stor.inError, stor.stop_message);
		stor.freeStor();
		assertEquals("hello there", new String(Files.readAllBytes(new File(dir, "admin/a.txt").toPath()), "UTF8"));

		Vector list = s.uVFS.getListing(new Vector(), "/home/");
		assertEquals(1, list.size());
		assertEquals("a.txt", ((Properties) list.elementAt(0)).getProperty("name"));
		assertEquals("11", ((Properties) list.elementAt(0)).getProperty("size"));

		assertEquals("", s.do_RNFR("/home/a.txt"));
		assertEquals("", s.do_RNTO(false, "/home/a.txt", "/home/b.txt"));
		assertNull(s.uVFS.get_item("/home/a.txt"));

		RETR_handler retr = new RETR_handler();
		s.retr_files_pool_used.addElement(retr);
		InputStream in = retr.start(s, "/home/b.txt", 6).getInputStream();
		assertEquals("there", new String(in.readAllBytes(), "UTF8"));
		waitFor(retr.active2);
		assertFalse(retr.inError, retr.stop_message);
	}

	/**
	 * An admin's event with (run_plugin) on (upload): unlicensed the upload runs no event; behind
	 * the events licence it asks for its job, which the jobs licence refuses; behind that one too
	 * the run it asks for copies the uploaded file.
	 */
	@Test
	public void anUploadStartsTheJobOfTheUsersEvent(@TempDir Path home) throws Exception {
		ServerStatus.thisObj.common_code.writeAdminUser("uploader", "secret4", "MainUsers", false);
		home("uploader", ALL);
		SessionCrush s = session();
		assertTrue(s.login_user_pass(false, true, "uploader", "secret4"), s.uiSG("lastLog"));
		Properties event = new Properties();
		event.put("name", "copy uploads");
		event.put("event_user_action_list", "(upload)");
		event.put("event_now_cb", "true");
		event.put("event_action_list", "(run_plugin)");
		event.put("event_plugin_list", "Job:copyup");
		s.user.put("events", SupervisorModeTest.vector(event));
		STOR_handler stor = new STOR_handler();
		s.stor_files_pool_used.addElement(stor);
		try (OutputStream out = stor.start(s, "/home/up.txt", 0).getOutputStream()) {
			out.write("uploaded bytes".getBytes("UTF8"));
		}
		waitFor(stor.active2);
		Vector items = SupervisorModeTest.vector(UserEvents.item(s, "/home/up.txt", null));
		UserEvents.run(s, "upload", items, null);
		String refused = "[HTTP:1:uploader:127.0.0.1] EVENT: event copy uploads: job not started: " + Licensing.refusal(Feature.JOBS);
		for (int x = 0; x < 2000 && !s.uiVG("user_log").contains(refused); x++)
			Thread.sleep(10);
		assertTrue(s.uiVG("user_log").contains(refused), s.uiVG("user_log").toString());

		Orchestrator o = SupervisorModeTest.orchestrator(home, new JobHost());
		try {
			ServerStatus.server_settings.put("jobs_location", home + "/");
			Path out = Files.createDirectories(home.resolve("out"));
			Properties job = new Properties();
			job.put("scheduleName", "copyup");
			job.put("connections", SupervisorModeTest.vector(SupervisorModeTest.connection("start", "1")));
			job.put("tasks", SupervisorModeTest.vector(SupervisorModeTest.task("1", "Copy", null, "destPath", "file://" + out.toAbsolutePath() + "/{name}", "threads", "1")));
			Files.createDirectories(home.resolve("jobs/copyup"));
			assertTrue(JobFilesHandler.writeXMLObject(home + "/jobs/copyup/job.XML", job, "job"));
			RunRecord r = o.submit(JobScheduler.eventRun(null, event, s, items, false));
			assertTrue(r.waitEnd(120000));
			assertEquals("completed", r.status, r.last_error);
			assertEquals("uploader", r.trigger_user);
			assertEquals("uploaded bytes", new String(Files.readAllBytes(out.resolve("up.txt")), "UTF8"));
			// a user's event with its own Copy task, no saved job, as an admin saves it (setUserItem): it carries its record, and its tasks are the run's job
			event.put("event_plugin_list", "QualaLor (User Defined)");
			event.put("connections", job.get("connections"));
			event.put("tasks", SupervisorModeTest.vector(SupervisorModeTest.task("1", "Copy", null, "destPath", "file://" + out.toAbsolutePath() + "/own_{name}", "threads", "1")));
			Properties user = new Properties(), request = new Properties();
			user.put("events", SupervisorModeTest.vector(event));
			request.put("serverGroup", "MainUsers");
			request.put("username", "uploader");
			request.put("data_action", "update");
			request.put("user", Common.url_encode(Common.getXMLString(user, "user", null)));
			assertEquals("SUCCESS", branevik.server.AdminControls.setUserItem(request, null, "(CONNECT)"));
			Properties saved = (Properties) ((Vector) UserTools.ut.getUser("MainUsers", "uploader", false).get("events")).elementAt(0);
			assertNull(branevik.rbac.RbacJobs.verify((Properties) saved.get("authority"), saved.get("tasks")));
			r = o.submit(JobScheduler.eventRun(null, saved, s, items, false));
			assertTrue(r.waitEnd(120000));
			assertEquals("completed", r.status, r.last_error);
			assertEquals("uploaded bytes", new String(Files.readAllBytes(out.resolve("own_up.txt")), "UTF8"));
		} finally {
			o.stopLocalEngine(20000);
			o.stop();
		}
		// the upload itself ran none
		int runs = 0;
		for (Object line : s.uiVG("user_log").toArray())
			runs += line.toString().indexOf("event copy uploads") >= 0 ? 1 : 0;
		assertEquals(1, runs);
	}

	@Test
	public void unlicensedServerAdmitsOnlyAdmins() throws Exception {
		SessionCrush s = session();
		assertFalse(s.login_user_pass(false, true, "bob", "secret2"));
		assertEquals("This server has no license yet", s.uiSG("lastLog"));
		assertNull(s.user);
		assertFalse(s.uiBG("user_logged_in"));
	}

	@Test
	public void wrongPasswordAndUnknownUserAreRefused() throws Exception {
		assertFalse(session().login_user_pass(false, true, "admin", "secret2"));
		assertFalse(session().login_user_pass(false, true, "reader", UserTools.ut.getUser("MainUsers", "reader", false).getProperty("password")));
		assertFalse(session().login_user_pass(false, true, "admin", UserTools.ut.getUser("MainUsers", "admin", false).getProperty("password")));
		SessionCrush s = session();
		assertFalse(s.login_user_pass(false, true, "nobody", "secret1"));
		assertEquals("User not found.", s.uiSG("lastLog"));
	}

	@Test
	public void aPasswordSetAsThePanelSetsItLogsIn() throws Exception {
		ServerStatus.thisObj.common_code.writeAdminUser("panel", "first", "MainUsers", false);
		Properties changed = new Properties();
		changed.put("salt", "s1");
		changed.put("password", ServerStatus.thisObj.common_code.encode_pass("second", "PBKDF2SHA256:100000", "s1"));
		UserTools.ut.put_in_user_now("MainUsers", "panel", changed, true, true);
		assertEquals("(CONNECT)", UserTools.ut.getUser("MainUsers", "panel", false).getProperty("site"));
		assertFalse(session().login_user_pass(false, true, "panel", "first"));
		assertTrue(session().login_user_pass(false, true, "PANEL", "second"));
	}

	@Test
	public void privilegesAndTheRootBoundCommands() throws Exception {
		SessionCrush s = session();
		assertTrue(s.login_user_pass(false, true, "reader", "secret3"));
		Files.write(new File(dir, "reader/r.txt").toPath(), "r".getBytes());
		assertTrue(s.check_access_privs("/home/r.txt", "RETR"));
		assertFalse(s.check_access_privs("/home/r.txt", "STOR"));
		assertTrue(s.do_MKD(false, "/home/sub/").endsWith("bad permissions"));
		assertTrue(s.do_DELE(false, "/home/r.txt").endsWith("bad permissions"));
		assertTrue(s.do_RNFR("/home/r.txt").endsWith("bad permissions"));
		assertTrue(new File(dir, "reader/r.txt").exists());
		assertEquals("/home/etc/", s.getStandardizedDir("/../../etc/"));
		assertEquals("/home/x/", s.getStandardizedDir("/x/"));
	}

	@Test
	public void removeFolderOnAFileIsRefused() throws Exception {
		user("pruner", "secret5", "(CONNECT)", "(read)(view)(deletedir)");
		Files.write(new File(dir, "pruner/p.txt").toPath(), "p".getBytes());
		SessionCrush s = session();
		assertTrue(s.login_user_pass(false, true, "pruner", "secret5"));
		assertTrue(s.do_RMD("/home/p.txt").endsWith("bad permissions"));
		assertTrue(new File(dir, "pruner/p.txt").exists());
	}

	@Test
	public void anIdleSessionIsEnded() throws Exception {
		SessionCrush s = session();
		assertTrue(s.login_user_pass(false, true, "admin", "secret1"));
		ServerStatus.thisObj.hold_user_pointer(s.user_info);
		s.user.put("max_idle_time", "-1");
		Thread t = new Thread(() -> s.start_idle_timer());
		t.start();
		t.join();
		for (int x = 0; x < 300 && s.not_done; x++)
			Thread.sleep(10);
		assertFalse(s.not_done);
		assertNull(s.uVFS);
		assertEquals(-1, ServerStatus.siVG("user_list").indexOf(s.user_info));
	}

	@Test
	public void quotaIsTheRoomLeftUnderTheFolderItIsSetOn() throws Exception {
		SessionCrush s = session();
		assertTrue(s.login_user_pass(false, true, "admin", "secret1"));
		assertEquals(-12345L, s.get_quota("/home/"));
		s.uVFS.getPermission0().put("/home/", ALL + "(quota10240)");
		Files.write(new File(dir, "admin/q.bin").toPath(), new byte[4096]);
		s.uVFS.reset();
		assertEquals(10, s.get_total_quota("/home/q.bin"));
		assertEquals(6, s.get_quota("/home/q.bin"));
		assertEquals(6144, STOR_handler.quota_remaining_bytes(s, "/home/x", "/home/x", 0));
	}
}
