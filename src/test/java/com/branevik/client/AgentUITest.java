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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The agent as CrushClientWinService starts it: its API on its listener, a tab's two sides, a transfer to the running server. */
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

	@Test
	public void aQueuedTransferCopiesALocalFileToTheServer() throws Exception {
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		Properties settings = (Properties) branevik.handlers.Common.CLONE(ServerStatus.default_settings);
		Properties item = new Properties();
		item.put("serverType", "HTTP");
		item.put("ip", "127.0.0.1");
		item.put("port", "" + freePort());
		item.put("linkedServer", "MainUsers");
		Vector list = new Vector();
		list.addElement(item);
		settings.put("server_list", list);
		new ServerStatus(false, settings);
		ServerStatus.thisObj.common_code.writeAdminUser("admin", "secret1", "MainUsers", false);
		File home = new File(dir, "home");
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

		File local = new File(dir, "local");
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
		ServerStatus.thisObj.stop_this_server(0);
	}
}
