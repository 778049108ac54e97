/*
 * Runs one DMZ port on an internal server: it dials a multiplexed v6 session to the DMZ at
 * listen_ip:listen_port, registers itself on DMZBus and keeps the link alive with pings until
 * something stops it. Command messages from the DMZ arrive through onControl, are queued in
 * responseQueue and drained by a command-processor worker. Client channels arrive through
 * onChannel and go to a QuickConnect, a forwarded socket or a bridge to another linked port. A
 * keeper worker keeps a LOG channel open whose XML batches are replayed into the local log, and a
 * loopback listener turns local outbound-proxy requests into PROXY or EXEC channels. Every worker
 * shares die_now, error and restart: anything appended to die_now ends all the loops, and
 * reset_dmz_connection tears the port down and restarts it when restart is set.
 */
package branevik.server.daemon;

import com.branevik.client.Common;
import com.branevik.client.BraneVikServerSocket;
import com.branevik.client.File_S;
import com.branevik.client.MemorySocket;
import com.branevik.client.Worker;
import com.branevik.xml.XmlStreamHandler;

import branevik.cluster.ClusterDmz;
import branevik.gateway.Gateway;
import branevik.gui.LOC;
import branevik.handlers.Log;
import branevik.handlers.SharedSessionReplicated;
import branevik.handlers.UserTools;
import branevik.licensing.ServerLicensing;
import branevik.server.Lifecycle;
import branevik.server.PasskeySignin;
import branevik.server.QuickConnect;
import branevik.server.ServerStatus;
import branevik.update.Updater;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A DMZ connection over multiplexed v6 links ({@link DMZ6}).
 * <p>
 * The commands of {@link DMZBus} travel over the control channel of a {@link DMZ6Session}
 * (encoded by {@link DMZ6Messages}); every client connection gets a channel of its own.
 * DATA channels are handed to a QuickConnect, REVERSE channels are forwarded to a target
 * address and HOP channels are bridged to another linked DMZ.
 */
public class DMZServer6 extends GenericServer implements DMZInstance, DMZ6Handler {
	/**
	 * Null until connect succeeds and again after reset_dmz_connection; several methods copy it to
	 * a local first because other threads can replace it.
	 */
	DMZ6Session session = null;
	DMZ6Commands commands = new DMZ6Commands(this);
	/**
	 * Set from other threads by noteSendError or onSessionReset; the run loop rethrows it on its
	 * next pass, which ends the port through the generic catch with restart set.
	 */
	Exception error = null;
	int messages_received = 0;
	int messages_sent = 0;
	String last_write_info = "";
	/**
	 * Decoded command messages, appended by onControl and taken from the front by the command
	 * processor; the Vector is also the monitor onControl notifies to wake it.
	 */
	Vector responseQueue = new Vector();
	Thread current_thread = null;
	/**
	 * Baseline for the prefs monitor, which resends prefs whenever a freshly built string differs
	 * from this one.
	 */
	String dmz_related_internal_settings_hash = "";
	/**
	 * heartbeat fails the port once last_ping and last_pong are further apart than
	 * dmz_pong_timeout seconds.
	 */
	long last_ping = System.currentTimeMillis();
	long last_pong = System.currentTimeMillis();
	long last_activity = System.currentTimeMillis();
	Socket logging_socket = null;
	/**
	 * Maps a socket to the Properties of streams built by DMZBus.createInOutSockRef; the log
	 * reader reads the "in" entry for logging_socket.
	 */
	Properties socks_in_out = new Properties();
	/**
	 * Throttles LOG channel attempts to one per 10 seconds; zero lets the keeper retry on its next
	 * pass.
	 */
	long last_logging_socket_time = 0;
	/**
	 * Loopback listener for outbound-proxy requests; legacyPort is its port and is part of the key
	 * published for this port.
	 */
	ServerSocket legacy = null;
	int legacyPort = 0;
	/**
	 * Shared by every DMZServer6 and published in Common.System2, so other code can look up an
	 * in-memory connector by the key from getDmzNameHostPort.
	 */
	static final ConcurrentHashMap<String, Callable<Socket>> localConnect = new ConcurrentHashMap<String, Callable<Socket>>();
	Callable<Socket> localConnector = null;
	static {
		Common.System2.put("branevik.dmz6.local_connect", localConnect);
	}

	public DMZServer6(Properties server_item) {
		super(server_item);
	}

	/**
	 * Stays true during a hand-over even while shutting down, so loops guarded by it keep running
	 * across a switch.
	 */
	static boolean running() {
		return !ServerStatus.shutting_down || Lifecycle.handedOver();
	}

	/**
	 * A deployment is switching: passes the session id on to the next copy, closes the logging
	 * channel and the compatibility listener, and leaves the link itself up.
	 */
	public void handOver() {
		//pass the session id on to the next copy
		DMZ6Session s = session;
		// A session whose id is "-" is not passed on.
		if (s != null && !s.sessionId.equals("-")) {
			Lifecycle.give("dmz6.session." + server_item.getProperty("server_item_name"), s.sessionId);
		}
		closeLoggingChannel();
		try {
			if (legacy != null) legacy.close();
		}
		catch (Exception ex) {
		}
		// One channel is left out of the count, and Math.max keeps the number at zero or above
		// when there are no channels.
		Log.log("DMZ", 0, "Switch: the DMZ port " + server_item.getProperty("server_item_name") + " keeps session " + (s == null ? "-" : s.sessionId) + " with " + (s == null ? 0 : Math.max(0, s.channelCount() - 1)) + " channel(s) for the DMZ sessions in flight; the next copy links a session of its own.");
	}

	/**
	 * Startup order matters: the license and mode checks run before any link, the session must
	 * exist before registration and the workers, and the settings baseline is taken before the
	 * prefs monitor starts. Every exit path, normal or failed, ends in reset_dmz_connection.
	 */
	public void run() {
		current_thread = Thread.currentThread();
		init();
		noteLinked();
		String dmz_name_host_port = "";
		try {
			//the DMZ's address is never banned
			if (ServerStatus.SG("never_ban").indexOf(listen_ip) < 0 && !ServerStatus.SG("never_ban").trim().equals("*") && !ServerStatus.SG("never_ban").equals("disabled"))
				ServerStatus.thisObj.server_settings.put("never_ban", ServerStatus.SG("never_ban") + "," + listen_ip);
			//license check
			String license_refusal = Common.dmz_mode ? null : ServerLicensing.dmzRefusal(server_item.getProperty("server_item_name"));
			// A non-null refusal is the text shown as busyMessage; in dmz_mode no license check is
			// made and the next check refuses instead.
			if (license_refusal != null) {
				busyMessage = license_refusal;
				throw new Exception(busyMessage);
			}
			if (Common.dmz_mode) {
				busyMessage = "DMZ port cannot operate on a DMZ server, only on an internal server.";
				throw new Exception(busyMessage);
			}
			getSocket();
			// The socket obtained by getSocket is closed right away; the DMZ link is made by
			// connect, not by accepting on this port.
			server_sock.close();
			//Share the anyPass tokens through replication.
			for (int x = 0; x < UserTools.anyPassTokens.size(); x++) {
				SharedSessionReplicated.send("", "anyPassToken", "anyPassToken", UserTools.anyPassTokens.elementAt(x).toString());
			}
			busyMessage = "Finding DMZ...";
			// Blocks, retrying, until a session starts, die_now is set or the server shuts down.
			connect();
			DMZBus.register(server_item.getProperty("server_item_name"), this);
			// Called again after registration so dmz_linked now reads true.
			noteLinked();
			busyMessage = "Starting DMZ...";
			startWorkers();
			dmz_related_internal_settings_hash = generateDMZRelatedInternalSettingsHash();

			DMZBus.load_and_send_prefs(false, server_item);
			if (server_item.getProperty("dmz_trust", "").equals("pinned")) {
				ClusterDmz.push(server_item.getProperty("server_item_name"));
			}
			startPrefsMonitor();

			// An error raised by a worker during startup aborts here, before the port is
			// advertised through localConnect and DMZBus.
			if (error != null) throw error;
			busyMessage = "";
			dmz_name_host_port = getDmzNameHostPort();
			localConnector = new Callable<Socket>() {
				public Socket call() throws Exception {
					return connectLocal();
				}
			};
			// Published under the same key later passed to reset_dmz_connection, which removes
			// exactly this connector.
			localConnect.put(dmz_name_host_port, localConnector);
			DMZBus.addDmzHost(dmz_name_host_port);
			// Zero makes the first pass send the token at once; after that it goes out every 30
			// seconds.
			long lastToken = 0;
			StringBuffer dieNow = die_now;
			last_ping = System.currentTimeMillis();
			last_activity = System.currentTimeMillis();
			last_pong = System.currentTimeMillis();
			// One pass about every 500 ms; a heartbeat failure or a stored error throws out of the
			// loop into the catch blocks below.
			while (socket_created && dieNow.length() == 0 && running()) {
				//during a switch the link stays with its session
				if (Lifecycle.handedOver()) {
					// No heartbeat runs during a hand-over, so the pong timeout cannot fail a link
					// that has passed to the next copy.
					Thread.sleep(500);
					continue;
				}
				if ((System.currentTimeMillis() - lastToken) > 30000) {
					sendToken();
					lastToken = System.currentTimeMillis();
				}
				if (error != null) throw error;
				Thread.sleep(500);
				heartbeat();
			}
			// A normal exit also asks for a restart; reset_dmz_connection performs it only if the
			// port is not stopped and the server is not shutting down.
			restart = true;
		}
		catch (InterruptedException e) {
			// restart is not set here; onSessionReset, which interrupts this thread, sets it
			// before interrupting.
			Log.log("DMZ", 0, e);
			triggerPortErrorAlert(e);
			die_now.append(System.currentTimeMillis());
		}
		catch (ConnectException e) {
			// A refused connection is logged at level 3 and raises no port error alert, unlike the
			// other failures.
			Log.log("DMZ", 3, e);	
			restart = true;
			die_now.append(System.currentTimeMillis());
		}
		catch (SocketException e) {
			Log.log("DMZ", 2, e);
			triggerPortErrorAlert(e);
			restart = true;
			die_now.append(System.currentTimeMillis());
		}
		catch (Exception e) {
			Log.log("DMZ", 0, e);
			triggerPortErrorAlert(e);
			restart = true;
			die_now.append(System.currentTimeMillis());
		}
		reset_dmz_connection(dmz_name_host_port);
	}

	/**
	 * Pings the DMZ every few seconds while a link is up, and fails the port when no pong came
	 * back within dmz_pong_timeout seconds.
	 */
	void heartbeat() throws Exception {
		// With no live link all three clocks are reset, so the pong gap counts from zero once a
		// link is back. A null session skips this branch.
		if (session != null && session.liveLinks() == 0) {
			//no link up: nothing to ping, and the clock does not run
			last_ping = System.currentTimeMillis();
			last_pong = System.currentTimeMillis();
			last_activity = System.currentTimeMillis();
			return;
		}
		// One ping per pass once more than 4 seconds have passed; the boundary string is both the
		// ping's id and its message id.
		if (System.currentTimeMillis() - last_ping > 4000) {
			Properties ping = new Properties();
			ping.put("id", branevik.handlers.Common.makeBoundary());
			ping.put("time", "" + System.currentTimeMillis());
			last_ping = System.currentTimeMillis();
			DMZBus.sendCommand(server_item.getProperty("server_item_name"), ping, "PUT:PING", ping.getProperty("id"));
		}
		// Example with dmz_pong_timeout 30: last_ping at 100000 ms and last_pong at 65000 ms
		// differ by 35000 > 30000, so this throws and run restarts the port.
		if (Math.abs(last_ping - last_pong) > ServerStatus.LG("dmz_pong_timeout") * 1000L) {
			Log.log("DMZ", 0, "DMZ6 no pong reply after " + ServerStatus.IG("dmz_pong_timeout") + " seconds. Restarting DMZ port.  last_ping=" + (new Date(last_ping)) + " last_pong=" + (new Date(last_pong)));
			throw new Exception("No pong reply to ping command after " + ServerStatus.IG("dmz_pong_timeout") + " seconds. Restarting DMZ port:" + listen_ip + ":" + listen_port + "  " + last_write_info + " responseQueue_size=" + responseQueue.size());
		}
	}

	/**
	 * Retries every 2 seconds until a session starts. The handed-over session id is fetched once,
	 * before the loop, so every attempt offers the same id.
	 */
	void connect() throws Exception {
		String msg = "Starting DMZ v6 to " + listen_ip + ":" + listen_port + ", ssl=" + DMZ6.ssl() + ", links=" + DMZ6.links() + ", window=" + DMZ6.bytes(DMZ6.window()) + ", resume=" + DMZ6.resume();
		System.out.println(new Date() + "|" + msg);
		Log.log("DMZ", 0, msg);
		//the session id a previous copy handed over, if any
		Object prev = Lifecycle.take("dmz6.session." + server_item.getProperty("server_item_name"));
		while (die_now.length() == 0 && !ServerStatus.shutting_down) {
			try {
				// A new session per attempt; a failed one is closed in the catch before the next
				// try.
				session = new DMZ6Session(true, this);
				if (prev instanceof String) session.prev = (String) prev;
				session.trust = server_item.getProperty("dmz_trust", "");
				session.expected_node = server_item.getProperty("dmz_node_id", "");
				session.instance = instanceName();
				session.startClient(listen_ip, listen_port);
				//remember the node the DMZ bound us to
				if (!session.bound_node.equals("") && server_item.getProperty("dmz_node_id", "").equals("")) {
					server_item.put("dmz_node_id", session.bound_node);
					ServerStatus.thisObj.save_server_settings(false);
				}
				break;
			}
			catch (Exception e) {
				busyMessage = "ERROR connecting to " + listen_ip + ":" + listen_port + " " + e;
				Log.log("DMZ", 0, "DMZ6 could not reach " + listen_ip + ":" + listen_port + ", retrying: " + e);
				if (session != null) session.close();
				session = null;
				Thread.sleep(2000);
			}
		}
		// The loop only ends without a session when die_now was set or the server is shutting
		// down.
		if (session == null) {
			throw new Exception("DMZ6 could not start" + (ServerStatus.shutting_down ? ", the server is shutting down." : "."));
		}
		// Started after the session exists, since handleLegacy opens channels on it.
		startLegacyListener();
		busyMessage = "";
	}

	/**
	 * The command processor, log reader and keeper run as separate workers named after this port.
	 */
	void startWorkers() throws Exception {
		Worker.startWorker(commandProcessor(), "DMZ6:CommandProcessor:" + server_item.getProperty("server_item_name"));
		Worker.startWorker(logReader(), "DMZ6:LoggingReader:" + server_item.getProperty("server_item_name"));
		Worker.startWorker(new Runnable() {
			public void run() {
				keeper();
			}
		}, "DMZ6:Keeper:" + server_item.getProperty("server_item_name"));
	}

	/**
	 * Records the prefs file time, then once a second, holding DMZBus.stop_send_prefs, resends
	 * prefs when the settings string or the file time has changed, waiting a second before each
	 * resend. Any exception, including a missing recorded time, skips that pass silently.
	 */
	void startPrefsMonitor() throws Exception {
		Worker.startWorker(new Runnable() {
			public void run() {
				DMZBus.last_prefs_time.put(server_item.getProperty("server_item_name"), "" + new File_S(System.getProperty("crushmft.prefs") + "prefs_" + server_item.getProperty("server_item_name") + ".XML").lastModified());
				StringBuffer dieNow = die_now;
				while (dieNow.length() == 0 && !ServerStatus.shutting_down) {
					synchronized (DMZBus.stop_send_prefs) {
						try {
							String temp_update_hash = generateDMZRelatedInternalSettingsHash();
							if (!dmz_related_internal_settings_hash.equals(temp_update_hash)) {
								dmz_related_internal_settings_hash = temp_update_hash;
								Thread.sleep(1000);
								Log.log("SERVER", 0, "DMZ related settings change were detected. Save and re-sending to DMZ");
								DMZBus.load_and_send_prefs(false, server_item);
							}
							File_S prefs_file = new File_S(System.getProperty("crushmft.prefs") + "prefs_" + server_item.getProperty("server_item_name") + ".XML");
							long old_time = Long.parseLong(DMZBus.last_prefs_time.getProperty(server_item.getProperty("server_item_name", "")));
							if (prefs_file.lastModified() != old_time) {
								Thread.sleep(1000);
								Log.log("SERVER", 0, "DMZ prefs file change detected, re-sending to DMZ:" + prefs_file + " Current time:" + prefs_file.lastModified() + " Versus old recorded time:" + old_time + " Diff:" + (prefs_file.lastModified() - old_time) + "ms");
								DMZBus.load_and_send_prefs(false, server_item);
							}
						}
						catch (Exception e) {
						}
					}
					try {
						Thread.sleep(1000);
					}
					catch (Exception e) {
					}
				}
			}
		}, "DMZ6 prefs.XML file update monitor:" + (new File_S(System.getProperty("crushmft.prefs") + "prefs_" + server_item.getProperty("server_item_name") + ".XML")));
	}

	/**
	 * Sends the current anyPass token to the DMZ as a system property, and through replication.
	 */
	void sendToken() {
		// Only the first anyPass token goes out, both as a DMZ system property and through
		// replication.
		Properties system_prop = new Properties();
		system_prop.put("key", "branevik.proxy.anyPassToken");
		system_prop.put("val", UserTools.anyPassTokens.elementAt(0).toString());
		DMZBus.sendCommand(server_item.getProperty("server_item_name"), system_prop, "PUT:SYSTEM.PROPERTIES", "");
		SharedSessionReplicated.send("", "anyPassToken", "anyPassToken", UserTools.anyPassTokens.elementAt(0).toString());
	}

	/**
	 * Not a digest: a plain concatenation of licensing, gateway and passkey parts, tunnels, both
	 * cert paths, miniURLs, and each server's keystore and SSH key paths, mostly separated by ';'.
	 * Any change in any of them makes the prefs monitor resend.
	 */
	String generateDMZRelatedInternalSettingsHash() throws Exception {
		StringBuffer log = new StringBuffer();
		log.append(ServerLicensing.dmzHashPart());
		log.append(Gateway.entrancesHash()).append(';');
		log.append(PasskeySignin.dmzHashPart());
		branevik.handlers.Common.updateObjectLog(ServerStatus.VG("tunnels"), new Vector(), log, true, null);
		log.append(";");
		log.append(server_item.getProperty("cert_path"));
		log.append(";");
		branevik.handlers.Common.updateObjectLog(ServerStatus.VG("miniURLs"), new Vector(), log, true, null);
		log.append(";");
		log.append(ServerStatus.SG("cert_path"));
		Vector instance_servers = ServerStatus.VG("server_list");
		for (int x = 0; x < instance_servers.size(); x++) {
			log.append(((Properties) instance_servers.elementAt(x)).getProperty("customKeystore", ""));
			log.append(";");
			log.append(((Properties) instance_servers.elementAt(x)).getProperty("ssh_rsa_key", "") + "_trust");
			log.append(";");
			log.append(((Properties) instance_servers.elementAt(x)).getProperty("ssh_dsa_key", "") + "_trust");
			log.append(";");
			log.append(((Properties) instance_servers.elementAt(x)).getProperty("ssh_ecdsa_key", "") + "_trust");
			log.append(";");
			log.append(((Properties) instance_servers.elementAt(x)).getProperty("ssh_ed25519_key", "") + "_trust");
			log.append(";");
		}
		return log.toString();
	}
	/**
	 * Failures while raising the alert are only logged, so they never mask the error being
	 * reported.
	 */
	void triggerPortErrorAlert(Throwable e){
		try {
			Properties info = new Properties();
			info.put("alert_type", "server_port_error");
			info.put("alert_error",  e+"");
			info.put("alert_msg", server_item.getProperty("display"));
			ServerStatus.thisObj.runAlerts("server_port_error", info, info, null);
		}catch(Exception ee) {
			Log.log("DMZ", 1, ee);
		}
	}
	/**
	 * Runs at maximum priority. It drains the queue, purges stale DMZBus.dmzResponses once a
	 * minute, and otherwise waits at most 10 ms for onControl to add more.
	 */
	Runnable commandProcessor() {
		return new Runnable() {
			public void run() {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				StringBuffer dieNow = die_now;
				try {
					long last_response_clean = System.currentTimeMillis();
					while (dieNow.length() == 0 && running()) {
						// Vector.remove is synchronized on its own, so draining needs no explicit
						// lock.
						while (responseQueue.size() > 0) {
							commands.processResponse((Properties) responseQueue.remove(0));
						}
						if ((System.currentTimeMillis() - last_response_clean) > 60000L) {
							Enumeration<?> keys = DMZBus.dmzResponses.keys();
							while (keys.hasMoreElements()) {
								String id = keys.nextElement().toString();
								Properties p = (Properties) DMZBus.dmzResponses.get(id);
								if (p != null) {
									// An entry with no received time counts as 0 and is purged on
									// the first clean; one received at t=0 goes on the first clean
									// after t=60000. The Properties is also cleared.
									long received = Long.parseLong(p.getProperty("received", "0"));
									if ((System.currentTimeMillis() - received) > 60000L) {
										DMZBus.dmzResponses.remove(id);
										p.clear();
									}
								}
							}
							last_response_clean = System.currentTimeMillis();
						}
						// The size is checked again under the lock that onControl adds under, so a
						// message added just before waiting is not left until the 10 ms timeout.
						synchronized (responseQueue) {
							if (responseQueue.size() == 0) {
								responseQueue.wait(10);
							}
						}
					}
				}
				catch (Exception e) {
					Log.log("DMZ", 0, e);
					// A failure here ends the whole port, not just this worker.
					socket_created = false;
					dieNow.append(System.currentTimeMillis());
				}
				finally {
					Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				}
			}
		};
	}

	/**
	 * Keeps the logging channel open while the session is up.
	 */
	void keeper() {
		StringBuffer dieNow = die_now;
		while (dieNow.length() == 0 && !ServerStatus.shutting_down) {
			try {
				Thread.sleep(1000);
				if (session == null) continue;
				ensureLoggingChannel();
			}
			catch (InterruptedException e) {
				// An interrupt ends the keeper quietly; any other failure is logged and retried
				// one second later.
				return;
			}
			catch (Throwable t) {
				Log.log("DMZ", 1, "DMZ6 keeper: " + t);
			}
		}
	}

	/**
	 * Opens a LOG channel only when logging to the internal server is on, none is open, 10 seconds
	 * have passed since the last attempt and a link is up. The time is stamped before opening, so
	 * a throwing openChannel waits 10 seconds, while a failed stream setup resets it to zero for
	 * an immediate retry.
	 */
	void ensureLoggingChannel() throws Exception {
		if (!ServerStatus.BG("dmz_log_in_internal_server")) return;
		if (logging_socket != null) return;
		if (System.currentTimeMillis() - last_logging_socket_time < 10000) return;
		if (session.liveLinks() == 0) return;
		last_logging_socket_time = System.currentTimeMillis();
		Socket sock = session.openChannel("LOG");
		logging_socket = sock;
		try {
			DMZBus.createInOutSockRef(socks_in_out, sock);
			Log.log("DMZ", 1, "DMZ6 log streaming channel opened to the DMZ.");
		}
		catch (Exception e) {
			Log.log("DMZ", 1, "DMZ6 could not open the log streaming channel: " + e);
			last_logging_socket_time = 0;
			logging_socket = null;
			try {
				sock.close();
			}
			catch (Exception ee) {
			}
		}
	}

	/**
	 * Only the XML log format is read.
	 */
	Runnable logReader() {
		return logReaderXML();
	}

	/**
	 * Each frame is a 4-byte length read by readInt and that many bytes of XML; for length 120 the
	 * inner loop reads until 120 bytes are in. The XML is a Vector of Properties with level, tag,
	 * message and t, each logged under this port's name with its original time.
	 */
	Runnable logReaderXML() {
		return new Runnable() {
			public void run() {
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				StringBuffer dieNow = die_now;
				try {
					while (dieNow.length() == 0 && !ServerStatus.shutting_down) {
						try {
							// While there is no channel, or its streams are not yet registered, it
							// polls once a second.
							Properties in_out = logging_socket == null ? null : (Properties) socks_in_out.get(logging_socket);
							if (in_out != null) {
								DataInputStream din = (DataInputStream) in_out.get("in");
								int len = din.readInt();
								byte[] b = new byte[len];
								int bytesRead = 0;
								int totalBytes = 0;
								while (totalBytes < len) {
									bytesRead = din.read(b, totalBytes, (len - totalBytes));
									if (bytesRead < 0) {
										throw new Exception("DMZ6:EOF reached in the logging channel.");
									}
									totalBytes += bytesRead;
								}
								ByteArrayInputStream bais = new ByteArrayInputStream(b);
								Vector log_batch = (Vector) XmlStreamHandler.readXMLStAX(bais);
								bais.close();
								for (int i = 0; i < log_batch.size(); i++) {
									Properties p = (Properties) log_batch.elementAt(i);
									Log.log("DMZ", Integer.parseInt(p.getProperty("level")), server_item.getProperty("server_item_name") + ": " + p.getProperty("tag") + ": " + p.getProperty("message"), Long.parseLong(p.getProperty("t")));
								}
							}
							else {
								Thread.sleep(1000);
							}
						}
						catch (SocketTimeoutException e) {
						}
						catch (Exception e) {
							//the channel ended; the keeper opens a new one
							closeLoggingChannel();
							// Clearing logging_socket lets the keeper reopen the channel, at most
							// 10 seconds after its last attempt.
							Log.log("DMZ", 1, "DMZ6 log streaming channel ended, it will be reopened: " + e);
						}
					}
				}
				catch (Exception e) {
					Log.log("DMZ", 0, e);
					socket_created = false;
					dieNow.append(System.currentTimeMillis());
				}
				finally {
					Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				}
			}
		};
	}

	void closeLoggingChannel() {
		// The field is cleared before closing, so other threads see no channel even while the
		// close runs.
		Socket sock = logging_socket;
		logging_socket = null;
		if (sock != null) socks_in_out.remove(sock);
		try {
			if (sock != null) sock.close();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Throws when no session is up so callers see the failure; the encoded size and type are kept
	 * in last_write_info for the pong timeout message.
	 */
	public void sendControl(Properties p) throws Exception {
		if (session == null) throw new IOException("DMZ6: the session to " + listen_ip + ":" + listen_port + " is not up.");
		byte[] b = DMZ6Messages.encode(p, "dmz_response");
		session.sendControl(b);
		messages_sent++;
		last_write_info = "[v6 sent " + DMZ6.bytes(b.length) + " bytes for " + p.getProperty("type") + " at " + (new Date()) + "]";
		Log.log("DMZ", 2, "WROTE:" + server_item.getProperty("server_item_name") + ":" + p.getProperty("type") + ":" + p.getProperty("id"));
	}

	public String instanceName() {
		return server_item.getProperty("server_item_name");
	}

	/**
	 * The run loop picks this up within about 500 ms and fails the port.
	 */
	public void noteSendError(Exception e) {
		error = e;
	}

	/**
	 * Session fields are left out when no session is up; only the counters and the pong age are
	 * reported then.
	 */
	public Properties info() {
		Properties p = new Properties();
		p.put("version", "6");
		p.put("messages_received", messages_received + "");
		p.put("messages_sent", messages_sent + "");
		p.put("pong_ago_ms", (System.currentTimeMillis() - last_pong) + "");
		if (session == null) return p;
		p.put("session", session.sessionId);
		p.put("links_up", session.liveLinks() + "");
		p.put("links_configured", DMZ6.links() + "");
		p.put("channels", session.channelCount() + "");
		return p;
	}

	/**
	 * A command message from the DMZ: decoded and queued for the command processor.
	 */
	public void onControl(byte[] b) {
		// A null decode is dropped without counting it; a decode failure is logged and the message
		// dropped, and the link stays up.
		try {
			Properties p = DMZ6Messages.decode(b);
			if (p == null) return;
			messages_received++;
			last_activity = System.currentTimeMillis();
			synchronized (responseQueue) {
				responseQueue.addElement(p);
				responseQueue.notifyAll();
			}
		}
		catch (Throwable t) {
			Log.log("DMZ", 0, "DMZ6 could not decode a command message from the DMZ: " + t);
			Log.log("DMZ", 1, t);
		}
	}

	/**
	 * The DMZ asked this internal server for something over the link.
	 * @param spec  DATA:port, REVERSE:hostport or HOP:node|spec
	 * @param sock  the local end of the tunnel
	 * @param channel  the control of the channel, to be ended once the tunnel is
	 */
	public void onChannel(String spec, Socket sock, DMZ6Channel channel) {
		// DATA and REVERSE arguments are trimmed, HOP's is passed as is; any other spec disposes
		// the channel.
		if (spec.startsWith("DATA:")) {
			startProtocolHandler(spec.substring("DATA:".length()).trim(), sock, channel);
		}
		else if (spec.startsWith("REVERSE:")) {
			startPortForward(spec.substring("REVERSE:".length()).trim(), sock, channel);
		}
		else if (spec.startsWith("HOP:")) {
			startHop(spec.substring("HOP:".length()), sock, channel);
		}
		else {
			Log.log("DMZ", 0, "DMZ6 the DMZ asked for '" + spec + "' which the internal server does not serve.");
			channel.dispose("unsupported spec");
		}
	}

	/**
	 * Hands a client channel to a QuickConnect on the HTTP(S) port with the preferred port
	 * number, or on the first HTTP(S) port when there is none.
	 */
	void startProtocolHandler(String preferredPortStr, Socket sock, DMZ6Channel channel) {
		// The first pass takes an item whose serverType starts with HTTP and whose port equals the
		// preferred number after Integer.parseInt, so "0443" matches port "443". A non-numeric
		// number throws and the channel is disposed.
		try {
			Properties server_item_temp = null;
			for (int x = 0; x < ServerStatus.VG("server_list").size(); x++) {
				Properties si = (Properties) ServerStatus.VG("server_list").elementAt(x);
				if (si.getProperty("serverType").startsWith("HTTP") && si.getProperty("port").equals("" + Integer.parseInt(preferredPortStr))) {
					server_item_temp = si;
					break;
				}
			}
			if (server_item_temp == null) {
				//In case the official HTTP listener is off or on another port, failover to a 1st HTTP port number.
				Log.log("SERVER", 2, "DMZ6 preferred port " + preferredPortStr + " not found, using the first HTTP(S) port instead.");
				// If no item is HTTP or HTTPS, this loop leaves the last item in place; only an
				// empty list keeps null.
				for (int x = 0; x < ServerStatus.VG("server_list").size(); x++) {
					server_item_temp = (Properties) ServerStatus.VG("server_list").elementAt(x);
					if (server_item_temp.getProperty("serverType").equals("HTTP") || server_item_temp.getProperty("serverType").equals("HTTPS")) {
						break;
					}
				}
			}
			if (server_item_temp == null) {
				server_item_temp = server_item; //No server items at all.
			}
			if (server_item_temp.getProperty("https_redirect", "false").equalsIgnoreCase("true")) {
				// A clone, so the shared server_list item keeps its own https_redirect.
				server_item_temp = (Properties) server_item_temp.clone();
				server_item_temp.put("https_redirect", "false");
				Log.log("DMZ", 0, "You must turn off HTTPS redirect on your first HTTP port to prevent DMZ issues.");
			}
			// Zero means reads on the channel never time out.
			sock.setSoTimeout(0);
			QuickConnect quicky = new QuickConnect(this, listen_port, sock, the_ip, listen_ip + "_" + listen_port, server_item_temp, null, null, null);
			// The socket counts in open_connections only while the QuickConnect runs, removed even
			// if it throws.
			Runnable counted = new Runnable() {
				public void run() {
					open_connections.add(sock);
					try {
						quicky.run();
					}
					finally {
						open_connections.remove(sock);
					}
				}
			};
			// With no worker free the channel is disposed and connected_users is lowered, never
			// below zero.
			if (!Worker.startWorker(counted, listen_ip + "_" + listen_port + " --> " + the_ip)) {
				Log.log("DMZ", 0, "DMZ6 no workers left, refusing the connection on channel " + channel.id);
				channel.dispose("no worker threads");
				synchronized (this) {
					connected_users--;
					if (connected_users < 0) connected_users = 0;
				}
			}
			ServerStatus.siPUT("thread_pool_available", "" + Worker.availableWorkers.size());
			ServerStatus.siPUT("thread_pool_busy", "" + Worker.busyWorkers.size());
		}
		catch (Throwable t) {
			Log.log("DMZ", 0, "DMZ6 could not start a protocol handler for port " + preferredPortStr + ": " + t);
			channel.dispose("handler start failed");
		}
	}

	/**
	 * A reverse socket requested by the DMZ, forwarded to target (host:port, optionally followed
	 * by the client's address and port for a PROXY protocol header). Refused while
	 * allow_dmz_reverse_sockets is off, unless the target is the update server.
	 */
	void startPortForward(String target, Socket sock, DMZ6Channel channel) {
		// The update-server exception is checked only while reverse sockets are off; with the
		// setting on every target is allowed.
		boolean update_server = !ServerStatus.BG("allow_dmz_reverse_sockets") && Updater.dmzMayReach(target);
		if (!ServerStatus.BG("allow_dmz_reverse_sockets") && !update_server) {
			Log.log("SERVER", 0, "DMZ6 reverse socket to " + target + " refused, allow_dmz_reverse_sockets is off.");
			channel.dispose("reverse sockets are disabled");
			return;
		}
		if (update_server) Log.log("SERVER", 1, "DMZ6 reverse socket to " + target + ": the update server, allowed with allow_dmz_reverse_sockets off.");
		try {
			if (!Worker.startWorker(new Runnable() {
				public void run() {
					Socket out = null;
					try {
						// An IPv6 address comes in brackets ("[::1]:2000"), so only the colons outside them split.
						String[] bits = target.split(":(?![^\\[\\]]*\\])");
						out = new Socket(bits[0], Integer.parseInt(bits[1]));
						out.setTcpNoDelay(System.getProperty("crushmft.dmz_tcp_no_delay", "true").equals("true"));
						// With four parts, host:80:client:5000 yields "PROXY TCP6 client host 5000
						// 80"; it says TCP4 when the client address has four dot-separated parts.
						// Brackets are stripped from the header.
						if (bits.length > 3) {
							String inet = bits[2].split("\\.").length == 4 ? "TCP4" : "TCP6";
							String header = ("PROXY " + inet + " " + bits[2] + " " + bits[0] + " " + bits[3] + " " + bits[1] + "\r\n").replaceAll("[\\[\\]]", "");
							out.getOutputStream().write(header.getBytes("UTF8"));
							out.getOutputStream().flush();
						}
						Log.log("DMZ", 1, "DMZ6 port forward channel " + channel.id + " connected to " + bits[0] + ":" + bits[1]);
						// One copy per direction between the DMZ channel and the target socket.
						Common.streamCopier(out, sock, sock.getInputStream(), out.getOutputStream(), true, true, true);
						Common.streamCopier(out, sock, out.getInputStream(), sock.getOutputStream(), true, true, true);
					}
					catch (Exception e) {
						Log.log("DMZ", 0, "DMZ6 port forward to " + target + " failed: " + e);
						try {
							if (out != null) out.close();
						}
						catch (Exception ee) {
						}
						channel.dispose("port forward failed");
					}
				}
			}, "DMZ6 port forward -> " + target)) channel.dispose("no thread for the port forward");
		}
		catch (IOException e) {
			// startWorker can throw; the channel is disposed as if no thread were free.
			channel.dispose("no thread for the port forward");
		}
	}

	/**
	 * The node id of the DMZ this server is on, whatever the current link is.
	 */
	public String dmzNode() {
		// The session's expected node wins when set; otherwise the stored dmz_node_id, which may
		// be empty.
		DMZ6Session s = session;
		String n = s == null ? "" : s.expected_node;
		return n.equals("") ? server_item.getProperty("dmz_node_id", "") : n;
	}

	/**
	 * Whether this server holds a live link to its DMZ right now.
	 */
	public boolean linked() {
		DMZ6Session s = session;
		return s != null && s.liveLinks() > 0;
	}

	/**
	 * The DMZ6 port able to reach the node with the given id right now, or null.
	 */
	static DMZServer6 portOf(String node) {
		// Returns the first match in DMZBus.instanceNames order that is a DMZServer6 on that node
		// with a live link.
		if (node == null || node.equals("")) return null;
		Enumeration<?> names = DMZBus.instanceNames();
		while (names.hasMoreElements()) {
			DMZInstance i = DMZBus.get(names.nextElement().toString());
			if (i instanceof DMZServer6 && ((DMZServer6) i).dmzNode().equals(node) && ((DMZServer6) i).linked()) {
				return (DMZServer6) i;
			}
		}
		return null;
	}

	/**
	 * A request bound for another DMZ (rest is node|spec): bridged to a HOPIN channel on the
	 * port linked to that DMZ.
	 */
	void startHop(String rest, Socket sock, DMZ6Channel channel) {
		try {
			// For rest "n1|DATA:443" the node is n1 and the channel opened is "HOPIN:DATA:443|"
			// plus this port's node; without a bar the whole rest is the node and the spec part is
			// empty.
			int bar = rest.indexOf('|');
			String node = bar < 0 ? rest : rest.substring(0, bar);
			DMZServer6 target = portOf(node);
			// Hopping back to this same port is refused as well, so a request never loops onto the
			// DMZ it came from.
			if (target == null || target == this) {
				Log.log("DMZ", 0, "DMZ6: a request was to go to the DMZ " + node + ", which this server is not linked to (now).");
				channel.dispose("no link to that DMZ");
				return;
			}
			Socket out = target.session.openChannel("HOPIN:" + (bar < 0 ? "" : rest.substring(bar + 1)) + "|" + dmzNode());
			if (!Worker.startWorker(new Runnable() {
				public void run() {
					try {
						Common.streamCopier(out, sock, sock.getInputStream(), out.getOutputStream(), true, true, true);
						Common.streamCopier(out, sock, out.getInputStream(), sock.getOutputStream(), true, true, true);
					}
					catch (Exception e) {
						Log.log("DMZ", 1, "DMZ6: a request between two DMZs failed: " + e);
						try {
							out.close();
						}
						catch (Exception ee) {
						}
						channel.dispose("hop failed");
					}
				}
			}, "DMZ6 hop " + instanceName() + " -> " + target.instanceName())) {
				// No worker was free: the new channel on the target is closed and the incoming one
				// disposed.
				try {
					out.close();
				}
				catch (Exception ee) {
				}
				channel.dispose("no thread for the hop");
			}
		}
		catch (Exception e) {
			Log.log("DMZ", 0, "DMZ6: a request between two DMZs could not start: " + e);
			channel.dispose("hop failed");
		}
	}

	/**
	 * The session was reset: fails the port so that it restarts.
	 */
	public void onSessionReset(String why) {
		// Setting error, restart and die_now before interrupting means run leaves its sleep, ends
		// every worker loop and restarts the port.
		Log.log("DMZ", 0, "DMZ6 session reset: " + why + "  Restarting the DMZ port.");
		error = new Exception("DMZ6 session reset: " + why);
		restart = true;
		die_now.append(System.currentTimeMillis());
		if (current_thread != null) current_thread.interrupt();
	}

	/**
	 * Listens on a random loopback port for outbound-proxy requests and passes each to
	 * {@link #handleLegacy}.
	 */
	void startLegacyListener() throws Exception {
		// Port 0 lets the system pick a free loopback port, with a backlog of 100; the 1 second
		// accept timeout makes the loop recheck die_now, closure and shutdown.
		legacy = new BraneVikServerSocket(0, 100, InetAddress.getByName("127.0.0.1"), "dmz");
		legacy.setSoTimeout(1000);
		legacyPort = legacy.getLocalPort();
		Log.log("DMZ", 0, "DMZ6 outbound-proxy compatibility listener on 127.0.0.1:" + legacyPort);
		Worker.startWorker(new Runnable() {
			public void run() {
				StringBuffer dieNow = die_now;
				while (dieNow.length() == 0 && !legacy.isClosed() && !ServerStatus.shutting_down) {
					try {
						Socket in = legacy.accept();
						handleLegacy(in);
					}
					catch (SocketTimeoutException e) {
					}
					catch (Exception e) {
						// Errors after die_now is set come from the closing listener and are not
						// logged.
						if (dieNow.length() == 0) {
							Log.log("DMZ", 1, "DMZ6 compatibility listener: " + e);
						}
					}
				}
				try {
					legacy.close();
				}
				catch (Exception e) {
				}
			}
		}, "DMZ6 compatibility listener:" + server_item.getProperty("server_item_name"));
	}

	/**
	 * An in-memory connection to the compatibility listener, without a TCP round trip.
	 *
	 * @return the dialing side; the accepted side is served by {@link #handleLegacy}
	 */
	Socket connectLocal() throws IOException {
		// Needs a session; pair[0] is served like an accepted socket and pair[1] is what the
		// caller writes its request to.
		if (session == null) throw new IOException("DMZ6: " + server_item.getProperty("server_item_name") + " is not connected to its DMZ");
		MemorySocket[] pair = MemorySocket.newAcceptedPair(legacyPort);
		handleLegacy(pair[0]);
		return pair[1];
	}

	/**
	 * Reads the request type - 'E' followed by a length-prefixed proxy target, or 'X' for EXEC -
	 * and bridges the connection to a channel of that spec.
	 */
	void handleLegacy(final Socket in) throws IOException {
		// Header: 'E', one length byte (0 to 255), then that many UTF-8 bytes; 'E', 9, "host:8080"
		// becomes spec "PROXY:host:8080". The header must arrive within 10 seconds, after which
		// reads never time out. On any failure both ends are closed, and with no free worker the
		// incoming socket is closed at once.
		if (!Worker.startWorker(new Runnable() {
			public void run() {
				Socket channelSock = null;
				try {
					in.setSoTimeout(10000);
					InputStream is = in.getInputStream();
					int kind = is.read();
					String spec = null;
					if (kind == 'E') {
						int len = is.read();
						byte[] b = new byte[len];
						int pos = 0;
						while (pos < len) {
							int n = is.read(b, pos, len - pos);
							if (n < 0) throw new IOException("short read on the proxy target");
							pos += n;
						}
						spec = "PROXY:" + new String(b, "UTF8");
					}
					else if (kind == 'X') {
						spec = "EXEC";
					}
					else {
						throw new IOException("unexpected request type '" + (char) kind + "' on the compatibility listener");
					}
					in.setSoTimeout(0);
					// session is read here, not when the connection was accepted, so a reset in
					// between fails this connection and closes both sockets.
					channelSock = session.openChannel(spec);
					Common.streamCopier(in, channelSock, in.getInputStream(), channelSock.getOutputStream(), true, true, true);
					Common.streamCopier(in, channelSock, channelSock.getInputStream(), in.getOutputStream(), true, true, true);
				}
				catch (Exception e) {
					Log.log("DMZ", 1, "DMZ6 compatibility connection failed: " + e);
					try {
						in.close();
					}
					catch (Exception ee) {
					}
					try {
						if (channelSock != null) channelSock.close();
					}
					catch (Exception ee) {
					}
				}
			}
		}, "DMZ6 compatibility connection")) in.close();
	}

	// ==================================================================================
	// DMZBus plumbing.
	// ==================================================================================

	public String getDmzNameHostPort() {
		return server_item.getProperty("server_item_name") + ":127.0.0.1:" + legacyPort + ":true";
	}

	public void reset_dmz_connection(String dmz_name_host_port) {
		DMZBus.removeDmzHost(dmz_name_host_port);
		// The two-argument remove drops the entry only while it still maps to this port's
		// connector, so a newer connector under the same key stays.
		if (localConnector != null) localConnect.remove(dmz_name_host_port, localConnector);
		DMZBus.unregister(server_item.getProperty("server_item_name"), this);
		// Called after unregistering so dmz_linked now reads false.
		noteLinked();
		socket_created = false;
		closeLoggingChannel();
		if (session != null) session.close();
		session = null;
		try {
			if (legacy != null) legacy.close();
		}
		catch (Exception ee) {
		}
		try {
			server_sock.close();
		}
		catch (Exception ee) {
		}
		updateStatus();
		// After one second the port is started again from its own row in main_servers; a port no
		// longer in that list is not restarted.
		if (restart && !stopped && !ServerStatus.shutting_down) {
			try {
				Thread.sleep(1000);
			}
			catch (Exception e) {
			}
			int row = ServerStatus.thisObj.main_servers.indexOf(this);
			if (row >= 0 && !stopped) ServerStatus.thisObj.start_this_server(row);
		}
	}

	/**
	 * Records in the server item whether this port is registered on the DMZBus.
	 */
	void noteLinked() {
		// True only while DMZBus holds an instance under this port's name.
		server_item.put("dmz_linked", String.valueOf(DMZBus.get(server_item.getProperty("server_item_name", "")) != null));
	}

	/**
	 * Skipped before the port has started and after a hand-over. Health is "ok" only while the
	 * port is running, no busy message is shown and the session has a live link.
	 */
	public void updateStatus() {
		synchronized (updateServerStatuses) {
			if (!started) {
				return;
			}
			//no status updates once handed over
			if (Lifecycle.handedOver()) return;
			updateStatusInit();
			noteLinked();
			String msg = socket_created ? "running" : "stopped";
			String detail = (session == null ? "" : " (v6: " + session.liveLinks() + "/" + DMZ6.links() + " links, " + session.channelCount() + " channels)");
			server_item.put("display", (busyMessage.equals("") ? "" : "(" + busyMessage + ")  ") + LOC.G("dmz://$0:($1)/  ($2) is $3, $4 messages received, $5 messages sent.", server_item.getProperty("ip"), server_item.getProperty("port"), server_item.getProperty("server_item_name", ""), msg, "" + messages_received, "" + messages_sent) + detail);
			DMZ6Session s = session;
			server_item.put("health", (socket_created && busyMessage.equals("") && s != null && s.liveLinks() > 0 ? "ok" : "bad"));
		}
	}

	protected String initHealth() {
		return null;
	}
}
