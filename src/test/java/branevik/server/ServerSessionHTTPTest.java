package branevik.server;

import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.Common;
import branevik.handlers.UserTools;
import branevik.licensing.Entitlements;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.licensing.core.Limits;

import com.branevik.client.GenericClient;
import com.branevik.client.HTTPClient;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Instant;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server started with an HTTP and an HTTPS port on loopback, and the project's own web
 * client and plain sockets against them.
 */
public class ServerSessionHTTPTest {
	@TempDir
	static File dir;
	static int http, https, webdav, proxied;

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static Properties port(String type, int port) {
		Properties p = new Properties();
		p.put("serverType", type);
		p.put("ip", "127.0.0.1");
		p.put("port", "" + port);
		p.put("linkedServer", "MainUsers");
		return p;
	}

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		System.setProperty("crushmft.config", dir.getPath() + "/");
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		Vector list = new Vector();
		list.addElement(port("HTTP", http = freePort()));
		list.addElement(port("HTTPS", https = freePort()));
		list.addElement(port("WEBDAV", webdav = freePort()));
		list.addElement(port("HTTP", proxied = freePort()));
		((Properties) list.lastElement()).put("proxy_header", "true");
		settings.put("server_list", list);
		new ServerStatus(false, settings);
		user("admin", "secret1", "(CONNECT)");
		user("bob", "secret2", "");
		for (int x = 0; x < 100 && list.stream().anyMatch(p -> !((Properties) p).getProperty("running", "").equals("true")); x++)
			Thread.sleep(50);
		noLicenceTicks();
	}

	/** The licence service's minutely tick publishes this JVM's own state (no licence) over what a test set with forTest: stopped. */
	public static void noLicenceTicks() {
		if (branevik.licensing.LicenseService.get() != null)
			branevik.licensing.LicenseService.get().stop();
	}

	@AfterAll
	static void stop() {
		for (int x = 0; x < 4; x++)
			ServerStatus.thisObj.stop_this_server(x);
		System.clearProperty("crushmft.config");
	}

	public static void user(String name, String password, String site) throws Exception {
		Properties u = new Properties();
		u.put("password", ServerStatus.thisObj.common_code.encode_pass(password, "SHA256", "salt_" + name));
		u.put("salt", "salt_" + name);
		u.put("site", site);
		UserTools.writeUser("MainUsers", name, u);
		new File(dir, name).mkdirs();
		Properties vItem = new Properties();
		vItem.put("url", new File(dir, name).toURI().toString());
		Vector vItems = new Vector();
		vItems.addElement(vItem);
		Properties home = new Properties();
		home.put("virtualPath", "/home");
		home.put("name", "home");
		home.put("type", "FILE");
		home.put("vItems", vItems);
		Properties permissions = new Properties();
		permissions.put("/", "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");
		Vector v = new Vector();
		v.addElement(permissions);
		Properties virtual = new Properties();
		virtual.put("/home", home);
		virtual.put("vfs_permissions_object", v);
		UserTools.writeVFS("MainUsers", name, virtual, false);
	}

	static HTTPClient client(String url) throws Exception {
		HTTPClient c = (HTTPClient) com.branevik.client.Common.getClient(url, "test", new Vector());
		c.setConfig("acceptAnyCert", "true");
		return c;
	}

	/**
	 * On the started server an HTTPS link set to accept any certificate pins the first one (this
	 * server's builtin one) and refuses another for the host, unless Always Trusted Domains names it.
	 */
	@Test
	public void acceptAnyCertPinsTheFirstCertificate() throws Exception {
		String url = "https://127.0.0.1:" + https + "/";
		client(url).login("admin", "secret1", "");
		java.nio.file.Path pins = new File(dir, "cert_pins.txt").toPath();
		String text = Files.readString(pins);
		assertTrue(text.contains("https|127.0.0.1|type=builtin"), text);
		Files.writeString(pins, text.replaceAll("(?m)^https\\|127\\.0\\.0\\.1\\|.*$", "https|127.0.0.1|type=key|exact=false|pinned=1|floor=0|fp=" + "0".repeat(64)));
		try {
			Exception e = assertThrows(Exception.class, () -> client(url).login("admin", "secret1", ""));
			assertTrue(String.valueOf(e).contains("does not match its pin"), String.valueOf(e));
			ServerStatus.server_settings.put("cert_pin_trusted_domains", "127.0.0.1");
			client(url).login("admin", "secret1", "");
		} finally {
			ServerStatus.server_settings.remove("cert_pin_trusted_domains");
			Files.delete(pins);
		}
	}

	@Test
	public void adminListsUploadsAndDownloadsOverHttpAndHttps() throws Exception {
		String[] urls = { "http://127.0.0.1:" + http + "/", "https://127.0.0.1:" + https + "/" };
		for (int x = 0; x < urls.length; x++) {
			HTTPClient c = client(urls[x]);
			c.login("admin", "secret1", "");
			OutputStream out = c.upload("/home/a " + x + ".txt", 0, true, true);
			out.write(("hello " + x).getBytes("UTF8"));
			out.close();
			Vector list = new Vector();
			c.list2("/home/", list);
			assertTrue(list.toString().indexOf("a " + x + ".txt") >= 0, list.toString());
			assertEquals("" + x, new String(c.download("/home/a " + x + ".txt", 6, -1, true).readAllBytes(), "UTF8"));
			c.logout();
		}
		assertEquals("hello 1", new String(Files.readAllBytes(new File(dir, "admin/a 1.txt").toPath()), "UTF8"));
		Exception e = assertThrows(Exception.class, () -> client(urls[0]).login("admin", "wrong", ""));
		assertTrue(e.getMessage().indexOf("Access denied") >= 0, e.getMessage());
		e = assertThrows(Exception.class, () -> client(urls[1]).login("bob", "secret2", ""));
		assertTrue(e.getMessage().indexOf("license") >= 0, e.getMessage());
	}

	@Test
	public void webDavClientWorksTheTree() throws Exception {
		GenericClient c = com.branevik.client.Common.getClient("webdav://127.0.0.1:" + webdav + "/", "test", new Vector());
		c.login("admin", "secret1", "");
		assertTrue(c.makedir("/home/dav/"));
		assertFalse(c.makedir("/home/dav/"));
		OutputStream out = c.upload("/home/dav/one.txt", 0, true, true);
		out.write("dav bytes".getBytes("UTF8"));
		out.close();
		out = c.upload("/home/dav/two.txt", 0, true, true);
		out.close();
		Vector list = c.list("/home/dav/", new Vector());
		assertEquals(2, list.size(), list.toString());
		assertFalse(c.rename("/home/dav/one.txt", "/home/dav/two.txt", false));
		assertTrue(c.rename("/home/dav/one.txt", "/home/dav/three.txt", false));
		assertEquals("9", c.stat("/home/dav/three.txt").getProperty("size"));
		assertEquals("bytes", new String(c.download("/home/dav/three.txt", 4, -1, true).readAllBytes(), "UTF8"));
		assertTrue(c.delete("/home/dav/three.txt"));
		assertNull(c.stat("/home/dav/three.txt"));
		c.logout();
	}

	/** Writes the requests on one connection and reads what came back until the last reply's end. */
	static String exchange(String requests, int replies) throws Exception {
		return exchange(http, requests, replies);
	}

	static String exchange(int port, String requests, int replies) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(10000);
			s.getOutputStream().write(requests.getBytes("UTF8"));
			InputStream in = s.getInputStream();
			StringBuffer sb = new StringBuffer();
			for (int x = 0; x < replies; x++) {
				String head = "";
				int c = 0;
				while (!head.endsWith("\r\n\r\n") && (c = in.read()) >= 0)
					head += (char) c;
				if (c < 0)
					return sb.append(head).toString();
				int len = Integer.parseInt(head.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
				sb.append(head).append(new String(in.readNBytes(head.startsWith("HEAD") ? 0 : len), "UTF8"));
				if (head.indexOf("Connection: close") >= 0)
					break;
			}
			return sb.toString();
		}
	}

	@Test
	public void keptConnectionCarriesChunkedAndRangedRequests() throws Exception {
		String auth = "Authorization: Basic " + java.util.Base64.getEncoder().encodeToString("admin:secret1".getBytes()) + "\r\n";
		String r = exchange("PUT /home/c.txt HTTP/1.1\r\nHost: x\r\n" + auth + "Transfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n"
				+ "GET /home/c.txt HTTP/1.1\r\nHost: x\r\n" + auth + "Range: bytes=6-\r\n\r\n"
				+ "GET /home/c.txt HTTP/1.1\r\nHost: x\r\n" + auth + "Range: bytes=50-60\r\n\r\n"
				+ "GET /home/c.txt HTTP/1.1\r\nHost: x\r\nAuthorization: Basic " + java.util.Base64.getEncoder().encodeToString("admin:nope".getBytes()) + "\r\n\r\n", 4);
		// a plain PUT is answered the MD5 of what came (hash_algorithm unset)
		assertTrue(r.startsWith("HTTP/1.1 201 Created") && r.indexOf("\r\n\r\n5eb63bbbe01eeed093cb22bb8f5acdc3") > 0, r);
		assertTrue(r.indexOf("HTTP/1.1 206 Partial Content") > 0 && r.indexOf("Content-Range: bytes 6-10/11") > 0 && r.indexOf("\r\n\r\nworld") > 0, r);
		assertTrue(r.indexOf("HTTP/1.1 416") > 0, r);
		assertTrue(r.indexOf("HTTP/1.1 401") > 0 && r.indexOf("WWW-Authenticate: Basic") > 0, r);
		assertEquals("hello world", new String(Files.readAllBytes(new File(dir, "admin/c.txt").toPath()), "UTF8"));
	}

	@Test
	public void anEmptyPutOnAKeptConnectionIsAnswered() throws Exception {
		String auth = "Authorization: Basic " + java.util.Base64.getEncoder().encodeToString("admin:secret1".getBytes()) + "\r\n";
		String r = exchange("PUT /home/empty.txt HTTP/1.1\r\nHost: x\r\n" + auth + "Content-Length: 0\r\n\r\n"
				+ "GET /home/empty.txt HTTP/1.1\r\nHost: x\r\n" + auth + "Connection: close\r\n\r\n", 2);
		assertTrue(r.startsWith("HTTP/1.1 201 Created") && r.indexOf("HTTP/1.1 200") > 0, r);
		assertEquals(0, new File(dir, "admin/empty.txt").length());
	}

	static String post(String head, String body) {
		return head + "Content-Length: " + body.length() + "\r\n\r\n" + body;
	}

	/** A web interface command (its form) posted to the port on a connection of its own, with the session's cookie where one is given: the whole answer. */
	static String function(int port, String host, String cookie, String form) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.getOutputStream().write(post("POST /WebInterface/function/ HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n" + (cookie == null ? "" : "Cookie: CrushAuth=" + cookie + "\r\n"), form).getBytes("UTF8"));
			return new String(s.getInputStream().readAllBytes(), "UTF8");
		}
	}

	@Test
	public void commandsNeedTheSessionCookieAndItsToken() throws Exception {
		String login = "command=login&username=admin&password=secret1";
		String r = exchange(post("POST /WebInterface/function/ HTTP/1.1\r\nHost: x\r\n", login), 1);
		String cookie = r.replaceAll("(?s).*Set-Cookie: CrushAuth=([^;]*);.*", "$1");
		String c2f = r.replaceAll("(?s).*<c2f>(.*)</c2f>.*", "$1");
		String form = "--b\r\nContent-Disposition: form-data; name=\"command\"\r\n\r\nupload\r\n--b\r\nContent-Disposition: form-data; name=\"c2f\"\r\n\r\n" + c2f + "\r\n--b\r\nContent-Disposition: form-data; name=\"upload_path\"\r\n\r\n/home/\r\n--b\r\nContent-Disposition: form-data; name=\"f\"; filename=\"m.txt\"\r\n\r\nline one\r\n--a\r\n--b--\r\n";
		String head = "POST /WebInterface/function/ HTTP/1.1\r\nHost: x\r\nCookie: CrushAuth=" + cookie + "\r\n";
		r = exchange(post(head, "command=makedir&path=/home/d/") + head + "Content-Type: multipart/form-data; boundary=b\r\nContent-Length: " + form.length() + "\r\n\r\n" + form + post(head, "command=logout&c2f=" + c2f) + post(head, "command=getUsername"), 4);
		assertTrue(r.indexOf("FAILURE:Access Denied. (c2f)") > 0, r);
		assertFalse(new File(dir, "admin/d").exists());
		assertEquals("line one\r\n--a", new String(Files.readAllBytes(new File(dir, "admin/m.txt").toPath()), "UTF8"));
		assertTrue(r.indexOf("logged%20out") > 0 && r.indexOf("HTTP/1.1 401") > 0, r);

		r = exchange(post("POST /WebInterface/function/ HTTP/1.1\r\nHost: x\r\n", login), 1);
		cookie = r.replaceAll("(?s).*Set-Cookie: CrushAuth=([^;]*);.*", "$1");
		head = "GET /home/m.txt HTTP/1.1\r\nHost: x\r\nCookie: CrushAuth=" + cookie + "\r\n\r\n";
		assertTrue(exchange(head, 1).startsWith("HTTP/1.1 200"));
		assertTrue(ServerStatus.thisObj.kick(((branevik.handlers.SessionCrush) branevik.handlers.SharedSession.find("branevik.sessions").get(cookie)).user_info));
		assertTrue(exchange(head, 1).startsWith("HTTP/1.1 401"));
	}

	/** An admin command over Basic authorization, with no access token, runs only where legacy_admin_basic_auth allows it. */
	@Test
	public void adminCommandsOverBasicAuthNeedTheSetting() throws Exception {
		String head = "POST /WebInterface/function/ HTTP/1.1\r\nHost: x\r\nAuthorization: Basic " + java.util.Base64.getEncoder().encodeToString("admin:secret1".getBytes()) + "\r\n";
		String r = exchange(post(head, "command=getUserList&serverGroup=MainUsers"), 1);
		assertTrue(r.indexOf("FAILURE:Access Denied. (an admin command over Basic authorization needs an access token)") > 0, r);
		ServerStatus.server_settings.put("legacy_admin_basic_auth", "true");
		try {
			r = exchange(post(head, "command=getUserList&serverGroup=MainUsers"), 1);
			assertTrue(r.indexOf("<user_list_subitem>bob</user_list_subitem>") > 0, r);
		} finally {
			ServerStatus.server_settings.remove("legacy_admin_basic_auth");
		}
	}

	/** An access token with prefs.smtp.view reads the mail server's preferences with getServerItem, their password masked, and no preference of another section. */
	@Test
	public void aTokenReadsThePreferencesItsGrantsView() throws Exception {
		user("pia", "secret5", "(CONNECT)");
		ServerStatus.server_settings.put("smtp_server", "mail.example.com:25");
		ServerStatus.server_settings.put("smtp_pass", "hidden1");
		apiLicence(true);
		try {
			String head = "POST /WebInterface/function/ HTTP/1.1\r\n" + bearer("pia", "secret5", "grants_text=prefs.smtp.view");
			String r = exchange(post(head, "command=getServerItem&key=server_settings/smtp_server"), 1);
			assertTrue(r.indexOf("<result_value>mail.example.com:25</result_value>") > 0, r);
			r = exchange(post(head, "command=getServerItem&key=server_settings/smtp_pass"), 1);
			assertTrue(r.indexOf("<result_value>********</result_value>") > 0, r);
			r = exchange(post(head, "command=getServerItem&key=server_settings/max_idle_time"), 1);
			assertTrue(r.indexOf("FAILURE:Access Denied.") > 0, r);
		} finally {
			apiLicence(false);
			ServerStatus.server_settings.remove("smtp_server");
			ServerStatus.server_settings.remove("smtp_pass");
		}
	}

	/** The Authorization of an access token that the account (logged in on the form) issues with the form's limits; behind the API licence. */
	static String bearer(String name, String password, String limits) throws Exception {
		String r = "", head = "", c2f = "";
		for (int x = 0; x < 2; x++) {
			r = exchange(post("POST /WebInterface/function/ HTTP/1.1\r\nHost: x\r\n", "command=login&username=" + name + "&password=" + password), 1);
			head = "POST /WebInterface/function/ HTTP/1.1\r\nHost: x\r\nCookie: CrushAuth=" + r.replaceAll("(?s).*Set-Cookie: CrushAuth=([^;]*);.*", "$1") + "\r\n";
			c2f = r.replaceAll("(?s).*<c2f>(.*)</c2f>.*", "$1");
			// the account's first save gives it the user_id a token names, which its next login reads
			if (x == 0)
				exchange(post(head, "command=setUserItem&xmlItem=user&data_action=update&serverGroup=MainUsers&username=" + name + "&user=" + Common.url_encode("<user type=\"properties\"></user>") + "&c2f=" + c2f), 1);
		}
		r = exchange(post(head, "command=issueToken&" + limits + "&c2f=" + c2f), 1);
		return "Host: x\r\nAuthorization: Bearer " + r.replaceAll("(?s).*<token>(.*)</token>.*", "$1") + "\r\n";
	}

	static void apiLicence(boolean on) {
		Licensing.forTest(on ? new Entitlements(Entitlements.State.ACTIVE, null, null, EnumSet.of(Feature.API), Limits.FREE, Instant.now(), null, false) : Entitlements.unlicensed("no_license", Instant.now()));
	}

	/** The API's copy of two files, called over Basic on a connection of its own, goes on after that connection closes: its status, read on another connection, is done and the files are there; a search the same. */
	@Test
	public void anApiCopyOutlivesItsConnection() throws Exception {
		user("wes", "secret7", "(CONNECT)");
		new File(dir, "wes/out").mkdirs();
		// big enough that the copy still runs when the connection closes
		byte[] b = new byte[8 << 20];
		Files.write(new File(dir, "wes/a.bin").toPath(), b);
		Files.write(new File(dir, "wes/b.bin").toPath(), b);
		ServerStatus.server_settings.put("api_enabled", "true");
		apiLicence(true);
		try {
			String head = "Host: x\r\nConnection: close\r\nAuthorization: Basic " + java.util.Base64.getEncoder().encodeToString("wes:secret7".getBytes()) + "\r\n";
			String r = exchange(post("POST /WebInterface/api/v1/files/copy HTTP/1.1\r\n" + head + "Content-Type: application/json\r\n", "{\"paths\":[\"/home/a.bin\",\"/home/b.bin\"],\"destination\":\"/home/out/\"}"), 1);
			assertTrue(r.startsWith("HTTP/1.1 202"), r);
			String get = "GET /WebInterface/api/v1/files/copies/" + r.replaceAll("(?s).*\"id\":\"(\\w+)\".*", "$1") + " HTTP/1.1\r\n" + head + "\r\n";
			for (int x = 0; x < 100 && (r = exchange(get, 1)).indexOf("\"state\":\"running\"") > 0; x++)
				Thread.sleep(100);
			assertTrue(r.indexOf("\"state\":\"succeeded\"") > 0, r);
			assertTrue(new File(dir, "wes/out/a.bin").length() == b.length && new File(dir, "wes/out/b.bin").length() == b.length);
			// so does a search
			for (int x = 0; x < 3000; x++)
				Files.write(new File(dir, "wes/out/f" + x + ".txt").toPath(), new byte[0]);
			r = exchange(post("POST /WebInterface/api/v1/files/searches HTTP/1.1\r\n" + head + "Content-Type: application/json\r\n", "{\"path\":\"/home/\",\"query\":\"f2999\"}"), 1);
			get = "GET /WebInterface/api/v1/files/searches/" + r.replaceAll("(?s).*\"id\":\"([\\w-]+)\".*", "$1") + " HTTP/1.1\r\n" + head + "\r\n";
			for (int x = 0; x < 100 && (r = exchange(get, 1)).indexOf("\"state\":\"running\"") > 0; x++)
				Thread.sleep(100);
			assertTrue(r.indexOf("\"state\":\"succeeded\"") > 0 && r.indexOf("f2999.txt") > 0, r);
		} finally {
			apiLicence(false);
			ServerStatus.server_settings.remove("api_enabled");
		}
	}

	/** A read-only access token (behind the API licence) of an account that may write downloads, and its upload and delete are refused. */
	@Test
	public void aReadOnlyTokenDownloadsButChangesNothing() throws Exception {
		user("tess", "secret3", "(CONNECT)");
		Files.write(new File(dir, "tess/t.txt").toPath(), "kept".getBytes("UTF8"));
		apiLicence(true);
		try {
			String bearer = bearer("tess", "secret3", "read_only=true&grants_text=files.read||files.write||files.delete");
			assertTrue(exchange("GET /home/t.txt HTTP/1.1\r\n" + bearer + "\r\n", 1).endsWith("\r\n\r\nkept"));
			assertTrue(exchange("PUT /home/u.txt HTTP/1.1\r\n" + bearer + "Content-Length: 1\r\n\r\nx", 1).startsWith("HTTP/1.1 403"));
			assertTrue(exchange("DELETE /home/t.txt HTTP/1.1\r\n" + bearer + "\r\n", 1).startsWith("HTTP/1.1 403"));
			assertFalse(new File(dir, "tess/u.txt").exists());
			assertTrue(new File(dir, "tess/t.txt").exists());
		} finally {
			apiLicence(false);
		}
	}

	/** A token's vfs_paths are the folders the user sees (his root left out): /in is read over GET and PROPFIND, /out refused. */
	@Test
	public void aTokenLimitedToAFolderReadsOnlyThere() throws Exception {
		user("ivo", "secret4", "(CONNECT)");
		new File(dir, "ivo/in").mkdirs();
		new File(dir, "ivo/out").mkdirs();
		Files.write(new File(dir, "ivo/in/r1.txt").toPath(), "in".getBytes("UTF8"));
		Files.write(new File(dir, "ivo/out/r2.txt").toPath(), "out".getBytes("UTF8"));
		apiLicence(true);
		try {
			String bearer = bearer("ivo", "secret4", "vfs_paths=/in&grants_text=files.read||files.list");
			assertTrue(exchange("GET /in/r1.txt HTTP/1.1\r\n" + bearer + "\r\n", 1).endsWith("\r\n\r\nin"));
			assertTrue(exchange("GET /out/r2.txt HTTP/1.1\r\n" + bearer + "\r\n", 1).startsWith("HTTP/1.1 403"));
			String r = exchange(webdav, "PROPFIND /in/ HTTP/1.1\r\n" + bearer + "Depth: 1\r\n\r\n", 1);
			assertTrue(r.startsWith("HTTP/1.1 207") && r.indexOf("/in/r1.txt") > 0, r);
			r = exchange(webdav, "PROPFIND /out/ HTTP/1.1\r\n" + bearer + "Depth: 1\r\n\r\n", 1);
			assertTrue(r.startsWith("HTTP/1.1 403"), r);
		} finally {
			apiLicence(false);
		}
	}

	/** A token limited to sftp lists nothing over WebDAV, its root neither. */
	@Test
	public void aTokenForSftpListsNothingOverWebDav() throws Exception {
		user("uma", "secret5", "(CONNECT)");
		new File(dir, "uma/in").mkdirs();
		apiLicence(true);
		try {
			String bearer = bearer("uma", "secret5", "vfs_protocols=sftp&grants_text=files.read||files.list");
			for (String path : new String[] { "/", "/in/" }) {
				String r = exchange(webdav, "PROPFIND " + path + " HTTP/1.1\r\n" + bearer + "Depth: 1\r\n\r\n", 1);
				assertTrue(r.startsWith("HTTP/1.1 403"), r);
			}
		} finally {
			apiLicence(false);
		}
	}

	/** The web listing of the root is refused to a token limited to /in, or to sftp, as PROPFIND refuses it; /in/ is listed to the first. */
	@Test
	public void aTokenIsRefusedTheRootsWebListingAsPropfindIs() throws Exception {
		user("vic", "secret6", "(CONNECT)");
		new File(dir, "vic/in").mkdirs();
		new File(dir, "vic/out").mkdirs();
		Files.write(new File(dir, "vic/in/r3.txt").toPath(), "in".getBytes("UTF8"));
		apiLicence(true);
		try {
			String in = bearer("vic", "secret6", "vfs_paths=/in&grants_text=files.read||files.list");
			String sftp = bearer("vic", "secret6", "vfs_protocols=sftp&grants_text=files.read||files.list");
			for (String bearer : new String[] { in, sftp }) {
				String r = exchange(post("POST /WebInterface/function/ HTTP/1.1\r\n" + bearer, "command=getXMLListing&format=JSON&path=/"), 1);
				assertTrue(r.indexOf("\"error_msg\":\"Access denied.\"") > 0 && r.indexOf("\"out\"") < 0, r);
			}
			String r = exchange(post("POST /WebInterface/function/ HTTP/1.1\r\n" + in, "command=getXMLListing&format=JSON&path=/in/"), 1);
			assertTrue(r.indexOf("\"r3.txt\"") > 0, r);
		} finally {
			apiLicence(false);
		}
	}

	@Test
	public void browserIsSentToTheSignInPageTheJarShips() throws Exception {
		String r = exchange("GET / HTTP/1.1\r\nHost: x\r\nAccept: text/html\r\n\r\n", 1);
		assertTrue(r.startsWith("HTTP/1.1 302") && r.indexOf("Location: /WebInterface/login.html\r\n") > 0, r);
		r = exchange("GET /WebInterface/login.html HTTP/1.1\r\nHost: x\r\n\r\n", 1);
		assertTrue(r.startsWith("HTTP/1.1 200") && r.indexOf("<script src=\"login.js\"></script>") > 0, r);
		r = exchange("GET /WebInterface/login.js HTTP/1.1\r\nHost: x\r\n\r\n", 1);
		assertTrue(r.startsWith("HTTP/1.1 200") && r.indexOf("form.append(\"command\", \"login\")") > 0, r);
		r = exchange("GET /WebInterface/ HTTP/1.1\r\nHost: x\r\n\r\n", 1);
		assertTrue(r.startsWith("HTTP/1.1 200") && r.indexOf("<script src=\"files.js\"></script>") > 0, r);
		r = exchange("GET /WebInterface/files.js HTTP/1.1\r\nHost: x\r\n\r\n", 1);
		assertTrue(r.startsWith("HTTP/1.1 200") && r.indexOf("getXMLListing") > 0, r);
	}

	/** A signed-in admin's pages carry the notice that the build is old (StaleBuild.warn), a page without a session does not. */
	@Test
	public void aSignedInAdminIsToldTheBuildIsOld() throws Exception {
		java.lang.reflect.Field built = branevik.handlers.StaleBuild.class.getDeclaredField("build_time");
		built.setAccessible(true);
		Object was = built.get(null);
		built.set(null, System.currentTimeMillis() - 20 * 86400000L);
		try {
			String r = exchange(post("POST /WebInterface/function/ HTTP/1.1\r\nHost: x\r\n", "command=login&username=admin&password=secret1"), 1);
			String cookie = r.replaceAll("(?s).*Set-Cookie: CrushAuth=([^;]*);.*", "$1");
			assertTrue(exchange("GET /WebInterface/ HTTP/1.1\r\nHost: x\r\nCookie: CrushAuth=" + cookie + "\r\n\r\n", 1).matches("(?s).*<body>\\s*<div id=\"stale-build-warning\".*has not been updated in 20 days.*"));
			assertFalse(exchange("GET /WebInterface/ HTTP/1.1\r\nHost: x\r\n\r\n", 1).contains("stale-build-warning"));
		} finally {
			built.set(null, was);
		}
	}

	@Test
	public void kerberosSignInStaysBehindTheLicence() throws Exception {
		Properties item = (Properties) ServerStatus.VG("server_list").elementAt(0);
		item.put("http_kerberos_enabled", "true");
		try {
			String r = exchange("GET /home/c.txt HTTP/1.1\r\nHost: x\r\nAuthorization: Negotiate YIIBaw==\r\n\r\n", 1);
			assertTrue(r.startsWith("HTTP/1.1 401") && r.indexOf("Negotiate") < 0, r);
		} finally {
			item.remove("http_kerberos_enabled");
		}
	}

	/** A SAMLSSO plugin's sign-in page and metadata are refused unlicensed, as if there were none. */
	@Test
	public void samlSignInStaysBehindTheLicence() throws Exception {
		Properties saml = new Properties();
		saml.put("pluginName", "SAMLSSO");
		saml.put("enabled", "true");
		Vector plugins = new Vector();
		plugins.addElement(saml);
		ServerStatus.server_settings.put("plugins", plugins);
		try {
			String r = exchange("GET /.crushmft/saml/metadata HTTP/1.1\r\nHost: x\r\n\r\n", 1);
			assertTrue(r.startsWith("HTTP/1.1 404") && r.indexOf("There is no SAML sign-in at this address.") > 0, r);
		} finally {
			ServerStatus.server_settings.remove("plugins");
		}
	}

	/** A sign-in by the address goes to the account's gateway_start_page where no RelayState names a path, behind the App Gateway's licence only. */
	@Test
	public void aSignInGoesToTheGatewayStartPageBehindItsLicence() throws Exception {
		user("cleo", "secret3", "(CONNECT)");
		Properties cleo = UserTools.ut.getUser("MainUsers", "cleo", false);
		cleo.put("gateway_start_page", "portal");
		UserTools.writeUser("MainUsers", "cleo", cleo);
		assertTrue(function(http, "x", null, "command=login&u=cleo&p=secret3").indexOf("Location: /\r\n") > 0);
		branevik.licensing.Licensing.forTest(new branevik.licensing.Entitlements(branevik.licensing.Entitlements.State.ACTIVE, null, null, java.util.EnumSet.of(branevik.licensing.core.Feature.APP_GATEWAY), branevik.licensing.core.Limits.FREE, java.time.Instant.now(), null, false));
		try {
			assertTrue(function(http, "x", null, "command=login&u=cleo&p=secret3").indexOf("Location: /WebInterface/Apps/index.html\r\n") > 0);
			assertTrue(function(http, "x", null, "command=login&u=cleo&p=secret3&RelayState=%2Fhome%2F").indexOf("Location: /home/\r\n") > 0);
		} finally {
			branevik.licensing.Licensing.forTest(branevik.licensing.Entitlements.unlicensed("no_license", java.time.Instant.now()));
		}
	}

	/**
	 * Behind the App Gateway's and RBAC licences an app an admin gives a user (gatewayGrantSave, the app-user
	 * role) is his: gatewayMyApps lists it, app:<id> sends him to it at sign-in, and the portal page
	 * he is sent to by portal is there.
	 */
	@Test
	public void anAppGivenToAUserIsHisOnThePortal() throws Exception {
		user("dora", "secret4", "");
		Properties app = new Properties();
		app.put("id", "wiki");
		app.put("hosts", "wiki.example.com");
		Vector apps = new Vector();
		apps.addElement(app);
		ServerStatus.server_settings.put("gateway_apps", apps);
		branevik.licensing.Licensing.forTest(new branevik.licensing.Entitlements(branevik.licensing.Entitlements.State.ACTIVE, null, null, java.util.EnumSet.of(branevik.licensing.core.Feature.APP_GATEWAY, branevik.licensing.core.Feature.RBAC), branevik.licensing.core.Limits.FREE, java.time.Instant.now(), null, false));
		try {
			String r = function(http, "x", null, "command=login&username=admin&password=secret1");
			r = function(http, "x", r.replaceAll("(?s).*Set-Cookie: CrushAuth=([^;]*);.*", "$1"), "command=gatewayGrantSave&serverGroup=MainUsers&username=dora&apps=wiki&c2f=" + r.replaceAll("(?s).*<c2f>(.*)</c2f>.*", "$1"));
			assertTrue(r.indexOf("\"ok\":true") > 0, r);
			UserTools.ut.put_in_user("MainUsers", "dora", "gateway_start_page", "app:wiki", true, true);
			UserTools.ut.force_put_in_user_flush();
			r = function(http, "x", null, "command=login&username=dora&password=secret4");
			assertTrue(r.indexOf("<start_page>https://wiki.example.com/</start_page>") > 0, r);
			r = function(http, "x", r.replaceAll("(?s).*Set-Cookie: CrushAuth=([^;]*);.*", "$1"), "command=gatewayMyApps&c2f=" + r.replaceAll("(?s).*<c2f>(.*)</c2f>.*", "$1"));
			assertTrue(r.indexOf("\"id\":\"wiki\"") > 0 && r.indexOf("\"url\":\"https:\\/\\/wiki.example.com\\/\"") > 0, r);
			UserTools.ut.put_in_user("MainUsers", "dora", "gateway_start_page", "portal", true, true);
			UserTools.ut.force_put_in_user_flush();
			assertTrue(function(http, "x", null, "command=login&username=dora&password=secret4").indexOf("<start_page>/WebInterface/Apps/index.html</start_page>") > 0);
			r = exchange("GET /WebInterface/Apps/index.html HTTP/1.1\r\nHost: x\r\n\r\n", 1);
			assertTrue(r.startsWith("HTTP/1.1 200") && r.indexOf("apps.js") > 0, r);
			assertTrue(exchange("GET /WebInterface/Apps/apps.js HTTP/1.1\r\nHost: x\r\n\r\n", 1).indexOf("gatewayMyApps") > 0);
		} finally {
			branevik.licensing.Licensing.forTest(branevik.licensing.Entitlements.unlicensed("no_license", java.time.Instant.now()));
			ServerStatus.server_settings.remove("gateway_apps");
		}
	}

	/**
	 * Behind the App Gateway's licence a SAML logout request in the name of an app with a signing
	 * certificate ends the session only when signed with it.
	 */
	@Test
	public void aSamlLogoutRequestEndsTheSessionOnlyWithTheAppsSignature() throws Exception {
		java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		java.security.KeyPair k = g.generateKeyPair();
		Properties app = new Properties();
		app.put("id", "wiki");
		app.put("saml", "true");
		app.put("saml_entity_id", "https://wiki.test/sp");
		app.put("saml_acs", "https://wiki.test/acs");
		app.put("saml_sp_cert", java.util.Base64.getEncoder().encodeToString(GatewaySamlTest.selfSigned(k).getEncoded()));
		Vector apps = new Vector();
		apps.addElement(app);
		ServerStatus.server_settings.put("gateway_apps", apps);
		ServerStatus.server_settings.put("gateway_saml_enabled", "true");
		ServerStatus.server_settings.put("gateway_login_url", "http://x");
		ServerStatus.server_settings.put("gateway_saml_cert", "idp");
		Licensing.forTest(new Entitlements(Entitlements.State.ACTIVE, null, null, EnumSet.of(Feature.APP_GATEWAY), Limits.FREE, Instant.now(), null, false));
		try {
			String r = function(http, "x", null, "command=login&username=admin&password=secret1");
			String cookie = r.replaceAll("(?s).*Set-Cookie: CrushAuth=([^;]*);.*", "$1");
			String c2f = r.replaceAll("(?s).*<c2f>(.*)</c2f>.*", "$1");
			String q = "SAMLRequest=" + GatewayHook.enc(GatewaySaml.deflate(("<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_lr1\" Version=\"2.0\">"
					+ "<saml:Issuer>https://wiki.test/sp</saml:Issuer><saml:NameID>x</saml:NameID></samlp:LogoutRequest>").getBytes("UTF-8"))) + "&SigAlg=" + GatewayHook.enc(GatewaySaml.RSA_SHA256);
			String get = " HTTP/1.1\r\nHost: x\r\nCookie: CrushAuth=" + cookie + "\r\n\r\n";
			r = exchange("GET /saml/slo?" + q + get, 1);
			assertTrue(r.startsWith("HTTP/1.1 400"), r);
			assertTrue(function(http, "x", cookie, "command=getUsername&c2f=" + c2f).indexOf("<response>admin</response>") > 0);
			java.security.Signature sig = java.security.Signature.getInstance("SHA256withRSA");
			sig.initSign(k.getPrivate());
			sig.update(q.getBytes("UTF-8"));
			r = exchange("GET /saml/slo?" + q + "&Signature=" + GatewayHook.enc(java.util.Base64.getEncoder().encodeToString(sig.sign())) + get, 1);
			assertTrue(r.startsWith("HTTP/1.1 200") && r.indexOf("You are signed out") > 0, r);
			assertTrue(function(http, "x", cookie, "command=getUsername&c2f=" + c2f).indexOf("<response>admin</response>") < 0);
		} finally {
			Licensing.forTest(Entitlements.unlicensed("no_license", Instant.now()));
			for (String key : new String[] { "gateway_apps", "gateway_saml_enabled", "gateway_login_url", "gateway_saml_cert" })
				ServerStatus.server_settings.remove(key);
		}
	}

	/** What the port answers the request, "" when it closes the connection unanswered. */
	static String first(int port, String request) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.setSoTimeout(5000);
			s.getOutputStream().write(request.getBytes("UTF8"));
			byte[] b = s.getInputStream().readNBytes(12);
			return new String(b, "UTF8");
		}
	}

	@Test
	public void aBannedAddressGetsNoSessionEvenBehindABalancer() throws Exception {
		Properties info = new Properties();
		info.put("user_ip", "127.0.0.1");
		ServerStatus.thisObj.ban(info, 1, "test");
		info.put("user_ip", "10.1.2.3");
		ServerStatus.thisObj.ban(info, 1, "test");
		String get = "GET /x HTTP/1.1\r\nHost: x\r\n\r\n";
		try {
			assertEquals("", first(http, get));
			assertEquals("", first(proxied, "PROXY TCP4 10.1.2.3 127.0.0.1 5555 80\r\n" + get));
			assertEquals("HTTP/1.1 401", first(proxied, "PROXY TCP4 10.9.9.9 127.0.0.1 5555 80\r\n" + get));
			assertEquals("", first(proxied, get));
		} finally {
			ServerStatus.siVG("ip_restrictions_temp").clear();
			QuickConnect.ip_cache.clear();
		}
		assertEquals("", QuickConnect.validate_ip("127.0.0.1", port("HTTP", http)));
	}
}
