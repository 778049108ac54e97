package branevik.server;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Sign-ins that have started but not finished, keyed by their CrushAuth
    cookie, each held for a limited time. */
public class PendingSignins
{
	static final long LIFE = 900000L;

	/** The most sign-ins held at once. */
	static final int MAX = 50000;

	static final Map<String, Long> pending = new ConcurrentHashMap<String, Long>();

	public static void add(String crushAuth)
	{
		if(crushAuth==null || crushAuth.equals(""))
			return;
		long now = System.currentTimeMillis();
		if(pending.size() >= MAX)
		{
			for(Iterator<Map.Entry<String, Long>> it = pending.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<String, Long> e = it.next();
				if(now - e.getValue() > LIFE)
					it.remove();
			}
			if(pending.size() >= MAX)
				return; // Still full: not held
		}
		pending.put(crushAuth, now);
	}

	public static boolean has(String crushAuth)
	{
		if(crushAuth==null)
			return false;
		Long at = pending.get(crushAuth);
		if(at==null)
			return false;
		if(System.currentTimeMillis() - at > LIFE)
		{
			pending.remove(crushAuth);
			return false;
		}
		return true;
	}

	public static void remove(String crushAuth)
	{
		if(crushAuth!=null)
			pending.remove(crushAuth);
	}
}
