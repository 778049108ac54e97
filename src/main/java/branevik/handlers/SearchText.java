package branevik.handlers;

import com.branevik.client.GenericClient;
import com.branevik.client.VRL;
import com.branevik.content.ContentText;
import com.branevik.content.Words;

import branevik.server.ServerStatus;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The words of the files' contents in the search catalog (search_file_contents_also): a file is read
 * by ContentText, its visible text made a word bag (Words) and the item written again with it.
 * One worker reads the queued files in turn; a location's items wait for it until the walk hands
 * the location in (pending), and go straight to it after. Remote files are read only with
 * search_file_contents_remote.
 */
public class SearchText {
	/** base + "\n" + path to {url, size, modified, when it was queued}, oldest first. */
	static final LinkedHashMap<String, Object[]> queue = new LinkedHashMap<String, Object[]>();
	/** The catalog location of each base, as the last walk handed it in. */
	static final Map<String, SearchCatalog.Location> locations = new HashMap<String, SearchCatalog.Location>();
	static Thread worker = null;
	static final int MAX_QUEUE = 200000;

	public static boolean enabled() {
		return ServerStatus.BG("search_file_contents_also");
	}

	public static boolean remoteAllowed() {
		return ServerStatus.BG("search_file_contents_remote");
	}

	static long maxBytes() {
		try {
			return Long.parseLong(ServerStatus.SG("search_file_contents_max_mb").trim()) * 1024L * 1024L;
		} catch (Exception e) {
			return 20L * 1024 * 1024;
		}
	}

	/** A file of a location whose words are to be read. */
	public static void queue(String base, String path, String url, long size, long modified) {
		if (!enabled() || url == null || size > maxBytes())
			return;
		synchronized (queue) {
			if (queue.size() < MAX_QUEUE)
				queue.put(base + "\n" + path, new Object[] { url, size, modified, System.currentTimeMillis() });
		}
		start();
	}

	/** A walk ended: its location takes the words read for it, its local files without words are queued, and its remote files when that is allowed. */
	public static void pending(SearchCatalog.Location l, Map<String, String> remote) {
		synchronized (locations) {
			locations.put(l.key, l);
		}
		// the local files the walk found that have no words yet are read now
		if (enabled() && l.key.startsWith("file:/"))
			try {
				l.scan("/", it -> {
					if (!it.dir() && (it.words == null || it.words.equals("")))
						queue(l.key, it.path, "file:" + l.key.substring(6) + it.path.substring(1), it.size, it.modified);
					return true;
				});
			} catch (Exception e) {
				Log.log("SEARCH", 1, e);
			}
		if (!enabled() || !remoteAllowed())
			return;
		for (Map.Entry<String, String> e : remote.entrySet())
			if (e.getKey().startsWith(l.key + "\n"))
				synchronized (queue) {
					if (queue.size() < MAX_QUEUE)
						queue.put(e.getKey(), new Object[] { e.getValue(), -1L, -1L, System.currentTimeMillis() });
				}
		start();
	}

	static void start() {
		synchronized (queue) {
			if (worker != null || queue.isEmpty())
				return;
			worker = new Thread(SearchText::work, "SearchText");
			worker.setDaemon(true);
			worker.start();
		}
	}

	static void work() {
		while (true) {
			Map.Entry<String, Object[]> next;
			synchronized (queue) {
				if (queue.isEmpty()) {
					worker = null;
					return;
				}
				next = queue.entrySet().iterator().next();
				queue.remove(next.getKey());
			}
			String base = next.getKey().substring(0, next.getKey().indexOf('\n'));
			String path = next.getKey().substring(base.length() + 1);
			SearchCatalog.Location l;
			synchronized (locations) {
				l = locations.get(base);
			}
			if (l == null) {
				// its walk has not handed the location in yet: the file waits at the end of the
				// queue, for ten minutes at most
				if (System.currentTimeMillis() - (Long) next.getValue()[3] < 600000L)
					synchronized (queue) {
						queue.putIfAbsent(next.getKey(), next.getValue());
					}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				continue;
			}
			try {
				SearchCatalog.Item it = l.get(path);
				if (it == null || it.dir())
					continue;
				String words = Words.of(text(String.valueOf(next.getValue()[0]), it.name()), Words.MAX_WORDS);
				if (words.isEmpty())
					continue;
				it.words = words;
				l.add(it);
			} catch (Throwable t) {
				Log.log("SEARCH", 1, "Search: the contents of " + path + " could not be read: " + t);
			}
		}
	}

	/** The visible text of a file by its url: a local file directly, another through its client. */
	static String text(String url, String name) throws Exception {
		ContentText.Limits lim = new ContentText.Limits(maxBytes(), 1 << 18, 2);
		VRL vrl = new VRL(url);
		if (vrl.getProtocol().equalsIgnoreCase("file"))
			return ContentText.read(new File(vrl.getPath()).toPath(), name, lim).text();
		GenericClient c = com.branevik.client.Common.getClient(url, "SEARCH:", null);
		try {
			c.login(vrl.getUsername(), vrl.getPassword(), null);
			try (InputStream in = c.download(vrl.getPath(), 0, -1, true)) {
				return ContentText.read(in.readNBytes((int) Math.min(maxBytes(), Integer.MAX_VALUE - 16)), name, lim).text();
			}
		} finally {
			c.logout();
		}
	}
}
