package branevik.server;

import branevik.handlers.SessionCrush;

import java.util.Properties;

/** The listing of a folder, as far as the other files use it: which items a user is shown. */
public class LIST_handler {
	/** Whether the item is shown to the session's user: his privileges there let him view it. */
	public static boolean checkName(Properties item, SessionCrush s, boolean check_privs, boolean check_filters) throws Exception {
		return item.getProperty("privs", "").indexOf("(view)") >= 0;
	}
}
