package net.garnolia.client;

import javax.security.auth.Subject;

/** Who logs on, and with what: a password or NT hash for NTLM, or a Kerberos source. */
public final class SmbCredentials {

    public enum Type {
        ANONYMOUS, GUEST, PASSWORD, NT_HASH, KERBEROS_PASSWORD, KERBEROS_KEYTAB, KERBEROS_CACHE, KERBEROS_SUBJECT
    }

    private final Type type;
    private final String domain;
    private final String username;
    private final char[] password;
    private final byte[] ntHash;
    private final String file;
    private final Subject subject;

    private SmbCredentials(Type type, String domain, String username, char[] password, byte[] ntHash,
            String file, Subject subject) {
        this.type = type;
        this.domain = domain == null ? "" : domain;
        this.username = username == null ? "" : username;
        this.password = password;
        this.ntHash = ntHash;
        this.file = file;
        this.subject = subject;
    }

    /**
     * A user and password for NTLM. {@code DOMAIN/user}, {@code DOMAIN\\user} and
     * {@code user@domain} carry the domain; a bare name has none. {@code guest} logs on as guest.
     */
    public static SmbCredentials of(String user, char[] password) {
        String u = user == null ? "" : user;
        String d = "";
        int cut = Math.max(u.indexOf('/'), u.indexOf('\\'));
        if (cut >= 0) {
            d = u.substring(0, cut);
            u = u.substring(cut + 1);
        } else if (u.lastIndexOf('@') > 0) {
            d = u.substring(u.lastIndexOf('@') + 1);
            u = u.substring(0, u.lastIndexOf('@'));
        }
        Type t = u.equalsIgnoreCase("guest") ? Type.GUEST : Type.PASSWORD;
        return new SmbCredentials(t, d, u, password == null ? new char[0] : password.clone(), null, null, null);
    }

    public static SmbCredentials anonymous() {
        return new SmbCredentials(Type.ANONYMOUS, "", "", new char[0], null, null, null);
    }

    /** A Kerberos principal ({@code user@REALM}) and its password, for the built-in client or the JVM's. */
    public static SmbCredentials kerberos(String principal, char[] password) {
        return new SmbCredentials(Type.KERBEROS_PASSWORD, "", principal, password.clone(), null, null, null);
    }

    public static SmbCredentials kerberosKeytab(String principal, String keytab) {
        return new SmbCredentials(Type.KERBEROS_KEYTAB, "", principal, null, null, keytab, null);
    }

    /** The tickets of a credential cache file, under the principal it holds. */
    public static SmbCredentials kerberosCache(String cache) {
        return new SmbCredentials(Type.KERBEROS_CACHE, "", "", null, null, cache, null);
    }

    /** Whatever Kerberos credentials the JVM already holds (its login Subject). */
    public static SmbCredentials kerberosFromSubject() {
        return new SmbCredentials(Type.KERBEROS_SUBJECT, "", "", null, null, null, null);
    }

    public Type type() {
        return type;
    }

    public String domain() {
        return domain;
    }

    public String username() {
        return username;
    }

    public char[] password() {
        return password;
    }

    public byte[] ntHash() {
        return ntHash;
    }

    /** The keytab or the credential cache. */
    public String file() {
        return file;
    }

    /** The Subject carrying Kerberos credentials; null takes the JVM's. */
    public Subject subject() {
        return subject;
    }

    /** Credentials name no service principal of their own; {@link SmbConfig#servicePrincipalName()} does. */
    public String servicePrincipalName() {
        return null;
    }

    public boolean isKerberos() {
        return type.name().startsWith("KERBEROS");
    }

    public boolean isAnonymous() {
        return type == Type.ANONYMOUS;
    }

    @Override
    public String toString() {
        return type + " " + (domain.isEmpty() ? "" : domain + "\\") + username;
    }
}
