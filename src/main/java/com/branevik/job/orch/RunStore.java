package com.branevik.job.orch;

import com.branevik.job.link.Values;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

/** The run journal: CRC32-framed records ([length][crc32][bytes]) appended
 * to one file per day. Reading a file stops at its first torn or corrupt
 * frame. */
final class RunStore{
	final File dir;
	FileChannel ch=null;
	String day="";
	long written=0;                        // records written so far (synchronized this)
	final AtomicLong forced=new AtomicLong(); // records known to be on disk
	final Object force_lock=new Object();  // serialises force
	RunStore(File dir){this.dir=dir;dir.mkdirs();}
	/** Writes one record and forces it to disk. */
	void append(Map rec)throws IOException{
		force(write(rec));
	}
	/** Encodes, frames and writes one record, returning its sequence number,
	 * without forcing it; force() must follow for durability. The day-file
	 * rollover stays under the same lock as the write. */
	long write(Map rec)throws IOException{
		// Encoding and checksumming happen outside the lock, so concurrent writers share the lock
		// only for the file write.
		byte[] b=Values.encode(rec); CRC32 crc=new CRC32(); crc.update(b);
		ByteBuffer buf=ByteBuffer.allocate(8+b.length);
		// The CRC is stored as a signed int. read() masks it back with 0xffffffffL, so a CRC of
		// 0xF0000000 compares as 4026531840 and not as a negative value.
		buf.putInt(b.length); buf.putInt((int)crc.getValue()); buf.put(b); buf.flip();
		synchronized(this){
			String today=new SimpleDateFormat("yyyyMMdd").format(new Date());
			if(ch==null||!today.equals(day)){
				// This runs under this record's lock, so no write can slip into the old file
				// between its force and its close.
				if(ch!=null)closeForced();       // the previous day's file is forced before it is closed
				day=today;
				ch=FileChannel.open(new File(dir,day+".log").toPath(),StandardOpenOption.CREATE,StandardOpenOption.WRITE,StandardOpenOption.APPEND);
			}
			while(buf.hasRemaining())ch.write(buf);
			// Sequence numbers keep rising across day files. force() compares them with forced,
			// not with file positions.
			return ++written;
		}
	}
	/** Forces every record written so far. */
	void forceWritten()throws IOException{
		long mine;
		synchronized(this){mine=written;}
		force(mine);
	}
	/** Makes every record written up through mine durable. A caller whose
	 * record an earlier force already covered returns without forcing again. */
	void force(long mine)throws IOException{
		synchronized(force_lock){
			// Group commit: one force covers every record written up to upto. Writers whose record
			// is already covered return without forcing.
			if(forced.get()>=mine)return;
			FileChannel c; long upto;
			// The channel and upto are read together under the write lock, so the force covers at
			// least upto. Later records are covered by a later call.
			synchronized(this){c=ch;upto=written;}
			// a ClosedChannelException means closeForced() forced and closed the
			// channel meanwhile; when that covered mine there is nothing to do,
			// otherwise the failure is rethrown
			try{
				// A null channel means closeForced() ran and no write has reopened a file since.
				if(c==null)throw new ClosedChannelException(); // closed meanwhile; the catch decides
				c.force(false);
			}catch(ClosedChannelException e){
				if(forced.get()>=mine)return;
				throw e;
			}
			// Max keeps forced from going backwards when closeForced() has already advanced it
			// further.
			forced.accumulateAndGet(upto,Math::max);
		}
	}
	/** Forces and closes the open channel, detaching it from {@link #ch} first. */
	void closeForced()throws IOException{
		// The channel is detached first, so even if force or close throws, the next write opens a
		// fresh file.
		FileChannel c=ch; ch=null;
		try{
			c.force(false);
			forced.accumulateAndGet(written,Math::max);
		}finally{
			c.close();
		}
	}
	List<Map> read(int days)throws IOException{
		ArrayList<Map> out=new ArrayList();
		String[] names=dir.list(); if(names==null)return out; Arrays.sort(names);
		// Names are yyyyMMdd.log, so sorting by name sorts by day. The cutoff day's file compares
		// greater than the bare day string, so it is read; days=0 reads only today's file.
		String from=new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()-(long)days*86400000L));
		for(String n:names){
			if(!n.endsWith(".log")||n.compareTo(from)<0)continue;
			try(FileChannel c=FileChannel.open(new File(dir,n).toPath(),StandardOpenOption.READ)){
				long len=c.size(),pos=0;ByteBuffer h=ByteBuffer.allocate(8);
				while(pos+8<=len){
					h.clear();c.read(h,pos);h.flip();int k=h.getInt();long crc=h.getInt()&0xffffffffL;
					// A negative length or a frame running past the end of the file means a torn
					// write. The rest of the file is skipped.
					if(k<0||pos+8+k>len)break;                  // torn tail
					ByteBuffer b=ByteBuffer.allocate(k);c.read(b,pos+8);
					CRC32 cc=new CRC32();cc.update(b.array());
					if(cc.getValue()!=crc)break;                // corrupt: stop at the last good frame
					// A frame that decodes to something other than a map is skipped, but reading
					// carries on past it.
					Object v=Values.decode(b.array());if(v instanceof Map)out.add((Map)v);
					pos+=8+k;
				}
			}
		}
		return out;
	}
	void purge(int days){
		String[] names=dir.list(); if(names==null)return;
		String from=new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()-(long)days*86400000L));
		// The same cutoff as read(): only files strictly before the cutoff day are deleted.
		for(String n:names)if(n.endsWith(".log")&&n.compareTo(from)<0)new File(dir,n).delete();
	}
	/**
	 * The channel is null afterwards, so a later write reopens today's file.
	 */
	synchronized void close(){ try{ if(ch!=null)closeForced(); }catch(IOException e){} ch=null; }
}
