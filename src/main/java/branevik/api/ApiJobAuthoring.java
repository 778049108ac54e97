package branevik.api;

import com.branevik.client.File_S;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Common;
import branevik.handlers.JobScheduler;
import branevik.rbac.Secrets;
import branevik.server.AdminControls;
import branevik.server.ServerStatus;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

// Job authoring: create, replace, delete, rename and merge jobs, shape job folders and test job
// variables.  The file work stays inside AdminControls; this class validates and authorizes, then
// calls the wrapped op as the authenticated session.
public class ApiJobAuthoring {

    static ApiError invalid(String field, String rule, String message) {
        return ApiTools.invalid(field, rule, message);
    }

    // A job name, or a folder name: each /-separated part must be a valid name, and no ; is allowed.
    static String jobPath(String raw, String field) throws ApiError {
        String name = raw;
        if (name == null || name.equals(""))
            throw ApiError.badRequest("The " + field + " is empty.");
        // The -1 limit keeps empty parts, so each one reaches ApiOps.name: "a//b" gives ["a", "",
        // "b"] and "a/" gives ["a", ""].
        String[] parts = name.split("/", -1);
        for (int xx = 0; xx < parts.length; xx++) ApiOps.name(parts[xx], field);
        // The ; separates names in the job_list that jobs.merge builds, so a name holding one
        // would read there as two jobs.
        if (name.indexOf(';') >= 0)
            throw ApiError.badRequest("The " + field + " has a ; in it.");
        return name;
    }

    // The request fields every one of these ops reads: instance, calling_user, calling_linkedServer.
    static Properties request(ApiRequest rq) {
        Properties vars = new Properties();
        vars.put("instance", "");
        vars.put("calling_user", rq.session.uiSG("user_name"));
        vars.put("calling_linkedServer", rq.session.server_item.getProperty("linkedServer", ""));
        return vars;
    }

    // The session's call site, plus (USER_ADMIN) for a delegated group admin.  A fresh local, so the
    // session's own site is left unchanged.
    static String site(ApiRequest rq, ApiAuth.Call call) {
        String site = call.site;
        // The marker is added at most once: "X" with an admin group becomes "X(USER_ADMIN)", while
        // "X(USER_ADMIN)" is kept as it is.
        if (site.indexOf("(USER_ADMIN)") < 0 && !rq.session.user.getProperty("admin_group_name", "").equals("")) site += "(USER_ADMIN)";
        return site;
    }

    // Like site, but a (CONNECT) site is left alone, and the admin group name is passed along with
    // the request when (USER_ADMIN) is added.
    static String readSite(ApiRequest rq, ApiAuth.Call call, Properties vars) {
        String site = call.site;
        String agn = rq.session.user.getProperty("admin_group_name", "");
        // The admin_group_name var is set only when the marker is added here, never for a
        // (CONNECT) site or one already marked.
        if (site.indexOf("(CONNECT)") < 0 && site.indexOf("(USER_ADMIN)") < 0 && !agn.equals("")) {
            site += "(USER_ADMIN)"; vars.put("admin_group_name", agn);
        }
        return site;
    }

    // The op's own answer: SUCCESS, SUCCESS: msg, OK, or FAILURE: msg.  An access refusal is 403, a
    // missing item 404, a running or non-empty one 409, anything else 422.
    static String done(Object result, String what) throws ApiError {
        // A null result reads as "null", which is neither SUCCESS nor OK, so it ends in the 422
        // below.
        String t = String.valueOf(result);
        if (result instanceof Properties)
            t = ((Properties) result).getProperty("response_status", ((Properties) result).getProperty("result", "SUCCESS"));
        if (!t.startsWith("SUCCESS") && !t.equals("OK")) {
            // "FAILURE: no such job" becomes "no such job"; text without that prefix is used
            // whole.
            String msg = t.startsWith("FAILURE:") ? t.substring("FAILURE:".length()).trim() : t;
            // The checks run in this order, so a message that matches two of them takes the first:
            // "Access Denied ... not found" is 403, not 404.
            if (msg.indexOf("don't have access") >= 0 || msg.indexOf("Access Denied") >= 0)
                throw ApiError.forbidden(ApiJson.clean(msg));
            if (msg.indexOf("not found") >= 0) throw ApiError.notFound(ApiJson.clean(msg));
            if (msg.indexOf("running") >= 0 || msg.indexOf("not empty") >= 0) throw ApiError.conflict(ApiJson.clean(msg));
            throw new ApiError(422, "validation_failed", ApiJson.clean(what + ": " + msg));
        }
        // The change is made: refresh the cached job list.
        JobScheduler.cacheJobs();
        // Answers the status text, so a caller can still look inside a successful answer
        // (job-folders.delete checks it for "not found").
        return t;
    }

    // The stored job as this caller can see it, or null when there is none.
    static Properties stored(ApiRequest rq, String name) throws Exception {
        Properties vars = request(rq); vars.put("name", name);
        ApiAuth.Call call = ApiAuth.open(rq, vars, "getJob");
        try {
            // The existence check runs inside the opened call, and a missing job answers null
            // without calling getJob.
            if (!ApiJobs.jobExists(name)) return null;
            Object stored = AdminControls.getJob(vars, readSite(rq, call, vars));
            // An answer that is not a Properties is treated the same as no stored job.
            return stored instanceof Properties ? (Properties) stored : null;
        } finally { call.close(); }
    }

    // Where the body sent a masked secret marker, puts back the stored value at the same place.  A
    // list entry with a connectionID is matched to the stored entry with the same connectionID,
    // otherwise to the one at the same index.  A marker with nothing stored under it is reported in
    // errors.
    static Object restore(Object in, Object stored, String where, JSONArray errors) {
        if (ApiWrites.isSecretMarker(in)) {
            // Only a stored String can fill a marker; a marker over a map, a list or nothing is
            // reported instead.
            if (stored instanceof String) return stored;
            errors.add(ApiWrites.fieldError(where, "secret", "A masked secret where nothing is stored: send the value."));
            return null;
        }
        if (in instanceof Map) {
            JSONObject out = new JSONObject();
            for (Iterator it = ((Map) in).entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next(); String key = String.valueOf(e.getKey());
                // When the stored side is not a Properties, every key gets a null peer, so any
                // marker below it is reported.
                out.put(key, restore(e.getValue(), stored instanceof Properties ? ((Properties) stored).get(key) : null, where + "." + key, errors));
            }
            return out;
        }
        if (in instanceof List) {
            JSONArray out = new JSONArray();
            // A stored side that is not a Vector gives no peers, so each marker in the list is
            // reported.
            Vector peers = stored instanceof Vector ? (Vector) stored : new Vector();
            for (int xx = 0; xx < ((List) in).size(); xx++) {
                Object one = ((List) in).get(xx); Object peer = xx < peers.size() ? peers.elementAt(xx) : null;
                // A connectionID match replaces the index peer, and the last matching stored entry
                // wins. Ids are compared as text, so 5 matches "5". When no stored entry has that
                // id, the peer at the same index is kept.
                if (one instanceof Map && ((Map) one).get("connectionID") != null)
                    for (int yy = 0; yy < peers.size(); yy++)
                        if (peers.elementAt(yy) instanceof Properties && ((Properties) peers.elementAt(yy)).getProperty("connectionID", "").equals(String.valueOf(((Map) one).get("connectionID"))))
                            peer = peers.elementAt(yy);
                // Error paths read like definition.connections[1].password.
                out.add(restore(one, peer, where + "[" + xx + "]", errors));
            }
            return out;
        }
        return in;
    }

    // The body's definition, with masked secrets restored, made raw.
    static Properties definition(ApiRequest rq, Properties stored) throws ApiError {
        Object raw = rq.body == null ? null : rq.body.get("definition");
        if (!(raw instanceof Map)) throw invalid("definition", "required", "The job, as jobs.get answers its definition.");
        // Masked secrets go back to their stored values first; a changed secret is sent in full.
        JSONArray masks = new JSONArray(); Object filled = restore(raw, stored, "definition", masks);
        // Every marker that has nothing stored under it is reported together, before anything is
        // written.
        if (masks.size() > 0) throw ApiError.validation("The definition has fields that cannot be used.", masks);
        Object job = ApiWrites.raw(filled);
        if (!(job instanceof Properties)) throw invalid("definition", "type", "Must be an object.");
        // A job's tasks and connections are always stored as Vectors.
        if (!(((Properties) job).get("tasks") instanceof Vector)) ((Properties) job).put("tasks", new Vector());
        if (!(((Properties) job).get("connections") instanceof Vector)) ((Properties) job).put("connections", new Vector());
        return (Properties) job;
    }

    // Stores the job through addJob, then answers the stored job as read back through the caller's
    // view, secrets masked.
    static Object save(ApiRequest rq, String name, Properties filled, boolean create) throws Exception {
        // The URL name always wins over any scheduleName in the body; filled is changed in place.
        filled.put("scheduleName", name);
        Properties vars = request(rq);
        vars.put("name", ApiAuth.enc(name));
        vars.put("data", ApiWrites.xml(filled, "job"));
        ApiAuth.Call call = ApiAuth.open(rq, vars, "addJob");
        try {
            // A dry run is answered only after ApiAuth.open, so it passes through the same open as
            // a real save and records nothing.
            if (rq.bool("dry_run")) {
                // A dry run only says what would be done.
                JSONObject would = new JSONObject();
                would.put("dry_run", Boolean.TRUE);
                would.put("would", (create ? "make" : "replace") + " the job " + name + " with " + ((Vector) filled.get("tasks")).size() + " task(s)");
                return would;
            }
            // Recorded before addJob runs, so a save that then fails is still in the record.
            ApiWrites.record(rq, "addJob", vars, (create ? "create " : "replace ") + name);
            done(AdminControls.addJob(vars, site(rq, call)), "save");
        } finally { call.close(); }
        if (create) rq.status = 201;
        // The read-back opens its own getJob call after the addJob call is closed. When the caller
        // cannot see the stored job, definition is null.
        Properties now = stored(rq, name);
        JSONObject out = new JSONObject();
        out.put("name", name);
        out.put("definition", now == null ? null : ApiMapper.generic(Secrets.mask(now)));
        return out;
    }

    static void register() {
        // jobs -----------------------------------------------------------------------------
        // Build a job: the definition sent is in the shape jobs.get answers.
        ApiOps.register("jobs.create", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                String name = jobPath(rq.str("name", ""), "job name");
                // jobExists ignores case, so "Foo" conflicts with an existing "foo".
                if (ApiJobs.jobExists(name)) throw ApiError.conflict("There is a job " + name + " already.");
                return save(rq, name, definition(rq, null), true);
            }
        });
        // Edit: read the stored definition the way the caller can see it, and store the whole
        // again.  Under the job's lock, so two edits of one job do not overwrite each other.
        ApiOps.register("jobs.replace", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                String name = jobPath(rq.str("name", ""), "job name");
                synchronized (ApiWrites.lock("job:" + name)) {
                    // The read and the save both happen under the lock, so masked secrets are
                    // filled from the copy this edit replaces.
                    Properties stored = stored(rq, name);
                    if (stored == null) throw ApiError.notFound("There is no job " + name + " that this caller can see.");
                    return save(rq, name, definition(rq, stored), false);
                }
            }
        });
        ApiOps.register("jobs.delete", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                String name = jobPath(rq.str("name", ""), "job name");
                Properties vars = request(rq);
                vars.put("name", name);
                ApiAuth.Call call = ApiAuth.open(rq, vars, "removeJob");
                try {
                    // Existence and the running check come after the call is opened and before
                    // anything is recorded; a dry run passes through both.
                    if (!ApiJobs.jobExists(name)) throw ApiError.notFound("There is no job " + name + " that this caller can see.");
                    // A running job is not deleted.
                    if (JobScheduler.jobRunningCount(name, "") > 0)
                        throw ApiError.conflict("The job is running: stop its runs first.");
                    if (rq.bool("dry_run")) {
                        JSONObject would = new JSONObject();
                        would.put("dry_run", Boolean.TRUE);
                        would.put("would", "delete the job " + name + " with its history");
                        return would;
                    }
                    ApiWrites.record(rq, "removeJob", vars, "delete " + name);
                    done(AdminControls.removeJob(vars, site(rq, call)), "delete");
                } finally { call.close(); }
                // The status is set only after the call closes without throwing, and the answer
                // has no body.
                rq.status = 204; return null;
            }
        });
        ApiOps.register("jobs.rename", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                String name = jobPath(rq.str("name", ""), "job name");
                String target = jobPath(rq.str("new_name", ""), "new job name");
                if (ApiJobs.jobExists(target)) throw ApiError.conflict("There is a job " + target + " already.");
                Properties vars = request(rq);
                // priorName holds the current name; name holds the new one.
                vars.put("priorName", name);
                vars.put("name", target);
                ApiAuth.Call call = ApiAuth.open(rq, vars, "renameJob");
                try {
                    if (!ApiJobs.jobExists(name)) throw ApiError.notFound("There is no job " + name + " that this caller can see.");
                    ApiWrites.record(rq, "renameJob", vars, "rename " + name + " to " + target);
                    done(AdminControls.renameJob(vars, site(rq, call)), "rename");
                } finally { call.close(); }
                JSONObject out = new JSONObject();
                out.put("name", target);
                return out;
            }
        });
        // Many jobs, one piece: the fragment's keys are set on each listed job
        // (AdminControls.addToJobs).  A job's name and id are not set this way.
        ApiOps.register("jobs.merge", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                Object list = rq.body == null ? null : rq.body.get("jobs");
                if (!(list instanceof List) || ((List) list).size() == 0)
                    throw invalid("jobs", "required", "The jobs to change, by name.");
                StringBuffer names = new StringBuffer();
                // Every name is checked before anything changes, and the first bad or missing one
                // fails the whole request. ["a", "b/c"] becomes "a;b/c".
                for (int xx = 0; xx < ((List) list).size(); xx++) {
                    String name = jobPath(String.valueOf(((List) list).get(xx)), "job name");
                    if (!ApiJobs.jobExists(name)) throw ApiError.notFound("There is no job " + name + " that this caller can see.");
                    if (names.length() > 0) names.append(";");
                    names.append(name);
                }
                // rq.body is not null here: a null body already failed the jobs check.
                Object raw = rq.body.get("fragment");
                if (!(raw instanceof Map) || ((Map) raw).size() == 0)
                    throw invalid("fragment", "required", "The keys to set on each job, as in its definition.");
                for (Iterator it = ((Map) raw).keySet().iterator(); it.hasNext();) {
                    String key = String.valueOf(it.next());
                    // The keys are checked on the JSON map, before it is converted.
                    if (key.equals("scheduleName") || key.equals("id"))
                        throw invalid("fragment." + key, "protected", "A job's name and id are not set this way.");
                    // A merge has no stored copy of each job to restore from, so a masked value is
                    // refused.
                    if (ApiWrites.isSecretMarker(((Map) raw).get(key)))
                        throw invalid("fragment." + key, "secret", "A masked secret: send the value.");
                }
                // A masked value nested in a map or list below a key is refused as well.
                JSONArray masks = new JSONArray(); restore(raw, null, "fragment", masks);
                if (masks.size() > 0) throw ApiError.validation("The fragment has fields that cannot be used.", masks);
                Properties fragment = (Properties) ApiWrites.raw(raw);
                Properties vars = request(rq);
                vars.put("job_list", ApiAuth.enc(names.toString()));
                vars.put("job_fragment", ApiWrites.xml(fragment, "job"));
                ApiAuth.Call call = ApiAuth.open(rq, vars, "addToJobs");
                try {
                    if (rq.bool("dry_run")) {
                        JSONObject would = new JSONObject();
                        would.put("dry_run", Boolean.TRUE);
                        would.put("would", "set " + fragment.size() + " key(s) on " + ((List) list).size() + " job(s)");
                        return would;
                    }
                    ApiWrites.record(rq, "addToJobs", vars, "merge into " + names);
                    done(AdminControls.addToJobs(vars, site(rq, call)), "merge");
                } finally { call.close(); }
                JSONObject out = new JSONObject();
                // This counts the names sent, duplicates included: ["a", "a"] answers 2.
                out.put("changed", (long) ((List) list).size());
                return out;
            }
        });
        // job-folders: the folders under the jobs/ folder (AdminControls make/rename/deletedirJob).
        ApiOps.register("job-folders.create", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                // Trailing slashes are dropped before the check, so "a/b/" is stored as "a/b"
                // rather than failing on an empty last part.
                String path = jobPath(rq.str("path", "").replaceAll("/+$", ""), "folder name");
                Properties vars = request(rq);
                vars.put("item_name", ApiAuth.enc(path));
                ApiAuth.Call call = ApiAuth.open(rq, vars, "makedirJob");
                try {
                    ApiWrites.record(rq, "makedirJob", vars, "folder " + path);
                    done(AdminControls.makedirJob(vars, site(rq, call), true), "folder");
                } finally { call.close(); }
                rq.status = 201;
                JSONObject out = new JSONObject();
                out.put("path", path);
                return out;
            }
        });
        // Rename: the new name replaces the last part of the path; the answer is the new path.
        ApiOps.register("job-folders.rename", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                String path = jobPath(rq.str("path", ""), "folder name");
                String target = rq.str("new_name", "");
                // new_name is checked as a single name, not a path.
                ApiOps.name(target, "new folder name");
                Properties vars = request(rq);
                vars.put("item_name1", ApiAuth.enc(path));
                vars.put("item_name2", ApiAuth.enc(target));
                ApiAuth.Call call = ApiAuth.open(rq, vars, "renamedirJob");
                try {
                    ApiWrites.record(rq, "renamedirJob", vars, "rename folder " + path);
                    done(AdminControls.renamedirJob(vars, site(rq, call), true), "rename folder");
                } finally { call.close(); }
                JSONObject out = new JSONObject();
                // path "a/b" with new_name "c" answers "a/c"; a path with no slash, "b", answers
                // "c".
                out.put("path", (path.indexOf('/') >= 0 ? path.substring(0, path.lastIndexOf('/') + 1) : "") + target);
                return out;
            }
        });
        // A folder that is not under the jobs/ folder, or that the op reports as not found, is 404.
        ApiOps.register("job-folders.delete", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                String path = jobPath(rq.str("path", ""), "folder name");
                // Checked before the call is opened: path "x/y" must be a directory at
                // jobs_location + "jobs/x/y", or the answer is 404.
                if (!new File_S(ServerStatus.SG("jobs_location") + "jobs/" + path).isDirectory())
                    throw ApiError.notFound("There is no job folder " + ApiJson.clean(path) + ".");
                Properties vars = request(rq);
                vars.put("item_name1", ApiAuth.enc(path));
                ApiAuth.Call call = ApiAuth.open(rq, vars, "deletedirJob");
                try {
                    ApiWrites.record(rq, "deletedirJob", vars, "delete folder " + path);
                    String r = done(AdminControls.deletedirJob(vars, site(rq, call), true), "delete folder");
                    // deletedirJob can report "not found" inside a successful answer, and this
                    // maps it to 404.
                    if (r.indexOf("not found") >= 0)
                        throw ApiError.notFound("There is no job folder " + ApiJson.clean(path) + ".");
                } finally { call.close(); }
                rq.status = 204; return null;
            }
        });
        // job-variables: resolves a variable expression (AdminControls.testVariable) and answers its
        // value with secrets masked.  Read-only.
        ApiOps.register("job-variables.test", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                String expr = rq.str("variable", "");
                // The expression must be 1 to 4000 characters long; an empty one is refused, not
                // resolved.
                if (expr.equals("") || expr.length() > 4000)
                    throw invalid("variable", "length", "1 to 4000 characters, such as {server_version_info_str} or {hostname}.");
                // The vars come from ApiControl.base() and call.site is passed as it is. This is
                // read-only, so nothing is recorded.
                Properties vars = ApiControl.base();
                vars.put("variable", expr);
                ApiAuth.Call call = ApiAuth.open(rq, vars, "testVariable");
                try {
                    String r = Common.url_decode(ApiControl.tag(AdminControls.testVariable(vars, call.site), "response"));
                    // "Value: abc" is answered as "abc".
                    if (r.startsWith("Value: ")) r = r.substring("Value: ".length());
                    JSONObject out = new JSONObject();
                    out.put("variable", expr);
                    // An ERROR answer is still 200, with ok false and the masked text as its
                    // value.
                    out.put("ok", Boolean.valueOf(!r.startsWith("ERROR")));
                    out.put("value", Secrets.maskText(r));
                    return out;
                } finally { call.close(); }
            }
        });
    }
}
