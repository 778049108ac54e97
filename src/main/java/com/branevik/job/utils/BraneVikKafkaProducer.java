package com.branevik.job.utils;

import com.branevik.client.Common;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The Kafka task's producer. Its settings are the producer's own (bootstrap.servers,
 * security.protocol, sasl.*, ...), written as a properties text in kafka_connection_config; the
 * task's key and trust stores (kafka_keystore_path, kafka_truststore_path and their stored
 * passwords) are added as the producer's ssl settings.
 */
public class BraneVikKafkaProducer {
	KafkaProducer<String, byte[]> producer = null;
	String topic = "";
	TaskTools tools = null;

	/** Puts the producer's settings, parsed, back under kafka_connection_config. */
	public static void loadConfig(Properties prefs) throws Exception {
		Object o = prefs.get("kafka_connection_config");
		Properties p = new Properties();
		if (o instanceof Properties)
			p.putAll((Properties) o);
		else if (o != null)
			p.load(new ByteArrayInputStream(o.toString().getBytes("UTF8")));
		String[][] stores = { { "kafka_keystore_path", "ssl.keystore.location" }, { "kafka_keystore_pass", "ssl.keystore.password" }, { "kafka_truststore_path", "ssl.truststore.location" }, { "kafka_truststore_pass", "ssl.truststore.password" } };
		for (int x = 0; x < stores.length; x++) {
			String val = prefs.getProperty(stores[x][0], "").trim();
			if (val.equals(""))
				continue;
			p.put(stores[x][1], stores[x][0].endsWith("_pass") ? Common.encryptDecrypt(val, false) : val);
		}
		prefs.put("kafka_connection_config", p);
	}

	public BraneVikKafkaProducer(Properties prefs, TaskTools tools) {
		this.tools = tools;
		Properties config = (Properties) prefs.get("kafka_connection_config");
		Properties p = new Properties();
		for (Enumeration keys = config.keys(); keys.hasMoreElements();) {
			String key = "" + keys.nextElement();
			if (!key.startsWith("kafka_"))
				p.put(key, config.get(key));
		}
		topic = config.getProperty("kafka_topic_name", prefs.getProperty("kafka_topic_name", "test"));
		p.put("key.serializer", StringSerializer.class.getName());
		p.put("value.serializer", ByteArraySerializer.class.getName());
		if (!p.containsKey("max.block.ms"))
			p.put("max.block.ms", "15000");
		producer = new KafkaProducer<String, byte[]>(p);
	}

	/** Throws when the brokers can't be reached or do not know the topic within max.block.ms. */
	public void testConnection() throws Exception {
		tools.msg("Kafka: topic " + topic + " has " + producer.partitionsFor(topic).size() + " partition(s).");
	}

	/** One record, sent and acknowledged before this returns. */
	public void sendData(String topic, String key, byte[] b) throws Exception {
		producer.send(new ProducerRecord<String, byte[]>(topic, key.equals("") ? null : key, b)).get();
	}

	public void close() {
		producer.close();
	}
}
