/*
 * Maps each attribute number to a name and a value kind, and converts values between Java objects
 * and XDR by switching on that kind. decode goes through type, which throws XdrException for
 * numbers that have no kind. encode does the same lookup but throws IllegalArgumentException.
 * Compound values this class does not interpret are captured as their exact encoded bytes on read
 * and written back unchanged, so a decode followed by an encode reproduces them. isWritable
 * answers from a fixed bitmap of attribute numbers.
 */
package net.velledex.proto;

import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/**
 * The NFSv4.1 attributes (RFC 8881 section 5): their names, which may be set, and how each value
 * is written. Values are a Long for the counters and numbers, a Boolean, a String, an
 * {@link NfsTime}, a {@link SetTime}, a {@link Bitmap4}, an {@link FsId}, a {@link FileHandle} or a
 * {@link SpecData}; the ACLs and other compound values this server does not read are kept as their
 * encoded bytes.
 */
public final class Nfs4Attr {

    /**
     * ACL and ACL41 values are lists of ACEs that are skipped over and kept raw; RAW8 and RAW16
     * are fixed-size opaque fields.
     */
    private enum Type { BITMAP, UINT32, UINT64, BOOL, FSID, HANDLE, STRING, TIME, SETTIME, SPECDATA, ACL, ACL41, RAW8, RAW16 }

    /**
     * Indexed by attribute number, so each name's position is its number; inserting or removing an
     * entry shifts every later one.
     */
    private static final String[] NAMES = {
        "supported_attrs", "type", "fh_expire_type", "change", "size", "link_support", "symlink_support",
        "named_attr", "fsid", "unique_handles", "lease_time", "rdattr_error", "acl", "aclsupport", "archive",
        "cansettime", "case_insensitive", "case_preserving", "chown_restricted", "filehandle", "fileid",
        "files_avail", "files_free", "files_total", "fs_locations", "hidden", "homogeneous", "maxfilesize",
        "maxlink", "maxname", "maxread", "maxwrite", "mimetype", "mode", "no_trunc", "numlinks", "owner",
        "owner_group", "quota_avail_hard", "quota_avail_soft", "quota_used", "rawdev", "space_avail",
        "space_free", "space_total", "space_used", "system", "time_access", "time_access_set", "time_backup",
        "time_create", "time_delta", "time_metadata", "time_modify", "time_modify_set", "mounted_on_fileid",
        "dir_notif_delay", "dirent_notif_delay", "dacl", "sacl", "change_policy", "fs_status",
        "fs_layout_type", "layout_hint", "layout_type", "layout_blksize", "layout_alignment",
        "fs_locations_info", "mdsthreshold", "retention_get", "retention_set", "retentevt_get",
        "retentevt_set", "retention_hold", "mode_set_masked", "suppattr_exclcreat", "fs_charset_cap",
    };

    /**
     * Short aliases that keep the TYPES table compact.
     */
    private static final Type B = Type.BOOL;
    private static final Type U = Type.UINT32;
    private static final Type L = Type.UINT64;
    private static final Type T = Type.TIME;

    /** By attribute number; null where this library cannot read the value. */
    private static final Type[] TYPES = {
        Type.BITMAP, U, U, L, L, B, B, B, Type.FSID, B, U, U, Type.ACL, U, B,
        B, B, B, B, Type.HANDLE, L,
        L, L, L, null, B, B, L,
        U, U, L, L, Type.STRING, U, B, U, Type.STRING,
        Type.STRING, L, L, L, Type.SPECDATA, L,
        L, L, L, B, T, Type.SETTIME, T,
        T, T, T, T, Type.SETTIME, L,
        T, T, Type.ACL41, Type.ACL41, Type.RAW16, null,
        null, null, null, U, U,
        null, null, null, null, null,
        null, L, Type.RAW8, Type.BITMAP, U,
    };

    /**
     * Attribute numbers a client may set; this is membership only and says nothing about whether
     * that attribute's value can be decoded.
     */
    private static final Bitmap4 WRITABLE = Bitmap4.of(4, 12, 14, 25, 32, 33, 36, 37, 46, 48, 49, 50, 54, 58, 59,
            63, 70, 72, 73, 74);

    private Nfs4Attr() {
    }

    public static String name(int id) {
        // Negative ids and ids past the table get a generic label, so building a message never
        // indexes out of bounds.
        return id >= 0 && id < NAMES.length ? NAMES[id] : "attribute " + id;
    }

    public static boolean isWritable(int id) {
        return WRITABLE.isSet(id);
    }

    /**
     * A null slot and an id outside the table are treated alike, so an unreadable attribute fails
     * the whole decode rather than leaving the stream out of step.
     */
    private static Type type(int id) throws XdrException {
        Type t = id >= 0 && id < TYPES.length ? TYPES[id] : null;
        if (t == null) {
            throw new XdrException("the value of " + name(id) + " cannot be read here");
        }
        return t;
    }

    static Object decode(int id, Xdr x) throws XdrException {
        return switch (type(id)) {
            case BITMAP -> Bitmap4.decode(x);
            case UINT32 -> x.getUInt();
            case UINT64 -> x.getLong();
            case BOOL -> x.getBool();
            case FSID -> FsId.decode(x);
            case HANDLE -> FileHandle.decode(x);
            case STRING -> x.getString(4096);
            case TIME -> NfsTime.decode(x);
            case SETTIME -> SetTime.decode(x);
            case SPECDATA -> SpecData.decode(x);
            // The start position is captured before the skip runs, so raw returns every byte the
            // ACE list occupied, its count included.
            case ACL -> raw(x, x.position(), () -> skipAces(x));
            // This variant reads one 32-bit word ahead of the ACE list, and that word is kept in
            // the raw bytes too.
            case ACL41 -> raw(x, x.position(), () -> {
                x.getInt();
                skipAces(x);
            });
            case RAW8 -> x.getFixed(8);
            case RAW16 -> x.getFixed(16);
        };
    }

    /**
     * A callback like Runnable that may throw XdrException, so the skippers can report bad input.
     */
    private interface Skip {
        void run() throws XdrException;
    }

    /**
     * Runs skip to advance x, then copies the bytes from from up to the new position; from must be
     * read before skip runs.
     */
    private static byte[] raw(Xdr x, int from, Skip skip) throws XdrException {
        skip.run();
        return x.bytes(from, x.position());
    }

    private static void skipAces(Xdr x) throws XdrException {
        // Each ACE is three 32-bit words and an opaque of at most 4096 bytes; the number of ACEs
        // is capped at 4096.
        int n = x.getCount(4096);
        for (int i = 0; i < n; i++) {
            x.getInt();
            x.getInt();
            x.getInt();
            x.getOpaque(4096);
        }
    }

    static void encode(int id, Object value, Xdr x) {
        // Unlike in decode, an id with no kind here is a caller's error, so this throws
        // IllegalArgumentException and not XdrException.
        Type t = id >= 0 && id < TYPES.length ? TYPES[id] : null;
        if (t == null) {
            throw new IllegalArgumentException("the value of " + name(id) + " cannot be written here");
        }
        switch (t) {
            // Any Number is accepted; its long value is cast to int, so 4294967295L is written as
            // the word with all bits set.
            case UINT32 -> x.putInt((int) ((Number) value).longValue());
            case UINT64 -> x.putLong(((Number) value).longValue());
            case BOOL -> x.putBool((Boolean) value);
            case STRING -> x.putString((String) value);
            case BITMAP -> ((Bitmap4) value).encode(x);
            case FSID -> ((FsId) value).encode(x);
            case HANDLE -> ((FileHandle) value).encode(x);
            case TIME -> ((NfsTime) value).encode(x);
            case SETTIME -> ((SetTime) value).encode(x);
            case SPECDATA -> ((SpecData) value).encode(x);
            // The stored bytes are already in XDR form, so they are written with no length prefix;
            // a value that is not a byte[] throws ClassCastException.
            case ACL, ACL41, RAW8, RAW16 -> x.putRaw((byte[]) value, 0, ((byte[]) value).length);
        }
    }
}
