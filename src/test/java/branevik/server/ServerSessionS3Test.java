/*
 * Starts one in-process server with a single HTTP listener on a free port and an admin whose /home
 * maps to dir/admin, then exercises its S3 endpoint through the project's S3 client and through
 * raw sockets. start runs once before the tests and builds the ServerStatus before admin is
 * called, since admin writes through ServerStatus.thisObj; stop shuts that same instance down
 * afterwards. client logs in with the access key admin~secret1, so objects under /bucket/ land in
 * the admin's home folder, which the tests then check on disk. chunkedPut builds a signed
 * streaming upload by hand so the server's chunk signature and checksum checks can be driven
 * directly.
 */
package branevik.server;

import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.Common;
import branevik.handlers.UserTools;

import com.branevik.client.GenericClient;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * S3 on an HTTP port of the running server: the project's own S3Client with the admin's access
 * key (admin~password), and signed aws-chunked uploads written by hand.
 */
public class ServerSessionS3Test {
	@TempDir
	static File dir;
	static int http;

	@BeforeAll
	static void start() throws Exception {
		// The users directory is set inside the temporary folder before the server is built, so
		// the user and VFS files written by admin stay there.
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		// S3 uploads are staged inside the temporary folder as well.
		settings.put("s3_upload_staging_dir", dir.getPath() + "/staging/");
		Vector list = new Vector();
		// The assignment inside the call records the free port in http, which client and
		// chunkedPut both connect to.
		list.addElement(ServerSessionHTTPTest.port("HTTP", http = ServerSessionHTTPTest.freePort()));
		settings.put("server_list", list);
		new ServerStatus(false, settings);
		admin(dir);
		// Waits at most 100 × 50 ms, about five seconds, for the listener entry to be marked
		// running; the loop ends without failing if it never is.
		for (int x = 0; x < 100 && !((Properties) list.elementAt(0)).getProperty("running", "").equals("true"); x++)
			Thread.sleep(50);
	}

	@AfterAll
	static void stop() {
		ServerStatus.thisObj.stop_this_server(0);
	}

	/** The admin (password secret1), his folder dir/admin as /home, the root of his VFS. */
	static void admin(File dir) throws Exception {
		// Writes the admin user to MainUsers with the password secret1.
		ServerStatus.thisObj.common_code.writeAdminUser("admin", "secret1", "MainUsers", false);
		new File(dir, "admin").mkdirs();
		Properties vItem = new Properties();
		// The single FILE item points at dir/admin by file URI, and the permission entry at /
		// grants every listed right. As a result, a key such as /bucket/in/big.bin resolves to
		// dir/admin/in/big.bin.
		vItem.put("url", new File(dir, "admin").toURI().toString());
		Vector vItems = new Vector();
		vItems.addElement(vItem);
		Properties home = new Properties();
		home.put("virtualPath", "/home");
		home.put("name", "home");
		home.put("type", "FILE");
		home.put("vItems", vItems);
		Properties permissions = new Properties();
		permissions.put("/", "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");
		Vector v = new Vector();
		v.addElement(permissions);
		Properties virtual = new Properties();
		virtual.put("/home", home);
		virtual.put("vfs_permissions_object", v);
		UserTools.writeVFS("MainUsers", "admin", virtual, false);
	}

	static GenericClient client(String secret) throws Exception {
		// Each call opens a new client; the user is the access key admin~secret1 and the password
		// argument is the secret, so a wrong secret makes login itself fail.
		GenericClient c = com.branevik.client.Common.getClient("s3://127.0.0.1:" + http + "/", "test", new Vector());
		c.login("admin~secret1", secret, "");
		return c;
	}

	@Test
	public void s3ClientPutsListsGetsAndDeletesObjects() throws Exception {
		GenericClient c = client("secret1");
		// 6 × 1,048,576 + 10 = 6,291,466 bytes, filled from Random(1) so the content is the same
		// on every run.
		byte[] big = new byte[6 * 1024 * 1024 + 10];
		new java.util.Random(1).nextBytes(big);
		OutputStream out = c.upload("/bucket/in/big.bin", 0, true, true);
		out.write(big);
		out.close();
		out = c.upload("/bucket/small.txt", 0, true, true);
		out.write("small one".getBytes("UTF8"));
		out.close();
		// The bucket name is not part of the disk path, and the in folder is created by the
		// upload.
		assertArrayEquals(big, Files.readAllBytes(new File(dir, "admin/in/big.bin").toPath()));
		Vector list = c.list("/bucket/", new Vector());
		// The bucket listing must show both the object and the in prefix.
		assertTrue(list.toString().indexOf("small.txt") >= 0 && list.toString().indexOf("in") >= 0, list.toString());
		// The download starts at offset 6 with -1 as the end, so of "small one" only "one" comes
		// back.
		assertEquals("one", new String(c.download("/bucket/small.txt", 6, -1, true).readAllBytes(), "UTF8"));
		assertTrue(c.delete("/bucket/small.txt"));
		assertFalse(new File(dir, "admin/small.txt").exists());
		// With the wrong secret, login throws, and the message must carry HTTP status 403.
		Exception e = assertThrows(Exception.class, () -> client("wrong"));
		assertTrue(e.getMessage().indexOf("403") >= 0, e.getMessage());
	}

	/** A server-side copy answers the MD5 of the object as its ETag, though the transfers' checksum is SHA-256. */
	@Test
	public void aCopysETagIsTheMD5() throws Exception {
		// hash_algorithm is changed on the running server's shared settings and removed in
		// finally, so later tests see the default again.
		ServerStatus.server_settings.put("hash_algorithm", "SHA-256");
		try {
			GenericClient c = client("secret1");
			OutputStream out = c.upload("/bucket/source.txt", 0, true, true);
			out.write("copied bytes".getBytes("UTF8"));
			out.close();
			Properties h = new Properties();
			h.put("x-amz-copy-source", "/bucket/source.txt");
			// The client's private request method is reached by reflection to send a raw PUT with
			// an empty body and an x-amz-copy-source header.
			java.lang.reflect.Method request = c.getClass().getDeclaredMethod("request", String.class, String.class, String.class, byte[].class, Properties.class, String.class);
			request.setAccessible(true);
			com.branevik.client.URLConnection u = (com.branevik.client.URLConnection) request.invoke(c, "PUT", "/bucket/copy.txt", "", new byte[0], h, null);
			String r = com.branevik.client.URLConnection.consumeResponse(u.getInputStream());
			// The expected ETag is the hex MD5 of the source bytes, computed here and searched for
			// anywhere in the response body.
			assertTrue(r.contains(S3Checksum.hex(java.security.MessageDigest.getInstance("MD5").digest("copied bytes".getBytes("UTF8")))), r);
		} finally {
			ServerStatus.server_settings.remove("hash_algorithm");
		}
	}

	/** A PUT of an aws-chunked body whose chunks are signed (STREAMING-AWS4-HMAC-SHA256-PAYLOAD); spoil changes the second chunk's signature. */
	static String chunkedPut(String key, String[] chunks, String crc32, boolean spoil) throws Exception {
		// x-amz-date in UTC; its first eight characters, the yyyyMMdd date, also begin the
		// credential scope.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String amz = sdf.format(new Date()), scope = amz.substring(0, 8) + "/us-east-1/s3/aws4_request";
		// The signing key is derived in SigV4 fashion: "AWS4" plus the secret keys an HMAC of the
		// date, then region, service and aws4_request are chained, each result keying the next
		// HMAC.
		byte[] signing = S3Auth.hmac("AWS4secret1".getBytes("UTF8"), amz.substring(0, 8));
		for (String part : new String[] { "us-east-1", "s3", "aws4_request" })
			signing = S3Auth.hmac(signing, part);
		// The decoded length counts characters, which equals bytes here because the test chunks
		// are ASCII; for example, 12 + 12 = 24.
		int length = String.join("", chunks).length();
		String headers = "content-encoding:aws-chunked\nhost:127.0.0.1:" + http + "\nx-amz-checksum-crc32:" + crc32 + "\nx-amz-content-sha256:STREAMING-AWS4-HMAC-SHA256-PAYLOAD\nx-amz-date:" + amz + "\nx-amz-decoded-content-length:" + length + "\n";
		String names = "content-encoding;host;x-amz-checksum-crc32;x-amz-content-sha256;x-amz-date;x-amz-decoded-content-length";
		// The canonical request is made of the method, the path, an empty query, the lowercase
		// headers in sorted order, the signed header names, and the streaming marker in place of a
		// body hash.
		String canonical = "PUT\n/bucket/" + key + "\n\n" + headers + "\n" + names + "\nSTREAMING-AWS4-HMAC-SHA256-PAYLOAD";
		// This seed signature goes into the Authorization header and also starts the chain of
		// chunk signatures.
		String signature = S3Checksum.hex(S3Auth.hmac(signing, "AWS4-HMAC-SHA256\n" + amz + "\n" + scope + "\n" + S3Auth.sha256(canonical)));
		String body = "";
		String previous = signature;
		// The loop runs chunks.length + 1 times, and the last pass sends the zero-length chunk
		// that ends the body, signed like the others.
		for (int x = 0; x <= chunks.length; x++) {
			String data = x < chunks.length ? chunks[x] : "";
			// Each chunk signs the previous signature, the hash of an empty string and the hash of
			// its own data. The chain keeps the true value, and spoil alters only what is written
			// for x == 1. Sizes are in hex, so a 12-character chunk is announced as "c".
			previous = S3Checksum.hex(S3Auth.hmac(signing, "AWS4-HMAC-SHA256-PAYLOAD\n" + amz + "\n" + scope + "\n" + previous + "\n" + S3Auth.sha256("") + "\n" + S3Auth.sha256(data)));
			body += Integer.toHexString(data.length()) + ";chunk-signature=" + (spoil && x == 1 ? previous.replace('a', 'b') : previous) + "\r\n" + data + "\r\n";
		}
		// Content-Length is the body plus 2 for the final CRLF appended after it; Connection:
		// close lets readAllBytes finish when the server closes the socket.
		String request = "PUT /bucket/" + key + " HTTP/1.1\r\n" + headers.replace("\n", "\r\n") + "Authorization: AWS4-HMAC-SHA256 Credential=admin~secret1/" + scope + ", SignedHeaders=" + names + ", Signature=" + signature + "\r\nContent-Length: " + (body.length() + 2) + "\r\nConnection: close\r\n\r\n" + body + "\r\n";
		try (Socket s = new Socket("127.0.0.1", http)) {
			// A 10-second read timeout makes the read throw rather than wait forever if the server
			// neither answers nor closes.
			s.setSoTimeout(10000);
			s.getOutputStream().write(request.getBytes("UTF8"));
			return new String(s.getInputStream().readAllBytes(), "UTF8");
		}
	}

	@Test
	public void chunkSignaturesAndChecksumsAreChecked() throws Exception {
		String[] chunks = { "first chunk,", "second chunk" };
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(String.join("", chunks).getBytes("UTF8"));
		// The CRC32 is packed big-endian into 4 bytes and Base64-encoded, the form sent in
		// x-amz-checksum-crc32.
		String crc32 = java.util.Base64.getEncoder().encodeToString(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
		String r = chunkedPut("signed.txt", chunks, crc32, false);
		assertTrue(r.startsWith("HTTP/1.1 200"), r);
		assertEquals("first chunk,second chunk", new String(Files.readAllBytes(new File(dir, "admin/signed.txt").toPath()), "UTF8"));
		// Same chunks and checksum, but the second chunk's signature is altered, so the server
		// must answer 403 SignatureDoesNotMatch.
		r = chunkedPut("spoiled.txt", chunks, crc32, true);
		assertTrue(r.startsWith("HTTP/1.1 403") && r.indexOf("<Code>SignatureDoesNotMatch</Code>") > 0, r);
		// The signatures are valid but the checksum is a fixed value unlike the body's, which must
		// give 400 BadDigest.
		r = chunkedPut("crc.txt", chunks, "AAAAAA==", false);
		assertTrue(r.startsWith("HTTP/1.1 400") && r.indexOf("<Code>BadDigest</Code>") > 0, r);
		// Neither refused upload may leave a file behind in dir/admin.
		assertFalse(new File(dir, "admin/spoiled.txt").exists() || new File(dir, "admin/crc.txt").exists());
	}
}
