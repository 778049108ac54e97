/*
 * Runs one mail job pass: it checks a license level, connects to a mail store through the helper,
 * optionally opens a copy folder, then hands each fetched message to processMessage with a shared
 * request of context. The destination client returned by one call is passed into the next, so one
 * connection is reused across messages. On failure the last handled message may be marked unread,
 * and the finally block logs out, closes folders and store, and restores the date field.
 */
package tasks;

import com.branevik.client.GenericClient;
import com.branevik.utils.mail.Flags;
import com.branevik.utils.mail.Folder;
import com.branevik.utils.mail.Message;
import com.branevik.utils.mail.Store;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class PopImapTask extends Task{
	public PopImapTask(Properties prefs, Vector items, Properties info, Vector threads){
		super(prefs, items, info, threads);
	}
	
	public void run(){
		try{
			// verify license is ok
			if (Integer.parseInt(com.branevik.client.Common.System2.getProperty("enterprise_level", "0"))<=0)
				throw new Exception("This server's license does not include jobs. It is in Business.");
			
			
			
			int skipped = 0;
			// Incoming items are carried over first; the same vector goes to processMessage, which
			// can add to it.
			newItems.addAll(items);
			
			QualaLor.Start.checkStatus(tracker, this);
			Folder srcMailFolder = null;
			Folder dstMailFolder = null;
			Store mailStore = null;
			
			// The date field is overwritten by per-message dates below, so its starting value is
			// kept and restored in the finally block.
			Date originalDate = d;
			Message lastMessage = null;
			// Stays -1 until a message that was not expunged is handled, and is only used in the
			// unread log line.
			int last_x = -1;
			GenericClient c_dest = null;
			try{
				Vector log_msgs = new Vector<String>();
				try{
					// for POP/IMAP/Gmail
					Properties connect_results = com.branevik.job.utils.MailProtocolHelper.connectMailStore(prefs);
					srcMailFolder = (Folder)connect_results.remove("srcMailFolder");
					mailStore = (Store)connect_results.remove("mailStore");
				}finally{
					while(log_msgs.size() > 0){
						Object o = log_msgs.remove(0);
						if(o instanceof String){
							msg((String)o);
						}else if(o instanceof Exception){
							msg((Exception)o);
						}
					}
				}
				
				if(!prefs.getProperty("mail_copy_folder", "").equals("")){
					dstMailFolder = mailStore.getFolder(prefs.getProperty("mail_copy_folder", ""));
				}
				if(dstMailFolder!=null){
					// 2 = read-write
					dstMailFolder.open(2);
				}
				
				// The third argument is true only when mail_unread, after variable replacement,
				// equals "true" ignoring case.
				Message messages[] = com.branevik.job.utils.MailProtocolHelper.getMessages(srcMailFolder, prefs, replace_vars_line(prefs.getProperty("mail_unread"), new Properties(), info).equalsIgnoreCase("true"));
				msg("Found "+messages.length+" messages.");
				
				int processed = 0;
				for(int x=0; x<messages.length; x++){
					// With process_first set, the loop stops after the first processed message;
					// skipped or errored ones don't count, so with message 0 skipped and 1
					// processed it stops before 2.
					if(processed>0 && prefs.getProperty("process_first", "false").equals("true"))
						break;
					QualaLor.Start.checkStatus(tracker, this);
					Message message = messages[x];
					Properties req = new Properties();
					req.put("message", message);
					req.put("index", String.valueOf(x));
					req.put("prefs", prefs);
					req.put("newItems", newItems);
					req.put("task_tools", getTaskTools());
					if(srcMailFolder!=null)
						req.put("srcMailFolder", srcMailFolder);
					if(dstMailFolder!=null)
						req.put("dstMailFolder", dstMailFolder);
					if(c_dest!=null)
						req.put("c_dest", c_dest);
					if(clientLogIn!=null)
						req.put("clientLogIn", clientLogIn);
					Properties res = com.branevik.job.utils.MailProtocolHelper.processMessage(req);
					// Carry the returned client into the next request so later messages use it.
					if(res.containsKey("c_dest")){
						c_dest = (GenericClient)res.get("c_dest");
					}
						
					// A result without a status counts as an error.
					String status = res.getProperty("status", "error");
					// Expunged messages leave lastMessage, last_x and the date untouched.
					if(!status.equals("expunged")){
						lastMessage = message;
						last_x = x;
						if(res.containsKey("date"))
							d = (Date)res.get("date");
						
						if(status.equals("skipped")){
							skipped++;
							// With log_first_skipped on, only the first 10 skips are logged; the
							// 11th and later are silent.
							if(prefs.getProperty("log_first_skipped", "false").equals("true") && skipped>10){
								// Don't print anything.
							}else{
								msg("Skipping message " + x + " since " + res.getProperty("skip_reason")+":"+prefs.getProperty("mail_host")+":"+prefs.getProperty("mail_port")+":"+prefs.getProperty("mail_inbox", "Inbox")+":"+res.getProperty("from")+":"+res.getProperty("subject"));
							}
						}else if(status.equals("error")){
						}else if(status.equals("processed")){
							processed++;
						}
					}
				}
				msg("Finished processing "+processed+" messages.");
			}catch(Exception e){
				msg(e);
				// lastMessage is null here when the failure came before any message was handled,
				// so nothing is flagged.
				if(replace_vars_line(prefs.getProperty("mail_read"), new Properties(), info).equalsIgnoreCase("true")){
					msg("Marking message "+last_x+" as unread due to failure with extraction.");
					if(lastMessage!=null)
						lastMessage.setFlag(Flags.Flag.SEEN, false);
				}
				// The finally block runs before the outer catch receives this.
				throw e;
			}finally{
				// Logout errors are ignored so the folders and store still get closed.
				try{if(c_dest!=null) c_dest.logout();}catch(Exception e){}
				if(srcMailFolder!=null){
					try{srcMailFolder.close(true);}catch(Exception e){msg(e);}
				}
				if(dstMailFolder!=null){
					try{dstMailFolder.close(true);}catch(Exception e){msg(e);}
				}
				if(mailStore!=null){
					try{mailStore.close();}catch(Exception e){msg(e);}
				}
				d = originalDate;
			}
		}catch(Exception e){
			error = e;
			msg(e);
			// This is a log of the JOB'S activity
			log(false, e.toString(), null);
			drainLog(true);
			// lastItem is appended only when inList does not already find it in newItems.
			if(lastItem!=null && !inList(newItems, lastItem)){
				newItems.addElement(lastItem);
			}
		}
	}
}
