package com.branevik.drive;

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
import java.util.Vector;

import net.garnolia.client.SmbClient;
import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbCredentials;
import net.garnolia.client.SmbDiskShare;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The drive against the running server's HTTP port, its volume served on loopback SMB as for a mount
 * (this machine mounts nothing, so the project's SMB client reads and writes it as the OS would).
 */
public class DriveTest {
	@TempDir
	static File dir;

	/** The server on an HTTP port of its own, its admin's account with a folder of dir for each item: the port. */
	static String start(Properties settings, String... items) throws Exception {
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		Properties item = new Properties();
		item.put("serverType", "HTTP");
		item.put("ip", "127.0.0.1");
		try (ServerSocket s = new ServerSocket(0)) {
			item.put("port", "" + s.getLocalPort());
		}
		item.put("linkedServer", "MainUsers");
		Vector list = new Vector();
		list.addElement(item);
		settings.put("server_list", list);
		new ServerStatus(false, settings);
		ServerStatus.thisObj.common_code.writeAdminUser("admin", "secret1", "MainUsers", false);
		Properties virtual = new Properties();
		for (String name : items) {
			new File(dir, name).mkdirs();
			Properties vItem = new Properties();
			vItem.put("url", new File(dir, name).toURI().toString());
			Vector vItems = new Vector();
			vItems.addElement(vItem);
			Properties folder = new Properties();
			folder.put("virtualPath", "/" + name);
			folder.put("name", name);
			folder.put("type", "FILE");
			folder.put("vItems", vItems);
			virtual.put("/" + name, folder);
		}
		Properties permissions = new Properties();
		permissions.put("/", "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");
		Vector v = new Vector();
		v.addElement(permissions);
		virtual.put("vfs_permissions_object", v);
		UserTools.writeVFS("MainUsers", "admin", virtual, false);
		for (int x = 0; x < 100 && !item.getProperty("running", "").equals("true"); x++)
			Thread.sleep(50);
		return item.getProperty("port");
	}

	@Test
	public void serverFilesAreServedOnTheLoopbackShareAndNewOnesUploaded() throws Exception {
		File home = new File(dir, "home");
		home.mkdirs();
		Files.write(new File(home, "report.txt").toPath(), "quarterly".getBytes());
		String port = start((Properties) Common.CLONE(ServerStatus.default_settings), "home");

		Properties prefs = new Properties();
		prefs.put("base_url", "http://127.0.0.1:" + port + "/");
		prefs.put("drive_upload_delay", "0");
		DriveConfig cfg = DriveConfig.fromPrefs(prefs, dir.getPath() + "/drive/");
		cfg.username = "admin";
		cfg.password = "secret1";
		Drive drive = new Drive(cfg, DriveLog.NONE);
		drive.connect();
		String[] password = new String[1];
		LinuxSmbMount mount = new LinuxSmbMount(drive.fs(), cfg, DriveLog.NONE) {
			void mountVolume(String p) {
				password[0] = p;
			}
		};
		mount.mount();
		try (SmbClient client = new SmbClient(SmbConfig.defaults());
				SmbDiskShare share = client.openShare("127.0.0.1:" + mount.port, mount.share, SmbCredentials.of(SmbMount.USER, password[0].toCharArray()))) {
			ByteArrayOutputStream back = new ByteArrayOutputStream();
			assertEquals(9, share.download("report.txt", back));
			assertEquals("quarterly", back.toString());
			share.upload("new.txt", new ByteArrayInputStream("from the drive".getBytes()));
		}
		File uploaded = new File(home, "new.txt");
		for (int x = 0; x < 200 && !(uploaded.exists() && uploaded.length() == 14); x++)
			Thread.sleep(50);
		assertEquals("from the drive", new String(Files.readAllBytes(uploaded.toPath())));
		mount.stopServer();
		drive.disconnect(5000);
		ServerStatus.thisObj.stop_this_server(0);
	}

	/**
	 * In an account with two items the drive's renames, whose names are full paths, rename a file and a folder; its upload,
	 * announced SHA-256 at login, is answered the SHA-256 of the file where hash_algorithm is SHA-256.
	 */
	@Test
	public void theDriveRenamesInAnAccountWithTwoItemsAndItsUploadIsAnsweredSha256() throws Exception {
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		settings.put("hash_algorithm", "SHA-256");
		String port = start(settings, "docs", "pics");
		DriveConfig cfg = new DriveConfig();
		cfg.base_url = "http://127.0.0.1:" + port + "/";
		cfg.username = "admin";
		cfg.password = "secret1";
		DriveHttp http = new DriveHttp(cfg);
		try {
			http.login();
			assertEquals("SHA-256", http.checksum_alg);
			byte[] b = "checked on arrival".getBytes();
			// the upload throws where the answer is not the SHA-256 of these bytes
			http.upload("/docs/f.txt", new RemoteApi.UploadSource() {
				public java.io.InputStream open() {
					return new ByteArrayInputStream(b);
				}

				public long length() {
					return b.length;
				}
			}, 0);
			http.rename("/docs/f.txt", "/docs/g.txt", false);
			http.mkdir("/docs/sub");
			http.rename("/docs/sub", "/docs/sub2", false);
			// a plain PUT is answered in hash_algorithm too
			try (java.net.Socket sock = new java.net.Socket("127.0.0.1", Integer.parseInt(port))) {
				sock.getOutputStream().write(("PUT /pics/p.txt HTTP/1.1\r\nHost: x\r\nAuthorization: Basic " + java.util.Base64.getEncoder().encodeToString("admin:secret1".getBytes()) + "\r\nContent-Length: 5\r\nConnection: close\r\n\r\nhello").getBytes());
				assertTrue(new String(sock.getInputStream().readAllBytes()).endsWith("\r\n\r\n2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824"));
			}
		} finally {
			http.close();
			ServerStatus.thisObj.stop_this_server(0);
		}
		assertArrayEquals("checked on arrival".getBytes(), Files.readAllBytes(new File(dir, "docs/g.txt").toPath()));
		assertTrue(new File(dir, "docs/sub2").isDirectory() && !new File(dir, "docs/sub").exists() && !new File(dir, "docs/f.txt").exists());
	}
}
