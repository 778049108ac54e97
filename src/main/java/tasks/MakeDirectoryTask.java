/*
 * Creates a directory, for each item whose URL matches the source filter, at the destination path
 * resolved against that item. One client connection is reused while consecutive targets share
 * protocol, user, password, host and port. With no items, a placeholder item pointing at the
 * resolved destination is added so one directory is still made; it is removed from the output at
 * the end. The items go on as they arrived, and on error the last item handled is added to them if
 * it is not already there.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;

import java.util.Properties;
import java.util.Vector;

public class MakeDirectoryTask extends Task {

	public MakeDirectoryTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	/**
	 * Targets already made by this task object, keyed by their URL string, are skipped on later
	 * items.
	 */
	Properties prior_creates = new Properties();

	@Override
	public void run() {
		Properties fake_item = null;
		try {
			newItems = (Vector) items.clone();
			if (items.size() == 0) {
				String destPath = replace_vars_path(prefs.getProperty("destPath"), info, info);
				fake_item = new Properties();
				fake_item.put("url", destPath);
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", new VRL(destPath).getPath());
				items.addElement(fake_item);
			}

			GenericClient c = null;
			String last_root = "";
			try {
				for (int x = 0; x < items.size(); x++) {
					Start.checkStatus(tracker, this);
					Properties item = (Properties) items.elementAt(x);
					lastItem = item;

					String url = item.getProperty("url");

					if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(url), false, 0)) {
						Start.checkStatus(tracker, this);
						String url2 = replace_vars_path(prefs.getProperty("destPath"), item, info);

						// sanitize
						url2 = Common.dots(url2);
						if (url2.indexOf(":////") < 0) {
							url2 = Common.replace_str(url2, "\\", "/");
							url2 = Common.replace_str(url2, "://", ":\\\\");
							url2 = Common.replace_str(url2, "//", "/");
							url2 = Common.replace_str(url2, ":\\\\", "://");
						}

						VRL vrl = new VRL(url2);
						if (prior_creates.containsKey("" + vrl)) {
							if (prefs.getProperty("name").toLowerCase().endsWith("_debug")) {
								msg("Directory already exists, skipping creation: " + vrl.safe());
							}
						} else {
							msg("MakeDirectory:" + vrl.safe());

							Properties tempPrefs = GenericClient.copyConnectionItems(item);
							// this file MUST have the NEW simplified location
							// VRL,
							// because we know we need a folder here, not a file
							// based on a source path.
							String new_root = vrl.getProtocol() + ":" + vrl.getUsername() + ":" + vrl.getPassword() + ":" + vrl.getHost() + ":" + vrl.getPort();
							// The client is replaced only when the connection details change, and
							// the old one is logged out first.
							if (c == null || last_root.equals(new_root) == false) {
								if (c != null) {
									c.logout();
								}
								drainLog();
								c = Common.getClientReplication(vrl.toString(), "QualaLor7", null, prefs.getProperty("name", ""));
								c.setupConfig(tempPrefs, item);
								setClientConfig(prefs, c, vrl);
								// The S3 client logs in with the parent of the target path; the
								// other clients use a fixed label.
								if (c instanceof S3CrushClient) {
									c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
								} else {
									c.login(vrl.getUsername(), vrl.getPassword(), "MakeDirectory");
								}
								last_root = new_root;
							}

							Start.checkStatus(tracker, this);
							try {
								c.makedirs(vrl.getPath());
								prior_creates.put("" + vrl, "");
							} catch (Exception e) {
								// An error whose text mentions "exists" counts as success, but
								// that target is not added to prior_creates.
								if (("" + e).toLowerCase().indexOf("exists") < 0) {
									throw e;
								}
							}
							log(true, "true", item);
							addStat(item, true);
							// With process_first set, the loop stops after the first directory is
							// handled.
							if (prefs.getProperty("process_first", "false").equals("true")) {
								break;
							}
						}
					}
				}
			} finally {
				// Logging out in finally closes the client even when an item fails.
				if (c != null)
					c.logout();
				drainLog();
			}
		} catch (Exception e) {
			error = e;
			drainLog(true);
			msg(e);
			log(false, e.toString(), null);
			if (inList(newItems, lastItem) == false)
				newItems.addElement(lastItem);
		}
		if (fake_item != null)
			newItems.remove(fake_item);
	}

}
