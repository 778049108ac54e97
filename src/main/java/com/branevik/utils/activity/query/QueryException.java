package com.branevik.utils.activity.query;

/** Bad query input, or a query that cannot be run. */
public class QueryException extends Exception {
    /**
     * Fixed serial version for this serializable exception.
     */
    private static final long serialVersionUID = 1L;
    public QueryException(String message) { super(message); }
}
