package branevik.api;

import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.C2FToken;
import branevik.handlers.Common;
import branevik.handlers.SessionCrush;
import branevik.handlers.UserTools;
import branevik.server.ServerStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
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
}
