package net.garnolia.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.garnolia.client.smb2.NtCreate;
import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2CreateRequest;
import net.garnolia.client.smb2.Smb2CreateResponse;
import net.garnolia.client.smb2.Smb2Dialect;
import net.garnolia.client.smb2.Smb2LockRequest;
import net.garnolia.server.LocalShare;
import net.garnolia.server.SmbServer;
import net.garnolia.server.SmbServerConfig;
import net.garnolia.server.auth.StaticUserRegistry;
import net.garnolia.server.share.StaticShareRegistry;

/** The client's SmbConnection against the server's ServerConnection, on loopback. */
public class SmbClientServerTest {

    @TempDir
    Path dir;
    private SmbServer server;

    private String start(SmbServerConfig config) throws Exception {
        StaticShareRegistry shares = new StaticShareRegistry();
        shares.add("data", () -> new LocalShare(dir));
        StaticUserRegistry users = new StaticUserRegistry().addUser("", "alice", "s3cret".toCharArray());
        server = new SmbServer(config.bindAddress("127.0.0.1").port(0), shares, users);
        server.start();
        return "127.0.0.1:" + server.port();
    }

    @AfterEach
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void signedAndSealedTransfersOnEveryDialect() throws Exception {
        String host = start(SmbServerConfig.defaults().signingRequired(true));
        byte[] data = new byte[700_000];
        new Random(7).nextBytes(data);
        for (Smb2Dialect d : new Smb2Dialect[] {Smb2Dialect.SMB_2_1, Smb2Dialect.SMB_3_0, Smb2Dialect.SMB_3_1_1}) {
            SmbConfig config = SmbConfig.defaults().maxDialect(d).signingRequired(true).encryptionRequired(d.isSmb3())
                .maxReadSize(256 * 1024).maxWriteSize(256 * 1024);
            try (SmbClient client = new SmbClient(config);
                    SmbDiskShare share = client.openShare(host, "data", SmbCredentials.of("alice", "s3cret".toCharArray()))) {
                assertEquals(d, share.session().connection().dialect());
                assertEquals(d.isSmb3(), share.session().isEncrypted());
                share.mkdirs("in\\deep");
                assertEquals(data.length, share.upload("in\\deep\\f.bin", new ByteArrayInputStream(data)));
                share.rename("in\\deep\\f.bin", "in\\g.bin", false);
                ByteArrayOutputStream back = new ByteArrayOutputStream();
                assertEquals(data.length, share.download("in\\g.bin", back));
                assertArrayEquals(data, back.toByteArray());
                List<SmbFileInfo> listed = share.list("in");
                assertEquals(2, listed.size(), listed.toString());
                assertEquals(data.length, share.stat("in\\g.bin").size());
                share.rmdir("in", true);
                assertFalse(Files.exists(dir.resolve("in")));
            }
        }
    }

    @Test
    public void wrongPasswordAndUnsealedClientsAreRefused() throws Exception {
        String host = start(SmbServerConfig.defaults().encryptionRequired(true));
        try (SmbClient client = new SmbClient(SmbConfig.defaults());
                SmbClient old = new SmbClient(SmbConfig.defaults().maxDialect(Smb2Dialect.SMB_2_1))) {
            assertThrows(SmbAuthException.class,
                () -> client.openShare(host, "data", SmbCredentials.of("alice", "guess".toCharArray())));
            // SMB 2.1 has no encryption, so a server that requires it turns the logon away.
            SmbException e = assertThrows(SmbException.class,
                () -> old.openShare(host, "data", SmbCredentials.of("alice", "s3cret".toCharArray())));
            assertEquals(0xC0000022, e.status());
        }
    }

    /** A whole-file lock held by one session keeps out another's lock, also after the file is renamed. */
    @Test
    public void locksOfOtherSessionsHoldAcrossARename() throws Exception {
        String host = start(SmbServerConfig.defaults());
        Files.write(dir.resolve("f.txt"), new byte[200]);
        try (SmbClient client = new SmbClient(SmbConfig.defaults());
                SmbDiskShare a = client.openShare(host, "data", SmbCredentials.of("alice", "s3cret".toCharArray()));
                SmbClient other = new SmbClient(SmbConfig.defaults());
                SmbDiskShare b = other.openShare(host, "data", SmbCredentials.of("alice", "s3cret".toCharArray()))) {
            lock(a, open(a, "f.txt"), 0, -1);
            byte[] fb = open(b, "f.txt");
            assertEquals(NtStatus.LOCK_NOT_GRANTED, assertThrows(SmbException.class, () -> lock(b, fb, 100, 10)).status());
            b.rename("f.txt", "g.txt", false);
            assertEquals(NtStatus.LOCK_NOT_GRANTED, assertThrows(SmbException.class, () -> lock(b, open(b, "g.txt"), 100, 10)).status());
        }
    }

    private static byte[] open(SmbDiskShare share, String name) throws Exception {
        Smb2CreateRequest req = new Smb2CreateRequest();
        req.name = name;
        req.desiredAccess = NtCreate.GENERIC_READ | NtCreate.GENERIC_WRITE;
        req.shareAccess = NtCreate.SHARE_ALL;
        req.createDisposition = NtCreate.FILE_OPEN_IF;
        return ((Smb2CreateResponse) share.send(req)).fileId;
    }

    private static void lock(SmbDiskShare share, byte[] fileId, long offset, long length) throws Exception {
        Smb2LockRequest req = new Smb2LockRequest();
        req.fileId = fileId;
        req.offsets = new long[] {offset};
        req.lengths = new long[] {length};
        req.flags = new int[] {Smb2LockRequest.EXCLUSIVE_LOCK | Smb2LockRequest.FAIL_IMMEDIATELY};
        share.send(req);
    }
}
