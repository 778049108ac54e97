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
}
