package branevik.tls.acme;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * The authorities' own limits, kept here so that a server does not run into them: at most 5
 * certificates for the same set of names in 7 days, and at most 5 failed proofs of one name in an
 * hour.
 */
public class AcmeLimits {
	static final long HOUR = 3600000L, WEEK = 7 * 24 * HOUR;
	static final Vector<Object[]> issued = new Vector<Object[]>(); // {time, sorted names}
	static final Vector<Object[]> failed = new Vector<Object[]>(); // {time, name}

	static String set(String[] names) {
		String[] n = names.clone();
		Arrays.sort(n);
		return String.join(",", n);
	}

	static String when(long t) {
		return new SimpleDateFormat("d MMM yyyy HH:mm", Locale.ENGLISH).format(new Date(t));
	}

	/** Null when an order may go to the real service now, else why not and until when. */
	public static synchronized String check(Properties c, String[] names) {
		long now = System.currentTimeMillis();
		String s = set(names);
		Vector<Long> same = new Vector<Long>();
		for (int x = issued.size() - 1; x >= 0; x--) {
			Object[] i = issued.elementAt(x);
			if (now - (Long) i[0] > WEEK)
				issued.removeElementAt(x);
			else if (i[1].equals(s))
				same.addElement((Long) i[0]);
		}
		if (same.size() >= 5)
			return "5 certificates for exactly these names were issued in the last 7 days: the authority issues the next one after " + when(java.util.Collections.min(same) + WEEK) + ".";
		for (int n = 0; n < names.length; n++) {
			Vector<Long> f = new Vector<Long>();
			for (int x = failed.size() - 1; x >= 0; x--) {
				Object[] i = failed.elementAt(x);
				if (now - (Long) i[0] > HOUR)
					failed.removeElementAt(x);
				else if (i[1].equals(names[n]))
					f.addElement((Long) i[0]);
			}
			if (f.size() >= 5)
				return names[n] + " failed its proof 5 times in the last hour: the authority takes it again after " + when(java.util.Collections.min(f) + HOUR) + ".";
		}
		return null;
	}

	public static synchronized void issued(Properties c, String[] names) {
		issued.addElement(new Object[] {System.currentTimeMillis(), set(names)});
	}

	public static synchronized void failed(String name) {
		failed.addElement(new Object[] {System.currentTimeMillis(), name});
	}
}
