package com.branevik.client;

import com.branevik.utils.json.JSONValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The client for s3:// urls: s3://ACCESS_KEY:SECRET@host/bucket/folder/. Requests are signed with
 * AWS Signature Version 4. A host on port 443 is reached over https, any other port over http;
 * buckets are in the path (path style) unless the host is Amazon's and s3_bucket_in_path is not
 * set. Uploads go up in one PUT, or as a multipart upload once they pass part_size. With no access
 * key the instance's role credentials are taken from the metadata service.
 */
public class S3Client extends GenericClient {
	/** The settings that say whose S3 connection it is. */
	static final String[] identity_keys = { "s3_assume_role_arn", "s3_roles_with_webidentity_arn", "s3_rolesanywhere_role_arn", "s3_rolesanywhere_profile_arn", "s3_rolesanywhere_trust_anchor_arn", "s3_rolesanywhere_private_cert", "oauth_profile" };
	static final String EMPTY_SHA256 = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";
	int part_size = 5 * 1024 * 1024;
	String access_key = "";
	String secret_key = "";
	String session_token = "";
	String region = "us-east-1";
	long ec2_expires = 0;

	public S3Client(String url, String header, Vector log) {
		super(header, log);
		this.url = url;
		config.put("protocol", "S3");
	}

	/** A SHA-256 hex key over the identity settings of a client. */
	public static String connectionKey(GenericClient client) {
		return identityKey(identity_keys, client);
	}

	/** The identity settings found in the given properties, plain and with the config_ prefix. */
	public static Properties identitySettings(Properties settings) {
		return identitySettings(identity_keys, settings);
	}

	// ---- credentials ----

	/** The metadata service's address: a setting, so that no run calls the fixed one unless it is the machine's. */
	static String metadata() {
		return System.getProperty("crushmft.ec2_metadata_url", "http://169.254.169.254/");
	}

	String metadataGet(String path, String token) throws IOException {
		URLConnection urlc = URLConnection.openRemote(metadata() + path, URLConnection.requestConfig(config));
		urlc.setReadTimeout(5000);
		if (token != null)
			urlc.setRequestProperty("X-aws-ec2-metadata-token", token);
		int code = urlc.getResponseCode();
		String text = URLConnection.consumeResponse(urlc.getInputStream());
		if (code != 200)
			throw new IOException("The metadata service answered HTTP " + code + " for " + path);
		return text.trim();
	}

	String metadataToken() throws IOException {
		URLConnection urlc = URLConnection.openRemote(metadata() + "latest/api/token", URLConnection.requestConfig(config));
		urlc.setRequestMethod("PUT");
		urlc.setReadTimeout(5000);
		urlc.setRequestProperty("X-aws-ec2-metadata-token-ttl-seconds", "21600");
		return urlc.getResponseCode() == 200 ? URLConnection.consumeResponse(urlc.getInputStream()).trim() : null;
	}

	/**
	 * The temporary credentials of the instance's role (profile "lookup": the one role the
	 * instance has): Code, AccessKeyId, SecretAccessKey, Token, Expiration.
	 */
	public Properties getEC2Credentials(String profile) throws Exception {
		String token = metadataToken();
		String role = profile;
		if (profile == null || profile.equals("") || profile.equals("lookup"))
			role = metadataGet("latest/meta-data/iam/security-credentials/", token).split("\n")[0].trim();
		Map m = (Map) JSONValue.parse(metadataGet("latest/meta-data/iam/security-credentials/" + role, token));
		Properties p = new Properties();
		for (Iterator i = m.keySet().iterator(); i.hasNext();) {
			Object k = i.next();
			if (m.get(k) != null)
				p.put(k.toString(), m.get(k).toString());
		}
		return p;
	}

	/** The region of the instance this runs on. */
	public String getEC2Region() throws Exception {
		return metadataGet("latest/meta-data/placement/region", metadataToken());
	}

	public String login2(String username, String password, String clientid) throws Exception {
		access_key = username;
		secret_key = password;
		ec2_expires = 0;
		if (access_key.equals(""))
			ec2Credentials();
		String host = new VRL(url).getHost();
		if (host.matches("s3[.-]([a-z0-9-]+)\\.amazonaws\\.com"))
			region = host.substring(3, host.indexOf(".amazonaws.com"));
		region = config.getProperty("s3_region", region);
		int code = request("GET", "/", "", null, null, null).getResponseCode();
		if (code == 401 || code == 403)
			throw new IOException("S3 login refused: HTTP " + code);
		log("Logged in:" + host);
		return "Success";
	}

	private void ec2Credentials() throws Exception {
		Properties c = getEC2Credentials("lookup");
		access_key = c.getProperty("AccessKeyId", "");
		secret_key = c.getProperty("SecretAccessKey", "");
		session_token = c.getProperty("Token", "");
		String expiration = c.getProperty("Expiration", "");
		ec2_expires = expiration.equals("") ? 0 : iso(expiration).getTime();
	}

	// ---- requests ----

	boolean pathStyle() {
		return config.getProperty("s3_bucket_in_path", "false").equals("true") || !new VRL(url).getHost().endsWith("amazonaws.com");
	}

	/** A signed request: path is /bucket/key..., query is already in canonical order. */
	URLConnection request(String method, String path, String query, byte[] body, Properties headers, String range) throws Exception {
		if (ec2_expires > 0 && System.currentTimeMillis() >= ec2_expires)
			ec2Credentials();
		VRL vrl = new VRL(url);
		String bucket = path.length() > 1 ? path.substring(1, path.indexOf("/", 1) < 0 ? path.length() : path.indexOf("/", 1)) : "";
		String host = vrl.getHost() + (vrl.getPort() == 443 || vrl.getPort() == 80 ? "" : ":" + vrl.getPort());
		String uri = path;
		if (!pathStyle() && !bucket.equals("")) {
			host = bucket + "." + host;
			uri = path.substring(bucket.length() + 1);
			if (uri.equals(""))
				uri = "/";
		}
		String canonical_uri = encode(uri, true);
		String scheme = vrl.getPort() == 443 ? "https" : "http";
		URLConnection urlc = URLConnection.openConnection(new VRL(scheme + "://" + host + canonical_uri + (query.equals("") ? "" : "?" + query)), URLConnection.requestConfig(config));
		urlc.setRequestMethod(method);
		String hash = body == null ? EMPTY_SHA256 : hex(MessageDigest.getInstance("SHA-256").digest(body));
		TreeMap<String, String> signed = new TreeMap<String, String>();
		signed.put("host", host);
		signed.put("x-amz-content-sha256", hash);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		signed.put("x-amz-date", sdf.format(new Date()));
		if (!session_token.equals(""))
			signed.put("x-amz-security-token", session_token);
		if (range != null)
			signed.put("range", range);
		if (headers != null)
			for (Iterator i = headers.keySet().iterator(); i.hasNext();) {
				String k = i.next().toString();
				signed.put(k.toLowerCase(), headers.getProperty(k));
			}
		String authorization = sign(method, canonical_uri, query, signed, hash, access_key, secret_key, region, signed.get("x-amz-date"));
		for (Map.Entry<String, String> e : signed.entrySet())
			if (!e.getKey().equals("host"))
				urlc.setRequestProperty(e.getKey(), e.getValue());
		urlc.setRequestProperty("Authorization", authorization);
		if (body != null) {
			urlc.setDoOutput(true);
			urlc.setRequestProperty("Content-Type", "application/octet-stream");
			urlc.setLength(body.length);
			OutputStream o = urlc.getOutputStream();
			o.write(body);
			o.close();
		}
		return urlc;
	}

	/** The Authorization header of AWS Signature Version 4 for S3. */
	static String sign(String method, String canonical_uri, String query, TreeMap<String, String> headers, String payload_hash, String access_key, String secret_key, String region, String amz_date) throws Exception {
		String canonical_headers = "";
		String signed_headers = "";
		for (Map.Entry<String, String> e : headers.entrySet()) {
			canonical_headers += e.getKey() + ":" + e.getValue().trim() + "\n";
			signed_headers += (signed_headers.equals("") ? "" : ";") + e.getKey();
		}
		String canonical = method + "\n" + canonical_uri + "\n" + query + "\n" + canonical_headers + "\n" + signed_headers + "\n" + payload_hash;
		String scope = amz_date.substring(0, 8) + "/" + region + "/s3/aws4_request";
		String to_sign = "AWS4-HMAC-SHA256\n" + amz_date + "\n" + scope + "\n" + hex(MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8)));
		byte[] key = hmac(("AWS4" + secret_key).getBytes(StandardCharsets.UTF_8), amz_date.substring(0, 8));
		key = hmac(hmac(hmac(key, region), "s3"), "aws4_request");
		return "AWS4-HMAC-SHA256 Credential=" + access_key + "/" + scope + ", SignedHeaders=" + signed_headers + ", Signature=" + hex(hmac(key, to_sign));
	}

	static byte[] hmac(byte[] key, String s) throws Exception {
		Mac m = Mac.getInstance("HmacSHA256");
		m.init(new SecretKeySpec(key, "HmacSHA256"));
		return m.doFinal(s.getBytes(StandardCharsets.UTF_8));
	}

	static String hex(byte[] b) {
		return Common.bytesToHex(b).toLowerCase();
	}

	/** URI encoding as AWS signs it: unreserved characters stay, the rest is %XX in upper case. */
	static String encode(String s, boolean keep_slash) {
		StringBuffer sb = new StringBuffer();
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		for (int x = 0; x < b.length; x++) {
			char c = (char) (b[x] & 255);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~' || (c == '/' && keep_slash))
				sb.append(c);
			else
				sb.append("%").append(String.format("%02X", b[x] & 255));
		}
		return sb.toString();
	}

	String check(URLConnection urlc, String what) throws Exception {
		int code = urlc.getResponseCode();
		String text = URLConnection.consumeResponse(urlc.getInputStream());
		if (code >= 300)
			throw new IOException(what + " failed: HTTP " + code + " " + text.trim());
		return text;
	}

	static Document xml(String text) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	static String text(Element e, String name) {
		NodeList n = e.getElementsByTagName(name);
		return n.getLength() == 0 ? "" : n.item(0).getTextContent();
	}

	// ---- files ----

	Properties item(String dir, String name, boolean d, long size, Date modified) {
		Properties p = new Properties();
		p.put("name", name);
		p.put("type", d ? "DIR" : "FILE");
		p.put("size", "" + size);
		p.put("permissions", d ? "drwxrwxrwx" : "-rwxrwxrwx");
		p.put("link", "false");
		p.put("num_items", "1");
		p.put("owner", "user");
		p.put("group", "group");
		p.put("protocol", "s3");
		p.put("root_dir", dir);
		p.put("url", Common.getBaseUrl(url) + (dir + name).substring(1) + (d ? "/" : ""));
		setFileDateInfo(p, modified);
		return p;
	}

	static Date iso(String s) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			return sdf.parse(s);
		} catch (Exception e) {
			return new Date(0);
		}
	}

	// "/bucket/a/b" gives { "bucket", "a/b" }.
	static String[] split(String path) {
		String p = path.startsWith("/") ? path.substring(1) : path;
		int slash = p.indexOf("/");
		return slash < 0 ? new String[] { p, "" } : new String[] { p.substring(0, slash), p.substring(slash + 1) };
	}

	public Vector list(String path, Vector list) throws Exception {
		if (list == null)
			list = new Vector();
		String dir = path.endsWith("/") ? path : path + "/";
		String[] bk = split(dir);
		if (bk[0].equals("")) {
			Document d = xml(check(request("GET", "/", "", null, null, null), "List of buckets"));
			NodeList b = d.getElementsByTagName("Bucket");
			for (int x = 0; x < b.getLength(); x++)
				list.addElement(item("/", text((Element) b.item(x), "Name"), true, 0, iso(text((Element) b.item(x), "CreationDate"))));
			return list;
		}
		String token = "";
		while (true) {
			String query = (token.equals("") ? "" : "continuation-token=" + encode(token, false) + "&") + "delimiter=%2F&list-type=2&prefix=" + encode(bk[1], false);
			Document d = xml(check(request("GET", "/" + bk[0], query, null, null, null), "List of " + dir));
			NodeList c = d.getElementsByTagName("Contents");
			for (int x = 0; x < c.getLength(); x++) {
				Element e = (Element) c.item(x);
				String key = text(e, "Key");
				if (!key.equals(bk[1]) && key.startsWith(bk[1]) && key.substring(bk[1].length()).indexOf("/") < 0)
					list.addElement(item(dir, key.substring(bk[1].length()), false, Long.parseLong(text(e, "Size")), iso(text(e, "LastModified"))));
			}
			NodeList p = d.getElementsByTagName("CommonPrefixes");
			for (int x = 0; x < p.getLength(); x++) {
				String key = text((Element) p.item(x), "Prefix");
				list.addElement(item(dir, key.substring(bk[1].length(), key.length() - 1), true, 0, new Date()));
			}
			token = text(d.getDocumentElement(), "NextContinuationToken");
			if (!text(d.getDocumentElement(), "IsTruncated").equals("true") || token.equals(""))
				break;
		}
		return list;
	}

	public Properties stat(String path) throws Exception {
		String[] bk = split(path);
		String name = Common.last(path);
		if (name.endsWith("/"))
			name = name.substring(0, name.length() - 1);
		if (bk[0].equals(""))
			return item("/", "/", true, 0, new Date());
		if (bk[1].equals("")) {
			int code = request("HEAD", "/" + bk[0], "", null, null, null).getResponseCode();
			return code == 200 ? item("/", bk[0], true, 0, new Date()) : null;
		}
		if (!path.endsWith("/")) {
			URLConnection urlc = request("HEAD", path, "", null, null, null);
			if (urlc.getResponseCode() == 200) {
				SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
				Date modified = new Date(0);
				try {
					modified = sdf.parse(urlc.getHeaderField("Last-Modified"));
				} catch (Exception e) {
				}
				return item(Common.all_but_last(path), name, false, Long.parseLong(urlc.getHeaderField("Content-Length")), modified);
			}
		}
		String prefix = bk[1].endsWith("/") ? bk[1] : bk[1] + "/";
		Document d = xml(check(request("GET", "/" + bk[0], "list-type=2&max-keys=1&prefix=" + encode(prefix, false), null, null, null), "Stat of " + path));
		if (d.getElementsByTagName("Contents").getLength() == 0)
			return null;
		return item(Common.all_but_last(path), name, true, 0, new Date());
	}

	protected InputStream download3(String path, long startPos, long endPos, boolean binary) throws Exception {
		String range = startPos > 0 || endPos > 0 ? "bytes=" + (startPos > 0 ? startPos : 0) + "-" + (endPos > 0 ? "" + (endPos - 1) : "") : null;
		URLConnection urlc = request("GET", path, "", null, null, range);
		int code = urlc.getResponseCode();
		if (code == 404) {
			URLConnection.consumeResponse(urlc.getInputStream());
			throw new FileNotFoundException("Item not found:" + path);
		}
		if (code >= 300)
			check(urlc, "Download of " + path);
		return urlc.getInputStream();
	}

	protected OutputStream upload3(final String path, long startPos, boolean truncate, boolean binary) throws Exception {
		if (startPos > 0)
			throw new IOException("S3 takes whole objects only: " + path);
		return new OutputStream() {
			ByteArrayOutputStream part = new ByteArrayOutputStream();
			String upload_id = null;
			Vector etags = new Vector();
			boolean closed = false;

			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				part.write(b, off, len);
				if (part.size() >= part_size)
					sendPart();
			}

			void sendPart() throws IOException {
				try {
					if (upload_id == null) {
						Document d = xml(check(request("POST", path, "uploads=", null, storage(), null), "Upload of " + path));
						upload_id = text(d.getDocumentElement(), "UploadId");
					}
					URLConnection urlc = request("PUT", path, "partNumber=" + (etags.size() + 1) + "&uploadId=" + encode(upload_id, false), part.toByteArray(), null, null);
					check(urlc, "Upload of " + path);
					etags.addElement(urlc.getHeaderField("ETag"));
					part.reset();
				} catch (IOException e) {
					throw e;
				} catch (Exception e) {
					throw new IOException(e.toString(), e);
				}
			}

			public void close() throws IOException {
				if (closed)
					return;
				closed = true;
				try {
					if (upload_id == null) {
						check(request("PUT", path, "", part.toByteArray(), storage(), null), "Upload of " + path);
						return;
					}
					if (part.size() > 0)
						sendPart();
					String xml = "<CompleteMultipartUpload>";
					for (int x = 0; x < etags.size(); x++)
						xml += "<Part><PartNumber>" + (x + 1) + "</PartNumber><ETag>" + etags.elementAt(x) + "</ETag></Part>";
					xml += "</CompleteMultipartUpload>";
					String answer = check(request("POST", path, "uploadId=" + encode(upload_id, false), xml.getBytes(StandardCharsets.UTF_8), null, null), "Upload of " + path);
					if (answer.indexOf("<Error>") >= 0)
						throw new IOException("Upload of " + path + " failed: " + answer);
				} catch (IOException e) {
					throw e;
				} catch (Exception e) {
					throw new IOException(e.toString(), e);
				}
			}
		};
	}

	Properties storage() {
		Properties h = new Properties();
		if (!config.getProperty("s3_storage_class", "").equals(""))
			h.put("x-amz-storage-class", config.getProperty("s3_storage_class"));
		if (config.getProperty("server_side_encrypt", "false").equals("true"))
			h.put("x-amz-server-side-encryption", "AES256");
		return h;
	}

	public boolean delete(String path) throws Exception {
		String[] bk = split(path);
		int code = request("DELETE", bk[1].equals("") ? "/" + bk[0] : path, "", null, null, null).getResponseCode();
		return code == 204 || code == 200;
	}

	public boolean makedir(String path) throws Exception {
		String[] bk = split(path);
		if (bk[1].equals("") || bk[1].equals("/"))
			return request("PUT", "/" + bk[0], "", new byte[0], null, null).getResponseCode() == 200;
		return request("PUT", path.endsWith("/") ? path : path + "/", "", new byte[0], null, null).getResponseCode() == 200;
	}

	public boolean makedirs(String path) throws Exception {
		return makedir(path);
	}

	/** A copy then a delete: S3 has no rename. A folder moves object by object. */
	public boolean rename(String from, String to, boolean overwrite) throws Exception {
		if (!overwrite && stat(to) != null)
			return false;
		Properties p = stat(from);
		if (p == null)
			return false;
		if (p.getProperty("type").equals("DIR")) {
			String f = from.endsWith("/") ? from : from + "/";
			String t = to.endsWith("/") ? to : to + "/";
			Vector list = list(f, new Vector());
			for (int x = 0; x < list.size(); x++) {
				Properties i = (Properties) list.elementAt(x);
				rename(f + i.getProperty("name") + (i.getProperty("type").equals("DIR") ? "/" : ""), t + i.getProperty("name"), overwrite);
			}
			delete(f);
			return true;
		}
		Properties h = new Properties();
		h.put("x-amz-copy-source", encode(from, true));
		check(request("PUT", to, "", new byte[0], h, null), "Copy of " + from);
		return delete(from);
	}
}
