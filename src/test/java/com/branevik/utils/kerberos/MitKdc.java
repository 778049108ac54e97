/*
 * Builds and runs a throwaway MIT Kerberos KDC for tests. The constructor picks a free loopback
 * port and writes a client krb5.conf and a kdc.conf into the given directory. It then runs
 * kdb5_util and kadmin.local, with both files named through environment variables, to create the
 * realm, the user alice, and each requested service with a random key exported to one shared
 * keytab. Only after that does it start krb5kdc and poll the port until it accepts a connection.
 * close() destroys that process.
 */
package com.branevik.utils.kerberos;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Debian's MIT KDC (krb5-kdc, installed by .ci/run) for the realm TEST.LAN on a free loopback port, with alice (password
 * alicepw) and the service principals asked for, whose keys are in one keytab.
 */
public final class MitKdc implements AutoCloseable {
    public static final String REALM = "TEST.LAN";

    public final Path conf;

    public final Path keytab;

    private final Process kdc;

    /**
     * Checks only for the KDC binary; kdb5_util, kadmin.local and krb5kdc are run by bare name and
     * found on the PATH.
     */
    public static boolean installed() {
        return new java.io.File("/usr/sbin/krb5kdc").canExecute();
    }

    public MitKdc(Path dir, String... services) throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port. The socket is closed at once so the KDC
        // can take that port, which kdc.conf names for both UDP and TCP.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }
        conf = dir.resolve("krb5.conf");
        keytab = dir.resolve("services.keytab");
        // udp_preference_limit = 1 makes clients use TCP for every real message, and
        // dns_lookup_kdc = false keeps them on the loopback KDC named under [realms].
        Files.writeString(conf, "[libdefaults]\n default_realm = " + REALM + "\n dns_lookup_kdc = false\n udp_preference_limit = 1\n"
            + "[realms]\n " + REALM + " = {\n  kdc = 127.0.0.1:" + port + "\n }\n[domain_realm]\n localhost = " + REALM + "\n");
        // The database and stash file live inside dir, so each instance has its own realm; only
        // aes256-cts keys are created.
        Files.writeString(dir.resolve("kdc.conf"), "[kdcdefaults]\n kdc_ports = " + port + "\n kdc_tcp_ports = " + port
            + "\n[realms]\n " + REALM + " = {\n  database_name = " + dir.resolve("db") + "\n  key_stash_file = " + dir.resolve("stash")
            + "\n  supported_enctypes = aes256-cts:normal\n }\n");
        Map<String, String> env = Map.of("KRB5_CONFIG", conf.toString(), "KRB5_KDC_PROFILE", dir.resolve("kdc.conf").toString());
        // -s writes the stash file, so krb5kdc can later open the database without asking for the
        // master password.
        run(env, "kdb5_util", "create", "-s", "-r", REALM, "-P", "master");
        run(env, "kadmin.local", "-q", "addprinc -pw alicepw alice");
        for (String service : services) {
            run(env, "kadmin.local", "-q", "addprinc -randkey " + service);
            run(env, "kadmin.local", "-q", "ktadd -k " + keytab + " " + service);
        }
        ProcessBuilder b = new ProcessBuilder("krb5kdc", "-n").redirectErrorStream(true);
        b.environment().putAll(env);
        kdc = b.start();
        // Polls up to 50 times, 100 ms apart, for about five seconds. It returns as soon as a TCP
        // connection succeeds, and it also returns after the last attempt.
        for (int i = 0; i < 50; i++) {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
    }

    private static void run(Map<String, String> env, String... cmd) throws Exception {
        ProcessBuilder b = new ProcessBuilder(cmd).redirectErrorStream(true);
        b.environment().putAll(env);
        Process p = b.start();
        // Output is drained before waiting, so a full pipe cannot stall the child. A timeout or a
        // non-zero exit becomes an IllegalStateException that names the command.
        p.getInputStream().readAllBytes();
        if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0)
            throw new IllegalStateException(String.join(" ", cmd) + " failed");
    }

    @Override
    public void close() {
        kdc.destroy();
    }
}
