package com.branevik.as2core.as4.msh;

import static com.branevik.as2core.TestKeys.cert;
import static com.branevik.as2core.TestKeys.keys;
import static org.junit.jupiter.api.Assertions.*;

import com.branevik.as2core.Limits;
import com.branevik.as2core.as4.As4Limits;
import com.branevik.as2core.as4.EbmsError;
import com.branevik.as2core.as4.pmode.PMode;
import com.branevik.as2core.as4.pmode.Profiles;
import com.branevik.as2core.as4.xml.ExcC14n;
import com.branevik.as2core.http.Http11Client;
import com.branevik.as2core.http.SocketSupplier;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two stations over loopback HTTP: signed and encrypted out, a signed receipt back; a tampered message gets an ebMS error. */
public class As4RoundTripTest {

    @TempDir
    static Path dir;

    static HttpServer server;
    static As4Parties.Station sender;
    static As4Parties.Partner receiverAsSeen;
    static final Map<String, byte[]> delivered = new ConcurrentHashMap<>();

    @BeforeAll
    static void start() throws Exception {
        KeyPair a = keys();
        KeyPair b = keys();
        X509Certificate certA = cert(a, "CN=sender");
        X509Certificate certB = cert(b, "CN=receiver");
        sender = new As4Parties.Station("sender.test", a.getPrivate(), certA, a.getPrivate(), certA);
        As4Parties.Station receiver = new As4Parties.Station("receiver.test", b.getPrivate(), certB, b.getPrivate(), certB);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
        String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/as4/";
        PMode out = Profiles.edelivery1("p1", "sender", "receiver", address, null, "urn:test:service", "deliver");
        PMode in = Profiles.edelivery1("p1", "receiver", "sender", null, null, "urn:test:service", "deliver");
        receiverAsSeen = new As4Parties.Partner("receiver", out, List.of(certB), certB);
        As4Parties.Partner senderAsSeen = new As4Parties.Partner("sender", in, List.of(certA), certA);

        As4Receiver r = new As4Receiver(receiver, m -> senderAsSeen, As4Limits.defaults(), Limits.defaults());
        As4Endpoint endpoint = new As4Endpoint(r, receiver,
                new As4Endpoint.MemoryReceiptStore(Duration.ofDays(1), Clock.systemUTC()), null,
                (got, q) -> {
                    for (As4Receiver.Payload p : got.payloads()) {
                        delivered.put(got.message().info().messageId(), Files.readAllBytes(p.file()));
                    }
                },
                null);
        Path quarantine = Files.createDirectories(dir.resolve("quarantine"));
        server.createContext("/as4/", ex -> {
            As4Endpoint.Response resp = endpoint.handle(ex.getRequestMethod(),
                    ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody(), quarantine);
            if (resp.contentType() != null) ex.getResponseHeaders().set("Content-Type", resp.contentType());
            byte[] body = resp.body() == null ? new byte[0] : resp.body();
            ex.sendResponseHeaders(resp.status(), body.length == 0 ? -1 : body.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
            resp.finish();
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    public void signedEncryptedMessageGetsSignedReceipt() throws Exception {
        byte[] payload = "<invoice>42</invoice>".getBytes(StandardCharsets.UTF_8);
        As4Packager.Packaged p = pack(payload, "ok");
        assertTrue(p.signed());
        // the payload travels encrypted
        assertFalse(new String(Files.readAllBytes(p.file()), StandardCharsets.ISO_8859_1).contains("<invoice>"));

        ReceiptCheck.Outcome o = client().send(p, receiverAsSeen);
        assertEquals(ReceiptCheck.Status.DONE, o.status(), o.detail());
        assertEquals(200, o.httpStatus());
        // the delivery runs once the receipt has gone out
        for (int x = 0; x < 100 && !delivered.containsKey(p.messageId()); x++)
            Thread.sleep(50);
        assertArrayEquals(payload, delivered.get(p.messageId()));
    }

    @Test
    public void tamperedMessageIsRefusedWithEbmsError() throws Exception {
        As4Packager.Packaged p = pack("<invoice>43</invoice>".getBytes(StandardCharsets.UTF_8), "bad");
        String mime = new String(Files.readAllBytes(p.file()), StandardCharsets.ISO_8859_1);
        // the signed eb:Action changes on the way
        Files.write(p.file(), mime.replace(">deliver<", ">deliveR<").getBytes(StandardCharsets.ISO_8859_1));

        ReceiptCheck.Outcome o = client().send(p, receiverAsSeen);
        assertEquals(ReceiptCheck.Status.FAILED, o.status());
        assertEquals(500, o.httpStatus());
        assertEquals(EbmsError.FAILED_AUTHENTICATION, o.error(), o.detail());
        assertNull(delivered.get(p.messageId()));
    }

    @Test
    public void longTextWithEmojiIsCanonicalizedWhole() throws Exception {
        String xml = "<e>" + "\uD83D\uDE00".repeat(5000) + "</e>";
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        org.w3c.dom.Element e = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        assertArrayEquals(xml.getBytes(StandardCharsets.UTF_8), ExcC14n.canonicalize(e, List.of()));
    }

    private static As4Packager.Packaged pack(byte[] payload, String name) throws Exception {
        Path work = Files.createDirectories(dir.resolve("out-" + name));
        return As4Packager.pack(sender, receiverAsSeen,
                List.of(new As4Parties.OutPayload("payload-1@sender.test", "application/xml", "UTF-8",
                        As4Parties.Source.of(payload), List.of())),
                null, null, work);
    }

    private static As4Client client() {
        return new As4Client(SocketSupplier.direct(null), null, Http11Client.Options.defaults(),
                As4Limits.defaults(), 5000);
    }
}
