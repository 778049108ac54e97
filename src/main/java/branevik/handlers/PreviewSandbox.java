package branevik.handlers;

import java.util.concurrent.TimeUnit;

// Runs a preview tool inside a sandbox that lets it write only inside its job folder.
// macOS uses sandbox-exec, Linux a systemd-run unit, Windows a separate class (Java 22+).
public class PreviewSandbox {
	/**
	 * exit is -1 and timedOut is true when the time limit was reached. log holds at most the first
	 * 20 lines of the first 8 KB of tool.log.
	 */
	public static class Ran { public int exit; public boolean timedOut; public String log = ""; }

	static String macProfile = "/usr/bin/sandbox-exec";

	// Empty when usable, otherwise the reason.
	public static String missing() {
		if (Common.machine_is_x()) {
			return new java.io.File(macProfile).exists() ? "" : "macOS has no " + macProfile;
		}
		if (Common.machine_is_windows()) {
			// For example, Java 21 gets "(this is Java 21)".
			if(Runtime.version().feature() < 22) {
				return "Windows needs Java 22 or newer for the sandbox (this is Java " + Runtime.version().feature() + ")";
			}
			try {
				Class.forName("com.branevik.utils.sandbox.WinSandbox");
				return "";
			} catch (Throwable t) { return "the Windows sandbox class is not in this build: " + t; }
		}
		if(systemdRun() == null) {
			return "no systemd-run on this machine (most Docker images have none)";
		}
		if(!new java.io.File("/run/systemd/system").isDirectory()) {
			return "systemd is not running here";
		}
		// systemd-run needs root to start a sandboxed unit.
		if(!"root".equals(System.getProperty("user.name"))) {
			return "the server does not run as root, so systemd-run cannot start a sandboxed unit";
		}
		return "";
	}

	static String systemdRun() {
		String[] c = {"/usr/bin/systemd-run", "/bin/systemd-run"};
		for(int x = 0; x < c.length; x++) {
			if(new java.io.File(c[x]).canExecute()) {
				return c[x];
			}
		}
		return null;
	}

	// The install prefix a tool came from, or the folder above the one it is in.
	static String prefix(java.io.File tool) {
		String p = tool.getPath();
		String[] known = {"/opt/homebrew/", "/usr/local/", "/opt/local/", "/usr/"};
		for(int x = 0; x < known.length; x++) {
			if(p.startsWith(known[x])) {
				// The trailing slash is dropped, so "/opt/homebrew/bin/magick" gives
				// "/opt/homebrew". Any tool under /usr makes all of "/usr" readable.
				return known[x].substring(0, known[x].length() - 1);
			}
		}
		// Otherwise two levels up, so "/a/b/bin/tool" gives "/a/b".
		return tool.getParentFile().getParent();
	}

	static String esc(String s) {
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again.
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	// System folders the tool may read so that it can load and run.
	static String[] MAC_SYSTEM = {"/usr/lib", "/System", "/private/var/db/dyld",
		"/private/var/db/timezone", "/usr/share", "/usr/libexec/rosetta",
		"/Library/Apple/usr/libexec/oah", "/private/var/db/oah"};

	// The system data volume, always added to the hidden folders.
	static final String MAC_DATA = "/System/Volumes/Data";

	// A sandbox-exec profile: everything is denied except reading the tool and the system
	// folders, and reading and writing the job folder. Hidden folders under a readable one are denied.
	static String profile(java.io.File tool, java.io.File job, java.util.List<String> hide) {
		java.util.List<String> read = new java.util.ArrayList<String>();
		read.add(prefix(tool));
		for(int x = 0; x < MAC_SYSTEM.length; x++) {
			read.add(MAC_SYSTEM[x]);
		}
		// Copied so the caller's list is never changed.
		hide = new java.util.ArrayList<String>(hide);
		hide.add(MAC_DATA);

		StringBuilder sb = new StringBuilder();
		sb.append("(version 1)\n(deny default)\n");
		// The resolved target is allowed too, since the tool path may be a symlink.
		String real;
		try { real = tool.getCanonicalPath(); } catch (java.io.IOException e) { real = tool.getPath(); }
		sb.append("(allow process-exec (literal \"").append(esc(tool.getPath())).append("\") (literal \"")
			.append(esc(real)).append("\"))\n");
		sb.append("(allow file-read*");
		for(int x = 0; x < read.size(); x++) {
			sb.append(" (subpath \"").append(esc(read.get(x))).append("\")");
		}
		// A few device files and the root folder itself, but nothing below it.
		sb.append(" (literal \"/dev/null\") (literal \"/dev/urandom\") (literal \"/dev/random\")");
		sb.append(" (literal \"/\"))\n");
		// Metadata may be read everywhere; file contents may not.
		sb.append("(allow file-read-metadata)\n");
		sb.append("(allow sysctl-read)\n");

		for(int x = 0; x < hide.size(); x++) {
			String h = hide.get(x);
			boolean shadowed = false;
			for(int y = 0; y < read.size(); y++) {
				String r = read.get(y);
				// A hidden folder gets a deny rule only when some readable subpath contains it.
				// The deny rules come after the read allows so that they narrow them.
				if(r.equals("/") || h.equals(r) || h.startsWith(r + "/")) { shadowed = true; break; }
			}
			if(!shadowed) continue;
			sb.append("(deny file-read* (subpath \"").append(esc(h)).append("\"))\n");
		}
		// Written last so the job folder stays readable and writable even if it lies under a
		// hidden or denied folder.
		sb.append("(allow file-read* file-write* (subpath \"").append(esc(job.getPath())).append("\"))\n");
		return sb.toString();
	}

	public static Ran run(java.io.File tool, java.util.List<String> args, java.io.File job, long timeoutMs, boolean sandbox) throws Exception {
		if(sandbox && Common.machine_is_windows()) {
			// The Windows sandbox is reached by reflection.
			Class<?> c = Class.forName("com.branevik.utils.sandbox.WinSandbox");
			Object[] r = (Object[])c.getMethod("run", String.class, java.util.List.class, String.class, long.class, String.class)
				.invoke(null, tool.getPath(), args, job.getPath(), timeoutMs, prefix(tool));
			Ran ran = new Ran();
			ran.exit = (Integer)r[0];
			ran.timedOut = (Boolean)r[1];
			ran.log = firstLines(new java.io.File(job, "tool.log"));
			return ran;
		}
		java.util.List<String> cmd = new java.util.ArrayList<String>();
		String unit = null;
		if(sandbox && Common.machine_is_x()) {
			// The profile is written beside the job folder, not inside it.
			java.io.File p = new java.io.File(job.getParentFile(), job.getName() + ".sb");
			java.nio.file.Files.write(p.toPath(), profile(tool, job, PreviewTools.protectedFolders())
				.getBytes(java.nio.charset.StandardCharsets.UTF_8));
			cmd.add(macProfile); cmd.add("-f"); cmd.add(p.getPath());
		} else if(sandbox) {
			cmd.add(systemdRun());
			unit = "crushmft-preview-" + java.util.UUID.randomUUID();
			cmd.add("--unit=" + unit);
			// The systemd limit is the timeout in whole seconds plus 5, and at least 5. For
			// example, 30000 ms gives 35 s and 200 ms gives 5 s, so the wait below fires first.
			cmd.addAll(linuxProperties(job, Math.max(5, timeoutMs / 1000 + 5), PreviewTools.protectedFolders()));
			// The tool's prefix is bound too when no system folder already holds it.
			String pre = prefix(tool);
			boolean skip = pre.equals("/");
			for(int x = 0; x < LINUX_SYSTEM.length; x++) {
				if(pre.equals(LINUX_SYSTEM[x]) || pre.startsWith(LINUX_SYSTEM[x] + "/")) skip = true;
			}
			if(!skip) {
				cmd.add("-p"); cmd.add("BindReadOnlyPaths=-" + unitPath(pre));
				java.util.List<String> hide = PreviewTools.protectedFolders();
				for(int x = 0; x < hide.size(); x++) {
					String h = hide.get(x);
					if(h.equals(pre) || h.startsWith(pre + "/")) {
						cmd.add("-p"); cmd.add("InaccessiblePaths=-" + unitPath(linuxRoot + h));
					}
				}
			}
			cmd.add("--");
		}
		cmd.add(tool.getPath());
		cmd.addAll(args);
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.directory(job);
		java.util.Map<String, String> env = pb.environment();
		// Start from an empty environment, pointing home and temp folders at the job folder.
		String systemRoot = env.get("SystemRoot");
		env.clear();
		env.put("HOME", job.getPath());
		env.put("TMPDIR", job.getPath());
		env.put("TEMP", job.getPath());
		env.put("TMP", job.getPath());
		env.put("MAGICK_CONFIGURE_PATH", job.getPath());
		if(systemRoot != null) env.put("SystemRoot", systemRoot);

		java.io.File log = new java.io.File(job, "tool.log");
		pb.redirectErrorStream(true);
		pb.redirectOutput(log);
		// Input comes from the null device, so a tool that reads stdin gets end of file instead of
		// blocking until the timeout.
		pb.redirectInput(ProcessBuilder.Redirect.from(new java.io.File(Common.machine_is_windows() ? "NUL" : "/dev/null")));

		com.branevik.client.Common.check_exec();
		Process p = pb.start();
		Ran ran = new Ran();
		if(!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
			if(unit != null) stopUnit(unit);
			kill(p);
			ran.exit = -1;
			ran.timedOut = true;
		} else {
			ran.exit = p.exitValue();
		}
		ran.log = firstLines(log);
		return ran;
	}

	// The empty root folder of the Linux sandbox, and the system folders bound read-only into it.
	static String linuxRoot = "/run/crushmft-preview-root";
	static final String[] LINUX_SYSTEM = {"/usr", "/etc", "/lib", "/bin", "/lib64"};

	static java.util.List<String> linuxProperties(java.io.File job, long secs, java.util.List<String> hide) throws java.io.IOException {
		java.io.File root = new java.io.File(linuxRoot);
		// The mkdirs result is not checked. Permissions are reset on every call so users other
		// than the owner can enter the root.
		root.mkdirs();
		java.nio.file.Files.setPosixFilePermissions(root.toPath(),
			java.nio.file.attribute.PosixFilePermissions.fromString("rwxr-xr-x"));
		java.util.List<String> p = new java.util.ArrayList<String>();
		String[] head = {"--quiet", "--wait", "--pipe", "--collect", "--service-type=exec",
			"-p", "DynamicUser=yes", // the tool runs as a throwaway user
			"-p", "RootDirectory=" + linuxRoot,
			"-p", "MountAPIVFS=yes", // /proc and /dev inside the new root
		};
		for(int x = 0; x < head.length; x++) p.add(head[x]);

		// "-" makes each of these optional when the folder does not exist.
		for(int x = 0; x < LINUX_SYSTEM.length; x++) {
			p.add("-p"); p.add("BindReadOnlyPaths=-" + LINUX_SYSTEM[x]);
		}
		// The job folder appears as /job inside the unit. WorkingDirectory and HOME below point
		// there.
		p.add("-p"); p.add("BindPaths=" + unitPath(job.getPath()) + ":/job");

		// Hide protected folders that would otherwise show through a bound system folder.
		java.util.List<String> hidden = new java.util.ArrayList<String>(hide);
		hidden.add("/etc/crushmft");
		for(int x = 0; x < hidden.size(); x++) {
			String h = hidden.get(x);
			boolean shadowed = false;
			for(int y = 0; y < LINUX_SYSTEM.length; y++) {
				if(h.equals(LINUX_SYSTEM[y]) || h.startsWith(LINUX_SYSTEM[y] + "/")) { shadowed = true; break; }
			}
			if(shadowed) {
				// For example, "/etc/crushmft" gives
				// "\"/run/crushmft-preview-root/etc/crushmft\"". The "-" lets the unit start when
				// the folder is absent.
				p.add("-p"); p.add("InaccessiblePaths=-" + unitPath(linuxRoot + h));
			}
		}
		String[] tail = {
			"-p", "ProtectSystem=strict",
			"-p", "WorkingDirectory=/job",
			"-p", "PrivateNetwork=yes",
			"-p", "PrivateTmp=yes",
			"-p", "NoNewPrivileges=yes",
			"-p", "CapabilityBoundingSet=",
			// Only local sockets may be opened.
			"-p", "RestrictAddressFamilies=AF_UNIX",
			"-p", "MemoryMax=1G",
			"-p", "TasksMax=512",
			"-p", "RuntimeMaxSec=" + secs, // a second time limit, enforced by systemd
			"--setenv=HOME=/job",
			"--setenv=TMPDIR=/job",
			"--setenv=MAGICK_CONFIGURE_PATH=/job",
		};
		for(int x = 0; x < tail.length; x++) p.add(tail[x]);
		return p;
	}

	// Quoted so that a path with spaces or quotes in it stays one argument.
	static String unitPath(String s) {
		// For example, a b"c becomes "a b\"c".
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	// The unit runs apart from the systemd-run client, so it is killed through systemctl.
	private static void stopUnit(String unit) {
		try {
			Process s = new ProcessBuilder(systemdRun().replace("systemd-run", "systemctl"), "kill", "--signal=KILL", unit)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			s.waitFor(5, TimeUnit.SECONDS);
		} catch (Exception e) { }
	}

	static void kill(Process p) {
		try {
			// Descendants are killed first, since killing the parent alone can leave them running.
			// Failures here are ignored so the parent is still killed.
			p.descendants().forEach(h -> h.destroyForcibly());
		} catch (Exception e) { }
		p.destroyForcibly();
		try {
			// This waits up to 5 s for the exit before the log is read. An interrupt is swallowed.
			p.waitFor(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) { }
	}

	static String firstLines(java.io.File f) {
		try {
			if(!f.exists()) return "";
			// The cast cannot overflow, since the size is capped at 8192. A character split at
			// that edge decodes as a replacement character.
			byte[] b = new byte[(int)Math.min(f.length(), 8192)];
			try(java.io.FileInputStream in = new java.io.FileInputStream(f)) {
				int n = in.readNBytes(b, 0, b.length);
				String s = new String(b, 0, n, java.nio.charset.StandardCharsets.UTF_8);
				String[] lines = s.split("\r?\n");
				StringBuilder sb = new StringBuilder();
				for(int x = 0; x < Math.min(20, lines.length); x++) sb.append(lines[x]).append('\n');
				return sb.toString().trim();
			}
		} catch (java.io.IOException e) {
			// A missing or unreadable log gives "".
			return "";
		}
	}
}
