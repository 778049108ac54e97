package branevik.server;

import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.Common;
import branevik.handlers.UserTools;
import branevik.server.nfs.ServerSessionNFSTest;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A user's VFS items on other servers: this server's own web interface (http://) and NFS port (nfs:// with Kerberos), as other accounts. */
public class RemoteItemsTest {
	@TempDir
	static File dir;
	static int http, nfs;
	static SimpleKdcServer kdc;

	@BeforeAll
	static void start() throws Exception {
		nfs = ServerSessionHTTPTest.freePort();
		kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir);
		kdc.setKdcHost("127.0.0.1");
		kdc.setKdcRealm("EXAMPLE.COM");
		kdc.setAllowUdp(false);
		kdc.setKdcTcpPort(ServerSessionHTTPTest.freePort());
		kdc.init();
		kdc.start();
		File keytab = new File(dir, "nfs.keytab"), conf = new File(dir, "krb5.conf");
		Vector credentials = new Vector();
		for (String who : new String[] { "nfs/localhost", "owner", "stranger" }) {
			kdc.createPrincipal(who, "unused");
			Properties row = new Properties();
			row.put("name", who);
			row.put("keytab", keytab.getPath());
			row.put("principal", who + "@EXAMPLE.COM");
			credentials.addElement(row);
		}
		kdc.exportPrincipals(keytab);
		Files.writeString(conf.toPath(), "[libdefaults]\n default_realm = EXAMPLE.COM\n dns_canonicalize_hostname = false\n udp_preference_limit = 1\n[realms]\n EXAMPLE.COM = {\n  kdc = 127.0.0.1:" + kdc.getKdcTcpPort() + "\n }\n");
		System.setProperty("java.security.krb5.conf", conf.getPath());
		System.setProperty("crushmft.kerberos_krb5_conf", conf.getPath());
		ServerSessionNFSTest.login("nfs/localhost@EXAMPLE.COM", keytab); // Java reads this krb5.conf from here on
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		settings.put("kerberos_credentials", credentials);
		Vector list = new Vector();
		list.addElement(ServerSessionHTTPTest.port("HTTP", http = ServerSessionHTTPTest.freePort()));
		Properties port = ServerSessionHTTPTest.port("NFS", nfs);
		port.put("nfs_kerberos_credential", "nfs/localhost");
		port.put("nfs_kerberos_realms", "EXAMPLE.COM");
		list.addElement(port);
		settings.put("server_list", list);
		new ServerStatus(false, settings);
		for (int x = 0; x < 100 && !(((Properties) list.elementAt(0)).getProperty("running", "").equals("true") && port.getProperty("running", "").equals("true")); x++)
			Thread.sleep(50);
		PublishTest.http = http;
		new File(dir, "own").mkdirs();
		// peer's root holds two folders, the NFS accounts' one
		for (String who : new String[] { "peer", "owner", "stranger" }) {
			new File(dir, who).mkdirs();
			Files.write(new File(dir, who + "/of_" + who + ".txt").toPath(), new byte[1]);
			ServerStatus.thisObj.common_code.writeAdminUser(who, "secret2", "MainUsers", false);
			String[] files = { "files", new File(dir, who).toURI().toString() };
			UserTools.writeVFS("MainUsers", who, who.equals("peer") ? vfs(files, new String[] { "more", new File(dir, "own").toURI().toString() }) : vfs(files), false);
		}
	}

	@AfterAll
	static void stop() throws Exception {
		ServerStatus.thisObj.stop_this_server(0);
		System.clearProperty("java.security.krb5.conf");
		System.clearProperty("crushmft.kerberos_krb5_conf");
		kdc.stop();
	}

	/** A virtual map of items, each {name, url, more settings...}, all privileges at its root. */
	static Properties vfs(String[]... items) {
		Properties virtual = new Properties();
		for (int x = 0; x < items.length; x++) {
			Properties vItem = new Properties();
			vItem.put("url", items[x][1]);
			for (int y = 2; y < items[x].length; y += 2)
				vItem.put(items[x][y], items[x][y + 1]);
			Properties item = new Properties();
			item.put("virtualPath", "/" + items[x][0]);
			item.put("name", items[x][0]);
			item.put("type", "FILE");
			item.put("vItems", new Vector(java.util.List.of(vItem)));
			virtual.put("/" + items[x][0], item);
		}
		Properties permissions = new Properties();
		permissions.put("/", "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");
		virtual.put("vfs_permissions_object", new Vector(java.util.List.of(permissions)));
		return virtual;
	}

	@Test
	public void aRefusedItemAnswersItsErrorWhileTheOthersListDownloadAndRename() throws Exception {
		Files.write(new File(dir, "peer/a.txt").toPath(), "on the peer".getBytes("UTF8"));
		Files.write(new File(dir, "own/x.txt").toPath(), "local bytes".getBytes("UTF8"));
		ServerStatus.thisObj.common_code.writeAdminUser("admin", "secret1", "MainUsers", false);
		String web = "http://peer:secret2@127.0.0.1:" + http + "/files/", refused = "http://peer:wrong@127.0.0.1:" + http + "/";
		UserTools.writeVFS("MainUsers", "admin", vfs(new String[] { "home", new File(dir, "own").toURI().toString() }, new String[] { "web", web }, new String[] { "bad", refused },
				new String[] { "single", "http://owner:secret2@127.0.0.1:" + http + "/files/" }), false);
		String r = PublishTest.post(null, "command=login&username=admin&password=secret1");
		assertTrue(r.indexOf("<response>success</response>") > 0, r);
		String cookie = r.replaceAll("(?s).*Set-Cookie: CrushAuth=([^;]*);.*", "$1"), c2f = r.replaceAll("(?s).*<c2f>(.*)</c2f>.*", "$1");
		r = Common.url_decode(PublishTest.post(cookie, "command=getXMLListing&format=stat_dmz&path=%2F&c2f=" + c2f));
		assertTrue(r.indexOf("name=home;") > 0 && r.indexOf("name=web;") > 0 && r.indexOf("name=bad;") > 0 && r.indexOf("<error_msg></error_msg>") > 0, r);
		r = Common.url_decode(PublishTest.post(cookie, "command=getXMLListing&format=stat_dmz&path=%2Fbad%2F&c2f=" + c2f));
		assertTrue(r.indexOf("<error_msg>Login refused: Access denied.</error_msg>") > 0, r);
		try (java.net.Socket s = new java.net.Socket("127.0.0.1", http)) {
			s.getOutputStream().write(("GET /home/x.txt HTTP/1.1\r\nHost: x\r\nConnection: close\r\nCookie: CrushAuth=" + cookie + "\r\n\r\n").getBytes("UTF8"));
			assertTrue(new String(s.getInputStream().readAllBytes(), "UTF8").endsWith("local bytes"));
		}
		try (java.net.Socket s = new java.net.Socket("127.0.0.1", http)) {
			s.getOutputStream().write(("GET /bad/x.txt HTTP/1.1\r\nHost: x\r\nConnection: close\r\nCookie: CrushAuth=" + cookie + "\r\n\r\n").getBytes("UTF8"));
			assertTrue(new String(s.getInputStream().readAllBytes(), "UTF8").endsWith("Login refused: Access denied."));
		}
		// through the http:// item, the peer's web interface renames the file
		r = PublishTest.post(cookie, "command=rename&path=%2Fweb%2F&name1=a.txt&name2=b.txt&c2f=" + c2f);
		assertTrue(new File(dir, "peer/b.txt").isFile(), r);
		assertFalse(new File(dir, "peer/a.txt").exists());
		// and in an account whose one item is its root
		Files.write(new File(dir, "owner/ren-d.txt").toPath(), new byte[1]);
		r = PublishTest.post(cookie, "command=rename&path=%2Fsingle%2F&name1=ren-d.txt&name2=ren-e.txt&c2f=" + c2f);
		assertTrue(new File(dir, "owner/ren-e.txt").isFile(), r);
		assertFalse(new File(dir, "owner/ren-d.txt").exists());
	}

	/** The names a folder of the VFS lists. */
	static String names(VFS vfs, String path) throws Exception {
		String names = "";
		Vector list = vfs.getListing(new Vector(), path);
		for (int x = 0; x < list.size(); x++)
			names += ((Properties) list.elementAt(x)).getProperty("name") + " ";
		return names;
	}

	@Test
	public void twoNfsItemsOfOneServerKeepTheirOwnIdentities() throws Exception {
		String url = "nfs://127.0.0.1:" + nfs + "/";
		VFS vfs = new VFS(new Vector(java.util.List.of(vfs(new String[] { "one", url, "security", "krb5p", "kerberos_credential", "owner", "service_principal", "nfs/localhost@EXAMPLE.COM", "privileged_port", "false" },
				new String[] { "two", url, "security", "krb5p", "kerberos_credential", "stranger", "service_principal", "nfs/localhost@EXAMPLE.COM", "privileged_port", "false" },
				new String[] { "sub", url + "sub/", "security", "krb5p", "kerberos_credential", "owner", "service_principal", "nfs/localhost@EXAMPLE.COM", "privileged_port", "false" }))));
		new File(dir, "owner/sub").mkdirs();
		Files.write(new File(dir, "owner/sub/in_sub.txt").toPath(), new byte[1]);
		try {
			assertEquals("in_sub.txt ", names(vfs, "/sub/"));
			assertTrue((" " + names(vfs, "/one/")).indexOf(" of_owner.txt ") >= 0 && names(vfs, "/one/").indexOf("stranger") < 0);
			assertEquals("of_stranger.txt ", names(vfs, "/two/"));
		} finally {
			vfs.disconnect();
		}
	}

	/** 12 GETs at once in one nfs:// item: each request's client has an owner of its own, so none ends another's session */
	@Test
	public void parallelDownloadsInOneNfsItemAllComeBackWhole() throws Exception {
		byte[] data = new byte[2_000_000];
		new java.util.Random(7).nextBytes(data);
		Files.write(new File(dir, "owner/twelve.bin").toPath(), data);
		ServerStatus.thisObj.common_code.writeAdminUser("nfsweb", "secret1", "MainUsers", false);
		UserTools.writeVFS("MainUsers", "nfsweb", vfs(new String[] { "nfs", "nfs://127.0.0.1:" + nfs + "/", "security", "krb5p", "kerberos_credential", "owner",
				"service_principal", "nfs/localhost@EXAMPLE.COM", "privileged_port", "false" }), false);
		String r = PublishTest.post(null, "command=login&username=nfsweb&password=secret1");
		String cookie = r.replaceAll("(?s).*Set-Cookie: CrushAuth=([^;]*);.*", "$1");
		java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(12);
		try {
			Vector results = new Vector();
			for (int x = 0; x < 12; x++)
				results.addElement(pool.submit(() -> {
					try (java.net.Socket s = new java.net.Socket("127.0.0.1", http)) {
						s.setSoTimeout(60_000);
						s.getOutputStream().write(("GET /nfs/twelve.bin HTTP/1.1\r\nHost: x\r\nConnection: close\r\nCookie: CrushAuth=" + cookie + "\r\n\r\n").getBytes("UTF8"));
						byte[] b = s.getInputStream().readAllBytes();
						return java.util.Arrays.copyOfRange(b, Math.max(0, b.length - data.length), b.length);
					}
				}));
			for (int x = 0; x < 12; x++)
				assertArrayEquals(data, (byte[]) ((java.util.concurrent.Future) results.elementAt(x)).get(), "GET " + x);
		} finally {
			pool.shutdownNow();
		}
	}

	/** An upload through one sys item goes on while another item of the same server, same uid, is used */
	@Test
	public void anUploadThroughOneSysItemLastsWhileAnotherItemOfTheServerIsUsed() throws Exception {
		File export = new File(dir, "export");
		export.mkdirs();
		Files.write(new File(export, "there.txt").toPath(), new byte[1]);
		net.velledex.server.Nfs4Server server = new net.velledex.server.Nfs4Server(net.velledex.server.Nfs4ServerConfig.defaults()
				.authenticator(net.velledex.server.vfs.NfsAuthenticator.fixed(new net.velledex.server.vfs.LocalFileSystem(export.toPath()))));
		server.startWithoutListener();
		java.net.ServerSocket listener = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
		Thread.ofVirtual().start(() -> {
			try {
				while (true)
					server.serveSocket(listener.accept());
			} catch (Exception e) {
				// the listener closed
			}
		});
		String url = "nfs://127.0.0.1:" + listener.getLocalPort() + "/";
		VFS vfs = new VFS(new Vector(java.util.List.of(vfs(new String[] { "one", url, "security", "sys", "uid", "1000", "gid", "1000", "privileged_port", "false" },
				new String[] { "two", url, "security", "sys", "uid", "1000", "gid", "1001", "privileged_port", "false" }))));
		byte[] block = new byte[65536];
		new java.util.Random(9).nextBytes(block);
		try {
			com.branevik.client.GenericClient one = vfs.getClient(vfs.get_item("/one/"));
			try (OutputStream out = one.upload("/up.bin", 0, true, true)) {
				for (int x = 0; x < 64; x++) {
					out.write(block);
					if (x == 8)
						assertTrue((" " + names(vfs, "/two/")).indexOf(" there.txt ") >= 0);
				}
			}
			vfs.releaseClient(one);
			assertEquals(64L * block.length, new File(export, "up.bin").length());
		} finally {
			vfs.disconnect();
			listener.close();
			server.close();
		}
	}
}
