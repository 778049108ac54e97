package branevik.handlers.log;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Records to the server console, one line each, flushed after each batch.
 */
public class LogTargetConsole extends QueuedLogTarget
	{
	public LogTargetConsole(Properties config)
		{
		super(config,"console");
		start();
		}

	@Override
	protected void write(ArrayList batch)
		{
		// One print per batch, presized at about 200 chars a record. sent is counted only after
		// the flush returns.
		StringBuilder sb=new StringBuilder(batch.size()*200);
		for(int x=0;x<batch.size();x++)
			sb.append(((Rec)batch.get(x)).record).append('\n');
		System.out.print(sb);
		System.out.flush();
		sent.addAndGet(batch.size());
		}
	}
