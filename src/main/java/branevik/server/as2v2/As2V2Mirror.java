package branevik.server.as2v2;

import com.branevik.client.Common;

import branevik.server.ServerStatus;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The downgrade mirror: a copy of the as2v2_* settings in as2v2_registry.XML beside prefs.XML. A
 * version without AS2 v2 drops those settings when it saves prefs.XML; the first reconcile after
 * the start puts them back from the mirror.
 */
public class As2V2Mirror {

	static File file() {
		return new File(System.getProperty("crushmft.prefs", "./") + "as2v2_registry.XML");
	}

	/** Writes the as2v2_* settings; replace=false keeps a mirror that is already there. */
	public static boolean write(Properties settings, boolean replace) throws Exception {
		if (!replace && file().exists())
			return true;
		Properties p = new Properties();
		Enumeration e = settings.keys();
		while (e.hasMoreElements()) {
			String k = e.nextElement().toString();
			if (k.startsWith("as2v2_"))
				p.put(k, Common.CLONE(settings.get(k)));
		}
		String error = Common.writeXMLObject(file().getPath(), p, "as2v2_registry");
		if (error != null && !error.equals("")) {
			As2V2Log.server("mirror", "as2v2_registry.XML was not written: " + error);
			return false;
		}
		return true;
	}

	/** Puts the mirrored settings back when prefs.XML has lost its stations and partners. */
	public static void restoreIfNeeded() {
		Properties ss = ServerStatus.server_settings;
		if (!file().exists() || ss.containsKey("as2v2_stations") || ss.containsKey("as2v2_partners"))
			return;
		Object o = Common.readXMLObject(file().getPath());
		if (!(o instanceof Properties))
			return;
		Properties p = (Properties) o;
		Enumeration e = p.keys();
		while (e.hasMoreElements()) {
			String k = e.nextElement().toString();
			if (!ss.containsKey(k))
				ss.put(k, p.get(k));
		}
		ServerStatus.thisObj.save_server_settings(true);
		As2V2Log.log(0, "The AS2 v2 settings were restored from as2v2_registry.XML.");
	}
}
