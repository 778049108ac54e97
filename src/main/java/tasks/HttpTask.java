/*
 * Sends one HTTP request for each job item that passes the source filter. The URL, body and
 * headers come from task settings after variable substitution, and the request can carry Basic,
 * OAuth bearer, AWS Signature V4 or Kerberos authentication. The body is either a text post or the
 * item's file, streamed raw or wrapped as multipart. The reply is either saved to a file or kept
 * as text on the item. run first replays requests that failed on earlier runs through
 * processFailedQueue, then throttles, retries and records the response code, message, log and
 * cookie on each item. For task names ending in _QUEUE, each failed attempt with a buffered body
 * stores a Properties snapshot of its request in the static queue_failed map, and
 * processFailedQueue later rebuilds that snapshot into a live request. Static and per-task caches
 * keep instance role credentials and Kerberos negotiators, and maskBody and isSecretHeader hide
 * secret values in the log.
 */
package tasks;

import QualaLor.Start;

import com.branevik.client.Base64;
import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.HttpNegotiate;
import com.branevik.client.OAuthClient;
import com.branevik.client.S3CrushClient;
import com.branevik.client.URLConnection;
import com.branevik.client.VRL;
import com.branevik.job.utils.AWSSignature;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Pattern;

public class HttpTask extends Task {
	/**
	 * Static, so every HttpTask in the JVM shares it. It is keyed by task name only, and each
	 * value is a Vector of request start times in milliseconds, kept as strings and used for
	 * throttling.
	 */
	public static Properties queue_history = new Properties();
	/**
	 * Keyed by scheduleName + "_" + task name. Each value is a Vector of urlc_info snapshots of
	 * failed requests, waiting to be replayed when the task next runs.
	 */
	public static Properties queue_failed = new Properties();
	/**
	 * Time of the last updateQueueSize report. The checks in run send a report at most once every
	 * 10 seconds, while processFailedQueue reports every time it replays.
	 */
	long last_queue_update = System.currentTimeMillis();
	//Cache of kerberos negotiator objects, one per destination and credential, built on first use and kept, so every later request reuses it.
	final HashMap negotiators = new HashMap();
	/**
	 * 16 MiB is the most reply text run keeps in memory; replies larger than that need
	 * save_result.
	 */
	static final int MAX_REPLY_BYTES = 16777216;
	public static final String IAM_LOOKUP = "iam_lookup";

	public HttpTask(Properties prefs, Vector items, Properties info, Vector threads) {
		super(prefs, items, info, threads);
	}

	//Reads a reply body into memory as text, failing rather than reading on past `max` bytes. The stream is closed here.
	static String readReply(InputStream in, int max) throws IOException {
		// The size check is done in long, so adding a read of up to 65536 bytes cannot overflow
		// int. With max at 16777216 and 16777000 bytes already buffered, a full 65536-byte read
		// gives 16842536, which throws before anything past the cap is written.
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte b[] = new byte[65536];
			int bytes_read;
			while ((bytes_read = in.read(b)) >= 0) {
				if (((long) baos.size() + bytes_read) > max)
					throw new IOException("The HTTP reply is larger than " + max + " bytes. Save the result to a file for a reply this large.");
				baos.write(b, 0, bytes_read);
			}
			// The bytes are decoded only once at the end, so a multi-byte UTF-8 character split
			// across two reads stays intact.
			String s = new String(baos.toByteArray(), "UTF8");
			Common.log("HTTP_CLIENT", 2, s);
			return s;
		} finally {
			in.close();
		}
	}

	//Reads at most `max` bytes of a reply, noting in the text when more was left unread. The stream is closed here.
	static String replyHead(InputStream in, int max) throws IOException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte b[] = new byte[65536];
			int bytes_read = 0;
			// Each read asks for no more than the room left, so the buffer never passes max. For
			// example, with max 100 and 90 bytes held, the next read asks for at most 10 bytes.
			while (baos.size() < max && (bytes_read = in.read(b, 0, Math.min(b.length, max - baos.size()))) >= 0)
				baos.write(b, 0, bytes_read);
			//More than max bytes were waiting only when this read returned the cap with another byte after it.
			boolean more = baos.size() >= max && (in.read() >= 0);
			String s = new String(baos.toByteArray(), "UTF8");
			return more ? s + "\n(the rest of the reply, past " + max + " bytes, was not read)" : s;
		} finally {
			in.close();
		}
	}

	/**
	 * An exception that leaves an item's handling ends the whole item loop. The outer catch stores
	 * it in error and makes sure the last item still reaches newItems.
	 */
	public void run() {
		Properties fake_item = null;
		try {
			if (items.size() == 0) {
				String destPath = replace_vars_path(prefs.getProperty("destPath", ""), info, info);
				fake_item = new Properties();
				fake_item.put("url", (destPath.equals("") ? "virtual://" : destPath));
				fake_item.put("name", "fake empty name");
				fake_item.put("the_file_name", "fake empty name");
				fake_item.put("the_file_path", (destPath.equals("") ? "/nothing/" : destPath));
				items.addElement(fake_item);
			}
			// Every input item is passed on to newItems before any request, so items go on to the
			// next step even when their request fails.
			newItems.addAll(items);
			// The history is keyed by task name only, so tasks with the same name share one
			// throttle window.
			Vector http_list = (Vector) queue_history.get(prefs.getProperty("name", ""));
			if (http_list == null) {
				http_list = new Vector();
				queue_history.put(prefs.getProperty("name", ""), http_list);
			}
			// A failure while replaying the queue is logged, and this run's own items are still
			// sent.
			try {
				processFailedQueue(http_list);
			} catch (Exception e) {
				msg(e);
			}

			msg("HttpTask item count:" + items.size());
			for (int x = 0; x < items.size(); x++) {
				boolean success = false;
				Exception lastError = null;
				Start.checkStatus(tracker, this);
				// With recent=true, x jumps to the last index, so only the newest item is sent,
				// and the break at the bottom of the loop stops after it.
				if (prefs.getProperty("recent", "").equals("true"))
					x = (items.size() - 1);
				Properties item = (Properties) items.elementAt(x);
				lastItem = item;
				// Items are skipped, with nothing logged as success, when Common.do_search of the
				// decoded sourceFilter against the decoded item url returns false.
				if (Common.do_search(Common.url_decode(replace_vars_line(prefs.getProperty("sourceFilter"), item, info)), Common.url_decode(item.getProperty("url")), false, 0)) {
					Start.checkStatus(tracker, this);
					URLConnection urlc = null;
					try {
						// Throttle: this request's time is added, times older than maxFilesSeconds
						// (default 10) are dropped, and when more than maxFiles remain the thread
						// sleeps delay ms. With maxFiles 5, the sixth request inside 10 seconds
						// sleeps. The sleep happens while holding the lock, so other tasks sharing
						// this list wait too.
						synchronized (http_list) {
							http_list.addElement("" + System.currentTimeMillis());
							for (int xx = http_list.size() - 1; xx >= 0; xx--) {
								if (Long.parseLong("" + http_list.elementAt(xx)) < (System.currentTimeMillis() - (1000 * Integer.parseInt(prefs.getProperty("maxFilesSeconds", "10"))))) {
									http_list.removeElementAt(xx);
								}
							}
							if (http_list.size() > Integer.parseInt(prefs.getProperty("maxFiles"))) {
								Thread.sleep(Integer.parseInt(prefs.getProperty("delay")));
							}
						}
						// replace_vars takes a Vector of items, so the single item is wrapped in
						// one.
						Vector v_items = new Vector();
						v_items.add(item);
						String destUrl = replace_vars(prefs.getProperty("destUrl"), v_items, info);
						String post = replace_vars(prefs.getProperty("post", ""), v_items, info);
						msg("url before:" + new VRL(prefs.getProperty("destUrl")).safe());
						// Bodies are logged through maskBody, so secret field values show as ****.
						msg("post before:" + maskBody(prefs.getProperty("post")));
						msg("url after:" + new VRL(destUrl).safe());
						msg("post after:" + maskBody(post));
						// The unmasked body is kept in info as http_last_post.
						info.put("http_last_post", "" + post);

						// The loop makes retries + 1 attempts; for example, retries 2 gives three
						// attempts.
						int retries = Integer.parseInt(replace_vars_line(prefs.getProperty("retries", "0"), item, info).trim());
						//Set once a request has been sent again after a Kerberos challenge, so that resend happens at most once.
						boolean kerberos_resent = false;
						//Entries this item has put on the replay queue, taken off again when a later attempt succeeds.
						Vector queued = new Vector();
						for (int xx = 0; xx < (retries + 1); xx++) {
							// urlc_info records each setting applied to this attempt's connection,
							// headers under a request_ prefix, so processFailedQueue can rebuild
							// the request later.
							Properties urlc_info = new Properties();
							Start.checkStatus(tracker, this);
							try {
								msg("Connecting to destUrl:" + new VRL(destUrl).safe());
								urlc_info.put("destUrl", destUrl);
								// Every attempt opens a new connection, with pooling turned off.
								urlc = URLConnection.openConnection(new VRL(destUrl), prefs);
								urlc.setAllowPool(false);
								String http_timeout = replace_vars_line(prefs.getProperty("http_timeout", "30"), item, info).trim();
								urlc_info.put("setReadTimeout", http_timeout);
								// The setting is in seconds; for example, 30 becomes 30000 ms.
								urlc.setReadTimeout(Integer.parseInt(http_timeout) * 1000);
								urlc_info.put("setDoOutput", "true");
								urlc.setDoOutput(true);
								urlc_info.put("setDoInput", "true");
								urlc.setDoInput(true);
								String http_auth_type = resolveAuthType();
								urlc_info.put("http_auth_type", http_auth_type);
								//The Kerberos negotiator is set up once here, before either way of sending the body.
								HttpNegotiate kn = http_auth_type.equals("kerberos") ? kerberos(item, destUrl) : null;
								HttpNegotiate.Exchange kx = null;
								// With a blank auth type, the OAuth profile is tried first and
								// Basic is used only when applyOAuthHeader returns false. An
								// explicit oauth type never falls back to Basic.
								if (http_auth_type.equals("") || http_auth_type.equals("oauth")) {
									String http_oauth_profile = replace_vars_line(prefs.getProperty("http_oauth_profile", ""), item, info).trim();
									urlc_info.put("http_oauth_profile", http_oauth_profile);
									if (!applyOAuthHeader(http_oauth_profile, urlc, urlc_info) && !http_auth_type.equals("oauth"))
										applyBasicHeader(item, urlc, urlc_info);//falls back to basic when no OAuth profile is used
								} else if (http_auth_type.equals("basic")) {
									applyBasicHeader(item, urlc, urlc_info);
								}
								// httpMethod has no default, so it must be set in the task.
								urlc_info.put("setRequestMethod", prefs.getProperty("httpMethod").toUpperCase().trim());
								urlc.setRequestMethod(prefs.getProperty("httpMethod").toUpperCase().trim());
								// Headers are applied before the multipart test, so a Content-Type
								// header from the settings can select multipart.
								configHeaders((Vector) prefs.get("headers"), item, urlc, urlc_info);
								boolean multipart = (urlc.getContentType().indexOf("multipart") >= 0);
								// Streaming branch: the body is the item's own file, read through
								// a client opened on the item's url.
								if (prefs.getProperty("post", "").trim().equals("{file}") || multipart) {
									//A streamed body is not recorded, so the replay could only send the request empty.
									urlc_info.put("streamed", "true");
									msg("Uploading file via HTTP:" + item.getProperty("name", item.getProperty("the_file_name")) + ":" + item.getProperty("size", item.getProperty("the_file_size")));
									if (kn != null)
										kx = kerberosUpFront(kn, urlc, destUrl, true);
									// application/binary is set, then the configured headers are
									// applied again without recording. A configured Content-Type
									// therefore wins, and multipart later sets its own type.
									urlc.setRequestProperty("Content-Type", "application/binary");
									configHeaders((Vector) prefs.get("headers"), item, urlc, null);
									Properties tempPrefs = GenericClient.copyConnectionItems(item);
									String urlStr = item.getProperty("url");
									VRL vrl = new VRL(urlStr);
									// The item must carry size or the_file_size as a number, since
									// it becomes the request length.
									urlc.setLength(Long.parseLong(item.getProperty("size", item.getProperty("the_file_size"))));
									GenericClient c = Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", null);
									try {
										this.setClientConfig(this.prefs, c, vrl);
										c.setupConfig(tempPrefs, item);
										// S3 clients log in with the parent folder of the path,
										// while other clients log in with an empty path.
										if (c instanceof S3CrushClient) {
											c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
										} else {
											c.login(vrl.getUsername(), vrl.getPassword(), "");
										}
										InputStream in = c.download(vrl.getPath(), 0, -1, true);
										OutputStream os = null;
										// The body boundary is six dashes plus 34 generated
										// characters, 40 in all. The Content-Type header drops the
										// first two dashes, because each delimiter line in a
										// multipart body is two dashes followed by the header
										// boundary.
										String boundary = "------" + Common.makeBoundary(34);
										String alt_filename = "";
										String end_post_item_val = "";
										String alt_content_type = "application/octet-stream";
										String alt_form_filename = "fileupload";
										if (multipart) {
											Vector params = new Vector();
											if (!post.equals("")) {
												// The post is split on & into name=value pairs, with
												// the name taken before the first = and the value
												// after it. alt_filename, file, submit and
												// content-type set the file name, the form field
												// name, the trailing submit value and the part type.
												// Any other pair becomes a form field written before
												// the file.
												String posts[] = post.split("&");
												for (int loop = 0; loop < posts.length; loop++) {
													if (posts[loop].split("=")[0].equalsIgnoreCase("alt_filename"))
														alt_filename = posts[loop].substring(posts[loop].indexOf("=") + 1);
													else if (posts[loop].split("=")[0].equalsIgnoreCase("file"))
														alt_form_filename = posts[loop].substring(posts[loop].indexOf("=") + 1);
													else if (posts[loop].split("=")[0].equalsIgnoreCase("submit"))
														end_post_item_val = posts[loop].substring(posts[loop].indexOf("=") + 1);
													else if (posts[loop].split("=")[0].equalsIgnoreCase("content-type"))
														alt_content_type = posts[loop].substring(posts[loop].indexOf("=") + 1);
													else
														params.addElement(new String[] { posts[loop].split("=")[0], posts[loop].substring(posts[loop].indexOf("=") + 1) });
												}
											}
											// The file name is the last segment of destUrl unless
											// alt_filename overrides it. A URL ending in / with no
											// name gets a generated 11-character name.
											String filename = new VRL(destUrl).getName();
											if (!alt_filename.equals(""))
												filename = alt_filename;
											else if (filename.equals("") && new VRL(destUrl).toString().endsWith("/"))
												filename = Common.makeBoundary(11);

											//The multipart parts around the file are written to a buffer first to measure the total body length.
											ByteArrayOutputStream baos = new ByteArrayOutputStream();
											// This first pass writes into the buffer with length 0
											// and no logging, only to measure the bytes that come
											// before the file.
											getMultiPartOutputStream(urlc, boundary, params, filename, alt_content_type, alt_form_filename, baos, 0, false);
											writeEntry("submit", end_post_item_val, baos, boundary, false);
											// Total = leading parts + submit entry + file size +
											// closing CRLF, boundary and "--" CRLF. For 300 bytes
											// of parts and a 1000-byte file, the 40-character
											// boundary adds 46 bytes, giving 1346.
											long total_size = baos.toByteArray().length;
											total_size += Long.parseLong(item.getProperty("size", item.getProperty("the_file_size")));
											total_size += ("\r\n" + boundary + "--\r\n").getBytes("UTF8").length;
											// Signing comes after the multipart Content-Type is
											// set, so that header is covered. The null payload
											// makes the signature use UNSIGNED-PAYLOAD.
											if (http_auth_type.equals("aws"))
												applyAWSSignature(item, urlc, urlc_info, null);
											// The second pass sets the real length, opens the
											// connection's output stream and writes the leading
											// parts for real.
											os = getMultiPartOutputStream(urlc, boundary, params, filename, alt_content_type, alt_form_filename, null, total_size, true);
										} else {
											if (http_auth_type.equals("aws"))
												applyAWSSignature(item, urlc, urlc_info, null);
											os = urlc.getOutputStream();
										}
										int bytes_read = 0;
										byte[] b = new byte[65535];
										// The file is copied in chunks of up to 65535 bytes, with
										// the task status checked after each chunk.
										while (bytes_read >= 0) {
											bytes_read = in.read(b);
											if (bytes_read > 0)
												os.write(b, 0, bytes_read);
											Start.checkStatus(tracker, this);
										}
										msg("Finished writing " + (multipart ? "multipart " : "") + "file data...");
										if (multipart) {
											// The CRLF ends the file part. The submit entry
											// follows, and the boundary with -- closes the body.
											os.write("\r\n".getBytes("UTF8"));
											writeEntry("submit", end_post_item_val, os, boundary, true);
											os.write((boundary + "--\r\n").getBytes("UTF8"));
											os.flush();
											msg("Wrote final multipart boundary: " + boundary + "--\r\n");
										}
										os.flush();
									} finally {
										// The source client is logged out even when the upload
										// fails.
										c.logout();
									}
									// For the final log line, the body is replaced by the byte
									// count from the item's size.
									post = item.getProperty("size") + " bytes sent.";
								} else {
									if (kn != null)
										kx = kerberosUpFront(kn, urlc, destUrl, false);
									// An empty post sends no body.
									byte[] post_bytes = post.equals("") ? null : post.getBytes("UTF8");
									if (post_bytes == null && urlc.getRequestProps().containsKey("Content-Type") == false) {
										//No body and no content type set by the task, so the default content type is removed.
										urlc_info.put("remove_content_type", "true");
										urlc.setRequestProperty("Content-Type", null);
									}
									if (http_auth_type.equals("aws"))
										applyAWSSignature(item, urlc, urlc_info, (post_bytes == null ? new byte[0] : post_bytes));
									if (post_bytes != null) {
										urlc_info.put("post", post);
										OutputStream os = urlc.getOutputStream();
										os.write(post_bytes);
										os.close();
									} else {
										// With no body, output is turned off, and urlc_info
										// records this so the replay does the same.
										urlc_info.put("setDoOutput", "false");
										urlc.setDoOutput(false);
									}
								}
								if (kn != null) {
									kn.finish(urlc, kx);
									//A streamed body cannot be sent again, so only a buffered request is resent after a Kerberos challenge.
									boolean streamed = prefs.getProperty("post", "").trim().equals("{file}") || multipart;
									// The request is resent only when the reply is 401, no ticket
									// went up front, the host has asked for Kerberos, the body is
									// buffered and no resend has happened yet. Decrementing xx
									// before continue runs the same attempt number again.
									if (urlc.getResponseCode() == 401 && kx == null && kn.asked(destUrl) && !streamed && !kerberos_resent) {
										msg("Kerberos: " + new VRL(destUrl).getHost() + " asked for Kerberos; sending the request once more with a ticket.");
										kerberos_resent = true;
										urlc.disconnect();
										//The resend does not count against the retries.
										xx--;
										continue;
									}
									msg("Kerberos: " + (kx != null && kx.sent() ? "a ticket for " + kn.service() + " as " + kn.principal() + " went with this request." : "no ticket went with this request."));
								}
								// Reply lines are collected here, each ending in CRLF.
								StringBuilder totalData = new StringBuilder();
								Properties newItem = null;
								msg("Download file:" + prefs.getProperty("save_result", "false"));
								// With save_result, the reply streams straight into the target
								// file, so the reply text is not captured and http_response_log
								// stays empty.
								if (prefs.getProperty("save_result", "false").equals("true")) {
									String vrl_str = replace_vars_path(prefs.getProperty("save_result_file"), item, info).trim();
									VRL vrl = new VRL(vrl_str);
									msg("Starting download to file:" + vrl.safe());
									GenericClient c = Common.getClient(Common.getBaseUrl(vrl.toString()), "QualaLor7", null);
									try {
										this.setClientConfig(this.prefs, c, vrl);
										c.setConfig("use_dmz", item.getProperty("use_dmz", "false"));
										if (c instanceof S3CrushClient) {
											c.login(vrl.getUsername(), vrl.getPassword(), Common.all_but_last(vrl.getPath()));
										} else {
											c.login(vrl.getUsername(), vrl.getPassword(), "");
										}
										Common.streamCopier(urlc.getInputStream(), c.upload(vrl.getPath(), 0, true, true), false, true, true);
										// With save_result_add, the saved file's stat becomes a
										// new item with the_file_name, the_file_path and
										// the_file_size copied from it.
										if (prefs.getProperty("save_result_add", "false").equals("true")) {
											newItem = c.stat(vrl.getPath());
											newItem.put("path", vrl.getPath());
											newItem.put("the_file_name", newItem.getProperty("name"));
											newItem.put("the_file_path", newItem.getProperty("path"));
											newItem.put("the_file_size", newItem.getProperty("size"));
											newItems.addElement(newItem);
											addStat(newItem, true);
										}
									} finally {
										c.logout();
									}
									msg("Download complete:" + vrl.safe());
								} else {
									// A 204 reply carries no body, so reading is skipped.
									if (urlc.getResponseCode() != 204) {
										try {
											// The whole reply is held in memory up to
											// MAX_REPLY_BYTES and then split into lines; readReply
											// throws for a larger reply.
											BufferedReader in = new BufferedReader(new StringReader(readReply(urlc.getInputStream(), MAX_REPLY_BYTES)));
											String data = "";
											try {
												while ((data = in.readLine()) != null) {
													Start.checkStatus(tracker, this);
													if (prefs.getProperty("dont_log_http_result", "false").equals("false"))
														msg(data);
													totalData.append(data).append("\r\n");
												}
											} catch (IOException e) {
												// An IOException whose text contains "zero byte" is
												// taken as an empty reply and does not fail the
												// attempt.
												if (("" + e).indexOf("zero byte") < 0) {
													throw e;
												}
											}
											in.close();
										} catch (Exception e) {
											msg(e);
											throw e;
										}
									}
								}
								msg("HTTP Response code:" + urlc.getResponseCode());
								if (newItem != null) {
									newItem.put("http_response_code", "" + urlc.getResponseCode());
									newItem.put("http_response_message", urlc.getResponseMessage());
									newItem.put("http_response_log", totalData.toString().trim());
								}
								// The results go on the item so later steps can read them.
								// set-cookie is empty when the header is absent.
								item.put("http_response_code", "" + urlc.getResponseCode());
								item.put("http_response_message", "" + urlc.getResponseMessage());
								item.put("http_response_log", totalData.toString().trim());
								String set_cookie = urlc.getHeaderField("Set-Cookie");
								item.put("set-cookie", (set_cookie == null ? "" : set_cookie));
								// A code counts as success when its digits appear anywhere in
								// success_response_codes; the default "200,204" accepts 200 and
								// 204.
								if (prefs.getProperty("success_response_codes", "200,204").trim().indexOf("" + urlc.getResponseCode()) < 0) {
									String s = "HTTP Response Code:" + urlc.getResponseCode() + ":" + urlc.getResponseMessage();
									if (kn != null && urlc.getResponseCode() == 401)
										s = s.trim() + " (" + kn.refusal(urlc) + ")";
									msg(s);
									throw new Exception(s);
								} else {
									success = true;
									// Once an attempt succeeds, the queue entries added by this
									// item's earlier failed attempts are taken off the live queue.
									if (queued.size() > 0) {
										Vector q = (Vector) queue_failed.get(parentObj.getSettings().getProperty("scheduleName", "") + "_" + prefs.getProperty("name", ""));
										for (int y = 0; q != null && y < queued.size(); y++)
											q.removeElement(queued.elementAt(y));
									}
									break;
								}
							} catch (Exception e) {
								lastError = e;
								info.put("http_last_error", "" + e);
								if (urlc != null) {
									urlc.disconnect();
								}
								log(false, "Error:" + e.toString(), item);
								msg(e);
								// Each failed attempt of a _QUEUE task, retries included, adds its
								// own entry to the replay queue, unless its body was a streamed file.
								if (prefs.getProperty("name", "").endsWith("_QUEUE") && !prefs.getProperty("post", "").trim().equals("{file}") && !urlc_info.containsKey("streamed")) {
									String queue_name = parentObj.getSettings().getProperty("scheduleName", "") + "_" + prefs.getProperty("name", "");
									Vector q = (Vector) queue_failed.get(queue_name);
									if (q == null) {
										queue_failed.put(queue_name, new Vector());
										q = (Vector) queue_failed.get(queue_name);
									}
									// The queue size is reported at most every 10 seconds, through
									// a reflective call to updateQueueSize(String, String) on
									// task_bridge when one exists.
									if ((System.currentTimeMillis() - last_queue_update) > 10000) {
										try {
											last_queue_update = System.currentTimeMillis();
											if (task_bridge != null) {
												task_bridge.getClass().getDeclaredMethod("updateQueueSize", new Class[] { String.class, String.class }).invoke(task_bridge, new Object[] { queue_name, "" + q.size() });
											}
										} catch (Exception ee) {
											msg(ee);
										}
									}
									// At 100000 entries this throws from inside the catch, which
									// leaves the retry loop and reaches the item-level catch.
									if (q.size() >= 100000) {
										throw new Exception("Max pending queue size of 100,000 limit reqched!  Aborting!!!");
									}
									q.addElement(urlc_info);
									queued.addElement(urlc_info);
									msg("Added HTTP request to retry queue for next job run...:" + queue_name + ":" + q.size());
								}
								// After every failed attempt, the last one included, the thread
								// sleeps retry_delay ms (default 10000).
								Thread.sleep(Long.parseLong(replace_vars_line(prefs.getProperty("retry_delay", "10000"), item, info).trim()));
							}
						}
						msg("This url was just called:\r\n" + new VRL(destUrl).safe() + "\r\n\r\n" + maskBody(post));
					} catch (Exception e) {
						lastError = e;
						log(false, e.toString(), null);
						msg(e);
					} finally {
						if (urlc != null) {
							urlc.disconnect();
						}
					}
					// When every attempt has failed, the last error is rethrown, which ends run's
					// item loop in the outer catch.
					if (!success && lastError != null)
						throw lastError;
					log(true, "true", item);
					// With process_first=true, the loop stops after the first item that passes the
					// filter.
					if (prefs.getProperty("process_first", "false").equals("true"))
						break;
				}
				if (prefs.getProperty("recent", "").equals("true"))
					break;
			}
		} catch (Exception e) {
			error = e;
			// The stored error marks the job as failed. lastItem is added to newItems if it is
			// missing, so the failing item is still passed on.
			drainLog(true);
			msg(e);
			log(false, e.toString(), null);
			if (inList(newItems, lastItem) == false)
				newItems.addElement(lastItem);
		}
		// At the end of each run, the queue size is reported again once 10 seconds have passed
		// since the last report.
		if (prefs.getProperty("name", "").endsWith("_QUEUE")) {
			String queue_name = parentObj.getSettings().getProperty("scheduleName", "") + "_" + prefs.getProperty("name", "");
			Vector q = (Vector) queue_failed.get(queue_name);
			if (q != null && (System.currentTimeMillis() - last_queue_update) > 10000) {
				try {
					last_queue_update = System.currentTimeMillis();
					if (task_bridge != null) {
						task_bridge.getClass().getDeclaredMethod("updateQueueSize", new Class[] { String.class, String.class }).invoke(task_bridge, new Object[] { queue_name, "" + q.size() });
					}
				} catch (Exception ee) {
					msg(ee);
				}
			}
		}
		// The synthetic item is removed so it never reaches later steps.
		if (fake_item != null) {
			newItems.remove(fake_item);
		}
	}

	/**
	 * Sets the multipart Content-Type and length on urlc, then writes each param as a form field
	 * followed by the file part's header, stopping where the file bytes begin. With out null it
	 * opens the connection's output stream; given a buffer, it writes there instead, which lets
	 * run measure the size first.
	 */
	public OutputStream getMultiPartOutputStream(URLConnection urlc, String boundary, Vector params, String alt_filename, String alt_content_type, String alt_form_filename, OutputStream out, long total_size, boolean log_info) throws Exception {
		urlc.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary.substring(2, boundary.length()));
		urlc.setLength(total_size);
		urlc.setUseCaches(true);
		urlc.setDoOutput(true);
		if (out == null)
			out = urlc.getOutputStream();
		for (int x = 0; x < params.size(); x++) {
			writeEntry(((String[]) params.elementAt(x))[0], ((String[]) params.elementAt(x))[1], out, boundary, log_info);
		}
		StringBuffer sb = new StringBuffer();
		sb.append(boundary + "\r\n");
		sb.append("Content-Disposition: form-data; name=\"" + alt_form_filename + "\"; filename=\"" + alt_filename + "\"\r\n");
		sb.append("Content-Type: " + alt_content_type + "\r\n");
		sb.append("\r\n");
		if (log_info)
			msg("Writing entry:" + sb.toString());
		out.write(sb.toString().getBytes("UTF-8"));
		out.flush();
		return out;
	}

	/**
	 * Writes one form-data part: delimiter line, disposition naming the field, blank line, value,
	 * CRLF. Every part starts with the delimiter, so the final boundary followed by -- closes the
	 * last part.
	 */
	public void writeEntry(String key, String val, OutputStream out, String boundary, boolean log_info) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append(boundary + "\r\n");
		sb.append("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
		sb.append("\r\n");
		sb.append(val);
		sb.append("\r\n");
		if (log_info)
			msg("Writing entry:" + sb.toString());
		out.write(sb.toString().getBytes("UTF-8"));
	}

	//Role credentials obtained from the instance metadata service, cached while they are still usable.
	public static Properties instance_role_cache = new Properties();

	public static Properties instanceRoleCredentials(String instance_profile_name, Properties config) throws Exception {
		// The lock on the cache makes concurrent tasks fetch each profile's credentials once. A
		// blank name is cached under the empty key and fetched with "lookup".
		synchronized (instance_role_cache) {
			Properties cached = (Properties) instance_role_cache.get(instance_profile_name);
			if (cachedCredentialsUsable(cached))
				return cached;
			S3CrushClient metadata = new S3CrushClient("s3://instance_role/", "QualaLor7", new Vector());
			metadata.setConfigObj((Properties) Common.CLONE(config));
			Properties credentials = metadata.getEC2Credentials(instance_profile_name.equals("") ? "lookup" : instance_profile_name);
			// Credentials that expire at 12:00:00 UTC are used until 11:00:00 UTC. When the
			// expiration cannot be read, expires stays 0 and the shorter window applies.
			long expires = 0;
			try {
				expires = parseIamExpiration(credentials.getProperty("Expiration", ""));
			} catch (Exception e) {
				Common.log("QUALALOR", 1, e);
			}
			//Use the credentials until an hour before they lapse. A failure to read the expiration caches them for five minutes and no longer.
			credentials.put("usable_until", "" + (expires > 0 ? expires - (60 * 60 * 1000) : System.currentTimeMillis() + (5 * 60 * 1000)));
			instance_role_cache.put(instance_profile_name, credentials);
			return credentials;
		}
	}

	/**
	 * Returns false when the credentials are null, when usable_until is missing (it then defaults
	 * to 0) or when it is not a number.
	 */
	public static boolean cachedCredentialsUsable(Properties cached) {
		if (cached == null)
			return false;
		try {
			return System.currentTimeMillis() < Long.parseLong(cached.getProperty("usable_until", "0"));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	//The region of the instance the task is running on, from the instance metadata service.
	public static String instanceRegion(Properties config) throws Exception {
		// Nothing is cached here, so each call queries the metadata service.
		S3CrushClient metadata = new S3CrushClient("s3://instance_role/", "QualaLor7", new Vector());
		metadata.setConfigObj((Properties) Common.CLONE(config));
		return metadata.getEC2Region();
	}

	//IAM writes the expiration as UTC to the second, as yyyy-MM-dd'T'HH:mm:ss'Z'.
	public static long parseIamExpiration(String expiration) throws Exception {
		// A blank value gives 0, which instanceRoleCredentials treats as an unknown expiry.
		if (expiration == null || expiration.trim().equals(""))
			return 0;
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		// The Z is a literal in the pattern, so without GMT here the time would be read in the
		// local zone.
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.parse(expiration.trim()).getTime();
	}

	//Turns the {slash} marker in a stored secret back into a slash.
	public static String decodeSlashEncoding(String secret) {
		return Common.replace_str(secret, "{slash}", "/");
	}

	//The authentication type the task is configured for, or empty when it is not one of the known types.
	public String resolveAuthType() {
		// The match ignores case. "none" is returned as is, and run adds no authentication for it.
		// Unknown values become "", which run treats as OAuth first, then Basic.
		String type = prefs.getProperty("http_auth_type", "").trim().toLowerCase();
		if (type.equals("none") || type.equals("basic") || type.equals("oauth") || type.equals("aws") || type.equals("kerberos"))
			return type;
		return "";
	}

	//A copy of the task settings without the per-item keys, carrying the Kerberos settings HttpNegotiate reads.
	public Properties kerberosConfig(Properties item) {
		// Per-item keys and kerberos_keytab are dropped from the cloned settings. The
		// http_kerberos_ settings are then resolved against the item and stored under the names
		// HttpNegotiate reads.
		Properties k = (Properties) prefs.clone();
		for (int x = 0; x < HttpNegotiate.ITEM_KEYS.length; x++)
			k.remove(HttpNegotiate.ITEM_KEYS[x]);
		k.remove("kerberos_keytab");
		k.put("http_auth", "kerberos");
		k.put("kerberos_credential", replace_vars_line(prefs.getProperty("http_kerberos_credential", ""), item, info).trim());
		k.put("kerberos_principal", replace_vars_line(prefs.getProperty("http_kerberos_principal", ""), item, info).trim());
		k.put("service_principal", replace_vars_line(prefs.getProperty("http_kerberos_service_principal", ""), item, info).trim());
		k.put("kerberos_mutual_auth", prefs.getProperty("http_kerberos_mutual_auth", "true").trim());
		return k;
	}

	//The negotiator for this destination and credential, logged in on first use and cached after that.
	public HttpNegotiate kerberos(Properties item, String destUrl) throws Exception {
		Properties k = kerberosConfig(item);
		VRL v = new VRL(destUrl);
		// The key joins protocol, lowercased host and port with the credential, principal, service
		// principal and mutual-auth flag, so a change in any of them gives a new negotiator and a
		// new login.
		String key = v.getProtocol().toLowerCase(Locale.ROOT) + "://" + v.getHost().toLowerCase(Locale.ROOT) + ":" + v.getPort() + "|" + k.getProperty("kerberos_credential") + "|" + k.getProperty("kerberos_principal") + "|" + k.getProperty("service_principal") + "|" + k.getProperty("kerberos_mutual_auth");
		HttpNegotiate n = (HttpNegotiate) negotiators.get(key);
		if (n != null)
			return n;
		n = new HttpNegotiate(k, destUrl, "HTTP task", new HttpNegotiate.Log() {
			public void log(String tag, int level, String message) {
				msg(message);
			}
		});
		// The stored password is decrypted and then variable-substituted; a blank password is
		// passed as it stands.
		String pass = prefs.getProperty("http_kerberos_password", "");
		if (!pass.trim().equals(""))
			pass = replace_vars_line(Common.encryptDecrypt(pass, false), item, info);
		// Login happens before caching, so a failed login leaves nothing in the map and the next
		// call tries again.
		n.login(pass);
		msg("Kerberos: logged in as " + n.principal() + ", for " + n.service() + ".");
		negotiators.put(key, n);
		return n;
	}

	//Adds the Kerberos ticket to the request up front when it can. For a streamed body over plain HTTP, the host is first asked whether it wants Kerberos.
	public HttpNegotiate.Exchange kerberosUpFront(HttpNegotiate kn, URLConnection urlc, String destUrl, boolean streamed) throws Exception {
		VRL v = new VRL(destUrl);
		// The host is probed only for a streamed body over plain HTTP when it is not already known
		// to ask for Kerberos.
		if (streamed && !v.getProtocol().equalsIgnoreCase("https") && kn.asked(destUrl) == false) {
			String why = kn.probe(destUrl);
			msg("Kerberos: " + v.getHost() + (why == null ? " asks for Kerberos, so the body goes with a ticket." : " did not ask for Kerberos (" + why + "), so the body goes without a ticket."));
		}
		// upFront returns null when no ticket is added; run relies on a null exchange to decide
		// whether to resend after a 401.
		HttpNegotiate.Exchange x = kn.upFront(urlc, destUrl);
		if (x != null)
			msg("Adding HTTP header:Authorization: Negotiate ****");
		return x;
	}

	//Adds a Basic Authorization header from the task's username and password, when a username is set.
	public void applyBasicHeader(Properties item, URLConnection urlc, Properties urlc_info) throws Exception {
		// Without a username, no header is added.
		if (prefs.getProperty("username", "").equals(""))
			return;
		String pass = prefs.getProperty("password", "");
		if (!pass.trim().equals(""))
			pass = replace_vars_line(Common.encryptDecrypt(pass, false), item, info);
		// The header is "Basic " plus the Base64 of user:password in UTF-8; for example, user a
		// with password b gives "Basic YTpi".
		String header = "Basic " + Base64.encodeBytes((replace_vars_line(prefs.getProperty("username", ""), item, info) + ":" + pass).getBytes("UTF8")).trim();
		// The header is recorded so the queue replay sends the same one.
		urlc_info.put("request_Authorization", header);
		urlc.setRequestProperty("Authorization", header);
	}

	//Signs the request with AWS Signature V4, which covers the headers already on the request. Skipped when the access key or the secret key is empty.
	public boolean applyAWSSignature(Properties item, URLConnection urlc, Properties urlc_info, byte[] payload) throws Exception {
		String access_key = replace_vars_line(prefs.getProperty("aws_access_key", ""), item, info).trim();
		// The stored secret key is decrypted, variable-substituted, and then has {slash} turned
		// back into a slash.
		String secret_key = prefs.getProperty("aws_secret_key", "");
		if (!secret_key.trim().equals(""))
			secret_key = decodeSlashEncoding(replace_vars_line(Common.encryptDecrypt(secret_key, false), item, info));
		if (access_key.equals("") || secret_key.trim().equals("")) {
			msg("AWS Signature selected but the access key or the secret key is empty, Authorization header not added.");
			return false;
		}
		String session_token = replace_vars_line(prefs.getProperty("aws_session_token", ""), item, info);
		String region = replace_vars_line(prefs.getProperty("aws_region", ""), item, info).trim();
		//iam_lookup signs with the instance role named in the secret key field, a blank name meaning the instance's own role.
		if (access_key.equalsIgnoreCase(IAM_LOOKUP)) {
			Properties credentials = instanceRoleCredentials(secret_key.trim(), prefs);
			access_key = credentials.getProperty("AccessKeyId", "");
			secret_key = credentials.getProperty("SecretAccessKey", "");
			session_token = credentials.getProperty("Token", "");
			if (access_key.equals("") || secret_key.equals(""))
				throw new Exception("AWS Signature: the instance metadata service returned no credentials:" + credentials.getProperty("Code", ""));
			msg("AWS Signature: signing with the instance role credentials, they expire " + credentials.getProperty("Expiration", ""));
			// The instance region is looked up only when neither aws_region nor the URL's host
			// names a region.
			if (region.equals("") && AWSSignature.regionFromHost(urlc.getURL().getHost()).equals("")) {
				region = instanceRegion(prefs);
				msg("AWS Signature: the URL names no region, the instance metadata service says " + region);
			}
		}
		// aws_unsigned_payload=true signs as unsigned even when a body is buffered.
		boolean unsigned = prefs.getProperty("aws_unsigned_payload", "false").equals("true");
		if (payload == null && !unsigned) {
			//A streamed body cannot be hashed before it is sent, so it is signed as UNSIGNED-PAYLOAD.
			msg("AWS Signature: this body is streamed and cannot be hashed up front, signing it as UNSIGNED-PAYLOAD. Only S3 accepts that.");
			unsigned = true;
		}
		//A buffered body's length is set before signing.
		if (payload != null)
			urlc.setLength(payload.length);
		// Only headers already on the request are signed, so this call must come after
		// configHeaders and after the multipart headers, as run orders it.
		AWSSignature.sign(urlc, access_key, secret_key, session_token, region, replace_vars_line(prefs.getProperty("aws_service", ""), item, info), payload, unsigned);
		msg("Adding HTTP header:Authorization: AWS4-HMAC-SHA256 ****");
		return true;
	}

	//Adds an OAuth connection profile's access token as a Bearer Authorization header. The token is never written to the job log, and the profile's client is closed once the token has been read.
	public boolean applyOAuthHeader(String http_oauth_profile, URLConnection urlc, Properties urlc_info) throws Exception {
		// A blank profile returns false, so a blank auth type falls back to Basic.
		if (http_oauth_profile == null || http_oauth_profile.trim().equals(""))
			return false;
		http_oauth_profile = http_oauth_profile.trim();
		if (http_oauth_profile.startsWith("{connect_start}") && http_oauth_profile.endsWith("{connect_end}")) {
			//An empty connection profile is skipped.
			if (http_oauth_profile.substring("{connect_start}".length(), http_oauth_profile.length() - "{connect_end}".length()).trim().equals("")) {
				msg("http_oauth_profile is not an OAuth connection profile, Authorization header not added.");
				return false;
			}
		}
		GenericClient oauth = OAuthClient.getClient(http_oauth_profile);
		if (oauth == null) {
			msg("http_oauth_profile is not an OAuth connection profile, Authorization header not added.");
			return false;
		}
		try {
			//The profile's stat returns the access token as properties.
			Properties oauth_info = oauth.stat("");
			String access_token = (oauth_info == null ? "" : oauth_info.getProperty("access_token", ""));
			if (access_token.equals("")) {
				msg("OAuth profile did not provide an access token, Authorization header not added.");
				// true is returned here even without a token, so the caller does not fall back to
				// Basic.
				return true;
			}
			String header = "Bearer " + access_token;
			// urlc_info may be null, in which case the header is not recorded.
			if (urlc_info != null)
				urlc_info.put("request_Authorization", header);
			urlc.setRequestProperty("Authorization", header);
			msg("Adding HTTP header:Authorization: Bearer ****");
			return true;
		} finally {
			oauth.logout();
		}
	}

	//True for the request headers that carry authentication or a session. Besides the fixed names, any header whose name contains token, secret, api-key, apikey or password counts.
	public static boolean isSecretHeader(String key) {
		// Names are compared in lowercase; for example, X-Api-Key contains api-key and counts as
		// secret.
		key = key.trim().toLowerCase(java.util.Locale.ROOT);
		if (key.equals("authorization") || key.equals("proxy-authorization"))
			return true;
		if (key.equals("cookie") || key.equals("cookie2"))
			return true;
		return (key.indexOf("token") >= 0 || key.indexOf("secret") >= 0 || key.indexOf("api-key") >= 0 || key.indexOf("apikey") >= 0 || key.indexOf("password") >= 0);
	}

	//Fields with these names are redacted from the logged post body.
	static final String SECRET_NAME = "[A-Za-z0-9_.\\-]*(?i:" + "pass|pwd|token|secret|key|auth|session|cookie|credential|signature|c2f" + ")[A-Za-z0-9_.\\-]*";
	/**
	 * Matches name=value pairs at the start, or after &, ?, ; or whitespace; user=bob&password=x
	 * becomes user=bob&password=****.
	 */
	static final Pattern BODY_PAIR = Pattern.compile("(^|[&?;\\s])(" + SECRET_NAME + ")=([^&\\s]*)");
	/**
	 * Matches a quoted JSON name and colon, then a quoted string (escapes allowed) or a bare token
	 * up to a comma, brace, bracket or space; {"apiKey":"abc"} becomes {"apiKey":"****"}.
	 */
	static final Pattern BODY_JSON = Pattern.compile("(\"" + SECRET_NAME + "\"\\s*:\\s*)(\"(?:\\\\.|[^\"\\\\])*\"|[^,}\\]\\s]+)");
	/**
	 * The \2 backreference requires the closing tag to match the opening name, and only text with
	 * no child elements is replaced; <token>abc</token> becomes <token>****</token>.
	 */
	static final Pattern BODY_XML = Pattern.compile("(<(" + SECRET_NAME + ")(\\s[^>]*)?>)([^<]*)(</\\2>)");

	//Only the values are hidden, the names keep the body useful in a log.
	public static String maskBody(String body) {
		// Null or empty bodies come back unchanged. Otherwise pairs, then JSON, then XML values
		// are masked in turn.
		if (body == null || body.equals(""))
			return body;
		String s = BODY_PAIR.matcher(body).replaceAll("$1$2=****");
		s = BODY_JSON.matcher(s).replaceAll("$1\"****\"");
		s = BODY_XML.matcher(s).replaceAll("$1****$5");
		return s;
	}

	/**
	 * Each header entry is a Properties whose "value" reads "Name: value". The name is the text
	 * before the first colon and the value everything after it, so "X-Range: 1:2" sets X-Range to
	 * 1:2. Entries that are not Properties, or have no value, are skipped. When urlc_info is
	 * given, each header is recorded as request_Name.
	 */
	public void configHeaders(Vector headers, Properties item, URLConnection urlc, Properties urlc_info) {
		if (headers == null)
			return;
		for (int xxx = 0; xxx < headers.size(); xxx++) {
			if (headers.elementAt(xxx) instanceof Properties) {
				Properties h = (Properties) headers.elementAt(xxx);
				if (h.containsKey("value")) {
					String key = h.getProperty("value").split(":")[0].trim();
					key = replace_vars_line(key, item, info).trim();
					String val = h.getProperty("value").substring(h.getProperty("value").indexOf(":") + 1);
					val = replace_vars_line(val, item, info).trim();

					if (urlc_info != null)
						urlc_info.put("request_" + key, val);
					urlc.setRequestProperty(key, val);
					msg("Adding HTTP header:" + key + ": "+(isSecretHeader(key)?"****":val));
				}
			}
		}
	}

	/**
	 * The live queue is copied under its lock and emptied, and the copy is replayed request by
	 * request. Each failure goes back onto the live queue for the next run, so entries are neither
	 * lost nor sent twice in one pass.
	 */
	public void processFailedQueue(Vector http_list) throws Exception {
		String queue_name = parentObj.getSettings().getProperty("scheduleName", "") + "_" + prefs.getProperty("name", "");
		Vector q1 = (Vector) queue_failed.get(queue_name);
		if (q1 != null) {
			msg("QUEUE_RETRY:Starting processing prior failed queue..." + q1.size() + " items.");
			Vector q2 = new Vector();
			synchronized (q1) {
				q2.addAll(q1);
				q1.removeAllElements();
			}
			// x is declared outside the loop, so the finally block knows which entries were not
			// yet replayed, starting with the one in hand.
			int x = 0;
			try {
			for (; x < q2.size(); x++) {
				// Replays share run's throttle window and rules.
				synchronized (http_list) {
					http_list.addElement("" + System.currentTimeMillis());
					for (int xx = http_list.size() - 1; xx >= 0; xx--) {
						if (Long.parseLong("" + http_list.elementAt(xx)) < (System.currentTimeMillis() - (1000 * Integer.parseInt(prefs.getProperty("maxFilesSeconds", "10"))))) {
							http_list.removeElementAt(xx);
						}
					}
					if (http_list.size() > Integer.parseInt(prefs.getProperty("maxFiles"))) {
						Thread.sleep(Integer.parseInt(prefs.getProperty("delay")));
					}
				}
				Properties urlc_info = (Properties) q2.elementAt(x);
				Start.checkStatus(tracker, this);
				URLConnection urlc = null;
				try {
					msg("QUEUE_RETRY:Connecting to destUrl:" + new VRL(urlc_info.getProperty("destUrl")).safe());
					urlc = URLConnection.openConnection(new VRL(urlc_info.getProperty("destUrl")), prefs);
					urlc.setAllowPool(false);
					// Each entry must carry setReadTimeout, in seconds.
					urlc.setReadTimeout(Integer.parseInt(urlc_info.getProperty("setReadTimeout")) * 1000);
					urlc.setDoOutput(urlc_info.getProperty("setDoOutput", "false").equals("true"));
					urlc.setDoInput(urlc_info.getProperty("setDoInput", "false").equals("true"));
					urlc.setRequestMethod(urlc_info.getProperty("setRequestMethod"));

					// Every recorded request_ header is restored, including an Authorization
					// header recorded from Basic or OAuth.
					Enumeration keys = urlc_info.keys();
					while (keys.hasMoreElements()) {
						String key = "" + keys.nextElement();
						if (key.startsWith("request_")) {
							urlc.setRequestProperty(key.substring("request_".length()), urlc_info.getProperty(key));
						}
					}

					String post = urlc_info.getProperty("post", "");
					// Entries without a recorded auth type use the task's current setting.
					String auth_type = (urlc_info.containsKey("http_auth_type") ? urlc_info.getProperty("http_auth_type", "") : resolveAuthType());
					boolean aws = auth_type.equals("aws");
					boolean kerberos_auth = auth_type.equals("kerberos");
					//A queued request without a specific auth type uses the OAuth profile, as in run.
					if (auth_type.equals("") || auth_type.equals("oauth"))
						applyOAuthHeader(urlc_info.getProperty("http_oauth_profile", prefs.getProperty("http_oauth_profile", "")), urlc, urlc_info);
					if (post.equals("") && urlc_info.getProperty("remove_content_type", "").equals("true"))
						urlc.setRequestProperty("Content-Type", null);
					// AWS is signed again over the stored body, with an empty post signed as zero
					// bytes. Variables resolve against lastItem, or an empty item when there is
					// none.
					if (aws)
						applyAWSSignature((lastItem == null ? new Properties() : lastItem), urlc, urlc_info, post.getBytes("UTF8"));
					HttpNegotiate kn = kerberos_auth ? kerberos((lastItem == null ? new Properties() : lastItem), urlc_info.getProperty("destUrl")) : null;
					// Kerberos is handled as streamed here, so a plain HTTP host not yet known is
					// probed first, and there is no resend after a 401.
					HttpNegotiate.Exchange kx = (kn == null ? null : kerberosUpFront(kn, urlc, urlc_info.getProperty("destUrl"), true));
					if (!post.equals("")) {
						msg("QUEUE_RETRY:post:" + maskBody(post));
						OutputStream os = urlc.getOutputStream();
						os.write(post.getBytes("UTF8"));
						os.close();
					} else {
						urlc.setDoOutput(urlc_info.getProperty("setDoOutput", "false").equals("true"));
					}
					if (kn != null)
						kn.finish(urlc, kx);
					if (urlc.getResponseCode() != 204) {
						try {
							// replyHead reads at most MAX_REPLY_BYTES without failing, since the
							// reply is only logged here.
							BufferedReader in = new BufferedReader(new StringReader(replyHead(urlc.getInputStream(), MAX_REPLY_BYTES)));
							String data = "";
							try {
								while ((data = in.readLine()) != null) {
									Start.checkStatus(tracker, this);
									if (prefs.getProperty("dont_log_http_result", "false").equals("false"))
										msg("QUEUE_RETRY:" + data);
								}
							} catch (IOException e) {
								if (("" + e).indexOf("zero byte") < 0) {
									throw e;
								}
							}
							in.close();
						} catch (Exception e) {
							msg(e);
							throw e;
						}
					}
					msg("QUEUE_RETRY:HTTP Response code:" + urlc.getResponseCode());
					// This uses the same digit-match success test as run.
					if (prefs.getProperty("success_response_codes", "200,204").trim().indexOf("" + urlc.getResponseCode()) < 0) {
						String s = "HTTP Response Code:" + urlc.getResponseCode() + ":" + urlc.getResponseMessage();
						if (kn != null && urlc.getResponseCode() == 401)
							s = s.trim() + " (" + kn.refusal(urlc) + ")";
						msg("QUEUE_RETRY:" + s);
						throw new Exception(s);
					}
				} catch (Exception e) {
					if (urlc != null) {
						urlc.disconnect();
					}
					msg(e);
					// The failed entry goes back onto the live queue for the next run.
					q1.addElement(urlc_info);
				}
				msg("QUEUE_RETRY:This url was just called:\r\n" + new VRL(urlc_info.getProperty("destUrl")).safe() + "\r\n\r\n" + maskBody(urlc_info.getProperty("post")));
			}
			} finally {
				// Entries not yet replayed when the loop is left go back on the live queue.
				for (int y = x; y < q2.size(); y++)
					q1.addElement(q2.elementAt(y));
			}
			// An empty queue is removed from the map, so the next run skips the replay.
			if (q1.size() == 0) {
				queue_failed.remove(queue_name);
			}
			msg("QUEUE_RETRY:Finished processing prior failed queue..." + q1.size() + " items remain.");
			try {
				// After a replay, the size is reported whether or not 10 seconds have passed.
				if (task_bridge != null) {
					task_bridge.getClass().getDeclaredMethod("updateQueueSize", new Class[] { String.class, String.class }).invoke(task_bridge, new Object[] { queue_name, "" + q1.size() });
				}
			} catch (Exception ee) {
				msg(ee);
			}
		}
	}

}
