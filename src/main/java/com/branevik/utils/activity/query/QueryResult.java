/*
 * Holds one tabular result: column descriptors, rows as object arrays whose positions follow the
 * column order, flags, and scan-cost counters. index and value look cells up by column id, and
 * toJson turns the whole result into a nested JSON object.
 */
package com.branevik.utils.activity.query;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A result set: columnar metadata, typed rows, and the cost of producing it. */
public final class QueryResult {

   public static final class Column {
      public final String id;
      public final char type;
      public final String format;  // presentation hint; empty when none

      /**
       * A null format is stored as empty, so toJson can test isEmpty without a null check.
       */
      public Column(String id, char type, String format) {
         this.id = id;
         this.type = type;
         this.format = format == null ? "" : format;
      }
   }

   public final List<Column> columns = new ArrayList<Column>();
   public final List<Object[]> rows = new ArrayList<Object[]>();
   public long totalRows = -1;   // -1 when unknown
   public boolean truncated = false;
   public boolean approx = false;
   public String source = "";

   // Cost of producing the result.
   public long segments;
   public long blocks;
   public long rowsRead;
   public long tookMs;
   public String cursor = "";   // omitted from JSON when empty
   public String note = "";     // omitted from JSON when empty

   /**
    * Linear scan where the first match wins on duplicate ids, returning -1 when the id is absent.
    */
   public int index(String id) {
      for(int x = 0; x < columns.size(); x++)
         if(columns.get(x).id.equals(id))
            return x;
      return -1;
   }

   public Object value(int row, String col) {
      int i = index(col);
      // An unknown column yields null, but an out-of-range row still throws from List.get.
      return i < 0 ? null : rows.get(row)[i];
   }

   @SuppressWarnings({"unchecked", "rawtypes"})
   public JSONObject toJson() {
      JSONObject j = new JSONObject();
      JSONArray cols = new JSONArray();
      for(Column c : columns) {
         JSONObject o = new JSONObject();
         o.put("id", c.id);
         // The char type is written as a one-character string.
         o.put("type", String.valueOf(c.type));
         if(!c.format.isEmpty())
            o.put("format", c.format);
         cols.add(o);
      }
      j.put("columns", cols);
      JSONArray rs = new JSONArray();
      for(Object[] r : rows) {
         JSONArray a = new JSONArray();
         for(Object cell : r)
            if(cell instanceof Map) {
               JSONObject m = new JSONObject();
               m.putAll((Map)cell);
               a.add(m);
            } else
               a.add(cell);
         rs.add(a);
      }
      j.put("rows", rs);
      j.put("total_rows", totalRows);
      j.put("truncated", truncated);
      j.put("approx", approx);
      j.put("source", source);
      JSONObject sc = new JSONObject();
      sc.put("segments", segments);
      sc.put("blocks", blocks);
      // rowsRead goes under "rows" inside "scanned", separate from the top-level "rows" array of
      // data.
      sc.put("rows", rowsRead);
      j.put("scanned", sc);
      j.put("took_ms", tookMs);
      if(!cursor.isEmpty())
         j.put("cursor", cursor);
      if(!note.isEmpty())
         j.put("note", note);
      return j;
   }
}
