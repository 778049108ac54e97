package branevik.handlers;

import branevik.cluster.ClusterStore;
import branevik.cluster.NodeIdentity;
import branevik.server.ServerStatus;

/**
 * The server's side of the journals the servers of a cluster share in one folder (SyncJournal,
 * the search catalog): the name this server writes under, and whether others write beside it.
 */
public class SyncTools {

	/** This server's node id in its cluster, else its host name. */
	public static String journalWriter() {
		try {
			NodeIdentity me = NodeIdentity.existing();
			if (me != null && ClusterStore.own().exists())
				return me.id;
		} catch (Throwable t) {
			Log.log("SERVER", 2, t);
		}
		return ServerStatus.siSG("hostname").equals("") ? "localhost" : ServerStatus.siSG("hostname");
	}

	/** Whether this server is a member of a cluster. */
	public static boolean clustered() {
		try {
			return NodeIdentity.existing() != null && ClusterStore.own().exists();
		} catch (Throwable t) {
			return false;
		}
	}
}
