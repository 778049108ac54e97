/*
 * Talks the ACME protocol to one authority through the route chosen by open. open builds an
 * instance and calls load, which fills the endpoint fields that every later call reads, so nothing
 * else works on an unloaded client. Each signed call goes through post, which takes a nonce from
 * the shared nonce field and stores the fresh one from every reply. Account URLs returned by
 * account serve as the kid for order, get, refresh, respond, finalizeOrder, download, keyChange
 * and revoke.
 */
package branevik.tls.acme;

import com.branevik.utils.asn1.Asn1;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

public class AcmeClient
{
	public final String directory;
	public String route; // the way requests go, e.g. "direct", "proxy" or "dmz"
	/**
	 * Endpoint URLs from the directory, left as "" when it lacks them; keyChange, revoke and
	 * renewalWindow test for "" before use.
	 */
	String newNonce, newAccount, newOrder, revokeCert, keyChange, renewalInfo;
	public boolean eabRequired = false;
	public String terms = "";
	public Vector<String> profiles = new Vector<String>();
	/**
	 * The Replay-Nonce of the latest reply, handed out once by nonce() and then cleared.
	 */
	String nonce = null;
	/**
	 * Holds method, URL and status of the directory GET and of each POST attempt, retries
	 * included; nonce HEADs and renewal-info GETs are not added.
	 */
	public final Vector<String> log = new Vector<String>(); // every request made

	AcmeClient(String directory, String route)
	{
		this.directory = directory;
		this.route = route;
	}

	/**
	 * An ACME problem document as an exception: status is the HTTP code, type the problem URN,
	 * retry_after the Retry-After seconds (0 when absent) and sub one "value: detail" line per
	 * subproblem.
	 */
	public static class Problem extends Exception
	{
		public String type = "", detail = "";
		public int status;
		public long retry_after = 0;
		public Vector<String> sub = new Vector<String>();
		Problem(int status, String type, String detail)
		{
			super(detail);
			this.status = status;
			this.type = type;
			this.detail = detail;
		}
		/**
		 * Joins the detail and each subproblem with spaces, e.g. detail "Error creating" with sub
		 * "a.example: timeout" gives "Error creating a.example: timeout".
		 */
		public String all()
		{
			String s = detail;
			for(int x = 0; x < sub.size(); x++)
				s += " " + sub.elementAt(x);
			return s;
		}
	}

	/** Open an authority: its directory, reached by the given route or, on "auto", by each route in turn. */
	public static AcmeClient open(String directory, String route) throws Exception
	{
		// A retired directory is refused before any request is made.
		String ended = AcmeSettings.retiredWhy(directory);
		if(ended != null)
			throw new Exception(ended);
		AcmeHttp.checkAcmeUrl(directory, directory);
		Vector<String> routes = new Vector<String>();
		// An explicit route is tried alone; null, "" or "auto" tries direct, then proxy when one
		// is set, then dmz when one is linked.
		if(route != null && (!route.equals("")) && (!route.equals("auto")))
			routes.addElement(route);
		else
		{
			routes.addElement("direct");
			if(AcmeHttp.proxy() != null)
				routes.addElement("proxy");
			if(AcmeHttp.dmzLinked())
				routes.addElement("dmz");
		}

		// The first route whose load succeeds is returned; if all fail, the last error's message
		// is reported.
		Exception last = null;
		for(int x = 0; x < routes.size(); x++)
		{
			AcmeClient c = new AcmeClient(directory, routes.elementAt(x));
			try
			{
				c.load();
				return c;
			}
			catch(Exception e)
			{
				last = e;
			}
		}
		throw new Exception("The authority's directory (" + directory + ") could not be reached" + (routes.size() > 1 ? " directly, through a proxy or through a DMZ" : " (" + route + ")") + ": " + (last == null ? "no route" : last.getMessage()));
	}

	void load() throws Exception
	{
		AcmeHttp.Resp r = AcmeHttp.acme(directory, route, "GET", directory, null, null, "application/json");
		log.addElement("GET " + directory + " " + r.code);
		if(r.code != 200)
			throw new Exception("HTTP " + r.code + " for the directory");
		JSONObject d = json(r);
		newNonce = str(d, "newNonce");
		newAccount = str(d, "newAccount");
		newOrder = str(d, "newOrder");
		revokeCert = str(d, "revokeCert");
		keyChange = str(d, "keyChange");
		renewalInfo = str(d, "renewalInfo");
		// Only these three endpoints are required; the rest may stay "".
		if(newNonce.equals("") || newAccount.equals("") || newOrder.equals(""))
			throw new Exception("That is not an ACME directory (no newNonce, newAccount or newOrder).");
		Object meta = d.get("meta");
		if(meta instanceof JSONObject)
		{
			// True only when the JSON value is the boolean true, not a string.
			eabRequired = Boolean.TRUE.equals(((JSONObject)meta).get("externalAccountRequired"));
			terms = str((JSONObject)meta, "termsOfService");
			// The profile names are the keys of the meta.profiles object.
			Object p = ((JSONObject)meta).get("profiles");
			if(p instanceof JSONObject)
				for(Object k : ((JSONObject)p).keySet())
					profiles.addElement(k.toString());
		}
	}

	/**
	 * A missing key or null object yields "", so callers compare with equals("") rather than null.
	 */
	static String str(JSONObject o, String k)
	{
		Object v = o == null ? null : o.get(k);
		return v == null ? "" : v.toString();
	}

	/**
	 * Anything that does not parse to a JSON object becomes an empty object, so lookups on it give
	 * "".
	 */
	static JSONObject json(AcmeHttp.Resp r)
	{
		Object o = JSONValue.parse(r.text());
		return o instanceof JSONObject ? (JSONObject)o : new JSONObject();
	}

	/**
	 * A cached nonce is cleared as it is handed out so it is never sent twice; with none cached, a
	 * HEAD to newNonce fetches one.
	 */
	String nonce() throws Exception
	{
		if(nonce != null)
		{
			String n = nonce;
			nonce = null;
			return n;
		}
		AcmeHttp.Resp r = AcmeHttp.acme(directory, route, "HEAD", newNonce, null, null, null);
		String n = r.header("Replay-Nonce");
		if(n == null || n.equals(""))
			throw new Exception("The authority gave no nonce (HTTP " + r.code + ").");
		return n;
	}

	/** One signed POST: nonce bookkeeping, badNonce retries, problem documents as exceptions. */
	public AcmeHttp.Resp post(String url, KeyPair key, String kid, String payload, String accept) throws Exception
	{
		Problem last = null;
		// Four attempts at most; each builds a new header so a retry carries a fresh nonce.
		for(int attempt = 0; attempt < 4; attempt++)
		{
			JSONObject h = new JSONObject();
			h.put("nonce", nonce());
			h.put("url", url);
			// Without a kid the public key itself goes in the header, as account creation needs;
			// otherwise the account URL identifies the signer.
			if(kid == null || kid.equals(""))
				h.put("jwk", AcmeJws.jwk(key.getPublic()));
			else
				h.put("kid", kid);

			String body = AcmeJws.sign(h, payload, key.getPrivate());
			AcmeHttp.Resp r = AcmeHttp.acme(directory, route, "POST", url, body.getBytes(StandardCharsets.UTF_8), "application/jose+json", accept == null ? "application/json" : accept);
			log.addElement("POST " + url + " " + r.code);
			// The nonce is kept from error replies too, so a badNonce retry and the next call use
			// it.
			if(r.header("Replay-Nonce") != null)
				nonce = r.header("Replay-Nonce");

			if(r.code >= 200 && r.code < 300)
				return r;

			Problem p = problem(r);
			// badNonce is retried on attempts 0 to 2; a fourth badNonce is thrown.
			if(p.type.endsWith(":badNonce") && attempt < 3)
			{
				last = p; // a stale nonce: try again with the fresh one
				continue;
			}
			// 503, or 429 with a Retry-After of at most 30 seconds: wait and try again, at most twice
			if((r.code == 503 || (r.code == 429 && p.retry_after > 0 && p.retry_after <= 30)) && attempt < 2)
			{
				// The wait is clamped to 2..30 seconds: a 503 with no Retry-After waits 2 s, a 429
				// with Retry-After 10 waits 10 s. Only attempts 0 and 1 wait.
				long wait = Math.min(30, Math.max(2, p.retry_after));
				Thread.sleep(wait * 1000L);
				last = p;
				continue;
			}
			throw p;
		}
		throw last == null ? new Exception("The authority did not answer.") : last;
	}

	static Problem problem(AcmeHttp.Resp r)
	{
		JSONObject j = json(r);
		// With no detail in the body, the message falls back to "HTTP <code> <body text>".
		Problem p = new Problem(r.code, str(j, "type"), str(j, "detail").equals("") ? ("HTTP " + r.code + " " + r.text()) : str(j, "detail"));
		Object sub = j.get("subproblems");
		if(sub instanceof JSONArray)
			for(Object s : (JSONArray)sub)
			{
				if(!(s instanceof JSONObject))
					continue;
				Object id = ((JSONObject)s).get("identifier");
				String who = id instanceof JSONObject ? str((JSONObject)id, "value") + ": " : "";
				p.sub.addElement(who + str((JSONObject)s, "detail"));
			}
		// Only a whole number of seconds is read; any other Retry-After form leaves retry_after at
		// 0.
		try
		{
			if(r.header("Retry-After") != null)
				p.retry_after = Long.parseLong(r.header("Retry-After").trim());
		}
		catch(Exception e)
		{
		}
		return p;
	}

	/**
	 * Terms are always agreed. Contact is added only for a non-blank email. EAB is sent only when
	 * both key id and HMAC are given; if the directory requires EAB and they are missing, this
	 * throws before any request. Returns the account URL from Location.
	 */
	public String account(KeyPair key, String email, String eab_kid, String eab_hmac) throws Exception
	{
		JSONObject claim = new JSONObject();
		claim.put("termsOfServiceAgreed", Boolean.TRUE);
		if(email != null && (!email.trim().equals("")))
		{
			JSONArray c = new JSONArray();
			c.add("mailto:" + email.trim());
			claim.put("contact", c);
		}
		if(eab_kid != null && (!eab_kid.equals("")) && eab_hmac != null && (!eab_hmac.equals("")))
			claim.put("externalAccountBinding", AcmeJws.eab(eab_kid, eab_hmac, newAccount, key.getPublic()));
		else if(eabRequired)
			throw new Problem(400, "urn:ietf:params:acme:error:externalAccountRequired", "This authority asks for an external account binding (EAB): its key id and HMAC key, from your account with them.");

		// A null kid makes post sign with the embedded key.
		AcmeHttp.Resp r = post(newAccount, key, null, AcmeJws.sorted(claim), null);
		String loc = r.header("Location");
		if(loc == null || loc.equals(""))
			throw new Exception("The authority made the account but did not say its address.");
		return loc;
	}

	public static class Order
	{
		public String url;
		public JSONObject json;
		public String status()
		{
			return str(json, "status");
		}
		public Vector<String> authorizations()
		{
			Vector<String> v = new Vector<String>();
			Object a = json.get("authorizations");
			if(a instanceof JSONArray)
				for(Object o : (JSONArray)a)
					v.addElement(o.toString());
			return v;
		}
	}

	public Order order(KeyPair key, String kid, String[] names, String profile) throws Exception
	{
		JSONArray ids = new JSONArray();
		for(int x = 0; x < names.length; x++)
		{
			JSONObject id = new JSONObject();
			boolean ip = names[x].matches("[0-9]+(\\.[0-9]+){3}") || names[x].indexOf(':') >= 0;
			id.put("type", ip ? "ip" : "dns");
			id.put("value", names[x]);
			ids.add(id);
		}
		JSONObject claim = new JSONObject();
		claim.put("identifiers", ids);
		if(profile != null && (!profile.trim().equals("")))
			claim.put("profile", profile.trim());
		AcmeHttp.Resp r = post(newOrder, key, kid, AcmeJws.sorted(claim), null);
		Order o = new Order();
		// The order URL that refresh later fetches.
		o.url = r.header("Location");
		o.json = json(r);
		return o;
	}

	/** POST-as-GET. */
	public JSONObject get(KeyPair key, String kid, String url) throws Exception
	{
		// An empty payload makes this a POST-as-GET.
		return json(post(url, key, kid, "", null));
	}

	public Order refresh(KeyPair key, String kid, Order o) throws Exception
	{
		o.json = get(key, kid, o.url);
		return o;
	}

	public JSONObject respond(KeyPair key, String kid, String challenge_url) throws Exception
	{
		// The "{}" payload asks the authority to start validating the challenge.
		return json(post(challenge_url, key, kid, "{}", null));
	}

	public Order finalizeOrder(KeyPair key, String kid, Order o, byte[] csr) throws Exception
	{
		JSONObject claim = new JSONObject();
		claim.put("csr", AcmeJws.b64(csr));
		// Posts to the order's finalize URL; the reply replaces the order's JSON.
		o.json = json(post(str(o.json, "finalize"), key, kid, AcmeJws.sorted(claim), null));
		return o;
	}

	/** The chain, leaf first; the alternates list is filled when asked (rel="alternate" links). */
	public X509Certificate[] download(KeyPair key, String kid, String url, Vector<String> alternates) throws Exception
	{
		// Asks for the PEM chain rather than JSON.
		AcmeHttp.Resp r = post(url, key, kid, "", "application/pem-certificate-chain");
		if(alternates != null)
			for(int x = 0; x < r.links.size(); x++)
			{
				String l = r.links.elementAt(x);
				// A Link such as </cert/1/alt>;rel="alternate" yields "/cert/1/alt".
				if(l.indexOf("rel=\"alternate\"") >= 0 && l.indexOf('<') >= 0)
					alternates.addElement(l.substring(l.indexOf('<') + 1, l.indexOf('>')));
			}
		// Certificates come out in the order the PEM lists them.
		java.util.Collection<? extends java.security.cert.Certificate> c = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(r.body));
		X509Certificate[] out = new X509Certificate[c.size()];
		int i = 0;
		for(java.security.cert.Certificate x : c)
			out[i++] = (X509Certificate)x;
		if(out.length == 0)
			throw new Exception("The authority's answer held no certificate.");
		return out;
	}

	// rollover: the new key signs the request, the old key signs the whole wrapped message
	public void keyChange(KeyPair oldKey, KeyPair newKey, String kid) throws Exception
	{
		if(keyChange.equals(""))
			throw new Exception("This authority does not offer a key change.");
		// The inner JWS names the account and the old key and is signed by the new key, with no
		// nonce in its header. Its whole string is then the payload of an outer post signed by the
		// old key under the kid.
		JSONObject inner = new JSONObject();
		inner.put("account", kid);
		inner.put("oldKey", AcmeJws.jwk(oldKey.getPublic()));
		JSONObject h = new JSONObject();
		h.put("url", keyChange);
		h.put("jwk", AcmeJws.jwk(newKey.getPublic())); // signed with the new key
		String signed = AcmeJws.sign(h, AcmeJws.sorted(inner), newKey.getPrivate());
		post(keyChange, oldKey, kid, signed, null);
	}

	public void revoke(KeyPair key, String kid, X509Certificate cert, int reason) throws Exception
	{
		if(revokeCert.equals(""))
			throw new Exception("This authority does not offer revocation.");
		JSONObject claim = new JSONObject();
		claim.put("certificate", AcmeJws.b64(cert.getEncoded()));
		claim.put("reason", Long.valueOf(reason));
		post(revokeCert, key, kid, AcmeJws.sorted(claim), null);
	}

	/** The renewal window the authority suggests for a certificate ({start,end} epoch-ms), or null
	 *  when none. */
	public long[] renewalWindow(X509Certificate cert)
	{
		try
		{
			if(renewalInfo.equals(""))
				return null;
			// The authority key identifier extension; its value is wrapped in an OCTET STRING, so
			// it is parsed twice, and the context-0 child is the keyIdentifier.
			byte[] ext = cert.getExtensionValue("2.5.29.35");
			if(ext == null)
				return null;
			Asn1 aki = Asn1.parse(Asn1.parse(ext).octets()); // AuthorityKeyIdentifier
			byte[] kid = null;
			for(int x = 0; x < aki.count(); x++)
				if(aki.child(x).isContext(0))
					kid = aki.child(x).content();
			if(kid == null)
				return null;
			// The renewal-info id is base64url of the key identifier, a dot, then base64url of the
			// serial's two's-complement bytes, which include a leading zero byte when the top bit
			// is set.
			String id = AcmeJws.b64(kid) + "." + AcmeJws.b64(cert.getSerialNumber().toByteArray());
			// An unsigned GET, not added to log.
			AcmeHttp.Resp r = AcmeHttp.acme(directory, route, "GET", renewalInfo + (renewalInfo.endsWith("/") ? "" : "/") + id, null, null, "application/json");
			if(r.code != 200)
				return null;
			Object w = json(r).get("suggestedWindow");
			if(!(w instanceof JSONObject))
				return null;
			// start and end must be ISO-8601 instants; a parse failure reaches the catch and gives
			// null.
			return new long[]{java.time.Instant.parse(str((JSONObject)w, "start")).toEpochMilli(), java.time.Instant.parse(str((JSONObject)w, "end")).toEpochMilli()};
		}
		catch(Exception e)
		{
			return null;
		}
	}
}
