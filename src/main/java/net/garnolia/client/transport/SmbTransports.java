package net.garnolia.client.transport;

import net.garnolia.client.SmbConfig;

/** Makes the transport a configuration asks for: direct TCP, or a QUIC stream. */
public final class SmbTransports {

    private SmbTransports() {
    }

    public static SmbTransport create(String host, int port, SmbConfig config) {
        if (config.transport() == SmbTransportType.QUIC) {
            return new QuicTransport(host, port, config);
        }
        return new TcpTransport(host, port, config.connectTimeoutMs(), true);
    }
}
