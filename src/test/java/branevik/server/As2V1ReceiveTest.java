/*
 * Starts a server with one HTTP port, writes a JKS keystore holding a sender key and a server key,
 * and sets up user "partner" whose AS2 encrypt and sign settings point at that keystore. Each test
 * then signs, encrypts and posts a file with As2Msg. One test posts to the live port and expects
 * an error that names 503. The other accepts the connection on its own loopback socket and drives
 * a ServerSessionHTTP through readRequest, header login and as2Receive. It then checks the
 * receipt's disposition, message id and MIC, the stored file, and the single kept .out.mdn file.
 */
package branevik.server;

import static com.branevik.as2core.TestKeys.cert;
import static com.branevik.as2core.TestKeys.keys;
import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.Common;
import branevik.handlers.UserTools;

import com.branevik.client.As2Msg;
import com.branevik.client.File_U;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The As2 task's v1 send to this server's HTTP port: refused unlicensed, and behind the licence received into the user's folder with a signed receipt. */
public class As2V1ReceiveTest {
	@TempDir
	static File dir;
	/**
	 * The HTTP port entry handed to the server. start polls its "running" value, and the tests
	 * read its "port".
	 */
	static Properties port;
	static String keystore;
	/**
	 * "ISA*00*to the server\n" is 21 ASCII bytes, so 50 copies give 1050 bytes, which must come
	 * back byte for byte from partner/invoice.edi.
	 */
	static byte[] payload = "ISA*00*to the server\n".repeat(50).getBytes(StandardCharsets.UTF_8);

	@BeforeAll
	static void start() throws Exception {
		// Set before ServerStatus is built and before any user is written, so the user store lives
		// under the temp folder.
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		Vector list = new Vector();
		// The entry is stored in the static field in the same step as it is added, so the tests
		// can later read the port freePort picked.
		list.addElement(port = ServerSessionHTTPTest.port("HTTP", ServerSessionHTTPTest.freePort()));
		settings.put("server_list", list);
		new ServerStatus(false, settings);
		KeyPair sender = keys();
		KeyPair receiver = keys();
		// one keystore for both sides: the sender's key and the server's
		java.security.KeyStore ks = java.security.KeyStore.getInstance("JKS");
		ks.load(null, null);
		// "myKey" is the sending side's signing key and "server" the receiving side's decryption
		// key; the store and both keys use the password "changeit".
		ks.setKeyEntry("myKey", sender.getPrivate(), "changeit".toCharArray(), new X509Certificate[] { cert(sender, "CN=sender") });
		ks.setKeyEntry("server", receiver.getPrivate(), "changeit".toCharArray(), new X509Certificate[] { cert(receiver, "CN=server") });
		keystore = new File(dir, "keystore").getPath();
		try (FileOutputStream out = new FileOutputStream(keystore)) {
			ks.store(out, "changeit".toCharArray());
		}
		// Set before user() is called, since the helper is given no folder of its own.
		ServerSessionHTTPTest.dir = dir;
		ServerSessionHTTPTest.user("partner", "secret", "(CONNECT)");
		Properties u = UserTools.ut.getUser("MainUsers", "partner", true);
		// These aliases must match the ones send uses: the message is encrypted to "server" and
		// signed with "myKey".
		u.put("as2EncryptKeystorePath", keystore);
		u.put("as2EncryptKeystoreFormat", "JKS");
		u.put("as2EncryptKeystorePassword", "changeit");
		u.put("as2EncryptKeyAlias", "server");
		u.put("as2SignKeystorePath", keystore);
		u.put("as2SignKeystoreFormat", "JKS");
		u.put("as2SignKeystorePassword", "changeit");
		u.put("as2SignKeyAlias", "myKey");
		// Written back so that the login in the session thread finds the AS2 settings.
		UserTools.writeUser("MainUsers", "partner", u);
		// Waits at most 100 × 50 ms = 5 s for the port to report running. If it never does, the
		// loop just ends and the tests run anyway.
		for (int x = 0; x < 100 && !port.getProperty("running", "").equals("true"); x++)
			Thread.sleep(50);
	}

	@AfterAll
	static void stop() {
		ServerStatus.thisObj.stop_this_server(0);
	}

	/** As2Task's createMessage and doPost: signed with sha256, encrypted with aes128, to the url. */
	static Properties send(Socket sock, String url, Properties msgInfo) throws Exception {
		// Rewrites invoice.edi with the payload on every call, so both tests send the same bytes.
		File f = new File(dir, "invoice.edi");
		Files.write(f.toPath(), payload);
		As2Msg m = new As2Msg();
		// The digest and cipher codes are looked up by name in As2Msg.algorithmLookup and parsed
		// as ints. createMessage also fills msgInfo, whose "mic" is read on the next call and in
		// the receipt check.
		Object out = m.createMessage(msgInfo, new File_U(f.getPath()), false, Integer.parseInt(As2Msg.algorithmLookup.getProperty("sha256")), "JKS", keystore, "changeit", "changeit", "myKey",
				Integer.parseInt(As2Msg.algorithmLookup.getProperty("aes128")), "JKS", keystore, "changeit", "server", "invoice.edi", new Properties());
		// doPost writes the message over the given socket and returns the receipt's fields. The
		// tests read disposition, oid, original-message-id and received-content-mic from it.
		return m.doPost(sock, "", "", false, out, "SENDER", "partner-_-secret", "AS2 Message", "AS2 User", url, "", false, keystore, "changeit", "changeit", false, "", "changeit", "changeit", "JKS",
				keystore, "changeit", "server", "server", new Properties(), "false", "optional, sha-256, sha1, md5", msgInfo.getProperty("mic"));
	}

	@Test
	public void unlicensedServerRefusesAs2() throws Exception {
		String url = "http://127.0.0.1:" + port.getProperty("port") + "/home/";
		// The request goes straight to the server's own port, with nothing bypassing it, so doPost
		// is expected to throw and its message must carry the 503 status.
		Exception e = assertThrows(Exception.class, () -> send(new Socket("127.0.0.1", Integer.parseInt(port.getProperty("port"))), url, new Properties()));
		assertTrue(e.getMessage().contains("503"), e.getMessage());
	}

	@Test
	public void messageIsStoredAndAnsweredWithASignedReceipt() throws Exception {
		// the licence gate is passed by hand: the session is taken where the gate hands it on
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try (Socket a = ss.accept()) {
				ServerSessionHTTP s = new ServerSessionHTTP(a, 1, "127.0.0.1", ss.getLocalPort(), "127.0.0.1", "127.0.0.1_" + ss.getLocalPort(), port);
				// The session's streams are set by hand before readRequest, which reads from
				// raw_is.
				s.raw_is = new BufferedInputStream(a.getInputStream());
				s.original_os = new BufferedOutputStream(a.getOutputStream());
				s.readRequest();
				// AssertionError is not an Exception, so a failure here escapes the catch and ends
				// the thread. The send then gets no good receipt.
				assertTrue(s.loginCheckHeaderAuth());
				// The message is stored under the user's "/home/" directory, which the test later
				// finds as dir/partner.
				s.as2Receive(s.thisSession.getStandardizedDir("/home/"));
				// Flushed before the try closes the socket, or the buffered receipt would never
				// reach the sender.
				s.original_os.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.start();
		Properties msgInfo = new Properties();
		Properties mdnInfo = send(new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort()), "http://127.0.0.1:" + ss.getLocalPort() + "/home/", msgInfo);
		// Waits at most 10 s for the session thread before the socket is closed.
		t.join(10000);
		ss.close();
		assertTrue(mdnInfo.getProperty("disposition").endsWith("processed"), mdnInfo.getProperty("disposition"));
		// The receipt must name the id of the message it answers.
		assertEquals(mdnInfo.getProperty("oid"), mdnInfo.getProperty("original-message-id"));
		// Spaces are removed on both sides so that only the digest and algorithm are compared, not
		// how they are spaced.
		assertEquals(msgInfo.getProperty("mic").replace(" ", ""), mdnInfo.getProperty("received-content-mic").replace(" ", ""));
		assertArrayEquals(payload, Files.readAllBytes(new File(dir, "partner/invoice.edi").toPath()));
		// Exactly one outgoing receipt file, ending in ".out.mdn", must be kept next to the
		// delivered file.
		String[] kept = new File(dir, "partner").list((d, n) -> n.endsWith(".out.mdn"));
		assertEquals(1, kept.length);
	}
}
