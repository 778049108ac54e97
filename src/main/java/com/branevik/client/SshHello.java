package com.branevik.client;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * The beginning of an SSH session, read by hand.
 *
 * The first packet of an SSH-2 session is a plain list of the algorithms each
 * side offers, and it is not encrypted. The version line says what is
 * running, and the algorithm lists say how it is configured.
 *
 * This class only reads. Feed it bytes as they arrive; once the answer is
 * there, further feeding returns right away.
 */
public class SshHello
    {
        /** How much of the stream to read before giving up. */
        public static final int    LIMIT      = 64 * 1024;

        /** Lines allowed before the version line. */
        static final int           MAX_BEFORE_LINES = 20;

        /** Bytes allowed before the version line. */
        static final int           MAX_BEFORE_BYTES = 8 * 1024;

        /** The only packet worth decoding; it lists every algorithm. */
        static final int           SSH_MSG_KEXINIT = 20;

        /** The ten name lists SSH_MSG_KEXINIT carries, in order. */
        public static final String[] LISTS    = { "kex", "hostkey", "cipher_cs", "cipher_sc", "mac_cs", "mac_sc", "compression_cs", "compression_sc", "language_cs", "language_sc" };

        /** Ordinals into {@link #lists}, for readability. */
        public static final int    KEX          = 0;
        public static final int    HOSTKEY      = 1;
        public static final int    CIPHER_CS    = 2;
        public static final int    CIPHER_SC    = 3;
        public static final int    MAC_CS       = 4;
        public static final int    MAC_SC       = 5;
        public static final int    COMP_CS      = 6;
        public static final int    COMP_SC      = 7;

        /** Everything read so far; decoding never reads the stream itself. */
        ByteArrayOutputStream      buf        = new ByteArrayOutputStream ();

        /** How far into {@link #buf} the version line has been scanned. */
        int                        scanned    = 0;

        /** Offset in {@link #buf} where packet parsing starts, once known. */
        int                        header_end = -1;

        /** Lines sent before the version line. */
        public Vector              before     = new Vector ();

        /** The version line, without the trailing CRLF, or null. */
        public String              header     = null;

        /** The ten name lists; null until SSH_MSG_KEXINIT has arrived. */
        public String [] lists      = null;

        /** True when SSH_MSG_KEXINIT says a guessed key exchange packet
         * follows it.
         */
        public boolean             first_kex_packet_follows = false;

        /** Why this is not an SSH server, once known. */
        public String              problem    = null;

        /**
         * Reads up to SSH_MSG_KEXINIT only.
         */
        public SshHello ()
            {
            }

        /**
         * @param follow    Keep reading packets after SSH_MSG_KEXINIT, up to
         *                  SSH_MSG_NEWKEYS, or until one is not an SSH
         *                  packet.
         */
        public SshHello (boolean follow)
            {
            // Field initializers run before this body whatever their place in the source, so the
            // false given to follow further down does not undo this assignment.
            this.follow = follow;
            }

        /** Keep reading packets after SSH_MSG_KEXINIT. */
        boolean follow      = false;

        /**
         * Offset in {@link #buf} where the next packet starts, once
         * SSH_MSG_KEXINIT has been read.
         */
        int    next       = -1;

        /** The message numbers of up to 32 packets read after
         * SSH_MSG_KEXINIT. */
        public Vector messages= new Vector ();

        /** Set once SSH_MSG_NEWKEYS has been read. */
        public boolean newkeys    = false;

        /** True once following has been given up: a packet was not an SSH
         * packet, or the buffer is full. */
        boolean follow_stopped = false;

        /**
         * Read whatever has arrived.
         *
         * @return  True when decoding is finished, one way or the other: the
         *          answer is there, or this is not SSH.
         */
        public synchronized boolean feed (byte [] b,int off,int len)
            {
            // Once done, later bytes are neither kept nor parsed, so bytes() holds only what was
            // read up to that point.
            if (done()) return true;

            // The buffer never grows past LIMIT; whatever in this call lies beyond it is dropped.
            int room = LIMIT - buf.size();

            if (len > room) len = room;

            if (len > 0) buf.write(b, off, len);

            // parse() starts over on the whole buffer on every call and resumes from scanned,
            // header_end and next.
            parse();

            // A full buffer after the lists only ends following; a full buffer before them means
            // this is not SSH.
            if (!done()&&buf.size() >= LIMIT)
                {
                if (lists != null) follow_stopped = true;
                else problem = (header == null ? "No SSH version line in the first " + LIMIT + " bytes." : "The first packet is larger than " + LIMIT + " bytes: not an SSH packet.");
                }

            return done();
            }

        public synchronized boolean done ()
            {
            // Done when refused, or when the lists are in and no more packets are wanted or can be
            // read.
            return problem != null || lists != null&&(!follow || newkeys || follow_stopped);
            }

        /** The whole stream read so far. */
        public synchronized byte [] bytes ()
            {
            return buf.toByteArray();
            }

        public synchronized int size ()
            {
            return buf.size();
            }

        void parse ()
            {
            // A snapshot: every offset below indexes into it, not into buf.
            byte [] b = buf.toByteArray();

            if (header == null)
                {
                // another protocol recognisable from its first bytes
                if (scanned == 0&&b.length > 0)
                	{
                    String not_ssh = notSsh(b,b.length);
                    if (not_ssh != null)
                    	{
                        problem = not_ssh;
                        return;
                        }
                    }

                while (header == null)
                    {
                    int nl = -1;
                    for (int x = scanned; x < b.length; x++)
                        if (b[x] == '\n')
                            {
                            nl = x;
                            break;
                            }

                    if (nl < 0) return; // the line is not all here yet

                    // Drop a CR only when it lies inside this line; for a bare newline, nl equals
                    // scanned and nothing is removed.
                    int end = (nl > scanned&&b[nl - 1] == '\r' ? nl - 1 : nl);
                    // ISO-8859-1 maps each byte to exactly one char, so string and byte offsets
                    // agree.
                    String line = new String(b, scanned, end - scanned, StandardCharsets.ISO_8859_1);
                    scanned = nl + 1;

                    if (!line.startsWith("SSH-"))
                    	{
                        before.addElement(line);
                        // The byte limit is checked only when a line ends; a line that never ends
                        // runs on to LIMIT instead.
                        if (before.size() > MAX_BEFORE_LINES||scanned > MAX_BEFORE_BYTES)
                            {
                            problem = "Not an SSH server: " + before.size() + " lines and no SSH version line. It starts with: " + printable(b,Math.min(b.length,200));
                            return;
                            }
                        continue;
                        }

                    header = line;
                    header_end = scanned;
                    String proto = protocol();
                    // 1.99 announces both versions and is treated as 2.0; any other 1.x means
                    // version 1 only.
                    if (proto.startsWith("1.")&&!proto.equals("1.99"))
                        {
                        problem = "The server speaks only SSH version 1 (" + line + "), which is not supported.";
                        return;
                        }
                    if (!proto.equals("2.0")&&!proto.equals("1.99"))
                        {
                        problem = "Unknown SSH protocol version " + proto + " (" + printable(line,200) + ").";
                        return;
                        }

                    // falls through: the packet may be in the same buffer
                    }
                }

            if (lists != null)
                {
                // the lists are read already; go on with the later packets
                follow(b);
                return;
                }

            int p = header_end;
            // Needs the 4-byte packet length and the padding length byte.
            if (b.length - p < 5) return; // packet length and padding length

            long packet_length = u32(b,p);
            // An SSH packet is at least 16 bytes, and its length field leaves out its own 4 bytes,
            // so the field is at least 12.
            if (packet_length < 12||packet_length > LIMIT)
            	{
                problem = "The first packet after the version line is not an SSH packet (length " + packet_length + ").";
                return;
                }

            // Wait until the whole packet has arrived.
            if (b.length - p - 4 < packet_length) return;

            int padding = b [p + 4] & 0xFF;
            // Padding length is one unsigned byte. The payload is what remains after that byte and
            // the padding: 1020 - 7 - 1 = 1012.
            int payload_length = (int) packet_length - padding - 1;
            if (payload_length < 1)
            	{
                problem = "The first packet after the version line is not an SSH packet (padding " + padding + ").";
                return;
                }

            byte [] payload = new byte [payload_length];
            System.arraycopy(b,p + 5,payload,0,payload_length);
            if ((payload [0] & 0xFF) != SSH_MSG_KEXINIT)
            	{
                problem = "The first packet is message " + (payload [0] & 0xFF) + ", not the list of algorithms (SSH_MSG_KEXINIT, 20).";
                return;
                }

            try
                {
                lists = parseKexInit(payload);
                // The boolean sits right after the ten lists. parseKexInit has already checked
                // every list length, so listsLength stays inside the payload. A payload that ends
                // right after the lists reads as false.
                first_kex_packet_follows = payload.length > 17+listsLength(payload) && payload [17 + listsLength(payload)] != 0;
                // No MAC is sent before new keys are in use, so the next packet begins right after
                // this one's 4 + packet_length bytes.
                next = p + 4+(int) packet_length;
                if (follow) follow(b);
                }
            catch (Exception e)
            	{
                // Any failure inside the packet, including a list length past its end, ends up
                // here.
                problem = "The list of algorithms (SSH_MSG_KEXINIT) could not be read: " + e.getMessage();
                }
            }

        /**
         * Packets after SSH_MSG_KEXINIT, up to and including SSH_MSG_NEWKEYS
         * (21): records their message numbers, and gives up at the first one
         * whose length is not that of an SSH packet.
         */
        void follow (byte [] b)
            {
            while (follow&&!newkeys&&!follow_stopped)
                {
                // Needs the length, the padding length and the message number at next + 5.
                if (b.length - next < 6) return; // length, padding, message

                long packet_length = u32(b,next);
                if (packet_length < 12||packet_length > LIMIT)
                	{
                    follow_stopped = true; // not an SSH packet
                    return;
                    }

                if (b.length - next - 4 < packet_length) return;

                int message = b [next + 5] & 0xFF;
                // Only 32 numbers are kept, but later packets are still stepped over.
                if (messages.size() < 32) messages.addElement(message);
                // 21 is SSH_MSG_NEWKEYS; what follows it is encrypted, so lengths can no longer be
                // read.
                if (message == 21) newkeys = true;
                next += 4+(int) packet_length;
                }
            }

        /**
         * The length of the ten name lists after the 17-byte packet header.
         */
        static int listsLength (byte [] payload)
            {
            // Lengths are read without bounds checks, so call this only on a payload parseKexInit
            // accepted. One 100-byte list and nine empty ones give 10 * 4 + 100 = 140.
            int p = 17;

            for (int x = 0; x < 10; x++)
            	{
                p += 4+(int) u32(payload,p);
                }

            return p - 17;
            }

        /**
         * Decode an SSH_MSG_KEXINIT packet (opcode 20) into its ten name
         * lists.
         *
         * @return  The lists, in {@link #LISTS} order, as the java strings
         *          each name-list encodes.
         * @throws  Exception   The packet is not a well-formed
         *                      SSH_MSG_KEXINIT.
         */
        public static String [] parseKexInit (byte [] payload) throws Exception
            {
            if (payload.length < 17||(payload [0] & 0xFF) != SSH_MSG_KEXINIT)
            	{
                throw new Exception("not SSH_MSG_KEXINIT");
                }

            String [] lists = new String [10];
            int p = 17; // opcode byte + 16-byte cookie: never interpreted

            for (int x = 0; x < 10; x++)
            	{
                if (p + 4 > payload.length) throw new Exception("cut off in the " + LISTS [x] + " list");

                // len is a long, so a length near 2^32 cannot wrap before the comparison.
                long len = u32(payload,p);
                p += 4;
                if (len > payload.length - p) throw new Exception("the " + LISTS [x] + " list is longer than the packet");

                // Bytes outside ASCII become replacement characters instead of causing a failure.
                lists [x] = new String(payload,p,(int) len,StandardCharsets.US_ASCII);
                p += (int) len;
                }

            return lists;
            }

        static long u32 (byte [] b,int p)
            {
            // Big-endian and unsigned: the top byte is widened to long so values of 2^31 and up
            // stay positive. 00 00 01 FC gives 508.
            return ((long) (b [p] & 0xFF) << 24)|((b [p + 1] & 0xFF) << 16)|((b [p + 2] & 0xFF) << 8)|(b [p + 3] & 0xFF);
            }

        /**
         * What this clearly is instead, judged from the first bytes, or
         * null: TLS, a web, FTP, mail or VNC server.
         */
        public static String notSsh (byte [] b,int len)
            {
            // A TLS record begins with its type, 0x16 handshake or 0x15 alert, followed by major
            // version 3.
            if (len >= 2&&((b [0] & 0xFF) == 0x16||(b [0] & 0xFF) == 0x15)&&(b [1] & 0xFF) == 0x03) return "A TLS port (HTTPS, FTPS or another TLS service), not SSH.";

            String start = new String(b,0,Math.min(len,16),StandardCharsets.ISO_8859_1);
            if (start.startsWith("HTTP/")) return "A web server answered, not SSH: " + printable(b,Math.min(len,200));
            if (start.startsWith("220")) return "An FTP server answered, not SSH: " + printable(b,Math.min(len,200));
            // +OK is a POP3 greeting, "* OK" an IMAP one.
            if (start.startsWith("+OK")||start.startsWith("* OK")) return "A mail server answered, not SSH: " + printable(b,Math.min(len,200));
            if (start.startsWith("RFB ")) return "A VNC server answered, not SSH: " + printable(b,Math.min(len,200));
            return null;
            }

        /** The version from the version line, e.g. "2.0". */
        public String protocol ()
            {
            if (header == null) return "";

            // header always begins with SSH- once set, so index 4 is in range. "SSH-2.0-X" gives
            // "2.0"; a line with no further dash gives all of the rest.
            String rest = header.substring(4); // after SSH-
            return (rest.indexOf('-') >= 0 ? rest.substring(0,rest.indexOf('-')) : rest);
            }

        /** The software part of the version line.
         * See {@link #software(String)} for the same from any string.
         */
        public String software ()
            {
            return software(header);
            }

        /** The software part, for an explicit text rather than the read
         * header.
         */
        public static String software (String header)
            {
            // Searching from 4 skips the dash of "SSH-". From "SSH-2.0-Foo_1.2 Linux x", software
            // is "Foo_1.2" and comments is "Linux x"; a software part keeps any dashes of its own.
            if (header == null||header.indexOf('-',4) < 0) return "";

            String rest = header.substring(header.indexOf('-',4) + 1);
            return rest.indexOf(' ') >= 0 ? rest.substring(0,rest.indexOf(' ')) : rest;
            }

        /** The free comment after the software part, often the OS. */
        public String comments ()
            {
            return comments(header);
            }

        /** The free comment after the software part, for an explicit text
         * rather than the read header.
         */
        public static String comments (String header)
            {
            if (header == null||header.indexOf('-',4) < 0) return "";

            String rest = header.substring(header.indexOf('-',4) + 1);
            // With no space after the software part there is no comment.
            return rest.indexOf(' ') >= 0 ? rest.substring(rest.indexOf(' ') + 1).trim() : "";
            }

        /**
         * The names in a comma separated name-list, trimmed, without empty
         * entries and without markers; none for null.
         */
        public static String [] names (String list)
        	{
            Vector v = new Vector ();
            if (list != null)
            	{
                String[] parts = list.split(",");
                for (int x=0;x<parts.length;x++)
                	{
                    // " a,,ext-info-s, b" gives {"a", "b"}.
                    if (!parts[x].trim().equals("") && !marker(parts[x].trim())) v.addElement(parts[x].trim());
                    }
                }
            String[] s = new String[v.size()];
            v.copyInto(s);
            return s;
            }

        /**
         * The ext-info and kex-strict names advertise a behaviour rather
         * than being an algorithm to agree on.
         */
        public static boolean marker (String name)
            {
            return name.startsWith("ext-info-")||name.startsWith("kex-strict-");
            }

        /**
         * True when the kex list carries ext-info-s (RFC 8308).
         */
        public boolean extInfo ()
            {
            // The added commas make only whole names match, so a name like ext-info-s2 would not
            // count.
            return lists != null&&("," + lists [KEX] + ",").indexOf(",ext-info-s,") >= 0;
            }

        /**
         * True when the kex list carries OpenSSH\u2019s strict key exchange
         * marker.
         */
        public boolean strictKex ()
            {
            return lists != null&&("," + lists [KEX] + ",").indexOf(",kex-strict-s-v00@openssh.com,") >= 0;
            }

        public static String printable (byte [] b,int len)
            {
            // The string is exactly len long, so no "..." is ever added here; bytes 0x80 to 0xFF
            // come out as \xNN.
            return printable(new String(b,0,len,StandardCharsets.ISO_8859_1),len);
            }

        /** Control bytes made visible, for the log: a version line that
         * sneaks a terminal escape in must not reach the reader raw.
         */
        public static String printable (String s,int max)
            {
            StringBuffer sb = new StringBuffer();
            for (int x = 0; x < s.length()&&x < max; x++)
            	{
                char c = s.charAt(x);
                if (c == '\r') sb.append("\\r");
                else if (c == '\n') sb.append("\\n");
                else if (c >= 0x20&&c <= 0x7E) sb.append(c);
                else sb.append(String.format("\\x%02x",(int) c));
                }
            if (s.length() > max) sb.append("...");
            return sb.toString();
            }
    }
