package com.branevik.as2core.server;

import com.branevik.as2core.http.DestinationGuard;

import java.net.URI;
import java.util.List;

/**
 * Where a partner's asynchronous receipts may go: nowhere (the receipt is given in the response
 * instead), to a requested URL that the guard allows, or always to one configured URL.
 */
public final class AsyncMdnPolicy {

	public enum Mode {
		REJECT, ALLOWLIST, CONFIGURED
	}

	private final Mode mode;
	private final DestinationGuard guard;
	private final String url;

	public AsyncMdnPolicy(Mode mode, DestinationGuard guard, String url) {
		if (mode != Mode.REJECT && guard == null) throw new IllegalArgumentException("an async receipt policy needs a destination guard");
		if (mode == Mode.CONFIGURED && url == null) throw new IllegalArgumentException("the configured policy needs its URL");
		this.mode = mode;
		this.guard = guard;
		this.url = url;
	}

	public static AsyncMdnPolicy reject() {
		return new AsyncMdnPolicy(Mode.REJECT, null, null);
	}

	/** Requested URLs that start with one of `prefixes`, on public addresses only. */
	public static AsyncMdnPolicy allowlist(List<String> prefixes) {
		if (prefixes == null || prefixes.isEmpty()) throw new IllegalArgumentException("an allow list needs a prefix");
		return new AsyncMdnPolicy(Mode.ALLOWLIST, new DestinationGuard(prefixes, false), null);
	}

	/** Always `url`, whatever the partner asks for. */
	public static AsyncMdnPolicy configured(String url, boolean allowPrivate) {
		URI u;
		try {
			u = URI.create(url);
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("async_mdn_url is not a URL");
		}
		if (u.getHost() == null || !("http".equalsIgnoreCase(u.getScheme()) || "https".equalsIgnoreCase(u.getScheme()))) {
			throw new IllegalArgumentException("async_mdn_url must be an http or https URL");
		}
		return new AsyncMdnPolicy(Mode.CONFIGURED, new DestinationGuard(List.of(), allowPrivate), url);
	}

	public Mode mode() {
		return mode;
	}

	/**
	 * Where the receipt asked for at `requested` goes: the URL and the vetted address, or a refusal
	 * (with REJECT always refused).
	 */
	public Target target(String requested) {
		if (mode == Mode.REJECT) return new Target(null, null, "the partner's receipts are not sent asynchronously");
		String to = mode == Mode.CONFIGURED ? url : requested;
		URI u;
		try {
			u = URI.create(to.trim());
		} catch (RuntimeException e) {
			return new Target(null, null, "the receipt URL is not a URL");
		}
		DestinationGuard.Decision d = guard.check(u);
		return d.allowed() ? new Target(u, d.address(), null) : new Target(null, null, d.reason());
	}

	/** A receipt destination, or the refusal. */
	public record Target(URI uri, java.net.InetAddress address, String refusal) {
	}
}
