package branevik.server;

import branevik.handlers.Log;

import java.io.File;
import java.util.Vector;

/**
 * Tells the admin about folders under plugins/ other than lib/; they are left as they are.
 */
public class PluginsFolderCheck {
	/** The folders directly under plugins/, except lib, by name and sorted. */
	public static Vector<String> strayFolders(java.io.File plugins) {
		Vector<String> out = new Vector<String>();
		// A null folder or a listing that fails both yield an empty list.
		File[] list = plugins == null ? null : plugins.listFiles();
		if (list == null)
			return out;
		// Sorted so the logged list keeps the same order from run to run.
		java.util.Arrays.sort(list);
		for (File f : list) {
			// "lib" is matched ignoring case. Names carry a trailing "/" as shown in the log.
			if (f.isDirectory() && !f.getName().equalsIgnoreCase("lib"))
				out.addElement(f.getName() + "/");
		}
		return out;
	}

	/**
	 * Logs the folders found by strayFolders, if there are any.
	 */
	public static void logStrayFolders() {
		try {
			Vector<String> stray = strayFolders(new java.io.File(System.getProperty("crushmft.plugins", "./") + "plugins/"));
			// Nothing is logged when there are no such folders.
			if (stray.size() > 0)
				Log.log("SERVER", 0,
						"plugins/ holds " + stray.size()
								+ " folder(s) that are not part of CrushMFT, left as they are (plugins/ is for the"
								+ " plugin jars and plugins/lib/; no plugin uses these): "
								+ String.join(", ", stray));
		} catch (Throwable t) {
			Log.log("SERVER", 1, t);
		}
	}
}
