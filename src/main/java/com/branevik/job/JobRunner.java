package com.branevik.job;

import com.branevik.client.As2Msg;
import com.branevik.client.CertPinStore;
import com.branevik.client.Common;
import com.branevik.client.HeapDumper;
import com.branevik.client.scan.Scanners;
import com.branevik.job.items.ItemMemory;
import com.branevik.job.link.CallClient;
import com.branevik.job.link.Connection;
import com.branevik.job.link.ItemStream;
import com.branevik.job.link.LinkLog;
import com.branevik.job.link.Msg;
import com.branevik.job.link.Transport;
import com.branevik.job.link.Values;
import com.branevik.job.svc.RunContext;
import com.branevik.job.svc.RunnerBridge;
import com.branevik.job.svc.Svc;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsPeer;
import com.sun.management.ThreadMXBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The runner process a supervisor pipes stdin and stdout to. It reads frames
 * from the supervisor, runs what it is given in a thread per run, watches the
 * live tracker of each run once a second, and sends back what changed along
 * with heap, collector and allocation figures.
 *
 * Logging goes to stderr only. stdout belongs to the wire, and anything
 * printed into it would be read as frames.
 */
public class JobRunner implements Connection.Handler {

	/**
	 * One run in progress. The assignment is what the run was given. The
	 * tracker is that run's live tracker, filled in once the engine has
	 * registered it. The rows are the live items of that run, told apart by
	 * identity. The ring holds what it allocated over the last minute, one
	 * slot per beat.
	 */
	static final class Run {
		final String id;
		final long epoch;
		final Map assign;
		volatile Properties tracker = null;
		/**
		 * A status given before the tracker is found. tracker() writes it in once found.
		 */
		volatile String pending_status = null;
		volatile boolean ended = false;
		/**
		 * Keyed by identity because Properties compares by content, so two items whose values
		 * happen to match would otherwise share one row.
		 */
		final IdentityHashMap<Object, Row> rows = new IdentityHashMap<>();
		long next_row = 0;
		String flow_sig = "";
		boolean started_sent = false;
		/**
		 * Empty until a pause or running status has been sent.
		 */
		String pause_sent = "";
		Thread thread;
		final long began = System.currentTimeMillis();
		long items_max = 0;
		long alloc_total = 0;
		/**
		 * One slot per beat, 60 beats in all, which is about a minute at one beat a second.
		 */
		final long[] alloc_ring = new long[60];
		int alloc_at = 0;

		Run(String id, long epoch, Map assign) {
			this.id = id;
			this.epoch = epoch;
			this.assign = assign;
		}

		long alloc60() {
			long s = 0;
			for (long a : alloc_ring)
				s += a;
			return s;
		}
	}

	/**
	 * One live item of a run. The id is a counter of the runner's, so a row
	 * stays the same row for as long as its item is in the tracker.
	 */
	static final class Row {
		final long id;
		boolean ended = false;
		Map<String, String> text = new HashMap<>();

		Row(long id) {
			this.id = id;
		}
	}

	final Connection link;
	final LinkLog log;
	final String runner_id;
	final File work;
	final CallClient calls;
	final ConcurrentHashMap<String, Run> runs = new ConcurrentHashMap<>();
	/**
	 * Pool threads are daemons, so they never hold the JVM open.
	 */
	final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "runner-work");
		t.setDaemon(true);
		return t;
	});
	final ArrayList<Map> events = new ArrayList<>();
	final ArrayList<Map> notices = new ArrayList<Map>();
	long gc_last_time = 0;
	long gc_last_at = System.currentTimeMillis();
	double gc_share = 0;
	long full_since = 0;
	long forced_gc_at = 0;
	/**
	 * -1 makes the first beat count as having seen a collection.
	 */
	long gc_last_count = -1;
	long gc_seen_at = System.currentTimeMillis();
	long old_last = 0;
	/**
	 * The cumulative allocated bytes of each thread id as of the last beat.
	 */
	HashMap<Long, Long> thread_alloc = new HashMap<>();
	final ThreadMXBean tmx = allocMeter();
	static final int ITEMS_SHOWN = 1000;
	/**
	 * 524288 bytes.
	 */
	static final int BATCH_BYTES = 512 * 1024;

	JobRunner(Connection link, String runner_id, File work, LinkLog log) {
		this.link = link;
		this.runner_id = runner_id;
		this.work = work;
		this.log = log;
		this.calls = new CallClient(log);
	}

	/**
	 * Entry point of the runner process: an optional -JOB_RUNNER word, then the
	 * runner id and the work folder. Serves the supervisor until the link closes.
	 */
	public static void main(String[] args) throws Exception {
		Fips.requireStarted("a job runner");
		// Keep our stdout for the wire only. Frames are written straight to it.
		// System.out then points at stderr, so a stray print cannot corrupt them.
		OutputStream frames = new FileOutputStream(FileDescriptor.out);
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.err), true));

		int a = 0;
		// The leading -JOB_RUNNER word, when there is one, is skipped.
		if (args.length > a && args[a].toUpperCase().startsWith("-JOB_RUNNER"))
			a++;
		// With no arguments the id is "runner" and the work folder is ".". For "-JOB_RUNNER r1 w",
		// the id is r1 and the folder is w.
		String runner_id = args.length > a ? args[a] : "runner";
		File work = new File(args.length > a + 1 ? args[a + 1] : ".");

		System.setProperty("java.awt.headless", "true");
		// Marks this JVM as a remote job runner.
		System.getProperties().put("crushmft.remote_job_broker", "true");
		JobBroker.THIS_IS_JOB_BROKER = true;
		// Jobs are allowed until the host's license features say otherwise.
		Common.System2.put("enterprise_level", "1");
		// Code that reads the version finds one even without a front here.
		if (System.getProperty("crushmft.version") == null)
			System.getProperties().put("crushmft.version", "27");
		// Questions this process cannot answer itself go to the host through the bridge.
		System.setProperty("crushmft.task_bridge", "com.branevik.job.svc.RunnerBridge");
		JobBroker.task_bridge = new RunnerBridge();
		CertPinStore.pin_accept_any = true;
		// The trusted domains and first-use pin rules come from the host's
		// settings and are read each time they are needed.
		CertPinStore.trust_override = CertPinStore.domainList(() -> trusted_domains);
		CertPinStore.first_pin_policy = CertPinStore.scopeList(() -> first_pin_scopes,
				"smtp,syslog,mq,webhook,ai,otp,oidc,saml", () -> first_pin_names);
		// Pin refusals are reported to the host as alerts.
		CertPinStore.refusal_listener = info -> {
			Svc.notice("alerts", "cert_pin", Values.of("info", Svc.plain(info)));
		};
		// Tokens missing here are asked of the host.
		Common.refresh_tokens = new TokenCache();
		// OIDC lookups go to the host.
		Common.host_fetch = JobRunner::fetch;

		LinkLog log = new LinkLog() {
			@Override
			public void log(int level, String text) {
				if (level <= 1)
					System.err.println("runner: " + text);
			}

			@Override
			public void log(int level, Throwable t) {
				if (level <= 1)
					t.printStackTrace();
			}
		};

		Transport t = Transport.streams(new FileInputStream(FileDescriptor.in), frames, "supervisor", null);
		Connection c = Connection.trusted(t, "supervisor", log);
		c.silence_ms = 30000L;
		JobRunner r = new JobRunner(c, runner_id, work, log);
		r.start();
		// The lock is r's own monitor, the same one closed() notifies. The one-second timeout
		// re-checks isOpen even if no notify arrives.
		synchronized (r) {
			while (c.isOpen())
				r.wait(1000);
		}
		log.log(0,
				"the supervisor is gone (" + c.closeReason() + "), the runner ends with " + r.runs.size() + " runs");
		// Exits outright, because the run threads are not daemons and would otherwise keep the JVM
		// alive after the supervisor has gone.
		System.exit(0);
	}

	void start() {
		calls.attach(link);
		Svc.attach(calls, this::notice);
		link.start(this);
		daemon("runner-tick", this::tickLoop);
		daemon("runner-log", this::logLoop);
		// Tells the supervisor this runner is up, with its pid, heap ceiling and FIPS state.
		link.sendQuiet(Msg.HELLO, Values.of("runner", runner_id,
				"pid", ProcessHandle.current().pid(), "heap_max", Runtime.getRuntime().maxMemory(),
				"fips", FipsPeer.field()));
	}

	static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void frame(Connection c, int type, Map body) throws Exception {
		// Frame types: 24 assign, 25 command, 514 call reply, 513 call alive, 28 signal. Others
		// are ignored.
		switch (type) {
			case Msg.ASSIGN:
				assign(body);
				break;
			case Msg.COMMAND:
				command(body);
				break;
			case Msg.REPLY:
				calls.reply(body);
				break;
			case Msg.ALIVE:
				calls.alive(body);
				break;
			case Msg.SIGNAL:
				signal(body);
				break;
			default:
				break;
		}
	}

	@Override
	public void closed(Connection c, String why) {
		synchronized (this) {
			notifyAll();
		}
	}

	// ---- assignment -----------------------------------------------------------------

	void assign(Map a) {
		String id = Values.s(a, "run");
		long epoch = Values.n(a, "epoch", 1);
		if (runs.containsKey(id)) {
			// A run id already held here is refused, and nothing is started.
			link.sendQuiet(Msg.REFUSE,
					Values.of("run", id, "epoch", epoch, "code", "busy_run", "text", "this runner already has run " + id));
			return;
		}
		Run r = new Run(id, epoch, a);
		// The run is registered before type 20 goes out and before its thread starts, so a command
		// that arrives at once finds it.
		runs.put(id, r);
		link.sendQuiet(Msg.ACCEPT, Values.of("run", id, "epoch", epoch, "runner", runner_id));
		// The thread name "run:<job>:<id>" is what ofRun, runOf and threads() match on. Threads
		// that carry the id as a segment are counted as belonging to the run.
		r.thread = new Thread(() -> execute(r), "run:" + Values.s(a, "job") + ":" + id);
		r.thread.start();
	}

	void execute(Run r) {
		Map a = r.assign;
		Properties info = null;
		String error = "";
		// Ties this thread's work to the run.
		RunContext.bind(r.id);
		try {
			// A job_def that is not a Properties fails the cast. That is caught below and reported
			// as the run's error.
			Properties params = (Properties) Values.legacy(Values.map(a, "job_def"));
			if (!Values.s(a, "engine_name").equals(""))
				params.put("ran_on_engine", Values.s(a, "engine_name"));
			// Assigned values reach the job as META_ parameters.
			Map values = Values.map(a, "values");
			for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				String k = String.valueOf(e.getKey());
				// The prefix test ignores case. "meta_x" is kept as is, while "x" becomes
				// "META_x".
				params.put(k.toUpperCase().startsWith("META_") ? k : "META_" + k, String.valueOf(e.getValue()));
			}
			// The authority and profile rule the run was assigned with.
			if (a.get("authority") instanceof Map)
				params.put("rbac_authority", Values.legacy(a.get("authority")));
			if (a.get("profile_rule") instanceof Map)
				params.put("rbac_profile_rule", Values.legacy(a.get("profile_rule")));
			else
				params.remove("rbac_profile_rule");

			if (Values.b(a, "restore"))
				params.put("restore_job", "true");
			params.put("new_job_id_run", r.id);
			Vector items = items(a);
			Properties user_info = a.get("user_info") instanceof Map ? (Properties) Values.legacy(a.get("user_info")) : null;
			Properties user = a.get("user") instanceof Map ? (Properties) Values.legacy(a.get("user")) : null;
			String job_log_name = Values.s(a, "job_log_name",
					System.getProperty("crushmft.job_log_name", "{scheduleName}_{id}.log"));
			info = JobBroker.runLocalJob(params, Values.s(a, "job"), r.id, items, null,
					user_info, user, job_log_name, false, Values.b(a, "want_items"));
		} catch (Throwable t) {
			error = String.valueOf(t.getMessage() == null ? t.toString() : t.getMessage());
			log.log(0, "run " + r.id + " failed: " + t);
			log.log(1, t);
		}
		// Marked ended before the final observe, so the tick loop stops observing it. The last
		// observe then runs under this runner's lock, never alongside a tick.
		r.ended = true;

		// The tracker is the result of the run.
		Properties tracker = info != null && info.get("tracker") instanceof Properties
				? (Properties) info.get("tracker")
				: r.tracker;
		if (tracker != null) {
			r.tracker = tracker;
			// One last look, so the final state of the rows and flow is sent.
			synchronized (this) {
				observe(r);
			}
		}
		// The run left this runner instead of finishing.
		if (info != null && info.containsKey("run_left")) {
			Map left = Values.of("e", "run.left", "run", r.id, "epoch", r.epoch, "runner", runner_id,
					"how", info.getProperty("run_left_how", ""), "why", info.getProperty("run_left", ""),
					"items_max", r.items_max, "alloc", r.alloc_total);
			int n = leftThreads(r);
			if (n > 0)
				left.put("threads_left", (long) n);
			event(left);
			flushEvents();
			// The run is removed only after its events are flushed. A command arriving before that
			// still finds it.
			runs.remove(r.id);
			return;
		}

		Map end = Values.of("e", "run.end", "run", r.id, "epoch", r.epoch, "runner", runner_id);
		String status = tracker == null ? "error" : tracker.getProperty("status", "error");
		// An exception overrides only a status of running or empty. A status the tracker already
		// set, such as cancelled, is kept.
		if (!error.equals("") && (status.equals("running") || status.equals("")))
			status = "error";
		end.put("status", status);
		if (tracker != null) {
			end.put("start", tracker.getProperty("start", ""));
			end.put("end", tracker.getProperty("end", System.currentTimeMillis() + ""));
			Properties sum = new Properties();
			try {
				// A failure here leaves files and bytes at "0" and does not stop the end event.
				JobFilesHandler.addTransferStats(sum, tracker);
			} catch (Throwable t) {
			}
			end.put("files", sum.getProperty("files_transferred", "0"));
			end.put("bytes", sum.getProperty("bytes_transferred", "0"));
			end.put("history", tracker.getProperty("history_obj_path", ""));
			end.put("log", tracker.getProperty("log_file", ""));
			if (tracker.get("errors") instanceof Vector)
				end.put("errors", ((Vector) tracker.get("errors")).size() + "");
			end.put("last_error", lastError(tracker, info));
		}
		end.put("error", error);
		if (info != null) {
			end.put("values", Values.strings(info));
			// The items the run produced, written to a file for the host.
			try {
				if (Values.b(a, "want_items") && info.get("newItems") instanceof Vector)
					end.put("items_file", writeItems(r.id + ".out", (Vector) info.get("newItems")));
			} catch (IOException e) {
				end.put("items_error", e.getMessage());
			}
			// The whole job info, as a Java object stream.
			if (Values.b(a, "return_tracker")) {
				try {
					File f = new File(work, r.id + ".info");
					Files.write(f.toPath(), javaBytes(info));
					end.put("info_file", f.getPath());
				} catch (IOException e) {
					end.put("info_error", e.toString());
				}
			}
		}

		end.put("items_max", r.items_max);
		end.put("alloc", r.alloc_total);
		int left = leftThreads(r);
		if (left > 0)
			end.put("threads_left", (long) left);
		event(end);
		flushEvents();
		runs.remove(r.id);
	}

	/**
	 * The threads still named for this run, looked at for up to two seconds
	 * so that ones about to finish are not counted.
	 */
	static int leftThreads(Run r) {
		int n = 0;
		// 20 looks, 100 ms apart, give up to two seconds. The result is 0 as soon as one look
		// finds none.
		for (int x = 0; x < 20; x++) {
			n = 0;
			java.lang.management.ThreadMXBean mx = ManagementFactory.getThreadMXBean();
			// The calling thread is left out because, when called from execute, it is the run's
			// own "run:..." thread.
			long self = Thread.currentThread().getId();
			for (ThreadInfo i : mx.getThreadInfo(mx.getAllThreadIds(), 0)) {
				if (i != null && i.getThreadId() != self && ofRun(i.getThreadName(), r.id))
					n++;
			}
			if (n == 0)
				return 0;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		return n;
	}

	Vector items(Map a) throws IOException {
		if (a.get("items") instanceof List)
			return (Vector) Values.legacy(a.get("items"));
		String f = Values.s(a, "items_file");
		if (!f.equals(""))
			return ItemStream.readFile(new File(f));
		return new Vector();
	}

	String writeItems(String name, Vector items) throws IOException {
		File f = new File(work, name + ".items");
		ItemStream.writeFile(f, items);
		return f.getPath();
	}

	/**
	 * A plain java object stream, because a job info carries entries the link
	 * classes do not know.
	 */
	static byte[] javaBytes(Object o) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(b);
		oos.writeObject(o);
		oos.close();
		return b.toByteArray();
	}

	// ---- the live tracker -----------------------------------------------------------

	Properties tracker(Run r) {
		if (r.tracker != null)
			return r.tracker;
		// The engine registers its tracker in this JVM's own running_tasks.
		Vector running = (Vector) Common.System2.get("running_tasks");
		if (running == null)
			return null;
		Object[] all = running.toArray();
		for (int x = 0; x < all.length; x++) {
			if (all[x] instanceof Properties && r.id.equals(((Properties) all[x]).getProperty("id"))) {
				r.tracker = (Properties) all[x];
				// A command given before the tracker existed is applied once, when the tracker is
				// first found.
				if (r.pending_status != null)
					r.tracker.put("status", r.pending_status);
				return r.tracker;
			}
		}
		return null;
	}

	/**
	 * Once a second observes the runs that have not ended and sends a beat;
	 * four times a second flushes the queued events and notices.
	 */
	void tickLoop() {
		long last_beat = 0;
		while (link.isOpen()) {
			try {
				Thread.sleep(250);
				long now = System.currentTimeMillis();
				if (now - last_beat >= 1000) {
					last_beat = now;
					// The same lock execute takes for its last observe, so a run's rows and
					// signatures are never updated by two threads at once.
					synchronized (this) {
						for (Run r : runs.values()) {
							if (!r.ended)
								observe(r);
						}
					}
					beat();
				}
				flushEvents();
				flushNotices();
			} catch (Throwable t) {
				log.log(1, t);
			}
		}
	}

	/**
	 * Queues what changed in the run's tracker since the last look: the start
	 * of the run, rows starting, progressing, ending and going, the paused or
	 * running status, and the flow.
	 */
	void observe(Run r) {
		Properties tracker = tracker(r);
		if (tracker == null)
			return;
		if (!r.started_sent) {
			r.started_sent = true;
			String state = System.getProperty("crushmft.jobs_location", "./") + "jobs/"
					+ tracker.getProperty("scheduleName", "") + "/inprogress/" + r.id + ".XML";
			event(Values.of("e", "run.start", "run", r.id, "epoch", r.epoch, "runner", runner_id,
					"time", System.currentTimeMillis(), "log", tracker.getProperty("log_file", ""),
					"job", tracker.getProperty("scheduleName", ""),
					"state", new File(state).getAbsolutePath()));
		}

		Object[] rows = tracker.get("active_items") instanceof Vector ? ((Vector) tracker.get("active_items")).toArray()
				: new Object[0];
		Set<Object> seen = Collections
				.newSetFromMap(new IdentityHashMap<Object, Boolean>());
		for (int x = 0; x < rows.length; x++) {
			if (!(rows[x] instanceof Properties))
				continue;
			Properties row = (Properties) rows[x];
			seen.add(row);
			Map<String, String> text = text(row);
			// items_max is the peak count of items or new items over any row, across every look at
			// the run.
			r.items_max = Math.max(r.items_max, Math.max(count(text.get("items_count")), count(text.get("newItems_count"))));
			Row st = r.rows.get(row);
			if (st == null) {
				// Row ids start at 1. Snapshot reports -1 for an item not yet observed.
				st = new Row(++r.next_row);
				r.rows.put(row, st);
				Properties prefs = row.get("prefs") instanceof Properties ? (Properties) row.get("prefs") : new Properties();
				event(Values.of("e", "step.start", "run", r.id, "row", st.id,
						"task", row.getProperty("connectionId", ""), "type", prefs.getProperty("type", ""),
						"name", prefs.getProperty("name", ""), "values", new LinkedHashMap(text)));
				st.text = text;
			} else if (!st.ended) {
				LinkedHashMap changed = new LinkedHashMap();
				for (Map.Entry<String, String> e : text.entrySet()) {
					// Only keys present now are compared. A key that disappears from the row is
					// never reported.
					if (!e.getValue().equals(st.text.get(e.getKey())))
						changed.put(e.getKey(), e.getValue());
				}
				if (!changed.isEmpty())
					event(Values.of("e", "step.progress", "run", r.id, "row", st.id, "values", changed));
				st.text = text;
			}
			if (!st.ended && "done".equals(row.getProperty("status"))) {
				st.ended = true;
				event(Values.of("e", "step.end", "run", r.id, "row", st.id,
						"status", !row.getProperty("error", "").equals("") && !row.getProperty("error", "").equals("null") ? "error" : "done",
						"items_out", text.getOrDefault("newItems_count", ""), "error", row.getProperty("error", "")));
			}
		}
		ArrayList gone = new ArrayList();
		// Rows no longer in active_items are folded and forgotten. If the same item shows up again
		// it gets a new row id.
		for (Iterator<Map.Entry<Object, Row>> it = r.rows.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Object, Row> e = it.next();
			if (!seen.contains(e.getKey())) {
				gone.add(e.getValue().id);
				it.remove();
			}
		}
		if (!gone.isEmpty())
			event(Values.of("e", "step.fold", "run", r.id, "rows", gone));

		String now = tracker.getProperty("status", "").toLowerCase();
		String pause = now.indexOf("paused") >= 0 ? "paused" : (now.equals("running") ? "running" : null);
		// A first "running" is not reported, because pause_sent starts empty. Only a pause, and
		// then the return to running, produce events.
		if (pause != null && !pause.equals(r.pause_sent) && !(pause.equals("running") && r.pause_sent.equals(""))) {
			r.pause_sent = pause;
			event(Values.of("e", "run.status", "run", r.id, "epoch", r.epoch, "status", pause));
		}

		Object flow = tracker.get("flow");
		if (flow != null) {
			Object reduced;
			// Steps change the flow while it is read, so it is read under the tracker's lock.
			synchronized (tracker) {
				reduced = plain(JobBroker.reducedTracker(single("flow", flow)).get("flow"));
			}
			// The reduced flow is built from LinkedHashMaps in the tracker's own order, so its
			// string form changes only when the flow does.
			String sig = String.valueOf(reduced);
			if (!sig.equals(r.flow_sig)) {
				r.flow_sig = sig;
				event(Values.of("e", "run.flow", "run", r.id, "flow", reduced));
			}
		}
	}

	static long count(String s) {
		try {
			// A missing or non-numeric count reads as 0.
			return s == null ? 0 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The tracker's own error, or else the last recorded one, prefixed with
	 * the name of its task when the error tasks line up with the errors.
	 */
	static String lastError(Properties tracker, Properties info) {
		String own = tracker.getProperty("error", "");
		if (!own.equals(""))
			return own;
		if (!(tracker.get("errors") instanceof Vector) || ((Vector) tracker.get("errors")).isEmpty())
			return "";
		Vector errors = (Vector) tracker.get("errors");
		Object e = errors.lastElement();
		String words = e instanceof Throwable
				? (((Throwable) e).getMessage() == null ? e.toString() : ((Throwable) e).getMessage())
				: String.valueOf(e);
		Object tasks = info == null ? null : info.get("error_tasks");
		// The task name is added only when there is one error task per error, so the last task
		// matches the last error.
		if (tasks instanceof Vector && ((Vector) tasks).size() == errors.size()
				&& ((Vector) tasks).lastElement() instanceof Properties) {
			String name = ((Properties) ((Vector) tasks).lastElement()).getProperty("name", "").trim();
			if (!name.equals(""))
				words = name + ": " + words;
		}
		return words.trim();
	}

	static Properties single(String k, Object v) {
		Properties p = new Properties();
		p.put(k, v);
		return p;
	}

	static Map<String, String> text(Properties row) {
		LinkedHashMap<String, String> m = new LinkedHashMap<>();
		Object[] entries;
		// Tasks write into the row while it is read here.
		synchronized (row) {
			// Only String values are copied. Counts for the item vectors are added below when the
			// row has not set them.
			entries = row.entrySet().toArray();
		}
		for (int x = 0; x < entries.length; x++) {
			Map.Entry e = (Map.Entry) entries[x];
			if (e.getValue() instanceof String)
				m.put(String.valueOf(e.getKey()), (String) e.getValue());
		}
		if (!m.containsKey("items_count") && row.get("items") instanceof Vector)
			m.put("items_count", ((Vector) row.get("items")).size() + "");
		if (!m.containsKey("newItems_count") && row.get("newItems") instanceof Vector)
			m.put("newItems_count", ((Vector) row.get("newItems")).size() + "");
		return m;
	}

	static Object plain(Object v) {
		// Anything other than null, String, Boolean, Long, Integer, Map or List is sent as its
		// string form. A Double becomes text.
		if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long || v instanceof Integer)
			return v;
		if (v instanceof Map) {
			LinkedHashMap m = new LinkedHashMap();
			Object[] entries;
			synchronized (v) {
				entries = ((Map) v).entrySet().toArray();
			}
			for (int x = 0; x < entries.length; x++) {
				Map.Entry e = (Map.Entry) entries[x];
				m.put(String.valueOf(e.getKey()), plain(e.getValue()));
			}
			return m;
		}
		if (v instanceof List) {
			ArrayList l = new ArrayList();
			Object[] items = ((List) v).toArray();
			for (int x = 0; x < items.length; x++)
				l.add(plain(items[x]));
			return l;
		}
		return String.valueOf(v);
	}

	/**
	 * The url and type of the first items each row holds, for one task or for
	 * all of them when the task is empty. The sizes are of the full lists.
	 */
	List rowItems(Run r, String task) {
		ArrayList out = new ArrayList();
		Properties tracker = tracker(r);
		if (tracker == null)
			return out;
		Object[] rows = tracker.get("active_items") instanceof Vector ? ((Vector) tracker.get("active_items")).toArray()
				: new Object[0];
		for (int x = 0; x < rows.length; x++) {
			if (!(rows[x] instanceof Properties))
				continue;
			Properties row = (Properties) rows[x];
			if (!task.equals("") && !task.equals(row.getProperty("connectionId", "")))
				continue;
			Map m = Values.of("task", row.getProperty("connectionId", ""));
			firstItems(m, "items", row.get("items"));
			firstItems(m, "newItems", row.get("newItems"));
			out.add(m);
		}
		return out;
	}

	/**
	 * The items of one of the row's lists, up to ITEMS_SHOWN of them, and the
	 * size of the full list.
	 */
	static void firstItems(Map m, String name, Object o) {
		ArrayList shown = new ArrayList();
		int size = 0;
		if (o instanceof List) {
			List l = (List) o;
			// A task may be writing into this list while it is read here.
			synchronized (l) {
				size = l.size();
				// The size is of the whole list, but at most ITEMS_SHOWN entries are copied, all
				// under the list's lock.
				for (int x = 0; x < size && x < ITEMS_SHOWN; x++) {
					Object item = l.get(x);
					if (item instanceof Properties) {
						shown.add(Values.of("url", ((Properties) item).getProperty("url", ""),
								"type", ((Properties) item).getProperty("type", "")));
					}
				}
			}
		}
		m.put(name, shown);
		m.put(name + "_size", (long) size);
	}

	/**
	 * The status and every row, on request.
	 */
	Map snapshot(Run r) {
		Properties tracker = tracker(r);
		Map m = Values.of("e", "run.snapshot", "run", r.id, "epoch", r.epoch, "runner", runner_id);
		if (tracker == null)
			return m;
		m.put("status", tracker.getProperty("status", ""));
		ArrayList rows = new ArrayList();
		Object[] all = tracker.get("active_items") instanceof Vector ? ((Vector) tracker.get("active_items")).toArray()
				: new Object[0];
		for (int x = 0; x < all.length; x++) {
			if (all[x] instanceof Properties) {
				Row st;
				// The rows are changed by observe under this runner's lock.
				synchronized (this) {
					st = r.rows.get(all[x]);
				}
				Map row = Values.of("row", st == null ? -1 : st.id, "values", text((Properties) all[x]));
				rows.add(row);
			}
		}
		m.put("rows", rows);
		return m;
	}

	// ---- events and notices ----------------------------------------------------------

	void event(Map ev) {
		synchronized (events) {
			events.add(ev);
		}
	}

	/**
	 * Sends the queued events in frames of at most BATCH_BYTES. An event that
	 * cannot be encoded, or is larger than that on its own, is sent trimmed.
	 */
	void flushEvents() {
		ArrayList batch;
		synchronized (events) {
			if (events.isEmpty())
				return;
			batch = new ArrayList(events);
			events.clear();
		}
		ArrayList frame = new ArrayList();
		long size = 0;
		for (Object o : batch) {
			Map ev = (Map) o;
			int n;
			try {
				n = Values.encode(ev).length;
			} catch (IOException e) {
				ev = trimmed(ev, "not a link value: " + e.getMessage());
				// 1024 is the size assumed for a trimmed event when filling frames.
				n = 1024;
			}
			if (n > BATCH_BYTES) {
				ev = trimmed(ev, "the event was " + n + " bytes");
				n = 1024;
			}
			// A frame is closed before the event that would push it past BATCH_BYTES. Two 300 KB
			// events go out in two frames. An event alone is never split.
			if (size + n > BATCH_BYTES && !frame.isEmpty()) {
				link.sendQuiet(Msg.EVENTS, Values.of("l", frame));
				frame = new ArrayList();
				size = 0;
			}
			frame.add(ev);
			size += n;
		}
		if (!frame.isEmpty())
			link.sendQuiet(Msg.EVENTS, Values.of("l", frame));
	}

	/**
	 * The event keeping only the keys that say what it was, each string value
	 * held to 4096 characters, with the reason it was trimmed.
	 */
	static Map trimmed(Map ev, String why) {
		Map t = new LinkedHashMap();
		String[] keep = { "e", "run", "epoch", "runner", "row", "status", "start", "end", "files", "bytes",
				"errors", "error", "last_error", "history", "log", "items_file",
				"info_file", "task", "type", "name", "time", "job" };
		for (String k : keep) {
			Object v = ev.get(k);
			// Each kept string is cut to 4096 characters.
			if (v instanceof String && ((String) v).length() > 4096)
				v = ((String) v).substring(0, 4096);
			if (v != null)
				t.put(k, v);
		}
		t.put("trimmed", why);
		return t;
	}

	void notice(Map n) {
		synchronized (notices) {
			// Past 100000 queued notices, new ones are dropped until the next flush.
			if (notices.size() < 100000)
				notices.add(n);
		}
	}

	/**
	 * Queued notices go out 200 to a frame.
	 */
	void flushNotices() {
		ArrayList batch;
		synchronized (notices) {
			if (notices.isEmpty())
				return;
			batch = new ArrayList(notices);
			notices.clear();
		}
		final int N = 200;
		// 450 notices go out as frames of 200, 200 and 50.
		for (int x = 0; x < batch.size(); x += N)
			link.sendQuiet(Msg.NOTICES, Values.of("l", new ArrayList(batch.subList(x, Math.min(batch.size(), x + N)))));
	}

	// ---- the beat ---------------------------------------------------------------------

	void beat() {
		Runtime rt = Runtime.getRuntime();
		// What is held is the old generation's usage after its last collection.
		// When no collection has been seen for a while, or the generation is
		// growing fast, its current usage is taken instead if that is higher.
		long held = -1;
		long old_now = 0;
		for (MemoryPoolMXBean p : ManagementFactory.getMemoryPoolMXBeans()) {
			if (p.getType() != MemoryType.HEAP)
				continue;
			String n = p.getName().toLowerCase();
			if (!n.contains("old") && !n.contains("tenured"))
				continue;
			MemoryUsage u = p.getCollectionUsage();
			// held starts at -1, meaning nothing is known yet. Each old pool with a collection
			// figure adds its used bytes.
			if (u != null)
				held = Math.max(held, 0) + u.getUsed();
			MemoryUsage c = p.getUsage();
			if (c != null)
				old_now += c.getUsed();
		}
		long gc_time = 0;
		long gc_count = 0;
		for (GarbageCollectorMXBean g : ManagementFactory.getGarbageCollectorMXBeans()) {
			gc_time += Math.max(0, g.getCollectionTime());
			gc_count += Math.max(0, g.getCollectionCount());
		}
		long now = System.currentTimeMillis();
		if (gc_count != gc_last_count) {
			gc_last_count = gc_count;
			gc_seen_at = now;
		}
		// Rising means the old generation grew by more than a twentieth of the ceiling since the
		// last beat. With a 4 GiB ceiling that is about 205 MB.
		boolean rising = old_last > 0 && old_now - old_last > rt.maxMemory() / 20;
		old_last = old_now;
		// The current usage is used after 10 s with no collection, or after 2 s while rising, and
		// only when it is higher.
		if ((now - gc_seen_at > 10000 || rising && now - gc_seen_at > 2000) && old_now > held)
			held = old_now;
		if (now - gc_last_at >= 5000) {
			// The share is collector milliseconds per wall millisecond, smoothed 0.8 old to 0.2
			// new. It is sent times 1000, so 0.05 is sent as 50.
			double share = (double) (gc_time - gc_last_time) / (now - gc_last_at);
			gc_share = gc_share == 0 ? share : gc_share * 0.8 + share * 0.2;
			gc_last_time = gc_time;
			gc_last_at = now;
		}
		// A heap that stays above 85% of the ceiling for 30 seconds gets a
		// forced collection, at most once every 5 minutes.
		long used = rt.totalMemory() - rt.freeMemory();
		// Dividing before multiplying keeps this from overflowing when maxMemory reports
		// Long.MAX_VALUE for an unbounded heap. With a 4 GiB ceiling the limit is 42949672 * 85,
		// about 3.4 GiB.
		if (used > rt.maxMemory() / 100 * 85) {
			if (full_since == 0)
				full_since = now;
			if (now - full_since > 30000 && now - forced_gc_at > 300000) {
				forced_gc_at = now;
				full_since = 0;
				System.gc();
			}
		} else
			full_since = 0;
		measureAlloc();
		// Per run: item memory in the heap and on disk, item count, allocation
		// over the last minute and age.
		Map<String, long[]> items = itemsPerRun();
		ArrayList per_run = new ArrayList();
		for (Run r : runs.values()) {
			long[] it = items.get(r.id);
			per_run.add(Values.of("run", r.id, "job", (Object) Values.s(r.assign, "job"),
					"items_mem", it == null ? 0 : it[1], "items_disk", it == null ? 0 : it[2],
					"items", r.items_max, "alloc", r.alloc60(), "age", now - r.began));
		}
		LinkedHashMap b = Values.of("runner", runner_id, "t", now,
				"heap_used", used, "heap_max", rt.maxMemory(),
				"heap_held", held < 0 ? used : held,
				"gc_share", (long) (gc_share * 1000), "threads", (long) Thread.activeCount(),
				"runs", (long) runs.size(), "calls", (long) calls.open());
		b.put("measures", per_run);
		// Whether the allocation figures are measured at all.
		b.put("alloc_measured", tmx != null);
		b.put("items_squeezed", squeezed());
		if (Fips.on())
			b.put("fips_watch", FipsPeer.watchCount());
		link.sendQuiet(Msg.BEAT, b);
	}

	/**
	 * The allocation meter, or null where the JVM does not have it.
	 */
	static com.sun.management.ThreadMXBean allocMeter() {
		try {
			java.lang.management.ThreadMXBean t = ManagementFactory.getThreadMXBean();
			if (!(t instanceof com.sun.management.ThreadMXBean)
					|| !((com.sun.management.ThreadMXBean) t).isThreadAllocatedMemorySupported())
				return null;
			((com.sun.management.ThreadMXBean) t).setThreadAllocatedMemoryEnabled(true);
			return (com.sun.management.ThreadMXBean) t;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Moves each run's ring to a fresh slot, then adds what every thread
	 * allocated since the last beat to the run its name belongs to.
	 */
	void measureAlloc() {
		for (Run r : runs.values()) {
			// The ring moves on once per beat, before this beat's bytes are added. The slot it
			// lands on held the figure from 60 beats ago and is zeroed, so alloc60 covers the last
			// minute.
			r.alloc_at = (r.alloc_at + 1) % r.alloc_ring.length;
			r.alloc_ring[r.alloc_at] = 0;
		}
		if (tmx == null)
			return;
		try {
			long[] ids = tmx.getAllThreadIds();
			ThreadInfo[] infos = tmx.getThreadInfo(ids, 0);
			long[] bytes = tmx.getThreadAllocatedBytes(ids);
			HashMap<Long, Long> next = new HashMap<>();
			for (int x = 0; x < ids.length; x++) {
				// A negative count means the JVM could not measure that thread, and it is skipped.
				if (infos[x] == null || bytes[x] < 0)
					continue;
				next.put(ids[x], bytes[x]);
				Long before = thread_alloc.get(ids[x]);
				// A thread not seen before is counted from 0.
				long d = before == null ? bytes[x] : bytes[x] - before;
				if (d <= 0)
					continue;
				Run r = runOf(infos[x].getThreadName());
				if (r != null) {
					r.alloc_total += d;
					r.alloc_ring[r.alloc_at] += d;
				}
			}
			thread_alloc = next;
		} catch (Throwable t) {
			log.log(1, "allocation per run not measured: " + t);
		}
	}

	/**
	 * The run whose id is one of the colon-separated parts of the thread
	 * name; only parts of at least 8 characters are looked up.
	 */
	Run runOf(String name) {
		for (int from = 0;;) {
			int at = name.indexOf(':', from);
			String part = at < 0 ? name.substring(from) : name.substring(from, at);
			// Parts shorter than 8 characters, such as "run" or a short job name, are never looked
			// up, so they cannot be taken for a run id.
			if (part.length() >= 8) {
				Run r = runs.get(part);
				if (r != null)
					return r;
			}
			if (at < 0)
				return null;
			from = at + 1;
		}
	}

	/**
	 * Whether a thread works on this run: the id is a colon-delimited segment
	 * of its name.
	 */
	static boolean ofRun(String name, String id) {
		// The id must be a whole colon-delimited segment. "run:copy:abc" matches id "abc", while
		// "run:copy:abcd" and "abc:x" without a leading colon do not.
		return name.endsWith(":" + id) || name.contains(":" + id + ":");
	}

	/**
	 * The item memory of each run as ItemMemory reports it, or nothing when
	 * that fails.
	 */
	static Map<String, long[]> itemsPerRun() {
		try {
			return ItemMemory.perRun();
		} catch (Throwable e) {
			return new HashMap<String, long[]>();
		}
	}

	/**
	 * Whether ItemMemory is squeezing items; false when it cannot tell.
	 */
	static boolean squeezed() {
		try {
			return ItemMemory.squeezed();
		} catch (Throwable e) {
			return false;
		}
	}

	// ---- commands ---------------------------------------------------------------------

	void command(Map body) {
		String what = Values.s(body, "do");
		String id = Values.s(body, "id");
		// r may be null. The commands up to the run check below do not need a run.
		Run r = runs.get(Values.s(body, "run"));

		if (what.equals("gc")) {
			System.gc();
			result(id, true, "", null);
			return;
		}
		if (what.equals("threads")) {
			// With no run every thread is listed. With a run, any name containing the id matches,
			// which is looser than ofRun.
			result(id, true, "", threads(r));
			return;
		}
		if (what.equals("squeeze")) {
			// Done on this thread and answered when it finishes.
			try {
				ItemMemory.squeeze(Values.b(body, "on"));
				result(id, true, "", null);
			} catch (Throwable t) {
				result(id, false, t.toString(), null);
			}
			return;
		}
		if (what.equals("heap")) {
			// Run on the pool and answered from there, so the link thread is not held while the
			// dump is taken.
			pool.execute(() -> {
				try {
					result(id, true, "", new HeapDumper().dump() + ":" + runner_id);
				} catch (Throwable t) {
					result(id, false, t.toString(), null);
				}
			});
			return;
		}
		if (what.equals("bridge_check")) {
			// Checks the service bridge: one notice, then one call that the host must answer.
			pool.execute(() -> {
				try {
					Svc.notice("report", "activity", Values.of("event", Values.of()));
					Object back = Svc.call("host", "check", Values.of());
					result(id, back != null, back == null ? "no answer from the host" : "", String.valueOf(back));
				} catch (Throwable t) {
					result(id, false, t.getMessage(), null);
				}
			});
			return;
		}
		if (r == null) {
			result(id, false, "no such run in this runner", null);
			return;
		}

		if (what.equals("snapshot")) {
			event(snapshot(r));
			result(id, true, "", null);
			return;
		}
		if (what.equals("items")) {
			// Answered on the pool, not on the link's thread.
			Run run = r;
			String task = Values.s(body, "key");
			pool.execute(() -> {
				try {
					result(id, true, "", rowItems(run, task));
				} catch (Throwable t) {
					result(id, false, t.toString(), null);
				}
			});
			return;
		}
		if (what.equals("interrupt")) {
			// Cancels the run and interrupts its own thread and every thread named for it.
			Properties t = tracker(r);
			// Before the tracker exists, the cancel is kept as pending and applied when the
			// tracker is found.
			if (t != null)
				t.put("status", "cancelled");
			else
				r.pending_status = "cancelled";
			int n = 0;
			for (Thread th : Thread.getAllStackTraces().keySet()) {
				String name = th.getName();
				// The run's own thread is interrupted even though its name does not end in a
				// segment match for the id.
				if (th != r.thread && !ofRun(name, r.id))
					continue;
				th.interrupt();
				n++;
			}
			result(id, true, "", n + " threads interrupted");
			return;
		}

		if (what.equals("move") || what.equals("stay")) {
			// A move asks a running run that saves its state to move; stay takes
			// a pending move back while the run has not started leaving.
			Properties t = tracker(r);
			String st = t == null ? "" : t.getProperty("status", "");
			Properties settings = t != null && t.get("settings") instanceof Properties ? (Properties) t.get("settings") : new Properties();
			if (what.equals("stay")) {
				boolean off = false;
				// Locks the tracker when there is one, so the check and the change are not split
				// by a move being written.
				synchronized (t == null ? (Object) this : t) {
					if (t != null && st.equals("moving") && !leaving(t)) {
						t.remove("move_now");
						t.put("status", "running");
						off = true;
					}
				}
				result(id, off, off ? "" : "the run is " + (st.equals("") ? "not started" : st), null);
				return;
			}
			String why = t == null ? "the run has not started yet"
					: !settings.getProperty("save_state", "true").equals("true") ? "the job does not save its state"
							: (!st.equals("running") && !st.equals("moving")) ? "the run is " + st : null;
			if (why != null) {
				result(id, false, why, null);
				return;
			}
			// Written together under the tracker's lock.
			synchronized (t) {
				t.put("move_why", Values.s(body, "why", "the engine asked"));
				if (Values.b(body, "now"))
					t.put("move_now", "true");
				t.put("status", "moving");
			}
			result(id, true, "", "moving");
			return;
		}

		if (what.equals("answer")) {
			pool.execute(() -> {
				try {
					result(id, true, "",
							JobBroker.getJobResult(Values.s(body, "key"), Values.s(body, "value"), r.id));
				} catch (Exception e) {
					result(id, false, e.toString(), null);
				}
			});
			return;
		}

		// cancel, pause and resume map to the statuses cancelled, paused and running. Any other
		// word is refused.
		String status = what.equals("cancel") ? "cancelled" : what.equals("pause") ? "paused" : what.equals("resume") ? "running" : null;
		if (status == null) {
			result(id, false, "unknown command " + what, null);
			return;
		}
		Properties t = tracker(r);
		if (t == null)
			r.pending_status = status;
		else {
			String now = t.getProperty("status", "");
			// Resume applies only to a status containing "paused", in any case.
			if (what.equals("resume") && now.toLowerCase().indexOf("paused") < 0) {
				result(id, false, "the run is " + now, null);
				return;
			}
			t.put("status", status);
			if (what.equals("cancel") && r.thread != null) {
			}
		}
		result(id, true, "", status);
	}

	/**
	 * Whether the run is already leaving this runner.
	 */
	static boolean leaving(Properties t) {
		return t.containsKey("leaving") || t.getProperty("status", "").equals("moved");
	}

	void result(String id, boolean ok, String text, Object data) {
		// The data is flattened by plain before sending, so only link-encodable types reach the
		// wire.
		link.sendQuiet(Msg.RESULT, Values.of("id", id, "ok", ok, "text", text, "data", plain(data)));
	}

	static String threads(Run r) {
		StringBuilder sb = new StringBuilder();
		Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
		for (Map.Entry<Thread, StackTraceElement[]> e : all.entrySet()) {
			if (r != null && !e.getKey().getName().contains(r.id))
				continue;
			sb.append('"').append(e.getKey().getName()).append("\" ").append(e.getKey().getState()).append('\n');
			for (StackTraceElement s : e.getValue())
				sb.append("    at ").append(s).append('\n');
			sb.append('\n');
		}
		return sb.toString();
	}

	// ---- logging -----------------------------------------------------------------------

	void logLoop() {
		while (link.isOpen()) {
			try {
				Thread.sleep(250);
				drainLog();
			} catch (Throwable t) {
				log.log(1, t);
			}
		}
	}

	/**
	 * OIDC issuers, and the keys of the issuer asked about, fetched from the
	 * host.
	 */
	static Object fetch(String what, String key) {
		if (!what.equals("oidc"))
			return null;
		// A null issuer is asked for as "".
		Object o = Svc.call("keys", "oidc", Values.of("issuer", key == null ? "" : key));
		Properties p = Svc.props(o);
		if (p == null)
			return null;
		// Kept in System2, where Common reads them.
		if (p.get("issuers") instanceof Properties)
			Common.System2.put("branevik.oidc_issuers", p.get("issuers"));
		if (key != null && p.get("keys") instanceof Properties)
			Common.System2.put("branevik.oidc_keys." + key.trim(), p.get("keys"));
		return p.get("issuers");
	}

	/**
	 * A token cache whose misses are asked of the host, and kept once answered.
	 */
	static final class TokenCache extends Properties {
		private static final long serialVersionUID = 1L;

		@Override
		public synchronized Object get(Object key) {
			Object v = super.get(key);
			if (v == null && key != null && Svc.attached()) {
				try {
					Object got = Svc.call("keys", "token", Values.of("key", String.valueOf(key)));
					// A missing or empty answer is not cached, so the next lookup asks the host
					// again.
					if (!(got instanceof String) || ((String) got).equals(""))
						return null;
					super.put(key, got);
					return got;
				} catch (Throwable t) {
					return null;
				}
			}
			return v;
		}

		@Override
		public String getProperty(String key) {
			Object v = get(key);
			return v instanceof String ? (String) v : null;
		}

		@Override
		public String getProperty(String key, String dflt) {
			String v = getProperty(key);
			return v == null ? dflt : v;
		}

		@Override
		public synchronized boolean containsKey(Object key) {
			// containsKey goes through get, so asking about a missing key queries the host.
			return get(key) != null;
		}
	}

	void drainLog() {
		Vector l = Common.log;
		ArrayList others = new ArrayList();
		Common.drainLogOthers(others);
		if ((l == null || l.isEmpty()) && others.isEmpty())
			return;
		ArrayList lines = new ArrayList();
		for (Object o : others) {
			if (o instanceof Properties)
				lines.add(Values.strings((Properties) o));
			else
				lines.add(Values.of("tag", "SERVER", "level", "0", "data", String.valueOf(o)));
		}
		// At most 1000 lines are taken from Common.log per drain, on top of all the other lines.
		// The rest wait for the next drain.
		while (l != null && !l.isEmpty() && lines.size() < (1000 + others.size())) {
			Object o = l.remove(0);
			if (o instanceof Properties)
				lines.add(Values.strings((Properties) o));
			else
				lines.add(Values.of("tag", "SERVER", "level", "0", "data", String.valueOf(o)));
		}
		notice(Values.of("kind", "log", "lines", lines));
	}

	void signal(Map body) {
		String topic = Values.s(body, "topic");
		Object b = body.get("body");
		try {
			if (topic.equals("settings") && b instanceof Map) {
				applySettings((Map) b);
			} else if (topic.equals("token") && b instanceof Map) {
				// Drops a token the host says has changed.
				Common.refresh_tokens.remove(Values.s((Map) b, "token_key"));
			} else if (topic.equals("as2.mdn") && b instanceof Map) {
				// An AS2 MDN for a waiting message, kept for five seconds.
				String message_id = Values.s((Map) b, "message_id");
				Object as2info = ((Map) b).get("as2info");
				// A plain map is converted to the legacy form; a Properties is kept as it is.
				As2Msg.mdnResponses.put(message_id,
						as2info instanceof Map && !(as2info instanceof Properties) ? Values.legacy(as2info) : as2info);
				pool.execute(() -> {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
					As2Msg.mdnResponses.remove(message_id);
				});
			}
		} catch (Throwable t) {
			log.log(1, t);
		}
	}

	// Settings from the host, read through the suppliers set up in main.
	static volatile boolean rsa15_receive = false;
	static volatile String trusted_domains = "";
	static volatile String first_pin_scopes = "smtp";
	static volatile String first_pin_names = "";

	static void applySettings(Map b) {
		Svc.settingsSignal(b);
		if (b.containsKey("cert_pin_trusted_domains"))
			trusted_domains = String.valueOf(b.get("cert_pin_trusted_domains"));
		// The scan settings arrive as XML and are put where Scanners reads them.
		if (b.containsKey("scan_settings")) {
			try {
				Object o = Common.readXMLObject(
						new ByteArrayInputStream(String.valueOf(b.get("scan_settings")).getBytes("UTF-8")));
				if (o instanceof Properties) {
					final Properties scan = (Properties) o;
					// The lambda returns this one parsed Properties until the next scan_settings
					// arrives.
					Scanners.settings = () -> scan;
				}
			} catch (Exception e) {
				Common.log("SERVER", 1, e);
			}
		}
		if (b.containsKey("cert_pin_first_use"))
			first_pin_scopes = String.valueOf(b.get("cert_pin_first_use"));
		if (b.containsKey("cert_pin_first_use_names"))
			first_pin_names = String.valueOf(b.get("cert_pin_first_use_names"));
		if (b.containsKey("fips_rsa15_receive")) {
			rsa15_receive = "true".equals(String.valueOf(b.get("fips_rsa15_receive")));
			Fips.rsa15ReceiveSource(() -> rsa15_receive);
		}
		// The host's system properties.
		Object system = b.get("system");
		if (system instanceof Map)
			System.getProperties().putAll((Properties) Values.legacy(system));
		// The file encryption password, when it differs from the one held.
		String pw = Values.s(b, "file_key");
		if (!pw.equals("") && !new String(Common.encryption_password).equals(pw))
			Common.encryption_password = pw.toCharArray();
		// The secret key: 64 hex characters, a colon, and ":seal" at the end when it is sealed.
		String sk = Values.s(b, "secret_key");
		// Updated only when a colon is at index 64 and the first 64 characters differ from the key
		// held now.
		if (sk.indexOf(":") == 64 && !Common.secretKeyHex().equals(sk.substring(0, 64)))
			Common.setSecretKeyHex(sk.substring(0, 64), sk.endsWith(":seal"));
		String level = Values.s(b, "log_debug_level");
		if (!level.equals("")) {
			System.getProperties().put("crushmft.log_debug_level", level);
			System.getProperties().put("crushmft.debug", level);
		}
		if (b.get("dmz_hosts") != null)
			Common.System2.put("branevik.dmz.hosts", Values.legacy(b.get("dmz_hosts")));
		// The license features decide whether jobs are allowed here; without
		// them jobs stay allowed.
		if (b.get("license_features") != null) {
			String features = Values.s(b, "license_features");
			Common.System2.put("license_features", features);
			// The list is wrapped in commas so only a whole "jobs" entry counts. "a,jobs,b" gives
			// 1, while "jobsx" gives 0.
			Common.System2.put("enterprise_level", ("," + features + ",").indexOf(",jobs,") >= 0 ? "1" : "0");
		} else
			Common.System2.put("enterprise_level", "1");
	}
}
