package branevik.server.daemon;

import java.util.Properties;

/**
 * The DMZ requests of the server's other parts: a command to the DMZ of a port, on behalf of an
 * admin site when it runs an admin action there, and its answer.
 */
public class DMZServerCommon {
	public static void sendCommand(String instance, Properties data, String type, String id) {
		DMZBus.sendCommand(instance, data, type, id);
	}

	/** site is the admin site the DMZ runs RUN:INSTANCE_ACTION for. */
	public static void sendCommand(String instance, Properties data, String site, String type, String id) {
		Properties p = new Properties();
		p.put("type", type);
		p.put("id", id);
		p.put("site", site);
		p.put("data", data);
		DMZBus.send(instance, p);
	}

	/** The answer, its reply under data, or null when none came within seconds. */
	public static Properties getResponse(String id, int seconds) {
		return DMZBus.getResponse(id, seconds);
	}

	public static Properties getReply(String id, int seconds) {
		return DMZBus.getResponse(id, seconds);
	}
}
