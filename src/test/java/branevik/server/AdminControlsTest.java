package branevik.server;

import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.Common;
import branevik.handlers.SessionCrush;
import branevik.handlers.SharedSession;
import branevik.handlers.UserTools;
import branevik.licensing.Entitlements;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.licensing.core.Limits;
import branevik.rbac.Principal;
import branevik.rbac.RbacJobs;
import branevik.rbac.TokenStore;

import com.branevik.security.auth.JwtSecurityHelper;
import com.branevik.utils.kerberos.MitKdc;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Instant;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The admin commands of the web interface on a running server: an admin (CONNECT) over HTTP,
 * and a limited admin (JOB_VIEW) the same commands refuse. Each session comes from its own
 * loopback address, so a ban of one leaves the others.
 */
public class AdminControlsTest {
	@TempDir
	static File dir;
	static int http;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		System.setProperty("crushmft.prefs", dir.getPath() + "/");
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		settings.put("log_location", dir.getPath() + "/logs/server.log");
		settings.put("jobs_location", dir.getPath() + "/");
		// the transfer amounts a run counts and clears stay in its own folder, not in the next run's counters
		settings.put("activity_path", dir.getPath() + "/activity/");
		try (ServerSocket s = new ServerSocket(0)) {
			http = s.getLocalPort();
		}
		Properties item = new Properties();
		item.put("serverType", "HTTP");
		item.put("ip", "127.0.0.1");
		item.put("port", "" + http);
		item.put("linkedServer", "MainUsers");
		Vector list = new Vector();
		list.addElement(item);
		settings.put("server_list", list);
		new ServerStatus(false, settings);
		ServerSessionHTTPTest.noLicenceTicks();
		ServerStatus.thisObj.common_code.writeAdminUser("admin", "secret1", "MainUsers", false);
		Properties carol = new Properties();
		carol.put("password", ServerStatus.thisObj.common_code.encode_pass("secret2", "SHA256", ""));
		carol.put("site", "(JOB_VIEW)");
		UserTools.writeUser("MainUsers", "carol", carol);
		UserTools.writeVFS("MainUsers", "carol", new Properties(), false);
		for (int x = 0; x < 100 && !item.getProperty("running", "").equals("true"); x++)
			Thread.sleep(50);
	}

	@AfterAll
	static void stop() {
		ServerStatus.thisObj.stop_this_server(0);
	}

	/** A web session from one loopback address: its cookie and c2f token. */
	static class Web {
		String from, cookie, c2f;

		Web(String from, String user, String pass) throws Exception {
			this.from = from;
			String r = post(from, null, "command=login&username=" + user + "&password=" + pass);
			assertTrue(r.indexOf("<response>success</response>") >= 0, r);
			cookie = r.substring(r.indexOf("CrushAuth=") + 10, r.indexOf(";", r.indexOf("CrushAuth=")));
			c2f = tag(r, "c2f");
		}

		String run(String params) throws Exception {
			return post(from, cookie, "c2f=" + c2f + "&" + params);
		}
	}

	/** One request to the web interface's functions, its whole answer; "" when the server closes the connection unanswered. */
	static String post(String from, String cookie, String body) throws Exception {
		try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), http, InetAddress.getByName(from), 0)) {
			s.setSoTimeout(10000);
			byte[] b = body.getBytes("UTF8");
			s.getOutputStream().write(("POST /WebInterface/function/ HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: " + b.length + "\r\n" + (cookie == null ? "" : "Cookie: CrushAuth=" + cookie + "\r\n") + "\r\n").getBytes("UTF8"));
			s.getOutputStream().write(b);
			return new String(s.getInputStream().readAllBytes(), "UTF8");
		} catch (IOException e) {
			return "";
		}
	}

	static String tag(String xml, String name) {
		int start = xml.indexOf("<" + name + ">");
		return start < 0 ? "" : xml.substring(start + name.length() + 2, xml.indexOf("</" + name + ">", start));
	}

	/** The text of a commandResult. */
	static String response(String xml) {
		return Common.url_decode(tag(xml, "response"));
	}

	static String enc(String s) {
		return Common.url_encode(s);
	}

	/** The session number of the user's live session from that address, from getSessionList. */
	static String sessionOf(Web admin, String user, String from) throws Exception {
		String r = admin.run("command=getSessionList&session_list=user_list");
		String[] rows = r.split("<user_list_");
		for (int x = 1; x < rows.length; x++)
			if (tag(rows[x], "user_name").equals(user) && tag(rows[x], "user_ip").equals(from) && tag(rows[x], "logged_in").equals("true"))
				return tag(rows[x], "user_number");
		return null;
	}

	@Test
	public void adminReadsAndChangesASetting() throws Exception {
		Web admin = new Web("127.0.0.1", "admin", "secret1");
		assertEquals("10", tag(admin.run("command=getServerItem&key=server_settings/max_idle_time"), "result_value"));
		assertEquals("OK", response(admin.run("command=setServerItem&key=server_settings/max_idle_time&data_type=text&data=25")));
		assertEquals("25", tag(admin.run("command=getServerItem&key=server_settings/server_prefs/max_idle_time"), "result_value"));
		assertEquals("25", ((Properties) Common.readXMLObject(System.getProperty("crushmft.prefs") + "prefs.XML")).getProperty("max_idle_time"));
		// a protected key is not set, and a server_list sent whole keeps the stored listener's row
		assertTrue(response(admin.run("command=setServerItem&key=server_settings/registration_code&data_type=text&data=x")).startsWith("FAILURE"));
		String list = "<server_list type=\"vector\"><server_list_subitem type=\"properties\"><serverType>HTTP</serverType><ip>127.0.0.1</ip><port>" + http + "</port><server_item_name>web</server_item_name></server_list_subitem></server_list>";
		assertEquals("OK", response(admin.run("command=setServerItem&key=server_settings/server_list&data_action=update&data=" + enc(list))));
		Properties item = (Properties) ServerStatus.VG("server_list").elementAt(0);
		assertEquals("web", item.getProperty("server_item_name"));
		assertEquals("MainUsers", item.getProperty("linkedServer"));
	}

	@Test
	public void adminListsAndCreatesUsers() throws Exception {
		Web admin = new Web("127.0.0.1", "admin", "secret1");
		String user = "<user type=\"properties\"><password>Dave-pass1</password><site>(CONNECT)</site></user>";
		String vfs = "<vfs_items type=\"vector\"><vfs_items_subitem type=\"properties\"><name>home</name><path>/</path><vfs_item type=\"vector\"><vfs_item_subitem type=\"properties\"><url>" + new File(dir, "dave").toURI() + "</url></vfs_item_subitem></vfs_item></vfs_items_subitem></vfs_items>";
		assertEquals("SUCCESS", response(admin.run("command=setUserItem&xmlItem=user&data_action=new&serverGroup=MainUsers&username=dave&user=" + enc(user) + "&vfs_items=" + enc(vfs))));
		assertTrue(response(admin.run("command=setUserItem&xmlItem=user&data_action=new&serverGroup=MainUsers&username=dave&user=" + enc(user))).indexOf("already exists") >= 0);
		String r = admin.run("command=getUserList&serverGroup=MainUsers");
		assertTrue(r.indexOf("<user_list_subitem>dave</user_list_subitem>") >= 0, r);
		assertTrue(r.indexOf("<user_list_subitem>carol</user_list_subitem>") >= 0, r);
		// the password was stored hashed, and the new user logs in with it
		assertTrue(UserTools.ut.getUser("MainUsers", "dave", false).getProperty("password").startsWith("PBKDF2SHA256:"));
		new Web("127.0.0.4", "dave", "Dave-pass1");
		assertTrue(tag(admin.run("command=getUser&serverGroup=MainUsers&username=dave"), "url").indexOf("/dave") > 0);
	}

	/** Groups and inheritance change one step at a time (GroupOps); a limited admin (USER_ADMIN) of team only within team. */
	@Test
	public void groupsAndInheritanceChangeAndALimitedAdminStaysInHisGroup() throws Exception {
		Web admin = new Web("127.0.0.1", "admin", "secret1");
		String set = "command=setUserItem&serverGroup=MainUsers&xmlItem=";
		assertEquals("OK", response(admin.run(set + "groups&data_action=add&group_name=sales&usernames=gina;hal")));
		assertEquals("OK", response(admin.run(set + "groups&data_action=delete&group_name=sales&usernames=hal")));
		assertEquals("OK", response(admin.run(set + "inheritance&data_action=add&inheritance_name=hal&usernames=gina")));
		assertEquals("[gina]", UserTools.getGroups("MainUsers").get("sales").toString());
		assertEquals("[hal]", UserTools.getInheritance("MainUsers").get("gina").toString());
		String[] names = { "team", "ivy", "lim" };
		for (int x = 0; x < names.length; x++) {
			Properties u = new Properties();
			u.put("password", ServerStatus.thisObj.common_code.encode_pass("secret7", "SHA256", ""));
			u.put("site", x == 2 ? "(USER_ADMIN)" : "");
			u.put("admin_group_name", x == 2 ? "team" : "");
			UserTools.writeUser("MainUsers", names[x], u);
			UserTools.writeVFS("MainUsers", names[x], new Properties(), false);
		}
		assertEquals("OK", response(admin.run(set + "groups&data_action=add&group_name=team&usernames=ivy")));
		Web lim = new Web("127.0.0.12", "lim", "secret7");
		assertEquals("OK", response(lim.run(set + "inheritance&data_action=add&inheritance_name=team&usernames=ivy")));
		assertEquals("FAILURE:gina: not one of your users", response(lim.run(set + "inheritance&data_action=add&inheritance_name=team&usernames=gina")));
		assertEquals("OK", response(lim.run(set + "groups&data_action=create&group_name=x")));
		assertTrue(UserTools.getGroups("MainUsers").containsKey("team_x"));
	}

	/** A renamed user (the new name with old_username, then the old one deleted) keeps his groups, inheritance and password; a deleted one leaves them. */
	@Test
	public void aRenameCarriesTheMembershipsAndADeleteDropsThem() throws Exception {
		Web admin = new Web("127.0.0.1", "admin", "secret1");
		String set = "command=setUserItem&serverGroup=MainUsers&xmlItem=";
		for (String n : new String[] { "joy", "kim" })
			admin.run(set + "user&data_action=new&username=" + n + "&user=" + enc("<user type=\"properties\"><password>Joy-pass1</password><site>(CONNECT)</site></user>"));
		admin.run(set + "groups&data_action=add&group_name=club&usernames=joy;kim");
		admin.run(set + "inheritance&data_action=add&inheritance_name=joy&usernames=kim");
		assertEquals("SUCCESS", response(admin.run(set + "user&data_action=new&username=jay&old_username=joy&user=" + enc("<user type=\"properties\"><password>SHA3:XXXXXXXXXXXXXXXXXXXX</password><site>(CONNECT)</site></user>"))));
		assertEquals("SUCCESS", response(admin.run(set + "user&data_action=delete&username=joy")));
		assertEquals("[jay]", UserTools.getInheritance("MainUsers").get("kim").toString());
		assertEquals("SUCCESS", response(admin.run(set + "user&data_action=delete&username=kim")));
		assertEquals("[jay]", UserTools.getGroups("MainUsers").get("club").toString());
		assertNull(UserTools.getInheritance("MainUsers").get("kim"));
		new Web("127.0.0.13", "jay", "Joy-pass1");
	}

	/** A user created after the AI material's cleaner read the user names is replaced in the material at once. */
	@Test
	public void aNewUserIsToldToTheAiCleaner() throws Exception {
		ServerStatus.server_settings.put("server_groups", new Vector(java.util.List.of("MainUsers")));
		assertEquals("quinn signed in", branevik.watch.WatchAi.clean("quinn signed in", new branevik.ai.AiCleaner.Names()).text);
		new Web("127.0.0.1", "admin", "secret1").run("command=setUserItem&xmlItem=user&data_action=new&serverGroup=MainUsers&username=quinn&user=" + enc("<user type=\"properties\"><password>Quinn-pass1</password></user>"));
		assertEquals("[user_1] signed in", branevik.watch.WatchAi.clean("quinn signed in", new branevik.ai.AiCleaner.Names()).text);
	}

	/** A web admin change reaches a SIEM log target (behind the Monitoring licence) as an admin_command event. */
	@Test
	public void aWebAdminChangeReachesALogTarget() throws Exception {
		Properties target = new Properties();
		target.put("type", "file");
		target.put("path", dir.getPath() + "/siem.log");
		target.put("format", "ecs");
		target.put("events", "(admin)");
		ServerStatus.server_settings.put("logging_targets", new Vector(java.util.List.of(target)));
		branevik.handlers.log.LogTargets.check();
		branevik.licensing.Licensing.forTest(new branevik.licensing.Entitlements(branevik.licensing.Entitlements.State.ACTIVE, null, null, java.util.EnumSet.of(branevik.licensing.core.Feature.MONITORING), branevik.licensing.core.Limits.FREE, java.time.Instant.now(), null, false));
		try {
			new Web("127.0.0.1", "admin", "secret1").run("command=setServerItem&key=server_settings/max_idle_time&data_type=text&data=10");
			branevik.handlers.log.LogTargets.flush();
			String text = new String(java.nio.file.Files.readAllBytes(new File(dir, "siem.log").toPath()), "UTF8");
			assertTrue(text.indexOf("\"action\":\"admin_command\"") > 0 && text.indexOf("\"command\":\"setServerItem\"") > 0, text);
		} finally {
			branevik.licensing.Licensing.forTest(branevik.licensing.Entitlements.unlicensed("no_license", java.time.Instant.now()));
			ServerStatus.server_settings.put("logging_targets", new Vector());
			branevik.handlers.log.LogTargets.check();
		}
	}

	/** An IP list saved again keeps its recorded saver while its address stays; a new address takes the saver's (the Administrator's: none). */
	@Test
	public void anIpListKeepsItsSaverUntilItsAddressChanges() throws Exception {
		Vector lists = new Vector();
		String data = "";
		for (String n : new String[] { "a", "b" }) {
			Properties p = new Properties();
			p.put("name", n);
			p.put("url", "https://127.0.0.1:" + http + "/" + n + ".txt");
			p.put("saved_by", "MainUsers/carol");
			lists.addElement(p);
			data += "<ip_lists_subitem type=\"properties\"><name>" + n + "</name><url>https://127.0.0.1:" + http + "/" + n + (n.equals("a") ? "2" : "") + ".txt</url></ip_lists_subitem>";
		}
		ServerStatus.server_settings.put("ip_lists", lists);
		try {
			assertEquals("OK", response(new Web("127.0.0.1", "admin", "secret1").run("command=setServerItem&key=server_settings/ip_lists&data_action=update&data=" + enc("<ip_lists type=\"vector\">" + data + "</ip_lists>"))));
			assertNull(((Properties) lists.elementAt(0)).get("saved_by"));
			assertEquals("MainUsers/carol", ((Properties) lists.elementAt(1)).get("saved_by"));
		} finally {
			ServerStatus.server_settings.remove("ip_lists");
		}
	}

	/** A role admin (prefs.bans.view, and .edit within his storage) saves an IP list: it is stamped with him and his scope, and fetched under them; he reads it back, refreshes it and sees its state. */
	@Test
	public void aRoleAdminsIpListIsFetchedUnderHisScope() throws Exception {
		com.sun.net.httpserver.HttpServer list = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		list.createContext("/mine.txt", x -> {
			byte[] b = "203.0.113.9\n".getBytes("UTF8");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		list.start();
		Properties ole = new Properties();
		ole.put("password", ServerStatus.thisObj.common_code.encode_pass("secret8", "SHA256", ""));
		ole.put("rbac_roles", "ip-keeper");
		UserTools.writeUser("MainUsers", "ole", ole);
		UserTools.writeVFS("MainUsers", "ole", new Properties(), false);
		Web admin = new Web("127.0.0.1", "admin", "secret1"), web;
		// the roles' file goes in the config folder, which a server started before in this JVM made elsewhere
		new File(branevik.handlers.ConfigFolder.path()).mkdirs();
		Licensing.forTest(new Entitlements(Entitlements.State.ACTIVE, null, null, EnumSet.of(Feature.RBAC), Limits.FREE, Instant.now(), null, false));
		try {
			assertTrue(admin.run("command=saveRole&id=ip-keeper&name=IP%20keeper&grants_text=" + enc("prefs.bans.view||prefs.bans.edit|storage=host:lists.example")).indexOf("FAILURE") < 0);
			web = new Web("127.0.0.14", "ole", "secret8");
			System.setProperty("crushmft.iplists.dir", dir.getPath());
			String data = "<ip_lists type=\"vector\"><ip_lists_subitem type=\"properties\"><name>mine</name><url>http://127.0.0.1:" + list.getAddress().getPort() + "/mine.txt</url></ip_lists_subitem></ip_lists>";
			assertEquals("OK", response(web.run("command=setServerItem&key=server_settings/ip_lists&data=" + enc(data))));
			Properties saved = (Properties) ServerStatus.VG("ip_lists").elementAt(0);
			assertEquals("MainUsers/ole", saved.get("saved_by"));
			assertEquals("=host:lists.example", saved.get("saved_scope"));
			assertTrue(tag(web.run("command=getServerItem&key=server_settings/ip_lists"), "url").endsWith("/mine.txt"));
			assertTrue(admin.run("command=ipListRefresh&name=mine").indexOf("\"entries\":1") > 0);
			String audit = branevik.rbac.AuditLog.tail(20, "guard.endpoint").toString();
			assertTrue(audit.indexOf("MainUsers/ole") > 0 && audit.indexOf("reaches this server") > 0, audit);
			assertTrue(web.run("command=ipListRefresh&name=mine").indexOf("\"entries\":1") > 0);
			String r = web.run("command=ipListStatus");
			assertTrue(r.indexOf("\"name\":\"mine\"") > 0 && r.indexOf("\"entries\":1") > 0, r);
		} finally {
			Licensing.forTest(Entitlements.unlicensed("no_license", Instant.now()));
			ServerStatus.server_settings.remove("ip_lists");
			list.stop(0);
		}
	}

	/** A role admin whose role grants server.sessions.view sees in sessionMonitor the sessions of the users his scope covers, and only those. */
	@Test
	public void aRoleAdminSeesTheSessionsOfTheUsersHisRoleCovers() throws Exception {
		Properties pia = new Properties();
		pia.put("password", ServerStatus.thisObj.common_code.encode_pass("secret9", "SHA256", ""));
		pia.put("rbac_roles", "session-watcher");
		pia.put("rbac_scope_users", "user:MainUsers/carol");
		UserTools.writeUser("MainUsers", "pia", pia);
		UserTools.writeVFS("MainUsers", "pia", new Properties(), false);
		Web admin = new Web("127.0.0.1", "admin", "secret1"), web;
		new File(branevik.handlers.ConfigFolder.path()).mkdirs();
		Licensing.forTest(new Entitlements(Entitlements.State.ACTIVE, null, null, EnumSet.of(Feature.RBAC), Limits.FREE, Instant.now(), null, false));
		try {
			assertTrue(admin.run("command=saveRole&id=session-watcher&name=Session%20watcher&grants_text=server.sessions.view").indexOf("FAILURE") < 0);
			web = new Web("127.0.0.15", "pia", "secret9");
			new Web("127.0.0.16", "carol", "secret2");
			String r = web.run("command=sessionMonitor");
			assertTrue(r.indexOf("\"ip\":\"127.0.0.16\"") > 0 && r.indexOf("\"user\":\"admin\"") < 0, r);
		} finally {
			Licensing.forTest(Entitlements.unlicensed("no_license", Instant.now()));
		}
	}

	/** A role admin whose users.user.list and .view hold for ivo and uma only gets only them from getUserList, their memberships from the groups and the inheritance, and their settings from a search; their secrets masked. */
	@Test
	public void aScopedRoleAdminSeesOnlyHisUsers() throws Exception {
		for (String n : new String[] { "ove", "ivo", "uma", "kai" }) {
			Properties u = new Properties();
			u.put("password", ServerStatus.thisObj.common_code.encode_pass("secret9", "SHA256", ""));
			u.put("rbac_roles", n.equals("ove") ? "user-keeper" : "");
			u.put("notes", "deck hand");
			UserTools.writeUser("MainUsers", n, u);
			UserTools.writeVFS("MainUsers", n, new Properties(), false);
		}
		Web admin = new Web("127.0.0.1", "admin", "secret1");
		String set = "command=setUserItem&serverGroup=MainUsers&xmlItem=";
		admin.run(set + "groups&data_action=add&group_name=crew&usernames=ivo;kai");
		admin.run(set + "groups&data_action=add&group_name=deck&usernames=kai");
		admin.run(set + "inheritance&data_action=add&inheritance_name=kai&usernames=uma");
		admin.run(set + "inheritance&data_action=add&inheritance_name=ivo&usernames=kai");
		new File(branevik.handlers.ConfigFolder.path()).mkdirs();
		Licensing.forTest(new Entitlements(Entitlements.State.ACTIVE, null, null, EnumSet.of(Feature.RBAC), Limits.FREE, Instant.now(), null, false));
		try {
			String users = "|users=user:MainUsers/ivo;user:MainUsers/uma";
			assertTrue(admin.run("command=saveRole&id=user-keeper&name=Users&grants_text=" + enc("users.user.list" + users + "||users.user.view" + users)).indexOf("FAILURE") < 0);
			Web ove = new Web("127.0.0.15", "ove", "secret9");
			String r = ove.run("command=getUserList&serverGroup=MainUsers");
			assertTrue(r.indexOf(">ivo<") > 0 && r.indexOf(">uma<") > 0 && r.split("<user_list_subitem>").length == 3, r);
			r = ove.run("command=getUserXML&serverGroup=MainUsers&xmlItem=group");
			assertTrue(r.indexOf("<crew") > 0 && r.indexOf(">ivo<") > 0 && r.indexOf("kai") < 0 && r.indexOf("deck") < 0, r);
			r = ove.run("command=getUserXML&serverGroup=MainUsers&xmlItem=inheritance");
			assertTrue(r.indexOf("<uma") > 0 && r.indexOf("<kai") < 0, r);
			r = ove.run("command=searchUserSettings&serverGroup=MainUsers&search_text=deck");
			assertTrue(r.indexOf(">ivo<") > 0 && r.indexOf(">uma<") > 0 && r.indexOf("kai") < 0, r);
			assertEquals("********", tag(ove.run("command=getUser&serverGroup=MainUsers&username=ivo"), "password"));
		} finally {
			Licensing.forTest(Entitlements.unlicensed("no_license", Instant.now()));
		}
	}

	/** Unlicensed, an admin's save of a user gives him no role but those he holds and no PGP key, each refused with the licence's message. */
	@Test
	public void anUnlicensedSaveGivesNoRoleAndNoPgpKey() throws Exception {
		Properties kit = new Properties();
		kit.put("rbac_roles", "watcher");
		UserTools.writeUser("MainUsers", "kit", kit);
		Web admin = new Web("127.0.0.1", "admin", "secret1");
		String set = "command=setUserItem&xmlItem=user&data_action=update&serverGroup=MainUsers&username=kit&user=";
		assertEquals("FAILURE:The role ip-keeper cannot be given: " + Licensing.refused(Feature.RBAC, "giving a role"), response(admin.run(set + enc("<user type=\"properties\"><rbac_roles>watcher,ip-keeper</rbac_roles></user>"))));
		assertEquals("SUCCESS", response(admin.run(set + enc("<user type=\"properties\"><rbac_roles>watcher</rbac_roles><notes>kept</notes></user>"))));
		assertEquals("FAILURE:The PGP key cannot be set: " + Licensing.refused(Feature.PGP, "a user's PGP key"), response(admin.run(set + enc("<user type=\"properties\"><filePublicEncryptionKey>KEY</filePublicEncryptionKey></user>"))));
		Properties stored = UserTools.ut.getUser("MainUsers", "kit", false);
		assertEquals("watcher|kept|", stored.getProperty("rbac_roles") + "|" + stored.getProperty("notes") + "|" + stored.getProperty("filePublicEncryptionKey", ""));
	}

	/** Roles given while licensed give nothing without the licence: rex (USER_VIEW) is refused what they gave, as a (USER_VIEW) user without roles is. */
	@Test
	public void rolesGiveNothingWithoutTheirLicence() throws Exception {
		Properties rex = new Properties();
		rex.put("password", ServerStatus.thisObj.common_code.encode_pass("secret7", "SHA256", ""));
		rex.put("site", "(USER_VIEW)");
		rex.put("rbac_roles", "bans-edit,watcher");
		UserTools.writeUser("MainUsers", "rex", rex);
		UserTools.writeVFS("MainUsers", "rex", new Properties(), false);
		Web admin = new Web("127.0.0.1", "admin", "secret1");
		new File(branevik.handlers.ConfigFolder.path()).mkdirs();
		Licensing.forTest(new Entitlements(Entitlements.State.ACTIVE, null, null, EnumSet.of(Feature.RBAC), Limits.FREE, Instant.now(), null, false));
		try {
			assertTrue(admin.run("command=saveRole&id=bans-edit&name=Bans&grants_text=" + enc("prefs.bans.view||prefs.bans.edit||files.archive")).indexOf("FAILURE") < 0);
			assertTrue(admin.run("command=saveRole&id=watcher&name=Watcher&grants_text=" + enc("server.sessions.view||access.tokens.issue")).indexOf("FAILURE") < 0);
		} finally {
			Licensing.forTest(Entitlements.unlicensed("no_license", Instant.now()));
		}
		Web web = new Web("127.0.0.17", "rex", "secret7");
		for (String c : new String[] { "ipListStatus", "ipListRefresh&name=mine", "getServerItem&key=server_settings/ip_lists", "sessionMonitor" })
			assertEquals("FAILURE:Access Denied.", response(web.run("command=" + c)), c);
		// nor the rights over his own session, nor reports beyond his group
		SessionCrush session = (SessionCrush) SharedSession.find("branevik.sessions").get(web.cookie);
		assertTrue(session.user.getProperty("site").indexOf("(SITE_ZIP)") < 0, session.user.getProperty("site"));
		assertEquals("MainUsers", branevik.reports.ReportScope.of(session).legacyGroup);
		// nor a token (behind the API licence), nor a role grant in whoami or in a token with his account's rights
		Licensing.forTest(new Entitlements(Entitlements.State.ACTIVE, null, null, EnumSet.of(Feature.API), Limits.FREE, Instant.now(), null, false));
		try {
			String issued = web.run("command=issueToken");
			assertTrue(response(issued).startsWith("FAILURE:Access Denied. (no role grants access.tokens.issue"), issued);
		} finally {
			Licensing.forTest(Entitlements.unlicensed("no_license", Instant.now()));
		}
		String whoami = web.run("command=whoami");
		assertTrue(whoami.indexOf("access.tokens.issue") < 0, whoami);
		Properties account = new Properties();
		account.put("rights", "account");
		assertEquals(0, TokenStore.grantsOf(account, Principal.forSession(session)).grantsFor("server.sessions.view").size());
	}

	@Test
	public void adminViewsTheLog() throws Exception {
		Web admin = new Web("127.0.0.1", "admin", "secret1");
		admin.run("command=stopLogins");
		admin.run("command=startLogins");
		String r = admin.run("command=getLog&segment_len=100000");
		assertTrue(tag(r, "log_segment").indexOf("Logins stopped.") >= 0, r);
		assertEquals(tag(r, "log_max"), tag(r, "log_end"));
		assertEquals(null, AdminControls.getLog(urlEncoded("log_file", "../../etc/passwd"), "(CONNECT)"));
	}

	static Properties urlEncoded(String key, String value) {
		Properties p = new Properties();
		p.put(key, enc(value));
		return p;
	}

	@Test
	public void adminSeesAndKicksASession() throws Exception {
		Web admin = new Web("127.0.0.1", "admin", "secret1");
		Web carol = new Web("127.0.0.3", "carol", "secret2");
		String n = sessionOf(admin, "carol", "127.0.0.3");
		assertNotNull(n);
		assertEquals("true", tag(admin.run("command=adminAction&action=kick&index=" + n), "result_item"));
		assertNull(sessionOf(admin, "carol", "127.0.0.3"));
		assertEquals("FAILURE:Access Denied.", response(carol.run("command=getUsername")));
	}

	@Test
	public void adminBansAndUnbansAnAddress() throws Exception {
		Web admin = new Web("127.0.0.1", "admin", "secret1");
		new Web("127.0.0.2", "carol", "secret2");
		assertEquals("true,true", tag(admin.run("command=adminAction&action=ban&index=" + sessionOf(admin, "carol", "127.0.0.2")), "result_item"));
		assertEquals("", post("127.0.0.2", null, "command=login&username=carol&password=secret2"));
		assertEquals("Success!", response(admin.run("command=unban&ip=127.0.0.2")));
		new Web("127.0.0.2", "carol", "secret2");
		assertTrue(response(admin.run("command=unban&ip=127.0.0.2")).startsWith("There is no ban"));
	}

	@Test
	public void adminSavesListsRenamesAndRemovesAJob() throws Exception {
		Web admin = new Web("127.0.0.1", "admin", "secret1");
		String job = "<job type=\"properties\"><enabled>true</enabled><scheduleType>daily</scheduleType><tasks type=\"vector\"></tasks></job>";
		assertEquals("SUCCESS", response(admin.run("command=addJob&name=" + enc("reports/nightly") + "&data=" + enc(job))));
		String list = admin.run("command=getJob&name=&schedule_info=true");
		assertTrue(list.indexOf("<name>reports/nightly</name>") >= 0 && list.indexOf("<scheduleType>daily</scheduleType>") >= 0, list);
		assertEquals("SUCCESS", response(admin.run("command=renameJob&priorName=" + enc("reports/nightly") + "&name=weekly")));
		assertEquals("weekly", tag(admin.run("command=getJob&name=weekly"), "scheduleName"));
		assertTrue(response(admin.run("command=getJob&name=" + enc("reports/nightly"))).indexOf("not found") >= 0);
		assertEquals("SUCCESS", response(admin.run("command=removeJob&name=weekly")));
		assertNull(branevik.handlers.JobScheduler.findJob("weekly"));
	}

	/** With the jobs_location a first start writes, read from the prefs folder, a saved job goes in jobs/<name>/ there. */
	@Test
	public void aFreshStartsJobIsSavedInJobsName() throws Exception {
		ServerStatus.server_settings.put("jobs_location", dir.getPath() + "/" + ServerStatus.default_settings.getProperty("jobs_location"));
		try {
			new File(dir, "config").mkdirs();
			Web admin = new Web("127.0.0.1", "admin", "secret1");
			assertEquals("SUCCESS", response(admin.run("command=addJob&name=fresh&data=" + enc("<job type=\"properties\"><tasks type=\"vector\"></tasks></job>"))));
			assertTrue(new File(dir, "jobs/fresh/job.XML").isFile());
			assertEquals("SUCCESS", response(admin.run("command=removeJob&name=fresh")));
		} finally {
			ServerStatus.server_settings.put("jobs_location", dir.getPath() + "/");
		}
	}

	/** A job saved from the web is stamped, and saved onto a schedule plan it takes the plan's schedule. */
	@Test
	public void aJobSavedOntoAPlanTakesItsSchedule() throws Exception {
		Properties plan = new Properties();
		plan.put("name", "nightly");
		plan.put("scheduleType", "daily");
		plan.put("scheduleTime", "02:00");
		SchedulePlans.write(new Vector(java.util.List.of(plan)));
		String job = "<job type=\"properties\"><schedulePlan>nightly</schedulePlan><scheduleType>manually</scheduleType><tasks type=\"vector\"></tasks></job>";
		assertEquals("SUCCESS", response(new Web("127.0.0.8", "admin", "secret1").run("command=addJob&name=planned&data=" + enc(job))));
		Properties saved = branevik.handlers.JobScheduler.findJob("planned");
		assertNull(RbacJobs.verify((Properties) saved.get("authority"), saved.get("tasks")));
		assertEquals("daily", saved.getProperty("scheduleType"));
		assertEquals("02:00", saved.getProperty("scheduleTime"));
	}

	/** A role listed and excluded in capitals gives nothing. */
	@Test
	public void aRoleExcludedInCapitalsIsNotGiven() throws Exception {
		new File(branevik.handlers.ConfigFolder.path()).mkdirs();
		Licensing.forTest(new Entitlements(Entitlements.State.ACTIVE, null, null, EnumSet.of(Feature.RBAC), Limits.FREE, Instant.now(), null, false));
		try {
			assertTrue(new Web("127.0.0.1", "admin", "secret1").run("command=saveRole&id=kicker&name=Kicker&grants_text=" + enc("server.sessions.view")).indexOf("FAILURE") < 0);
			Properties kim = new Properties();
			kim.put("rbac_roles", "Kicker");
			kim.put("rbac_exclude", "role:Kicker");
			assertEquals(0, Principal.forUser("MainUsers", "kim", kim).roleGrants.grantsFor("server.sessions.view").size());
		} finally {
			Licensing.forTest(Entitlements.unlicensed("no_license", Instant.now()));
		}
	}

	/** A limited approver is refused a job whose task writes outside his storage, as his save of it would be. */
	@Test
	public void aLimitedApproverIsRefusedATaskOutsideHisStorage() throws Exception {
		new File(branevik.handlers.ConfigFolder.path()).mkdirs();
		Properties task = new Properties(), job = new Properties(), approve = new Properties(), ana = new Properties();
		task.put("type", "Copy");
		task.put("name", "copy");
		task.put("destPath", dir.getPath() + "/elsewhere/");
		job.put("tasks", new Vector(java.util.List.of(task)));
		new File(dir, "jobs/outward").mkdirs();
		com.branevik.job.JobFilesHandler.writeXMLObject(dir.getPath() + "/jobs/outward/job.XML", job, "job");
		approve.put("job", "outward");
		ana.put("rbac_roles", "approver");
		Licensing.forTest(new Entitlements(Entitlements.State.ACTIVE, null, null, EnumSet.of(Feature.JOBS, Feature.RBAC), Limits.FREE, Instant.now(), null, false));
		try {
			assertTrue(new Web("127.0.0.1", "admin", "secret1").run("command=saveRole&id=approver&name=Approver&grants_text=" + enc("jobs.job.approve|jobs=all||jobs.task.files")).indexOf("FAILURE") < 0);
			Exception e = assertThrows(Exception.class, () -> RbacJobs.handle("approveJob", approve, Principal.forUser("MainUsers", "ana", ana), null));
			assertTrue(e.getMessage().contains("destPath"), e.getMessage());
		} finally {
			Licensing.forTest(Entitlements.unlicensed("no_license", Instant.now()));
		}
	}

	/** getJob masks a task's password for a limited admin without jobs.job.view-secrets; his save with the mask keeps it. */
	@Test
	public void aLimitedAdminsJobKeepsItsMaskedPassword() throws Exception {
		Properties frank = new Properties();
		frank.put("password", ServerStatus.thisObj.common_code.encode_pass("secret6", "SHA256", ""));
		frank.put("rbac_roles", "job-editor");
		frank.put("rbac_scope_jobs", "all");
		frank.put("rbac_scope_storage", "all");
		UserTools.writeUser("MainUsers", "frank", frank);
		UserTools.writeVFS("MainUsers", "frank", new Properties(), false);
		Licensing.forTest(new Entitlements(Entitlements.State.ACTIVE, null, null, EnumSet.of(Feature.JOBS, Feature.RBAC), Limits.FREE, Instant.now(), null, false));
		try {
			Web web = new Web("127.0.0.9", "frank", "secret6");
			String job = "<job type=\"properties\"><tasks type=\"vector\"><tasks_subitem type=\"properties\"><type>UserVariable</type><varName>x</varName><password>PASS</password></tasks_subitem></tasks></job>";
			assertEquals("SUCCESS", response(web.run("command=addJob&name=secret&data=" + enc(job.replace("PASS", "pw1")))));
			assertEquals("********", tag(web.run("command=getJob&name=secret"), "password"));
			assertEquals("SUCCESS", response(web.run("command=addJob&name=secret&data=" + enc(job.replace("PASS", "********")))));
			Properties saved = branevik.handlers.JobScheduler.findJob("secret");
			assertEquals("pw1", ((Properties) ((Vector) saved.get("tasks")).elementAt(0)).getProperty("password"));
			assertEquals("job-editor", ((Properties) saved.get("authority")).getProperty("run_as"));
		} finally {
			Licensing.forTest(Entitlements.unlicensed("no_license", Instant.now()));
		}
	}

	@Test
	public void theKeyRingUnderTheOldPasswordGetsOneOfItsOwn() throws Exception {
		File ring = new File(dir, "ring.keystore");
		com.branevik.client.CrushKeyStore ks = new com.branevik.client.CrushKeyStore();
		ks.setName("00ff", "partner");
		try (java.io.OutputStream out = new java.io.FileOutputStream(ring)) {
			ks.saveToStream(out, PgpRingPassword.OLD);
		}
		System.setProperty("crushmft.backup", dir.getPath() + "/");
		ServerStatus.server_settings.put("pgp_keystore_url", ring.toURI().toString());
		ServerStatus.server_settings.put("pgp_keystore_pass", ServerStatus.thisObj.common_code.encode_pass(PgpRingPassword.OLD, "DES"));
		PgpRingPassword.check("test");
		String pass = ServerStatus.thisObj.common_code.decode_pass(ServerStatus.SG("pgp_keystore_pass"));
		assertNotEquals(PgpRingPassword.OLD, pass);
		com.branevik.client.CrushKeyStore back = PgpRingPassword.load(ring.toURI().toString(), pass);
		assertEquals("partner", back.getName("00ff", ""));
		assertThrows(Exception.class, () -> PgpRingPassword.load(ring.toURI().toString(), PgpRingPassword.OLD));
	}

	@Test
	public void adminTestsTheMailTheKeyStoreAndAVariable() throws Exception {
		Web admin = new Web("127.0.0.1", "admin", "secret1");
		com.icegreen.greenmail.util.GreenMail smtp = new com.icegreen.greenmail.util.GreenMail(new com.icegreen.greenmail.util.ServerSetup(0, "127.0.0.1", com.icegreen.greenmail.util.ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		try {
			String r = response(admin.run("command=testSMTP&to=" + enc("admin@example.com") + "&from=" + enc("server@example.com") + "&subject=Hello&body=Test&server=" + enc("127.0.0.1:" + smtp.getSmtp().getPort())));
			assertTrue(r.startsWith("SUCCESS"), r);
			assertTrue(smtp.waitForIncomingEmail(10000, 1));
			assertEquals("Hello", smtp.getReceivedMessages()[0].getSubject());
		} finally {
			smtp.stop();
		}
		String pass = ServerStatus.thisObj.common_code.encode_pass("branevik", "DES");
		assertTrue(Common.url_decode(tag(admin.run("command=testKeystore&keystorePath=builtin&keystorePass=" + enc(pass) + "&keyPass=" + enc(pass)), "testResult")).startsWith("Success"));
		assertTrue(Common.url_decode(tag(admin.run("command=testKeystore&keystorePath=builtin&keystorePass=wrong&keyPass=wrong"), "testResult")).startsWith("Failure"));
		// a key store loaded into memory is named {NAME} by the settings
		File builtin = new File(dir, "builtin.jks");
		try (java.io.InputStream in = Common.class.getResourceAsStream("/assets/builtin")) {
			java.nio.file.Files.copy(in, builtin.toPath());
		}
		String keys = "<keys type=\"vector\"><keys_subitem type=\"properties\"><name>mem1</name><url>" + builtin.toURI() + "</url><type>JKS</type></keys_subitem></keys>";
		assertTrue(response(admin.run("command=saveKeyStores&keys=" + enc(keys))).startsWith("Success: 1"));
		assertTrue(admin.run("command=loadKeyStores").indexOf("<name>mem1</name>") > 0);
		assertTrue(Common.url_decode(tag(admin.run("command=testKeystore&keystorePath=" + enc("{MEM1}") + "&keystorePass=" + enc(pass) + "&keyPass=" + enc(pass)), "testResult")).startsWith("Success"));
		assertEquals("Value: " + ServerStatus.siSG("hostname"), response(admin.run("command=testVariable&variable=" + enc("{hostname}"))));
	}

	@Test
	public void aLimitedAdminIsRefusedTheSameCommands() throws Exception {
		Web carol = new Web("127.0.0.5", "carol", "secret2");
		String[] commands = { "getServerItem&key=server_settings/max_idle_time", "setServerItem&key=server_settings/max_idle_time&data_type=text&data=1", "getUserList&serverGroup=MainUsers", "setUserItem&xmlItem=user&data_action=new&serverGroup=MainUsers&username=eve&user=x", "getLog", "getSessionList", "adminAction&action=kick&index=1", "adminAction&action=ban&index=1", "unban&ip=127.0.0.9", "addJob&name=x&data=x", "removeJob&name=x", "testSMTP&to=x", "storedSecrets&mode=builtin", "getKerberosConf", "saveKerberosConf&path=x&text=x", "updateNow" };
		for (int x = 0; x < commands.length; x++)
			assertEquals("FAILURE:Access Denied.", response(carol.run("command=" + commands[x])), commands[x]);
		assertNotEquals("1", ServerStatus.SG("max_idle_time"));
		assertNull(UserTools.ut.getUser("MainUsers", "eve", false));
	}

	/** A server on a passphrase takes it through storedSecrets after a start (the key gone, as a start leaves it) and reads what it stored again. */
	@Test
	public void theStoredSecretsPassphraseIsGivenAfterAStart() throws Exception {
		Web admin = new Web("127.0.0.1", "admin", "secret1");
		try {
			assertTrue(response(admin.run("command=storedSecrets&mode=passphrase&passphrase=" + enc("a long passphrase"))).startsWith("Stored secrets are now written"));
			assertEquals("passphrase", ((Properties) Common.readXMLObject(System.getProperty("crushmft.prefs") + "prefs.XML")).getProperty("at_rest_key_mode"));
			String sealed = com.branevik.client.Common.encryptDecrypt("kept", true);
			com.branevik.client.Common.setSecretKey(null, false);
			assertEquals("true", tag(admin.run("command=getDashboardItems"), "passphrase_needed"));
			assertEquals("FAILURE:The passphrase is not right.", response(admin.run("command=storedSecrets&passphrase=wrong")));
			assertEquals("Success", response(admin.run("command=storedSecrets&passphrase=" + enc("a long passphrase"))));
			assertEquals("kept", com.branevik.client.Common.encryptDecrypt(sealed, false));
			assertEquals("false", tag(admin.run("command=getDashboardItems"), "passphrase_needed"));
		} finally {
			com.branevik.client.Common.setSecretKey(null, false);
			ServerStatus.server_settings.put("at_rest_key_mode", "");
		}
	}

	/** The admin reads his own krb5.conf with its findings and saves it; a save after the setting names another file is refused. */
	@Test
	public void adminReadsAndSavesHisOwnKrb5Conf() throws Exception {
		Web admin = new Web("127.0.0.1", "admin", "secret1");
		File conf = new File(dir, "krb5.conf");
		java.nio.file.Files.write(conf.toPath(), "[libdefaults]\n default_realm = EXAMPLE.COM\n".getBytes());
		ServerStatus.server_settings.put("kerberos_krb5_conf", conf.getPath());
		try {
			String r = admin.run("command=getKerberosConf");
			assertTrue(Common.url_decode(tag(r, "contents")).contains("EXAMPLE.COM"), r);
			String path = Common.url_decode(tag(r, "path")), text = "[libdefaults]\n default_realm = OTHER.ORG\n";
			r = admin.run("command=saveKerberosConf&accept_warnings=true&path=" + enc(path) + "&text=" + enc(text));
			assertEquals("true", tag(r, "saved"), r);
			assertEquals(text, new String(java.nio.file.Files.readAllBytes(conf.toPath())));
			assertTrue(response(admin.run("command=saveKerberosConf&path=" + enc(dir.getPath()) + "&text=" + enc(text))).startsWith("FAILURE:Not saved: the krb5.conf setting has changed"));
		} finally {
			ServerStatus.server_settings.put("kerberos_krb5_conf", "");
		}
	}

	/** updateNow answers on the web as the API's call does; the folder browser answers ServerFolders' listing and errors. */
	@Test
	public void adminUpdatesNowAndBrowsesTheServersFolders() throws Exception {
		Web admin = new Web("127.0.0.1", "admin", "secret1");
		try (ServerSocket closed = new ServerSocket(0)) {
			ServerStatus.server_settings.put("update_url", "http://127.0.0.1:" + closed.getLocalPort() + "/none/");
		}
		String status = "";
		try {
			assertEquals("Success", response(admin.run("command=updateNow")));
			for (int x = 0; x < 100 && !status.startsWith("failed"); x++, Thread.sleep(100))
				status = Common.url_decode(tag(admin.run("command=updateNowProgress"), "currentStatus"));
		} finally {
			// the updater's state is kept in backup/updates: the next tests find it idle
			branevik.update.Updater.state.set("idle", "");
			ServerStatus.server_settings.remove("update_url");
		}
		assertTrue(status.startsWith("failed: Update failed (fetch): the update server could not be read"), status);
		java.nio.file.Files.write(new File(dir, "listed.txt").toPath(), new byte[3]);
		String r = admin.run("command=getAdminXMLListing&path=" + enc(dir.getPath()));
		assertTrue(r.contains("<name>listed.txt</name>"), r);
		assertEquals("There is no folder " + dir.getPath() + "/nope/ on this server.", Common.url_decode(tag(admin.run("command=getAdminXMLListing&path=" + enc(dir.getPath() + "/nope")), "error")));
		assertTrue(Common.url_decode(tag(admin.run("command=getAdminXMLListing&path=" + enc(dir.getPath() + "/listed.txt")), "error")).endsWith("is a file, not a folder."));
	}

	/** The diagnostics of the server's settings page; a url that does not answer, and a port with no ServerBeat listener, are errors. */
	@Test
	public void adminRunsTheDiagnostics() throws Exception {
		Web admin = new Web("127.0.0.1", "admin", "secret1");
		assertEquals("Success", response(admin.run("command=testURL&url=" + enc(dir.toURI().toString()))));
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		assertTrue(response(admin.run("command=testURL&url=" + enc("ftp://u:p@127.0.0.1:" + closed + "/"))).startsWith("ERROR: "));
		assertTrue(response(admin.run("command=testServerBeatConnection&server_item_port=" + http)).startsWith("FAILURE:"));
		assertTrue(tag(admin.run("command=testReplicationConnection"), "status").startsWith("FAIL"));
		String adapters = admin.run("command=getNetworkAdapters");
		assertTrue(tag(adapters, "response_status").equals("OK") && !tag(adapters, "names_from").equals(""), adapters);
		assertTrue(response(admin.run("command=validateAppMD5s")).indexOf("checked against the signed release.txt") > 0);
		assertTrue(response(admin.run("command=system.gc")).startsWith("Success"));
		assertEquals("OK", tag(admin.run("command=agentList"), "response_status"));
		System.setProperty("crushmft.ec2_metadata_url", "http://127.0.0.1:" + closed);
		System.setProperty("crushmft.gcp_metadata_url", "http://127.0.0.1:" + closed);
		try {
			assertTrue(response(admin.run("command=detectCloudVmIdentity")).startsWith("No cloud VM identity detected"));
		} finally {
			System.clearProperty("crushmft.ec2_metadata_url");
			System.clearProperty("crushmft.gcp_metadata_url");
		}
	}

	/** A case's zip asked for before it is built is refused as the troubleshooting commands refuse. */
	@Test
	public void troubleshootDownloadBeforeBuildIsRefused() throws Exception {
		Web admin = new Web("127.0.0.1", "admin", "secret1");
		String id = admin.run("command=troubleshoot&action=save&title=x").replaceAll("(?s).*\"id\":\"([^\"]*)\".*", "$1");
		String r = admin.run("command=troubleshootDownload&id=" + id);
		assertTrue(r.startsWith("HTTP/1.1 200") && r.contains("\"error\":\"invalid\"") && r.contains("\"message\":\"Build the zip first.\""), r);
	}

	/** A user's VFS refreshed, listed and tested, a password hashed, a file key made and transfer amounts cleared over the admin commands; a limited admin refused. */
	@Test
	public void adminListsAndTestsAUsersVfsAndClearsHisAmounts() throws Exception {
		Web admin = new Web("127.0.0.1", "admin", "secret1");
		File home = new File(dir, "frank");
		new File(home, "docs").mkdirs();
		String vfs = "<vfs_items type=\"vector\"><vfs_items_subitem type=\"properties\"><name>home</name><path>/</path><vfs_item type=\"vector\"><vfs_item_subitem type=\"properties\"><url>" + home.toURI() + "</url></vfs_item_subitem></vfs_item></vfs_items_subitem></vfs_items>";
		assertEquals("SUCCESS", response(admin.run("command=setUserItem&xmlItem=user&data_action=new&serverGroup=MainUsers&username=frank&user=" + enc("<user type=\"properties\"><password>Frank-pass1</password></user>") + "&vfs_items=" + enc(vfs))));
		assertEquals("Success", response(admin.run("command=refreshUser&serverGroup=MainUsers&username=frank")));
		assertTrue(response(admin.run("command=refreshUser&serverGroup=MainUsers&username=nobody")).startsWith("FAILURE"));
		String r = admin.run("command=getUserXMLListing&serverGroup=MainUsers&username=frank&path=" + enc("/home/"));
		assertTrue(r.indexOf("<name>docs</name>") > 0, r);
		assertTrue(response(admin.run("command=getUserXMLListing&serverGroup=MainUsers&username=frank&path=" + enc("/home/../../"))).startsWith("FAILURE"));
		r = admin.run("command=testAllVFS&serverGroup=MainUsers&username=frank");
		assertEquals("OK", tag(r, "result"), r);
		assertTrue(response(admin.run("command=encryptPassword&password=abc&type=SHA256")).startsWith("SHA256:"));
		assertTrue(response(admin.run("command=encryptPassword&password=abc&type=NOPE")).startsWith("FAILURE"));
		String pub = response(admin.run("command=generateFileKey&name=f3key&size=2048"));
		assertTrue(pub.endsWith("/f3key.pub") && new File(pub).length() > 0, pub);
		assertTrue(response(admin.run("command=generateFileKey&name=f3key&size=2048")).startsWith("FAILURE"));
		branevik.activity.Activity.counters.event(new com.branevik.utils.activity.ActivityEvent(com.branevik.utils.activity.Schema.FILE, System.currentTimeMillis()).set(com.branevik.utils.activity.Schema.ACTION, "upload").set(com.branevik.utils.activity.Schema.BYTES, 500L).set(com.branevik.utils.activity.Schema.USER, "frank").set(com.branevik.utils.activity.Schema.CONN_GROUP, "MainUsers"));
		assertEquals(500L, branevik.activity.Activity.counters.amount("MainUsers", "frank", null, false, true, false, false));
		assertTrue(tag(admin.run("command=adminAction&action=clearMaxTransferAmounts&user_name=frank&duration=40"), "result_item").startsWith("FAILURE"));
		assertEquals("Success", tag(admin.run("command=adminAction&action=clearMaxTransferAmounts&user_name=frank&duration=1"), "result_item"));
		assertEquals(0L, branevik.activity.Activity.counters.amount("MainUsers", "frank", null, false, true, false, false));
		Web carol = new Web("127.0.0.7", "carol", "secret2");
		assertEquals("FAILURE:Access Denied.", response(carol.run("command=getUserXMLListing&serverGroup=MainUsers&username=frank&path=/")));
		assertEquals("FAILURE:Access Denied.", response(carol.run("command=generateFileKey&name=f3other")));
	}

	/** The licence status over the admin commands: no licence; a limited admin may not activate one. */
	@Test
	public void licenceStatusReportsNoLicence() throws Exception {
		Web admin = new Web("127.0.0.1", "admin", "secret1");
		String r = admin.run("command=licenseStatus");
		assertTrue(r.indexOf("\"state\":\"unlicensed\"") > 0 && r.indexOf("\"reason\":\"no_license\"") > 0, r);
		Web carol = new Web("127.0.0.6", "carol", "secret2");
		assertEquals("FAILURE:Access Denied.", response(carol.run("command=licenseActivate&token=T-1")));
	}

	/** The authenticator app's code (RFC 6238, SHA-1, 6 digits) of the Base32 secret, periods ahead of now. */
	public static String appCode(String secret, long ahead) throws Exception {
		javax.crypto.Mac m = javax.crypto.Mac.getInstance("HmacSHA1");
		m.init(new javax.crypto.spec.SecretKeySpec(new org.apache.commons.codec.binary.Base32().decode(secret), "HmacSHA1"));
		byte[] h = m.doFinal(java.nio.ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 1000 / branevik.handlers.TimeBasedOneTimePassword.getPeriod() + ahead).array());
		int o = h[h.length - 1] & 15;
		return String.format("%06d", (((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff)) % 1000000);
	}

	@Test
	public void anAccountEnrolsTheAppAndSignsInWithItsCurrentCode() throws Exception {
		ServerStatus.server_settings.put("otp_validated_logins", "true");
		Properties erin = new Properties();
		erin.put("password", ServerStatus.thisObj.common_code.encode_pass("secret5", "SHA256", ""));
		erin.put("site", "(JOB_VIEW)");
		UserTools.writeUser("MainUsers", "erin", erin);
		UserTools.writeVFS("MainUsers", "erin", new Properties(), false);
		Web web = new Web("127.0.0.6", "erin", "secret5");
		String begin = Common.url_decode(tag(web.run("command=appSetupBegin"), "response"));
		com.branevik.utils.json.JSONObject o = (com.branevik.utils.json.JSONObject) com.branevik.utils.json.JSONValue.parse(begin);
		assertTrue(o.get("qr").toString().startsWith("data:image/png;base64,"), begin);
		String secret = o.get("key").toString().replace(" ", "");
		assertEquals("Success", tag(web.run("command=appSetupFinish&code=" + appCode(secret, 0)), "response"));
		assertTrue(post("127.0.0.6", null, "command=login&username=erin&password=secret5").indexOf("<response>failure</response>") > 0);
		// the next period's code, which the server takes as well, since the set-up took this one
		String code = appCode(secret, 1);
		String wrong = String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
		assertTrue(post("127.0.0.6", null, "command=login&username=erin&password=secret5&otp_token=" + wrong).indexOf("code is wrong") > 0);
		assertTrue(post("127.0.0.6", null, "command=login&username=erin&password=secret5&otp_token=" + code).indexOf("<response>success</response>") > 0);
		// the same code is taken once
		assertTrue(post("127.0.0.6", null, "command=login&username=erin&password=secret5&otp_token=" + code).indexOf("code is wrong") > 0);
	}

	/** A keytab uploaded and read back, and a login of the realm's user tested with it at MIT's KDC; a file that is no keytab is refused. */
	@Test
	public void adminUploadsAKeytabAndTestsAKerberosLogin() throws Exception {
		Assumptions.assumeTrue(MitKdc.installed(), "krb5-kdc is installed by .ci/run");
		Web admin = new Web("127.0.0.1", "admin", "secret1");
		try (MitKdc kdc = new MitKdc(java.nio.file.Files.createDirectories(dir.toPath().resolve("kdc")), "HTTP/localhost")) {
			Properties realm = new Properties();
			realm.put("realm", MitKdc.REALM);
			realm.put("kdcs", java.nio.file.Files.readString(kdc.conf).replaceAll("(?s).*kdc = ([0-9.:]+).*", "$1"));
			realm.put("domains", "localhost");
			ServerStatus.server_settings.put("kerberos_realms", new Vector(java.util.List.of(realm)));
			ServerStatus.server_settings.put("kerberos_dns_lookup_kdc", "false");
			KerberosConfig.apply();
			assertEquals("written", tag(admin.run("command=getKerberosStatus"), "source"));
			String path = response(admin.run("command=uploadKeytab&name=web&keytab=" + enc(java.util.Base64.getEncoder().encodeToString(java.nio.file.Files.readAllBytes(kdc.keytab)))));
			assertTrue(path.startsWith("SUCCESS:"), path);
			assertEquals("HTTP/localhost@" + MitKdc.REALM, tag(admin.run("command=testKeytab&path=" + enc(path.substring(8))), "principal"));
			Properties web = new Properties();
			web.put("name", "web");
			web.put("keytab", path.substring(8));
			web.put("principal", "HTTP/localhost@" + MitKdc.REALM);
			ServerStatus.server_settings.put("kerberos_credentials", new Vector(java.util.List.of(web)));
			String r = admin.run("command=testKerberos&credential=web&user=" + enc("alice@" + MitKdc.REALM) + "&password=alicepw");
			assertTrue(r.indexOf("decrypted the ticket") > 0 && r.indexOf("<state>fail</state>") < 0, r);
			assertTrue(admin.run("command=testKerberos&credential=web&user=" + enc("alice@" + MitKdc.REALM) + "&password=wrong").indexOf("<state>fail</state>") > 0);
			assertTrue(response(admin.run("command=uploadKeytab&name=bad&keytab=" + enc(java.util.Base64.getEncoder().encodeToString(new byte[] { 5, 2, 0, 0, 0, 9 })))).startsWith("FAILURE:The upload is not a keytab"));
		} finally {
			ServerStatus.server_settings.remove("kerberos_realms");
			ServerStatus.server_settings.remove("kerberos_credentials");
			KerberosConfig.apply();
			System.clearProperty("java.security.krb5.conf");
			System.clearProperty(KerberosConfig.SERVER_KRB5_CONF);
			System.clearProperty(KerberosConfig.BUILTIN_KRB5_CONF);
		}
	}

	/** An issuer's first key signs, a second is added and the first retired; an issuer's only key is not, and a limited admin may not list them. */
	@Test
	public void adminRotatesAnOidcIssuersSigningKey() throws Exception {
		Web admin = new Web("127.0.0.1", "admin", "secret1");
		Properties issuer = new Properties();
		issuer.put("oidc_server_id", "acissuer");
		issuer.put("oidc_issuer_url", "https://login.example.test/acissuer");
		ServerStatus.server_settings.put("oidc_issuers", new Vector(java.util.List.of(issuer)));
		try {
			assertTrue(admin.run("command=listOIDCIssuers").indexOf("\"oidc_server_id\":\"acissuer\"") >= 0);
			assertTrue(admin.run("command=testOIDCServerConfig&oidc_server_id=acissuer&oidc_issuer_url=" + enc("http://login.example.test/other")).indexOf("not https") > 0);
			assertTrue(admin.run("command=addOIDCSigningKey&oidc_server_id=acissuer&oidc_key_type=EC&oidc_key_size=256").indexOf("\"ok\"") > 0);
			assertTrue(admin.run("command=retireOIDCSigningKey&oidc_server_id=acissuer").indexOf("one key only") > 0);
			assertTrue(admin.run("command=addOIDCSigningKey&oidc_server_id=acissuer&oidc_key_type=EC&oidc_key_size=256").indexOf("does not sign yet") > 0);
			assertEquals(2, JwtSecurityHelper.loadOidcKeys("acissuer").size());
			assertTrue(admin.run("command=retireOIDCSigningKey&oidc_server_id=acissuer").indexOf("Retired key") > 0);
			assertEquals(1, JwtSecurityHelper.loadOidcKeys("acissuer").size());
			assertTrue(admin.run("command=listOIDCSigningKeys&oidc_server_id=acissuer").indexOf("EC") > 0);
			assertEquals("FAILURE:Access Denied.", response(new Web("127.0.0.7", "carol", "secret2").run("command=listOIDCIssuers")));
		} finally {
			ServerStatus.server_settings.remove("oidc_issuers");
			JwtSecurityHelper.deleteOidcKeys("acissuer");
		}
	}

	/** A second issuer saved with setServerItem gets its own signing key at the save and is served; more than MAX_ISSUERS are not saved. */
	@Test
	public void anOidcIssuerSavedWithSetServerItemIsServedWithItsOwnKey() throws Exception {
		Web admin = new Web("127.0.0.1", "admin", "secret1");
		ServerStatus.server_settings.put("oidc_issuer_enabled", "true");
		String rows = "";
		for (String id : new String[] { "acone", "actwo" })
			rows += "<oidc_issuers_subitem type=\"properties\"><oidc_server_id>" + id + "</oidc_server_id><oidc_issuer_url>https://login.example.test/" + id + "</oidc_issuer_url></oidc_issuers_subitem>";
		try {
			assertEquals("OK", response(admin.run("command=setServerItem&key=server_settings/oidc_issuers&data=" + enc("<oidc_issuers type=\"vector\">" + rows + "</oidc_issuers>"))));
			String two = JwtSecurityHelper.loadOidcKeys("actwo").keys().nextElement().toString();
			String jwks = new String(new java.net.URL("http://127.0.0.1:" + http + "/actwo/discovery/keys").openStream().readAllBytes(), "UTF8");
			assertTrue(jwks.indexOf("\"kid\":\"" + two + "\"") > 0 && jwks.indexOf(JwtSecurityHelper.loadOidcKeys("acone").keys().nextElement().toString()) < 0, jwks);
			rows = "";
			for (int x = 0; x <= OIDCServer.MAX_ISSUERS; x++)
				rows += "<oidc_issuers_subitem type=\"properties\"><oidc_server_id>acone</oidc_server_id></oidc_issuers_subitem>";
			assertTrue(response(admin.run("command=setServerItem&key=server_settings/oidc_issuers&data=" + enc("<oidc_issuers type=\"vector\">" + rows + "</oidc_issuers>"))).startsWith("ERROR: At most 30"));
			assertEquals(OIDCServer.MAX_ISSUERS, ServerStatus.VG("oidc_issuers").size());
		} finally {
			ServerStatus.server_settings.remove("oidc_issuers");
			ServerStatus.server_settings.remove("oidc_issuer_enabled");
			OIDCServer.reconcileSigningKeys();
		}
	}

	/** An admin's save of a password that password_encryption cannot make (a crypt form) is refused: the user keeps the password he had. */
	@Test
	public void aPasswordTheServerCannotStoreIsRefusedAndTheOldOneKept() throws Exception {
		Properties hal = new Properties();
		hal.put("password", ServerStatus.thisObj.common_code.encode_pass("secret4", "SHA256", ""));
		UserTools.writeUser("MainUsers", "hal", hal);
		Web admin = new Web("127.0.0.1", "admin", "secret1");
		String was = ServerStatus.SG("password_encryption");
		ServerStatus.server_settings.put("password_encryption", "SHA512CRYPT");
		try {
			assertTrue(response(admin.run("command=setUserItem&xmlItem=user&data_action=update&serverGroup=MainUsers&username=hal&user=" + enc("<user type=\"properties\"><password>Hal-pass2</password></user>"))).startsWith("FAILURE"));
		} finally {
			ServerStatus.server_settings.put("password_encryption", was);
		}
		assertEquals(hal.getProperty("password"), UserTools.ut.getUser("MainUsers", "hal", false).getProperty("password"));
	}

	/** An admin's save of a user keeps of the passkeys sent only those stored (a key of his own is dropped), and clears remembered browsers but sets none. */
	@Test
	public void anAdminsSaveOfAUserAddsNoPasskeyOrRememberedBrowser() throws Exception {
		Properties gina = new Properties();
		gina.put("password", ServerStatus.thisObj.common_code.encode_pass("secret3", "SHA256", ""));
		gina.put("passkeys", "[{\"id\":\"k1\",\"public_key\":\"AAAA\"},{\"id\":\"k2\",\"public_key\":\"BBBB\"}]");
		gina.put("otp_remembered", "[{\"id\":\"r1\",\"kind\":\"address\",\"ip\":\"127.0.0.1\"}]");
		UserTools.writeUser("MainUsers", "gina", gina);
		Web admin = new Web("127.0.0.1", "admin", "secret1");
		String user = "<user type=\"properties\"><passkeys>[{\"id\":\"k1\",\"public_key\":\"CCCC\"},{\"id\":\"mine\",\"public_key\":\"DDDD\"}]</passkeys><otp_remembered>[{\"id\":\"r2\"}]</otp_remembered></user>";
		assertEquals("SUCCESS", response(admin.run("command=setUserItem&xmlItem=user&data_action=update&serverGroup=MainUsers&username=gina&user=" + enc(user))));
		Properties stored = UserTools.ut.getUser("MainUsers", "gina", false);
		assertEquals("[{\"id\":\"k1\",\"public_key\":\"AAAA\"}]", stored.getProperty("passkeys"));
		assertEquals(gina.getProperty("otp_remembered"), stored.getProperty("otp_remembered"));
		assertEquals("SUCCESS", response(admin.run("command=setUserItem&xmlItem=user&data_action=update&serverGroup=MainUsers&username=gina&user=" + enc("<user type=\"properties\"><otp_remembered>[]</otp_remembered></user>"))));
		assertEquals("", UserTools.ut.getUser("MainUsers", "gina", false).getProperty("otp_remembered"));
	}

	/** An admin's save keeps a passkey of the old form (twofactor_secret WEBAUTHN:) as stored: one of his own is not taken, plain or after a blank (the value is stored trimmed), a removal is. */
	@Test
	public void anAdminsSaveAddsNoPasskeyOfTheOldForm() throws Exception {
		Properties hal = new Properties();
		String old = "WEBAUTHN:" + ServerStatus.thisObj.common_code.encode_pass("k1,AAAA,-7,0", "DES", "");
		hal.put("twofactor_secret", old);
		UserTools.writeUser("MainUsers", "hal", hal);
		Web admin = new Web("127.0.0.1", "admin", "secret1");
		String set = "command=setUserItem&xmlItem=user&data_action=update&serverGroup=MainUsers&username=hal&user=";
		for (String blank : new String[] { "", " ", "\n", "\t" }) {
			assertEquals("SUCCESS", response(admin.run(set + enc("<user type=\"properties\"><twofactor_secret>" + blank + "WEBAUTHN:mine,DDDD,-7,0</twofactor_secret></user>"))));
			assertEquals(old, UserTools.ut.getUser("MainUsers", "hal", false).getProperty("twofactor_secret"));
		}
		assertEquals("SUCCESS", response(admin.run(set + enc("<user type=\"properties\"><twofactor_secret></twofactor_secret></user>"))));
		assertFalse(branevik.handlers.Passkeys.has(UserTools.ut.getUser("MainUsers", "hal", false)));
	}

	/** A passkeys value that is not JSON is ignored: the stored passkeys stay. */
	@Test
	public void anAdminsSaveWithPasskeysThatAreNotJsonChangesNothing() throws Exception {
		Properties ivy = new Properties();
		ivy.put("passkeys", "[{\"id\":\"k1\",\"public_key\":\"AAAA\"}]");
		UserTools.writeUser("MainUsers", "ivy", ivy);
		assertEquals("SUCCESS", response(new Web("127.0.0.1", "admin", "secret1").run("command=setUserItem&xmlItem=user&data_action=update&serverGroup=MainUsers&username=ivy&user=" + enc("<user type=\"properties\"><passkeys>[{\"id\":</passkeys></user>"))));
		assertEquals(ivy.getProperty("passkeys"), UserTools.ut.getUser("MainUsers", "ivy", false).getProperty("passkeys"));
	}

	/** The admin site's getUiMap and getFipsUserMarks answer (FIPS mode off: not shown). */
	@Test
	public void theUiMapAndFipsMarksAnswer() throws Exception {
		Web admin = new Web("127.0.0.1", "admin", "secret1");
		assertTrue(admin.run("command=getUiMap").indexOf("\"ok\":true") > 0);
		assertTrue(admin.run("command=getFipsUserMarks").indexOf("{\"ok\":true,\"shown\":false}") > 0);
	}

	/**
	 * The web form's values come URL-encoded: a .p12 with its password (one that a DES decode
	 * turns into other text) is found by tlsInspect, and an AS2 v2 partner is saved with its PEM
	 * certificate as posted.
	 */
	@Test
	public void certificateFilesAndAs2PartnersComeThroughTheWebForm() throws Exception {
		Web admin = new Web("127.0.0.1", "admin", "secret1");
		java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		java.security.KeyPair kp = g.generateKeyPair();
		java.security.cert.X509Certificate cert = branevik.handlers.SSLKeyManager.generateCert("web.example.org", "", "", "", "", "", "", 30, kp.getPublic(), kp.getPrivate(), "SHA256withRSA", "web.example.org");
		String pass = "U9PyuKdP9yAtf4mlUPzS00ELIDnPnWyH";
		java.security.KeyStore p12 = java.security.KeyStore.getInstance("PKCS12");
		p12.load(null, null);
		p12.setKeyEntry("w", kp.getPrivate(), pass.toCharArray(), new java.security.cert.Certificate[] { cert });
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		p12.store(b, pass.toCharArray());
		String r = admin.run("command=tlsInspect&count=1&name_0=w.p12&data_0=" + enc(java.util.Base64.getEncoder().encodeToString(b.toByteArray())) + "&password_0=" + enc(pass));
		assertTrue(r.indexOf("\"token\"") > 0 && r.indexOf("web.example.org") > 0, r);

		String pem = "-----BEGIN CERTIFICATE-----\n" + java.util.Base64.getMimeEncoder(64, new byte[] { 10 }).encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----";
		assertTrue(response(admin.run("command=as2v2_saveStation&data=" + enc("<station type=\"properties\"><station_id>web</station_id><as2_id>WEB</as2_id></station>"))).indexOf("\"ok\"") > 0);
		r = response(admin.run("command=as2v2_savePartner&data=" + enc("<partner type=\"properties\"><partner_id>webp</partner_id><station_id>web</station_id><as2_id>WEBP</as2_id><sign_certs type=\"vector\"><sign_certs_subitem>" + pem + "</sign_certs_subitem></sign_certs></partner>")));
		assertTrue(r.indexOf("\"ok\"") > 0, r);
		assertEquals(pem, ((Vector) ((Properties) ServerStatus.VG("as2v2_partners").lastElement()).get("sign_certs")).elementAt(0).toString().trim());
		r = admin.run("command=as4_savePartner&id=web4&their_party_id=" + enc("urn:peer/4") + "&address=" + enc("https://peer.example/as4/") + "&delivery_user=admin&signing_certificates=" + enc(pem));
		Properties as4 = (Properties) ServerStatus.VG("as4_partners").lastElement();
		assertEquals("https://peer.example/as4/", as4.getProperty("address"), r);
		assertEquals(pem, as4.getProperty("signing_certificates").trim());
	}

	/** A deny rule list:<name> refuses the connections of an address in that published list and lets the others in. */
	@Test
	public void aDenyRuleOfAnIpListRefusesTheAddressesInIt() throws Exception {
		com.sun.net.httpserver.HttpServer list = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		list.createContext("/bad.txt", x -> {
			byte[] b = "127.0.0.10\n".getBytes("UTF8");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		list.start();
		Properties bad = new Properties();
		bad.put("name", "bad");
		bad.put("url", "http://127.0.0.1:" + list.getAddress().getPort() + "/bad.txt");
		Properties rule = new Properties();
		rule.put("type", "D");
		rule.put("start_ip", "list:bad");
		try {
			System.setProperty("crushmft.iplists.dir", dir.getPath());
			ServerStatus.server_settings.put("ip_lists", new Vector(java.util.List.of(bad)));
			assertTrue(new Web("127.0.0.1", "admin", "secret1").run("command=ipListRefresh&name=bad").indexOf("\"entries\":1") > 0);
			ServerStatus.VG("ip_restrictions").insertElementAt(rule, 0);
			assertEquals("", post("127.0.0.10", null, "command=login&username=admin&password=secret1"));
			new Web("127.0.0.11", "admin", "secret1");
		} finally {
			ServerStatus.VG("ip_restrictions").removeElement(rule);
			list.stop(0);
		}
	}
}
