package com.branevik.as2core.store;

import com.branevik.as2core.LimitExceededException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Books spool space before it is written, so concurrent receives cannot together fill the disk past
 * the floor of free space that must remain.
 */
public final class DiskLedger {

	/** Booked space; closing gives it back. */
	public final class Reservation implements AutoCloseable {
		private long bytes;
		private boolean closed;

		private Reservation(long bytes) {
			this.bytes = bytes;
		}

		/** Books `more` bytes on top, as a body of unknown length grows. */
		public void extend(long more) throws LimitExceededException {
			synchronized (DiskLedger.this) {
				book(more);
				bytes += more;
			}
		}

		@Override
		public void close() {
			synchronized (DiskLedger.this) {
				if (closed) return;
				closed = true;
				reserved -= bytes;
				count--;
			}
		}
	}

	private final Path dir;
	private final long floor;
	private final int maxReservations;
	private long reserved;
	private int count;

	/** `maxReservations` 0 books any number at once. */
	public DiskLedger(Path dir, long floor, int maxReservations) {
		this.dir = dir;
		this.floor = Math.max(0, floor);
		this.maxReservations = maxReservations;
	}

	public synchronized Reservation reserve(long bytes) throws LimitExceededException {
		if (maxReservations > 0 && count >= maxReservations) throw new LimitExceededException("spoolReservations", maxReservations);
		book(bytes);
		count++;
		return new Reservation(bytes);
	}

	private void book(long bytes) throws LimitExceededException {
		long usable;
		try {
			usable = Files.getFileStore(dir).getUsableSpace();
		} catch (IOException e) {
			usable = 0;
		}
		long reservable = usable - floor - reserved;
		if (bytes > reservable) throw new LimitExceededException("spoolReservableBytes", Math.max(0, reservable));
		reserved += bytes;
	}
}
