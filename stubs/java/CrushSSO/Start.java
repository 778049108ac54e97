package CrushSSO;

import branevik.handlers.PluginTools;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the CrushSSO plug-in, a sign-in product of its own that is not rebuilt here. It
 * makes the one-use login tokens (generateToken, called through AdminControls.pluginMethodCall by
 * the web command generateToken and the API's users.login-token.create) and takes one at a login
 * (run, action login): the token given as the password of the user it was made for, within 30
 * seconds, once. A server lists it in plugins with pluginName CrushSSO.
 */
public class Start {
	/** How long a token is good: the API answers expires_in 30. */
	static final long LIFE = 30000L;

	/** token -> {server group, user name, when it was made} */
	static final ConcurrentHashMap<String, String[]> tokens = new ConcurrentHashMap<String, String[]>();

	static final SecureRandom random = new SecureRandom();

	Properties settings = new Properties();

	public void setSettings(Properties p) {
		settings = p;
	}

	/** A new token for the request's username (of its serverGroup), or Error: why. */
	public String generateToken(Properties request) {
		String user = request.getProperty("username", "").trim();
		if (user.equals(""))
			return "Error: no username.";
		long now = System.currentTimeMillis();
		tokens.values().removeIf(t -> now - Long.parseLong(t[2]) > LIFE);
		byte[] b = new byte[24];
		random.nextBytes(b);
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
		tokens.put(token, new String[] { request.getProperty("serverGroup", ""), user, "" + now });
		return token;
	}

	/** A login whose password is a token made for its user and group takes it: authenticated. */
	public Object run(Properties info) {
		if (!PluginTools.checkPortAndUserGroupOnLoginAction(settings, info))
			return info;
		// taken by its first use, whoever gave it
		String[] t = tokens.remove(info.getProperty("password", ""));
		if (t == null || System.currentTimeMillis() - Long.parseLong(t[2]) > LIFE || !t[1].equalsIgnoreCase(info.getProperty("username", "")))
			return info;
		if (!t[0].equals("") && !t[0].equals(info.getProperty("linkedServer", "")))
			return info;
		info.put("username", t[1]);
		info.put("authenticated", "true");
		return info;
	}
}
