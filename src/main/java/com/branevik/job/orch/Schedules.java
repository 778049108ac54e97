package com.branevik.job.orch;

import com.branevik.job.JobCalendar;
import com.branevik.job.link.Values;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The schedule evaluator: it lists the schedulable jobs from the host,
 * computes each one's slots with JobCalendar and asks the host to fire
 * them when due. Its own schedule.XML keeps each job's next and last fire
 * across a restart; a job whose timing changed since the stored slot
 * recomputes its next fire from now. */
final class Schedules{
	static final long LIST_EVERY_MS=60000;    // the listing is repeated at least this often
	static final long HELD_RETRY_MS=5000;
	static final long LATE_MS=90000;           // a fire this long past its slot is sent as late
	final Orchestrator o; final File file; final ZoneId zone;
	static final class Entry{
		final String name; Properties def=new Properties(); String hash="";
		JobCalendar cal=null; JobCalendar.Slot next=null;
		long last=0, retry_at=0; String result="",error="";
		long end_date=0; boolean ended=false;  // set once the end date has passed
		volatile boolean firing=false;
		Entry(String n){name=n;}
	}
	final ConcurrentHashMap<String,Entry> jobs=new ConcurrentHashMap();
	final Object wake=new Object();
	final ExecutorService fires=Executors.newCachedThreadPool(r->{Thread t=new Thread(r,"job-orch-schedule-fire");t.setDaemon(true);return t;});
	final Map<String,String[]> restored=new ConcurrentHashMap(); // next,day,last,hash - until the job is listed
	boolean migrating=false;
	long version=0;     // the listed version and the source it came from
	String source="";
	volatile boolean changed=true; boolean kicked=false; volatile boolean dirty=false; volatile boolean running=false;
	Schedules(Orchestrator o){this.o=o;file=new File(o.home,"schedule.XML");zone=ZoneId.systemDefault();}
	void start(){load();running=true;Orchestrator.daemon("job-orch-schedules",this::loop);}
	void stop(){running=false;synchronized(wake){kicked=true;wake.notifyAll();}save();fires.shutdown();}
	void changed(){changed=true;synchronized(wake){kicked=true;wake.notifyAll();}}
	void loop(){
		long listed=0;
		while(running&&!o.stopping){
			try{
				long now=System.currentTimeMillis();
				if(changed||now-listed>=LIST_EVERY_MS){
					changed=false;
					// A failed listing backdates listed so the next attempt comes after
					// HELD_RETRY_MS. With now=100000, listed becomes 45000, and 105000-45000
					// reaches 60000 after 5 s. Migration ends at the first successful listing.
					if(refresh(now)){listed=now;migrating=false;}
					else listed=now-LIST_EVERY_MS+HELD_RETRY_MS;
				}
				now=System.currentTimeMillis();
				long earliest=listed+LIST_EVERY_MS;
				for(Entry e:jobs.values()){
					due(e,now);
					// An entry being fired is left out because finish() kicks the loop. A held
					// entry waits for its retry_at even if its slot has passed.
					if(e.next!=null&&!e.firing)earliest=Math.min(earliest,Math.max(e.next.at,e.retry_at));
				}
				if(dirty)save();
				// Clamped to between 50 ms and a minute. The floor keeps a past earliest from
				// turning the loop into a spin.
				long wait=Math.max(50,Math.min(LIST_EVERY_MS,earliest-System.currentTimeMillis()));
				// changed and kicked are tested under the wake lock, so a kick sent before the
				// wait is not lost.
				synchronized(wake){if(!changed&&!kicked&&running)wake.wait(wait);kicked=false;}
			}catch(Throwable t){o.log.log(0,t);try{Thread.sleep(HELD_RETRY_MS);}catch(InterruptedException ie){}}
		}
	}
	/** Lists the schedulable jobs from the host: a full list replaces the set
	 * and drops the jobs it does not name, a delta applies the changes and
	 * drops the jobs named in "gone". Returns false when the host could not be
	 * reached; the running entries are kept and the listing is retried shortly. */
	boolean refresh(long now)throws Exception{
		String after="";
		long since=version,first_version=version; boolean first_page=true;
		// at most 10000 pages of 500 jobs
		for(int page=0;page<10000;page++){
			Map m=o.host.scheduleList(since,after,500); if(m==null)return false;
			String src=Values.s(m,"source"); boolean full=Values.b(m,"full");
			if(first_page&&!full&&!src.equals(source)){
				// A delta against another source cannot be applied. Asking from version 0 still
				// uses up one of the 10000 tries.
				since=0;first_page=true;        // a delta from another source: ask again for a full list
				continue;
			}
			if(first_page&&full){
				HashSet<String> seen=new HashSet();
				collect(m,seen);
				String a=Values.s(m,"after"); boolean more=Values.b(m,"more");
				long v=Values.n(m,"version",0); Map m2;
				while(more){
					// Later pages of a full list follow the cursor from version 0.
					m2=o.host.scheduleList(0,a,500);  // the rest of the full list
					if(m2==null)return false;
					collect(m2,seen);
					a=Values.s(m2,"after"); more=Values.b(m2,"more");
				}
				// Jobs are dropped only after every page is collected, so a job on a later page is
				// never removed.
				for(String n:new ArrayList<>(jobs.keySet()))
					if(!seen.contains(n))remove(n);
				version=v;source=src;return true;
			}
			// delta pages: the first page's version is adopted once the last page is read
			if(first_page)first_version=Values.n(m,"version",version);
			first_page=false;
			collect(m,null);
			for(Object g:Values.list(m,"gone"))remove(String.valueOf(g));
			source=src;
			if(!Values.b(m,"more")){version=first_version;return true;}
			after=Values.s(m,"after");
		}
		// After 10000 pages the first page's version is adopted even though more pages may remain.
		version=first_version;return true;
	}
	@SuppressWarnings("unchecked") void collect(Map m,Set<String> seen){
		Map js=Values.map(m,"jobs");
		for(Object k:js.keySet()){
			String name=String.valueOf(k); if(seen!=null)seen.add(name);
			Object v=js.get(k); if(v instanceof Map)define(name,(Map)v);
		}
	}
	void remove(String name){if(jobs.remove(name)!=null){o.log.log(1,"Job schedules: "+name+" is no longer scheduled");dirty=true;}}
	/** The fields hashed to tell whether a job's schedule changed. */
	static final String[] FIELDS={"scheduleType","scheduleTime","dailyAmount","weeklyAmount","weekDays","monthlyAmount","monthDays","minutelyAmount","lastRun","enabled"};
	static final String[] FIELDS_WHEN_SET={"scheduleAlign","scheduleSpread"};
	static String hash(Properties def){
		try{
			MessageDigest md=MessageDigest.getInstance("SHA-256");
			// A missing field and an empty one hash the same.
			for(String f:FIELDS)md.update((f+"="+def.getProperty(f,"")+"\n").getBytes("UTF-8"));
			// hashed only when set, so a job without them keeps its hash
			for(String f:FIELDS_WHEN_SET){
				// an empty, "false" or "0" value counts as not set
				String v=def.getProperty(f,"").trim();
				if(v.equals("")||v.equalsIgnoreCase("false")||v.equals("0"))continue;
				md.update((f+"="+v+"\n").getBytes("UTF-8"));
			}
			byte[] b=md.digest();StringBuilder sb=new StringBuilder();
			// Only the first 8 bytes of the digest are used, giving 16 hex characters.
			for(int x=0;x<8;x++)sb.append(String.format("%02x",b[x]));return sb.toString();
		}catch(Exception e){throw new RuntimeException(e);}
	}
	/** Take a freshly listed definition: adopt the saved slot when the timing
	 * is unchanged, recompute from now when it moved. */
	void define(String name,Map fields){
		Properties def=new Properties();
		for(Object k:fields.keySet())def.put(String.valueOf(k),Values.s(fields,String.valueOf(k)));
		String h=hash(def);
		Entry e=jobs.get(name);
		// An unchanged hash keeps the whole entry, including its slot, history and any fire in
		// flight.
		if(e!=null&&e.hash.equals(h))return;   // unchanged: keep the entry
		Entry n=new Entry(name); n.def=def; n.hash=h; n.end_date=Values.n(fields,"lastRun",0);
		long now=System.currentTimeMillis();
		// a disabled job gets no slot
		if(def.getProperty("enabled","").trim().equalsIgnoreCase("false")){
			// Without a slot, due() never fires the entry. The old entry is still passed on so a
			// fire in flight keeps its stamp.
			n.error="not enabled";put(n,e);return;
		}
		try{
			Properties cdef=(Properties)def.clone();cdef.put("scheduleName",name);
			n.cal=new JobCalendar(cdef,zone);
		}catch(IllegalArgumentException ex){
			n.error=ex.getMessage();o.log.log(0,"Job schedules: "+name+" cannot be scheduled: "+ex.getMessage());
			put(n,e);return;
		}
		// A restored slot is used only the first time a job is listed. It is removed so that later
		// redefinitions never reuse it.
		String[] saved=(e==null)?restored.remove(name):null;
		// the saved slot holds only while its hash matches
		if(saved!=null&&saved[3].equals(h)&&!saved[0].equals("")&&!saved[0].equals("0")){
			long at=Long.parseLong(saved[0]);
			n.next=new JobCalendar.Slot(saved[1].equals("")?null:LocalDate.parse(saved[1]),at);
			n.last=saved[2].equals("")?0:Long.parseLong(saved[2]);
		}else{
			if(saved!=null)n.last=saved[2].equals("")?0:Long.parseLong(saved[2]);
			// while migrating, the host's own nextRun is kept when it is still ahead (not for minutely jobs)
			long old_next=Values.n(fields,"nextRun",0);
			// migrating is true only when no schedule file existed at load.
			if(e==null&&migrating&&old_next>now&&!n.cal.type().equals("minutely"))
				n.next=new JobCalendar.Slot(java.time.Instant.ofEpochMilli(old_next).atZone(zone).toLocalDate(),old_next);
			else n.next=n.cal.first(now);
			if(e!=null)n.last=e.last;                 // a live change keeps the fire history
			o.log.log(1,"Job schedules: "+name+" ("+def.getProperty("scheduleType")+") fires next at "+java.time.Instant.ofEpochMilli(n.next.at));
		}
		put(n,e);
	}
	void put(Entry n,Entry old){
		// A fire in flight finishes on the old entry, and finish() advances next only for the
		// entry still in jobs.
		if(old!=null)n.last=Math.max(n.last,old.last);  // the fire history carries over to the new entry
		jobs.put(n.name,n);dirty=true;
	}
	/** Fires the entry when its slot is due; past its end date the schedule is switched off. */
	void due(Entry e,long now){
		if(e.next==null||e.firing||e.retry_at>now)return;
		if(e.end_date!=0&&now>e.end_date){
			// ended makes endSchedule go out once per entry. A changed definition builds a new
			// entry that can end again.
			if(!e.ended){e.ended=true;e.next=null;e.error="its end date passed";dirty=true;
				o.log.log(0,"Job schedules: "+e.name+" is switched off: the job was set to never run again after "+java.time.Instant.ofEpochMilli(e.end_date));
				fires.submit(()->{try{o.host.endSchedule(e.name);}catch(Throwable t){o.log.log(0,t);}});}
			return;
		}
		if(e.next.at>now)return;
		// Set before submitting, so the next loop pass cannot fire the same slot twice. finish()
		// clears it.
		e.firing=true;
		// A slot at T fired at T+120000 is sent as late, because 120000 > LATE_MS.
		JobCalendar.Slot due=e.next; boolean late=(now-due.at)>LATE_MS;
		fires.submit(()->{
			String r;
			try{r=o.host.fireSchedule(e.name,due.at,late);}
			catch(Throwable t){r="held: "+t.getMessage();}
			// A null result becomes "". That is neither held nor fired, so the slot ends without
			// updating last.
			finish(e,due,r==null?"":r);
		});
	}
	/** Records a fire's result: a held fire is retried after HELD_RETRY_MS;
	 * anything else ends the slot and the next one is computed from
	 * max(now,slot). */
	void finish(Entry e,JobCalendar.Slot due,String r){
		long now=System.currentTimeMillis();
		synchronized(e){
			e.result=r;
			if(r.startsWith("held")){
				e.retry_at=now+HELD_RETRY_MS;
				o.log.log(2,"Job schedules: "+e.name+" held: "+r);
			}else{
				if(r.startsWith("fired"))e.last=now;      // a refused fire is not a fire
				Entry live=jobs.get(e.name);
				if(r.startsWith("fired")&&live!=null&&live!=e)live.last=Math.max(live.last,now);
				e.retry_at=0;
				// An entry replaced by define() keeps its stale calendar and is not advanced.
				if(jobs.get(e.name)==e)e.next=e.cal.next(due,Math.max(now,due.at));
				o.log.log((now-due.at>LATE_MS)?0:1,"Job schedules: "+e.name+" due "+
					java.time.Instant.ofEpochMilli(due.at)+((now-due.at>LATE_MS)?" (caught up)":"")+": "+r+
					"; next "+(e.next==null?"none":java.time.Instant.ofEpochMilli(e.next.at)));
			}
			e.firing=false;
		}
		// The loop is woken to save and to work out the next wake time from the new slot.
		dirty=true;
		synchronized(wake){kicked=true;wake.notifyAll();}
	}
	/** Per job, sorted by name: next and last fire, last result, error and type. */
	Map view(){
		TreeMap<String,Map> m=new TreeMap();
		for(Entry e:jobs.values())m.put(e.name,Values.of("next",e.next==null?0L:e.next.at,"last",e.last,"result",e.result,"error",e.error,"type",e.def.getProperty("scheduleType","")));
		return new LinkedHashMap(m);
	}
	void load(){
		if(!file.exists()){migrating=true;return;}  // no saved file yet: the first listing may adopt the host's nextRun
		Properties p=new Properties();
		try(InputStream in=new FileInputStream(file))
		{p.loadFromXML(in);}
		catch(Exception ex){o.log.log(0,"Job schedules: "+file+" not read, the schedules start from now: "+ex);return;}
		for(String k:p.stringPropertyNames()){
			if(!k.startsWith("next."))continue;
			String name=k.substring(5);
			restored.put(name,new String[]{p.getProperty(k,""),p.getProperty("day."+name,""),
				p.getProperty("last."+name,""),p.getProperty("hash."+name,"")});
		}
		o.log.log(0,"Job schedules: "+restored.size()+" read from "+file);
	}
	synchronized void save(){
		// Cleared before the snapshot, so changes made during the save set it again and a failed
		// write sets it back.
		dirty=false;
		Properties p=new Properties();
		for(Entry e:jobs.values()){
			p.put("next."+e.name,e.next==null?"0":""+e.next.at);
			p.put("day."+e.name,(e.next!=null&&e.next.day!=null)?e.next.day.toString():"");
			p.put("last."+e.name,""+e.last);p.put("hash."+e.name,e.hash);
		}
		// restored slots of jobs not listed yet are kept
		for(Map.Entry<String,String[]> r:restored.entrySet()){
			if(p.containsKey("next."+r.getKey()))continue;
			p.put("next."+r.getKey(),r.getValue()[0]);p.put("day."+r.getKey(),r.getValue()[1]);
			p.put("last."+r.getKey(),r.getValue()[2]);p.put("hash."+r.getKey(),r.getValue()[3]);
		}
		// Writing to a temporary file and then moving it atomically means a crash leaves either
		// the old file or the new one whole.
		File tmp=new File(file.getPath()+".new");
		try{
			try(OutputStream out=new FileOutputStream(tmp))
			{p.storeToXML(out,"the job schedules' next and last fires (design/51)");}
			java.nio.file.Files.move(tmp.toPath(),file.toPath(),java.nio.file.StandardCopyOption.REPLACE_EXISTING,java.nio.file.StandardCopyOption.ATOMIC_MOVE);
		}catch(Exception ex){dirty=true;o.log.log(0,"Job schedules: "+file+" not written: "+ex);}
	}
}
