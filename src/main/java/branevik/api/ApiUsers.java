/*
 * Installs the API handlers that change users, their VFS and access lists, groups, inheritance,
 * roles, tokens and the account converter, plus several reads: saved versions, deleted users,
 * search, a file listing, the VFS tester and the block list. Most state-changing handlers follow
 * one order: take the lock from ApiWrites.lock, build the admin request properties (lr), open an
 * ApiAuth.Call with lr, check that the target exists and match If-Match, answer a dry run with the
 * computed change list, or else pass lr to save, closing the call in a finally block. Settings and
 * VFS bodies are turned into the admin path's storage names and XML before
 * AdminControls.setUserItem sees them. register installs the handlers and ends by calling
 * registerMore.
 */
package branevik.api;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Common;
import branevik.handlers.ExpireDate;
import branevik.handlers.GroupOps;
import branevik.handlers.UserTools;
import branevik.server.AdminControls;
import branevik.server.VFS;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

public class ApiUsers{

	/**
	 * forSave puts this in as the password on any non-create save whose body sent no password, so
	 * the stored password is not what goes to setUserItem in that case.
	 */
	static final String PASSWORD_SENTINEL="SHA3:XXXXXXXXXXXXXXXXXXXX";
	//settings fields that never change through the settings body;
	//the RBAC lists are changed through PUT .../access
	static final String[] SYSTEM_KEYS=new String[]{"user_name","username","userVersion","version",
								"created_time","created_by_username","created_by_email",
								"updated_time","updated_by_username","updated_by_email",
								"user_id","real_path_to_user","extra_vfs"};
	/**
	 * settings refuses a change to these keys, and changeRequest copies them back from the stored
	 * user on a whole replace, so only the access handler changes them.
	 */
	static final String[] RBAC_KEYS=new String[]{"rbac_roles","rbac_exclude","rbac_inherit",
									"rbac_scope_users","rbac_scope_jobs","rbac_scope_storage"};

	/**
	 * Linear, case-sensitive test over the small key arrays.
	 */
	static boolean in(String[] a,String s){
		for(int x=0;x<a.length;x++) if(a[x].equals(s)) return true;
		return false;
	}

	//the stored user, matched by name regardless of case, or null
	//when there is none
	static Properties stored(String g,String n){
		// The lookup alone is not trusted to match the name; the check below decides.
		Properties u=UserTools.ut.getUser(g,n,false);
		if(u==null) return null;
		// The stored name is read from username, falling back to user_name. Asking for Bob returns
		// a record named bob, but a record named bobby counts as no user.
		String un=u.getProperty("username",u.getProperty("user_name",""));
		return un.equalsIgnoreCase(n)?u:null;
	}

	//the request the admin path uses: instance, xmlItem,
	//data_action, serverGroup and the user name
	static Properties saveRequest(ApiRequest rq,String g,String n,String a){
		// The user name goes through ApiAuth.enc while serverGroup is put as it is.
		Properties lr=new Properties();
		lr.put("instance","");
		lr.put("xmlItem","user");
		lr.put("data_action",a);
		lr.put("serverGroup",g);
		lr.put("username",ApiAuth.enc(n));
		// change_comment is passed on only when the request has one.
		if(rq.has("change_comment")) lr.put("change_comment",rq.str("change_comment"));
		return lr;
	}

	//the dry run answer
	static JSONObject dry(JSONArray changes){
		// Shared shape of every dry run that carries a change list; nothing is written.
		JSONObject o=new JSONObject();
		o.put("dry_run",Boolean.TRUE);
		o.put("changes",changes);
		return o;
	}

	//settings from a JSON object, in the admin path's storage
	//names; the system keys are dropped, and the role and scope
	//lists are refused (when they would change) unless access may
	//change too
	static ApiWrites.Input settings(Map j,Properties stored,boolean accessToo) throws ApiError{
		// Field errors are gathered in in.errors under the settings. prefix and raised together by
		// in.fail below, so one bad field does not hide the others.
		ApiWrites.Input in=ApiWrites.fromJson("user",j,"settings.",null);
		// System keys are dropped from both the values to set and the keys to remove, quietly and
		// with no error.
		for(int x=0;x<SYSTEM_KEYS.length;x++){
			in.sets.remove(SYSTEM_KEYS[x]);
			in.removes.removeElement(SYSTEM_KEYS[x]);
		}
		// Runs only when accessToo is false; every caller in this class passes false, so role and
		// scope keys never pass through here.
		for(int x=0;x<RBAC_KEYS.length&&!accessToo;x++){
			String k=RBAC_KEYS[x];
			String was=stored==null?"":stored.getProperty(k,"");
			// A key counts as changed when its sent value differs from the stored text, or when it
			// is removed while the stored value is non-empty. Stored rbac_roles "admin" sent again
			// as "admin" is no change and is dropped quietly; sent as "ops" it adds a not_here
			// error.
			boolean changes=in.sets.containsKey(k)?!String.valueOf(in.sets.get(k)).equals(was)
										:in.removes.contains(k)&&!was.equals("");
			if(changes) in.errors.add(ApiWrites.fieldError("settings."+k,"not_here","Roles and scopes are set with PUT .../access, which needs access.roles.assign."));
			// Dropped whether or not it changed, so an unchanged role list is never part of the
			// save.
			in.sets.remove(k);
			in.removes.removeElement(k);
		}
		expireDate(in,"account_expire");
		// Runs after the expiry check, so role, expiry and other field errors are reported in one
		// answer.
		in.fail("The settings have fields that cannot be used.");
		return in;
	}

	//an expiry date in one of the loose forms ExpireDate reads is
	//stored in its normalized form; one it cannot read is an error
	static void expireDate(ApiWrites.Input in,String key){
		// Only a sent value is normalized; a removal of the key is left as it is.
		if(!in.sets.containsKey(key)) return;
		String typed=String.valueOf(in.sets.get(key));
		// A null from normalize means the text could not be read; otherwise the normalized text
		// replaces the typed one.
		String saved=ExpireDate.normalize(typed);
		if(saved==null) in.errors.add(ApiWrites.fieldError("settings."+key,"date","Not a date the server can read: \""+ApiJson.clean(typed)+"\". Send for example 12/31/2026 11:59 PM, 2026-12-31, 2026-12-31 23:59, 31.12.2026 or Dec 31 2026; it is saved as MM/dd/yyyy hh:mm AM/PM in the server's time zone. Empty is no expiry."));
		else in.sets.put(key,saved);
	}

	//a copy with the password either set to what the body sent
	//or, when nothing was sent, the sentinel (on update/replace)
	//or empty (on create)
	static Properties forSave(Properties u,ApiWrites.Input in,boolean creating){
		// Only the clone gets the password, so the caller's properties keep what they held.
		Properties p=(Properties)u.clone();
		// A sent password is used as sent in every case, including an empty one.
		if(in.sets.containsKey("password")) p.put("password",in.sets.get("password"));
		else p.put("password",creating?"":PASSWORD_SENTINEL);
		return p;
	}

	//the create request, with the vfs items and privileges when a
	//vfs section was sent
	static Properties createRequest(ApiRequest rq,String g,String n,Map s,Map vfs,JSONArray changes) throws Exception{
		// With no stored user, any non-empty role or scope value counts as a change and is
		// refused; an empty one is dropped.
		ApiWrites.Input in=settings(s,null,false);
		// A create with no password sends an empty one rather than the sentinel.
		Properties next=forSave(in.sets,in,true);
		// Compared with empty properties, every sent setting is listed as new.
		changes.addAll(ApiWrites.changes("user",new Properties(),in.sets));
		Properties lr=saveRequest(rq,g,n,"new");
		lr.put("user",ApiWrites.xml(next,"user"));
		// Without a vfs section the request has no vfs_items or permissions entries at all.
		if(vfs!=null){
			JSONArray errors=new JSONArray();
			// No stored items are given, so an item whose url carries the mask cannot be restored
			// and becomes a secret error.
			Vector vfs_items=vfsItems(vfs.get("items") instanceof List?(List)vfs.get("items"):null,null,false,errors);
			Properties permissions=privileges(vfs.get("privileges") instanceof List?(List)vfs.get("privileges"):null,false,errors);
			// Items and privileges are both checked before either is written into lr, so all their
			// errors come back in one answer.
			if(errors.size()>0) throw ApiError.validation("The VFS has fields that cannot be used.",errors);
			lr.put("vfs_items",ApiWrites.xml(vfs_items,"vfs_items"));
			lr.put("permissions",ApiWrites.xml(permissions,"VFS"));
		}
		return lr;
	}

	//the replace request: on an update the stored fields are kept
	//and the sent ones laid over them; on a replace only the sent
	//ones remain. the system keys and the role lists are never
	//touched
	static Properties changeRequest(ApiRequest rq,String g,String n,Properties st,Map s,boolean whole,JSONArray changes) throws Exception{
		// The stored user is passed, so resending the current role lists passes while changing
		// them is refused.
		ApiWrites.Input in=settings(s,st,false);
		Properties next=new Properties();
		// An update starts from the stored user; a replace starts empty, so any setting not sent
		// again is dropped.
		if(!whole&&st!=null) next.putAll(st);
		next.putAll(in.sets);
		// Removals run after the sent values are laid over the base.
		for(int x=0;x<in.removes.size();x++) next.remove(in.removes.elementAt(x));
		// On a replace, each system and role key the stored user has is put back, so those survive
		// although the body cannot send them.
		if(whole&&st!=null){
			for(int x=0;x<SYSTEM_KEYS.length;x++) if(st.containsKey(SYSTEM_KEYS[x])) next.put(SYSTEM_KEYS[x],st.get(SYSTEM_KEYS[x]));
			for(int x=0;x<RBAC_KEYS.length;x++) if(st.containsKey(RBAC_KEYS[x])) next.put(RBAC_KEYS[x],st.get(RBAC_KEYS[x]));
		}
		// Keeping the stored password in next stops the change list from reporting a password
		// removal; forSave then puts the sentinel in the copy that is sent.
		if(st!=null&&!in.sets.containsKey("password")&&st.containsKey("password")) next.put("password",st.get("password"));
		// With no stored user the change list stays empty; the handler answers not found after
		// opening the call.
		if(st!=null) changes.addAll(ApiWrites.changes("user",st,next));
		Properties lr=saveRequest(rq,g,n,"replace");
		lr.put("user",ApiWrites.xml(forSave(next,in,false),"user"));
		return lr;
	}

	//the writing tail shared by every state-changing handler: one
	//audit row, the WebInterface-related permissions stripped, then
	//setUserItem
	static void save(ApiRequest rq,Properties lr,JSONArray changes,ApiAuth.Call call) throws Exception{
		// The audit row is written before the write and names the changed fields, or nothing when
		// no change list is given.
		ApiWrites.record(rq,"setUserItem",lr,changes==null?"":ApiWrites.changedNames(changes));
		// The strip happens after the audit row was recorded and before setUserItem gets lr.
		UserTools.removeWebUIRelatedPermissions(lr);
		// setUserItem's reply is passed to ApiWrites.done under the operation name.
		ApiWrites.done(AdminControls.setUserItem(lr,rq.session,call.site),"setUserItem");
	}

	static JSONObject userReply(ApiRequest rq,String g,String n,JSONArray changes) throws Exception{
		// The user is read again through ApiOps.userObject; the change list is added only when one
		// is given, and create passes null.
		JSONObject o=ApiOps.userObject(rq,g,n,false);
		if(changes!=null) o.put("changes",changes);
		return o;
	}

	//the stored vfs: the items keyed by path + name, and the
	//per-folder privileges
	static Properties[] storedVfs(String g,String n) throws Exception{
		Properties items=new Properties();
		VFS uVFS=UserTools.ut.getVFS(g,n,true);
		// Only the first home is read; its keys are the entries of the user's virtual tree.
		Properties virtual=(Properties)uVFS.homes.elementAt(0);
		Enumeration keys=virtual.keys();
		while(keys.hasMoreElements()){
			String key=keys.nextElement().toString();
			// The permissions object lives in the same map as the entries and is not an item.
			if(key.equals("vfs_permissions_object")) continue;
			Properties p=(Properties)virtual.get(key);
			String virtualPath=p.getProperty("virtualPath","");
			// Entries without a virtualPath are left out.
			if(virtualPath.equals("")) continue;
			Properties item=new Properties();
			// A DIR becomes a bare item with an empty url; any other type takes a clone of its
			// first vItem, or stays an empty item when there is none.
			if(p.getProperty("type","").equalsIgnoreCase("DIR")){
				item.put("url","");
				item.put("type","DIR");
			}else{
				Vector vItems=(Vector)p.get("vItems");
				if(vItems!=null&&vItems.size()>0) item=(Properties)((Properties)vItems.elementAt(0)).clone();
			}
			// The key is parent path plus name, the same key vfsItems and vfsSave build: path
			// /reports/ and name q1 give /reports/q1.
			item.put("path",Common.all_but_last(virtualPath));
			item.put("name",p.getProperty("name",""));
			items.put(item.getProperty("path")+item.getProperty("name"),item);
		}
		Properties perms=uVFS.getPermission0();
		// The privileges are cloned, and an absent set becomes empty properties, so callers can
		// merge into the result without touching the VFS's own.
		return new Properties[]{items,perms==null?new Properties():(Properties)perms.clone()};
	}

	//a virtual folder path: leading and trailing slash, with none
	//of the path tricks
	static String folderPath(Object v,String field,JSONArray errors){
		// Only a String that starts and ends with a slash and has no double slash, no .., no
		// backslash and nothing ApiRouter.control flags is accepted. /reports/ passes; /reports,
		// /a//b/ and /a/../b/ fail.
		if(v instanceof String&&((String)v).startsWith("/")&&((String)v).endsWith("/")
					&&((String)v).indexOf("//")<0&&((String)v).indexOf("..")<0
					&&((String)v).indexOf('\\')<0&&!ApiRouter.control(((String)v)))
			return (String)v;
		// The error is added to the shared list and null is returned, so the caller can go on
		// collecting errors.
		errors.add(ApiWrites.fieldError(field,"path","Must be a virtual folder path that starts and ends with a slash, such as / or /reports/."));
		return null;
	}

	//a vfs_items list from the {path,name,url,type,...} list; a
	//masked url takes its password back from the stored item
	static Vector vfsItems(List items,Properties stored,boolean removing,JSONArray errors){
		Vector out=new Vector();
		// A null list gives an empty Vector and no errors.
		for(int x=0;items!=null&&x<items.size();x++){
			// Field names carry the item index, such as items[2].path.
			String at="items["+x+"].";
			if(!(items.get(x) instanceof Map)){
				errors.add(ApiWrites.fieldError("items["+x+"]","type","Must be an object."));
				continue;
			}
			Map m=(Map)items.get(x);
			// The path is checked before the name but acted on after it, so one item can report
			// both a path and a name error.
			String path=folderPath(m.get("path"),at+"path",errors);
			Object n=m.get("name");
			// A name must be a non-empty String with no slash or backslash, must not be . or ..,
			// and must pass ApiRouter.control.
			if(!(n instanceof String)||((String)n).equals("")||((String)n).indexOf('/')>=0||((String)n).indexOf('\\')>=0
						||((String)n).equals("..")||((String)n).equals(".")||ApiRouter.control(((String)n))){
				errors.add(ApiWrites.fieldError(at+"name","name","Must be the item's name, without a slash."));
				continue;
			}
			if(path==null) continue;
			Properties item=new Properties();
			Iterator i=m.entrySet().iterator();
			while(i.hasNext()){
				Map.Entry e=(Map.Entry)i.next();
				String k=String.valueOf(e.getKey());
				// path and name go on the wrapper built below, not inside the item.
				if(k.equals("path")||k.equals("name")) continue;
				// A null value is skipped, so sending null leaves a field out rather than clearing
				// it.
				if(e.getValue()==null) continue;
				if(k.equals("modified")) continue;//listing-stamped, never an edit
				// An extra object is flattened into the item; a clash with a top-level field
				// depends on the order the map gives its entries.
				if(k.equals("extra")&&e.getValue() instanceof Map){
					//the "extra" fields go back into the item itself
					Properties extra=(Properties)ApiWrites.raw(e.getValue());
					item.putAll(extra);
					continue;
				}
				// Every other value goes in through ApiWrites.raw.
				item.put(k,ApiWrites.raw(e.getValue()));
			}
			// A removal needs only path and name, so url defaults and secret restoring are
			// skipped.
			if(!removing){
				// A missing or non-string url becomes empty.
				if(!(item.get("url") instanceof String)) item.put("url","");
				// The stored item is found by the same path plus name key storedVfs builds.
				Properties was=stored==null?null:(Properties)stored.get(path+n);
				// A url holding the eight-asterisk mask has its secret put back from the stored
				// item; a missing stored item or a failed restore becomes a field error, not an
				// exception.
				if(item.getProperty("url","").indexOf("********")>=0){
					try{
						if(was==null) throw new Exception("there is no stored item to take the password from");
						branevik.rbac.Secrets.restore(item,was);
					}catch(Exception e){
						errors.add(ApiWrites.fieldError(at+"url","secret","The password in the URL has to be sent again: "+ApiJson.clean(e.getMessage()==null?e.toString():e.getMessage())));
					}
				}
			}
			// Each entry wraps a one-item vfs_item Vector with its name and path, the shape
			// written out as vfs_items.
			Vector one=new Vector();
			one.addElement(item);
			Properties p=new Properties();
			p.put("name",n);
			p.put("path",path);
			p.put("vfs_item",one);
			out.addElement(p);
		}
		return out;
	}

	//the privileges properties: lower-cased virtual path key,
	//privilege parts each in parentheses
	static Properties privileges(List privileges,boolean removing,JSONArray errors){
		Properties out=new Properties();
		// A null list gives empty properties and no errors.
		for(int x=0;privileges!=null&&x<privileges.size();x++){
			String at="privileges["+x+"].";
			if(!(privileges.get(x) instanceof Map)){
				errors.add(ApiWrites.fieldError("privileges["+x+"]","type","Must be an object."));
				continue;
			}
			Map m=(Map)privileges.get(x);
			String path=folderPath(m.get("path"),at+"path",errors);
			// A bad path is already in errors; the entry is skipped.
			if(path==null) continue;
			StringBuffer sb=new StringBuffer();
			Object privs=m.get("privs");
			// A removal carries only the path, so its privileges are not read and its value stays
			// empty.
			if(!removing){
				if(!(privs instanceof List)){
					errors.add(ApiWrites.fieldError(at+"privs","type","Must be a list such as [\"read\", \"view\"]."));
					continue;
				}
				for(int i=0;i<((List)privs).size();i++){
					Object one=((List)privs).get(i);
					// Each part must be a non-blank String with no parentheses and nothing
					// ApiRouter.control flags; a bad part is an error while the others are still
					// added.
					if(one instanceof String&&!((String)one).trim().equals("")&&((String)one).indexOf('(')<0
								&&((String)one).indexOf(')')<0&&!ApiRouter.control(((String)one)))
						sb.append('(').append(((String)one).trim()).append(')');
					else errors.add(ApiWrites.fieldError(at+"privs["+i+"]","type","Must be a privilege name."));
				}
			}
			// The key is lower-cased, as VFS keeps its privileges, and the privileges are trimmed
			// and wrapped. "/Reports/" with ["read", " view "] gives "/reports/" = "(read)(view)".
			// A removal entry always maps to "".
			out.put(path.toLowerCase(),sb.toString());
		}
		return out;
	}

	//"modified" is not a config edit, so it stays out of the
	//comparison
	static Object unstamped(Object item){
		// A clone is taken so the stored or computed item keeps its modified field; anything else
		// passes through unchanged.
		if(item instanceof Properties&&((Properties)item).containsKey("modified")){
			Properties p=(Properties)((Properties)item).clone();
			p.remove("modified");
			return p;
		}
		return item;
	}

	//the vfs part of the diff: every item key and every privilege
	//key, compared through the canonical JSON form
	static JSONArray vfsChanges(Properties[] before,Properties afterItems,Properties afterPerms){
		JSONArray out=new JSONArray();
		// Pass 0 diffs items and pass 1 privileges; field names carry the kind, as in
		// items:/reports/q1 or privileges:/reports/.
		String[] kinds=new String[]{"items","privileges"};
		Properties[][] pairs=new Properties[][]{{before[0],afterItems},{before[1],afterPerms}};
		for(int k=0;k<2;k++){
			// The TreeMap holds the union of keys from both sides, sorted, so the change list has
			// a stable order.
			TreeMap keys=new TreeMap();
			Enumeration e=pairs[k][0].keys();
			while(e.hasMoreElements()) keys.put(e.nextElement().toString(),"");
			e=pairs[k][1].keys();
			while(e.hasMoreElements()) keys.put(e.nextElement().toString(),"");
			Iterator i=keys.keySet().iterator();
			while(i.hasNext()){
				String key=i.next().toString();
				Object a=pairs[k][0].get(key),b=pairs[k][1].get(key);
				// Both sides are compared as the JSON text of their canonical forms; a key absent
				// on one side compares against null and is listed.
				if(ApiJson.write(ApiWrites.canonical(unstamped(a))).equals(ApiJson.write(ApiWrites.canonical(unstamped(b))))) continue;
				JSONObject c=new JSONObject();
				c.put("field",kinds[k]+":"+key);
				//items as masked typed objects, privileges as the
				//parts list
				c.put("old",a==null?null:k==0?ApiMapper.typed("vfs_item",(Properties)branevik.rbac.Secrets.mask(a)):ApiMapper.privs(a.toString()));
				c.put("new",b==null?null:k==0?ApiMapper.typed("vfs_item",(Properties)branevik.rbac.Secrets.mask(b)):ApiMapper.privs(b.toString()));
				// old is null for an added key and new is null for a removed one.
				out.add(c);
			}
		}
		return out;
	}

	//the three vfs writes share everything: the current vfs is
	//fetched, the named items/privileges are merged over it
	//(replace starts empty) for the change list, and setUserItem
	//gets the sent items and privileges
	static Object vfsSave(ApiRequest rq,String action) throws Exception{
		String g=ApiOps.group(rq),n=ApiOps.name(rq.str("username"),"user name");
		// Only update_vfs_remove removes; replace and update_vfs both put items and privileges.
		boolean removing=action.equals("update_vfs_remove");
		// Same per-user lock as the user handlers, so a settings write and a VFS write on one user
		// run one after the other.
		synchronized(ApiWrites.lock("user:"+g+"/"+n)){
			Properties st=stored(g,n);
			// For a missing user the checks run against empty sets; the not-found error comes only
			// after the call is opened.
			Properties[] before=st==null?new Properties[]{new Properties(),new Properties()}:storedVfs(g,n);
			JSONArray errors=new JSONArray();
			List items=rq.body==null?null:(List)rq.body.get("items");
			List privs=rq.body==null?null:(List)rq.body.get("privileges");
			Vector vfs_items=vfsItems(items,before[0],removing,errors);
			Properties permissions=privileges(privs,removing,errors);
			if(errors.size()>0) throw ApiError.validation("The VFS has fields that cannot be used.",errors);
			// An empty replace is allowed and clears the VFS; update and remove must name
			// something.
			if(vfs_items.size()==0&&permissions.size()==0&&!action.equals("replace"))
				throw ApiError.badRequest("Send items, privileges or both.");

			//the expected state after the write
			Properties afterItems=action.equals("replace")?new Properties():(Properties)before[0].clone();
			Properties afterPerms=action.equals("replace")?new Properties():(Properties)before[1].clone();
			for(int x=0;x<vfs_items.size();x++){
				Properties p=(Properties)vfs_items.elementAt(x);
				String key=p.getProperty("path")+p.getProperty("name");
				// A removal drops the key; a put replaces the item under its key.
				if(removing) afterItems.remove(key);
				else{
					// The clone is tagged with path and name so it has the same shape as
					// storedVfs's items for the diff.
					Properties item=(Properties)((Properties)((Vector)p.get("vfs_item")).elementAt(0)).clone();
					item.put("path",p.getProperty("path"));
					item.put("name",p.getProperty("name"));
					afterItems.put(key,item);
				}
			}
			Enumeration e=permissions.keys();
			while(e.hasMoreElements()){
				String key=e.nextElement().toString();
				if(removing){
					// The expected state keeps the root / even when a removal names it; other
					// removal paths drop their key.
					if(!key.equals("/")) afterPerms.remove(key);
				}else afterPerms.put(key,permissions.getProperty(key));
			}
			JSONArray changes=vfsChanges(before,afterItems,afterPerms);

			Properties lr=saveRequest(rq,g,n,action);
			// A replace also sends the user itself, cloned with the sentinel as its password.
			if(action.equals("replace")&&st!=null){
				Properties same=(Properties)st.clone();
				same.put("password",PASSWORD_SENTINEL);
				lr.put("user",ApiWrites.xml(same,"user"));
			}
			// A replace always sends both sections, even when empty; update and remove send only
			// what was given.
			if(vfs_items.size()>0||action.equals("replace")) lr.put("vfs_items",ApiWrites.xml(vfs_items,"vfs_items"));
			if(permissions.size()>0||action.equals("replace")) lr.put("permissions",ApiWrites.xml(permissions,"VFS"));

			ApiAuth.Call call=ApiAuth.open(rq,lr,"setUserItem");
			try{
				// The user's existence is checked only after the call has been opened with lr.
				if(st==null) throw ApiError.notFound("There is no user "+n+" in "+g+" that this caller can see.");
				// A dry run returns the diff without writing; an empty diff skips save but still
				// returns the current VFS.
				if(rq.bool("dry_run")) return dry(changes);
				if(changes.size()>0) save(rq,lr,changes,call);
			}finally{
				call.close();
			}
			// Read back after the write, still under the lock, with the change list added.
			JSONObject out=ApiOps.vfsObject(rq,g,n);
			out.put("changes",changes);
			return out;
		}
	}

	//usernames=... needs a non-empty list of plain names
	static String usernames(ApiRequest rq) throws ApiError{
		Object o=rq.body==null?null:rq.body.get("usernames");
		// A DELETE has no body: its usernames come in the query, joined by commas.
		if(o==null&&rq.has("usernames")) o=java.util.Arrays.asList(rq.str("usernames").split(","));
		// An empty list is refused. The query value a,b gives the list [a, b].
		if(!(o instanceof List)||((List)o).size()==0) throw ApiError.badRequest("usernames must be a list with at least one user name.");
		StringBuffer sb=new StringBuffer();
		List l=(List)o;
		for(int x=0;x<l.size();x++){
			// A name holding ; is refused because the names are joined with ; for the admin path:
			// [a, b] becomes a;b.
			if(!(l.get(x) instanceof String)||((String)l.get(x)).indexOf(';')>=0)
				throw ApiError.badRequest("usernames["+x+"] is not a user name.");
			sb.append(x>0?";":"").append(ApiOps.name((String)l.get(x),"user name"));
		}
		return sb.toString();
	}

	//group membership and inheritance share their setUserItem
	//sections, differing in the item names and the reply keys
	static Object membership(ApiRequest rq,String xmlItem,String nameKey,String action,boolean whole) throws Exception{
		// The name is checked as a group name for groups and as a user name for inheritance.
		String g=ApiOps.group(rq),n=ApiOps.name(rq.str("name"),xmlItem.equals("groups")?"group name":"user name");
		Properties lr=new Properties();
		lr.put("instance","");
		lr.put("xmlItem",xmlItem);
		lr.put("data_action",action);
		lr.put("serverGroup",g);
		lr.put(nameKey,n);
		// A whole delete sends an empty usernames; otherwise the joined list is encoded.
		lr.put("usernames",whole?"":ApiAuth.enc(usernames(rq)));
		// position is passed only on an inheritance add whose body has one; elsewhere it is
		// ignored.
		if(xmlItem.equals("inheritance")&&action.equals("add")&&rq.body!=null&&rq.body.get("position")!=null)
			lr.put("position",position(rq));
		// The lock is per kind and group, not per name, so all group changes, or all inheritance
		// changes, in one group run one at a time.
		synchronized(ApiWrites.lock(xmlItem+":"+g)){
			ApiAuth.Call call=ApiAuth.open(rq,lr,"setUserItem");
			try{
				// Only a whole delete checks existence first: a group by its key, inheritance by
				// looking for the name in any of the Vector values.
				if(whole){
					Properties now=xmlItem.equals("groups")?UserTools.getGroups(g):UserTools.getInheritance(g);
					boolean found=false;
					if(xmlItem.equals("groups")) found=now.containsKey(n);
					else{
						Enumeration e=now.elements();
						while(e.hasMoreElements()&&!found){
							Object v=e.nextElement();
							found=v instanceof Vector&&((Vector)v).contains(n);
						}
					}
					if(!found) throw ApiError.notFound(xmlItem.equals("groups")?"There is no group "+n+".":"No user inherits from "+n+".");
				}
				// The dry run reports the action as delete for a whole delete, and as add or
				// remove otherwise; delete on a member list is shown as remove.
				if(rq.bool("dry_run")){
					JSONObject o6=new JSONObject();
					o6.put("dry_run",Boolean.TRUE);o6.put("action",whole?"delete":action.equals("add")?"add":"remove");o6.put("name",n);
					return o6;
				}
				// No change list is passed, so the audit row names no fields.
				save(rq,lr,null,call);
			}finally{
				call.close();
			}
		}
		// A whole delete answers 204 with no body; add and remove answer the membership as it now
		// is.
		if(whole){
			rq.status=204;
			return null;
		}
		return ApiOps.membership(rq,xmlItem.equals("groups")?"group":"inheritance",xmlItem.equals("groups")?"group":"username",xmlItem.equals("groups")?"members":"inherits_from");
	}

	static String position(ApiRequest rq) throws ApiError{
		Object o=rq.body==null?null:rq.body.get("position");
		// Accepts a whole Number from 0 to 100000; 2.5 fails because its double and long values
		// differ, and 3 gives "3".
		if(!(o instanceof Number)||((Number)o).doubleValue()!=((Number)o).longValue()||((Number)o).longValue()<0||((Number)o).longValue()>100000)
			throw ApiError.badRequest("position must be a whole number, 0 or more.");
		return String.valueOf(((Number)o).longValue());
	}

	//the group lifecycle: create and rename
	static Object groupChange(ApiRequest rq,String action) throws Exception{
		String g=ApiOps.group(rq),n=ApiOps.name(rq.str("name"),"group name");
		// new_name is read and checked only on a rename.
		String to=action.equals("rename")?ApiOps.name(rq.str("new_name"),"new group name"):null;
		Properties lr=new Properties();
		lr.put("instance","");
		lr.put("xmlItem","groups");
		lr.put("data_action",action);
		lr.put("serverGroup",g);
		lr.put("group_name",n);
		if(to!=null) lr.put("new_group_name",to);
		// Same lock key as group membership, so creates, renames and member changes in one group
		// do not interleave.
		synchronized(ApiWrites.lock("groups:"+g)){
			ApiAuth.Call call=ApiAuth.open(rq,lr,"setUserItem");
			try{
				Properties now=UserTools.getGroups(g);
				// key is the existing group found for n, or null.
				String key=GroupOps.findKey(now,n);
				if(action.equals("create")&&key!=null) throw ApiError.conflict("There is a group "+key+" already.");
				if(action.equals("rename")){
					if(key==null) throw ApiError.notFound("There is no group "+n+".");
					String other=GroupOps.findKey(now,to);
					// A rename whose target resolves to the same key as the source is allowed; any
					// other existing target is a conflict.
					if(other!=null&&!other.equals(key)) throw ApiError.conflict("There is a group "+other+" already.");
				}
				if(rq.bool("dry_run")){
					JSONObject o5=new JSONObject();
					o5.put("dry_run",Boolean.TRUE);o5.put("action",action);o5.put("name",n);
					if(to!=null) o5.put("new_name",to);
					return o5;
				}
				save(rq,lr,null,call);
			}finally{
				call.close();
			}
		}
		// Only a create answers 201 with a Location; both answer the group's membership.
		if(action.equals("create")){
			rq.status=201;
			rq.responseHeaders.addElement("Location: /WebInterface/api/v1/groups/"+ApiAuth.enc(g)+"/"+ApiAuth.enc(n));
		}
		return ApiOps.membership(rq,"group","group","members");
	}

	//reorders one member in place; needs "position"
	static Object inheritanceMove(ApiRequest rq) throws Exception{
		String g=ApiOps.group(rq),n=ApiOps.name(rq.str("name"),"user name");
		Object u=rq.body==null?null:rq.body.get("username");
		// Exactly one user name, with no ;, is moved.
		if(!(u instanceof String)||((String)u).indexOf(';')>=0) throw ApiError.badRequest("username must be one user name.");
		String user=ApiOps.name((String)u,"user name");
		Properties lr=new Properties();
		lr.put("instance","");
		lr.put("xmlItem","inheritance");
		lr.put("data_action","move");
		lr.put("serverGroup",g);
		lr.put("inheritance_name",n);
		lr.put("usernames",ApiAuth.enc(user));
		// position is required here: a missing value fails position's Number check.
		lr.put("position",position(rq));
		synchronized(ApiWrites.lock("inheritance:"+g)){
			ApiAuth.Call call=ApiAuth.open(rq,lr,"setUserItem");
			try{
				if(rq.bool("dry_run")){
					JSONObject o7=new JSONObject();
					o7.put("dry_run",Boolean.TRUE);o7.put("action","move");o7.put("name",n);o7.put("username",user);o7.put("position",Long.valueOf(lr.getProperty("position")));
					return o7;
				}
				save(rq,lr,null,call);
			}finally{
				call.close();
			}
		}
		return ApiOps.membership(rq,"inheritance","username","inherits_from");
	}

	//the grants list as XML
	static String grants(Object o) throws Exception{
		// A missing list is still sent, as an empty grants XML.
		if(o==null) return ApiWrites.xml(new Vector(),"grants");
		if(!(o instanceof List)) throw ApiError.badRequest("grants must be a list.");
		Vector v=new Vector();
		List l=(List)o;
		//source and tier are ignored; any other unknown part is refused
		String[] parts=new String[]{"permission","users","jobs","storage","fields","ip","protocols"};
		for(int x=0;x<l.size();x++){
			if(!(l.get(x) instanceof Map)) throw ApiError.badRequest("grants["+x+"] must be an object.");
			Map m=(Map)l.get(x);
			Properties gr=new Properties();
			Iterator i=m.entrySet().iterator();
			while(i.hasNext()){
				Map.Entry e=(Map.Entry)i.next();
				String k=String.valueOf(e.getKey());
				if(k.equals("source")||k.equals("tier")) continue;
				if(!in(parts,k)) throw ApiError.badRequest("grants["+x+"] has no part "+ApiJson.clean(k)+".");
				// The part name is checked before the null test, so a null under an unknown part
				// is still refused.
				if(e.getValue()==null) continue;
				if(!(e.getValue() instanceof String)) throw ApiError.badRequest("grants["+x+"]."+k+" must be a string.");
				gr.put(k,e.getValue());
			}
			// Each grant needs a non-empty permission; the other parts are optional strings.
			if(gr.getProperty("permission","").equals("")) throw ApiError.badRequest("grants["+x+"] has no permission.");
			v.addElement(gr);
		}
		return ApiWrites.xml(v,"grants");
	}

	//a list of strings to one separated string, refusing the
	//separator inside an item
	static String joined(Object o,String sep,String what) throws ApiError{
		// null gives an empty string. Items are trimmed after the separator check: [" a ", "b"]
		// with "," gives "a,b".
		if(o==null) return "";
		if(!(o instanceof List)) throw ApiError.badRequest(what+" must be a list of strings.");
		StringBuffer sb=new StringBuffer();
		List l=(List)o;
		for(int x=0;x<l.size();x++){
			if(!(l.get(x) instanceof String)||((String)l.get(x)).indexOf(sep)>=0)
				throw ApiError.badRequest(what+"["+x+"] is not a string this list can hold.");
			sb.append(x>0?sep:"").append(((String)l.get(x)).trim());
		}
		return sb.toString();
	}

	/**
	 * Installs the handlers under their operation ids, then calls registerMore for the rest.
	 */
	static void register(){

		ApiOps.register("users.create",new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				String g=ApiOps.group(rq),n=ApiOps.name(rq.str("username"),"user name");
				//no semicolons and no surrounding spaces
				if(n.indexOf(';')>=0||!n.trim().equals(n)) throw ApiError.badRequest("The user name has a character that is not allowed.");
				// A missing or non-object settings becomes an empty object.
				Map j=rq.body.get("settings") instanceof Map?(Map)rq.body.get("settings"):new JSONObject();
				// The lock is held from the build through the existence check and save, so two
				// creates of one name cannot both pass.
				synchronized(ApiWrites.lock("user:"+g+"/"+n)){
					JSONArray changes=new JSONArray();
					// createRequest checks the body and may throw before the call is opened.
					Properties lr=createRequest(rq,g,n,j,rq.body.get("vfs") instanceof Map?(Map)rq.body.get("vfs"):null,changes);
					ApiAuth.Call call=ApiAuth.open(rq,lr,"setUserItem");
					try{
						if(stored(g,n)!=null) throw ApiError.conflict("There is a user "+n+" in "+g+" already.");
						if(rq.bool("dry_run")) return dry(changes);
						save(rq,lr,changes,call);
					}finally{
						call.close();
					}
					rq.status=201;
					rq.responseHeaders.addElement("Location: /WebInterface/api/v1/users/"+ApiAuth.enc(g)+"/"+ApiAuth.enc(n));
					// The reply rereads the new user and carries no change list.
					return userReply(rq,g,n,null);
				}
			}
		});

		ApiOps.Handler change=new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				String g=ApiOps.group(rq),n=ApiOps.name(rq.str("username"),"user name");
				// PUT replaces the settings; any other method updates them.
				boolean whole=rq.op.method.equals("PUT");
				synchronized(ApiWrites.lock("user:"+g+"/"+n)){
					Properties st=stored(g,n);
					JSONArray changes=new JSONArray();
					Properties lr=changeRequest(rq,g,n,st,(Map)rq.body.get("settings"),whole,changes);
					ApiAuth.Call call=ApiAuth.open(rq,lr,"setUserItem");
					try{
						if(st==null) throw ApiError.notFound("There is no user "+n+" in "+g+" that this caller can see.");
						// If-Match is checked against the stored user's etag before a dry run or
						// write.
						ApiWrites.ifMatch(rq,ApiWrites.etag(st));
						if(rq.bool("dry_run")) return dry(changes);
						// Nothing is saved when nothing changed, but the reply still carries the
						// empty change list.
						if(changes.size()>0) save(rq,lr,changes,call);
					}finally{
						call.close();
					}
					return userReply(rq,g,n,changes);
				}
			}
		};
		ApiOps.register("users.update",change);
		ApiOps.register("users.replace",change);

		ApiOps.register("users.delete",new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				String g=ApiOps.group(rq),n=ApiOps.name(rq.str("username"),"user name");
				synchronized(ApiWrites.lock("user:"+g+"/"+n)){
					Properties st=stored(g,n);
					// A delete sends only the name and group; the If-Match check below also
					// applies.
					Properties lr=saveRequest(rq,g,n,"delete");
					ApiAuth.Call call=ApiAuth.open(rq,lr,"setUserItem");
					try{
						if(st==null) throw ApiError.notFound("There is no user "+n+" in "+g+" that this caller can see.");
						ApiWrites.ifMatch(rq,ApiWrites.etag(st));
						if(rq.bool("dry_run")){
							JSONObject o=new JSONObject();
							o.put("dry_run",Boolean.TRUE);o.put("would_delete",n);
							return o;
						}
						save(rq,lr,null,call);
					}finally{
						call.close();
					}
					rq.status=204;
					return null;
				}
			}
		});

		// The three VFS operations differ only in the data_action passed to vfsSave.
		ApiOps.register("users.vfs.replace",new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				return vfsSave(rq,"replace");
			}
		});

		ApiOps.register("users.vfs.items.put",new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				return vfsSave(rq,"update_vfs");
			}
		});

		ApiOps.register("users.vfs.items.remove",new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				return vfsSave(rq,"update_vfs_remove");
			}
		});

		//the role and scope lists, which the settings body refuses
		ApiOps.register("users.access.set",new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				String g=ApiOps.group(rq),n=ApiOps.name(rq.str("username"),"user name");
				synchronized(ApiWrites.lock("user:"+g+"/"+n)){
					Properties st=stored(g,n);
					//the access fields under setUserItem's storage names
					JSONObject wanted=new JSONObject();
					// Each pair maps a body name to its storage name.
					String[][] names=new String[][]{{"roles","rbac_roles"},{"exclude","rbac_exclude"},{"inherit","rbac_inherit"},
							{"scope_users","rbac_scope_users"},{"scope_jobs","rbac_scope_jobs"},{"scope_storage","rbac_scope_storage"}};
					if(rq.body==null) throw ApiError.badRequest("Send roles, exclude, inherit, scope_users, scope_jobs or scope_storage.");
					// Only the fields present in the body are carried; absent ones stay as stored.
					for(int x=0;x<names.length;x++) if(rq.body.containsKey(names[x][0])) wanted.put(names[x][1],rq.body.get(names[x][0]));
					// No prefix is given, so field errors name the storage keys.
					ApiWrites.Input in=ApiWrites.fromJson("user",wanted,"",null);
					in.fail("The access has fields that cannot be used.");
					Properties next=new Properties();
					if(st!=null) next.putAll(st);
					next.putAll(in.sets);
					// A removal here stores an empty value rather than deleting the key, as
					// changeRequest does.
					for(int x=0;x<in.removes.size();x++) next.put(in.removes.elementAt(x),"");
					JSONArray changes=st==null?new JSONArray():ApiWrites.changes("user",st,next);
					Properties lr=saveRequest(rq,g,n,"replace");
					// An empty Input has no password, so forSave sends the sentinel.
					ApiWrites.Input none=new ApiWrites.Input();
					lr.put("user",ApiWrites.xml(forSave(next,none,false),"user"));
					ApiAuth.Call call=ApiAuth.open(rq,lr,"setUserItem");
					try{
						if(st==null) throw ApiError.notFound("There is no user "+n+" in "+g+" that this caller can see.");
						ApiWrites.ifMatch(rq,ApiWrites.etag(st));
						//an unknown role name is refused
						String unknown=branevik.rbac.RbacUsers.unknownRoleRefusal(in.sets,st);
						if(unknown!=null){
							JSONArray errors=new JSONArray();
							errors.add(ApiWrites.fieldError("roles","unknown_role",unknown+" GET /roles lists them."));
							throw ApiError.validation("The access has fields that cannot be used.",errors);
						}
						if(rq.bool("dry_run")) return dry(changes);
						if(changes.size()>0) save(rq,lr,changes,call);
					}finally{
						call.close();
					}
					JSONObject out=new JSONObject();
					out.put("username",n);
					out.put("connection_group",g);
					// The reply is read back from the stored user; a missing user gives empty
					// values.
					Properties now=stored(g,n);
					Properties access=new Properties();
					for(int x=0;x<names.length;x++) access.put(names[x][1],now==null?"":now.getProperty(names[x][1],""));
					//the typed values, under the reply's own names
					JSONObject typed=(JSONObject)ApiMapper.typed("user",access);
					// Each typed value is put back under its body name.
					for(int x=0;x<names.length;x++) out.put(names[x][0],typed.get(names[x][1]));
					out.put("changes",changes);
					return out;
				}
			}
		});

		ApiOps.register("groups.members.add",new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				return membership(rq,"groups","group_name","add",false);
			}
		});
		ApiOps.register("groups.members.remove",new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				return membership(rq,"groups","group_name","delete",false);
			}
		});
		ApiOps.register("groups.delete",new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				return membership(rq,"groups","group_name","delete",true);
			}
		});
		ApiOps.register("inheritance.members.add",new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				return membership(rq,"inheritance","inheritance_name","add",false);
			}
		});
		ApiOps.register("inheritance.members.remove",new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				return membership(rq,"inheritance","inheritance_name","delete",false);
			}
		});
		ApiOps.register("inheritance.delete",new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				return membership(rq,"inheritance","inheritance_name","delete",true);
			}
		});

		ApiOps.register("groups.create",new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				return groupChange(rq,"create");
			}
		});
		ApiOps.register("groups.rename",new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				return groupChange(rq,"rename");
			}
		});
		ApiOps.register("inheritance.members.move",new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				return inheritanceMove(rq);
			}
			});
		ApiOps.register("roles.save",new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				//a role id is confined to lower case letters, digits
				//and hyphens
				String id=rq.str("id");
				// ops-admin passes; Ops, an empty id or one longer than 64 characters fails.
				if(!id.matches("[a-z0-9-]{1,64}")) throw ApiError.badRequest("A role id is lower case letters, digits and hyphens.");
				Properties lr=new Properties();
				lr.put("id",ApiAuth.enc(id));
				// The name defaults to the id when not sent.
				lr.put("name",ApiAuth.enc(rq.str("name",id)));
				lr.put("description",ApiAuth.enc(rq.str("description","")));
				lr.put("can_assign",ApiAuth.enc(joined(rq.body.get("can_assign"),",","can_assign")));
				lr.put("grants",grants(rq.body.get("grants")));
				// A dry run is refused only after the body was checked, so a bad body reports its
				// own error first.
				if(rq.bool("dry_run")) throw ApiError.badRequest("A role save has no dry run.");
				// The audit row is recorded before the role is saved.
				ApiWrites.record(rq,"saveRole",lr,"");
				Properties p=ApiOps.props(ApiOps.own(rq,"saveRole",lr));
				return ApiMapper.typed("role",ApiOps.props(p.get("role")));
			}
		});

		ApiOps.register("roles.delete",new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				Properties lr=new Properties();
				lr.put("id",ApiAuth.enc(rq.str("id")));
				lr.put("confirm",String.valueOf(rq.bool("confirm")));
				ApiWrites.record(rq,"deleteRole",lr,"");
				try{
					ApiOps.own(rq,"deleteRole",lr);
				}catch(ApiError e){
					// The admin path's 400s are mapped by their text: a request for confirmation
					// becomes a 409 that tells to send ?confirm=true, a missing role a 404; others
					// pass through unchanged.
					if(e.status==400&&e.detail.indexOf("confirm=true")>=0) throw ApiError.conflict(e.detail.replace("send confirm=true","send ?confirm=true"));
					if(e.status==400&&(e.detail.indexOf("no such role")>=0||e.detail.indexOf("not found")>=0)) throw ApiError.notFound(e.detail);
					throw e;
				}
				rq.status=204;
				return null;
			}
		});

		ApiOps.register("tokens.issue",new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				//the reply carries the token, so it is not replayed
				rq.noReplay=true;
				Properties lr=new Properties();
				String[] plain=new String[]{"label","minutes","ips","max_uses","idle_timeout_secs"};
				// Each plain field is copied only when sent, encoded; read_only and propose below
				// are copied as they are.
				for(int x=0;x<plain.length;x++) if(rq.has(plain[x])) lr.put(plain[x],ApiAuth.enc(rq.str(plain[x])));
				if(rq.has("read_only")) lr.put("read_only",rq.str("read_only"));
				if(rq.has("propose")) lr.put("propose",rq.str("propose"));
				if(rq.body.get("vfs_paths")!=null) lr.put("vfs_paths",ApiAuth.enc(joined(rq.body.get("vfs_paths"),";","vfs_paths")));
				if(rq.body.get("vfs_protocols")!=null) lr.put("vfs_protocols",ApiAuth.enc(joined(rq.body.get("vfs_protocols"),",","vfs_protocols")));
				if(rq.body.get("vfs_privs")!=null){
					//the ApiMapper privileges type, inverted
					StringBuffer why=new StringBuffer();
					branevik.api.ApiMapper.Field f=new branevik.api.ApiMapper.Field();f.type="privs";
					// toLegacy turns the typed privileges list back into stored text, returning
					// BAD with the reason in why when it cannot.
					Object v=branevik.api.ApiWrites.toLegacy(f,rq.body.get("vfs_privs"),why);
					if(v==branevik.api.ApiWrites.BAD) throw ApiError.badRequest("vfs_privs: "+why);
					lr.put("vfs_privs",ApiAuth.enc(v.toString()));
				}
				//always sent, even when empty
				lr.put("grants",grants(rq.body.get("grants")));
				ApiWrites.record(rq,"issueToken",lr,"");
				// Only id, token and warning are taken from the reply, each empty when absent.
				Properties p=ApiOps.props(ApiOps.own(rq,"issueToken",lr));
				JSONObject out=new JSONObject();
				out.put("id",p.getProperty("id",""));
				out.put("token",p.getProperty("token",""));
				out.put("warning",p.getProperty("warning",""));
				out.put("note","This is the only time the token is shown. Send it as: Authorization: Bearer <token>");
				rq.status=201;
				return out;
			}
		});

		ApiOps.register("tokens.revoke",new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				Properties lr=new Properties();
				lr.put("id",ApiAuth.enc(rq.str("id")));
				// Recorded before the revoke call; the reply has no body.
				ApiWrites.record(rq,"revokeToken",lr,"");
				ApiOps.own(rq,"revokeToken",lr);
				rq.status=204;
				return null;
			}
		});

		//the converter: the report read and the conversion itself;
		//the accounts go in as one ";"-joined string
		ApiOps.Handler conversion=new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				// One handler serves both the report and the run, told apart by the operation id.
				boolean run=rq.op.id.equals("access.conversion.run");
				Properties lr=new Properties();
				// A run takes connection_group from the body, with a non-string giving empty; the
				// report reads it from the query.
				String group=run?rq.body.get("connection_group") instanceof String
						?(String)rq.body.get("connection_group"):"":rq.str("connection_group","");
				// Query accounts may be comma-separated, and commas become ;, so a,b gives a;b.
				String accounts=run?joined(rq.body.get("accounts"),";","accounts")
						:rq.str("accounts","").replace(',',';');
				lr.put("target_serverGroup",ApiAuth.enc(group));
				lr.put("accounts",ApiAuth.enc(accounts));
				// Only the run is recorded in the audit.
				if(run) ApiWrites.record(rq,"convertAccounts",lr,"");
				// The reply is masked before it is mapped.
				return ApiMapper.generic(branevik.rbac.Secrets.mask(ApiOps.own(rq,run?"convertAccounts":"getConversionReport",lr)));
			}
		};
		ApiOps.register("access.conversion.get",conversion);
		ApiOps.register("access.conversion.run",conversion);

		registerMore();
	}

	//the inner text of the "<response>...</response>" wrapping the
	//admin replies come in
	static String responseText(String xml){
		if(xml==null) return "";
		// a+10 skips the ten characters of <response>: <response>OK</response> gives OK, and text
		// without both tags in order is returned whole.
		int a=xml.indexOf("<response>"),b=xml.lastIndexOf("</response>");
		return a>=0&&b>=a?xml.substring(a+10,b):xml;
	}

	//a user's saved versions, the deleted users of a group, a
	//refresh, a search, the file listing of a user's VFS, the VFS
	//tester, the block list and the transfer-amount clear
	static void registerMore(){

		//a saved version is a <name>-<MMddyyyy_HHmmss>.zip file; the
		//timestamp is parsed back to an instant
		ApiOps.register("users.versions.list",new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				String g=ApiOps.group(rq),n=ApiOps.name(rq.str("username"),"user name");
				Properties lr=new Properties();
				lr.put("instance","");
				lr.put("serverGroup",g);
				lr.put("username",ApiAuth.enc(n));
				// The call is opened before the user's existence is checked.
				ApiAuth.Call call=ApiAuth.open(rq,lr,"getUserVersions");
				try{
					if(stored(g,n)==null) throw ApiError.notFound("There is no user "+n+" in "+g+" that this caller can see.");
					Vector found=ApiOps.vector(ApiOps.props(AdminControls.getUserVersions(lr)).get("user_versions"));
					TreeMap byName=new TreeMap();//read newest first
					for(int x=0;x<found.size();x++){
						Enumeration e=ApiOps.props(found.elementAt(x)).keys();
						while(e.hasMoreElements()){
							String file=e.nextElement().toString();
							// The file is split at its last dash, and the part before it must
							// equal the user name exactly; the stamp lies between that dash and
							// .zip.
							int dash=file.lastIndexOf('-');
							if(dash<0||!file.substring(0,dash).equals(n)||!file.endsWith(".zip")) continue;
							JSONObject v=new JSONObject();
							v.put("id",file);
							try{
								// The stamp is parsed in the JVM's default time zone and shown as
								// an ISO instant; a stamp that cannot be read leaves saved null.
								v.put("saved",java.time.Instant.ofEpochMilli(new java.text.SimpleDateFormat("MMddyyyy_HHmmss",java.util.Locale.US).parse(file.substring(dash+1,file.length()-4)).getTime()).toString());
							}catch(Exception ee){
								v.put("saved",null);
							}
							// The sort key is the saved text then the file name; ISO instants sort
							// in time order as text, and a null saved sorts as empty.
							byName.put((v.get("saved")==null?"":v.get("saved").toString())+" "+file,v);
						}
					}
					JSONArray items=new JSONArray();
					// Read in descending order, newest first, with unreadable stamps last.
					items.addAll(byName.descendingMap().values());
					JSONObject out=new JSONObject();
					out.put("username",n);
					out.put("connection_group",g);
					return pageWith(rq,out,items);
				}finally{
					call.close();
				}
			}
		});

		ApiOps.register("users.deleted.list",new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				String g=ApiOps.group(rq);
				Properties lr=new Properties();
				lr.put("instance","");
				lr.put("serverGroup",ApiAuth.enc(g));
				ApiAuth.Call call=ApiAuth.open(rq,lr,"getDeletedUsers");
				try{
					//a missing backup dir is an empty answer, not an error
					Vector found=new Vector();
					// The backup folder is built from a system property and the group passed
					// through Common.dots; when it is not a directory the list stays empty.
					if(new java.io.File(System.getProperty("crushmft.backup")+"backup/users/"+Common.dots(g)+"/").isDirectory())
						found=ApiOps.vector(ApiOps.props(AdminControls.getDeletedUsers(lr)).get("deleted_users"));
					TreeMap byName=new TreeMap();
					for(int x=0;x<found.size();x++){
						Properties one=ApiOps.props(found.elementAt(x));
						Enumeration e=one.keys();
						while(e.hasMoreElements()){
							String name=e.nextElement().toString();
							JSONObject v=new JSONObject();
							v.put("username",name);
							v.put("last_version",one.getProperty(name,""));
							// Sorted by name; a name found in more than one entry keeps the last
							// one read.
							byName.put(name,v);
						}
					}
					JSONArray items=new JSONArray();
					items.addAll(byName.values());
					JSONObject out=new JSONObject();
					out.put("connection_group",g);
					return pageWith(rq,out,items);
				}finally{
					call.close();
				}
			}
		});

		//reloads the user into memory
		ApiOps.register("users.refresh",new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				String g=ApiOps.group(rq),n=ApiOps.name(rq.str("username"),"user name");
				Properties lr=new Properties();
				lr.put("instance","");
				lr.put("serverGroup",g);
				lr.put("username",n);
				ApiAuth.Call call=ApiAuth.open(rq,lr,"refreshUser");
				try{
					if(stored(g,n)==null) throw ApiError.notFound("There is no user "+n+" in "+g+" that this caller can see.");
					// The reload is given the user name only, not the group.
					UserTools.ut.forceMemoryReload(n);
				}finally{
					call.close();
				}
				rq.status=204;
				return null;
			}
		});

		//the group-wide settings search, masked and keyed by user name
		ApiOps.register("users.search",new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				String g=ApiOps.group(rq);
				Properties lr=new Properties();
				lr.put("instance","");
				lr.put("serverGroup",g);
				lr.put("search_text",ApiAuth.enc(rq.str("text")));
				ApiAuth.Call call=ApiAuth.open(rq,lr,"searchUserSettings");
				try{
					// The length check runs after the call is opened; fewer than two characters is
					// refused.
					if(rq.str("text").length()<2) throw ApiError.badRequest("text must be two characters or more.");
					Vector found=ApiOps.vector(ApiOps.props(branevik.rbac.Secrets.mask(AdminControls.searchUserSettings(lr,call.site,rq.session))).get("user_settings_list"));
					TreeMap byName=new TreeMap();
					for(int x=0;x<found.size();x++){
						Properties one=(Properties)ApiOps.props(found.elementAt(x)).clone();
						// The user name is taken out of the settings and used as the key; an entry
						// without one is skipped, and a later duplicate overwrites an earlier one.
						Object name=one.remove("username");
						if(name==null) continue;//not a user
						one.remove("real_path_to_user");//a filesystem path
						JSONObject v=new JSONObject();
						v.put("username",name.toString());
						v.put("settings",ApiMapper.typed("user",one));
						byName.put(name.toString(),v);
					}
					JSONArray items=new JSONArray();
					items.addAll(byName.values());
					JSONObject out=new JSONObject();
					out.put("connection_group",g);
					out.put("text",rq.str("text"));
					return pageWith(rq,out,items);
				}finally{
					call.close();
				}
			}
		});

		//a listing of a user's VFS at path, with its privileges
		ApiOps.register("users.files.list",new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				String g=ApiOps.group(rq),n=ApiOps.name(rq.str("username"),"user name");
				String path=rq.str("path","/");
				// A looser check than folderPath: a trailing slash is not required and is added
				// below.
				if(!path.startsWith("/")||path.indexOf("..")>=0||path.indexOf('\\')>=0)
					throw ApiError.badRequest("path must be a path in the user's VFS, such as / or /reports/.");
				if(!path.endsWith("/")) path+="/";
				Properties lr=new Properties();
				lr.put("instance","");
				lr.put("serverGroup",g);
				lr.put("username",ApiAuth.enc(n));
				lr.put("path",ApiAuth.enc(path));
				ApiAuth.Call call=ApiAuth.open(rq,lr,"getUserXMLListing");
				try{
					if(stored(g,n)==null) throw ApiError.notFound("There is no user "+n+" in "+g+" that this caller can see.");
					VFS vfs=UserTools.ut.getVFS(g,n);
					// A first element that is a String is an error text and becomes a 404.
					Vector raw=vfs==null?new Vector():UserTools.ut.get_virtual_list_fake(vfs,Common.dots(path),g,null);
					if(raw.size()>0&&raw.elementAt(0) instanceof String)
						throw ApiError.notFound("That folder could not be listed: "+ApiJson.clean(raw.elementAt(0).toString())+".");
					Properties listing=AdminControls.getListingInfo(raw,path);
					JSONObject out=new JSONObject();
					out.put("username",n);
					out.put("connection_group",g);
					out.put("path",path);
					Object privs=listing.get("privs");
					out.put("privs",privs instanceof String?ApiMapper.privs((String)privs):new JSONArray());
					// Masked before the rows are read, since they can hold a url.
					Vector rows=ApiOps.vector(branevik.rbac.Secrets.mask(listing.get("listing")));//url inside
					JSONArray items=new JSONArray();
					for(int x=0;x<rows.size();x++){
						Properties p=ApiOps.props(rows.elementAt(x));
						JSONObject item=new JSONObject();
						item.put("name",p.getProperty("name",""));
						item.put("type",p.getProperty("type","").equalsIgnoreCase("DIR")?"dir":"file");
						item.put("size",ApiMapper.wholeNumber(p.getProperty("size","0")));
						Long when=ApiMapper.wholeNumber(p.getProperty("modified","0"));
						// A modified of 0, below 0 or unreadable becomes null; any other value is
						// read as epoch milliseconds.
						item.put("modified",when==null||when.longValue()<=0?null:java.time.Instant.ofEpochMilli(when.longValue()).toString());
						item.put("privs",ApiMapper.privs(p.getProperty("privs","")));
						items.add(item);
					}
					return pageWith(rq,out,items);
				}finally{
					call.close();
				}
			}
		});

		//the VFS tester's results for all of a user's items, passed through
		ApiOps.register("users.vfs.test",new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				String g=ApiOps.group(rq),n=ApiOps.name(rq.str("username"),"user name");
				Properties lr=new Properties();
				lr.put("instance","");
				lr.put("serverGroup",g);
				lr.put("username",n);
				ApiAuth.Call call=ApiAuth.open(rq,lr,"testAllVFS");
				try{
					if(stored(g,n)==null) throw ApiError.notFound("There is no user "+n+" in "+g+" that this caller can see.");
					JSONObject out=new JSONObject();
					out.put("username",n);
					out.put("connection_group",g);
					//the results carry url fields
					out.put("results",ApiMapper.generic(branevik.rbac.Secrets.mask(AdminControls.testAllVFSOfUser(lr,call.site))));
					return out;
				}finally{
					call.close();
				}
			}
		});

		//the blocked user names: "<kind>:<name>:<detail>" lines;
		//lines without a name are skipped
		ApiOps.register("users.blocked.list",new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				// The group is only checked; the list is not filtered by it.
				ApiOps.group(rq);
				Properties lr=new Properties();
				lr.put("instance","");
				lr.put("type","All");
				ApiAuth.Call call=ApiAuth.open(rq,lr,"getBlockedUsernames");
				try{
					// Lines split on LF or CRLF.
					String[] lines=responseText(AdminControls.getBlockedUsernames(lr,call.site)).split("\\r?\\n");
					JSONArray items=new JSONArray();
					for(int x=0;x<lines.length;x++){
						// At most three parts, so a detail can hold colons: ATTEMPT:bob:x:y gives
						// too many login attempts with detail x:y.
						String[] parts=lines[x].trim().split(":",3);
						if(parts.length<2||parts[1].equals("")) continue;
						JSONObject item=new JSONObject();
						item.put("username",parts[1]);
						item.put("reason",parts[0].startsWith("ATTEMPT")?"too many login attempts":"too many logins");
						item.put("detail",parts.length>2?parts[2]:"");
						items.add(item);
					}
					JSONObject out=new JSONObject();
					out.put("items",items);
					// The list is not paged, so next_cursor is always null.
					out.put("next_cursor",null);
					return out;
				}finally{
					call.close();
				}
			}
		});

		//block/unblock a name from logging in (the reply is a bare
		//text line)
		ApiOps.Handler block=new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				ApiOps.group(rq);
				String n=ApiOps.name(rq.str("username"),"user name");
				boolean blocking=rq.op.id.equals("users.block");
				Properties lr=new Properties();
				lr.put("instance","");
				lr.put("username",ApiAuth.enc(n));
				ApiAuth.Call call=ApiAuth.open(rq,lr,blocking?"blockUsername":"unblockUsername");
				try{
					ApiWrites.record(rq,blocking?"blockUsername":"unblockUsername",lr,"");
					String answer=responseText(blocking?AdminControls.blockUsername(lr,call.site):AdminControls.unblockUsername(lr,call.site));
					// Any answer not starting with SUCCESS, ignoring case, goes to ApiWrites.done
					// under the operation name.
					if(!answer.toUpperCase().startsWith("SUCCESS")) ApiWrites.done(answer,blocking?"blockUsername":"unblockUsername");
				}finally{
					call.close();
				}
				rq.status=204;
				return null;
			}
		};
		ApiOps.register("users.block",block);
		ApiOps.register("users.unblock",block);

		ApiOps.register("users.transfer-amounts.clear",new ApiOps.Handler(){
			public Object run(ApiRequest rq) throws Exception{
				String g=ApiOps.group(rq),n=ApiOps.name(rq.str("username"),"user name");
				// days defaults to 1 and must lie from 1 to 31.
				int days=rq.integer("days",1);
				if(days<1||days>31){
					JSONArray errors=new JSONArray();
					errors.add(ApiWrites.fieldError("days","range","1 to 31: the counters keep 31 days."));
					throw ApiError.validation("The body has fields that cannot be used.",errors);
				}
				Properties lr=new Properties();
				lr.put("instance","");
				lr.put("action","clearMaxTransferAmounts");
				// Only the user name is sent, not the group; the group is used for the existence
				// check.
				lr.put("user_name",n);
				lr.put("duration",String.valueOf(days));
				ApiAuth.Call call=ApiAuth.open(rq,lr,"adminAction");
				try{
					if(stored(g,n)==null) throw ApiError.notFound("There is no user "+n+" in "+g+" that this caller can see.");
					if(rq.bool("dry_run")){
						JSONObject o4=new JSONObject();
						o4.put("dry_run",Boolean.TRUE);o4.put("would_clear_days",Long.valueOf(days));
						return o4;
					}
					// The audit row is written after the dry-run check, so a dry run records
					// nothing.
					ApiWrites.record(rq,"adminAction",lr,"transfer amounts of "+n+", "+days+" days");
					ApiControl.adminAction(rq,lr,call);
				}finally{
					call.close();
				}
				rq.status=204;
				return null;
			}
		});
	}

	//a page of the collected items inside an object reply
	static JSONObject pageWith(ApiRequest rq,JSONObject out,JSONArray all) throws ApiError{
		// ApiOps.pageOfObjects picks the page from all; its items and cursor are copied into out,
		// which already holds the context fields.
		JSONObject page=ApiOps.pageOfObjects(rq,all);
		out.put("items",page.get("items"));
		out.put("next_cursor",page.get("next_cursor"));
		return out;
	}

	static Hashtable none=new Hashtable();
}
