package branevik.gateway;

import com.branevik.client.Common;
import com.branevik.job.link.CallException;
import com.branevik.job.link.Values;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.cluster.Cluster;
import branevik.cluster.ClusterLinks;
import branevik.cluster.ClusterStore;
import branevik.cluster.Member;
import branevik.cluster.NodeIdentity;
import branevik.server.ServerStatus;
import branevik.server.daemon.DMZBus;
import branevik.server.daemon.DMZInstance;
import branevik.server.daemon.GenericServer;

import java.security.MessageDigest;

/**
 * Cooperation between App Gateway nodes over cluster links, and reach tests run through the DMZ proxies connected to
 * this node.
 */
public class GatewayCluster {
	// The short id of one node: the first 4 bytes of the SHA-256 of its node id, as 8 hex characters
	public static String shortId(String nodeId) {
		try {
			// Any failure, including a null node id, ends at the empty return below, so callers
			// get "" rather than an exception.
			byte[] h = MessageDigest.getInstance("SHA-256").digest(nodeId.getBytes("UTF8"));
			StringBuffer sb = new StringBuffer();
			for(int x = 0; x < 4; x++)
				sb.append(String.format("%02x", h[x] & 0xff));
			return sb.toString();
		} catch(Exception e) {
		}
		// Every node id that fails to hash shares this empty short id.
		return "";
	}

	// The host of another node's first announced address. Null when the node is not in the roster, is this node, or
	// has announced no address.
	public static String peerHost(String shortId) {
		try {
			if(!Cluster.active())
				return null;
			NodeIdentity me = NodeIdentity.existing();
			java.util.Vector servers = ClusterStore.own().servers();
			for(int x = 0; x < servers.size(); x++) {
				Member m = (Member) servers.elementAt(x);
				// This node is skipped, so a short id matching this node yields null.
				if(me != null && m.node_id.equals(me.id))
					continue;
				// The first roster entry whose short id matches wins.
				if(!shortId(m.node_id).equals(shortId))
					continue;
				// Only the first comma-separated address is used. A null address list throws and
				// ends in the null return.
				String first = m.addresses.split(",")[0].trim();
				if(first.equals(""))
					return null;
				// Strip a port if there is one, keeping a [v6] literal whole
				if(first.startsWith("["))
					return first.substring(0, first.indexOf(']') + 1);
				return first.lastIndexOf(':') > 0 ? first.substring(0, first.lastIndexOf(':')) : first;
			}
		} catch(Throwable t) {
		}
		return null;
	}

	/**
	 * Only String values cross the link. Any other value in the record is dropped here.
	 */
	static java.util.Map stringMap(java.util.Properties p) {
		java.util.LinkedHashMap m = new java.util.LinkedHashMap();
		for(Object k : p.keySet())
			if(p.get(k) instanceof String)
				m.put(k.toString(), p.get(k));
		return m;
	}

	/**
	 * This is the receiving side of stringMap. A null map gives an empty set, and null values are
	 * left out.
	 */
	static java.util.Properties props(java.util.Map m) {
		java.util.Properties p = new java.util.Properties();
		if(m != null)
			for(Object k : m.keySet())
				if(m.get(k) != null)
					p.put(k.toString(), m.get(k).toString());
		return p;
	}

	/** This node's own reach test for every upstream. */
	public static JSONArray probeAll(GatewayApp app) {
		JSONArray out = new JSONArray();
		for(int x = 0; x < app.upstreams.size(); x++)
			out.add(GatewayUpstream.probe(app, app.upstreams.elementAt(x).toString(), app.healthPath));
		return out;
	}

	/**
	 * Every server node's reach test for one app, asked over the cluster links. This node's own result is not
	 * included. Empty when the cluster is off.
	 */
	public static JSONArray probePeers(java.util.Properties record) {
		JSONArray out = new JSONArray();
		ClusterLinks links = Cluster.links;
		if(links == null || !Cluster.active())
			return out;
		java.util.List ready = links.ready();
		java.util.Vector threads = new java.util.Vector();
		for(int x = 0; x < ready.size(); x++) {
			ClusterLinks.Link l = (ClusterLinks.Link) ready.get(x);
			Member m = ClusterStore.own().byId(l.node);
			// Only server members are asked. Links to other kinds of member are ignored.
			if(m == null || !m.server())
				continue;
			String name = m.name;
			// Each peer gets its own thread, so one slow peer costs at most its own timeout, not
			// the sum.
			Thread t = new Thread(new Runnable() {
				public void run() {
					JSONObject row = new JSONObject();
					row.put("node", name);
					try {
						// Each call waits up to 20000 ms.
						Object r = l.call("gateway.test", Values.of("app", GatewayCluster.stringMap(record)), false, 20000L);
						// The expected reply is a map whose "results" is a list of maps. Entries
						// of any other shape are dropped.
						Object results = r instanceof java.util.Map ? ((java.util.Map) r).get("results") : null;
						JSONArray a = new JSONArray();
						if(results instanceof java.util.List)
							for(int y = 0; y < ((java.util.List) results).size(); y++) {
								Object o = ((java.util.List) results).get(y);
								if(o instanceof java.util.Map) {
									JSONObject j = new JSONObject();
									j.putAll((java.util.Map) o);
									a.add(j);
								}
							}
						row.put("results", a);
					} catch(Exception e) {
						// Some exceptions have no message, so toString keeps the row from carrying
						// a null error.
						row.put("error", e.getMessage() == null ? e.toString() : e.getMessage());
					}
					// Worker threads add rows at the same time, so every access to out holds its
					// lock.
					synchronized(out) {
						out.add(row);
					}
				}
			}, "App Gateway test on " + name);
			// As daemons, threads still waiting on a peer after the deadline do not keep the JVM
			// alive.
			t.setDaemon(true);
			threads.addElement(t);
			t.start();
		}
		// The shared deadline is 2000 ms past the per-call timeout. The whole wait is bounded near
		// 22 s whatever the peer count.
		long until = System.currentTimeMillis() + 22000L;
		for(int x = 0; x < threads.size(); x++)
			try {
				((Thread) threads.elementAt(x)).join(Math.max(1, until - System.currentTimeMillis()));
			} catch(InterruptedException e) {
			}
		synchronized(out) {
			// Threads still running may add rows later. The copy, taken under the lock, fixes what
			// this call returns.
			JSONArray frozen = (JSONArray) out.clone();
			return frozen;
		}
	}

	/** Answer a request another node sent over the cluster link. Only "gateway.test" exists. */
	public static Object serve(ClusterLinks.Link link, String method, java.util.Map args) throws Exception {
		if(method.equals("gateway.test")) {
			// The app is rebuilt from the string map sent by probePeers.
			GatewayApp app = new GatewayApp(props(Values.map(args, "app")));
			java.util.ArrayList results = new java.util.ArrayList();
			JSONArray a = probeAll(app);
			for(int x = 0; x < a.size(); x++)
				results.add(new java.util.LinkedHashMap((java.util.Map) a.get(x)));
			return Values.of("results", results);
		}
		throw new CallException("unknown_method", method);
	}

	/**
	 * Ask every DMZ proxy connected to this node, over the DMZ bus, whether it can reach each of the app's upstreams.
	 * Empty when no DMZ is connected.
	 */
	public static JSONArray dmzReach(GatewayApp app) {
		JSONArray out = new JSONArray();
		// A DMZ proxy does not ask onward, and nothing is asked before the server object exists.
		if(Common.dmz_mode || ServerStatus.thisObj == null)
			return out;
		java.util.Vector servers = ServerStatus.thisObj.main_servers;
		for(int x = 0; servers != null && x < servers.size(); x++) {
			if(!(servers.elementAt(x) instanceof DMZInstance))
				continue;
			DMZInstance d = (DMZInstance) servers.elementAt(x);
			GenericServer g = (GenericServer) servers.elementAt(x);
			String instance = d.instanceName();
			// DMZ instances without a live socket or a bus entry are skipped, not reported.
			if(!g.socket_created || DMZBus.get(instance) == null)
				continue;
			for(int y = 0; y < app.upstreams.size(); y++) {
				JSONObject row = new JSONObject();
				row.put("dmz", instance);
				try {
					com.branevik.client.VRL vrl = new com.branevik.client.VRL(app.upstreams.elementAt(y).toString());
					// With no explicit port, https uses 443 and anything else uses 80.
					int port = vrl.getPort() > 0 ? vrl.getPort() : vrl.getProtocol().equalsIgnoreCase("https") ? 443 : 80;
					row.put("url", vrl.safe());
					java.util.Properties data = new java.util.Properties();
					data.put("host", vrl.getHost());
					data.put("port", "" + port);
					// The fresh boundary pairs this request with its response.
					String id = branevik.handlers.Common.makeBoundary();
					DMZBus.sendCommand(instance, data, "GET:GATEWAY_REACH", id);
					java.util.Properties p = DMZBus.getResponse(id, 8);
					// The answer may arrive wrapped under "data" or as the bare properties, and
					// both are accepted.
					java.util.Properties reply = p == null ? null : (p.get("data") instanceof java.util.Properties ? (java.util.Properties) p.get("data") : p);
					// A reply without "reached" counts as no answer.
					if(reply == null || reply.getProperty("reached", "").equals(""))
						row.put("error", "the DMZ did not answer (it may run an older version)");
					else {
						// Any value other than "true" is reported as not reached.
						row.put("reached", reply.getProperty("reached").equals("true"));
						row.put("detail", reply.getProperty("detail", ""));
					}
				} catch(Exception e) {
					row.put("error", e.getMessage() == null ? e.toString() : e.getMessage());
				}
				// One row is added per DMZ and upstream, whether or not the probe succeeded.
				out.add(row);
			}
		}
		return out;
	}

	/** Run on a DMZ proxy that received a GET:GATEWAY_REACH - opens a TCP connection to the requested host and port. */
	public static java.util.Properties reachFromDmz(java.util.Properties data) {
		java.util.Properties reply = new java.util.Properties();
		String host = data == null ? "" : data.getProperty("host", "");
		int port = 0;
		try {
			// A missing or non-numeric port, or null data, leaves port at 0, which is refused
			// below.
			port = Integer.parseInt(data.getProperty("port", "0"));
		} catch(Exception e) {
		}
		// Only a process in DMZ mode probes, and only ports 1 to 65535.
		if(!Common.dmz_mode || host.equals("") || port <= 0 || port > 65535) {
			reply.put("reached", "false");
			reply.put("detail", "not asked of a DMZ");
			return reply;
		}
		java.net.Socket s = new java.net.Socket();
		long start = System.currentTimeMillis();
		try {
			// The connect waits at most 3000 ms.
			s.connect(new java.net.InetSocketAddress(host, port), 3000);
			reply.put("reached", "true");
			reply.put("detail", "connected in " + (System.currentTimeMillis() - start) + " ms");
		} catch(Exception e) {
			reply.put("reached", "false");
			reply.put("detail", GatewayUpstream.reason(e));
		} finally {
			try {
				s.close();
			} catch(Exception e2) {
			}
		}
		return reply;
	}
}
