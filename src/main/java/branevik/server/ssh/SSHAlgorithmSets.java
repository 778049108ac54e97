package branevik.server.ssh;

import branevik.handlers.Log;

import java.util.Properties;

/**
 * The named algorithm sets an SFTP port may choose (ssh_algorithm_set): a set writes the port's key
 * exchange, cipher and MAC lists and its SHA-1 flags. Without a set, or with "custom", the port's
 * own lists stay.
 */
public class SSHAlgorithmSets {
	static final String MODERN_KEX = "curve25519-sha256,curve25519-sha256@libssh.org,ecdh-sha2-nistp521,ecdh-sha2-nistp384,ecdh-sha2-nistp256,diffie-hellman-group18-sha512,diffie-hellman-group16-sha512,diffie-hellman-group14-sha256,diffie-hellman-group-exchange-sha256";
	static final String MODERN_CIPHERS = "aes256-gcm@openssh.com,aes128-gcm@openssh.com,aes256-ctr,aes192-ctr,aes128-ctr";
	static final String MODERN_MACS = "hmac-sha2-256-etm@openssh.com,hmac-sha2-512-etm@openssh.com,hmac-sha2-256,hmac-sha2-512";

	// name, key_exchanges, ssh_cipher_list, ssh_mac_list, sha1_key_exchanges, rsa_sha1_signatures
	static final String[][] SETS = {
			{ "modern", MODERN_KEX, MODERN_CIPHERS, MODERN_MACS, "false", "false" },
			{ "compatible", MODERN_KEX + ",diffie-hellman-group14-sha1,diffie-hellman-group-exchange-sha1", MODERN_CIPHERS, MODERN_MACS + ",hmac-sha1", "true", "true" } };

	public static void apply(Properties server_item) {
		String set = server_item.getProperty("ssh_algorithm_set", "").trim();
		if (set.equals("") || set.equalsIgnoreCase("custom"))
			return;
		for (int x = 0; x < SETS.length; x++) {
			if (!SETS[x][0].equalsIgnoreCase(set))
				continue;
			server_item.put("key_exchanges", SETS[x][1]);
			server_item.put("ssh_cipher_list", SETS[x][2]);
			server_item.put("ssh_mac_list", SETS[x][3]);
			server_item.put("sha1_key_exchanges", SETS[x][4]);
			server_item.put("rsa_sha1_signatures", SETS[x][5]);
			return;
		}
		Log.log("SSH_SERVER", 0, "SFTP port " + server_item.getProperty("port", "") + ": no algorithm set " + set + ", its own lists are used.");
	}
}
