package branevik.oauth;

import branevik.api.ApiSettings;
import branevik.gateway.Gateway;
import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.SharedSessionReplicated;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.rbac.TokenStore;
import branevik.server.ServerStatus;

import java.security.SecureRandom;
import java.util.Properties;
import java.util.Vector;

/**
 The OAuth clients and settings: reading them, checking them and replicating them across the cluster.
 */
public class OAuthClients
{
	// The parsed client list, reused until the stored list changes.
	static Object cachedRef = null;
	static int cachedSig = 0;
	static Vector cachedClients = new Vector();
	static final SecureRandom random = new SecureRandom();

	/**
	 The registered clients, built from the shared settings.
	
	 The same list is handed back again while the stored list and what it holds have not changed.
	 */
	public static synchronized Vector clients()
	{
		Object o = ServerStatus.server_settings.get("api_oauth_clients");
		Vector v = o instanceof Vector ? (Vector)o : null;
		// A missing setting, or one that is not a list, gives a fresh empty list and clears the
		// cached reference.
		if(v == null)
		{
			cachedRef = o;
			cachedClients = new Vector();
			return cachedClients;
		}
		// The signature folds the row count and each row's hash, so a list edited in place under
		// the same reference still rebuilds. With two rows hashing h1 and h2 it is
		// (2*31+h1)*31+h2; overflow wraps, which is harmless because it is only compared for
		// equality. Rows that are not Properties add 0.
		int sig = v.size();
		for(int x = 0; x < v.size(); x++)
			sig = sig * 31 + (v.elementAt(x) instanceof Properties ? v.elementAt(x).hashCode() : 0);
		// Both checks are needed: the reference catches a list that was swapped out, and the
		// signature catches rows that were changed inside the same list.
		if(v == cachedRef && sig == cachedSig)
			return cachedClients;
		Vector out = new Vector();
		for(int x = 0; x < v.size(); x++)
			if(v.elementAt(x) instanceof Properties)
				out.addElement(new OAuthClient((Properties)v.elementAt(x)));
		cachedRef = v;
		cachedSig = sig;
		cachedClients = out;
		return out;
	}

	/**
	 The one client carrying this id, or none.
	 */
	public static OAuthClient find(String id)
	{
		// A null or empty id never matches a client.
		if(id == null || id.equals(""))
			return null;
		Vector v = clients();
		for(int x = 0; x < v.size(); x++)
		{
			OAuthClient c = (OAuthClient)v.elementAt(x);
			if(c.id.equals(id))
				return c;
		}
		return null;
	}

	/**
	 A new client id that no client holds yet.
	 */
	public static String newId()
	{
		String id;
		do
		{
			id = "oc_" + letters(16);
		}
		while(find(id) != null);
		return id;
	}

	static String letters(int n)
	{
		String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
		StringBuffer sb = new StringBuffer();
		for(int x = 0; x < n; x++)
			sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	static String setting(String key)
	{
		String v = ServerStatus.SG(key);
		return v == null ? "" : v.trim();
	}

	/**
	 A number setting from 1 to max, or def when it is not one.
	 */
	static int bounded(String key, int max, int def)
	{
		String v = setting(key);
		// At most six digits keeps parseInt from overflowing. An empty value, a negative one or a
		// value with a sign gives def.
		if(!v.matches("[0-9]{1,6}"))
			return def;
		int n = Integer.parseInt(v);
		// 0 and anything above max also give def. For example, 2000 for access minutes gives 60.
		return (n < 1 || n > max ? def : n);
	}

	/**
	 Whether the OAuth door is switched on.
	 */
	public static boolean switchedOn()
	{
		return setting("api_oauth_enabled").equals("true");
	}

	/**
	 Whether the OAuth door is actually open on this server.
	
	 Switched on is not enough: the API must be enabled and licensed, and there must be an issuer address.
	 */
	public static boolean enabled()
	{
		// An empty issuer keeps the door closed even when it is switched on.
		return switchedOn() && ApiSettings.enabled() && Licensing.has(Feature.API) && !issuer().equals("");
	}
	/**
	 The address of this server, taken from the gateway login URL.
	 */
	public static String issuer()
	{
		return Gateway.loginUrl();
	}

	/**
	 @return null when this is a web address, otherwise the reason it is not: a scheme and a host, such as https://files.example.com or https://files.example.com:8443, with no path.
	
	 http is taken for this computer only.
	 */
	public static String addressProblem(String line)
	{
		String addr = line == null ? "" : line.trim();
		while(addr.endsWith("/"))
			addr = addr.substring(0, addr.length() - 1);
		String lower = addr.toLowerCase();
		if(!lower.matches("https?://([a-z0-9.-]+|\\[[0-9a-f:.]+\\])(:[0-9]{1,5})?"))
			return "An address is a scheme and a host, such as https://files.example.com or https://files.example.com:8443, without a path: " + line;
		// A colon inside the brackets of an IPv6 address is not a port
		int port = (lower.lastIndexOf(':') > lower.lastIndexOf(']') && lower.lastIndexOf(':') > 5 ? Integer.parseInt(lower.substring(lower.lastIndexOf(':') + 1)) : 1);
		// The pattern allows up to five digits, so 99999 can reach this check.
		if(port < 1 || port > 65535)
			return "A port is a number from 1 to 65535: " + line;
		if(lower.startsWith("http://") && !OAuthClient.loopback(OAuthClient.host(addr.substring(7))))
			return "http is only for this computer (127.0.0.1, [::1], localhost): " + line;
		return null;
	}

	/**
	 An address trimmed, without trailing slashes and in lower case.
	 */
	static String normal(String line)
	{
		String addr = line.trim();
		while(addr.endsWith("/"))
			addr = addr.substring(0, addr.length() - 1);
		return addr.toLowerCase();
	}

	/**
	 The issuer address and the valid configured addresses, normalised and without repeats.
	 */
	public static Vector addresses()
	{
		Vector v = new Vector();
		String iss = issuer();
		// When the issuer is set it always comes first, and later duplicates of it are dropped.
		if(!iss.equals(""))
			v.addElement(normal(iss));
		Vector lines = OAuthClient.list(setting("api_oauth_addresses"), false);
		for(int x = 0; x < lines.size(); x++)
		{
			String line = lines.elementAt(x).toString();
			// Lines that are not valid addresses are left out without notice.
			if(addressProblem(line) != null)
				continue;
			String n = normal(line);
			if(!v.contains(n))
				v.addElement(n);
		}
		return v;
	}

	/**
	 Minutes the access token lasts, kept to a day.
	 */
	public static int accessMinutes()
	{
		return bounded("api_oauth_access_minutes", 1440, 60);
	}

	/**
	 Days a refresh token may last, kept to ten years.
	 */
	public static int refreshDays()
	{
		return bounded("api_oauth_refresh_days", 3650, 30);
	}

	/**
	 Days a refresh token may go unused, two weeks unless set, kept to ten years.
	 */
	public static int refreshIdleDays()
	{
		return bounded("api_oauth_refresh_idle_days", 3650, 14);
	}

	/**
	 Whether outside clients are switched on.
	 */
	public static boolean outside()
	{
		return setting("api_oauth_outside").equals("true");
	}

	/**
	 The hosts setting for outside clients.
	 */
	public static String outsideHosts()
	{
		return setting("api_oauth_outside_hosts");
	}

	/**
	 How much an outside client may do: read, or full.
	 */
	public static String outsideLevel()
	{
		String v = setting("api_oauth_outside_level");
		// Any value other than "read", including an unset one, gives full.
		return v.equals("read") ? "read" : "full";
	}

	/**
	 Who may be handed an access token for an outside client: anyone, or those of some roles.
	 */
	public static String outsideWho()
	{
		// Any value other than "roles" gives anyone.
		return setting("api_oauth_outside_who").equals("roles") ? "roles" : "anyone";
	}

	/**
	 The roles the roles option passes for.
	 */
	public static String outsideRoles()
	{
		return setting("api_oauth_outside_roles");
	}

	/**
	 Whether outside clients may refresh their access; on unless set to false.
	 */
	public static boolean outsideRefresh()
	{
		// Only an explicit false turns refresh off.
		return !setting("api_oauth_outside_refresh").equals("false");
	}
	/**
	 The settings the OAuth screen holds and replicates to the other servers of the cluster.
	 */
	public static final String[] SET = new String[]{"api_oauth_enabled", "api_oauth_clients", "api_oauth_addresses", "api_oauth_access_minutes", "api_oauth_refresh_days", "api_oauth_refresh_idle_days", "api_oauth_outside", "api_oauth_outside_hosts", "api_oauth_outside_level", "api_oauth_outside_who", "api_oauth_outside_roles", "api_oauth_outside_refresh", "gateway_login_url", "api_oauth_stamp"};

	/**
	 The setting holding the stamp of the OAuth settings, COUNTER.NONCE.
	 */
	static final String STAMP = "api_oauth_stamp";

	static final String CLUSTER = "a save on another server of the cluster";

	/**
	 A copy of the replicated settings, with the client rows copied.
	 */
	public static Properties current()
	{
		Properties p = new Properties();
		for(int x = 0; x < SET.length; x++)
		{
			Object v = ServerStatus.server_settings.get(SET[x]);
			p.put(SET[x], SET[x].equals("api_oauth_clients") ? rows(v) : (v == null ? "" : v.toString()));
		}
		return p;
	}

	/**
	 A client list with its rows copied, not its rows themselves, so what goes to another server of the cluster is not the live list.
	 */
	static Vector rows(Object list)
	{
		Vector v = new Vector();
		for(int x = 0; list instanceof Vector && x < ((Vector)list).size(); x++)
			if(((Vector)list).elementAt(x) instanceof Properties)
				v.addElement(((Properties)((Vector)list).elementAt(x)).clone());
		return v;
	}

	/**
	 The stored counter plus one, with a fresh nonce.
	 */
	static String nextStamp()
	{
		// A missing or malformed stamp counts as 0, so the first stamp is "1." followed by a
		// nonce.
		return (stampCounter(setting(STAMP)) + 1) + "." + letters(16);
	}

	/**
	 Put a fresh stamp on the OAuth settings, save them and send them to every other server of the cluster.
	 */
	public static void replicate()
	{
		// Stamping, saving and sending happen under the same lock as receive, so a received set
		// cannot land between the new stamp and the send.
		synchronized(OAuthClients.class)
		{
			ServerStatus.server_settings.put(STAMP, nextStamp());
			if(ServerStatus.thisObj != null)
				ServerStatus.thisObj.save_server_settings(false);
			SharedSessionReplicated.send(Common.makeBoundary(), "branevik.oauth.prefs", "info", current());
		}
	}

	/**
	 Why settings another server of the cluster sent cannot be taken, or null when they can.
	 */
	static String refusal(Object data)
	{
		if(!(data instanceof Properties))
			return "it is not a set of settings";
		Properties p = (Properties)data;
		for(int x = 0; x < SET.length; x++)
		{
			Object v = p.get(SET[x]);
			if(SET[x].equals("api_oauth_clients"))
			{
				if(!(v instanceof Vector))
					return SET[x] + " is missing or not a list";
				for(int y = 0; y < ((Vector)v).size(); y++)
					if(!(((Vector)v).elementAt(y) instanceof Properties))
						return SET[x] + " holds a row that is not a client";
			}
			else if(!(v instanceof String))
				return SET[x] + " is missing or not text";
		}
		if(!stampWellFormed(p.getProperty(STAMP)))
			return "its stamp is not COUNTER.NONCE";
		return null;
	}

	/**
	 Whether a stamp is a counter and a 16-character nonce.
	 */
	static boolean stampWellFormed(String s)
	{
		// At most 18 digits, so Long.parseLong cannot overflow.
		return s != null && s.matches("[0-9]{1,18}\\.[a-z0-9]{16}");
	}

	/**
	 The counter of a stamp, or 0 when it has none.
	 */
	static long stampCounter(String s)
	{
		// A counter on its own, without a nonce, is accepted here, unlike in stampWellFormed.
		return s != null && s.matches("[0-9]{1,18}(\\.[a-z0-9]{16})?") ? Long.parseLong(s.split("\\.")[0]) : 0;
	}

	/**
	 Whether stamp a is newer than b: the higher counter, and on a tie the greater nonce, where a stamp without a well-formed nonce loses.
	 */
	static boolean newer(String a, String b)
	{
		long ca = stampCounter(a);
		long cb = stampCounter(b);
		if(ca != cb)
			return ca > cb;
		// On a tie the nonces decide, so two servers that saved with the same counter settle on
		// the same winner. For example, 5.b… beats 5.a…, and 5.a… beats a bare 5.
		String na = stampWellFormed(a) ? a.substring(a.indexOf('.') + 1) : "";
		String nb = stampWellFormed(b) ? b.substring(b.indexOf('.') + 1) : "";
		// Equal stamps are not newer, so a set that comes back with this server's own stamp is
		// left alone.
		return na.compareTo(nb) > 0;
	}

	/**
	 Take a set of OAuth settings another server of the cluster has sent when its stamp is newer than this server's, then end what the change no longer allows.
	 */
	public static void receive(Object o)
	{
		synchronized(OAuthClients.class)
		{
			String why = refusal(o);
			if(why != null)
			{
				Log.log("SERVER", 0, "OAuth: the OAuth settings another server of the cluster sent were not taken: " + why + ".");
				return;
			}
			Properties set = (Properties)o;
			String stamp = set.getProperty(STAMP);
			String mine = setting(STAMP);
			if(!newer(stamp, mine))
			{
				Log.log("SERVER", 2, "OAuth: the OAuth settings of stamp " + stamp + " from another server of the cluster were left alone: this server's, of stamp " + mine + ", are as new or newer.");
				return;
			}
			// This must be taken before the settings are overwritten, or nothing would be seen to
			// change.
			Properties before = current();
			for(int x = 0; x < SET.length; x++)
				ServerStatus.server_settings.put(SET[x], SET[x].equals("api_oauth_clients") ? rows(set.get(SET[x])) : set.get(SET[x]));
			if(ServerStatus.thisObj != null)
			{
				ServerStatus.thisObj.save_server_settings(false);
			}
			// Compared against what is now stored, not against what was sent.
			Properties after = current();
			Ended ended = endWhatChanged(before, after, "a save on another server of the cluster");
			// current() always builds the client list with rows(), so this cast holds.
			int n = ((Vector)after.get("api_oauth_clients")).size();
			Log.log("SERVER", 0, "OAuth: the OAuth settings of stamp " + stamp + " from another server of the cluster were taken: " + n + (n == 1 ? " client" : " clients") + "; " + ended + ".");
		}
	}

	/**
	 What endWhatChanged ended.
	 */
	public static class Ended
	{
		/**
		 Tokens ended because OAuth was switched off.
		 */
		public int all;
		/**
		 Tokens of outside clients ended because outside clients were switched off.
		 */
		public int outside;
		/**
		 Tokens of outside clients ended because what they may do changed.
		 */
		public int outsideRights;
		/**
		 Tokens of clients switched off or changed.
		 */
		public int clients;
		/**
		 Tokens of deleted clients.
		 */
		public int deletedTokens;
		/**
		 Connections of deleted clients.
		 */
		public int deletedConnections;

		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			if(all > 0)
				sb.append(", " + count(all, "token") + " (OAuth was switched off)");
			if(outside > 0)
				sb.append(", " + count(outside, "token") + " of outside clients (they were switched off)");
			if(outsideRights > 0)
				sb.append(", " + count(outsideRights, "token") + " of outside clients (what they may do changed)");
			if(clients > 0)
				sb.append(", " + count(clients, "token") + " of clients switched off or changed");
			if(deletedTokens > 0 || deletedConnections > 0)
				sb.append(", " + (deletedTokens == 0 ? "" : count(deletedTokens, "token")) + (deletedTokens > 0 && deletedConnections > 0 ? " and " : "") + (deletedConnections == 0 ? "" : count(deletedConnections, "connection")) + " of deleted clients");
			// substring(2) drops the leading ", ". For example, all=1 and deletedConnections=2
			// give "ended 1 token (OAuth was switched off), 2 connections of deleted clients".
			return sb.length() == 0 ? "nothing ended" : "ended " + sb.substring(2);
		}

		static String count(int n, String word)
		{
			return n + " " + word + (n == 1 ? "" : "s");
		}
	}

	static boolean on(Properties p, String key)
	{
		// Only "true", once trimmed, counts as on.
		return p.getProperty(key, "").trim().equals("true");
	}

	static String text(Properties p, String key)
	{
		return p.getProperty(key, "").trim();
	}
	/**
	 The client settings its tokens are given under; a change to any of them ends every one of the client's tokens.
	 */
	static final String[] TOKEN_KEYS = new String[]{"level", "only", "resources", "ips", "account_group", "account_name", "account_id", "who", "who_roles"};

	/**
	 Whether any of TOKEN_KEYS differs between the two.
	 */
	static boolean tokensChange(Properties before, Properties after)
	{
		for(int x = 0; x < TOKEN_KEYS.length; x++)
			if(!before.getProperty(TOKEN_KEYS[x], "").trim().equals(after.getProperty(TOKEN_KEYS[x], "").trim()))
				return true;
		return false;
	}

	/**
	 End the tokens and connections that the change from before to after no longer allows.
	 */
	public static Ended endWhatChanged(Properties before, Properties after, String by)
	{
		Ended e = new Ended();
		// Tokens end only when OAuth goes from on to off. Switching it on ends nothing.
		if(on(before, "api_oauth_enabled") && !on(after, "api_oauth_enabled"))
			e.all = TokenStore.revokeOAuth(false, by);
		boolean rights = false;
		for(String key : new String[]{"api_oauth_outside_level", "api_oauth_outside_who", "api_oauth_outside_roles", "api_oauth_outside_hosts"})
			if(!text(before, key).equals(text(after, key)))
				rights = true;
		// Switching outside clients off ends all of their tokens, so the rights check applies only
		// when they stay on. If they were off before, neither branch ends anything.
		if(on(before, "api_oauth_outside") && !on(after, "api_oauth_outside"))
			e.outside = TokenStore.revokeOAuth(true, by);
		else if(on(before, "api_oauth_outside") && rights)
			e.outsideRights = TokenStore.revokeOAuth(true, by, "what outside clients may do changed");
		Vector old = (Vector)before.get("api_oauth_clients");
		Vector now = (Vector)after.get("api_oauth_clients");
		for(int x = 0; old != null && x < old.size(); x++)
		{
			Properties o = (Properties)old.elementAt(x);
			// Rows without an id are skipped, and their tokens are left alone.
			String id = o.getProperty("id", "").trim();
			if(id.equals(""))
				continue;
			Properties n = null;
			for(int y = 0; now != null && y < now.size(); y++)
				if(((Properties)now.elementAt(y)).getProperty("id", "").trim().equals(id))
					n = (Properties)now.elementAt(y);
			if(n == null)
			{
				e.deletedTokens += TokenStore.revokeByClient(id, by);
				e.deletedConnections += OAuthGrants.revokeByClient(id, by, "its client was deleted");
			}
			else if(new OAuthClient(o).enabled && !new OAuthClient(n).enabled || tokensChange(o, n))
				e.clients += TokenStore.revokeByClient(id, by);
		}
		return e;
	}
}
