/*
 * Base class for a job's task steps: it holds the task's prefs, input items, job info and tracker,
 * and runs a subclass's run() through go(), which binds the run's actor and run context and then
 * reports the step to the task bridge. Templates are expanded by expandInert in a {var} round and
 * then a %var% round, and substituted values stay inert until the outermost replace_vars* call
 * restores them and checks for built profile references in limited-admin tasks. A task that tracks
 * progress calls startProgress once, then beginItem, addOut and endItem for each item; outputs
 * wait in a per-thread collector, and the position is written to activity's progress string under
 * activity's lock. Remote clients are pooled in pools, keyed by base url plus connection identity,
 * and copyOverImportantKeys copies per-protocol settings from prefs onto each item.
 */
package tasks;

import QualaLor.FlowPath;
import QualaLor.JobLog;
import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.File_U;
import com.branevik.client.GenericClient;
import com.branevik.client.HTTPClient;
import com.branevik.client.HadoopClient;
import com.branevik.client.HttpNegotiate;
import com.branevik.client.NFSClient;
import com.branevik.client.S3Client;
import com.branevik.client.S3CrushClient;
import com.branevik.client.SMB1Client;
import com.branevik.client.VRL;
import com.branevik.client.Variables;
import com.branevik.client.WebDAVClient;
import com.branevik.client.scan.Scanners;
import com.branevik.job.items.ItemList;
import com.branevik.job.items.ItemSpace;
import com.branevik.job.svc.RunContext;
import com.branevik.job.utils.TaskTools;
import com.branevik.rbac.Actor;
import com.branevik.rbac.Current;
import com.branevik.rbac.ProfileRule;
import com.branevik.rbac.RunAuthority;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * Subclasses put their work in run(), and callers start a task with go(date), which wraps run() in
 * the actor and context bindings and the step report. Every reflective call on task_bridge is
 * skipped while the bridge is null.
 */
public class Task implements Runnable {

	/**
	 * Queued client log lines, drained in order by drainLog: clientLogIn lines are written
	 * unprefixed and clientLogOut lines with an OUT: prefix. A leading tilde marks a detail line,
	 * which only drainLog(true) shows. Each queue is locked on itself while it is drained.
	 */
	Vector clientLogIn = new Vector();
	Vector clientLogOut = new Vector();
	/**
	 * Made once per task object by Variables.uid() and substituted for {task_uid} in every
	 * expansion, so all templates of one task object share it.
	 */
	String taskUid = Variables.uid();

	/**
	 * Builds the bridge by loading the class named by Common.taskBridgeClass() through the common
	 * class loader and calling its no-argument constructor. Any failure is swallowed and leaves
	 * task_bridge null, which turns off every bridge feature (encrypted prefs, alerts, previews,
	 * session and server variables, shares, activity events) rather than failing the task.
	 */
	public Task() {
		try {
			Constructor cons = Common.common_classLoader.loadClass(Common.taskBridgeClass()).getConstructor(null);
			task_bridge = cons.newInstance(null);
		} catch (Exception e) {
		}
	}
	public Task(Properties prefs, Vector items, Properties info, Vector threads) {
		// Field initializers have run before this body, so d is still null here and takes the
		// construction time. go() later replaces it with the run's date, which date variables are
		// rendered from.
		if (d == null)
			d = new Date();
		// prefs must be assigned before anything below can call msg, because msg reads prefs for
		// the task name and the log flags.
		this.prefs = prefs;
		this.items = items;
		this.info = info;
		this.threads = threads;
		try {
			Constructor cons = Common.common_classLoader.loadClass(Common.taskBridgeClass()).getConstructor(null);
			task_bridge = cons.newInstance(null);
		} catch (Exception e) {
		}
		// Encrypted prefs go to the bridge's encryptDecryptTaskRemoteLocations with encrypt=false,
		// which asks for decryption, and the returned Properties replace this.prefs. Without a
		// bridge, or with a null response, the original prefs stay. A reflective or bridge failure
		// is logged, and the prefs also stay as they were.
		if (prefs.getProperty("encrypted", "false").equals("true")) {
			try {
				Properties p = new Properties();
				p.put("prefs", prefs);
				p.put("encrypt", "false");
				if (task_bridge != null) {
					Properties response = (Properties) task_bridge.getClass().getDeclaredMethod("encryptDecryptTaskRemoteLocations", Properties.class).invoke(task_bridge, p);
					if (response != null)
						this.prefs = response;
				}
			} catch (Exception e) {
				msg(e);
			}
		}
	}
	/**
	 * When true, msg also writes to the server log and logMsg sends its lines through msg. When
	 * false, msg writes only the job log and logMsg writes straight to the server log.
	 */
	public boolean debug = true;
	public Properties prefs = null;
	public Properties info = null;
	/**
	 * Fallback item for logMsg when it is given null. If this is also null, an empty item is used.
	 */
	public Properties lastItem = null;
	public Exception error = null;
	/**
	 * Job tracker: it supplies log_file, settings, status, id and the key/value pairs offered as
	 * template variables. expandInert reads it without a null test, so it must be set before any
	 * template is expanded.
	 */
	public Properties tracker = null;
	public Vector items = null;
	/**
	 * The task's outputs, in order. Inside a progress-tracked item, outputs wait in the per-thread
	 * collector until endItem moves them here. Its size is the newCount field of the progress
	 * string.
	 */
	public Vector newItems = new Vector();
	Vector threads = null;
	public Properties task_thread_status = new Properties();
	Vector tasks_2 = null;
	/**
	 * The parent Start; expandInert and the activity events read the schedule name and note from
	 * its settings.
	 */
	public Start parentObj = null;
	public boolean waitingForExit = false;
	public boolean end_here = false;
	/**
	 * The flow path this task runs in. expandInert uses its items for {items_count} and its loop
	 * variables for {loop_...} marks.
	 */
	public FlowPath path = null;
	public Vector next_connections = null;
	//Progress: "pass:low:newCount:ranges".
	public String resume = null; //The saved position this run continues from (null = a fresh run)
	boolean progress_on = false; //False until startProgress is called
	int prog_pass = 0, prog_low = 0; //Mirror of the progress string's pass and complete-below fields
	BitSet prog_done = new BitSet(); //Item indices finished at/above prog_low this pass
	int resume_pass = 0, resume_low = 0; BitSet resume_done = null; //The continued-from position, parsed once
	//Per thread: what the item in progress outputs, until endItem
	static final ThreadLocal out_collect = new ThreadLocal();

	public boolean resumable() {
		return false; //Opt-in: subclasses override this
	}
	//Mid-run: this task can park on its next item boundary, only while no item is collecting output.
	public boolean parkable() {
		// All three must hold: tracking is on, a lock object exists, and the calling thread has no
		// item open between beginItem and endItem. The collector is per thread, so the answer
		// covers only the caller's own thread.
		return progress_on && activity != null && out_collect.get() == null;
	}

	/**
	 * Volatile so that atItemBoundary, which reads it outside the lock, sees the latest write from
	 * another thread.
	 */
	public volatile boolean parked = false;
	//Set once the task is leaving; set and checked under the same lock (activity) as beginItem.
	boolean leaving = false;
	int items_open = 0; //Items begun but not yet ended, on this object. Held under 'activity', like 'leaving'.

	//True when parked and no item is open.
	public boolean atItemBoundary() {
		// items_open is read under the same lock that beginItem and endItem use to change it, so
		// the answer agrees with their counts at that moment. When the task is not parked, or
		// there is no lock object, the answer is false.
		if (parked && activity != null) {
			boolean z;
			synchronized (activity) {
				z = items_open == 0;
			}
			return z;
		}
		return false;
	}

	//No further item may begin.
	public void stopItems() {
		// Once leaving is set, every later beginItem throws IllegalStateException, while items
		// already open still finish through endItem. Without a lock object there is nothing to
		// stop, and the call does nothing.
		if (activity == null)
			return;
		synchronized (activity) {
			leaving = true;
		}
	}

	//Turns progress tracking on and reads the saved position, if any.
	protected void startProgress() {
		// Must run before the first finishedBefore, beginItem or endItem. While progress_on is
		// false those calls do nothing or answer false. With no saved position, only the flag is
		// set.
		progress_on = true;
		if (resume == null)
			return;
		try {
			// The limit of -1 keeps trailing empty fields, so 2:4:0: splits into four fields with
			// an empty range list. Fewer than two fields throw and land in the catch below.
			String[] p = resume.split(":", -1); //pass : low : newCount : ranges
			resume_pass = Integer.parseInt(p[0]);
			resume_low = Integer.parseInt(p[1]);
			resume_done = new BitSet();
			// Ranges are separated by commas, and each is a single index or an inclusive from-to
			// pair. BitSet.set(from, to) leaves out to, hence the +1. Example: 5-7,9 sets bits 5,
			// 6, 7 and 9. A saved value with only three fields has no range list.
			if (p.length > 3 && !p[3].equals("")) {
				String[] r = p[3].split(",");
				for (int x = 0; x < r.length; x++) {
					int dash = r[x].indexOf('-');
					if (dash > 0)
						resume_done.set(Integer.parseInt(r[x].substring(0, dash)), Integer.parseInt(r[x].substring(dash + 1)) + 1);
					else
						resume_done.set(Integer.parseInt(r[x]));
				}
			}
			// The live position starts from the saved one. It works on a copy, so later endItem
			// calls do not change resume_done, which finishedBefore keeps reading.
			prog_pass = resume_pass;
			prog_low = resume_low;
			prog_done = (BitSet) resume_done.clone();
			msg("Continuing after a restart: pass " + resume_pass + ", from item " + resume_low + ", with " + newItems.size() + " item(s) already done.");
		} catch (Exception e) {
			// Any parse failure drops the saved position. With resume null, finishedBefore answers
			// false for every item, so the run redoes all of them.
			msg("The saved progress could not be read (" + resume + "); starting from the first item: " + e);
			resume = null;
		}
	}
	//Did an earlier run of this task already report this item? (pass,index) is its position.
	protected boolean finishedBefore(int pass, int index) {
		if (!progress_on || resume == null)
			return false;
		if (pass < resume_pass)
			return true; //A pass the run had finished before the cut
		if (pass > resume_pass)
			return false; //A later pass
		return index < resume_low || (resume_done != null && resume_done.get(index));
	}
	//One item is starting. Throws if the task is already leaving.
	protected void beginItem() {
		if (!progress_on)
			return;
		synchronized (activity) {
			if (leaving)
				throw new IllegalStateException("Task moved!");
			items_open++; //Counted only once the start is real
		}
		out_collect.set(new Vector()); //Collects what this item outputs until endItem
	}
	//An output of the item in progress is held until endItem; outside an item it is added directly.
	protected void addOut(Object item) {
		// Duplicates are not filtered here; a caller that must avoid them tests with inOut first.
		Vector c = (Vector) out_collect.get();
		if (c != null)
			c.addElement(item);
		else
			newItems.addElement(item);
	}
	//(pass,index) is complete: its outputs move to newItems and the progress string is updated, under the 'activity' lock.
	protected void endItem(int pass, int index) {
		// The collector is taken and cleared before the lock, so any addOut call after this point
		// goes straight to newItems. items_open is lowered only when a collector existed, so an
		// endItem without a matching beginItem does not lower the count of begun items.
		if (!progress_on)
			return;
		Vector c = (Vector) out_collect.get();
		out_collect.remove();
		synchronized (activity) {
			if (c != null && items_open > 0)
				items_open--;
			for (int x = 0; c != null && x < c.size(); x++)
				newItems.addElement(c.elementAt(x));
			// A new pass restarts the position at low mark 0 with no finished indices, so indices
			// from the previous pass are not carried over.
			if (pass != prog_pass) {
				prog_pass = pass;
				prog_low = 0;
				prog_done.clear();
			}
			prog_done.set(index);
			// Moves the low mark over the unbroken run of finished indices and clears each one, so
			// prog_done only holds indices above the mark. Example: low 4 with 5 and 6 set. Ending
			// 4 sets it, then 4, 5 and 6 are cleared and low becomes 7, with an empty range list.
			while (prog_done.get(prog_low)) {
				prog_done.clear(prog_low);
				prog_low++;
			}
			//Spell the finished indices above prog_low as compact ranges.
			StringBuffer ranges = new StringBuffer();
			int end;
			// Each run of set bits becomes one entry. x is its first index, end is the last index
			// before the next clear bit, and the search resumes after end. Example: bits 3, 5, 6
			// and 9 give 3,5-6,9.
			for (int x = prog_done.nextSetBit(prog_low); x >= 0; x = prog_done.nextSetBit(end + 1)) {
				end = prog_done.nextClearBit(x) - 1;
				if (ranges.length() > 0)
					ranges.append(',');
				ranges.append(x);
				if (end > x)
					ranges.append('-').append(end);
			}
			// Written in the same pass:low:newCount:ranges layout that startProgress parses, so a
			// saved value can be handed back as resume.
			activity.put("progress", prog_pass + ":" + prog_low + ":" + newItems.size() + ":" + ranges);
		}
	}
	//Was this item already output, by the item in progress or earlier?
	protected boolean inOut(Object item) {
		// Checks the current item's own outputs first, then everything already moved to newItems.
		// On a spooled newItems only the recent tail is searched, so an older match is not found.
		Vector c = (Vector) out_collect.get();
		if (c != null && c.indexOf(item) >= 0)
			return true; //Already output by the item in progress
		return inList(newItems, item);
	}

	//Records (pass,index) as done with no output.
	protected void skipItem(int pass, int index) {
		if (!progress_on)
			return;
		beginItem();
		endItem(pass, index);
	}

	//A spooled list is searched only in its recent tail; anything else is tested whole.
	protected boolean inList(Vector list, Object item) {
		// Spooled lists are scanned only over their latest 1000 entries, through containsRecent.
		// Plain Vectors use indexOf, which compares with equals.
		if (list instanceof ItemList && ((ItemList) list).onDisk())
			return ((ItemList) list).containsRecent(item, 1000);
		return list.indexOf(item) >= 0;
	}

	//A spooled list when the job has an item space, otherwise a plain Vector.
	public Vector newList() {
		// The item space is looked up from a tracker property. With no tracker, or no space found,
		// a plain Vector is returned.
		ItemSpace s = tracker == null ? null : ItemSpace.get(tracker.getProperty(""));
		return s == null ? new Vector() : ItemList.of(s);
	}

	public Vector getNewItems() {
		return newItems;
	}

	/**
	 * Empty here; subclasses override it. go() calls it, so the bindings and the step report apply
	 * to whatever it does.
	 */
	public void run() {
	}

	public void setTasks(Vector tasks) {
		tasks_2 = tasks;
	}

	public void setStart(Start parentObj) {
		this.parentObj = parentObj;
	}
	Date d = null;
	/**
	 * The pattern comes from a system property, falls back to the default shown, and uses a US
	 * locale. It stamps every log line of this task.
	 */
	SimpleDateFormat logDateFormat = new SimpleDateFormat(System.getProperty("crushmft.log_date_format", "MM/dd/yyyy hh:mm:ss aa"), Locale.US);

	//Runs the task bound to its run authority's actor and the job's run context, then reports the step.
	public Task go(Date d) {
		this.d = d;
		RunAuthority authority = RunAuthority.of(info);
		Actor run_actor = authority != null ? authority.actor() : limitedActor(info);
		Actor prior = run_actor == null ? null : Current.bind(run_actor);
		String run_prior = RunContext.bind(tracker == null ? null : tracker.getProperty("id"));
		// Start time for the step report. The error slot stays null unless run() throws.
		long _act_start = System.currentTimeMillis(); Throwable _act_err = null;
		try {
			run();
		} catch (RuntimeException | Error e) {
			// The error is kept for activityStep and then rethrown, so the caller still sees it.
			// Only unchecked exceptions and errors can leave run().
			_act_err = e; throw e;
		} finally {
			RunContext.restore(run_prior);
			if (run_actor != null)
				Current.restore(prior);
			activityStep(_act_start, _act_err);
		}
		return null;
	}

	public void drainLog() {
		// Plain form: detail lines are discarded, not shown.
		drainLog(false);
	}

	public void drainLog(boolean details) {
		// Lines are taken from the head, so they print in arrival order. A skipped detail line is
		// still removed, so it is lost.
		synchronized (clientLogIn) {
			while (clientLogIn.size() > 0) {
				String log = clientLogIn.remove(0).toString();
				boolean isDetailLog = log.startsWith("~");
				if (!details && isDetailLog)
					continue;
				msg("" + (isDetailLog ? log.substring(1) : log));
			}
		}
		synchronized (clientLogOut) {
			while (clientLogOut.size() > 0) {
				String log = clientLogOut.remove(0).toString();
				boolean isDetailLog = log.startsWith("~");
				if (!details && isDetailLog)
					continue;
				msg("OUT:" + (isDetailLog ? log.substring(1) : log));
			}
		}
	}

	public void msg(String s) {
		// With log_summary_only set to true in prefs the job log file is skipped, but the server
		// log still gets the line when debug is on.
		msg(s, prefs.getProperty("log_summary_only", "false").equals("true"));
	}

	public void msg(String s, boolean log_summary_only) {
		// Every line is prefixed with the task's class name and its name from prefs, for example
		// tasks.Task.Copy1:done.
		String msg = getClass().getName() + "." + prefs.getProperty("name", "") + ":" + s;
		// The job log needs a tracker, log_enabled not switched off in prefs, and no summary-only
		// request. write_log_file then also checks the job's settings.
		if (tracker != null && prefs.getProperty("log_enabled", "true").equalsIgnoreCase("true") && !log_summary_only) {
			write_log_file(logDateFormat.format(new Date()) + ":" + msg);
		}
		// Builds a short log file tag for the server log line. Example: log_file /jobs/x/run.log
		// gives |/jobs/x/run.log, and then only the part from the last slash, /run.log. Without a
		// log_file property the tag is |null.
		String filename_info = "";
		try {
			if (tracker != null)
				filename_info = "|" + tracker.getProperty("log_file");
			if (filename_info != null && filename_info.indexOf("/") >= 0)
				filename_info = filename_info.substring(filename_info.lastIndexOf("/"));
			if (debug)
				Common.log("SERVER", 0, logDateFormat.format(new Date()) + filename_info + "|" + msg);
		} catch (Exception e) {
			Common.log("SERVER", 0, e);
		}
	}

	public void msg(Exception e) {
		// Passes false so trace lines always reach the job log, even when prefs ask for summary
		// only. The thread name comes first, then the exception text, then one line per stack
		// frame in the form class.method:line.
		msg(Thread.currentThread().getName(), false);
		msg(e.toString(), false);
		StackTraceElement[] ste = e.getStackTrace();
		for (int x = 0; x < ste.length; x++) {
			msg(ste[x].getClassName() + "." + ste[x].getMethodName() + ":" + ste[x].getLineNumber(), false);
		}
	}

	/**
	 * Same output as the Exception form, for any Throwable.
	 */
	public void msg(Throwable e) {
		msg(Thread.currentThread().getName(), false);
		msg(e.toString(), false);
		StackTraceElement[] ste = e.getStackTrace();
		for (int x = 0; x < ste.length; x++) {
			msg(ste[x].getClassName() + "." + ste[x].getMethodName() + ":" + ste[x].getLineNumber(), false);
		}
	}

	public void write_log_file(String msg) {
		// Writes only when the tracker has settings whose log_enabled is true, compared without
		// case. The current actor is unbound for the write and restored in finally, so the write
		// is not made under the task's actor. Each line is encoded as UTF-8 with CRLF appended.
		if (tracker == null || !tracker.containsKey("settings") || !((Properties) tracker.get("settings")).getProperty("log_enabled", "true").equalsIgnoreCase("true"))
			return;
		Actor rbac_prior = Current.bind(null); try {
			JobLog.write(tracker.getProperty("log_file"),
					System.getProperty("crushmft.server.root", ""), (msg + "\r\n").getBytes("UTF8"));
		} catch (IOException e) {
			// On a write error, both the error and the line that was not written go to the server
			// log.
			Common.log("SERVER", 0, e);
			Common.log("SERVER", 0, msg);
		} finally { Current.restore(rbac_prior); }
	}

	/**
	 * o must be null, a Properties item, or a Vector of them. A Vector logs one line per element,
	 * and anything else is cast to Properties.
	 */
	public void log(boolean ok, String s, Object o) {
		if (o != null && o instanceof Vector) {
			Vector itemsFound = (Vector) o;
			for (int x = 0; x < itemsFound.size(); x++) {
				logMsg(ok, s, (Properties) itemsFound.elementAt(x));
			}
		} else
			logMsg(ok, s, (Properties) o);
	}

	public void logMsg(boolean ok, String s, Properties item) {
		// Item fallback order: the given item, then lastItem, then an empty item, so variable
		// expansion always has an item to read.
		if (item == null)
			item = lastItem;
		if (item == null)
			item = new Properties();
		// Success lines are written only when success_log is true and failure lines only when
		// failure_log is true. With both off nothing is logged.
		if (ok && prefs.getProperty("success_log", "false").equals("true")) {
			FileOutputStream out = null;
			try {
				String line = prefs.getProperty("success_log_line");
				// A template without a variable mark gets {path} appended, so each line names its
				// item. {msg} is filled before the variable pass, so that pass also sees the
				// message text.
				if (line.indexOf("{") < 0) {
					line += " {path}";
				}
				line = Common.replace_str(line, "{msg}", s);
				line = replace_vars_line(line, item, info);
				if (debug)
					msg(line);
				else
					Common.log("SERVER", 0, line);
			} catch (Exception e) {
				msg(e);
			} finally {
				try {
					if (out != null)
						out.close();
				} catch (IOException e1) {
				}
			}
		} else if (!ok && prefs.getProperty("failure_log", "false").equals("true")) {
			FileOutputStream out = null;
			try {
				// Failure lines also go to the bridge's runPluginMessageAlert as pluginMessage_
				// plus the line. If that alert fails, the failure is logged and the line is still
				// written.
				String line = Common.replace_str(prefs.getProperty("failure_log_line"), "{msg}", s);
				line = replace_vars_line(line, item, info);
				try {
					if (task_bridge != null)
						task_bridge.getClass().getDeclaredMethod("runPluginMessageAlert", String.class, Properties.class).invoke(task_bridge, "pluginMessage_" + line, null);
				} catch (Exception e) {
					msg(e);
				}
				if (debug)
					msg(line);
				else
					Common.log("SERVER", 0, line);
			} catch (Exception e) {
				msg(e);
			} finally {
				try {
					if (out != null)
						out.close();
				} catch (IOException e1) {
				}
			}
		}
	}
	//Per-thread raw template and nesting depth, so only the outermost render
	//pins inert mode and checks the finished result.
	private static final ThreadLocal raw_template = new ThreadLocal();
	/**
	 * The depth counts nested renders on this thread, for example a bridge call that renders again
	 * from inside expandInert.
	 */
	private static final ThreadLocal raw_template_depth = new ThreadLocal();
	/**
	 * Only the call that finds depth 0 stores the raw line, pins inert mode and gets true back.
	 * Nested calls return false and leave the outer raw line in place for rawHas to read. Every
	 * call must be paired with endRawTemplate in a finally block, or the depth stays raised on
	 * this thread.
	 */
	protected boolean beginRawTemplate(String the_line) {
		Object cur = raw_template_depth.get();
		int depth = cur == null ? 0 : ((Integer) cur).intValue();
		raw_template_depth.set(new Integer(depth + 1));
		if (depth == 0) {
			raw_template.set(the_line);
			Common.pinInertMode();
			return true;
		}
		return false;
	}
	/**
	 * Only the depth decides here; the argument is not read. When the depth reaches zero, the raw
	 * line and the counter are cleared and inert mode is unpinned, matching the single pin made by
	 * the outermost begin. Example: begin, begin, end, end pins once and unpins at the last end.
	 */
	protected void endRawTemplate(boolean outermost) {
		Object cur = raw_template_depth.get();
		int depth = cur == null ? 0 : ((Integer) cur).intValue();
		depth--;
		if (depth <= 0) {
			raw_template_depth.remove();
			raw_template.remove();
			Common.unpinInertMode();
		} else
			raw_template_depth.set(new Integer(depth));
	}
	//Set while rendering a path, so user values collapse to a single name component.
	private static final ThreadLocal path_template = new ThreadLocal();
	/**
	 * Info key that names a limited admin group. When it holds a non-empty value,
	 * checkBuiltProfile applies its rule and limitedActor builds an actor for that group.
	 */
	public static final String LIMITED_KEY = "limited_admin_group";
	static final String VALUE_LINE_OPEN = "";
	static final String VALUE_LINE_CLOSE = "";
	/**
	 * Scans the connections vector in prefs for the first Properties entry whose type matches
	 * without case and whose trimmed connectionID is not empty, null or undefined. Entries that
	 * are not Properties are skipped. No connections vector, or no match, gives null.
	 */
	public String lineTarget(String type) {
		//The first connection of this type, as written
		Object conns = prefs.get("connections");
		if (!(conns instanceof Vector))
			return null;
		for (int x = 0; x < ((Vector) conns).size(); x++) {
			if (!(((Vector) conns).elementAt(x) instanceof Properties))
				continue;
			Properties c = (Properties) ((Vector) conns).elementAt(x);
			String to = c.getProperty("connectionID", "").trim();
			if (c.getProperty("type", "").equalsIgnoreCase(type) && !to.equals("") && !to.equals("null") && !to.equals("undefined"))
				return to;
		}
		return null;
	}
	/**
	 * Tests the raw template of the outermost render, so marks that only appear after substitution
	 * do not count. A name matches as a prefix after { or %, so rawHas(server_) is true for
	 * {server_time}. Outside any render it answers true, so the conversions it gates still run.
	 */
	protected boolean rawHas(String name) {
		Object raw = raw_template.get();
		if (raw == null)
			return true; //nothing raw known
		String s = (String) raw;
		return s.indexOf("{" + name) >= 0 || s.indexOf("%" + name) >= 0;
	}
	/**
	 * A function counts only when both its start mark and its end mark with the closing delimiter
	 * are present. Example with braces: {math_start}1+2{math_end} contains both {math_start and
	 * {math_end}.
	 */
	static boolean hasNumberFunction(String the_line, String r1, String r2) {
		String[] names = { "increment", "decrement", "add", "math" };
		for (int x = 0; x < names.length; x++)
			if (the_line.indexOf(r1 + names[x] + "_start") >= 0 && the_line.indexOf(r1 + names[x] + "_end" + r2) >= 0)
				return true;
		return false;
	}
	public String replace_vars_line(String the_line, Properties item, Properties info) {
		// Iteration 0 is the value {iteration} renders as.
		return replace_vars_line(the_line, item, info, 0);
	}
	//Like replace_vars_line, but user-supplied values are reduced to single path components.
	public String replace_vars_path(String the_line, Properties item, Properties info) {
		return replace_vars_path(the_line, item, info, 0);
	}
	/**
	 * Sets path mode for this thread, and only the call that found it unset clears it, so a nested
	 * path render does not end the outer one early. The two path variants below follow the same
	 * rule.
	 */
	public String replace_vars_path(String the_line, Properties item, Properties info, int iteration) {
		Object outer = path_template.get();
		path_template.set(java.lang.Boolean.TRUE);
		try {
			return replace_vars_line(the_line, item, info, iteration);
		} finally {
			if (outer == null)
				path_template.remove();
		}
	}
	public String replace_vars_path2(String the_line, Properties item1, Properties item2, Properties info) {
		Object outer = path_template.get();
		path_template.set(java.lang.Boolean.TRUE);
		try {
			return replace_vars_line2(the_line, item1, item2, info);
		} finally {
			if (outer == null)
				path_template.remove();
		}
	}
	public String replace_vars_path(String lines, Vector items, Properties info) throws Exception {
		Object outer = path_template.get();
		path_template.set(java.lang.Boolean.TRUE);
		try {
			return replace_vars(lines, items, info);
		} finally {
			if (outer == null)
				path_template.remove();
		}
	}
	//Inside a path render, a value collapses to a single name component.
	static String pathSafeValue(String value) {
		// Null stays null, and values outside a path render are returned unchanged. Inside a path
		// render, Common.singleNameComponent reduces the value to a single name component.
		if (value == null || path_template.get() == null)
			return value;
		return Common.singleNameComponent(value);
	}
	//Does this key hold a value submitted through the client session?
	static boolean clientSessionKey(Properties user_info, String key) {
		// A null key never counts. Otherwise a key counts when Common reports it as
		// user-submitted, or when its lowercased form starts with one of the listed prefixes, such
		// as header_.
		if (key == null)
			return false;
		String lower = key.toLowerCase();
		return Common.isUserSubmittedSessionKey(user_info, key) || lower.startsWith("header_") || lower.startsWith("");
	}
	static boolean legacyUserSessionKey(Properties user_info, String key) {
		// User-submitted keys without a META_ prefix, compared without case. These are the keys
		// that meta-only mode hides from lookup by bare name.
		return Common.isUserSubmittedSessionKey(user_info, key) && !key.toUpperCase().startsWith("META_");
	}
	//The last file's own stats, which the server measured -- not the user's values.
	static boolean serverUploadStatKey(String key) {
		// Exact, case-sensitive names. expandInert treats any other upload stat as a user value
		// and makes it path-safe.
		return key.equals("date") || key.equals("path") || key.equals("name") || key.equals("size") || key.equals("speed") || key.equals("url") || key.equals("") || key.equals("sessionID") || key.equals("TRANSFER_RID");
	}
	//The info handed to convertSessionVars: client-submitted values are dropped in
	//meta-only mode, or made path-safe inside a path render.
	static Properties sessionInfoForTemplates(Properties info) {
		// The caller's info is never changed. user_info is cloned only when the first value must
		// change, and then info is cloned shallowly with that copy put in. With nothing to change,
		// the same info object is returned. Only String values of client session keys are
		// considered; all others pass through as they are.
		if (info == null || !(info.get("user_info") instanceof Properties))
			return info;
		Properties user_info = (Properties) info.get("user_info");
		boolean meta_only = Common.userValuesMetaOnly();
		boolean path = path_template.get() != null;
		Properties safe = null;
		for (Enumeration keys = user_info.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			Object val = user_info.get(key);
			if (!(val instanceof String) || !clientSessionKey(user_info, key.toString()))
				continue;
			// In meta-only mode a legacy key is dropped. Otherwise, inside a path render, its
			// value goes through pathSafeValue. Outside both cases the value stays and no copy is
			// made.
			boolean drop = meta_only && legacyUserSessionKey(user_info, key.toString());
			if (!drop && !path)
				continue;
			if (safe == null)
				safe = (Properties) user_info.clone();
			if (drop)
				safe.remove(key);
			else
				safe.put(key, pathSafeValue((String) val));
		}
		if (safe == null)
			return info;
		Properties copy = (Properties) info.clone();
		copy.put("user_info", safe);
		return copy;
	}
	static String replaceMetaNames(String the_line, String key, String val, String r1, String r2) {
		// Common.metaVariableNames gives every name the key may be written as, and each one is
		// replaced wherever r1, the name and r2 appear together.
		String[] names = Common.metaVariableNames(key);
		for (int x = 0; x < names.length; x++)
			if (the_line.indexOf(r1 + names[x] + r2) >= 0)
				the_line = Common.replace_str(the_line, r1 + names[x] + r2, val);
		return the_line;
	}
	static String replaceBareName(String the_line, String key, String val, String r1, String r2) {
		// Names that expandInert fills by itself are skipped: the user_ forms come from the user
		// map, and session_log and iteration are filled later in the same round.
		if (key.equals("") || key.toLowerCase().startsWith("user_") || key.equals("session_log") || key.equals("iteration"))
			return the_line;
		if (the_line.indexOf(r1 + key + r2) >= 0)
			the_line = Common.replace_str(the_line, r1 + key + r2, val);
		return the_line;
	}
	//Substitutes upload metadata and client-submitted session values, by META_ name,
	//or by bare name when bare is set.
	protected String replaceUserValues(String the_line, Properties item, Properties user_info, Vector lastUploadStats, String r1, String r2, boolean bare) {
		// Returns at once when no opening delimiter is left. Bare mode is skipped entirely while
		// Common.userValuesMetaOnly() is on.
		if (the_line.indexOf(r1) < 0 || (bare && Common.userValuesMetaOnly()))
			return the_line; //bare names are only read in legacy mode
		// Source order decides which value wins: the item's own metaInfo first, then each upload's
		// metaInfo from newest to oldest. A mark is replaced by the first source that has it, so
		// later sources cannot overwrite it. Example: item project=A and newest upload project=B
		// give A.
		Vector sources = new Vector();
		if (item.get("metaInfo") instanceof Properties)
			sources.addElement(item.get("metaInfo"));
		for (int x = lastUploadStats.size() - 1; x >= 0; x--) //Newest to oldest, so a newer value wins where the keys collide
			if (lastUploadStats.elementAt(x) instanceof Properties && ((Properties) lastUploadStats.elementAt(x)).get("metaInfo") instanceof Properties)
				sources.addElement(((Properties) lastUploadStats.elementAt(x)).get("metaInfo"));
		// Both loops stop as soon as no opening delimiter is left. Values are made path-safe first
		// and then marked inert.
		for (int x = 0; x < sources.size() && the_line.indexOf(r1) >= 0; x++) {
			Properties metaInfo = (Properties) sources.elementAt(x);
			for (Enumeration keys = metaInfo.keys(); keys.hasMoreElements() && the_line.indexOf(r1) >= 0;) {
				String key = keys.nextElement().toString();
				String val = Common.inertValue(pathSafeValue("" + metaInfo.get(key)));
				the_line = bare ? replaceBareName(the_line, key, val, r1, r2) : replaceMetaNames(the_line, key, val, r1, r2);
			}
		}
		// Client-submitted session values come next. In META_ mode a META_ prefix is stripped
		// before the name forms are built, so META_dept and dept reach the same marks. Bare mode
		// skips META_ keys and uses the key as written.
		for (Enumeration keys = user_info.keys(); keys.hasMoreElements() && the_line.indexOf(r1) >= 0;) {
			String key = keys.nextElement().toString();
			//Only client-submitted string values are taken here
			if (!(user_info.get(key) instanceof String) || !Common.isUserSubmittedSessionKey(user_info, key))
				continue;
			String val = Common.inertValue(pathSafeValue(user_info.getProperty(key)));
			boolean meta_key = key.toUpperCase().startsWith("META_");
			if (!bare)
				the_line = replaceMetaNames(the_line, meta_key ? key.substring("META_".length()) : key, val, r1, r2);
			else if (!meta_key)
				the_line = replaceBareName(the_line, key, val, r1, r2);
		}
		return the_line;
	}
	/**
	 * Two passes over one line: item1 first, then item2 for the marks still left. Both run inside
	 * one raw-template scope, and inert values are restored only after the second pass, so values
	 * from item1 are still marked while item2 is applied. The profile check runs only for the
	 * outermost render.
	 */
	public String replace_vars_line2(String the_line, Properties item1, Properties item2, Properties info) {
		boolean outermost = beginRawTemplate(the_line);
		try {
			//restoreInert runs once, after both passes.
			String result = Common.restoreInert(expandInert(expandInert(the_line, item1, info, 0), item2, info, 0));
			if (outermost)
				checkBuiltProfile(the_line, result, info);
			return result;
		} finally {
			endRawTemplate(outermost);
		}
	}
	/**
	 * The standard render: expand, restore inert values, then check the result for a built profile
	 * reference when this is the outermost call.
	 */
	public String replace_vars_line(String the_line, Properties item, Properties info, int iteration) {
		boolean outermost = beginRawTemplate(the_line);
		try {
		String result = Common.restoreInert(expandInert(the_line, item, info, iteration));
		if (outermost)
			checkBuiltProfile(the_line, result, info);
		return result;
		} finally {
			endRawTemplate(outermost);
		}
	}
	/**
	 * Null info gives null. A profile rule taken from info wins; without one, a limited rule is
	 * built for the group under LIMITED_KEY. With neither, null is returned and go binds no actor.
	 */
	public static Actor limitedActor(Properties info) {
	if (info == null)
		return null;
	ProfileRule rule = ProfileRule.of(info);
	String group = info.getProperty(LIMITED_KEY, "").trim();
	if (rule == null && group.equals(""))
		return null;
	if (rule == null)
		rule = ProfileRule.limited(group, null);
	return rule.actor();
	}
	/**
	 * Only a settings authority whose run_as is legacy yields a group, its trimmed legacy_group.
	 * Every other case gives an empty string.
	 */
	public static String limitedGroupOf(Properties settings) {
		Object o = settings == null ? null : settings.get("authority");
		if (o instanceof Properties && ((Properties) o).getProperty("run_as", "").equals("legacy"))
			return ((Properties) o).getProperty("legacy_group", "").trim();
		return "";
	}
	//In a limited admin's task, a result that is a connection profile reference
	//must be exactly the reference typed in the template.
	protected void checkBuiltProfile(String template, String result, Properties info) {
		if (info == null || result == null || info.getProperty(LIMITED_KEY, "").equals(""))
			return;
		if (!startsWithProfile(result))
			return;
		String typed = typedProfile(template);//Exactly the reference typed in the prefs, and nothing after it
		if (typed != null && result.trim().startsWith(typed))
			return;
		throw new SecurityException("Access denied: a variable put a connection profile reference together in a limited admin's task (group " + info.getProperty(LIMITED_KEY, "") + ").");
	}
	//Does s, after repeated vrl and url decoding, start with a profile reference?
	public static boolean startsWithProfile(String s) {
		String t = s;
		for (int x = 0; x < 32; x++) {
			if (t.trim().startsWith("{connect_start}"))
				return true;
			String decoded = Common.url_decode(VRL.vrlDecode(t));
			if (decoded.equals(t))
				return false;
			t = decoded;
		}
		return true; //Still reducing after 32 rounds -- treat as a reference
	}
	/**
	 * Returns the template's leading reference, up to and including {connect_end}. Null when the
	 * trimmed template does not start with {connect_start}, has no {connect_end}, or holds {, } or
	 * % in the name between them, that is, a variable.
	 */
	public static String typedProfile(String template) {
		if (template == null)
			return null;
		String t = template.trim();
		int end = t.indexOf("{connect_end}");
		if (!t.startsWith("{connect_start}") || end < 0)
			return null;
		String name = t.substring("{connect_start}".length(), end);
		if (name.indexOf('{') >= 0 || name.indexOf('}') >= 0 || name.indexOf('%') >= 0)
			return null;
		return t.substring(0, end + "{connect_end}".length());
	}

	//The scope ("dynamic" or "static") of the last expansion on this thread.
	private static final ThreadLocal last_scope = new ThreadLocal();
	/**
	 * Per thread. It is dynamic when no expansion has run on this thread yet.
	 */
	public static String lastScope() {
		Object o = last_scope.get();
		return o == null ? "dynamic" : o.toString();
	}
	/**
	 * Stored both on the thread and, when info is given, in info's last_scope, so callers can read
	 * it either way.
	 */
	static void setLastScope(Properties info, String scope) {
		last_scope.set(scope);
		if (info != null)
			info.put("last_scope", scope);
	}
	//Compares left and right by a named condition; null for an unknown condition or unparsable numbers.
	public static Boolean evalCondition(String left, String cond, String right, boolean case_sensitive) throws Exception {
		// Null sides become empty strings and a null condition means equals; the condition is
		// trimmed and lowercased first. The pattern conditions pass right as the pattern and left
		// as the text to Common.do_search.
		if (left == null)
			left = "";
		if (right == null)
			right = "";
		cond = (cond == null ? "equals" : cond.trim().toLowerCase());
		if (cond.equals("equals"))
			return left.equals(right);
		if (cond.equals("contains"))
			return (left.indexOf(right) >= 0);
		if (cond.equals("matches pattern"))
			return Common.do_search(right, left, false, 0, case_sensitive);
		if (cond.equals("doesn't equal") || cond.equals("!equal"))
			return !left.equals(right);
		if (cond.equals("doesn't contain") || cond.equals("!contain"))
			return (left.indexOf(right) < 0);
		if (cond.equals("doesn't match pattern") || cond.equals("!match pattern"))
			return !Common.do_search(right, left, false, 0, case_sensitive);
		// Numbers compare as longs first, so 10 is greater than 9, unlike a text compare. If
		// either side is not a long, both are read as floats, so 1.5 beats 1.25. If that also
		// fails, the result is null rather than false.
		if (cond.equals("greater than") || cond.equals("less than") || cond.equals("greater than or equal") || cond.equals("less than or equal")) {
			int c = 0;
			try {
				long l1 = Long.parseLong(left.trim());
				long l2 = Long.parseLong(right.trim());
				c = (l1 < l2 ? -1 : (l1 > l2 ? 1 : 0));
			} catch (Exception e) {
				try {
					float f1 = Float.parseFloat(left.trim());
					float f2 = Float.parseFloat(right.trim());
					c = java.lang.Float.compare(f1, f2);
				} catch (Exception ee) {
					return null;
				}
			}
			if (cond.equals("greater than"))
				return (c > 0);
			if (cond.equals("less than"))
				return (c < 0);
			if (cond.equals("greater than or equal"))
				return (c >= 0);
			return (c <= 0);
		}
		// Both sides are parsed with parseConditionDate and compared by their epoch milliseconds.
		if (cond.equals("greater than datetime") || cond.equals("less than datetime")) {
			Date d1 = parseConditionDate(left);
			Date d2 = parseConditionDate(right);
			if (cond.equals("greater than datetime"))
				return (d1.getTime() > d2.getTime());
			return (d1.getTime() < d2.getTime());
		}
		return null; //An unrecognized condition
	}
	/**
	 * The first format that parses wins. The full stamp comes before the date-only form because
	 * SimpleDateFormat.parse stops at the end of its pattern and ignores trailing text, so the
	 * shorter form would accept a full stamp and drop its time. The result is null when no format
	 * parses.
	 */
	static Date parseConditionDate(String s) {
		String[] formats = { "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy", "" };
		for (int x = 0; x < formats.length; x++)
			try {
				return new SimpleDateFormat(formats[x]).parse(s);
			} catch (Exception e) {
			}
		return null;
	}
	//{loop_name} marks, from the path's loop variables; unknown ones are left in place.
	String replaceLoopVars(String the_line, String r1, String r2) {
		for (int start = 0; (start = the_line.indexOf(r1 + "loop_", start)) >= 0;) {
			int end = the_line.indexOf(r2, start + r1.length());
			if (end < 0)
				break;
			String name = the_line.substring(start + r1.length(), end);
			String val = path.loopVar(name);
			if (val == null) {
				start = end;
				continue;
			}
			the_line = Common.replace_str(the_line, r1 + name + r2, Common.inertValue(val));
		}
		return the_line;
	}
	//Expands {var} and then %var% variables in the_line; substituted values stay marked inert until restoreInert.
	protected String expandInert(String the_line, Properties item, Properties info, int iteration) {
		// A line counts as static only when one tracker, info, user info, user, global or
		// persistent value makes the first change to the whole line and leaves no opening
		// delimiter behind. Example: {archive_dir} alone, filled from the tracker, is static.
		// {archive_dir}/{name} stays dynamic, because {name} was already filled from the item.
		String original_the_line = the_line; //Used to tell whether a line resolved entirely from static values
		// Reset on every call, so the scope reported is always that of the latest expansion.
		setLastScope(info, "dynamic");
		if (the_line.equals("*"))
			return the_line;
		String r1 = "{";
		String r2 = "}";
		if (the_line.indexOf("%") < 0 && the_line.indexOf(r1) < 0)
			return the_line;
		for (int x = 0; x < 2; x++) {
			if (info == null)
				info = new Properties();
			Properties user_info = null;
			Properties user = null;
			try {
				user_info = (Properties) info.get("user_info");
			} catch (Exception e) {
			}
			// A missing user_info is replaced by one marked with site (SERVER_VIEW) and stored in
			// info, so later calls with the same info reuse it.
			if (user_info == null) {
				user_info = new Properties();
				user_info.put("site", "(SERVER_VIEW)");
				info.put("user_info", user_info);
			}
			try {
				user = (Properties) info.get("user");
			} catch (Exception e) {
			}
			if (user == null) {
				user = new Properties();
				info.put("user", user);
			}
			Vector lastUploadStats = (Vector) user_info.get("lastUploadStats");
			if (lastUploadStats == null) {
				lastUploadStats = new Vector();
				user_info.put("lastUploadStats", lastUploadStats);
			}

			// Filled only for a non-empty user name, so an unknown name leaves {user_name} for
			// later sources.
			if (user_info.containsKey("user_name") && !user_info.getProperty("user_name", "").equals("")) {
				the_line = Common.replace_str(the_line, r1 + "user_name" + r2, Common.inertValue(user_info.getProperty("user_name", "")));
			}

			// Names containing @ offer their parts by position. Example: ops@site@eu gives
			// user_name_at0 ops, at1 site and at2 eu.
			if (user_info.getProperty("user_name", "").indexOf("@") >= 0) {
				if (the_line.indexOf("user_name_at0") >= 0)
					the_line = Common.replace_str(the_line, r1 + "user_name_at0" + r2, Common.inertValue(user_info.getProperty("user_name", "").split("@")[0]));
				if (the_line.indexOf("user_name_at1") >= 0)
					the_line = Common.replace_str(the_line, r1 + "user_name_at1" + r2, Common.inertValue(user_info.getProperty("user_name", "").split("@")[1]));
				if (the_line.indexOf("user_name_at2") >= 0)
					the_line = Common.replace_str(the_line, r1 + "user_name_at2" + r2, Common.inertValue(user_info.getProperty("user_name", "").split("@")[2]));
				if (the_line.indexOf("user_name_at3") >= 0)
					the_line = Common.replace_str(the_line, r1 + "user_name_at3" + r2, Common.inertValue(user_info.getProperty("user_name", "").split("@")[3]));
				if (the_line.indexOf("user_name_at4") >= 0)
					the_line = Common.replace_str(the_line, r1 + "user_name_at4" + r2, Common.inertValue(user_info.getProperty("user_name", "").split("@")[4]));
			}

			//also replace "_2" values for item that has it...
			String addon = "";
			// The first pass uses the plain keys and the second the _2 keys, for a second url in
			// the same item. Each pass runs only when the item has that url.
			for (int addOnLoop = 0; addOnLoop < 2; addOnLoop++) {
				if (addOnLoop > 0)
					addon = "_2";
				if (item.containsKey("url" + addon)) {
					String path = "";
					String real_parent_path = "";
					// Real paths are worked out only for file urls; other protocols leave both
					// empty.
					if (new VRL(item.getProperty("url" + addon, "")).getProtocol().toUpperCase().equals("FILE")) {
						try {
							path = new VRL(item.getProperty("url" + addon, "")).getPath();
							real_parent_path = Common.all_but_last(path);
						} catch (Exception exx) {
						}
						if (Common.machine_is_windows()) {
							path = Common.url_decode(item.getProperty("url" + addon, ""));
							if (path.toUpperCase().startsWith("FILE:"))
								path = path.substring(path.indexOf(":/") + 2);
							if (path.indexOf(":") < 0 && !path.startsWith("///")) {
								path = "//" + path;
							}
							try {
								path = new File_U(path).getCanonicalPath() + (new File_U(path).isDirectory() ? "\\" : "");
								real_parent_path = new File_U(Common.all_but_last(path)).getCanonicalPath() + "\\";
							} catch (Exception exx) {
							}
						}
					}

					try {
						// The current directory, canonical, with forward slashes and a trailing
						// slash. The test looks for working_dir anywhere in the line, while the
						// mark replaced carries the pass's suffix.
						if (the_line.indexOf("working_dir") >= 0)
							the_line = Common.replace_str(the_line, r1 + "working_dir" + addon + r2, Common.inertValue((new File_U("./").getCanonicalPath().replace('\\', '/') + "/")));
					} catch (IOException e) {
					}
					the_line = Common.replace_str(the_line, r1 + "real_path" + addon + r2, Common.inertValue(path));
					the_line = Common.replace_str(the_line, r1 + "real_parent_path" + addon + r2, Common.inertValue(real_parent_path));

					// File stats are read from the item's the_file_* keys and use the plain names
					// on both passes, so the first pass that runs fills them.
					the_line = Common.replace_str(the_line, r1 + "size" + r2, Common.inertValue(item.getProperty("the_file_size", "")));
					if (the_line.indexOf("size_formatted") >= 0)
						the_line = Common.replace_str(the_line, r1 + "size_formatted" + r2, Common.inertValue(Common.format_bytes2(item.getProperty("the_file_size", ""))));
					the_line = Common.replace_str(the_line, r1 + "command" + r2, Common.inertValue(item.getProperty("the_command", "")));
					the_line = Common.replace_str(the_line, r1 + "speed" + r2, Common.inertValue(item.getProperty("the_file_speed", "")));
					the_line = Common.replace_str(the_line, r1 + "status" + r2, Common.inertValue(item.getProperty("the_file_status", "")));
					the_line = Common.replace_str(the_line, r1 + "error" + r2, Common.inertValue(item.getProperty("the_file_error", "")));
					the_line = Common.replace_str(the_line, r1 + "start" + r2, Common.inertValue(item.getProperty("the_file_start", "")));
					the_line = Common.replace_str(the_line, r1 + "end" + r2, Common.inertValue(item.getProperty("the_file_end", "")));
					the_line = Common.replace_str(the_line, r1 + "resume_loc" + r2, Common.inertValue(item.getProperty("the_file_resume_loc", "")));
					the_line = Common.replace_str(the_line, r1 + "" + r2, Common.inertValue(item.getProperty("the_file_md5", "")));
					the_line = Common.replace_str(the_line, r1 + "type" + r2, Common.inertValue(item.getProperty("the_file_type", item.getProperty("type", ""))));

					// With use_safe_url the url is the VRL's safe form, which hides credentials.
					// Otherwise the raw url is used.
					the_line = Common.replace_str(the_line, r1 + "url" + addon + r2, Common.inertValue(use_safe_url ? new VRL(item.getProperty("url" + addon, "")).safe() : item.getProperty("url" + addon, "")));
					if (info != null) {
						the_line = Common.replace_str(the_line, r1 + "selected_users" + addon + r2, Common.inertValue(info.getProperty("selected_users" + addon, "")));
					}
					if (the_line.indexOf("protocol") >= 0)
						the_line = Common.replace_str(the_line, r1 + "protocol" + addon + r2, Common.inertValue(new VRL(item.getProperty("url" + addon, "")).getProtocol()));

					// count items
					Vector v = (this.path != null && this.path.items != null) ? this.path.items : (Vector) info.get("items");
					int real_count = 0;
					if (v != null) {
						real_count = v.size();
						if (v.size() < 10) {
							// recount excluding the dummy items
							real_count = 0;
							for (int xx = 0; xx < v.size(); xx++) {
								Properties p = (Properties) v.elementAt(xx);
								if (!p.getProperty("url").startsWith("virtual://nothing"))
									real_count++;
							}
						}
					}

					the_line = Common.replace_str(the_line, r1 + "items_count" + addon + r2, "" + real_count);
					the_line = Common.replace_str(the_line, r1 + "item_count" + addon + r2, "" + real_count);

					// Host name from a live lookup here. A {hostname} still left later takes the
					// class-wide hostname field.
					try {
						if (the_line.indexOf(r1 + "hostname") >= 0)
							the_line = Common.replace_str(the_line, r1 + "hostname" + addon + r2, Common.inertValue(InetAddress.getLocalHost().getHostName()));
					} catch (Exception e) {
						Common.log("SERVER", 2, e);
					}

					// Schedule name and note come from the parent's settings, each under two
					// spellings. A failure is logged and the marks stay.
					try {
						if (parentObj != null && parentObj.getSettings() != null) {
							the_line = Common.replace_str(the_line, r1 + "scheduleName" + addon + r2, Common.inertValue(parentObj.getSettings().getProperty("scheduleName", "")));
							the_line = Common.replace_str(the_line, r1 + "schedule_name" + addon + r2, Common.inertValue(parentObj.getSettings().getProperty("scheduleName", "")));
							the_line = Common.replace_str(the_line, r1 + "scheduleNote" + addon + r2, Common.inertValue(parentObj.getSettings().getProperty("scheduleNote", "")));
							the_line = Common.replace_str(the_line, r1 + "schedule_note" + addon + r2, Common.inertValue(parentObj.getSettings().getProperty("scheduleNote", "")));
						}
					} catch (Exception e) {
						Common.log("SERVER", 2, e);
					}

					// Only looked up when the line mentions preview_. The bridge's convertPreview
					// returns an index; preview_index gets Common.all_but_last of it, and
					// preview_index_parent gets it whole.
					if (the_line.indexOf("preview_") >= 0) {
						String index = "";
						try {
							if (task_bridge != null)
								index = "" + task_bridge.getClass().getDeclaredMethod("convertPreview", Properties.class).invoke(task_bridge, item);
						} catch (Exception e) {
							msg(e);
						}
						the_line = Common.replace_str(the_line, r1 + "preview_index" + addon + r2, Common.inertValue(Common.all_but_last(index)));
						the_line = Common.replace_str(the_line, r1 + "preview_index_parent" + addon + r2, Common.inertValue(index));
					}

					the_line = Common.replace_str(the_line, r1 + "parent_url" + addon + r2, Common.inertValue(use_safe_url ? new VRL(Common.all_but_last(item.getProperty("url" + addon, ""))).safe() : Common.all_but_last(item.getProperty("url" + addon, ""))));
					// alert vars
					Exception lastErr = (Exception) info.get("last_error");
					// task_error is the message of last_error. When that is empty, it takes the
					// first entry of errors with its line break, and task_errors gets all the
					// messages joined by CRLF and trimmed. Example: with no last_error and errors
					// disk full and timeout, task_error is disk full plus CRLF and task_errors is
					// disk full, CRLF, timeout.
					String errorMsg = lastErr == null ? "" : "" + lastErr.getMessage();
					the_line = Common.replace_str(the_line, r1 + "task_error" + r2, Common.inertValue(errorMsg));
					Vector errors = (Vector) info.get("errors");
					if (errors != null) {
						String errorMsgs = "";
						for (int xx = 0; xx < errors.size(); xx++) {
							Exception e = (Exception) errors.elementAt(xx);
							if (e != null)
								errorMsgs += e.getMessage() + "\r\n";
							if (errorMsg.equals("") && xx == 0)
								the_line = Common.replace_str(the_line, r1 + "task_error" + r2, Common.inertValue(errorMsgs));
						}
						the_line = Common.replace_str(the_line, r1 + "task_errors" + r2, Common.inertValue(errorMsgs.trim()));
					}
					// Names of failed tasks are joined with commas, keeping the trailing comma,
					// and the last name alone fills task_error_name. Example: A and B give A,B,
					// and B.
					errors = (Vector) info.get("error_tasks");
					if (errors != null) {
						String errorMsgs = "";
						String last_error = "";
						for (int xx = 0; xx < errors.size(); xx++) {
							Properties tempPrefs = (Properties) errors.elementAt(xx);
							errorMsgs += (tempPrefs.getProperty("name") + ",");
							last_error = (tempPrefs.getProperty("name"));
						}
						the_line = Common.replace_str(the_line, r1 + "task_error_names" + r2, Common.inertValue(errorMsgs.trim()));
						the_line = Common.replace_str(the_line, r1 + "task_error_name" + r2, Common.inertValue(last_error.trim()));
					}

				}
			}

			// A fresh Variables object for this round, using the run's date and the task's
			// safe-url setting. The values it substitutes are marked inert.
			Variables vars = new Variables();
			vars.setDate(d);
			vars.use_safe_url = use_safe_url;
			vars.inert = true; //Values it substitutes are marked inert
			// These three marks become a raw carriage return, line feed and tab, not inert values.
			the_line = Common.replace_str(the_line, r1 + "" + r2, "\r");
			the_line = Common.replace_str(the_line, r1 + "" + r2, "\n");
			the_line = Common.replace_str(the_line, r1 + "" + r2, "\t");
			// Url-derived variables from Variables come after the item's file stats, so those
			// stats win where the names overlap.
			the_line = vars.replace_vars_line_url(the_line, item, r1, r2);

			the_line = Common.replace_str(the_line, r1 + "subject" + r2, Common.inertValue(item.getProperty("subject", "")));
			the_line = Common.replace_str(the_line, r1 + "body" + r2, Common.inertValue(item.getProperty("body", "")));

			// Do the uploadStats stuff
			if (item.containsKey("uploadStats")) {
				// The server's own measurements are taken as they are. Any other upload stat key
				// is made path-safe inside a path render.
				Properties uploadStats = (Properties) item.get("uploadStats");
				for (Enumeration keys = uploadStats.keys(); keys.hasMoreElements();) {
					String key = keys.nextElement().toString();
					if (the_line.indexOf(r1 + key + r2) >= 0) {
						String val = "" + uploadStats.get(key);
						//The server's own measurements are left as they are; other values are made path-safe.
						if (!serverUploadStatKey(key))
							val = pathSafeValue(val);
						the_line = Common.replace_str(the_line, r1 + key + r2, Common.inertValue(val));
					}
				}
			}

			vars.setDate(d);
			the_line = vars.replace_vars_line_date(the_line, item, r1, r2);

			// {all} renders the VRL.safe copy of the item, without its upload and download stats,
			// as Properties.toString text.
			if (the_line.indexOf(r1 + "all" + r2) >= 0) {
				Properties all = VRL.safe(item);
				if (all.containsKey("uploadStats"))
					all.remove("uploadStats");
				if (all.containsKey("downloadStats"))
					all.remove("downloadStats");
				the_line = Common.replace_str(the_line, r1 + "all" + r2, Common.inertValue(all.toString()));
			}
			// Any item key can fill a mark of its own name. In meta-only mode user-submitted
			// headers are skipped here, and client session keys are made path-safe.
			for (Enumeration keys = item.keys(); keys.hasMoreElements() && the_line.indexOf(r1) >= 0;) {
				String key = keys.nextElement().toString();
				if (the_line.indexOf(r1 + key + r2) >= 0) {
					//In meta-only mode the user's upload headers are read only by META_ name -- see replaceUserValues.
					if (Common.userValuesMetaOnly() && legacyUserSessionKey(item, key))
						continue;
					String val = "" + item.get(key);
					if (clientSessionKey(item, key))
						val = pathSafeValue(val);
					the_line = Common.replace_str(the_line, r1 + key + r2, Common.inertValue(val));
				}
			}
			the_line = Common.replace_str(the_line, r1 + "job_id" + r2, Common.inertValue(tracker.getProperty("", "")));
			// Loop variables are only looked up when the flow path has loops.
			if (this.path != null && this.path.loops.size() > 0)
				the_line = replaceLoopVars(the_line, r1, r2);
			// Tracker values are turned into text with toString. The static-scope test below is
			// repeated for each later source.
			for (Enumeration keys = tracker.keys(); keys.hasMoreElements() && the_line.indexOf(r1) >= 0;) {
				String key = keys.nextElement().toString();
				if (the_line.indexOf(r1 + key + r2) >= 0) {
					boolean was_equal = original_the_line.equals(the_line);
					the_line = Common.replace_str(the_line, r1 + key + r2, Common.inertValue(tracker.get(key).toString()));
					if (was_equal && the_line.indexOf(r1) < 0)
						setLastScope(info, "static");
				}
			}
			// Info values also go through toString, so a Properties or Vector value renders as its
			// text form.
			for (Enumeration keys = info.keys(); keys.hasMoreElements() && the_line.indexOf(r1) >= 0;) {
				String key = keys.nextElement().toString();
				if (the_line.indexOf(r1 + key + r2) >= 0) {
					boolean was_equal = original_the_line.equals(the_line);
					the_line = Common.replace_str(the_line, r1 + key + r2, Common.inertValue(info.get(key).toString()));
					if (was_equal && the_line.indexOf(r1) < 0)
						setLastScope(info, "static");
				}
			}
			//Client-submitted keys are left to replaceUserValues.
			for (Enumeration keys = user_info.keys(); keys.hasMoreElements() && the_line.indexOf(r1) >= 0;) {
				String key = keys.nextElement().toString();
				if (Common.isUserSubmittedSessionKey(user_info, key))
					continue;
				if (the_line.indexOf(r1 + key + r2) >= 0) {
					boolean was_equal = original_the_line.equals(the_line);
					String val = "" + user_info.get(key);
					if (clientSessionKey(user_info, key))
						val = pathSafeValue(val);
					the_line = Common.replace_str(the_line, r1 + key + r2, Common.inertValue(val));
					if (was_equal && the_line.indexOf(r1) < 0)
						setLastScope(info, "static");
				}
			}
			// Each user field fills both its own name and its user_ prefixed name. Example: a home
			// field fills {home} and {user_home}.
			for (Enumeration keys = user.keys(); keys.hasMoreElements() && the_line.indexOf(r1) >= 0;) {
				String key = keys.nextElement().toString();
				if (the_line.indexOf(r1 + key + r2) >= 0) {
					boolean was_equal = original_the_line.equals(the_line);
					the_line = Common.replace_str(the_line, r1 + key + r2, Common.inertValue(user.get(key).toString()));
					if (was_equal && the_line.indexOf(r1) < 0)
						setLastScope(info, "static");
				}
				key = "user_" + key;
				if (the_line.indexOf(r1 + key + r2) >= 0) {
					boolean was_equal = original_the_line.equals(the_line);
					the_line = Common.replace_str(the_line, r1 + key + r2, Common.inertValue(user.get(key.substring("user_".length())).toString()));
					if (was_equal && the_line.indexOf(r1) < 0)
						setLastScope(info, "static");
				}
			}

			// Server and thread-dump variables go to the bridge only when the raw template asked
			// for them and a mark is still left. The original line is passed as well.
			try {
				if (task_bridge != null && (rawHas("server_") || rawHas("thread_dump")) && (the_line.indexOf("{") >= 0 || the_line.indexOf("%") >= 0))
					the_line = "" + task_bridge.getClass().getDeclaredMethod("convertServerInfo", String.class, String.class, String.class, Properties.class, String.class).invoke(task_bridge, the_line, r1, r2, info, original_the_line);
			} catch (Exception e) {
				msg(e);
			}
			// {system.gc} is removed from the line and requests a garbage collection.
			if (the_line.indexOf(r1 + "system.gc" + r2) >= 0) {
				the_line = Common.replace_str(the_line, r1 + "system.gc" + r2, "");
				System.gc();
			}

			// Group and reload functions, and custom data below, go to the bridge under the same
			// raw-template gate. Failures are logged and the line is kept.
			try {
				if (task_bridge != null && (rawHas("group_") || rawHas("reload_start")) && (the_line.indexOf("{") >= 0 || the_line.indexOf("%") >= 0))
					the_line = "" + task_bridge.getClass().getDeclaredMethod("convertUserManager", String.class, String.class, String.class).invoke(task_bridge, the_line, r1, r2);
			} catch (Exception e) {
				msg(e);
			}

			try {
				if (task_bridge != null && rawHas("customData_") && (the_line.indexOf("{") >= 0 || the_line.indexOf("%") >= 0))
					the_line = "" + task_bridge.getClass().getDeclaredMethod("convertCustomData", String.class, String.class, String.class).invoke(task_bridge, the_line, r1, r2);
			} catch (Exception e) {
				msg(e);
			}

			// Global variables live in the shared Common.System2 map, which is created on first
			// use, so every task sees the same set.
			if (Common.System2.get("global_variables") == null)
				Common.System2.put("global_variables", new Properties());
			Properties global_variables = (Properties) Common.System2.get("global_variables");
			for (Enumeration keys = global_variables.keys(); keys.hasMoreElements() && the_line.indexOf(r1) >= 0;) {
				String key = keys.nextElement().toString();
				String val = global_variables.getProperty(key);
				if (the_line.indexOf(r1 + key + r2) >= 0) {
					//A global that a user submitted is made path-safe like other user values.
					Object pushed_globals = Common.System2.get("user_submitted_global_keys");
					if (pushed_globals instanceof Properties && ((Properties) pushed_globals).containsKey(key))
						val = pathSafeValue(val);
					boolean was_equal = original_the_line.equals(the_line);
					the_line = Common.replace_str(the_line, r1 + key + r2, Common.inertValue("" + val));
					if (was_equal && the_line.indexOf(r1) < 0)
						setLastScope(info, "static");
				}
			}

			//Reload the persistent variables when the file's time differs from the loaded one.
			Properties persistent_variables = (Properties) Common.System2.get("persistent_variables");
			if (persistent_variables == null)
				persistent_variables = new Properties();
			// The persistent variables file in the config directory is reloaded through
			// Common.loadPersistentVariables whenever its modified time differs from the map's
			// time entry, which defaults to 0.
			if (new File(System.getProperty("crushmft.config", System.getProperty("crushmft.prefs")) + "persistent_job_variables.XML").lastModified() != Long.parseLong(persistent_variables.getProperty("time", "0")))
				Common.loadPersistentVariables();

			for (Enumeration keys = persistent_variables.keys(); keys.hasMoreElements() && the_line.indexOf(r1) >= 0;) {
				String key = keys.nextElement().toString();
				String val = persistent_variables.getProperty(key);
				if (the_line.indexOf(r1 + key + r2) >= 0) {
					boolean was_equal = original_the_line.equals(the_line);
					the_line = Common.replace_str(the_line, r1 + key + r2, Common.inertValue("" + val));
					if (was_equal && the_line.indexOf(r1) < 0)
						setLastScope(info, "static");
				}
			}
			// {full_log} reads at most the last 1 MiB of the job log; a 3 MiB log, for example,
			// skips its first 2 MiB. A read error leaves a notice holding the error and the log
			// path.
			if (the_line.indexOf(r1 + "full_log" + r2) >= 0) {
				String full_log = "Error reading task log...";
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					long len = new File_U(tracker.getProperty("log_file"), System.getProperty("crushmft.server.root", "")).length();
					FileInputStream in = new FileInputStream(new File_U(tracker.getProperty("log_file"), System.getProperty("crushmft.server.root", "")));
					long skip = 0;
					if (len > 1024 * 1024)
						skip = len - (1024 * 1024);
					in.skip(skip);
					Common.copyStreams(in, baos, true, true);
					full_log = new String(baos.toByteArray(), "UTF8");
				} catch (IOException e) {
					full_log += "\r\n" + e + "\r\n" + tracker.getProperty("log_file");
					Common.log("SERVER", 0, e);
				}
				the_line = Common.replace_str(the_line, r1 + "full_log" + r2, Common.inertValue(full_log));
			}

			// replace_stuff
			the_line = Common.replace_str(the_line, r1 + "taskName" + r2, Common.inertValue(prefs.getProperty("name")));
			// Task fields: taskName from prefs, taskType as the class name, and task_uid from this
			// object.
			the_line = Common.replace_str(the_line, r1 + "taskType" + r2, Common.inertValue(this.getClass().getName()));
			the_line = Common.replace_str(the_line, r1 + "task_uid" + r2, Common.inertValue(taskUid));

			// This hostname is the canonical name resolved once per class, or unknown while that
			// lookup has not finished.
			the_line = Common.replace_str(the_line, r1 + "hostname" + r2, Common.inertValue(hostname));

			//Upload metadata and client-submitted values, by META_ name
			the_line = replaceUserValues(the_line, item, user_info, lastUploadStats, r1, r2, false);

			//Unsafe text functions are allowed only when the raw template asks for them
			boolean allow_unsafe = rawHas("encrypt_start") || rawHas("decrypt_start") || rawHas("") || rawHas("math_start") || rawHas("") || rawHas("log_start");

			//extra text functions
			try {
				// allow_unsafe is decided from the raw template alone, so a substituted value
				// cannot switch unsafe functions on. User values by META_ name were filled just
				// before, so these functions can work on them.
				the_line = Common.textFunctions(the_line, r1, r2, allow_unsafe, Common.inertValuesEnabled());
			} catch (Exception e) {
				Common.log("SERVER", 1, e);
			}

			//replace qualalor vars
			try {
				// Session variables go to the bridge with the filtered info from
				// sessionInfoForTemplates. The call also runs when no mark is left but inert
				// values are enabled and the line still holds inert markers.
				if (task_bridge != null && (the_line.indexOf("{") >= 0 || the_line.indexOf("%") >= 0 || (Common.inertValuesEnabled() && Common.hasInert(the_line))))
					the_line = "" + task_bridge.getClass().getDeclaredMethod("convertSessionVars", String.class, Properties.class).invoke(task_bridge, the_line, sessionInfoForTemplates(info));

			} catch (Exception e) {
				msg(e);
			}

			// Bare user names are filled only after the session variables, and only in legacy
			// mode.
			the_line = replaceUserValues(the_line, item, user_info, lastUploadStats, r1, r2, true);

			try {
				// The session log path is built from {user_log_path}{user_log_file} through the
				// bridge, using the unfiltered info. If a mark is still unresolved, or the file
				// does not exist, {session_log} stays. Like full_log, only the last 1 MiB is read.
				String user_log_path = "{user_log_path}{user_log_file}";
				if (task_bridge != null && (the_line.indexOf("{") >= 0 || the_line.indexOf("%") >= 0)) {
					user_log_path = "" + task_bridge.getClass().getDeclaredMethod("convertSessionVars", String.class, Properties.class).invoke(task_bridge, user_log_path, info);
				}
				if (user_log_path != null)
					user_log_path = Common.restoreInert(user_log_path);
				if (user_log_path != null && user_log_path.indexOf("user_log") < 0 && new File_U(user_log_path).exists()) {
					String session_log = "Error reading task log...";
					try {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						long len = new File_U(user_log_path, System.getProperty("crushmft.server.root", "")).length();
						FileInputStream in = new FileInputStream(new File_U(user_log_path, System.getProperty("crushmft.server.root", "")));
						long skip = 0;
						if (len > 1024 * 1024)
							skip = len - (1024 * 1024);
						in.skip(skip);
						Common.copyStreams(in, baos, true, true);
						session_log = new String(baos.toByteArray(), "UTF8");
					} catch (IOException e) {
						session_log += "\r\n" + e + "\r\n" + user_log_path;
						Common.log("SERVER", 0, e);
					}
					the_line = Common.replace_str(the_line, r1 + "session_log" + r2, Common.inertValue(session_log));
				}
			} catch (Exception e) {
				msg(e);
			}
			// {iteration} is the caller's count and is not marked inert.
			the_line = Common.replace_str(the_line, r1 + "iteration" + r2, "" + iteration);
			// Number functions get a second text-function pass with inert values enabled, and only
			// in the brace round.
			if (r1.equals("{") && Common.inertValuesEnabled() && hasNumberFunction(the_line, r1, r2)) {
				try {
					the_line = Common.textFunctions(the_line, r1, r2, allow_unsafe, true, true);
				} catch (Exception e) {
					Common.log("SERVER", 1, e);
				}
			}
			// The second round repeats every step with percent delimiters, so %name% forms resolve
			// too.
			r1 = "%";
			r2 = "%";
		}
		// Applied once, after both rounds.
		the_line = VRL.vrlEncodeRepair(the_line);
		return the_line;
	}

	/**
	 * Multi-item render: it opens the raw-template scope, restores inert values once at the end,
	 * and checks for a built profile reference only in the outermost call.
	 */
	public String replace_vars(String lines, Vector items, Properties info) throws Exception {
		boolean outermost = beginRawTemplate(lines); //True only for the outermost render
		try {
		String result = Common.restoreInert(replace_varsInert(lines, items, info));
		if (outermost)
			checkBuiltProfile(lines, result, info);
		return result;
		} finally {
			endRawTemplate(outermost);
		}
	}

	/**
	 * Line blocks repeat once per item. {line_start} and {line_end} become LINE tags, and each
	 * block is rendered for every item with the copies joined in item order. Example:
	 * Files:{line_start}{name},{line_end} with items named a.txt and b.txt becomes
	 * Files:a.txt,b.txt, before the rest of the template is expanded.
	 */
	protected String replace_varsInert(String lines, Vector items, Properties info) throws Exception {
		String lineTemplate = "";
		int loops = 0;
		if (lines.indexOf("{line_start}") >= 0)
			lines = Common.replace_str(lines, "{line_start}", "<LINE>");
		if (lines.indexOf("{line_end}") >= 0)
			lines = Common.replace_str(lines, "{line_end}", "</LINE>");
		if (lines.indexOf("") >= 0)
			lines = Common.replace_str(lines, "", "<LINE>");
		if (lines.indexOf("") >= 0)
			lines = Common.replace_str(lines, "", "</LINE>");
		StringBuilder linesConverted;
		// At most 500 blocks are handled, and the update step swaps every copy of the block's text
		// for its rendered form. An opening tag without a closing tag stops the loop.
		for (; lines.indexOf("<LINE>") >= 0 && loops++ < 500; lines = Common.replace_str(lines, lineTemplate, "" + linesConverted)) {
			if (lines.indexOf("<LINE>") >= 0 && lines.indexOf("</LINE>") >= 0)
				lineTemplate = lines.substring(lines.indexOf("<LINE>"), lines.indexOf("</LINE>") + "</LINE>".length());
			else
				break;
			linesConverted = new StringBuilder();
			try {
				String lineTemplate2 = Common.replace_str(lineTemplate, "<LINE>", "");
				lineTemplate2 = Common.replace_str(lineTemplate2, "</LINE>", "");
				for (int x = 0; x < items.size(); x++) {
					Properties item = (Properties) items.elementAt(x);
					String replaced_vars_line = lineTemplate2;
					// Up to four expansions per item. The test looks at the block template, not at
					// the rendered copy, so a block with any mark always gets all four.
					for (int xx = 0; xx <= 3; xx++) {
						if (lineTemplate2.contains("{") || lineTemplate2.contains("}") || lineTemplate2.contains("%") || lineTemplate2.contains("%")) {
							replaced_vars_line = this.expandInert(replaced_vars_line, item, info, 0);
						} else
							break;
					}
					// Leftover LINE tags in a rendered copy are removed, so they cannot start a
					// new block.
					if (replaced_vars_line.indexOf("LINE>") >= 0) {
						replaced_vars_line = Common.replace_str(replaced_vars_line, "<LINE>", "");
						replaced_vars_line = Common.replace_str(replaced_vars_line, "</LINE>", "");
					}
					linesConverted.append(replaced_vars_line);
				}
			} catch (Exception e) {
				msg(e);
			}
		}

		Properties tmp_item = new Properties();
		if (items.size() > 0)
			tmp_item = (Properties) items.elementAt(0);
		else
			tmp_item.put("url", "virtual://");

		// Up to four passes while any brace or percent sign is left.
		for (int xx = 0; xx <= 3; xx++) {
			if (lines.contains("{") || lines.contains("}") || lines.contains("%") || lines.contains("%")) {
				lines = this.expandInert(lines, tmp_item, info, 0);
			} else
				break;
		}

		// Shares are made only when both the rendered lines and the raw template hold a share
		// mark. The bridge returns new lines and an items list whose values are merged into the
		// input items by position, so that list must be at least as long as items.
		if ((lines.indexOf("{share_") >= 0 || lines.indexOf("{share:") >= 0) && (rawHas("share_") || rawHas("share:"))) {
			// do shares
			try {
				if (task_bridge != null && (lines.indexOf("{") >= 0 || lines.indexOf("%") >= 0)) {
					Properties p = (Properties) task_bridge.getClass().getDeclaredMethod("doShareJob", String.class, Vector.class, Properties.class).invoke(task_bridge, lines, items, info);
					Vector items2 = (Vector) p.get("items");
					if (items2 != null) {
						for (int x = 0; x < items.size(); x++) {
							Properties p1 = (Properties) items.elementAt(x);
							Properties p2 = (Properties) items2.elementAt(x);
							p1.putAll(p2);
						}
					}
					lines = "" + p.getProperty("lines", "");
				}
			} catch (Exception e) {
				msg(e);
				if (e.getCause() != null)
					msg(e.getCause());
			}
		}

		// A user is created only when both the rendered lines and the raw template contain
		// newuser. The bridge gets the tracker and returns the lines to use.
		if (lines.indexOf("{newuser}") >= 0 && rawHas("newuser")) {
			// do newuser creator
			try {
				if (task_bridge != null && (lines.indexOf("{") >= 0 || lines.indexOf("%") >= 0)) {
					lines = "" + task_bridge.getClass().getDeclaredMethod("createUser", String.class, Properties.class).invoke(task_bridge, lines, tracker);
				}
			} catch (Exception e) {
				msg(e);
				if (e.getCause() != null)
					msg(e.getCause());
			}
		}

		if (lines.indexOf("") >= 0 || lines.indexOf("") >= 0)
			lines = Common.replace_str(Common.replace_str(lines, "", "<LINE>"), "", "</LINE>");
		return lines;
	}
	/**
	 * Class-wide host name for {hostname}, replaced by the background lookup below.
	 */
	static String hostname = "unknown_localhost";

	static {
		// Resolves the canonical host name on a separate thread so that loading the class does not
		// wait for the lookup. Until that finishes, or if it fails, the value is unknown.
		try {
			if (hostname.equals("unknown_localhost")) {
				hostname = "unknown"; //Set first, to be safe
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							hostname = InetAddress.getLocalHost().getCanonicalHostName();
						} catch (UnknownHostException e) {
							e.printStackTrace();
						}
					}
				});
				t.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Properties loadConnectProfile(VRL vrl) {
		return loadConnectProfile(vrl, false);
	}

	/**
	 * Works only for a url that starts with {connect_start} and contains {connect_end}; any other
	 * url gives empty Properties. The profile name lies between the first } and the { of
	 * {connect_end}, passed through Common.dots. rest is the part after the reference, or null
	 * when whole is set. Example: {connect_start}sales{connect_end}/in/ gives profile sales and
	 * rest /in/.
	 */
	public Properties loadConnectProfile(VRL vrl, boolean whole) {
		Properties p2 = new Properties();
		if (vrl.getOriginalUrl().startsWith("{connect_start}") && vrl.getOriginalUrl().indexOf("{connect_end}") > 0) {
			String inner = vrl.getOriginalUrl().substring(0, vrl.getOriginalUrl().indexOf("{connect_end}") + "{connect_end}".length());
			String profile = Common.dots(inner.substring(inner.indexOf("}") + 1, inner.indexOf("{", 2)));
			String rest = whole ? null : vrl.getOriginalUrl().substring(inner.length());
			Properties temp_user = new Properties();
			// From version 11, read from the version system property with a default of 10, both
			// the server entry and the user record come from VRL.loadConnectionProfile. Older
			// versions read the profile's XML files under the users directory.
			if (Integer.parseInt(System.getProperty("crushmft.version", "10")) >= 11) {
				p2 = VRL.loadConnectionProfile(profile, false, rest);
				temp_user = VRL.loadConnectionProfile(profile, true, rest);
			} else {
				Vector v = (Vector) Common.readXMLObject(System.getProperty("crushmft.users") + "ConnectionProfiles/" + profile + "/VFS/server");
				p2 = (Properties) v.elementAt(0);
				temp_user = (Properties) Common.readXMLObject(System.getProperty("crushmft.users") + "ConnectionProfiles/" + profile + "/user.XML");
			}
			// The profile's type entry is removed so it cannot override the caller's value of that
			// name. Selected keys of the user record are then copied in.
			if (p2.containsKey("type"))
				p2.remove("type");
			for (Enumeration keys = temp_user.keys(); keys.hasMoreElements();) {
				String key = keys.nextElement().toString();
				if (key.startsWith("")) {
					p2.put(key, temp_user.getProperty(key));
				}
			}
		}
		return p2;
	}

	/**
	 * Merges the connection profile into p, then configures c from an expanded copy. For each
	 * script key the profile's script comes first and the task's is appended, unless the task's
	 * script already contains the profile's. Example: profile A; and task B; give A;B;, while a
	 * task script of A;B; stays as it is.
	 */
	public void setClientConfig(Properties p, GenericClient c, VRL vrl) {
		Properties cp = loadConnectProfile(vrl);
		//A profile script comes first, unless p already contains it.
		if (!cp.getProperty("after_login_script", "").equals("") && p.getProperty("after_login_script", "").indexOf(cp.getProperty("after_login_script", "")) < 0)
			cp.put("after_login_script", cp.getProperty("after_login_script", "") + p.getProperty("after_login_script", ""));
		else if (!p.getProperty("after_login_script", "").equals(""))
			cp.put("after_login_script", p.getProperty("after_login_script", ""));

		if (!cp.getProperty("before_logout_script", "").equals("") && p.getProperty("before_logout_script", "").indexOf(cp.getProperty("before_logout_script", "")) < 0)
			cp.put("before_logout_script", cp.getProperty("before_logout_script", "") + p.getProperty("before_logout_script", ""));
		else if (!p.getProperty("before_logout_script", "").equals(""))
			cp.put("before_logout_script", p.getProperty("before_logout_script", ""));

		if (!cp.getProperty("before_download_script", "").equals("") && p.getProperty("before_download_script", "").indexOf(cp.getProperty("before_download_script", "")) < 0)
			cp.put("before_download_script", cp.getProperty("before_download_script", "") + p.getProperty("before_download_script", ""));
		else if (!p.getProperty("before_download_script", "").equals(""))
			cp.put("before_download_script", p.getProperty("before_download_script", ""));

		if (!cp.getProperty("after_download_script", "").equals("") && p.getProperty("after_download_script", "").indexOf(cp.getProperty("after_download_script", "")) < 0)
			cp.put("after_download_script", cp.getProperty("after_download_script", "") + p.getProperty("after_download_script", ""));
		else if (!p.getProperty("after_download_script", "").equals(""))
			cp.put("after_download_script", p.getProperty("after_download_script", ""));

		if (!cp.getProperty("before_upload_script", "").equals("") && p.getProperty("before_upload_script", "").indexOf(cp.getProperty("before_upload_script", "")) < 0)
			cp.put("before_upload_script", cp.getProperty("before_upload_script", "") + p.getProperty("before_upload_script", ""));
		else if (!p.getProperty("before_upload_script", "").equals(""))
			cp.put("before_upload_script", p.getProperty("before_upload_script", ""));

		if (!cp.getProperty("after_upload_script", "").equals("") && p.getProperty("after_upload_script", "").indexOf(cp.getProperty("after_upload_script", "")) < 0)
			cp.put("after_upload_script", cp.getProperty("after_upload_script", "") + p.getProperty("after_upload_script", ""));
		else if (!p.getProperty("after_upload_script", "").equals(""))
			cp.put("after_upload_script", p.getProperty("after_upload_script", ""));

		if (!cp.getProperty("before_dir_script", "").equals("") && p.getProperty("before_dir_script", "").indexOf(cp.getProperty("before_dir_script", "")) < 0)
			cp.put("before_dir_script", cp.getProperty("before_dir_script", "") + p.getProperty("before_dir_script", ""));
		else if (!p.getProperty("before_dir_script", "").equals(""))
			cp.put("before_dir_script", p.getProperty("before_dir_script", ""));

		if (!cp.getProperty("after_dir_script", "").equals("") && p.getProperty("after_dir_script", "").indexOf(cp.getProperty("after_dir_script", "")) < 0)
			cp.put("after_dir_script", cp.getProperty("after_dir_script", "") + p.getProperty("after_dir_script", ""));
		else if (!p.getProperty("after_dir_script", "").equals(""))
			cp.put("after_dir_script", p.getProperty("after_dir_script", ""));

		// Profile values override p's values of the same name, and p itself is changed by this
		// merge.
		p.putAll(cp);
		// Expansion runs on a clone, so p keeps its unexpanded templates.
		Properties p2 = replaceVariablesOnProperties(p);
		//The key pass goes through encryptDecrypt before setupConfig reads it.
		try {
			// A non-empty key pass is decrypted with Common.encryptDecrypt(value, false) before
			// setupConfig reads it. A failure is logged and the value is passed as it was.
			if (!p2.getProperty("ssh_private_key_pass", "").equals(""))
				p2.put("ssh_private_key_pass", Common.encryptDecrypt(p2.getProperty("ssh_private_key_pass"), false));
		} catch (Exception e) {
			Common.log("SERVER", 2, e);
		}
		c.setupConfig(p2, null);
		// From version 10 the client also gets info as its job info, with the schedule name added
		// for alerts.
		if (Integer.parseInt(System.getProperty("crushmft.version", "10")) >= 10) {
			if (parentObj != null && parentObj.getSettings() != null)
				info.put("alert_shedule_name", parentObj.getSettings().getProperty("scheduleName", ""));
			c.job_info = info;
		}
	}

	/**
	 * Returns an expanded clone and leaves p unchanged. Only String values are expanded, and an
	 * empty timeout becomes 0. Keys that look like paths go through the path renderer: those
	 * ending in path or file, containing _path, or named ssh_private_key. All others go through
	 * the line renderer. Example: dest_path and log_file are path renders, user_name is a line
	 * render. An exception stops the loop and the partly expanded clone is returned.
	 */
	public Properties replaceVariablesOnProperties(Properties p) {
		Properties p2 = (Properties) p.clone();
		try {
			for (Enumeration keys = p2.keys(); keys.hasMoreElements();) {
				String key = keys.nextElement().toString();
				Object val = p2.get(key);
				if (val instanceof String) {
					if (key.equals("timeout") && val.equals(""))
						val = "0";
					String lower = key.toLowerCase();
					if (lower.endsWith("path") || lower.indexOf("_path") >= 0 || lower.endsWith("file") || lower.equals("ssh_private_key"))
						val = replace_vars_path(val.toString(), new Properties(), info);
					else
						val = replace_vars_line(val.toString(), new Properties(), info);
					p2.put(key, val);
				}
			}
		} catch (Exception e) {
			msg(e);
		}
		return p2;
	}

	/**
	 * Example: 1000 ms at attempt 3 gives 8000 ms. 60000 ms at attempt 5 gives 1,920,000 ms, which
	 * is over 1,800,000, so 30 minutes is returned.
	 */
	long set_power_of_two_delay(long delay, int retry_attempt) {
		// set delay to power of two of the value hit
		long power_of_two_delay = (long)(delay * Math.pow(2, retry_attempt));
		if (power_of_two_delay >= 30 * 60 * 1000)
			return 30 * 60 * 1000;// give it max delay in 30 minutes
		return power_of_two_delay;
	}
	/**
	 * Lock for items_open and leaving, and the holder of the progress string that endItem writes.
	 */
	public Properties activity = new Properties();

	//One finished item, reported to the task bridge's activity().
	void activityItem(Properties item, boolean success) {
		try {
			if (task_bridge == null || tracker == null || item == null)
				return;
			Properties ev = new Properties();
			ev.put("kind", "item");
			ev.put("job", parentObj == null ? "" : parentObj.getSettings().getProperty("scheduleName", ""));
			ev.put("job_id", tracker.getProperty("", ""));
			ev.put("task", prefs == null ? "" : prefs.getProperty("name", ""));
			ev.put("task_type", getClass().getSimpleName());
			String url = item.getProperty("url", "");
			String path = item.getProperty("the_file_path", "");
			if (path.equals("") && !url.equals(""))
				try { path = new VRL(url).getPath(); } catch (Throwable ig) { }
			ev.put("path", path);
			ev.put("name", item.getProperty("name", item.getProperty("the_file_name", "")));
			ev.put("size", item.getProperty("size", item.getProperty("the_file_size", "")));
			ev.put("url", url);
			ev.put("outcome", success ? "" : "fail");
			ev.put("error", item.getProperty("the_file_error", item.getProperty("error", "")));
			task_bridge.getClass().getDeclaredMethod("activity", Properties.class).invoke(task_bridge, ev);
		} catch (NoSuchMethodException e) { //Bridge without activity()
		} catch (Throwable e) { msg(e); }
	}
	//One timed task step -- its span, what it moved, whether it failed.
	void activityStep(long started, Throwable failed) {
		try {
			if (task_bridge == null || tracker == null || prefs == null)
				return;
			Properties ev = new Properties();
			ev.put("kind", "step");
			ev.put("job", parentObj == null ? "" : parentObj.getSettings().getProperty("scheduleName", ""));
			ev.put("job_id", tracker.getProperty("", ""));
			ev.put("task", prefs.getProperty("name", ""));
			ev.put("task_type", getClass().getSimpleName());
			ev.put("start", "" + started);
			ev.put("end", "" + System.currentTimeMillis());
			ev.put("items", "" + (items == null ? 0 : items.size()));
			ev.put("items_out", "" + (newItems == null ? 0 : newItems.size()));
			ev.put("url", stepUrl());
			if (failed != null)
				ev.put("error", String.valueOf(failed.getMessage()));
			else if (tracker.getProperty("status", "").toLowerCase().indexOf("error") >= 0 || tracker.getProperty("status", "").toLowerCase().indexOf("fail") >= 0)
				ev.put("error", tracker.getProperty("status", ""));
			task_bridge.getClass().getDeclaredMethod("activity", Properties.class).invoke(task_bridge, ev);
		} catch (NoSuchMethodException e) { //Bridge without activity()
		} catch (Throwable e) { msg(e); }
	}
	//The step's first remote location, with credentials hidden.
	String stepUrl() {
		String[] keys = { "url", "destPath", "findUrl", "dest_url", "sourceUrl" };
		for (String k : keys) {
			String v = prefs.getProperty(k, "");
			int sch = v.indexOf("://");
			if (sch > 0 && !v.toLowerCase().startsWith("file:"))
				try { return new VRL(v).safe(); } catch (Throwable t) { return ""; }
		}
		return "";
	}

	/**
	 * Reports one finished item to the bridge; any error is logged.
	 */
	public void addStat(Properties item, boolean success) {
		try {
			activityItem(item, success);
		} catch (Exception e) {
			msg(e);
		}
	}

	/**
	 * Copies settings from prefs onto item in groups chosen by the item's protocol. While
	 * Common.V() is below 11, every group is copied whatever the protocol. Only non-empty prefs
	 * are copied, so a blank pref never clears an item's own value. An item without a url counts
	 * as virtual.
	 */
	public void copyOverImportantKeys(Properties item, String ssh_private_key_pass) {
		String protocol = "virtual";
		if (item != null && item.containsKey("url") && !item.getProperty("url", "").equals("")) {
			protocol = GenericClient.itemProtocol(item);//querystring-aware
		}

		if (protocol.equals("") || Common.V() < 11) {
			if (!prefs.getProperty("custom_setKeyReExchangeDisabled", "").equals("")) {
				item.put("custom_setKeyReExchangeDisabled", prefs.getProperty("custom_setKeyReExchangeDisabled", ""));
			}
			if (!prefs.getProperty("custom_setIdleConnectionTimeoutSeconds", "").equals("")) {
				item.put("custom_setIdleConnectionTimeoutSeconds", prefs.getProperty("custom_setIdleConnectionTimeoutSeconds", ""));
			}

			if (!prefs.getProperty("custom_enableCompression", "").equals("")) {
				item.put("custom_enableCompression", prefs.getProperty("custom_enableCompression", ""));
			}
			if (!prefs.getProperty("custom_supportsStrictKex", "").equals("")) {
				item.put("custom_supportsStrictKex", prefs.getProperty("custom_supportsStrictKex", ""));
			}

			if (!prefs.getProperty("custom_setDHGroupExchangeBackwardsCompatible", "").equals("")) {
				item.put("custom_setDHGroupExchangeBackwardsCompatible", prefs.getProperty("custom_setDHGroupExchangeBackwardsCompatible", ""));
			}
			if (!prefs.getProperty("custom_preferredCipher", "").equals("")) {
				item.put("custom_preferredCipher", prefs.getProperty("custom_preferredCipher", ""));
			}
			if (!prefs.getProperty("custom_allowedCiphers", "").equals("")) {
				item.put("custom_allowedCiphers", prefs.getProperty("custom_allowedCiphers", ""));
			}
			if (!prefs.getProperty("custom_setDHGroupExchangeKeySize", "").equals("")) {
				item.put("custom_setDHGroupExchangeKeySize", prefs.getProperty("custom_setDHGroupExchangeKeySize", ""));
			}

			if (!prefs.getProperty("custom_preferredKex", "").equals("")) {
				item.put("custom_preferredKex", prefs.getProperty("custom_preferredKex", ""));
			}
			if (!prefs.getProperty("custom_allowedKexs", "").equals("")) {
				item.put("custom_allowedKexs", prefs.getProperty("custom_allowedKexs", ""));
			}
			if (!prefs.getProperty("custom_setUseRSAKey", "").equals("")) {
				item.put("custom_setUseRSAKey", prefs.getProperty("custom_setUseRSAKey", ""));
			}
			if (!prefs.getProperty("custom_preferredMac", "").equals("")) {
				item.put("custom_preferredMac", prefs.getProperty("custom_preferredMac", ""));
			}
			if (!prefs.getProperty("custom_allowedMacs", "").equals("")) {
				item.put("custom_allowedMacs", prefs.getProperty("custom_allowedMacs", ""));
			}
			if (!prefs.getProperty("custom_setMaximumPacketLength", "").equals("")) {
				item.put("custom_setMaximumPacketLength", prefs.getProperty("custom_setMaximumPacketLength", ""));
			}

			if (!prefs.getProperty("custom_setSessionMaxPacketSize", "").equals("")) {
				item.put("custom_setSessionMaxPacketSize", prefs.getProperty("custom_setSessionMaxPacketSize", ""));
			}
			if (!prefs.getProperty("custom_setSessionMaxWindowSpace", "").equals("")) {
				item.put("custom_setSessionMaxWindowSpace", prefs.getProperty("custom_setSessionMaxWindowSpace", ""));
			}

			if (!prefs.getProperty("custom_enableETM", "").equals("")) {
				item.put("custom_enableETM", prefs.getProperty("custom_enableETM", ""));
			}
			if (!prefs.getProperty("custom_enableNonStandardAlgorithms", "").equals("")) {
				item.put("custom_enableNonStandardAlgorithms", prefs.getProperty("custom_enableNonStandardAlgorithms", ""));
			}
			if (!prefs.getProperty("custom_charEncoding", "").equals("")) {
				item.put("custom_charEncoding", prefs.getProperty("custom_charEncoding", ""));
			}
			if (!prefs.getProperty("custom_checkDirectoryAttributeBeforeList", "").equals("")) {
				item.put("custom_checkDirectoryAttributeBeforeList", prefs.getProperty("custom_checkDirectoryAttributeBeforeList", "false"));
			}
			if (!prefs.getProperty("ssh_private_key", "").equals("")) {
				item.put("ssh_private_key", prefs.getProperty("ssh_private_key", ""));
			}
			// The key pass comes from the argument, not from prefs; prefs only decide whether it
			// is set.
			if (!prefs.getProperty("ssh_private_key_pass", "").equals("")) {
				item.put("ssh_private_key_pass", ssh_private_key_pass);
			}
			if (!prefs.getProperty("ssh_two_factor", "").equals("")) {
				item.put("ssh_two_factor", prefs.getProperty("ssh_two_factor", "false"));
			}
		}

		if (protocol.equals("") || protocol.equals("ftp") || protocol.equals("") || protocol.equals("ftpes") || Common.V() < 11) {
			if (!prefs.getProperty("after_login_script", "").equals("")) {
				item.put("after_login_script", prefs.getProperty("after_login_script", ""));
			}
			if (!prefs.getProperty("before_logout_script", "").equals("")) {
				item.put("before_logout_script", prefs.getProperty("before_logout_script", ""));
			}

			if (!prefs.getProperty("before_download_script", "").equals("")) {
				item.put("before_download_script", prefs.getProperty("before_download_script", ""));
			}
			if (!prefs.getProperty("after_download_script", "").equals("")) {
				item.put("after_download_script", prefs.getProperty("after_download_script", ""));
			}

			if (!prefs.getProperty("before_upload_script", "").equals("")) {
				item.put("before_upload_script", prefs.getProperty("before_upload_script", ""));
			}
			if (!prefs.getProperty("after_upload_script", "").equals("")) {
				item.put("after_upload_script", prefs.getProperty("after_upload_script", ""));
			}

			if (!prefs.getProperty("before_dir_script", "").equals("")) {
				item.put("before_dir_script", prefs.getProperty("before_dir_script", ""));
			}
			if (!prefs.getProperty("after_dir_script", "").equals("")) {
				item.put("after_dir_script", prefs.getProperty("after_dir_script", ""));
			}
		}
		// FTP-family settings: login script, keystores, certificate acceptance and transfer modes.
		if (protocol.equals("ftp") || protocol.equals("") || protocol.equals("ftpes") || Common.V() < 11) {
			if (!prefs.getProperty("before_login_script", "").equals("")) {
				item.put("before_login_script", prefs.getProperty("before_login_script", ""));
			}

			if (!prefs.getProperty("keystore_path", "").equals("")) {
				item.put("keystore_path", prefs.getProperty("keystore_path", ""));
			}
			if (!prefs.getProperty("trustore_path", "").equals("")) {
				item.put("trustore_path", prefs.getProperty("trustore_path", ""));
			}
			if (!prefs.getProperty("keystore_pass", "").equals("")) {
				item.put("keystore_pass", prefs.getProperty("keystore_pass", ""));
			}
			if (!prefs.getProperty("key_pass", "").equals("")) {
				item.put("key_pass", prefs.getProperty("key_pass", ""));
			}
			if (!prefs.getProperty("acceptAnyCert", "").equals("")) {
				item.put("acceptAnyCert", prefs.getProperty("acceptAnyCert", "false"));
			}
			if (!prefs.getProperty("pasv", "").equals("")) {
				item.put("pasv", prefs.getProperty("pasv", "true"));
			}
			if (!prefs.getProperty("simple", "").equals("")) {
				item.put("simple", prefs.getProperty("simple", "true"));
			}
			if (!prefs.getProperty("", "").equals("")) {
				item.put("", prefs.getProperty("", "true"));
			}
			if (!prefs.getProperty("", "").equals("")) {
				item.put("", prefs.getProperty("", "true"));
			}
			if (!prefs.getProperty("no_stat", "").equals("")) {
				item.put("no_stat", prefs.getProperty("no_stat", "true"));
			}
			if (!prefs.getProperty("secure_data", "").equals("")) {
				item.put("secure_data", prefs.getProperty("secure_data", "true"));
			}
			if (!prefs.getProperty("ascii", "").equals("")) {
				item.put("ascii", prefs.getProperty("ascii", "false"));
			}
		}

		// The representation-files setting is copied only for glacier.
		if ((protocol.equals("glacier") || Common.V() < 11) && !prefs.getProperty("delete_xml_representation_files", "").equals("")) {
			item.put("delete_xml_representation_files", prefs.getProperty("delete_xml_representation_files", ""));
		}

		// Object-storage settings, covering gstorage as well.
		if (protocol.equals("") || protocol.equals("") || protocol.equals("gstorage") || Common.V() < 11) {

			if (!prefs.getProperty("no_bucket_check", "").equals("")) {
				item.put("no_bucket_check", prefs.getProperty("no_bucket_check", "false"));
			}

			if (!prefs.getProperty("server_side_encrypt", "").equals("")) {
				item.put("server_side_encrypt", prefs.getProperty("server_side_encrypt", "false"));
			}
			if (!prefs.getProperty("s3_accelerate", "").equals("")) {
				item.put("s3_accelerate", prefs.getProperty("s3_accelerate", "false"));
			}
			if (!prefs.getProperty("", "").equals("")) {
				item.put("", prefs.getProperty("", ""));
			}

			if (!prefs.getProperty("s3_storage_class", "").equals("")) {
				item.put("s3_storage_class", prefs.getProperty("s3_storage_class", ""));
			}
			if (!prefs.getProperty("s3_bucket_in_path", "").equals("")) {
				item.put("s3_bucket_in_path", prefs.getProperty("s3_bucket_in_path", "false"));
			}
			if (!prefs.getProperty("s3_stat_head_calls_double", "").equals("")) {
				item.put("s3_stat_head_calls_double", prefs.getProperty("s3_stat_head_calls_double", "false"));
			}
			if (!prefs.getProperty("s3_stat_head_calls", "").equals("")) {
				item.put("s3_stat_head_calls", prefs.getProperty("s3_stat_head_calls", "true"));
			}
			if (!prefs.getProperty("s3_sha256", "").equals("")) {
				item.put("s3_sha256", prefs.getProperty("s3_sha256", "false"));
			}
			if (!prefs.getProperty("s3_partial", "").equals("")) {
				item.put("s3_partial", prefs.getProperty("s3_partial", "false"));
			}

			if (!prefs.getProperty("multithreaded_s3", "").equals("")) {
				item.put("multithreaded_s3", prefs.getProperty("multithreaded_s3", "true"));
			}
			if (!prefs.getProperty("multithreaded_s3_download", "").equals("")) {
				item.put("multithreaded_s3_download", prefs.getProperty("multithreaded_s3_download", "false"));
			}
			if (!prefs.getProperty("s3_max_buffer_download", "").equals("")) {
				item.put("s3_max_buffer_download", prefs.getProperty("s3_max_buffer_download", "100"));
			}
			if (!prefs.getProperty("s3_buffer_download", "").equals("")) {
				item.put("s3_buffer_download", prefs.getProperty("s3_buffer_download", "10"));
			}
			if (!prefs.getProperty("s3_threads_download", "").equals("")) {
				item.put("s3_threads_download", prefs.getProperty("s3_threads_download", "3"));
			}

			if (!prefs.getProperty("server_side_encrypt_kms", "").equals("")) {
				item.put("server_side_encrypt_kms", prefs.getProperty("server_side_encrypt_kms", ""));
			}
			if (!prefs.getProperty("server_side_encrypt_kms_type", "").equals("")) {
				item.put("server_side_encrypt_kms_type", prefs.getProperty("server_side_encrypt_kms_type", ""));
			}

			if (!prefs.getProperty("s3_list_v2", "").equals("")) {
				item.put("s3_list_v2", prefs.getProperty("s3_list_v2", ""));
			}

			if (!prefs.getProperty("s3_rename_allowed_speed", "").equals("")) {
				item.put("s3_rename_allowed_speed", prefs.getProperty("s3_rename_allowed_speed", ""));
			}
			if (!prefs.getProperty("s3_max_retries", "").equals("")) {
				item.put("s3_max_retries", prefs.getProperty("s3_max_retries", ""));
			}
			if (!prefs.getProperty("s3_sha256_request_header", "").equals("")) {
				item.put("s3_sha256_request_header", prefs.getProperty("s3_sha256_request_header", ""));
			}

			if (!prefs.getProperty("s3_assume_role_region", "").equals("")) {
				item.put("s3_assume_role_region", prefs.getProperty("s3_assume_role_region", ""));
			}
			if (!prefs.getProperty("s3_assume_role_arn", "").equals("")) {
				item.put("s3_assume_role_arn", prefs.getProperty("s3_assume_role_arn", ""));
			}
			if (!prefs.getProperty("s3_check_sum", "").equals("")) {
				item.put("s3_check_sum", prefs.getProperty("s3_check_sum", ""));
			}

			if (!prefs.getProperty("s3_rolesanywhere", "").equals("")) {
				item.put("s3_rolesanywhere", prefs.getProperty("s3_rolesanywhere", ""));
			}
			if (!prefs.getProperty("s3_rolesanywhere_region", "").equals("")) {
				item.put("s3_rolesanywhere_region", prefs.getProperty("s3_rolesanywhere_region", ""));
			}
			if (!prefs.getProperty("s3_rolesanywhere_trust_anchor_arn", "").equals("")) {
				item.put("s3_rolesanywhere_trust_anchor_arn", prefs.getProperty("s3_rolesanywhere_trust_anchor_arn", ""));
			}
			if (!prefs.getProperty("s3_rolesanywhere_profile_arn", "").equals("")) {
				item.put("s3_rolesanywhere_profile_arn", prefs.getProperty("s3_rolesanywhere_profile_arn", ""));
			}
			if (!prefs.getProperty("s3_rolesanywhere_role_arn", "").equals("")) {
				item.put("s3_rolesanywhere_role_arn", prefs.getProperty("s3_rolesanywhere_role_arn", ""));
			}
			if (!prefs.getProperty("s3_rolesanywhere_private_cert", "").equals("")) {
				item.put("s3_rolesanywhere_private_cert", prefs.getProperty("s3_rolesanywhere_private_cert", ""));
			}
			if (!prefs.getProperty("s3_rolesanywhere_private_key", "").equals("")) {
				item.put("s3_rolesanywhere_private_key", prefs.getProperty("s3_rolesanywhere_private_key", ""));
			}
			if (!prefs.getProperty("s3_rolesanywhere_private_key_pass", "").equals("")) {
				item.put("s3_rolesanywhere_private_key_pass", prefs.getProperty("s3_rolesanywhere_private_key_pass", ""));
			}
			if (!prefs.getProperty("s3_roles_with_webidentity_arn", "").equals("")) {
				item.put("s3_roles_with_webidentity_arn", prefs.getProperty("s3_roles_with_webidentity_arn", ""));
			}
		}

		// SMB settings, including a fixed list of dialect, signing, Kerberos and QUIC keys.
		if (protocol.equals("") || protocol.equals("") || protocol.equals("") || protocol.equals("") || Common.V() < 11) {
			if (!prefs.getProperty("dfs_enabled", "").equals("")) {
				item.put("dfs_enabled", prefs.getProperty("dfs_enabled", ""));
			}
			if (!prefs.getProperty("write_timeout", "").equals("")) {
				item.put("write_timeout", prefs.getProperty("write_timeout", ""));
			}
			if (!prefs.getProperty("read_timeout", "").equals("")) {
				item.put("read_timeout", prefs.getProperty("read_timeout", ""));
			}

			if (!prefs.getProperty("smb3_required_signing", "").equals("")) {
				item.put("smb3_required_signing", prefs.getProperty("smb3_required_signing", ""));
			}
			String[] smb_keys = new String[] { "smb1_enabled", "encryption","min_dialect", "max_dialect","allow_unsigned_session_setup","","kerberos_credential","kerberos_principal","service_principal","smb_quic_enabled","smb_quic_server_name","acceptAnyCert" };
			for (int x = 0; x < smb_keys.length; x++) {
				if (!prefs.getProperty(smb_keys[x], "").equals("")) {
					item.put(smb_keys[x], prefs.getProperty(smb_keys[x], ""));
				}
			}
		}

		if (protocol.equals("azure") || Common.V() < 11) {
			if (!prefs.getProperty("sas_token", "").equals("")) {
				item.put("sas_token", prefs.getProperty("sas_token", ""));
			}

			if (!prefs.getProperty("upload_blob_type", "").equals("")) {
				item.put("upload_blob_type", prefs.getProperty("upload_blob_type", ""));
			}
			if (!prefs.getProperty("block_blob_upload_buffer_size", "").equals("")) {
				item.put("block_blob_upload_buffer_size", prefs.getProperty("block_blob_upload_buffer_size", ""));
			}
			if (!prefs.getProperty("block_blob_upload_threads ", "").equals("")) {
				item.put("block_blob_upload_threads ", prefs.getProperty("block_blob_upload_threads ", ""));
			}
			if (!prefs.getProperty("azure_user_delegation_client_tenant ", "").equals("")) {
				item.put("azure_user_delegation_client_tenant ", prefs.getProperty("azure_user_delegation_client_tenant ", ""));
			}
			if (!prefs.getProperty("azure_user_delegation_client_id ", "").equals("")) {
				item.put("azure_user_delegation_client_id ", prefs.getProperty("azure_user_delegation_client_id ", ""));
			}
			if (!prefs.getProperty("azure_user_delegation_client_secret ", "").equals("")) {
				item.put("azure_user_delegation_client_secret ", prefs.getProperty("azure_user_delegation_client_secret ", ""));
			}
			if (!prefs.getProperty("azure_user_delegation_refresh_token ", "").equals("")) {
				item.put("azure_user_delegation_refresh_token ", prefs.getProperty("azure_user_delegation_refresh_token ", ""));
			}
			if (!prefs.getProperty("oauth_profile", "").equals("")) {
				item.put("oauth_profile", prefs.getProperty("oauth_profile", ""));
			}
		}

		if (protocol.equals("gdrive") || Common.V() < 11) {
			if (!prefs.getProperty("team_drive", "").equals("")) {
				item.put("team_drive", prefs.getProperty("team_drive", ""));
			}
			if (!prefs.getProperty("gdrive_corpora", "").equals("")) {
				item.put("gdrive_corpora", prefs.getProperty("gdrive_corpora", ""));
			}
			if (!prefs.getProperty("gdrive_overwrite_keep_id", "").equals("")) {
				item.put("gdrive_overwrite_keep_id", prefs.getProperty("gdrive_overwrite_keep_id", ""));
			}
			if (!prefs.getProperty("gdrive_mdtm", "").equals("")) {
				item.put("gdrive_mdtm", prefs.getProperty("gdrive_mdtm", ""));
			}
			if (!prefs.getProperty("gdrive_delete_to_trash", "").equals("")) {
				item.put("gdrive_delete_to_trash", prefs.getProperty("gdrive_delete_to_trash", ""));
			}
			if (!prefs.getProperty("oauth_profile", "").equals("")) {
				item.put("oauth_profile", prefs.getProperty("oauth_profile", ""));
			}
		}

		if (protocol.equals("gstorage") || Common.V() < 11) {
			if (!prefs.getProperty("gstorage_with_s3_api", "").equals("")) {
				item.put("gstorage_with_s3_api", prefs.getProperty("gstorage_with_s3_api", ""));
			}
			if (!prefs.getProperty("gstorage_no_bucket_check", "").equals("")) {
				item.put("gstorage_no_bucket_check", prefs.getProperty("gstorage_no_bucket_check", ""));
			}
			if (!prefs.getProperty("oauth_profile", "").equals("")) {
				item.put("oauth_profile", prefs.getProperty("oauth_profile", ""));
			}
		}
		if (protocol.equals("onedrive") || protocol.equals("sharepoint") || protocol.equals("sharepoint2") || Common.V() < 11) {
			if (!prefs.getProperty("onedriveTenant", "").equals("")) {
				item.put("onedriveTenant", prefs.getProperty("onedriveTenant", ""));
			}
			if (!prefs.getProperty("onedrive_user_id", "").equals("")) {
				item.put("onedrive_user_id", prefs.getProperty("onedrive_user_id", ""));
			}
			if (!prefs.getProperty("onedrive_my_shares", "").equals("")) {
				item.put("onedrive_my_shares", prefs.getProperty("onedrive_my_shares", ""));
			}
			if (!prefs.getProperty("onedrive_share_name", "").equals("")) {
				item.put("onedrive_share_name", prefs.getProperty("onedrive_share_name", ""));
			}
			if (!prefs.getProperty("onedrive_shared_url", "").equals("")) {
				item.put("onedrive_shared_url", prefs.getProperty("onedrive_shared_url", ""));
			}
			if (!prefs.getProperty("one_drive_conflict_behaviour", "").equals("")) {
				item.put("one_drive_conflict_behaviour", prefs.getProperty("one_drive_conflict_behaviour", ""));
			}

			if (!prefs.getProperty("sharepoint_site_id", "").equals("")) {
				item.put("sharepoint_site_id", prefs.getProperty("sharepoint_site_id", ""));
			}
			if (!prefs.getProperty("sharepoint_site_path", "").equals("")) {
				item.put("sharepoint_site_path", prefs.getProperty("sharepoint_site_path", ""));
			}
			if (!prefs.getProperty("sharepoint_site_drive_name", "").equals("")) {
				item.put("sharepoint_site_drive_name", prefs.getProperty("sharepoint_site_drive_name", ""));
			}
			if (!prefs.getProperty("sharepoint_site_drive_name", "").equals("")) {
				item.put("sharepoint_site_drive_name", prefs.getProperty("sharepoint_site_drive_name", ""));
			}
			if (!prefs.getProperty("sharepoint_shared_url", "").equals("")) {
				item.put("sharepoint_shared_url", prefs.getProperty("sharepoint_shared_url", ""));
			}

			if (!prefs.getProperty("oauth_profile", "").equals("")) {
				item.put("oauth_profile", prefs.getProperty("oauth_profile", ""));
			}
		}

		if (protocol.equals("dropbox") || Common.V() < 11) {
			if (!prefs.getProperty("dropbox_team_member_email", "").equals("")) {
				item.put("dropbox_team_member_email", prefs.getProperty("dropbox_team_member_email", ""));
			}
			if (!prefs.getProperty("oauth_profile", "").equals("")) {
				item.put("oauth_profile", prefs.getProperty("oauth_profile", ""));
			}
		}

		if (protocol.equals("box") || Common.V() < 11) {
			if (!prefs.getProperty("box_client_id", "").equals("")) {
				item.put("box_client_id", prefs.getProperty("box_client_id", ""));
			}
			if (!prefs.getProperty("box_enterprise_id", "").equals("")) {
				item.put("box_enterprise_id", prefs.getProperty("box_enterprise_id", ""));
			}
			if (!prefs.getProperty("box_public_key_id", "").equals("")) {
				item.put("box_public_key_id", prefs.getProperty("box_public_key_id", ""));
			}
			if (!prefs.getProperty("box_private_key", "").equals("")) {
				item.put("box_private_key", prefs.getProperty("box_private_key", ""));
			}
			if (!prefs.getProperty("box_private_pass_phrase", "").equals("")) {
				item.put("box_private_pass_phrase", prefs.getProperty("box_private_pass_phrase", ""));
			}
			if (!prefs.getProperty("box_store_jwt_json", "").equals("")) {
				item.put("box_store_jwt_json", prefs.getProperty("box_store_jwt_json", ""));
			}
			if (!prefs.getProperty("box_jwt_config_content", "").equals("")) {
				item.put("box_jwt_config_content", prefs.getProperty("box_jwt_config_content", ""));
			}

			if (!prefs.getProperty("oauth_profile", "").equals("")) {
				item.put("oauth_profile", prefs.getProperty("oauth_profile", ""));
			}
		}

		if (protocol.equals("box") || protocol.equals("hadoop") || Common.V() < 11) {
			if (!prefs.getProperty("login_config", "").equals("")) {
				item.put("login_config", prefs.getProperty("login_config", ""));
			}
			if (!prefs.getProperty("oauth_profile", "").equals("")) {
				item.put("oauth_profile", prefs.getProperty("oauth_profile", ""));
			}
		}

		// Hadoop takes its listed keys plus every key in HadoopClient.KERBEROS_KEYS.
		if (protocol.equals("hadoop") || Common.V() < 11) {
			String[] hadoop_keys = new String[] { "kerberos_config", "acceptAnyCert", "user_realm", "auth_security", "gateway_url_prefix" };
			for (int x = 0; x < hadoop_keys.length; x++) {
				if (!prefs.getProperty(hadoop_keys[x], "").equals("")) {
					item.put(hadoop_keys[x], prefs.getProperty(hadoop_keys[x], ""));
				}
			}
			for (int x = 0; x < HadoopClient.KERBEROS_KEYS.length; x++) {
				String key = HadoopClient.KERBEROS_KEYS[x];
				if (!prefs.getProperty(key, "").equals("")) {
					item.put(key, prefs.getProperty(key, ""));
				}
			}

		}

		// Negotiate settings for the http family are expanded with replaceVariablesOnProperties
		// before they are added to the item, while the groups above copy raw values.
		if (protocol.equals("") || protocol.equals("") || protocol.equals("http") || protocol.equals("https")) {
			Properties krb = new Properties();
			for (int x = 0; x < HttpNegotiate.ITEM_KEYS.length; x++) {
				String key = HttpNegotiate.ITEM_KEYS[x];
				if (!prefs.getProperty(key, "").equals("")) {
					krb.put(key, prefs.getProperty(key, ""));
				}
			}
			item.putAll(replaceVariablesOnProperties(krb));
		}
		// NFS settings are expanded the same way before they are added.
		if (protocol.equals("")) {
			Properties nfs = new Properties();
			for (int x = 0; x < NFSClient.ITEM_KEYS.length; x++) {
				String key = NFSClient.ITEM_KEYS[x];
				if (!prefs.getProperty(key, "").equals("")) {
					nfs.put(key, prefs.getProperty(key, ""));
				}
			}
			item.putAll(replaceVariablesOnProperties(nfs));
		}

		// From version 11, keyvault_profile is always set, and is empty when prefs has none.
		if (Common.V() > 10) {
			item.put("keyvault_profile", prefs.getProperty("keyvault_profile", ""));
		}

		// last_error is reset to NONE on every call.
		item.put("last_error", "NONE");

		// The final key is always copied with a default of false. When its value is anything else,
		// it is expanded against the item, with prefs serving as info.
		item.put("", prefs.getProperty("", "false"));
		if (!item.getProperty("", "").equals("") && !item.getProperty("", "").equals("false"))
			item.put("", replace_vars_line(item.getProperty("", ""), item, prefs));
	}
	/**
	 * Idle clients keyed by poolKey. It must be set before getClient handles a url that is not a
	 * file url.
	 */
	public Properties pools = null;

	//The pool key: the base url, plus the connection's identity for protocols that negotiate one.
	protected String poolKey(VRL vrl, Properties settings, Properties item) {
		String base_url = Common.getBaseUrl(vrl.toString());
		boolean nfs = vrl.getProtocol().equalsIgnoreCase("");
		boolean smb = isSmb(vrl);
		String p = vrl.getProtocol().toLowerCase();
		boolean web = p.equals("") || p.equals("") || p.equals("http") || p.equals("https");
		boolean s3 = isS3(vrl);
		if (!nfs && !smb && !web && !s3)
			return base_url;
		GenericClient who = nfs ? new NFSClient(vrl.toString(), "QualaLor7", null) : (smb ? new SMB1Client(vrl.toString(), "QualaLor7", null) : (s3 ? new S3Client(vrl.toString(), "QualaLor7", null) : (p.startsWith("") ? new WebDAVClient(vrl.toString(), "QualaLor7", null) : new HTTPClient(vrl.toString(), "QualaLor7", null))));
		if (settings != null) {
			//Task settings first, then the connection profile over them.
			Properties told = nfs ? NFSClient.identitySettings(settings) : (smb ? SMB1Client.identitySettings(settings) : (s3 ? S3Client.identitySettings(settings) : HttpNegotiate.identitySettings(settings)));
			told.putAll(nfs ? NFSClient.identitySettings(loadConnectProfile(vrl)) : (smb ? SMB1Client.identitySettings(loadConnectProfile(vrl)) : (s3 ? S3Client.identitySettings(loadConnectProfile(vrl)) : HttpNegotiate.identitySettings(loadConnectProfile(vrl)))));
			who.setupConfig(replaceVariablesOnProperties(told), null);
		}
		if (item != null)
			who.setupConfig(GenericClient.copyConnectionItems(item), item);
		return base_url + (nfs ? NFSClient.connectionKey(who) : (smb ? SMB1Client.connectionKey(who) : (s3 ? S3Client.connectionKey(who) : HttpNegotiate.connectionKey(who))));
	}
	//Protocol family tests, for poolKey and cache_client.
	static boolean isS3(VRL vrl) {
		String p = vrl.getProtocol().toLowerCase();
		return p.equals("") || p.equals("");
	}

	static boolean isSmb(VRL vrl) {
		String p = vrl.getProtocol().toLowerCase();
		return p.equals("") || p.equals("") || p.equals("") || p.equals("");
	}

	/**
	 * File urls get a new client every time and are never pooled. Other urls take the first idle
	 * client from the pool, or create, configure and log in a new one. A pooled client is returned
	 * as it is, without new settings. S3CrushClient logs in with the parent of the url's path.
	 */
	protected GenericClient getClient(VRL vrl, Properties settings, Properties item) throws Exception {
		GenericClient c = null;
		if (vrl.getProtocol().toUpperCase().equals("FILE")) {
			c = Common.getClientReplication(vrl.toString(), "QualaLor7", null, settings.getProperty("name", ""));
			setClientConfig(settings, c, vrl);
			Properties tempPrefs = GenericClient.copyConnectionItems(item);
			c.setupConfig(tempPrefs, item);
		} else {
			String base_url = poolKey(vrl, settings, item);
			Vector pool_src = null;
			pool_src = (Vector) pools.get(base_url);
			if (pool_src == null) {
				pool_src = new Vector();
				pools.put(base_url, pool_src);
			}
			if (pool_src.size() > 0) {
				c = (GenericClient) pool_src.remove(0);
			}
			if (c == null) {
				c = Common.getClientReplication(vrl.toString(), "QualaLor7", null, settings.getProperty("name", ""));

				setClientConfig(settings, c, vrl);
				Properties tempPrefs = GenericClient.copyConnectionItems(item);
				c.setupConfig(tempPrefs, item);
				if (c instanceof S3CrushClient)
					c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
				else
					c.login(vrl.getUsername(), vrl.getPassword(), "");
			}
		}
		// Upload scanning is switched on for every client handed out while job scanning is on.
		if (Scanners.jobsOn())
			c.setConfig("scan_uploads", "true"); //Scan uploads when job scanning is on
		return c;
	}

	/**
	 * Adds a client to the end of its pool. For nfs, smb and s3 clients the key gets the identity
	 * suffix read from the client itself. File urls and null clients are not pooled.
	 */
	protected void cache_client(VRL vrl, GenericClient c) {
		if (!vrl.getProtocol().toUpperCase().equals("FILE") && c != null) {
			String base_url = Common.getBaseUrl(vrl.toString());
			//The same identity suffix poolKey adds
			if (vrl.getProtocol().equalsIgnoreCase(""))
				base_url += NFSClient.connectionKey(c);
			else if (isSmb(vrl))
				base_url += SMB1Client.connectionKey(c);
			else if (isS3(vrl) && c instanceof S3Client)
				base_url += S3Client.connectionKey(c);
			Vector pool_src = null;
			pool_src = (Vector) pools.get(base_url);
			if (pool_src == null) {
				pool_src = new Vector();
				pools.put(base_url, pool_src);
			}
			pool_src.add(c);
		}
	}

	/**
	 * A TaskTools view of this task. Each call goes straight to the task, and the variable renders
	 * read the task's info at call time.
	 */
	public TaskTools getTaskTools() {
		class TaskToolsWrapper extends TaskTools {
			Task t = null;

			public TaskToolsWrapper(Task t) {
				this.t = t;
			}

			public void addStat(Properties item, boolean b) {
				t.addStat(item, b);
			}

			public void setClientConfig(Properties prefs, GenericClient c_dest, VRL vrl) throws Exception {
				t.setClientConfig(prefs, c_dest, vrl);
			}

			public String replace_vars_line(String the_line, Properties item) {
				return t.replace_vars_line(the_line, item, t.info);
			}
			public String replace_vars_path(String the_line, Properties item) {
				return t.replace_vars_path(the_line, item, t.info);
			}

			/**
			 * Delegates to Start.checkStatus with this task's tracker.
			 */
			public void checkJobStatus() throws Exception {
				Start.checkStatus(t.tracker, t);
			}

			public void msg(Exception e) {
				t.msg(e);
			}

			public void msg(String s) {
				t.msg(s);
			}
		}
		return new TaskToolsWrapper(this);
	}
	/**
	 * When true, url and parent_url marks, and the Variables used for url values, render the
	 * credential-hiding safe form.
	 */
	protected boolean use_safe_url = false;
	/**
	 * Built by the constructors. Its methods are found by name with getDeclaredMethod, which sees
	 * only methods declared on the bridge's own class, not inherited ones.
	 */
	public Object task_bridge = null;
}
