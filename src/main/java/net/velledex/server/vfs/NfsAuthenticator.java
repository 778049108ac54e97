package net.velledex.server.vfs;

import java.io.IOException;

import net.velledex.rpc.auth.RpcPrincipal;

/**
 * Resolves the {@link NfsFileSystem} that a client acts against, from the
 * credentials it presented.
 */
@FunctionalInterface
public interface NfsAuthenticator {

    /**
     * @param principal the credentials the client presented
     * @return the filesystem those credentials may act against
     * @throws IOException to reject the call
     */
    NfsFileSystem authenticate(RpcPrincipal principal) throws IOException;

    /** Whether the returned filesystem may be cached. */
    default boolean isCacheable() {
        return true;
    }

    /** An authenticator that serves the same filesystem to every client. */
    static NfsAuthenticator fixed(final NfsFileSystem filesystem) {
        return new NfsAuthenticator() {
            @Override
            public NfsFileSystem authenticate(final RpcPrincipal principal) {
                return filesystem;
            }

            @Override
            public boolean isCacheable() {
                return true;
            }

            @Override
            public String toString() {
                return "NfsAuthenticator.fixed(" + filesystem + ")";
            }
        };
    }
}
