package com.branevik.job.link;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** One side of an open job link, over any {@link Transport}.
 *
 *  <p>The byte layer between the wire and the protocol: an 8-byte
 *  preface, a challenge-response where each side proves it holds the
 *  engine's shared key, then a reader thread, a writer thread, and a
 *  liveness timer. {@link Dialer} builds the engine side of this.
 *
 *  <p>Four channels. Channel 0 jumps the queue whenever it has frames;
 *  the other three share the writer by weighted round-robin so none
 *  can starve the rest. */
public final class Connection {

    public static final int MAJOR = 1;
    public static final int MINOR = 0;      // what this build speaks
    /**
     * First four bytes of the 8-byte preface; bytes 4 and 5 carry MAJOR and MINOR, and the last
     * two are sent as zero.
     */
    static final byte[] MAGIC = {'C','J','L','K'};

    /** Largest number of bytes a single channel other than 0 may have
     * waiting to go out before sends fail instead of growing the queue
     * without bound. */
    public static final long CHANNEL_LIMIT = 64L << 20;
    /** Milliseconds a connection may exist without a handshake completing. */
    public static final long HANDSHAKE_MS = 10_000;
    /** Weighted round-robin for channels 1-3. */
    static final int[] SCHEDULE = {Msg.EVENTS_CH,Msg.EVENTS_CH,Msg.EVENTS_CH,Msg.EVENTS_CH, Msg.CALLS,Msg.CALLS,Msg.CALLS,Msg.CALLS, Msg.BULK};

    /**
     * One daemon thread runs the silence sweep, failure pruning, every handshake guard and every
     * bye() deadline, so a task that blocks here delays all of them.
     */
    static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(
            r -> { Thread t = new Thread(r, "job-link-timer"); t.setDaemon(true); return t; });
  static final Set<Connection> OPEN = ConcurrentHashMap.newKeySet();

  /** Consecutive failed handshakes per sender address, each entry a
   *  count and the time of the last failure. A success clears it. */
  static final ConcurrentHashMap<String, long[]> FAILURES = new ConcurrentHashMap<>();
  /**
   * 600,000 ms.
   */
  static final long   FAILURES_FOR = 10L * 60_000;     // a quiet address is forgiven
  static final int    FAILURES_MAX = 10_000;           // beyond this the map is cleared
  /**
   * Returns how many failures in a row this address has, counting this one. With three failures a
   * minute apart it returns 3; after eleven quiet minutes the next failure returns 1.
   */
  static int failed(String address) {
    // When the map is full and a new address fails, forget everything
    // rather than grow without bound.
    if (FAILURES.size() >= FAILURES_MAX && !FAILURES.containsKey(address)) FAILURES.clear();
    // compute runs atomically per key, so two failures from one address at once both count.
    long[] f = FAILURES.compute(address, (k, v) -> {
      long now = System.currentTimeMillis();
      // An address quiet for longer than FAILURES_FOR starts over.
      if (v == null || now - v[1] > FAILURES_FOR) v = new long[2];
      v[0]++; v[1] = now;
      return v;
    });
    // The count is a long; it is clamped so the int result never wraps negative.
    return (int)Math.min(f[0], Integer.MAX_VALUE);
  }
  static {
    // Close started connections that have heard nothing for too long.
    TIMER.scheduleWithFixedDelay(() -> {
      long now = System.currentTimeMillis();
      for (Connection c : OPEN) {
        if (!c.started) continue;                        // a handshake in progress has its own guard
        if (now - c.last_in > c.silence_ms)
          c.close("nothing heard for " + ((now - c.last_in) / 1000) + " s");
      }
    }, 1, 1, TimeUnit.SECONDS);
    // Drop failure records older than FAILURES_FOR.
    TIMER.scheduleWithFixedDelay(() -> {
      long now = System.currentTimeMillis();
      FAILURES.entrySet().removeIf(e -> now - e.getValue()[1] > FAILURES_FOR);
    }, 60, 60, TimeUnit.SECONDS);
  }

  /** What the connection hands its frames and its close to. */
  public interface Handler {
    /** Called on the reader thread for every frame of a known type.
     *  Throwing closes the connection. */
    void frame(Connection c, int type, Map body) throws Exception;
    /** Called once, on whatever thread noticed first. */
    void closed(Connection c, String reason);
  }

    /** How to hold the shared keys this side knows. A map is the
     *  common case; implement it yourself to look the key up in a
     *  database, never hold a secret past the handshake, or accept
     *  only names matching a rule you would otherwise have to keep in
     *  lockstep with the list. */
    public interface Keys {
        /** The key the named peer proves itself by, or null to refuse
         *  them without saying which names we know. */
        byte[] key(String peer_id);
    }

  final Transport t;
  final LinkLog log;
  final DataInputStream in;
  final OutputStream out;
    /** The transport's description of the other end. */
  public final String peer;
    /** What the peer calls itself: the orchestrator id on an engine's
     *  side, the authenticated engine id on the accepting side. Set
     *  during the handshake, readable afterwards. */
  public volatile String peer_id = "";

  /** The transport's address for the other side. */
  public String peerAddress() { return t.peer(); }
  /**
   * The lower of the two sides' minors. A peer sending minor 3 to a build with MINOR 0 agrees on
   * 0.
   */
  public volatile int minor = MINOR;    // agreed minor version, set during the preface

  // Inbound Java filter: null accepts none. Accepting Java off the wire
  // controls what runs here, choose per peer when you do it at all.
  volatile String  java_filter   = null;
  volatile boolean allow_java_out = false;
  /**
   * 104857600 is 100 MB, the same ceiling limitFrames clamps to.
   */
  volatile int     max_frame      = 104857600;            // see limitFrames()
  public volatile long silence_ms = 15_000;       // the timer closes a started link silent this long

  /** When the last frame arrived. */
  volatile long last_in = System.currentTimeMillis();
  volatile boolean started = false;                // set by start(); the silence timer skips links not yet started
  final Object lock = new Object();
  /**
   * Indexed by frame channel 0 to 3. These queues, queued, turn and closing are only touched while
   * holding lock.
   */
  final ArrayDeque<Frame>[] queues = new ArrayDeque[4];
  /**
   * Byte totals for each queue: enqueue adds a frame's size and take subtracts the same amount.
   */
  final long[] queued = new long[4];
  int turn = 0;
  boolean closing = false;
  final AtomicBoolean closed = new AtomicBoolean(false);
  volatile String close_reason = "";
  volatile Handler handler;

  public final AtomicLong frames_in = new AtomicLong(), frames_out = new AtomicLong();
  public final AtomicLong bytes_in = new AtomicLong(), bytes_out = new AtomicLong();
  /** Frames of an unknown extension type (0x8000 and up), skipped. */
  public final AtomicLong skipped = new AtomicLong();

  /** Free for whatever the caller needs per connection. */
  public final Map<String, Object> attributes = new ConcurrentHashMap<>();

  Connection(Transport t, LinkLog log) throws IOException {
    this.t = t; this.log = log != null ? log : LinkLog.none();
    peer = t.peer();
    this.in = new DataInputStream(new BufferedInputStream(t.in(), 64 << 10));
    this.out = new BufferedOutputStream(t.out(), 64 << 10);
    for (int x = 0; x < 4; x++) queues[x] = new ArrayDeque<>();
  }

  /** Dial side of the handshake. It reads on the caller's thread; a
   *  guard closes the connection if it takes longer than
   *  HANDSHAKE_MS, which bounds every blocking call. */
  public static Connection dial(Transport t, Identity me, LinkLog log) throws IOException {
    Connection c = new Connection(t, log);
    // The guard starts before the preface, so every blocking read below falls within HANDSHAKE_MS.
    ScheduledFuture guard = c.guard();
    try {
      c.preface();
      Map challenge = c.readNow(Msg.CHALLENGE);
      String orch = Values.s(challenge, "orch");
      byte[] no = Values.bytes(challenge, "nonce");
      if (no == null || no.length != 32) throw new IOException("the orchestrator's challenge has no proper nonce");
      byte[] ne = Identity.random(32);
      // The proof covers both nonces and both ids, and the "E" label keeps it from serving as the
      // orchestrator's "O" proof, whose nonces also come in the other order.
      c.sendNow(Msg.ANSWER, Values.of(
          "engine", me.id, "nonce", ne, "mac", Identity.mac(me.key, "E", orch, me.id, no, ne)));
      Map ok = c.readNow(Msg.PROVEN);
      if (!Identity.same(Values.bytes(ok, "mac"), Identity.mac(me.key, "O", orch, me.id, ne, no)))
        throw new IOException("the orchestrator could not prove that it holds this engine's key");
      // peer_id is set only once the orchestrator has proved the key.
      c.peer_id = orch;
      return c;
    } catch (IOException e) {
      // The handler is still null at this point, so closing here logs nothing through a handler;
      // the caller sees the rethrown exception.
      c.close("handshake: " + e.getMessage());
      throw e;
    } finally { guard.cancel(false); }
  }

  /** Accept from a transport. Same guard on the caller's thread,
   *  which here is the accept loop. */
    public static Connection accept(Transport t, String orch_id, Keys keys, LinkLog log) throws IOException {
    Connection c = new Connection(t, log);
    ScheduledFuture guard = c.guard();
    String engine_id = "";
    try {
      c.preface();
      byte[] no = Identity.random(32);
      c.sendNow(Msg.CHALLENGE, Values.of("orch", orch_id, "nonce", no));
      // An unknown name is refused the same way, and as slowly, as a
      // bad proof, or timing says which names we know.
      Map reply = c.readNow(Msg.ANSWER);
      engine_id = Values.s(reply, "engine");
        byte[] ne = Values.bytes(reply, "nonce");
        byte[] key = keys.key(engine_id);
        if (key == null || ne == null || ne.length != 32
            || !Identity.same(Values.bytes(reply, "mac"), Identity.mac(key, "E", orch_id, engine_id, no, ne))) {
        // The trailing port is stripped, so reconnects from one host share a count. "host:51234"
        // and "host:51240" both count against "host".
        int n = failed(t.peer().replaceAll(":[0-9]+$", ""));
        // From the fifth failure in a row, the log level rises to 0.
        c.log.log(n >= 5 ? 0 : 1, "Job link: engine " + engine_id + " from "
            + t.peer() + " could not prove its identity (" + n + " in a row from that address)");
        // The accept loop's thread is held for the full two seconds on every failure.
        guard.cancel(false);                             // so the guard does not cut the pause short
        sleep(2_000);                                    // slow down repeated guessing
        throw new IOException("engine " + engine_id + " could not prove its identity");
      }
      // Only a proven engine clears its address's count.
      FAILURES.remove(t.peer().replaceAll(":[0-9]+$", ""));
      c.sendNow(Msg.PROVEN, Values.of("mac", Identity.mac(key, "O", orch_id, engine_id, ne, no)));
      c.peer_id = engine_id;
      return c;
    } catch (IOException e) {
      c.close("handshake: " + e.getMessage());
      throw e;
    } finally { guard.cancel(false); }
    }

    /** Trusted local plumbing, no handshake: only the preface is
     *  exchanged, skipping whatever the other side prints before its
     *  own. peer_id is the name the caller gives. */
    public static Connection trusted(Transport t, String name, LinkLog log) throws IOException {
      Connection c = new Connection(t, log);
      ScheduledFuture guard = c.guard();
      try { c.preface(true); c.peer_id = name; return c; }
      catch (IOException e) { c.close("preface: " + e.getMessage()); throw e; }
      finally { guard.cancel(false); }
    }

  // ---- handshake helpers ----------------------------------------------

  /** Close the connection if HANDSHAKE_MS pass without its handshake
   *  finishing, so the caller's thread is not left stuck reading. */
  ScheduledFuture guard() {
    // Every exit path must cancel this guard. Otherwise it closes a link that has since started.
    return TIMER.schedule(() -> { close("no handshake within " + HANDSHAKE_MS/1000 + " s"); },
        HANDSHAKE_MS, TimeUnit.MILLISECONDS);
  }

  void preface() throws IOException { preface(false); }

    /** Exchange the magic so two different products on one port never
     *  look up each other's keys and then blame each other. When the
     *  wire's other end is plumbing rather than a peer it may print
     *  before it sends its preface; with skip_noise that output is
     *  skipped, up to 64 KB, and logged. */
    void preface(boolean skip_noise) throws IOException {
    byte[] hello = {MAGIC[0], MAGIC[1], MAGIC[2], MAGIC[3],
        (byte)MAJOR, (byte)MINOR, 0, 0};
    // Each side writes its preface before reading, so both can send at once without waiting on the
    // other.
    out.write(hello); out.flush();
    byte[] got = new byte[8];
    try {
            if (skip_noise) {
        StringBuilder noise = new StringBuilder();
        int matched = 0, skipped = 0;
        while (matched < 4) {
          int b = in.read();
          if (b < 0) throw new EOFException("the other side closed before its preface"
              + (noise.length() > 0 ? "; it printed: " + noise : ""));
          // Worked example: "CJCJLK" matches C, J, then the next C breaks the match. The first
          // "CJ" goes to noise, matched restarts at 1 on that C, and the rest completes the magic.
          if (b == (MAGIC[matched] & 0xff)) { matched++; continue; }
          // A false start: what matched so far was noise.
          for (int x = 0; x < matched; x++) noise.append((char)MAGIC[x]);
          matched = b == (MAGIC[0] & 0xff) ? 1 : 0;
          if (matched == 0) noise.append((char)b);
          // Counts only bytes that break a match, 65536 at most.
          if (++skipped > 65536) throw new IOException("no job link preface in the first 64 KB the other side sent");
        }
        if (noise.length() > 0) log.log(1,
            "Job link: " + peer + " printed before its preface: " + noise.toString().trim());
        // The magic was consumed while scanning, so it is copied in here for the check below. Only
        // the version bytes remain to be read.
        System.arraycopy(MAGIC, 0, got, 0, 4);
        in.readFully(got, 4, 4);
      } else in.readFully(got);
    } catch (EOFException e) {
      // Say plainly that the other side closed, since a raw truncation
      // reads as a network fault.
      throw e.getMessage() != null && e.getMessage().startsWith("the other side")
          ? e : new EOFException("the other side closed before its preface");
    }
    if (got[0] != MAGIC[0] || got[1] != MAGIC[1] || got[2] != MAGIC[2] || got[3] != MAGIC[3])
      throw new IOException("the other side does not speak the job link");
    // The major version must be equal; the minor does not.
    if ((got[4] & 0xff) != MAJOR) throw new IOException("job link version " + (got[4] & 0xff)
        + " on the other side, " + MAJOR + " here; update both together");
    minor = Math.min(MINOR, got[5] & 0xff);
  }

  /** Write one frame while the link is still private to us, which is
   *  only during the handshake. */
  public void sendNow(int type, Object body) throws IOException {
    // Java values are never allowed in handshake frames.
    Frame.of(type, body, false).write(out);
    out.flush();
  }

  Map readNow(int expect) throws IOException {
    // Handshake frames are small; cap them at 64 KB.
    Frame f = Frame.read(in, 64 << 10);
    if (f == null) throw new EOFException("the other side closed during the handshake");
    byte[] plain = f.plain(64 << 10);
    Object v = Values.decode(plain, 0, plain.length, null);
    // A body that is not a map is treated as an empty map, so lookups see missing keys.
    Map m = v instanceof Map ? (Map)v : new LinkedHashMap<>();
    // A refusal is checked before the expected type, so its text reaches the caller.
    if (f.type == Msg.ERROR) throw new IOException("the other side refused: " + Values.s(m, "text"));
    if (f.type != expect) throw new IOException("expected " + Msg.name(expect) + ", got " + Msg.name(f.type));
    return m;
  }

  /** Accept Java values from the peer that pass filter_pattern, and
   *  allow sending them; null turns both off. Calling this is accepting
   *  that the peer sends Java, not sanitising it. */
  public void allowJava(String filter_pattern) { java_filter = filter_pattern; allow_java_out = filter_pattern != null; }

  /** Cap accepted frame size, kept between 1 KB and 100 MB. */
  public void limitFrames(int max) { max_frame = Math.max(1024, Math.min(max, 104857600)); }

  // ---- run ------------------------------------------------------------

  /** Start the reader and writer. From here the caller only sends and
   *  closes. Call after the handshake on both sides. */
  public void start(Handler h) {
    handler = h;
    // Time spent in the handshake does not count against silence_ms.
    last_in = System.currentTimeMillis();
    started = true;
    OPEN.add(this);
    // A link closed before this point reports to h here, because close() found no handler at the
    // time.
    if (closed.get()) { OPEN.remove(this); h.closed(this, close_reason); return; }

    Thread r = new Thread(this::readLoop, "job-link-in:" + peer_id); r.setDaemon(true);
    Thread w = new Thread(this::writeLoop, "job-link-out:" + peer_id); w.setDaemon(true);
    r.start(); w.start();
  }

  public boolean isOpen() { return !closed.get(); }
  /** Why it closed, what you show the operator. Empty until then. */
  public String closeReason() { return close_reason; }

  // ---- send: callable from any thread --------------------------------

  public void send(int type, Object body) throws IOException {
    if (closed.get()) throw new IOException("job link closed: " + close_reason);
    enqueue(Frame.of(type, body, allow_java_out));
  }

  /** Send and return whether it was queued. For notifications whose
   *  loss the connection handles elsewhere (goodbye, errors); data
   *  frames use {@link #send} so a caller can react to backpressure. */
  public boolean sendQuiet(int type, Object body) {
    try { send(type, body); return true; }
    catch (IOException e) { log.log(2, "Job link: " + Msg.name(type) + " to " + peer_id + " not sent: " + e.getMessage()); return false; }
  }

  void enqueue(Frame f) throws IOException {
    synchronized (lock) {
      // Once bye() has begun closing, nothing more goes in, so the
      // writer can drain the queues and close.
      if (closing) throw new IOException("job link closing: " + close_reason);
      // The limit is checked before adding, so a channel can pass it by one frame. At 60 MB
      // queued, a 10 MB frame is accepted and the next send fails until the channel drains.
      if (f.channel != Msg.CONTROL && queued[f.channel] > CHANNEL_LIMIT)
        throw new IOException("job link channel " + f.channel + " backed up to " + queued[f.channel] + " bytes");
      queues[f.channel].add(f);
      queued[f.channel] += f.size();
      // Wakes the writer.
      lock.notifyAll();
    }
  }

  /** Bytes waiting to be written on a channel, so a producer can pace
   *  instead of filling it to the limit and failing. Channel 0 has no
   *  limit. */
  public long queued(int channel) { synchronized (lock) { return queued[channel]; } }

  // ---- writer ---------------------------------------------------------

  /** Channel 0 first and always; after that channels 1-3 by weighted
   *  round-robin so none can starve the rest. Requires the lock. */
  Frame next() {
    // With all three channels busy, channels 1 and 2 each get 4 of 9 turns and channel 3 gets 1.
    if (!queues[Msg.CONTROL].isEmpty()) return take(Msg.CONTROL);
    for (int i = 0; i < SCHEDULE.length; i++) {
      int ch = SCHEDULE[(turn + i) % SCHEDULE.length];
      // turn moves just past the slot served. If turn is 3 and channel 1 is empty, slot 4 serves
      // channel 2 and turn becomes 5.
      if (!queues[ch].isEmpty()) { turn = (turn + i + 1) % SCHEDULE.length; return take(ch); }
    }
    return null;
  }
  /**
   * Callers take only from a queue they have seen is non-empty.
   */
  Frame take(int ch) { Frame f = queues[ch].poll(); queued[ch] -= f.size(); return f; }
  boolean empty() { return queues[Msg.CONTROL].isEmpty() && queues[Msg.EVENTS_CH].isEmpty()
      && queues[Msg.CALLS].isEmpty() && queues[Msg.BULK].isEmpty(); }

  void writeLoop() {
    try {
      for (;;) {
        Frame f;
        synchronized (lock) {
          while ((f = next()) == null && !closed.get() && !closing) lock.wait(1000);
          if (f == null) break; // closed, or goodbye sent and the queues drained
        }
        // Writing happens outside the lock, so senders are not held up by a slow transport.
        f.write(out);
        frames_out.incrementAndGet(); bytes_out.addAndGet(f.size());
        // Flush when the queues empty, coalesce while they don't.
        boolean idle; synchronized (lock) { idle = empty(); }
        if (idle) out.flush();
      }
      out.flush();
      // The queues are drained after bye(), so the close carries bye's reason.
      if (closing) close(close_reason);
    } catch (Throwable e) {
      // If someone else closed the link first, their reason is kept.
      close(closed.get() ? close_reason : "write failed: " + e);
    }
  }

  void readLoop() {
    String why = "the other side closed the link";
    Handler h = handler;
    try {
      while (!closed.get()) {
        // Read the ceiling once so this frame is read and decoded under
        // the same limit.
        int max = max_frame;
        Frame f = Frame.read(in, max);
        if (f == null) break;                    // the other side closed without saying goodbye
        // Any frame counts as life, including skipped extensions and the unknown type that ends
        // the link.
        last_in = System.currentTimeMillis();
        frames_in.incrementAndGet(); bytes_in.addAndGet(f.size());

        if (!Msg.known(f.type)) {
          // Unknown types from 0x8000 up are extensions and are skipped;
          // any other unknown type is reported and ends the link.
          if (f.type >= 0x8000) { skipped.incrementAndGet(); continue; }
          sendQuiet(Msg.ERROR, Values.of("code", "unknown_type",
              "text", "unknown message type " + Msg.name(f.type)));
          why = "the other side sent a message type this side does not know: " + Msg.name(f.type);
          break;
        }

        byte[] plain = f.plain(max);
        Object v = Values.decode(plain, 0, plain.length, java_filter);
        Map m = v instanceof Map ? (Map)v : new LinkedHashMap<>();

        // The handler still sees the final refusal or goodbye before the link closes.
        if (f.type == Msg.ERROR) { why = "the other side reported: " + Values.s(m, "text"); h.frame(this, f.type, m); break; }
        if (f.type == Msg.BYE) { why = "the other side said goodbye: " + Values.s(m, "reason"); h.frame(this, f.type, m); break; }
        h.frame(this, f.type, m);
      }
    } catch (Throwable e) {
      why = closed.get() ? close_reason : "read failed: " + e;
      // Only unexpected non-IO errors on a link that was still open are logged.
      if (!closed.get() && !(e instanceof IOException)) log.log(1, e);
    }
    close(why);
  }

  // ---- lifecycle ------------------------------------------------------

  /** Goodbye is queued behind what is already waiting and the writer
   *  closes after draining, so frames sent before it still go out.
   *  Closes anyway in five seconds, for a writer that is stuck. */
  public void bye(String reason) {
    // This must come before closing is set, because enqueue refuses everything once closing.
    sendQuiet(Msg.BYE, Values.of("reason", reason));
    synchronized (lock) { close_reason = reason; closing = true; lock.notifyAll(); }
    // The fallback close does nothing if the writer has already closed the link.
    TIMER.schedule(() -> close(reason), 5, TimeUnit.SECONDS);
  }

  public void close(String why) {
    // Whichever thread gets here first closes the link; every later call returns at once.
    if (!closed.compareAndSet(false, true)) return;
    close_reason = why != null ? why : "";
    OPEN.remove(this);
    // Wakes a writer waiting for frames so it sees the link is closed.
    synchronized (lock) { lock.notifyAll(); }
    t.close();
    Handler h = handler;
    // Handler errors are logged, not thrown, because close runs on the reader, the writer, the
    // timer and caller threads.
    if (h != null) try { h.closed(this, close_reason); } catch (Throwable e) { log.log(1, e); }
  }

  static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }

  @Override public String toString() {
    return "job link to " + peer_id + " (" + peer + ")" + (closed.get() ? " closed: " + close_reason : "");
  }
}
