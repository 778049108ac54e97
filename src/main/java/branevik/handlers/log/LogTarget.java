package branevik.handlers.log;

import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;

import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One configured log output. Two entry points: line() for the unstructured
 * log line stream, event() for structured events. Subclasses implement the
 * delivery.
 */
public abstract class LogTarget
	{
	public final Properties config;
	public final String id;
	public final String name;
	//null = raw-line stream only
	public final SiemFormat format;
	/**
	 * A category list such as "(auth)(file)". wantsEvent looks for "(category)" with the
	 * parentheses, so one name cannot match inside another.
	 */
	final String events;
	//always true without a format; with one only when log_lines=true
	final boolean log_lines;

	public final AtomicLong sent=new AtomicLong();
	public final AtomicLong dropped=new AtomicLong();
	public volatile String last_error="";
	public volatile long last_error_time=0;

	protected LogTarget(Properties config)
		{
		this.config=config;
		this.id=config.getProperty("id","");
		this.name=config.getProperty("name","");
		this.format=SiemFormat.forName(config.getProperty("format","branevik"));
		this.events=config.getProperty("events","(auth)(file)(admin)(security)(server)");
		this.log_lines=(format==null?true:config.getProperty("log_lines","false").equals("true"));
		}

	public String formatName()
		{
		return(format==null?"branevik":format.name());
		}

	public boolean wantsEvents()
		{
		// A blank events list turns off structured events even when a format is set.
		return(format!=null && !events.trim().equals(""));
		}

	public boolean wantsEvent(LogEvent e)
		{
		return(format!=null && events.indexOf("("+e.category+")")>=0);
		}

	//structured (SIEM) output is gated on the Monitoring feature
	static boolean siemAllowed()
		{
		if(Licensing.has(Feature.MONITORING))
			return(true);
		// Called on every refused record, not once.
		Licensing.refused(Feature.MONITORING,"SIEM log formats");
		return(false);
		}

	/**
	 * Unstructured log line. Without a structured format (format=null) it is
	 * delivered as "tag|data"; with one, the text (date prefix removed) is
	 * wrapped in a category=log event and rendered through the format.
	 */
	public void line(String tag,int level,long time,String data,int date_len)
		{
		if(!log_lines)
			return;
		//gate before building and formatting the event
		if(format!=null && !siemAllowed())
			return;
		if(format==null)
			{
			// Raw lines at level 2 and above go out as syslog 7; the rest go out as 6.
			deliver(time,tag,tag+"|"+data,data,(level>=2?7:6));
			return;
			}
		// The action is the lowercased tag, so "SERVER" becomes "server".
		LogEvent e=new LogEvent("log",tag.toLowerCase(),time);
		e.tag=tag;
		e.level=level;
		// The prefix is cut only when date_len is shorter than the line. Otherwise the whole line
		// is kept.
		e.message=(date_len>0 && date_len<data.length()?data.substring(date_len):data);
		e.outcome=LogEvent.UNKNOWN;
		// ERROR and ALERT give 7, which is syslog 3. Other tags give 1, 2 or 3 by level, all of
		// which are syslog 6.
		e.severity=(tag.equals("ERROR")?7:(tag.equals("ALERT")?7:(level>=2?1:(level==1?2:3))));
		String text=format.format(e);
		deliver(time,tag,text,text,e.syslogSeverity());
		}

	public void event(LogEvent e)
		{
		// The category filter runs before the licence check, so unselected events never report a
		// refusal.
		if(!wantsEvent(e))
			return;
		if(!siemAllowed())
			return;
		String text=format.format(e);
		deliver(e.time,e.category+"."+e.action,text,text,e.syslogSeverity());
		}

	/**
	 * Hand one record to the transport. record is the formatted record
	 * ("tag|data" for the raw line stream), data is the raw text of the line
	 * (the same as record for structured formats).
	 */
	protected abstract void deliver(long time,String tag,String record,String data,int syslog_severity);

	public void flush()
		{
		}

	public void shutdown()
		{
		}

	//number of queued and not yet delivered items - 0 for synchronous targets
	public int queued()
		{
		return(0);
		}

	protected void error(Throwable t)
		{
		last_error=t.toString();
		last_error_time=System.currentTimeMillis();
		}

	//stable text of the string-valued settings, sorted by key, for detecting
	//definition changes
	public static String fingerprint(Properties p)
		{
		// TreeMap sorts the keys, so equal settings give equal text whatever the hash order.
		// keys() skips Properties defaults, and non-String values are left out.
		TreeMap<String,String> s=new TreeMap<String,String>();
		Enumeration<?> keys=p.keys();
		while(keys.hasMoreElements())
			{
			Object k=keys.nextElement();
			Object v=p.get(k);
			if(v instanceof String)
				s.put(k.toString(),(String)v);
			}
		return(s.toString());
		}

	//helpers for subclasses - misconfigured values fall back to the default
	static String SG(Properties p,String key,String def)
		{
		String s=p.getProperty(key,def);
		return(s==null?def:s.trim());
		}

	static int IG(Properties p,String key,int def)
		{
		try
			{
			// Blank or non-numeric values give def. Surrounding spaces are trimmed, so " 42 "
			// gives 42.
			return(Integer.parseInt(p.getProperty(key,""+def).trim()));
			}
		catch(Exception e)
			{
			return(def);
			}
		}
	}
