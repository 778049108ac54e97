package com.branevik.job;

import com.branevik.job.link.Values;
import com.branevik.job.orch.EngineRef;
import com.branevik.job.orch.Orch;
import com.branevik.job.orch.RunRecord;

import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/** A read-only Properties view of one run record in the legacy job shape.
 * Setting a status on it is sent to the job as a command. */
public class JobReference extends Properties {
    private static final long serialVersionUID = 1L;
    /** where a 'status' set writes through, absent for a copy built only for reading */
    transient Orch orch = null;
    String run_id = "";

    /** builds the view from the record as it stands */
    public static JobReference of(RunRecord r, Orch o) {
        JobReference j = new JobReference();
        j.orch = o;
        j.run_id = r.id;
        synchronized (r) { // one pass over the record as it stood, not a field a moment
            j.local("id", r.id);
            // "assigned" reads as "running" in the legacy shape.
            j.local("status", r.status.equals("assigned") ? "running" : r.status);
            // Start is the first positive value of started, assigned_at and submitted.
            j.local("start", "" + (r.started > 0 ? r.started
                            : r.assigned_at > 0 ? r.assigned_at : r.submitted));
            j.local("stop", ""); // a record still here has not stopped
            j.local("log_file", r.log);
            j.local("scheduleName", r.job);
            j.local("engine", r.engine);
            Object def = Values.legacy(r.jobDef());
            // A definition that does not convert to Properties shows as empty settings, so
            // "settings" is always present.
            Properties settings = def instanceof Properties ? (Properties) def : new Properties();
            // Both spellings of the audit key are kept out of the settings shown.
            settings.remove("audit_trial");
            settings.remove("audit_trail");
            // a job on a remote engine shows that engine's name beside it
            EngineRef e = null;
            // The last engine with a matching id wins. With none, engine_remote reads false and
            // engine_name is absent.
            for (EngineRef x : o.engineList())
                if (x.id.equals(r.engine))
                    e = x;
            if (e != null && !e.local)
                settings.put("scheduleNameDisplay", r.job + " (" + e.name + ")");
            if (e != null)
                j.local("engine_name", e.name);
            j.local("engine_remote", "" + (e != null && !e.local));
            j.local("runner", r.runner);
            j.local("runner_kind", r.runner_kind);
            // Sizes, reasons and wait fields appear only when they carry a value.
            if (r.weight_mb > 0) j.local("weight_mb", "" + r.weight_mb);
            if (r.heap_mb > 0) j.local("heap_mb", "" + r.heap_mb);
            j.local("moves", "" + r.moves);
            j.local("resumes", "" + r.resumes);
            j.local("losses", "" + r.losses);
            if (!r.own_reason.equals("")) j.local("own_reason", r.own_reason);
            if (!r.stop_asked.equals("")) j.local("stop_asked", r.stop_asked);
            if (r.status.equals("queued")) {
                j.local("wait_reason", r.wait_reason);
                j.local("wait_since", "" + r.wait_since);
            }
            Vector notes = new Vector();
            // A new Vector holds the notes, so the view's list does not follow later changes to
            // the record's list.
            notes.addAll(r.notes);
            j.local("notes", notes);
            j.local("settings", settings);
            Vector rows = new Vector();
            for (Map row : r.rows.values()) {
                // Rows that do not convert to Properties are left out.
                Object p = Values.legacy(row);
                if (p instanceof Properties) rows.addElement(p);
            }
            j.local("active_items", rows);
            if (r.flow != null) {
                Object f = Values.legacy(r.flow);
                if (f != null) j.local("flow", f);
            }
        }
        return j;
    }

    /** a reading field, stored directly so it is not taken for a command */
    void local(Object key, Object val) {
        // Going past the put override keeps reading fields from being sent as commands. Nulls are
        // skipped because a Hashtable rejects them.
        if (val != null) super.put(key, val);
    }

    /** setting a status on a reference tied to an orchestrator is sent to the
     * job as a command. Nothing else maps back this way */
    public Object put(Object key, Object val) {
        // setProperty also lands here. Without an orchestrator the value is only stored.
        if ("status".equals(key) && val instanceof String && orch != null) {
            // The value is lowercased first, so "Paused" pauses. Cancel is checked before pause,
            // so "cancel_pause" cancels, and any other value sends nothing.
            String s = ((String) val).toLowerCase();
            String what = s.contains("cancel") || s.equals("stop") ? "cancel"
                    : s.contains("pause") ? "pause"
                    : s.equals("running") ? "resume"
                    : s.equals("kill") ? "kill" : null;
            if (what != null) {
                orch.command(run_id, what, "", "", 0L);
            }
        }
        // The value is stored whether or not a command went out, so the view shows the new status
        // at once.
        return super.put(key, val);
    }
}
