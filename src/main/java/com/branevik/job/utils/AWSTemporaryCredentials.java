package com.branevik.job.utils;

import com.branevik.client.Common;
import com.branevik.client.URLConnection;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Temporary AWS credentials from STS for a role: with a user's keys (AssumeRole) or with an
 * OpenID Connect token (AssumeRoleWithWebIdentity). The answer holds AccessKeyId,
 * SecretAccessKey, SessionToken and Expiration. STS is reached at sts.&lt;region&gt;.amazonaws.com,
 * or at crushmft.aws.sts_url when that is set.
 */
public class AWSTemporaryCredentials {

	public static Properties assumeRole(String region, String role_arn, String access_key, String secret_key, String session_name, Properties config) throws Exception {
		return call(region, "Action=AssumeRole&Version=2011-06-15&RoleArn=" + Common.url_encode(role_arn) + "&RoleSessionName=" + Common.url_encode(session_name) + "&DurationSeconds=3600", access_key, secret_key, config);
	}

	public static Properties assumeRoleWithWebIdentity(String region, String role_arn, String token, String session_name, Properties config) throws Exception {
		return call(region, "Action=AssumeRoleWithWebIdentity&Version=2011-06-15&RoleArn=" + Common.url_encode(role_arn) + "&RoleSessionName=" + Common.url_encode(session_name) + "&DurationSeconds=3600&WebIdentityToken=" + Common.url_encode(token), null, null, config);
	}

	static Properties call(String region, String form, String access_key, String secret_key, Properties config) throws Exception {
		if (region == null || region.equals(""))
			region = "us-east-1";
		URLConnection urlc = URLConnection.openRemote(System.getProperty("crushmft.aws.sts_url", "https://sts." + region + ".amazonaws.com/"), config);
		byte[] body = form.getBytes(StandardCharsets.UTF_8);
		urlc.setRequestMethod("POST");
		urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		urlc.setDoOutput(true);
		urlc.setLength(body.length);
		// AssumeRoleWithWebIdentity is not signed: the token is the proof.
		if (access_key != null)
			AWSSignature.sign(urlc, access_key, secret_key, "", region, "sts", body, false);
		int code;
		String xml;
		try {
			OutputStream out = urlc.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			code = urlc.getResponseCode();
			xml = Common.consumeResponse(urlc.getInputStream());
		} finally {
			urlc.disconnect();
		}
		if (code != 200)
			throw new Exception("Error AWS: " + (tag(xml, "Message").equals("") ? "STS answered " + code : tag(xml, "Code") + ": " + tag(xml, "Message")));
		Properties p = new Properties();
		String[] keys = { "AccessKeyId", "SecretAccessKey", "SessionToken", "Expiration" };
		for (int x = 0; x < keys.length; x++)
			p.put(keys[x], tag(xml, keys[x]));
		if (p.getProperty("AccessKeyId").equals(""))
			throw new Exception("Error AWS: STS gave no credentials.");
		return p;
	}

	/** The text of the first element of that name, XML entities read. */
	static String tag(String xml, String name) {
		int s = xml.indexOf("<" + name + ">");
		int e = s < 0 ? -1 : xml.indexOf("</" + name + ">", s);
		if (e < 0)
			return "";
		return xml.substring(s + name.length() + 2, e).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}
}
