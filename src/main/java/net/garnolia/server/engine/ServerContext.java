/*
 * Bundles the connection, session and tree that one request is handled in, so a handler takes a
 * single object. The three references are fixed when the context is built, while the
 * configuration, dialect and size limits are looked up on the connection on each call.
 */
package net.garnolia.server.engine;

import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.server.SmbServerConfig;

/** What a handler serves a request in: the connection, the session, and the tree when there is one. */
public final class ServerContext {

    private final ServerConnection connection;
    private final ServerSession session;
    private final ServerTree tree;

    public ServerContext(ServerConnection connection, ServerSession session, ServerTree tree) {
        this.connection = connection;
        this.session = session;
        this.tree = tree;
    }

    public ServerConnection connection() {
        return connection;
    }

    public ServerSession session() {
        return session;
    }

    public ServerTree tree() {
        return tree;
    }

    /**
     * Each of these getters delegates on every call rather than copying at construction, so any
     * later change on the connection shows through.
     */
    public SmbServerConfig config() {
        return connection.config();
    }

    public Smb2Dialect dialect() {
        return connection.dialect();
    }

    public int maxTransactSize() {
        return connection.maxTransactSize();
    }

    public int maxReadSize() {
        return connection.maxReadSize();
    }

    public int maxWriteSize() {
        return connection.maxWriteSize();
    }
}
