package net.garnolia.client.krb5;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import net.garnolia.client.debug.SmbTrace;

/**
 * Finds and talks to the KDCs of a realm.
 */
final class Krb5Kdc {

    /** Largest KDC reply accepted over TCP; the length field comes off the wire. */
    private static final int MAX_REPLY = 1 << 20;

    private final Krb5Config conf;

    private final SmbTrace trace;

    Krb5Kdc(Krb5Config conf, SmbTrace trace) {
        this.conf = conf;
        this.trace = trace;
    }

    static final class Address {
        final String host;
        final int port;
        final String from;

        Address(String host, int port, String from) {
            this.host = host;
            this.port = port;
            this.from = from;
        }

        @Override
        public String toString() {
            // IPv6 hosts are bracketed so their colons are not read as the port separator.
            return (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
        }
    }

    /**
     * Sends {@code msg} to a KDC of {@code realm} and returns its reply.
     * <p>
     * UDP first, and TCP only when the request is at or past {@code udp_preference_limit}
     * (then TCP is the only thing tried) or when the KDC answers {@code KRB_ERR_RESPONSE_TOO_BIG}.
     */
    byte[] send(String realm, byte[] msg, String what) throws Krb5Exception {
        List<Address> kdcs = locate(realm);
        // A limit of 1 or less sends every message by TCP only; the same test picks the SRV order
        // in find().
        boolean tcpOnly = msg.length >= conf.udpPreferenceLimit();
        // Over TCP every KDC is tried once; over UDP the list is gone through maxRetries times.
        int rounds = (tcpOnly ? 1 : conf.maxRetries());

        // Collects each host's failure message to build an exception message later.
        List<String> failures = new ArrayList<>();

        for (int round = 0; round < rounds; round++) {
            for (Address kdc : kdcs) {
                try {
                    byte[] reply;
                    if (tcpOnly) {
                        reply = tcp(kdc, msg, what);
                    } else {
                        reply = udp(kdc, msg, what);
                        // Only a UDP reply is checked for this; a TCP reply is returned as it is.
                        if (isTooBig(reply)) {
                            log("the reply from " + kdc + " was too big for UDP; asking again by TCP");
                            reply = tcp(kdc, msg, what);
                        }
                    }
                    return reply;
                } catch (IOException e) {
                    String why = kdc + " (" + (tcpOnly ? "tcp" : "udp") + "): " + describe(e);
                    failures.add(why);
                    log("no answer from " + why);
                }
            }
        }
        // find() either returns a non-empty list or throws, so the list always has a first entry.
        throw new Krb5Exception("no KDC of the realm " + realm + " answered " + what + ". Tried: "
                + String.join("; ", failures)
                + ". The KDCs came from " + kdcs.get(0).from + " (" + conf.source() + ")."
                + " Check that this machine can reach them on that port"
                + (tcpOnly ? " over TCP" : " over UDP and TCP") + ".");
    }

    /** An I/O exception's class name, followed by its message if it has one. */
    private static String describe(IOException e) {
        String m = e.getMessage();
        return e.getClass().getSimpleName() + (m == null ? "" : " " + m);
    }

    private void log(String line) {
        if (trace != null && trace.kerberos())
            trace.kerberos(line);
    }

    /* The KDCs found so far, per realm. */
    private final Map<String, List<Address>> located = new HashMap<>();

    List<Address> locate(String realm) throws Krb5Exception {
        // Results are kept for the life of this object; a failed lookup throws and is not kept, so
        // it is tried again next time.
        List<Address> known = located.get(realm);
        if (known != null)
            return known;
        List<Address> found = find(realm);
        located.put(realm, found);
        return found;
    }

    private List<Address> find(String realm) throws Krb5Exception {
        List<Address> out = new ArrayList<>();
        for (String k : conf.kdcs(realm)) {
            Address a = parse(k, "krb5.conf [realms] " + realm);
            if (a != null)
                out.add(a);
        }
        if (!out.isEmpty()) {
            log("KDCs of " + realm + " from krb5.conf: " + out);
            return out;
        }
        if (!conf.dnsLookupKdc())
            throw new Krb5Exception("no KDC is known for the realm " + realm + ": krb5.conf ("
                    + conf.source() + ") lists none under [realms] and dns_lookup_kdc is false.");
        // Example: udp_preference_limit 1 puts the _tcp records first, since every request would
        // go by TCP anyway.
        boolean preferTcp = conf.udpPreferenceLimit() <= 1;
        List<Address> tcp = srv("_kerberos._tcp." + realm, realm);
        List<Address> udp = srv("_kerberos._udp." + realm, realm);
        List<Address> first = preferTcp ? tcp : udp;
        List<Address> second = preferTcp ? udp : tcp;
        // Hosts listed under both _tcp and _udp are kept once, matched by host ignoring case and
        // by port.
        for (Address a : first)
            if (!contains(out, a))
                out.add(a);
        for (Address a : second)
            if (!contains(out, a))
                out.add(a);
        if (!out.isEmpty()) {
            log("KDCs of " + realm + " from DNS SRV: " + out);
            return out;
        }
        throw new Krb5Exception("no KDC is known for the realm " + realm + ": krb5.conf ("
                + conf.source() + ") lists none under [realms], and DNS has no _kerberos._tcp."
                + realm + " or _kerberos._udp." + realm + " SRV record. Add a kdc line for the"
                + " realm, or check the realm's spelling (Active Directory realms are the domain's"
                + " DNS name in capitals).");
    }

    private static boolean contains(List<Address> l, Address a) {
        for (Address x : l)
            if (x.host.equalsIgnoreCase(a.host) && x.port == a.port)
                return true;
        return false;
    }

    /**
     * {@code host}, {@code host:port}, {@code [v6]}, {@code [v6]:port}, each with an optional
     * {@code tcp/} or {@code udp/} prefix, which is dropped.
     */
    static Address parse(String text, String from) {
        String t = text.trim();
        if (t.startsWith("tcp/") || t.startsWith("udp/"))
            t = t.substring(4);
        // An empty entry, or a bracket that never closes, yields null and is skipped by the
        // caller.
        if (t.isEmpty())
            return null;
        if (t.startsWith("[")) {
            int close = t.indexOf(']');
            if (close < 0)
                return null;
            String host = t.substring(1, close);
            int port = 88;
            // Text after the bracket that does not start with ':' is ignored and the port stays
            // 88.
            if (close + 1 < t.length() && t.charAt(close + 1) == ':')
                port = port(t.substring(close + 2));
            return new Address(host, port, from);
        }
        // Only a single colon marks a port: "kdc.example:750" gives port 750, while a bare IPv6
        // address such as "fe80::1" is kept whole on port 88.
        int colon = t.lastIndexOf(':');
        if (colon > 0 && t.indexOf(':') == colon)
            return new Address(t.substring(0, colon), port(t.substring(colon + 1)), from);
        return new Address(t, 88, from);
    }

    private static int port(String s) {
        try {
            int p = Integer.parseInt(s.trim());
            // Non-numeric or out-of-range ports fall back to 88 rather than failing.
            return p > 0 && p < 65536 ? p : 88;
        } catch (NumberFormatException e) {
            return 88;
        }
    }

    /** Whether {@code reply} is a {@code KRB_ERR_RESPONSE_TOO_BIG}, asking to be asked again by TCP. */
    private static boolean isTooBig(byte[] reply) {
        // 30 is the KRB-ERROR message type and 52 is the response-too-big code.
        if (Krb5Messages.messageType(reply) != 30)
            return false;
        try {
            // An error that cannot be decoded is not taken as too big; it is returned to the
            // caller as the reply.
            return Krb5Messages.krbError(reply).code == 52;
        } catch (Krb5Exception | RuntimeException e) {
            return false;
        }
    }

    /**
     * One datagram each way.
     */
    private byte[] udp(Address kdc, byte[] msg, String what) throws IOException {
        InetAddress ip = InetAddress.getByName(kdc.host);
        InetSocketAddress to = new InetSocketAddress(ip, kdc.port);
        SmbTrace.KdcExchange x = (trace == null ? null : trace.kdc(to, false));
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(conf.kdcTimeoutMs());
            if (x != null)
                x.message(true, msg, what);
            s.send(new DatagramPacket(msg, msg.length, to));
            // 64 KiB holds any UDP payload, so a reply is never truncated here.
            byte[] buf = new byte[64 * 1024];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            // Ensure the datagram came from the KDC talked to; others are skipped.
            do {
                // receive() shrinks the packet's length to the last datagram's size, so it is
                // reset each time or a longer later reply would be cut short.
                p.setLength(buf.length);
                s.receive(p);
            } while (!p.getAddress().equals(ip) || p.getPort() != kdc.port);
            byte[] reply = Arrays.copyOf(p.getData(), p.getLength());
            if (x != null)
                x.message(false, reply, "reply to " + what);
            return reply;
        } finally {
            if (x != null)
                x.close();
        }
    }

    /**
     * TCP framing: a four-byte big-endian length, then the message.
     */
    private byte[] tcp(Address kdc, byte[] msg, String what) throws IOException {
        InetAddress ip = InetAddress.getByName(kdc.host);
        InetSocketAddress to = new InetSocketAddress(ip, kdc.port);
        SmbTrace.KdcExchange x = (trace == null ? null : trace.kdc(to, true));
        try (Socket s = new Socket()) {
            s.connect(to, conf.kdcTimeoutMs());
            s.setSoTimeout(conf.kdcTimeoutMs());
            OutputStream out = s.getOutputStream();
            // Build one buffer so length and message go out in a single write.
            ByteArrayOutputStream framed = new ByteArrayOutputStream(msg.length + 4);
            framed.write(msg.length >>> 24);
            framed.write(msg.length >>> 16);
            framed.write(msg.length >>> 8);
            framed.write(msg.length);
            framed.write(msg, 0, msg.length);
            if (x != null)
                x.message(true, msg, what);
            out.write(framed.toByteArray());
            out.flush();
            InputStream in = s.getInputStream();
            byte[] len = readFully(in, 4);
            // The length is built as a long so a top bit stays positive and can be tested; bytes
            // 00 00 01 2C give 300, and anything with the top bit set or over MAX_REPLY
            // (1,048,576) is refused before allocating.
            long n = ((long) (len[0] & 0xff) << 24) | ((len[1] & 0xff) << 16)
                    | ((len[2] & 0xff) << 8) | (len[3] & 0xff);
            if ((n & 0x80000000L) != 0 || n > MAX_REPLY)
                throw new IOException(kdc + " answered with a record of " + n + " bytes");
            byte[] reply = readFully(in, (int) n);
            if (x != null)
                x.message(false, reply, "reply to " + what);
            return reply;
        } finally {
            if (x != null)
                x.close();
        }
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0)
                throw new EOFException("the KDC closed the connection");
            off += r;
        }
        return b;
    }

    /**
     * The SRV records of {@code name}, in the order to try them: ascending priority, and within a
     * priority the order the directory returned them in.
     */
    private List<Address> srv(String name, String realm) {
        List<Address> out = new ArrayList<>();
        try {
            // priority, weight, port, target per record.
            List<String[]> records = new ArrayList<>();
            for (String v : dns(name, "SRV")) {
                String[] f = v.trim().split("\\s+");
                if (f.length >= 4)
                    records.add(f);
            }
            // List.sort is stable, so records of equal priority keep the directory's order; weight
            // is not used. A priority that is not a number throws here, and the catch then returns
            // an empty list for the whole name.
            records.sort((a, b) -> Integer.compare(Integer.parseInt(a[0]), Integer.parseInt(b[0])));
            for (String[] f : records) {
                // A target of "." means the realm has no such service.
                String target = f[3].endsWith(".") ? f[3].substring(0, f[3].length() - 1) : f[3];
                if (target.isEmpty() || target.equals("."))
                    continue;
                out.add(new Address(target, port(f[2]), "DNS SRV " + name));
            }
        } catch (NamingException | RuntimeException e) {
            log("DNS SRV " + name + ": " + e.getClass().getSimpleName() + " " + e.getMessage());
        }
        return out;
    }

    /**
     * Looks for a {@code _kerberos.} TXT record for {@code host}, walking up the labels: the
     * first non-empty record found names the realm. {@code null} when there is none.
     */
    String realmFromDns(String host) {
        String h = host.toLowerCase(Locale.ROOT);
        // The last label alone is never queried: "a.corp.example.com" tries
        // _kerberos.a.corp.example.com, _kerberos.corp.example.com and _kerberos.example.com.
        for (String name = h; name.indexOf('.') > 0; name = name.substring(name.indexOf('.') + 1)) {
            try {
                for (String v : dns("_kerberos." + name, "TXT")) {
                    String r = v.trim();
                    // TXT values may come back quoted; the quotes are dropped, and an empty value
                    // is passed over.
                    if (r.startsWith("\"") && r.endsWith("\"") && r.length() >= 2)
                        r = r.substring(1, r.length() - 1);
                    if (r.isEmpty())
                        continue;
                    log("DNS TXT _kerberos." + name + " names the realm " + r + " for " + host);
                    return r;
                }
            } catch (NamingException | RuntimeException e) {
                // no record here; try the parent labels.
                continue;
            }
        }
        return null;
    }

    /**
     * The record values of {@code type} at {@code name}, looked up through the JDK's DNS
     * naming provider.
     */
    private static List<String> dns(String name, String type) throws NamingException {
        Hashtable<String, String> env = new Hashtable<>();
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        env.put("java.naming.provider.url", "dns:");
        // Keep a lookup short: a two-second first timeout and a single retry.
        env.put("com.sun.jndi.dns.timeout.initial", "2000");
        env.put("com.sun.jndi.dns.timeout.retries", "1");
        DirContext ctx = new InitialDirContext(env);
        try {
            Attributes attrs = ctx.getAttributes(name, new String[] { type });
            Attribute a = attrs.get(type);
            if (a == null)
                return Collections.emptyList();
            List<String> out = new ArrayList<>();
            for (NamingEnumeration<?> e = a.getAll(); e.hasMore();)
                out.add(String.valueOf(e.next()));
            return out;
        } finally {
            ctx.close();
        }
    }

    /**
     * Follows the CNAME chain of {@code host}, at most eight hops, and returns the last name in
     * lower case. {@code null} when the host is no alias or the lookup fails.
     */
    static String canonicalHost(String host) {
        try {
            String current = host;
            // Eight hops bound a CNAME loop; a chain still going after eight returns the name
            // reached so far.
            for (int i = 0; i < 8; i++) {
                List<String> cname = dns(current, "CNAME");
                if (cname.isEmpty())
                    break;
                String next = cname.get(0).trim();
                if (next.endsWith("."))
                    next = next.substring(0, next.length() - 1);
                // A record pointing back at its own name ends the walk.
                if (next.isEmpty() || next.equalsIgnoreCase(current))
                    break;
                current = next;
            }
            // null means no alias, so callers keep the name they passed in.
            return current.equalsIgnoreCase(host) ? null : current.toLowerCase(Locale.ROOT);
        } catch (NamingException | RuntimeException e) {
            return null;
        }
    }
}
