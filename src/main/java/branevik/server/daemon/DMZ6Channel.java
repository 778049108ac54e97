package branevik.server.daemon;

import com.branevik.client.MemorySocket;
import com.branevik.client.Worker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayDeque;

/**
 * One channel of a DMZ v6 session: a pair of in-memory sockets, one end handed to whoever uses
 * the channel, the other pumped over a link of the session as DATA frames.
 *
 * The receiver acknowledges what its user has read (an ACK carries the total), and the sender
 * keeps at most the peer's window unacknowledged. What was sent is kept until it is acknowledged,
 * so when its link goes down the channel parks, and on another link it resumes from what the
 * other side says it received: the side that opened the channel re-pins it and sends a RESUME,
 * the other side answers with its own.
 */
public class DMZ6Channel {
	final DMZ6Session session;
	public final int id;
	public final String spec;
	final int window;
	final MemorySocket local, inner;		// local: the user's end; inner: the pump's end
	final InputStream localIn, innerIn;
	final OutputStream innerOut;

	volatile DMZ6Link link=null;			// null while parked
	volatile boolean dead=false;
	volatile boolean recvClosed=false, sendClosed=false;	// the peer's close applied; ours sent
	volatile boolean stopped=false, stopSent=false;		// the peer asked us to stop sending; we asked the peer
	volatile boolean waitingForResume=false;
	volatile long resumeWaitSince=0;
	volatile boolean lingering=false;		// our side closed, the peer has not confirmed all it was sent
	volatile long lingerSince=0;
	volatile long closingSince=0;			// the user closed its end while what it wrote could not go out
	volatile boolean finishedClean=false;
	volatile long sent=0, acked=0, received=0;
	long peerSent=-1;						// the total the peer's close named, -1 until it came
	long lastAck=0;
	long epoch=0;							// counts the owner's re-pins, so a late answer is known
	boolean discarding=false;				// the user stopped reading: what arrives is counted and dropped
	final Object recvLock=new Object();		// received, the write to the user and link changes
	final ArrayDeque<Piece> kept=new ArrayDeque<Piece>();	// sent and not acknowledged yet

	static final class Piece {
		final long at;
		final byte[] b;
		Piece(long at,byte[] b){this.at=at;this.b=b;}
	}

	public DMZ6Channel(DMZ6Session session,int id,String spec,int window)throws IOException{
		this.session=session;this.id=id;this.spec=spec;this.window=window;
		// the peer never has more than a window unread here, so the user's end holds a window
		MemorySocket[] pair=MemorySocket.newPair(window,window,DMZ6.BUFFER_START);
		local=pair[0];inner=pair[1];
		local.attach(this);
		localIn=local.getInputStream();
		innerIn=inner.getInputStream();
		innerOut=inner.getOutputStream();
		local.setReadListener(new Runnable(){public void run(){maybeAck(false);}});
	}

	public Socket socket(){return local;}

	public String where(){DMZ6Link l=link;return DMZ6.tag(session.sessionId,l==null?-1:l.num,id);}

	// the internal side opens the even ids, the dmz side the odd ones
	boolean weOwn(){return (id%2==0)==session.client;}

	int peerWindow(){return session.peerWindow>0?session.peerWindow:window;}

	void pinFirst(DMZ6Link l){
		synchronized(this){synchronized(recvLock){link=l;}}
	}

	// nothing goes out until the other side has said what it received
	synchronized void holdForResume(){
		waitingForResume=true;
		resumeWaitSince=System.currentTimeMillis();
	}

	void startPump()throws IOException{
		if(!Worker.startWorker(new Runnable(){public void run(){pump();}},"DMZ6 channel "+id+" "+spec))
			throw new IOException("DMZ6: no thread for channel "+id);
	}

	// what the user writes goes out as DATA frames, within the peer's window, on the pinned link
	void pump(){
		byte[] b=new byte[DMZ6.MAX_DATA];
		try{
			while(!dead && !stopped){
				int n=innerIn.read(b);
				if(n<0)break;
				synchronized(this){
					while(!dead && !stopped && (link==null || waitingForResume || sent-acked+n>peerWindow())){
						if(closingSince==0 && inner.isPeerOutputShutdown())closingSince=System.currentTimeMillis();
						wait(1000);
					}
					if(dead || stopped)break;
					byte[] piece=new byte[n];
					System.arraycopy(b,0,piece,0,n);
					kept.addLast(new Piece(sent,piece));
					sent+=n;
					link.post('D',id,piece,0,n);
				}
			}
		}catch(Exception e){
			if(!dead && !stopped)DMZ6.log(1,where(),"stopped reading what its user wrote: "+e);
		}
		closeSend();
	}

	// the user wrote all it will: tell the peer how much that was
	synchronized void closeSend(){
		if(dead || sendClosed)return;
		sendClosed=true;
		closingSince=0;
		if(link!=null && !waitingForResume)link.post('C',id,"sent="+sent);
		if(acked<sent){lingering=true;lingerSince=System.currentTimeMillis();}
		maybeAck(true);
	}

	long delivered(){
		synchronized(recvLock){
			try{return received-localIn.available();}catch(IOException e){return received;}
		}
	}

	// tells the peer what the user has read: at once when forced, else once a quarter window has been read
	void maybeAck(boolean force){
		ack(force);
		if(recvClosed && sendClosed && !dead)synchronized(this){checkDone();}
	}

	void ack(boolean force){
		DMZ6Link l=link;
		if(l==null || waitingForResume || dead)return;
		long d=delivered();
		synchronized(this){
			if(d<=lastAck || (!force && d-lastAck<window/4))return;
			lastAck=d;
		}
		l.post('A',id,Long.toString(d));
	}

	void onData(DMZ6Link l,byte[] b){
		boolean ask_stop=false;
		synchronized(recvLock){
			if(l!=link || dead)return;		// a frame from a link this channel has left; the resume sends it again
			if(!discarding){
				try{innerOut.write(b,0,b.length);}
				catch(IOException e){discarding=true;}
			}
			received+=b.length;
			if(discarding && !stopSent){stopSent=true;ask_stop=true;}
		}
		if(ask_stop){
			DMZ6.log(1,where(),"its user stopped reading, asking the peer to stop sending");
			l.post('S',id,"its reader has gone");
		}
		synchronized(this){applyClose();}
		if(discarding)maybeAck(false);
	}

	synchronized void onAck(long n){
		if(n<=acked)return;
		acked=Math.min(n,sent);
		while(!kept.isEmpty() && kept.peekFirst().at+kept.peekFirst().b.length<=acked)kept.removeFirst();
		if(lingering && acked>=sent)lingering=false;
		notifyAll();
		checkDone();
	}

	// the peer wrote all it will; applied once all it named has arrived
	synchronized void onClose(DMZ6Link l,String text){
		long n=received;
		int at=text.indexOf("sent=");
		if(at>=0){
			try{n=Long.parseLong(text.substring(at+5).trim().split(" ")[0]);}catch(Exception e){}
		}
		// a close that answers a parked channel's question: the peer ran it to a clean end
		if(waitingForResume && link==null){acked=sent;kept.clear();waitingForResume=false;}
		peerSent=n;
		applyClose();
	}

	void applyClose(){
		if(recvClosed || peerSent<0 || received<peerSent)return;
		recvClosed=true;
		try{inner.shutdownOutput();}catch(Exception e){}
		checkDone();
	}

	// both sides closed, all we sent confirmed and all we received read: the channel is done
	void checkDone(){
		if(dead || !recvClosed || !sendClosed || acked<sent || delivered()<received)return;
		ack(true);					// the peer finishes on our last ack
		finishedClean=true;
		lingering=false;
		teardown("finished",false);
	}

	void onStop(String why){
		synchronized(this){
			if(stopped || dead)return;
			stopped=true;
			notifyAll();
		}
		DMZ6.log(1,where(),"STOP: "+why);
		// the user's writes fail from here on, and the pump sends its close
		try{inner.shutdownInput();}catch(Exception e){}
	}

	void onAbort(String why){teardown("the peer aborted it: "+why,false);}

	public void abort(String why){teardown(why,true);}

	public void drop(String why){teardown(why,false);}

	// whoever used the channel is done with it: what it wrote still goes out, then the close
	public void dispose(String why){
		DMZ6.log(1,where(),"disposed: "+why);
		try{local.close();}catch(Exception e){}
	}

	void teardown(String why,boolean tell){
		DMZ6Link l=null;
		synchronized(this){
			if(dead)return;
			dead=true;
			lingering=false;
			l=link;
			notifyAll();
		}
		if(tell){
			if(l==null)l=session.pickLink();
			if(l!=null)l.post('X',id,why);
		}
		try{inner.close();}catch(Exception e){}
		// after a clean end the user still reads its end of stream, and closes it
		if(!finishedClean)try{local.close();}catch(Exception e){}
		session.forget(this);
		DMZ6.log(1,where(),(finishedClean?"finished":"ended ("+why+")")+" sent="+DMZ6.bytes(sent)+" received="+DMZ6.bytes(received));
	}

	// its link went down: wait for a resume
	synchronized boolean park(DMZ6Link l){
		if(dead || link!=l)return false;
		synchronized(recvLock){link=null;}
		waitingForResume=true;
		resumeWaitSince=System.currentTimeMillis();
		notifyAll();
		return true;
	}

	String resumeText(){return received+" delivered="+delivered()+" epoch="+epoch;}

	// our channel on a live link again: ask the peer what it received
	synchronized void repin(DMZ6Link l){
		if(dead)return;
		String text;
		synchronized(recvLock){
			link=l;
			epoch++;
			text=resumeText();
		}
		waitingForResume=true;
		if(resumeWaitSince==0)resumeWaitSince=System.currentTimeMillis();
		l.post('R',id,text+" "+spec);
	}

	// a parked channel of theirs: ask whether the peer still runs it
	void inquire(DMZ6Link l){l.post('R',id,resumeText()+" inquire=1");}

	// a RESUME from the peer: the answer to ours, or (theirs) the peer re-pinned it and we answer
	synchronized void onPeerResume(DMZ6Link l,long peerReceived,long peerDelivered,long peerEpoch){
		if(dead)return;
		if(weOwn()){
			if(!waitingForResume || (peerEpoch>=0 && peerEpoch!=epoch))return;	// for an earlier re-pin
			synchronized(recvLock){link=l;}
		}else{
			String text;
			synchronized(recvLock){
				link=l;
				if(peerEpoch>=0)epoch=peerEpoch;
				text=resumeText();
			}
			l.post('R',id,text);
		}
		waitingForResume=false;
		resumeWaitSince=0;
		if(peerDelivered>acked){
			acked=Math.min(peerDelivered,sent);
			while(!kept.isEmpty() && kept.peekFirst().at+kept.peekFirst().b.length<=acked)kept.removeFirst();
		}
		// what the peer did not receive goes again
		for(Piece p:kept){
			if(p.at+p.b.length<=peerReceived)continue;
			int off=(int)Math.max(0,peerReceived-p.at);
			l.post('D',id,p.b,off,p.b.length-off);
		}
		if(sendClosed)l.post('C',id,"sent="+sent);
		if(stopSent)l.post('S',id,"re-sent after a resume");
		if(lingering && acked>=sent)lingering=false;
		notifyAll();
		checkDone();
	}

	public String describe(){
		DMZ6Link l=link;
		return "ch="+id+" "+spec+" link="+(l==null?"-":""+l.num)+" sent="+DMZ6.bytes(sent)+" acked="+DMZ6.bytes(acked)+" received="+DMZ6.bytes(received)
			+(waitingForResume?" parked":"")+(sendClosed?" closed-out":"")+(recvClosed?" closed-in":"")+(stopped?" stopped":"")+(lingering?" lingering":"")+(dead?" dead":"");
	}
}
