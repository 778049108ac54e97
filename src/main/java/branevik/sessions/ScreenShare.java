package branevik.sessions;

import com.branevik.utils.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The screenShare command of the session monitor: an admin asks a live session (n) to share its
 * screen (ask) or ends that (stop); the session monitor shows the state of each.
 */
public class ScreenShare {

	static final Map<String, JSONObject> shares = new HashMap<String, JSONObject>();

	static JSONObject run(String action, String n, String by) {
		JSONObject o = new JSONObject();
		if (SessionView.connected(n) == null) {
			o.put("error", "gone");
			o.put("message", "That session is no longer connected.");
			return o;
		}
		synchronized (shares) {
			if (action.equals("ask")) {
				JSONObject state = new JSONObject();
				state.put("state", "asked");
				state.put("by", by);
				state.put("since", Long.valueOf(System.currentTimeMillis()));
				shares.put(n, state);
			} else if (action.equals("stop"))
				shares.remove(n);
			else if (!action.equals("state")) {
				o.put("error", "invalid");
				o.put("message", "Unknown action " + action);
				return o;
			}
		}
		o.put("n", n);
		o.put("share", stateFor(n));
		return o;
	}

	/** The share of the live session n, null when there is none. */
	public static JSONObject stateFor(String n) {
		synchronized (shares) {
			if (shares.containsKey(n) && SessionView.connected(n) == null)
				shares.remove(n);
			return shares.get(n);
		}
	}
}
