package com.branevik.drive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Background upload queue of the drive: uploads closed dirty files via a worker pool, with the configured upload delay
 * and back-off on failure.
 */
public class Uploader {

	/** Back-off after an upload failure, in ms. */
	static final long[] BACKOFF = new long[] {5000, 15000, 30000, 60000, 120000};
	/** How long files that the server refuses are held back before they are retried. */
	static final long BLOCKED_RETRY = 10 * 60 * 1000;

	final DriveFs fs;

	/**
	 * The insertion order makes the queue FIFO, and the set keeps a file from being queued twice.
	 * The queue's monitor guards blocked, failures, next_try, error and the queue itself; f's own
	 * monitor guards dirty.
	 */
	final LinkedHashSet<FileState> queue = new LinkedHashSet<FileState>();

	final List<Thread> workers = new ArrayList<Thread>();

	volatile boolean running = false;

	/** Ignore the upload delay for one pass (user asked "upload now"). */
	volatile boolean hurry = false;

	long last_blocked_retry = System.currentTimeMillis();

	public Uploader(DriveFs fs) {
		this.fs = fs;
	}

	/** Starts the worker threads. */
	public void start() {
		synchronized (queue)
		{
			// Checked under the lock, so a second start() adds no more workers.
			if(running) return;
			running = true;
		}
		for (int x = 0; x < fs.cfg.upload_threads; ++x)
		{
			Thread t = new Thread(new Runnable() {
				public void run() {
					loop();
				}
			}, "CrushMFTDrive uploader " + (x + 1));
			t.setDaemon(true);
			workers.add(t);
			t.start();
		}
	}

	/** Stops the worker threads. */
	public void stop() {
		synchronized (queue)
		{
			running = false;
			queue.notifyAll();
		}
		for (int x = 0; x < workers.size(); ++x)
			workers.get(x).interrupt();
		workers.clear();
	}

	/** Enqueues a file state for upload. */
	public void schedule(FileState f) {
		synchronized (queue)
		{
			// Scheduling clears a block and the back-off.
			f.blocked = false;
			f.failures = 0;
			f.next_try = 0;
			queue.add(f);
			queue.notifyAll();
		}
	}

	/** Pushes all queued uploads past the upload delay. */
	public void hurry() {
		synchronized (queue)
		{
			hurry = true;
			for (FileState f : queue)
				f.next_try = 0;
			queue.notifyAll();
		}
	}

	/** Uploads one file state right now, in the caller's thread (waits for an in-flight upload of the same file first).
	    Throws DriveError / IOException on failure; failures are booked like the worker threads do. */
	public void uploadNow(FileState f) throws IOException {
		// Waits up to 10 minutes, polling every 100 ms, for a worker or another path user to
		// finish with this file.
		long deadline = System.currentTimeMillis() + 600000;
		while (true)
		{
			synchronized (fs.lock)
			{
				if(!f.uploading && !fs.pathBusy(f)) break;
			}
			if(System.currentTimeMillis() > deadline)
				throw new DriveError(3, "An upload of " + f.path + " is still running");
			try { Thread.sleep(100); } catch (InterruptedException e) { throw new DriveError(3, "interrupted"); }
		}
		if(fs.net.offline())
			throw new DriveError(3, "Offline: " + f.path + " is saved locally and will upload when the server is back");

		try
		{
			fs.uploadOne(f);
			synchronized (queue)
			{
				f.failures = 0;
				f.error = null;
				f.blocked = false;
			}
		}
		catch (DriveError e)
		{
			fail(f, e);
			throw e;
		}
		catch (IOException e)
		{
			fail(f, e);
			throw new DriveError(3, "Upload of " + f.path + " failed: " + e.getMessage(), e);
		}
	}

	void loop() {
		while (running)
		{
			FileState pick = null;
			synchronized (queue)
			{
				long now = System.currentTimeMillis();
				// Whichever worker passes first after 10 minutes unblocks the refused files for
				// all workers.
				if(now - last_blocked_retry > BLOCKED_RETRY)
				{
					last_blocked_retry = now;
					retryBlocked();
				}
				long wait = 1000;
				for (Iterator<FileState> it = queue.iterator(); it.hasNext();)
				{
					FileState f = it.next();
					boolean dirty;
					synchronized (f)
					{
						dirty = f.dirty;
					}
					if(f.detached || f.local_only || !dirty)
					{
						it.remove();
						continue;
					}
					if(f.uploading || f.blocked || f.open_write > 0 || fs.pathBusy(f))
						continue;
					// The hurry flag skips the upload delay, not the back-off; hurry() itself
					// clears the back-off of the files queued then. For example, last_close
					// 1000, delay 3000 and next_try 0 give ready 4000.
					long ready = Math.max(hurry ? 0 : ((f.last_close + fs.cfg.upload_delay_ms)), f.next_try);
					if(ready > now)
					{
						wait = Math.min(wait, ready - now);
						continue;
					}
					// When offline, the scan stops at the first ready file and the worker sleeps
					// instead of handing it out.
					if(!fs.net.offline())
					{
						pick = f;
						it.remove();
					}
					// Offline: the ready file stays queued and the worker waits.
					break;
				}
				if(queue.isEmpty() || (pick == null && !fs.net.offline()))
					hurry = false;
				if(pick == null)
				{
					try
					{
						// The sleep is 50 ms to 1 s, or until the next file becomes ready,
						// whichever is sooner.
						queue.wait(Math.max(50, wait));
					}
					catch (InterruptedException e)
					{
						if(!running) return;
					}
					continue;
				}
			}
			process(pick);
		}
	}

	/** Uploads one picked file and re-schedules it if it was modified again meanwhile. Must not throw out of the upload
	    loop so it is as long lived as the thread. */
	void process(FileState f) {
		try
		{
			fs.uploadOne(f);
			boolean again;
			synchronized (f)
			{
				again = f.dirty && !f.detached;
			}
			synchronized (queue)
			{
				f.failures = 0;
				f.error = null;
				f.blocked = false;
				if(again)
				{
					queue.add(f);
					queue.notifyAll();
				}
			}
		}
		catch (Throwable t)
		{
			fail(f, t);
		}
	}

	/** Books an upload failure and decides between retrying with back-off, waiting for the server, and leaving it. */
	void fail(FileState f, Throwable t) {
		// The queue lock is taken before f's lock, the same order loop uses.
		synchronized (queue)
		{
			String message = (t.getMessage() == null) ? t.toString() : t.getMessage();
			f.error = message;
			if(t instanceof DriveError && permanent(((DriveError) t).errno))
			{
				// The server refuses: the file waits until it is scheduled again or the blocked files are retried.
				f.blocked = true;
				fs.log.error("Upload of " + f.path + " refused by the server; it stays saved locally and is retried when it changes or in 10 minutes", t);
			}
			else
			{
				// The index is capped at the last entry: failures 0 gives 5 s, 1 gives 15 s, and 4
				// or more give 120 s.
				long delay = BACKOFF[Math.min(f.failures, BACKOFF.length - 1)];
				f.failures++;
				f.next_try = System.currentTimeMillis() + delay;
				if(t instanceof OfflineException)
					fs.log.debug("Upload of " + f.path + " waits for the server: " + message);
				else
					fs.log.warn("Upload of " + f.path + " failed (attempt " + f.failures + "), retrying in " + (delay / 1000) + "s: " + message);
			}
			boolean dirty;
			synchronized (f)
			{
				dirty = f.dirty;
			}
			if(dirty && !f.detached)
			{
				// A file that is no longer dirty or has been detached is dropped instead of
				// retried.
				queue.add(f);
			}
			queue.notifyAll();
		}
	}

	/** Whether an upload failure is not worth retrying with back-off. */
	static boolean permanent(int errno) {
		return errno == 5 || errno == 2 ||
				errno == 8 || errno == 9 ||
				errno == 10 || errno == 15 || errno == 1;
	}

	/** Gives the refused files in the queue another try. */
	void retryBlocked() {
		// The caller holds the queue lock.
		for (FileState f : queue)
		{
			if(f.blocked)
			{
				f.blocked = false;
				f.next_try = 0;
			}
		}
	}
}
