/*
 * Deletes each input item's resolved target URL in two passes: first the items typed FILE, then
 * every other item, waiting for all workers of one pass to finish before the next starts. Each
 * item goes through doDelete, which runs inline or on a worker thread. The workers share a status
 * Properties (processed count and overall success flag), a per-URL pool of connected clients
 * guarded by one lock, and the item_threads Vector that run polls to throttle and join them. Any
 * failed delete makes run throw after both passes, and the error is recorded on the task.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;
import com.branevik.client.Worker;

import java.util.Properties;
import java.util.Vector;

public class DeleteTask extends Task {
public DeleteTask(Properties prefs, Vector items, Properties info, Vector threads) {
	super(prefs, items, info, threads);
}
/**
 * Resume tracking is only used when process_first is off, because process_first stops after one
 * matching item and has no per-item progress to resume.
 */
public boolean resumable(){
	return this.prefs.getProperty("process_first", "false").equals("false");
}
public void run(){
	Properties fake_item = null;
	final DeleteTask thisObj = this;
	try {
		// With no input, a placeholder item with a virtual URL is queued so both passes still run;
		// doDelete ignores the virtual protocol, and the finally block removes the placeholder
		// from newItems.
		if (items.size() == 0) {
			fake_item = new Properties();
			fake_item.put("url", "virtual://nothing");
			fake_item.put("name", "fake empty name");
			fake_item.put("the_file_name", "fake empty name");
			fake_item.put("the_file_path", "/nothing/");
			items.addElement(fake_item);
		}

		final Vector item_threads = new Vector();
		final Properties status = new Properties();
		final Object client_lock = new Object();
		status.put("processed", "0");
		status.put("ok_overall", "true");
		int max_threads = 1;
		try {
			max_threads = Integer.parseInt(this.prefs.getProperty("max_threads", "20"));
		} catch (Exception e) {
			msg(e);
		}
		// Only one item is handled under process_first, so more threads would only let several
		// workers pass the processed==0 check at once.
		if (this.prefs.getProperty("process_first", "false").equals("true")) {
			max_threads = 1;
		}
		if (max_threads < 1) {
			max_threads = 1;
		}
		// Progress is started only for real input, so the placeholder item never gets a progress
		// record.
		if (fake_item == null && resumable()) {
			startProgress();
		}
		for (int x = 0; x < items.size(); x++) {
			// Items already completed in this pass during an earlier run are skipped.
			if (finishedBefore(1, x)) {
				continue;
			}
			// Each worker adds its item to item_threads before starting and removes it when done,
			// so this polls until a slot frees up; the status check lets the task be stopped while
			// waiting.
			while (item_threads.size() >= max_threads) {
				Start.checkStatus(this.tracker, this);
				Thread.sleep(100);
			}
			Start.checkStatus(this.tracker, this);

			final Properties item = (Properties) items.elementAt(x);
			if (item.getProperty("type", "").equalsIgnoreCase("FILE")) {
				final int x1 = x;
				doDelete(item, status, client_lock, thisObj, item_threads, max_threads > 1, 1, x1);
			} else {
				skipItem(1, x);
			}
		}
		// Every FILE item has to be gone before the second pass deletes the remaining items.
		while (item_threads.size() > 0) {
			Start.checkStatus(this.tracker, this);
			Thread.sleep(100);
		}
		for (int x = 0; x < items.size(); x++) {
			if (finishedBefore(2, x)) {
				continue;
			}
			while (item_threads.size() >= max_threads) {
				Start.checkStatus(this.tracker, this);
				Thread.sleep(100);
			}
			Start.checkStatus(this.tracker, this);

			final Properties item = (Properties) items.elementAt(x);
			if (!item.getProperty("type", "").equalsIgnoreCase("FILE")) {
				final int x1 = x;
				doDelete(item, status, client_lock, thisObj, item_threads, max_threads > 1, 2, x1);
			} else {
				skipItem(2, x);
			}
		}
		while (item_threads.size() > 0) {
			Start.checkStatus(this.tracker, this);
			Thread.sleep(100);
		}
		if (!status.getProperty("ok_overall").equals("true")) {
			throw new Exception("Delete failed after " + this.prefs.getProperty("retry", "1") + " attempts.");
		}
	} catch (Exception e) {
		drainLog(true);
		error = e;
		msg(e);
		log(false, e.toString(), null);
	} finally {
		if (fake_item != null) {
			this.newItems.remove(fake_item);
		}
	}
}
/**
 * Passing pass 0 and index -1 turns off beginItem and endItem, so calls through this overload
 * leave no progress record.
 */
public void doDelete(final Properties item, final Properties status, final Object client_lock, final DeleteTask thisObj, final Vector item_threads, final boolean multi_threaded) throws Exception {
	doDelete(item, status, client_lock, thisObj, item_threads, multi_threaded, 0, -1);
}
public void doDelete(final Properties item, final Properties status, final Object client_lock, final DeleteTask thisObj, final Vector item_threads, final boolean multi_threaded, final int pass, final int index) throws Exception {

	Runnable r = new Runnable() {
		public void run() {
			lastItem = item;
			if (index >= 0) {
				beginItem();
			}
			try {
				String destPath = prefs.getProperty("destPath", "{url}");
				// A blank destPath falls back to the item's own URL.
				if (destPath.trim().equals("")) {
					destPath = "{url}";
				}
				String urlStr2 = replace_vars_path(destPath, item, info);
				urlStr2 = Common.dots(urlStr2);
				if (urlStr2.indexOf(":////") < 0) {
					urlStr2 = Common.replace_str(urlStr2, "\\", "/");
					urlStr2 = Common.replace_str(urlStr2, "://", ":\\\\");
					urlStr2 = Common.replace_str(urlStr2, "//", "/");
					urlStr2 = Common.replace_str(urlStr2, ":\\\\", "://");
				}
				// A bare absolute path such as "/tmp/a" becomes a file URL.
				if (urlStr2.startsWith("/")) {
					urlStr2 = "file:/" + urlStr2;
				}
				if (urlStr2.toLowerCase().startsWith("file:/") && !urlStr2.toLowerCase().startsWith("file://")) {
					urlStr2 = "file://" + urlStr2.substring("file:/".length());
				}
				// The item must match the source filter after both are URL-decoded. Under
				// process_first, only the first matching item is deleted.
				if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(urlStr2), false, 0) &&
						(Integer.parseInt(status.getProperty("processed")) == 0 || prefs.getProperty("process_first", "false").equals("false"))) {
					// When ignore_folders is true, DIR items, judged by the_file_type and falling
					// back to type, go to the output list without being deleted.
					if (prefs.getProperty("ignore_folders", "false").equals("false") ||
							(prefs.getProperty("ignore_folders", "false").equals("true") && !item.getProperty("the_file_type", item.getProperty("type", "FILE")).equalsIgnoreCase("DIR"))) {
						VRL vrl = new VRL(urlStr2);
						if (vrl.getProtocol().equalsIgnoreCase("virtual")) {
						} else {
							status.put("processed", "" + (Integer.parseInt(status.getProperty("processed")) + 1));
							Start.checkStatus(tracker, thisObj);
							GenericClient c = null;
							boolean ok = false;
							
							boolean quick_delete = false;
							int retry = 0;
							// Pool lookup and client creation run under the shared lock so two
							// workers never take the same pooled client. FILE URLs always get a
							// new client.
							synchronized (client_lock) {
								Vector pool_src = null;
								String base_url = poolKey(vrl, prefs, item);
								pool_src = (Vector) pools.get(base_url);
								if (pool_src == null) {
									pool_src = new Vector();
									pools.put(base_url, pool_src);
								}
								if (c == null) {
									if (!vrl.getProtocol().toUpperCase().equals("FILE") && pool_src.size() > 0) {
										c = (GenericClient) pool_src.remove(0);
									}
									if (c == null) {
										c = Common.getClientReplication(vrl.toString(), "QualaLor7", null, prefs.getProperty("name", ""));
										if (c == null) {
											msg("Setting up delete failed for URL for " + vrl.safe());
											throw new Exception("No client could be created for " + vrl.safe());
										}
										setClientConfig(prefs, c, vrl);

										Properties tempPrefs = GenericClient.copyConnectionItems(item);

										c.setupConfig(tempPrefs, item);
										// With find_deleted on an S3 client, login is skipped and
										// the retry loop uses delete2. A client taken from the
										// pool keeps quick_delete false.
										if (item.getProperty("find_deleted", "").equals("true") && c instanceof S3CrushClient) {
											quick_delete = true;
										} else {
											c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
										}
									}
								}
								try {
									// A missing or non-numeric retry leaves 0, which still allows
									// one attempt. retry=2 gives three attempts, because the loop
									// tests retry-- >= 0.
									retry = Integer.parseInt(prefs.getProperty("retry"));
								} catch (Exception e) {
								}
							}
							try {
							while (retry-- >= 0 && !ok) {
								Start.checkStatus(tracker, thisObj);
								msg("Deleting " + vrl.safe());
								if (quick_delete) {
									c.setConfig("ignore_login_errors", "true");
									ok = ((S3CrushClient) c).delete2(vrl.getPath());
								} else {
									ok = c.delete(vrl.getPath());
								}
								if (!ok) {									
									// A delete that reports failure still counts as success when
									// the path no longer exists.
									if (c.stat(vrl.getPath()) == null) {
										ok = true;
									}
								}
								if (ok == false && retry >= 0) {
									msg("Delete failed, trying again..." + vrl.safe());
									Thread.sleep(1000);
								}
							}
							} finally {
							synchronized (client_lock) {
								// Non-FILE clients go back to the pool even after an exception, so
								// the next item for the same pool key reuses the connection.
								if (!vrl.getProtocol().toUpperCase().equals("FILE")) {
									((Vector) pools.get(poolKey(vrl, prefs, item))).add(c);
								}
							}
							}
							if (ok == false) {
								addOut(item);
								status.put("ok_overall", "false");
							}
							log(ok, "" + ok, item);
							addStat(item, ok);
						}
					} else {
						addOut(item);
					}
				} else {
					addOut(item);
				}
			} catch (Exception e) {
				error = e;
				msg(e);
				log(false, e.toString(), null);
			} finally {
				if (index >= 0) {
					endItem(pass, index);
				}
			}
			// This runs after the catch, so the item is removed whether or not the delete threw;
			// otherwise run's wait loops would never end.
			item_threads.remove(item);
		}
	};
	// The item is registered before the worker starts, so run's throttle counts it at once.
	item_threads.addElement(item);
	if (multi_threaded) {
		Worker.startWorker(r);
	} else {
		r.run();
	}
}
}
