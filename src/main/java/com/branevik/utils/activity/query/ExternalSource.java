/*
 * Contract for a row source outside the stored files: rows pushes each matching row of the given
 * streams and day range to a visitor, which answers every row with a boolean.
 */
package com.branevik.utils.activity.query;

import com.branevik.utils.activity.RowValues;
import com.branevik.utils.activity.Stream;

import java.io.IOException;
import java.util.List;

public interface ExternalSource {

  void rows(List<Stream> streams, long dayStart, long dayEnd, List<Filter> filters, boolean detail,
      boolean needDirs, long limit, long skip, QueryHandle handle, RowVisitor v) throws Exception;

  interface RowVisitor {
    boolean row(Stream s, RowValues r) throws IOException;
  }
}
