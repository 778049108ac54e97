package com.branevik.job.link;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The host's side of the bulk streams: it takes each file the link sends,
    writes it into whatever its service's sink says, and confirms the arrival
    whole against the digest that came with it. */
public final class BulkIn {

        /** How many bytes past what has arrived the sender may send. */
        public static final long WINDOW = 1048576L;

        /** The file a stream writes into, or null when it cannot be taken. */
        public interface Sink {
                File target(long id, String kind, String run) throws IOException;
                void done(long id, String kind, String run, File f, boolean whole);
        }

        /** A stream being taken right now. */
        static final class In {
                final long id;
                final String kind;
                final String run;
                final File f;
                long offset = 0;
                long upto = 0;

                In(long id, String kind, String run, File f) {
                        this.id = id;
                        this.kind = kind;
                        this.run = run;
                        this.f = f;
                }
        }

        final ConcurrentHashMap<Long, In> streams = new ConcurrentHashMap<Long, In>();

        final Sink sink;
        final LinkLog log;

        public BulkIn( Sink sink, LinkLog log ) {
                this.sink = sink;
                this.log = log == null ? LinkLog.none() : log;
        }

        /** A stream is offered: decide where it goes, or refuse it at once. */
        public synchronized void open( Connection c, Map body ) throws IOException {
                // A missing id reads as -1. A second open of a known id keeps its In and offset,
                // so only the first open empties the file and a reopen after a reconnect carries
                // on from the bytes already written.
                long id = Values.n( body, "s", -1 );
                In s = streams.get( id );
                if( s == null ) {
                        File f = sink.target( id, Values.s( body, "kind" ), Values.s( body, "run" ));
                        if( f == null ) {
                                // The sink does not take it: say no, and the sender stops.
                                c.send( Msg.GRANT, Values.of( "s", id, "done", true, "refused", true ));
                                return;
                        }
                        File parent = f.getAbsoluteFile().getParentFile();
                        if( parent != null ) parent.mkdirs();
                        // Start empty: whatever was there before is not part of this.
                        new FileOutputStream( f, false ).close();
                        s = new In( id, Values.s( body, "kind" ), Values.s( body, "run" ), f );
                        streams.put( id, s );
                }

                // Every open grants a fresh window from what is written: at offset 3000 the sender
                // may go up to 3000 + 1048576 = 1051576.
                s.upto = s.offset + WINDOW;
                c.send( Msg.GRANT, Values.of( "s", id, "r", true, "o", s.offset, "upto", s.upto ));
        }

        /** Bytes arrive. They are written at the offset they came for, and a new
            window is granted before the one being used is spent. */
        public synchronized void data( Connection c, Map body ) throws IOException {
                In s = streams.get( Values.n( body, "s", -1 ));
                if( s == null ) return;

                long o = Values.n( body, "o", -1 );
                byte[] d = Values.bytes( body, "d" );
                // Only the piece that starts exactly at the written end is taken. A repeat or a
                // jump is dropped unwritten, and the offset does not move.
                if( d == null || o != s.offset ) return;

                try( RandomAccessFile raf = new RandomAccessFile( s.f, "rw" )) {
                        raf.seek( o );
                        raf.write( d );
                }
                s.offset += d.length;

                // Credit is renewed once less than half a window is left. With 1048576, that
                // happens when under 524288 granted bytes remain, so the sender need not stall at
                // the edge.
                if( s.upto - s.offset < WINDOW / 2 ) {
                        s.upto = s.offset + WINDOW;
                        c.send( Msg.GRANT, Values.of( "s", s.id, "upto", s.upto ));
                }
        }

        public synchronized void close( Connection c, Map body ) throws IOException {
                // Removed first, so a second close for the same stream finds nothing and gets the
                // plain confirmation below.
                In s = streams.remove( Values.n( body, "s", -1 ));
                if( s == null ) {
                        // Already taken (or never was): still confirm, so the sender lets go.
                        c.send( Msg.GRANT, Values.of( "s", Values.n( body, "s", -1 ), "done", true ));
                        return;
                }

                // A missing size reads as -2, which no offset equals, so a close without a size is
                // never ok. The digest is compared only when the length already matches. With no
                // digest sent, the length alone decides.
                boolean ok = s.offset == Values.n( body, "size", -2 );
                byte[] want = Values.bytes( body, "sha" );
                if( ok && want != null ) ok = MessageDigest.isEqual( want, sha( s.f ));
                c.send( Msg.GRANT, Values.of( "s", s.id, "done", true, "ok", ok ));

                if( !ok ) log.log( 0, "Job link: bulk stream " + s.kind + " of run " + s.run
                        + " did not arrive whole" );
                // The sink is told in either case, with whole false when length or digest did not
                // match.
                sink.done( s.id, s.kind, s.run, s.f, ok );
        }

        /**
         * The digest covers the file as it sits on disk, which is exactly what was written from
         * offset 0.
         */
        static byte[] sha( File f ) throws IOException {
                try {
                        MessageDigest md = MessageDigest.getInstance( "SHA-256" );
                        try( RandomAccessFile raf = new RandomAccessFile( f, "r" )) {
                                byte[] b = new byte[64 * 1024];
                                int k;
                                while(( k = raf.read( b )) > 0 ) md.update( b, 0, k );
                        }
                        return md.digest();
                }
                catch( NoSuchAlgorithmException e ) { throw new IOException( e.toString()); }
        }
}
