package com.branevik.utils.activity.query;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LRU cache of query results. Bounded both by entry count and by total rows held, so a cache of
 * large result sets can't exhaust the heap.
 */
public final class ResultCache {

   final int maxEntries;
   long rows = 0;
   static final long MAX_ROWS = 400000;

   /**
    * Access order (true) makes get() refresh recency, so eviction drops the least recently used
    * entry, and the rows total must drop with it.
    */
   final LinkedHashMap<String, QueryResult> map = new LinkedHashMap<String, QueryResult>(64, 0.75f, true) {
      private static final long serialVersionUID = 1L;
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, QueryResult> e) {
         if(size() > maxEntries || rows > MAX_ROWS) {
            rows -= e.getValue().rows.size();
            return true;
         }
         return false;
      }
   };

   public ResultCache(int maxEntries) {
      this.maxEntries = maxEntries;
   }

   public synchronized QueryResult get(String key) {
      return map.get(key);
   }

   public synchronized void put(String key, QueryResult r) {
      // Oversized results are not stored, and any older entry under the same key stays.
      if(r.rows.size() > 50000)
         return; // too large to cache
      QueryResult old = map.put(key, r);
      if(old != null)
         rows -= old.rows.size();
      rows += r.rows.size();
      Iterator<QueryResult> it = map.values().iterator();
      while(rows > MAX_ROWS && it.hasNext()) {
         rows -= it.next().rows.size();
         it.remove();
      }
   }

   public synchronized void clear() {
      map.clear();
      rows = 0;
   }
}
