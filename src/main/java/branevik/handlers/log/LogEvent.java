package branevik.handlers.log;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Structured event emitted to the configured SIEM log targets.
 * Common fields are first-class properties; anything else rides in extra.
 * Pure value object: formatters read the fields.
 */
public class LogEvent
	{
	static final AtomicLong seq=new AtomicLong();
	/**
	 * boot is the load time in base 36, so ids ("<boot>-1", "<boot>-2", ...) differ across runs
	 * that load this class at different milliseconds. seq starts at 0, so the first id ends in
	 * "-1".
	 */
	static final String boot=Long.toString(System.currentTimeMillis(),36);

	public static final String OK="success";
	public static final String FAIL="failure";
	public static final String UNKNOWN="unknown";

	public final long time;
	public final String id;
	public final String category;		//auth, file, admin, security, server, log
	public final String action;

	public String outcome=UNKNOWN;
	public int severity=3;				//0-10 scale
	public String message="";

	public String user="";
	public String ip="";
	public String port="";
	public String bind_port="";
	public String protocol="";
	public String session="";
	public String server_group="";
	public String path="";
	public String name="";
	public String size="";
	//set for move/rename actions
	public String old_path="";
	public String old_name="";
	public String reason="";
	public String command="";
	//rename destination
	public String target="";
	//log tag (SERVER, ALERT, ERROR, ...) for category=log
	public String tag="";
	//log level for category=log
	public int level=0;

	public final LinkedHashMap<String,String> extra=new LinkedHashMap<String,String>();

	public LogEvent(String category,String action,long time)
		{
		this.category=category;
		this.action=action;
		this.time=time;
		this.id=boot+"-"+seq.incrementAndGet();
		}

	/**
	 * Null and empty values are skipped, so extra only holds non-empty entries. A repeated key
	 * replaces the value but keeps its first position.
	 */
	public LogEvent put(String key,String value)
		{
		if(value!=null && !value.equals(""))
			extra.put(key,value);
		return(this);
		}

	static String n(String s)
		{
		return(s==null?"":s);
		}

	/**
	 * The directory part of this event's path ("/" for entries in the root,
	 * "" when there is no directory part).
	 */
	public String directory()
		{
		// "/a/b/c.txt" and "/a/b/c/" give "/a/b"; "/x" and "/" give "/"; "x" and "" give "".
		String p=n(path);
		if(p.endsWith("/") && p.length()>1)
			p=p.substring(0,p.length()-1);
		int i=p.lastIndexOf('/');
		if(i<=0)
			return(i==0?"/":"");
		return(p.substring(0,i));
		}
	
	public static boolean isIp(String val)
		{
		if(val==null || val.equals("") || val.length()>45)
			return(false);
		// With a colon present, the only check is that every char is a hex digit, '.' or ':'.
		if(val.indexOf(':')>=0)
			{
			for(int x=0;x<val.length();x++)
				{
				char c=val.charAt(x);
				if(c!=':' && c!='.' && !(c>='0' && c<='9') && !(c>='a' && c<='f') && !(c>='A' && c<='F'))
					return(false);
				}
			return(true);
			}
		// Limit -1 keeps trailing empty parts, so "1.2.3." fails the four-part test.
		String[] parts=val.split("\\.",-1);
		if(parts.length!=4)
			return(false);
		for(int x=0;x<4;x++)
			{
			if(parts[x].length()==0 || parts[x].length()>3)
				return(false);
			for(int i=0;i<parts[x].length();i++)
				{
				if(parts[x].charAt(i)<'0' || parts[x].charAt(i)>'9')
					return(false);
				}
			// At most three digits, so parseInt cannot overflow. Leading zeros such as "010" pass.
			if(Integer.parseInt(parts[x])>255)
				return(false);
			}
		return(true);
		}
	
	public static boolean isNumber(String val)
		{
		// At most 18 digits, so the value always fits in a long. Signs and spaces are rejected.
		if(val==null || val.equals("") || val.length()>18)
			return(false);
		for(int x=0;x<val.length();x++)
			{
			if(val.charAt(x)<'0' || val.charAt(x)>'9')
				return(false);
			}
		return(true);
		}

	//map the engine's 0-10 severity onto the syslog scale (RFC 3164)
	public int syslogSeverity()
		{
		// Default severity 3 maps to 6; severity 7 maps to 3.
		if(severity>=9)return(2);		//critical
		if(severity>=7)return(3);		//error
		if(severity>=5)return(4);		//warning
		if(severity>=4)return(5);		//notice
		return(6);						//informational
		}
	}
