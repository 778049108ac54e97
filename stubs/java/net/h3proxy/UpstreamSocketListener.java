/*
 * Stand-in for part of the separately shipped HTTP/3 proxy (HTTP3.jar) that
 * branevik.server.http3.Http3PortBridge embeds; see Http3Proxy.
 */
package net.h3proxy;

import java.net.InetSocketAddress;

/**
 * Told about each upstream TCP connection by its local address: bound (before connecting),
 * connected, closed.
 */
public interface UpstreamSocketListener {
	void opening(InetSocketAddress local);

	void connected(InetSocketAddress local, InetSocketAddress remote);

	void closed(InetSocketAddress local);
}
