/*
 * Stand-in for part of the separately shipped HTTP/3 proxy (HTTP3.jar) that
 * branevik.server.http3.Http3PortBridge embeds; see Http3Proxy.
 */
package net.h3proxy;

import java.net.InetSocketAddress;
import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.function.Predicate;

/** The settings of one proxy: where it listens, its certificate, and the upstream it forwards to. */
public final class ProxyConfig {
	InetSocketAddress listenAddress;
	Upstream upstream;
	List<X509Certificate> chain;
	PrivateKey key;
	String name = "h3proxy";
	boolean daemon;
	int upstreamReadTimeoutMs = 300000;
	int maxUpstreamConnections = 64;
	int maxIdleUpstreamConnections = 16;
	long upstreamIdleTimeoutMs = 10000;
	boolean accessLog;
	boolean forwardClientAddress;
	String[] stripRequestHeaders = new String[0];
	ProxyLog log;
	Predicate<InetSocketAddress> admission = peer -> true;
	UpstreamSocketListener upstreamSocketListener;

	/** The HTTP/1.1 server requests are forwarded to. */
	public static final class Upstream {
		final URI uri;
		boolean verifyCertificate = true;

		Upstream(URI uri) {
			this.uri = uri;
		}

		public Upstream verifyCertificate(boolean verify) {
			this.verifyCertificate = verify;
			return this;
		}
	}

	public ProxyConfig listenAddress(InetSocketAddress address) {
		this.listenAddress = address;
		return this;
	}

	/** An http:// or https:// URL. */
	public ProxyConfig upstream(String url) {
		this.upstream = new Upstream(URI.create(url));
		return this;
	}

	public Upstream upstream() {
		return upstream;
	}

	public ProxyConfig credentials(List<X509Certificate> chain, PrivateKey key) {
		this.chain = List.copyOf(chain);
		this.key = key;
		return this;
	}

	public ProxyConfig name(String name) {
		this.name = name;
		return this;
	}

	public ProxyConfig daemon(boolean daemon) {
		this.daemon = daemon;
		return this;
	}

	public ProxyConfig upstreamReadTimeoutMs(int timeoutMs) {
		this.upstreamReadTimeoutMs = timeoutMs;
		return this;
	}

	public ProxyConfig maxUpstreamConnections(int connections) {
		this.maxUpstreamConnections = connections;
		return this;
	}

	public ProxyConfig maxIdleUpstreamConnections(int connections) {
		this.maxIdleUpstreamConnections = connections;
		return this;
	}

	public ProxyConfig upstreamIdleTimeoutMs(long timeoutMs) {
		this.upstreamIdleTimeoutMs = timeoutMs;
		return this;
	}

	/** One log line at level 1 per request. */
	public ProxyConfig accessLog(boolean accessLog) {
		this.accessLog = accessLog;
		return this;
	}

	/** Sends X-Forwarded-For with the QUIC peer's address, replacing any the client sent. */
	public ProxyConfig forwardClientAddress(boolean forward) {
		this.forwardClientAddress = forward;
		return this;
	}

	/** Request headers whose names start with one of these prefixes (any case) are dropped. */
	public ProxyConfig stripRequestHeaders(String... prefixes) {
		this.stripRequestHeaders = prefixes.clone();
		return this;
	}

	public ProxyConfig log(ProxyLog log) {
		this.log = log;
		return this;
	}

	/** Decides on each new QUIC connection by the client's address. */
	public ProxyConfig admission(Predicate<InetSocketAddress> admission) {
		this.admission = admission;
		return this;
	}

	public ProxyConfig upstreamSocketListener(UpstreamSocketListener listener) {
		this.upstreamSocketListener = listener;
		return this;
	}
}
