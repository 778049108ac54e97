package branevik.server;

import static com.branevik.job.engine.SupervisorModeTest.connection;
import static com.branevik.job.engine.SupervisorModeTest.task;
import static com.branevik.job.engine.SupervisorModeTest.vector;
import static org.junit.jupiter.api.Assertions.*;

import branevik.handlers.PreviewWorker;
import branevik.handlers.UserTools;
import branevik.handlers.Common;
import branevik.handlers.JobScheduler;
import branevik.licensing.Entitlements;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.licensing.core.Limits;
import branevik.rbac.Principal;
import branevik.rbac.RbacJobs;
import branevik.rbac.RbacServer;

import com.branevik.job.JobBroker;
import com.branevik.job.JobFilesHandler;
import com.branevik.job.engine.SupervisorModeTest;
import com.branevik.client.File_S;
import com.branevik.job.link.CallException;
import com.branevik.job.link.Identity;
import com.branevik.job.link.Values;
import com.branevik.job.orch.Orchestrator;
import com.branevik.job.orch.RunRecord;
import com.branevik.rbac.Actor;
import com.branevik.rbac.Current;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.EnumSet;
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
		ServerSessionHTTPTest.noLicenceTicks();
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

	/**
	 * Behind the jobs and RBAC licences (a role gives nothing without the RBAC one), signatures required: a job a full admin saves with the web's addJob is stamped and
	 * runs; its tasks changed on disk, its run is refused until it is approved. A limited admin's job runs as his
	 * role, whose authority ServicePerms holds to it: a global variable is refused.
	 */
	@Test
	public void runsGoUnderTheAuthorityTheirSaveStamped() throws Exception {
		Licensing.forTest(new Entitlements(Entitlements.State.ACTIVE, null, null, EnumSet.of(Feature.JOBS, Feature.RBAC), Limits.FREE, Instant.now(), null, false));
		JobBroker.orch = o;
		ServerStatus.server_settings.put("rbac_jobs_require_signature", "true");
		ServerStatus.server_settings.put("qualalor_inert_variable_values", "true");
		try {
			assertEquals("SUCCESS", save("signed", null, task("1", "UserVariable", null, "varName", "GLOBAL_signed", "varValue", "1")));
			assertTrue(run("signed") instanceof RunRecord);
			Properties globals = (Properties) com.branevik.client.Common.System2.get("global_variables");
			assertEquals("1", globals.getProperty("GLOBAL_signed"));
			Properties job = (Properties) JobFilesHandler.readXMLObject(home + "/jobs/signed/job.XML");
			((Properties) ((Vector) job.get("tasks")).elementAt(0)).put("varValue", "2");
			JobFilesHandler.writeXMLObject(home + "/jobs/signed/job.XML", job, "job");
			assertEquals("job signed: the tasks were changed after the job was saved; an administrator must approve it", run("signed"));
			Properties admin = new Properties(), approve = new Properties();
			admin.put("rbac_roles", "administrator");
			approve.put("job", "signed");
			RbacJobs.handle("approveJob", approve, Principal.forUser("MainUsers", "admin", admin), null);
			assertTrue(run("signed") instanceof RunRecord);
			assertEquals("2", globals.getProperty("GLOBAL_signed"));
			Properties dave = new Properties();
			dave.put("rbac_roles", "job-editor");
			dave.put("rbac_scope_jobs", "all");
			dave.put("rbac_scope_storage", "all");
			assertEquals("SUCCESS", save("limited", RbacServer.actorFor(Principal.forUser("MainUsers", "dave", dave)), task("1", "UserVariable", null, "varName", "limited", "varValue", "1")));
			RunRecord r = (RunRecord) run("limited");
			assertTrue(new String(Files.readAllBytes(new File(r.log).toPath())).contains("limited=1"));
			CallException e = assertThrows(CallException.class, () -> JobServices.call(r.id, true, RbacJobs.authorityForRun(JobScheduler.findJob("limited"), null), "vars", "global", Values.of("key", "GLOBAL_limited", "value", "1")));
			assertTrue(e.getMessage().contains("jobs.variables.global.set"), e.getMessage());
		} finally {
			JobBroker.orch = null;
			Licensing.forTest(Entitlements.unlicensed("no_license", Instant.now()));
		}
	}

	/** Saves the job as the web's addJob does, for a full admin (actor null) or a limited one. */
	static String save(String name, Actor actor, Properties... tasks) throws Exception {
		Properties job = new Properties(), request = new Properties();
		job.put("connections", vector(connection("start", "1")));
		job.put("tasks", vector(tasks));
		request.put("name", name);
		request.put("data", Common.url_encode(Common.getXMLString(job, "job", null)));
		Actor prior = Current.bind(actor);
		try {
			return "" + AdminControls.addJob(request, actor == null ? "(CONNECT)" : "(JOB_EDIT)", false);
		} finally {
			Current.restore(prior);
		}
	}

	/** Runs the job as the web's start does: its ended run, or why it did not start. */
	Object run(String name) throws Exception {
		StringBuffer id = new StringBuffer();
		String why = AdminControls.startJob(new File_S(home + "/jobs/" + name), false, id, null);
		if (!why.equals(""))
			return why;
		RunRecord r = o.run(id.toString());
		assertTrue(r.waitEnd(120000));
		return r;
	}

	/**
	 * Two servers replicating to each other (here this one, its own peer), licensed: a linked job
	 * All runs on the other through its job engine and the first reads its log back; an ACME proof
	 * told to the other is answered with its outcome.
	 */
	@Test
	public void aLinkedJobRunsOnTheOtherServerOfTheReplication() throws Exception {
		branevik.handlers.SharedSessionReplicatedTest.loopback(home);
		Licensing.forTest(new branevik.licensing.Entitlements(branevik.licensing.Entitlements.State.ACTIVE, null, null, java.util.EnumSet.of(Feature.HA_PAIR, Feature.JOBS), branevik.licensing.core.Limits.FREE, java.time.Instant.now(), null, false));
		JobBroker.orch = o;
		// an install with jobs already: a job without an authority record runs as it always ran
		ServerStatus.server_settings.put("rbac_jobs_require_signature", "false");
		try {
			job("other", task("1", "UserVariable", null, "varName", "GLOBAL_linked", "varValue", "ran"));
			job("linker", task("1", "Link", null, "link", "job:other", "use_dmz", "All"));
			RunRecord r = o.submit(Values.of("job", "linker", "trigger", "manual", "trigger_user", ""));
			assertTrue(r.waitEnd(120000));
			String log = new String(Files.readAllBytes(new File(r.log).toPath()));
			assertTrue(log.contains("Got a response from other clustered servers for running this linked job."), log);
			assertTrue(log.matches("(?s).*All:[^\\n]*UserVariable.*"), log);
			Properties proof = new Properties();
			proof.put("kind", "http");
			proof.put("token", "t1");
			proof.put("value", "v1");
			assertEquals("ok", branevik.tls.acme.AcmeChallenges.publish(proof, 20000).elementAt(1)[1]);
		} finally {
			JobBroker.orch = null;
			ServerStatus.server_settings.remove("rbac_jobs_require_signature");
			new branevik.handlers.SharedSessionReplicatedTest().off();
		}
	}

	/**
	 * A new install requires signatures: a linked job All that an admin saved (without connections, which its run
	 * here first gives it) runs on the other server under its record; changed on disk after its save, the other
	 * server refuses it.
	 */
	@Test
	public void aLinkedJobOfANewInstallRunsOnTheOtherServerUnderItsRecord() throws Exception {
		branevik.handlers.SharedSessionReplicatedTest.loopback(home);
		Licensing.forTest(new Entitlements(Entitlements.State.ACTIVE, null, null, EnumSet.of(Feature.HA_PAIR, Feature.JOBS), Limits.FREE, Instant.now(), null, false));
		JobBroker.orch = o;
		ServerStatus.server_settings.put("rbac_jobs_require_signature", "true");
		try {
			assertEquals("SUCCESS", save("signedother", null, task("1", "UserVariable", null, "varName", "GLOBAL_signedlink", "varValue", "ran")));
			Properties job = (Properties) JobFilesHandler.readXMLObject(home + "/jobs/signedother/job.XML");
			job.remove("connections"); // as saved without them: its record is over its tasks alone
			JobFilesHandler.writeXMLObject(home + "/jobs/signedother/job.XML", job, "job");
			assertEquals("SUCCESS", save("signedlinker", null, task("1", "Link", null, "link", "job:signedother", "use_dmz", "All")));
			String log = new String(Files.readAllBytes(new File(((RunRecord) run("signedlinker")).log).toPath()));
			assertTrue(log.matches("(?s).*All:[^\\n]*GLOBAL_signedlink=ran.*"), log);
			((Properties) ((Vector) job.get("tasks")).elementAt(0)).put("varValue", "changed");
			JobFilesHandler.writeXMLObject(home + "/jobs/signedother/job.XML", job, "job");
			log = new String(Files.readAllBytes(new File(((RunRecord) run("signedlinker")).log).toPath()));
			assertTrue(log.contains("job __signedother: the tasks were changed after the job was saved; an administrator must approve it"), log);
		} finally {
			JobBroker.orch = null;
			ServerStatus.server_settings.remove("rbac_jobs_require_signature");
			new branevik.handlers.SharedSessionReplicatedTest().off();
		}
	}

	/** A job with a Find run on an agent's engine: the Find's last success is saved in the server's job.XML. */
	@Test
	public void aFindOnAnAgentSavesItsLastSuccess() throws Exception {
		Path in = Files.createDirectories(home.resolve("in"));
		Files.write(in.resolve("a.txt"), "a".getBytes());
		job("agentfind", task("1", "Find", null, "findUrl", "file://" + in.toAbsolutePath() + "/", "findFilter", "*", "depth", "1"));
		Process agent = agent("A2");
		try {
			RunRecord r = o.submit(Values.of("job", "agentfind", "trigger", "manual", "trigger_user", "", "engine", "agent:A2"));
			assertTrue(r.waitEnd(120000));
			assertEquals("completed", r.status, r.last_error);
			Properties find = null;
			for (int x = 0; x < 100 && (find == null || find.getProperty("last_success_times", "").equals("")); x++, Thread.sleep(100))
				find = (Properties) ((Vector) ((Properties) JobFilesHandler.readXMLObject(home + "/jobs/agentfind/job.XML")).get("tasks")).elementAt(0);
			assertFalse(find.getProperty("last_success_times", "").equals(""), new String(Files.readAllBytes(new File(r.log).toPath())));
		} finally {
			o.engineCommand("agent:A2", "shutdown", "", 5000);
			if (!agent.waitFor(20, java.util.concurrent.TimeUnit.SECONDS))
				agent.destroyForcibly();
		}
	}

	/** The engine of the agent name, known to the orchestrator, started with the local engine's settings. */
	Process agent(String name) throws Exception {
		Identity id = o.agentEngine(name, "admin");
		File agent_home = home.resolve("agent_" + name).toFile();
		agent_home.mkdirs();
		id.save(new File(agent_home, "identity"));
		Properties conf = new Properties();
		for (int x = 0; x < 300 && !home.resolve("engine/engine.conf").toFile().exists(); x++)
			Thread.sleep(100);
		try (FileInputStream f = new FileInputStream(home.resolve("engine/engine.conf").toFile())) {
			conf.load(f);
		}
		conf.put("name", "agent:" + name);
		try (FileOutputStream f = new FileOutputStream(new File(agent_home, "engine.conf"))) {
			conf.store(f, null);
		}
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "BraneVik", "-JOB_ENGINE", agent_home.getPath())
				.redirectErrorStream(true).redirectOutput(new File(agent_home, "supervisor.out")).start();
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
