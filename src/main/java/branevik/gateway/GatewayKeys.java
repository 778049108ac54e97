package branevik.gateway;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.server.ServerStatus;
import branevik.tls.acme.AcmeJws;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

/**
 * The keys the gateway signs CrushMFT Gateway Assertions with.
 *
 * The set is kept in server_settings under "gateway_keys". The private keys are encoded with encode_pass (DES), so
 * they never sit in the settings in the clear.
 *
 * A new key signs from the moment it is made, and a retired key stays published for a while so an assertion signed a
 * moment before the turn still checks out.
 *
 * The JWS signature and the JWK are built by AcmeJws.
 */
public class GatewayKeys {
	public static final String ASSERTION_HEADER = "X-CrushMFT-Assertion";

	// How long an assertion lives, in seconds.
	public static final long LIFETIME_SECONDS = 60L;

	// How long a retired key stays in the published key set.
	static final long RETIRED_PUBLISHED_MS = 10L * 60L * 1000L;
	// How long a retired key is kept at all.
	static final long RETIRED_KEPT_MS = 24L * 60L * 60L * 1000L;

	/**
	 * This generator serves both key generation and the jti values.
	 */
	static final SecureRandom random = new SecureRandom();

	// Decoded keys, by kid.
	static final java.util.concurrent.ConcurrentHashMap<String, PrivateKey> privates = new java.util.concurrent.ConcurrentHashMap();
	static final java.util.concurrent.ConcurrentHashMap<String, PublicKey> publics = new java.util.concurrent.ConcurrentHashMap();

	/**
	 * A missing or non-Vector setting counts as no keys. The empty Vector returned is not stored.
	 */
	static java.util.Vector stored() {
		Object o = ServerStatus.server_settings.get("gateway_keys");
		return o instanceof java.util.Vector ? (java.util.Vector) o : new java.util.Vector();
	}

	/**
	 * This is synchronized on the class together with make, so two first signers cannot each
	 * create a key.
	 */
	static synchronized Properties current() throws Exception {
		java.util.Vector v = stored();
		for(int x = 0; x < v.size(); x++) {
			Properties k = (Properties) v.elementAt(x);
			// The first record without a retired time is the one that signs.
			if(k.getProperty("retired", "").equals(""))
				return k; // not retired - this one signs
		}
		// No signing key exists yet - make one
		return make(null);
	}

	/** Create a new signing key, retire the old ones, and drop keys that have aged away. */
	static synchronized Properties make(String by) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(new ECGenParameterSpec("secp256r1"), random);
		KeyPair kp = g.generateKeyPair();

		// The kid is taken from a hash of the public key
		byte[] id = MessageDigest.getInstance("SHA-256").digest(kp.getPublic().getEncoded());
		Properties rec = new Properties();
		// Nine hash bytes encode to exactly 12 base64url characters with no padding, giving a
		// 15-character kid such as "gw-" plus 12.
		String kid = "gw-" + Base64.getUrlEncoder().withoutPadding().encodeToString(java.util.Arrays.copyOf(id, 9));
		rec.put("kid", kid);
		rec.put("created", "" + System.currentTimeMillis());
		// An empty retired time marks the signing key.
		rec.put("retired", "");
		rec.put("public", Base64.getEncoder().encodeToString(kp.getPublic().getEncoded()));
		rec.put("private", ServerStatus.thisObj.common_code.encode_pass(Base64.getEncoder().encodeToString(kp.getPrivate().getEncoded()), "DES"));

		long now = System.currentTimeMillis();
		java.util.Vector next = new java.util.Vector();
		java.util.Vector v = stored();
		for(int x = 0; x < v.size(); x++) {
			// Records are cloned, so the Vector now in the settings is never changed in place. The
			// new Vector replaces it whole.
			Properties k = (Properties) ((Properties) v.elementAt(x)).clone();
			// Every key still signing is retired at the same instant the new key is made.
			if(k.getProperty("retired", "").equals(""))
				k.put("retired", "" + now);
			// Keep a retired key only for RETIRED_KEPT_MS
			if(now - number(k.getProperty("retired", "")) < RETIRED_KEPT_MS)
				next.addElement(k);
		}
		// The new key is the only record left unretired, so current() returns it.
		next.addElement(rec);
		ServerStatus.server_settings.put("gateway_keys", next);
		ServerStatus.thisObj.save_server_settings(false);

		privates.put(kid, kp.getPrivate());
		publics.put(kid, kp.getPublic());
		// A rotation by a named user goes to the audit trail. Automatic creation only goes to the
		// server log.
		if(by != null)
			Gateway.audit("change", by, "", "", "new signing key " + kid);
		else
			Log.log("SERVER", 0, "App Gateway: made the signing key " + kid);
		return rec;
	}

	/** Rotate on demand. */
	public static Properties rotate(String by) throws Exception {
		return make(by);
	}

	/**
	 * Unparsable or null text reads as 0.
	 */
	static long number(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch(Exception e) {
			return 0;
		}
	}

	static PrivateKey privateKey(Properties rec) throws Exception {
		String kid = rec.getProperty("kid", "");
		PrivateKey k = privates.get(kid);
		if(k != null)
			return k;
		// This reverses the DES encoding applied in make.
		String b64 = ServerStatus.thisObj.common_code.decode_pass(rec.getProperty("private", ""));
		k = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(b64)));
		privates.put(kid, k);
		return k;
	}

	static PublicKey publicKey(Properties rec) throws Exception {
		String kid = rec.getProperty("kid", "");
		PublicKey k = publics.get(kid);
		if(k != null)
			return k;
		k = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(rec.getProperty("public", ""))));
		publics.put(kid, k);
		return k;
	}

	/** Whether any key exists yet. */
	public static boolean published() {
		return stored().size() > 0;
	}

	// --- the published key set ---

	/** The published key set. Retired keys stay visible for RETIRED_PUBLISHED_MS; older, gone. */
	public static JSONObject jwks() {
		JSONArray keys = new JSONArray();
		long now = System.currentTimeMillis();
		java.util.Vector v = stored();
		for(int x = 0; x < v.size(); x++) {
			Properties rec = (Properties) v.elementAt(x);
			String retired = rec.getProperty("retired", "");
			// A key is published while it is at most RETIRED_PUBLISHED_MS past its retirement, the
			// same boundary describe uses.
			if(!retired.equals("") && now - number(retired) > RETIRED_PUBLISHED_MS)
				continue;
			try {
				JSONObject j = AcmeJws.jwk(publicKey(rec));
				j.put("kid", rec.getProperty("kid", ""));
				j.put("use", "sig");
				j.put("alg", "ES256");
				keys.add(j);
			} catch(Exception e) {
				Log.log("SERVER", 1, e);
			}
		}
		JSONObject o = new JSONObject();
		o.put("keys", keys);
		return o;
	}

	/** The issuer: the setting, or this server's own URL. */
	public static String issuer() {
		String i = ServerStatus.SG("gateway_issuer").trim();
		// A value equal to the setting's own name is treated as unset, like an empty one.
		if(i.equals("") || i.equals("gateway_issuer"))
			i = Gateway.loginUrl();
		return i.equals("") ? "crushmft-gateway" : i;
	}

	public static String jwksUrl() {
		String base = Gateway.loginUrl();
		// With no login URL this yields just the path.
		return base + "/.well-known/crushmft-gateway/jwks.json";
	}

	// --- signing ---

	/** Build claims into a signed JWS with the current key. */
	public static String sign(JSONObject claims) throws Exception {
		Properties rec = current();
		JSONObject h = new JSONObject();
		h.put("alg", "ES256");
		h.put("typ", "JWT");
		h.put("kid", rec.getProperty("kid", ""));
		// The signing input is base64url(header) "." base64url(claims), signed as US-ASCII.
		String input = b64(h.toJSONString()) + "." + b64(claims.toJSONString());
		Signature s = Signature.getInstance("SHA256withECDSA");
		s.initSign(privateKey(rec));
		s.update(input.getBytes(StandardCharsets.US_ASCII));
		// Java returns a DER signature, while ES256 in JWS needs raw R||S. That is 32 bytes each
		// for P-256, 64 in all.
		return input + "." + AcmeJws.b64(AcmeJws.rawEcdsa(s.sign(), 32));
	}

	static String b64(String s) {
		return AcmeJws.b64(s.getBytes(StandardCharsets.UTF_8));
	}

	/** The assertion for a user about to use an app, with a fresh jti every time. */
	public static String assertion(GatewayApp app, SessionCrush crush, String appSessionKey) throws Exception {
		return assertion(app, Gateway.Who.of(crush), appSessionKey);
	}

	/** The assertion built from the given user. */
	public static String assertion(GatewayApp app, Gateway.Who who, String appSessionKey) throws Exception {
		Properties user = who.user;
		String name = who.name;
		// JWT times are whole seconds since the epoch.
		long now = System.currentTimeMillis() / 1000L;

		JSONObject c = new JSONObject();
		c.put("iss", issuer());
		c.put("aud", app.id);
		String sub = user.getProperty("user_id", "");
		// With no user_id, the login name serves as the subject.
		c.put("sub", sub.equals("") ? name : sub);
		c.put("preferred_username", name);
		String full = (user.getProperty("first_name", "") + " " + user.getProperty("last_name", "")).trim();
		if(!full.equals(""))
			c.put("name", full);
		if(!user.getProperty("email", "").equals(""))
			c.put("email", user.getProperty("email", ""));
		JSONArray groups = new JSONArray();
		groups.addAll(Gateway.groupsOf(who.conn, name));
		c.put("groups", groups);
		// Roles are sent only to apps that list "roles" among their header fields.
		if(app.headerFields.contains("roles")) {
			JSONArray roles = new JSONArray();
			roles.addAll(who.principal().roles);
			c.put("roles", roles);
		}
		// sid is a hash of the app session key
		c.put("sid", GatewayCommands.hash(appSessionKey));
		c.put("iat", now);
		// If iat is 1000, nbf is 995 and exp is 1060. The 5 s leeway covers a receiver whose clock
		// runs slightly behind.
		c.put("nbf", now - 5);
		c.put("exp", now + LIFETIME_SECONDS);
		byte[] j = new byte[16];
		random.nextBytes(j);
		c.put("jti", AcmeJws.b64(j));
		return sign(c);
	}

	// --- summary of the keys and OIDC clients ---

	public static JSONObject describe() {
		JSONObject o = new JSONObject();
		JSONArray keys = new JSONArray();
		java.util.Vector v = stored();
		long now = System.currentTimeMillis();
		for(int x = 0; x < v.size(); x++) {
			Properties rec = (Properties) v.elementAt(x);
			JSONObject k = new JSONObject();
			k.put("kid", rec.getProperty("kid", ""));
			k.put("created", rec.getProperty("created", ""));
			k.put("retired", rec.getProperty("retired", ""));
			String retired = rec.getProperty("retired", "");
			k.put("state", retired.equals("") ? "signing" : now - number(retired) <= RETIRED_PUBLISHED_MS ? "published" : "retired");
			keys.add(k);
		}
		o.put("keys", keys);
		o.put("issuer", issuer());
		o.put("issuer_setting", ServerStatus.SG("gateway_issuer"));
		o.put("jwks_url", jwksUrl());
		o.put("oidc_enabled", ServerStatus.SG("gateway_oidc_enabled").equals("true"));
		o.put("oidc_issuer", Gateway.loginUrl());
		o.put("oidc_discovery", Gateway.loginUrl().equals("") ? "" : Gateway.loginUrl() + "/.well-known/openid-configuration");
		JSONArray clients = new JSONArray();
		java.util.Vector apps = Gateway.apps();
		for(int x = 0; x < apps.size(); x++) {
			GatewayApp a = (GatewayApp) apps.elementAt(x);
			if(!a.oidc)
				continue;
			JSONObject c = new JSONObject();
			c.put("id", a.id);
			c.put("name", a.name);
			c.put("public", a.oidcPublic);
			// Only the presence of a secret hash is shown, never the hash itself.
			c.put("has_secret", !a.oidcSecretHash.equals(""));
			c.put("redirects", String.join("\n", a.oidcRedirects));
			c.put("backchannel", a.oidcBackchannel);
			c.put("entrance", a.proxy);
			clients.add(c);
		}
		o.put("oidc_clients", clients);
		return o;
	}
}
