package branevik.migrate;

import com.branevik.client.Common;
import com.branevik.utils.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/** Switches a BraneVik 11 DMZ on this machine to CrushMFT on the same port,
    and back again. A DMZ holds nothing of its own, so nothing is copied. */
public class DmzSwitch {
	final File picked, folder;
	final boolean system;
	final Cutover.Options options;
	final LegacyReader reader = new LegacyReader();
	LegacySource source;
	String port = "";
	/** Starts CrushMFT's DMZ at the switch; on Windows the service's
	    launch_params are written first when they differ. */
	Starter starter = c -> {
		// On Windows with a CrushMFT service installed, launch_params is rewritten only when it
		// differs from the DMZ's start arguments. A failed write returns before startV27, so the
		// service never starts with the old arguments.
		if (OsService.os().equals("windows") && !c.v27Service().kind.equals("none")
				&& !launchParams().equals(c.start_args)
				&& !Common.set_conf_value(serviceConf().getPath(), "launch_params", c.start_args))
			return "the service's settings (" + serviceConf() + ") could not be written";
		return c.startV27(c.memoryFor());
	};

	public DmzSwitch(File picked, File folder, boolean system, Cutover.Options options) {
		this.picked = picked;
		this.folder = LegacyReader.canon(folder);
		this.system = system;
		this.options = options;
		reader.system = system;
	}

	void say(String line) {
		if (options.print) System.out.println(line);
		if (options.progress != null) options.progress.accept(line);
	}
	/** The last outcome of a switch or a way back, written with its result. */
	String outcome = "";
	/**
	 * Every ending goes through here, so result() writes the same message that was shown.
	 */
	int end(int code, String words) {
		say(words);
		outcome = words;
		return code;
	}
	/** Writes the exit code and the last outcome to migration/dmz_result.json. */
	int result(String action, int code) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", action);
			json.put("code", (long) code);
			json.put("message", outcome);
			json.put("at", Migration.stamp());
			reader.write(new File(folder, "migration/dmz_result.json"), json.toJSONString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) { }
		return code;
	}
	File stateFile() { return new File(folder, "migration/dmz.json"); }

	/** A -dmz word: one or more ports, each optionally after a host, separated
	    by commas. */
	static final java.util.regex.Pattern DMZ_WORD = java.util.regex.Pattern
			.compile("(?:[A-Za-z0-9_.*-]+:)?\\d{1,5}(?:,(?:[A-Za-z0-9_.*-]+:)?\\d{1,5})*");
	static int portNumber(String word) {
		// 0 stands for "no port"; null and words outside DMZ_WORD both give it.
		if (word == null || !DMZ_WORD.matcher(word).matches()) return 0;
		// Any port out of range makes the whole word no port; otherwise the first one counts.
		int first = 0;
		for (String one : word.split(",")) {
			int n = Integer.parseInt(one.substring(one.lastIndexOf(':') + 1));
			if (n < 1 || n > 65535) return 0;
			if (first == 0) first = n;
		}
		return first;
	}
	/** The word after -dmz in the first launch file that has one: a
	    commented-out mention is not it, and the port may stand on the line
	    after the switch. */
	public static String port(LegacySource s, LegacyReader reader) {
		for (String lf : s.launch_files) {
			try {
				String p = dmzPort(reader.text(new File(lf)));
				if (!p.equals("")) return p;
			} catch (Exception e) {
			}
		}
		return "";
	}

	/** finds the DMZ and its port; null, or the reason to go no further. */
	String find() throws Exception {
		JSONObject st = CertificatesStep.readJson(stateFile());
		// A folder named on the command line wins over the source recorded at prepare.
		File from = picked != null ? picked : (st.get("source") != null ? new File(st.get("source").toString()) : null);
		if (from == null) return "Name the BraneVik 11 DMZ's folder: -migrate <its folder> --dmz-prepare.";
		try {
			source = LegacySource.find(from, folder, reader);
		} catch (LegacySource.Refused e) {
			return e.getMessage();
		}
		if (!source.dmz)
			return source.data + " is not a DMZ: its launch files (" + String.join(", ", source.launch_files)
					+ ") do not start it with -dmz. On the internal server, use --copy and --cutover.";
		port = port(source, reader);
		if (port.equals(""))
			return "The DMZ's port is not in its launch files (" + String.join(", ", source.launch_files)
					+ "): its -dmz has no port after it.";
		// A word after -dmz that is no port: nothing was changed yet.
		if (portNumber() == 0)
			return "The DMZ's port does not read in its launch files ("
					+ String.join(", ", source.launch_files) + "): after -dmz stands \"" + port
					+ "\", which is no port (9000, or 10.0.0.5:9000). Nothing was changed.";
		return null;
	}

	/**
	 * -dmz must open the text or follow whitespace, a quote or '=', and be followed by whitespace,
	 * so "x-dmz" and "-dmzx" do not count. \s+ also spans line breaks, so the port may sit on the
	 * next line. The word ends at whitespace, a quote or an angle bracket, which stops it at the
	 * closing quote or tag of a value.
	 */
	static final java.util.regex.Pattern DMZ_PORT = java.util.regex.Pattern.compile("(?i)(?:^|[\\s\"'=])-dmz\\s+([^\\s\"'<>]+)");
	static final java.util.regex.Pattern INI_ARG = java.util.regex.Pattern.compile("(?m)^[ \\t]*(?:vm)?arg\\.\\d+[ \\t]*=[ \\t]*");

	/** The word after -dmz in a launch file's text, with the comments taken
	    out first. The .ini lines (arg.N = value, vmarg.N = value) lose their
	    keys, so their values read like a command line. */
	static String dmzPort(String text) {
		// Comments go first, so a commented-out -dmz is never read. The ini keys go next, so
		// "arg.3 = -dmz" reads as "-dmz".
		String t = INI_ARG.matcher(LegacySource.COMMENT.matcher(text).replaceAll("")).replaceAll("");
		java.util.regex.Matcher m = DMZ_PORT.matcher(t);
		return m.find() ? m.group(1) : "";
	}

	int portNumber() {
		return portNumber(port);
	}
	/** the address CrushMFT listens on after the switch: the first one of the
	    port, 127.0.0.1 when it names none or the wildcard. */
	String address() {
		String first = port.split(",")[0];
		String ip = first.indexOf(':') > 0 ? first.substring(0, first.lastIndexOf(':')) : "127.0.0.1";
		if (ip.equals("") || ip.equals("0.0.0.0") || ip.equals("*")) ip = "127.0.0.1";
		return ip + ":" + portNumber();
	}

	/** CrushMFT's Windows service name. */
	static String serviceName() {
		return branevik.handlers.Common.serviceBase() + "v27";
	}

	/** the executable a Windows service registration starts (quotes taken off),
	    read from sc qc. */
	static String serviceProgram(String id) {
		OsService.Result c = OsService.runner.run("sc", "qc", id, "8192");
		if (c.code != 0) return "";
		String bin = OsService.valueAfter(c.out, "BINARY_PATH_NAME").trim();
		// A quoted path is taken up to its closing quote. An unquoted one is cut at its first
		// space only when the whole string is not an existing file, so a path with spaces that
		// exists stays whole.
		if (bin.startsWith("\"") && bin.indexOf('"', 1) > 0)
			bin = bin.substring(1, bin.indexOf('"', 1));
		else if (bin.indexOf(' ') > 0 && !new File(bin).exists())
			bin = bin.substring(0, bin.indexOf(' '));
		return bin;
	}

	/** CrushMFT's service settings file in this folder. */
	File serviceConf() {
		return new File(folder, "service/" + branevik.handlers.Common.serviceBase() + "Service.conf");
	}
	String launchParams() {
		for (String line : OsService.text(serviceConf()).split("\\r?\\n")) {
			line = line.trim();
			if (line.startsWith("#") || line.indexOf('=') < 0) continue;
			if (line.substring(0, line.indexOf('=')).trim().equalsIgnoreCase("launch_params"))
				return line.substring(line.indexOf('=') + 1).trim();
		}
		return "";
	}
	/** launch_params turned into the DMZ's: -d goes, and -dmz takes the port
	    (added at the end when it is missing, its word replaced when it has one). */
	static String dmzParams(String have, String port) {
		// -d is dropped in any case, and -dmz is matched in any case. "-d -dmz 8000 -x" with 9000
		// gives "-dmz 9000 -x". "-dmz -x" gives "-dmz 9000 -x", and an empty value gives "-dmz
		// 9000".
		Vector<String> words = new Vector<>();
		for (String x : (have == null ? "" : have).trim().split("\\s+"))
			if (!x.equals("") && !x.equalsIgnoreCase("-d")) words.addElement(x);
		int at = -1;
		for (int x = 0; x < words.size() && at < 0; x++)
			if (words.elementAt(x).equalsIgnoreCase("-dmz")) at = x;
		if (at < 0) {
			words.addElement("-dmz");
			words.addElement(port);
		} else if (at + 1 < words.size() && !words.elementAt(at + 1).startsWith("-")) {
			words.setElementAt(port, at + 1);
		} else {
			words.insertElementAt(port, at + 1);
		}
		return String.join(" ", words);
	}

	/** Why this folder cannot hold the DMZ: it was filled by --copy, or its
	    Windows service starts a server or another folder; null when it can. */
	String folderProblem() {
		File copy = new File(folder, "migration/state.json");
		if (copy.isFile()) {
			Object from = CertificatesStep.readJson(copy).get("source");
			return "This CrushMFT folder (" + folder + ") was filled by -migrate --copy"
					+ (from == null ? "" : " from " + from) + ": it is a server's folder. A DMZ holds nothing of"
							+ " its own: unpack CrushMFT into a folder of its own on the DMZ machine and run"
							+ " -migrate there. Nothing was changed.";
		}
		if (!OsService.os().equals("windows")) return null;
		// Windows has one service of this name: it must be absent, or this
		// folder's own starting a DMZ.
		String name = serviceName();
		String program = serviceProgram(name);
		if (program.equals("")) return null;
		// Only an absolute program path inside this folder counts as this folder's service. A
		// relative path is treated as another folder's.
		boolean ours = new File(program).isAbsolute() && OsService.under(new File(program), folder);
		if (ours) {
			String params = launchParams();
			// -dmz must stand as a whole word; "-dmzx" does not make the service a DMZ.
			if (!java.util.regex.Pattern.compile("(?i)(^|\\s)-dmz(\\s|$)").matcher(params).find())
				return "This CrushMFT folder's Windows service " + name + " starts a server, not a DMZ (launch_params="
						+ params + " in service/" + serviceConf().getName()
						+ "). Unpack CrushMFT into a folder of its own for the DMZ, or remove that service first"
						+ " (the control panel). Nothing was changed.";
			return null;
		}
		return "The Windows service " + name + " runs another CrushMFT folder (" + program
				+ "), and Windows has one service of that name: installing this folder's would take it away from"
				+ " that one. A DMZ runs on a machine of its own. Nothing was changed.";
	}

	/** a Cutover for this folder, with the DMZ's start arguments. */
	Cutover cutover() {
		Cutover c = new Cutover(picked, folder, system, options);
		c.source = source;
		c.start_args = OsService.os().equals("windows") ? dmzParams(launchParams(), port)
				: ("-dmz " + port);
		return c;
	}

	/** the legacy DMZ: its service; with none, its process when something
	    listens on the port. */
	OsService legacyService(Cutover c) {
		return OsService.find(source.data, source.bundle, c.windowsIds());
	}
	OsService legacyRunning(Cutover c) {
		OsService legacy = legacyService(c);
		// A process is looked for only when there is no service and something holds the port.
		if (legacy.kind.equals("none") && OsService.listening(portNumber()))
			legacy = OsService.process(source.data, source.jar);
		return legacy;
	}
	/** Something listens on the port, but no service or process of the
	    source DMZ was found. */
	String unknownListener(OsService legacy) {
		if (legacy.kind.equals("none") && OsService.listening(portNumber()))
			return "Something listens on port " + portNumber() + ", but no service or process of "
					+ source.data + " was found. Stop the BraneVik 11 DMZ yourself, then switch. Nothing was changed.";
		return null;
	}

	/** The reason not to switch again once switched; null otherwise. */
	static String switchedAlready(JSONObject state) {
		return state.get("switched") == null ? null
				: "This folder's DMZ was switched to on " + state.get("switched")
						+ " already. Go back first (--dmz-switch-back) to switch again.";
	}

	/** Runs nothing: what the switch would do on this machine, and why it
	    would not run. */
	public JSONObject look() throws Exception {
		JSONObject report = new JSONObject();
		// refusal() fills source and port as it goes, so the report fields below depend on it
		// having run, even when it refuses.
		String why = refusal();
		report.put("os", OsService.os());
		if (source != null) {
			report.put("source", source.data.getPath());
			report.put("version", source.versionWords());
			report.put("dmz", source.dmz);
		}
		if (portNumber() > 0) {
			report.put("port", port);
			report.put("address", address());
		}
		// The already-switched check runs only once the folder itself passes, so the first reason
		// found is the one reported.
		if (why == null) why = switchedAlready(CertificatesStep.readJson(stateFile()));
		if (why == null) {
			Cutover c = cutover();
			OsService legacy = legacyRunning(c);
			why = unknownListener(legacy);
			report.put("legacy", legacy.words());
			report.put("legacy_found", !legacy.kind.equals("none"));
			report.put("start_args", c.start_args);
			report.put("memory", c.memoryFor());
			report.put("switches", String.join(" ", c.switches()));
			if (OsService.os().equals("windows"))
				report.put("service", serviceName());
		}
		if (why != null) report.put("refused", why);
		report.put("privileged", OsService.privileged());
		return report;
	}
	/** What stands or stood in the folder. */
	public JSONObject record() {
		JSONObject state = CertificatesStep.readJson(stateFile());
		if (state.get("prepared") == null && state.get("switched") == null && state.get("switched_back") == null)
			return null;
		JSONObject report = new JSONObject();
		for (String k : new String[] { "source", "source_version", "port", "prepared", "switched", "switched_back" })
			if (state.get(k) != null) report.put(k, state.get(k).toString());
		if (state.get("legacy") != null) {
			OsService saved = OsService.of(state.get("legacy"));
			// A legacy service the switch set to manual is shown as manual only while the switch
			// stands.
			if (saved.made_manual && state.get("switched") != null)
				saved.start_before = "manual"; // it starts by hand from here on
			report.put("legacy", saved.words());
		}
		if (state.get("v27") != null) report.put("v27", OsService.of(state.get("v27")).words());
		if (state.get("switched") == null) return report;
		// The pairing code and its fingerprint, from the node's cluster folder.
		File dir = nodeFolder();
		File f = new File(dir, "pairing_code.txt");
		String text = OsService.text(f);
		for (String line : text.split("\\r?\\n")) {
			// Any other non-blank line overwrites code_note, so the last one wins.
			if (line.startsWith("Code:")) report.put("code", line.substring("Code:".length()).trim());
			else if (line.startsWith("Fingerprint:")) report.put("fingerprint", line.substring("Fingerprint:".length()).trim());
			else if (!line.trim().equals("")) report.put("code_note", line.trim());
		}
		report.put("code_file", f.getPath());
		// A code file that this account cannot read.
		if (f.isFile() && !java.nio.file.Files.isReadable(f.toPath())) report.put("code_unreadable", Boolean.TRUE);
		report.put("paired", new File(dir, "controllers.XML").isFile());
		return report;
	}

	/** Asks the DMZ to make a new code: writes the trigger file into its
	    cluster folder and waits for the code to change. */
	static int new_code_wait_ms = 12000;
	public String newCode() throws Exception {
		File dir = nodeFolder();
		File code = new File(dir, "pairing_code.txt");
		File trigger = new File(dir, "new_code");
		String before = OsService.text(code);
		try {
			java.nio.file.Files.write(trigger.toPath(), new byte[0]);
		} catch (Exception e) {
			return "The file " + trigger + " could not be written (" + e
					+ "). Creating it as an administrator, or restarting the DMZ's service, makes a new code.";
		}
		// The code file is polled every 250 ms, about 48 times in the default 12 s.
		long end = System.currentTimeMillis() + new_code_wait_ms;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(250);
			String now = OsService.text(code);
			// Done when the trigger was taken and the code changed.
			if (!trigger.exists() && !now.equals("") && !now.equals(before)) return null;
		}
		// The trigger is not left behind.
		boolean taken = !trigger.exists();
		trigger.delete();
		if (!taken)
			return "CrushMFT's DMZ did not take the request within " + (new_code_wait_ms / 1000)
					+ " s: is its service running?";
		// Taken, and no new code: a paired DMZ makes none.
		if (new File(dir, "controllers.XML").isFile())
			return "This DMZ is paired already: it makes no code. To pair it again, stop it and run"
					+ " -dmz_unpair in its folder first.";
		return "CrushMFT's DMZ took the request, but this account reads no new code in " + code
				+ ": open the file as an administrator, or see the DMZ's log.";
	}

	/** null when the DMZ can be switched; the reason otherwise. */
	String refusal() throws Exception {
		String why = find();
		if (why == null) why = folderProblem();
		if (why == null && OsService.os().equals("mac"))
			why = "A DMZ on macOS is not switched by the assistant: start CrushMFT there with -dmz "
					+ port + " yourself.";
		// Linux needs crushmft_init.sh, because prepare writes the start into it. macOS is refused
		// above.
		if (why == null && !OsService.os().equals("windows") && !new File(folder, "crushmft_init.sh").isFile())
			why = "There is no crushmft_init.sh in " + folder + ": unpack CrushMFT here first.";
		return why;
	}

	/** --dmz-prepare: the start arguments for CrushMFT's DMZ, ready to run at
	    the switch, the DMZ still alive. It does not start. */
	public int prepare() throws Exception {
		String why = refusal();
		if (why != null) return end(2, why);
		Cutover c = cutover();
		String mem = c.memoryFor();
		Vector<String> switches = c.switches();
		// Windows has no script; its start arguments go into launch_params at the switch.
		if (!OsService.os().equals("windows"))
			c.prepareScript(new File(folder, "crushmft_init.sh"), mem, switches);
		JSONObject state = CertificatesStep.readJson(stateFile());
		state.put("source", source.data.getPath());
		state.put("source_version", source.versionWords());
		state.put("port", port);
		state.put("prepared", Migration.stamp());
		reader.write(stateFile(), state.toJSONString().getBytes(StandardCharsets.UTF_8));
		OsService legacy = legacyService(c);
		say("Prepared: CrushMFT's DMZ listens on " + port + " (" + c.start_args + ")" + (mem.equals("") ? "" : ", " + mem + " MB")
				+ (switches.isEmpty() ? "" : ", Java options " + String.join(" ", switches)) + ". Nothing was started.");
		say("The BraneVik 11 DMZ (" + source.versionWords() + ", " + legacy.words()
				+ ") keeps running. At the switch, run here: -migrate " + source.data
				+ " --dmz-switch, then give the code it prints to the internal server's cutover.");
		return 0;
	}

	/** Whether the certificate names a BraneVik node (a urn:branevik:node:
	    subject alternative name). */
	static boolean isNodeCertificate(java.security.cert.X509Certificate c) {
		try {
			if (c == null || c.getSubjectAlternativeNames() == null) return false;
			for (Object x : c.getSubjectAlternativeNames()) {
				java.util.List<?> pair = (java.util.List<?>) x;
				// Each alternative name is a [type, value] list, and the value is at index 1.
				if (pair.size() > 1 && String.valueOf(pair.get(1)).startsWith("urn:branevik:node:"))
					return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/** --dmz-switch: the BraneVik 11 DMZ down, CrushMFT's DMZ up on its port;
	    a failure puts the old one back. */
	public int switchTo() throws Exception {
		outcome = "";
		// The result file is written on both paths. An exception records code 3 and is still
		// rethrown to the caller.
		try { return result("dmz_switch", switching()); }
		catch (Exception e) { outcome = "The switch did not run: " + e; result("dmz_switch", 3); throw e; }
	}
	int switching() throws Exception {
		String why = refusal();
		if (why != null) return end(2, why);
		if (!OsService.privileged())
			return end(2, "Switching stops and starts services: run it as root (sudo) or from an administrator's command prompt.");
		JSONObject state = CertificatesStep.readJson(stateFile());
		if ((why = switchedAlready(state)) != null) return end(2, why);
		// prepare() runs again when nothing was prepared, or when the port changed since
		// preparing. It rewrites the state file, so the state is read again below.
		if (!(state.get("prepared") != null && port.equals(String.valueOf(state.get("port")))))
			if (prepare() != 0) return 2;
		state = CertificatesStep.readJson(stateFile());
		String addr = address();
		Cutover c = cutover();
		OsService legacy = legacyRunning(c);
		// With no service or process found, something else holds the port, and stopping nothing
		// would leave CrushMFT unable to bind.
		if ((why = unknownListener(legacy)) != null) return end(2, why);
		if (!options.yes && !c.ask("Stop the BraneVik 11 DMZ (" + legacy.words() + ") and start CrushMFT's on " + port + "? Type yes: "))
			return end(2, "Not switched: nothing was changed.");
		long t0 = System.currentTimeMillis();
		// The old DMZ stops first, then CrushMFT's starts on its port.
		if (!legacy.kind.equals("none")) {
			say("Stopping the BraneVik 11 DMZ: " + legacy.words() + "…");
			if ((why = legacy.stop()) != null)
				return end(3, "The BraneVik 11 DMZ did not stop: " + why + ". Nothing else was changed.");
		}
		String e = null;
		java.security.cert.X509Certificate cert = null;
		try {
			// If the port is still open after 120 s, the old DMZ is started again before
			// returning, so the machine keeps a working DMZ.
			if (!OsService.waitListening(portNumber(), false, 120)) {
				legacy.start();
				return end(3, "The BraneVik 11 DMZ's port " + addr
						+ " still answers 2 minutes after its stop; the BraneVik 11 DMZ was started again.");
			}
			say("Starting CrushMFT's DMZ on " + port + "…");
			e = starter.start(c);
			// Up when the port shows a node certificate; on Linux, a DMZ with
			// no process 25 s after its start has ended.
			boolean unix = !OsService.os().equals("windows") && !OsService.os().equals("mac");
			long begin = System.currentTimeMillis();
			// The wait is read from crushmft.migration.start_wait_secs and defaults to 180 s.
			// 1000L keeps the product a long.
			long end = begin + Integer.getInteger("crushmft.migration.start_wait_secs", 180) * 1000L;
			while (e == null && System.currentTimeMillis() < end) {
				// The address is split at its last colon into host and port for the TLS probe. The
				// DMZ counts as up only when the certificate carries a urn:branevik:node: name.
				cert = TlsProof.cert(addr.substring(0, addr.lastIndexOf(':')), Integer.parseInt(addr.substring(addr.lastIndexOf(':') + 1)), false, "node.branevik.cluster");
				if (isNodeCertificate(cert)) break;
				// On Linux the first 25 s are a grace period; after that, a missing process of
				// this folder ends the wait early instead of after the full timeout.
				if (unix && System.currentTimeMillis() - begin > 25000
						&& OsService.process(folder, null).kind.equals("none"))
					e = "CrushMFT's DMZ is not running (it ended after its start)";
				else
					Thread.sleep(1000);
			}
			if (e == null && !isNodeCertificate(cert))
				e = "its port " + addr + " did not show a CrushMFT node certificate in time";
		} catch (Throwable t) { e = "an error nobody foresaw (" + t + ")"; }
		if (e != null) {
			// The trailing period is cut because ". " is appended to the message below.
			if (e.endsWith(".")) e = e.substring(0, e.length() - 1);
			say("The switch stops here: " + e + ". Putting the BraneVik 11 DMZ back…");
			String back = putBack(c, legacy);
			say(back);
			outcome = "Not switched: " + e + ". " + back;
			return 3;
		}
		// Set to manual only after a successful switch, and only for services; a bare process has
		// no start setting.
		if (options.legacy_manual && !legacy.kind.equals("none") && !legacy.kind.equals("process")) {
			String m = legacy.setManual();
			say(m == null ? "The BraneVik 11 DMZ starts by hand only now." : "The BraneVik 11 DMZ could not be set to start by hand (" + m + "): do it yourself.");
		}
		state.put("source", source.data.getPath());
		state.put("port", port);
		state.put("switched", Migration.stamp());
		state.put("legacy", legacy.json());
		state.put("v27", c.v27Service().json());
		// By this point CrushMFT's DMZ already runs, so a failed write is reported and the switch
		// still returns 0.
		try {
			reader.write(stateFile(), state.toJSONString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception x) {
			// the DMZ runs already: a record that cannot be written is
			// reported, not a failure of the switch.
			say("The switch could not be recorded in " + stateFile() + " (" + x + "): --dmz-switch-back will not find it.");
		}
		outcome = "CrushMFT's DMZ answers on " + addr + " after " + ((System.currentTimeMillis() - t0) / 1000) + " s.";
		say(outcome);
		say(code());
		return 0;
	}

	/** Stops CrushMFT's DMZ, sets it to start by hand, and starts the
	    BraneVik 11 DMZ again when it ran before. Best effort. */
	String putBack(Cutover c, OsService legacy) {
		try {
			OsService mine = c.v27Service();
			mine.stop();
			mine.setManual();
			// The port wait is skipped when no port reads, since port 0 would mean nothing.
			if (portNumber() > 0) OsService.waitListening(portNumber(), false, 60);
		} catch (Throwable t) { say("  CrushMFT's DMZ could not be stopped (" + t + ")."); }
		String e2;
		// A legacy DMZ that was not running is not started, and that is not a failure.
		try { e2 = legacy.kind.equals("none") ? null : legacy.start(); }
		catch (Throwable t) { e2 = String.valueOf(t); }
		return e2 != null ? "The BraneVik 11 DMZ did not start again (" + e2 + "): start it yourself."
				: (legacy.kind.equals("none") ? "The BraneVik 11 DMZ was not running before, so nothing was started."
						: "The BraneVik 11 DMZ runs again.");
	}

	/** the pairing code CrushMFT's DMZ made, from its cluster folder. */
	String code() throws Exception {
		File dir = nodeFolder();
		File f = new File(dir, "pairing_code.txt");
		File controllers = new File(dir, "controllers.XML");
		// Waits up to 30 s for the code or the pairing to show.
		for (int x = 0; x < 30 && !f.isFile() && !controllers.isFile(); x++) {
			Thread.sleep(1000);
			dir = nodeFolder();
			f = new File(dir, "pairing_code.txt");
			controllers = new File(dir, "controllers.XML");
		}
		if (f.isFile())
			return "Its pairing code, for the internal server's cutover (--dmz-code=<the DMZ port's name>=<code>, or the Switch card):\n"
					+ new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
		if (controllers.isFile())
			return "This DMZ is paired already: the internal server's port for it links as it is.";
		return "No pairing code yet: look in " + f.getPath()
				+ " (the file " + new File(dir, "new_code").getPath() + " makes a new one).";
	}
	/** config/cluster/, or cluster/ when only that one exists. */
	File nodeFolder() {
		File config = new File(folder, "config/cluster/");
		File top = new File(folder, "cluster/");
		// config/cluster/ is preferred; cluster/ is used only when config/cluster/ is missing and
		// cluster/ exists. When neither exists the result is config/cluster/.
		return !config.isDirectory() && top.isDirectory() ? top : config;
	}

	/** --dmz-switch-back: BraneVik 11's port up again, CrushMFT's down. */
	public int switchBack() throws Exception {
		outcome = "";
		try { return result("dmz_back", goingBack()); }
		catch (Exception e) { outcome = "The way back did not run: " + e; result("dmz_back", 3); throw e; }
	}
	int goingBack() throws Exception {
		JSONObject state = CertificatesStep.readJson(stateFile());
		if (state.get("switched") == null)
			return end(2, "This folder has no DMZ switch to go back from.");
		if (!OsService.privileged())
			return end(2, "Going back stops and starts services: run it as root (sudo) or from an administrator's command prompt.");
		// A missing port in the record becomes "null", which portNumber() rejects.
		port = String.valueOf(state.get("port"));
		// The record names the port; without one nothing is touched.
		if (portNumber() == 0)
			return end(2, "The record of the switch (" + stateFile() + ") names no port (\"" + port
					+ "\"). Nothing was changed: stop CrushMFT's DMZ service and start the BraneVik 11 DMZ's yourself.");
		OsService legacy = OsService.of(state.get("legacy"));
		OsService mine = OsService.of(state.get("v27"));
		// An older record without v27 falls back to this folder's CrushMFT service.
		if (mine.kind.equals("none")) mine = new Cutover(picked, folder, system, options).v27Service();
		say("Stopping CrushMFT's DMZ (" + mine.words() + ")…");
		mine.stop();
		mine.setManual();
		// The old DMZ is not started while the port is still open, because it could not bind.
		if (!OsService.waitListening(portNumber(), false, 120))
			return end(3, "CrushMFT's DMZ still answers on " + address()
					+ " 2 minutes after its stop: the BraneVik 11 DMZ was not started.");
		// The boot setting is restored before the start, and a failure there is only reported.
		String e = legacy.restore();
		if (e != null) say("  The BraneVik 11 DMZ's start at boot was not put back: " + e);
		e = legacy.kind.equals("none") ? "it was not running before the switch" : legacy.start();
		boolean up = e == null && OsService.waitListening(portNumber(), true, 180);
		// switched is removed even when the start failed, so a later --dmz-switch is allowed
		// again.
		state.remove("switched");
		state.put("switched_back", Migration.stamp());
		state.put("legacy", legacy.json());
		reader.write(stateFile(), state.toJSONString().getBytes(StandardCharsets.UTF_8));
		// 0 when the old DMZ listens again, 3 otherwise. The refusals above return 2 and change
		// nothing.
		int code = up ? 0 : 3;
		return end(code, up ? "The BraneVik 11 DMZ listens on " + port
				+ " again (not connected to from here: it takes the first address that connects as"
				+ " its server). The internal server must be BraneVik 11 too (its --way-back)."
				: "The BraneVik 11 DMZ did not start listening (" + e + "): start it yourself.");
	}

	/** starts CrushMFT's DMZ; null, or why it did not start. */
	interface Starter { String start(Cutover c) throws Exception; }
}
