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

/**
 * Checks an SSH server's host key against a known hosts file of "host keytype base64" lines. With
 * verify off every key is taken; a host not in the file is added when add_new is set, else
 * refused. A key that differs from the one on file is always refused.
 */
public class SFTPHostKeyVerifier implements HostKeyVerification {
	String known_hosts = "";
	boolean verify = false;
	boolean add_new = false;
	String host = "";

	public SFTPHostKeyVerifier(String known_hosts, boolean verify, boolean add_new) {
		this.known_hosts = known_hosts == null ? "" : known_hosts;
		this.verify = verify;
		this.add_new = add_new;
	}

	/** The name the key is filed under, in place of the address the library dialled. */
	public void setHost(String host) {
		this.host = host;
	}

	public boolean verifyHost(String dialled, SshPublicKey pk) throws SshException {
		String name = host.equals("") ? dialled : host;
		try {
			String line = SshKeyUtils.getOpenSSHFormattedKey(pk).trim();
			String[] key = line.split("\\s+");
			if (!verify)
				return true;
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
					return false;
				}
			}
			if (!add_new) {
				Common.log("SSH_CLIENT", 0, "The host key of " + name + " (" + pk.getFingerprint() + ") is not in " + known_hosts + ".");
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
