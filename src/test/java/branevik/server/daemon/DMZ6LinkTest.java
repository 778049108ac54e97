package branevik.server.daemon;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.client.GenericClient;
import com.branevik.client.HTTPClient;
import com.branevik.client.MemorySocket;
import com.sshtools.common.publickey.OpenSSHPrivateKeyFile;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.components.SshKeyPair;

import branevik.cluster.ClusterDmz;
import branevik.cluster.ClusterStore;
import branevik.cluster.ClusterTls;
import branevik.cluster.Member;
import branevik.cluster.NodeIdentity;
import branevik.handlers.Common;
import branevik.handlers.UserTools;
import branevik.licensing.Entitlements;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.licensing.core.Limits;
import branevik.server.ServerSessionHTTPTest;
import branevik.server.ServerStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.net.ssl.SSLServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A DMZ v6 link over loopback TLS between an internal server's session and the DMZ's DMZ6Server,
 * the DMZ paired with the server (a dmz member of its cluster). The DMZ's port is served as the
 * DMZ program serves it: the socket type 54, then DMZ6Server.addLink.
 */
public class DMZ6LinkTest {
	final BlockingQueue<Properties> dmz_got = new ArrayBlockingQueue<Properties>(10);
	final BlockingQueue<Properties> internal_got = new ArrayBlockingQueue<Properties>(10);
	DMZ6Session internal = null;
	SSLServerSocket port = null;
	Properties store_before = null;

	@AfterEach
	void off() throws Exception {
		if (internal != null) internal.close();
		if (port != null) port.close();
		DMZ6Server s = DMZ6Server.get();
		for (DMZ6Session x : s.sessions.values())
			x.close();
		s.sessions.clear();
		s.primary_node = null;
		DMZ6Server.dmzMain = null;
		if (store_before == null) ClusterStore.own().clear();
		else ClusterStore.own().save(store_before);
		System.clearProperty("crushmft.config");
		NodeIdentity.reload();
	}

	/** The DMZ's main program as the link calls it: a PUT:PING is answered with a PUT:PONG. */
	class Dmz implements DMZ6Server.CrushFTPDMZBridge {
		public void v6Control(Properties p, boolean primary, String from) throws Exception {
			dmz_got.add((Properties) p.clone());
			if (p.getProperty("type").equals("PUT:PING")) {
				p.put("type", "PUT:PONG");
				DMZ6Server.sendControl(DMZ6Messages.encode(p, DMZ6Messages.TAG_TO_INTERNAL), p, false);
			}
		}

		public void v6PeerGone(String reason, Predicate<String> shouldResend) {
		}

		public void v6SendLogData(Socket sock) throws Exception {
		}

		public void v6DoExecuteProcess(Socket sock) throws Exception {
		}
	}

	/** The internal server's end: it answers command messages into internal_got and echoes every DATA channel. */
	class Internal implements DMZ6Handler {
		public void onControl(byte[] b) {
			try {
				internal_got.add(DMZ6Messages.decode(b));
			}
			catch (Exception e) {
			}
		}

		public void onChannel(String spec, final Socket local, DMZ6Channel channel) {
			new Thread(() -> {
				try {
					InputStream in = local.getInputStream();
					OutputStream out = local.getOutputStream();
					byte[] b = new byte[10000];
					int n;
					while ((n = in.read(b)) >= 0)
						out.write(b, 0, n);
					local.close();
				}
				catch (Exception e) {
				}
			}).start();
		}

		public void onSessionReset(String why) {
		}
	}

	@Test
	public void aPairedLinkCarriesCommandsAndAChannelThatOutlivesItsLink(@TempDir Path dir) throws Exception {
		System.setProperty("crushmft.config", dir.resolve("config").toString() + "/");
		NodeIdentity.reload();
		NodeIdentity dmz = NodeIdentity.open(dir.resolve("dmz").toString() + "/", true);
		store_before = ClusterStore.own().record();
		Member m = new Member();
		m.node_id = dmz.id;
		m.role = "dmz";
		m.name = "dmz1";
		m.pin = dmz.pin;
		m.cert = dmz.certBase64();
		ClusterStore.own().save(ClusterStore.create("c1", m));

		port = ClusterTls.serverSocket(ClusterTls.context(dmz), "127.0.0.1", 0, 10, "TLSv1.3");
		DMZ6Server.dmzMain = new Dmz();
		new Thread(() -> {
			while (!port.isClosed()) {
				try {
					final Socket s = port.accept();
					new Thread(() -> {
						try {
							if (s.getInputStream().read() == 54) DMZ6Server.addLink(s);
							else s.close();
						}
						catch (Exception e) {
						}
					}).start();
				}
				catch (Exception e) {
				}
			}
		}).start();

		// a DMZ port that is not paired makes no link
		DMZ6Session unpaired = new DMZ6Session(true, new Internal());
		Exception e = assertThrows(Exception.class, () -> unpaired.startClient("127.0.0.1", port.getLocalPort()));
		assertTrue(e.getMessage().contains("not paired"), e.getMessage());
		unpaired.close();

		internal = new DMZ6Session(true, new Internal());
		internal.trust = "pinned";
		internal.expected_node = dmz.id;
		internal.startClient("127.0.0.1", port.getLocalPort());

		Properties ping = new Properties();
		ping.put("type", "PUT:PING");
		ping.put("id", "ping1");
		Properties data = new Properties();
		data.put("time", "" + System.currentTimeMillis());
		ping.put("data", data);
		internal.sendControl(DMZ6Messages.encode(ping, DMZ6Messages.TAG_TO_DMZ));
		Properties got = dmz_got.poll(20, TimeUnit.SECONDS);
		assertEquals("PUT:PING", got.getProperty("type"));
		Properties pong = internal_got.poll(20, TimeUnit.SECONDS);
		assertEquals("PUT:PONG", pong.getProperty("type"));
		assertEquals("ping1", pong.getProperty("id"));

		// a client's channel from the DMZ to the internal server, larger than the window, its link cut halfway
		for (int x = 0; x < 100 && internal.liveLinks() < 2; x++)
			Thread.sleep(100);
		assertTrue(internal.liveLinks() >= 2);
		final Socket client = DMZ6Server.getSocket("8080");
		final byte[] sent = new byte[3 * 1024 * 1024 + 17];
		new Random(7).nextBytes(sent);
		new Thread(() -> {
			try {
				client.getOutputStream().write(sent);
				client.shutdownOutput();
			}
			catch (Exception ee) {
			}
		}).start();
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		InputStream in = client.getInputStream();
		client.setSoTimeout(30000);
		byte[] b = new byte[8192];
		long total = 0;
		boolean cut = false;
		int n;
		while ((n = in.read(b)) >= 0) {
			md.update(b, 0, n);
			total += n;
			DMZ6Channel ch = (DMZ6Channel) ((MemorySocket) client).attachment();
			DMZ6Link l = ch.link;
			if (!cut && total > 1024 * 1024 && l != null) {
				l.sock.close();
				cut = true;
			}
		}
		assertTrue(cut);
		assertEquals(sent.length, total);
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(sent), md.digest());
		client.close();
		// both ends of the channel finish, the command channel stays
		DMZ6Session dmz_side = DMZ6Server.get().sessions.values().iterator().next();
		for (int x = 0; x < 100 && (internal.channelCount() > 1 || dmz_side.channelCount() > 1); x++)
			Thread.sleep(100);
		assertEquals(1, internal.channelCount(), String.valueOf(internal.channels.values().stream().map(DMZ6Channel::describe).toList()));
		assertEquals(1, dmz_side.channelCount(), String.valueOf(dmz_side.channels.values().stream().map(DMZ6Channel::describe).toList()));
	}

	/**
	 * An internal server or its DMZ, each in a process of its own in the current folder (as the
	 * server's state is a process's), both behind the DMZ licence: "internal <http> <dmz> <dmz http>
	 * <replication> [<dmz sftp>]"
	 * makes alice (her keys in keys/alice.pub) and bob (the app's code, BOBS_APP), writes the DMZ's prefs_dmz1.XML and pairs its DMZ port by the DMZ's code;
	 * "dmz <dmz> [unlicensed]" runs the program's -dmz (unlicensed: without the test's licence).
	 */
	static final String BOBS_APP = "JBSWY3DPEHPK3PXP";

	public static void main(String[] a) throws Exception {
		Entitlements e = new Entitlements(Entitlements.State.ACTIVE, null, null, EnumSet.of(Feature.DMZ), Limits.FREE, Instant.now(), null, false);
		boolean licensed = a.length < 3 || !a[2].equals("unlicensed");
		if (a[0].equals("dmz")) {
			Class.forName("BraneVik").getMethod("main", String[].class).invoke(null, (Object) new String[] { "-dmz", a[1] });
		} else {
			System.setProperty("crushmft.sharedsession.port", a[4]);
			System.setProperty("crushmft.sharedsession.bindip", "127.0.0.1");
			Properties dmz_prefs = new Properties();
			dmz_prefs.put("server_list", new Vector(java.util.List.of(ServerSessionHTTPTest.port("HTTP", Integer.parseInt(a[3])))));
			if (a.length > 5) {
				Properties sftp = ServerSessionHTTPTest.port("SFTP", Integer.parseInt(a[5]));
				sftp.put("ssh_rsa_enabled", "false");
				sftp.put("ssh_ed25519_enabled", "true");
				sftp.put("ssh_ed25519_key", "host_ed25519");
				((Vector) dmz_prefs.get("server_list")).addElement(sftp);
			}
			Common.writeXMLObject("./prefs_dmz1.XML", dmz_prefs, "server_prefs");
			Properties settings = new Properties();
			settings.put("server_list", new Vector(java.util.List.of(ServerSessionHTTPTest.port("HTTP", Integer.parseInt(a[1])), ServerSessionHTTPTest.port("DMZ", Integer.parseInt(a[2])))));
			((Properties) ((Vector) settings.get("server_list")).elementAt(1)).put("server_item_name", "dmz1");
			settings.put("otp_validated_logins", "true");
			new ServerStatus(false, settings);
			Licensing.forTest(e);
			ServerSessionHTTPTest.user("alice", "pw1", "");
			// bob gives his authenticator app's code after his password
			ServerSessionHTTPTest.user("bob", "pw1", "");
			Properties app = new Properties();
			app.put("otp_auth", "true");
			app.put("twofactor_secret", ServerStatus.thisObj.common_code.encode_pass(BOBS_APP, "DES", ""));
			UserTools.ut.put_in_user_now("MainUsers", "bob", app, false, false);
			Properties keys = new Properties();
			keys.put("ssh_public_keys", "keys/alice.pub");
			UserTools.ut.put_in_user_now("MainUsers", "alice", keys, false, false);
			Files.writeString(Path.of("alice/a.txt"), "from inside");
			for (int x = 0; x < 600; x++) {
				try {
					String code = Files.readAllLines(Path.of("../dmz/config/cluster/pairing_code.txt")).get(0).substring(5).trim();
					System.out.println("paired " + ClusterDmz.pair("dmz1", code, "test"));
					break;
				} catch (Exception ex) {
					Thread.sleep(200);
				}
			}
		}
		// the licence state the program publishes (a DMZ's from its internal server) is set back to the test's
		while (true) {
			if (licensed && Licensing.snapshot().state != Entitlements.State.ACTIVE)
				Licensing.forTest(e);
			Thread.sleep(100);
		}
	}

	static Process start(Path dir, String... args) throws Exception {
		Files.createDirectories(dir);
		Vector cmd = new Vector(java.util.List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), DMZ6LinkTest.class.getName()));
		cmd.addAll(java.util.List.of(args));
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
	}

	/** Alice on the DMZ's web port, signed in once the DMZ serves and its internal server answers. */
	static HTTPClient signedIn(int dmz_http) throws Exception {
		HTTPClient c = (HTTPClient) com.branevik.client.Common.getClient("http://127.0.0.1:" + dmz_http + "/", "test", new Vector());
		for (int x = 0; x < 600; x++) {
			try {
				c.login("alice", "pw1", "");
				break;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
		return c;
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void aUserSignsInOnTheDmzAndHisFilesAreTheInternalServers(@TempDir Path dir) throws Exception {
		int http = freePort(), dmz = freePort(), dmz_http = freePort();
		Process d = start(dir.resolve("dmz"), "dmz", "" + dmz);
		Process i = start(dir.resolve("int"), "internal", "" + http, "" + dmz, "" + dmz_http, "" + freePort());
		try {
			HTTPClient c = signedIn(dmz_http);
			Vector list = c.list("/", new Vector());
			assertEquals("a.txt", ((Properties) list.elementAt(0)).getProperty("name"), Files.readString(dir.resolve("int/out.txt")));
			assertEquals("from inside", new String(c.download("/a.txt", 0, -1, true).readAllBytes(), "UTF8"));
			OutputStream out = c.upload("/b.txt", 0, true, true);
			out.write("from the DMZ".getBytes("UTF8"));
			out.close();
			assertEquals("from the DMZ", Files.readString(dir.resolve("int/alice/b.txt")));
			// a wrong password is refused by the internal server; the DMZ's own disk holds no user
			HTTPClient wrong = (HTTPClient) com.branevik.client.Common.getClient("http://127.0.0.1:" + dmz_http + "/", "test", new Vector());
			assertTrue(assertThrows(Exception.class, () -> wrong.login("alice", "nope", "")).getMessage().contains("Access denied"));
			assertFalse(Files.exists(dir.resolve("dmz/users")));
		} finally {
			d.destroyForcibly();
			i.destroyForcibly();
		}
	}

	/** Sign-ins the DMZ refuses itself (its own licence) after the internal server let alice in leave no session inside. */
	@Test
	public void signInsTheDmzRefusesEndTheirSessionsInside(@TempDir Path dir) throws Exception {
		int http = freePort(), dmz = freePort(), dmz_http = freePort();
		Process d = start(dir.resolve("dmz"), "dmz", "" + dmz, "unlicensed");
		Process i = start(dir.resolve("int"), "internal", "" + http, "" + dmz, "" + dmz_http, "" + freePort());
		try {
			int refused = 0;
			for (int x = 0; x < 600 && refused < 5; x++) {
				HTTPClient c = (HTTPClient) com.branevik.client.Common.getClient("http://127.0.0.1:" + dmz_http + "/", "test", new Vector());
				try {
					c.login("alice", "pw1", "");
					fail("an unlicensed DMZ let alice in");
				} catch (java.io.IOException e) {
					if (e.getMessage().contains("license")) refused++;
					else Thread.sleep(200);
				}
			}
			assertEquals(5, refused, Files.readString(dir.resolve("dmz/out.txt")));
			HTTPClient inside = (HTTPClient) com.branevik.client.Common.getClient("http://127.0.0.1:" + http + "/", "test", new Vector());
			inside.login("alice", "pw1", "");
		} finally {
			d.destroyForcibly();
			i.destroyForcibly();
		}
	}

	/** Alice's ssh_public_keys names a file of keys on the internal server: her key logs her in on the DMZ's SFTP port. */
	@Test
	public void aKeyFileOfTheInternalServerLetsTheKeyInOnTheDmz(@TempDir Path dir) throws Exception {
		int http = freePort(), dmz = freePort(), dmz_http = freePort(), dmz_sftp = freePort();
		SshKeyPair key = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
		Files.createDirectories(dir.resolve("int/keys"));
		Files.writeString(dir.resolve("int/keys/alice.pub"), SshKeyUtils.getOpenSSHFormattedKey(key.getPublicKey()));
		Files.write(dir.resolve("id_ed25519"), new OpenSSHPrivateKeyFile(key, "", "test").getFormattedKey());
		Process d = start(dir.resolve("dmz"), "dmz", "" + dmz);
		Process i = start(dir.resolve("int"), "internal", "" + http, "" + dmz, "" + dmz_http, "" + freePort(), "" + dmz_sftp);
		try {
			GenericClient c = null;
			for (int x = 0; x < 600 && c == null; x++) {
				try {
					c = com.branevik.client.Common.getClient("sftp://127.0.0.1:" + dmz_sftp + "/", "test", new Vector());
					c.setConfig("ssh_private_key", dir.resolve("id_ed25519").toUri().toString());
					c.login("alice", "", "");
				} catch (Exception e) {
					c = null;
					Thread.sleep(200);
				}
			}
			assertNotNull(c, Files.readString(dir.resolve("dmz/out.txt")));
			assertEquals("a.txt", ((Properties) c.list("/", new Vector()).elementAt(0)).getProperty("name"));
			c.logout();
		} finally {
			d.destroyForcibly();
			i.destroyForcibly();
		}
	}

	/**
	 * Five sign-ins of bob on the DMZ with his password, his app's code never given, hold no session
	 * inside: the internal server (its licence allows 5) lets alice in; bob's code given, his files
	 * are the internal server's.
	 */
	@Test
	public void signInsWaitingForTheirSecondFactorHoldNoSessionInside(@TempDir Path dir) throws Exception {
		int http = freePort(), dmz = freePort(), dmz_http = freePort();
		Process d = start(dir.resolve("dmz"), "dmz", "" + dmz);
		Process i = start(dir.resolve("int"), "internal", "" + http, "" + dmz, "" + dmz_http, "" + freePort());
		try {
			String r = "";
			for (int x = 0, asked = 0; x < 600 && asked < 5; x++)
				if (DMZ6SignInTest.tag(r = DMZ6SignInTest.post(dmz_http, null, "command=login&username=bob&password=pw1"), "second_factor").equals("app")) asked++;
				else Thread.sleep(200);
			assertEquals("app", DMZ6SignInTest.tag(r, "second_factor"), Files.readString(dir.resolve("dmz/out.txt")));
			HTTPClient inside = (HTTPClient) com.branevik.client.Common.getClient("http://127.0.0.1:" + http + "/", "test", new Vector());
			inside.login("alice", "pw1", "");
			String cookie = DMZ6SignInTest.cookie(r), in = DMZ6SignInTest.post(dmz_http, cookie, "command=login&otp_token=" + branevik.server.AdminControlsTest.appCode(BOBS_APP, 0));
			assertEquals("bob", DMZ6SignInTest.tag(in, "username"), in);
			Files.writeString(dir.resolve("int/bob/b.txt"), "bob's");
			in = DMZ6SignInTest.post(dmz_http, cookie, "command=getXMLListing&path=%2F&c2f=" + DMZ6SignInTest.tag(in, "c2f"));
			assertTrue(in.indexOf("b.txt") > 0, in);
		} finally {
			d.destroyForcibly();
			i.destroyForcibly();
		}
	}

	/** With its internal server gone, the DMZ refuses a sign-in as unanswered, and does not look alice up on its own disk. */
	@Test
	public void aSilentInternalServerIsTheDmzsRefusal(@TempDir Path dir) throws Exception {
		int http = freePort(), dmz = freePort(), dmz_http = freePort();
		Process d = start(dir.resolve("dmz"), "dmz", "" + dmz);
		Process i = start(dir.resolve("int"), "internal", "" + http, "" + dmz, "" + dmz_http, "" + freePort());
		try {
			signedIn(dmz_http);
			i.destroyForcibly().waitFor();
			HTTPClient late = (HTTPClient) com.branevik.client.Common.getClient("http://127.0.0.1:" + dmz_http + "/", "test", new Vector());
			// the DMZ waits a minute for an answer
			late.setConfig("timeout", "90000");
			String why = assertThrows(Exception.class, () -> late.login("alice", "pw1", "")).getMessage();
			assertTrue(why.contains("The server behind the DMZ did not answer."), why);
		} finally {
			d.destroyForcibly();
			i.destroyForcibly();
		}
	}

	/** A reverse socket whose client address is IPv6 (in brackets) gives its PROXY header the whole address. */
	@Test
	public void aReverseSocketTellsAnIpv6ClientWhole() throws Exception {
		ServerStatus.server_settings.put("allow_dmz_reverse_sockets", "true");
		DMZ6Channel ch = new DMZ6Channel(new DMZ6Session(true, new Internal()), 2, "REVERSE:", 65536);
		try (ServerSocket target = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			int p = target.getLocalPort();
			new DMZServer6(new Properties()).onChannel("REVERSE:127.0.0.1:" + p + ":[fe80::1]:5555", ch.socket(), ch);
			target.setSoTimeout(10000);
			try (Socket s = target.accept()) {
				s.setSoTimeout(10000);
				assertEquals("PROXY TCP6 fe80::1 127.0.0.1 5555 " + p, new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF8")).readLine());
			}
		} finally {
			ch.dispose("test done");
			ServerStatus.server_settings.remove("allow_dmz_reverse_sockets");
		}
	}
}
