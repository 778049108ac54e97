/*
 * Keeps an on-disk catalog of file and folder entries for each location, shared by several
 * writers, and lets callers list the entries under a path prefix in path order. Each location
 * folder holds a sorted base file with a sparse byte-offset index, plus one append-only change log
 * per writer for that base's generation. A Location replays those logs into in-memory adds and
 * deletes, and scan merges them with the base as it streams. A Builder turns a fresh walk into
 * sorted run files, merges them into the next generation's base, replays changes made meanwhile
 * and deletes older files. Writers coordinate only through file names, a walk lock with a lease,
 * and location.txt.
 */
package branevik.handlers;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Owns the root folder and the Locations opened from it; the map and lifecycle methods lock on
 * this catalog, and each Location locks on itself.
 */
public class SearchCatalog {
	/**
	 * Written as the first line of each base; readers skip lines starting with '#', and parse
	 * rejects it anyway because it has no tab-separated fields.
	 */
	public static final String HEADER = "# BraneVik search catalog 1: path, type, size, modified, keywords";
	/**
	 * In this code, level 0 carries failures worth reporting and level 1 carries exception detail.
	 */
	public interface Logger {
		public void log(int level, String s);
		public void log(int level, Throwable ex);
	}
	/**
	 * Receives items from scan in path order; returning false stops the scan at once.
	 */
	public interface Visitor {
		public boolean item(Item it) throws Exception;
	}
	/**
	 * One catalog entry; once passed through fixed, folders have type DIR and a trailing slash,
	 * and files have type FILE and none.
	 */
	public static class Item {
		public String path = "/";
		public String type = "FILE";
		public long size = 0;
		public long modified = 0;
		public String keywords = "";
		/**
		 * Optional sixth field, written only when non-empty; finish carries it into a new base
		 * while size and modified stay the same.
		 */
		public String words = "";
		public Item() {}
		public Item(String path, String type, long size, long modified, String keywords) {
			this.path = path;
			this.type = type;
			this.size = size;
			this.modified = modified;
			this.keywords = keywords == null ? "" : keywords;
		}
		/**
		 * Case-insensitive, so an item a caller built with 'dir' counts as a folder before fixed
		 * rewrites its type.
		 */
		public boolean dir() { return(type.equalsIgnoreCase("DIR")); }
		/**
		 * Last segment after trailing slashes are dropped, e.g. '/a/b/' gives 'b'; the root '/'
		 * gives an empty string.
		 */
		public String name() {
			String p = strip(path);
			return(p.substring(p.lastIndexOf('/')+1));
		}
	}
	/**
	 * Plain String order; base files are written in this order, and scan's binary search and early
	 * break rely on it, e.g. '/a' sorts before '/a/', which sorts before '/a/x'.
	 */
	static final Comparator<Item> BY_PATH = new Comparator<Item>() {
		public int compare(Item a, Item b) { return(a.path.compareTo(b.path)); }
	};
	/**
	 * Walked items held in memory before Builder sorts them into a run file; a system property can
	 * override the default.
	 */
	public int runSize = Integer.getInteger("crushmft.search.catalog.run", 100000);
	/**
	 * A scan seeks to the nearest preceding index entry, so it reads fewer than this many item
	 * lines before reaching its prefix.
	 */
	public int indexEvery = 256;
	/**
	 * wantsCompact turns true once more operations than this sit on top of the current base.
	 */
	public int maxChanges = Integer.getInteger("crushmft.search.catalog.changes", 50000);
	/**
	 * Past this many children, a rename moves only the entry itself and sets needsWalk.
	 */
	public int maxRename = 20000;
	/**
	 * Another writer's walk.lock younger than this blocks startWalk; Builder.add rewrites the lock
	 * every 30 seconds to keep it fresh.
	 */
	public long leaseMs = 180000;
	public long refreshMs = 5000;
	final File root;
	final String writer;
	final Logger log;
	/**
	 * Open locations by key, created lazily by location and dropped by remove and close.
	 */
	final HashMap<String, Location> locations = new HashMap<String, Location>();
	volatile boolean closed = false;
	public SearchCatalog(File root, String writer, Logger log) {
		this.root = root;
		// Anything but letters, digits, underscore and hyphen becomes an underscore, so the writer
		// fits file names that are later split on dots, such as changes.<gen>.<writer>.log.
		this.writer = writer.replaceAll("[^A-Za-z0-9_-]", "_");
		this.log = log;
		root.mkdirs();
	}
	public File root() {
		return(root);
	}
	public String writer() {
		return(writer);
	}
	public boolean closed() {
		return(closed);
	}
	/**
	 * Loads the location from its hashed folder on first use; later calls return the same object
	 * until remove or close.
	 */
	public synchronized Location location(String key) {
		Location l = locations.get(key);
		if(l == null) {
			l = new Location(key, new File(root, folderName(key)));
			l.load();
			locations.put(key, l);
		}
		return(l);
	}
	public synchronized List<Location> opened() {
		return(new ArrayList<Location>(locations.values()));
	}
	/**
	 * Reads location.txt from each subfolder that has one, in folder-name order, without opening
	 * the location, and adds a 'folder' property.
	 */
	public List<Properties> stored() {
		ArrayList<Properties> v = new ArrayList<Properties>();
		File[] dirs = root.listFiles();
		if(dirs == null) return(v);
		Arrays.sort(dirs);
		for(int x = 0; x < dirs.length; x++) {
			File f = new File(dirs[x], "location.txt");
			if(dirs[x].isDirectory() && f.exists()) {
				Properties p = readInfo(f);
				p.put("folder", dirs[x].getName());
				v.add(p);
			}
		}
		return(v);
	}
	/**
	 * Moves a stored location's folder to the folder of another key; refused while either key is
	 * open here.
	 */
	public synchronized boolean rekey(String from, String to) {
		if(from.equals(to) || locations.containsKey(from) || locations.containsKey(to)) return(false);
		File a = new File(root, folderName(from));
		File b = new File(root, folderName(to));
		// The source must hold a location.txt and the target folder must not exist; a failed
		// renameTo also returns false.
		if(!new File(a, "location.txt").exists() || b.exists() || !a.renameTo(b)) return(false);
		// Opening under the new key and rewriting location.txt stores the new key as url; a write
		// failure is only logged, and the move stands.
		Location l = location(to);
		synchronized(l) {
			try { l.writeInfo(); }
			catch(IOException e) { log.log(0, "Search catalog: " + b + " could not write its new address " + to + ": " + e); }
		}
		return(true);
	}
	/**
	 * Works by key even for a location that was never opened: it closes the location if open, then
	 * deletes the files directly inside the folder and the folder itself.
	 */
	public synchronized void remove(String key) {
		Location l = locations.remove(key);
		File dir = l != null ? l.dir : new File(root, folderName(key));
		if(l != null) l.close();
		File[] files = dir.listFiles();
		if(files != null) for(int x = 0; x < files.length; x++) files[x].delete();
		dir.delete();
	}
	/**
	 * Setting closed makes change, refresh and startWalk do nothing from here on; each location's
	 * log is closed and its walk aborted.
	 */
	public synchronized void close() {
		closed = true;
		for(Iterator<Location> i = locations.values().iterator(); i.hasNext(); ) {
			i.next().close();
		}
		locations.clear();
	}
	/**
	 * 'loc-' plus the first 20 hex digits of the SHA-256 of the UTF-8 key, so every key maps to a
	 * fixed-length name that needs no escaping.
	 */
	public static String folderName(String key) {
		return("loc-" + hash(key.getBytes(StandardCharsets.UTF_8)).substring(0, 20));
	}
	/**
	 * Lowercase hex, two digits per byte, 64 characters for SHA-256.
	 */
	public static String hash(byte[] b) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(b);
			StringBuilder sb = new StringBuilder();
			for(int x = 0; x < d.length; x++) {
				sb.append(Character.forDigit((d[x] >> 4) & 0x0f, 16)).append(Character.forDigit(d[x] & 0x0f, 16));
			}
			return(sb.toString());
		} catch(Exception e) { throw new RuntimeException(e); }
	}
	/**
	 * Escapes backslash, tab, newline and carriage return so a value never splits a field or a
	 * line, e.g. a tab becomes backslash-t. Null gives an empty string, and strings that need
	 * nothing are returned unchanged.
	 */
	public static String esc(String s) {
		if(s == null) return("");
		if(s.indexOf('\\') < 0 && s.indexOf('\t') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0) return(s);
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for(int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			if(c == '\\') sb.append("\\\\");
			else if(c == '\t') sb.append("\\t");
			else if(c == '\n') sb.append("\\n");
			else if(c == '\r') sb.append("\\r");
			else sb.append(c);
		}
		return(sb.toString());
	}
	/**
	 * Reverses esc; an unknown escape yields the character after the backslash, and a lone
	 * trailing backslash is kept.
	 */
	public static String unesc(String s) {
		if(s.indexOf('\\') < 0) return(s);
		StringBuilder sb = new StringBuilder(s.length());
		for(int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			if(c == '\\' && x+1 < s.length()) {
				x++;
				char n = s.charAt(x);
				if(n == 't') sb.append('\t');
				else if(n == 'n') sb.append('\n');
				else if(n == 'r') sb.append('\r');
				else sb.append(n);
			} else sb.append(c);
		}
		return(sb.toString());
	}
	/**
	 * Fields are escaped path, type, size, modified and escaped keywords, plus escaped words only
	 * when non-empty; type is written unescaped.
	 */
	static String line(Item it) {
		String l = esc(it.path) + "\t" + it.type + "\t" + it.size + "\t" + it.modified + "\t" + esc(it.keywords);
		if(it.words != null && !it.words.equals("")) l += "\t" + esc(it.words);
		return(l);
	}
	static Item parse(String line) { return(parse(line.split("\t", -1), 0)); }
	/**
	 * Takes exactly five or six fields starting at from. A stamped change line
	 * '7\t+\t/a\tFILE\t5\t9\tk' splits into 7 fields, and from 2 plus 5 matches. Any other count,
	 * a bad number or a path without a leading '/' gives null, and callers skip such lines.
	 */
	static Item parse(String[] f, int from) {
		if(f.length != from+5 && f.length != from+6) return(null);
		try {
			Item it = new Item();
			it.path = unesc(f[from]);
			it.type = f[from+1];
			it.size = Long.parseLong(f[from+2]);
			it.modified = Long.parseLong(f[from+3]);
			it.keywords = unesc(f[from+4]);
			if(f.length == from+6) it.words = unesc(f[from+5]);
			if(!it.path.startsWith("/")) return(null);
			return(it);
		} catch(Exception e) { return(null); }
	}
	/**
	 * Takes the first field without parsing the rest and unescapes it only if it holds a
	 * backslash; scan calls this on every base line.
	 */
	static String pathOf(String line) {
		int i = line.indexOf('\t');
		String p = i < 0 ? line : line.substring(0, i);
		return(p.indexOf('\\') < 0 ? p : unesc(p));
	}
	/**
	 * E.g. 'a\b' becomes '/a/b'; null or empty becomes the root. Trailing slashes are left for
	 * fixed and strip.
	 */
	public static String norm(String path) {
		if(path == null || path.equals("")) return("/");
		path = path.replace('\\', '/');
		if(!path.startsWith("/")) path = "/" + path;
		return(path);
	}
	/**
	 * Never shortens a path below '/', e.g. '/a//' becomes '/a'.
	 */
	static String strip(String path) {
		while(path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length()-1);
		return(path);
	}
	/**
	 * Changes the item in place: type 'dir' with path 'a\b' becomes DIR '/a/b/', and any other
	 * type becomes FILE without trailing slashes, so a file and a folder of the same name are
	 * different keys.
	 */
	static Item fixed(Item it) {
		it.path = norm(it.path);
		if(it.keywords == null) it.keywords = "";
		if(it.words == null) it.words = "";
		if(it.type == null) it.type = "FILE";
		if(it.dir()) {
			it.type = "DIR";
			if(!it.path.endsWith("/")) it.path += "/";
		} else {
			it.type = "FILE";
			it.path = strip(it.path);
		}
		return(it);
	}
	// true when q itself or one of its parent folders was deleted
	static boolean hidden(TreeSet<String> deletes, String q) {
		if(deletes == null || deletes.isEmpty()) return(false);
		if(deletes.contains(q)) return(true);
		// For '/a/b/c' it tests '/a/b/' and then '/a/'. The search starts before a trailing slash
		// of q, and the root is never tested.
		for(int i = q.lastIndexOf('/', q.length()-2); i > 0; i = q.lastIndexOf('/', i-1)) {
			if(deletes.contains(q.substring(0, i+1))) return(true);
		}
		return(false);
	}
	/**
	 * Skips lines without '=' or starting with it and unescapes values; a read failure returns
	 * empty properties.
	 */
	static Properties readInfo(File f) {
		Properties p = new Properties();
		try {
			List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
			for(int x = 0; x < lines.size(); x++) {
				String s = lines.get(x);
				int i = s.indexOf('=');
				if(i > 0) p.put(s.substring(0, i), unesc(s.substring(i+1)));
			}
		} catch(Exception ignored) {}
		return(p);
	}
	/**
	 * Tries an atomic move and falls back to a plain replacing move when that throws.
	 */
	static void replace(File tmp, File dest) throws IOException {
		try { Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
		catch(IOException e) { Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING); }
	}
	/**
	 * The offset should be the start of a line, as the index offsets are; the stream is closed if
	 * positioning fails.
	 */
	static BufferedReader openAt(File f, long offset) throws IOException {
		FileInputStream in = new FileInputStream(f);
		try {
			if(offset > 0) in.getChannel().position(offset);
			return(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8), 65536));
		} catch(IOException e) { in.close(); throw(e); }
	}
	/**
	 * In-memory view of one location folder: the current base with its sparse index, plus adds and
	 * deletes replayed from all writers' logs of that generation. State changes happen under this
	 * object's lock; scan copies what it needs under the lock and then reads the base without it.
	 */
	public class Location {
		public final String key;
		final File dir;
		/**
		 * Zero until a base exists; base files and change logs are named by this number.
		 */
		long generation = 0;
		File base = null;
		String[] idxPath = new String[0];
		long[] idxOffset = new long[0];
		long baseItems = 0;
		/**
		 * Entries added or renamed since the base, by path; scan shows them in place of a base
		 * line with the same path.
		 */
		TreeMap<String, Item> adds = new TreeMap<String, Item>();
		/**
		 * Each deleted path is stored bare and with a trailing slash, hiding that base line and
		 * everything beneath it.
		 */
		TreeSet<String> deletes = new TreeSet<String>();
		/**
		 * Operations applied since open, compared with maxChanges.
		 */
		int changes = 0;
		boolean needsWalk = false;
		OutputStream changesOut = null;
		long changesLen = 0;
		/**
		 * Byte offset read so far in each other writer's log of this generation, so refresh reads
		 * only new lines.
		 */
		HashMap<String, Long> consumed = new HashMap<String, Long>();
		/**
		 * Own changes of the last two minutes, at most 5000, each as time, line, generation and
		 * log end offset; refresh writes them again when a new base missed them.
		 */
		ArrayList<Object[]> recent = new ArrayList<Object[]>();
		long lastRefresh = 0;
		Builder walking = null;
		Properties info = new Properties();
		String lastError = "";
		/**
		 * Set while loading, applying or switching, so nested scan and get calls skip refresh and
		 * do not reopen state that is being changed.
		 */
		boolean quiet = false;
		/**
		 * Newest applied stamp; local stamps go past it, and incoming ones not past it force a
		 * full replay.
		 */
		long lastTime = 0;
		Location(String key, File dir) { this.key = key; this.dir = dir; }
		public File dir() { return(dir); }
		/**
		 * Refreshes first, so a base published by another writer counts.
		 */
		public synchronized boolean ready() {
			refresh(false);
			return(generation > 0 && base != null);
		}
		public synchronized long generation() { return(generation); }
		public synchronized boolean needsWalk() { return(needsWalk); }
		public synchronized boolean wantsCompact() {
			return(generation > 0 && walking == null && changes > maxChanges);
		}
		public synchronized Properties status() {
			Properties p = new Properties();
			p.putAll(info);
			p.put("key", key);
			p.put("generation", "" + generation);
			p.put("items", "" + baseItems);
			p.put("changes", "" + changes);
			p.put("walking", walking == null ? "" : ("" + walking.count));
			p.put("needs_walk", "" + needsWalk);
			p.put("error", lastError);
			return(p);
		}
		public synchronized void error(String s) {
			lastError = s == null ? "" : s;
		}
		/**
		 * Creates location.txt if missing and opens the newest base with its logs; on failure the
		 * location is left without a base.
		 */
		synchronized void load() {
			quiet = true;
			try {
				dir.mkdirs();
				File f = new File(dir, "location.txt");
				if(f.exists()) info = readInfo(f);
				else writeInfo();
				long newest = newestGeneration();
				if(newest > 0) open(newest);
			} catch(Exception e) {
				lastError = "" + e;
				log.log(0, "Search catalog: " + dir + " could not be opened, searches of it are answered by a live walk until its next base is written. " + e);
				log.log(1, e);
				generation = 0;
				base = null;
			} finally { quiet = false; }
		}
		/**
		 * Largest n among files named base.<n>.cat; builder temp files end in .tmp, so a base
		 * counts only once it has been moved into place.
		 */
		long newestGeneration() {
			long newest = 0;
			String[] names = dir.list();
			if(names == null) return(0);
			for(int x = 0; x < names.length; x++) {
				if(!names[x].startsWith("base.") || !names[x].endsWith(".cat")) continue;
				try { newest = Math.max(newest, Long.parseLong(names[x].substring(5, names[x].length()-4))); }
				catch(Exception ignored) {}
			}
			return(newest);
		}
		/**
		 * Always stores the key as url, writes the keys sorted with escaped values to a
		 * writer-specific temp file, then moves it over location.txt.
		 */
		void writeInfo() throws IOException {
			info.put("url", key);
			StringBuilder sb = new StringBuilder();
			TreeSet<String> keys = new TreeSet<String>();
			for(Iterator<Object> i = info.keySet().iterator(); i.hasNext(); ) keys.add("" + i.next());
			for(Iterator<String> k = keys.iterator(); k.hasNext(); ) {
				String name = k.next();
				sb.append(name).append("=").append(esc(info.getProperty(name, ""))).append("\n");
			}
			File tmp = new File(dir, "location.txt." + writer + ".tmp");
			Files.write(tmp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
			replace(tmp, new File(dir, "location.txt"));
		}
		/**
		 * Loads the index, closes this writer's log handle, clears all applied changes, then
		 * replays each changes.<gen>.*.log from its start in stamp order and records how far each
		 * was read.
		 */
		void open(long gen) throws IOException {
			File b = new File(dir, "base." + gen + ".cat");
			loadIndex(b, new File(dir, "base." + gen + ".idx"));
			closeChanges();
			generation = gen;
			base = b;
			adds = new TreeMap<String, Item>();
			deletes = new TreeSet<String>();
			changes = 0;
			consumed = new HashMap<String, Long>();
			lastTime = 0;
			File[] files = dir.listFiles();
			if(files == null) return;
			Arrays.sort(files);
			ArrayList<Object[]> all = new ArrayList<Object[]>();
			for(int x = 0; x < files.length; x++) {
				if(!files[x].getName().startsWith("changes." + gen + ".") || !files[x].getName().endsWith(".log")) continue;
				consumed.put(files[x].getName(), readChanges(files[x], 0, all));
			}
			applyAll(all);
		}
		/**
		 * Uses the .idx file when it parses fully and has an #items line; otherwise items stays -1
		 * and both index and count are rebuilt from the base.
		 */
		void loadIndex(File b, File idx) throws IOException {
			ArrayList<String> paths = new ArrayList<String>();
			ArrayList<Long> offsets = new ArrayList<Long>();
			long items = -1;
			if(idx.exists()) {
				BufferedReader r = openAt(idx, 0);
				try {
					String line;
					while((line = r.readLine()) != null) {
						if(line.startsWith("#items=")) items = Long.parseLong(line.substring(7).trim());
						else {
							int i = line.indexOf('\t');
							if(i > 0) {
								offsets.add(Long.parseLong(line.substring(0, i)));
								paths.add(unesc(line.substring(i+1)));
							}
						}
					}
				} catch(Exception e) { items = -1; }
				finally { r.close(); }
			}
			// no usable index file: rebuild the sparse index from the base itself
			if(items < 0) {
				paths.clear();
				offsets.clear();
				items = 0;
				// Later seeks need exact byte offsets, so the base is read as raw bytes through
				// LineReader.
				FileInputStream in = new FileInputStream(b);
				try {
					LineReader lr = new LineReader(in);
					for(long at = 0; true; ) {
						long start = at;
						byte[] line = lr.next();
						if(line == null) break;
						at = lr.position;
						if(line.length == 0 || line[0] == '#') continue;
						// With indexEvery 256, items 0, 256, 512 and so on get entries; header and
						// blank lines are not counted.
						if(items % indexEvery == 0) {
							offsets.add(start);
							paths.add(pathOf(new String(line, StandardCharsets.UTF_8)));
						}
						items++;
					}
				} finally { in.close(); }
			}
			idxPath = paths.toArray(new String[0]);
			idxOffset = new long[offsets.size()];
			for(int x = 0; x < idxOffset.length; x++) idxOffset[x] = offsets.get(x);
			baseItems = items;
		}
		public void add(Item item) {
			change("+\t" + line(fixed(item)));
		}
		public void delete(String path) {
			change("-\t" + esc(norm(path)));
		}
		public void rename(String from, String to) {
			change(">\t" + esc(norm(from)) + "\t" + esc(norm(to)));
		}
		/**
		 * Applies an operation to the in-memory view, then appends it with a stamp to this
		 * writer's log of the current generation; a failure is logged and the change dropped.
		 */
		synchronized void change(String line) {
			if(closed) return;
			refresh(false);
			// Without a base or a running walk there is nothing to apply to, so the change is
			// dropped.
			if(generation == 0 && walking == null) return;
			boolean was = quiet;
			quiet = true;
			try {
				long now = System.currentTimeMillis();
				// Keeps stamps strictly rising when the clock stalls or steps back: with lastTime
				// 1000 and the clock at 990, the stamp is 1001.
				long time = now > lastTime ? now : lastTime + 1;
				// Applied before writing, so an operation that throws is never logged; field 0
				// here because the stamp is added afterwards.
				applyOp(line.split("\t", -1), 0);
				lastTime = time;
				line = time + "\t" + line;
				appendLine(line);
				// The stored offset is the log end after this line, which refresh compares with
				// the seen offset the next base recorded.
				recent.add(new Object[] {Long.valueOf(now), line, Long.valueOf(generation), Long.valueOf(changesLen)});
				while(recent.size() > 0 && (now - ((Long)recent.get(0)[0]).longValue() > 120000 || recent.size() > 5000)) recent.remove(0);
			} catch(Exception e) {
				lastError = "" + e;
				log.log(0, "Search catalog: a change could not be written in " + dir + ", the next walk finds the item. " + e);
			} finally { quiet = was; }
		}
		/**
		 * Opens this writer's log lazily in append mode and flushes each line so other writers can
		 * read it.
		 */
		void appendLine(String line) throws IOException {
			if(changesOut == null) {
				File f = new File(dir, "changes." + generation + "." + writer + ".log");
				boolean cut = false;
				if(f.exists() && f.length() > 0) {
					RandomAccessFile raf = new RandomAccessFile(f, "r");
					try { raf.seek(f.length()-1); cut = raf.read() != '\n'; }
					finally { raf.close(); }
				}
				changesOut = new FileOutputStream(f, true);
				changesLen = f.length();
				// end a half written last line before appending
				if(cut) {
					changesOut.write('\n');
					changesLen++;
				}
			}
			byte[] b = (line + "\n").getBytes(StandardCharsets.UTF_8);
			changesOut.write(b);
			changesOut.flush();
			changesLen += b.length;
		}
		void closeChanges() {
			try { if(changesOut != null) changesOut.close(); }
			catch(Exception ignored) {}
			changesOut = null;
		}
		/**
		 * Reads complete lines from a byte offset, at most 64 MiB per call, as entries of stamp,
		 * file name, order key and line, and returns the offset after the last complete line.
		 * Lines without a numeric stamp are consumed but skipped.
		 */
		long readChanges(File f, long from, List<Object[]> into) throws IOException {
			long len = f.length();
			if(len <= from) return(from);
			byte[] b = new byte[(int)Math.min(len - from, 64*1024*1024)];
			RandomAccessFile raf = new RandomAccessFile(f, "r");
			try {
				raf.seek(from);
				raf.readFully(b);
			} finally { raf.close(); }
			// only complete lines are read, the rest waits for the next call
			int end = b.length;
			while(end > 0 && b[end-1] != '\n') end--;
			if(end == 0) return(from);
			String[] lines = new String(b, 0, end, StandardCharsets.UTF_8).split("\n");
			for(int x = 0; x < lines.length; x++) {
				int i = lines[x].indexOf('\t');
				if(i <= 0) continue;
				// from+x keeps file order across calls, since each later call starts at least one
				// byte per earlier line further on.
				try { into.add(new Object[] {Long.valueOf(Long.parseLong(lines[x].substring(0, i))), f.getName(), Long.valueOf(from+x), lines[x]}); }
				catch(NumberFormatException ignored) {}
			}
			return(from + end);
		}
		/**
		 * Sorts by stamp, then file name, then order key, so every writer replays the same
		 * sequence; a failing entry is logged and skipped.
		 */
		void applyAll(List<Object[]> all) {
			Collections.sort(all, new Comparator<Object[]>() {
				public int compare(Object[] a, Object[] b) {
					int c = ((Long)a[0]).compareTo((Long)b[0]);
					if(c == 0) c = ((String)a[1]).compareTo((String)b[1]);
					return(c != 0 ? c : ((Long)a[2]).compareTo((Long)b[2]));
				}
			});
			for(int x = 0; x < all.size(); x++) {
				try {
					applyOp(((String)all.get(x)[3]).split("\t", -1), 1);
					lastTime = Math.max(lastTime, ((Long)all.get(x)[0]).longValue());
				} catch(Exception e) { log.log(1, e); }
			}
		}
		/**
		 * f[at] names the operation: '+' with five or six item fields, '-' with one path, '>' with
		 * two; anything else is ignored.
		 */
		void applyOp(String[] f, int at) throws Exception {
			if(f.length <= at) return;
			if(f[at].equals("+")) {
				Item it = parse(f, at+1);
				if(it == null) return;
				adds.put(it.path, it);
				changes++;
			} else if(f[at].equals("-") && f.length == at+2) {
				applyDelete(unesc(f[at+1]));
			} else if(f[at].equals(">") && f.length == at+3) {
				applyRename(unesc(f[at+1]), unesc(f[at+2]));
			}
		}
		/**
		 * Deleting '/a' drops adds '/a', '/a/' and '/a/x' but keeps '/ab': the tail-map walk stops
		 * at the first key outside '/a/'. Deleting the root is ignored.
		 */
		void applyDelete(String path) {
			String bare = strip(norm(path));
			if(bare.equals("/")) return;
			String pre = bare + "/";
			adds.remove(bare);
			for(Iterator<String> i = adds.tailMap(pre, true).keySet().iterator(); i.hasNext(); ) {
				if(!i.next().startsWith(pre)) break;
				i.remove();
			}
			deletes.add(bare);
			deletes.add(pre);
			changes++;
		}
		/**
		 * Collects the entry and everything beneath it, deletes the old path, then adds copies
		 * under the new one; renaming '/a' to '/b' turns '/a/x' into '/b/x'. Root and same-path
		 * renames are ignored.
		 */
		void applyRename(String from, String to) throws Exception {
			final String f = strip(norm(from));
			final String t = strip(norm(to));
			if(f.equals("/") || t.equals("/") || f.equals(t)) return;
			final ArrayList<Item> moved = new ArrayList<Item>();
			Item self = get(f);
			if(self != null) moved.add(self);
			self = get(f + "/");
			if(self != null) moved.add(self);
			final boolean[] complete = new boolean[] {true};
			// The folder entry itself is skipped because get already collected it.
			scan(f + "/", new Visitor() {
				public boolean item(Item it) {
					if(it.path.equals(f + "/")) return(true);
					if(moved.size() > maxRename) {
						complete[0] = false;
						return(false);
					}
					moved.add(it);
					return(true);
				}
			});
			applyDelete(f);
			// too many children to move: keep only the top entries and let the next walk fill in the rest
			if(!complete[0]) needsWalk = true;
			for(int x = 0; x < moved.size(); x++) {
				Item it = moved.get(x);
				// Children are longer than the folder plus its slash, so only the entry and its
				// folder form survive.
				if(!complete[0] && it.path.length() > f.length()+1) continue;
				Item n = new Item(t + it.path.substring(f.length()), it.type, it.size, it.modified, it.keywords);
				n.words = it.words;
				adds.put(n.path, n);
				changes++;
			}
		}
		/**
		 * A newer base on disk reopens the view; otherwise new lines in other writers' logs are
		 * applied. Runs at most once per refreshMs unless forced, and never while quiet or closed.
		 */
		void refresh(boolean now) {
			long time = System.currentTimeMillis();
			if(quiet || closed || !(now || time - lastRefresh >= refreshMs)) return;
			lastRefresh = time;
			quiet = true;
			try {
				long newest = newestGeneration();
				if(newest > generation) {
					// another writer published a newer base: re-append own recent changes it did not see
					ArrayList<Object[]> mine = new ArrayList<Object[]>(recent);
					long before = generation;
					open(newest);
					info = readInfo(new File(dir, "location.txt"));
					long seen = 0;
					try { seen = Long.parseLong(info.getProperty("seen.changes." + before + "." + writer + ".log", "0")); }
					catch(Exception ignored) {}
					boolean again = false;
					// Only when the new base directly follows the old one can seen tell what it
					// contains; own lines past that offset go into the new log, and the view is
					// reopened to apply them.
					for(int x = 0; x < mine.size() && newest == before+1; x++) {
						if(((Long)mine.get(x)[2]).longValue() == before && ((Long)mine.get(x)[3]).longValue() > seen) {
							appendLine((String)mine.get(x)[1]);
							again = true;
						}
					}
					if(again) open(newest);
					return;
				}
				if(generation == 0) return;
				File[] files = dir.listFiles();
				if(files == null) return;
				String own = "changes." + generation + "." + writer + ".log";
				ArrayList<Object[]> fresh = new ArrayList<Object[]>();
				HashMap<String, Long> read = new HashMap<String, Long>();
				for(int x = 0; x < files.length; x++) {
					String name = files[x].getName();
					// Own lines were applied when they were written.
					if(!name.startsWith("changes." + generation + ".") || !name.endsWith(".log") || name.equals(own)) continue;
					Long from = consumed.get(name);
					long at = from == null ? 0 : from.longValue();
					if(files[x].length() > at) read.put(name, readChanges(files[x], at, fresh));
				}
				if(fresh.size() == 0) return;
				long oldest = Long.MAX_VALUE;
				for(int x = 0; x < fresh.size(); x++) oldest = Math.min(oldest, ((Long)fresh.get(x)[0]).longValue());
				// changes older than what was already applied need a full replay in order
				if(oldest > lastTime) {
					// With lastTime 5000, stamps 5001 and 5003 are applied on top; a stamp of 4990
					// makes the whole generation reopen and replay in order.
					consumed.putAll(read);
					applyAll(fresh);
				} else {
					open(generation);
				}
			} catch(Exception e) {
				lastError = "" + e;
				log.log(1, e);
			} finally { quiet = false; }
		}
		/**
		 * Merges base lines with adds and hides deleted base lines for every path starting with
		 * prefix; returns how many items reached the visitor, counting the one that stopped it.
		 */
		public long scan(String prefix, Visitor v) throws Exception {
			TreeMap<String, Item> a = new TreeMap<String, Item>();
			File b;
			String[] ip;
			long[] io;
			TreeSet<String> d;
			// Adds in range and deletes are copied under the lock so the base is read without it;
			// changes made meanwhile are not seen by this scan.
			synchronized(this) {
				refresh(false);
				b = base;
				ip = idxPath;
				io = idxOffset;
				for(Iterator<Map.Entry<String, Item>> i = adds.tailMap(prefix, true).entrySet().iterator(); i.hasNext(); ) {
					Map.Entry<String, Item> e = i.next();
					if(!e.getKey().startsWith(prefix)) break;
					a.put(e.getKey(), e.getValue());
				}
				d = deletes.isEmpty() ? null : new TreeSet<String>(deletes);
			}
			Iterator<Item> ai = a.values().iterator();
			Item an = ai.hasNext() ? ai.next() : null;
			long n = 0;
			if(b != null) {
				long offset = 0;
				// last index entry not after the prefix gives the start offset in the base
				int lo = 0, hi = ip.length-1, found = -1;
				// With index paths '/a', '/k' and '/t', prefix '/m/' starts at '/k'; a prefix
				// before '/a' finds nothing and reads from the top.
				while(lo <= hi) {
					int mid = (lo+hi) >>> 1;
					if(ip[mid].compareTo(prefix) <= 0) {
						found = mid;
						lo = mid+1;
					} else hi = mid-1;
				}
				if(found >= 0) offset = io[found];
				BufferedReader r = openAt(b, offset);
				try {
					String line;
					while((line = r.readLine()) != null) {
						if(line.length() == 0 || line.charAt(0) == '#') continue;
						String p = pathOf(line);
						if(p.compareTo(prefix) < 0) continue;
						// The base is sorted, so the first path outside the range ends it.
						if(!p.startsWith(prefix)) break;
						// Adds that sort before this base line go out first to keep path order.
						for(; an != null && an.path.compareTo(p) < 0; an = ai.hasNext() ? ai.next() : null) {
							n++;
							if(!v.item(an)) return(n);
						}
						// A same-path add wins even over a delete, since applyDelete removed every
						// older add and any remaining add came later.
						if(an != null && an.path.equals(p)) {
							n++;
							if(!v.item(an)) return(n);
							an = ai.hasNext() ? ai.next() : null;
						} else {
							if(hidden(d, p)) continue;
							Item it = parse(line);
							if(it == null) continue;
							n++;
							if(!v.item(it)) return(n);
						}
					}
				} finally { r.close(); }
			}
			// Adds past the end of the base, or all of them when there is no base.
			for(; an != null; an = ai.hasNext() ? ai.next() : null) {
				n++;
				if(!v.item(an)) return(n);
			}
			return(n);
		}
		/**
		 * A path is the smallest string having itself as prefix, so if it exists it is the first
		 * item delivered, and one item is enough.
		 */
		public Item get(final String path) throws Exception {
			final Item[] found = new Item[1];
			scan(path, new Visitor() {
				public boolean item(Item it) {
					if(it.path.equals(path)) found[0] = it;
					return(false);
				}
			});
			return(found[0]);
		}
		/**
		 * Returns null when closed, already walking, or another writer holds a live walk.lock;
		 * otherwise it writes the lock with this writer's name and builds the next generation.
		 */
		public synchronized Builder startWalk() throws IOException {
			if(closed || walking != null) return(null);
			refresh(true);
			File lock = new File(dir, "walk.lock");
			// A lock older than leaseMs is taken over; a live one naming this writer is reused.
			if(lock.exists() && System.currentTimeMillis() - lock.lastModified() < leaseMs) {
				String holder = "";
				try { holder = new String(Files.readAllBytes(lock.toPath()), StandardCharsets.UTF_8).trim(); }
				catch(Exception ignored) {}
				if(!holder.equals(writer)) return(null);
			}
			Files.write(lock.toPath(), writer.getBytes(StandardCharsets.UTF_8));
			walking = new Builder(generation+1);
			// The offsets already applied here are marked so switchOver replays only what this
			// view has not yet applied.
			File[] files = dir.listFiles();
			if(files != null) {
				for(int x = 0; x < files.length; x++) {
					if(files[x].getName().startsWith("changes." + generation + ".") && files[x].getName().endsWith(".log")) {
						Long at = consumed.get(files[x].getName());
						boolean own = files[x].getName().equals("changes." + generation + "." + writer + ".log");
						// Own log is marked at full length because its changes are already in this
						// view, the others at what was consumed; switchOver carries lines past
						// these marks into the new generation.
						walking.marks.put(files[x].getName(), own ? Long.valueOf(files[x].length()) : (at == null ? Long.valueOf(0) : at));
					}
				}
			}
			return(walking);
		}
		/**
		 * Rebuilds the base from the current merged view; false means no walk could start.
		 */
		public boolean compact() throws Exception {
			final Builder b = startWalk();
			if(b == null) return(false);
			try {
				scan("/", new Visitor() {
					public boolean item(Item it) throws Exception { b.add(it); return(true); }
				});
				b.finish();
				return(true);
			} catch(Exception e) {
				b.abort();
				throw(e);
			}
		}
		synchronized void close() {
			closeChanges();
			if(walking != null) walking.abort();
		}
		/**
		 * Collects the items of one walk for generation gen in any order, duplicates allowed; full
		 * runs spill to sorted temp files, and finish merges them with the rest held in memory.
		 */
		public class Builder {
			final long gen;
			final long started = System.currentTimeMillis();
			final HashMap<String, Long> marks = new HashMap<String, Long>();
			ArrayList<Item> run = new ArrayList<Item>();
			ArrayList<File> runs = new ArrayList<File>();
			volatile long count = 0;
			long lastTouch = System.currentTimeMillis();
			boolean done = false;
			Builder(long gen) { this.gen = gen; }
			public long count() { return(count); }
			/**
			 * Every runSize items the run is sorted and written out.
			 */
			public void add(Item item) throws IOException {
				run.add(fixed(item));
				count++;
				if(run.size() >= runSize) flushRun();
				long now = System.currentTimeMillis();
				// keep the walk lease alive
				if(now - lastTouch > 30000) {
					lastTouch = now;
					Files.write(new File(dir, "walk.lock").toPath(), writer.getBytes(StandardCharsets.UTF_8));
				}
			}
			/**
			 * Written as walk.<gen>.<writer>.<n>.tmp, n being the run number.
			 */
			void flushRun() throws IOException {
				Collections.sort(run, BY_PATH);
				File f = new File(dir, "walk." + gen + "." + writer + "." + runs.size() + ".tmp");
				OutputStream out = new BufferedOutputStream(new FileOutputStream(f), 65536);
				try {
					for(int x = 0; x < run.size(); x++) out.write((line(run.get(x)) + "\n").getBytes(StandardCharsets.UTF_8));
				} finally { out.close(); }
				runs.add(f);
				run = new ArrayList<Item>();
			}
			/**
			 * Does nothing after finish or an earlier abort.
			 */
			public void abort() {
				synchronized(Location.this) {
					if(done) return;
					done = true;
					cleanup();
					if(walking == this) walking = null;
				}
			}
			/**
			 * walk.lock is deleted only while it names this writer.
			 */
			void cleanup() {
				for(int x = 0; x < runs.size(); x++) runs.get(x).delete();
				new File(dir, "base." + gen + ".cat." + writer + ".tmp").delete();
				new File(dir, "base." + gen + ".idx." + writer + ".tmp").delete();
				File lock = new File(dir, "walk.lock");
				try { if(lock.exists() && new String(Files.readAllBytes(lock.toPath()), StandardCharsets.UTF_8).trim().equals(writer)) lock.delete(); }
				catch(Exception ignored) {}
			}
			/**
			 * Merges and writes the new base and index outside the location lock, then publishes
			 * them under it. Returns the item count; on failure the walk is aborted and the error
			 * rethrown.
			 */
			public long finish() throws Exception {
				if(done) throw new IOException("This walk was ended already.");
				File catTmp = new File(dir, "base." + gen + ".cat." + writer + ".tmp");
				File idxTmp = new File(dir, "base." + gen + ".idx." + writer + ".tmp");
				long items = 0;
				TreeMap<String, Item> before;
				File oldBase;
				BufferedReader old;
				Item oldIt;
				// Adds and base are only sources of words to carry over.
				synchronized(Location.this) {
					before = new TreeMap<String, Item>(adds);
					oldBase = base;
					old = null;
					oldIt = null;
				}
				try {
					if(oldBase != null && oldBase.exists()) {
						old = openAt(oldBase, 0);
						// Read alongside the merge in the same order; nextItem skips its header.
						oldIt = nextItem(old);
					}
					Collections.sort(run, BY_PATH);
					ArrayList<BufferedReader> readers = new ArrayList<BufferedReader>();
					// merge of the sorted runs; for equal paths the later source wins
					PriorityQueue<Object[]> pq = new PriorityQueue<Object[]>(Math.max(1, runs.size() + 1), new Comparator<Object[]>() {
						public int compare(Object[] a, Object[] b) {
							int c = ((Item)a[0]).path.compareTo(((Item)b[0]).path);
							return(c != 0 ? c : ((Integer)a[1]).compareTo((Integer)b[1]));
						}
					});
					FileOutputStream fout = new FileOutputStream(catTmp);
					OutputStream out = new BufferedOutputStream(fout, 65536);
					StringBuilder idx = new StringBuilder();
					try {
						for(int x = 0; x < runs.size(); x++) {
							readers.add(openAt(runs.get(x), 0));
							Item it = nextItem(readers.get(x));
							if(it != null) pq.add(new Object[] {it, Integer.valueOf(x)});
						}
						int mem = 0;
						// The in-memory rest gets the highest source number, so it wins over every
						// spilled run, and it is fed one item at a time through mem.
						if(run.size() > 0) pq.add(new Object[] {run.get(mem++), Integer.valueOf(runs.size())});
						final byte[] head = (HEADER + "\n").getBytes(StandardCharsets.UTF_8);
						out.write(head);
						long offset = head.length;
						while(!pq.isEmpty()) {
							Object[] cur = pq.poll();
							mem = refill(pq, cur, readers, mem);
							// The queue returns equal paths by rising source number, so cur ends
							// as the latest source's item.
							while(!pq.isEmpty() && ((Item)pq.peek()[0]).path.equals(((Item)cur[0]).path)) {
								cur = pq.poll();
								mem = refill(pq, cur, readers, mem);
							}
							Item it = (Item)cur[0];
							// unchanged files keep the words found before
							if(!it.dir() && (it.words == null || it.words.equals(""))) {
								while(oldIt != null && oldIt.path.compareTo(it.path) < 0) oldIt = nextItem(old);
								// A pending add beats the old base line; words carry over only if
								// size and modified both match, so a file with a new modified time
								// loses them.
								Item prev = before.get(it.path);
								if(prev == null && oldIt != null && oldIt.path.equals(it.path)) prev = oldIt;
								if(prev != null && prev.size == it.size && prev.modified == it.modified && prev.words != null)
									it.words = prev.words;
							}
							final byte[] b = (line(it) + "\n").getBytes(StandardCharsets.UTF_8);
							// Offsets count from the file start, so the first item sits just after
							// the header.
							if(items % indexEvery == 0) idx.append(offset).append("\t").append(esc(it.path)).append("\n");
							out.write(b);
							offset += b.length;
							items++;
						}
						out.flush();
						// Forces the base to disk before it can be moved into place.
						fout.getFD().sync();
					} finally {
						out.close();
						for(int x = 0; x < readers.size(); x++) readers.get(x).close();
						if(old != null) old.close();
					}
					idx.append("#items=").append(items).append("\n");
					Files.write(idxTmp.toPath(), idx.toString().getBytes(StandardCharsets.UTF_8));
				} catch(Exception e) {
					if(old != null) try { old.close(); } catch(IOException ignored) {}
					abort();
					throw(e);
				}
				synchronized(Location.this) {
					// An abort, for instance from close, may have run during the merge; then
					// nothing is published.
					if(done) throw new IOException("This walk was ended already.");
					done = true;
					quiet = true;
					try { switchOver(catTmp, idxTmp, items); }
					finally {
						quiet = false;
						cleanup();
						if(walking == this) walking = null;
					}
				}
				return(items);
			}
			/**
			 * Collects the old generation's log lines past the marks and records each read end as
			 * seen.<log> in location.txt. It then moves index and base into place, opens the new
			 * generation and re-appends the collected lines to this writer's new log. Older files
			 * are deleted afterwards, keeping the previous base.
			 */
			void switchOver(File catTmp, File idxTmp, long items) throws Exception {
				long old = generation;
				ArrayList<Object[]> replay = new ArrayList<Object[]>();
				closeChanges();
				// seen values only describe the generation being replaced.
				for(Iterator<Object> keys = new ArrayList<Object>(info.keySet()).iterator(); keys.hasNext(); ) {
					String name = "" + keys.next();
					if(name.startsWith("seen.")) info.remove(name);
				}
				// changes written while walking are carried over into the new generation
				File[] files = dir.listFiles();
				if(files != null) {
					Arrays.sort(files);
					for(int x = 0; x < files.length; x++) {
						String name = files[x].getName();
						if(!name.startsWith("changes." + old + ".") || !name.endsWith(".log")) continue;
						Long from = marks.get(name);
						info.put("seen." + name, "" + readChanges(files[x], from == null ? 0 : from.longValue(), replay));
					}
				}
				// Index first, because newestGeneration looks only for the .cat file.
				replace(idxTmp, new File(dir, "base." + gen + ".idx"));
				replace(catTmp, new File(dir, "base." + gen + ".cat"));
				open(gen);
				// Lines keep their original stamps and land in this writer's new log, so other
				// writers replay them too.
				for(int x = 0; x < replay.size(); x++) appendLine((String)replay.get(x)[3]);
				applyAll(replay);
				needsWalk = false;
				lastError = "";
				info.put("generation", "" + gen);
				info.put("items", "" + items);
				info.put("built", "" + System.currentTimeMillis());
				info.put("took_ms", "" + (System.currentTimeMillis() - started));
				info.put("writer", writer);
				writeInfo();
				files = dir.listFiles();
				if(files == null) return;
				// walk.lock has two dot parts and is skipped; base.<old> stays, while old change
				// logs, anything older, and this writer's walk temp files go.
				for(int x = 0; x < files.length; x++) {
					String name = files[x].getName();
					String[] part = name.split("\\.");
					if(part.length < 3) continue;
					if(!part[0].equals("base") && !part[0].equals("changes") && !part[0].equals("walk")) continue;
					try {
						long g = Long.parseLong(part[1]);
						if(g < old
								|| part[0].equals("changes") && g < gen
								|| part[0].equals("walk") && g <= gen && name.endsWith(".tmp") && name.indexOf("." + writer + ".") > 0) files[x].delete();
					} catch(Exception ignored) {}
				}
			}
			/**
			 * Puts the next item from the source just taken into the queue: the next parsable line
			 * of its run file, or the next in-memory item.
			 */
			int refill(PriorityQueue<Object[]> pq, Object[] cur, ArrayList<BufferedReader> readers, int mem) throws IOException {
				int source = ((Integer)cur[1]).intValue();
				if(source < readers.size()) {
					Item it = nextItem(readers.get(source));
					if(it != null) pq.add(new Object[] {it, Integer.valueOf(source)});
				} else if(mem < run.size()) {
					pq.add(new Object[] {run.get(mem++), Integer.valueOf(source)});
				}
				return(mem);
			}
			Item nextItem(BufferedReader r) throws IOException {
				String line;
				while((line = r.readLine()) != null) {
					Item it = parse(line);
					if(it != null) return(it);
				}
				return(null);
			}
		}
	}
	/**
	 * Tracks the exact byte position after each line, which the index rebuild needs.
	 */
	static class LineReader {
		final FileInputStream in;
		final byte[] buf = new byte[65536];
		int len = 0, at = 0;
		long position = 0;
		LineReader(FileInputStream in) { this.in = in; }
		/**
		 * Returns the line without its newline, or null at the end; a final line without a newline
		 * is still returned, and carriage returns are kept.
		 */
		byte[] next() throws IOException {
			ByteArrayOutputStream line = null;
			while(true) {
				if(at >= len) {
					len = in.read(buf);
					at = 0;
					if(len <= 0) return(line == null ? null : line.toByteArray());
				}
				int start = at;
				while(at < len && buf[at] != '\n') at++;
				if(line == null) line = new ByteArrayOutputStream(160);
				line.write(buf, start, at-start);
				// After each line, position is the offset where the next line starts.
				position += at-start;
				if(at < len) {
					at++;
					position++;
					return(line.toByteArray());
				}
			}
		}
	}
}
