package com.branevik.utils.activity;

/**
 * One column of a stream: its code, name, storage type and flags.
 */
public final class Col {

    /** 64-bit column. */
    public static final char LONG = 'L';
    /** Dictionary string. */
    public static final char DICT = 'S';
    /** Free text. */
    public static final char TEXT = 'T';
    /** String map. */
    public static final char MAP = 'M';

    /** Position in the schema; -1 for ad-hoc columns. */
    public final int code;
    /** Canonical name in queries and exports. */
    public final String name;
    /**
     * One of LONG, DICT, TEXT or MAP; the constructor does not check it.
     */
    public final char type;
    /** Flag 'n'. */
    public final boolean needle;
    /** Flag 'c': compared case-insensitively. */
    public final boolean caseless;
    /** Flag 'x': exists only for the SIEM export. */
    public final boolean siemOnly;

    Col(int code, String name, char type, String flags) {
        this.code = code;
        this.name = name;
        this.type = type;
        // A flag is set when its letter appears anywhere in the string, and other letters are
        // ignored; flags must not be null here.
        this.needle = flags.indexOf('n') >= 0;
        this.caseless = flags.indexOf('c') >= 0;
        this.siemOnly = flags.indexOf('x') >= 0;
    }

    /** A column outside any fixed schema. */
    public static Col adhoc(String name, char type, String flags) {
        // Ad-hoc columns get code -1, and a null flags string means no flags.
        return new Col(-1, name, type, flags == null ? "" : flags);
    }

    /** A long column. */
    public boolean isLong() {
        return type == LONG;
    }

    /** A string column, dictionary or free text. */
    public boolean isString() {
        // MAP columns are neither long nor string.
        return type == DICT || type == TEXT;
    }

    @Override
    public String toString() {
        return name;
    }
}
