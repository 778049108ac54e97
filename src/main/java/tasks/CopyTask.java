/*
 * Copies, or when called with move set moves, each job item from a source URL to a destination
 * built from the destPath setting, and reports results through addOut, logs and shared progress
 * properties. run makes two passes over the items: the first handles directory items one at a
 * time, and the second dispatches file items, inline or on worker threads, capped by a resolved
 * thread count. Each item goes through doTransfer. It obtains a source client (the cached one, a
 * pooled one or a fresh login), optionally waits for the file to stop changing, and tries a
 * same-server rename for moves. Otherwise it streams the download into an upload with retries,
 * checksumming, temp names and unique-name handling. The cached clients cSource and cDest, plus
 * the threads_active counter guarded by the thisObj monitor, are shared across items, and run
 * closes the cached clients when it ends.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.GenericClientMulti;
import com.branevik.client.LineReader;
import com.branevik.client.NFSClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.SFTPClient;
import com.branevik.client.VRL;
import com.branevik.client.Worker;
import com.branevik.job.items.ItemListException;
import com.branevik.utils.fips.Fips;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * Task supplies prefs, items, info, activity and the logging and output helpers used throughout.
 * run always calls doTransfer with move false, so the rename-move and source-delete paths only run
 * for callers that pass true.
 */
public class CopyTask extends Task {

    /**
     * Alias for this, so the anonymous Runnable in run can lock, wait on and notify the task
     * itself rather than the Runnable. Every access to threads_active goes through this monitor.
     */
    CopyTask thisObj = this;

    /**
     * Destination client cached between items. It is kept only when threads is "1", the client is
     * not a GenericClientMulti and dst_pooled is off. A failed transfer attempt clears it, and run
     * closes and logs it out in its finally block.
     */
    GenericClient cDest = null;
    /**
     * Number of file transfers that have been dispatched but have not yet finished. The dispatcher
     * increments it before starting a Runnable, and the Runnable decrements it in its finally
     * block. Both happen under the thisObj monitor, with notifyAll waking the throttle and drain
     * loops.
     */
    int threads_active = 0;
    /**
     * Count of items handed to doTransfer across both passes. With process_first true, the second
     * pass transfers a file only while this is 0, so a directory processed in the first pass stops
     * every file from being transferred.
     */
    int processed = 0;
    /**
     * Pool key of the connection held in cSource. When the next item's key is equal, doTransfer
     * reuses cSource with no new login or configuration. Any failure, or a return of the client to
     * the pool, clears it.
     */
    String lastSourceUrl = null;
    /**
     * Source client cached for reuse by the next item with the same pool key. It is set only when
     * threads is "1".
     */
    GenericClient cSource = null;

    /**
     * All state is held by the superclass. The fields above start empty, and the counters start at
     * zero for each new task.
     */
    public CopyTask(Properties prefs, Vector items, Properties info,
            Vector threads) {
        super(prefs, items, info, threads);
    }

    /**
     * Resumable only when process_first is "false" and cache_name is blank or missing. For
     * example, process_first "true" or cache_name "daily" both give false. In either case run
     * skips startProgress, and the per-item progress bookkeeping starts fresh.
     */
    public boolean resumable() {
        return (prefs.getProperty("process_first", "false").equals("false") && prefs
                .getProperty("cache_name", "").trim().equals(""));
    }

    /**
     * Processes items in two ordered passes and then waits for every worker to finish. Exceptions
     * that escape either pass stop the remaining items and are handled by the outer catch. The
     * finally block then closes and logs out whichever cached clients exist.
     */
    public void run() {

        try {

            // Progress tracking is started only for resumable runs, before any item is looked at.
            if (resumable()) {
                startProgress();
            }

            // First pass: only DIR items that match sourceFilter are transferred here, in list
            // order on this thread. This creates destination folders before any file transfer in
            // the second pass starts.
            for (int x = 0; x < items.size(); x++) {
                Start.checkStatus(tracker, this);
                // Items that finishedBefore reports for pass 1 at this index are skipped.
                // endItem(1, x) in the finally block records the pair.
                if (finishedBefore(1, x)) {
                    continue;
                }
                Properties item = (Properties) items.elementAt(x);
                beginItem();
                try {
                    // "NONE" marks the item as error-free. doTransfer's finally block treats ""
                    // and "NONE" alike when deciding whether a client may go back to its pool.
                    item.put("last_error", "NONE");
                    item.put("the_file_error", "");
                    lastItem = item;

                    String url = item.getProperty("url");

                    // The sourceFilter setting has its variables replaced for this item and is
                    // URL-decoded, then matched against the decoded item url by Common.do_search.
                    // In this pass, items that do not match are simply left for the second pass.
                    if (Common.do_search(Common.url_decode(replace_vars_line(
                            prefs.getProperty("sourceFilter"), item, info)),
                            Common.url_decode(url), false, 0)) {
                        // The item type is read from the_file_type, falling back to type and then
                        // to FILE. The same fallback is used throughout the file.
                        if (item.getProperty("the_file_type",
                                item.getProperty("type", "FILE")).equals("DIR")) {
                            Start.checkStatus(tracker, thisObj);
                            // The defaults give preserveModifiedDate true, no stability wait
                            // (changed 0) and a 10-second change timeout. move is always false
                            // here.
                            boolean ok = doTransfer(
                                    url,
                                    item,
                                    false,
                                    prefs.getProperty("preserveModifiedDate",
                                            "true").equals("true"),
                                    Integer.parseInt(prefs.getProperty(
                                            "changed", "0")),
                                    Integer.parseInt(prefs.getProperty(
                                            "changedTimeout", "10")));
                            processed++;
                            log(ok, "" + ok, item);
                        }
                    }
                } finally {
                    // endItem runs even when doTransfer throws, so pass-1 progress is recorded
                    // before the exception reaches the outer catch and ends the run.
                    endItem(1, x);
                }
                drainLog();
            }

            // Second pass: file items, each throttled against the thread count and dispatched
            // either inline or to a worker thread.
            for (int x = 0; x < items.size(); x++) {
                Start.checkStatus(tracker, this);
                // finishedBefore and endItem use pass number 2 here, so the two passes keep
                // separate records for the same index.
                if (finishedBefore(2, x)) {
                    continue;
                }
                final int index = x;
                final Properties item = (Properties) items.elementAt(x);
                // The threads setting is resolved per item, so variables can vary the concurrency.
                // It must resolve to an integer, otherwise parseInt throws and the outer catch
                // ends the run. The resolved value is also stored in prefs as thread_count.
                final int thread_count = Integer
                        .parseInt(replace_vars_line(
                                prefs.getProperty("threads"), item, info));
                prefs.put("thread_count", thread_count + "");

                item.put("last_error", "NONE");
                item.put("the_file_error", "");

                // Blocks until fewer than thread_count transfers are active. It waits at most 100
                // ms per round on the monitor and checks job status between rounds. For example,
                // with thread_count 4 and four workers running, it loops until one Runnable's
                // finally block decrements the counter and calls notifyAll.
                while (true) {
                    synchronized (thisObj) {
                        if (threads_active < thread_count) {
                            break;
                        }
                        thisObj.wait(100);
                    }
                    Start.checkStatus(tracker, this);
                }

                lastItem = item;
                final String url = item.getProperty("url");
                // An item is transferred only if it matches sourceFilter and either process_first
                // is off or nothing has been processed yet. With process_first "true", the first
                // matching file increments processed, and every later item takes the else branch
                // and is passed through untouched. Matching DIR items enter this branch but are
                // skipped by the inner check.
                if (Common.do_search(Common
                        .url_decode(replace_vars_line(
                                prefs.getProperty("sourceFilter"), item, info)),
                        Common.url_decode(url), false, 0)
                        && (processed == 0 || prefs.getProperty(
                                "process_first", "false").equals("false"))) {
                    if (!item.getProperty("the_file_type",
                            item.getProperty("type", "FILE")).equals("DIR")) {
                        // Both counters rise on the dispatcher thread before the Runnable starts,
                        // so the throttle loop for the next item already sees this transfer as
                        // active.
                        processed++;
                        synchronized (thisObj) {
                            threads_active++;
                        }
                        // The Runnable captures the final index, item and url. An exception it
                        // catches records the error on the task and the item, logs it, and adds
                        // the item to the output unless it is already there.
                        Runnable r = new Runnable() {
                            public void run() {
                                beginItem();
                                try {
                                    Start.checkStatus(tracker, thisObj);
                                    boolean ok = doTransfer(
                                            url,
                                            item,
                                            false,
                                            prefs.getProperty(
                                                    "preserveModifiedDate",
                                                    "true").equals("true"),
                                            Integer.parseInt(prefs
                                                    .getProperty("changed", "0")),
                                            Integer.parseInt(prefs
                                                    .getProperty(
                                                            "changedTimeout",
                                                            "10")));
                                    log(ok, "" + ok, item);
                                } catch (Exception e) {
                                    error = e;
                                    item.put("last_error", "" + error);
                                    drainLog(true);
                                    msg(e);
                                    log(false, e.toString(), null);
                                    // doTransfer's own catch may already have added the item, so
                                    // inOut prevents a duplicate entry.
                                    if (!inOut(item)) {
                                        addOut(item);
                                    }
                                } finally {
                                    // The slot is released in finally, so a failed transfer still
                                    // frees its place. Otherwise the throttle loop and the final
                                    // drain loop would wait forever.
                                    endItem(2, index);
                                    synchronized (thisObj) {
                                        threads_active--;
                                        thisObj.notifyAll();
                                    }
                                }
                            }
                        };
                        // With one thread the Runnable runs on this thread, so threads_active is
                        // back to 0 before the next item is considered.
                        if (thread_count > 1) {
                            Worker.startWorker(r);
                        } else {
                            r.run();
                        }
                    }
                } else {
                    // Filtered-out items, and every item after the first under process_first, are
                    // passed to the output unchanged within their own begin/end bracket.
                    beginItem();
                    addOut(item);
                    endItem(2, x);
                }
                drainLog();
            }
            // Waits for all worker threads to finish, polling every 100 ms with a status check, so
            // run does not return or close the cached clients while transfers are still running.
            while (true) {
                synchronized (thisObj) {
                    if (threads_active > 0) {
                        thisObj.wait(100);
                    } else {
                        break;
                    }
                }
                Start.checkStatus(tracker, this);
            }
        } catch (Exception e) {
            drainLog(true);
            msg(e);
            log(false, e.toString(), null);
            if (e instanceof ItemListException) {
                error = e;
            }

            if (!inList(newItems, lastItem)) {
                newItems.addElement(lastItem);
            }
        } finally {
            if (cDest != null) {
                try {
                    cDest.close();
                } catch (Exception e) {
                    msg(e);
                }
                try {
                    cDest.logout();
                } catch (Exception e) {
                    msg(e);
                }
            }
            if (cSource != null) {
                try {
                    cSource.close();
                } catch (Exception e) {
                    msg(e);
                }
                try {
                    cSource.logout();
                } catch (Exception e) {
                    msg(e);
                }
            }
        }
    }

    /**
     * Adds one file and the item's byte size to the moved_files and moved_bytes counters in
     * activity. It does nothing when activity is null.
     */
    void countMoved(Properties item) {
        if (activity == null) {
            return;
        }
        // Size comes from the_file_size, falling back to size, then "0", and is trimmed. A
        // negative value becomes 0, and a value that fails to parse leaves size at 0. For example,
        // " 2048 " counts 2048 bytes, while "abc" counts 0 bytes but still adds one file.
        long size = 0;
        try {
            size = Math.max(
                    0,
                    Long.parseLong(item
                            .getProperty("the_file_size",
                                    item.getProperty("size", "0")).trim()));
        } catch (Exception e) {
        }
        // Locked on activity because worker threads call this at the same time. The
        // read-modify-write of each counter must not interleave.
        synchronized (activity) {
            activity.put("moved_files",
                    "" + (Long.parseLong(activity.getProperty("moved_files", "0")) + 1));
            activity.put("moved_bytes",
                    "" + (Long.parseLong(activity.getProperty("moved_bytes", "0")) + size));
        }
    }

    /**
     * Transfers one item from urlStr to the resolved destPath and returns whether it succeeded.
     * changed is the number of seconds between stability checks (0 disables them), and
     * changedTimeout is in seconds. Failures before the source login completes propagate to the
     * caller. Failures after that are caught, recorded in last_error and the_file_error, and the
     * item is added to the output, with the method returning false.
     */
    public boolean doTransfer(String urlStr, Properties item, boolean move,
            boolean preserveModifiedDate, int changed, int changedTimeout)
            throws Exception {

        // When cache_name is set, the cache list lives in info under "cache_" plus that name, so
        // it is shared by every task given the same info. It holds clones of completed items,
        // which are matched later by name, path and modified time to skip repeat transfers.
        Vector cachedItems = null;
        if (!prefs.getProperty("cache_name", "").trim().equals("")) {
            cachedItems = (Vector) info.get("cache_"
                    + prefs.getProperty("cache_name"));
            if (cachedItems == null) {
                cachedItems = new Vector();
            }
            info.put("cache_" + prefs.getProperty("cache_name"), cachedItems);

        }
        // A local copy of the cached destination client. null means the copy loop must take one
        // from the pool or create and log in a new one.
        GenericClient cDest2 = cDest;

        VRL vrl = new VRL(urlStr);
        Start.checkStatus(tracker, this);

        // Connection settings copied from the item. They configure the source client here and
        // again when it is re-logged in after a failed attempt.
        Properties tempPrefs = GenericClient.copyConnectionItems(item);

        Vector pool_dest = null;
        Vector pool_src = null;
        // The source pool key depends only on the URL and the item. The pool list is created on
        // first use while holding the pools lock.
        String base_url = poolKey(vrl, null, item);
        synchronized (pools) {
            pool_src = (Vector) pools.get(base_url);
            if (pool_src == null) {
                pool_src = new Vector();
                pools.put(base_url, pool_src);
            }
        }

        // Total attempts equal retry plus one. retry_attempt is shared by the login loop and the
        // copy loop. For example, retry "2" gives 3 attempts; if one source login fails, the copy
        // loop then has only 2 attempts left.
        int retries = Integer.parseInt(prefs.getProperty("retry", "0")) + 1;
        msg("Retries : " + retries);
        int retry_attempt = 0;
        GenericClient c = null;
        // Reuse happens only when the previous item in single-thread mode used the same pool key.
        // The reused client is not reconfigured and does not log in again.
        if (lastSourceUrl != null && lastSourceUrl.equals(base_url)) {
            c = cSource;
        } else {

            boolean pooled = false;
            synchronized (pool_src) {
                // With src_pooled "true", the oldest idle client is taken from the pool. It skips
                // login but is still reconfigured for this item below.
                if (prefs.getProperty("src_pooled", "false").equals("true")
                        && pool_src.size() > 0) {
                    c = (GenericClient) pool_src.remove(0);
                    pooled = true;
                }
            }

            if (!pooled) {
                c = Common
                        .getClientReplication(
                                vrl.toString(),
                                "QualaLor7",
                                clientLogIn,
                                prefs.getProperty("name",
                                        ""));
            }
            c.setConfig("simple", prefs.getProperty("simple", "false"));

            // The version is read from a system property that defaults to 10. From version 10 on,
            // the client gets the job's info properties, and the schedule name is copied into info
            // first when parent settings exist.
            if (Integer.parseInt(System.getProperty("crushmft.version", "10")) >= 10) {
                if (this.parentObj != null
                        && this.parentObj.getSettings() != null) {
                    info.put("alert_shedule_name", this.parentObj.getSettings()
                            .getProperty("scheduleName", ""));
                }
                c.job_info = info;
            }
            // Settings are applied after variables in the copied connection properties have been
            // replaced for this item.
            c.setupConfig(replaceVariablesOnProperties(tempPrefs), item);
            if (!pooled) {
                retries = Integer.parseInt(prefs.getProperty("retry", "0")) + 1;
                while (retry_attempt < retries) {
                    try {
                        // This client type logs in with the parent directory of the source path as
                        // its third argument. Every other client passes the fixed string
                        // "CopyTask".
                        if (c instanceof S3CrushClient) {
                            c.login(
                                    vrl.getUsername(),
                                    vrl.getPassword(),
                                    Common.all_but_last(vrl.getPath()));
                        } else {
                            c.login(vrl.getUsername(), vrl.getPassword(),
                                    "CopyTask");
                        }
                        log_sftp_info(c, "SOURCE");
                        break;
                    } catch (Exception e) {// login
                        // A failed login is logged out to release anything half-open. After the
                        // last attempt the exception is rethrown. Otherwise the loop waits
                        // retry_delay seconds. For example, retry_delay "5" gives a 5000 ms base,
                        // which set_power_of_two_delay adjusts using attempt index 0 on the first
                        // retry.
                        String error_message = e + "";
                        retry_attempt++;
                        drainLog();
                        try {
                            c.logout();
                        } catch (Exception ee) {
                            msg(ee);
                        }
                        Start.checkStatus(tracker, this);
                        if (retry_attempt >= retries) {
                            throw e;
                        } else {
                            msg("Retrying source login (" + (retry_attempt + 1)
                                    + "): " + error_message);
                            long delay = Integer.parseInt(prefs.getProperty(
                                    "retry_delay", "0")) * 1000;
                            if (prefs.getProperty("power_of_two_delay", "false").equals("true"))
                            	delay = set_power_of_two_delay(delay, retry_attempt - 1);
                            Thread.sleep(delay);
                            Start.checkStatus(tracker, this);
                        }
                    }
                }
            }
            // Only in single-thread mode is the logged-in client remembered for the next item. The
            // finally block at the end may still clear it.
            if (prefs.getProperty("threads", "1").equals("1")) {
                lastSourceUrl = base_url;
                cSource = c;
            }
        }
        boolean ok = false;
        try {
            // The destination URL comes from destPath with path variables replaced for this item,
            // then passed through Common.dots.
            String urlStr2 = replace_vars_path(prefs.getProperty("destPath"),
                    item, info);
            urlStr2 = Common.dots(urlStr2);
            if (urlStr2.indexOf(":////") < 0) {
                urlStr2 = Common.replace_str(urlStr2, "\\", "/"); // for
                // UNC\ips
                urlStr2 = Common.replace_str(urlStr2, "://", ":\\\\");
                urlStr2 = Common.replace_str(urlStr2, "//", "/");
                urlStr2 = Common.replace_str(urlStr2, ":\\\\", "://");
            }

            if (urlStr2.startsWith("/")) {
                urlStr2 = "file:/" + urlStr2;
            }

            if (urlStr.toLowerCase().startsWith("file:/")
                    && !urlStr.toLowerCase().startsWith("file://")) {
                urlStr = "file://"
                        + urlStr.substring("file:/".length());
            }
            if (urlStr2.toLowerCase().startsWith("file:/")
                    && !urlStr2.toLowerCase().startsWith("file://")) {
                urlStr2 = "file://"
                        + urlStr2.substring("file:/".length());
            }

            // Both URLs are parsed again after normalisation. Everything after this uses these two
            // objects.
            vrl = new VRL(urlStr);
            VRL vrl2 = new VRL(urlStr2);

            // Waits until the source stops changing. Size and modified time are sampled, then
            // re-read every changed seconds, one second at a time with status checks. The loop
            // ends when neither value moves. With changed 5 and changedTimeout 10, changes seen at
            // about 5 s and 15 s throw at 15 s in both modes.
            if (changed > 0) {
                boolean timed_out = false;
                // Version 11 mode applies only to non-DIR items. It times out only if the first
                // change was seen within changedTimeout and total elapsed time then exceeds it.
                // With changed 15 and changedTimeout 10, the first change at about 15 s never
                // times out in this mode, while the older rule times out at that first change.
                boolean v11 = Integer.parseInt(System.getProperty("crushmft.version", "10")) >= 11
                        && !item.getProperty("the_file_type",
                                item.getProperty("type", "FILE")).equals("DIR");
                try {
                    Start.checkStatus(tracker, this);
                    long size = c.getLength(vrl.getPath());
                    Start.checkStatus(tracker, this);
                    long modified = c.getLastModified(vrl.getPath());
                    Start.checkStatus(tracker, this);
                    long startTime = new Date().getTime();
                    long first_change = -1;
                    while (true) {
                        for (int x = 0; x < changed; x++) {
                            Thread.sleep(1000);
                            Start.checkStatus(tracker, this);
                        }
                        long size2 = c.getLength(vrl.getPath());
                        long modified2 = c.getLastModified(vrl.getPath());
                        if (size2 != size || modified2 != modified) {
                            size = size2;
                            modified = modified2;
                        } else {
                            break;
                        }
                        long elapsed = (new Date().getTime() - startTime);
                        if (first_change < 0) {
                            first_change = elapsed;
                        }
                        if (v11) {
                            if (first_change < (((long) changedTimeout) * 1000l)
                                    && elapsed > (((long) changedTimeout) * 1000l)) {
                                timed_out = true;
                                msg("Timeout occurred waiting for file to not change:"
                                        + vrl.safe());
                                throw new Exception(
                                        "Timeout occurred waiting for file to not change:"
                                                + vrl.safe());
                            }
                        } else {
                            if (startTime + (changedTimeout * 1000) < (new Date()
                                    .getTime())) {
                                timed_out = true;
                                msg("Timeout occurred waiting for file to not change:"
                                        + vrl.safe());
                                throw new Exception(
                                        "Timeout occurred waiting for file to not change:"
                                                + vrl.safe());
                            }
                        }
                    }
                } catch (java.lang.InterruptedException e) {
                    // An interruption ends the wait after a status check, and the transfer goes
                    // ahead.
                    msg("Interrupted, checking on job status and continuing on.");
                    Start.checkStatus(tracker, this);
                } catch (Exception e) {
                    // Only a timeout aborts the item. Any other failure, such as a client that
                    // cannot report length or time, just skips the stability check.
                    if (timed_out) {
                        throw e;
                    }
                    msg("Skipping file size changed check:" + e.toString());
                }// getLength
            }
            drainLog();

            Start.checkStatus(tracker, this);

            // Missing user info and host become "", so the same-server comparison below works for
            // URLs without them, such as local files.
            String ui1 = vrl.getUserInfo();
            String ui2 = vrl2.getUserInfo();
            String host1 = vrl.getHost();
            String host2 = vrl2.getHost();
            if (ui1 == null) {
                ui1 = "";
            }
            if (ui2 == null) {
                ui2 = "";
            }
            if (host1 == null) {
                host1 = "";
            }
            if (host2 == null) {
                host2 = "";
            }
            boolean skip = false;

            // Searches the cache for an entry with the same name, path and modified time. The
            // defaults -1 and -2 differ, so an entry and an item that both lack modified never
            // match. A match sets ok and skip, which bypasses the rename, the copy loop and adding
            // the item to the cache again.
            for (int xx = 0; cachedItems != null && xx < cachedItems.size(); xx++) {
                Start.checkStatus(tracker, this);
                Properties p = (Properties) cachedItems.elementAt(xx);
                if (p.getProperty("name").equals(item.getProperty("the_file_name"))
                        && p.getProperty("the_file_path").equals(
                                item.getProperty("the_file_path"))
                        && p.getProperty("modified", "-1").equals(
                                item.getProperty("modified", "-2"))) {
                    ok = true;
                    skip = true;
                    log(true, "Skipped cached item:true", item);
                    msg("Skipped cached item:" + item.getProperty("name"));
                    break;
                }
            }

            // Renaming is ruled out when PGP processing is set on the source client or in prefs,
            // or when the item is a directory. A rename would move the bytes without running them
            // through encryption or decryption.
            boolean skip_rename = c.getConfig("pgpDecryptDownload", "")
                    .equals("true")
                    || c.getConfig("pgpEncryptDownload", "").equals("true")
                    || c.getConfig("pgpDecryptUpload", "").equals("true")
                    || c.getConfig("pgpEncryptUpload", "").equals("true")
                    || item.getProperty("the_file_type",
                            item.getProperty("type", "FILE")).equalsIgnoreCase(
                            "DIR")
                    || prefs.getProperty("pgpDecryptUpload", "").equals("true")
                    || prefs.getProperty("pgpEncryptUpload", "").equals("true");


            // The digest algorithm comes from a system property, MD5 by default, and is obtained
            // through Fips.checksum. It produces the_file_md5.
            MessageDigest md5 = Fips.checksum(System
                    .getProperty("crushmft.hash_algorithm", "MD5"));
            // A move becomes a single rename on the source client when protocol, user info, host
            // and port all match, meaning both ends are on the same server. Pending PGP work, a
            // directory item or a cache hit disables this.
            if (!skip_rename && !skip
                    && move
                    && vrl.getProtocol().equalsIgnoreCase(vrl2.getProtocol())
                    && ui1.equals(ui2) && host1.equals(host2)
                    && vrl.getPort() == vrl2.getPort()) {
                msg("Attempting rename move " + vrl.safe() + " to "
                        + vrl2.safe());
                Start.checkStatus(tracker, this);
                try {
                    // After a successful rename, a file with no known checksum is downloaded again
                    // from its new path to compute one, if the jobs checksum system property
                    // allows it (default true). Otherwise the existing checksum is kept as
                    // the_file_md5_original, and when that is non-empty the hash is not recomputed
                    // later.
                    ok = c.rename(vrl.getPath(), vrl2.getPath(), false);
                    msg("Rename response :  " + ok);
                    if (ok
                            && !item.getProperty("the_file_type",
                                    item.getProperty("type", "FILE")).equals(
                                    "DIR")) {
                        countMoved(item);
                    }
                    if (ok
                            && item.getProperty("the_file_md5", "").equals("")
                            && item.getProperty("type", "FILE").equals("FILE")) {
                        InputStream in = c.download(vrl2.getPath(), -1, -1,
                                true);
                        try {
                        byte[] b = new byte[65535];
                        int bytesRead = 0;
                        boolean do_md5 = System.getProperty("crushmft.jobs_md5",
                                "true").equals("true");

                        // Reads until end of stream (-1). A read of 0 bytes just loops again.
                        while (bytesRead >= 0) {
                            bytesRead = in.read(b);
                            if (bytesRead > 0 && do_md5) {
                                md5.update(b, 0, bytesRead);
                            }
                        }

                        } finally {
                            in.close();
                        }
                    } else {
                        if (item != null) {
                            item.put("the_file_md5_original",
                                    item.getProperty("the_file_md5", ""));
                        }
                    }
                } catch (Exception e) {
                    msg(e);
                }
            }// rename

            drainLog();
            // A per-item clone of prefs gets the script variables replaced, so prefs itself stays
            // unsubstituted for other items and threads. A substitution failure is logged and the
            // unreplaced clone is used.
            Properties prefs_tmp = (Properties) prefs.clone();
            try {
                Vector items1 = new Vector();
                items1.addElement(item);
                parentObj.replaceScriptVars(prefs_tmp, this, items1, info);
            } catch (Exception e) {
                msg(e);
            }
            Start.checkStatus(tracker, this);
            // The start time is written to both the item and activity. update_progress divides
            // bytes by the time elapsed since activity's the_file_start.
            item.put("the_file_start", System.currentTimeMillis() + "");
            activity.put("the_file_start", item.getProperty("the_file_start"));

            if (!ok) {
                if (move) {
                    msg("Do a copy source to destination, then a delete source.");
                }
                // The destination pool key uses the substituted prefs rather than the item. The
                // pool list is created on first use.
                base_url = poolKey(vrl2, prefs_tmp, null);
                synchronized (info) {
                    pool_dest = (Vector) pools.get(base_url);
                    if (pool_dest == null) {
                        pool_dest = new Vector();
                        pools.put(base_url, pool_dest);
                    }
                }

                // Each iteration is one copy attempt. Success ends in the break at the end of the
                // try. Failure goes to the catch below, which resets both connections and either
                // rethrows or waits and tries again.
                while (retry_attempt < retries) {
                    InputStream in = null;
                    try {
                        // The digest is cleared so bytes from a failed attempt do not count toward
                        // the final checksum.
                        md5.reset();
                        msg("attempting copy (" + (retry_attempt + 1)
                                + ") from:" + vrl.safe());
                        msg("attempting copy (" + (retry_attempt + 1)
                                + ") to:" + vrl2.safe());
                        // A retry starts with clean error markers. The finally block only pools
                        // clients when last_error is "" or "NONE".
                        if (retry_attempt > 0) {
                            item.put("last_error", "NONE");
                            item.put("the_file_error", "");
                            error = null;
                        }
                        Start.checkStatus(tracker, this);
                        // Without a usable destination client, one is taken from the pool when
                        // dst_pooled is "true", or created and logged in. Pooled clients skip
                        // login but still get setClientConfig for this item.
                        if (cDest2 == null) {
                            boolean pooled = false;
                            synchronized (pool_dest) {
                                if (prefs_tmp.getProperty("dst_pooled",
                                        "false").equals("true")
                                        && pool_dest.size() > 0) {
                                    cDest2 = (GenericClient) pool_dest.remove(0);
                                    pooled = true;
                                }
                            }
                            if (!pooled) {

                                cDest2 = Common
                                        .getClientReplication(vrl2.toString(),
                                                "QualaLor7", clientLogOut,
                                                prefs_tmp.getProperty("name",
                                                        ""));
                            }
                            cDest2.setConfig("simple",
                                    prefs_tmp.getProperty("simple", "false"));
                            setClientConfig(prefs_tmp, cDest2, vrl2);
                            if (!pooled) {
                                if (cDest2 instanceof S3CrushClient) {
                                    cDest2.login(vrl2.getUsername(),
                                            vrl2.getPassword(),
                                            Common.all_but_last(vrl2.getPath()));
                                } else {
                                    cDest2.login(vrl2.getUsername(),
                                            vrl2.getPassword(), "CopyTask");
                                }
                                log_sftp_info(cDest2, "DEST");
                            }
                            // The destination client is cached only for single-thread, non-multi,
                            // non-pooled use. In all other cases the finally block closes it or
                            // returns it to its pool after this item.
                            if (prefs_tmp.getProperty("threads", "1").equals(
                                    "1")
                                    && !(cDest2 instanceof GenericClientMulti)
                                    && !prefs_tmp.getProperty("dst_pooled",
                                            "false").equals("true")) {
                                cDest = cDest2;
                            }
                        } else {
                            // A reused client does not go through setClientConfig again. Only
                            // script settings that are non-empty for this item are pushed onto it,
                            // and empty ones leave the client's earlier values in place.
                            if (!prefs_tmp.getProperty("before_download_script",
                                    "").equals("")) {
                                cDest2.setConfig("before_download_script",
                                        prefs_tmp.getProperty(
                                                "before_download_script", ""));
                            }
                            if (!prefs_tmp.getProperty("after_download_script",
                                    "").equals("")) {
                                cDest2.setConfig("after_download_script",
                                        prefs_tmp.getProperty(
                                                "after_download_script", ""));
                            }

                            if (!prefs_tmp.getProperty("before_upload_script",
                                    "").equals("")) {
                                cDest2.setConfig("before_upload_script",
                                        prefs_tmp.getProperty(
                                                "before_upload_script", ""));
                            }
                            if (!prefs_tmp.getProperty("after_upload_script",
                                    "").equals("")) {
                                cDest2.setConfig("after_upload_script",
                                        prefs_tmp.getProperty(
                                                "after_upload_script", ""));
                            }

                            if (!prefs_tmp.getProperty("before_dir_script", "")
                                    .equals("")) {
                                cDest2.setConfig("before_dir_script",
                                        prefs_tmp.getProperty(
                                                "before_dir_script", ""));
                            }
                            if (!prefs_tmp
                                    .getProperty("after_dir_script", "")
                                    .equals("")) {
                                cDest2.setConfig("after_dir_script",
                                        prefs_tmp.getProperty(
                                                "after_dir_script", ""));
                            }
                        }

                        // With preserveModifiedDate, the item must carry a numeric modified value,
                        // or parsing fails and the attempt counts as failed. A value of 0 falls
                        // back to the source's stat, and then to the current time.
                        long modified = 0;
                        if (preserveModifiedDate) {
                            modified = Long.parseLong(item
                                    .getProperty("modified"));
                            if (modified == 0) {
                                try {
                                    Properties temp_stat = c.stat(vrl
                                            .getPath());
                                    modified = Long.parseLong(temp_stat
                                            .getProperty("modified",
                                                    System.currentTimeMillis()
                                                            + ""));
                                } catch (Exception e) {
                                    msg(e);
                                }
                            }
                            if (modified == 0) {
                                modified = System.currentTimeMillis();
                            }
                        }

                        // Directories are created recursively on the destination and count as
                        // success without any data transfer.
                        if (item.getProperty("the_file_type",
                                item.getProperty("type", "FILE")).equals("DIR")) {
                            Start.checkStatus(tracker, this);
                            cDest2.makedirs(vrl2.getPath());
                            ok = true;
                            // When moving folders, an item holding source_move_item from an
                            // earlier call has that entry removed. The source client is configured
                            // with it, and the source folder is deleted if it exists and lists no
                            // entries. A clone of the current item is then stored for the next
                            // call.
                            if (move) {// folder: delete the previous source folder if it is now empty
                                if (item.containsKey("source_move_item")) {
                                    Properties item2 = (Properties) item
                                            .remove("source_move_item");

                                    Properties config = c.getConfig();
                                    c.setupConfig(config, item2);
                                    if (c.stat(vrl.getPath()) != null) {
                                        Vector tmp_list = new Vector();
                                        c.list(vrl.getPath(), tmp_list);
                                        if (tmp_list.size() == 0) {
                                            c.delete(vrl.getPath());
                                            msg("Deleted source folder folder since it was empty:"
                                                    + VRL.safe(item));
                                        }
                                    }
                                }
                                item.put("source_move_item", item.clone());
                            }
                            msg("Making folder as part of the copy action:"
                                    + vrl2.getPath() + " from original:"
                                    + VRL.safe(item));
                        } else {
                            // len is the destination's current length, fetched only for resume,
                            // for append without simple mode, or on a retry with resume_failure.
                            // gotLen records that it was fetched, and a failed lookup leaves len
                            // at 0.
                            long len = 0;
                            boolean skipTransfer = false;
                            boolean blocked = false;
                            boolean gotLen = false;
                            if ((prefs_tmp.getProperty("resume", "false")
                                    .equalsIgnoreCase("true"))
                                    || (prefs_tmp.getProperty("append", "false")
                                            .equalsIgnoreCase("true") && prefs_tmp
                                            .getProperty("simple", "false")
                                            .equalsIgnoreCase("false"))
                                    || (retry_attempt > 0 && prefs_tmp
                                            .getProperty("resume_failure",
                                                    "false")
                                            .equalsIgnoreCase("true"))) {
                                gotLen = true;
                                try {
                                    len = cDest2.getLength(vrl2.getPath());
                                    item.put("size_remote", len + "");
                                } catch (Exception e) {
                                    msg(e);
                                }
                            }

                            // With block_overwrite_pattern, the pattern resolved for this item
                            // names a sibling file in the destination folder, and len becomes that
                            // file's length. A length above 0 blocks the transfer below.
                            if (!prefs_tmp.getProperty(
                                    "block_overwrite_pattern", "")
                                    .equalsIgnoreCase("")) {
                                urlStr2 = Common.all_but_last(vrl2.toString())
                                        + replace_vars_path(
                                                prefs_tmp
                                                        .getProperty(
                                                                "block_overwrite_pattern")
                                                        .trim(), item, info);
								urlStr2 = Common.dots(urlStr2);
                                gotLen = true;
                                try {
                                    len = cDest2.getLength(new VRL(urlStr2)
                                            .getPath());
                                    msg("Checking if "
                                            + new VRL(urlStr2).safe()
                                            + " exists on remote...:" + len);
                                    item.put("size_remote", len + "");
                                } catch (Exception e) {
                                    msg(e);
                                }
                            }

                            // Identical sizes skip the transfer unless appending. For example,
                            // resume true with a 1048576-byte destination and a 1048576-byte
                            // source skips it. The source length is read only when len is above 0.
                            if (len > 0
                                    && len == c.getLength(vrl.getPath())
                                    && prefs_tmp.getProperty("append", "false")
                                            .equalsIgnoreCase("false")) {
                                skipTransfer = true;
                            }
                            // blocked is reset to "false" on every attempt. It is set to "true"
                            // only when an overwrite-block file exists, and that keeps a move from
                            // deleting the source.
                            item.put("blocked", "false");
                            if (!prefs_tmp
                                    .getProperty("block_overwrite_pattern", "")
                                    .equalsIgnoreCase("") && len > 0) {
                                blocked = true;
                                item.put("blocked", "true");
                            }

                            // With copyUnique and an existing destination, one of three strategies
                            // applies. A name starting with "!" picks a free name for the new
                            // file. Any other non-empty name renames the existing file to the
                            // first free generated name. An empty name renames it to the path plus
                            // ".0", ".1" and so on. Each tries at most 500 candidates.
                            if (prefs_tmp.getProperty("copyUnique", "")
                                    .equals("true") && !blocked) {
                                long tempLen = len;
                                if (!gotLen) {
                                    tempLen = cDest2.getLength(vrl2.getPath());
                                }
                                if (tempLen > 0) {
                                    if (prefs_tmp
                                            .getProperty("copyUniqueName", "")
                                            .startsWith("!")) {
                                        // The text after "!" is resolved with the counter x+1 (1
                                        // to 500). The first candidate that stat reports as absent
                                        // becomes the upload target. If all 500 exist, vrl2 is
                                        // unchanged.
                                        for (int x = 0; x < 500; x++) {
                                        	VRL vrl3 = new VRL(
                                                            Common
                                                                    .all_but_last(vrl2
                                                                            .toString())
                                                                    + replace_vars_path(
                                                                            prefs_tmp
                                                                                    .getProperty(
                                                                                            "copyUniqueName",
                                                                                            "")
                                                                                    .substring(
                                                                                            1),
                                                                            item,
                                                                            info,
                                                                            x + 1));
                                            if (cDest2.stat(vrl3.getPath()) == null) {
                                                msg("Found available name, will transfer to: "
                                                        + vrl3.getPath());
                                                vrl2 = vrl3;
                                                break;
                                            }
                                        }
                                    } else if (!prefs_tmp.getProperty(
                                            "copyUniqueName", "").equals("")) {
                                        // The existing destination file is moved aside to the
                                        // first free generated name, so the upload can use the
                                        // original path. A failed rename aborts the attempt with
                                        // an exception naming both paths.
                                        for (int x = 0; x < 500; x++) {
                                        	VRL vrl3 = new VRL(
                                                    Common.all_but_last(
                                                            vrl2.toString())
                                                            + replace_vars_path(
                                                                    prefs_tmp
                                                                            .getProperty(
                                                                                    "copyUniqueName",
                                                                                    ""),
                                                                    item, info,
                                                                    x + 1));
                                            if (cDest2.stat(vrl3.getPath()) != null) {
                                                continue;
                                            } else {
                                                try {
                                                    if (cDest2.rename(
                                                            vrl2.getPath(),
                                                            vrl3.getPath(),
                                                            false)) {
                                                        msg("Renamed item from : "
                                                                + vrl2.getPath()
                                                                + " to : "
                                                                + vrl3.getPath());
                                                        Thread.sleep(1000);
                                                        break;
                                                    } else {
                                                        throw new Exception(
                                                                "Could not rename item from : "
                                                                        + vrl2.getPath()
                                                                        + " to : "
                                                                        + vrl3.getPath());
                                                    }
                                                } catch (Exception e) {
                                                    throw new Exception(
                                                            "Could not rename item from : "
                                                                    + vrl2.getPath()
                                                                    + " to : "
                                                                    + vrl3.getPath()
                                                                    + " Error : "
                                                                    + e);
                                                }
                                            }
                                        }
                                    } else {
                                        // Fallback with no name configured: the existing file is
                                        // renamed to the first free suffix. For example, if
                                        // "report.csv.0" exists, it becomes "report.csv.1".
                                        for (int x = 0; x < 500; x++) {
                                        	VRL vrl3 = new VRL(vrl2
                                                    .toString()
                                                    + "." + x);
                                            if (cDest2.stat(vrl3.getPath()) != null) {
                                                continue;
                                            } else {
                                                try {
                                                    if (cDest2.rename(
                                                            vrl2.getPath(),
                                                            vrl3.getPath(),
                                                            false)) {
                                                        msg("Renamed item from : "
                                                                + vrl2.getPath()
                                                                + " to : "
                                                                + vrl3.getPath());
                                                        Thread.sleep(1000);
                                                        break;
                                                    } else {
                                                        throw new Exception(
                                                                "Could not rename item from : "
                                                                        + vrl2.getPath()
                                                                        + " to : "
                                                                        + vrl3.getPath());
                                                    }
                                                } catch (Exception e) {
                                                    throw new Exception(
                                                            "Could not rename item from : "
                                                                    + vrl2.getPath()
                                                                    + " to : "
                                                                    + vrl3.getPath()
                                                                    + " Error : "
                                                                    + e);
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // len2 is where the download starts. It equals the destination length
                            // for resume, so 400 bytes already present means reading from offset
                            // 400. Append resets it to 0, so the whole source is added to the end.
                            if (!skipTransfer && !blocked) {
                                long len2 = len; // resume
                                if (prefs_tmp.getProperty("append", "false")
                                        .equalsIgnoreCase("true")) {
                                    len2 = 0;
                                }
                                // Source PGP key paths containing both braces are resolved for
                                // this item before the download opens. Each active setting is
                                // logged through VRL.safe.
                                if (c.getConfig("pgpDecryptDownload", "")
                                        .equals("true")) {
                                    if (c.getConfig("pgpPrivateKeyDownloadPath",
                                            "").contains("{")
                                            && c.getConfig(
                                                    "pgpPrivateKeyDownloadPath",
                                                    "")
                                                    .contains("}")) {
                                        c.setConfig(
                                                "pgpPrivateKeyDownloadPath",
                                                replace_vars_path(c
                                                        .getConfig(
                                                                "pgpPrivateKeyDownloadPath",
                                                                ""), item, info));
                                    }
                                    msg("pgpDecryptDownload:"
                                            + new VRL(c.getConfig(
                                                    "pgpPrivateKeyDownloadPath",
                                                    "")).safe());
                                }
                                if (c.getConfig("pgpEncryptDownload", "")
                                        .equals("true")) {
                                    if (c.getConfig("pgpPublicKeyDownloadPath",
                                            "").contains("{")
                                            && c.getConfig(
                                                    "pgpPublicKeyDownloadPath",
                                                    "")
                                                    .contains("}")) {
                                        c.setConfig("pgpPublicKeyDownloadPath",
                                                replace_vars_path(
                                                        c.getConfig(
                                                                "pgpPublicKeyDownloadPath",
                                                                ""), item, info));
                                    }
                                    msg("pgpEncryptDownload:"
                                            + new VRL(c.getConfig(
                                                    "pgpPublicKeyDownloadPath",
                                                    "")).safe());
                                }
                                if (c.getConfig("pgpDecryptUpload", "").equals(
                                        "true")) {
                                    if (c.getConfig("pgpPrivateKeyUploadPath",
                                            "").contains("{")
                                            && c.getConfig(
                                                    "pgpPrivateKeyUploadPath",
                                                    "")
                                                    .contains("}")) {
                                        c.setConfig("pgpPrivateKeyUploadPath",
                                                replace_vars_path(
                                                        c.getConfig(
                                                                "pgpPrivateKeyUploadPath",
                                                                ""), item, info));
                                    }
                                    msg("pgpDecryptUpload:"
                                            + new VRL(c.getConfig(
                                                    "pgpPrivateKeyUploadPath",
                                                    "")).safe());
                                }
                                if (c.getConfig("pgpEncryptUpload", "").equals(
                                        "true")) {
                                    if (c.getConfig("pgpPublicKeyUploadPath",
                                            "").contains("{")
                                            && c.getConfig(
                                                    "pgpPublicKeyUploadPath", "")
                                                    .contains("}")) {
                                        c.setConfig("pgpPublicKeyUploadPath",
                                                replace_vars_path(
                                                        c.getConfig(
                                                                "pgpPublicKeyUploadPath",
                                                                ""), item, info));
                                    }
                                    msg("pgpEncryptUpload:"
                                            + new VRL(c.getConfig(
                                                    "pgpPublicKeyUploadPath",
                                                    "")).safe());
                                }

                                // The stored key password is decrypted with encryptDecrypt(false).
                                // If it begins with "{", it is treated as a variable: replaced for
                                // this item, encrypted again and written back.
                                if (!c.getConfig("pgpPrivateKeyDownloadPassword",
                                        "").equals("")) {
                                    String key_pass = Common
                                            .encryptDecrypt(c
                                                    .getConfig(
                                                            "pgpPrivateKeyDownloadPassword",
                                                            ""), false);

                                    if (key_pass.startsWith("{")) {
                                        key_pass = replace_vars_line(key_pass,
                                                item, info);
                                        key_pass = Common.encryptDecrypt(
                                                key_pass, true);
                                        c.setConfig(
                                                "pgpPrivateKeyDownloadPassword",
                                                key_pass);
                                    }

                                }

                                long downloaded_size = 0;
                                long upload_size = 0;
                                String temp_name = prefs_tmp.getProperty(
                                        "temp_name", "");
                                OutputStream out = null;
                                // The download starts at len2. It is binary unless ascii is
                                // "true".
                                try {
                                    in = c
                                            .download(
                                                    vrl.getPath(),
                                                    len2,
                                                    -1,
                                                    prefs_tmp.getProperty(
                                                            "ascii", "false")
                                                            .equals("false"));
                                    // With append in simple mode, the upload receives -2 instead
                                    // of the measured destination length.
                                    if (prefs_tmp.getProperty("append", "false").equalsIgnoreCase("true") 
                                    		&& prefs_tmp.getProperty("simple", "false").equalsIgnoreCase("true")) {
                                        len = -2;
                                    }

                                    // Destination-side PGP key paths and password get the same
                                    // per-item resolution as the source side.
                                    if (cDest2.getConfig("pgpDecryptDownload",
                                            "").equals("true")) {
                                        if (cDest2
                                                .getConfig(
                                                        "pgpPrivateKeyDownloadPath",
                                                        "")
                                                .contains("{")
                                                && cDest2
                                                        .getConfig(
                                                                "pgpPrivateKeyDownloadPath",
                                                                "")
                                                        .contains("}")) {
                                            cDest2.setConfig(
                                                    "pgpPrivateKeyDownloadPath",
                                                    replace_vars_path(cDest2
                                                            .getConfig(
                                                                    "pgpPrivateKeyDownloadPath",
                                                                    ""), item, info));
                                        }
                                        msg("pgpDecryptDownload:"
                                                + new VRL(
                                                        cDest2.getConfig(
                                                                "pgpPrivateKeyDownloadPath",
                                                                "")).safe());
                                    }
                                    if (cDest2.getConfig("pgpEncryptDownload",
                                            "").equals("true")) {
                                        if (cDest2
                                                .getConfig(
                                                        "pgpPublicKeyDownloadPath",
                                                        "")
                                                .contains("{")
                                                && cDest2
                                                        .getConfig(
                                                                "pgpPublicKeyDownloadPath",
                                                                "")
                                                        .contains("}")) {
                                            cDest2.setConfig(
                                                    "pgpPublicKeyDownloadPath",
                                                    replace_vars_path(cDest2
                                                            .getConfig(
                                                                    "pgpPublicKeyDownloadPath",
                                                                    ""), item, info));
                                        }
                                        msg("pgpEncryptDownload:"
                                                + new VRL(
                                                        cDest2.getConfig(
                                                                "pgpPublicKeyDownloadPath",
                                                                "")).safe());
                                    }
                                    if (cDest2
                                            .getConfig("pgpDecryptUpload", "")
                                            .equals("true")) {
                                        if (cDest2.getConfig(
                                                "pgpPrivateKeyUploadPath", "")
                                                .contains("{")
                                                && cDest2
                                                        .getConfig(
                                                                "pgpPrivateKeyUploadPath",
                                                                "")
                                                        .contains("}")) {
                                            cDest2.setConfig(
                                                    "pgpPrivateKeyUploadPath",
                                                    replace_vars_path(cDest2
                                                            .getConfig(
                                                                    "pgpPrivateKeyUploadPath",
                                                                    ""), item, info));
                                        }
                                        msg("pgpDecryptUpload:"
                                                + new VRL(
                                                        cDest2.getConfig(
                                                                "pgpPrivateKeyUploadPath",
                                                                "")).safe());
                                    }
                                    if (cDest2
                                            .getConfig("pgpEncryptUpload", "")
                                            .equals("true")) {
                                        if (cDest2.getConfig(
                                                "pgpPublicKeyUploadPath", "")
                                                .contains("{")
                                                && cDest2
                                                        .getConfig(
                                                                "pgpPublicKeyUploadPath",
                                                                "")
                                                        .contains("}")) {
                                            cDest2.setConfig(
                                                    "pgpPublicKeyUploadPath",
                                                    replace_vars_path(cDest2
                                                            .getConfig(
                                                                    "pgpPublicKeyUploadPath",
                                                                    ""), item, info));
                                        }
                                        msg("pgpEncryptUpload:"
                                                + new VRL(
                                                        cDest2.getConfig(
                                                                "pgpPublicKeyUploadPath",
                                                                "")).safe());
                                    }

                                    if (!cDest2.getConfig(
                                            "pgpPrivateKeyUploadPassword", "")
                                            .equals("")) {
                                        String key_pass = Common
                                                .encryptDecrypt(
                                                        cDest2.getConfig(
                                                                "pgpPrivateKeyUploadPassword",
                                                                ""), false);

                                        if (key_pass.startsWith("{")) {
                                            key_pass = replace_vars_line(
                                                    key_pass, item, info);
                                            key_pass = Common.encryptDecrypt(
                                                    key_pass, true);
                                            cDest2.setConfig(
                                                    "pgpPrivateKeyUploadPassword",
                                                    key_pass);
                                        }
                                    }

                                    // With temp_name, the upload goes to that name in the
                                    // destination folder. It is renamed to the real name only
                                    // after the stream completes, and a configured
                                    // encryption_cypher is copied to encryption_cypher_upload
                                    // first.
                                    if (!temp_name.equals("")) {
                                        temp_name = replace_vars_path(
                                                temp_name, item, info);
                                        if (!cDest2.getConfig(
                                                "encryption_cypher", "")
                                                .equals("")) {
                                            cDest2.setConfig(
                                                    "encryption_cypher_upload",
                                                    cDest2.getConfig(
                                                            "encryption_cypher",
                                                            ""));
                                            msg("pgpEncryptCypher:"
                                                    + cDest2.getConfig(
                                                            "encryption_cypher",
                                                            ""));
                                        }

                                        // Upload arguments: the start position len, a flag that is
                                        // true unless appending, and the binary flag taken from
                                        // ascii.
                                        out = cDest2
                                                .upload(
                                                        Common.all_but_last(vrl2
                                                                .getPath())
                                                                + temp_name,
                                                        len,
                                                        prefs_tmp
                                                                .getProperty(
                                                                        "append",
                                                                        "false")
                                                                .equalsIgnoreCase(
                                                                        "false"),
                                                        prefs_tmp
                                                                .getProperty(
                                                                        "ascii",
                                                                        "false")
                                                                .equals("false"));

                                    } else {
                                        out = cDest2
                                                .upload(
                                                        vrl2.getPath(),
                                                        len,
                                                        prefs_tmp
                                                                .getProperty(
                                                                        "append",
                                                                        "false")
                                                                .equalsIgnoreCase(
                                                                        "false"),
                                                        prefs_tmp
                                                                .getProperty(
                                                                        "ascii",
                                                                        "false")
                                                                .equals("false"));

                                    }
                                    drainLog();
                                    Start.checkStatus(tracker, this);
                                    // Progress for this file starts at len, so a resumed upload
                                    // shows the bytes already present as done.
                                    activity.put("the_file_loc", len + "");
                                    activity.put("the_file_size", item.getProperty("the_file_size", ""));
                                    // Both directions are registered as current transfers.
                                    // add_current_item returns null for local file URLs or on
                                    // failure, and INCOMING and OUTGOING record "true" when no
                                    // record was made.
                                    Properties current_in_item = add_current_item(System.currentTimeMillis(), item, len2, vrl.getHost(), vrl.getProtocol(), "incoming_transfers");
                                    Properties current_out_item = add_current_item(System.currentTimeMillis(), item, len, vrl2.getHost(), vrl2.getProtocol(), "outgoing_transfers");
                                    activity.put("INCOMING", "" + (current_in_item == null));
                                    activity.put("OUTGOING", "" + (current_out_item == null));
                                    // download/upload
                                    try {
                                        boolean do_md5 = System.getProperty(
                                                "crushmft.jobs_md5", "true")
                                                .equals("true");
                                        // ascii_convert rewrites line endings line by line through
                                        // LineReader. CRLF, LF and CR are recognised
                                        // case-insensitively, and any other value except none uses
                                        // CRLF. For example, "lf" writes each line ending as a
                                        // single newline.
                                        if (!prefs_tmp.getProperty(
                                                "ascii_convert", "none").equals(
                                                "none")) {
                                            msg("Copying in ASCII "
                                                    + prefs_tmp.getProperty(
                                                            "ascii_convert",
                                                            "none")
                                                    + "mode...");
                                            String eol = "\r\n";
                                            if (prefs_tmp.getProperty(
                                                    "ascii_convert", "none")
                                                    .equalsIgnoreCase("CRLF")) {
                                                eol = "\r\n";
                                            } else if (prefs_tmp.getProperty(
                                                    "ascii_convert", "none")
                                                    .equalsIgnoreCase("LF")) {
                                                eol = "\n";
                                            } else if (prefs_tmp.getProperty(
                                                    "ascii_convert", "none")
                                                    .equalsIgnoreCase("CR")) {
                                                eol = "\r";
                                            }
                                            LineReader in2 = new LineReader(in,
                                                    eol);
                                            byte[] b = new byte[0];
                                            while (b != null) {
                                                b = in2.readLineOS();
                                                if (b != null) {
                                                    downloaded_size += b.length;
                                                    out.write(b);
                                                    upload_size += b.length;
                                                    if (do_md5) {
                                                        md5.update(b);
                                                    }
                                                    update_progress(b.length, current_in_item, current_out_item);
                                                    Start.checkStatus(tracker,
                                                            this);
                                                }
                                            }
                                            in2.close();
                                        } else {
                                            // Binary mode copies in 1 MB chunks, so the downloaded
                                            // and uploaded counts stay equal. Progress and job
                                            // status are updated after every chunk.
                                            byte[] b = new byte[1024 * 1024];
                                            int bytesRead = 0;

                                            while (bytesRead >= 0) {
                                                bytesRead = in.read(b);
                                                if (bytesRead > 0) {
                                                    downloaded_size += bytesRead;
                                                    out.write(b, 0, bytesRead);
                                                    upload_size += bytesRead;
                                                    if (do_md5) {
                                                        md5.update(b, 0,
                                                                bytesRead);
                                                    }
                                                    update_progress(bytesRead, current_in_item, current_out_item);
                                                    Start.checkStatus(tracker,
                                                            this);
                                                }
                                            }// while
                                        }// else
                                    } catch (Exception e) {
                                        msg(e);
                                        throw e;
                                    } finally {
                                        // Both current-transfer records are removed in finally
                                        // through reflection, so a failed attempt does not leave
                                        // stale entries.
                                        if (current_in_item != null && task_bridge != null) {
                                            task_bridge.getClass().getDeclaredMethod("remove_current_item", new Class[] { Properties.class }).invoke(task_bridge, new Object[] {current_in_item});
                                        }
                                        if (current_out_item != null && task_bridge != null) {
                                            task_bridge.getClass().getDeclaredMethod("remove_current_item", new Class[] { Properties.class }).invoke(task_bridge, new Object[] {current_out_item});
                                        }
                                    }
                                    item.put("the_file_end",
                                            System.currentTimeMillis() + "");
                                    Start.checkStatus(tracker, this);
                                } catch (Exception e) {
                                    error = e;
                                    msg(e);
                                    if (e.getClass().toString().toLowerCase()
                                            .indexOf("sshioexception") >= 0) {
                                        Method m = e.getClass()
                                                .getDeclaredMethod(
                                                        "getRealException",
                                                        null);
                                        msg((Exception) m.invoke(e, null));
                                        error = (Exception) m.invoke(e, null);
                                    }
                                    item.put("last_error", "" + error);
                                    item.put("the_file_error", "" + error);
                                    throw e;
                                } finally {
                                    // Both streams are closed whether the copy succeeded or
                                    // failed. The input is closed before the output.
                                    if (in != null) {
                                        in.close();
                                    }
                                    if (out != null) {
                                        out.close();
                                    }
                                }// finally
                                // With validate_size, the count of downloaded bytes must equal the
                                // item's size, or the attempt fails. For example, size "1000" and
                                // 1000 bytes read pass. The item must carry size in this mode.
                                if (prefs_tmp.getProperty("validate_size",
                                        "false").equals("true")) {
                                    if (downloaded_size != Long.parseLong(item
                                            .getProperty("size"))) {
                                        msg("File download size difference: "
                                                + vrl2.safe() + " downloaded:"
                                                + downloaded_size
                                                + " vs. server_size:"
                                                + item.getProperty("size"));
                                        throw new Exception(
                                                "File download size difference: "
                                                        + vrl2.getPath()
                                                        + " downloaded:"
                                                        + downloaded_size
                                                        + " vs. server_size:"
                                                        + item.getProperty("size"));
                                    } else {
                                        msg("File download size verified: "
                                                + vrl2.safe() + " downloaded:"
                                                + downloaded_size
                                                + " vs. server_size:"
                                                + item.getProperty("size")
                                                + " Uploaded:" + upload_size);
                                    }
                                }
                                // Any existing file at the final path is deleted first, ignoring
                                // errors. The temp upload is then renamed over it, and a failed
                                // rename fails the attempt.
                                if (!temp_name.equals("")) {
                                    try {
                                        if (cDest2.stat(vrl2.getPath()) != null) {
                                            cDest2.delete(vrl2.getPath());
                                        }
                                    } catch (Exception e) {
                                        msg("Ignoring error...file may not exist so this is expected:"
                                                + e);
                                    }
                                    if (!cDest2.rename(Common
                                            .all_but_last(vrl2.getPath())
                                            + temp_name, vrl2.getPath(), true)) {
                                        throw new Exception(
                                                "Renaming temp file failed:"
                                                        + Common
                                                                .all_but_last(vrl2
                                                                        .getPath())
                                                        + temp_name
                                                        + " to "
                                                        + vrl2.safe());
                                    }
                                }
                            }// skipTransfer
                            drainLog();
                            // All three outcomes set ok. countMoved runs only when data was
                            // actually sent.
                            if (blocked) {
                                msg("Copy skipped, file exists:" + vrl.safe());
                            } else if (skipTransfer) {
                                msg("Copy skipped, files are the same size:"
                                        + vrl.safe());
                            } else {
                                msg("Copy finished:" + vrl.safe());
                                countMoved(item);
                            }
                            Start.checkStatus(tracker, this);
                            ok = true;
                        }// not DIR
                        // For moves of FILE items that were not blocked, the source is deleted up
                        // to 10 times, one second apart. A source that stat no longer finds counts
                        // as deleted. Failure throws into the attempt's catch, which counts it as
                        // a failed attempt.
                        if (move
                                && item.getProperty("type", "FILE").equals(
                                        "FILE")
                                && !item.getProperty("blocked", "false").equals(
                                        "true")) {// delete source for copy/move
                            msg("Deleting source for copy/move:" + vrl.safe());
                            Start.checkStatus(tracker, this);
                            ok = false;
                            int loops = 0;
                            try {
                                while (!ok && loops++ < 10) {
                                    ok = c.delete(vrl.getPath());
                                    if (!ok) {
                                        if (c.stat(vrl.getPath()) == null) {
                                            msg("Skipping delete (after copy) since file no longer exists.");
                                            ok = true;
                                            break;
                                        } else {
                                            Thread.sleep(1000);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                msg(e);
                            }
                            if (!ok) {
                                throw new Exception(
                                        "Move/delete failed to delete the file! "
                                                + vrl.getPath());
                            }
                        }

                        // For copies with rename_after_copy, the source is renamed in its own
                        // folder with up to retries plus 1 tries, waiting retry_delay seconds
                        // between them. For example, retries 3 allows 4 tries. Success points url,
                        // url2, name and the_file_name at the new name.
                        if (!move
                                && !prefs_tmp.getProperty("rename_after_copy",
                                        "").equals("")) {
                            String temp_name = prefs_tmp.getProperty(
                                    "rename_after_copy", "");
                            if (!temp_name.equals("")) {
                                temp_name = replace_vars_path(temp_name, item,
                                        info);
                                VRL vrl3 = new VRL(Common.all_but_last(vrl + "")
                                        + temp_name);
                                for (int x = 0; x < retries + 1; x++) {
                                    boolean renamed = c.rename(vrl.getPath(),
                                            vrl3.getPath(), true);
                                    if (!renamed && x >= retries) {
                                        throw new Exception(
                                                "Renaming source file failed after copy:"
                                                        + vrl.safe() + " to "
                                                        + vrl3.safe());
                                    } else if (renamed) {
                                        item.put("url2", vrl3.toString());
                                        item.put("url", vrl3.toString());
                                        item.put("name",
                                                Common.last(vrl3.toString()));
                                        item.put(
                                                "the_file_name",
                                                Common.last(vrl3.toString()));
                                        msg("Renamed source file " + vrl.safe()
                                                + " to " + vrl3.safe());
                                        break;
                                    } else {
                                        Thread.sleep(Integer
                                                .parseInt(prefs_tmp.getProperty(
                                                        "retry_delay", "0")) * 1000);
                                    }
                                }
                            }
                        }
                        // The modification time and any upload server response are applied after
                        // the data is in place. Failures here are only logged and do not fail the
                        // attempt.
                        try {
                            if (preserveModifiedDate) {
                                cDest2.mdtm(vrl2.getPath(), modified);
                            }
                            if (!cDest2.getConfig("upload_server_response", "")
                                    .equals("")) {
                                item.put("upload_server_response",
                                        cDest2.getConfig(
                                                "upload_server_response", ""));
                            }
                        } catch (Exception e) {
                            msg(e);
                        }
                        break;
                    } catch (Exception e) {
                        // A bare "java.io.IOException:" message gets " Connection failure."
                        // appended before being stored in last_error. Both connections are then
                        // logged out and both caches cleared, so the next attempt builds fresh
                        // ones.
                        String error_message = e + "";
                        if (e instanceof IOException
                                && error_message.trim().equals("java.io.IOException:")) {
                            error_message += " Connection failure.";
                        }
                        item.put("last_error", error_message);
                        drainLog(true);
                        retry_attempt++;
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (Exception ee) {
                            msg("Aborting copy error...");
                            msg(e);
                            msg(ee);
                        }

                        // reset both connections before retrying
                        cSource = null;
                        lastSourceUrl = null;
                        drainLog();
                        c.logout();
                        drainLog();
                        msg("Resetting source and destination connections due to error...");
                        try {
                            cDest2.logout();
                            cDest2.close();
                        } catch (Exception ee) {
                            msg(e);
                            msg(ee);
                        }
                        cDest2 = null;
                        cDest = null;
                        Start.checkStatus(tracker, this);
                        // With attempts left, the source client is reconfigured from the item's
                        // connection settings and logs in again. The third argument is "" here, or
                        // the parent path for that client type. The retry then waits the same
                        // delay as a failed login.
                        if (retry_attempt >= retries) {
                            throw e;
                        } else {
                            setClientConfig(tempPrefs, c, vrl);
                            if (c instanceof S3CrushClient) {
                                c.login(
                                        vrl.getUsername(),
                                        vrl.getPassword(),
                                        Common.all_but_last(vrl.getPath()));
                            } else {
                                c.login(vrl.getUsername(), vrl.getPassword(), "");
                            }
                            msg("Retrying (" + (retry_attempt + 1) + "): "
                                    + error_message);
                            long delay = Integer.parseInt(prefs_tmp.getProperty(
                                    "retry_delay", "0")) * 1000;
                            if (prefs_tmp.getProperty("power_of_two_delay", "false").equals("true"))
                            	delay = set_power_of_two_delay(delay, retry_attempt - 1);
                            Thread.sleep(delay);
                            Start.checkStatus(tracker, this);
                            // BigInteger drops leading zero digits, so the hex string is
                            // left-padded to 32 characters. For example, a digest starting with
                            // byte 0x0f prints 31 digits before padding. digest() also resets the
                            // MessageDigest.
                            String hash = new BigInteger(1, md5.digest())
                                    .toString(16).toLowerCase();
                            while (hash.length() < 32) {
                                hash = "0" + hash;
                            }
                            item.put("the_file_md5", hash);
                        }
                    }
                }// while
            }
            // the_file_speed is the last measured bytes per second divided by 1024. For example,
            // 2097152 gives "2048".
            item.put("the_file_end", System.currentTimeMillis() + "");
            item.put("the_file_speed", Long.parseLong(activity.getProperty("the_file_transfer_speed", "0")) / 1024 + "");

            // The hash of what was streamed this time is stored unless a checksum from before a
            // rename was preserved.
            if (item.getProperty("the_file_md5_original", "").equals("")) {
                String hash = new BigInteger(1, md5.digest()).toString(16)
                        .toLowerCase();
                while (hash.length() < 32) {
                    hash = "0" + hash;
                }
                item.put("the_file_md5", hash);
            }

            // Copies record a stat entry describing the destination file. The item itself still
            // describes the source.
            if (!move) {
                Properties statItem = (Properties) item.clone();
                statItem.put("url", vrl2.toString());
                statItem.put("the_file_name", Common.last(vrl2.toString()));
                statItem.put("name", statItem.getProperty("the_file_name"));
                statItem.put("protocol", vrl2.getProtocol().toLowerCase());
                statItem.put("the_file_path", vrl2.getPath());

                statItem.put("path", vrl2.getPath());
                addStat(statItem, true);
            }
            // Per-file progress keys are removed, so the next file's progress starts from scratch.
            activity.remove("the_file_loc");
            activity.remove("the_file_transfer_remaining");
            activity.remove("the_file_transfer_speed");
            activity.remove("the_file_loc_f");
            activity.remove("the_file_transfer_remaining_f");
            activity.remove("the_file_transfer_speed_f");
            activity.put("the_file_end", item.getProperty("the_file_end"));
            drainLog();
            Start.checkStatus(tracker, this);
            if (ok) {
                if (!skip) {
                    // Successful, non-cached items are cloned into the cache when add_cache allows
                    // it (default true). With find_cache_write set, every task in tasks_2 whose
                    // connectionID matches it runs a FindCacheTask synchronously on this thread.
                    if (cachedItems != null
                            && prefs_tmp.getProperty("add_cache", "true")
                                    .equals("true")) {
                        cachedItems.addElement(item.clone());
                    }
                    if (cachedItems != null
                            && !prefs_tmp.getProperty("find_cache_write", "")
                                    .equals("") && !skip) {
                        for (int x = 0; x < tasks_2.size(); x++) {
                            Properties task_tmp = (Properties) tasks_2
                                    .elementAt(x);
                            if (task_tmp.getProperty("connectionID", "none")
                                    .equalsIgnoreCase(
                                            prefs_tmp.getProperty(
                                                    "find_cache_write", ""))) {
                                Task t = new FindCacheTask(task_tmp,
                                        new Vector(), info, new Vector());
                                t.tracker = tracker;
                                t.parentObj = this.parentObj;
                                t.run();
                            }
                        }
                    }
                }
                // Moves always pass the item on. Copies pass it on unless exclude_item is "true".
                if (move) {
                    addOut(item);
                } else if (!prefs_tmp.getProperty("exclude_item", "false").equals(
                        "true")) {
                    addOut(item);
                }
                // addAfterCopy adds a second item describing the destination copy, with its SSH
                // key settings, protocol and a URL whose path has "+" escaped as %2B.
                if (prefs_tmp.getProperty("addAfterCopy", "false").equals(
                        "true")
                        && !move) {
                    Properties newItem = (Properties) Common.CLONE(item);
                    newItem.put("ssh_private_key", prefs_tmp.getProperty(
                            "ssh_private_key", ""));
                    newItem.put("protocol", vrl2.getProtocol().toLowerCase());
                    String pass = prefs_tmp.getProperty("ssh_private_key_pass",
                            "");
                    pass = Common.encryptDecrypt(pass, false);
                    copyOverImportantKeys(newItem,
                            c.getConfig("ssh_private_key_pass", ""));
                    if (cDest2 != null) {
                        if (vrl2.getProtocol().equalsIgnoreCase("NFS")) {
                            NFSClient.describe(cDest2, newItem);
                        }
                    }
                    // Set after copyOverImportantKeys, so this decrypted value replaces anything
                    // that call stored under the same key.
                    newItem.put("ssh_private_key_pass", pass);
                    newItem.put("ssh_two_factor",
                            prefs_tmp.getProperty("ssh_two_factor", "false"));
                    newItem.put(
                            "url",
                            Common.replace_str(vrl2.toString(), vrl2.getPath(),
                                    Common.replace_str(vrl2.getPath(), "+",
                                            "%2B")));
                    newItem.put("the_file_name", Common.last(vrl2.toString()));
                    newItem.put("name", newItem.getProperty("the_file_name"));
                    
                    // the_file_path keeps the tail of the destination path with the same length as
                    // the source path. For example, "/in/a.txt" against "/out/in/a.txt" gives
                    // "/in/a.txt". A tail without a leading slash, such as from "/x/b/a.txt",
                    // falls back to the full destination path.
                    String original_source_path = item.getProperty("path", item.getProperty("the_file_path"));
                    if (original_source_path != null && original_source_path.length() <= vrl2.getPath().length()) {
                    	// file
                    	newItem.put("the_file_path", vrl2.getPath().substring(vrl2.getPath().length()  - original_source_path.length()));
                    }  else {
                    	// dir
                    	newItem.put("the_file_path", vrl2.getPath());
                    }
                    if (!newItem.getProperty("the_file_path").startsWith("/")) {
	                    newItem.put("the_file_path", vrl2.getPath());
                    }
                    newItem.put("path", newItem.getProperty("the_file_path"));
                    addOut(newItem);
                } else if (move) {
                    item.put("url", vrl2.toString());
                    item.put("the_file_name", Common.last(vrl2.toString()));
                    item.put("name", item.getProperty("the_file_name"));
                    item.put("protocol", vrl2.getProtocol().toLowerCase());
                    String original_source_path = item.getProperty("the_file_path");
                    if (original_source_path != null && original_source_path.length() <= vrl2.getPath().length()) {
                    	// file
                    	item.put("the_file_path", vrl2.getPath().substring(vrl2.getPath().length()  - original_source_path.length()));
                    }  else {
                    	// dir
                    	item.put("the_file_path", vrl2.getPath());
                    }
                    if (!item.getProperty("the_file_path").startsWith("/")) {
	                    item.put("the_file_path", vrl2.getPath());
                    }
                    item.put("path", item.getProperty("the_file_path"));

                    copyOverImportantKeys(item,
                            c.getConfig("ssh_private_key_pass", ""));
                    if (cDest2 != null) {
                        if (vrl2.getProtocol().equalsIgnoreCase("NFS")) {
                            NFSClient.describe(cDest2, item);
                        }
                    }
                }
            }// ok
        } catch (Exception e) {
            // Any failure after source login is recorded on the item and the task, logged, and the
            // item is added to the output once. The method then returns false.
            item.put("last_error", "" + e);
            item.put("the_file_error", "" + e);
            error = e;
            msg(e);
            log(false, e.toString(), null);
            if (!inOut(item)) {
                addOut(item);
            }
        } finally {
            // A destination client that is not cached goes back to its pool only when dst_pooled
            // is on and the item has no error. Otherwise it is closed and logged out.
            if (cDest == null && cDest2 != null) {
                if (prefs.getProperty("dst_pooled", "false").equals("true")
                        && (item.getProperty("last_error", "").equals("") ||
                           item.getProperty("last_error", "").equals("NONE"))) {
                    synchronized (pool_dest) {
                        pool_dest.addElement(cDest2);
                    }
                } else {
                    cDest2.close();
                    cDest2.logout();
                }
            }
            // An error-free source client returns to its pool when src_pooled is on, and the cache
            // is cleared. With multiple threads or an error, it is logged out and the cache
            // cleared. Otherwise it stays cached for the next item.
            if (prefs.getProperty("src_pooled", "false").equals("true")
                    && (item.getProperty("last_error", "").equals("") ||
                       item.getProperty("last_error", "").equals("NONE"))) {
                synchronized (pool_src) {
                    pool_src.addElement(c);
                    cSource = null;
                    lastSourceUrl = null;
                }
            } else if (!prefs.getProperty("threads", "1").equals("1")
                    || (!item.getProperty("last_error", "").equals("") && 
                       !item.getProperty("last_error", "").equals("NONE"))) {
                c.logout();
                cSource = null;
                lastSourceUrl = null;
            }
        }
        drainLog();

        return ok;
    }

    /**
     * Builds a current-transfer record for the item and registers it on task_bridge through
     * reflection, returning the record. It returns null without registering for FILE protocol, and
     * also on any exception, which is logged.
     */
    public Properties add_current_item(long start_transfer_time, Properties item, long current_loc, String ip, String protocol, String transfer_item) {
        try {
            Properties current_item = new Properties();
            // Each record gets an 11-character boundary string as its id. update_progress and the
            // removal calls use the returned object itself.
            current_item.put("id", Common.makeBoundary(11));
            
            current_item.put("transfer_item", transfer_item);
            
            current_item.put("name", item.getProperty("name"));
            current_item.put("modified", item.getProperty("modified", "0"));
            current_item.put("the_file_size", item.getProperty("size", "0"));
            current_item.put("size", current_item.getProperty("the_file_size"));

            current_item.put("the_file_speed", "0");
            current_item.put("current_loc", current_loc + "");
            // The user name is "JOB:" plus the schedule name. It requires parentObj and its
            // settings to be present, or the catch returns null.
            current_item.put("user_name", "JOB:" + parentObj.getSettings().getProperty("scheduleName", ""));
            current_item.put("user_ip", ip);
            current_item.put("user_protocol", protocol);
            current_item.put("the_file_start", "" + start_transfer_time);
            current_item.put("the_file_type", item.getProperty("type", "FILE"));
            current_item.put("root_dir", item.getProperty("root_dir", "/"));
            current_item.put("job_item", "true");

            //don't put local file data in the current_item objects
            if (protocol.equalsIgnoreCase("FILE"))
                return null;

            if (task_bridge != null) {
                task_bridge.getClass().getDeclaredMethod("add_current_item", new Class[] { Properties.class }).invoke(task_bridge, new Object[] {current_item});
            }
            return current_item;
        } catch (Exception e) {
            Common.log("SERVER", 2, e);
        }
        return null;
    }

    /**
     * Only SFTP clients are logged. The header gains the server info, host key, key exchange,
     * cipher and MAC read from the client's config. For example, "SOURCE" becomes "SOURCE:"
     * followed by those values.
     */
    private void log_sftp_info(GenericClient c, String header) {
        if (c instanceof SFTPClient) {
            header += ":";
            header += c.getConfig().getProperty("sftp_server_info") + ":";
            header += "HOST=" + c.getConfig().getProperty("sftp_host_key") + ", ";
            header += "KEX=" + c.getConfig().getProperty("sftp_kex") + ", ";
            header += "CIPHER=" + c.getConfig().getProperty("sftp_cipher") + ", ";
            header += "MAC=" + c.getConfig().getProperty("sftp_mac");
            msg(header);
        }
    }

    /**
     * Adds the chunk to the_file_loc and recomputes the remaining bytes and the speed. Remaining
     * bytes are the_file_size minus the_file_loc, with size defaulting to 1. Speed is bytes
     * divided by seconds since the_file_start. For example, 10485760 bytes after 5000 ms gives
     * 2097152 bytes per second. Any failure is only logged.
     */
    private void update_progress(int bytes, Properties current_in_item, Properties current_out_item) {
        try {
            long the_file_loc = Long.parseLong(activity.getProperty("the_file_loc", "0")) + bytes;
            activity.put("the_file_loc", the_file_loc + "");
            
            long the_file_transfer_remaining = Long.parseLong(activity.getProperty("the_file_size", "1")) - the_file_loc;
            activity.put("the_file_transfer_remaining", the_file_transfer_remaining + "");
            
            activity.put("the_file_transfer_speed", "0");
            
            long file_transfered_time = System.currentTimeMillis() - Long.parseLong(activity.getProperty("the_file_start"));
            long the_file_transfer_speed = 0;
            try {
                // Zero elapsed milliseconds leaves the speed at "0" instead of dividing.
                if (file_transfered_time != 0) {
                    the_file_transfer_speed = (long)(the_file_loc / (file_transfered_time * 0.001));
                    activity.put("the_file_transfer_speed", the_file_transfer_speed + "");
                }
            } catch (ArithmeticException e) {
                msg("File location : " + the_file_loc);
                msg("Time in miliseconds : " + file_transfered_time);
                msg(e);
            }
            
            // Human-readable copies of the three values are kept alongside the raw numbers, and
            // speed gets a "/sec" suffix.
            activity.put("the_file_loc_f", Common.format_bytes_short2(the_file_loc));
            activity.put("the_file_transfer_remaining_f", Common.format_bytes_short2(the_file_transfer_remaining));
            activity.put("the_file_transfer_speed_f", Common.format_bytes_short2(the_file_transfer_speed) + "/sec");
            
            // Each registered transfer record advances its current_loc by the chunk, stores the
            // speed in KB/s and the current time, and adds the bytes to the bridge totals through
            // reflection.
            if (current_in_item != null) {
                current_in_item.put("current_loc", ""+(Long.parseLong(current_in_item.getProperty("current_loc", "0")) + bytes));
                current_in_item.put("the_file_speed", the_file_transfer_speed / 1024 + "");
                current_in_item.put("now", System.currentTimeMillis() + "");
                if (task_bridge != null) {
                    task_bridge.getClass().getDeclaredMethod("addTotalBytesReceived", new Class[] { Properties.class, String.class }).invoke(task_bridge, new Object[] { current_in_item, bytes + "" });
                }
            }
            if (current_out_item != null) {
                current_out_item.put("current_loc", ""+(Long.parseLong(current_out_item.getProperty("current_loc", "0")) + bytes));
                current_out_item.put("the_file_speed", the_file_transfer_speed / 1024 + "");
                current_out_item.put("now", System.currentTimeMillis() + "");
                if (task_bridge != null) {
                    task_bridge.getClass().getDeclaredMethod("addTotalBytesSent", new Class[] { Properties.class, String.class }).invoke(task_bridge, new Object[] { current_out_item, bytes + "" });
                }
            }
        } catch (Exception e) {
            msg(e);
        }
    }
}
