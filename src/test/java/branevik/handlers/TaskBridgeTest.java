package branevik.handlers;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.client.File_S;

import branevik.server.ServerStatus;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tasks.Bridge;

/** Tasks in the server's process reach it by name through tasks.Bridge. */
public class TaskBridgeTest {
	@TempDir
	static File dir;

	@BeforeAll
	static void server() throws Exception {
		System.setProperty("crushmft.users", dir.getPath() + "/users/");
		Properties settings = (Properties) com.branevik.client.Common.CLONE(ServerStatus.default_settings);
		settings.put("server_list", new Vector());
		new ServerStatus(false, settings);
		Properties u = new Properties();
		u.put("email", "ann@example.com");
		UserTools.writeUser("Jobs", "ann", u);
		new File(dir, "ann").mkdirs();
	}

	/** The users a UsersList task walks: the group's users, their settings and the homes of their VFS. */
	@Test
	public void usersOfAConnectionGroup() throws Exception {
		Properties virtual = new Properties();
		Properties home = new Properties();
		Properties vItem = new Properties();
		vItem.put("url", new File(dir, "ann").toURI().toString());
		Vector vItems = new Vector();
		vItems.addElement(vItem);
		home.put("virtualPath", "/home");
		home.put("name", "home");
		home.put("vItems", vItems);
		virtual.put("/home", home);
		UserTools.writeVFS("Jobs", "ann", virtual, false);
		Properties groups = new Properties();
		Vector staff = new Vector();
		staff.addElement("ann");
		groups.put("staff", staff);
		UserTools.writeGroups("Jobs", groups);

		assertEquals(staff, Bridge.call("listUsers", new Class[] { String.class }, "Jobs"));
		assertEquals(staff, ((Properties) Bridge.call("listUserGroups", new Class[] { String.class }, "Jobs")).get("staff"));
		assertEquals("ann@example.com", ((Properties) Bridge.call("getUserInfo", new Class[] { String.class, String.class }, "Jobs", "ann")).getProperty("email"));
		Vector homes = (Vector) Bridge.call("getUserVFSHomes", new Class[] { String.class, String.class }, "Jobs", "ann");
		Properties item = (Properties) ((Vector) ((Properties) ((Properties) homes.elementAt(0)).get("/home")).get("vItems")).elementAt(0);
		assertEquals(vItem.getProperty("url"), item.getProperty("url"));
		assertNull(Bridge.call("vfsItem", new Class[] { String.class, String.class, String.class }, "Jobs", "nobody", "/home"));
	}

	/** A task's pgp:// key comes from the server's key ring, opened with pgp_keystore_pass. */
	@Test
	public void pgpKeysOfTheServersKeyRing() throws Exception {
		com.branevik.client.Common.generateKeyPair(dir.getPath() + "/partner.key", 2048, 0, "branevik", "Partner <p@test>");
		com.branevik.client.CrushKeyStore ring = new com.branevik.client.CrushKeyStore();
		ring.importKeyRing(new java.io.FileInputStream(dir.getPath() + "/partner.key"));
		ring.setName(ring.listKeys()[0].getFingerprint(), "Our bank");
		File f = new File(dir, "pgp.keystore");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
			ring.saveToStream(out, "ring pass");
		}
		ServerStatus.server_settings.put("pgp_keystore_url", f.toURI().toString());
		ServerStatus.server_settings.put("pgp_keystore_pass", ServerStatus.thisObj.common_code.encode_pass("ring pass", "DES"));
		com.branevik.client.CrushKeyStore ks = (com.branevik.client.CrushKeyStore) Bridge.call("getPGPKeystore", new Class[0]);
		assertNotNull(com.branevik.client.CrushKeyStore.find(ks, "Our bank").getPrivateKeyAsString());
		// a ring that does not open with the password is no ring for the task
		ServerStatus.server_settings.put("pgp_keystore_pass", ServerStatus.thisObj.common_code.encode_pass("other", "DES"));
		assertNull(Bridge.call("getPGPKeystore", new Class[0]));
	}

	/** The name the key list gives a key (as ApiPgp lists it) finds that key, also when another key shows its user id as its name. */
	@Test
	public void eachListedKeyNameFindsItsKey() throws Exception {
		com.branevik.client.CrushKeyStore ring = new com.branevik.client.CrushKeyStore();
		String[] uids = { "Partner", "Partner <m@test>" };
		for (int x = 0; x < uids.length; x++) {
			com.branevik.client.Common.generateKeyPair(dir.getPath() + "/named" + x + ".key", 2048, 0, "branevik", uids[x]);
			ring.importKeyRing(new java.io.FileInputStream(dir.getPath() + "/named" + x + ".key"));
		}
		for (com.branevik.utils.pgp.KeyPairInformation k : ring.listKeys())
			assertEquals(k.getKeyIDHex(), com.branevik.client.CrushKeyStore.find(ring, com.branevik.client.CrushKeyStore.reference(ring, k)).getKeyIDHex());
	}

	/** A run's state written by the job flow through the bridge reads back; an engine's figures reach server_info for the meters and the cluster view. */
	@Test
	public void runStateAndEngineFigures() throws Exception {
		String path = dir.getPath() + "/jobs/j1/inprogress/run1.XML";
		Properties tracker = new Properties();
		tracker.put("id", "run1");
		tracker.put("status", "running");
		Bridge.call("writeXMLObject", new Class[] { String.class, Object.class, String.class }, path, tracker, "tracker");
		assertEquals("running", ((Properties) Bridge.call("readJobXMLObject", new Class[] { File_S.class }, new File_S(path))).getProperty("status"));

		Properties p = new Properties();
		p.put("job_host", "127.0.0.1");
		p.put("job_ram_used", "300");
		Bridge.call("updateJobJVMStats", new Class[] { Properties.class }, p);
		assertEquals("300", ServerStatus.siSG("job_ram_used"));
		assertEquals("300", ServerStatus.siSG("job_hosts_info-127.0.0.1-job_ram_used"));
	}
}
