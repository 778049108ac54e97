package branevik.watch;

import com.branevik.client.Common;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/** What an outside watcher on the server's own machine looks after (the local block of
 *  watch.XML): the facts of the machine and the end of the server's log for a down notice, and
 *  the restart command, run once an outage has lasted restart_after_minutes, at most
 *  restart_max_per_hour times an hour. */
public class Local {

	static Properties local() {
		Object o = WatchMode.config.get("local");
		return o instanceof Properties ? (Properties) o : new Properties();
	}

	/** Runs the restart command once an outage, when it is due and the hour allows it. */
	static void maybeRestart(Outside o, long t) {
		Properties l = local();
		String cmd = l.getProperty("restart_command", "").trim();
		if (cmd.equals("") || o.restartTried || o.downSince == 0)
			return;
		if (t - o.downSince < Tasks.parse(l.getProperty("restart_after_minutes", "2"), 2L) * 60000L)
			return;
		o.restartTried = true;
		for (int x = o.restarts.size() - 1; x >= 0; x--) {
			if (t - ((Long) o.restarts.elementAt(x)).longValue() > 3600000L)
				o.restarts.removeElementAt(x);
		}
		Vector lines = new Vector();
		long max = Tasks.parse(l.getProperty("restart_max_per_hour", "3"), 3L);
		if (o.restarts.size() >= max) {
			lines.addElement("The restart command was not run: it already ran " + o.restarts.size() + " time(s) in the last hour (restart_max_per_hour).");
		} else {
			o.restarts.addElement(Long.valueOf(t));
			lines.addElement(run(cmd, l.getProperty("server_folder", "")));
		}
		WatchMode.log(0, String.valueOf(lines.elementAt(0)));
		o.notice("warn", "trigger", Outside.config("server_name") + " is down: restart", lines, false);
	}

	/** Runs the command in the server's folder through the system's shell, at most two minutes. */
	static String run(String cmd, String folder) {
		try {
			ProcessBuilder pb = Common.machine_is_windows() ? new ProcessBuilder("cmd", "/c", cmd) : new ProcessBuilder("sh", "-c", cmd);
			if (!folder.equals("") && new File(folder).isDirectory())
				pb.directory(new File(folder));
			pb.redirectErrorStream(true);
			Process p = pb.start();
			p.getOutputStream().close();
			final java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
			Thread reader = new Thread(() -> {
				try {
					p.getInputStream().transferTo(buf);
				} catch (Exception e) {
				}
			});
			reader.setDaemon(true);
			reader.start();
			if (!p.waitFor(120, TimeUnit.SECONDS)) {
				p.destroy();
				return "The restart command was run and did not end within two minutes.";
			}
			reader.join(5000);
			String out = buf.toString("UTF8").trim();
			return "The restart command was run and ended with " + p.exitValue() + (out.equals("") ? "." : ": " + (out.length() > 500 ? out.substring(out.length() - 500) : out));
		} catch (Exception e) {
			return "The restart command could not be run: " + e;
		}
	}

	/** The machine's facts and the end of the server's log; "" when the watcher does not run beside the server. */
	static String facts() {
		Properties l = local();
		String folder = l.getProperty("server_folder", "");
		String log = l.getProperty("log_file", "");
		if (folder.equals("") && log.equals(""))
			return "";
		StringBuffer sb = new StringBuffer("On the server's machine:");
		try {
			java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
			sb.append(" load ").append(String.format("%.2f", os.getSystemLoadAverage())).append(" on ").append(os.getAvailableProcessors()).append(" cores");
			if (os instanceof com.sun.management.OperatingSystemMXBean)
				sb.append(", memory free ").append(Common.format_bytes_short2(((com.sun.management.OperatingSystemMXBean) os).getFreeMemorySize())).append(" of ").append(Common.format_bytes_short2(((com.sun.management.OperatingSystemMXBean) os).getTotalMemorySize()));
		} catch (Throwable t) {
		}
		if (!folder.equals("") && new File(folder).exists())
			sb.append(", disk free in the server's folder ").append(Common.format_bytes_short2(new File(folder).getUsableSpace()));
		sb.append('.');
		if (!log.equals(""))
			sb.append("\nThe end of its log (").append(log).append("):\n").append(tail(new File(log), 30));
		return sb.toString();
	}

	/** The last lines of a file, reading at most its last 64 KB. */
	static String tail(File f, int lines) {
		if (!f.isFile())
			return "(there is no such file)";
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			long start = Math.max(0, raf.length() - 65536);
			byte[] b = new byte[(int) (raf.length() - start)];
			raf.seek(start);
			raf.readFully(b);
			String[] all = new String(b, "UTF8").split("\r?\n");
			StringBuffer sb = new StringBuffer();
			for (int x = Math.max(start > 0 ? 1 : 0, all.length - lines); x < all.length; x++)
				sb.append(all[x]).append('\n');
			return sb.toString();
		} catch (Exception e) {
			return "(it could not be read: " + e + ")";
		}
	}
}
