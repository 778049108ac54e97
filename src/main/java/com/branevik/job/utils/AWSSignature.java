package com.branevik.job.utils;

import com.branevik.client.Common;
import com.branevik.client.URLConnection;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * AWS Signature Version 4 on a request that is set up and not yet sent.
 */
public class AWSSignature {

	/**
	 * Signs the request: X-Amz-Date (and X-Amz-Security-Token with a session token) and the
	 * Authorization header. An empty region or service is read from the host name; unsigned
	 * signs the body as UNSIGNED-PAYLOAD, which only S3 takes.
	 */
	public static void sign(URLConnection urlc, String access_key, String secret_key, String session_token, String region, String service, byte[] payload, boolean unsigned) throws Exception {
		URL u = urlc.getURL();
		String host = u.getHost() + (u.getPort() < 0 || u.getPort() == u.getDefaultPort() ? "" : ":" + u.getPort());
		if (region == null || region.equals(""))
			region = regionFromHost(u.getHost());
		if (region.equals(""))
			region = "us-east-1";
		if (service == null || service.equals(""))
			service = u.getHost().split("\\.")[0].replaceAll("-.*", "");
		if (u.getHost().indexOf(".s3.") > 0 || u.getHost().startsWith("s3"))
			service = "s3";
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		String amz_date = f.format(new Date());
		String payload_hash = unsigned ? "UNSIGNED-PAYLOAD" : hex(MessageDigest.getInstance("SHA-256").digest(payload == null ? new byte[0] : payload));
		TreeMap<String, String> headers = new TreeMap<String, String>();
		for (Enumeration e = urlc.getRequestProps().keys(); e.hasMoreElements();) {
			String k = e.nextElement().toString();
			if (k.equalsIgnoreCase("content-type") || k.toLowerCase().startsWith("x-amz-"))
				headers.put(k.toLowerCase(), urlc.getRequestProps().getProperty(k));
		}
		headers.put("host", host);
		headers.put("x-amz-date", amz_date);
		urlc.setRequestProperty("X-Amz-Date", amz_date);
		if (service.equals("s3")) {
			headers.put("x-amz-content-sha256", payload_hash);
			urlc.setRequestProperty("x-amz-content-sha256", payload_hash);
		}
		if (session_token != null && !session_token.equals("")) {
			headers.put("x-amz-security-token", session_token);
			urlc.setRequestProperty("X-Amz-Security-Token", session_token);
		}
		String path = u.getPath().equals("") ? "/" : Common.url_decode(u.getPath().replace("+", "%2B"));
		urlc.setRequestProperty("Authorization", authorization(urlc.getRequestMethod(), uriEncode(path, false, !service.equals("s3")), canonicalQuery(u.getQuery()), headers, payload_hash, access_key, secret_key, region, service, amz_date));
	}

	/** The Authorization header value for a canonical request. */
	public static String authorization(String method, String canonical_uri, String query, TreeMap<String, String> headers, String payload_hash, String access_key, String secret_key, String region, String service, String amz_date) throws Exception {
		String canonical_headers = "";
		String signed_headers = "";
		for (Map.Entry<String, String> e : headers.entrySet()) {
			canonical_headers += e.getKey() + ":" + e.getValue().trim().replaceAll("\\s+", " ") + "\n";
			signed_headers += (signed_headers.equals("") ? "" : ";") + e.getKey();
		}
		String canonical = method + "\n" + canonical_uri + "\n" + query + "\n" + canonical_headers + "\n" + signed_headers + "\n" + payload_hash;
		String scope = amz_date.substring(0, 8) + "/" + region + "/" + service + "/aws4_request";
		String to_sign = "AWS4-HMAC-SHA256\n" + amz_date + "\n" + scope + "\n" + hex(MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8)));
		byte[] key = hmac(("AWS4" + secret_key).getBytes(StandardCharsets.UTF_8), amz_date.substring(0, 8));
		key = hmac(hmac(hmac(key, region), service), "aws4_request");
		return "AWS4-HMAC-SHA256 Credential=" + access_key + "/" + scope + ", SignedHeaders=" + signed_headers + ", Signature=" + hex(hmac(key, to_sign));
	}

	/** The region an AWS host name carries (sts.eu-west-1.amazonaws.com, bucket.s3.us-east-2..., s3-eu-west-1...), or "". */
	public static String regionFromHost(String host) {
		String h = host.toLowerCase();
		if (!h.endsWith(".amazonaws.com") && !h.endsWith(".amazonaws.com.cn"))
			return "";
		String[] parts = h.substring(0, h.indexOf(".amazonaws.com")).split("\\.");
		String last = parts[parts.length - 1];
		if (last.startsWith("s3-"))
			return last.substring(3);
		return last.matches("[a-z]{2}(-gov)?-[a-z]+-\\d") ? last : "";
	}

	static String canonicalQuery(String raw) {
		if (raw == null || raw.equals(""))
			return "";
		TreeMap<String, String> m = new TreeMap<String, String>();
		String[] pairs = raw.split("&");
		for (int x = 0; x < pairs.length; x++) {
			int eq = pairs[x].indexOf("=");
			String k = Common.url_decode(eq < 0 ? pairs[x] : pairs[x].substring(0, eq));
			String v = eq < 0 ? "" : Common.url_decode(pairs[x].substring(eq + 1));
			m.put(uriEncode(k, true, false) + "=" + uriEncode(v, true, false), "");
		}
		return String.join("&", m.keySet());
	}

	/** URI encoding as AWS signs it: unreserved characters stay, the rest %XX; twice over for services other than S3. */
	static String uriEncode(String s, boolean slash, boolean twice) {
		StringBuffer sb = new StringBuffer();
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		for (int x = 0; x < b.length; x++) {
			char c = (char) (b[x] & 0xff);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~' || (c == '/' && !slash))
				sb.append(c);
			else
				sb.append('%').append(String.format("%02X", b[x] & 0xff));
		}
		return twice ? uriEncode(sb.toString(), slash, false) : sb.toString();
	}

	static byte[] hmac(byte[] key, String s) throws Exception {
		Mac m = Mac.getInstance("HmacSHA256");
		m.init(new SecretKeySpec(key, "HmacSHA256"));
		return m.doFinal(s.getBytes(StandardCharsets.UTF_8));
	}

	static String hex(byte[] b) {
		return Common.bytesToHex(b).toLowerCase();
	}
}
