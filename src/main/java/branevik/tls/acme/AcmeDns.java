/*
 * Gets the TXT record of an ACME DNS challenge into DNS and out again, guided by a settings
 * Properties whose dns_ keys choose the way, the provider, its sign-in and its fields. The
 * PROVIDERS, AUTHS and FIELDS tables drive the settings page through providers(), the checks in
 * precheck(), and which fields f() decodes. At run time put() does one of four things: queues the
 * record for a person, starts a scheduler job, calls a provider's REST API, or sends an RFC 2136
 * update. It then has wait() poll AcmeDnsWire until the zone's name servers show the value.
 * clear() later removes the record, where the way allows, from the Properties that put() returned;
 * caaWords() and persist() handle the CAA check and dns-persist-01 records beside that path.
 */
package branevik.tls.acme;

import com.branevik.client.Common;
import com.branevik.client.S3Client;
import com.branevik.client.URLConnection;
import com.branevik.client.VRL;
import com.branevik.job.orch.RunRecord;
import com.branevik.job.utils.AWSTemporaryCredentials;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import branevik.handlers.JobScheduler;
import branevik.handlers.Log;
import branevik.server.AdminControls;
import branevik.server.ServerStatus;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/* One record added the way the operator says: by hand, through a provider's API (Cloudflare, Route 53,
   Azure DNS, Google Cloud DNS, an RFC 2136 server), by running a job, or as a standing _validation-persist
   record (dns-persist-01). Beside it: the CAA answer for the names, and waiting until the record shows on
   the zone's own name servers before the CA is asked.*/
public class AcmeDns {

    /**
     * The OAuth scope asked for Cloud DNS, both in the claims of the service-account JWT and,
     * through profileToken, from a connection profile.
     */
    static final String GOOGLE_DNS_SCOPE = "https://www.googleapis.com/auth/ndev.clouddns.readwrite";
    /**
     * The Resource Manager resource that token() hands to Azure lookup grants (VM, Arc, App
     * Service), which are given a resource instead of oauth_scopes.
     */
    static final String AZURE_ARM = "https://management.azure.com/";
    public static final String BY_HAND_NEXT = "renew it by hand, or choose a DNS provider or a job (Change), which renew it by itself.";

    /**
     * Rows of { id, display name }. The id is what dns_provider stores and what the first column
     * of AUTHS and FIELDS rows matches, and name() maps it back to the display name.
     */
    public static final String[][] PROVIDERS={
        {"cloudflare","Cloudflare"},
        {"route53","Amazon Route 53"},
        {"azure","Azure DNS"},
        {"google","Google Cloud DNS"},
        {"rfc2136","Another DNS server (RFC 2136, TSIG)"}
    };

    /* The ways each provider can sign in: { provider, auth id, label, hint }. A profile signs in however its OAuth
       client is set up and hands out a token; this file only asks for it.*/
    public static final String[][] AUTHS={
        {"route53","keys","An access key","An IAM user allowed route53:ChangeResourceRecordSets and route53:ListHostedZonesByName."},
        {"route53","role","A role, assumed with an access key","The key's user may assume the role (sts:AssumeRole); the role is allowed route53:ChangeResourceRecordSets and route53:ListHostedZonesByName."},
        {"route53","web_identity","A role, assumed with an OAuth connection profile's token","AssumeRoleWithWebIdentity: the role trusts the identity provider that signs the profile's token, such as CrushMFT's own OIDC server. No key is kept."},
        {"route53","machine","This machine's role (EC2 instance profile, ECS task role)","The role the server or its container runs with, as for S3 folders that look it up. No key is kept."},
        {"azure","secret","An app registration and its client secret",""},
        {"azure","profile","An OAuth connection profile","CrushMFT asks the profile for a token for Azure Resource Manager: a client secret, a certificate, federation (OIDC) or the VM's managed identity. That identity needs the DNS Zone Contributor role on the zone."},
        {"google","key","A service account key",""},
        {"google","profile","An OAuth connection profile","CrushMFT asks the profile for a token for Cloud DNS: a service account key (JWT Assertion), federation (OIDC) or the VM's service account. That identity needs the DNS Administrator role."}
    };

    /* { provider, field, label, secret (true|false), hint, auths it is asked in (blank for all) }
       A secret is stored encoded and read back with decode_pass. */
    public static final String[][] FIELDS={
        {"cloudflare","api_token","API token","true","A token with Zone, DNS, Edit for the zone",""},
        {"cloudflare","zone","Zone","false","Optional: found from the name",""},
        {"route53","access_key","Access key id","false","","keys,role"},
        {"route53","secret_key","Secret access key","true","","keys,role"},
        {"route53","oauth_profile","OAuth connection profile","false","","web_identity"},
        {"route53","role_arn","Role ARN","false","Such as arn:aws:iam::123456789012:role/acme-dns","role,web_identity"},
        {"route53","zone_id","Hosted zone id","false","Optional: found from the name",""},
        {"azure","tenant_id","Tenant id","false","","secret"},
        {"azure","client_id","Client (application) id","false","An app registration with the DNS Zone Contributor role","secret"},
        {"azure","client_secret","Client secret","true","","secret"},
        {"azure","oauth_profile","OAuth connection profile","false","","profile"},
    	{"azure","subscription_id","Subscription id","false","",""},
    	{"azure","resource_group","Resource group","false","The zone's resource group",""},
    	{"azure","zone","Zone","false","Optional: found from the name",""},
        {"google","service_account","Service account key (JSON)","true","The key file's text, of an account with the DNS Administrator role","key"},
        {"google","oauth_profile","OAuth connection profile","false","","profile"},
    	{"google","project","Project id","false","The project that holds the zone","profile"},
    	{"google","managed_zone","Managed zone","false","Optional: found from the name",""},
        {"rfc2136","server","DNS server","false","The primary server that takes updates",""},
        {"rfc2136","key_name","TSIG key name","false","",""},
        {"rfc2136","key_secret","TSIG secret (HMAC-SHA256, base64)","true","",""},
        {"rfc2136","zone","Zone","false","Optional: found from the name",""}
    };

    /* the page's lists — every provider, the ways it logs in, and the questions each one asks, taken from the tables
       above so that the screen is not a second copy of them */
    public static JSONArray providers(){
        // Builds one JSON object per provider, in PROVIDERS order. Each holds its id and name, an
        // auths array of {id,label,hint} in AUTHS order, and a fields array in FIELDS order.
        JSONArray a=new JSONArray();
        for(int x=0;x<PROVIDERS.length;x++){
            JSONObject p=new JSONObject();
            p.put("id",PROVIDERS[x][0]); p.put("name",PROVIDERS[x][1]);
            JSONArray ways=new JSONArray();
            for(int i=0;i<AUTHS.length;i++){
                if(AUTHS[i][0].equals(PROVIDERS[x][0])){
                    JSONObject wo=new JSONObject(); wo.put("id",AUTHS[i][1]); wo.put("label",AUTHS[i][2]); wo.put("hint",AUTHS[i][3]); ways.add(wo);
                }
            }
            p.put("auths",ways);
            JSONArray f=new JSONArray();
            for(int i=0;i<FIELDS.length;i++){
                if(FIELDS[i][0].equals(PROVIDERS[x][0])){
                    JSONObject fo=new JSONObject(); fo.put("id",FIELDS[i][1]); fo.put("label",FIELDS[i][2]);
                    fo.put("secret",FIELDS[i][3].equals("true")); fo.put("hint",FIELDS[i][4]);
                    // The comma list of auths becomes an array, e.g. route53's role_arn with
                    // "role,web_identity" becomes ["role","web_identity"]; a blank column leaves
                    // the array empty, which asked() reads as every auth.
                    JSONArray fw=new JSONArray(); if(!FIELDS[i][5].equals("")) fw.addAll(java.util.Arrays.asList(FIELDS[i][5].split(","))); fo.put("auths",fw);
                    // Fields named oauth_profile, of whichever provider, are the only ones tagged
                    // with kind=oauth_profile.
                    if(FIELDS[i][1].equals("oauth_profile")) fo.put("kind","oauth_profile");
                    f.add(fo);
                }
            }
            p.put("fields",f);
            a.add(p);
        }
        return a;
    }

    /**
     * Looks only at the row of this provider and field; an unknown provider or field gives false,
     * so f() then returns the stored value without decoding it.
     */
    public static boolean secret(String provider,String field){
        for(int i=0;i<FIELDS.length;i++) if(FIELDS[i][0].equals(provider) && FIELDS[i][1].equals(field)) return FIELDS[i][3].equals("true");
        return false;
    }

    /* true when the field is a secret for any provider */
    public static boolean secretAnywhere(String field){
        // Compares the field name only, so api_token, secret_key, client_secret, service_account
        // and key_secret count as secret whatever provider is chosen.
        for(int i=0;i<FIELDS.length;i++) if(FIELDS[i][1].equals(field) && FIELDS[i][3].equals("true")) return true;
        return false;
    }

    /* the auth that decides which fields are asked: the chosen way of the chosen provider, or the first of its ways
       when none (or an unknown one) is stored */
    public static String auth(Properties c){
        // dns_auth is trimmed but dns_provider is not. Cloudflare and rfc2136 have no AUTHS rows,
        // so their auth is "", and asked() then counts only fields with a blank auth list, which
        // all of theirs are.
        String p=c.getProperty("dns_provider",""),a=c.getProperty("dns_auth","").trim();
        String first="";
        for(int i=0;i<AUTHS.length;i++){
            if(AUTHS[i][0].equals(p)){
                // Remembers the first way in table order, e.g. keys for route53, secret for azure
                // and key for google, used when the stored way is blank or not one of this
                // provider's.
                if(first.equals("")) first=AUTHS[i][1];
                if(AUTHS[i][1].equals(a)) return a;
            }
        }
        return first;
    }

    /**
     * The list and the auth are both wrapped in commas so only a whole entry matches, e.g.
     * "keys,role" becomes ",keys,role," and auth role matches ",role,", while a part of a name
     * such as "ole" matches nothing.
     */
    static boolean asked(String[] row,String auth){ return row[5].equals("") || (","+row[5]+",").indexOf(","+auth+",")>=0; }

    /**
     * Shorthands that wrap the words to show, the next step and a help anchor in a SaidException;
     * the two-argument form points at the providers help.
     */
    static AcmeOrder.SaidException said(String words,String next){ return said(words,next,"ACME-DNS#providers"); }
    static AcmeOrder.SaidException said(String words,String next,String help){ return new AcmeOrder.SaidException(new AcmeWords.Said(words,next,help)); }

    /**
     * Reads setting dns_<field>, blank when absent, and runs it through decode_pass only when the
     * current provider marks that field secret and it is not blank; every provider call reads its
     * fields through here.
     */
    static String f(Properties c,String field){
        String v=c.getProperty("dns_"+field,"");
        return secret(c.getProperty("dns_provider",""),field) && !v.equals("") ? ServerStatus.thisObj.common_code.decode_pass(v) : v;
    }

    /* a DNS challenge whose record someone adds by hand */
    public static boolean byHand(Properties c){
        // The challenge defaults to http-01 and the way to manual, so settings with only
        // challenge=dns-01 count as by hand.
        return c.getProperty("challenge","http-01").startsWith("dns") && c.getProperty("dns_way","manual").equals("manual");
    }

    public static String wayWords(Properties c){
        // Any dns_way other than provider, job or persist, including none, gets the by-hand words.
        String w=c.getProperty("dns_way","manual");
        if(w.equals("provider")) return "Set through "+name(c.getProperty("dns_provider",""))+"'s API";
        if(w.equals("job")) return "Set by the job "+c.getProperty("dns_job","");
        if(w.equals("persist")) return "A record set once (dns-persist-01)";
        return "You add it by hand: the progress shows it";
    }

    static String name(String provider){
        // An id not in PROVIDERS comes back unchanged, so messages still name what was stored.
        for(int x=0;x<PROVIDERS.length;x++) if(PROVIDERS[x][0].equals(provider)) return PROVIDERS[x][1];
        return provider;
    }

    /* before an order: the missing things are said now, not in the middle of the run */
    public static void precheck(Properties c,AcmeRun run) throws Exception{
        // Each check throws the first problem it meets; the manual way is refused only when
        // run.automatic is set.
        String w=c.getProperty("dns_way","manual");
        if(w.equals("manual") && run.automatic) throw new AcmeOrder.SaidException(new AcmeWords.Said(
            "This certificate is proven by a DNS record added by hand, so it cannot renew by itself.",
            "Choose a DNS provider, a job, or a record set once (dns-persist-01) in its Let's Encrypt settings.",
            "ACME-DNS#renewing-by-itself"));
        if(w.equals("job") && c.getProperty("dns_job","").trim().equals(""))
            throw new AcmeOrder.SaidException(new AcmeWords.Said("No job is named to set the DNS record.","Name the job under Through DNS.","ACME-DNS#a-job"));
        // A named job is looked up in the scheduler here, so a removed or renamed job fails before
        // the order starts.
        if(w.equals("job")) jobThere(c.getProperty("dns_job",""));
        if(w.equals("provider")){
            String p=c.getProperty("dns_provider",""),a=auth(c);
            // A field must be filled when it belongs to the provider, is asked in the current auth
            // and its hint lacks the word Optional. E.g. route53 with auth role requires
            // access_key, secret_key and role_arn, but not zone_id or oauth_profile.
            for(int i=0;i<FIELDS.length;i++)
                if(FIELDS[i][0].equals(p) && asked(FIELDS[i],a) && FIELDS[i][4].indexOf("Optional")<0 && f(c,FIELDS[i][1]).trim().equals(""))
                    throw new AcmeOrder.SaidException(new AcmeWords.Said(name(p)+": "+FIELDS[i][2]+" is missing.","Fill it in under Through DNS.","ACME-DNS#providers"));
            // Profile ways resolve the profile now, which throws when none is chosen, none exists
            // by that name, it is not OAuth, or (for providers other than route53) its grant
            // cannot sign in as an application. Only google with a profile also checks the project
            // id's form.
            if(a.equals("profile") || a.equals("web_identity")) profile(f(c,"oauth_profile").trim(),p);
            if(p.equals("google") && a.equals("profile")) project(c);
        }
    }

    /* CAA: a name whose records leave the CA out stops the order; "" when no name has a record or the lookup fails */
    public static String caaWords(String[] names,Properties c) throws AcmeOrder.SaidException{
        try{
            // The issuer looked for is letsencrypt.org only when the chosen CA is letsencrypt; for
            // any other CA it stays blank.
            String issuer=AcmeSettings.ca(c.getProperty("ca","letsencrypt"))[0].equals("letsencrypt") ? "letsencrypt.org" : "";
            boolean checked=false;
            for(int x=0;x<names.length;x++){
                // The test for an IP address: four dot-separated numbers, or any name containing a
                // colon.
                if(names[x].matches("[0-9]+(\\.[0-9]+){3}") || names[x].indexOf(':')>=0) continue;	//IP addresses have no CAA record
                Vector<String> r=AcmeDnsWire.caa(names[x]);
                // A null or empty answer lets the name pass without setting checked, so names with
                // no CAA records leave the result "".
                if(r==null || r.isEmpty()) continue;
                // With a blank issuer ok starts true, so no record can stop the order for a CA
                // other than letsencrypt.
                boolean ok=issuer.equals(""); String tags="";
                for(int i=0;i<r.size();i++){
                    // Each record is split as "flags tag value" into at most three parts, e.g. "0
                    // issue letsencrypt.org; validationmethods=dns-01" gives a value that starts
                    // with the issuer and so allows it. issuewild counts only for a name starting
                    // with "*.", and every value is gathered into tags for the message.
                    String[] p=r.elementAt(i).split(" ",3);
                    if(p.length<3) continue;	//a bad record: skipped
                    if((p[1].equals("issue") || (p[1].equals("issuewild") && names[x].startsWith("*."))) && p[2].trim().startsWith(issuer)) ok=true;
                    tags=tags+(tags.equals("")?"":", ")+p[2];
                }
                if(!ok) throw new AcmeOrder.SaidException(new AcmeWords.Said(
                    "The DNS of "+names[x]+" allows only "+tags+" to issue for it (CAA).",
                    "Add "+issuer+" to its CAA record.","ACME-Troubleshooting#caa"));
                checked=true;
            }
            return checked ? "CAA allows it" : "";
        }
        catch(AcmeOrder.SaidException e){ throw e; }
        catch(Exception e){ return ""; }
    }

    /**
     * Strips the wildcard prefix, so *.example.com and example.com share the name
     * _acme-challenge.example.com.
     */
    static String record(String ident){ return "_acme-challenge."+ident.replace("*.",""); }

    /* publishes the record the way dns_way says and waits until it shows on the zone's own name servers; the
       description comes back so that clear removes exactly this one later */
    public static Properties put(AcmeRun run,Properties c,String ident,String value) throws Exception{
        String rec=record(ident);
        Properties p=new Properties();
        // The returned Properties records kind, record, value and ident, which clear() reads back,
        // plus the provider's id when there is one.
        p.put("kind","dns"); p.put("record",rec); p.put("value",value); p.put("ident",ident);
        String w=c.getProperty("dns_way","manual"); Properties ran=null;
        // A manual record is only queued on run.dns for the progress to show; the wait below then
        // gives a person 1800 s (30 minutes) instead of 600 s (10 minutes).
        if(w.equals("manual")) run.dns.addElement(new String[]{rec,value});
        else if(w.equals("job")) ran=job(c,c.getProperty("dns_job",""),"add",ident,rec,value,true);
        else if(w.equals("provider")) p.put("id",provider(c,true,rec,value,""));
        // The job's tracker is passed only when job() returned one, so a job that ends without
        // completing stops the wait; the job's name is passed for the messages.
        wait(run,rec,value,w.equals("manual") ? 1800 : 600,ran==null ? null : (Properties)ran.get("tracker"),c.getProperty("dns_job","").trim());
        return p;
    }

    /* a removal never fails the run: a record that stays does no harm, so an error is only logged */
    public static void clear(Properties c,Properties p){
        // Only the job way with a cleanup job named, and the provider way, remove anything; manual
        // and persist records are left in place.
        String w=c.getProperty("dns_way","manual");
        try{
            // The cleanup job is started untracked, with the record's name, value and domain from
            // what put() stored.
            if(w.equals("job") && !c.getProperty("dns_cleanup_job","").trim().equals("")) job(c,c.getProperty("dns_cleanup_job"),"remove",p.getProperty("ident"),p.getProperty("record"),p.getProperty("value"),false);
            else if(w.equals("provider")) provider(c,false,p.getProperty("record"),p.getProperty("value"),p.getProperty("id",""));
        }
        catch(Exception e){ Log.log("SERVER",0,"ACME: the DNS record "+p.getProperty("record")+" could not be removed: "+e.getMessage()+" It does no harm; remove it when convenient."); }
    }

    /* checks every 10 seconds until the record shows on the zone's own name servers, for at most max_secs.
       When a job did the adding, its tracker is watched too: a job that ended without completing stops the wait at once.*/
    static void wait(AcmeRun run,String rec,String value,int max_secs) throws Exception{ wait(run,rec,value,max_secs,null,""); }
    /**
     * Every round runs run.check() before any lookup. AcmeDnsWire.visible returns { shown on every
     * name server, a summary }, and the summary goes into each progress line and error.
     */
    static void wait(AcmeRun run,String rec,String value,int max_secs,Properties tracker,String job) throws Exception{
        long t0=System.currentTimeMillis(); int n=0;
        while(true){
            run.check(); n++;
            Object[] v=AcmeDnsWire.visible(rec,value);
            if((Boolean)v[0]){
                run.detail("The record shows on every name server ("+v[1]+")");
                return;
            }
            String st=tracker==null ? "" : tracker.getProperty("status","");
                boolean ended=RunRecord.finished(st);
            // A finished status other than completed, compared without case, throws at once,
            // quoting the job's error and log file when they are set. A completed job only changes
            // the wording while the record is still awaited.
            if(ended && !st.equalsIgnoreCase("completed"))
                throw new AcmeOrder.SaidException(new AcmeWords.Said("The job "+job+(st.equalsIgnoreCase("cancelled") ? " was cancelled" : " ended with an error")+
                    (tracker.getProperty("error","").equals("") ? "" : ": "+tracker.getProperty("error").trim())+". The record "+rec+" is not set.",
                    "Look at the job's log"+(tracker.getProperty("log_file","").equals("") ? "" : ", "+tracker.getProperty("log_file"))+".","ACME-DNS#a-job"));
            String of_job=st.equals("") ? "" : " The job "+job+(ended ? " completed." : " runs.");
            // The limit is tested after the lookup, and max_secs/60 gives the minutes in the
            // message, 10 for 600 and 30 for 1800.
            long secs=(System.currentTimeMillis()-t0)/1000;
            if(secs>max_secs) throw new AcmeOrder.SaidException(new AcmeWords.Said(
                "The record "+rec+" did not show on the name's own servers within "+(max_secs/60)+" minutes: "+v[1]+"."+of_job,
                "Check that it is set in the zone those servers serve (not a copy), and try again.","ACME-DNS#the-record-is-not-found"));
            run.detail("Waiting for "+rec+" to show: checked "+n+" time"+(n==1?"":"s")+", "+secs+" s. "+v[1]+of_job);
            // Ten seconds between rounds; an interrupt leaves the wait as an InterruptedException.
            Thread.sleep(10000);
        }
    }

    /* dns-persist-01: a _validation-persist record set once, naming the CA and the account. An automatic run cannot
       add it; a run by hand shows it and waits for it.*/
    public static void persist(AcmeRun run,Properties c,String ident,String account_url,JSONObject challenge) throws Exception{
        String issuer="";
        // The CA's challenge may list issuer domain names; the first one is used, and
        // letsencrypt.org when the list is absent or empty.
        Object idn_o=challenge.get("issuer-domain-names");
        if(idn_o instanceof JSONArray && ((JSONArray)idn_o).size()>0) issuer=String.valueOf(((JSONArray)idn_o).get(0));
        if(issuer.equals("")) issuer="letsencrypt.org";
        String base=ident.replace("*.",""),rec="_validation-persist."+base;
        // E.g. *.example.com with account URL A gives record _validation-persist.example.com and
        // value "letsencrypt.org; accounturi=A; policy=wildcard".
        String value=issuer+"; accounturi="+account_url+(ident.startsWith("*.") ? "; policy=wildcard" : "");
        Object[] v=AcmeDnsWire.visible(rec,value);
        // A record already shown on every name server is enough: nothing is added or waited for.
        if((Boolean)v[0]) return;
        if(run.automatic) throw new AcmeOrder.SaidException(new AcmeWords.Said("The record "+rec+" (set once for dns-persist-01) is not in the DNS any more.",
            "Set it again: "+value,"ACME-DNS#dns-persist-01"));
        // Only a run by hand gets here; it lists the record for the person and waits up to 30
        // minutes.
        run.dns.addElement(new String[]{rec,value});
        wait(run,rec,value,1800);
    }


    /* the record is set (or removed) by a job: the action, the record's name, target and value and the domain are
       handed over in the event's info */
    static Properties job(Properties c,String job,String action,String ident,String rec,String value,boolean track) throws Exception{
        Properties info=new Properties();
        // dns_record_target is the name after AcmeDnsWire.follow, the same name the provider calls
        // write to.
        info.put("acme_action",action); info.put("dns_record_name",rec); info.put("dns_record_target",AcmeDnsWire.follow(rec));
        // The value goes out twice, as the record value and as the challenge token, and the domain
        // loses any "*." prefix.
        info.put("dns_record_value",value); info.put("dns_challenge_token",value); info.put("dns_challenge_domain",ident.replace("*.",""));
        info.put("acme_domains",c.getProperty("domains","")); info.put("acme_challenge_type","dns-01");
        // Adds and removals are told apart both by acme_action and by the event's name.
        return runJob(job,action.equals("add") ? "ACME DNS record" : "ACME DNS record removed",info,track);
    }

    /* a bare name is a job of the Jobs list, "Job:name"; a name with a colon is taken as it is */
    static String jobId(String job){
        String j=job==null ? "" : job.trim();
        // "acme-dns" becomes "Job:acme-dns". "qualalor:x" and "Job:x" stay as they are, and an
        // empty name stays empty.
        return !j.equals("") && j.indexOf(':')<0 ? "Job:"+j : j;
    }

    /* a Job: name is looked up in the scheduler, so a renamed, moved or deleted job is said at once; other names are
       left to the run */
    static void jobThere(String job) throws Exception{
        // The Job: prefix is matched without case and the rest trimmed before findJob, e.g. "Job:
        // dns " is looked up as "dns".
        String id=jobId(job);
        if(!id.regionMatches(true,0,"Job:",0,4)) return;
        if(JobScheduler.findJob(id.substring(4).trim())==null)
            throw new AcmeOrder.SaidException(new AcmeWords.Said("There is no job named "+id.substring(4).trim()+" to set the DNS record.","Pick the job under Through DNS: the names are those of the Jobs list, a job in a folder as folder/name.","ACME-DNS#a-job"));
    }

    /* starts the job as the plugin would; its result comes back, with the tracker when tracked */
    static Properties runJob(String job,String event_name,Properties info,boolean track) throws Exception{
        // The event is built as a plugin's would be: plugin_name ACME, the event name, the job id
        // as run_plugin_identifier, and info as a nested Properties.
        String id=jobId(job);
        Properties ev=new Properties();
        ev.put("plugin_name","ACME"); ev.put("name",event_name);
        ev.put("run_plugin_identifier",id); ev.put("info",info);
        Properties r;
        // A failure to start becomes a SaidException carrying the exception's message.
        try{ r=AdminControls.runPluginJob(ev,track); }
        catch(Exception e){ throw new AcmeOrder.SaidException(new AcmeWords.Said("The job "+job.trim()+" could not be started: "+e.getMessage(),"Look at the server's log.","ACME-DNS#a-job")); }
        // Only Job: and qualalor ids are expected to give a new_job_id. The check is skipped in
        // DMZ mode.
        boolean engine=id.regionMatches(true,0,"Job:",0,4) || id.toLowerCase().startsWith("qualalor");
        if(engine && r.getProperty("new_job_id","").equals("") && !Common.dmz_mode)
            throw new AcmeOrder.SaidException(new AcmeWords.Said("The job "+job.trim()+" did not start"+(r.getProperty("job_refused","").equals("") ? "." : ": "+r.getProperty("job_refused")),"Check that it is in the Jobs list, and that a job engine runs (Jobs, Engines).","ACME-DNS#a-job"));
        // The result goes back as runPluginJob gave it; put() reads its tracker entry.
        return r;
    }

    /* the zone typed in the field, else the one found from the record's name */
    static String zone(Properties c,String rec,String field){
        // A typed zone loses one trailing dot, e.g. "example.com." becomes "example.com". With
        // none typed, the record name is followed and zoneOf's first element is the zone, or ""
        // when it gives null.
        String z=f(c,field).trim().replaceAll("\\.$","");
        if(!z.equals("")) return z;
        Object[] zo=AcmeDnsWire.zoneOf(AcmeDnsWire.follow(rec));
        return zo==null ? "" : (String)zo[0];
    }

    /* an add returns what is needed to remove exactly this one (Cloudflare's zone/record id; empty for the others) */
    static String provider(Properties c,boolean add,String rec,String value,String id) throws Exception{
        // Every provider is given the name that AcmeDnsWire.follow leads to, not the
        // _acme-challenge name itself, so the record is written wherever that name ends up.
        String p=c.getProperty("dns_provider",""),target=AcmeDnsWire.follow(rec);
        if(p.equals("cloudflare")) return cloudflare(c,add,target,value,id);
        if(p.equals("route53")) return route53(c,add,target,value);
        if(p.equals("azure")) return azure(c,add,target,value);
        if(p.equals("google")) return google(c,add,target,value);
        // rfc2136 sends an update to the configured server for the typed or found zone, signed
        // with the key name and the decoded secret.
        if(p.equals("rfc2136")){
            String z=zone(c,target,"zone");
            AcmeDnsWire.update(f(c,"server"),z,target,value,add,f(c,"key_name"),f(c,"key_secret"));
            return "";
        }
        // A blank or unknown dns_provider ends here.
        throw new Exception("Choose a DNS provider.");
    }

    /* a request through the ACME proxy setting; a null body sends no Content-Type. Returns { status code, body } */
    static String[] http(String method,String url,String body,String type,String[][] headers) throws Exception{
        Proxy px=AcmeHttp.proxy();
        // Without the ACME proxy setting the connection uses Proxy.NO_PROXY, bypassing the JVM's
        // default proxy selection.
        HttpURLConnection h=(HttpURLConnection)(px==null ? new URL(url).openConnection(Proxy.NO_PROXY) : new URL(url).openConnection(px));
        h.setConnectTimeout(15000); h.setReadTimeout(30000);
        // Proxy credentials are set only for an HTTP proxy, and only when update_proxy_user is
        // filled.
        if(px!=null && px.type()==Proxy.Type.HTTP && !ServerStatus.SG("update_proxy_user").equals("")) h.setAuthenticator(AcmeHttp.proxyAuth());
        h.setRequestMethod(method); h.setRequestProperty("User-Agent","CrushMFT/27 (ACME; design/84)");
        for(int x=0;headers!=null && x<headers.length;x++) h.setRequestProperty(headers[x][0],headers[x][1]);
        if(body!=null){
            h.setDoOutput(true); h.setRequestProperty("Content-Type",type);
            OutputStream out=h.getOutputStream(); out.write(body.getBytes(StandardCharsets.UTF_8)); out.close();
        }
        int code=h.getResponseCode();
        // Codes of 400 and up are read from the error stream, so a refusal's text comes back for
        // ok() to show; a missing stream gives an empty body.
        InputStream in=code>=400 ? h.getErrorStream() : h.getInputStream();
        String text=in==null ? "" : new String(in.readAllBytes(),StandardCharsets.UTF_8);
        if(in!=null) in.close();
        return(new String[]{""+code,text});
    }

    static JSONObject json(String s){
        // A parse result that is not a JSON object, null included, becomes an empty object, so a
        // later get gives null rather than a cast error.
        Object o=JSONValue.parse(s);
        return o instanceof JSONObject ? (JSONObject)o : new JSONObject();
    }

    static void ok(String[] r,String who) throws Exception{
        // Only 2xx passes. The error shows at most the first 300 characters of the body, with a
        // next step only for 401 or 403.
        int code=Integer.parseInt(r[0]);
        if(code>=200 && code<=299) return;
        throw new AcmeOrder.SaidException(new AcmeWords.Said(who+" refused the change (HTTP "+code+"): "+(r[1].length()>300 ? r[1].substring(0,300) : r[1]),
            (code==401 || code==403) ? "Check the credentials and what they are allowed to change." : "","ACME-DNS#providers"));
    }

    /* Cloudflare */
    static String cloudflare(Properties c,boolean add,String rec,String value,String id) throws Exception{
        // The zone id is looked up by name on every call, removals included, and the first match
        // is used.
        String[][] auth={{"Authorization","Bearer "+f(c,"api_token").trim()}};
        String z=zone(c,rec,"zone");
        String[] r=http("GET","https://api.cloudflare.com/client/v4/zones?name="+java.net.URLEncoder.encode(z,"UTF8"),null,null,auth);
        ok(r,"Cloudflare");
        JSONArray res=(JSONArray)json(r[1]).get("result");
        if(res==null || res.isEmpty()) throw new AcmeOrder.SaidException(new AcmeWords.Said("Cloudflare does not hold the zone "+z+" for this token.","Give the token access to the zone, or type the zone.","ACME-DNS#providers"));
        String zid=String.valueOf(((JSONObject)res.get(0)).get("id"));
        if(add){
            JSONObject b=new JSONObject();
            b.put("type","TXT"); b.put("name",rec); b.put("content",value); b.put("ttl",60L);
            r=http("POST","https://api.cloudflare.com/client/v4/zones/"+zid+"/dns_records",b.toJSONString(),"application/json",auth);
            ok(r,"Cloudflare");
            // The id returned is "zone id/record id", which a removal splits at the first slash.
            return zid+"/"+String.valueOf(((JSONObject)json(r[1]).get("result")).get("id"));
        }
        // A removal whose id has no slash after its first character sends nothing and returns
        // quietly.
        if(id.indexOf('/')>0) ok(http("DELETE","https://api.cloudflare.com/client/v4/zones/"+id.substring(0,id.indexOf('/'))+"/dns_records/"+id.substring(id.indexOf('/')+1),null,null,auth),"Cloudflare");
        return "";
    }

    /* Route 53: one change API, signed with SigV4; with keys, under a role to assume, with the machine's role
       (metadata service, or the container's) or with a role assumed with an OAuth connection profile's token.*/
    static byte[] hmac(byte[] key,String s) throws Exception{
        Mac m=Mac.getInstance("HmacSHA256"); m.init(new SecretKeySpec(key,"HmacSHA256"));
        return m.doFinal(s.getBytes(StandardCharsets.UTF_8));
    }

    static String hex(byte[] b){
        StringBuilder sb=new StringBuilder();
        // Two lowercase hex digits per byte, the form SigV4 uses for hashes and signatures.
        for(int x=0;x<b.length;x++) sb.append(String.format("%02x",b[x]&0xff));
        return sb.toString();
    }

    static String[] awsKeys(Properties c) throws Exception{
        // Returns { access key, secret key, session token }. machine reads the instance or
        // container credentials through S3Client; web_identity and role get temporary keys from
        // STS in us-east-1; keys uses the stored pair with a blank token.
        String a=auth(c); Properties temp=null;
        try{
            if(a.equals("machine")){
                temp=new S3Client("s3://s3.amazonaws.com/","ACME",new Vector<Properties>()).getEC2Credentials("lookup");
                if(temp.getProperty("Code","").equalsIgnoreCase("Success") && !temp.getProperty("AccessKeyId","").equals(""))
                    return new String[]{temp.getProperty("AccessKeyId"),temp.getProperty("SecretAccessKey",""),temp.getProperty("Token","")};
                throw new Exception("the metadata service gave no credentials ("+temp.getProperty("Code","no answer")+").");
            }
            if(a.equals("web_identity")) temp=AWSTemporaryCredentials.assumeRoleWithWebIdentity("us-east-1",f(c,"role_arn"),profileToken(c,"route53"),"CrushMFT-ACME",URLConnection.caOnly());
            else if(a.equals("role")) temp=AWSTemporaryCredentials.assumeRole("us-east-1",f(c,"role_arn"),f(c,"access_key"),f(c,"secret_key"),"CrushMFT-ACME",URLConnection.caOnly());
        }
        catch(AcmeOrder.SaidException e){ throw e; }
        catch(Exception e){
            // The message loses a leading "Error AWS: ", and an exception without a message is
            // shown by its string form.
            String why=String.valueOf(e.getMessage()==null ? e : e.getMessage()).replaceFirst("^Error AWS: ","");
            if(a.equals("machine")) throw said("This machine gave CrushMFT no AWS role: "+why,"Give the server (instance profile) or its container (task role) a role, or choose another way under Through DNS.");
            throw said("AWS did not let CrushMFT assume the role: "+why,"Check the role ARN, and that the role trusts "+(a.equals("role") ? "the key's user." : "the identity provider of the profile's token."));
        }
        if(temp!=null) return new String[]{temp.getProperty("AccessKeyId"),temp.getProperty("SecretAccessKey"),temp.getProperty("SessionToken")};
        return new String[]{f(c,"access_key").trim(),f(c,"secret_key").trim(),""};
    }

    /* a SigV4-signed call to Route 53's API; a temporary session's token travels in an x-amz-security-token header
       and is part of what is signed.*/
    static String[] aws(String[] keys,String method,String path,String query,String body) throws Exception{
        SimpleDateFormat fmt=new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        // amz is the current UTC time as yyyyMMdd'T'HHmmss'Z', and day is its first eight
        // characters, used in the credential scope.
        String amz=fmt.format(new Date()),day=amz.substring(0,8);
        String host="route53.amazonaws.com";
        // The body's SHA-256 hash in hex, the hash of "" for a request without a body.
        String payload=hex(MessageDigest.getInstance("SHA-256").digest((body==null ? "" : body).getBytes(StandardCharsets.UTF_8)));
        String token=keys[2]==null ? "" : keys[2];
        // Canonical headers are listed in sorted order, each ending with a newline. The security
        // token is included only for temporary keys, and the signed-header list names exactly the
        // same headers.
        String headers="host:"+host+"\nx-amz-date:"+amz+"\n"+(token.equals("") ? "" : "x-amz-security-token:"+token+"\n");
        String signed="host;x-amz-date"+(token.equals("") ? "" : ";x-amz-security-token");
        // The canonical request joins method, path, query, headers, an empty line, the
        // signed-header list and the body hash; the query goes in exactly as it will be sent.
        String canon=method+"\n"+path+"\n"+query+"\n"+headers+"\n"+signed+"\n"+payload;
        String scope=day+"/us-east-1/route53/aws4_request";
        String sts="AWS4-HMAC-SHA256\n"+amz+"\n"+scope+"\n"+hex(MessageDigest.getInstance("SHA-256").digest(canon.getBytes(StandardCharsets.UTF_8)));
        // The signing key comes from chaining HMAC-SHA256 through day, region, service and
        // aws4_request, starting from "AWS4" plus the secret key.
        byte[] k=hmac(("AWS4"+keys[1]).getBytes(StandardCharsets.UTF_8),day);
        k=hmac(k,"us-east-1"); k=hmac(k,"route53"); k=hmac(k,"aws4_request");
        String auth="AWS4-HMAC-SHA256 Credential="+keys[0]+"/"+scope+", SignedHeaders="+signed+", Signature="+hex(hmac(k,sts));
        String[][] h=token.equals("") ? new String[][]{{"X-Amz-Date",amz},{"Authorization",auth}}
            : new String[][]{{"X-Amz-Date",amz},{"X-Amz-Security-Token",token},{"Authorization",auth}};
        return http(method,"https://"+host+path+(query.equals("") ? "" : "?"+query),body,"application/xml",h);
    }

    static String route53(Properties c,boolean add,String rec,String value) throws Exception{
        String[] keys=awsKeys(c);
        String zid=f(c,"zone_id").trim();
        if(zid.equals("")){
            //the longest hosted zone whose name the record ends in, of those the credentials can see
            String z=zone(c,rec,"zone_id_name");
            // Asks for hosted zones by name starting from the zone found for the record.
            String[] r=aws(keys,"GET","/2013-04-01/hostedzonesbyname","dnsname="+java.net.URLEncoder.encode(z,"UTF8"),null);
            ok(r,"Route 53");
            String best="";
            // Whitespace between tags is removed first, so the pattern sees each HostedZone's Id
            // and Name side by side.
            java.util.regex.Matcher m=java.util.regex.Pattern.compile("<HostedZone><Id>/hostedzone/([^<]+)</Id><Name>([^<]+)</Name>").matcher(r[1].replaceAll(">\\s+<","><"));
            while(m.find()){
                String n=m.group(2).replaceAll("\\.$","");
                // The longest matching zone wins. E.g. for _acme-challenge.a.example.com, zones
                // example.com and a.example.com both match and a.example.com is chosen, while
                // xample.com does not match since a dot must precede it.
                if((rec.equals(n) || rec.endsWith("."+n)) && n.length()>best.length()){ best=n; zid=m.group(1); }
            }
            if(zid.equals("")) throw new AcmeOrder.SaidException(new AcmeWords.Said("Route 53 holds no hosted zone for "+rec+" that these credentials can see.","Type the hosted zone id.","ACME-DNS#providers"));
        }
        // UPSERT adds or replaces the TXT set. DELETE names the same record, TTL 60 and quoted
        // value that the add used, which Route 53 needs in order to delete.
        String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?><ChangeResourceRecordSetsRequest xmlns=\"https://route53.amazonaws.com/doc/2013-04-01/\"><ChangeBatch><Changes><Change><Action>"+(add ? "UPSERT" : "DELETE")+"</Action><ResourceRecordSet><Name>"+rec+".</Name><Type>TXT</Type><TTL>60</TTL><ResourceRecords><ResourceRecord><Value>\""+value+"\"</Value></ResourceRecord></ResourceRecords></ResourceRecordSet></Change></Changes></ChangeBatch></ChangeResourceRecordSetsRequest>";
        ok(aws(keys,"POST","/2013-04-01/hostedzone/"+zid+"/rrset","",xml),"Route 53");
        return "";
    }

    /* OAuth connection profiles: a chosen profile is asked for a token, for Resource Manager for Azure, for Cloud DNS
       for Google, and without a scope for a web identity (its token goes to AWS).*/
    /* returns { VRL, the profile's config }; says why when there is none to use */
    static Object[] profile(String name,String provider) throws AcmeOrder.SaidException{ return profile(name,provider,name(provider),"under Through DNS","ACME-DNS#providers"); }
    /**
     * The profile is resolved as a VRL built from its name between connect markers; a failure to
     * build it, or a VRL without a protocol, reads as no such profile.
     */
    static Object[] profile(String name,String provider,String who,String where,String help) throws AcmeOrder.SaidException{
        if(name.equals("")) throw said(who+": no OAuth connection profile is chosen.","Choose one "+where+".",help);
        VRL vrl=null;
        try{ vrl=new VRL("{connect_start}"+name+"{connect_end}"); }catch(Exception e){}
        if(vrl==null || vrl.getProtocol()==null) throw said("There is no connection profile called "+name+".","Choose another "+where+".",help);
        if(!vrl.getProtocol().equalsIgnoreCase("oauth")) throw said("The connection profile "+name+" is not an OAuth profile.","Choose an OAuth connection profile "+where+".",help);
        Properties conf=vrl.getConfig();
    	// route53 skips the grant checks, because its token is handed to STS as a web identity;
    	// for the other providers, person, Amazon web-identity and domain-wide-delegation profiles
    	// are refused.
    	if(!provider.equals("route53")){
    		//profiles whose token does not sign in as an application
    		String grant=conf.getProperty("oauth_grant_type",""),next="Choose a profile that signs in as an application: a client secret, a certificate, federation (OIDC) or the VM's own identity.";
    		if(grant.equals("refresh_token")) throw said("The OAuth connection profile "+name+" signs in as a person (Refresh Token): its token is good only for what that person allowed, not for "+who+".",next,help);
    		if(grant.equals("oidc_self")) throw said("The OAuth connection profile "+name+" is made for Amazon (web identity): "+who+" does not take its token.",next,help);
    		if(conf.getProperty("oidc_dwd","").trim().equalsIgnoreCase("true")) throw said("The OAuth connection profile "+name+" signs in as a Workspace user (domain-wide delegation), not as its service account.",next,help);
    	}
        return(new Object[]{vrl,conf});
    }

    /* the token of the chosen profile, scoped for the provider's API */
    static String profileToken(Properties c,String provider) throws Exception{
        // Scope per provider: Resource Manager's .default for Azure, the Cloud DNS read-write
        // scope for Google, and blank for route53.
        return token(f(c,"oauth_profile").trim(),provider,name(provider),
            provider.equals("azure") ? "https://management.azure.com/.default" : provider.equals("google") ? GOOGLE_DNS_SCOPE : "",
            "under Through DNS","ACME-DNS#providers");
    }

    /* asks profile `name` for a token: Azure's lookup grants are given a resource, Google's VM lookup its scopes,
       the others oauth_scopes */
    static String token(String name,String provider,String who,String scope,String where,String help) throws Exception{
        Object[] o=profile(name,provider,who,where,help);
        // The config is cloned, so the keys put below change only this copy.
        VRL vrl=(VRL)o[0]; Properties conf=(Properties)((Properties)o[1]).clone();
        conf.put("username",vrl.getUsername()); conf.put("password",vrl.getPassword());
        String grant=conf.getProperty("oauth_grant_type","");
        if(provider.equals("azure")){
            // Azure's VM, Arc and App Service lookup grants get the Resource Manager resource;
            // every other Azure grant gets the scope as oauth_scopes.
            if(grant.equals("azure_vm_lookup") || grant.equals("azure_arc_lookup") || grant.equals("azure_app_service_lookup")) conf.put("azure_vm_resource",AZURE_ARM);
            else conf.put("oauth_scopes",scope);
        }
        else if(provider.equals("google")){
            if(grant.equals("google_vm_lookup")) conf.put("google_vm_scopes",scope);
            else conf.put("oauth_scopes",scope);
        }
        String token="",why="";
        com.branevik.client.GenericClient client=null;
        try{
            // A client is opened for the profile, logged in with the VRL's username and password,
            // and stat("") gives a Properties whose access_token is the token. A failure keeps its
            // message, minus a leading "Error OAUTH: ", for the error below.
            client=com.branevik.client.Common.getClient(vrl.toString(),"OAuth",new Vector<Properties>());
            client.setConfigObj(conf);
            client.login(vrl.getUsername(),vrl.getPassword(),"");
            Properties t=client.stat("");
            if(t!=null) token=t.getProperty("access_token","");
        }
        catch(Exception e){ why=String.valueOf(e.getMessage()==null ? e : e.getMessage()).replaceFirst("^Error OAUTH: ",""); }
        finally{ try{ if(client!=null) client.logout(); }catch(Exception e){} }
        // An empty token, from an error or from a stat without one, throws.
        if(token.equals("")) throw said("The OAuth connection profile "+name+" gave no token for "+who+(why.equals("") ? "." : ": "+why),
            provider.equals("route53") ? "Test the profile where it was made." : "Test the profile where it was made, and check that its identity may sign in to "+who+".",help);
        return token;
    }

    /* the Google project id, checked for its form */
    static String project(Properties c) throws AcmeOrder.SaidException{
        String p=f(c,"project").trim();
        // Accepts an optional domain-style prefix ending in a colon, then 6 to 30 characters: a
        // lowercase letter first, then lowercase letters, digits or hyphens, with no hyphen last.
        // E.g. my-project-123456 and example.com:my-proj pass, while My-Project fails.
        if(!p.matches("([a-z0-9-]+(\\.[a-z0-9-]+)*:)?[a-z][a-z0-9-]{4,28}[a-z0-9]")) throw said("Google Cloud DNS: \""+p+"\" is not a project id.","Type the id of the project that holds the zone, such as my-project-123456.");
        return p;
    }

    /* Azure DNS */
    static String azure(Properties c,boolean add,String rec,String value) throws Exception{
        String token;
        if(auth(c).equals("profile")) token=profileToken(c,"azure");
        else{
            // Client-credentials grant to the tenant's v2.0 token endpoint, with the secret
            // URL-encoded and the scope Resource Manager's .default.
            String form="grant_type=client_credentials&client_id="+java.net.URLEncoder.encode(f(c,"client_id").trim(),"UTF8")
                +"&client_secret="+java.net.URLEncoder.encode(f(c,"client_secret"),"UTF8")
                +"&scope="+java.net.URLEncoder.encode("https://management.azure.com/.default","UTF8");
            String[] t=http("POST","https://login.microsoftonline.com/"+f(c,"tenant_id").trim()+"/oauth2/v2.0/token",form,"application/x-www-form-urlencoded",null);
            ok(t,"Azure (sign in)");
            token=String.valueOf(json(t[1]).get("access_token"));
        }
        String z=zone(c,rec,"zone"),rel=(rec.equals(z) ? "@" : rec.substring(0,rec.length()-z.length()-1));
        String url="https://management.azure.com/subscriptions/"+f(c,"subscription_id").trim()+"/resourceGroups/"+f(c,"resource_group").trim()
            +"/providers/Microsoft.Network/dnsZones/"+z+"/TXT/"+rel+"?api-version=2018-05-01";
        String[][] auth={{"Authorization","Bearer "+token}};
        // PUT sets the whole TXT set at that name to this one value with TTL 60; DELETE removes
        // the set.
        if(add) ok(http("PUT",url,"{\"properties\":{\"TTL\":60,\"TXTRecords\":[{\"value\":[\""+value+"\"]}]}}","application/json",auth),"Azure DNS");
        else ok(http("DELETE",url,null,null,auth),"Azure DNS");
        return "";
    }

    /* Google Cloud DNS */
    static String google(Properties c,boolean add,String rec,String value) throws Exception{
        String token,project;
        if(auth(c).equals("profile")){
            token=profileToken(c,"google");
            project=project(c);
        }
        else{
            // The service account's JSON key supplies client_email, project_id and private_key.
            JSONObject sa=json(f(c,"service_account"));
            String email=String.valueOf(sa.get("client_email"));
            project=String.valueOf(sa.get("project_id"));
            //a JWT signed with the key's PKCS#8 private key by SHA256withRSA
            String pem=String.valueOf(sa.get("private_key")).replaceAll("-----[A-Z ]+-----","").replaceAll("\\s","");
            java.security.PrivateKey key=KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
            long now=System.currentTimeMillis()/1000;
            String head=AcmeJws.b64("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
            // Claims run ten minutes from now, in seconds since the epoch, with the Cloud DNS
            // scope and the token endpoint as audience.
            String claims=AcmeJws.b64(("{\"iss\":\""+email+"\",\"scope\":\""+GOOGLE_DNS_SCOPE+"\",\"aud\":\"https://oauth2.googleapis.com/token\",\"iat\":"+now+",\"exp\":"+(now+600)+"}").getBytes(StandardCharsets.UTF_8));
            java.security.Signature s=java.security.Signature.getInstance("SHA256withRSA");
            s.initSign(key); s.update((head+"."+claims).getBytes(StandardCharsets.UTF_8));
            // The assertion is header.claims.signature, each part encoded with AcmeJws.b64.
            String jwt=head+"."+claims+"."+AcmeJws.b64(s.sign());
            String[] t=http("POST","https://oauth2.googleapis.com/token",
                "grant_type="+java.net.URLEncoder.encode("urn:ietf:params:oauth:grant-type:jwt-bearer","UTF8")+"&assertion="+jwt,
                "application/x-www-form-urlencoded",null);
            ok(t,"Google (sign in)");
            token=String.valueOf(json(t[1]).get("access_token"));
        }
        String[][] auth={{"Authorization","Bearer "+token}};
        //the managed zone of the project that covers the name, when none is typed
        String mz=f(c,"managed_zone").trim();
        if(mz.equals("")){
            String z=zone(c,rec,"zone");
            // dnsName is given with a trailing dot, the form Cloud DNS lists zone names in; the
            // first zone returned is used.
            String[] r=http("GET","https://dns.googleapis.com/dns/v1/projects/"+project+"/managedZones?dnsName="+java.net.URLEncoder.encode(z+".","UTF8"),null,null,auth);
            ok(r,"Google Cloud DNS");
            JSONArray zs=(JSONArray)json(r[1]).get("managedZones");
            if(zs==null || zs.isEmpty()) throw new AcmeOrder.SaidException(new AcmeWords.Said("Google Cloud DNS has no managed zone "+z+" in project "+project+".","Type the managed zone.","ACME-DNS#providers"));
            mz=String.valueOf(((JSONObject)zs.get(0)).get("name"));
        }
        // The value sits inside escaped quotes, the form a TXT rrdata takes.
        String rr="{\"name\":\""+rec+".\",\"type\":\"TXT\",\"ttl\":60,\"rrdatas\":[\"\\\""+value+"\\\"\"]}";
        // One change either adds or deletes. A deletion uses the same name, TTL 60 and value as
        // the addition, which Cloud DNS needs for it to match.
        ok(http("POST","https://dns.googleapis.com/dns/v1/projects/"+project+"/managedZones/"+mz+"/changes","{\""+(add ? "additions" : "deletions")+"\":["+rr+"]}","application/json",auth),"Google Cloud DNS");
        return "";
    }

}
