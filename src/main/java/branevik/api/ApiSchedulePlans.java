package branevik.api;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.server.SchedulePlans;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The named schedule plans: list, save (make, change or rename a plan) and
 *  delete. A save or delete can also change the jobs on the plan, and
 *  reports which jobs were updated and which failed. */
final class ApiSchedulePlans {
   /** The day names in order; the plan stores them 1 based (1 is sunday). */
   static final String[] WEEK = new String[] { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };

   static void register() {
      /** The plans the caller may see, with the missing ones and whether the
       *  caller may edit. */
      ApiOps.register("schedule-plans.list", new ApiOps.Handler() {public Object run(ApiRequest rq) throws Exception {
         // The request fields the access check in ApiAuth.open is run against.
         Properties lr = ApiJobAuthoring.request(rq);
         ApiAuth.Call call = ApiAuth.open(rq, lr, "schedulePlanList");
         try {
            String site = ApiJobAuthoring.site(rq, call);
            // The group limits the list only for a user admin site; see group().
            JSONObject r = SchedulePlans.apiList(site, ApiSchedulePlans.group(rq, lr, site));
            JSONArray plans = new JSONArray();
            List l = (List)r.get("plans");
            // A reply without a plans list gives an empty array, not an error.
            for (int x = 0; l != null && x < l.size(); x++)
               plans.add(ApiSchedulePlans.shape((JSONObject)l.get(x)));
            JSONObject o = new JSONObject();
            o.put("plans", plans);
            o.put("missing", r.get("missing"));
            o.put("may_edit", r.get("may_edit"));
            return o;
         } finally {
            call.close();
         }
      }});

      /** Saves a plan, new or existing; rename_to renames an existing one.
       *  dry_run only checks the plan and says what a save would change. */
      ApiOps.register("schedule-plans.save", new ApiOps.Handler() {public Object run(ApiRequest rq) throws Exception {
         // An absent name reads as empty, so find() then looks up the empty name.
         String name = rq.str("name", "").trim();
         Map body = rq.body == null ? new HashMap() : rq.body;
         JSONObject before = ApiSchedulePlans.find(name);
         // Without rename_to the plan keeps the requested name.
         String to = body.get("rename_to") == null ? name : String.valueOf(body.get("rename_to")).trim();
         // Only an existing plan can be renamed; rename_to with an unknown name is a 404, not a
         // new plan.
         if (before == null && body.get("rename_to") != null)
            throw ApiError.notFound("There is no schedule plan " + name + " to rename.");
         // The body is checked before ApiAuth.open, so bad fields are reported as a 422 before any
         // access check runs.
         Properties prq = ApiSchedulePlans.fields(rq, body, before);
         prq.put("name", to);
         // An empty prior_name marks a new plan.
         prq.put("prior_name", before == null ? "" : String.valueOf(before.get("name")));

         Properties lr = ApiJobAuthoring.request(rq);
         // Every plan field also goes into the request passed to ApiAuth.open, so the access check
         // sees the same values the save uses.
         for (Object k : prq.keySet())
            lr.put(k, ApiAuth.enc(prq.getProperty(k.toString())));
         ApiAuth.Call call = ApiAuth.open(rq, lr, "schedulePlanSave");
         try {
            String site = ApiJobAuthoring.site(rq, call);
            // A dry run returns before ApiWrites.record and apiSave, so nothing is recorded or
            // saved.
            if (rq.bool("dry_run")) {
               Properties p = ApiSchedulePlans.refused(() -> SchedulePlans.check(prq, to));
               JSONObject preview = new JSONObject();
               preview.put("dry_run", Boolean.TRUE);
               preview.put("summary", SchedulePlans.describe(p));
               // The job count is taken from the plan's current name, before any rename.
               preview.put("would", before == null ? "make the plan" : "change the plan and the " + SchedulePlans.jobsUsing(String.valueOf(before.get("name"))).size() + " job(s) on it");
               return preview;
            }
            // Recorded before the save runs, so a save refused afterwards is still recorded.
            ApiWrites.record(rq, "schedulePlanSave", lr, "schedule plan " + to);
            JSONObject r = ApiSchedulePlans.refused(() -> SchedulePlans.apiSave(prq, site, rq.session.uiSG("user_name")));
            // 201 only when the name matched no plan before the save.
            if (before == null)
               rq.status = 201;
            JSONObject saved = new JSONObject();
            JSONObject plan = ApiSchedulePlans.shape((JSONObject)r.get("plan"));
            // The save reply leaves out the job lists; jobs_updated and jobs_failed report the
            // jobs instead.
            plan.remove("jobs");
            plan.remove("jobs_hidden");
            saved.put("plan", plan);
            saved.put("jobs_updated", r.get("jobs_updated"));
            saved.put("jobs_failed", r.get("jobs_failed"));
            return saved;
         } finally {
            call.close();
         }
      }});

      /** Deletes a plan. jobs is keep (each job keeps its schedule as its
       *  own) or move (the jobs go onto move_to). dry_run lists the jobs on
       *  the plan. */
      ApiOps.register("schedule-plans.delete", new ApiOps.Handler() {public Object run(ApiRequest rq) throws Exception {
         String name = rq.str("name", "").trim();
         String jobs = rq.str("jobs", "").trim().toLowerCase();
         // An empty jobs value passes; SchedulePlans.apiDelete decides what it means.
         if (!jobs.equals("") && !jobs.equals("keep") && !jobs.equals("move"))
            throw ApiTools.invalid("jobs", "enum", "keep (each job keeps its schedule as its own) or move (onto move_to).");
         Properties prq = new Properties();
         prq.put("name", name);
         prq.put("jobs", jobs);
         prq.put("move_to", rq.str("move_to", "").trim());

         Properties lr = ApiJobAuthoring.request(rq);
         for (Object k : prq.keySet())
            lr.put(k, ApiAuth.enc(prq.getProperty(k.toString())));
         ApiAuth.Call call = ApiAuth.open(rq, lr, "schedulePlanDelete");
         try {
            String site = ApiJobAuthoring.site(rq, call);
            if (rq.bool("dry_run")) {
               // Only the dry run looks the plan up here; a real delete leaves that to apiDelete.
               JSONObject plan = ApiSchedulePlans.find(name);
               if (plan == null)
                  throw ApiError.notFound("There is no schedule plan " + name + ".");
               List<String> on = SchedulePlans.jobsUsing(String.valueOf(plan.get("name")));
               JSONObject preview = new JSONObject();
               preview.put("dry_run", Boolean.TRUE);
               JSONArray j = new JSONArray();
               j.addAll(on);
               preview.put("jobs", j);
               return preview;
            }
            ApiWrites.record(rq, "schedulePlanDelete", lr, "schedule plan " + name);
            JSONObject r = ApiSchedulePlans.refused(() -> SchedulePlans.apiDelete(prq, site, rq.session.uiSG("user_name")));
            JSONObject deleted = new JSONObject();
            deleted.put("deleted", r.get("deleted"));
            deleted.put("jobs_updated", r.get("jobs_updated"));
            deleted.put("jobs_failed", r.get("jobs_failed"));
            return deleted;
         } finally {
            call.close();
         }
      }});
   }

   /** The admin group the list is limited to: for a user admin without
    *  CONNECT, the request's admin_group_name, else the session user's.
    *  Empty otherwise. */
   static String group(ApiRequest rq, Properties lr, String site) {
      // The site string holds its rights as flags, such as "(USER_ADMIN)".
      if (site.indexOf("(USER_ADMIN)") >= 0 && site.indexOf("(CONNECT)") < 0) {
         String g = lr.getProperty("admin_group_name", "");
         // A group named in the request wins over the session user's.
         return g.equals("") ? rq.session.user.getProperty("admin_group_name", "") : g;
      }
      return "";
   }

   /** One plan as a JSONObject, or null when there is none by that name. */
   static JSONObject find(String name) {
      Properties p = SchedulePlans.find(name);
      if (p == null)
         return null;
      JSONObject o = new JSONObject();
      for (Object k : p.keySet())
         o.put(k.toString(), p.getProperty(k.toString()));
      return o;
   }

   interface Step<T> {T run() throws Exception;}

   /** Turns the plan's refusals into api errors: invalid is 422, not_found
    *  404, access_denied 403, in_use a conflict naming the jobs, anything
    *  else a conflict. */
   static <T> T refused(Step<T> s) throws Exception {
      try {
         return s.run();
      } catch (SchedulePlans.Refused e) {
         if (e.code.equals("invalid"))
            throw new ApiError(422, "validation_failed", ApiJson.clean(e.getMessage()));
         if (e.code.equals("not_found"))
            throw ApiError.notFound(ApiJson.clean(e.getMessage()));
         if (e.code.equals("access_denied"))
            throw ApiError.forbidden(ApiJson.clean(e.getMessage()));
         if (e.code.equals("in_use"))
            throw ApiError.conflict(ApiJson.clean(e.getMessage())).with("jobs", e.jobs);
         throw ApiError.conflict(ApiJson.clean(e.getMessage()));
      }
   }

   /** A time of day, "2:00 PM" or "14:00". */
   static final Pattern HM = Pattern.compile("(\\d{1,2}):(\\d{2})\\s*([AaPp][Mm])?");

   /** The plan's comma separated times as 24 hour HH:mm. A time that cannot
    *  be read is left out. */
   static JSONArray times(String s) {
      JSONArray out = new JSONArray();
      // A null or empty value is one empty part that fails to match, so the result is an empty
      // array.
      for (String part : String.valueOf(s == null ? "" : s).split(","))
         {
            Matcher m = HM.matcher(part.trim());
            if (m.matches()) {
               // With AM/PM, 12 wraps to 0 before PM adds 12: "12:30 AM" gives 00:30, "12:30 PM"
               // gives 12:30 and "2:00 PM" gives 14:00. Without AM/PM, "14:00" stays 14.
               int h = Integer.parseInt(m.group(1)) % (m.group(3) == null ? 24 : 12);
               if (m.group(3) != null && m.group(3).equalsIgnoreCase("PM"))
                  h += 12;
               out.add(String.format("%02d:%s", h, m.group(2)));
            }
         }
      return out;
   }

   /** A plan's days, kept as "(1)(2)...". Week days come out by name, 1 is
    *  sun and 7 is sat; month days as numbers. A week day out of range is
    *  left out. */
   static JSONArray days(String s, boolean names) {
      JSONArray out = new JSONArray();
      Matcher m = Pattern.compile("\\((\\d{1,2})\\)").matcher(String.valueOf(s == null ? "" : s));
      while (m.find())
         {
            int d = Integer.parseInt(m.group(1));
            // Out-of-range week days are dropped, but month days are kept whatever their value.
            if (names && d >= 1 && d <= 7)
               out.add(WEEK[d - 1]);
            else if (!names)
               out.add(Long.valueOf(d));
         }
      return out;
   }

   static long num(Object o, long dflt) {
      // A value that is missing or not a whole number, including the text "null", gives dflt.
      try {return Long.parseLong(String.valueOf(o).trim());} catch (Exception e) {return dflt;}
   }

   /** A stored plan in the api's form. */
   static JSONObject shape(JSONObject p) {
      String t = String.valueOf(p.get("scheduleType"));
      JSONObject o = new JSONObject();
      o.put("name", p.get("name"));
      o.put("note", p.get("note") == null ? "" : p.get("note"));
      o.put("type", t);
      // Any type other than minutely, daily or weekly reads its amount from monthlyAmount.
      String amount = t.equals("minutely") ? "minutelyAmount" : t.equals("daily") ? "dailyAmount" : t.equals("weekly") ? "weeklyAmount" : "monthlyAmount";
      o.put("every", num(p.get(amount), 1));
      o.put("times", times(String.valueOf(p.get("scheduleTime"))));
      o.put("week_days", days(String.valueOf(p.get("weekDays")), true));
      o.put("month_days", days(String.valueOf(p.get("monthDays")), false));
      // Only the exact text "true" counts as on.
      o.put("on_the_clock", "true".equals(String.valueOf(p.get("scheduleAlign"))));
      o.put("spread_seconds", num(p.get("scheduleSpread"), 0));
      o.put("summary", p.get("summary") == null ? "" : p.get("summary"));
      if (p.get("jobs") != null)
         o.put("jobs", p.get("jobs"));
      if (p.get("jobs_hidden") != null)
         o.put("jobs_hidden", p.get("jobs_hidden"));
      long modified = num(p.get("modified"), 0);
      // A missing or zero time gives null; otherwise the time is an ISO 8601 instant in UTC.
      o.put("modified", modified > 0 ? Instant.ofEpochMilli(modified).toString() : null);
      o.put("modified_by", p.get("modified_by") == null ? "" : p.get("modified_by"));
      return o;
   }

   /** The plan's stored fields: those of the existing plan, if any, with
    *  what the body sets laid over them. Every bad field is collected before
    *  the body is refused. */
   static Properties fields(ApiRequest rq, Map b, JSONObject before) throws ApiError {
      JSONArray errors = new JSONArray();
      Properties p = new Properties();
      String[] keep = new String[] {"note", "scheduleType", "scheduleTime", "minutelyAmount", "dailyAmount", "weeklyAmount", "monthlyAmount", "weekDays", "monthDays", "scheduleAlign", "scheduleSpread"};
      // A new plan starts with no fields, so the body alone must make it valid.
      for (int x = 0; before != null && x < keep.length; x++)
         if (before.get(keep[x]) != null)
            p.put(keep[x], String.valueOf(before.get(keep[x])));
      if (b.get("note") != null)
         p.put("note", String.valueOf(b.get("note")));
      // Without a type in the body, the stored type is kept; a new plan with no type fails the
      // enum check.
      String type = b.get("type") == null ? p.getProperty("scheduleType", "") : String.valueOf(b.get("type"));
      if (!type.matches("minutely|daily|weekly|monthly"))
         errors.add(ApiWrites.fieldError("type", "enum", "minutely, daily, weekly or monthly."));
      p.put("scheduleType", type);

      /** The times: HH:mm in, stored 12 hour with AM/PM. */
      if (b.get("times") != null)
         {
            StringBuffer sb = new StringBuffer();
            // A value that is not a list is one type error, and the stored times are cleared.
            List l = b.get("times") instanceof List ? (List)b.get("times") : null;
            for (int x = 0; l != null && x < l.size(); x++)
               {
                  Object t = l.get(x);
                  if (!(t instanceof String) || !((String)t).matches("([01][0-9]|2[0-3]):[0-5][0-9]"))
                     {
                        errors.add(ApiWrites.fieldError("times[" + x + "]", "time", "A time of day as HH:mm, 00:00 to 23:59."));
                        continue;
                     }
                  int h = Integer.parseInt(((String)t).substring(0, 2));
                  // HH:mm goes to 12 hour form: "00:15" is stored as "12:15 AM" and "13:05" as
                  // "01:05 PM".
                  sb.append(sb.length() > 0 ? "," : "").append(String.format("%02d:%s %s", h % 12 == 0 ? 12 : h % 12, ((String)t).substring(3), h >= 12 ? "PM" : "AM"));
               }
            if (l == null)
               errors.add(ApiWrites.fieldError("times", "type", "A list of times of day."));
            p.put("scheduleTime", sb.toString());
         }

      /** The amount is kept in the field for the type: minutes, days, weeks
       *  or months; under minutely a negative number is seconds. */
      if (b.get("every") != null)
         {
            long every = num(b.get("every"), 0);
            String amount = type.equals("minutely") ? "minutelyAmount" : type.equals("daily") ? "dailyAmount" : type.equals("weekly") ? "weeklyAmount" : "monthlyAmount";
            // Zero is refused for every type. Under minutely, -86400 to -1 are seconds (down to a
            // day) and 1 to 1440 are minutes.
            if (every == 0 || (type.equals("minutely") ? every < -86400 || every > 1440 : every < 1 || every > 1000))
               errors.add(ApiWrites.fieldError("every", "range", type.equals("minutely") ? "Minutes, 1 to 1440; a negative number is seconds." : "1 to 1000."));
            // An out of range value is still stored, but the collected errors are thrown at the
            // end before p is returned.
            p.put(amount, String.valueOf(every));
         }

      /** Days of the week by name, stored as (1) to (7). */
      if (b.get("week_days") != null)
         {
            StringBuffer sb = new StringBuffer();
            // A value that is not a list clears the days without an error.
            List l = b.get("week_days") instanceof List ? (List)b.get("week_days") : new Vector();
            for (int x = 0; x < l.size(); x++)
               {
                  int d = -1;
                  for (int y = 0; y < WEEK.length; y++)
                     if (WEEK[y].equalsIgnoreCase(String.valueOf(l.get(x))))
                        d = y + 1;
                  if (d < 0)
                     errors.add(ApiWrites.fieldError("week_days[" + x + "]", "day", "One of sun, mon, tue, wed, thu, fri, sat."));
                  else
                     sb.append("(").append(d).append(")");
               }
            p.put("weekDays", sb.toString());
         }
      if (b.get("month_days") != null)
         {
            StringBuffer sb = new StringBuffer();
            List l = b.get("month_days") instanceof List ? (List)b.get("month_days") : new Vector();
            for (int x = 0; x < l.size(); x++)
               {
                  Object d = l.get(x);
                  // Only a JSON number passes, so "5" as text is refused; a fraction such as 5.7
                  // is cut to 5.
                  if (!(d instanceof Number) || ((Number)d).intValue() < 1 || ((Number)d).intValue() > 31)
                     errors.add(ApiWrites.fieldError("month_days[" + x + "]", "day", "A day of the month, 1 to 31."));
                  else
                     sb.append("(").append(((Number)d).intValue()).append(")");
               }
            p.put("monthDays", sb.toString());
         }

      /** Alignment and spread. */
      if (b.get("on_the_clock") != null)
         p.put("scheduleAlign", Boolean.TRUE.equals(b.get("on_the_clock")) || "true".equals(String.valueOf(b.get("on_the_clock"))) ? "true" : "");
      if (b.get("spread_seconds") != null)
         {
            long s = num(b.get("spread_seconds"), -1);
            if (s < 0 || s > 86400)
               errors.add(ApiWrites.fieldError("spread_seconds", "range", "Whole seconds, 0 to 86400."));
            // A spread of 0 is stored as an empty value.
            p.put("scheduleSpread", s <= 0 ? "" : String.valueOf(s));
         }
      // All bad fields are reported together in one validation error.
      if (errors.size() > 0)
         throw ApiError.validation("The plan has fields that cannot be used.", errors);
      return p;
   }
}
