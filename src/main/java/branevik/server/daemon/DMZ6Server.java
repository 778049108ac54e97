package branevik.server.daemon;

import com.branevik.client.Common;
import com.branevik.client.MemorySocket;
import com.branevik.client.Worker;

import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.handlers.SharedSession;
import branevik.server.QuickConnect;
import branevik.server.ServerStatus;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DMZ6Server
{
	private static DMZ6Server instance = null;
	private static final Object lock = new Object();

	/**
	 * Keyed by the peer's node id, "" for links without one. Each node has at most one current
	 * session here.
	 */
	final ConcurrentHashMap<String, DMZ6Session> sessions = new ConcurrentHashMap<String, DMZ6Session>();
	volatile String primary_node = null;	// node of the primary internal server

	public static Object dmzMain = null;

	public static boolean isActive()
	{
		DMZ6Server s = DMZ6Server.instance;
		return (s != null && !s.sessions.isEmpty());
	}

	public static DMZ6Server get() throws Exception
	{
		synchronized (DMZ6Server.lock)
		{
			if (DMZ6Server.instance == null)
			{
				DMZ6Server.instance = new DMZ6Server();
				String msg = new Date() + "|DMZ v6 mode active.  window=" + DMZ6.bytes(DMZ6.window()) + " resume=" + DMZ6.resume();
				System.out.println(msg);
				Log.log("DMZ", 0, msg);
			}
			return DMZ6Server.instance;
		}
	}

	// the per-session wiring: the handler names the session so the server can route its messages
	final class Peer implements DMZ6Handler
	{
		final String node;
		DMZ6Session session = null;

		Peer(String node)
		{
			this.node = node;
		}

		public void onControl(byte[] b)
		{
			control(session, b);
		}

		public void onChannel(String spec, java.net.Socket local, DMZ6Channel channel)
		{
			DMZ6Server.this.channel(spec, local, channel);
		}

		public void onSessionReset(String why)
		{
			Log.log("DMZ", 0, "DMZ6 session reset" + (node.equals("") ? "" : " (server " + node + ")") + ": " + why);
		}
	}

	DMZ6Session newSession(String node) throws Exception
	{
		Peer peer = new Peer(node);
		// peer.session is set before startServer, so control callbacks always have their session.
		DMZ6Session s = new DMZ6Session(false, peer);
		s.peer_node = node;
		peer.session = s;
		s.startServer();
		return s;
	}

	// Sessions replaced by a newer session of the same internal server, kept for the channels still in flight
	// while new connections go to the new one.
	final java.util.List<DMZ6Session> draining = new java.util.concurrent.CopyOnWriteArrayList<DMZ6Session>();

	// The cluster node id of the peer on an SSL link, or "" when there is none.
	static String nodeOf(java.net.Socket sock)
	{
		try
		{
			if (!(sock instanceof javax.net.ssl.SSLSocket))
				return "";
			// A known cluster member's node id is preferred over the id the peer reports itself.
			branevik.cluster.ClusterTrust.Peer p = branevik.cluster.ClusterTrust.peer((javax.net.ssl.SSLSocket) sock);
			if (p.member != null)
				return p.member.node_id;
			return p.node_id == null ? "" : p.node_id;
		}
		catch (Exception e)
		{
			Log.log("DMZ", 1, e);
			return "";
		}
	}

	// Reads the HELLO of an inbound link and routes the link to the session it belongs to.
	public static void addLink(java.net.Socket sock) throws Exception
	{
		DMZ6Server s = get();
		String node = nodeOf(sock);
		DMZ6.Frame f = DMZ6Session.readHello(sock);
		DMZ6Session target = null;
		boolean added = false;
		synchronized (lock)
		{
			// Only a frame of type 72 carries key=value text. Any other frame gives empty
			// properties, so sess is "-" and prev is "".
			java.util.Properties p = (f.type == 72 ? DMZ6.kv(f.text()) : new java.util.Properties());
			String theirs = p.getProperty("sess", "-");
			String prev = p.getProperty("prev", "");
			// a link carrying the id of a draining session joins that session
			for (DMZ6Session d : s.draining)
			{
				// A draining session is joined only when both its session id and its peer node
				// match, so one node cannot attach to another node's session.
				if (!theirs.equals("-") && d.sessionId.equals(theirs) && d.peer_node.equals(node))
					target = d;
			}
			if (target == null)
			{
				DMZ6Session current = s.sessions.get(node);
				if (current == null)
				{
					current = s.newSession(node);
					s.sessions.put(node, current);
					added = true;
				}
				target = current;
				// "-" with prev equal to the current id means the internal server started a new
				// session in place of this one.
				if (theirs.equals("-") && !prev.equals("") && prev.equals(current.sessionId))
				{
					// The internal server replaced its session: keep the old one draining for the channels in
					// flight and route new traffic to a fresh session.
					s.draining.add(current);
					DMZ6Session fresh = s.newSession(node);
					// Copying created keeps the replacement's place in earliest() and pick()
					// ordering.
					fresh.created = current.created;	// same server in line for primary
					s.sessions.put(node, fresh);
					target = fresh;
					// Of the old session's channel count, one is subtracted before it is logged as
					// the number of channels in flight.
					String msg = "DMZ v6: the internal server" + (node.equals("") ? "" : " " + node) + " switched to its next copy; session " + prev + " is kept for its " + (current.channelCount() - 1) + " channel(s) in flight, new connections go to the new session.";
					System.out.println(new Date() + "|" + msg);
					Log.log("DMZ", 0, msg);
				}
			}
			// The first node to link becomes primary; later nodes only take over through
			// sessionEnded.
			if (s.primary_node == null)
				s.primary_node = node;
			Common.System2.put("branevik.dmz6.active", "true");
		}
		// Logged and linked outside the lock; acceptLink works on the socket and should not hold
		// up other links.
		if (added && s.sessions.size() > 1)
		{
			String msg = "DMZ v6: a second server links this DMZ (" + node + "); " + s.sessions.size() + " servers now, the primary is " + s.primary_node + ".";
			System.out.println(new Date() + "|" + msg);
			Log.log("DMZ", 0, msg);
		}
		target.acceptLink(sock, f);
	}

	// A session has ended: forget it, drop it from the pool and pick a new primary if it was the primary.
	public static void sessionEnded(DMZ6Session s)
	{
		DMZ6Session next_primary = null;
		synchronized (DMZ6Server.lock)
		{
			DMZ6Route.forget(s);
			// a draining session only leaves the draining list
			if (DMZ6Server.instance != null && DMZ6Server.instance.draining.remove(s))
			{
				Log.log("DMZ", 0, "DMZ v6: session " + s.sessionId + " of the internal server's copy before has ended.");
				return;
			}
			// Identity check: an ended session that is no longer the current one for its node must
			// not remove its successor. remove(key, value) repeats that check.
			if (DMZ6Server.instance == null || DMZ6Server.instance.sessions.get(s.peer_node) != s)
				return;
			DMZ6Server.instance.sessions.remove(s.peer_node, s);
			// Runs after the session is removed, so in peerGone's predicate current(gone) is false
			// for this path.
			DMZ6Server.instance.peerGone(s, "the internal server " + s.peer_node + " has been gone too long");
			if (s.peer_node.equals(DMZ6Server.instance.primary_node))
			{
				DMZ6Server.instance.primary_node = null;
				next_primary = DMZ6Server.instance.earliest();
				if (next_primary != null)
					DMZ6Server.instance.primary_node = next_primary.peer_node;
			}
			if (DMZ6Server.instance.sessions.isEmpty())
			{
				Common.System2.remove("branevik.dmz6.active");
				Log.log("DMZ", 0, "DMZ6 no longer active; waiting for the internal server to reconnect.");
				System.out.println(new Date() + "|DMZ v6 session ended, waiting for the internal server to reconnect.");
			}
		}
		// tell the new primary outside the lock
		if (next_primary != null)
			DMZ6Server.tellPrimary(next_primary);
	}

	DMZ6Session earliest()
	{
		DMZ6Session best = null;
		for (DMZ6Session c : this.sessions.values())
		{
			if (best == null || c.created < best.created)
				best = c;
		}
		return best;
	}

	static void tellPrimary(DMZ6Session s)
	{
		String msg = "DMZ v6: the server " + s.peer_node + " is this DMZ's primary now; the DMZ takes its settings.";
		System.out.println(new Date() + "|" + msg);
		Log.log("DMZ", 0, msg);
		try
		{
			java.util.Properties p = new java.util.Properties();
			p.put("type", "PUT:DMZ_PRIMARY");
			p.put("id", Common.makeBoundary(10));
			p.put("data", new java.util.Properties());
			s.sendControl(DMZ6Messages.encode(p, "dmz_command"));
		}
		catch (Exception e)
		{
			Log.log("DMZ", 0, "DMZ6 could not tell " + s.peer_node + " it is the primary: " + e);
		}
	}

	// True when the session belongs to the primary, or when there is no primary to choose between.
	public static boolean isPrimary(DMZ6Session s)
	{
		DMZ6Server i = DMZ6Server.instance;
		if (i == null || s == null)
			return true;
		String p = i.primary_node;
		// With one session or none, every session counts as primary.
		return (p == null || p.equals(s.peer_node) || i.sessions.size() <= 1);
	}

	// The session this DMZ sends its own work over: the primary while it is there.
	static DMZ6Session pick()
	{
		DMZ6Server i = DMZ6Server.instance;
		if (i == null)
			return null;
		DMZ6Session p = (i.primary_node == null ? null : i.sessions.get(i.primary_node));
		if (p != null && p.liveLinks() > 0)
			return p;
		// otherwise the oldest session with a live link
		DMZ6Session best = null;
		for (DMZ6Session c : i.sessions.values())
		{
			if (c.liveLinks() <= 0)
				continue;
			if (best == null || c.created < best.created)
				best = c;
		}
		// Falls back to the primary even without live links, then to the oldest session at all;
		// null only when there are no sessions.
		return (best != null ? best : (p != null ? p : i.earliest()));
	}

	// Every session with a live link, oldest first.
	static java.util.List<DMZ6Session> live()
	{
		java.util.ArrayList<DMZ6Session> v = new java.util.ArrayList<DMZ6Session>();
		DMZ6Server i = DMZ6Server.instance;
		if (i == null)
			return v;
		for (DMZ6Session c : i.sessions.values())
		{
			if (c.liveLinks() > 0)
				v.add(c);
		}
		v.sort((a, b) -> Long.compare(a.created, b.created));
		return v;
	}

	// Whether the home of this message's key is unknown or unreachable while there are several servers to ask.
	public static boolean mayAsk(Properties p)
	{
		// Not asked when the message answers a request from a known session, or when at most one
		// server is live.
		if (DMZ6Route.from.get(p.getProperty("id","")) != null || DMZ6Server.live().size() <= 1)
			return false;
		String key = DMZ6Route.keyOf(p);
		if (key == null || DMZ6Route.userKey(key) || DMZ6Route.homeless.contains(key))
			return false;
		DMZ6Session h = DMZ6Route.homes.get(key);
		// Ask when the recorded home is missing, replaced or has no live link.
		return (h == null || !DMZ6Server.current(h) || h.liveLinks() == 0);
	}

	static boolean current(DMZ6Session s)
	{
		DMZ6Server i = DMZ6Server.instance;
		return (i != null && s != null && i.sessions.get(s.peer_node) == s);
	}

	// Opens a channel on the picked session.
	public static java.net.Socket getSocket(String portSpec) throws IOException
	{
		DMZ6Session s = DMZ6Server.pick();
		if (s == null)
			throw new IOException("DMZ6: no session to the internal server.");
		return s.openChannel(DMZ6Server.specFor(portSpec));
	}

	// a port spec with a host is a reverse connection, otherwise a data connection
	static String specFor(String portSpec)
	{
		// indexOf > 0: "host:2000" becomes "REVERSE:host:2000", "2000" becomes "DATA:2000". A
		// colon at the very start does not count as a host.
		return (portSpec.indexOf(":") > 0 ? "REVERSE:" + portSpec : "DATA:" + portSpec);
	}

	// A channel kept open between requests, so a browser's keep-alive connection is not torn down each time.
	private static final class Kept
	{
		final MemorySocket sock;
		final DMZ6Channel ch;
		final long since = System.currentTimeMillis();

		Kept(MemorySocket sock, DMZ6Channel ch)
		{
			this.sock = sock;
			this.ch = ch;
		}
	}

	// Call-backs into the DMZ main program for v6.
	public static interface CrushFTPDMZBridge
	{
		// A session is gone; shouldResend() tells which pending message ids went to it.
		public void v6PeerGone(String reason, java.util.function.Predicate<String> shouldResend);

		// control messages from an internal server
		public void v6Control(java.util.Properties p, boolean isPrimary, String from) throws Exception;

		public void v6SendLogData(java.net.Socket sock) throws Exception;

		public void v6DoExecuteProcess(java.net.Socket sock) throws Exception;
	}
	
	private static final ConcurrentHashMap<String, ConcurrentLinkedDeque<Kept>> kept = new ConcurrentHashMap<String, ConcurrentLinkedDeque<Kept>>();
	private static final AtomicInteger keptCount = new AtomicInteger();
	private static final AtomicLong lastSweep = new AtomicLong();
	private static final AtomicLong reusedTotal = new AtomicLong();
	static final int KEPT_PER_SESSION = 8;
	static final int KEPT_MAX = 4096;

	// Like getSocket, but reuses a kept channel for the key or routes by the key.
	public static Socket getSocket(String portSpec, String reuseKey) throws IOException
	{
		String spec = DMZ6Server.specFor(portSpec);
		// user keys go to the session routed for that user
		if (reuseKey != null && DMZ6Route.userKey(reuseKey))
		{
			DMZ6Session s = DMZ6Route.route(reuseKey);
			if (s == null)
				throw new IOException("DMZ6: no session to the internal server.");
			return s.openChannel(spec);
		}
		if (reuseKey != null && !reuseKey.equals("") && spec.startsWith("DATA:") && DMZ6.reuseSeconds() > 0)
		{
			// The map key is spec, newline, reuseKey, built the same way in release(). Both must
			// agree or kept channels are never found.
			ConcurrentLinkedDeque<Kept> d = kept.get(spec + "\n" + reuseKey);
			Kept k = null;
			// Newest kept first. Every polled entry leaves keptCount, whether it is handed out or
			// closed as unusable.
			while (d != null && (k = d.pollLast()) != null)
			{
				keptCount.decrementAndGet();
				if (DMZ6Server.usable(k.ch, k.sock, k.since))
				{
					reusedTotal.incrementAndGet();
					return k.sock;
				}
				DMZ6Server.closeQuietly(k.sock);
			}
		}
		// nothing kept: open a new channel on the session routed for the key
		if (reuseKey != null && !reuseKey.equals(""))
		{
			DMZ6Session s = DMZ6Route.route(reuseKey);
			if (s == null)
				throw new IOException("DMZ6: no session to the internal server.");
			return s.openChannel(spec);
		}
		return DMZ6Server.getSocket(portSpec);
	}

	// The owner of reuseKey is done with sock; keep it for reuse when possible.
	public static boolean release(Socket sock, String reuseKey)
	{
		if (reuseKey == null || reuseKey.equals("") || !(sock instanceof MemorySocket))
			return false;
		int seconds = DMZ6.reuseSeconds();
		if (seconds <= 0)
			return false;
		MemorySocket ms = (MemorySocket) sock;
		Object owner = ms.attachment();
		if (!(owner instanceof DMZ6Channel))
			return false;
		DMZ6Channel ch = (DMZ6Channel) owner;
		// The route for the key is learned before the usability check, so it is learned even when
		// the channel is then closed instead of kept.
		if (ch.spec.startsWith("DATA:"))
			DMZ6Route.learn(reuseKey, ch.session);
		if (!ch.spec.startsWith("DATA:") || !DMZ6Server.usable(ch, ms, System.currentTimeMillis()))
			return false;
		DMZ6Server.sweepKept();
		// Global cap of KEPT_MAX channels across all keys, checked after the sweep has had a
		// chance to free room.
		if (keptCount.get() >= DMZ6Server.KEPT_MAX)
			return false;
		String key = ch.spec + "\n" + reuseKey;
		ConcurrentLinkedDeque<Kept> d = kept.get(key);
		if (d == null)
		{
			ConcurrentLinkedDeque<Kept> fresh = new ConcurrentLinkedDeque<Kept>();
			d = kept.putIfAbsent(key, fresh);
			if (d == null)
				d = fresh;
		}
		// At most KEPT_PER_SESSION (8) channels per spec and key; past that the caller keeps
		// ownership of the socket.
		if (d.size() >= DMZ6Server.KEPT_PER_SESSION)
			return false;
		d.addLast(new Kept(ms, ch));
		keptCount.incrementAndGet();
		return true;
	}

	// Whether a kept channel can still be handed out.
	static boolean usable(DMZ6Channel ch, MemorySocket sock, long since)
	{
		if (!DMZ6Server.current(ch.session) || ch.session.liveLinks() == 0)
			return false;
		// 1000L makes the product long, so a large reuseSeconds cannot overflow int. Age counts
		// from when the channel was kept.
		if (System.currentTimeMillis() - since >= DMZ6.reuseSeconds() * 1000L)
			return false;
		if (ch.dead || ch.recvClosed || ch.sendClosed || ch.stopped || ch.stopSent || ch.waitingForResume ||
				ch.link == null)
			return false;
		if (sock.isClosed() || sock.isInputShutdown() || sock.isOutputShutdown() || sock.isPeerOutputShutdown())
			return false;
		try
		{
			// A channel with unread bytes waiting is refused, so the next owner never reads a
			// previous request's leftovers.
			return (sock.getInputStream().available() == 0);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	// Runs at most once a second: drops kept channels that are no longer usable.
	public static void sweepKept()
	{
		long now = System.currentTimeMillis();
		long last = lastSweep.get();
		// compareAndSet lets one thread win a given second's sweep. Others return at once, so
		// release() pays for at most one sweep per second.
		if (now - last < 1000L || !lastSweep.compareAndSet(last, now))
			return;
		DMZ6Route.sweep();
		for (Iterator<Map.Entry<String, ConcurrentLinkedDeque<Kept>>> it = kept.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<String, ConcurrentLinkedDeque<Kept>> e = it.next();
			ConcurrentLinkedDeque<Kept> d = e.getValue();
			for (Iterator<Kept> ki = d.iterator(); ki.hasNext();)
			{
				Kept k = ki.next();
				if (!DMZ6Server.usable(k.ch, k.sock, k.since))
				{
					// remove() before counting it gone: a getSocket can be draining the same deque
					if (d.remove(k))
					{
						keptCount.decrementAndGet();
						DMZ6Server.closeQuietly(k.sock);
					}
				}
			}
			// A release() can fetch this deque just before it leaves the map and add to it
			// afterwards. Draining it here closes and uncounts such entries instead of stranding
			// them.
			if (d.isEmpty() && kept.remove(e.getKey(), d))
			{
				Kept k = null;
				while ((k = d.pollFirst()) != null)
				{
					keptCount.decrementAndGet();
					DMZ6Server.closeQuietly(k.sock);
				}
			}
		}
	}

	// Closes every kept channel: the DMZ's ports changed, so none is handed out again.
	public static void dropKept()
	{
		for (ConcurrentLinkedDeque<Kept> d : kept.values())
		{
			Kept k = null;
			while ((k = d.pollFirst()) != null)
			{
				keptCount.decrementAndGet();
				DMZ6Server.closeQuietly(k.sock);
			}
		}
	}

	static void closeQuietly(Socket sock)
	{
		try
		{
			sock.close();
		}
		catch (Exception e)
		{
		}
	}

	// Sends a control message to the internal server.
	public static void sendControl(byte[] b) throws IOException
	{
		DMZ6Server.sendControl(b, "", false);
	}

	public static void sendControl(byte[] b, String id, boolean waits) throws IOException
	{
		Properties p = new Properties();
		p.put("id", id == null ? "" : id);
		DMZ6Server.sendControl(b, p, waits);
	}

	// Goes back to the session the request came from, otherwise to the session routed for the message's key.
	public static void sendControl(byte[] b, Properties p, boolean waits) throws IOException
	{
		String id = p.getProperty("id", "");
		DMZ6Session s = DMZ6Route.from.get(id);
		// a remembered session that is neither current nor draining is not used
		if (s != null && !DMZ6Server.current(s) && (DMZ6Server.instance == null || !DMZ6Server.instance.draining.contains(s)))
			s = null;
		if (s == null)
			s = DMZ6Route.route(DMZ6Route.keyOf(p));
		if (s == null)
			throw new IOException("DMZ6: no session to the internal server.");
		// Only waiting messages are recorded. control() uses this to tell replies apart, and
		// peerGone uses it to choose which ids to resend.
		if (waits)
			DMZ6Route.sentTo.put(id, s);
		s.sendControl(b);
	}

	// Control messages from the internal server.
	void control(DMZ6Session from, byte[] b)
	{
		try
		{
			Properties p = DMZ6Messages.decode(b);
			if (p == null)
				return;
			String id = p.getProperty("id", "");
			// Replies to this DMZ's own questions are consumed first and never reach the main
			// program.
			if (DMZ6Route.answer(p, from))
				return;
			if (DMZ6Server.answerHas(p, from))
				return;
			// a message that is not a reply to one sent here remembers its session, so the reply goes back there
			if (DMZ6Route.sentTo.remove(id) == null)
				DMZ6Route.from.put(id, from);
			((CrushFTPDMZBridge) DMZ6Server.dmzMain).v6Control(p, DMZ6Server.isPrimary(from), from.peer_node);
		}
		catch (Throwable t)
		{
			Log.log("DMZ", 0, "DMZ6 could not handle a command message from the internal server: " + t);
			Log.log("DMZ", 1, t);
		}
	}

	void channel(String spec, final java.net.Socket local, final DMZ6Channel channel)
	{
		if (spec.equals("LOG"))
		{
			DMZ6Server.run("DMZ6 log streamer", new Runnable(){
				public void run()
				{
					try
					{
						((CrushFTPDMZBridge) DMZ6Server.dmzMain).v6SendLogData(local);
					}
					catch (Throwable t)
					{
						Log.log("DMZ", 1, "DMZ6 log streaming ended: " + t);
					}
					// Disposed whether streaming ended normally or by an error.
					channel.dispose("log streaming ended");
				}
			});
		}
		else if (spec.equals("EXEC"))
		{
			DMZ6Server.run("DMZ6 process executor", new Runnable(){
				public void run()
				{
					try
					{
						((CrushFTPDMZBridge) DMZ6Server.dmzMain).v6DoExecuteProcess(local);
					}
					catch (Throwable t)
					{
						Log.log("DMZ", 1, "DMZ6 process execution ended: " + t);
					}
					channel.dispose("process finished");
				}
			});
		}
		else if (spec.startsWith("PROXY:"))
		{
			proxy(spec.substring("PROXY:".length()).trim(), local, channel);
		}
		else if (spec.startsWith("HOPIN:"))
		{
			// A request that another DMZ passed on to this one.
			hopIn(spec.substring("HOPIN:".length()), local, channel);
		}
		else
		{
			Log.log("DMZ", 0, "DMZ6 the internal server asked for '" + spec + "' which the DMZ does not serve.");
			channel.dispose("unsupported spec");
		}
	}

	public static DMZ6Route.Hop webHome(String cookie)
	{
		return DMZ6Server.isActive() ? DMZ6Route.webHome(cookie) : null;
	}

	public static void webForget(String cookie)
	{
		DMZ6Route.webForget(cookie);
	}

	// Passes a web request on to another DMZ through a server session.
	public static Socket openHop(DMZ6Route.Hop h, Properties server_item, String clientIp, int clientPort) throws IOException
	{
		// Fields are joined with "|" and split on "|" by hopIn on the other DMZ. clean() turns any
		// bar, CR or LF in a value into "_" so fields cannot shift.
		String spec = "HOP:" + h.dmz_node + "|" + server_item.getProperty("port", "") + "|" + DMZ6Server.clean(server_item.getProperty("server_item_name", "")) + "|" + DMZ6Server.clean(clientIp) + "|" + clientPort + "|" + server_item.getProperty("serverType", "").equalsIgnoreCase("HTTPS");
		DMZ6Route.hops.incrementAndGet();
		try
		{
			Socket sock = h.via.openChannel(spec);
			h.failed = false;
			h.last = (sock instanceof MemorySocket && ((MemorySocket) sock).attachment() instanceof DMZ6Channel ? (DMZ6Channel) ((MemorySocket) sock).attachment() : null);
			return sock;
		}
		catch (IOException e)
		{
			h.failed = true;
			throw e;
		}
	}

	public static boolean hopAnswered(DMZ6Route.Hop h)
	{
		DMZ6Channel ch = h.last;
		return (!h.failed && (ch == null || ch.received > 0));
	}

	static String clean(String s)
	{
		return (s == null ? "" : s.replace('|', '_').replace('\r', '_').replace('\n', '_'));
	}

	static final AtomicLong hopsIn = new AtomicLong();

	// The receiving end: pass the channel to a local web port's own listener.
	@SuppressWarnings("unchecked")
	void hopIn(String rest, final Socket local, final DMZ6Channel channel)
	{
		try
		{
			// Padding with six bars and limit -1 guarantee bits[0..2] exist even for a short spec.
			// "443" gives port "443", name "" and no client IP.
			String[] bits = (rest + "||||||").split("\\|", -1);
			final String port = bits[0], name = bits[1];
			final String clientIp = (bits[2].equals("") ? null : bits[2]);
			GenericServer found = null;
			Vector servers = (ServerStatus.thisObj == null ? new Vector() : ServerStatus.thisObj.main_servers);
			// Exact port first, then the server's own name, then any web port.
			for (int pass = 0; pass < 3 && found == null; pass++)
			{
				for (int x = 0; x < servers.size() && found == null; x++)
				{
					GenericServer gs = (GenericServer) servers.elementAt(x);
					String type = (gs.server_item == null ? "" : gs.server_item.getProperty("serverType", "").toUpperCase());
					if (!(type.equals("HTTP") || type.equals("HTTPS")))
						continue;
					if (pass == 0 && gs.server_item.getProperty("port", "").equals(port))
						found = gs;
					else if (pass == 1 && !name.equals("") && gs.server_item.getProperty("server_item_name", "").equals(name))
						found = gs;
					else if (pass == 2)
						found = gs;
				}
			}
			if (found == null)
			{
				Log.log("DMZ", 0, "DMZ6: a request passed on from another DMZ for port " + port + " (" + name + "), and this DMZ has no web port.");
				channel.dispose("no web port");
				return;
			}
			final GenericServer gs = found;
			hopsIn.incrementAndGet();
			synchronized (gs)
			{
				gs.connected_users++;
				// Keeps the counter from staying negative once this connection is added.
				if (gs.connected_users < 0)
					gs.connected_users = 1;
			}
			// No read timeout on the hopped channel. On normal return the channel is not disposed
			// here, only on failure.
			local.setSoTimeout(0);
			DMZ6Server.run("DMZ6 request from another DMZ", new Runnable(){
				public void run()
				{
					try
					{
						new QuickConnect(gs, gs.listen_port, local, gs.the_ip, gs.listen_ip + "_" + gs.listen_port, gs.server_item, null, null, clientIp).run();
					}
					catch (Throwable t)
					{
						Log.log("DMZ", 1, t);
						channel.dispose("request from another DMZ failed");
					}
				}
			});
		}
		catch (Throwable t)
		{
			Log.log("DMZ", 0, "DMZ6: a request passed on from another DMZ could not start: " + t);
			channel.dispose("hop in failed");
		}
	}

	// Answers DMZ:HAS: whether this DMZ holds a logged-in web session for the key.
	static boolean answerHas(Properties p, DMZ6Session from)
	{
		if (!p.getProperty("type", "").equalsIgnoreCase("DMZ:HAS"))
			return false;
		// Accepts the key and nonce either nested under data or at the top level.
		Properties d = (p.get("data") instanceof Properties ? (Properties) p.get("data") : p);
		String cookie = SharedSession.keyByLookupName(d.getProperty("key", ""));
		boolean has = false;
		try
		{
			SessionCrush s = (cookie == null ? null : (SessionCrush) SharedSession.find("branevik.sessions").get(cookie));
			// Counts only a logged-in session whose user_log_full flag is not set.
			has = (s != null && s.uiBG("user_logged_in") && !s.uiBG("user_log_full"));
		}
		catch (Exception e)
		{
			Log.log("DMZ", 1, e);
		}
		try
		{
			Properties answer = new Properties();
			answer.put("type", "RESPONSE");
			answer.put("id", p.getProperty("id", ""));
			Properties data = new Properties();
			data.put("locate_has", "" + has);
			if (has)
				data.put("locate_proof", DMZ6Route.proof(cookie, "web", d.getProperty("nonce", "")));
			answer.put("data", data);
			from.sendControl(DMZ6Messages.encode(answer, "dmz_command"));
		}
		catch (Exception e)
		{
			Log.log("DMZ", 1, "DMZ6 could not answer DMZ:HAS: " + e);
		}
		return true;
	}

	void proxy(String target, final java.net.Socket local, final DMZ6Channel channel)
	{
		DMZ6Server.run("DMZ6 outbound proxy -> " + target, new Runnable(){
			public void run()
			{
				java.net.Socket out = null;
				String host = "";
				int port = 0;
				try
				{
					host = target.split(":")[0];
					port = Integer.parseInt(target.split(":")[1]);
					Log.log("DMZ", 0, "DMZ6 CONNECTING: outbound connection for the internal server to " + host + ":" + port);
					// With "~" the host part is bindIp~remoteHost. Local port 0 lets the system
					// pick a port.
					if( host.indexOf("~")>=0)
					{
						// ~ char is for the bind ip address spec
						out = new java.net.Socket(host.split("~")[1], port, java.net.InetAddress.getByName(host.split("~")[0]), 0);
					}
					else
					{
						out = new java.net.Socket(host, port);
					}
					out.setTcpNoDelay(System.getProperty("crushmft.dmz_tcp_no_delay", "true").equals("true"));
					out.setSoTimeout(10 * 60 * 1000);
					branevik.handlers.Log.log("DMZ", 0, "DMZ6 SUCCESS: outbound connection for the internal server to " + host + ":" + port);
					// One copier per direction: client to remote here, remote to client on the
					// next line.
					com.branevik.client.Common.streamCopier(out, local, local.getInputStream(), out.getOutputStream(), true, true, true);
					com.branevik.client.Common.streamCopier(out, local, out.getInputStream(), local.getOutputStream(), true, true, true);
				}
				catch (Exception e)
				{
					branevik.handlers.Log.log("DMZ", 0, "DMZ6 outbound proxy to " + host + ":" + port + " failed: " + e);
					try
					{
						if (out != null)
							out.close();
					}
					catch (Exception e1)
					{
					}
					channel.dispose("proxy connect failed");
				}
			}
		});
	}

	static void run(String name, Runnable r)
	{
		try
		{
			Worker.startWorker(r, name);
		}
		catch (IOException e)
		{
			Log.log("DMZ", 0, "DMZ6 could not start '" + name + "': " + e);
		}
	}

	// Status of the v6 sessions.
	public static java.util.Properties info()
	{
		java.util.Properties p = new java.util.Properties();
		DMZ6Server s = DMZ6Server.instance;
		// Empty when no session can be picked.
		DMZ6Session main = DMZ6Server.pick();
		if (s == null || main == null)
			return p;
		p.put("session", main.sessionId);
		p.put("links_up", "" + main.liveLinks());
		p.put("channels", "" + main.channelCount());
		p.put("channels_kept", "" + keptCount.get());
		p.put("channels_reused", "" + reusedTotal.get());
		p.put("servers", "" + s.sessions.size());
		p.put("sessions_located", "" + DMZ6Route.located.get());
		p.put("sessions_lost", "" + DMZ6Route.lost.get());
		p.put("hops_out", "" + DMZ6Route.hops.get());
		p.put("hops_in", "" + hopsIn.get());
		int n = 0;
		for (DMZ6Session c : DMZ6Server.live())
		{
			p.put("servers_" + n + "_node", c.peer_node);
			p.put("servers_" + n + "_session", c.sessionId);
			p.put("servers_" + n + "_links_up", "" + c.liveLinks());
			p.put("servers_" + n + "_channels", "" + c.channelCount());
			p.put("servers_" + n + "_primary", "" + c.peer_node.equals(s.primary_node));
			n++;
		}
		return p;
	}

	public static void dump()
	{
		DMZ6Server s = DMZ6Server.instance;
		if (s == null)
			return;
		for (DMZ6Session c : s.sessions.values())
			c.dump();
	}

	static void peerGoneFor(DMZ6Session s, String why)
	{
		DMZ6Server i = DMZ6Server.instance;
		DMZ6Route.forget(s);
		if (i != null)
			i.peerGone(s, why);
	}

	void peerGone(final DMZ6Session gone, String why)
	{
		try
		{
			if (DMZ6Server.dmzMain instanceof CrushFTPDMZBridge)
			{
				((CrushFTPDMZBridge) DMZ6Server.dmzMain).v6PeerGone(why, new java.util.function.Predicate<String>(){
					public boolean test(String id)
					{
						DMZ6Session to = DMZ6Route.sentTo.get(id);
						// An id with a recorded target is resent only if that target is the gone
						// session. Otherwise it is resent only when no session is left, or when
						// gone is still current and the only one.
						return (to == null ? DMZ6Server.this.sessions.isEmpty() || (DMZ6Server.current(gone) && DMZ6Server.this.sessions.size() == 1) : to == gone);
					}
				});
			}
		}
		catch (Throwable t)
		{
			Log.log("DMZ", 1, t);
		}
	}
}
