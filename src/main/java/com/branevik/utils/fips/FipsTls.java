package com.branevik.utils.fips;

import java.util.Arrays;
import java.util.List;

/** The TLS versions of FIPS mode: 1.3 and 1.2, or 1.2 alone with -Dcrushmft.fips.tls12only=true. */
public class FipsTls {

	public static List<String> protocolsInForce() {
		return tls12only() ? Arrays.asList("TLSv1.2") : Arrays.asList("TLSv1.3", "TLSv1.2");
	}

	public static boolean tls12only() {
		return System.getProperty("crushmft.fips.tls12only", "false").trim().equalsIgnoreCase("true");
	}
}
