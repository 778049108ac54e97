package branevik.api;

import java.util.Vector;

/**
 * One catalogue operation.
 */

public class ApiOperation {
    public String id = "";
    public String method = ""; // GET, POST, PUT, PATCH, DELETE
    public String path = ""; // {ref} for a path segment
    public String[] segs = new String[0]; // path, split on "/"

    public String area = "";
    public String kind = "";
    public String[] legacy = new String[0]; // command or command:sub
    public String permission = ""; // the permission it will carry
    public String target = "";

    public boolean readOnly = false;

    public String phase = "";
    public String status = ""; // "built" once the route is built
    public String token = "";
    public String summary = "";

    public final Vector params = new Vector();

    public static class Param {
        public String name = "";
        public String in = "";
        public String type = "string";
        public boolean required = false;
        public String def = ""; // "" = none
        public String legacy = "";
        public String enc = "raw";
        public String description = "";

        public String[] enumValues() {
            // For example, "enum:a|b" gives ["a", "b"]. A type that is not an enum gives null.
            return type.startsWith("enum:") ? type.substring(5).split("\\|") : null;
        }
    }

    public boolean built() {
        return status.equals("built");
    }

    /** Mounted at its own /WebInterface/api/... path, not under the /api/v1 prefix. */
    public boolean absolute() {
        return path.startsWith("/WebInterface/api/");
    }

    public String fullPath() {
        // For example, "/" maps to "/WebInterface/api/v1" and "/users" maps to
        // "/WebInterface/api/v1/users".
        return absolute() ? path : "/WebInterface/api/v1" + (path.equals("/") ? "" : path);
    }

    public Param param(String name, String in) {
        for (int x = 0; x < params.size(); x++) {
            Param p = (Param) params.elementAt(x);

            // A null in matches any location, and the first match in list order wins.
            if (p.name.equals(name) && (in == null || p.in.equals(in))) return p;
        }

        return null;
    }

    public String command() {
        if (legacy.length == 0) return "";
        String first = legacy[0];
        // For example, "cmd:sub" gives "cmd". A colon at index 0 is not a separator, so ":x" is
        // returned whole.
        return first.indexOf(':') > 0 ? first.substring(0, first.indexOf(':')) : first;
    }

    static boolean isParam(String seg) {
        // Both braces are required, as in "{ref}".
        return seg.startsWith("{") && seg.endsWith("}");
    }

    public String toString() {
        return id + " " + method + " " + fullPath();
    }
}
