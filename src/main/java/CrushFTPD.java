import branevik.gui.PanelAdminPort;
import branevik.handlers.ShutdownHandler;
import branevik.server.ServerStatus;

/**
 * Starts the server in this process and returns: BraneVik -d, and a migration's rehearsal, which
 * makes it by name. The JVM's end shuts the server down (ShutdownHandler); the control panel reaches it on
 * its admin port (PanelAdminPort).
 */
public class CrushFTPD {

	public CrushFTPD() {
		new ServerStatus(false, null);
		if (ShutdownHandler.instance == null)
			new ShutdownHandler();
		PanelAdminPort.start();
	}
}
