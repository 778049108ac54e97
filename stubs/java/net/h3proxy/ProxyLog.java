/*
 * Stand-in for part of the separately shipped HTTP/3 proxy (HTTP3.jar) that
 * branevik.server.http3.Http3PortBridge embeds; see Http3Proxy.
 */
package net.h3proxy;

/** Where the proxy writes its log; levels 0 (always) to 2 (debug), as the embedding uses them. */
public interface ProxyLog {
	boolean enabled(int level);

	void log(int level, String message);

	void log(int level, String message, Throwable error);
}
