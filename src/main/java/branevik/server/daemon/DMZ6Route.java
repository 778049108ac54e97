package branevik.server.daemon;

import com.branevik.client.Common;

import branevik.handlers.Log;
import branevik.handlers.SharedSession;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decides which internal server a DMZ request goes to:
 *   - no routing key: whichever server DMZ6Server picks.
 *   - a user key: rendezvous hashing over the live servers, so every DMZ
 *     settles on the same server without asking anyone.
 *   - a session key: the server known to hold it, or the one found by
 *     asking every live server; the answer is remembered.
 *
 * A key nobody holds goes to the picked server.
 */
public class DMZ6Route {
	/** A map whose entries expire ttl milliseconds after their last put. */
	static final class TtlMap<V>{
		/**
		 * Each value is stored as {value, time of last put}.
		 */
		final ConcurrentHashMap<String, Object[]> map=new ConcurrentHashMap<String, Object[]>();
		final long ttl;
		final int max;
		TtlMap(long ttl, int max){ this.ttl=ttl; this.max=max; }

		void put(String k, V v){
			if(k==null || k.equals("") || v==null) return;
			map.put(k, new Object[]{v, System.currentTimeMillis()});
		}
		V get(String k){
			if(k==null || k.equals("")) return null;
			Object[] e=map.get(k);
			if(e==null) return null;
			// The two-argument remove deletes only this expired entry, so a fresh put made
			// meanwhile survives.
			if(System.currentTimeMillis()-(Long)e[1]>ttl){ map.remove(k, e); return null; }
			return (V)e[0];
		}
		/** The read counts as using the entry. */
		V touch(String k){
			V v=get(k);
			// Putting the value again restarts its ttl, so entries that keep being read do not
			// expire.
			if(v!=null) put(k, v);
			return v;
		}
		V remove(String k){
			if(k==null) return null;
			Object[] e=map.remove(k);
			return e==null?null:(V)e[0];
		}
		int size(){ return map.size(); }

		/** Drop the expired entries; past max entries, anything older than a quarter of the ttl. */
		void sweep(){
			long now=System.currentTimeMillis();
			// For homes (ttl 3600s, max 200000), once past 200000 entries anything not put in the
			// last 900s is dropped.
			long cut=map.size()>max ? now-ttl/4 : now-ttl;
			Iterator<Map.Entry<String, Object[]>> it=map.entrySet().iterator();
			while(it.hasNext()) if((Long)it.next().getValue()[1]<cut) it.remove();
		}
		/** Drop every entry holding the given value. */
		void forget(Object v){
			Iterator<Map.Entry<String, Object[]>> it=map.entrySet().iterator();
			while(it.hasNext()) if(it.next().getValue()[0]==v) it.remove();
		}
	}

	static final TtlMap<DMZ6Session> from=new TtlMap<DMZ6Session>(1800*1000L, 50000);
	static final TtlMap<DMZ6Session> sentTo=new TtlMap<DMZ6Session>(1800*1000L, 50000);
	static final TtlMap<DMZ6Session> homes=new TtlMap<DMZ6Session>(3600*1000L, 200000);	// session key -> the server that holds it

	/**
	 * The session keys no live server was found to hold: they are not asked
	 * about again until a server is learned for them.
	 *
	 * Published as branevik.dmz6.homeless.
	 */
	static final Set<String> homeless=ConcurrentHashMap.newKeySet();
	static{
		Common.System2.put("branevik.dmz6.homeless", homeless);
	}
	static void sweep(){
		from.sweep();
		sentTo.sweep();
		homes.sweep();
		webHomes.sweep();
		webNobody.sweep();
		// keep this set from growing without bounds
		if(homeless.size()>100000) homeless.clear();
	}

	/** Open lookups by request id. */
	static final ConcurrentHashMap<String, Locate> locating=new ConcurrentHashMap<String, Locate>();
	static final AtomicLong located=new AtomicLong();
	static final AtomicLong lost=new AtomicLong();	// session keys no server held any more

	/** Web session cookie -> where that web session lives. */
	static final TtlMap<Hop> webHomes=new TtlMap<Hop>(600*1000L, 100000);
	/**
	 * A 2 second memory of misses stops a burst of requests for one unknown cookie from asking
	 * every server each time.
	 */
	static final TtlMap<Boolean> webNobody=new TtlMap<Boolean>(2000, 100000);	// cookies nobody held, briefly
	static final AtomicLong hops=new AtomicLong();

	/** Where a web session lives: the DMZ node holding it, and the server link it was found through. */
	public static final class Hop{
		public final String dmz_node;
		final DMZ6Session via;
		volatile DMZ6Channel last=null;
		volatile boolean failed=false;
		Hop(String dmz_node, DMZ6Session via){ this.dmz_node=dmz_node; this.via=via; }
	}

	/**
	 * Which DMZ holds a web session, asking every live server when it is not
	 * known; null when nobody does.
	 */
	static Hop webHome(String cookie){
		if(cookie==null || cookie.equals("")) return null;
		Hop h=webHomes.touch(cookie);
		// A remembered hop is used only while its server is current and has a live link.
		if(h!=null && DMZ6Server.current(h.via) && h.via.liveLinks()>0) return h;
		if(webNobody.get(cookie)!=null) return null;		// asked recently, and nobody held it

		List<DMZ6Session> live=DMZ6Server.live();
		if(live.isEmpty()) return null;

		// lookups are rate limited per second
		if(!lookupAllowed()) return null;
		Locate l=ask("DMZ:WHO_HAS", "web", cookie, live, DMZ6.setting("dmz6_hop_locate_ms", 3000));
		// A yes without a dmz_node is treated as nobody holding the session.
		if(l.found!=null && l.data!=null && !l.data.getProperty("dmz_node", "").equals("")){
			h=new Hop(l.data.getProperty("dmz_node"), l.found);
			webHomes.put(cookie, h);
			return h;
		}
		webNobody.put(cookie, Boolean.TRUE);
		return null;
	}

	/**
	 * Allows up to dmz6_hop_lookups_per_second web session lookups a second,
	 * and logs a refusal at most once a minute.
	 */
	static long lookup_second=0;
	static int lookups_this_second=0;
	static long lookups_refused_logged=0;
	/**
	 * The window is the wall-clock second. With the default of 200, the 201st lookup in one second
	 * is refused. The refusal log time is kept in seconds.
	 */
	static synchronized boolean lookupAllowed(){
		long now=System.currentTimeMillis()/1000;
		if(now!=lookup_second){ lookup_second=now; lookups_this_second=0; }
		lookups_this_second++;
		if(lookups_this_second<=DMZ6.setting("dmz6_hop_lookups_per_second", 200)) return true;
		if(now-lookups_refused_logged>60){
			lookups_refused_logged=now;
			say("more than "+DMZ6.setting("dmz6_hop_lookups_per_second", 200)+" web sessions a second were asked for on the other DMZs; the rest of this second's requests run here");
		}
		return false;
	}
	/** Forget where a web session lives. */
	static void webForget(String cookie){ webHomes.remove(cookie); }

	/** Forget every route learned through a session that went away. */
	static void forget(DMZ6Session s){
		from.forget(s);
		homes.forget(s);
		// Web hops are matched by the session they came through, since their values are Hops
		// rather than sessions.
		Iterator<Map.Entry<String, Object[]>> it=webHomes.map.entrySet().iterator();
		while(it.hasNext()) if(((Hop)it.next().getValue()[0]).via==s) it.remove();
	}

	/** User keys are routed by name; other keys by the server holding the session. */
	static boolean userKey(String key){ return key!=null && key.startsWith("user:"); }

	/** The server a request with this key goes to. */
	static DMZ6Session route(String key){
		List<DMZ6Session> live=DMZ6Server.live();
		if(key==null || key.equals("")) return DMZ6Server.pick();
		// With one server or none, pick() decides, because rendezvous over an empty list returns
		// null. substring(5) removes "user:".
		if(userKey(key)) return live.size()<=1 ? DMZ6Server.pick() : rendezvous(routeName(key.substring(5)), live);

		// the server known to hold the session
		DMZ6Session h=homes.touch(key);
		if(h!=null && DMZ6Server.current(h) && h.liveLinks()>0) return h;

		if(live.size()<=1){
			// with one server there is nobody else to ask
			if(h!=null && homeless.add(key)){ lost.incrementAndGet(); say("the server that held the session "+mask(key)+" went away; the DMZ's client signs in again on the one left"); }
			return DMZ6Server.pick();
		}
		// Keys already found homeless skip the broadcast.
		if(homeless.contains(key)) return DMZ6Server.pick();
		h=locate("session", key, live);
		if(h!=null){ homes.put(key, h); return h; }
		homeless.add(key);
		lost.incrementAndGet();
		say("no server holds the session "+mask(key)+" any more (its server went away?); the DMZ's client signs in again");
		return DMZ6Server.pick();
	}

	/** Remember the server that holds a session key. */
	static void learn(String key, DMZ6Session s){
		if(key==null || key.equals("") || userKey(key) || s==null) return;
		homes.put(key, s);
		// Once a server is learned for a key, it may be located again later.
		homeless.remove(key);
	}

	/** The name a user key is routed on, in lower case. */
	static String routeName(String name){
		String n=name.toLowerCase();
		// OIDC sign-in names carry the identity provider after the user name: route on the user name alone
		if(n.startsWith("sso_oidc_")){
			int at=n.indexOf("~~idp~~");
			if(at<0) at=n.indexOf("~~..~~");
			if(at>0) n=n.substring(0, at);
		}
		return n;
	}

	/**
	 * Rendezvous hashing: the live server with the highest score for the
	 * name carries it. Adding or losing a server does not move names between
	 * the servers that remain, and every DMZ computes the same server for
	 * the same key without asking anyone.
	 */
	static DMZ6Session rendezvous(String name, List<DMZ6Session> live){
		DMZ6Session best=null;
		long best_score=0;
		for(DMZ6Session s : live){
			long score=score(s.peer_node+"|"+name);
			// The first server always wins the empty slot. Unsigned comparison ranks all 64 bits,
			// and equal scores keep the earlier server in the list.
			if(best==null || Long.compareUnsigned(score, best_score)>0){ best=s; best_score=score; }
		}
		return best;
	}

	static long score(String s){
		// the first 8 bytes of SHA-256, the same on every node
		try{
			byte[] b=MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF8"));
			long v=0;
			// The first 8 digest bytes are packed big-endian into the long.
			for(int x=0;x<8;x++) v=(v<<8)|(b[x]&0xff);
			return v;
		}catch(Exception x){ return s.hashCode(); }
	}

	/**
	 * One lookup in flight: how many servers were asked, how many answered,
	 * and the first proven yes with the properties of its answer.
	 */
	static final class Locate{
		DMZ6Session found=null;
		Properties data=null;
		int answers=0;			// answers so far
		final int asked;		// servers asked
		final String kind, key;
		final String nonce;		// the challenge the answer's proof is made over

		Locate(int asked, String kind, String key, String nonce){ this.asked=asked; this.kind=kind; this.key=key; this.nonce=nonce; }

		/** A yes counts only with the proof that its sender knows the key asked about. */
		boolean proven(Properties d){
			// The comparison takes constant time. A missing proof is "", which never equals the
			// 64-character hex proof.
			return MessageDigest.isEqual(proof(key, kind, nonce).getBytes(StandardCharsets.US_ASCII),
					d.getProperty("locate_proof", "").getBytes(StandardCharsets.US_ASCII));
		}
	}

	/** Hex HMAC-SHA256, keyed with the key asked about, over the kind and the nonce. */
	static String proof(String key, String kind, String nonce){
		try{
			Mac mac=Mac.getInstance("HmacSHA256");
			// Servers are sent only SharedSession.lookupName(key), so a valid proof needs the key
			// itself. The fresh nonce ties each proof to one lookup.
			mac.init(new SecretKeySpec(("crushmft lookup proof\n"+key).getBytes("UTF8"), "HmacSHA256"));
			byte[] h=mac.doFinal((kind+"\n"+nonce).getBytes("UTF8"));
			StringBuilder sb=new StringBuilder(64);
			for(int x=0;x<h.length;x++) sb.append(Character.forDigit((h[x]>>4)&0xf,16)).append(Character.forDigit(h[x]&0xf,16));
			return sb.toString();
		}catch(Exception x){
			throw new IllegalStateException(x);
		}
	}

	static long locateMillis(){ return DMZ6.setting("dmz6_locate_ms", 2000); }

	/** Ask every live server which of them holds a key; null when none does. */
	static DMZ6Session locate(String kind, String key, List<DMZ6Session> live){
		Locate l=ask("SESSION:LOCATE", kind, key, live, locateMillis());
		return l.found;
	}

	/**
	 * Send a lookup to every live server and wait up to <code>ms</code>
	 * milliseconds for a proven yes, or until every server has answered.
	 */
	static Locate ask(String type, String kind, String key, List<DMZ6Session> live, long ms){
		String id=Common.makeBoundary(12);
		Locate l=new Locate(live.size(), kind, key, Common.makeBoundary(24));
		// The lookup is registered before any request goes out, so an early answer finds it.
		locating.put(id, l);
		try{
			for(DMZ6Session s : live){
				try{
					Properties p=new Properties();
					p.put("type", type);
					p.put("id", id);
					p.put("kind", kind);
					p.put("key", SharedSession.lookupName(key));
					// the answer's proof is made over this nonce
					p.put("nonce", l.nonce);
					p.put("need_response", "true");
					s.sendControl(DMZ6Messages.encode(p, "dmz_command"));
				}catch(Exception x){
					DMZ6.log(1, s.where(), "could not ask about a "+kind+": "+x);
					// A failed send counts as an answer, so the wait is not stretched to its full
					// time.
					synchronized(l){ l.answers++; }
				}
			}
			long until=System.currentTimeMillis()+ms;
			synchronized(l){
				while(l.found==null && l.answers<l.asked && System.currentTimeMillis()<until){
					// Math.max keeps the timeout at least 1 ms, because wait(0) would wait without
					// limit.
					try{ l.wait(Math.max(1, until-System.currentTimeMillis())); }catch(InterruptedException x){ break; }
				}
				if(l.found!=null) located.incrementAndGet();
				return l;
			}
		}finally{
			// After removal, late answers are accepted by answer() and dropped.
			locating.remove(id);
		}
	}

	/**
	 * Take a server's answer to a lookup; false when the response is not
	 * one. Nobody may be waiting on it any more.
	 */
	static boolean answer(Properties p, DMZ6Session from){
		if(!p.getProperty("type", "").equalsIgnoreCase("RESPONSE") || !(p.get("data") instanceof Properties)) return false;
		Properties d=(Properties)p.get("data");
		// A response without locate_has is not a lookup answer and is left to other handling.
		if(!d.containsKey("locate_has")) return false;
		Locate l=locating.get(p.getProperty("id", ""));
		if(l==null) return true;		// the lookup is already over
		synchronized(l){
			l.answers++;
			// Only the first proven yes is kept; later answers are just counted.
			if(l.found==null && d.getProperty("locate_has", "false").equals("true")){
				if(l.proven(d)){ l.found=from; l.data=d; }
				else DMZ6.log(0, from.where(), "answered that it holds the "+l.kind+" asked about, without the proof that it does (a server before this check, or not to be trusted): taken as a no");
			}
			// Every answer notifies, so the waiter can see answers reach asked.
			l.notifyAll();
		}
		return true;
	}

	/**
	 * The routing key of a DMZ request: a user key for the requests made by
	 * user name, else the crushAuth session, else null.
	 */
	static String keyOf(Properties p){
		String type=p.getProperty("type", "").toUpperCase();
		// route_user, when given, wins over username.
		if(type.equals("GET:USER") || type.equals("GET:USER_SSH_KEYS")) return "user:"+p.getProperty("route_user", p.getProperty("username", ""));
		if(type.equals("GET:RESET_TOKEN")) return "user:"+p.getProperty("reset_username_email", "");
		if(type.equals("PUT:SAML_SENT_ID") && !p.getProperty("route_user", "").equals("")) return "user:"+p.getProperty("route_user");
		if(type.equals("PUT:OIDC_STATE_VALUE") && !p.getProperty("route_user", "").equals("")) return "user:"+p.getProperty("route_user");
		// every passkey sign-in goes to the same server
		if(type.equals("PASSKEY:SIGNIN_BEGIN") || type.equals("PASSKEY:SIGNIN_USER")) return "user:\npasskey sign-in";
		if(type.equals("SETUP:COMMAND")) return "user:"+p.getProperty("route_user", "");
		String auth=p.getProperty("crushAuth", "");
		// A crushAuth session wins over agent routing.
		if(!auth.equals("")) return auth;
		// agent requests are routed by the agent's id
		if(type.equals("PUT:AGENT_REGISTER") || type.equals("GET:AGENT_QUEUE") || type.equals("GET:AGENT_RESPONSE")) return "user:agent "+p.getProperty("agent_id", p.getProperty("clientid", p.getProperty("username", "")));
		return null;
	}

	static void say(String what){
		System.out.println(new Date()+"|DMZ v6: "+what);
		Log.log("DMZ", 0, "DMZ v6: "+what);
	}

	/**
	 * For "abcdefghij" this gives "abcd...hij"; a key shorter than 8 characters shows as "?".
	 */
	static String mask(String key){ return key!=null && key.length()>=8 ? key.substring(0,4)+"..."+key.substring(key.length()-3) : "?"; }
}
