package branevik.rbac;

import com.branevik.rbac.Catalog;
import com.branevik.rbac.Grant;
import com.branevik.rbac.GrantSet;
import com.branevik.rbac.Scope;

import branevik.handlers.SessionCrush;
import branevik.handlers.UserTools;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

//
//What RBAC knows about who is acting.  It is cached on the session
//(s.rbac_principal) and rebuilt when the user, the token, the role store's
//serial or the legacy flags setting changes.
//

public class Principal{

	public String kind="user";		// "user" or "token"
	public String name="";
	public String conn="";

	public String userId="";

	public String ip="";
	public String protocol="";		// lower case
	public String site="";			// the raw site: string, kept so the legacy flags can be read from it

	public final Vector roles=new Vector();			// resolved, lower-cased
	public final Vector unknownRoles=new Vector();	// named in rbac_roles but no such role exists

	public String exclude="";

	public String scopeUsers="";
	public String scopeJobs="";
	public String scopeStorage="";

	public boolean adminRole=false;
	public final Vector legacyFlags=new Vector();
	//
	//Taken from admin_group_name and used by the USER_ADMIN equivalence -
	//with no names there, the equivalence is nothing.
	//
	public String adminGroupName="";

	public final GrantSet roleGrants=new GrantSet();

	//
	//The role grants plus the legacy flags' equivalents, built once.  A
	//token's own grant list is kept separately in tokenGrants.
	//
	GrantSet effective=null;

	public Properties token=null;			// the token itself, when kind==token
	public GrantSet tokenGrants=null;

	//
	//What this was built from, so a session can notice when the user's role
	//assignments have changed under it (or a new role has been created) and
	//rebuild.
	//
	Object userRef=null;
	Object tokenRef=null;
	long serial=0;
	boolean legacyOn=true;

	public static Principal forSession(SessionCrush s){
		RbacServer.init();
		long serial=RoleStore.serial();
		boolean legacyOn=RbacServer.legacyFlagsOn();
		Object o=s.rbac_principal;
		if(o instanceof Principal){
			Principal p=(Principal)o;
			// A cached principal is reused only when the session holds the very same user and
			// token objects (compared by identity), the role store serial and the legacy setting
			// are unchanged, and any token still passes TokenStore.stillValid. The IP is refreshed
			// on every reuse.
			if(p.userRef==s.user && p.serial==serial && p.tokenRef==s.rbac_token && p.legacyOn==legacyOn && (s.rbac_token==null || TokenStore.stillValid(p.token))){
				p.ip=s.uiSG("user_ip");
				return p;
			}
		}
		//
		//With a token, the user's own saved record is reloaded and used in
		//place of the session's copy, when it can be found.
		//
		Properties basis=s.user;
		if(s.rbac_token!=null){
			Properties fresh=UserTools.ut.getUser(RbacServer.connOf(s),RbacServer.nameOf(s),true);
			if(fresh!=null)basis=fresh;
		}
		Principal p=forUser(RbacServer.connOf(s),RbacServer.nameOf(s),basis);
		// This records the session's own user object, not the reloaded record, so the identity
		// check above keeps matching on later calls.
		p.userRef=s.user;
		p.ip=s.uiSG("user_ip");
		p.protocol=s.uiSG("user_protocol").toLowerCase();
		if(s.rbac_token!=null){
			p.kind="token";
			p.token=s.rbac_token;
			p.tokenRef=s.rbac_token;
			p.tokenGrants=TokenStore.grantsOf(s.rbac_token,p);
		}
		s.rbac_principal=p;
		return p;
	}

	//
	//Built from a user record, for callers that have no session.
	//
	public static Principal forUser(String conn,String name,Properties user){
		Principal p=new Principal();
		p.serial=RoleStore.serial();
		p.legacyOn=RbacServer.legacyFlagsOn();
		p.conn=conn==null?"":conn;
		p.name=name==null?"":name;
		if(user==null)user=new Properties();
		p.userId=user.getProperty("user_id","");
		p.site=user.getProperty("site","");
		// Spaces are removed and the list is wrapped in commas so excludes() matches whole entries
		// only. For example "a, role:b" becomes ",a,role:b,", and excludes("role:b") looks for
		// ",role:b,".
		p.exclude=","+user.getProperty("rbac_exclude","").replace(" ","")+",";
		p.scopeUsers=user.getProperty("rbac_scope_users","");
		p.scopeJobs=user.getProperty("rbac_scope_jobs","");
		p.scopeStorage=Scope.twoSlashes(user.getProperty("rbac_scope_storage",""));
		p.adminGroupName=user.getProperty("admin_group_name","");

		Catalog c=Catalog.get();
		//
		//With legacy flags on, every catalog flag written as (FLAG) in the
		//site string is taken.
		//
		if(p.legacyOn){
			// The site string is upper-cased, so only upper-case catalog flag names can ever
			// match.
			String site=p.site.toUpperCase();
			Enumeration e=c.legacyFlags.keys();
			while(e.hasMoreElements()){
				String flag=e.nextElement().toString();
				if(site.indexOf("("+flag+")")>=0)p.legacyFlags.addElement(flag);
			}
		}

		String[] ids=user.getProperty("rbac_roles","").split(",");
		for(int x=0;x<ids.length;x++){
			String id=ids[x].trim().toLowerCase();
			// Blank entries, repeated roles and roles excluded as "role:<id>" are skipped before
			// any lookup.
			if(id.equals("") || p.roles.contains(id) || p.exclude.toLowerCase().indexOf(",role:"+id+",")>=0)continue;
			if(RoleStore.role(id)==null){
				p.unknownRoles.addElement(id);
				continue;
			}
			p.roles.addElement(id);
			// The Administrator role adds no grants of its own. It takes effect only through the
			// root flag set below.
			if(id.equals("administrator")){
				p.adminRole=true;
				continue;
			}
			Vector grants=RoleStore.resolve(id);
			for(int xx=0;grants!=null && xx<grants.size();xx++){
				// The scope is applied to a copy, not to the element RoleStore returned.
				Grant g=((Grant)grants.elementAt(xx)).copy();
				if(p.excludes(g.permission))continue;
				g.resolveManaged(p.scopeUsers,p.scopeJobs,p.scopeStorage);
				p.roleGrants.add(g);
			}
		}
		p.roleGrants.root=p.adminRole;
		p.roleGrants.label=p.conn+"/"+p.name;
		return p;
	}

	public boolean excludes(String permissionOrRole){
		return this.exclude.indexOf(","+permissionOrRole+",")>=0;
	}

	public boolean hasRoles(){
		// without the licence's role-based access a role counts for nothing but the Administrator's: the legacy flags decide
		return this.roles.size()>0 && (this.isRoot() || Licensing.has(Feature.RBAC));
	}

	public boolean isRoot(){
		//
		//The Administrator role, or the legacy CONNECT flag.
		//
		return this.adminRole || this.legacyFlags.contains("CONNECT");
	}

	//
	//The legacy CONNECT flag alone, without the Administrator role.
	//
	public boolean legacyRoot(){
		return this.legacyFlags.contains("CONNECT");
	}

	public boolean isRootEquivalent(){
		if(this.isRoot())return true;
		if(this.legacyFlags.contains("USER_EDIT") || this.legacyFlags.contains("PREF_EDIT"))return true;
		//
		//JOB_EDIT counts only when USER_ADMIN is not also set.
		//
		if(this.legacyFlags.contains("JOB_EDIT") && !this.legacyFlags.contains("USER_ADMIN"))return true;

		return false;
	}

	public boolean hasLegacyAdminFlags(){
		return this.legacyFlags.size()>0;
	}

	//
	//Whether a legacy flag lets the caller through to a command.  CONNECT
	//passes everything; otherwise one of the flag names (upper case and
	//underscore runs of three or more characters) in the command's
	//gate_today has to be held.
	//
	public boolean legacyPasses(Catalog.Command row){
		if(this.legacyFlags.size()==0)return false;
		if(this.legacyFlags.contains("CONNECT"))return true;
		String gate=row.gateToday;
		StringBuffer word=new StringBuffer();
		// This runs one position past the end, treating it as a space, so a flag name that ends
		// the gate text is still checked.
		for(int x=0;x<=gate.length();x++){
			char ch=(x<gate.length())?gate.charAt(x):' ';
			if((ch>='A' && ch<='Z') || ch=='_'){
				word.append(ch);
			}else{
				// Words under three characters are never treated as flag names.
				if(word.length()>=3 && this.legacyFlags.contains(word.toString()))return true;
				word.setLength(0);
			}
		}
		return false;
	}

	//
	//The role grants plus the legacy flags' equivalents, with root when
	//isRoot().  Built once and cached.
	//
	public synchronized GrantSet effective(){
		// The result is built once and never updated. Changed roles or flags take effect through a
		// new Principal, which forSession builds when its inputs change. The method is
		// synchronized so concurrent first calls share a single result.
		if(this.effective!=null)return this.effective;
		GrantSet g=new GrantSet();
		g.label=this.roleGrants.label;
		g.root=isRoot();
		// a user's roles give nothing where hasRoles() says so; a job's grants (ReportScope.forRun) come with no role
		if(hasRoles() || this.roles.size()==0)g.grants.addAll(this.roleGrants.grants);
		g.grants.addAll(legacyEquivalent().grants);
		this.effective=g;
		return g;
	}

	//
	//The legacy flags written down in the same terms as a role, from each
	//flag's stands_for row in the catalog.
	//
	public GrantSet legacyEquivalent(){
		GrantSet g=new GrantSet();
		Catalog c=Catalog.get();
		for(int x=0;x<this.legacyFlags.size();x++){
			String flag=this.legacyFlags.elementAt(x).toString();
			if(flag.equals("CONNECT")){
				g.root=true;
			}else if(flag.equals("USER_ADMIN")){
				//
				//The user-manager role, scoped to each group named in
				//admin_group_name.
				//
				String[] groups=this.adminGroupName.split(",");
				for(int xx=0;xx<groups.length;xx++){
					String agn=groups[xx].trim();
					if(agn.equals(""))continue;
					Vector grants=RoleStore.resolve("user-manager");
					for(int y=0;grants!=null && y<grants.size();y++){
						Grant gr=((Grant)grants.elementAt(y)).copy();
						// For conn "MainUsers" and group "sales" this scopes users to
						// "group:MainUsers/sales;user:MainUsers/sales", jobs to "folder:sales/"
						// and storage to "vfs:MainUsers/sales".
						gr.resolveManaged("group:"+this.conn+"/"+agn+";user:"+this.conn+"/"+agn,"folder:"+agn+"/","vfs:"+this.conn+"/"+agn);
						gr.source="legacy USER_ADMIN";
						g.add(gr);
					}
				}
			}else{
				Properties row=(Properties)c.legacyFlags.get(flag);
				if(row==null)continue;
				String[] parts=row.getProperty("stands_for","").split(",");
				for(int xx=0;xx<parts.length;xx++){
					String part=parts[xx].trim();
					// Entries containing a space are not read as names and are skipped.
					if(part.equals("") || part.indexOf(' ')>=0)continue;
					// A built-in role name expands to its grants. Otherwise a permission that
					// exists in the catalog becomes one grant. A name that is neither adds
					// nothing.
					Vector grants=RoleStore.isBuiltin(part)?RoleStore.resolve(part):null;
					if(grants==null && c.exists(part)){
						grants=new Vector();
						Grant one=new Grant(part,null,null,null,"");
						one.applyDimensions(c);
						grants.addElement(one);
					}
					//
					//REPORT_* flags are held to the account's own VFS;
					//everything else gets all storage.
					//
					String storage=flag.startsWith("REPORT_")?("vfs:"+this.conn+"/"+this.name):"all";
					for(int y=0;grants!=null && y<grants.size();y++){
						Grant gr=((Grant)grants.elementAt(y)).copy();
						gr.resolveManaged("all","all",storage);
						gr.source="legacy "+flag;
						g.add(gr);
					}
				}
			}
		}
		return g;
	}

	//
	//The storage scope this principal is held to, for VFS folder lookups.
	//null means unrestricted, for a root-equivalent user without a token.
	//Otherwise the storage of every grant (the token's own when there is
	//one) joined together, or "all" when any grant has all.
	//
	public String storageScope(){
		GrantSet g=(this.token!=null && this.tokenGrants!=null)?this.tokenGrants:effective();
		// Only a principal without a token can come back unrestricted. A token holder is always
		// limited to its grants' storage, even when root-equivalent.
		if(this.token==null && isRootEquivalent())return null;
		Vector v=new Vector();
		for(int x=0;x<g.grants.size();x++){
			String[] s=Scope.split(((Grant)g.grants.elementAt(x)).storage);
			for(int xx=0;xx<s.length;xx++)if(!v.contains(s[xx]))v.addElement(s[xx]);
		}
		// A single "all" overrides every narrower storage entry.
		if(v.contains("all"))return "all";
		return Scope.join(v);
	}

	public String label(){
		if(this.token!=null)return "token "+this.token.getProperty("id","")+" for "+this.conn+"/"+this.name;
		return this.conn+"/"+this.name;
	}

	//
	//Everything known about the caller, in one place, for display.
	//
	public Properties describe(){
		Properties p=new Properties();
		p.put("kind",this.kind);
		p.put("username",this.name);
		p.put("serverGroup",this.conn);
		p.put("user_id",this.userId);
		// A token never shows as root, whatever the user behind it holds.
		p.put("root",String.valueOf(isRoot() && this.token==null));
		p.put("root_equivalent",String.valueOf(isRootEquivalent() && this.token==null));
		p.put("roles",Scope.join(this.roles).replace(';',','));
		if(this.unknownRoles.size()>0)p.put("unknown_roles",Scope.join(this.unknownRoles).replace(';',','));
		// This strips the commas added in forUser. When nothing is excluded the value is ",,",
		// which shows as "".
		p.put("exclude",this.exclude.length()>2?this.exclude.substring(1,this.exclude.length()-1):"");
		p.put("scope_users",this.scopeUsers);
		p.put("scope_jobs",this.scopeJobs);
		p.put("scope_storage",this.scopeStorage);
		p.put("legacy_flags",Scope.join(this.legacyFlags).replace(';',','));
		Vector grants=new Vector();
		GrantSet g=(this.token!=null && this.tokenGrants!=null)?this.tokenGrants:effective();
		for(int x=0;x<g.grants.size();x++){
			Grant gr=(Grant)g.grants.elementAt(x);
			Properties gp=gr.toProperties();
			gp.put("source",gr.source);
			gp.put("tier",Catalog.get().tier(gr.permission)==null?"?":Catalog.get().tier(gr.permission));
			grants.addElement(gp);
		}
		p.put("grants",grants);
		if(this.token!=null)p.put("token",TokenStore.publicView(this.token));
		return p;
	}
}
