package branevik.server;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.client.Common;
import com.branevik.client.CrushKeyStore;
import com.branevik.utils.pgp.exceptions.WrongPasswordException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The PGP key ring moves off the password every server had to one of this server's own, kept in prefs.XML. */
public class PgpRingPasswordTest {
	@TempDir
	File dir;

	@Test
	public void ringWithoutPasswordGetsOneOfItsOwn() throws Exception {
		String prefs = System.getProperty("crushmft.prefs");
		System.setProperty("crushmft.prefs", dir.getPath() + "/");
		System.setProperty("crushmft.backup", dir.getPath() + "/");
		try {
			check();
		} finally {
			if (prefs == null)
				System.clearProperty("crushmft.prefs");
			else
				System.setProperty("crushmft.prefs", prefs);
			System.clearProperty("crushmft.backup");
		}
	}

	void check() throws Exception {
		Properties settings = (Properties) Common.CLONE(ServerStatus.default_settings);
		settings.put("server_list", new Vector());
		new ServerStatus(false, settings);

		Common.generateKeyPair(new File(dir, "partner.key").getPath(), 2048, 0, "branevik", "Partner <p@test>");
		CrushKeyStore ring = new CrushKeyStore();
		ring.importKeyRing(new FileInputStream(new File(dir, "partner.key")));
		ring.setName(ring.listKeys()[0].getFingerprint(), "Our bank");
		File f = new File(dir, "pgp.keystore");
		try (FileOutputStream out = new FileOutputStream(f)) {
			ring.saveToStream(out, "");
		}
		ServerStatus.server_settings.put("pgp_keystore_url", f.toURI().toString());
		ServerStatus.server_settings.put("pgp_keystore_pass", "");

		PgpRingPassword.check("test");

		String pass = ServerStatus.thisObj.common_code.decode_pass(ServerStatus.SG("pgp_keystore_pass"));
		assertEquals(32, pass.length());
		assertTrue(new String(Files.readAllBytes(new File(dir, "prefs.XML").toPath()), "UTF8").contains(ServerStatus.SG("pgp_keystore_pass")));
		CrushKeyStore back = new CrushKeyStore();
		assertThrows(WrongPasswordException.class, () -> back.loadFromStream(new FileInputStream(f), ""));
		back.loadFromStream(new FileInputStream(f), pass);
		assertEquals("Our bank", CrushKeyStore.displayName(back, back.listKeys()[0]));
		// the ring as it was is in the backup folder, and a second check changes nothing
		File[] backups = new File(dir, "backup").listFiles();
		assertEquals(1, backups.length);
		new CrushKeyStore().loadFromStream(new FileInputStream(backups[0]), "");
		PgpRingPassword.check("again");
		// a task's pgp:// key comes from the ring through the task bridge
		assertNotNull(CrushKeyStore.find((CrushKeyStore) tasks.Bridge.call("getPGPKeystore", new Class[0]), "Our bank"));
		assertEquals(pass, ServerStatus.thisObj.common_code.decode_pass(ServerStatus.SG("pgp_keystore_pass")));
	}
}
