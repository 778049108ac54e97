/*
 * Starts PanelHttp with an Api stub that records the last command it was given, then talks to it
 * over raw sockets. It fetches the page, cuts the script path out of the script tag with a regex,
 * and fetches the script and the icon. It then takes the code after '#' in startUrl and trades it
 * for a token on /api/session. Finally it sends that token in a header to reach the stubbed state
 * command.
 */
package branevik.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.utils.json.JSONObject;

import java.io.InputStream;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/**
 * The control panel's web server serves its page, the page's one script and its icon from the
 * jar, and the start code in the page's address is exchanged once for the token its calls carry.
 */
public class PanelHttpTest {

	/** The request's whole answer. */
	static String request(PanelHttp http, String method, String path, String headers, String body) throws Exception {
		// One request per connection. readAllBytes returns only once the server closes, and the 10
		// s timeout stops a hang if it never does.
		try (Socket s = new Socket("127.0.0.1", http.port())) {
			s.setSoTimeout(10000);
			// body.length() counts chars, which equals the byte count only because every body sent
			// here is ASCII.
			s.getOutputStream().write((method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + http.port() + "\r\n" + headers + "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes("UTF8"));
			InputStream in = s.getInputStream();
			return new String(in.readAllBytes(), "UTF8");
		}
	}

	@Test
	public void pageScriptAndIconAreServedAndTheCodeGivesTheToken() throws Exception {
		final String[] asked = { null };
		PanelHttp http = new PanelHttp(new PanelHttp.Api() {
			public JSONObject api(String command, JSONObject args) {
				asked[0] = command;
				return new JSONObject();
			}

			public void touched() {
			}
		});
		try {
			String page = request(http, "GET", "/", "", "");
			assertTrue(page.startsWith("HTTP/1.1 200") && page.indexOf("Content-Security-Policy: default-src 'self'; script-src 'self'") > 0, page);
			// The whole-text match keeps only the src value. Without such a tag the page comes
			// back unchanged, and the startsWith check below fails.
			String script = page.replaceAll("(?s).*<script src=\"([^\"]+)\"></script>.*", "$1");
			assertTrue(script.startsWith("/panel/") && page.indexOf("<script>") < 0, page);
			String js = request(http, "GET", script, "", "");
			// The script must build its calls as "/api/" plus the command name.
			assertTrue(js.startsWith("HTTP/1.1 200") && js.indexOf("text/javascript") > 0 && js.indexOf("\"/api/\" + command") > 0, js);
			assertTrue(request(http, "GET", "/panel/images/icon.png", "", "").startsWith("HTTP/1.1 200"));

			String code = http.startUrl().substring(http.startUrl().indexOf('#') + 1);
			String session = request(http, "POST", "/api/session", "", "{\"code\":\"" + code + "\"}");
			String token = session.replaceAll("(?s).*\"token\":\"([^\"]+)\".*", "$1");
			// A successful exchange returns a 32-character token.
			assertTrue(session.startsWith("HTTP/1.1 200") && token.length() == 32, session);
			// The same code a second time gets 401, so a start code is good for one session.
			assertTrue(request(http, "POST", "/api/session", "", "{\"code\":\"" + code + "\"}").startsWith("HTTP/1.1 401"));
			// The state call is let through only with the token in this header, and it reaches the
			// stub as "state".
			assertTrue(request(http, "POST", "/api/state", "X-CrushMFT-Panel: " + token + "\r\n", "{}").startsWith("HTTP/1.1 200"));
			assertEquals("state", asked[0]);
		} finally {
			http.close();
		}
	}
}
