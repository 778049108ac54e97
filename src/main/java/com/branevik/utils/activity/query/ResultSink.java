package com.branevik.utils.activity.query;

/** Per-query callback: receives either the result or the failure. */
public interface ResultSink {
   void done(QueryResult r);
   void failed(Throwable t);
}
