package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** S3Client's signing, and the client against a small in-memory S3 endpoint on 127.0.0.1. */
public class S3ClientTest {
	@TempDir
	Path tmp;
	HttpServer server;
	TreeMap<String, byte[]> objects = new TreeMap<String, byte[]>();
	Map<String, TreeMap<Integer, byte[]>> uploads = new HashMap<String, TreeMap<Integer, byte[]>>();
	int multipart_completed = 0;
	int ec2_calls = 0;
	String ec2_expiration = "", last_token = null;

	@Test
	public void signsAsAwsDocumentsIt() throws Exception {
		// The GET Object example of the Signature Version 4 documentation.
		TreeMap<String, String> h = new TreeMap<String, String>();
		h.put("host", "examplebucket.s3.amazonaws.com");
		h.put("range", "bytes=0-9");
		h.put("x-amz-content-sha256", S3Client.EMPTY_SHA256);
		h.put("x-amz-date", "20130524T000000Z");
		String a = S3Client.sign("GET", "/test.txt", "", h, S3Client.EMPTY_SHA256, "AKIAIOSFODNN7EXAMPLE", "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY", "us-east-1", "20130524T000000Z");
		assertEquals("AWS4-HMAC-SHA256 Credential=AKIAIOSFODNN7EXAMPLE/20130524/us-east-1/s3/aws4_request, SignedHeaders=host;range;x-amz-content-sha256;x-amz-date, Signature=f0e8bdb87c964420e857bd35b5d6ed310bd44f0170aba48dd91039c6036bdb41", a);
		assertEquals("a%20b/c%2Bd%3D~", S3Client.encode("a b/c+d=~", true));
	}

	String start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		objects.put("bucket/", new byte[0]);
		return "s3://AKTEST:secret@127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterEach
	void stop() {
		if (server != null)
			server.stop(0);
	}

	static Map<String, String> query(String q) {
		Map<String, String> m = new HashMap<String, String>();
		if (q != null)
			for (String p : q.split("&"))
				m.put(Common.url_decode(p.indexOf("=") < 0 ? p : p.substring(0, p.indexOf("="))), p.indexOf("=") < 0 ? "" : Common.url_decode(p.substring(p.indexOf("=") + 1)));
		return m;
	}

	void handle(HttpExchange ex) throws java.io.IOException {
		String m = ex.getRequestMethod();
		String key = Common.url_decode(ex.getRequestURI().getRawPath()).substring(1);
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		byte[] out = new byte[0];
		int code = 200;
		last_token = ex.getRequestHeaders().getFirst("x-amz-security-token");
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		if (key.startsWith("latest/")) // the instance metadata service: its role's credentials carry a new token each time
			out = (key.endsWith("/token") ? "tok" : key.endsWith("credentials/") ? "role" : "{\"Code\":\"Success\",\"AccessKeyId\":\"AKTEST\",\"SecretAccessKey\":\"secret\",\"Token\":\"t" + ++ec2_calls + "\",\"Expiration\":\"" + ec2_expiration + "\"}").getBytes();
		else if (auth == null || !auth.startsWith("AWS4-HMAC-SHA256 Credential=AKTEST/") || ex.getRequestHeaders().getFirst("x-amz-date") == null)
			code = 403;
		else if (key.equals("") && m.equals("GET"))
			out = "<ListAllMyBucketsResult><Buckets><Bucket><Name>bucket</Name><CreationDate>2020-01-01T00:00:00.000Z</CreationDate></Bucket></Buckets></ListAllMyBucketsResult>".getBytes();
		else if (m.equals("GET") && q.containsKey("list-type")) {
			String prefix = key + "/" + q.getOrDefault("prefix", "");
			StringBuilder sb = new StringBuilder("<ListBucketResult><IsTruncated>false</IsTruncated>");
			TreeSet<String> folders = new TreeSet<String>();
			for (Map.Entry<String, byte[]> e : objects.tailMap(prefix).entrySet()) {
				if (!e.getKey().startsWith(prefix))
					break;
				String rest = e.getKey().substring(prefix.length());
				if (q.containsKey("delimiter") && rest.indexOf("/") >= 0)
					folders.add(rest.substring(0, rest.indexOf("/") + 1));
				else
					sb.append("<Contents><Key>" + e.getKey().substring(key.length() + 1) + "</Key><Size>" + e.getValue().length + "</Size><LastModified>" + iso.format(new Date()) + "</LastModified></Contents>");
			}
			for (String f : folders)
				sb.append("<CommonPrefixes><Prefix>" + q.getOrDefault("prefix", "") + f + "</Prefix></CommonPrefixes>");
			out = sb.append("</ListBucketResult>").toString().getBytes();
		} else if (m.equals("POST") && q.containsKey("uploads")) {
			uploads.put("u" + uploads.size(), new TreeMap<Integer, byte[]>());
			out = ("<InitiateMultipartUploadResult><UploadId>u" + (uploads.size() - 1) + "</UploadId></InitiateMultipartUploadResult>").getBytes();
		} else if (m.equals("PUT") && q.containsKey("uploadId")) {
			uploads.get(q.get("uploadId")).put(Integer.parseInt(q.get("partNumber")), body);
			ex.getResponseHeaders().add("ETag", "\"e" + q.get("partNumber") + "\"");
		} else if (m.equals("POST") && q.containsKey("uploadId")) {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			for (byte[] b : uploads.remove(q.get("uploadId")).values())
				all.write(b);
			objects.put(key, all.toByteArray());
			multipart_completed++;
			out = "<CompleteMultipartUploadResult/>".getBytes();
		} else if (m.equals("PUT") && ex.getRequestHeaders().getFirst("x-amz-copy-source") != null) {
			objects.put(key, objects.get(Common.url_decode(ex.getRequestHeaders().getFirst("x-amz-copy-source")).substring(1)));
			out = "<CopyObjectResult/>".getBytes();
		} else if (m.equals("PUT"))
			objects.put(key.indexOf("/") < 0 ? key + "/" : key, body);
		else if (m.equals("DELETE"))
			code = objects.remove(key) == null ? 404 : 204;
		else if (key.indexOf("/") < 0 && m.equals("HEAD"))
			code = objects.containsKey(key + "/") ? 200 : 404;
		else if (!objects.containsKey(key))
			code = 404;
		else {
			out = objects.get(key);
			String range = ex.getRequestHeaders().getFirst("Range");
			if (range != null) {
				String[] r = range.substring(6).split("-", -1);
				int a = Integer.parseInt(r[0]);
				int b = r[1].equals("") ? out.length - 1 : Integer.parseInt(r[1]);
				out = java.util.Arrays.copyOfRange(out, a, b + 1);
				code = 206;
			}
			ex.getResponseHeaders().add("Last-Modified", "Fri, 14 Jul 2017 02:40:00 GMT");
			if (m.equals("HEAD")) {
				ex.getResponseHeaders().add("Content-Length", "" + out.length);
				ex.sendResponseHeaders(code, -1);
				ex.close();
				return;
			}
		}
		ex.sendResponseHeaders(code, code == 204 || out.length == 0 ? -1 : out.length);
		if (out.length > 0 && code != 204)
			ex.getResponseBody().write(out);
		ex.close();
	}

	@Test
	public void copiesATreeToTheBucketAndBack() throws Exception {
		String url = start();
		CopyRoundTrip.run(url + "bucket/up/", tmp, false);
		assertEquals("first file", new String(objects.get("bucket/up/a.txt"), StandardCharsets.UTF_8));
	}

	@Test
	public void theInstanceRolesCredentialsAreRenewedWhenTheyExpire() throws Exception {
		String url = start().replace("AKTEST:secret@", "");
		System.setProperty("crushmft.ec2_metadata_url", url.replace("s3:", "http:"));
		try {
			SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			iso.setTimeZone(TimeZone.getTimeZone("UTC"));
			ec2_expiration = iso.format(new Date(System.currentTimeMillis() + 2000));
			S3Client c = (S3Client) Common.getClient(url, "test", new Vector());
			c.login("", "", "");
			assertEquals("t1", last_token);
			ec2_expiration = "2999-01-01T00:00:00Z";
			Thread.sleep(2100);
			assertEquals(1, c.list("/", new Vector()).size());
			assertEquals("t2", last_token);
		} finally {
			System.clearProperty("crushmft.ec2_metadata_url");
		}
	}

	@Test
	public void multipartRangesRenameAndRefusal() throws Exception {
		String url = start();
		assertThrows(Exception.class, () -> Common.getClient(url, "t", null).login("OTHER", "secret", ""));
		S3Client c = (S3Client) Common.getClient(url, "test", new Vector());
		c.part_size = 1000;
		c.login("AKTEST", "secret", "");
		byte[] b = new byte[2500];
		for (int x = 0; x < b.length; x++)
			b[x] = (byte) x;
		OutputStream out = c.upload("/bucket/dir/m.bin", 0, true, true);
		out.write(b);
		out.close();
		assertEquals(1, multipart_completed);
		assertArrayEquals(b, objects.get("bucket/dir/m.bin"));
		assertArrayEquals(java.util.Arrays.copyOfRange(b, 100, 200), c.download("/bucket/dir/m.bin", 100, 200, true).readAllBytes());
		assertEquals("2500", c.stat("/bucket/dir/m.bin").getProperty("size"));
		assertEquals("DIR", c.stat("/bucket/dir/").getProperty("type"));
		assertEquals("DIR", c.stat("/bucket/dir").getProperty("type"));
		assertNull(c.stat("/bucket/none.bin"));
		assertEquals(1, c.list("/", new Vector()).size());
		assertTrue(c.rename("/bucket/dir/", "/bucket/moved/", false));
		assertArrayEquals(b, objects.get("bucket/moved/m.bin"));
		assertFalse(objects.containsKey("bucket/dir/m.bin"));
		assertThrows(java.io.FileNotFoundException.class, () -> c.download("/bucket/dir/m.bin", 0, -1, true));
		c.logout();
	}
}
