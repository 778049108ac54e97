/*
 * Appends text lines to one log file per UTC day in a folder, holding an exclusive lock on a
 * "lock" file there from open() until close(). append() opens the file lazily and switches to a
 * new day file on the first write after UTC midnight. days() and lines() let the store read the
 * files back in date order, and delete() removes one day file but skips the file currently being
 * written. Writes and deletes are synchronized on the instance.
 */
package com.branevik.as2core.store;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The message store's append-only log: one file a UTC day (yyyy-MM-dd.log), one line a record
 * snapshot or removal. The folder is locked while open, so one process (or store) writes it at a time.
 */
public final class Journal implements Closeable {

	/** @param syncEachWrite every line is forced to the disk before the write returns */
	public record Options(boolean syncEachWrite) {
		public static Options defaults() {
			return new Options(true);
		}
	}

	private final Path dir;
	private final Options options;
	private final FileChannel lockChannel;
	/**
	 * This lock is held for the life of the object; once close() releases it, isValid() turns
	 * false.
	 */
	private final FileLock lock;
	/**
	 * This is the open day file, or null before the first append or after close.
	 */
	private FileChannel current;
	private LocalDate currentDay;

	private Journal(Path dir, Options options, FileChannel lockChannel, FileLock lock) {
		this.dir = dir;
		this.options = options;
		this.lockChannel = lockChannel;
		this.lock = lock;
	}

	static Journal open(Path dir, Options options) throws IOException {
		Files.createDirectories(dir);
		Spool.restrictToOwner(dir);
		// The lock file is opened for writing because an exclusive lock needs a writable channel.
		FileChannel ch = FileChannel.open(dir.resolve("lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
		FileLock l;
		try {
			// tryLock returns null when another process holds the lock. A second lock from this
			// same JVM throws OverlappingFileLockException instead, and that case is treated the
			// same way.
			l = ch.tryLock();
		} catch (OverlappingFileLockException e) {
			l = null;
		}
		if (l == null) {
			// The channel is closed before failing so the handle does not leak.
			ch.close();
			throw new IOException("journal locked by another process or store: " + dir);
		}
		return new Journal(dir, options, ch, l);
	}

	public Path directory() {
		return dir;
	}

	/** Forces what was written today to the disk. */
	public synchronized void sync() throws IOException {
		// This fails after close() instead of forcing a channel that is gone.
		if (!lock.isValid()) throw new IOException("the journal is closed");
		if (current != null) current.force(false);
	}

	synchronized void append(String line) throws IOException {
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		// The day file is reopened on the first write and whenever the UTC date changes. A write
		// at 23:59 UTC goes to day D's file; the next write at 00:01 closes D's file and opens
		// D+1's.
		if (current == null || !today.equals(currentDay)) {
			if (current != null) current.close();
			current = FileChannel.open(file(today), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
			currentDay = today;
		}
		ByteBuffer b = ByteBuffer.wrap((line + "\n").getBytes(StandardCharsets.UTF_8));
		while (b.hasRemaining()) current.write(b);
		// force(false) flushes file content but not metadata.
		if (options.syncEachWrite()) current.force(false);
	}

	/** The day files, oldest first. */
	List<LocalDate> days() throws IOException {
		List<LocalDate> out = new ArrayList<>();
		try (Stream<Path> s = Files.list(dir)) {
			for (Path p : s.toList()) {
				String n = p.getFileName().toString();
				if (!n.endsWith(".log")) continue;
				try {
					// Four characters are cut off for ".log", and the rest is parsed as an ISO
					// date; "2x.log" or "notes.log" are skipped.
					out.add(LocalDate.parse(n.substring(0, n.length() - 4)));
				} catch (RuntimeException notADay) {
					// another file in the folder
				}
			}
		}
		// A null comparator uses LocalDate's natural order, which is chronological, so the oldest
		// day comes first.
		out.sort(null);
		return out;
	}

	List<String> lines(LocalDate day) throws IOException {
		return Files.readAllLines(file(day), StandardCharsets.UTF_8);
	}

	synchronized void delete(LocalDate day) throws IOException {
		// The day file currently open for appends is never deleted.
		if (day.equals(currentDay)) return;
		Files.deleteIfExists(file(day));
	}

	LocalDate today() {
		return LocalDate.now(ZoneOffset.UTC);
	}

	private Path file(LocalDate day) {
		return dir.resolve(day + ".log");
	}

	@Override
	public synchronized void close() throws IOException {
		try {
			if (current != null) current.close();
		} finally {
			// The finally block releases the lock and its channel even when closing the day file
			// throws.
			current = null;
			lock.release();
			lockChannel.close();
		}
	}
}
