/*
 * Configures two OIDC issuers, one real and one on the placeholder host, turns the issuer feature
 * on, and asks OIDCServer to reconcile signing keys. Only the real issuer gets a key. Its
 * discovery document and key set are then fetched through the HTTP handler. The placeholder's
 * discovery request returns an empty string. Afterward the settings are removed and the key is
 * deleted.
 */
package branevik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branevik.security.auth.JwtSecurityHelper;

import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

public class OIDCServerTest {

	/**
	 * Builds the smallest request the handler is fed here: a GET header line, the path, and a
	 * proxy of "/". It returns whatever body string the handler produces.
	 */
	static String get(String path) {
		Properties c = new Properties();
		c.put("header", "GET " + path + " HTTP/1.1");
		c.put("request_path", path);
		c.put("proxy", "/");
		return OIDCServer.handle_http_OIDC_Server_request(c);
	}

	/** The start makes a configured issuer its signing key; its discovery document and keys are served, and a placeholder issuer gets nothing */
	@Test
	public void anIssuersKeyIsMadeAtTheStartAndItsDiscoveryServed() throws Exception {
		Properties issuer = new Properties();
		issuer.put("oidc_server_id", "p2test");
		issuer.put("oidc_issuer_url", "https://login.example.test/p2test");
		Properties placeholder = new Properties();
		placeholder.put("oidc_server_id", "p2later");
		// An issuer URL on PLACEHOLDER_ISSUER_HOST is what the key and discovery asserts expect to
		// be skipped: no key, and an empty response.
		placeholder.put("oidc_issuer_url", "https://" + OIDCServer.PLACEHOLDER_ISSUER_HOST + "/p2later");
		Vector issuers = new Vector();
		issuers.add(issuer);
		issuers.add(placeholder);
		ServerStatus.server_settings.put("oidc_issuers", issuers);
		ServerStatus.server_settings.put("oidc_issuer_enabled", "true");
		try {
			// Reconcile creates one signing key for p2test and none for p2later, as the two
			// loadOidcKeys counts check.
			OIDCServer.reconcileSigningKeys();
			assertEquals(1, JwtSecurityHelper.loadOidcKeys("p2test").size());
			assertEquals(0, JwtSecurityHelper.loadOidcKeys("p2later").size());
			String doc = get("/p2test/.well-known/openid-configuration");
			// The JSON output may escape slashes as "\/", so these are unescaped before the issuer
			// URL is compared.
			assertTrue(doc.replace("\\/", "/").contains("\"issuer\":\"https://login.example.test/p2test\""), doc);
			assertTrue(get("/p2test/discovery/keys").contains("\"keys\""));
			assertEquals("", get("/p2later/.well-known/openid-configuration"));
		} finally {
			ServerStatus.server_settings.remove("oidc_issuers");
			ServerStatus.server_settings.remove("oidc_issuer_enabled");
			// Only p2test needs its key deleted, since reconcile made none for the placeholder
			// issuer.
			JwtSecurityHelper.deleteOidcKeys("p2test");
		}
	}
}
