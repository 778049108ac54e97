/*
 * Exercises the XDR codec, RPC record marking and the RPC server's error replies. Values written
 * with Xdr are read back, and malformed encodings are expected to throw XdrException. readRecord
 * joins fragments and enforces a size limit. Two servers, one plain and one requiring Kerberos
 * RPCSEC_GSS, are each handed one accepted loopback socket, and hand-built call records check the
 * accept and deny statuses they return.
 */
package net.velledex.rpc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import net.velledex.rpc.gss.GssServerAuth;
import net.velledex.xdr.Xdr;
import net.velledex.xdr.XdrException;

/** XDR's edges, record marking, and what the RPC server answers calls it cannot carry out. */
public class RpcWireTest {

    @Test
    void xdrPadsReadsBackAndRefusesWhatIsShortOrOversized() throws Exception {
        // Every item is 4-byte aligned: the int, bool and long take 4, 4 and 8 bytes, and the
        // opaque and the string each carry a 4-byte length first.
        Xdr out = new Xdr(4).putOpaque(new byte[] {1, 2, 3, 4, 5}).putInt(-1).putString("é").putBool(true).putLong(-2L);
        assertEquals(4 + 8 + 4 + 8 + 4 + 8, out.limit()); // five bytes pad to eight, the two-byte string to four
        Xdr in = new Xdr(out.toByteArray());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, in.getOpaque(5));
        // The same four bytes read as unsigned give 0xffffffff, not −1.
        assertEquals(0xffffffffL, in.getUInt());
        // 16 is the longest string this read accepts; the two UTF-8 bytes are well under it.
        assertEquals("é", in.getString(16));
        assertTrue(in.getBool());
        assertEquals(-2L, in.getLong());
        assertEquals(0, in.remaining());

        // Five bytes against a maximum of four.
        assertThrows(XdrException.class, () -> new Xdr(new Xdr(8).putOpaque(new byte[5]).toByteArray()).getOpaque(4));
        // A claimed length of 100 with only four bytes behind it.
        assertThrows(XdrException.class, () -> new Xdr(new Xdr(8).putInt(100).putInt(0).toByteArray()).getOpaque(1000));
        // A length of 0xffffffff is refused rather than read as negative or huge.
        assertThrows(XdrException.class, () -> new Xdr(new Xdr(8).putInt(-1).toByteArray()).getOpaque(1000));
        // A bool must be 0 or 1.
        assertThrows(XdrException.class, () -> new Xdr(new Xdr(4).putInt(2).toByteArray()).getBool());
        // 0x28 is not a UTF-8 continuation byte, so the lead byte 0xc3 leaves an invalid sequence.
        assertThrows(XdrException.class, () -> new Xdr(new Xdr(8).putOpaque(new byte[] {(byte) 0xc3, 0x28}).toByteArray()).getString(16));
        // A count of one million is refused even with no practical maximum, since only four bytes
        // follow it.
        assertThrows(XdrException.class, () -> new Xdr(new Xdr(8).putInt(1_000_000).putInt(0).toByteArray()).getCount(Integer.MAX_VALUE));
        // Three bytes cannot hold an int.
        assertThrows(XdrException.class, () -> new Xdr(new byte[3]).getInt());
    }

    @Test
    void recordsAreJoinedFromTheirFragmentsAndBoundedInSize() throws Exception {
        // Three fragments: 3 bytes, an empty one, and 2 bytes whose high bit 0x80000000 marks the
        // last; the low 31 bits are the length.
        Xdr wire = new Xdr(64).putInt(3).putRaw(new byte[] {1, 2, 3}, 0, 3).putInt(0).putInt(0x80000002).putRaw(new byte[] {4, 5}, 0, 2);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, RpcConnection.readRecord(in, 100));
        assertNull(RpcConnection.readRecord(in, 100)); // the stream ends between records

        byte[] cut = new Xdr(8).putInt(10).putInt(0).toByteArray();
        // The header promises 10 bytes but only 4 follow, so the read hits end of stream in the
        // middle of a record.
        assertThrows(EOFException.class, () -> RpcConnection.readRecord(new DataInputStream(new ByteArrayInputStream(cut)), 100));
        byte[] huge = new Xdr(8).putInt(0x80000000 | 200).toByteArray();
        // A last fragment of 200 bytes is over the limit of 100.
        assertThrows(IOException.class, () -> RpcConnection.readRecord(new DataInputStream(new ByteArrayInputStream(huge)), 100));
    }

    /** A call's header, from its xid, with an AUTH_NONE or RPCSEC_GSS credential. */
    static Xdr call(int xid, int prog, int vers, int proc, int flavor, byte[] cred) {
        // xid, message type 0 (call), RPC version 2, program, version, procedure, the credential's
        // flavor and body, then an AUTH_NONE verifier as flavor 0 with an empty body.
        return new Xdr(64).putInt(xid).putInt(0).putInt(2).putInt(prog).putInt(vers).putInt(proc)
                .putInt(flavor).putOpaque(cred).putInt(0).putInt(0);
    }

    static Xdr ask(Socket s, byte[] record) throws IOException {
        RpcConnection.writeRecord(s.getOutputStream(), record);
        // Each reply is one record of at most 1 MiB.
        return new Xdr(RpcConnection.readRecord(new DataInputStream(s.getInputStream()), 1 << 20));
    }

    @Test
    void callsThatCannotBeCarriedOutAreAnsweredSo() throws Exception {
        // Program 400000 takes versions 1 to 2; the procedure number is ignored, and the string
        // argument of up to 64 bytes is sent back.
        RpcProgram echo = new RpcProgram() {
            public int program() { return 400000; }
            public int lowVersion() { return 1; }
            public int highVersion() { return 2; }
            public void dispatch(RpcRequest request, Xdr reply) throws IOException {
                reply.putString(request.args().getString(64));
            }
        };
        // One listener serves both servers: each test socket connects first, within the backlog of
        // 10, and the accepted end is handed to the chosen server.
        try (RpcServer plain = new RpcServer(RpcServerConfig.defaults());
             RpcServer gss = new RpcServer(RpcServerConfig.defaults().auth(GssServerAuth.krb5(null)));
             java.net.ServerSocket listener = new java.net.ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            plain.register(echo);
            gss.register(echo);
            plain.startWithoutListener();
            gss.startWithoutListener();

            Socket s = new Socket(listener.getInetAddress(), listener.getLocalPort());
            plain.serveSocket(listener.accept());
            Xdr r = ask(s, call(7, 400000, 2, 1, 0, new byte[0]).putString("ping").toByteArray());
            assertEquals(7, r.getInt());
            assertEquals(1, r.getInt()); // REPLY
            assertEquals(0, r.getInt()); // MSG_ACCEPTED
            // Verifier flavor and body are skipped; the body read allows up to 400 bytes.
            r.getInt();
            r.getOpaque(400);
            assertEquals(0, r.getInt()); // SUCCESS
            assertEquals("ping", r.getString(64));

            // Version 3 is above the program's range.
            r = ask(s, call(8, 400000, 3, 1, 0, new byte[0]).toByteArray());
            r.getInt(); r.getInt(); r.getInt(); r.getInt(); r.getOpaque(400);
            assertEquals(2, r.getInt()); // PROG_MISMATCH, 1 to 2
            assertEquals(1, r.getInt());
            assertEquals(2, r.getInt());

            // No program 400001 is registered.
            r = ask(s, call(9, 400001, 1, 1, 0, new byte[0]).toByteArray());
            r.getInt(); r.getInt(); r.getInt(); r.getInt(); r.getOpaque(400);
            assertEquals(1, r.getInt()); // PROG_UNAVAIL

            // A string length of 70000 with no data after it.
            r = ask(s, call(10, 400000, 1, 1, 0, new byte[0]).putInt(70000).toByteArray());
            r.getInt(); r.getInt(); r.getInt(); r.getInt(); r.getOpaque(400);
            assertEquals(4, r.getInt()); // GARBAGE_ARGS: a string longer than its data
            s.close();

            Socket g = new Socket(listener.getInetAddress(), listener.getLocalPort());
            gss.serveSocket(listener.accept());
            // RPCSEC_GSS credential: version 1, data procedure 0, sequence 1, service 1, and an
            // eight-byte zero handle for a context the server never set up.
            byte[] unknownContext = new Xdr(32).putInt(1).putInt(0).putInt(1).putInt(1).putOpaque(new byte[8]).toByteArray();
            r = ask(g, call(11, 400000, 1, 1, 6, unknownContext).toByteArray());
            r.getInt(); r.getInt();
            assertEquals(1, r.getInt()); // MSG_DENIED
            assertEquals(1, r.getInt()); // AUTH_ERROR
            assertEquals(13, r.getInt()); // RPCSEC_GSS_CREDPROBLEM
            // Flavor 1 is AUTH_SYS with a 20-byte zero body, which the GSS-only server will not
            // take.
            r = ask(g, call(12, 400000, 1, 1, 1, new byte[20]).toByteArray());
            // Denied replies carry no verifier: after xid and REPLY come MSG_DENIED and
            // AUTH_ERROR, skipped here.
            r.getInt(); r.getInt(); r.getInt(); r.getInt();
            assertEquals(5, r.getInt()); // AUTH_TOOWEAK for AUTH_SYS
            g.close();
        }
    }
}
