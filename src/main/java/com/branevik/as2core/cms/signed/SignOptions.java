package com.branevik.as2core.cms.signed;

import com.branevik.as2core.crypto.DigestAlg;

/** How a signature is made: its digest. */
public record SignOptions(DigestAlg digest) {

	public static SignOptions defaults(DigestAlg digest) {
		return new SignOptions(digest);
	}
}
