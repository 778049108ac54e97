package com.branevik.job.utils.jms;

import com.branevik.job.utils.TaskTools;

import jakarta.jms.BytesMessage;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Properties;

/** Sends messages to the destination: text, bytes, or a file's bytes with its name and path as properties. */
public class CrushFTPJMSProducer {
	Session session = null;
	MessageProducer producer = null;
	TaskTools tools = null;

	CrushFTPJMSProducer(Session session, MessageProducer producer, TaskTools tools) {
		this.session = session;
		this.producer = producer;
		this.tools = tools;
	}

	public void send(String text) throws Exception {
		producer.send(session.createTextMessage(text));
	}

	public void sendBytes(byte[] b) throws Exception {
		BytesMessage m = session.createBytesMessage();
		m.writeBytes(b);
		producer.send(m);
	}

	/** The stream's bytes (it is closed), with the item's name, path and size as string properties. */
	public void sendBytes(InputStream in, Properties item) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			byte[] b = new byte[32768];
			int bytes_read = 0;
			while ((bytes_read = in.read(b)) >= 0)
				baos.write(b, 0, bytes_read);
		} finally {
			in.close();
		}
		BytesMessage m = session.createBytesMessage();
		m.writeBytes(baos.toByteArray());
		m.setStringProperty("name", item.getProperty("name", item.getProperty("the_file_name", "")));
		m.setStringProperty("path", item.getProperty("the_file_path", ""));
		m.setStringProperty("size", "" + baos.size());
		producer.send(m);
		tools.msg("JMS: sent " + baos.size() + " bytes of " + item.getProperty("name", ""));
	}

	public void close() throws Exception {
		producer.close();
	}
}
