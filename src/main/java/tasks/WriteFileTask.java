package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * Writes a file for each item that matches sourceFilter (once when there are none): destPath is
 * the file's url and file_content its text, both with the item's variables, written as UTF-8.
 * With write_append the text is added to the end of a file that is there. The items go on, and
 * each file written is added to them unless it is among them already.
 */
public class WriteFileTask extends Task {

	public WriteFileTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	@Override
	public void run() {
		Properties fake_item = null;
		GenericClient c = null;
		String last_root = "";
		try {
			newItems.addAll(items);
			if (items.size() == 0) {
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				items.addElement(fake_item);
			}
			for (int x = 0; x < items.size(); x++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				if (!Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(item.getProperty("url", "")), false, 0))
					continue;
				VRL vrl = new VRL(Common.dots(replace_vars_path(prefs.getProperty("destPath", ""), item, info)));
				if (vrl.getPath().endsWith("/"))
					throw new Exception("destPath names a folder, not a file: " + vrl.safe());
				String root = vrl.getProtocol() + ":" + vrl.getUsername() + ":" + vrl.getPassword() + ":" + vrl.getHost() + ":" + vrl.getPort();
				// One client while the server stays the same.
				if (c == null || !root.equals(last_root)) {
					if (c != null)
						c.logout();
					c = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
					setClientConfig(prefs, c, vrl);
					c.setupConfig(GenericClient.copyConnectionItems(item), item);
					c.login(vrl.getUsername(), vrl.getPassword(), "WriteFile");
					last_root = root;
				}
				byte[] b = replace_vars_line(prefs.getProperty("file_content", ""), item, info).getBytes("UTF8");
				long start = 0;
				if (prefs.getProperty("write_append", "false").equals("true")) {
					Properties stat = c.stat(vrl.getPath());
					if (stat != null)
						start = Long.parseLong(stat.getProperty("size", "0"));
				}
				msg("Writing " + b.length + " bytes" + (start > 0 ? " after byte " + start : "") + " to " + vrl.safe());
				c.makedirs(Common.all_but_last(vrl.getPath()));
				OutputStream out = c.upload(vrl.getPath(), start, start == 0, true);
				try {
					out.write(b);
				} finally {
					out.close();
				}
				Properties file = c.stat(vrl.getPath());
				if (file != null && !listed(vrl.toString())) {
					file.put("url", vrl.toString());
					file.put("the_file_name", file.getProperty("name"));
					file.put("the_file_path", Common.all_but_last(vrl.getPath()));
					file.put("the_file_size", file.getProperty("size"));
					newItems.addElement(file);
					addStat(file, true);
				}
				log(true, "true", item);
				if (prefs.getProperty("process_first", "false").equals("true"))
					break;
			}
		} catch (Exception e) {
			error = e;
			drainLog(true);
			msg(e);
			log(false, e.toString(), null);
		} finally {
			try {
				if (c != null)
					c.logout();
			} catch (Exception e) {
				msg(e);
			}
			drainLog();
		}
		if (fake_item != null) {
			items.remove(fake_item);
			newItems.remove(fake_item);
		}
	}

	/** Whether an item of the url is among the new items. */
	boolean listed(String url) {
		for (int x = 0; x < newItems.size(); x++)
			if (url.equals(((Properties) newItems.elementAt(x)).getProperty("url")))
				return true;
		return false;
	}
}
