package com.branevik.utils.activity.query;

import com.branevik.utils.activity.Col;
import com.branevik.utils.activity.RowValues;

import java.io.IOException;
import java.util.List;

/** How an engine scans the rows still in memory. Each engine wraps its own store behind this.
 *
 *  The consumer returns false to stop. */
public interface LiveDataset {
    /** The stream this is, by the name a query carries. */
    String name();

    /** Every column this stream carries. */
    List<Col> columns();

    void rows(Query q, Context ctx, RowConsumer out) throws IOException;

    interface Context {
        boolean cancelled();
        void progress(long recsDone, long recsTotal);
        Object attachment();   // the engine's own payload, opaque here
    }

    interface RowConsumer {
        boolean row(RowValues r) throws IOException;
    }
}
