/*
 * Sends each task item to an AS2 partner and passes the results on as new items for the next task.
 * run() first checks the license feature list, hands off to As2V2Door when as2_engine is v2, and
 * refuses the v1 engine while FIPS mode is on. Otherwise a background thread matches posted
 * messages to MDN receipts by oid in As2Msg.mdnResponses, while the calling thread fetches, signs
 * and encrypts each item and POSTs it with retries. The two threads share as2_sent_items,
 * mdn_errors and the volatile sending and waiting flags: the sender clears sending when it is
 * done, then waits for the receipt thread to clear waiting before it reports.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.As2Msg;
import com.branevik.client.Common;
import com.branevik.client.File_U;
import com.branevik.client.GenericClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.VRL;
import com.branevik.client.Worker;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Properties;
import java.util.Vector;

/**
 * AS2 send task. With job param {@code as2_engine=v2} a send goes to
 * {@link As2V2Door}; otherwise the legacy v1 engine below signs, encrypts and
 * posts each item and waits for its MDN.
 */
public class As2Task extends Task {
	/**
	 * True while the main loop is still posting; while it is true the MDN thread keeps resetting
	 * its timeout clock, so mdnWaitSeconds counts only from the end of sending.
	 */
	volatile boolean sending = true;
	/**
	 * Cleared only in the MDN thread's finally block; run() spins on it so that newItems is
	 * complete before the task reports.
	 */
	volatile boolean waiting = true;
	/**
	 * Messages posted but not yet matched to a receipt: the sending thread appends them and the
	 * MDN thread removes them.
	 */
	Vector<Properties> as2_sent_items = new Vector<Properties>();
	Vector<Properties> failedItems = new Vector<Properties>();
	/**
	 * Holds MIC mismatch lines and any error that ends the MDN thread; if it is non-empty at the
	 * end, run() throws it so the task fails after all items have been passed on.
	 */
	String mdn_errors = "";

	/**
	 * Lets the anonymous Runnable hand this task to Start.checkStatus, since inside the Runnable
	 * "this" is the Runnable.
	 */
	Task thisObj = this;
	
	/** AS2 v1 usage records: oid -> usage Properties, reported again once the MDN is checked. */
	Properties v1_usages = new Properties();

	public As2Task(Properties task_prefs, Vector task_items, Properties static_info, Vector runningTasks) {
		super(task_prefs, task_items, static_info, runningTasks);
	}

	/** A url with any user:password stripped (query and fragment untouched). */
	static String withoutUserInfo(String url) {
		if (url == null) return "";
		int scheme = url.indexOf("://");
		if (scheme < 0) return url;
		int start = scheme + 3;
		int end = url.length();                        // host/port end at the path, query or fragment
		for (int x = start; x < url.length(); x++) {
			char c = url.charAt(x);
			if (c == '/' || c == '?' || c == '#') {
				end = x;
				break;
			}
		}
		int at = url.lastIndexOf('@', end - 1);           // the authority's LAST @
		// Catches both the no-'@' case (-1) and an empty authority, where the backward search
		// could only land in the scheme.
		if (at < start) return url;
		return url.substring(0, start) + url.substring(at + 1);
	}

	/** Record one v1 message's usage row through the task bridge, invoked
	 * reflectively, never failing the send. */
	void noteV1(Properties usage, String outcome) {
		try {
			// A missing bridge or a missing record (an oid never stored) simply records nothing.
			if (usage == null || task_bridge == null) return;
			// The row is cloned so the stored usage record in v1_usages keeps no outcome, and the
			// same record can be reported again later with a different outcome.
			Properties row = (Properties) usage.clone();
			row.put("outcome", outcome);
			// getDeclaredMethod only finds as2v1_sent if it is declared on the bridge's own class;
			// any lookup or invocation error is swallowed by the empty catch.
			task_bridge.getClass().getDeclaredMethod("as2v1_sent", Properties.class)
					.invoke(task_bridge, row);
		} catch (Throwable t) {}
	}

	public void run() {
		// An empty item list returns without logging or setting an error.
		if (items.size() == 0) return;
		// The task needs the as2 license feature when the license lists features.
		String as2_features = Common.System2.getProperty("license_features");
		// With no feature list set, the task is allowed. The commas on both sides make the match
		// exact: "sftp,as2" matches, but "as2x" does not.
		boolean as2_licensed = as2_features == null
				|| ("," + as2_features + ",").indexOf(",as2,") >= 0;
		if (!as2_licensed) {
			// A decline is not a success: the delivery never happened.
			newItems.addAll(items);
			error = new Exception("AS2 needs the as2 feature, which this server's "
					+ "license does not include: the task "
					+ prefs.getProperty("name", "") + " sends nothing.");
			msg(error.getMessage());
			log(false, error.getMessage(), null);
			return;
		}
		// as2_engine=v2 hands the send to the v2 engine.
		if (prefs.getProperty("as2_engine", "").trim().equalsIgnoreCase("v2")) {
			As2V2Door.run(this);
			return;
		}
		// The v1 engine is refused while FIPS mode is on. on() first, so a
		// plain box never stamps the log.
		if (Fips.on()) {
			Fips.inForce("as2.v1", "the AS2 task " + prefs.getProperty("name", "") + " is on the v1 engine");
			try {
				// The refusal is signalled by the FipsException caught below; if refuse returns
				// normally, the v1 send goes ahead.
				Fips.refuse("as2.v1", "the task " + prefs.getProperty("name", ""));
			} catch (FipsException refusal) {
				// A refused send did not happen: the items are passed on and
				// the task reports a failure.
				newItems.addAll(items);
				error = refusal;
				msg(refusal.getMessage());
				log(false, refusal.getMessage(), null);
				return;
			}
		}
		// A job with no engine setting is told once that it runs on v1.
		{
			String engine = prefs.getProperty("as2_engine", "").trim();
			if (engine.equals("")) {
				msg("This task uses the legacy AS2 engine (v1). AS2 v2 is available: the as2v2_importLegacy dry run shows whether this task can move (as2_engine=v1 keeps it on v1 without this note).");
			}
		}
		// Items picked up but not yet confirmed as posted. If anything throws, the catch at the
		// end passes these on: an entry holding an encrypted_item is passed on as that encrypted
		// item.
		Vector temp_items_before_send = new Vector();
		Properties last_original = null;
		try {
			// Background thread that waits for and verifies the MDN responses.
			Worker.startWorker(new Runnable() {
				public void run() {
					try {
						long mdnStart = System.currentTimeMillis();
						// Keeps polling until the sender is finished and every posted message has
						// been matched or abandoned.
						while (as2_sent_items.size() > 0 || sending) {
							if (sending) {
								mdnStart = System.currentTimeMillis();
							}
							// Example: with the default "600", the thread throws 600000 ms after
							// the last post if receipts are still missing. The value is resolved
							// against whichever item was sent last.
							if (System.currentTimeMillis() - mdnStart > 1000 * Long.parseLong(replace_vars_line(prefs.getProperty("mdnWaitSeconds", "600"), lastItem, info))) {
								throw new Exception("Timeout reached while waiting for MDN responses." + as2_sent_items);
							}
							Start.checkStatus(tracker, thisObj);
							// Walks backwards so that removeElementAt does not shift entries that
							// have not been visited yet.
							for (int x = as2_sent_items.size() - 1; x >= 0; x--) {
								Start.checkStatus(tracker, thisObj);
								Properties as2_item = as2_sent_items.elementAt(x);
								Properties item = (Properties) as2_item.get("item");
								Properties encrypted_item = (Properties) as2_item.get("encrypted_item");
								// Synchronous receipts are put into this static map by the sender,
								// keyed by oid; any other entry for the oid is matched the same
								// way.
								if (As2Msg.mdnResponses.containsKey(as2_item.getProperty("oid"))) {
									as2_sent_items.removeElementAt(x);
									Properties as2_item2 = (Properties) As2Msg.mdnResponses.remove(as2_item.getProperty("oid"));
									// Each map is cloned before merging so the stored msgInfo and
									// mdnInfo stay unchanged for the later merges, which clone
									// them again.
									Properties mdn_item = (Properties) ((Properties) as2_item2.get("mdn_item")).clone();
									Properties msgInfo = (Properties) ((Properties) as2_item.get("msgInfo")).clone();
									Properties mdnInfo = (Properties) ((Properties) as2_item2.get("mdnInfo")).clone();

									// Net effect of these four merges: item gains every msgInfo
									// and mdnInfo key it lacks, while keys it already had keep
									// their own values, because the item's values were copied into
									// both clones first.
									mdnInfo.putAll(item);
									msgInfo.putAll(item);
									item.putAll(msgInfo);
									item.putAll(mdnInfo);

									if (encrypted_item != null) {
										msgInfo = (Properties) ((Properties) as2_item.get("msgInfo")).clone();
										mdnInfo = (Properties) ((Properties) as2_item2.get("mdnInfo")).clone();

										msgInfo.putAll(encrypted_item);
										mdnInfo.putAll(encrypted_item);
										encrypted_item.putAll(msgInfo);
										encrypted_item.putAll(mdnInfo);
									}

									// Fresh clones are needed because the previous ones were
									// already overwritten with item values.
									msgInfo = (Properties) ((Properties) as2_item.get("msgInfo")).clone();
									mdnInfo = (Properties) ((Properties) as2_item2.get("mdnInfo")).clone();

									msgInfo.putAll(mdn_item);
									mdnInfo.putAll(mdn_item);
									mdn_item.putAll(msgInfo);
									mdn_item.putAll(mdnInfo);
									//just in case the MDN didn't look right
									if (mdnInfo.getProperty("Received-Content-MIC".toLowerCase(), "").equals("")) {
										String received_content_mic = as2_item.getProperty("mdn_http_response", "").substring(as2_item.getProperty("mdn_http_response", "").toUpperCase().indexOf("Received-Content-MIC".toUpperCase()));
										received_content_mic = received_content_mic.substring(received_content_mic.indexOf(":") + 1, received_content_mic.indexOf("\r")).trim();
										mdnInfo.put("Received-Content-MIC".toLowerCase(), received_content_mic);
									}

									// Both MICs are normalised the same way before comparing.
									// Example: "abc=, sha-256" becomes "ABC=SHA256". A receipt
									// with no MIC compares as "NONE", so it counts as a mismatch.
									String sendMic = Common.replace_str(msgInfo.getProperty("mic"), " ", "");
									String receiveMic = Common.replace_str(mdnInfo.getProperty("Received-Content-MIC".toLowerCase(), "NONE"), " ", "");
									sendMic = Common.replace_str(sendMic, ",", "").toUpperCase();
									receiveMic = Common.replace_str(receiveMic, ",", "").toUpperCase();
									sendMic = Common.replace_str(sendMic, "SHA-1", "SHA1");
									receiveMic = Common.replace_str(receiveMic, "SHA-1", "SHA1");
									sendMic = Common.replace_str(sendMic, "SHA-256", "SHA256");
									receiveMic = Common.replace_str(receiveMic, "SHA-256", "SHA256");

									String s = "";
									// The record is removed by oid, so each message's receipt
									// outcome is reported once.
									noteV1((Properties) v1_usages.remove(as2_item.getProperty("oid", "")), sendMic.equals(receiveMic) ? "mdn_ok" : "mdn_mismatch");
									if (sendMic.equals(receiveMic) == false) {
										s = "AS2 send MIC (" + sendMic + ") did not match with received MIC (" + receiveMic + ") for file " + new VRL(item.getProperty("url")).safe();
										mdn_errors += s + "\r\n";
										msg(s);
									} else {
										s = "AS2 send successful for file " + new VRL(item.getProperty("url")).safe() + ", MDN received and verified. " + sendMic;
										// only the received MDN is logged, not the merged item settings with their passwords
										msg(s + as2_item2.get("mdnInfo"));
										// Cleared so that a verified send leaves an empty
										// mdn_result; a non-empty mdn_result always holds the
										// mismatch text.
										s = "";
									}
									item.put("mdn_result", s);
									if (encrypted_item != null) {
										encrypted_item.put("mdn_result", s);
									}
									mdn_item.put("mdn_result", s);

									// Passed on in this order: the original item, then its
									// encrypted file if there is one, then the receipt file item.
									newItems.addElement(item);
									if (encrypted_item != null) {
										newItems.addElement(encrypted_item);
									}
									newItems.addElement(mdn_item);
								}
							}
							Start.checkStatus(tracker, thisObj);
							if (as2_sent_items.size() > 0 || sending) {
								Thread.sleep(1000);
							}
						}
					} catch (Exception e2) {
						msg(e2);
						mdn_errors += "" + e2;
						// The await is ending on this error, so every message
						// still awaiting its receipt is passed on with the
						// error as its mdn_result.
						while (as2_sent_items.size() > 0) {
							Properties as2_item = as2_sent_items.remove(0);
							// mdn_item can be null for an asynchronous message whose receipt never
							// arrived, hence the null checks below.
							Properties item = (Properties) as2_item.remove("item");
							Properties encrypted_item = (Properties) as2_item.remove("encrypted_item");
							Properties mdn_item = (Properties) as2_item.remove("mdn_item");
							item.put("mdn_result", "" + e2);
							if (encrypted_item != null) {
								encrypted_item.put("mdn_result", "" + e2);
							}
							if (mdn_item != null) {
								mdn_item.put("mdn_result", "" + e2);
							}
							newItems.addElement(item);
							if (encrypted_item != null) {
								newItems.addElement(encrypted_item);
							}
							if (mdn_item != null) {
								newItems.addElement(mdn_item);
							}
						}
					} finally {
						// Clearing this in finally, on success or error alike, is what lets run()
						// stop waiting; without it the sender would spin forever.
						waiting = false;
					}
				}
			});

			for (int x = 0; x < items.size(); x++) {
				// The delay_interval (in seconds) applies between items, never before the first
				// one.
				if (x > 0)
					Thread.sleep(Integer.parseInt(prefs.getProperty("delay_interval", "0")) * 1000);
				Start.checkStatus(tracker, this);
				// With recent=true the loop jumps to the last item, so only the newest item is
				// sent.
				if (prefs.getProperty("recent", "").equals("true")) {
					x = items.size() - 1;
				}

				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				temp_items_before_send.addElement(item);
				int total_sent = 0;

				// Both the resolved sourceFilter and the item url are URL-decoded before matching;
				// items that do not match are not posted.
				if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(item.getProperty("url")), false, 0)) {

					Properties copyPrefs = (Properties) prefs.clone();

					// Item values override the task settings in copyPrefs, and the item then
					// carries both for variable replacement. item_original keeps the unmerged item
					// for the outputs and for failure hand-off.
					copyPrefs.putAll(item);
					Properties item_original = (Properties) item.clone();
					temp_items_before_send.setElementAt(item_original, temp_items_before_send.size() - 1);
					last_original = item_original;
					item.putAll(copyPrefs);

					Start.checkStatus(tracker, this);

					String recipientUrl = prefs.getProperty("as2RecipientUrl", "http://127.0.0.1/");
					recipientUrl = replace_vars_line(recipientUrl, item, info);
					Properties otherParams = new Properties();
					// Parameters after '#' in the recipient url are passed on
					// as otherParams
					if (recipientUrl.indexOf("#") >= 0) {
						String[] s = recipientUrl.substring(recipientUrl.indexOf("#") + 1).split("&");
						recipientUrl = recipientUrl.substring(0, recipientUrl.indexOf("#"));
						for (int xx = 0; xx < s.length; xx++) {
							otherParams.put(s[xx].split("=")[0].trim(), s[xx].substring(s[xx].indexOf("=") + 1).trim());
						}
					}

					// Get the file to send
					Properties msgInfo = new Properties();
					VRL vrl = new VRL(item.getProperty("url"));
					Object file = null;
					// Local files are read in place; any other protocol is downloaded whole into
					// memory through a client.
					if (vrl.getProtocol().equalsIgnoreCase("file")) {
						file = new File_U(vrl.getPath());
					} else {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();

						Properties tempPrefs = GenericClient.copyConnectionItems(item);
						GenericClient c = Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", null);
						try {
							setClientConfig(prefs, c, vrl);
							c.setupConfig(tempPrefs, item);
							// An S3 client logs in with the file's parent folder; the other
							// clients log in with an empty path.
							if (c instanceof S3CrushClient) {
								c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
							} else {
								c.login(vrl.getUsername(), vrl.getPassword(), "");
							}
							Start.checkStatus(tracker, this);
							try {
								Common.streamCopier(c.download(vrl.getPath(), 0L, -1L, true), baos, false, true, true);
							} catch (Exception e) {
								// A download error whose text contains "exists" is ignored, and
								// whatever bytes were copied are sent.
								if ((e + "").toLowerCase().indexOf("exists") < 0) {
									throw e;
								}
							}
						} finally {
							// Logout runs even after a failed download, and its own errors are
							// ignored.
							try {
								c.logout();
							} catch (Exception e) {
							}
						}
						file = baos.toByteArray();
					}

					// Encrypt and sign
					As2Msg m = new As2Msg();
					Properties as2_item = new Properties();
					// msgInfo is passed in empty and read afterwards for "mic". The sign and
					// encrypt names are mapped to numeric codes through algorithmLookup; an
					// unknown name yields null, so parseInt throws and the send goes to the catch.
					Object outData = m.createMessage(msgInfo, file, replace_vars_line(prefs.getProperty("as2Compress", "false"), item, info).equals("true"), Integer.parseInt(As2Msg.algorithmLookup.getProperty(replace_vars_line(prefs.getProperty("as2SignType", "sha1"), item, info).toLowerCase())), replace_vars_line(prefs.getProperty("as2SignKeystoreFormat", "JKS"), item, info), replace_vars_path(prefs.getProperty("as2SignKeystorePath", "keystore"), item, info), replace_vars_line(prefs.getProperty("as2SignKeystorePassword", "changeit"), item, info), replace_vars_line(prefs.getProperty("as2SignKeyPassword", "changeit"), item, info), replace_vars_line(prefs.getProperty("as2SignKeyAlias", "myKey"), item, info), Integer.parseInt(As2Msg.algorithmLookup.getProperty(replace_vars_line(prefs.getProperty("as2EncryptType", "3des"), item, info).toLowerCase())), replace_vars_line(prefs.getProperty("as2EncryptKeystoreFormat", "JKS"), item, info), replace_vars_path(prefs.getProperty("as2EncryptKeystorePath", "keystore"), item, info), replace_vars_line(prefs.getProperty("as2EncryptKeystorePassword", "changeit"), item, info), replace_vars_line(prefs.getProperty("as2EncryptKeyAlias", "myKey"), item, info), vrl.getName(), otherParams);

					// When the signed or encrypted output is a file, an extra item describing it
					// is derived from the original: url, size, both names and the last path
					// segment now point at the output file.
					if (outData instanceof File_U) {
						Properties encrypted_item = (Properties) item_original.clone();
						File_U f = (File_U) outData;
						encrypted_item.put("url", new VRL(f.toURI().toURL().toExternalForm()).toString());
						encrypted_item.put("size", "" + f.length());
						encrypted_item.put("name", f.getName());
						encrypted_item.put("the_file_name", f.getName());
						if (encrypted_item.containsKey("path")) {
							encrypted_item.put("path", Common.all_but_last(encrypted_item.getProperty("path")) + f.getName());
						}
						if (encrypted_item.containsKey("the_file_path")) {
							encrypted_item.put("the_file_path", Common.all_but_last(encrypted_item.getProperty("the_file_path")) + f.getName());
						}
						as2_item.put("encrypted_item", encrypted_item);
					} else if (outData instanceof File) {
						Properties encrypted_item = (Properties) item_original.clone();
						File f = (File) outData;
						encrypted_item.put("url", new VRL(f.toURI().toURL().toExternalForm()).toString());
						encrypted_item.put("size", "" + f.length());
						encrypted_item.put("name", f.getName());
						encrypted_item.put("the_file_name", f.getName());
						if (encrypted_item.containsKey("path")) {
							encrypted_item.put("path", Common.all_but_last(encrypted_item.getProperty("path")) + f.getName());
						}
						if (encrypted_item.containsKey("the_file_path")) {
							encrypted_item.put("the_file_path", Common.all_but_last(encrypted_item.getProperty("the_file_path")) + f.getName());
						}
						as2_item.put("encrypted_item", encrypted_item);
					}

					// Registering the entry means that a failure from here on passes on the
					// encrypted file rather than the source item.
					if (as2_item.containsKey("encrypted_item")) {
						temp_items_before_send.addElement(as2_item);
					}

					// POST message to recipient
					VRL vrl_recipient = new VRL(recipientUrl);
					// Usage record for this send; the urls are stored without
					// their credentials.
					Properties v1_usage = new Properties();
					v1_usage.put("as2_from", replace_vars_line(prefs.getProperty("as2FromPartner", ""), item, info));
					v1_usage.put("as2_to", replace_vars_line(prefs.getProperty("as2ToPartner", ""), item, info));
					v1_usage.put("url", withoutUserInfo(recipientUrl));
					v1_usage.put("job", parentObj.getSettings().getProperty("scheduleName", "job"));
					v1_usage.put("task", prefs.getProperty("name", ""));
					v1_usage.put("sign", replace_vars_line(prefs.getProperty("as2SignType", "sha1"), item, info));
					v1_usage.put("enc", replace_vars_line(prefs.getProperty("as2EncryptType", "3des"), item, info));
					v1_usage.put("compress", replace_vars_line(prefs.getProperty("as2Compress", "false"), item, info));
					v1_usage.put("async", replace_vars_line(prefs.getProperty("as2AsyncMdn", "false"), item, info));
					// A response url is only recorded when the receipt is asynchronous.
					if (v1_usage.getProperty("async").equals("true")) {
						v1_usage.put("response_url", withoutUserInfo(replace_vars_line(prefs.getProperty("as2ResponseUrl", ""), item, info)));
					}
					// Checks the raw settings before variable replacement: a '{' marks the partner
					// names or url as templated.
					if ((prefs.getProperty("as2FromPartner", "") + prefs.getProperty("as2ToPartner", "") + prefs.getProperty("as2RecipientUrl", "")).indexOf("{") >= 0) {
						v1_usage.put("templated", "true");
					}

					Properties mdnInfo = null;
					// Up to six POST attempts. Failures 1 to 5 wait 1 s, 2 s, ... 5 s plus
					// delay_interval before retrying, and the sixth failure records "failed" and
					// rethrows.
					for (int x2 = 0;; x2++) {
						try {
							Start.checkStatus(tracker, this);
							mdnInfo = m.doPost(Common.getSocket("HTTP", vrl_recipient, prefs.getProperty("use_dmz", "false"), ""), "", "", replace_vars_line(prefs.getProperty("expect100", "false"), item, info).equals("true"), outData, replace_vars_line(prefs.getProperty("as2FromPartner", ""), item, info), replace_vars_line(prefs.getProperty("as2ToPartner", ""), item, info), replace_vars_line(prefs.getProperty("as2Subject", "AS2 Message"), item, info), replace_vars_line(prefs.getProperty("as2From", "AS2 User"), item, info), recipientUrl, replace_vars_line(prefs.getProperty("as2ResponseUrl", "http://127.0.0.1/"), item, info), replace_vars_line(prefs.getProperty("as2AsyncMdn", "false"), item, info).equals("true"), replace_vars_path(prefs.getProperty("as2SignKeystorePath", "keystore"), item, info), replace_vars_line(prefs.getProperty("as2SignKeystorePassword", "changeit"), item, info), replace_vars_line(prefs.getProperty("as2SignKeyPassword", "changeit"), item, info), prefs.getProperty("acceptAnyCert", "false").equals("true"), replace_vars_path(prefs.getProperty("keystore_path", ""), item, info), replace_vars_line(prefs.getProperty("keystore_pass", "changeit"), item, info), replace_vars_line(prefs.getProperty("key_pass", "changeit"), item, info), replace_vars_line(prefs.getProperty("as2EncryptKeystoreFormat", "JKS"), item, info), replace_vars_path(prefs.getProperty("as2EncryptKeystorePath", "keystore"), item, info), replace_vars_line(prefs.getProperty("as2EncryptKeystorePassword", "changeit"), item, info), replace_vars_line(prefs.getProperty("as2EncryptKeyAlias", "myKey"), item, info), replace_vars_line(prefs.getProperty("as2EncryptKeyAlias", "myKey"), item, info), otherParams, prefs.getProperty("use_dmz", "false"), prefs.getProperty("as2_mic_alg", "optional, sha-256, sha1, md5"), msgInfo.getProperty("mic"));
							// The POST results, such as oid and mdn_http_response, are copied onto
							// the entry the MDN thread reads.
							as2_item.putAll(mdnInfo);
							as2_item.put("msgInfo", msgInfo);
							as2_item.put("mdnInfo", mdnInfo);
							as2_item.put("item", item_original.clone());
							total_sent++;
							msg("AS2 item (" + total_sent + ") POST completed for " + new VRL(item.getProperty("url")).safe());
							// The send is recorded as sent; the MDN check reports it again by oid.
							noteV1(v1_usage, "sent");
							// Stored by oid so the MDN thread can report the same record again
							// with the receipt outcome.
							v1_usages.put(mdnInfo.getProperty("oid", ""), v1_usage);
							break;
						} catch (Exception e3) {
							if (x2 < 5) {
								msg(e3);
								Start.checkStatus(tracker, this);
								msg("Retrying (" + (x2 + 1) + ") AS2 POST for " + new VRL(item.getProperty("url")).safe());
								Thread.sleep(1000 * (x2 + 1));
								Thread.sleep(Integer.parseInt(prefs.getProperty("delay_interval", "0")) * 1000);
								continue;
							}
							noteV1(v1_usage, "failed");
							throw e3;
						}
					}

					msg("Sent file:" + new VRL(item.getProperty("url")).safe() + ", MIC=" + msgInfo.getProperty("mic"));
					addStat(item, true);

					// A synchronous receipt arrives with the POST and is handled here; an
					// asynchronous one is only queued to wait for its receipt.
					if (mdnInfo.getProperty("async", "false").equals("false")) {
						String filename = "";
						try {
							// A missing oid makes mdnFileName throw on null, and the name then
							// falls back to the original-message-id.
							filename = mdnFileName(mdnInfo.getProperty("oid"));
						} catch (Exception e4) {
							msg(e4);
							filename = mdnFileName(mdnInfo.getProperty("Original-Message-ID".toLowerCase()));
						}

						// A synchronous MDN is written beside a local source file, or for a remote
						// source into a temp folder of its own, and put into mdnResponses here, so
						// the await thread handles it on its next pass.
						String mdnUrl = Common.all_but_last(item.getProperty("url")) + filename;
						if (!vrl.getProtocol().equalsIgnoreCase("file"))
							mdnUrl = new VRL(new File(java.nio.file.Files.createTempDirectory("as2_").toFile(), filename).toURI().toURL().toExternalForm()).toString();
						RandomAccessFile out = new RandomAccessFile(new File_U(new VRL(mdnUrl).getPath()), "rw");
						// The file holds the text form of mdnInfo in UTF-8, and its byte count
						// becomes the receipt item's size.
						byte[] b = mdnInfo.toString().getBytes("UTF8");
						out.write(b);
						out.close();

						Properties mdn_item = (Properties) item_original.clone();
						mdn_item.put("url", mdnUrl);
						mdn_item.put("size", "" + b.length);
						mdn_item.put("name", filename);
						mdn_item.put("the_file_name", filename);
						if (mdn_item.containsKey("path")) {
							mdn_item.put("path", Common.all_but_last(mdn_item.getProperty("path")) + filename);
						}
						if (mdn_item.containsKey("the_file_path")) {
							mdn_item.put("the_file_path", Common.all_but_last(mdn_item.getProperty("the_file_path")) + filename);
						}
						as2_item.put("mdn_item", mdn_item);

						// Put into the map before the entry is queued, so the MDN thread finds it
						// matched on its next pass.
						As2Msg.mdnResponses.put(mdnInfo.getProperty("oid"), as2_item);
						as2_sent_items.addElement(as2_item);
					} else {
						as2_sent_items.addElement(as2_item);
					}

					// A completed post is removed from the failure hand-off list; from now on the
					// MDN thread passes it on.
					temp_items_before_send.remove(item_original);
					temp_items_before_send.remove(as2_item);
					log(true, "true", item);

					// With process_first=true, only the first item that matches the filter is
					// sent.
					if (prefs.getProperty("process_first", "false").equals("true"))
						break;
				}
			}

			msg("Waiting for " + as2_sent_items.size() + " MDN responses.");
			// Clearing sending starts the MDN timeout and lets the thread finish once the queue is
			// empty.
			sending = false;
			while (waiting) {
				Thread.sleep(100);
			}

			if (mdn_errors.length() > 0) {
				throw new Exception(mdn_errors);
			}
		} catch (Exception e) {
			// The MDN thread must be stopped and drained before the pending items are handed off,
			// so that its own newItems additions are finished.
			sending = false;
			try {
				while (waiting) {
					Thread.sleep(100);
				}
			} catch (InterruptedException ie) {}
			// The error text goes on both the merged item and its unmerged original, since either
			// one may be passed on.
			if (lastItem != null) {
				lastItem.put("error", "" + e);
			}
			if (last_original != null) {
				last_original.put("error", "" + e);
			}
			// Every item picked up but not confirmed as posted is passed on, so nothing is
			// silently dropped.
			while (temp_items_before_send.size() > 0) {
				Properties item = (Properties) temp_items_before_send.remove(0);
				if (item.containsKey("encrypted_item")) {
					newItems.add(item.get("encrypted_item"));
				} else {
					newItems.add(item);
				}
			}
			error = e;
			msg(e);
			log(false, e.toString(), null);
		}
	}

	/**
	 * A file name for the recorded receipt, built from the message id:
	 * characters outside the allowlist become '_', leading dots are replaced,
	 * the name is capped at 200 characters, and an empty result becomes
	 * "receipt".
	 */
	static String mdnFileName(String as2Id) {
		StringBuffer name = new StringBuffer();
		for (int x = 0; x < as2Id.length() && name.length() < 200; x++) {
			char c = as2Id.charAt(x);
			boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| "-_@.+=".indexOf(c) >= 0;
			name.append(ok ? c : '_');
		}
		// Only the leading run of dots is replaced, so "..x" becomes "__x.mdn" and a name never
		// starts with a dot.
		for (int x = 0; x < name.length() && name.charAt(x) == '.'; x++) {
			name.setCharAt(x, '_');
		}
		if (name.length() == 0) name.append("receipt");
		return name + ".mdn";
	}

}
