package net.garnolia.server.auth;

/** Where the server's accounts come from. */
public interface SmbUserRegistry {

    /** The 16-byte NT hash of the account, which the caller wipes, or null when NTLM cannot log it on. */
    byte[] ntHash(String domain, String username);

    /** The principal of an account whose password has verified, or null when there is none. */
    SmbPrincipal principal(String domain, String username);

    /** The principal a verified Kerberos client ({@code alice@REALM}) maps to, or null. */
    SmbPrincipal kerberosPrincipal(String clientPrincipal);

    boolean allowAnonymous();

    boolean allowGuest();
}
