package branevik.handlers;

import branevik.server.ServerStatus;

import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Properties;

/**
 * One chunked html5 transfer of a web session, an upload or a download over its WebSockets, while
 * it is open in server_info's html5_transfers under the session's id and the transfer's id: its
 * values (status, session_id, total_chunks, the upload's stream "out", handler "stor" and its state
 * "active", the sockets' counts) and its chunks by number, a download's until the client acknowledges them, an upload's until
 * their turn to be written. And the server's count of the web uploads: the writers each session
 * has open, and the bytes of upload bodies held in memory (html5_max_upload_pending_mb).
 */
public class WebTransfer {
	static final Properties upload_writers = new Properties();
	static long upload_body_bytes = 0;
	String direction = "";
	Properties values = new Properties();
	Properties chunks = new Properties();

	public WebTransfer(String direction) {
		this.direction = direction;
	}

	public static synchronized int getUploadWriters(String session_id) {
		return Integer.parseInt(upload_writers.getProperty(session_id, "0"));
	}

	/** One more upload writer for the session, unless it has max of them already (max 0: no limit). */
	public static synchronized boolean startUploadWriter(String session_id, int max) {
		int open = getUploadWriters(session_id);
		if (max > 0 && open >= max)
			return false;
		upload_writers.put(session_id, "" + (open + 1));
		return true;
	}

	public static synchronized void endUploadWriter(String session_id) {
		int open = getUploadWriters(session_id) - 1;
		if (open > 0)
			upload_writers.put(session_id, "" + open);
		else
			upload_writers.remove(session_id);
	}

	/**
	 * Holds size bytes of the server's memory for an upload body, false when they do not fit under
	 * html5_max_upload_pending_mb (a quarter of the largest heap when unset) beside the bodies held
	 * already; a body alone always fits.
	 */
	public static synchronized boolean reserveUploadBody(String session_id, long size) {
		long max = ServerStatus.LG("html5_max_upload_pending_mb") * 1024L * 1024L;
		if (max <= 0)
			max = Runtime.getRuntime().maxMemory() / 4;
		if (upload_body_bytes > 0 && upload_body_bytes + size > max)
			return false;
		upload_body_bytes += size;
		return true;
	}

	public static synchronized void releaseUploadBody(String session_id, long size) {
		upload_body_bytes = Math.max(0, upload_body_bytes - size);
	}

	public String getDirection() {
		return direction;
	}

	public synchronized String getVal(String key, String def) {
		Object o = values.get(key);
		return o == null ? def : o.toString();
	}

	public String getVal(String key) {
		return getVal(key, "");
	}

	public synchronized Object getObj(String key) {
		return values.get(key);
	}

	public synchronized void putObj(String key, Object o) {
		values.put(key, o);
	}

	public synchronized boolean hasObj(String key) {
		return values.containsKey(key);
	}

	/** A WebSocket serves the transfer from now on. */
	public void claim() {
		putObj("claimed", "true");
	}

	/** The chunk (its "data" and the "time" it was last read or sent), null when it is not here. */
	public synchronized Properties getChunk(String chunk_num) {
		return (Properties) chunks.get(chunk_num);
	}

	public synchronized boolean hasChunk(String chunk_num) {
		return chunks.containsKey(chunk_num);
	}

	public synchronized void putChunk(String chunk_num, byte[] data) {
		Properties chunk = new Properties();
		chunk.put("data", data);
		chunk.put("time", "" + System.currentTimeMillis());
		chunks.put(chunk_num, chunk);
	}

	public synchronized Properties removeChunk(String chunk_num) {
		return (Properties) chunks.remove(chunk_num);
	}

	/** A download chunk being written to a socket. */
	public static class ChunkWrite {
		public byte[] b;
		public Properties chunk;
	}

	/** The chunk's bytes to write, null when the client acknowledged it already. */
	public ChunkWrite beginWrite(String chunk_num, Socket sock) {
		Properties chunk = getChunk(chunk_num);
		if (chunk == null)
			return null;
		ChunkWrite w = new ChunkWrite();
		w.chunk = chunk;
		w.b = (byte[]) chunk.get("data");
		return w;
	}

	/** The chunk was sent now: its acknowledgement is awaited from this time. */
	public void endWrite(ChunkWrite w) {
		w.chunk.put("time", "" + System.currentTimeMillis());
	}

	public void ackDownload(String chunk_num) {
		removeChunk(chunk_num);
	}

	/** Stops the upload: its handler, its stream, its place in html5_transfers and its session's writer. */
	public void cancelUpload() {
		putObj("status", "ERROR:Cancelled");
		Object stor = getObj("stor");
		if (stor instanceof branevik.server.STOR_handler)
			((branevik.server.STOR_handler) stor).stopFromOutside("Cancelled");
		try {
			if (getObj("out") instanceof OutputStream)
				((OutputStream) getObj("out")).close();
		} catch (Exception e) {
			Log.log("HTTP_SERVER", 2, e);
		}
		Properties html5_transfers = ServerStatus.siPG("html5_transfers");
		for (Enumeration e = html5_transfers.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			if (html5_transfers.remove(key, this) && direction.equals("upload"))
				endUploadWriter(getVal("session_id"));
		}
	}
}
