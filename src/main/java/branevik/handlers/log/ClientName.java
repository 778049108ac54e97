package branevik.handlers.log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//Short client/product label derived from a user agent string. Anything that
//does not match a known pattern falls back to a trimmed copy of the raw string.
public class ClientName {
	//Ordered match list: most specific first (browsers list the ones they are
	//not after), the first pattern that matches wins.
	static final Pattern[] BROWSERS=new Pattern[] {
			Pattern.compile("(Edg)/(\\d+)"),
			Pattern.compile("(OPR)/(\\d+)"),
			Pattern.compile("(Firefox)/(\\d+)"),
			Pattern.compile("(Chrome)/(\\d+)"),
			//Safari: the version comes before the product token, so group 1 is
			//the version here (handled in of())
			Pattern.compile("Version/(\\d+)[.\\d]* (?:Mobile/\\S+ )?(Safari)"),
			Pattern.compile("(curl)/(\\d+)"),
			Pattern.compile("(Wget)/(\\d+)"),
			//the BraneVik client family - version token optional
			Pattern.compile("(CrushClient|CrushDrive|CrushMFTDrive|BraneVikDrive|CrushSync|CrushDrop|CrushTunnel)[/ ]?(\\d+)?"),
			Pattern.compile("(WinSCP)[_/ ](\\d+)"),
			Pattern.compile("(FileZilla)[_/ ](\\d+)"),
			Pattern.compile("(Cyberduck)/(\\d+)"),
			Pattern.compile("(Transmit)/(\\d+)"),
			Pattern.compile("(Microsoft-WebDAV-MiniRedir)/(\\d+)"),
			Pattern.compile("(python-requests)/(\\d+)"),
			Pattern.compile("(Java)/(\\d+)"),
			Pattern.compile("(Go-http-client)/(\\d+)"),
			Pattern.compile("(aws-cli)/(\\d+)"),
			Pattern.compile("(rclone)/v?(\\d+)")};

	//"SSH-2.0-PuTTY_Release_0.74": the part after the protocol-version prefix is
	//the software version token (see RFC 4253), so this takes that instead
	static final Pattern SSH=Pattern.compile("SSH-2\\.0-(\\S+)");

	/**
	 * Best short client/product name found in a user agent string, "" if none.
	 * Browser agents come out as "Product version" ("Chrome 120"), scanned in the
	 * order they appear (edge, opera, firefox, chrome, safari, curl, wget) so
	 * chrome-style agents that also carry a safari token report as chrome. SSH
	 * clients come out as the full SSH version token ("PuTTY_Release_0.74"). Anything
	 * unrecognized comes back as the trimmed (120 char) original string.
	 */
	public static String of(String agent)
	{
		// A null agent gives "" rather than an exception.
		if(agent==null)
			return("");
		// Trimmed first, so a whitespace-only agent also returns "".
		agent=agent.trim();
		if(agent.isEmpty())
			return("");
		
		//check ssh before the ordered matches, since a protocol signature is
		//more precise than any product token found inside it
		Matcher ms=SSH.matcher(agent);
		// find(), not matches(): the signature may sit anywhere in the string.
		if(ms.find())
			return(cut(ms.group(1)));
		
		Matcher m=null;
		// The x==4 check below is tied to the Safari pattern's position in BROWSERS. Reordering or
		// inserting entries before it means moving that index too.
		for(int x=0;x<BROWSERS.length;x++)
		{
			m=BROWSERS[x].matcher(agent);
			
			//not found, try the next one
			if(!m.find())
				continue;
			
			//safari found - its version is in group 1
			if(x==4)
				return("Safari "+m.group(1));
			
			// Every pattern has two groups. Group 2 is null only when the optional BraneVik
			// version is absent, so "CrushSync" stays "CrushSync" while "CrushDrive/11" becomes
			// "CrushDrive 11".
			String v=(m.groupCount()>1?m.group(2):null);
			String n=m.group(1);
			//display names for the abbreviated browser tokens
			if(n.equals("Edg"))
				 n="Edge";
			if(n.equals("OPR"))
				 n="Opera";
			
			// Only leading digits are captured, so "Chrome/120.0.6099.71" gives "Chrome 120".
			return(v==null?n:n+" "+v);
		}
		return(cut(agent));
	}

	//keep the fallback short - agents can be long
	static String cut(String s)
	{
		// A 300-char agent keeps its first 120 chars.
		return(s.length()>120?s.substring(0,120):s);
	}
}
