import com.branevik.job.JobRunner;
import com.branevik.job.engine.Supervisor;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import branevik.cluster.ClusterDmz;
import branevik.fips.FipsBoot;
import branevik.fips.FipsCheck;
import branevik.fips.FipsPrepare;
import branevik.gui.PanelCommands;
import branevik.migrate.Migration;
import branevik.gui.ControlPanel;
import branevik.server.ServerStatus;
import branevik.watch.WatchMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;

/**
 * The program's start. Reads the first option and hands it to the class that runs that mode.
 */
public class BraneVik {

	static final String[][] OPTIONS = {
			{ "-d", "run the server" },
			{ "-dmz <port>", "run as a DMZ server on <port>, paired with an internal server" },
			{ "-dmz_unpair", "forget this DMZ's pairing" },
			{ "-license <token>", "activate this server's licence with the token" },
			{ "-migrate <folder> [--scan|--copy|--check|...]", "migrate an older install" },
			{ "-FIPS_CHECK [json]", "report FIPS readiness" },
			{ "-FIPS_PREPARE", "prepare the FIPS module pack" },
			{ "-watch <folder>", "watch a server from outside, configured by <folder>/watch.XML" },
			{ "-panel_engine", "headless server for the control panel, on stdin and stdout" },
			{ "-JOB_ENGINE <home>", "run the job engine supervisor" },
			{ "-JOB_RUNNER <id> <dir>", "run one job runner" },
			{ "-JOB_ORCHESTRATOR [<home>]", "run a job orchestrator in a process of its own, its home ./orchestrator unless named" },
			{ "-?", "list the options" } };

	public static void main(String[] args) throws Exception {
		// FIPS mode starts before anything else runs; a module that can not start ends the JVM with 78.
		if (System.getProperty("crushmft.fips") != null)
			FipsBoot.boot();
		String mode = args.length > 0 ? args[0] : "";
		if (mode.equals("")) {
			// the control panel on Windows and macOS; elsewhere it says how to run the server
			ControlPanel.open(args);
			return;
		}
		if (mode.equals("-?") || mode.equals("-help") || mode.equals("--help")) {
			usage();
			return;
		}
		if (mode.equals("-d")) {
			new CrushFTPD();
			// The server's timer ends the process when crushmft_quit appears.
			while (!ServerStatus.shutting_down)
				Thread.sleep(1000);
			return;
		}
		if (mode.equals("-dmz")) {
			// The DMZ's port and link threads keep the process running.
			new CrushFTPDMZ(Integer.parseInt(args[1].trim()));
			return;
		}
		if (mode.equals("-dmz_unpair")) {
			System.out.println(ClusterDmz.unpair());
			return;
		}
		if (mode.equals("-license")) {
			// The licence of the server in this folder, activated with the token; the answer is printed.
			ServerStatus.tool_run = true;
			JSONObject a = new JSONObject();
			a.put("token", args.length > 1 ? args[1] : "");
			JSONObject r = PanelCommands.run("license_activate", a);
			System.out.println(r.toJSONString());
			if (ServerStatus.thisObj != null)
				ServerStatus.thisObj.stop_server();
			System.exit(Boolean.TRUE.equals(r.get("ok")) ? 0 : 1);
		}
		if (mode.equals("-panel_engine")) {
			panelEngine();
			return;
		}
		if (mode.equalsIgnoreCase("-FIPS_CHECK")) {
			System.exit(FipsCheck.run(args));
			return;
		}
		if (mode.equals("-migrate")) {
			System.exit(Migration.cli(args));
			return;
		}
		if (mode.equals("-FIPS_PREPARE")) {
			System.exit(FipsPrepare.run(args));
			return;
		}
		if (mode.equals("-watch")) {
			WatchMode.main(args);
			return;
		}
		if (mode.equalsIgnoreCase("-JOB_ENGINE")) {
			Supervisor.main(args);
			return;
		}
		if (mode.equalsIgnoreCase("-JOB_RUNNER")) {
			JobRunner.main(args);
			return;
		}
		if (mode.equalsIgnoreCase("-JOB_ORCHESTRATOR")) {
			branevik.server.JobOrchestratorProcess.main(args);
			return;
		}
		System.out.println("Unknown or unavailable option: " + mode);
		usage();
		System.exit(1);
	}

	/**
	 * The control panel's headless server: reads "<id> <command> <base64 JSON>" lines on stdin and
	 * answers each with "\u0001CRUSHFTP_PANEL <id> <base64 JSON>" on stdout; the rest of stdout is
	 * the log. The end of stdin stops it.
	 */
	static void panelEngine() throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF8"));
		String line;
		while ((line = in.readLine()) != null) {
			final String[] parts = line.trim().split(" ", 3);
			if (parts.length < 2)
				continue;
			Thread t = new Thread(new Runnable() {
				public void run() {
					JSONObject r;
					try {
						Object args = parts.length > 2 ? JSONValue.parse(new String(Base64.getDecoder().decode(parts[2]), "UTF8")) : null;
						r = panelCommand(parts[1], args instanceof JSONObject ? (JSONObject) args : new JSONObject());
					} catch (Throwable e) {
						r = new JSONObject();
						r.put("ok", Boolean.FALSE);
						r.put("message", String.valueOf(e.getMessage() == null ? e : e.getMessage()));
					}
					try {
						String frame = "\u0001CRUSHFTP_PANEL " + parts[0] + " " + Base64.getEncoder().encodeToString(r.toJSONString().getBytes("UTF8"));
						synchronized (System.out) {
							System.out.println(frame);
						}
					} catch (Exception e) {
					}
				}
			}, "panel command " + parts[1]);
			t.setDaemon(true);
			t.start();
		}
		if (ServerStatus.thisObj != null)
			ServerStatus.thisObj.stop_server();
		System.exit(0);
	}

	static final Object server_lock = new Object();

	static JSONObject panelCommand(String command, JSONObject args) throws Exception {
		JSONObject r = new JSONObject();
		r.put("ok", Boolean.TRUE);
		if (command.equals("start_server")) {
			synchronized (server_lock) {
				if (ServerStatus.thisObj == null)
					new CrushFTPD();
			}
			// The panel opens the web admin on port 9090: a server without it gets it for this run.
			Vector list = ServerStatus.VG("server_list");
			boolean has = false;
			for (int x = 0; x < list.size(); x++)
				has |= ((Properties) list.elementAt(x)).getProperty("port", "").equals("9090");
			if (!has) {
				Properties item = new Properties();
				item.put("serverType", "HTTP");
				item.put("ip", "lookup");
				item.put("port", "9090");
				item.put("linkedServer", "MainUsers");
				list.addElement(item);
				ServerStatus.thisObj.start_this_server(list.size() - 1);
			}
			r.put("added_http_9090", Boolean.valueOf(!has));
		} else if (command.equals("status")) {
			r.put("sessions", ServerStatus.thisObj == null ? 0 : ServerStatus.siVG("user_list").size());
			r.put("ram_used", Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
			r.put("ram_max", Runtime.getRuntime().maxMemory());
		} else {
			JSONObject panel = PanelCommands.run(command, args);
			if (panel != null)
				return panel;
			r.put("ok", Boolean.FALSE);
			r.put("message", "Unknown command " + command + ".");
		}
		return r;
	}

	static void usage() {
		System.out.println("java -jar " + System.getProperty("appname", "BraneVik") + ".jar <option>");
		for (int x = 0; x < OPTIONS.length; x++) {
			System.out.println("  " + pad(OPTIONS[x][0], 48) + OPTIONS[x][1]);
		}
	}

	static String pad(String s, int len) {
		StringBuffer sb = new StringBuffer(s);
		while (sb.length() < len) sb.append(' ');
		return sb.toString();
	}
}
