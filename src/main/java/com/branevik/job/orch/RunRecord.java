package com.branevik.job.orch;

import com.branevik.job.link.Values;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One run of a job. The scalar fields are volatile; the rows, notes and the
 * views are guarded by this record's lock. */
public final class RunRecord {
	/**
	 * The statuses a run passes through before it finishes; finished() knows the end states only
	 * by their strings.
	 */
	public static final String QUEUED="queued", ASSIGNED="assigned", RUNNING="running", PAUSED="paused";
	public final String id, job, trigger, trigger_user;
	public volatile long submitted=System.currentTimeMillis();
	final Map request;                 // the submit request; jobDef() reads the job definition from it
	public volatile String status=QUEUED, engine="", runner="", log="", history="", last_error="",
		wait_reason="", own_reason="", stop_asked="", runner_kind="";
	volatile String never="";
	public volatile long epoch=0, assigned_at=0, started=0, ended=0, files=0, bytes=0, errors=0, wait_since=0,
		weight_mb=0, heap_mb=0;        // heap_mb is shown only when above 0
	public volatile int losses=0, resumes=0, moves=0;
	volatile int refusals=0;
	public volatile boolean restore=false, waited=false;
	public volatile Map values=new LinkedHashMap();
	public volatile String items_file="", info_file="";
	public volatile Object flow=null;  // shown in view() only when set
	public final LinkedHashMap<Long,Map> rows=new LinkedHashMap(); // keyed by row id
	public final List<String> notes=new ArrayList();
	RunRecord(String id,String job,String trigger,String trigger_user,Map request){this.id=id;this.job=job;this.trigger=trigger;this.trigger_user=trigger_user;this.request=request;}
	/** The job definition carried by the submit request. */
	public Map jobDef(){return Values.map(request,"job_def");}
	/**
	 * Matched ignoring case, so "Completed" also counts as finished. Any other string counts as
	 * not finished.
	 */
	public static boolean finished(String s){return s.equalsIgnoreCase("completed")||s.equalsIgnoreCase("completed-errors")
		||s.equalsIgnoreCase("cancelled")||s.equalsIgnoreCase("error");}
	public boolean finished(){return finished(status);}
	/**
	 * Live means not finished and past the queue. Assigned, running, paused and any unlisted
	 * non-end status all count.
	 */
	public boolean live(){return !finished()&&!status.equals(QUEUED);}
	/** Keeps the last 50 notes. */
	synchronized void note(String s){notes.add(s); if(notes.size()>50)notes.remove(0);}
	/** Waits up to ms for the run to finish; true once it has. */
	public boolean waitEnd(long ms)throws InterruptedException{
		// The deadline is fixed before the lock is taken, so time spent waiting for the lock
		// counts against ms.
		long until=System.currentTimeMillis()+ms;
		synchronized(this){
			while(!finished()){
				long left=until-System.currentTimeMillis();
				if(left<=0)return false;
				// The sleep is capped at 1 s, so a status change made without wake() is still seen
				// within a second. The loop re-checks after spurious wakeups.
				wait(Math.min(left,1000));
			}
			return true;
		}
	}
	/** Wakes the threads waiting in waitEnd. */
	synchronized void wake(){notifyAll();}
	public synchronized LinkedHashMap view(){
		LinkedHashMap m=Values.of(
			"id",id,"job",job,"status",status,"trigger",trigger,"trigger_user",trigger_user,
			"engine",engine,"runner",runner,"epoch",epoch,"submitted",submitted,"start",started,"end",ended,
			"log",log,"files",files,"bytes",bytes,"errors",errors,"last_error",last_error,"losses",(long)losses);
		m.put("resumes",(long)resumes);
		m.put("moves",(long)moves);
		m.put("runner_kind",runner_kind);
		m.put("weight_mb",weight_mb);
		if(heap_mb>0)m.put("heap_mb",heap_mb);
		if(!own_reason.equals(""))m.put("own_reason",own_reason);
		// A wait reason only means something while queued. Once a run leaves the queue these keys
		// are left out.
		if(status.equals(QUEUED)){m.put("wait_reason",wait_reason); m.put("wait_since",wait_since);}
		ArrayList r=new ArrayList();
		// Each row is copied with its key added as row_id, so callers never hold the guarded maps.
		for(Map.Entry<Long,Map> e:rows.entrySet()){LinkedHashMap row=new LinkedHashMap(e.getValue());row.put("row_id",e.getKey());r.add(row);}
		m.put("rows",r);
		if(flow!=null)m.put("flow",flow);
		m.put("notes",new ArrayList(notes));
		return m;
	}
	public synchronized LinkedHashMap summary(){
		LinkedHashMap m=Values.of(
			"id",id,"job",job,"status",status,"trigger",trigger,"trigger_user",trigger_user,
			"engine",engine,"start",started,"end",ended,"files",files,"bytes",bytes,"errors",errors,
			"last_error",last_error,"log",log,"history",history,"losses",(long)losses);
		m.put("resumes",(long)resumes);
		m.put("moves",(long)moves);
		m.put("runner_kind",runner_kind);
		return m;
	}
}
