package tasks;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JMSTaskTest {

	/** One JMS job sends a file to a queue of the broker (found through JNDI); another takes the message and stores it as a file. */
	@Test
	public void jmsSendsAndReceivesAFile(@TempDir Path home) throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		EmbeddedActiveMQ broker = new EmbeddedActiveMQ();
		broker.setConfiguration(new ConfigurationImpl().setPersistenceEnabled(false).setSecurityEnabled(false).setJournalDirectory(home.resolve("broker").toString())
				.setBindingsDirectory(home.resolve("broker").toString()).setPagingDirectory(home.resolve("broker").toString()).setLargeMessagesDirectory(home.resolve("broker").toString())
				.addAcceptorConfiguration("tcp", "tcp://127.0.0.1:" + port));
		broker.start();
		try {
			String jndi = "java.naming.factory.initial=org.apache.activemq.artemis.jndi.ActiveMQInitialContextFactory\nconnectionFactory.ConnectionFactory=tcp://127.0.0.1:" + port + "\nqueue.queues/jobs=jobs\n";
			Vector items = new Vector();
			items.addElement(JobRuns.item(Files.write(Files.createDirectories(home.resolve("in")).resolve("order.xml"), "<order id='9'/>".getBytes()).toFile()));
			Properties info = JobRuns.run(home, "jms_send", items, JobRuns.task("1", "JMS", null, "jms_config_data", jndi, "jms_destination", "queues/jobs",
					"jms_producer_mode", "true", "jms_send_file_message", "true"));
			assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
			Path out = home.resolve("received");
			info = JobRuns.run(home, "jms_receive", new Vector(), JobRuns.task("1", "JMS", null, "jms_config_data", jndi, "jms_destination", "queues/jobs",
					"jms_consumer_mode", "true", "jms_consumer_max_message", "2", "jms_message_store_url", "file://" + out.toAbsolutePath() + "/", "jms_filename_pattern", "{name}"));
			assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
			assertEquals("<order id='9'/>", new String(Files.readAllBytes(out.resolve("order.xml"))));
			assertEquals(1, ((Vector) info.get("newItems")).size());
		} finally {
			broker.stop();
		}
	}
}
