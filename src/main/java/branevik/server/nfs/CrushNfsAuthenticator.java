package branevik.server.nfs;

import com.branevik.utils.kerberos.PrincipalMap;

import branevik.handlers.Log;

import java.io.IOException;
import java.nio.file.AccessDeniedException;

import net.velledex.rpc.auth.RpcPrincipal;
import net.velledex.server.vfs.NfsAuthenticator;
import net.velledex.server.vfs.NfsFileSystem;

/**
 * Turns a Kerberos principal into a session.
 */
public class CrushNfsAuthenticator implements NfsAuthenticator {
	private NfsPortBridge bridge = null;
	/**
	 * One empty root is shared by every admitted machine principal.
	 */
	private NfsEmptyRoot empty_root = new NfsEmptyRoot();

	public CrushNfsAuthenticator(NfsPortBridge bridge) {
		this.bridge = bridge;
	}

	@Override
	public NfsFileSystem authenticate(RpcPrincipal caller) throws IOException {
		// Nothing verified: refuse.
		if(caller == null || !caller.isAuthenticated()) {
			return null;
		}

		String principal = caller.gssName();
		String ip = caller.peerAddress();
		if(ip == null) {
			ip = "";
		}
		int at = principal.lastIndexOf('@');
		if(at <= 0 || at == principal.length() - 1) {
			return refuse(principal, ip, "the name carries no realm");
		}
		String name = principal.substring(0, at);

		if(isMachine(name)) {
			// A machine principal is not an account. Refused, unless the
			// port allows it, in which case the host gets an empty read only
			// root.
			if(!bridge.allow_machine_principals) {
				return refuse(principal, ip, "it is a machine principal and this port has nfs_allow_machine_principals=false");
			}
			// Only the realm is checked, by mapping "host@" plus the caller's realm.
			PrincipalMap.Result realm = bridge.principals.map("host" + principal.substring(at));
			if(!realm.accepted()) {
				return refuse(principal, ip, "it is a machine principal from a realm that is not permitted. " + realm.refusal());
			}
			note(principal, "NFS: the machine principal " + principal + " at " + ip + " may mount " + bridge.key
					+ ". It is not an account: it sees an empty read-only root, and each of its users is asked about separately.");
			return empty_root;
		}

		PrincipalMap.Result who = bridge.principals.map(principal);
		if(!who.accepted()) {
			return refuse(principal, ip, who.refusal());
		}

		// Once acquired, the login must be released on every failure path. On success it is handed
		// to the file system.
		NfsUserSession login = NfsUserSession.acquire(bridge, who.username(), principal, ip);
		try {
			login.session();
			return new CrushNfsFileSystem(login);
		} catch(AccessDeniedException denied) {
			// The account was denied: the file system is never built.
			login.release();
			return null;
		} catch(IOException e) {
			// Session build failed: pass the error on.
			login.release();
			throw e;
		} catch(RuntimeException e) {
			login.release();
			throw e;
		}
	}

	@Override
	public boolean isCacheable() {
		return true;
	}

	/**
	 * A name with a service part or ending in $ is a machine principal.
	 */
	static boolean isMachine(String name) {
		// For example, "nfs/server" or "WS01$".
		return name.indexOf('/') >= 0 || name.endsWith("$");
	}

	private NfsFileSystem refuse(String principal, String ip, String why) {
		note(principal, "NFS: " + principal + " at " + ip + " is refused on " + bridge.key + ": " + why);
		return null;
	}

	private void note(String principal, String message) {
		// Logged at most once a minute per port and principal.
		try {
			// The key is per port and principal, so repeated mounts do not flood the log.
			NfsPortBridge.logOncePerMinute("principal:" + bridge.key + ":" + principal, message);
		} catch(Exception e) {
			Log.log("NFS_SERVER", 1, e);
		}
	}

	@Override
	public String toString() {
		return "CrushNfsAuthenticator[" + bridge.key + "]";
	}
}
