package branevik.tls.acme;

import com.branevik.utils.asn1.Asn1;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Iterator;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The JSON Web Signatures of ACME (RFC 8555 and RFC 7515): the flattened JWS of each request, the
 * account key as a JWK, the external account binding, and the key authorization of a challenge.
 */
public class AcmeJws {

	/** base64url without padding. */
	public static String b64(byte[] b) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	/** The object as JSON with its keys in order at every level and no spaces, so that the same
	 *  object always gives the same text (as the JWK thumbprint needs). */
	public static String sorted(JSONObject o) {
		TreeMap<String, Object> m = new TreeMap<String, Object>();
		for (Iterator it = o.keySet().iterator(); it.hasNext();) {
			Object k = it.next();
			m.put(String.valueOf(k), o.get(k));
		}
		StringBuffer sb = new StringBuffer("{");
		for (String k : m.keySet())
			sb.append(sb.length() == 1 ? "" : ",").append(JSONValue.toJSONString(k)).append(":").append(value(m.get(k)));
		return sb.append("}").toString();
	}

	static String value(Object v) {
		if (v instanceof JSONObject)
			return sorted((JSONObject) v);
		if (v instanceof JSONArray) {
			StringBuffer sb = new StringBuffer("[");
			for (int x = 0; x < ((JSONArray) v).size(); x++)
				sb.append(x == 0 ? "" : ",").append(value(((JSONArray) v).get(x)));
			return sb.append("]").toString();
		}
		return JSONValue.toJSONString(v);
	}

	/** The public key as a JWK: kty, crv, x and y for EC, kty, n and e for RSA. */
	public static JSONObject jwk(PublicKey key) {
		JSONObject j = new JSONObject();
		if (key instanceof ECPublicKey) {
			ECPublicKey k = (ECPublicKey) key;
			int size = (k.getParams().getCurve().getField().getFieldSize() + 7) / 8;
			j.put("kty", "EC");
			j.put("crv", "P-" + k.getParams().getCurve().getField().getFieldSize());
			j.put("x", b64(unsigned(k.getW().getAffineX(), size)));
			j.put("y", b64(unsigned(k.getW().getAffineY(), size)));
		} else if (key instanceof RSAPublicKey) {
			RSAPublicKey k = (RSAPublicKey) key;
			j.put("kty", "RSA");
			j.put("n", b64(unsigned(k.getModulus(), 0)));
			j.put("e", b64(unsigned(k.getPublicExponent(), 0)));
		} else
			throw new IllegalArgumentException("An ACME key is EC or RSA, not " + key.getAlgorithm() + ".");
		return j;
	}

	/** The number without its sign byte, left-padded with zeros to size bytes when size is given. */
	static byte[] unsigned(BigInteger n, int size) {
		byte[] b = n.toByteArray();
		int skip = b.length > 1 && b[0] == 0 ? 1 : 0;
		int len = Math.max(b.length - skip, size);
		byte[] out = new byte[len];
		System.arraycopy(b, skip, out, len - (b.length - skip), b.length - skip);
		return out;
	}

	/** The JWS algorithm of a key: ES256, ES384 or ES512 by the curve, RS256 for RSA. */
	static String alg(PrivateKey key) {
		if (key instanceof ECKey) {
			int bits = ((ECKey) key).getParams().getCurve().getField().getFieldSize();
			return bits > 384 ? "ES512" : bits > 256 ? "ES384" : "ES256";
		}
		return "RS256";
	}

	/** The flattened JWS of the payload under the header (alg is added): protected, payload and
	 *  signature. An empty payload stays empty, as a POST-as-GET needs. */
	public static String sign(JSONObject header, String payload, PrivateKey key) throws Exception {
		JSONObject h = new JSONObject(header);
		String alg = alg(key);
		h.put("alg", alg);
		String prot = b64(h.toJSONString().getBytes(StandardCharsets.UTF_8));
		String body = b64(payload.getBytes(StandardCharsets.UTF_8));
		byte[] sig;
		if (alg.startsWith("ES")) {
			int size = (((ECKey) key).getParams().getCurve().getField().getFieldSize() + 7) / 8;
			Signature s = Signature.getInstance("SHA" + alg.substring(2) + "withECDSA");
			s.initSign(key);
			s.update((prot + "." + body).getBytes(StandardCharsets.US_ASCII));
			sig = rawEcdsa(s.sign(), size);
		} else {
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initSign(key);
			s.update((prot + "." + body).getBytes(StandardCharsets.US_ASCII));
			sig = s.sign();
		}
		JSONObject jws = new JSONObject();
		jws.put("protected", prot);
		jws.put("payload", body);
		jws.put("signature", b64(sig));
		return jws.toJSONString();
	}

	/** A DER ECDSA signature (a SEQUENCE of r and s) as JWS wants it: r and s of size bytes each. */
	public static byte[] rawEcdsa(byte[] der, int size) throws java.io.IOException {
		Asn1 seq = Asn1.parse(der);
		byte[] out = new byte[size * 2];
		for (int x = 0; x < 2; x++) {
			byte[] n = unsigned(new BigInteger(1, seq.child(x).content()), size);
			System.arraycopy(n, n.length - size, out, x * size, size);
		}
		return out;
	}

	/** The external account binding of a new account: the account key's JWK signed with HS256
	 *  under the key id and the HMAC key (base64url) the authority gave. */
	public static JSONObject eab(String kid, String hmac, String url, PublicKey key) throws Exception {
		JSONObject h = new JSONObject();
		h.put("alg", "HS256");
		h.put("kid", kid);
		h.put("url", url);
		String prot = b64(h.toJSONString().getBytes(StandardCharsets.UTF_8));
		String body = b64(sorted(jwk(key)).getBytes(StandardCharsets.UTF_8));
		Mac m = Mac.getInstance("HmacSHA256");
		m.init(new SecretKeySpec(Base64.getUrlDecoder().decode(hmac.trim().replaceAll("=+$", "")), "HmacSHA256"));
		JSONObject jws = new JSONObject();
		jws.put("protected", prot);
		jws.put("payload", body);
		jws.put("signature", b64(m.doFinal((prot + "." + body).getBytes(StandardCharsets.US_ASCII))));
		return jws;
	}

	/** The challenge's token and the thumbprint of the account key (RFC 7638). */
	public static String keyAuthorization(String token, PublicKey key) throws Exception {
		return token + "." + b64(MessageDigest.getInstance("SHA-256").digest(sorted(jwk(key)).getBytes(StandardCharsets.UTF_8)));
	}

	/** The TXT value of a dns-01 record: the SHA-256 of the key authorization. */
	public static String dnsValue(String keyAuthorization) throws Exception {
		return b64(MessageDigest.getInstance("SHA-256").digest(keyAuthorization.getBytes(StandardCharsets.UTF_8)));
	}
}
