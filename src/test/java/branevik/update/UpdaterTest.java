/*
 * Serves a stub release site over HTTP and points update_url at it. Updater.periodicCheck records
 * a refused manifest in update_check_error_message rather than throwing, while Updater.check
 * throws UpdateException at step "root". The finally block stops the stub and removes update_url,
 * so later tests see the settings without it.
 */
package branevik.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import branevik.server.ServerStatus;

import java.io.File;

import net.updatestub.UpdateServerStub;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class UpdaterTest {

	/** The server's check against the update server: a manifest under a root this build does not know is refused, and said */
	@Test
	public void aManifestUnderAnUnknownRootIsRefused(@TempDir File dir) throws Exception {
		UpdateServerStub.make(dir, "CrushMFT", 27, "27.99.0");
		// Port 0 lets the stub take a free port, which stub.url() then reports.
		UpdateServerStub stub = new UpdateServerStub(dir, 0);
		try {
			ServerStatus.server_settings.put("update_url", stub.url());
			Updater.periodicCheck("release");
			String said = ServerStatus.siSG("update_check_error_message");
			// The message names the manifest's root key, try-root, as unknown to the program.
			assertTrue(said.contains("root key try-root, which this program does not know"), said);
			UpdateException e = assertThrows(UpdateException.class, () -> Updater.check("build"));
			assertEquals("root", e.step);
		} finally {
			stub.stop();
			ServerStatus.server_settings.remove("update_url");
		}
	}
}
