package com.branevik.client;

import java.io.IOException;

/**
 * A certificate or host key that the pin store refused. An IOException, so it ends the connection
 * attempt like any other failure to connect.
 */
public class CertPinException extends IOException {
	public CertPinException(String s) {
		super(s);
	}
}
