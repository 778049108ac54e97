package com.branevik.job.utils.jms;

import com.branevik.client.Common;
import com.branevik.job.utils.TaskTools;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.Destination;
import jakarta.jms.Session;

import java.util.Properties;

import javax.naming.InitialContext;

/**
 * The JMS task's link to a broker, looked up through JNDI: the environment comes from the task's
 * jms_config_data (the provider's context factory, its url and its names), the connection
 * factory and the destination from jms_connection_factory and jms_destination, the login from
 * jms_username and jms_password (stored encrypted).
 */
public class CrushFTPJMSClient {
	Properties env = null;
	Properties prefs = null;
	TaskTools tools = null;
	InitialContext context = null;
	Connection connection = null;
	Session session = null;
	Destination destination = null;

	public static CrushFTPJMSClient createClient(Properties env, Properties prefs, TaskTools tools) {
		CrushFTPJMSClient c = new CrushFTPJMSClient();
		c.env = env;
		c.prefs = prefs;
		c.tools = tools;
		return c;
	}

	public void connect() throws Exception {
		context = new InitialContext(env);
		ConnectionFactory factory = (ConnectionFactory) context.lookup(prefs.getProperty("jms_connection_factory", "ConnectionFactory").trim());
		destination = (Destination) context.lookup(tools.replace_vars_line(prefs.getProperty("jms_destination", ""), new Properties()).trim());
		String user = prefs.getProperty("jms_username", "").trim();
		String pass = prefs.getProperty("jms_password", "");
		if (!pass.equals(""))
			pass = Common.encryptDecrypt(pass, false);
		connection = user.equals("") ? factory.createConnection() : factory.createConnection(user, pass);
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		connection.start();
		tools.msg("JMS: connected to " + destination);
	}

	public void disconnect() throws Exception {
		try {
			if (connection != null)
				connection.close();
		} finally {
			connection = null;
			if (context != null)
				context.close();
			context = null;
		}
	}

	public CrushFTPJMSConsumer getConsumer() throws Exception {
		return new CrushFTPJMSConsumer(session.createConsumer(destination), Long.parseLong(prefs.getProperty("jms_consumer_timeout", "1000")), tools);
	}

	public CrushFTPJMSProducer getProducer() throws Exception {
		return new CrushFTPJMSProducer(session, session.createProducer(destination), tools);
	}

	/** The value, or stars when the key names a secret. */
	public static String maskIfSecret(String key, String value) {
		String k = key.toLowerCase();
		if (k.indexOf("pass") >= 0 || k.indexOf("secret") >= 0 || k.indexOf("credential") >= 0 || k.indexOf("token") >= 0 || k.indexOf("jaas") >= 0)
			return "****";
		return value;
	}
}
