package branevik.server;

import com.branevik.rbac.Catalog;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.Passkeys;
import branevik.handlers.SecondFactorCodes;
import branevik.handlers.SessionCrush;
import branevik.handlers.TwoFactorMode;
import branevik.handlers.UserTools;
import branevik.handlers.WebAuthN;
import branevik.rbac.AuditLog;
import branevik.rbac.RbacServer;
import branevik.rbac.StepUp;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

/** Step-up re-authentication ("Confirm it's you").
 *
 *  The page first asks which ways this person may confirm, then starts one of
 *  them and answers it. A passkey is checked against a challenge made here; a
 *  code sent by mail or SMS is held in the session only as a hash. */
public class StepUpCommands
{
	static final String[] COMMANDS = {"stepUpStatus", "stepUpBegin", "stepUpFinish"};

	/** how long a passkey challenge stays good, in milliseconds */
	static final long CHALLENGE_LIFE = 300000L;

	public static boolean handles(String command)
	{
		// Names match regardless of case, as they do in reply.
		for (int x = 0; x < COMMANDS.length; x++)
			if (COMMANDS[x].equalsIgnoreCase(command))
				return true;
		return false;
	}

	/** Decodes the posted fields and runs one command.
	 *
	 *  signOut has one slot. It is set to true when this request used up the fifth
	 *  wrong answer, so the caller can end the session; when it is null the session
	 *  is ended here instead. */
	public static String run(String command, Properties request, SessionCrush s, boolean signOut[]) throws Exception
	{
		Common.urlDecodePost(request);
		return reply(command, request, s, signOut);
	}

	/** The guard and the dispatch: no session, no user or DMZ mode is refused. The
	 *  JSON result is URL encoded inside a commandResult element. */
	public static String reply(String command, Properties request, SessionCrush s, boolean signOut[]) throws Exception
	{
		String result;
		// In DMZ mode every command gets the same refusal as an unknown one.
		if(s == null || s.user == null || com.branevik.client.Common.dmz_mode)
			result = "{\"ok\":false,\"error\":\"Access Denied.\"}";
		else if(command.equalsIgnoreCase("stepUpStatus"))
			result = status(request, s);
		else if(command.equalsIgnoreCase("stepUpBegin"))
			result = begin(request, s);
		else if(command.equalsIgnoreCase("stepUpFinish"))
			result = finish(request, s, signOut);
		else
			result = "{\"ok\":false,\"error\":\"Access Denied.\"}";
		// The JSON is URL encoded so its quotes and brackets cannot break the XML around it.
		return "<commandResult><response>" + Common.url_encode(result) + "</response></commandResult>";
	}

	/** The status the page needs: is step-up on, how fresh is this person, what can
	 *  they do. admins=true adds who on this connection can and cannot confirm (only
	 *  for (CONNECT) sessions), and areas=true the areas and permissions that can be
	 *  gated; neither is worked out unless it was asked for. */
	static String status(Properties request, SessionCrush s)
	{
		StringBuffer sb = new StringBuffer("{\"ok\":true");
		sb.append(",\"enabled\":").append(StepUp.enabled());
		sb.append(",\"rules\":").append(StepUp.rules().size());
		long age = StepUp.age(s);
		sb.append(",\"age\":").append(age);
		// the method is only named while a confirmation is on record
		sb.append(",\"method\":").append(StepUp.js(age >= 0 ? s.uiSG("stepup_method") : ""));
		sb.append(",\"sso\":").append(StepUp.js(StepUp.sso(s)));
		sb.append(",\"own_store\":").append(StepUp.ownStore(s));
		Vector m = StepUp.methods(s, 0);
		sb.append(",\"methods\":[");
		for (int x = 0; x < m.size(); x++)
		{
			String k = m.elementAt(x).toString();
			// Only email and sms get a masked address. Other kinds send an empty "to".
			sb.append(x > 0 ? "," : "").append("{\"kind\":").append(StepUp.js(k)).append(",\"to\":").append(StepUp.js((k.equals("email") || k.equals("sms")) ? SecondFactorCodes.masked(k, s.user) : "")).append("}");
		}
		sb.append("]");
		Vector su = StepUp.setups(s, 0);
		sb.append(",\"setups\":[");
		for (int x = 0; x < su.size(); x++)
			sb.append(x > 0 ? "," : "").append(StepUp.js(su.elementAt(x).toString()));
		sb.append("]");
		sb.append(",\"twofactor_on\":").append(TwoFactorMode.serverOn());
		sb.append(",\"mail\":").append(SecondFactorCodes.emailReady(null));
		sb.append(",\"sms\":").append(SecondFactorCodes.smsReady(null));
		// Only (CONNECT) sessions get the admin lists. admins=true from anyone else is ignored.
		if (request.getProperty("admins", "").equals("true") && s.SG("site").indexOf("(CONNECT)") >= 0)
			sb.append(admins(request, s));
		if (request.getProperty("areas", "").equals("true"))
			sb.append(areas());
		return sb.append("}").toString();
	}

	/** Which administrators on this connection's server group can confirm who they
	 *  are and which cannot: "none" have no way yet but may add one, "cannot" have
	 *  no way and may not add one, "code_only" can only get a code. At most 5000
	 *  users are looked at; "more" says the list was cut. */
	static String admins(Properties request, SessionCrush s)
	{
		Vector none = new Vector(), cannot = new Vector(), codeOnly = new Vector();
		boolean more = false;
		try
		{
			String group = RbacServer.connOf(s);
			Properties req = new Properties();
			req.put("serverGroup", group);
			Properties p = AdminControls.getUserList(req, s.SG("site"), s);
			Vector list = p == null ? null : (Vector) p.get("user_list");
			for (int x = 0; list != null && x < list.size(); x++)
			{
				// A list of exactly 5000 users is not cut. more is set only when a 5001st entry
				// exists.
				if (x >= 5000)
				{
					more = true;
					break;
				}
				String name = String.valueOf(list.elementAt(x));
				// These built-in template accounts are skipped.
				if (name.equalsIgnoreCase("default") || name.equalsIgnoreCase("template") || name.equalsIgnoreCase("TempAccount"))
					continue;
				Properties u = UserTools.ut.getUser(group, name, true);
				if (u == null)
					continue;
				String site = u.getProperty("site", "");
				// an administrator by the old (SOMETHING) flags or by any RBAC role
				boolean admin = site.indexOf("(CONNECT)") >= 0 || site.indexOf("_ADMIN)") >= 0 || site.indexOf("_EDIT)") >= 0 || site.indexOf("_RUN)") >= 0 || site.indexOf("_VIEW)") >= 0 || !u.getProperty("rbac_roles", "").trim().equals("");
				if (!admin)
					continue;
				boolean strong = TwoFactorMode.hasPasskey(u) || TwoFactorMode.hasApp(u);
				boolean code = TwoFactorMode.canGetCode(u);
				boolean attach = TwoFactorMode.mayAdd(u, "passkey") || TwoFactorMode.mayAdd(u, "app");
				// Administrators with a passkey or an app are left out. Those who can get a code
				// and may also add a way are listed nowhere.
				if (!strong && !code && attach)
					none.addElement(name);
				else if (!strong && !code)
					cannot.addElement(name);
				else if (!strong && !attach)
					codeOnly.addElement(name);
			}
		}
		catch (Exception e)
		{
			// A failure part way keeps the names sorted so far, and the reply still lists them.
			Log.log("SERVER", 1, e);
		}
		return ",\"admins\":{\"none\":" + list(none) + ",\"cannot\":" + list(cannot) + ",\"code_only\":" + list(codeOnly) + ",\"more\":" + more + "}";
	}

	/** The step-up areas with their permissions ("!" marks an excluded one,
	 *  "@admin-accounts" the admin accounts flag), then the catalog's permission
	 *  names with their tiers. */
	static String areas()
	{
		StringBuffer sb = new StringBuffer(",\"areas\":[");
		Vector a = StepUp.areas();
		for (int x = 0; x < a.size(); x++)
		{
			StepUp.Area area = (StepUp.Area) a.elementAt(x);
			Vector perms = new Vector(area.include);
			for (int y = 0; y < area.exclude.size(); y++)
				perms.addElement("!" + area.exclude.elementAt(y));
			if (area.adminAccounts)
				perms.addElement("@admin-accounts");
			sb.append(x > 0 ? "," : "").append("{\"id\":").append(StepUp.js(area.id)).append(",\"label\":").append(StepUp.js(area.label)).append(",\"permissions\":").append(list(perms)).append("}");
		}
		sb.append("],\"permissions\":[");
		Catalog c = Catalog.get();
		// a catalog that failed to load lists no permissions
		Vector names = c.error == null ? c.permissionNames() : new Vector();
		// n counts the entries written, so a skipped first name leaves no leading comma.
		int n = 0;
		for (int x = 0; x < names.size(); x++)
		{
			String p = names.elementAt(x).toString();
			// a person's own account and files are never offered for gating
			if (p.startsWith("self.") || p.startsWith("files."))
				continue;
			sb.append(n++ > 0 ? "," : "").append("{\"name\":").append(StepUp.js(p)).append(",\"tier\":").append(StepUp.js(c.tier(p))).append("}");
		}
		return sb.append("]").toString();
	}

	static String list(Vector v)
	{
		StringBuffer sb = new StringBuffer("[");
		for (int x = 0; x < v.size(); x++)
			sb.append(x > 0 ? "," : "").append(StepUp.js(v.elementAt(x).toString()));
		return sb.append("]").toString();
	}

	static String error(String text)
	{
		return "{\"ok\":false,\"error\":" + StepUp.js(text) + "}";
	}

	/** Starts a confirmation: hands the browser a passkey challenge to sign, accepts
	 *  an app, or sends a code by the account's channel. Sending is rate limited per
	 *  proof owner; a code still good is reported again rather than resent. */
	static String begin(Properties request, SessionCrush s) throws Exception
	{
		String kind = request.getProperty("kind", "");
		Properties u = s.user;

		if (kind.equals("passkey"))
		{
			if (!TwoFactorMode.hasPasskey(u) || !Passkeys.serverAllows())
				return error("This account has no passkey it may use.");
			String challenge = WebAuthN.generateChallenge();
			s.uiPUT("stepup_challenge", challenge);
			s.uiPUT("stepup_challenge_time", "" + System.currentTimeMillis());
			String options = WebAuthN.assertOptions(Passkeys.list(u), Passkeys.rpId(s.passkey_host()), challenge, new ArrayList());
			return "{\"ok\":true,\"kind\":\"passkey\",\"options\":" + StepUp.js(options) + "}";
		}

		if (kind.equals("app"))
		{
			if (!TwoFactorMode.hasApp(u))
				return error("This account has no authenticator app it may use.");
			return "{\"ok\":true,\"kind\":\"app\"}";
		}

		// "code" asks for whichever channel the account is set to use.
		if (!(kind.equals("email") || kind.equals("sms") || kind.equals("code")))
			return error("Unknown kind.");
		if (!TwoFactorMode.canGetCode(u))
			return error("No code can be sent to this account.");
		String channel = SecondFactorCodes.channel(u);

		// Sending limits and app codes are keyed on the proof owner, so a session without an owner
		// is refused.
		String owner = s.otp_proof_owner();
		if (owner == null)
			return error("Access Denied.");
		boolean resend = request.getProperty("resend", "").equals("true");
		if (!SecondFactorCodes.maySend(owner, resend))
		{
			// a code that is still good is reported as sent, not refused
			boolean still = s.uiSG("stepup_code").length() > 0 && System.currentTimeMillis() - parse(s.uiSG("stepup_code_time")) < SecondFactorCodes.lifetime(u);
			// Without resend, the page gets the same reply shape as a fresh send and is pointed at
			// the earlier code.
			if (still && !resend)
				return "{\"ok\":true,\"kind\":" + StepUp.js(channel) + ",\"to\":" + StepUp.js(SecondFactorCodes.masked(channel, u)) + ",\"resend_after\":" + SecondFactorCodes.resendAfter(owner) + "}";
			return error(still ? "A code was sent a moment ago. Wait a little before asking for another one." : "Too many codes were sent. Wait a few minutes, then try again.");
		}

		String code = SecondFactorCodes.newCode();
		try
		{
			// If sending fails, nothing is stored, so any code held from before stays in place.
			SecondFactorCodes.send(channel, u, code, null, s);
		}
		catch (Exception e)
		{
			// the failure is logged, never the code
			Log.log("SERVER", 0, "Confirm it's you: the code for " + s.uiSG("user_name") + " could not be sent by " + channel + ": " + e.getMessage());
			return error("We couldn't send you a code. Try another way, or try again later.");
		}
		// only the hash is held, with the time, the channel and a wrong-answer count
		s.uiPUT("stepup_code", hash(code));
		s.uiPUT("stepup_code_time", "" + System.currentTimeMillis());
		s.uiPUT("stepup_code_channel", channel);
		s.uiPUT("stepup_code_wrong", "0");

		Log.log("SERVER", 1, "Confirm it's you: a code was sent to " + s.uiSG("user_name") + " by " + channel + ".");
		return "{\"ok\":true,\"kind\":" + StepUp.js(channel) + ",\"to\":" + StepUp.js(SecondFactorCodes.masked(channel, u)) + ",\"resend_after\":" + SecondFactorCodes.resendAfter(owner) + "}";
	}

	/** Checks the answer against the method that was asked for and marks the
	 *  session as confirmed. Five wrong answers in a row end the session. */
	static String finish(Properties request, SessionCrush s, boolean signOut[]) throws Exception
	{
		String kind = request.getProperty("kind", "");
		String answer = request.getProperty("answer", "").trim();
		Properties u = s.user;
		String owner = s.otp_proof_owner();
		if (owner == null)
			return error("Access Denied.");

		if (answer.equals(""))
			return error("Type the code, or use your passkey.");

		String method = null, why = null;

		if (kind.equals("passkey"))
		{
			String challenge = s.uiSG("stepup_challenge");
			long t = parse(s.uiSG("stepup_challenge_time"));
			// CHALLENGE_LIFE is 300000 ms, five minutes. A missing time reads as 0, so the
			// challenge is then always too old.
			if (challenge.equals("") || System.currentTimeMillis() - t > CHALLENGE_LIFE)
				return error("The passkey request expired. Try again.");
			// the challenge is single use, whatever the outcome below
			s.uiPUT("stepup_challenge", "");
			Properties token = new Properties();
			token.put("token", "WEBAUTHN:" + challenge);
			token.put("time", "" + t);

			// An answer that carries no passkey id is not refused outright. It goes on as a wrong
			// answer and adds a strike.
			if (WebAuthN.answerId(answer).equals(""))
			{
				why = "a passkey was asked for and something else was given";
			}
			else
				why = s.check_passkey_answer(answer, token, s.uiSG("user_name"));
			if (why == null)
				method = "passkey";
		}
		else if (kind.equals("app"))
		{
			String secret = Passkeys.totpSecret(u);
			if (secret.equals("") || !TwoFactorMode.hasApp(u))
				return error("This account has no authenticator app it may use.");
			String decoded = SessionCrush.decode_totp_secret(secret);
			if (SecondFactorCodes.appCode(decoded, answer, owner))
				method = "app";
			else
				why = "the app's code is wrong or was used already";
		}
		else if(kind.equals("email") || kind.equals("sms") || kind.equals("code"))
		{
			String held = s.uiSG("stepup_code");
			long t = parse(s.uiSG("stepup_code_time"));
			// A missing or unreadable send time reads as 0, so a held code with no time always
			// counts as expired.
			if (held.equals("") || System.currentTimeMillis() - t > SecondFactorCodes.lifetime(u))
			{
				s.uiPUT("stepup_code", "");
				return error("The code expired. Send a new one.");
			}
			// Both values are the hex SHA-256 of trimmed text, so they have the same length, and
			// isEqual takes the same time wherever they differ.
			if (java.security.MessageDigest.isEqual(held.getBytes("UTF8"), hash(answer).getBytes("UTF8")))
			{
				// Any stored channel other than sms is reported as email.
				method = s.uiSG("stepup_code_channel").equals("sms") ? "sms" : "email";
				s.uiPUT("stepup_code", "");
			}
			else
			{
				why = "the code is wrong";
				// A missing or unreadable count reads as 0, so the first wrong answer after a send
				// stores 1. Only a new send sets the count back to 0.
				int wrong = (int) parse(s.uiSG("stepup_code_wrong")) + 1;
				s.uiPUT("stepup_code_wrong", "" + wrong);
				// the held code is burned after five wrong tries
				if (wrong >= 5)
					s.uiPUT("stepup_code", "");
			}
		}
		else
			return error("Unknown kind.");

		String user = s.uiSG("user_name");
		if (method != null)
		{
			// A pass is recorded both as a step-up and as an OTP proof for the same owner.
			StepUp.mark(s, owner, method);
			s.mark_otp_proven(owner);
			Log.log("SERVER", 0, "Confirm it's you: " + user + " confirmed with " + method + " from " + s.uiSG("user_ip") + ".");
			AuditLog.write("stepup.pass", user, "", method, "allowed", "", s.uiSG("user_ip"));
			return "{\"ok\":true,\"method\":" + StepUp.js(method) + "}";
		}

		// A failure of any kind adds a strike here, so passkey, app and code failures all count
		// toward the same five.
		boolean out = StepUp.strike(s);
		int strikes = (int) parse(s.uiSG("stepup_strikes"));
		Log.log("SERVER", 0, "Confirm it's you: a wrong answer from " + user + " (" + kind + ", " + why + "), " + strikes + " of 5.");
		if (out)
		{
			Log.log("SERVER", 0, "Confirm it's you: " + user + " gave 5 wrong answers in a row from " + s.uiSG("user_ip") + "; the session is signed out.");
			AuditLog.write("stepup.signout", user, "", kind, "refused", "5 wrong answers", s.uiSG("user_ip"));
			try
			{
				ServerStatus.thisObj.runAlerts("step_up_failed", s);
			}
			catch (Exception e)
			{
				Log.log("SERVER", 1, e);
			}
			// Step-up state is cleared before the session ends, whichever branch ends it.
			StepUp.clear(s);
			// the caller ends the session if it passed a slot, otherwise it ends here
			if (signOut != null)
				signOut[0] = true;
			else
			{
				s.uiPUT("user_logged_in", "false");
				s.do_kill();
			}
			return "{\"ok\":false,\"signed_out\":true,\"error\":" + StepUp.js("5 wrong answers. You are signed out.") + "}";
		}
		// left is 5 minus the strikes now on record. For example, 2 strikes gives left 3.
		return "{\"ok\":false,\"error\":" + StepUp.js(kind.equals("passkey") ? "The passkey did not work. Try again." : "That code is not right. Try again.") + ",\"left\":" + (5 - strikes) + "}";
	}

	static long parse(String s)
	{
		try
		{
			return Long.parseLong(s.trim());
		}
		catch (Exception e)
		{
			// Any text that is not a whole number reads as 0, and that includes an empty string.
			return 0L;
		}
	}

	/** The hex SHA-256 a waiting code is held as, in place of the code itself. */
	static String hash(String code)
	{
		try
		{
			// The code is trimmed before hashing, so " 123456 " and "123456" give the same hash.
			// Both the stored value and the answer must go through this method, or they never
			// match.
			byte b[] = java.security.MessageDigest.getInstance("SHA-256").digest(("stepup\n" + code.trim()).getBytes("UTF8"));
			StringBuffer sb = new StringBuffer();
			for (int x = 0; x < b.length; x++)
				sb.append(String.format("%02x", b[x] & 0xff));
			return sb.toString();
		}
		catch (Exception e)
		{
			// If hashing fails, an empty value is stored, and finish treats an empty held code as
			// expired.
			return "";
		}
	}
}
