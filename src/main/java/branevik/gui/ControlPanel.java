/*
 * Runs a local control panel for a server installation, shown either in a native SWT window or,
 * when that is unavailable, in the default browser, with PanelHttp serving the page and handing
 * each page request to api(). Answers are built from cached facts: the installed service's status,
 * an optional temporary server child process, socket-probed ports, prefs.XML, the license file and
 * the user folders. Each cache is refreshed on a timer or on a change of key. Actions that take
 * time run through startJob, which allows one unfinished Job at a time and keeps the 20 newest by
 * id for the page to poll. When a job ends, it clears the service-status, admin and port caches.
 * Commands that read or change server data go to the temporary server first, then to the running
 * service's admin port, and otherwise to a one-shot helper process.
 */
package branevik.gui;

import com.branevik.client.File_S;
import com.branevik.client.WebWindow;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Common;
import branevik.handlers.ConfigFolder;
import branevik.licensing.ServerLicensing;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.Properties;

/**
 * The control panel: an SWT window when it can have one, else the same page in the
 * default browser. It shows and controls the service (or daemon) and a temporary
 * server run from this folder. Anything that takes a while runs as a Job whose
 * progress the page polls.
 */
public class ControlPanel implements PanelHttp.Api {

	/**
	 * Each line gets the current date and a "ControlPanel:" prefix and goes to standard output;
	 * open() also routes WebWindow's own logging through here.
	 */
	public static void log(String s) {
		System.out.println(new Date() + ":" + "ControlPanel:" + s);
	}

	/**
	 * Entry point. It marks AWT headless, exits with status 1 on any OS other than macOS or
	 * Windows, sends WebWindow's log to log(), and then runs a single panel. run() does not return
	 * while the panel is alive.
	 */
	public static void open(String[] args) {
		System.setProperty("java.awt.headless", "true");
		// Only macOS and Windows get a window: elsewhere, say how to run the server.
		if (!Common.machine_is_x() && !Common.machine_is_windows()) {
			// The jar name in the hint comes from the appname system property, not from
			// productName(), so the two can differ.
			String app = System.getProperty("appname", "BraneVik");
			System.out.println(
					Common.productName() + " has no window on this OS. Run the server with:  java -jar " + app + ".jar -d");
			System.out.println("(or install it as a service with crushmft_init.sh). -? lists the other options.");
			System.exit(1);
		}
		WebWindow.log = new java.util.function.Consumer<String>() {
			public void accept(String s) {
				ControlPanel.log(s);
			}
		};
		// The instance is kept in the static field before run() starts.
		ControlPanel.panel = new ControlPanel();
		ControlPanel.panel.run();
	}

	static ControlPanel panel = null;

	final String app = Common.productName();
	final boolean windows = Common.machine_is_windows();
	final boolean mac = Common.machine_is_x();
	final ServiceControl service = new ServiceControl();
	/**
	 * Sampled once at construction. A permission change while the panel runs is not seen by
	 * state(), the license commands or rollback.
	 */
	final boolean writable = Common.haveWriteAccess();

	PanelHttp http = null;
	/**
	 * Non-null only while the SWT window is up. The quit command closes it instead of scheduling
	 * quit() itself.
	 */
	volatile WebWindow window = null;
	volatile boolean browser_mode = false;
	/**
	 * Reset by touched(). The browser-mode loop in run() compares it against both the idle limit
	 * and the time of the last bye.
	 */
	volatile long last_touch = System.currentTimeMillis();
	/**
	 * The time of the most recent bye command, or zero until one arrives.
	 */
	volatile long bye_at = 0;
	/**
	 * Set once under the instance monitor in quit(). It makes a second quit() return at once and
	 * ends the polling loop in run().
	 */
	volatile boolean quitting = false;

	volatile EngineProcess engine = null;
	/**
	 * Written by startEngine, stopEngine, the engine_stop job, and state() when it finds the
	 * process has ended.
	 */
	volatile String engine_state = "off";   // off | starting | running | stopping
	volatile String engine_error = "";
	/**
	 * The last reply to "status" from the temporary server. state() refreshes it at most every
	 * three seconds, and a failed call keeps the previous reply.
	 */
	volatile JSONObject engine_status = new JSONObject();
	volatile long engine_status_at = 0;
	/**
	 * Copied from the added_http_9090 flag in the start_server reply.
	 */
	volatile boolean added_9090 = false;
	/**
	 * Cached by serviceStatus() under the monitor. Setting it to null, as each finished job does,
	 * forces the next call to ask again.
	 */
	ServiceControl.Status service_status = null;
	long service_status_at = 0;
	Properties prefs = null;
	/**
	 * Starts at -1 so the first prefs() call always reads, because a real value is either zero (no
	 * file) or a positive time. It is also part of the key in probedPorts.
	 */
	long prefs_mtime = -1;
	JSONArray ports = null;
	/**
	 * The empty string forces a new probe, because a real key always contains "|" and so never
	 * equals it.
	 */
	String ports_key = "";
	// What a running server reports listening (see serverListeners).
	JSONArray listeners = null;
	/**
	 * The time of the last attempt, not the last success, so a failed ask is not repeated for four
	 * seconds and null is returned meanwhile.
	 */
	long listeners_at = 0;
	JSONObject admins = null;
	long admins_at = 0;
	/**
	 * The paths of the last dumps, used by open("thread_dump") and open("heap_dump"). Both stay
	 * empty until a dump is taken.
	 */
	volatile String last_thread_dump = "";
	volatile String last_heap_dump = "";
	/**
	 * The version the program files were rolled back to. It stays empty when there has been no
	 * rollback or when the target equals the running version; state() adds a warning while it is
	 * set.
	 */
	volatile String rolled_back_to = "";
	/**
	 * The most recent job. startJob refuses a new one until this one is done.
	 */
	Job job = null;
	/**
	 * Insertion order lets startJob evict the oldest id first once more than 20 are held.
	 */
	final java.util.LinkedHashMap<String, Job> jobs = new java.util.LinkedHashMap<String, Job>();
	int job_ids = 0;

	/**
	 * The order of steps matters. First find the SWT jar, unless the browser-only property is set.
	 * On macOS off the main thread, start again once. Then start the HTTP server, which exits with
	 * status 1 on failure. Optionally queue the temporary server's start. Finally run the window,
	 * or else fall into the browser-mode polling loop, which only ends through quit().
	 */
	void run() {
		File swt = null;
		// Mac: SWT needs the main thread. Without it, start again once with
		// -XstartOnFirstThread; if that still fails, use the browser.
		if (!System.getProperty("crushmft.panel.browser", "false").equals("true"))
			swt = WebWindow.swtJar(new File_S(System.getProperty("crushmft.home", "./") + "plugins/lib/swt/"),
					new File(System.getProperty("java.io.tmpdir"), app + "_swt"));
		// SWT was found, but on macOS this JVM is not on the main thread, which the existing
		// comment above says SWT needs.
		if (swt != null && mac && !WebWindow.onMainThread(swt)) {
			// The relaunched property marks the child JVM, so the child falls back to the browser
			// here instead of starting yet another copy.
			if (!System.getProperty("crushmft.panel.relaunched", "false").equals("true")) {
				relaunchOnMainThread();
				// On success relaunchOnMainThread exits the JVM with the child's code. On failure
				// it has already called run() again itself, so this call must not carry on.
				return;
			}
			log("Still not on the main thread after starting again with -XstartOnFirstThread; using the browser.");
			swt = null;
		}
		// This property keeps the window closed but still leads into browser mode, where the same
		// property also stops the browser from being opened.
		if (swt != null && System.getProperty("crushmft.panel.nowindow", "false").equals("true")) {
			log("The window would open now" + (mac ? ", on the main thread" : "")
					+ "; branevik.panel.nowindow keeps it closed.");
			swt = null;
		}
		try {
			// The HTTP server must exist before the window or the browser is used, since both take
			// their start URL from it.
			http = new PanelHttp(this);
		} catch (Exception e) {
			log("The panel's web server could not start: " + e);
			System.exit(1);
		}
		// Autostart only queues a job through startJob. A failure to queue, such as a busy panel,
		// is logged and the panel carries on.
		if (System.getProperty("crushmft.autostart", "false").equals("true")) {
			try {
				engineStart();
			} catch (Exception e) {
				log("autostart: " + e.getMessage());
			}
		}

		if (swt != null) {
			final WebWindow w = new WebWindow(app, app + " " + version(), http.startUrl())
					.size(1060, 800, 720, 540).icon(asset("images/icon.png"))
					.closeGuard(new WebWindow.CloseGuard() {
						public String closeQuestion() {
							// The window asks before closing while the temporary server is alive
							// or a job is unfinished; otherwise closeQuestion returns null.
							if (engineAlive())
								return "The temporary server stops when this window closes. Close anyway?";
							Job j = job;
							if (j != null && !j.done)
								return j.text + " is still running. Close anyway?";
							return null;
						}
					});
			window = w;
			// True means the window came up and has since closed, so everything is shut down.
			// False means it never came up, and the browser path below takes over.
			if (w.run(swt)) {
				quit(0);
				return;
			}
			// the window did not come up: fall back to the browser
			window = null;
		}
		browser_mode = true;
		final String url = http.startUrl();
		// The same nowindow property that skipped the window also stops the browser from opening
		// here; then the address is printed instead.
		if (!System.getProperty("crushmft.panel.nowindow", "false").equals("true") && WebWindow.openUrl(url))
			log("Opened in the default browser: " + http.origin() + "/");
		else
			System.out.println("Open this address in a web browser on this computer: " + url);
		// Quit ten seconds after the page said bye (unless it came back), or after
		// crushmft.panel.idle_secs untouched; never while a job is running.
		final long idle_ms = 1000L * Integer.parseInt(System.getProperty("crushmft.panel.idle_secs", "300"));
		while (!quitting) {
			ServiceControl.sleep(1000);
			long now = System.currentTimeMillis();
			Job j = job;
			boolean busy = (j != null && !j.done);
			// A touch more than a second after the bye counts as the page coming back. Example:
			// bye_at 100000, last_touch 100400, now 110500 gives a quit; a reload touching at
			// 103000 gives none.
			if (bye_at > 0 && now - bye_at > 10000 && last_touch <= bye_at + 1000 && !busy)
				quit(0);
			if (idle_ms > 0 && now - last_touch > idle_ms && !busy)
				quit(0);
		}
	}

	/**
	 * Mac: start the same java again with -XstartOnFirstThread and wait for it.
	 */
	void relaunchOnMainThread() {
		// The child keeps the panel's own -D options and gets -XstartOnFirstThread, the relaunched
		// marker, a dock name and the -g argument. It launches with -jar <productName>.jar when
		// that file is in the current folder, and otherwise reuses this JVM's launch.
		try {
			File jar = new File_S(app + ".jar");
			java.util.List<String> cmd = javaCommand(java.util.Arrays.asList("-XstartOnFirstThread",
					"-Dcrushmft.panel.relaunched=true", "-Xdock:name=" + app),
					false, true,
					jar.isFile() ? new String[] { "-jar", jar.getPath() } : null,
					new String[] { "-g" });
			log("Starting again on the main thread for the window: " + String.join(" ", cmd));
			// inheritIO lets the child share this process's console, and this JVM waits for the
			// child and exits with its code.
			Process p = new ProcessBuilder(cmd).inheritIO().start();
			System.exit(p.waitFor());
		} catch (Exception e) {
			log("Could not start again with -XstartOnFirstThread: " + e);
			// Marking the relaunch as done makes the second run() fall back to the browser instead
			// of trying again.
			System.setProperty("crushmft.panel.relaunched", "true");
			run();
		}
	}

	/**
	 * The java command to start again: this JVM's options (without the debugger,
	 * the Mac main-thread flags and, if asked, -Xmx), the extra options, the launch
	 * and the program arguments.
	 */
	public static java.util.List<String> javaCommand(java.util.List<String> extra_jvm, boolean drop_xmx,
			String[] program_args) {
		// This overload drops every panel -D option and reuses this JVM's own -jar or classpath
		// launch.
		return javaCommand(extra_jvm, drop_xmx, false, null, program_args);
	}

	/**
	 * keep_panel_props: keep the -Dcrushmft.panel.* options. launch: when given, it
	 * is the whole launch; when not, this JVM's own -jar or classpath and main class.
	 */
	static java.util.List<String> javaCommand(java.util.List<String> extra_jvm, boolean drop_xmx,
			boolean keep_panel_props, String[] launch, String[] program_args) {
		// The command is built in a fixed order: the java executable, this JVM's filtered options,
		// extra_jvm, then either the given launch or the derived -jar / -cp main, and finally
		// program_args.
		java.util.List<String> cmd = new java.util.ArrayList<String>();
		// Outside the Mac app, the command this JVM was started with.
		String javaExe = new File(System.getProperty("java.home"), "bin/java").getPath();
		// Outside the Mac app, the executable this process was started with is used when the OS
		// reports it; otherwise, and inside the Mac app, it is java.home/bin/java.
		if (System.getProperty("crushmft.mac_app", "").equals(""))
			javaExe = ProcessHandle.current().info().command().orElse(javaExe);
		cmd.add(javaExe);
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			// && binds tighter than ||, so the panel-property and -Xmx clauses only drop options
			// when their flag asks for it. The relaunched marker is always dropped, so a caller
			// must pass it again in extra_jvm.
			if (arg.equals("-XstartOnFirstThread") || arg.startsWith("-Xdock:")
					|| arg.startsWith("-agentlib:jdwp") || arg.startsWith("-Xrunjdwp") || arg.startsWith("-Xdebug")
					|| arg.startsWith("-Djava.awt.headless")
					|| arg.startsWith("-Dcrushmft.panel.relaunched")
					|| !keep_panel_props && arg.startsWith("-Dcrushmft.panel.")
					|| drop_xmx && arg.startsWith("-Xmx"))
				continue;
			cmd.add(arg);
		}
		cmd.addAll(extra_jvm);
		if (launch != null) {
			cmd.addAll(java.util.Arrays.asList(launch));
			cmd.addAll(java.util.Arrays.asList(program_args));
			return cmd;
		}
		String cp = System.getProperty("java.class.path", "");
		String launched = System.getProperty("sun.java.command", "").trim();
		// -jar is chosen only when the classpath is a single .jar and the recorded command starts
		// with it, which is how a -jar launch looks. Example: class path "app.jar" and command
		// "app.jar -g" give "-jar app.jar".
		if (!cp.equals("") && cp.indexOf(File.pathSeparatorChar) < 0 && cp.toLowerCase().endsWith(".jar")
				&& launched.startsWith(cp)) {
			cmd.add("-jar");
			cmd.add(cp);
		} else {
			// With no recorded launch command, the appname property (default BraneVik) stands in
			// as the main class name.
			String main = launched.equals("") ? System.getProperty("appname", "BraneVik")
					: launched.split(" ")[0];
			cmd.add("-cp");
			cmd.add(cp);
			cmd.add(main);
		}
		cmd.addAll(java.util.Arrays.asList(program_args));
		return cmd;
	}

	// Stops everything we started, then goes. The service (if any) keeps running.
	void quit(int code) {
		synchronized (this) {
			if (quitting)
				return;
			quitting = true;
		}
		EngineProcess e = engine;
		if (e != null && e.alive())
			e.stop(60000);
		if (http != null)
			http.close();
		System.exit(code);
	}

	public void touched() {
		last_touch = System.currentTimeMillis();
	}

	/**
	 * Joins the two ServerStatus strings and strips a leading "Version ", so "Version X" becomes
	 * "X".
	 */
	static String version() {
		String v = branevik.server.ServerStatus.version_info_str
				+ branevik.server.ServerStatus.sub_version_info_str;
		if (v.startsWith("Version "))
			v = v.substring("Version ".length());
		return v;
	}

	/**
	 * Loads a file bundled under the panel's assets path on the classpath. It returns null when
	 * the file is missing or cannot be read, and closes the stream either way.
	 */
	static byte[] asset(String name) {
		try {
			InputStream in = ControlPanel.class.getResourceAsStream("/assets/branevik/panel/" + name);
			if (in == null)
				return null;
			try {
				return in.readAllBytes();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Total physical memory in MB, from the com.sun.management extension of the OS bean. Any
	 * Throwable, such as the cast failing on a JVM without that interface, gives 0, and
	 * suggestedMb then answers 512.
	 */
	public static long ramMb() {
		try {
			return ((com.sun.management.OperatingSystemMXBean) ManagementFactory
					.getOperatingSystemMXBean()).getTotalMemorySize() / (1024 * 1024);
		} catch (Throwable t) {
			return 0;
		}
	}

	/**
	 * The signed web files when there are some, else the WebInterface folder.
	 */
	static File webFolder() {
		// A signed root is used only when it is non-null and is a directory.
		File signed = branevik.update.WebFiles.signedRoot();
		if (signed != null && signed.isDirectory())
			return signed;
		return new File_S(System.getProperty("crushmft.web", "./") + "WebInterface/");
	}

	/** ./ the way the user thinks of it */
	File folder() {
		try {
			return new File_S(System.getProperty("crushmft.prefs", "./")).getCanonicalFile();
		} catch (Exception e) {
			return new File_S("./").getAbsoluteFile();
		}
	}

	static String canonical(File f) {
		try {
			return f.getCanonicalPath();
		} catch (Exception e) {
			return f.getAbsolutePath();
		}
	}

	/** the server's log: where the prefs say, else the default */
	File logFile() {
		Properties p = prefs();
		String loc = p == null ? "" : p.getProperty("log_location", "").trim();
		// a location with {...} placeholders is not one fixed file
		if (!loc.equals("") && loc.indexOf('{') < 0 && loc.toLowerCase().endsWith(".log"))
			return new File_S(loc);
		return new File_S(System.getProperty("crushmft.log", "./logs/server.log"));
	}

	/** the service wrapper's log */
	File serviceLogFile() {
		return new File_S("./service/wrapper.log");
	}

	/** The launcher's log goes in ./logs/; find it where either startup put it. */
	File launcherLogFile() {
		File_S f = new File_S("./logs/launcher.log");
		File_S old = new File_S("./" + app + "_launcher.log");
		return !f.isFile() && old.isFile() ? old : f;
	}

	String kind() {
		return mac ? "daemon" : "service";
	}

	/**
	 * Any non-Windows machine gets the macOS wording; open() has already exited on every other OS.
	 */
	String adminPromptText() {
		return windows ? " (Windows asks for administrator approval)" : " (macOS asks for an administrator password)";
	}

	/** about a quarter of RAM, at least 512 MB and at most 8 GB */
	static long suggestedMb(long ram) {
		if (ram >= 32768)
			return 8192;
		if (ram >= 16384)
			return 4096;
		if (ram >= 8192)
			return 2048;
		if (ram >= 4096)
			return 1024;
		return 512;
	}

	/** The registration is asked about at most every 1.5 seconds unless fresh is asked for. */
	synchronized ServiceControl.Status serviceStatus(boolean fresh) {
		if (fresh || service_status == null || System.currentTimeMillis() - service_status_at > 1500) {
			service_status = service.status();
			service_status_at = System.currentTimeMillis();
		}
		return service_status;
	}

	/**
	 * Only checks that the process lives. engineRunning() also requires engine_state to be
	 * "running", so a server still starting counts as alive but not running.
	 */
	boolean engineAlive() {
		EngineProcess e = engine;
		return e != null && e.alive();
	}

	/** Something is running this folder and the panel may talk to it. */
	boolean serverRunning(ServiceControl.Status st) {
		return (st.running && !st.other_copy) || engine_state.equals("running");
	}

	/** The license file's details, read again at most every ten seconds. */
	java.util.Map<String, Object> licenseFile() {
		long now = System.currentTimeMillis();
		if (license_file == null || now - license_file_at > 10000) {
			license_file_at = now;
			try {
				license_file = ServerLicensing.fileInfo(ConfigFolder.path());
			} catch (Throwable t) {
				license_file = new java.util.LinkedHashMap<String, Object>();
				license_file.put("present", Boolean.FALSE);
				license_file.put("problem", String.valueOf(t));
			}
		}
		return license_file;
	}

	java.util.Map<String, Object> license_file = null;
	long license_file_at = 0;

	/** prefs.XML is read once per change of the file (best effort, never throws) */
	synchronized Properties prefs() {
		File f = new File_S(System.getProperty("crushmft.prefs", "./") + "prefs.XML");
		long m = f.exists() ? f.lastModified() : 0;
		if (m != prefs_mtime) {
			prefs_mtime = m;
			prefs = null;
			try {
				if (m > 0)
					prefs = (Properties) Common.readXMLObject(f.getPath());
			} catch (Exception e) {
				log("prefs.XML: " + e);
			}
		}
		return prefs;
	}

	/**
	 * Returns the prefs' own Vector when one is saved, so callers only read it. Without prefs it
	 * builds five default listeners on all addresses.
	 */
	java.util.Vector serverList() {
		Properties p = prefs();
		if (p != null && p.get("server_list") instanceof java.util.Vector)
			return (java.util.Vector) p.get("server_list");
		java.util.Vector v = new java.util.Vector();
		String[][] defaults = { { "FTP", "21" }, { "HTTP", "8080" }, { "HTTP", "9090" }, { "HTTPS", "443" },
				{ "SFTP", "2222" } };
		for (int x = 0; x < defaults.length; x++) {
			Properties item = new Properties();
			item.put("serverType", defaults[x][0]);
			item.put("ip", "lookup");
			item.put("port", defaults[x][1]);
			v.addElement(item);
		}
		return v;
	}

	/**
	 * Copies the saved group list. When the list is empty or missing, the single group MainUsers
	 * is used.
	 */
	java.util.Vector serverGroups() {
		Properties p = prefs();
		java.util.Vector v = new java.util.Vector();
		if (p != null && p.get("server_groups") instanceof java.util.Vector)
			v.addAll((java.util.Vector) p.get("server_groups"));
		if (v.size() == 0)
			v.addElement("MainUsers");
		return v;
	}

	/** The HTTP and HTTPS addresses of the server list; 555x ports are left out. */
	JSONArray webUrls() {
		JSONArray urls = new JSONArray();
		java.util.Vector servers = serverList();
		for (int x = 0; x < servers.size(); x++) {
			Properties s = (Properties) servers.elementAt(x);
			String type = s.getProperty("serverType", "");
			String port = s.getProperty("port", "");
			if (port.startsWith("555"))
				continue;
			if (!type.equals("HTTP") && !type.equals("HTTPS"))
				continue;
			String ip = s.getProperty("ip", "lookup");
			if (ip.equals("lookup") || ip.equals("0.0.0.0") || ip.equals(""))
				ip = "127.0.0.1";
			if (ip.indexOf(':') >= 0)
				ip = "[" + ip + "]";
			boolean https = type.equals("HTTPS");
			urls.add((https ? "https://" : "http://") + ip
					+ (port.equals(https ? "443" : "80") ? "" : ":" + port) + "/");
		}
		return urls;
	}

	/**
	 * The probed ports, corrected by what a running server reports about its own
	 * listeners. With nothing running, or no answer, the probe stands alone.
	 */
	synchronized JSONArray ports(ServiceControl.Status st, boolean force) {
		JSONArray probed = probedPorts(st, force);
		if (!serverRunning(st))
			return probed;
		JSONArray held = serverListeners(st, force);
		if (held == null)
			return probed;   // the server did not answer this time: the probe stands
		JSONArray out = new JSONArray();
		for (int x = 0; x < probed.size(); x++) {
			// probed is the cached ports array, so each entry is cloned before its state is
			// overwritten. The cache therefore keeps the probe's own verdict.
			JSONObject p = (JSONObject) ((JSONObject) probed.get(x)).clone();
			JSONObject l = null;
			for (int y = 0; y < held.size() && l == null; y++) {
				JSONObject h = (JSONObject) held.get(y);
				if (String.valueOf(h.get("port")).equals(String.valueOf(p.get("port")))
						&& String.valueOf(h.get("type")).equalsIgnoreCase(String.valueOf(p.get("type"))))
					l = h;
			}
			if (l != null) {
				String message = l.get("message") == null ? "" : l.get("message").toString().trim();
				if (Boolean.TRUE.equals(l.get("running")))
					p.put("state", "listening");
				else
					p.put("state", message.indexOf("already in use") >= 0 ? "in_use" : "not_listening");
				if (!Boolean.TRUE.equals(l.get("running")) && !message.equals(""))
					p.put("message", message.startsWith(":") ? message.substring(1).trim() : message);
			}
			out.add(p);
		}
		return out;
	}

	/**
	 * The URLs whose port is not reported in use by something else or not listening.
	 */
	static JSONArray heldUrls(JSONArray urls,
			JSONArray port_list) {
		JSONArray out = new JSONArray();
		for (Object u : urls) {
			String url = String.valueOf(u);
			java.util.regex.Matcher m = java.util.regex.Pattern
					.compile("^(https?)://(\\[[^\\]]*\\]|[^/:]*)(?::(\\d+))?/").matcher(url);
			String port = !m.find() ? "" : m.group(3) != null ? m.group(3) : m.group(1).equals("https") ? "443" : "80";
			boolean held = true;
			for (int x = 0; x < port_list.size(); x++) {
				JSONObject p = (JSONObject) port_list.get(x);
				String state = String.valueOf(p.get("state"));
				if (String.valueOf(p.get("port")).equals(port)
						&& (state.equals("in_use") || state.equals("not_listening")))
					held = false;
			}
			if (held)
				out.add(url);
		}
		return out;
	}

	/**
	 * What the running server reports listening, asked at most every four seconds
	 * unless forced. Null when nothing answered.
	 */
	JSONArray serverListeners(ServiceControl.Status st, boolean force) {
		long now = System.currentTimeMillis();
		if (!force && now - listeners_at < 4000)
			return listeners;
		listeners_at = now;
		JSONArray l = null;
		try {
			JSONObject r = engineRunning() ? engine.call("listeners", null, 3000)
					: (st.running && !st.other_copy) ? PanelAdminPort.call("listeners", null, 3000) : null;
			if (r != null && r.get("listeners") instanceof JSONArray)
				l = (JSONArray) r.get("listeners");
		} catch (Exception e) {
			// no answer this time: asked again on the next poll
		}
		listeners = l;
		return l;
	}

	/**
	 * The key changes with the service's pid, the temporary server's start time and state, and the
	 * prefs file time. Example: a service restarted with a new pid forces a new probe even inside
	 * a poll that is not forced.
	 */
	synchronized JSONArray probedPorts(ServiceControl.Status st, boolean force) {
		String key = (st.running && !st.other_copy ? "service:" + st.pid : "")
				+ "|" + (engineAlive() ? "engine:" + engine.started + ":" + engine_state : "") + "|"
				+ prefs_mtime;
		if (!force && ports != null && key.equals(ports_key))
			return ports;
		ports_key = key;
		boolean running = serverRunning(st);
		java.util.Vector servers = serverList();
		JSONArray list = new JSONArray();
		java.util.List<Thread> threads = new java.util.ArrayList<Thread>();
		for (int x = 0; x < servers.size(); x++) {
			Properties s = (Properties) servers.elementAt(x);
			final JSONObject p = new JSONObject();
			p.put("type", s.getProperty("serverType", ""));
			p.put("port", s.getProperty("port", ""));
			String ip = s.getProperty("ip", "lookup");
			p.put("ip", ip.equals("lookup") ? "all addresses" : ip);
			// All-address and empty bindings are probed on loopback, and a specific bind address
			// is probed as given.
			final String probe_ip = (ip.equals("lookup") || ip.equals("0.0.0.0") || ip.equals("")) ? "127.0.0.1" : ip;
			list.add(p);
			Thread t = new Thread(new Runnable() {
				public void run() {
					boolean answers = false;
					try {
						java.net.Socket sock = new java.net.Socket();
						// A port that does not parse as an int throws inside the try, so the entry
						// counts as not answering.
						sock.connect(new java.net.InetSocketAddress(probe_ip, Integer.parseInt(p.get("port").toString())), 400);
						sock.close();
						answers = true;
					} catch (Exception e) {
					}
					// With a server of this folder running, an answer means its listener is up.
					// With none running, an answer means something else holds the port (in_use),
					// and silence means free.
					p.put("state", running ? (answers ? "listening" : "not_listening") : (answers ? "in_use" : "free"));
				}
			});
			t.start();
			threads.add(t);
		}
		// Each probe thread is joined in turn for up to 1.5 seconds, and each connect gives up
		// after 400 ms.
		for (Thread t : threads) {
			try {
				t.join(1500);
			} catch (InterruptedException e) {
			}
		}
		ports = list;
		return ports;
	}

	/**
	 * Cached for 15 seconds unless fresh is asked for. Every non-hidden folder counts toward
	 * users, including folders without a user.XML. A site containing (CONNECT) or (WEB_ADMIN)
	 * makes the user an admin.
	 */
	synchronized JSONObject admins(boolean fresh) {
		if (!fresh && admins != null && System.currentTimeMillis() - admins_at < 15000)
			return admins;
		JSONObject o = new JSONObject();
		JSONArray names = new JSONArray();
		int users = 0;
		boolean partial = false;
		java.util.Vector groups = serverGroups();
		for (int g = 0; g < groups.size() && !partial; g++) {
			String group = groups.elementAt(g).toString();
			File[] list = new File_S(System.getProperty("crushmft.users", "./users/") + group + "/").listFiles();
			for (int x = 0; list != null && x < list.length; x++) {
				if (!list[x].isDirectory() || list[x].getName().startsWith("."))
					continue;
				// The 301st folder sets partial and stops the scan of all groups, so a partial
				// result reports users as 301.
				if (++users > 300) {
					partial = true;
					break;
				}
				File xml = new File(list[x], "user.XML");
				if (!xml.isFile())
					continue;
				try {
					Properties u = (Properties) Common.readXMLObject(xml.getPath());
					String site = u == null ? "" : u.getProperty("site", "");
					if (site.indexOf("(CONNECT)") >= 0 || site.indexOf("(WEB_ADMIN)") >= 0)
						names.add(groups.size() > 1 ? group + "/" + list[x].getName() : list[x].getName());
				} catch (Exception e) {
					// an unreadable user file is skipped
				}
			}
		}
		o.put("names", names);
		o.put("users", users);
		o.put("partial", partial);
		JSONArray g = new JSONArray();
		g.addAll(groups);
		o.put("groups", g);
		admins = o;
		admins_at = System.currentTimeMillis();
		return o;
	}

	/**
	 * Builds the whole snapshot the page polls, which is not read-only. It may reset engine_state
	 * when the temporary server's process has ended, refresh the cached engine status, and probe
	 * ports or ask listeners through the caches.
	 */
	JSONObject state() {
		JSONObject s = new JSONObject();
		s.put("app", app);
		s.put("version", version());
		s.put("os", mac ? "mac" : "windows");
		s.put("os_name", System.getProperty("os.name", "") + " " + System.getProperty("os.version", "") + " ("
				+ System.getProperty("os.arch", "") + ")");
		s.put("java", System.getProperty("java.version", "") + " (" + System.getProperty("java.vendor", "") + ")");
		s.put("java_home", System.getProperty("java.home", ""));
		File folder = folder();
		s.put("folder", folder.getPath());
		s.put("writable", writable);
		long ram = ramMb();
		s.put("ram_mb", ram);
		s.put("cpus", Runtime.getRuntime().availableProcessors());
		s.put("disk_free", folder.getUsableSpace());
		s.put("disk_total", folder.getTotalSpace());
		Properties p = prefs();
		s.put("license", new JSONObject(licenseFile()));
		s.put("cluster", PanelTools.clusterInfo(folder));
		s.put("prefs_exist", p != null);
		s.put("browser_mode", browser_mode);
		s.put("launcher_log", launcherLogFile().isFile());
		s.put("rolled_back_to", rolled_back_to);

		ServiceControl.Status st = serviceStatus(false);
		JSONObject sv = new JSONObject();
		sv.put("kind", mac ? "daemon" : "service");
		sv.put("name", service.name());
		sv.put("installed", st.installed);
		sv.put("running", st.running);
		sv.put("state", st.state);
		sv.put("pid", st.pid);
		sv.put("started", st.started);
		sv.put("account", st.account);
		sv.put("start_type", st.start_type);
		sv.put("program", st.program);
		sv.put("other_copy", st.other_copy);
		String why = service.cannotInstall();
		sv.put("cannot_install", why == null ? "" : why);
		s.put("service", sv);

		JSONObject m = new JSONObject();
		String value = service.memory();
		m.put("value", value);
		m.put("mb", (long) ServiceControl.memoryMb(value, (int) (ram / 4)));
		m.put("file", canonical(service.memoryFile()));
		m.put("suggested", suggestedMb(ram));
		// A percentage memory setting is offered only on Windows and in the Mac app.
		m.put("percent_ok", windows || service.macApp());
		s.put("memory", m);

		JSONObject e = new JSONObject();
		EngineProcess ep = engine;
		// Only this path notices that the temporary server ended by itself. exitCode() is compared
		// with null first, because a finished process can still report no code.
		if (ep != null && !ep.alive() && engine_state.equals("running")) {
			engine_state = "off";
			engine_error = "The temporary server ended (exit code " + ep.exitCode() + ").";
			// exit code 78: report the FIPS line from its output
			if (ep.exitCode() != null && ep.exitCode() == 78)
				for (String l : ep.tail(200))
					if (l.startsWith("FIPS mode can not start"))
						engine_error = "The temporary server did not start: " + l.trim();
		}
		e.put("state", engine_state);
		e.put("error", engine_error);
		e.put("added_9090", added_9090);
		if (ep != null && ep.alive()) {
			e.put("pid", ep.pid());
			e.put("started", ep.started);
			// Live numbers are asked for at most every three seconds, with a five-second timeout,
			// and only while the state is "running".
			if (engine_state.equals("running") && System.currentTimeMillis() - engine_status_at > 3000) {
				engine_status_at = System.currentTimeMillis();
				try {
					engine_status = ep.call("status", null, 5000);
				} catch (Exception ex) {
					// the last status is kept
				}
			}
			if (engine_state.equals("running")) {
				e.put("sessions", engine_status.get("sessions"));
				e.put("ram_used", engine_status.get("ram_used"));
				e.put("ram_max", engine_status.get("ram_max"));
			}
		}
		s.put("engine", e);
		boolean running = serverRunning(st);
		s.put("server_running", running);
		JSONArray port_list = ports(st, false);
		// While a server runs, addresses on ports that are not its own drop out.
		s.put("web_urls", running ? heldUrls(webUrls(), port_list) : webUrls());
		s.put("ports", port_list);
		s.put("admins", admins(false));

		JSONArray warnings = new JSONArray();
		if (!writable)
			warnings.add("This folder is read-only for you. Copy " + app
					+ " to a folder you can write to, or run it as an administrator.");
		if (st.other_copy)
			warnings.add("The installed " + (mac ? "daemon" : "service") + " runs another copy of " + app + ": "
					+ st.program);
		if (!rolled_back_to.equals(""))
			warnings.add("The program files are now version " + rolled_back_to + ". This window still runs "
					+ version() + ": close it and open " + app + " again for that version's control panel.");
		s.put("warnings", warnings);
		Job j = job;
		s.put("job", j == null ? null : j.json());
		return s;
	}

	// ------------------------------------------------------------------
	// jobs

	class Job {
		final String id;
		final String action;
		volatile String text;
		final long started = System.currentTimeMillis();
		volatile long ended = 0;
		volatile boolean done = false;
		volatile boolean ok = false;
		volatile String message = "";
		final JSONObject data = new JSONObject();

		Job(String id, String action, String text) {
			this.id = id;
			this.action = action;
			this.text = text;
		}

		JSONObject json() {
			JSONObject o = new JSONObject();
			o.put("id", id);
			o.put("action", action);
			o.put("text", text);
			o.put("done", done);
			o.put("success", ok);
			o.put("message", message);
			o.put("started", started);
			o.put("data", data);
			return o;
		}
	}

	interface Work {   // return null = done; a string = the error to show
		String run(Job j) throws Exception;
	}

	/** Starts work on a thread and hands back its id at once. One at a time. */
	synchronized JSONObject startJob(String action, String text, final Work work)
			throws PanelHttp.PanelError {
		if (job != null && !job.done)
			throw new PanelHttp.PanelError("busy", job.text + " is still running.");
		final Job j = new Job("j" + (++job_ids), action, text);
		job = j;
		jobs.put(j.id, j);
		// Example: starting the 21st job removes j1, the oldest entry in insertion order.
		while (jobs.size() > 20)
			jobs.remove(jobs.keySet().iterator().next());
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					String error = work.run(j);
					j.ok = (error == null);
					if (error != null)
						j.message = error;
				} catch (Throwable t) {
					log(j.action + ": " + t);
					j.ok = false;
					// A Throwable without a message is shown by its toString, so the page never
					// gets an empty error.
					j.message = t.getMessage() == null ? t.toString() : t.getMessage();
				} finally {
					j.ended = System.currentTimeMillis();
					// Everything this job did changed what the state call reports.
					synchronized (ControlPanel.this) {
						// The caches are cleared under the same monitor that the cached getters
						// hold.
						service_status = null;
						admins = null;
						ports_key = "";
					}
					// done is written last, after ok, message and ended. A poller that sees done
					// therefore also sees the final values through the volatile write.
					j.done = true;
				}
			}
		});
		t.setName("ControlPanel:" + action);
		t.start();
		JSONObject o = new JSONObject();
		o.put("job", j.id);
		return o;
	}

	/** Writes a trigger file and waits up to ten seconds for the server to take it. */
	boolean trigger(String name) {
		File f = new File_S("./" + name);
		try {
			if (f.exists())
				f.delete();
			new java.io.FileOutputStream(f).close();
			for (int x = 0; x < 40; x++) {
				if (!f.exists())
					return true;
				ServiceControl.sleep(250);
			}
		} catch (Exception e) {
			log("trigger " + name + ": " + e);
		}
		f.delete();
		return false;
	}

	/** Stops a running service (and waits): trigger file first, else the service manager. */
	String stopService(Job j) {
		ServiceControl.Status st = serviceStatus(true);
		if (!st.running)
			return null;
		if (!st.other_copy && trigger("crushmft_quit")) {
			j.text = "Waiting for the " + (mac ? "daemon" : "service") + " to stop";
			if (service.waitForRunning(false, 300))
				return null;
			return "The " + (mac ? "daemon" : "service") + " is still stopping. Running jobs can make that take a while.";
		}
		String error = service.stop();
		if (error != null)
			return error;
		if (!service.waitForRunning(false, 120))
			return "The " + (mac ? "daemon" : "service") + " did not stop.";
		return null;
	}

	/**
	 * The pause before waiting is there because, right after the restart trigger, the old process
	 * may still be up and the wait for running would pass at once.
	 */
	String restartService(Job j) {
		ServiceControl.Status st = serviceStatus(true);
		if (st.running && !st.other_copy && trigger("crushmft_restart")) {
			j.text = "Waiting for the " + (mac ? "daemon" : "service") + " to come back";
			ServiceControl.sleep(3000);
			if (service.waitForRunning(true, 180))
				return null;
			return "The restart was asked for, but the " + (mac ? "daemon" : "service") + " is not running yet.";
		}
		String error = service.restart();
		if (error != null)
			return error;
		if (!service.waitForRunning(true, 60))
			return "The " + (mac ? "daemon" : "service") + " did not start again.";
		return null;
	}

	/** -Xmx for the temporary server from the service's memory setting (Windows and the Mac app only). */
	String engineXmx() {
		if (!windows && !service.macApp())
			return null;
		int mb = ServiceControl.memoryMb(service.memory(), 0);
		return mb > 0 ? "" + mb : null;
	}

	// ------------------------------------------------------------------
	// engine

	JSONObject engineStart() throws Exception {
		return startJob("engine_start", "Starting the temporary server", new Work() {
			public String run(Job j) throws Exception {
				return startEngine(j);
			}
		});
	}

	/**
	 * Refuses while this folder's service runs or a temporary server is alive. Otherwise it starts
	 * the process and asks it to start_server, waiting up to 300 seconds.
	 */
	String startEngine(Job j) throws Exception {
		ServiceControl.Status st = serviceStatus(true);
		if (st.running && !st.other_copy)
			return "The " + kind() + " is running from this folder. Stop it first.";
		if (engineAlive())
			return "The temporary server is already running.";
		engine_error = "";
		engine_state = "starting";
		EngineProcess e = EngineProcess.start("temporary server", engineXmx());
		// engine is set before the start call, so state(), quit() and the close guard can already
		// see and stop the starting process.
		engine = e;
		try {
			JSONObject r = e.call("start_server", null, 300000);
			added_9090 = Boolean.TRUE.equals(r.get("added_http_9090"));
			engine_state = "running";
			j.message = "The temporary server is running.";
			return null;
		} catch (Exception ex) {
			engine_state = "off";
			engine_error = ex.getMessage();
			// A failed start stops the process, waiting up to 30 seconds, so no half-started
			// server is left behind.
			e.stop(30000);
			return "The temporary server did not start: " + ex.getMessage();
		}
	}

	void stopEngine(Job j) {
		EngineProcess e = engine;
		if (e == null || !e.alive())
			return;
		j.text = "Stopping the temporary server";
		// Marked as stopping for up to 90 seconds while the process is stopped, then marked off.
		engine_state = "stopping";
		e.stop(90000);
		engine_state = "off";
	}

	boolean engineRunning() {
		EngineProcess e = engine;
		return e != null && e.alive() && engine_state.equals("running");
	}

	/**
	 * Runs a command on whatever serves this folder: the temporary server, the
	 * running service through its admin port, or a helper process. When the service
	 * does not answer and the command writes, the service is stopped for the helper
	 * and started again afterwards.
	 */
	JSONObject onServer(Job j, String command, JSONObject args,
			long timeout_ms, boolean write) throws Exception {
		if (engineRunning())
			return engine.call(command, args, timeout_ms);
		ServiceControl.Status st = serviceStatus(true);
		if (st.running && !st.other_copy) {
			try {
				return PanelAdminPort.call(command, args, timeout_ms);
			} catch (PanelAdminPort.NoAnswer na) {
				if (!write)
					throw na;
				log(command + ": " + na.getMessage() + " Stopping the " + kind() + " for a moment instead.");
			}
			j.text = "Stopping the " + kind() + " for a moment (it takes no requests from this window)";
			String error = stopService(j);
			if (error != null)
				throw new Exception(error);
			JSONObject r = null;
			Exception failed = null;
			try {
				r = child(j, command, args, timeout_ms);
			} catch (Exception ex) {
				failed = ex;
			}
			// The service is started again whatever the command did.
			j.text = "Starting the " + kind() + " again" + adminPromptText();
			error = service.start();
			if (error != null)
				throw new Exception(
						(failed == null ? "It was done, but" : failed.getMessage() + " And")
								+ " the " + kind() + " did not start again: " + error);
			service.waitForRunning(true, 60);
			if (failed != null)
				throw failed;
			return r;
		}
		return child(j, command, args, timeout_ms);
	}

	/** Runs one command in a helper process that is stopped afterwards. */
	JSONObject child(Job j, String command, JSONObject args, long timeout_ms)
			throws Exception {
		EngineProcess helper = EngineProcess.start("helper", null);
		try {
			return helper.call(command, args, timeout_ms);
		} finally {
			helper.stop(60000);
		}
	}

	/** where live numbers can be asked for */
	String statsSource() {
		if (engineRunning())
			return "engine";
		ServiceControl.Status st = serviceStatus(false);
		if (st.running && !st.other_copy)
			return "service";
		return "none";
	}

	/**
	 * Returns null when neither server can be asked. Either call may throw, and the callers report
	 * that.
	 */
	JSONObject stats(long timeout_ms) throws Exception {
		String source = statsSource();
		if (source.equals("engine"))
			return engine.call("stats", null, timeout_ms);
		if (source.equals("service"))
			return PanelAdminPort.call("stats", null, timeout_ms);
		return null;
	}

	/** the bans saved in prefs.XML, for when no server answers */
	JSONObject bansFromPrefs() {
		JSONObject o = new JSONObject();
		JSONArray list = new JSONArray();
		Properties p = prefs();
		if (p != null && p.get("ip_restrictions") instanceof java.util.Vector)
			PanelCommands.addBans(list, (java.util.Vector) p.get("ip_restrictions"), false);
		o.put("bans", list);
		o.put("saved_only", Boolean.TRUE);
		return o;
	}

	// ------------------------------------------------------------------
	// commands

	public JSONObject api(String command, JSONObject params) throws Exception {

		if (command.equals("state"))
			return state();

		if (command.equals("job")) {
			Job j;
			synchronized (this) {
				// Read under the monitor, because startJob adds and evicts entries in the same
				// map.
				j = jobs.get(String.valueOf(params.get("id")));
			}
			if (j == null)
				throw new PanelHttp.PanelError("no_job", "That action is not known.");
			return j.json();
		}

		if (command.equals("log"))
			return log(str(params, "source"), (int) num(params, "lines", 300));

		// the page is going away
		if (command.equals("bye")) {
			bye_at = System.currentTimeMillis();
			return null;
		}

		if (command.equals("quit")) {
			// With a window, only the window is closed here; run() calls quit(0) once w.run
			// returns true.
			WebWindow w = window;
			if (w != null)
				w.close();
			else
				// the reply has to reach the browser before the panel stops
				new Thread(new Runnable() {
					public void run() {
						ServiceControl.sleep(300);
						quit(0);
					}
				}).start();
			return null;
		}

		if (command.equals("ports_check")) {
			JSONObject o = new JSONObject();
			// Both the service status and the port probe are forced fresh, bypassing the
			// 1.5-second and key-based caches.
			o.put("ports", ports(serviceStatus(true), true));
			return o;
		}

		if (command.startsWith("migrate_"))
			return PanelMigrate.api(this, command, params);

		if (command.equals("open"))
			return open(str(params, "what"), str(params, "name"));

		// Only this server's own addresses and the license pages may be opened.
		if (command.equals("open_url")) {
			String url = str(params, "url");
			// An address must be in the current webUrls list exactly as built there, or be one of
			// the two fixed license addresses.
			if (!webUrls().contains(url) && !url.startsWith("https://www.branevik.com/")
					&& !url.equals("https://support.branevik.com/portal#/licenses"))
				throw new PanelHttp.PanelError("bad_url", "That address is not one of this server's.");
			WebWindow.openUrl(url);
			return null;
		}

		if (command.equals("support_info")) {
			JSONObject o = new JSONObject();
			o.put("text", supportInfo());
			return o;
		}

		// ---- service

		if (command.equals("service_install")) {
			// The memory value is checked before the job starts, so bad input fails at once and
			// not inside the job.
			final String memory = str(params, "memory").trim();
			if (!memory.equals("")) {
				String bad = service.checkMemory(memory);
				if (bad != null)
					throw new PanelHttp.PanelError("bad_memory", bad);
			}
			return startJob(command, "Installing the " + (mac ? "daemon" : "service"), new Work() {
				public String run(Job j) throws Exception {
					// The temporary server is stopped before the service is installed, since both
					// would run from this folder.
					if (engineAlive()) {
						j.text = "Stopping the temporary server";
						engine.stop(60000);
						engine_state = "off";
					}
					// The value comes from the given value first, then the current setting, then a
					// RAM-based suggestion. Example: with no setting and 16384 MB of RAM this
					// gives "4096".
					String value = memory.equals("") ? service.memory() : memory;
					if (value.equals(""))
						value = "" + suggestedMb(ramMb());
					j.text = "Installing the " + (mac ? "daemon" : "service") + (windows
							? " (Windows asks for administrator approval)"
							: " (macOS asks for an administrator password)");
					String error = service.install(value);
					if (error != null)
						return error;
					j.text = "Waiting for the " + (mac ? "daemon" : "service") + " to start";
					if (!service.waitForRunning(true, 60))
						j.message = "Installed. It has not started yet; the log may say why.";
					else
						j.message = "Installed and running. It starts by itself when the computer starts.";
					return null;
				}
			});
		}

		if (command.equals("service_start"))
			return startJob(command, "Starting the " + (mac ? "daemon" : "service"), new Work() {
				public String run(Job j) throws Exception {
					// The service and the temporary server are never started over each other in
					// this folder.
					if (engineAlive())
						return "The temporary server is running from this folder. Stop it first.";
					String error = service.start();
					if (error != null)
						return error;
					if (!service.waitForRunning(true, 60))
						return "It did not start. The log may say why.";
					j.message = "Running.";
					return null;
				}
			});

		if (command.equals("service_stop"))
			return startJob(command, "Stopping the " + (mac ? "daemon" : "service"), new Work() {
				public String run(Job j) throws Exception {
					String error = stopService(j);
					if (error == null)
						j.message = "Stopped.";
					return error;
				}
			});

		if (command.equals("service_restart"))
			return startJob(command, "Restarting the " + (mac ? "daemon" : "service"), new Work() {
				public String run(Job j) throws Exception {
					String error = restartService(j);
					if (error == null)
						j.message = "Running again.";
					return error;
				}
			});

		if (command.equals("service_remove"))
			return startJob(command, "Removing the " + (mac ? "daemon" : "service"), new Work() {
				public String run(Job j) throws Exception {
					String error = service.remove();
					if (error == null)
						j.message = "Removed. " + app + " no longer starts with the computer.";
					return error;
				}
			});

		// Windows only, and the account must not be empty. The password is passed as given, even
		// when it is empty.
		if (command.equals("service_account")) {
			final String account = str(params, "account").trim();
			final String password = str(params, "password");
			if (!windows)
				throw new PanelHttp.PanelError("not_windows", "Only the Windows service has an account to set.");
			if (account.equals(""))
				throw new PanelHttp.PanelError("bad_account",
						"Give the account as DOMAIN\\user, user@domain or .\\user.");
			return startJob(command, "Setting the service's account (Windows asks for administrator approval)", new Work() {
					public String run(Job j) throws Exception {
						String error = service.setAccount(account, password);
						if (error != null)
							return error;
						ServiceControl.Status st = serviceStatus(true);
						if (st.running) {   // a running service picks up the account when it restarts
							j.text = "Restarting the service as " + account;
							error = restartService(j);
							if (error != null)
								return "The account is set, but the restart failed: " + error;
						}
						j.message = "The service runs as " + account + ".";
						return null;
					}
				});
		}

		// Runs synchronously: the value is checked and then saved, and nothing is restarted.
		if (command.equals("memory_set")) {
			String value = str(params, "value").trim();
			String bad = service.checkMemory(value);
			if (bad != null)
				throw new PanelHttp.PanelError("bad_memory", bad);
			String error = service.setMemory(value);
			if (error != null)
				throw new PanelHttp.PanelError("memory", error);
			JSONObject o = new JSONObject();
			o.put("message", "Saved. It applies the next time the " + (mac ? "daemon" : "service") + " starts.");
			return o;
		}

		// ---- temporary server

		if (command.equals("engine_start"))
			return engineStart();

		if (command.equals("engine_stop"))
			return startJob(command, "Stopping the temporary server", new Work() {
				public String run(Job j) throws Exception {
					stopEngine(j);
					// Setting off here also covers stopEngine returning early because no process
					// was alive.
					engine_state = "off";
					j.message = "The temporary server stopped.";
					return null;
				}
			});

		if (command.equals("engine_restart")) {
			return startJob(command, "Restarting the temporary server", new Work() {
				public String run(Job j) throws Exception {
					stopEngine(j);
					j.text = "Starting the temporary server";
					String error = startEngine(j);
					if (error == null)
						j.message = "The temporary server runs again.";
					return error;
				}
			});
		}

		// ---- servers

		if (command.equals("admin_create")) {
			// The username is trimmed and the password is not, and both are checked before the job
			// exists.
			final JSONObject args = new JSONObject();
			args.put("group", str(params, "group"));
			args.put("username", str(params, "username").trim());
			args.put("password", str(params, "password"));
			if (str(params, "username").trim().equals("") || str(params, "password").equals(""))
				throw new PanelHttp.PanelError("bad_user", "A username and a password are needed.");
			return startJob(command, "Adding the admin user", new Work() {
				public String run(Job j) throws Exception {
					// Runs as a writing command with a 300-second timeout, so a silent service is
					// stopped for the helper and started again.
					onServer(j, "create_admin", args, 300000, true);
					j.message = "Admin " + args.get("username") + " added. Sign in with it in the web admin.";
					return null;
				}
			});
		}

		if (command.equals("thread_dump"))
			return startJob(command, "Taking a thread dump", new Work() {
				public String run(Job j) throws Exception {
					EngineProcess e = engine;
					if (e != null && e.alive() && engine_state.equals("running")) {
						JSONObject r = e.call("thread_dump", null, 60000);
						last_thread_dump = str(r, "file");
						j.data.put("file", last_thread_dump);
						j.data.put("text", r.get("text"));
						j.message = "Thread dump saved.";
						return null;
					}
					ServiceControl.Status st = serviceStatus(true);
					if (st.running && !st.other_copy) {
						// The admin port first; without an answer, the dump_threads
						// trigger and the newest file in thread_dumps/.
						try {
							JSONObject r = PanelAdminPort.call("thread_dump", null, 60000);
							last_thread_dump = str(r, "file");
							j.data.put("file", last_thread_dump);
							j.data.put("text", r.get("text"));
							j.message = "Thread dump saved.";
							return null;
						} catch (PanelAdminPort.NoAnswer na) {
							log("thread_dump: " + na.getMessage() + " Using the dump_threads trigger.");
						}
						// Files modified from two seconds before the trigger onward count as the
						// new dump. The folder is polled 20 times, 500 ms apart, and the newest
						// matching file is kept.
						long asked = System.currentTimeMillis() - 2000;
						if (!trigger("dump_threads"))
							return "The " + (mac ? "daemon" : "service") + " did not answer.";
						File found = null;
						for (int x = 0; x < 20 && found == null; x++) {
							ServiceControl.sleep(500);
							File[] list = new File_S("./thread_dumps/").listFiles();
							for (int xx = 0; list != null && xx < list.length; xx++)
								if (list[xx].lastModified() >= asked
										&& (found == null || list[xx].lastModified() > found.lastModified()))
									found = list[xx];
						}
						// If no new file appears, the job still succeeds and only says where the
						// dump went.
						if (found == null) {
							j.message = "The dump went to the " + (mac ? "daemon" : "service") + "'s output"
									+ (windows ? " (service/wrapper.log)" : "") + ".";
							return null;
						}
						last_thread_dump = found.getCanonicalPath();
						j.data.put("file", last_thread_dump);
						// Only the last 400000 bytes of the dump are sent to the page.
						j.data.put("text", tailText(found, 400000));
						j.message = "Thread dump saved.";
						return null;
					}
					return "No server is running from this folder.";
				}
			});

		if (command.equals("heap_dump")) {
			// Checked before the job, so a heap dump with no server fails at once. The job then
			// waits up to 900 seconds.
			if (statsSource().equals("none"))
				throw new PanelHttp.PanelError("no_server", "No server is running from this folder.");
			return startJob(command, "Taking a heap dump", new Work() {
				public String run(Job j) throws Exception {
					JSONObject r = engineRunning()
							? engine.call("heap_dump", null, 900000)
							: PanelAdminPort.call("heap_dump", null, 900000);
					String file = str(r, "file");
					// A reply counts as a success only when it names a file that now exists.
					if (file.equals("") || !new File(file).exists())
						return "The heap dump failed: " + r.get("message");
					last_heap_dump = file;
					j.data.put("file", file);
					j.data.put("size", new File(file).length());
					j.message = "Heap dump saved.";
					return null;
				}
			});
		}

		// A failure to read is put into the reply as "error" and is not thrown. The service gets 6
		// seconds and the temporary server 10.
		if (command.equals("stats")) {
			JSONObject o = new JSONObject();
			String source = statsSource();
			o.put("source", source);
			try {
				if (!source.equals("none"))
					o.put("stats", stats(source.equals("service") ? 6000 : 10000));
			} catch (Exception e) {
				o.put("error", e.getMessage());
			}
			return o;
		}

		// ---- live

		if (command.equals("users"))
			return PanelTools.users(serverGroups());

		if (command.equals("password_set")) {
			final JSONObject args = new JSONObject();
			args.put("group", str(params, "group"));
			args.put("username", str(params, "username").trim());
			args.put("password", str(params, "password"));
			if (str(args, "username").equals("") || str(args, "password").equals(""))
				throw new PanelHttp.PanelError("bad_user", "Pick the user and give the new password.");
			return startJob(command, "Setting the password of " + args.get("username"), new Work() {
				public String run(Job j) throws Exception {
					// live is decided before the command runs, because onServer may stop the
					// service for a moment.
					boolean live = !statsSource().equals("none");
					onServer(j, "set_password", args, 300000, true);
					j.message = "The password of " + args.get("username") + " is set. "
							+ (live ? "It works right away." : "It works once the server runs.");
					return null;
				}
			});
		}

		// ---- license

		if (command.equals("license")) {
			// With no server running, the license file is read unless a live answer is asked for.
			if (statsSource().equals("none") && !str(params, "live").equals("true")) {
				JSONObject o = new JSONObject();
				o.put("source", "file");
				o.put("file", new JSONObject(licenseFile()));
				return o;
			}
			JSONObject none = new JSONObject();
			JSONObject r;
			try {
				r = statsSource().equals("engine") ? engine.call("license_status", none, 15000)
						: statsSource().equals("service") ? PanelAdminPort.call("license_status", none, 15000)
						: child(null, "license_status", none, 120000);
			} catch (Exception e) {
				throw new PanelHttp.PanelError("license", "The server did not answer: " + e.getMessage());
			}
			JSONObject o = new JSONObject();
			o.put("source", statsSource());
			o.put("summary", r.get("result"));
			// With no server running, the file details are added next to the helper's answer.
			if (statsSource().equals("none"))
				o.put("file", new JSONObject(licenseFile()));
			return o;
		}

		// Only non-empty token, seat and file values are passed on. License commands other than
		// test and request are refused in a read-only folder.
		if (command.equals("license_activate") || command.equals("license_import") || command.equals("license_checkin")
				|| command.equals("license_test") || command.equals("license_request")) {
			final String c = command;
			final JSONObject args = new JSONObject();
			for (String k : new String[] { "token", "seat", "file" })
				if (!str(params, k).equals(""))
					args.put(k, str(params, k));
			if (c.equals("license_activate") && str(args, "token").equals(""))
				throw new PanelHttp.PanelError("bad_token", "Paste the token from the portal.");
			if (c.equals("license_import") && str(args, "file").equals(""))
				throw new PanelHttp.PanelError("bad_file", "Choose the license file the portal gave you.");
			if (!writable && !c.equals("license_test") && !c.equals("license_request"))
				throw new PanelHttp.PanelError("read_only",
						"This folder is read-only for you, so the license can't be saved.");
			String what = c.equals("license_activate") ? "Activating the license"
					: c.equals("license_import") ? "Applying the license file"
							: c.equals("license_checkin") ? "Checking in with the license service"
									: c.equals("license_test") ? "Testing the connection to the license service"
											: "Making the activation request";
			return startJob(c, what, new Work() {
				public String run(Job j) throws Exception {
					JSONObject r = onServer(j, c, args, 180000,
							!c.equals("license_test") && !c.equals("license_request"));
					// the token is not kept once it was sent
					args.remove("token");
					// Forces licenseFile() to read the file again, because the command may have
					// changed it.
					license_file = null;
					Object res = r.get("result");
					if (res instanceof java.util.Map)
						j.data.put("result", res);
					// The server's reply with ok=false becomes the job's error, using the reply's
					// message.
					if (Boolean.FALSE.equals(r.get("ok")))
						return str(r, "message");
					j.message = res instanceof java.util.Map && ((java.util.Map<?, ?>) res).get("message") != null
							? String.valueOf(((java.util.Map<?, ?>) res).get("message")) : "Done.";
					return null;
				}
			});
		}

		if (command.equals("bans")) {
			String source = statsSource();
			JSONObject o;
			if (source.equals("none")) {
				o = bansFromPrefs();
			} else {
				// Only a silent admin port falls back to prefs.XML; an error from the temporary
				// server is thrown to the page.
				try {
					o = source.equals("engine") ? engine.call("bans", null, 10000)
							: PanelAdminPort.call("bans", null, 8000);
				} catch (PanelAdminPort.NoAnswer na) {
					o = bansFromPrefs();
					o.put("note", "The " + kind() + " did not answer, so only the bans saved in prefs.XML are listed.");
				}
			}
			o.put("source", source);
			return o;
		}

		if (command.equals("unban")) {
			final JSONObject args = new JSONObject();
			args.put("ip", str(params, "ip").trim());
			if (str(args, "ip").equals(""))
				throw new PanelHttp.PanelError("bad_ip", "Give the address.");
			return startJob(command, "Lifting the ban on " + args.get("ip"), new Work() {
				public String run(Job j) throws Exception {
					onServer(j, "unban", args, 120000, true);
					j.message = args.get("ip") + " is no longer banned.";
					return null;
				}
			});
		}

		// ---- backups and rollback

		if (command.equals("backups")) {
			JSONObject o = new JSONObject();
			o.put("backups", PanelTools.backups());
			o.put("folder", canonical(PanelTools.backupFolder()));
			o.put("current", version());
			return o;
		}

		if (command.equals("rollback"))
			return rollback(str(params, "id"));

		// ---- captures

		if (command.equals("capture")) {
			// Anything except the exact string "false", including a missing value, turns the
			// option on.
			final boolean logs = !"false".equals(str(params, "logs"));
			final boolean settings = !"false".equals(str(params, "settings"));
			return startJob(command, "Making a diagnostic capture", new Work() {
				public String run(Job j) throws Exception {
					return capture(j, logs, settings);
				}
			});
		}

		if (command.equals("captures")) {
			JSONObject o = new JSONObject();
			o.put("captures", PanelTools.captures());
			o.put("folder", canonical(PanelTools.diagnosticsFolder()));
			return o;
		}

		if (command.equals("capture_delete")) {
			// null here means no capture by that name is listed.
			File f = PanelTools.capture(str(params, "name"));
			if (f == null)
				throw new PanelHttp.PanelError("not_found", "That capture is gone already.");
			if (!f.delete())
				throw new PanelHttp.PanelError("delete", "Could not delete " + f.getName() + ".");
			return null;
		}

		throw new PanelHttp.PanelError("unknown", "Unknown command " + command + ".");
	}

	/**
	 * Rolls the program files back to a version kept in backup/updates/. The running
	 * temporary server and service are stopped first and a stopped service is
	 * started again; the version it leaves stays in backup/updates/.
	 */
	JSONObject rollback(String id) throws Exception {
		JSONObject found = null;
		JSONArray list = PanelTools.backups();
		// Every entry is checked and the last match wins, so duplicate ids resolve to the later
		// entry.
		for (int x = 0; x < list.size(); x++)
			if (str((JSONObject) list.get(x), "id").equals(id))
				found = (JSONObject) list.get(x);
		if (found == null)
			throw new PanelHttp.PanelError("not_found", "That version is not in backup/updates/ any more.");
		if (!writable)
			throw new PanelHttp.PanelError("read_only",
					"This folder is read-only for you, so nothing can be rolled back.");
		ServiceControl.Status st0 = serviceStatus(true);
		if (st0.running && st0.other_copy)
			throw new PanelHttp.PanelError("other_copy", "The " + kind()
					+ " runs another copy of " + app + ".");
		final String target = str(found, "version");
		return startJob("rollback", "Rolling back to " + target, new Work() {
			public String run(Job j) throws Exception {
				boolean service_was_running = serviceStatus(true).running;
				// Example: the panel runs A and earlier rolled back to B; rolling back to C
				// reports that B is kept, not A.
				final String current = rolled_back_to.equals("") ? version() : rolled_back_to;
				stopEngine(j);
				if (service_was_running) {
					j.text = "Stopping the " + kind();
					String error = stopService(j);
					if (error != null)
						return error;
				}
				j.text = "Asking for version " + target;
				String error = PanelTools.rollbackTo(target, new java.util.function.Consumer<String>() {
					public void accept(String s) {
						j.text = s;
					}
				});
				if (error != null)
					return error;
				// Rolling back to the running version clears the marker, so the warning about a
				// mismatched panel disappears.
				rolled_back_to = target.equals(version()) ? "" : target;
				log("Rolled back to " + target + " (backup/updates/v" + target + "); " + current
						+ " is kept in backup/updates/");
				if (service_was_running) {
					j.text = "Starting the " + kind() + " again" + adminPromptText();
					String e = service.start();
					if (e != null)
						return "Version " + target + " goes in place at the next start, but the "
								+ kind() + " did not start again: " + e;
					service.waitForRunning(true, 90);
				}
				j.message = (service_was_running
								? "The " + kind() + " runs version " + target + " now."
								: "Version " + target + " goes in place when the " + kind() + " starts next.")
								+ " " + current + " is kept in backup/updates/, so you can go back to it from the same list.";
				return null;
			}
		});
	}

	/**
	 * Gathers the summary and state. When a server runs, it also takes two stats samples one
	 * second apart, a thread dump and the bans. It then adds the temporary server's last output
	 * and writes a zip through PanelTools, with progress shown as the job text.
	 */
	String capture(Job j, boolean logs, boolean settings) throws Exception {
		PanelTools.Capture c = new PanelTools.Capture();
		c.logs = logs;
		c.settings = settings;
		c.summary = supportInfo();
		c.state = state().toJSONString();

		// live numbers, a thread dump and the bans, when a server runs
		if (!statsSource().equals("none")) {
			j.text = "Asking the server for its numbers";
			try {
				stats(10000);
				ServiceControl.sleep(1000);
				c.stats = stats(10000).toJSONString();   // the second sample is the one kept
			} catch (Exception e) {
				c.notes.add("The server's numbers could not be read: " + e.getMessage());
			}
			j.text = "Taking a thread dump";
			try {
				JSONObject r = engineRunning() ? engine.call("thread_dump", null, 60000)
						: PanelAdminPort.call("thread_dump", null, 60000);
				c.thread_dump = str(r, "text");
				// Only the file name of the dump is kept, not its full path.
				c.thread_dump_file = new File(str(r, "file")).getName();
			} catch (Exception e) {
				c.notes.add("No thread dump: " + e.getMessage());
			}
			try {
				JSONObject r = engineRunning() ? engine.call("bans", null, 10000)
						: PanelAdminPort.call("bans", null, 8000);
				// The bans are left out without a note when they cannot be read.
				c.bans = r.toJSONString();
			} catch (Exception e) {
			}
		} else
			c.notes.add("No server was running, so there are no live numbers and no thread dump.");

		// The temporary server's last 3000 output lines are added even when it has stopped, as
		// long as a process was ever started.
		EngineProcess ep = engine;
		if (ep != null)
			c.engine_output = ep.tail(3000);

		File zip = PanelTools.writeCapture(c, logFile(), serviceLogFile(),
				new java.util.function.Consumer<String>() {
					public void accept(String s) {
						j.text = s;
					}
				});
		j.data.put("file", canonical(zip));
		j.data.put("name", zip.getName());
		j.data.put("size", zip.length());
		j.message = "Diagnostic capture saved.";
		return null;
	}

	// ------------------------------------------------------------------
	// small helpers

	static String str(JSONObject o, String key) {
		Object v = o == null ? null : o.get(key);
		return v == null ? "" : v.toString();
	}

	/**
	 * Any text that does not parse, including "", gives dflt. Example: "abc" with default 300
	 * gives 300.
	 */
	static long num(JSONObject o, String key, long dflt) {
		try {
			return Long.parseLong(str(o, key));
		} catch (Exception e) {
			return dflt;
		}
	}

	/**
	 * Folders open as they are, while single files are revealed. An unknown what, a dump never
	 * taken, or a path that does not exist gives not_found.
	 */
	JSONObject open(String what, String name) throws Exception {
		File f = null;
		boolean reveal = false;
		if (what.equals("folder"))
			f = folder();
		else if (what.equals("log_launcher")) {
			f = launcherLogFile();
			reveal = true;
		} else if (what.equals("diagnostics"))
			f = PanelTools.diagnosticsFolder();
		else if (what.equals("backups"))
			f = PanelTools.backupFolder();
		else if (what.equals("capture")) {
			f = PanelTools.capture(name);
			reveal = true;
		} else if (what.equals("log_branevik")) {
			f = logFile();
			reveal = true;
		} else if (what.equals("log_service")) {
			f = serviceLogFile();
			reveal = true;
		} else if (what.equals("thread_dump") && !last_thread_dump.equals("")) {
			f = new File(last_thread_dump);
			reveal = true;
		} else if (what.equals("heap_dump") && !last_heap_dump.equals("")) {
			f = new File(last_heap_dump);
			reveal = true;
		} else if (what.equals("thread_dumps"))
			f = new File_S("./thread_dumps/");
		if (f != null && f.exists()) {
			WebWindow.openPath(f, reveal);
			return null;
		}
		throw new PanelHttp.PanelError("not_found", "There is nothing to show yet.");
	}

	JSONObject log(String source, int lines) {
		// Example: a request for 3 lines gets 10, and one for 9000 gets 5000.
		lines = Math.max(10, Math.min(lines, 5000));
		JSONObject o = new JSONObject();
		JSONArray out = new JSONArray();
		// The temporary server's lines come from its process output, so no file is reported.
		if (source.equals("engine")) {
			EngineProcess e = engine;
			if (e != null)
				out.addAll(e.tail(lines));
			o.put("file", "");
		} else {
			File f = source.equals("service") ? serviceLogFile()
					: source.equals("launcher") ? launcherLogFile() : logFile();
			o.put("file", canonical(f));
			o.put("exists", f.isFile());
			o.put("size", f.length());
			o.put("modified", f.lastModified());
			if (f.isFile()) {
				// Read 1 MB of the end for long views, 160 KB otherwise; a cut first line is dropped.
				int max = lines > 1000 ? 1024 * 1024 : 160 * 1024;
				String text = tailText(f, max);
				String[] all = text.split("\\r?\\n");
				// Example: 300 lines asked and 1200 read from the window, with the window full,
				// gives from = max(1, 900) = 900. For a small file with 50 lines, from = max(0,
				// -250) = 0.
				int from = Math.max(text.length() >= max ? 1 : 0, all.length - lines);
				for (int x = from; x < all.length; x++)
					out.add(all[x].length() > 2000 ? all[x].substring(0, 2000) + "..." : all[x]);
			}
		}
		o.put("lines", out);
		return o;
	}

	/**
	 * Reads the last min(length, max_bytes) bytes and decodes them as UTF-8. Any error, such as a
	 * missing file, gives "".
	 */
	static String tailText(File f, int max_bytes) {
		try {
			RandomAccessFile raf = new RandomAccessFile(f, "r");
			try {
				long len = raf.length();
				int n = (int) Math.min(len, max_bytes);
				byte[] b = new byte[n];
				raf.seek(len - n);
				raf.readFully(b);
				return new String(b, "UTF8");
			} finally {
				raf.close();
			}
		} catch (Exception e) {
			return "";
		}
	}

	/** A short text summary of this installation for support. */
	String supportInfo() {
		JSONObject s = state();
		JSONObject sv = (JSONObject) s.get("service");
		JSONObject m = (JSONObject) s.get("memory");
		JSONObject e = (JSONObject) s.get("engine");
		StringBuffer sb = new StringBuffer();
		sb.append(app).append(' ').append(s.get("version")).append('\n');
		sb.append("Date: ").append(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date())).append('\n');
		sb.append("Folder: ").append(s.get("folder")).append(Boolean.TRUE.equals(s.get("writable")) ? "" : " (read-only)").append('\n');
		sb.append("OS: ").append(s.get("os_name")).append(", ").append(s.get("ram_mb")).append(" MB RAM, ")
				.append(s.get("cpus")).append(" CPUs\n");
		sb.append("Java: ").append(s.get("java")).append(", ").append(s.get("java_home")).append('\n');
		sb.append(mac ? "Daemon: " : "Service: ").append(sv.get("name")).append(", ").append(sv.get("state"));
		if (Boolean.TRUE.equals(sv.get("running")))
			sb.append(", pid ").append(sv.get("pid"));
		if (!str(sv, "account").equals(""))
			sb.append(", account ").append(sv.get("account"));
		if (!str(sv, "start_type").equals(""))
			sb.append(", starts ").append(sv.get("start_type"));
		if (Boolean.TRUE.equals(sv.get("other_copy")))
			sb.append(", runs another copy: ").append(sv.get("program"));
		sb.append('\n');
		// Example: "" gives Java's default, "25%" gives "25% of RAM" and "4096" gives "4096 MB".
		sb.append("Memory: ").append(str(m, "value").equals("") ? "Java's default"
				: m.get("value") + (str(m, "value").endsWith("%") ? " of RAM" : " MB"))
				.append(" (").append(m.get("file")).append(")\n");
		sb.append("Temporary server: ").append(e.get("state")).append('\n');
		JSONArray ports = (JSONArray) s.get("ports");
		sb.append("Ports:");
		for (int x = 0; x < ports.size(); x++) {
			JSONObject p = (JSONObject) ports.get(x);
			sb.append(x == 0 ? " " : ", ").append(p.get("type")).append(' ').append(p.get("port")).append(' ')
					.append(String.valueOf(p.get("state")).replace('_', ' '));
		}
		sb.append('\n');
		JSONObject lic = s.get("license") instanceof JSONObject
				? (JSONObject) s.get("license") : new JSONObject();
		// There are three cases: no license present, a verified license with its title, id and
		// optional paid-through date and reason, or a file that does not verify, shown with its
		// reason.
		sb.append("License: ").append(!Boolean.TRUE.equals(lic.get("present"))
						? "none (no users are served until one is activated)"
						: Boolean.TRUE.equals(lic.get("verified"))
								? lic.get("title") + ", " + lic.get("license_id")
										+ (lic.get("paid_through") == null ? ""
												: ", paid through " + lic.get("paid_through"))
										+ (lic.get("date_reason") == null ? ""
												: " (" + lic.get("date_reason") + ")")
								: "a file that does not verify (" + lic.get("reason") + ")")
				.append('\n');
		JSONObject cl = s.get("cluster") instanceof JSONObject
				? (JSONObject) s.get("cluster") : new JSONObject();
		// A cluster line is written only when a name or a fingerprint is known.
		if (cl.get("name") != null || cl.get("fingerprint") != null)
			sb.append("Cluster: ").append(cl.get("name") == null ? "none" : cl.get("name"))
					.append(cl.get("fingerprint") == null ? "" : ", this server's fingerprint " + cl.get("fingerprint"))
					.append('\n');
		return sb.toString();
	}
}
