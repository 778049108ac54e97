package com.branevik.job.utils;

import com.branevik.client.GenericClient;
import com.branevik.client.VRL;
import com.branevik.job.utils.jms.CrushFTPJMSClient;
import com.branevik.utils.mail.Folder;
import com.branevik.utils.mail.Store;

import java.io.ByteArrayInputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * The connection test of a task's settings, before the task runs: a mailbox (PopImap), a hosted
 * mailbox (MicrosoftMails), a JMS destination or a Kafka topic. A failed test throws.
 */
public class TestTaskConnection {

	/** What a test's helpers say goes to msgs; variables are left as they are. */
	static class Tools extends TaskTools {
		Vector msgs = null;

		Tools(Vector msgs) {
			this.msgs = msgs;
		}

		public void addStat(Properties item, boolean success) {
		}

		public void setClientConfig(Properties prefs, GenericClient c_dest, VRL vrl) {
			c_dest.setupConfig(prefs, null);
		}

		public String replace_vars_line(String the_line, Properties item) {
			return the_line;
		}

		public String replace_vars_path(String the_line, Properties item) {
			return the_line;
		}

		public void checkJobStatus() {
		}

		public void msg(Exception e) {
			msgs.addElement("ERROR: " + e);
		}

		public void msg(String s) {
			msgs.addElement(s);
		}
	}

	/** Logs in to the mailbox and counts the messages of its folder; the lines of what happened. */
	public static Vector testPopImapTask(Properties conn) throws Exception {
		Vector msgs = new Vector();
		Properties p = MailProtocolHelper.connectMailStore(conn);
		Store store = (Store) p.get("mailStore");
		Folder folder = (Folder) p.get("srcMailFolder");
		try {
			msgs.addElement("Logged in to " + conn.getProperty("mail_host", "") + " as " + conn.getProperty("mail_user", "") + ".");
			msgs.addElement("The folder " + conn.getProperty("mail_inbox", "Inbox") + " holds " + MailProtocolHelper.getMessages(folder, conn, false).length + " messages.");
		} finally {
			folder.close(false);
			store.close();
		}
		return msgs;
	}

	/** The test of the task type in conn's "type": SUCCESS and what was found. */
	public static String test(Properties conn) throws Exception {
		String type = conn.getProperty("type", "");
		Vector msgs = new Vector();
		if (type.equalsIgnoreCase("MicrosoftMails"))
			return tasks.MicrosoftMailsTask.test(conn);
		if (type.equalsIgnoreCase("JMS")) {
			Properties env = new Properties();
			env.load(new ByteArrayInputStream(conn.getProperty("jms_config_data", "").getBytes("UTF8")));
			CrushFTPJMSClient c = CrushFTPJMSClient.createClient(env, conn, new Tools(msgs));
			try {
				c.connect();
			} finally {
				c.disconnect();
			}
			return "SUCCESS: " + msgs;
		}
		if (type.equalsIgnoreCase("Kafka")) {
			Properties prefs = (Properties) conn.clone();
			BraneVikKafkaProducer.loadConfig(prefs);
			BraneVikKafkaProducer producer = new BraneVikKafkaProducer(prefs, new Tools(msgs));
			try {
				producer.testConnection();
			} finally {
				producer.close();
			}
			return "SUCCESS: " + msgs;
		}
		throw new Exception("No connection test for the type " + type + ".");
	}
}
