package com.branevik.job.utils.jms;

import com.branevik.job.utils.TaskTools;

import jakarta.jms.BytesMessage;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.TextMessage;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

/** Takes the messages of the destination one at a time: loadMessage, then consumeMessage writes its body. */
public class CrushFTPJMSConsumer {
	public static final long MAX_BYTES = 10 * 1024 * 1024;
	MessageConsumer consumer = null;
	long timeout = 1000;
	TaskTools tools = null;
	Message message = null;

	CrushFTPJMSConsumer(MessageConsumer consumer, long timeout, TaskTools tools) {
		this.consumer = consumer;
		this.timeout = timeout;
		this.tools = tools;
	}

	/** The next message's values (jms_message_id, jms_timestamp, jms_type and its properties), or null when none came within the timeout. */
	public Properties loadMessage() throws Exception {
		message = consumer.receive(timeout <= 0 ? 1 : timeout);
		if (message == null)
			return null;
		Properties p = new Properties();
		p.put("jms_message_id", message.getJMSMessageID() == null ? "" : message.getJMSMessageID());
		p.put("jms_timestamp", "" + message.getJMSTimestamp());
		p.put("jms_type", message.getJMSType() == null ? "" : message.getJMSType());
		Enumeration names = message.getPropertyNames();
		while (names.hasMoreElements()) {
			String name = "" + names.nextElement();
			Object o = message.getObjectProperty(name);
			if (o != null)
				p.put(name, "" + o);
		}
		return p;
	}

	/** Writes the loaded message's body: a text message as UTF-8, a bytes message as its bytes; at most 10 MB. */
	public void consumeMessage(OutputStream out) throws Exception {
		byte[] b;
		if (message instanceof TextMessage) {
			String s = ((TextMessage) message).getText();
			b = (s == null ? "" : s).getBytes("UTF-8");
		} else if (message instanceof BytesMessage) {
			BytesMessage bm = (BytesMessage) message;
			if (bm.getBodyLength() > MAX_BYTES)
				throw new Exception("Error: Message processing failed: Size limit exceeded 10 MB.");
			b = new byte[(int) bm.getBodyLength()];
			bm.readBytes(b);
		} else
			throw new Exception("Error: Message processing failed: a " + message.getClass().getName() + " has no text or bytes body.");
		if (b.length > MAX_BYTES)
			throw new Exception("Error: Message processing failed: Size limit exceeded 10 MB.");
		out.write(b);
		out.flush();
		message = null;
	}

	public void close() throws Exception {
		consumer.close();
	}
}
