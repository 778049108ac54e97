/*
 * Saves mailbox messages from Microsoft Graph as files and hands them on as items. run takes one
 * token, lists the folder with a single GET, and for each message builds mail_item, saves either
 * its attachments or its MIME content through a storage client made on the first message, stats
 * each saved file into an item, then deletes or marks the message read. Every Graph request goes
 * through call on the one shared HttpClient; messagesUrl and token are also used by test. The
 * storage client is logged out in the finally block.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.OAuthClient;
import com.branevik.client.VRL;
import com.branevik.job.utils.MailProtocolHelper;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Properties;
import java.util.Vector;

/**
 * Saves the messages of a hosted (Microsoft 365) mailbox, over Microsoft Graph: the messages of
 * ms_mails_folder (Inbox) of the mailbox ms_mails_mailbox, only the unread ones with
 * ms_mails_unread, at most ms_mails_max (50). Each is saved to ms_mails_download_url as .eml, or
 * its attachments with ms_mails_attachments; then marked read (ms_mails_read) or deleted
 * (ms_mails_delete). The token comes from the OAuth connection profile ms_mails_oauth_profile
 * (its client credentials, with the scope Graph asks for); ms_mails_graph_url is Graph's address.
 * The files saved are the task's new items, with mail_from, mail_subject and mail_date.
 */
public class MicrosoftMailsTask extends Task {

	public MicrosoftMailsTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	@Override
	public void run() {
		GenericClient c = null;
		try {
			// The token is fetched once and used for every call of the run.
			String token = token(prefs);
			String base = messagesUrl(prefs);
			int max = Integer.parseInt(prefs.getProperty("ms_mails_max", "50").trim());
			// Only this one page is read, so at most max messages are handled per run.
			String query = "?$top=" + max + "&$select=id,subject,from,receivedDateTime,hasAttachments";
			if (prefs.getProperty("ms_mails_unread", "false").equals("true"))
				query += "&$filter=" + Common.url_encode("isRead eq false");
			JSONArray messages = (JSONArray) ((JSONObject) JSONValue.parse(call("GET", base + query, token, null))).get("value");
			msg("Found " + messages.size() + " messages.");
			for (int x = 0; x < messages.size(); x++) {
				Start.checkStatus(tracker, this);
				JSONObject m = (JSONObject) messages.get(x);
				String id = "" + m.get("id");
				Properties mail_item = new Properties();
				JSONObject from = (JSONObject) m.get("from");
				JSONObject address = from == null ? null : (JSONObject) from.get("emailAddress");
				// A message with no sender gives an empty mail_from rather than failing.
				mail_item.put("mail_from", address == null ? "" : "" + address.get("address"));
				mail_item.put("mail_subject", m.get("subject") == null ? "" : "" + m.get("subject"));
				mail_item.put("mail_date", m.get("receivedDateTime") == null ? "" : "" + m.get("receivedDateTime"));
				mail_item.put("mail_id", id);
				// The folder can use the message's values as variables; the trailing "/" makes it
				// a folder the saved names are appended to.
				String path = replace_vars_path(prefs.getProperty("ms_mails_download_url", ""), mail_item, info);
				if (!path.endsWith("/"))
					path += "/";
				VRL vrl = new VRL(path);
				// The client is made and logged in only for the first message and reused for the
				// rest.
				if (c == null) {
					c = Common.getClientReplication(vrl.toString(), "QualaLor7", clientLogIn, prefs.getProperty("name", ""));
					setClientConfig(prefs, c, vrl);
					c.login(vrl.getUsername(), vrl.getPassword(), "MicrosoftMails");
				}
				c.makedirs(vrl.getPath());
				// The id is url-encoded so it stays one path segment.
				String message_url = base + "/" + Common.url_encode(id);
				Vector saved = new Vector();
				if (prefs.getProperty("ms_mails_attachments", "false").equals("true")) {
					JSONArray attachments = (JSONArray) ((JSONObject) JSONValue.parse(call("GET", message_url + "/attachments", token, null))).get("value");
					for (int xx = 0; attachments != null && xx < attachments.size(); xx++) {
						JSONObject a = (JSONObject) attachments.get(xx);
						// Attachments that carry no contentBytes are skipped.
						if (a.get("contentBytes") == null)
							continue;
						// The MIME decoder accepts line breaks in the Base64 text.
						saved.addElement(save(c, vrl, MailProtocolHelper.safeName("" + a.get("name")), java.util.Base64.getMimeDecoder().decode("" + a.get("contentBytes"))));
					}
				} else {
					// The index keeps messages with the same subject apart: a third message with
					// subject Report gives Report_2.eml, a blank subject gives message_2.eml,
					// after safeName.
					String name = MailProtocolHelper.safeName(mail_item.getProperty("mail_subject").trim().equals("") ? "message" : mail_item.getProperty("mail_subject")) + "_" + x + ".eml";
					saved.addElement(save(c, vrl, name, call("GET", message_url + "/$value", token, null).getBytes("UTF8")));
				}
				for (int xx = 0; xx < saved.size(); xx++) {
					Properties item = c.stat(vrl.getPath() + saved.elementAt(xx));
					item.put("url", vrl.toString() + Common.url_encode("" + saved.elementAt(xx)));
					item.put("the_file_name", item.getProperty("name"));
					item.put("the_file_path", vrl.getPath());
					item.put("the_file_size", item.getProperty("size"));
					// Put after the stat fields, so the mail fields replace any of the same name.
					item.putAll(mail_item);
					lastItem = item;
					newItems.addElement(item);
					addStat(item, true);
					log(true, "true", item);
				}
				msg("Saved " + saved.size() + " file(s) of message " + x + " from " + mail_item.getProperty("mail_from") + ":" + mail_item.getProperty("mail_subject"));
				// Reached only after every file of the message is saved, so a failed save leaves
				// the message in the mailbox; delete takes precedence over read when both are set.
				if (prefs.getProperty("ms_mails_delete", "false").equals("true"))
					call("DELETE", message_url, token, null);
				else if (prefs.getProperty("ms_mails_read", "false").equals("true"))
					call("PATCH", message_url, token, "{\"isRead\":true}");
				if (prefs.getProperty("process_first", "false").equals("true"))
					break;
			}
		} catch (Exception e) {
			error = e;
			drainLog(true);
			msg(e);
			log(false, e.toString(), null);
			if (lastItem != null && !inList(newItems, lastItem))
				newItems.addElement(lastItem);
		} finally {
			try {
				if (c != null)
					c.logout();
			} catch (Exception e) {
				msg(e);
			}
		}
	}

	/**
	 * Returns the name so the caller can stat and build the url of the file it wrote.
	 */
	String save(GenericClient c, VRL vrl, String name, byte[] b) throws Exception {
		OutputStream out = c.upload(vrl.getPath() + name, 0, true, true);
		try {
			out.write(b);
		} finally {
			out.close();
		}
		return name;
	}

	/** The Graph address of the messages of the mailbox's folder. */
	static String messagesUrl(Properties prefs) {
		String graph = prefs.getProperty("ms_mails_graph_url", "https://graph.microsoft.com/v1.0").trim();
		// A trailing "/" is stripped so the joined path has no double slash.
		if (graph.endsWith("/"))
			graph = graph.substring(0, graph.length() - 1);
		// Mailbox and folder are url-encoded as path segments.
		return graph + "/users/" + Common.url_encode(prefs.getProperty("ms_mails_mailbox", "").trim()) + "/mailFolders/" + Common.url_encode(prefs.getProperty("ms_mails_folder", "Inbox").trim()) + "/messages";
	}

	/** The access token of the task's OAuth connection profile. */
	static String token(Properties prefs) throws Exception {
		GenericClient oauth = OAuthClient.getClient(prefs.getProperty("ms_mails_oauth_profile", ""));
		// OAuthClient.getClient gives null when the profile name is unknown.
		if (oauth == null)
			throw new Exception("ms_mails_oauth_profile names no OAuth connection profile.");
		try {
			// The profile's stat of "" carries the token; logout runs in the finally whether or
			// not one was found.
			String token = oauth.stat("").getProperty("access_token", "");
			if (token.equals(""))
				throw new Exception("The OAuth connection profile gave no access token.");
			return token;
		} finally {
			oauth.logout();
		}
	}

	/** One Graph call; its answer, or an exception naming the status and Graph's error. */
	static String call(String method, String url, String token, String body) throws Exception {
		// Each request may take 60 seconds; the connect limit of 30 seconds comes from the shared
		// client.
		HttpRequest.Builder rq = HttpRequest.newBuilder(new URI(url)).timeout(Duration.ofSeconds(60)).header("Authorization", "Bearer " + token).header("Accept", "application/json");
		if (body != null)
			rq.header("Content-Type", "application/json");
		rq.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
		HttpResponse<String> r = graph.send(rq.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		// Any status outside 200-299 throws; the query string is cut from the url shown, and the
		// body is passed through Common.maskedRefusal with the token and 512.
		if (r.statusCode() < 200 || r.statusCode() > 299)
			throw new Exception("Microsoft Graph answered " + r.statusCode() + " to " + method + " " + url.substring(0, url.indexOf("?") < 0 ? url.length() : url.indexOf("?")) + ": " + Common.maskedRefusal(r.body(), token, 512));
		return r.body();
	}

	/**
	 * One client for all Graph calls of all these tasks.
	 */
	static final HttpClient graph = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

	/** The connection test: a token, and the folder's first message. */
	public static String test(Properties prefs) throws Exception {
		String token = token(prefs);
		// Asks for one message id only, just to prove the token and the folder work.
		JSONArray messages = (JSONArray) ((JSONObject) JSONValue.parse(call("GET", messagesUrl(prefs) + "?$top=1&$select=id", token, null))).get("value");
		return "SUCCESS: signed in, the folder " + prefs.getProperty("ms_mails_folder", "Inbox") + " of " + prefs.getProperty("ms_mails_mailbox", "") + " answered" + (messages.size() == 0 ? " with no messages." : ".");
	}
}
