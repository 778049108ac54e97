package branevik.update;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The folder: every kept version under backup/updates, with a previous and a next pointer,
 * each assembled from one signed manifest.
 *
 * Nothing moves in place: every version is built in a folder of its own, checked against the signed
 * manifest and marked complete, and only then named.
 */
public class VersionStore {
	public static final String RELEASE = "release.txt";
	/** The versions installed when a revocation list arrived still start afterwards. */
	public static final String BEFORE_REVOCATION = "installed_before_revocation";

	public final File home;
	public final File updates;

	/** Where warnings go; silent by default. */
	Consumer<String> log = s -> { };

	public VersionStore(File home) {
		this.home = home.getAbsoluteFile();
		this.updates = new File(this.home, "backup/updates");
	}

	public VersionStore log(Consumer<String> log) {
		this.log = log;
		return this;
	}

	public File dir(String version) {
		return new File(updates, "v" + version);
	}

	public File downloads() {
		return new File(updates, "_download");
	}

	/** A version is usable only with its complete marker. */
	public boolean complete(String version) {
		// stage() writes the complete marker last, inside the .part folder. A folder without it is
		// never treated as a version.
		return Manifest.safeVersion(version) && new File(dir(version), "complete").isFile();
	}

	/** The top-level manifest, read from the release.txt in the home folder. */
	public Manifest topManifest() throws UpdateException {
		File f = new File(home, RELEASE);
		try {
			return Manifest.parse(Files.readAllBytes(f.toPath()));
		} catch (UpdateException e) {
			throw e;
		} catch (Exception e) {
			throw new UpdateException("file", "the CrushMFT folder has no readable release.txt (" + home + "): " + e);
		}
	}

	/** The version the top-level files belong to; null when there is no usable installation here. */
	public String current() {
		try {
			String v = topManifest().version();
			return Manifest.safeVersion(v) ? v : null;
		} catch (Exception e) {
			return null;
		}
	}

	public String previous() {
		return readVersion("previous");
	}

	public String next() {
		return readVersion("next");
	}

	public void setPrevious(String version) throws IOException {
		writeAtomic(new File(updates, "previous"), version + "\n");
	}

	public void setNext(String version) throws IOException {
		writeAtomic(new File(updates, "next"), version + "\n");
	}

	public void clearNext() {
		new File(updates, "next").delete();
	}

	String readVersion(String name) {
		try {
			String v = read(new File(updates, name)).trim();
			// An empty or malformed pointer file reads as null, the same as a missing one.
			return Manifest.safeVersion(v) ? v : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** Versions marked bad. */
	public Set<String> bad() {
		// A TreeSet keeps the bad file sorted and free of duplicates across markBad and clearBad.
		Set<String> s = new TreeSet<String>();
		try {
			for (String l : read(new File(updates, "bad")).split("\n"))
				if (Manifest.safeVersion(l.trim())) s.add(l.trim());
		} catch (Exception e) { }
		return s;
	}

	public void markBad(String version) throws IOException {
		Set<String> s = bad();
		s.add(version);
		writeBad(s);
	}

	/** Takes a version off the bad list. */
	public void clearBad(String version) throws IOException {
		Set<String> s = bad();
		s.remove(version);
		writeBad(s);
	}

	void writeBad(Set<String> s) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String v : s) sb.append(v).append('\n');
		writeAtomic(new File(updates, "bad"), sb.toString());
	}

	/** Every complete version kept here, oldest first (by the version's own order). */
	public List<String> kept() {
		List<String> v = new ArrayList<String>();
		File[] list = updates.listFiles();
		for (int x = 0; list != null && x < list.length; x++) {
			String n = list[x].getName();
			if (!list[x].isDirectory() || !n.startsWith("v")) continue;
			String version = n.substring(1);
			if (complete(version)) v.add(version);
		}
		// Sorted by Manifest.compareVersions, not by folder name, so the list order follows the
		// versions' own ordering.
		v.sort(Manifest::compareVersions);
		return v;
	}

	/** A kept version's manifest. */
	public Manifest manifest(String version) throws UpdateException {
		try {
			return Manifest.parse(Files.readAllBytes(new File(dir(version), RELEASE).toPath()));
		} catch (UpdateException e) {
			throw e;
		} catch (Exception e) {
			throw new UpdateException("file", "version " + version + " has no readable release.txt: " + e);
		}
	}

	/** The newest revocation list this installation has seen, or null. */
	public Manifest.Revocation revoked() {
		try {
			return Manifest.Revocation.parse(read(new File(updates, "revoked")));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Keep a revocation list newer than the kept one. Every version installed at that moment is
	 * recorded by its version and the sha256 of its release.txt, so it keeps starting afterwards.
	 */
	public void keepRevoked(Manifest.Revocation r) throws IOException {
		Manifest.Revocation old = revoked();
		// Only a strictly higher list number replaces the kept list. An equal or lower number, or
		// null, changes nothing.
		if (r == null || (old != null && r.number <= old.number)) return;
		StringBuilder sb = new StringBuilder("# the versions installed when revocation list " + r.number + " arrived: they still start (design/64 9.1)\n");
		sb.append("list\t").append(r.number).append('\n');
		// The top level goes in first, so a version that is both current and kept is recorded with
		// the top-level release.txt's hash.
		Map<String, File> installed = new LinkedHashMap<String, File>();		// version -> its release.txt
		String top = current();
		if (top != null) installed.put(top, new File(home, RELEASE));			// the top level is installed too
		for (String k : kept()) if (!installed.containsKey(k)) installed.put(k, new File(dir(k), RELEASE));
		List<String> before = new ArrayList<String>();
		for (Map.Entry<String, File> i : installed.entrySet()) {
			try {
				Manifest m = Manifest.parse(Files.readAllBytes(i.getValue().toPath()));
				// An already recorded version is carried over; one whose key the old list names stays excluded.
				if (old == null || installedBefore(i.getKey(), i.getValue()) || !old.names.contains(m.keyName())) {
					sb.append(i.getKey()).append('\t').append(Manifest.sha256(i.getValue())).append('\n');
					before.add(i.getKey());
				}
			} catch (Exception e) {
				// A version left off the record must pass the new list on its own from now on.
				log.accept("Version " + i.getKey() + " is not named as installed before revocation list " + r.number + ": its release.txt could not be read (" + e + ").");
			}
		}
		// The record goes down before the list. A stop between the two leaves the old list in
		// force, and a retry redoes the record.
		writeAtomic(new File(updates, BEFORE_REVOCATION), sb.toString());
		writeAtomic(new File(updates, "revoked"), r.text());
		log.accept("Revocation list " + r.number + " kept: release key(s) " + String.join(", ", r.names)
				+ " no longer accepted. The versions installed before it still start: " + before + ".");
	}

	/** Was this exact release.txt carrying this exact version installed before the list? */
	public boolean installedBefore(String version, File releaseTxt) {
		try {
			String sha = Manifest.sha256(releaseTxt);
			for (String l : read(new File(updates, BEFORE_REVOCATION)).split("\n")) {
				String[] f = l.trim().split("\t");
				// Each record line is version, tab, sha256. The hash is compared ignoring case.
				// The header and comment lines do not split into a matching pair.
				if (f.length == 2 && f[0].equals(version) && f[1].equalsIgnoreCase(sha)) return true;
			}
		} catch (Exception e) { }
		return false;
	}

	/**
	 * The manifest rules before any entry is trusted: signature against the roots and the kept
	 * revocation list, then the product; the revocation list it carries is then kept.
	 */
	public Manifest checkManifest(Manifest m, Map<String, PublicKey> roots) throws UpdateException {
		return checkManifest(m, roots, false);
	}

	/**
	 * Same, with the installed-before-revocation rule: a version installed before the kept list
	 * arrived is verified without that list.
	 */
	public Manifest checkManifest(Manifest m, Map<String, PublicKey> roots, boolean installedBefore) throws UpdateException {
		// verify returns the revocation list the manifest carries, and that list is kept below.
		// With installedBefore, the kept list is not applied.
		Manifest.Revocation keep = m.verify(roots, installedBefore ? null : revoked());
		m.checkProduct("CrushMFT", 27, Manifest.javaFeature());
		// Failing to keep the list does not fail the manifest. It is only logged.
		try { keepRevoked(keep); } catch (IOException e) { log.accept("The revocation list could not be kept: " + e); }
		return m;
	}

	/**
	 * The top-level files against the top-level manifest: jars and launchers always, other
	 * non-optional files when strict, optional files only when present.
	 */
	public Manifest verifyTop(Map<String, PublicKey> roots, boolean strict) throws UpdateException {
		Manifest m = topManifest();
		checkManifest(m, roots, installedBefore(m.version(), new File(home, RELEASE)));
		for (Manifest.Entry e : m.files) {
			File f = new File(home, e.path);
			if (e.kind.equals("jar") || e.kind.equals("launcher") || (strict && !e.kind.equals("optional"))) Manifest.checkFile(e, f);
			else if (e.kind.equals("optional") && f.exists()) Manifest.checkFile(e, f);
		}
		return m;
	}

	/**
	 * A version's files meet their manifest before a start; a missing or changed jar fails the
	 * version.
	 */
	public Manifest verify(String version, Map<String, PublicKey> roots, boolean strict) throws UpdateException {
		if (!complete(version)) throw new UpdateException("file", "version " + version + " is not complete in " + updates);
		Manifest m = checkManifest(manifest(version), roots, installedBefore(version, new File(dir(version), RELEASE)));
		// The folder name and the manifest's version must agree, so one version's files cannot be
		// started as another.
		if (!m.version().equals(version)) throw new UpdateException("version", "the folder v" + version + " holds the release.txt of version " + m.version());
		Set<String> listed = new HashSet<String>();
		for (Manifest.Entry e : m.files) {
			File f = new File(dir(version), e.path);
			listed.add(e.path);
			if (e.kind.equals("optional")) {
				if (f.exists()) Manifest.checkFile(e, f);
			} else if (e.kind.equals("jar") || e.kind.equals("launcher") || strict) {
				Manifest.checkFile(e, f);
			} else if (!f.isFile()) {
				throw new UpdateException("file", "v" + version + "/" + e.path + " is missing");
			}
		}
		// Every jar in the folder must be in this manifest.
		List<String> jars = new ArrayList<String>();
		listJars(dir(version), "", jars);
		// Paths are compared in the "/"-joined spelling listJars builds, relative to the version
		// folder. ".jar" is matched ignoring case.
		for (String p : jars) if (!listed.contains(p)) throw new UpdateException("file", "v" + version + "/" + p + " is not in its manifest");
		return m;
	}

	public Manifest verify(String version, Map<String, PublicKey> roots) throws UpdateException {
		return verify(version, roots, false);
	}

	static void listJars(File dir, String prefix, List<String> out) {
		File[] list = dir.listFiles();
		for (int x = 0; list != null && x < list.length; x++) {
			if (list[x].isDirectory()) listJars(list[x], prefix + list[x].getName() + "/", out);
			else if (list[x].getName().toLowerCase().endsWith(".jar")) out.add(prefix + list[x].getName());
		}
	}

	/** A local file with the entry's path, sha256 and size: a kept version first, else the top level. */
	File local(Manifest.Entry e, Map<String, Manifest> keptManifests, Manifest top) {
		for (Map.Entry<String, Manifest> k : keptManifests.entrySet()) {
			Manifest.Entry o = k.getValue().entry(e.path);
			// This matches on the recorded sha256 and the size only. The bytes are hashed by the
			// caller (missing) or by checkFile (stage).
			if (o == null || !o.sha256.equals(e.sha256)) continue;
			File f = new File(dir(k.getKey()), e.path);
			if (f.isFile() && f.length() == e.size) return f;
		}
		File f = new File(home, e.path);
		Manifest.Entry o = top == null ? null : top.entry(e.path);
		// A top-level file counts only when the top manifest lists the same path with the same
		// hash.
		if (o != null && o.sha256.equals(e.sha256) && f.isFile() && f.length() == e.size) return f;
		return null;
	}

	/** Every kept manifest, newest first, parsed once: local() is asked per entry. */
	Map<String, Manifest> keptManifests() {
		Map<String, Manifest> m = new LinkedHashMap<String, Manifest>();
		List<String> k = kept();
		// Newest first, so local() takes the newest kept copy. A kept version with an unreadable
		// manifest is silently left out.
		for (int x = k.size() - 1; x >= 0; x--) try { m.put(k.get(x), manifest(k.get(x))); } catch (Exception e) { }
		return m;
	}

	Manifest topOrNull() {
		try { return topManifest(); } catch (Exception e) { return null; }
	}

	/** The entries with no matching local bytes. */
	public List<Manifest.Entry> missing(Manifest m) {
		Map<String, Manifest> keptM = keptManifests();
		Manifest top = topOrNull();
		List<Manifest.Entry> v = new ArrayList<Manifest.Entry>();
		for (Manifest.Entry e : m.files) {
			File f = local(e, keptM, top);
			boolean have = false;
			try { have = f != null && Manifest.sha256(f).equals(e.sha256); } catch (Exception ignore) { }
			if (!have) v.add(e);
		}
		return v;
	}

	/**
	 * Put a version together. Each file comes from a kept version or the top level when its bytes
	 * match, else from the source the caller supplies; every file is checked against the manifest;
	 * only a complete folder is moved into place.
	 */
	public void stage(Manifest m, Function<Manifest.Entry, File> source, Map<String, PublicKey> roots) throws UpdateException {
		String version = m.version();
		if (!Manifest.safeVersion(version)) throw new UpdateException("version", "not a version: " + version);
		// An existing complete version is returned as is, without a new verify.
		if (complete(version)) return; // already here
		File dir = dir(version);
		File part = new File(updates, "v" + version + ".part");
		// The kept set and the top level are read once for the whole assembly.
		Map<String, Manifest> keptM = keptManifests();
		Manifest top = topOrNull();
		try {
			// Removes a .part folder left by an earlier interrupted attempt.
			recurseDelete(part);
			part.mkdirs();
			for (Manifest.Entry e : m.files) {
				File dst = new File(part, e.path);
				dst.getParentFile().mkdirs();
				boolean done = false;
				File from = local(e, keptM, top);
				if (from != null) try {
					// A kept version is hardlinked; the top-level files are copied.
					if (from.getPath().startsWith(updates.getPath() + File.separator)) linkOrCopy(from, dst);
					else copyFile(from, dst);
					Manifest.checkFile(e, dst);
					done = true;
				} catch (Exception ex) { dst.delete(); }
				if (!done) {
					File f = source.apply(e);
					if (f == null) {
						// An optional entry with no source is skipped; any other stops here.
						if (e.kind.equals("optional")) continue;
						throw new UpdateException("stage", "no file for " + e.path);
					}
					linkOrCopy(f, dst);
					Manifest.checkFile(e, dst);
				}
				// Executable for all users, not only the owner.
				if (executable(e.path)) dst.setExecutable(true, false);
			}
			Files.write(new File(part, RELEASE).toPath(), m.bytes());
			// The marker is written inside .part, so the folder is complete the moment it gets its
			// name.
			Files.write(new File(part, "complete").toPath(), new byte[0]);
			// Reached only for an incomplete folder, since a complete one returned early.
			if (dir.exists()) recurseDelete(dir); // an incomplete folder of the same version
			// The .part folder sits beside the target in updates, so the atomic move stays on one
			// filesystem.
			Files.move(part.toPath(), dir.toPath(), StandardCopyOption.ATOMIC_MOVE);
			// Strict check after the move. On failure the catch below removes the named folder
			// too.
			verify(version, roots, true); // full check of the finished folder
		} catch (UpdateException e) {
			recurseDelete(part);
			if (dir.exists()) recurseDelete(dir);
			throw e;
		} catch (Exception e) {
			recurseDelete(part);
			if (dir.exists()) recurseDelete(dir);
			throw new UpdateException("stage", "version " + version + " could not be put together: " + e, e);
		}
	}

	public static boolean executable(String path) {
		// Example: "CrushMFT.app/Contents/MacOS/run" and "start.sh" both count.
		return path.endsWith(".sh") || path.endsWith(".command") || path.contains(".app/Contents/MacOS/");
	}

	/** Writes the started marker for a version. */
	public void started(String version) {
		try { writeAtomic(new File(updates, "start"), "started " + version + "\n"); }
		catch (IOException e) { log.accept("backup/updates/start could not be written: " + e); }
	}

	/**
	 * The site's unsigned-plugin policy, for the starter: written when it changes and left alone
	 * when it does not.
	 */
	public void writePolicy(boolean allowUnsigned) {
		try {
			String text = "allow_unsigned_plugins=" + allowUnsigned + "\n";
			File f = new File(updates, "policy");
			// An unchanged policy is not rewritten, so the file and its timestamp stay as they
			// were.
			if (!f.isFile() || !read(f).equals(text)) writeAtomic(f, text);
		} catch (IOException e) { log.accept("backup/updates/policy could not be written: " + e); }
	}

	/**
	 * Delete incomplete versions and the oldest beyond keep. Never current, never previous,
	 * never next, never one in keepAlways.
	 */
	public List<String> cleanup(int keep, Set<String> keepAlways) {
		List<String> removed = new ArrayList<String>();
		Set<String> always = new HashSet<String>(keepAlways);
		for (String v : new String[] { current(), previous(), next() }) if (v != null) always.add(v);
		File[] list = updates.listFiles();
		for (int x = 0; list != null && x < list.length; x++) {
			String n = list[x].getName();
			if (!list[x].isDirectory() || !n.startsWith("v")) continue;
			// .part folders are always removed. Complete folders are left to the count below, and
			// incomplete ones go unless protected.
			String version = n.endsWith(".part") ? null : n.substring(1);
			if (version != null && complete(version)) continue;
			if (version != null && always.contains(version)) continue;
			if (recurseDelete(list[x])) removed.add(n);
		}
		List<String> others = new ArrayList<String>();
		for (String v : kept()) if (!always.contains(v)) others.add(v);
		// Example: 5 unprotected kept versions with keep=3 remove the 2 oldest. A negative keep
		// counts as 0.
		int over = others.size() - Math.max(0, keep);
		for (int x = 0; x < over; x++) if (recurseDelete(dir(others.get(x)))) removed.add("v" + others.get(x));
		return removed;
	}

	/** A hardlink where possible; a copy when the filesystem refuses. */
	public static void linkOrCopy(File from, File to) throws IOException {
		// Files.createLink fails on an existing target, so the old file goes first.
		to.delete();
		try {
			Files.createLink(to.toPath(), from.toPath());
			return;
		} catch (Exception e) {
			// hardlink refused -- fall through to the copy.
		}
		copyFile(from, to);
	}

	/** A copy lands whole or not at all: temp file, then an atomic move. */
	public static void copyFile(File from, File to) throws IOException {
		to.getAbsoluteFile().getParentFile().mkdirs();
		// The temp name sits beside the target and carries a nanoTime suffix, so the atomic move
		// stays in one directory and runs do not collide.
		File part = new File(to.getAbsoluteFile().getParentFile(), to.getName() + ".part" + System.nanoTime());
		try {
			Files.copy(from.toPath(), part.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Files.move(part.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} finally {
			// After a successful move there is nothing here to delete. After a failure the partial
			// copy is removed.
			part.delete();
		}
	}

	public static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Files the folder's bookkeeping lives in are never half-written. */
	public static void writeAtomic(File f, String text) throws IOException {
		f.getAbsoluteFile().getParentFile().mkdirs();
		// Same directory as the target, so the move can be atomic and readers see either the old
		// text or the new one.
		File tmp = new File(f.getAbsoluteFile().getParentFile(), f.getName() + ".tmp" + System.nanoTime());
		Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
		try {
			Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} finally {
			tmp.delete();
		}
	}

	/** Never follows a symlinked directory. */
	public static boolean recurseDelete(File f) {
		// A symlinked directory loses only the link itself, never what it points to.
		if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
			File[] list = f.listFiles();
			for (int x = 0; list != null && x < list.length; x++) recurseDelete(list[x]);
		}
		// A path that is already gone counts as deleted.
		return f.delete() || !f.exists();
	}

	/** A transferred file lands whole or not at all. */
	public static void copyIn(InputStream in, File to) throws IOException {
		to.getAbsoluteFile().getParentFile().mkdirs();
		File part = new File(to.getAbsoluteFile().getParentFile(), to.getName() + ".part" + System.nanoTime());
		try {
			Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Files.move(part.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} finally {
			part.delete();
		}
	}
}
