package net.garnolia.client.smb2;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

import net.garnolia.client.auth.spnego.SpnegoNegTokenInit;
import net.garnolia.client.util.Buf;

/** Messages against the byte layouts of MS-SMB2 2.2 and RFC 4178, worked out by hand. */
public class Smb2WireTest {

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    @Test
    public void negotiateRequestWithContextsMatchesTheSpecLayout() {
        byte[] guid = hex("00112233445566778899aabbccddeeff");
        Smb2NegotiateRequest req = new Smb2NegotiateRequest(
            Smb2NegotiateRequest.dialectRange(Smb2Dialect.SMB_3_0, Smb2Dialect.SMB_3_1_1), 1, 0x45, guid);
        req.contexts.add(Smb2NegotiateContext.preauthIntegrity(new byte[] {1, 2, 3, 4}));
        req.contexts.add(Smb2NegotiateContext.encryption(new int[] {2, 1}));
        req.header.messageId = 0;
        req.header.credits = 31;
        Buf b = req.encode();
        byte[] expected = hex(
            // header: FE SMB, 64, charge 0, status 0, NEGOTIATE, 31 credits, flags 0, next 0
            "fe534d42 4000 0000 00000000 0000 1f00 00000000 00000000"
            // MessageId 0, reserved, TreeId 0, SessionId 0, signature 0
            + "0000000000000000 00000000 00000000 0000000000000000 00000000000000000000000000000000"
            // StructureSize 36, 3 dialects, SecurityMode 1, reserved, capabilities 0x45, ClientGuid
            + "2400 0300 0100 0000 45000000 00112233445566778899aabbccddeeff"
            // NegotiateContextOffset 112, count 2, reserved; dialects 0300 0302 0311 end at 106; pad to 112
            + "70000000 0200 0000 0003 0203 1103 000000000000"
            // PREAUTH: type 1, 10 bytes, reserved; 1 hash, 4-byte salt, SHA-512, salt; pad
            + "0100 0a00 00000000 0100 0400 0100 01020304 000000000000"
            // ENCRYPTION: type 2, 6 bytes, reserved; 2 ciphers: GCM, CCM
            + "0200 0600 00000000 0200 0200 0100");
        assertArrayEquals(expected, b.toBytes());

        Smb2NegotiateRequest back = new Smb2NegotiateRequest();
        Buf in = new Buf(b.toBytes());
        Smb2Header.decode(in);
        back.decodeBody(in);
        assertArrayEquals(new int[] {0x300, 0x302, 0x311}, back.dialects);
        assertEquals(2, back.contexts.size());
        assertArrayEquals(hex("0200 0200 0100"), back.contexts.get(1).data);
    }

    @Test
    public void negotiateResponseDecodesItsSelections() {
        byte[] token = hex("601c 0606 2b0601050502 a012 3010 a00e 300c 060a 2b06010401823702020a");
        Smb2NegotiateResponse r = new Smb2NegotiateResponse();
        r.header.status = 0;
        r.securityMode = 3;
        r.dialectRevision = 0x311;
        r.capabilities = 0x44;
        r.maxReadSize = 8 << 20;
        r.systemTime = 1_700_000_000_000L;
        r.securityBuffer = token;
        r.contexts.add(Smb2NegotiateContext.preauthIntegrity(new byte[32]));
        r.contexts.add(Smb2NegotiateContext.encryption(new int[] {4}));
        byte[] wire = r.encode().toBytes();
        // The security buffer sits at 128, right after the 64 fixed body bytes, and the first
        // context at the next multiple of 8 after it.
        assertEquals(128, wire[64 + 56] & 0xFF);
        assertEquals(160, wire[64 + 60] & 0xFF);
        assertEquals(0x60, wire[128] & 0xFF);

        Smb2NegotiateResponse back = new Smb2NegotiateResponse();
        Buf in = new Buf(wire);
        back.header.status = Smb2Header.decode(in).status;
        back.decodeBody(in);
        assertEquals(1, back.hashAlgorithm());
        assertEquals(4, back.cipherId());
        assertTrue(back.signingRequired());
        assertTrue(back.supportsLargeMtu());
        assertEquals(1_700_000_000_000L, back.systemTime);
        assertArrayEquals(token, back.securityBuffer);
        assertTrue(SpnegoNegTokenInit.parse(back.securityBuffer).offersNtlm());
    }

    @Test
    public void spnegoOfferOfNtlmIsTheKnownBlob() {
        SpnegoNegTokenInit init = new SpnegoNegTokenInit(java.util.List.of("1.3.6.1.4.1.311.2.2.10"));
        assertArrayEquals(hex("601c 0606 2b0601050502 a012 3010 a00e 300c 060a 2b06010401823702020a"),
            init.toGssToken());
    }

    @Test
    public void sessionSetupErrorAndAsyncHeaderLayouts() {
        Smb2SessionSetupRequest ss = new Smb2SessionSetupRequest(hex("4e544c4d"), 1, 0);
        byte[] wire = ss.encode().toBytes();
        // StructureSize 25, flags 0, mode 1, caps 0, channel 0, buffer at 88, 4 bytes, previous 0
        assertArrayEquals(hex("1900 00 01 00000000 00000000 5800 0400 0000000000000000 4e544c4d"),
            java.util.Arrays.copyOfRange(wire, 64, wire.length));

        Smb2ErrorResponse err = new Smb2ErrorResponse(Smb2Command.CREATE);
        err.header.status = NtStatus.OBJECT_NAME_NOT_FOUND;
        err.header.flags |= Smb2Header.FLAGS_ASYNC_COMMAND;
        err.header.asyncId = 0x0102030405060708L;
        err.header.sessionId = 0x11;
        wire = err.encode().toBytes();
        // An empty ErrorData still takes one byte: a 9-byte body.
        assertEquals(64 + 9, wire.length);
        assertArrayEquals(hex("0900 00 00 00000000 00"), java.util.Arrays.copyOfRange(wire, 64, 73));
        // Status, then in the async form the AsyncId where Reserved and TreeId stand.
        assertArrayEquals(hex("340000c0"), java.util.Arrays.copyOfRange(wire, 8, 12));
        assertArrayEquals(hex("0807060504030201"), java.util.Arrays.copyOfRange(wire, 32, 40));
        Smb2Header h = Smb2Header.decode(new Buf(wire));
        assertTrue(h.isAsync() && h.isResponse());
        assertEquals(0x0102030405060708L, h.asyncId);
        assertEquals(0x11, h.sessionId);
    }

    @Test
    public void changeNotifyResponseKeepsItsRecords() {
        // One FILE_NOTIFY_INFORMATION: next 0, FILE_ACTION_ADDED, 10 name bytes, "a.txt"
        byte[] record = hex("00000000 01000000 0a000000 610020002e00740078007400 0000");
        Smb2Header h = new Smb2Header(Smb2Command.CHANGE_NOTIFY);
        h.flags = Smb2Header.FLAGS_SERVER_TO_REDIR;
        Buf b = new Buf(128);
        h.encode(b);
        // StructureSize 9, OutputBufferOffset 72, OutputBufferLength, Buffer
        b.writeShort(9).writeShort(72).writeInt(record.length).writeBytes(record);
        Buf in = new Buf(b.toBytes());
        Smb2Header.decode(in);
        Smb2Response r = new Smb2ChangeNotifyRequest().createResponse();
        r.decodeBody(in);
        assertArrayEquals(record, ((Smb2ChangeNotifyResponse) r).output);
    }

    @Test
    public void transformHeaderLayout() {
        Smb2TransformHeader th = new Smb2TransformHeader();
        th.nonce[0] = 5;
        th.originalMessageSize = 0x68;
        th.flags = 1;
        th.sessionId = 0x4000000000001L;
        Buf b = new Buf(52);
        th.encode(b);
        assertArrayEquals(hex("fd534d42" + "00".repeat(16) + "05" + "00".repeat(15)
            + "68000000 0000 0100 0100000000000400"), b.toBytes());
        assertTrue(Smb2TransformHeader.isTransformed(b.toBytes()));
        assertEquals(0x4000000000001L, Smb2TransformHeader.decode(new Buf(b.toBytes())).sessionId);
    }
}
