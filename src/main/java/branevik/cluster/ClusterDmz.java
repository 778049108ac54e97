package branevik.cluster;

import com.branevik.client.Common;
import com.branevik.client.EnrolCode;
import com.branevik.client.Worker;
import com.branevik.job.link.CallException;
import com.branevik.job.link.Values;
import com.branevik.utils.fips.FipsPeer;

import branevik.fips.FipsLinks;
import branevik.gateway.GatewayCluster;
import branevik.server.ServerStatus;
import branevik.server.daemon.DMZ6;
import branevik.server.daemon.DMZBus;
import branevik.server.daemon.DMZInstance;
import branevik.server.daemon.GenericServer;
import branevik.update.DmzSync;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

/** The DMZ's part of the cluster: pairing by code on the DMZ, the list of servers that may control
	it, and on a server the pairing of DMZ ports and the polling of their status. */
public class ClusterDmz {

	public static final byte PAIR_TYPE = 80;
	public static final String CODE_FILE = "pairing_code.txt";
	public static final String NEW_CODE_TRIGGER = "new_code";
	static final int CODE_MINUTES = 60;

	static volatile boolean dmz_started = false;
	static volatile int listen_port = 0;

	/** Starts the DMZ side once: reports the pairing or prints a new code, and watches for the
		file that asks for a new code. */
	public static synchronized void startDmz(int port){
		// The flag is set before the identity check, so a start that fails for lack of a key is
		// not tried again in this process.
		if(dmz_started){
			return;
		}
		dmz_started = true;
		listen_port = port;
		NodeIdentity me = NodeIdentity.get();
		if(me == null){
			say("This DMZ cannot keep a key in " + NodeIdentity.folder() + " (" + NodeIdentity.problem() + "). It cannot be paired, and a DMZ that is not paired accepts no server. Make the folder writable for this account and start the DMZ again.");
			// Without an identity no code is made and the trigger thread is not started.
			return;
		}
		Enrolment.failure_listener = new Enrolment.FailureListener(){
			public void voided(String address, int codes){
				// A voided code is removed from disk as well, so the file never shows a code that
				// no longer works.
				new File(NodeIdentity.folder() + CODE_FILE).delete();
				say("Five wrong pairing codes arrived within ten minutes, the last from " + address + ". This DMZ's code is void. For a new one, create the file " + NodeIdentity.folder() + NEW_CODE_TRIGGER + " or restart the DMZ.");
			}
		};
		if(paired()){
			sayPaired();
		}else{
			newCode();
		}
		Thread t = new Thread(new Runnable(){
			public void run(){
				while(true){
					try{
						Thread.sleep(2000);
						File trigger = new File(NodeIdentity.folder() + NEW_CODE_TRIGGER);
						if(trigger.exists()){
							// The file is deleted before acting, so one file asks for one code.
							trigger.delete();
							if(paired()){
								say("This DMZ is paired already; no code is made. To pair it again, stop it and run -dmz_unpair in its folder first.");
							}else{
								newCode();
							}
						}
					}catch(InterruptedException ie){
						// Interruption is the only way this loop ends; every other error is
						// swallowed and polling goes on every 2 seconds.
						return;
					}catch(Throwable t2){
					}
				}
			}
		}, "DMZ pairing code trigger");
		t.setDaemon(true);
		t.start();
	}

	static void say(String what){
		System.out.println(new java.util.Date() + "|" + what);
		Common.log("SERVER", 0, "Cluster: " + what);
	}

	/** A DMZ is paired when its store exists and lists at least one server. */
	public static boolean paired(){
		// Outside DMZ mode nothing is ever paired.
		if(!Common.dmz_mode){
			return false;
		}
		ClusterStore store = ClusterStore.own();
		return store.exists() && store.servers().size() > 0;
	}

	/** Makes the pairing code for this DMZ, shows it, and writes it to a file. */
	static synchronized void newCode(){
		try{
			Enrolment e = Enrolment.own();
			if(e == null){
				return;
			}
			// Cancelling first leaves at most one open DMZ code.
			e.cancelKind("dmz"); // a new code retracts the old one
			Properties p = e.open("dmz", "printed by the DMZ", "dmz", CODE_MINUTES);
			String code = p.getProperty("code");
			// "ends" holds epoch milliseconds as text; only the hour and minute are shown.
			String ends = new SimpleDateFormat("HH:mm").format(new Date(Long.parseLong(p.getProperty("ends"))));
			File f = new File(NodeIdentity.folder() + CODE_FILE);
			Files.write(f.toPath(), ("Code:        " + code + "\nFingerprint: " + p.getProperty("fingerprint") + "\nWorks once, until " + ends + ".\n").getBytes("UTF8"));
			NodeIdentity.ownerOnly(f, false); // only this account may read the code file
			String lines = "This DMZ is not paired. It accepts no server on port " + listen_port + " until it is: a pairing with the code below is all it takes.\n"
							+ "To pair it, open the admin page of your CrushMFT server: Server Admin, Cluster, Pair a DMZ, and enter\n"
							+ "    Code:         " + code + "\n"
							+ "    Fingerprint:  " + p.getProperty("fingerprint") + "\n"
							+ "The code works once and until " + ends + ". It is also in " + f.getPath() + ".";
			System.out.println(new java.util.Date() + "|" + lines);
			Common.log("SERVER", 0, "Cluster: this DMZ is not paired; a pairing code was made (in " + f.getPath() + "), fingerprint " + p.getProperty("fingerprint") + ".");
		}catch(Exception e){
			say("No pairing code could be made: " + e.getMessage());
		}
	}

	static void sayPaired(){
		ClusterStore store = ClusterStore.own();
		NodeIdentity me = NodeIdentity.existing();
		StringBuilder sb = new StringBuilder();
		Vector servers = store.servers();
		for(int x = 0; x < servers.size(); x++){
			Member m = (Member)servers.elementAt(x);
			sb.append(x > 0 ? "   " : "").append(m.name).append(" (").append(m.fingerprint()).append(")");
		}
		say("This DMZ is paired with the cluster \"" + store.get("name", "") + "\". Fingerprint: " + (me == null ? "" : me.fingerprint())
				+ "\nIt accepts these servers:  " + sb);
		// The code file is deleted whenever the pairing is reported.
		new File(NodeIdentity.folder() + CODE_FILE).delete(); // a paired DMZ has no open code
	}

	// ---- accepting connections ---------------------------------------

	/** Accepts or refuses a connection by its socket type. Null accepts it; otherwise the socket is
		closed and the reason is returned. */
	public static String allow(Socket sock, int type){
		// An unpaired DMZ lets only a pairing over TLS through; every other connection is closed
		// with a reason.
		if(!paired()){
			// an unpaired DMZ takes its pairing and nothing else
			if(type == PAIR_TYPE && sock instanceof SSLSocket){
				return null;
			}
			ClusterTrust.close(sock);
			if(!(sock instanceof SSLSocket)){
				return "this DMZ is not paired and its port runs without TLS (branevik.dmz.ssl=false), so it can be neither paired nor used. Start it with TLS";
			}
			// Only printable ASCII, 32 to 126, is shown as a character; any other type shows as
			// '?'.
			return "this DMZ is not paired, and until it is it takes a pairing and nothing else (not the socket type '" + (type >= 32 && type <= 126 ? String.valueOf((char)type) : "?") + "'). On a server, open Server Admin, Cluster, Pair a DMZ, and enter the code this DMZ printed when it started (it is in " + NodeIdentity.folder() + CODE_FILE + "; the file " + NodeIdentity.folder() + NEW_CODE_TRIGGER + " makes a new one)";
		}
		if(!(sock instanceof SSLSocket)){
			ClusterTrust.close(sock);
			return "this DMZ is paired and the connection is not TLS";
		}
		// A paired DMZ lets only socket type 54 through.
		if(type != 54){
			ClusterTrust.close(sock);
			return "this DMZ is paired; it takes only the v6 link of a server it is paired with, not the socket type '" + (char)type + "'";
		}
		try{
			ClusterTrust.require((SSLSocket)sock, ClusterTrust.DMZ_PAIR, null);
			return null;
		}catch(IOException ioe){
			// The message from require becomes the refusal text.
			return ioe.getMessage() + ". If this DMZ has lost every server it was paired with, stop it and run java -jar CrushMFT.jar -dmz_unpair in its folder.";
		}
	}

	/** Serves a pairing from a server; a DMZ that is paired already refuses it. */
	public static void pair(SSLSocket sock) throws IOException{
		if(paired()){
			say("A pairing attempt from " + sock.getInetAddress().getHostAddress() + " was refused: this DMZ is paired already.");
			ClusterTrust.close(sock);
			return;
		}
		Enrolment e = Enrolment.own();
		if(e == null){
			ClusterTrust.close(sock);
			return;
		}
		// The read timeout is cleared, so the pairing exchange may wait as long as it needs.
		sock.setSoTimeout(0);
		e.serve(sock, dmzIssuer());
	}

	static Enrolment.Issuer dmzIssuer(){
		return new Enrolment.Issuer(){
			public Map node(){
				NodeIdentity me = NodeIdentity.existing();
				return Values.of("id", me == null ? "" : me.id, "name", Cluster.name(), "role", "dmz", "version", ClusterStatus.version(), "fips", FipsPeer.field());
			}
			public Map cluster(){
				return new LinkedHashMap(); // a DMZ has no cluster to offer; it is what is paired
			}
			public byte[] takeoverKey(){
				return null;
			}
			public Map accepted(String kind, java.util.Properties code, Map node, Map offer, X509Certificate cert) throws Exception{
				if(!kind.equals("dmz")){
					throw new CallException("refused", "This DMZ takes a pairing only.");
				}
				if(paired()){
					throw new CallException("refused", "This DMZ is paired already.");
				}
				// the FIPS modes of the server and this DMZ must fit together
				String refused = FipsPeer.refusal(FipsPeer.on(node.get("fips")), "the server " + Values.s(node, "name") + " that pairs", "DMZ");
				if(refused != null){
					say("A pairing was refused: " + refused);
					throw new CallException("fips_restricted", refused);
				}
				Object o = Values.legacy(offer.get("controllers"));
				if(!(o instanceof java.util.Properties)){
					throw new CallException("bad_request", "The pairing carries no list of servers.");
				}
				java.util.Properties controllers = (java.util.Properties)o;
				Member pairing = ClusterStore.byId(controllers, NodeIdentity.nodeIdOf(cert));
				// The server that pairs must appear in the list it sends, be active, be a server,
				// and have the same pin as its certificate.
				if(pairing == null || !pairing.active() || !pairing.server() || !pairing.pin.equals(NodeIdentity.pinOf(cert))){
					throw new CallException("bad_request", "The server that pairs is not in the list of servers it sent.");
				}
				return becomePaired(controllers, "paired by " + pairing.name + " (" + pairing.fingerprint() + ") with this DMZ's code");
			}
		};
	}

	/** Saves the servers of the pairing and returns this DMZ's own member record. */
	static synchronized Map becomePaired(java.util.Properties controllers, String how) throws Exception{
		// Only the servers of the pairing are stored.
		java.util.Properties servers_only = serversOnly(controllers);
		ClusterStore.own().save(servers_only);
		Enrolment e = Enrolment.own();
		if(e != null){
			e.cancelKind("dmz"); // paired: the code printed at startup is no longer any use
		}
		new File(NodeIdentity.folder() + CODE_FILE).delete();
		say("This DMZ is now " + how + ".");
		sayPaired();
		NodeIdentity me = NodeIdentity.existing();
		Member m = new Member();
		m.node_id = me.id;
		m.role = "dmz";
		m.name = Cluster.name();
		m.pin = me.pin;
		m.cert = me.certBase64();
		m.joined = System.currentTimeMillis();
		return Values.of("member", m.toProperties());
	}

	/** The commands a DMZ answers for the cluster: DMZ-Sync, status, gateway reach and the list of
		servers. Null means not the DMZ's command. */
	public static java.util.Properties command(java.util.Properties p){
		String type = p.getProperty("type", "");
		// DMZ-Sync commands are tried first; any non-null answer from it is returned as is.
		java.util.Properties sync = branevik.update.DmzSync.command(type, p.get("data") instanceof java.util.Properties ? (java.util.Properties)p.get("data") : null);
		if(sync != null){
			return sync;
		}
		if(type.equalsIgnoreCase("GET:NODE_STATUS")){
			java.util.Properties reply = new java.util.Properties();
			try{
				if(ServerStatus.thisObj != null){
					reply.put("record", Values.legacy(ClusterStatus.local()));
				}
			}catch(Throwable t){
				reply.put("error", String.valueOf(t));
			}
			return reply;
		}
		if(type.equalsIgnoreCase("GET:GATEWAY_REACH")){
			return GatewayCluster.reachFromDmz(p.get("data") instanceof java.util.Properties ? (java.util.Properties)p.get("data") : null);
		}
		if(type.equalsIgnoreCase("PUT:CLUSTER_TRUST")){
			java.util.Properties reply = new java.util.Properties();
			try{
				Object o = p.get("data");
				// Data that is not a Properties gets an empty reply with no hash and no error.
				if(!(o instanceof java.util.Properties)){
					return reply;
				}
				if(!paired()){
					Common.log("SERVER", 1, "Cluster: a list of servers arrived while this DMZ is not paired; it is ignored.");
					return reply;
				}
				ClusterStore store = ClusterStore.own();
				// Only server members of the pushed list can reach this DMZ's store.
				java.util.Properties theirs = serversOnly((java.util.Properties)o);
				java.util.Properties merged;
				try{
					merged = ClusterStore.merge(store.record(), theirs, null);
				}catch(ClusterStore.DifferentCluster dc){
					// a list from another cluster is taken only when it still holds a server this
					// DMZ accepts, with the same key
					String kept = follows(store.record(), theirs);
					// Rethrowing sends the DifferentCluster to the outer catch, which answers with
					// an error and keeps the stored list.
					if(kept == null){
						throw dc;
					}
					// Their list replaces this DMZ's record whole rather than being merged.
					merged = theirs;
					Common.log("SERVER", 0, "Cluster: " + kept + ", which this DMZ accepts, is now in the cluster " + theirs.getProperty("name","") + "; the DMZ follows it.");
				}
				// The list is saved only when its canonical form differs, so an identical push
				// rewrites nothing; the hash is returned either way.
				if(!ClusterStore.canonical(merged).equals(ClusterStore.canonical(store.record()))){
					store.save(merged);
					Common.log("SERVER", 0, "Cluster: the list of servers that may control this DMZ changed; it has " + store.servers().size() + " active server(s).");
				}
				reply.put("hash", store.hash());
			}catch(Exception e){
				Common.log("SERVER", 0, "Cluster: the list of servers could not be taken: " + e.getMessage());
				reply.put("error", String.valueOf(e.getMessage()));
			}
			return reply;
		}
		if(type.equalsIgnoreCase("GET:CLUSTER_IDENTITY")){ // a take-over asked for the cluster this DMZ runs
			java.util.Properties reply = new java.util.Properties();
			try{
				if(paired()){
					throw new Exception("this DMZ is paired already");
				}
				// This command always answers with an error, paired or not.
				throw new Exception("this DMZ takes its servers from a pairing with its code only; a take-over on a running link is no longer made");
			}catch(Exception e){
				reply.put("error", String.valueOf(e.getMessage()));
				return reply;
			}
		}
		return null;
	}

	/** Removes the pairing by deleting the DMZ's list of servers, so it prints a new code when it
		starts again. */
	public static String unpair(){
		// DMZ mode is set here, so paired() in this process answers as a DMZ's would.
		Common.dmz_mode = true;
		File f = new File(NodeIdentity.folder() + "controllers.XML");
		if(!f.exists()){
			return "This DMZ was not paired (" + f.getPath() + " does not exist).";
		}
		if(!f.delete()){
			return "Could not remove " + f.getPath() + ".";
		}
		return "The pairing is removed. Start the DMZ again: it prints a new pairing code.";
	}

	/** The name of an active server in mine that is also in theirs with the same key, or null. */
	public static String follows(java.util.Properties mine, java.util.Properties theirs){
		Vector now = ClusterStore.members(mine);
		Vector next = ClusterStore.members(theirs);
		for(int x=0; x<now.size(); x++){
			Member a = (Member)now.elementAt(x);
			if(!a.active() || !a.server()){
				continue;
			}
			for(int y=0; y<next.size(); y++){
				Member b = (Member)next.elementAt(y);
				// An empty pin never matches, so two records that both lack a key are not taken as
				// the same server.
				if(b.active() && b.server() && b.node_id.equals(a.node_id) && !a.pin.equals("") && b.pin.equals(a.pin)){
					return a.name;
				}
			}
		}
		return null;
	}

	/** A copy of the record with only the servers among its members. */
	static java.util.Properties serversOnly(java.util.Properties record){
		java.util.Properties p = ClusterStore.copy(record);
		Vector keep = new Vector();
		Vector v = ClusterStore.members(record);
		for(int x=0; x<v.size(); x++){
			Member m = (Member)v.elementAt(x);
			if(m.server()){
				keep.addElement(m.toProperties());
			}
		}
		p.put("members", keep);
		return p;
	}

	/** The list of servers that may control a DMZ, or null when there is no cluster record. */
	public static java.util.Properties controllers(){
		java.util.Properties rec = ClusterStore.own().record();
		return rec == null ? null : serversOnly(rec);
	}

	/** Sends the list of servers that may control it to the DMZ of a pinned port (PUT:CLUSTER_TRUST),
		so the DMZ follows the cluster's changes. */
	public static void push(String instance){
		java.util.Properties rec = controllers();
		if(Common.dmz_mode || rec == null || DMZBus.get(instance) == null){
			return;
		}
		String id = branevik.handlers.Common.makeBoundary();
		DMZBus.sendCommand(instance, rec, "PUT:CLUSTER_TRUST", id);
		java.util.Properties p = DMZBus.getResponse(id, 10);
		java.util.Properties reply = p == null ? null : (p.get("data") instanceof java.util.Properties ? (java.util.Properties)p.get("data") : p);
		if(reply == null){
			Cluster.log(1, "the DMZ " + instance + " did not answer the list of servers.");
		}else if(!reply.getProperty("error", "").equals("")){
			Cluster.log(0, "the DMZ " + instance + " did not take the list of servers: " + reply.getProperty("error"));
		}
	}

	/** Pushes the list of servers to the DMZ of every pinned port. */
	public static void pushAll(){
		Vector list = ServerStatus.VG("server_list");
		for(int x=0; list != null && x<list.size(); x++){
			java.util.Properties p = (java.util.Properties)list.elementAt(x);
			if(p.getProperty("serverType","").toUpperCase().indexOf("DMZ") >= 0 && p.getProperty("dmz_trust","").equals("pinned")){
				push(p.getProperty("server_item_name",""));
			}
		}
	}

	// ---- the admin actions -------------------------------------------

	/** The first DMZ port item in server_list with that name, or null. */
	public static java.util.Properties portItem(String name){
		ServerStatus thisObj = ServerStatus.thisObj;
		Vector list = ServerStatus.VG("server_list");
		for(int x=0; list != null && x<list.size(); x++){
			java.util.Properties p = (java.util.Properties)list.elementAt(x);
			if(p.getProperty("serverType","").toUpperCase().indexOf("DMZ") >= 0 && p.getProperty("server_item_name","").equals(name)){
				return p;
			}
		}
		return null;
	}

	/** The index of an item in server_list, so a settings change can restart that instance. */
	static int portIndex(java.util.Properties item){
		ServerStatus thisObj = ServerStatus.thisObj;
		Vector list = ServerStatus.VG("server_list");
		for(int x=0; list != null && x<list.size(); x++){
			if(list.elementAt(x) == item){
				return x;
			}
		}
		return -1;
	}

	/** Why a port cannot be paired, or null when it can. */
	static String checkPort(java.util.Properties item){
		if(item == null){
			return "There is no DMZ port with that name on this server. Make it in Preferences, IP / Servers, then pair it here.";
		}
		if(item.getProperty("dmz_version","").equals("5")){
			return "Version 5 DMZ links cannot be pinned. Switch the port to version 6 in Preferences first.";
		}
		if(!DMZTls()){
			return "The DMZ link runs without TLS here (dmz6_ssl or branevik.dmz.ssl is off), so it cannot be pinned.";
		}
		return null;
	}

	static boolean DMZTls(){
		return DMZ6.ssl() && System.getProperty("crushmft.dmz.ssl","true").equals("true");
	}

	/** Pairs a DMZ port with this cluster by the DMZ's code, puts the DMZ in the cluster and pins
		the port to it. */
	public static synchronized Map pair(String port_name, String code_text, String by) throws Exception{
		Cluster.requireLicense();
		java.util.Properties item = portItem(port_name);
		String why = checkPort(item);
		if(why != null){
			throw new Exception(why);
		}
		EnrolCode code = EnrolCode.parse(code_text);
		// a cluster is made when the first thing is paired to it
		if(!Cluster.active()){
			Cluster.create(Cluster.name(), by);
		}
		NodeIdentity me = NodeIdentity.get();
		String host = item.getProperty("ip", "");
		int port = Integer.parseInt(item.getProperty("port", "0"));
		Map node = Values.of("id", me.id, "name", Cluster.name(), "role", "server",
			"version", ClusterStatus.version(), "cert", me.certBase64(), "fips", FipsPeer.field());
		// the list of servers rides the pairing
		Map offer = Values.of("controllers", controllers());
		Enrolment.Result r;
		try{
			// The single byte sent is PAIR_TYPE, the socket type an unpaired DMZ's allow() lets
			// through.
			r = Enrolment.claim(ClusterTls.context(), host, port, new byte[]{ PAIR_TYPE }, "dmz",
				code, null, node, offer);
		}catch(Enrolment.Failed f){
			// A FIPS refusal from the DMZ is recorded against this port before the error goes to
			// the caller.
			if("fips_restricted".equals(f.code)){
				FipsLinks.refused("dmz:" + port_name, f.getMessage());
			}
			throw new Exception(f.getMessage());
		}
		// the FIPS modes of this server and the DMZ must fit together
		String refused = FipsPeer.refusal(FipsPeer.on(r.node.get("fips")), "the DMZ at " + host + ":" + port, "server");
		if(refused != null){
			FipsLinks.refused("dmz:" + port_name, refused);
			Cluster.log(0, "the DMZ at " + host + ":" + port + " was not paired: " + refused);
			throw new Exception(refused);
		}
		Object o = Values.legacy(r.grant.get("member"));
		if(!(o instanceof java.util.Properties)){
			throw new Exception("The DMZ took the pairing but sent no record of itself.");
		}
		Member dmz = Member.from((java.util.Properties)o);
		// The record the DMZ sends must carry the node id and pin of the certificate on this
		// connection.
		if(!dmz.node_id.equals(NodeIdentity.nodeIdOf(r.cert)) || !dmz.pin.equals(r.pin)){
			throw new Exception("The DMZ's record does not match the key of the connection.");
		}
		return addDmz(item, dmz, true, by, "code");
	}

	/** Adds a paired DMZ to the cluster and pins it to its port. */
	static Map addDmz(java.util.Properties item, Member dmz, boolean verified, String by, String how) throws Exception{
		ClusterStore store = ClusterStore.own();
		NodeIdentity me = NodeIdentity.existing();
		java.util.Properties rec = store.record();
		Member known = store.byId(dmz.node_id);
		// A member that is known but no longer active is refused; only a new node id can enter.
		if(known != null && !known.active()){
			// a removed node's identity does not enter the cluster again; it needs a new one
			throw new Exception("That DMZ (" + dmz.node_id + ") was removed from the cluster. It needs a new identity before it can be paired again.");
		}
		Member m = known != null ? known.copy() : dmz.copy();
		m.role = "dmz";
		m.state = "active";
		m.pin = dmz.pin;
		m.cert = dmz.cert;
		// A member that is already known keeps its name; a new one starts from the port's name.
		m.name = Cluster.uniqueName(rec, known != null ? known.name : item.getProperty("server_item_name", dmz.name), dmz.node_id);
		m.verified = verified || (known != null && known.verified); // never downgrade a verification
		// A new member starts at rev 1; a known one moves to one past its stored rev.
		if(known == null){
			m.joined = System.currentTimeMillis();
			m.joined_by = me.id + ":" + by;
			m.rev = 1;
		}else{
			m.rev = known.rev + 1;
		}
		store.save(ClusterStore.with(rec, m));
		bindPort(item, m.node_id);
		Cluster.memberAlert("cluster_member_added", m, how, by);
		Cluster.log(0, "the DMZ " + m.name + " (" + m.node_id + ", " + m.fingerprint() + ") is paired with the port " + item.getProperty("server_item_name") + " by " + how + (m.verified ? "" : "; it is unverified until someone compares its fingerprint") + ".");
		return Values.of("node_id", m.node_id, "name", m.name, "fingerprint", m.fingerprint(), "verified", m.verified);
	}

	/** Pins the port to the DMZ's node, saves the settings and restarts the port. */
	static void bindPort(java.util.Properties item, String node_id){
		item.put("dmz_trust", "pinned");
		item.put("dmz_node_id", node_id);
		// Settings are saved before the restart, so the restarted port reads the pin.
		ServerStatus.thisObj.save_server_settings(false);
		int index = portIndex(item);
		// An item that is not in server_list gets index -1; the pin is saved but no port is
		// restarted.
		if(index >= 0){
			try{
				Worker.startWorker(new Runnable(){
					public void run(){
						ServerStatus.thisObj.start_this_server(index);
					}
				}, "Cluster: restart DMZ port " + item.getProperty("server_item_name"));
			}catch(java.io.IOException ioe){
			}
		}
	}

	/** Pins a port to a DMZ that is already a member of this cluster, found by the key it shows on
		that port. */
	public static synchronized Map link(String port_name, String by) throws Exception{
		Cluster.requireLicense();
		java.util.Properties item = portItem(port_name);
		String why = checkPort(item);
		if(why != null){
			throw new Exception(why);
		}
		if(!Cluster.active()){
			throw new Exception("This server is in no cluster.");
		}
		SSLSocket s = null;
		try{
			// The dial waits up to 10000 ms.
			s = ClusterTls.dial(item.getProperty("ip", ""), Integer.parseInt(item.getProperty("port", "0")), 10000);
			X509Certificate cert = ClusterTls.peerCertificate(s);
			// The DMZ is found only by the key it shows on this connection, not by its address.
			Member m = ClusterStore.own().byPin(NodeIdentity.pinOf(cert));
			if(m == null || !m.active() || !m.dmz()){
				throw new Exception("The DMZ at " + item.getProperty("ip") + ":" + item.getProperty("port") + " (fingerprint " + NodeIdentity.fingerprint(NodeIdentity.pinOf(cert)) + ") is not a DMZ of this cluster. Pair it with its code.");
			}
			bindPort(item, m.node_id);
			return Values.of("node_id", m.node_id, "name", m.name, "fingerprint", m.fingerprint());
		}catch(ClusterTls.NotANode nn){
			throw new Exception("The DMZ at that address has not been updated to a version with clusters.");
		}finally{
			// The socket is closed on every path, including when the dial failed and it is null.
			ClusterTrust.close(s);
		}
	}

	/** A take-over of a DMZ is no longer made; it is always refused. */
	public static synchronized Map takeover(String port_name, String by) throws Exception{
		// pairing by code is the only way a DMZ joins
		throw new Exception("A DMZ is paired with the code it prints when it starts; a take-over of an old link is no longer made. Open Cluster, Pair a DMZ, and enter that code.");
	}

	// ---- polling the DMZs' status ------------------------------------
	// A DMZ that does not answer GET:NODE_STATUS three times in a row, and does not answer DMZ-Sync
	// either, is asked through GET:SERVER_INFO for five minutes before GET:NODE_STATUS is tried again.

	static final HashMap legacy_until = new HashMap();	// instance -> the time until which GET:SERVER_INFO is used
	static final HashMap silent = new HashMap();		// instance -> polls in a row without an answer
	static final HashSet knows_status = new HashSet();	// instances seen to answer GET:NODE_STATUS
	static final HashSet polling = new HashSet();		// a poll still in flight

	/** Polls the status of every DMZ port whose link is up, each in its own worker. */
	public static void pollAll(String me_id){
		if(Common.dmz_mode || ServerStatus.thisObj == null){
			return;
		}
		Vector servers = ServerStatus.thisObj.main_servers;
		for(int x=0; servers != null && x<servers.size(); x++){
			if(!(servers.elementAt(x) instanceof DMZInstance)){
				continue;
			}
			DMZInstance d = (DMZInstance)servers.elementAt(x);
			// The same element is used both as a DMZInstance and as a GenericServer.
			GenericServer g = (GenericServer)servers.elementAt(x);
			String instance = d.instanceName();
			java.util.Properties info = d.info();
			// a version 6 port is up only with a session and at least one link
			boolean up = g.socket_created && g.busyMessage().equals("") && (!info.getProperty("version", "").equals("6") || (info.containsKey("session") && !info.getProperty("links_up", "0").equals("0")));
			if(!up || DMZBus.get(instance) == null){
				continue;
			}
			// The check and the add share one lock, so two overlapping pollAll calls cannot start
			// two workers for the same instance.
			synchronized(polling){
				if(polling.contains(instance)){
					continue; // the previous poll of this DMZ is still waiting
				}
				polling.add(instance);
			}
			// each in its own thread so one slow DMZ does not hold up the others
			try{
				Worker.startWorker(new Runnable(){
					public void run(){
					try{
						poll(instance, g.server_item, me_id);
					}catch(Throwable t){
					}finally{
						// Removing in finally keeps a failed or throwing poll from blocking every
						// later poll of this DMZ.
						synchronized(polling){
							polling.remove(instance);
						}
					}
					}
				}, "Cluster: DMZ status " + instance);
			}catch(IOException e){
				// The worker never started, so the mark is taken back here; otherwise this
				// instance would never be polled again.
				synchronized(polling){
					polling.remove(instance);
				}
			}
		}
	}

	static void poll(String instance, java.util.Properties item, String me_id) throws Exception{
		// A port pinned to a DMZ reports under that DMZ's node id; an unpinned one reports under a
		// key made from this server and the instance, e.g. me_id "a1" and instance "dmz1" give
		// "port:a1:dmz1".
		String key = item.getProperty("dmz_node_id", "").equals("") ? ("port:" + me_id + ":" + instance) : item.getProperty("dmz_node_id");
		Long until;
		synchronized(legacy_until){
			until = (Long)legacy_until.get(instance);
		}
		if(until == null || until.longValue() < System.currentTimeMillis()){
			String id = branevik.handlers.Common.makeBoundary();
			DMZBus.sendCommand(instance, new java.util.Properties(), "GET:NODE_STATUS", id);
			java.util.Properties p = DMZBus.getResponse(id, 4);
			// The answer may carry the reply under "data" or be the reply itself; both are
			// accepted.
			java.util.Properties reply = p == null ? null : (p.get("data") instanceof java.util.Properties ? (java.util.Properties)p.get("data") : p);
			if(reply != null){
				synchronized(legacy_until){
					legacy_until.remove(instance);
					silent.remove(instance);
					knows_status.add(instance);
				}
				if(reply.get("record") instanceof Map){
					Cluster.view.polled(key, me_id, (Map)reply.get("record"));
				}
				return;
			}
			int n;
			synchronized(legacy_until){
				// a DMZ that answered before is only missing this once
				if(knows_status.contains(instance)){
					return;
				}
				// Misses are counted per instance: the first and second return here, and only the
				// third goes on to the DMZ-Sync check.
				n = silent.containsKey(instance) ? ((Integer)silent.get(instance)).intValue() + 1 : 1;
				silent.put(instance, Integer.valueOf(n));
			}
			if(n < 3){
				return;
			}
			// a DMZ that answers DMZ-Sync keeps being asked for its status
			if(DmzSync.version(instance, 4) != null){
				// Resetting to 0 means three more misses must pass before the DMZ-Sync check runs
				// again.
				synchronized(legacy_until){
					silent.put(instance, Integer.valueOf(0));
				}
				return;
			}
			// 5 * 60 * 1000 = 300000 ms of GET:SERVER_INFO. The miss count is not cleared here, so
			// after the window one more miss makes it 4 and goes straight to the DMZ-Sync check.
			synchronized(legacy_until){
				legacy_until.put(instance, Long.valueOf(System.currentTimeMillis() + (5L * 60L * 1000L)));
			}
		}
		// a DMZ without GET:NODE_STATUS is read from its server info
		String id = branevik.handlers.Common.makeBoundary();
		java.util.Properties request = new java.util.Properties();
		request.put("key", "server_info");
		DMZBus.sendCommand(instance, request, "GET:SERVER_INFO", id);
		java.util.Properties p = DMZBus.getResponse(id, 4);
		if(p == null){
			return;
		}
		java.util.Properties si = p.get("data") instanceof java.util.Properties ? (java.util.Properties)p.get("data") : null;
		if(si == null){
			return;
		}
		Cluster.view.polled(key, me_id, ClusterStatus.fromServerInfo(instance, si));
	}
}
