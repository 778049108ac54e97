package net.garnolia.client.krb5;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Loading the Kerberos credentials files: the <em>keytab</em>, which holds the
 * long-term keys a host uses to prove itself, and the <em>credential cache</em>
 * (file format versions 0x0502-0x0504), which holds a user's tickets. Anything
 * else is rejected instead of guessed at.
 */
public final class Krb5Files {
    private Krb5Files() {}

    /** One keytab entry: a principal, the version the key was issued under, and the key. */
    static final class KeytabEntry {
        final Krb5Messages.Principal principal;
        final int kvno;
        final Krb5Messages.Key key;
        /** when the entry was written, in milliseconds since 1970 */
        final long written;

        KeytabEntry(Krb5Messages.Principal principal, int kvno, Krb5Messages.Key key, long written) {
            this.principal = principal;
            this.kvno = kvno;
            this.key = key;
            this.written = written;
        }
    }

    // --- keytab ---------------------------------------------------------------------------

    /**
     * Parse a keytab file: header 0x05 0x01 (names without a name type) or 0x05 0x02
     * (names with one), then a stream of entries, each preceded by a 32-bit length
     * (negative for deleted-but-reserved space). Live entries carry principal,
     * realm, name type, timestamp, a one-byte kvno (superseded by an optional 32-bit
     * <em>key_version</em>) and the key block.
     */
    static List<KeytabEntry> keytab(Path file) throws IOException {
        byte[] all = Files.readAllBytes(file);
        try {
            return keytab(all);
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            throw new IOException(file + " is not a keytab this client can read (" + e + ")");
        }
    }

    static List<KeytabEntry> keytab(byte[] all) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(all);
        if (all.length < 2 || all[0] != 0x05 || (all[1] != 0x01 && all[1] != 0x02)) {
            throw new IOException("not a keytab: it does not start with 0x0501 or 0x0502");
        }
        boolean v1 = all[1] == 0x01;
        b.position(2);
        List<KeytabEntry> out = new ArrayList<>();
        while (b.remaining() >= 4) {
            int size = b.getInt();
            if (size == 0) {
                break;
            }
            if (size < 0) {
                b.position(b.position() + Math.min(-size, b.remaining())); // a deleted, reserved slot
                continue;
            }
            if (size > b.remaining()) {
                throw new IOException("a keytab entry of " + size + " bytes runs past the end");
            }
            ByteBuffer e = ByteBuffer.wrap(all, b.position(), size).slice();
            b.position(b.position() + size);
            int count = e.getShort() & 0xFFFF;
            if (v1) {
                count--; // version 1 counts the realm among the components
            }
            String realm = counted16(e);
            List<String> parts = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                parts.add(counted16(e));
            }
            int nameType = v1 ? 1 : e.getInt(); // v1 has no name type: NT_PRINCIPAL
            long written = (e.getInt() & 0xFFFFFFFFL) * 1000L; // seconds since 1970, unsigned
            int kvno = e.get() & 0xFF;
            int etype = e.getShort();
            int keyLen = e.getShort() & 0xFFFF;
            byte[] key = new byte[keyLen];
            e.get(key);
            if (e.remaining() >= 4) {
                int kvno32 = e.getInt();
                if (kvno32 != 0) {
                    kvno = kvno32;
                }
            }
            out.add(new KeytabEntry(new Krb5Messages.Principal(nameType, parts, realm), kvno,
                new Krb5Messages.Key(etype, key), written));
        }
        return out;
    }

    /**
     * A keytab's entries without their keys, for a listing: each is the principal with its realm, the realm, the key version,
     * the encryption type's number and when it was written (milliseconds since 1970).
     */
    public static List<String[]> keytabListing(Path file) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (KeytabEntry e : keytab(file)) {
            out.add(new String[] {e.principal.toString(), e.principal.realm, "" + e.kvno, "" + e.key.etype, "" + e.written});
        }
        return out;
    }

    private static String counted16(ByteBuffer b) {
        int n = b.getShort() & 0xFFFF;
        byte[] s = new byte[n];
        b.get(s);
        return new String(s, StandardCharsets.UTF_8);
    }

    // --- credential cache -----------------------------------------------------------------

    /** One cached credential: a ticket with its key and times (milliseconds). */
    static final class CacheEntry {
        final Krb5Messages.Principal client;
        final Krb5Messages.Principal server;
        final Krb5Messages.Key key;
        final long authtime;
        final long starttime;
        final long endtime;
        final long renewTill;
        final int flags;
        final byte[] ticket;

        CacheEntry(Krb5Messages.Principal client, Krb5Messages.Principal server, Krb5Messages.Key key,
            long authtime, long starttime, long endtime, long renewTill, int flags, byte[] ticket) {
            this.client = client;
            this.server = server;
            this.key = key;
            this.authtime = authtime;
            this.starttime = starttime;
            this.endtime = endtime;
            this.renewTill = renewTill;
            this.flags = flags;
            this.ticket = ticket;
        }
    }

    /** The decoded cache: the default principal and every credential. */
    static final class Cache {
        final Krb5Messages.Principal principal;
        final List<CacheEntry> entries;

        Cache(Krb5Messages.Principal principal, List<CacheEntry> entries) {
            this.principal = principal;
            this.entries = entries;
        }
    }

    /** Parse a credential cache of file-format version 0x0502, 0x0503 or 0x0504. */
    static Cache ccache(Path file) throws IOException {
        byte[] all = Files.readAllBytes(file);
        try {
            return ccache(all);
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            throw new IOException(file + " is not a credential cache this client can read (" + e + ")");
        }
    }

    static Cache ccache(byte[] all) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(all);
        int version = b.getShort() & 0xFFFF;
        if (version < 0x0502 || version > 0x0504) {
            throw new IOException(String.format("credential cache version 0x%04X is not read here (0x0502 to 0x0504 are)", version));
        }
        if (version == 0x0502) {
            b.order(ByteOrder.nativeOrder()); // version 0x0502 is written in the host's own byte order
        }
        if (version == 0x0504) {
            int headerLen = b.getShort() & 0xFFFF;
            b.position(b.position() + headerLen); // header fields, which are not used
        }
        Krb5Messages.Principal def = principal(b);
        List<CacheEntry> out = new ArrayList<>();
        while (b.hasRemaining()) {
            Krb5Messages.Principal client = principal(b);
            Krb5Messages.Principal server = principal(b);
            int etype = b.getShort();
            if (version == 0x0503) {
                b.getShort(); // a repeated key type, only in 0x0503
            }
            byte[] key = counted32(b);
            long authtime = (b.getInt() & 0xFFFFFFFFL) * 1000L;
            long starttime = (b.getInt() & 0xFFFFFFFFL) * 1000L;
            long endtime = (b.getInt() & 0xFFFFFFFFL) * 1000L;
            long renew = (b.getInt() & 0xFFFFFFFFL) * 1000L;
            b.get(); // is_skey
            int flags = b.getInt();
            int addrs = b.getInt();
            for (int i = 0; i < addrs; i++) {
                b.getShort();
                counted32(b);
            }
            int authdata = b.getInt();
            for (int i = 0; i < authdata; i++) {
                b.getShort();
                counted32(b);
            }
            byte[] ticket = counted32(b);
            counted32(b); // the second ticket, of u2u
            if (server.realm != null && server.realm.startsWith("X-CACHECONF:")) {
                continue; // a cache configuration record, not a ticket
            }
            out.add(new CacheEntry(client, server, new Krb5Messages.Key(etype, key), authtime,
                starttime == 0 ? authtime : starttime, endtime, renew, flags, ticket));
        }
        return new Cache(def, out);
    }

    private static Krb5Messages.Principal principal(ByteBuffer b) {
        int type = b.getInt();
        int count = b.getInt();
        if (count < 0 || count > 64) {
            throw new IllegalArgumentException("a principal of " + count + " components");
        }
        String realm = new String(counted32(b), StandardCharsets.UTF_8);
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            parts.add(new String(counted32(b), StandardCharsets.UTF_8));
        }
        return new Krb5Messages.Principal(type, parts, realm);
    }

    private static byte[] counted32(ByteBuffer b) {
        int n = b.getInt();
        if (n < 0 || n > b.remaining()) {
            throw new IllegalArgumentException("a field of " + n + " bytes");
        }
        byte[] s = new byte[n];
        b.get(s);
        return s;
    }
}
