package com.branevik.job.link;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** The engine side dials ws://, the server side answers the upgrade as
 *  JobHost.webLink does; bytes cross in both directions, in frames of every
 *  length class. */
public class WsLinkTest {

	@Test
	public void upgradeThenBytesBothWays() throws Exception {
		// Checks the key-to-accept derivation against a fixed key/value pair before it is used in
		// the handshake.
		assertEquals("s3pPLMBiTxaQ9kYGzzhZRbK+xOo=", WsLink.accept("dGhlIHNhbXBsZSBub25jZQ=="));
		// Surrounding spaces and letter case do not matter, and wss counts; a tls: address does
		// not.
		assertTrue(WsLink.is(" WSS://host/JOBLINK/"));
		assertFalse(WsLink.is("tls:host:1"));
		try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Thread server = new Thread(() -> {
				try (Socket s = ss.accept()) {
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					String key = "";
					for (String line : WsLink.headers(in).split("\r\n"))
						if (line.startsWith("Sec-WebSocket-Key:")) key = line.substring(18).trim();
					out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
							+ WsLink.accept(key) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					out.flush();
					Transport t = WsLink.accepted(in, out, "web:test", null);
					byte[] b = new byte[8192];
					// Echo until the client's close frame ends the stream.
					for (int n; (n = t.in().read(b)) >= 0;) { t.out().write(b, 0, n); t.out().flush(); }
					t.close();
				} catch (Exception e) {
				}
			});
			server.setDaemon(true);
			server.start();

			// Plain ws has no certificate, so the reported fingerprint is empty.
			Tls.Dialed d = WsLink.dial("ws://127.0.0.1:" + ss.getLocalPort() + "/JOBLINK/", "", 5000);
			assertEquals("", d.fingerprint);
			byte[] sent = new byte[70000];
			// A fixed seed makes the payload the same on every run.
			new Random(1).nextBytes(sent);
			d.transport.out().write(sent, 0, 5);
			d.transport.out().write(sent, 5, 300);
			// Writes of 5, 300 and 69695 bytes fall on either side of WebSocket's 125- and
			// 65535-byte payload-length limits.
			d.transport.out().write(sent, 305, sent.length - 305);
			d.transport.out().flush();
			byte[] got = new byte[sent.length];
			new DataInputStream(d.transport.in()).readFully(got);
			assertArrayEquals(sent, got);
			// The client's close ends the server's read loop; the server thread must then finish
			// within 5 s.
			d.transport.close();
			server.join(5000);
			assertFalse(server.isAlive());
		}
	}
}
