package branevik.api;

import com.branevik.client.vault.VaultSaid;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Common;
import branevik.handlers.Log;
import branevik.rbac.Secrets;
import branevik.server.AdminControls;
import branevik.server.OIDCServer;
import branevik.server.ServerStatus;
import branevik.tls.acme.AcmeCommands;
import branevik.tls.acme.AcmeRun;
import branevik.tls.acme.AcmeSettings;
import branevik.tls.vault.VaultCommands;
import branevik.tls.vault.VaultLook;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Accounts: a user's password mailed to them, one of a user's events mailed, the one-use login token the CrushSSO
 * plugin makes, a password hashed the server's way, the OpenID Connect issuers, keys and live test, and the ACME and
 * vault certificates.
 */
public class ApiAccounts {
    /** The most users one mailing goes to. */
    static final int MAX_MAILS=1000;

    static ApiError invalid(String field,String rule,String message){ return ApiTools.invalid(field,rule,message); }

    /** A fresh password: sixteen characters, two from each of four sets first and the rest from any of them,
        then shuffled. */
    static String newPassword() {
        SecureRandom r=new SecureRandom();
        String[] sets={"ABCDEFGHJKLMNPQRSTUVWXYZ","abcdefghijkmnpqrstuvwxyz","23456789","!@#$%*-_+?"};
        StringBuffer sb=new StringBuffer();
        // The first eight characters take sets 0,1,2,3,0,1,2,3 by x%4, so every password has at
        // least two capitals, two small letters, two digits and two signs. The last eight take a
        // random set each. The sets leave out I, O, l, o, 0 and 1.
        for(int x=0;x<16;x++) { String set=sets[x<8?x%4:r.nextInt(4)]; sb.append(set.charAt(r.nextInt(set.length()))); }
        char[] c=sb.toString().toCharArray();
        // This is a Fisher-Yates shuffle, with j drawn from 0 to x inclusive. Without it the eight
        // fixed-set characters would always fill the first eight places in the same set order.
        for(int x=c.length-1;x>0;x--){ int j=r.nextInt(x+1); char t=c[x]; c[x]=c[j]; c[j]=t; }
        return new String(c);
    }

    /** The user, or the 404. */
    static Properties userFound(ApiRequest rq,String g,String u) throws ApiError {
        Properties st=ApiUsers.stored(g,u); if(st==null) throw ApiError.notFound("There is no user "+ApiJson.clean(u)+"."); return st;
    }

    /** The password mail's request: the group and the user. */
    static Properties passwordMailRequest(String g,String u){ Properties mail=ApiControl.base(); mail.put("serverGroup",g); mail.put("user_name",u); return mail; }

    /** Checks, changing nothing, that the caller may set the user's password and send the mail, and that the user
        exists. The address the mail would go to, empty when the user has none. */
    static String checkPasswordMail(ApiRequest rq,String g,String u) throws Exception {
        // The generated password only builds a change request, so the setUserItem permit can be
        // checked. It is never saved or mailed.
        Map st0=new HashMap(); st0.put("extra",propsOf("password",newPassword()));
        Properties st=ApiUsers.stored(g,u);
        // The permit is opened and closed at once, as a check only. Both permits are checked
        // before the user is looked up, so a refusal comes before a 404.
        ApiAuth.open(rq,ApiUsers.changeRequest(rq,g,u,st,st0,false,new JSONArray()),"setUserItem").close();
        ApiAuth.Call call=ApiAuth.open(rq,passwordMailRequest(g,u),"sendPassEmail");
        try { return userFound(rq,g,u).getProperty("email","").trim(); } finally { call.close(); }
    }

    /** One user's password mail: a new password saved on the user and mailed to them. changed[0] is set once the
        password is saved, so a failed mail still reports the change. The address the mail went to. */
    static String sendPasswordMail(ApiRequest rq,String g,String u,boolean[] changed) throws Exception {
        Properties mail=passwordMailRequest(g,u);
        ApiAuth.Call call=ApiAuth.open(rq,mail,"sendPassEmail");
        try {
            // The user is read again under the held permit, because the batch checks ran earlier.
            // A user deleted since then gives a 404, and an address removed since then gives a
            // 422.
            Properties st=ApiUsers.stored(g,u);
            if(st==null) throw ApiError.notFound("The user was deleted while this ran.");
            String to=st.getProperty("email","").trim();
            if(to.equals("")) throw new ApiError(422,"no_email","The user has no email address any more.");
            String pass=newPassword();
            Map st0=new HashMap(); st0.put("extra",propsOf("password",pass));
            JSONArray changes=new JSONArray();
            Properties save=ApiUsers.changeRequest(rq,g,u,st,st0,false,changes);
            ApiAuth.Call saving=ApiAuth.open(rq,save,"setUserItem");
            try { ApiUsers.save(rq,save,changes,saving); } finally { saving.close(); }
            // This is set only after the save returns. A failed save leaves it false, so the
            // caller reports the password as unchanged.
            changed[0]=true;
            String failed=mailPassword(rq,mail,call,st,to,pass);
            if(failed!=null) throw new ApiError(502,"mail_failed","The password was changed, but the mail was not sent: "+failed+" Send it again; a new password is set each time.");
            return to;
        } finally { call.close(); }
    }

    /** Fills in the mail's fields, records the write and sends the mail on the permit already held. The answer's
        text, the password masked, when it reports an ERROR; null when the mail went. */
    static String mailPassword(ApiRequest rq,Properties mail,ApiAuth.Call call,Properties st,String to,String pass) throws Exception {
        mail.put("user_email",ApiAuth.enc(to)); mail.put("user_pass",ApiAuth.enc(pass));
        mail.put("user_first_name",ApiAuth.enc(st.getProperty("first_name","")));
        mail.put("user_last_name",ApiAuth.enc(st.getProperty("last_name","")));
        if(rq.has("template")) mail.put("email_template",ApiAuth.enc(rq.str("template")));
        if(rq.has("subject")) mail.put("emailSubject",ApiAuth.enc(rq.str("subject")));
        if(rq.has("body")) mail.put("emailBody",ApiAuth.enc(rq.str("body")));
        ApiWrites.record(rq,"sendPassEmail",mail,"password mail");
        String text=ApiControl.tag(AdminControls.sendPassEmail(mail,rq.session,call.site),"response");
        // The password is masked after URL-decoding, so the decoded form is the one matched before
        // any text is returned.
        text=Common.url_decode(text).replace(pass,"********");
        // "ERROR" anywhere in the answer, in any case, counts as a failed mail.
        return text.toUpperCase().indexOf("ERROR")>=0?ApiJson.clean(Secrets.maskText(text.trim())):null;
    }

    /** The user's event with this id or this name, by the id first: its record. */
    static Properties event(Properties user,String which) {
        Vector v=ApiOps.vector(user.get("events"));
        // The search runs by id across all events first and by name only after that. An id match
        // always wins over another event whose name is the same text, and among equal names the
        // first in the list wins.
        for(int x=0;x<v.size();x++) { Properties e=ApiOps.props(v.elementAt(x)); if(e.getProperty("id","").equals(which)) return e; }
        for(int x=0;x<v.size();x++) { Properties e=ApiOps.props(v.elementAt(x)); if(e.getProperty("name","").equals(which)) return e; }
        return null;
    }

    /** The {@code issuer} field, the saved OIDC server's id, a 404 when there is no such one. */
    static String issuer(ApiRequest rq) throws ApiError {
        String id=rq.str("issuer","").trim(); if(id.equals("")) throw invalid("issuer","required","The issuer's OIDC Server ID (GET /identity/oidc/issuers).");
        if(OIDCServer.getOIDCServerConfig(id)==null) throw ApiError.notFound("There is no OIDC issuer "+ApiJson.clean(id)+".");
        return id;
    }

    /** The OIDC function's answer parsed: its message when the status is ok; otherwise a 404 when the message says
        something is not saved yet and a 409 for the rest, the message kept as the words. */
    static JSONObject panel(String json) throws ApiError {
        // A parse failure is the server's fault, so it gives a 500.
        Map m; try { m=ApiJson.parseObject(json.getBytes("UTF8")); } catch(Exception e){ throw new ApiError(500,"internal_error","The OIDC function answered something that is not JSON."); }
        String status=String.valueOf(m.get("status")); String message=m.get("message")==null?"":String.valueOf(m.get("message"));
        if(!status.equals("ok")) {
            // A message containing "not saved yet" gives a 404; every other refusal gives a 409.
            if(message.indexOf("not saved yet")>=0) throw ApiError.notFound(ApiJson.clean(message));
            throw ApiError.conflict(ApiJson.clean(message));
        }
        JSONObject o=new JSONObject(); o.put("message",message); return o;
    }

    /** One issuer's signing keys: kid, alias, type, curve when there is one, algorithm, created, and whether the
        key signs. */
    static JSONArray keyList(String id) throws Exception {
        String json=OIDCServer.listSigningKeys(propsOf("oidc_server_id",id));
        // The answer is wrapped as {"k":...} so that a top-level array can go through parseObject.
        Object o=ApiJson.parseObject(("{\"k\":"+json+"}").getBytes("UTF8")).get("k");
        JSONArray out=new JSONArray();
        // Anything but a list gives no keys. Entries that are not objects are skipped below.
        if(!(o instanceof List)) return out;
        List l=(List) o;
        for(int x=0;x<l.size();x++) if(l.get(x) instanceof Map) {
            Map k=(Map) l.get(x); JSONObject j=new JSONObject();
            j.put("kid",k.get("kid")); j.put("alias",k.get("alias")); j.put("type",k.get("type"));
            if(k.get("crv")!=null) j.put("curve",k.get("crv")); j.put("algorithm",k.get("algorithm"));
            // signing is true only for the exact string "yes".
            j.put("created",k.get("created")); j.put("signing","yes".equals(k.get("signing")));
            out.add(j);
        }
        return out;
    }

    static Properties propsOf(String k,String v){ Properties p=new Properties(); p.put(k,v); return p; }

    static void register() {
        // One user's password mail: the password sent, or a new one when none is sent, saved on the user and
        // mailed to the user's address. Both permits are checked before anything is changed.
        ApiOps.register("users.password-mail.send", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                String g=ApiOps.group(rq); String u=ApiOps.name(rq.str("username",""),"user name");
                boolean sent=rq.has("password");
                String pass=sent?rq.str("password"):newPassword();
                // The length rule applies only to a password the caller sends; a generated one is
                // always sixteen characters.
                if(sent&&(pass.equals("")||pass.length()>512)) throw invalid("password","length","1 to 512 characters.");
                Map st=new HashMap(); st.put("extra",propsOf("password",pass));
                JSONArray changes=new JSONArray(); Properties st0=ApiUsers.stored(g,u);
                Properties save=ApiUsers.changeRequest(rq,g,u,st0,st,false,changes);
                // This open and close is a permit check only. The same request is opened again at
                // 176 for the real save.
                ApiAuth.open(rq,save,"setUserItem").close();
                Properties mail=ApiControl.base(); mail.put("serverGroup",g); mail.put("user_name",u);
                ApiAuth.Call phase1=ApiAuth.open(rq,mail,"sendPassEmail");
                try {
                    Properties st1=userFound(rq,g,u);
                    String to=st1.getProperty("email","").trim(); if(to.equals("")) throw new ApiError(422,"validation_failed","The user has no email address to send the password to.");
                    // The mail server is checked before the dry run, so a dry run also reports a
                    // server with no mail server set.
                    if(ServerStatus.SG("smtp_server").trim().equals("")) throw ApiError.conflict("This server has no mail server set (smtp_server).");
                    // A dry run returns only after both permits, the user, the address and the
                    // mail server have been checked, and before anything is saved.
                    if(rq.bool("dry_run")) { JSONObject d=new JSONObject(); d.put("dry_run",Boolean.TRUE); d.put("to",to); d.put("would","set "+(sent?"the password sent":"a new password")+" on the user and mail it to the user's address"); return d; }
                    ApiAuth.Call save2=ApiAuth.open(rq,save,"setUserItem");
                    try { ApiUsers.save(rq,save,changes,save2); } finally { save2.close(); }
                    String failed=mailPassword(rq,mail,phase1,st1,to,pass);
                    if(failed!=null) throw new ApiError(502,"mail_failed","The password was changed, but the mail was not sent: "+failed+" Send it again; a new password is set each time.");
                    JSONObject r=new JSONObject(); r.put("sent",Boolean.TRUE); r.put("to",to); r.put("password_changed",Boolean.TRUE); return r;
                } finally { phase1.close(); }
            }
        });
        ApiOps.register("users.password-mails.send", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                String g=ApiOps.group(rq);
                Object list=rq.body==null?null:rq.body.get("usernames");
                // A missing body, a non-list or an empty list is refused as a 422.
                if(!(list instanceof List)||((List) list).size()==0) throw invalid("usernames","required","The users to mail, by name: a list of one at least.");
                List names=(List) list;
                if(names.size()>MAX_MAILS) throw invalid("usernames","size","One call mails at most "+MAX_MAILS+" users; this one has "+names.size()+".");
                // A named template must exist before any user is checked.
                if(rq.has("template")&&Common.get_email_template(rq.str("template").trim())==null)
                    throw invalid("template","not_found","There is no email template "+ApiJson.clean(rq.str("template").trim())+" (Preferences, Email Templates). Leave template out for the server's reminder text.");
                JSONArray errors=new JSONArray();
                Vector users=new Vector(),tos=new Vector();
                Hashtable seen=new Hashtable(); ApiError refused=null;
                for(int x=0;x<names.size();x++) {
                    String at="usernames["+x+"]";
                    if(!(names.get(x) instanceof String)) { errors.add(ApiWrites.fieldError(at,"type","Must be a user name.")); continue; }
                    String u;
                    try { u=ApiOps.name((String) names.get(x),"user name"); }
                    catch(ApiError e) { errors.add(ApiWrites.fieldError(at,"name",e.detail)); continue; }
                    // Names are de-duplicated without regard to case. A later repeat is skipped
                    // silently, with no error entry, and the first spelling is the one mailed.
                    if(seen.put(u.toLowerCase(),"")!=null) continue;
                    try {
                        String to=ApiAccounts.checkPasswordMail(rq,g,u);
                        if(to.equals("")) errors.add(ApiWrites.fieldError(at,"no_email","The user "+ApiJson.clean(u)+" has no email address to send the password to."));
                        else { users.addElement(u); tos.addElement(to); }
                    } catch(ApiError e) {
                        // Only the first 403 or 404 is kept, along with its index and user name.
                        // It is thrown ahead of every other validation error, so a refused or
                        // missing user hides those errors.
                        if(e.status==403||e.status==404) { if(refused==null) refused=new ApiError(e.status,e.code,e.detail).with("index",(long) x).with("username",u); }
                        else errors.add(ApiWrites.fieldError(at,e.code,e.detail));
                    }
                }
                if(refused!=null) throw refused;
                // The batch is all or nothing up to here. Any bad entry fails the whole call
                // before a password is saved or a mail sent.
                if(errors.size()>0) throw ApiError.validation("Some of the users cannot be mailed. No password was changed and nothing was sent.",errors);
                // The mail server must be set before anything is sent.
                if(ServerStatus.SG("smtp_server").trim().equals("")) throw ApiError.conflict("This server has no mail server set (smtp_server).");
                JSONArray results=new JSONArray(); JSONObject out=new JSONObject(); out.put("connection_group",g);
                if(rq.bool("dry_run")) {
                    for(int x=0;x<users.size();x++) { JSONObject o=new JSONObject(); o.put("username",users.elementAt(x)); o.put("to",tos.elementAt(x)); o.put("result","would_send"); results.add(o); }
                    out.put("dry_run",Boolean.TRUE); out.put("would","set a new password of its own on each user and mail it to the user's address");
                    out.put("would_send",(long) users.size()); out.put("users",results); return out;
                }
                int sent=0,failed=0;
                for(int x=0;x<users.size();x++) {
                    String u=(String) users.elementAt(x); JSONObject o=new JSONObject(); o.put("username",u); o.put("to",tos.elementAt(x));
                    boolean[] changed={false};
                    // A lock per group and user keeps this save-and-mail in order with other
                    // writes that take the same "user:g/u" key.
                    synchronized(ApiWrites.lock("user:"+g+"/"+u)) { try {
                        // "to" is written again with the address actually mailed. That address is
                        // read again at send time, so it may differ from the one found by the
                        // check.
                        o.put("to",ApiAccounts.sendPasswordMail(rq,g,u,changed)); o.put("result","sent"); o.put("password_changed",Boolean.TRUE); sent++;
                    } catch(Exception e) { failed++; o.put("result","failed"); o.put("password_changed",changed[0]);
                        JSONObject err=new JSONObject();
                        if(e instanceof ApiError) { err.put("code",((ApiError) e).code); err.put("detail",((ApiError) e).detail); }
                        else { Log.log("SERVER",1,"API "+rq.requestId+" users.password-mails.send, user "+u+": "+e); err.put("code","internal_error"); err.put("detail","The server could not mail this user. The server log has the cause under request id "+rq.requestId+"."); }
                        o.put("error",err); } }
                    results.add(o);
                }
                // complete is true only when no user failed.
                out.put("sent",(long) sent); out.put("failed",(long) failed); out.put("complete",failed==0); out.put("users",results);
                return out;
            }
        });
        // One of a user's events mailed: to the recipient sent when there is one, else to the event's own, the rest
        // of the mail the event's; the user and the mail server are checked before anything goes out.
        ApiOps.register("users.event-mail.send", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                String g=ApiOps.group(rq), u=ApiOps.name(rq.str("username",""),"user name"), which=rq.str("event","").trim();
                if(which.equals("")) throw invalid("event","required","The event, by its id or its name (GET .../events).");
                Properties lr=ApiControl.base(); lr.put("serverGroup",g); lr.put("username",ApiAuth.enc(u));
                ApiAuth.Call call=ApiAuth.open(rq,lr,"sendEventEmail");
                try {
                    Properties st=userFound(rq,g,u); Properties ev=event(st,which);
                    if(ev==null) throw ApiError.notFound("The user has no event "+ApiJson.clean(which)+".");
                    // A "to" in the request replaces the event's recipient. Without one, the
                    // event's own is used, and an empty result is a 422.
                    String to=rq.str("to",ev.getProperty("to","")).trim(); if(to.equals("")) throw invalid("to","required","The event has no recipient: send to.");
                    if(ServerStatus.SG("smtp_server").trim().equals("")) throw ApiError.conflict("This server has no mail server set (smtp_server).");
                    lr.put("email_to",ApiAuth.enc(to)); lr.put("email_from",ApiAuth.enc(ev.getProperty("from","")));
                    lr.put("email_cc",ApiAuth.enc(rq.has("to")?"":ev.getProperty("cc",""))); // a recipient sent drops the event's cc and bcc
                    lr.put("email_bcc",ApiAuth.enc(rq.has("to")?"":ev.getProperty("bcc","")));
                    lr.put("email_subject",ApiAuth.enc(ev.getProperty("subject",""))); lr.put("email_body",ApiAuth.enc(ev.getProperty("body","")));
                    ApiWrites.record(rq,"sendEventEmail",lr,"event mail "+ev.getProperty("id",which));
                    String text=Common.url_decode(ApiControl.tag(AdminControls.sendEventEmail(lr,call.site,rq.session),"response")).trim();
                    boolean ok=text.toUpperCase().indexOf("ERROR")<0;
                    // An empty answer with no ERROR in it is reported as SUCCESS.
                    JSONObject o=ApiTools.result(ok,text.equals("")&&ok?"SUCCESS":text); o.put("to",to); o.put("event",ev.getProperty("id",which));
                    return o;
                } finally { call.close(); }
            }
        });
        // A one-use login token for a user, made by the CrushSSO plugin; the plugin not running or not enabled is
        // a 409 that names it.
        ApiOps.register("users.login-token.create", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                String g=ApiOps.group(rq), u=ApiOps.name(rq.str("username",""),"user name");
                Properties extra=ApiTools.settings(rq,"settings");
                Properties lr=ApiControl.base(); lr.put("serverGroup",g); lr.put("username",u);
                ApiAuth.Call call=ApiAuth.open(rq,lr,"generateToken");
                try {
                    // a full administrator's token is made by a full administrator only; a user admin makes one only
                    // for its own users without admin rights
                    Properties st=userFound(rq,g,u);
                    // A target whose site holds "(CONNECT)" needs a caller whose site holds it
                    // too, or the call is a 403.
                    if(st.getProperty("site","").toUpperCase().indexOf("(CONNECT)")>=0&&call.site.indexOf("(CONNECT)")<0)
                        throw ApiError.forbidden("A login token for a full administrator is made by a full administrator only.");
                    String refusal=AdminControls.loginTokenRefusal(lr,call.site,rq.session,g,u);
                    if(refusal!=null) throw ApiError.forbidden("A login token is made by a user admin only for one of its own users without admin rights: "+refusal+".");
                    String sub=rq.str("plugin_item","");
                    // The plugin counts as running when either lookup finds it.
                    if(Common.getPlugin("CrushSSO",null,sub)==null&&Common.getPlugin("CrushSSO",null,"false")==null) throw ApiError.conflict("The CrushSSO plugin is not running on this server; it makes the login tokens.");
                    if(rq.bool("dry_run")) { JSONObject d=new JSONObject(); d.put("dry_run",Boolean.TRUE); d.put("would","make a login token for "+u); return d; }
                    // username, method, pluginName and serverGroup are left out of the copy, so
                    // the settings cannot replace them.
                    if(extra!=null) { Enumeration e=extra.keys(); while(e.hasMoreElements()) { String k=e.nextElement().toString(); if(!k.equals("username")&&!k.equals("method")&&!k.equals("pluginName")&&!k.equals("serverGroup")) lr.put(k,extra.getProperty(k)); } }
                    // This is set after the settings are copied, so a "pluginSubItem" in the
                    // settings is overwritten.
                    lr.put("pluginSubItem",sub);
                    ApiWrites.record(rq,"generateToken",lr,"login token");
                    String text=Common.url_decode(ApiControl.tag(AdminControls.generateLoginToken(lr,call.site),"response")).trim();
                    // The literal answer "null" is read as the plugin not being enabled, and gives
                    // a 409. "Error:" or an empty answer gives a 502.
                    if(text.equals("null")) throw ApiError.conflict("The CrushSSO plugin is not enabled on this server (Preferences, Plugins, CrushSSO).");
                    if(text.startsWith("Error:")||text.equals("")) throw new ApiError(502,"plugin_failed","The CrushSSO plugin made no token: "+ApiJson.clean(Secrets.maskText(text)));
                    rq.noReplay=true;
                    rq.status=201; JSONObject o=new JSONObject(); o.put("username",u); o.put("token",text); o.put("expires_in",30L); return o;
                } finally { call.close(); }
            }
        });
        // A password hashed with the type named, or the server's own when none is, refused when the server cannot
        // make that type.
        ApiOps.register("passwords.hash", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                String pass=rq.str("password","");
                // 1 to 6000 characters; an empty password is refused.
                if(pass.equals("")||pass.length()>6000) throw invalid("password","length","1 to 6000 characters.");
                String type=rq.str("type","");
                // The type is 0 to 32 letters, digits, "_" or "-". An empty type means the
                // server's own.
                if(!type.matches("[A-Za-z0-9_\\-]{0,32}")) throw invalid("type","format","A password encryption type, such as SHA512, SHA3 or DES; the server's own when left out.");
                Properties lr=ApiControl.base();
                ApiAuth.Call call=ApiAuth.open(rq,lr,"encryptPassword");
                try {
                    // a half-second pause before each hash
                    Thread.sleep(500);
                    String hash=AdminControls.hashPassword(pass,type);
                    // A null or empty hash, or one equal to the password, is taken to mean the
                    // server has no such type.
                    if(hash==null||hash.equals("")||hash.equals(pass)) throw invalid("type","unknown","The server cannot store a password as "+ApiJson.clean(type)+".");
                    rq.noReplay=true;
                    // With no type named, the type reported is the server's password_encryption
                    // setting.
                    JSONObject o=new JSONObject(); o.put("hash",hash); o.put("type",type.equals("")?ServerStatus.SG("password_encryption"):type); return o;
                } finally { call.close(); }
            }
        });
        // The OpenID Connect issuers, each with the number of its signing keys, and one issuer's keys.
        ApiOps.register("oidc.issuers.list", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                Properties lr=ApiControl.base();
                ApiAuth.Call call=ApiAuth.open(rq,lr,"listOIDCIssuers");
                try {
                    Object o=ApiJson.parseObject(("{\"i\":"+OIDCServer.listIssuers()+"}").getBytes("UTF8")).get("i");
                    JSONArray items=new JSONArray();
                    // An answer that is not a list gives an empty page.
                    List l=o instanceof List?(List) o:new ArrayList();
                    for(int x=0;x<l.size();x++) if(l.get(x) instanceof Map) {
                        Map m=(Map) l.get(x); JSONObject j=new JSONObject();
                        j.put("id",m.get("oidc_server_id")); j.put("issuer_url",m.get("oidc_issuer_url"));
                        // The keys are listed once for each issuer, just to count them.
                        j.put("keys",(long) keyList(String.valueOf(m.get("oidc_server_id"))).size());
                        items.add(j);
                    }
                    return ApiOps.pageOfObjects(rq,items);
                } finally { call.close(); }
            }
        });
        ApiOps.register("oidc.keys.list", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                Properties lr=ApiControl.base();
                ApiAuth.Call call=ApiAuth.open(rq,lr,"listOIDCSigningKeys");
                try {
                    // The issuer is checked after the permit, so a refused caller gets the 403
                    // before any 422 or 404.
                    String id=issuer(rq);
                    JSONObject out=ApiOps.pageOfObjects(rq,keyList(id)); out.put("issuer",id); return out;
                } finally { call.close(); }
            }
        });
        // The live test of an issuer's OpenID Connect configuration, nothing saved: over a saved issuer's id, a url,
        // or both. The function's whole answer is passed back as published; its error, or else its warnings, is the
        // result's message.
        ApiOps.register("oidc.config.test", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                Properties lr=ApiControl.base();
                ApiAuth.Call call=ApiAuth.open(rq,lr,"testOIDCServerConfig");
                try {
                    String id=rq.str("issuer","").trim();
                    // At least one of the two is required. The issuer id may be empty when
                    // issuer_url is sent.
                    if(id.equals("")&&!rq.has("issuer_url")) throw ApiError.badRequest("Send issuer (a saved issuer), issuer_url, or both.");
                    Properties p=new Properties(); p.put("oidc_server_id",id); p.put("oidc_issuer_url",rq.str("issuer_url",""));
                    Map m=ApiJson.parseObject(OIDCServer.testServerConfig(p).getBytes("UTF8"));
                    boolean ok=m.get("error")==null;
                    // An error wins over warnings. Missing or empty warnings are reported as
                    // SUCCESS.
                    JSONObject r=ApiTools.result(ok,ok?(m.get("warnings")==null||String.valueOf(m.get("warnings")).equals("")?"SUCCESS":String.valueOf(m.get("warnings"))):String.valueOf(m.get("error")));
                    r.put("published",m); return r;
                } finally { call.close(); }
            }
        });
        // A signing key for an issuer: its first, which signs at once, or one added that signs once the key that
        // signs now is retired. A 201 with the issuer's keys after it.
        ApiOps.register("oidc.keys.create", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                String type=rq.str("key_type","RSA");
                if(!type.equals("RSA")&&!type.equals("EC")) throw invalid("key_type","enum","RSA or EC.");
                // The default size is 3072 for RSA and 256 for EC. Only the sizes listed in the
                // check are accepted.
                int size=rq.integer("key_size",type.equals("RSA")?3072:256);
                if(type.equals("RSA")?(size!=2048&&size!=3072&&size!=4096):(size!=256&&size!=384&&size!=521))
                    throw invalid("key_size","enum",type.equals("RSA")?"2048, 3072 or 4096.":"256, 384 or 521.");
                Properties lr=ApiControl.base();
                ApiAuth.Call call=ApiAuth.open(rq,lr,"addOIDCSigningKey");
                try {
                    String id=issuer(rq);
                    JSONArray before=keyList(id);
                    // Whether this is the first key is decided by the listing made before the
                    // change. With no keys the key is created and signs at once; otherwise it is
                    // added.
                    boolean first=before.size()==0;
                    if(rq.bool("dry_run")) { JSONObject d=new JSONObject(); d.put("dry_run",Boolean.TRUE); d.put("would",first?"make the issuer's first signing key, which signs at once":"add a key that is published now and signs once the key that signs now is retired"); return d; }
                    Properties p=new Properties(); p.put("oidc_server_id",id); p.put("oidc_key_type",type); p.put("oidc_key_size",String.valueOf(size));
                    ApiWrites.record(rq,first?"createOIDCSigningKey":"addOIDCSigningKey",p,"signing key");
                    JSONObject o=panel(first?OIDCServer.createSigningKey(p):OIDCServer.addSigningKey(p));
                    o.put("issuer",id); o.put("first",first); o.put("keys",keyList(id));
                    rq.status=201; return o;
                } finally { call.close(); }
            }
        });
        // The retiring of the issuer's signing key, named by its kid or alias, so that the next key signs; the
        // issuer's keys after it.
        ApiOps.register("oidc.keys.retire", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                String kid=rq.str("kid",""); // matched exactly, untrimmed
                Properties lr=ApiControl.base();
                ApiAuth.Call call=ApiAuth.open(rq,lr,"retireOIDCSigningKey");
                try {
                    String id=issuer(rq);
                    JSONArray keys=keyList(id); JSONObject found=null;
                    // A key matches by its kid or its alias. The loop does not stop at the first
                    // match, so the last key that matches is the one used.
                    for(int x=0;x<keys.size();x++) { JSONObject k=(JSONObject) keys.get(x); if(kid.equals(String.valueOf(k.get("kid")))||kid.equals(String.valueOf(k.get("alias")))) found=k; }
                    if(found==null) throw ApiError.notFound("The issuer has no key "+ApiJson.clean(kid)+".");
                    // A key that does not sign is refused with a 409.
                    if(!Boolean.TRUE.equals(found.get("signing"))) throw ApiError.conflict("Key "+ApiJson.clean(kid)+" does not sign; only the key that signs is retired, so that the one after it takes over.");
                    // At least two keys are needed, so that another key is left to take over
                    // signing.
                    if(keys.size()<2) throw ApiError.conflict("This is the issuer's only key. Add one first (POST /identity/oidc/keys) and let the cloud pick it up.");
                    if(rq.bool("dry_run")) { JSONObject d=new JSONObject(); d.put("dry_run",Boolean.TRUE); d.put("would","retire key "+kid+"; the next key signs from then on"); return d; }
                    // The retire function gets only the issuer's id. The kid serves the checks
                    // above and the record.
                    Properties p=new Properties(); p.put("oidc_server_id",id);
                    ApiWrites.record(rq,"retireOIDCSigningKey",p,"retire "+kid);
                    JSONObject o=panel(OIDCServer.retireSigningKey(p));
                    o.put("issuer",id); o.put("keys",keyList(id)); return o;
                } finally { call.close(); }
            }
        });

        // A certificate ordered from an ACME authority, by a full administrator only; the run it starts is looked
        // up with tls.acme.status.
        ApiOps.register("tls.acme.run", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                Properties s=ApiTools.settings(rq,"settings"); Properties lr=ApiControl.base();
                ApiAuth.Call call=ApiAuth.open(rq,lr,"letsencrypt");
                try {
                    // Only a site that holds "(CONNECT)" may order.
                    if(call.site.indexOf("(CONNECT)")<0) throw ApiError.forbidden("A certificate from an ACME authority is ordered by a full administrator only.");
                    // This is a copy of the settings; with no settings it stays empty.
                    Properties p=new Properties(); if(s!=null) p.putAll(s);
                    if(rq.bool("dry_run")) { JSONObject d=new JSONObject(); d.put("dry_run",Boolean.TRUE); d.put("would","order a certificate for "+p.getProperty("domains","?")+" from "+AcmeSettings.ca(p.getProperty("ca","letsencrypt"))[1]+", tested first"); return d; }
                    ApiWrites.record(rq,"letsencrypt",lr,"order");
                    try { JSONObject o=AcmeCommands.run("tlsAcmeStart",p,call.site,"api"); o.put("ok",Boolean.TRUE); return o; }
                    catch(AcmeCommands.Refused refused) { throw new ApiError(422,"acme_refused",refused.getMessage()); }
                } finally { call.close(); }
            }
        });
        ApiOps.register("tls.acme.status", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                JSONObject o=AcmeRun.find(rq.str("run",""));
                // An empty or unknown run id gives a 404.
                if(o==null) throw new ApiError(404,"not_found","That ACME run is not known.");
                return o;
            }
        });
        // Certificates read from a vault: the status of one by name, and a live check of one or of all.
        ApiOps.register("tls.vault.status", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                JSONObject o=VaultCommands.status(rq.str("name",""));
                if(o==null) throw new ApiError(404,"not_found","No certificate of that name is read from a vault.");
                return o;
            }
        });
        ApiOps.register("tls.vault.check", new ApiOps.Handler() {
            public Object run(ApiRequest rq) throws Exception {
                // The license is checked before the name, so an unlicensed server always answers
                // 402.
                if(!VaultLook.licensed()) throw new ApiError(402,"license","This server's license does not include certificates read from vaults (Enterprise).");
                String name=rq.str("name","");
                // A name is required unless all=true is sent.
                if(name.equals("")&&!rq.bool("all")) throw new ApiError(422,"name_required","Name the certificate, or ask for all=true.");
                try { return VaultCommands.apiCheck(name,rq.bool("all"),"api"); }
                catch(VaultSaid s) { throw new ApiError(422,"vault_"+s.code,s.words()); }
            }
        });
    }
}
