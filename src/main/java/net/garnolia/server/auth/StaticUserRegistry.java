package net.garnolia.server.auth;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.garnolia.client.crypto.Md4;

/** A fixed set of NTLM accounts, each under a domain, held as NT hashes. */
public final class StaticUserRegistry implements SmbUserRegistry {

    private final Map<String, byte[]> hashes = new ConcurrentHashMap<>();

    /** Adds {@code user} under {@code domain}; the password itself is not kept. */
    public StaticUserRegistry addUser(String domain, String user, char[] password) {
        // Adding the same domain and user again, in any letter case, replaces the earlier hash.
        hashes.put(key(domain, user), Md4.hash(new String(password).getBytes(StandardCharsets.UTF_16LE)));
        return this;
    }

    private static String key(String domain, String user) {
        // Null parts become empty before lower-casing. For example, (null, "Bob") and ("", "bob")
        // both give the same key, a backslash followed by bob.
        return ((domain == null ? "" : domain) + "\\" + (user == null ? "" : user)).toLowerCase(Locale.ROOT);
    }

    @Override
    public byte[] ntHash(String domain, String username) {
        byte[] h = hashes.get(key(domain, username));
        // Returns a copy, so the caller can wipe it without touching the stored hash.
        return h == null ? null : h.clone();
    }

    @Override
    public SmbPrincipal principal(String domain, String username) {
        return hashes.containsKey(key(domain, username)) ? SmbPrincipal.authenticated(domain, username) : null;
    }

    @Override
    public SmbPrincipal kerberosPrincipal(String clientPrincipal) {
        return null;
    }

    @Override
    public boolean allowAnonymous() {
        return false;
    }

    @Override
    public boolean allowGuest() {
        return false;
    }
}
