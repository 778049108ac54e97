package branevik.handlers;

import com.branevik.client.File_U;
import com.branevik.client.VRL;

import branevik.server.ServerStatus;

import java.io.File;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * One preview config (an item of preview_configs) at work: which files it takes, the previews it
 * makes of them under previews_path (previews_path + the file's path + /p<page>/<n>.jpg, one per
 * size), and the lines it logs.
 */
public class PreviewWorker {
	public Properties prefs;

	public PreviewWorker(Properties prefs) {
		this.prefs = prefs;
	}

	public void msg(String s) {
		Log.log("PREVIEW", 0, s);
	}

	public String name() {
		return prefs.getProperty("preview_name", prefs.getProperty("name", "preview"));
	}

	/** An enabled config takes a file whose extension it lists, or every file when it lists none. */
	public boolean takes(String name) {
		if (prefs.getProperty("preview_enabled", "true").equals("false"))
			return false;
		String exts = prefs.getProperty("preview_file_extensions", "").trim().toLowerCase(Locale.ROOT);
		if (exts.isEmpty())
			return true;
		String n = name.toLowerCase(Locale.ROOT);
		for (String e : exts.split("[,;\\s]+"))
			if (!e.isEmpty() && n.endsWith(e.startsWith(".") || e.equals("*") ? e.replace("*", "") : "." + e))
				return true;
		return false;
	}

	/** The sizes asked for ("160x160,800x800" or a Vector of them). */
	Vector sizes() {
		Object o = prefs.get("preview_sizes");
		if (o instanceof Vector && !((Vector) o).isEmpty())
			return (Vector) o;
		Vector v = new Vector();
		for (String s : prefs.getProperty("preview_sizes", "160x160,800x800").split("[,;\\s]+"))
			if (!s.isEmpty())
				v.addElement(s);
		return v;
	}

	/** The folder a file's previews go in. */
	public static String destFile(File src) {
		String base = ServerStatus.SG("previews_path");
		if (base.isEmpty())
			base = "./previews/";
		String path = src.getAbsolutePath().replace('\\', '/').replace(":", "");
		return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + (path.startsWith("/") ? path : "/" + path);
	}

	/** Makes the previews of a local file; their meta info, or null when none were made. */
	public Properties make(File src) throws Exception {
		int frames = 1;
		try {
			frames = Integer.parseInt(prefs.getProperty("preview_frames", "1").trim());
		} catch (NumberFormatException e) {
		}
		String dest = destFile(src);
		int pages = PreviewTools.render(src, frames, sizes(), dest, src.lastModified(), this);
		if (pages <= 0)
			return null;
		Properties meta = new Properties();
		meta.put("preview_worker", name());
		meta.put("preview_pages", "" + pages);
		meta.put("preview_path", dest);
		msg("Preview: " + pages + " page(s) of " + src.getName() + " made by " + name());
		return meta;
	}

	/** The first preview config that takes the item's file makes its previews (a job's Preview task asks for this). */
	public static Properties previewMake(Properties item) throws Exception {
		VRL vrl = new VRL(item.getProperty("url", ""));
		if (!vrl.getProtocol().equalsIgnoreCase("file"))
			return null;
		File src = new File_U(vrl.getPath());
		if (!src.isFile())
			return null;
		Vector configs = ServerStatus.VG("preview_configs");
		for (int x = 0; configs != null && x < configs.size(); x++)
			if (configs.elementAt(x) instanceof Properties) {
				PreviewWorker w = new PreviewWorker((Properties) configs.elementAt(x));
				if (w.takes(src.getName()))
					return w.make(src);
			}
		return null;
	}
}
