package com.branevik.utils.cms;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

/**
 * Writes CMS EnvelopedData: content encrypted with AES-256-CBC, its key wrapped with RSA for each
 * recipient certificate.
 */
public class EnvelopedDataGenerator {

	CMSEnvelopedDataStreamGenerator generator = new CMSEnvelopedDataStreamGenerator();
	boolean close_target = false;

	public EnvelopedDataGenerator addRecipient(X509Certificate cert) throws Exception {
		generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert));
		return this;
	}

	/** Whether closing the stream open gives also closes the stream it writes to. */
	public EnvelopedDataGenerator setCloseTarget(boolean close_target) {
		this.close_target = close_target;
		return this;
	}

	/** A stream whose bytes are written encrypted to target; closing it ends the structure. */
	public OutputStream open(final OutputStream target) throws Exception {
		return new FilterOutputStream(generator.open(target, new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build())) {
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			public void close() throws IOException {
				super.close();
				if (close_target)
					target.close();
			}
		};
	}
}
