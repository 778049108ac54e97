import branevik.server.ServerStatus;

/**
 * Starts the server in this process and returns: BraneVik -d, and a migration's rehearsal, which
 * makes it by name.
 */
public class CrushFTPD {

	public CrushFTPD() {
		new ServerStatus(false, null);
	}
}
