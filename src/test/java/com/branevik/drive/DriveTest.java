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

	@Test
	public void serverFilesAreServedOnTheLoopbackShareAndNewOnesUploaded() throws Exception {
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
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
		File home = new File(dir, "home");
		home.mkdirs();
		Files.write(new File(home, "report.txt").toPath(), "quarterly".getBytes());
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
		permissions.put("/", "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");
		Vector v = new Vector();
		v.addElement(permissions);
		Properties virtual = new Properties();
		virtual.put("/home", folder);
		virtual.put("vfs_permissions_object", v);
		UserTools.writeVFS("MainUsers", "admin", virtual, false);
		for (int x = 0; x < 100 && !item.getProperty("running", "").equals("true"); x++)
			Thread.sleep(50);

		Properties prefs = new Properties();
		prefs.put("base_url", "http://127.0.0.1:" + item.getProperty("port") + "/");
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
}
