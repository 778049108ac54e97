package com.branevik.client;

import com.sshtools.common.logger.Log.Level;
import com.sshtools.common.logger.RootLoggerContext;

import java.io.File;

public class SFTPSynergyLog implements RootLoggerContext {

	@Override
	public void log(Level lvl, String msg, Throwable t, Object... args) {
		// SSH_MSG_IGNORE traffic is not logged
		if (msg != null && msg.indexOf("SSH_MSG_IGNORE") >= 0)
			return;
		// the active connection count line is not logged
		if (msg != null && msg.indexOf("There are now ") >= 0)
			return;
		// resolve the placeholders before anything else: the relay reads the resolved message text
		msg = format(msg, args);
		// hand transport errors to the relay of the connection being logged
		com.branevik.client.SFTPSynergyRelay.note(msg);
		if (t != null) {
			Common.log("SSH_CLIENT", 2, t);
		}
		// TRACE logs at level 3 and DEBUG at level 2. The algorithm setup lines also drop to level
		// 2, and everything else logs at level 1.
		if (lvl == Level.TRACE) {
			Common.log("SSH_CLIENT", 3, msg);
		} else if (lvl == Level.DEBUG || setupNoise(msg)) {
			Common.log("SSH_CLIENT", 2, msg);
		} else {
			Common.log("SSH_CLIENT", 1, msg);
		}
	}

	// setup lines about which algorithms are supported: logged at the debug level, not as errors
	static boolean setupNoise(String msg) {
		return msg != null && (msg.indexOf(" will be supported using ") >= 0 || msg.indexOf(" will not be supported") >= 0
				|| msg.startsWith("Initializing "));
	}

	// substitute {} placeholders in order, as slf4j does; without them, try a printf style format
	static String format(String msg, Object[] args) {
		// With no arguments the message comes back untouched, even if it holds {} or %.
		if (msg == null || args == null || args.length == 0)
			return msg;
		if (msg.indexOf("{}") < 0) {
			if (msg.indexOf("%") < 0)
				return msg;
			// A '%' that is not a valid format falls back to the raw message, so the line is still
			// logged.
			try {
				return java.lang.String.format(msg, args);
			} catch (Exception e) {
				return msg;
			}
		}
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		// Surplus arguments are dropped and surplus {} stay literal: "a {} b {}" with only "x"
		// gives "a x b {}".
		for (int x = 0; x < args.length; x++) {
			int loc = msg.indexOf("{}", pos);
			if (loc < 0)
				break;
			sb.append(msg.substring(pos, loc)).append(String.valueOf(args[x]));
			pos = loc + 2;
		}
		sb.append(msg.substring(pos));
		return sb.toString();
	}

	/**
	 * Only TRACE and DEBUG depend on what Common.log returns for an empty message. Every other
	 * level always reports true.
	 */
	public boolean isLogging(Level lvl) {
		if (lvl == Level.TRACE)
			return Common.log("SSH_CLIENT", 3, "");
		if (lvl == Level.DEBUG)
			return Common.log("SSH_CLIENT", 2, "");
		return true;
	}

	public void raw(Level lvl, String st) {
	}

	public void newline() {
	}

	public void close() {
	}

	public void shutdown() {
	}

	public String getProperty(String key, String def) {
		return def;
	}

	public void enableConsole(Level lvl) {
	}

	public void enableFile(Level lvl, String path) {
	}

	public void enableFile(Level lvl, File path) {
	}

	public void enableFile(Level lvl, File path, int maxBackups, long maxSize) {
	}

	public void reset() {
	}
}
