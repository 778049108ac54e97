package com.branevik.tunnel2;

import java.net.InetAddress;

/** Where a tunnel may go: isInternal tells the addresses of this network from the internet's. */
public class TunnelTarget {

	/** Loopback, link-local, site-local (RFC 1918, fc00::/7) and unspecified addresses. */
	public static boolean isInternal(InetAddress a) {
		if (a.isLoopbackAddress() || a.isLinkLocalAddress() || a.isSiteLocalAddress() || a.isAnyLocalAddress())
			return true;
		byte[] b = a.getAddress();
		return b.length == 16 && (b[0] & 0xfe) == 0xfc;
	}
}
