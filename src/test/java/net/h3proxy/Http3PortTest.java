/*
 * Starts the server in-process with one HTTPS port on a free loopback port and gives an admin user
 * a folder holding one file. The file is fetched once through the HTTPS client and again over QUIC
 * by hand. The HTTP/3 request is built byte by byte: a QPACK field section using only the static
 * table, wrapped in a HEADERS frame on a client-opened bidirectional stream. Response collects
 * that stream's bytes until FIN, and the test then splits them into frames with varint and
 * compares status and body with the HTTPS result.
 */
package net.h3proxy;

import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.Common;
import branevik.handlers.UserTools;
import branevik.server.ServerStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.branevik.client.HTTPClient;

import net.sydavik.conn.QuicClient;
import net.sydavik.conn.QuicConfig;
import net.sydavik.conn.QuicConnection;
import net.sydavik.stream.QuicStream;
import net.sydavik.tls.TlsConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An HTTPS port of the running server with HTTP/3 allowed: a GET over HTTP/3 from the project's QUIC client answers what HTTPS answers. */
public class Http3PortTest {
	/**
	 * One directory for the class, holding the users and config trees named by the system
	 * properties and the served folder.
	 */
	@TempDir
	static File dir;

	/** The stream's HTTP/3 frames: the HEADERS' fields and the DATA. */
	static class Response implements QuicConnection.Handler {
		/**
		 * Collects bytes from client-initiated bidirectional streams only; bytes read from any
		 * other stream are dropped.
		 */
		final ByteArrayOutputStream in = new ByteArrayOutputStream();
		/**
		 * Completed with the whole request stream on FIN, or failed when the connection closes
		 * first; failing it after completion has no effect.
		 */
		final CompletableFuture<byte[]> done = new CompletableFuture<>();

		public void onStreamReadable(QuicStream stream) {
			byte[] b = new byte[8192];
			int n;
			while ((n = stream.read(b, 0, b.length)) > 0)
				if ((stream.id() & 3) == 0) // the request's stream, not the server's control streams
					in.write(b, 0, n);
			// Checked after the drain so the future gets every byte, including those that arrived
			// together with the FIN.
			if (stream.isFinReceived() && (stream.id() & 3) == 0)
				done.complete(in.toByteArray());
		}

		public void onStreamOpened(QuicStream stream) {
		}

		public void onHandshakeComplete() {
		}

		public void onClosed(long errorCode, String reason) {
			done.completeExceptionally(new Exception("closed: " + reason));
		}
	}

	/**
	 * Reads one QUIC variable-length integer at the cursor at[0] and advances the cursor. The top
	 * two bits of the first byte give the length as 1, 2, 4 or 8 bytes; the other six bits and any
	 * following bytes form the value, big-endian. Example: bytes 0x40 0x25 give len 1 << 1 = 2 and
	 * value 0x25 = 37, and at[0] moves by 2.
	 */
	static long varint(byte[] b, int[] at) {
		int first = b[at[0]] & 0xFF;
		int len = 1 << (first >> 6);
		long v = first & 0x3F;
		for (int x = 1; x < len; x++)
			v = (v << 8) | (b[at[0] + x] & 0xFF);
		at[0] += len;
		return v;
	}

	/**
	 * Writes a string literal without Huffman coding: its byte length as a prefixed integer whose
	 * high bits come from first, then the bytes as ISO-8859-1, so each char must fit in one byte.
	 */
	static void literal(ByteArrayOutputStream out, int first, int bits, String s) {
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		Http3Proxy.Qpack.writeInteger(out, first, bits, b.length);
		out.writeBytes(b);
	}

	@Test
	public void aGetOverHttp3AnswersAsHttpsDoes() throws Exception {
		// Points the users and config locations into the temporary directory before the server is
		// created.
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		System.setProperty("crushmft.config", dir.getPath() + "/");
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		Properties item = new Properties();
		item.put("serverType", "HTTPS");
		item.put("ip", "127.0.0.1");
		// Binds port 0 only to learn a free port number, and closes it at once so the HTTPS server
		// can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			item.put("port", "" + s.getLocalPort());
		}
		item.put("linkedServer", "MainUsers");
		// Lets this HTTPS port also take HTTP/3 on the same number, which the QUIC client dials
		// below.
		item.put("http3_allowed", "true");
		Vector list = new Vector();
		list.addElement(item);
		settings.put("server_list", list);
		new ServerStatus(false, settings);
		// The password set here is the one the HTTPS login and the Basic authorization header
		// below use.
		ServerStatus.thisObj.common_code.writeAdminUser("admin", "secret1", "MainUsers", false);
		File home = new File(dir, "home");
		home.mkdirs();
		Files.write(new File(home, "f.txt").toPath(), "over three protocols".getBytes());
		// A virtual folder /home backed by the home directory, with read and view permissions at
		// the root; the HTTPS client then fetches the file as /f.txt.
		Properties vItem = new Properties();
		vItem.put("url", home.toURI().toString());
		Vector vItems = new Vector();
		vItems.addElement(vItem);
		Properties folder = new Properties();
		folder.put("virtualPath", "/home");
		folder.put("name", "home");
		folder.put("type", "FILE");
		folder.put("vItems", vItems);
		Properties permissions = new Properties();
		permissions.put("/", "(read)(view)");
		Vector v = new Vector();
		v.addElement(permissions);
		Properties virtual = new Properties();
		virtual.put("/home", folder);
		virtual.put("vfs_permissions_object", v);
		UserTools.writeVFS("MainUsers", "admin", virtual, false);
		// Waits up to 100 × 50 ms = 5 s for the server to mark the item running; the test carries
		// on even if it never does, and then fails at connect.
		for (int x = 0; x < 100 && !item.getProperty("running", "").equals("true"); x++)
			Thread.sleep(50);
		int port = Integer.parseInt(item.getProperty("port"));

		// Reference result: the same file downloaded through the HTTPS client, with certificate
		// checks turned off.
		HTTPClient https = (HTTPClient) com.branevik.client.Common.getClient("https://127.0.0.1:" + port + "/", "test", new Vector());
		https.setConfig("acceptAnyCert", "true");
		https.login("admin", "secret1", "");
		byte[] overHttps = https.download("/f.txt", 0, -1, true).readAllBytes();
		https.logout();

		ByteArrayOutputStream section = new ByteArrayOutputStream();
		// The two zero bytes are the QPACK prefix, Required Insert Count 0 and Base 0, so the
		// section refers only to the static table and needs no encoder stream.
		section.write(0);
		section.write(0);
		section.write(0xC0 | 17); // :method GET
		section.write(0xC0 | 23); // :scheme https
		// Literal value with a static-table name reference: 0x50 sets the pattern and table bits,
		// with name index 0 in the four-bit prefix, and the value literal follows.
		section.write(0x50); // :authority
		literal(section, 0, 7, "127.0.0.1:" + port);
		section.write(0x51); // :path
		literal(section, 0, 7, "/f.txt");
		// Authorization goes as a literal name: pattern 0x20 with a three-bit length prefix, then
		// the value literal with a seven-bit prefix.
		literal(section, 0x20, 3, "authorization");
		literal(section, 0, 7, "Basic " + Base64.getEncoder().encodeToString("admin:secret1".getBytes()));
		// HEADERS frame: type 0x01, then the section length as a two-byte varint (0x40 marks two
		// bytes), which holds only lengths below 16384. Example: a 70-byte section gives 0x40
		// 0x46.
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x01);
		frame.write(0x40 | (section.size() >> 8));
		frame.write(section.size() & 0xFF);
		frame.writeBytes(section.toByteArray());

		Response r = new Response();
		QuicClient client = null;
		// The HTTP/3 side may come up after the running flag, so the connection is tried up to 100
		// times with a 2000 ms connect timeout and a 100 ms pause; each failed client is closed
		// before the next try.
		for (int x = 0; x < 100 && client == null; x++) {
			QuicClient c = new QuicClient(new InetSocketAddress("127.0.0.1", port), new QuicConfig().tls(new TlsConfig().alpn("h3").serverName("localhost").verifyPeerCertificate(false)), r);
			try {
				c.connect(2000);
				client = c;
			} catch (Exception e) {
				c.close();
				Thread.sleep(100);
			}
		}
		assertNotNull(client, "no HTTP/3 on the port");
		try {
			final QuicClient qc = client;
			// The stream is opened, written and finished inside execute; an exception there fails
			// the future, so the wait below does not sit out its full 10 s.
			client.execute(() -> {
				try {
					QuicStream s = qc.connection().openStream(true);
					s.write(frame.toByteArray());
					s.finish();
				} catch (Exception e) {
					r.done.completeExceptionally(e);
				}
			});
			byte[] got = r.done.get(10, TimeUnit.SECONDS);
			int[] at = { 0 };
			String status = "";
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Walks the frames: a varint type, a varint length, then that many payload bytes.
			// HEADERS (type 1) are QPACK-decoded for :status, DATA (type 0) payloads are joined,
			// and any other type is skipped by its length.
			while (at[0] < got.length) {
				long type = varint(got, at);
				int len = (int) varint(got, at);
				byte[] payload = java.util.Arrays.copyOfRange(got, at[0], at[0] + len);
				at[0] += len;
				if (type == 1)
					for (String[] f : Http3Proxy.Qpack.decode(payload))
						if (f[0].equals(":status"))
							status = f[1];
				if (type == 0)
					body.writeBytes(payload);
			}
			assertEquals("200", status);
			assertArrayEquals(overHttps, body.toByteArray());
			// The body must equal both the HTTPS download and the file's text.
			assertEquals("over three protocols", body.toString());
		} finally {
			// Closes the QUIC client and stops the server even when an assertion fails.
			client.close();
			ServerStatus.thisObj.stop_this_server(0);
			System.clearProperty("crushmft.config");
		}
	}
}
