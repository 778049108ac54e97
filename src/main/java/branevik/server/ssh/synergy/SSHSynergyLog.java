/*
 * Routes the SSH library's log calls into the server's own log. log drops two noisy message kinds
 * and fills placeholders with format. It then tags each line as server or client and prefixes it
 * with the current connection's ports. When that connection's session asks for it, log also copies
 * the line into the session log. isLogging decides each level from the server log level and the
 * session_debug switch, and the console, file and raw operations do nothing.
 */
package branevik.server.ssh.synergy;

import com.branevik.client.SFTPSynergyRelay;
import com.sshtools.common.logger.Log;
import com.sshtools.common.logger.RootLoggerContext;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.synergy.ssh.ConnectionManager;

import branevik.handlers.SessionCrush;
import branevik.server.ServerSessionSSH;

import java.io.File;

public class SSHSynergyLog implements RootLoggerContext{

	// when set, every level is logged for threads that have a current connection
	public static volatile boolean session_debug = false;

	public void log(Log.Level level, String msg, Throwable e, Object... args) {
		// SSH_MSG_IGNORE and connection count messages are dropped before formatting, so they
		// reach neither the relay nor any log.
		if(msg != null && msg.indexOf("SSH_MSG_IGNORE") >= 0)
			return;
		if(msg != null && msg.indexOf("There are now ") >= 0)
			return;
		msg = format(msg, args);
		SFTPSynergyRelay.note(msg);
		SshConnection conn = ConnectionManager.getCurrentConnection();
		SessionCrush thisSession = null;
		String prefix = "";
		// The prefix is the local and remote port, for example 22_51234: . With no current
		// connection it stays empty and no session copy is made.
		if(conn != null) {
			thisSession = (SessionCrush)ServerSessionSSH.sessionLookup.get(conn.getUUID());
			prefix = conn.getLocalPort() + "_" + conn.getRemotePort() + ":";
		}
		// The throwable is logged separately at level 2 under SSH_SERVER, whatever the message's
		// level.
		if(e != null)
			branevik.handlers.Log.log("SSH_SERVER", 2, e);
		String log_tag = "SSH_SERVER";
		// messages containing " - " are tagged as client side
		if(msg != null && msg.indexOf(" - ") >= 0)
			log_tag = "SSH_CLIENT";
		// TRACE goes to level 3, DEBUG and setup chatter go to 2, and everything else goes to 1.
		if(level == Log.Level.TRACE) {
			branevik.handlers.Log.log(log_tag, 3, prefix + msg);
		} else if(level == Log.Level.DEBUG || setupNoise(msg)) {
			branevik.handlers.Log.log(log_tag, 2, prefix + msg);
		} else {
			branevik.handlers.Log.log(log_tag, 1, prefix + msg);
		}
		// Only sessions whose server item has ssh_debug_log set to exactly true get the line,
		// tagged PROXY.
		if(thisSession != null && thisSession.server_item.getProperty("ssh_debug_log", "false").equals("true"))
			thisSession.add_log(prefix + msg, "PROXY");
	}

	/**
	 * Algorithm setup and initialization chatter, which is logged at debug level instead of the normal level.
	 */
	static boolean setupNoise(String msg) {
		if(msg == null)
			return false;
		return msg.indexOf(" will be supported using ") >= 0 || msg.indexOf(" will not be supported") >= 0 || msg.startsWith("Initializing ") || msg.indexOf(":Initializing ") >= 0;
	}

	public boolean isLogging(Log.Level level) {
		// With session_debug on, every level is enabled while a connection is current. Otherwise
		// TRACE needs server level 3 or more, DEBUG needs 2 or more, and other levels need 1 or
		// more, falling back to SFTPSynergyRelay.clientWork at level 0.
		if(session_debug && ConnectionManager.getCurrentConnection() != null)
			return true;
		if(level == Log.Level.TRACE)
			return branevik.handlers.Log.level() >= 3;
		else
			if(level == Log.Level.DEBUG)
				return branevik.handlers.Log.level() >= 2;
			else
				if(branevik.handlers.Log.level() >= 1)
					return true;
				else
					return SFTPSynergyRelay.clientWork();
	}

	public void enableConsole(Log.Level level) {
	}

	public void enableFile(Log.Level level, String logFile) {
	}

	public void enableFile(Log.Level level, File logFile) {
	}

	public void enableFile(Log.Level level, File logFile, int maxFiles, long maxSize) {
	}

	public void raw(Log.Level level, String msg) {
	}

	public void newline() {
	}

	public void close() {
	}

	public void shutdown() {
	}

	/**
	 * Every property lookup answers with the caller's default.
	 */
	public String getProperty(String key, String defaultValue) {
		return defaultValue;
	}

	public void reset() {
	}

	static String format(String msg, Object[] args) {
		if(msg == null || args == null || args.length == 0)
			return msg;
		// Each {} takes the next argument in order. With msg "a {} b {}" and the single argument
		// 1, the loop appends "a " and "1", stops when the arguments run out and then appends the
		// rest, giving "a 1 b {}". Extra arguments are ignored.
		if(msg.indexOf("{}") >= 0) {
			StringBuffer sb = new StringBuffer();
			int pos = 0;
			for(int x = 0; x < args.length; x++) {
				int loc = msg.indexOf("{}", pos);
				if(loc < 0)
					break;
				sb.append(msg.substring(pos, loc)).append(String.valueOf(args[x]));
				pos = loc + 2;
			}
			sb.append(msg.substring(pos));
			return sb.toString();
		} else if(msg.indexOf("%") >= 0) {
			// A message that String.format rejects is returned unformatted rather than failing the
			// log call.
			try {
				return String.format(msg, args);
			} catch(Exception e) {
				return msg;
			}
		}
		return msg;
	}
}
