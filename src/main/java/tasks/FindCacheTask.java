/*
 * Reads or writes a named list cache kept as a file at a location built from the cache_folder and
 * cache_name prefs. The first item, or a placeholder when there are no items, supplies the
 * variables for that path, which is normalised into a URL before a client is configured and logged
 * in. In read mode the file is downloaded, its first four bytes pick the format, and the parsed
 * Vector is stored in info. In any other mode that Vector is taken from info, written to a ".tmp"
 * file, and renamed over the real one. Errors are recorded on the task rather than thrown out of
 * run.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.File_U;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;
import com.branevik.job.items.ItemList;
import com.branevik.job.items.ItemSpace;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

public class FindCacheTask extends Task {
    public FindCacheTask(Properties prefs, Vector items, Properties info, Vector track_forward) {
        super(prefs, items, info, track_forward);
    }

    public void run() {
        Properties fake_item = null;
        try {
        	// The copy is taken before any placeholder is added, so newItems starts with only the
        	// real incoming items.
        	newItems = (Vector)items.clone(); // Store a copy of items.
            // With no items, a placeholder is added so that elementAt(0) and the path variables
            // below still have an item to read.
            if (items.size() == 0) {
                fake_item = new Properties();
                fake_item.put("url", "virtual://nothing");
                fake_item.put("name", "fake empty name");
                fake_item.put("the_file_name", "fake empty name");
                fake_item.put("the_file_path", "/nothing/");
                items.addElement(fake_item);
            }

            Properties item = (Properties) items.elementAt(0);

            // The location is the folder plus the name, with variables filled in from the first
            // item and info; folder "/data/" and name "list.cache" give "/data/list.cache".
            String url2 = (replace_vars_path(prefs.getProperty("cache_folder") + prefs.getProperty("cache_name"), item, info));
            if (url2.startsWith("/")) {
                url2 = "file:/" + url2;
            }
            if (url2.indexOf(":////") < 0) {
                url2 = com.branevik.client.Common.replace_str(url2, "\\", "/");
                // fix for global paths
                url2 = com.branevik.client.Common.replace_str(url2, "://", ":\\\\");
                url2 = com.branevik.client.Common.replace_str(url2, "//", "/");
                url2 = com.branevik.client.Common.replace_str(url2, ":\\\\", "://");
            }
            VRL vrl = new VRL(url2);
            msg("FindCache:" + vrl.safe());

            // Connection settings copied from the item are applied after the pref-based config, so
            // they are set last.
            Properties tempPrefs = GenericClient.copyConnectionItems(item);
            GenericClient c = com.branevik.client.Common.getClientReplication(vrl.toString(), "QualaLor7", null, this.prefs.getProperty("name", ""));
            setClientConfig(prefs, c, vrl);
            c.setupConfig(tempPrefs, null);
            // An S3 client logs in with the folder that holds the cache file, which is the path
            // without its last part; other clients get a fixed label.
            if (c instanceof S3CrushClient) {
                c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
            } else {
                c.login(vrl.getUsername(), vrl.getPassword(), "FindCacheTask");
            }
            Start.checkStatus(tracker, this);

            Vector listCache = null;
			try{
	            // cache_mode defaults to "read"; every other value takes the write branch.
	            if (prefs.getProperty("cache_mode", "read").equals("read")) {
	            	// A missing cache file yields an empty list, and info is left unchanged in
	            	// that case.
	            	if(c.stat(vrl.getPath())==null){
	            		listCache = new Vector();
	            	}else{
		                BufferedInputStream bin = new BufferedInputStream(c.download(vrl.getPath(), 0, -1, true), 65536);
		                try {
		                // Peek at the first 4 bytes to tell the new cache format from the old one.
		                bin.mark(16);
		                byte[] head = new byte[4];
		                int got = 0, n;
		                // A read can return fewer bytes than asked for, so this loops until four
		                // bytes arrive or the stream ends. A file shorter than four bytes leaves
		                // got below 4 and is handled as the old format.
		                while (got < 4 && (n = bin.read(head, got, 4 - got)) >= 0) { got += n; }
		                bin.reset();
		                // The item space is looked up by the tracker id; with no tracker it is
		                // null and adopt is skipped.
		                ItemSpace space = (tracker == null ? null : ItemSpace.get(tracker.getProperty("id")));
		                if (got == 4 && ItemList.isCacheFile(head)) {
		                	listCache = ItemList.readCache(bin, space);
		                	bin.close();
		                } else {
		                	bin.close();
		                	// Old-format cache: it is not read. Build a fresh cache and adopt it.
		                	msg("Find cache " + vrl.safe() + ": a cache in the old format is not read; it is built again and kept in the new format.");
		                	listCache = new Vector();
		                	if (space != null) {
		                		listCache = ItemList.adopt(space, listCache, true);
		                	}
		                }
		                } finally {
		                	bin.close();
		                }
		                // The key is "cache_" plus the cache name, so "list.cache" gives
		                // "cache_list.cache". The write branch reads this same key from info.
		                info.put("cache_" + prefs.getProperty("cache_name"), listCache);
	            	}
	            } else {
	                // Nothing is written when no list is stored under the key.
	                listCache = (Vector) info.get("cache_" + prefs.getProperty("cache_name"));
	                if (listCache != null) {
	                    // Locking the Vector keeps other code that synchronises on it from
	                    // changing the list while it is written.
	                    synchronized (listCache) {
	                        VRL vrl_tmp = new VRL(replace_vars_path(prefs.getProperty("cache_folder") + prefs.getProperty("cache_name"), item, info));
	                        if (vrl_tmp.getProtocol().equalsIgnoreCase("FILE")) { // Local file case
	                            new File_U(vrl_tmp.getPath()).exists();
	                        }
	                        // The list goes to a ".tmp" file first, so the real file is replaced
	                        // only after a complete write.
	                        OutputStream cache_out = c.upload(vrl.getPath() + ".tmp", 0, true, true);
	                        // Write the cache in the new format.
	                        try {
	                            ItemList.writeCache(cache_out, listCache);
	                        } finally {
	                            cache_out.close();
	                        }
	
	                        // The old file is removed before the rename: a local file through
	                        // File_U, a remote one only if stat finds it.
	                        if (vrl_tmp.getProtocol().equalsIgnoreCase("FILE")) {
	                            new File_U(vrl_tmp.getPath()).delete();
	                        } else {
	                            if (c.stat(vrl.getPath()) == null) {
	                            } else {
	                                c.delete(vrl.getPath());
	                            }
	                        }
	                        // A false result from rename becomes an exception, which the catch
	                        // below handles like any other error.
	                        if (!c.rename(vrl.getPath() + ".tmp", vrl.getPath(), true)) {
	                            throw new Exception("Rename of temp cache file to real name failed! " + vrl.safe() + ".tmp");
	                        }
	                    }
	                }
	            }
            }catch(Exception e){
            	// Errors whose text contains "exists" are ignored and logout still runs. Any other
            	// error is rethrown after logout.
            	if((""+e).toLowerCase().indexOf("exists")<0){
            		// A failure during this logout is swallowed, so the original error is the one
            		// rethrown.
            		try {
            			c.logout();
            		} catch (Exception e2) {
            		}
            		throw e;
            	}
            }
            // Reached on success, or after an error whose text contains "exists".
            c.logout();
        } catch (Exception e) {
            // The outer catch records the error on the task instead of letting it escape run.
            drainLog(true);
            this.error = e;
            msg(e);
            log(false, e.toString(), null);
        }
        if (fake_item != null) {
        	newItems.remove(fake_item);
        }
    }
}
