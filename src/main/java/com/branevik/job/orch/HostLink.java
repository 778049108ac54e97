package com.branevik.job.orch;

import com.branevik.job.link.CallClient;
import com.branevik.job.link.CallException;
import com.branevik.job.link.CallServer;
import com.branevik.job.link.Connection;
import com.branevik.job.link.Identity;
import com.branevik.job.link.LinkLog;
import com.branevik.job.link.Msg;
import com.branevik.job.link.Values;
import com.branevik.utils.fips.FipsPeer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** The orchestrator's link to the configured hosts.
  *
  * Carries the calls between the hosts and the orchestrator in both
  * directions, pushes the orchestrator's state to each connected host,
  * and is the **Host** the engines reach - passing to a local
  * @see Host beneath it when there is one.
  *
  * Hosts and their group come from the configuration or from addHost.
  * The host connected longest is the primary one.
  */
public final class HostLink implements Host {
    /** The runs go out in parts of about this many bytes, so that no
      * single frame carries the whole table.
      */
    static final int STATE_PART = 400 << 10;
    final LinkLog log;
    /** One orchestrator host from the configuration. */
    static final class HostRef {
        final String id;
        final String name;
        final String group;
        final byte[] key;
        volatile Connection conn = null;
        volatile long connected_at = 0;
        volatile String build = "";
        final CallClient calls;
        final CallServer serves;
        /** The runs whose job definition the host has been sent;
          * cleared when the host connects again. */
        final Set<String> defs_sent = ConcurrentHashMap.newKeySet();

        HostRef(Identity id, String name, String group, CallClient calls, CallServer serves) {
            this.id = id.id;
            this.name = name;
            this.group = group;
            this.key = id.key;
            this.calls = calls;
            this.serves = serves;
        }
    }
    final ConcurrentHashMap<String, HostRef> hosts = new ConcurrentHashMap<String, HostRef>();
    /** The host beneath, if any; with none, the calls go to the connected hosts. */
    final Host local;
    final File hosts_dir;
    volatile Orchestrator orch = null;
    volatile Map settings = null;
    volatile String settings_sig = "";
    final AtomicLong state_seq = new AtomicLong();
    volatile boolean stopping = false;

    /** With no host beneath. */
    public HostLink(Properties conf, LinkLog log) throws IOException {
        this(conf, log, null);
    }

    /** With the host it runs beneath. */
    public HostLink(Properties conf, LinkLog log, Host local) throws IOException {
        this.log = (log == null ? LinkLog.none() : log);
        this.local = local;
        // The hosts' identities are kept under the orchestrator home.
        File dir = new File(new File(conf.getProperty("home", "orchestrator")).getAbsoluteFile(), "hosts");
        this.hosts_dir = dir;
        dir.mkdirs();
        // Each entry is "name" or "name:group", e.g. "alpha:east" gives host alpha in group east;
        // blank entries are skipped, and with no colon the group is "default".
        for (String part : conf.getProperty("hosts", "").split(",")) {
            String name = part.trim(), group = "default";
            if (name.equals("")) continue;
            // The split needs the colon after the first character, so ":x" stays a whole name and
            // then fails the name check.
            if (name.indexOf(':') > 0) {
                group = name.substring(name.indexOf(':') + 1).trim();
                name = name.substring(0, name.indexOf(':')).trim();
            }
            // The name becomes part of a file name, so this keeps path separators out of it.
            if (!name.matches("[A-Za-z0-9._-]+")) throw new IOException("a host's name is letters, digits, dot, dash and underscore: " + name);
            File f = new File(dir, name + ".identity");
            Identity id;
            if (f.exists()) {
                id = Identity.load(f);
            }
            else {
                // Made once; the server needs a copy of it.
                id = Identity.create("host-");
                id.save(f);
                this.log.log(0, "Job orchestrator: an identity for host " + name + " is in " + f.getPath() + "; copy it to that server (job_orchestrator_identity)");
            }
            final String host_name = name;
            // The lambda needs the HostRef, which can only be built after its CallServer; the
            // one-slot array lets the lambda read the ref once it is set below.
            final HostRef[] self = new HostRef[1];
            CallServer serves = new CallServer(call -> serve(self[0], call), 32, this.log);
            HostRef h = new HostRef(id, host_name, group, new CallClient(this.log), serves);
            self[0] = h;
            // Hosts are keyed by identity id, not by name.
            hosts.put(h.id, h);
        }
    }

    /** Adds a host, creating its identity if it has none. */
    public synchronized Identity addHost(String name, String group) throws IOException {
        return addHost(name, group, null);
    }

    /** Adds a host, keeping a given identity if the host has none on file yet. */
    public synchronized Identity addHost(String name, String group, Identity given) throws IOException {
        if (!name.matches("[A-Za-z0-9._-]+")) throw new IOException("a host's name is letters, digits, dot, dash and underscore: " + name);
        File f = new File(hosts_dir, name + ".identity");
        // A given host identity is saved when none is on file and its id is not taken.
        if (!f.exists() && given != null && given.id.startsWith("host-") && !hosts.containsKey(given.id)) given.save(f);
        Identity id = (f.exists() ? Identity.load(f) : Identity.create("host-"));
        if (!f.exists()) id.save(f);
        // A host whose id is already known keeps its name and group; the identity is still
        // returned.
        if (!hosts.containsKey(id.id)) {
            final HostRef[] self = new HostRef[1];
            CallServer serves = new CallServer(call -> serve(self[0], call), 32, log);
            HostRef h = new HostRef(id, name, (group == null || group.equals("") ? "default" : group), new CallClient(log), serves);
            self[0] = h;
            hosts.put(h.id, h);
        }
        return id;
    }

    /** Takes the orchestrator and starts the state and settings loops. */
    public void attach(Orchestrator o) {
        // Each call starts two more daemon threads.
        this.orch = o;
        Orchestrator.daemon("job-host-state", this::stateLoop);
        Orchestrator.daemon("job-host-settings", this::settingsLoop);
    }

    public void stop() {
        // The loops see this only after their current sleep.
        stopping = true;
        for (HostRef h : hosts.values()) {
            Connection c = h.conn;
            if (c != null) c.bye("the orchestrator stops");
            h.serves.stop();
        }
    }

    /** Whether an id is a configured host's. */
    boolean isHost(String id) {
        return id != null && id.startsWith("host-") && hosts.containsKey(id);
    }

    /** The key of a configured host. */
    byte[] key(String id) {
        HostRef h = hosts.get(id);
        return (h == null ? null : h.key);
    }

    /**
     * Keyed by host name, in the map's iteration order rather than the configured order.
     */
    public Map view() {
        LinkedHashMap m = new LinkedHashMap();
        for (HostRef h : hosts.values())
            m.put(h.name, Values.of("group", h.group, "connected", h.conn != null, "since", h.connected_at, "build", h.build));
        return m;
    }

    // --- The connection ---------------------------------------------------

    /** A host dialled in and was authenticated as a configured host. */
    void accept(Connection c) {
        // The connection was authenticated as a configured host, so its peer id is one of the
        // keys.
        final HostRef h = hosts.get(c.peer_id);
        c.start(new Connection.Handler() {
            public void frame(Connection c, int type, Map body) throws Exception {
                switch (type) {
                    // Until hello, the host is not attached: h.conn stays null and it gets no
                    // state.
                    case Msg.HOST_HELLO: hello(h, c, body); break;
                    case Msg.CALL: h.serves.call(body); break;
                    case Msg.ALIVE: h.calls.alive(body); break;
                    case Msg.REPLY: h.calls.reply(body); break;
                    case Msg.CALL_CANCEL: h.serves.cancel(body); break;
                    // Of the host's notices, only a FIPS refusal is logged; the rest are dropped.
                    case Msg.ERROR:
                        if ("fips_restricted".equals(Values.s(body, "code")))
                            HostLink.this.log.log(0, "Job orchestrator: " + Values.s(body, "text"));
                        break;
                    default: break;
                }
            }
            public void closed(Connection c, String why) {
                // A connection that hello has already replaced must not clear the newer one.
                if (h.conn != c) return;
                h.conn = null;
                h.calls.detach(c);
                h.serves.detach(c);
                HostLink.this.log.log(0, "Job orchestrator: host " + h.name + " left: " + why);
            }
        });
    }

    /** When a host's FIPS refusal was last logged; it is logged at most once a minute. */
    long fips_refused_logged = 0;

    /** A host introduced itself: the orchestrator says who it is and
      * attaches the host's calls to the connection.
      */
    void hello(HostRef h, Connection c, Map body) {
        // A host whose FIPS posture does not meet ours is told why and sent away.
        String refused = FipsPeer.refusal(FipsPeer.on(body.get("fips")),
            "host " + h.name + " (" + c.peerAddress().replaceAll("^/", "").replaceAll(":[0-9]+$", "") + ")",
            "job orchestrator");
        if (refused != null) {
            if (System.currentTimeMillis() - fips_refused_logged > 60000) {
                fips_refused_logged = System.currentTimeMillis();
                log.log(0, "Job orchestrator: host " + h.name + " refused: " + refused);
            }
            c.sendQuiet(Msg.ERROR, Values.of("code", "fips_restricted", "text", "The job orchestrator refused host " + h.name + ": " + refused));
            c.bye(refused);
            return;
        }
        Connection old = h.conn;
        // Closed before the new one is stored, so a close handler running now still sees the old
        // connection as current.
        if (old != null && old != c) old.close("the host connected again");
        h.build = Values.s(body, "build");
        // Cleared before the connection is stored, so the next state push sends every live run's
        // definition again.
        synchronized (h) {
            h.defs_sent.clear();
            h.conn = c;
        }
        // Reconnecting resets the time, so the host loses its place as primary.
        h.connected_at = System.currentTimeMillis();
        h.calls.attach(c);
        h.serves.attach(c);
        Orchestrator o = orch;
        // Before attach, the host is told an empty id and zero starts.
        c.sendQuiet(Msg.HOST_WELCOME, Values.of("orch", (o == null ? "" : o.id()), "starts", (o == null ? 0L : o.starts()), "name", h.name, "group", h.group, "fips", FipsPeer.field()));
        log.log(0, "Job orchestrator: host " + h.name + " connected from " + c.peerAddress());
        // The settings are read now rather than at the next turn of the settings loop.
        Orchestrator.daemon("job-host-settings-now", () -> refreshSettings(true));
    }

    // --- The orchestrator executing here -----------------------------------

    Object serve(HostRef h, Map call) throws Exception {
        Orchestrator o = orch;
        // Calls arriving before attach fail with not_ready.
        if (o == null) throw new CallException("not_ready", "the orchestrator is starting");
        String m = Values.s(call, "m");
        Map a = Values.map(call, "a");
        switch (m) {
            case "submit": {
                // The host is stamped from the connection, whatever the request claims.
                LinkedHashMap req = new LinkedHashMap(Values.map(a, "req"));
                req.put("host", h.id);
                req.put("host_group", h.group);
                // With no inline definition, the same host is asked for the job by name; a reply
                // that is not a map leaves the request without one.
                if (!(req.get("job_def") instanceof Map) && !Values.s(req, "job").equals("")) {
                    Object def = h.calls.call("", "host", "job", Values.of("name", Values.s(req, "job")), false, null, 30000);
                    if (def instanceof Map) req.put("job_def", def);
                }
                try {
                    return runView(o.submit(req), false);
                }
                catch (Orchestrator.Refused e) {
                    // The host sees the refusal code as "refused.<code>".
                    throw new CallException("refused." + e.code, e.getMessage());
                }
            }
            case "command": return o.command(Values.s(a, "run"), Values.s(a, "what"), Values.s(a, "key"), Values.s(a, "value"), Values.n(a, "timeout", 15000L));
            case "engine": return o.engineCommand(Values.s(a, "engine"), Values.s(a, "what"), Values.s(a, "runner"), Values.n(a, "timeout", 15000L));
            case "signal": o.signal(Values.s(a, "topic"), Values.map(a, "body")); return "ok";
            case "reconfigure": {
                Properties p = new Properties();
                Map c = Values.map(a, "changes");
                // Only the engine settings are taken this way.
                for (Object k : c.keySet()) if (String.valueOf(k).startsWith("job_engine_")) p.put(String.valueOf(k), Values.s(c, String.valueOf(k)));
                if (!p.isEmpty()) o.reconfigure(p);
                return "ok";
            }
            case "enrol": {
                try { return Values.of("code", o.enrolCode(Values.s(a, "name"), Values.s(a, "labels")), "address", o.remoteAddress()); }
                catch (IllegalStateException e) { throw new CallException("off", e.getMessage()); }
            }
            case "ended_run": return o.endedRun(Values.s(a, "id"));
            // With no bounds given, the range covers every ended run.
            case "ended": return new ArrayList<Map>(o.ended(Values.n(a, "from", 0L), Values.n(a, "to", Long.MAX_VALUE)));
            case "job_runner": return o.jobRunner(Values.s(a, "job"));
            case "history": return o.engineHistory(Values.s(a, "engine"));
            case "move_run": return o.moveRun(Values.s(a, "run"), Values.s(a, "to"));
            case "schedules": return o.schedules();
            case "schedules_changed": o.schedulesChanged(); return "ok";
            default: throw new CallException("unknown", "the orchestrator has no call " + m);
        }
    }

    // --- The server executing here -----------------------------------------

    /** The connected host that has been connected longest; null when none is. */
    HostRef primary() {
        // Earliest connected_at wins; on a tie, the first in iteration order.
        HostRef best = null;
        for (HostRef h : hosts.values())
            if (h.conn != null && (best == null || h.connected_at < best.connected_at)) best = h;
        return best;
    }

    /** The host a run came from, else a connected host of its group;
      * failing both, the primary host unless there is a host beneath.
      */
    HostRef hostOf(String run) {
        Orchestrator o = orch;
        RunRecord r = (o == null || run == null || run.equals("") ? null : o.run(run));
        // With no orchestrator, an empty id or an unknown run, only the fallback below applies.
        if (r != null) {
            HostRef h = hosts.get(Values.s(r.request, "host"));
            if (h != null && h.conn != null) return h;
            String group = Values.s(r.request, "host_group");
            // The group fallback applies only to runs whose request names a host.
            for (HostRef x : hosts.values())
                if (x.conn != null && x.group.equals(group) && !Values.s(r.request, "host").equals("")) return x;
        }
        // With a host beneath, the caller turns to it instead.
        return (local != null ? null : primary());
    }

    /** One one-way notice to a host. */
    void notice(HostRef h, Map body) {
        // Frame 51 carries one-way notices; with no host, the notice is logged at level 2 and
        // dropped.
        Connection c = (h == null ? null : h.conn);
        if (c != null) c.sendQuiet(Msg.HOST_NOTICE, body);
        else log.log(2, "Job orchestrator: no host for the notice " + Values.s(body, "k"));
    }

    // --- Host services the engine reaches ----------------------------------

    public Properties job(String name) throws Exception {
        if (local != null) return local.job(name);
        HostRef h = primary();
        if (h == null) throw new Exception("no host is connected to read job " + name);
        Object v = h.calls.call("", "host", "job", Values.of("name", name), false, null, 30000);
        // A reply that is not a map gives null.
        return (v instanceof Map ? (Properties) Values.legacy(v) : null);
    }

    public Object service(String run, boolean known, Map authority, Map profileRule, String service, String method, Map args) throws Exception {
        HostRef h = hostOf(run);
        // With a host beneath, a run is still answered by the connected host it came from.
        if (h == null && local != null) return local.service(run, known, authority, profileRule, service, method, args);
        if (h == null) throw new CallException("no_host", "no host is connected to answer " + service + "." + method);
        return h.calls.call(run, "host", "service", Values.of("known", known, "authority", authority, "profile_rule", profileRule, "s", service, "m", method, "a", args), true, null, 30000);
    }

    public void serviceNotice(String run, boolean known, Map authority, String service, String method, Map args) {
        HostRef h = hostOf(run);
        if (h == null && local != null) local.serviceNotice(run, known, authority, service, method, args);
        else notice(h, Values.of("k", "notice", "run", run, "known", known, "authority", authority, "s", service, "m", method, "a", args));
    }

    public void engineLog(String engine_id, List lines) {
        if (local != null) local.engineLog(engine_id, lines);
        else notice(primary(), Values.of("k", "log", "engine", engine_id, "lines", lines));
    }

    public Map runnerSettings() {
        // Null until the first successful read from a host.
        return (local != null ? local.runnerSettings() : settings);
    }

    public void alert(String type, String text, Map details) {
        // Logged here whether or not any host or local host receives it.
        log.log(0, "Job orchestrator alert " + type + ": " + text);
        String run = (details == null ? "" : Values.s(details, "run"));
        HostRef h = hostOf(run);
        if (h == null && local != null) local.alert(type, text, details);
        else notice(h, Values.of("k", "alert", "type", type, "text", text, "details", (details == null ? new LinkedHashMap() : details)));
    }

    public Map scheduleList(long since, String after, int max) {
        if (local != null) return local.scheduleList(since, after, max);
        HostRef h = primary();
        if (h == null) return null; // nothing to schedule until a host is there
        try {
            Object v = h.calls.call("", "host", "schedule_list", Values.of("since", since, "after", after, "max", max),
                false, null, 60000);
            return (v instanceof Map ? (Map) v : null);
        }
        catch (Exception e) {
            log.log(1, "Job orchestrator: the schedules of host " + h.name + " not read: " + e.getMessage());
            return null;
        }
    }

    /**
     * Failures come back as a "held: ..." answer rather than an exception.
     */
    public String fireSchedule(String job, long due, boolean catch_up) {
        if (local != null) return local.fireSchedule(job, due, catch_up);
        HostRef h = primary();
        if (h == null) return "held: no host is connected";
        try {
            return String.valueOf(h.calls.call("", "host", "schedule_fire",
                Values.of("job", job, "due", due, "catch_up", catch_up), false, null, 60000));
        }
        catch (Exception e) {
            return "held: host " + h.name + ": " + e.getMessage();
        }
    }

    public void endSchedule(String job) {
        if (local != null) { local.endSchedule(job); return; }
        HostRef h = primary();
        if (h == null) return;
        try {
            h.calls.call("", "host", "schedule_end", Values.of("job", job), false, null, 60000);
        }
        catch (Exception e) {
            // A failure is only logged; the job stays on at the host.
            log.log(0, "Job orchestrator: job " + job + " not switched off on host " + h.name + ": " + e.getMessage());
        }
    }

    public void ended(RunRecord r) {
        // The local host and every connected host are all told.
        if (local != null) local.ended(r);
        // Every connected host is told, with the run's values.
        Map v = endView(r);
        for (HostRef h : hosts.values()) {
            Connection c = h.conn;
            if (c != null) c.sendQuiet(Msg.HOST_NOTICE, Values.of("k", "ended", "run", v));
        }
    }

    static LinkedHashMap runView(RunRecord r, boolean with_def) {
        LinkedHashMap m;
        // The record's lock is held so the fields are read together.
        synchronized (r) {
            m = r.view();
            m.put("assigned_at", r.assigned_at);
            m.put("stop_asked", r.stop_asked);
            m.put("items_file", r.items_file);
            m.put("info_file", r.info_file);
            m.put("history", r.history);
            m.put("host", Values.s(r.request, "host"));
            if (with_def) m.put("def", r.jobDef());
        }
        return m;
    }

    static LinkedHashMap endView(RunRecord r) {
        LinkedHashMap m = runView(r, true);
        // A run without values sends an empty map.
        m.put("values", (r.values == null ? new LinkedHashMap() : r.values));
        return m;
    }

    // --- Pushing to the hosts ------------------------------------------------

    /** Every second the state goes to each connected host, unless the
      * orchestrator is standing.
      */
    void stateLoop() {
        while (!stopping) {
            try {
                // Sleeps first, so the first push comes a second after attach.
                Thread.sleep(1000);
                Orchestrator o = orch;
                // A standing orchestrator pushes nothing.
                if (o == null || o.standing()) continue;
                for (HostRef h : hosts.values())
                    if (h.conn != null) sendState(o, h);
            }
            catch (InterruptedException e) { return; }
            catch (Throwable e) { log.log(1, e); }
        }
    }

    void sendState(Orchestrator o, HostRef h) throws IOException {
        Connection c = h.conn;
        if (c == null) return;
        // One counter serves all hosts, so one host may see gaps; all parts of one push share a
        // seq.
        long seq = state_seq.incrementAndGet();
        // The engine table and the waiting queue go in one part.
        ArrayList engines = new ArrayList();
        for (EngineRef e : o.engineList()) {
            LinkedHashMap v = e.view();
            v.put("labels", e.labels);
            v.put("owner", e.owner);
            v.put("limits", e.limits);
            v.put("over_tls", e.over_tls);
            v.put("run_ids", new ArrayList(e.runs));
            engines.add(v);
        }
        ArrayList queue = new ArrayList();
        for (Map w : o.waiting()) queue.add(Values.s(w, "id"));
        // Only the primary host schedules, and none does when there is a host beneath.
        boolean scheduler = (local == null && primary() == h);
        c.sendQuiet(Msg.HOST_STATE, Values.of("part", "engines", "seq", seq, "engines", engines, "queue", queue, "orch", o.id(), "starts", o.starts(), "remote", o.remoteAddress(), "scheduler", scheduler, "links", o.expectsLinks()));
        // The run table is split by encoded size, the last part marked as such.
        ArrayList part = new ArrayList();
        int size = 0;
        for (RunRecord r : o.live()) {
            // A definition goes out once per connection.
            boolean def = !h.defs_sent.contains(r.id);
            LinkedHashMap v = runView(r, def);
            int n = Values.encode(v).length;
            // A part is cut before a run that would take it past STATE_PART, but a part is never
            // empty. With 409600 bytes, runs of 300000 and 200000 bytes go out as two parts, and a
            // single run above the limit goes alone.
            if (!part.isEmpty() && size + n > STATE_PART) {
                c.sendQuiet(Msg.HOST_STATE, Values.of("part", "runs", "seq", seq, "runs", part, "last", false));
                part = new ArrayList();
                size = 0;
            }
            part.add(v);
            size += n;
            // Marked as sent as soon as it is placed in a part, while the connection is still
            // current; only the next hello clears it.
            if (def) synchronized (h) { if (h.conn == c) h.defs_sent.add(r.id); }
        }
        // Always sent, even empty, so the host learns where the run table ends.
        c.sendQuiet(Msg.HOST_STATE, Values.of("part", "runs", "seq", seq, "runs", part, "last", true));
    }

    /** Re-reads the runner settings from the primary host every ten seconds. */
    void settingsLoop() {
        while (!stopping) {
            try {
                Thread.sleep(10000);
                // Failures are caught and logged inside refreshSettings; only interruption ends
                // the loop.
                refreshSettings(false);
            }
            catch (InterruptedException e) { return; }
        }
    }

    void refreshSettings(boolean force) {
        // With a host beneath, runnerSettings reads from it, so this field is never used.
        if (local != null) return;
        HostRef h = primary();
        if (h == null) return;
        try {
            Object v = h.calls.call("", "host", "settings", Values.of(), false, null, 15000);
            if (!(v instanceof Map)) return;
            // Changes are detected by the map's hashCode alone; a change with an equal hash is not
            // pushed.
            String sig = String.valueOf(v.hashCode());
            // Replaced on every read, even when unchanged.
            settings = (Map) v;
            Orchestrator o = orch;
            if ((force || !sig.equals(settings_sig)) && o != null && !o.standing()) o.pushSettings(force);
            // Recorded even when no push happened, so a change seen while standing is pushed only
            // on a later change or a forced read.
            settings_sig = sig;
        }
        catch (Throwable e) {
            log.log(1, "Job orchestrator: the runner settings were not read from host " + h.name + ": " + e.getMessage());
        }
    }

}
