/*
 * Watches a folder on macOS through an FSEvents stream, reached from Java through the foreign
 * function API. startWatching binds CoreFoundation, CoreServices and libdispatch functions, then
 * creates a stream on root whose native callback is an upcall into onEvents on a private dispatch
 * queue. onEvents copies each callback's paths and flags into a Batch on the shared pending queue.
 * A daemon thread running loop drains those batches and calls rescan or changedAt. stopWatching
 * clears the active flag, tears the stream and queue down, then closes the arena that owns the
 * upcall stubs.
 */
package com.branevik.utils.watch;

import java.io.File;
import java.io.IOException;
import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * macOS backend built on an FSEvents stream with file-level events.
 * Dropped-event flags and changes to the watched folder itself trigger a
 * full rescan; must-scan-subdirs events are rescanned deep; all other event
 * paths are hinted in place.
 */
final class FSEventsFileWatcher extends FileWatcher {
	private static final String CORE_FOUNDATION = "/System/Library/Frameworks/CoreFoundation.framework/CoreFoundation";
	private static final String CORE_SERVICES = "/System/Library/Frameworks/CoreServices.framework/CoreServices";
	private static final int UTF8 = 0x08000100;
	private static final int CREATE_NO_DEFER = 0x00000002;
	private static final int CREATE_WATCH_ROOT = 0x00000004;
	private static final int CREATE_FILE_EVENTS = 0x00000010;

	/**
	 * Event flag bits tested in loop: either dropped bit or ROOT_CHANGED forces a full rescan, and
	 * MUST_SCAN_SUBDIRS a deep rescan of that path.
	 */
	private static final int MUST_SCAN_SUBDIRS = 0x00000001;
	private static final int USER_DROPPED = 0x00000002;
	private static final int KERNEL_DROPPED = 0x00000004;
	private static final int ROOT_CHANGED = 0x00000020;
	// Event paths may be reported under the Data volume root; the prefix is
	// stripped unless the watched folder itself lives there.
	private static final String DATA_VOLUME = "/System/Volumes/Data";

	/**
	 * size_t arguments, the CFArrayCreate count and the callback event count, are passed as 64-bit
	 * longs.
	 */
	private static final ValueLayout.OfLong SIZE_T = ValueLayout.JAVA_LONG;
	private static final AddressLayout PTR = ValueLayout.ADDRESS;

	/**
	 * Owns the library lookups, upcall stubs and native strings, so closing it must come after the
	 * stream and queue can no longer call back.
	 */
	private Arena arena;
	private MemorySegment stream = MemorySegment.NULL;
	private MemorySegment queue = MemorySegment.NULL;
	private MethodHandle streamStop;
	private MethodHandle streamInvalidate;
	private MethodHandle streamRelease;
	private MethodHandle dispatchRelease;
	private MethodHandle dispatchSyncF;
	private MemorySegment barrier;
	/**
	 * Unbounded handoff from the dispatch-queue callback thread to the loop thread.
	 */
	private final LinkedBlockingQueue<Batch> pending =
			new LinkedBlockingQueue<Batch>();
	private Thread thread;
	/**
	 * Volatile because stopWatching writes it from another thread while loop reads it.
	 */
	private volatile boolean active = false;

	/**
	 * One callback's copied data, with paths and flags as parallel arrays of equal length.
	 */
	private static final class Batch {
		final String[] paths;
		final int[] flags;

		Batch(String[] paths, int[] flags) {
			this.paths = paths;
			this.flags = flags;
		}
	}

	FSEventsFileWatcher(File folder) {
		super(folder);
	}

	@Override
	public String getBackendName() {
		return "fsevents";
	}

	@Override
	protected void startWatching() throws IOException {
		// A shared arena is needed because the upcalls run on dispatch threads, which a confined
		// arena would reject.
		arena = Arena.ofShared();
		try {
			Linker linker = Linker.nativeLinker();
			SymbolLookup cf = SymbolLookup.libraryLookup(CORE_FOUNDATION, arena);
			SymbolLookup cs = SymbolLookup.libraryLookup(CORE_SERVICES, arena);
			SymbolLookup sys = linker.defaultLookup();

			MethodHandle cfStringCreate = linker.downcallHandle(
					cf.find("CFStringCreateWithCString").orElseThrow(),
					FunctionDescriptor.of(PTR, PTR, PTR, ValueLayout.JAVA_INT));
			MethodHandle cfArrayCreate = linker.downcallHandle(
					cf.find("CFArrayCreate").orElseThrow(),
					FunctionDescriptor.of(PTR, PTR, PTR, SIZE_T, PTR));
			MethodHandle cfRelease = linker.downcallHandle(
					cf.find("CFRelease").orElseThrow(),
					FunctionDescriptor.ofVoid(PTR));
			// The address of this data symbol serves as the array callbacks, so the CFArray
			// retains its element and cfPath can be released right after.
			MemorySegment arrayCallBacks = cf.find("kCFTypeArrayCallBacks").orElseThrow();

			MethodHandle create = linker.downcallHandle(
					cs.find("FSEventStreamCreate").orElseThrow(),
					FunctionDescriptor.of(PTR, PTR, PTR, PTR, PTR, ValueLayout.JAVA_LONG,
							ValueLayout.JAVA_DOUBLE, ValueLayout.JAVA_INT));
			MethodHandle setQueue = linker.downcallHandle(
					cs.find("FSEventStreamSetDispatchQueue").orElseThrow(),
					FunctionDescriptor.ofVoid(PTR, PTR));
			MethodHandle start = linker.downcallHandle(
					cs.find("FSEventStreamStart").orElseThrow(),
					FunctionDescriptor.of(ValueLayout.JAVA_BYTE, PTR));
			streamStop = linker.downcallHandle(
					cs.find("FSEventStreamStop").orElseThrow(),
					FunctionDescriptor.ofVoid(PTR));
			streamInvalidate = linker.downcallHandle(
					cs.find("FSEventStreamInvalidate").orElseThrow(),
					FunctionDescriptor.ofVoid(PTR));
			streamRelease = linker.downcallHandle(
					cs.find("FSEventStreamRelease").orElseThrow(),
					FunctionDescriptor.ofVoid(PTR));
			MethodHandle queueCreate = linker.downcallHandle(
					sys.find("dispatch_queue_create").orElseThrow(),
					FunctionDescriptor.of(PTR, PTR, PTR));
			dispatchRelease = linker.downcallHandle(
					sys.find("dispatch_release").orElseThrow(),
					FunctionDescriptor.ofVoid(PTR));
			dispatchSyncF = linker.downcallHandle(
					sys.find("dispatch_sync_f").orElseThrow(),
					FunctionDescriptor.ofVoid(PTR, PTR, PTR));

			// Bound to this instance; the parameters match the FSEvents callback: stream, info,
			// count, paths, flags and ids.
			MethodHandle onEvents = MethodHandles.lookup().findVirtual(
					FSEventsFileWatcher.class, "onEvents",
					MethodType.methodType(void.class, MemorySegment.class,
							MemorySegment.class, long.class, MemorySegment.class,
							MemorySegment.class, MemorySegment.class)
					).bindTo(this);
			MemorySegment callback = linker.upcallStub(onEvents,
					FunctionDescriptor.ofVoid(PTR, PTR, SIZE_T, PTR, PTR, PTR), arena);
			MethodHandle noop = MethodHandles.lookup().findStatic(
					FSEventsFileWatcher.class, "barrier",
					MethodType.methodType(void.class, MemorySegment.class));
			barrier = linker.upcallStub(noop,
					FunctionDescriptor.ofVoid(PTR), arena);

			MemorySegment cfPath = (MemorySegment) cfStringCreate.invokeExact(
					MemorySegment.NULL, arena.allocateFrom(root.toString()), UTF8);
			MemorySegment values = arena.allocate(PTR);
			values.set(PTR, 0, cfPath);
			MemorySegment paths = (MemorySegment) cfArrayCreate.invokeExact(
					MemorySegment.NULL, values, 1L, arrayCallBacks);

			// FSEvents takes latency in seconds, so 250 ms becomes 0.25.
			double latency = latencyMillis / 1000.0;
			// since-when = -1 (now)
			int streamFlags = CREATE_NO_DEFER | CREATE_WATCH_ROOT | CREATE_FILE_EVENTS;
			stream = (MemorySegment) create.invokeExact(MemorySegment.NULL,
					callback, MemorySegment.NULL, paths, -1L, latency, streamFlags);
			// Both CF objects are released whether or not creation succeeded, so neither leaks on
			// the failure path.
			cfRelease.invokeExact(paths);
			cfRelease.invokeExact(cfPath);
			if (stream.equals(MemorySegment.NULL)) {
				throw new IOException("FSEventStreamCreate failed for " + root);
			}

			// A NULL attribute gives a serial queue, so callbacks never overlap with each other.
			queue = (MemorySegment) queueCreate.invokeExact(
					arena.allocateFrom("com.branevik.utils.watch.fsevents"),
					MemorySegment.NULL);
			setQueue.invokeExact(stream, queue);

			// active is set and the consumer started before FSEventStreamStart, so the first
			// batches have a reader and loop does not exit at once.
			active = true;
			thread = new Thread(this::loop, "FileWatcher fsevents " + getFolder());
			thread.setDaemon(true);
			thread.start();

			// The start call returns a Boolean byte, where 0 means failure.
			if (((byte) start.invokeExact(stream)) == 0) {
				throw new IOException("FSEventStreamStart failed for " + root);
			}
		} catch (IOException e) {
			// stopWatching copes with partial setup, because a NULL stream or queue is skipped and
			// a null arena is checked.
			stopWatching();
			throw e;
		} catch (Throwable t) {
			stopWatching();
			throw new IOException("FSEvents unavailable: " + t, t);
		}
	}

	/**
	 * Runs on the dispatch queue, so every throwable is caught and kept in lastError instead of
	 * unwinding into native code.
	 */
	@SuppressWarnings("unused")
	private void onEvents(MemorySegment streamRef, MemorySegment info,
			long count, MemorySegment eventPaths, MemorySegment eventFlags,
			MemorySegment eventIds) {
		try {
			// Callback segments have zero length; reinterpret to the
			// reported array length.
			int n = (int) Math.min(count, Integer.MAX_VALUE);
			MemorySegment p = eventPaths.reinterpret(n * PTR.byteSize());
			MemorySegment f = eventFlags.reinterpret(n * 4L);
			String[] paths = new String[n];
			int[] flags = new int[n];
			for (int x = 0; x < n; x++) {
				// Each path pointer is made unbounded so getString can read up to the NUL
				// terminator; the strings are copied so loop never touches native memory.
				paths[x] = p.getAtIndex(PTR, x).reinterpret(Long.MAX_VALUE).getString(0);
				flags[x] = f.getAtIndex(ValueLayout.JAVA_INT, x);
			}
			pending.add(new Batch(paths, flags));
		} catch (Throwable t) {
			lastError = t;
		}
	}

	/**
	 * Because dispatch_sync_f runs it on the serial queue, it can only start after any callback
	 * already in progress has returned.
	 */
	private static void barrier(MemorySegment context) {
		// no-op for dispatch_sync_f
	}

	private void loop() {
		while (active) {
			try {
				// The timed poll lets the thread notice a cleared active flag even when no events
				// arrive.
				Batch b = pending.poll(500, TimeUnit.MILLISECONDS);
				if (b == null) {
					continue;
				}
				List<Batch> batches = new ArrayList<Batch>();
				batches.add(b);
				// Coalesces every queued batch into one pass; the LinkedHashSets drop duplicate
				// paths and keep first-seen order.
				pending.drainTo(batches);
				Set<String> hints = new LinkedHashSet<String>();
				Set<String> deep = new LinkedHashSet<String>();
				boolean all = false;
				String rootText = root.toString();
				for (Batch x : batches) {
					for (int i = 0; i < x.paths.length; i++) {
						String path = x.paths[i];
						// With root /opt/w, /System/Volumes/Data/opt/w/f.txt becomes /opt/w/f.txt;
						// when root is itself under the Data volume, paths are kept.
						if (path.startsWith(DATA_VOLUME + "/")
								&& !rootText.startsWith(DATA_VOLUME + "/")) {
							path = path.substring(DATA_VOLUME.length());
						}
						// Trims a trailing slash but keeps "/" itself, so /opt/w/ becomes /opt/w.
						if (path.length() > 1 && path.endsWith("/")) {
							path = path.substring(0, path.length() - 1);
						}
						int fl = x.flags[i];
						// One such flag anywhere in the drained batches turns the whole pass into
						// a single rescan, and the collected hints are discarded.
						if ((fl & (KERNEL_DROPPED | USER_DROPPED | ROOT_CHANGED)) != 0) {
							all = true;
						} else if ((fl & MUST_SCAN_SUBDIRS) != 0) {
							deep.add(path);
						} else {
							hints.add(path);
						}
					}
				}
				// Re-checked so a stop that happens during classification does not trigger a
				// rescan.
				if (!active) {
					return;
				}
				if (all) {
					rescan();
				} else {
					if (!deep.isEmpty()) {
						changedAt(deep, true);
					}
					if (!hints.isEmpty()) {
						changedAt(hints, false);
					}
				}
			} catch (InterruptedException e) {
				return;
			} catch (Throwable t) {
				// Other failures are recorded and the loop continues with the next batch.
				lastError = t;
			}
		}
	}

	@Override
	protected void stopWatching() {
		active = false;
		// Cleanup runs before the interrupt; clearing pending last drops batches queued by a final
		// callback.
		cleanup();
		if (thread != null) {
			thread.interrupt();
		}
		thread = null;
		pending.clear();
	}

	private void cleanup() {
		try {
			// Stop, invalidate and release run in that order, so the stream is unscheduled from
			// the queue before its reference is dropped.
			if (!stream.equals(MemorySegment.NULL)) {
				streamStop.invokeExact(stream);
				streamInvalidate.invokeExact(stream);
				streamRelease.invokeExact(stream);
			}
			if (!queue.equals(MemorySegment.NULL)) {
				// Barrier: no callback can run on the queue after this returns.
				dispatchSyncF.invokeExact(queue, MemorySegment.NULL, barrier);
				dispatchRelease.invokeExact(queue);
			}
		} catch (Throwable t) {
			lastError = t;
		}
		// Reset even after a failure, so a repeated cleanup skips the native calls.
		stream = MemorySegment.NULL;
		queue = MemorySegment.NULL;
		if (arena != null) {
			// Closing frees the upcall stubs; this is safe only after the barrier has run, since
			// no callback can then enter a freed stub.
			arena.close();
		}
		arena = null;
	}
}
