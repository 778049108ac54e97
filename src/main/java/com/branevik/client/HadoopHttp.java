package com.branevik.client;

import com.branevik.rbac.EndpointPolicy;
import com.branevik.utils.http.AuthChallenges;
import com.branevik.utils.http.AuthorityCookies;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;
import com.branevik.utils.kerberos.KerberosErrors;
import com.branevik.utils.kerberos.KerberosException;
import com.branevik.utils.kerberos.KerberosLogin;
import com.branevik.utils.kerberos.ServicePrincipal;
import com.branevik.utils.kerberos.SpnegoInitiator;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The HTTP side of the Hadoop client: every HTTP call it makes, the SPNEGO exchange that 
 * authenticates it, the cookie jar, the redirect check, and the error text built from a response.
 */
class HadoopHttp{
	
	/** The logger this client writes to. */
	interface Log{
		public void log(String category, int level, String msg);
	}
	
	final Properties config;
	final Log log;
	KerberosLogin kerberos=null;
	HadoopHttp(Properties config, Log log){
		this.config=config;
		this.log=log;
	}
	
	/** The scheme half of an http URL. */
	static String scheme(String url_str){
		return url_str.regionMatches(true, 0, "https://", 0, 8)?"https":"http";
	}
	
	/** scheme://host:port, with the host lower-cased. */
	static String authority(String url_str){
		VRL v=new VRL(url_str);
		return scheme(url_str) + "://" + v.getHost().toLowerCase(Locale.ROOT) + ":" + v.getPort();
	}
	
	/** Resolve a Location against the URL it came from, so a relative Location still works. */
	static String resolve(String base, String location){
		try{
			return new URI(base).resolve(location).toString();
		}catch(Exception e){
			// A Location that cannot be resolved is returned as is and still goes through
			// redirectRefused.
			return location;
		}
	}
	
	/** Open a connection with the settings every request here shares; PUT and POST start with an empty body. */
	URLConnection open(String method, String url_str) throws IOException{
		URLConnection urlc=URLConnection.openRemote(url_str, URLConnection.requestConfig(config));
		urlc.setRequestMethod(method);
		urlc.setUseCaches(true);
		urlc.setRequestProperty("Content-Type", null);
		urlc.setRequestProperty("Accept", null);
		urlc.setForceTls(true);
		urlc.setUseGlobalProxy(false);
		if(method.equals("PUT")||method.equals("POST"))
			urlc.setLength(0);
		return urlc;
	}
	
	/** Whether a missing mutual-authentication token is tolerated, rejected, or not asked for at all. */
	String mutualPolicy(){
		String p=config.getProperty("kerberos_mutual_auth","true").trim().toLowerCase(Locale.ROOT);
		// Any value other than strict or false, including an empty one, means true.
		return p.equals("strict")||p.equals("false")?p:"true";
	}
	
	/** The target a GSS context is opened against, cached for a minute. */
	final HashMap spn_cache=new HashMap();
	ServicePrincipal spn(String host, int port, String scheme){
		String key=scheme + "://" + host + ":" + port;
		Object[] cached=(Object[])spn_cache.get(key);
		// Each entry is {time, principal}; one older than 60000 ms is rebuilt from the current
		// config.
		if(cached!=null&&System.currentTimeMillis()-((Long)cached[0]).longValue()<60000)
			return (ServicePrincipal)cached[1];
		ServicePrincipal sp=ServicePrincipal.forHttp(host, port, scheme, 
			config.getProperty("kerberos_service_principal", ""),
			!config.getProperty("kerberos_canonicalize_host", "true").equalsIgnoreCase("false"),
			!config.getProperty("kerberos_strip_port", "true").equalsIgnoreCase("false"));
		spn_cache.put(key, new Object[]{ System.currentTimeMillis(), sp });
		return sp;
	}
	
	/** The SPNEGO client for a host.  kerberos_mech=krb5 picks raw Kerberos over SPNEGO, and 
	 * kerberos_mutual_auth=false turns mutual authentication off. */
	SpnegoInitiator initiator(String host, int port, String scheme){
		return new SpnegoInitiator(kerberos, spn(host, port, scheme),
			!config.getProperty("kerberos_mech", "spnego").equalsIgnoreCase("krb5"),
			!mutualPolicy().equals("false"));
	}
	
	/** Authorities that have answered with a Negotiate challenge. */
	final Properties challenged=new Properties();
	/** Whether to send a Negotiate token before the server asks for one. */
	boolean preemptive(String auth, String scheme, boolean own){
		String p=config.getProperty("kerberos_preemptive", "auto").trim().toLowerCase(Locale.ROOT);
		if(p.equals("false"))
			return false;
		if(challenged.containsKey(auth))
			return true;
		// auto and true both send once an authority has challenged; true also sends first for own
		// https requests.
		return p.equals("true")&&own&&scheme.equals("https");
	}
	
	/** The Authorization header the context produced; sent[0] tells send() whether a token went out. */
	String token(SpnegoInitiator sp, boolean[] sent){
		try{
			String h=sp.authorization();
			sent[0]=true;
			return h;
		}catch(KerberosException e){
			// The reason is kept in last_problem so detail() can add it to a 401 or 403 error.
			sent[0]=false;
			last_problem=e.getMessage();
			log.log("HTTP_CLIENT",0,"Negotiate: " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Send a request and answer its challenges: a first Negotiate challenge is answered with a token, 
	 * a ticket refused with 403 gets one fresh context, and a successful Kerberos response is checked 
	 * for mutual authentication.
	 */
	URLConnection send(String method, String url_str, boolean own) throws IOException{
		VRL v=new VRL(url_str);
		String scheme=scheme(url_str);
		String host=v.getHost();
		int port=v.getPort();
		String auth=authority(url_str);
		boolean answered=false;
		boolean refusal_retried=false;
		// Each retry (answering a challenge, retrying a 403 refusal) can happen at most once, so
		// three passes cover both.
		for(int attempt=0; attempt<3; attempt++){
			URLConnection urlc=open(method, url_str);
			// A failed request other than GET is not replayed automatically, so a write is never
			// repeated.
			if(!method.equals("GET"))
				urlc.setResendOnFailure(false);
			// The cookie jar is sent whenever it holds something for this authority.
			String cookie=cookies.header(scheme, host, port);
			if(cookie!=null)
				urlc.setRequestProperty("Cookie", cookie);
			// A token goes out after a challenge was answered or a 403 retry, and preemptively
			// only when no cookie is sent, since a cookie for this authority stands in for the
			// token.
			SpnegoInitiator sp=kerberos!=null&&(answered||refusal_retried||cookie==null&&preemptive(auth, scheme, own))
				?initiator(host, port, scheme):null;
			boolean[] sent={false};
			if(sp!=null)
				urlc.setAttemptHeaders(n -> token(sp, sent));
			int code=urlc.getResponseCode();
			if(code==-1){
				urlc.disconnect();
				throw new IOException("Hadoop: no HTTP response from " + host);
			}
			Vector set_cookies=urlc.getHeaderFields("Set-Cookie");
			for(int x=0; x<set_cookies.size(); x++)
				cookies.store(scheme, host, port, set_cookies.elementAt(x).toString());
			AuthChallenges.Challenge negotiate=AuthChallenges.find(AuthChallenges.parse(urlc.getHeaderFields("WWW-Authenticate")), "Negotiate");
			if(code==401&&negotiate!=null)
				challenged.put(auth, "true");
			// A first Negotiate challenge is answered with a fresh token, dropping a stale hadoop.auth cookie.
			if(kerberos!=null&&!answered&&code==401&&negotiate!=null&&(!sent[0]||cookie!=null)){
				answered=true;
				// Without this the retry would carry the same hadoop.auth cookie and be refused
				// again.
				if(cookie!=null)
					cookies.remove(scheme, host, port, "hadoop.auth");
				if(sp!=null)
					sp.dispose();
				urlc.disconnect();
				continue;
			}
			// && binds tighter than ||, so any 401 after a token is a refusal, while a 403 counts
			// only when isRefusal says so; the body is read only for 403.
			if(sent[0]&&(code==401||code==403
				&&KerberosErrors.isRefusal(403, urlc.getResponseMessage(), body(urlc)))){
				// sp is not null here because sent[0] is only set by token() on a live initiator.
				last_problem="the server refused the Kerberos ticket for "+sp.target().display()
					+" as "+kerberos.principal()+" ("+statusLine(urlc)+")";
				log.log("HTTP_CLIENT",0,"Negotiate: " + host + " refused the Kerberos ticket for "
					+sp.target().display()+" ("+statusLine(urlc)+")");
				// A ticket refused with 403 gets one fresh context.
				if(code==403&&!refusal_retried){
					refusal_retried=true;
					sp.dispose();
					urlc.disconnect();
					continue;
				}
				sp.dispose();
				return urlc;
			}
			if(sp!=null&&sent[0]&&code>=200&&code<400){
				// A cookie counts as trusted only if this authority already proved itself; a
				// verified response adds the authority to verified_auth.
				try{
					if(mutual(sp, negotiate, host, cookie!=null&&verified_auth.contains(auth)))
						verified_auth.add(auth);
				}catch(IOException e){
					sp.dispose();
					urlc.disconnect();
					throw e;
				}
			}else if(own&&kerberos!=null&&mutualPolicy().equals("strict")&&code>=200&&code<400
				&&(cookie==null||!verified_auth.contains(auth))){
				if(sp!=null)
					sp.dispose();
				urlc.disconnect();
				throw new IOException("Hadoop Kerberos: "+host+" answered without proving itself with Kerberos "
					+"(kerberos_mutual_auth=strict)");
			}
			if(sp!=null)
				sp.dispose();
			if(sent[0])
				last_problem="";
			return urlc;
		}
		throw new IOException("Hadoop: no HTTP response from " + host);
	}
	
	/** Authorities whose responses have proven themselves with a mutual authentication token. */
	final Set<String> verified_auth=ConcurrentHashMap.newKeySet();
	/** Verify the server's mutual authentication token as kerberos_mutual_auth asks. */
	boolean mutual(SpnegoInitiator sp, AuthChallenges.Challenge negotiate, String host, boolean trusted_cookie) throws IOException{
		String policy=mutualPolicy();
		if(policy.equals("false"))
			return false;
		try{
			boolean verified=sp.verify(negotiate==null?null:negotiate.token68);
			// Under strict, a missing token is accepted only when a trusted cookie was sent.
			if(!verified&&policy.equals("strict")&&!trusted_cookie)
				throw new IOException("Hadoop Kerberos: "+host+" sent no mutual authentication token "
					+"(kerberos_mutual_auth=strict)");
			return verified;
		}catch(KerberosException e){
			if(policy.equals("strict"))
				throw new IOException("Hadoop Kerberos: "+e.getMessage(), e);
			log.log("HTTP_CLIENT",0,"Negotiate: "+host+"'s mutual authentication token does not verify: "
				+e.getMessage());
			return false;
		}
	}
	
	String last_problem="";
	
	/**
	 * Why a redirect target is refused, or null when it may be followed: only http and https are 
	 * followed, and a host that resolves to a closed address must be the same machine as the original host.
	 */
	static String redirectRefused(String target, String own_url){
		String lower=target.trim().toLowerCase(Locale.ROOT);
		if(!lower.startsWith("http://")&&!lower.startsWith("https://"))
			return "only http and https are followed";
		String host=new VRL(target).getHost();
		String own=new VRL(own_url).getHost();
		if(host==null||host.equals(""))
			return "no host";
		// The original host name is always allowed.
		if(host.equalsIgnoreCase(own))
			return null;
		InetAddress[] to;
		// A host that does not resolve is not refused here.
		try{to=InetAddress.getAllByName(host);}catch(Exception e){return null;}
		List<InetAddress> mine=null;
		for(int x=0;x<to.length;x++){
			String closed=EndpointPolicy.closedAddress(to[x].getHostAddress());
			if(closed==null)
				continue;
			// The original host is resolved at most once, and only when a closed address turns up;
			// if it fails, every closed address is refused.
			if(mine==null){
				try{mine=Arrays.asList(InetAddress.getAllByName(own));}catch(Exception e){mine=Collections.emptyList();}
			}
			// A closed address shared with the original host is allowed.
			if(mine.contains(to[x]))
				continue;
			// Name the host rather than its address in the reason.
			return closed.replace("host "+to[x].getHostAddress()+" ","host "+host+" ")
				+", and not the machine of "+own;
		}
		return null;
	}
	
	/**
	 * Follow up to 10 redirects, checking each target first; a target on the same authority as the 
	 * previous hop is treated as the cluster's own.
	 */
	URLConnection follow(URLConnection urlc, String url_str) throws IOException{
		String current=url_str;
		for(int hop=0; hop<10; hop++){
			int code=urlc.getResponseCode();
			if(code!=301&&code!=302&&code!=303&&code!=307&&code!=308)
				return urlc;
			String location=urlc.getHeaderField("Location");
			if(location==null||location.trim().equals(""))
				return urlc;
			String next=resolve(current, location.trim());
			urlc.disconnect();
			// Every hop is checked against the first URL, not the previous hop.
			String refused=redirectRefused(next, url_str);
			if(refused!=null)
				throw new IOException("Hadoop: refusing the redirect to "
					+URLConnection.redactLine(new VRL(next).safe())+": "+refused);
			log.log("HADOOP",2,"Hadoop redirect:"+URLConnection.redactLine(next));
			// own decides preemptive tokens and the strict mutual check for the next hop.
			urlc=send("GET", next, authority(next).equals(authority(current)));
			current=next;
		}
		urlc.disconnect();
		throw new IOException("Hadoop: more than 10 redirects from " + URLConnection.redactLine(url_str));
	}
	
	final AuthorityCookies cookies=new AuthorityCookies();
	
	/**
	 * Stream a chunked PUT to the Location a CREATE redirected to.  Cookies and Kerberos go along only 
	 * when the Location is on the same authority as the CREATE; the status is checked on close().
	 */
	OutputStream put(String location, String create_url) throws IOException{
		String refused=redirectRefused(location, create_url);
		if(refused!=null)
			throw new IOException("Hadoop: refusing the CREATE redirect to "
				+URLConnection.redactLine(new VRL(location).safe())+": "+refused);
		VRL v=new VRL(location);
		String scheme=scheme(location);
		String host=v.getHost();
		int port=v.getPort();
		URLConnection urlc=open("PUT", location);
		// Length -1 with chunked streaming lets the upload size stay unknown.
		urlc.setLength(-1);
		urlc.setResendOnFailure(false);
		urlc.setDoOutput(true);
		urlc.setUseChunkedStreaming(true);
		urlc.setRequestProperty("Content-Type", "application/octet-stream");
		final SpnegoInitiator[] negotiator={null};
		// Cookies and tokens never go to another authority.
		if(authority(location).equals(authority(create_url))){
			String cookie=cookies.header(scheme, host, port);
			if(cookie!=null)
				urlc.setRequestProperty("Cookie",cookie);
			// Only an authority that already challenged gets a token, since a streamed body cannot
			// be resent after a 401.
			if(kerberos!=null&&!config.getProperty("kerberos_preemptive", "auto").equalsIgnoreCase("false")
				&&challenged.containsKey(authority(location))){
				SpnegoInitiator sp=initiator(host, port, scheme);
				negotiator[0]=sp;
				boolean[] sent={false};
				urlc.setAttemptHeaders(n -> token(sp, sent));
			}
		}
		OutputStream out=urlc.getOutputStream();
		return new OutputStream(){
			boolean closed=false;
			IOException failed=null;
			public void write(int i) throws IOException{
				// One byte goes through the array write so failures are handled in one place.
				write(new byte[]{ (byte)i }, 0, 1);
			}
			public void write(byte[] b, int off, int len) throws IOException{
				// After the first failure every write rethrows the same exception.
				if(failed!=null)
					throw failed;
				try{
					out.write(b, off, len);
				}catch(IOException e){
					failed=failure(e);
					throw failed;
				}
			}
			/** A write into a connection the server has already answered fails as a broken pipe - 
			 * report the server's status instead when it can be read. */
			IOException failure(IOException e){
				try{
					// Bounds the wait for a status on a connection already broken.
					urlc.setReadTimeout(5000);
					int code=urlc.getResponseCode();
					// -1 means no response, so the original error is reported instead.
					if(code>0)
						return new IOException("Hadoop: Upload - " + statusLine(urlc) + detail(urlc, code), e);
				}catch(Exception e1){}
				return new IOException("Hadoop: Upload - " + e.getMessage(), e);
			}
			public void flush() throws IOException{
				out.flush();
			}
			public void close() throws IOException{
				// close() is idempotent; a second call does nothing.
				if(closed)
					return;
				closed=true;
				if(failed!=null){
					urlc.disconnect();
					if(negotiator[0]!=null)
						negotiator[0].dispose();
					throw failed;
				}
				try{
					out.close();
					// The response to the upload reports whether the write succeeded.
					int code=urlc.getResponseCode();
					if(code==-1)
						throw new IOException("Hadoop: Upload - no HTTP response from " + host);
					if(code<200||code>299)
						throw new IOException("Hadoop: Upload - " + statusLine(urlc) + detail(urlc, code));
				}catch(SocketTimeoutException e){
					throw new IOException("Timeout closing hadoop file...", e);
				}finally{
					// The connection is dropped whether the status was good, bad or unread.
					urlc.disconnect();
					if(negotiator[0]!=null)
						negotiator[0].dispose();
				}
			}
		};
	}
	
	/**
	 * Weak keys let an entry go once its connection is no longer referenced.
	 */
	final WeakHashMap bodies=new WeakHashMap();
	
	/** The response body, read once and cached per connection. */
	String body(URLConnection urlc) throws IOException{
		// Cached because a response stream can be consumed only once, while isRefusal and detail()
		// may both need the body.
		synchronized(bodies){
			String b=(String)bodies.get(urlc);
			if(b!=null)
				return b;
		}
		String b=URLConnection.consumeResponse(urlc.getInputStream());
		synchronized(bodies){
			bodies.put(urlc, b);
		}
		return b;
	}
	
	/** Collapse whitespace so the text fits on one line. */
	static String oneLine(String s){
		return s==null?"":s.replaceAll("\\s+"," ").trim();
	}
	
	static String snippet(String body){
		body=oneLine(body);
		// A 200-character body gives its first 150 characters plus "...".
		return body.length()>150?body.substring(0,150)+"...":body;
	}
	
	/** The Content-Type header, or (none). */
	static String contentType(URLConnection urlc){
		String t=urlc.getHeaderField("Content-Type");
		return t==null?"(none)":t;
	}
	
	/**
	 * Extra text for an error: the authentication the server asked for, the last Kerberos problem, and 
	 * the server's RemoteException or the start of the body.
	 */
	String detail(URLConnection urlc, int code){
		String detail="";
		try{
			if(code==401){
				Vector challenges=urlc.getHeaderFields("WWW-Authenticate");
				// The first word of the first challenge, e.g. "Negotiate abc" gives Negotiate.
				String scheme=challenges.size()==0?"":challenges.elementAt(0).toString().trim().split(" ")[0];
				detail+=" (the server asked for " + (scheme.equals("")?"authentication":scheme) + ")";
				// auth_security defaults to false.
				if(scheme.equalsIgnoreCase("Negotiate")&&config.getProperty("auth_security","false").equals("false"))
					detail+=" - the server requires Kerberos but auth_security is off";
				else if(scheme.equalsIgnoreCase("Negotiate"))
					detail+=" - the Kerberos (SPNEGO) ticket was refused or could not be obtained; "
						+ "the KDC needs a service principal for "+spn(urlc.getURL().getHost(),
						urlc.getURL().getPort(),
						urlc.getURL().getProtocol().equalsIgnoreCase("https")?"https":"http").display();
			}
			if((code==401||code==403)&&!last_problem.equals(""))
				detail+=" (" + last_problem + ")";
			String body=body(urlc);
			Object o=JSONValue.parse(body);
			// A Hadoop error body is a JSON object with a RemoteException object holding exception
			// and message.
			if(o instanceof JSONObject&&((JSONObject)o).get("RemoteException") instanceof JSONObject){
				JSONObject re=(JSONObject)((JSONObject)o).get("RemoteException");
				detail+=" - "+re.get("exception")+": "+oneLine(""+re.get("message"));
			}else if(!body.trim().equals("")){
				detail+=" (Content-Type "+contentType(urlc)+", body starts: "+snippet(body)+")";
			}
		}catch(Exception e){
			detail+=" (could not read the response: " + e + ")";
		}
		return detail;
	}
	
	static String statusLine(URLConnection urlc){
		try{
			return urlc.getStatusLine();
		}catch(IOException e){
			// A status line that cannot be read shows as -1, matching the no-response code.
			return "HTTP/1.1 -1";
		}
	}
}
