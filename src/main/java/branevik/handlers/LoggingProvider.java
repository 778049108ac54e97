package branevik.handlers;

/**
 * A log writer of its own, named by a log target of type class (class_name), which hands it the
 * log lines.
 */
public abstract class LoggingProvider {

	public abstract void append_log(String data, String tag, boolean check_filter);

	public void flushNow() {
	}

	public void shutdown() {
	}

	/** The settings the provider was built with: a change makes the log target build it again. */
	public String getBuildSettingsValues() {
		return "";
	}

	/** False when the line holds one of the lines of filters (filter_log_text): it is not logged. */
	public static boolean checkFilters(String filters, String data) {
		if (filters == null || data == null)
			return true;
		String[] lines = filters.split("[\\r\\n]+");
		for (int x = 0; x < lines.length; x++) {
			if (!lines[x].trim().equals("") && data.indexOf(lines[x].trim()) >= 0)
				return false;
		}
		return true;
	}
}
