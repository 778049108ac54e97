package com.branevik.as2core.compat;

import com.branevik.as2core.as2.As2Ids;
import com.branevik.as2core.cms.enveloped.ContentCipher;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.crypto.Strength;
import com.branevik.as2core.outbound.MdnMode;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Reads the settings of a v1 As2 task (as2SignType, as2EncryptType, as2Compress, as2AsyncMdn) as the
 * v2 engine would send them. What v2 never sends (MD5, RC2, RC4, DES) is a refusal; what it sends only
 * under a legacy policy, or cannot read, is a warning, and a warning that starts with "refused: "
 * blocks a switch as well.
 */
public final class LegacyTaskSettings {

	/** The v2 reading of a task: `digest` null signs nothing, `cipher` null encrypts nothing. */
	public record Config(List<String> refusals, List<String> warnings, MdnMode mdnMode, DigestAlg digest, ContentCipher cipher,
			boolean compress, String as2From, String as2To, String url) {
		public Config {
			refusals = List.copyOf(refusals);
			warnings = List.copyOf(warnings);
		}

		/**
		 * True when v2 has what it needs to send: both AS2 names and an http or https URL. A value that
		 * holds a job variable counts, since it is filled in when the task runs.
		 */
		public boolean usable() {
			if (!As2Ids.isValid(as2From) && !templated(as2From) || !As2Ids.isValid(as2To) && !templated(as2To)) return false;
			if (templated(url)) return true;
			try {
				URI u = URI.create(url);
				return u.getHost() != null && ("http".equalsIgnoreCase(u.getScheme()) || "https".equalsIgnoreCase(u.getScheme()));
			} catch (RuntimeException e) {
				return false;
			}
		}
	}

	private LegacyTaskSettings() {
	}

	/** True when the task already runs on the v2 engine (as2_engine=v2). */
	public static boolean usesV2(Properties task) {
		return task.getProperty("as2_engine", "").trim().equalsIgnoreCase("v2");
	}

	public static Config parse(Properties task) {
		List<String> refusals = new ArrayList<>();
		List<String> warnings = new ArrayList<>();
		String sign = task.getProperty("as2SignType", "sha1").trim().toLowerCase(Locale.ROOT);
		DigestAlg digest = null;
		if (templated(sign)) {
			warnings.add("refused: as2SignType " + sign + " is a job variable, which v2 cannot check ahead");
		} else if (!sign.isEmpty() && !sign.equals("none")) {
			digest = DigestAlg.fromName(sign);
			if (digest == null) warnings.add("refused: as2SignType " + sign + " is not a digest v2 knows");
			else if (digest.strength() == Strength.LEGACY) refusals.add("as2SignType " + sign + ": AS2 v2 never signs with MD5");
			else if (digest.strength() == Strength.COMPAT) warnings.add("as2SignType " + sign + " is sent only while the task policy floor allows compat algorithms");
		}
		String enc = task.getProperty("as2EncryptType", "3des").trim().toLowerCase(Locale.ROOT);
		ContentCipher cipher = null;
		if (templated(enc)) {
			warnings.add("refused: as2EncryptType " + enc + " is a job variable, which v2 cannot check ahead");
		} else if (enc.equals("rc4")) {
			refusals.add("as2EncryptType rc4: AS2 v2 never encrypts with RC4");
		} else if (!enc.isEmpty() && !enc.equals("none")) {
			cipher = ContentCipher.fromSetting(enc);
			if (cipher == null) warnings.add("refused: as2EncryptType " + enc + " is not a cipher v2 knows");
			else if (cipher == ContentCipher.RC2 || cipher == ContentCipher.DES) refusals.add("as2EncryptType " + enc + ": AS2 v2 never encrypts with " + enc.toUpperCase(Locale.ROOT));
			else if (cipher.strength() == Strength.LEGACY) warnings.add("as2EncryptType " + enc + " is sent only while the task policy floor is legacy");
		}
		MdnMode mode = task.getProperty("as2AsyncMdn", "false").trim().equalsIgnoreCase("true") ? MdnMode.ASYNC : MdnMode.SYNC;
		return new Config(refusals, warnings, mode, digest, cipher, task.getProperty("as2Compress", "false").trim().equalsIgnoreCase("true"),
				task.getProperty("as2FromPartner", "").trim(), task.getProperty("as2ToPartner", "").trim(),
				task.getProperty("as2RecipientUrl", "").trim());
	}

	private static boolean templated(String v) {
		return v != null && v.indexOf('{') >= 0;
	}
}
