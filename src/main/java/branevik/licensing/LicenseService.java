package branevik.licensing;

import branevik.licensing.core.ActivationRequest;
import branevik.licensing.core.Feature;
import branevik.licensing.core.Json;
import branevik.licensing.core.License;
import branevik.licensing.core.LicenseException;
import branevik.licensing.core.LicenseVerifier;
import branevik.licensing.core.Limit;
import branevik.licensing.core.NodeInfo;
import branevik.licensing.core.NodeSigner;
import branevik.licensing.core.ProductRules;
import branevik.licensing.core.Revocations;
import branevik.licensing.core.ServiceClient;
import branevik.licensing.core.ServiceException;
import branevik.licensing.core.Status;
import branevik.licensing.core.TrustedClock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * The licensing coordinator — the one object the server talks to.
 *
 * <h2>The Config contract</h2> <p>Everything the coordinator needs from the application is a
 * supplier or value in {@link Config}: the signer, the node, the transport, the build signing time,
 * the usage counters, the clocks and the store. The coordinator builds its own {@link TrustedClock}
 * and {@link ActiveUsers}, runs its single background ticker, and keeps its state through
 * {@link LicenseStore}.
 *
 * <h2>Thread safety</h2> Service calls (check-in, activate, import, release, test) are serialised
 * by {@code callLock}; state changes and publishing are synchronized on the coordinator.
 *
 * <h2>Failure isolation</h2> The background ticker catches and logs every exception.
 */
public final class LicenseService {

    // -----------------------------------------------------------------------------------------------
    // Configuration contract
    // -----------------------------------------------------------------------------------------------

    /** Everything the coordinator needs from the application. */
    public static final class Config {
        /** Where the license, the status and the counters are kept. */
        public LicenseStore store;

        /** Public keys by name. */
        public Map<String, PublicKey> roots;

        /** When true, the verifier accepts {@code dev-}-named roots. */
        public boolean development;

        /** The node identity. */
        public Supplier<NodeSigner> signer;

        /** Installation identity sent with activations and check-ins. */
        public Supplier<NodeInfo> node;
        /** The transport for the service calls. */
        public ServiceClient.Transport transport;

        /** Always defined. */
        public BooleanSupplier fips = () -> false;

        /** The build-signing time, or null when it is not known. */
        public Instant buildSignedAt;

        /** Reported in the status. */
        public String buildVersion = "";

        /** Instants offered to the clock as a floor. */
        public Supplier<Collection<Instant>> evidence;

        /** Usage counters sent with the check-in. */
        public Supplier<Map<String, Object>> usage;

        /** The system wall clock. */
        public Supplier<Instant> system = Instant::now;

        /** The monotonic runtime reference. */
        public LongSupplier nanos = System::nanoTime;

        /** Check-in base urls used when the license carries none. */
        public List<String> defaultUrls;

        /** An HTTP proxy for the check-in calls; empty or null goes direct. */
        public String proxy;

        /** Whether to run the background ticker. Tests drive {@link LicenseService#tick()} instead. */
        public boolean schedule = true;

        /** Where license changes and notices are passed on to the rest of the product. */
        public LicenseNotices notices = new LicenseNotices();
    }


    // -----------------------------------------------------------------------------------------------
    // Results
    // -----------------------------------------------------------------------------------------------

    /**
     * The outcome of an import, activation, check-in or release: the facts on success, or
     * {"error": "...", "message": "...", ...extra} on failure, keys ordered.
     * {@link #message()} is the one sentence the admin reads; {@link #toString()} is {@link Json}.
     */
    public static final class Result {
        public final boolean ok;
        public final Map<String, Object> json;
        Result(boolean ok, Map<String, Object> json) {
            this.ok = ok;
            this.json = json;
        }
        /** The "message" field, empty when absent. */
        public String message() {
            Object m = json.get("message");
            return m == null ? "" : m.toString();
        }
        /** The "error" field, null on success. */
        public String error() {
            Object m = json.get("error");
            return m == null ? null : m.toString();
        }
        @Override public String toString() {
            return Json.write(json);
        }
    }


    // -----------------------------------------------------------------------------------------------
    // Service identifiers
    // -----------------------------------------------------------------------------------------------

    /** This build's product identifier. */
    public static final String PRODUCT = "crushmft";
    /** Every product identifier this build accepts in a license. */
    public static final List<String> ACCEPTS = License.CRUSHMFT_PROGRAM;
    /** How long check-ins may fail before it counts as failing. */
    public static final Duration CHECKIN_FAILING = Duration.ofDays(3);
    /** The portal page named in the messages the server writes. */
    public static final String PORTAL = "https://support.vendor.example/portal#/licenses";


    // -----------------------------------------------------------------------------------------------
    // State
    // -----------------------------------------------------------------------------------------------

    /** The current instance, or null. */
    static volatile LicenseService instance = null;

    /**
     * Returns null until an instance is set.
     */
    public static LicenseService get() { return instance; }

    public final Config config;
    final LicenseStore store;
    final TrustedClock clock;
    final LicenseVerifier verifier;

    private final Object callLock = new Object();
    private final Random random = new Random();
    // Built lazily on first use; newClient() forgets it.
    private volatile ServiceClient client;

    // The held license is present only if it verified.
    private volatile License held = null;
    // A license held in limited or unlicensed mode for a reason the admin must read.
    private volatile Entitlements heldProblem = null;
    // A runtime note to show in the status.
    private volatile String note = null;

    private volatile Instant nextCheckin = null;
    private volatile int failuresInARow = 0;
    private volatile String lastFailure = null;
    // Monotonic reference for the runtime accumulation.
    private volatile long runtimeBaseNanos;

    private volatile Thread ticker = null;
    private volatile boolean stopped = false;
    private Instant lastHighWaterWrite = null;

    private final ActiveUsers activeUsers;


    public LicenseService(Config c) {
        this.config = c;
        this.store = c.store.load();
        this.runtimeBaseNanos = c.nanos.getAsLong();

        // The clock gets the stored high-water mark, the offered evidence and the build time.
        List<Instant> ev = new ArrayList<>();
        if (c.evidence != null) {
            Collection<Instant> e = c.evidence.get();
            if (e != null) ev.addAll(e);
        }
        if (c.buildSignedAt != null) ev.add(c.buildSignedAt);
        // The clock gets a floor from the stored high-water mark, the offered instants and the
        // build signing time. A null evidence supplier or a null collection adds nothing.
        this.clock = new TrustedClock(store.instant("high_water"), ev, c.system, c.nanos);

        // The stored revocation list, if any and readable.
        Revocations r = null;
        String rt = store.get("revocations");
        if (rt != null) {
            try { r = Revocations.parse(rt); }
            catch (Exception e) { LicenseLog.log(0, "The stored revocation list could not be read: " + e); }
        }
        // The verifier is built once, with whatever revocation list was readable at this point, or
        // none.
        this.verifier = new LicenseVerifier(c.roots, c.development, r);
        this.activeUsers = new ActiveUsers(store);
    }


    /** Loads the stored license, publishes the state, and starts the ticker. */
    public LicenseService start() {
        if (clock.clockBack())
            LicenseLog.log(0, "The system clock is " + clock.clockBehind().toDays()
                + " days behind what this server has seen; the license dates are judged against "
                + clock.now() + " (76 6).");
        if (config.development)
            LicenseLog.log(0, "A development build: licenses under dev- roots are accepted (76 8.1).");
        if (config.buildSignedAt == null)
            LicenseLog.log(1, "The running build has no release time; the updates-until check is skipped.");
        // The product identity is remembered before any verification.
        Entitlements.remember(store.get("product", PRODUCT));
        // The stored license first, so service start needs no network.
        String text = store.license();
        if (text != null) adopt(text, "start");
        else LicenseLog.log(0, "No license: this server serves no users until a license is activated (" + PORTAL + ").");
        publish("start");
        // The schedule is read after publishing. A null schedule makes the first tick with a held
        // license check in.
        nextCheckin = store.instant("next_checkin");
        if (config.schedule) {
            Thread t = new Thread(this::run, "LicenseService");
            // A daemon thread does not keep the JVM running.
            t.setDaemon(true);
            this.ticker = t;
            t.start();
        }
        return this;
    }

    /** Called once the listeners are bound: with no successful check-in in the last ten minutes,
     *  the next one is due 30 s from now. */
    public void listenersUp() {
        Instant last = store.instant("last_checkin_ok");
        Instant now = clock.now();
        // Without a held license, nothing is scheduled. A successful check-in within the last ten
        // minutes leaves the schedule as it is.
        if (held != null && (last == null || last.isBefore(now.minus(Duration.ofMinutes(10)))))
            nextCheckin = now.plusSeconds(30);
    }

    /** Stops the ticker and writes the high-water mark and the runtime accumulation. */
    public void stop() {
        // written once on stop: a service already stopped writes no more
        if (stopped) return;
        stopped = true;
        Thread t = ticker;
        if (t != null) t.interrupt();
        writeHighWater();
    }


    // -----------------------------------------------------------------------------------------------
    // The verified state
    // -----------------------------------------------------------------------------------------------

    /** Verifies a stored license and holds it; a license that does not verify is not held. */
    void adopt(String text, String how) {
        try {
            License l = verifier.verify(text, expect());
            held = l;
            heldProblem = null;
            note = null;
            LicenseLog.log(0, "License " + describe(l) + " (" + how + ").");
        } catch (LicenseException e) {
            LicenseException failure = e;
            if ("key_revoked".equals(failure.reason)) {
                // Verified again without the revocation list: the license keeps running on the
                // revoked key until a check-in, scheduled a minute from now, brings a new one.
                try {
                    // The retry uses a verifier built without a revocation list, so a license
                    // whose only fault is a revoked signing key still verifies. Any other fault
                    // still fails here and replaces the first failure below.
                    License l = new LicenseVerifier(config.roots, config.development, null).verify(text, expect());
                    held = l;
                    heldProblem = null;
                    note = "key_revoked";
                    // A check-in a minute from now is the way out of this state, because a
                    // check-in may bring a license signed under another key.
                    nextCheckin = clock.now().plusSeconds(60);
                    LicenseLog.log(0, "License " + describe(l) + ": the key that signed it (" + l.keyName
                        + ") was revoked. The server keeps running on it until the next check-in brings a license under a good key.");
                    return;
                } catch (LicenseException retry) {
                    // From here on, the retry's reason is what gets reported, not key_revoked.
                    failure = retry;
                }
            }
            held = null;
            note = null;
            Instant now = clock.now();
            // Only these three reasons, and only when the failure still carries the parsed
            // license, give limited mode with that license's facts. Every other failure gives
            // unlicensed mode with no license.
            if (failure.license != null && (failure.reason.equals("other_server")
                    || failure.reason.equals("wrong_product") || failure.reason.equals("stale")))
                heldProblem = Entitlements.limited(failure.reason, failure.license, now);
            else
                heldProblem = Entitlements.unlicensed(failure.reason, now);
            LicenseLog.log(0, "The license file does not verify (" + failure.reason + "): " + failure.getMessage());
        }
    }

    LicenseVerifier.Expect expect() {
        NodeSigner s = signer();
        // The highest serial is passed as a supplier, so it is read when verification runs, not
        // when the expectation is built.
        return LicenseVerifier.Expect.node(ACCEPTS, s.nodeId(), pin(s)).highestSerial(store::highestSerial);
    }

    NodeSigner signer() { return config.signer.get(); }

    /** The certificate pin verification binds to. */
    static String pin(NodeSigner s) {
        try { return s.pin(); }
        catch (GeneralSecurityException e) {
            // The checked exception becomes unchecked. activate() reports it as node_identity, and
            // the status reports it as a node problem.
            throw new IllegalStateException(
                "this node's certificate has no readable public key: " + e.getMessage(), e);
        }
    }

    /** Recomputes and publishes the entitlement snapshot. */
    public synchronized Entitlements evaluate() {
        return publish(null);
    }

    synchronized Entitlements publish(String why) {
        Entitlements before = Licensing.snapshot();
        Entitlements e = compute();
        // The server remembers the product of the license it holds.
        if (e.license != null && ACCEPTS.contains(e.license.product)
            && !e.license.product.equals(store.get("product", PRODUCT))) {
            store.put("product", e.license.product);
            store.saveQuietly();
        }
        if (e.license != null) Entitlements.remember(e.license.product);
        Licensing.publish(e);
        // The && binds tighter than the ||s, so the license clause counts only when the two
        // license objects differ. Even then it counts only if one side is null or the serial or
        // license id differs. A re-verified copy of the same license therefore logs nothing and
        // notifies no one.
        if (before.state != e.state || !Objects.equals(before.reason, e.reason)
                || before.license != e.license && (before.license == null || e.license == null
                    || before.license.serial != e.license.serial || !before.license.licenseId.equals(e.license.licenseId))) {
            LicenseLog.log(0, "State " + before.state.id()
                + (before.reason != null ? " (" + before.reason + ")" : "") + " -> " + e.state.id()
                + (e.reason != null ? " (" + e.reason + ")" : "")
                + (e.license != null ? ", " + describe(e.license) : "")
                + (why != null ? " [" + why + "]" : ""));
            // Passing the change on must never break the licensing loop.
            try { config.notices.changed(before, e, this); }
            catch (Throwable t) { LicenseLog.log(0, "The license change could not be passed on: " + t); }
        }
        return e;
    }

    Entitlements compute() {
        Instant now = clock.now();
        License l = held;
        if (l == null) {
            Entitlements p = heldProblem;
            if (p != null) return p;
            // released() writes "released" here; the default reason is no_license.
            return Entitlements.unlicensed(store.get("unlicensed_reason", "no_license"), now);
        }
        // The service's stored state counts only for the license it was given for.
        String statusState = null;
        // The service's revoked or suspended state applies only while its license id matches the
        // held license. Otherwise it is ignored.
        if (l.licenseId.equals(store.get("status_license_id"))) statusState = store.get("status_state");
        return Entitlements.of(l, now, l.dateReason(now, config.buildSignedAt), statusState, config.fips.getAsBoolean(), note);
    }

    public License held() { return held; }
    public TrustedClock clock() { return clock; }
    public ActiveUsers activeUsers() { return activeUsers; }


    // -----------------------------------------------------------------------------------------------
    // Adopt, store, release
    // -----------------------------------------------------------------------------------------------

    /** Verifies text, stores it and holds it. */
    synchronized License apply(String text, String how) throws LicenseException {
        License l = verifier.verify(text, expect());
        // The license is stored before it is held. If it cannot be stored, nothing changes and the
        // verified license is not held.
        try { store.license(text); }
        catch (IOException e) {
            throw new LicenseException("format",
                "The license verified but could not be stored in " + store.dir + ": " + e.getMessage());
        }
        store.serialApplied(l.licenseId, l.serial);
        // Another license or a newer serial drops the service's stored state.
        if (!l.licenseId.equals(store.get("status_license_id"))
                || l.serial > parseLong(store.get("status_serial"), -1)) {
            store.put("status_state", null);
        }
        store.put("unlicensed_reason", null);
        held = l;
        heldProblem = null;
        note = null;
        // A client that already exists is told the new license's urls. A client built later reads
        // them from the held license.
        if (client != null) client.urls(urls(l));
        store.saveQuietly();
        LicenseLog.log(0, "License applied (" + how + "): " + describe(l) + ".");
        publish(how);
        return l;
    }

    static long parseLong(String s, long def) {
        // A null or non-numeric text gives the default.
        try { return Long.parseLong(s); } catch (Exception e) { return def; }
    }

    ServiceClient client() {
        ServiceClient c = client;
        if (c == null) {
            synchronized (this) {
                // Double-checked creation. The field is volatile, so another thread never sees a
                // half-built client. The urls come from the license held at creation time.
                if (client == null) client = new ServiceClient(urls(held), signer(), verifier, clock, config.transport);
                c = client;
            }
        }
        return c;
    }

    void newClient() { client = null; }

    List<String> urls(License l) {
        if (l != null && !l.checkinUrls.isEmpty()) return l.checkinUrls;
        return config.defaultUrls;
    }

    NodeInfo node() { return config.node.get(); }


    // -----------------------------------------------------------------------------------------------
    // Activation and the offline request
    // -----------------------------------------------------------------------------------------------

    /**
     * Activates a purchase token and applies the license the service sends.
     */
    public Result activate(String token, String seat) {
        // All whitespace is removed, including inner whitespace, so a token wrapped across lines
        // still matches. The length limit applies after the removal.
        String t = token == null ? "" : token.trim().replaceAll("\\s+", "");
        if (t.isEmpty()) return error("token_missing", "Paste the token from the portal.");
        if (t.length() > 512) return error("token_unknown", "This token is not valid. Copy it again from the portal.");
        // The seat defaults to production when missing or blank. Case is ignored, so "Test" is
        // accepted.
        String s = seat == null || seat.trim().isEmpty() ? "production" : seat.trim().toLowerCase(Locale.ROOT);
        if (!s.equals("production") && !s.equals("test")) return error("bad_request", "The seat is production or test.");
        // Lock order is callLock, then the coordinator (apply, status and publish are
        // synchronized). Taking them the other way round could deadlock against the ticker.
        synchronized (callLock) {
            try {
                ServiceClient.Answer a = client().activate(t, Licensing.snapshot().product,
                    ACCEPTS, s, node());
                License l = apply(a.license, "activation");
                status(a.status, "activation");
                Map<String, Object> m = summaryMap();
                m.put("message", "Activated: " + title(l) + ", " + l.licenseId
                    + (l.paidThrough != null ? ", paid through " + l.paidThrough : "") + ".");
                return new Result(true, m);
            } catch (ServiceException e) {
                // The token is replaced by <token> wherever it appears, so it never reaches the
                // log.
                LicenseLog.log(0, "Activation refused: " + scrub(e.toString(), t));
                return serviceError(e, t);
            } catch (LicenseException e) {
                LicenseLog.log(0, "The license the service sent does not verify (" + e.reason + "): " + e.getMessage());
                return error("license_bad",
                    "The license the service sent does not verify (" + e.reason + "): " + e.getMessage(),
                    "reason", e.reason);
            } catch (RuntimeException e) {
                // Any other failure is taken as the node identity being unavailable.
                LicenseLog.log(0, "Activation failed: " + scrub(String.valueOf(e), t));
                return error("node_identity",
                    "This server has no node identity to activate with: "
                        + scrub(String.valueOf(e.getMessage()), t));
            }
        }
    }

    /**
     * Writes the activation request for an offline server.
     */
    public Result request(String seat) {
        String s = seat == null || seat.trim().isEmpty() ? "production" : seat.trim().toLowerCase(Locale.ROOT);
        try {
            String text = ActivationRequest.make(signer(), Licensing.snapshot().product,
                ACCEPTS, s, node(), clock.now().truncatedTo(ChronoUnit.SECONDS));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("request", text);
            m.put("message", "Paste this request in the portal under your license, "
                + "Activate an offline server. Upload the file it gives you here.");
            return new Result(true, m);
        } catch (Exception e) {
            return error("node_identity", "The activation request could not be made: " + e.getMessage());
        }
    }

    /**
     * Applies a complete signed license file pasted or uploaded.
     */
    public Result importFile(String text, String how) {
        if (text == null || text.trim().isEmpty())
            return error("file_missing", "Upload the license file the portal gave you.");
        // The limit counts characters, not bytes.
        if (text.length() > 64 * 1024)
            return error("format", "This is not a license file (larger than 64 KB).");
        synchronized (callLock) {
            try {
                License l = apply(text, how);
                Entitlements e = Licensing.snapshot();
                Map<String, Object> m = summaryMap();
                m.put("message", "License applied: " + title(l) + ", " + l.licenseId
                    + (l.paidThrough != null ? ", paid through " + l.paidThrough : "")
                    + (e.state == Entitlements.State.LIMITED ? ". It runs in limited mode: " + e.reason : "") + ".");
                return new Result(true, m);
            } catch (LicenseException e) {
                LicenseLog.log(0, "License file refused (" + how + ", " + e.reason + "): " + e.getMessage());
                return error(e.reason, e.getMessage(), "reason", e.reason);
            }
        }
    }

    /**
     * The import folder: files dropped here are applied like uploads, one at a time, and
     * renamed so they are not tried twice.
     */
    void importFolder() {
        File d = store.importDir();
        File[] list = d.listFiles();
        if (list == null) return;
        for (File f : list) {
            // Hidden files and files already marked applied or refused are skipped.
            if (!f.isFile() || f.getName().startsWith(".")
                || f.getName().endsWith(".applied") || f.getName().endsWith(".refused")) continue;
            try {
                String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                Result r = importFile(text, "import folder " + f.getName());
                // The suffix marks a file as done, and the filter above skips it after that. If
                // the rename fails, the file is deleted so it is not applied again every tick. A
                // file that cannot be read is left in place and tried on the next tick.
                File to = new File(d, f.getName() + (r.ok ? ".applied" : ".refused"));
                if (!f.renameTo(to)) f.delete();
                LicenseLog.log(0, "Import folder: " + f.getName()
                    + (r.ok ? " applied." : " refused: " + r.message()));
            } catch (Exception e) {
                LicenseLog.log(0, "Import folder: " + f.getName() + " could not be read: " + e);
            }
        }
    }

    /**
     * Releases this server's seat back to the license; this server then runs unlicensed.
     */
    public Result release() {
        // The license is read before the lock, and the service is asked to release that one.
        License l = held;
        if (l == null) return error("no_license", "This server holds no license to release.");
        synchronized (callLock) {
            try {
                ServiceClient.Answer a = client().release(l.licenseId);
                status(a.status, "release");
                // The status call may already have released the license (state "released").
                // Checking again avoids releasing twice.
                if (held != null) released("release");
                Map<String, Object> m = summaryMap();
                m.put("message", "Released: the seat is free. This server serves no users until a license is activated.");
                return new Result(true, m);
            } catch (ServiceException e) {
                return serviceError(e, null);
            }
        }
    }

    /**
     * The server is no longer licensed: remove the stored license and publish the unlicensed state.
     */
    synchronized void released(String how) {
        try { store.license(null); }
        catch (IOException e) { LicenseLog.log(0, "The released license could not be removed: " + e); }
        held = null;
        heldProblem = null;
        note = null;
        store.put("unlicensed_reason", "released");
        store.put("status_state", null);
        store.saveQuietly();
        publish(how);
    }


    // -----------------------------------------------------------------------------------------------
    // Check-in and status
    // -----------------------------------------------------------------------------------------------

    /**
     * Checks in now, whatever the schedule says. The answer brings the service's state and
     * possibly a license to apply.
     */
    public Result checkin(boolean manual) {
        License l = held;
        if (l == null) return error("no_license", "This server holds no license to check in.");
        synchronized (callLock) {
            Instant now = clock.now();
            // The attempt time is recorded before the call, so it shows even when the call fails.
            // It is saved by the save in either outcome.
            store.instant("last_checkin", now);
            try {
                ServiceClient.Answer a = client().checkin(l.licenseId, l.serial, l.product, node(), usage());
                String result = a.status.state;
                // A license is applied only when the service also reports the license as active.
                if (a.license != null && "active".equals(a.status.state)) {
                    // A license that does not verify leaves the held one in place.
                    try {
                        // Apply only when it differs from the stored license.
                        License n = held;
                        // The check compares the text with the stored license. A check-in that
                        // returns the same license does not re-apply it, store it again or
                        // republish it.
                        if (n == null || !a.license.equals(store.license()))
                            apply(a.license, "check-in");
                    } catch (LicenseException e) {
                        LicenseLog.log(0, "The license the check-in brought does not verify (" + e.reason + "): "
                            + e.getMessage() + ". The license held stays.");
                        // The check-in still counts as successful and is scheduled as usual. Only
                        // the recorded result shows the bad license.
                        result = "license_bad:" + e.reason;
                    }
                }
                status(a.status, "check-in");
                store.instant("last_checkin_ok", clock.now());
                store.put("last_checkin_result", result);
                store.instant("last_checkin_service_time", a.status.serverTime);
                store.put("checkin_failing_since", null);
                store.put("activation_unknown", null);
                // A successful check-in restarts the runtime accumulation.
                runtimeBaseNanos = config.nanos.getAsLong();
                store.put("runtime_hours", null);
                activeUsers.checkedIn();
                if (lastFailure != null)
                    LicenseLog.log(0, "Check-in works again (" + result + ").");
                lastFailure = null;
                failuresInARow = 0;
                nextCheckin = clock.now().plus(ServiceClient.nextCheckin(a.status, random));
                store.instant("next_checkin", nextCheckin);
                store.saveQuietly();
                revocationsDaily();
                Map<String, Object> m = summaryMap();
                m.put("message", "Checked in: " + result + ".");
                return new Result(true, m);
            } catch (ServiceException e) {
                failed(e, manual);
                return serviceError(e, null);
            }
        }
    }

    /** Records a failed check-in and schedules the retry. */
    void failed(ServiceException e, boolean manual) {
        // A manual check-in refused as too soon is not counted as a failure.
        if ("too_soon".equals(e.error) && manual) return;
        failuresInARow++;
        store.put("last_checkin_result", e.error);
        // This is set only by the first failure in a row; a successful check-in clears it. It
        // therefore marks the start of the current failing streak.
        if (store.get("checkin_failing_since") == null) store.instant("checkin_failing_since", clock.now());
        if ("activation_unknown".equals(e.error)) {
            store.put("activation_unknown", "true");
        }
        // The retry delay is derived from the failures in a row and the exception. The counter
        // goes back to 0 only on success.
        nextCheckin = clock.now().plus(ServiceClient.retryAfterFailure(failuresInARow, e));
        store.instant("next_checkin", nextCheckin);
        store.saveQuietly();
        // The failure is logged only when its error code changes, so a service that stays down
        // gives one line, not one per retry.
        if (!e.error.equals(lastFailure))
            LicenseLog.log(0, "Check-in failed: " + e + ". Next try " + nextCheckin
                + ". An unreachable service never limits a license that is still valid.");
        lastFailure = e.error;
    }

    /** Stores the service's status answer and publishes the result. */
    synchronized void status(Status s, String how) {
        if (s == null) return;
        store.put("status_license_id", s.licenseId);
        store.put("status_serial", Long.toString(s.serial));
        Object used = s.payload.get("seats_used");
        // A missing or non-numeric count removes the stored one.
        store.put("seats_used", used instanceof Number ? Long.toString(((Number) used).longValue()) : null);
        store.put("notices", noticesJson(s.notices));
        // The seat was released: released() saves and publishes. The early return keeps a second
        // publish from following.
        if ("released".equals(s.state)) {
            // The service says this server's seat is free: the server runs unlicensed.
            store.put("status_state", null);
            LicenseLog.log(0, "The service says this server's seat was released (" + how + ").");
            released(how);
            return;
        }
        // Only revoked and suspended are kept as a state.
        if ("revoked".equals(s.state) || "suspended".equals(s.state)) store.put("status_state", s.state);
        else store.put("status_state", null);
        store.saveQuietly();
        publish(how);
    }

    static String noticesJson(List<License.Notice> list) {
        List<Object> l = new ArrayList<>();
        if (list != null) for (License.Notice n : list)
            l.add(Json.obj("id", n.id, "level", n.level, "text", n.text,
                "until", n.until == null ? null : n.until.toString()));
        return Json.write(l);
    }

    /** The usage the check-in reports: the application's counters, active users and runtime hours. */
    Map<String, Object> usage() {
        Map<String, Object> u = new LinkedHashMap<>();
        if (config.usage != null) { Map<String, Object> h = config.usage.get(); if (h != null) u.putAll(h); }
        u.put("active_users_30d", activeUsers.count(clock.now()));
        u.put("runtime_hours", runtimeHours());
        return u;
    }

    /** Runtime hours since the last successful check-in, monotonic. */
    double runtimeHours() {
        double stored;
        try { stored = Double.parseDouble(store.get("runtime_hours", "0")); }
        catch (NumberFormatException e) { stored = 0; }
        // 3.6e12 nanoseconds make an hour. For example, 90 minutes since the base gives 5.4e12 /
        // 3.6e12 = 1.5 hours, added to the stored hours.
        double h = stored + (config.nanos.getAsLong() - runtimeBaseNanos) / 3_600_000_000_000d;
        // For example, 1.26 becomes 13 / 10.0 = 1.3.
        return Math.round(h * 10) / 10.0;   // rounded to a tenth of an hour
    }


    // -----------------------------------------------------------------------------------------------
    // Revocations
    // -----------------------------------------------------------------------------------------------

    /** Fetches the revocation list at most once a day. */
    void revocationsDaily() {
        Instant last = store.instant("revocations_at");
        Instant now = clock.now();
        // The time is written before the fetch, so a failed fetch also waits a day before the next
        // try.
        if (last != null && last.isAfter(now.minus(Duration.ofDays(1)))) return;
        store.instant("revocations_at", now);
        try {
            Revocations r = client().revocations();
            // Only a list with a positive number is stored. The verifier keeps the list read at
            // construction, so a newly stored list is used after the next construction.
            if (r != null && r.number > 0) {
                store.put("revocations", r.text());
                store.saveQuietly();
            }
        } catch (Exception e) {
            LicenseLog.log(1, "The revocation list could not be fetched: " + e);
        }
    }


    // -----------------------------------------------------------------------------------------------
    // The test
    // -----------------------------------------------------------------------------------------------

    /** Runs the step-by-step diagnostic and saves its result for the status. */
    public Map<String, Object> test() {
        synchronized (callLock) {
            Map<String, Object> r = new LicenseTest(this).run();
            store.put("last_test", Json.write(r));
            store.saveQuietly();
            return r;
        }
    }


    // -----------------------------------------------------------------------------------------------
    // The ticker
    // -----------------------------------------------------------------------------------------------

    void run() {
        while (!stopped) {
            // stop() sets the stopped flag before interrupting, so the interrupt ends the loop. An
            // interrupt without stop only cuts this sleep short and runs a tick early.
            try { Thread.sleep(60_000); }
            catch (InterruptedException e) {
                if (stopped) return;
            }
            try { tick(); }
            catch (Throwable t) { LicenseLog.log(0, "The license tick failed: " + t); }
        }
    }

    /** One ticker pass: import folder, evaluate, due check-in, the high-water write at most
     *  hourly, and the notices. Public so tests can drive the pass synchronously. */
    public void tick() {
        importFolder();
        evaluate();
        Instant now = clock.now();
        Instant due = nextCheckin;
        // The check-in is due when no time is scheduled or when the scheduled time has been
        // reached. Without a held license, nothing is checked in.
        if (held != null && (due == null || !now.isBefore(due))) {
            Result r = checkin(false);
            if (!r.ok) LicenseLog.log(2, "Scheduled check-in: " + r.message());
        }
        // The high-water mark is written at most once an hour, plus once on stop.
        if (lastHighWaterWrite == null || now.isAfter(lastHighWaterWrite.plus(Duration.ofHours(1))))
            writeHighWater();
        try { config.notices.tick(Licensing.snapshot(), this); }
        catch (Throwable t) { LicenseLog.log(1, "License notices: " + t); }
    }

    /** Writes the high-water mark and the runtime accumulation. */
    public synchronized void writeHighWater() {
        lastHighWaterWrite = clock.now();
        // The hours are folded into the store before the base is reset. Resetting first would lose
        // the hours since the last write; never resetting would count them twice.
        store.instant("high_water", clock.highWater());
        store.put("runtime_hours", Double.toString(runtimeHours()));
        runtimeBaseNanos = config.nanos.getAsLong();
        activeUsers.save();
        store.saveQuietly();
    }


    // -----------------------------------------------------------------------------------------------
    // The status object
    // -----------------------------------------------------------------------------------------------

    /** The status object. Keys are ordered; null means the fact does not apply. */
    public Map<String, Object> summaryMap() {
        Entitlements e = Licensing.snapshot();
        // In limited mode the snapshot carries the license while held is null. The held license is
        // the fallback.
        License l = e.license != null ? e.license : held;
        Instant now = clock.now();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("state", e.state.id());
        // The reason is shown only for states that are not active, expiring or unpaid.
        m.put("reason", e.state == Entitlements.State.ACTIVE || e.state == Entitlements.State.EXPIRING
            || e.state == Entitlements.State.UNPAID ? null : e.reason);
        if (note != null) m.put("note", note);
        m.put("license_id", l == null ? null : l.licenseId);
        m.put("serial", l == null ? null : l.serial);
        // The product the server runs as and its name.
        m.put("product", e.product);
        m.put("product_name", ProductRules.name(e.product));
        m.put("trial", l != null && l.trial());
        m.put("edition", l == null ? null : l.edition);
        m.put("type", l == null ? null : l.type);
        m.put("temporary", l != null && l.flag("temporary"));
        // A tied license names what it is tied to.
        m.put("tied_role", l == null ? null : l.tiedRole());
        m.put("tied_to", l != null && l.tiedRole() != null ? l.tiedTo() : null);
        m.put("licensee", l == null ? null : Json.obj("name", l.licenseeName, "email", l.licenseeEmail));
        m.put("features", l == null ? new ArrayList<>() : new ArrayList<>(l.features));
        // Running trials with their remaining whole days.
        List<Object> trials = new ArrayList<>();
        if (l != null) for (License.Trial t : l.liveTrials(now))
            trials.add(Json.obj("feature", t.feature, "ends_at", t.endsAt.toString(),
                "days_left", Math.max(0, Duration.between(now, t.endsAt).toDays())));
        m.put("trials", trials);
        // Every limit is reported; without a license, the free value.
        Map<String, Object> lim = new LinkedHashMap<>();
        for (Limit x : Limit.values())
            // Project hours appear only when the license carries them.
            if (x != Limit.PROJECT_HOURS || l != null && l.limits.has(x))
                lim.put(x.id, x == Limit.PROJECT_HOURS
                    ? (Object) l.limits.projectHours()
                    : (l == null ? x.freeValue : l.limits.get(x)));
        m.put("limits", lim);
        m.put("effective_features", e.featureIds());
        m.put("paid_through", l != null && l.paidThrough != null ? l.paidThrough.toString() : null);
        m.put("expires_at", l != null && l.expiresAt != null ? l.expiresAt.toString() : null);
        m.put("updates_until", l != null && l.updatesUntil != null ? l.updatesUntil.toString() : null);
        // Seats: the license's totals, with the service's last count of used seats when known.
        m.put("seat", l == null ? null : l.seat);
        Map<String, Object> seats = l == null ? null : Json.obj(
            "total", l.limits.get(Limit.SEATS),
            "test", l.limits.get(Limit.TEST_SEATS));
        if (seats != null && store.get("seats_used") != null) {
            seats = new LinkedHashMap<>(seats);
            seats.put("used", parseLong(store.get("seats_used"), 0));
        }
        m.put("seats", seats);
        // The paid period and the days left in it.
        if (l != null && l.paidThrough != null) {
            LocalDate today = LocalDate.ofInstant(now, ZoneOffset.UTC);
            boolean temporary = l.flag("temporary");
            // A temporary license's period starts at issued_at, otherwise a year before paid_through.
            m.put("period_start", temporary && l.issuedAt != null
                ? LocalDate.ofInstant(l.issuedAt, ZoneOffset.UTC).toString()
                : l.paidThrough.minusYears(1).plusDays(1).toString());
            // The count is whole UTC days from today to paid_through, and 0 once that day has
            // passed.
            m.put("days_left", Math.max(0, ChronoUnit.DAYS.between(today, l.paidThrough)));
            m.put("renewal_invoice_from",
                temporary || l.tiedRole() != null ? null : l.paidThrough.minusDays(60).toString());
        } else {
            m.put("period_start", null);
            m.put("days_left", null);
            m.put("renewal_invoice_from", null);
        }
        // A perpetual license covers builds signed before the end of its updates-until day.
        boolean covered = l == null || config.buildSignedAt == null || !"perpetual".equals(l.type)
            || config.buildSignedAt.isBefore(License.endOfDay(l.updatesUntil));
        m.put("build", Json.obj("version", config.buildVersion,
            "signed_at", config.buildSignedAt == null ? null : config.buildSignedAt.toString(),
            "covered", covered));
        m.put("last_checkin", store.get("last_checkin") == null ? null : Json.obj(
            "at", store.get("last_checkin"), "result", store.get("last_checkin_result"),
            "ok_at", store.get("last_checkin_ok"), "service_time", store.get("last_checkin_service_time")));
        Instant nc = nextCheckin;
        m.put("next_checkin", l != null && nc != null ? nc.toString() : null);
        Object lastTest = null;
        String lt = store.get("last_test");
        // An unreadable stored test result shows as null.
        if (lt != null) { try { lastTest = Json.parse(lt); } catch (Exception ex) { lastTest = null; } }
        m.put("last_test", lastTest);
        m.put("notices", notices(e, l, now));
        // The node identity by id and fingerprint only.
        Map<String, Object> node = new LinkedHashMap<>();
        try {
            NodeSigner s = signer();
            node.put("id", s.nodeId());
            node.put("fingerprint", LicenseVerifier.fingerprint(pin(s)));
        } catch (RuntimeException ex) {
            node.put("problem", String.valueOf(ex.getMessage()));
        }
        m.put("node", node);
        m.put("dev_root", e.devRoot || l != null && l.devRoot());
        m.put("trusted_time", now.toString());
        m.put("clock_back", clock.clockBack());
        m.put("portal", PORTAL);
        return m;
    }

    public String summaryJson() { return Json.write(summaryMap()); }

    /** Notices: the license's own, the service's stored ones, and the server's; expired ones are left out. */
    List<Object> notices(Entitlements e, License l, Instant now) {
        List<Object> out = new ArrayList<>();
        if (l != null) for (License.Notice n : l.notices)
            if (n.until == null || now.isBefore(n.until))
                out.add(Json.obj("id", n.id, "level", n.level, "text", n.text,
                    "until", n.until == null ? null : n.until.toString()));
        String sn = store.get("notices");
        if (sn != null) {
            try {
                Object o = Json.parse(sn);
                if (o instanceof List) for (Object x : (List<?>) o) {
                    // Expired notices are left out against the trusted time.
                    if (x instanceof Map) {
                        Object until = ((Map<?, ?>) x).get("until");
                        // An entry whose until is unreadable raises an exception, and the catch
                        // below ends the whole stored list there.
                        if (until != null && !now.isBefore(Instant.parse(until.toString()))) continue;
                        out.add(x);
                    }
                }
            } catch (Exception ex) {}
        }
        out.addAll(config.notices.serverNotices(e, this));
        return out;
    }

    static String describe(License l) {
        return l.licenseId + " serial " + l.serial + " (" + l.edition + ", " + l.type
            + (l.paidThrough != null ? ", paid through " + l.paidThrough : "")
            + (l.expiresAt != null ? ", expires " + l.expiresAt : "")
            + (l.updatesUntil != null ? ", updates until " + l.updatesUntil : "") + ")";
    }

    /**
     * A license's edition in words for the status heading.
     */
    public static String title(License l) {
        String e = l.edition == null ? "" : l.edition;
        String name;
        switch (e) {
            case "free": name = "Free"; break;
            case "standard": name = "Standard"; break;
            case "business": name = "Business"; break;
            case "enterprise": name = "Enterprise"; break;
            case "enterprise_pack10": name = "Enterprise 10-server pack"; break;
            case "enterprise_site": name = "Enterprise Site"; break;
            // This edition returns its own title with no common prefix, and adds " Trial" for a
            // trial license.
            case "orchestrator": return "CrushMFT Orchestrator" + (l.trial() ? " Trial" : "");
            default: name = e; break;
        }
        return "CrushMFT27 " + name;
    }

    static String scrub(String s, String token) {
        // A null or empty token returns the text unchanged; otherwise every occurrence is
        // replaced.
        if (s == null || token == null || token.isEmpty()) return s;
        return s.replace(token, "<token>");
    }


    // -----------------------------------------------------------------------------------------------
    // Results and facade statics
    // -----------------------------------------------------------------------------------------------

    /** A failed result from one code and one sentence. */
    static Result error(String code, String message, Object... extra) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", code);
        m.put("message", message);
        // Extras are read as key/value pairs; a trailing key without a value is ignored.
        for (int i = 0; i + 1 < extra.length; i += 2) m.put(String.valueOf(extra[i]), extra[i + 1]);
        return new Result(false, m);
    }

    /** A failed service call as a result object: the service's answer keys pass through, except
     *  the token, and one sentence is added. */
    static Result serviceError(ServiceException e, String token) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> x : e.answer.entrySet()) {
            // The service's own answer keys are copied first. The error and message written after
            // them override any keys of the same name.
            if (!x.getKey().equals("token")) m.put(x.getKey(), x.getValue());
        }
        m.put("error", e.error);
        // Release and check-in pass a null token, which leaves the message as it is.
        m.put("message", scrub(words(e), token));
        if (e.httpStatus > 0) m.put("http_status", e.httpStatus);
        if (e.serviceTime() != null) m.put("server_time", e.serviceTime().toString());
        if (e.verifyReason != null) m.put("reason", e.verifyReason);
        return new Result(false, m);
    }

    /** The one sentence for an error code. */
    static String words(ServiceException e) {
        switch (e.error) {
            case "token_unknown": return "This token is not valid. Copy it again from the portal.";
            case "seats_full": return "All seats of this license are in use. Release one in the portal, or buy another server license.";
            case "license_suspended": case "license_revoked":
                return "This license is " + (e.error.equals("license_revoked") ? "revoked" : "suspended")
                    + ". Contact support.";
            case "clock_skew": return "The license service refused this server's clock"
                + (e.serviceTime() != null ? " (the service's time is " + e.serviceTime() + ")" : "")
                + ". Set the clock right and try again.";
            case "activation_unknown": return "Check-in not recognised; activate again if this persists.";
            case "unreachable": {
                // The full stop is added only when the message has none.
                String m = String.valueOf(e.getMessage());
                return "The license service could not be reached: " + e.getMessage()
                    + (m.endsWith(".") ? "" : ".") + " Run Test connection to see where it stops.";
            }
            default: return e.getMessage();
        }
    }

    /** Whether {@code f} is licensed in the current snapshot. */
    public static boolean has(Feature f) { return Licensing.has(f); }

    /** A sorted copy. */
    static List<String> sorted(Collection<String> c) {
        // The input collection is copied, not sorted in place.
        List<String> l = new ArrayList<>(c);
        Collections.sort(l);
        return l;
    }
}
