package branevik.server;

import branevik.handlers.Common;
import branevik.handlers.Log;

import java.util.Properties;
import java.util.Vector;

// Share notifications: the share can have the server email the share's email-to
// address(es) on downloads from the share and/or uploads to it. Stored on the
// share user as plain properties (share_notify_downloads=true, share_notify_uploads=true,
// share_notify_to=addr,addr).
public class ShareNotify
{
	public static final String DOWNLOADS = "share_notify_downloads";
	public static final String UPLOADS = "share_notify_uploads";
	public static final String TO = "share_notify_to";
	public static final int MAX_ADDRESSES = 10;
	static final String IDLE_SECONDS = "120";
	public static final String TEMPLATE_DOWNLOAD = "Share Download Notify";//name of the email template that overrides the built-in mail.
	public static final String TEMPLATE_UPLOAD = "Share Upload Notify";
	/**
	 * The domain needs at least one dot after it, so an address like user@localhost is rejected.
	 */
	static final String ADDRESS = "[A-Za-z0-9._+'-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+";
	public static final String EDIT = "share_notify_edit";//marks that the edit form offered the notify controls.

	// Takes the notify fields out of the request and validates them. Mutates request.
	// Returns null when they were accepted or ignored, otherwise an error message.
	public static String fromRequest(Properties request, Vector web_customizations, Properties user, boolean interactive)
	{
		boolean downloads = request.getProperty(DOWNLOADS, "").trim().equalsIgnoreCase("true");
		boolean uploads = request.getProperty(UPLOADS, "").trim().equalsIgnoreCase("true");
		String to = Common.url_decode(request.getProperty(TO, "")).trim();
		// Raw values are removed before any early return, so ignored or rejected input never stays
		// in the request.
		request.remove(DOWNLOADS);													//don't let raw checkbox/address values ride into the share's own fields
		request.remove(UPLOADS);
		request.remove(TO);

		if(!downloads && !uploads)
			return null;															//nothing to persist; no error.
		if(request.getProperty("shareUsername", "false").equalsIgnoreCase("true"))
			return null;															//not persisted for this kind of share.
		if(interactive && !customization(web_customizations, "shareWindowNotifyVisible"))
			return null;															//controls hidden: do not persist.
		return settle(request, downloads, uploads, to, web_customizations, user, interactive);
	}

	// Same, for editing an existing share: returns an error or null, having left (accepted)
	// or cleared the fields and the EDIT marker.
	public static String fromEdit(Properties request, Vector web_customizations, Properties user)
	{
		boolean present = request.containsKey(DOWNLOADS) || request.containsKey(UPLOADS) || request.containsKey(TO);
		boolean downloads = request.getProperty(DOWNLOADS, "").trim().equalsIgnoreCase("true");
		boolean uploads = request.getProperty(UPLOADS, "").trim().equalsIgnoreCase("true");
		String to = Common.url_decode(request.getProperty(TO, "")).trim();
		request.remove(DOWNLOADS);
		request.remove(UPLOADS);
		request.remove(TO);
		// The marker is cleared before anything else, so a client-sent share_notify_edit never
		// reaches applyEdit; it is set again below only when the form really offered the controls.
		request.remove(EDIT);
		if(!present || !customization(web_customizations, "shareWindowNotifyVisible"))
			return null;															//the form did not offer the controls.
		request.put(EDIT, "true");
		// EDIT stays set with no fields in the request, so applyEdit clears the share's settings.
		if(!downloads && !uploads)
			return null;															//off again is not an error, and needs no address.
		return settle(request, downloads, uploads, to, web_customizations, user, true);
	}

	static String settle(Properties request, boolean downloads, boolean uploads, String to, Vector web_customizations, Properties user, boolean interactive)
	{
		// Own-email-only replaces what was typed only on interactive saves; when the user has no
		// email either, the empty-list error follows.
		if(to.equals("") || (interactive && customization(web_customizations, "shareWindowNotifyOwnEmailOnly")))
			to = ownAddress(user);													//blank, or pinned to your own email: not what you typed.
		String checked = addresses(to);
		if(checked == null)
			return "Error: Notifications need plain email addresses, at most " + MAX_ADDRESSES + ".";
		if(checked.equals(""))
			return "Error: Notifications need an email address. Enter one, or ask your administrator to add one to your account.";
		if(downloads)
			request.put(DOWNLOADS, "true");
		if(uploads)
			request.put(UPLOADS, "true");
		request.put(TO, checked);
		return null;
	}

	// Writes the edited notify fields into the share's info; without EDIT in the request
	// the settings are left exactly as they are.
	public static void applyEdit(Properties request, Properties info, String share_user)
	{
		if(!request.getProperty(EDIT, "").equals("true"))
			return;
		info.remove(DOWNLOADS);													//written fresh.
		info.remove(UPLOADS);
		info.remove(TO);
		boolean downloads = request.getProperty(DOWNLOADS, "").equals("true");
		boolean uploads = request.getProperty(UPLOADS, "").equals("true");
		// The list is checked again here; an invalid one leaves all three fields removed, which
		// turns notices off.
		String to = addresses(request.getProperty(TO, ""));
		if(!downloads && !uploads)
			Log.log("SERVER", 1, "Share " + share_user + ": activity notices turned off.");
		else if(to == null || to.equals(""))
			Log.log("SERVER", 0, "Share " + share_user + ": activity notices not changed to an invalid address list; they are off.");
		else
		{
			if(downloads)
				info.put(DOWNLOADS, "true");
			if(uploads)
				info.put(UPLOADS, "true");
			info.put(TO, to);
			Log.log("SERVER", 1, "Share " + share_user + ": activity notices (" + (downloads ? "downloads" : "") + (downloads && uploads ? ", " : "") + (uploads ? "uploads" : "") + ") to " + to);
		}
	}

	// A plain, comma-separated, deduplicated list of addresses, then "" when empty, or null
	// when a part fails to look like one or there are too many. Commas, semicolons and
	// whitespace are separators on the way in.
	public static String addresses(String to)
	{
		// A missing list reads as empty (""), not as invalid (null), so callers report "need an
		// address" instead.
		if(to == null)
			return "";
		String good = "";
		int count = 0;
		String[] parts = to.trim().split("[,;\\s]+");
		for(int x = 0; x < parts.length; x++)
		{
			String address = parts[x].trim();
			if(address.equals(""))
				continue;
			if(address.length() > 254 || !address.matches(ADDRESS))
				return null;
			if(("," + good.toLowerCase() + ",").indexOf("," + address.toLowerCase() + ",") < 0)	//case-insensitive duplicate removal
			{
				// Only distinct addresses count, so twelve entries that reduce to ten are still
				// accepted.
				count++;
				if(count > MAX_ADDRESSES)
					return null;//too many to notify for
				good = good + (good.equals("") ? "" : ",") + address;
			}
		}
		return good;
	}

	// your own email address; "" when there isn't one.
	public static String ownAddress(Properties user)
	{
		if(user == null)
			return "";
		String email = user.getProperty("email", "").trim();
		if(email.equals(""))
			email = user.getProperty("ldap_mail", "").trim();
		return email;
	}

	// visibility and own-email-only mode come from the web customizations.
	public static boolean offered(Vector web_customizations) { return customization(web_customizations, "shareWindowNotifyVisible"); }
	public static boolean ownEmailOnly(Vector web_customizations) { return customization(web_customizations, "shareWindowNotifyOwnEmailOnly"); }

	// Admin-side save: validates the three notify fields when present, otherwise keeps
	// the existing ones. Returns null, or an error message.
	public static String fromAdmin(Properties info, Properties existing)
	{
		String[] keys = new String[]{DOWNLOADS, UPLOADS, TO};
		boolean present = info.containsKey(DOWNLOADS) || info.containsKey(UPLOADS) || info.containsKey(TO);
		if(!present)
		{
			// Absent fields mean the form did not carry them, not that they were turned off.
			for(int x = 0; existing != null && x < keys.length; x++)		//fields absent: keep the existing ones
				if(existing.get(keys[x]) != null)
					info.put(keys[x], existing.get(keys[x]));
			return null;
		}
		boolean downloads = info.getProperty(DOWNLOADS, "").trim().equalsIgnoreCase("true");
		boolean uploads = info.getProperty(UPLOADS, "").trim().equalsIgnoreCase("true");
		String to = addresses(info.getProperty(TO, ""));
		// Fields are removed before validation, so on an error the info holds no notify fields at
		// all.
		for(int x = 0; x < keys.length; x++)
			info.remove(keys[x]);
		if(!downloads && !uploads)
			return null;													//turned off: the fields stay removed
		if(to == null)
			return "Notifications need plain email addresses, at most " + MAX_ADDRESSES + ".";
		if(to.equals(""))
			return "Notifications need an email address.";
		if(downloads)
			info.put(DOWNLOADS, "true");
		if(uploads)
			info.put(UPLOADS, "true");
		info.put(TO, to);
		return null;
	}

	static boolean customization(Vector web_customizations, String key)
	{
		for(int x = 0; web_customizations != null && x < web_customizations.size(); x++)
		{
			Object item = web_customizations.elementAt(x);
			if(item instanceof Properties)
			{
				Properties cust = (Properties) item;
				// The first Properties entry with this key decides; no entry means false, so the
				// controls are hidden by default.
				if(cust.getProperty("key", "").equals(key))
					return cust.getProperty("value", "").trim().equalsIgnoreCase("true");
			}
		}
		return false;
	}

	// Adds "events" rules to the share user so the server emails the share's addresses:
	// one for downloads, one for uploads (with delete/rename/makedir), each sent after
	// IDLE_SECONDS of idle time.
	public static void addEvents(Properties info, Properties u, String share_user)
	{
		boolean downloads = info.getProperty(DOWNLOADS, "").equals("true");
		boolean uploads = info.getProperty(UPLOADS, "").equals("true");
		if(!downloads && !uploads)
			return;
		String to = addresses(info.getProperty(TO, ""));					//defensive: use only a plain address list
		if(to == null || to.equals(""))
		{
			Log.log("SERVER", 0, "Share " + share_user + ": activity notices skipped, the share has no valid addresses.");
			return;
		}
		// An existing events Vector is appended to; any other value under "events" is replaced by
		// a new Vector.
		Vector events = (u.get("events") instanceof Vector) ? (Vector) u.get("events") : null;
		if(events == null)
		{
			events = new Vector();
			u.put("events", events);
		}
		if(downloads)
			events.addElement(event(true, to, share_user));
		if(uploads)
			events.addElement(event(false, to, share_user));
		Log.log("SERVER", 1, "Share " + share_user + ": activity notices (" + (downloads ? "downloads" : "") + (downloads && uploads ? ", " : "") + (uploads ? "uploads" : "") + ") to " + to);
	}

	// one events rule, with 'smtp_from' and the built-in mail, overridden by a saved
	// email template of the matching name when there is one.
	static Properties event(boolean download, String to, String share_user)
	{
		Properties event = new Properties();
		event.put("name", (download ? "ShareNotifyDownload:" : "ShareNotifyUpload:") + share_user);
		event.put("id", (download ? "share_notify_download" : "share_notify_upload"));
		event.put("event_user_action_list", (download ? "(download)" : "(upload)(delete)(rename)(makedir)"));
		event.put("event_always_cb", "true");
		event.put("event_now_cb", "false");
		// With IDLE_SECONDS at 120 this reads "(idle_120)".
		event.put("event_after_list", "(idle_" + IDLE_SECONDS + ")");
		event.put("event_action_list", "(send_email)");
		event.put("event_plugin_list", "");
		event.put("to", to);
		event.put("cc", "");
		event.put("bcc", "");
		event.put("from", ServerStatus.SG("smtp_from"));
		event.put("subject", (download ? "Files were downloaded from your share {user_name}" : "Files were uploaded to or changed in your share {user_name}"));
		event.put("body", builtInBody(download, ServerStatus.BG("smtp_html")));
		Properties template = Common.get_email_template(download ? TEMPLATE_DOWNLOAD : TEMPLATE_UPLOAD);//a saved template of that name overrides the built-ins above.
		if(template != null)
		{
			// A blank template sender keeps smtp_from, but cc, bcc, subject and body are always
			// taken from the template, even when blank.
			if(!template.getProperty("emailFrom", "").trim().equals(""))
				event.put("from", template.getProperty("emailFrom"));
			event.put("cc", template.getProperty("emailCC", ""));
			event.put("bcc", template.getProperty("emailBCC", ""));
			event.put("subject", template.getProperty("emailSubject", ""));
			event.put("body", template.getProperty("emailBody", ""));
		}
		return event;
	}

	// The default email body: intro, the share's name, when it ends, the visitor's IP, and
	// one <LINE> per file.
	static String builtInBody(boolean download, boolean html)
	{
		String br = (html ? "<br/>\r\n" : "\r\n");
		String body = (download ? "Files were downloaded from a share you made." : "Files were uploaded to or changed in a share you made.") + br + br;
		body = body + "Share: {user_name}" + br;
		body = body + "Ends: {user_expire}" + br;
		body = body + "Visitor IP: {user_ip}" + br + br;
		// The LINE block repeats once per file; in HTML the break sits inside it so each file gets
		// its own line.
		body = body + "<LINE>{the_file_path} ({the_file_size_formatted})" + (html ? "<br/>" : "") + "</LINE>";
		return body;
	}
}
