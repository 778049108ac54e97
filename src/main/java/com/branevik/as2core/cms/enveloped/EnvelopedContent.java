package com.branevik.as2core.cms.enveloped;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.crypto.CryptoPolicy;
import com.branevik.as2core.crypto.FipsProfile;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

/**
 * CMS EnvelopedData (application/pkcs7-mime; smime-type=enveloped-data) with RSA key transport, streamed
 * both ways.
 */
public final class EnvelopedContent {

	/** What a message was encrypted with, and for which of our certificates. */
	public record Envelope(ContentCipher cipher, X509Certificate recipient) {
	}

	private EnvelopedContent() {
	}

	/** A stream whose bytes are written encrypted for `recipient` to `out`; closing it ends the structure. */
	public static OutputStream encrypt(OutputStream out, X509Certificate recipient, ContentCipher cipher) throws As2Exception {
		try {
			CMSEnvelopedDataStreamGenerator g = new CMSEnvelopedDataStreamGenerator();
			g.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient));
			return g.open(out, new JceCMSContentEncryptorBuilder(cipher.oid()).build());
		} catch (Exception e) {
			throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR, "the content cannot be encrypted for this certificate", e);
		}
	}

	/**
	 * Decrypts `in` with whichever of our keys it was encrypted for and copies the content to `out`. The
	 * recipient is found by issuer and serial number; with `lenient` every key is tried on every recipient
	 * when none matches by name. The cipher must be one the policy receives.
	 */
	public static Envelope decrypt(InputStream in, List<DecryptionKey> keys, boolean lenient, CryptoPolicy policy,
			OutputStream out) throws As2Exception {
		CMSEnvelopedDataParser p;
		ContentCipher cipher;
		try {
			p = new CMSEnvelopedDataParser(in);
			cipher = ContentCipher.of(p.getEncryptionAlgOID());
		} catch (Exception e) {
			throw new As2Exception(Failure.DECRYPTION_FAILED, "the message is not CMS enveloped data", e);
		}
		if (cipher == null) {
			throw new As2Exception(Failure.DECRYPTION_FAILED, "the message is encrypted with an unknown cipher");
		}
		if (!policy.receives(cipher.strength())) {
			throw new As2Exception(Failure.INSUFFICIENT_MESSAGE_SECURITY, "the cipher " + cipher.setting() + " is not accepted");
		}
		String refused = FipsProfile.refusal("as2.cipher." + cipher.setting(), "a message encrypted with " + cipher.setting());
		if (refused != null) throw new As2Exception(Failure.INSUFFICIENT_MESSAGE_SECURITY, refused);
		Collection<RecipientInformation> all = p.getRecipientInfos().getRecipients();
		for (DecryptionKey k : keys) {
			RecipientInformation ri = p.getRecipientInfos().get(new JceKeyTransRecipientId(k.certificate()));
			if (ri != null) return open(ri, k, cipher, out);
		}
		if (lenient) {
			for (DecryptionKey k : keys) {
				for (RecipientInformation ri : all) {
					try {
						return open(ri, k, cipher, out);
					} catch (As2Exception tryNext) {
						// not this pair
					}
				}
			}
		}
		throw new As2Exception(Failure.DECRYPTION_FAILED, "the message is not encrypted for a certificate of this station");
	}

	private static Envelope open(RecipientInformation ri, DecryptionKey k, ContentCipher cipher, OutputStream out) throws As2Exception {
		try {
			CMSTypedStream s = ri.getContentStream(new JceKeyTransEnvelopedRecipient(k.privateKey()));
			try (InputStream c = s.getContentStream()) {
				c.transferTo(out);
			}
			return new Envelope(cipher, k.certificate());
		} catch (Exception e) {
			throw new As2Exception(Failure.DECRYPTION_FAILED, "the message does not decrypt", e);
		}
	}
}
