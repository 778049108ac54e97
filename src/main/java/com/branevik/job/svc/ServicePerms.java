package com.branevik.job.svc;

import com.branevik.job.link.CallException;
import com.branevik.job.link.Values;
import com.branevik.rbac.RunAuthority;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Maps a remote service op to the RBAC permission that gates it, and runs the
 * authorization check before the service is called. A perm of "-" means no
 * RBAC bit is checked.
 */
public final class ServicePerms {
	
	private ServicePerms() {}
	
	static final HashMap<String, String> PERM = new HashMap<String, String>();
	
	static {
		String[][] rows = {
			{"host.check", "-"},
			{"settings.get", "-"},
			{"vars.expand_host", "-"},
			{"users.convert", "convertUserManager"},
			{"users.create", "createUser"},
			{"users.share", "doShareJob"},
			{"users.groups", "listUserGroups"},
			{"users.list", "listUsers"},
			{"users.get", "getUserInfo"},
			{"users.vfs_homes", "getUserVFSHomes"},
			{"users.vfs_list", "vfsList"},
			{"users.vfs_item", "vfsItem"},
			{"mail.send", "sendEmail"},
			{"mail.template", "getEmailTemplate"},
			{"alerts.raise", "runPluginMessageAlert"},
			{"alerts.cert_pin", "-"},
			{"report.activity", "-"},
			{"report.transfer", "-"},
			{"report.queue", "-"},
			{"report.run", "runReport"},
			{"transfers.incoming", "-"},
			{"keys.pgp", "getPGPKeystore"},
			{"keys.profile", "getConnectionProfiles"},
			{"keys.token", "-"},
			{"keys.token_set", "updateRefreshToken"},
			{"keys.oidc", "-"},
			{"vars.global", "setGlobalVariable"},
			{"jobs.event", "doEventPlugin"},
			{"jobs.event_put", "doEventPlugin"},
			{"jobs.event_items", "doEventPlugin"},
			{"jobs.linked", "runLinkedJob"},
			{"jobs.cluster_engines", "runLinkedJob"},
			{"jobs.dmz", "runOnDmz"},
			{"jobs.dmz_put", "runOnDmz"},
			{"jobs.dmz2", "runOnDmz"},
			{"jobs.dmz_get", "runOnDmz"},
			{"jobs.dmz_names", "-"},
			{"jobs.plugin", "-"},
			{"jobs.definition", "-"},
			{"jobs.summary", "-"},
			{"agents.run", "runAgent"},
			{"agents.engine", "runAgent"},
			{"agents.started", "checkIfAgentSartedToWorkOnJOb"},
			{"agents.response", "getAgentResponse"},
			{"agents.forget", "removeResponseFromAgent"},
			{"preview.index", "-"},
			{"preview.path", "-"},
			{"preview.make", "previewMake"},
			{"as2.v2", "-"},
			{"as2.v1_sent", "-"},
			{"as4.send", "-"}
		};
		for (String[] r : rows)
			PERM.put(r[0], r[1]);
	}
	
	/** The permission behind "service.op", or null when the service does not
	 * exist. */
	public static String perm(String service, String op) {
		return PERM.get(service + "." + op);
	}
	
	/** Authorize one service call from a run the caller describes.
	 *
	 * @param run_known true when a run with this id exists on this server; a
	 * permission-gated call from an unknown run is denied.
	 * @param authority The run's RunAuthority as plain legacy values, or
	 * empty/null for no authority.
	 * @return The reconstructed RunAuthority, or null when none was given.
	 * @throws CallException not_available / denied. */
	@SuppressWarnings("unchecked")
	public static RunAuthority check(String run, boolean run_known,
			Map authority, String service, String op) throws CallException {
		String perm = perm(service, op);
		if (perm == null)
			throw new CallException("not_available",
					"no service " + service + "." + op);
		RunAuthority ra = (authority == null || authority.isEmpty()) ? null
				: RunAuthority.fromProperties((Properties) Values.legacy(authority));
		if (perm.equals("-"))
			return ra;
		if (!run_known)
			throw new CallException("denied",
					service + "." + op + " names no run this server knows");
		String why = (ra == null) ? null : ra.bridgeRefusal(perm);
		if (why != null)
			throw new CallException("denied", "Access denied (" + ra.label + "): " + why);
		return ra;
	}
}
