package com.branevik.client;

import java.net.InetAddress;

/** The agent's HTTP helpers. */
public class HTTPD {
	/** The address a host names when it is an IPv4 or IPv6 literal; null for a host name. */
	public static InetAddress ipLiteral(String host) {
		String h = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
		if (!h.matches("[0-9.]+") && !(h.indexOf(':') >= 0 && h.matches("[0-9a-fA-F:.%a-zA-Z]+")))
			return null;
		try {
			return InetAddress.getByName(h);
		} catch (Exception e) {
			return null;
		}
	}
}
