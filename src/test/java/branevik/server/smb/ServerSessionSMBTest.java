package branevik.server.smb;

import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.Common;
import branevik.handlers.UserTools;
import branevik.server.ServerStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import net.garnolia.client.SmbAuthException;
import net.garnolia.client.SmbClient;
import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbCredentials;
import net.garnolia.client.SmbDiskShare;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server started with an SMB port on loopback, and the project's SMB client against it, as Debian's smbclient is. */
public class ServerSessionSMBTest {
	@TempDir
	static File dir;
	static String host, quicHost;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		settings.put("password_encryption", "DES");
		settings.put("activity_enabled", "true");
		settings.put("activity_path", dir.getPath() + "/activity/");
		Properties item = new Properties();
		item.put("serverType", "SMB");
		item.put("ip", "127.0.0.1");
		try (ServerSocket s = new ServerSocket(0)) {
			item.put("port", "" + s.getLocalPort());
		}
		item.put("linkedServer", "MainUsers");
		Properties quic = (Properties) item.clone();
		quic.put("smb_quic_enabled", "true");
		try (java.net.DatagramSocket s = new java.net.DatagramSocket(0)) {
			quic.put("port", "" + s.getLocalPort());
		}
		Vector list = new Vector();
		list.addElement(item);
		list.addElement(quic);
		settings.put("server_list", list);
		new ServerStatus(false, settings);
		host = "127.0.0.1:" + item.getProperty("port");
		quicHost = "127.0.0.1:" + quic.getProperty("port");
		user("admin", "secret1", "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");
		user("reader", "secret3", "(read)(view)");
		for (int x = 0; x < 100 && !(item.getProperty("running", "").equals("true") && quic.getProperty("running", "").equals("true")); x++)
			Thread.sleep(50);
	}

	@AfterAll
	static void stop() {
		ServerStatus.thisObj.stop_this_server(0);
		branevik.activity.Activity.shutdown();
	}

	/** An admin whose password is stored reversibly, as NTLM needs, with a home folder as his root. */
	static void user(String name, String password, String privs) throws Exception {
		Properties u = new Properties();
		u.put("password", ServerStatus.thisObj.common_code.encode_pass(password, "DES"));
		u.put("site", "(CONNECT)");
		UserTools.writeUser("MainUsers", name, u);
		new File(dir, name).mkdirs();
		Properties vItem = new Properties();
		vItem.put("url", new File(dir, name).toURI().toString());
		Vector vItems = new Vector();
		vItems.addElement(vItem);
		Properties home = new Properties();
		home.put("virtualPath", "/home");
		home.put("name", "home");
		home.put("type", "FILE");
		home.put("vItems", vItems);
		Properties permissions = new Properties();
		permissions.put("/", privs);
		Vector v = new Vector();
		v.addElement(permissions);
		Properties virtual = new Properties();
		virtual.put("/home", home);
		virtual.put("vfs_permissions_object", v);
		UserTools.writeVFS("MainUsers", name, virtual, false);
	}

	static SmbDiskShare share(SmbClient client, String name, String password) throws Exception {
		return client.openShare(host, CrushSmbShareRegistry.DEFAULT_SHARE_NAME, SmbCredentials.of(name, password.toCharArray()));
	}

	@Test
	public void adminListsPutsGetsRenamesAndDeletesInHisHome() throws Exception {
		byte[] data = new byte[300_000];
		new Random(3).nextBytes(data);
		try (SmbClient client = new SmbClient(SmbConfig.defaults()); SmbDiskShare share = share(client, "admin", "secret1")) {
			share.mkdirs("in");
			assertEquals(data.length, share.upload("in\\f.bin", new ByteArrayInputStream(data)));
			share.rename("in\\f.bin", "g.bin", false);
			assertArrayEquals(data, Files.readAllBytes(new File(dir, "admin/g.bin").toPath()));
			ByteArrayOutputStream back = new ByteArrayOutputStream();
			assertEquals(data.length, share.download("g.bin", back));
			assertArrayEquals(data, back.toByteArray());
			assertEquals(2, share.list("").size());
			share.delete("g.bin");
			share.rmdir("in", false);
			// the share's size is the disk of his home
			assertEquals(dir.getTotalSpace() / 4096, share.volumeInfo().totalBytes() / 4096);
			assertEquals(0, new File(dir, "admin").list().length);
		}
	}

	/** A port with smb_quic_enabled serves SMB 3.1.1 over QUIC on its UDP port, and nothing on TCP */
	@Test
	public void aQuicPortServesOverQuicOnly() throws Exception {
		Files.write(new File(dir, "admin/q.txt").toPath(), "over quic".getBytes());
		SmbConfig config = SmbConfig.defaults().transport(net.garnolia.client.transport.SmbTransportType.QUIC).quicVerifyCertificate(false);
		try (SmbClient client = new SmbClient(config);
				SmbDiskShare share = client.openShare(quicHost, CrushSmbShareRegistry.DEFAULT_SHARE_NAME, SmbCredentials.of("admin", "secret1".toCharArray()))) {
			assertEquals(1, share.list("").size());
			ByteArrayOutputStream back = new ByteArrayOutputStream();
			share.download("q.txt", back);
			assertEquals("over quic", back.toString());
			share.delete("q.txt");
		}
		assertThrows(Exception.class, () -> new java.net.Socket("127.0.0.1", Integer.parseInt(quicHost.substring(10))).close());
	}

	/** The client's pipelined WRITEs and READs of a 3 MB file, which the engine serves at once, each go to its own offset */
	@Test
	public void threeMegabytesGoUpAndComeBackWholeOverTcpAndQuic() throws Exception {
		byte[] data = new byte[3_000_000];
		new Random(5).nextBytes(data);
		SmbConfig quic = SmbConfig.defaults().transport(net.garnolia.client.transport.SmbTransportType.QUIC).quicVerifyCertificate(false);
		try (SmbClient client = new SmbClient(SmbConfig.defaults()); SmbDiskShare share = share(client, "admin", "secret1");
				SmbClient quicClient = new SmbClient(quic);
				SmbDiskShare quicShare = quicClient.openShare(quicHost, CrushSmbShareRegistry.DEFAULT_SHARE_NAME, SmbCredentials.of("admin", "secret1".toCharArray()))) {
			for (int x = 0; x < 3; x++) {
				assertEquals(data.length, share.upload("big.bin", new ByteArrayInputStream(data)));
				assertArrayEquals(data, Files.readAllBytes(new File(dir, "admin/big.bin").toPath()));
			}
			for (int x = 0; x < 16; x++) {
				ByteArrayOutputStream back = new ByteArrayOutputStream();
				(x % 2 == 0 ? share : quicShare).download("big.bin", back);
				assertArrayEquals(data, back.toByteArray(), "download " + x);
			}
			share.delete("big.bin");
		}
	}

	/** An SMB upload and download each end once, at the open file's close, as a transfer of its bytes in the activity store. */
	@Test
	public void transfersEndInTheActivityStore() throws Exception {
		try (SmbClient client = new SmbClient(SmbConfig.defaults()); SmbDiskShare share = share(client, "admin", "secret1")) {
			share.upload("act.txt", new ByteArrayInputStream("7 bytes".getBytes()));
			share.download("act.txt", new ByteArrayOutputStream());
			share.delete("act.txt");
		}
		com.branevik.utils.activity.query.Query q = com.branevik.utils.activity.query.Query.parse("{\"dataset\":\"file\",\"group\":[{\"col\":\"action\"}],\"measures\":[{\"fn\":\"count\"},{\"fn\":\"sum\",\"col\":\"bytes\"}],"
				+ "\"filters\":[{\"col\":\"name\",\"op\":\"eq\",\"value\":\"act.txt\"},{\"col\":\"outcome\",\"op\":\"eq\",\"value\":\"ok\"}]}");
		String rows = "";
		for (int x = 0; x < 100 && !(rows.contains("upload") && rows.contains("download")); x++, Thread.sleep(100))
			rows = branevik.activity.Activity.store().run(q).toJson().toJSONString();
		assertTrue(rows.matches(".*\\[\"upload\",1,7\\].*") && rows.matches(".*\\[\"download\",1,7\\].*"), rows);
	}

	@Test
	public void wrongPasswordAndMissingPrivilegesAreRefused() throws Exception {
		try (SmbClient client = new SmbClient(SmbConfig.defaults())) {
			ServerStatus.siPUT2("failed_logins", "2");
			assertThrows(SmbAuthException.class, () -> share(client, "admin", "guess"));
			try (SmbDiskShare share = share(client, "reader", "secret3")) {
				Files.write(new File(dir, "reader/r.txt").toPath(), "read me".getBytes());
				assertEquals(7, share.download("r.txt", new ByteArrayOutputStream()));
				assertThrows(Exception.class, () -> share.upload("w.txt", new ByteArrayInputStream(new byte[1])));
				assertThrows(Exception.class, () -> share.delete("r.txt"));
				assertTrue(new File(dir, "reader/r.txt").exists());
				assertFalse(new File(dir, "reader/w.txt").exists());
			}
		}
		// the server's count of failed logins goes on from where it stood (the failure is noted as its connection ends)
		for (int x = 0; x < 100 && ServerStatus.siLG("failed_logins") == 2; x++)
			Thread.sleep(50);
		Thread.sleep(200);
		assertEquals(3, ServerStatus.siLG("failed_logins"));
	}
}
