package com.branevik.utils.activity;

import java.util.Map;

/**
 * Read-only view of the column values of one row.
 */
public interface RowValues {
    /**
     * True when this row holds no value for column c.
     */
    boolean isNull(Col c);
    long getLong(Col c);
    String getString(Col c);
    Map<String, String> getMap(Col c);
}
