package branevik.handlers.log;

import com.branevik.client.CertPinStore;
import com.branevik.utils.syslog.SyslogConfig;
import com.branevik.utils.syslog.SyslogSender;
import com.branevik.utils.syslog.SyslogSeverity;

import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;

import java.util.Properties;
import java.util.Vector;

/**
 * A target sending every record to syslog through SyslogConfig /
 * SyslogSender: RFC 3164 or 5424 headers, newline or octet-counting
 * framing, UDP/TCP/TLS with certificate pinning. Its format decides the
 * record shape; a null format sends the raw log line.
 */
public class LogTargetSyslog extends LogTarget
	{
	final Vector senders=new Vector();

	public LogTargetSyslog(Properties config)
		{
		super(config);
		//one sender per host
		String[] hosts=SG(config,"host","").split(",");
		int default_port=IG(config,"port",514);
		for(int x=0;x<hosts.length;x++)
			{
			String h=hosts[x].trim();
			if(h.equals(""))
				continue;
			//host[:port] or [v6addr]:port
			int port=default_port;
			// "[::1]:6514" gives host ::1 and port 6514. A bracketed host without ":port" uses the
			// default. An unbracketed value with more than one colon is taken whole as the host,
			// with the default port.
			if(h.startsWith("[") && h.indexOf("]")>0)
				{
				String rest=h.substring(h.indexOf("]")+1);
				h=h.substring(1,h.indexOf("]"));
				if(rest.startsWith(":"))
					port=Integer.parseInt(rest.substring(1).trim());
				}
			else if(h.indexOf(':')>0 && h.indexOf(':')==h.lastIndexOf(':'))
				{
				// A non-numeric port throws NumberFormatException out of the constructor.
				port=Integer.parseInt(h.substring(h.indexOf(':')+1).trim());
				h=h.substring(0,h.indexOf(':')).trim();
				}
			SyslogConfig c=new SyslogConfig();
			c.setProtocol(SG(config,"protocol","UDP"));
			c.setHost(h);
			c.setPort(port);
			c.setCharset(SG(config,"encoding","UTF-8"));
			c.setFacility(SG(config,"facility","USER"));
			c.setIdent(SG(config,"ident","CrushMFT"));
			if(!SG(config,"local_name","").equals(""))
				c.setLocalName(SG(config,"local_name",""));
			// Only the literal "false" turns these off; any other value keeps them on.
			c.setSendLocalName(!SG(config,"send_local_name","true").equals("false"));
			c.setSendLocalTimestamp(!SG(config,"send_timestamp","true").equals("false"));
			//this target defaults to the classic RFC 3164 header
			c.setFormat(SG(config,"header","rfc3164").equalsIgnoreCase("rfc5424")?SyslogConfig.Format.RFC5424:SyslogConfig.Format.LEGACY);
			// Only "octet", in any case, selects octet counting. Anything else gives newline
			// framing.
			c.setFraming(SG(config,"framing","newline").equalsIgnoreCase("octet")?SyslogConfig.Framing.OCTET_COUNTING:SyslogConfig.Framing.NEWLINE);
			c.setMaxMessageLength(IG(config,"max_length",8192));
			//structured (SIEM) output may be truncated; a raw log line is not
			c.setTruncateMessage(format!=null);
			//bounded send queue
			c.setMaxQueueSize(10000);
			if(c.getProtocol()==SyslogConfig.Protocol.TLS)
				{
				try
					{
					//certificate pinning for the syslog host; hostname
					//verification is turned off
					c.setSslSocketFactory(CertPinStore.pinningSocketFactory("syslog",h));
					c.setVerifyHostname(false);
					}
				catch(Exception e)
					{
					// A pinning setup failure stops construction, naming the host.
					throw new IllegalArgumentException("syslog over TLS to "+h+": "+e,e);
					}
				}
			senders.addElement(new SyslogSender(c));
			}
		if(senders.size()==0)
			throw new IllegalArgumentException("no syslog host");
		}

	@Override
	protected void deliver(long time,String tag,String record,String data,int syslog_severity)
		{
		//syslog output requires the Monitoring feature
		if(!Licensing.has(Feature.MONITORING))
			{
			// Reported on every refused record.
			Licensing.refused(Feature.MONITORING,"syslog output");
			return;
			}
		//one line per message - escape line breaks in raw log lines
		if(format==null && record!=null && (record.indexOf('\n')>=0 || record.indexOf('\r')>=0))
			record=record.replace("\r","\\r").replace("\n","\\n");
		// INFO is used when no severity has the given code. Otherwise the last matching entry
		// wins.
		SyslogSeverity sev=SyslogSeverity.INFO;
		SyslogSeverity[] all=SyslogSeverity.values();
		for(int x=0;x<all.length;x++)
			if(all[x].code==syslog_severity)sev=all[x];
		for(int x=0;x<senders.size();x++)
			{
			// One record can count a drop per host. refreshCounters later replaces these counts
			// with the senders' totals.
			if(!((SyslogSender)senders.elementAt(x)).log(sev,record))
				dropped.incrementAndGet();
			}
		}

	public void refreshCounters()
		{
		long s=0,d=0;
		for(int x=0;x<senders.size();x++)
			{
			SyslogSender sender=(SyslogSender)senders.elementAt(x);
			s+=sender.getSentCount();
			d+=sender.getDroppedCount();
			String err=sender.getConfig().getHost()+":"+sender.getConfig().getPort()+" "+sender.getLastError();
			if(sender.getLastError()!=null && !err.equals(last_error))
				{
				last_error=err;
				last_error_time=System.currentTimeMillis();
				}
			}
		// set, not add: the senders hold the running totals.
		sent.set(s);
		dropped.set(d);
		}

	@Override
	public void flush()
		{
		// Waits up to 5000 ms per sender. An interrupt stops the loop and skips the counter
		// refresh.
		for(int x=0;x<senders.size();x++)
			{
			try
				{
				((SyslogSender)senders.elementAt(x)).flush(5000);
				}
			catch(InterruptedException e)
				{
				Thread.currentThread().interrupt();
				return;
				}
			}
		refreshCounters();
		}

	@Override
	public void shutdown()
		{
		for(int x=0;x<senders.size();x++)
			((SyslogSender)senders.elementAt(x)).close();
		// Refreshed after close, so the final sender counts are kept.
		refreshCounters();
		}
	}
