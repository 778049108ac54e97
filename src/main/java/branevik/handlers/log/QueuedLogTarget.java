package branevik.handlers.log;

import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/*
  The base for any target that works off its own queue and writer thread: the caller appends a
  pre-formatted record and returns immediately, and a single daemon thread writes queued records
  in batches.

  The queue is bounded: offer() never blocks, so when the writer falls behind, new records are
  dropped and counted instead of holding up the caller.
*/
public abstract class QueuedLogTarget extends LogTarget {

	public static class Rec {
		public final long time;
		public final String tag, record, data;

		Rec(long time, String tag, String record, String data) {
			this.time = time;
			this.tag = tag;
			this.record = record;
			this.data = data;
		}
	}

	/**
	 * Holds at most 10000 records. When it is full, deliver() counts the record as dropped.
	 */
	final ArrayBlockingQueue queue = new ArrayBlockingQueue(10000);
	final Thread thread;
	volatile boolean closed = false;
	volatile boolean busy = false;
	// Records accepted by deliver() and not yet handed through write().
	final AtomicInteger pending = new AtomicInteger();

	protected QueuedLogTarget(final Properties config, String kind) {
		super(config);
		// Created here but running only after start(), so a subclass can finish its own setup
		// first.
		thread = new Thread(new Runnable() {
			public void run() {
				loop();
			}
		}, "LogTarget " + kind + " " + name);
		thread.setDaemon(true);
	}

	protected void start() {
		thread.start();
	}

	protected void deliver(long time, String tag, String record, String data, int syslog_severity) {
		// After shutdown begins, new records are counted as dropped rather than queued.
		pending.incrementAndGet();
		if (closed || !queue.offer(new Rec(time, tag, record, data))) {
			pending.decrementAndGet();
			dropped.incrementAndGet();
		}
	}

	public int queued() {
		return queue.size();
	}

	void loop() {
		ArrayList batch = new ArrayList();
		// Once closed, the loop keeps running until the queue is empty, so records accepted
		// earlier still get written.
		while (!closed || queue.size() > 0) {
			try {
				// The 500 ms wait bounds how long closed goes unnoticed and how often idle() runs
				// while the queue is empty.
				Object o = queue.poll(500, TimeUnit.MILLISECONDS);
				if (o == null) {
					idle();
					continue;
				}
				busy = true;
				batch.clear();
				batch.add(o);
				// One polled record plus up to 499 drained gives at most 500 records per write().
				queue.drainTo(batch, 499); // batches up to a burst; never waits once the queue empties
				try {
					write(batch);
				} catch (Throwable t) {
					// A failed batch is reported and not retried.
					error(t);
				}
				pending.addAndGet(-batch.size());
				if (queue.size() == 0)
					idle();
			} catch (InterruptedException e) {
				// An interrupt after close ends the loop. Anything still queued is left unwritten,
				// and close() still runs.
				if (closed)
					break;
			} finally {
				// Cleared after every pass, so flush() can tell when the current batch has
				// finished.
				busy = false;
			}
		}
		try {
			close();
		} catch (Throwable t) {
			error(t);
		}
	}

	protected abstract void write(ArrayList<Rec> batch) throws Exception;

	// Called when the queue runs dry between batches.
	protected void idle() {
	}

	// Called once the writer thread ends, after the queue drains.
	protected void close() throws Exception {
	}

	// Waits up to 5 seconds for the backlog to drain and the current batch to finish.
	public void flush() {
		long end = System.currentTimeMillis() + 5000;
		while ((queue.size() > 0 || busy || pending.get() > 0) && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	/**
	 * Waits up to 5 s for the queue to drain, then up to 3 s for the writer to finish, before
	 * interrupting it.
	 */
	public void shutdown() {
		flush();
		closed = true;
		try {
			thread.join(3000);
		} catch (InterruptedException e) {
		}
		if (thread.isAlive())
			thread.interrupt();
	}
}
