package branevik.server;

import com.branevik.client.Common;

import branevik.handlers.Log;
import branevik.handlers.Passkeys;
import branevik.handlers.SessionCrush;
import branevik.handlers.SharedSessionReplicated;
import branevik.handlers.UserTools;
import branevik.handlers.WebAuthN;
import branevik.licensing.core.Json;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/** Sign-in with a passkey: issues challenges and checks the answers, either
    for this server's own users, for a DMZ, or relayed in a header line.
    Challenges are held in memory and shared with enterprise peers. */
public class PasskeySignin
{
	// How many challenges may wait at once, and how long one stays valid.
	static final int MAX_CHALLENGES = 5000;
	static final long CHALLENGE_LIFE = 300000L;
	
	// How long a relayed answer is accepted for a session already signed in
	//  through a DMZ.
	static final long SIGNED_IN_LIFE = 86400000L;
	
	static final ConcurrentHashMap challenges=new ConcurrentHashMap(); // challenge -> time issued
	static final ConcurrentHashMap handles=new ConcurrentHashMap(); // linkedServer + chr(10) + base64url user handle -> username
	static final ConcurrentHashMap scanned=new ConcurrentHashMap(); // linkedServer -> when it was last gone through
	
	// Relayed answers already checked, so a repeat of the same answer for
	//  the same user gets the same result. Value: {user, mark of the answer,
	//  when it was checked}.
	static final ConcurrentHashMap relayed=new ConcurrentHashMap();
	
	/** May the login page offer "Sign in with a passkey"? */
	public static boolean offered()
	{
		if(Common.dmz_mode)
			return ServerStatus.BG("passkey_signin");
		return Passkeys.serverAllows() && ServerStatus.BG("passkey_signin");
	}
	
	/** Whether this server offers passkey sign-in, as passed on to a DMZ. */
	static boolean serverOffers()
	{
		return ServerStatus.BG("otp_validated_logins")
					&& !"false".equalsIgnoreCase(ServerStatus.SG("passkeys_enabled"))
					&& ServerStatus.BG("passkey_signin");
	}
	
	/** The passkey settings handed to a DMZ. */
	public static void dmzSettings(Properties settings)
	{
		settings.put("otp_validated_logins", String.valueOf(ServerStatus.BG("otp_validated_logins")));
		settings.put("passkey_signin", String.valueOf(serverOffers()));
		settings.put("webauthn_rp_id", ServerStatus.SG("webauthn_rp_id"));
	}
	
	/** The passkey settings as one string, for the DMZ settings hash. */
	public static String dmzHashPart()
	{
		return "otp_validated_logins=" + ServerStatus.BG("otp_validated_logins")
				+ ";passkey_signin=" + serverOffers()
				+ ";webauthn_rp_id=" + ServerStatus.SG("webauthn_rp_id") + ";";
	}
	
	/** A new challenge as url-encoded request options, or why there is none. */
	public static String begin(SessionCrush s)
	{
		if(Common.dmz_mode)
			return inside("PASSKEY:SIGNIN_BEGIN", new String[]{"browser_host", s.passkey_host()}); // The challenge is the server's that keeps the users
		return begin(s.passkey_host());
	}
	
	/** On a DMZ: a step of a passkey sign-in answered by the server behind
	    it, or why there is none. */
	static String inside(String type, String[] fields)
	{
		try
		{
			Properties action=new Properties();
			action.put("type", type);
			action.put("id", branevik.handlers.Common.makeBoundary());
			for(int x=0;x<fields.length;x+=2)
				action.put(fields[x], fields[x+1]);
			action.put("need_response", "true");
			((Vector)Common.System2.get("branevik.dmz.queue")).addElement(action);
			action=UserTools.waitResponse(action, 60);
			String r=action==null ? "" : action.getProperty("response", "");
			return r.equals("") ? "ERROR:The server behind the DMZ did not answer." : r;
		}
		catch(Exception e)
		{
			Log.log("DMZ", 1, e);
			return "ERROR:The server behind the DMZ did not answer.";
		}
	}
	
	public static String begin(String host)
	{
		if(!offered())
			return "FAILURE:Access Denied.";
		long now=System.currentTimeMillis();
		for(Iterator it=challenges.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e=(Map.Entry)it.next();
			if(now-((Long)e.getValue()).longValue() > CHALLENGE_LIFE)
				it.remove();
		}
		if(challenges.size()>=MAX_CHALLENGES)
			return "ERROR:Too many passkey sign-ins are waiting; try again in a minute.";
			
		String challenge=WebAuthN.generateChallenge();
		challenges.put(challenge, Long.valueOf(now));
		share("add", challenge, now);
		String rp=Passkeys.rpId(host);
		return branevik.handlers.Common.url_encode("{\"challenge\":\""+challenge+"\",\"timeout\":120000,\"rpId\":\""+rp.replace("\"","")+"\",\"allowCredentials\":[],\"userVerification\":\"required\"}");
	}
	
	// A challenge is used up once; its removal is shared with the peers.
	static boolean take(String challenge)
	{
		if(challenge==null)
			return false;
		Long at=(Long)challenges.remove(challenge);
		if(at!=null)
			share("remove", challenge, at.longValue());
		return at!=null && System.currentTimeMillis()-at.longValue()<=CHALLENGE_LIFE;
	}
	
	// Passes a challenge change to the enterprise peers.
	static void share(String op, String challenge, long at)
	{
		try
		{
			if(!SharedSessionReplicated.enterprise_enabled || SharedSessionReplicated.remote_host_ports.size()==0)
				return;
			Properties pp=new Properties();
			pp.put("op", op);
			pp.put("challenge", challenge);
			pp.put("at", String.valueOf(at));
			SharedSessionReplicated.send(branevik.handlers.Common.makeBoundary(), "branevik.PasskeySignin.challenge", "info", pp);
		}
		catch(Exception e)
		{
			Log.log("LOGIN", 1, e);
		}
	}
	
	/** A challenge change from a peer. */
	public static void fromPeer(Properties pp)
	{
		if(pp==null)
			return;
		String challenge=pp.getProperty("challenge","");
		if(!challenge.matches("[A-Za-z0-9_-]{16,128}"))
			return; // Not our shape, not worth holding
		if(pp.getProperty("op","").equals("remove"))
		{
			challenges.remove(challenge);
			return;
		}
		long at;
		try
		{
			at=Long.parseLong(pp.getProperty("at", ""));
		}
		catch(Exception e)
		{
			return;
		}
		long now=System.currentTimeMillis();
		if(now-at>CHALLENGE_LIFE || at-now>60000L || challenges.size()>=MAX_CHALLENGES)
			return;
		challenges.put(challenge, Long.valueOf(at));
	}
	
	/** Keep the owner of a handle, so it is found without a scan. */
	public static void remember(String linkedServer, String handle, String username)
	{
		if(handle==null || handle.equals("") || username==null)
			return;
		handles.put(linkedServer+"\n"+handle, username);
	}
	
	/** Which account owns this handle. Unknown handles make the group's user
	    list be gone through, at most once a minute per group. */
	static String findUser(String linkedServer, String handle)
	{
		if(handle==null || handle.equals(""))
			return null;
		String u=(String)handles.get(linkedServer+"\n"+handle);
		if(u!=null)
			return u;
		Long last=(Long)scanned.get(linkedServer);
		if(last!=null && System.currentTimeMillis()-last.longValue()<60000L)
			return null; // Just looked, not there
		scanned.put(linkedServer, Long.valueOf(System.currentTimeMillis()));
		Vector v2=new Vector();
		UserTools.refreshUserList(linkedServer, v2);
		for(int x=0;x<v2.size();x++)
		{
			Object o1=v2.elementAt(x);
			String name=o1 instanceof Properties ? ((Properties)o1).getProperty("username", ((Properties)o1).getProperty("user_name", "")) : String.valueOf(o1);
			if(name.equals(""))
				continue;
			try
			{
				Properties raw=UserTools.ut.getUser(linkedServer, name, false); // The handle lives in its account
				if(raw!=null && !raw.getProperty("webauthn_user_handle","").equals(""))
					remember(linkedServer, raw.getProperty("webauthn_user_handle"), name);
			}
			catch(Exception e)
			{
				Log.log("LOGIN", 2, e);
			}
		}
		return (String)handles.get(linkedServer+"\n"+handle);
	}
	
	/** Checks a passkey answer against this server's users; returns
	    {username, rawId, sign count}. Throws with the words the page is to
	    be shown. */
	public static String[] check(Properties request, SessionCrush s) throws Exception
	{
		if(!offered())
			throw new Exception("Sign-in with a passkey is not turned on here.");

		if(Common.dmz_mode)
		{
			// The server behind the DMZ finds the account, and checks the
			//  answer relayed with the sign-in (GET:USER).
			String header=relayHeader(request);
			String who=inside("PASSKEY:SIGNIN_USER", new String[]{"userHandle", request.getProperty("userHandle",""), "rawId", request.getProperty("rawId",""), "clientDataJSON", request.getProperty("clientDataJSON","")});
			if(!who.startsWith("OK:"))
				throw new Exception(who.substring(who.indexOf(':')+1));
			s.uiPUT("passkey_relay", header);
			return new String[]{who.substring(3), request.getProperty("rawId",""), ""};
		}
		String challenge=challengeOf(request.getProperty("clientDataJSON",""));
		if(!take(challenge))
			throw new Exception("The passkey request expired. Try again.");

		String linked=s.server_item.getProperty("linkedServer","");
		String username=findUser(linked, request.getProperty("userHandle",""));
		if(username==null)
			throw new Exception("This passkey is not known here. Sign in with your password.");
		return verify(linked, username, request, challenge, s);
	}

	static String challengeOf(String clientDataJSON) throws Exception
	{
		try
		{
			// The challenge named in the client data the device signed.
			return String.valueOf(Json.object(new String(WebAuthN.b64urlDecode(clientDataJSON), "UTF8")).get("challenge"));
		}
		catch(Exception e)
		{
			throw new Exception("The passkey's answer could not be read.");
		}
	}
	
	static String[] verify(String linked, String username, Properties request, String challenge, SessionCrush s) throws Exception
	{
		return verify(linked, username, request, challenge, s, false);
	}
	
	/** The account has to allow passkey sign-in and keep the passkey that
	    signed. With uncounted the stored sign count is not held against the
	    answer and no count is returned. */
	static String[] verify(String linked, String username, Properties request, String challenge, SessionCrush s, boolean uncounted) throws Exception
	{
		Properties user=UserTools.ut.getUser(linked, username, true);
		if(user==null)
			throw new Exception("This passkey is not known here. Sign in with your password.");
		if(!user.getProperty("passkey_signin","").equals("true"))
			throw new Exception("This account signs in with its password first. Sign in with your password.");

		String rawId=request.getProperty("rawId","").replaceAll("[^A-Za-z0-9_-]","");
		Properties pk=Passkeys.find(Passkeys.list(user), rawId);
		if(pk==null)
			throw new Exception("This passkey is not known here. Sign in with your password.");

		String answer=rawId+","+request.getProperty("clientDataJSON","")+","+request.getProperty("authenticatorData","")+","+request.getProperty("signature","");
		if(uncounted)
		{
			// Check against a copy with no count, leaving the account's
			//  passkey untouched.
			pk=(Properties)pk.clone();
			pk.put("sign_count", "0");
		}
		String rp=Passkeys.rpId(s.passkey_host());
		long count=WebAuthN.assertFinish(answer, pk, challenge, rp, Passkeys.origins(rp, Passkeys.browserPorts(s)));

		// The device has to have checked the user itself.
		if(!WebAuthN.userVerified(answer))
			throw new Exception("Your device has to check your fingerprint, face or PIN for this. Sign in with your password.");

		return new String[]{username, rawId, uncounted ? "" : String.valueOf(count)};
	}

	static final String[] ANSWER_FIELDS={"rawId","clientDataJSON","authenticatorData","signature","userHandle"};

	/** Packs a passkey answer into one header line for the server that keeps
	    the users: challenge, time, then the answer fields, each cut down to
	    base64url characters. */
	public static String relayHeader(Properties request) throws Exception
	{
		if(!offered())
			throw new Exception("Sign-in with a passkey is not turned on here.");
		StringBuffer sb=new StringBuffer(challengeOf(request.getProperty("clientDataJSON","")))
				.append(",").append(System.currentTimeMillis()); // When it was relayed
		for(int x=0;x<ANSWER_FIELDS.length;x++)
			sb.append(",").append(request.getProperty(ANSWER_FIELDS[x],"").replaceAll("[^A-Za-z0-9_-]",""));
		if(sb.length()>16384)
			throw new Exception("The passkey's answer could not be read."); // Nothing a header should carry
		return sb.toString();
	}

	/** Finds, among the user groups of the HTTP servers, the account that owns
	    this handle and keeps this passkey: OK:username, or ERROR:reason. */
	public static String signinUser(String userHandle, String rawId, String clientDataJSON)
	{
		try
		{
			if(!offered())
				return "ERROR:Sign-in with a passkey is not turned on here.";
			String challenge;
			try
			{
				challenge=challengeOf(clientDataJSON==null ? "" : clientDataJSON);
			}
			catch(Exception e)
			{
				return "ERROR:"+e.getMessage();
			}
			if(!take(challenge))
				return "ERROR:The passkey request expired. Try again.";
			userHandle=userHandle==null ? "" : userHandle.replaceAll("[^A-Za-z0-9_-]","");
			rawId=rawId==null ? "" : rawId.replaceAll("[^A-Za-z0-9_-]","");

			LinkedHashSet groups=new LinkedHashSet();
			Vector v=ServerStatus.VG("server_list");
			for(int x=0;x<v.size();x++)
			{
				Properties si=(Properties)v.elementAt(x);
				if(si.getProperty("serverType","").toUpperCase().startsWith("HTTP"))
					groups.add(si.getProperty("linkedServer", "MainUsers")); // The group where the users are kept
			}
			for(Iterator it=groups.iterator(); it.hasNext();)
			{
				String linked=(String)it.next();
				String username=findUser(linked, userHandle);
				if(username==null)
					continue;
				Properties user=UserTools.ut.getUser(linked, username, true);
				if(user==null || Passkeys.find(Passkeys.list(user), rawId)==null)
					continue;
				if(!user.getProperty("passkey_signin","").equals("true"))
					return "ERROR:This account signs in with its password first. Sign in with your password.";
				return "OK:"+username;
			}
			return "ERROR:This passkey is not known here. Sign in with your password.";
		}
		catch(Exception e)
		{
			Log.log("LOGIN", 1, e);
			return "ERROR:This passkey is not known here. Sign in with your password.";
		}
	}
	
	/** Checks a passkey answer relayed in a header line made by relayHeader,
	    for the given user. A repeat of an answer already accepted for the
	    same user is accepted again without checking the signature twice. */
	public static String[] checkRelayed(String header, String username, SessionCrush s) throws Exception
	{
		if(!offered())
			throw new Exception("Sign-in with a passkey is not turned on here.");
		String[] parts=header.split(",", -1); // The fields are base64url and hold no comma
		if(parts.length!=2+ANSWER_FIELDS.length)
			throw new Exception("The passkey's answer could not be read.");
		for(int x=0;x<parts.length;x++)
			if(!parts[x].matches("[A-Za-z0-9_-]*"))
				throw new Exception("The passkey's answer could not be read.");
		String challenge=parts[0];
		long issued;
		try
		{
			issued=Long.parseLong(parts[1]);
		}
		catch(Exception e)
		{
			throw new Exception("The passkey's answer could not be read.");
		}
		long now=System.currentTimeMillis();
		boolean again=s.uiBG("dmz_signed_in"); // Already signed in through a DMZ: longer life, no sign count
		if(challenge.length()>=16 && now-issued<=(again ? SIGNED_IN_LIFE : CHALLENGE_LIFE) && issued-now<=60000L)
		{
			Properties request=new Properties();
			for(int x=0;x<ANSWER_FIELDS.length;x++)
				request.put(ANSWER_FIELDS[x], parts[2+x]);
			// The signed client data has to name the challenge in the header.
			if(!challenge.equals(challengeOf(request.getProperty("clientDataJSON"))))
				throw new Exception("That passkey was not accepted. Try again, or use another way.");
			String mark=SessionCrush.passkey_answer_mark(header); // What makes a second pass the same one
			for(Iterator it=relayed.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry e=(Map.Entry)it.next();
				if(now-Long.parseLong(((String[])e.getValue())[2])>CHALLENGE_LIFE)
					it.remove();
			}
			String linked=s.server_item.getProperty("linkedServer", "");
			String[] seen=(String[])relayed.get(challenge);
			if(seen!=null)
			{
				if(!seen[1].equals(mark) || !seen[0].equalsIgnoreCase(username))
					throw new Exception("That passkey was not accepted. Try again, or use another way."); // A different answer, or another account
				// The same answer again for the same user: the account still
				//  has to allow it and keep the passkey.
				Properties user=UserTools.ut.getUser(linked, seen[0], true);
				if(user==null || !user.getProperty("passkey_signin","").equals("true") || Passkeys.find(Passkeys.list(user), request.getProperty("rawId"))==null)
					throw new Exception("This account signs in with its password first. Sign in with your password.");
				return new String[]{seen[0], request.getProperty("rawId"), ""};
			}
			// First time for this challenge: the handle has to belong to the
			//  user named.
			String owner=findUser(linked, request.getProperty("userHandle",""));
			if(owner==null || !owner.equalsIgnoreCase(username))
				throw new Exception("This passkey is not known here. Sign in with your password.");
			String[] ok=verify(linked, owner, request, challenge, s, again);
			if(!again && relayed.size()<MAX_CHALLENGES)
				relayed.put(challenge, new String[]{ok[0], mark, String.valueOf(now)});
			return ok;
		}
		throw new Exception("The passkey request expired. Try again.");
	}
}
