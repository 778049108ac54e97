package net.velledex.server;

import java.io.IOException;
import java.util.Map;
import java.util.function.Supplier;

import net.velledex.proto.Bitmap4;
import net.velledex.proto.Fattr4;
import net.velledex.proto.FileHandle;
import net.velledex.proto.FsId;
import net.velledex.proto.Nfs4Attr;
import net.velledex.proto.NfsTime;
import net.velledex.proto.SetTime;
import net.velledex.proto.SpecData;
import net.velledex.server.vfs.NfsAttributeUpdate;
import net.velledex.server.vfs.NfsFile;
import net.velledex.server.vfs.NfsFileAttributes;
import net.velledex.server.vfs.NfsFileSystem;
import net.velledex.server.vfs.NfsSpace;

/**
 * Encodes the attributes of a file for GETATTR, and decodes the attributes a caller asks to set.
 *
 * <p>An attribute that is requested but not supported is omitted from the reply rather than
 * failed.
 */
final class AttributeCodec {

    /**
     * The server's view of a file system and of a particular file in it.
     *
     * @param attributes  the file whose attributes are being read
     * @param handle      the handle by which the client names that file
     * @param filesystem  the file system the file lives on
     * @param space       the capacity of that file system, resolved on first use
     * @param leaseSeconds the lease interval to report
     * @param fsid        the file system id to report
     * @param rdattrError the status to report once RDATTR_ERROR is asked for
     */
    record Context(NfsFileAttributes attributes, FileHandle handle, NfsFileSystem filesystem,
                   Supplier<NfsSpace> space, int leaseSeconds, FsId fsid, int rdattrError) {
    }

    private AttributeCodec() {
    }

    /** The attribute ids this server supports. */
    static Bitmap4 supportedAttributes() {
        return Bitmap4.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 16, 17, 18, 19, 20, 21, 22, 23, 26, 27, 28, 29,
                30, 31, 33, 34, 35, 36, 37, 41, 42, 43, 44, 45, 47, 48, 50, 51, 52, 53, 54, 55, 75);
    }

    /** The attributes that may be set by an exclusive create. */
    static Bitmap4 exclusiveCreateAttributes() {
        return Bitmap4.of(4, 33, 36, 37, 48, 54);
    }

    /** The attributes this server can set. */
    static Bitmap4 writableAttributes() {
        return Bitmap4.of(4, 33, 36, 37, 48, 54, 50);
    }

    /**
     * Encodes the requested attributes that this server can provide.
     *
     * @param requested the attributes the caller asked for
     * @param ctx       the file and file system the attributes describe
     * @return the corresponding attribute container
     */
    static Fattr4 encode(Bitmap4 requested, Context ctx) {
        Fattr4.Builder out = Fattr4.builder();
        NfsFileAttributes a = ctx.attributes();
        NfsFileSystem fs = ctx.filesystem();
        // ids are the NFSv4 attribute numbers
        for (int id : requested.toArray()) {
            switch (id) {
                case 0 -> out.set(id, supportedAttributes());
                case 1 -> out.setUint(id, a.type().wireValue());
                case 2 -> out.setUint(id, fs.idsSurviveRename() ? 0L : 2L);
                case 3 -> out.setUint(id, a.changeId());
                case 4 -> out.setUint(id, a.size());
                case 5 -> out.setBool(id, true);
                case 6 -> out.setBool(id, true);
                case 7 -> out.setBool(id, false);
                case 8 -> out.set(id, ctx.fsid());
                case 9 -> out.setBool(id, true);
                case 10 -> out.setUint(id, ctx.leaseSeconds());
                case 11 -> out.setUint(id, ctx.rdattrError());
                case 13 -> out.setUint(id, 0L);
                case 15 -> out.setBool(id, true);
                case 16 -> out.setBool(id, fs.isCaseInsensitive());
                case 17 -> out.setBool(id, fs.isCasePreserving());
                case 18 -> out.setBool(id, true);
                case 19 -> out.set(id, ctx.handle());
                case 20 -> out.setUint(id, a.fileId());
                case 21 -> out.setUint(id, ctx.space().get().availableFiles());
                case 22 -> out.setUint(id, ctx.space().get().freeFiles());
                case 23 -> out.setUint(id, ctx.space().get().totalFiles());
                case 26 -> out.setBool(id, true);
                case 27 -> out.setUint(id, fs.maxFileSize());
                case 28 -> out.setUint(id, 32000L);
                case 29 -> out.setUint(id, fs.maxNameLength());
                case 30 -> out.setUint(id, 1048576L);
                case 31 -> out.setUint(id, 1048576L);
                case 33 -> out.setUint(id, a.mode());
                case 34 -> out.setBool(id, true);
                case 35 -> out.setUint(id, a.linkCount());
                case 36 -> out.setString(id, a.owner());
                case 37 -> out.setString(id, a.group());
                case 41 -> out.set(id, SpecData.ZERO);
                case 42 -> out.setUint(id, ctx.space().get().availableBytes());
                case 43 -> out.setUint(id, ctx.space().get().freeBytes());
                case 44 -> out.setUint(id, ctx.space().get().totalBytes());
                case 45 -> out.setUint(id, a.spaceUsed());
                case 47 -> out.setTime(id, NfsTime.ofMillis(a.accessedMillis()));
                case 50 -> out.setTime(id, NfsTime.ofMillis(a.createdMillis()));
                case 51 -> out.setTime(id, new NfsTime(0, 1_000_000));
                case 52 -> out.setTime(id, NfsTime.ofMillis(a.metadataMillis()));
                case 53 -> out.setTime(id, NfsTime.ofMillis(a.modifiedMillis()));
                case 55 -> out.setUint(id, a.fileId());
                case 75 -> out.set(id, exclusiveCreateAttributes());
                default -> { /* unsupported attribute: omitted */ }
            }
        }
        return out.build();
    }

    /**
     * Encodes a reply carrying only RDATTR_ERROR with the given status, if that was asked for.
     *
     * @param requested the attributes the caller asked for
     * @param status    the status to report
     * @return RDATTR_ERROR alone, or no attributes at all
     */
    static Fattr4 rdattrError(Bitmap4 requested, int status) {
        if (!requested.isSet(11)) {
            return Fattr4.EMPTY;                                    // RDATTR_ERROR was not asked for
        }
        return Fattr4.builder().setUint(11, status).build();
    }

    /**
     * Decodes attributes the caller asked to set into an update.
     *
     * @param attrs the attribute names and values as supplied by the caller
     * @return an update carrying them
     * @throws NfsStatusException if one of them is not a settable attribute, or is one this
     *                            server cannot set
     */
    static NfsAttributeUpdate decode(Fattr4 attrs) throws NfsStatusException {
        NfsAttributeUpdate update = NfsAttributeUpdate.empty();
        for (Map.Entry<Integer, Object> entry : attrs.asMap().entrySet()) {
            int id = entry.getKey();
            Object value = entry.getValue();
            switch (id) {
                case 33 -> update.setMode((int) (((Number) value).longValue() & 07777L));
                case 36 -> update.setOwner((String) value);
                case 37 -> update.setGroup((String) value);
                case 4 -> update.setSize(((Number) value).longValue());
                case 48 -> applyTime(update, (SetTime) value, false);
                case 54 -> applyTime(update, (SetTime) value, true);
                case 50 -> update.setCreatedMillis(((NfsTime) value).toMillis());
                case 12, 58, 59 ->
                        throw new NfsStatusException(10032, "this server does not implement NFSv4 ACLs");
                default -> {
                    if (!Nfs4Attr.isWritable(id)) {
                        throw new NfsStatusException(22, Nfs4Attr.name(id) + " is not a settable attribute");
                    }
                    throw new NfsStatusException(10032, "this server cannot set " + Nfs4Attr.name(id));
                }
            }
        }
        return update;
    }

    private static void applyTime(NfsAttributeUpdate update, SetTime time, boolean modify) {
        if (time.hasTime()) {
            long millis = time.time().toMillis();
            if (modify) {
                update.setModifiedMillis(millis);
            } else {
                update.setAccessedMillis(millis);
            }
        } else if (modify) {
            update.setModifiedToServerTime();
        } else {
            update.setAccessedToServerTime();
        }
    }

    /**
     * A supplier that asks the file system for its capacity on first use and keeps the answer;
     * if asking fails, the capacity is reported as unknown.
     *
     * @param fs   the file system to ask
     * @param file the file in it whose attributes are being read
     * @return the lazily resolved capacity
     */
    static Supplier<NfsSpace> lazySpace(NfsFileSystem fs, NfsFile file) {
        return new Supplier<>() {
            private NfsSpace cached;

            @Override
            public NfsSpace get() {
                if (cached == null) {
                    try {
                        cached = fs.space(file);
                    } catch (IOException e) {
                        cached = NfsSpace.unknown();
                    }
                }
                return cached;
            }
        };
    }
}
