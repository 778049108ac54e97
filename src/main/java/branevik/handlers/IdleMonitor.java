package branevik.handlers;

import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Ends a session that has not finished in time: once timeout ms have passed since start and the
 * monitor was not cancelled, the session is killed, its socket closed and its thread interrupted.
 */
public class IdleMonitor extends TimerTask {
	static final Timer timer = new Timer("IdleMonitor", true);
	Thread thread = null;
	SessionCrush session = null;
	Socket sock = null;

	public IdleMonitor(Thread thread, SessionCrush session, long start, long timeout, Socket sock) {
		this.thread = thread;
		this.session = session;
		this.sock = sock;
		timer.schedule(this, Math.max(1, start + timeout - System.currentTimeMillis()));
	}

	public void run() {
		session.add_log_formatted("Idle timeout, the session is ended.", "QUIT");
		session.uiPUT("termination_message", "idle timeout");
		session.do_kill(this);
		try {
			if (sock != null)
				sock.close();
		} catch (Exception e) {
		}
		if (thread != null && thread != Thread.currentThread())
			thread.interrupt();
	}
}
