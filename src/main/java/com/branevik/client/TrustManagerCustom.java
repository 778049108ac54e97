package com.branevik.client;

import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Lets the TLS handshake finish whatever certificate the peer shows. It is used where the
 * certificate is checked afterwards against the pin store (CertPinStore.verifyOrPin), which then
 * accepts, pins or refuses it, and by a link set to accept any certificate where
 * CertPinStore.acceptsAny allows it (context).
 */
public class TrustManagerCustom implements X509TrustManager {
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

	/**
	 * The context of a TLS link to host: the JVM's trust store, or with accept_any (the link's
	 * acceptAnyCert) every certificate where CertPinStore.acceptsAny says so, else the first one
	 * pinned under scope|host and any other refused.
	 */
	public static SSLContext context(String scope, String host, KeyManager[] km, boolean accept_any) throws Exception {
		if (accept_any && !CertPinStore.acceptsAny(true))
			return CertPinStore.pinningContext(scope, host, null, km, true);
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(km, accept_any ? new TrustManager[] { new TrustManagerCustom() } : null, null);
		return sc;
	}
}
