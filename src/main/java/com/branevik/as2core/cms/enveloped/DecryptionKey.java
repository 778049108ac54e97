package com.branevik.as2core.cms.enveloped;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** A certificate that partners encrypt for, with its private key. */
public record DecryptionKey(X509Certificate certificate, PrivateKey privateKey) {
}
