/*
 * Re-reads the configuration written under the target folder and checks every path-shaped value.
 * Each value is resolved with PathRewrite.v27Resolve. Values that legacy.legacy accepts go to
 * back, and any entry there makes passed false. Key or certificate paths under the target that do
 * not exist go to missing. run must be called before passed, back or missing mean anything.
 */
package branevik.migrate;

import branevik.handlers.Common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class StartCheck {
    final File target;
    final LegacyReader legacy;
    final PathRewrite v27;
    /**
     * Entries of the form "file key = masked value (resolved path)".
     */
    public final Vector<String> back = new Vector<String>();
    public final Vector<String> missing = new Vector<String>();
    /**
     * Counts only values that passed the shape tests in value.
     */
    public int checked = 0;

    public StartCheck(File target, LegacySource s) {
        this.target = LegacyReader.canon(target);
        this.legacy = s.reader;
        this.v27 = new PathRewrite(s, this.target);
    }

    public boolean passed() {
        return back.isEmpty();
    }

    /**
     * Covers prefs.XML, top-level prefs_*.XML files, split_prefs, each
     * users/<group>/<user>/user.XML and VFS entry, and jobs. User and job files are filtered by
     * KEY_FILES, while prefs files are checked whole.
     */
    public void run() {	// walks the written config tree
        File server = new File(target, "prefs.XML");
        file("prefs.XML", server, null);
        for (File f : LegacyReader.list(target))
            if (f.isFile() && f.getName().startsWith("prefs_") && f.getName().endsWith(".XML"))
                file(f.getName(), f, null);
        for (File f : LegacyReader.list(new File(target, "split_prefs")))
            if (f.isFile()) {
                if (f.getName().toLowerCase().endsWith(".xml"))
                    file("split_prefs/" + f.getName(), f, null);
                else
                	try {	// a non-XML file is read as one value
                    	value("split_prefs/" + f.getName(), "", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim());
                	} catch(Exception e) {
                	}
            }
        for (File g : LegacyReader.list(new File(target, "users")))
            for (File u : LegacyReader.list(g)) {
                file("users/" + g.getName() + "/" + u.getName() + "/user.XML", new File(u, "user.XML"), PathRewrite.KEY_FILES);
                for (File i : LegacyReader.list(new File(u, "VFS")))
                    file("users/" + g.getName() + "/" + u.getName() + "/VFS/" + i.getName(), i, PathRewrite.KEY_FILES);
            }
        jobs(new File(target, "jobs"), "jobs", 0);
    }

    /**
     * Recurses up to depth 4 below jobs; a folder holding job.XML is checked as one job and is not
     * descended into.
     */
    void jobs(File dir, String rel, int depth) {
        if (depth > 4)
            return;
        for (File f : LegacyReader.list(dir))
            if (f.isDirectory())
                if (new File(f, "job.XML").isFile())
                    file(rel + "/" + f.getName() + "/job.XML", new File(f, "job.XML"), PathRewrite.KEY_FILES);
                else
                    jobs(f, rel + "/" + f.getName(), depth + 1);
    }

    /**
     * Missing or unparsable files are skipped silently and add nothing to checked.
     */
    void file(String name, File f, PathRewrite.KeyFilter filter) {
        if (!f.isFile())
            return;
        Object o;
        try {
            o = Common.readXMLObject(new ByteArrayInputStream(Files.readAllBytes(f.toPath())));
        } catch(Exception e) {
            return;
        }
        walk(name, o, "", filter, 0);
    }

    /**
     * Skips the same secret keys and applies the filter the same way as PathRewrite.rewriteAll, so
     * it checks the values that could have been rewritten; nesting deeper than 12 is not read.
     */
    void walk(String name, Object o, String key, PathRewrite.KeyFilter filter, int depth) {
        if (o == null || depth > 12)
            return;
        if (o instanceof Properties) {
            Enumeration e = ((Properties)o).keys();
            while (e.hasMoreElements()) {
                Object k = e.nextElement();
                Object v = ((Properties)o).get(k);
                String kk = key.equals("")? k.toString() : key + "/" + k;
                if (v instanceof String) {
                    if (k.toString().toLowerCase().matches(".*(pass|password|secret|token|_code)$"))
                        continue;	// secret values are not checked
                    if (filter != null && !filter.rewrite(k.toString()))
                        continue;
                    value(name, kk, (String)v);
                } else
                    walk(name, v, kk, filter, depth + 1);
            }
        } else if (o instanceof Vector) {
            Vector v = (Vector)o;
            for (int i = 0; i < v.size(); i++)
                if (v.elementAt(i) instanceof String) {
                    if (filter == null || filter.rewrite(key))
                        value(name, key + "/" + i, (String)v.elementAt(i));
                } else
                    walk(name, v.elementAt(i), key + "/" + i, filter, depth + 1);
        }
    }

    void value(String name, String key, String v) {
        // The same shape tests as rewrite, without the 2048-character cap.
        if (v == null || v.length() < 2 || v.indexOf('\n') >= 0 || !PathRewrite.PATHLIKE.matcher(v.trim()).find())
            return;
        if (LegacySource.isUrl(v) || v.startsWith("/WebInterface"))
            return;
        checked++;
        File f = v27.v27Resolve(v);
        if (legacy.legacy(f))
            back.addElement(name + " " + key + " = " + Inventory.mask(v) + " (" + f.getPath() + ")");
        else if (key.toLowerCase().matches(".*(keystore|key_path|private_key|cert_path|pgp).*") && !key.toLowerCase().endsWith("pgp_keystore_url") && LegacyReader.under(f, target) && !f.exists())
            missing.addElement(name + " " + key + " = " + v);
    }

}
