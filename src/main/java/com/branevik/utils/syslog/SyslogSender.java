package com.branevik.utils.syslog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends messages to one syslog host from a bounded queue on a thread of its
 * own: log() never blocks, and a message that finds the queue full is
 * dropped and counted. A stream connection is opened when needed and opened
 * again once after a failed write.
 */
public class SyslogSender {
	private static final int CONNECT_TIMEOUT = 10000;

	private final SyslogConfig config;
	private final ArrayBlockingQueue<byte[]> queue;
	private final AtomicLong sent = new AtomicLong();
	private final AtomicLong dropped = new AtomicLong();
	private final Thread thread;
	private volatile Throwable lastError = null;
	private volatile boolean closed = false;
	// queued or being sent
	private final AtomicLong pending = new AtomicLong();
	private DatagramSocket udp = null;
	private Socket stream = null;
	private OutputStream out = null;

	public SyslogSender(SyslogConfig config) {
		this.config = config;
		queue = new ArrayBlockingQueue<byte[]>(Math.max(1, config.getMaxQueueSize()));
		thread = new Thread(this::loop, "SyslogSender " + config.getHost() + ":" + config.getPort());
		thread.setDaemon(true);
		thread.start();
	}

	public SyslogConfig getConfig() {
		return config;
	}

	public long getSentCount() {
		return sent.get();
	}

	public long getDroppedCount() {
		return dropped.get();
	}

	public Throwable getLastError() {
		return lastError;
	}

	/** Queues one message; false when it was dropped (queue full or sender closed). */
	public boolean log(SyslogSeverity severity, String message) {
		pending.incrementAndGet();
		if (closed || !queue.offer(encode(severity, message, System.currentTimeMillis()))) {
			pending.decrementAndGet();
			dropped.incrementAndGet();
			return false;
		}
		return true;
	}

	/** The message with its header, cut to the maximum length when the config says so. */
	byte[] encode(SyslogSeverity severity, String message, long time) {
		StringBuilder sb = new StringBuilder();
		sb.append('<').append(config.getFacility() * 8 + severity.code).append('>');
		if (config.getFormat() == SyslogConfig.Format.RFC5424) {
			sb.append("1 ");
			sb.append(config.isSendLocalTimestamp() ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date(time)) : "-").append(' ');
			sb.append(config.isSendLocalName() ? config.getLocalName() : "-").append(' ');
			sb.append(config.getIdent().equals("") ? "-" : config.getIdent().replace(' ', '_'));
			// no process id, message id or structured data
			sb.append(" - - - ");
		} else {
			if (config.isSendLocalTimestamp()) {
				// "Jan  5 09:07:02": the day padded with a space
				String d = new SimpleDateFormat("MMM dd HH:mm:ss", Locale.US).format(new Date(time));
				sb.append(d.charAt(4) == '0' ? d.substring(0, 4) + " " + d.substring(5) : d).append(' ');
			}
			if (config.isSendLocalName()) {
				sb.append(config.getLocalName()).append(' ');
			}
			if (!config.getIdent().equals("")) {
				sb.append(config.getIdent()).append(": ");
			}
		}
		sb.append(message);
		byte[] b = sb.toString().getBytes(config.getCharset());
		if (config.isTruncateMessage() && b.length > config.getMaxMessageLength()) {
			int len = Math.max(0, config.getMaxMessageLength());
			// never cut a UTF-8 character in two
			while (len > 0 && len < b.length && (b[len] & 0xC0) == 0x80) {
				len--;
			}
			byte[] cut = new byte[len];
			System.arraycopy(b, 0, cut, 0, len);
			b = cut;
		}
		return b;
	}

	private void loop() {
		while (!closed || !queue.isEmpty()) {
			byte[] b;
			try {
				b = queue.poll(500, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				break;
			}
			if (b == null) {
				continue;
			}
			try {
				send(b);
				sent.incrementAndGet();
			} catch (Throwable t) {
				lastError = t;
				dropped.incrementAndGet();
			} finally {
				pending.decrementAndGet();
			}
		}
		disconnect();
	}

	private void send(byte[] b) throws IOException {
		if (config.getProtocol() == SyslogConfig.Protocol.UDP) {
			if (udp == null) {
				udp = new DatagramSocket();
			}
			udp.send(new DatagramPacket(b, b.length, InetAddress.getByName(config.getHost()), config.getPort()));
			return;
		}
		byte[] frame = b;
		if (config.getFraming() == SyslogConfig.Framing.OCTET_COUNTING) {
			byte[] len = (b.length + " ").getBytes("US-ASCII");
			frame = new byte[len.length + b.length];
			System.arraycopy(len, 0, frame, 0, len.length);
			System.arraycopy(b, 0, frame, len.length, b.length);
		} else {
			frame = new byte[b.length + 1];
			System.arraycopy(b, 0, frame, 0, b.length);
			frame[b.length] = '\n';
		}
		// a connection the host closed shows on the first write after it: one more try on a new one
		for (int attempt = 0;; attempt++) {
			try {
				if (out == null) {
					connect();
				}
				out.write(frame);
				out.flush();
				return;
			} catch (IOException e) {
				disconnect();
				if (attempt > 0) {
					throw e;
				}
			}
		}
	}

	private void connect() throws IOException {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(config.getHost(), config.getPort()), CONNECT_TIMEOUT);
			if (config.getProtocol() == SyslogConfig.Protocol.TLS) {
				SSLSocketFactory f = config.getSslSocketFactory() != null ? config.getSslSocketFactory() : (SSLSocketFactory) SSLSocketFactory.getDefault();
				SSLSocket tls = (SSLSocket) f.createSocket(s, config.getHost(), config.getPort(), true);
				if (config.isVerifyHostname()) {
					SSLParameters p = tls.getSSLParameters();
					p.setEndpointIdentificationAlgorithm("HTTPS");
					tls.setSSLParameters(p);
				}
				tls.startHandshake();
				s = tls;
			}
			stream = s;
			out = s.getOutputStream();
		} catch (IOException e) {
			s.close();
			throw e;
		}
	}

	private void disconnect() {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
		}
		stream = null;
		out = null;
		if (udp != null) {
			udp.close();
		}
		udp = null;
	}

	/** Waits until the queued messages are sent, at most ms milliseconds. */
	public void flush(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (pending.get() > 0 && System.currentTimeMillis() < end && thread.isAlive()) {
			Thread.sleep(20);
		}
	}

	/** Sends what is queued (for up to five seconds), then stops the thread and closes the connection. */
	public void close() {
		closed = true;
		try {
			thread.join(5000);
		} catch (InterruptedException e) {
		}
		thread.interrupt();
	}
}
