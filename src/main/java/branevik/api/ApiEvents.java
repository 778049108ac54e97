package branevik.api;

import com.branevik.client.CertPinStore;
import com.branevik.rbac.EndpointPolicy;
import com.branevik.rbac.Target;
import com.branevik.utils.activity.ActivityEvent;
import com.branevik.utils.activity.Col;
import com.branevik.utils.activity.Schema;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.activity.Activity;
import branevik.handlers.Log;
import branevik.handlers.UserTools;
import branevik.rbac.Authz;
import branevik.rbac.Principal;
import branevik.rbac.Secrets;
import branevik.server.ServerStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLSocket;

/** The API's events: every activity event that is heard goes into a ring of
    the latest RING, into the queues of the open events streams, and to the
    webhooks whose categories name it.
    
    A webhook is posted as application/json, signed with
    X-CrushMFT-Signature: sha256=<hex HMAC-SHA256 of the body by the secret>,
    and carries X-CrushMFT-Event, X-CrushMFT-Delivery and X-CrushMFT-Webhook
    headers. A failed delivery is retried after 2s, 10s, 60s, 5m and 30m;
    after the last, one line goes to the SERVER log.
    
    Unless its owner was root, a webhook may not reach this machine, a
    link-local, cloud metadata or private network address (rule A14). */
public class ApiEvents {
    static final String CATEGORIES = "auth,file,form,job,jobstep,share,admin,security,server,as2,sla";
    static final String PREF = "api_webhooks";                        /* the server setting the webhooks are stored under */

    /**
     * Starting at the clock times ten leaves room for ten ids per millisecond of uptime. As long
     * as fewer are used, ids from a new run start above those of the last run.
     */
    static final AtomicLong seq = new AtomicLong(System.currentTimeMillis()*10); /* the id of an event: always grows, so a Last-Event-ID can be compared */
    static final int RING = 1000;
    static final Vector ring = new Vector();                          /* the latest events: what a catching-up Last-Event-ID asks for */
    static final CopyOnWriteArrayList streams = new CopyOnWriteArrayList(); /* the queues of the open events streams */
    /**
     * Two threads send every webhook's attempts and retries.
     */
    static final ScheduledThreadPoolExecutor sender = new ScheduledThreadPoolExecutor(2); /* the senders: a slow receiver does not hold up the event */
    static final long[] BACKOFF = {2000L, 10000L, 60000L, 300000L, 1800000L}; /* five retries, then one line in the log */
    static boolean listening = false;

    /** An event as the stream carries it and a webhook receives it: our own
        id, the category, the time, and the columns under data. A map becomes
        an object; secret keys and secrets in text are masked. */
    static String json(ActivityEvent e, long id) {
        JSONObject o=new JSONObject();
        o.put("id", String.valueOf(id));
        o.put("category", e.stream.name);
        // A time of 0 or less is replaced by the current time.
        o.put("time", Instant.ofEpochMilli(e.ts>0?e.ts:System.currentTimeMillis()).toString());
        JSONObject data=new JSONObject();
        for(int x=0;x<e.size();x++){
            Col c=e.colAt(x);
            // A column slot with no Col is skipped.
            if(c==null) continue;
            if(c.type=='M'){                                          /* a map becomes an object, its secrets masked */
                Map m=e.getMap(c); JSONObject mm=new JSONObject();
                if(m!=null){
                    Iterator i=m.entrySet().iterator();
                    // A value under a secret key is replaced whole; any other value is masked as
                    // text.
                    while(i.hasNext()){ Map.Entry en=(Map.Entry)i.next(); String k=String.valueOf(en.getKey()); mm.put(k, Secrets.isSecretKey(k)?"********":Secrets.maskText(String.valueOf(en.getValue()))); }
                }
                data.put(c.name, mm);
            } else if(c.isLong()) data.put(c.name, e.getLong(c));
            else { String v=e.getString(c); data.put(c.name, v==null?null:Secrets.maskText(v)); } /* a text may quote a password: it is masked */
        }
        o.put("data", data);
        return ApiJson.write(o);
    }

    /** An event is heard: it goes into the ring and the open stream queues,
        and to its webhooks. Snapshots, samples and ports are not passed on. */
    static void heard(ActivityEvent e){
        if(e==null || e.stream==null) return;
        // Snapshot, sample and ports streams never reach the ring, the streams or the webhooks.
        if(e.stream.isSnapshot() || e.stream.name.equals("sample") || e.stream.name.equals("ports")) return;
        Out o=new Out();
        o.id=seq.incrementAndGet();
        o.category=e.stream.name;
        o.user=e.has(Schema.USER)?String.valueOf(e.getString(Schema.USER)):"";
        o.conn=e.has(Schema.CONN_GROUP)?String.valueOf(e.getString(Schema.CONN_GROUP)):"";
        o.json=json(e, o.id);
        synchronized(ring){
            ring.addElement(o);
            while(ring.size()>RING) ring.removeElementAt(0);
        }
        for(int x=0;x<streams.size();x++) ((ArrayBlockingQueue)streams.get(x)).offer(o); /* a stream whose queue is full loses the event */
        hooks(o);
    }

    /**
     * The flag, under the class lock, registers the listener only once.
     */
    static synchronized void listen(){
        if(listening) return;
        listening=true;
        Activity.listen(new Activity.Listener(){
            public void event(ActivityEvent e){ heard(e); }
        });
    }

    /** Whether the principal may see the event: an event about no user is
        seen by all, root without a token sees all, anyone else needs
        users.user.view on the event's user. */
    static boolean sees(Principal p, final Out o){
        if(o.user.equals("")) return true;
        // Root acting through a token is still checked by Authz like anyone else.
        if(p.token==null && p.isRoot()) return true;
        return Authz.can(p, "users.user.view", Target.user(o.conn, o.user)).allowed;
    }

    /** The named categories as a set, from a list or a comma separated text;
        a name that is not a category is refused. */
    static Set categories(Object o, String field) throws ApiError {
        Set s=new HashSet();
        // An empty set means every category. This includes text of only commas or blanks.
        if(o==null) return s;                                         /* none named: every category */
        String[] parts = o instanceof List ? null : String.valueOf(o).split(",");
        List l = o instanceof List ? (List)o : Arrays.asList(parts);
        for(int x=0;x<l.size();x++){
            String c=String.valueOf(l.get(x)).trim().toLowerCase();
            if(c.equals("")) continue;
            // Wrapping both sides in commas makes only whole names match, so "job" does not match
            // inside "jobstep".
            if((","+CATEGORIES+",").indexOf(","+c+",")<0) throw ApiTools.invalid(field, "enum", "Categories are "+CATEGORIES+".");
            s.add(c);
        }
        return s;
    }

    /* => ***********************************************************************
                                                            the stored webhooks
                                                  
                    Properties in a Vector under one server setting: an id,
                    a URL, the categories, the secret encoded, and a revision
                    that changes on every save, so pending retries of an
                    older version stop
                    
                   <= ************************************************************ */

    static Vector hooksStored(){
        Object o=ServerStatus.server_settings.get(PREF);
        // A missing setting, or one that is not a Vector, gives no webhooks.
        return o instanceof Vector ? (Vector)o : new Vector();
    }

    static void saveHooks(Vector v){
        ServerStatus.server_settings.put(PREF, v);
        ServerStatus.thisObj.save_server_settings(false);
    }

    static Properties hook(String id){
        Vector v=hooksStored();
        // The first entry with the id is returned.
        for(int x=0;x<v.size();x++) if(v.elementAt(x) instanceof Properties && ((Properties)v.elementAt(x)).getProperty("id","").equals(id)) return (Properties)v.elementAt(x);
        return null;
    }

    /* => ***********************************************************************
                                                                     rule A14
                                                  
                    what a webhook of an owner who is not root may not reach:
                    this machine, link-local addresses, cloud metadata
                    services and private networks
                    
                   <= ************************************************************ */

    /** The reason the address of host is closed to a webhook, or null if it
        is open. */
    public static String closedAddress(String host){
        if(host.equalsIgnoreCase("metadata.google.internal") || host.equalsIgnoreCase("metadata")) return host+" is a cloud metadata service";
        InetAddress[] all;
        // A name that does not resolve is reported as closed, so for a user other than root the
        // save is refused.
        try{ all=InetAddress.getAllByName(host); }
        catch(Exception e){ return "the name "+host+" does not resolve"; }
        return EndpointPolicy.closedAddress(host, all);
    }

    /* => ***********************************************************************
                                                             signing & sending
                                                  
                    the HMAC-SHA256 of the body by the webhook's secret, and
                    an http or https post
                    
                   <= ************************************************************ */

    static String hmac(String secret, byte[] body) throws Exception {
        javax.crypto.Mac m=javax.crypto.Mac.getInstance("HmacSHA256");
        m.init(new javax.crypto.spec.SecretKeySpec(secret.getBytes("UTF8"), "HmacSHA256"));
        byte[] b=m.doFinal(body);
        StringBuffer sb=new StringBuffer();
        // OR-ing in 0x100 and dropping the first digit keeps a leading zero; for example 0x0a
        // becomes "10a" and then "0a".
        for(int x=0;x<b.length;x++) sb.append(Integer.toHexString((b[x]&0xff)|0x100).substring(1)); /* two hex digits per byte */
        return sb.toString();
    }

    /** Signs the event and posts it; returns the HTTP status. Unless the
        owner was root, the name is resolved once, checked, and the post goes
        to that address. */
    static int post(Properties h, String category, String id, String body) throws Exception {
        URL u=new URL(h.getProperty("url"));
        InetAddress at=null;
        // A root owner's webhook goes through HttpURLConnection, which resolves the name itself
        // and skips the address rule.
        if(!h.getProperty("owner_root","false").equals("true")){
            String host=u.getHost();
            InetAddress[] all;
            // The name is resolved once. Every address it gives must pass, and the first is posted
            // to, so a second lookup cannot swap in another address.
            try{ all=InetAddress.getAllByName(host); } catch(Exception e){ throw new Exception("refused: the name "+host+" does not resolve"); }
            String why=EndpointPolicy.closedAddress(host, all);
            if(why!=null) throw new Exception("refused: "+why);
            at=all[0];
        }
        byte[] b=body.getBytes("UTF8");
        String secret=ServerStatus.thisObj.common_code.decode_pass(h.getProperty("secret",""));
        String[][] headers={ {"Content-Type","application/json"}, {"User-Agent","CrushMFT-Webhook"}, {"X-CrushMFT-Event",category}, {"X-CrushMFT-Delivery",id}, {"X-CrushMFT-Webhook",h.getProperty("id","")}, {"X-CrushMFT-Signature","sha256="+hmac(secret, b)} };
        if(at!=null) return postTo(at, u, headers, b, "webhook");                /* the address checked above is the one posted to */
        HttpURLConnection c=(HttpURLConnection)u.openConnection();
        CertPinStore.pinHttps(c, "webhook");
        c.setInstanceFollowRedirects(false);                          /* a redirect is not followed */
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        for(int x=0;x<headers.length;x++) c.setRequestProperty(headers[x][0],headers[x][1]);
        c.setFixedLengthStreamingMode(b.length);                      /* the body exactly as signed */
        OutputStream out=c.getOutputStream();
        out.write(b);
        out.close();
        int st=c.getResponseCode();
        // Whatever body came back is closed before disconnect; a failure while closing is ignored.
        try{ InputStream in=st>=400?c.getErrorStream():c.getInputStream(); if(in!=null) in.close(); } catch(Exception e){}
        c.disconnect();
        return st;
    }

    /** Posts a body for another caller under the same address rule; why
        names the caller in the refusal. Returns the HTTP status. */
    public static int postChecked(String url, boolean ownerRoot, String[][] headers, byte[] b, String why) throws Exception {
        URL u=new URL(url);
        // The scheme is checked here for every caller, root included.
        if(!u.getProtocol().equalsIgnoreCase("https") && !u.getProtocol().equalsIgnoreCase("http")) throw new Exception("refused: "+why+" posts over http or https only");
        if(!ownerRoot){
            String host=u.getHost();
            InetAddress[] all;
            try{ all=InetAddress.getAllByName(host); } catch(Exception e){ throw new Exception("refused: the name "+host+" does not resolve"); }
            String closed=EndpointPolicy.closedAddress(host, all);
            if(closed!=null) throw new Exception("refused: "+closed);
            // A user other than root always posts through postTo, to the checked address. Root
            // uses HttpURLConnection with a 15 s read timeout.
            return postTo(all[0], u, headers, b, "webhook");
        }
        HttpURLConnection c=(HttpURLConnection)u.openConnection();
        CertPinStore.pinHttps(c, "webhook");
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        for(int x=0;x<headers.length;x++) c.setRequestProperty(headers[x][0],headers[x][1]);
        c.setFixedLengthStreamingMode(b.length);
        OutputStream out=c.getOutputStream();
        out.write(b);
        out.close();
        int st=c.getResponseCode();
        try{ InputStream in=st>=400?c.getErrorStream():c.getInputStream(); if(in!=null) in.close(); } catch(Exception e){}
        c.disconnect();
        return st;
    }

    /** Posts to an address already resolved, with the URL's host in the Host
        header and for TLS under the pins of scope. Returns the final status,
        reading past 1xx answers. */
    public static int postTo(InetAddress at, URL u, String[][] headers, byte[] b, String scope) throws Exception {
        boolean https=u.getProtocol().equalsIgnoreCase("https");
        if(!https && !u.getProtocol().equalsIgnoreCase("http")) throw new Exception("refused: a webhook is sent over http or https only");
        String host=u.getHost();
        String bare=host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length()-1) : host;
        // With no port in the URL, 443 is used for https and 80 for http.
        int port=u.getPort()>0 ? u.getPort() : (https ? 443 : 80);
        String target=u.getFile().equals("")?"/":u.getFile();         /* the path and query as given: they must already be percent-encoded */
        // Any byte at or below space, or at or above 127, is refused; for example "/a b" is
        // refused. This keeps the request line to exactly three parts.
        for(int x=0;x<target.length();x++) if(target.charAt(x)<=32 || target.charAt(x)>=127) throw new Exception("refused: the webhook's path has a space or a character outside ASCII; percent-encode it");
        StringBuffer head=new StringBuffer();                         /* the request line and headers, sent in one write */
        // The Host header keeps the URL's host as written, brackets included for IPv6. It carries
        // a port only when the URL names one.
        head.append("POST ").append(target).append(" HTTP/1.1\r\nHost: ").append(host).append(u.getPort()>0?":"+u.getPort():"").append("\r\n");
        for(int x=0;x<headers.length;x++){
            // A CR or LF in a header value would start a new header or end the headers early, so
            // the value is refused.
            if(headers[x][1].indexOf('\r')>=0 || headers[x][1].indexOf('\n')>=0) throw new Exception("refused: a line break in the "+headers[x][0]+" header");
            head.append(headers[x][0]).append(": ").append(headers[x][1]).append("\r\n");
        }
        // Connection: close is sent because only the status is read, and the socket is closed
        // right after.
        head.append("Content-Length: ").append(b.length).append("\r\nConnection: close\r\n\r\n");
        Socket plain=new Socket(); /* kept besides the TLS socket, so both are closed */
        Socket s=plain;
        try{
            plain.connect(new InetSocketAddress(at, port), 10000);
            plain.setSoTimeout(10000);
            // TLS is layered over the socket already connected to the checked address. The URL's
            // host, without brackets, is used for SNI and the certificate, and autoClose closes
            // the plain socket with it.
            if(https){ s=CertPinStore.pinningSocketFactoryAnyHost(scope, null).createSocket(plain, bare, port, true); ((SSLSocket)s).startHandshake(); }
            OutputStream out=s.getOutputStream();
            out.write(head.toString().getBytes("ISO-8859-1"));
            out.write(b);
            out.flush();
            /* the status line is read byte by byte, at most 8192 bytes in all;
               a 1xx answer is skipped up to its blank line and the next status
               line is read */
            InputStream in=s.getInputStream();
            byte[] line=new byte[8192];
            int n=0;
            int st=0;
            for(;;){
                int len=0, c=0;
                // n counts the bytes of every line read, including skipped 1xx answers, so a
                // receiver can send at most 8192 bytes before a final status. The line feed itself
                // is not stored.
                while((c=in.read())>=0 && c!=10 && n<line.length){ line[len++]=(byte)c; n++; }
                String status=new String(line, 0, len, "ISO-8859-1").trim();
                // A closed connection, an overlong line, or anything that is not "HTTP/1.0 or 1.1"
                // plus three digits is refused. The reason text after the code is optional.
                if(c<0 || n>=line.length || !status.matches("HTTP/1\\.[01] [0-9]{3}( .*)?")) throw new Exception("the receiver did not answer with an HTTP status line");
                // The regex has already fixed the layout, so the code is always at offsets 9 to
                // 11. For example, "HTTP/1.1 204 No Content" gives 204.
                st=Integer.parseInt(status.substring(9, 12));
                if(st<200 && st>=100){
                    int blank=1; /* the headers of the 1xx answer are skipped */
                    // The status line's own line feed was already read, so blank starts at 1. A CR
                    // is ignored and any other byte resets it to 0, so the loop ends at the first
                    // empty line, which ends the 1xx headers. These bytes count against the same
                    // 8192-byte budget.
                    while(blank<2 && (c=in.read())>=0){ n++; if(n>=line.length) break; if(c==10) blank++; else if(c!=13) blank=0; }
                    continue;
                }
                break;
            }
            return st;
        } finally { try{ s.close(); } catch(Exception e){} try{ plain.close(); } catch(Exception e){} }
    }

    /* => ***********************************************************************
                                                                 the delivery
                                                  
                    one post; on anything but a 2xx the next try is scheduled
                    after the backoff, and after the last one line goes to the
                    log
                    
                   <= ************************************************************ */

    static void attempt(final String hookId, final String rev, final String category, final String id, final String body, final int tryNo){
        Properties h=hook(hookId);
        if(h==null || !h.getProperty("enabled","true").equals("true")) return;
        if(!h.getProperty("rev","").equals(rev)) return;               /* the webhook was changed since this event was queued */
        String error="";
        int st=0;
        // If the post throws, st stays 0, which counts as a failure and is retried.
        try{ st=post(h, category, id, body); } catch(Exception e){ error=String.valueOf(e.getMessage()); }
        synchronized(h){                                              /* two senders may finish with the same webhook at once */
        h.put("last_delivery", String.valueOf(System.currentTimeMillis()));
        h.put("last_status", String.valueOf(st));
        h.put("last_error", Secrets.maskText(error)); /* an error may quote a secret */
        if(st>=200 && st<300){ h.put("delivered", String.valueOf(Long.parseLong(h.getProperty("delivered","0"))+1)); return; }
        }
        // tryNo runs from 0 to 5. A failure at tryNo 0 is retried 2 s later as tryNo 1, and so on
        // up to tryNo 4, which waits 30 m. A failure at tryNo 5 is logged as "after 6 tries".
        if(tryNo<BACKOFF.length){
            sender.schedule(new Runnable(){ public void run(){ attempt(hookId, rev, category, id, body, tryNo+1); } }, BACKOFF[tryNo], java.util.concurrent.TimeUnit.MILLISECONDS);
        } else {
            synchronized(h){ h.put("failed", String.valueOf(Long.parseLong(h.getProperty("failed","0"))+1)); }
            Log.log("SERVER", 0, "API webhook "+hookId+": event "+id+" not delivered after "+(tryNo+1)+" tries: "+(st>0?"status "+st:Secrets.maskText(error)));
        }
    }

    /** An event as heard, kept for the ring, the streams and the webhooks. */
    static class Out {
        long id;
        String category="";
        String user="";                                               /* the user the event is about */
        String conn="";                                               /* that user's connection group */
        String json="";                                               /* the body posted; the signature is over these bytes */
    }

    /** Sends the event to every enabled webhook of its category whose owner
        may see it; the delivery runs on the sender threads. */
    static void hooks(Out o){
        Vector v=hooksStored();
        for(int x=0;x<v.size();x++){
            if(!(v.elementAt(x) instanceof Properties)) continue;
            final Properties h=(Properties)v.elementAt(x);
            if(!h.getProperty("enabled","true").equals("true")) continue;
            // The same comma wrapping applies here, so a webhook for jobstep does not receive job
            // events.
            if((","+h.getProperty("categories","")+",").indexOf(","+o.category+",")<0) continue;
            if(!h.getProperty("owner_root","false").equals("true")){ /* a webhook of an owner who is not root sends only what that owner may see */
                // The owner's rights are looked up again for each event and each webhook.
                Principal p=Principal.forUser(h.getProperty("owner_group",""), h.getProperty("owner_name",""), UserTools.ut.getUser(h.getProperty("owner_group",""), h.getProperty("owner_name",""), true));
                if(!sees(p, o)) continue;
            }
            final String rev=h.getProperty("rev","");
            // rev is captured when the event is queued. A save before the attempt runs changes
            // rev, so the attempt returns without posting.
            sender.execute(new Runnable(){ public void run(){ attempt(h.getProperty("id"), rev, o.category, String.valueOf(o.id), o.json, 0); } });
        }
    }

    /** A webhook as the API shows it: the URL masked, the secret only as set
        or not, the owner, and the delivery counts as numbers. */
    static JSONObject hookJson(Properties h){
        JSONObject o=new JSONObject();
        o.put("id", h.getProperty("id",""));
        o.put("url", Secrets.maskText(h.getProperty("url",""))); /* a URL may carry a secret in its query */
        JSONArray c=new JSONArray();
        String[] parts=h.getProperty("categories","").split(",");
        for(int x=0;x<parts.length;x++) if(!parts[x].equals("")) c.add(parts[x]);
        o.put("categories", c);
        o.put("enabled", h.getProperty("enabled","true").equals("true"));
        JSONObject s=new JSONObject();
        // The secret is never returned, only whether one is set.
        s.put("set", !h.getProperty("secret","").equals(""));
        o.put("secret", s);
        o.put("owner", h.getProperty("owner_group","")+"/"+h.getProperty("owner_name",""));
        o.put("delivered", ApiMapper.wholeNumber(h.getProperty("delivered","0")));
        o.put("failed", ApiMapper.wholeNumber(h.getProperty("failed","0")));
        o.put("last_status", h.getProperty("last_status","").equals("") ? null : ApiMapper.wholeNumber(h.getProperty("last_status")));
        o.put("last_error", h.getProperty("last_error","").equals("") ? null : h.getProperty("last_error"));
        o.put("last_delivery", h.getProperty("last_delivery","").equals("") ? null : Instant.ofEpochMilli(Long.parseLong(h.getProperty("last_delivery"))).toString()); /* stored as milliseconds, shown as an ISO 8601 instant */
        return o;
    }

    static void register(){
        listen();

        /* => *******************************************************************
                                                                 events.stream
                                                   
                        a text/event-stream held open until max_seconds pass
                        (default 3600, at most 86400) or max_events are sent;
                        a Last-Event-ID, as header or as last_event_id, first
                        replays the later events still in the ring
                        
                       <= *************************************************************** */
        ApiOps.register("events.stream", new ApiOps.Handler(){
            public Object run(final ApiRequest rq) throws Exception {
                final Set want=categories(rq.str("categories",""), "categories");
                // max_seconds is clamped to 1 to 86400; for example 0 becomes 1 and 100000 becomes
                // 86400.
                final int maxSeconds=Math.max(1, Math.min(rq.integer("max_seconds",3600), 86400));
                // A max_events of 0 means no limit, and a negative value is treated as 0.
                final int maxEvents=Math.max(0, rq.integer("max_events",0));
                long last=-1;
                String lastId=rq.http.header("Last-Event-ID");
                if(lastId==null) lastId=rq.str("last_event_id", null);
                if(lastId!=null && !lastId.trim().equals("")){
                    Long n=ApiMapper.wholeNumber(lastId.trim());
                    if(n==null) throw ApiError.badRequest("Last-Event-ID is an event's id.");
                    last=n;
                }
                final ArrayBlockingQueue q=new ArrayBlockingQueue(10000);
                Vector h=new Vector();
                h.addElement("Cache-Control: no-store");
                h.addElement("X-Accel-Buffering: no");                 /* keeps a proxy from buffering the stream */
                h.addElement("X-Request-Id: "+rq.requestId);
                final OutputStream out=rq.http.openStream(200, "text/event-stream; charset=utf-8", h);
                rq.streamed=true;
                // The queue is registered before the replay, so heard starts offering to it at
                // once.
                streams.add(q);
                int sent=0;
                try{
                    // retry sets the client's reconnect delay to 3000 ms. The line starting with a
                    // colon is a comment that clients ignore.
                    out.write(("retry: 3000\n: events of "+(want.isEmpty()?"every category":String.join(",",want))+"\n\n").getBytes("UTF8"));
                    out.flush();
                    if(last>=0){
                        Vector missed=new Vector();
                        synchronized(ring){
                            for(int x=0;x<ring.size();x++) if(((Out)ring.elementAt(x)).id>last) missed.addElement(ring.elementAt(x));
                        }
                        for(int x=0;x<missed.size() && (maxEvents==0 || sent<maxEvents);x++){
                            Out o=(Out)missed.elementAt(x);
                            last=Math.max(last, o.id);
                            if((want.isEmpty() || want.contains(o.category)) && sees(rq.principal, o)){
                                out.write(("id: "+o.id+"\nevent: "+o.category+"\ndata: "+o.json+"\n\n").getBytes("UTF8"));
                                sent++;
                            }
                        }
                        // Events replayed above that are also in the queue are skipped below by
                        // their id; later ones stay in the queue.
                        out.flush();
                    }
                    // maxSeconds is converted to milliseconds as a long. At most this is
                    // 86,400,000.
                    long end=System.currentTimeMillis()+(long)maxSeconds*1000;
                    long ping=System.currentTimeMillis()+15000;
                    while(System.currentTimeMillis()<end && (maxEvents==0 || sent<maxEvents)){
                        Out o=(Out)q.poll(500, java.util.concurrent.TimeUnit.MILLISECONDS);
                        if(o==null){
                            if(System.currentTimeMillis()>ping){       /* a comment line every 15 seconds keeps the connection alive */
                                out.write((": ping\n\n").getBytes("UTF8"));
                                out.flush();
                                ping=System.currentTimeMillis()+15000;
                            }
                            continue;
                        }
                        /* skip events already replayed, of other categories, or not visible to the caller */
                        if(o.id<=last) continue;
                        if(!want.isEmpty() && !want.contains(o.category)) continue;
                        if(!sees(rq.principal, o)) continue;
                        out.write(("id: "+o.id+"\nevent: "+o.category+"\ndata: "+o.json+"\n\n").getBytes("UTF8"));
                        out.flush();
                        sent++;
                    }
                } catch(IOException ioe){                     /* the client went away: the stream just ends */
                } finally {
                    // Removing the queue stops heard from offering to a stream that has ended.
                    streams.remove(q);
                    try{ out.flush(); } catch(Exception e){}
                }
                return null;
            }
        });

        /* => webhooks.list */
        ApiOps.register("webhooks.list", new ApiOps.Handler(){
            public Object run(ApiRequest rq) throws Exception {
                Vector v=hooksStored();
                JSONArray items=new JSONArray();
                for(int x=0;x<v.size();x++) if(v.elementAt(x) instanceof Properties) items.add(hookJson((Properties)v.elementAt(x)));
                return ApiOps.pageOfObjects(rq, items);
            }
        });

        /* => webhooks.save: adds a webhook or changes it */
        ApiOps.register("webhooks.save", new ApiOps.Handler(){
            public Object run(ApiRequest rq) throws Exception {
                String id=rq.str("id","");
                // The id is 1 to 64 characters and starts with a letter or digit.
                if(!id.matches("[A-Za-z0-9][A-Za-z0-9_\\-]{0,63}")) throw ApiError.badRequest("A webhook's id is 1 to 64 letters, digits, _ and -.");
                Properties stored=hook(id);
                // Without a url, a changed webhook keeps its stored one, and that URL is checked
                // again.
                String url=rq.str("url", stored==null?"":stored.getProperty("url","")).trim();
                URL u;
                try{ u=new URL(url); } catch(Exception e){ throw ApiTools.invalid("url", "format", "An http or https address."); }
                if(!u.getProtocol().equals("https") && !u.getProtocol().equals("http")) throw ApiTools.invalid("url", "format", "An http or https address.");
                if(u.getUserInfo()!=null) throw ApiTools.invalid("url", "format", "No user or password in the address: the signature says the post is the server's.");
                boolean root=ApiOps.root(rq);
                // Every save is checked. Root may still save a closed address, and the rule is
                // applied again at each post.
                String why=closedAddress(u.getHost());
                if(why!=null && !root) throw ApiError.forbidden("Rule A14: "+why+"; only root may send events there.");
                // Without categories in the body, a changed webhook keeps its stored ones.
                Set cats = rq.body!=null && rq.body.get("categories")!=null ? categories(rq.body.get("categories"), "categories") : null;
                if(stored==null && (cats==null || cats.isEmpty())) throw ApiTools.invalid("categories", "required", "The categories of events to send: "+CATEGORIES+".");
                String secret=rq.str("secret", null);
                boolean made=false;
                // A new webhook without a secret gets a generated one, which is returned once
                // below.
                if(stored==null && (secret==null || secret.equals(""))){ secret=ApiKeystores.newPassword(); made=true; }
                // A given secret must be at least 16 characters; an empty one counts as given and
                // is refused.
                if(secret!=null && secret.length()<16) throw ApiTools.invalid("secret", "length", "At least 16 characters.");
                if(rq.bool("dry_run")){ JSONObject o=new JSONObject(); o.put("dry_run", Boolean.TRUE); o.put("would", (stored==null?"add":"change")+" the webhook "+id); return o; }
                synchronized(ApiWrites.lock("webhooks")){
                    // A changed webhook is the stored Properties itself, changed in place. Only a
                    // new one is appended to the copy before it is saved.
                    Vector v=(Vector)hooksStored().clone();
                    Properties h=stored==null ? new Properties() : stored;
                    h.put("id", id);
                    h.put("url", url);
                    // Categories are stored sorted; for example "job,auth" is stored as
                    // "auth,job".
                    if(cats!=null) h.put("categories", String.join(",", new TreeSet(cats)));
                    if(secret!=null) h.put("secret", ServerStatus.thisObj.common_code.encode_pass(secret, "DES"));
                    if(rq.has("enabled")) h.put("enabled", String.valueOf(rq.bool("enabled"))); else if(stored==null) h.put("enabled", "true");
                    // The owner, and whether the owner was root, are taken from whoever saved
                    // last.
                    h.put("owner_group", rq.principal.conn);
                    h.put("owner_name", rq.principal.name);
                    h.put("owner_root", String.valueOf(root));
                    h.put("rev", java.util.UUID.randomUUID().toString()); /* a new revision stops the pending retries of the old one */
                    if(stored==null){ h.put("created", String.valueOf(System.currentTimeMillis())); v.addElement(h); }
                    ApiWrites.record(rq, "webhooks.save", new Properties(), "webhook "+id);
                    saveHooks(v);
                }
                JSONObject o=hookJson(hook(id));
                if(made){ o.put("secret_value", secret); rq.noReplay=true; }  /* a generated secret is shown once, and the answer is not replayed */
                if(stored==null) rq.status=201;
                return o;
            }
        });

        /* => webhooks.delete */
        ApiOps.register("webhooks.delete", new ApiOps.Handler(){
            public Object run(ApiRequest rq) throws Exception {
                String id=rq.str("id","");
                if(hook(id)==null) throw ApiError.notFound("There is no webhook "+ApiJson.clean(id)+".");
                synchronized(ApiWrites.lock("webhooks")){
                    Vector v=(Vector)hooksStored().clone();
                    // Every entry with the id is removed, counting down so that removals do not
                    // shift the entries still to be checked.
                    for(int x=v.size()-1;x>=0;x--) if(v.elementAt(x) instanceof Properties && ((Properties)v.elementAt(x)).getProperty("id","").equals(id)) v.removeElementAt(x);
                    ApiWrites.record(rq, "webhooks.delete", new Properties(), "webhook "+id);
                    saveHooks(v);
                }
                rq.status=204;
                return null;
            }
        });

        /* => webhooks.test: posts one test event at once, without retries */
        ApiOps.register("webhooks.test", new ApiOps.Handler(){
            public Object run(ApiRequest rq) throws Exception {
                String id=rq.str("id","");
                Properties h=hook(id);
                if(h==null) throw ApiError.notFound("There is no webhook "+ApiJson.clean(id)+".");
                JSONObject ev=new JSONObject();
                // The test event takes a real id, so later event ids stay above it, but it never
                // enters the ring or the streams.
                long n=seq.incrementAndGet();
                ev.put("id", String.valueOf(n));
                ev.put("category", "test");
                ev.put("time", Instant.now().toString());
                JSONObject data=new JSONObject();
                data.put("message", "A test event from POST /webhooks/"+id+"/test.");
                ev.put("data", data);
                int st=0;
                String error=null;
                try{ st=post(h, "test", String.valueOf(n), ApiJson.write(ev)); } catch(Exception e){ error=Secrets.maskText(String.valueOf(e.getMessage())); } /* an error may quote a secret */
                JSONObject result=new JSONObject();
                result.put("delivered", st>=200 && st<300);
                // A status of 0 means no status was received; the error tells why.
                result.put("status", st==0 ? null : Long.valueOf(st));
                result.put("error", error);
                return result;
            }
        });
    }
}
