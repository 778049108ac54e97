/*
 * Serves one download through a loopback socket pair. start() resets the handler, marks active2
 * PENDING and runs run() on a worker thread, handing the caller the far end of the pair. run()
 * looks up the item, opens the client's stream at the start offset, copies it into the near end
 * and records the transfer on the session. Its finally block releases the client, closes the
 * socket and moves the handler from the session's used pool to its free pool, so a later start()
 * can reuse it.
 */
package branevik.server;

import branevik.handlers.Log;
import branevik.handlers.SessionCrush;

import com.branevik.client.GenericClient;
import com.branevik.client.VRL;
import com.branevik.client.Worker;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

/**
 * The download of one file from a session's VFS: start() hands back one end of a loopback socket,
 * and a worker writes the item's bytes to the other through the item's client. It is in the
 * session's retr_files_pool_used while it works; active2 tells how it stands, as STOR_handler's.
 */
public class RETR_handler implements Runnable {
	public Properties active2 = new Properties();
	public String stop_message = "";
	public boolean inError = false;
	public boolean zipping = false;
	public boolean httpDownload = false;
	public String the_dir = null;
	public Properties item = null;
	public GenericClient c = null;
	public long current_loc = 0;
	public long max_loc = 0;
	public long monitor_start_loc = 0;
	public long monitor_started = 0;
	public Socket data_sock = null;
	public Thread thisThread = null;
	SessionCrush thisSession = null;
	String thread_name = "retr";

	public RETR_handler() {
		active2.put("active", "false");
		active2.put("streamOpenStatus", "STOPPED");
	}

	/** Starts the download of the_dir from start_loc; its bytes come from the socket answered. */
	public Socket start(SessionCrush s, String the_dir, long start_loc) throws Exception {
		// Every field is reset here because a handler comes back from the free pool and is started
		// again. thread_name must be set before this call to name the worker.
		Socket[] socks = STOR_handler.pair();
		thisSession = s;
		this.the_dir = the_dir;
		data_sock = socks[1];
		inError = false;
		stop_message = "";
		item = null;
		current_loc = start_loc;
		monitor_start_loc = start_loc;
		monitor_started = System.currentTimeMillis();
		active2.put("active", "true");
		active2.put("streamOpenStatus", "PENDING");
		Worker.startWorker(this, thread_name);
		return socks[0];
	}

	public void setThreadName(String name) {
		thread_name = name;
	}

	public void run() {
		thisThread = Thread.currentThread();
		try {
			item = thisSession.uVFS.get_item(the_dir);
			// A directory, a missing item or one without vItem ends in the catch below, which
			// records the transfer as ended with the message "not found".
			if (item == null || item.get("vItem") == null || item.getProperty("type", "").equalsIgnoreCase("DIR"))
				throw new Exception(the_dir + ": not found");
			max_loc = Long.parseLong(item.getProperty("size", "0"));
			c = thisSession.uVFS.getClient(item);
			InputStream in = c.download(new VRL(item.getProperty("url")).getPath(), current_loc, -1, true);
			active2.put("streamOpenStatus", "OPEN");
			OutputStream out = data_sock.getOutputStream();
			byte[] b = new byte[65536];
			int bytesRead;
			try {
				while ((bytesRead = in.read(b)) >= 0) {
					out.write(b, 0, bytesRead);
					current_loc += bytesRead;
				}
				out.flush();
			} finally {
				in.close();
			}
			// Only the bytes of this run count. A start_loc of 1000 and a 5000-byte file leave
			// current_loc at 5000, which adds 4000.
			thisSession.uiPUT("bytes_sent", "" + (thisSession.uiLG("bytes_sent") + current_loc - monitor_start_loc));
			thisSession.uiPUT("session_download_count", "" + (thisSession.uiLG("session_download_count") + 1));
			thisSession.add_log_formatted("RETR " + the_dir + " " + (current_loc - monitor_start_loc) + " bytes", "RETR");
			thisSession.transferEnded("DOWNLOAD", the_dir, item.getProperty("url", ""), current_loc - monitor_start_loc, monitor_started, null);
		} catch (Exception e) {
			Log.log("SERVER", 1, e);
			inError = true;
			stop_message = e.getMessage() == null ? e.toString() : e.getMessage();
			thisSession.transferEnded("DOWNLOAD", the_dir, "", current_loc - monitor_start_loc, monitor_started, stop_message);
		} finally {
			c = thisSession.uVFS == null ? null : thisSession.uVFS.releaseClient(c);
			try {
				// Closing this end gives the reader of the other end its end of stream, on success
				// and on failure alike.
				data_sock.close();
			} catch (Exception e) {
			}
			thisSession.retr_files_pool_used.removeElement(this);
			// This check keeps a handler from sitting twice in the free pool.
			if (thisSession.retr_files_pool_free.indexOf(this) < 0)
				thisSession.retr_files_pool_free.addElement(this);
			active2.put("streamOpenStatus", "CLOSED");
			active2.put("active", "false");
		}
	}

	/**
	 * Closing the socket makes the write in run() fail, so the transfer ends through its error
	 * path with inError set.
	 */
	public void kill() {
		try {
			if (data_sock != null)
				data_sock.close();
		} catch (Exception e) {
		}
	}
}
