/*
 * Drives the SMB server with the external smbclient program on loopback. Each test starts a server
 * on a free port with one share over a temporary directory and one user. It then runs smbclient
 * commands from a second temporary directory that acts as the local side, and inspects the
 * program's combined output. The server is stopped after each test, and every test is skipped when
 * /usr/bin/smbclient is not executable.
 */
package net.garnolia.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.garnolia.server.auth.StaticUserRegistry;
import net.garnolia.server.share.StaticShareRegistry;

/** The server engine against Debian's smbclient (installed by .ci/run), on loopback. */
public class SmbServerSmbclientTest {

    @TempDir
    Path dir;
    @TempDir
    Path local;
    private SmbServer server;

    private void start(SmbServerConfig config) throws Exception {
        StaticShareRegistry shares = new StaticShareRegistry();
        shares.add("data", () -> new LocalShare(dir));
        StaticUserRegistry users = new StaticUserRegistry().addUser("WORKGROUP", "alice", "s3cret".toCharArray());
        // Port 0 picks a free port, which is passed to smbclient through server.port().
        server = new SmbServer(config.bindAddress("127.0.0.1").port(0), shares, users);
        server.start();
    }

    @AfterEach
    public void stop() {
        // server stays null when a test never reached start.
        if (server != null) {
            server.stop();
        }
    }

    @BeforeEach
    public void needsSmbclient() {
        Assumptions.assumeTrue(new File("/usr/bin/smbclient").canExecute(), "smbclient is installed by .ci/run");
    }

    private String smbclient(String password, String commands, String... options) throws Exception {
        // User and password travel in one -U argument joined by %, and any extra options are
        // appended after the command list.
        List<String> cmd = new ArrayList<>(List.of("smbclient", "//127.0.0.1/data", "-p", "" + server.port(),
            "-W", "WORKGROUP", "-U", "alice%" + password, "-c", commands));
        cmd.addAll(List.of(options));
        // Merging stderr into stdout puts error messages into the returned text, and the working
        // directory makes local file names resolve inside local.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).directory(local.toFile()).start();
        // The output is read only after the process exits, and a run longer than 60 seconds fails
        // the test.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "smbclient finished");
        return new String(p.getInputStream().readAllBytes());
    }

    @Test
    public void putGetRenameDeleteSignedAndSealed() throws Exception {
        // Signing and encryption are both required, so every transfer runs signed and sealed.
        start(SmbServerConfig.defaults().signingRequired(true).encryptionRequired(true));
        byte[] data = new byte[300_000];
        new java.util.Random(1).nextBytes(data);
        Files.write(local.resolve("up.bin"), data);
        // The commands run in order in one session, and the ls output must list the renamed file.
        String out = smbclient("s3cret", "put up.bin up.bin; rename up.bin moved.bin; get moved.bin back.bin; ls");
        assertTrue(out.contains("moved.bin"), out);
        assertArrayEquals(data, Files.readAllBytes(dir.resolve("moved.bin")));
        assertArrayEquals(data, Files.readAllBytes(local.resolve("back.bin")));
        // A second session caps the protocol at SMB3_00 with -m and removes the file and a new
        // directory.
        out = smbclient("s3cret", "del moved.bin; mkdir sub; rmdir sub; ls", "-m", "SMB3_00");
        assertFalse(Files.exists(dir.resolve("moved.bin")), out);
        // Any NT_STATUS text anywhere in the output counts as an error.
        assertFalse(out.contains("NT_STATUS"), out);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        start(SmbServerConfig.defaults());
        assertTrue(smbclient("guess", "ls").contains("NT_STATUS_LOGON_FAILURE"));
    }
}
