/*
 * Starts a real sshd on a free loopback port, with a freshly generated, unencrypted Ed25519 host
 * key and only the sntrup761x25519-sha512 key exchange allowed. The test retries the client's
 * handshake until it reports ok. The handshake result must then name that key exchange. sshd is
 * stopped and the config property cleared whatever the outcome.
 */
package com.sshtools.client.kex.bc;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.client.SFTPClient;
import com.sshtools.common.publickey.OpenSSHPrivateKeyFile;
import com.sshtools.common.publickey.SshKeyPairGenerator;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SFTP client's sntrup761x25519-sha512 key exchange against Debian's OpenSSH server (.ci/run installs it). */
public class Sntrup761X25519SHA512DHTest {
	@TempDir
	File dir;

	@Test
	public void keyExchangeWithOpenSsh() throws Exception {
		File key = new File(dir, "host_key");
		Files.write(key.toPath(), new OpenSSHPrivateKeyFile(SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519), "", "host").getFormattedKey());
		// sshd rejects a host key file that others can read, so the file is made owner-only.
		Files.setPosixFilePermissions(key.toPath(), PosixFilePermissions.fromString("rw-------"));
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File config = new File(dir, "sshd_config");
		Files.writeString(config.toPath(), "Port " + port + "\nListenAddress 127.0.0.1\nHostKey " + key.getPath() + "\nPidFile " + dir.getPath() + "/pid\n"
				+ "KexAlgorithms sntrup761x25519-sha512@openssh.com\nUsePAM no\n");
		// sshd expects this directory to exist before it starts.
		new File("/run/sshd").mkdirs();
		Process sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", config.getPath()).redirectErrorStream(true).redirectOutput(new File(dir, "sshd.log")).start();
		// Sets crushmft.config to the temporary directory, with a trailing slash, for the client
		// created below; finally clears it again.
		System.setProperty("crushmft.config", dir.getPath() + "/");
		try {
			Properties r = null;
			// Up to 50 attempts, 100 ms apart, give sshd time to start listening. The loop stops
			// at the first result whose ok property is true.
			for (int x = 0; x < 50 && (r == null || !r.getProperty("ok").equals("true")); x++) {
				Thread.sleep(100);
				r = new SFTPClient("sftp://127.0.0.1:" + port + "/", "test", new Vector()).handshake();
			}
			// On failure the message carries the handshake result and sshd's log.
			assertEquals("true", r.getProperty("ok"), r + " " + Files.readString(new File(dir, "sshd.log").toPath()));
			assertEquals("sntrup761x25519-sha512@openssh.com", r.getProperty("kex"));
		} finally {
			sshd.destroy();
			System.clearProperty("crushmft.config");
		}
	}
}
