package branevik.server.as2v2;

import branevik.handlers.UserTools;

import java.util.Properties;
import java.util.Vector;

/**
 * Hands received AS2 v2 messages to their delivery users; checks a delivery user before a route
 * or an AS4 agreement names it.
 */
public class As2V2Delivery {

	/** What keeps the user of that group from taking deliveries; a "warning: " problem does not. */
	public static Vector checkDeliveryUser(String group, String user) {
		Vector v = new Vector();
		if (group == null || group.trim().equals("") || user == null || user.trim().equals("")) {
			v.addElement("the delivery user and its user group must both be set");
			return v;
		}
		if (user.equalsIgnoreCase("template") || user.equalsIgnoreCase("default")) {
			v.addElement("the delivery user " + As2V2Log.clean(user) + " is a template, not a user");
			return v;
		}
		Properties u = UserTools.ut == null ? null : UserTools.ut.getUser(group.trim(), user.trim(), true);
		if (u == null) {
			v.addElement("the delivery user " + As2V2Log.clean(user) + " does not exist in " + As2V2Log.clean(group));
			return v;
		}
		if (u.getProperty("max_logins", "0").equals("-1"))
			v.addElement("warning: the delivery user " + As2V2Log.clean(user) + " is disabled");
		return v;
	}
}
