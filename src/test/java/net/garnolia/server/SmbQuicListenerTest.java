package net.garnolia.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.garnolia.client.SmbClient;
import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbCredentials;
import net.garnolia.client.SmbDiskShare;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.transport.QuicTransport;
import net.garnolia.client.transport.SmbTransportType;
import net.garnolia.server.auth.StaticUserRegistry;
import net.garnolia.server.share.StaticShareRegistry;
import net.sydavik.conn.QuicClient;
import net.sydavik.conn.QuicConfig;
import net.sydavik.conn.QuicConnection;
import net.sydavik.stream.QuicStream;
import net.sydavik.tls.TlsConfig;

/** SMB over QUIC: the client's QuicTransport against the listener, on loopback. */
public class SmbQuicListenerTest {

    @TempDir
    Path dir;

    @Test
    public void filesMoveOverQuicAtSmb311() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        KeyPair pair = g.generateKeyPair();
        X500Name name = new X500Name("CN=localhost");
        Date now = new Date();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
            BigInteger.ONE, new Date(now.getTime() - 60000), new Date(now.getTime() + 86400000), name, pair.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
        StaticShareRegistry shares = new StaticShareRegistry();
        shares.add("data", () -> new LocalShare(dir));
        StaticUserRegistry users = new StaticUserRegistry().addUser("", "alice", "s3cret".toCharArray());
        SmbServerConfig config = SmbServerConfig.defaults().quicEnabled(true).quicPort(0).quicBindAddress("127.0.0.1")
            .quicCertificateChain(List.of(cert)).quicPrivateKey(pair.getPrivate());
        SmbServer template = new SmbServer(config, shares, users);
        CountDownLatch released = new CountDownLatch(1);
        SmbQuicListener listener = new SmbQuicListener(template, new SmbQuicListener.ServerSource() {
            public SmbServer serverFor(Object peer) {
                return new SmbServer(config, shares, users);
            }

            public void connectionClosed(Object peer, SmbServer server) {
                server.stop();
                released.countDown();
            }
        });
        listener.start();
        try (SmbClient client = new SmbClient(SmbConfig.defaults().transport(SmbTransportType.QUIC)
                .quicVerifyCertificate(false).quicServerName("localhost"))) {
            SmbDiskShare share = client.openShare("127.0.0.1:" + listener.port(), "data",
                SmbCredentials.of("alice", "s3cret".toCharArray()));
            assertEquals(Smb2Dialect.SMB_3_1_1, share.session().connection().dialect());
            byte[] data = new byte[500_000];
            new Random(3).nextBytes(data);
            share.upload("q.bin", new ByteArrayInputStream(data));
            ByteArrayOutputStream back = new ByteArrayOutputStream();
            share.download("q.bin", back);
            assertArrayEquals(data, back.toByteArray());
            // A connection that ends, here or by its idle timeout, before it opens a stream releases its server too.
            QuicClient bare = new QuicClient(new InetSocketAddress("127.0.0.1", listener.port()), new QuicConfig().idleTimeoutMs(1000)
                .tls(new TlsConfig().alpn(QuicTransport.ALPN).serverName("localhost").verifyPeerCertificate(false)),
                new QuicConnection.Handler() {
                    public void onStreamReadable(QuicStream s) {
                    }

                    public void onStreamOpened(QuicStream s) {
                    }

                    public void onHandshakeComplete() {
                    }

                    public void onClosed(long errorCode, String reason) {
                    }
                });
            bare.connect(10000);
            bare.close();
            assertTrue(released.await(10, TimeUnit.SECONDS));
        } finally {
            listener.close();
        }
    }
}
