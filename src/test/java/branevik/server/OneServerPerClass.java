package branevik.server;

import java.util.Properties;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Every test class (registered for all of them in META-INF/services, junit-platform.properties
 * turns that on): the server a class started stops with the class, its timer with it, and the
 * folders the class pointed the server at are put back as they were, so that neither its server
 * nor the next class's writes into the class's @TempDir once JUnit removes it.
 */
public class OneServerPerClass implements BeforeAllCallback, AfterAllCallback {
	static final String[] FOLDERS = { "crushmft.prefs", "crushmft.backup", "crushmft.users", "crushmft.stats", "crushmft.jobs_location", "crushmft.log_location", "crushmft.config", "crushmft.iplists.dir" };

	public void beforeAll(ExtensionContext context) {
		Properties folders = new Properties();
		for (int x = 0; x < FOLDERS.length; x++)
			if (System.getProperty(FOLDERS[x]) != null)
				folders.put(FOLDERS[x], System.getProperty(FOLDERS[x]));
		if (ServerStatus.thisObj != null)
			folders.put("server", ServerStatus.thisObj);
		context.getStore(ExtensionContext.Namespace.GLOBAL).put(OneServerPerClass.class, folders);
	}

	public void afterAll(ExtensionContext context) {
		Properties folders = (Properties) context.getStore(ExtensionContext.Namespace.GLOBAL).get(OneServerPerClass.class);
		ServerStatus server = ServerStatus.thisObj;
		try {
			if (server != null && server != folders.get("server")) {
				if (!ServerStatus.shutting_down)
					server.stop_server();
				// what is logged after the class goes to the output only: a log opened again would be in the class's folder
				server.loggingProvider1 = null;
			}
		} finally {
			// the next class's server starts in this JVM
			ServerStatus.shutting_down = false;
			for (int x = 0; x < FOLDERS.length; x++)
				if (folders.getProperty(FOLDERS[x]) == null)
					System.clearProperty(FOLDERS[x]);
				else
					System.setProperty(FOLDERS[x], folders.getProperty(FOLDERS[x]));
		}
	}
}
