/*
 * Copies history from an older statistics SQL database into the activity store, month by month
 * from newest to oldest, on one low-priority daemon thread. start launches run. run fixes a cutoff
 * and opens the source over JDBC. It then writes each month's sessions, logouts, transfers and
 * form fields through Days, next job history from the job folders, and last feeds a seed file of
 * recent transfers to the counters. Progress survives restarts in a checkpoint JSON file holding
 * the cutoff, finished months, committed lane:day keys and final flags, and state() merges that
 * file with the in-memory status and skip counts. The stop flag is polled between rows and steps,
 * and a stopped month is not marked done, so the next run redoes it while passing over days
 * already committed.
 */
package branevik.activity;

import com.branevik.client.VRL;
import com.branevik.job.JobFilesHandler;
import com.branevik.utils.activity.ActivityEvent;
import com.branevik.utils.activity.ActivityStore;
import com.branevik.utils.activity.ImportSession;
import com.branevik.utils.activity.Schema;
import com.branevik.utils.activity.Stream;
import com.branevik.utils.activity.file.DayKey;
import com.branevik.utils.activity.query.Query;
import com.branevik.utils.activity.query.QueryResult;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import branevik.handlers.Common;
import branevik.handlers.JobScheduler;
import branevik.handlers.Log;
import branevik.handlers.UserTools;
import branevik.handlers.log.ActivityHub;
import branevik.reports.ReportScope;
import branevik.server.ServerStatus;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * The one-shot import of a v11 statistics database into the activity store.
 */
public class V11Import {

	/**
	 * The running worker; start and autoStart test isAlive on it so that one run goes at a time.
	 */
	static volatile Thread thread=null;
	/**
	 * Raised by import_stop and cleared by start; the worker polls it between rows, lanes and
	 * steps and returns as soon as it sees it.
	 */
	static volatile boolean stop=false;
	static URLClassLoader loader=null; // the driver jar loader of the current run, closed when it ends
	/**
	 * Kept from source() so that run's finally block can shut the embedded Derby down through the
	 * same driver; cleared after each run.
	 */
	static Driver derby=null; static String derbyUrl=null; static Properties derbyProps=null;
	/**
	 * In-memory progress for state(), holding string values only; set and add lock on it because
	 * the worker writes while requests read.
	 */
	static final Properties status=new Properties();
	/**
	 * Each value is a one-element array so skip can increment it in place; insertion order keeps
	 * reasons in the order first met.
	 */
	static final Map<String,long[]> skipped=new LinkedHashMap<String,long[]>(); // reason -> [count]

	static File checkpointFile() { return(new File(Activity.root(),"import.json")); }
	/**
	 * Holds one TSV file per imported month, read and deleted by seedCounters.
	 */
	static File seedDir() { return(new File(Activity.root(),"import-seed")); }

	/**
	 * Any other action just reports state; import_stop only raises the flag, so the returned state
	 * can still show running until the worker notices.
	 */
	public static Object action(String action,Properties request,ReportScope scope) throws Exception {
		if(action.equals("import_start")) { start(); return(state()); }
		if(action.equals("import_stop")) { stop=true; return(state()); }
		return(state());
	}

	// Starts the import once by itself when the kept v11 source asks for it
	// (auto=true) and no earlier run has finished.
	static volatile boolean auto_tried=false;
	public static void autoStart() {
		// auto_tried is set before any check, so a process tries this once even when the checks
		// below decline.
		if(auto_tried) return;
		auto_tried=true;
		try {
			Object kept=ServerStatus.server_settings.get("activity_v11_source");
			if(!(kept instanceof Properties)||!((Properties)kept).getProperty("auto","").equals("true")) return;
			// A checkpoint with finished set means a later process does not start the import by
			// itself again.
			if(checkpoint().get("finished")!=null) return;
			if(thread!=null&&thread.isAlive()) return;
			Log.log("REPORT",0,"REPORT: v11 import: started by itself, as the migration asked (design 85 section 9).");
			start();
		} catch(Throwable t) { Log.log("REPORT",0,"REPORT: v11 import could not start by itself: "+t); }
	}

	/**
	 * Synchronized so two callers cannot both pass the isAlive check and start two workers.
	 */
	public static synchronized void start() throws Exception {
		if(thread!=null&&thread.isAlive()) throw new Exception("the import is running already");
		if(Activity.store()==null) throw new Exception("reporting is not running");
		stop=false;
		// Clearing status and skip counts here makes state() show the new run only; fields taken
		// from the checkpoint file still carry over.
		synchronized(status) { status.clear(); status.put("state","starting"); }
		synchronized(skipped) { skipped.clear(); }
		thread=new Thread(V11Import::run,"Reporting v11 import");
		thread.setDaemon(true);
		// A daemon thread does not keep the JVM alive, and minimum priority leaves the server's
		// own work first.
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	static void set(String k,Object v) { synchronized(status) { status.put(k,String.valueOf(v)); } }
	/**
	 * The stored string is parsed back to a long, and a new key counts from 0, so
	 * add("rows_read",1) twice gives "2".
	 */
	static void add(String k,long n) { synchronized(status) { status.put(k,String.valueOf(Long.parseLong(status.getProperty(k,"0"))+n)); } }
	static void skip(String why) { synchronized(skipped) { skipped.computeIfAbsent(why,k->new long[1])[0]++; } }

	public static JSONObject state() {
		JSONObject o=new JSONObject();
		// Copied under the lock so a concurrent set cannot change the map during iteration.
		synchronized(status) { for(Object k:status.keySet()) o.put(String.valueOf(k),status.get(k)); }
		JSONObject sk=new JSONObject();
		synchronized(skipped) { for(Map.Entry<String,long[]> e:skipped.entrySet()) sk.put(e.getKey(),e.getValue()[0]); }
		o.put("skipped",sk);
		// The checkpoint is read from disk on each call; with no file months_done falls back to an
		// empty array.
		JSONObject cp=checkpoint();
		o.put("months_done",cp.get("months_done")==null?new JSONArray():cp.get("months_done"));
		if(cp.get("cutoff")!=null) o.put("cutoff",cp.get("cutoff"));
		if(cp.get("finished")!=null) o.put("finished",cp.get("finished"));
		o.put("running",thread!=null&&thread.isAlive());
		o.put("limits","Paths were cut at 255 characters in v11, failed downloads were never kept, there is no client, TLS or login method, and job history is what the job folders still hold.");
		return(o);
	}

	// ---- checkpoint --------------------------------------------------------

	static synchronized JSONObject checkpoint() {
		// Any read or parse error gives an empty checkpoint, which run treats as a fresh start.
		try {
			File f=checkpointFile();
			if(!f.exists()) return(new JSONObject());
			Object o=JSONValue.parseWithException(new String(Files.readAllBytes(f.toPath()),StandardCharsets.UTF_8));
			return(o instanceof JSONObject?(JSONObject)o:new JSONObject());
		} catch(Exception e) { return(new JSONObject()); }
	}

	static synchronized void save(JSONObject cp) throws Exception {
		File f=checkpointFile();
		File tmp=new File(f.getPath()+".tmp");
		// Written to a sibling .tmp file, then moved atomically over the real one, so a reader
		// never sees half-written JSON; where an atomic move is not supported, Files.move throws
		// and the save fails.
		Files.write(tmp.toPath(),cp.toJSONString().getBytes(StandardCharsets.UTF_8));
		Files.move(tmp.toPath(),f.toPath(),StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);
	}

	/**
	 * Returns the array under k, putting a new empty one into cp when it is absent or not an
	 * array, so callers can add to it and have it saved with cp.
	 */
	@SuppressWarnings("unchecked")
	static JSONArray array(JSONObject cp,String k) { Object o=cp.get(k); if(o instanceof JSONArray) return((JSONArray)o); JSONArray a=new JSONArray(); cp.put(k,a); return(a); }

	// ---- the source --------------------------------------------------------

	// Keeps a copy of the v11 statistics source settings under
	// activity_v11_source, once, unless a copy is already there.
	static final String[] SOURCE_KEYS={"stats_db_url","stats_db_driver","stats_db_driver_file","stats_db_user","stats_db_pass"};
	/**
	 * Copies only non-blank string values; if none qualify nothing is stored and a later call can
	 * try again, while an existing non-empty copy is never replaced.
	 */
	public static void keepSource(Properties settings) {
		if(settings==null) return;
		Object kept=settings.get("activity_v11_source");
		if(kept instanceof Properties&&!((Properties)kept).isEmpty()) return;
		Properties p=new Properties();
		for(String k:SOURCE_KEYS)
			if(settings.get(k) instanceof String&&!((String)settings.get(k)).trim().isEmpty()) p.put(k,settings.get(k));
		if(!p.isEmpty()) settings.put("activity_v11_source",p);
	}

	// Reads a source setting, preferring the copy kept by keepSource over the
	// server settings.
	static String sg(String k) {
		try {
			Object kept=ServerStatus.server_settings.get("activity_v11_source");
			// A key present in the kept copy wins even when its value is empty; otherwise the live
			// setting is read, and any failure reads as "".
			if(kept instanceof Properties&&((Properties)kept).containsKey(k)) return(((Properties)kept).getProperty(k,""));
			return(ServerStatus.SG(k));
		} catch(Throwable t) { return(""); }
	}

	static Connection source() throws Exception {
		String url=sg("stats_db_url").trim();
		// An empty URL falls back to an embedded Derby database named statsDB under a folder from
		// a system property, default the working folder; the two are joined with no separator, so
		// "./" gives "./statsDB".
		if(url.isEmpty()) url="jdbc:derby:"+System.getProperty("crushmft.stats","./")+"statsDB";
		// Removing create=true stops Derby from making an empty database where none exists. The
		// status copy set next shows password= or pwd= values, in any case, as *** up to the next
		// ; or &.
		url=url.replace(";create=true","").replace(";CREATE=TRUE","");
		set("source",url.replaceAll("(?i)(password|pwd)=[^;&]*","$1=***"));
		Properties p=new Properties();
		if(!sg("stats_db_user").isEmpty()) p.put("user",sg("stats_db_user"));
		String pass=sg("stats_db_pass");
		// If decoding throws, the value is used as read.
		try { pass=ServerStatus.thisObj.common_code.decode_pass(pass); } catch(Throwable e) {}
		if(!pass.isEmpty()) p.put("password",pass);
		Driver d;
		if(url.startsWith("jdbc:derby:") && !url.startsWith("jdbc:derby://")) {
			// The database path is the text after the prefix up to the first ';'; a missing folder
			// raises NoSource, which run reports as needs_source instead of failed.
			if(!new File(url.substring("jdbc:derby:".length()).split(";")[0]).exists())
				throw new NoSource("there is no v11 statistics database at "+url.substring("jdbc:derby:".length()).split(";")[0]);
			try {
				// Derby from the server's class loader, or this class's.
				ClassLoader cl=ServerStatus.classLoader!=null?ServerStatus.classLoader:V11Import.class.getClassLoader();
				// The driver is instantiated and called directly instead of through DriverManager,
				// so a driver from a private class loader still works.
				d=(Driver)Class.forName("org.apache.derby.jdbc.EmbeddedDriver",true,cl).getDeclaredConstructor().newInstance();
			} catch(ClassNotFoundException e) {
				// Otherwise a derby.jar in the migration folder under the home folder.
				File mj=new File(System.getProperty("crushmft.home","./"),"migration/derby.jar");
				if(!mj.isFile())
					throw new NoSource("Copy derby.jar from the v11 installation (plugins/lib/derby.jar) into this server's plugins/lib folder and restart CrushMFT. v27 ships no Derby; it is needed only for this import.");
				// The new loader is stored in the static loader so run's finally block closes it.
				ClassLoader own=loader=new URLClassLoader(new URL[]{mj.toURI().toURL()},V11Import.class.getClassLoader());
				d=(Driver)Class.forName("org.apache.derby.jdbc.EmbeddedDriver",true,own).getDeclaredConstructor().newInstance();
			}
			// With a private loader the shutdown URL names no database, so it stops that loader's
			// whole Derby engine; otherwise only the named database is shut. Derby signals a
			// shutdown by throwing, which run's finally ignores.
			derby=d; derbyUrl="jdbc:derby:"+(loader!=null?"":url.substring("jdbc:derby:".length()).split(";")[0])+";shutdown=true"; derbyProps=p; // a Derby of its own loader is shut down whole before the loader closes
		} else {
			String cls=sg("stats_db_driver").trim();
			ClassLoader cl=V11Import.class.getClassLoader();
			// Driver files are separated by ';' or ',', and blank entries are dropped.
			if(!sg("stats_db_driver_file").trim().isEmpty()) {
				List<URL> urls=new ArrayList<URL>();
				for(String f:sg("stats_db_driver_file").trim().split("[;,]")) if(!f.trim().isEmpty()) urls.add(new File(f.trim()).toURI().toURL());
				cl=loader=new URLClassLoader(urls.toArray(new URL[0]),cl);
			}
			// The class is loaded without running its static initializer.
			d=Common.newDriver(Class.forName(cls,false,cl));
		}
		// Under the JDBC contract connect returns null when a driver does not accept the URL, and
		// that becomes a NoSource with the password masked.
		Connection c=d.connect(url,p);
		if(c==null) throw new NoSource("the driver does not accept "+url.replaceAll("(?i)(password|pwd)=[^;&]*","$1=***"));
		// Read-only is a hint; a driver that refuses it still gives a usable connection.
		try { c.setReadOnly(true); } catch(Exception e) {}
		return(c);
	}

	/**
	 * Marks a missing or unusable source; run turns it into the needs_source state and does not
	 * log it.
	 */
	static final class NoSource extends Exception { private static final long serialVersionUID=1L; NoSource(String m) { super(m); } }

	// ---- run ---------------------------------------------------------------

	static void run() {
		// Held outside the try so the finally block can close it on every path.
		Connection c=null;
		set("state","running"); set("started",System.currentTimeMillis());
		try {
			ActivityStore st=Activity.store();
			JSONObject cp=checkpoint();
			// The cutoff is fixed and saved on the first run before anything is written; later the
			// import's own events would pull the live minimum back, so resumed runs must reuse the
			// saved value.
			if(cp.get("cutoff")==null) {
				cp.put("cutoff",cutoff(st)); cp.put("first_started",System.currentTimeMillis()); save(cp);
			}
			long cutoff=((Number)cp.get("cutoff")).longValue();
			c=source();
			Set<String> real=realNames(c);
			Map<String,String> listeners=listeners();
			long[] range=range(c);
			if(range==null) { set("state","done"); set("note","the v11 database is empty"); return; }
			List<String> months=new ArrayList<String>();
			// Months run newest first, from the month of the earlier of the last row and cutoff-1
			// back to the month of the first row; cutoff-1 keeps a cutoff exactly at a month's
			// start from listing that month. Rows from March of one year up to a cutoff at the
			// start of June two years later give 27 months, May back to March.
			ZonedDateTime m=monthOf(Math.min(range[1],cutoff-1));
			while(m.toInstant().toEpochMilli()>=monthOf(range[0]).toInstant().toEpochMilli()) {
				months.add(String.format(Locale.ROOT,"%04d%02d",m.getYear(),m.getMonthValue()));
				m=m.minusMonths(1);
			}
			set("months_total",months.size());
			JSONArray done=array(cp,"months_done");
			for(String mm:months) {
				if(stop) break;
				// Months finished by an earlier run are passed over.
				if(done.contains(mm)) continue;
				set("month",mm);
				month(c,st,cp,mm,cutoff,real,listeners);
				if(stop) break;
				// A month is marked done only when month() returned without a stop; a stopped
				// month stays open and its committed days are passed over through days_done next
				// time.
				done.add(mm); cp.remove("days_done"); save(cp); // a finished month needs nothing of days_done
				Log.log("REPORT",0,"REPORT: v11 import: month "+mm+" done.");
			}
			// Job history and counter seeding run after all months, each once, guarded by its own
			// checkpoint flag.
			if(!stop&&!Boolean.TRUE.equals(cp.get("jobs_done"))) {
				set("month","job history");
				jobHistory(st,cutoff);
				cp.put("jobs_done",Boolean.TRUE); save(cp);
			}
			if(!stop&&!Boolean.TRUE.equals(cp.get("counters_seeded"))) {
				// A resumed run must not meet the seed's files a second time.
				cp.put("counters_seeded",Boolean.TRUE); save(cp);
				seedCounters();
			}
			// A stop here leaves finished unset, so a later start resumes.
			if(stop) { set("state","stopped"); return; }
			cp.put("finished",System.currentTimeMillis());
			save(cp);
			set("state","done");
			st.engine().clearCache();
		} catch(NoSource e) {
			set("state","needs_source"); set("error",e.getMessage());
		} catch(Throwable t) {
			set("state","failed"); set("error",String.valueOf(t.getMessage()));
			// Only unexpected failures are logged; NoSource only sets the state.
			Log.log("REPORT",0,t);
		} finally {
			if(c!=null) try { c.close(); } catch(Exception ignore) {}
			// The Derby shutdown is tried when the configured URL is Derby or empty, since the
			// empty default is Derby.
			if(String.valueOf(sg("stats_db_url")).startsWith("jdbc:derby:")||sg("stats_db_url").isEmpty())
				try { if(derby!=null) derby.connect(derbyUrl,derbyProps); } catch(Throwable ignore) {}
			derby=null;
			// The loader is closed after the shutdown so the Derby classes are not unloaded under
			// a running engine.
			if(loader!=null) try { loader.close(); } catch(Exception ignore) {}
			loader=null;
			set("finished_run",System.currentTimeMillis());
		}
	}

	// The live streams' earliest event is the start of new activity, so every
	// v11 row up to it is history. Before anything is written the store is
	// empty, and the whole database is history.
	static long cutoff(ActivityStore st) {
		// Starting from now means that with no live events the cutoff is the current time and
		// every older row counts as history.
		long cut=System.currentTimeMillis();
		for(String ds:new String[]{"auth","file"}) {
			try {
				// Each dataset is queried for its minimum ts with no timeout; a failure for one
				// dataset is ignored and the other's result still counts.
				Query q=Query.parse("{\"dataset\":\""+ds+"\",\"measures\":[{\"fn\":\"min\",\"col\":\"ts\"}],\"timeout\":-1}");
				QueryResult r=st.run(q);
				// An empty dataset gives no row or a non-numeric cell and leaves the cutoff as it
				// is.
				if(!r.rows.isEmpty()&&r.rows.get(0)[0] instanceof Number) cut=Math.min(cut,((Number)r.rows.get(0)[0]).longValue());
			} catch(Exception e) {}
		}
		return(cut);
	}

	static ZonedDateTime monthOf(long ts) {
		// Month boundaries here are in UTC: the first instant of the UTC month that holds ts.
		ZonedDateTime z=Instant.ofEpochMilli(ts).atZone(ZoneOffset.UTC);
		return(ZonedDateTime.of(z.getYear(),z.getMonthValue(),1,0,0,0,0,ZoneOffset.UTC));
	}

	static long[] range(Connection c) throws Exception {
		// A table with no rows returns a null MIN and is passed over; null is returned when both
		// are empty, which run reports as an empty database.
		long lo=Long.MAX_VALUE,hi=Long.MIN_VALUE;
		for(String t:new String[]{"SESSIONS","TRANSFERS"}) {
			try(Statement s=c.createStatement(); ResultSet rs=s.executeQuery("SELECT MIN(START_TIME), MAX(START_TIME) FROM "+t)) {
				if(rs.next()&&rs.getTimestamp(1)!=null) { lo=Math.min(lo,rs.getTimestamp(1).getTime()); hi=Math.max(hi,rs.getTimestamp(2).getTime()); }
			}
		}
		return(lo==Long.MAX_VALUE?null:new long[]{lo,hi});
	}

	// Lower-cased names that logged in successfully at least once in v11.
	static Set<String> realNames(Connection c) throws Exception {
		// SUCCESS_LOGIN is compared as the text 'true'; names are lower-cased so the lookup in
		// session() ignores case.
		Set<String> s=new HashSet<String>();
		try(Statement st=c.createStatement(); ResultSet rs=st.executeQuery("SELECT DISTINCT USER_NAME FROM SESSIONS WHERE SUCCESS_LOGIN = 'true'")) {
			while(rs.next()) if(rs.getString(1)!=null) s.add(rs.getString(1).toLowerCase(Locale.ROOT));
		}
		return(s);
	}

	// "ip_port" -> the listener's linkedServer, from server_list.
	static Map<String,String> listeners() {
		// Keys join ip and port with '_', so a missing ip gives "_21" for port 21; entries that
		// are not Properties are ignored and later duplicates overwrite earlier ones.
		Map<String,String> m=new HashMap<String,String>();
		Object o=ServerStatus.server_settings.get("server_list");
		if(o instanceof Vector) for(Object x:(Vector)o) if(x instanceof Properties)
			m.put(((Properties)x).getProperty("ip","")+"_"+((Properties)x).getProperty("port",""),((Properties)x).getProperty("linkedServer",""));
		return(m);
	}

	// Whether a name is an account in its group now, cached per group and name.
	static final Map<String,Boolean> accounts=new HashMap<String,Boolean>();
	static boolean accountNow(String group,String name) {
		// The key is the group as given, a tab, and the lower-cased name.
		String k=group+"\t"+name.toLowerCase(Locale.ROOT);
		Boolean b=accounts.get(k);
		if(b!=null) return(b);
		boolean yes=false;
		// An empty group is looked up as MainUsers; any error counts as no account, and that
		// answer is cached too.
		try { yes=UserTools.ut.getUser(group.isEmpty()?"MainUsers":group,name,false)!=null; } catch(Throwable t) {}
		// The cache stops growing at 200000 entries; names past that are looked up on each call.
		if(accounts.size()<200000) accounts.put(k,yes);
		return(yes);
	}

	static String protocolOf(String session) {
		if(session==null) return("");
		int c=session.indexOf(':');
		// The text before the first colon is mapped; no colon or a leading colon passes "".
		return(ActivityHub.protocol(c>0?session.substring(0,c):""));
	}

	// Writes one lane's events, committing a day when the next day starts.
	// Days an earlier run already committed are skipped by their lane:day key.
	static final class Days {
		/**
		 * done is the checkpoint's days_done array, shared by every lane, and saving cp saves it.
		 */
		final ActivityStore st; final ImportSession s; final JSONObject cp; final JSONArray done;
		final String lane; // keeps each kind's committed days apart in days_done
		/**
		 * open is the day being written; commitDay gets the stream of the last event added.
		 */
		String open=null; Stream stream=null;
		Days(ActivityStore st,ImportSession s,JSONObject cp,String lane) { this.st=st; this.s=s; this.cp=cp; this.done=array(cp,"days_done"); this.lane=lane; }
		boolean skip(long ts) { return(done.contains(lane+":"+DayKey.of(ts))); }
		void add(ActivityEvent e) throws Exception {
			String day=DayKey.of(e.ts);
			// Events of committed days are dropped silently, so rerunning a stopped month writes
			// only the missing days. Since a day commits as soon as a later day appears, rows must
			// arrive in time order, which the ORDER BY clauses give.
			if(done.contains(lane+":"+day)) return;
			// Events on days D, D and D+1: the third add commits D, then opens D+1.
			if(open!=null&&!open.equals(day)) commit(open);
			open=day; stream=e.stream;
			s.add(e);
			V11Import.add("events_written",1);
		}
		void commit(String day) throws Exception {
			// Recording the key and saving the checkpoint straight after each commit lets a
			// committed day survive a crash.
			synchronized(st.sealLock) { s.commitDay(stream,day); }
			done.add(lane+":"+day); save(cp);
		}
		void finish() throws Exception {
			// Must be called at the end of each lane, or its last day is never committed.
			if(open!=null) commit(open);
			open=null;
		}
	}

	static void month(Connection c,ActivityStore st,JSONObject cp,String m,long cutoff,Set<String> real,Map<String,String> listeners) throws Exception {
		// m is four digits of year and two of month.
		ZonedDateTime start=ZonedDateTime.of(Integer.parseInt(m.substring(0,4)),Integer.parseInt(m.substring(4)),1,0,0,0,0,ZoneOffset.UTC);
		// The window is [a,b): month start to next month start, clipped at the cutoff, so the
		// cutoff's month imports only rows before it.
		long a=start.toInstant().toEpochMilli(),b=Math.min(start.plusMonths(1).toInstant().toEpochMilli(),cutoff);
		ImportSession imp=st.openImport();
		// One seed file per month; FileOutputStream truncates it, so a rerun of the month rewrites
		// it.
		File seed=new File(seedDir(),m+".tsv"); seedDir().mkdirs();
		long now=System.currentTimeMillis();
		// auth, logout, file and form each get their own Days, so their keys in days_done differ.
		Days days=new Days(st,imp,cp,"auth");
		// Logouts are collected with the logins and written after them, in
		// time order.
		List<ActivityEvent> logouts=new ArrayList<ActivityEvent>();
		// ---- auth -----------------------------------------------------
		try(PreparedStatement ps=c.prepareStatement("SELECT RID, SESSION, SERVER_GROUP, USER_NAME, START_TIME, END_TIME, SUCCESS_LOGIN, IP FROM SESSIONS WHERE START_TIME >= ? AND START_TIME < ? ORDER BY START_TIME")) {
			ps.setTimestamp(1,new Timestamp(a)); ps.setTimestamp(2,new Timestamp(b)); ps.setFetchSize(2000);
			// A stop returns without finish, leaving the open day uncommitted; the next run writes
			// it again.
			try(ResultSet rs=ps.executeQuery()) { while(rs.next()) { if(stop) return; add("rows_read",1); session(rs,days,real,listeners,logouts,a,b); } }
		}
		days.finish();
		// Logouts are gathered in login order, so they are sorted by their own time before
		// writing.
		logouts.sort((x,y)->Long.compare(x.ts,y.ts));
		days=new Days(st,imp,cp,"logout");
		for(ActivityEvent lo:logouts) { if(stop) return; days.add(lo); }
		days.finish();
		// ---- file: every transfer is written, and recent ones also go to
		// the seed file the counters are warmed from.
		days=new Days(st,imp,cp,"file");
		try(BufferedWriter seedOut=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(seed),StandardCharsets.UTF_8));
			PreparedStatement ps=c.prepareStatement("SELECT t.RID, t.SESSION_RID, t.START_TIME, t.DIRECTION, t.PATH, t.FILE_NAME, t.URL, t.SPEED, t.TRANSFER_SIZE, t.IGNORE_SIZE, s.SESSION, s.SERVER_GROUP, s.USER_NAME, s.IP FROM TRANSFERS t LEFT JOIN SESSIONS s ON t.SESSION_RID = s.RID WHERE t.START_TIME >= ? AND t.START_TIME < ? ORDER BY t.START_TIME")) {
			ps.setTimestamp(1,new Timestamp(a)); ps.setTimestamp(2,new Timestamp(b)); ps.setFetchSize(2000);
			try(ResultSet rs=ps.executeQuery()) { while(rs.next()) {
				if(stop) return;
				add("rows_read",1);
				ActivityEvent e=transfer(rs,listeners);
				if(e==null) continue;
				// Seed lines hold ts, 1 for upload or 0, bytes, group, user and IP, with tabs and
				// newlines in text made spaces; the 31 days are 31 × 86,400,000 = 2,678,400,000 ms
				// back from when this month's import began.
				days.add(e);
				// Seeded: transfers of the last 31 days that the counters
				// count, except rows marked IGNORE_SIZE = Y.
				if(e.ts>now-2678400000L&&ActivityCounters.counts(e)&&!"Y".equalsIgnoreCase(rs.getString(10)))
					seedOut.write(e.ts+"\t"+(e.getString(Schema.ACTION).equals("upload")?1:0)+"\t"+e.getLong(Schema.BYTES)+"\t"+tab(e.getString(Schema.CONN_GROUP))+"\t"+tab(e.getString(Schema.USER))+"\t"+tab(e.getString(Schema.IP))+"\n");
			} }
		}
		days.finish();
		// ---- form -----------------------------------------------------
		// One event per session and transfer, carrying its fields; fields
		// whose key mentions a password are left out.
		days=new Days(st,imp,cp,"form");
		// Rows are picked by session start, so a session's fields follow the session's month;
		// ordering by event time, then session and transfer ids, keeps each pair's rows adjacent.
		try(PreparedStatement ps=c.prepareStatement("SELECT m.SESSION_RID, m.TRANSFER_RID, m.ITEM_KEY, m.ITEM_VALUE, t.START_TIME, s.START_TIME, s.USER_NAME, s.SERVER_GROUP, s.IP, t.PATH, t.FILE_NAME, t.TRANSFER_SIZE FROM META_INFO m LEFT JOIN TRANSFERS t ON m.TRANSFER_RID = t.RID LEFT JOIN SESSIONS s ON m.SESSION_RID = s.RID WHERE s.START_TIME >= ? AND s.START_TIME < ? ORDER BY COALESCE(t.START_TIME, s.START_TIME), m.SESSION_RID, m.TRANSFER_RID")) {
			ps.setTimestamp(1,new Timestamp(a)); ps.setTimestamp(2,new Timestamp(b));
			try(ResultSet rs=ps.executeQuery()) {
				ActivityEvent form=null; String key=null;
				while(rs.next()) {
					if(stop) return;
					add("rows_read",1);
					// getLong returns 0 for SQL NULL, so fields with no transfer get key
					// "session:0" and become a welcome event.
					String k=rs.getLong(1)+":"+rs.getLong(2);
					if(!k.equals(key)) {
						// A new key flushes the previous event; the last one is flushed after the
						// loop.
						if(form!=null) days.add(form);
						key=k;
						// The transfer's time is used, else the session's start.
						Timestamp t=rs.getTimestamp(5)!=null?rs.getTimestamp(5):rs.getTimestamp(6);
						// With form null the key's later rows are passed over by the check below,
						// so the skip is counted once per key.
						if(t==null) { form=null; skip("form fields without a time"); continue; }
						form=new ActivityEvent(Schema.FORM_STREAM,t.getTime());
						form.set(Schema.NODE,Activity.nodeName());
						form.set(Schema.ACTION,rs.getLong(2)>0?"upload":"welcome");
						form.set(Schema.OUTCOME,"ok");
						form.set(Schema.USER,n(rs.getString(7)));
						String listener=n(rs.getString(8));
						form.set(Schema.LISTENER,listener);
						form.set(Schema.CONN_GROUP,n(listeners.get(listener)));
						form.set(Schema.IP,n(rs.getString(9)));
						form.set(Schema.SESSION,rs.getLong(1));
						if(rs.getLong(2)>0) form.set(Schema.TRANSFER,rs.getLong(2));
						String path=n(rs.getString(10)),name=n(rs.getString(11));
						if(!path.isEmpty()) { String[] dn=ActivityHub.splitPath(path,name); form.set(Schema.DIR,dn[0]); form.set(Schema.NAME,dn[1]); }
						if(rs.getObject(12)!=null) form.set(Schema.BYTES,(long)rs.getDouble(12));
					}
					if(form==null) continue;
					String ik=n(rs.getString(3));
					// Keys with "pass" in any case, such as "Password" or "passphrase", are
					// dropped, as are empty keys.
					if(!ik.isEmpty()&&!ik.toLowerCase(Locale.ROOT).contains("pass")) form.put(Schema.FIELDS,ik,n(rs.getString(4)));
				}
				if(form!=null) days.add(form);
			}
		}
		days.finish();
		// Runs once all four lanes have finished their days.
		synchronized(st.sealLock) { st.files().finishImport(); }
	}

	/**
	 * Turns SQL NULL into "" so later string work needs no null checks.
	 */
	static String n(String s) { return(s==null?"":s); }
	static String tab(String s) { return(s.replace('\t',' ').replace('\n',' ')); }

	static void session(ResultSet rs,Days days,Set<String> real,Map<String,String> listeners,List<ActivityEvent> logouts,long monthStart,long monthEnd) throws Exception {
		Timestamp t0=rs.getTimestamp(5);
		if(t0==null) { skip("a session without a start time"); return; }
		long start=t0.getTime();
		String session=n(rs.getString(2)),listener=n(rs.getString(3)),name=n(rs.getString(4)),ip=n(rs.getString(8));
		// Only "true" in any case after trimming is a success; anything else, null included, is a
		// failure.
		boolean ok="true".equalsIgnoreCase(n(rs.getString(7)).trim());
		String protocol=protocolOf(session);
		if(listener.equals("Job")) { skip("job sessions (jobs are job events)"); return; }
		// Failed anonymous HTTP logins are page loads of the web login, not
		// login attempts.
		if(!ok&&name.equalsIgnoreCase("anonymous")&&(protocol.equals("HTTP")||protocol.equals("HTTPS"))) { skip("page loads of the web login (failed anonymous HTTP logins)"); return; }
		if(name.isEmpty()) { skip("a session without a name"); return; }
		String group=n(listeners.get(listener));
		// A name counts as an account if this login succeeded, if it ever logged in successfully
		// in the source, or if it exists in its group now; the last costs a user lookup.
		boolean account=ok||real.contains(name.toLowerCase(Locale.ROOT))||accountNow(group,name);
		ActivityEvent e=new ActivityEvent(Schema.AUTH,start);
		e.set(Schema.NODE,Activity.nodeName());
		if(listener.equals("CHANGE_PASS")) {
			e.set(Schema.ACTION,"password_change");
			// The admin marker is checked before the hash-update marker; a session with neither is
			// user-initiated.
			e.set(Schema.INITIATOR,session.indexOf("_ADMIN_INITIATED_")>=0?"admin":session.indexOf("_HASH_UPDATE_INITIATED_")>=0?"hash_update":"user");
			// For admin-initiated changes the text before the marker becomes the group.
			if(session.indexOf("_ADMIN_INITIATED_")>0) group=session.substring(0,session.indexOf("_ADMIN_INITIATED_"));
		} else e.set(Schema.ACTION,"login");
		e.set(Schema.OUTCOME,ok?"ok":"fail");
		// Names are kept for accounts; other names only when
		// activity_failed_names is set, cut at 100 characters.
		if(account) e.set(Schema.USER,name); else if(Activity.boolPref("activity_failed_names")) e.set(Schema.USER_TRIED,name.length()>100?name.substring(0,100):name);
		e.set(Schema.CONN_GROUP,group); e.set(Schema.IP,ip); e.set(Schema.PROTOCOL,protocol); e.set(Schema.LISTENER,listener.equals("CHANGE_PASS")?"":listener); e.set(Schema.SESSION,rs.getLong(1));
		days.add(e);
		Timestamp t1=rs.getTimestamp(6);
		if(ok&&t1!=null&&!listener.equals("CHANGE_PASS")) {
			long end=t1.getTime();
			// A logout needs an end after the start, and not exactly one day
			// after it.
			if(end>start&&end!=start+DayKey.DAY) {
				ActivityEvent lo=new ActivityEvent(Schema.AUTH,end);
				lo.set(Schema.NODE,Activity.nodeName()); lo.set(Schema.ACTION,"logout"); lo.set(Schema.OUTCOME,"ok");
				lo.set(Schema.USER,name); lo.set(Schema.CONN_GROUP,group); lo.set(Schema.IP,ip); lo.set(Schema.PROTOCOL,protocol);
				lo.set(Schema.LISTENER,listener); lo.set(Schema.SESSION,rs.getLong(1));
				// Logouts past the end of their login's month are skipped.
				lo.set(Schema.LOGIN_TS,start); lo.set(Schema.DURATION_MS,end-start);
				// monthEnd is the window's end b, so with the cutoff inside this month the cutoff
				// is the limit.
				if(end<monthEnd) logouts.add(lo); else skip("logouts after the end of their login's month");
			}
		}
	}

	static ActivityEvent transfer(ResultSet rs,Map<String,String> listeners) throws Exception {
		Timestamp t0=rs.getTimestamp(3);
		if(t0==null) { skip("a transfer without a time"); return(null); }
		String direction=n(rs.getString(4)).trim(),path=n(rs.getString(5)),file=n(rs.getString(6)),url=n(rs.getString(7));
		String session=n(rs.getString(11)),listener=n(rs.getString(12)),user=n(rs.getString(13)),ip=n(rs.getString(14));
		ActivityEvent e=new ActivityEvent(Schema.FILE,t0.getTime());
		e.set(Schema.NODE,Activity.nodeName()); e.set(Schema.OUTCOME,"ok");
		e.set(Schema.TRANSFER,rs.getLong(1)); e.set(Schema.SESSION,rs.getLong(2));
		// TRANSFER_SIZE is read as a double and truncated, so NULL gives 0.
		e.set(Schema.BYTES,(long)rs.getDouble(9));
		// Only a positive, non-null SPEED is kept, multiplied by 1024: 500 becomes 512000.
		if(rs.getObject(8)!=null&&rs.getLong(8)>0) e.set(Schema.SPEED_BPS,rs.getLong(8)*1024);
		if(listener.equals("Job")||path.startsWith("JOB:")) {
			// Job task events: the path is JOB:class:task and the session is
			// jobid_jobname.
			String[] p=path.split(":",3);
			// "JOB:tasks.CopyTask:step1" gives class CopyTask, type copy, action job_copy and task
			// step1; with no class part the direction stands in.
			String cls=p.length>1?p[1]:direction;
			if(cls.startsWith("tasks.")) cls=cls.substring(6);
			String type=cls.toLowerCase(Locale.ROOT);
			// The length test keeps a bare "task" whole.
			if(type.endsWith("task")&&type.length()>4) type=type.substring(0,type.length()-4);
			e.set(Schema.ACTION,"job_"+type);
			if(p.length>2) e.set(Schema.TASK,p[2]);
			e.set(Schema.PROTOCOL,"JOB");
			// Session "42_nightly" gives job id 42 and job nightly; with no underscore or a
			// leading one, neither is set.
			int u=session.indexOf('_');
			if(u>0) { e.set(Schema.JOB_ID,session.substring(0,u)); e.set(Schema.JOB,session.substring(u+1)); }
			String[] dn=ActivityHub.splitPath(file,"");
			ActivityHub.fileParts(e,dn[0],dn[1]);
			return(e);
		}
		String act=direction.toLowerCase(Locale.ROOT);
		// makedir becomes mkdir; other directions are only lower-cased.
		if(act.equals("makedir")) act="mkdir";
		e.set(Schema.ACTION,act);
		e.set(Schema.USER,user); e.set(Schema.LISTENER,listener);
		e.set(Schema.CONN_GROUP,n(listeners.get(listener))); e.set(Schema.IP,ip);
		e.set(Schema.PROTOCOL,protocolOf(session));
		if((act.equals("rename")||act.equals("move"))&&file.indexOf(':')>0) {
			// Renames and moves keep old:new in the file name, and a move
			// may keep old:new in the path too.
			String oldName=file.substring(0,file.indexOf(':')),newName=file.substring(file.indexOf(':')+1);
			// File "a.txt:b.txt" with path "/in/:/out/" gives a.txt in /in/ as the source and
			// b.txt in /out/ as the target; a path with no colon serves both.
			String oldPath=path,newPath=path;
			int pc=path.indexOf(':');
			if(pc>0) { oldPath=path.substring(0,pc); newPath=path.substring(pc+1); }
			String[] src=ActivityHub.splitPath(oldPath,oldName);
			e.set(Schema.SRC_DIR,src[0]); e.set(Schema.SRC_NAME,src[1]);
			String[] dst=ActivityHub.splitPath(newPath,newName);
			ActivityHub.fileParts(e,dst[0],dst[1]);
			// Where the url holds a second location, keep what follows the
			// colon after the first scheme.
			int uc=url.indexOf(':',url.indexOf("://")+3);
			if(uc>0&&url.indexOf("://",uc)>0) url=url.substring(url.indexOf("://",uc)-url.substring(0,url.indexOf("://",uc)).lastIndexOf(':')>0?uc+1:uc+1);
		} else {
			String[] dn=ActivityHub.splitPath(path,file);
			ActivityHub.fileParts(e,dn[0],dn[1]);
			// A path ending in '/' marks the item as a directory.
			if(path.endsWith("/")) e.set(Schema.ITEM_TYPE,"DIR");
		}
		// Any failure building the URL leaves it unset.
		try { if(!url.isEmpty()) e.set(Schema.URL,new VRL(url).safe()); } catch(Exception ignore) {}
		return(e);
	}

	// ---- job history ---------------------------------------------------------

	static void jobHistory(ActivityStore st,long cutoff) throws Exception {
		// Job runs go into their own import session, committed once after every folder; a stop
		// returns before that commit and leaves jobs_done unset, so the next run reads all folders
		// again.
		ImportSession imp=st.openImport();
		Vector jobs=JobScheduler.getJobList(false);
		long n=0;
		for(Object o:jobs) {
			if(stop) return;
			File dir=(File)o;
			File[] fs=dir.listFiles();
			if(fs==null) continue;
			// Only names of the form anything, underscore, twelve digits, .XML in upper case are
			// read.
			for(File f:fs) if(f.getName().matches(".+_\\d{12}\\.XML")) try {
				Object x=JobFilesHandler.readXMLObject(f.getPath());
				if(!(x instanceof Properties)) continue;
				Properties tracker=(Properties)x;
				// A missing or zero start or end falls back to the file's modification time; runs
				// ending at or after the cutoff are left to live activity.
				long end=num(tracker.getProperty("end","0")),start=num(tracker.getProperty("start","0"));
				if(start<=0) start=f.lastModified();
				if(end<=0) end=f.lastModified();
				if(end>=cutoff) continue;
				Properties settings=tracker.get("settings") instanceof Properties?(Properties)tracker.get("settings"):new Properties();
				ActivityEvent e=new ActivityEvent(Schema.JOB_STREAM,end);
				e.set(Schema.NODE,Activity.nodeName()); e.set(Schema.ACTION,"run");
				String status=tracker.getProperty("status","");
				// The outcome is fail when the status holds "error" or "fail" in any case.
				e.set(Schema.STATUS,status); e.set(Schema.OUTCOME,status.toLowerCase(Locale.ROOT).contains("error")||status.toLowerCase(Locale.ROOT).contains("fail")?"fail":"ok");
				e.set(Schema.JOB,settings.getProperty("scheduleName",dir.getName())); e.set(Schema.JOB_ID,tracker.getProperty("id",""));
				e.set(Schema.TRIGGER,settings.getProperty("type","")); e.set(Schema.START,start); e.set(Schema.END,end);
				// Negative durations are clamped to 0.
				e.set(Schema.DURATION_MS,Math.max(0,end-start));
				Properties sum=new Properties();
				JobFilesHandler.addTransferStats(sum,tracker);
				e.set(Schema.ITEMS_OUT,num(sum.getProperty("files_transferred","0")));
				e.set(Schema.BYTES,num(sum.getProperty("bytes_transferred","0")));
				imp.add(e); n++;
			} catch(Throwable t) { skip("job history files that could not be read"); }
		}
		imp.commitAll();
		add("events_written",n);
		set("job_runs",n);
	}

	/**
	 * Parsing through double accepts "1.5E3" as 1500; blank or bad input gives 0.
	 */
	static long num(String s) { try { return((long)Double.parseDouble(s.trim())); } catch(Exception e) { return(0); } }

	// ---- counters warm-up -------------------------------------------------------

	static void seedCounters() {
		// Every file in the seed folder is read, whichever month made it, and deleted after
		// reading even if an error cut it short.
		File[] fs=seedDir().listFiles();
		long n=0;
		if(fs!=null) for(File f:fs) {
			try(BufferedReader br=new BufferedReader(new InputStreamReader(new FileInputStream(f),StandardCharsets.UTF_8))) {
				String line;
				while((line=br.readLine())!=null) {
					String[] p=line.split("\t",-1);
					// Lines with fewer than six fields are passed over; a bad number ends that
					// file's reading and is logged.
					if(p.length<6) continue;
					ActivityEvent e=new ActivityEvent(Schema.FILE,Long.parseLong(p[0]));
					e.set(Schema.ACTION,p[1].equals("1")?"upload":"download"); e.set(Schema.OUTCOME,"ok");
					e.set(Schema.BYTES,Long.parseLong(p[2]));
					e.set(Schema.CONN_GROUP,p[3]); e.set(Schema.USER,p[4]); e.set(Schema.IP,p[5]);
					Activity.counters.event(e);
					n++;
				}
			} catch(Exception e) { Log.log("REPORT",1,e); }
			f.delete();
		}
		// Removing the folder succeeds only once it is empty.
		seedDir().delete();
		set("counters_seeded",n);
	}
}
