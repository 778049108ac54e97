package com.branevik.job.orch;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/** What the orchestrator needs from the host it runs in. */
public interface Host {
    /** the job's rules, or null */
    Properties job(String name) throws Exception;
    /** Call a named service and return its reply. */
    Object service(String service, boolean need_reply, Map request, Map attach,
                   String dedupe_key, String select_by, Map select_filter) throws Exception;
    void serviceNotice(String service, boolean retract, Map target, String fingerprint,
                       String dedupe_key, Map attach);
    void engineLog(String id, List lines);
    /** the host's runner settings */
    Map runnerSettings();
    void alert(String title, String message, Map details);
    /** One record per finished run. */
    void ended(RunRecord run);
    /** The schedules; null = this host keeps no schedules. */
    default Map scheduleList(long since, String after, int max) { return null; }
    /** Run a schedule now; returns an outcome phrase. */
    default String fireSchedule(String job, long due, boolean catch_up) {
        // A host without schedules never fires one; the phrase tells the caller why.
        return "skipped: this host keeps no schedules";
    }
    /**
     * Hosts that keep schedules override this.
     */
    default void endSchedule(String job) {}
}
