package branevik.server.daemon;

import com.branevik.client.Common;
import com.branevik.client.Worker;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsPeer;

import branevik.cluster.ClusterTls;
import branevik.cluster.ClusterTrust;
import branevik.cluster.Member;
import branevik.fips.FipsLinks;
import branevik.handlers.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocket;

// One session with the other side. Owns the links, routes frames to their
// channels and runs the keeper thread.
//
// Channel ids are assigned by the side that opened them: the internal server
// opens the even ones, the dmz side the odd ones. Id 0 is the command channel.
public class DMZ6Session {
	public final boolean client;
	DMZ6Handler handler=null;
	volatile boolean peered=false;

	public volatile String sessionId="-";			// "-" on the internal side until the first WELCOME
	// sent as prev= in the HELLO while no session is known yet
	public volatile String prev="";

	DMZ6Link[] links=null;
	final Object linksLock=new Object();	// guards links[]
	int nextLink=0;

	final ConcurrentHashMap<Integer,DMZ6Channel> channels=new ConcurrentHashMap<Integer,DMZ6Channel>();
	final ConcurrentHashMap<Integer,Finished> recentlyClosed=new ConcurrentHashMap<Integer,Finished>();
	/**
	 * What a finished data channel sent and how it ended. It is kept so a late DATA or RESUME gets
	 * a close, stop or abort instead of "no such channel".
	 */
	static class Finished {
		final long when=System.currentTimeMillis();
		final long sent;
		final boolean clean,stopSent;
		volatile long lastStopAt=0;
		Finished(long sent,boolean clean,boolean stopSent){this.sent=sent;this.clean=clean;this.stopSent=stopSent;}
	}
	int nextChannel=0;				// 1,3,5.. or 2,4,6..
	final Object channelLock=new Object();

	final int window;
	volatile int peerWindow=0;				// what the other side said it allows
	// whether the peer reported recovery revision RECOVERY or later
	volatile boolean peerCurrent=false;
	static final int RECOVERY=2;
	volatile boolean running=true;
	volatile boolean rebuilding=false;

	DMZ6Channel control=null;
	DataOutputStream controlOut=null;

	// the internal side dials and redials this address
	String host="";
	int port=0;

	// pairing state of the DMZ this session dials: dial() refuses unless trust is "pinned"
	public volatile String trust="";
	public volatile String expected_node="";
	public volatile String bound_node="";

	public volatile String instance="";		// names the DMZ in refusal messages and FIPS link status
	public volatile String peer_node="";
	public volatile long created=System.currentTimeMillis();

	public DMZ6Session(boolean client,DMZ6Handler handler){
		this.client=client;
		this.handler=handler;
		window=DMZ6.window();
		// The internal side opens even ids from 2 and the dmz side odd ids from 1, so the two
		// never choose the same id.
		nextChannel=client?2:1;
		// Only the dmz side makes a session id. The internal side learns it from the WELCOME.
		if(!client)sessionId=Common.makeBoundary(8).toUpperCase();
	}

	public String where(){return "[sess="+sessionId+"]";}

	// internal side: dial the first link to the DMZ; the keeper redials the rest
	public void startClient(String host,int port)throws Exception{
		this.host=host;this.port=port;
		links=new DMZ6Link[DMZ6.links()];
		DMZ6.log(0,where(),"starting, dialing "+links.length+" link(s) to "+host+":"+port+" ssl="+DMZ6.ssl()+" window="+DMZ6.bytes(window)+" resume="+DMZ6.resume());
		openControlChannel();						// before any link goes live
		dial(0);									// a failure here goes to the caller
		startKeeper();
	}

	// dmz side: links are added as the internal server dials in through acceptLink
	public void startServer()throws Exception{
		links=new DMZ6Link[DMZ6.links()];
		DMZ6.log(0,where(),"ready for v6 links, window="+DMZ6.bytes(window)+" resume="+DMZ6.resume());
		openControlChannel();
		startKeeper();
	}

	// channel 0 carries length-prefixed command messages; a reader thread hands each one to the handler
	void openControlChannel()throws IOException{
		control=new DMZ6Channel(this,0,"CONTROL",window);
		control.holdForResume();
		channels.put(0,control);
		controlOut=new DataOutputStream(control.socket().getOutputStream());
		control.startPump();
		DataInputStream cin=new DataInputStream(control.socket().getInputStream());
		Worker.startWorker(new Runnable(){public void run(){readControl(cin);}},"DMZ6 command channel reader");
		repinParkedChannels();				// any channel of ours that parked meanwhile
	}

	// A new peer: drop every data channel and the command channel, and start again from fresh ids.
	void resetForNewPeer(String why)throws IOException{
		// While rebuilding is set, forget() does not report the command channel's drop as a
		// session reset.
		rebuilding=true;
		try{
			resetChannels(why,false);
			if(control!=null)control.drop(why);
			control=null;controlOut=null;
			recentlyClosed.clear();
			// The channel ids of the new peer restart at the side's first id, 2 or 1.
			nextChannel=client?2:1;
			openControlChannel();
		}finally{
			rebuilding=false;
		}
	}

	// read the control channel as framed messages and hand them up whole
	void readControl(DataInputStream cin){
		long count=0;
		try{
			while(running && !DMZ6.stopping()){
				int len=cin.readInt();
				// The upper bound is 64 MiB (67108864 bytes). A negative or larger length ends the
				// reader, since the stream can no longer be framed.
				if(len<0 || len>64*1024*1024)throw new IOException("bad command message length "+len);
				byte[] b=new byte[len];cin.readFully(b);
				count++;
				if(DMZ6.logging(2))
					DMZ6.log(2,where(),"command message #"+count+" in, "+DMZ6.bytes(len)+" bytes");
				handler.onControl(b);
			}
		}catch(Throwable t){
			if(running)DMZ6.log(0,where(),"command channel reader stopped after "+count+" messages: "+t);
		}
	}

	public void sendControl(byte[] b)throws IOException{
		DataOutputStream out=controlOut;
		if(out==null)throw new IOException("DMZ6: command channel is not open");
		// Length and body are written under one lock so two senders cannot interleave their
		// messages.
		synchronized(out){
			out.writeInt(b.length);out.write(b);out.flush();
		}
	}

	// internal side: open one link to the DMZ and do the handshake. Throws on failure.
	// Only a paired DMZ over TLS, its node identity checked against expected_node.
	void dial(int num)throws Exception{
		Socket sock=null;
		try{
			if(!trust.equals("pinned"))
				throw new IOException("the DMZ port to "+host+":"+port+" is not paired with its DMZ, and a DMZ link is only made to a paired DMZ. Open Server Admin, Cluster, Pair a DMZ, choose this port and enter the code the DMZ printed when it started.");
			if(!DMZ6.ssl())
				throw new IOException("the DMZ port to "+host+":"+port+" is paired, and the DMZ link is set to run without TLS (dmz6_ssl is off). A DMZ link runs over TLS only.");
			try{
				sock=ClusterTls.dial(host,port,10*1000);
			}catch(ClusterTls.NotANode e){
				throw new IOException("the DMZ at "+host+":"+port+" did not show a node identity; has it been updated? ("+e.getMessage()+")");
			}
			sock.setSoTimeout(20*1000);
			Member m=ClusterTrust.require((SSLSocket)sock,ClusterTrust.DMZ6,expected_node);
			// With no node expected yet, the node seen on this first link is recorded. Every later
			// dial passes it to require as the expected node.
			if(expected_node.equals("")){bound_node=m.node_id;expected_node=m.node_id;}
			sock.getOutputStream().write(54);						// the DMZ6 byte
			sock.getOutputStream().flush();
			DataOutputStream out=new DataOutputStream(sock.getOutputStream());
			// prev= is sent only while no session is known ("-") and prev is non-empty.
			DMZ6.write(out,'H',0,"HELLO v=6 sess="+sessionId+" link="+num+" win="+window+" rv="+RECOVERY+(sessionId.equals("-")&&!prev.equals("")?" prev="+prev:"")+fipsField());
			DMZ6.Frame f=DMZ6.read(new DataInputStream(sock.getInputStream()));
			if(f.type!='W')throw new IOException("expected WELCOME from the DMZ but got '"+(char)f.type+"'");
			Properties p=DMZ6.kv(f.text());
			String refused=FipsPeer.refusal(FipsPeer.on(p.getProperty("fips")),
				"the DMZ "+(instance.equals("")?"":instance+" ")+"at "+host+":"+port,"server");
			if(refused!=null){
				if(!instance.equals(""))FipsLinks.refused("dmz:"+instance,refused);
				fipsRefused(refused);
				throw new IOException(refused);		// the keeper re-dials
			}
			if(!instance.equals(""))FipsLinks.cleared("dmz:"+instance);
			String theirs=p.getProperty("sess","-");
			// A non-numeric win throws here. The catch below closes the socket and rethrows.
			peerWindow=Integer.parseInt(p.getProperty("win",""+window));
			// sessionId is set to the DMZ's id before throwing. The next HELLO then carries that
			// id and this check passes, once onSessionReset has cleared the old channels.
			if(!sessionId.equals("-") && !sessionId.equals(theirs)){
				String why="the DMZ reports session "+theirs+" but we were talking to "+sessionId+", so it restarted";
				sessionId=theirs;
				try{sock.close();}catch(Exception ee){}
				handler.onSessionReset(why);
				throw new IOException(why);			// keeper re-dials onto a clean session
			}
			sessionId=theirs;
			notePeerRecovery(p.getProperty("rv",""));
			DMZ6Link link=new DMZ6Link(this,num,sock);
			install(link);
			DMZ6.log(0,where(),"link "+num+" connected to "+host+":"+port+", peer window "+DMZ6.bytes(peerWindow));
		}catch(Exception e){
			if(sock!=null)try{sock.close();}catch(Exception ee){}
			throw e;
		}
	}

	// dmz side: the internal server dialed in, read its HELLO and take the link
	public void acceptLink(Socket sock)throws Exception{
		acceptLink(sock,readHello(sock));
	}

	static DMZ6.Frame readHello(Socket sock)throws Exception{
		sock.setSoTimeout(20*1000);
		return DMZ6.read(new DataInputStream(sock.getInputStream()));
	}

	// synchronized per session: links can arrive at the same instant, and
	// sessionId, install() and the session reset must not interleave.
	public synchronized void acceptLink(Socket sock,DMZ6.Frame f)throws Exception{
		if(f.type!='H')throw new IOException("expected HELLO on a v6 link but got '"+(char)f.type+"'");
		Properties p=DMZ6.kv(f.text());
		String refused=FipsPeer.refusal(FipsPeer.on(p.getProperty("fips")),
			"the server at "+sock.getInetAddress().getHostAddress(),"DMZ");
		if(refused!=null){
			// answer first, so the dialing side sees our fips field and reports the refusal itself
			DataOutputStream out0=new DataOutputStream(sock.getOutputStream());
			DMZ6.write(out0,'W',0,"WELCOME v=6 sess="+sessionId+" win="+window+" rv="+RECOVERY+fipsField());
			out0.flush();
			fipsRefused(refused);
			try{sock.close();}catch(Exception ee){}
			throw new IOException(refused);
		}
		String theirs=p.getProperty("sess","-");
		int num=Integer.parseInt(p.getProperty("link","0"));
		peerWindow=Integer.parseInt(p.getProperty("win",""+window));
		if(theirs.equals("-")){
			// the other side restarted, so it knows nothing
			if(channelCount()>1)DMZ6.log(0,where(),"the internal server reconnected fresh, discarding "+(channelCount()-1)+" channel(s) from the old session");
			resetForNewPeer("the internal server restarted");
			sessionId=Common.makeBoundary(8).toUpperCase();
			DMZ6.log(0,where(),"new session "+sessionId);
			// peered still holds its value from an earlier accepted link. It is set true again
			// only after install below.
			if(peered && !client)DMZ6Server.peerGoneFor(this,"the internal server restarted");
		}else if(!theirs.equals(sessionId)){
			DMZ6.log(0,where(),"the internal server asked for session "+theirs+" which we do not have, answering with "+sessionId);
		}
		notePeerRecovery(p.getProperty("rv",""));
		DataOutputStream out=new DataOutputStream(sock.getOutputStream());
		DMZ6.write(out,'W',0,"WELCOME v=6 sess="+sessionId+" win="+window+" rv="+RECOVERY+fipsField());
		// The WELCOME is written even for a rejected session. The dial side needs its sess= to see
		// the mismatch and reset.
		if(!theirs.equals("-") && !theirs.equals(sessionId)){
			// rejected: the dial side sees a different session and re-dials clean
			out.flush();try{sock.close();}catch(Exception ee){}
			return;
		}
		// A link number outside the array falls back to slot 0, and install() then retires
		// whatever link is there.
		if(num<0||num>=links.length)num=0;
		DMZ6Link link=new DMZ6Link(this,num,sock);
		install(link);
		peered=true;
		DMZ6.log(0,where(),"link "+num+" accepted from "+sock.getInetAddress().getHostAddress()+", peer window "+DMZ6.bytes(peerWindow));
	}

	static String fipsField(){return Fips.on()?" fips=1":"";}

	static volatile long fips_refused_logged=0;		// when a refusal was last logged

	// logged at most once a minute
	static void fipsRefused(String refused){
		if(System.currentTimeMillis()-fips_refused_logged<60*1000)return;
		fips_refused_logged=System.currentTimeMillis();
		DMZ6.log(0,"","refused: "+refused);
		Log.log("SERVER",0,"DMZ link refused: "+refused);
		if(Common.dmz_mode)System.out.println(new Date()+"|DMZ link refused: "+refused);
	}

	// put the link in its slot, retire the one it replaces and start it
	void install(DMZ6Link link){
		DMZ6Link old=null;
		synchronized(linksLock){
			old=links[link.num];
			links[link.num]=link;
		}
		// die() runs outside linksLock. onLinkDown clears a slot only while it still holds that
		// exact link, so the new link stays in place.
		if(old!=null && old.alive)old.die("replaced by a new link "+link.num);
		link.start();
		// channels that parked while nothing was up re-pin now
		repinParkedChannels();
	}

	// every channel on this link parks for resume, or aborts when resume is off
	void onLinkDown(DMZ6Link link){
		synchronized(linksLock){
			// Only clear the slot if it still holds this link. A replacement may already sit
			// there.
			if(link.num<links.length && links[link.num]==link)links[link.num]=null;
		}
		int moved=0;
		for(Iterator<DMZ6Channel> it=channels.values().iterator();it.hasNext();){
			DMZ6Channel ch=(DMZ6Channel)it.next();
			if(ch.link!=link)continue;
			if(!DMZ6.resume()){ch.abort("its link went down and resume is off");continue;}
			if(ch.park(link))moved++;
		}
		if(moved>0)DMZ6.log(0,where(),"link "+link.num+" went down with "+moved+" channel(s) on it, they are parked and will resume (ours re-pin now, theirs when the peer re-pins them)");
		repinParkedChannels();
	}

	// the recovery revision the peer advertised; an older peer is warned about
	void notePeerRecovery(String rv){
		int v=0;
		try{v=Integer.parseInt(rv.trim());}catch(Exception e){}
		boolean current=v>=RECOVERY;
		// Warn once, and again whenever a peer that was current reports an older revision.
		if(!current && (peerCurrent || !warnedOldPeer)){
			warnedOldPeer=true;
			DMZ6.log(0,where(),"the "+(client?"DMZ":"internal server")+" runs an older DMZ v6 build. Transfers work, but recovery from a lost link needs both sides on the same build: some transfers may fail instead of resuming until it is upgraded.");
		}
		peerCurrent=current;
	}

	boolean warnedOldPeer=false;

	static final long INQUIRE_AFTER=5000;

	// give our parked channels a live link
	void repinParkedChannels(){
		for(Iterator<DMZ6Channel> it=channels.values().iterator();it.hasNext();){
			DMZ6Channel ch=(DMZ6Channel)it.next();
			if(ch.dead || !ch.weOwn())continue;
			while(!ch.dead && ch.link==null){
				DMZ6Link l=pickLink();
				// return rather than continue: with no live link, no other parked channel can be
				// re-pinned either.
				if(l==null)return;				// no live link to re-pin on
				ch.repin(l);
			}
		}
	}

	DMZ6Link pickLink(){
		// round robin over the live links
		synchronized(linksLock){
			for(int i=0;i<links.length;i++){
				// The mask keeps the index non-negative once nextLink wraps past
				// Integer.MAX_VALUE. nextLink moves on every probe, and at most links.length
				// probes make one full lap, so null is returned only when no slot holds a live
				// link.
				DMZ6Link l=links[(nextLink++&0x7fffffff)%links.length];
				if(l!=null && l.alive)return l;
			}
			return null;
		}
	}

	int liveLinks(){
		int n=0;
		synchronized(linksLock){
			for(int i=0;i<links.length;i++)if(links[i]!=null && links[i].alive)n++;
		}
		return n;
	}

	// open a channel of ours to the peer and return the local socket that carries it
	public Socket openChannel(String spec)throws IOException{
		DMZ6Link l=pickLink();
		if(l==null)throw new IOException("DMZ6: no live link to the "+(client?"DMZ":"internal server")+" right now");
		int id=0;
		synchronized(channelLock){
			id=nextChannel;nextChannel+=2;
			// Example: on the dmz side, 2147483647+2 wraps to -2147483647 and the counter restarts
			// at 1. On the internal side, 2147483646+2 wraps to -2147483648 and it restarts at 2.
			// Either way the side keeps its own parity.
			if(nextChannel<0)nextChannel=client?2:1;	// ids are int, parity survives the wrap
		}
		DMZ6Channel ch=new DMZ6Channel(this,id,spec,window);
		ch.pinFirst(l);
		channels.put(id,ch);
		// If the link died after pickLink, onLinkDown may already have walked the table without
		// this channel. Parking it here and re-pinning covers that gap.
		if(!l.alive && ch.park(l))repinParkedChannels();	// died between pickLink and channels.put
		l.post('O',id,spec);
		ch.startPump();
		DMZ6.log(1,ch.where(),"OPEN "+spec+" (ours)");
		return ch.socket();
	}

	// remember what it sent and how it ended, so a late frame gets a real answer
	void forget(DMZ6Channel ch){
		// Channel 0 is never put in recentlyClosed. Only data channels get late-frame answers.
		if(ch.id!=0)recentlyClosed.put(ch.id,new Finished(ch.sent,ch.finishedClean,ch.stopSent));
		channels.remove(ch.id);
		if(ch.id!=0)return;
		// the command channel closed: the session is reset unless it is being rebuilt or closed
		if(running && !rebuilding)handler.onSessionReset("the command channel closed");
	}

	int channelCount(){return channels.size();}

	void resetChannels(String why,boolean tell){
		for(Iterator<DMZ6Channel> it=channels.values().iterator();it.hasNext();){
			DMZ6Channel ch=(DMZ6Channel)it.next();
			if(ch.id==0)continue;				// the command channel is this session, not a transfer
			if(tell)ch.abort(why);else ch.drop(why);
		}
	}

	// a frame read on a link, handed to the channel named in it
	void onFrame(DMZ6Link link,DMZ6.Frame f){
		switch(f.type){
			case 'O':onOpen(link,f.channel,f.text(),false);return;
			// A ping 'P' is answered with a 'Q' on channel 0 that echoes its payload. A 'Q' needs
			// nothing.
			case 'P':link.post('Q',0,f.b,0,f.b.length);return;
			case 'Q':return;
			case 'R':onResume(link,f);return;
		}
		DMZ6Channel ch=channels.get(f.channel);
		if(ch==null){
			// A late DATA frame for a finished channel gets the STOP again, at most once a second,
			// if one was sent. A frame for an unknown id gets an abort. Frames for channel 0 or of
			// other types are dropped.
			if(f.type=='D' && f.channel!=0){
				Finished done=(Finished)recentlyClosed.get(f.channel);
				if(done==null)link.post('X',f.channel,"no such channel");
				else if(done.stopSent && System.currentTimeMillis()-done.lastStopAt>1000){
					// re-send the STOP at most once a second
					done.lastStopAt=System.currentTimeMillis();
					link.post('S',f.channel,"re-sent, the channel has finished");
				}
			}
			return;
		}
		switch(f.type){
			case 'D':ch.onData(link,f.b);return;
			case 'A':try{ch.onAck(Long.parseLong(f.text().trim()));}
				catch(Exception e){DMZ6.log(1,ch.where(),"bad ACK payload ["+f.text()+"]");}return;
			case 'C':ch.onClose(link,f.text());return;
			case 'S':ch.onStop("the peer asked us to: "+f.text());return;
			case 'X':ch.onAbort(f.text());return;
		}
		DMZ6.log(1,link.where(),"ignoring unknown frame type '"+(char)f.type+"' on channel "+f.channel);
	}

	void onOpen(DMZ6Link link,int id,String spec,boolean resuming){
		if(id==0){
			DMZ6.log(0,DMZ6.tag(sessionId,link.num,id),"ignoring an OPEN for the command channel, it always exists");
			return;
		}
		if(!link.alive){
			DMZ6.log(1,DMZ6.tag(sessionId,link.num,id),"ignoring an OPEN for "+spec+" that came in on a link that is already down");
			return;
		}
		if(recentlyClosed.containsKey(id)){
			DMZ6.log(1,DMZ6.tag(sessionId,link.num,id),"ignoring a late OPEN for "+spec+", that channel has already finished");
			return;
		}
		if(channels.containsKey(id)){
			DMZ6.log(1,DMZ6.tag(sessionId,link.num,id),"ignoring an OPEN for "+spec+", channel "+id+" is already open");
			return;
		}
		DMZ6Channel ch=null;
		try{
			ch=new DMZ6Channel(this,id,spec,window);
			ch.pinFirst(link);
			if(resuming)ch.holdForResume();
			if(channels.putIfAbsent(id,ch)!=null){
				// two links raced to build the same channel, one wins
				DMZ6.log(1,DMZ6.tag(sessionId,link.num,id),"channel "+id+" was built by another link at the same moment, keeping that one");
				return;
			}
			// recentlyClosed is checked again after putIfAbsent. A forget() that ran between the
			// first check and the insert would otherwise leave a live channel under a finished id.
			if(recentlyClosed.containsKey(id)){
				// it finished between the check above and putting it in the table
				channels.remove(id,ch);
				DMZ6.log(1,DMZ6.tag(sessionId,link.num,id),"ignoring a late OPEN for "+spec+", that channel has already finished");
				return;
			}
			ch.startPump();
			DMZ6.log(1,ch.where(),"OPEN "+spec+" (theirs)");
			handler.onChannel(spec,ch.socket(),ch);
		}catch(Throwable t){
			DMZ6.log(0,DMZ6.tag(sessionId,link.num,id),"could not open "+spec+": "+t);
			if(ch!=null)ch.abort("open failed: "+t);		// closes the socket the handler never got
			else link.post('X',id,"open failed");
		}
	}

	void onResume(DMZ6Link link,DMZ6.Frame f){
		// "<received> [delivered=n] [epoch=n] [inquire=1] [spec...]"
		String payload=f.text().trim();
		long peerReceived=0;
		long peerDelivered=-1;
		long peerEpoch=-1;
		boolean inquiry=false;
		String spec="";
		try{
			String[] parts=payload.split(" ");
			peerReceived=Long.parseLong(parts[0].trim());
			for(int x=1;x<parts.length;x++){
				if(parts[x].startsWith("delivered="))peerDelivered=Long.parseLong(parts[x].substring("delivered=".length()));
				else if(parts[x].startsWith("epoch="))peerEpoch=Long.parseLong(parts[x].substring("epoch=".length()));
				else if(parts[x].equals("inquire=1"))inquiry=true;
				else if(!parts[x].equals(""))spec+=(spec.equals("")?"":" ")+parts[x];
			}
		}catch(Exception e){
			DMZ6.log(0,DMZ6.tag(sessionId,link.num,f.channel),"bad RESUME payload ["+payload+"]");
			return;
		}
		// A RESUME without delivered= counts everything received as delivered.
		if(peerDelivered<0)peerDelivered=peerReceived;
		DMZ6Channel ch=channels.get(f.channel);
		if(inquiry){
			// an inquiry about a channel we still run needs no answer
			if(ch!=null)return;
			// one about a channel we never saw is refused
			if(recentlyClosed.get(f.channel)==null){
				link.post('X',f.channel,"no such channel");
				return;
			}
		}
		if(ch==null){
			if(f.channel==0){
				DMZ6.log(0,DMZ6.tag(sessionId,link.num,f.channel),"RESUME for the command channel but it does not exist, ignoring");
				return;
			}
			Finished done=(Finished)recentlyClosed.get(f.channel);
			if(done!=null){
				// a channel we ran to its end: confirm it when the peer received all we sent
				if(done.stopSent)link.post('S',f.channel,"re-sent, the channel has finished");
				// A close is confirmed only if the channel ended cleanly and the peer received
				// exactly what we sent. Any other count gets an abort.
				if(done.clean && peerReceived==done.sent)
					link.post('C',f.channel,"channel already finished, sent="+done.sent);
				else link.post('X',f.channel,"channel already finished, it cannot be resumed");
				return;
			}
			// an id of our own parity that we do not have
			if((f.channel%2==0)==client){
				link.post('X',f.channel,"no such channel");
				return;
			}
			// A channel of theirs that the peer says already moved bytes must have existed here
			// and been forgotten. Only a RESUME at zero may build a fresh channel from its spec.
			if(peerReceived>0 || peerDelivered>0){
				link.post('X',f.channel,"channel finished and forgotten, it cannot be resumed");
				return;
			}
			DMZ6.log(1,DMZ6.tag(sessionId,link.num,f.channel),"RESUME for a channel we never saw, opening it from the spec it carried");
			onOpen(link,f.channel,spec,true);
			// onOpen returns without adding the channel when the link is down, the id is finished
			// or an open fails. The lookup afterwards is the only way to tell it worked.
			ch=(DMZ6Channel)channels.get(f.channel);
			if(ch==null){
				link.post('X',f.channel,"could not open "+spec);
				return;
			}
		}
		ch.onPeerResume(link,peerReceived,peerDelivered,peerEpoch);
	}

	// --- keeper ---

	void startKeeper(){
		try{Worker.startWorker(new Runnable(){public void run(){keeper();}},"DMZ6 keeper "+(client?"(internal)":"(dmz)"));}
		catch(IOException ie){DMZ6.log(0,where(),"could not start the keeper thread: "+ie);}
	}

	void keeper(){
		long lastDump=System.currentTimeMillis();
		long lastRedial=0;
		long noLinksSince=0;
		while(running){
			try{
				Thread.sleep(1000);
				// close() runs before return, so a server shutdown also aborts the channels and
				// retires the links.
				if(DMZ6.stopping()){DMZ6.log(0,where(),"server is shutting down, closing the session");close();return;}
				synchronized(linksLock){
					for(int i=0;i<links.length;i++){
						if(links[i]!=null)links[i].heartbeat();
					}
				}
				if(!client)DMZ6Server.sweepKept();
				// internal side redials any missing link
				if(client && System.currentTimeMillis()-lastRedial>redialInterval()){
					lastRedial=System.currentTimeMillis();
					redialMissingLinks();
				}
				if(!client && liveLinks()==0){
					// The timer starts on the first tick with no live link and resets whenever one
					// is up. Only the dmz side closes on it.
					if(noLinksSince==0)noLinksSince=System.currentTimeMillis();
					else if(System.currentTimeMillis()-noLinksSince>DMZ6.parkSeconds()*1000L){
						// no links for the whole park window: close the session
						DMZ6.log(0,where(),"no links for "+DMZ6.parkSeconds()+"s, closing the session (a fresh one is built when the internal server returns)");
						close();DMZ6Server.sessionEnded(this);return;
					}
				}else noLinksSince=0;
				long now=System.currentTimeMillis();
				long parkGrace=DMZ6.parkSeconds()*1000L;
				for(Iterator<DMZ6Channel> it=channels.values().iterator();it.hasNext();){
					DMZ6Channel ch=(DMZ6Channel)it.next();
					if(ch.dead)continue;
					ch.maybeAck(true);			// send any ack still owed
					// ask about a parked channel of theirs that the peer has not resumed yet
					if(peerCurrent && !ch.weOwn() && ch.link==null && ch.waitingForResume && now-ch.resumeWaitSince>Math.min(INQUIRE_AFTER,parkGrace/3)){
						DMZ6Link l=pickLink();
						if(l!=null)ch.inquire(l);
					}
					if(ch.lingering && now-ch.lingerSince>parkGrace)
						ch.teardown("the peer did not confirm the last "+DMZ6.bytes(ch.sent-ch.acked)+" within "+DMZ6.parkSeconds()+"s",true);
					if(ch.closingSince>0 && !ch.dead && !ch.lingering && now-ch.closingSince>parkGrace)
						ch.abort("what its handler wrote made no progress for "+DMZ6.parkSeconds()+"s");
					// parked and never resumed within the park window
					if(ch.waitingForResume && now-ch.resumeWaitSince>parkGrace)
						ch.abort(ch.link==null&&liveLinks()==0 ? "parked for over "+DMZ6.parkSeconds()+"s with no link to resume on" : "it could not be resumed within "+DMZ6.parkSeconds()+"s");
				}
				// forget finished channels after twice the park window
				for(Enumeration<Integer> e=recentlyClosed.keys();e.hasMoreElements();){
					Integer id=(Integer)e.nextElement();
					Finished t=recentlyClosed.get(id);
					// Example: a 30 s park window keeps a finished channel for 60 s. Removing
					// entries while walking keys() is allowed on a ConcurrentHashMap.
					if(t!=null && now-t.when>parkGrace*2)recentlyClosed.remove(id);
				}
				if(now-lastDump>DMZ6.dumpSeconds()*1000L && DMZ6.logging(2)){
					lastDump=now;
					dump();
				}
			}catch(InterruptedException ie){
				return;
			}catch(Throwable t){
				DMZ6.log(1,where(),"keeper: "+t);
			}
		}
	}

	// redial quickly at first, then back off as failures add up
	int redialFailures=0;

	long redialInterval(){
		// Failures 0 to 4 redial every 1 s, 5 to 19 every 5 s, and 20 or more every 30 s. Any
		// successful dial resets the count.
		if(redialFailures<5)return 1000;
		if(redialFailures<20)return 5000;
		return 30000;
	}

	// internal side: reopen any link that is down. The live ones keep carrying.
	void redialMissingLinks(){
		if(DMZ6.stopping())return;
		for(int i=0;i<links.length;i++){
			boolean missing=false;
			synchronized(linksLock){missing=(links[i]==null || !links[i].alive);}
			if(missing){
				try{
					dial(i);
					redialFailures=0;
				}catch(Exception e){
					redialFailures++;
					// The first three failures log at level 0 and later ones at level 2.
					DMZ6.log(redialFailures<=3?0:2,where(),"link "+i+" redial to "+host+":"+port+" failed (attempt "+redialFailures+", retrying every "+redialInterval()/1000+"s): "+e);
					// One failed dial stops this pass, so a down DMZ costs one connect timeout per
					// tick, not one per link.
					return;		// stop at the first failure, the next tick retries
				}
			}
		}
	}

	public void dump(){
		DMZ6.log(2,where(),"--- "+(client?"internal":"dmz")+" side, "+liveLinks()+"/"+links.length+" links up, "+channels.size()+" channel(s), "+new Date()+" ---");
		// describe the links under the lock that guards links[]
		synchronized(linksLock){
			for(int i=0;i<links.length;i++)DMZ6.log(2,where(),links[i]==null?("link="+i+" (not connected)"):links[i].describe());
		}
		for(Iterator<DMZ6Channel> it=channels.values().iterator();it.hasNext();){
			DMZ6.log(2,where(),((DMZ6Channel)it.next()).describe());
		}
	}

	public void close(){
		if(!running)return;
		running=false;
		DMZ6.log(0,where(),"shutting down the session");
		resetChannels("session shutting down",true);
		if(control!=null)control.abort("session shutting down");
		// flushLinks() takes linksLock itself, so skip the flush when the caller already holds it
		if(!Thread.holdsLock(linksLock))flushLinks(500);
		synchronized(linksLock){
			for(int i=0;i<links.length;i++)
				if(links[i]!=null)links[i].die("session shutting down");
		}
	}

	// wait up to maxMillis for frames queued on the live links to go out
	void flushLinks(long maxMillis){
		long until=System.currentTimeMillis()+maxMillis;
		while(System.currentTimeMillis()<until){
			boolean pending=false;
			long pause;
			synchronized(linksLock){
				for(int i=0;i<links.length;i++)
					if(links[i]!=null && links[i].alive && !links[i].outQueue.isEmpty())pending=true;
				// Even with nothing pending, the loop sleeps 50 ms once before returning.
				pause=pending?10:50;
			}
			try{Thread.sleep(pause);}catch(InterruptedException ie){return;}
			if(!pending)return;
		}
	}
}
