package branevik.server;

import branevik.handlers.Log;
import branevik.handlers.SessionCrush;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

// Writes and reads an object's bytes through STOR_handler and RETR_handler,
// obtained from ServerSessionHTTP, so the server's normal upload and download
// handling applies.
public class S3Store {
	public static class Result {
		public boolean ok = false;
		public String error = "";
		public String md5 = "";
		public long size = 0;
	}

	public interface Tick {
		public void tick();
	}

	// One lock object per session, used to serialize opening upload streams
	static final Map<SessionCrush, Object> session_locks = Collections.synchronizedMap(new WeakHashMap<SessionCrush, Object>());

	static Object sessionLock(SessionCrush s) {
		// The get and put run under the map's own lock so that two threads cannot create different
		// locks for one session. The map holds sessions weakly, so a session's lock goes away with
		// it.
		synchronized (session_locks) {
			Object o = session_locks.get(s);
			if (o == null) {
				o = new Object();
				session_locks.put(s, o);
			}
			return o;
		}
	}

	// files: ordered local files to write (parts); mtime_ms of 0 or less keeps
	// the handler's own date. Returns ok+md5 - the MD5 of the bytes written, taken
	// as they go, so nothing here reads the destination back.
	public static Result store(ServerSessionHTTP h, String path, List<File> files, long size, long mtime_ms, Tick tick) {
		Result res = new Result();
		SessionCrush s = h.thisSession;
		OutputStream out = null;
		STOR_handler stor = null;
		try {
			// Refuse up front when the size exceeds the remaining quota
			long quota = STOR_handler.quota_remaining_bytes(s, path, path, 0);
			if (quota != -12345L && size > quota) {
				res.error = "QuotaExceeded:" + STOR_handler.quota_exceeded_msg_http(quota);
				return res;
			}

			// Opening the stream touches the shared session, so it is serialized;
			// the copy itself runs outside the lock.
			Properties result;
			synchronized (sessionLock(s)) {
				s.user_info.put("file_length", "" + size);
				result = ServerSessionHTTP.getStorOutputStream(s, path, 0, false, new Properties(), size);
			}

			out = (OutputStream) result.remove("out");
			stor = (STOR_handler) result.remove("stor");
			Properties active = (Properties) result.get("active");

			if (stor.inError) {
				res.error = scanPrefix(stor) + stor.stop_message;
				return res;
			}

			// Keep the client-supplied modification time when given
			if (mtime_ms > 0) {
				stor.fileModifiedDate = mtime_ms;
			}

			byte[] b = new byte[256 * 1024];
			java.security.MessageDigest md5 = com.branevik.utils.fips.Fips.md5();
			long last_tick = System.currentTimeMillis();
			// Part files are written in list order into one upload stream.
			for (int x = 0; x < files.size(); x++) {
				InputStream in = new FileInputStream(files.get(x));
				try {
					int r = 0;
					while ((r = in.read(b)) >= 0) {
						if (r == 0) {
							continue;
						}
						out.write(b, 0, r);
						md5.update(b, 0, r);
						res.size += r;
						// Every 5 seconds the session is marked active and the caller's tick runs.
						if (System.currentTimeMillis() - last_tick > 5000) {
							last_tick = System.currentTimeMillis();
							s.active_transfer();
							if (tick != null) {
								tick.tick();
							}
						}
						// Checked after every write, so a handler failure ends the copy early
						// instead of after the last part.
						if (stor.inError) {
							throw new IOException(stor.stop_message);
						}
					}
				} finally {
					in.close();
				}
			}
			out.flush();
			out.close();
			// Set to null so the finally block does not close the stream a second time.
			out = null;

			// Wait for the handler to finish before checking its result
			int loops = 1;
			// Sleeps of 1, 2, ... up to 100 ms between checks. This wait has no time limit; ticks
			// continue while it runs.
			while (!active.getProperty("active", "").equals("false")) {
				Thread.sleep(loops < 100 ? loops++ : 100);
				if (System.currentTimeMillis() - last_tick > 5000) {
					last_tick = System.currentTimeMillis();
					if (tick != null) {
						tick.tick();
					}
				}
			}

			if (stor.inError) {
				res.error = scanPrefix(stor) + (stor.stop_message.equals("") ? "Upload failed." : stor.stop_message);
				return res;
			}
			// an S3 ETag is the MD5, whatever hash_algorithm the handler's checksum uses
			res.md5 = S3Checksum.hex(md5.digest());
			res.ok = true;
			return res;
		} catch (Exception e) {
			Log.log("HTTP_SERVER", 1, e);
			res.error = (stor != null && !stor.stop_message.equals("")) ? stor.stop_message : (e.getMessage() == null ? e.toString() : e.getMessage());
			if (stor != null) {
				// Marked in error before freeStor runs in the finally block.
				stor.inError = true;
			}
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
			if (stor != null) {
				try {
					stor.freeStor();
				} catch (Exception e) {
				}
			}
			// Runs on every path, including the early quota and error returns.
			s.uVFS.reset();
		}
		return res;
	}

	// Streams len bytes of src starting at start (len<0 means to eof) into dest
	// through RETR_handler
	public static Result read(ServerSessionHTTP h, String src, long start, long len, File dest, Tick tick) {
		Result res = new Result();
		SessionCrush s = h.thisSession;
		InputStream in = null;
		OutputStream out = null;
		RETR_handler retr = null;
		Properties active = null;
		try {
			Properties result = ServerSessionHTTP.getRetrInputStream(s, src, start, new Properties());
			in = (InputStream) result.remove("in");
			retr = (RETR_handler) result.remove("retr");
			active = (Properties) result.get("active");
			out = new FileOutputStream(dest);

			byte[] b = new byte[256 * 1024];
			long last_tick = System.currentTimeMillis();
			// When reading to end of file, remaining stays at Long.MAX_VALUE and is never
			// decremented. Each read is capped at what remains.
			long remaining = len < 0 ? Long.MAX_VALUE : len;
			while (remaining > 0) {
				int r = in.read(b, 0, (int) Math.min(b.length, remaining));
				if (r < 0) {
					break;
				}
				out.write(b, 0, r);
				res.size += r;
				if (remaining != Long.MAX_VALUE) {
					remaining -= r;
				}
				if (System.currentTimeMillis() - last_tick > 5000) {
					last_tick = System.currentTimeMillis();
					s.active_transfer();
					if (tick != null) {
						tick.tick();
					}
				}
			}
			out.close();
			out = null;
			if (remaining > 0 && remaining != Long.MAX_VALUE) {
				// A source that ended early would silently truncate the copy - fail instead
				throw new IOException("The source ended before the requested range.");
			}
			// With an explicit length, getting the full byte count is the success test. The
			// handler's error flag fails only a to-eof read.
			if (retr.inError && len < 0) {
				throw new IOException(retr.stop_message);
			}
			res.ok = true;
			return res;
		} catch (Exception e) {
			Log.log("HTTP_SERVER", 1, e);
			res.error = (retr != null && !retr.stop_message.equals("")) ? retr.stop_message : (e.getMessage() == null ? e.toString() : e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			try {
				int loops = 1;
				long started = System.currentTimeMillis();
				// Waits at most 120 seconds for the handler to finish before its connection is
				// closed.
				while (active != null && active.getProperty("active", "").equals("true") && (System.currentTimeMillis() - started) < 120000) {
					Thread.sleep(loops < 100 ? loops++ : 100);
				}
				if (retr != null && retr.c != null) {
					retr.c.close();
				}
			} catch (Exception e) {
			}
		}
		return res;
	}

	static String scanPrefix(STOR_handler stor) {
		if (stor != null && stor.scan_rejected && stor.scan_verdict != null) {
			// The prefix tells a scanner failure ("error") apart from any other rejection.
			return stor.scan_verdict.kind.equals("error") ? "ScannerUnavailable:" : "MalwareDetected:";
		}
		return "";
	}
}
