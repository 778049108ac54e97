package net.garnolia.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.dfs.DfsResolver;
import net.garnolia.client.transport.SmbTransportType;
import net.garnolia.client.util.SmbPaths;

/**
 * Where an application starts: connections to servers made with one configuration, closed
 * together when the client is.
 */
public final class SmbClient implements Closeable {

    private final SmbConfig config;
    private final DfsResolver dfs;
    private final List<SmbConnection> connections = new ArrayList<>();

    public SmbClient(SmbConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("config == null");
        }
        this.config = config;
        this.dfs = new DfsResolver(config);
    }

    /**
     * Connects and negotiates with {@code server}, which may carry a port, {@code host:port} or
     * {@code [v6]:port}; without one, 445 (443 over QUIC).
     */
    public SmbConnection connect(String server) throws IOException {
        String host = server;
        int port = config.transport() == SmbTransportType.QUIC ? 443 : 445;
        int colon = server.lastIndexOf(':');
        if (colon > 0 && server.indexOf(':') == colon || server.startsWith("[") && colon > server.indexOf(']')) {
            host = server.substring(0, colon);
            port = Integer.parseInt(server.substring(colon + 1));
        }
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        SmbConnection c = SmbConnection.open(host, port, config);
        synchronized (connections) {
            connections.add(c);
        }
        return c;
    }

    /**
     * Connects, logs on and connects the disk share {@code share} of {@code server}, following a
     * DFS referral of the share when the server is a DFS namespace.
     */
    public SmbDiskShare openShare(String server, String share, SmbCredentials credentials) throws IOException {
        SmbSession session = connect(server).authenticate(credentials);
        if (config.dfsEnabled() && session.connection().serverSupportsDfs()) {
            String target = dfs.resolve(session, "\\\\" + server + "\\" + share);
            if (target != null) {
                String[] t = SmbPaths.parseUnc(target);
                if (!t[0].equalsIgnoreCase(server) || !t[1].equalsIgnoreCase(share)) {
                    return openShare(t[0], t[1], credentials);
                }
            }
        }
        return session.connectShare(share);
    }

    /** Logs every session off and closes every connection. */
    @Override
    public void close() {
        List<SmbConnection> all;
        synchronized (connections) {
            all = new ArrayList<>(connections);
            connections.clear();
        }
        for (SmbConnection c : all) {
            c.close();
        }
    }
}
