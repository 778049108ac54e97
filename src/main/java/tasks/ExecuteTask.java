package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.client.VRL;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program of this machine for each item that matches sourceFilter (once when there are
 * none): command is the program, argument its arguments split on separator (","), both with the
 * item's variables; execute_folder the folder it runs in. Its output (stdout and stderr) is kept
 * in the item as execute_log and in the run as last_execute_log. A program still running after
 * execute_timeout seconds (0: no limit) is ended; a non-zero exit code fails the task unless
 * execute_fail_on_error is false.
 */
public class ExecuteTask extends Task {

	public ExecuteTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	@Override
	public void run() {
		Properties fake_item = null;
		try {
			if (items.size() == 0) {
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				items.addElement(fake_item);
			}
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				if (!Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(item.getProperty("url", "")), false, 0)) {
					newItems.addElement(item);
					continue;
				}
				execute(item);
				newItems.addElement(item);
				addStat(item, true);
				log(true, "true", item);
				if (prefs.getProperty("process_first", "false").equals("true"))
					break;
			}
		} catch (Exception e) {
			error = e;
			msg(e);
			log(false, e.toString(), null);
			if (lastItem != null && !inList(newItems, lastItem))
				newItems.addElement(lastItem);
		}
		if (fake_item != null) {
			items.remove(fake_item);
			newItems.remove(fake_item);
		}
	}

	void execute(Properties item) throws Exception {
		Vector command = new Vector();
		command.addElement(replace_vars_line(prefs.getProperty("command", ""), item, info).trim());
		String argument = prefs.getProperty("argument", "");
		String separator = prefs.getProperty("separator", ",");
		if (!argument.equals("")) {
			String[] args = separator.equals("") ? new String[] { argument } : argument.split(java.util.regex.Pattern.quote(separator), -1);
			for (int x = 0; x < args.length; x++)
				command.addElement(replace_vars_line(args[x], item, info));
		}
		if (Common.machine_is_windows()) {
			// cmd.exe reads these characters itself: they are taken out of what it is handed.
			for (int x = 0; x < command.size(); x++)
				command.setElementAt(Common.sanitizeDOSExec("" + command.elementAt(x)), x);
		}
		if (command.elementAt(0).equals(""))
			throw new Exception("No command to execute.");
		msg("Executing:" + command);
		ProcessBuilder pb = new ProcessBuilder((String[]) command.toArray(new String[command.size()]));
		pb.redirectErrorStream(true);
		String folder = replace_vars_path(prefs.getProperty("execute_folder", ""), item, info).trim();
		if (!folder.equals(""))
			pb.directory(new File_S(folder.indexOf(":/") > 0 ? new VRL(folder).getPath() : folder));
		final Process proc = pb.start();
		proc.getOutputStream().close();
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		final InputStream in = proc.getInputStream();
		Thread reader = new Thread(() -> {
			try {
				Common.copyStreams(in, output, true, false);
			} catch (Exception e) {
			}
		}, "Execute output:" + prefs.getProperty("name", ""));
		reader.start();
		long timeout = Long.parseLong(replace_vars_line(prefs.getProperty("execute_timeout", "0"), item, info).trim());
		long started = System.currentTimeMillis();
		try {
			while (!proc.waitFor(500, TimeUnit.MILLISECONDS)) {
				Start.checkStatus(tracker, this);
				if (timeout > 0 && System.currentTimeMillis() - started > timeout * 1000)
					throw new Exception("The command did not end within " + timeout + " seconds: " + command.elementAt(0));
			}
		} finally {
			if (proc.isAlive())
				proc.destroyForcibly();
			reader.join(10000);
		}
		String log = new String(output.toByteArray(), "UTF8");
		item.put("execute_log", log);
		item.put("execute_exit_code", "" + proc.exitValue());
		info.put("last_execute_log", log);
		msg("Exit code " + proc.exitValue() + ", output:\r\n" + log);
		if (proc.exitValue() != 0 && !prefs.getProperty("execute_fail_on_error", "true").equals("false"))
			throw new Exception("The command ended with exit code " + proc.exitValue() + ": " + command.elementAt(0));
	}
}
