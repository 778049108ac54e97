/*
 * Connects this server to a remote job orchestrator as one of its hosts, serves the calls the
 * orchestrator makes on the local Host, and keeps mirrors of the orchestrator's runs and engines.
 * The Dialer opens transports through open() and reports up, frame and closed. up sends the hello.
 * Only a welcome that passes the FIPS check attaches the outgoing CallClient and the incoming
 * CallServer and marks the link usable. State snapshots arrive as an engines part followed by run
 * parts that share its sequence number, and they refresh the mirrors, while ended notices move
 * runs into a bounded remembered set. Orch methods either read those mirrors or forward calls to
 * the orchestrator, and no dialing happens until start() has run.
 */
package com.branevik.job.orch;

import com.branevik.job.link.CallClient;
import com.branevik.job.link.CallException;
import com.branevik.job.link.CallServer;
import com.branevik.job.link.Connection;
import com.branevik.job.link.Dialer;
import com.branevik.job.link.Identity;
import com.branevik.job.link.ItemStream;
import com.branevik.job.link.LinkLog;
import com.branevik.job.link.Msg;
import com.branevik.job.link.Tls;
import com.branevik.job.link.Transport;
import com.branevik.job.link.Values;
import com.branevik.utils.fips.FipsPeer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remote mode: this server dials a job orchestrator and acts as its host. This class is the whole
 * client half: supervision (Dialer), serving the orchestrator's calls (CallServer), our own calls to
 * the orchestrator (CallClient), and the notices it pushes over the same connection.
 *
 * <p>RunRecords kept here are mirrors of the orchestrator's state. While the orchestrator is
 * unreachable, lists serve the last mirrored state and calls report the failure; ended runs are
 * remembered in a bounded set.
 */
public final class HostClient implements Orch, Dialer.Session {

    /** Item lists larger than this are spooled to a file and sent as a path. */
    static final int ITEMS_INLINE = 1000;

    /**
     * The address is trimmed and is either a tcp:, uds: or tls: address or the path of a file
     * holding one; the pin is empty when none was given and is passed only to TLS dials.
     */
    final String address, pin;
    final Identity me;
    final Host local;
    final String name;
    final File spool;
    final LinkLog log;
    final CallClient calls;
    final CallServer serves;
    /**
     * Stays null until start(), which is why stop() checks it.
     */
    Dialer dialer = null;
    /**
     * Set by up() and cleared only by closed() for that same connection; volatile so that callers
     * on other threads see the current link.
     */
    volatile Connection conn = null;
    /**
     * Becomes true only after a welcome passes the FIPS check; connected() needs both this and
     * conn.
     */
    volatile boolean welcomed = false;
    /**
     * orch_id is empty until the first welcome or engines part, and remote_addr comes only from
     * engines parts.
     */
    volatile String orch_id = "", remote_addr = "";
    /**
     * last_state holds the wall-clock millis when the last complete snapshot was applied, and is 0
     * until the first one.
     */
    volatile long starts = 0, last_state = 0;
    /**
     * Reset to false on close, so runsSchedules() reports false while the link is down.
     */
    volatile boolean scheduler = false;
    /** Whether the orchestrator expects this host to carry links; assumed true when the state does not say. */
    volatile boolean expects_links = true;

    @Override
    public boolean expectsLinks() {
        return expects_links;
    }

    /** Run mirrors keyed by id: live ones until they end, then a bounded remembered set. */
    final ConcurrentHashMap<String, RunRecord> runs = new ConcurrentHashMap<>();
    /**
     * Replaced from each engines part; ids missing from the latest part are dropped.
     */
    final ConcurrentHashMap<String, EngineRef> engines = new ConcurrentHashMap<>();
    /**
     * Always swapped for a new list rather than changed in place, so readers iterating the old
     * list are not disturbed.
     */
    volatile List<String> queue_ids = new ArrayList<>();
    /**
     * Insertion-ordered, and guarded by synchronizing on the map itself; removeEldestEntry drops
     * the oldest entry once a put makes the size 5001, so at most 5000 ended runs are kept.
     */
    final LinkedHashMap<String, RunRecord> done = new LinkedHashMap<String, RunRecord>() {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, RunRecord> e) {
            return size() > 5000;
        }
    };
    /**
     * Summaries of ended runs for endedRun(), kept under the same 5000 bound and lock discipline;
     * putting an id that is already present does not move it in the eviction order.
     */
    final LinkedHashMap<String, Map> recent = new LinkedHashMap<String, Map>() {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Map> e) {
            return size() > 5000;
        }
    };
    /**
     * Starts at -1. A run part without a seq reads as 0, so it does not match this value and is
     * ignored until an engines part sets the sequence.
     */
    long state_seq = -1;
    ArrayList<Map> state_runs = new ArrayList<>();
    /**
     * Run ids with an ended_run ask in flight, which keeps each id to one ask at a time.
     */
    final Set<String> asking = ConcurrentHashMap.newKeySet();

    /**
     * The call client and the call server are built here but stay detached until a welcome;
     * address must not be null, since it is trimmed.
     */
    public HostClient(String address, String pin, Identity me, Host local, String name, File spool, LinkLog log) {
        this.address = address.trim();
        this.pin = pin == null ? "" : pin.trim();
        this.me = me;
        this.local = local;
        this.name = name;
        this.spool = spool;
        // Falls back to LinkLog.none(), so later log calls need no null check.
        this.log = log == null ? LinkLog.none() : log;
        this.calls = new CallClient(this.log);
        this.serves = new CallServer(this::serve, 32, this.log);
    }

    public HostClient start() {
        // Hands the Dialer open() as its transport factory and this object as the session that
        // receives up, frame and closed.
        this.dialer = new Dialer(this::open, me, this, log).start();
        return this;
    }

    Transport open() throws IOException {
        // The address file is read afresh on each dial, so it can be edited between reconnects; if
        // the file holds a tls: address, that address is dialed over TLS with the pin.
        String target = address;
        /* Anything that is not an address is a file holding one, re-read on every dial. */
        if (!target.startsWith("tcp:") && !target.startsWith("uds:") && !target.startsWith("tls:"))
            target = new String(Files.readAllBytes(new File(target).toPath()), StandardCharsets.UTF_8).trim();
        // TLS dials are given 10000 and plain dials 5000 as their dial argument.
        if (target.startsWith("tls:"))
            return Tls.dial(target, pin, 10000).transport;
        return Transport.dial(target, 5000);
    }

    public boolean connected() {
        return welcomed && conn != null;
    }

    /** True when connected and the orchestrator runs the schedules. */
    public boolean runsSchedules() {
        return connected() && scheduler;
    }

    /**
     * Returns 0 until the first snapshot ending in a last part has been applied.
     */
    public long lastState() {
        return last_state;
    }

    /** Why the last orchestrator was refused over FIPS, empty when it was not. */
    public volatile String fips_refused = "";
    /**
     * Time of the last refusal log line; the two refusal paths share it, so together they log at
     * most one refusal line per 60000 ms.
     */
    long fips_refused_logged = 0L;

    /**
     * FipsPeer.refusal returns null when the orchestrator is acceptable, which clears
     * fips_refused. Otherwise it records the reason, sends a fips_restricted error and says bye,
     * and returns true so that the welcome is not honoured. If a refusal was logged at t=0,
     * another at t=30000 stays silent, and one at t=61000 is logged again.
     */
    boolean fipsRefused(Connection c, Map body) {
        String refused = FipsPeer.refusal(FipsPeer.on(body.get("fips")), "the job orchestrator " + Values.s(body, "orch") + " (" + c.peerAddress() + ")", "server");
        if (refused == null) { fips_refused = ""; return false; }
        fips_refused = refused;
        if (System.currentTimeMillis() - fips_refused_logged > 60000L) {
            fips_refused_logged = System.currentTimeMillis();
            log.log(0, "Refused: " + refused);
        }
        c.sendQuiet(Msg.ERROR, Values.of("code", "fips_restricted", "text", "Host " + name + " refused this orchestrator: " + refused));
        c.bye(refused);
        return true;
    }

    // --- connection events (supervised by Dialer) ---

    @Override
    public void up(Connection c) throws Exception {
        // conn is set before the hello, so a closed() for this connection matches and clears it.
        this.conn = c;
        // The hello goes out as soon as the transport is up; nothing else is sent until the
        // welcome.
        c.send(Msg.HOST_HELLO, Values.of("name", name, "build", "27", "fips", FipsPeer.field()));
    }

    @Override
    public void frame(Connection c, int type, Map body) throws Exception {
        switch (type) {
            case Msg.ERROR:
                // A fips_restricted error means the orchestrator refused this host; its text is
                // recorded and logged under the shared throttle, and any other error code is
                // ignored.
                if ("fips_restricted".equals(Values.s(body, "code"))) {
                    fips_refused = Values.s(body, "text");
                    if (System.currentTimeMillis() - fips_refused_logged > 60000L) {
                        fips_refused_logged = System.currentTimeMillis();
                        log.log(0, fips_refused);
                    }
                }
                break;
            case Msg.HOST_WELCOME:
                // When refused, welcomed stays false, so connected() stays false even though conn
                // is set.
                if (fipsRefused(c, body))
                    return;
                this.orch_id = Values.s(body, "orch");
                this.starts = Values.n(body, "starts", 0);
                /* Arm both directions: our calls may go out, and the orchestrator may now call us. */
                calls.attach(c);
                serves.attach(c);
                this.welcomed = true;
                log.log(0, "Job orchestrator " + orch_id + " (start " + starts + "): this server is its host " + Values.s(body, "name"));
                break;
            case Msg.HOST_STATE:
                state(body);
                break;
            case Msg.HOST_NOTICE:
                notice(body);
                break;
            // CALL and CALL_CANCEL belong to calls the orchestrator makes on us; ALIVE and REPLY
            // belong to our own outgoing calls.
            case Msg.CALL:
                serves.call(body);
                break;
            case Msg.ALIVE:
                calls.alive(body);
                break;
            case Msg.REPLY:
                calls.reply(body);
                break;
            case Msg.CALL_CANCEL:
                serves.cancel(body);
                break;
            // Frame types not listed here are dropped.
            default:
                break;
        }
    }

    @Override
    public void closed(Connection c, String why) {
        // A late close of an older connection is ignored, so it cannot clear a newer link.
        if (conn != c)
            return;
        conn = null;
        welcomed = false;
        scheduler = false;
        calls.detach(c);
        serves.detach(c);
        /* The mirrors stay, so lists keep serving the last known state. */
    }

    // --- incoming serving: the orchestrator works this host through these calls ---

    Object serve(Map call) throws Exception {
        Map a = Values.map(call, "a");
        switch (Values.s(call, "m")) {
            case "job":
                return local.job(Values.s(a, "name"));
            case "service":
                // authority and profile_rule are passed only when they are maps, otherwise null.
                return local.service(Values.s(call, "run"), Values.b(a, "known"), a.get("authority") instanceof Map ? (Map) a.get("authority") : null, a.get("profile_rule") instanceof Map ? (Map) a.get("profile_rule") : null, Values.s(a, "s"), Values.s(a, "m"), Values.map(a, "a"));
            case "settings":
                return local.runnerSettings();
            case "schedule_list": {
                // Paging defaults to since 0 and max 500; a null answer means this host keeps no
                // schedules.
                Map r = local.scheduleList(Values.n(a, "since", 0), Values.s(a, "after"), (int) Values.n(a, "max", 500));
                if (r == null)
                    throw new CallException("none", "this host keeps no schedules");
                return r;
            }
            case "schedule_fire":
                return local.fireSchedule(Values.s(a, "job"), Values.n(a, "due", 0), Values.b(a, "catch_up"));
            case "schedule_end":
                local.endSchedule(Values.s(a, "job"));
                // endSchedule returns nothing, so "ok" is answered.
                return "ok";
            default:
                throw new CallException("unknown", "this host has no call " + Values.s(call, "m"));
        }
    }

    /** Notices pushed by the orchestrator: service notices, engine log lines, alerts and ended runs. */
    void notice(Map body) {
        // A kind that matches no branch is ignored.
        String k = Values.s(body, "k");
        try {
            if (k.equals("notice"))
                local.serviceNotice(Values.s(body, "run"), Values.b(body, "known"), body.get("authority") instanceof Map ? (Map) body.get("authority") : null, Values.s(body, "s"), Values.s(body, "m"), Values.map(body, "a"));
            else if (k.equals("log"))
                local.engineLog(Values.s(body, "engine"), Values.list(body, "lines"));
            else if (k.equals("alert"))
                local.alert(Values.s(body, "type"), Values.s(body, "text"), Values.map(body, "details"));
            else if (k.equals("ended"))
                ended(Values.map(body, "run"));
        } catch (Throwable e) {
            // Any failure from the local host is logged at level 1 and swallowed, so one bad
            // notice does not disturb the handling of later frames.
            log.log(1, "Job orchestrator notice " + k + " not taken: " + e);
        }
    }

    // --- run mirrors ---

    RunRecord mirror(Map v) {
        // Looks first in the live map, then among remembered ended runs, and creates a mirror only
        // when neither has the id; so the result may already be finished.
        String id = Values.s(v, "id");
        RunRecord r = runs.get(id);
        if (r != null)
            return r;
        synchronized (done) {
            r = done.get(id);
        }
        if (r != null)
            return r;
        LinkedHashMap request = new LinkedHashMap();
        request.put("job_def", Values.map(v, "def"));
        request.put("host", Values.s(v, "host"));
        // The trigger defaults to manual, and the job definition and host from the view become the
        // mirror's request.
        RunRecord fresh = new RunRecord(id, Values.s(v, "job"), Values.s(v, "trigger", "manual"), Values.s(v, "trigger_user"), request);
        fresh.submitted = Values.n(v, "submitted", fresh.submitted);
        // putIfAbsent keeps a single record per id when two threads create one at once; the loser
        // returns the winner's record.
        r = runs.putIfAbsent(id, fresh);
        return r != null ? r : fresh;
    }

    /** Refreshes a mirror's live facts from one view of the orchestrator's record. */
    static void update(RunRecord r, Map v) {
        // Fields missing from the view fall back to 0 or empty, except status, which keeps its
        // current value.
        synchronized (r) {
            r.status = Values.s(v, "status", r.status);
            r.engine = Values.s(v, "engine");
            r.runner = Values.s(v, "runner");
            r.epoch = Values.n(v, "epoch", 0);
            r.assigned_at = Values.n(v, "assigned_at", 0);
            r.started = Values.n(v, "start", 0);
            r.ended = Values.n(v, "end", 0);
            r.log = Values.s(v, "log");
            r.history = Values.s(v, "history");
            r.files = Values.n(v, "files", 0);
            r.bytes = Values.n(v, "bytes", 0);
            r.errors = Values.n(v, "errors", 0);
            r.last_error = Values.s(v, "last_error");
            r.losses = (int) Values.n(v, "losses", 0);
            r.resumes = (int) Values.n(v, "resumes", 0);
            r.moves = (int) Values.n(v, "moves", 0);
            r.runner_kind = Values.s(v, "runner_kind");
            r.weight_mb = Values.n(v, "weight_mb", 0);
            r.heap_mb = Values.n(v, "heap_mb", 0);
            r.own_reason = Values.s(v, "own_reason");
            r.stop_asked = Values.s(v, "stop_asked");
            r.wait_reason = Values.s(v, "wait_reason");
            r.wait_since = Values.n(v, "wait_since", 0);
            r.items_file = Values.s(v, "items_file");
            r.info_file = Values.s(v, "info_file");
            r.flow = v.get("flow");
            /* Keep the job definition when the view carries one and the mirror has none yet. */
            if (v.get("def") instanceof Map && r.jobDef().isEmpty())
                r.request.put("job_def", v.get("def"));
            // Rows are rebuilt from the view and keyed by row_id, or by the current row count when
            // a row has none. For example, a row without an id gets key 0, then row_id 7 gets key
            // 7, then another row without an id gets key 2.
            r.rows.clear();
            for (Object o : Values.list(v, "rows")) {
                if (!(o instanceof Map))
                    continue;
                LinkedHashMap row = new LinkedHashMap((Map) o);
                long rid = Values.n(row, "row_id", r.rows.size());
                row.remove("row_id");
                r.rows.put(rid, row);
            }
            r.notes.clear();
            for (Object o : Values.list(v, "notes"))
                r.notes.add(String.valueOf(o));
        }
        // Waiters are woken after the lock is released.
        r.wake();
    }

    void state(Map body) {
        long seq = Values.n(body, "seq", 0);
        if (Values.s(body, "part").equals("engines")) {
            this.orch_id = Values.s(body, "orch", orch_id);
            this.starts = Values.n(body, "starts", starts);
            this.remote_addr = Values.s(body, "remote");
            this.scheduler = Values.b(body, "scheduler");
            // A missing links flag means true; links=false makes this false.
            this.expects_links = !body.containsKey("links") || Values.b(body, "links");
            ArrayList<String> q = new ArrayList<>();
            for (Object o : Values.list(body, "queue"))
                q.add(String.valueOf(o));
            this.queue_ids = q;
            engines(Values.list(body, "engines"));
            /* An engines part begins a new snapshot; run rows collected so far are dropped. */
            this.state_seq = seq;
            this.state_runs = new ArrayList<>();
            return;
        }
        /* Run rows of another snapshot are ignored. */
        if (seq != state_seq)
            return;
        // Rows accumulate across run parts until one marked last.
        for (Object o : Values.list(body, "runs"))
            if (o instanceof Map)
                state_runs.add((Map) o);
        if (!Values.b(body, "last"))
            return;
        /* Refresh the listed runs, then ask for the ends of mirrored runs the snapshot no longer lists. */
        HashSet<String> seen = new HashSet<>();
        for (Map v : state_runs) {
            // Finished mirrors are neither updated nor marked as seen.
            RunRecord r = mirror(v);
            if (r.finished())
                continue;
            update(r, v);
            seen.add(r.id);
        }
        long now = System.currentTimeMillis();
        // Walks a copy of the live mirrors. An unlisted run submitted 5000 ms before now is left
        // alone; one submitted 12000 ms before is asked about.
        for (RunRecord r : new ArrayList<>(runs.values()))
            /* Runs submitted less than ten seconds ago are left alone. */
            if (!seen.contains(r.id) && now - r.submitted >= 10000L)
                askEnded(r);
        // last_state only moves when a snapshot completes.
        last_state = now;
    }

    void engines(List list) {
        HashSet<String> seen = new HashSet<>();
        for (Object o : list) {
            if (!(o instanceof Map))
                continue;
            Map v = (Map) o;
            String id = Values.s(v, "id");
            seen.add(id);
            // A new EngineRef gets its id as the name when none is given.
            EngineRef e = engines.computeIfAbsent(id, k -> new EngineRef(k, Values.s(v, "name", k), new byte[0] /* keys never cross the wire */));
            synchronized (e) {
                e.name = Values.s(v, "name", id);
                e.local = Values.b(v, "local");
                e.labels = Values.s(v, "labels");
                e.owner = Values.s(v, "owner");
                e.limits = Values.s(v, "limits");
                e.over_tls = Values.b(v, "over_tls");
                // An engine with no state reads as offline.
                e.state = Values.s(v, "state", "offline");
                e.draining = Values.b(v, "draining");
                e.last_heard = Values.n(v, "last_heard", 0);
                e.deaths = Values.n(v, "deaths", 0);
                e.own_mode_until = Values.n(v, "own_mode_until", 0);
                e.hello = Values.map(v, "hello");
                e.beat = Values.map(v, "beat");
                e.happened.clear();
                for (Object h : Values.list(v, "happened"))
                    if (h instanceof Map)
                        e.happened.add((Map) h);
                e.runs.clear();
                for (Object r : Values.list(v, "run_ids"))
                    e.runs.add(String.valueOf(r));
            }
        }
        // Engines absent from this part are removed; an empty list clears them all.
        engines.keySet().retainAll(seen);
    }

    void ended(Map v) {
        // mirror() may return a record already in done, and update refreshes it either way.
        RunRecord r = mirror(v);
        update(r, v);
        r.values = Values.map(v, "values");
        // The record is put into done before it is removed from runs, so a mirror() lookup in
        // between finds it and does not create a second record.
        synchronized (done) {
            done.put(r.id, r);
        }
        // The two-argument remove only deletes the entry while it still maps to this record.
        runs.remove(r.id, r);
        synchronized (recent) {
            recent.put(r.id, r.summary());
        }
        r.wake();
        /* The host settles the ended run on its own thread, keeping the connection's reader free. */
        Orchestrator.daemon("job-host-ended", () -> {
            try {
                local.ended(r);
            } catch (Throwable e) {
                log.log(1, e);
            }
        });
    }

    /** Asks the orchestrator once for the end of a run the mirror still holds live; one ask per run id at a time. */
    void askEnded(RunRecord r) {
        // A false return means an ask for this id is already in flight.
        if (!asking.add(r.id))
            return;
        Orchestrator.daemon("job-host-ask", () -> {
            try {
                Object v = calls.call("", "orch", "ended_run", Values.of("id", r.id), false, null, 15000L);
                if (v instanceof Map && RunRecord.finished(Values.s((Map) v, "status"))) {
                    LinkedHashMap end = new LinkedHashMap((Map) v);
                    // The id is set on the reply so that mirror() resolves to this record.
                    end.put("id", r.id);
                    ended(end);
                }
                /* Any other reply changes nothing; the next state snapshot reconciles. */
            } catch (Throwable e) {
                log.log(1, "Job orchestrator: the end of run " + r.id + " was not read: " + e.getMessage());
            } finally {
                // Clearing the id lets a later snapshot ask again.
                asking.remove(r.id);
            }
        });
    }

    // --- Orch: the methods ride calls to the orchestrator ---

    @Override
    public String id() {
        // Empty until a welcome or engines part names the orchestrator.
        return orch_id;
    }

    @Override
    public RunRecord submit(Map req) throws Orchestrator.Refused, IOException {
        // Submits fail fast while disconnected instead of waiting on the call.
        if (!connected())
            throw new Orchestrator.Refused("no_orchestrator", "the job orchestrator at " + address + " is not connected");
        LinkedHashMap r = new LinkedHashMap(req);
        /* Big inline item lists are written to a spool file and sent as its path. */
        if (r.get("items") instanceof List && ((List) r.get("items")).size() > ITEMS_INLINE) {
            spool.mkdirs();
            File f = new File(spool, Orchestrator.newRunId() + ".items");
            ItemStream.writeFile(f, (List) r.remove("items"));
            r.put("items_file", f.getPath());
        }
        Object v;
        try {
            v = calls.call("", "orch", "submit", Values.of("req", r), true, null, 30000L);
        } catch (CallException e) {
            // Codes starting with "refused." lose that eight-character prefix, so "refused.limit"
            // becomes a Refused with code "limit"; other codes become an IOException.
            if (e.code.startsWith("refused."))
                throw new Orchestrator.Refused(e.code.substring(8), e.getMessage());
            throw new IOException("the job orchestrator did not take the run: " + e.getMessage());
        }
        if (!(v instanceof Map))
            throw new IOException("the job orchestrator answered the submit with nothing");
        // The reply is mirrored, so a run the orchestrator already knows keeps its existing
        // record.
        RunRecord run = mirror((Map) v);
        /* Keep the submitted job definition on the mirror when the reply lacks one. */
        if (run.jobDef().isEmpty() && r.get("job_def") instanceof Map)
            run.request.put("job_def", r.get("job_def"));
        // A run that is already finished is not overwritten by the submit reply.
        if (!run.finished())
            update(run, (Map) v);
        return run;
    }

    /** Calls that answer with a map; a non-map answer becomes {ok,text}, a failed call {ok:false,code,text}. */
    Map callMap(String method, Map args, long silence_ms) {
        try {
            Object v = calls.call("", "orch", method, args, false, null, silence_ms);
            // A reply "done" becomes {ok:true,text:"done"}; only CallException is turned into a
            // map, and anything else propagates.
            return v instanceof Map ? (Map) v : Values.of("ok", true, "text", String.valueOf(v));
        } catch (CallException e) {
            return Values.of("ok", false, "code", e.code, "text", e.getMessage());
        }
    }

    /** Fire-and-forget call on a daemon thread. */
    void later(String method, Map args) {
        // The result is discarded, and failures show up only in what callMap returns, which nobody
        // reads.
        Orchestrator.daemon("job-host-" + method, () -> callMap(method, args, 30000L));
    }

    @Override
    public Map command(String run, String what, String key, String value, long timeout_ms) {
        Map args = Values.of("run", run, "what", what, "key", key, "value", value, "timeout", timeout_ms);
        // With no timeout, the command is sent in the background and "sent" is answered at once,
        // without its outcome.
        if (timeout_ms <= 0) {
            later("command", args);
            return Values.of("ok", true, "text", "sent");
        }
        // The call's silence limit is the timeout plus 10000, so 5000 becomes 15000.
        return callMap("command", args, timeout_ms + 10000L);
    }

    @Override
    public Map engineCommand(String engine, String what, String runner, long timeout_ms) {
        // The silence limit is at least 1000 plus 10000: a timeout of 0 gives 11000, and 20000
        // gives 30000.
        return callMap("engine", Values.of("engine", engine, "what", what, "runner", runner, "timeout", timeout_ms), Math.max(timeout_ms, 1000) + 10000L);
    }

    @Override
    public void signal(String topic, Map body) {
        later("signal", Values.of("topic", topic, "body", body));
    }

    /** Forwards the job_engine_ settings among the changes to the orchestrator. */
    @Override
    public void reconfigure(Properties changes) {
        // Keys like job_engine_x are forwarded and all others are dropped; nothing is sent when no
        // key matches.
        LinkedHashMap c = new LinkedHashMap();
        for (String k : changes.stringPropertyNames())
            if (k.startsWith("job_engine_"))
                c.put(k, changes.getProperty(k));
        if (!c.isEmpty())
            later("reconfigure", Values.of("changes", c));
    }

    @Override
    public RunRecord run(String id) {
        // Only live mirrors are found here; ended ones live in done and recent.
        return runs.get(id);
    }

    @Override
    public List<RunRecord> live() {
        return new ArrayList<>(runs.values());
    }

    @Override
    public List<Map> waiting() {
        ArrayList<Map> out = new ArrayList<>();
        // The result follows queue order, and queued ids without a live mirror are skipped.
        for (String id : queue_ids) {
            RunRecord r = runs.get(id);
            if (r != null)
                out.add(r.view());
        }
        return out;
    }

    @Override
    public List<Map> ended(long from, long to) {
        // Ended runs are read from the orchestrator, not from the mirrors; a failed call returns
        // an empty list, the same as no runs.
        try {
            Object v = calls.call("", "orch", "ended", Values.of("from", from, "to", to), false, null, 15000L);
            ArrayList<Map> out = new ArrayList<>();
            for (Object o : v instanceof List ? (List) v : new ArrayList<>())
                if (o instanceof Map)
                    out.add((Map) o);
            return out;
        } catch (CallException e) {
            return new ArrayList<>();
        }
    }

    @Override
    public Map endedRun(String id) {
        // Null when the run is not among the last 5000 ended summaries.
        synchronized (recent) {
            return recent.get(id);
        }
    }

    @Override
    public Map moveRun(String run, String to) {
        return callMap("move_run", Values.of("run", run, "to", to), 30000L);
    }

    @Override
    public Map engineHistory(String engine) {
        return callMap("history", Values.of("engine", engine), 15000L);
    }

    @Override
    public List<EngineRef> engineList() {
        ArrayList<EngineRef> l = new ArrayList<>(engines.values());
        // Sorted by name for stable listings.
        Collections.sort(l, (a, b) -> a.name.compareTo(b.name));
        return l;
    }

    @Override
    public int running() {
        // Counts mirrors whose live() holds, which can be fewer than the size of runs.
        int n = 0;
        for (RunRecord r : runs.values())
            if (r.live())
                n++;
        return n;
    }

    @Override
    public boolean jobBusy(String job) {
        // Any unfinished mirror of the job counts as busy.
        for (RunRecord r : runs.values())
            if (r.job.equals(job) && !r.finished())
                return true;
        return false;
    }

    @Override
    public Map jobRunner(String job) {
        return callMap("job_runner", Values.of("job", job), 15000L);
    }

    @Override
    public boolean standing() {
        return false;
    }

    @Override
    public long starts() {
        return starts;
    }

    @Override
    public String remoteAddress() {
        return remote_addr;
    }

    @Override
    public String enrolCode(String name, String labels) {
        // Returns only a non-empty code.
        Map m = callMap("enrol", Values.of("name", name, "labels", labels), 30000L);
        // A failed call or an answer without a code throws its text, or a default text when that is missing.
        if (Boolean.FALSE.equals(m.get("ok")) || Values.s(m, "code").equals(""))
            throw new IllegalStateException(Values.s(m, "text", "no enrolment code"));
        return Values.s(m, "code");
    }

    @Override
    public Map schedules() {
        return callMap("schedules", new LinkedHashMap(), 15000L);
    }

    @Override
    public void schedulesChanged() {
        // While disconnected the change is dropped, not queued.
        if (connected())
            later("schedules_changed", new LinkedHashMap());
    }

    /** Nothing to stop: no local engine runs in this mode. */
    @Override
    public void stopLocalEngine(long wait_ms) {
    }

    @Override
    public void stop() {
        // The dialer is stopped only if start() ran; the call server is stopped in every case.
        if (dialer != null)
            dialer.stop("the server stops");
        serves.stop();
    }
}
