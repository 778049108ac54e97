/*
 * Rewrites legacy path values in configuration trees so they point into the new target folder. The
 * constructor builds a table of pairs, each a canonical legacy folder and its new location, and
 * sorts it so that deeper legacy folders are tried first. map re-roots a legacy file through the
 * first pair that contains it, and toConfig then moves known config names under config/. rewrite
 * filters a single string value, maps it and writes it back in the same style: file: prefix,
 * relative or absolute. rewriteAll walks nested Properties and Vector values, changes them in
 * place and logs each change in changed.
 */
package branevik.migrate;

import branevik.handlers.ConfigFolder;

import java.io.File;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

public class PathRewrite {
	final LegacySource s;
    final File target;
    /**
     * Pairs of legacy folder and new location, filled once by the constructor; map depends on
     * their longest-source-first order.
     */
    final Vector<File[]> map = new Vector<File[]>();
    /**
     * One line per rewritten value, in the form "file key: masked old -> new".
     */
    public final Vector<String> changed = new Vector<String>();
    /**
     * Legacy files that mapped somewhere, with no duplicates; access is synchronized on the vector
     * itself.
     */
    public final Vector<File> named = new Vector<File>();
    /**
     * Only the start of the value is tested: "./", "../", "/", a drive letter followed by a slash
     * or backslash, or "file:" in any case.
     */
    static final Pattern PATHLIKE = Pattern.compile("^(?:\\./|\\.\\./|/|[A-Za-z]:[\\\\/]|[fF][iI][lL][eE]:)");	// a value at least shaped as a path

    public PathRewrite(LegacySource s, File target) {
        this.s = s;
        this.target = LegacyReader.canon(target);
        LinkedHashMap<String, String> to = new LinkedHashMap<String, String>();
        to.put("shares", "TempAccounts");
        to.put("jobs", "jobs");
        to.put("previews", "Preview");
        to.put("s3", "s3");
        to.put("as2v2", "as2v2");
        to.put("users", "users");
        to.put("backup", "backup");
        to.put("web", "WebInterface");
        to.put("plugins", "plugins");
        // An empty destination merges that folder's contents into the target root itself.
        to.put("stats", "");
        to.put("sync", "");
        to.put("search", "");
        to.put("prefs", "");
        Vector<File[]> v = new Vector<File[]>();
        // Only names present in s.map get a pair, so absent legacy folders add nothing.
        for (String k : to.keySet())
            if (s.map.get(k) != null)
                v.addElement(new File[] { LegacyReader.canon(s.map.get(k)), to.get(k).equals("")? this.target : new File(this.target, to.get(k)) });
        if (s.map.get("pgp") != null) {	// the keystore file changes name on the way in
            v.addElement(new File[] { LegacyReader.canon(s.map.get("pgp")), new File(this.target, "pgp.keystore") });
            // The ".deleted" sibling gets its own pair so that it follows the renamed keystore.
            v.addElement(new File[] { LegacyReader.canon(new File(s.map.get("pgp").getPath() + ".deleted")), new File(this.target, "pgp.keystore.deleted") });
        }
        if (s.cwd != null)
            v.addElement(new File[] { LegacyReader.canon(s.cwd), this.target });
        // This pair catches anything under the data folder that no deeper pair matched.
        v.addElement(new File[] { LegacyReader.canon(s.data), this.target });
        // A longer source path sorts first, so "/old/data/users" (15 characters) is tried before
        // "/old/data" (9), and a file under users takes the users pair; equal lengths keep their
        // insertion order because List.sort is stable.
        v.sort((x, y)->y[0].getPath().length() - x[0].getPath().length());	// the deeper source path wins
        map.addAll(v);
    }

	/**
	 * Takes the first pair whose source contains the canonical path and appends the remainder to
	 * its destination; for example, "/old/data/shares/a.txt" with the pair "/old/data/shares" ->
	 * "T/TempAccounts" gives "T/TempAccounts/a.txt".
	 */
	public File map(File legacy) {
	    File c = LegacyReader.canon(legacy);
	    for (File[] m : map) {
	        if (!LegacyReader.under(c, m[0]))
	            continue;
	        // The +1 skips the separator; a path equal to the source leaves rel empty, so it maps
	        // to the destination itself.
	        String rel = c.getPath().equals(m[0].getPath())? "" : c.getPath().substring(m[0].getPath().length() + 1);
	        return toConfig(rel.equals("")? m[1] : new File(m[1], rel));
	    }
	    return null;	// a path outside the moved subfolders keeps its value
	}

	File toConfig(File f) {	// a known config file lands under config/
        // Only paths strictly under target qualify; SSH names must match exactly, while prefs and
        // home names match either "n" or anything under "n/".
        String path = f.getPath();
        String root = target.getPath();
        if (!path.startsWith(root + File.separator))
            return f;
        String rel = path.substring(root.length() + 1).replace('\\', '/');
        for (String n : ConfigFolder.SSH_NAMES)
            if (rel.equals(n))
                return new File(target, "config/ssh/" + n);
        for (String[] l : new String[][] { ConfigFolder.PREFS_NAMES, ConfigFolder.HOME_NAMES })
            for (String n : l)
                if (rel.equals(n) || rel.startsWith(n + "/"))
                    return new File(target, "config/" + rel);
        return f;
    }

    public File v27Resolve(String v) {	// a relative path resolves against the target folder
        String p = v.trim();
        if (p.toLowerCase().startsWith("file:")) {
            String rest = p.substring(5).replaceFirst("^/+", "");
            p = (rest.startsWith(".") || rest.matches("^[A-Za-z]:.*"))? rest : "/" + rest;
        }
        File f = new File(p);
        if (!f.isAbsolute())
            f = new File(target, p);
        return LegacyReader.canon(f);
    }

	public String rewrite(String v) {	// the old path in, the mapped path out; null to leave the value as it is
        // Empty, one-character, longer than 2048, multi-line or non-path-shaped values are left
        // alone.
        if (v == null || v.length() < 2 || v.length() > 2048 || v.indexOf('\n') >= 0 || !PATHLIKE.matcher(v.trim()).find())
            return null;
        if (v.startsWith("/WebInterface"))
            return null;
        if (LegacySource.isUrl(v))
            return null;
        File legacy = s.resolveFile(v);
        File t = map(legacy);
        if (t == null)
            return null;
        // The legacy file is recorded even when the check below then leaves the value unchanged.
        synchronized(named) {
            if (!named.contains(legacy))
                named.addElement(legacy);
        }
        // the value already resolves to the mapped path
        if (v27Resolve(v).getPath().equals(LegacyReader.canon(t).getPath()))
            return null;
        // A trailing separator on a folder value is kept; the one added back is always "/".
        boolean slash = v.endsWith("/") || v.endsWith("\\");
        String trimmed = v.trim();
        String out;
        // The original case of the "file:" prefix is kept, followed by a slash and the absolute
        // path with forward slashes.
        if (trimmed.toLowerCase().startsWith("file:"))
            out = trimmed.substring(0, 5) + "/" + t.getAbsolutePath().replace('\\', '/');
        else if (!new File(trimmed).isAbsolute())
            out = relative(t);
        else
            out = t.getAbsolutePath();
        if (slash && !out.endsWith("/"))
            out = out + "/";
        return out;
    }

	/**
	 * Returns "./" for the target itself, "./rest" with forward slashes for paths under it, and
	 * otherwise the canonical absolute path; for example, target "/new" and "/new/users/a" give
	 * "./users/a".
	 */
	String relative(File t) {
	    String path = LegacyReader.canon(t).getPath();
	    String root = target.getPath();
	    if (path.equals(root))
	        return "./";
	    if (path.startsWith(root + File.separator))
	        return "./" + path.substring(root.length() + 1).replace('\\', '/');
	    return path;
	}

	public interface KeyFilter {	// a key worth resolving to a path
	    boolean rewrite(String key);
	}

	public static final KeyFilter KEY_FILES = new KeyFilter() {	// keys a path's VALUE is most likely to live under
	    public boolean rewrite(String key) {
	        String k = key.toLowerCase();
		        // Matching is on lowercase substrings, so "SSH_Private_Key" passes through
		        // "private_key".
		        return k.indexOf("private_key") >= 0 || k.indexOf("knownhost") >= 0 || k.indexOf("keystore") >= 0 || k.indexOf("key_path") >= 0 || k.indexOf("keyfile") >= 0 || k.indexOf("cert_path") >= 0 || k.indexOf("certificate_path") >= 0
	            || k.endsWith("_script_file") || (k.indexOf("pgp") >= 0 && k.indexOf("path") >= 0) || k.equals("ssh_public_keys");
	    }
	};

	/**
	 * Recurses through nested Properties and Vector values, building a "/"-joined key path, and
	 * returns true if any string was replaced in place. For Properties the filter tests each
	 * entry's own key; for a Vector it tests the accumulated key of the list.
	 */
	public boolean rewriteAll(String file, Object o, String key, KeyFilter filter) {
	    boolean any = false;
	    if (o instanceof Properties) {
	        Properties p = (Properties)o;
	        Enumeration e = p.keys();
	        while (e.hasMoreElements()) {
	            Object k = e.nextElement();
	            Object val = p.get(k);
	            String kk = key.equals("")? k.toString() : key + "/" + k;
	            if (val instanceof String) {
	                // The key test is case-insensitive and looks only at the ending.
	                if (k.toString().toLowerCase().matches(".*(pass|password|secret|token|_code)$"))
	                	continue;	// secret values are never rewritten
	                if (filter != null && !filter.rewrite(k.toString()))
	                    continue;
	                String n = rewrite((String)val);
	                if (n != null) {
	                    p.put(k, n);
	                    // Only the old value is masked; the new path is logged as it is.
	                    changed.addElement(file + " " + kk + ": " + Inventory.mask((String)val) + " -> " + n);
	                    any = true;
	                }
	            } else if (rewriteAll(file, val, kk, filter))
	                any = true;
	        }
	    } else if (o instanceof Vector) {
	        Vector v = (Vector)o;
	        for (int i = 0; i < v.size(); i++) {
	            Object val = v.elementAt(i);
	            if (val instanceof String) {
	                if (filter != null && !filter.rewrite(key))
	                    continue;
	                String n = rewrite((String)val);
	                if (n != null) {
	                    v.setElementAt(n, i);
	                    changed.addElement(file + " " + key + "/" + i + ": " + Inventory.mask((String)val) + " -> " + n);
	                    any = true;
	                }
	            } else if (rewriteAll(file, val, key + "/" + i, filter))
	                any = true;
	        }
	    }
	    return any;
	}

}
