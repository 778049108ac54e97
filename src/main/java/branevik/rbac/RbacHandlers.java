package branevik.rbac;

import com.branevik.rbac.Catalog;
import com.branevik.rbac.Decision;
import com.branevik.rbac.Target;

import branevik.handlers.SessionCrush;

import java.util.Hashtable;
import java.util.Properties;

/**
 * How to check one command, by command name, case-insensitively.
 * <p>
 * Registration lives in RbacHandlerSet.
 */
public class RbacHandlers {

	
	public static abstract class Handler {
		
		/** True when the command does no more than read. */
		public boolean readOnly = false;
		
		public abstract void check(Principal p, SessionCrush s, Properties request, Catalog.Command row, RbacGate.Result r) throws Exception;
	}

	/**
	 * Keys are stored lower-cased, which makes lookups case-insensitive.
	 */
	static final Hashtable handlers = new Hashtable();

	/**
	 * This returns null when no handler is registered for the command.
	 */
	public static Handler get(String key) {
		return (Handler) handlers.get(key.toLowerCase());
	}

	static void register(String key, Handler h) {
		handlers.put(key.toLowerCase(), h);
	}

	/**
	 * For the commands with no object to check against - the permissions come from the
	 * catalog row, and the caller needs every one of them.
	 */
	static Handler unscoped(final String flag, boolean readOnly) {
		// With no permissions on the row, the check passes and only the site is set.
		Handler h = new Handler() {
			@Override
			public void check(Principal p, SessionCrush s, Properties request, Catalog.Command row, RbacGate.Result r) {
				for (int x = 0; x < row.permissions.length; x++) {
					Decision d = Authz.can(p, row.permissions[x], Target.none());
					if (!d.allowed) {
						// Refusal is reported in the result, not thrown, unlike the handlers in
						// RbacHandlerSet.
						deny(r, d.reason);
						return;
					}
				}
				r.site = "(" + flag + ")";
			}
		};
		h.readOnly = readOnly;
		return h;
	}

	static void deny(RbacGate.Result r, String reason) {
		r.refused = true;
		r.reason = reason;
	}

	static {
		// The table is filled the first time this class is used. If the catalog has an error, the
		// legacy rows are skipped but the explicit handlers are still registered.
		RbacHandlerSet.registerAll();
	}
}
