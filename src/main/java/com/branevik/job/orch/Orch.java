/*
 * Declares what an orchestrator answers to: taking and commanding runs, reading its live, waiting
 * and ended runs and its engines, its schedules, its settings and identity, and stopping its local
 * engine or itself.
 */
package com.branevik.job.orch;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** What is asked of an orchestrator. */
public interface Orch {
    String id();
    /**
     * A refused request is reported by throwing Orchestrator.Refused.
     */
    RunRecord submit(Map request) throws Orchestrator.Refused, IOException;
    Map command(String run, String what, String key, String value, long timeout);
    Map engineCommand(String engine, String what, String runner, long timeout);
    void signal(String topic, Map body);
    void reconfigure(Properties changes);
    RunRecord run(String run);
    List<RunRecord> live();
    List<Map> waiting();
    List<Map> ended(long from, long to);
    Map endedRun(String id);
    List<EngineRef> engineList();
    /**
     * Implementations that do not override this report true.
     */
    default boolean expectsLinks() { return true; }
    Map engineHistory(String engine);
    Map moveRun(String run, String to);
    int running();
    boolean jobBusy(String job);
    Map jobRunner(String job);
    boolean standing();
    long starts();
    String remoteAddress();
    String enrolCode(String name, String labels);
    void stopLocalEngine(long deadline);
    void stop();
    Map schedules();
    void schedulesChanged();
}
