package net.garnolia.client.auth;

import net.garnolia.client.SmbException;

/** One logon's security exchange on the client: tokens out, the server's tokens in, a session key at the end. */
public interface Authenticator {

    /** The mechanism, for messages. */
    String mechanismName();

    /**
     * The next token to send, given the server's last one (null on the first call); null when
     * there is nothing more to send.
     */
    byte[] nextToken(byte[] serverToken) throws SmbException;

    boolean isComplete();

    /** The 16-byte session key SMB signs and seals with. */
    byte[] sessionKey();

    /** The mechanism's whole key, which keys the 256-bit ciphers. */
    byte[] fullSessionKey();

    /** Wipes the keys and the exchange. */
    void close();
}
