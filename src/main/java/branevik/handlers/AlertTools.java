package branevik.handlers;

import java.util.Properties;

/** The last health state seen of each thing the alerts watch, so a state alerts when it changes. */
public class AlertTools {
	static final Properties health_states = new Properties();

	/**
	 * Keeps the state (OK, IMPAIRED) of key and answers whether it differs from the one before;
	 * a key not seen before counts as having been OK.
	 */
	public static boolean healthStateChanged(String key, String state) {
		synchronized (health_states) {
			Object before = health_states.put(key, state);
			return !state.equals(before == null ? "OK" : before);
		}
	}
}
