package com.branevik.job.orch;

import com.branevik.client.Common;
import com.branevik.client.EnrolCode;
import com.branevik.job.JobFilesHandler;
import com.branevik.job.link.BulkIn;
import com.branevik.job.link.BulkOut;
import com.branevik.job.link.CallException;
import com.branevik.job.link.CallServer;
import com.branevik.job.link.Connection;
import com.branevik.job.link.EnrolClient;
import com.branevik.job.link.EventIn;
import com.branevik.job.link.Identity;
import com.branevik.job.link.ItemStream;
import com.branevik.job.link.LinkLog;
import com.branevik.job.link.Msg;
import com.branevik.job.link.Reconcile;
import com.branevik.job.link.Tls;
import com.branevik.job.link.Transport;
import com.branevik.job.link.Values;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsPeer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

/**
* The job orchestrator: it accepts runs, places them on engines, and keeps the queue. An assign is written to the store before it is sent, and a run's end is forced to disk before the engine's acks go out.
*/
public final class Orchestrator implements Orch {

    /**
    * Submit refused: the code and text for the caller.
    */
    public static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        public final String code;

        public Refused(String code, String text) {
            super(text);
            this.code = code;
        }
    }

    static final SecureRandom RANDOM = new SecureRandom();
    static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    final Properties conf;
    final Host host;
    final LinkLog log;

    final File home;
    final File queue_dir;
    String orch_id;
    final RunStore store;
    final Earned earned;

    final ConcurrentHashMap<String, EngineRef> engines = new ConcurrentHashMap<>();
    final ConcurrentHashMap<String, RunRecord> runs = new ConcurrentHashMap<>();
    /**
    * Ended runs still remembered (up to recent_max), oldest first.
    */
    final LinkedHashMap<String, Map> recent = new LinkedHashMap<>();
    /**
    * Waiting runs in order; runs someone waits for go ahead of the others.
    */
    final ArrayList<RunRecord> queue = new ArrayList<>();
    final ConcurrentHashMap<String, CompletableFuture<Map>> pending_commands = new ConcurrentHashMap<>();
    final AtomicLong command_ids = new AtomicLong();
    final Object wake = new Object();
    boolean wake_pending = false;
    /**
    * While the placer runs: per engine, the shared runner it was counted for and its counts (shared MB, shared runs, own-runner MB).
    */
    HashMap<EngineRef, Object[]> pass_placed = null;

    /**
    * Actions waiting for their store writes to reach disk; one thread forces the store once for a batch of them.
    */
    final LinkedBlockingQueue<Runnable> ends = new LinkedBlockingQueue<>();
    final Object ends_lock = new Object();

    Transport.Listener listener;
    volatile boolean stopping = false;
    volatile boolean engines_dirty = false;
    long[] local_restarts_at = new long[0];
    /**
    * When the local engine may be started again.
    */
    public volatile long local_restart_wait_until = 0;
    /**
    * The local engine ended with its FIPS failure (exit 78); it is not started again.
    */
    volatile boolean local_fips_failed = false;
    volatile boolean local_program_missing = false;
    FileChannel lock_ch = null;
    FileLock active_lock = null;
    /**
    * Another orchestrator holds the store's lock; this one waits to take over.
    */
    volatile boolean standing = false;
    /**
    * Run once when a standing orchestrator takes over.
    */
    public volatile Runnable on_active = null;
    volatile long starts = 0;
    volatile Schedules schedules = null;

    public Orchestrator(Properties conf, Host host, LinkLog log) {
        this.conf = conf;
        this.host = host;
        this.log = log == null ? LinkLog.none() : log;
        this.home = new File(conf.getProperty("home", "orchestrator")).getAbsoluteFile();
        this.queue_dir = new File(home, "queue");
        this.store = new RunStore(new File(home, "runs"));
        this.earned = new Earned(new File(home, "earned.properties"));
    }

    @Override
    public Map jobRunner(String job) {
        return earned.view(job);
    }

    long secs(String key, long dflt) {
        try {
            // A missing or non-numeric value gives the default.
            return Long.parseLong(conf.getProperty(key, "" + dflt).trim());
        } catch(NumberFormatException e) {
            return dflt;
        }
    }

    /**
    * Takes the store's lock and becomes active, or stands by when that is allowed.
    */
    public synchronized void start() throws IOException {
        home.mkdirs();
        daemon("job-orch-ends", this::endsLoop);
        // One active orchestrator per store.
        if(!takeLock()) {
            if(!conf.getProperty("standby", "false").equals("true"))
                throw new IOException("another job orchestrator is active on " + home);
            standing = true;
            log.log(0, "Job orchestrator standing by on " + home + ": another one is active");
            daemon("job-orch-standby", this::standBy);
            return;
        }
        activate();
    }

    boolean takeLock() throws IOException {
        // The channel stays open while active, because closing it would release the lock.
        if(lock_ch == null)
            lock_ch = FileChannel.open(new File(home, "active.lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            active_lock = lock_ch.tryLock();
        } catch(OverlappingFileLockException e) {
            active_lock = null;
        }
        return active_lock != null;
    }

    void standBy() {
        while(!stopping) {
            try {
                Thread.sleep(1000);
                synchronized(this) {
                    // The lock is tried once a second. activate and clearing standing happen under
                    // this object's lock, like start().
                    if(stopping || !takeLock())
                        continue;
                    activate();
                    standing = false;
                }
                // on_active runs outside the lock.
                Runnable then = on_active;
                if(then != null)
                    then.run();
                log.log(0, "Job orchestrator " + orch_id + " took over: the active one let the store go (start " + starts + ")");
                host.alert("job_orchestrator_takeover", "The standby job orchestrator took over", Values.of("orch", orch_id, "starts", starts));
                return;
            } catch(Throwable e) {
                log.log(0, e);
            }
        }
    }

    @Override
    public Map schedules() {
        Schedules s = schedules;
        return s == null ? new LinkedHashMap<>() : s.view();
    }

    @Override
    public void schedulesChanged() {
        Schedules s = schedules;
        if(s != null)
            s.changed();
    }

    @Override
    public boolean standing() {
        return standing;
    }

    @Override
    public long starts() {
        return starts;
    }

    void activate() throws IOException {
        queue_dir.mkdirs();
        // Engines before the port opens: a hello must never find them missing.
        loadEngines();
        // starts counts activations and is saved before the port opens.
        starts++;
        saveEngines();
        // Runs before the port opens for the same reason: a hello must find an answer for every run that engine holds.
        recover();
        listener = conf.getProperty("uds", "false").equals("true")
            ? Transport.listenUnix(new File(home, "link.sock").toPath())
            : Transport.listenLoopback();
        File addr = new File(home, "link.addr");
        File tmp = new File(home, "link.addr.new");
        // The address goes to link.addr.new and is moved atomically, so a reader never sees a
        // partial address.
        Files.write(tmp.toPath(), listener.address().getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), addr.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        // The accept loop gets this listener, not the field, which listenRemote does not touch but
        // stop closes.
        Transport.Listener local_listener = listener;
        daemon("job-orch-accept", () -> acceptLoop(local_listener));
        daemon("job-orch-place", this::placeLoop);
        daemon("job-orch-watch", this::watchLoop);
        if(conf.getProperty("schedules", "true").equals("true")) {
            schedules = new Schedules(this);
            schedules.start();
        }
        if(conf.getProperty("local_engine", "true").equals("true")) {
            ensureLocal();
        }
        log.log(0, "Job orchestrator " + orch_id + " listening at " + listener.address() + ", " + runs.size() + " runs not ended, " + queue.size() + " waiting");
    }

    @Override
    public void stop() {
        // stopping is set first so the loops stop taking work.
        stopping = true;
        if(schedules != null)
            schedules.stop();
        if(listener != null)
            listener.close();
        Transport.Listener r = remote;
        remote = null;
        if(r != null)
            r.close();
        for(EngineRef e : engines.values()) {
            Connection c = e.conn;
            if(c != null)
                c.bye("the orchestrator stops");
            if(e.calls != null)
                e.calls.stop();
        }
        // Pending ends run before the store closes.
        synchronized(ends_lock) {
            ArrayList<Runnable> batch = new ArrayList<>();
            ends.drainTo(batch);
            runEnds(batch);
        }
        // A standing orchestrator does not own engines.properties.
        if(!standing)
            saveEngines();
        store.close();
        try {
            if(active_lock != null)
                active_lock.release();
            if(lock_ch != null)
                lock_ch.close();
        } catch(IOException e) {
            // ignored on stop
        }
        synchronized(wake) {
            // This wakes the placer so it sees stopping.
            wake.notifyAll();
        }
    }

    /**
    * Asks the local engine to shut down and waits up to wait_ms for its process.
    */
    @Override
    public void stopLocalEngine(long wait_ms) {
        for(EngineRef e : engines.values()) {
            if(!e.local)
                continue;
            try {
                // The shutdown command gets 5 s for an answer, and the process gets wait_ms more
                // to end.
                engineCommand(e.id, "shutdown", "", 5000);
            } catch(Exception e2) {
                // the link may already be gone
            }
            Process p = e.process;
            if(p != null) {
                try {
                    p.waitFor(wait_ms, TimeUnit.MILLISECONDS);
                } catch(InterruptedException e2) {
                    // done waiting
                }
            }
        }
    }

    /**
    * The host settings changed: connected engines get them now.
    */
    @Override
    public void reconfigure(Properties changes) {
        // The changes go into conf first, so engineSettings sends the new values.
        conf.putAll(changes);
        for(EngineRef e : engines.values()) {
            Connection c = e.conn;
            if(c != null && e.welcomed)
                c.sendQuiet(Msg.SETTINGS, engineSettings(e));
        }
    }

    /**
    * The engine-wide settings plus this engine's own limits.
    */
    LinkedHashMap engineSettings(EngineRef e) {
        LinkedHashMap m = engineSettings(e.local);
        // The engine's own limits replace the same keys.
        m.putAll(e.limitMap());
        return m;
    }

    LinkedHashMap engineSettings(boolean local) {
        LinkedHashMap m = Values.of("orphan_seconds", "" + secs("orphan_seconds", 30));
        for(String k : conf.stringPropertyNames()) {
            if(k.startsWith("job_engine_"))
                m.put(k, conf.getProperty(k));
        }
        // A remote engine never learns the local way to start a runner.
        if(local && !conf.getProperty("runner_cmd", "").equals(""))
            m.put("runner_cmd", conf.getProperty("runner_cmd"));
        return m;
    }

    static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    void wakePlacer() {
        synchronized(wake) {
            wake_pending = true;
            wake.notifyAll();
        }
    }

    // ---------------- engines
    // engines.properties holds every engine's identity and journal position.

    void loadEngines() throws IOException {
        Properties p = new Properties();
        File f = new File(home, "engines.properties");
        if(f.exists()) {
            try(FileInputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        // The orch_id in conf wins over the saved one. When neither has one, a fresh one is made.
        orch_id = conf.getProperty("orch_id", p.getProperty("orch_id", ""));
        // Starts are counted across restarts; engines are told the count.
        starts = Long.parseLong(p.getProperty("starts", "0").trim());
        if(orch_id.equals(""))
            orch_id = "o-" + Identity.newId();
        for(Object k : p.keySet()) {
            String key = String.valueOf(k);
            if(key.startsWith("engine.") && key.endsWith(".key")) {
                String id = key.substring("engine.".length(), key.length() - ".key".length());
                EngineRef e = new EngineRef(id, p.getProperty("engine." + id + ".name", id), Base64.getDecoder().decode(p.getProperty(key)));
                e.local = p.getProperty("engine." + id + ".local", "false").equals("true");
                e.labels = p.getProperty("engine." + id + ".labels", "");
                e.owner = p.getProperty("engine." + id + ".owner", "");
                e.limits = p.getProperty("engine." + id + ".limits", "");
                // g and n are the journal position last acked, so the engine resends only later
                // events.
                wire(e, Long.parseLong(p.getProperty("engine." + id + ".g", "0")), Long.parseLong(p.getProperty("engine." + id + ".n", "0")));
                engines.put(id, e);
            }
        }
        engines_dirty = true;
    }

    synchronized void saveEngines() {
        Properties p = new Properties();
        p.put("orch_id", orch_id);
        p.put("starts", "" + starts);
        for(EngineRef e : engines.values()) {
            p.put("engine." + e.id + ".key", Base64.getEncoder().encodeToString(e.key));
            p.put("engine." + e.id + ".name", e.name);
            p.put("engine." + e.id + ".local", "" + e.local);
            p.put("engine." + e.id + ".labels", e.labels);
            if(!e.owner.equals(""))
                p.put("engine." + e.id + ".owner", e.owner);
            p.put("engine." + e.id + ".limits", e.limits);
            Map ack = e.events.ackValue();
            p.put("engine." + e.id + ".g", "" + Values.n(ack, "g", 0));
            p.put("engine." + e.id + ".n", "" + Values.n(ack, "n", 0));
        }
        try {
            File tmp = new File(home, "engines.properties.new");
            try(FileOutputStream out = new FileOutputStream(tmp)) {
                p.store(out, "job engines (BraneVik design/38 section 2)");
            }
            try {
                // Owner read and write only, because the file holds every engine's key.
                Files.setPosixFilePermissions(tmp.toPath(), PosixFilePermissions.fromString("rw-------"));
            } catch(Exception e) {
                // not POSIX
            }
            // An atomic replace leaves either the old file or the new one after a crash.
            Files.move(tmp.toPath(), new File(home, "engines.properties").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            engines_dirty = false;
        } catch(IOException ex) {
            // A failed save leaves engines_dirty as it was; the watch loop saves again within 5 s.
            log.log(0, "Job orchestrator: engines not saved: " + ex);
        }
    }

    public Identity addEngine(String name, boolean local) {
        Identity id = Identity.create(local ? "local-" : "e-");
        EngineRef e = new EngineRef(id.id, name, id.key);
        e.local = local;
        wire(e, 0, 0);
        engines.put(e.id, e);
        saveEngines();
        return id;
    }

    /**
    * The engine of a cluster server: made once per name; later calls get the same identity.
    */
    public synchronized Identity clusterEngine(String name, String labels) {
        return clusterEngine(name, labels, null);
    }

    /**
    * As above, keeping the identity the server had before when it is free and is an engine id.
    */
    public synchronized Identity clusterEngine(String name, String labels, Identity given) {
        if(given != null) {
            EngineRef have = engines.get(given.id);
            // The given identity is kept when this engine already has it, with the same name and
            // key.
            if(have != null && have.name.equals(name) && Arrays.equals(have.key, given.key))
                return given;
            // An id already taken, or not an engine id, is not kept.
            if(have != null || !given.id.startsWith("e-"))
                given = null;
        }
        for(EngineRef e : engines.values()) {
            // Otherwise an existing remote engine of that name with an "e-" id is reused.
            if(!e.local && e.name.equals(name) && e.id.startsWith("e-"))
                return new Identity(e.id, e.key);
        }
        if(given != null) {
            EngineRef e = new EngineRef(given.id, name, given.key);
            e.local = false;
            e.labels = labels == null ? "" : labels;
            wire(e, 0, 0);
            engines.put(e.id, e);
            saveEngines();
            e.happened("joined", Values.of("name", name, "identity", "its own, from the master before"));
            log.log(0, "Job orchestrator: the engine of cluster server " + name + " joined with the identity it had (" + given.id + ")");
            return given;
        }
        Identity id = addEngine(name, false);
        EngineRef e = engines.get(id.id);
        if(e != null && labels != null && !labels.equals("")) {
            e.labels = labels;
            saveEngines();
        }
        e.happened("joined", Values.of("name", name));
        log.log(0, "Job orchestrator: the engine of cluster server " + name + " was added (" + id.id + ")");
        return id;
    }

    /**
    * An agent's engine: one per agent name, owned by one user; later calls find it.
    */
    public synchronized Identity agentEngine(String agent, String owner) {
        String name = "agent:" + agent;
        for(EngineRef e : engines.values()) {
            if(e.local || !e.name.equals(name))
                continue;
            // An agent name belongs to one user.
            if(!e.owner.equals("") && !e.owner.equalsIgnoreCase(owner == null ? "" : owner))
                throw new SecurityException("the agent name " + agent + " belongs to another user; pick another name, or an administrator removes that agent's engine first");
            // The first caller with a user becomes the owner of an unowned agent engine.
            if(e.owner.equals("") && owner != null && !owner.equals("")) {
                e.owner = owner;
                saveEngines();
            }
            return new Identity(e.id, e.key);
        }
        Identity id = addEngine(name, false);
        EngineRef e = engines.get(id.id);
        e.labels = agentLabels(name, "");
        e.owner = owner == null ? "" : owner;
        saveEngines();
        e.happened("agent", Values.of("name", name, "owner", owner));
        log.log(0, "Job orchestrator: the engine of agent " + agent + " (user " + owner + ") was added (" + id.id + ")");
        return id;
    }

    /**
    * Whether an engine by this name exists and is ready to take runs.
    */
    public boolean engineReady(String name) {
        EngineRef e = engineByName(name);
        return e != null && e.ready();
    }

    /**
    * Moves a running run to another engine on the admin's word: the run saves its place on its engine and is placed on the target.
    */
    @Override
    public Map moveRun(String run, String to) {
        RunRecord r = runs.get(run);
        if(r == null || r.finished())
            return Values.of("ok", false, "code", "no_run", "text", "no run " + run + " is running");
        EngineRef target = engineByName(to);
        if(target == null)
            return Values.of("ok", false, "code", "no_engine", "text", "there is no engine " + to);
        if(target.id.equals(r.engine))
            return Values.of("ok", false, "code", "there", "text", "run " + run + " is on " + target.name + " already");
        if(!target.ready())
            return Values.of("ok", false, "code", "not_ready", "text", "engine " + target.name + " is not ready");
        if(Values.s(r.jobDef(), "on_engine_loss", "resume").equalsIgnoreCase("fail"))
            return Values.of("ok", false, "code", "no_resume", "text", "run " + run + " cannot move: its job " + r.job + " says a run that leaves its engine fails (on engine loss: fail)");
        // The run's engine choice points at the target while the move is asked, and is put back when it fails.
        Object before = r.request.get("engine");
        // With the target in the request, pick() chooses it when the run is placed again after
        // leaving its engine.
        r.request.put("engine", target.name);
        Map res = command(run, "move", "", "away", 15000);
        if(!Values.b(res, "ok")) {
            if(before == null)
                r.request.remove("engine");
            else
                r.request.put("engine", before);
            return res;
        }
        r.note("moves to engine " + target.name + " on the admin's word");
        return Values.of("ok", true, "text", "run " + run + " saves its place and moves to engine " + target.name);
    }

    /**
    * Takes over the open runs of the master before: they are written to the store, queued ones wait again, and assigned ones are lost when their engine does not come back in time.
    */
    public void importRuns(Collection<RunRecord> mirror) {
        ArrayList<RunRecord> taken = new ArrayList<>();
        for(RunRecord m : mirror) {
            if(m.finished() || runs.containsKey(m.id))
                continue;
            RunRecord r = new RunRecord(m.id, m.job, m.trigger, m.trigger_user, new LinkedHashMap<>(m.request));
            // The fields are copied under m's lock to get one consistent picture of the run.
            synchronized(m) {
                r.status = m.status;
                r.engine = m.engine;
                r.runner = m.runner;
                r.epoch = m.epoch;
                r.submitted = m.submitted;
                r.started = m.started;
                r.assigned_at = m.assigned_at;
                r.log = m.log;
                r.losses = m.losses;
                r.resumes = m.resumes;
                r.moves = m.moves;
                r.runner_kind = m.runner_kind;
                r.weight_mb = m.weight_mb;
            }
            r.note("taken over from the master before: this server became the cluster's master");
            try {
                writeRequest(r.id, r.request);
                store.append(Values.of("k", "open", "id", r.id, "job", r.job, "trigger", r.trigger, "trigger_user", r.trigger_user, "time", r.submitted));
            } catch(IOException ex) {
                log.log(0, ex);
            }
            runs.put(r.id, r);
            if(r.status.equals("queued"))
                synchronized(queue) {
                    queue.add(r);
                }
            else {
                EngineRef e = engines.get(r.engine);
                if(e != null)
                    e.runs.add(r.id);
                taken.add(r);
            }
        }
        log.log(0, "Job orchestrator: " + runs.size() + " runs taken over from the master before");
        wakePlacer();
        // An engine of the master before gets the lease and 30 s more to come back.
        long grace = 1000 * (secs("lease_seconds", 30) + 30);
        // With the defaults the grace is 30 + 30 = 60 s.
        daemon("job-orch-taken-over", () -> {
                sleep(grace);
                for(RunRecord r : taken) {
                    if(r.finished())
                        continue;
                    EngineRef e = engines.get(r.engine);
                    // After the grace, an assigned run is lost when its engine is unknown, has no
                    // link, or no longer lists it.
                    if(e == null || e.conn == null || !e.runs.contains(r.id))
                        lost(r, "its engine did not come to the new master of the cluster", false);
                }
            });
    }

    volatile Thread restarting = null;

    /**
    * Drains and restarts the given engines one at a time; the next one is asked only after the one before is back. An engine that does not come back within 180 s alerts and stops the rolling there. A second call while one runs says so.
    */
    public synchronized Map restartEngines(List<EngineRef> list) {
        if(restarting != null && restarting.isAlive())
            return Values.of("ok", false, "code", "busy", "text", "engines are being started again already");
        if(list.isEmpty())
            return Values.of("ok", false, "code", "none", "text", "no engine is connected");
        long drain = secs("job_engine_update_drain_seconds", 300);
        Thread t = new Thread(() -> {
                for(EngineRef e : list) {
                    if(stopping)
                        return;
                    // The hello's start count tells a fresh start apart from the old link.
                    long started = Values.n(e.hello, "start", 0);
                    String build = Values.s(e.hello, "build");
                    log.log(0, "Job orchestrator: engine " + e.name + " is drained and started again");
                    e.happened("restart asked", Values.of("drain_seconds", drain));
                    engineCommand(e.id, "drain", "" + drain, 15000);
                    // The drain's deadline plus a minute.
                    long until = System.currentTimeMillis() + 1000 * (drain + 60);
                    while(!e.runs.isEmpty() && System.currentTimeMillis() < until && !stopping)
                        sleep(500);
                    sendEngineCommand(e, "restart", "", 15000);
                    until = System.currentTimeMillis() + 180000;
                    // The engine gets up to 180 s to send a hello with a higher start count.
                    while((e.conn == null || !e.welcomed || Values.n(e.hello, "start", 0) <= started) && System.currentTimeMillis() < until && !stopping)
                        sleep(500);
                    if(e.conn == null || !e.welcomed || Values.n(e.hello, "start", 0) <= started) {
                        host.alert("job_engine_restart_failed", "Job engine " + e.name + " did not come back within 180 s after it was asked to start again; the engines after it were not started again", Values.of("engine", e.id));
                        return;
                    }
                    engineCommand(e.id, "undrain", "", 15000);
                    e.happened("started again", Values.of("build_before", build, "build", Values.s(e.hello, "build")));
                    log.log(0, "Job orchestrator: engine " + e.name + " is back (" + build + " to " + Values.s(e.hello, "build") + ") and takes runs again");
                }
            }, "job-orch-restart");
        t.setDaemon(true);
        restarting = t;
        t.start();
        return Values.of("ok", true, "text", list.size() == 1
                ? "engine " + list.get(0).name + " is drained and started again"
                : list.size() + " engines are drained and started again, one at a time");
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch(InterruptedException e) {
            // woken early
        }
    }

    /**
    * The certificate fingerprint of the remote listener; empty when it is not open.
    */
    public String remotePin() {
        return remote == null ? "" : remote_pin;
    }

    public void removeEngine(String id) {
        EngineRef e = engines.remove(id);
        if(e != null) {
            Connection c = e.conn;
            if(c != null)
                c.close("the engine was revoked");
            if(e.calls != null)
                e.calls.stop();
            saveEngines();
        }
    }

    void wire(EngineRef e, long gen, long last) {
        e.events = new EventIn(gen, last, new EventIn.Sink() {

                @Override
                public void event(long n, Map ev) throws Exception {
                    applyEvent(e, ev);
                }

                @Override
                public void reset(long g) throws Exception {
                    log.log(1, "Engine " + e.name + " started a new journal; its runs send their state again.");
                }

                @Override
                public void confirm(Runnable ack) {
                    ends.add(ack);
                }
            });
        e.calls = new CallServer(c -> serve(e, c), 16, log);
        /**
        * Files an engine sends for its runs.
        */
        e.bulk_in = new BulkIn(new BulkIn.Sink() {

                /**
                * Where a file lands: a state file gets a temporary name until it is complete.
                */
                @Override
                public File target(long id, String kind, String run) throws IOException {
                    RunRecord r = runs.get(run);
                    // Files for a run that is not on this engine are refused.
                    if(r == null || !r.engine.equals(e.id)) {
                        log.log(1, "Engine " + e.name + " sent a file (" + kind + ") for run " + run + ", which is not on it: refused.");
                        // A null target refuses the file.
                        return null;
                    }
                    File f = bulkTarget(kind, run);
                    // The transfer id in the .part name keeps two transfers of the same state file
                    // from writing into one file.
                    return kind.startsWith("state/") ? new File(f.getPath() + "." + id + ".part") : f;
                }

                @Override
                public void done(long id, String kind, String run, File f, boolean ok) {
                    String tail = "." + id + ".part";
                    if(kind.startsWith("state/") && f != null && f.getName().endsWith(tail)) {
                        File to = new File(f.getParentFile(), f.getName().substring(0, f.getName().length() - tail.length()));
                        Long newer = e.state_applied.get(to.getPath());
                        // A transfer is dropped when a later one (higher id) of the same file was
                        // already put in place. Example: after state 7 is applied, a late state 5
                        // is deleted.
                        if(newer != null && newer > id)
                            ok = false;
                        if(ok) {
                            try {
                                // The atomic move means a reader sees the old complete file or the
                                // new one, never half of one.
                                Files.move(f.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                                e.state_applied.put(to.getPath(), id);
                                f = to;
                            } catch(IOException ex) {
                                log.log(0, "Run " + run + ": its saved place " + to.getName() + " was not put in place: " + ex);
                                ok = false;
                            }
                        } else
                            f.delete();
                    }
                    // bulkDone gets null for a refused or failed file, and waitBulk's callers then
                    // see it as missing.
                    e.bulkDone(id, ok ? f : null);
                }
            }, log);
        if(e.bulk_out == null)
            e.bulk_out = new BulkOut(log);
    }

    /**
    * Where a file the engine sends lands: one area per run, or the job's folder for a history file.
    */
    File bulkTarget(String kind, String run) {
        // role is the part before the first '/'. name keeps only the last element, so
        // "log/x/../y.log" gives y.log.
        String role = kind.indexOf('/') > 0 ? kind.substring(0, kind.indexOf('/')) : kind;
        String name = kind.indexOf('/') > 0 ? new File(kind.substring(kind.indexOf('/') + 1)).getName() : role;
        if(name.equals("") || name.equals(".") || name.equals(".."))
            name = role;
        // The run id becomes part of a path: only letters, digits, '_' and '-' are kept.
        String safe_run = run.replaceAll("[^A-Za-z0-9_-]", "_");
        // State keeps its relative path under the run's area unless that path is empty, absolute
        // or contains "..". In those cases the file lands in the run's area by name alone.
        if(role.equals("state")) {
            String rel = kind.substring("state/".length()).replace('\\', '/');
            if(!rel.equals("") && !rel.startsWith("/") && !rel.contains(".."))
                return new File(home, "remote_runs/" + safe_run + "/state/" + rel);
        }
        if(role.equals("history")) {
            RunRecord r = runs.get(run);
            String job = r == null ? "" : r.job;
            String jobs = conf.getProperty("jobs_location", "");
            /**
            * A history file goes to the job's folder only when its name is the run id, '_' and a 12-digit stamp with .XML.
            */
            boolean history_name = name.startsWith(run + "_") && name.substring(run.length() + 1).matches("[0-9]{12}\\.XML");
            // The job's folder is used only for a known job without "..", and only when
            // jobs_location is set.
            if(history_name && !job.equals("") && !job.contains("..") && !jobs.equals(""))
                return new File(jobs + (jobs.endsWith("/") ? "" : "/") + "jobs/" + job + "/" + name);
        }
        return new File(home, "remote_runs/" + safe_run + "/" + name);
    }

    /**
    * Finishes a run that ended with files to send: waits for them, then finishes it with their local paths.
    */
    void finishAfterFiles(EngineRef e, RunRecord r, Map ev) {
        LinkedHashMap end = new LinkedHashMap<>(ev);
        Map bulk = Values.map(ev, "bulk");
        // The wait has its own thread, so file transfers do not hold up the engine's event stream.
        daemon("job-orch-files-" + r.id, () -> {
                // One deadline covers all the files together (120 s by default), not each file.
                long until = System.currentTimeMillis() + 1000 * secs("remote_files_seconds", 120);
                String missing = "";
                for(Object k : bulk.keySet()) {
                    String field = String.valueOf(k);
                    File f = null;
                    try {
                        f = e.waitBulk(Values.n(bulk, field, -1), until);
                    } catch(InterruptedException ex) {
                        // interrupted
                    }
                    if(f != null)
                        end.put(field, f.getPath());
                    else {
                        // A file that did not come leaves its field empty, and the run finishes
                        // anyway.
                        end.put(field, "");
                        missing += " " + field;
                    }
                }
                if(!missing.equals(""))
                    r.note("these files of the run did not come from engine " + e.name + ":" + missing);
                // The history names the local copy of the log.
                if(!Values.s(end, "history").equals("") && !Values.s(end, "log").equals(""))
                    try {
                        Object h = JobFilesHandler.readXMLObject(Values.s(end, "history"));
                        if(h instanceof Properties) {
                            ((Properties) h).put("log_file", Values.s(end, "log"));
                            JobFilesHandler.writeXMLObject(Values.s(end, "history"), h, "tracker");
                        }
                    } catch(Exception ex) {
                        log.log(1, "Run " + r.id + ": its history does not name the log copy: " + ex);
                    }
                // This finish takes the path that appends the close at once, not the link's
                // batched one.
                finish(r, end);
            });
    }

    /**
    * A run its engine let go with its place saved: waits for the state files, then lets the run go on elsewhere.
    */
    void lostAfterState(EngineRef e, RunRecord r, Map streams, String why) {
        daemon("job-orch-state-" + r.id, () -> {
                long until = System.currentTimeMillis() + 1000 * secs("remote_files_seconds", 120);
                int got = 0;
                // Every stream shares the one deadline; got counts the files that arrived.
                for(Object k : streams.keySet())
                    try {
                        if(e.waitBulk(Values.n(streams, String.valueOf(k), -1), until) != null)
                            got++;
                    } catch(InterruptedException ex) {
                        // interrupted
                    }
                if(got < streams.size()) {
                    // A partial state is not used: the run starts again.
                    deleteTree(remoteState(r));
                    r.note("its saved place did not come whole from engine " + e.name + " (" + got + " of " + streams.size() + " files): it starts again");
                } else
                    r.note("its saved place came from engine " + e.name + " (" + got + " files)");
                lost(r, "its engine let it go with its place saved: " + why, false, true);
            });
    }

    /**
    * Where a run's saved place from an engine lands.
    */
    File remoteState(RunRecord r) {
        return new File(home, "remote_runs/" + r.id.replaceAll("[^A-Za-z0-9_-]", "_") + "/state");
    }

    static void deleteTree(File f) {
        // Depth first, so a folder is emptied before it is deleted. listFiles is null for a plain
        // file.
        File[] list = f.listFiles();
        if(list != null)
            for(File x : list)
                deleteTree(x);
        f.delete();
    }

    /**
    * Gives a resumed run its saved place: sent as files to an engine over TLS, or copied next to the local job files.
    */
    void stateTo(EngineRef e, RunRecord r, LinkedHashMap a) {
        File dir = remoteState(r);
        ArrayList<File> files = new ArrayList<>();
        ArrayDeque<File> todo = new ArrayDeque<>();
        // A saved place comes from one of two sources: what an engine sent
        // (remote_runs/<run>/state), or else the local in-progress XML and its .items folder.
        if(!dir.isDirectory()) {
            // No saved place from an engine: an engine over TLS gets the local one, when there is one.
            File xml = inprogress(r);
            if(e.over_tls && e.bulk_out != null && xml.exists()) {
                File base = xml.getParentFile();
                LinkedHashMap sb = new LinkedHashMap<>();
                sb.put(xml.getName(), e.bulk_out.send("state/" + xml.getName(), r.id, xml, true));
                File idir = new File(base, r.id + ".items");
                if(idir.isDirectory())
                    todo.add(idir);
                while(!todo.isEmpty()) {
                    File[] list = todo.poll().listFiles();
                    if(list != null)
                        for(File f : list) {
                            if(f.isDirectory())
                                todo.add(f);
                            else if(!f.getName().endsWith(".tmp")) {
                                // .tmp files are skipped. Paths are relative to the job's
                                // inprogress folder so the engine rebuilds the same layout.
                                String rel = base.toPath().relativize(f.toPath()).toString().replace('\\', '/');
                                sb.put(rel, e.bulk_out.send("state/" + rel, r.id, f, true));
                            }
                        }
                }
                a.put("state_bulk", sb);
                a.put("restore", true);
                r.note("its saved place goes to engine " + e.name + " (" + sb.size() + " files)");
            }
            // An engine not over TLS gets no files here, only the restore flag already in the
            // assign.
            return;
        }
        todo.add(dir);
        while(!todo.isEmpty()) {
            File[] list = todo.poll().listFiles();
            if(list != null)
                for(File f : list) {
                    if(f.isDirectory())
                        todo.add(f);
                    else if(!f.getName().endsWith(".part"))
                        files.add(f);
                }
        }
        if(e.over_tls && e.bulk_out != null) {
            LinkedHashMap sb = new LinkedHashMap<>();
            for(File f : files)
                sb.put(dir.toPath().relativize(f.toPath()).toString().replace('\\', '/'), e.bulk_out.send("state/" + dir.toPath().relativize(f.toPath()).toString().replace('\\', '/'), r.id, f, true));
            a.put("state_bulk", sb);
            a.put("restore", true);
            return;
        }
        // An engine not over TLS gets the saved place copied into the job's inprogress folder, and
        // the copy from the engine is deleted. A failed copy is logged and the other files still
        // go.
        File inprogress = inprogress(r).getParentFile();
        for(File f : files) {
            File to = new File(inprogress, dir.toPath().relativize(f.toPath()).toString());
            to.getParentFile().mkdirs();
            try {
                Files.copy(f.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch(IOException ex) {
                log.log(0, "Run " + r.id + ": its saved place " + f.getName() + " was not put back: " + ex);
            }
        }
        a.put("restore", true);
        deleteTree(dir);
    }

    // ---------------- engine messages

    /**
    * A call from an engine's runner, served by the host; the run's authority goes with it only when the run is on that engine.
    */
    Object serve(EngineRef e, Map call) throws Exception {
        String service = Values.s(call, "s");
        String method = Values.s(call, "m");
        String run = Values.s(call, "run");
        RunRecord r = run.equals("") ? null : runs.get(run);
        // A call counts as the run's only when the run is on the calling engine. Any other call is
        // served without the run's authority.
        boolean known = r != null && r.engine.equals(e.id);
        // An agent's engine calls only for its own runs, or host.check.
        if(!known && isAgent(e) && !(service + "." + method).equals("host.check"))
            throw new CallException("denied", "an agent's engine calls " + service + "." + method + " only for a run of its own");
        Map authority = known ? Values.map(r.request, "authority") : null;
        // An empty authority or profile rule counts as none.
        if(authority != null && authority.isEmpty())
            authority = null;
        Map profile_rule = known ? Values.map(r.request, "profile_rule") : null;
        if(profile_rule != null && profile_rule.isEmpty())
            profile_rule = null;
        Object args = call.get("a");
        return host.service(run, known, authority, profile_rule, service, method, args instanceof Map ? (Map) args : new LinkedHashMap<>());
    }

    // ---------------- recovery

    /**
    * Replays the store: the last record of each run wins; assigned runs wait for their engine, the others are queued again.
    */
    void recover() throws IOException {
        // days defaults to 7, and 7 × 86400000 = 604800000 ms.
        int days = (int) secs("days", 7);
        store.purge(days);
        // Saved places older than the kept days go.
        File[] old_runs = new File(home, "remote_runs").listFiles();
        for(int x = 0; old_runs != null && x < old_runs.length; x++)
            if(System.currentTimeMillis() - old_runs[x].lastModified() >= days * 86400000L) {
                File[] in = old_runs[x].listFiles();
                for(int y = 0; in != null && y < in.length; y++)
                    deleteTree(in[y]);
                old_runs[x].delete();
            }
        LinkedHashMap<String, Map> last = new LinkedHashMap<>();
        for(Map rec : store.read(days)) {
            String id = Values.s(rec, "id");
            String k = Values.s(rec, "k");
            // A close drops the run from the ones to restore and remembers it as ended. Records
            // for the id after a close bring it back.
            if(k.equals("close")) {
                last.remove(id);
                remember(rec);
            } else
                last.put(id, rec);
        }
        for(Map rec : last.values()) {
            String id = Values.s(rec, "id");
            Map req = readRequest(id);
            // A run without its request file cannot run again. It is closed as an error in the
            // store too, so the next recovery does not meet it.
            if(req == null) {
                Map closed = new LinkedHashMap<>(rec);
                closed.put("k", "close");
                closed.put("status", "error");
                closed.put("last_error", "the orchestrator lost what this run was asked to do");
                store.append(closed);
                remember(closed);
                continue;
            }
            RunRecord r = new RunRecord(id, Values.s(rec, "job"), Values.s(rec, "trigger"), Values.s(rec, "trigger_user"), req);
            // epoch, losses and resumes come from the last record, so stale-event checks and the
            // resume limits carry on across restarts.
            r.epoch = Values.n(rec, "epoch", 0);
            r.losses = (int) Values.n(rec, "losses", 0);
            r.resumes = (int) Values.n(rec, "resumes", 0);
            runs.put(id, r);
            // Only an assign record puts the run back on an engine; open and lost records queue
            // it.
            if(Values.s(rec, "k").equals("assign")) {
                r.status = "assigned";
                r.engine = Values.s(rec, "engine");
                // The 10 s assign timeout counts from this start, and it applies only once the
                // engine is connected.
                r.assigned_at = System.currentTimeMillis();
                // Held until its engine reports.
                EngineRef e = engines.get(r.engine);
                if(e != null)
                    e.runs.add(id);
            } else {
                r.status = "queued";
                r.wait_since = System.currentTimeMillis();
                r.wait_reason = "waiting since the orchestrator started";
                // A queued run restores when its in-progress file exists.
                r.restore = inprogress(r).exists();
                queue.add(r);
            }
        }
    }

    void remember(Map summary) {
        synchronized(recent) {
            recent.put(Values.s(summary, "id"), summary);
            int max = (int) secs("recent_max", 100000);
            Iterator<String> it = recent.keySet().iterator();
            // Insertion order means the oldest go first, and putting an id again keeps its old
            // place. recent_max defaults to 100000.
            while(recent.size() > max && it.hasNext()) {
                it.next();
                it.remove();
            }
        }
    }

    // ---------------- the forms of a run
    // queue/<id>.req: the run as it was asked; deleted when the run ends.

    File requestFile(String id) {
        return new File(queue_dir, id + ".req");
    }

    void writeRequest(String id, Map req) throws IOException {
        File tmp = new File(queue_dir, id + ".req.new");
        Files.write(tmp.toPath(), Values.encode(req));
        Files.move(tmp.toPath(), requestFile(id).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    Map readRequest(String id) {
        try {
            File f = requestFile(id);
            if(!f.exists())
                return null;
            Object v = Values.decode(Files.readAllBytes(f.toPath()));
            return v instanceof Map ? (Map) v : null;
        } catch(IOException e) {
            return null;
        }
    }

    // ---------------- submission (via the host)

    /**
    * A random run id of 20 letters and digits.
    */
    static String newRunId() {
        // Each of the 20 characters is drawn by SecureRandom from the 62 in ALNUM.
        StringBuilder sb = new StringBuilder(20);
        for(int x = 0; x < 20; x++)
            sb.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
        return sb.toString();
    }

    /**
    * Runs of one job one at a time.
    */
    static boolean single(String job, Map def) {
        // The _SINGLE suffix matches in any letter case.
        return job.toUpperCase().endsWith("_SINGLE") || Values.s(def, "single").equalsIgnoreCase("true");
    }

    /**
    * Accepts a run: records it and queues it. Refusals come before anything is kept.
    */
    @Override
    public RunRecord submit(Map req) throws Refused, IOException {
        if(stopping)
            throw new Refused("stopping", "the orchestrator is stopping");
        if(standing)
            throw new Refused("standby", "this job orchestrator is standing by: another one is active on its store");
        String job = Values.s(req, "job");
        Map def = req.get("job_def") instanceof Map ? (Map) req.get("job_def") : null;
        if(def == null)
            try {
                def = host.job(job);
            } catch(Exception e) {
                throw new Refused("no_job", "job " + job + " could not be read: " + e.getMessage());
            }
        if(def == null)
            throw new Refused("no_job", "there is no job " + job);
        // The run keeps the definition it was submitted with.
        LinkedHashMap request = new LinkedHashMap<>(req);
        LinkedHashMap d = new LinkedHashMap<>(def);
        if(Values.s(d, "scheduleName").equals(""))
            d.put("scheduleName", job);
        request.put("job_def", d);
        String id = Values.s(req, "run_id");
        if(id.equals(""))
            id = newRunId();
        // A run id becomes part of a path and a log name: nothing outside these can ever be one.
        if(!id.matches("[A-Za-z0-9_-]{1,64}"))
            throw new Refused("bad_run_id", "a run id is 1 to 64 letters, digits, '_' or '-'");
        RunRecord r;
        // The duplicate check, the single-job check, the waiting count and runs.put share the
        // queue lock. Two submits with one id, or for one single job, cannot both pass.
        synchronized(queue) {
            if(runs.containsKey(id))
                throw new Refused("running", "run " + id + " is already running");
            if(single(job, d) && jobBusy(job))
                throw new Refused("running", "job " + job + " is already running, and it runs one at a time");
            int waiting = 0;
            for(RunRecord q : queue)
                if(q.job.equals(job))
                    waiting++;
            // max_per_job defaults to 1000 waiting runs per job.
            if(waiting >= secs("max_per_job", 1000))
                throw new Refused("queue_full", waiting + " runs of job " + job + " wait already");
            r = new RunRecord(id, job, Values.s(req, "trigger", "manual"), Values.s(req, "trigger_user"), request);
            r.waited = Values.b(req, "wait");
            r.wait_since = System.currentTimeMillis();
            r.wait_reason = "waiting for an engine";
            runs.put(id, r);
        }
        // A long item list goes to a file instead of the request.
        try {
            // More than 1000 items move to queue/<id>.items, and the request keeps only
            // items_file.
            if(request.get("items") instanceof List && ((List) request.get("items")).size() > 1000) {
                File items = new File(queue_dir, id + ".items");
                ItemStream.writeFile(items, (List) request.remove("items"));
                request.put("items_file", items.getPath());
            }
            writeRequest(id, request);
            store.append(Values.of("k", "open", "id", id, "job", job, "trigger", r.trigger, "trigger_user", r.trigger_user, "time", r.submitted));
        } catch(IOException | RuntimeException e) {
            // The record is removed only if it is still this one.
            runs.remove(id, r);
            throw e;
        }
        synchronized(queue) {
            // Runs someone waits for go ahead of the others, in their own order.
            if(r.waited) {
                // Example: a queue of [W1, W2, N1] takes a waited W3 as [W1, W2, W3, N1].
                int at = 0;
                while(at < queue.size() && queue.get(at).waited)
                    at++;
                queue.add(at, r);
            } else
                queue.add(r);
        }
        wakePlacer();
        return r;
    }

    /**
    * Whether a run of {@code job} is open here.
    */
    @Override
    public boolean jobBusy(String job) {
        for(RunRecord r : runs.values())
            if(r.job.equals(job) && !r.finished())
                return true;
        return false;
    }

    // ---------------- placing

    void placeLoop() {
        while(!stopping) {
            synchronized(wake) {
                try {
                    // wake_pending keeps a wake that came during a pass. Without one, the placer
                    // still runs every 500 ms so the time limits are checked.
                    if(!wake_pending)
                        wake.wait(500);
                    wake_pending = false;
                } catch(InterruptedException e) {
                    return;
                }
            }
            try {
                place();
            } catch(Throwable e) {
                log.log(0, e);
            }
        }
    }

    /**
    * The assigns of one pass, held until the pass ends: written to the store, forced once, then sent.
    */
    ArrayList<Object[]> pass_sends = null;
    static final int PASS_SEND_MAX = 64;

    void place() {
        // pass_placed and pass_sends exist only for one pass. Outside a pass placed() counts
        // afresh.
        pass_placed = new HashMap<>();
        pass_sends = new ArrayList<>();
        try {
            placeAll();
        } finally {
            // This runs in finally, so assigns already written are still forced and sent, or
            // handed back, when placeAll throws halfway.
            sendAssigned();
            pass_placed = null;
            pass_sends = null;
        }
    }

    /**
    * Forces every held assign to disk at once, then sends them in order.
    */
    void sendAssigned() {
        // The batch is copied and the list cleared first. A mid-pass call and the call in
        // place()'s finally then never send the same assign twice.
        ArrayList<Object[]> sends = pass_sends;
        if(sends == null || sends.isEmpty())
            return;
        ArrayList<Object[]> batch = new ArrayList<>(sends);
        sends.clear();
        Exception forced = null;
        try {
            // The store writes of a pass are appended in order. Forcing up to the position of the
            // last one (element 4) therefore puts every assign of the batch on disk with one
            // force.
            store.force((Long) batch.get(batch.size() - 1)[4]);
        } catch(Exception ex) {
            forced = ex;
        }
        // A failed force fails every assign of the batch the way a failed send does: assignFailed
        // either fails the run or queues it again.
        for(Object[] x : batch) {
            RunRecord r = (RunRecord) x[0];
            EngineRef e = (EngineRef) x[1];
            Connection c = (Connection) x[2];
            try {
                // An assign not forced to disk is not sent.
                if(forced != null)
                    throw forced;
                // c is the link seen when the assign was built. When the engine had none, c is
                // null, the send throws, and assignFailed queues the run again.
                c.send(Msg.ASSIGN, (Map) x[3]);
            } catch(Exception ex) {
                assignFailed(r, e, c, ex);
            }
        }
    }

    void placeAll() {
        ArrayList<RunRecord> todo;
        synchronized(queue) {
            // The pass works on a copy. Runs leave the real queue under its lock, one at a time.
            todo = new ArrayList<>(queue);
        }
        long now = System.currentTimeMillis();
        for(RunRecord r : todo) {
            if(!r.status.equals("queued"))
                continue;
            // A run someone waits for fails when no engine takes it in time.
            if(r.waited && now - r.wait_since > 1000 * secs("start_limit_seconds", 60)) {
                synchronized(queue) {
                    queue.remove(r);
                }
                finish(r, Values.of("status", "error", "last_error", "no engine took the run within " + secs("start_limit_seconds", 60) + " s (" + r.wait_reason + ")"));
                continue;
            }
            EngineRef e = pick(r);
            if(e == null) {
                // A run no ready engine could ever hold fails now.
                if(!r.never.equals("")) {
                    synchronized(queue) {
                        queue.remove(r);
                    }
                    finish(r, Values.of("status", "error", "last_error", "the run cannot be placed: " + r.never));
                }
                continue;
            }
            assign(r, e);
            // A long pass does not hold every assign back until it is done.
            if(pass_sends != null && pass_sends.size() >= PASS_SEND_MAX)
                sendAssigned();
            /**
            * The assigned run is counted in the pass's books, so the next run does not fill the same engine.
            */
            Object[] kept = pass_placed == null ? null : pass_placed.get(e);
            // The run is counted only when this engine was already looked up in this pass and the
            // run really landed on it. Example: with 100 MB of shared room, placing a 40 MB run
            // makes p[0] 40, so a 70 MB run later in the same pass sees 110 MB and waits.
            if(kept != null && e.runs.contains(r.id)) {
                long[] p = (long[]) kept[1];
                if(r.runner_kind.equals("own"))
                    p[2] += r.heap_mb;
                else {
                    p[0] += r.weight_mb;
                    p[1]++;
                }
            }
        }
    }

    /**
    * The least loaded ready engine with room for the run; null when it must wait. Why it waits is saved on the run, and a run no ready engine could ever hold is marked to fail.
    */
    EngineRef pick(RunRecord r) {
        // The run's own engine choice wins over the job's engine_name. Either may be an engine id
        // or a name.
        String want = Values.s(r.request, "engine", Values.s(r.jobDef(), "engine_name")).trim();
        EngineRef best = null;
        // why ends up with the reason from the last engine passed over. It is saved on the run
        // only when nothing is picked.
        String why = engines.isEmpty() ? "no engine is set up" : "no engine is ready";
        if(!want.equals("")) {
            boolean named = false;
            for(EngineRef e : engines.values())
                named |= want.equals(e.id) || want.equals(e.name);
            why = named ? "engine " + want + " is not ready" : "there is no engine named " + want;
        }
        long now = System.currentTimeMillis();
        long weight = weightMb(r);
        int ready = 0;
        int never = 0;
        String never_why = "";
        String label = Values.s(r.request, "label", Values.s(r.jobDef(), "engine_label")).trim();
        boolean labelled = false;
        for(EngineRef e : engines.values()) {
            if(!want.equals("") && !want.equals(e.id) && !want.equals(e.name))
                continue;
            // Only engines with the run's labels.
            if(!label.equals("") && !e.hasLabels(label)) {
                if(!labelled)
                    why = "no engine has the label " + label;
                continue;
            }
            if(!label.equals("") && !labelled) {
                labelled = true;
                why = "no engine with the label " + label + " is ready";
            }
            // An exclusive engine takes only runs that name it or its labels.
            if(want.equals("") && label.equals("") && e.exclusive())
                continue;
            Map cap = e.capacity();
            String own = ownWhy(r, e, weight, cap);
            /**
            * A runner of its own bigger than the engine's whole budget can never start there.
            */
            if(cap.containsKey("budget_mb")) {
                // ready counts every engine with a budget that got this far, connected or not.
                // never counts those among them that could never hold the run's own runner.
                ready++;
                // heap_max is in bytes: 1073741824 >> 20 = 1024 MB.
                long shared = Values.n(cap, "heap_max", 0) >> 20;
                long heap = ownHeapMb(r, weight, cap);
                // Example: a 3072 MB budget with a 1024 MB shared heap leaves at most 2048 MB, so
                // an own runner of 4096 MB can never start there. When heap_max is 0,
                // shared_heaps_mb is used instead.
                long most = Values.n(cap, "budget_mb", 0) - (shared > 0 ? shared : Values.n(cap, "shared_heaps_mb", 0));
                if(own != null && heap > most) {
                    never++;
                    never_why = "it needs a runner of its own of " + heap + " MB (" + own + ") and engine " + e.name
                          + " has room for " + Math.max(0, most) + " MB at most (job_engine_memory_mb)";
                    why = never_why;
                    continue;
                }
            }
            if(!e.ready()) {
                if(e.conn == null && e.gone_at > 0)
                    why = "engine " + e.name + " is not answering";
                else if(e.draining)
                    why = "engine " + e.name + " is draining";
                continue;
            }
            // A no_room refusal keeps the engine out for 2.5 s; the engine's next health beat ends
            // that early.
            if(now < e.no_room_until) {
                why = "engine " + e.name + " had no room";
                continue;
            }
            String no = own != null ? noRoomOwn(e, cap, ownHeapMb(r, weight, cap)) : noRoomShared(e, cap, weight);
            if(no != null) {
                why = "waiting for room on engine " + e.name + ": " + no;
                continue;
            }
            // Least loaded: fewest runs.
            if(best == null || e.runs.size() < best.runs.size())
                best = e;
        }
        if(best == null) {
            r.wait_reason = why;
            // never_why is kept only when every budgeted engine that was looked at could never
            // hold the run. If any could, the run just waits. placeAll fails a run whose never is
            // set.
            r.never = ready > 0 && never == ready ? never_why : "";
            return null;
        }
        r.never = "";
        return best;
    }

    /**
    * A run's weight in MB: small, medium, large or a number from the job, at least what the job earned.
    */
    long weightMb(RunRecord r) {
        String w = Values.s(r.jobDef(), "engine_weight", "small").trim().toLowerCase();
        long mb;
        if(w.equals("medium"))
            mb = secs("job_engine_weight_medium_mb", 256);
        else if(w.equals("large"))
            mb = secs("job_engine_weight_large_mb", 1024);
        else if(w.matches("[0-9]+"))
            mb = Long.parseLong(w);
        else
            mb = secs("job_engine_weight_small_mb", 4);
        return Math.max(mb, earned.weightMb(r.job));
    }

    /**
    * Why this run gets a runner of its own on this engine; null when it fits the shared runner.
    */
    String ownWhy(RunRecord r, EngineRef e, long weight, Map cap) {
        Map def = r.jobDef();
        // A reason set when the run was lost comes first.
        if(!r.own_reason.equals(""))
            return r.own_reason;
        if(e.own_mode_until > System.currentTimeMillis() && r.resumes > 0)
            return "the engine's shared runner died 3 times in 10 minutes";
        long room = (Values.n(cap, "heap_max", 0) >> 20) / 2;
        if(room > 0 && weight > room)
            return "its weight (" + weight + " MB) is more than the shared runner's room (" + room + " MB)";
        String pin = Values.s(def, "engine_runner", "auto").trim().toLowerCase();
        if(pin.equals("own"))
            return "the job says so";
        if(pin.equals("shared"))
            return null;
        if(hasJavaTask(def))
            return "it has a customer's Java task";
        return earned.ownReason(r.job);
    }

    /**
    * Whether the job has a Java task whose class is not a Raspberry one.
    */
    static boolean hasJavaTask(Map def) {
        List tasks = Values.list(def, "tasks");
        for(Object o : tasks) {
            if(!(o instanceof Map))
                continue;
            Map t = (Map) o;
            if(!Values.s(t, "type").equalsIgnoreCase("Java") || Values.s(t, "full_class").indexOf("Raspberry") >= 0)
                continue;
            return true;
        }
        return false;
    }

    /**
    * The heap of a run's own runner in MB: what the job asks, else the engine's, at least twice the weight.
    */
    long ownHeapMb(RunRecord r, long weight, Map cap) {
        long h = Values.n(r.jobDef(), "engine_heap_mb", 0);
        if(h <= 0)
            h = Values.n(cap, "own_heap_mb", secs("job_engine_own_heap_mb", 1024));
        return Math.max(h, weight * 2);
    }

    /**
    * An engine's counts for the current pass, counted once per shared runner; outside a pass they are counted fresh.
    */
    long[] placed(EngineRef e, String shared_runner) {
        // The pass keeps one entry per engine, tied to the shared runner it was counted for. When
        // the capacity names another shared runner, the counts are redone and replace the entry.
        HashMap<EngineRef, Object[]> pass = pass_placed;
        if(pass != null) {
            Object[] kept = pass.get(e);
            if(kept != null && shared_runner.equals(kept[0]))
                return (long[]) kept[1];
            long[] a = count(e, shared_runner);
            pass.put(e, new Object[] {shared_runner, a});
            return a;
        }
        return count(e, shared_runner);
    }

    /**
    * The engine's open runs: shared-runner MB, shared-runner runs and own-runner MB.
    */
    long[] count(EngineRef e, String shared_runner) {
        long[] a = new long[3];
        for(String id : e.runs) {
            RunRecord x = runs.get(id);
            // Runs that ended, or are no longer known, count for nothing.
            if(x == null || x.finished())
                continue;
            // A run in its own runner counts only by its heap, whichever runner it is in.
            if(x.runner_kind.equals("own")) {
                a[2] += x.heap_mb;
                continue;
            }
            // Runs in another shared runner do not count against this one.
            if(!x.runner.equals("") && !x.runner.equals(shared_runner))
                continue;
            // A run with no runner yet (assigned, not started) counts against the current shared
            // runner.
            a[0] += x.weight_mb;
            a[1]++;
        }
        return a;
    }

    /**
    * Why the shared runner has no room for the run; null when it has.
    */
    String noRoomShared(EngineRef e, Map cap, long weight) {
        if(!Values.s(cap, "level", "green").equals("green"))
            return "its shared runner's memory is " + Values.s(cap, "level");
        long[] p = placed(e, Values.s(cap, "shared_runner"));
        long max = Values.n(cap, "max_runs", 200);
        long room = Values.n(cap, "shared_room_mb", 0);
        if(p[1] >= max)
            return p[1] + " runs in its shared runner, its limit";
        if(cap.containsKey("shared_room_mb") && p[0] + weight > room)
            return "its shared runner's room is " + room + " MB and " + p[0] + " MB of it is taken";
        return null;
    }

    /**
    * Why there is no room on the engine for a runner of its own; null when there is.
    */
    String noRoomOwn(EngineRef e, Map cap, long heap) {
        if(!cap.containsKey("budget_mb"))
            return null;
        long budget = Values.n(cap, "budget_mb", 0);
        long used = Values.n(cap, "shared_heaps_mb", 0) + placed(e, Values.s(cap, "shared_runner"))[2];
        if(used + heap > budget)
            return "a runner of its own needs " + heap + " MB and " + used + " MB of the engine's " + budget + " MB are in use";
        return null;
    }

    void assign(RunRecord r, EngineRef e) {
        synchronized(queue) {
            // The run is taken only while it is still queued. A cancel or finish that removed it
            // in the meantime makes this a no-op.
            if(!queue.remove(r))
                return;
        }
        Map req = r.request;
        Map cap = e.capacity();
        long weight = weightMb(r);
        String own = ownWhy(r, e, weight, cap);
        // Each assign gets a new epoch. Events, refusals and losses that carry an older epoch are
        // then ignored as stale.
        r.epoch++;
        r.engine = e.id;
        r.runner = "";
        r.status = "assigned";
        r.assigned_at = System.currentTimeMillis();
        r.runner_kind = own == null ? "shared" : "own";
        r.weight_mb = weight;
        r.heap_mb = own == null ? 0 : ownHeapMb(r, weight, cap);
        if(own != null)
            r.note("a runner of its own, " + r.heap_mb + " MB: " + own);
        e.runs.add(r.id);
        LinkedHashMap a = Values.of("run", r.id, "epoch", r.epoch,
              "job", r.job, "job_def", req.get("job_def"),
              "trigger", Values.of("kind", r.trigger, "user", r.trigger_user),
              "values", req.get("values"), "authority", req.get("authority"),
              "profile_rule", req.get("profile_rule"), "user_info", req.get("user_info"), "user", req.get("user"),
              "want_items", Values.b(req, "want_items"), "return_tracker", Values.b(req, "return_tracker"),
              "restore", r.restore, "job_log_name", req.get("job_log_name"));
        if(req.get("items") instanceof List)
            a.put("items", req.get("items"));
        if(!Values.s(req, "items_file").equals(""))
            a.put("items_file", Values.s(req, "items_file"));
        // An engine over TLS gets the items file as bytes instead of a path.
        if(e.over_tls && a.containsKey("items_file") && e.bulk_out != null) {
            File items = new File((String) a.remove("items_file"));
            a.put("items_bulk", e.bulk_out.send("items", r.id, items, true));
        }
        // A resumed run gets its saved place.
        if(r.restore)
            stateTo(e, r, a);
        a.put("runner", r.runner_kind);
        a.put("engine_name", e.name);
        a.put("weight_mb", weight);
        if(r.heap_mb > 0)
            a.put("heap_mb", r.heap_mb);
        Connection c = e.conn;
        /**
        * The assign is recorded in the store before it is sent.
        */
        LinkedHashMap rec = Values.of("k", "assign", "id", r.id, "job", r.job, "trigger", r.trigger, "trigger_user", r.trigger_user, "engine", e.id, "epoch", r.epoch, "losses", (long) r.losses);
        try {
            // Mid-pass the record is written now and sent after one force for the pass.
            if(pass_sends != null) {
                // The Long is what store.write returned, and sendAssigned forces up to it. The
                // send waits for that force.
                pass_sends.add(new Object[] {r, e, c, a, Long.valueOf(store.write(rec))});
                return;
            }
            store.append(rec);
            c.send(Msg.ASSIGN, a);
        } catch(Exception ex) {
            assignFailed(r, e, c, ex);
        }
    }

    /**
    * An assign that could not be written or sent: the run fails while its engine is still connected, else it waits again.
    */
    void assignFailed(RunRecord r, EngineRef e, Connection c, Exception ex) {
        // With the link still open, the failure is not about reaching the engine, so the run fails
        // instead of looping. Without a link, it waits again at the back.
        if(c != null && c.isOpen()) {
            log.log(0, "Run " + r.id + " of job " + r.job + " cannot be sent to an engine: " + ex.getMessage());
            e.runs.remove(r.id);
            finish(r, Values.of("status", "error", "error", "the run cannot be sent to an engine: " + ex.getMessage()));
        } else
            requeue(r, "engine " + e.name + " could not be reached: " + ex.getMessage(), false);
    }

    void requeue(RunRecord r, String why, boolean front) {
        EngineRef e = engines.get(r.engine);
        if(e != null)
            e.runs.remove(r.id);
        r.engine = "";
        r.runner = "";
        r.status = "queued";
        r.wait_reason = why;
        r.wait_since = System.currentTimeMillis();
        synchronized(queue) {
            // A run is never listed twice. front puts lost or refused runs ahead of everything,
            // waited runs included.
            if(!queue.contains(r)) {
                if(front)
                    queue.add(0, r);
                else
                    queue.add(r);
            }
        }
        wakePlacer();
    }

    // ---------------- enrolment

    volatile Transport.Listener remote = null;
    volatile String remote_pin = "";
    /**
    * Open enrolment codes by id: secret, expiry, engine name, labels and the pin the code carries.
    */
    final ConcurrentHashMap<String, Object[]> enrol_codes = new ConcurrentHashMap<>();

    /**
    * Opens the TLS listener for engines on other machines.
    */
    public synchronized String listenRemote(SSLContext ctx, X509Certificate cert, String bind, int port) throws IOException {
        if(remote != null)
            remote.close();
        remote = Tls.listen(ctx, bind, port);
        remote_pin = Tls.fingerprint(cert);
        Transport.Listener l = remote;
        daemon("job-orch-remote", () -> acceptLoop(l));
        log.log(0, "Job orchestrator: engines on other machines may connect at " + l.address() + " (certificate key " + remote_pin.substring(0, 16) + "...)");
        return l.address();
    }

    @Override
    public String remoteAddress() {
        Transport.Listener l = remote;
        return l == null ? "" : l.address();
    }

    /**
    * The certificate fingerprint used for enrolment codes when there is no remote listener.
    */
    public volatile String web_pin = "";

    /**
    * Makes a one-use enrolment code, valid 30 minutes, for an engine of the given name and labels.
    */
    @Override
    public String enrolCode(String name, String labels) {
        if(remote == null && web_pin.equals(""))
            throw new IllegalStateException("engines on other machines are switched off (no listener)");
        String remote_pin = remote != null ? this.remote_pin : web_pin;
        byte[] pin = new byte[32];
        for(int x = 0; x < 32; x++)
            pin[x] = (byte) Integer.parseInt(remote_pin.substring(x * 2, x * 2 + 2), 16);
        EnrolCode c = EnrolCode.make(pin);
        // The entry is keyed by the code's id and holds the secret, an expiry of 30 × 60000 =
        // 1800000 ms from now, the name and the labels.
        enrol_codes.put(EnrolClient.codeId(c.secret()), new Object[] {c.secret(), System.currentTimeMillis() + 30 * 60000, name == null ? "" : name, labels == null ? "" : labels, remote_pin});
        log.log(0, "Job orchestrator: an enrolment code was made for engine " + name + " (valid 30 minutes, one use)");
        return c.text();
    }

    /**
    * Whether engines on other machines are expected: a remote engine exists or an enrolment code is still valid.
    */
    @Override
    public boolean expectsLinks() {
        for(EngineRef e : engines.values())
            if(!e.local)
                return true;
        long now = System.currentTimeMillis();
        for(Object[] c : enrol_codes.values())
            if(now <= (Long) c[1])
                return true;
        return false;
    }

    /**
    * The key of a valid enrolment code (only on the remote listener).
    */
    byte[] enrolSecret(String id, boolean on_remote) {
        // Only the remote listener takes enrolments, and an expired code gives no key.
        if(!on_remote)
            return null;
        Object[] c = enrol_codes.get(id);
        if(c == null || System.currentTimeMillis() > (Long) c[1])
            return null;
        return EnrolClient.codeKey((byte[]) c[0]);
    }

    /**
    * A new engine connected with an enrolment code: it is added and sent its sealed identity.
    */
    void enrol(Connection c) {
        // The code is removed on first use, so a second connection with the same code is closed.
        Object[] code = enrol_codes.remove(c.peer_id);
        if(code == null) {
            c.close("the code was used already");
            return;
        }
        Identity id = Identity.create("e");
        // Without a name, the engine is named by its id.
        String name = ((String) code[2]).equals("") ? id.id : (String) code[2];
        EngineRef e = new EngineRef(id.id, name, id.key);
        e.local = false;
        // The labels come from the code, not from the engine.
        e.labels = (String) code[3];
        wire(e, 0, 0);
        engines.put(e.id, e);
        engines_dirty = true;
        saveEngines();
        try {
            c.sendNow(Msg.ENROLLED, Values.of("id", id.id,
                  "key_sealed", EnrolClient.seal((byte[]) code[0], id.key, id.id, (String) code[4], orch_id),
                  "pin", (String) code[4], "name", name, "labels", e.labels, "orch", orch_id));
        } catch(IOException ex) {
            log.log(0, "Job orchestrator: engine " + name + " enrolled, but its answer could not be sent: " + ex);
        }
        e.happened("enrolled", Values.of("name", name, "labels", e.labels));
        log.log(0, "Job orchestrator: engine " + name + " (" + e.id + ") enrolled from " + c.peerAddress());
        host.alert("job_engine_enrolled", "Job engine " + name + " was enrolled from " + c.peerAddress(), Values.of("engine", e.id));
        // Closed after 2 s, off this thread, so the answer reaches the engine.
        Thread t = new Thread(() -> {
                try {
                    Thread.sleep(2000);
                } catch(InterruptedException e2) {
                    // closes now
                }
                c.close("enrolled");
            }, "job-orch-enrolled");
        t.setDaemon(true);
        t.start();
    }

    /**
    * Lets go of the open runs of a disconnected engine.
    */
    public Map releaseEngine(String engine) {
        EngineRef e = engineByName(engine);
        if(e == null)
            return Values.of("ok", false, "code", "no_engine", "text", "no engine " + engine);
        if(e.conn != null)
            return Values.of("ok", false, "code", "online", "text", "engine " + e.name + " is connected; drain it instead");
        int n = 0;
        for(String id : new ArrayList<>(e.runs)) {
            RunRecord r = runs.get(id);
            if(r != null && !r.finished()) {
                lost(r, "engine " + e.name + " was released by the admin", false);
                n++;
            }
        }
        e.happened("released", Values.of("runs", (long) n));
        return Values.of("ok", true, "text", n + " runs of engine " + e.name + " were released");
    }

    /**
    * Removes an engine that is not local: its connection is closed and its runs are let go.
    */
    public Map revokeEngine(String engine) {
        EngineRef e = engineByName(engine);
        if(e == null)
            return Values.of("ok", false, "code", "no_engine", "text", "no engine " + engine);
        if(e.local)
            return Values.of("ok", false, "code", "local", "text", "the local engine is not revoked");
        Connection c = e.conn;
        if(c != null)
            c.close("revoked");
        releaseEngineRuns(e);
        engines.remove(e.id);
        engines_dirty = true;
        saveEngines();
        return Values.of("ok", true, "text", "engine " + e.name + " was revoked");
    }

    /**
    * Lets go of a revoked engine's open runs.
    */
    void releaseEngineRuns(EngineRef e) {
        for(String id : new ArrayList<>(e.runs)) {
            RunRecord r = runs.get(id);
            if(r != null && !r.finished())
                lost(r, "engine " + e.name + " was revoked", false);
        }
    }

    EngineRef engineByName(String engine) {
        EngineRef e = engines.get(engine);
        if(e != null)
            return e;
        for(EngineRef x : engines.values())
            if(x.name.equals(engine))
                return x;
        return null;
    }

    // ---------------- links

    void acceptLoop(Transport.Listener l) {
        while(!stopping) {
            Transport t;
            try {
                t = l.accept();
            } catch(IOException e) {
                if(!stopping)
                    log.log(0, "Job orchestrator: accept failed: " + e);
                return;
            }
            if(stopping) {
                t.close();
                return;
            }
            // The handshake runs on its own thread so a slow peer does not stall the listener.
            Transport accepted = t;
            // The connection counts as remote only when it arrived on the current remote listener.
            daemon("job-orch-handshake", () -> handshake(accepted, l == remote));
        }
    }

    /**
    * A connection the host accepted for the orchestrator; it counts as remote.
    */
    public void acceptTransport(Transport t) {
        handshake(t, true);
    }

    /**
    * Authenticates a connection: an enrolment, a host link or an engine.
    */
    void handshake(Transport t, boolean on_remote) {
        try {
            // The lookup gives the key for each kind of peer id: an enrolment code's, a host
            // link's or an engine's. Anything unknown gets null.
            Connection c = Connection.accept(t, orch_id, id -> {
                    if(id.startsWith("enrol:"))
                        return enrolSecret(id, on_remote);
                    if(host instanceof HostLink && ((HostLink) host).isHost(id))
                        return ((HostLink) host).key(id);
                    EngineRef e1 = engines.get(id);
                    return e1 == null ? null : e1.key;
                }, log);
            if(c.peer_id.startsWith("enrol:")) {
                enrol(c);
                return;
            }
            if(host instanceof HostLink && ((HostLink) host).isHost(c.peer_id)) {
                ((HostLink) host).accept(c);
                return;
            }
            EngineRef e = engines.get(c.peer_id);
            if(e == null) {
                c.close("unknown engine");
                return;
            }
            // A local engine is never taken on the remote listener.
            if(e.local && on_remote) {
                c.close("a local engine on the remote listener");
                return;
            }
            // over_tls follows the listener, so one engine may be over TLS on one link and not on
            // the next.
            e.over_tls = on_remote;
            c.start(handler(e));
        } catch(IOException e) {
            log.log(1, "Job orchestrator: a connection failed its handshake: " + e.getMessage());
            t.close();
        }
    }

    Connection.Handler handler(EngineRef e) {
        return new Connection.Handler() {

                @Override
                public void frame(Connection c, int type, Map body) throws Exception {
                    // Every frame, whatever its type, counts as hearing from the engine.
                    e.last_heard = System.currentTimeMillis();
                    fromEngine(e, c, type, body);
                }

                @Override
                public void closed(Connection c, String why) {
                    // A close of a link that was already replaced leaves the engine alone.
                    if(e.conn == c) {
                        e.conn = null;
                        e.welcomed = false;
                        e.state = "not answering";
                        e.gone_at = System.currentTimeMillis();
                        e.gone_why = why;
                        e.calls.detach(c);
                        e.bulk_out.detach(c);
                        e.happened("link closed", Values.of("why", why));
                        log.log(1, "Engine " + e.name + ": link closed: " + why);
                    }
                }
            };
    }

    void fromEngine(EngineRef e, Connection c, int type, Map body) throws Exception {
        switch(type) {
        case Msg.HELLO: // hello
            hello(e, c, body);
            break;
        case Msg.BEAT: // health
            // An engine refused for FIPS is not taken.
            if(!e.fips_refused.equals(""))
                break;
            e.beat = body;
            e.no_room_until = 0;
            c.sendQuiet(Msg.TICK, Values.of("t", Values.n(body, "t", 0)));
            wakePlacer();
            break;
        case Msg.ACCEPT: { // run started
            RunRecord r = runs.get(Values.s(body, "run"));
            // A run moves to running only when it is assigned, on this engine, and at this epoch.
            if(r != null && r.engine.equals(e.id) && r.epoch == Values.n(body, "epoch", -1) && r.status.equals("assigned")) {
                r.status = "running";
                r.runner = Values.s(body, "runner");
            }
            break;
        }
        case Msg.REFUSE: { // refused
            RunRecord r = runs.get(Values.s(body, "run"));
            if(r != null && r.engine.equals(e.id) && r.epoch == Values.n(body, "epoch", -1) && !r.finished()) {
                String text = Values.s(body, "text");
                r.note("refused by " + e.name + ": " + text);
                // no_room keeps the engine out of placing for 2500 ms.
                if(Values.s(body, "code").equals("no_room"))
                    e.no_room_until = System.currentTimeMillis() + 2500;
                // A run refused too often fails.
                if(++r.refusals > 60) {
                    e.runs.remove(r.id);
                    finish(r, Values.of("status", "error", "error", "refused " + r.refusals + " times; last: " + text));
                } else
                    requeue(r, "refused by " + e.name + ": " + text, true);
            }
            break;
        }
        case Msg.RESULT: { // command result
            CompletableFuture<Map> f = pending_commands.remove(Values.s(body, "id"));
            if(f != null)
                f.complete(body);
            break;
        }
        case Msg.ERROR: // error
            if("fips_restricted".equals(Values.s(body, "code"))) {
                String text = Values.s(body, "text");
                boolean again = !e.fips_refused.equals("");
                e.fips_refused = text;
                // Logged and alerted at most once a minute.
                if(again && System.currentTimeMillis() - e.fips_refused_logged <= 60000)
                    break;
                e.fips_refused_logged = System.currentTimeMillis();
                log.log(0, text);
                e.happened("refused", Values.of("why", text));
                host.alert("job_engine_refused", text, Values.of("engine", e.id));
            }
            break;
        case Msg.GRANT: // grant
            e.bulk_out.grant(body);
            break;
        case Msg.EVENTS: // event
            e.events.frame(c, body);
            settleLosses(e, false);
            break;
        case Msg.CALL: // call
            e.calls.call(body);
            break;
        case Msg.CALL_CANCEL: // call cancel
            e.calls.cancel(body);
            break;
        case Msg.NOTICES: // notices
            notices(e, body);
            break;
        case Msg.OPEN: // data open
            e.bulk_in.open(c, body);
            break;
        case Msg.DATA: // data block
            e.bulk_in.data(c, body);
            break;
        case Msg.CLOSE: // data close
            e.bulk_in.close(c, body);
            break;
        default:
            return;
        }
    }

    void hello(EngineRef e, Connection c, Map body) {
        // The engine's FIPS mode must fit, or it is refused.
        String where = c.peerAddress().replaceAll("^/", "").replaceAll(":[0-9]+$", "");
        String refused = FipsPeer.refusal(FipsPeer.on(body.get("fips")), "job engine " + e.name + " (" + where + ")", "orchestrator");
        if(refused != null) {
            // again means the engine was refused before. Its log line and alert come at most once
            // a minute, but the refusal and the bye go every time.
            boolean again = !e.fips_refused.equals("");
            e.fips_refused = refused;
            // The hello and an empty beat are kept even on refusal, so the views show what the
            // engine said.
            e.hello = body;
            e.beat = new LinkedHashMap<>();
            if(!again || System.currentTimeMillis() - e.fips_refused_logged > 60000) {
                e.fips_refused_logged = System.currentTimeMillis();
                log.log(0, "Engine " + e.name + " refused: " + refused);
                e.happened("refused", Values.of("why", refused));
                host.alert("job_engine_refused", "Job engine " + e.name + " refused: " + refused, Values.of("engine", e.id));
            }
            c.sendQuiet(Msg.ERROR, Values.of("code", "fips_restricted", "text", "The orchestrator refused job engine " + e.name + ": " + refused));
            c.bye(refused);
            return;
        }
        e.fips_refused = "";
        Connection old = e.conn;
        // The older link of the same engine is closed, so only the newest carries it.
        if(old != null && old != c)
            old.close("the engine connected again");
        e.hello = body;
        e.beat = new LinkedHashMap<>();
        // Verdicts for the runs the engine holds.
        HashMapRecord record = new HashMapRecord();
        for(RunRecord r : runs.values()) {
            // Every run that is not queued is listed, as well as this engine's own. Reconcile can
            // then tell the engine which of its runs belong elsewhere.
            if(!r.engine.equals(e.id) && r.status.equals("queued"))
                continue;
            record.put(r.id, Values.of("epoch", r.epoch, "engine", r.engine, "live", r.live()));
        }
        Map<String, String> verdicts = Reconcile.verdicts(e.id, Values.list(body, "runs"), record);
        /**
        * A run this orchestrator does not know is not adopted from an agent's engine, nor with a bad id: it is stopped.
        */
        for(Map.Entry<String, String> v : verdicts.entrySet())
            if(v.getValue().equals("adopt") && (isAgent(e) || !v.getKey().matches("[A-Za-z0-9_-]{1,64}"))) {
                log.log(1, "Job orchestrator: engine " + e.name + " reported a run this orchestrator does not know and may not take on; it is stopped");
                v.setValue("stop");
            }
        // Losses wait until the engine's journal is replayed up to here.
        Map journal = Values.map(body, "journal");
        // Losses found now wait until the engine's journal is replayed up to generation g, event
        // last. Earlier events may still end or move those runs.
        e.pending_until_gen = Values.n(journal, "g", 0);
        e.pending_until_n = Values.n(journal, "last", 0);
        e.pending_since = System.currentTimeMillis();
        // The link and welcomed are set before the welcome goes out, so frames sent right after it
        // are handled as coming from a live engine.
        e.conn = c;
        e.calls.attach(c);
        e.bulk_out.attach(c);
        e.welcomed = true;
        e.gone_at = 0;
        e.state = e.draining ? "draining" : "online";
        e.happened("hello", Values.of("runs", (long) Values.list(body, "runs").size()));
        // The welcome carries the ack position, so the engine resends only journal events after
        // it. It also carries this orchestrator's start count.
        c.sendQuiet(Msg.WELCOME, Values.of("orch", orch_id, "time", System.currentTimeMillis(),
              "ack", e.events.ackValue(), "verdicts", new LinkedHashMap<>(verdicts),
              "settings", engineSettings(e), "starts", starts, "fips", FipsPeer.field()));
        // The engine gets the host's runner settings.
        try {
            Map rs = host.runnerSettings();
            if(rs != null)
                c.sendQuiet(Msg.SIGNAL, Values.of("topic", "settings", "body", forEngine(e, rs)));
        } catch(Throwable ex) {
            log.log(1, ex);
        }
        for(Map.Entry<String, String> v : verdicts.entrySet()) {
            RunRecord r = runs.get(v.getKey());
            if(v.getValue().equals("keep") && r != null) {
                if(r.status.equals("assigned"))
                    r.status = "running";
            } else if(v.getValue().equals("lost") && r != null)
                // Settled once the replay is done (settleLosses).
                e.pending_lost.put(r.id, r.epoch + "|engine " + e.name + " no longer had it (" + (e.gone_why.equals("") ? "it restarted" : e.gone_why) + ")");
            else if(v.getValue().equals("adopt")) {
                // An adopted run has job "unknown", trigger "adopted" and an empty request, so
                // serve() passes no authority with its calls.
                RunRecord a = new RunRecord(v.getKey(), "unknown", "adopted", "", new LinkedHashMap<>());
                a.engine = e.id;
                a.status = "running";
                a.note("adopted from engine " + e.name);
                runs.put(a.id, a);
                e.runs.add(a.id);
                // The adopted run is asked for its state.
                command(a.id, "snapshot", "", "", 0);
            }
        }
        settleLosses(e, false);
        wakePlacer();
    }

    /**
    * Declares the engine's runs lost once its journal was replayed - or after 15 s on the timer.
    */
    void settleLosses(EngineRef e, boolean timer) {
        if(e.pending_lost.isEmpty())
            return;
        // When pending_until_n is 0, the hello named no journal position and there is nothing to
        // wait for. Otherwise the replay is done once the generation matches and the last event
        // reached the one the hello named.
        boolean replayed = e.pending_until_n == 0
              || e.events.gen() == e.pending_until_gen && e.events.last() >= e.pending_until_n;
        // Without a finished replay, only the watch loop's timer call settles, once 15 s have
        // passed since the hello.
        if(!replayed && !(timer && System.currentTimeMillis() - e.pending_since > 15000))
            return;
        for(String id : new ArrayList<>(e.pending_lost.keySet())) {
            String pending = e.pending_lost.remove(id);
            RunRecord r = runs.get(id);
            if(r == null || pending == null || r.finished())
                continue;
            // Entries are "epoch|why". The loss applies only while the run still has that epoch on
            // this engine. A run finished, requeued or reassigned by a replayed event is left
            // alone.
            long epoch = Long.parseLong(pending.substring(0, pending.indexOf('|')));
            if(r.epoch == epoch && r.engine.equals(e.id) && !r.status.equals("queued"))
                lost(r, pending.substring(pending.indexOf('|') + 1), false);
        }
    }

    /**
    * The run records Reconcile checks an engine's runs against.
    */
    static final class HashMapRecord extends HashMap<String, Map> {

        private static final long serialVersionUID = 1;
    }

    /**
    * Notices an engine sends: service calls of its runs and log lines for the host.
    */
    void notices(EngineRef e, Map body) {
        List l = Values.list(body, "l");
        for(int x = 0; x < l.size(); x++) {
            Map n = (Map) l.get(x);
            String kind = Values.s(n, "kind");
            try {
                if(kind.equals("svc")) {
                    String run = Values.s(n, "run");
                    RunRecord r = run.equals("") ? null : runs.get(run);
                    boolean known = r != null && r.engine.equals(e.id);
                    if(!known && isAgent(e))
                        log.log(1, "Notice " + Values.s(n, "s") + "." + Values.s(n, "m") + " from " + e.name + " not taken: it names no run of that engine");
                    else {
                        Map authority = known ? Values.map(r.request, "authority") : null;
                        if(authority != null && authority.isEmpty())
                            authority = null;
                        host.serviceNotice(run, known, authority, Values.s(n, "s"), Values.s(n, "m"), Values.map(n, "a"));
                    }
                } else if(kind.equals("log"))
                    host.engineLog(e.id, Values.list(n, "lines"));
            } catch(Throwable ex) {
                // one bad notice does not stop the others
                log.log(1, "Notice from " + e.name + " not taken: " + ex);
            }
        }
    }

    /**
    * One ordered event from an engine's journal: rows, status, and the run's end.
    */
    void applyEvent(EngineRef e, Map ev) {
        String kind = Values.s(ev, "e");
        // Engine-wide events are handled before the run lookup, as they name no single run.
        if(kind.equals("runner.end")) {
            runnerEnded(e, ev);
            return;
        }
        if(kind.equals("level")) {
            e.happened("level", ev);
            String to = Values.s(ev, "to");
            if(!to.equals("green"))
                host.alert("job_engine_memory", "Job engine " + e.name + ": runner " + Values.s(ev, "runner")
                    + " (" + Values.s(ev, "kind") + ") memory is " + to + ": " + Values.n(ev, "held", 0)
                    + " % held, " + Values.n(ev, "gc", 0) + " % of its time collecting, " + Values.n(ev, "runs", 0) + " runs", ev);
            return;
        }
        if(kind.equals("runner.recycle")) {
            e.happened("runner recycled", ev);
            return;
        }
        RunRecord r = runs.get(Values.s(ev, "run"));
        // Only the engine a run is on may change it.
        if(r != null && !r.engine.equals(e.id)) {
            if(kind.equals("run.start") || kind.equals("run.end"))
                log.log(1, "Engine " + e.name + " sent " + kind + " for run " + r.id + ", which is not on it: ignored.");
            return;
        }
        if(kind.equals("run.stopping")) {
            if(r != null)
                r.note("stopping, step " + Values.n(ev, "step", 0) + ": " + Values.s(ev, "text"));
            return;
        }
        if(kind.equals("run.moving") || kind.equals("run.move_refused") || kind.equals("run.moved") || kind.equals("run.left")) {
            moveEvent(e, r, kind, ev);
            return;
        }
        // Events for unknown or ended runs are dropped.
        if(r == null || r.finished())
            return;
        // An event of an earlier assign is stale.
        if(ev.containsKey("epoch") && Values.n(ev, "epoch", -1) != r.epoch)
            return;
        synchronized(r) {
            switch(kind) {
            case "run.start":
                if(r.status.equals("assigned"))
                    r.status = "running";
                r.runner = Values.s(ev, "runner");
                // With bulk_log, the log is the local copy's path, named by the log file's name.
                r.log = ev.containsKey("bulk_log")
                    ? bulkTarget("log/" + new File(Values.s(ev, "log")).getName(), r.id).getPath()
                    : Values.s(ev, "log");
                // started is set once; later run.start events keep the first time.
                if(r.started == 0)
                    r.started = Values.n(ev, "time", System.currentTimeMillis());
                break;
            case "step.start": {
                LinkedHashMap row = new LinkedHashMap<>(Values.map(ev, "values"));
                row.put("task", Values.s(ev, "task"));
                row.put("type", Values.s(ev, "type"));
                row.put("name", Values.s(ev, "name"));
                r.rows.put(Values.n(ev, "row", 0), row);
                break;
            }
            case "step.progress": {
                Map row = r.rows.get(Values.n(ev, "row", 0));
                if(row != null)
                    row.putAll(Values.map(ev, "values"));
                break;
            }
            case "step.end": {
                Map row = r.rows.get(Values.n(ev, "row", 0));
                if(row != null) {
                    row.put("status", "done");
                    row.put("result", Values.s(ev, "status"));
                    if(!Values.s(ev, "error").equals(""))
                        row.put("error", Values.s(ev, "error"));
                }
                break;
            }
            case "step.fold": {
                List gone = Values.list(ev, "rows");
                for(int x = 0; x < gone.size(); x++)
                    r.rows.remove(Long.valueOf(String.valueOf(gone.get(x))));
                break;
            }
            case "run.flow":
                r.flow = ev.get("flow");
                break;
            case "run.status": {
                // Only running and paused change here.
                String st = Values.s(ev, "status");
                if(r.status.equals("running") && st.equals("paused"))
                    r.status = "paused";
                else if(r.status.equals("paused") && st.equals("running"))
                    r.status = "running";
                break;
            }
            case "run.snapshot": {
                // The snapshot sets the status and the rows.
                String st = Values.s(ev, "status");
                // A final status in a snapshot is ignored; anything else becomes paused or
                // running.
                if(!st.equals("") && !RunRecord.finished(st))
                    r.status = st.toLowerCase().contains("paused") ? "paused" : "running";
                r.rows.clear();
                List rows = Values.list(ev, "rows");
                for(int x = 0; x < rows.size(); x++) {
                    Map row = (Map) rows.get(x);
                    r.rows.put(Values.n(row, "row", x), new LinkedHashMap<>(Values.map(row, "values")));
                }
                break;
            }
            default:
                break;
            }
        }
        if(kind.equals("run.end")) {
            // A run that ended with files finishes when they are here.
            if(!Values.map(ev, "bulk").isEmpty())
                finishAfterFiles(e, r, ev);
            else
                finish(r, ev, true);
        }
    }

    // ---------------- moving runs

    /**
    * Events of a run moving between runners, or leaving its engine.
    */
    void moveEvent(EngineRef e, RunRecord r, String kind, Map ev) {
        if(r == null || r.finished())
            return;
        if(ev.containsKey("epoch") && Values.n(ev, "epoch", -1) != r.epoch)
            return;
        String why = Values.s(ev, "why");
        String to = Values.s(ev, "to");
        switch(kind) {
        case "run.moving":
            r.note("moving out of runner " + Values.s(ev, "from") + " to "
                  + (to.equals("none") ? "no runner of its engine" : to.equals("own") ? "a runner of its own" : "the shared runner") + ": " + why);
            break;
        case "run.move_refused":
            r.note("it did not move: " + why);
            break;
        case "run.moved":
            synchronized(r) {
                r.runner = to;
                r.runner_kind = Values.s(ev, "kind", r.runner_kind);
                r.moves++;
            }
            r.note("moved from runner " + Values.s(ev, "from") + " to runner " + to + " (" + Values.s(ev, "kind")
                  + ") at a " + Values.s(ev, "how") + (Values.s(ev, "how").equals("repeat") ? ", its active task starting again" : "") + ": " + why);
            if(Values.s(ev, "reason").equals("governor")) {
                // A job moved out of the shared runner at red earns a runner of its own.
                if(!Values.s(r.jobDef(), "engine_runner").equalsIgnoreCase("shared"))
                    earned.own(r.job, "a run was moved out of the shared runner at red");
                host.alert("job_run_moved", "Run " + r.id + " of job " + r.job
                    + " was moved to a runner of its own on engine " + e.name + ": " + why,
                    Values.of("run", r.id, "job", r.job, "engine", e.id, "how", Values.s(ev, "how")));
            }
            break;
        case "run.left":
            // Let go by its engine: placed again, with its saved place when one came.
            if(Values.b(ev, "released") && r.engine.equals(e.id) && r.live())
                if(ev.get("bulk_state") instanceof Map && !Values.map(ev, "bulk_state").isEmpty())
                    lostAfterState(e, r, Values.map(ev, "bulk_state"), why);
                else
                    lost(r, "its engine let it go with its place saved: " + why, false, true);
            break;
        }
    }

    void finish(RunRecord r, Map ev) {
        finish(r, ev, false);
    }

    /**
    * @param on_link the end came over an engine link: the store write is forced with the next batch of ends
    */
    void finish(RunRecord r, Map ev, boolean on_link) {
        // The run's saved place is no longer needed.
        File place = remoteState(r);
        if(place.exists())
            deleteTree(place);
        // So are the local files a run over TLS was given.
        EngineRef ended_on = engines.get(r.engine);
        if(ended_on != null && ended_on.over_tls) {
            File xml = inprogress(r);
            if(xml.exists())
                xml.delete();
            File items = new File(xml.getParentFile(), r.id + ".items");
            if(items.exists())
                deleteTree(items);
        }
        synchronized(r) {
            // Only the first finish of a run records it; a second one returns here, after the file
            // cleanup above.
            if(r.finished())
                return;
            String st = Values.s(ev, "status", "error");
            // A final status is kept. "" and "running" become "error"; any other word is kept as
            // sent.
            r.status = RunRecord.finished(st) ? st : (st.equals("") || st.equals("running") ? "error" : st);
            // The event's end and start times win. Without an end, the time of this call is used.
            r.ended = Values.n(ev, "end", System.currentTimeMillis());
            if(r.started == 0)
                r.started = Values.n(ev, "start", 0);
            r.files = Values.n(ev, "files", 0);
            r.bytes = Values.n(ev, "bytes", 0);
            r.errors = Values.n(ev, "errors", 0);
            r.history = Values.s(ev, "history");
            if(!Values.s(ev, "log").equals(""))
                r.log = Values.s(ev, "log");
            r.last_error = !Values.s(ev, "error").equals("") ? Values.s(ev, "error") : Values.s(ev, "last_error");
            r.values = Values.map(ev, "values");
            r.items_file = Values.s(ev, "items_file");
            r.info_file = Values.s(ev, "info_file");
        }
        runs.remove(r.id);
        synchronized(queue) {
            queue.remove(r);
        }
        EngineRef e = engines.get(r.engine);
        if(e != null)
            e.runs.remove(r.id);
        learn(r, e, ev);
        LinkedHashMap sum = r.summary();
        sum.put("k", "close");
        try {
            // Over a link the close is written but not forced here. The ends thread forces it with
            // its batch before 'recorded' runs.
            if(on_link)
                store.write(sum);
            else
                store.append(sum);
        } catch(IOException ex) {
            log.log(0, "Job orchestrator: the end of run " + r.id + " was not recorded: " + ex);
        }
        remember(sum);
        // Done once the end is on disk.
        Runnable recorded = () -> {
            requestFile(r.id).delete();
            new File(queue_dir, r.id + ".items").delete();
            r.wake();
            try {
                host.ended(r);
            } catch(Throwable ex) {
                log.log(1, ex);
            }
        };
        // The ends queue is first in, first out, and engine acks handed to confirm go through it
        // too. An ack queued after this end runs after it, behind the same force.
        if(on_link)
            ends.add(recorded);
        else
            recorded.run();
        wakePlacer();
    }

    /**
    * Runs the waiting ends, with one force of the store for each batch.
    */
    void endsLoop() {
        ArrayList<Runnable> batch = new ArrayList<>();
        // The loop keeps going after stop while ends remain, so queued ends are not dropped.
        while(!stopping || !ends.isEmpty()) {
            Runnable t;
            try {
                // It polls every second so it notices stopping.
                t = ends.poll(1, TimeUnit.SECONDS);
            } catch(InterruptedException ex) {
                return;
            }
            if(t == null)
                continue;
            // ends_lock keeps this batch and the drain in stop() from running the same ends at
            // once. Whatever arrived in the meantime joins this batch.
            synchronized(ends_lock) {
                batch.add(t);
                ends.drainTo(batch);
                runEnds(batch);
            }
        }
    }

    void runEnds(ArrayList<Runnable> batch) {
        if(batch.isEmpty())
            return;
        try {
            // One force covers the whole batch.
            store.forceWritten();
        } catch(IOException ex) {
            // the ends still run
            log.log(0, "Job orchestrator: run ends not forced to disk: " + ex);
        }
        for(Runnable t : batch)
            try {
                t.run();
            } catch(Throwable ex) {
                // one failing end does not stop the others
                log.log(1, ex);
            }
        batch.clear();
    }

    /**
    * What an ended run teaches about its job: many items move it to a runner of its own; small runs in its own runner may move it back.
    */
    void learn(RunRecord r, EngineRef e, Map ev) {
        try {
            long items = Values.n(ev, "items_max", 0);
            // More than 250000 items in one run earn the job a runner of its own.
            if(items > 250000)
                earned.own(r.job, "a run handled " + items + " items");
            if("own".equals(Values.s(ev, "runner_kind")) && e != null) {
                // Example: a shared heap of 1 GiB sets the limit for peak_held at 128 MiB.
                long shared_heap = Values.n(e.capacity(), "heap_max", 0);
                // Compared with an eighth of the shared runner's heap.
                if(earned.ownRunEnded(r.job, Values.n(ev, "peak_held", 0), shared_heap / 8))
                    host.alert("job_runner_shared_again", "Job " + r.job + " runs in the shared runner again: its last 10 runs stayed small", Values.of("job", r.job, "weight_mb", earned.weightMb(r.job)));
            }
        } catch(Throwable ex) {
            // learning never breaks the finish
            log.log(1, ex);
        }
    }

    /**
    * A runner of an engine ended: its runs end or are lost, and deaths are alerted.
    */
    void runnerEnded(EngineRef e, Map ev) {
        String reason = Values.s(ev, "reason");
        String kind = Values.s(ev, "kind", "shared");
        String suspect = Values.s(ev, "suspect");
        // Only these reasons count as deaths; any other end is not alerted.
        boolean death = reason.equals("out_of_memory") || reason.equals("killed_by_system")
              || reason.equals("crash") || reason.equals("governor");
        e.happened("runner ended", ev);
        List lost = Values.list(ev, "runs");
        long now = System.currentTimeMillis();
        if(death) {
            e.deaths++;
            host.alert("job_runner_died", "Job engine " + e.name + ": runner " + Values.s(ev, "runner")
                  + " (" + kind + ") ended (" + reason + ") with " + lost.size() + " runs in it"
                  + (suspect.equals("") ? "" : "; suspect: run " + suspect), ev);
            // Three shared-runner deaths in ten minutes: for 30 minutes every resumed run on this engine gets a runner of its own.
            if(kind.equals("shared"))
                synchronized(e.shared_deaths) {
                    // Deaths older than 600000 ms (10 min) are dropped. A third death inside the
                    // window starts 1800000 ms (30 min) of own runners, only when no such period
                    // is running, so the alert comes once per period.
                    e.shared_deaths.removeIf(t -> now - t > 600000);
                    e.shared_deaths.add(Long.valueOf(now));
                    if(e.shared_deaths.size() >= 3 && e.own_mode_until < now) {
                        e.own_mode_until = now + 1800000;
                        host.alert("job_engine_own_runners", "Job engine " + e.name
                            + ": its shared runner died " + e.shared_deaths.size()
                            + " times in 10 minutes; for 30 minutes every resumed run gets a runner of its own",
                            Values.of("engine", e.id));
                    }
                }
        }
        for(int x = 0; x < lost.size(); x++) {
            Map m = (Map) lost.get(x);
            RunRecord r = runs.get(Values.s(m, "run"));
            // Runs of another engine, of another epoch, or already ended are skipped.
            if(r == null || !r.engine.equals(e.id) || r.epoch != Values.n(m, "epoch", -1) || r.finished())
                continue;
            // Where the run was, for the messages.
            String step = stepName(r, Values.n(m, "row", 0));
            if(!r.stop_asked.equals("")) {
                // Asked to stop: ending with its runner is its stop.
                r.note("it did not stop when asked; it ended with its runner");
                if(r.stop_asked.equals("cancel"))
                    host.alert("job_run_would_not_stop", "Run " + r.id + " of job " + r.job
                        + " did not stop when cancelled; runner " + Values.s(ev, "runner") + " (" + kind + ") was ended" + step,
                        Values.of("run", r.id, "job", r.job, "runner", Values.s(ev, "runner")));
                e.runs.remove(r.id);
                finish(r, Values.of("status", "cancelled", "error",
                        (r.stop_asked.equals("kill") ? "killed: its runner was ended" : "it did not stop when cancelled, so its runner was ended") + step));
            } else if(kind.equals("own") && reason.equals("out_of_memory")) {
                // Out of memory in a runner of its own: not started again.
                long heap = Values.n(ev, "heap_max", 0) >> 20;
                earned.own(r.job, "a run ran out of memory in a runner of its own");
                host.alert("job_run_out_of_memory", "Run " + r.id + " of job " + r.job
                    + " ran out of memory in a runner of its own (" + heap + " MB)" + step,
                    Values.of("run", r.id, "job", r.job, "heap_mb", heap));
                e.runs.remove(r.id);
                finish(r, Values.of("status", "error", "error",
                    "the run ran out of memory in a runner of its own (" + heap + " MB heap)" + step + "; it is not started again"));
            } else {
                // Only a death names a suspect. The suspect's loss counts against its own losses.
                boolean is_suspect = death && r.id.equals(suspect);
                if(is_suspect) {
                    // The suspect gets a runner of its own next time.
                    r.own_reason = "it was the suspect when runner " + Values.s(ev, "runner") + " ended (" + reason + ")";
                    if(!Values.s(r.jobDef(), "engine_runner").equalsIgnoreCase("shared"))
                        earned.own(r.job, "a run was the suspect when its runner ended (" + reason + ")");
                }
                lost(r, "its runner ended: " + reason + (is_suspect ? ", and it was the suspect" : ""), is_suspect);
            }
        }
    }

    /**
    * The step a run was in, for messages.
    */
    static String stepName(RunRecord r, long row) {
        Map m;
        synchronized(r) {
            m = r.rows.get(row);
        }
        if(m == null)
            return "";
        String n = Values.s(m, "name");
        return n.equals("") ? "" : ", in step " + n;
    }

    void lost(RunRecord r, String why, boolean counts) {
        lost(r, why, counts, false);
    }

    /**
    * @param released the engine let the run go with its place saved: logged, not alerted
    */
    void lost(RunRecord r, String why, boolean counts, boolean released) {
        if(r.finished())
            return;
        EngineRef e = engines.get(r.engine);
        if(e != null)
            e.runs.remove(r.id);
        // losses counts only losses the run is blamed for (as the suspect). resumes counts every
        // loss and release.
        if(counts)
            r.losses++;
        r.resumes++;
        r.note((released ? "let go: " : "lost: ") + why);
        String rule = Values.s(Values.map(r.request, "job_def"), "on_engine_loss", "resume");
        if(released)
            log.log(0, "Job orchestrator: run " + r.id + " of job " + r.job + " goes on from its saved place: " + why);
        else
            host.alert("job_run_lost", "Run " + r.id + " of job " + r.job + " was lost: " + why,
                  Values.of("run", r.id, "job", r.job, "losses", (long) r.losses, "resumes", (long) r.resumes));
        long max = secs("max_resumes", 2);
        // Resumed while the job allows it and it was not lost too often.
        if(rule.equalsIgnoreCase("fail") || r.losses > max || !released && r.resumes > max + 10) {
            finish(r, Values.of("status", "error", "error", "lost " + r.resumes + " times (" + r.losses + " of its own); last: " + why));
            return;
        }
        // restore is set when there is a local in-progress file or a copy of it in the engine's
        // saved place.
        r.restore = inprogress(r).exists() || new File(remoteState(r), inprogress(r).getName()).exists();
        try {
            // The lost record keeps losses, resumes and epoch so recovery carries them on.
            store.append(Values.of("k", "lost", "id", r.id, "job", r.job, "trigger", r.trigger, "trigger_user", r.trigger_user, "why", why, "losses", (long) r.losses, "resumes", (long) r.resumes, "epoch", r.epoch));
        } catch(IOException ex) {
            log.log(0, ex);
        }
        // At the front: a resumed run already waited once.
        requeue(r, "resuming after: " + why, true);
    }

    /**
    * The in-progress file of a run of the job.
    */
    File inprogress(RunRecord r) {
        String name = Values.s(Values.map(r.request, "job_def"), "scheduleName", r.job);
        return new File(conf.getProperty("jobs_location", "./") + "jobs/" + name + "/inprogress/" + r.id + ".XML");
    }

    // ---------------- watching

    void watchLoop() {
        long last_save = 0;
        long last_settings = 0;
        long last_sample = 0;
        while(!stopping) {
            try {
                Thread.sleep(500);
                long now = System.currentTimeMillis();
                for(EngineRef e : engines.values()) {
                    if(e.conn == null && e.gone_at != 0) {
                        Process p = e.process;
                        boolean dead = e.local && p != null && !p.isAlive();
                        long lease = 1000 * secs("lease_seconds", 30);
                        // A local engine counts as offline only when its process has ended. A
                        // remote engine counts as offline after lease_seconds (30 s) without a
                        // link. A local engine whose process still lives is not declared offline
                        // here.
                        if(dead || !e.local && now - e.gone_at > lease) {
                            if(!e.state.equals("offline")) {
                                e.state = "offline";
                                host.alert("job_engine_offline", "Job engine " + e.name + " is offline: " + e.gone_why, Values.of("engine", e.id));
                            }
                            // Runs are let go only after the orphan window and 30 s more.
                            long hand_over = 1000 * (secs("orphan_seconds", 30) + 30);
                            // With the defaults, runs are let go 60 s after the link dropped; a
                            // dead local process lets them go at once.
                            if(dead || now - e.gone_at > hand_over)
                                for(String id : new ArrayList<>(e.runs)) {
                                    RunRecord r = runs.get(id);
                                    if(r != null && !r.finished())
                                        lost(r, "engine " + e.name + " went away: " + e.gone_why, false);
                                }
                        }
                    }
                }
                for(EngineRef e : engines.values())
                    settleLosses(e, true);
                // An assign not answered in 10 s is taken back.
                for(RunRecord r : runs.values())
                    if(r.status.equals("assigned") && now - r.assigned_at > 10000) {
                        EngineRef e = engines.get(r.engine);
                        // This happens only while the engine is connected. With no link, the run
                        // waits for the engine or for the hand-over above.
                        if(e != null && e.conn != null) {
                            r.note("no answer from " + e.name + " to the assign");
                            requeue(r, "engine " + e.name + " did not answer", true);
                        }
                    }
                if(conf.getProperty("local_engine", "true").equals("true"))
                    ensureLocal();
                if(now - last_sample >= 10000) {
                    last_sample = now;
                    for(EngineRef e : engines.values())
                        if(e.conn != null)
                            e.sample(now);
                }
                if(now - last_settings > 10000) {
                    last_settings = now;
                    pushSettings();
                }
                if(now - last_save > 5000) {
                    last_save = now;
                    // engines.properties is rewritten every 5 s, changed or not, which keeps the
                    // saved journal positions current.
                    saveEngines();
                }
            } catch(InterruptedException e) {
                return;
            } catch(Throwable e) {
                log.log(0, e);
            }
        }
    }

    /**
    * The signature of the runner settings last pushed.
    */
    volatile String runner_settings_sig = "";

    void pushSettings() {
        pushSettings(false);
    }

    /**
    * Pushes the host's runner settings to connected engines when they changed, or when forced.
    */
    void pushSettings(boolean force) {
        Map v;
        try {
            v = host.runnerSettings();
        } catch(Throwable ex) {
            return;
        }
        if(v == null)
            return;
        // Changes are detected by the map's hash code; force sends regardless.
        String sig = String.valueOf(v.hashCode());
        if(!force && sig.equals(runner_settings_sig))
            return;
        runner_settings_sig = sig;
        for(EngineRef e : engines.values()) {
            Connection c = e.conn;
            if(c != null && e.welcomed)
                c.sendQuiet(Msg.SIGNAL, Values.of("topic", "settings", "body", forEngine(e, v)));
        }
    }

    /**
    * What an engine over TLS does not get: the keys, the system settings and the DMZ hosts.
    */
    static Map forEngine(EngineRef e, Map v) {
        // Over TLS the listed keys are taken from a copy; the host's map is not changed.
        if(!e.over_tls)
            return v;
        LinkedHashMap m = new LinkedHashMap<>(v);
        m.remove("file_key");
        m.remove("secret_key");
        m.remove("system");
        m.remove("dmz_hosts");
        return m;
    }

    /**
    * Sends a signal to every connected engine; tokens never go to an agent's engine.
    */
    @Override
    public void signal(String topic, Map body) {
        for(EngineRef e : engines.values())
            if(!((topic.equals("token") || topic.equals("tokens")) && isAgent(e))) {
                Connection c = e.conn;
                if(c != null && e.welcomed)
                    c.sendQuiet(Msg.SIGNAL, Values.of("topic", topic, "body", body));
            }
    }

    /**
    * An agent's engine: named agent:... or owned by a user.
    */
    static boolean isAgent(EngineRef e) {
        return e != null && ((e.name != null && e.name.startsWith("agent:")) || (e.owner != null && !e.owner.equals("")));
    }

    /**
    * An agent's engine's labels: its name, 'exclusive' and the given ones.
    */
    static String agentLabels(String name, String given) {
        LinkedHashSet<String> l = new LinkedHashSet<>();
        l.add(name);
        l.add("exclusive");
        for(String s : given.split(","))
            if(!s.trim().equals(""))
                l.add(s.trim());
        // Duplicates drop and order is kept. Example: name "agent:x" with "a, exclusive,b" gives
        // "agent:x,exclusive,a,b".
        return String.join(",", l);
    }

    /**
    * Keeps the local engine running: makes its identity and starts its supervisor, with a growing wait between restarts.
    */
    synchronized void ensureLocal() {
        if(stopping)
            return;
        File eh = new File(conf.getProperty("engine_home", new File(home.getParentFile(), "engine").getPath())).getAbsoluteFile();
        EngineRef e = null;
        for(EngineRef x : engines.values())
            if(x.local)
                e = x;
        try {
            // A missing identity file in the engine's home replaces the local engine's record with
            // a new identity, so the file and the record always match.
            if(e == null || !new File(eh, "identity").exists()) {
                if(e != null)
                    removeEngine(e.id);
                Identity id = addEngine("local", true);
                id.save(new File(eh, "identity"));
                e = engines.get(id.id);
            }
            Process p = e.process;
            if(p == null || !p.isAlive()) {
                // Exit 78: FIPS mode could not start in the engine; it is not started again.
                if(p != null && p.exitValue() == 78) {
                    if(!local_fips_failed) {
                        local_fips_failed = true;
                        String why = "The local job engine ended with exit code " + p.exitValue()
                            + ": FIPS mode could not start in it (the reason is in "
                            + new File(eh, "log/supervisor.out").getPath()
                            + "). It is not started again until the job orchestrator starts again.";
                        log.log(0, "Job orchestrator: " + why);
                        host.alert("job_engine_restarting", why, Values.of());
                    }
                    return;
                }
                // A connected engine, or one still holding its lock, is not started again.
                if(e.conn != null)
                    return;
                // A held engine.lock means an engine from an earlier start is still up, even
                // without a link.
                if(lockHeld(new File(eh, "engine.lock")))
                    return;
                if(System.currentTimeMillis() < local_restart_wait_until)
                    return;
                // supervisor_cmd is split on tabs. Empty parts are dropped, and an empty command
                // means no start.
                ArrayList<String> cmd = new ArrayList<>(Arrays.asList(conf.getProperty("supervisor_cmd", "").split("\t")));
                cmd.removeIf(String::isEmpty);
                if(cmd.isEmpty())
                    return;
                // The program the engine starts with must be there.
                String missing = programMissing(cmd);
                if(missing != null) {
                    if(!local_program_missing) {
                        local_program_missing = true;
                        String why = "The local job engine can not be started: " + missing
                                + " It is not started until that is there.";
                        log.log(0, "Job orchestrator: " + why);
                        host.alert("job_engine_restarting", why, Values.of());
                    }
                    return;
                }
                if(local_program_missing)
                    log.log(0, "Job orchestrator: the program the local job engine starts with is there now: " + String.join(" ", cmd));
                local_program_missing = false;
                writeEngineConf(eh);
                // Base64 intrinsics off in the engine's JVM.
                if(!cmd.contains("-XX:-UseBASE64Intrinsics"))
                    cmd.add(1, "-XX:-UseBASE64Intrinsics");
                Fips.childCommand(cmd);
                cmd.add("-JOB_ENGINE");
                cmd.add(eh.getPath());
                Common.launcher_copy(cmd);
                new File(eh, "log").mkdirs();
                ProcessBuilder pb = new ProcessBuilder(cmd);
                pb.redirectErrorStream(true);
                pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(eh, "log/supervisor.out")));
                e.process = pb.start();
                // An existing gone time is kept. Otherwise gone_at is set now, so the watch loop
                // can judge the new process while it has no link.
                e.gone_at = e.gone_at == 0 ? System.currentTimeMillis() : e.gone_at;
                log.log(0, "Job orchestrator: local engine started, process " + e.process.pid());
                countRestart();
            }
        } catch(IOException ex) {
            log.log(0, "Job orchestrator: the local engine could not be started: " + ex);
            // After a failed start, the next try waits 5 s.
            local_restart_wait_until = System.currentTimeMillis() + 5000;
        }
    }

    /**
    * What of the start command is missing, or null when it is there: the jar after -jar, or every entry of the class path.
    */
    String programMissing(List<String> cmd) {
        // Each option is checked with the argument after it. With no -jar and no class path,
        // nothing is reported missing.
        int x = 1;
        while(x < cmd.size()) {
            String what = cmd.get(x - 1);
            if(what.equals("-jar")) {
                if(new File(cmd.get(x)).isFile())
                    return null;
                String m = conf.getProperty("program_missing", "");
                // A program_missing text in conf replaces the built message.
                return !m.equals("") ? m : cmd.get(x) + ", which starts the job engine and its runners, does not exist.";
            }
            if(what.equals("-cp") || what.equals("-classpath") || what.equals("--class-path")) {
                for(String e : cmd.get(x).split(Pattern.quote(File.pathSeparator))) {
                    if(e.equals(""))
                        continue;
                    // One existing class-path entry is enough; an entry ending in * needs its
                    // folder.
                    if(e.endsWith("*") ? new File(e.substring(0, e.length() - 1)).isDirectory() : new File(e).exists())
                        return null;
                }
                String m = conf.getProperty("program_missing", "");
                return !m.equals("") ? m : "nothing of the class path the job engine starts with exists (" + cmd.get(x) + ").";
            }
            x++;
        }
        return null;
    }

    void countRestart() {
        long now = System.currentTimeMillis();
        ArrayList<Long> keep = new ArrayList<>();
        for(long t : local_restarts_at)
            if(now - t < 600000)
                keep.add(t);
        keep.add(now);
        local_restarts_at = new long[keep.size()];
        for(int x = 0; x < keep.size(); x++)
            local_restarts_at[x] = keep.get(x);
        // Start pacing: 0, 1 s, 2 s, 5 s, 15 s, then 60 s.
        long[] waits = {0, 1000, 2000, 5000, 15000, 60000};
        // keep includes this start. The first start within 10 minutes waits 1 s before the next,
        // the second 2 s, then 5 s and 15 s, and 60 s from the fifth on.
        local_restart_wait_until = now + waits[Math.min(keep.size(), waits.length - 1)];
        // Three or more starts within 10 minutes alert on every start.
        if(keep.size() >= 3)
            host.alert("job_engine_restarting", "The local job engine was started " + keep.size() + " times in 10 minutes", Values.of());
    }

    /**
    * Whether another process holds the lock file; the probe's own lock is released at once.
    */
    static boolean lockHeld(File f) {
        if(!f.exists())
            return false;
        try(RandomAccessFile raf = new RandomAccessFile(f, "rw");
                FileChannel c = raf.getChannel()) {
            FileLock l = c.tryLock();
            // null means another process holds the lock.
            if(l == null)
                return true;
            l.release();
            return false;
        } catch(OverlappingFileLockException e) {
            // This JVM holds the lock already.
            return true;
        } catch(IOException e) {
            // A file that cannot be opened counts as not held.
            return false;
        }
    }

    /**
    * Writes the local engine's engine.conf.
    */
    void writeEngineConf(File eh) throws IOException {
        Properties p = new Properties();
        p.put("link_addr_file", new File(home, "link.addr").getPath());
        // runner_cmd reaches the local engine through this file as well as through the settings
        // sent to it.
        p.put("runner_cmd", conf.getProperty("runner_cmd", ""));
        p.put("orphan_seconds", "" + secs("orphan_seconds", 30));
        p.put("name", "local");
        if(conf.getProperty("java_filter") != null)
            p.put("java_filter", conf.getProperty("java_filter"));
        for(String k : conf.stringPropertyNames())
            if(k.startsWith("job_engine_"))
                p.put(k, conf.getProperty(k));
        eh.mkdirs();
        try(FileOutputStream out = new FileOutputStream(new File(eh, "engine.conf"))) {
            p.store(out, "written by the job orchestrator");
        }
    }

    // ---------------- commands

    @Override
    public Map command(String run, String what, String key, String value, long timeout_ms) {
        RunRecord r = runs.get(run);
        if(r == null)
            return Values.of("ok", false, "code", "no_run", "text", "no run " + run + " is running");
        // A queued run has no engine. cancel and kill end it here; any other command is refused.
        if(r.status.equals("queued")) {
            if(what.equals("cancel") || what.equals("kill")) {
                synchronized(queue) {
                    queue.remove(r);
                }
                finish(r, Values.of("status", "cancelled", "error", "cancelled while it waited"));
                return Values.of("ok", true, "text", "cancelled while it waited");
            }
            return Values.of("ok", false, "code", "queued", "text", "the run waits for an engine");
        }
        EngineRef e = engines.get(r.engine);
        Connection c = e == null ? null : e.conn;
        if(c == null)
            return Values.of("ok", false, "code", "no_engine", "text", "the run's engine is not connected");
        String id = "c" + command_ids.incrementAndGet();
        CompletableFuture<Map> f = new CompletableFuture<>();
        pending_commands.put(id, f);
        if(what.equals("cancel") || what.equals("kill"))
            r.stop_asked = what;
        c.sendQuiet(Msg.COMMAND, Values.of("id", id, "do", what, "run", run, "epoch", r.epoch, "key", key, "value", value));
        // The status is set as the command is sent.
        if(what.equals("pause"))
            r.status = "paused";
        if(what.equals("resume") && r.status.equals("paused"))
            r.status = "running";
        // With no timeout the answer is not awaited, and its future stays in pending_commands
        // until the answer arrives.
        if(timeout_ms <= 0)
            return Values.of("ok", true, "text", "sent");
        try {
            return f.get(timeout_ms, TimeUnit.MILLISECONDS);
        } catch(Exception ex) {
            // On timeout the future is dropped, so a late answer finds nothing and is ignored.
            pending_commands.remove(id);
            return Values.of("ok", false, "code", "timeout", "text", "no answer from the engine");
        }
    }

    /**
    * A command for an engine itself, by id or by name.
    */
    @Override
    public Map engineCommand(String engine, String what, String runner, long timeout_ms) {
        EngineRef e = engines.get(engine);
        if(e == null)
            for(EngineRef x : engines.values())
                if(x.name.equals(engine))
                    e = x;
        if(e == null)
            return Values.of("ok", false, "code", "no_engine", "text", "no engine " + engine);
        if(what.equals("limits")) {
            // This engine's own job_engine_ settings.
            String v = runner == null ? "" : runner.trim();
            LinkedHashMap now = e.limitMap();
            LinkedHashMap next = new LinkedHashMap<>(now);
            // Example: "job_engine_max_runs=50,job_engine_x=" sets max_runs to 50 and removes
            // job_engine_x.
            for(String part : v.split(",")) {
                if(part.trim().equals(""))
                    continue;
                int at = part.indexOf('=');
                String k = (at > 0 ? part.substring(0, at) : part).trim();
                String val = at > 0 ? part.substring(at + 1).trim() : "";
                // Keys are job_engine_ plus 1 to 40 lower-case letters or '_'. Values are up to 32
                // letters, digits or dots.
                if(!k.matches("job_engine_[a-z_]{1,40}") || !val.matches("[A-Za-z0-9.]{0,32}"))
                    return Values.of("ok", false, "code", "bad_limits", "text", "limits are job_engine_ settings: key=value, separated by commas (" + part.trim() + ")");
                if(val.equals(""))
                    next.remove(k);
                else
                    next.put(k, val);
            }
            StringBuilder sb = new StringBuilder();
            for(Object k : next.keySet())
                sb.append(sb.length() == 0 ? "" : ",").append(k).append('=').append(next.get(k));
            String was = e.limits;
            e.limits = sb.toString();
            e.happened("limits changed", Values.of("from", was, "to", e.limits));
            saveEngines();
            /**
            * The engine gets the new limits and, for a limit taken away, the orchestrator's value.
            */
            LinkedHashMap send = new LinkedHashMap<>(next);
            for(Object k : now.keySet())
                if(!next.containsKey(k))
                    send.put(k, conf.getProperty(String.valueOf(k), ""));
            Connection lc = e.conn;
            if(lc != null && e.welcomed && !send.isEmpty())
                lc.sendQuiet(Msg.SETTINGS, send);
            return Values.of("ok", true, "text", e.limits.equals("") ? "it has the orchestrator's settings now" : "its limits are " + e.limits + " now");
        }
        if(what.equals("rename") || what.equals("labels")) {
            String v = runner == null ? "" : runner.trim();
            if(what.equals("rename") && !v.matches("[A-Za-z0-9._ -]{1,64}"))
                return Values.of("ok", false, "code", "bad_name", "text", "a name is 1 to 64 letters, digits, spaces, dots, dashes and underscores");
            if(what.equals("labels") && !v.matches("[A-Za-z0-9._:, -]{0,256}"))
                return Values.of("ok", false, "code", "bad_labels", "text", "labels are letters, digits, dots, dashes, underscores and colons, separated by commas");
            // An agent's engine keeps its name, and its labels keep its name and 'exclusive'.
            if(isAgent(e) && what.equals("rename"))
                return Values.of("ok", false, "code", "agent_engine", "text", "an agent's engine keeps its name " + e.name + "; remove the engine instead");
            if(isAgent(e) && what.equals("labels"))
                v = agentLabels(e.name, v);
            String was = what.equals("rename") ? e.name : e.labels;
            if(what.equals("rename"))
                e.name = v;
            else
                e.labels = v;
            e.happened(what.equals("rename") ? "renamed" : "labels changed", Values.of("from", was, "to", v));
            saveEngines();
            // Waiting runs may fit the new labels.
            wakePlacer();
            return Values.of("ok", true, "text", what.equals("rename") ? "the engine is " + v + " now" : "its labels are " + (v.equals("") ? "none" : v) + " now");
        }
        if(what.equals("restart"))
            return restartEngines(Collections.singletonList(e));
        if(what.equals("update_one_by_one")) {
            // Remote engines go first and the local one last, each only when ready.
            ArrayList<EngineRef> all = new ArrayList<>();
            for(EngineRef x : engineList())
                if(!x.local && x.ready())
                    all.add(x);
            for(EngineRef x : engineList())
                if(x.local && x.ready())
                    all.add(x);
            return restartEngines(all);
        }
        // drain and undrain set the flag here and are still sent to the engine below.
        if(what.equals("drain"))
            e.draining = true;
        if(what.equals("undrain"))
            e.draining = false;
        // The shown state follows the drain when the engine is connected.
        if((what.equals("drain") || what.equals("undrain")) && e.conn != null && e.welcomed)
            e.state = e.draining ? "draining" : "online";
        if(what.equals("release"))
            return releaseEngine(e.id);
        if(what.equals("revoke"))
            return revokeEngine(e.id);
        return sendEngineCommand(e, what, runner, timeout_ms);
    }

    /**
    * Sends one command to an engine and waits for its answer.
    */
    Map sendEngineCommand(EngineRef e, String what, String runner, long timeout_ms) {
        Connection c = e.conn;
        if(c == null)
            return Values.of("ok", false, "code", "no_engine", "text", "engine " + e.name + " is not connected");
        String id = "c" + command_ids.incrementAndGet();
        CompletableFuture<Map> f = new CompletableFuture<>();
        pending_commands.put(id, f);
        c.sendQuiet(Msg.COMMAND, Values.of("id", id, "do", what, "runner", runner));
        try {
            return f.get(timeout_ms, TimeUnit.MILLISECONDS);
        } catch(Exception ex) {
            pending_commands.remove(id);
            return Values.of("ok", false, "code", "timeout", "text", "no answer from the engine");
        }
    }

    // ---------------- views

    @Override
    public RunRecord run(String id) {
        return runs.get(id);
    }

    @Override
    public List<RunRecord> live() {
        return new ArrayList<>(runs.values());
    }

    @Override
    public List<Map> waiting() {
        ArrayList<Map> out = new ArrayList<>();
        synchronized(queue) {
            for(RunRecord r : queue)
                out.add(r.view());
        }
        return out;
    }

    /**
    * Remembered ended runs that started in a time range.
    */
    @Override
    public List<Map> ended(long from, long to) {
        ArrayList<Map> out = new ArrayList<>();
        synchronized(recent) {
            for(Map m : recent.values()) {
                long s = Values.n(m, "start", 0);
                if(s >= from && s <= to)
                    out.add(m);
            }
        }
        return out;
    }

    /**
    * One ended run's record while it is remembered.
    */
    @Override
    public Map endedRun(String id) {
        synchronized(recent) {
            return recent.get(id);
        }
    }

    /**
    * One engine's history, by id or by name.
    */
    @Override
    public Map engineHistory(String engine) {
        for(EngineRef e : engines.values())
            if(e.id.equals(engine) || e.name.equals(engine))
                return e.history();
        return new LinkedHashMap<>();
    }

    @Override
    public List<EngineRef> engineList() {
        ArrayList<EngineRef> l = new ArrayList<>(engines.values());
        Collections.sort(l, (a, b) -> a.name.compareTo(b.name));
        return l;
    }

    @Override
    public int running() {
        int n = 0;
        for(RunRecord r : runs.values())
            if(r.live())
                n++;
        return n;
    }

    @Override
    public String id() {
        return orch_id;
    }
}
