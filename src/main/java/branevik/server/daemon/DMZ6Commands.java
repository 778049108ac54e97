package branevik.server.daemon;

import com.branevik.client.Worker;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.handlers.SharedSession;
import branevik.handlers.TwoFactorMode;
import branevik.handlers.UserTools;
import branevik.server.PasskeyCommands;
import branevik.server.PasskeySignin;
import branevik.server.QuickConnect;
import branevik.server.SecondFactorSetup;
import branevik.server.ServerStatus;
import branevik.server.ssh.SSHAuthCore;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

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
		else if (type.equalsIgnoreCase("DMZ:WHO_HAS") || type.toUpperCase().startsWith("PASSKEY:") || type.equalsIgnoreCase("SETUP:COMMAND") || type.toUpperCase().startsWith("GET:USER")) {
			// These wait on other DMZs or on a sign-in, so the port's command messages go on meanwhile.
			Worker.startWorker(new Runnable() {
				public void run() {
					try {
						if (type.equalsIgnoreCase("DMZ:WHO_HAS")) answer(p, whoHas(p));
						else if (type.equalsIgnoreCase("PASSKEY:COMMAND")) answer(p, response(PasskeyCommands.fromDmz(p)));
						else if (type.equalsIgnoreCase("PASSKEY:SIGNIN_BEGIN")) answer(p, response(PasskeySignin.begin(p.getProperty("browser_host", ""))));
						else if (type.equalsIgnoreCase("PASSKEY:SIGNIN_USER")) answer(p, response(PasskeySignin.signinUser(p.getProperty("userHandle"), p.getProperty("rawId"), p.getProperty("clientDataJSON"))));
						else if (type.toUpperCase().startsWith("GET:USER")) answer(p, user(p));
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

	/**
	 * A login on the DMZ, which holds no accounts: GET:USER_SSH_KEYS answers the keys a key login is
	 * checked against and whether his SFTP login gives the app's code after it (otp_required);
	 * GET:USER logs the user in here as a login of this server's own would, and answers his
	 * settings, his root and its privileges and the web session he is signed in with (his root on
	 * the DMZ), or the refusal.
	 */
	static Properties user(Properties p) throws Exception {
		Properties d = new Properties();
		Properties item = new Properties();
		item.put("linkedServer", p.getProperty("linkedServer", ""));
		item.put("serverType", p.getProperty("user_protocol", ""));
		if (p.getProperty("type").equalsIgnoreCase("GET:USER_SSH_KEYS")) {
			Properties u = UserTools.ut.getUser(item.getProperty("linkedServer"), p.getProperty("username", ""), true);
			if (u != null) d.put("user", new Properties());
			// the keys themselves: the DMZ can not read the files of keys named here
			if (u != null) ((Properties) d.get("user")).put("ssh_public_keys", SSHAuthCore.keyLines(u.getProperty("ssh_public_keys", "")));
			// the DMZ asks it before any password
			d.put("otp_required", "" + SSHAuthCore.otpRequired(u));
			return d;
		}
		item.put("port", p.getProperty("port", ""));
		// no port of this server carries the session: its group stands where a port's ip_port names one (UserTools.linkedGroup)
		SessionCrush s = new SessionCrush(null, QuickConnect.getUserLoginNum(), p.getProperty("user_ip", ""), 0, "", item.getProperty("linkedServer"), item);
		String[] signed = null;
		s.uiPUT("header_host", p.getProperty("browser_host", ""));
		if (!p.getProperty("passkey", "").equals("")) {
			// a passkey sign-in on the DMZ: the answer it relayed is checked here, for the account it named
			try {
				signed = PasskeySignin.checkRelayed(p.getProperty("passkey"), p.getProperty("username", ""), s);
			}
			catch (Exception e) {
				d.put("refusal", "" + e.getMessage());
				return d;
			}
		}
		if (!s.login_user_pass(p.getProperty("anyPass", "").equals("true"), true, p.getProperty("username", ""), p.getProperty("password", ""))) {
			d.put("refusal", s.uiSG("lastLog"));
			return d;
		}
		String factor = p.getProperty("passkey_factor", "");
		if (!factor.equals("")) {
			// the passkey given after the password on the DMZ: its answer to the DMZ's challenge is checked here, with this server's settings, and its use kept
			Properties t = new Properties();
			t.put("token", "WEBAUTHN:" + factor.substring(0, factor.indexOf(',')));
			String why = s.check_passkey_answer(factor.substring(factor.indexOf(',') + 1), t, s.uiSG("user_name"));
			if (why != null) {
				d.put("refusal", "That passkey was not accepted: " + why);
				return d;
			}
			// as a sign-in on this server's own port, the factor proves the account for its next changes
			s.mark_otp_proven(s.otp_proof_owner());
		}
		if (signed != null) {
			s.passkey_used(signed[1], signed[2]);
			s.uiPUT("dmz_signed_in", "true");
		}
		SharedSession.find("branevik.sessions").put(s.getId(), s);
		ServerStatus.thisObj.hold_user_pointer(s.user_info);
		Properties u = (Properties) s.user.clone();
		u.remove("password");
		d.put("user", u);
		d.put("crushAuth", s.getId());
		// a factor the user must set up is set up here, on a token of a DMZ login (the DMZ relays its steps)
		s.uiPUT("dmz_login", "true");
		if (TwoFactorMode.required(s.user) && !SessionCrush.has_second_factor(s.user) && !SecondFactorSetup.methods(s.user).equals(""))
			d.put("setup_token", SecondFactorSetup.create(s, s.uiSG("user_name"), s.user));
		d.put("permissions", s.uVFS.getPermission0() == null ? new Properties() : s.uVFS.getPermission0());
		d.put("privs", s.uVFS.getPriv(s.SG("root_dir")));
		Vector list = ServerStatus.VG("server_list");
		for (int x = list.size() - 1; x >= 0; x--)
			if (((Properties) list.elementAt(x)).getProperty("serverType", "").toUpperCase().startsWith("HTTP")) d.put("port", ((Properties) list.elementAt(x)).getProperty("port"));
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
