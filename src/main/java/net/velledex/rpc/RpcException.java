package net.velledex.rpc;

import java.io.IOException;
import java.io.Serial;

/** A call that ONC RPC itself refuses (RFC 5531), before or instead of the program's answer. */
public class RpcException extends IOException {

    @Serial
    private static final long serialVersionUID = 1L;

    public RpcException(String message) {
        super(message);
    }

    /** Accepted, but not carried out: the accept_stat says why (1 PROG_UNAVAIL ... 5 SYSTEM_ERR). */
    public static final class Accept extends RpcException {
        @Serial
        private static final long serialVersionUID = 1L;

        private final int acceptStat;

        public Accept(int acceptStat, String message) {
            super(message);
            this.acceptStat = acceptStat;
        }

        public int acceptStat() {
            return acceptStat;
        }
    }

    /** Denied for its credentials: the auth_stat says why (1 AUTH_BADCRED ... 13, 14 for RPCSEC_GSS). */
    public static final class Auth extends RpcException {
        @Serial
        private static final long serialVersionUID = 1L;

        private final int authStat;

        public Auth(int authStat, String message) {
            super(message);
            this.authStat = authStat;
        }

        public int authStat() {
            return authStat;
        }
    }
}
