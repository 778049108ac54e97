package net.garnolia.server.auth;

/** Who a session belongs to: an authenticated account, a guest, or the anonymous (null) logon. */
public final class SmbPrincipal {

    private final String domain;
    private final String username;
    private final boolean guest;
    private final boolean anonymous;

    private SmbPrincipal(String domain, String username, boolean guest, boolean anonymous) {
        this.domain = domain == null ? "" : domain;
        this.username = username == null ? "" : username;
        this.guest = guest;
        this.anonymous = anonymous;
    }

    public static SmbPrincipal authenticated(String domain, String username) {
        return new SmbPrincipal(domain, username, false, false);
    }

    /** A guest standing in for the account the client named. */
    public static SmbPrincipal guest(String domain, String username) {
        return new SmbPrincipal(domain, username, true, false);
    }

    public static SmbPrincipal anonymous() {
        return new SmbPrincipal("", "", false, true);
    }

    public String domain() {
        return domain;
    }

    public String username() {
        return username;
    }

    public boolean isGuest() {
        return guest;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    /** Neither guest nor anonymous. */
    public boolean isAuthenticated() {
        return !guest && !anonymous;
    }

    /** {@code DOMAIN\\user}, or the user alone when there is no domain. */
    public String qualifiedName() {
        if (anonymous) {
            return "<anonymous>";
        }
        return domain.isEmpty() ? username : domain + "\\" + username;
    }

    @Override
    public String toString() {
        return qualifiedName() + (guest ? " (guest)" : "");
    }
}
