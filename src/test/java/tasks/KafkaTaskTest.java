package tasks;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.metadata.storage.Formatter;
import org.apache.kafka.server.common.MetadataVersion;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class KafkaTaskTest {

	/** A Kafka job sends a file's bytes to a topic of a broker on loopback, and its templated message with its key. */
	@Test
	public void kafkaSendsTheFileToTheTopic(@TempDir Path home) throws Exception {
		// one Kafka node on loopback, broker and controller in one
		int broker = freePort(), controller = freePort();
		String logs = home.resolve("kafka").toAbsolutePath().toString();
		Properties k = new Properties();
		k.put("process.roles", "broker,controller");
		k.put("node.id", "1");
		k.put("controller.quorum.voters", "1@127.0.0.1:" + controller);
		k.put("listeners", "PLAINTEXT://127.0.0.1:" + broker + ",CONTROLLER://127.0.0.1:" + controller);
		k.put("controller.listener.names", "CONTROLLER");
		k.put("log.dirs", logs);
		k.put("offsets.topic.replication.factor", "1");
		k.put("group.initial.rebalance.delay.ms", "0");
		new Formatter().setClusterId(Uuid.randomUuid().toString()).setNodeId(1).setControllerListenerName("CONTROLLER").setMetadataLogDirectory(logs).setDirectories(Collections.singleton(logs))
				.setReleaseVersion(MetadataVersion.latestProduction()).setPrintStream(new java.io.PrintStream(java.io.OutputStream.nullOutputStream())).run();
		KafkaRaftServer kafka = new KafkaRaftServer(KafkaConfig.fromProps(k), Time.SYSTEM);
		kafka.startup();
		String bootstrap = "127.0.0.1:" + broker;
		try {
			Properties a = new Properties();
			a.put("bootstrap.servers", bootstrap);
			try (Admin admin = Admin.create(a)) {
				admin.createTopics(Collections.singleton(new NewTopic("orders", 1, (short) 1))).all().get();
			}
			String config = "bootstrap.servers=" + bootstrap + "\n";
			Vector items = new Vector();
			items.addElement(JobRuns.item(Files.write(Files.createDirectories(home.resolve("in")).resolve("order.csv"), "id,qty\n9,2\n".getBytes()).toFile()));
			Properties info = JobRuns.run(home, "kafka", items,
					JobRuns.task("1", "Kafka", "2", "kafka_connection_config", config, "kafka_topic_name", "orders"),
					JobRuns.task("2", "Kafka", null, "kafka_connection_config", config, "kafka_topic_name", "orders", "kafka_costum_topic", "true", "kafka_message_key", "{name}", "kafka_topic_message", "sent {name}"));
			assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
			Properties p = new Properties();
			p.put("bootstrap.servers", bootstrap);
			p.put("group.id", "test");
			p.put("auto.offset.reset", "earliest");
			try (KafkaConsumer<String, byte[]> consumer = new KafkaConsumer<String, byte[]>(p, new StringDeserializer(), new ByteArrayDeserializer())) {
				consumer.subscribe(Collections.singleton("orders"));
				Vector got = new Vector();
				for (int x = 0; x < 40 && got.size() < 2; x++) {
					ConsumerRecords<String, byte[]> records = consumer.poll(Duration.ofMillis(500));
					for (ConsumerRecord<String, byte[]> r : records)
						got.addElement(r.key() + "=" + new String(r.value(), "UTF8"));
				}
				assertEquals("[0=id,qty\n9,2\n, order.csv=sent order.csv]", "" + got);
			}
		} finally {
			kafka.shutdown();
			kafka.awaitShutdown();
		}
	}

	static int freePort() throws Exception {
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
