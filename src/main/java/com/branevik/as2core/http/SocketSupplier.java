package com.branevik.as2core.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens the connection for one exchange with a URL's host; the caller closes it.
 */
@FunctionalInterface
public interface SocketSupplier {

	/**
	 * A connected socket, TLS-negotiated for https. `pinned`, when set, is the vetted address to connect to
	 * instead of looking the host up again.
	 */
	Socket connect(URI uri, InetAddress pinned, int timeoutMs) throws IOException;

	/**
	 * Plain sockets for http; for https, `tls` (the JVM's default factory when null) with the host name
	 * checked against the certificate.
	 */
	static SocketSupplier direct(SSLSocketFactory tls) {
		return (uri, pinned, timeoutMs) -> {
			String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
			boolean secure = scheme.equals("https");
			if (!secure && !scheme.equals("http")) throw new IOException("not an http or https URL: " + scheme);
			String host = uri.getHost();
			if (host == null) throw new IOException("a URL without a host");
			int port = uri.getPort() > 0 ? uri.getPort() : secure ? 443 : 80;
			InetSocketAddress target = pinned != null ? new InetSocketAddress(pinned, port) : new InetSocketAddress(host, port);
			Socket s = new Socket();
			try {
				s.connect(target, timeoutMs);
				if (!secure) return s;
				SSLSocketFactory f = tls != null ? tls : (SSLSocketFactory) SSLSocketFactory.getDefault();
				String name = host.startsWith("[") ? host.substring(1, host.length() - 1) : host;
				SSLSocket ssl = (SSLSocket) f.createSocket(s, name, port, true);
				SSLParameters p = ssl.getSSLParameters();
				p.setEndpointIdentificationAlgorithm("HTTPS");
				ssl.setSSLParameters(p);
				ssl.setSoTimeout(timeoutMs);
				ssl.startHandshake();
				return ssl;
			} catch (IOException | RuntimeException e) {
				s.close();
				throw e;
			}
		};
	}
}
