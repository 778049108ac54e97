package branevik.server.http3;

import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.function.Predicate;

import net.h3proxy.Http3Proxy;
import net.h3proxy.ProxyConfig;
import net.h3proxy.ProxyLog;
import net.h3proxy.UpstreamSocketListener;

/**
 * The proxy's embedding surface and nothing else. The members used here are
 * checked before use, so an incompatible HTTP3.jar fails when the feature
 * starts.
 */
final class Http3PortBridge {
	private Http3PortBridge() {
	}
	
	/**
	 * Refuses to start against a HTTP3.jar that lacks the embedding API or
	 * reports an embedding level below 2.
	 */
	static void check() {
		// Each method the embedding uses is looked up here, so a missing one fails at startup
		// rather than on first use.
		try {
			Http3Proxy.class.getMethod("embeddingLevel");
			ProxyConfig.class.getMethod("log", ProxyLog.class);
			ProxyConfig.class.getMethod("name", String.class);
			ProxyConfig.class.getMethod("daemon", boolean.class);
			ProxyConfig.class.getMethod("admission", Predicate.class);
			ProxyConfig.class.getMethod("upstreamSocketListener", UpstreamSocketListener.class);
			ProxyConfig.class.getMethod("maxUpstreamConnections", int.class);
			ProxyConfig.class.getMethod("forwardClientAddress", boolean.class);
			ProxyConfig.class.getMethod("stripRequestHeaders", String[].class);
			Http3Proxy.class.getMethod("isRunning");
			UpstreamSocketListener.class.getMethod("connected", java.net.InetSocketAddress.class, java.net.InetSocketAddress.class);
		} catch (NoSuchMethodException e) {
			// This is an Error, not an Exception, so catch(Exception) blocks on the way up don't
			// absorb it.
			throw new NoSuchMethodError("HTTP3.jar is older than the embedding API: "+e.getMessage());
		}
		// Level 2 binds QUIC connections to the IP they were admitted from.
		int level=Http3Proxy.embeddingLevel();
		if(level<2)
			throw new NoSuchMethodError("HTTP3.jar does not bind QUIC connections to the IP they were admitted from (embedding level "+level+")");
	}
	
	/**
	 * Builds and starts one proxy listening on the given address and
	 * forwarding to upstream_url.
	 */
	static Object start(Http3Ports.OwnerRef owner, String name, InetSocketAddress listen, String upstream_url, X509Certificate[] chain, PrivateKey key, final Http3Ports.UpstreamPorts upstream) throws Exception {
		ProxyConfig config=new ProxyConfig();
		config.listenAddress(listen);
		config.upstream(upstream_url);
		config.upstream().verifyCertificate(false);
		config.credentials(Arrays.asList(chain), key);
		config.name(name);
		config.daemon(true);
		// The upstream read timeout is 300000 ms, which is 5 minutes. Idle upstream connections
		// close after 10000 ms, which is 10 s.
		config.upstreamReadTimeoutMs(300000);
		// At most 64 upstream connections are open, and at most 16 of them stay idle.
		config.maxUpstreamConnections(64);
		config.maxIdleUpstreamConnections(16);
		config.upstreamIdleTimeoutMs(10000L);
		config.accessLog(true);
		// Passes the address the QUIC connection came from on to the upstream.
		config.forwardClientAddress(true);
		// Client-sent headers with the internal x-proxy_ prefix are dropped.
		config.stripRequestHeaders("x-proxy_");
		config.log(new CrushLog(name));
		config.admission(new Predicate<InetSocketAddress>() {
			@Override
			public boolean test(InetSocketAddress peer) {
				// owner.owner is read on every admission check, so the owner current at that
				// moment decides.
				return Http3Ports.admit(owner.owner, name, peer);
			}
		});
		config.upstreamSocketListener(new UpstreamSocketListener() {
			@Override
			public void opening(InetSocketAddress local) {
				if(local!=null)
					upstream.opening(local.getPort());
			}
			@Override
			public void connected(InetSocketAddress local, InetSocketAddress remote) {
				// A pair is recorded only when both endpoints and their addresses are known.
				// Otherwise the event is dropped.
				if(local!=null && remote!=null && local.getAddress()!=null && remote.getAddress()!=null)
					upstream.connected(local.getPort(), Http3Ports.pair(local.getAddress(), local.getPort(), remote.getAddress(), remote.getPort()));
			}
			@Override
			public void closed(InetSocketAddress local) {
				if(local!=null)
					upstream.closed(local.getPort());
			}
		});
		Http3Proxy proxy=new Http3Proxy(config);
		// When start throws an unchecked exception or an Error, the proxy is closed before the
		// failure is rethrown.
		try {
			proxy.start();
			return proxy;
		} catch (RuntimeException | Error e) {
			close(proxy);
			throw e;
		}
	}
	
	/** True when the proxy can swap its credentials while running (embedding level 3 or later). */
	static boolean canUpdateCredentials() {
		return Http3Proxy.embeddingLevel()>=3;
	}
	
	/**
	 * Needs embedding level 3; see canUpdateCredentials.
	 */
	static void updateCredentials(Object proxy, X509Certificate[] chain, PrivateKey key) {
		((Http3Proxy)proxy).updateCredentials(Arrays.asList(chain), key);
	}
	
	static boolean isRunning(Object proxy) {
		return ((Http3Proxy)proxy).isRunning();
	}
	
	/**
	 * Close failures are logged and swallowed, so this can be called on failure paths such as the
	 * one in start.
	 */
	static void close(Object proxy) {
		try {
			((Http3Proxy)proxy).close();
		} catch (Throwable t) {
			Http3Ports.log(1, "HTTP/3 proxy did not close cleanly: "+t);
		}
	}
	
	/**
	 * Forwards the proxy's log lines to the server log, each prefixed with the
	 * port name so several proxies stay distinguishable.
	 */
	static final class CrushLog implements ProxyLog {
		private final String prefix;
		
		CrushLog(String name) {
			// For example, name "https1" gives lines like "[https1] message".
			this.prefix="["+name+"] ";
		}
		
		@Override
		public boolean enabled(int level) {
			return Http3Ports.enabled(level);
		}
		
		@Override
		public void log(int level, String message) {
			Http3Ports.log(level, prefix+message);
		}
		
		@Override
		public void log(int level, String message, Throwable error) {
			Http3Ports.log(level, prefix+message, error);
		}
	}
}
