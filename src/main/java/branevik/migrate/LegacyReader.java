package branevik.migrate;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Read-only access to the legacy copy. Every file read is recorded with the
 * SHA-256 of its bytes, writes into a legacy root are refused, and the legacy
 * roots can be recorded as a listing (a Proof) so two recordings can be
 * compared.
 */
public class LegacyReader {

	final List<File> roots = new ArrayList<File>();
	/** canonical path -> SHA-256 of the bytes as read */
	final LinkedHashMap<String, String> read = new LinkedHashMap<String, String>();
	boolean system = true;

	/** The canonical form of a path, or its absolute form if that cannot be resolved. */
	public static File canon(File f) {
		try {
			return f.getCanonicalFile();
		} catch (IOException ioe) {
			return f.getAbsoluteFile();
		}
	}

	public static boolean under(File f, File root) {
		String a = canon(f).getPath();
		String r = canon(root).getPath();
		if (a.equals(r))
			return true;
		// The separator is appended so /a/bc is not taken as under /a/b; a root that already ends
		// in one, such as /, is used as is.
		return a.startsWith(r.endsWith(File.separator) ? r : r + File.separator);
	}

	void addRoot(File f) {
		if (f == null || !f.exists())
			return;
		// e.g. / and /opt are ignored, while /opt/app can be a root.
		File c = canon(f);
		// never the top of the filesystem or a folder directly under it
		if (c.getParentFile() == null || c.getParentFile().getParentFile() == null)
			return;
		for (int x = 0; x < roots.size(); x++) { // one root inside another: keep the outer
			if (under(c, roots.get(x)))
				return;
		}
		// Backwards, so a removal never skips the next root.
		for (int x = roots.size() - 1; x >= 0; x--) {
			if (under(roots.get(x), c))
				roots.remove(x);
		}
		roots.add(c);
	}

	/** Whether a file resolves to a path under one of the legacy roots. */
	public boolean legacy(File f) {
		for (int x = 0; x < roots.size(); x++) {
			if (under(f, roots.get(x)))
				return true;
		}
		return false;
	}

	/** Every read records the hash of what it gave, so rereadChanged() can tell if the file changed since. */
	public byte[] bytes(File f) throws IOException {
		byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
		// Keyed by canonical path; reading the same file again replaces its hash with the newer
		// one.
		read.put(canon(f).getPath(), sha256(b));
		return b;
	}

	public String text(File f) throws IOException {
		return new String(bytes(f), java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * The last bytes of a file, at most max of them, so a large log is never
	 * read whole; "" on any error.
	 */
	public String tail(File f, int max) {
		try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "r")) {
			long len = raf.length();
			long start = Math.max(0, len - max);
			// len - start is at most max, so the cast fits; a negative max gives a negative size
			// and the catch returns "". The tail may begin inside a multi-byte character.
			byte[] b = new byte[(int) (len - start)];
			raf.seek(start);
			raf.readFully(b);
			return new String(b, java.nio.charset.StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Parses a file with Common.readXMLObject; null if it is not a file or
	 * cannot be read or parsed.
	 */
	public Object xml(File f) {
		try {
			if (!f.isFile())
				return null;
			// Going through bytes() records the hash of the parsed file too.
			return branevik.handlers.Common.readXMLObject(new java.io.ByteArrayInputStream(bytes(f)));
		} catch (Throwable t) {
			return null;
		}
	}

	public Properties props(File f) {
		Object o = xml(f);
		return o instanceof Properties ? (Properties) o : null;
	}

	/** A folder's entries sorted by name; empty if it cannot be listed. */
	public static File[] list(File dir) {
		File[] l = dir == null ? null : dir.listFiles();
		if (l == null)
			return new File[0];
		// Sorting makes every walk list entries in the same order, so an unchanged tree gives an
		// equal digest.
		java.util.Arrays.sort(l, (a, b) -> a.getName().compareTo(b.getName()));
		return l;
	}

	/**
	 * Entries and bytes under a folder, counting a link itself and never the
	 * tree it points at, down to a depth of 64.
	 */
	public static long[] size(File f) {
		// r[0] counts files and links but not folders; r[1] totals the bytes of files.
		long[] r = new long[2];
		size(f, r, 0);
		return r;
	}

	static void size(File f, long[] r, int depth) {
		if (f == null || depth > 64)
			return;
		if (java.nio.file.Files.isSymbolicLink(f.toPath())) {
			r[0]++;
			return;
		}
		if (f.isFile()) {
			r[0]++;
			r[1] += f.length();
			return;
		}
		File[] l = f.listFiles();
		if (l == null)
			return;
		for (int x = 0; x < l.length; x++)
			size(l[x], r, depth + 1);
	}

	/** One entry out of a zip; null if the entry is missing or cannot be read. */
	public byte[] zipEntry(File zip, String name) {
		try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip, java.util.zip.ZipFile.OPEN_READ)) {
			java.util.zip.ZipEntry e = z.getEntry(name);
			if (e == null)
				return null;
			try (java.io.InputStream in = z.getInputStream(e)) {
				return in.readAllBytes();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Writes a file through a temp file and an atomic move. Refuses any file
	 * inside the legacy copy.
	 */
	public void write(File f, byte[] b) throws IOException {
		if (legacy(f))
			throw new IOException("refused: " + f + " is in the legacy copy, which is only read");
		f.getParentFile().mkdirs();
		// The temp file sits beside the target, so the move stays on one filesystem; where
		// ATOMIC_MOVE is unsupported, the move throws.
		File tmp = new File(f.getPath() + ".tmp_" + System.nanoTime());
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
			out.write(b);
		}
		java.nio.file.Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING,
				java.nio.file.StandardCopyOption.ATOMIC_MOVE);
	}

	/**
	 * A recording of the legacy roots: the listing file, its counts and the
	 * digest of its lines.
	 */
	public static class Proof {
		public File file;
		public long files, folders, bytes;
		public String digest = "";
	}

	/**
	 * Walks every root and writes one line per entry to out. Never written into
	 * the legacy copy.
	 */
	public Proof record(File out) throws IOException {
		if (legacy(out))
			throw new IOException("refused: the proof is never written into the legacy copy");
		out.getParentFile().mkdirs();
		Proof p = new Proof();
		p.file = out;
		MessageDigest md = digest();
		try (BufferedWriter w = new BufferedWriter(
				new OutputStreamWriter(new java.io.FileOutputStream(out), java.nio.charset.StandardCharsets.UTF_8))) {
			// Each line carries the root's index, and add() maps it back through the current
			// roots, so roots must be the same list for both recordings and for changes().
			for (int x = 0; x < roots.size(); x++)
				walk(x, roots.get(x), "", w, md, p, 0);
		}
		p.digest = hex(md.digest());
		return p;
	}

	void walk(int root, File f, String rel, BufferedWriter w, MessageDigest md, Proof p, int depth) throws IOException {
		String line;
		if (java.nio.file.Files.isSymbolicLink(f.toPath())) {
			// a link is recorded as a link and never followed
			line = root + "\t" + rel + "\tl\t" + java.nio.file.Files.readSymbolicLink(f.toPath());
		} else if (f.isDirectory()) {
			line = root + "\t" + rel + "\td";
			p.folders++;
		} else {
			// A file is compared by size and modification time only, not by content.
			line = root + "\t" + rel + "\tf\t" + f.length() + "\t"
					+ java.nio.file.Files.getLastModifiedTime(f.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS).toMillis();
			p.files++;
			p.bytes += f.length();
		}
		w.write(line);
		w.write('\n');
		md.update((line + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
		// Entries at depth 64 are still written but not opened.
		if (f.isDirectory() && !java.nio.file.Files.isSymbolicLink(f.toPath()) && depth < 64) {
			File[] l = list(f);
			for (int x = 0; x < l.length; x++)
				walk(root, l[x], rel.equals("") ? l[x].getName() : rel + "/" + l[x].getName(), w, md, p, depth + 1);
		}
	}

	/**
	 * What was added, changed or removed between two recordings, at most max
	 * entries, each as "what\tpath".
	 */
	public Vector<String> changes(Proof before, Proof after, int max) throws IOException {
		Vector<String> v = new Vector<String>();
		// Equal digests mean identical listings, so neither file is read.
		if (before.digest.equals(after.digest))
			return v;
		HashMap<String, String> a = new HashMap<String, String>();
		try (BufferedReader r = new BufferedReader(
				new InputStreamReader(new java.io.FileInputStream(before.file), java.nio.charset.StandardCharsets.UTF_8))) {
			for (String s = r.readLine(); s != null; s = r.readLine()) {
				// The three parts are the root index, the relative path and the rest (kind and
				// details), which is what gets compared.
				String[] k = s.split("\t", 3);
				if (k.length == 3)
					a.put(k[0] + "\t" + k[1], k[2]);
			}
		}
		try (BufferedReader r = new BufferedReader(
				new InputStreamReader(new java.io.FileInputStream(after.file), java.nio.charset.StandardCharsets.UTF_8))) {
			for (String s = r.readLine(); s != null; s = r.readLine()) {
				String[] k = s.split("\t", 3);
				if (k.length < 3)
					continue;
				String key = k[0] + "\t" + k[1];
				String was = a.remove(key);
				if (was == null)
					add(v, "added", key, max);
				else if (!was.equals(k[2]) && !was.startsWith("d")) // a former folder is not reported as changed
					add(v, "changed", key, max);
			}
		}
		// Entries still in a are missing from the later listing; HashMap order is unspecified, so
		// which removals survive the cap is not fixed.
		for (String key : a.keySet())
			add(v, "removed", key, max);
		return v;
	}

	void add(Vector<String> v, String what, String key, int max) {
		// The cap counts all kinds together: added and changed come first, in the later listing's
		// order, and removed come last.
		if (v.size() >= max)
			return;
		int i = Integer.parseInt(key.substring(0, key.indexOf('\t')));
		String rel = key.substring(key.indexOf('\t') + 1);
		v.addElement(what + "\t" + new File(roots.get(i), rel).getPath());
	}

	/** Re-reads every file read so far: which ones changed since, or can no longer be read? */
	public Vector<String> rereadChanged() {
		Vector<String> v = new Vector<String>();
		for (String path : read.keySet()) {
			try {
				if (!sha256(java.nio.file.Files.readAllBytes(new File(path).toPath())).equals(read.get(path)))
					v.addElement(path);
			} catch (IOException e) {
				// A file that can no longer be read is reported as changed.
				v.addElement(path);
			}
		}
		return v;
	}

	static MessageDigest digest() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String sha256(byte[] b) {
		return hex(digest().digest(b));
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int x = 0; x < b.length; x++)
			sb.append(String.format("%02x", b[x] & 0xff));
		return sb.toString();
	}
}
