package branevik.tls.acme;

import com.branevik.client.File_S;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import branevik.handlers.Log;
import branevik.tls.TlsSync;

import java.nio.file.Files;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
	One issue/renewal run. Everything that has to outlive a page reload lives here on the server, the steps
	the order moved through, what is still running, the last outcome, and the previous outcomes kept in a
	history file so they survive a restart of the server.
*/
public class AcmeRun{

	public static final ConcurrentHashMap<String, AcmeRun> runs = new ConcurrentHashMap<String, AcmeRun>(); //this node, short-lived
	/**
	 * The suffix is a random number below 1296 (36 × 36), so it is at most two base-36 digits.
	 */
	public final String id = Long.toString(System.currentTimeMillis(), 36) + Integer.toString((int)(Math.random() * 1296), 36);
	public String name = "";
	public String title = "";
	public String domains = "";
	public String ca_name = "";
	public String user = "";
	public volatile String state = "running"; //running, done, failed
	public long started = System.currentTimeMillis();
	public long ended = 0;
	public boolean automatic = false;
	public final Vector<Step> steps = new Vector<Step>();
	public JSONObject result; //set when the run is done
	public JSONObject error; //words, next, wiki
	public final Vector<String[]> dns = new Vector<String[]>(); //challenge names and values
	public volatile boolean cancel = false; //makes the next check() stop the run

	//Thrown by check() once the run is cancelled.
	public static class Cancelled extends Exception{
		Cancelled(){
			super("Stopped by the administrator.");
		}
	}

	public static class Step{
		public String id;
		public String phase;
		public String label;
		public String state = "waiting"; //waiting, running, ok, failed, skipped
		public String detail = "";
		public long started = 0;
		public long ended = 0;
		public Vector<Step> sub = new Vector<Step>();

		JSONObject json(){
			JSONObject o = new JSONObject();
			o.put("id", id);
			o.put("phase", phase);
			o.put("label", label);
			o.put("state", state);
			o.put("detail", detail);
			if(started > 0){
				// While the step has not ended, the time is counted up to now.
				o.put("seconds", ((ended > 0 ? ended : System.currentTimeMillis()) - started) / 1000);
			}
			JSONArray s = new JSONArray();
			for(int x = 0; x < sub.size(); x++){
				s.add(sub.elementAt(x).json());
			}
			o.put("sub", s);
			return o;
		}
	}

	public AcmeRun(){
		// Registering here makes the run visible to running(), find() and of() from the moment it
		// is created.
		runs.put(id, this);
	}

	//Adds a waiting step to the run.
	public Step add(String phase, String id, String label){
		Step s = new Step();
		s.phase = phase;
		s.id = id;
		s.label = label;
		this.steps.addElement(s);
		return s;
	}

	public Step step(String id){
		for(int x = 0; x < this.steps.size(); x++){
			if(((Step)this.steps.elementAt(x)).id.equals(id)){
				return (Step)this.steps.elementAt(x);
			}
		}
		return null;
	}

	Step current;

	public void start(String id){
		Step s = step(id);
		if(s == null){
			return;
		}
		s.state = "running";
		s.started = System.currentTimeMillis();
		current = s;
	}

	public void done(String id, String state, String detail){
		Step s = step(id);
		if(s == null){
			return;
		}
		s.state = state;
		if(detail != null){
			s.detail = detail;
		}
		// A step ended without start() gets the same start and end time, so it shows 0 seconds.
		if(s.started == 0){
			s.started = System.currentTimeMillis();
		}
		s.ended = System.currentTimeMillis();
	}

	public void ok(String id, String detail){
		done(id, "ok", detail);
	}

	//What the order is doing this second, shown under the step's label.
	public void detail(String d){
		if(this.current != null){
			this.current.detail = d;
		}
	}

	//A running sub-step under the given step.
	public Step sub(String id, String label){
		Step p = step(id);
		Step s = new Step();
		s.phase = p == null ? "" : p.phase;
		// A sub-step's id is the parent id, then "/", then the label. It is not in steps, so
		// step() never finds it. When the parent is missing, the sub-step is returned but not
		// attached anywhere.
		s.id = id + "/" + label;
		s.label = label;
		s.state = "running";
		s.started = System.currentTimeMillis();
		if(p != null){
			p.sub.addElement(s);
		}
		return s;
	}

	//The rest of a phase that never ran, the failed step keeps its reason.
	public void skip(String phase, String why){
		for(int x = 0; x < this.steps.size(); x++){
			Step s = (Step)this.steps.elementAt(x);
			// Only waiting steps change, so the failed or finished steps of the phase keep their
			// own detail.
			if(s.phase.equals(phase) && s.state.equals("waiting")){
				s.state = "skipped";
				s.detail = why;
			}
		}
	}

	public void check() throws Exception{
		if(this.cancel){
			throw new Cancelled();
		}
	}

	public void finished(String state, String words){
		this.state = state;
		this.ended = System.currentTimeMillis();
		// Running steps take the outcome of the run and waiting ones become skipped, so a finished
		// run never shows a step as waiting or running.
		for(int x = 0; x < this.steps.size(); x++){
			Step s = (Step)this.steps.elementAt(x);
			if(s.state.equals("running")){
				s.state = state.equals("done") ? "ok" : "failed";
			}
			if(s.state.equals("waiting")){
				s.state = "skipped";
			}
		}
		if(state.equals("done")){
			// Keeps any result fields set before the run finished.
			this.result = this.result == null ? new JSONObject() : this.result;
			if(words != null){
				this.result.put("words", words);
			}
		}
		remember(words);
	}

	public void fail(AcmeWords.Said said){
		this.error = new JSONObject();
		this.error.put("words", said.words);
		this.error.put("next", said.next);
		this.error.put("wiki", said.wiki);
		finished("failed", said.words);
	}

	public JSONObject json(){
		JSONObject o = new JSONObject();
		o.put("id", id);
		o.put("name", name);
		o.put("title", title);
		o.put("domains", domains);
		o.put("ca_name", ca_name);
		o.put("state", state);
		o.put("automatic", automatic);
		o.put("started", Instant.ofEpochMilli(started).toString());
		JSONArray s = new JSONArray();
		for(int x = 0; x < steps.size(); x++){
			s.add(steps.elementAt(x).json());
		}
		o.put("steps", s);
		if(result != null){
			o.put("result", result);
		}
		if(error != null){
			o.put("error", error);
		}
		JSONArray d = new JSONArray();
		for(int x = 0; x < this.dns.size(); x++){
			JSONObject r = new JSONObject();
			r.put("name", this.dns.elementAt(x)[0]);
			r.put("value", this.dns.elementAt(x)[1]);
			d.add(r);
		}
		o.put("dns", d);
		Step now = this.current;
		// The words come from the step started last, plus its detail when there is one.
		o.put("words", now == null ? "" : now.label + (now.detail.equals("") ? "" : ": " + now.detail));
		return o;
	}

	/**
		Where the outcomes of finished runs are kept.
	*/
	static String historyPath(){
		return TlsSync.folder() + "acme/runs.json";
	}

	static synchronized JSONArray history(){
		try{
			File_S f = new File_S(historyPath());
			if(!f.isFile()){
				return new JSONArray();
			}
			// A missing file, an unreadable file or content that is not an array all give an empty
			// history.
			Object o = JSONValue.parse(new String(Files.readAllBytes(f.toPath()), "UTF8"));
			return o instanceof JSONArray ? (JSONArray)o : new JSONArray();
		}
		catch(Exception e){
			return new JSONArray();
		}
	}

	//Adds this run to the history, newest first, keeping at most 20 runs per cert and 200 in all.
	synchronized void remember(String words){
		synchronized(AcmeRun.class){
		try{
			JSONArray h = history();
			JSONObject o = json();
			o.put("words", words == null ? "" : words);
			o.put("time", started);
			// A run counts as a test when it has no real/issued step or that step was skipped.
			o.put("test", step("real/issued") == null || "skipped".equals(step("real/issued").state));
			h.add(0, o);
			HashMap<String, Integer> per = new HashMap<String, Integer>();
			JSONArray keep = new JSONArray();
			// Newest entries come first because this run was added at index 0, so older entries
			// are the ones dropped. A cert's 21st entry is left out, and the scan stops once 200
			// are kept.
			for(int x = 0; x < h.size() && keep.size() < 200; x++){
				JSONObject r = (JSONObject)h.get(x);
				// A run with no name becomes "null" here, so all such runs share one count of 20.
				String n = String.valueOf(r.get("name"));
				int c = per.containsKey(n) ? per.get(n) : 0;
				if(c < 20){
					per.put(n, c + 1);
					keep.add(r);
				}
			}
			new File_S(TlsSync.folder() + "acme/").mkdirs();
			TlsSync.write(new File_S(historyPath()), keep.toJSONString().getBytes("UTF8"));
		}
		catch(Exception e){
			Log.log("SERVER", 1, "ACME: the run could not be kept in the history: " + e);
		}
		}
	}

	public static JSONObject find(String id){
		// Memory is checked first, so a run still here shows its live steps, not the stored copy.
		AcmeRun r = runs.get(id);
		if(r != null){
			return r.json();
		}
		JSONArray h = history();
		for(int x = 0; x < h.size(); x++){
			if(id.equals(String.valueOf(((JSONObject)h.get(x)).get("id")))){
				return (JSONObject)h.get(x);
			}
		}
		return null;
	}

	/**
		Everything that happened to one cert, what is running here and the history, without the steps.
	*/
	public static JSONArray of(String name){
		JSONArray out = new JSONArray();
		HashSet<String> seen = new HashSet<String>();
		Iterator<AcmeRun> it = runs.values().iterator();
		while(it.hasNext()){
			AcmeRun r = it.next();
			if(r.name.equalsIgnoreCase(name) && r.state.equals("running")){
				JSONObject o = new JSONObject();
				o.put("id", r.id);
				o.put("time", r.started);
				o.put("state", r.state);
				o.put("words", r.json().get("words"));
				out.add(o);
				seen.add(r.id);
			}
		}
		JSONArray h = history();
		for(int x = 0; x < h.size(); x++){
			JSONObject r = (JSONObject)h.get(x);
			// A run already listed from memory is not listed again from the history.
			if(name.equalsIgnoreCase(String.valueOf(r.get("name"))) && !seen.contains(String.valueOf(r.get("id")))){
				JSONObject o = new JSONObject();
				o.put("id", r.get("id"));
				o.put("time", r.get("time"));
				o.put("state", r.get("state"));
				o.put("words", r.get("words"));
				o.put("test", r.get("test"));
				out.add(o);
			}
		}
		return out;
	}

	/**
		What is running here, for putting back on the screen after a reload, each with what it is doing now.
		Runs that ended more than a day ago are dropped from memory.
	*/
	public static JSONArray running(){
		JSONArray out = new JSONArray();
		long now = System.currentTimeMillis();
		Iterator<AcmeRun> it = runs.values().iterator();
		while(it.hasNext()){
			AcmeRun r = it.next();
			// Runs are only pruned from memory here, when this list is asked for. A run still
			// running is never removed. Removing while iterating is allowed on a
			// ConcurrentHashMap.
			if(!r.state.equals("running") && now - r.ended > 24L * 60 * 60 * 1000){
				runs.remove(r.id);
			}
			if(!r.state.equals("running")){
				continue;
			}
			JSONObject o = new JSONObject();
			o.put("id", r.id);
			o.put("title", r.title);
			o.put("domains", r.domains);
			o.put("words", r.json().get("words"));
			out.add(o);
		}
		return out;
	}

	public static Properties none(){
		return new Properties();
	}
}
