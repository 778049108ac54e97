package com.branevik.client;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Lets the TLS handshake finish whatever certificate the peer shows. It is only used where the
 * certificate is checked afterwards against the pin store (CertPinStore.verifyOrPin), which then
 * accepts, pins or refuses it.
 */
public class TrustManagerCustom implements X509TrustManager {
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
