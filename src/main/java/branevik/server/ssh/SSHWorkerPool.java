package branevik.server.ssh;

import branevik.handlers.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.LockSupport;

// Executor for SSH work that reuses its worker threads.
//
//   - Handoff first. A new task goes straight to an idle worker if one is
//     waiting on the idle stack; otherwise it is queued and the starter
//     thread adds workers while more tasks are queued than workers are idle.
//
//   - Spin before park. While spin_on is set, an idle worker busy-waits for
//     up to the spin window before parking, with at most SPINNERS workers
//     spinning at once.
//
//   - spin_on is switched by the starter from the observed task rate when a
//     minimum rate is in effect.
//
// The applicable tunings:
//
//   - crushmft.ssh_worker_spin_us       Spin window in microseconds (default 50). 0 uses pure parking.
//   - crushmft.ssh_worker_spin_min_rate Minimum total task rate (tasks/s) to spin
//                                       (default: derived from spin_us).
//   - crushmft.ssh_worker_spinners      Max number of spinning workers (default 2).
//
// Interrupts are not used to wake idle workers; a stale interrupt status is
// cleared before each task runs.

public class SSHWorkerPool extends AbstractExecutorService {
    // One idle worker with a private signaling slot.
    static final class Waiter {
        final Thread thread;
        volatile Runnable task;
        volatile boolean parked; // true while the owner is inside LockSupport.park

        Waiter(Thread t) {
            thread = t;
        }
    }

    // Special task delivered to a waiter meaning "the queue changed - go take another turn" (see execute).
    static final Runnable RECHECK = () -> { };

    // Spin window in nanoseconds
    static final long SPIN_NS = Math.max(0, Long.getLong("crushmft.ssh_worker_spin_us", 50)) * 1000;
    // Max number of workers spinning at once
    static final long SPINNERS = Math.max(1, Long.getLong("crushmft.ssh_worker_spinners", 2));

    final AtomicLong spin_seq = new AtomicLong();

    // Submitted tasks; the starter uses this to estimate the task rate.
    final LongAdder executes = new LongAdder();

    // Minimum task rate (tasks/s) for spinning
    static final long SPIN_MIN_RATE = Math.max(0, Long.getLong("crushmft.ssh_worker_spin_min_rate", SPIN_NS > 0 ? 1000000000L / SPIN_NS : 0));
    /**
     * On from the start only when spinning is enabled and no minimum rate applies; otherwise the
     * starter sets it. The default minimum is one task per spin window: 50 us gives 1e9 / 50000 =
     * 20000 tasks/s.
     */
    volatile boolean spin_on = SPIN_NS > 0 && SPIN_MIN_RATE == 0;

    // Used for thread names and messages.
    final String name;
    // Workers kept alive when idle
    final int core;
    // Idle time after which a worker above core exits
    final long keep_alive_ms;

    // Tasks not handed directly to an idle worker.
    final LinkedTransferQueue<Runnable> tasks = new LinkedTransferQueue<>();
    // Idle workers waiting for a handoff.
    final ConcurrentLinkedDeque<Waiter> idle_stack = new ConcurrentLinkedDeque<>();

    // Tasks submitted but not yet started.
    final AtomicInteger queued = new AtomicInteger();

    /**
     * Workers not running a task, including ones just started that have not polled yet.
     */
    final AtomicInteger idle = new AtomicInteger();
    final AtomicInteger workers = new AtomicInteger();
    final AtomicInteger numbering = new AtomicInteger();

    final Set<Thread> threads = ConcurrentHashMap.newKeySet(); // for shutdownNow interrupts

    final Object terminated_lock = new Object();

    // Starts workers while tasks are waiting.
    final Thread starter;
    volatile boolean shutdown = false;
    /**
     * Only the starter thread reads or writes this.
     */
    long last_start_failure_log = 0;

    // For shutdownAll().
    static final Set<SSHWorkerPool> all = ConcurrentHashMap.newKeySet();

    /**
     * Starts core workers at once, and registers the pool for shutdownAll before any thread
     * starts.
     */
    public SSHWorkerPool(String name, int core, long keep_alive_ms) {
        this.name = name;
        this.core = core;
        this.keep_alive_ms = keep_alive_ms;

        all.add(this);

        for (int x = 0; x < core; x++) {
            startWorker();
        }

        starter = new Thread(new Runnable() { public void run() { startWhileNeeded(); }}, name + "-starter");
        starter.setDaemon(true);
        starter.start();
    }

    @Override
    public void execute(Runnable task) {
        if (task == null) {
            throw new NullPointerException();
        }
        if (shutdown) {
            throw new RejectedExecutionException(name + " is shut down");
        }

        // Raised before any handoff so the starter's queued > idle check counts this task; the
        // worker lowers it when the task starts, whether it was handed over or polled.
        queued.incrementAndGet();
        executes.increment();

        // Hand the task straight to an idle worker if there is one.
        Waiter w = idle_stack.pollFirst();
        if (w != null) {
            handTo(w, task);
            return;
        }

        tasks.offer(task);
        // Re-check shutdown after the offer and take the task back if it went up meanwhile.
        if (shutdown && tasks.remove(task)) {
            queued.decrementAndGet();
            throw new RejectedExecutionException(name + " is shut down");
        }

        // A worker may have gone idle after the first poll without seeing the queued task; wake it to look again.
        w = idle_stack.pollFirst();
        if (w != null) {
            handTo(w, RECHECK);
        }

        LockSupport.unpark(starter);
    }

    // Delivers a task to a waiter and wakes it if it is parked.
    static void handTo(Waiter w, Runnable r) {
        // The task is written before parked is read, and await sets parked before rereading task;
        // with both volatile, either the worker sees the task or this call sees it parked and
        // unparks it.
        w.task = r;
        if (w.parked) {
            LockSupport.unpark(w.thread);
        }
    }

    // Every 50ms (or when unparked) starts workers while more tasks are queued than workers are idle,
    // and updates spin_on from the observed task rate.
    void startWhileNeeded() {
        long rate_since = System.nanoTime();
        long rate_count = 0;
        while (!shutdown) {
            try {
                LockSupport.parkNanos(50 * 1000000L);
                long now = System.nanoTime();
                if (SPIN_NS > 0 && SPIN_MIN_RATE > 0 && now - rate_since >= 50 * 1000000L) {
                    long n = executes.sum();
                    // Measured only over windows of at least 50 ms, since unparks from execute end
                    // the park early. Example: 1500 submissions in 50 ms give 1500 * 1e9 / 5e7 =
                    // 30000 tasks/s, above the default 20000.
                    boolean on = (n - rate_count) * 1e9 / (now - rate_since) >= SPIN_MIN_RATE;
                    if (on != spin_on) {
                        spin_on = on;
                    }
                    rate_since = now;
                    rate_count = n;
                }
                // startWorker raises idle at once, so each start narrows the gap by one.
                while (!shutdown && queued.get() > idle.get()) {
                    startWorker();
                }
            } catch (Throwable t) {
                // Keep the starter alive; log at most once a minute.
                if (System.currentTimeMillis() - last_start_failure_log > 60000) {
                    last_start_failure_log = System.currentTimeMillis();
                    Log.log("SSH_SERVER", 0,
                            name + ": could not start a worker thread, " + queued.get() + " tasks waiting: " + t);
                }
            }
        }
    }

    // Starts one worker, counted as idle until it runs a task.
    void startWorker() {
        // Raised before start so the starter loop sees the new worker at once; rolled back if the
        // thread cannot start, with the error rethrown to the starter's catch.
        workers.incrementAndGet();
        idle.incrementAndGet();
        Thread t = new Thread(new Runnable() { public void run() { work(); }}, name + "-" + numbering.incrementAndGet());
        t.setDaemon(true);
        threads.add(t);
        try {
            t.start();
        } catch (Throwable e) {
            threads.remove(t);
            workers.decrementAndGet();
            idle.decrementAndGet();
            throw e;
        }
    }

    // Waits for a task handed to this waiter. A negative timeout waits indefinitely;
    // otherwise returns null on timeout or shutdown.
    Runnable await(Waiter me, long timeout_ms) {
        Runnable r = me.task;
        if (r == null && spin_on) {
            // Busy-wait for a hand-off; give up after SPIN_NS or when too many other workers are spinning.
            long spin_end = System.nanoTime() + SPIN_NS;
            // Each spinner takes a ticket and stops once SPINNERS newer tickets exist, which caps
            // how many spin together.
            long ticket = spin_seq.incrementAndGet();
            while ((r = me.task) == null
                    && System.nanoTime() - spin_end < 0
                    && spin_seq.get() - ticket < SPINNERS) {
                Thread.onSpinWait();
            }
        }
        long deadline = System.nanoTime() + Math.max(0, timeout_ms) * 1000000L;
        // A negative timeout is used only after a submitter or shutdown popped this waiter off the
        // stack, so a handoff is certain and shutdown must not cut the wait short.
        while (r == null && (timeout_ms < 0 || !shutdown)) {
            me.parked = true;
            // Re-check after publishing parked so a handoff in between is not missed.
            if ((r = me.task) != null) {
                me.parked = false;
                break;
            }

            if (timeout_ms < 0) {
                LockSupport.park(this);
            } else {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    me.parked = false;
                    break;
                }
                LockSupport.parkNanos(this, left);
            }
            me.parked = false;
            // An interrupt left by shutdownNow would make every later park return at once, turning
            // this loop into a busy wait.
            Thread.interrupted(); // consume a stale interrupt status
            r = me.task;
        }
        if (r != null) me.task = null;
        return r;
    }


    void work() {
        Thread me_thread = Thread.currentThread();
        Waiter me = new Waiter(me_thread);
        boolean counted_out = false;
        try {
            Runnable next = null; // a task handed over while this worker already took one from the queue
            while (true) {
                Runnable task = next;
                next = null;
                if (task == null) {
                    task = tasks.poll();
                }
                // During shutdown a worker leaves only once the queue is empty, so queued tasks
                // still run.
                if (task == null && shutdown) {
                    if (tasks.isEmpty()) {
                        break;
                    }
                    continue;
                }
                if (task == null) {
                    // Go idle, then poll once more to catch a task queued meanwhile.
                    me.task = null;
                    // LIFO, so the most recently idle worker gets work first and those deeper in
                    // the stack reach keep_alive_ms and exit.
                    idle_stack.addFirst(me);
                    task = tasks.poll();
                    if (task != null) {
                        // Failing to remove means a submitter popped this waiter and will call
                        // handTo. That handoff is kept in next and run after the polled task, or
                        // its task would be lost.
                        if (!idle_stack.removeFirstOccurrence(me)) {
                            // Already popped by a submitter; take what it hands over.
                            next = await(me, -1);
                        }
                    } else {
                        task = await(me, keep_alive_ms);
                        if (task == null) {
                            if (idle_stack.removeFirstOccurrence(me)) {
                                // Timed out; workers above core exit.
                                if (shutdown) continue;
                                int w = workers.get();
                                // The CAS keeps concurrent timeouts from taking workers below
                                // core; counted_out stops finally from decrementing again.
                                if (w > core && workers.compareAndSet(w, w - 1)) {
                                    counted_out = true;
                                    break;
                                }
                                continue;
                            }

                            // Popped by a submitter after the timeout; a handoff is on its way.
                            task = await(me, -1);
                        }
                    }
                }
                if (next == RECHECK) {
                    next = null;
                }
                // RECHECK only means poll again; no counters change because no task starts.
                if (task == RECHECK) {
                    continue;
                }
                // idle stays lowered while the task runs and is restored in finally even if the
                // task throws.
                queued.decrementAndGet();
                idle.decrementAndGet();
                Thread.interrupted(); // clear a lingering shutdownNow interrupt
                try {
                    task.run();
                } catch (Throwable t) {
                    Log.log("SSH_SERVER", 1, t);
                } finally {
                    idle.incrementAndGet();
                }
            }
        } finally {
            // Outside a task a worker counts as idle, so leaving lowers idle too. The starter is
            // woken to replace it if tasks still wait, and awaitTermination callers recheck.
            threads.remove(me_thread);
            idle.decrementAndGet();
            if (!counted_out) workers.decrementAndGet();
            LockSupport.unpark(starter);
            synchronized (terminated_lock) {
                terminated_lock.notifyAll();
            }
        }
    }

    @Override
    public void shutdown() {
        // Stop taking new tasks, leave queued tasks to run, wake all idle workers.
        shutdown = true;
        LockSupport.unpark(starter);
        Waiter w;
        // Each popped waiter gets RECHECK, sees shutdown and exits once the queue is empty; busy
        // workers see shutdown at their next poll.
        while ((w = idle_stack.pollFirst()) != null) {
            handTo(w, RECHECK);
        }
    }

    public static void shutdownAll() {
        for (SSHWorkerPool p : all) {
            p.shutdown();
        }
        all.clear();
    }

    @Override
    public List<Runnable> shutdownNow() {
        shutdown();
        List<Runnable> left = new ArrayList<>();
        // Tasks already handed to a waiter are not in the queue and are not returned; queued is
        // lowered only by the drained count.
        tasks.drainTo(left);
        queued.addAndGet(-left.size());
        for (Thread t : threads) {
            t.interrupt();
        }
        return left;
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }

    @Override
    public boolean isTerminated() {
        // The starter thread is not counted.
        return shutdown && workers.get() == 0;
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        // A zero or negative timeout returns the current state without waiting.
        long end = System.nanoTime() + unit.toNanos(timeout);
        synchronized (terminated_lock) {
            while (!isTerminated()) {
                long left = end - System.nanoTime();
                if (left <= 0) return false;
                TimeUnit.NANOSECONDS.timedWait(terminated_lock, left);
            }
            return true;
        }
    }
}
