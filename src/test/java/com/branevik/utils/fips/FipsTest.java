package com.branevik.utils.fips;

import static org.junit.jupiter.api.Assertions.*;

import branevik.fips.FipsCatalog;

import com.branevik.client.SFTPSynergyKeys;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FipsTest {

	/** FIPS off refuses nothing; judge() answers as FIPS mode, in its own thread only, with the catalog row's reason. */
	@Test
	public void judgeRefusesAsFipsModeWould() throws Exception {
		assertFalse(Fips.on());
		Fips.refuse("snmp.auth", "MD5");
		assertThrows(FipsException.class, () -> Fips.catalog(new ArrayList<FipsRestriction>()));
		Fips.judge(() -> {
			Fips.catalog(FipsCatalog.load());
			return null;
		});
		FipsException e = assertThrows(FipsException.class, () -> Fips.judge(() -> {
			Fips.refuse("snmp.auth", "the receiver h:162");
			return null;
		}));
		assertEquals("snmp.auth", e.id());
		assertTrue(e.getMessage().contains("h:162") && e.getMessage().contains(Fips.row("snmp.auth").reason), e.getMessage());
		assertFalse(Fips.judge(() -> Fips.allowed("port.http3")));
		assertTrue(Fips.judge(() -> Fips.allowed("port.tls.version")));
		assertFalse(Fips.judge(() -> Fips.allowed("no.such_row")));
		// a partner's RSA PKCS#1 v1.5 wrap is read when the preference says so, and only then
		Fips.rsa15ReceiveSource(() -> true);
		try {
			Fips.judge(() -> {
				Fips.refuse("cms.keytransport.in");
				return null;
			});
			assertThrows(FipsException.class, () -> Fips.judge(() -> {
				Fips.refuse("cms.encrypt");
				return null;
			}));
		} finally {
			Fips.rsa15ReceiveSource(() -> false);
		}
		assertFalse(Fips.on());
	}

	@Test
	public void checksumsTakeSha256InFipsMode() throws Exception {
		assertEquals("MD5", Fips.checksumAlgorithm(""));
		assertEquals("SHA-512", Fips.checksumAlgorithm("sha512"));
		assertEquals("SHA-256", Fips.judge(() -> Fips.checksumAlgorithm("MD5")));
		assertEquals("SHA-256", Fips.judge(() -> Fips.checksumAlgorithm("SHA1")));
		assertEquals("SHA-384", Fips.judge(() -> Fips.checksumAlgorithm("SHA-384")));
		assertEquals("SHA-256", Fips.checksumAlgorithmOf("E3B0C44298FC1C149AFBF4C8996FB92427AE41E4649B934CA495991B7852B855"));
		assertEquals("MD5", Fips.checksumAlgorithmOf("d41d8cd98f00b204e9800998ecf8427e"));
		assertNull(Fips.checksumAlgorithmOf("not a checksum"));
	}

	/** This program's own MD5 gives the JDK's digest at every padding boundary, whole or in pieces. */
	@Test
	public void ownMd5IsMd5() throws Exception {
		for (int n : new int[] { 0, 1, 55, 56, 57, 63, 64, 65, 119, 120, 128, 1000 }) {
			byte[] b = new byte[n];
			for (int x = 0; x < n; x++)
				b[x] = (byte) (x * 31 + 7);
			MessageDigest ours = new Fips.Md5();
			int k = n / 3;
			ours.update(b, 0, k);
			if (k < n) {
				ours.update(b[k]);
				ours.update(b, k + 1, n - k - 1);
			}
			byte[] expect = MessageDigest.getInstance("MD5").digest(b);
			assertArrayEquals(expect, ours.digest(), "length " + n);
		}
	}

	/** A PuTTY version 3 key file is refused in FIPS mode before it is read. */
	@Test
	public void puttyV3KeyRefused() throws Exception {
		byte[] ppk3 = "PuTTY-User-Key-File-3: ssh-ed25519\nEncryption: aes256-cbc\n".getBytes("UTF8");
		assertEquals("vfs.sftp.key.ppk3", assertThrows(FipsException.class, () -> Fips.judge(() -> SFTPSynergyKeys.parse(ppk3))).id());
	}

	/** A krb5.conf naming other types than AES is read in FIPS mode as an AES-only copy; the file stays as it is. */
	@Test
	public void kerberosAesOnlyCopy(@TempDir Path tmp) throws Exception {
		Path conf = tmp.resolve("krb5.conf");
		String text = "[libdefaults]\n  default_realm = EXAMPLE.COM\n  default_tkt_enctypes = des-cbc-crc aes256-cts-hmac-sha1-96 rc4-hmac\n  permitted_enctypes = des3-cbc-sha1\n  allow_weak_crypto = true\n";
		Files.write(conf, text.getBytes("UTF8"));
		assertEquals(3, FipsKerberos.weakness(text).size());
		assertEquals(conf.toString(), FipsKerberos.effective(conf.toString()));
		String copy = Fips.judge(() -> FipsKerberos.effective(conf.toString()));
		String c = new String(Files.readAllBytes(Paths.get(copy)), "UTF8");
		assertTrue(FipsKerberos.weakness(c).isEmpty(), c);
		assertTrue(c.contains("default_tkt_enctypes = aes256-cts-hmac-sha1-96\n") && c.contains("default_realm = EXAMPLE.COM"), c);
		assertEquals(text, new String(Files.readAllBytes(conf), "UTF8"));
	}

	/** A link between machines in different modes is refused at both ends, whichever end runs FIPS mode. */
	@Test
	public void peersInDifferentModes() throws Exception {
		assertNull(FipsPeer.refusal(FipsPeer.on(FipsPeer.field()), "the DMZ at h:9000", "server"));
		assertTrue(FipsPeer.refusal(FipsPeer.on("1"), "the DMZ at h:9000", "server").contains("the DMZ at h:9000 runs in FIPS mode and this server does not"));
		assertTrue(Fips.judge(() -> FipsPeer.refusal(FipsPeer.on(null), "job engine e1", "orchestrator")).contains("this orchestrator runs in FIPS mode and job engine e1 does not"));
		assertNull(Fips.judge(() -> FipsPeer.refusal(FipsPeer.on(Boolean.TRUE), "job engine e1", "orchestrator")));
	}

	@Test
	public void childCommandPassesThroughWithFipsOff() {
		List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-jar", "BraneVik.jar", "-JOB_ENGINE", "home"));
		assertEquals(Arrays.asList("java", "-jar", "BraneVik.jar", "-JOB_ENGINE", "home"), Fips.childCommand(cmd));
	}
}
