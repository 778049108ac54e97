package branevik.handlers.snmp;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Properties;

import org.junit.jupiter.api.Test;

public class SnmpTrapTest {

	/** Behind the MONITORING gate an alert goes out as an SNMPv2c trap: its community, a trap PDU and the alert's words in its varbinds. */
	@Test
	public void anAlertGoesOutAsAV2cTrap() throws Exception {
		try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			udp.setSoTimeout(5000);
			Properties receiver = new Properties();
			receiver.put("host", "127.0.0.1");
			receiver.put("port", "" + udp.getLocalPort());
			receiver.put("version", "v2c");
			SnmpTrap.send(receiver, SnmpTrap.alertVarbinds("disk_full", "Alert: disk_full", "the disk is full", "alice", "10.0.0.9", "stop", "warning"));
			DatagramPacket p = new DatagramPacket(new byte[65535], 65535);
			udp.receive(p);
			String s = new String(p.getData(), 0, p.getLength(), "ISO-8859-1");
			assertEquals(0x30, p.getData()[0] & 0xff);
			assertTrue(s.contains("public") && s.indexOf((char) 0xA7) > 0 && s.contains("the disk is full") && s.contains("alice"), s);
		}
	}
}
