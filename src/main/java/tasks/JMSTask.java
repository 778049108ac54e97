/*
 * Connects to a JMS provider using properties loaded from the jms_config_data pref, then either
 * sends items as messages or stores received messages as files, chosen by jms_producer_mode or
 * jms_consumer_mode. run loads the config and logs it with values passed through maskIfSecret. It
 * opens the client through getJMSClient and disconnects it in finally. In producer mode each
 * matching item becomes a custom text or bytes message, or the file's bytes. In consumer mode up
 * to a set number of polls each store one message as an uploaded file that is stat'ed into
 * newItems. Any Throwable is recorded in this.error, and lastItem is kept in newItems.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;
import com.branevik.job.utils.jms.CrushFTPJMSClient;
import com.branevik.job.utils.jms.CrushFTPJMSConsumer;
import com.branevik.job.utils.jms.CrushFTPJMSProducer;
import com.branevik.utils.fips.Fips;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.naming.InitialContext;

public class JMSTask extends Task {
	/**
	 * run sets this field and resets it to null in its finally after disconnecting; sendMessages
	 * and consumeMessages use it in between.
	 */
	CrushFTPJMSClient jms_client = null;

	public JMSTask(Properties prefs, Vector items, Properties info, Vector track_forward) {
		super(prefs, items, info, track_forward);
	}

	public Task go() {
		run();
		return null;
	}

	@Override
	public void run() {
		if (Fips.on()) {
			Fips.inForce("task.driver", "the JMS task (its client library)");
		}
		try {
			// JNDI resolves classes through the thread's context class loader, so it is pointed at
			// the shared loader before the InitialContext below; a failure here is only logged.
			Thread.currentThread().setContextClassLoader(com.branevik.client.Common.common_classLoader);
		} catch (Exception e) {
			msg(e);
		}
		try {
			Properties fake_item = null;
			// The placeholder goes into items so that items.get(0) and elementAt(0) have an item
			// to read.
			if (this.items.size() == 0) {
				fake_item = new Properties();
				fake_item.put("url", "virtual://nothing");
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", "/nothing/");
				items.addElement(fake_item);
			}

			msg("Starting JMS processing...");
			Properties p = new Properties();
			if (!prefs.getProperty("jms_config_data", "").equals("")) {
				msg("Loading JMS config...");
				try {
					// Variables in the config text are filled from the first item, then the text
					// is parsed as a properties file. A parse error is logged, and the run goes on
					// with whatever loaded.
					ByteArrayInputStream bais = new ByteArrayInputStream(replace_vars_line(prefs.getProperty("jms_config_data", ""), (Properties) items.get(0), info).getBytes("UTF8"));
					p.load(bais);
				}catch(Exception e) {
					msg(e);
				}
			}

			// Set SASL mechanisms if not specified
			if (!p.containsKey("sasl.enabled.mechanisms")) {
				// PLAIN is used unless the config sets sasl.enabled.mechanisms.
				p.put("sasl.enabled.mechanisms", "PLAIN");
			}

			// Log the JMS configuration with secrets masked
			msg("JMSTask: JMS properties:");
			
			Enumeration<?> keys = p.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement().toString();
                
                String value = CrushFTPJMSClient.maskIfSecret(key, p.getProperty(key));
                
                msg("JMS Config -> " + key + " = " + value);
            }

			// Create InitialContext
			new InitialContext(p).close();
			jms_client = getJMSClient(p);
			// Producer mode wins when both flags are "true"; with neither flag set, the client
			// only connects and disconnects.
			if (prefs.getProperty("jms_producer_mode", "false").equals("true")) {
				sendMessages();
			} else if (prefs.getProperty("jms_consumer_mode", "false").equals("true")) {
				consumeMessages();
			}
		} catch (Throwable t) {
		    // Throwables that are not Exceptions are wrapped, keeping their cause in the message,
		    // so error always holds an Exception.
		    Exception e = (t instanceof Exception) ? (Exception)t
                    : new Exception("Error: " + t + (t.getCause() != null ? " <- " + t.getCause() : ""), t);
			
			this.error = e;
			drainLog(true);
			msg(e);
			log(false, e.toString(), null);
			// lastItem is set by sendMessages; it is appended only if newItems does not already
			// hold it.
			if (!inList(newItems, lastItem)) {
				newItems.addElement(lastItem);
			}
		} finally {
			if (jms_client != null) {
				try {
					jms_client.disconnect();
				} catch (Exception e) {
					msg(e);
				}
				jms_client = null;
			}
		}
	}

	private void consumeMessages() throws Exception {
		msg("Processing incoming messages with JMS Consumer...");
		Long.parseLong(prefs.getProperty("jms_consumer_timeout", "1000"));
		// max defaults to 10, and a negative value becomes 1; zero means no polls at all.
		long max = Long.parseLong(prefs.getProperty("jms_consumer_max_message", "10"));
		if (max < 0) {
			max = 1;
		}
		CrushFTPJMSConsumer consumer = null;
		try {

			consumer = jms_client.getConsumer();
			String made_path = null;
			// Each pass handles at most one message. An empty poll sleeps 300 ms and still uses a
			// pass, so max bounds polls rather than messages received.
			for (int x = 0; x < max; x++) {
				Start.checkStatus(this.tracker, this);
				Properties m_info = consumer.loadMessage();
				if (m_info == null) {
					Thread.sleep(300);
				} else {
					// The store folder comes from message properties plus info, and a slash is
					// appended so it names a folder.
					String url = replace_vars_path(prefs.getProperty("jms_message_store_url", ""), m_info, info);
					if (!url.endsWith("/")) {
						url += "/";
					}
					VRL vrl = new VRL(url);
					// Build the file name from the pattern and replace unsafe characters
					String file_name = replace_vars_path(prefs.getProperty("jms_filename_pattern", "test.txt"), m_info, this.info);
					// Characters that are unsafe in file names become '_', so "a/b:c.txt" turns
					// into "a_b_c.txt" before Common.dots is applied.
					file_name = com.branevik.client.Common.dots(file_name.trim().replace(':', '_').replace('/', '_').replace('\\', '_').replace('\t', '_').replace('\"', '_').replace('*', '_').replace('|', '_').replace('<', '_').replace('>', '_').replace('?', '_').replace('^', '_'));

					// A fresh client is taken for each message and logged out in the finally
					// below.
					GenericClient c = getClient(vrl, prefs, (Properties) items.elementAt(0));
					// Folders are made whenever a message resolves to a new store folder.
					if (!vrl.getPath().equals(made_path)) {
						msg("Making folders for:" + new VRL(Common.all_but_last(vrl.toString())).safe());
						c.makedirs(vrl.getPath());// make folders
						made_path = vrl.getPath();
					}
					OutputStream out = c.upload(vrl.getPath() + file_name, 0L, true, true);
					try {
						// The stream is nulled after a successful close, so catch and finally can
						// tell the upload finished.
						consumer.consumeMessage(out);
						out.close();
						out = null;
						Properties item = c.stat(vrl.getPath() + file_name);
						msg("Proccessed message. Message stored at :  " + VRL.safe(item));
						// Message properties are merged into the stat result, which is then added
						// to newItems and the stats.
						item.putAll(m_info);
						newItems.addElement(item);
						addStat(item, true);
					} catch (Exception e) {
						msg(e);
						// Abort is sent only while the upload stream is still open.
						if (out != null && c != null) {// abort the partial upload
							c.doCommand("abort");
						}
						// Only the 10 MB size-limit error is swallowed; any other error is
						// rethrown after abort and logout.
						if(!e.toString().contains("Error: Message processing failed: Size limit exceeded 10 MB.")) {
							throw e;
						}
						
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (Exception e) {
							}
						}
						if (c != null) {
							c.logout();
						}
					}
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (consumer != null) {
				try {
					consumer.close();
				} catch (Exception e) {
					msg(e);
				}
			}
		}
		msg("Finished processing incoming messages with JMS Consumer...");
	}

	private void sendMessages() throws Exception {
		msg("Processing items with JMS Producer...");
		// Each item gets its own producer, which finally closes even on continue or break.
		for (int x = 0; x < items.size(); x++) {
			Start.checkStatus(tracker, this);
			CrushFTPJMSProducer producer = null;
			try {
				producer = jms_client.getProducer();
			
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				String url = item.getProperty("url");
				// Items whose url does not match the sourceFilter pattern are skipped; both sides
				// are url-decoded first.
				if (!com.branevik.client.Common.do_search(com.branevik.client.Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, this.info)), com.branevik.client.Common.url_decode(url), false, 0)) {
					continue;
				}
				Start.checkStatus(this.tracker, this);
				VRL vrl = new VRL(url);
				// The custom message is sent with the current item's variables, and newItems
				// becomes items. Text wins over bytes, and with neither flag nothing is sent.
				// Without loop_items the loop stops after this first matching item.
				if (prefs.getProperty("jms_custom_message", "false").equals("true")) {//send plain message
					msg("JMSTask one item only...");
					String message = replace_vars_line(prefs.getProperty("jms_message", ""), item, info);
					if (prefs.getProperty("jms_custom_message_text", "false").equals("true")) {
						producer.send(message);
					} else if (prefs.getProperty("jms_custom_message_bytes", "false").equals("true")) {
						producer.sendBytes(message.getBytes("UTF-8"));
					}
					msg("Sent custom message. Path: " + vrl.getPath());
					newItems = items;
					if (prefs.getProperty("loop_items", "false").equals("true")) {
						continue;
					}
					break;
				} else if (vrl.getPath().endsWith("/")) {
					continue;
				}

				if (prefs.getProperty("jms_send_file_message", "false").equals("true")) {
					msg("JMSTask item :" + vrl.safe());
					GenericClient c = getClient(vrl, this.prefs, item);
					try {
						Start.checkStatus(tracker, this);
						Properties size_check = c.stat(vrl.getPath());
						// Files over 10 * 1024 * 1024 = 10485760 bytes are skipped before
						// download.
						if (Long.parseLong(size_check.getProperty("size")) > 10 * 1024 * 1024) {
							msg("Skip item :" + vrl.safe() + " as it is greater than 10 MB.");
							continue;
						}
						InputStream in = c.download(vrl.getPath(), 0, -1, true);
						producer.sendBytes(in, item);
					} catch (Exception e) {
						throw e;
					} finally {
						if (c != null) {
							c.logout();
						}
					}
					// Logging, stats and newItems happen only after the send succeeded and the
					// client logged out.
					log(true, "true", item);
					addStat(item, true);
					newItems.add(item);
				}
				// process_first stops the loop after the first item that reached this point.
				if (prefs.getProperty("process_first", "false").equals("true")) {
					break;
				}
			} finally {
				if (producer != null) {
					producer.close();
				}
			}
		}
		msg("Finished processing items with JMS Producer...");
	}

	/**
	 * Connects before returning; if connect throws, the exception reaches run's catch and the
	 * field stays null.
	 */
	public CrushFTPJMSClient getJMSClient(Properties p) throws Exception {
		CrushFTPJMSClient jms_client = CrushFTPJMSClient.createClient(p, prefs, getTaskTools());
		jms_client.connect();
		return jms_client;
	}
}
