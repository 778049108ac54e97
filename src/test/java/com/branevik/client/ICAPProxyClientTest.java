package com.branevik.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.branevik.client.scan.ScanRejectedException;

import net.icapstub.IcapScanStub;

/** Uploads through a client with ICAP scanning on, against the ICAP stand-in (stubs/) on 127.0.0.1. */
public class ICAPProxyClientTest {
	@TempDir
	Path tmp;
	IcapScanStub icap;

	GenericClient client() throws Exception {
		icap = new IcapScanStub("127.0.0.1", 0);
		icap.start();
		GenericClient c = Common.getClient("file:///", "test", new Vector());
		c.setConfig("icap_scanning", "true");
		c.setConfig("icap_url", "icap://127.0.0.1:" + icap.getPort() + "/avscan");
		c.login("", "", "");
		return c;
	}

	@AfterEach
	void stop() {
		if (icap != null)
			icap.stop();
	}

	@Test
	public void aCopyWithTheTestSignatureIsBlocked() throws Exception {
		GenericClient c = client();
		File src = tmp.resolve("src").toFile();
		src.mkdirs();
		Files.write(new File(src, "clean.txt").toPath(), "nothing to see".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(src, "eicar.com").toPath(), IcapScanStub.EICAR.getBytes(StandardCharsets.US_ASCII));
		GenericClient local = Common.getClient("file:///", "test", new Vector());
		File dest = tmp.resolve("dest").toFile();
		ScanRejectedException e = assertThrows(ScanRejectedException.class, () -> FileCopyTest.copyTree(local, CopyRoundTrip.path(src), c, CopyRoundTrip.path(dest)));
		assertEquals("infected", e.verdict.kind);
		assertEquals("Eicar-Test-Signature", e.verdict.threat);
		assertFalse(new File(dest, "eicar.com").exists());
		OutputStream out = c.upload(CopyRoundTrip.path(dest) + "clean.txt", 0, true, true);
		out.write("nothing to see".getBytes(StandardCharsets.UTF_8));
		out.close();
		assertEquals("nothing to see", Files.readString(new File(dest, "clean.txt").toPath()));
	}

	@Test
	public void theSignaturePastThePreviewIsFound() throws Exception {
		GenericClient c = client();
		byte[] pad = new byte[50000];
		OutputStream out = c.upload(CopyRoundTrip.path(tmp.toFile()) + "late.bin", 0, true, true);
		out.write(pad);
		out.write(IcapScanStub.EICAR.substring(0, 20).getBytes(StandardCharsets.US_ASCII));
		out.write(IcapScanStub.EICAR.substring(20).getBytes(StandardCharsets.US_ASCII));
		assertThrows(ScanRejectedException.class, () -> out.close());
		assertFalse(tmp.resolve("late.bin").toFile().exists());
		// With no ICAP service to reach, the upload is refused, not let through.
		icap.stop();
		ICAPProxyClient.engines.clear();
		assertThrows(Exception.class, () -> {
			OutputStream o = c.upload(CopyRoundTrip.path(tmp.toFile()) + "x.bin", 0, true, true);
			o.write(pad);
			o.close();
		});
		assertFalse(tmp.resolve("x.bin").toFile().exists());
		assertEquals(1, icap.scans);
	}
}
