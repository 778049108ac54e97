package com.branevik.utils.syslog;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocketFactory;

/**
 * Where and how a SyslogSender sends: transport, header format, framing on
 * streams, facility, ident and the limits of a message and of the queue.
 */
public class SyslogConfig {
	public enum Protocol {
		UDP, TCP, TLS
	}

	/** LEGACY is the BSD header of RFC 3164, RFC5424 the structured one. */
	public enum Format {
		LEGACY, RFC5424
	}

	/** On TCP and TLS: a line end after each message, or its length before it (RFC 6587). */
	public enum Framing {
		NEWLINE, OCTET_COUNTING
	}

	// The facility names in code order (RFC 5424 6.2.1).
	static final String[] FACILITIES = { "KERN", "USER", "MAIL", "DAEMON", "AUTH", "SYSLOG", "LPR", "NEWS", "UUCP", "CRON", "AUTHPRIV", "FTP", "NTP", "AUDIT", "ALERT", "CLOCK", "LOCAL0", "LOCAL1", "LOCAL2", "LOCAL3", "LOCAL4", "LOCAL5", "LOCAL6", "LOCAL7" };

	private Protocol protocol = Protocol.UDP;
	private String host = "localhost";
	private int port = 514;
	private Charset charset = StandardCharsets.UTF_8;
	private int facility = 1;
	private String ident = "";
	private String localName = null;
	private boolean sendLocalName = true;
	private boolean sendLocalTimestamp = true;
	private Format format = Format.LEGACY;
	private Framing framing = Framing.NEWLINE;
	private int maxMessageLength = 8192;
	private boolean truncateMessage = false;
	private int maxQueueSize = 10000;
	private SSLSocketFactory sslSocketFactory = null;
	private boolean verifyHostname = true;

	public Protocol getProtocol() {
		return protocol;
	}

	/** UDP, TCP or TLS in any case. */
	public void setProtocol(String protocol) {
		this.protocol = Protocol.valueOf(protocol.trim().toUpperCase());
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public Charset getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = Charset.forName(charset);
	}

	public int getFacility() {
		return facility;
	}

	/** A facility name (USER, DAEMON, LOCAL0 ...) in any case, or its code. */
	public void setFacility(String facility) {
		String f = facility.trim().toUpperCase();
		for (int x = 0; x < FACILITIES.length; x++) {
			if (FACILITIES[x].equals(f)) {
				this.facility = x;
				return;
			}
		}
		int code = Integer.parseInt(f);
		if (code < 0 || code >= FACILITIES.length) {
			throw new IllegalArgumentException("syslog facility " + facility);
		}
		this.facility = code;
	}

	public String getIdent() {
		return ident;
	}

	public void setIdent(String ident) {
		this.ident = ident;
	}

	/** The name sent as the message's host: the machine's own name unless one was set. */
	public String getLocalName() {
		if (localName == null) {
			try {
				localName = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				localName = "localhost";
			}
		}
		return localName;
	}

	public void setLocalName(String localName) {
		this.localName = localName;
	}

	public boolean isSendLocalName() {
		return sendLocalName;
	}

	public void setSendLocalName(boolean sendLocalName) {
		this.sendLocalName = sendLocalName;
	}

	public boolean isSendLocalTimestamp() {
		return sendLocalTimestamp;
	}

	public void setSendLocalTimestamp(boolean sendLocalTimestamp) {
		this.sendLocalTimestamp = sendLocalTimestamp;
	}

	public Format getFormat() {
		return format;
	}

	public void setFormat(Format format) {
		this.format = format;
	}

	public Framing getFraming() {
		return framing;
	}

	public void setFraming(Framing framing) {
		this.framing = framing;
	}

	public int getMaxMessageLength() {
		return maxMessageLength;
	}

	public void setMaxMessageLength(int maxMessageLength) {
		this.maxMessageLength = maxMessageLength;
	}

	public boolean isTruncateMessage() {
		return truncateMessage;
	}

	/** Cut a message longer than the maximum length; else it goes out whole. */
	public void setTruncateMessage(boolean truncateMessage) {
		this.truncateMessage = truncateMessage;
	}

	public int getMaxQueueSize() {
		return maxQueueSize;
	}

	public void setMaxQueueSize(int maxQueueSize) {
		this.maxQueueSize = maxQueueSize;
	}

	public SSLSocketFactory getSslSocketFactory() {
		return sslSocketFactory;
	}

	public void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}

	public boolean isVerifyHostname() {
		return verifyHostname;
	}

	public void setVerifyHostname(boolean verifyHostname) {
		this.verifyHostname = verifyHostname;
	}
}
