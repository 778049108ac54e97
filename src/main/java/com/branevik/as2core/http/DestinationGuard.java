package com.branevik.as2core.http;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Vets an outbound URL before it is connected to: it must start with one of the allowed prefixes (any
 * http or https URL when there are none), and its host must not resolve to a loopback, private,
 * link-local or otherwise internal address unless those are allowed. The vetted address is handed back,
 * so the connection goes where the check looked.
 */
public final class DestinationGuard {

	/** The verdict: whether the URL may be used, why not, and the address to connect to. */
	public record Decision(boolean allowed, String reason, InetAddress address) {
	}

	private final List<String> prefixes;
	private final boolean allowPrivate;

	public DestinationGuard(List<String> prefixes, boolean allowPrivate) {
		this.prefixes = prefixes == null ? List.of() : List.copyOf(prefixes);
		this.allowPrivate = allowPrivate;
	}

	public Decision check(URI uri) {
		String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
		if (!scheme.equals("http") && !scheme.equals("https")) return refuse("not an http or https URL");
		if (uri.getHost() == null) return refuse("a URL without a host");
		if (uri.getRawUserInfo() != null) return refuse("a URL with user information");
		if (!prefixes.isEmpty()) {
			String u = uri.toString();
			boolean listed = false;
			for (String p : prefixes) {
				listed |= !p.isEmpty() && u.regionMatches(true, 0, p, 0, p.length());
			}
			if (!listed) return refuse("the URL is not on the allow list");
		}
		InetAddress[] all;
		try {
			all = InetAddress.getAllByName(uri.getHost());
		} catch (UnknownHostException e) {
			return refuse("the host does not resolve");
		}
		// Every address is checked, so a name that also resolves inside cannot slip through.
		for (InetAddress a : all) {
			if (!allowPrivate && internal(a)) return refuse("the host resolves to an internal address");
		}
		return new Decision(true, null, all[0]);
	}

	private static boolean internal(InetAddress a) {
		if (a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress() || a.isAnyLocalAddress()
				|| a.isMulticastAddress()) {
			return true;
		}
		byte[] b = a.getAddress();
		// IPv6 unique local addresses (fc00::/7) and the IPv4 shared space (100.64.0.0/10)
		if (a instanceof Inet6Address) return (b[0] & 0xfe) == 0xfc;
		return (b[0] & 0xff) == 100 && (b[1] & 0xc0) == 64;
	}

	private static Decision refuse(String reason) {
		return new Decision(false, reason, null);
	}
}
