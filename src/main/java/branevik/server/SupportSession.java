package branevik.server;

import branevik.handlers.Log;

import java.io.InputStream;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Properties;

public class SupportSession
{
	/** Site flags that make an account a limited administrator: any of these
	 *  puts it under support_session_limited_admins rather than
	 *  support_session_web_users. (CONNECT) is checked on its own before these. */
	static final String[] LIMITED_ADMIN_ROLES=
	{
		"(USER_ADMIN)",
		"(USER_EDIT)",
		"(USER_VIEW)",
		"(JOB_EDIT)",
		"(JOB_VIEW)",
		"(JOB_LIST)",
		"(JOB_RUN)",
		"(JOB_MONITOR)",
		"(JOB_LIST_HISTORY)",
		"(SERVER_VIEW)",
		"(SERVER_EDIT)",
		"(PREF_VIEW)",
		"(PREF_EDIT)",
		"(REPORT_VIEW)",
		"(REPORT_EDIT)",
		"(REPORT_RUN)",
		"(SHARE_VIEW)",
		"(SHARE_EDIT)",
		"(LOG_ACCESS)",
		"(UPDATE_RUN)"
	};

	/** Largest request body passed on, and largest answer accepted, in characters and bytes. */
	static final int MAX_BODY=1024*1024*4;
	static final int MAX_ANSWER=1024*1024*8;
	/** Limits on what the page may write to the server log. */
	static final int MAX_LOG_LINES=50;
	static final int MAX_LOG_LINE=300;

	static HttpClient client=null;

	public static boolean enabled()
	{
		return ServerStatus.BG("support_session_enabled");
	}

	public static boolean allowed(String site)
	{
		// Without a usable origin nobody is allowed, whatever the flags say.
		if(!enabled() || origin()==null)
			return false;
		if(site.indexOf("(CONNECT)")>=0)
			return true;
		for(int x=0;x<LIMITED_ADMIN_ROLES.length;x++)
		{
			// The first limited role found decides the answer. Such an account never falls back to
			// support_session_web_users.
			if(site.indexOf(LIMITED_ADMIN_ROLES[x])>=0)
				return ServerStatus.BG("support_session_limited_admins");
		}
		return ServerStatus.BG("support_session_web_users");
	}

	/** The configured support server as an origin, scheme://host[:port], or null
	 *  if it isn't one. Only https is accepted, or http to localhost/127.0.0.1;
	 *  any user info, query, fragment or path other than "/" is refused. */
	public static String origin()
	{
		try
		{
			URI u=new URI(ServerStatus.SG("support_session_url").trim());
			String scheme=u.getScheme()==null?"":u.getScheme().toLowerCase();
			String host=u.getHost();
			if(host==null || host.equals(""))
				return null;
			// local is tested before the host is lowercased, so only a lowercase localhost may use
			// http.
			boolean local=host.equals("localhost") || host.equals("127.0.0.1");
			if(!scheme.equals("https") && !(scheme.equals("http") && local))
				return null;
			if(u.getRawUserInfo()!=null || u.getRawQuery()!=null || u.getRawFragment()!=null)
				return null;
			String path=u.getRawPath()==null?"":u.getRawPath();
			if(!path.equals("") && !path.equals("/"))
				return null;
			return scheme+"://"+host.toLowerCase()+(u.getPort()>0?":"+u.getPort():"");
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/** The origin and its matching ws:/wss: origin, for a CSP header ("" when
	 *  disabled or not configured). */
	public static String cspSources()
	{
		if(!enabled())
			return "";
		String o=origin();
		if(o==null)
			return "";
		return o+" "+(o.startsWith("https://")?"wss://"+o.substring(8):"ws://"+o.substring("http://".length()));
	}

	/** Handles one support session request. status answers for anyone; the other
	 *  actions need allowed(). ping checks this server can reach the support
	 *  server, join/send/recv/end are passed on to it, and log writes cleaned
	 *  lines to the server log. Returns the JSON reply, or null for an action not
	 *  handled or not allowed. */
	public static String handle(Properties request,String site,String user,String ip)
	{
		String action=request.getProperty("action","");
		boolean allowed=allowed(site);
		if(action.equals("status"))
		{
			StringBuffer sb=new StringBuffer("{\"enabled\":").append(enabled()).append(",\"allowed\":").append(allowed);
			// The origin, version and user name go only to someone allowed.
			if(allowed)
			{
				sb.append(",\"url\":").append(q(origin()));
				sb.append(",\"version\":").append(q(ServerStatus.version_info_str+ServerStatus.sub_version_info_str));
				sb.append(",\"user\":").append(q(user));
			}
			return sb.append("}").toString();
		}
		if(!allowed)
			return null;
		if(action.equals("ping"))
		{
			try
			{
				HttpResponse<Void> resp=client().send(HttpRequest.newBuilder(URI.create(origin()+"/live-api/ping")).timeout(java.time.Duration.ofSeconds(8)).GET().build(),HttpResponse.BodyHandlers.discarding());
				if(resp.statusCode()==200)
					return "{\"ok\":true}";
				return "{\"ok\":false,\"error\":"+q("the support server answered HTTP "+resp.statusCode())+"}";
			}
			catch(Exception e)
			{
				Log.log("SERVER",1,"SUPPORT_SESSION: this server cannot reach "+origin()+": "+reason(e));
				return "{\"ok\":false,\"error\":"+q(reason(e))+"}";
			}
		}
		if(action.equals("join") || action.equals("send") || action.equals("recv") || action.equals("end"))
		{
			String body=request.getProperty("body","");
			// The length is counted in chars against MAX_BODY, which is 4194304.
			if(body.length()>MAX_BODY)
				return "{\"proxy_error\":\"too large\"}";
			try
			{
				// recv waits up to 35 seconds and the other actions up to 20.
				HttpRequest req=HttpRequest.newBuilder(URI.create(origin()+"/live-api/"+action)).timeout(java.time.Duration.ofSeconds(action.equals("recv")?35:20)).header("Content-Type","text/plain;charset=utf-8").POST(HttpRequest.BodyPublishers.ofString(body,StandardCharsets.UTF_8)).build();
				HttpResponse<InputStream> resp=client().send(req,HttpResponse.BodyHandlers.ofInputStream());
				// every failure below is answered as a proxy_error, never thrown
				byte[] b;
				// The body stream is closed even when the status is not 200.
				try(InputStream in=resp.body())
				{
					if(resp.statusCode()!=200)
						return "{\"proxy_error\":"+q("the support server answered HTTP "+resp.statusCode())+"}";
					// Reading one byte past MAX_ANSWER (8 MiB) shows that an answer is too large
					// without reading all of it.
					b=in.readNBytes(MAX_ANSWER+1);
				}
				if(b.length>MAX_ANSWER)
					return "{\"proxy_error\":\"answer too large\"}";
				String answer=new String(b,StandardCharsets.UTF_8).trim();
				if(!answer.startsWith("{"))
					return "{\"proxy_error\":\"unexpected answer\"}";
				if(action.equals("join") && answer.indexOf("\"t\":\"joined\"")>=0)
					Log.log("SERVER",0,"SUPPORT_SESSION: user="+user+" ip="+ip+" joined through this server");
				return answer;
			}
			catch(Exception e)
			{
				return "{\"proxy_error\":"+q(reason(e))+"}";
			}
		}
		if(action.equals("log"))
		{
			String[] lines=request.getProperty("lines","").split("\n");
			// At most MAX_LOG_LINES (50) lines are written and the rest are dropped. Lines that
			// are empty after cleaning are skipped.
			for(int x=0;x<lines.length && x<MAX_LOG_LINES;x++)
			{
				String line=clean(lines[x]);
				if(!line.equals(""))
					Log.log("SERVER",0,"SUPPORT_SESSION: user="+user+" ip="+ip+" "+line);
			}
			return "{\"ok\":true}";
		}
		return null;
	}

	static synchronized HttpClient client()
	{
		// Redirects are never followed, so every request stays on the checked origin. The client
		// is built once and shared by all requests.
		if(client==null)
			client=HttpClient.newBuilder().connectTimeout(java.time.Duration.ofSeconds(8)).followRedirects(HttpClient.Redirect.NEVER).proxy(ProxySelector.getDefault()).build();
		return client;
	}

	/** A short sentence naming why the support server could not be reached, from
	 *  the innermost cause. */
	static String reason(Throwable e)
	{
		Throwable t=e;
		// The cause != t test stops at an exception that names itself as its cause.
		while(t.getCause()!=null && t.getCause()!=t)
			t=t.getCause();
		String name=t.getClass().getSimpleName();
		// Names are matched by simple name, so a class of the same name from any package is
		// treated alike.
		if(name.equals("HttpConnectTimeoutException") || name.equals("HttpTimeoutException") || name.equals("SocketTimeoutException"))
			return "connection timed out";
		if(name.equals("UnknownHostException"))
			return "the name could not be resolved (DNS)";
		if(name.equals("ConnectException"))
			return "connection refused or blocked";
		if(name.startsWith("SSL"))
			return "TLS failed ("+clean(String.valueOf(t.getMessage()))+")";
		return clean(name+(t.getMessage()==null?"":": "+t.getMessage()));
	}

	/** Control characters become spaces, and the result is cut to MAX_LOG_LINE
	 *  characters and trimmed. */
	static String clean(String s)
	{
		StringBuffer sb=new StringBuffer();
		// The limit applies before trimming, so the result can be shorter than MAX_LOG_LINE. A
		// 400-character line becomes at most 300.
		for(int x=0;x<s.length() && sb.length()<MAX_LOG_LINE;x++)
		{
			char c=s.charAt(x);
			// Control characters, newlines among them, become spaces, so one posted line stays one
			// log line.
			sb.append(c<32 || c==127 ? ' ' : c);
		}
		return sb.toString().trim();
	}

	/** A JSON string literal, or null. Quotes and backslashes are escaped; control
	 *  characters, <, >, & and the line/paragraph separators become \\u escapes. */
	static String q(String s)
	{
		if(s==null)
			return "null";
		StringBuffer sb=new StringBuffer("\"");
		for(int x=0;x<s.length();x++)
		{
			char c=s.charAt(x);
			if(c=='"' || c=='\\')
				sb.append('\\').append(c);
			else if(c<32 || c=='<' || c=='>' || c=='&' || c=='\u2028' || c=='\u2029')
				sb.append(String.format("\\u%04x",(int)c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}
}
