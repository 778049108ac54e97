package branevik.api;

import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.C2FToken;
import branevik.handlers.Common;
import branevik.handlers.SessionCrush;
import branevik.handlers.UserTools;
import branevik.licensing.Entitlements;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.licensing.core.Limits;
import branevik.server.ServerStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Instant;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The admin API on an HTTP port of the running server (health, no credentials, the licence), and
 * behind the licence check: the router called as an internal request of a signed-in session.
 */
public class ApiRouterTest {
	@TempDir
	static File dir;
	static int port;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		Vector list = new Vector();
		Properties p = new Properties();
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		p.put("serverType", "HTTP");
		p.put("ip", "127.0.0.1");
		p.put("port", "" + port);
		p.put("linkedServer", "MainUsers");
		list.addElement(p);
		settings.put("server_list", list);
		settings.put("api_enabled", "true");
		new ServerStatus(false, settings);
		branevik.server.ServerSessionHTTPTest.noLicenceTicks();
		user("admin", "secret1", "(CONNECT)", "");
		user("viewer", "secret2", "(USER_VIEW)", "user-viewer");
		for (int x = 0; x < 100 && !p.getProperty("running", "").equals("true"); x++)
			Thread.sleep(50);
	}

	@AfterAll
	static void stop() {
		ServerStatus.thisObj.stop_this_server(0);
	}

	static void user(String name, String password, String site, String roles) throws Exception {
		Properties u = new Properties();
		u.put("password", ServerStatus.thisObj.common_code.encode_pass(password, "SHA256", "salt_" + name));
		u.put("salt", "salt_" + name);
		u.put("site", site);
		u.put("rbac_roles", roles);
		UserTools.writeUser("MainUsers", name, u);
	}

	static String get(String path, String headers) throws Exception {
		return exchange("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n" + headers + "\r\n");
	}

	static String exchange(String request) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(10000);
			s.getOutputStream().write(request.getBytes("UTF8"));
			return new String(s.getInputStream().readAllBytes(), "UTF8");
		}
	}

	/** A web admin command of a session that logged in with the form. */
	static String command(String user, String password, String command) throws Exception {
		String head = "POST /WebInterface/function/ HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n";
		String body = "command=login&username=" + user + "&password=" + password;
		String r = exchange(head + "Content-Length: " + body.length() + "\r\n\r\n" + body);
		String cookie = r.replaceAll("(?s).*Set-Cookie: CrushAuth=([^;]*);.*", "$1");
		body = "command=" + command + "&c2f=" + r.replaceAll("(?s).*<c2f>(.*)</c2f>.*", "$1");
		return exchange(head + "Cookie: CrushAuth=" + cookie + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
	}

	@Test
	public void webAdminCommandsPassTheRoleGate() throws Exception {
		rbacLicence(true);
		try {
			assertTrue(command("admin", "secret1", "getServerInfoItems").indexOf("<allow_logins>") > 0);
			String r = command("viewer", "secret2", "getServerInfoItems");
			assertTrue(r.indexOf("FAILURE:Access Denied. (no role grants server.status.view)") > 0, r);
			r = command("viewer", "secret2", "whoami");
			assertTrue(r.indexOf("users.user.list") > 0, r);
		} finally {
			rbacLicence(false);
		}
	}

	static void rbacLicence(boolean on) {
		branevik.licensing.Licensing.forTest(on ? new branevik.licensing.Entitlements(branevik.licensing.Entitlements.State.ACTIVE, null, null, java.util.EnumSet.of(branevik.licensing.core.Feature.RBAC), branevik.licensing.core.Limits.FREE, java.time.Instant.now(), null, false) : branevik.licensing.Entitlements.unlicensed("no_license", java.time.Instant.now()));
	}

	@Test
	public void healthAnswersAndCallsAreRefusedWithoutCredentialsOrLicence() throws Exception {
		String r = get("/WebInterface/api/healthz", "");
		assertTrue(r.startsWith("HTTP/1.1 200") && r.endsWith("{\"status\":\"ok\"}\n"), r);
		r = get("/WebInterface/api/v1/whoami", "");
		assertTrue(r.startsWith("HTTP/1.1 401") && r.indexOf("application/problem+json") > 0 && r.indexOf("\"code\":\"unauthenticated\"") > 0, r);
		r = get("/WebInterface/api/v1/whoami", "Authorization: Basic " + Base64.getEncoder().encodeToString("admin:secret1".getBytes()) + "\r\n");
		assertTrue(r.startsWith("HTTP/1.1 403") && r.indexOf("\"code\":\"license_feature\"") > 0, r);
	}

	@Test
	public void aRoleGivesItsSiteFlagsAtLogin() throws Exception {
		user("ops", "secret3", "(CONNECT)", "administrator");
		assertTrue(login("ops", "secret3").SG("site").indexOf("(SITE_PASS)") >= 0);
		assertTrue(login("viewer", "secret2").SG("site").indexOf("(SITE_PASS)") < 0);
	}

	/** A signed-in browser session's request, made inside the server: it skips the licence check. */
	static class Inner implements ApiHttp {
		SessionCrush s;
		String method, target;
		byte[] body;
		int status;
		String answer = "";

		Inner(SessionCrush s, String method, String target, String body) throws Exception {
			this.s = s;
			this.method = method;
			this.target = "/WebInterface/api/v1" + target;
			this.body = body == null ? null : body.getBytes("UTF8");
			ApiRouter.handle(this);
		}

		public String method() { return method; }
		public String rawTarget() { return target; }
		public String header(String name) {
			if (name.equalsIgnoreCase("X-CrushMFT-C2F")) return C2FToken.get(s);
			return name.equalsIgnoreCase("Content-Type") && body != null ? "application/json" : null;
		}
		public String remoteIp() { return "127.0.0.1"; }
		public boolean fromDmz() { return false; }
		public Properties listener() { return s.server_item; }
		public String proxyPrefix() { return "/"; }
		public boolean internal() { return true; }
		public SessionCrush session() { return s; }
		public boolean hasSessionCookie() { return true; }
		public boolean login() { return true; }
		public byte[] readBody(long max) { return body; }
		public void write(int status, String text, String type, Vector headers, byte[] b, boolean open) throws Exception {
			this.status = status;
			answer = new String(b, "UTF8");
		}
		public OutputStream openStream(int status, String type, Vector headers) {
			this.status = status;
			return new ByteArrayOutputStream();
		}
		public void endAnonymousSession() {}
		public String requestId() { return "test"; }
		public String legacy(Properties params) throws Exception { throw new Exception("not over HTTP"); }
	}

	static SessionCrush login(String name, String password) throws Exception {
		Properties server_item = new Properties();
		server_item.put("serverType", "HTTP");
		server_item.put("linkedServer", "MainUsers");
		server_item.put("port", "0");
		SessionCrush s = new SessionCrush(null, 1, "127.0.0.1", 0, "127.0.0.1", "127.0.0.1_0", server_item);
		assertTrue(s.login_user_pass(false, true, name, password), s.uiSG("lastLog"));
		return s;
	}

	@Test
	public void behindTheLicenceRolesDecideReadsAndWrites() throws Exception {
		rbacLicence(true);
		try {
			SessionCrush admin = login("admin", "secret1"), viewer = login("viewer", "secret2");
			new File(dir, "one.jks").createNewFile();
			Inner r = new Inner(admin, "PUT", "/keystores/stores/one", "{\"path\":\"" + new File(dir, "one.jks").getPath().replace("\\", "\\\\") + "\"}");
			assertEquals(201, r.status, r.answer);
			r = new Inner(admin, "GET", "/keystores/stores", null);
			assertTrue(r.status == 200 && r.answer.indexOf("\"name\":\"one\"") > 0 && r.answer.indexOf("\"password\":{\"set\":false}") > 0, r.answer);
			// the users of a connection group, named in the path as the assistant and the Location answers name it
			r = new Inner(admin, "GET", "/users/MainUsers?limit=10", null);
			assertTrue(r.status == 200 && r.answer.indexOf("viewer") > 0, r.answer);
			r = new Inner(viewer, "GET", "/whoami", null);
			assertTrue(r.status == 200 && r.answer.indexOf("users.user.list") > 0, r.answer);
			// a legacy command the role does not grant, refused by RbacGate
			r = new Inner(viewer, "GET", "/server/status", null);
			assertTrue(r.status == 403 && r.answer.indexOf("no role grants server.status.view") > 0, r.answer);
			// an operation of the API's own, refused by its permission
			r = new Inner(viewer, "GET", "/keystores/stores", null);
			assertTrue(r.status == 403 && r.answer.indexOf("no role grants keys.file.use") > 0, r.answer);
		} finally {
			rbacLicence(false);
		}
	}

	/** Users leave a group and an inheritance over the API: the DELETE names them in its query. */
	@Test
	public void membersAreRemovedFromAGroupAndAnInheritance() throws Exception {
		SessionCrush admin = login("admin", "secret1");
		assertEquals(200, new Inner(admin, "POST", "/groups/crew/members?group=MainUsers", "{\"usernames\":[\"admin\",\"viewer\"]}").status);
		assertEquals(200, new Inner(admin, "POST", "/inheritance/admin/parents?group=MainUsers", "{\"usernames\":[\"viewer\"]}").status);
		assertEquals("[admin]", UserTools.getInheritance("MainUsers").get("viewer").toString());
		Inner r = new Inner(admin, "DELETE", "/groups/crew/members?group=MainUsers&usernames=viewer", null);
		assertEquals(200, r.status, r.answer);
		assertEquals("[admin]", UserTools.getGroups("MainUsers").get("crew").toString());
		r = new Inner(admin, "DELETE", "/inheritance/admin/parents?group=MainUsers&usernames=viewer", null);
		assertEquals(200, r.status, r.answer);
		assertNull(UserTools.getInheritance("MainUsers").get("viewer"));
	}

	/** A user's settings, VFS and tokens take the inputs their handlers read: a change read back, a
	 *  preview that writes nothing, privileges as a list, a VFS item and a privilege removed by a DELETE's body. */
	@Test
	public void usersVfsAndTokensTakeTheirInputs() throws Exception {
		SessionCrush admin = login("admin", "secret1");
		Inner r = new Inner(admin, "PATCH", "/users/MainUsers/admin", "{\"settings\":{\"extra\":{\"email\":\"a@x.example\"}},\"change_comment\":\"mail\"}");
		assertEquals(200, r.status, r.answer);
		r = new Inner(admin, "PUT", "/users/MainUsers/admin?dry_run=true", "{\"settings\":{\"extra\":{\"email\":\"b@x.example\"}}}");
		assertTrue(r.status == 200 && r.answer.indexOf("\"dry_run\":true") > 0, r.answer);
		assertTrue(new Inner(admin, "GET", "/users/MainUsers/admin", null).answer.indexOf("\"email\":\"a@x.example\"") > 0);
		r = new Inner(admin, "PATCH", "/users/MainUsers/admin", null);
		assertTrue(r.status == 400 && r.answer.indexOf("a JSON body with settings") > 0, r.answer);
		String item = "{\"path\":\"/\",\"name\":\"pics\",\"url\":\"" + dir.toURI() + "\"}";
		r = new Inner(admin, "PUT", "/users/MainUsers/viewer/vfs/items", "{\"items\":[" + item + "],\"privileges\":[{\"path\":\"/pics/\",\"privs\":[\"read\",\"view\"]}]}");
		assertTrue(r.status == 200 && r.answer.indexOf("\"privs\":[\"read\",\"view\"]") > 0, r.answer);
		r = new Inner(admin, "DELETE", "/users/MainUsers/viewer/vfs/items", "{\"items\":[{\"path\":\"/\",\"name\":\"pics\"}]}");
		assertEquals(200, r.status, r.answer);
		assertEquals(200, new Inner(admin, "DELETE", "/users/MainUsers/viewer/vfs/items", "{\"privileges\":[{\"path\":\"/pics/\"}]}").status);
		assertTrue(new Inner(admin, "GET", "/users/MainUsers/viewer/vfs", null).answer.toLowerCase().indexOf("pics") < 0);
		// a token is issued behind the API licence, by the admin as saved above
		admin = login("admin", "secret1");
		Licensing.forTest(new Entitlements(Entitlements.State.ACTIVE, null, null, EnumSet.of(Feature.API), Limits.FREE, Instant.now(), null, false));
		try {
			r = new Inner(admin, "POST", "/tokens", "{\"label\":\"ci bot\",\"max_uses\":5,\"grants\":[{\"permission\":\"server.status.view\"}]}");
		} finally {
			Licensing.forTest(Entitlements.unlicensed("no_license", Instant.now()));
		}
		assertEquals(201, r.status, r.answer);
		r = new Inner(admin, "GET", "/tokens", null);
		assertTrue(r.answer.indexOf("\"label\":\"ci bot\"") > 0 && r.answer.indexOf("\"max_uses\":\"5\"") > 0, r.answer);
	}

	/** A user's roles are set through its access, held by its record and read back with it; a call
	 *  without a body names what it takes. */
	@Test
	public void accessSetsRolesThatTheUserReadsBack() throws Exception {
		user("crew", "secret4", "(CONNECT)", "");
		SessionCrush admin = login("admin", "secret1");
		rbacLicence(true);
		Inner r;
		try {
			r = new Inner(admin, "PUT", "/users/MainUsers/crew/access", "{\"roles\":[\"user-viewer\"]}");
		} finally {
			rbacLicence(false);
		}
		assertTrue(r.status == 200 && r.answer.indexOf("\"roles\":[\"user-viewer\"]") > 0, r.answer);
		assertEquals("user-viewer", UserTools.ut.getUser("MainUsers", "crew", false).getProperty("rbac_roles"));
		assertTrue(new Inner(admin, "GET", "/users/MainUsers/crew", null).answer.indexOf("\"rbac_roles\":[\"user-viewer\"]") > 0);
		r = new Inner(admin, "PUT", "/users/MainUsers/crew/access", null);
		assertTrue(r.status == 400 && r.answer.indexOf("Send roles") > 0, r.answer);
	}

	/** An IP restriction is added, listed and removed with the addresses it is sent; an idle restart
	 *  is only previewed with dry_run. */
	@Test
	public void bansAndIdleRestartsTakeTheirInputs() throws Exception {
		SessionCrush admin = login("admin", "secret1");
		Inner r = new Inner(admin, "POST", "/bans", "{\"start_ip\":\"203.0.113.5\",\"stop_ip\":\"203.0.113.9\",\"type\":\"D\",\"reason\":\"test\"}");
		assertEquals(201, r.status, r.answer);
		assertTrue(new Inner(admin, "GET", "/bans", null).answer.indexOf("\"stop_ip\":\"203.0.113.9\"") > 0);
		r = new Inner(admin, "DELETE", "/bans", null);
		assertTrue(r.status == 400 && r.answer.indexOf("start_ip is missing") > 0, r.answer);
		assertEquals(204, new Inner(admin, "DELETE", "/bans?start_ip=203.0.113.5&stop_ip=203.0.113.9&type=D", null).status);
		assertTrue(new Inner(admin, "GET", "/bans", null).answer.indexOf("203.0.113.5") < 0);
		r = new Inner(admin, "POST", "/server/lifecycle/restart-when-idle?dry_run=true", null);
		assertTrue(r.status == 200 && r.answer.indexOf("\"restart_when_idle\":false") > 0 && r.answer.indexOf("\"dry_run\":true") > 0, r.answer);
	}

	/** The caller's files take lists of paths, a destination and a page's cursor where their handlers read them. */
	@Test
	public void filesOperationsTakeListsOfPathsAndACursor() throws Exception {
		SessionCrush admin = login("admin", "secret1");
		Inner r = new Inner(admin, "POST", "/files/delete", "{\"paths\":[\"/gone.txt\"]}");
		assertTrue(r.status == 404 && r.answer.indexOf("/gone.txt") > 0, r.answer);
		r = new Inner(admin, "POST", "/files/copy", "{\"paths\":[\"/a.txt\",\"/b.txt\"],\"destination\":\"out\",\"new_name\":\"c.txt\"}");
		assertTrue(r.status == 422 && r.answer.indexOf("\"field\":\"destination\",\"rule\":\"format\"") > 0, r.answer);
		r = new Inner(admin, "POST", "/files/move", "{\"paths\":[\"a.txt\"],\"destination\":\"/out/\"}");
		assertTrue(r.status == 422 && r.answer.indexOf("\"field\":\"paths[0]\"") > 0, r.answer);
		r = new Inner(admin, "POST", "/files/zip", "{\"paths\":[\"/a.txt\"]}");
		assertTrue(r.status == 422 && r.answer.indexOf("\"field\":\"destination\"") > 0, r.answer);
		r = new Inner(admin, "GET", "/files?path=/nowhere/&cursor=MTAw&limit=100", null);
		assertTrue(r.status == 404 && r.answer.indexOf("no folder \\/nowhere") > 0, r.answer);
		r = new Inner(admin, "POST", "/files/unzip", null);
		assertTrue(r.status == 400 && r.answer.indexOf("a JSON body with paths") > 0, r.answer);
	}

	/** A file's hash is asked for in an algorithm the server does not make: it is refused, not answered with an MD5 under that name. */
	@Test
	public void aHashInAnotherAlgorithmIsRefused() throws Exception {
		Inner r = new Inner(login("admin", "secret1"), "GET", "/files/hash?path=/a.txt&algorithm=sha1", null);
		assertTrue(r.status == 422 && r.answer.indexOf("\"field\":\"algorithm\"") > 0, r.answer);
	}

	/** The caller's events take the paths and the extra fields their handler reads. */
	@Test
	public void eventsTakePathsAndFields() throws Exception {
		SessionCrush admin = login("admin", "secret1");
		Inner r = new Inner(admin, "POST", "/me/events", "{\"paths\":[\"/gone.txt\"],\"fields\":{\"note\":\"x\"}}");
		assertTrue(r.status == 404 && r.answer.indexOf("/gone.txt") > 0, r.answer);
		r = new Inner(admin, "POST", "/me/events/problem", "{\"paths\":[\"gone.txt\"]}");
		assertTrue(r.status == 422 && r.answer.indexOf("\"field\":\"paths[0]\"") > 0, r.answer);
	}

	/** The MCP endpoint takes a JSON-RPC request, its params read, and names a missing method. */
	@Test
	public void mcpTakesAJsonRpcRequest() throws Exception {
		SessionCrush admin = login("admin", "secret1");
		Inner r = new Inner(admin, "POST", "/mcp", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"protocolVersion\":\"2025-03-26\"}}");
		assertTrue(r.status == 200 && r.answer.indexOf("\"protocolVersion\":\"2025-03-26\"") > 0, r.answer);
		r = new Inner(admin, "POST", "/mcp", "{\"jsonrpc\":\"2.0\",\"id\":2}");
		assertTrue(r.status == 422 && r.answer.indexOf("\"field\":\"method\",\"rule\":\"required\"") > 0, r.answer);
	}

	/** A schedule plan is made from the fields its handler reads. */
	@Test
	public void aSchedulePlanIsMade() throws Exception {
		SessionCrush admin = login("admin", "secret1");
		ServerStatus.server_settings.put("jobs_location", dir.getPath() + "/");
		Inner r = new Inner(admin, "PUT", "/schedule-plans/nightly", "{\"type\":\"weekly\",\"times\":[\"02:30\"],\"every\":1,\"week_days\":[\"mon\"],\"month_days\":[],\"on_the_clock\":true,\"spread_seconds\":60,\"note\":\"backups\"}");
		assertEquals(201, r.status, r.answer);
		r = new Inner(admin, "GET", "/schedule-plans", null);
		assertTrue(r.answer.indexOf("\"name\":\"nightly\"") > 0 && r.answer.indexOf("backups") > 0, r.answer);
	}

	/** Jobs: a dry run saves nothing, a schedule's fields reach its handler, runs and statistics take ISO times. */
	@Test
	public void jobsTakeDryRunsSchedulesAndTimes() throws Exception {
		SessionCrush admin = login("admin", "secret1");
		ServerStatus.server_settings.put("jobs_location", dir.getPath() + "/");
		Inner r = new Inner(admin, "POST", "/jobs?dry_run=true", "{\"name\":\"copier\",\"definition\":{}}");
		assertTrue(r.status == 200 && r.answer.indexOf("\"dry_run\":true") > 0 && ! ApiJobs.jobExists("copier"), r.answer);
		assertEquals(201, new Inner(admin, "POST", "/jobs", "{\"name\":\"copier\",\"definition\":{}}").status);
		r = new Inner(admin, "PUT", "/jobs/copier?dry_run=true", "{\"definition\":{}}");
		assertTrue(r.status == 200 && r.answer.indexOf("\"dry_run\":true") > 0, r.answer);
		r = new Inner(admin, "PUT", "/jobs/copier/schedule?dry_run=true", "{\"enabled\":true,\"type\":\"weekly\",\"times\":[\"02:30\"],\"week_days\":[\"mon\"],\"month_days\":[1]}");
		assertTrue(r.status == 200 && r.answer.indexOf("(2)") > 0, r.answer);
		r = new Inner(admin, "PUT", "/jobs/copier/schedule", null);
		assertTrue(r.status == 422 && r.answer.indexOf("\"field\":\"type\",\"rule\":\"required\"") > 0, r.answer);
		r = new Inner(admin, "GET", "/job-runs?from=2026-01-01T00:00:00Z&to=2036-01-01T00:00:00Z", null);
		assertEquals(200, r.status, r.answer);
		r = new Inner(admin, "GET", "/job-stats?from=2026-01-01T00:00:00Z&to=2036-01-01T00:00:00Z", null);
		assertTrue(r.status == 200 && r.answer.indexOf("\"to\":\"2036-01-01T00:00:00Z\"") > 0, r.answer);
		r = new Inner(admin, "POST", "/job-runs/none/pause?dry_run=true", null);
		assertEquals(404, r.status, r.answer);
	}

	/** AS2 v2's stations and partners come in the body field that names them; a dry run saves nothing. */
	@Test
	public void as2StationsAndPartnersAreSavedFromTheirBodyField() throws Exception {
		SessionCrush admin = login("admin", "secret1");
		Inner r = new Inner(admin, "PUT", "/as2/stations/st1", "{\"station\":{\"as2_id\":\"ST1\"}}");
		assertEquals(201, r.status, r.answer);
		String partner = "{\"partner\":{\"station_id\":\"st1\",\"as2_id\":\"PA1\"}}";
		r = new Inner(admin, "PUT", "/as2/partners/pa1?dry_run=true", partner);
		assertTrue(r.status == 200 && r.answer.indexOf("\"dry_run\":true") > 0, r.answer);
		assertEquals(404, new Inner(admin, "GET", "/as2/partners/pa1", null).status);
		assertEquals(201, new Inner(admin, "PUT", "/as2/partners/pa1", partner).status);
		r = new Inner(admin, "GET", "/as2/partners/pa1", null);
		assertTrue(r.answer.indexOf("\"as2_id\":\"PA1\"") > 0 && r.answer.indexOf("\"station_id\":\"st1\"") > 0, r.answer);
		r = new Inner(admin, "PUT", "/as2/stations/st2", null);
		assertTrue(r.status == 400 && r.answer.indexOf("a JSON body with station.") > 0, r.answer);
	}

	/** AS2 v2's switches are read and set on their preference page. */
	@Test
	public void as2SwitchesAreAPreferencePage() throws Exception {
		SessionCrush admin = login("admin", "secret1");
		Inner r = new Inner(admin, "PATCH", "/prefs/as2", "{\"settings\":{\"extra\":{\"as2v2_paused\":\"true\"}}}");
		assertEquals(200, r.status, r.answer);
		r = new Inner(admin, "GET", "/prefs/as2", null);
		assertTrue(r.status == 200 && r.answer.indexOf("\"as2v2_paused\":\"true\"") > 0, r.answer);
		new Inner(admin, "PATCH", "/prefs/as2", "{\"settings\":{\"extra\":{\"as2v2_paused\":\"false\"}}}");
	}

	/** A password mail sets the password it is sent, and the bulk one new ones, each mailed to the user's address. */
	@Test
	public void passwordMailsSetAndSendThePassword() throws Exception {
		com.icegreen.greenmail.util.GreenMail smtp = new com.icegreen.greenmail.util.GreenMail(new com.icegreen.greenmail.util.ServerSetup(0, "127.0.0.1", com.icegreen.greenmail.util.ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		try {
			ServerStatus.server_settings.put("smtp_server", "127.0.0.1:" + smtp.getSmtp().getPort());
			ServerStatus.server_settings.put("smtp_from", "server@x.example");
			SessionCrush admin = login("admin", "secret1");
			for (String u : new String[] { "mo", "jo" }) {
				user(u, "secret5", "(CONNECT)", "");
				assertEquals(200, new Inner(admin, "PATCH", "/users/MainUsers/" + u, "{\"settings\":{\"extra\":{\"email\":\"" + u + "@x.example\"}}}").status);
			}
			Inner r = new Inner(admin, "POST", "/users/MainUsers/mo/password-mail", "{\"password\":\"Fresh-pass-7\"}");
			assertTrue(r.status == 200 && r.answer.indexOf("\"sent\":true") > 0, r.answer);
			login("mo", "Fresh-pass-7");
			assertTrue(smtp.waitForIncomingEmail(10000, 1));
			assertTrue(com.icegreen.greenmail.util.GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).indexOf("Fresh-pass-7") > 0);
			r = new Inner(admin, "POST", "/password-mails?group=MainUsers", "{\"usernames\":[\"mo\",\"jo\"]}");
			assertEquals(200, r.status, r.answer);
			assertTrue(smtp.waitForIncomingEmail(10000, 3));
			for (int x = 1; x < 3; x++) {
				jakarta.mail.internet.MimeMessage m = smtp.getReceivedMessages()[x];
				login(m.getAllRecipients()[0].toString().replace("@x.example", ""), com.icegreen.greenmail.util.GreenMailUtil.getBody(m).replaceAll("(?s).*Password: (\\S+).*", "$1"));
			}
		} finally {
			smtp.stop();
		}
	}

	/** The gateway's app, its Basic login, settings, portal, identity, SAML metadata and grants take their fields. */
	@Test
	public void gatewayWritesTakeTheirFields() throws Exception {
		SessionCrush admin = login("admin", "secret1");
		user("ann", "secret4", "(CONNECT)", "");
		Inner r = new Inner(admin, "PUT", "/gateway/apps/wiki", "{\"name\":\"Wiki\",\"hosts\":[\"wiki.example.org\"],\"upstreams\":[\"http://127.0.0.1:1\"],\"enabled\":false}");
		assertTrue(r.status == 201 && r.answer.indexOf("\"hosts\":\"wiki.example.org\"") > 0 && r.answer.indexOf("\"enabled\":\"false\"") > 0, r.answer);
		assertEquals(200, new Inner(admin, "PUT", "/gateway/apps/wiki/basic-login", "{\"user\":\"svc\",\"password\":\"pw\"}").status);
		r = new Inner(admin, "PUT", "/gateway/settings", "{\"max_connections_per_session\":7}");
		assertTrue(r.answer.indexOf("\"max_connections_per_session\":\"7\"") > 0, r.answer);
		r = new Inner(admin, "PUT", "/gateway/portal", "{\"title\":\"Apps\",\"files_tile\":false}");
		assertTrue(r.answer.indexOf("\"portal_title\":\"Apps\"") > 0 && r.answer.indexOf("\"portal_files_tile\":\"false\"") > 0, r.answer);
		r = new Inner(admin, "PUT", "/gateway/identity", "{\"issuer\":\"gw.example.org\",\"oidc_enabled\":true}");
		assertTrue(r.answer.indexOf("\"issuer_setting\":\"gw.example.org\"") > 0 && r.answer.indexOf("\"oidc_enabled\":true") > 0, r.answer);
		r = new Inner(admin, "POST", "/gateway/saml-metadata", "{\"xml\":\"<EntityDescriptor xmlns='urn:oasis:names:tc:SAML:2.0:metadata' entityID='https://sp.example.org'><SPSSODescriptor><AssertionConsumerService Location='https://sp.example.org/acs'/></SPSSODescriptor></EntityDescriptor>\"}");
		assertTrue(r.answer.indexOf("\"saml_entity_id\":\"https:\\/\\/sp.example.org\"") > 0, r.answer);
		// without a group, the grants are those of the caller's own
		assertEquals(200, new Inner(admin, "PUT", "/gateway/grants", "{\"user\":\"ann\",\"apps\":[\"wiki\"]}").status);
		r = new Inner(admin, "GET", "/gateway/grants?user=ann", null);
		assertTrue(r.answer.indexOf("\"given\":true") > 0, r.answer);
		r = new Inner(admin, "GET", "/gateway", null);
		assertTrue(r.answer.indexOf("\"basic_user\":\"svc\"") > 0, r.answer);
	}

	/** OAuth's settings are saved and read back, and clients are made and changed from their fields. */
	@Test
	public void oauthSettingsAndClientsTakeTheirFields() throws Exception {
		SessionCrush admin = login("admin", "secret1");
		assertEquals(200, new Inner(admin, "PUT", "/oauth/settings", "{\"access_minutes\":30,\"outside_level\":\"read\"}").status);
		Inner r = new Inner(admin, "GET", "/oauth", null);
		assertTrue(r.answer.indexOf("\"access_minutes\":30") > 0 && r.answer.indexOf("\"outside_level\":\"read\"") > 0, r.answer);
		r = new Inner(admin, "POST", "/oauth/clients", "{\"name\":\"Desk\",\"resources\":[\"api\"],\"redirect_uris\":[\"http://127.0.0.1/cb\"],\"consent\":\"ask\",\"who\":\"anyone\"}");
		assertTrue(r.status == 201 && r.answer.indexOf("\"resources\":[\"api\"]") > 0, r.answer);
		String id = r.answer.replaceAll("(?s)^.*?\"id\":\"([^\"]*)\".*", "$1");
		r = new Inner(admin, "PUT", "/oauth/clients/" + id, "{\"name\":\"Desk two\",\"level\":\"read\"}");
		assertTrue(r.status == 200 && r.answer.indexOf("\"name\":\"Desk two\"") > 0 && r.answer.indexOf("\"level\":\"read\"") > 0, r.answer);
		r = new Inner(admin, "POST", "/oauth/clients", "{\"kind\":\"user\"}");
		assertTrue(r.status == 422 && r.answer.indexOf("{\"field\":\"name\",\"rule\":\"required\"") > 0, r.answer);
	}

	/** Behind the reports licences: a definition, dashboard, schedule, alert and expectation are saved, and a run takes its panels and export its format. */
	@Test
	public void reportsAreSavedAndRunFromTheirFields() throws Exception {
		branevik.licensing.Licensing.forTest(new branevik.licensing.Entitlements(branevik.licensing.Entitlements.State.ACTIVE, null, null, java.util.EnumSet.of(branevik.licensing.core.Feature.REPORTS_BASIC, branevik.licensing.core.Feature.REPORTS_SCHEDULED), branevik.licensing.core.Limits.FREE, java.time.Instant.now(), null, false));
		ServerStatus.server_settings.put("activity_enabled", "true");
		ServerStatus.server_settings.put("activity_path", dir.getPath() + "/activity/");
		branevik.activity.Activity.start();
		try {
			SessionCrush admin = login("admin", "secret1");
			Inner r = new Inner(admin, "PUT", "/reports/definitions/mine", "{\"definition\":{\"name\":\"Mine\",\"panels\":[{\"id\":\"p1\",\"viz\":\"table\",\"query\":{\"dataset\":\"file\",\"columns\":[\"user\",\"bytes\"]}},{\"id\":\"n\",\"viz\":\"text\"}]}}");
			assertEquals(200, r.status, r.answer);
			r = new Inner(admin, "GET", "/reports/definitions/mine", null);
			assertTrue(r.answer.indexOf("\"name\":\"Mine\"") > 0, r.answer);
			assertEquals(200, new Inner(admin, "PUT", "/reports/dashboards/board", "{\"dashboard\":{\"name\":\"Board\",\"tiles\":[{\"report\":\"mine\"}]}}").status);
			assertEquals(201, new Inner(admin, "PUT", "/reports/schedules/new", "{\"schedule\":{\"name\":\"Daily\",\"report\":\"mine\"}}").status);
			assertEquals(201, new Inner(admin, "PUT", "/reports/alerts/new", "{\"alert\":{\"name\":\"Any\",\"report\":\"mine\",\"panel\":\"p1\"}}").status);
			assertEquals(201, new Inner(admin, "PUT", "/reports/expectations/new", "{\"expectation\":{\"name\":\"Morning\",\"deadline\":\"09:00\",\"weekdays\":\"1,2,3,4,5\"}}").status);
			r = new Inner(admin, "POST", "/reports/runs", "{\"report\":\"mine\",\"panels\":\"p1\",\"tz\":\"UTC\",\"wait\":5000}");
			assertTrue(r.status == 200 && r.answer.indexOf("\"tz\":\"UTC\"") > 0 && r.answer.indexOf("\"id\":\"n\"") < 0, r.answer);
			r = new Inner(admin, "GET", "/reports/runs/" + r.answer.replaceAll("(?s)^.*?\"run\":\"([^\"]*)\".*", "$1") + "/export?format=csv&panel=p1", null);
			assertTrue(r.status == 200 && r.answer.startsWith("user,bytes"), r.answer);
			r = new Inner(admin, "PUT", "/reports/alerts/new", null);
			assertTrue(r.status == 400 && r.answer.indexOf("a JSON body with alert.") > 0, r.answer);
		} finally {
			ServerStatus.server_settings.put("activity_enabled", "false");
			branevik.activity.Activity.check();
			branevik.licensing.Licensing.forTest(branevik.licensing.Entitlements.unlicensed("no_license", java.time.Instant.now()));
		}
	}
}
