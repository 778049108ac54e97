package branevik.server;

import static com.branevik.job.engine.SupervisorModeTest.connection;
import static com.branevik.job.engine.SupervisorModeTest.task;
import static com.branevik.job.engine.SupervisorModeTest.vector;
import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.PreviewWorker;
import branevik.handlers.UserTools;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;

import com.branevik.job.JobFilesHandler;
import com.branevik.job.engine.SupervisorModeTest;
import com.branevik.job.link.Values;
import com.branevik.job.orch.Orchestrator;
import com.branevik.job.orch.RunRecord;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A job on a runner of the -JOB_ENGINE supervisor reaches this server through JobServices: a
 * global variable set, a preview made, a user made from a mail's text, and an AS4 send, which the
 * server's AS4 licence check refuses (the send itself is As4ReceiveTest's, behind that check).
 */
public class JobServicesTest {

	@Test
	public void runnersTasksAreAnsweredByTheServer(@TempDir Path home) throws Exception {
		As4ReceiveTest.dir = home.toFile();
		As4ReceiveTest.start();
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		Orchestrator o = SupervisorModeTest.orchestrator(home, new JobHost());
		try {
			ServerStatus.server_settings.put("jobs_location", home + "/");
			ServerStatus.server_settings.put("smtp_server", "127.0.0.1:" + smtp.getSmtp().getPort());
			ServerStatus.server_settings.put("previews_path", home + "/previews/");
			Properties preview = new Properties();
			preview.put("preview_file_extensions", "png");
			ServerStatus.server_settings.put("preview_configs", vector(preview));
			Path in = Files.createDirectories(home.resolve("in"));
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", in.resolve("photo.png").toFile());
			Files.write(in.resolve("invoice.xml"), "<invoice>7</invoice>".getBytes());
			Properties job = new Properties();
			job.put("scheduleName", "services");
			job.put("connections", vector(connection("start", "1")));
			job.put("tasks", vector(task("1", "Find", "2", "findUrl", "file://" + in.toAbsolutePath() + "/", "findFilter", "*", "depth", "1"),
					task("2", "UserVariable", "3", "varName", "GLOBAL_color", "varValue", "blue"),
					task("3", "Preview", "4", "sourceFilter", "*.png"),
					task("4", "Email", "5", "emailTo", "carol@example.com", "emailFrom", "jobs@example.com", "emailSubject", "Your account",
							"emailBody", "username=carol\npassword=pw1\nWelcome {newuser}, your password is {newuser_password}."),
					task("5", "As4", null, "sourceFilter", "*.xml", "as4_partner", "loopback")));
			Files.createDirectories(home.resolve("jobs/services"));
			assertTrue(JobFilesHandler.writeXMLObject(home + "/jobs/services/job.XML", job, "job"));
			RunRecord r = o.submit(Values.of("job", "services", "trigger", "manual", "trigger_user", ""));
			assertTrue(r.waitEnd(120000));
			String log = new String(Files.readAllBytes(new File(r.log).toPath()));
			assertEquals("blue", ((Properties) com.branevik.client.Common.System2.get("global_variables")).getProperty("GLOBAL_color"));
			assertTrue(new File(PreviewWorker.destFile(in.resolve("photo.png").toFile()) + "/p1/1.jpg").exists(), log);
			assertNotNull(UserTools.ut.getUser("MainUsers", "carol", false));
			assertEquals("Welcome carol, your password is pw1.", com.icegreen.greenmail.util.GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).trim());
			// the AS4 send is served by the server, whose licence check refuses it on an unlicensed server
			assertTrue(log.contains(Licensing.refusal(Feature.AS4)), log);
			assertFalse(home.resolve("as4user/in/invoice.xml").toFile().exists());
		} finally {
			o.stopLocalEngine(20000);
			o.stop();
			smtp.stop();
			As4ReceiveTest.stop();
		}
	}
}
