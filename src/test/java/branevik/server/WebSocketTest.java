package branevik.server;

import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.Common;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The html5 uploader's small files over the multiplexed WebSocket (GET /UM/ on an HTTP port):
 * the web session's token first, then a message a file; a small file posted as a form (POST /UF/);
 * a chunked upload and download over WebSockets (/U/, /DOWNLOAD/) of a transfer the session opened.
 */
public class WebSocketTest {
	@TempDir
	static File dir;
	static int http;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		settings.put("html5_upload_mux", "true");
		settings.put("html5_small_upload_mb", "1");
		Vector list = new Vector();
		list.addElement(ServerSessionHTTPTest.port("HTTP", http = ServerSessionHTTPTest.freePort()));
		settings.put("server_list", list);
		new ServerStatus(false, settings);
		ServerSessionS3Test.admin(dir);
		for (int x = 0; x < 100 && !((Properties) list.elementAt(0)).getProperty("running", "").equals("true"); x++)
			Thread.sleep(50);
	}

	@AfterAll
	static void stop() {
		ServerStatus.thisObj.stop_this_server(0);
	}

	/** The answer to a command of the web interface. */
	static String post(String cookie, String form) throws Exception {
		return ServerSessionHTTPTest.function(http, "x", cookie, form);
	}

	/** A new web session of the admin: {cookie, c2f}. */
	static String[] login() throws Exception {
		String r = post(null, "command=login&username=admin&password=secret1");
		return new String[] { r.replaceAll("(?s).*Set-Cookie: CrushAuth=([^;]*);.*", "$1"), r.replaceAll("(?s).*<c2f>(.*)</c2f>.*", "$1") };
	}

	/** A WebSocket of the admin's web session: {cookie, c2f} after the upgrade's answer is read. */
	static String[] open(Socket s) throws Exception {
		return open(s, login(), "/UM/");
	}

	static String[] open(Socket s, String[] session, String target) throws Exception {
		s.setSoTimeout(10000);
		s.getOutputStream().write(("GET " + target + " HTTP/1.1\r\nHost: x\r\nCookie: CrushAuth=" + session[0] + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes("UTF8"));
		String head = "";
		for (int c; !head.endsWith("\r\n\r\n") && (c = s.getInputStream().read()) >= 0;)
			head += (char) c;
		assertTrue(head.startsWith("HTTP/1.1 101") && head.indexOf("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=") > 0, head);
		return session;
	}

	/** A client's frame: masked, one piece. */
	static void send(Socket s, int opcode, byte[] payload) throws Exception {
		OutputStream out = s.getOutputStream();
		out.write(0x80 | opcode);
		if (payload.length < 126)
			out.write(0x80 | payload.length);
		else
			out.write(new byte[] { (byte) 0xfe, (byte) (payload.length >> 8), (byte) payload.length });
		byte[] mask = { 1, 2, 3, 4 };
		out.write(mask);
		for (int x = 0; x < payload.length; x++)
			out.write(payload[x] ^ mask[x & 3]);
		out.flush();
	}

	/** The server's next frame: its opcode, then its payload as text. */
	static String receive(Socket s) throws Exception {
		DataInputStream in = new DataInputStream(s.getInputStream());
		int opcode = in.read() & 0x0f;
		int len = in.read() & 0x7f;
		if (len == 126)
			len = in.readUnsignedShort();
		byte[] b = new byte[len];
		in.readFully(b);
		return opcode + ":" + new String(b, "UTF8");
	}

	static byte[] file(String header, String data) throws Exception {
		byte[] h = header.getBytes("UTF8"), d = data.getBytes("UTF8");
		byte[] b = new byte[4 + h.length + d.length];
		b[3] = (byte) h.length;
		System.arraycopy(h, 0, b, 4, h.length);
		System.arraycopy(d, 0, b, 4 + h.length, d.length);
		return b;
	}

	@Test
	public void smallFilesLandInTheAdminsFolder() throws Exception {
		try (Socket s = new Socket("127.0.0.1", http)) {
			String[] session = open(s);
			send(s, 1, ("c2f=" + session[1]).getBytes("UTF8"));
			assertEquals("1:OK", receive(s));
			send(s, 2, file("upload_id=u1&upload_path=/home/ws.txt&upload_size=11&META_project=alpha", "hello world"));
			assertEquals("1:R\tu1\t5eb63bbbe01eeed093cb22bb8f5acdc3\t", receive(s));
			// the same upload sent again gets the first one's answer
			send(s, 2, file("upload_id=u1&upload_path=/home/ws.txt&upload_size=11", "HELLO WORLD"));
			assertEquals("1:R\tu1\t5eb63bbbe01eeed093cb22bb8f5acdc3\t", receive(s));
			send(s, 2, file("upload_id=u2&upload_path=/home/big.txt&upload_size=99", "short"));
			assertTrue(receive(s).startsWith("1:R\tu2\t-\tERROR%3ASize%20mismatch"));
			send(s, 8, new byte[0]);
			assertTrue(receive(s).startsWith("8:"));
			String r = post(session[0], "command=batchComplete&c2f=" + session[1]);
			assertTrue(r.indexOf("<response>SUCCESS</response>") > 0, r);
		}
		assertEquals("hello world", new String(Files.readAllBytes(new File(dir, "admin/ws.txt").toPath()), "UTF8"));
		assertFalse(new File(dir, "admin/big.txt").exists());
	}

	/** A chunk of a chunked transfer: its 4 byte number, then its bytes. */
	static byte[] chunk(int num, String data) throws Exception {
		return (new String(new byte[] { 0, 0, 0, (byte) num }, "UTF8") + data).getBytes("UTF8");
	}

	@Test
	public void chunkedUploadLandsInTheAdminsFolderAndComesBackOverADownloadSocket() throws Exception {
		String[] session = login();
		assertTrue(post(session[0], "command=openUpload&path=/home/chunked.txt&upload_id=c1&upload_size=11&c2f=" + session[1]).indexOf("<response>SUCCESS</response>") > 0);
		try (Socket s = new Socket("127.0.0.1", http)) {
			open(s, session, "/U/c1");
			// the second chunk first: it waits for the first
			send(s, 2, chunk(2, " world"));
			assertEquals("1:2", receive(s));
			send(s, 2, chunk(1, "hello"));
			assertEquals("1:1", receive(s));
			assertTrue(post(session[0], "command=closeUpload&upload_id=c1&total_chunks=2&c2f=" + session[1]).indexOf("<response>SUCCESS</response>") > 0);
		}
		assertEquals("hello world", new String(Files.readAllBytes(new File(dir, "admin/chunked.txt").toPath()), "UTF8"));
		assertTrue(post(session[0], "command=closeUpload&upload_id=c1&total_chunks=2&c2f=" + session[1]).indexOf("ERROR") > 0);
		// a cancelled upload is no longer open
		assertTrue(post(session[0], "command=openUpload&path=/home/gone.txt&upload_id=c2&upload_size=5&c2f=" + session[1]).indexOf("<response>SUCCESS</response>") > 0);
		assertTrue(post(session[0], "command=cancelUpload&upload_id=c2&c2f=" + session[1]).indexOf("<response>CLOSED</response>") > 0);
		assertTrue(post(session[0], "command=closeUpload&upload_id=c2&total_chunks=1&c2f=" + session[1]).indexOf("ERROR") > 0);

		assertTrue(post(session[0], "command=openDownload&path=/home/none.txt&upload_id=d1&c2f=" + session[1]).indexOf("<response>ERROR") > 0);
		assertTrue(post(session[0], "command=openDownload&path=/home/chunked.txt&upload_id=d1&c2f=" + session[1]).indexOf("<response>SUCCESS</response>") > 0);
		try (Socket s = new Socket("127.0.0.1", http)) {
			open(s, session, "/DOWNLOAD/d1");
			assertEquals("2:" + new String(new byte[] { 0, 0, 0, 1, 0, 0, 0, 11 }, "UTF8") + "hello world", receive(s));
			send(s, 2, chunk(1, ""));
			assertEquals("2:" + new String(new byte[] { 0, 0, 0, 2, 0, 0, 0, 0 }, "UTF8"), receive(s));
		}
	}

	@Test
	public void aSmallFilePostedAsAFormLands() throws Exception {
		String[] session = login();
		String form = "--B\r\nContent-Disposition: form-data; name=\"c2f\"\r\n\r\n" + session[1] + "\r\n--B\r\nContent-Disposition: form-data; name=\"upload_path\"\r\n\r\n/home/form.txt\r\n--B\r\nContent-Disposition: form-data; name=\"upload_size\"\r\n\r\n5\r\n--B\r\nContent-Disposition: form-data; name=\"CFCD\"; filename=\"form.txt\"\r\n\r\nhello\r\n--B--\r\n";
		try (Socket s = new Socket("127.0.0.1", http)) {
			s.getOutputStream().write(("POST /UF/f1/5 HTTP/1.1\r\nHost: x\r\nConnection: close\r\nCookie: CrushAuth=" + session[0] + "\r\nContent-Type: multipart/form-data; boundary=B\r\nContent-Length: " + form.length() + "\r\n\r\n" + form).getBytes("UTF8"));
			String r = new String(s.getInputStream().readAllBytes(), "UTF8");
			assertTrue(r.indexOf("<response></response><md5>5d41402abc4b2a76b9719d911017c592</md5>") > 0, r);
		}
		assertEquals("hello", new String(Files.readAllBytes(new File(dir, "admin/form.txt").toPath()), "UTF8"));
	}

	@Test
	public void aPackIsAnsweredWithEachFilesResult() throws Exception {
		String[] session = login();
		ServerStatus.server_settings.put("html5_pack_files", "5");
		String form = "--B\r\nContent-Disposition: form-data; name=\"c2f\"\r\n\r\n" + session[1] + "\r\n--B\r\nContent-Disposition: form-data; name=\"FILE\"\r\n\r\nupload_id=p1&upload_path=%2Fhome%2Fpack.txt&upload_size=5\r\n--B\r\nContent-Disposition: form-data; name=\"CFCD\"; filename=\"pack.txt\"\r\n\r\nhello\r\n--B--\r\n";
		try (Socket s = new Socket("127.0.0.1", http)) {
			s.getOutputStream().write(("POST /UP/k1/5 HTTP/1.1\r\nHost: x\r\nConnection: close\r\nCookie: CrushAuth=" + session[0] + "\r\nContent-Type: multipart/form-data; boundary=B\r\nContent-Length: " + form.length() + "\r\n\r\n" + form).getBytes("UTF8"));
			String r = new String(s.getInputStream().readAllBytes(), "UTF8");
			assertTrue(r.indexOf("<file><upload_id>p1</upload_id><response></response><md5>5d41402abc4b2a76b9719d911017c592</md5></file>") > 0, r);
		}
	}

	@Test
	public void aSocketWithoutTheSessionsTokenIsClosed() throws Exception {
		try (Socket s = new Socket("127.0.0.1", http)) {
			open(s);
			send(s, 1, "c2f=wrong".getBytes("UTF8"));
			assertTrue(receive(s).startsWith("8:"));
			assertEquals(-1, s.getInputStream().read());
		}
	}
}
