package tasks;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.client.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Pgp and Cms tasks in jobs: a file encrypted (and signed) by one job comes back whole from the next, and a signature from another key fails. */
public class FileCryptoTasksTest {

	static final String DATA = "ISA*00*file crypto\n".repeat(200);

	static Vector item(Path f) {
		Vector v = new Vector();
		v.addElement(JobRuns.item(f.toFile()));
		return v;
	}

	@Test
	public void pgpSignsAndEncryptsThenDecryptsAndVerifies(@TempDir Path home) throws Exception {
		Common.generateKeyPair(home.resolve("alice.key").toString(), 2048, 0, "secret", "Alice <alice@test>");
		Common.generateKeyPair(home.resolve("bob.key").toString(), 2048, 0, "secret", "Bob <bob@test>");
		Path f = Files.write(Files.createDirectories(home.resolve("out")).resolve("invoice.edi"), DATA.getBytes("UTF8"));
		String pass = Common.encryptDecrypt("secret", true);
		Properties info = JobRuns.run(home, "pgpout", item(f), JobRuns.task("1", "Pgp", null, "encryption_method", "encrypt", "key_path", home.resolve("bob.pub").toString(), "sign", "true",
				"private_key_path", home.resolve("alice.key").toString(), "key_password", pass));
		assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
		Path enc = home.resolve("out/invoice.edi.pgp");
		assertFalse(new String(Files.readAllBytes(enc), "ISO-8859-1").contains("file crypto"));
		info = JobRuns.run(home, "pgpin", item(enc), JobRuns.task("1", "Pgp", null, "encryption_method", "decrypt", "key_path", home.resolve("bob.key").toString(), "key_password", pass, "verify",
				"true", "public_key_path", home.resolve("alice.pub").toString(), "delete_original", "false"));
		assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
		assertEquals(DATA, new String(Files.readAllBytes(home.resolve("out/invoice.edi")), "UTF8"));
		// Bob's own key did not sign it
		info = JobRuns.run(home, "pgpforged", item(enc), JobRuns.task("1", "Pgp", null, "encryption_method", "decrypt", "key_path", home.resolve("bob.key").toString(), "key_password", pass,
				"verify", "true", "public_key_path", home.resolve("bob.pub").toString(), "delete_original", "false"));
		assertTrue(JobRuns.log(info).contains("Verification failed"), JobRuns.log(info));
	}

	/** A file on an FTP server: the task reads it and writes its encrypted copy through two clients, not one client taken twice. */
	@Test
	public void pgpEncryptsAFileOnAnFtpServer(@TempDir Path home) throws Exception {
		Common.generateKeyPair(home.resolve("bob.key").toString(), 2048, 0, "secret", "Bob <bob@test>");
		File root = Files.createDirectories(home.resolve("ftproot")).toFile();
		Files.write(new File(root, "invoice.edi").toPath(), DATA.getBytes("UTF8"));
		FtpServerFactory f = new FtpServerFactory();
		ListenerFactory l = new ListenerFactory();
		l.setServerAddress("127.0.0.1");
		l.setPort(0);
		f.addListener("default", l.createListener());
		BaseUser u = new BaseUser();
		u.setName("ftpuser");
		u.setPassword("secret");
		u.setHomeDirectory(root.getAbsolutePath());
		u.setAuthorities(java.util.Arrays.asList(new Authority[] { new WritePermission() }));
		f.getUserManager().save(u);
		FtpServer server = f.createServer();
		server.start();
		try {
			Properties p = new Properties();
			p.put("url", "ftp://ftpuser:secret@127.0.0.1:" + ((DefaultFtpServer) server).getListener("default").getPort() + "/invoice.edi");
			p.put("name", "invoice.edi");
			p.put("the_file_name", "invoice.edi");
			p.put("type", "FILE");
			Vector items = new Vector();
			items.addElement(p);
			Properties info = JobRuns.run(home, "pgpftp", items, JobRuns.task("1", "Pgp", null, "encryption_method", "encrypt", "key_path", home.resolve("bob.pub").toString()));
			assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
			assertTrue(new File(root, "invoice.edi.pgp").isFile(), JobRuns.log(info));
		} finally {
			server.stop();
		}
	}

	@Test
	public void cmsEncryptsThenDecrypts(@TempDir Path home) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair k = g.generateKeyPair();
		Date now = new Date();
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name("CN=cms"), BigInteger.ONE, new Date(now.getTime() - 60000),
				new Date(now.getTime() + 86400000L), new X500Name("CN=cms"), k.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(k.getPrivate())));
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		ks.setKeyEntry("partner", k.getPrivate(), "changeit".toCharArray(), new X509Certificate[] { cert });
		File keystore = home.resolve("keys.jks").toFile();
		try (FileOutputStream out = new FileOutputStream(keystore)) {
			ks.store(out, "changeit".toCharArray());
		}
		String pass = Common.encryptDecrypt("changeit", true);
		Path f = Files.write(Files.createDirectories(home.resolve("out")).resolve("order.xml"), DATA.getBytes("UTF8"));
		Properties info = JobRuns.run(home, "cmsout", item(f), JobRuns.task("1", "Cms", null, "cms_key_storage", keystore.getPath(), "cms_key_storage_password", pass, "cms_cert_alias", "partner"));
		assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
		Path enc = home.resolve("out/order.xml.cms");
		assertFalse(f.toFile().exists());
		assertFalse(new String(Files.readAllBytes(enc), "ISO-8859-1").contains("file crypto"));
		info = JobRuns.run(home, "cmsin", item(enc), JobRuns.task("1", "Cms", null, "cms_encryption_method", "decrypt", "cms_key_storage", keystore.getPath(), "cms_key_storage_password", pass,
				"cms_cert_alias", "partner", "cms_private_key_pass", pass));
		assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
		assertEquals(DATA, new String(Files.readAllBytes(f), "UTF8"));

		// a file that fails to decrypt is passed on to the failure path, though a later one decrypts
		JobRuns.run(home, "cmsout2", item(f), JobRuns.task("1", "Cms", null, "cms_key_storage", keystore.getPath(), "cms_key_storage_password", pass, "cms_cert_alias", "partner"));
		Vector two = item(Files.write(home.resolve("out/broken.cms"), DATA.getBytes("UTF8")));
		two.addElement(JobRuns.item(enc.toFile()));
		Properties cms = JobRuns.task("1", "Cms", null, "cms_encryption_method", "decrypt", "cms_key_storage", keystore.getPath(), "cms_key_storage_password", pass,
				"cms_cert_alias", "partner", "cms_private_key_pass", pass);
		Properties failure = new Properties();
		failure.put("type", "failure");
		failure.put("connectionID", "2");
		((Vector) cms.get("connections")).addElement(failure);
		info = JobRuns.run(home, "cmsin2", two, cms, JobRuns.task("2", "WriteFile", null, "destPath", "file://" + home.toAbsolutePath() + "/failed/{name}", "file_content", "{name}"));
		assertEquals(DATA, new String(Files.readAllBytes(f), "UTF8"));
		assertTrue(Files.exists(home.resolve("failed/broken.cms")), JobRuns.log(info));
		assertFalse(Files.exists(home.resolve("out/broken.cms.cmsdecrypting")));
	}
}
