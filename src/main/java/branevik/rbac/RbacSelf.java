package branevik.rbac;

import com.branevik.rbac.Catalog;
import com.branevik.rbac.Target;

import branevik.handlers.Log;
import branevik.handlers.SessionCrush;

import java.util.Enumeration;
import java.util.Properties;

/** Rights a user has over their own session outside the VFS, such as changing the password, running a plugin or archiving files,
 * applied as site flags and user properties at login.
 */
public class RbacSelf{
	/// < permission and the site flags it grants
	static final String[][] SITE_FLAGS={
		{"self.password.change", "(SITE_PASS)"},
		{"self.password.reset", "(SITE_EMAILPASSWORD)"},
		{"plugins.run", "(SITE_PLUGIN)"},
		{"server.proxy.use", "(SITE_PROXY)"},
		{"files.posix.set", "(SITE_CHMOD)(SITE_CHOWN)(SITE_CHGRP)"},
		{"files.archive", "(SITE_ZIP)"},
		{"files.list.hidden", "(SITE_DOT)"}
	};
	
	/// < permission and the user property it sets to true
	static final String[][] PROPERTIES={
		{"agents.run", "agent_mode"}
	};
	
	public static void applyAtLogin(SessionCrush s){
		try{
			if(s==null || s.user==null) return;
			// Legacy flags are stripped before the token and role checks, so only a token or role
			// can give them back.
			if(!RbacServer.legacyFlagsOn()) withoutLegacyFlags(s);
			// A token session is set from the token alone and skips the account's roles.
			if(s.rbac_token!=null){ applyToken(s); return; }
			if(s.user.getProperty("rbac_roles", "").trim().equals("")) return;
			Principal p=Principal.forUser(RbacServer.connOf(s), RbacServer.nameOf(s), s.user);
			if(!p.hasRoles()) return;
			
			String site=s.user.getProperty("site", "");
			// This path only adds flags, so flags the account already has are kept.
			for(int x=0; x<SITE_FLAGS.length; x++){
				if(!Authz.can(p, SITE_FLAGS[x][0], Target.user(p.conn, p.name)).allowed) continue;
				String flags=SITE_FLAGS[x][1];
				// Splits a flag list at each ')'. For example,
				// "(SITE_CHMOD)(SITE_CHOWN)(SITE_CHGRP)" gives three flags, and each is added only
				// when missing.
				while(flags.indexOf(')')>0){
					String f=flags.substring(0, flags.indexOf(')')+1);
					flags=flags.substring(f.length());
					if(site.toUpperCase().indexOf(f)<0) site+=f;
				}
			}
			s.user.put("site", site);
			
			for(int x=0; x<PROPERTIES.length; x++){
				if(Authz.can(p, PROPERTIES[x][0], Target.user(p.conn, p.name)).allowed)
					s.user.put(PROPERTIES[x][1], "true");
			}
		}catch(Exception e){
			// A failure is logged and does not stop the login.
			Log.log("SERVER", 1, e);
		}
	}
	
	/** Removes the account's legacy flags and sets the site flags and properties from the token's permissions alone. */
	static void applyToken(SessionCrush s){
		Principal p=Principal.forSession(s);
		String site=s.user.getProperty("site", "");
		Enumeration e=Catalog.get().legacyFlags.keys();
		while(e.hasMoreElements()) site=withoutFlag(site, "("+e.nextElement()+")");
		for(int x=0; x<SITE_FLAGS.length; x++){
			boolean allowed=Authz.can(p, SITE_FLAGS[x][0], Target.user(p.conn, p.name)).allowed;
			String flags=SITE_FLAGS[x][1];
			while(flags.indexOf(')')>0){
				String f=flags.substring(0, flags.indexOf(')')+1);
				flags=flags.substring(f.length());
				// Every listed flag is removed first, so a granted flag appears once and a refused
				// one stays gone.
				site=withoutFlag(site, f);
				if(allowed) site+=f;
			}
		}
		s.user.put("site", site);
		// Properties are set to "true" or "false" here, while the role path only ever sets "true".
		for(int x=0; x<PROPERTIES.length; x++)
			s.user.put(PROPERTIES[x][1], String.valueOf(Authz.can(p, PROPERTIES[x][0], Target.user(p.conn, p.name)).allowed));
	}
	
	/** Strips the legacy admin flags from the session's user when rbac_legacy_flags is off. */
	static void withoutLegacyFlags(SessionCrush s){
		/// < CONNECT is kept while no Administrator role holder exists
		boolean keepConnect=!RbacServer.administratorExists();
		String site=s.user.getProperty("site", ""), before=site;
		Enumeration e=Catalog.get().legacyFlags.keys();
		while(e.hasMoreElements()){
			String f=e.nextElement().toString();
			if(keepConnect && f.equalsIgnoreCase("CONNECT")) continue;
			site=withoutFlag(site, "("+f+")");
		}
		if(!site.equals(before)){
			s.user.put("site", site);
			Log.log("SERVER", 1, "RBAC: rbac_legacy_flags is off: "+RbacServer.nameOf(s)+" logs in without its admin flags");
		}
	}
	
	/**
	 * Removes every copy and ignores case. For example, withoutFlag("(site_pass)(SITE_ZIP)",
	 * "(SITE_PASS)") gives "(SITE_ZIP)".
	 */
	static String withoutFlag(String site, String flag){
		int i;
		while((i=site.toUpperCase().indexOf(flag.toUpperCase()))>=0)
			site=site.substring(0, i)+site.substring(i+flag.length());
		return(site);
	}
	
	/**
	 * Returns false when there are no roles or on any error.
	 */
	public static boolean has(SessionCrush s, String permission, Properties user){
		try{
			if(s==null || user==null || user.getProperty("rbac_roles", "").trim().equals("")) return(false);
			Principal p=Principal.forUser(RbacServer.connOf(s), RbacServer.nameOf(s), user);
			return(Authz.can(p, permission, Target.user(p.conn, p.name)).allowed);
		}catch(Exception e){ return(false); }
	}
}
