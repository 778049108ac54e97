package net.velledex.rpc.auth;

/**
 * Who sent a call, as its credential says. Only an RPCSEC_GSS caller (flavor 6) is authenticated:
 * an AUTH_SYS caller (flavor 1) only claims its uid, and an AUTH_NONE caller (flavor 0) claims nothing.
 *
 * @param flavor      the security flavor of the call
 * @param uid         the AUTH_SYS uid, else -1
 * @param gssName     the GSS initiator's name, such as user@REALM, else null
 * @param gssService  the rpc_gss_service_t the call was sent with (1 none, 2 integrity, 3 privacy), else 0
 * @param peerAddress the caller's IP address
 */
public record RpcPrincipal(int flavor, int uid, String gssName, int gssService, String peerAddress) {

    public static RpcPrincipal none(String peerAddress) {
        return new RpcPrincipal(0, -1, null, 0, peerAddress);
    }

    public static RpcPrincipal sys(int uid, String peerAddress) {
        return new RpcPrincipal(1, uid, null, 0, peerAddress);
    }

    public static RpcPrincipal gss(String name, int service, String peerAddress) {
        return new RpcPrincipal(6, -1, name, service, peerAddress);
    }

    public boolean isAuthenticated() {
        return flavor == 6 && gssName != null;
    }

    public String displayName() {
        return switch (flavor) {
            case 6 -> gssName + " at " + peerAddress;
            case 1 -> "uid " + uid + " at " + peerAddress;
            default -> "anonymous at " + peerAddress;
        };
    }

    @Override
    public String toString() {
        return displayName();
    }
}
