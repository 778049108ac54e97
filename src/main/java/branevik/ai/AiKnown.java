/*
 * Builds a lowercase set of user names for a session by paging the web API's user listing for each
 * server group, then caches the set under the session id for five minutes. rules() attaches that
 * set to the cleaning rules only when their users option is on, and forget() empties the whole
 * cache. Each cache miss also prunes expired entries. The API reads happen outside the lock, so
 * two misses at once for one session both fetch, and the later put wins.
 */
package branevik.ai;

import branevik.api.ApiAuth;
import branevik.api.ApiJson;
import branevik.handlers.SessionCrush;
import branevik.server.ServerStatus;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/** The roster of real user names, read over the web API and cached per session. */
public class AiKnown {
	/** How long the roster is kept. */
	static final long LIFE = 5 * 60 * 1000;
	/**
	 * Checked only before each group and page, so one page of up to 1000 names can push the total
	 * past this.
	 */
	static final int MAX = 20000;
	static final Properties cache = new Properties();

	public static void forget() {
		synchronized (cache) {
			cache.clear();
		}
	}

	/** Rules holding the real users of this server when the option is on. */
	public static AiCleaner.Rules rules(SessionCrush s) {
		AiCleaner.Rules r = AiSettings.cleanRules();
		if (r.users)
			r.knownUsers = users(s);
		return r;
	}

	static Set users(SessionCrush s) {
		String key = s.getId();
		synchronized (cache) {
			Object[] hit = (Object[]) cache.get(key);
			// hit[0] is the time of the put and hit[1] the set.
			if (hit != null && System.currentTimeMillis() - (Long) hit[0] < LIFE)
				return (Set) hit[1];
			for (Iterator i = cache.values().iterator(); i.hasNext();) {
				if (System.currentTimeMillis() - (Long) ((Object[]) i.next())[0] > LIFE)
					i.remove();
			}
		}
		Set names = new HashSet();
		Vector groups = new Vector();
		try {
			Object g = ServerStatus.thisObj.server_settings.get("server_groups");
			if (g instanceof Vector)
				groups = (Vector) g;
		} catch (Exception e) {
		}
		// each user group is listed page by page
		for (int x = 0; x < groups.size() && names.size() < MAX; x++) {
			String cursor = "";
			// At most 20 pages of 1000 names are read per group.
			for (int page = 0; page < 20 && names.size() < MAX; page++) {
				AiHttp h = AiHttp.run(s, "GET", "/WebInterface/api/v1/users/" + ApiAuth.enc(String.valueOf(groups.elementAt(x))) + "?limit=1000" + (cursor.equals("") ? "" : "&cursor=" + ApiAuth.enc(cursor)), null, null, null, "aik" + Long.toString(System.nanoTime(), 36));
				if (h.status != 200)
					break;
				Map m;
				try {
					m = ApiJson.parseObject(h.answer);
				} catch (Exception e) {
					break;
				}
				Object items = m.get("items");
				if (items instanceof List) {
					for (int i = 0; i < ((List) items).size(); i++) {
						Object o = ((List) items).get(i);
						// An item may be a map carrying "username" or a bare name.
						Object n = (o instanceof Map) ? ((Map) o).get("username") : o;
						if (n != null && !String.valueOf(n).trim().equals(""))
							names.add(String.valueOf(n).trim().toLowerCase());
					}
				}
				Object next = m.get("next_cursor");
				// A missing, empty or literal "null" cursor ends this group.
				if (next == null || String.valueOf(next).equals("") || String.valueOf(next).equals("null"))
					break;
				cursor = String.valueOf(next);
			}
		}
		// An empty set left by failed reads is cached too, so the reads are not retried until LIFE
		// passes.
		synchronized (cache) {
			cache.put(key, new Object[] { System.currentTimeMillis(), names });
		}
		return names;
	}
}
