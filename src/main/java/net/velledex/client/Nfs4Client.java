package net.velledex.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.velledex.proto.Verifier;
import net.velledex.rpc.RpcClient;

/** An NFSv4.1 client: it connects to servers, each connection with a session of its own. */
public final class Nfs4Client implements Closeable {

    private final Nfs4Config config;
    /** Tells a server this client's instances apart: a new one makes the server drop an old one's state. */
    private final Verifier bootVerifier = Verifier.random();
    private final List<Nfs4Connection> connections = new CopyOnWriteArrayList<>();

    public Nfs4Client(Nfs4Config config) {
        this.config = config;
    }

    /** Connects, makes a session and learns the lease. */
    public Nfs4Connection connect(String host, Nfs4Credentials credentials) throws IOException {
        RpcClient rpc = RpcClient.connect(host, config.port(), config.rpc());
        Nfs4Connection connection = new Nfs4Connection(rpc, config, credentials.forConnection(), bootVerifier);
        try {
            connection.open();
        } catch (IOException | RuntimeException e) {
            rpc.close();
            throw e;
        }
        connections.add(connection);
        return connection;
    }

    @Override
    public void close() {
        for (Nfs4Connection c : connections) {
            c.close();
        }
        connections.clear();
    }
}
