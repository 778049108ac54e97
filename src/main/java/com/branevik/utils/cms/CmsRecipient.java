package com.branevik.utils.cms;

import java.security.cert.X509Certificate;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.RecipientInformation;

/** One recipient of EnvelopedData: who the content key is wrapped for. */
public class CmsRecipient {

	RecipientInformation info;

	CmsRecipient(RecipientInformation info) {
		this.info = info;
	}

	/** Whether the key is wrapped for this certificate (by its issuer and serial number or its key id). */
	public boolean matches(X509Certificate cert) {
		try {
			return info.getRID().match(new JcaX509CertificateHolder(cert));
		} catch (Exception e) {
			return false;
		}
	}
}
