/*
 * Starts a fresh license service for each test against the local service in stub. The service has
 * no roots, a node identity in the temporary directory and scheduling off, and it is set as
 * LicenseService.instance. Each test either calls LicenseCommands.result with a command name, its
 * arguments and a caller text, or drives service.tick itself. It then checks the returned map,
 * Licensing's state and the license store. After each test the instance is cleared, unlicensed
 * entitlements are published and the local service is stopped, so no state carries into the next
 * test.
 */
package branevik.licensing;

import static org.junit.jupiter.api.Assertions.*;

import branevik.cluster.NodeIdentity;
import branevik.licensing.core.ActivationRequest;
import branevik.licensing.core.Feature;
import branevik.licensing.core.Json;
import branevik.licensing.core.LicenseFile;
import branevik.licensing.core.NodeInfo;
import branevik.licensing.core.NodeSigner;
import branevik.licensing.core.ServiceClient;

import net.licensestub.LicenseServiceStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The license commands on a license service with no roots (none ship), its client pointed at the
 *  refusing stand-in on this machine. */
public class LicenseCommandsTest {
	@TempDir
	Path dir;
	/**
	 * The local license service on a loopback port; its calls field counts the requests it
	 * received.
	 */
	LicenseServiceStub stub;
	LicenseService service;
	NodeIdentity node;

	@BeforeEach
	void start() throws Exception {
		// Port 0 asks for a free port; stub.url() then gives the address the client uses.
		stub = new LicenseServiceStub("127.0.0.1", 0);
		stub.start();
		// The node identity lives under cluster in the temporary directory. Its id, pin, cert and
		// key are what the status check, the request check and the signer use.
		node = NodeIdentity.open(dir.resolve("cluster").toString() + "/", true);
		LicenseService.Config c = new LicenseService.Config();
		c.store = new LicenseStore(dir.resolve("license").toFile());
		// No roots are given, which is the case the import test checks.
		c.roots = Collections.emptyMap();
		// The signer is a supplier that cannot throw checked exceptions, so a failure from
		// NodeSigner.of is wrapped in IllegalStateException.
		c.signer = () -> {
			try {
				return NodeSigner.of(node.id, node.cert, node.key);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
		c.node = () -> new NodeInfo("27.0", null, false, "Linux", null);
		c.defaultUrls = Collections.singletonList(stub.url());
		c.transport = ServiceClient.http(ServiceClient.defaultClient());
		// schedule is false, and the import test calls service.tick directly.
		c.schedule = false;
		service = new LicenseService(c);
		LicenseService.instance = service;
		service.start();
	}

	@AfterEach
	void stop() {
		// instance and the published entitlements are static, so both are reset for the next test.
		LicenseService.instance = null;
		Licensing.publish(Entitlements.unlicensed("no_license", Instant.now()));
		stub.stop();
	}

	/**
	 * Turns alternating key and value strings into Properties. An odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	static Properties args(String... kv) {
		Properties p = new Properties();
		for (int x = 0; x < kv.length; x += 2) p.put(kv[x], kv[x + 1]);
		return p;
	}

	/** No license: the status says so, and nothing licensed is granted. */
	@Test
	public void statusReportsNoLicense() {
		// The third argument is the caller text, passed as written; the result is a map of plain
		// values.
		Map<String, Object> m = LicenseCommands.result("licenseStatus", args(), "(CONNECT)");
		assertEquals("unlicensed", m.get("state"));
		assertEquals("no_license", m.get("reason"));
		assertEquals(node.id, ((Map<?, ?>) m.get("node")).get("id"));
		assertFalse(Licensing.has(Feature.CLUSTER));
		assertTrue(Licensing.refusal(Feature.CLUSTER).startsWith("This server has no license yet"));
	}

	/** A token goes to the service (the stand-in), and its refusal comes back without the token. */
	@Test
	public void activateReportsTheServicesRefusal() {
		// The token is sent and refused with HTTP 403. The test then checks that the whole map,
		// written as JSON, holds no trace of the token.
		Map<String, Object> m = LicenseCommands.result("licenseActivate", args("token", "TOKEN-7f3a9", "seat", "production"), "(CONNECT)");
		assertEquals("refused", m.get("error"), Json.write(m));
		assertEquals(403, m.get("http_status"));
		assertTrue(String.valueOf(m.get("message")).contains("refuses every call (POST activate)"), Json.write(m));
		assertFalse(Json.write(m).contains("TOKEN-7f3a9"));
		// Exactly one call reached the stub, and no license was stored or published.
		assertEquals(1, stub.calls);
		assertEquals("unlicensed", Licensing.state().id());
		assertNull(service.store.license());
	}

	/** The offline request is this node's, signed over its text. */
	@Test
	public void requestIsSignedByThisNode() throws Exception {
		Map<String, Object> m = LicenseCommands.result("licenseRequest", args("seat", "test"), "(CONNECT)");
		// The request text sits under request; parse turns it back into fields plus a signature,
		// which signatureValid checks.
		ActivationRequest r = ActivationRequest.parse(String.valueOf(m.get("request")));
		assertTrue(r.signatureValid());
		assertEquals(node.pin, r.pin);
		assertEquals("test", r.seat);
	}

	/** A license file in license/import/ that no shipped root signed is refused and marked so; an upload under a
	 *  development root is refused by a released build. */
	@Test
	public void importedFilesAreRefused() throws Exception {
		// The file goes into the store's import folder, which is created if missing.
		File in = new File(service.store.importDir(), "license.txt");
		in.getParentFile().mkdirs();
		Files.write(in.toPath(), file("crushmft-root-1").getBytes(StandardCharsets.UTF_8));
		// One tick reads the import folder. Afterwards the file is gone, a copy named with
		// .refused exists, and the state stays unlicensed.
		service.tick();
		assertFalse(in.exists());
		assertTrue(new File(in.getPath() + ".refused").exists());
		assertEquals("unlicensed", Licensing.state().id());

		// The same envelope, sent as an upload under a root named dev-root-1, is refused with
		// dev_root, and no license is stored.
		Map<String, Object> m = LicenseCommands.result("licenseImport", args("file", file("dev-root-1")), "(CONNECT)");
		assertEquals("dev_root", m.get("error"));
		assertNull(service.store.license());
	}

	/** An envelope whose signatures no key made. */
	static String file(String root) {
		// The payload is base64url without padding of a minimal license JSON with kind, license id
		// and serial.
		String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
			"{\"kind\":\"license\",\"license_id\":\"L-1\",\"serial\":1}".getBytes(StandardCharsets.UTF_8));
		// Only the root name differs between calls; the envelope carries the format, the payload,
		// a signature and a key block naming that root.
		String env = "{\"format\":\"crushmft-license/1\",\"payload\":\"" + payload + "\",\"sig\":\"AAAA\",\"key\":{\"key\":\"k1\","
			+ "\"key_public\":\"AAAA\",\"key_valid\":\"2026-01-01/2030-12-31\",\"key_purpose\":\"license\",\"root\":\"" + root + "\",\"root_sig\":\"AAAA\"}}";
		// armour wraps the envelope bytes under LicenseFile.LABEL, giving the text form that is
		// written to the import file or sent as the upload.
		return LicenseFile.armour(LicenseFile.LABEL, env.getBytes(StandardCharsets.UTF_8));
	}
}
