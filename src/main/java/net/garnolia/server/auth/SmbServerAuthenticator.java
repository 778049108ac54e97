package net.garnolia.server.auth;

/** The server side of one logon's security exchange: each SESSION_SETUP token in, a verdict out. */
public interface SmbServerAuthenticator {

    /** Takes the client's next security token. A malformed token is answered, never thrown. */
    SmbAuthResult accept(byte[] token);

    /** Wipes what the exchange holds. */
    void close();
}
