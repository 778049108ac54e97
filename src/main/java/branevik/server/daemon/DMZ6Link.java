package branevik.server.daemon;

import com.branevik.client.Worker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One TCP link of a DMZ v6 session: a reader thread that hands every frame
 * to the session, and a writer thread that sends the queued frames.
 *
 * The writer batches: frames in a backlog go out behind a single flush.
 */
public class DMZ6Link {
	DMZ6Session session=null;
	public final int num;
	Socket sock=null;
	DataInputStream in=null;
	DataOutputStream out=null;
	volatile boolean alive=true;
	volatile long lastRead=System.currentTimeMillis();
	volatile long lastPingSent=0;
	final long started=System.currentTimeMillis();
	volatile long framesIn=0, framesOut=0, bytesIn=0, bytesOut=0;
	final LinkedBlockingQueue<Outgoing> outQueue=new LinkedBlockingQueue<Outgoing>();

	static final int BATCH_BYTES=256*1024;

	public DMZ6Link(DMZ6Session session, int num, Socket sock) throws IOException {
		this.session=session; this.num=num; this.sock=sock;
		// A synchronous write leaves the caller's array uncopied, because the caller blocks until
		// the frame is flushed. The caller must not change that range before write returns.
		sock.setSoTimeout(0);	// reads block; the heartbeat decides when the link is dead
		try{ sock.setTcpNoDelay(System.getProperty("crushmft.dmz_tcp_no_delay","true").equals("true")); }catch(Exception x){}
		in=new DataInputStream(new BufferedInputStream(sock.getInputStream(), 65536));
		out=new DataOutputStream(new BufferedOutputStream(sock.getOutputStream(), 65536));
	}

	public String where(){ return DMZ6.tag(session.sessionId, num); }

	/**
	 * One frame, as handed to the writer. A posted frame owns a copy of its
	 * payload. A synchronous write waits on the waiter: the writer reports
	 * back when the frame has been flushed, or why it could not be.
	 */
	static class Outgoing{
		int type=0, channel=0;
		byte[] b=null;
		int off=0, len=0;
		Object waiter=null;
		boolean done=false;
		IOException error=null;
	}

	/**
	 * Queue a frame and wait for the writer to flush it. The writer batches
	 * whatever else piled up behind it into the same flush, so this is not a
	 * flush of its own -- but it does not return until the frame is on
	 * the wire.
	 */
	public void write(int type, int channel, byte[] b, int off, int len) throws IOException{
		Outgoing o=build(type, channel, b, off, len, false);
		// The waiter is set before queueing, because finish() ignores frames without one.
		o.waiter=new Object();
		// The lock is held across queue and wait, so the writer's finish() cannot notify until
		// wait() has released it. A completion that comes early is therefore not lost.
		synchronized(o.waiter){
			queue(o);
			while(!o.done && o.error==null){
				// The wait is timed so the alive check below runs at least once a second, even if
				// no notify ever comes.
				try{ o.waiter.wait(1000); }
				catch(InterruptedException x){ throw new IOException("DMZ6: interrupted writing to link "+num); }
				// the link going down is the writer's business, not ours to wait out
				if(!alive && !o.done) throw new IOException("DMZ6: link "+num+" went down mid write");
			}
		}
		if(o.error!=null) throw o.error;
	}

	public void write(int type, int channel, String payload) throws IOException{
		byte[] b=DMZ6.text(payload);
		write(type, channel, b, 0, b.length);
	}

	/** Queue a copy of a frame without waiting for it to be written. */
	public void post(int type, int channel, String payload){
		byte[] b=DMZ6.text(payload);
		// A posted frame on a dead link is dropped without a word.
		try{ queue(build(type, channel, b, 0, b.length, true)); }catch(IOException x){}
	}

	public void post(int type, int channel, byte[] b, int off, int len){
		try{ queue(build(type, channel, b, off, len, true)); }catch(IOException x){}
	}

	Outgoing build(int type, int channel, byte[] b, int off, int len, boolean copy){
		Outgoing o=new Outgoing();
		o.type=type; o.channel=channel; o.b=b; o.off=off; o.len=len;
		if(copy){
			o.b=new byte[len];
			// When len is 0 the source array is never touched.
			if(len>0) System.arraycopy(b, off, o.b, 0, len);
			o.off=0;
		}
		return o;
	}

	void queue(Outgoing o) throws IOException{
		// Once die() has cleared alive, nothing more is queued.
		if(!alive) throw new IOException("DMZ6: link "+num+" is down");
		outQueue.add(o);
	}

	void startWriter(){
		try{ Worker.startWorker(new Runnable(){ public void run(){ writeLoop(); } }, "DMZ6 link "+num+" writer "+sock); }
		catch(IOException x){ DMZ6.log(0, where(), "could not start the writer thread: "+x); die("no writer thread"); }
	}

	/**
	 * Writes the queued frames, up to BATCH_BYTES at a time, behind a single
	 * flush. A failed write fails the synchronous writes of the batch and
	 * takes the link down.
	 */
	void writeLoop(){
		ArrayList<Outgoing> batch=new ArrayList<Outgoing>();
		while(alive){
			Outgoing o=null;
			// A timed poll lets the loop notice within a second that die() has run.
			try{ o=outQueue.poll(1000, TimeUnit.MILLISECONDS); }
			catch(InterruptedException x){ break; }
			if(o==null) continue;
			Outgoing writing=null;
			try{
				int batchBytes=0;
				while(o!=null){
					// The frame being written is tracked here so a failure part way through it is
					// still reported to its waiter.
					writing=o;
					DMZ6.writeFrame(out, o.type, o.channel, o.b, o.off, o.len);
					batch.add(o);
					writing=null;
					framesOut++;
					bytesOut+=o.len;
					// Each frame counts 9 bytes on top of its payload. A single 300000 byte frame
					// passes BATCH_BYTES by itself and is flushed alone.
					batchBytes+=9+o.len;
					// 'D' and 'A' frames log only at level 3; every other type logs at level 2.
					if(o.type=='D' || o.type=='A'){ if(DMZ6.logging(3)) DMZ6.log(3, where(), "> "+(char)o.type+" ch="+o.channel+(o.type=='A'?" ["+new String(o.b, o.off, o.len)+"]":" len="+o.len)); }
					else if(DMZ6.logging(2)) DMZ6.log(2, where(), "> "+(char)o.type+" ch="+o.channel+(o.len>0&&o.len<256?" ["+new String(o.b, o.off, o.len)+"]":" len="+o.len));
					// Capping the batch bounds the delay before a flush. Frames left behind are
					// taken on the next pass.
					if(batchBytes>=BATCH_BYTES) break;
					o=outQueue.poll();
				}
				synchronized(out){ out.flush(); }		// one flush for the whole batch
				// Waiters are released only after the flush, so a synchronous write returns once
				// its frame has left the buffer.
				for(int x=0;x<batch.size();x++) finish(batch.get(x), null);
				batch.clear();
			}catch(IOException x){
				// Frames already written but not flushed may never have reached the wire, so they
				// fail too.
				for(int y=0;y<batch.size();y++) finish(batch.get(y), x);
				batch.clear();
				if(writing!=null) finish(writing, x);
				die("write failed: "+x); break;
			}
		}
		drain("link is down");		// no synchronous write waits forever
	}

	/** Complete one frame: answers a synchronous write; a posted frame has nobody waiting. */
	void finish(Outgoing o, IOException error){
		if(o.waiter==null) return;
		synchronized(o.waiter){ o.error=error; o.done=(error==null); o.waiter.notifyAll(); }
	}

	/** Fail the synchronous writes still waiting on this link. */
	void drain(String why){
		Outgoing o=null;
		while((o=outQueue.poll())!=null) finish(o, new IOException("DMZ6: link "+num+" "+why));
	}

	public void start(){
		// The writer starts first, so the queue is already being drained by the time the reader
		// hands frames on.
		startWriter();
		try{ Worker.startWorker(new Runnable(){ public void run(){ readLoop(); } }, "DMZ6 link "+num+" reader "+sock); }
		catch(IOException x){ DMZ6.log(0, where(), "could not start the reader thread: "+x); die("no reader thread"); }
	}

	void readLoop(){
		DMZ6.log(0, where(), "UP "+sock);
		try{
			while(alive){
				DMZ6.Frame f=DMZ6.read(in);
				// Any incoming frame counts as traffic for the heartbeat, not only pings.
				lastRead=System.currentTimeMillis();
				framesIn++;
				bytesIn+=f.b.length;
				if(f.type=='D' || f.type=='A'){ if(DMZ6.logging(3)) DMZ6.log(3, where(), (f.type=='A'?"< "+f:"< D ch="+f.channel+" len="+f.b.length)); }
				else if(DMZ6.logging(2)) DMZ6.log(2, where(), "< "+f);
				session.onFrame(this, f);
			}
		}catch(Throwable t){
			// When die() closed the socket, alive is already false, so that expected read error is
			// not logged as a drop.
			if(alive) DMZ6.log(0, where(), "DOWN after "+(System.currentTimeMillis()-started)/1000+"s, "+DMZ6.bytes(bytesIn)+" in / "+DMZ6.bytes(bytesOut)+" out: "+t);
		}
		die("reader ended");
	}

	/**
	 * Pings when the link has gone quiet, and closes it once
	 * <code>DMZ6.timeoutSeconds()</code> pass with no traffic at all.
	 */
	public void heartbeat(){
		if(!alive) return;
		long now=System.currentTimeMillis();
		long quiet=now-lastRead;
		if(quiet>DMZ6.timeoutSeconds()*1000L){
			DMZ6.log(0, where(), "no traffic for "+(quiet/1000)+"s, treating the link as dead");
			die("silent for "+(quiet/1000)+"s");
			return;
		}
		// A ping goes out only after a full ping interval of quiet, and at most once per interval.
		// With a 10s interval, a link quiet for 25s gets pings at about 10s and 20s.
		if(quiet>DMZ6.pingSeconds()*1000L && now-lastPingSent>DMZ6.pingSeconds()*1000L){
			lastPingSent=now;
			// The frame is posted so the heartbeat never blocks on the writer.
			post('P', 0, Long.toString(now));
		}
	}

	/**
	 * Close the socket, fail the pending writes and tell the session. Safe
	 * to call again from wherever noticed first.
	 */
	public void die(String why){
		// Only the first call acts; later calls return here.
		synchronized(this){
			if(!alive) return;
			alive=false;
		}
		DMZ6.log(0, where(), "closing link ("+why+")");
		// Closing the socket breaks the reader out of its blocking read, since reads have no
		// timeout.
		try{ sock.close(); }catch(Exception x){}
		// Because alive is already false, queue() refuses new frames while the queue drains.
		drain(why);
		session.onLinkDown(this);
	}

	public String describe(){
		return "link="+num+(alive?" up":" DOWN")+" in="+DMZ6.bytes(bytesIn)+" out="+DMZ6.bytes(bytesOut)+" frames="+framesIn+"/"+framesOut+" pending="+outQueue.size()+" quiet="+(System.currentTimeMillis()-lastRead)/1000+"s age="+(System.currentTimeMillis()-started)/1000+"s "+sock;
	}
}
