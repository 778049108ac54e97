/*
 * Starts one in-process server with an HTTP listener and two sign-in plugin entries, CrushSSO and
 * a SAMLSSO entry named corp, then tests them over raw HTTP. start generates an RSA key pair and a
 * self-signed certificate before the server is built, because the SAML entry carries that
 * certificate in Base64. Users come from SecondFactorLoginTest.admin once ServerStatus exists.
 * send writes one request with Connection: close and reads until the server closes. One test
 * obtains a token through generateToken and uses it twice; the other calls the SAML endpoints and
 * posts a signed response.
 */
package branevik.server;

import static org.junit.jupiter.api.Assertions.*;

import branevik.gateway.GatewayApp;
import branevik.handlers.Common;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sign-in plug-ins' stand-ins listed in plugins: a login token of CrushSSO, made by the web
 * command generateToken, signs its user in once; SAMLSSO's sign-in is refused on a server without
 * the SSO licence.
 */
public class SignInPluginsTest {
	@TempDir
	static File dir;
	static int http;
	static KeyPair idp;
	static X509Certificate cert;

	@BeforeAll
	static void start() throws Exception {
		// A 2048-bit RSA pair; its private key signs the SAML responses, and cert carries its
		// public key.
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		idp = g.generateKeyPair();
		cert = GatewaySamlTest.selfSigned(idp);
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		Vector list = new Vector();
		list.addElement(ServerSessionHTTPTest.port("HTTP", http = ServerSessionHTTPTest.freePort()));
		settings.put("server_list", list);
		Properties sso = new Properties(), saml = new Properties();
		sso.put("pluginName", "CrushSSO");
		saml.put("pluginName", "SAMLSSO");
		saml.put("enabled", "true");
		// The subItem name corp is the path segment of the SAML endpoints under
		// /.crushmft/saml/corp/.
		saml.put("subItem", "corp");
		saml.put("saml_assertion_subname", "corp");
		saml.put("saml_base_url", "http://127.0.0.1:" + http);
		saml.put("saml_idp_url", "https://idp.test/saml/sso");
		// The certificate is stored as Base64 of its DER encoding.
		saml.put("saml_idp_certificate", Base64.getEncoder().encodeToString(cert.getEncoded()));
		Vector plugins = new Vector();
		plugins.addElement(sso);
		plugins.addElement(saml);
		settings.put("plugins", plugins);
		new ServerStatus(false, settings);
		// admin gets the (CONNECT) site flag and bob gets (USER_VIEW).
		SecondFactorLoginTest.admin("admin", "(CONNECT)", new String[0][]);
		SecondFactorLoginTest.admin("bob", "(USER_VIEW)", new String[0][]);
		// Waits at most 100 × 50 ms for the listener to be marked running, and ends without
		// failing.
		for (int x = 0; x < 100 && !((Properties) list.elementAt(0)).getProperty("running", "").equals("true"); x++)
			Thread.sleep(50);
	}

	@AfterAll
	static void stop() {
		ServerStatus.thisObj.stop_this_server(0);
	}

	static String send(String head, String body) throws Exception {
		try (java.net.Socket s = new java.net.Socket("127.0.0.1", http)) {
			// With no body, the headers end in a blank line; with a body, Content-Length is its
			// character count, equal to bytes for the ASCII bodies sent here.
			s.getOutputStream().write((head + "Host: 127.0.0.1\r\nConnection: close\r\n" + (body == null ? "\r\n" : "Content-Length: " + body.length() + "\r\n\r\n" + body)).getBytes("UTF8"));
			return new String(s.getInputStream().readAllBytes(), "UTF8");
		}
	}

	@Test
	public void aLoginTokenSignsItsUserInOnce() throws Exception {
		String r = send("POST /WebInterface/function/ HTTP/1.1\r\n", "command=login&username=admin&password=secret1");
		// The session cookie and the c2f value are cut from the login response with regexes; if a
		// pattern does not match, replaceAll returns the whole response unchanged.
		String cookie = r.replaceAll("(?s).*Set-Cookie: CrushAuth=([^;]*);.*", "$1"), c2f = r.replaceAll("(?s).*<c2f>(.*)</c2f>.*", "$1");
		// generateToken is called in admin's session, naming bob, with the c2f value from the
		// login.
		r = send("POST /WebInterface/function/ HTTP/1.1\r\nCookie: CrushAuth=" + cookie + "\r\n", "command=generateToken&username=bob&c2f=" + c2f);
		// The token arrives URL-encoded in the response element; decoded, it must be 32 characters
		// of letters, digits, _ and -.
		String token = Common.url_decode(r.replaceAll("(?s).*<response>(.*)</response>.*", "$1"));
		assertTrue(token.matches("[A-Za-z0-9_-]{32}"), r);
		// The token is sent as p with u=bob; the first use must answer 302 to / with a session
		// cookie, and the same token again gets 401.
		r = send("POST /?u=bob&p=" + token + " HTTP/1.1\r\n", "");
		assertTrue(r.startsWith("HTTP/1.1 302") && r.indexOf("Location: /\r\n") > 0 && r.indexOf("Set-Cookie: CrushAuth=") > 0, r);
		assertTrue(send("POST /?u=bob&p=" + token + " HTTP/1.1\r\n", "").startsWith("HTTP/1.1 401"), "a second use");
	}

	/** A response of the identity provider for the service provider's acs, signed with its key. */
	static String response(String inResponseTo, String acs, String entity) throws Exception {
		// These properties describe the service provider: the given entity id and acs URL, with an
		// unspecified NameID format.
		Properties p = new Properties();
		p.put("id", "files");
		p.put("saml", "true");
		p.put("saml_entity_id", entity);
		p.put("saml_acs", acs);
		p.put("saml_name_id", "unspecified");
		// The response names admin with no attributes, is signed with the private key of idp, and
		// carries cert.
		String xml = GatewaySaml.response(new GatewayApp(p), "admin", new LinkedHashMap<>(), inResponseTo, acs, "_s1", idp.getPrivate(), cert);
		// The XML is Base64-encoded and then URL-encoded as the SAMLResponse form field.
		return "SAMLResponse=" + java.net.URLEncoder.encode(Base64.getEncoder().encodeToString(xml.getBytes("UTF-8")), "UTF-8");
	}

	/** SAML sign-in is licensed (SSO): unlicensed, the listed SAMLSSO's metadata and sign-in start are not served, and a signed response is refused at /acs */
	@Test
	public void unlicensedTheSamlSignInIsRefused() throws Exception {
		String base = "http://127.0.0.1:" + http + "/.crushmft/saml/corp/";
		assertTrue(send("GET /.crushmft/saml/corp/metadata HTTP/1.1\r\n", null).startsWith("HTTP/1.1 404"));
		assertTrue(send("GET /.crushmft/saml/corp/login?path=%2Fhome%2F HTTP/1.1\r\n", null).startsWith("HTTP/1.1 404"));
		// The response uses an empty InResponseTo and this server's acs and metadata URLs; it must
		// get 401 and set no session cookie.
		String r = send("POST /.crushmft/saml/corp/acs HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\n", response("", base + "acs", base + "metadata"));
		assertTrue(r.startsWith("HTTP/1.1 401") && r.indexOf("Set-Cookie: CrushAuth=") < 0, r);
	}
}
