package branevik.server.daemon;

import com.branevik.client.Worker;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.SharedSession;
import branevik.server.PasskeyCommands;
import branevik.server.SecondFactorSetup;

import java.util.Enumeration;
import java.util.Properties;

/**
 * The internal server's end of a DMZ port's command messages: the DMZ's answers go to their
 * waiters on the DMZBus, a pong keeps the port alive, and the DMZ's own questions (which server
 * holds a session, which DMZ holds a web session, the passkey and second-factor steps of its
 * sign-ins) are answered.
 */
public class DMZ6Commands {
	final DMZServer6 dmz;

	public DMZ6Commands(DMZServer6 dmz) {
		this.dmz = dmz;
	}

	public void processResponse(Properties p) throws Exception {
		String type = p.getProperty("type", "");
		Log.log("DMZ", 2, "READ:" + dmz.instanceName() + ":" + type + ":" + p.getProperty("id"));
		if (type.equalsIgnoreCase("PUT:PONG")) {
			dmz.last_pong = System.currentTimeMillis();
		}
		else if (type.equalsIgnoreCase("RESPONSE") || type.equalsIgnoreCase("PUT:DMZ_STARTED")) {
			DMZBus.responseArrived(p);
		}
		else if (type.equalsIgnoreCase("PUT:DMZ_PRIMARY")) {
			Log.log("DMZ", 0, "The DMZ " + dmz.instanceName() + " runs with this server's settings (its primary).");
		}
		else if (type.equalsIgnoreCase("SESSION:LOCATE")) {
			String key = SharedSession.keyByLookupName(p.getProperty("key", ""));
			boolean has = key != null && SharedSession.find("branevik.sessions").get(key) != null;
			Properties d = new Properties();
			d.put("locate_has", "" + has);
			if (has) d.put("locate_proof", DMZ6Route.proof(key, p.getProperty("kind", ""), p.getProperty("nonce", "")));
			answer(p, d);
		}
		else if (type.equalsIgnoreCase("DMZ:WHO_HAS") || type.equalsIgnoreCase("PASSKEY:COMMAND") || type.equalsIgnoreCase("SETUP:COMMAND")) {
			// These wait on other DMZs or on a sign-in, so the port's command messages go on meanwhile.
			Worker.startWorker(new Runnable() {
				public void run() {
					try {
						if (type.equalsIgnoreCase("DMZ:WHO_HAS")) answer(p, whoHas(p));
						else if (type.equalsIgnoreCase("PASSKEY:COMMAND")) answer(p, response(PasskeyCommands.fromDmz(p)));
						else answer(p, response(SecondFactorSetup.fromDmz(p)));
					}
					catch (Exception e) {
						Log.log("DMZ", 0, "DMZ6 could not answer " + type + " of " + dmz.instanceName() + ": " + e);
					}
				}
			}, "DMZ6 " + type + " of " + dmz.instanceName());
		}
		else {
			Log.log("DMZ", 1, "The DMZ " + dmz.instanceName() + " sent " + type + ", which this server does not answer.");
		}
	}

	static Properties response(String s) {
		Properties d = new Properties();
		d.put("response", s == null ? "" : s);
		return d;
	}

	/** Asks this server's other DMZs (DMZ:HAS) which of them holds the web session; their proof goes back as it came. */
	Properties whoHas(Properties p) {
		Properties d = new Properties();
		d.put("locate_has", "false");
		Enumeration<?> names = DMZBus.instanceNames();
		while (names.hasMoreElements()) {
			DMZInstance i = DMZBus.get(names.nextElement().toString());
			if (!(i instanceof DMZServer6) || i == dmz || !((DMZServer6) i).linked()) continue;
			Properties has = new Properties();
			has.put("key", p.getProperty("key", ""));
			has.put("nonce", p.getProperty("nonce", ""));
			String id = Common.makeBoundary();
			DMZBus.sendCommand(i.instanceName(), has, "DMZ:HAS", id);
			Properties r = DMZBus.getResponse(id, 3);
			Properties rd = r != null && r.get("data") instanceof Properties ? (Properties) r.get("data") : null;
			if (rd != null && rd.getProperty("locate_has", "").equals("true")) {
				d.putAll(rd);
				d.put("dmz_node", ((DMZServer6) i).dmzNode());
				break;
			}
		}
		return d;
	}

	void answer(Properties p, Properties data) throws Exception {
		Properties r = new Properties();
		r.put("type", "RESPONSE");
		r.put("id", p.getProperty("id", ""));
		r.put("data", data);
		dmz.sendControl(r);
	}
}
