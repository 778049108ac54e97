package branevik.server;

import branevik.fips.FipsChecksums;
import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.handlers.SearchIndex;
import branevik.handlers.SessionCrush;

import com.branevik.client.BraneVikServerSocket;
import com.branevik.client.GenericClient;
import com.branevik.client.MD5Calculator;
import com.branevik.client.VRL;
import com.branevik.client.Worker;
import com.branevik.client.scan.ScanVerdict;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;

/**
 * The upload of one file into a session's VFS. start() hands back one end of a loopback socket:
 * what is written to it goes, on a worker, to the item's url through its client. The handler is in
 * the session's stor_files_pool_used while it works; freeStor() puts it in stor_files_pool_free.
 * active2 tells the others how it stands: active, and streamOpenStatus PENDING, OPEN or CLOSED.
 */
public class STOR_handler implements Runnable {
	public Properties active2 = new Properties();
	public String stop_message = "";
	public boolean inError = false;
	public boolean backend_failed = false;
	public boolean cancel_requested = false;
	public boolean allowTempExtensions = true;
	public boolean httpUpload = false;
	public String realAction = "STOR";
	public String the_dir = null;
	public long transfer_size = -1;
	public long current_loc = 0;
	public long monitor_start_loc = 0;
	public long monitor_started = 0;
	public long fileModifiedDate = 0;
	public Properties last_stat = null;
	/** The malware scan of the upload: whether it refused the file, and its verdict. */
	public boolean scan_rejected = false;
	public ScanVerdict scan_verdict = null;
	/** The session's lane to the back end the upload holds (WebUploads), given back when it ends. */
	public Object lane = null;
	public Socket data_sock = null;
	public Thread thisThread = null;
	SessionCrush thisSession = null;
	String thread_name = "stor";
	String md5 = "";

	public STOR_handler() {
		active2.put("active", "false");
		active2.put("streamOpenStatus", "STOPPED");
	}

	/** Two connected loopback sockets. */
	static Socket[] pair() throws Exception {
		BraneVikServerSocket ss = new BraneVikServerSocket(0, 1, InetAddress.getLoopbackAddress(), "transfer");
		try {
			Socket local = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
			return new Socket[] { local, ss.accept() };
		} finally {
			ss.close();
		}
	}

	/** Starts the upload of the_dir from start_loc; the socket answered takes its bytes. */
	public Socket start(SessionCrush s, String the_dir, long start_loc) throws Exception {
		Socket[] socks = pair();
		thisSession = s;
		this.the_dir = the_dir;
		data_sock = socks[1];
		inError = false;
		backend_failed = false;
		stop_message = "";
		current_loc = start_loc;
		monitor_start_loc = start_loc;
		monitor_started = System.currentTimeMillis();
		transfer_size = s.uiLG("file_length") > 0 ? s.uiLG("file_length") : -1;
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
		GenericClient c = null;
		VFS.backend_failed.remove();
		try {
			Properties item = thisSession.uVFS.get_item_parent(the_dir);
			if (item == null || item.get("vItem") == null)
				throw new Exception(the_dir + ": not found");
			String path = new VRL(item.getProperty("url")).getPath();
			long quota = quota_remaining_bytes(thisSession, the_dir, the_dir, 0);
			c = thisSession.uVFS.getClient(item);
			OutputStream out = c.upload(path, current_loc, true, true);
			active2.put("streamOpenStatus", "OPEN");
			InputStream in = data_sock.getInputStream();
			// the transfer's checksum in the algorithm the session is answered (FipsChecksums)
			MD5Calculator sum = FipsChecksums.calculator(thisSession, ServerStatus.BG("md5sum_native_exec"), true);
			byte[] b = new byte[65536];
			int bytesRead;
			try {
				while ((bytesRead = in.read(b)) >= 0 && !cancel_requested) {
					if (quota != -12345L && current_loc - monitor_start_loc + bytesRead > quota)
						throw new Exception(quota_exceeded_msg_ftp(quota));
					out.write(b, 0, bytesRead);
					sum.update(b, 0, bytesRead);
					current_loc += bytesRead;
				}
			} finally {
				out.close();
			}
			if (cancel_requested)
				throw new Exception("Cancelled");
			md5 = sum.hex();
			if (fileModifiedDate > 0)
				c.mdtm(path, fileModifiedDate);
			last_stat = c.stat(path);
			thisSession.uiPUT("bytes_received", "" + (thisSession.uiLG("bytes_received") + current_loc - monitor_start_loc));
			thisSession.uiPUT("session_upload_count", "" + (thisSession.uiLG("session_upload_count") + 1));
			thisSession.uiPUT("last_file_name", Common.last(the_dir));
			thisSession.add_log_formatted(realAction + " " + the_dir + " " + (current_loc - monitor_start_loc) + " bytes", "STOR");
			thisSession.transferEnded("UPLOAD", the_dir, item.getProperty("url", ""), current_loc - monitor_start_loc, monitor_started, null);
			SearchIndex.changed(thisSession.uVFS.get_item(the_dir), thisSession.uVFS, "upload", null);
		} catch (Exception e) {
			Log.log("SERVER", 1, e);
			inError = true;
			backend_failed = VFS.backend_failed.get() != null;
			if (stop_message.equals(""))
				stop_message = e.getMessage() == null ? e.toString() : e.getMessage();
			thisSession.transferEnded("UPLOAD", the_dir, "", current_loc - monitor_start_loc, monitor_started, stop_message);
		} finally {
			if (thisSession.uVFS != null) {
				thisSession.uVFS.releaseClient(c);
				thisSession.uVFS.reset();
			}
			try {
				data_sock.close();
			} catch (Exception e) {
			}
			WebUploads.releaseLane(this);
			active2.put("streamOpenStatus", "CLOSED");
			active2.put("active", "false");
		}
	}

	/** The MD5 of what the last upload wrote. */
	public String getLastMd5Path(String path) {
		return md5;
	}

	/** Stops the upload from another thread, with why as its message. */
	public void stopFromOutside(String why) {
		stop_message = why;
		inError = true;
		kill();
	}

	public void kill() {
		cancel_requested = true;
		try {
			if (data_sock != null)
				data_sock.close();
		} catch (Exception e) {
		}
	}

	/** Back to the session's free pool, ready for the next upload. */
	public void freeStor() {
		if (thisSession == null)
			return;
		thisSession.stor_files_pool_used.removeElement(this);
		cancel_requested = false;
		fileModifiedDate = 0;
		last_stat = null;
		realAction = "STOR";
		if (thisSession.stor_files_pool_free.indexOf(this) < 0)
			thisSession.stor_files_pool_free.addElement(this);
	}

	/** Bytes the quota over path has room for, or -12345 when there is none. */
	public static long quota_remaining_bytes(SessionCrush s, String path, String quota_path, long reserved) throws Exception {
		long kb = s.get_quota(quota_path);
		return kb == -12345L ? kb : kb * 1024 - reserved;
	}

	public static String quota_exceeded_msg_ftp(long remaining) {
		return "Quota exceeded. Available: " + Math.max(0, remaining) + " bytes.";
	}

	public static String quota_exceeded_msg_http(long remaining) {
		return "ERROR: " + quota_exceeded_msg_ftp(remaining);
	}

	/** The path an upload lands on: its ../ steps taken out and its name in Unicode's composed form. */
	public static String canonical_upload_path(String path) {
		return Common.normalize2(Common.dots(path.replace('\\', '/')));
	}
}
