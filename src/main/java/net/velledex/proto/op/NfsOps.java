package net.velledex.proto.op;

/** Which operation numbers NFSv4.1 defines. */
public final class NfsOps {

    private NfsOps() {
    }

    /**
     * The status for an operation this server does not carry out: NFS4ERR_NOTSUPP (10004) for one
     * NFSv4.1 defines (v4.0's own included, which 4.1 answers so), NFS4ERR_OP_ILLEGAL (10044)
     * for any other number.
     */
    public static int notSupportedStatus(int opcode) {
        return opcode >= 3 && opcode <= 58 ? 10004 : 10044;
    }
}
