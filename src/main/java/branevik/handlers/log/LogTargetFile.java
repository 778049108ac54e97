package branevik.handlers.log;

import com.branevik.client.File_S;

import branevik.server.ServerStatus;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Records to a local file, append-only, rolling by size: at roll_mb the
 * file becomes .1 (shifting the older copies along, keeping roll_count of
 * them) and a fresh file is opened. Records are one line each with
 * embedded line breaks folded to spaces.
 */
public class LogTargetFile extends QueuedLogTarget
	{
	final File_S file;
	final long roll_bytes;
	final int roll_count;

	BufferedWriter out=null;
	long size=0;

	public LogTargetFile(Properties config)
		{
		super(config,"file");
		String path=SG(config,"path","");
		if(path.equals(""))
			throw new IllegalArgumentException("no file path");
		file=new File_S(ServerStatus.change_vars_to_values_static(path,null,null,null));
		// At least 1 MB. The value is widened to long before multiplying, so roll_mb 4096 gives
		// 4294967296 bytes without int overflow.
		roll_bytes=(long)Math.max(1,IG(config,"roll_mb",100))*1024L*1024L;
		// 0 keeps no copies: a roll deletes the full file.
		roll_count=Math.max(0,IG(config,"roll_count",10));
		start();
		}

	@Override
	protected void write(ArrayList batch) throws Exception
		{
		if(out==null)
			open();
		for(int x=0;x<batch.size();x++)
			{
			Rec r=(Rec)batch.get(x);
			//records may contain line breaks
			String line=(r.record.indexOf('\n')>=0 || r.record.indexOf('\r')>=0)?r.record.replace('\r',' ').replace('\n',' '):r.record;
			try
				{
				out.write(line);
				out.write('\n');
				// Counts chars, not UTF-8 bytes.
				size+=line.length()+1;
				sent.incrementAndGet();
				}
			catch(Exception e)
				{
				//the unwritten remainder of the batch is counted as dropped
				dropped.addAndGet(batch.size()-x);
				// out becomes null, so the next batch reopens the file.
				closeFile();
				throw e;
				}
			if(size>=roll_bytes)
				roll();
			}
		}

	void open() throws Exception
		{
		if(file.getParentFile()!=null)
			file.getParentFile().mkdirs();
		// Appending continues from the existing size, so a restart still rolls at the same limit.
		size=(file.exists()?file.length():0);
		out=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file,true),"UTF8"),65536);
		}

	void roll() throws Exception
		{
		closeFile();
		if(roll_count==0)
			new File_S(file.getPath()).delete();
		else
			{
			// Oldest first, so the renames never collide. With roll_count 3: .3 is deleted, .2
			// becomes .3, .1 becomes .2, and the file becomes .1.
			new File_S(file.getPath()+"."+roll_count).delete();
			for(int x=roll_count-1;x>=1;x--)
				{
				File_S f=new File_S(file.getPath()+"."+x);
				if(f.exists())
					f.renameTo(new File_S(file.getPath()+"."+(x+1)));
				}
			file.renameTo(new File_S(file.getPath()+".1"));
			}
		open();
		}

	//flush buffered lines to the file while idle
	@Override
	protected void idle()
		{
		try
			{
			if(out!=null)
				out.flush();
			}
		catch(Exception e)
			{
			error(e);
			// The next write reopens the file.
			closeFile();
			}
		}

	void closeFile()
		{
		try
			{
			if(out!=null)
				out.close();
			}
		catch(Exception e)
			{
			error(e);
			}
		out=null;
		}

	@Override
	protected void close()
		{
		closeFile();
		}
	}
