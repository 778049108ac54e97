/*
 * Three log target checks. A server started with one file target in logging_targets writes a Log
 * line to that file. A syslog target sends an RFC 3164 line over UDP. A TCP syslog target with
 * octet counting and RFC 5424 headers cuts a long record to max_length. Each test opens its own
 * folder or receiver, builds the target, sends, and reads the result back with a timeout. It shuts
 * the target down in finally, even when an assertion fails. frame reads one octet-counted frame
 * from the TCP stream.
 */
package branevik.handlers.log;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.utils.syslog.SyslogSender;
import com.branevik.utils.syslog.SyslogSeverity;

import branevik.handlers.Log;
import branevik.server.ServerStatus;

import java.io.DataInputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LogTargetsTest {
	@TempDir
	File dir;

	/** A server log line reaches the file target of logging_targets that the start built. */
	@Test
	public void logLineReachesFileTarget() throws Exception {
		// The settings start from CLONE of default_settings, with log_location and the file target
		// put under the temporary directory before the ServerStatus is built from them.
		Properties settings = (Properties) com.branevik.client.Common.CLONE(ServerStatus.default_settings);
		settings.put("server_list", new Vector());
		settings.put("log_location", dir.getPath() + "/server.log");
		Properties target = new Properties();
		target.put("type", "file");
		target.put("path", dir.getPath() + "/targets/file.log");
		Vector targets = new Vector();
		targets.addElement(target);
		settings.put("logging_targets", targets);
		new ServerStatus(false, settings);
		try {
			Log.log("SERVER", 0, "a line for the file target");
			LogTargets.flush();
			String text = new String(Files.readAllBytes(new File(dir, "targets/file.log").toPath()), "UTF8");
			// The line must hold SERVER, then one field with no bar or line break, then the text
			// and a newline. The (?s) flag lets the pattern run across any other lines in the
			// file.
			assertTrue(text.matches("(?s).*SERVER\\|[^|\\n]+\\|a line for the file target\n.*"), text);
		} finally {
			LogTargets.shutdown();
		}
	}

	/** A syslog target's sender (behind the Monitoring licence) sends an RFC 3164 line over UDP. */
	@Test
	public void syslogUdpReachesReceiver() throws Exception {
		// Binds to a free loopback port; the 10 second timeout makes a missing datagram fail the
		// test instead of hanging it.
		DatagramSocket receiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		receiver.setSoTimeout(10000);
		Properties c = new Properties();
		// The port is given inside host as host:port here, while the TCP test gives it in port.
		c.put("host", "127.0.0.1:" + receiver.getLocalPort());
		c.put("facility", "LOCAL3");
		c.put("ident", "branevik");
		c.put("local_name", "box1");
		LogTargetSyslog t = new LogTargetSyslog(c);
		try {
			assertTrue(((SyslogSender) t.senders.elementAt(0)).log(SyslogSeverity.WARNING, "SERVER|a line"));
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			receiver.receive(p);
			// The text must be the priority, then an RFC 3164 timestamp with a space-padded day,
			// then local_name, then ident with a colon, then the message.
			String got = new String(p.getData(), 0, p.getLength(), "UTF8");
			// local3 (19) * 8 + warning (4)
			assertTrue(got.matches("<156>[A-Z][a-z]{2} [ 1-3][0-9] \\d\\d:\\d\\d:\\d\\d box1 branevik: SERVER\\|a line"), got);
		} finally {
			t.shutdown();
			receiver.close();
		}
	}

	/** Over TCP with octet counting and RFC 5424 headers, a SIEM record longer than max_length is cut. */
	@Test
	public void syslogTcpOctetCountingTruncates() throws Exception {
		// Listens on a free loopback port with a backlog of 5. accept is only called after both
		// logs, so the sender's connection waits in the backlog until then.
		ServerSocket receiver = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		receiver.setSoTimeout(10000);
		Properties c = new Properties();
		c.put("host", "127.0.0.1");
		c.put("port", "" + receiver.getLocalPort());
		c.put("protocol", "tcp");
		c.put("header", "RFC5424");
		c.put("framing", "octet");
		// With send_timestamp false, the RFC 5424 timestamp field is the nil value -.
		c.put("send_timestamp", "false");
		c.put("local_name", "box1");
		// max_length counts the whole frame body, header included. The first body would be 46
		// characters, so it is cut to its first 40, which end just after "first ".
		c.put("max_length", "40");
		c.put("format", "cef");
		LogTargetSyslog t = new LogTargetSyslog(c);
		try {
			SyslogSender s = (SyslogSender) t.senders.elementAt(0);
			s.log(SyslogSeverity.ERROR, "CEF:0|first record that is far too long to fit");
			s.log(SyslogSeverity.INFO, "second");
			Socket in = receiver.accept();
			in.setSoTimeout(10000);
			DataInputStream d = new DataInputStream(in.getInputStream());
			// Priority 11 is facility user (1) times 8 plus error (3), and 14 below is user plus
			// info (6). The header then has version 1, the nil timestamp, local_name, the app name
			// and three nil fields.
			assertEquals("<11>1 - box1 CrushMFT - - - CEF:0|first record".substring(0, 40), frame(d));
			// The second record fits within max_length, so it arrives whole.
			assertEquals("<14>1 - box1 CrushMFT - - - second", frame(d));
			in.close();
		} finally {
			t.shutdown();
			receiver.close();
		}
	}

	/**
	 * Reads characters up to the space as the frame length, then reads exactly that many bytes.
	 * For "40 <body>" it returns the 40-byte body.
	 */
	static String frame(DataInputStream d) throws Exception {
		String len = "";
		for (int b = d.read(); b != ' '; b = d.read())
			len += (char) b;
		byte[] b = new byte[Integer.parseInt(len)];
		d.readFully(b);
		return new String(b, "UTF8");
	}
}
