/*
 * Runs AS4 jobs by passing request Properties to the server through the bridge's reflectively
 * found as4 method. In run, pull mode delegates to pull. Other modes filter the items:
 * non-matching items and directories pass straight to newItems, and the rest go to send, either as
 * one bundled message or one message per file. The send method turns each item into a local file,
 * builds the request and reads the status back onto the items. Temp files that localFile records
 * in the shared dawn vector are deleted in run's finally block.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Vector;

public class As4Task extends Task {
	//   as4_mode         send (default) | pull | queue
	//   as4_partner      the agreement this job hands to or pulls from
	//   as4_bundle       true: all files in one message; otherwise one message per file
	//   as4_max_messages (pull) how many messages to take in one call (default 100)

	public As4Task(Properties task, Vector items, Properties info, Vector orig_item_list) {
		super(task, items, info, orig_item_list);
	}

	/**
	 * Runs synchronously and always returns null.
	 */
	public Task go() { this.run(); return null; }

	@Override
	public void run() {
		// Collects the temp files downloaded by localFile; the finally block deletes them whether
		// the job succeeds or throws.
		Vector dawn = new Vector();
		try {
			// Any mode other than pull sends; only "queue" turns on the queue flag.
			String mode = prefs.getProperty("as4_mode", "send").trim().toLowerCase();
			if (mode.equals("pull")) {
				pull();
				return;
			}
			Vector send = new Vector();
			for (int i = 0; i < items.size(); i++) {
				Start.checkStatus(tracker, this);
				Properties item = (Properties) items.elementAt(i);
				lastItem = item;
				// The filter is variable-substituted per item and URL-decoded before being matched
				// against the decoded item url.
				String pattern = Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter", "*"), item, info));
				String file = Common.url_decode(item.getProperty("url", ""));
				if (!Common.do_search(pattern, file, false, 0)) {
					newItems.addElement(item);
					continue;
				}
				if (item.getProperty("type", "FILE").equalsIgnoreCase("DIR")) {
					newItems.addElement(item);
					continue;
				}
				send.addElement(item);
			}
			// Nothing to send is not an error: the job logs a message and ends with no error set.
			if (send.isEmpty()) {
				msg("AS4: no files to send.");
				return;
			}
			// The agreement is resolved against the first item's variables and used for every
			// message in this run.
			String agreement = replace_vars_line(prefs.getProperty("as4_partner", ""), (Properties) send.elementAt(0), info).trim();
			if (agreement.equals(""))
				throw new Exception("AS4: the task names no agreement (as4_partner)");
			if (prefs.getProperty("as4_bundle", "false").equals("true"))
				send(agreement, send, dawn, mode.equals("queue"));
			else
				for (int i = 0; i < send.size(); i++) {
					Vector one = new Vector();
					one.addElement(send.elementAt(i));
					send(agreement, one, dawn, mode.equals("queue"));
				}
		} catch (Exception e) {
			// Items already handled stay in newItems; items after the failing message are not
			// added.
			error = e;
			msg(e);
			log(false, e.toString(), null);
		} finally {
			for (int i = 0; i < dawn.size(); i++)
				((File) dawn.elementAt(i)).delete();
		}
	}

	void send(String agreement, Vector items2, Vector dawn, boolean queue) throws Exception {
		Start.checkStatus(tracker, this);
		StringBuffer files = new StringBuffer();
		StringBuffer mimeTypes = new StringBuffer();
		for (int i = 0; i < items2.size(); i++) {
			Properties item = (Properties) items2.elementAt(i);
			lastItem = item;
			// Builds two newline-separated lists that line up by position. The MIME type comes
			// from prefs, so every file gets the same value; with two files and no type set this
			// gives "\n\n".
			files.append(localFile(item, dawn).getAbsolutePath()).append('\n');
			String mime = prefs.getProperty("as4_mime_type", "").trim();
			mimeTypes.append(mime).append('\n');
		}
		Properties req = new Properties();
		req.put("op", queue ? "queue" : "send");
		req.put("partner", agreement);
		req.put("files", files.toString());
		req.put("mime_types", mimeTypes.toString());
		String c = replace_vars_line(prefs.getProperty("as4_conversation", ""), (Properties) items2.elementAt(0), info).trim();
		if (!c.equals(""))
			req.put("conversation", c);
		// Falls back from job_name to scheduleName to an empty string.
		req.put("job", info == null ? "" : info.getProperty("job_name", info.getProperty("scheduleName", "")));
		msg("AS4: " + (queue ? "queueing " : "sending ") + items2.size() + " file" + (items2.size() == 1 ? "" : "s") + (queue ? " for " : " to ") + agreement);
		Properties res = call(req);
		// An error key means the call itself failed, so it is checked before any status is copied
		// onto items.
		if (res.getProperty("error") != null)
			throw new Exception("AS4: " + res.getProperty("error"));
		String status = res.getProperty("status", "");
		// All files in one message share the same status and message ids.
		for (int i = 0; i < items2.size(); i++) {
			Properties item = (Properties) items2.elementAt(i);
			item.put("as4_status", status);
			item.put("as4_message_id", res.getProperty("message_id", ""));
			item.put("as4_receipt_message_id", res.getProperty("receipt_message_id", ""));
			item.put("as4_detail", res.getProperty("detail", ""));
		}
		// QUEUED counts as success only in queue mode; in send mode it reaches the DONE check
		// below and throws.
		if (queue && status.equals("QUEUED")) {
			// Queued for the partner to pull, not sent.
			for (int i = 0; i < items2.size(); i++) {
				Properties item = (Properties) items2.elementAt(i);
				newItems.addElement(item);
				addStat(item, true);
				log(true, "AS4 queued for " + agreement + " to pull, message " + res.getProperty("message_id", ""), item);
			}
			msg("AS4: queued for " + agreement + " to pull, message " + res.getProperty("message_id", ""));
			return;
		}
		if (!status.equals("DONE"))
			throw new Exception("AS4: " + agreement + " " + res.getProperty("error_code", "") + " " + res.getProperty("detail", "") + " (message " + res.getProperty("message_id", "") + ")");
		for (int i = 0; i < items2.size(); i++) {
			Properties item = (Properties) items2.elementAt(i);
			newItems.addElement(item);
			addStat(item, true);
			log(true, "AS4 sent, receipt " + res.getProperty("receipt_message_id", ""), item);
		}
		msg("AS4: delivered to " + agreement + ", message " + res.getProperty("message_id", "") + ", receipt " + res.getProperty("receipt_message_id", "") + " after " + res.getProperty("attempts", "1") + " attempt(s)");
	}

	void pull() throws Exception {
		// The incoming items pass through unchanged.
		for (int i = 0; i < items.size(); i++)
			newItems.addElement(items.elementAt(i));
		// With no items, variables are substituted against an empty Properties.
		Properties first = items.isEmpty() ? new Properties() : (Properties) items.elementAt(0);
		String agreement = replace_vars_line(prefs.getProperty("as4_partner", ""), first, info).trim();
		if (agreement.equals(""))
			throw new Exception("AS4: the task names no agreement (as4_partner)");
		Properties req = new Properties();
		req.put("op", "pull");
		req.put("partner", agreement);
		req.put("max", prefs.getProperty("as4_max_messages", "100").trim());
		req.put("job", info == null ? "" : info.getProperty("job_name", info.getProperty("scheduleName", "")));
		msg("AS4: pulling from " + agreement);
		Properties res = call(req);
		if (res.getProperty("error") != null)
			throw new Exception("AS4: " + res.getProperty("error"));
		String files = res.getProperty("files", "");
		int n = 0;
		// Each line is url, name, size, message id and path, separated by tabs; the -1 limit keeps
		// empty trailing fields. For example, "u\tn" gives name "n", size "0" and an empty message
		// id.
		for (String line : files.split("\n")) {
			if (line.trim().equals(""))
				continue;
			String[] f = line.split("\t", -1);
			Properties item = new Properties();
			item.put("url", f[0]);
			item.put("name", f.length > 1 ? f[1] : Common.last(f[0]));
			item.put("the_file_name", item.getProperty("name"));
			item.put("size", f.length > 2 ? f[2] : "0");
			item.put("type", "FILE");
			item.put("as4_message_id", f.length > 3 ? f[3] : "");
			item.put("as4_partner", agreement);
			if (f.length > 4)
				item.put("the_file_path", f[4]);
			newItems.addElement(item);
			addStat(item, true);
			log(true, "AS4 pulled from " + agreement + ", message " + item.getProperty("as4_message_id"), item);
			n++;
		}
		String status = res.getProperty("status", "");
		msg("AS4: pulled " + res.getProperty("messages", "0") + " message(s), " + n + " file(s) from " + agreement + (res.getProperty("detail", "").equals("") ? "" : ": " + res.getProperty("detail")));
		// The throw comes after the pulled files are added, so they stay in newItems even when the
		// status is FAILED or RETRYABLE.
		if (status.equals("FAILED") || status.equals("RETRYABLE"))
			throw new Exception("AS4: pulling from " + agreement + " " + res.getProperty("error_code", "") + " " + res.getProperty("detail", ""));
	}

	File localFile(Properties item, Vector dawn) throws Exception {
		VRL vrl = new VRL(item.getProperty("url", ""));
		// A local file is used in place; anything else is downloaded to a temp file.
		if (vrl.getProtocol().equalsIgnoreCase("file")) {
			File f = new File(vrl.getPath());
			// A file URL that is not a regular file falls through to the download path.
			if (f.isFile())
				return f;
		}
		// Characters outside letters, digits, dot, underscore and dash become underscores in the
		// temp name. The file goes into dawn before the download, so a partial copy is still
		// deleted.
		File dest = File.createTempFile("as4-", "-" + vrl.getName().replaceAll("[^A-Za-z0-9._-]", "_"));
		dawn.addElement(dest);
		GenericClient c = Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", clientLogIn);
		try {
			setClientConfig(prefs, c, vrl);
			c.setupConfig(GenericClient.copyConnectionItems(item), item);
			// S3 clients log in with the parent directory of the path; other clients log in with
			// an empty path.
			if (c instanceof S3CrushClient)
				c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
			else
				c.login(vrl.getUsername(), vrl.getPassword(), "");
			try (InputStream in = c.download(vrl.getPath(), 0L, -1L, true);
					OutputStream out = new FileOutputStream(dest)) {
				byte[] b = new byte[65536];
				int n;
				while ((n = in.read(b)) >= 0) {
					// Checks the job status between 64 KiB chunks, so a long copy can be
					// interrupted.
					Start.checkStatus(tracker, this);
					out.write(b, 0, n);
				}
			}
		} finally {
			// Logout failures are ignored, so they never replace the download's result or
			// exception.
			try {
				c.logout();
			} catch (Exception e) {
			}
		}
		return dest;
	}

	Properties call(Properties req) throws Exception {
		if (task_bridge == null)
			throw new Exception("AS4: this job engine has no link to the server");
		// The bridge's as4 method is looked up reflectively.
		Method m;
		try {
			// The method is looked up by the name as4 with a single Properties parameter; if it is
			// absent, the server offers no AS4.
			m = task_bridge.getClass().getMethod("as4", Properties.class);
		} catch (NoSuchMethodException e) {
			throw new Exception("AS4: this CrushMFT has no AS4");
		}
		Object res = m.invoke(task_bridge, req);
		// A null or non-Properties return is treated as no answer.
		if (!(res instanceof Properties))
			throw new Exception("AS4: the server gave no answer");
		return (Properties) res;
	}
}
