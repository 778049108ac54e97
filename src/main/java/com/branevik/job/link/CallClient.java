package com.branevik.job.link;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Sends calls to the host and waits for the answers.

    The waiting does not run out of patience from trouble on our side: it ends
    when a call is answered, or when nothing at all has been heard from the
    host for [silence_ms]. The call carries the same time limit. */
public final class CallClient {

        static final class Pending {
                final long id;
                final String run;
                final Map body;
                long heard = System.currentTimeMillis();
                boolean done = false;
                Object result = null;
                String code = null;
                String text = null;

                Pending( long id, String run, Map body ) {
                        this.id = id;
                        this.run = run;
                        this.body = body;
                }
        }

        final ConcurrentHashMap<Long, Pending> pending = new ConcurrentHashMap<Long, Pending>();
        /**
         * Seeded from the clock as in BulkOut, so a restart starts above the ids it used before.
         */
        final AtomicLong ids = new AtomicLong( System.currentTimeMillis() * 1000L );

        /** How many calls may be open at once, in all and per run. */
        public int max_open = 64;
        public int max_per_run = 8;

        final Object lock = new Object();
        final HashMap<String, Integer> per_run = new HashMap<String, Integer>();
        int open = 0;

        final LinkLog log;

        /** When nothing at all has been heard from the host for this long, the
            call is given up on. */
        public static final long DEFAULT_SILENCE_MS = 30000;

        /** null while there is no link: a call then waits, and keeps waiting
            until the silence timer fires. */
        volatile Connection conn = null;

        public CallClient( LinkLog log ) {
                this.log = log == null ? LinkLog.none() : log;
        }

        /** [changes] marks a call that changes something on the host and so is
            never done a second time. [key] names that change: when a
            canceled call is asked again with the same key, it finds out what
            happens to the change rather than making it twice. A key is kept for
            a while after the answer is gone; it is not forever. */
        public Object call( String run, String service, String method, Object args,
                boolean changes, String key, long silence_ms ) throws CallException {
                // A limit of 0 or less means the default of 30000 ms.
                if( silence_ms <= 0 ) silence_ms = DEFAULT_SILENCE_MS;

                // Hold until there is room: at most [max_open] waiting, and a
                // [run] gets only its share. Waiting here is the limit applying,
                // not the call failing.
                if( run == null ) run = "";
                long waited_from = System.currentTimeMillis();
                synchronized( lock ) {
                        for(;;) {
                                if( open < max_open && per_run.getOrDefault( run, 0 ) < max_per_run ) break;
                                // Waiting for room uses the same limit. With the default, 30000 ms
                                // with no room ends the call as "timeout" before it is ever sent.
                                if( System.currentTimeMillis() - waited_from > silence_ms ) {
                                        throw new CallException( "timeout", "too many calls to the host are open (" + open + ")" );
                                }
                                try { lock.wait( 200 ); } catch( InterruptedException e ) {
                                        throw new CallException( "cancelled", "interrupted" );
                                }
                        }
                        open++;
                        per_run.merge( run, 1, Integer::sum );
                }

                long id = ids.incrementAndGet();
                Map body = Values.of( "id", id, "run", run, "s", service, "m", method,
                        "a", args, "sl", silence_ms );
                // A changing call always carries a key. Without one, "id:" + id is used, so the
                // same body sent again by attach is still seen by the host as one change.
                if( changes ) body.put( "k", key == null || key.equals( "" ) ? "id:" + id : key );
                Pending p = new Pending( id, run, body );
                pending.put( id, p );

                try {
                        Connection c = conn;
                        if( c != null ) c.sendQuiet( Msg.CALL, body );   // waiting for a link: the attach resends it

                        synchronized( p ) {
                                while( !p.done ) {
                                        // heard starts when the call is made, and each alive or
                                        // reply moves it on. The call ends once more than
                                        // silence_ms passes between them.
                                        if( System.currentTimeMillis() - p.heard > silence_ms ) {
                                                // Give up on it, and tell the host to stop the call.
                                                Connection c2 = conn;
                                                if( c2 != null ) c2.sendQuiet( Msg.CALL_CANCEL, Values.of( "id", id ));
                                                // "no_host" when there is no link at the moment of
                                                // giving up, otherwise "timeout".
                                                throw new CallException( c2 == null ? "no_host" : "timeout",
                                                        ( c2 == null ? "no link to the host" : "nothing heard from the host" )
                                                        + " for " + ( silence_ms / 1000 ) + " s about "
                                                        + service + "." + method );
                                        }
                                        // Waking every 500 ms makes the silence check run at least
                                        // that often, even with no notify.
                                        try { p.wait( 500 ); } catch( InterruptedException e ) {
                                                Connection c2 = conn;
                                                if( c2 != null ) c2.sendQuiet( Msg.CALL_CANCEL, Values.of( "id", id ));
                                                throw new CallException( "cancelled", "interrupted" );
                                        }
                                }
                                if( p.code != null ) throw new CallException( p.code, p.text );
                                return p.result;
                        }
                }
                finally {
                        // Runs on every exit, including the throws above, so the open counts
                        // always return. notifyAll lets a caller held for room try again.
                        pending.remove( id );
                        synchronized( lock ) {
                                open--;
                                // With no entry, 1 - 1 = 0 and the run is simply removed. The
                                // count never goes below 0.
                                int n = per_run.getOrDefault( run, 1 ) - 1;
                                if( n <= 0 ) per_run.remove( run ); else per_run.put( run, n );
                                lock.notifyAll();
                        }
                }
        }

        /** A new link: everything still waiting is sent again. */
        public void attach( Connection c ) {
                conn = c;
                for( Pending p : pending.values() ) {
                        synchronized( p ) {
                                // Sent with the same id, so a host still working on a call drops
                                // the repeat.
                                if( !p.done ) c.sendQuiet( Msg.CALL, p.body );
                        }
                }
        }

        public void detach( Connection c ) {
                if( conn == c ) conn = null;
        }

        public void reply( Map body ) {
                long id = Values.n( body, "id", -1 );
                Pending p = pending.get( id );
                // The answer is for a call no longer waited on, and it is ignored.
                if( p == null ) return;   // already given up on: the answer arrived late
                synchronized( p ) {
                        p.heard = System.currentTimeMillis();
                        if( Values.b( body, "ok" )) p.result = body.get( "r" );
                        else {
                                // A failure without a code or text is given "failed" and a general
                                // text.
                                p.code = Values.s( body, "code", "failed" );
                                p.text = Values.s( body, "text", "the host could not do it" );
                        }
                        p.done = true;
                        p.notifyAll();
                }
        }

        public void alive( Map body ) {
                Pending p = pending.get( Values.n( body, "id", -1 ));
                if( p == null ) return;
                synchronized( p ) { p.heard = System.currentTimeMillis(); }
        }

        public int open() {
                synchronized( lock ) { return open; }
        }
}
