/*
 * Holds SMB2 NT status codes as public int constants and derives their printable names by
 * reflection when the class loads. The top two bits of a code select its class, which isError and
 * isWarning test with an unsigned shift, while isSuccess matches only the exact zero value. The
 * static block scans every public static int field into NAMES, and name and describe then look
 * codes up there, falling back to an eight-digit uppercase hex string for any value without a
 * constant.
 */
package net.garnolia.client.smb2;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * NT status codes carried in SMB2 response headers.
 *
 * <p>{@link #name(int)} and {@link #describe(int)} fall back to a hex rendering for codes that
 * are not listed here.
 */
public final class NtStatus {
    /**
     * Only static members are used, so construction is blocked.
     */
    private NtStatus() {}

    public static final int SUCCESS = 0x00000000;

    /** The operation is pending at the server; the final response follows asynchronously. */
    public static final int PENDING = 0x00000103;

    /**
     * Like PENDING, this code has its top two bits clear, so isSuccess, isError and isWarning all
     * return false for it.
     */
    public static final int NOTIFY_CLEANUP = 0x0000010B;

    /** CHANGE_NOTIFY response: the changes did not fit, enumerate the directory instead. */
    public static final int NOTIFY_ENUM_DIR = 0x0000010C;

    /**
     * The leading 8 puts this code and NO_MORE_FILES in the warning class: 0x80000005 >>> 30 is 2.
     */
    public static final int BUFFER_OVERFLOW = 0x80000005;

    public static final int NO_MORE_FILES = 0x80000006;

    /** A warning, not an error: the path reached a symbolic link. */
    public static final int STOPPED_ON_SYMLINK = 0x8000002D;

    public static final int UNSUCCESSFUL = 0xC0000001;

    public static final int NOT_IMPLEMENTED = 0xC0000002;

    public static final int INVALID_INFO_CLASS = 0xC0000003;

    public static final int INFO_LENGTH_MISMATCH = 0xC0000004;

    public static final int ACCESS_VIOLATION = 0xC0000005;

    public static final int INVALID_HANDLE = 0xC0000008;

    public static final int INVALID_PARAMETER = 0xC000000D;

    public static final int NO_SUCH_DEVICE = 0xC000000E;

    public static final int NO_SUCH_FILE = 0xC000000F;

    public static final int INVALID_DEVICE_REQUEST = 0xC0000010;

    public static final int END_OF_FILE = 0xC0000011;

    /**
     * Its C prefix places it in the error class, so isError returns true for it.
     */
    public static final int MORE_PROCESSING_REQUIRED = 0xC0000016;

    public static final int ACCESS_DENIED = 0xC0000022;

    public static final int BUFFER_TOO_SMALL = 0xC0000023;

    public static final int OBJECT_TYPE_MISMATCH = 0xC0000024;

    public static final int OBJECT_NAME_INVALID = 0xC0000033;

    public static final int OBJECT_NAME_NOT_FOUND = 0xC0000034;

    public static final int OBJECT_NAME_COLLISION = 0xC0000035;

    public static final int OBJECT_PATH_INVALID = 0xC0000039;

    public static final int OBJECT_PATH_NOT_FOUND = 0xC000003A;

    public static final int OBJECT_PATH_SYNTAX_BAD = 0xC000003B;

    public static final int SHARING_VIOLATION = 0xC0000043;

    public static final int EAS_NOT_SUPPORTED = 0xC000004F;

    public static final int NO_EAS_ON_FILE = 0xC0000052;

    public static final int FILE_LOCK_CONFLICT = 0xC0000054;

    public static final int LOCK_NOT_GRANTED = 0xC0000055;

    public static final int DELETE_PENDING = 0xC0000056;

    public static final int PRIVILEGE_NOT_HELD = 0xC0000061;

    public static final int WRONG_PASSWORD = 0xC000006A;

    public static final int LOGON_FAILURE = 0xC000006D;

    public static final int ACCOUNT_RESTRICTION = 0xC000006E;

    public static final int INVALID_LOGON_HOURS = 0xC000006F;

    public static final int INVALID_WORKSTATION = 0xC0000070;

    public static final int PASSWORD_EXPIRED = 0xC0000071;

    public static final int ACCOUNT_DISABLED = 0xC0000072;

    public static final int NONE_MAPPED = 0xC0000073;

    public static final int RANGE_NOT_LOCKED = 0xC000007E;

    public static final int DISK_FULL = 0xC000007F;

    public static final int DFS_EXIT_PATH_FOUND = 0xC000009B;

    public static final int DEVICE_DATA_ERROR = 0xC000009C;

    public static final int MEDIA_WRITE_PROTECTED = 0xC00000A2;

    public static final int INSUFFICIENT_RESOURCES = 0xC000009A;

    public static final int FILE_INVALID = 0xC0000098;

    public static final int BAD_IMPERSONATION_LEVEL = 0xC00000A5;

    public static final int INVALID_PIPE_STATE = 0xC00000AD;

    public static final int PIPE_BUSY = 0xC00000AE;

    public static final int PIPE_DISCONNECTED = 0xC00000B0;

    public static final int PIPE_CLOSING = 0xC00000B1;

    public static final int PIPE_LISTENING = 0xC00000B3;

    public static final int IO_TIMEOUT = 0xC00000B5;

    public static final int FILE_IS_A_DIRECTORY = 0xC00000BA;

    public static final int NOT_SUPPORTED = 0xC00000BB;

    public static final int REMOTE_NOT_LISTENING = 0xC00000BC;

    public static final int BAD_NETWORK_PATH = 0xC00000BE;

    public static final int NETWORK_BUSY = 0xC00000BF;

    public static final int DEVICE_DOES_NOT_EXIST = 0xC00000C0;

    public static final int NETWORK_ACCESS_DENIED = 0xC00000CA;

    public static final int NETWORK_NAME_DELETED = 0xC00000C9;

    public static final int BAD_NETWORK_NAME = 0xC00000CC;

    public static final int TOO_MANY_SESSIONS = 0xC00000CE;

    public static final int REQUEST_NOT_ACCEPTED = 0xC00000D0;

    public static final int DIRECTORY_NOT_EMPTY = 0xC0000101;

    public static final int NOT_A_DIRECTORY = 0xC0000103;

    public static final int TOO_MANY_OPENED_FILES = 0xC000011F;

    public static final int CANCELLED = 0xC0000120;

    public static final int CANNOT_DELETE = 0xC0000121;

    public static final int FILE_CLOSED = 0xC0000128;

    public static final int LOGON_TYPE_NOT_GRANTED = 0xC000015B;

    public static final int NO_TRUST_SAM_ACCOUNT = 0xC000018B;

    public static final int TRUSTED_RELATIONSHIP_FAILURE = 0xC000018D;

    public static final int INVALID_LOCK_RANGE = 0xC00001A1;

    public static final int NO_LOGON_SERVERS = 0xC000005E;

    public static final int USER_SESSION_DELETED = 0xC0000203;

    public static final int INSUFF_SERVER_RESOURCES = 0xC0000205;

    public static final int CONNECTION_DISCONNECTED = 0xC000020C;

    public static final int CONNECTION_RESET = 0xC000020D;

    public static final int NOT_FOUND = 0xC0000225;

    public static final int ACCOUNT_LOCKED_OUT = 0xC0000234;

    public static final int CONNECTION_REFUSED = 0xC0000236;

    public static final int USER_MAPPED_FILE = 0xC0000243;

    public static final int PATH_NOT_COVERED = 0xC0000257;

    public static final int DFS_UNAVAILABLE = 0xC000026D;

    public static final int VOLUME_DISMOUNTED = 0xC000026E;

    public static final int NOT_A_REPARSE_POINT = 0xC0000275;

    public static final int NETWORK_SESSION_EXPIRED = 0xC000035C;

    public static final int SMB_TOO_MANY_UIDS = 0xC000205A;

    public static final int SERVER_UNAVAILABLE = 0xC0000466;

    public static final int FILE_NOT_AVAILABLE = 0xC0000467;

    public static final int VIRUS_INFECTED = 0xC0000906;

    public static final int INVALID_SIGNATURE = 0xC000A000;

    public static final int HASH_NOT_SUPPORTED = 0xC000A100;

    /** Whether this is {@code STATUS_SUCCESS}. */
    public static boolean isSuccess(int status) {
        // Only the exact value zero counts; PENDING and other codes whose top two bits are 00
        // return false here.
        return status == SUCCESS;
    }

    /** Whether this is an error-class status. */
    public static boolean isError(int status) {
        // The unsigned shift keeps only the top two bits as a value from 0 to 3, so 0xC0000022
        // gives 3; a signed shift would give -1 for the same code and never equal 3.
        return (status >>> 30) == 3;
    }

    /** Whether this is a warning-class status. */
    public static boolean isWarning(int status) {
        // A code starting with 8 to B in hex, such as 0x80000006, shifts down to 2.
        return (status >>> 30) == 2;
    }

    /**
     * This field must be declared above the static block, because static initializers run in
     * source order and the block would otherwise find NAMES null.
     */
    private static final Map<Integer, String> NAMES = new HashMap<>(256);

    static {
        // Reflection finds every declared field, so adding a public static int constant above is
        // enough to give it a name; no separate table needs updating.
        for (Field f : NtStatus.class.getDeclaredFields()) {
            // The type check skips NAMES itself, which is a Map, and any field of another type.
            if (f.getType() == int.class) {
                int mod = f.getModifiers();
                // Non-public or instance int fields are left out of the table.
                if (Modifier.isStatic(mod) && Modifier.isPublic(mod)) {
                    try {
                        // getInt(null) reads a static field without an instance, and the prefix
                        // turns ACCESS_DENIED into STATUS_ACCESS_DENIED. When two constants share
                        // a value, putIfAbsent keeps whichever one the reflection order yields
                        // first, and that order is not specified.
                        NAMES.putIfAbsent(f.getInt(null), "STATUS_" + f.getName());
                    } catch (IllegalAccessException ignored) {
                        // not possible for public fields
                    }
                }
            }
        }
    }

    /** The constant name of a status code, or a hex rendering when the code is unknown. */
    public static String name(int status) {
        // A lookup miss yields null, which selects the hex fallback.
        String n = NAMES.get(status);
        // The format pads to eight uppercase digits, so 0x5 prints as 0x00000005 and -1 as
        // 0xFFFFFFFF.
        return n != null ? n : String.format("0x%08X", status);
    }

    /** The constant name of a status code with its hex value, or only the hex value when unknown. */
    public static String describe(int status) {
        String n = NAMES.get(status);
        // A known code gets both parts, as in STATUS_ACCESS_DENIED (0xC0000022), while an unknown
        // one prints the same bare hex as name does.
        return n != null ? n + " (0x" + String.format("%08X", status) + ")"
                : String.format("0x%08X", status);
    }
}
