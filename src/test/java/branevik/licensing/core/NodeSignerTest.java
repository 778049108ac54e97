package branevik.licensing.core;

import static org.junit.jupiter.api.Assertions.*;

import branevik.cluster.NodeIdentity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NodeSignerTest {

	/** The node the license service knows is the cluster's node: same id and pin, and its signatures verify
	 *  under the certificate it sends. */
	@Test
	public void agreesWithTheNodeIdentity(@TempDir Path dir) throws Exception {
		NodeIdentity n = NodeIdentity.open(dir.toString() + "/", true);
		NodeSigner s = NodeSigner.of(n.id, n.cert, n.key);
		assertEquals(n.pin, s.pin());
		assertEquals(n.pin, NodeSigner.pin(NodeSigner.certificate(s.certificatePem())));
		byte[] data = "GET\n/license-api/v1/time".getBytes(StandardCharsets.UTF_8);
		assertTrue(NodeSigner.verify(n.cert, data, s.sign(data)));
		assertFalse(NodeSigner.verify(n.cert, "other".getBytes(StandardCharsets.UTF_8), s.sign(data)));

		// the offline request carries the certificate and is signed over its exact text
		String text = ActivationRequest.make(s, License.CRUSHMFT, "production",
			new NodeInfo("27.0", null, false, "Linux", null), Instant.parse("2026-05-01T10:00:00Z"));
		ActivationRequest r = ActivationRequest.parse(text);
		assertTrue(r.signatureValid());
		assertEquals(n.id, r.nodeId);
		assertEquals(n.pin, r.pin);
		String forged = new String(LicenseFile.unarmour(ActivationRequest.LABEL, text), StandardCharsets.UTF_8).replace("production", "test");
		assertFalse(ActivationRequest.parse(LicenseFile.armour(ActivationRequest.LABEL, forged.getBytes(StandardCharsets.UTF_8))).signatureValid());
	}
}
