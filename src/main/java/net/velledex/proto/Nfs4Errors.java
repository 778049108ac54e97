/*
 * Names NFSv4.1 status numbers and picks the status that matches a Java exception from the
 * filesystem layer. The name table is built once, when the class loads, by parsing a single string
 * of number-and-name pairs. fromException tests exception classes in a fixed order, then falls
 * back to the message text, and finally to the I/O error status.
 */
package net.velledex.proto;

import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.ReadOnlyFileSystemException;
import java.util.HashMap;
import java.util.Map;

import net.velledex.server.vfs.NfsTryAgainException;
import net.velledex.server.vfs.NfsUnsupportedException;

/** The NFSv4.1 status codes (nfsstat4): their names, and the status a Java failure stands for. */
public final class Nfs4Errors {

    /**
     * Written only during class initialisation, which the JVM completes before any thread can call
     * name, so later reads need no locking.
     */
    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        // The words alternate code, then name, separated by single spaces; a doubled space or an
        // odd word count would break the pairing in the loop below.
        String all = "0 NFS4_OK 1 PERM 2 NOENT 5 IO 6 NXIO 13 ACCESS 17 EXIST 18 XDEV 20 NOTDIR 21 ISDIR 22 INVAL "
                + "27 FBIG 28 NOSPC 30 ROFS 31 MLINK 63 NAMETOOLONG 66 NOTEMPTY 69 DQUOT 70 STALE 10001 BADHANDLE "
                + "10003 BAD_COOKIE 10004 NOTSUPP 10005 TOOSMALL 10006 SERVERFAULT 10007 BADTYPE 10008 DELAY "
                + "10009 SAME 10010 DENIED 10011 EXPIRED 10012 LOCKED 10013 GRACE 10014 FHEXPIRED "
                + "10015 SHARE_DENIED 10016 WRONGSEC 10017 CLID_INUSE 10018 RESOURCE 10019 MOVED "
                + "10020 NOFILEHANDLE 10021 MINOR_VERS_MISMATCH 10022 STALE_CLIENTID 10023 STALE_STATEID "
                + "10024 OLD_STATEID 10025 BAD_STATEID 10026 BAD_SEQID 10027 NOT_SAME 10028 LOCK_RANGE "
                + "10029 SYMLINK 10030 RESTOREFH 10031 LEASE_MOVED 10032 ATTRNOTSUPP 10033 NO_GRACE "
                + "10034 RECLAIM_BAD 10035 RECLAIM_CONFLICT 10036 BADXDR 10037 LOCKS_HELD 10038 OPENMODE "
                + "10039 BADOWNER 10040 BADCHAR 10041 BADNAME 10042 BAD_RANGE 10043 LOCK_NOTSUPP "
                + "10044 OP_ILLEGAL 10045 DEADLOCK 10046 FILE_OPEN 10047 ADMIN_REVOKED 10048 CB_PATH_DOWN "
                + "10049 BADIOMODE 10050 BADLAYOUT 10051 BAD_SESSION_DIGEST 10052 BADSESSION 10053 BADSLOT "
                + "10054 COMPLETE_ALREADY 10055 CONN_NOT_BOUND_TO_SESSION 10056 DELEG_ALREADY_WANTED "
                + "10057 BACK_CHAN_BUSY 10058 LAYOUTTRYLATER 10059 LAYOUTUNAVAILABLE 10060 NOMATCHING_LAYOUT "
                + "10061 RECALLCONFLICT 10062 UNKNOWN_LAYOUTTYPE 10063 SEQ_MISORDERED 10064 SEQUENCE_POS "
                + "10065 REQ_TOO_BIG 10066 REP_TOO_BIG 10067 REP_TOO_BIG_TO_CACHE 10068 RETRY_UNCACHED_REP "
                + "10069 UNSAFE_COMPOUND 10070 TOO_MANY_OPS 10071 OP_NOT_IN_SESSION 10072 HASH_ALG_UNSUPP "
                + "10074 CLIENTID_BUSY 10075 PNFS_IO_HOLE 10076 SEQ_FALSE_RETRY 10077 BAD_HIGH_SLOT "
                + "10078 DEADSESSION 10079 ENCR_ALG_UNSUPP 10080 PNFS_NO_LAYOUT 10081 NOT_ONLY_OP "
                + "10082 WRONG_CRED 10083 WRONG_TYPE 10084 DIRDELEG_UNAVAIL 10085 REJECT_DELEG "
                + "10086 RETURNCONFLICT 10087 DELEG_REVOKED";
        String[] words = all.split(" ");
        // Steps by two; if words[i] does not parse as an int, class loading fails with an
        // exception.
        for (int i = 0; i < words.length; i += 2) {
            int code = Integer.parseInt(words[i]);
            // Only code 0 keeps its word unchanged, giving NFS4_OK; every other name gets the
            // NFS4ERR_ prefix, so 10008 DELAY becomes NFS4ERR_DELAY.
            NAMES.put(code, code == 0 ? words[i + 1] : "NFS4ERR_" + words[i + 1]);
        }
    }

    private Nfs4Errors() {
    }

    public static String name(int status) {
        String name = NAMES.get(status);
        // A code not in the table, such as 10073, still gets a prefixed label built from the
        // number.
        return name != null ? name : "NFS4ERR_" + status;
    }

    /** The status a failure of the filesystem stands for; NFS4ERR_IO where nothing closer fits. */
    public static int fromException(Throwable t) {
        // The first matching instanceof wins, so the order matters where classes overlap;
        // NoSuchFileException, for example, gives 2 (NOENT), and a loop gives 10029 (SYMLINK).
        if (t instanceof NoSuchFileException) return 2;
        if (t instanceof FileAlreadyExistsException) return 17;
        if (t instanceof DirectoryNotEmptyException) return 66;
        if (t instanceof NotDirectoryException) return 20;
        if (t instanceof AccessDeniedException) return 13;
        if (t instanceof FileSystemLoopException) return 10029;
        if (t instanceof ReadOnlyFileSystemException) return 30;
        if (t instanceof NfsTryAgainException) return 10008;
        if (t instanceof NfsUnsupportedException) return 10004;
        // A null message is treated as empty, so the text tests below never throw.
        String message = t.getMessage() == null ? "" : t.getMessage();
        // Text tests run only after every class test fails: a message starting with "quota
        // exceeded" gives 69 (DQUOT), and one containing "No space left" anywhere gives 28
        // (NOSPC); the quota test runs first.
        if (message.startsWith("quota exceeded")) return 69;
        if (message.contains("No space left")) return 28;
        // Any other failure, including other IOExceptions and runtime errors, becomes 5 (IO).
        return 5;
    }
}
