package com.branevik.job.orch;

import com.branevik.job.link.Values;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * What each job has earned so far, kept in its own small properties file.
 *
 * Two kinds of mark, kept apart: `<job>.own` is a runner mark (with
 * `<job>.since`, `<job>.small_runs` and `<job>.peak_mb`), and
 * `<job>.weight_mb` is a measured size. The runner mark is dropped after
 * BACK_AFTER consecutive small own-runner runs, and the measured peak is
 * kept as the job's weight.
 *
 * Thread-safe; every change is written to the file right away.
 */
final class Earned {
    final File file;
    final Properties props = new Properties();
    Earned(File file) {
        this.file = file;
        // A missing or unreadable file leaves the marks empty, and a load error is swallowed, so
        // every job starts on the shared runner.
        if (file.exists()) try (FileInputStream in = new FileInputStream(file)) { props.load(in); } catch (IOException ignore) {}
    }

    synchronized String ownReason(String job) { return props.getProperty(job + ".own"); }
    synchronized long weightMb(String job) {
        try { return Long.parseLong(props.getProperty(job + ".weight_mb", "0")); } catch (NumberFormatException e) { return 0; }
    }

    synchronized void own(String job, String why) {
        // Granting the same reason again keeps `since` and the small-run count; a different reason
        // restarts both.
        if (why.equals(props.getProperty(job + ".own"))) return;   // keep the original `since`
        props.put(job + ".own", why);
        props.put(job + ".since", "" + System.currentTimeMillis());
        props.put(job + ".small_runs", "0");
        props.put(job + ".peak_mb", "0");
        save();
    }

    /**
     * One own-runner run ended with this peak, measured against the job's
     * quarter mark. Returns true when this run completes the grace period
     * and the runner mark is retired, so the caller can log it.
     */
    synchronized boolean ownRunEnded(String job, long peak_bytes, long quarter_bytes) {
        // Without a runner mark, or with a zero or negative measure, nothing is counted.
        if (props.getProperty(job + ".own") == null || peak_bytes <= 0 || quarter_bytes <= 0) return false;   // no runner mark of this job
        // A run at or above the quarter mark breaks the streak, so only consecutive small runs
        // reach BACK_AFTER.
        if (peak_bytes >= quarter_bytes) {
            props.put(job + ".small_runs", "0");
            save();
            return false;
        }
        int n = Integer.parseInt(props.getProperty(job + ".small_runs", "0")) + 1;
        // Bytes become whole MB rounded up and the largest run is kept: 1,572,864 bytes gives 1 +
        // 1 = 2 MB, and exactly 1 MB also gives 2.
        long peak = Math.max(Long.parseLong(props.getProperty(job + ".peak_mb", "0")), (peak_bytes >> 20) + 1);
        if (n < BACK_AFTER) {
            props.put(job + ".small_runs", "" + n);
            props.put(job + ".peak_mb", "" + peak);
            save();
            return false;
        }
        // The runner mark and its counters go together, so a later grant starts from zero.
        props.remove(job + ".own");
        props.remove(job + ".since");
        props.remove(job + ".small_runs");
        props.remove(job + ".peak_mb");
        props.put(job + ".weight_mb", "" + peak);   // the measurement outlives the runner mark
        save();
        return true;
    }

    synchronized Map view(String job) {
        LinkedHashMap m = new LinkedHashMap();
        String own = props.getProperty(job + ".own");
        m.put("runner", own == null ? "shared" : "own");
        if (own != null) {
            m.put("why", own);
            m.put("since", Values.n(Values.of("x", props.getProperty(job + ".since", "0")), "x", 0));
            m.put("small_runs", props.getProperty(job + ".small_runs", "0"));
        }
        // A weight is listed only once a positive one was measured.
        if (weightMb(job) > 0) m.put("weight_mb", weightMb(job));
        return m;
    }
    void save() {
        try {
            file.getParentFile().mkdirs();
            // The file is written to a side file and then moved over the old one, so a reader sees
            // either the old or the new contents. A failed write is ignored, and memory may then
            // hold more than the file.
            java.io.File tmp = new java.io.File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) { props.store(out, "what each job earned (design/37 section 6.3)"); }
            Files.move(tmp.toPath(), file.toPath(),
                       StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignore) {}
    }

    static final long ITEMS_OWN = 250_000;
    static final int BACK_AFTER = 10;       // that many consecutive small own-runner runs clear a runner mark
}
