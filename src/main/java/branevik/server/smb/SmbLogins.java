package branevik.server.smb;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

/**
 * The logins open on an SMB connection, keyed by domain and name, together
 * with recently refused login attempts.  The primary login ends only with the
 * connection; secondary logins end when they have not been seen for the grace
 * period.
 */
final class SmbLogins {

	/**
	 * Used both for sweeping secondary logins and for how long a refusal is remembered.
	 */
	static final long GRACE_MS = 10000;

	static final long RETRY_MS = 10000;

	/**
	 * One login and the session and shares it opened.
	 */
	static final class Login {
		final String key;
		final String domain;
		final String name;

		// The primary login is never ended by a sweep.
		final boolean primary;

		final boolean kerberos;

		final boolean directory;

		final Object session;
		final Object shares;

		long last_seen = 0;

		boolean ended = false;

		Login(String domain, String name, boolean primary, boolean kerberos,
				boolean directory, Object session, Object shares, long now) {
			this.domain = (domain == null ? "" : domain);
			this.name = (name == null ? "" : name);
			this.key = key(this.domain, this.name);
			this.primary = primary;
			this.kerberos = kerberos;
			this.directory = directory;
			this.session = session;
			this.shares = shares;
			this.last_seen = now;
		}

		@Override
		public String toString() {
			return ("SmbLogin[" + key + (primary ? " primary" : "") + (kerberos ? " kerberos" : "") + (directory ? " directory" : "") + "]");
		}
	}

	private final Hashtable logins = new Hashtable();
	private final Hashtable refusals = new Hashtable();

	static String key(String domain, String name) {
		// Locale.ROOT keeps keys the same whatever the default locale, for example with Turkish
		// dotted and dotless i.
		String d = (domain == null ? "" : domain).toLowerCase(Locale.ROOT);
		// The domain length prefix keeps keys distinct when names hold backslashes. Domain "a\b"
		// with name "c" gives "3:a\b\c", while domain "a" with name "b\c" gives "1:a\b\c".
		return (d.length() + ":" + d + "\\" + (name == null ? "" : name).toLowerCase(Locale.ROOT));
	}

	Login find(String domain, String name) {
		synchronized (logins) {
			return ((Login) logins.get(key(domain, name)));
		}
	}

	/**
	 * Returns the login already open for this account, if any, and marks it
	 * as seen now.
	 */
	Login reuse(String domain, String name, long now) {
		synchronized (logins) {
			// find takes the same lock again, which Java monitors allow.
			Login l = find(domain, name);
			if (l != null) {
				l.last_seen = now;
			}
			return (l);
		}
	}

	/**
	 * Was a login for this account refused within the grace period?  An
	 * expired refusal is forgotten.
	 */
	boolean recentlyRefused(String domain, String name, long now) {
		// Refusals are guarded by the logins lock too, so add can clear both in one step.
		synchronized (logins) {
			Long at = (Long) refusals.get(key(domain, name));
			if (at == null) {
				return (false);
			}
			// A refusal exactly GRACE_MS old has already expired.
			if (now - at < GRACE_MS) {
				return (true);
			}
			refusals.remove(key(domain, name));
			return (false);
		}
	}

	void refused(String domain, String name, long now) {
		synchronized (logins) {
			refusals.put(key(domain, name), now);
		}
	}

	void add(Login l) {
		synchronized (logins) {
			// A second login with the same key replaces the first in the table.
			logins.put(l.key, l);
			// A successful login forgets any earlier refusal for that account.
			refusals.remove(l.key);
		}
	}

	Vector secondaries() {
		Vector v = new Vector();
		synchronized (logins) {
			for (Enumeration e = logins.elements(); e.hasMoreElements();) {
				Login l = (Login) e.nextElement();
				if (!l.primary) {
					v.addElement(l);
				}
			}
		}
		// The result is a copy, so callers can walk it without the lock.
		return (v);
	}

	int size() {
		synchronized (logins) {
			return (logins.size());
		}
	}

	/**
	 * Marks the secondary logins whose keys are in live as seen now, and
	 * removes and returns those not seen for longer than the grace period.
	 */
	Vector sweep(Set live, long now) {
		Vector ending = new Vector();
		synchronized (logins) {
			for (Enumeration e = logins.elements(); e.hasMoreElements();) {
				Login l = (Login) e.nextElement();
				if (l.primary) {
					continue; // only the close ends this one
				}
				if (live.contains(l.key)) {
					l.last_seen = now;
					continue;
				}
				// Strictly greater, so a login exactly GRACE_MS unseen survives this sweep.
				if (now - l.last_seen > GRACE_MS) {
					ending.addElement(l);
				}
			}
			// Removed after the enumeration ends, not while walking the table.
			for (int x = 0; x < ending.size(); x++) {
				Login l = (Login) ending.elementAt(x);
				logins.remove(l.key);
				l.ended = true;
			}
		}
		return (ending);
	}

	/**
	 * Ends and returns every remaining login, primary included, and forgets
	 * all refusals.
	 */
	Vector endAll() {
		Vector v = new Vector();
		synchronized (logins) {
			for (Enumeration e = logins.elements(); e.hasMoreElements();) {
				Login l = (Login) e.nextElement();
				l.ended = true;
				v.addElement(l);
			}
			logins.clear();
			refusals.clear();
		}
		return (v);
	}
}
