package com.branevik.job.engine;

import com.branevik.job.link.BulkIn;
import com.branevik.job.link.BulkOut;
import com.branevik.job.link.Connection;
import com.branevik.job.link.Dialer;
import com.branevik.job.link.EnrolClient;
import com.branevik.job.link.EventOut;
import com.branevik.job.link.Identity;
import com.branevik.job.link.Journal;
import com.branevik.job.link.LinkLog;
import com.branevik.job.link.Msg;
import com.branevik.job.link.Tls;
import com.branevik.job.link.Transport;
import com.branevik.job.link.Values;
import com.branevik.job.link.WsLink;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/** The supervisor in the engine's home folder.
 *
 * Holds the orchestrator link and the folder's runners. */

public final class Supervisor implements Dialer.Session {
	
	static final String BUILD="27";
	
	final File home;
	final Properties conf=new Properties();
	
	final LinkLog log;
	final Identity me;
	final Journal journal;
	final EventOut events;
	Dialer dialer;
	
	/** The live orchestrator link */
	volatile Connection orch=null;
	/**
	 * Starts at construction, so the orphan window also counts from start-up.
	 */
	volatile long orch_heard=System.currentTimeMillis();
	final long started=System.currentTimeMillis();
	
	final ConcurrentHashMap<String,RunnerProc> runners=new ConcurrentHashMap<String,RunnerProc>();
	/** run -> assigned runner id */
	final ConcurrentHashMap<String,String> run_runner=new ConcurrentHashMap<String,String>();
	/** run -> its current epoch */
	final ConcurrentHashMap<String,Long> run_epoch=new ConcurrentHashMap<String,Long>();
	/** run -> the journal position of its last event */
	final ConcurrentHashMap<String,Long> run_last_event=new ConcurrentHashMap<String,Long>();
	/** run -> the spec it was assigned with */
	final ConcurrentHashMap<String,java.util.Map> run_assign=new ConcurrentHashMap<String,java.util.Map>();
	/** relayed calls: global id -> { runner_id, runner_local, msg } */
	final ConcurrentHashMap<Long,Object[]> relayed=new ConcurrentHashMap<Long,Object[]>();
	/**
	 * Seeded with the start time in ms times 1000, so a later start's ids land above an earlier
	 * start's as long as fewer than 1000 calls a ms are made. Starting at 5000 ms, the first id is
	 * 5,000,001.
	 */
	final java.util.concurrent.atomic.AtomicLong call_ids=new java.util.concurrent.atomic.AtomicLong(System.currentTimeMillis()*1000L);
	/** notes to forward once the orchestrator is back */
	final java.util.ArrayList<java.util.Map> notices_waiting=new java.util.ArrayList<java.util.Map>();
	/**
	 * Reported in every beat and never reset.
	 */
	long notices_dropped=0;
	
	volatile boolean draining=false;
	/** When draining with a deadline, the time after which the runs still here
	 * are asked to move away. 0 = no deadline */
	volatile long drain_deadline=0;
	volatile boolean stopping=false;
	/**
	 * Changed only under the runners lock. It restarts at 0 on each start, so runners/r1 onwards
	 * are reused.
	 */
	int runner_seq=0;
	
	/** shared runner deaths within the last ten minutes, for the back-off */
	final java.util.ArrayList<Long> shared_deaths=new java.util.ArrayList<Long>();
	
	FileLock lock;
	final Object stop_lock=new Object();
	
	/** The governor */
	final Governor gov=new Governor(this);
	/** The orchestrator's runner settings. null until it sends some. */
	volatile java.util.Map runner_settings=null;
	/** Moving runs */
	final Moves moves=new Moves(this);
	
	/** Files going to the orchestrator */
	BulkOut bulk;
	/** Files coming in from the orchestrator */
	BulkIn bulk_in;
	/** Whether the orchestrator link carries bulk frames (TLS and web links) */
	volatile boolean link_tls=false;
	/** run -> the log stream id, while the run's log is being sent */
	final ConcurrentHashMap<String,Long> run_log_stream=new ConcurrentHashMap<String,Long>();
	/** files to delete once their stream is sent */
	final ConcurrentHashMap<Long,File> delete_when_sent=new ConcurrentHashMap<Long,File>();
	/** streams that came in from the orchestrator: stream id -> File, or
	 * Boolean.FALSE when the stream did not arrive whole */
	final ConcurrentHashMap<Long,Object> items_in=new ConcurrentHashMap<Long,Object>();
	/** assigns waiting for their files to arrive: stream id -> [conn, spec, at] */
	final ConcurrentHashMap<Long,Object[]> waiting_assign=new ConcurrentHashMap<Long,Object[]>();
	
	Supervisor(File home) throws IOException {
		
		this.home=home.getAbsoluteFile();
		home.mkdirs();
		new File(home,"log").mkdirs();
		
		log=fileLog(new File(home,"log/engine.log"));
		
		File cf=new File(home,"engine.conf");
		if(cf.exists()){
			
			try(java.io.FileInputStream in=new java.io.FileInputStream(cf)){
				conf.load(in);
			}
		}
		
		me=Identity.load(new File(home,"identity"));
		
		journal=Journal.open(new File(home,"journal"),log);
		events=new EventOut(journal,log);
		bulk=new BulkOut(log);
		bulk_in=new BulkIn(new BulkIn.Sink(){
			public File target(long id,String kind,String run) throws IOException{
				// The run id keeps only letters, digits, _ and -. For example, run "a/b", stream
				// 7, kind "state/x" lands in incoming/a_b.7.state.
				return new File(Supervisor.this.home,"incoming/"+run.replaceAll("[^A-Za-z0-9_-]","_")+"."+id+(kind.startsWith("state/") ? ".state" : ".items"));
			}
			public void done(long id,String kind,String run,File f,boolean ok){
				// The stream is stored before the parked assign is taken, so the retried assign
				// finds it. An incomplete stream is kept as Boolean.FALSE, which assign turns into
				// a refusal. state_in is declared further down but, like every field initialiser,
				// is set before this constructor body runs.
				if(kind.startsWith("state/")) state_in.put(id,ok ? f : Boolean.FALSE);
				else items_in.put(id,ok ? f : Boolean.FALSE);
				Object[] w=waiting_assign.remove(Long.valueOf(id));
				// The retry runs on bulk_in's thread and goes through the whole of assign() again.
				if(w!=null) assign((Connection)w[0],(java.util.Map)w[1]);
			}
		},log);
	}
	
	public static void main(String[] args) throws Exception {
		
		com.branevik.utils.fips.Fips.requireStarted("a job engine");
		
		/** An optional -JOB_ENGINE marker goes first, then home. */
		
		int a=(args.length>0 && args[0].toUpperCase().startsWith("-JOB_ENGINE")) ? 1 : 0;
		
		File home=new File(args.length>a ? args[a] : "engine");
		// Set only when neither property is given; the value ends with a separator.
		if(System.getProperty("crushmft.prefs")==null && System.getProperty("crushclient.prefs")==null){
			System.setProperty("crushmft.prefs",home.getAbsolutePath()+File.separator);
		}
		
		/** enrol [address] [code]: enrol with the orchestrator, then go
		 * straight on to running */
		
		if(args.length>a+3 && args[a+1].equalsIgnoreCase("enrol")){
			enrol(home,args[a+2],args[a+3]);
		}
		
		Supervisor s=new Supervisor(home);
		int code=s.run();
		/** Asked to start again: a new process is started, unless the address
		 * is read from a file. */
		if(s.restart_after && s.conf.getProperty("link_addr_file","").equals("")){
			respawn(s.log);
		}
		System.exit(code);
	}
	
	/** Start again in another process with the same command line, adjusted by
	 * Common.launcher_copy. */
	
	static void respawn(LinkLog log){
		
		try{
			java.util.ArrayList<String> cmd=new java.util.ArrayList<String>();
			
			ProcessHandle.Info info=ProcessHandle.current().info();
			// Uses the current command line when both its command and arguments are known.
			// Otherwise the line is rebuilt from java.home, the JVM options and sun.java.command.
			if(info.command().isPresent() && info.arguments().isPresent()){
				
				cmd.add(info.command().get());
				cmd.addAll(java.util.Arrays.asList(info.arguments().get()));
			}
			else{
				
				cmd.add(System.getProperty("java.home")+File.separator+"bin"+File.separator+"java");
				cmd.addAll(java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments());
				
				// sun.java.command is split on spaces, so an argument containing a space comes
				// back as several.
				String[] main=System.getProperty("sun.java.command","").split(" ");
				if(main.length>0 && main[0].toLowerCase().endsWith(".jar")){
					cmd.add("-jar");
				}
				else{
					cmd.add("-cp");
					cmd.add(System.getProperty("java.class.path"));
				}
				cmd.addAll(java.util.Arrays.asList(main));
			}
			
			com.branevik.client.Common.launcher_copy(cmd);
			
			// The new process shares this one's stdin, stdout and stderr.
			new ProcessBuilder(cmd).inheritIO().start();
			log.log(0,"Job engine started again: "+String.join(" ",cmd));
		}
		catch(Throwable e){
			log.log(0,"Job engine could not start again: "+e);
		}
	}
	
	/** Enrols with an orchestrator and keeps what it hands back: the identity
	 * in the engine's folder, the address and its pins in engine.conf. */
	
	static void enrol(File home,String address,String code) throws IOException {
		
		home.mkdirs();
		new File(home,"log").mkdirs();
		LinkLog log=fileLog(new File(home,"log/engine.log"));
		
		java.util.Map m=EnrolClient.enrol(address,code,log);
		
		new Identity(Values.s(m,"id"),Values.bytes(m,"key")).save(new File(home,"identity"));
		
		/** Merged into what is there already */
		
		java.util.Properties c=new java.util.Properties();
		File cf=new File(home,"engine.conf");
		if(cf.exists()){
			try(java.io.FileInputStream in=new java.io.FileInputStream(cf)){ c.load(in); }
		}
		// link_addr_file is removed so the enrolled address is used and main() can restart. An
		// empty web_pin removes an old one; empty labels leave old ones in place.
		c.put("link_addr",address);
		c.remove("link_addr_file");
		c.put("orch_pin",Values.s(m,"pin"));
		if(!Values.s(m,"web_pin").equals("")) c.put("web_pin",Values.s(m,"web_pin"));
		else c.remove("web_pin");
		c.put("name",Values.s(m,"name"));
		if(!Values.s(m,"labels").equals("")) c.put("labels",Values.s(m,"labels"));
		try(java.io.FileOutputStream out=new java.io.FileOutputStream(cf)){
			c.store(out,"job engine (BraneVik design/37 section 2), enrolled with "+address);
		}
		
		log.log(0,"Job engine enrolled with the orchestrator at "+address+" as "+Values.s(m,"name")+" ("+Values.s(m,"id")+")");
	}
	
	/** A log appending to the file (or stderr), keeping levels 0 and 1 with a
	 * time stamp. */
	
	static LinkLog fileLog(File f){
		
		PrintStream out;
		// Appends with auto-flush. If the file cannot be opened, stderr is used instead.
		try{ out=new PrintStream(new java.io.FileOutputStream(f,true),true,"UTF-8"); }
		catch(IOException e){ out=System.err; }
		final PrintStream o=out;
		// SimpleDateFormat is not thread-safe; the synchronized methods keep its use to one thread
		// at a time.
		final java.text.SimpleDateFormat sdf=new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		
		return new LinkLog(){
			public synchronized void log(int level,String text){
				
				// Levels above 1 are dropped, so level 2 lines are never written.
				if(level<=1){ o.println(sdf.format(new java.util.Date())+" "+text); }
			}
			public synchronized void log(int level,Throwable t){
				if(level<=1){ o.println(sdf.format(new java.util.Date())+" "+t); t.printStackTrace(o); }
			}
		};
	}
	
	int run() throws Exception {
		
		/** One supervisor per home folder: a second one refuses to start
		 * ("engine.lock") */
		
		java.io.RandomAccessFile raf=new java.io.RandomAccessFile(new File(home,"engine.lock"),"rw");
		lock=raf.getChannel().tryLock();
		/** A restart whose predecessor is still holding the lock waits for it */
		for(int x=0; x<150 && lock==null; x++){
			Thread.sleep(100);
			lock=raf.getChannel().tryLock();
		}
		if(lock==null){
			log.log(0,"Another supervisor holds "+home+"; this one ends.");
			// main() exits with this code.
			return 2;
		}
		// The file then holds this process's pid and start time.
		raf.setLength(0);
		raf.write((ProcessHandle.current().pid()+" "+started+"\n").getBytes(StandardCharsets.UTF_8));
		
		log.log(0,"Job engine "+me.id+" starting in "+home);
		
		// The shared runner is started before dialing, so the first hello can report it.
		startShared();
		
		dialer=new Dialer(this::openLink,me,this,log).start();
		
		long last_beat=0;
		long last_tick=0;
		while(!stopping){
			try{ Thread.sleep(250); }catch(InterruptedException e){ break; }
			long now=System.currentTimeMillis();
			
			/** Orphaned: no orchestrator and nothing heard for orphan_seconds */
			if(orch==null && now-orch_heard>1000L*Long.parseLong(conf.getProperty("orphan_seconds","30"))){
				stop("nothing heard from the orchestrator for "+conf.getProperty("orphan_seconds","30")+" s");
				break;
			}
			/** Once a second: the governor, the bulk work and the drain deadline */
			if(now-last_tick>=1000){
				last_tick=now;
				try{
					gov.tick(now);
					bulkTick(now);
					
					/** Drained past its deadline: the runs still here are asked
					 * to move to other engines */
					if(drain_deadline>0 && now>drain_deadline){
						// Cleared first, so the runs are asked only once.
						drain_deadline=0;
						// A copy of the keys, because asking a run may change the map.
						for(String run:new java.util.ArrayList<String>(run_runner.keySet())){
							moves.ask(run,"none",0,"the engine was drained and its deadline passed","drain",true,true);
						}
					}
				}
				catch(Throwable e){ log.log(0,e); }
			}
			if(now-last_beat>=2000){
				last_beat=now;
				beat();
			}
		}
		
		// When stop() runs on another thread, this waits for it to finish. wait(200) checks again
		// in case the notify came first.
		synchronized(stop_lock){
			while(!stopped) stop_lock.wait(200);
		}
		return 0;
	}
	
	volatile boolean stopped=false;
	/** A restart was asked: start the engine again before the JVM ends */
	volatile boolean restart_after=false;
	
	/** Which address in the list to dial first; it moves past the ones that
	 * do not answer. */
	
	volatile int addr_at=0;
	
	Transport openLink() throws IOException {
		
		String addr=conf.getProperty("link_addr","");
		String file=conf.getProperty("link_addr_file","");
		if(!file.equals("")){
			// The file is read at every dial, so a changed address is used at the next connect.
			addr=new String(java.nio.file.Files.readAllBytes(new File(file).toPath()),StandardCharsets.UTF_8).trim();
		}
		if(addr.equals("")) throw new IOException("no orchestrator address in engine.conf");
		
		String[] list=addr.split(",");
		IOException last=null;
		for(int x=0; x<list.length; x++){
			// Starts with the last address that answered and wraps: with 3 entries and addr_at 2,
			// the order is 2, 0, 1.
			int at=(addr_at+x)%list.length;
			String entry=list[at].trim();
			try{
				Transport t;
				// 10 s for TLS and web links, 5 s for plain ones.
				if(entry.startsWith("tls:")) t=Tls.dial(entry,conf.getProperty("orch_pin",""),10000).transport;
				else if(WsLink.is(entry)) t=WsLink.dial(entry,conf.getProperty("web_pin",""),10000).transport;
				else t=Transport.dial(entry,5000);
				addr_at=at;
				link_tls=entry.startsWith("tls:") || WsLink.is(entry);
				return t;
			}
			catch(IOException e){ last=e; }
		}
		throw last;
	}
	
	/** The last orchestrator start this engine has spoken to, kept in its folder */
	
	long orchStarts(){
		
		try{
			// 0 when the file is missing or unreadable, which accepts any orchestrator start.
			return Long.parseLong(new String(java.nio.file.Files.readAllBytes(new File(home,"orch_starts").toPath()),StandardCharsets.UTF_8).trim());
		}catch(Exception e){ return 0; }
	}
	
	void orchStarts(long n){
		
		try{
			java.nio.file.Files.write(new File(home,"orch_starts").toPath(),(""+n).getBytes(StandardCharsets.UTF_8));
		}catch(IOException e){
			log.log(0,"The orchestrator's start count was not kept: "+e);
		}
	}
	
	/* ------------------------------------------------ orchestrator link ---- */
	
	public void up(Connection c) throws Exception {
		
		orch_heard=System.currentTimeMillis();
		c.send(Msg.HELLO,hello());
	}
	
	java.util.Map hello(){
		ArrayList<java.util.Map> runs=new ArrayList<java.util.Map>();
		// A run without a known epoch reports 1, and 0 as its last journal position.
		for(java.util.Map.Entry<String,String> e:run_runner.entrySet()){
			runs.add(Values.of("run",e.getKey(),"epoch",run_epoch.getOrDefault(e.getKey(),1L),"state","running","runner",e.getValue(),
					"last",run_last_event.getOrDefault(e.getKey(),0L)));
		}
		// Without labels, "".split(",") gives one empty string, so the list has a single empty
		// entry.
		return Values.of("engine",me.id,"name",conf.getProperty("name",me.id),
				"build",BUILD,"version",System.getProperty("crushmft.running_version",""),
				"host",host(),"pid",ProcessHandle.current().pid(),"start",started,
				"protocol",1L,
				"journal",Values.of("g",journal.gen(),"first",journal.first(),"last",journal.last()),
				"runs",runs,"capacity",capacity(),"labels",Arrays.asList(conf.getProperty("labels","").split(",")),
				"fips",com.branevik.utils.fips.FipsPeer.field());
	}
	
	static String host(){
		try{ return java.net.InetAddress.getLocalHost().getHostName(); }catch(Exception e){ return "unknown"; }
	}
	
	java.util.Map capacity(){
		RunnerProc shared=shared();
		boolean ready=shared!=null && shared.ready();
		// With no usable shared runner, level is green and its sizes are 0.
		return Values.of("runners",(long)runners.size(),"shared_ready",ready,"draining",draining,
				"heap_max",shared==null ? 0L : shared.heapMax(),
				"shared_runner",shared==null ? "" : shared.id,
				"level",shared==null ? "green" : shared.level,
				"shared_room_mb",Governor.roomMb(shared),
				"shared_used_mb",shared==null ? 0L : shared.weightSum(),
				"shared_runs",shared==null ? 0L : (long)shared.runs.size(),
				"max_runs",gov.maxRuns(),
				"budget_mb",gov.budgetMb(),
				"shared_heaps_mb",gov.sharedHeapsMb(),
				"heaps_mb",gov.heapsMb(),
				"own_heap_mb",gov.ownHeapMb());
	}
	
	/** A journaled event; one that is not kept is logged */
	
	void event(java.util.Map ev){
		
		try{ events.add(ev); }
		catch(IOException e){ log.log(0,"Event "+Values.s(ev,"e")+" not kept: "+e); }
	}
	
	public void frame(Connection c,int type,java.util.Map body) throws Exception {
		
		// Any frame, even one before the welcome, counts as hearing from the orchestrator. Unknown
		// types are ignored.
		orch_heard=System.currentTimeMillis();
		switch(type){
			case Msg.WELCOME: welcome(c,body); break;
			case Msg.ASSIGN: assign(c,body); break;
			case Msg.COMMAND: command(c,body); break;
			case Msg.SETTINGS: settings(body); break;
			case Msg.GRANT: bulk.grant(body); break;
			case Msg.OPEN: bulk_in.open(c,body); break;
			case Msg.DATA: bulk_in.data(c,body); break;
			case Msg.CLOSE: bulk_in.close(c,body); break;
			case Msg.ACK: events.ack(Values.n(body,"g",0),Values.n(body,"n",0)); break;
			case Msg.SIGNAL:
				/** The "settings" topic is remembered for the runners started
				 * from now on; every topic goes on to the runners */
				if("settings".equals(Values.s(body,"topic"))) runner_settings=body;
				for(RunnerProc r:runners.values()){
					if(r.link!=null) r.link.sendQuiet(Msg.SIGNAL,body);
				}
				break;
			case Msg.ERROR:
				/** The orchestrator refused this engine's FIPS mode: logged at
				 * most once a minute */
				if("fips_restricted".equals(Values.s(body,"code"))){
					fips_refused=Values.s(body,"text");
					// The 60000 ms limit is shared with the refusal logged in welcome().
					if(System.currentTimeMillis()-fips_refused_logged>60000){
						fips_refused_logged=System.currentTimeMillis();
						log.log(0,fips_refused); }
				}
				break;
			case Msg.ALIVE:
			case Msg.REPLY:
				back(type,body); break;
		}
	}
	
	public void closed(Connection c,String why){
		
		// Only the current link is cleared; closing an older one leaves orch alone. orch_heard is
		// reset so the orphan window starts at the close.
		if(orch==c) orch=null;
		events.detach(c);
		bulk.detach(c);
		orch_heard=System.currentTimeMillis();
	}
	
	volatile String fips_refused="";
	long fips_refused_logged=0;
	
	void welcome(Connection c,java.util.Map body){
		
		/** An orchestrator in the other FIPS mode is refused */
		String refused=com.branevik.utils.fips.FipsPeer.refusal(
				com.branevik.utils.fips.FipsPeer.on(body.get("fips")),
				"the orchestrator "+Values.s(body,"orch")+" ("+c.peerAddress()+")","job engine");
		if(refused!=null){
			fips_refused=refused;
			if(System.currentTimeMillis()-fips_refused_logged>60000){
				fips_refused_logged=System.currentTimeMillis();
				log.log(0,"Refused: "+refused); }
			c.sendQuiet(Msg.ERROR,Values.of("code","fips_restricted","text","Job engine "+conf.getProperty("name",me.id)+" refused this orchestrator: "+refused));
			c.bye(refused);
			return;
		}
		fips_refused="";
		
		/** An orchestrator on an older start than one this engine has spoken
		 * to is refused. */
		
		long st=Values.n(body,"starts",0);
		// 0 means the orchestrator sent no start count, and it is accepted. Otherwise the stored
		// count only grows: with 5 kept, 4 is refused and 6 is kept.
		if(st>0 && st<orchStarts()){
			log.log(0,"The orchestrator is at start "+st+", older than start "+orchStarts()+" this engine has spoken to: refused.");
			c.close("an older orchestrator (start "+st+")");
			return;
		}
		if(st>orchStarts()) orchStarts(st);
		
		/** Verdicts on our runs: a stop means the run is no longer this
		 * engine's, so it is cancelled */
		
		java.util.Map verdicts=Values.map(body,"verdicts");
		for(Object e:verdicts.entrySet()){
			String run=String.valueOf(((java.util.Map.Entry)e).getKey());
			if("stop".equals(((java.util.Map.Entry)e).getValue())){
				log.log(0,"The orchestrator says run "+run+" is no longer this engine's; it is cancelled here.");
				toRunner(run,Values.of("id","stop-"+run,"do","cancel","run",run));
			}
		}
		
		java.util.Map ack=Values.map(body,"ack");
		events.attach(c,Values.n(ack,"g",0),Values.n(ack,"n",0));
		
		settings(Values.map(body,"settings"));
		
		// orch is set only after the checks and the event link. Beats and forwarded frames
		// therefore go only to an accepted orchestrator.
		orch=c;
		bulk.attach(c);
		
		/** Relayed calls out to the orchestrator again, and the notes kept
		 * while it was away */
		for(Object[] r:relayed.values()) c.sendQuiet(Msg.CALL,(java.util.Map)r[2]);
		java.util.ArrayList waiting;
		// Taken under the lock, sent outside it.
		synchronized(notices_waiting){ waiting=new java.util.ArrayList<java.util.Map>(notices_waiting); notices_waiting.clear(); }
		for(Object n:waiting) c.sendQuiet(Msg.NOTICES,(java.util.Map)n);
		
		/** The runs the journal wants a snapshot of are asked for one */
		boolean all=journal.takeSnapshotAll();
		java.util.Set<String> some=journal.takeSnapshotRuns();
		for(String run:run_runner.keySet()){
			if(all || some.contains(run)) toRunner(run,Values.of("id","snap-"+run,"do","snapshot","run",run));
		}
	}
	
	/** The orchestrator's settings, adopted into conf; changes are logged */
	
	void settings(java.util.Map s){
		
		// Null or empty settings leave conf as it is. Null values are skipped one by one.
		if(s==null || s.isEmpty()) return;
		
		String cmd_before=conf.getProperty("runner_cmd","");
		StringBuilder changed=new StringBuilder();
		for(Object k:s.keySet()){
			Object v=s.get(k);
			if(v==null) continue;
			String key=String.valueOf(k);
			String val=String.valueOf(v);
			if(!val.equals(conf.getProperty(key,""))){
				// runner_cmd is logged only by its count of tab-separated parts.
				changed.append(changed.length()==0 ? "" : ", ").append(key).append('=').append(key.equals("runner_cmd") ? "("+val.split("\t").length+" parts)" : val);
			}
			// Every value is stored as a string, changed or not.
			conf.put(key,val);
		}
		if(changed.length()>0){
			log.log(0,"Settings from the orchestrator: "+changed);
		}
		
		/** A changed runner_cmd recycles the shared runner */
		if(!conf.getProperty("runner_cmd","").equals(cmd_before) && shared()!=null){
			gov.recycle(shared(),"its settings changed",true);
		}
	}
	
	/** An assignment: the run is taken or refused */
	
	void assign(Connection c,java.util.Map spec){
		
		String run=Values.s(spec,"run");
		long epoch=Values.n(spec,"epoch",1);
		/** The engine's name travels with the run */
		if(!spec.containsKey("engine_name")){
			// A copy, so the caller's map is left as it was.
			spec=new java.util.LinkedHashMap<String,Object>(spec);
			spec.put("engine_name",conf.getProperty("name",me.id));
		}
		/** The run's saved place, sent by the orchestrator: put into the
		 * folder the runner reads */
		if(spec.get("state_bulk") instanceof java.util.Map){
			java.util.Map sb=(java.util.Map)spec.get("state_bulk");
			for(Object k:sb.keySet()){
				long id=Values.n(sb,String.valueOf(k),-1);
				Object got=state_in.get(Long.valueOf(id));
				if(got==null){
					/** Not in yet: wait for it */
					waiting_assign.put(Long.valueOf(id),new Object[]{ c,spec,Long.valueOf(System.currentTimeMillis()) });
					if(state_in.containsKey(Long.valueOf(id)) && waiting_assign.remove(Long.valueOf(id))!=null) assign(c,spec);
					return;
				}
				if(!(got instanceof File)){
					c.sendQuiet(Msg.REFUSE,Values.of("run",run,"epoch",epoch,"code","no_state","text","the run's saved place did not arrive whole"));
					return;
				}
			}
			// With runnerJobs() "./" and scheduleName "Nightly" (otherwise the spec's job), this
			// is ./jobs/Nightly/inprogress/.
			File inprogress=new File(runnerJobs()+"jobs/"+Values.s(Values.map(spec,"job_def"),"scheduleName",Values.s(spec,"job"))+"/inprogress/");
			for(Object k:sb.keySet()){
				// Backslashes become slashes first, so the checks below see "..\x" as "../x".
				String rel=String.valueOf(k).replace('\\','/');
				// Each stream is taken out of state_in, whether it is placed or skipped.
				Object f=state_in.remove(Long.valueOf(Values.n(sb,String.valueOf(k),-1)));
				/** Only inside the folder */
				if(rel.startsWith("/") || rel.contains("..") || !(f instanceof File)) continue;
				File to=new File(inprogress,rel);
				to.getParentFile().mkdirs();
				// REPLACE_EXISTING: a file already at that place in the folder is overwritten.
				try{ java.nio.file.Files.move(((File)f).toPath(),to.toPath(),java.nio.file.StandardCopyOption.REPLACE_EXISTING); }
				catch(IOException e){ log.log(0,"Run "+run+": its saved place "+rel+" was not put in place: "+e); }
			}
			spec=new java.util.LinkedHashMap<String,Object>(spec);
			spec.remove("state_bulk");
			log.log(0,"Run "+run+": its saved place came from the orchestrator ("+sb.size()+" files)");
		}
		/** The run's items, sent by the orchestrator: wait for them, then hand
		 * the runner the local file */
		if(spec.containsKey("items_bulk")){
			long id=Values.n(spec,"items_bulk",-1);
			Object got=items_in.remove(Long.valueOf(id));
			if(got==null){
				/** Not in yet: the assign is kept until it comes in, or refused
				 * 120 s later */
				waiting_assign.put(Long.valueOf(id),new Object[]{ c,spec,Long.valueOf(System.currentTimeMillis()) });
				// The stream may have come in between the lookup and the parking; whoever takes the parked entry retries.
				if(items_in.containsKey(Long.valueOf(id)) && waiting_assign.remove(Long.valueOf(id))!=null) assign(c,spec);
				return;
			}
			if(!(got instanceof File)){
				c.sendQuiet(Msg.REFUSE,Values.of("run",run,"epoch",epoch,"code","no_items","text","the run's items did not arrive whole"));
				return;
			}
			spec=new java.util.LinkedHashMap<String,Object>(spec);
			spec.remove("items_bulk");
			spec.put("items_file",((File)got).getPath());
		}
		// Checked only after the files are in, so a parked assign is refused here if a drain began
		// meanwhile.
		if(draining || stopping){
			c.sendQuiet(Msg.REFUSE,Values.of("run",run,"epoch",epoch,"code","draining","text","the engine takes no new runs"));
			return;
		}
		if(run_runner.containsKey(run)){
			
			/** The engine already holds the run */
			c.sendQuiet(Msg.REFUSE,Values.of("run",run,"epoch",epoch,"code","busy_run","text","the engine already holds run "+run));
			return;
		}
		if(Values.s(spec,"runner").equals("own")){
			assignOwn(c,spec,run,epoch,null);
			return;
		}
		
		if(toShared(spec,run,epoch,false)==null){
			c.sendQuiet(Msg.REFUSE,Values.of("run",run,"epoch",epoch,"code","no_room","text",noShared(spec)));
		}
	}
	
	/** Why the shared runner has no room for this weight */
	
	String noShared(java.util.Map spec){
		
		String no=gov.noRoomShared(shared(),Values.n(spec,"weight_mb",4));
		return no==null ? "the runner did not take it" : no;
	}
	
	/** Puts a run in the shared runner: bookkeeping, the assign frame, and on
	 * a failed send the bookkeeping undone. A forced put skips the room check
	 * when the shared runner is ready. */
	
	RunnerProc toShared(java.util.Map spec,String run,long epoch,boolean force){
		
		long weight=Values.n(spec,"weight_mb",4);
		RunnerProc r;
		synchronized(runners){
			r=shared();
			
			// A forced put bypasses only the room check, and only for a ready shared runner. A
			// runner without a link refuses either way.
			if(gov.noRoomShared(r,weight)!=null && (!force || r==null || !r.ready())) return null;
			if(r==null || r.link==null) return null;
			
			// Registered before the send, which happens outside the lock. forget() undoes this if
			// the send fails; run_assign is left to drop().
			run_runner.put(run,r.id);
			run_epoch.put(run,Long.valueOf(epoch));
			run_assign.put(run,spec);
			r.runs.put(run,Long.valueOf(epoch));
			r.weights.put(run,Long.valueOf(weight));
		}
		if(!r.link.sendQuiet(Msg.ASSIGN,spec)){
			forget(r,run);
			return null;
		}
		return r;
	}
	
	/** Undoes a run's registration with a runner */
	
	void forget(RunnerProc r,String run){
		
		// Leaves run_assign and the move bookkeeping; drop() takes those.
		run_runner.remove(run);
		run_epoch.remove(run);
		run_last_event.remove(run);
		r.runs.remove(run);
		r.weights.remove(run);
		r.last_row.remove(run);
		r.stuck.remove(run);
	}
	
	/** A run's life here is over: its spec and move bookkeeping go with it */
	
	void drop(String run){
		run_assign.remove(run);
		moves.gone(run);
	}
	
	/** A run's weight, from the spec it was assigned with */
	
	long weightOf(String run){
		// 4 MB when the run's spec is unknown or has no weight_mb.
		java.util.Map spec=run_assign.get(run);
		return spec==null ? 4L : Values.n(spec,"weight_mb",4);
	}
	
	/** A run gets its own runner: registered here, its process started in its
	 * own thread. */
	
	RunnerProc assignOwn(Connection c,java.util.Map spec,String run,long epoch,Moves.Move m){
		
		/** At least 64 MB */
		long heap=Math.max(64,Values.n(spec,"heap_mb",gov.ownHeapMb()));
		final RunnerProc r;
		// The room check, numbering and registration all happen under the runners lock, so two
		// assigns cannot both pass the check before either is registered. The process itself
		// starts later, on another thread.
		synchronized(runners){
			String no=gov.noRoomOwn(heap);
			if(no!=null){
				if(m!=null) moves.failed(m,no);
				else c.sendQuiet(Msg.REFUSE,Values.of("run",run,"epoch",epoch,"code","no_room","text",no));
				return null;
			}
			r=new RunnerProc("r"+(++runner_seq),"own",new File(home,"runners/r"+runner_seq));
			r.heap_mb=heap;
			runners.put(r.id,r);
			run_runner.put(run,r.id);
			run_epoch.put(run,Long.valueOf(epoch));
			run_assign.put(run,spec);
			r.runs.put(run,Long.valueOf(epoch));
		}
		Thread t=new Thread(()->{
			try{
				java.util.ArrayList<String> cmd=new java.util.ArrayList<String>(runnerCommand());
				// Any -Xmx from runner_cmd is removed so only the run's heap applies. The new one
				// goes right after the java command: heap 256 gives -Xmx256m.
				cmd.removeIf(p->p.startsWith("-Xmx"));
				cmd.add(1,"-Xmx"+heap+"m");
				r.start(cmd,log);
				r.link.start(runnerHandler(r));
				// The exit hook is added after the link starts; ended() does the bookkeeping.
				r.proc.onExit().thenAccept(p->ended(r,p.exitValue()));
				// Settings go before the assign, so the runner has them when the run starts.
				giveSettings(r);
				log.log(0,"Runner "+r.id+" started for run "+run+" alone, "+heap+" MB, process "+r.pid);
				if(!r.link.sendQuiet(Msg.ASSIGN,spec)) throw new IOException("the runner did not take it");
			}
			catch(Exception e){
				log.log(0,"Runner "+r.id+" for run "+run+" could not be started: "+e);
				/** The runner leaves with the failure */
				runners.remove(r.id);
				forget(r,run);
				// Marked done before the destroy, so ended() reports done and starts nothing in
				// its place.
				r.ending=true;
				r.end_reason="done";
				if(r.proc!=null) r.proc.destroyForcibly();
				if(m!=null) moves.failed(m,"its own runner could not be started: "+e.getMessage());
				else{
					drop(run);
					Connection orchConn=orch;
					// The current orchestrator link is read here, not the c of the assign, which
					// may have changed by now.
					if(orchConn!=null) orchConn.sendQuiet(Msg.REFUSE,Values.of("run",run,"epoch",epoch,"code","no_room","text","its own runner could not be started: "+e.getMessage()));
				}
			}
		},"start-runner-"+r.id);
		t.setDaemon(true);
		t.start();
		return r;
	}
	
	/** Orders from the orchestrator */
	
	void command(Connection c,java.util.Map body){
		
		String what=Values.s(body,"do");
		String id=Values.s(body,"id");
		String run=Values.s(body,"run");
		/** Shutdown and restart both stop the engine; restart starts it again */
		if(what.equals("shutdown") || what.equals("restart")){
			
			// Set before stop() runs, so main() sees it once run() returns.
			restart_after=what.equals("restart");
			c.sendQuiet(Msg.RESULT,Values.of("id",id,"ok",true,"text",restart_after ? "the engine stops and starts again" : "the engine stops"));
			// On its own thread because stop() can wait over 30 s (5 + 7 + 20 s), which would hold
			// this frame's thread.
			new Thread(()->stop(restart_after ? "the orchestrator asked it to start again" : "the orchestrator asked")).start();
			return;
		}
		if(what.equals("drain") || what.equals("undrain")){
			
			/** The "runner" field carries the drain deadline in seconds */
			draining=what.equals("drain");
			long deadline=0;
			// An empty or non-numeric field means no deadline; "600" gives now plus 600000 ms.
			// undrain always clears it.
			try{ deadline=Long.parseLong(Values.s(body,"runner").trim()); }catch(NumberFormatException e){}
			drain_deadline=draining && deadline>0 ? System.currentTimeMillis()+1000L*deadline : 0;
			c.sendQuiet(Msg.RESULT,Values.of("id",id,"ok",true,"text",
					(drain_deadline>0) ? "draining; the runs still here at the deadline move to other engines"
					: (draining ? "draining" : "taking runs again")));
			// A beat goes out at once, so the orchestrator sees the new state without waiting up
			// to 2 s.
			beat();
			return;
		}
		if(what.equals("recycle")){
			
			/** Recycle of the shared runner; its runs finish in the old one */
			boolean ok=gov.recycle(shared(),"the admin asked",true);
			c.sendQuiet(Msg.RESULT,Values.of("id",id,"ok",ok,
					"text",ok ? "the shared runner is replaced; its runs finish in it" : "there is no shared runner to replace"));
			return;
		}
		if(!run.equals("")){
			
			/** An order by run id goes to the runner holding it. An epoch,
			 * when given, must match the run's current one. */
			Long have=run_epoch.get(run);
			if(have==null){
				c.sendQuiet(Msg.RESULT,Values.of("id",id,"ok",false,"code","no_run","text","this engine does not hold run "+run));
				return;
			}
			if(body.containsKey("epoch") && Values.n(body,"epoch",-1)!=have.longValue()){
				c.sendQuiet(Msg.RESULT,Values.of("id",id,"ok",false,"code","stale_epoch","text","run "+run+" is at epoch "+have));
				return;
			}
			/** Moving a run: "now" in key asks it to leave at once */
			if(what.equals("move")){
				// "shared" and "away" pick the shared runner or no runner; anything else, empty
				// included, means a runner of its own.
				String to=Values.s(body,"value").equals("shared") ? "shared" : (Values.s(body,"value").equals("away") ? "none" : "own");
				/** An own runner gets at least twice the run's weight */
				long heap=to.equals("own") ? Math.max(gov.ownHeapMb(),2*weightOf(run)) : 0;
				
				/** Every refusal gives its reason */
				RunnerProc from=runners.get(run_runner.getOrDefault(run,""));
				// A run in a draining shared runner may still move to the shared one, which is
				// then a different runner.
				String no=from==null ? "the run is not in a runner"
						: (to.equals("none") ? null
						: ((to.equals("shared") && from.shared() && !from.draining) ? "the run is in the shared runner"
						: ((to.equals("own") && !from.shared()) ? "the run has a runner of its own" : null)));
				boolean ok=no==null && moves.ask(run,to,heap,"the admin asked","admin",Values.s(body,"key").equals("now"),true);
				c.sendQuiet(Msg.RESULT,Values.of("id",id,"ok",ok,
						"text",ok ? "the run saves its place and moves" : (no!=null ? no : "the run is moving already")));
				return;
			}
			/** The move is called off, while the run has not left its runner */
			if(what.equals("stay")){
				boolean ok=moves.callOff(run);
				c.sendQuiet(Msg.RESULT,Values.of("id",id,"ok",ok,
						"text",ok ? "the move is called off" : "the run is not moving, or has left its runner already"));
				return;
			}
			/** Between two runners ("-"): the cancel is kept until a runner
			 * takes the run */
			if("-".equals(run_runner.get(run)) && (what.equals("cancel") || what.equals("kill"))){
				boolean ok=moves.stopWaiting(run,what);
				c.sendQuiet(Msg.RESULT,Values.of("id",id,"ok",ok,
						"text","the run is between two runners; it is cancelled as soon as one takes it"));
				return;
			}
			if(what.equals("kill")){
				kill(c,id,run);
				return;
			}
			if(what.equals("cancel")) gov.cancelAsked(run,false);
			toRunner(run,body);
			return;
		}
		/** Everything else goes to a named runner, or the shared one */
		String runner=Values.s(body,"runner");
		// An empty runner field means the shared runner. That runner's answer comes back through
		// fromRunner.
		RunnerProc r=runner.equals("") ? shared() : runners.get(runner);
		if(r==null || r.link==null){
			c.sendQuiet(Msg.RESULT,Values.of("id",id,"ok",false,"code","no_runner","text","no such runner"));
			return;
		}
		r.link.sendQuiet(Msg.COMMAND,body);
	}
	
	/** Killing a run: a runner of its own is ended, otherwise the run gets a
	 * hard cancel. */
	
	void kill(Connection c,String id,String run){
		
		RunnerProc r=runners.get(run_runner.getOrDefault(run,""));
		if(r==null){
			c.sendQuiet(Msg.RESULT,Values.of("id",id,"ok",false,"code","no_run","text","no runner holds run "+run));
			return;
		}
		// Only a runner of its own holding just this run is ended. A shared runner, or an own
		// runner with more runs, gets the hard cancel.
		if(r.runs.size()==1 && !r.shared()){
			endRunner(r,"killed","the run was killed");
			c.sendQuiet(Msg.RESULT,Values.of("id",id,"ok",true,"text","the run's runner was ended"));
			return;
		}
		// No answer is sent here. The runner's answer to the cancel carries this id and fromRunner
		// passes it up.
		gov.cancelAsked(run,true);
		toRunner(run,Values.of("id",id,"do","cancel","run",run));
		gov.stopSteps(System.currentTimeMillis());
	}
	
	/** Ending a runner: done and recycled ones get their link closed and 10 s
	 * to end; for any other reason the process is destroyed. */
	
	void endRunner(RunnerProc r,String reason,String why){
		
		// The ending flag is set under the runner's lock, so only the first call acts; its reason
		// is the one ended() reports.
		synchronized(r){
			if(r.ending) return;
			r.ending=true;
			r.end_reason=reason;
		}
		log.log(0,"Runner "+r.id+" ends ("+reason+"): "+why);
		if(reason.equals("done") || reason.equals("recycled")){
			
			// The link is closed and the process gets 10 s to end by itself before it is
			// destroyed. The wait runs on a daemon thread so the caller returns at once.
			if(r.link!=null) r.link.close(why);
			final RunnerProc rr=r;
			Thread t=new Thread(()->{
				try{
					if(rr.proc!=null && !rr.proc.waitFor(10,java.util.concurrent.TimeUnit.SECONDS)) rr.proc.destroyForcibly();
				}
				catch(InterruptedException e){}
			},"end-runner-"+r.id);
			t.setDaemon(true);
			t.start();
			return;
		}
		
		if(r.proc!=null) r.proc.destroyForcibly();
	}
	
	/** Sends an order to the runner holding a run, best effort */
	
	boolean toRunner(String run,java.util.Map body){
		
		RunnerProc r=runners.get(run_runner.getOrDefault(run,""));
		if(r==null || r.link==null) return false;
		return r.link.sendQuiet(Msg.COMMAND,body);
	}
	
	void back(int type,java.util.Map body){
		
		long id=Values.n(body,"id",-1);
		// A 514 ends the call and takes its mapping. A 513 leaves the mapping, so later frames for
		// the call still find the runner.
		Object[] rel=(type==Msg.REPLY) ? relayed.remove(Long.valueOf(id)) : relayed.get(Long.valueOf(id));
		if(rel==null) return;
		RunnerProc r=runners.get((String)rel[0]);
		// With the runner gone, the answer is dropped.
		if(r!=null && r.link!=null){
			
			/** The runner's own id back, so its local correlation still works */
			java.util.LinkedHashMap copy=new java.util.LinkedHashMap<String,Object>(body);
			copy.put("id",rel[1]);
			r.link.sendQuiet(type,copy);
			return;
		}
		
	}
	
	void beat(){
		
		Connection c=orch;
		if(c==null) return;
		ArrayList<java.util.Map> list=new ArrayList<java.util.Map>();
		for(RunnerProc r:runners.values()){
			// A copy of the runner's last beat, with the engine's own fields written over it.
			java.util.Map b=(r.beat==null) ? new java.util.LinkedHashMap<String,Object>() : new java.util.LinkedHashMap<String,Object>(r.beat);
			b.put("runner",r.id);
			b.put("kind",r.kind);
			b.put("pid",r.pid);
			b.put("age",System.currentTimeMillis()-r.started);
			b.put("runs",(long)r.runs.size());
			b.put("done",r.runs_done);
			b.put("level",r.level);
			b.put("draining",r.draining);
			if(r.draining) b.put("drain_reason",r.drain_reason);
			b.put("weights_mb",r.weightSum());
			b.put("peak_held",r.peak_held);
			b.remove("measures");
			/** The most expensive runs under this runner */
			b.put("ranking",Governor.top(r,5));
			if(com.branevik.utils.fips.Fips.on() || r.fips) b.put("fips",r.fips);
			list.add(b);
		}
		RunnerProc sh=shared();
		java.util.LinkedHashMap b=Values.of("t",System.currentTimeMillis(),
				"level",sh==null ? "green" : sh.level,
				"runners",list,"calls",(long)relayed.size(),
				"journal",journal.bytes(),"capacity",capacity(),
				/** Notes dropped while the orchestrator was away */
				"notices_dropped",notices_dropped);
		if(com.branevik.utils.fips.Fips.on()) b.put("fips_watch",com.branevik.utils.fips.FipsPeer.watchCount());
		c.sendQuiet(Msg.BEAT,b);
	}
	
	/** The shared runner that is neither ending nor draining, or null */
	
	RunnerProc shared(){
		// A runner that is ending or draining does not count, so a replacement can start while the
		// old one finishes its runs.
		for(RunnerProc r:runners.values()) if(r.shared() && !r.ending && !r.draining) return r;
		return null;
	}
	
	/** The runner's command line: runner_cmd, or this Java with this class
	 * path, plus -XX:+DisplayVMOutputToStderr, -XX:+ExitOnOutOfMemoryError
	 * (unless an out of memory option is there) and -XX:-UseBASE64Intrinsics. */
	
	List<String> runnerCommand(){
		
		String cmd=conf.getProperty("runner_cmd","");
		ArrayList<String> c=new ArrayList<String>();
		if(!cmd.equals("")){
			/** Tab separated, so paths with spaces survive */
			c.addAll(Arrays.asList(cmd.split("\t")));
		}
		else{
			
			String javaCmd=System.getProperty("java.home")+File.separator+"bin"+File.separator+"java";
			String cp=System.getProperty("java.class.path","");
			/** Under FIPS, started off a single jar: the runner starts with -jar */
			if(com.branevik.utils.fips.Fips.on() && cp.toLowerCase().endsWith(".jar") && cp.indexOf(File.pathSeparatorChar)<0 && new File(cp).isFile()){
				c.addAll(Arrays.asList(javaCmd,"-jar",cp));
			}
			else{
				c.addAll(Arrays.asList(javaCmd,"-cp",cp,"com.branevik.job.JobRunner"));
			}
		}
		// Drops the empty parts that two tabs in a row leave in runner_cmd.
		c.removeIf(String::isEmpty);
		// Each option is added only when absent, always at index 1: right after the java command
		// and before -cp or -jar. Each lands in front of the one before, so the order ends up
		// -XX:-UseBASE64Intrinsics, -XX:+ExitOnOutOfMemoryError, -XX:+DisplayVMOutputToStderr.
		if(!c.contains("-XX:+DisplayVMOutputToStderr")) c.add(1,"-XX:+DisplayVMOutputToStderr");
		if(!c.contains("-XX:+ExitOnOutOfMemoryError") && !c.contains("-XX:+CrashOnOutOfMemoryError")) c.add(1,"-XX:+ExitOnOutOfMemoryError");
		if(!c.contains("-XX:-UseBASE64Intrinsics")) c.add(1,"-XX:-UseBASE64Intrinsics");
		
		/** The FIPS options for the runner */
		com.branevik.utils.fips.Fips.childCommand(c);
		return c;
	}
	
	/** The last runner settings the orchestrator sent, to a fresh runner */
	
	void giveSettings(RunnerProc r){
		
		java.util.Map rs=runner_settings;
		if(rs!=null && r.link!=null) r.link.sendQuiet(Msg.SIGNAL,rs);
	}
	
	/** Starts the shared runner, while none is running. */
	
	void startShared(){
		
		synchronized(runners){
			
			// Under the runners lock, so the restart thread and ended() cannot both start one.
			if(stopping || shared()!=null) return;
			RunnerProc r=new RunnerProc("r"+(++runner_seq),"shared",new File(home,"runners/r"+runner_seq));
			/** Its own -Xmx is its heap */
			r.heap_mb=Governor.xmxMb(runnerCommand());
			try{ r.start(runnerCommand(),log); }
			catch(Exception e){
				// fipsFailed waits up to 3 s for exit code 78 while the runners lock is still
				// held. After it no restart is scheduled.
				if(fipsFailed(r)){
					log.log(0,"Runner "+r.id+" could not start FIPS mode (exit code 78, "+fipsReason(r.stderrTail())+"). No shared runner is started again until this engine starts again.");
				}
				else{
					log.log(0,"Cannot start a runner: "+e);
					restartLater();
				}
				return;
			}
			// Only a runner whose process started is registered.
			runners.put(r.id,r);
			r.link.start(runnerHandler(r));
			r.proc.onExit().thenAccept(p->ended(r,p.exitValue()));
			giveSettings(r);
			log.log(0,"Runner "+r.id+" started, process "+r.pid);
		}
	}
	
	/** Waits before the next start, longer while the runner keeps dying, so
	 * a broken runner cannot become a tight loop */
	
	void restartLater(){
			
		long wait;
		synchronized(shared_deaths){
			long now=System.currentTimeMillis();
			// Deaths older than ten minutes (600000 ms) are dropped before this one is counted.
			// The count picks the wait: the 1st death in ten minutes waits 1 s, the 3rd 5 s, the
			// 5th and every later one 60 s.
			shared_deaths.removeIf(deathTime->now-deathTime>600000);
			shared_deaths.add(now);
			long[] waits={1000,2000,5000,15000,60000};
			wait=waits[Math.min(shared_deaths.size()-1,waits.length-1)];
		}
		long w=wait;
		Thread t=new Thread(()->{
			try{ Thread.sleep(w); }catch(InterruptedException e){}
			// startShared() checks again whether a runner is needed, so one started meanwhile is
			// not doubled.
			startShared();
		},"restart-runner");
		t.setDaemon(true);
		t.start();
	}
	
	Connection.Handler runnerHandler(final RunnerProc r){
		
		return new Connection.Handler(){
			public void frame(Connection c,int type,java.util.Map body) throws Exception {
				fromRunner(r,type,body);
			}
			public void closed(Connection c,String why){
				
				/** The process may be ending anyway: wait briefly */
				if(!r.alive() || r.ending) return;
				// The process gets up to 3 s to end by itself. An exit within that time is left to
				// ended(), with its own exit code.
				try{ if(r.proc.waitFor(3,java.util.concurrent.TimeUnit.SECONDS)) return; }catch(InterruptedException e){}
				if(r.alive() && !r.ending){
					log.log(0,"Runner "+r.id+" closed its link ("+why+") while it runs; it is ended.");
					// ending and crash are set before the destroy, so ended() reports crash
					// instead of reading the exit code of the kill.
					r.ending=true;
					r.end_reason="crash";
					r.proc.destroyForcibly();
				}
			}
		};
	}
	
	/** Scheduled state send: the runs' state files and their .items folders;
	 * a file that changed since it was last sent is sent again. An interval of
	 * 0 turns it off. */
	
	final java.util.concurrent.ConcurrentHashMap<String,String> state_sent=new java.util.concurrent.ConcurrentHashMap<String,String>();
	long state_sent_at=0;
	
	void sendStates(long now){
		
		// A blank setting counts as 30; 30 gives a send at most every 30000 ms, and 0 or less
		// gives none.
		long every=1000L*Long.parseLong(conf.getProperty("job_engine_state_seconds","30").trim().equals("") ? "30" : conf.getProperty("job_engine_state_seconds","30").trim());
		// The first call only starts the clock, so the first send comes one interval later.
		if(state_sent_at==0) state_sent_at=now;
		// Sends only over a TLS or web link with an orchestrator. While it is away the clock
		// stands still, so the first tick after it returns sends.
		if(!link_tls || every<=0 || now-state_sent_at<every || orch==null) return;
		state_sent_at=now;
		
		for(java.util.Map.Entry<String,String> en:run_state.entrySet()){
			String run=en.getKey();
			File xml=new File(en.getValue());
			if(!xml.exists()) continue;
			
			/** the XML itself plus everything under the .items folder */
			ArrayList<File> files=new ArrayList<File>();
			files.add(xml);
			File dir=itemFolder(xml,run);
			ArrayDeque<File> todo=new ArrayDeque<File>();
			if(dir.isDirectory()) todo.add(dir);
			while(!todo.isEmpty()){
				File[] list=todo.poll().listFiles();
				if(list==null) continue;
				for(File f:list){
					if(f.isDirectory()) todo.add(f);
					else files.add(f);
				}
			}
			
			int n=0;
			for(File f:files){
				if(f.getName().endsWith(".tmp")) continue;
				// A file is sent again when its modification time or length differs from the last
				// send.
				String sig=f.lastModified()+"|"+f.length();
				if(sig.equals(state_sent.get(f.getPath()))) continue;
				// Paths are relative to the state file's folder: with /d/r1.xml, the file
				// /d/r1.items/a/b goes as state/r1.items/a/b.
				String rel=xml.getParentFile().toPath().relativize(f.toPath()).toString().replace('\\','/');
				bulk.send("state/"+rel,run,f,true);
				state_sent.put(f.getPath(),sig);
				n++;
			}
			if(n>0) log.log(2,"Run "+run+": "+n+" files of its saved place sent to the orchestrator");
		}
	}
	
	/** A run's state is no longer watched */
	
	void forgetState(String run){
		
		String p=run_state.remove(run);
		if(p==null) return;
		String dir=itemFolder(new File(p),run).getPath();
		// Matching on the folder plus a separator keeps a sibling such as r1.items2 out.
		state_sent.keySet().removeIf(k->k.equals(p) || k.startsWith(dir+File.separator));
	}
	
	/** run -> its state file path, from its run.start event */
	
	final java.util.concurrent.ConcurrentHashMap<String,String> run_state=new java.util.concurrent.ConcurrentHashMap<String,String>();
	
	/** Incoming saved place streams, like items_in: stream id -> File. */
	
	final java.util.concurrent.ConcurrentHashMap<Long,Object> state_in=new java.util.concurrent.ConcurrentHashMap<Long,Object>();
	
	java.util.LinkedHashMap sendState(String run){
		
		
		java.util.LinkedHashMap m=new java.util.LinkedHashMap<String,Object>();
		
		// The run stops being watched even when nothing is sent, because the entry is removed
		// before the link and file checks.
		String p=run_state.remove(run);
		if(!link_tls || p==null) return m;
		
		File xml=new File(p);
		if(!xml.exists()) return m;
		long xml_id=bulk.send("state/"+xml.getName(),run,xml,true);
		// The map is relative path to stream id: the XML under its bare name, the rest relative to
		// its folder, such as r1.items/a/b.
		m.put(xml.getName(),Long.valueOf(xml_id));
		
		/** the XML goes first, then its .items folder; each file is deleted
		 * once sent */
		delete_when_sent.put(Long.valueOf(xml_id),xml);
		File dir=itemFolder(xml,run);
		if(dir.isDirectory()){
			ArrayDeque<File> todo=new ArrayDeque<File>();
			todo.add(dir);
			while(!todo.isEmpty()){
				File d=todo.poll();
				File[] list=d.listFiles();
				if(list==null) continue;
				for(File f:list){
					if(f.isDirectory()) todo.add(f);
					else if(!f.getName().endsWith(".tmp")){
						String rel=xml.getParentFile().toPath().relativize(f.toPath()).toString().replace('\\','/');
						long id=bulk.send("state/"+rel,run,f,true);
						m.put(rel,Long.valueOf(id));
						delete_when_sent.put(Long.valueOf(id),f);
					}
				}
			}
		}
		log.log(0,"Run "+run+": its saved place goes to the orchestrator ("+m.size()+" files)");
		return m;
	}
	
	/** The run's .items folder beside its state file */
	
	static File itemFolder(File xml,String run){
		return new File(xml.getParentFile(),run+".items");
	}
	
	/** The jobs_location this engine's runners are given, from its own
	 * runner_cmd; "./" without one. */
	
	String runnerJobs(){
		
		for(String part:conf.getProperty("runner_cmd","").split("\t")){
			// The value is used as a prefix exactly as written: "/data/" makes assign() use
			// /data/jobs/<name>/inprogress/.
			if(part.startsWith("-Dcrushmft.jobs_location=")) return part.substring("-Dcrushmft.jobs_location=".length());
		}
		return "./";
	}
	
	/** At run.start the run's log starts streaming to the orchestrator, while
	 * the run is still writing it. */
	
	void sendLog(String run,java.util.Map ev){
		
		File f=new File(Values.s(ev,"log"));
		// At most one stream per run. It is left open (false) while the run writes, and
		// sendFiles() finishes it.
		if(!Values.s(ev,"log").equals("") && !run_log_stream.containsKey(run)){
			Long id=Long.valueOf(bulk.send("log/"+f.getName(),run,f,false));
			run_log_stream.put(run,id);
			// Put into the event before it is journaled.
			ev.put("bulk_log",id);
		}
	}
	
	/** Files leaving the engine at run.end: the log, the history, the items
	 * file and the info file. The items and info files are deleted once sent. */
	
	void sendFiles(String run,java.util.Map ev){
		
		java.util.LinkedHashMap streams=new java.util.LinkedHashMap<String,Object>();
		
		/** the log: its open stream is finished, or it is sent whole when no
		 * stream started with the run */
		Long log_id=run_log_stream.remove(run);
		File lf=new File(Values.s(ev,"log"));
		if(log_id!=null){
			bulk.finish(log_id);
			streams.put("log",log_id);
		}
		else if(!Values.s(ev,"log").equals("") && lf.exists()) streams.put("log",Long.valueOf(bulk.send("log/"+lf.getName(),run,lf,true)));
		
		File hf=new File(Values.s(ev,"history"));
		if(!Values.s(ev,"history").equals("") && hf.exists()) streams.put("history",Long.valueOf(bulk.send("history/"+hf.getName(),run,hf,true)));
		
		for(String field:new String[]{ "items_file","info_file" }){
			File f=new File(Values.s(ev,field));
			if(Values.s(ev,field).equals("") || !f.exists()) continue;
			Long id=Long.valueOf(bulk.send(field.equals("items_file") ? "items" : "info",run,f,true));
			streams.put(field,id);
			// Only the items and info files are deleted after sending; the log and history stay.
			delete_when_sent.put(id,f);
		}
		if(!streams.isEmpty()) ev.put("bulk",streams);
	}
	
	/** The bulk part of the engine's second. */
	
	void bulkTick(long now){
		
		sendStates(now);
		/** once a stream has been sent its file is deleted here, and an emptied
		 * .items folder with it */
		for(java.util.Map.Entry<Long,File> d:delete_when_sent.entrySet()){
			// A file is deleted once its stream is no longer pending. Its .items folder goes only
			// if that left it empty, since File.delete() does not remove a folder with files in
			// it.
			if(!bulk.pending(d.getKey().longValue())){
				d.getValue().delete();
				delete_when_sent.remove(d.getKey());
				File parent=d.getValue().getParentFile();
				if(parent!=null && parent.getName().endsWith(".items")) parent.delete();
			}
		}
		/** Assigns whose files did not come in within 120 s are refused */
		for(java.util.Map.Entry<Long,Object[]> w:waiting_assign.entrySet()){
			// remove() returns null when bulk_in's done() already took this entry and retried the
			// assign. So each parked assign is either retried or refused, never both. The refusal
			// says no_items even when the stream was a saved place.
			if(now-(Long)w.getValue()[2]<120000 || waiting_assign.remove(w.getKey())==null) continue;
			java.util.Map a=(java.util.Map)w.getValue()[1];
			Connection c=orch;
			if(c!=null) c.sendQuiet(Msg.REFUSE,Values.of("run",Values.s(a,"run"),"epoch",Values.n(a,"epoch",1),
					"code","no_items","text","the run's items did not come in 120 s"));
		}
	}
	
	/* -------------------------------------------------- runners's events --- */
	
	void fromRunner(RunnerProc r,int type,java.util.Map body) throws IOException {
		
		Connection c=orch;
		switch(type){
			case Msg.HELLO:
				{
					// Keeps the known pid when the hello carries none.
					r.pid=Values.n(body,"pid",r.pid);
					/** A runner in the other FIPS mode is refused and ended */
					r.fips=com.branevik.utils.fips.FipsPeer.on(body.get("fips"));
					String refused=com.branevik.utils.fips.FipsPeer.refusal(r.fips,"runner "+r.id+" (pid "+r.pid+")","job engine");
					if(refused!=null){
						if(r.link!=null) r.link.sendQuiet(Msg.ERROR,Values.of("code","fips_restricted","text",refused));
						endRunner(r,"refused",refused);
					}
				}
				break;
			case Msg.BEAT:
				r.beat=body;
				r.beat_at=System.currentTimeMillis();
				// Each beat is answered with its own t.
				if(r.link!=null) r.link.sendQuiet(Msg.TICK,Values.of("t",Values.n(body,"t",0)));
				break;
			case Msg.EVENTS:
				{
					java.util.List l=Values.list(body,"l");
					for(int x=0;x<l.size();x++){
						java.util.Map ev=(java.util.Map)l.get(x);
						// An event gets this runner's id unless it already carries one.
						if(!ev.containsKey("runner")) ev.put("runner",r.id);
						String run=Values.s(ev,"run");
						String e=Values.s(ev,"e");
						
						/** A run leaving this runner is a move: it goes to the
						 * move and not to the orchestrator */
						if(e.equals("run.left")){
							moves.left(r,ev);
							continue;
						}
						
						// Streams start before the event is journaled, so their ids go into the
						// journaled event.
						if(link_tls && e.equals("run.start")) sendLog(run,ev);
						if(e.equals("run.start") && !Values.s(ev,"state").equals("")){
							run_state.put(run,Values.s(ev,"state"));
						}
						if(link_tls && e.equals("run.end")) sendFiles(run,ev);
						if(e.equals("run.end")){
							ev.put("runner_kind",r.kind);
							if(!r.shared()){ ev.put("peak_held",r.peak_held); ev.put("heap_max",r.heapMax()); }
						}
						
						/** journaled before it is relayed */
						long n=events.add(ev);
						// The journal position, which hello() reports per run as last.
						if(!run.equals("")) run_last_event.put(run,Long.valueOf(n));
						if(e.equals("step.start")) r.last_row.put(run,Values.n(ev,"row",0));
						if(e.equals("run.end")){
							forgetState(run);
							java.util.Map ra=run_assign.get(run);
							File inc=new File(Values.s(ra,"items_file"));
							// Only an items file under incoming/, one that assign() made from a
							// stream, is deleted.
							if(ra!=null && inc.getPath().startsWith(new File(home,"incoming").getPath())) inc.delete();
							forget(r,run);
							drop(run);
							r.runs_done++;
							/** own runner: its only run ended, it is ended */
							if(!r.shared() && r.runs.isEmpty()) endRunner(r,"done","its run ended");
							/** A shared runner with threads left behind is recycled */
							else if(r.shared() && Values.n(ev,"threads_left",0)>0) gov.recycle(r,"run "+run+" ended and left "+Values.n(ev,"threads_left",0)+" threads running",true);
						}
					}
				}
				break;
			case Msg.REFUSE:
			case Msg.ACCEPT:
				/** While the run is moving the answer belongs to the move */
				{
					String run=Values.s(body,"run");
					Moves.Move m=moves.moves.get(run);
					// Only a move whose run has left its runner takes the answer. Otherwise the
					// answer goes up with the runner's id.
					boolean moved=(m!=null && m.left);
					if(type==Msg.REFUSE){
						forget(r,run);
						/** it may have been the last of an own runner */
						if(!r.shared() && r.runs.isEmpty()) endRunner(r,"done","its run was refused");
						if(moved) moves.failed(m,"runner "+r.id+" refused it: "+Values.s(body,"text"));
						else drop(run);
					}
					else if(moved) moves.placed(r,run);
					if(moved) break;
					java.util.LinkedHashMap copy=new java.util.LinkedHashMap<String,Object>(body);
					copy.put("runner",r.id);
					if(c!=null) c.sendQuiet(type,copy);
				}
				break;
			case Msg.RESULT:
				/** A result of a move's own order is the move's */
				if(Values.s(body,"id").startsWith("move-")) moves.result(body);
				else if(c!=null) c.sendQuiet(Msg.RESULT,body);
				break;
			case Msg.CALL:
				/** A runner's call: correlated under a global id, so the answer
				 * finds its runner */
				{
					// The runner's own id and the copy are kept, so the call can be sent again at
					// the next welcome. It is recorded even while the orchestrator is away.
					long mine=call_ids.incrementAndGet();
					java.util.LinkedHashMap copy=new java.util.LinkedHashMap<String,Object>(body);
					copy.put("id",Long.valueOf(mine));
					/** a call without a run id carries the runner id */
					if(!copy.containsKey("run") || Values.s(copy,"run").equals("")) copy.put("runner",r.id);
					relayed.put(Long.valueOf(mine),new Object[]{ r.id,body.get("id"),copy });
					if(c!=null) c.sendQuiet(Msg.CALL,copy);
				}
				break;
			case Msg.CALL_CANCEL:
				/** The runner is done with a call: the mapping goes away */
				{
					Object theirs=body.get("id");
					for(java.util.Map.Entry<Long,Object[]> e:relayed.entrySet()){
						// Every mapping of this runner with that local id is removed. equals()
						// needs the same type on both sides.
						if(e.getValue()[0].equals(r.id) && e.getValue()[1].equals(theirs)){
							relayed.remove(e.getKey());
							if(c!=null) c.sendQuiet(Msg.CALL_CANCEL,Values.of("id",e.getKey()));
						}
					}
				}
				break;
			case Msg.NOTICES:
				/** Notes go up unchanged */
				if(c!=null) c.sendQuiet(Msg.NOTICES,body);
				else synchronized(notices_waiting){
					/** Kept in memory while the orchestrator is away, up to
					 * 10000, and counted when dropped */
					if(notices_waiting.size()<10000) notices_waiting.add(body);
					else notices_dropped++;
				}
				break;
		}
	}
	
	/* -------------------------------------------------- runners ending ---- */
	
	void ended(RunnerProc r,int exit){
		
		runners.remove(r.id);
		
		/** The reason: the one the engine gave, or read off the exit code */
		String reason;
		// A reason the engine set wins over both the exit code and stderr.
		if(r.ending) reason=r.end_reason;
		else if(exit==3) reason="out_of_memory";
		else if(exit==137 || exit==143 || exit==134) reason="killed_by_system";	/** SIGKILL, SIGTERM, abort */
		else if(exit==78) reason="fips"; /** refused FIPS mode */
		else reason="crash";
		
		/** An OutOfMemoryError in the runner's stderr names the reason too */
		String tail="";
		try{
			byte[] b=java.nio.file.Files.readAllBytes(new File(r.dir,"stderr.log").toPath());
			// At most the last 2000 bytes: a 5000-byte file gives bytes 3000 to 4999, which may
			// begin mid-character.
			String s=new String(b,Math.max(0,b.length-2000),Math.min(2000,b.length),StandardCharsets.UTF_8);
			tail=s;
			if(!r.ending && s.contains("OutOfMemoryError")) reason="out_of_memory";
		}catch(Exception e){}
		
		/** The suspect, for the endings that may have one */
		String suspect=(reason.equals("out_of_memory") ||
				reason.equals("killed_by_system") || reason.equals("crash") ||
				reason.equals("governor")) ? Governor.suspect(r) : "";
		ArrayList<java.util.Map> runs=new ArrayList<java.util.Map>();
		ArrayList<String> stuck=new ArrayList<String>(r.stuck.keySet());
		// Runs still here are lost with the runner: they are reported with their last step row and
		// unregistered.
		for(java.util.Map.Entry<String,Long> e:r.runs.entrySet()){
			runs.add(Values.of("run",e.getKey(),"epoch",e.getValue(),
					"row",r.last_row.getOrDefault(e.getKey(),0L)));
			run_runner.remove(e.getKey());
			run_epoch.remove(e.getKey());
			gov.stopping.remove(e.getKey());
			drop(e.getKey());
		}
		gov.drain_deadline.remove(r.id);
		/** The calls this runner was relaying end too */
		for(Iterator<java.util.Map.Entry<Long,Object[]>> it=relayed.entrySet().iterator(); it.hasNext();){
			java.util.Map.Entry<Long,Object[]> e=it.next();
			if(e.getValue()[0].equals(r.id)){
				// Removed through the iterator while the map is walked.
				it.remove();
				Connection c=orch;
				if(c!=null) c.sendQuiet(Msg.CALL_CANCEL,Values.of("id",e.getKey()));
			}
		}
		
		/** The most expensive runs, for the log line */
		StringBuilder rk=new StringBuilder();
		for(java.util.Map m:Governor.top(r,3)){
			// >>20 divides by 1,048,576: a score of 3,145,728 shows as 3 MB.
			rk.append(rk.length()==0 ? "" : ", ").append(Values.s(m,"run")).append(' ').append(Values.n(m,"score",0)>>20).append(" MB");
		}
		log.log(0,"Runner "+r.id+" ("+r.kind+") ended: "+reason+" (exit "+exit+"), "+runs.size()+" runs in it"
				+(suspect.equals("") ? "" : ", suspect "+suspect)+(rk.length()==0 ? "" : "; ranking "+rk)
				+(r.beat==null ? "; no beat" : "; last beat "+(System.currentTimeMillis()-r.beat_at)+" ms ago"));
		java.util.LinkedHashMap ev=Values.of("e","runner.end","runner",r.id,"kind",r.kind,
				"pid",r.pid,"reason",reason,"exit",(long)exit,"runs",runs,"suspect",suspect,
				"stderr_tail",reason.equals("done") || reason.equals("recycled") ? "" : tail);
		ev.put("heap_max",r.heapMax());
		ev.put("peak_held",r.peak_held);
		ev.put("ranking",Governor.top(r,5));
		ev.put("stuck",stuck);
		event(ev);
		
		// Waiters in run() and stop() are woken; each checks its own flag again.
		synchronized(stop_lock){ stop_lock.notifyAll(); }
		if(stopping) return;
		
		/** A shared runner is replaced: at once after an ending the engine
		 * chose, not at all after a FIPS failure, after a wait otherwise. */
		if(r.shared()){
			if(reason.equals("recycled") || reason.equals("killed") ||
					reason.equals("governor") || reason.equals("done")) startShared();
			else if(reason.equals("fips")){
				log.log(0,"Runner "+r.id+" ended with exit code "+exit+": FIPS mode could not start in it ("+fipsReason(tail)+"). No shared runner is started again until this engine starts again.");
			}
			else restartLater();
		}
	}
	
	/** A runner that could not start FIPS mode ends with code 78 */
	
	static boolean fipsFailed(RunnerProc r){
		
		// Waits up to 3 s for the process to end; true only for exit code 78.
		try{ return r.proc!=null && r.proc.waitFor(3,java.util.concurrent.TimeUnit.SECONDS) && r.proc.exitValue()==78; }
		catch(InterruptedException e){ return false; }
	}
	
	static String fipsReason(String tail){
		
		for(String l:tail.split("\\r?\\n")){
			if(l.startsWith("FIPS mode can not start")){
				// The first line starting that way, trimmed, without its final period.
				return l.trim().replaceAll("\\.$","");
			}
		}
		return "the reason is in the runner's stderr.log";
	}
	
	/** Waits, up to ms, until no move for the stop is pending. */
	
	void waitMoves(long ms){
		
		long until=System.currentTimeMillis()+ms;
		// Checked every 50 ms; an interrupt ends the wait early.
		while(moves.pending("stop")>0 && System.currentTimeMillis()<until){
			try{ Thread.sleep(50); }catch(InterruptedException e){ return; }
		}
	}

	boolean runnersAlive(){
		for(RunnerProc r:runners.values()) if(r.alive()) return true;
		return false;
	}
	
	void stop(String why){
		
		synchronized(stop_lock){
			// The check and the set share stop_lock, so a second call returns at once.
			if(stopping) return;
			stopping=true;
		}
		log.log(0,"Job engine stopping: "+why);
		/** Going down: no new runs, and every run is asked to save its place
		 * and leave */
		draining=true;
		// The draining state goes out in a beat before any run is asked to leave.
		beat();
		int asked=0;
		for(String run:new ArrayList<String>(run_runner.keySet())){
			// Not at once: each run first gets the chance to save its place.
			if(moves.ask(run,"none",0,"the engine stops: "+why,"stop",false,false)) asked++;
		}
		/** After 5 s the runs still here are asked to leave at once, then given
		 * 7 s more */
		if(asked>0){
			waitMoves(5000);
			for(Moves.Move m:new ArrayList<Moves.Move>(moves.moves.values())){
				if(m.reason.equals("stop")) moves.now(m,"the engine stops");
			}
			waitMoves(7000);
			log.log(0,"Job engine stopping: "+asked+" runs were asked to save their place, "+moves.pending("stop")+" did not leave in time");
		}
		/** Runs that left with no engine to take them are released */
		for(Moves.Move m:new ArrayList<Moves.Move>(moves.moves.values())){
			if(m.left && m.target.equals("")) moves.release(m,"the engine stops");
		}
		for(RunnerProc r:runners.values()){
			r.ending=true;
			// This is the reason ended() reports; with stopping set, nothing is started in their
			// place.
			r.end_reason="shutdown";
			if(r.link!=null) r.link.close("the engine stops");
		}
		/** Up to 20 s for the runners to end, then they are destroyed */
		long until=System.currentTimeMillis()+20000;
		while(runnersAlive() && System.currentTimeMillis()<until){ try{ Thread.sleep(100); }catch(InterruptedException e){ break; } }
		for(RunnerProc r:runners.values()) if(r.alive()) r.proc.destroyForcibly();
		// The event sender stops and the journal is forced before the dialer and the journal
		// close.
		events.stop();
		journal.force();
		if(dialer!=null) dialer.stop(why);
		journal.close();
		synchronized(stop_lock){
			// Lets run() return.
			stopped=true;
			stop_lock.notifyAll();
		}
	}
}
