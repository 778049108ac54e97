package branevik.licensing;

import static org.junit.jupiter.api.Assertions.*;

import branevik.cluster.NodeIdentity;
import branevik.server.ServerStatus;

import net.licensestub.LicenseServiceStub;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The licence service as the server starts it: its store in the config folder, its client at license_url. */
public class ServerLicensingTest {

	@Test
	public void theServersServiceAsksTheServiceAtLicenseUrl(@TempDir Path dir) throws Exception {
		LicenseServiceStub stub = new LicenseServiceStub("127.0.0.1", 0);
		stub.start();
		System.setProperty("crushmft.config", dir.toString() + "/");
		NodeIdentity.reload();
		ServerStatus.server_settings.put("license_url", stub.url());
		LicenseService.instance = null;
		try {
			ServerLicensing.start(ServerStatus.server_settings);
			assertNotNull(LicenseService.instance);
			assertEquals("no_license", ServerLicensing.summary().get("reason"));
			Properties args = new Properties();
			args.put("token", "TOKEN-1");
			Map<String, Object> m = LicenseCommands.result("licenseActivate", args, "(CONNECT)");
			assertEquals("refused", m.get("error"), String.valueOf(m));
			assertEquals(1, stub.calls);
		} finally {
			ServerLicensing.stop();
			LicenseService.instance = null;
			Licensing.publish(Entitlements.unlicensed("no_license", Instant.now()));
			ServerStatus.server_settings.remove("license_url");
			System.clearProperty("crushmft.config");
			NodeIdentity.reload();
			stub.stop();
		}
	}

	/** The service writes its state once on stop: stopped again (as each later server of the process stops it), it writes no more into its folder. */
	@Test
	public void aStoppedServiceWritesNoMore(@TempDir Path dir) throws Exception {
		LicenseServiceStub stub = new LicenseServiceStub("127.0.0.1", 0);
		stub.start();
		System.setProperty("crushmft.config", dir.toString() + "/");
		ServerStatus.server_settings.put("license_url", stub.url());
		LicenseService.instance = null;
		try {
			ServerLicensing.start(ServerStatus.server_settings);
			ServerLicensing.stop();
			java.io.File state = dir.resolve(LicenseStore.FOLDER + LicenseStore.STATE_FILE).toFile();
			assertTrue(state.delete());
			ServerLicensing.stop();
			assertFalse(state.exists());
		} finally {
			LicenseService.instance = null;
			Licensing.publish(Entitlements.unlicensed("no_license", Instant.now()));
			ServerStatus.server_settings.remove("license_url");
			System.clearProperty("crushmft.config");
			stub.stop();
		}
	}
}
