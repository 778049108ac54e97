package branevik.server.ssh.synergy;

import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.components.SshPublicKey;

import branevik.server.ssh.SshKeyView;

import java.util.Arrays;

/**
 * A client's Maverick Synergy public key as an SshKeyView.
 */
public class SynergySshKeyView implements SshKeyView {
	SshPublicKey key = null;

	public SynergySshKeyView(SshPublicKey key) {
		this.key = key;
	}

	public String getFingerprint() throws Exception {
		return key.getFingerprint();
	}

	public String getAlgorithm() {
		return key.getAlgorithm();
	}

	public int getBitLength() {
		return key.getBitLength();
	}

	public byte[] getEncoded() throws Exception {
		return key.getEncoded();
	}

	/** An OpenSSH or SECSH formatted key, as an authorized_keys line holds it, that is this key. */
	public boolean matches(String pubkeystring) throws Exception {
		return Arrays.equals(SshKeyUtils.getPublicKey(pubkeystring).getEncoded(), key.getEncoded());
	}

	public Object raw() {
		return key;
	}
}
