package tasks;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class EmailTaskTest {

	/** An Email task sends one mail over the task's own SMTP server, naming the items and carrying them attached. */
	@Test
	public void emailSendsTheItemsAttached(@TempDir Path home) throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		try {
			Vector items = new Vector();
			items.addElement(JobRuns.item(Files.write(Files.createDirectories(home.resolve("in")).resolve("report.csv"), "a,b\n".getBytes()).toFile()));
			Properties info = JobRuns.run(home, "email", items, JobRuns.task("1", "Email", null, "smtp_custom", "true", "smtp_server", "127.0.0.1:" + smtp.getSmtp().getPort(),
					"emailFrom", "jobs@example.com", "emailTo", "ops@example.com", "emailSubject", "Files: {name}", "emailBody", "Sent {name}", "attachFiles", "true"));
			assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
			MimeMessage[] got = smtp.getReceivedMessages();
			assertEquals(1, got.length);
			assertEquals("Files: report.csv", got[0].getSubject());
			MimeMultipart mp = (MimeMultipart) got[0].getContent();
			assertEquals("report.csv", mp.getBodyPart(1).getFileName());
		} finally {
			smtp.stop();
		}
	}

	/** A runner's Email task over SMTPS pins the server's self-signed certificate on first use; a host pinned to another certificate is refused. */
	@Test
	public void emailPinsTheMailServersCertificate(@TempDir Path home) throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS).dynamicPort());
		smtp.start();
		String config = System.getProperty("crushmft.config");
		System.setProperty("crushmft.config", home + "/");
		try {
			Properties task = JobRuns.task("1", "Email", null, "smtp_custom", "true", "smtp_server", "127.0.0.1:" + smtp.getSmtps().getPort(), "smtp_ssl", "true",
					"emailFrom", "jobs@example.com", "emailTo", "ops@example.com", "emailSubject", "Pinned", "emailBody", "x");
			Properties info = JobRuns.run(home, "pinned", new Vector(), task);
			assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
			assertEquals(1, smtp.getReceivedMessages().length);
			assertTrue(new String(Files.readAllBytes(home.resolve("cert_pins.txt"))).contains("smtp|127.0.0.1|"));
			Files.delete(home.resolve("cert_pins.txt"));
			com.branevik.client.CertPinStore.verifyOrPinChain("smtp", "127.0.0.1", null, false, new java.security.cert.X509Certificate[] { com.branevik.as2core.TestKeys.cert(com.branevik.as2core.TestKeys.keys(), "CN=mail") }, "RSA");
			info = JobRuns.run(home, "refused", new Vector(), task);
			assertNotEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
			assertEquals(1, smtp.getReceivedMessages().length);
		} finally {
			if (config == null)
				System.clearProperty("crushmft.config");
			else
				System.setProperty("crushmft.config", config);
			smtp.stop();
		}
	}
}
