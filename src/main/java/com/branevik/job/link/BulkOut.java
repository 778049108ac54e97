package com.branevik.job.link;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Sends files over bulk streams. Several may be open at once, each with
    credit, so one large file does not stop the others.

    A stream is keepable: when the link breaks and comes back, it carries on
    from the last byte the receiver confirmed. Bytes it had sent but that were
    lost are sent again. */
public final class BulkOut {

        /** One thing to send. Bytes from memory, or a file that already sits
            on this server's disk, read in place so a large one never has to fit
            in memory at once. */
        static final class Stream {
                final long id;
                final String kind;
                final String run;
                final byte[] data;
                final File file;
                volatile boolean finished;
                /**
                 * Reset to the receiver's offset by a grant carrying "r", so bytes lost with a
                 * broken link are sent again.
                 */
                long sent = 0;          // how much has left on the current connection
                /**
                 * The receiver's credit edge. At 0 nothing may be sent until a grant comes.
                 */
                long upto = 0;
                boolean opened = false;
                /**
                 * Set only once the receiver has said where it stands. No bytes go before that.
                 */
                boolean resumed = false;
                boolean close_sent = false;
                int retries = 0;

                Stream( long id, String kind, String run, byte[] data, File file, boolean finished ) {
                        this.id = id;
                        this.kind = kind;
                        this.run = run;
                        this.data = data;
                        this.file = file;
                        this.finished = finished;
                }

                /**
                 * For a file still being written, this is its length at this moment, and it can
                 * grow between calls.
                 */
                long available() { return data != null ? (long)data.length : file.length(); }
        }

        final ConcurrentHashMap<Long, Stream> streams = new ConcurrentHashMap<Long, Stream>();
        /**
         * Seeded with the clock times 1000, so ids from a later start begin above those of an
         * earlier one, unless more than 1000 ids a millisecond were taken.
         */
        final AtomicLong ids = new AtomicLong( System.currentTimeMillis() * 1000L );
        final Object lock = new Object();

        final LinkLog log;

        /** Where things are pushed from: the connection of the moment, or null
            while there is none (a stream is then simply held until there is one). */
        volatile Connection conn = null;
        volatile boolean stop = false;

        public BulkOut( LinkLog log ) {
                this.log = log == null ? LinkLog.none() : log;
                Thread t = new Thread( this::pushLoop, "job-link-bulk" );
                t.setDaemon( true );
                t.start();
        }

        /** A whole thing in memory, sent as one file. */
        public long send( String kind, String run, byte[] data ) {
                return add( new Stream( ids.incrementAndGet(), kind, run, data, null, true ));
        }

        /** A file on this server's disk, sent in place. */
        public long send( String kind, String run, File file, boolean finished ) {
                return add( new Stream( ids.incrementAndGet(), kind, run, null, file, finished ));
        }

        long add( Stream s ) {
                streams.put( s.id, s );
                wake();
                return s.id;
        }

        /** A stream whose bytes are still arriving (a part in progress) is
            finished here. */
        public void finish( long id ) {
                Stream s = streams.get( id );
                if( s != null ) s.finished = true;
                wake();
        }

        public boolean pending( long id ) {
                return streams.containsKey( id );
        }

        /** A link (re)connected: everything in hand is offered again. */
        public void attach( Connection c ) {
                synchronized( lock ) {
                        for( Stream s : streams.values() ) {
                                // sent is left alone here. The receiver's answer to the new offer
                                // sets it to what was really written.
                                s.opened = false;
                                s.resumed = false;
                                s.close_sent = false;
                                s.upto = 0;
                        }
                        conn = c;
                        lock.notifyAll();
                }
        }

        public void detach( Connection c ) {
                synchronized( lock ) {
                        // Only the connection that is current is cleared, so a late detach of an
                        // old link does not drop a newer one.
                        if( conn == c ) conn = null;
                }
        }

        public void stop() {
                stop = true;
                wake();
        }

        void wake() {
                synchronized( lock ) { lock.notifyAll(); }
        }

        /** Credit arrived, or a stream is done. */
        public void grant( Map body ) {
                synchronized( lock ) {
                        Stream s = streams.get( Values.n( body, "s", -1 ));
                        if( s == null ) return;

                        if( Values.b( body, "done" )) {
                                // A done without "ok" is the answer to a refusal or to a close of
                                // a stream the receiver no longer holds, and the stream is
                                // dropped. After a damaged finish the stream is sent again while
                                // retries is below 3: it is sent four times in all, and the fourth
                                // damaged finish removes it.
                                if( Values.b( body, "ok" ) || !body.containsKey( "ok" ) || s.retries >= 3 ) {
                                        streams.remove( s.id );
                                        if( !Values.b( body, "ok" ) && body.containsKey( "ok" )) {
                                                log.log( 0, "Job link: bulk stream " + s.kind + " of run "
                                                        + s.run + " arrived damaged three times; given up" );
                                        }
                                }
                                else {
                                        // Damaged on the way. Send it again whole,
                                        // up to three times; then give up on it.
                                        s.retries++;
                                        log.log( 0, "Job link: bulk stream " + s.kind + " of run "
                                                + s.run + " arrived damaged, sending it again (" + s.retries + ")" );
                                        // Offered afresh. The receiver removed its stream at
                                        // close, so the new offer empties the file and starts
                                        // again from 0.
                                        s.opened = false;
                                        s.resumed = false;
                                        s.close_sent = false;
                                        s.sent = 0;
                                        s.upto = 0;
                                }
                        }
                        else {
                                if( Values.b( body, "r" )) {
                                        // The receiver knows as many bytes as it has
                                        // written: carry on from there. A grant for a
                                        // stream not yet offered on this connection
                                        // is not for this.
                                        if( !s.opened ) return;
                                        long o = Values.n( body, "o", 0 );
                                        // Accepted range is 0 to available(). Both ends are
                                        // inclusive, so an offset equal to the length means
                                        // nothing is left to send.
                                        if( o < 0 || o > s.available()) {
                                                // An offset this file does not have would
                                                // end in a damaged finish.
                                                log.log( 1, "Job link: bulk stream " + s.kind
                                                        + " of run " + s.run + ": a grant at offset " + o
                                                        + " was not taken" );
                                                return;
                                        }
                                        s.sent = o;
                                        s.resumed = true;
                                }
                                // A grant never lowers the credit, so a late, smaller grant cannot
                                // shrink a window already given.
                                s.upto = Math.max( s.upto, Values.n( body, "upto", 0 ));
                        }
                        lock.notifyAll();
                }
        }

        /**
         * One thread serves every stream. Each push does at most one step, and a data step is at
         * most 262144 bytes, so every stream gets a turn in each pass. It sleeps up to 200 ms only
         * when a pass did nothing, and wake() cuts that short. An IOException ends the current
         * pass, and the next pass starts over.
         */
        void pushLoop() {
                while( !stop ) {
                        boolean worked = false;
                        try {
                                // Read once, so a whole pass uses one connection even if attach or
                                // detach runs meanwhile.
                                Connection c = conn;
                                if( c != null ) {
                                        for( Stream s : streams.values()) {
                                                worked |= push( c, s );
                                        }
                                }
                        }
                        catch( IOException e ) {
                                log.log( 2, "Job link: bulk: " + e.getMessage());
                        }
                        if( !worked ) {
                                synchronized( lock ) {
                                        try { lock.wait( 200 ); } catch( InterruptedException e ) { return; }
                                }
                        }
                }
        }

        /** One step for one stream: offer it, send a window, or finish it. */
        boolean push( Connection c, Stream s ) throws IOException {
                long sent, upto;
                synchronized( lock ) {
                        // The offer is sent under the lock, so a grant cannot be matched against
                        // an offer that is half made.
                        if( !s.opened ) {
                                s.opened = true;
                                // size is -1 while the bytes are still coming (a
                                // part growing on disk).
                                c.send( Msg.OPEN, Values.of( "s", s.id, "kind", s.kind,
                                        "run", s.run, "size", s.finished ? s.available() : -1 ));
                                return true;
                        }
                        if( !s.resumed ) return false;
                        sent = s.sent;
                        upto = s.upto;
                }

                // finished is read before the length, so a true value covers every byte written.
                boolean fin = s.finished;
                long have = s.available();
                if( sent >= 0 && sent < have && sent < upto ) {
                        // Example: have 1000000, sent 900000, upto 1048576. The limits are 262144,
                        // 100000 left in the file and 148576 of credit, so n = 100000.
                        int n = (int)Math.max( 0, Math.min( Math.min( 262144L, have - sent ), upto - sent ));
                        byte[] piece = new byte[n];
                        if( s.data != null ) {
                                System.arraycopy( s.data, (int)sent, piece, 0, n );
                        }
                        else {
                                try( RandomAccessFile raf = new RandomAccessFile( s.file, "r" )) {
                                        raf.seek( sent );
                                        // If the file is shorter than sent + n, readFully throws
                                        // an EOFException, which ends this pass.
                                        raf.readFully( piece );
                                }
                        }
                        c.send( Msg.DATA, Values.of( "s", s.id, "o", sent, "d", piece ));
                        synchronized( lock ) {
                                // A grant arriving meanwhile may have set it to
                                // where the receiver is: that one stays.
                                if( s.sent == sent ) s.sent = sent + n;
                        }
                        return true;
                }

                // Nothing to send: the file is complete, so end it.
                if( fin && sent >= have && !s.close_sent ) {
                        byte[] h = sha( s );
                        synchronized( lock ) {
                                // A reset meanwhile (a damaged finish or a new link) makes this close stale.
                                if( !s.resumed || s.sent != sent || s.close_sent ) return true;
                                s.close_sent = true;
                                c.send( Msg.CLOSE, Values.of( "s", s.id, "size", have, "sha", h ));
                        }
                        return true;
                }
                return false;
        }

        /** The digest goes with the file so the other end can prove the bytes
            are all there. */
        static byte[] sha( Stream s ) throws IOException {
                try {
                        MessageDigest md = MessageDigest.getInstance( "SHA-256" );
                        if( s.data != null ) {
                                md.update( s.data );
                        }
                        else {
                                try( RandomAccessFile raf = new RandomAccessFile( s.file, "r" )) {
                                        byte[] b = new byte[64 * 1024];
                                        int k;
                                        while(( k = raf.read( b )) > 0 ) md.update( b, 0, k );
                                }
                        }
                        return md.digest();
                }
                catch( NoSuchAlgorithmException e ) { throw new IOException( e.toString()); }
        }
}
