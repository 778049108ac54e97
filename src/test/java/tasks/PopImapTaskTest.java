package tasks;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.client.Common;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class PopImapTaskTest {
	GreenMail mail = null;
	GreenMailUser user = null;
	String level = null;

	@BeforeEach
	public void mailbox() throws Exception {
		mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort());
		mail.start();
		user = mail.setUser("jobs@example.com", "jobs", "secret");
		for (String[] m : new String[][] { { "boss@example.com", "Invoice 7", "inv7.pdf" }, { "spam@example.net", "Offer", "offer.txt" } }) {
			MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
			msg.setFrom(new InternetAddress(m[0]));
			msg.setSubject(m[1]);
			MimeBodyPart text = new MimeBodyPart();
			text.setText("see attached");
			MimeBodyPart file = new MimeBodyPart();
			file.setContent(("content of " + m[2]).getBytes(), "application/octet-stream");
			file.setFileName(m[2]);
			file.setDisposition(MimeBodyPart.ATTACHMENT);
			msg.setContent(new MimeMultipart(text, file));
			user.deliver(msg);
		}
		level = Common.System2.getProperty("enterprise_level");
	}

	@AfterEach
	public void stop() {
		mail.stop();
		if (level == null)
			Common.System2.remove("enterprise_level");
		else
			Common.System2.put("enterprise_level", level);
	}

	Properties task(Path out) throws Exception {
		return JobRuns.task("1", "PopImap", null, "mail_protocol", "imap", "mail_host", "127.0.0.1", "mail_port", "" + mail.getImap().getPort(), "mail_user", "jobs",
				"mail_pass", Common.encryptDecrypt("secret", true), "mail_path", "file://" + out.toAbsolutePath() + "/", "mail_attachments", "true", "mail_from_filter", "*@example.com",
				"mail_unread", "true", "mail_read", "true", "mail_copy_folder", "Done");
	}

	/** PopImap saves the attachments of the unread mails its filter takes, marks them read and copies them to a folder. */
	@Test
	public void popImapSavesAttachments(@TempDir Path home) throws Exception {
		Common.System2.put("enterprise_level", "1"); // as a runner of a licensed server has it
		Path out = home.resolve("mail");
		Properties info = JobRuns.run(home, "popimap", new Vector(), task(out));
		assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
		assertEquals("content of inv7.pdf", new String(Files.readAllBytes(out.resolve("inv7.pdf"))));
		assertFalse(Files.exists(out.resolve("offer.txt")));
		Properties item = (Properties) ((Vector) info.get("newItems")).lastElement();
		assertEquals("Invoice 7", item.getProperty("mail_subject"));
		jakarta.mail.Store store = mail.getImap().createStore();
		store.connect("jobs", "secret");
		Folder inbox = store.getFolder("INBOX");
		inbox.open(Folder.READ_ONLY);
		assertTrue(inbox.getMessages()[0].isSet(Flags.Flag.SEEN));
		assertFalse(inbox.getMessages()[1].isSet(Flags.Flag.SEEN));
		assertEquals(1, store.getFolder("Done").getMessageCount());
		store.close();
	}

	/** Without a licence that gives jobs (enterprise level 0), PopImap refuses to run. */
	@Test
	public void popImapRefusedWithoutJobsLicence(@TempDir Path home) throws Exception {
		Common.System2.put("enterprise_level", "0");
		Path out = home.resolve("mail");
		Properties info = JobRuns.run(home, "popimap_unlicensed", new Vector(), task(out));
		assertEquals("completed-errors", JobRuns.tracker(info).getProperty("status"));
		assertTrue(JobRuns.log(info).indexOf("license does not include jobs") > 0);
		assertFalse(Files.exists(out));
	}
}
