package branevik.server.http3;

import com.branevik.client.Common;
import com.branevik.client.Worker;
import com.branevik.utils.fips.Fips;

import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.server.QuickConnect;
import branevik.server.ServerStatus;
import branevik.server.daemon.GenericServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the HTTP3.jar QUIC proxy for HTTPS ports.
 *
 * A port with http3_allowed=true gets a proxy on the same UDP port that forwards
 * to the port's TCP side. Proxies are started on a worker thread; a port that
 * fails to start is retried at most once a minute.
 *
 * A port restart hands the running proxy over to the new GenericServer for that
 * bind key (QUIC connections survive), re-checking eligibility under the lock
 * and closing proxies that no owner claims within 10 seconds. Certificate
 * changes are applied to the running proxy when the bridge supports it;
 * otherwise the proxy is replaced.
 */
public class Http3Ports {
	/** while a port cannot be served, start attempts for it are this far apart */
	static final long START_RETRY_MS = 60 * 1000;

	/** a running port is checked for config changes at most this often */
	static final long RECONCILE_MS = 5 * 1000;

	/**
	 * how long the proxy waits after its port stops for a new instance of the same
	 * bind key to adopt it; without an adoption the proxy is closed
	 */
	static final long PARK_MS = 10 * 1000;

	/**
	 * Guards owners, proxies, parked, key_material, park_timer and the PortState fields. Some
	 * fast-path reads happen outside it on the synchronized Hashtables.
	 */
	private static final Object lock = new Object();

	/** GenericServer -> PortState of every watched port */
	private static final Hashtable owners = new Hashtable();

	/** bind key -> PortState of the running proxy for it */
	private static final Hashtable proxies = new Hashtable();

	/** bind key -> currently-running proxy listener, readable without taking the lock */
	private static final ConcurrentHashMap running_keys = new ConcurrentHashMap();

	/** GenericServer -> its loaded key material, weakly keyed */
	private static final WeakHashMap key_material = new WeakHashMap();

	/** the proxies' open upstream TCP connections, counted by the proxy-side port */
	private static final ConcurrentHashMap upstream_ports = new ConcurrentHashMap();

	/** proxy_ip:proxy_port>gateway_ip:gateway_port pairs of the proxies' connected upstream connections */
	private static final ConcurrentHashMap trusted_pairs = new ConcurrentHashMap();

	/** messages that would otherwise be logged on every attempt/check */
	private static final Hashtable logged_once = new Hashtable();

	/**
	 * bind key -> proxy parked over a restarting port; concurrency: read and mutated
	 * under lock
	 */
	private static final Hashtable parked = new Hashtable();

	/** lazy daemon scheduler for parked proxies */
	private static Timer park_timer = null;

	/**
	 * Tracks one proxy's upstream connections. Its counts are internally
	 * synchronized, so handing a proxy between ports only has to move this object
	 * along.
	 */
	static class UpstreamPorts {
		private final Hashtable open = new Hashtable();
		private final Hashtable pairs = new Hashtable();
		private boolean retired = false;

		synchronized void opening(int port) {
			// After retire() every call is ignored, so late callbacks from a closed proxy cannot
			// add counts or pairs back.
			if (retired)
				return;
			Integer key = Integer.valueOf(port);
			Integer n = (Integer) open.get(key);
			open.put(key, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
			countUpstream(key, 1);
		}

		synchronized void connected(int port, String pair) {
			if (retired)
				return;
			Integer key = Integer.valueOf(port);
			// A pair is trusted only for a port this tracker counted as opening.
			if (!open.containsKey(key))
				return;
			// One proxy-side port carries one pair at a time, so a newer pair for that port also
			// replaces the older one in trusted_pairs.
			Object old = pairs.put(key, pair);
			if (old != null)
				trusted_pairs.remove(old);
			trusted_pairs.put(pair, Boolean.TRUE);
		}

		synchronized void closed(int port) {
			if (retired)
				return;
			Integer key = Integer.valueOf(port);
			Object pair = pairs.remove(key);
			if (pair != null)
				trusted_pairs.remove(pair);
			Integer n = (Integer) open.get(key);
			if (n == null)
				return;
			if (n.intValue() <= 1)
				open.remove(key);
			else
				open.put(key, Integer.valueOf(n.intValue() - 1));
			countUpstream(key, -1);
		}

		synchronized void retire() {
			if (retired)
				return;
			retired = true;
			for (Enumeration e = pairs.elements(); e.hasMoreElements();)
				trusted_pairs.remove(e.nextElement());
			pairs.clear();
			for (Enumeration e = open.keys(); e.hasMoreElements();) {
				Integer key = (Integer) e.nextElement();
				// Only this tracker's share is subtracted, and counts from other proxies on the
				// same port number stay. A global count of 3 with this tracker holding 2 leaves 1.
				countUpstream(key, -((Integer) open.get(key)).intValue());
			}
			open.clear();
		}
	}

	private static void countUpstream(Integer port, int delta) {
		// The get-then-put must be atomic across trackers; the map alone makes each single call
		// atomic, not the pair.
		synchronized (upstream_ports) {
			Integer n = (Integer) upstream_ports.get(port);
			int count = (n == null ? 0 : n.intValue()) + delta;
			// A count of zero or below drops the key, which keeps upstream_ports.isEmpty() an
			// accurate fast path.
			if (count > 0)
				upstream_ports.put(port, Integer.valueOf(count));
			else
				upstream_ports.remove(port);
		}
	}

	/**
	 * True if the port should run a HTTP/3 proxy right now: the admin asked for it,
	 * the port actually speaks HTTPS, and it is permitted here.
	 */
	public static boolean allowed(Properties server_item) {
		if (server_item == null)
			return false;
		if (!server_item.getProperty("http3_allowed", "false").equalsIgnoreCase("true"))
			return false;
		// HTTP/3 runs over QUIC/TLS, so only an HTTPS port can serve it.
		if (!server_item.getProperty("serverType", "").equalsIgnoreCase("HTTPS"))
			return false;
		if (server_item.getProperty("enabled", "true").equals("false"))
			return false;
		// never in DMZ mode
		return !Common.dmz_mode;
	}

	/**
	 * Why an HTTPS port with HTTP/3 allowed must not run the proxy here, or null
	 * when nothing stands in the way.
	 */
	private static String refusal(Properties server_item) {
		if (!Fips.allowed("port.http3")) {
			Fips.inForce("port.http3",
					"HTTP/3 is not started on " + server_item.getProperty("ip", "") + ":" + server_item.getProperty("port", ""));
			return "FIPS mode: " + Fips.row("port.http3").reason;
		}
		// The proxy's pooled upstream connections carry no PROXY protocol header.
		if (server_item.getProperty("proxy_header", "false").equals("true")
				|| server_item.getProperty("proxy_header_v2", "false").equals("true"))
			return "the port expects a PROXY protocol header first, and the HTTP/3 proxy cannot send one on each of its pooled upstream connections";
		boolean needClientAuth = ServerStatus.BG("needClientAuth");
		// A port value other than "false" decides, and only "true" requires certificates. "false"
		// or no value falls back to the global setting.
		if (!server_item.getProperty("needClientAuth", "false").equals("false"))
			needClientAuth = server_item.getProperty("needClientAuth", "").equals("true");
		if (needClientAuth)
			return "the port requires client certificates, and those cannot be relayed through the HTTP/3 proxy";
		return null;
	}

	/**
	 * True if HTTP/3 may be advertised for this port: a proxy is running for its
	 * bind key and the port still allows it. running_keys carries the wildcard
	 * spelling for wildcard binds.
	 */
	public static boolean advertise(Properties server_item, int port) {
		try {
			if (running_keys.isEmpty() || server_item == null)
				return false;
			String ip = server_item.getProperty("ip", "lookup").trim();
			// The key is spelled as bindKey() spells it: a wildcard IP becomes "*", and a missing
			// ip counts as "lookup", which is a wildcard.
			if (!running_keys.containsKey((wildcard(ip) ? "*" : ip) + ":" + port))
				return false;
			return allowed(server_item);
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * True for a TCP connection that comes from a port a running HTTP/3 proxy has
	 * open upstream, arriving from the loopback address or from the socket's own
	 * local address.
	 */
	public static boolean isProxyUpstream(Socket sock) {
		if (sock == null || upstream_ports.isEmpty())
			return false;
		try {
			// Matching uses the remote port only, so any connection from that port on loopback or
			// on the socket's own address matches.
			if (!upstream_ports.containsKey(Integer.valueOf(sock.getPort())))
				return false;
			InetAddress peer = sock.getInetAddress();
			return peer != null && (peer.isLoopbackAddress() || peer.equals(sock.getLocalAddress()));
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * True only for a connection on the exact TCP pair currently owned by a
	 * running HTTP/3 proxy.
	 */
	public static boolean isTrustedProxyConnection(Socket sock) {
		if (sock == null || trusted_pairs.isEmpty())
			return false;
		try {
			InetAddress peer = sock.getInetAddress();
			InetAddress local = sock.getLocalAddress();
			if (peer == null || local == null)
				return false;
			if (!peer.isLoopbackAddress() && !peer.equals(local))
				return false;
			return trusted_pairs.containsKey(pair(peer, sock.getPort(), local, sock.getLocalPort()));
		} catch (Throwable t) {
			return false;
		}
	}

	static String pair(InetAddress proxy_ip, int proxy_port, InetAddress gateway_ip, int gateway_port) {
		return proxy_ip.getHostAddress() + ":" + proxy_port + ">" + gateway_ip.getHostAddress() + ":" + gateway_port;
	}

	/** Called when a port starts: begin watching it, start its proxy if it is eligible. */
	public static void portStarted(GenericServer owner) {
		if (owner == null)
			return;
		try {
			// An adopted proxy keeps running, and only its certificate is compared with the new
			// instance's.
			PortState taken = takeOver(owner);
			if (taken != null) {
				checkKeys(taken, "the port started again");
				return;
			}
			// A proxy still running for this bind key under another instance of the
			// port is stopped; this instance now owns the bind key.
			if (!proxies.isEmpty())
				stopStale(owner, bindKey(owner));
			if (!allowed(owner.server_item))
				return;
			PortState state = null;
			synchronized (lock) {
				state = (PortState) owners.get(owner);
				if (state == null)
					owners.put(owner, state = new PortState(owner));
				// a proxy started with the old settings is replaced
				if (state.proxy != null)
					stopProxy(state, "the port restarted");
				state.stopped = false;
				capture(state);
				// A start is allowed at once, skipping any earlier backoff.
				state.next_attempt = 0;
				state.last_error = null;
				state.last_check = System.currentTimeMillis();
			}
			maybeStart(state);
		} catch (Throwable t) {
			log(1, "HTTP/3 could not be started for port " + owner.listen_ip + ":" + owner.listen_port + ": " + t);
		}
	}

	/** Called when a port stops: stop its proxy and stop watching it. */
	public static void portStopped(GenericServer owner) {
		portStopped(owner, true);
	}

	/**
	 * Called when a port stops: stop its proxy, or with keep=true hold the proxy
	 * for up to PARK_MS so a restarting instance of the port can adopt it.
	 */
	public static void portStopped(GenericServer owner, boolean keep) {
		if (owner == null || owners.isEmpty())
			return;
		try {
			synchronized (lock) {
				PortState state = (PortState) owners.get(owner);
				if (state == null)
					return;
				// Bumping the generation makes an in-flight runStart for this state treat itself
				// as stale, so it does not start a proxy.
				state.generation++;
				state.stopped = true;
				// Parsed as !keep || (proxy != null && not already parked && !park(state)). With
				// keep, a port without a proxy stops nothing, an already parked proxy stays
				// parked, and only a failed park closes the proxy.
				if (!keep || state.proxy != null && parked.get(state.bind_key) != state && !park(state))
					stopProxy(state, "the port stopped");
				// a parked proxy is found again by bind key (takeOver), not by this owner
				if (!state.starting)
					owners.remove(owner);
			}
		} catch (Throwable t) {
			log(1, "HTTP/3 could not be stopped cleanly for port " + owner.listen_ip + ":" + owner.listen_port + ": " + t);
		}
	}

	/**
	 * Periodic check of one port: starts the proxy for a running eligible port
	 * that has none, stops it when the port is no longer eligible, restarts a
	 * proxy that stopped by itself, and forgets ports that no longer allow HTTP/3.
	 * Throttled to once per RECONCILE_MS per port.
	 */
	public static void reconcile(GenericServer owner) {
		if (owner == null)
			return;
		try {
			PortState state = (PortState) owners.get(owner);
			if (state == null) {
				// only running ports that allow HTTP/3 are watched
				if (!(allowed(owner.server_item) && owner.socket_created && owner.die_now.length() <= 0))
					return;
				synchronized (lock) {
					state = (PortState) owners.get(owner);
					if (state == null) {
						state = new PortState(owner);
						capture(state);
						owners.put(owner, state);
					}
				}
			}
			long now = System.currentTimeMillis();
			// This throttle reads a volatile field without the lock, so two threads may both pass
			// it. The owner and stopped re-check under the lock below still applies to both.
			if ((now - state.last_check) < RECONCILE_MS)
				return;
			state.last_check = now;
			boolean start = false;
			synchronized (lock) {
				if (owners.get(owner) != state || state.stopped)
					return;
				String why_not = whyNot(state);
				if (why_not == null)
					state.pending_stop = null;
				if (state.proxy != null && why_not != null) {
					// For a port that has actually stopped we can stop immediately; for one
					// that still appears running, require the same reason twice before
					// closing live QUIC connections.
					boolean from_port = state.stopped || !owner.socket_created || owner.die_now.length() > 0
							|| ServerStatus.thisObj == null || !ServerStatus.thisObj.main_servers.contains(owner);
					if (!from_port && !why_not.equals(state.pending_stop)) {
						state.pending_stop = why_not;
						// The next check comes after about one second instead of RECONCILE_MS.
						// With 5000 ms, last_check is set 4000 ms back, so the confirming check
						// follows 1 s later.
						state.last_check = now - RECONCILE_MS + 1000L;
						return;
					}
					state.pending_stop = null;
					stopProxy(state, why_not);
					state.next_attempt = 0;
					state.last_error = null;
				} else if (state.proxy != null && !running(state.proxy)) {
					// the proxy stopped without being asked to: drop it and start again
					// once the retry interval since its last start allows
					stopProxy(state, "the proxy stopped unexpectedly, restarting it");
					// A proxy that dies soon after starting waits out the retry interval counted
					// from its start. Started at t and dead at t+20 s, it restarts at t+60 s; one
					// that ran over a minute restarts at once.
					state.next_attempt = state.started_at + START_RETRY_MS;
					start = true;
				} else if (state.proxy == null) {
					start = why_not == null;
				}
				// a port without a proxy that no longer allows HTTP/3 is no longer watched
				if (state.proxy == null && !state.starting && !allowed(owner.server_item))
					owners.remove(owner);
			}
			if (start)
				maybeStart(state);
		} catch (Throwable t) {
			log(1, "HTTP/3 check failed for port " + owner.listen_ip + ":" + owner.listen_port + ": " + t);
		}
	}

	/**
	 * Called when a key of this port's store changed. A running proxy gets the
	 * new certificate; a port waiting to start is retried right away.
	 */
	public static void keysChanged(GenericServer owner) {
		if (owner == null)
			return;
		PortState state = null;
		synchronized (lock) {
			// Dropping the cached material makes the next start load the keys afresh.
			key_material.remove(owner);
			state = (PortState) owners.get(owner);
			if (state == null || state.stopped)
				return;
			if (state.proxy != null) {
				checkKeys(state, "the port's key store changed");
				return;
			}
			// a start already in progress has stale keys; its completion starts again
			if (state.starting)
				state.generation++;
			state.next_attempt = 0;
			state.last_error = null;
		}
		maybeStart(state);
	}

	/** Hold the running proxy for up to PARK_MS waiting for an owner with this bind key. */
	private static boolean park(final PortState state) {
		try {
			if (park_timer == null)
				park_timer = new Timer("HTTP3 park", true);
			// The entry goes in before scheduling so the task can find it, and it is taken back
			// out if scheduling fails.
			parked.put(state.bind_key, state);
			park_timer.schedule(new TimerTask() {
				public void run() {
					try {
						synchronized (lock) {
							// takeOver and stopProxy both remove the entry, so a missing or
							// different entry leaves this task nothing to do.
							if (parked.get(state.bind_key) != state)
								return; // adopted
							stopProxy(state, "the port stopped and no new instance of it started within " + (PARK_MS / 1000) + " s");
						}
					} catch (Throwable t) {
						log(1, "HTTP/3 could not stop a parked proxy for UDP " + state.bind_key + ": " + t);
					}
				}
			}, PARK_MS);
			log(2, "HTTP/3 on UDP " + state.bind_key + " stays up for up to " + (PARK_MS / 1000) + " s while port " + state.owner.listen_ip
					+ ":" + state.owner.listen_port + " restarts.");
			return true;
		} catch (Throwable t) {
			if (parked.get(state.bind_key) == state)
				parked.remove(state.bind_key);
			// A Timer that failed, e.g. one that was cancelled, is dropped so the next park
			// creates a new one.
			park_timer = null;
			log(1, "HTTP/3 could not keep UDP " + state.bind_key + " up over the port's restart: " + t);
			return false;
		}
	}

	/** A starting owner adopts a parked proxy after re-checking it and the port under lock. */
	private static PortState takeOver(GenericServer owner) {
		if (parked.isEmpty())
			return null;
		synchronized (lock) {
			String bind_key = bindKey(owner);
			PortState old = (PortState) parked.get(bind_key);
			if (old == null)
				return null;
			// The entry is removed in every case, so a parked proxy is adopted at most once.
			parked.remove(bind_key);
			if (old.proxy == null)
				return null;
			PortState state = new PortState(owner);
			capture(state);
			// The new instance's own settings are checked, so an adopted proxy meets the same
			// rules as a fresh start.
			String why_not = !running(old.proxy) ? "the proxy had stopped" : whyNot(state);
			if (why_not != null) {
				stopProxy(old, why_not);
				return null;
			}
			state.proxy = old.proxy;
			state.upstream = old.upstream;
			state.ref = old.ref;
			state.keys = old.keys;
			state.started_at = old.started_at;
			state.last_check = System.currentTimeMillis();
			// detach; stopProxy(old) can no longer act on the adopted bridge
			old.proxy = null;
			old.upstream = null;
			// The OwnerRef handed to the bridge at start now names the new instance.
			if (state.ref != null)
				state.ref.owner = owner;
			owners.put(owner, state);
			proxies.put(bind_key, state);
			running_keys.put(bind_key, Boolean.TRUE);
			if (state.keys != null)
				key_material.put(owner, state.keys);
			log(1, "HTTP/3 on UDP " + bind_key + " carries on for the restarted port " + owner.listen_ip + ":" + owner.listen_port + "; its QUIC connections stay open.");
			return state;
		}
	}

	/**
	 * Apply the owner's current certificate material to its running proxy, on a
	 * worker thread when one is available, otherwise on the calling thread.
	 */
	private static void checkKeys(final PortState state, final String why) {
		boolean started = false;
		// Failures of Worker.startWorker are swallowed, and the keys are then applied on the
		// calling thread.
		try {
			started = Worker.startWorker(new Runnable() {
				public void run() {
					applyKeys(state, why);
				}
			}, "HTTP3 keys " + state.bind_key);
		} catch (Throwable t) {
		}
		if (!started)
			applyKeys(state, why);
	}

	private static void applyKeys(PortState state, String why) {
		GenericServer owner = state.owner;
		Http3KeyMaterial keys = null;
		try {
			// Loading happens before the lock; a failure leaves state.keys and the cache as they
			// were.
			keys = Http3KeyMaterial.load(owner.server_item);
		} catch (Throwable t) {
			// the running proxy keeps the certificate it has
			log(1, "HTTP/3 on UDP " + state.bind_key + " keeps its certificate: the port's could not be loaded (" + t + ").");
			return;
		}
		boolean restart = false;
		synchronized (lock) {
			if (owners.get(owner) != state || state.stopped || state.proxy == null)
				return;
			// An ACME challenge certificate is never served over HTTP/3; keep what is
			// serving now.
			if (keys.isAcmeChallenge()) {
				log(1, "HTTP/3 on UDP " + state.bind_key + " keeps serving " + (state.keys == null ? "its certificate" : state.keys.source)
						+ " while the port shows an ACME challenge certificate, "
						+ "which is checked over TCP only.");
				return;
			}
			// An unchanged chain only refreshes the cache and leaves the running proxy alone.
			if (keys.sameChain(state.keys)) {
				key_material.put(owner, keys);
				return;
			}
			try {
				if (!Http3PortBridge.canUpdateCredentials())
					throw new Exception("this HTTP3.jar cannot change a running proxy's certificate");
				Http3PortBridge.updateCredentials(state.proxy, keys.chain, keys.key);
				// promote only after the running proxy accepted the key
				state.keys = keys;
				key_material.put(owner, keys);
				log(0, "HTTP/3 on UDP " + state.bind_key + " serves the certificate from " + keys.source + " to new connections (" + why + "); open ones carry on.");
			} catch (Throwable t) {
				// The new material is cached even on failure, so the restart below uses it and not
				// the keys that were serving.
				key_material.put(owner, keys);
				stopProxy(state, "its certificate changed (" + t + "); it starts again with the new one");
				state.next_attempt = 0;
				state.last_error = null;
				restart = true;
			}
		}
		if (restart)
			maybeStart(state);
	}

	/** Start the proxy for state's port now if nothing is pending and the retry interval allows it. */
	private static void maybeStart(PortState state) {
		int generation;
		boolean started = false;
		String error = "no worker thread was available";
		synchronized (lock) {
			if (state.starting || state.proxy != null || owners.get(state.owner) != state)
				return;
			if (System.currentTimeMillis() < state.next_attempt)
				return;
			if (whyNot(state) != null)
				return;
			// starting is set under the lock and blocks a second start for this state until the
			// worker's finally clears it.
			state.starting = true;
			generation = state.generation;
		}
		try {
			started = Worker.startWorker(new Runnable() {
				public void run() {
					runStart(state, generation);
				}
			}, "HTTP3 start " + state.bind_key);
		} catch (Throwable t) {
			error = t.toString();
		} finally {
			// When no worker took the job, starting is cleared and the next try is put one
			// START_RETRY_MS out.
			if (!started) {
				synchronized (lock) {
					state.starting = false;
					state.next_attempt = System.currentTimeMillis() + START_RETRY_MS;
				}
				log(1, "HTTP/3 start for UDP " + state.bind_key + " is put off for a minute: " + error);
			}
		}
	}

	/** Runs on a worker: loads the port's keys and starts its proxy. */
	private static void runStart(PortState state, int generation) {
		Object proxy = null;
		UpstreamPorts upstream = null;
		String error = null;
		boolean again = false;
		GenericServer owner = state.owner;
		try {
			if (!bridgeReady())
				return;
			String bind_key = null;
			String bind_ip = null;
			int udp_port = 0;
			synchronized (lock) {
				// Each lock section re-checks currency, because the port may stop or be rekeyed
				// while this worker runs unlocked.
				if (!current(state, generation) || whyNot(state) != null)
					return;
				bind_key = state.bind_key;
				bind_ip = state.bind_ip;
				udp_port = state.udp_port;
			}
			Http3KeyMaterial keys = null;
			synchronized (lock) {
				keys = (Http3KeyMaterial) key_material.get(owner);
			}
			// Keys are loaded outside the lock, and the currency check afterwards drops them if
			// the port changed meanwhile.
			if (keys == null) {
				keys = Http3KeyMaterial.load(owner.server_item);
				synchronized (lock) {
					if (!current(state, generation))
						return;
					key_material.put(owner, keys);
				}
			}
			// an ACME challenge chain is never the QUIC certificate
			if (keys.isAcmeChallenge()) {
				synchronized (lock) {
					// The cached ACME material is removed only if nothing replaced it meanwhile,
					// so the next attempt reloads from the port.
					if (key_material.get(owner) == keys)
						key_material.remove(owner);
				}
				throw new Exception("the port shows an ACME challenge certificate for now, which HTTP/3 never serves; the port's next start brings the real one");
			}
			InetSocketAddress listen = bind_ip == null ? new InetSocketAddress(udp_port) : new InetSocketAddress(InetAddress.getByName(bind_ip), udp_port);
			String upstream_url = "https://" + upstreamHost(listen) + ":" + udp_port;
			synchronized (lock) {
				if (!current(state, generation) || whyNot(state) != null)
					return;
				// Another instance's proxy for this bind key is stopped inside the same lock just
				// before this start. That way this class never registers two proxies for one bind
				// key.
				stopStale(owner, bind_key);
				upstream = new UpstreamPorts();
				OwnerRef ref = new OwnerRef(owner);
				proxy = Http3PortBridge.start(ref, "HTTPS:" + bind_key, listen, upstream_url, keys.chain, keys.key, upstream);
				state.proxy = proxy;
				state.upstream = upstream;
				state.ref = ref;
				state.keys = keys;
				proxies.put(bind_key, state);
				state.started_at = System.currentTimeMillis();
				running_keys.put(bind_key, Boolean.TRUE);
				// The state now owns the proxy and its tracker, and clearing the locals keeps
				// finally from closing or retiring them.
				proxy = null;
				upstream = null;
				state.last_error = null;
				log(0, "HTTP/3 listening on UDP " + bind_key + " for port " + owner.listen_ip + ":" + owner.listen_port + ", forwarding to " + upstream_url
						+ " with the certificate from " + keys.source + ".");
			}
		} catch (LinkageError e) {
			// A LinkageError marks the bridge unavailable for the rest of the run. error stays
			// null, so no retry time is set.
			bridgeUnavailable(e);
			return;
		} catch (Throwable t) {
			error = t.toString();
			return;
		} finally {
			if (proxy != null)
				close(proxy);
			// A start that failed after creating the tracker, e.g. inside Http3PortBridge.start,
			// retires it so no counts or pairs linger.
			if (upstream != null)
				upstream.retire();
			synchronized (lock) {
				state.starting = false;
				// Backoff and error logging apply only while this attempt is still current; a
				// superseded attempt leaves timing to its successor.
				if (error != null && current(state, generation)) {
					state.next_attempt = System.currentTimeMillis() + START_RETRY_MS;
					// The first occurrence of an error text logs at level 0, and repeats of the
					// same text log at level 2.
					if (!error.equals(state.last_error))
						log(0, "HTTP/3 could not start on UDP " + state.bind_key + " for port " + owner.listen_ip + ":" + owner.listen_port
								+ " (retrying at most once a minute): " + error);
					else
						log(2, "HTTP/3 still cannot start on UDP " + state.bind_key + ": " + error);
					state.last_error = error;
				}
				if (state.stopped) {
					// portStopped ran while the bridge was still starting, leaving the
					// owner entry behind for this completion to release
					if (owners.get(owner) == state && state.proxy == null)
						owners.remove(owner);
				} else
					again = state.generation != generation;
			}
			if (again)
				maybeStart(state);
		}
	}

	private static boolean current(PortState state, int generation) {
		return owners.get(state.owner) == state && state.generation == generation && !state.stopped;
	}

	/**
	 * Returns null when the proxy may run, otherwise the reason, with the checks in this order. It
	 * is called under the lock and logs as a side effect.
	 */
	private static String whyNot(PortState state) {
		GenericServer owner = state.owner;
		Properties server_item = owner.server_item;
		if (state.stopped || !owner.socket_created || owner.die_now.length() > 0)
			return "the port is stopping";
		if (!allowed(server_item))
			return "HTTP/3 is no longer enabled for it (the port's http3_allowed)";
		String refused = refusal(server_item);
		if (refused != null) {
			logOnce("refused:" + state.bind_key, 0,
					"HTTP/3 is enabled on port " + owner.listen_ip + ":" + owner.listen_port + " but will not start: " + refused + ".");
			return refused;
		}
		// Once the refusal clears, its remembered message is dropped so that a later refusal is
		// logged again.
		logged_once.remove("refused:" + state.bind_key);
		if (!runtimeOk())
			return "this JVM cannot run it";
		// only the instance of the port in main_servers gets a proxy
		if (ServerStatus.thisObj == null || !ServerStatus.thisObj.main_servers.contains(owner)) {
			if (!state.replaced_logged)
				log(1, "HTTP/3 is not started for a replaced instance of port " + owner.listen_ip + ":" + owner.listen_port + ".");
			state.replaced_logged = true;
			return "this instance of the port has been replaced";
		}
		// the proxy serves the port's default certificate only
		if (server_item.getProperty("sni_enabled", "false").equals("true"))
			logOnce("sni:" + state.bind_key, 0,
					"HTTP/3 on port " + owner.listen_ip + ":" + owner.listen_port + " serves only the port's default certificate; the SNI certificates are used over TCP only.");
		return null;
	}

	/**
	 * Callers hold the lock. The shared maps are cleared only while they point at this state, so
	 * stopping a superseded state leaves a newer owner's registration in place.
	 */
	private static void stopProxy(PortState state, String why) {
		Object proxy = state.proxy;
		if (proxy == null)
			return;
		state.proxy = null;
		if (parked.get(state.bind_key) == state)
			parked.remove(state.bind_key);
		if (proxies.get(state.bind_key) == state) {
			proxies.remove(state.bind_key);
			running_keys.remove(state.bind_key);
		}
		close(proxy);
		if (state.upstream != null)
			state.upstream.retire();
		state.upstream = null;
		log(0, "HTTP/3 stopped on UDP " + state.bind_key + " for port " + state.owner.listen_ip + ":" + state.owner.listen_port + ": " + why + ".");
	}

	private static void stopStale(GenericServer owner, String bind_key) {
		synchronized (lock) {
			PortState other = (PortState) proxies.get(bind_key);
			// The owner's own proxy is left running.
			if (other == null || other.owner == owner)
				return;
			// a start still in progress for the other instance no longer counts
			other.generation++;
			stopProxy(other, "a newer instance of the port now owns it");
		}
	}

	private static void close(Object proxy) {
		try {
			Http3PortBridge.close(proxy);
		} catch (Throwable t) {
			log(1, "HTTP/3 proxy did not close cleanly: " + t);
		}
	}

	private static boolean running(Object proxy) {
		try {
			return Http3PortBridge.isRunning(proxy);
		} catch (Throwable t) {
			return false;
		}
	}

	private static void capture(PortState state) {
		String ip = state.owner.listen_ip == null ? "" : state.owner.listen_ip.trim();
		// a wildcard bind listens on all addresses
		state.bind_ip = wildcard(ip) ? null : ip;
		state.udp_port = state.owner.listen_port;
		state.bind_key = bindKey(state.owner);
	}

	private static String bindKey(GenericServer owner) {
		String ip = owner.listen_ip == null ? "" : owner.listen_ip.trim();
		return (wildcard(ip) ? "*" : ip) + ":" + owner.listen_port;
	}

	private static boolean wildcard(String ip) {
		return ip.equals("") || ip.equalsIgnoreCase("lookup") || ip.equals("*") || ip.equals("0.0.0.0") || ip.equals("::") || ip.equals("[::]")
				|| ip.equals("0:0:0:0:0:0:0:0");
	}

	private static String upstreamHost(InetSocketAddress listen) {
		InetAddress address = listen.getAddress();
		if (address == null || address.isAnyLocalAddress())
			return "127.0.0.1";
		String host = address.getHostAddress();
		if (host.indexOf(":") >= 0)
			host = "[" + host + "]";
		return host;
	}

	/**
	 * Apply the port's IP and GeoIP rules to one QUIC connection. A connection
	 * whose GeoIP lookup is not cached yet is refused here rather than waited for.
	 */
	static boolean admit(GenericServer owner, String name, InetSocketAddress peer) {
		String ip = "unknown";
		try {
			ip = peer.getAddress().getHostAddress();
			// Refusing here keeps the QUIC path from blocking on a lookup.
			if (geoipWouldWait(ip)) {
				log(2, "[" + name + "] sent a QUIC connection from " + ip + " to TCP: its GeoIP lookup is not cached yet.");
				return false;
			}
			String reason = QuickConnect.validate_ip(ip, owner.server_item, false);
			// validate_ip admits on a null or empty result.
			if (reason == null || reason.equals(""))
				return true;
			log(1, "[" + name + "] refused a QUIC connection from " + ip + ": " + reason);
		} catch (Throwable t) {
			log(1, "[" + name + "] refused a QUIC connection from " + ip + ": " + t);
		}
		return false;
	}

	private static Vector lan_ips = null;

	/**
	 * Whether validate_ip() would have to wait for a GeoIP lookup of this
	 * address: GeoIP is configured, the address is not local, and no country is
	 * cached for it yet.
	 */
	private static boolean geoipWouldWait(String ip) throws Exception {
		// Without a GeoIP access key no lookup is ever made.
		if (System.getProperty("crushmft.geoip_access_key", "").equals("") || ip.equals("127.0.0.1"))
			return false;
		if (lan_ips == null) {
			// The ranges are built in a local Vector and assigned only when complete. Concurrent
			// first calls may each build one.
			Vector v = new Vector();
			v.addElement(QuickConnect.add_ip_record("10.0.0.0", "10.255.255.255", "D"));
			v.addElement(QuickConnect.add_ip_record("172.16.0.0", "172.31.255.255", "D"));
			v.addElement(QuickConnect.add_ip_record("192.168.0.0", "192.168.255.255", "D"));
			v.addElement(QuickConnect.add_ip_record("169.254.0.0", "169.254.255.255", "D"));
			v.addElement(QuickConnect.add_ip_record("127.0.0.1", "127.0.0.255", "D"));
			v.addElement(QuickConnect.add_ip_record("0.0.0.0", "255.255.255.255", "A"));
			lan_ips = v;
		}
		// A non-empty check_ip result against these ranges counts as local and never waits.
		if (!branevik.handlers.Common.check_ip(lan_ips, ip).equals(""))
			return false;
		Properties cache = Common.ip_lookup_cache;
		Properties cached = cache == null ? null : (Properties) cache.get(ip);
		return cached == null || !cached.containsKey("country_code");
	}

	private static int java_version = -1;

	private static volatile int bridge_state = 0; // 0 unknown, 1 available, -1 unavailable

	/** True if the running JVM can host the HTTP/3 bridge at all. */
	private static boolean runtimeOk() {
		if (bridge_state < 0)
			return false;
		if (javaVersion() < 21) {
			// the JVM version cannot change while running, so latch the answer
			bridge_state = -1;
			log(0, "HTTP/3 needs Java 21 or later; this JVM is " + javaVersion() + " (" + System.getProperty("java.version", "") + "), so no port will offer it.");
			return false;
		}
		return true;
	}

	static int javaVersion() {
		if (java_version < 0) {
			String v = System.getProperty("java.specification.version", "");
			if (v.startsWith("1."))
				v = v.substring(2);
			int n = 0;
			// Only the leading digits are read: "1.8" gives 8 and "21" gives 21. The n < 1000
			// bound stops runaway numbers.
			for (int x = 0; x < v.length() && Character.isDigit(v.charAt(x)) && n < 1000; x++)
				n = n * 10 + (v.charAt(x) - '0');
			java_version = n;
		}
		return java_version;
	}

	private static boolean bridgeReady() {
		// After the first check the answer is cached, and an unavailable bridge is not checked
		// again while the JVM runs.
		if (bridge_state != 0)
			return bridge_state > 0;
		if (!runtimeOk())
			return false;
		try {
			Http3PortBridge.check();
			bridge_state = 1;
		} catch (Throwable t) {
			bridgeUnavailable(t);
		}
		return bridge_state > 0;
	}

	private static void bridgeUnavailable(Throwable t) {
		bridge_state = -1;
		logOnce("bridge", 0, "HTTP/3 needs Java 21 and a current HTTP3.jar; not available: " + t);
	}

	/** True if messages of this level are logged. */
	static boolean enabled(int level) {
		try {
			return ServerStatus.IG("log_debug_level") >= level;
		} catch (Throwable t) {
			// a config read failure only means nothing is logged
			return false;
		}
	}

	private static final String MASK = "************";

	/** Log one message at the given level after clean() made it safe for the log. */
	static void log(int level, String message) {
		try {
			if (message == null || !enabled(level))
				return;
			Log.log("HTTP3", level, clean(message));
		} catch (Throwable e) {
		}
	}

	/** Log the message, then the throwable at level 2 or above. */
	static void log(int level, String message, Throwable error) {
		log(level, message);
		if (error == null)
			return;
		try {
			Log.log("HTTP3", Math.max(level, 2), error);
		} catch (Throwable e) {
		}
	}

	/** Periodic messages log only when their text changes. */
	private static void logOnce(String subject, int level, String message) {
		Object last = logged_once.put(subject, message);
		if (!message.equals(last))
			log(level, message);
	}

	/**
	 * Make a message safe for the log: truncate long ones, flatten line breaks,
	 * escape angle brackets and mask passwords, tokens and URLs.
	 */
	static String clean(String s) {
		// Truncation comes first, so the escaping and masking run on the kept text only.
		if (s.length() > MAX_LOGGED_CHARS)
			s = s.substring(0, MAX_LOGGED_CHARS) + "...(truncated)";
		if (s.indexOf((char) 13) >= 0 || s.indexOf((char) 10) >= 0)
			s = s.replace((char) 13, ' ').replace((char) 10, ' ');
		if (s.indexOf('<') >= 0 || s.indexOf('>') >= 0)
			s = s.replace("<", "%3C").replace(">", "%3E");
		s = SessionCrush.maskSecretQueryParams(s);
		if (s.indexOf("(pgpPrivateKey") >= 0)
			s = s.replace("(pgpPrivateKey", "%28pgpPrivateKey");
		s = maskValues(s, "pgpPrivateKeyDownloadPassword=", false);
		s = maskValues(s, "pgpPrivateKeyUploadPassword=", false);
		s = maskValues(s, "url=", false);
		if (s.indexOf("url=") >= 0)
			s = s.replace("url=", "url%3D");
		s = maskValues(s, "_auth_token=", true);
		s = maskValues(s, "password=", true);
		s = maskValues(s, "?p=", false);
		s = maskValues(s, "&p=", false);
		if (s.indexOf("@") >= 0)
			s = s.replace("@", "%40");
		return s;
	}

	/**
	 * Masks every case-insensitive occurrence of key, with each value running up to '&' or
	 * whitespace; an empty value stays empty. With terminate, "password=abc def" becomes
	 * "password=************,  def".
	 */
	private static String maskValues(String s, String key, boolean terminate) {
		int i = find(s, key, 0);
		if (i < 0)
			return s;
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		while (i >= 0) {
			int start = i + key.length(), end = start;
			while (end < s.length() && s.charAt(end) != '&' && !Character.isWhitespace(s.charAt(end)))
				end++;
			sb.append(s, pos, start);
			if (end > start)
				sb.append(MASK);
			// separate the masked value from the text that follows it
			if (terminate && !s.startsWith(", ", end))
				sb.append(", ");
			pos = end;
			// The search resumes after the value, so masked text is never scanned again.
			i = find(s, key, end);
		}
		sb.append(s, pos, s.length());
		return sb.toString();
	}

	private static int find(String s, String key, int from) {
		for (int x = from; x <= s.length() - key.length(); x++)
			if (s.regionMatches(true, x, key, 0, key.length()))
				return x;
		return -1;
	}

	static final int MAX_LOGGED_CHARS = 4096;

	static final class OwnerRef {
		/**
		 * Volatile because takeOver repoints it while the bridge is running.
		 */
		volatile GenericServer owner;

		OwnerRef(GenericServer owner) {
			this.owner = owner;
		}
	}

	private static class PortState {
		final GenericServer owner;
		String bind_key = null;
		String bind_ip = null;
		int udp_port = 0;
		/**
		 * Bumped to invalidate a start in flight; runStart compares it with the value it captured.
		 */
		int generation = 0;
		boolean stopped = false;
		boolean starting = false;
		Object proxy = null;
		UpstreamPorts upstream = null;
		OwnerRef ref = null;
		Http3KeyMaterial keys = null;
		long started_at = 0;
		long next_attempt = 0;
		String last_error = null;
		boolean replaced_logged = false;
		String pending_stop = null;
		/**
		 * Volatile because reconcile reads and writes it outside the lock.
		 */
		volatile long last_check = 0;

		PortState(GenericServer owner) {
			this.owner = owner;
		}
	}
}
