package com.branevik.job.link;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Receives calls at the host end.

    A call arrives once -- never twice: if the same id comes again the host
    is already working on it and the repeat is dropped. Calls run on pool
    threads, limited by a semaphore so no number of clients can fill the process.

    While a call is running an alive goes back now and then, because the side
    waiting for it gives up when nothing has been heard for so long.

    A finished answer is kept under its key and given out again if the
    same key is asked a second time, so that the host doing an action and the
    one waiting for it no longer have to hang or to repeat it. A change
    asked only again never reaches a service twice.

    Work waiting for a thread is held flat in a queue, not as a thread or a
    task per waiting request. */
public final class CallServer {

        public interface Service {
                /** What the client invoked. Returns the result, or throws
                    CallException with a named code. */
                Object call( Map body ) throws Exception;
        }

        static final class Running {
                final long id;
                volatile Thread thread;
                volatile long last_alive = System.currentTimeMillis();
                Running( long id ) { this.id = id; }
        }

        /** An answer kept under its key, given out again to the next caller who
            asks the same. */
        static final class Kept {
                final Map reply;
                final long at = System.currentTimeMillis();
                Kept( Map reply ) { this.reply = reply; }
        }

        /** How long an answer is kept under its key. A call repeated past this is
            run again. */
        public static final long KEEP_MS = 10 * 60 * 1000;

        /** One pool for every link, and for all of them together. */
        static final ExecutorService POOL =
                Executors.newCachedThreadPool( r -> {
                        // Daemon threads, so pool threads never keep the process alive on their
                        // own.
                        Thread t = new Thread( r, "job-link-call" );
                        t.setDaemon( true );
                        return t;
                });

        final Service service;
        final LinkLog log;

        /** How many calls this server asks of the service at once. */
        final Semaphore workers;

        /** Work waiting for a worker: a request is bytes, and a flat queue of
            them costs next to nothing. */
        final ConcurrentLinkedQueue<Runnable> waiting =
                new ConcurrentLinkedQueue<Runnable>();
        /** How many threads are in the pool taking waiting work right now, so a
            call arriving starts another only when not enough are. */
        final AtomicInteger drainers =
                new AtomicInteger();
        final int max_drainers;
        /** How much may wait at once. Past it a call is told the host is busy,
            instead of the host quietly holding as many waiting calls as
            have been sent. */
        static final int MAX_WAITING = 10000;

        final ConcurrentHashMap<Long, Running> running = new ConcurrentHashMap<Long, Running>();
        /** key -> RUNNING (still in progress) or Kept (finished, given out from
            here). */
        final ConcurrentHashMap<String, Object> by_key = new ConcurrentHashMap<String, Object>();
        /** What a key holds while its call is still being done. */
        static final String RUNNING = "running";
        /** A bound on what is kept by key. A key is easy to invent, so without a
            bound anyone who can call can grow this without end. */
        static final int MAX_KEYS = 100_000;

        volatile Connection conn = null;
        final ScheduledFuture ticker;

        public CallServer( Service service, int max_workers, LinkLog log ) {
                this.service = service;
                // Zero or less means 16. The drainer count below uses the same rule.
                this.workers = new Semaphore( max_workers <= 0 ? 16 : max_workers );
                this.max_drainers = max_workers <= 0 ? 16 : max_workers;
                this.log = log == null ? LinkLog.none() : log;

                // Checked every 100 ms, so an alive goes out at most about 100 ms after it is due.
                ticker = Connection.TIMER.scheduleWithFixedDelay( this::tick, 100, 100,
                        TimeUnit.MILLISECONDS );
        }

        /** Where keep-alives go now. null means there is no link: the calls in
            progress carry on, and a new link takes the keep-alives again. */
        public void attach( Connection c ) { conn = c; }

        public void detach( Connection c ) { if( conn == c ) conn = null; }

        public void stop() {
                ticker.cancel( false );
                conn = null;
                // Calls already running are not interrupted; with no link
                // their answers are not sent.
        }

        /** A call comes in. A running thread is given work; more calls than
            threads are held flat until one is free -- a request waiting is
            bytes read off the wire, not a parked thread. */
        public void call( Map body ) {
                long id = Values.n( body, "id", -1 );
                String key = Values.s( body, "k" );
                if( !key.equals( "" )) {
                        // A bound on what is kept: a key is invented by whoever
                        // calls, so without it the kept answers grow without end.
                        if( by_key.size() >= MAX_KEYS && !by_key.containsKey( key )) {
                                send( Msg.REPLY, Values.of( "id", id, "ok", false, "code", "busy",
                                        "text", "too many keyed calls are kept on this link" ));
                                return;
                        }
                        // The same key again does not mean the call again. Give
                        // out a finished answer that is still kept, and claim
                        // the key in one step so a second caller cannot run the
                        // same change as well.
                        Object kept = by_key.putIfAbsent( key, RUNNING );
                        if( kept instanceof Kept ) {
                                send( Msg.REPLY, ((Kept)kept).reply );
                                return;
                        }
                        // The key is taken by a call still in progress. Nothing is sent for this
                        // one.
                        if( kept != null ) return;   // still running: its answer sends itself
                }
                if( running.containsKey( id )) {
                        if( !key.equals( "" )) by_key.remove( key, RUNNING );
                        return;   // already running under this id
                }

                // running holds calls both waiting and in progress, so this bounds both together
                // at 10000.
                if( running.size() >= MAX_WAITING ) {
                        // The claim made above is let go, so a later repeat of the key can try
                        // again.
                        if( !key.equals( "" )) by_key.remove( key );
                        send( Msg.REPLY, Values.of( "id", id, "ok", false, "code", "busy",
                                "text", "too many calls are waiting on this link" ));
                        return;
                }

                Running r = new Running( id );
                // Entered before the task is queued, so a repeated id is dropped and alives go out
                // while it waits too.
                running.put( id, r );

                Map call = body;
                waiting.add( (Runnable)()-> {
                        // Wait here, not in the caller: the sender that brought
                        // this call must not be stopped by it.
                        try { workers.acquire(); }
                        catch( InterruptedException e ) {
                                // Given up on while waiting to start: no answer
                                // is sent.
                                running.remove( id );
                                if( !key.equals( "" )) by_key.remove( key, RUNNING );
                                return;
                        }
                        Map reply;
                        try {
                                // Set only now, so cancel() can interrupt the service call but not
                                // a call still waiting in acquire().
                                r.thread = Thread.currentThread();
                                Object result = service.call( call );
                                reply = Values.of( "id", id, "ok", true, "r", result );
                        }
                        catch( CallException e ) {
                                reply = Values.of( "id", id, "ok", false, "code", e.code,
                                        "text", e.getMessage() );
                        }
                        catch( InterruptedException e ) {
                                reply = Values.of( "id", id, "ok", false, "code", "cancelled", "text", "cancelled" );
                        }
                        catch( Throwable e ) {
                                log.log( 1, e );
                                reply = Values.of( "id", id, "ok", false, "code", "failed",
                                        "text", String.valueOf( e.getMessage() == null ? e.toString() : e.getMessage() ));
                        }
                        finally {
                                synchronized( r ) { r.thread = null; }
                                workers.release();
                                // An answer is being given: a cancel still in
                                // flight must not be felt by whatever this thread
                                // takes up next.
                                Thread.interrupted();
                        }

                        // Keep the answer under its key. A finished answer is
                        // given out from here if the same key is asked again,
                        // so a change is done once.
                        if( !key.equals( "" )) by_key.put( key, new Kept( reply ));
                        running.remove( id );
                        send( Msg.REPLY, reply );
                });

                // Drain only when there is capacity to take what is waiting.
                drain();
        }

        /** Start another pool thread only while work is waiting and fewer than
            [max_drainers] are taking it. */
        void drain() {
                // The compareAndSet is retried if another thread changed the count, so drainers
                // never exceeds max_drainers.
                while( !waiting.isEmpty()) {
                        int d = drainers.get();
                        if( d >= max_drainers ) return;   // the ones taking it will find it
                        if( drainers.compareAndSet( d, d + 1 )) {
                                try { POOL.execute( this::drainLoop ); }
                                catch( RuntimeException e ) {
                                        // The thread did not start: give the count back.
                                        drainers.decrementAndGet();
                                        // The count is given back first, so a refused execute does
                                        // not take up a drainer place.
                                        throw e;
                                }
                        }
                }
        }

        void drainLoop() {
                try {
                        Runnable t;
                        while(( t = waiting.poll()) != null ) {
                                try { t.run(); }
                                catch( Throwable e ) { log.log( 1, e ); }
                        }
                }
                finally { drainers.decrementAndGet(); }
                // Work that was put in between the last poll and the release
                // above must not be left waiting until the next call.
                if( !waiting.isEmpty()) drain();
        }

        /** The client stopped waiting. */
        public void cancel( Map body ) {
                Running r = running.get( Values.n( body, "id", -1 ));
                if( r == null ) return;
                synchronized( r ) {
                        Thread t = r.thread;
                        if( t != null ) t.interrupt();
                }
        }

        void send( int type, Map body ) {
                Connection c = conn;
                if( c != null ) c.sendQuiet( type, body );
        }

        void tick() {
                long now = System.currentTimeMillis();
                for( Running r : running.values()) {
                        // With the defaults, an alive every 10000 ms falls three times inside the
                        // client's 30000 ms limit.
                        if( now - r.last_alive >= alive_ms ) {
                                r.last_alive = now;
                                send( Msg.ALIVE, Values.of( "id", r.id ));
                        }
                }
                // A kept answer is given out again for a while, not forever: the
                // point of it is that it lives through a repeat of the call.
                for( Iterator<Map.Entry<String,Object>> it = by_key.entrySet().iterator(); it.hasNext(); ) {
                        Object v = it.next().getValue();
                        // Only finished answers expire here. A key still marked RUNNING stays
                        // until its call ends.
                        if( v instanceof Kept && now - ((Kept)v).at > KEEP_MS ) it.remove();
                }
        }

        public int running() { return running.size(); }

        /** How often an alive goes back while a call is running. A class value
            rather than only a constructor argument, so a host expecting quick
            links can say so: the client decides when to give up, and the
            two must agree about how often the other speaks. */
        static volatile long alive_ms = 10000;
}
