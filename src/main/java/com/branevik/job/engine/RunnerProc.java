package com.branevik.job.engine;

import com.branevik.client.Common;
import com.branevik.job.link.Connection;
import com.branevik.job.link.LinkLog;
import com.branevik.job.link.Transport;
import com.branevik.job.link.Values;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The engine's record of one runner process: how to reach it, where
    it writes, what it last reported, and what the engine has decided
    about it since.
 */
final class RunnerProc {
    /** Levels a runner can be at.
    */
    static final String GREEN = "green";
    static final String YELLOW = "yellow";
    static final String RED = "red";

    final String id;
    final String kind;

    final File dir;

    long heap_mb = 0;

    Process proc;

    Connection link;

    volatile long pid = 0;
    volatile boolean fips = false;

    /** The runner's last heartbeat, and when it arrived.
    */
    volatile Map beat = null;
    volatile long beat_at = 0;

    volatile boolean draining = false;
    volatile String drain_reason = "";
    volatile long drain_since = 0;

    volatile boolean ending = false;
    volatile String end_reason = "";

    final long started = System.currentTimeMillis();

    /** The runs in this runner, and the weight of each.
    */
    final ConcurrentHashMap<String, Long> runs = new ConcurrentHashMap<>();
    final ConcurrentHashMap<String, Long> weights = new ConcurrentHashMap<>();

    final ConcurrentHashMap<String, Long> last_row = new ConcurrentHashMap<>();
    final ConcurrentHashMap<String, Boolean> stuck = new ConcurrentHashMap<>();

    long runs_done = 0;

    /** The runner's current level, and since when.
    */
    volatile String level = GREEN;
    long level_since = System.currentTimeMillis();

    long calm_since = 0;

    long over_end_since = 0;

    long leak_since = 0;

    long peak_held = 0;

    long gc_asked_at = 0;

    volatile List<Map> ranking = new ArrayList<>();

    RunnerProc(String id, String kind, File dir) {
        this.id = id;
        this.kind = kind;
        this.dir = dir;
    }

    boolean shared() {
        return kind.equals("shared");
    }

    /** Launches the runner process and links to it over its standard
        input and output; its stderr goes to stderr.log in its directory.
    */
    void start(List<String> command, LinkLog log) throws Exception {
        dir.mkdirs();

        ArrayList<String> cmd = new ArrayList<>(command);
        // The runner is given a marker, its id and its directory after the base command.
        cmd.add("-JOB_RUNNER");
        cmd.add(id);
        cmd.add(dir.getAbsolutePath());

        Common.launcher_copy(cmd);

        ProcessBuilder pb = new ProcessBuilder(cmd);
        // Appending keeps the output of earlier processes that used the same directory.
        pb.redirectError(ProcessBuilder.Redirect.appendTo(new File(dir, "stderr.log")));
        proc = pb.start();
        pid = proc.pid();

        // The last argument lets the transport end the process.
        link = Connection.trusted(Transport.streams(proc.getInputStream(), proc.getOutputStream(), "runner " + id, () -> proc.destroy()), id, log);
    }

    /** The last 2000 bytes the runner wrote to its stderr.log, or ""
        when it cannot be read.
    */
    String stderrTail() {
        try {
            byte[] b = Files.readAllBytes(new File(dir, "stderr.log").toPath());
            // For a 5000-byte log this decodes bytes 3000 to 4999; a log under 2000 bytes is read
            // whole.
            return new String(b, Math.max(0, b.length - 2000), Math.min(2000, b.length), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return "";
        }
    }

    boolean alive() {
        return proc != null && proc.isAlive();
    }

    /** Ready: alive, linked and not ending.
    */
    boolean ready() {
        return alive() && link != null && link.isOpen() && !ending;
    }

    long heapHeld() {
        // Reading beat once into a local keeps a concurrent change from making it null between the
        // check and the use.
        Map b = beat;
        return b == null ? 0 : Values.n(b, "heap_held", 0L);
    }

    long heapMax() {
        Map b = beat;
        long m = b == null ? 0 : Values.n(b, "heap_max", 0L);
        // When no heartbeat gives a maximum, heap_mb is converted to bytes, so 512 MB becomes
        // 536870912.
        return m > 0 ? m : heap_mb << 20;
    }

    long weightSum() {
        long s = 0;
        for (Long w : weights.values()) {
            s += w;
        }
        return s;
    }
}
