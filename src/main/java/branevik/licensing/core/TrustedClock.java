package branevik.licensing.core;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * The clock that enforcement decisions use.
 *
 * <p>Read {@link #now()} for any decision. It starts from the newest of the
 * stored high-water mark and the given evidence, is moved to each signed
 * service time, advances by the monotonic clock, and is raised by the system
 * clock when that is ahead. A system clock that falls behind cannot lower
 * {@code now()}.</p>
 *
 * <p>A system clock behind {@code now()} by more than {@link #CLOCK_BACK}
 * is reported by {@link #clockBack()}.</p>
 */
public final class TrustedClock {

    /** A gap past this, measured between the system clock and {@code now()}, raises the clock-back alert. **/
    public static final Duration CLOCK_BACK = Duration.ofDays(2);

    private final Supplier<Instant> system;
    private final LongSupplier nanos;
    /** {@code now = anchor + (nanoTime - anchorNanos)}, unless the system clock is later. **/
    private Instant anchor;
    private long anchorNanos;
    /** The last signed service time. Null until the service has been reached. **/
    private Instant serviceTime = null;

    /** A clock started at the newest of the stored high-water mark and the evidence times. **/
    public TrustedClock(Instant storedHighWater, Collection<Instant> evidence) {
        this(storedHighWater, evidence, Instant::now, System::nanoTime);
    }

    /** A clock with injectable time sources. **/
    public TrustedClock(Instant storedHighWater, Collection<Instant> evidence, Supplier<Instant> system, LongSupplier nanos) {
        this.system = system;
        this.nanos = nanos;
        Instant base = storedHighWater;
        if (evidence != null) {
            for (Instant item : evidence) {
                base = later(base, item);
            }
        }
        // With no stored mark and no evidence, the clock starts from the system clock.
        anchor = base == null ? system.get() : base;
        // Taken together with the anchor, because nanoTime means something only as a difference
        // from this reading.
        anchorNanos = nanos.getAsLong();
    }

    static Instant later(Instant a, Instant b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return b.isAfter(a) ? b : a;
    }

    /**
     * The time to use: the anchor moved by the monotonic clock, raised
     * by the system clock when that is ahead.
     **/
    public synchronized Instant now() {
        // Example: anchor at 10:00:00 and 90 s of monotonic time give 10:01:30. A system clock at
        // 10:05 returns 10:05, and one at 09:00 still returns 10:01:30.
        Instant run = anchor.plusNanos(nanos.getAsLong() - anchorNanos);
        return later(run, system.get());
    }

    /** The raw system clock. **/
    public Instant systemNow() {
        return system.get();
    }

    /**
     * Note the time from a signed service response; it becomes the new anchor.
     * Null is ignored.
     **/
    public synchronized void serviceTime(Instant serverTime) {
        if (serverTime == null) {
            return;
        }
        // The latest signed service time is the standard, even if the
        // monotonic clock has run ahead of it.
        serviceTime = serverTime;
        // This replaces the anchor even when the new value is earlier than now(), so a service
        // time can lower the monotonic part. The system clock can still raise the result.
        anchor = serverTime;
        anchorNanos = nanos.getAsLong();
    }

    /**
     * A time from other signed material: a later one seen before any service
     * time moves the anchor forward. Ignored once a service time has been seen.
     **/
    public synchronized void evidence(Instant seen) {
        // After a service time has been seen, only service responses move the anchor.
        if (seen == null || serviceTime != null) {
            return;
        }
        // Compared with now(), so evidence can only move the clock forward, never back.
        if (seen.isAfter(now())) {
            anchor = seen;
            anchorNanos = nanos.getAsLong();
        }
    }

    /** True once a service time has been seen this process. **/
    public synchronized boolean online() {
        return serviceTime != null;
    }

    /** The last signed service time, or null until one has been seen. **/
    public synchronized Instant lastServiceTime() {
        return serviceTime;
    }

    /** The value to store as the new high-water mark. **/
    public Instant highWater() {
        return now();
    }

    /** How far the system clock trails the best known time; zero when it is current. **/
    public Duration clockBehind() {
        Instant current = now();
        Instant sys = system.get();
        // Example: now() at 12:00 and the system clock at 09:00 give three hours. A system clock
        // ahead of now() gives zero.
        return sys.isBefore(current) ? Duration.between(sys, current) : Duration.ZERO;
    }

    /** True when the system clock trails the best known time by more than {@link #CLOCK_BACK}. **/
    public boolean clockBack() {
        // The comparison is strict, so a gap of exactly two days is not reported.
        return clockBehind().compareTo(CLOCK_BACK) > 0;
    }

    /**
     * The newest modification time among the given files and folders (one
     * level into folders). Null when there is nothing to read.
     **/
    public static Instant newestModified(Collection<File> filesAndFolders) {
        // 0 stands for "nothing found", so a file whose lastModified reads 0 adds nothing.
        long newest = 0;
        if (filesAndFolders != null) {
            for (File f : filesAndFolders) {
                if (f == null) {
                    continue;
                }
                if (!f.exists()) {
                    continue;
                }
                newest = Math.max(newest, f.lastModified());
                if (f.isDirectory()) {
                    File[] list = f.listFiles();
                    for (int i = 0; list != null && i < list.length; i++) {
                        // Inside a folder only plain files count; subfolders are neither read nor
                        // counted.
                        if (list[i].isFile()) {
                            newest = Math.max(newest, list[i].lastModified());
                        }
                    }
                }
            }
        }
        return newest <= 0 ? null : Instant.ofEpochMilli(newest);
    }
}
