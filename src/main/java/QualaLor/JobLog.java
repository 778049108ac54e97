package QualaLor;

import com.branevik.client.File_U;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

// write the job log files efficiently: buffered lazily-opened file handles with a periodic flusher.
public class JobLog{
	// one open buffered output stream per job log file
	static final ConcurrentHashMap<String, Out> open = new ConcurrentHashMap<String, Out>();
	static Thread flusher = null;

	static final class Out{
		static final int MAX = 65536; // cap on buffer growth; larger lines are written directly
		FileOutputStream out;
		byte[] buf = new byte[2048]; // grows up to MAX as needed
		int n = 0;
		long last = System.currentTimeMillis();
		boolean dirty = false;
		Out(FileOutputStream out){this.out = out;}
		void write(byte[] b) throws IOException{
			// Grows only when the line does not fit and the buffer is below MAX, to the larger of
			// double the size or the exact need, capped at MAX. For example, with 2048 bytes,
			// n=2000 and a 100-byte line it grows to 4096.
			if(b.length>buf.length-n && buf.length<MAX)
				buf = Arrays.copyOf(buf, (int)Math.min(MAX, Math.max((long)buf.length*2, (long)n+b.length)));
			// Only reachable once the buffer is at MAX. Pending bytes are written first so lines
			// stay in order on disk.
			if(b.length>=buf.length){ // larger than the buffer even after growing
				flushBuffer();
				out.write(b);
				return;
			}
			if(b.length>buf.length-n) flushBuffer();
			System.arraycopy(b, 0, buf, n, b.length);
			n += b.length;
		}
		void flushBuffer() throws IOException{
			if(n>0) out.write(buf, 0, n);
			n = 0;
		}
		void flush() throws IOException{
			flushBuffer();
			out.flush();
		}
		void close() throws IOException{
			try{flushBuffer();}finally{out.close();}
		}
	}
	public static void write(String path, String root, byte[] line) throws IOException{
		Out o = open.get(path);
		if(o == null){
			try{
				// computeIfAbsent lets racing writers share one Out and one file handle. The
				// lambda cannot throw a checked exception, so the IOException is wrapped and then
				// unwrapped to the caller.
				o = open.computeIfAbsent(path, k -> {
					try{return new Out(new FileOutputStream(new File_U(k, root), true));}
					catch(IOException e){throw new UncheckedIOException(e);}
				});
			}catch(UncheckedIOException e){throw e.getCause();}
			// Restarts the flusher if it was never started or its thread has died.
			startFlusher();
		}
		synchronized(o){
			if(o.out == null){ // close() already removed it: write directly without buffering so the bytes can't be stranded in a buffer that is never flushed
				FileOutputStream f = new FileOutputStream(new File_U(path, root), true);
				try{
					f.write(line);
				}finally{
					f.close();
				}
				return;
			}
			o.write(line);
			o.dirty = true;
			o.last = System.currentTimeMillis();
		}
	}
	public static void flush(String path){
		Out o = path==null ? null : open.get(path);
		if(o == null) return;
		synchronized(o){
			// dirty stays true if the flush fails, so the next pass retries. The error itself is
			// swallowed.
			try{if(o.out != null && o.dirty) o.flush();o.dirty = false;}catch(IOException ee){}
		}
	}
	public static void close(String path){
		Out o = path==null ? null : open.get(path);
		if(o == null) return;
		synchronized(o){
			try{if(o.out != null) o.flush();}catch(IOException ee){return;} // keep the entry and its buffer so a later pass retries
			open.remove(path, o);
			try{if(o.out != null) o.close();}catch(IOException ee){}
			o.out = null; // leave the object usable: a write() that already grabbed this Out before the remove falls back to a direct write instead of appending to a stream that is never flushed again
		}
	}
	/**
	 * Synchronized so concurrent first writes start at most one flusher thread.
	 */
	synchronized static void startFlusher(){
		if(flusher == null || !flusher.isAlive()){
			flusher = new Thread(new Runnable(){
				public void run(){
					while(true){
						try{Thread.sleep(1000);}catch(InterruptedException ex){}
						// Iterates over a snapshot of the keys because close() removes entries
						// while the loop runs.
						Object[] paths = open.keySet().toArray();
						for(int x=0;x<paths.length;x++){
							Out o = open.get(paths[x]);
							if(o != null){
								// A file idle for more than 30 seconds is closed and dropped from
								// the map. The next write reopens it in append mode.
								if(System.currentTimeMillis()-o.last > 30000)
									JobLog.close(paths[x].toString());
								else
									JobLog.flush(paths[x].toString());
							}
						}
					}
				}
			},"Job log flusher");
			// Daemon, so the endless loop does not keep the JVM alive.
			flusher.setDaemon(true);
			flusher.start();
		}
	}
	public static void flushAll(){
		Enumeration e = open.keys();
		while(e.hasMoreElements())
			flush((String)e.nextElement());
	}
}
