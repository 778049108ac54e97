package net.velledex.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.velledex.client.Nfs4Client;
import net.velledex.client.Nfs4Config;
import net.velledex.client.Nfs4Connection;
import net.velledex.client.Nfs4Credentials;
import net.velledex.client.Nfs4FileInfo;
import net.velledex.client.Nfs4Mount;
import net.velledex.client.Nfs4NoSuchFileException;
import net.velledex.client.Nfs4NotEmptyException;
import net.velledex.client.Nfs4WrongTypeException;
import net.velledex.proto.ChannelAttrs;
import net.velledex.proto.ClientOwner;
import net.velledex.proto.SessionId;
import net.velledex.proto.StateProtect;
import net.velledex.proto.Verifier;
import net.velledex.proto.op.Compound;
import net.velledex.proto.op.NfsOpArg;
import net.velledex.proto.op.NfsOpRes;
import net.velledex.rpc.RpcClient;
import net.velledex.rpc.RpcConfig;
import net.velledex.rpc.RpcException;
import net.velledex.rpc.RpcServerConfig;
import net.velledex.rpc.auth.ClientAuth;
import net.velledex.rpc.gss.GssServerAuth;
import net.velledex.server.vfs.LocalFileSystem;
import net.velledex.server.vfs.NfsAuthenticator;
import net.velledex.xdr.Xdr;

/** The NFSv4.1 server over a local directory, driven by the library's client on loopback. */
public class Nfs4ServerTest {

    @TempDir
    Path export;

    ServerSocket listener;
    Nfs4Server server;
    Nfs4Client client;

    /** Serves the export the way a host does: it accepts, the server serves each socket. */
    void serve(Nfs4ServerConfig config) throws Exception {
        server = new Nfs4Server(config.leaseSeconds(30));
        server.startWithoutListener();
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread.ofVirtual().start(() -> {
            try {
                while (true) {
                    server.serveSocket(listener.accept());
                }
            } catch (Exception e) {
                // the listener closed
            }
        });
    }

    Nfs4Connection connect(Nfs4Credentials credentials) throws Exception {
        client = new Nfs4Client(Nfs4Config.defaults().port(listener.getLocalPort()).maxReadSize(4096).maxWriteSize(4096)
                .rpc(RpcConfig.defaults().privilegedPort(false).callTimeoutMs(10_000)));
        return client.connect("127.0.0.1", credentials);
    }

    @BeforeEach
    void start() throws Exception {
        serve(Nfs4ServerConfig.defaults().authenticator(NfsAuthenticator.fixed(new LocalFileSystem(export))));
    }

    @AfterEach
    void stop() throws Exception {
        if (client != null) {
            client.close();
        }
        listener.close();
        server.close();
    }

    @Test
    void listsReadsWritesRenamesAndDeletes() throws Exception {
        Nfs4Mount mount = connect(Nfs4Credentials.sys("test", 1000, 1000, new int[0])).mount("/");
        Files.writeString(export.resolve("hello.txt"), "hello from the export");
        mount.mkdirs("in/deeper");

        byte[] data = new byte[10_000]; // more than two WRITEs and READs of 4 KiB
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        try (OutputStream out = mount.write("in/deeper/data.bin", 0, true, 0640)) {
            out.write(data);
        }
        assertArrayEquals(data, Files.readAllBytes(export.resolve("in/deeper/data.bin")));
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        try (InputStream in = mount.read("in/deeper/data.bin", 100)) {
            in.transferTo(back);
        }
        assertArrayEquals(java.util.Arrays.copyOfRange(data, 100, data.length), back.toByteArray());

        List<Nfs4FileInfo> root = mount.list("");
        assertEquals(List.of("hello.txt", "in"), root.stream().map(Nfs4FileInfo::name).sorted().toList());
        Nfs4FileInfo hello = mount.stat("hello.txt");
        assertEquals(21, hello.size());
        assertFalse(hello.isDirectory());
        assertTrue(mount.isDirectory("in"));
        assertThrows(Nfs4WrongTypeException.class, () -> mount.list("hello.txt"));

        try (OutputStream out = mount.write("hello.txt", 0, true, 0644)) {
            out.write("shorter".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("shorter", Files.readString(export.resolve("hello.txt")));
        mount.setTimes("hello.txt", 1_500_000_000_000L, -1);
        assertEquals(1_500_000_000_000L, Files.getLastModifiedTime(export.resolve("hello.txt")).toMillis());

        mount.rename("hello.txt", "in/renamed.txt");
        assertFalse(mount.exists("hello.txt"));
        assertEquals("shorter", Files.readString(export.resolve("in/renamed.txt")));

        assertThrows(Nfs4NotEmptyException.class, () -> mount.delete("in"));
        mount.delete("in/renamed.txt");
        assertThrows(Nfs4NoSuchFileException.class, () -> mount.stat("in/renamed.txt"));
        mount.deleteRecursive("in");
        assertEquals(List.of(), mount.list(""));
    }

    @Test
    void aCredentialTheServerDoesNotTakeIsRefused() throws Exception {
        stop();
        serve(Nfs4ServerConfig.defaults().authenticator(NfsAuthenticator.fixed(new LocalFileSystem(export)))
                .rpc(RpcServerConfig.defaults().auth(GssServerAuth.krb5(null))));
        RpcException.Auth refused = assertThrows(RpcException.Auth.class,
                () -> connect(Nfs4Credentials.sys("test", 0, 0, new int[0])));
        assertEquals(5, refused.authStat()); // AUTH_TOOWEAK
        assertEquals(0, server.clientCount());
    }

    /** One compound, sent as uid 1000. */
    static Compound.Res compound(RpcClient rpc, int minor, NfsOpArg... ops) throws Exception {
        Xdr args = new Xdr(256);
        new Compound.Args("t", minor, List.of(ops)).encode(args);
        return Compound.Res.decode(rpc.call(100003, 4, 1, ClientAuth.sys("t", 1000, 1000, new int[0]), args.toByteArray()));
    }

    @Test
    void compoundsOutsideTheSessionRulesAreRefused() throws Exception {
        try (RpcClient rpc = RpcClient.connect("127.0.0.1", listener.getLocalPort(), RpcConfig.defaults().privilegedPort(false))) {
            assertEquals(10021, compound(rpc, 0, new NfsOpArg.PutRootFh()).status()); // MINOR_VERS_MISMATCH
            assertEquals(10071, compound(rpc, 1, new NfsOpArg.PutRootFh()).status()); // OP_NOT_IN_SESSION
            NfsOpRes.ExchangeId exchanged = (NfsOpRes.ExchangeId) compound(rpc, 1, new NfsOpArg.ExchangeId(
                    new ClientOwner(Verifier.random(), "t".getBytes(StandardCharsets.UTF_8)), 0, StateProtect.NONE, null))
                    .results().get(0);
            NfsOpRes.CreateSession created = (NfsOpRes.CreateSession) compound(rpc, 1, new NfsOpArg.CreateSession(
                    exchanged.clientId(), exchanged.sequenceId(), 0, ChannelAttrs.of(65536, 65536, 4096, 8, 2),
                    ChannelAttrs.of(4096, 4096, 0, 2, 1), 0x40000000)).results().get(0);
            SessionId session = created.sessionId();

            NfsOpArg.Sequence first = new NfsOpArg.Sequence(session, 1, 0, 1, false);
            assertEquals(0, compound(rpc, 1, first, new NfsOpArg.PutRootFh()).status());
            assertEquals(10068, compound(rpc, 1, first, new NfsOpArg.PutRootFh()).status()); // RETRY_UNCACHED_REP
            assertEquals(10063, compound(rpc, 1, new NfsOpArg.Sequence(session, 5, 0, 1, false)).status()); // SEQ_MISORDERED
            assertEquals(10053, compound(rpc, 1, new NfsOpArg.Sequence(session, 1, 9, 1, false)).status()); // BADSLOT

            NfsOpArg.Sequence cached = new NfsOpArg.Sequence(session, 2, 0, 1, true);
            Compound.Res handle = compound(rpc, 1, cached, new NfsOpArg.PutRootFh(), new NfsOpArg.GetFh());
            assertEquals(handle, compound(rpc, 1, cached, new NfsOpArg.PutRootFh(), new NfsOpArg.GetFh()));

            Compound.Res badName = compound(rpc, 1, new NfsOpArg.Sequence(session, 3, 0, 1, false), new NfsOpArg.PutRootFh(),
                    new NfsOpArg.Lookup(".."));
            assertEquals(10041, badName.status()); // BADNAME, after PUTROOTFH ran
            assertEquals(3, badName.results().size());
        }
    }
}
