/*
 * Starts Kerby's in-process KDC on loopback TCP, exports service, admin and bob principals to one
 * keytab, writes a krb5.conf naming that KDC, and starts the server with a single NFS item that
 * accepts with the service credential. Both users are written as MainUsers with a home folder as
 * their VFS; admin's site is (CONNECT) and bob's is empty. The project's NFS client, set to krb5p
 * with the admin credential, lists, downloads, uploads, renames and deletes, and each result is
 * checked on disk. bob's login with the same setup must fail with NFS4ERR_ACCESS. The finally
 * block stops the server and KDC and clears the krb5.conf properties for later tests.
 */
package branevik.server.nfs;

import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.Common;
import branevik.handlers.UserTools;
import branevik.server.ServerStatus;

import com.branevik.client.GenericClient;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;


/**
 * The server started with an NFS port on loopback, accepting with a keytab from a KDC started
 * here; the project's NFS client, logged in to the KDC as the admin, works on their folders with krb5p.
 */
public class ServerSessionNFSTest {
	/**
	 * A new folder for each test instance; it holds the KDC work files, keytab, krb5.conf, users
	 * and home folders.
	 */
	@TempDir
	File dir;

	/**
	 * Port 0 lets the OS pick a free port, which is released on close before the caller binds it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A JAAS login from the keytab, reading the krb5.conf again. */
	public static Subject login(String principal, File keytab) throws Exception {
		// One Krb5LoginModule entry whatever name is asked for, REQUIRED, taking the key from the
		// keytab without prompting; refreshKrb5Config makes it read krb5.conf again.
		Configuration jaas = new Configuration() {
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of("principal", principal, "useKeyTab", "true",
								"keyTab", keytab.getPath(), "doNotPrompt", "true", "refreshKrb5Config", "true")) };
			}
		};
		LoginContext lc = new LoginContext("nfs", null, null, jaas);
		lc.login();
		return lc.getSubject();
	}

	static void user(File dir, String name, String site) throws Exception {
		Properties u = new Properties();
		// The stored password is a hash of a value nothing signs in with, salted with the salt
		// stored next to it; these users come in through Kerberos credentials.
		u.put("password", ServerStatus.thisObj.common_code.encode_pass("unused-" + name, "SHA256", "salt_" + name));
		u.put("salt", "salt_" + name);
		// The site decides admission: admin gets (CONNECT) and bob "", and the end of the test
		// expects bob to be refused.
		u.put("site", site);
		UserTools.writeUser("MainUsers", name, u);
		new File(dir, name).mkdirs();
		Properties vItem = new Properties();
		// A single vItem pointing at dir/name as a file URI makes that folder the home.
		vItem.put("url", new File(dir, name).toURI().toString());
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
		UserTools.writeVFS("MainUsers", name, virtual, false);
	}

	@Test
	public void adminListsReadsWritesRenamesAndDeletesOverAnNfsPort() throws Exception {
		// UDP is off, and the krb5.conf below sets udp_preference_limit = 1 so Java's Kerberos
		// clients use TCP too.
		int kdcPort = freePort();
		SimpleKdcServer kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir);
		kdc.setKdcHost("127.0.0.1");
		kdc.setKdcRealm("EXAMPLE.COM");
		kdc.setAllowUdp(false);
		kdc.setKdcTcpPort(kdcPort);
		kdc.init();
		kdc.start();
		Properties item = null;
		try {
			File keytab = new File(dir, "nfs.keytab");
			// All three principals go into one keytab, which serves as the server's key and as
			// both users' credentials.
			kdc.createPrincipal("nfs/localhost", "nfs-secret");
			kdc.createPrincipal("admin", "admin-secret");
			kdc.createPrincipal("bob", "bob-secret");
			kdc.exportPrincipals(keytab);
			File conf = new File(dir, "krb5.conf");
			// dns_canonicalize_hostname = false keeps the service name nfs/localhost as written,
			// matching the principal just created.
			Files.writeString(conf.toPath(), "[libdefaults]\n default_realm = EXAMPLE.COM\n dns_canonicalize_hostname = false\n"
					+ " udp_preference_limit = 1\n[realms]\n EXAMPLE.COM = {\n  kdc = 127.0.0.1:" + kdcPort + "\n }\n");
			System.setProperty("java.security.krb5.conf", conf.getPath());
			System.setProperty("crushmft.kerberos_krb5_conf", conf.getPath()); // the krb5.conf the server's NFS client logs in with
			login("nfs/localhost@EXAMPLE.COM", keytab); // Java reads this krb5.conf from here on

			System.setProperty("crushmft.users", dir.getPath() + "/users/");
			Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
			Properties credential = new Properties();
			// The credential named "nfs" is the one the NFS item names in nfs_kerberos_credential;
			// the rows named admin and bob are the ones the clients name below.
			credential.put("name", "nfs");
			credential.put("keytab", keytab.getPath());
			credential.put("principal", "nfs/localhost@EXAMPLE.COM");
			Vector credentials = new Vector();
			credentials.addElement(credential);
			for (String who : new String[] { "admin", "bob" }) {
				Properties row = new Properties();
				row.put("name", who);
				row.put("keytab", keytab.getPath());
				row.put("principal", who + "@EXAMPLE.COM");
				credentials.addElement(row);
			}
			settings.put("kerberos_credentials", credentials);
			item = new Properties();
			item.put("serverType", "NFS");
			item.put("ip", "127.0.0.1");
			int port = freePort();
			item.put("port", "" + port);
			item.put("linkedServer", "MainUsers");
			item.put("nfs_kerberos_credential", "nfs");
			item.put("nfs_kerberos_realms", "EXAMPLE.COM");
			Vector list = new Vector();
			list.addElement(item);
			settings.put("server_list", list);
			new ServerStatus(false, settings);
			user(dir, "admin", "(CONNECT)");
			user(dir, "bob", "");
			// The only item in admin's home, so the listing below has one entry.
			Files.writeString(new File(dir, "admin/there.txt").toPath(), "from the server");
			// Waits up to 100 × 50 ms, five seconds, for the server to mark the item running.
			for (int x = 0; x < 100 && !item.getProperty("running", "").equals("true"); x++)
				Thread.sleep(50);

			// the project's NFS client, as a job's copy would use it
			GenericClient c = com.branevik.client.Common.getClient("NFS://127.0.0.1:" + port + "/", "test", new Vector());
			// The service principal must match the one exported to the keytab that the server
			// accepts with.
			c.setConfig("security", "krb5p");
			c.setConfig("kerberos_credential", "admin");
			c.setConfig("service_principal", "nfs/localhost@EXAMPLE.COM");
			c.setConfig("privileged_port", "false");
			c.login("", "", null);
			Vector listed = new Vector();
			c.list("/", listed);
			// a VFS of one folder shows that folder's items at its root
			assertEquals(1, listed.size(), listed.toString());
			assertEquals("there.txt", ((Properties) listed.elementAt(0)).getProperty("name"));
			assertEquals("from the server", new String(c.download("/there.txt", 0, -1, true).readAllBytes(), "UTF8"));
			// Closing the stream in try-with-resources ends the upload before the file is checked
			// on disk.
			try (OutputStream out = c.upload("/new.txt", 0, true, true)) {
				out.write("written over nfs".getBytes("UTF8"));
			}
			assertEquals("written over nfs", Files.readString(new File(dir, "admin/new.txt").toPath()));
			assertTrue(c.rename("/new.txt", "/moved.txt", false));
			assertEquals("written over nfs", Files.readString(new File(dir, "admin/moved.txt").toPath()));
			assertTrue(c.delete("/moved.txt"));
			assertFalse(new File(dir, "admin/moved.txt").exists());
			c.logout();

			// bob's ticket is good, but the unlicensed server admits only admin-site users
			GenericClient b = com.branevik.client.Common.getClient("NFS://127.0.0.1:" + port + "/", "test", new Vector());
			b.setConfig("security", "krb5p");
			b.setConfig("kerberos_credential", "bob");
			b.setConfig("service_principal", "nfs/localhost@EXAMPLE.COM");
			b.setConfig("privileged_port", "false");
			// Same settings as admin apart from the credential, so a message containing
			// NFS4ERR_ACCESS shows the refusal came from the NFS server's admission check and not
			// from Kerberos.
			Exception e = assertThrows(Exception.class, () -> b.login("", "", null));
			assertTrue(e.getMessage().indexOf("NFS4ERR_ACCESS") >= 0, e.getMessage());
		} finally {
			// thisObj is still null when the test fails before the server is constructed.
			if (ServerStatus.thisObj != null)
				ServerStatus.thisObj.stop_this_server(0);
			// Cleared so later tests in the same JVM do not use this KDC's krb5.conf.
			System.clearProperty("java.security.krb5.conf");
			System.clearProperty("crushmft.kerberos_krb5_conf");
			kdc.stop();
		}
	}
}
