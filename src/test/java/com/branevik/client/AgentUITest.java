package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.UserTools;
import branevik.server.ServerStatus;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sshtools.common.files.direct.NioFileFactory;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.server.InMemoryPasswordAuthenticator;
import com.sshtools.server.SshServer;

/** The agent as CrushClientWinService starts it: its API on its listener, a tab's two sides, a transfer to the running server, a timed schedule, a host key question, the terminal and the page. */
public class AgentUITest {
	@TempDir
	static File dir;
	static int agentPort;
	static String token = "";

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static JSONObject call(String command, String body) throws Exception {
		HttpRequest r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + agentPort + "/api/" + command)).header("Content-Type", "application/json")
				.header("x-crushclient-token", token).POST(HttpRequest.BodyPublishers.ofString(body)).build();
		return (JSONObject) JSONValue.parse(HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString()).body());
	}

	static Properties item = new Properties();
	static File home, local;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		Properties settings = (Properties) branevik.handlers.Common.CLONE(ServerStatus.default_settings);
		item.put("serverType", "HTTP");
		item.put("ip", "127.0.0.1");
		item.put("port", "" + freePort());
		item.put("linkedServer", "MainUsers");
		Vector list = new Vector();
		list.addElement(item);
		settings.put("server_list", list);
		new ServerStatus(false, settings);
		ServerStatus.thisObj.common_code.writeAdminUser("admin", "secret1", "MainUsers", false);
		home = new File(dir, "home");
		home.mkdirs();
		Properties vItem = new Properties();
		vItem.put("url", home.toURI().toString());
		Vector vItems = new Vector();
		vItems.addElement(vItem);
		Properties folder = new Properties();
		folder.put("virtualPath", "/home");
		folder.put("name", "home");
		folder.put("type", "FILE");
		folder.put("vItems", vItems);
		Properties permissions = new Properties();
		permissions.put("/", "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");
		Vector v = new Vector();
		v.addElement(permissions);
		Properties virtual = new Properties();
		virtual.put("/home", folder);
		virtual.put("vfs_permissions_object", v);
		UserTools.writeVFS("MainUsers", "admin", virtual, false);

		local = new File(dir, "local");
		local.mkdirs();
		Files.write(new File(local, "up.txt").toPath(), "from the agent".getBytes());
		agentPort = freePort();
		System.setProperty("crushmft.agent.port", "" + agentPort);
		System.setProperty("crushmft.agent.bind_ip", "127.0.0.1");
		System.setProperty("crushclient.prefs", dir.getPath() + "/prefs/");
		new Thread(() -> AgentUI.main(new String[0])).start();
		for (int x = 0; x < 100 && !item.getProperty("running", "").equals("true"); x++)
			Thread.sleep(50);
		JSONObject hello = null;
		for (int x = 0; x < 100 && hello == null; x++)
			try {
				hello = call("hello", "{}");
			} catch (java.io.IOException e) {
				Thread.sleep(50);
			}
		assertEquals(Boolean.TRUE, hello.get("local"));
		assertEquals("not_authenticated", call("state", "{}").get("code"));
		token = "" + call("login", "{}").get("token");
	}

	@AfterAll
	static void stop() {
		ServerStatus.thisObj.stop_this_server(0);
	}

	@Test
	public void aQueuedTransferCopiesALocalFileToTheServer() throws Exception {
		String session = "" + ((JSONObject) ((JSONArray) call("state", "{}").get("sessions")).get(0)).get("id");
		call("connect", "{\"session\":\"" + session + "\",\"side\":\"l\",\"protocol\":\"file://\",\"path\":\"" + local.getPath() + "\"}");
		call("connect", "{\"session\":\"" + session + "\",\"side\":\"r\",\"protocol\":\"http://\",\"host\":\"127.0.0.1\",\"port\":\"" + item.getProperty("port")
				+ "\",\"user\":\"admin\",\"pass\":\"secret1\"}");
		JSONObject right = null;
		for (int x = 0; x < 100 && (right == null || !"connected".equals(right.get("state"))); x++) {
			Thread.sleep(50);
			right = (JSONObject) ((JSONObject) ((JSONArray) call("state", "{}").get("sessions")).get(0)).get("right");
		}
		assertEquals("connected", right.get("state"), "" + right);
		JSONObject queued = call("transfer", "{\"session\":\"" + session + "\",\"from\":\"l\",\"items\":[\"" + local.getPath() + "/up.txt\"],\"to\":\"/\",\"policy\":\"overwrite\"}");
		assertEquals(1L, ((Number) queued.get("queued")).longValue(), "" + queued);
		File uploaded = new File(home, "up.txt");
		JSONObject jobs = call("jobs", "{\"session\":\"" + session + "\"}");
		for (int x = 0; x < 100 && ((JSONArray) jobs.get("completed")).size() == 0; x++) {
			Thread.sleep(50);
			jobs = call("jobs", "{\"session\":\"" + session + "\"}");
		}
		assertEquals(1, ((JSONArray) jobs.get("completed")).size(), "" + jobs);
		assertEquals("from the agent", new String(Files.readAllBytes(uploaded.toPath())));
	}

	/** A side of a tab once it has left connecting. */
	static JSONObject side(String session, String key) throws Exception {
		JSONObject side = null;
		for (int x = 0; x < 200 && (side == null || "connecting".equals(side.get("state")) || Boolean.TRUE.equals(side.get("busy"))); x++) {
			Thread.sleep(50);
			JSONArray sessions = (JSONArray) call("state", "{}").get("sessions");
			for (int y = 0; y < sessions.size(); y++)
				if (session.equals(((JSONObject) sessions.get(y)).get("id")))
					side = (JSONObject) ((JSONObject) sessions.get(y)).get(key.equals("l") ? "left" : "right");
		}
		return side;
	}

	static String newSession() throws Exception {
		return "" + call("session_create", "{}").get("id");
	}

	@Test
	public void aTimedScheduleRunsOnItsOwn() throws Exception {
		Files.write(new File(local, "timed.txt").toPath(), "on time".getBytes());
		String script = "lconnect file://" + local.toURI().getPath() + ";connect http://admin:secret1@127.0.0.1:" + item.getProperty("port") + "/;PUT_OVERWRITE \\\"" + local.getPath() + "/timed.txt\\\" \\\"/timed.txt\\\"";
		// a negative minutelyAmount counts seconds: every 5 seconds
		JSONObject saved = call("schedule_save", "{\"schedule\":{\"scheduleName\":\"timed\",\"enabled\":\"true\",\"scheduleType\":\"minutely\",\"minutelyAmount\":\"-5\",\"script\":\"" + script + "\"}}");
		assertEquals(Boolean.TRUE, saved.get("ok"), "" + saved);
		File uploaded = new File(home, "timed.txt");
		for (int x = 0; x < 300 && !uploaded.exists(); x++)
			Thread.sleep(50);
		assertEquals("on time", new String(Files.readAllBytes(uploaded.toPath())));
		JSONObject schedule = (JSONObject) call("schedule_get", "{\"id\":\"" + saved.get("id") + "\"}").get("schedule");
		for (int x = 0; x < 100 && schedule.get("last_result") == null; x++) {
			Thread.sleep(50);
			schedule = (JSONObject) call("schedule_get", "{\"id\":\"" + saved.get("id") + "\"}").get("schedule");
		}
		assertEquals("1 done, 0 failed", schedule.get("last_result"), "" + schedule);
		assertTrue(Long.parseLong("" + schedule.get("nextRun")) > System.currentTimeMillis() - 1000, "" + schedule);
		// switched off, it keeps no next run and runs no more
		call("schedule_save", "{\"schedule\":{\"id\":\"" + saved.get("id") + "\",\"scheduleName\":\"timed\",\"enabled\":\"false\"}}");
		for (int x = 0; x < 100 && !"-1".equals(schedule.get("nextRun")); x++) {
			Thread.sleep(50);
			schedule = (JSONObject) call("schedule_get", "{\"id\":\"" + saved.get("id") + "\"}").get("schedule");
		}
		assertEquals("-1", schedule.get("nextRun"));
	}

	@Test
	public void anUnknownHostKeyIsAskedAndTrustedOnceOrForGood() throws Exception {
		File root = new File(dir, "sftproot");
		root.mkdirs();
		SshServer server = new SshServer("127.0.0.1", 0);
		try {
			server.addHostKey(SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519));
			server.addAuthenticator(new InMemoryPasswordAuthenticator().addUser("sftpuser", "secret".toCharArray()));
			server.setFileFactory(con -> NioFileFactory.NioFileFactoryBuilder.create().withHome(root).withoutSandbox().build());
			server.start();
			String session = newSession();
			String connect = "{\"session\":\"" + session + "\",\"side\":\"r\",\"protocol\":\"sftp://\",\"host\":\"127.0.0.1\",\"port\":\"" + server.getPort() + "\",\"user\":\"sftpuser\",\"pass\":\"secret\"}";
			String[] decisions = { "once", "always" };
			for (int x = 0; x < decisions.length; x++) {
				call("connect", connect);
				JSONObject right = side(session, "r");
				assertEquals("host_key_unknown", right.get("reason"), "" + right);
				JSONObject request = (JSONObject) right.get("request");
				assertTrue(("" + request.get("sha256")).startsWith("SHA256:"), "" + request);
				call("answer", "{\"session\":\"" + session + "\",\"side\":\"r\",\"request_id\":\"" + request.get("id") + "\",\"decision\":\"" + decisions[x] + "\"}");
				assertEquals("connected", side(session, "r").get("state"));
				assertEquals(x > 0, new File(dir, "prefs/known_hosts").exists());
				call("disconnect", "{\"session\":\"" + session + "\",\"side\":\"r\"}");
			}
			call("connect", connect);
			assertEquals("connected", side(session, "r").get("state"));
		} finally {
			server.close();
		}
	}

	@Test
	public void theTerminalListsAndWorksOnFolders() throws Exception {
		String session = newSession();
		String base = "{\"session\":\"" + session + "\",\"command\":\"";
		assertEquals("true", call("command", base + "connect http://admin:secret1@127.0.0.1:" + item.getProperty("port") + "/\"}").get("result"));
		Files.write(new File(home, "listed.txt").toPath(), "x".getBytes());
		JSONArray items = (JSONArray) call("command", base + "LIST /\"}").get("items");
		assertTrue(items.toJSONString().indexOf("\"listed.txt\"") >= 0, "" + items);
		assertEquals("true", call("command", base + "lconnect file://" + local.toURI().getPath() + "\"}").get("result"));
		assertEquals(local.getPath() + "/", call("command", base + "LCWD " + local.getPath() + "\"}").get("result"));
		assertEquals("true", call("command", base + "LMKD made\"}").get("result"));
		assertEquals("true", call("command", base + "LRNFR made\"}").get("result"));
		assertEquals("true", call("command", base + "LRNTO renamed\"}").get("result"));
		assertTrue(new File(local, "renamed").isDirectory());
		assertTrue(((JSONArray) call("command", base + "LLIST\"}").get("items")).toJSONString().indexOf("\"renamed\"") >= 0);
		assertEquals("true", call("command", base + "LDELE renamed\"}").get("result"));
		assertFalse(new File(local, "renamed").exists());
		assertEquals("RNFR first.", call("command", base + "LRNTO again\"}").get("result"));
		call("command", base + "LDIS\"}");
		assertEquals("The left side is not connected.", call("command", base + "LLIST\"}").get("result"));
		assertEquals("Unknown command: NOPE", call("command", base + "NOPE\"}").get("result"));
	}

	@Test
	public void theTerminalCopiesAFolderIntoItsTargetAndFailsABareVerb() throws Exception {
		String base = "{\"session\":\"" + newSession() + "\",\"command\":\"";
		File tree = new File(local, "tree");
		tree.mkdirs();
		Files.write(new File(tree, "a.txt").toPath(), "a".getBytes());
		call("command", base + "lconnect file://" + local.toURI().getPath() + "\"}");
		call("command", base + "connect file://" + dir.toURI().getPath() + "\"}");
		call("command", base + "PUT \\\"" + tree.getPath() + "/\\\" \\\"" + dir.getPath() + "/copied\\\"\"}");
		assertEquals("a", new String(Files.readAllBytes(new File(dir, "copied/a.txt").toPath())));
		assertEquals("true", assertTimeoutPreemptively(java.time.Duration.ofSeconds(20), () -> call("command", base + "GET\"}")).get("result"));
	}

	@Test
	public void thePageAndItsScriptAreServed() throws Exception {
		HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + agentPort + "/")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, page.statusCode());
		assertTrue(page.headers().firstValue("Content-Security-Policy").orElse("").indexOf("script-src 'self'") >= 0);
		assertTrue(page.body().indexOf("<script src=\"app.js\"") >= 0);
		HttpResponse<String> script = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + agentPort + "/app.js")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, script.statusCode());
		assertTrue(script.body().indexOf("\"/api/\"") >= 0);
	}
}
