package net.velledex.proto;

import java.nio.charset.StandardCharsets;

/** The rules for one component of a path (a component4). */
public final class Nfs4Name {

    /** The longest name, in UTF-8 bytes. */
    public static final int MAX_BYTES = 255;

    private Nfs4Name() {
    }

    /** Null for a name that may be used, else why it may not. */
    public static String validate(String name) {
        if (name == null || name.isEmpty()) {
            return "an empty name";
        }
        if (name.equals(".") || name.equals("..")) {
            return "'.' and '..' are not names";
        }
        if (name.indexOf('/') >= 0 || name.indexOf('\0') >= 0) {
            return "a name may hold neither '/' nor NUL";
        }
        if (name.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            return "longer than " + MAX_BYTES + " bytes";
        }
        return null;
    }
}
