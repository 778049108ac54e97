/*
 * Starts one in-process server with a single SFTP listener on loopback and three users, then
 * drives it with the project's SFTP client, the SSH library's client and scp, and the OpenSSH sftp
 * command. start picks a free port, builds the server, generates an Ed25519 client key pair and
 * writes its private half to dir/id_ed25519. It then creates the users through user, which needs
 * ServerStatus.thisObj to exist already. Each user's /home maps to dir/<name>, so the tests check
 * results on disk. The users differ in site flags, public keys and privileges, and the tests rely
 * on those differences.
 */
package branevik.server;

import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.Common;
import branevik.handlers.UserTools;

import com.branevik.client.GenericClient;
import com.sshtools.client.SshClient;
import com.sshtools.client.scp.ScpClient;
import com.sshtools.common.publickey.OpenSSHPrivateKeyFile;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.components.SshKeyPair;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server started with an SFTP port on loopback, and the SSH library's client against it: the
 * project's SFTPClient and the library's scp client.
 */
public class ServerSessionSSHTest {
	@TempDir
	static File dir;
	static int port;
	static SshKeyPair key;

	@BeforeAll
	static void start() throws Exception {
		// Users and config go into the temporary folder; stop clears crushmft.config again but
		// leaves crushmft.users set.
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		System.setProperty("crushmft.config", dir.getPath() + "/");
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		Properties item = new Properties();
		item.put("serverType", "SFTP");
		item.put("ip", "127.0.0.1");
		// Port 0 lets the OS pick a free port, and the socket is closed at once so the server can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		item.put("port", "" + port);
		item.put("linkedServer", "MainUsers");
		// Only an Ed25519 host key is enabled, kept at dir/host_ed25519.
		item.put("ssh_rsa_enabled", "false");
		item.put("ssh_ed25519_enabled", "true");
		item.put("ssh_ed25519_key", new File(dir, "host_ed25519").getPath());
		Vector list = new Vector();
		list.addElement(item);
		settings.put("server_list", list);
		new ServerStatus(false, settings);
		// The private key file is written with an empty passphrase for the key login and the sftp
		// command. The public key is listed, in OpenSSH format, for admin alone.
		key = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
		Files.write(new File(dir, "id_ed25519").toPath(), new OpenSSHPrivateKeyFile(key, "", "test").getFormattedKey());
		// admin and reader carry the (CONNECT) site flag and bob none; reader gets only read and
		// view.
		user("admin", "secret1", "(CONNECT)", SshKeyUtils.getOpenSSHFormattedKey(key.getPublicKey()), "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");
		user("bob", "secret2", "", "", "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");
		user("reader", "secret3", "(CONNECT)", "", "(read)(view)");
		// The wait reads running from the same item object placed in server_list, for at most 100
		// × 50 ms, and ends without failing.
		for (int x = 0; x < 100 && !item.getProperty("running", "").equals("true"); x++)
			Thread.sleep(50);
	}

	@AfterAll
	static void stop() {
		ServerStatus.thisObj.stop_this_server(0);
		System.clearProperty("crushmft.config");
	}

	static void user(String name, String password, String site, String keys, String privs) throws Exception {
		Properties u = new Properties();
		// The password is stored as its SHA256 encoding under the salt salt_<name>, and the same
		// salt is saved in the salt field.
		u.put("password", ServerStatus.thisObj.common_code.encode_pass(password, "SHA256", "salt_" + name));
		u.put("salt", "salt_" + name);
		u.put("site", site);
		u.put("ssh_public_keys", keys);
		UserTools.writeUser("MainUsers", name, u);
		new File(dir, name).mkdirs();
		// One FILE item at /home, backed by dir/<name>, with privs applied at /, so remote paths
		// like /there.txt are files in that folder.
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

	static GenericClient client() throws Exception {
		// Each call returns a new, not yet logged-in client for the SFTP URL.
		return com.branevik.client.Common.getClient("sftp://127.0.0.1:" + port + "/", "test", new Vector());
	}

	/** The admin's password login: list, upload, download, rename, delete and folders in his VFS. */
	@Test
	public void passwordLoginWorksOnTheFiles() throws Exception {
		Files.writeString(new File(dir, "admin/there.txt").toPath(), "from the server");
		GenericClient c = client();
		c.login("admin", "secret1", "");
		Vector listed = c.list("/", new Vector());
		assertTrue(listed.toString().indexOf("there.txt") >= 0, listed.toString());
		assertEquals("from the server", new String(c.download("/there.txt", 0, -1, true).readAllBytes(), "UTF8"));
		// The 300,000 bytes follow a fixed pattern: (x × 31 + x / 7) cut to a byte. For example, x
		// = 7 gives 217 + 1 = 218, stored as -38.
		byte[] big = new byte[300000];
		for (int x = 0; x < big.length; x++)
			big[x] = (byte) (x * 31 + x / 7);
		// Closing the stream at the end of the try finishes the upload before the file is read
		// back from disk.
		try (OutputStream out = c.upload("/new.bin", 0, true, true)) {
			out.write(big);
		}
		assertArrayEquals(big, Files.readAllBytes(new File(dir, "admin/new.bin").toPath()));
		assertArrayEquals(big, c.download("/new.bin", 0, -1, true).readAllBytes());
		assertTrue(c.rename("/new.bin", "/moved.bin", false));
		assertTrue(new File(dir, "admin/moved.bin").isFile());
		assertTrue(c.delete("/moved.bin"));
		assertFalse(new File(dir, "admin/moved.bin").exists());
		assertTrue(c.makedir("/sub"));
		assertTrue(new File(dir, "admin/sub").isDirectory());
		assertTrue(c.delete("/sub"));
		// stat of a missing path answers null.
		assertNull(c.stat("/nothing.txt"));
		c.logout();
	}

	/** The admin's key logs him in, and the library's scp client copies through the scp command. */
	@Test
	public void keyLoginAndScp() throws Exception {
		GenericClient c = client();
		// The private key is given as a file URI, so login with an empty password authenticates
		// with the key listed in admin's ssh_public_keys.
		c.setConfig("ssh_private_key", new File(dir, "id_ed25519").toURI().toString());
		c.login("admin", "", "");
		assertNotNull(c.list("/", new Vector()));
		c.logout();

		File local = new File(dir, "local.txt");
		Files.writeString(local.toPath(), "over scp");
		try (SshClient ssh = new SshClient("127.0.0.1", port, "admin", key)) {
			// ScpClient resolves local names against dir, so local.txt is dir/local.txt, put at
			// the remote root, which is admin's home.
			ScpClient scp = new ScpClient(dir, ssh);
			scp.put("local.txt", "/", false);
			assertEquals("over scp", Files.readString(new File(dir, "admin/local.txt").toPath()));
			// get copies the remote files matching local*, here the local.txt just put, to
			// dir/back.txt.
			scp.get("back.txt", "local*", false);
			assertEquals("over scp", Files.readString(new File(dir, "back.txt").toPath()));
		}
	}

	/** OpenSSH's sftp puts a tree of two levels with put -r: it asks REALPATH of each folder before it makes it */
	@Test
	public void recursiveUploadArrivesWhole() throws Exception {
		File tree = new File(dir, "tree/a/b");
		tree.mkdirs();
		Files.writeString(new File(dir, "tree/x.txt").toPath(), "one");
		Files.writeString(new File(tree, "z.txt").toPath(), "two");
		Files.writeString(new File(dir, "batch").toPath(), "put -r " + new File(dir, "tree").getPath() + " /\n");
		// OpenSSH will not use a private key file that others can read, so the file is narrowed to
		// owner read and write first.
		Files.setPosixFilePermissions(new File(dir, "id_ed25519").toPath(), java.nio.file.attribute.PosixFilePermissions.fromString("rw-------"));
		// With -b, sftp exits non-zero when a batch command fails. The two -o options accept the
		// unknown host key without recording it.
		Process p = new ProcessBuilder("sftp", "-b", new File(dir, "batch").getPath(), "-i", new File(dir, "id_ed25519").getPath(), "-P", "" + port,
				"-o", "StrictHostKeyChecking=no", "-o", "UserKnownHostsFile=/dev/null", "admin@127.0.0.1").redirectErrorStream(true).start();
		// The output is read to the end before waitFor, and it serves as the failure message.
		String said = new String(p.getInputStream().readAllBytes(), "UTF8");
		assertEquals(0, p.waitFor(), said);
		assertEquals("one", Files.readString(new File(dir, "admin/tree/x.txt").toPath()));
		assertEquals("two", Files.readString(new File(dir, "admin/tree/a/b/z.txt").toPath()));
	}

	/** What the user's privileges leave out is refused: a reader reads, and may not write, rename or delete. */
	@Test
	public void privilegesRefuseWhatTheyLeaveOut() throws Exception {
		Files.writeString(new File(dir, "reader/kept.txt").toPath(), "kept");
		GenericClient c = client();
		c.login("reader", "secret3", "");
		assertEquals("kept", new String(c.download("/kept.txt", 0, -1, true).readAllBytes(), "UTF8"));
		// The upload is both opened and closed inside the lambda, so a refusal at either step
		// satisfies assertThrows.
		assertThrows(Exception.class, () -> c.upload("/new.txt", 0, true, true).close());
		assertFalse(new File(dir, "reader/new.txt").exists());
		// rename, delete and makedir report refusal by returning false.
		assertFalse(c.rename("/kept.txt", "/moved.txt", false));
		assertFalse(c.delete("/kept.txt"));
		assertFalse(c.makedir("/sub"));
		assertTrue(new File(dir, "reader/kept.txt").isFile());
		c.logout();
	}

	/** A wrong password is refused, and so is bob's right one: the unlicensed server admits admins only. */
	@Test
	public void wrongPasswordAndNonAdminAreRefused() throws Exception {
		assertThrows(Exception.class, () -> client().login("admin", "wrong", ""));
		assertThrows(Exception.class, () -> client().login("bob", "secret2", ""));
		// ServerStatus.siLG("failed_logins") must be above zero after the refused logins.
		assertTrue(ServerStatus.siLG("failed_logins") > 0);
	}
}
