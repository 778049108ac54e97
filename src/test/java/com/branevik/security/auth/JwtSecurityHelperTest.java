/*
 * Tests two security helpers: an issuer's OIDC signing-key ring and detection of the cloud VM's
 * identity. The key ring lives in files under the folder a system property names, so the first
 * test points that property at a temp dir, then generates, lists, publishes (JWKS and discovery
 * document), retires and deletes keys in one fixed order. The second test runs a local HTTP server
 * that answers the metadata service's token-then-document exchange. Both tests set JVM-wide system
 * properties, which are cleared after each test.
 */
package com.branevik.security.auth;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JwtSecurityHelperTest {

	/**
	 * System properties outlive the test; without clearing, a later test would read key files from
	 * a deleted temp dir or query a metadata server that has stopped.
	 */
	@AfterEach
	void clear() {
		System.clearProperty("crushmft.config");
		System.clearProperty("crushmft.ec2_metadata_url");
		System.clearProperty("crushmft.gcp_metadata_url");
	}

	/** An issuer's key ring: the first key signs and is published, a key added is published beside it,
	 *  retiring hands signing to it, and the last key can not be retired. The JWKS key is the key written. */
	@Test
	public void signingKeysRotate(@TempDir Path dir) throws Exception {
		// Must be set before the first key is generated, since the key files are written under
		// this folder.
		System.setProperty("crushmft.config", dir.toString());
		String first = JwtSecurityHelper.generateOidcKey("cloud");
		Properties keys = JwtSecurityHelper.loadOidcKeys("cloud");
		JSONArray jwks = (JSONArray) ((JSONObject) JSONValue.parseWithException(JwtSecurityHelper.buildOidcJwks("cloud", keys))).get("keys");
		JSONObject jwk = (JSONObject) jwks.get(0);
		assertEquals(first, jwk.get("kid"));
		assertEquals("RS256", jwk.get("alg"));
		Properties file = new Properties();
		// Each loaded entry holds the bytes of a properties file; its "public" value is the Base64
		// X.509 encoding of the public key.
		file.load(new java.io.ByteArrayInputStream((byte[]) keys.get(first)));
		RSAPublicKey pub = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.X509EncodedKeySpec(Base64.getDecoder().decode(file.getProperty("public"))));
		// The JWK's "n" is the base64url modulus as unsigned big-endian bytes; BigInteger(1, ...)
		// reads it as positive, so it equals the key's modulus.
		assertEquals(pub.getModulus(), new BigInteger(1, Base64.getUrlDecoder().decode(jwk.get("n").toString())));
		// A ring of one key has nothing to hand signing to, so retiring it throws.
		assertThrows(Exception.class, () -> JwtSecurityHelper.retireOidcSigningKey("cloud"));
		Thread.sleep(5);
		// Adding a key does not move signing: the first key stays the signing key and the EC key
		// is only published beside it.
		String next = JwtSecurityHelper.generateOidcKey("cloud", "EC", 256);
		JSONArray list = (JSONArray) JSONValue.parseWithException(JwtSecurityHelper.buildOidcKeyList("cloud"));
		assertEquals(Boolean.TRUE, ((JSONObject) list.get(0)).get("signing"));
		assertEquals(first, ((JSONObject) list.get(0)).get("alias"));
		String doc = JwtSecurityHelper.buildOidcDiscoveryDocument("https://id.example.com/cloud/", "cloud", JwtSecurityHelper.loadOidcKeys("cloud"));
		JSONObject d = (JSONObject) JSONValue.parseWithException(doc);
		assertEquals("https://id.example.com/cloud/discovery/keys", d.get("jwks_uri"));
		// With one RSA and one EC key, the discovery document lists two signing algorithms.
		assertEquals(2, ((JSONArray) d.get("id_token_signing_alg_values_supported")).size());
		// Retiring returns the alias of the key it removed; the remaining key then signs.
		assertEquals(first, JwtSecurityHelper.retireOidcSigningKey("cloud"));
		list = (JSONArray) JSONValue.parseWithException(JwtSecurityHelper.buildOidcKeyList("cloud"));
		assertEquals(1, list.size());
		assertEquals(next, ((JSONObject) list.get(0)).get("alias"));
		// The one-argument form loads the keys itself; the EC key made with size 256 is published
		// with curve P-256.
		assertEquals("P-256", ((JSONObject) ((JSONArray) ((JSONObject) JSONValue.parseWithException(JwtSecurityHelper.buildOidcJwks("cloud"))).get("keys")).get(0)).get("crv"));
		JwtSecurityHelper.deleteOidcKeys("cloud");
		// Once deleted, loading the ring gives an empty Properties rather than an error.
		assertEquals(0, JwtSecurityHelper.loadOidcKeys("cloud").size());
	}

	/** The VM's identity is read from the metadata service the setting names (IMDSv2: a token, then the
	 *  document); with no service answering, none is detected. */
	@Test
	public void cloudVmIdentity() throws Exception {
		// Port 0 lets the system pick a free port, read back with getAddress() for the URLs below.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/latest/api/token", e -> {
			// A token is issued only for PUT; any other method gets 405 and no body (length -1).
			byte[] b = e.getRequestMethod().equals("PUT") ? "tok123".getBytes() : new byte[0];
			e.sendResponseHeaders(b.length > 0 ? 200 : 405, b.length > 0 ? b.length : -1);
			e.getResponseBody().write(b);
			e.close();
		});
		s.createContext("/latest/dynamic/instance-identity/document", e -> {
			// The document is served only with the token from the PUT, so a 200 proves detection
			// fetched the token first and sent it back.
			boolean ok = "tok123".equals(e.getRequestHeaders().getFirst("X-aws-ec2-metadata-token"));
			byte[] b = "{\"instanceId\":\"i-0abc\",\"region\":\"eu-west-1\"}".getBytes();
			e.sendResponseHeaders(ok ? 200 : 401, ok ? b.length : -1);
			if (ok) e.getResponseBody().write(b);
			e.close();
		});
		s.start();
		try {
			System.setProperty("crushmft.ec2_metadata_url", "http://127.0.0.1:" + s.getAddress().getPort());
			// The other provider's URL also points here, where its paths are not served, so only
			// the first provider's lookup can succeed.
			System.setProperty("crushmft.gcp_metadata_url", "http://127.0.0.1:" + s.getAddress().getPort());
			JSONObject o = (JSONObject) JSONValue.parseWithException(SecurityTokenService.detectCloudVmIdentity());
			assertEquals("aws", o.get("provider"));
			assertEquals("i-0abc", ((JSONObject) o.get("identity")).get("instanceId"));
		} finally {
			s.stop(0);
		}
		// The properties still name the stopped server's port, so every lookup fails and nothing
		// is detected.
		assertTrue(SecurityTokenService.detectCloudVmIdentity().startsWith("No cloud VM identity detected"));
	}
}
