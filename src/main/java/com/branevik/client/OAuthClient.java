package com.branevik.client;

import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * An OAuth connection profile: oauth://client_id:client_secret@host:port/path names the
 * authorization server's token endpoint (https on port 443, the default, else http). Its stat gives an access
 * token (access_token, token_type, expires_in), taken with the client credentials grant, or with
 * the refresh_token grant when oauth_refresh_token (stored encrypted) is set; oauth_scope is sent
 * when given. Tokens are kept until a minute before they lapse.
 */
public class OAuthClient extends GenericClient {
	static final Properties tokens = new Properties();

	public OAuthClient(String url, String header, Vector log) {
		super(header, log);
		this.url = url;
		config.put("protocol", "OAUTH");
	}

	/** The client of an OAuth connection profile ({connect_start}name{connect_end}, or its name); null when the profile is not an OAuth one. */
	public static GenericClient getClient(String profile) throws Exception {
		String ref = VRL.vrlDecode(profile.trim());
		VRL vrl = new VRL(ref.startsWith("{connect_start}") ? ref : "{connect_start}" + ref + "{connect_end}");
		if (!vrl.getProtocol().equalsIgnoreCase("oauth"))
			return null;
		OAuthClient c = new OAuthClient(vrl.toString(), "OAuth", null);
		c.setConfigObj(vrl.getConfig());
		c.login(vrl.getUsername(), vrl.getPassword(), "");
		return c;
	}

	String endpoint() {
		VRL vrl = new VRL(url);
		int port = vrl.getPort() <= 0 ? 443 : vrl.getPort();
		return (port == 443 ? "https" : "http") + "://" + vrl.getHost() + ":" + port + vrl.getPath();
	}

	/** The access token of the profile, fetched when none is kept. */
	public Properties stat(String path) throws Exception {
		String key = url + "|" + config.getProperty("oauth_scope", "") + "|" + config.getProperty("username", "");
		Properties kept = (Properties) tokens.get(key);
		if (kept != null && System.currentTimeMillis() < Long.parseLong(kept.getProperty("usable_until", "0")))
			return (Properties) kept.clone();
		String body = "client_id=" + Common.url_encode(config.getProperty("username", "")) + "&client_secret=" + Common.url_encode(config.getProperty("password", ""));
		String refresh = config.getProperty("oauth_refresh_token", "");
		if (!refresh.equals(""))
			body += "&grant_type=refresh_token&refresh_token=" + Common.url_encode(Common.encryptDecrypt(refresh, false));
		else
			body += "&grant_type=client_credentials";
		if (!config.getProperty("oauth_scope", "").trim().equals(""))
			body += "&scope=" + Common.url_encode(config.getProperty("oauth_scope", "").trim());
		URLConnection urlc = URLConnection.openConnection(new VRL(endpoint()), config);
		try {
			urlc.setRequestMethod("POST");
			urlc.setDoOutput(true);
			urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlc.setRequestProperty("Accept", "application/json");
			byte[] b = body.getBytes("UTF8");
			urlc.setLength(b.length);
			OutputStream out = urlc.getOutputStream();
			out.write(b);
			out.close();
			int code = urlc.getResponseCode();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			InputStream in = urlc.getInputStream();
			if (in != null)
				Common.copyStreams(in, answer, true, false);
			String text = answer.toString("UTF8");
			if (code != 200)
				throw new Exception("OAuth: the token endpoint " + new VRL(endpoint()).safe() + " answered " + code + ": " + Common.maskedRefusal(text, config.getProperty("password", ""), 512));
			JSONObject o = (JSONObject) JSONValue.parse(text);
			Properties p = new Properties();
			String[] keys = { "access_token", "token_type", "expires_in", "scope" };
			for (int x = 0; x < keys.length; x++)
				if (o.get(keys[x]) != null)
					p.put(keys[x], "" + o.get(keys[x]));
			long expires = Long.parseLong(p.getProperty("expires_in", "0"));
			p.put("usable_until", "" + (System.currentTimeMillis() + Math.max(0, expires - 60) * 1000));
			tokens.put(key, p);
			log("OAuth: a token from " + new VRL(endpoint()).safe());
			return (Properties) p.clone();
		} finally {
			urlc.disconnect();
		}
	}
}
