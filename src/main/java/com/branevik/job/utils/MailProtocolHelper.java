package com.branevik.job.utils;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;
import com.branevik.utils.mail.Folder;
import com.branevik.utils.mail.Message;
import com.branevik.utils.mail.Store;

import jakarta.mail.Address;
import jakarta.mail.Flags;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.search.FlagTerm;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * The mailbox side of the PopImap task: logs in to a POP3 or IMAP mailbox, lists its messages
 * and saves each one (the message as .eml, or its attachments) to the task's mail_path.
 *
 * Settings: mail_protocol (imap, imaps, pop3, pop3s), mail_host, mail_port, mail_user,
 * mail_pass (stored encrypted), mail_inbox (Inbox), mail_path, mail_attachments (true: the
 * attachments, not the message), mail_from_filter, mail_subject_filter, mail_read,
 * mail_delete, and the copy folder the task opens (mail_copy_folder).
 */
public class MailProtocolHelper {

	/** The store and its source folder, open for reading (and writing when messages are changed). */
	public static Properties connectMailStore(Properties prefs) throws Exception {
		String protocol = prefs.getProperty("mail_protocol", "imaps").trim().toLowerCase();
		Properties props = new Properties();
		props.put("mail.store.protocol", protocol);
		props.put("mail." + protocol + ".connectiontimeout", "30000");
		props.put("mail." + protocol + ".timeout", "60000");
		if (prefs.getProperty("mail_trust_all", "false").equals("true"))
			props.put("mail." + protocol + ".ssl.trust", "*");
		Session session = Session.getInstance(props);
		jakarta.mail.Store store = session.getStore(protocol);
		String port = prefs.getProperty("mail_port", "").trim();
		String pass = prefs.getProperty("mail_pass", "");
		if (!pass.equals(""))
			pass = Common.encryptDecrypt(pass, false);
		store.connect(prefs.getProperty("mail_host", "").trim(), port.equals("") ? -1 : Integer.parseInt(port), prefs.getProperty("mail_user", "").trim(), pass);
		Properties p = new Properties();
		Store mailStore = new Store(store);
		p.put("mailStore", mailStore);
		try {
			Folder folder = mailStore.getFolder(prefs.getProperty("mail_inbox", "Inbox"));
			boolean changes = prefs.getProperty("mail_read", "false").equals("true") || prefs.getProperty("mail_delete", "false").equals("true");
			folder.open(changes ? jakarta.mail.Folder.READ_WRITE : jakarta.mail.Folder.READ_ONLY);
			p.put("srcMailFolder", folder);
		} catch (Exception e) {
			mailStore.close();
			throw e;
		}
		return p;
	}

	/** The folder's messages, oldest first; only those not yet seen when unread (POP3 keeps no flags: all). */
	public static Message[] getMessages(Folder srcMailFolder, Properties prefs, boolean unread) throws Exception {
		jakarta.mail.Folder f = srcMailFolder.folder;
		jakarta.mail.Message[] found;
		if (unread && f.getPermanentFlags().contains(Flags.Flag.SEEN))
			found = f.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false));
		else
			found = f.getMessages();
		Message[] messages = new Message[found.length];
		for (int x = 0; x < found.length; x++)
			messages[x] = new Message(found[x]);
		return messages;
	}

	/**
	 * Saves one message. The request holds message, index, prefs, newItems, task_tools and the
	 * folders; c_dest, when given, is the destination client to reuse. The result holds status
	 * (processed, skipped or expunged), date, from, subject, skip_reason and c_dest; a failure
	 * throws.
	 */
	public static Properties processMessage(Properties req) throws Exception {
		Properties prefs = (Properties) req.get("prefs");
		TaskTools tools = (TaskTools) req.get("task_tools");
		jakarta.mail.Message m = ((Message) req.get("message")).message;
		Vector newItems = (Vector) req.get("newItems");
		Properties res = new Properties();
		if (req.containsKey("c_dest"))
			res.put("c_dest", req.get("c_dest"));
		String from = addresses(m.getFrom());
		String subject = m.getSubject() == null ? "" : m.getSubject();
		Date date = m.getSentDate() != null ? m.getSentDate() : m.getReceivedDate();
		res.put("from", from);
		res.put("subject", subject);
		if (date != null)
			res.put("date", date);
		Properties mail_item = new Properties();
		mail_item.put("mail_from", from);
		mail_item.put("mail_to", addresses(m.getRecipients(jakarta.mail.Message.RecipientType.TO)));
		mail_item.put("mail_subject", subject);
		mail_item.put("mail_date", date == null ? "" : "" + date.getTime());
		mail_item.put("mail_index", req.getProperty("index", ""));
		String skip = skipReason(prefs, tools, mail_item, from, subject);
		if (skip != null) {
			res.put("status", "skipped");
			res.put("skip_reason", skip);
			return res;
		}
		String path = tools.replace_vars_path(prefs.getProperty("mail_path", ""), mail_item);
		if (!path.endsWith("/"))
			path += "/";
		VRL vrl = new VRL(path);
		GenericClient c = (GenericClient) res.get("c_dest");
		boolean created = c == null;
		Vector saved = new Vector();
		try {
			if (c == null) {
				c = Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", (Vector) req.get("clientLogIn"));
				tools.setClientConfig(prefs, c, vrl);
				if (c instanceof S3CrushClient)
					c.login(vrl.getUsername(), vrl.getPassword(), vrl.getPath());
				else
					c.login(vrl.getUsername(), vrl.getPassword(), "PopImap");
				c.makedirs(vrl.getPath());
				res.put("c_dest", c);
			}
			if (prefs.getProperty("mail_attachments", "false").equals("true"))
				saveAttachments(m, c, vrl, saved, tools);
			else {
				String name = safeName(subject.trim().equals("") ? "message" : subject) + "_" + req.getProperty("index", "0") + ".eml";
				OutputStream out = c.upload(vrl.getPath() + name, 0, true, true);
				try {
					m.writeTo(out);
				} finally {
					out.close();
				}
				saved.addElement(name);
			}
			for (int x = 0; x < saved.size(); x++) {
				Properties item = c.stat(vrl.getPath() + saved.elementAt(x));
				item.put("url", vrl.toString() + Common.url_encode("" + saved.elementAt(x)));
				item.put("the_file_name", item.getProperty("name"));
				item.put("the_file_path", vrl.getPath());
				item.put("the_file_size", item.getProperty("size"));
				item.putAll(mail_item);
				newItems.addElement(item);
				tools.addStat(item, true);
			}
		} catch (Exception e) {
			if (created && c != null) {
				try {
					c.logout();
				} catch (Exception e2) {
				}
			}
			throw e;
		}
		tools.msg("Saved " + saved.size() + " file(s) of message " + req.getProperty("index") + " from " + from + ":" + subject);
		if (req.containsKey("dstMailFolder"))
			((Folder) req.get("dstMailFolder")).folder.appendMessages(new jakarta.mail.Message[] { m });
		if (prefs.getProperty("mail_read", "false").equals("true"))
			m.setFlag(Flags.Flag.SEEN, true);
		if (prefs.getProperty("mail_delete", "false").equals("true")) {
			m.setFlag(Flags.Flag.DELETED, true);
			res.put("status", "expunged");
		} else
			res.put("status", "processed");
		return res;
	}

	/** Why the message is skipped by the task's from and subject filters, or null. */
	static String skipReason(Properties prefs, TaskTools tools, Properties mail_item, String from, String subject) {
		String from_filter = tools.replace_vars_line(prefs.getProperty("mail_from_filter", ""), mail_item).trim();
		if (!from_filter.equals("") && !Common.do_search(from_filter, from, false, 0))
			return "the sender does not match " + from_filter;
		String subject_filter = tools.replace_vars_line(prefs.getProperty("mail_subject_filter", ""), mail_item).trim();
		if (!subject_filter.equals("") && !Common.do_search(subject_filter, subject, false, 0))
			return "the subject does not match " + subject_filter;
		return null;
	}

	static void saveAttachments(Part p, GenericClient c, VRL vrl, Vector saved, TaskTools tools) throws Exception {
		if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) p.getContent();
			for (int x = 0; x < mp.getCount(); x++)
				saveAttachments(mp.getBodyPart(x), c, vrl, saved, tools);
			return;
		}
		String name = p.getFileName();
		if (name == null || !(Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition()) || Part.INLINE.equalsIgnoreCase(p.getDisposition())))
			return;
		name = safeName(MimeUtility.decodeText(name));
		tools.checkJobStatus();
		InputStream in = p.getInputStream();
		OutputStream out;
		try {
			out = c.upload(vrl.getPath() + name, 0, true, true);
		} catch (Exception e) {
			in.close();
			throw e;
		}
		try {
			Common.copyStreams(in, out, true, true);
		} finally {
			out.close();
			in.close();
		}
		saved.addElement(name);
	}

	static String addresses(Address[] a) {
		String s = "";
		for (int x = 0; a != null && x < a.length; x++)
			s += (x > 0 ? ", " : "") + a[x];
		return s;
	}

	/** A file name from a subject or an attachment's name: no path or reserved characters. */
	public static String safeName(String s) {
		return Common.dots(s.trim().replace(':', '_').replace('/', '_').replace('\\', '_').replace('\t', '_').replace('"', '_').replace('*', '_').replace('|', '_').replace('<', '_').replace('>', '_').replace('?', '_').replace('\r', '_').replace('\n', '_'));
	}
}
