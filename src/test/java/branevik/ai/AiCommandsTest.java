/*
 * Checks that the assistant's aiAsk masks personal values before they reach the provider and
 * restores them in the answer. start runs a chat-completions stub on a free port, builds the
 * server with AI settings pointing at it, and writes an admin and one other user. The test signs
 * in as admin and asks a question that names that user and an IP address. It then polls
 * aiConversation until the conversation leaves "running" and checks both the request the stub saw
 * and the stored answer.
 */
package branevik.ai;

import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.Common;
import branevik.handlers.SessionCrush;
import branevik.handlers.UserTools;
import branevik.rbac.Principal;
import branevik.server.ServerStatus;

import com.branevik.utils.json.JSONValue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import net.aistub.ChatCompletionsStub;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The assistant's aiAsk, behind its licence gate (AI_ASSISTANT; the server runs unlicensed): the
 * question reaches the provider stand-in with its user names and addresses replaced by
 * placeholders, and the answer comes back with the real values.
 */
public class AiCommandsTest {
	@TempDir
	static File dir;
	static ChatCompletionsStub stub;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the stub pick a free port; baseUrl is read only after start.
		stub = new ChatCompletionsStub(0);
		stub.start();
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		System.setProperty("crushmft.prefs", dir.getPath() + "/");
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		settings.put("server_list", new Vector());
		settings.put("log_location", dir.getPath() + "/logs/server.log");
		settings.put("ai_enabled", "true");
		settings.put("ai_provider", "compatible");
		// The provider URL is the stub's, so the request the assistant sends is recorded in
		// stub.lastRequest.
		settings.put("ai_base_url", stub.baseUrl());
		settings.put("ai_model", "stand-in");
		new ServerStatus(false, settings);
		ServerStatus.thisObj.common_code.writeAdminUser("admin", "secret1", "MainUsers", false);
		Properties bob = new Properties();
		// The user's password is stored as a SHA256 encoding with an empty salt.
		bob.put("password", ServerStatus.thisObj.common_code.encode_pass("secret2", "SHA256", ""));
		UserTools.writeUser("MainUsers", "bob", bob);
	}

	@AfterAll
	static void stop() {
		stub.stop();
	}

	@Test
	public void askSendsPlaceholdersAndAnswersWithTheNames() throws Exception {
		Properties item = new Properties();
		item.put("serverType", "HTTP");
		item.put("linkedServer", "MainUsers");
		item.put("port", "0");
		// A session with no socket, on an HTTP server item of the MainUsers group.
		SessionCrush s = new SessionCrush(null, 1, "127.0.0.1", 0, "127.0.0.1", "127.0.0.1_0", item);
		assertTrue(s.login_user_pass(false, true, "admin", "secret1"), s.uiSG("lastLog"));
		Properties r = new Properties();
		r.put("scenario", "server");
		// The question is sent URL-encoded; the later check finds it decoded in the answer.
		r.put("question", Common.url_encode("Why is user=bob refused from 203.0.113.7?"));
		Map o = (Map) JSONValue.parse(AiCommands.run("aiAsk", r, s, Principal.forSession(s)));
		assertEquals(Boolean.TRUE, o.get("ok"), String.valueOf(o));
		r.put("id", ((Map) o.get("conversation")).get("id"));
		Map c = null;
		// The loop polls up to 200 times, 50 ms apart, so about 10 s; if the state is still
		// "running" after that, the assertion below fails.
		for (int x = 0; x < 200; x++) {
			c = (Map) ((Map) JSONValue.parse(AiCommands.run("aiConversation", r, s, Principal.forSession(s)))).get("conversation");
			if (!"running".equals(c.get("state")))
				break;
			Thread.sleep(50);
		}
		assertEquals("done", c.get("state"), String.valueOf(c));
		// Placeholders are numbered per kind from 1: the one user name becomes [user_1] and the
		// one address becomes [ip_1].
		assertTrue(stub.lastRequest.indexOf("[user_1]") >= 0 && stub.lastRequest.indexOf("[ip_1]") >= 0, stub.lastRequest);
		assertTrue(stub.lastRequest.indexOf("bob") < 0 && stub.lastRequest.indexOf("203.0.113.7") < 0, stub.lastRequest);
		String answer = (String) ((Map) ((List) c.get("turns")).get(0)).get("answer");
		// The answer must hold the question with the real values restored and no placeholder left.
		assertTrue(answer.indexOf("Why is user=bob refused from 203.0.113.7?") >= 0, answer);
		assertTrue(answer.indexOf("[ip_1]") < 0, answer);
	}
}
