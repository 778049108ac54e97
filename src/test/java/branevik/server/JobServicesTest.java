package branevik.server;

import static com.branevik.job.engine.SupervisorModeTest.connection;
import static com.branevik.job.engine.SupervisorModeTest.task;
import static com.branevik.job.engine.SupervisorModeTest.vector;
import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.PreviewWorker;
import branevik.handlers.UserTools;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;

import com.branevik.job.JobBroker;
import com.branevik.job.JobFilesHandler;
import com.branevik.job.engine.SupervisorModeTest;
import com.branevik.job.link.Identity;
import com.branevik.job.link.Values;
import com.branevik.job.orch.Orchestrator;
import com.branevik.job.orch.RunRecord;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A job on a runner of the -JOB_ENGINE supervisor reaches this server through JobServices: a
 * global variable set, a preview made, a user made from a mail's text, and an AS4 send, which the
 * server's AS4 licence check refuses (the send itself is As4ReceiveTest's, behind that check).
 */
public class JobServicesTest {
	@TempDir
	Path home;
	GreenMail smtp;
	Orchestrator o;

	@BeforeEach
	void start() throws Exception {
		As4ReceiveTest.dir = home.toFile();
		As4ReceiveTest.start();
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		o = SupervisorModeTest.orchestrator(home, new JobHost());
		ServerStatus.server_settings.put("jobs_location", home + "/");
		ServerStatus.server_settings.put("smtp_server", "127.0.0.1:" + smtp.getSmtp().getPort());
	}

	@AfterEach
	void stop() throws Exception {
		o.stopLocalEngine(20000);
		o.stop();
		smtp.stop();
		As4ReceiveTest.stop();
	}

	@Test
	public void runnersTasksAreAnsweredByTheServer() throws Exception {
		ServerStatus.server_settings.put("previews_path", home + "/previews/");
		Properties preview = new Properties();
		preview.put("preview_file_extensions", "png");
		ServerStatus.server_settings.put("preview_configs", vector(preview));
		Path in = Files.createDirectories(home.resolve("in"));
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", in.resolve("photo.png").toFile());
		Files.write(in.resolve("invoice.xml"), "<invoice>7</invoice>".getBytes());
		job("services", task("1", "Find", "2", "findUrl", "file://" + in.toAbsolutePath() + "/", "findFilter", "*", "depth", "1"),
				task("2", "UserVariable", "3", "varName", "GLOBAL_color", "varValue", "blue"),
				task("3", "Preview", "4", "sourceFilter", "*.png"),
				task("4", "Email", "5", "emailTo", "carol@example.com", "emailFrom", "jobs@example.com", "emailSubject", "Your account",
						"emailBody", "username=carol\npassword=pw1\nWelcome {newuser}, your password is {newuser_password}."),
				task("5", "As4", null, "sourceFilter", "*.xml", "as4_partner", "loopback"));
		RunRecord r = o.submit(Values.of("job", "services", "trigger", "manual", "trigger_user", ""));
		assertTrue(r.waitEnd(120000));
		String log = new String(Files.readAllBytes(new File(r.log).toPath()));
		// the runner reads the server's job_log_name as the server does: unset, the log is named after the job and run
		assertTrue(r.log.endsWith("/logs/jobs/services_" + r.id + ".log"), r.log);
		assertEquals("blue", ((Properties) com.branevik.client.Common.System2.get("global_variables")).getProperty("GLOBAL_color"));
		assertTrue(new File(PreviewWorker.destFile(in.resolve("photo.png").toFile()) + "/p1/1.jpg").exists(), log);
		assertNotNull(UserTools.ut.getUser("MainUsers", "carol", false));
		assertEquals("Welcome carol, your password is pw1.", com.icegreen.greenmail.util.GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).trim());
		// the AS4 send is served by the server, whose licence check refuses it on an unlicensed server
		assertTrue(log.contains(Licensing.refusal(Feature.AS4)), log);
		assertFalse(home.resolve("as4user/in/invoice.xml").toFile().exists());
	}

	/** A Java task that runs a report through the task bridge, as a task of the server's reports would. */
	public static class ReportTask extends tasks.Task {
		public ReportTask(Properties prefs, Vector items, Properties info, Vector threads) {
			super(prefs, items, info, threads);
		}

		public void run() {
			Properties params = new Properties();
			params.put("report", "transfers");
			try {
				msg("Report: " + tasks.Bridge.call("runReport", new Class[] { Properties.class }, params));
			} catch (Exception e) {
				msg(e);
			}
		}
	}

	/**
	 * A job on a runner has the server change and read a group, share (refused unlicensed), run a
	 * linked job on the other servers (none answer), run a plugin's job, hand a job to an agent's
	 * engine that comes up after it and read back its log, and run a report (refused unlicensed);
	 * its failing last task sends the JOB_FAILURE mail.
	 */
	@Test
	public void linkedJobsAgentsAndTheFailureMail() throws Exception {
		JobBroker.orch = o;
		Process agent = null;
		try {
			Properties failure = new Properties();
			failure.put("name", "JOB_FAILURE");
			failure.put("emailFrom", "jobs@example.com");
			failure.put("emailReplyTo", "ops@example.com");
			failure.put("emailSubject", "A job failed");
			failure.put("emailBody", "It failed.");
			ServerStatus.server_settings.put("email_templates", vector(failure));
			Properties plugin = new Properties();
			plugin.put("pluginName", "QualaLor");
			plugin.put("subItem", "pjob");
			plugin.put("connections", vector(connection("start", "1")));
			plugin.put("tasks", vector(task("1", "UserVariable", null, "varName", "GLOBAL_plugin", "varValue", "ran")));
			ServerStatus.server_settings.put("plugins", new Vector(java.util.Collections.singletonList(vector(plugin))));
			Properties groups = new Properties();
			groups.put("admins", new Vector(java.util.Collections.singletonList("alice")));
			UserTools.writeGroups("MainUsers", groups);
			Path in = Files.createDirectories(home.resolve("in"));
			Files.write(in.resolve("a.txt"), "a".getBytes());
			job("other", task("1", "UserVariable", null, "varName", "GLOBAL_other", "varValue", "ran"));
			job("agentjob", task("1", "UserVariable", null, "varName", "GLOBAL_agent", "varValue", "there"));
			job("links", task("1", "Find", "2", "findUrl", "file://" + in.toAbsolutePath() + "/", "findFilter", "*", "depth", "1"),
					task("2", "UserVariable", "3", "varName", "GLOBAL_members", "varValue", "{group_add_start}admins:dave{group_add_end}{group_remove_user_start}admins:alice{group_remove_user_end}{group_start}admins{group_end}",
							"varName1", "GLOBAL_share", "varValue1", "{share:baseUrl=http://127.0.0.1/}{share_url}"),
					task("3", "Link", "4", "link", "job:other", "use_dmz", "All Internal"), task("4", "Link", "5", "link", "plugin:QualaLor:pjob"),
					task("5", "Link", "6", "link", "job:agentjob", "use_dmz", "agent:A1"), task("6", "Java", "7", "full_class", ReportTask.class.getName()),
					task("7", "NoSuchTask", null));
			// the agent's engine, known to the orchestrator and not up when the job hands it its job
			Identity id = o.agentEngine("A1", "admin");
			File agent_home = home.resolve("agent").toFile();
			agent_home.mkdirs();
			id.save(new File(agent_home, "identity"));
			Properties conf = new Properties();
			for (int x = 0; x < 300 && !home.resolve("engine/engine.conf").toFile().exists(); x++)
				Thread.sleep(100);
			try (FileInputStream f = new FileInputStream(home.resolve("engine/engine.conf").toFile())) {
				conf.load(f);
			}
			conf.put("name", "agent:A1");
			try (FileOutputStream f = new FileOutputStream(new File(agent_home, "engine.conf"))) {
				conf.store(f, null);
			}
			RunRecord r = o.submit(Values.of("job", "links", "trigger", "manual", "trigger_user", ""));
			for (int x = 0; x < 1200 && agent == null && !r.finished(); x++) {
				for (RunRecord q : o.live())
					if (q.job.equals("__agentjob") && agent == null)
						agent = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "BraneVik", "-JOB_ENGINE", agent_home.getPath())
								.redirectErrorStream(true).redirectOutput(new File(agent_home, "supervisor.out")).start();
				Thread.sleep(100);
			}
			assertTrue(r.waitEnd(120000));
			String log = new String(Files.readAllBytes(new File(r.log).toPath()));
			Properties globals = (Properties) com.branevik.client.Common.System2.get("global_variables");
			assertEquals("dave", globals.getProperty("GLOBAL_members"), log);
			assertTrue(log.contains(Licensing.refusal(Feature.SHARING_LINKS)), log);
			// behind that licence: the share of the items, whose id signs in
			ServerStatus.server_settings.put("temp_accounts_path", home + "/TempAccounts/");
			Properties base = new Properties();
			base.put("baseUrl", "http://127.0.0.1/");
			Properties share = AdminControls.shareItems(new Vector(java.util.Collections.singletonList(in.resolve("a.txt").toUri().toString())), base, "admin");
			assertEquals("http://" + share.getProperty("share_username") + ":" + share.getProperty("share_password") + "@127.0.0.1/", share.getProperty("share_url"));
			assertEquals(share.getProperty("share_username"), AdminControls.shareUser("MainUsers", share.getProperty("share_username")).getProperty("username"));
			assertEquals("ran", globals.getProperty("GLOBAL_other"));
			assertTrue(log.contains("No other clustered servers responded to the request to run this Linked job."), log);
			assertEquals("ran", globals.getProperty("GLOBAL_plugin"));
			assertTrue(log.contains("Agent finished working on the job"), log);
			assertTrue(log.matches("(?s).*AGENT START.*GLOBAL_agent=there.*AGENT END.*"), log);
			assertTrue(log.contains(Licensing.refusal(Feature.REPORTS_BASIC)), log);
			jakarta.mail.internet.MimeMessage[] mails = smtp.getReceivedMessages();
			assertEquals(1, mails.length, log);
			assertEquals("ops@example.com", mails[0].getAllRecipients()[0].toString());
			assertEquals("A job failed", mails[0].getSubject());
		} finally {
			if (agent != null) {
				o.engineCommand("agent:A1", "shutdown", "", 5000);
				if (!agent.waitFor(20, java.util.concurrent.TimeUnit.SECONDS))
					agent.destroyForcibly();
			}
			JobBroker.orch = null;
		}
	}

	/** A Java task that checks two certificates of one mail server in the smtp scope, as a mail link of the runner would. */
	public static class PinTask extends tasks.Task {
		public PinTask(Properties prefs, Vector items, Properties info, Vector threads) {
			super(prefs, items, info, threads);
		}

		public void run() {
			for (int x = 0; x < 2; x++)
				try {
					java.security.KeyPair k = com.branevik.as2core.TestKeys.keys();
					com.branevik.client.CertPinStore.verifyOrPinChain("smtp", "mail.example.com", null, false, new java.security.cert.X509Certificate[] { com.branevik.as2core.TestKeys.cert(k, "CN=mail") }, "RSA");
					msg("Pin " + x + ": accepted");
				} catch (Exception e) {
					msg("Pin " + x + ": " + e.getMessage());
				}
			// the runner sends its notices a quarter second apart, and only while it runs
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
		}
	}

	/** A runner pins a first smtp certificate as the server's switch allows; its refusal of another is the server's cert_pin_blocked alert. */
	@Test
	public void runnersPinAsTheServerSaysAndTheirRefusalsAreAlerted() throws Exception {
		Properties alert = new Properties();
		alert.put("type", "cert_pin_blocked");
		alert.put("to", "ops@example.com");
		alert.put("from", "server@example.com");
		ServerStatus.server_settings.put("alerts", vector(alert));
		try {
			job("pins", task("1", "Java", null, "full_class", PinTask.class.getName()));
			RunRecord r = o.submit(Values.of("job", "pins", "trigger", "manual", "trigger_user", ""));
			assertTrue(r.waitEnd(120000));
			String log = new String(Files.readAllBytes(new File(r.log).toPath()));
			assertTrue(log.contains("Pin 0: accepted"), log);
			assertTrue(log.contains("Pin 1: CertPin:the certificate from smtp|mail.example.com does not match its pin"), log);
			assertTrue(smtp.waitForIncomingEmail(30000, 1));
			assertTrue(com.icegreen.greenmail.util.GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).contains("Job runner: CertPin:"));
			ServerStatus.server_settings.put("smtp_pin_certificates", "false");
			assertEquals("", JobServices.runnerSettings().getProperty("cert_pin_first_use"));
		} finally {
			ServerStatus.server_settings.remove("alerts");
			ServerStatus.server_settings.remove("smtp_pin_certificates");
		}
	}

	void job(String name, Properties... tasks) throws Exception {
		Properties job = new Properties();
		job.put("scheduleName", name);
		job.put("connections", vector(connection("start", "1")));
		job.put("tasks", vector(tasks));
		Files.createDirectories(home.resolve("jobs/" + name));
		assertTrue(JobFilesHandler.writeXMLObject(home + "/jobs/" + name + "/job.XML", job, "job"));
	}
}
