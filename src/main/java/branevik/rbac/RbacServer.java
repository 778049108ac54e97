/*
 * Connects the shared RBAC library to this server. init() runs once: it installs a URL parser and
 * an audit reporter into the library's static hooks, loads roles, reads the guard modes and runs a
 * self-test. The other methods answer the library and the RBAC classes: a session's connection and
 * user name, whether any Administrator role holder exists, the protected file paths, and an Actor
 * carrying path and endpoint policies for a principal. Answers are cached by time: Administrator
 * presence and protected paths for sixty seconds, VFS roots for fifteen.
 */
package branevik.rbac;

import com.branevik.client.VRL;
import com.branevik.rbac.Actor;
import com.branevik.rbac.Catalog;
import com.branevik.rbac.Current;
import com.branevik.rbac.EndpointPolicy;
import com.branevik.rbac.PathPolicy;
import com.branevik.rbac.Resolver;
import com.branevik.rbac.Scope;

import branevik.handlers.Common;
import branevik.handlers.ConfigFolder;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.handlers.UserTools;
import branevik.server.ServerStatus;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/** What the shared RBAC library asks the server for: URL parsing, reporting, the user's conn and name, group membership, VFS roots,
 * profile URLs and the protected paths.
 */
public class RbacServer{
	static boolean inited=false;
	/**
	 * One resolver is shared by every Actor, so they all share its VFS cache.
	 */
	public static final ServerResolver resolver=new ServerResolver();
	static Vector protectedCache=null;
	static long protectedTime=0;
	
	public synchronized static void init(){
		if(inited) return;
		// Set before the work, so if a later step throws, init is not tried again.
		inited=true;
		Catalog c=Catalog.get();
		// A catalog error is only logged; init carries on.
		if(c.error!=null)
			Log.log("SERVER", 0, "RBAC: "+c.error+" Role holders and tokens are refused everything until it loads.");
		
		// Each method has a fallback when parsing fails: "" for scheme, null for host, -1 for port
		// and "/" for path.
		Scope.parser=new Scope.UrlParser(){
			public String scheme(String url){
				try{ return(new VRL(url).getProtocol().toLowerCase()); }catch(Exception e){ return(""); }
			}
			public String host(String url){
				try{
					String h=new VRL(url).getHost();
					// IPv6 brackets are stripped, so "[::1]" gives "::1".
					if(h!=null && h.startsWith("[") && h.endsWith("]")) h=h.substring(1, h.length()-1);
					return(h);
				}catch(Exception e){ return(null); }
			}
			public int port(String url){
				try{ return(new VRL(url).getPort()); }catch(Exception e){ return(-1); }
			}
			public String path(String url){
				try{ return(new VRL(url).getPath()); }catch(Exception e){ return("/"); }
			}
		};
		Current.reporter=new Current.Reporter(){
			public void report(String event, com.branevik.rbac.Actor actor, String detail, String reason, boolean refused){
				// The refused flag picks the outcome text, "refused" or "would refuse". The IP is
				// filled in only when the actor's principal is a Principal.
				AuditLog.write(event, actor==null ? "" : actor.toString(), "", detail, refused ? "refused" : "would refuse", reason,
					(actor!=null && actor.principal instanceof Principal) ? ((Principal)actor.principal).ip : "");
			}
		};
		RoleStore.load();
		refreshSettings();
		SelfTest.run();
	}
	
	public static void refreshSettings(){
		Current.pathMode=mode(ServerStatus.SG("rbac_path_guard"));
		Current.endpointMode=mode(ServerStatus.SG("rbac_endpoint_guard"));
	}
	
	static String mode(String s){
		s=s==null ? "" : s.trim().toLowerCase();
		// Anything but off or enforce becomes report, including null, empty or misspelled values;
		// " Enforce " trims and lowers to "enforce".
		if(s.equals("off") || s.equals("enforce")) return(s);
		return("report");
	}
	
	/** Whether logins keep their legacy admin flags; on unless rbac_legacy_flags is false. */
	public static boolean legacyFlagsOn(){
		// Only "false", in any case and with spaces trimmed, turns them off; an empty or other
		// value keeps them on.
		return(!ServerStatus.SG("rbac_legacy_flags").trim().equalsIgnoreCase("false"));
	}
	
	public static String connOf(SessionCrush s){
		String c=s.server_item==null ? "MainUsers" : s.server_item.getProperty("linkedServer", "MainUsers");
		// With @AutoDomain the connection is the part after the last @ of the user name, so
		// "name@dom" gives "dom". A name with no @ keeps "@AutoDomain".
		if(c.equals("@AutoDomain")){
			String n=s.uiSG("user_name");
			if(n.indexOf('@')>=0) c=n.substring(n.lastIndexOf('@')+1);
		}
		return(c);
	}
	
	public static String nameOf(SessionCrush s){
		String n=s.uiSG("user_name");
		// A name starting with @ (index 0) is kept whole. Otherwise "name@dom" gives "name".
		if(s.server_item!=null && s.server_item.getProperty("linkedServer", "").equals("@AutoDomain") && n.indexOf('@')>0)
			n=n.substring(0, n.lastIndexOf('@'));
		return(n);
	}
	
	static long adminCheckTime=0;
	static boolean adminExists=false;
	/** Whether any user holds the Administrator role; the answer is cached for one minute. */
	public synchronized static boolean administratorExists(){
		long now=System.currentTimeMillis();
		// True and false answers are both held for the minute.
		if(now-adminCheckTime<60000) return(adminExists);
		boolean found=false;
		try{
			branevik.server.ServerStatus thisObj=branevik.server.ServerStatus.thisObj;
			Vector groups=branevik.server.ServerStatus.VG("server_groups");
			for(int x=0; groups!=null && x<groups.size() && !found; x++){
				String conn=groups.elementAt(x).toString();
				Vector names=new Vector();
				UserTools.refreshUserList(conn, names);
				for(int y=0; y<names.size() && !found; y++){
					Properties u=UserTools.ut.getUser(conn, names.elementAt(y).toString(), true);
					// The role list is stripped of spaces, lower-cased and wrapped in commas, so
					// "Admin, Administrator" matches but "superadministrator" does not.
					if(u!=null && ("," + u.getProperty("rbac_roles", "").replace(" ", "").toLowerCase() + ",").indexOf(",administrator,")>=0)
						found=true;
				}
			}
		}catch(Exception e){
			// When the users cannot be read, no Administrator is assumed, so legacy CONNECT is kept.
			Log.log("SERVER", 0, "RBAC: could not look for an Administrator role holder; legacy CONNECT keeps counting: "+e);
			found=false;
		}
		// A failed lookup is cached as false too, so legacy CONNECT keeps counting for the next
		// minute.
		adminExists=found;
		adminCheckTime=now;
		return(found);
	}
	
	public synchronized static Vector protectedPaths(){
		if(protectedCache!=null && System.currentTimeMillis()-protectedTime<60000) return(protectedCache);
		PathPolicy pp=new PathPolicy();
		// Each pair is a system property naming a base folder plus a suffix added to it; an empty
		// suffix protects the base itself.
		String[][] parts={
			{"crushmft.users", ""},
			{"crushmft.backup", "backup/"},
			{"crushmft.plugins", "plugins/"},
			{"crushmft.home", "release.txt"},
			{"crushmft.home", Common.productName()+".jar"},
			{"crushmft.home", "CrushLauncher.jar"},
			{"crushmft.web", "WebInterface/"},
			{"crushmft.web", "localizations/"},
			{"crushmft.stats", "statsDB/"},
			{"crushmft.stats", "stats/"},
			{"crushmft.stats", "stats.XML"},
			{"crushmft.stats", "stats_crush"},
			{"crushmft.stats", "activity/"},
			{"crushmft.sync", "syncsDB/"},
			{"crushmft.search", "searchDB/"}
		};
		for(int x=0; x<parts.length; x++){
			String base=System.getProperty(parts[x][0]);
			// Bases that are unset or blank are skipped.
			if(base!=null && !base.trim().equals("")) pp.protect(base+parts[x][1]);
		}
		// The jobs folder is added both with and without the trailing slash.
		pp.protect(branevik.server.ServerStatus.SG("jobs_location")+"jobs/");
		pp.protect(branevik.server.ServerStatus.SG("jobs_location")+"jobs");
		pp.protect(branevik.rbac.AuditLog.path());
		pp.protect(branevik.server.ServerStatus.SG("log_location"));
		pp.protect(Common.logsFolder());
		pp.protect(branevik.server.ServerStatus.SG("user_log_location"));
		pp.protect(branevik.server.ServerStatus.SG("temp_accounts_path"));
		pp.protect(branevik.server.ServerStatus.SG("previews_path"));
		pp.protect(branevik.server.ServerStatus.SG("password_salt_location"));
		pp.protect(branevik.server.ServerStatus.SG("cert_path"));
		pp.protect(branevik.server.ServerStatus.SG("pgp_keystore_url"));
		pp.protect(branevik.server.ServerStatus.SG("activity_path"));
		
		/// < the prefs files and keystores in the prefs folder
		String prefs=System.getProperty("crushmft.prefs", "./");
		String[] files={"prefs.XML", "split_prefs", "builtin.jks", "passfile"};
		for(int x=0; x<files.length; x++) pp.protect(prefs+files[x]);
		// The config folder is protected only when own() says so.
		if(branevik.handlers.ConfigFolder.own()) pp.protect(branevik.handlers.ConfigFolder.path());
		String home=System.getProperty("crushmft.home", "./");
		for(int x=0; x<ConfigFolder.PREFS_NAMES.length; x++) pp.protect(prefs+ConfigFolder.PREFS_NAMES[x]);
		for(int x=0; x<ConfigFolder.SSH_NAMES.length; x++) pp.protect(prefs+ConfigFolder.SSH_NAMES[x]);
		for(int x=0; x<ConfigFolder.HOME_NAMES.length; x++) pp.protect(home+ConfigFolder.HOME_NAMES[x]);
		/// < any prefs copy, keystore or key file found in the prefs folder
		File[] pf=new File(prefs).listFiles();
		for(int x=0; pf!=null && x<pf.length; x++){
			String n=pf[x].getName().toLowerCase();
			// Names are lower-cased first, so for example "Prefs_old.XML", "server.P12" and
			// "ssh_host_rsa_key" all match.
			if((n.startsWith("prefs") && n.endsWith(".xml")) || n.endsWith(".jks") || n.endsWith(".pfx") || n.endsWith(".p12") || n.endsWith(".key") || n.startsWith("ssh_host_"))
				pp.protect(pf[x].getPath());
		}
		pp.protect(System.getProperty("crushmft.home", "./")+Common.productName()+".jar");
		pp.protect(System.getProperty("java.home"));
		Vector servers=branevik.server.ServerStatus.VG("server_list");
		for(int x=0; servers!=null && x<servers.size(); x++){
			Properties item=(Properties)servers.elementAt(x);
			Enumeration keys=item.keys();
			while(keys.hasMoreElements()){
				String k=keys.nextElement().toString();
				String v=item.getProperty(k, "");
				// The value must look like a file path: starting with "/" or "./", or a drive
				// letter followed by ":\" or ":/" at index 1.
				if((k.toLowerCase().indexOf("key")>=0 || k.toLowerCase().indexOf("keystore")>=0)
						&& (v.startsWith("/") || v.startsWith("./") || v.indexOf(":\\")==1 || v.indexOf(":/")==1))
					pp.protect(v);
			}
		}
		/// < extra paths from the rbac_protected_paths setting, separated by ; or ,
		String[] extra=branevik.server.ServerStatus.SG("rbac_protected_paths").replace(',', ';').split(";");
		for(int x=0; x<extra.length; x++) pp.protect(extra[x]);
		
		// The cache holds the policy's own Vector, and callers get that same object until it
		// expires.
		protectedCache=pp.protectedPaths;
		protectedTime=System.currentTimeMillis();
		return(protectedCache);
	}
	
	public static Actor actorFor(Principal p){
		/// < root-equivalent users without a token are not restricted
		if(p==null || p.isRootEquivalent() && p.token==null) return(null);
		String storage=p.storageScope();
		Actor a=new Actor();
		a.kind=p.token!=null ? "token" : "user";
		a.name=p.label();
		a.rootEquivalent=false;
		// Each new Actor gets the protected paths, from the cache while it is fresh.
		a.paths=new PathPolicy(protectedPaths(), storage, resolver);
		a.endpoints=new EndpointPolicy(storage, resolver);
		a.principal=p;
		return(a);
	}
	
	/** Answers group membership, VFS roots (cached for 15 seconds) and profile URLs for the library. */
	public static class ServerResolver implements Resolver{
		/**
		 * Maps "CONN/USER", upper-cased, to {time stored, Vector of VFS URLs}.
		 */
		final Hashtable cache=new Hashtable();
		
		public boolean isMember(String conn, String group, String user){
			try{
				Properties groups=UserTools.getGroups(conn);
				if(groups==null) return(false);
				for(Enumeration keys=groups.keys(); keys.hasMoreElements();){
					String k=keys.nextElement().toString();
					// Group names match case-insensitively, and every key is scanned, so keys that
					// differ only by case are all checked.
					if(!k.equalsIgnoreCase(group)) continue;
					/// < only Vector members are compared; other values are skipped
					Object o=groups.get(k);
					if(!(o instanceof Vector)) continue;
					Vector v=(Vector)o;
					for(int x=0; x<v.size(); x++)
						if(v.elementAt(x).toString().trim().equalsIgnoreCase(user)) return(true);
				}
				return(false);
			}catch(Exception e){ Log.log("SERVER", 1, e); return(false); }
		}
		
		public Vector vfsUrls(String conn, String user){
			String key=conn.toUpperCase()+"/"+user.toUpperCase();
			Object[] o=(Object[])cache.get(key);
			// An entry older than 15 seconds is fetched again and overwrites the old one.
			if(o!=null && System.currentTimeMillis()-((Long)o[0]).longValue()<15000) return((Vector)o[1]);
			Vector v=UserTools.vfsTopUrls(conn, user);
			cache.put(key, new Object[]{Long.valueOf(System.currentTimeMillis()), v});
			return(v);
		}
		
		public String profileUrl(String name){
			/// < an unresolved profile keeps the {connect_start} marker and gives null
			try{
				String u=new VRL("{connect_start}"+name+"{connect_end}").toString();
				if(u==null || u.startsWith("{connect_start}")) return(null);
				return(u);
			}catch(Exception e){ return(null); }
		}
		
		/**
		 * Drops every cached VFS root, so the next vfsUrls call for each user fetches fresh ones.
		 */
		public void clear(){ cache.clear(); }
	}
}
