/*
 * Sends one email for all items that match the source filter, or one email per matching item when
 * loop_items is true. Sender, recipients, subject and body are filled in from the matching items.
 * Local FILE items can go as attachments, and remote items are passed as connection descriptors.
 * Sending goes through the task bridge's sendEmail method, or direct SMTP when smtp_custom is set
 * or there is no bridge, and is retried until the result contains "SUCCESS". A final failure
 * raises an invalid_email alert through the bridge, then an exception that records the error and
 * passes lastItem on.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.File_B;
import com.branevik.client.File_S;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Properties;
import java.util.Vector;

public class EmailTask extends Task {
public EmailTask(Properties prefs, Vector items, Properties info, Vector threads) {
	super(prefs, items, info, threads);
}
/**
 * Runs synchronously and returns no follow-up task.
 */
public Task go() {
	run();
	return null;
}
public void run(){
	use_safe_url = true;
	Properties fake_item = null;
	try {
		Vector itemsFound = newList();
		// A placeholder item is queued only when the body has no per-line markers, so an email
		// still goes out with no input. It is removed from newItems at the end.
		if (items.size() == 0 && prefs.getProperty("emailBody", "").toUpperCase().indexOf("<LINE>") < 0 && prefs.getProperty("emailBody", "").indexOf("{line_start}") < 0) {
			fake_item = new Properties();
			fake_item.put("url", "virtual://nothing");
			fake_item.put("name", "fake empty name");
			fake_item.put("the_file_name", "fake empty name");
			fake_item.put("the_file_path", "/nothing/");
			items.addElement(fake_item);
		}

		new Vector();

		for (int x = 0; x < items.size(); x++) {
			Start.checkStatus(this.tracker, this);
			Properties item = (Properties) items.elementAt(x);
			lastItem = item;
			String url = item.getProperty("url");

			String sourceFilter = prefs.getProperty("sourceFilter");
			try {
				sourceFilter = replace_vars_line(sourceFilter, item, info);
			} catch (Exception e) {
				msg(e);
			}
			if (Common.do_search(replace_vars_line(Common.url_decode(sourceFilter), item, info), Common.url_decode(url), false, 0)) {
				Start.checkStatus(this.tracker, this);
				itemsFound.addElement(item);
				addStat(item, true);
				// With process_first, collection stops at the first match.
				if (prefs.getProperty("process_first", "false").equals("true")) {
					break;
				}
			}
		}

		msg("Processing email for " + itemsFound.size() + " items.");
		if (itemsFound.size() > 0) {
			Vector itemsFound2 = (Vector) itemsFound.clone();
			// Without loop_items, nothing is removed from itemsFound2, so this loop ends only
			// through the break after a successful send or the thrown exception.
			while (itemsFound2.size() > 0) {
				File_B[] files = null;
				Vector remoteFiles = new Vector();

				if (prefs.getProperty("loop_items", "false").equalsIgnoreCase("true")) {
					files = new File_B[1];
					itemsFound = new Vector();
					itemsFound.addElement((Properties) itemsFound2.remove(0));
				} else {
					files = new File_B[itemsFound.size()];
				}
				for (int x = 0; x < itemsFound.size(); x++) {
					Start.checkStatus(this.tracker, this);
					Properties item = (Properties) itemsFound.elementAt(x);
					// DIR items leave their slot in files null, so the array can hold nulls.
					if (item.getProperty("the_file_type", item.getProperty("type", "FILE")).equalsIgnoreCase("DIR")) {
					} else {
						lastItem = item;
						// handle remote files here...
						if (new VRL(item.getProperty("url")).getProtocol().toUpperCase().equals("FILE")) {
							files[x] = new File_B(new VRL(item.getProperty("url")).getPath());
						} else {
							// TEXT: and SQL: items have no file content to attach and are only
							// reported.
							if (!item.getProperty("url").toUpperCase().startsWith("TEXT:") && !item.getProperty("url").toUpperCase().startsWith("SQL:")) {
								
								// remote file
								Properties p = new Properties();
								p.put("vrl", new VRL(item.getProperty("url")));
								Properties settings = GenericClient.copyConnectionItems(item);
								p.put("prefs", settings);
								remoteFiles.add(p);
							} else{
								msg("Skip item. Unprocessable protocol. Exclude items with protocol: " + item.getProperty("url") + " via Exclude Task or filter out them using the current task's source filter!");
							}
						}
					}
				}
				// When attachFiles is off, the collected local and remote attachments are dropped,
				// and only the items' values are used in the message.
				if (prefs.getProperty("attachFiles", "false").equals("true") == false) {
					files = null;
					remoteFiles = new Vector();
				} else {
					msg("Processing email attachments for " + files.length + " items.");
				}
				String from = replace_vars(prefs.getProperty("emailFrom", ""), itemsFound, info);
				String reply_to = replace_vars(prefs.getProperty("emailReplyTo", ""), itemsFound, info);
				String to = replace_vars(prefs.getProperty("emailTo", ""), itemsFound, info);
				String cc = replace_vars(prefs.getProperty("emailCc", ""), itemsFound, info);
				String bcc = replace_vars(prefs.getProperty("emailBcc", ""), itemsFound, info);
				String subject = replace_vars(prefs.getProperty("emailSubject", ""), itemsFound, info);
				String body = replace_vars(prefs.getProperty("emailBody", ""), itemsFound, info);

				Start.checkStatus(this.tracker, this);
				msg("to:" + to + " cc:" + cc + " bcc:" + bcc);
				msg("from:" + from);
				msg("reply_to:" + reply_to);
				msg("subject:" + subject);
				msg("body:" + body);
				String emailResult = "";

				Vector fileMimeTypes = new Vector();
				if (prefs.getProperty("load_mime_types", "false").equals("true")) {
					try {
						BufferedReader mimeIn = new BufferedReader(new FileReader(new File_S(System.getProperty("crushmft.web") + "WebInterface/mime_types.txt")));
						for (String s = mimeIn.readLine(); s != null; s = mimeIn.readLine()) {
							// Each line is rewritten with the type first: ".txt text/plain"
							// becomes "text/plain txt".
							if (s.startsWith(".") && s.contains(" ")) {
								fileMimeTypes.add(s.substring(s.indexOf(" ") + 1, s.length()) + " " + s.substring(1, s.indexOf(" ")));
							}
						}
						mimeIn.close();
					} catch (Exception e) {
						msg(e);
					}
				}

				int retries = Integer.parseInt(prefs.getProperty("retry", "1"));
				// retry is the total number of attempts. 0 is raised to 1 so at least one send
				// happens.
				if (retries == 0) {
					retries = 1;
				}
				for (int x = 0; x < retries; x++) {
					try {
						if (task_bridge != null && prefs.getProperty("smtp_custom", "false").equals("false")) {
							// The bridge method is found and called by reflection with ten
							// arguments in a fixed order. Its result is turned into a string and
							// checked for "SUCCESS".
							emailResult = "" + task_bridge.getClass().getDeclaredMethod("sendEmail", new Class[] { String.class, String.class, String.class, String.class, String.class, String.class, String.class, File_B[].class, Vector.class, Vector.class }).invoke(task_bridge, new Object[] { to, cc, bcc, from, reply_to, subject, body, files, fileMimeTypes,remoteFiles });
						} else {
							emailResult = Common.send_mail("127.0.0.1", to, cc, bcc, from, reply_to, subject, body, prefs.getProperty("smtp_server", ""), prefs.getProperty("smtp_user", ""), prefs.getProperty("smtp_pass", ""),
									prefs.getProperty("smtp_ssl", "false").equals("true"), prefs.getProperty("smtp_html", "false").equals("true"), // allow html or not
									files, fileMimeTypes,remoteFiles);
						}
						if (emailResult.toUpperCase().indexOf("SUCCESS") >= 0) {
							break;
						}
					} catch (Exception e) {
						msg(e);
						msg("Retry: " + (x + 1));
					}
					// The delay in seconds follows every unsuccessful attempt, including the last.
					Thread.sleep(Integer.parseInt(prefs.getProperty("delay", "1")) * 1000);
				}
				msg("email results:" + emailResult);
				if (emailResult.toUpperCase().indexOf("SUCCESS") < 0) {
					Properties m = new Properties();
					m.put("result", emailResult);
					m.put("body", body);
					m.put("subject", subject);
					m.put("to", to);
					m.put("from", from);
					m.put("reply_to", (reply_to == null ? "" : reply_to));
					m.put("cc", cc);
					m.put("bcc", bcc);
					try {
						if (task_bridge != null){
							task_bridge.getClass().getDeclaredMethod("runPluginMessageAlert", new Class[] { String.class, Properties.class }).invoke(task_bridge, new Object[] { "invalid_email", m });
						}
					} catch (Exception e) {
						msg(e);
					}
					// The exception message is the send result, and the catch below records it as
					// the task error.
					throw new Exception(emailResult);
				} else {
					log(true, "true", itemsFound);
					if (!prefs.getProperty("loop_items", "false").equalsIgnoreCase("true")) {
						break;
					} else {
						// In loop mode, loop_delay seconds pass between emails.
						Thread.sleep(Integer.parseInt(prefs.getProperty("loop_delay", "0")) * 1000);
					}
				}
			}
		}
		// Every input item is passed on, not just the matched ones.
		newItems = items;
	} catch (Exception e) {
		drainLog(true);
		this.error = e;
		msg(Thread.currentThread().getName() + ":" + e);
		msg(e);
		log(false, e.toString(), null);

		// On failure, the item being handled is added to the output if it is not already there.
		if (inList(newItems, lastItem) == false) {
			newItems.addElement(lastItem);
		}
	}
	if(fake_item != null){
		this.newItems.remove(fake_item);
	}

}
}
