/*
 * Registers role checks for the getServerItem and setServerItem commands: each splits the "key"
 * parameter on "/", calls require with a permission built from the preference's catalog section,
 * then sets the result's site and clears guard. mask replaces secret values in returned data when
 * RbacFilter.limited() reports a limited session.
 */
package branevik.rbac;

import com.branevik.rbac.Catalog;
import com.branevik.rbac.Decision;
import com.branevik.rbac.Target;

import branevik.handlers.SessionCrush;

import java.util.Properties;

/** Role checks for reading and changing preferences through getServerItem and setServerItem, and masking of secret values for limited sessions. */
public class RbacPrefs{
	/** Preferences no role may edit. */
	static final String[] NEVER_EDIT={"login_page_custom_script"};

	static void register(){
		RbacHandlers.Handler get=new RbacHandlers.Handler(){
			public void check(Principal p, SessionCrush s, Properties request, Catalog.Command row, RbacGate.Result r)throws Exception{
				RbacHandlerSet.noInstance(request);
				String[] keys=RbacCommands.param(request, "key").split("/");
				
				// A bare server_settings key asks for the whole page, so any longer
				// server_settings key falls through to the per-preference check below.
				if(keys[0].equals("server_settings") && keys.length==1){
					// The whole settings page is guarded by users.user.view.
					require(p, "users.user.view");
					r.site="(USER_EDIT)";
					r.guard=false;
					return;
				}
				if(keys[0].equals("server_info")){ require(p, "server.status.view"); r.site="(SERVER_VIEW)"; r.guard=false; return; }
				if(!keys[0].equals("server_settings")) throw new Exception("key "+keys[0]+" is not a preference");
				require(p, "prefs."+section(keys[1])+".view");
				r.site="(PREF_VIEW)"; r.guard=false;
			}
		};
		get.readOnly=true;
		RbacHandlers.register("getServerItem", get);
		
		RbacHandlers.register("setServerItem", new RbacHandlers.Handler(){
			public void check(Principal p, SessionCrush s, Properties request, Catalog.Command row, RbacGate.Result r)throws Exception{
				RbacHandlerSet.noInstance(request);
				String[] keys=RbacCommands.param(request, "key").split("/");
				// For "server_settings/a/b" only "a" is checked; later parts are not examined.
				if(!keys[0].equals("server_settings") || keys.length<2) throw new Exception("only one key under server_settings can be set by section");
				String key=keys[1];
				
				for(int x=0; x<NEVER_EDIT.length; x++)
					if(NEVER_EDIT[x].equals(key)) throw new Exception(key+" is for the Administrator only");
				require(p, "prefs."+section(key)+".edit");
				
				String data=RbacCommands.param(request, "data");
				// A value read back through mask arrives as "********", so saving it unchanged
				// would overwrite the real secret with the mask.
				if(data.indexOf("********")>=0) throw new Exception("the value holds a masked secret: send the real value or leave the key alone");
				r.site="(PREF_EDIT)";
				r.guard=false;
			}
		});
	}

	/** The catalog section of a preference; keys with no section or in a tier 0 section are refused. */
	static String section(String key)throws Exception{
		Catalog c=Catalog.get();
		String sec=c.prefSection(key);
		if(sec==null || sec.equals("")) throw new Exception("preference "+key+" is in no section, so no role gives it");
		// The tier test runs only after a section was found.
		if("0".equals(c.prefTier(key))) throw new Exception("preference "+key+" is in a tier 0 section: only the Administrator role");
		return(sec);
	}

	static void require(Principal p, String permission)throws Exception{
		Decision d=Authz.can(p, permission, Target.none());
		if(!d.allowed) throw new Exception(d.reason);
	}
	
	/** Masks secret values in a returned preference when the session is limited. */
	public static Object mask(Properties request, Object o){
		// Unlimited sessions get the value unchanged.
		if(RbacFilter.limited()==null) return(o);
		if(o instanceof String){
			String[] keys=request.getProperty("key", "").split("/");
			// Only the last key part decides, and an empty value stays empty rather than masked.
			if(keys.length>0 && Secrets.isSecretKey(keys[keys.length-1]) && !o.toString().equals("")) return("********");
			return(o);
		}
		// Non-string results are passed to Secrets.mask.
		return(Secrets.mask(o));
	}
}
