/*
 * Registers the users.import operation, which takes users either as a JSON list or as the text of
 * a CSV file, checks every row against the server before any user is saved, and then creates or
 * updates them one at a time. CSV text goes through csvRecords (splitting into fields), csvUsers
 * (mapping columns to username, settings, extra keys and a home VFS folder) and cell (typing each
 * value by the user field definitions), giving the same shape the list form carries. The handler
 * makes a Row per user, picks its action from on_existing and whether the user is stored, and
 * builds and authorizes the setUserItem request through request() and ApiAuth.open without saving.
 * Any error from that first pass stops the whole call with nothing changed; only then does a
 * second pass, under a per-user lock, check existence again, save, and report counts and per-user
 * results built by answer().
 */
package branevik.api;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Log;
import branevik.rbac.Secrets;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class ApiImport {

    /**
     * Checked after the CSV has been turned into a list, so both forms share the cap: 1001 users
     * is refused as a bad request before any row is looked at.
     */
    static final int MAX_USERS = 1000;

    // Splits the CSV text into records of fields. The separator is one
    // character; a quoted field is taken as the text between the quotes, with
    // "" standing for one quote, and an unquoted field is trimmed.
    static Vector csvRecords(String text, char sep) throws ApiError {
        // quoted means the scan is inside quotes; was_quoted means the current field began with a
        // quote, so it is not trimmed and a later quote in it is kept as text; any means the line
        // had a separator or a quoted field, so a line such as "," or "" still makes a record.
        Vector records = new Vector();
        Vector record = new Vector();
        StringBuffer field = new StringBuffer();
        boolean quoted = false;
        boolean was_quoted = false;
        boolean any = false;
        int n = text.length();
        // The loop runs one step past the end and reads a made-up '\n' there, so the last line is
        // ended even when the text has no final line break.
        for (int x = 0; x <= n; x++) {
            char c = x < n ? text.charAt(x) : '\n';
            if (quoted) {
                // Reaching that made-up line break while still inside quotes means a quote was
                // never closed.
                if (x == n)
                    throw ApiError.badRequest("The CSV ends inside a quoted field.");
                if (c == '"') {
                    // A doubled quote inside quotes is one literal quote and skips its second
                    // half: "a""b" gives a"b.
                    if (x + 1 < n && text.charAt(x + 1) == '"') {
                        field.append('"');
                        x++;
                    } else
                        quoted = false;
                } else
                    field.append(c);
            } else if (c == '"' && field.length() == 0 && !was_quoted) {
                quoted = true;
                was_quoted = true;
                any = true;
            } else if (c == sep) {
                record.addElement(was_quoted ? field.toString() : field.toString().trim());
                field.setLength(0);
                was_quoted = false;
                any = true;
            } else if (c == '\n' || c == '\r') {
                // CR LF counts as one line break and a lone CR also ends a line, so both line
                // endings give the same records.
                if (c == '\r' && x + 1 < n && text.charAt(x + 1) == '\n')
                    x++;
                // A line with only spaces and no separator or quotes makes no record, so blank
                // lines, including the empty pass at the made-up final '\n' after a trailing
                // newline, are dropped.
                if (any || field.toString().trim().length() > 0) {
                    record.addElement(was_quoted ? field.toString() : field.toString().trim());
                    records.addElement(record);
                }
                record = new Vector();
                field.setLength(0);
                was_quoted = false;
                any = false;
            } else
                field.append(c);
        }
        return records;
    }

    // cell() - one field of the CSV in the type the field definition names.
    // Returns null for a field that is blank or cannot be the value of the
    // field, in which case an error is added. Lists are written with |.
    static Object cell(ApiMapper.Field f, String text, String at, JSONArray errors) {
        // An empty cell is no value and no error, so it leaves the setting out of the user.
        if (text.equals(""))
            return null;
        String t = f.type;
        // A secret is taken exactly as written.
        if (Secrets.isSecretKey(f.legacy))
            return text;
        if (t.equals("boolean")) {
            // The check ignores case: TRUE and False are taken, yes is an error.
            if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
                errors.add(ApiWrites.fieldError(at, "type", "Must be true or false."));
                return null;
            }
            return Boolean.valueOf(text.equalsIgnoreCase("true"));
        }
        if (t.equals("integer")) {
            // wholeNumber gives null for text that is not a whole number; any other result is
            // returned as it is.
            Object n = ApiMapper.wholeNumber(text);
            if (n != null)
                return n;
            errors.add(ApiWrites.fieldError(at, "type", "Must be a whole number."));
            return null;
        }
        // Parts are trimmed and empty ones dropped: "a| b ||c" gives [a, b, c], and "|" gives an
        // empty list rather than null.
        if (t.startsWith("list:") || t.equals("privs")) {
            JSONArray l = new JSONArray();
            String[] parts = text.split("\\|");
            for (int x = 0; x < parts.length; x++)
                if (!parts[x].trim().equals(""))
                    l.add(parts[x].trim());
            return l;
        }
        if (t.equals("array") || t.equals("object")) {
            errors.add(ApiWrites.fieldError(at, "not_in_csv", "This field is a list or an object and cannot come from a CSV. Send the users as a list instead."));
            return null;
        }
        // Any other type keeps the text; csvRecords has already trimmed an unquoted field.
        return text;
    }

    // csvUsers() - the CSV into the user records the JSON carries. A column is
    // the username, a setting of the user, extra.<key>, or a field of its VFS
    // home folder (home_url is needed for it, home_name carries the folder name
    // when the URL does not, and home_privs the privileges).
    static List csvUsers(String text, String separator, JSONArray errors) throws ApiError {
        // A missing or empty separator means comma; the word tab in any case, or the two
        // characters backslash and t, mean a tab.
        if (separator == null || separator.equals(""))
            separator = ",";
        if (separator.equalsIgnoreCase("tab") || separator.equals("\\t"))
            separator = "\t";
        // A quote or a line break as separator would clash with how csvRecords reads quoting and
        // line ends.
        if (separator.length() != 1 || separator.charAt(0) == '"' || separator.charAt(0) == '\n' || separator.charAt(0) == '\r')
            throw ApiError.badRequest("csv_separator must be one character, or the word tab.");
        // A leading byte order mark is dropped so the first column name is username and not the
        // mark followed by username.
        if (text.length() > 0 && text.charAt(0) == '\ufeff')
            text = text.substring(1);
        Vector records = csvRecords(text, separator.charAt(0));
        // Blank lines were already dropped, so they do not count towards the header and one user.
        if (records.size() < 2)
            throw ApiError.badRequest("The CSV needs a first line that names the columns and at least one user under it.");
        Vector header = (Vector) records.elementAt(0);
        Hashtable byName = new Hashtable();
        // Field definitions of users keyed by name; when the registry has none, only CSV_OWN
        // columns and extra.<key> columns are known.
        Vector fields = (Vector) ApiRegistry.get().fields.get("user");
        for (int x = 0; fields != null && x < fields.size(); x++)
            byName.put(((ApiMapper.Field) fields.elementAt(x)).name, fields.elementAt(x));
        Hashtable seen = new Hashtable();
        for (int c = 0; c < header.size(); c++) {
            String col = header.elementAt(c).toString();
            // A column of just "extra." with no key is unknown.
            boolean known = ApiUsers.in(CSV_OWN, col) || byName.containsKey(col) || (col.startsWith("extra.") && col.length() > "extra.".length());
            if (!known)
                errors.add(ApiWrites.fieldError("csv.columns[" + c + "]", "unknown",
                        "There is no column " + ApiJson.clean(col) + ". A column is username, a setting of a user by its name, extra.<key>, home_url, home_name or home_privs."));
            else if (seen.put(col, "") != null)
                errors.add(ApiWrites.fieldError("csv.columns[" + c + "]", "twice", "The column " + ApiJson.clean(col) + " is there twice."));
        }
        if (!seen.containsKey("username"))
            errors.add(ApiWrites.fieldError("csv.columns", "required", "The CSV needs a column username."));
        JSONArray users = new JSONArray();
        // Header errors end the work before the rows, so a broken header does not give an error on
        // every line too.
        if (errors.size() > 0)
            return users;
        for (int r = 1; r < records.size(); r++) {
            Vector record = (Vector) records.elementAt(r);
            // Record r is users[r-1] because record 0 is the header, matching the indices the
            // handler reports.
            String at = "users[" + (r - 1) + "].";
            // A longer line is an error, but a shorter one is taken with its missing trailing
            // columns left out; the empty placeholder keeps later users at their indices.
            if (record.size() > header.size()) {
                errors.add(ApiWrites.fieldError("users[" + (r - 1) + "]", "columns", "This line has " + record.size() + " fields and the first line names " + header.size() + " columns."));
                users.add(new JSONObject());
                continue;
            }
            JSONObject user = new JSONObject();
            JSONObject settings = new JSONObject();
            JSONObject extra = new JSONObject();
            String home_url = "";
            String home_name = "";
            String home_privs = "";
            for (int c = 0; c < record.size(); c++) {
                String col = header.elementAt(c).toString();
                String v = record.elementAt(c).toString();
                if (col.equals("username"))
                    user.put("username", v);
                else if (col.equals("home_url"))
                    home_url = v;
                else if (col.equals("home_name"))
                    home_name = v;
                else if (col.equals("home_privs"))
                    home_privs = v;
                else if (col.startsWith("extra.")) {
                    // Empty extra values are left out rather than stored as empty strings.
                    if (!v.equals(""))
                        extra.put(col.substring("extra.".length()), v);
                } else {
                    // byName has this column, since the header check let through only known
                    // columns and the own and extra columns are handled above.
                    Object value = cell((ApiMapper.Field) byName.get(col), v, at + "settings." + col, errors);
                    if (value != null)
                        settings.put(col, value);
                }
            }
            if (extra.size() > 0)
                settings.put("extra", extra);
            user.put("settings", settings);
            if (!home_url.equals("")) {
                if (home_name.equals("")) {
                    String path = home_url.indexOf("://") >= 0 ? home_url.substring(home_url.indexOf("://") + 3) : home_url;
                    if (path.indexOf('@') >= 0)
                        path = path.substring(path.lastIndexOf('@') + 1);
                    while (path.endsWith("/"))
                        path = path.substring(0, path.length() - 1);
                    home_name = path.indexOf('/') >= 0 ? path.substring(path.lastIndexOf('/') + 1) : "";
                }
                if (home_name.equals(""))
                    errors.add(ApiWrites.fieldError(at + "home_name", "required", "The URL has no folder name at its end to call the item by: name it in the column home_name."));
                JSONArray privs = new JSONArray();
                // Without home_privs the home folder gets read, view and resume, the same as the
                // root.
                String[] parts = (home_privs.equals("") ? "read|view|resume" : home_privs).split("\\|");
                for (int x = 0; x < parts.length; x++)
                    if (!parts[x].trim().equals(""))
                        privs.add(parts[x].trim());
                // The VFS has one DIR item at the root named by home_name and pointing at the URL,
                // with privileges for the root and for the folder path /name/.
                JSONObject item = new JSONObject();
                item.put("path", "/");
                item.put("name", home_name);
                item.put("url", home_url);
                item.put("type", "DIR");
                JSONArray items = new JSONArray();
                items.add(item);
                JSONObject root = new JSONObject();
                JSONObject home = new JSONObject();
                JSONArray root_privs = new JSONArray();
                root_privs.add("read");
                root_privs.add("view");
                root_privs.add("resume");
                root.put("path", "/");
                root.put("privs", root_privs);
                home.put("path", "/" + home_name + "/");
                home.put("privs", privs);
                JSONArray privileges = new JSONArray();
                privileges.add(root);
                privileges.add(home);
                JSONObject vfs = new JSONObject();
                vfs.put("items", items);
                vfs.put("privileges", privileges);
                user.put("vfs", vfs);
            } else if (!home_name.equals("") || !home_privs.equals(""))
                errors.add(ApiWrites.fieldError(at + "home_url", "required", "home_name and home_privs are for the folder named by home_url, and this line has none."));
            users.add(user);
        }
        return users;
    }

    // rowErrors() - turn the error of a check into errors pointing into this
    // row, one per listed field error when the error carries a list.
    static void rowErrors(ApiError e, String at, JSONArray errors) {
        // A detail starting with "The VFS" places the errors under the row's vfs.
        if (e.detail.startsWith("The VFS"))
            at += ".vfs";
        Object list = null;
        // extra is a flat list of key and value pairs; the value after the last "errors" key is
        // used.
        for (int x = 0; x + 1 < e.extra.size(); x += 2)
            if (e.extra.elementAt(x).equals("errors"))
                list = e.extra.elementAt(x + 1);
        // Each listed entry's field, rule and message become one error under the row; without a
        // list the error's own code and detail are used.
        if (list instanceof List && ((List) list).size() > 0) {
            List l = (List) list;
            for (int x = 0; x < l.size(); x++) {
                Map m = (Map) l.get(x);
                errors.add(ApiWrites.fieldError(at + "." + m.get("field"), String.valueOf(m.get("rule")), String.valueOf(m.get("message"))));
            }
        } else
            errors.add(ApiWrites.fieldError(at, e.code, e.detail));
    }

    // request() - the request of one row in the create or update form of
    // setUserItem.
    static Properties request(ApiRequest rq, String g, Row row, Properties st) throws Exception {
        // changes is made new on each call, so the checking pass and the saving pass each collect
        // their own.
        row.changes = new JSONArray();
        if (row.action.equals("update"))
            return ApiUsers.changeRequest(rq, g, row.username, st, row.settings, false, row.changes);
        return ApiUsers.createRequest(rq, g, row.username, row.settings, row.vfs, row.changes);
    }

    // answer() - one row of the report.
    static JSONObject answer(Row row, String result) {
        JSONObject o = new JSONObject();
        o.put("username", row.username);
        o.put("result", result);
        // A skipped row reports no changes, though its checking pass may have filled them.
        if (!row.action.equals("skip"))
            o.put("changes", row.changes);
        return o;
    }

    static void register() {
        ApiOps.register("users.import", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                String g = ApiOps.group(rq);
                // The handled values are fail, which is the default, skip and update.
                String on_existing = rq.str("on_existing", "fail");
                Object list = rq.body == null ? null : rq.body.get("users");
                Object csv = rq.body == null ? null : rq.body.get("csv");
                // Exactly one of users and csv must be sent; both or neither is refused.
                if ((list == null) == (csv == null))
                    throw ApiError.badRequest("Send the users as the list users, or as the text of a CSV file in csv: one of the two.");
                JSONArray errors = new JSONArray();
                if (csv != null) {
                    list = csvUsers(csv.toString(), rq.str("csv_separator", ","), errors);
                    // CSV errors are answered at once, before any row is checked against the
                    // server.
                    if (errors.size() > 0)
                        throw ApiError.validation("The CSV cannot be read as users. Nothing was changed.", errors);
                } else if (rq.has("csv_separator"))
                    throw ApiError.badRequest("csv_separator goes with csv.");
                if (!(list instanceof List))
                    throw ApiError.badRequest("users must be a list of users.");
                List users = (List) list;
                if (users.size() == 0)
                    throw ApiError.badRequest("There is no user to import.");
                if (users.size() > MAX_USERS)
                    throw ApiError.badRequest("One call imports at most " + MAX_USERS + " users; this one has " + users.size() + ".");
                Vector rows = new Vector();
                Hashtable names = new Hashtable();
                ApiError refused = null;
                for (int x = 0; x < users.size(); x++) {
                    String at = "users[" + x + "]";
                    // The error count before this row tells whether the row itself added any.
                    int before = errors.size();
                    Row row = new Row();
                    row.index = x;
                    // The row is kept even when it is broken so rows stay at the same index as
                    // users.
                    rows.addElement(row);
                    if (!(users.get(x) instanceof Map)) {
                        errors.add(ApiWrites.fieldError(at, "type", "Must be an object with a username."));
                        continue;
                    }
                    Map m = (Map) users.get(x);
                    Iterator keys = m.keySet().iterator();
                    while (keys.hasNext()) {
                        String k = String.valueOf(keys.next());
                        if (!k.equals("username") && !k.equals("settings") && !k.equals("vfs"))
                            errors.add(ApiWrites.fieldError(at + "." + k, "unknown", "A user of an import has username, settings and vfs."));
                    }
                    try {
                        if (!(m.get("username") instanceof String))
                            throw ApiError.badRequest("The user name is missing.");
                        row.username = ApiOps.name((String) m.get("username"), "user name");
                        // A semicolon or spaces at either end of the name are refused.
                        if (row.username.indexOf(';') >= 0 || !row.username.trim().equals(row.username))
                            throw ApiError.badRequest("The user name has a character that is not allowed.");
                    } catch (ApiError e) {
                        errors.add(ApiWrites.fieldError(at + ".username", "name", e.detail));
                    }
                    if (m.get("settings") != null && !(m.get("settings") instanceof Map))
                        errors.add(ApiWrites.fieldError(at + ".settings", "type", "Must be an object."));
                    if (m.get("vfs") != null && !(m.get("vfs") instanceof Map))
                        errors.add(ApiWrites.fieldError(at + ".vfs", "type", "Must be an object with items and privileges."));
                    // A row with shape errors is not checked further, so it gets no duplicate or
                    // server errors.
                    if (errors.size() != before)
                        continue;
                    // Names are compared in lower case: Alice and alice in one import clash, and
                    // the later one is reported.
                    if (names.put(row.username.toLowerCase(), "") != null) {
                        errors.add(ApiWrites.fieldError(at + ".username", "twice", "The user " + ApiJson.clean(row.username) + " is in this import twice."));
                        continue;
                    }
                    if (m.get("settings") instanceof Map)
                        row.settings = (Map) m.get("settings");
                    if (m.get("vfs") instanceof Map)
                        row.vfs = (Map) m.get("vfs");
                    // Every row is checked against the server before any user
                    // is saved from this import, so the errors of all rows are
                    // known with no user changed and answered together.
                    Properties st = ApiUsers.stored(g, row.username);
                    // A user that is not stored is created; a stored one takes the value of
                    // on_existing as its action.
                    row.action = st == null ? "create" : on_existing.equals("update") ? "update" : on_existing;
                    try {
                        // A row that does not update is checked as a create.
                        boolean as_create = !row.action.equals("update");
                        String action = row.action;
                        if (as_create)
                            row.action = "create";
                        Properties lr;
                        try {
                            lr = request(rq, g, row, as_create ? null : st);
                        } finally {
                            row.action = action;
                        }
                        // The call is opened only to check that the request may run and is closed
                        // at once; nothing is saved here.
                        ApiAuth.open(rq, lr, "setUserItem").close();
                        if (row.action.equals("fail"))
                            errors.add(ApiWrites.fieldError(at + ".username", "exists", "There is a user " + ApiJson.clean(row.username) + " in " + g + " already. on_existing says what to do with users that are there: skip or update."));
                        // An import does not change the VFS of a user that is
                        // there already, so a VFS on a row that updates is
                        // refused.
                        if (row.action.equals("update") && row.vfs != null)
                            errors.add(ApiWrites.fieldError(at + ".vfs", "not_on_update", "The VFS of a user that is there already is not changed by an import. Leave it out, or use the VFS operations."));
                    } catch (ApiError e) {
                        // A create failing on a name in use is decided by
                        // on_existing, not a broken row.
                        if (st != null && !row.action.equals("update") && e.detail.equals("user " + row.username + " exists already")) {
                            if (row.action.equals("fail"))
                                errors.add(ApiWrites.fieldError(at + ".username", "exists", "There is a user " + ApiJson.clean(row.username) + " in " + g + " already. on_existing says what to do with users that are there: skip or update."));
                        } else if (e.status == 403 || e.status == 404) {
                            if (refused == null)
                                refused = new ApiError(e.status, e.code, e.detail).with("row", (long) x).with("username", row.username);
                        } else
                            rowErrors(e, at, errors);
                    }
                }
                if (refused != null)
                    throw refused;
                if (errors.size() > 0) {
                    boolean only_exists = true;
                    // When every error is an exists error the answer is 409 conflict; any other
                    // error makes it a validation error.
                    for (int x = 0; x < errors.size(); x++)
                        if (!"exists".equals(((Map) errors.get(x)).get("rule")))
                            only_exists = false;
                    if (only_exists)
                        throw new ApiError(409, "conflict", "Some of the users are there already. Nothing was changed.").with("errors", errors);
                    throw ApiError.validation("Some of the users cannot be imported. Nothing was changed.", errors);
                }
                JSONArray results = new JSONArray();
                int created = 0, updated = 0, unchanged = 0, skipped = 0, failed = 0;
                // A dry run reports from the changes the checking pass collected and saves
                // nothing.
                boolean dry = rq.bool("dry_run");
                for (int x = 0; x < rows.size(); x++) {
                    Row row = (Row) rows.elementAt(x);
                    if (row.action.equals("skip")) {
                        skipped++;
                        results.add(answer(row, dry ? "would_skip" : "skipped"));
                        continue;
                    }
                    if (dry) {
                        if (row.action.equals("create"))
                            created++;
                        else if (row.changes.size() > 0)
                            updated++;
                        else
                            unchanged++;
                        results.add(answer(row, row.action.equals("create") ? "would_create" : row.changes.size() > 0 ? "would_update" : "unchanged"));
                        continue;
                    }
                    // Each save runs while holding the lock object ApiWrites gives for this group
                    // and user, so writers taking that lock for the same user do not overlap with
                    // it.
                    synchronized (ApiWrites.lock("user:" + g + "/" + row.username)) {
                        ApiAuth.Call call = null;
                        try {
                            // The user may have been made or deleted since the
                            // rows were checked.
                            Properties st = ApiUsers.stored(g, row.username);
                            if (row.action.equals("create") && st != null)
                                throw ApiError.conflict("The user was made by somebody else while this import ran.");
                            if (row.action.equals("update") && st == null)
                                throw ApiError.notFound("The user was deleted while this import ran.");
                            // The request is built again from the settings stored now, so the
                            // changes saved and reported are against the current user.
                            Properties lr = request(rq, g, row, st);
                            call = ApiAuth.open(rq, lr, "setUserItem");
                            // A create always saves; an update saves only when
                            // a field changed.
                            if (row.action.equals("create") || row.changes.size() > 0)
                                ApiUsers.save(rq, lr, row.changes, call);
                            if (row.action.equals("create"))
                                created++;
                            else if (row.changes.size() > 0)
                                updated++;
                            else
                                unchanged++;
                            results.add(answer(row, row.action.equals("create") ? "created" : row.changes.size() > 0 ? "updated" : "unchanged"));
                        } catch (Exception e) {
                            failed++;
                            JSONObject o = answer(row, "failed");
                            o.remove("changes");
                            JSONObject err = new JSONObject();
                            if (e instanceof ApiError) {
                                err.put("code", ((ApiError) e).code);
                                err.put("detail", ((ApiError) e).detail);
                            } else {
                                // Other exceptions are logged with the request id, and the client
                                // gets only a general message naming that id.
                                Log.log("SERVER", 1, "API " + rq.requestId + " users.import, user " + row.username + ": " + e);
                                err.put("code", "internal_error");
                                err.put("detail", "The server could not save this user. The server log has the cause under request id " + rq.requestId + ".");
                            }
                            o.put("error", err);
                            results.add(o);
                        } finally {
                            // The call is closed whether or not the save succeeded.
                            if (call != null)
                                call.close();
                        }
                    }
                }
                JSONObject out = new JSONObject();
                out.put("connection_group", g);
                if (dry)
                    out.put("dry_run", Boolean.TRUE);
                out.put("created", (long) created);
                out.put("updated", (long) updated);
                out.put("unchanged", (long) unchanged);
                out.put("skipped", (long) skipped);
                out.put("failed", (long) failed);
                // complete is true only when no row failed in the saving pass.
                out.put("complete", failed == 0);
                out.put("users", results);
                return out;
            }
        });
    }

    /**
     * Columns csvUsers reads itself rather than through the user field definitions.
     */
    static final String[] CSV_OWN = { "username", "home_url", "home_name", "home_privs" };

    /**
     * The state of one user shared between the checking pass and the saving pass.
     */
    static class Row {
        int index = 0;
        String username = "";
        Map settings = new JSONObject();
        /**
         * null means the row sent no VFS.
         */
        Map vfs = null;
        /**
         * create, update, skip or fail, or the value of on_existing for a stored user.
         */
        String action = "create";
        /**
         * Filled by request(); the report and the decision to save both read it.
         */
        JSONArray changes = new JSONArray();
    }
}
