/*
 * Registers the API handlers that start a job run, list the jobs awaiting approval, approve a job,
 * and page through a user's events. The run handler validates the name and parameters, opens an
 * ApiAuth.Call, checks the license and that the job exists, records the write, calls
 * AdminControls, then maps the server's text reply to an HTTP status. It closes the call in a
 * finally block. jobName and jobExists are shared with the other handlers, and the ops exist only
 * once register has run.
 */
package branevik.api;

import com.branevik.client.File_S;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.JobScheduler;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.rbac.Secrets;
import branevik.server.AdminControls;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

// Job actions: starting a run, the approval queue and approving a job, and a user's events.
// The state machines stay inside AdminControls/JobScheduler.
public class ApiJobs {

    // The refusal when the license lacks a feature.
    static ApiError licenseError(Feature feature, String action) {
        // The refusal is always a 403 with code license_feature, carrying the feature id and the
        // edition that has it, so a client can tell a license gap from an access refusal.
        return new ApiError(403, "license_feature",
                Licensing.refused(feature, action))
                .with("feature", feature.id)
                .with("edition", Licensing.edition(feature));
    }

    // A job name is a path under the jobs/ folder: each /-separated part must be a valid name.
    static String jobName(ApiRequest rq) throws ApiError {
        String name = rq.str("name");
        // The -1 limit keeps empty parts, so "a//b" or "a/" passes an empty part to ApiOps.name
        // instead of silently dropping it.
        String[] parts = name.split("/", -1);
        for (int ii = 0; ii < parts.length; ii++) ApiOps.name(parts[ii], "job name");
        return name;
    }

    static boolean jobExists(String name) {
        // A null job list counts as no jobs, and only File_S entries are compared; any other kind
        // of entry never matches.
        Vector jobs = JobScheduler.getJobList(false);
        for (int ii = 0; jobs != null && ii < jobs.size(); ii++) {
            Object item = jobs.elementAt(ii);
            // The match ignores case, so "Reports/Daily" finds a job stored as "reports/daily".
            if (item instanceof File_S && JobScheduler.jobName((File_S) item).equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    static void register() {
        // Run now through testJobSchedule.  The run starts asynchronously, so the answer is 202 with
        // the run's id; a job already running is 409.
        ApiOps.register("jobs.run", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                String name = jobName(rq);
                // jobName lets a ; through, so it is refused here before the name reaches
                // testJobSchedule.
                if (name.indexOf(';') >= 0) // one job at a time
                    throw ApiError.badRequest("One job at a time: the name has a ; in it.");
                Properties vars = new Properties();
                vars.put("scheduleName", name);
                // parameters: the job's variables for this run, each passed as META_<name>.  Values
                // are text, a number or true/false, sent as text.
                Object pasted = rq.body == null ? null : rq.body.get("parameters");
                JSONArray set = new JSONArray();
                if (pasted instanceof Map) {
                    for (Iterator it = ((Map) pasted).keySet().iterator(); it.hasNext();) {
                        String key = it.next().toString();
                        Object value = ((Map) pasted).get(key);
                        // The prefix check ignores case, so "meta_x" is refused as well as
                        // "META_x"; otherwise it would reach the job as META_meta_x.
                        if (!key.matches("[A-Za-z0-9_]{1,64}") || key.toUpperCase().startsWith("META_"))
                            throw ApiError.badRequest("A parameter name is 1 to 64 letters, digits or _, without the META_ the job sees it under: " + ApiJson.clean(key));
                        if (!(value instanceof String) && !(value instanceof Number) && !(value instanceof Boolean))
                            throw ApiError.badRequest("The parameter " + key + " must be text, a number or true/false.");
                        // The limit applies to the text form, so a number such as 12.5 counts as
                        // the four characters of "12.5".
                        if (value.toString().length() > 4000)
                            throw ApiError.badRequest("The parameter " + key + " is longer than 4000 characters.");
                        vars.put("META_" + key, value.toString());
                        // Only the key is kept for the answer; the value is never returned.
                        set.add(key);
                    }
                }
                // From here on every path, including the license and not-found refusals, ends in
                // call.close() through the finally block.
                ApiAuth.Call call = ApiAuth.open(rq, vars, "testJobSchedule");
                try {
                    vars.put("calling_user", rq.session.uiSG("user_name"));
                    vars.put("calling_linkedServer", rq.session.server_item == null ? "" : rq.session.server_item.getProperty("linkedServer", ""));
                    // Running jobs needs the JOBS feature in the license.
                    if (!Licensing.has(Feature.JOBS))
                        throw licenseError(Feature.JOBS, "API run a job");
                    if (!jobExists(name)) throw ApiError.notFound("There is no job " + name + " that this caller can see.");
                    ApiWrites.record(rq, "testJobSchedule", vars, "run");
                    String xml = AdminControls.testJobSchedule(vars, call.site);
                    // When there is no response element, the whole reply is read as the result.
                    String result = xml.indexOf("<response>") >= 0 ? ApiControl.tag(xml, "response") : xml;
                    // An ERROR reply becomes the license refusal only if the license lacks JOBS at
                    // this point; otherwise it falls through to the checks below.
                    if (result.startsWith("ERROR") && !Licensing.has(Feature.JOBS))
                        throw licenseError(Feature.JOBS, "API run a job");
                    // The order matters: "already running" is tested before the access and generic
                    // checks, so that reply is reported as 409 and not as 422.
                    if (result.indexOf("already running") >= 0)
                        throw ApiError.conflict("The job is already running, and it is set to run one at a time.");
                    // The server's own access refusal comes back as text; it is 403 here.
                    if (result.toLowerCase().indexOf("access denied") >= 0)
                        throw ApiError.forbidden("The server's own check refused this caller for that job.");
                    // A reply that neither starts with ERROR nor contains "Job Started" is also
                    // 422. For "ERROR: bad schedule", substring(6) removes the six characters of
                    // "ERROR:", leaving " bad schedule".
                    if (result.startsWith("ERROR") || result.indexOf("Job Started") < 0)
                        throw new ApiError(422, "validation_failed", ApiJson.clean(result.startsWith("ERROR:") ? result.substring(6) : result));
                    JSONObject out = new JSONObject();
                    out.put("job", name);
                    // The run id is read from the jobid element of the full reply, not from the
                    // response text.
                    out.put("run_id", ApiControl.tag(xml, "jobid"));
                    out.put("status", "started");
                    out.put("parameters", set); // the names only, never the values
                    rq.status = 202;
                    return out;
                } finally { call.close(); }
            }
        });

        // job-approvals.list: the jobs not yet approved (listUnapprovedJobs), with the
        // require_signature setting alongside.
        ApiOps.register("job-approvals.list", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                // Secrets are masked before any field is read, and the op runs as the caller
                // through ApiOps.own.
                Properties answer = ApiOps.props(Secrets.mask(ApiOps.own(rq, "listUnapprovedJobs", new Properties())));
                Vector jobs = ApiOps.vector(answer.get("jobs"));
                JSONArray rows = new JSONArray();
                for (int xx = 0; xx < jobs.size(); xx++) {
                    Properties one = ApiOps.props(jobs.elementAt(xx));
                    JSONObject row = new JSONObject();
                    row.put("job", one.getProperty("job", ""));
                    row.put("state", one.getProperty("state", ""));
                    rows.add(row);
                }
                // The paging is applied to the job and state rows; require_signature is added to
                // the page afterwards.
                JSONObject out = ApiOps.pageOfObjects(rq, rows);
                // Only the exact text "true" gives true, so a missing setting or "TRUE" answers
                // false.
                out.put("require_signature", answer.getProperty("require_signature", "false").equals("true"));
                return out;
            }
        });
        // jobs.approve: approves a job through approveJob; anything but SUCCESS is 422.
        ApiOps.register("jobs.approve", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                String name = jobName(rq);
                Properties vars = new Properties();
                vars.put("job", ApiAuth.enc(name));
                Properties answer = ApiOps.props(ApiOps.own(rq, "approveJob", vars));
                String result = answer.getProperty("result", "");
                // An empty result gets a generic message; any non-SUCCESS text is returned cleaned
                // as the 422 message.
                if (!result.startsWith("SUCCESS"))
                    throw new ApiError(422, "validation_failed", ApiJson.clean(result.equals("") ? "The job could not be approved." : result));
                // The write is recorded only after approveJob succeeds, whereas jobs.run records
                // before it calls the server.
                ApiWrites.record(rq, "approveJob", vars, "approve " + name);
                JSONObject out = new JSONObject();
                out.put("job", name);
                out.put("approved", Boolean.TRUE);
                return out;
            }
        });
        // users.events.list: a user's events, paged.
        ApiOps.register("users.events.list", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                String group = ApiOps.group(rq);
                String username = ApiOps.name(rq.str("username"), "user name");
                Properties userinfo = ApiOps.userItems(rq, group, username, false);
                // The user's events vector is converted to JSON; anything that does not come out
                // as a JSONArray is paged as an empty list.
                Object events = ApiMapper.generic(ApiOps.vector(ApiOps.props(userinfo.get("user")).get("events")));
                JSONObject out = new JSONObject();
                out.put("username", username);
                out.put("connection_group", group);
                return ApiUsers.pageWith(rq, out, events instanceof JSONArray ? (JSONArray) events : new JSONArray());
            }
        });
    }
}
