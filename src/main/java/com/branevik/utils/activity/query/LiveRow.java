package com.branevik.utils.activity.query;

import com.branevik.utils.activity.Col;
import com.branevik.utils.activity.RowValues;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A row read from an engine's live in-memory store, filled by column name. Only what the engine set
 * is present; a column that was not set reads as its null: zero for a number, empty for text and an
 * empty map for a map.
 *
 * <p>A put with a value replaces the one before it, and a put with a null or empty value removes it.</p>
 */
public final class LiveRow implements RowValues {
    final Map<String, Object> v = new HashMap<>();

    /** Set one column's value. Chainable, so a row reads as one expression. A null or empty value
     *  leaves the column absent, which reads as the shape's null. */
    public LiveRow put(String col, Object value) {
        if (value == null || (value instanceof String && ((String) value).isEmpty()))
            v.remove(col);   // null is the shape's null, not a second spelling of it
        else
            v.put(col, value);
        return this;
    }

    /** Empty the row so it can be filled again. */
    public LiveRow clear() { v.clear(); return this; }

    @Override
    public boolean isNull(Col c) {
        Object o = v.get(c.name);
        if (o == null) return true;
        // a number column may hold a string of a number; a string that is not one is the shape's null too
        if (c.type == 'L' && !(o instanceof Number)) return parse(o.toString()) == null;
        return false;
    }

    static Long parse(String s) {
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    @Override
    public long getLong(Col c) {
        Object o = v.get(c.name);
        if (o instanceof Number) return ((Number) o).longValue();
        if (o == null) return 0;
        Long l = parse(o.toString());   // a string of a number parses to the number
        return l == null ? 0 : l;
    }

    @Override
    public String getString(Col c) { Object o = v.get(c.name); return (o == null || o instanceof Map) ? "" : o.toString(); }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, String> getMap(Col c) {
        Object o = v.get(c.name);
        return o instanceof Map ? (Map<String, String>) o : Collections.emptyMap();
    }
}
