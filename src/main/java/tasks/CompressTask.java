/*
 * Compresses each item that matches a source filter into a single-file archive or compressed
 * stream at a templated destination path, then passes items on as output. run first walks all
 * items, collecting matches and forwarding non-matches, then compresses the collected matches;
 * each pass reports indices under its own phase number, 1 then 2, to finishedBefore and endItem.
 * compress logs in a destination client, wraps its upload stream in a TAR, 7Z or compressor
 * writer, streams the source download into it and finishes the writer before both clients log out.
 * lastItem tracks the item in progress so a failure can be recorded in newItems.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.File_U;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;
import com.branevik.utils.compress.archivers.sevenz.SevenZArchiveEntry;
import com.branevik.utils.compress.archivers.sevenz.SevenZOutputFile;
import com.branevik.utils.compress.archivers.tar.TarArchiveEntry;
import com.branevik.utils.compress.archivers.tar.TarArchiveOutputStream;
import com.branevik.utils.compress.compressors.CompressorStreamFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class CompressTask extends Task {
	public CompressTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	public Task go() {
		run();
		return null;
	}

	public boolean resumable() {
		// Resuming is allowed only when process_first is unset or exactly "false"; with
		// process_first on, run never starts the progress tracker.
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
				// The decoded filter must match the decoded url, and with process_first enabled
				// only the first match is taken, since processed is 0 only before it; later
				// matches fall to the else branch and pass through uncompressed.
				if (Common.do_search(Common.url_decode(filter_string), Common.url_decode(url), false, 0) && (processed == 0 || prefs.getProperty("process_first", "false").equals("false"))) {
					Start.checkStatus(tracker, this);
					foundFiles.addElement(item);
					processed = processed + 1;
				} else {
					// Non-matching items are forwarded unchanged, unless phase 1 already finished
					// index x.
					if (!finishedBefore(1, x)) {
						beginItem();
						addOut(item);
					}
				}
				if (!finishedBefore(1, x))
					endItem(1, x);
			}

			// Phase 2 indices are positions in foundFiles, not in items, so items element 5 may be
			// phase 2 index 0.
			for (int x = 0; x < foundFiles.size(); x++) {
				if (!finishedBefore(2, x)) {
					beginItem();
					try {
						Properties compressitem = (Properties) foundFiles.elementAt(x);
						lastItem = compressitem;

						// File is found, compress it!
						Start.checkStatus(tracker, this);

						String filePath = replace_vars_path(prefs.getProperty("filePath"), compressitem, info);
						compress(compressitem, filePath, prefs.getProperty("compression_type"));
						// With the source deleted, the item is rewritten to describe the new
						// archive, so later steps see the destination name, path and url instead
						// of the removed file.
						if (prefs.getProperty("delete_original", "false").equals("true")) {
							compressitem.put("name", Common.last(filePath));
							compressitem.put("the_file_name", Common.last(filePath));
							compressitem.put("the_file_path", filePath);
							compressitem.put("url", new VRL(filePath).toString());
						}
						addStat(compressitem, true);
						Start.checkStatus(tracker, this);
						
						addOut(compressitem);
						log(true, "true", compressitem);
						
					} finally {
						// endItem runs even when compress throws; the exception then leaves both
						// loops and lands in the outer catch, so the remaining items are not
						// processed.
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

	/**
	 * Returns true on success and throws on every failure. A null or blank mode is derived from
	 * the output path, e.g. "/out/a.tbz" gives BZ2.
	 */
	public boolean compress(Properties item, String outputPath, String mode) throws Exception {
		VRL vrl = new VRL(outputPath);
		if (mode == null || mode.trim().equals("")) {
			mode = getCompressionType(outputPath);
			msg("No compression type set, using " + mode + " for " + vrl.safe());
		}
		if (mode.equals("Z"))
			throw new Exception("Compressing to .Z (Unix compress) is not supported, choose GZ, BZ2, XZ, LZMA, TAR or 7Z.");
		// The destination client logs in before any writer is built, and the outer finally logs it
		// out; the 7Z error below logs out by itself because it is thrown before that try.
		GenericClient cOut = Common.getClientReplication(vrl.toString(), "QualaLor7", this.clientLogOut, prefs.getProperty("name", ""));
		setClientConfig(prefs, cOut, vrl);
		// For this client type the login receives the parent folder of the target path; other
		// clients receive the task name.
		if (cOut instanceof S3CrushClient)
			cOut.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
		else
			cOut.login(vrl.getUsername(), vrl.getPassword(), "CompressTask");
		Start.checkStatus(tracker, this);
		OutputStream compress_out = null;
		SevenZOutputFile sevenZOutput = null;
		if (mode.equals("TAR")) {
			// POSIX long-name and big-number modes let the single entry carry names and sizes
			// beyond the classic tar header limits; the size comes from the item's size property,
			// defaulting to 0.
			TarArchiveOutputStream tout = new TarArchiveOutputStream(cOut.upload(vrl.getPath(), 0, true, true));
			tout.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
			tout.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
			compress_out = tout;
			TarArchiveEntry entry = new TarArchiveEntry(item.getProperty("name"));
			// The current time is truncated to whole seconds, e.g. 12345 ms becomes 12000 ms.
			entry.setModTime(new Date(System.currentTimeMillis() / 1000 * 1000));
			entry.setSize(Long.parseLong(item.getProperty("size", "0")));
			tout.putArchiveEntry(entry);
		} else if (mode.equals("7Z")) {
			if (vrl.getProtocol().equalsIgnoreCase("FILE") == false) {
				cOut.logout();
				throw new Exception("7Z only supported on local filesystem...FILE:// locations.");
			} else {
				// 7Z writes directly to a local file through File_U rather than through
				// cOut.upload, which is why non-FILE protocols are rejected.
				sevenZOutput = new SevenZOutputFile(new File_U(vrl.getPath()));
				SevenZArchiveEntry sevenZentry = new SevenZArchiveEntry();
				sevenZentry.setName(item.getProperty("name"));
				sevenZentry.setSize(Long.parseLong(item.getProperty("size", "0")));
				sevenZentry.setLastModifiedDate(new Date(Long.parseLong(item.getProperty("modified", "0"))));
				sevenZOutput.putArchiveEntry(sevenZentry);
			}
		} else {
			// Short names map to the factory's format names; any other value, such as a name
			// already in factory form, goes to the factory unchanged.
			if (mode.equals("BZ2"))
				mode = CompressorStreamFactory.BZIP2;
			else if (mode.equals("GZ"))
				mode = CompressorStreamFactory.GZIP;
			else if (mode.equals("LZMA"))
				mode = CompressorStreamFactory.LZMA;
			else if (mode.equals("PACK200"))
				mode = CompressorStreamFactory.PACK200;
			else if (mode.equals("XZ"))
				mode = CompressorStreamFactory.XZ;
			compress_out = new com.branevik.utils.compress.compressors.CompressorStreamFactory().createCompressorOutputStream(mode, cOut.upload(vrl.getPath(), 0, true, true));
		}
		// Set once finish has run on the normal path, so the finally below does not finish the
		// writer twice; if the copy fails first, finish runs there and its own error is only
		// reported, letting the original exception propagate.
		boolean close_attempted = false;
		try {
			Start.checkStatus(tracker, this);
			lastItem = item;
			VRL vrl2 = new VRL(item.getProperty("url"));
			try {
				Start.checkStatus(tracker, this);
				msg("Compressing file entry:" + vrl.safe());
				GenericClient c = Common.getClientReplication(vrl2.toString(), "QualaLor7", this.clientLogIn, prefs.getProperty("name", ""));
				try {
					Properties tempPrefs = GenericClient.copyConnectionItems(item);
					setClientConfig(prefs, c, vrl2);
					c.setupConfig(tempPrefs, item);
					if (c instanceof S3CrushClient)
						c.login(vrl2.getUsername(), vrl2.getPassword(), Common.all_but_last(vrl2.getPath()));
					else
						c.login(vrl2.getUsername(), vrl2.getPassword(), "CompressTask");

					InputStream in = c.download(vrl2.getPath(), 0, -1, true);
					try {
						// read returns -1 at end of input, which ends the loop, and a read of 0
						// writes nothing; only one of compress_out and sevenZOutput is non-null,
						// chosen by mode.
						byte[] b = new byte[65535];
						int bytesRead = 0;
						while (bytesRead >= 0) {
							Start.checkStatus(tracker, this);
							bytesRead = in.read(b);
							if (bytesRead > 0) {
								if (compress_out != null) {
									compress_out.write(b, 0, bytesRead);
								} else {
									if (sevenZOutput != null)
										sevenZOutput.write(b, 0, bytesRead);
								}
							}
						}
					} finally {
						in.close();
					}
					close_attempted = true;
					finish(compress_out, sevenZOutput);
					// The original is deleted only after finish completed without throwing, so a
					// failed close keeps the source.
					if (prefs.getProperty("delete_original", "false").equals("true"))
						c.delete(vrl2.getPath());
				} finally {
					c.logout();
				}
			} finally {
				if (close_attempted == false) {
					try {
						finish(compress_out, sevenZOutput);
					} catch (Exception e) {
						msg(e);
					}
				}
			}
			Start.checkStatus(tracker, this);
			drainLog();
		} finally {
			cOut.logout();
		}
		drainLog();
		return true;
	}

	/**
	 * Each writer's open entry is closed before the writer itself, tar after a flush; with both
	 * arguments null nothing happens.
	 */
	static void finish(OutputStream compress_out, SevenZOutputFile sevenZOutput) throws IOException {
		if (compress_out != null) {
			compress_out.flush();
			if (compress_out instanceof TarArchiveOutputStream)
				((TarArchiveOutputStream) compress_out).closeArchiveEntry();
			compress_out.close();
		} else {
			if (sevenZOutput != null) {
				sevenZOutput.closeArchiveEntry();
				sevenZOutput.close();
			}
		}
	}

	/**
	 * Case-insensitive extension lookup whose order matters: a name ending in .7Z also ends in .Z,
	 * so 7Z is tested first. "backup.TXZ" gives XZ, and unknown extensions fall back to GZ; Z is
	 * returned only for compress to reject.
	 */
	static String getCompressionType(String outputPath) {
		outputPath = outputPath.toUpperCase();
		if (outputPath.endsWith(".7Z")) {
			return "7Z";
		} else if (outputPath.endsWith(".TAR")) {
			return "TAR";
		} else if (outputPath.endsWith(".BZ2") || outputPath.endsWith(".TBZ2") || outputPath.endsWith(".TBZ")) {
			return "BZ2";
		} else if (outputPath.endsWith(".XZ") || outputPath.endsWith(".TXZ")) {
			return "XZ";
		} else if (outputPath.endsWith(".LZMA")) {
			return "LZMA";
		} else if (outputPath.endsWith(".Z")) {
			return "Z";
		} else {
			return "GZ";
		}
	}
}
