/*
 * Runs the NFSv4.1 server in-process over a temporary directory and drives it on loopback, mostly
 * through the library's client and once through raw compounds. serve and stop share the listener,
 * server and client fields. Each test starts from the server made in start; a test that needs
 * other settings calls stop and then serve again, and connect records its client so stop can close
 * it. The tests cover file operations, session rules, refusal of weak credentials and per-user
 * Kerberos access, using a local KDC and JAAS logins from a keytab.
 */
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
import java.time.Duration;
import java.util.List;
import java.io.File;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import java.util.Map;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.velledex.client.Nfs4Client;
import net.velledex.client.Nfs4Config;
import net.velledex.client.Nfs4Connection;
import net.velledex.client.Nfs4Credentials;
import net.velledex.client.Nfs4FileInfo;
import net.velledex.client.Nfs4AccessDeniedException;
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
import net.velledex.rpc.gss.GssConfig;
import net.velledex.rpc.gss.GssServerAuth;
import net.velledex.rpc.gss.GssService;
import net.velledex.server.vfs.LocalFileSystem;
import net.velledex.server.vfs.NfsAuthenticator;
import net.velledex.server.vfs.NfsFileSystem;
import net.velledex.xdr.Xdr;

/** The NFSv4.1 server over a local directory, driven by the library's client on loopback. */
public class Nfs4ServerTest {

    /**
     * The exported directory; tests check the server's effects by reading it directly with Files.
     */
    @TempDir
    Path export;

    /**
     * Work directory for the KDC, its keytab and the krb5.conf the test writes.
     */
    @TempDir
    Path kerberos;

    ServerSocket listener;
    Nfs4Server server;
    Nfs4Client client;

    /** Serves the export the way a host does: it accepts, the server serves each socket. */
    void serve(Nfs4ServerConfig config) throws Exception {
        // Every config passed in gets a 30-second lease added here.
        server = new Nfs4Server(config.leaseSeconds(30));
        // The server gets no listener of its own; the virtual thread below accepts connections and
        // hands each socket over.
        server.startWithoutListener();
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread.ofVirtual().start(() -> {
            try {
                // Runs until accept throws, which happens once stop closes the listener.
                while (true) {
                    server.serveSocket(listener.accept());
                }
            } catch (Exception e) {
                // the listener closed
            }
        });
    }

    Nfs4Connection connect(Nfs4Credentials credentials) throws Exception {
        // 4096-byte reads and writes make the larger transfers span several operations, and calls
        // time out after 10 s. client is set before connect runs, so stop closes it even when
        // connect throws.
        client = new Nfs4Client(Nfs4Config.defaults().port(listener.getLocalPort()).maxReadSize(4096).maxWriteSize(4096)
                .rpc(RpcConfig.defaults().privilegedPort(false).callTimeoutMs(10_000)));
        return client.connect("127.0.0.1", credentials);
    }

    @BeforeEach
    void start() throws Exception {
        // Every test first gets a server whose authenticator is NfsAuthenticator.fixed over the
        // export.
        serve(Nfs4ServerConfig.defaults().authenticator(NfsAuthenticator.fixed(new LocalFileSystem(export))));
    }

    @AfterEach
    void stop() throws Exception {
        // Null when a test never reached connect.
        if (client != null) {
            client.close();
        }
        // The listener closes first, ending the accept loop, and then the server.
        listener.close();
        server.close();
    }

    @Test
    void listsReadsWritesRenamesAndDeletes() throws Exception {
        // AUTH_SYS credentials with uid and gid 1000.
        Nfs4Mount mount = connect(Nfs4Credentials.sys("test", 1000, 1000, new int[0])).mount("/");
        // Written straight into the export, so the server has to pick up changes made outside it.
        Files.writeString(export.resolve("hello.txt"), "hello from the export");
        mount.mkdirs("in/deeper");

        // 10000 bytes need three 4096-byte operations each way, the last carrying 1808.
        byte[] data = new byte[10_000]; // more than two WRITEs and READs of 4 KiB
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        try (OutputStream out = mount.write("in/deeper/data.bin", 0, true, 0640)) {
            out.write(data);
        }
        assertArrayEquals(data, Files.readAllBytes(export.resolve("in/deeper/data.bin")));
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        // Reading from offset 100 returns the remaining 9900 bytes.
        try (InputStream in = mount.read("in/deeper/data.bin", 100)) {
            in.transferTo(back);
        }
        assertArrayEquals(java.util.Arrays.copyOfRange(data, 100, data.length), back.toByteArray());

        List<Nfs4FileInfo> root = mount.list("");
        // Sorted, so the server's listing order does not matter.
        assertEquals(List.of("hello.txt", "in"), root.stream().map(Nfs4FileInfo::name).sorted().toList());
        Nfs4FileInfo hello = mount.stat("hello.txt");
        // 21 is the length of the text written to hello.txt.
        assertEquals(21, hello.size());
        assertFalse(hello.isDirectory());
        assertTrue(mount.isDirectory("in"));
        // Listing a regular file fails with a wrong-type error rather than returning nothing.
        assertThrows(Nfs4WrongTypeException.class, () -> mount.list("hello.txt"));

        // The file ends up as just the 7 bytes of shorter, so the true flag replaced the 21-byte
        // content instead of overwriting only its start.
        try (OutputStream out = mount.write("hello.txt", 0, true, 0644)) {
            out.write("shorter".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("shorter", Files.readString(export.resolve("hello.txt")));
        // 1_500_000_000_000 ms is set as the modification time and read back exactly from the file
        // system.
        mount.setTimes("hello.txt", 1_500_000_000_000L, -1);
        assertEquals(1_500_000_000_000L, Files.getLastModifiedTime(export.resolve("hello.txt")).toMillis());

        // Moves the file into another directory; its content moves with it.
        mount.rename("hello.txt", "in/renamed.txt");
        assertFalse(mount.exists("hello.txt"));
        assertEquals("shorter", Files.readString(export.resolve("in/renamed.txt")));

        // in still holds deeper and renamed.txt, so the plain delete is refused.
        assertThrows(Nfs4NotEmptyException.class, () -> mount.delete("in"));
        mount.delete("in/renamed.txt");
        assertThrows(Nfs4NoSuchFileException.class, () -> mount.stat("in/renamed.txt"));
        // deleteRecursive removes the rest of the tree, leaving the root empty.
        mount.deleteRecursive("in");
        assertEquals(List.of(), mount.list(""));
    }

    @Test
    void aCredentialTheServerDoesNotTakeIsRefused() throws Exception {
        // Replaces the default server with one whose RPC layer takes only Kerberos GSS.
        stop();
        serve(Nfs4ServerConfig.defaults().authenticator(NfsAuthenticator.fixed(new LocalFileSystem(export)))
                .rpc(RpcServerConfig.defaults().auth(GssServerAuth.krb5(null))));
        RpcException.Auth refused = assertThrows(RpcException.Auth.class,
                () -> connect(Nfs4Credentials.sys("test", 0, 0, new int[0])));
        assertEquals(5, refused.authStat()); // AUTH_TOOWEAK
        // The refusal happens before the server records any client.
        assertEquals(0, server.clientCount());
    }

    /** One compound, sent as uid 1000. */
    static Compound.Res compound(RpcClient rpc, int minor, NfsOpArg... ops) throws Exception {
        Xdr args = new Xdr(256);
        new Compound.Args("t", minor, List.of(ops)).encode(args);
        // Procedure 1 of program 100003 version 4, the COMPOUND call, with tag t.
        return Compound.Res.decode(rpc.call(100003, 4, 1, ClientAuth.sys("t", 1000, 1000, new int[0]), args.toByteArray()));
    }

    @Test
    void compoundsOutsideTheSessionRulesAreRefused() throws Exception {
        try (RpcClient rpc = RpcClient.connect("127.0.0.1", listener.getLocalPort(), RpcConfig.defaults().privilegedPort(false))) {
            // Minor version 0 is refused by this 4.1 server.
            assertEquals(10021, compound(rpc, 0, new NfsOpArg.PutRootFh()).status()); // MINOR_VERS_MISMATCH
            // PUTROOTFH without a leading SEQUENCE is refused, while EXCHANGE_ID and
            // CREATE_SESSION below run on their own.
            assertEquals(10071, compound(rpc, 1, new NfsOpArg.PutRootFh()).status()); // OP_NOT_IN_SESSION
            NfsOpRes.ExchangeId exchanged = (NfsOpRes.ExchangeId) compound(rpc, 1, new NfsOpArg.ExchangeId(
                    new ClientOwner(Verifier.random(), "t".getBytes(StandardCharsets.UTF_8)), 0, StateProtect.NONE, null))
                    .results().get(0);
            // The channel sizes and the final flags value are passed as given; only the session id
            // is used afterwards.
            NfsOpRes.CreateSession created = (NfsOpRes.CreateSession) compound(rpc, 1, new NfsOpArg.CreateSession(
                    exchanged.clientId(), exchanged.sequenceId(), 0, ChannelAttrs.of(65536, 65536, 4096, 8, 2),
                    ChannelAttrs.of(4096, 4096, 0, 2, 1), 0x40000000)).results().get(0);
            SessionId session = created.sessionId();

            // SEQUENCE arguments: the session, sequence id 1, slot 0, highest slot 1, and false so
            // that no reply is cached.
            NfsOpArg.Sequence first = new NfsOpArg.Sequence(session, 1, 0, 1, false);
            assertEquals(0, compound(rpc, 1, first, new NfsOpArg.PutRootFh()).status());
            // The same sequence id on slot 0 is a retry, and with nothing cached the server cannot
            // replay it.
            assertEquals(10068, compound(rpc, 1, first, new NfsOpArg.PutRootFh()).status()); // RETRY_UNCACHED_REP
            // Sequence 5 skips past the expected 2 on slot 0.
            assertEquals(10063, compound(rpc, 1, new NfsOpArg.Sequence(session, 5, 0, 1, false)).status()); // SEQ_MISORDERED
            // Slot 9 lies beyond the session's slots.
            assertEquals(10053, compound(rpc, 1, new NfsOpArg.Sequence(session, 1, 9, 1, false)).status()); // BADSLOT

            // Sequence 2 with caching requested, so the exact repeat gets the stored reply back
            // and the decoded results compare equal.
            NfsOpArg.Sequence cached = new NfsOpArg.Sequence(session, 2, 0, 1, true);
            Compound.Res handle = compound(rpc, 1, cached, new NfsOpArg.PutRootFh(), new NfsOpArg.GetFh());
            assertEquals(handle, compound(rpc, 1, cached, new NfsOpArg.PutRootFh(), new NfsOpArg.GetFh()));

            // Sequence 3 on slot 0 follows the cached 2.
            Compound.Res badName = compound(rpc, 1, new NfsOpArg.Sequence(session, 3, 0, 1, false), new NfsOpArg.PutRootFh(),
                    new NfsOpArg.Lookup(".."));
            assertEquals(10041, badName.status()); // BADNAME, after PUTROOTFH ran
            // SEQUENCE, PUTROOTFH and the failing LOOKUP each have a result; processing stops at
            // the failure.
            assertEquals(3, badName.results().size());
        }
    }

    /** A JAAS login from a keytab, as an initiator or an acceptor. */
    static Subject login(String principal, File keytab, boolean initiator) throws Exception {
        // Built in code, so no JAAS file is needed; refreshKrb5Config makes the login read the
        // krb5.conf this test writes.
        Configuration jaas = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                // Keys come only from the keytab, with no prompt, and storeKey keeps them in the
                // Subject; isInitiator is false for the service, which only accepts.
                return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of("principal", principal,
                        "useKeyTab", "true", "keyTab", keytab.getPath(), "storeKey", "true", "doNotPrompt", "true",
                        "refreshKrb5Config", "true", "isInitiator", "" + initiator))};
            }
        };
        LoginContext lc = new LoginContext("nfs", null, null, jaas);
        lc.login();
        return lc.getSubject();
    }

    @Test
    void aKerberosUserWritesUnderEachServiceAndAStrangerIsRefused() throws Exception {
        int port;
        // Binds and releases port 0 to pick a TCP port for the KDC.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(kerberos.toFile());
        kdc.setKdcHost("127.0.0.1");
        kdc.setKdcRealm("EXAMPLE.COM");
        // TCP only; the krb5.conf below sets udp_preference_limit to 1 so Java's Kerberos client
        // uses TCP too.
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(port);
        kdc.init();
        kdc.start();
        try {
            File keytab = kerberos.resolve("all.keytab").toFile();
            // The service, the allowed user and a user the authenticator turns away, all exported
            // into one keytab.
            kdc.createPrincipal("nfs/localhost", "nfs-secret");
            kdc.createPrincipal("alice", "alice-secret");
            kdc.createPrincipal("mallory", "mallory-secret");
            kdc.exportPrincipals(keytab);
            Path conf = kerberos.resolve("krb5.conf");
            // Hostname canonicalization and reverse lookup are off, so the service name keeps
            // localhost as written.
            Files.writeString(conf, "[libdefaults]\n default_realm = EXAMPLE.COM\n dns_canonicalize_hostname = false\n"
                    + " rdns = false\n udp_preference_limit = 1\n[realms]\n EXAMPLE.COM = {\n  kdc = 127.0.0.1:" + port + "\n }\n");
            System.setProperty("java.security.krb5.conf", conf.toString());

            Subject acceptor = login("nfs/localhost@EXAMPLE.COM", keytab, false);
            // Runs as the acceptor's Subject so the mechanism finds its keys; the OID is the
            // Kerberos 5 mechanism, and the credential may only accept.
            GSSCredential credential = Subject.callAs(acceptor, () -> GSSManager.getInstance().createCredential(null,
                    GSSCredential.INDEFINITE_LIFETIME, new Oid("1.2.840.113554.1.2.2"), GSSCredential.ACCEPT_ONLY));
            NfsFileSystem files = new LocalFileSystem(export);
            stop();
            // Restarts the server with GSS required at integrity or above and contexts forgotten
            // after 2 s. The authenticator returns the export only for authenticated alice and
            // null for anyone else.
            serve(Nfs4ServerConfig.defaults().rpc(RpcServerConfig.defaults().auth(GssServerAuth.krb5(credential)
                    .minimumService(GssService.INTEGRITY).maxContextAge(Duration.ofSeconds(2)))).authenticator(caller ->
                    caller.isAuthenticated() && caller.gssName().equals("alice@EXAMPLE.COM") ? files : null));

            Subject alice = login("alice@EXAMPLE.COM", keytab, true);
            for (GssService service : new GssService[] {GssService.INTEGRITY, GssService.PRIVACY}) {
                // One connection per service; each file is named after the service's label and
                // holds that label.
                Nfs4Connection connection = connect(Nfs4Credentials.gss(service, GssConfig.subjectFrom(() -> alice), null));
                Nfs4Mount mount = connection.mount("/");
                try (OutputStream out = mount.write(service.label() + ".txt", 0, true, 0644)) {
                    out.write(service.label().getBytes(StandardCharsets.UTF_8));
                }
                assertEquals(service.label(), Files.readString(export.resolve(service.label() + ".txt")));
                if (service == GssService.PRIVACY) {
                    Thread.sleep(2100); // the server has forgotten the context by now: the client makes another
                    // stat on krb5p.txt must still succeed and report 5 bytes, the length of the
                    // label it holds.
                    assertEquals(5, mount.stat("krb5p.txt").size());
                }
                // Each pass closes its client so the next connect starts fresh.
                client.close();
            }
            // krb5 without integrity is below what this server takes
            RpcException.Auth weak = assertThrows(RpcException.Auth.class,
                    () -> connect(Nfs4Credentials.gss(GssService.NONE, GssConfig.subjectFrom(() -> alice), null)));
            assertEquals(5, weak.authStat()); // AUTH_TOOWEAK
            client.close();

            // mallory authenticates, but the authenticator returns null for anyone except alice,
            // so connect is refused.
            Subject mallory = login("mallory@EXAMPLE.COM", keytab, true);
            assertThrows(Nfs4AccessDeniedException.class,
                    () -> connect(Nfs4Credentials.gss(GssService.PRIVACY, GssConfig.subjectFrom(() -> mallory), null)));
        } finally {
            // Clears the krb5.conf path and stops the KDC even when an assertion fails.
            System.clearProperty("java.security.krb5.conf");
            kdc.stop();
        }
    }
}
