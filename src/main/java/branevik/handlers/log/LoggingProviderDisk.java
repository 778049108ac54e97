/*
 * Appends lines to the file named by log_location after its variables are replaced, keeping one
 * append-mode stream open between calls and reopening it when the resolved path changes or after a
 * failed write. All methods but getBuildSettingsValues are synchronized on the instance, so lines
 * from different threads never interleave and the shared stream is never swapped mid-write.
 */
package branevik.handlers.log;

import com.branevik.client.File_S;

import branevik.handlers.LoggingProvider;
import branevik.server.ServerStatus;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The server's own log file, log_location: each line written as tag|date|text.
 */
public class LoggingProviderDisk extends LoggingProvider {
	FileOutputStream out = null;
	String path = "";

	public synchronized void append_log(String data, String tag, boolean check_filter) {
		if (!ServerStatus.BG("write_to_log"))
			return;
		if (check_filter && !checkFilters(ServerStatus.SG("filter_log_text"), data))
			return;
		try {
			String p = ServerStatus.change_vars_to_values_static(ServerStatus.SG("log_location"), null, null, null);
			// A changed log_location takes effect at the next line.
			if (out == null || !p.equals(path)) {
				shutdown();
				File f = new File_S(p);
				if (f.getAbsoluteFile().getParentFile() != null)
					f.getAbsoluteFile().getParentFile().mkdirs();
				// Opened for appending, so lines already in the file are kept.
				out = new FileOutputStream(f, true);
				path = p;
			}
			out.write((tag + "|" + data + "\r\n").getBytes("UTF8"));
		} catch (Exception e) {
			System.out.println("The server log could not be written: " + e);
			// The stream is dropped so that the next line tries to open the file again.
			shutdown();
		}
	}

	public synchronized void flushNow() {
		try {
			if (out != null)
				out.flush();
		} catch (Exception e) {
		}
	}

	public synchronized void shutdown() {
		try {
			if (out != null)
				out.close();
		} catch (Exception e) {
		}
		out = null;
	}

	public String getBuildSettingsValues() {
		return ServerStatus.SG("log_location");
	}
}
