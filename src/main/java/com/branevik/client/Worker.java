package com.branevik.client;

import java.io.IOException;
import java.util.Vector;

/**
 * A pool of reusable threads. startWorker hands a Runnable to an idle worker, or starts a new one,
 * and names the thread after the job for as long as it runs. A worker that stays idle for a minute
 * ends. availableWorkers holds the idle workers and busyWorkers the running ones.
 */
public class Worker implements Runnable {
	public static final Vector availableWorkers = new Vector();
	public static final Vector busyWorkers = new Vector();
	static final long IDLE_MILLIS = 60000;
	// The most workers that run at once; a start past it is refused.
	static int max_workers = Integer.parseInt(System.getProperty("crushmft.max_workers", "10000"));

	Runnable job = null;
	String name = null;
	Thread thread = null;

	public static boolean startWorker(Runnable r) throws IOException {
		return startWorker(r, null);
	}

	public static boolean startWorker(Runnable r, String name) throws IOException {
		if (r == null)
			throw new IOException("No job was given to the worker.");
		Worker w = null;
		synchronized (availableWorkers) {
			if (availableWorkers.size() > 0)
				w = (Worker) availableWorkers.remove(availableWorkers.size() - 1);
			else if (busyWorkers.size() >= max_workers)
				return false;
			if (w == null)
				w = new Worker();
			synchronized (w) {
				w.job = r;
				w.name = name == null ? "Worker:" + r.getClass().getName() : name;
				busyWorkers.addElement(w);
				if (w.thread == null) {
					w.thread = new Thread(w);
					w.thread.setDaemon(true);
					w.thread.setName(w.name);
					try {
						w.thread.start();
					} catch (OutOfMemoryError e) {
						busyWorkers.remove(w);
						return false;
					}
				} else
					w.notify();
			}
		}
		return true;
	}

	public void run() {
		while (true) {
			Runnable r;
			synchronized (this) {
				r = job;
			}
			Thread.currentThread().setName(name);
			try {
				r.run();
			} catch (Throwable t) {
				Common.log("SERVER", 1, t);
			}
			synchronized (availableWorkers) {
				synchronized (this) {
					job = null;
					busyWorkers.remove(this);
					availableWorkers.addElement(this);
				}
			}
			Thread.currentThread().setName("Worker:idle");
			synchronized (this) {
				long start = System.currentTimeMillis();
				while (job == null && System.currentTimeMillis() - start < IDLE_MILLIS) {
					try {
						wait(IDLE_MILLIS);
					} catch (InterruptedException e) {
					}
				}
			}
			synchronized (availableWorkers) {
				synchronized (this) {
					// A job handed over while the wait timed out is still run.
					if (job == null) {
						availableWorkers.remove(this);
						thread = null;
						return;
					}
				}
			}
		}
	}
}
