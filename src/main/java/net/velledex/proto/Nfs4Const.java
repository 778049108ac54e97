/*
 * Turns operation and file-type numbers into readable labels for messages by indexing fixed
 * arrays, and falls back to a generic label for numbers the arrays do not cover.
 */
package net.velledex.proto;

/** Names of the NFSv4.1 operations and file types, for messages. */
public final class Nfs4Const {

    /**
     * Indexed by opcode; slots 0 to 2 are null, so opcodes 0, 1 and 2 print as "op 0", "op 1" and
     * "op 2".
     */
    private static final String[] OPS = {
        null, null, null, "ACCESS", "CLOSE", "COMMIT", "CREATE", "DELEGPURGE", "DELEGRETURN", "GETATTR", "GETFH",
        "LINK", "LOCK", "LOCKT", "LOCKU", "LOOKUP", "LOOKUPP", "NVERIFY", "OPEN", "OPENATTR", "OPEN_CONFIRM",
        "OPEN_DOWNGRADE", "PUTFH", "PUTPUBFH", "PUTROOTFH", "READ", "READDIR", "READLINK", "REMOVE", "RENAME",
        "RENEW", "RESTOREFH", "SAVEFH", "SECINFO", "SETATTR", "SETCLIENTID", "SETCLIENTID_CONFIRM", "VERIFY",
        "WRITE", "RELEASE_LOCKOWNER", "BACKCHANNEL_CTL", "BIND_CONN_TO_SESSION", "EXCHANGE_ID", "CREATE_SESSION",
        "DESTROY_SESSION", "FREE_STATEID", "GET_DIR_DELEGATION", "GETDEVICEINFO", "GETDEVICELIST", "LAYOUTCOMMIT",
        "LAYOUTGET", "LAYOUTRETURN", "SECINFO_NO_NAME", "SEQUENCE", "SET_SSV", "TEST_STATEID", "WANT_DELEGATION",
        "DESTROY_CLIENTID", "RECLAIM_COMPLETE",
    };

    /**
     * Index 0 is null, so type 0 prints as "file type 0".
     */
    private static final String[] TYPES = {
        null, "regular file", "directory", "block device", "character device", "symbolic link", "socket", "fifo",
        "attribute directory", "named attribute",
    };

    private Nfs4Const() {
    }

    public static String opName(int opcode) {
        // 10044 lies far past the array's end, so it is checked before the index lookup.
        if (opcode == 10044) {
            return "ILLEGAL";
        }
        return opcode >= 0 && opcode < OPS.length && OPS[opcode] != null ? OPS[opcode] : "op " + opcode;
    }

    public static String typeName(int type) {
        return type >= 0 && type < TYPES.length && TYPES[type] != null ? TYPES[type] : "file type " + type;
    }
}
