package com.branevik.client;

import com.branevik.utils.fips.Fips;
import com.sshtools.common.publickey.InvalidPassphraseException;
import com.sshtools.common.publickey.SshPrivateKeyFile;
import com.sshtools.common.publickey.SshPrivateKeyFileFactory;
import com.sshtools.common.ssh.components.SshKeyPair;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * SSH private key files, read through the SSH library's parsers: OpenSSH, PEM (OpenSSL and PKCS#8), SSH.com and PuTTY. In FIPS
 * mode a PuTTY version 3 file is refused: its key is protected with Argon2.
 */
public class SFTPSynergyKeys {

	public static SshPrivateKeyFile parse(byte[] b) throws IOException {
		if (new String(b, 0, Math.min(b.length, 64), StandardCharsets.ISO_8859_1).trim().startsWith("PuTTY-User-Key-File-3:"))
			Fips.refuse("vfs.sftp.key.ppk3");
		return SshPrivateKeyFileFactory.parse(b);
	}

	/** The key pair of a parsed file under its passphrase (null or "" for none). */
	public static SshKeyPair toKeyPair(SshPrivateKeyFile pkf, byte[] b, String passphrase) throws IOException, InvalidPassphraseException {
		if (pkf == null)
			pkf = parse(b);
		return pkf.toKeyPair(passphrase);
	}
}
