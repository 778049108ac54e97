package com.branevik.utils.cms;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;

/** Reads CMS EnvelopedData as a stream: its recipients, then the decrypted content. */
public class EnvelopedDataParser {

	CMSEnvelopedDataParser parser;
	Vector<CmsRecipient> recipients = new Vector<CmsRecipient>();

	public EnvelopedDataParser(InputStream in) throws Exception {
		parser = new CMSEnvelopedDataParser(in);
		for (RecipientInformation ri : parser.getRecipientInfos().getRecipients())
			recipients.add(new CmsRecipient(ri));
	}

	public List<CmsRecipient> getRecipients() {
		return recipients;
	}

	/** The content, decrypted with the key of this recipient. */
	public InputStream getContentStream(CmsRecipient recipient, PrivateKey key) throws Exception {
		return recipient.info.getContentStream(new JceKeyTransEnvelopedRecipient(key)).getContentStream();
	}

	/** The content, decrypted with the first recipient entry the key opens. */
	public InputStream getContentStream(PrivateKey key) throws Exception {
		Exception last = null;
		for (CmsRecipient r : recipients) {
			try {
				return getContentStream(r, key);
			} catch (Exception e) {
				last = e;
			}
		}
		throw new Exception("The private key opens no recipient of this CMS data." + (last == null ? "" : " " + last.getMessage()), last);
	}

	public void close() throws IOException {
		parser.close();
	}
}
