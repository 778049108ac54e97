package net.velledex.client;

import net.velledex.rpc.auth.ClientAuth;
import net.velledex.rpc.gss.GssClientAuth;
import net.velledex.rpc.gss.GssConfig;
import net.velledex.rpc.gss.GssService;

/** Who a connection's calls are sent as: nobody, an AUTH_SYS uid, or a Kerberos login. */
public final class Nfs4Credentials {

    private final GssService service;
    private final GssConfig gss;
    private final String servicePrincipal;
    private final ClientAuth plain;

    private Nfs4Credentials(ClientAuth plain, GssService service, GssConfig gss, String servicePrincipal) {
        this.plain = plain;
        this.service = service;
        this.gss = gss;
        this.servicePrincipal = servicePrincipal;
    }

    public static Nfs4Credentials anonymous() {
        return new Nfs4Credentials(ClientAuth.none(), null, null, null);
    }

    public static Nfs4Credentials sys(String machineName, int uid, int gid, int[] gids) {
        return new Nfs4Credentials(ClientAuth.sys(machineName, uid, gid, gids), null, null, null);
    }

    /** RPCSEC_GSS with Kerberos V5; a null service principal means nfs@ the host connected to. */
    public static Nfs4Credentials gss(GssService service, GssConfig config, String servicePrincipal) {
        return new Nfs4Credentials(null, service, config, servicePrincipal);
    }

    /** The flavor for one connection: an RPCSEC_GSS context belongs to the connection it was made on. */
    ClientAuth forConnection() {
        return plain != null ? plain : new GssClientAuth(service, gss, servicePrincipal, 100003, 4);
    }
}
