/*
 * Builds a release site with UpdateServerStub and packs its manifest and the first listed file
 * into an offline zip. It then calls Sign.unzipBundle twice. With a check that verifies the
 * manifest against UpdateKeys.roots(), the call throws UpdateException at step "root" and leaves
 * tmp empty. With a check that accepts anything, the same zip unpacks and reports version 27.99.0,
 * which shows the refusal came from the check alone.
 */
package branevik.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.updatestub.UpdateServerStub;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SignTest {

	/** An offline bundle is not unpacked while its manifest does not verify: a root this build does not know signed it */
	@Test
	public void aBundleUnderAnUnknownRootUnpacksNothing(@TempDir File dir) throws Exception {
		File site = new File(dir, "site"), tmp = new File(dir, "tmp");
		site.mkdirs();
		tmp.mkdirs();
		// The test relies on the stub signing its manifest under a root that UpdateKeys.roots()
		// does not hold.
		UpdateServerStub.make(site, "CrushMFT", 27, "27.99.0");
		byte[] manifest = Files.readAllBytes(new File(site, "latest-release.txt").toPath());
		Manifest m = Manifest.parse(manifest);
		File zip = new File(dir, "CrushMFT27.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			// Entries sit under one top folder: release.txt holds the manifest, and the file sits
			// at its manifest path with bytes read from objects/<sha256>.
			z.putNextEntry(new ZipEntry("CrushMFT27/release.txt"));
			z.write(manifest);
			z.putNextEntry(new ZipEntry("CrushMFT27/" + m.files.get(0).path));
			z.write(Files.readAllBytes(new File(site, "objects/" + m.files.get(0).sha256).toPath()));
		}
		UpdateException e = assertThrows(UpdateException.class, () -> Sign.unzipBundle(zip, tmp, found -> new VersionStore(dir).checkManifest(found, UpdateKeys.roots())));
		assertEquals("root", e.step);
		// An empty tmp shows that nothing was written before the manifest check failed.
		assertEquals(0, tmp.list().length);
		// A check that throws nothing lets the same zip unpack, and the version comes from its
		// manifest.
		assertEquals("27.99.0", Sign.unzipBundle(zip, tmp, found -> { }).version());
		assertTrue(new File(tmp, m.files.get(0).path).isFile());
	}
}
