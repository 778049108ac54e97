package branevik.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import branevik.server.ServerStatus;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import net.updatestub.UpdateServerStub;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class UpdaterTest {

	/** The server's check against the update server: a manifest under a root this build does not know is refused, and said */
	@Test
	public void aManifestUnderAnUnknownRootIsRefused(@TempDir File dir) throws Exception {
		UpdateServerStub.make(dir, "CrushMFT", 27, "27.99.0");
		UpdateServerStub stub = new UpdateServerStub(dir, 0);
		try {
			ServerStatus.server_settings.put("update_url", stub.url());
			Updater.periodicCheck("release");
			String said = ServerStatus.siSG("update_check_error_message");
			assertTrue(said.contains("root key try-root, which this program does not know"), said);
			UpdateException e = assertThrows(UpdateException.class, () -> Updater.check("build"));
			assertEquals("root", e.step);
		} finally {
			stub.stop();
			ServerStatus.server_settings.remove("update_url");
		}
	}

	/** The Java check reads the release service's version, with its own build part after Java's, and finds the running Java the newest */
	@Test
	public void theRunningJavaIsTheNewest() throws Exception {
		Runtime.Version v = Runtime.version();
		String semver = v.feature() + "." + v.interim() + "." + v.update() + "+" + v.build().orElse(0) + ".0.LTS";
		byte[] answer = ("[{\"release_name\":\"jdk-" + v + "\",\"binary\":{\"package\":{}},\"version\":{\"semver\":\"" + semver + "\"}}]").getBytes("UTF8");
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			x.sendResponseHeaders(200, answer.length);
			x.getResponseBody().write(answer);
			x.close();
		});
		http.start();
		try {
			ServerStatus.server_settings.put("java_update_url", "http://127.0.0.1:" + http.getAddress().getPort() + "/");
			JavaRuntime.checkAndStage("the test");
			assertEquals("current", JavaRuntime.status().get("state"), "" + JavaRuntime.status());
		} finally {
			http.stop(0);
			ServerStatus.server_settings.remove("java_update_url");
		}
	}
}
