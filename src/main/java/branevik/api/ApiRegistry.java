package branevik.api;

import com.branevik.rbac.Catalog;

import branevik.licensing.LicenseGate;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The REST API's contract: the operations, their parameters, the commands
 * kept out of the API, the error codes, the fields and the replies, parsed
 * from the files under assets/api/ and checked against the RBAC catalog and
 * against the handlers that exist in code.
 *
 * What this loads:
 *   * operations.tsv   the operations, one per line.
 *   * params.tsv       parameters, one per line, linked by the operation id.
 *   * not_in_api.tsv   the commands kept out of the API, each with a reason.
 *   * errors.tsv       the error codes.
 *   * fields.tsv       the fields of each resource.
 *   * replies.tsv      the replies of each operation.
 *
 * If a file will not load, error says why and the self-test reports it.
 */
public
class ApiRegistry {

    // The names of the files under assets/api/.
    public static final String[] FILES = { "operations.tsv", "params.tsv", "not_in_api.tsv", "errors.tsv", "fields.tsv", "replies.tsv" };

    public String error = null; // why it did not load, null if it did

    public final Vector operations = new Vector();
    public final Hashtable byId = new Hashtable();
    public final Properties notInApi = new Properties(); // command name -> reason
    public final Hashtable errors = new Hashtable(); // code -> its row
    public final Vector errorCodes = new Vector(); // the codes, in order
    public final Hashtable fields = new Hashtable(); // resource name -> Vector of ApiMapper.Field
    public final Hashtable replies = new Hashtable(); // operation id -> Vector of [status, field, type]

    static
    ApiRegistry instance = null;

    /** The registry for this jar, loaded once. */
    public static synchronized ApiRegistry get() {
        // A failed load is cached too: instance is then non-null with error set, and it is never
        // retried unless set() replaces it.
        if (instance == null)
            instance = load(ApiRegistry.class.getClassLoader());
        return instance;
    }

    /** Replaces the registry with one already read. */
    public static synchronized void set(ApiRegistry r) {
        instance = r;
    }

    /** The outcome of finding a route for a request. */
    public static
    class Match {
        public ApiOperation op = null; // the operation, when the method fits
        public final Properties pathParams = new Properties();
        public final Vector allowed = new Vector(); // methods the matching path does have
    }

    /**
     * Reads a TSV into the rows of Properties. The first line names the
     * columns and a line may be shorter than that, which is how a column is
     * left empty without a trailing tab having to be a thing you can see.
     */
    static
    public Vector read(InputStream in, String name) throws Exception {
        Vector rows = new Vector();
        if (in == null)
            throw new Exception("assets/api/" + name + " is missing");

        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF8"));
        try {
            String[] header = null; // taken from the first line that is not blank or a comment
            String line = null;
            int n = 0;
            while ((line = br.readLine()) != null) {
                n++;
                // Only a "#" in the first column marks a comment; an indented "#" is read as data.
                if (line.trim().equals("") || line.startsWith("#"))
                    continue;
                // The -1 keeps trailing empty columns, so "a\tb\t" counts as three columns against
                // the header.
                String[] cols = line.split("\t", -1);
                if (header == null) {
                    header = cols;
                    continue;
                }
                if (cols.length > header.length)
                    throw new Exception(name + " line " + n + ": " + cols.length + " columns, the header has " + header.length);
                // A line missing its trailing columns is an empty value, not an error:
                Properties p = new Properties();
                for (int x = 0; x < header.length; x++)
                    p.put(header[x].trim(), x < cols.length ? cols[x].trim() : "");
                // n counts every physical line, blank and comment lines included, so this matches
                // the line an editor shows.
                p.put("_line", String.valueOf(n)); // so errors can name the row
                rows.addElement(p);
            }
        }
        finally{
            br.close();
        }
        return rows;
    }

    /** Builds the registry from the files in a jar. */
    static
    public ApiRegistry load(ClassLoader cl) {
        ApiRegistry r = new ApiRegistry();
        try {
            // Operations load first because params.tsv and replies.tsv look their rows up in byId.
            // The first failure stops the load and leaves later tables empty.
            Vector rows = read(cl.getResourceAsStream("assets/api/operations.tsv"), "operations.tsv");
            for (int x = 0; x < rows.size(); x++) {
                Properties p = (Properties) rows.elementAt(x);
                ApiOperation op = new ApiOperation();
                op.id = p.getProperty("id", "");
                op.method = p.getProperty("method", "").toUpperCase();
                op.path = p.getProperty("path", "");
                op.area = p.getProperty("area", "");
                op.kind = p.getProperty("kind", "");
                // Split on "," with no trimming. An empty cell gives no commands at all, not one
                // empty command.
                op.legacy = p.getProperty("legacy", "").equals("") ? new String[0] : p.getProperty("legacy").split(",");
                op.permission = p.getProperty("permission", "");
                op.target = p.getProperty("target", "");
                // Only the exact text "true" sets this; any other value, "TRUE" included, is
                // false.
                op.readOnly = p.getProperty("read_only", "false").equals("true");
                op.phase = p.getProperty("phase", "");
                // A column the header has but a row leaves empty reads as "", not as this default.
                // The defaults here only apply when the header lacks the column.
                op.status = p.getProperty("status", "planned");
                op.token = p.getProperty("token", "");
                op.summary = p.getProperty("summary", "");
                // Absolute paths lose their leading "/WebInterface/api"; all others get "/v1" in
                // front. So "/users/{id}" gives ["v1","users","{id}"], and "/" gives ["v1"] alone.
                op.segs = split(op.absolute() ? op.path.substring("/WebInterface/api".length()) : ("/v1" + (op.path.equals("/") ? "" : op.path)));
                r.operations.addElement(op);
                r.byId.put(op.id, op);
            }

            rows = read(cl.getResourceAsStream("assets/api/params.tsv"), "params.tsv");
            for (int x = 0; x < rows.size(); x++) {
                Properties p = (Properties) rows.elementAt(x);
                // A parameter for an unknown operation ends the whole load, not just this row.
                ApiOperation op = (ApiOperation) r.byId.get(p.getProperty("operation", ""));
                if (op == null)
                    throw new Exception("params.tsv line " + p.getProperty("_line") + ": no operation " + p.getProperty("operation", ""));
                ApiOperation.Param pa = new ApiOperation.Param();
                pa.name = p.getProperty("name", "");
                pa.in = p.getProperty("in", "query");
                pa.type = p.getProperty("type", "string");
                pa.required = p.getProperty("required", "false").equals("true");
                pa.def = p.getProperty("default", "");
                pa.legacy = p.getProperty("legacy", "");
                // An empty enc cell comes back as "", which the getProperty default does not
                // catch, so it is mapped to "raw" by hand.
                pa.enc = p.getProperty("enc", "raw").equals("") ? "raw" : p.getProperty("enc", "raw");
                pa.description = p.getProperty("description", "");
                op.params.addElement(pa);
            }

            rows = read(cl.getResourceAsStream("assets/api/not_in_api.tsv"), "not_in_api.tsv");
            for (int x = 0; x < rows.size(); x++) {
                Properties p = (Properties) rows.elementAt(x);
                // For a repeated command, the later reason wins.
                r.notInApi.put(p.getProperty("command", ""), p.getProperty("reason", ""));
            }

            rows = read(cl.getResourceAsStream("assets/api/errors.tsv"), "errors.tsv");
            for (int x = 0; x < rows.size(); x++) {
                Properties p = (Properties) rows.elementAt(x);
                // A repeated code overwrites its row here, but errorCodes keeps both entries.
                r.errors.put(p.getProperty("code", ""), p);
                r.errorCodes.addElement(p.getProperty("code", ""));
            }

            // The fields a resource shows, grouped by resource name:
            rows = read(cl.getResourceAsStream("assets/api/fields.tsv"), "fields.tsv");
            for (int x = 0; x < rows.size(); x++) {
                Properties p = (Properties) rows.elementAt(x);
                ApiMapper.Field f = new ApiMapper.Field();
                f.name = p.getProperty("name", "");
                // An empty legacy name means the field is called the same in both places.
                f.legacy = p.getProperty("legacy", "").equals("") ? f.name : p.getProperty("legacy");
                f.type = p.getProperty("type", "string");
                f.description = p.getProperty("description", "");
                Vector v = (Vector) r.fields.get(p.getProperty("resource", ""));
                if (v == null) {
                    v = new Vector();
                    r.fields.put(p.getProperty("resource", ""), v);
                }
                v.addElement(f);
            }

            rows = read(cl.getResourceAsStream("assets/api/replies.tsv"), "replies.tsv");
            for (int x = 0; x < rows.size(); x++) {
                Properties p = (Properties) rows.elementAt(x);
                String op = p.getProperty("operation", "");
                if (!r.byId.containsKey(op))
                    throw new Exception("replies.tsv line " + p.getProperty("_line") + ": no operation " + op);
                Vector v = (Vector) r.replies.get(op);
                if (v == null) {
                    v = new Vector();
                    r.replies.put(op, v);
                }
                v.addElement(new String[] { p.getProperty("status", "200"), p.getProperty("field", ""), p.getProperty("type", "") });
            }
        }
        catch (Exception e) {
            // Some exceptions carry no message; toString at least names the class.
            r.error = ((e.getMessage() == null) ? e.toString() : e.getMessage());
        }
        return r;
    }

    /** A path's segments: a leading "/" dropped, then split on "/". */
    static
    String[] split(String path) {
        if (path.startsWith("/"))
            path = path.substring(1);
        if (path.equals(""))
            return new String[0];
        // The -1 keeps a trailing empty segment, so "a/" gives ["a",""] and does not match "a".
        return path.split("/", -1);
    }

    /**
     * Finds the operation a request is for. Routes are written as static words
     * and {named} parameters; the first operation whose path and method fit wins.
     */
    public Match find(String method, String[] segs) {
        Match m = new Match();
        for (int x = 0; x < operations.size(); x++) {
            ApiOperation op = (ApiOperation) operations.elementAt(x);
            // Only routes with exactly as many segments are considered, so a {param} never spans
            // or swallows a "/".
            if (op.segs.length != segs.length)
                continue;
            boolean ok = true;
            for (int i = 0; i < segs.length && ok; i++)
                if (!ApiOperation.isParam(op.segs[i]) && !op.segs[i].equals(segs[i]))
                    ok = false;
            if (!ok)
                continue;
            // The comparison is case-sensitive and methods were uppercased at load, so callers
            // must pass the method in upper case.
            if (op.method.equals(method)) {
                m.op = op;
                for (int i = 0; i < segs.length; i++)
                    if (ApiOperation.isParam(op.segs[i]))
                        m.pathParams.put(op.segs[i].substring(1, op.segs[i].length() - 1), segs[i]);
                // Row order decides: the first fitting row wins. allowed may already hold methods
                // from earlier rows with the same path.
                return m;
            }
            // The path fits, the method does not: remember the methods the path does have:
            if (!m.allowed.contains(op.method))
                m.allowed.addElement(op.method);
        }
        // When op is null, a non-empty allowed means the path exists but not with this method; an
        // empty one means no route fits at all.
        return m;
    }

    /**
     * Checks the files against each other, the catalog, the code and the
     * licence, and returns one message per problem found.
     */
    public Vector selfTest(Catalog c, Vector handlers) {
        Vector out = new Vector();

        if (error != null) {
            out.addElement("the registry did not load: " + error);
            // The rest would report knock-on problems of a half-built registry, so it stops here.
            // The licence checks are skipped too.
            return out;
        }

        // Unique ids and unique routes:
        Hashtable seen = new Hashtable();
        Hashtable covered = new Hashtable(); // command name -> id of the operation that carries it
        for (int x = 0; x < operations.size(); x++) {
            ApiOperation a = (ApiOperation) operations.elementAt(x);

            if (a.id.equals("") || !a.method.matches("GET|POST|PUT|PATCH|DELETE"))
                out.addElement("operations.tsv: bad row " + a);
            // One table serves both checks; the "id " prefix keeps ids from clashing with "METHOD
            // path" keys. put returns the earlier entry on a repeat.
            if (seen.put("id " + a.id, a) != null)
                out.addElement("operations.tsv: the id " + a.id + " is used twice");
            if (seen.put(a.method + " " + a.fullPath(), a) != null)
                out.addElement("operations.tsv: " + a.method + " " + a.fullPath() + " is there twice");

            // The confusable pairs: same method and shape, one with a fixed word where the
            // other has a {param}, so a request could reach the wrong operation by row order.
            for (int y = x + 1; y < operations.size(); y++) {
                ApiOperation b = (ApiOperation) operations.elementAt(y);
                if (confusable(a, b))
                    out.addElement("operations.tsv: " + a + " and " + b + " can be taken for each other: a fixed word stands where an id can stand (decision D13)");
            }

            // The path's parameters and the parameters rows must agree, both ways:
            for (int i = 0; i < a.segs.length; i++)
                if (a.built() && ApiOperation.isParam(a.segs[i]) && a.param(a.segs[i].substring(1, a.segs[i].length() - 1), "path") == null)
                    out.addElement("params.tsv: " + a.id + " has no row for its path parameter " + a.segs[i]);
            for (int i = 0; i < a.params.size(); i++) {
                ApiOperation.Param p = (ApiOperation.Param) a.params.elementAt(i);
                // This check runs for every operation, built or not, while the check above only
                // looks at built ones.
                if (p.in.equals("path") && a.path.indexOf("{" + p.name + "}") < 0)
                    out.addElement("params.tsv: " + a.id + " names a path parameter " + p.name + " its path does not have");
                if (!p.in.matches("path|query|body"))
                    out.addElement("params.tsv: " + a.id + " " + p.name + ": in is " + p.in);
                if (!p.type.matches("string|integer|boolean|list|object|array|any|enum:.+"))
                    out.addElement("params.tsv: " + a.id + " " + p.name + ": type is " + p.type);
            }

            // A built operation must be really built:
            if (a.built()) {
                if (!a.kind.matches("wrap|own|native"))
                    out.addElement("operations.tsv: " + a.id + " is built but its kind is \"" + a.kind + "\"");
                // A null handlers skips both this check and the handler scan below; a null catalog
                // or one with an error skips all catalog checks.
                if (handlers != null && !handlers.contains(a.id))
                    out.addElement(a.id + " is marked built but the code has no handler for it");
                if (a.summary.equals(""))
                    out.addElement("operations.tsv: " + a.id + " is built and has no summary");

                // Its right must be in the catalog:
                if (!a.permission.equals("") && c != null && c.error == null && !c.exists(a.permission))
                    out.addElement("operations.tsv: " + a.id + " needs " + a.permission + ", which is not in the RBAC catalog");

                if ((a.kind.equals("wrap") || a.kind.equals("own")) && a.legacy.length == 0)
                    out.addElement("operations.tsv: " + a.id + " is " + a.kind + " and names no legacy command");
            }

            // The commands it names must be commands the catalog still has:
            for (int i = 0; i < a.legacy.length; i++) {
                String l = a.legacy[i];
                // Keys are lowercased so the catalog lookups below ignore case. If two operations
                // name one command, the later id is kept.
                covered.put(l.toLowerCase(), a.id);
                if (c != null && c.error == null) {
                    if (l.startsWith("adminAction:")) {
                        if (c.adminAction(l.substring("adminAction:".length())) == null)
                            out.addElement("operations.tsv: " + a.id + " names the adminAction action " + l.substring("adminAction:".length()) + ", which is not in the RBAC catalog");
                    }
                    else if (c.command(l) == null)
                        out.addElement("operations.tsv: " + a.id + " names the command " + l + ", which is not in the RBAC catalog");
                }
            }
        }

        // What the code has that the file does not know:
        if (handlers != null)
            for (int x = 0; x < handlers.size(); x++) {
                ApiOperation op = (ApiOperation) byId.get(handlers.elementAt(x).toString());
                if (op == null)
                    out.addElement("the code has a handler for " + handlers.elementAt(x) + ", which is not in operations.tsv");
                else if (!op.built())
                    out.addElement("the code has a handler for " + op.id + ", which operations.tsv does not mark built");
            }

        // The commands the catalog has that no operation is behind and that are not listed as left out:
        if (c != null && c.error == null) {
            Enumeration e = c.commands.elements();
            while (e.hasMoreElements()) {
                Catalog.Command row = (Catalog.Command) e.nextElement();
                if (row.name.equalsIgnoreCase("adminAction"))
                    continue; // not a command: checked one level down, below
                if (covered.containsKey(row.name.toLowerCase()) || notInApiHas(row.name))
                    continue;
                out.addElement("the command " + row.name + " is in the RBAC catalog but is neither behind an operation nor in not_in_api.tsv");
            }
            // The adminAction actions, one level down: each has to be either behind an
            // operation (via a legacy adminAction:<action>) or left out:
            e = c.adminActions.elements();
            while (e.hasMoreElements()) {
                Catalog.Command row = (Catalog.Command) e.nextElement();
                String key = "adminAction:" + row.name;
                // Both sides are lowercased here, and notInApiHas also ignores case.
                if (!covered.containsKey(key.toLowerCase()) && !notInApiHas(key))
                    out.addElement("the adminAction action " + row.name + " is in the RBAC catalog but is neither behind an operation nor in not_in_api.tsv");
            }
        }

        // The licence checks:
        out.addAll(LicenseGate.check());

        return out;
    }

    /**
     * Case-insensitive, unlike notInApi.containsKey, at the cost of a linear scan.
     */
    boolean notInApiHas(String name) {
        Enumeration e = notInApi.keys();
        while (e.hasMoreElements()) {
            if (e.nextElement().toString().equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    /**
     * Two routes confusable when a request could be taken for either: same
     * method and shape, and where they differ one has a {param} where the other
     * has a fixed word.
     */
    static
    boolean confusable(ApiOperation a, ApiOperation b) {
        // For example, GET /v1/users/{id} and GET /v1/users/me are confusable, while GET
        // /v1/users/{id} and GET /v1/groups/{id} are not.
        if (!a.method.equals(b.method) || a.segs.length != b.segs.length)
            return false;
        boolean mixed = false;
        for (int i = 0; i < a.segs.length; i++) {
            boolean pa = ApiOperation.isParam(a.segs[i]);
            boolean pb = ApiOperation.isParam(b.segs[i]);
            // Two params in the same place accept the same values, so they neither separate nor
            // mix the routes.
            if (pa && pb)
                continue;
            if (pa != pb)
                mixed = true;
            else if (!a.segs[i].equals(b.segs[i]))
                return false; // two different fixed words: the routes never match the same request
        }
        // Routes that differ nowhere are not counted here; the duplicate route check handles them.
        return mixed; // only a fixed word against a {param} makes them confusable
    }
}
