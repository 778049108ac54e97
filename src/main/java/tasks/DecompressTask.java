/*
 * Decompresses each item matching a source filter to a templated destination path, using the same
 * two-phase pass as the compress task: first filtering items and forwarding non-matches, then
 * processing the collected matches. decompress downloads the source, wraps it in a TAR reader or a
 * decompressor, detected from the stream when no mode is set, and copies the inflated bytes into
 * an upload on the destination client, failing once the output passes outputCap. Whole attempts
 * are repeated according to the retry preferences. GZIP, BZIP2 and XZ go through
 * MultiMemberInputStream so concatenated members read as one stream, and LZMA memory-limit
 * failures become IOExceptions carrying a hint.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;
import com.branevik.utils.compress.archivers.tar.TarArchiveInputStream;
import com.branevik.utils.compress.compressors.CompressorException;
import com.branevik.utils.compress.compressors.CompressorStreamFactory;
import com.branevik.utils.compress.compressors.lzma.LzmaMemory;
import com.branevik.utils.compress.compressors.xz.XZCompressorInputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

public class DecompressTask extends Task {

	public DecompressTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public Task go() {
		run();
		return null;
	}

	public boolean resumable() {
		return (prefs.getProperty("process_first", "false").equals("false"));
	}

	public void run() {
		try {
			Vector foundFiles = newList();
			if (resumable())
				startProgress();
			int processed = 0;
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;

				String url = item.getProperty("url");
				String filter_string = replace_vars_line(prefs.getProperty("sourceFilter"), item, info);
				// As in the compress task, with process_first on only the first match is
				// decompressed; later matches pass through.
				if (Common.do_search(Common.url_decode(filter_string), Common.url_decode(url), false, 0) && (processed == 0 || prefs.getProperty("process_first", "false").equals("false"))) {
					Start.checkStatus(tracker, this);
					foundFiles.addElement(item);
					processed = processed + 1;
				} else {
					if (!finishedBefore(1, x)) {
						beginItem();
						addOut(item);
					}
				}
				if (!finishedBefore(1, x))
					endItem(1, x);
			}

			// Indices here are positions in foundFiles, not in items.
			for (int x = 0; x < foundFiles.size(); x++) {
				if (!finishedBefore(2, x)) {
					beginItem();
					try {
						Properties decompressitem = (Properties) foundFiles.elementAt(x);
						lastItem = decompressitem;

						// File is found, decompress it!

						Start.checkStatus(tracker, this);

						String filePath = replace_vars_path(prefs.getProperty("filePath"), decompressitem, info);
						decompress(decompressitem, filePath, prefs.getProperty("compression_type"));
						// After the source is deleted, the item is pointed at the decompressed
						// file so later steps see its name, path and url.
						if (prefs.getProperty("delete_original", "false").equals("true")) {
							decompressitem.put("name", Common.last(filePath));
							decompressitem.put("the_file_name", Common.last(filePath));
							decompressitem.put("the_file_path", filePath);
							decompressitem.put("url", new VRL(filePath).toString());
						}
						Start.checkStatus(tracker, this);
						addOut(decompressitem);
						log(true, "true", decompressitem);
						addStat(decompressitem, true);
					} finally {
						endItem(2, x);
					}
				}
			}

		} catch (Exception e) {
			drainLog(true);
			error = e;
			msg(e);
			log(false, e.toString(), null);
			// inList keeps the failing item from being added to newItems twice.
			if (!inList(newItems, lastItem))
				newItems.addElement(lastItem);
		}
	}

	// Cap (in bytes) on how large a decompressed file may grow while inflating onto the destination.
	// Reads the server's unzip_max_mb and falls back to 10 GB. A setting of 0 or less turns the check off.
	long outputCap() {
		long mb = 10 * 1024; // default: 10 GB
		try {
			if (task_bridge != null) {
				// The setting is fetched by reflection through a method named SG on task_bridge. A
				// null, blank or "null" result, or one that echoes the key, keeps the default, and
				// any failure, including a missing method or a non-numeric value, is reported and
				// also keeps it.
				Object s = task_bridge.getClass().getDeclaredMethod("SG", new Class[] { String.class }).invoke(task_bridge, new Object[] { "unzip_max_mb" });
				if (s != null && !s.toString().trim().equals("") && !s.toString().equals("null") && !s.toString().equals("unzip_max_mb"))
					mb = Long.parseLong(s.toString().trim());
			}
		} catch (Exception e) {
			msg(e);
		}
		// E.g. 500 gives 500*1024*1024 = 524288000 bytes; a value of 0 or less returns -1, which
		// the copy loop treats as no cap.
		return mb <= 0 ? -1 : mb * 1024L * 1024L;
	}

	public boolean decompress(Properties item, String outputPath, String mode) throws Exception {
		// retry counts extra attempts, so retry=2 allows three; each pass rebuilds the source
		// client and streams from the start.
		int retries = Integer.parseInt(prefs.getProperty("retry", "0")) + 1;
		int retry_attempt = 0;
		while (retry_attempt < retries) {
			VRL vrl = new VRL(item.getProperty("url"));
			GenericClient cIn = Common.getClientReplication(vrl.toString(), "QualaLor7", this.clientLogOut, prefs.getProperty("name", ""));
			InputStream compress_in = null;
			Properties tempPrefs = GenericClient.copyConnectionItems(item);
			setClientConfig(tempPrefs, cIn, vrl);
			if (cIn instanceof S3CrushClient)
				cIn.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
			else
				cIn.login(vrl.getUsername(), vrl.getPassword(), "DecompressTask");
			Start.checkStatus(tracker, this);
			long max_bytes = -1;
			try {
			if (mode != null && mode.equals("TAR")) {
				compress_in = new TarArchiveInputStream(cIn.download(vrl.getPath(), 0, -1, true));
				// Only the first tar entry is extracted, and its header size becomes max_bytes so
				// copying stops at the end of that entry.
				max_bytes = ((TarArchiveInputStream) compress_in).getNextTarEntry().getSize();
			} else {
				if (mode != null && mode.equals("BZ2"))
					mode = CompressorStreamFactory.BZIP2;
				else if (mode != null && mode.equals("GZ"))
					mode = CompressorStreamFactory.GZIP;
				else if (mode != null && mode.equals("LZMA"))
					mode = CompressorStreamFactory.LZMA;
				else if (mode != null && mode.equals("PACK200"))
					mode = CompressorStreamFactory.PACK200;
				else if (mode != null && mode.equals("XZ"))
					mode = CompressorStreamFactory.XZ;
				else if (mode != null && mode.equals("Z"))
					mode = CompressorStreamFactory.Z;
				InputStream raw_in = cIn.download(vrl.getPath(), 0, -1, true);
				compress_in = raw_in;
				// Detection needs mark/reset, hence the buffering wrapper; the detected factory
				// name then feeds createDecompressor.
				if (mode == null || mode.equals("")) {
					raw_in = new BufferedInputStream(raw_in);
					mode = com.branevik.utils.compress.compressors.CompressorStreamFactory.detect(raw_in);
					msg("Detected compression type:" + mode);
				}
				compress_in = DecompressTask.createDecompressor(mode, raw_in, this);
			}
				Start.checkStatus(tracker, this);
				lastItem = item;
				VRL vrl2 = new VRL(outputPath);
				Start.checkStatus(tracker, this);

				msg("Compressing file entry:" + vrl.safe() + " to " + vrl2.safe());
				GenericClient cOut = Common.getClientReplication(vrl2.toString(), "QualaLor7", this.clientLogIn, prefs.getProperty("name", ""));
				try {
					setClientConfig(prefs, cOut, vrl2);
					cOut.setupConfig(prefs, item);
					if (cOut instanceof S3CrushClient)
						cOut.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
					else
						cOut.login(vrl2.getUsername(), vrl2.getPassword(), "DecompressTask");
					// An existing destination file is deleted before a fresh upload replaces it.
					if (cOut.stat(vrl2.getPath()) != null)
						cOut.delete(vrl2.getPath());
					OutputStream out = cOut.upload(vrl2.getPath(), 0, true, true);
					byte[] b = new byte[65535];
					int bytesRead = 0;
					long total_bytes_read = 0;
					long cap = outputCap();
					// With max_bytes set, the buffer shrinks for the final read so nothing past
					// the entry is consumed, e.g. 100000 reads up to 65535, then up to 34465, and
					// the loop ends when nothing remains; otherwise it runs until read returns -1.
					while (bytesRead >= 0 && (max_bytes <= 0 || (max_bytes - total_bytes_read) > 0)) {
						if (max_bytes > 0 && b.length > (max_bytes - total_bytes_read))
							b = new byte[(int) (max_bytes - total_bytes_read)];
						Start.checkStatus(tracker, this);
						bytesRead = compress_in.read(b);
						if (bytesRead > 0) {
							total_bytes_read += bytesRead;
							// Past the cap the partial output is closed and a delete is attempted,
							// whose failure is only reported; the IOException then passes through
							// the retry handling like any other error.
							if (cap > 0 && total_bytes_read > cap) {
								out.close();
								try {
									cOut.delete(vrl2.getPath());
								} catch (Exception dex) {
									msg(dex);
								}
								throw new IOException("Decompress stopped: " + vrl.safe() + " expands to more than " + (cap / 1024 / 1024) + " MB (the server's unzip_max_mb).");
							}
							out.write(b, 0, bytesRead);
						}
					}
					compress_in.close();
					out.close();
					// The source is deleted only after both streams closed without throwing.
					if (prefs.getProperty("delete_original", "false").equals("true"))
						cIn.delete(vrl.getPath());
				} catch (Exception e) {
					msg(e);
					if (cOut != null)
						cOut.logout();
					compress_in.close();
					if (cIn != null)
						cIn.logout();
					throw e;
				}
				compress_in.close();
				if (cIn != null)
					cIn.logout();
				if (cOut != null)
					cOut.logout();
				Start.checkStatus(tracker, this);
				drainLog();
				return true;
			} catch (Exception e) {
				if (compress_in != null)
					compress_in.close();
				if (cIn != null)
					cIn.logout();
				retry_attempt++;
				drainLog();
				// After the last allowed attempt the exception goes to run; otherwise the message
				// names the next attempt, e.g. "Retrying (2)" after the first failure.
				if (retry_attempt >= retries)
					throw e;

				msg("Retrying (" + (retry_attempt + 1) + "):" + e);
				// retry_delay is in seconds; with power_of_two_delay it is passed to
				// set_power_of_two_delay with a zero-based attempt index.
				long delay = Integer.parseInt(prefs.getProperty("retry_delay", "0")) * 1000;
				if (prefs.getProperty("power_of_two_delay", "false").equals("true"))
					delay = set_power_of_two_delay(delay, retry_attempt - 1);
				Thread.sleep(delay);
			}
		}
		return true;
	}

	public static InputStream createDecompressor(String mode, InputStream in, Task task) throws Exception {
		// Mode is compared case-insensitively; only GZIP, BZIP2 and XZ get the member-chaining
		// wrapper, and every other mode, including LZMA and Z, gets a single decompressor.
		if (mode.equalsIgnoreCase(CompressorStreamFactory.GZIP) || mode.equalsIgnoreCase(CompressorStreamFactory.BZIP2) || mode.equalsIgnoreCase(CompressorStreamFactory.XZ))
			return new MultiMemberInputStream(mode, in, task);
		return createSingleDecompressor(mode, in);
	}

	static InputStream createSingleDecompressor(String mode, InputStream in) throws Exception {
		try {
			// The factory receives the memory limit in KB; a limit breach wrapped in a
			// CompressorException is unwrapped into the IOException with the hint.
			return new CompressorStreamFactory(false, getMemoryLimitKb()).createCompressorInputStream(mode, in);
		} catch (CompressorException e) {
			if (e.getCause() instanceof LzmaMemory.MemoryLimitException)
				throw memoryLimitError((LzmaMemory.MemoryLimitException) e.getCause());
			throw e;
		}
	}

	public static int getMemoryLimitKb() {
		// A positive system property wins; otherwise a quarter of the maximum heap is clamped to
		// 96..256 MB, e.g. a 1024 MB heap gives 256 and a 256 MB heap gives 96. The MB value
		// becomes KB, capped at Integer.MAX_VALUE.
		long limit_mb = Long.parseLong(System.getProperty("crushmft.decompress.memory_limit_mb", "0"));
		if (limit_mb <= 0)
			limit_mb = Math.min(256L, Math.max(96L, Runtime.getRuntime().maxMemory() / 4 / 1024 / 1024));
		return (int) Math.min(Integer.MAX_VALUE, limit_mb * 1024L);
	}

	static IOException memoryLimitError(LzmaMemory.MemoryLimitException e) {
		return new IOException(e.getMessage() + " Set -Dcrushmft.decompress.memory_limit_mb to raise the limit if the file is genuine.", e);
	}

	/**
	 * Presents concatenated compressed members as one continuous stream: when the current member's
	 * decompressor reports end of input, nextMember looks for another member in the buffered raw
	 * stream and opens a fresh decompressor on it. raw is the one buffered source that every
	 * member decompressor reads from.
	 */
	public static class MultiMemberInputStream extends InputStream {
		String mode = null;
		BufferedInputStream raw = null;
		InputStream current = null;
		Task task = null;

		public MultiMemberInputStream(String mode, InputStream in, Task task) throws Exception {
			this.mode = mode;
			this.task = task;
			raw = new BufferedInputStream(in);
			current = DecompressTask.createSingleDecompressor(mode, raw);
		}

		/**
		 * Repeats while zero bytes come back, then widens the signed byte to 0..255, e.g. byte -1
		 * becomes 255.
		 */
		public int read() throws IOException {
			byte[] b = new byte[1];
			int len = 0;
			while (len == 0)
				len = read(b, 0, 1);
			if (len < 0)
				return -1;
			return b[0] & 0xFF;
		}

		/**
		 * A count of 0 is returned as is; only -1 moves to the next member, and once none follows,
		 * current becomes null so later calls return -1 at once. Memory-limit errors raised
		 * mid-stream get the same hint as at creation.
		 */
		public int read(byte[] b, int off, int len) throws IOException {
			while (current != null) {
				int count = 0;
				try {
					count = current.read(b, off, len);
				} catch (LzmaMemory.MemoryLimitException e) {
					throw memoryLimitError(e);
				}
				if (count >= 0)
					return count;
				if (!nextMember())
					current = null;
			}
			return -1;
		}

		boolean nextMember() throws IOException {
			// xz streams may be followed by zero padding before the next stream
			if (mode.equalsIgnoreCase(CompressorStreamFactory.XZ)) {
				// Zero bytes are skipped by re-marking before each read; reset then steps back
				// over the first non-zero byte so it stays for the signature check.
				raw.mark(1);
				while (raw.read() == 0)
					raw.mark(1);
				raw.reset();
			}

			// Peeks up to 12 bytes, looping because one read may return fewer, then resets so the
			// new decompressor sees the header; len 0 means a clean end of input.
			byte[] sig = new byte[12];
			raw.mark(sig.length);
			int len = 0;
			while (len < sig.length) {
				int count = raw.read(sig, len, sig.length - len);
				if (count < 0)
					break;
				len = len + count;
			}
			raw.reset();

			if (len == 0)
				return false;

			boolean next = false;
			// The peeked bytes must match the header signature of the mode's format; anything else
			// counts as trailing data that is reported and ignored rather than failing the stream.
			if (mode.equalsIgnoreCase(CompressorStreamFactory.GZIP))
				next = len >= 3 && (sig[0] & 0xFF) == 31 && (sig[1] & 0xFF) == 139 && sig[2] == 8;
			else if (mode.equalsIgnoreCase(CompressorStreamFactory.BZIP2))
				next = len >= 4 && sig[0] == 'B' && sig[1] == 'Z' && sig[2] == 'h' && sig[3] >= '1' && sig[3] <= '9';
			else if (mode.equalsIgnoreCase(CompressorStreamFactory.XZ))
				next = XZCompressorInputStream.matches(sig, len);

			if (!next) {
				if (task != null)
					task.msg("Ignoring trailing data after the last complete " + mode + " member.");
				return false;
			}

			try {
				current = DecompressTask.createSingleDecompressor(mode, raw);
			} catch (Exception e) {
				// Failing to open a member whose signature matched is reported as a corrupt
				// member, quoting the cause when there is one.
				Throwable cause = e.getCause() != null ? e.getCause() : e;
				throw new IOException("Next " + mode + " member is corrupt or incomplete: " + cause, e);
			}
			return true;
		}

		/**
		 * Closes the active member decompressor, if any, then the buffered source.
		 */
		public void close() throws IOException {
			if (current != null)
				current.close();
			raw.close();
		}
	}
}
