package com.branevik.client;

import com.sshtools.common.knownhosts.HostKeyVerification;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshPublicKey;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

/**
 * Checks an SSH server's host key against a known hosts file of "host keytype base64" lines. With
 * verify off the first key of host:port is pinned (CertPinStore, scope sftp) and any other refused;
 * a host not in the file is added when add_new is set, else refused. A key that differs from the
 * one on file is always refused. With host_key_mode ask in the connection's settings, the key that
 * host_key_accept names is taken for this connection, and a refused one is described there for
 * the user (host_key_problem unknown or changed, ...).
 */
public class SFTPHostKeyVerifier implements HostKeyVerification {
	String known_hosts = "";
	boolean verify = false;
	boolean add_new = false;
	String host = "";
	int port = 22;
	Properties ask = null;

	public SFTPHostKeyVerifier(String known_hosts, boolean verify, boolean add_new) {
		this.known_hosts = known_hosts == null ? "" : known_hosts;
		this.verify = verify;
		this.add_new = add_new;
	}

	/** The name the key is filed under, in place of the address the library dialled. */
	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/** The connection's settings, read for host_key_mode and host_key_accept and told of a refused key. */
	public void setAsk(Properties ask) {
		this.ask = ask;
	}

	public boolean verifyHost(String dialled, SshPublicKey pk) throws SshException {
		String name = host.equals("") ? dialled : host;
		boolean asking = ask != null && ask.getProperty("host_key_mode", "").equals("ask");
		String[] told = { "host_key_problem", "host_key_host", "host_key_algorithm", "host_key_line_algorithm", "host_key_fingerprint", "host_key_sha256", "host_key_old_fingerprint" };
		for (int x = 0; asking && x < told.length; x++)
			ask.remove(told[x]);
		try {
			String line = SshKeyUtils.getOpenSSHFormattedKey(pk).trim();
			String[] key = line.split("\\s+");
			if (asking && key[1].equals(ask.getProperty("host_key_accept", "")))
				return true;
			if (!verify)
				return CertPinStore.verifyOrPinHostKey("sftp", name, port, CertPinStore.sha256(pk.getEncoded()), pk.getAlgorithm() + " " + SshKeyUtils.getFingerprint(pk), false) != null;
			String old = "";
			File f = new File(known_hosts);
			if (f.exists()) {
				List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
				for (int x = 0; x < lines.size(); x++) {
					String[] k = lines.get(x).trim().split("\\s+");
					if (k.length < 3 || !(("," + k[0] + ",").indexOf("," + name + ",") >= 0) || !k[1].equals(key[0]))
						continue;
					if (k[2].equals(key[1]))
						return true;
					Common.log("SSH_CLIENT", 0, "The host key of " + name + " (" + pk.getFingerprint() + ") is not the one in " + known_hosts + ".");
					old = k[2];
					break;
				}
			}
			if (!old.equals("") || !add_new) {
				if (old.equals(""))
					Common.log("SSH_CLIENT", 0, "The host key of " + name + " (" + pk.getFingerprint() + ") is not in " + known_hosts + ".");
				String[] values = { old.equals("") ? "unknown" : "changed", name, pk.getAlgorithm(), key[0], key[1], SshKeyUtils.getFingerprint(pk), old };
				for (int x = 0; asking && x < told.length; x++)
					ask.put(told[x], values[x]);
				return false;
			}
			try (FileOutputStream out = new FileOutputStream(f, true)) {
				out.write((name + " " + key[0] + " " + key[1] + "\n").getBytes(StandardCharsets.UTF_8));
			}
			return true;
		} catch (SshException e) {
			throw e;
		} catch (Exception e) {
			throw new SshException(e.toString(), e);
		}
	}
}
