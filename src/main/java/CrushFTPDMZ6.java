/*
 * Connects one DMZ v6 link to the running DMZ process in both directions. Incoming messages enter
 * through v6Control: settings-type messages from a non-primary node are set aside, and everything
 * else is dispatched by type in processResponse, which replies by adding the same Properties
 * object to CrushFTPDMZ.queue. Outgoing commands go through sendCommand and send. When an answer
 * is needed, send registers the command in CrushFTPDMZ.dmzResponses under its id. A later message
 * with that id completes it, and v6PeerGone fails it if the link drops. A separate log channel
 * registers sockets as sinks, and one background worker feeds every sink with batches drained from
 * Log.dmz_log_queue.
 */
import com.branevik.client.File_S;
import com.branevik.client.Worker;
import com.branevik.xml.XmlStreamHandler;

import branevik.cluster.ClusterDmz;
import branevik.fips.FipsPrepare;
import branevik.handlers.Common;
import branevik.handlers.JobItemPieces;
import branevik.handlers.Log;
import branevik.handlers.SharedSession;
import branevik.handlers.UserTools;
import branevik.licensing.ServerLicensing;
import branevik.server.AdminControls;
import branevik.server.ServerStatus;
import branevik.server.daemon.DMZ6Messages;
import branevik.server.daemon.DMZ6Server;
import branevik.server.daemon.TlsKeystoreWatch;
import branevik.tls.TlsServed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;


public class CrushFTPDMZ6 implements DMZ6Server.CrushFTPDMZBridge {
	final CrushFTPDMZ dmz;
	public CrushFTPDMZ6(CrushFTPDMZ dmz) { this.dmz=dmz; }


	/**
	 * Stamps last_ping both when a message arrives and, in the finally block, when handling ends,
	 * even if handling threw. Once the DMZ has started, every message also restarts any stopped
	 * ports.
	 */
	public void v6Control(final Properties p, final boolean primary, String node) throws Exception {
		dmz.last_ping=System.currentTimeMillis();

		try {
			if (!primary && settingsType(p.getProperty("type", ""))) {
				setAside(p, node);
			} else {
				processResponse(p);
			}
		} finally {
			dmz.last_ping=System.currentTimeMillis();
			if(dmz.started==true) {
				dmz.startStoppedPorts("a message on its DMZ v6 link");
			}
		}
	}

	/**
	 * Wraps the type in commas before searching the comma-delimited list, so only whole entries
	 * match. For example, "put:license" becomes ",PUT:LICENSE," and is found, while "PUT:LIC"
	 * becomes ",PUT:LIC," and is not. An empty type gives ",,", which the list never contains.
	 */
	static boolean settingsType(String type) {
		return ",PUT:SERVER_SETTINGS,PUT:LICENSE,PUT:SYSTEM.PROPERTIES,PUT:RELOAD_SSL,PUT:TLS_SWAP,".indexOf("," + type.toUpperCase() + ",") >= 0;
	}

	/**
	 * Holds each node name that has already been reported, so the notice is logged once per node
	 * for the life of the process; add returns false on repeats.
	 */
	static final Set<String> set_aside_logged = ConcurrentHashMap.newKeySet();

	@SuppressWarnings("unchecked")
	void setAside(Properties p, String node) {
		if (set_aside_logged.add(node)) {
			String msg = "DMZ v6: the server " + node + " sent its settings; this DMZ runs with the primary's and sets them aside (design/95).";
			System.out.println(new Date() + "|" + msg);
			Log.log("DMZ", 0, msg);
		}
		// Only a SERVER_SETTINGS message gets an answer: the PUT:DMZ_STARTED reply with empty data
		// that processResponse queues after applying settings. The other set-aside types are
		// dropped without a reply.
		if (p.getProperty("type", "").equalsIgnoreCase("PUT:SERVER_SETTINGS")) {
			p.put("original_type", p.getProperty("type"));
			p.put("data", new Properties());
			p.put("type", "PUT:DMZ_STARTED");
			CrushFTPDMZ.queue.addElement(p);
		}
	}

	/**
	 * Takes the keys as an array first, so entries can be removed while looping. The predicate
	 * picks the ids that went to the gone peer. A null from remove means another thread already
	 * completed that entry, so it is neither failed nor counted.
	 */
	public void v6PeerGone(String why, Predicate<String> sent_to_it) {
		int n = 0;
		Object[] ids = CrushFTPDMZ.dmzResponses.keySet().toArray();
		for (int x = 0; x < ids.length; x++) {
			if (sent_to_it.test(String.valueOf(ids[x]))) {
				Properties waiting = (Properties) CrushFTPDMZ.dmzResponses.remove(ids[x]);
				if (waiting != null) {
					waiting.put("failed_why", why);
					waiting.put("status", "failed");
					UserTools.responseArrived(waiting);
					n++;
				}
			}
		}
		if (n > 0)
			Log.log("DMZ", 0, "DMZ6: " + why + ", " + n + " command(s) waiting for its answer failed.");
	}

	/**
	 * Blocks the calling thread for the life of the log channel. If internal-server logging is
	 * off, the socket is closed at once. The wait times out every 5 seconds only to recheck dead,
	 * which end sets under the same monitor.
	 */
	public void v6SendLogData(final Socket sock) throws Exception {
		if (!ServerStatus.BG("dmz_log_in_internal_server")) {
			sock.close();
			return;
		}
		final LogSink sink = new LogSink(sock);
		log_sinks.add(sink);
		startLogSender();
		synchronized (sink) {
			while (!sink.dead)
				sink.wait(5000);
		}
	}

	/**
	 * Holds one log socket. Its dead flag is volatile and is also set under the sink's own
	 * monitor, so end wakes the thread waiting in v6SendLogData.
	 */
	static final class LogSink {
		final Socket sock;
		final DataOutputStream out;
		volatile boolean dead = false;

		LogSink(Socket sock) throws IOException {
			this.sock = sock;
			com.branevik.client.Common.sockLog(sock, "DMZ logging socket");
			this.out = new DataOutputStream(sock.getOutputStream());
		}

		/**
		 * Closes the socket and marks the sink dead. Any close failure is ignored so the waiter is
		 * still released.
		 */
		void end(Exception e) {
			Log.log("DMZ", 1, "Logging channel ended: " + e);
			try {
				sock.close();
			} catch (Exception e2) {
			}
			synchronized (this) {
				dead = true;
				notifyAll();
			}
		}
	}

	/**
	 * A copy-on-write list lets the sender iterate over a snapshot while new sinks are added and
	 * failed ones are removed mid-loop.
	 */
	static final List<LogSink> log_sinks = new CopyOnWriteArrayList<>();
	static boolean log_sender_started = false;

	/**
	 * The synchronized check-and-set starts at most one sender worker per process; the flag is
	 * never cleared.
	 */
	static synchronized void startLogSender() throws Exception {
		if (log_sender_started)
			return;
		log_sender_started = true;
		Worker.startWorker(new Runnable() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(1000);
						// With no sinks connected, the queue is left untouched, so entries wait
						// until a sink connects.
						if (log_sinks.isEmpty())
							continue;
						Vector logBatch = new Vector();
						synchronized (Log.dmz_log_queue) {
							// Drains at most 1000 entries per one-second pass while holding the
							// queue's lock. For example, 2500 queued entries go out over three
							// passes as 1000, 1000 and 500.
							while (Log.dmz_log_queue.size() > 0 && logBatch.size() < 1000)
								logBatch.addElement(Log.dmz_log_queue.remove(0));
						}
						if (logBatch.size() == 0)
							continue;
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						XmlStreamHandler.writeXMLObject(baos, logBatch, "log_batch");
						byte[] b = baos.toByteArray();
						// Each sink gets the same frame: a 4-byte big-endian length from writeInt,
						// then the XML bytes. A sink that fails to write is removed and ended
						// while the other sinks keep receiving.
						for (LogSink sink : log_sinks) {
							try {
								sink.out.writeInt(b.length);
								sink.out.write(b);
								sink.out.flush();
							} catch (Exception e) {
								log_sinks.remove(sink);
								sink.end(e);
							}
						}
					} catch (Throwable t) {
						Log.log("DMZ", 1, t);
					}
				}
			}
		}, "DMZ6 log sender");
	}

	public void v6DoExecuteProcess(final Socket sock) throws Exception {
		dmz.doExecuteProcess(sock);
	}

	/**
	 * Commands that DMZ6Server.mayAsk accepts are sent on a new worker so the caller does not
	 * block. If that worker cannot start, the command falls back to being sent on the caller's
	 * thread, as all other commands are.
	 */
	public void sendCommand(final Properties p) {
		if (DMZ6Server.mayAsk(p)) {
			try {
				Worker.startWorker(new Runnable() {
					public void run() {
						send(p);
					}
				}, "DMZ6 send " + p.getProperty("type"));
				return;
			} catch (Exception e) {
				Log.log("DMZ", 1, e);
			}
		}
		send(p);
	}

	void send(Properties p) {
		try {
			byte[] message = null;
			try {
				// dmz_routed is set before encoding so it travels inside the encoded message. On
				// an encoding failure the command is neither registered nor sent.
				p.put("dmz_routed", "true");
				message = DMZ6Messages.encode(p, "dmz_command");
			} catch (Exception e) {
				Log.log("SERVER", 1, "Skipped write on object due to serialization exception.");
				Log.log("SERVER", 1, e);
				SharedSession.findBadObjects2(p);
				return;
			}

			boolean waits = p.getProperty("need_response", "false").equalsIgnoreCase("true");
			// The waiter is registered before sendControl, so a reply that arrives quickly still
			// finds its entry in dmzResponses.
			if (waits) {
				p.put("status", "waiting");
				CrushFTPDMZ.dmzResponses.put(p.getProperty("id"), p);
			}
			// Renames the worker thread so thread dumps show the queue size and the command being
			// sent.
			Thread.currentThread().setName("DMZ6Sender:queue=" + CrushFTPDMZ.queue.size() + " type=" + p.getProperty("type") + " original_type=" + p.getProperty("original_type"));
			DMZ6Server.sendControl(message, p, waits);
			if (!p.getProperty("type").equals("PUT:LOGGING"))
				Log.log("DMZ", 1, "WROTE:" + p.getProperty("type") + ":" + p.getProperty("original_type") + ":" + p.getProperty("id"));
		} catch (Exception e) {
			Log.log("DMZ", 0, "DMZ6 could not send "+p.getProperty("type")+":"+p.getProperty("id")+": "+e);
			Log.log("DMZ", 1, e);
		}
	}

	@SuppressWarnings("unchecked")
	void processResponse(Properties p) throws Exception {
		// The containsKey check and the later remove can race with v6PeerGone, so a null from
		// remove just ends handling.
		if (CrushFTPDMZ.dmzResponses.containsKey(p.getProperty("id", ""))) {
			Properties response = (Properties) CrushFTPDMZ.dmzResponses.remove(p.getProperty("id"));

			if (response == null) {
				return;
			}
			Log.log("DMZ", 0, "READ:RECEIVED_RESPONSE:" + response.getProperty("type") + ":" + p.getProperty("id"));
			// The reply's fields and then its nested data properties overwrite those of the stored
			// request. The merged request is marked done, then continues through the dispatch
			// below under the type the reply carried.
			response.putAll(p);
			if (p.containsKey("data")) {
				response.putAll((Properties) p.get("data"));
			}
			p = response;
			p.put("status", "done");
			UserTools.responseArrived(p);
		}
		Log.log("DMZ", 1, "READ:" + p.getProperty("type") + ":" + p.getProperty("id"));
		// Records the incoming type before any branch rewrites it to RESPONSE, PUT:DMZ_STARTED or
		// PUT:PONG, so each reply keeps the type it answers.
		p.put("original_type", p.getProperty("type"));

		// A non-null cluster reply takes precedence over every type branch below.
		Properties cluster_reply = ClusterDmz.command(p);
		if (cluster_reply!=null) {
			p.put("data", cluster_reply);
			p.put("type", "RESPONSE");
			CrushFTPDMZ.queue.addElement(p);
		} else if (p.getProperty("type").equalsIgnoreCase("PUT:SERVER_SETTINGS")) {
			// Runs while holding the queue's monitor. The first settings message builds
			// ServerStatus from them and marks the DMZ started; if that throws, the process exits
			// with status 0. Later settings messages instead log the changes, pass the data to
			// licensing, restart all servers and reset the data sockets.
			synchronized (CrushFTPDMZ.queue) {
				if (dmz.started != true) {
					dmz.starting = true;
					System.out.println(new Date() + "|DMZ Starting...");
					try {
						final Properties server_settings = (Properties) p.get("data");
						new ServerStatus(true, server_settings);
						System.out.println(new Date() + "|DMZ Started");
					} catch (Exception e) {
						System.out.println(new Date() + "|DMZ Error");
						e.printStackTrace();
						System.exit(0);
					}
					dmz.started = true;
				} else {
					Common.updateObjectLog((Properties) p.get("data"), ServerStatus.server_settings, null, null);
					ServerLicensing.dmzReceived((Properties) p.get("data"));
					ServerStatus.thisObj.start_all_servers(true);

					System.out.println(new Date() + "|DMZ Re-started");
					
					CrushFTPDMZ.reset_data_sockets();	
					
				}
			}
			// The data is replaced with empty properties so the reply does not send the settings
			// back.
			p.put("data", new Properties());
			p.put("type", "PUT:DMZ_STARTED");
			CrushFTPDMZ.queue.addElement(p);
		} else if (p.getProperty("type").equalsIgnoreCase("PUT:LICENSE")) {
			ServerLicensing.dmzReceived((Properties) p.get("data"));
		} else if (p.getProperty("type").equalsIgnoreCase("PUT:SYSTEM.PROPERTIES")) {
			Properties system_prop = (Properties) p.get("data");
			// The stored-secrets key is split at its first colon: the text before it is the hex
			// key, and a ":seal" ending sets the seal flag. A value with no colon makes substring
			// throw, which the catch logs. Returning early keeps the value out of System2 and out
			// of the READ log below.
			if (system_prop.getProperty("key", "").equals("branevik.at_rest_key")) {
				String val = String.valueOf(system_prop.get("val"));
				try {
					com.branevik.client.Common.setSecretKeyHex(val.substring(0, val.indexOf(":")), val.endsWith(":seal"));
					Log.log("DMZ", 0, "The server handed over the key of its stored secrets (kept in memory only).");
				} catch (Exception e) {
					Log.log("DMZ", 0, "The key of the server's stored secrets did not arrive whole: " + e.getMessage());
				}
				return;
			}
			Log.log("DMZ", 1, "READ:" + system_prop);
			String key = system_prop.getProperty("key");
			// The built-in FIPS keystore entry is renamed to a store-specific key: the built-in
			// store's name uppercased, with backslashes turned into forward slashes.
			if (key.equals("branevik.keystores.fips_builtin"))
				key = "branevik.keystores." + FipsPrepare.builtinStore().toUpperCase().replace('\\', '/');
			com.branevik.client.Common.System2.put(key, system_prop.get("val"));
		} else if (p.getProperty("type").equalsIgnoreCase("PUT:RELOAD_SSL")) {
			// Only creates or truncates an empty marker file. The file name is appended directly
			// to crushmft.home, so that path must end with a separator.
			new FileOutputStream(new File_S(System.getProperty("crushmft.home", "./") + "reload_ssl")).close();
		} else if (p.getProperty("type").equalsIgnoreCase("PUT:TLS_SWAP")) {
			TlsKeystoreWatch.swapOnDmz((Properties) p.get("data"));
		} else if (p.getProperty("type").equalsIgnoreCase("GET:TLS_SERVED")) {
			Properties d = new Properties();
			d.put("rows", TlsServed.all(""));
			p.put("data", d);
			p.put("type", "RESPONSE");
			CrushFTPDMZ.queue.addElement(p);
		} else if (p.getProperty("type").equalsIgnoreCase("GET:SERVER_SETTINGS")) {
			// Replies with the live settings object itself rather than a copy.
			p.put("data", ServerStatus.server_settings);
			p.put("type", "RESPONSE");
			CrushFTPDMZ.queue.addElement(p);
		} else if (p.getProperty("type").equalsIgnoreCase("GET:SERVER_INFO")) {
			// Before the DMZ has started, the reply is empty properties. Otherwise
			// Properties.clone gives a shallow copy, so the user lists are dropped for server_info
			// and getStatHistory requests. For any other request, each list is cloned before its
			// elements are replaced with stripUser results, which keeps the shared lists in
			// server_info unchanged.
			Properties request = (Properties) p.get("data");
			Properties si = new Properties();
			if (dmz.started == true) {
				si = (Properties)ServerStatus.server_info.clone();
			}
			si.remove("plugins");
			si.remove("html5_transfers");
			if (request != null && (request.getProperty("key", "").equals("server_info") || request.getProperty("command", "").equals("getStatHistory"))) {
				si.remove("user_list");
				si.remove("recent_user_list");
			} else {
				if (si.get("user_list") != null) {
					Vector user_list = (Vector) ((Vector)si.get("user_list")).clone();
					si.put("user_list", user_list);
					for (int x = 0; x < user_list.size(); x++) {
						user_list.setElementAt(AdminControls.stripUser(user_list.elementAt(x)), x);
					}
				}
				if (si.get("recent_user_list") != null) {
					Vector recent_user_list = (Vector) ((Vector)si.get("recent_user_list")).clone();
					si.put("recent_user_list", recent_user_list);
					for (int x = 0; x < recent_user_list.size(); x++) {
						recent_user_list.setElementAt(AdminControls.stripUser(recent_user_list.elementAt(x)), x);
					}
				}
			}
			p.put("data", si);
			p.put("type", "RESPONSE");
			CrushFTPDMZ.queue.addElement(p);
		} else if (p.getProperty("type").equalsIgnoreCase("RUN:INSTANCE_ACTION")) {
			final Properties p_f2 = p;
			Worker.startWorker(new Runnable() {
				public void run() {
					try {
						p_f2.put("data", AdminControls.runInstanceAction((Properties) p_f2.get("data"), p_f2.getProperty("site"), "127.0.0.1"));
						p_f2.put("type", "RESPONSE");
						CrushFTPDMZ.queue.addElement(p_f2);
					} catch (Exception e) {
						Log.log("DMZ", 0, e);
					}
				}
			});
		} else if (p.getProperty("type").equalsIgnoreCase("RUN:JOB")) {
			Log.log("SERVER", 0, "READ:" + p.getProperty("type") + ":" + p.getProperty("id"));
			final Properties p_f2 = p;
			// The job details are removed from the message and handed over separately. The worker
			// then queues its own replies through CrushFTPDMZ.queue.
			final Properties info = (Properties) p.remove("data");
			Worker.startWorker(new Runnable() {
				public void run() {
					JobItemPieces.dmzRunJob(p_f2, info, CrushFTPDMZ.queue);
				}
			});
		} else if (p.getProperty("type").equalsIgnoreCase("RUN:JOB_CANCEL")) {
			JobItemPieces.dmzCancel(p);
		} else if (p.getProperty("type").equalsIgnoreCase("RUN:JOB_ITEMS")) {
			JobItemPieces.dmzPiece(p, CrushFTPDMZ.queue);
		} else if (p.getProperty("type").equalsIgnoreCase("RUN:JOB_ITEMS_GET")) {
			JobItemPieces.dmzGet(p, CrushFTPDMZ.queue);
		} else if (p.getProperty("type").equalsIgnoreCase("PUT:PING")) {
			// Adds time2 to the ping's own data and inserts the PONG at the head of the queue, so
			// it goes out ahead of any backlog.
			Properties pong = (Properties) p.remove("data");
			pong.put("time2",""+System.currentTimeMillis());
			p.put("data", pong);
			p.put("type", "PUT:PONG");
			CrushFTPDMZ.queue.insertElementAt(p, 0);
			dmz.last_ping=System.currentTimeMillis();
		}
	}
}
