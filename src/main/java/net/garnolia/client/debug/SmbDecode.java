/*
 * Turns one captured frame into a single readable trace line. summary chooses the decoder from the
 * four-byte protocol id. Frames starting 0xFE 'SMB' go to smb2Chain, which walks compounded
 * messages and passes each to smb2. smb2 prints the 64-byte header and then hands the body to
 * request or response by the header's response bit. Frames starting 0xFF 'SMB' go to smb1;
 * anything else is reported by its length. Security buffers pass through token, which recurses
 * through tokenAt into the NTLM, SPNEGO and Kerberos readers, with a depth counter bounding the
 * recursion. Every method is static and keeps no state between calls.
 */
package net.garnolia.client.debug;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2Command;
import net.garnolia.client.smb2.Smb2Dialect;

/**
 * Compact decoder for SMB2/SMB3 (and SMB1) frames. One line per frame: the command, the
 * NTSTATUS on responses, the ids that tie frames together (MessageId, TreeId/AsyncId,
 * SessionId), the useful fixed fields, and a summary of the variable part — the paths and
 * names, the dialects and negotiate contexts, the NTLM/SPNEGO/Kerberos messages inside the
 * security buffers.
 *
 * <p>Everything here is defensive: {@link #summary} catches anything it cannot read and
 * returns a short description instead of throwing.
 */
final class SmbDecode {

    /**
     * Only static helpers live here, so no instance is ever made.
     */
    private SmbDecode() {}

    /** One line describing {@code b}, whatever it is; never throws. */
    static String summary(byte[] b) {
        // The catch also covers a null array, because b.length then throws a NullPointerException
        // and the caller gets "(unreadable: NullPointerException)" instead of an exception.
        try {
            // The mask is needed because Java bytes are signed: 0xFE is stored as -2, so comparing
            // b[0] directly with 0xFE would never match.
            if (b.length >= 4 && (b[0] & 0xFF) == 0xFE && b[1] == 'S' && b[2] == 'M'
                    && b[3] == 'B') {
                return smb2Chain(b);
            }
            if (b.length >= 4 && (b[0] & 0xFF) == 0xFF && b[1] == 'S' && b[2] == 'M'
                    && b[3] == 'B') {
                return smb1(b);
            }
            // Frames shorter than four bytes, or with any other signature, end up here.
            return "frame of " + b.length + " bytes";
        } catch (RuntimeException e) {
            // Only the exception's simple class name is kept, for example
            // "ArrayIndexOutOfBoundsException", so the line stays short.
            return "(unreadable: " + e.getClass().getSimpleName() + ")";
        }
    }

    /**
     * An SMB2 frame is a chain of messages linked by {@code NextCommand}. Decode every link,
     * separated by {@code |}.
     */
    private static String smb2Chain(byte[] b) {
        StringBuilder sb = new StringBuilder();
        int off = 0;
        int guard = 0;
        // A message is decoded only when a full 64-byte header fits from off. The guard caps a
        // chain at 64 links.
        while (off + 64 <= b.length && guard++ < 64) {
            // NextCommand sits at header offset 20 and is counted from the start of the current
            // message; zero marks the last link.
            long next = u32(b, off + 20);
            // The message ends at off + next when that lies inside the frame, and at the frame end
            // otherwise. Example: a 300-byte frame whose first NextCommand is 120 is decoded as
            // [0,120) and then [120,300), once the second link reports 0.
            int end = next != 0 && off + next <= b.length ? (int) (off + next) : b.length;
            if (sb.length() > 0) {
                sb.append(" | related: ");
            }
            sb.append(smb2(b, off, end));
            // Stopping when next is under 64 means each step advances past at least one whole
            // header, so a small or zero offset cannot make the walk revisit bytes.
            if (next == 0 || next < 64 || off + next > b.length) {
                break;
            }
            // The cast cannot overflow here, because the check above has just ensured off + next ≤
            // b.length.
            off += (int) next;
        }
        return sb.toString();
    }

    /**
     * Reads the fixed header at off: Status at 8, Command at 12, Credit at 14, Flags at 16,
     * MessageId at 24, AsyncId at 32 or TreeId at 36, and SessionId at 40. The body is left to
     * request or response.
     */
    private static String smb2(byte[] b, int off, int end) {
        int command = u16(b, off + 12);
        long flags = u32(b, off + 16);
        // Flag bit 0x01 marks a response and 0x02 an async header. Those two bits are shown
        // through the status and the async= field, not through headerFlags.
        boolean response = (flags & 0x01) != 0;
        boolean async = (flags & 0x02) != 0;
        StringBuilder sb = new StringBuilder(160);

        sb.append(Smb2Command.name(command));
        if (response) {
            // The four bytes at offset 8 hold a status only in a response, so they are named only
            // there.
            sb.append(' ').append(NtStatus.name((int) u32(b, off + 8)));
        }

        // The header fields that correlate frames: requests and responses pair on MessageId;
        // an async frame carries an AsyncId in place of the TreeId.
        sb.append(" mid=").append(u64(b, off + 24));
        if (async) {
            sb.append(" async=0x").append(Long.toHexString(u64(b, off + 32)));
        } else {
            sb.append(" tid=0x").append(Long.toHexString(u32(b, off + 36)));
        }
        sb.append(" sid=0x").append(Long.toHexString(u64(b, off + 40)));
        // The u16 at offset 14 is the credits asked for in a request and the credits granted in a
        // response, and the label tells the two apart.
        sb.append(response ? " credits+=" : " credits?=").append(u16(b, off + 14));

        // CreditCharge
        sb.append(" charge=").append(u16(b, off + 6));

        // An empty string means none of the named bits is set, and then no "flags=" field is
        // printed.
        String hf = headerFlags(flags);
        if (!hf.isEmpty()) {
            sb.append(" flags=").append(hf);
        }

        String body;
        try {
            // The status is narrowed to int. The long 0xC0000016 becomes the same negative int as
            // the int literal 0xC0000016 that response compares it with.
            body = response ? response(b, off, end, command, (int) u32(b, off + 8))
                    : request(b, off, end, command);
        } catch (RuntimeException e) {
            // A frame too short for its own command still gets its header line.
            body = "(body unreadable)";
        }
        // Commands with nothing worth showing return "", which leaves the header line without a
        // trailing " : ".
        if (body != null && !body.isEmpty()) {
            sb.append(" : ").append(body);
        }
        return sb.toString();
    }

    /** The interesting header bits, named rather than printed as a bitmask. */
    private static String headerFlags(long f) {
        // Example: flags 0x0D (response, related, signed) gives "SIGNED|RELATED". The response bit
        // is not listed.
        List<String> l = new ArrayList<>();
        if ((f & 0x08) != 0) {
            l.add("SIGNED");
        }
        if ((f & 0x04) != 0) {
            l.add("RELATED");
        }
        if ((f & 0x10000000L) != 0) {
            l.add("DFS");
        }
        if ((f & 0x20000000L) != 0) {
            l.add("REPLAY");
        }
        // PriorityMask is three bits at bit 4; only worth showing when set.
        if ((f & (7L << 4)) != 0) {
            // Example: flags 0x30 yields (0x30 >> 4) & 7 = 3, so "PRIORITY3".
            l.add("PRIORITY" + ((f >> 4) & 7));
        }
        return String.join("|", l);
    }

    // ---------------------------------------------------------------------------------------
    //  Requests
    // ---------------------------------------------------------------------------------------

    private static String request(byte[] b, int off, int end, int command) {
        // The body starts right after the 64-byte header. Buffer offsets stored inside a body
        // count from the header start, which is why they are added to off and not to p.
        int p = off + 64;
        switch (command) {
            case 0: // NEGOTIATE
                return negotiateRequest(b, off, p, end);

            case 1: { // SESSION_SETUP
                // The SecurityBuffer offset is at body+12 and its length at body+14. The Flags
                // byte at body+2 uses bit 0x01 for binding, and the SecurityMode byte is at
                // body+3.
                int sec = u16(b, p + 12);
                int len = u16(b, p + 14);
                String bind = (b[p + 2] & 0x01) != 0 ? "BINDING " : "";
                return bind + "security mode " + securityMode(b[p + 3] & 0xFF)
                        + ", prev sid 0x" + Long.toHexString(u64(b, p + 16))
                        + ", token " + token(b, off + sec, len, end);
            }

            case 3: { // TREE_CONNECT
                // The share path offset and length sit at body+4 and body+6; utf16 returns "" when
                // they fall outside the message.
                String path = utf16(b, off + u16(b, p + 4), u16(b, p + 6), end);
                return "path " + path;
            }

            case 5: { // CREATE
                // The name offset and length are at body+44 and body+46. The code then reads the
                // desired access at +24, attributes at +28, share access at +32, disposition at
                // +36, options at +40, and the create-context offset and length at +48 and +52.
                String name = utf16(b, off + u16(b, p + 44), u16(b, p + 46), end);
                return "name \"" + name + "\""
                        + " access 0x" + hex32(b, p + 24)
                        + " attrs 0x" + hex32(b, p + 28)
                        + " share 0x" + hex32(b, p + 32)
                        + " " + disposition((int) u32(b, p + 36))
                        + " options 0x" + hex32(b, p + 40)
                        + contexts(b, off, (int) u32(b, p + 48), (int) u32(b, p + 52), end);
            }

            case 6: // CLOSE
                // The 16-byte FileId follows the StructureSize and reserved bytes at body+8.
                return "fid " + fid(b, p + 8);

            case 7: // FLUSH
                return "fid " + fid(b, p + 8);

            case 8: // READ
                // The length is read at body+4, the file offset at body+8 and the FileId at
                // body+16.
                return "fid " + fid(b, p + 16) + " offset " + u64(b, p + 8)
                        + " length " + u32(b, p + 4);

            case 9: // WRITE
                // This uses the same field positions as READ: length at +4, offset at +8, FileId
                // at +16.
                return "fid " + fid(b, p + 16) + " offset " + u64(b, p + 8)
                        + " length " + u32(b, p + 4);

            case 10: // LOCK
                // The lock count is the u16 at body+2, and the FileId follows at +8.
                return "fid " + fid(b, p + 8) + " locks " + u16(b, p + 2);

            case 11: { // IOCTL
                // The CtlCode is at body+4 and the FileId at +8. The input count is at +28, the
                // maximum output at +44, and the Flags at +48, where bit 0x01 is printed as FSCTL.
                long ctl = u32(b, p + 4);
                String name = ioctlName(ctl);
                long inLen = u32(b, p + 28);
                return name + " fid " + fid(b, p + 8)
                        + " in " + inLen + " max out " + u32(b, p + 44)
                        + ((u32(b, p + 48) & 0x01) != 0 ? " FSCTL"
                        : "");
            }

            case 14: { // QUERY_DIRECTORY
                // The info class byte is at body+2 and the flags byte at +3. The FileId is at +8,
                // the pattern offset and length at +24/+26, and the output buffer length at +28.
                String pattern = utf16(b, off + u16(b, p + 24), u16(b, p + 26), end);
                return "class " + (b[p + 2] & 0xFF)
                        + " flags 0x" + Integer.toHexString(b[p + 3] & 0xFF)
                        + " fid " + fid(b, p + 8)
                        + " pattern \"" + pattern + "\""
                        + " out " + u32(b, p + 28);
            }

            case 15: // CHANGE_NOTIFY
                // The output buffer length is at body+4 and the completion filter at +24.
                return "fid " + fid(b, p + 8) + " filter 0x" + hex32(b, p + 24)
                        + " out " + u32(b, p + 4);

            case 16: // QUERY_INFO
                // QUERY_INFO reads the info type at +2, the class at +3, the output length at +4
                // and the FileId at +24. SET_INFO below reads the buffer length at +4 and the
                // FileId at +16.
                return "type " + (b[p + 2] & 0xFF) + " class " + (b[p + 3] & 0xFF)
                        + " fid " + fid(b, p + 24) + " out " + u32(b, p + 4);

            case 17: // SET_INFO
                return "type " + (b[p + 2] & 0xFF) + " class " + (b[p + 3] & 0xFF)
                        + " fid " + fid(b, p + 16) + " length " + u32(b, p + 4);

            // This branch also takes command ids not listed above, and any unknown command.
            default:
                // SessionLogoff, TreeDisconnect, Cancel, Echo and OplockBreak carry nothing
                // worth naming.
                return "";
        }
    }

    // ---------------------------------------------------------------------------------------
    //  Responses
    // ---------------------------------------------------------------------------------------

    private static String response(byte[] b, int off, int end, int command, int status) {
        int p = off + 64;
        // Every body begins with its two-byte StructureSize, and the value 9 is what identifies an
        // error body.
        int structure = u16(b, p);

        // A failed request is answered with an ErrorResponse (StructureSize 9). Success,
        // STATUS_BUFFER_OVERFLOW (0x80000005) and, for SessionSetup,
        // STATUS_MORE_PROCESSING_REQUIRED (0xC0000016) still carry the command's own body.
        boolean success = status == 0 || status == 0xC0000016 && command == 1
                || status == 0x80000005;
        // SessionSetup never takes the error path and always reaches its own case. Example: status
        // 0xC0000022 on a CREATE with StructureSize 9 is printed as an error, while the same
        // status on a SessionSetup still goes through the session flags.
        if (structure == 9 && !success && command != 1) {
            // The error body's ByteCount is at +4 and its context count byte at +2.
            return "error data " + u32(b, p + 4) + " bytes, " + (b[p + 2] & 0xFF) + " contexts";
        }

        switch (command) {
            case 0: // NEGOTIATE
                return negotiateResponse(b, off, p, end);

            case 1: { // SESSION_SETUP
                // The SessionFlags are at body+2, and the security buffer offset and length at
                // +4/+6. Example: session flags 0x05 prints "GUEST|ENCRYPT_DATA".
                int sf = u16(b, p + 2);
                List<String> l = new ArrayList<>();
                if ((sf & 0x01) != 0) {
                    l.add("GUEST");
                }
                if ((sf & 0x02) != 0) {
                    l.add("NULL");
                }
                if ((sf & 0x04) != 0) {
                    l.add("ENCRYPT_DATA");
                }
                return "session flags " + (l.isEmpty() ? "none" : String.join("|", l))
                        + ", token " + token(b, off + u16(b, p + 4), u16(b, p + 6), end);
            }

            case 3: { // TREE_CONNECT
                // The ShareType byte is at body+2, followed by the share flags at +4, capabilities
                // at +8 and maximal access at +12. Unknown types print as their number.
                int type = b[p + 2] & 0xFF;
                String t = type == 1 ? "DISK" : type == 2 ? "PIPE" : type == 3 ? "PRINT"
                        : String.valueOf(type);
                return "share " + t + " flags 0x" + hex32(b, p + 4)
                        + " caps 0x" + hex32(b, p + 8)
                        + " max access 0x" + hex32(b, p + 12);
            }

            case 5: { // CREATE
                // The CreateAction is at body+4, the size at +48, the attributes at +56 and the
                // FileId at +64. A value outside 0..3 prints as a number.
                long action = u32(b, p + 4);
                String a = action == 0 ? "SUPERSEDED" : action == 1 ? "OPENED"
                        : action == 2 ? "CREATED" : action == 3 ? "OVERWRITTEN"
                        : String.valueOf(action);
                return a + " fid " + fid(b, p + 64) + " size " + u64(b, p + 48)
                        + " attrs 0x" + hex32(b, p + 56);
            }

            case 8: // READ
                // READ and WRITE responses both keep their byte count at body+4.
                return "data " + u32(b, p + 4) + " bytes";

            case 9: // WRITE
                return "written " + u32(b, p + 4);

            case 11: // IOCTL
                // The control code is at body+4 and the output count at +36.
                return ioctlName(u32(b, p + 4)) + " out " + u32(b, p + 36);

            case 14: // QUERY_DIRECTORY
                return "out " + u32(b, p + 4);

            case 15: // CHANGE_NOTIFY
                return "out " + u32(b, p + 4);

            case 16: // QUERY_INFO
                return "out " + u32(b, p + 4);

            // Close, Flush, Lock, Echo, SetInfo, SessionLogoff, TreeDisconnect, Cancel and
            // OplockBreak answer with nothing the trace needs.
            default:
                // Command ids without a case, known or not, add no body text.
                return "";
        }
    }

    // ---------------------------------------------------------------------------------------
    //  Negotiate
    // ---------------------------------------------------------------------------------------

    private static String negotiateRequest(byte[] b, int off, int p, int end) {
        // The DialectCount is at body+2 and the SecurityMode at +4. The capabilities are at +8,
        // and the dialect list starts at +36. The loop stops before any dialect whose two bytes
        // would pass end; for example, 5 dialects need p+46 ≤ end.
        int count = u16(b, p + 2);
        StringBuilder sb = new StringBuilder("dialects");
        // Context offset and count are read only when 0x0311 is offered, since only a 3.1.1
        // request carries them.
        boolean offers311 = false;
        for (int i = 0; i < count && p + 36 + (i + 1) * 2 <= end; i++) {
            int d = u16(b, p + 36 + i * 2);
            offers311 |= d == 0x0311;
            sb.append(' ').append(dialect(d));
        }
        sb.append(", security mode ").append(securityMode(u16(b, p + 4)));
        sb.append(", caps 0x").append(hex32(b, p + 8));

        // A 3.1.1 request appends its negotiate contexts after the dialect list.
        // ContextOffset is from the start of the SMB2 header.
        if (offers311) {
            sb.append(", contexts ").append(negotiateContexts(b, off + (int) u32(b, p + 28),
                    u16(b, p + 32), end));
        }
        return sb.toString();
    }

    private static String negotiateResponse(byte[] b, int off, int p, int end) {
        // The DialectRevision at body+4 decides whether contexts follow. The SecurityMode is at +2
        // and the context count at +6. The capabilities and the max transact, read and write sizes
        // sit at +24 to +36, and the security buffer offset and length at +56/+58.
        int d = u16(b, p + 4);
        StringBuilder sb = new StringBuilder("dialect ").append(dialect(d));
        sb.append(", security mode ").append(securityMode(u16(b, p + 2)));
        sb.append(", caps 0x").append(hex32(b, p + 24));
        sb.append(", max transact ").append(u32(b, p + 28))
                .append(" read ").append(u32(b, p + 32))
                .append(" write ").append(u32(b, p + 36));
        int secLen = u16(b, p + 58);
        sb.append(", security buffer ").append(token(b, off + u16(b, p + 56), secLen, end));

        if (d == 0x0311) {
            // The NegotiateContextOffset at body+60 counts from the header start, as in the
            // request.
            sb.append(", contexts ").append(negotiateContexts(b, off + (int) u32(b, p + 60),
                    u16(b, p + 6), end));
        }
        return sb.toString();
    }

    /**
     * Each context has an 8-byte header: the type u16, the DataLength u16 and four reserved bytes.
     * The loop stops at count entries, or when a header or its data would pass end, so a truncated
     * list yields the entries before the break.
     */
    private static String negotiateContexts(byte[] b, int at, int count, int end) {
        List<String> l = new ArrayList<>();
        int p = at;
        for (int i = 0; i < count && p + 8 <= end; i++) {
            int type = u16(b, p);
            int len = u16(b, p + 2);
            int data = p + 8;
            if (data + len > end) {
                break;
            }
            switch (type) {
                case 1: // preauth integrity
                    // The first hash algorithm id sits at data+4, after the algorithm count and
                    // the salt length; id 1 is the one labelled SHA-512.
                    l.add("PREAUTH" + (len >= 4 && u16(b, data + 4) == 1 ? "(SHA-512)" : ""));
                    break;
                case 2: { // encryption
                    int n = u16(b, data);
                    StringBuilder c = new StringBuilder("ENCRYPTION(");
                    // The cipher count is at data, and the ids follow as u16s. The loop keeps each
                    // id inside the context. Example: DataLength 6 with a count of 4 shows only
                    // two ids, because a third would end at data+8.
                    for (int j = 0; j < n && data + 2 + (j + 1) * 2 <= data + len; j++) {
                        if (j > 0) {
                            c.append(' ');
                        }
                        c.append(cipher(u16(b, data + 2 + j * 2)));
                    }
                    l.add(c.append(')').toString());
                    break;
                }
                case 8: { // signing
                    int n = u16(b, data);
                    StringBuilder c = new StringBuilder("SIGNING(");
                    for (int j = 0; j < n && data + 2 + (j + 1) * 2 <= data + len; j++) {
                        int alg = u16(b, data + 2 + j * 2);
                        if (j > 0) {
                            c.append(' ');
                        }
                        c.append(alg == 0 ? "HMAC-SHA256" : alg == 1 ? "AES-CMAC"
                                : alg == 2 ? "AES-GMAC" : "0x" + Integer.toHexString(alg));
                    }
                    l.add(c.append(')').toString());
                    break;
                }
                case 5: // netname
                    // The network name is UTF-16LE and fills the whole DataLength.
                    l.add("NETNAME(" + utf16(b, data, len, end) + ")");
                    break;
                case 3: // compression
                    l.add("COMPRESSION");
                    break;
                case 6: // transport capabilities
                    l.add("TRANSPORT");
                    break;
                case 7: // RDMA transform
                    l.add("RDMA");
                    break;
                default:
                    l.add("0x" + Integer.toHexString(type));
            }
            p = data + len;
            // The next context starts on an 8-byte boundary. Example: data ending at 0x9E rounds
            // to (0x9E+7)&~7 = 0xA0.
            p = (p + 7) & ~7; // contexts are 8-byte aligned
        }
        return l.isEmpty() ? "none" : String.join(" ", l);
    }

    // ---------------------------------------------------------------------------------------
    //  Contexts, security modes, dialects
    // ---------------------------------------------------------------------------------------

    /** The names of the create contexts in a create request, up to 32 of them. */
    private static String contexts(byte[] b, int off, int ctxOff, int ctxLen, int end) {
        // CREATE without contexts gets "", so nothing is appended to its line.
        if (ctxOff == 0 || ctxLen == 0) {
            return "";
        }
        List<String> names = new ArrayList<>();
        // ctxOff counts from the header start. Each entry holds Next at +0 and
        // NameOffset/NameLength at +4/+6, relative to the entry itself.
        int p = off + ctxOff;
        int guard = 0;
        while (guard++ < 32 && p + 16 <= end) {
            long next = u32(b, p);
            int nameOff = u16(b, p + 4);
            int nameLen = u16(b, p + 6);
            // Only names of 1 to 16 bytes that fit before end are kept. They are read one byte per
            // character and trimmed, so an entry with a bad name is skipped while the walk goes
            // on.
            if (nameLen > 0 && nameLen <= 16 && p + nameOff + nameLen <= end) {
                names.add(new String(b, p + nameOff, nameLen, StandardCharsets.ISO_8859_1).trim());
            }
            // A Next of zero marks the last entry; otherwise the walk ends after 32 entries or
            // when a 16-byte entry header would pass end.
            if (next == 0) {
                break;
            }
            p += (int) next;
        }
        return names.isEmpty() ? "" : " contexts " + String.join(",", names);
    }

    /**
     * Example: mode 3 gives "signing-enabled|signing-required", and 0 gives "none". SessionSetup
     * passes a byte here, while Negotiate passes a u16.
     */
    private static String securityMode(int m) {
        List<String> l = new ArrayList<>();
        if ((m & 0x01) != 0) {
            l.add("signing-enabled");
        }
        if ((m & 0x02) != 0) {
            l.add("signing-required");
        }
        return l.isEmpty() ? "none" : String.join("|", l);
    }

    /** The dialect by its label when known, in hex otherwise. */
    static String dialect(int d) {
        // Smb2Dialect.of returns null for a value it does not know, which falls through to hex;
        // for example, 0x02FF prints "0x02FF".
        Smb2Dialect known = Smb2Dialect.of(d);
        if (known != null) {
            return known.label();
        }
        return String.format("0x%04X", d);
    }

    /**
     * Unknown cipher ids print in hex without padding.
     */
    private static String cipher(int id) {
        switch (id) {
            case 1:
                return "AES-128-CCM";
            case 2:
                return "AES-128-GCM";
            case 3:
                return "AES-256-CCM";
            case 4:
                return "AES-256-GCM";
            default:
                return "0x" + Integer.toHexString(id);
        }
    }

    /**
     * The disposition value is used directly as an index. Example: 3 gives OPEN_IF, and 9 gives
     * "disposition 9".
     */
    private static String disposition(int d) {
        String[] names = {"SUPERSEDE", "OPEN", "CREATE", "OPEN_IF", "OVERWRITE", "OVERWRITE_IF"};
        return d >= 0 && d < names.length ? names[d] : "disposition " + d;
    }

    /** Common control codes by name; anything else prints as a hex code. */
    private static String ioctlName(long ctl) {
        // Every listed code fits in 32 bits, so the switch on the int cast matches them, while the
        // default formats the original long.
        switch ((int) ctl) {
            case 0x00110018:
                return "FSCTL_PIPE_WAIT";
            case 0x0011C017:
                return "FSCTL_PIPE_TRANSCEIVE";
            case 0x00140204:
                return "FSCTL_VALIDATE_NEGOTIATE_INFO";
            case 0x00140078:
                return "FSCTL_SRV_REQUEST_RESUME_KEY";
            case 0x001401FC:
                return "FSCTL_QUERY_NETWORK_INTERFACE_INFO";
            case 0x001440F2:
                return "FSCTL_SRV_COPYCHUNK";
            case 0x001480F2:
                return "FSCTL_SRV_COPYCHUNK_WRITE";
            case 0x00060194:
                return "FSCTL_DFS_GET_REFERRALS";
            case 0x000601B0:
                return "FSCTL_DFS_GET_REFERRALS_EX";
            case 0x000900C4:
                return "FSCTL_SET_SPARSE";
            case 0x000900A4:
                return "FSCTL_SET_REPARSE_POINT";
            case 0x000900A8:
                return "FSCTL_GET_REPARSE_POINT";
            case 0x000900AC:
                return "FSCTL_DELETE_REPARSE_POINT";
            case 0x000900C0:
                return "FSCTL_CREATE_OR_GET_OBJECT_ID";
            case 0x000980C8:
                return "FSCTL_SET_ZERO_DATA";
            case 0x000940CF:
                return "FSCTL_QUERY_ALLOCATED_RANGES";
            case 0x00098208:
                return "FSCTL_FILE_LEVEL_TRIM";
            default:
                return String.format("IOCTL 0x%08X", ctl);
        }
    }

    // ---------------------------------------------------------------------------------------
    //  Small reads
    // ---------------------------------------------------------------------------------------

    /** A FileId as persistent:volatile in hex, or "?" when it runs past the frame. */
    private static String fid(byte[] b, int at) {
        // The FileId is the 8-byte persistent half followed by the 8-byte volatile half. The bound
        // is checked against the whole array, not the message end.
        if (at + 16 > b.length) {
            return "?";
        }
        return Long.toHexString(u64(b, at)) + ":" + Long.toHexString(u64(b, at + 8));
    }

    /**
     * A security buffer, described by what it is rather than by what it holds: its length
     * and a summary of the token structure.
     */
    static String token(byte[] b, int at, int len, int end) {
        // The token is checked against both the message end and the array, and then summarized as
        // its byte count plus its structure. A parse failure inside it becomes "(not readable)"
        // here, so it never reaches smb2's catch.
        if (len == 0) {
            return "empty";
        }
        if (at < 0 || at + len > end || at + len > b.length) {
            return len + " bytes (out of bounds)";
        }
        try {
            return len + " bytes " + tokenAt(b, at, len, 0);
        } catch (RuntimeException e) {
            return len + " bytes (not readable)";
        }
    }

    /**
     * Classify whatever starts at {@code i}: NTLM's signature, a GSS-API frame, an ASN.1
     * tag. {@code depth} bounds the recursion into nested tokens.
     */
    private static String tokenAt(byte[] b, int i, int len, int depth) {
        // Recursion stops after depth 6, which allows at most seven nested levels.
        if (depth > 6) {
            return "(nested too deeply)";
        }
        // The eight-byte "NTLMSSP" signature ends in NUL. Requiring 12 bytes ensures the
        // MessageType at +8 can be read.
        if (len >= 12 && b[i] == 'N' && b[i + 1] == 'T' && b[i + 2] == 'L' && b[i + 3] == 'M'
                && b[i + 4] == 'S' && b[i + 5] == 'S' && b[i + 6] == 'P' && b[i + 7] == 0) {
            return ntlm(b, i, len);
        }

        int tag = b[i] & 0xFF;
        // The element at i is read once up front and reused by the GSS and SPNEGO branches below.
        SmbDebugMask.Tlv t = SmbDebugMask.Tlv.at(b, i, i + len);

        // GSS-API framing: 0x60 length { OID, inner token }. A Kerberos inner token starts
        // with a two-byte token id, skipped here.
        if (tag == 0x60) {
            // Inside the 0x60 wrapper, the first element is the mechanism OID and the remaining
            // bytes are the inner token.
            SmbDebugMask.Tlv oid = SmbDebugMask.Tlv.at(b, t.cs, t.ce);
            String mech = oidName(b, oid.cs, oid.ce);
            int inner = oid.ce;
            int innerLen = t.ce - inner;
            if (mech.equals("SPNEGO")) {
                return "SPNEGO " + tokenAt(b, inner, innerLen, depth + 1);
            }
            // The innerLen > 2 check ensures that bytes remain after the two-byte token id is
            // skipped.
            if (mech.startsWith("Kerberos") && innerLen > 2) {
                return mech + " " + kerberos(b, inner + 2, innerLen - 2);
            }
            return "GSS " + mech;
        }
        if (tag == 0xA0 || tag == 0xA1) {
            // Context tags [0] and [1] are read as a bare SPNEGO NegTokenInit or NegTokenResp,
            // whether reached directly or from inside an SPNEGO GSS wrapper.
            return spnego(b, t, depth);
        }
        // Kerberos messages are APPLICATION-tagged, so the tag alone is the message type.
        if (tag >= 0x6A && tag <= 0x7E) {
            // This covers APPLICATION tags 10 to 30. For example, 0x6E is AP-REQ, 0x6F is AP-REP
            // and 0x7E is KRB-ERROR.
            return kerberos(b, i, len);
        }
        // A bare two-byte token id (01..04 followed by 00) ahead of a Kerberos message; step
        // past it and try once more.
        if (len > 3 && b[i + 1] == 0 && b[i] >= 0x01 && b[i] <= 0x04) {
            // This is the last try before giving up. Tokens that match no rule print "(unknown
            // token)".
            return kerberos(b, i + 2, len - 2);
        }
        return "(unknown token)";
    }

    private static String spnego(byte[] b, SmbDebugMask.Tlv choice, int depth) {
        boolean init = choice.tag == 0xA0; // NegTokenInit = [0], NegTokenResp = [1]
        SmbDebugMask.Tlv seq = SmbDebugMask.Tlv.at(b, choice.cs, choice.ce);
        StringBuilder sb = new StringBuilder(init ? "NegTokenInit" : "NegTokenResp");
        // Each pass reads one context-tagged field and its inner value, then moves past the field,
        // so fields the code does not know are skipped.
        for (int p = seq.cs; p < seq.ce;) {
            SmbDebugMask.Tlv f = SmbDebugMask.Tlv.at(b, p, seq.ce);
            SmbDebugMask.Tlv v = SmbDebugMask.Tlv.at(b, f.cs, f.ce);
            if (init && f.tag == 0xA0) { // mechTypes
                List<String> mechs = new ArrayList<>();
                for (int q = v.cs; q < v.ce;) {
                    SmbDebugMask.Tlv o = SmbDebugMask.Tlv.at(b, q, v.ce);
                    mechs.add(oidName(b, o.cs, o.ce));
                    q = o.ce;
                }
                sb.append(" mechs [").append(String.join(", ", mechs)).append(']');
            } else if (!init && f.tag == 0xA0) { // negState
                // negState is an ENUMERATED whose first content byte indexes the names, with -1
                // when it is empty. Example: 1 prints "accept-incomplete".
                int state = v.ce > v.cs ? b[v.cs] & 0xFF : -1;
                String[] states = {"accept-completed", "accept-incomplete", "reject",
                        "request-mic"};
                sb.append(' ').append(state >= 0 && state < 4 ? states[state]
                        : "state " + state);
            } else if (!init && f.tag == 0xA1) { // supportedMech
                sb.append(" mech ").append(oidName(b, v.cs, v.ce));
            } else if (f.tag == 0xA2) { // mechToken / responseToken
                sb.append(" token {").append(tokenAt(b, v.cs, v.ce - v.cs, depth + 1)).append('}');
            } else if (f.tag == 0xA3 && !init) { // mechListMIC
                sb.append(" mechListMIC ").append(v.ce - v.cs).append(" bytes");
            } else if (f.tag == 0xA4 && init || f.tag == 0xA3 && init) {
                sb.append(f.tag == 0xA4 ? " mechListMIC" : " hints");
            }
            p = f.ce;
        }
        return sb.toString();
    }

    /** NTLM's own messages, far enough to say who is authenticating with what. */
    private static String ntlm(byte[] b, int s, int len) {
        // The MessageType is at +8. A NEGOTIATE message keeps its flags at +12, and a CHALLENGE
        // keeps the target name length at +12, its offset at +16 and the flags at +20.
        long type = u32(b, s + 8);
        if (type == 1) {
            return "NTLM NEGOTIATE flags 0x" + hex32(b, s + 12);
        }
        if (type == 2) {
            long flags = u32(b, s + 20);
            String target = (flags & 0x01) != 0
                    ? utf16(b, s + (int) u32(b, s + 16), u16(b, s + 12), s + len) : "";
            return "NTLM CHALLENGE target \"" + target + "\" flags 0x" + Long.toHexString(flags);
        }
        if (type == 3 && len >= 64) {
            // An AUTHENTICATE needs 64 bytes. The LM length is at +12 and the NT length at +20,
            // the domain, user and workstation descriptors are at +28, +36 and +44, and the flags
            // are at +60.
            long flags = u32(b, s + 60);
            boolean unicode = (flags & 0x01) != 0;
            String domain = field(b, s, len, 28, unicode);
            String user = field(b, s, len, 36, unicode);
            String ws = field(b, s, len, 44, unicode);
            int nt = u16(b, s + 20);
            int lm = u16(b, s + 12);
            // An NT response longer than 24 bytes counts as NTLMv2, exactly 24 as NTLMv1, and an
            // empty one as anonymous.
            String kind = nt > 24 ? "NTLMv2" : nt == 0 ? "anonymous" : "NTLMv1";
            // The responses themselves are left out; only their sizes are shown.
            return "NTLM AUTHENTICATE user \"" + domain + (domain.isEmpty() ? "" : "\\") + user
                    + "\" workstation \"" + ws + "\" " + kind + " (NT " + nt + ", LM " + lm
                    + " bytes, masked) flags 0x" + Long.toHexString(flags);
        }
        return "NTLM type " + type;
    }

    private static String field(byte[] b, int s, int len, int at, boolean unicode) {
        // A descriptor is a u16 length followed by a u32 offset at +4, counted from the message
        // start s. It yields "" when the length is zero or the field runs past len; OEM text is
        // read one byte per character.
        int flen = u16(b, s + at);
        int foff = (int) u32(b, s + at + 4);
        if (flen == 0 || foff + flen > len) {
            return "";
        }
        return unicode ? utf16(b, s + foff, flen, s + len)
                : new String(b, s + foff, flen, StandardCharsets.ISO_8859_1);
    }

    /**
     * A Kerberos message inside a token, named rather than dumped. AP-REQ and AP-REP are
     * summarized; KRB-ERROR is decoded by {@link Krb5Read}.
     */
    private static String kerberos(byte[] b, int at, int len) {
        // Every Kerberos message is an APPLICATION tag wrapping a SEQUENCE, whose fields are then
        // walked by context tag.
        SmbDebugMask.Tlv msg = SmbDebugMask.Tlv.at(b, at, at + len);
        SmbDebugMask.Tlv seq = SmbDebugMask.Tlv.at(b, msg.cs, msg.ce);
        switch (msg.tag) {
            case 0x6E: {
                StringBuilder sb = new StringBuilder("AP-REQ");
                for (int p = seq.cs; p < seq.ce;) {
                    SmbDebugMask.Tlv f = SmbDebugMask.Tlv.at(b, p, seq.ce);
                    if (f.tag == 0xA2) { // ap-options
                        SmbDebugMask.Tlv bits = SmbDebugMask.Tlv.at(b, f.cs, f.ce);
                        // BIT STRING: the leading byte is the unused-bits count.
                        int o = bits.ce - bits.cs >= 2 ? b[bits.cs + 1] & 0xFF : 0;
                        // o holds the first eight option bits, with bit 1 at 0x40 and bit 2 at
                        // 0x20. Example: 0x20 prints only "mutual-required".
                        sb.append(" options")
                                .append((o & 0x40) != 0 ? " use-session-key" : "")
                                .append((o & 0x20) != 0 ? " mutual-required" : "");
                    } else if (f.tag == 0xA3) { // ticket
                        sb.append(" ticket ").append(Krb5Read.ticket(b, f));
                    } else if (f.tag == 0xA4) { // authenticator: encrypted, so the etype is all there is to show
                        sb.append(" authenticator etype ").append(Krb5Read.etypeOf(b, f));
                    }
                    p = f.ce;
                }
                return sb.toString();
            }
            case 0x6F: {
                // enc-part [2] EncryptedData: only its etype is shown.
                for (int p = seq.cs; p < seq.ce;) {
                    // The walk ends at the first [2] field, and an AP-REP without one prints only
                    // "AP-REP".
                    SmbDebugMask.Tlv f = SmbDebugMask.Tlv.at(b, p, seq.ce);
                    if (f.tag == 0xA2) {
                        return "AP-REP enc-part etype " + Krb5Read.etypeOf(b, f);
                    }
                    p = f.ce;
                }
                return "AP-REP";
            }
            case 0x7E:
                // KRB-ERROR is cleartext and read in full.
                return Krb5Read.error(b, seq);
            default:
                return "Kerberos message 0x" + Integer.toHexString(msg.tag);
        }
    }

    /** A mechanism OID by name where it is a known one, dotted where it is not. */
    private static String oidName(byte[] b, int cs, int ce) {
        // Names are matched on the dotted form, so an OID not listed here is shown exactly as oid
        // decodes it.
        String dotted = oid(b, cs, ce);
        switch (dotted) {
            case "1.3.6.1.5.5.2":
                return "SPNEGO";
            case "1.2.840.113554.1.2.2":
                return "Kerberos";
            case "1.2.840.48018.1.2.2":
                return "Kerberos(MS)";
            case "1.2.840.113554.1.2.2.3":
                return "Kerberos(user-to-user)";
            case "1.3.6.1.4.1.311.2.2.10":
                return "NTLMSSP";
            case "1.3.6.1.4.1.311.2.2.30":
                return "NEGOEX";
            default:
                return dotted;
        }
    }

    /** Base-128 OID decoding, ITU-T X.690 8.19. */
    private static String oid(byte[] b, int cs, int ce) {
        if (ce <= cs) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // The first byte holds the first two arcs as 40*X+Y; for example, 0x2B = 43 gives "1.3".
        int first = b[cs] & 0xFF;
        sb.append(first / 40).append('.').append(first % 40);
        long v = 0;
        for (int i = cs + 1; i < ce; i++) {
            int x = b[i] & 0xFF;
            // Later arcs are base-128 and keep going while bit 0x80 is set. Example: 0x86 0x48
            // gives (6<<7)|0x48 = 840.
            v = (v << 7) | (x & 0x7F);
            if ((x & 0x80) == 0) {
                sb.append('.').append(v);
                v = 0;
            }
        }
        return sb.toString();
    }

    /**
     * An SMB1 frame: the command, the status on replies, the header ids, and for a
     * negotiate request the offered dialect strings.
     */
    private static String smb1(byte[] b) {
        // The 32-byte header is read at fixed offsets: the command at 4, the status at 5, Flags at
        // 9 (bit 0x80 marks a reply), Flags2 at 10, TID at 24, UID at 28 and MID at 30.
        if (b.length < 32) {
            return "SMB1 runt";
        }
        int command = b[4] & 0xFF;
        boolean reply = (b[9] & 0x80) != 0;
        StringBuilder sb = new StringBuilder("SMB1 ").append(smb1Name(command));
        if (reply) {
            sb.append(' ').append(NtStatus.name((int) u32(b, 5)));
        }
        sb.append(" mid=").append(u16(b, 30)).append(" uid=").append(u16(b, 28))
                .append(" tid=").append(u16(b, 24))
                .append(" flags2=0x").append(Integer.toHexString(u16(b, 10)));

        // An SMB1 negotiate offer is a list of NUL-terminated strings, each prefixed
        // with a 0x02 marker byte, following the byte count at offset 33.
        if (command == 0x72 && !reply && b.length > 35) {
            // Reading the ByteCount at 33 assumes a WordCount of zero at 32, and the dialect bytes
            // then start at 35.
            int bc = u16(b, 33);
            List<String> dialects = new ArrayList<>();
            int p = 35;
            // The list is capped at the array end in case the ByteCount claims more than the frame
            // holds.
            int end = Math.min(b.length, 35 + bc);
            while (p < end) {
                // The 0x02 marker is skipped when present, and each string runs to its NUL or to
                // end. Example: 02 41 00 02 42 00 gives "A, B".
                if (b[p] == 0x02) {
                    p++;
                }
                int z = p;
                while (z < end && b[z] != 0) {
                    z++;
                }
                dialects.add(new String(b, p, z - p, StandardCharsets.ISO_8859_1));
                p = z + 1;
            }
            sb.append(" : dialects ").append(String.join(", ", dialects));
        }
        return sb.toString();
    }

    /**
     * Command codes without a name print as two hex digits, for example "0x10".
     */
    private static String smb1Name(int c) {
        switch (c) {
            case 0x00:
                return "CREATE_DIRECTORY";
            case 0x01:
                return "DELETE_DIRECTORY";
            case 0x04:
                return "CLOSE";
            case 0x06:
                return "DELETE";
            case 0x07:
                return "RENAME";
            case 0x08:
                return "QUERY_INFORMATION";
            case 0x24:
                return "LOCKING_ANDX";
            case 0x25:
                return "TRANSACTION";
            case 0x2B:
                return "ECHO";
            case 0x2D:
                return "OPEN_ANDX";
            case 0x2E:
                return "READ_ANDX";
            case 0x2F:
                return "WRITE_ANDX";
            case 0x32:
                return "TRANSACTION2";
            case 0x71:
                return "TREE_DISCONNECT";
            case 0x72:
                return "NEGOTIATE";
            case 0x73:
                return "SESSION_SETUP_ANDX";
            case 0x74:
                return "LOGOFF_ANDX";
            case 0x75:
                return "TREE_CONNECT_ANDX";
            case 0xA0:
                return "NT_TRANSACT";
            case 0xA2:
                return "NT_CREATE_ANDX";
            case 0xA4:
                return "NT_CANCEL";
            default:
                return String.format("0x%02X", c);
        }
    }

    private static String utf16(byte[] b, int at, int len, int end) {
        // The bound uses whichever is smaller, end or the array length; a zero or negative length
        // gives "".
        if (len <= 0 || at < 0 || at + len > Math.min(end, b.length)) {
            return "";
        }
        // An odd length drops its last byte; for example, 7 bytes decode as 6, which is three
        // characters.
        return new String(b, at, len & ~1, StandardCharsets.UTF_16LE);
    }

    /**
     * The value is printed without zero padding, so 0x00000080 appears as "80".
     */
    private static String hex32(byte[] b, int at) {
        return Long.toHexString(u32(b, at));
    }

    static int u16(byte[] b, int off) {
        return SmbDebugMask.u16(b, off);
    }

    static long u32(byte[] b, int off) {
        return SmbDebugMask.u32(b, off);
    }

    static long u64(byte[] b, int off) {
        // The word at off forms the low 32 bits and the word at off+4 the high 32 bits.
        return u32(b, off) | (u32(b, off + 4) << 32);
    }
}
