package com.branevik.job.link;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** An engine's side of keeping the orchestrator reachable.
 *
 *  <p>Holds one authenticated {@link Connection} at a time to a single
 *  {@link Target}, redialling when it drops with back-off that climbs
 *  and resets after a connection that lasted more than 30 seconds. */
public final class Dialer {

    /** The only thing that knows how to reach the orchestrator, opened
     *  again for every connection. */
    public interface Target {
        /** Open and return a fresh connection's transport. Throw
         *  IOException for anything that should be retried. */
        Transport open() throws java.io.IOException;
    }

    /** What the engine does with a dialled connection once it is up. */
    public interface Session extends Connection.Handler {
        /** Called as each connection comes up, before its frames are
         *  handled. */
        void up(Connection c) throws Exception;
    }

  // 0.5 s to 5 s, forever.
  static final long[] WAITS = {500, 1000, 2000, 5000};
  static final long STABLE_MS = 30_000;

    final Target target;
    final Identity me;
    final Session session;
    final LinkLog log;

    volatile boolean stop = false;
    volatile Connection current = null;
    final Thread thread;
    public volatile long connected_at = 0;
    public volatile String last_problem = "";

    public Dialer(Target target, Identity me, Session session, LinkLog log) {
        this.target = target; this.me = me; this.session = session;
        this.log = log != null ? log : LinkLog.none();
    thread = new Thread(this::loop, "job-link-dialer");
    thread.setDaemon(true);
  }

  public Dialer start() { thread.start(); return this; }

  /** The live link, or null while redialling. */
  public Connection current() { return current; }

  /**
   * bye lets queued frames drain. The interrupt ends a sleep or gone.await, and the loop returns.
   */
  public void stop(String why) {
    stop = true;
    Connection c = current;
    if (c != null) c.bye(why);
    thread.interrupt();
  }

  void loop() {
    int attempt = 0;
    while (!stop) {
      long began = System.currentTimeMillis();
      try {
                Transport t = target.open();
          Connection c = Connection.dial(t, me, log);
          CountDownLatch gone = new CountDownLatch(1);
          current = c;
          if (stop) { c.bye("stopping"); return; }
          connected_at = System.currentTimeMillis();
          // session.up runs before start launches the reader, so the session is ready before any
          // frame is handled.
          try { session.up(c); } catch (Exception e) { c.bye(String.valueOf(e.getMessage())); throw e; }
          // The handler cannot be the session directly - the loop waits
          // on `gone`, so the session's teardown must complete before it
          // is released.
          c.start(new Connection.Handler() {
            @Override public void frame(Connection c2, int type, Map body) throws Exception { session.frame(c2, type, body); }
            @Override public void closed(Connection c2, String why) {
              try { session.closed(c2, why); } finally { gone.countDown(); }
            }
          });
          // Returns only after session.closed has finished, through the latch in the wrapper
          // handler.
          gone.await();
                current = null;
          last_problem = c.closeReason();
          log.log(1, "Job link to the orchestrator closed: " + c.closeReason());
      } catch (InterruptedException e) {
        return;                                   // stopping
      } catch (Exception e) {                     // cannot open, handshake refused, session failed
        current = null;
        last_problem = String.valueOf(e.getMessage());
        // The first three failures log at level 2 and later ones at level 1.
        log.log(attempt < 3 ? 2 : 1, "Job link: cannot reach the orchestrator: " + e.getMessage());
      }
      if (stop) break;

      // A connection that lived past STABLE_MS did not fail fast; start
      // again at the bottom rather than wherever the last outage left us.
      if (System.currentTimeMillis() - began > STABLE_MS) attempt = 0;
      // Attempts 0, 1, 2, 3, 4 wait 500, 1000, 2000, 5000, then 5000 ms.
      long wait = WAITS[Math.min(attempt, WAITS.length - 1)];
      attempt++;
      try { Thread.sleep(wait); } catch (InterruptedException e) { break; }
    }
  }
}
