package com.branevik.utils.activity.file;

import com.branevik.utils.activity.ActivityEvent;
import com.branevik.utils.activity.ActivityLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** the crash safe journal. each log day is up to many files named dayKey-N.caj; the current file is
 * closed before the next one is created, so one file never spans two days.
 * append rolls to a new file on a new day or when the current file reaches the size cap.
 *
 * each file starts with an 8 byte header (magic plus 4 more bytes), followed by frames of encoded events. */
public final class Journal {
	/**
	 * The header is these 4 magic bytes plus the 4 bytes written in roll; only the magic is
	 * checked on read.
	 */
	public static final byte[] MAGIC = { 'C', 'A', 'J', '1' };
	public static final int HEADER = 8;
	/** size at which append rolls over to a new file. */
	static final long MAX_FILE = 256L * 1024 * 1024;

	final File dir;
	final ActivityLog log;

	public interface Visitor {
		void event(ActivityEvent e) throws IOException ;
	}

	/** one journal file. day is the calendar day it started (its yyyyMMdd prefix), n is its order within
	 * that day (1,2,...), maxId is the highest event id it holds, which is what pruning compares. */
	static final class Part {
		final File file;
		final String day;
		final int n;
		long maxId;

		Part(File file, String day, int n) {
			this.file = file;
			this.day = day;
			this.n = n;
		}
	}

	final List<Part> parts = new ArrayList<>();
	Part current = null;
	RandomAccessFile raf = null;
	FileChannel channel = null;
	long size = 0;
	/** buffers are reused for every append */
	final Buf frames = new Buf(65536);
	final Buf payload = new Buf(1024);

	public Journal(File dir, ActivityLog log) {
		this.dir = dir;
		this.log = log;
	}

	/** yyyyMMdd-N, listed in time order: day first, file number second. */
	static List<Part> list(File dir) {
		List<Part> out = new ArrayList<>();
		File[] fs = dir.listFiles();
		if (fs == null) {
			return out;
		}
		for (File f : fs) {
			String n = f.getName();
			// The name must be an 8 character day, '-', a number and ".caj"; 14 is the shortest
			// such name. Anything else in the directory is ignored.
			if (!n.endsWith(".caj") || n.length() < 14 || n.charAt(8) != '-') {
				continue;
			}
			String day = n.substring(0, 8);
			if (!DayKey.isDay(day)) {
				continue;
			}
			try {
				// A file whose number does not parse is skipped.
				out.add(new Part(f, day, Integer.parseInt(n.substring(9, n.length() - 4))));
			} catch (NumberFormatException e) {
			}
		}
		Collections.sort(out, (a, b) -> {
			// Day strings sort by text; within a day, numbers are compared as ints so -10 follows
			// -9.
			return a.day.equals(b.day) ? Integer.compare(a.n, b.n) : a.day.compareTo(b.day);
		});
		return out;
	}

	/** replays every event newer than watermark into v (folds the journal tail back in after a crash), and
	 * cuts a damaged tail off each file when writable. returns the highest id seen anywhere, so the store
	 * can restart its own id counter above everything on disk, even fully flushed files. */
	public long recover(long watermark, Visitor v, boolean writable) throws IOException {
		dir.mkdirs();
		parts.clear();
		parts.addAll(list(dir));
		long max = 0;
		for (Part p : parts) {
			// read returns the offset where the good data ends, 0 for an empty file and -1 for a
			// bad header.
			long good = read(p, watermark, v);
			// Counts every file, including ones wholly at or below the watermark.
			max = Math.max(max, p.maxId);
			// A file with a bad header (-1) is never cut. An empty file gives 0 and length 0, so
			// it is not cut.
			if (writable && good >= 0 && good < p.file.length()) {
				try (RandomAccessFile r = new RandomAccessFile(p.file, "rw")) {
					r.setLength(good);
				}
				if (log != null) {
					log.log(0, "ACTIVITY: cut a damaged journal tail in " + p.file + " at " + good);
				}
			}
		}
		return max;
	}

	static long read(Part p, long watermark, Visitor v) throws IOException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(p.file), 65536)) {
			byte[] h = new byte[HEADER];
			int got = in.readNBytes(h, 0, HEADER);
			if (got < HEADER || h[0] != MAGIC[0] || h[1] != MAGIC[1] || h[2] != MAGIC[2] || h[3] != MAGIC[3]) {
				// A file of zero bytes counts as empty and good. A short or wrong header gives -1,
				// which leaves the file untouched.
				return got == 0 ? 0 : -1;
			}
			Codec.FrameReader r = new Codec.FrameReader(in, HEADER);
			int len;
			while ((len = r.next()) > 0) {
				ActivityEvent e;
				try {
					e = Codec.decode(r.buffer(), 0, len);
				} catch (IOException ex) {
					/** one damaged frame is skipped, never abandons the rest of the file */
					continue;
				}
				if (e == null) {
					continue;
				}
				// maxId counts every decoded event, replayed or not, so pruning sees all ids in
				// the file.
				p.maxId = Math.max(p.maxId, e.id);
				// A null visitor only scans, to fill maxId.
				if (e.id > watermark && v != null) {
					v.event(e);
				}
			}
			return r.good();
		}
	}

	/** reads the journal files of another directory, without ever cutting or writing anything */
	public static void readOther(File dir, long watermark, Visitor v) throws IOException {
		for (Part p : list(dir)) {
			try {
				read(p, watermark, v);
			} catch (IOException e) {
				/** best effort, a bad file is skipped */
			}
		}
	}

	/** appends a whole batch in one write through the channel.
	 * rolls to a new file for a new day or when the current file is full. */
	public synchronized void append(List<ActivityEvent> events, long now) throws IOException {
		// An empty batch never rolls or creates a file.
		if (events.isEmpty()) {
			return;
		}
		String day = DayKey.of(now);
		// The roll happens before writing, so a batch is never split across files. A file can pass
		// MAX_FILE by up to one batch. The day comes from now, not from the events.
		if (current == null || !current.day.equals(day) || size >= MAX_FILE) {
			roll(day);
		}
		frames.reset();
		// Starting from the current maxId means it never goes down.
		long max = current.maxId;
		for (ActivityEvent e : events) {
			payload.reset();
			Codec.encode(e, payload);
			Codec.frame(payload, frames);
			max = Math.max(max, e.id);
		}
		ByteBuffer bb = ByteBuffer.wrap(frames.b, 0, frames.len);
		// A channel write may be partial, so loop until the buffer is drained.
		while (bb.hasRemaining()) {
			channel.write(bb);
		}
		// size and maxId change only after the whole batch is written.
		size += frames.len;
		current.maxId = max;
	}

	void roll(String day) throws IOException {
		close();
		int n = 1;
		// The number is one past the highest for that day, so an existing file is never reused:
		// with -1 and -2 present, the next is -3.
		for (Part p : parts) {
			if (p.day.equals(day)) {
				n = Math.max(n, p.n + 1);
			}
		}
		dir.mkdirs();
		Part p = new Part(new File(dir, day + "-" + n + ".caj"), day, n);
		raf = new RandomAccessFile(p.file, "rw");
		// Truncates in case a file of that name already exists.
		raf.setLength(0);
		raf.write(MAGIC);
		/** rest of the 8 byte header */
		raf.write(new byte[] { 0, 1, 0, 0 });
		channel = raf.getChannel();
		channel.position(HEADER);
		size = HEADER;
		parts.add(p);
		current = p;
	}

	/** fsyncs the file currently being written, if any */
	public synchronized void force() throws IOException {
		if (channel != null) {
			channel.force(false);
		}
	}

	public synchronized void close() throws IOException {
		if (channel != null) {
			try {
				// finally resets the fields even if force throws, so the next roll starts clean.
				channel.force(false);
			} finally {
				raf.close();
				raf = null;
				channel = null;
				current = null;
			}
		}
	}

	/** deletes journal files whose every event is at or below the durable watermark. a file is deleted
	 * whole or not at all, so there is no rewrite cost. never deletes the file currently being written */
	public synchronized int deleteCovered(long watermark) {
		int removed = 0;
		// Walks backwards so remove(x) does not shift entries not yet visited.
		for (int x = parts.size() - 1; x >= 0; x--) {
			Part p = parts.get(x);
			// A part whose maxId stayed 0 (empty or unreadable) is covered by any watermark of 0
			// or more.
			if (p != current && p.maxId <= watermark) {
				// A file that is already gone counts as removed.
				if (p.file.delete() || !p.file.exists()) {
					parts.remove(x);
					removed++;
				}
			}
		}
		return removed;
	}

	/** directory this journal lives in */
	public File dir() {
		return dir;
	}

	/** total bytes across all journal files */
	public synchronized long bytes() {
		long n = 0;
		for (Part p : parts) {
			n += p.file.length();
		}
		return n;
	}

	/** number of journal files currently known */
	public synchronized int files() {
		return parts.size();
	}

	/** emergency only: deletes the oldest journal files until under the byte cap. returns the highest id
	 * dropped (0 when nothing was dropped) so the caller can account for that range.
	 * never deletes the file currently being written. this is the one path allowed to lose data */
	public synchronized long dropOldest(long maxBytes) {
		long dropped = 0;
		// Only the head of the sorted list is dropped, oldest first. bytes() is measured again
		// each pass.
		while (bytes() > maxBytes && parts.size() > 1 && parts.get(0) != current) {
			Part p = parts.remove(0);
			dropped = Math.max(dropped, p.maxId);
			p.file.delete();
		}
		return dropped;
	}
}
