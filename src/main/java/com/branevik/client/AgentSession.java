/*
 * Runs one transfer engine for a UI agent: two Side objects hold the connection state of the left
 * (source) and right (destination) ends of a Client, and the session turns UI calls into Client
 * commands and events. Connects run on worker threads through doConnect. A failed connect either
 * becomes an open question on the side (password, one-time code, host key, certificate), which
 * answer() resolves by connecting again, or becomes an error state. Transfers are queued as
 * command strings in Watched vectors, which set jobs_dirty and journal_dirty on every change. A
 * periodic tick() turns those flags into "jobs" and "log" events and a throttled journal file, and
 * resumeInterrupted() can queue that journal's contents again. Log text goes through a LogRing
 * whose sequence numbers let the UI fetch only new lines.
 */
package com.branevik.client;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/** One client engine with its two sides, its queues and its log */
public class AgentSession{
  static final String STATES=",disconnected,connecting,waiting,connected,reconnecting,error,";
  /**
   * agent supplies prefs, the known-hosts file, the user home, the prefs folder and bookmark
   * password storage; events receives every emitted event together with this session's id.
   */
  final AgentUI agent;
  final AgentEvents events;
  public final String id;
  String name;
  public final Client client;

  /**
   * The left side is keyed "l" and drives the Client's source connection; the right side drives
   * the destination, so Side.source() is true only for left.
   */
  final Side left=new Side("l");
  final Side right=new Side("r");

  /**
   * Handed to the Client as its log, so every engine line passes through LogRing.addElement and
   * gets a sequence number.
   */
  final LogRing log;
  final long created=System.currentTimeMillis();
  /**
   * When true, writeJournal returns at once and toJson reports the run as scheduled.
   */
  boolean schedule_run=false;
  String schedule_name="";

  /**
   * Starts true so the first tick emits a "jobs" event; set by the Watched mutators, queue, clear,
   * pauseQueue and retry, and reset only by tick.
   */
  volatile boolean jobs_dirty=true;
  /**
   * While queue_paused is true, queue() puts commands into paused_queue instead of the engine's
   * pending queue; counts(), jobs() and the journal include paused_queue.
   */
  volatile boolean queue_paused=false;
  final Vector paused_queue=new Vector();

  /**
   * Running delete operations; cancelOperation finds them by id and each worker removes its own
   * when it ends.
   */
  final Vector operations=new Vector();

  /**
   * How many transfers tick saw running last time; a non-zero value keeps tick working so one more
   * event goes out when the count drops to zero.
   */
  long last_running_count=0;
  long last_log_emitted=0;
  /**
   * Time of the last journal write; together with journal_dirty, tick writes at most once per 2000
   * ms and only after a Watched change.
   */
  long last_journal=0;
  volatile boolean journal_dirty=false;

  /**
   * Pending commands left by an earlier run, shown to the UI in toJson; resumeInterrupted swaps
   * this array out before using it.
   */
  JSONArray interrupted=new JSONArray();
  JSONObject restore_hint=null;
  
  /**
   * State of one end of the connection as the UI sees it; the Client fields it reads are chosen by
   * source(), so the same code serves both ends.
   */
  class Side{
    final String key;
    String state="disconnected";
    String reason="";
    String message="";
    String display="";
    String protocol="";
    String host="";
    String bookmark_id="";
    String bookmark_name="";
    String path="/";
    boolean validate_cert_off=false;
    /**
     * request is the open question the UI must answer (id, kind, text plus details); setState
     * drops it for any state other than "waiting". params keeps the last connect parameters for
     * answer() and reconnect().
     */
    JSONObject request=null;
    JSONObject params=null;
    JSONObject restore=null;
    /**
     * Counts automatic reconnects; connect() and each successful doConnect reset it, and
     * reconnect() stops at 2.
     */
    int attempt=0;
    long changed=System.currentTimeMillis();
    /**
     * cancelled is read by doConnect before and after the connect command; busy is true while a
     * connect worker runs and makes a second connect() throw.
     */
    volatile boolean cancelled=false;
    volatile boolean busy=false;
    
    Side(String key){
      this.key=key;
    }
    
    boolean source(){
      return key.equals("l");
    }
    
    /**
     * Prefix for Client commands: "l" addresses the source connection ("ldis", "lconnect"), an
     * empty prefix the destination.
     */
    String prefix(){
      return source()?"l":"";
    }
    
    Properties config(){
      return source()?client.source_config:client.dest_config;
    }
    
    boolean loggedIn(){
      return source()?client.source_logged_in:client.destination_logged_in;
    }
    
    /**
     * Serialises the side for "side.state" events; restore and the reconnect summary "last" are
     * sent only while the side is not connected.
     */
    JSONObject toJson(){
      JSONObject o=new JSONObject();
      o.put("side", key);
      o.put("state", state);
      o.put("reason", reason);
      o.put("message", message);
      o.put("display", display);
      o.put("protocol", protocol);
      o.put("host", host);
      o.put("bookmark_id", bookmark_id);
      o.put("bookmark_name", bookmark_name);
      o.put("path", path);
      o.put("validate_cert_off", validate_cert_off);
      o.put("attempt", attempt);
      o.put("busy", busy);
      if(request!=null)
        o.put("request", request);
      if(restore!=null && !state.equals("connected"))
        o.put("restore", restore);
      if(params!=null && !state.equals("connected")){
        // What is needed to reconnect this side, without any secrets
        JSONObject last=new JSONObject();
        // Only these plain keys are copied, each turned into a string; "pass" and "pass_enc" are
        // never among them.
        String[] keys={"protocol","host","port","user","path","bookmark_id","max_threads"};
        for(int x=0;x<keys.length;x++)
          if(params.get(keys[x])!=null)
            last.put(keys[x], ""+params.get(keys[x]));
        Object opts=params.get("options");
        if(opts instanceof JSONObject){
          JSONObject safe_opts=new JSONObject();
          Iterator it=((JSONObject)opts).keySet().iterator();
          while(it.hasNext()){
            String k=""+it.next();
            // An option is dropped if its name is in the comma list or contains "pass" anywhere.
            // For example "sas_token" is dropped by the list and "proxy_pass" by the substring
            // test; the commas around the list and the key stop partial matches.
            if(",pass,pbe_pass,ssh_private_key_pass,password,secretKey,client_secret,azure_user_delegation_client_secret,sas_token,box_private_key,box_private_pass_phrase,keystore_pass,key_pass,truststore_pass,s3_rolesanywhere_private_key_pass,pgpPrivateKeyDownloadPassword,".indexOf(","+k+",")<0 && k.indexOf("pass")<0)
              safe_opts.put(k, ((JSONObject)opts).get(k));
          }
          last.put("options", safe_opts);
        }
        o.put("last", last);
      }
      return o;
    }
  }
  
  /** Log lines with seq stamps, so the UI can ask for only what it has not seen */
  class LogRing extends Vector{
    /**
     * Keeps the lines twice: the Vector part holds the newest 2000 entries for the engine, and
     * lines holds up to MAX pairs of [seq, text] for after().
     */
    static final int MAX=20000;
    final ArrayList lines=new ArrayList();
    long seq=0;

    /**
     * Each line gets the next seq, starting at 1. When lines reaches MAX+1 entries the oldest is
     * cut from the front, so seq values stay increasing but the first kept one moves up.
     */
    public synchronized void addElement(Object o){
      seq++;
      lines.add(new Object[]{Long.valueOf(seq), ""+o});
      if(lines.size()>MAX)
        lines.subList(0, lines.size()-MAX).clear();
      super.addElement(o);
      if(elementCount>2000)
        removeRange(0, elementCount-2000);
    }

    public synchronized boolean add(Object o){
      addElement(o);
      return true;
    }

    synchronized long seq(){
      return seq;
    }

    /**
     * Returns the lines newer than after, at most max of them, newest kept. Example: seq 1..10
     * kept, after=7, max=2: the backward scan stops at seq 7, start is the index of seq 8, three
     * lines remain, so start moves to seq 9 and seq 9 and 10 are returned.
     */
    synchronized JSONObject after(long after, int max){
      JSONObject result=new JSONObject();
      JSONArray out=new JSONArray();
      // If every kept line is newer than after, the loop never breaks and start stays 0, so the
      // reply begins at the oldest kept line.
      int start=0;
      for(int x=lines.size()-1;x>=0;x--){
        if((Long)((Object[])lines.get(x))[0]<=after){
          start=x+1;
          break;
        }
      }
      if(lines.size()-start>max)
        start=lines.size()-max;
      for(int x=start;x<lines.size();x++){
        Object[] line=(Object[])lines.get(x);
        JSONObject l=new JSONObject();
        l.put("seq", line[0]);
        l.put("text", line[1]);
        out.add(l);
      }
      result.put("lines", out);
      result.put("seq", seq);
      // "first" is the oldest seq still kept, or seq itself when nothing is kept; a caller whose
      // after is below first-1 knows lines were lost to trimming.
      result.put("first", lines.isEmpty()?Long.valueOf(seq):((Object[])lines.get(0))[0]);
      return result;
    }

    /**
     * Empties only the seq list; the counter keeps counting and the Vector part is untouched.
     */
    synchronized void clearRing(){
      lines.clear();
    }
  }
  
  /** The queue vectors the engine changes directly. Every mutator marks the jobs
   * and the journal as changed */
  class Watched extends Vector{
    /**
     * Only the mutators overridden here set the two flags; clear() goes through removeAllElements,
     * so it sets them too.
     */
    public synchronized void addElement(Object o){
      super.addElement(o);
      jobs_dirty=true;
      journal_dirty=true;
    }
    public synchronized boolean add(Object o){
      boolean b=super.add(o);
      jobs_dirty=true;
      journal_dirty=true;
      return b;
    }
    public synchronized void insertElementAt(Object o, int index){
      super.insertElementAt(o, index);
      jobs_dirty=true;
      journal_dirty=true;
    }
    public synchronized boolean removeElement(Object o){
      boolean b=super.removeElement(o);
      jobs_dirty=true;
      journal_dirty=true;
      return b;
    }
    public synchronized Object remove(int index){
      Object o=super.remove(index);
      jobs_dirty=true;
      journal_dirty=true;
      return o;
    }
    public synchronized void removeElementAt(int index){
      super.removeElementAt(index);
      jobs_dirty=true;
      journal_dirty=true;
    }
    public synchronized void removeAllElements(){
      super.removeAllElements();
      jobs_dirty=true;
      journal_dirty=true;
    }
    public void clear(){
      removeAllElements();
    }
  }
  
  /**
   * Gives the Client this session's LogRing, turns off dual logging and interactive mode, and tags
   * it with the session id. It then swaps all four queue vectors for Watched ones, so any change
   * the engine makes to them later marks the jobs and the journal as changed.
   */
  AgentSession(AgentUI agent, AgentEvents events, String id, String name){
    this.agent=agent;
    this.events=events;
    this.id=id;
    this.name=name;
    log=new LogRing();
    client=new Client(log, AgentUI.messages2);
    client.dual_log=false;
    client.interactive=false;
    client.uid=id;
    client.prefs.putAll(agentPrefsForClient());
    client.pending_transfer_queue=new Watched();
    client.pending_transfer_queue_inprogress=new Watched();
    client.success_transfer_queue=new Watched();
    client.failed_transfer_queue=new Watched();
  }
  
  /**
   * The Client gets its prefs from the agent's prefs as converted by AgentUI.prefsForClient.
   */
  Properties agentPrefsForClient(){
    return AgentUI.prefsForClient(agent.prefs);
  }
  
  /**
   * Accepts "l", "left", "src" or "r", "right", "dst" in any case; anything else, null included,
   * throws IllegalArgumentException.
   */
  Side side(String key){
    if("l".equalsIgnoreCase(key) || "left".equalsIgnoreCase(key) || "src".equalsIgnoreCase(key))
      return left;
    if("r".equalsIgnoreCase(key) || "right".equalsIgnoreCase(key) || "dst".equalsIgnoreCase(key))
      return right;
    throw new IllegalArgumentException("Unknown side:"+key);
  }
  
  /**
   * Snapshot sent with "session" events. max_threads falls back to "5", and conflict_default reads
   * skip_modified_and_size, which is taken as "true" when unset, so the default answer is
   * "skip_identical".
   */
  JSONObject toJson(){
    JSONObject o=new JSONObject();
    o.put("id", id);
    o.put("name", name);
    o.put("created", created);
    o.put("schedule", schedule_run);
    o.put("schedule_name", schedule_name);
    o.put("left", left.toJson());
    o.put("right", right.toJson());
    o.put("log_seq", log.seq());
    o.put("queue_paused", queue_paused);
    o.put("max_threads", client.prefs.getProperty("max_threads", "5"));
    o.put("conflict_default", client.prefs.getProperty("skip_modified_and_size", "true").equals("true")?"skip_identical":"overwrite");
    o.put("interrupted", interrupted);
    if(restore_hint!=null)
      o.put("restore", restore_hint);
    o.put("counts", counts());
    return o;
  }
  
  /**
   * Null reason and message become "". Callers that open a question pass state "waiting" so their
   * request survives; every call emits "side.state".
   */
  void setState(Side s, String state, String reason, String message){
    s.state=state;
    s.reason=reason==null?"":reason;
    s.message=message==null?"":message;
    s.changed=System.currentTimeMillis();
    if(!state.equals("waiting"))
      s.request=null;
    emitSide(s);
  }
  
  void emitSide(Side s){
    events.emit("side.state", id, s.toJson());
  }

  /** Writes a line to the session log */
  void line(String s){
    client.line(s);
  }

  /** Opens a connection for one side on a worker thread */
  public void connect(String side_key, JSONObject params) throws Exception{
    // Returns as soon as the worker starts. A Throwable from doConnect becomes an "error" state
    // with its message, or its toString when it has none; the finally clears busy and emits again,
    // because the last setState ran while busy was still true.
    final Side s=side(side_key);
    if(s.busy)
      throw new Exception("This side is still busy with the last connect.");
    s.busy=true;
    s.cancelled=false;
    s.params=params;
    s.attempt=0;
    setState(s, "connecting", "", "");
    Worker.startWorker(new Runnable(){
        public void run(){
          Thread.currentThread().setName("CrushClient connect "+id+" "+s.key);
          try{
            doConnect(s, params, false);
          }catch(Throwable t){
            Client.printStackTrace(t, 1, AgentUI.messages2);
            setState(s, "error", "other", t.getMessage()==null?t.toString():t.getMessage());
          }finally{
            s.busy=false;
            emitSide(s);
          }
        }
      }, "CrushClient connect "+id+" "+s.key);
  }

  /**
   * Builds the connection URL and the side's Client config from params, then runs the connect
   * command. The order matters: validate, maybe ask for a password, drop an old login, reset
   * config, copy options, set the host-key, certificate, thread, tunnel and PBE settings, build
   * the URL, check for a cancel, connect, check again, then pick the start folder.
   */
  void doConnect(Side s, JSONObject params, boolean reconnect) throws Exception{
    String protocol=str(params, "protocol", "file://").toLowerCase();
    if(!protocol.endsWith("://"))
      protocol=protocol+"://";
    String host=str(params, "host", "").trim();
    String port=str(params, "port", "").trim();
    String user=str(params, "user", "");
    String pass=str(params, "pass", "");
    String pass_enc=str(params, "pass_enc", "");
    String path=str(params, "path", "");
    boolean file=protocol.equals("file://");
    if(!file && host.equals(""))
      throw new Exception("No host was given.");
    // A password is asked for only when the protocol is not local, neither pass nor pass_enc is
    // given, allow_empty_password is not "true", there is no ssh_private_key option, and the
    // protocol starts with none of s3, azure, gdrive, onedrive, box, dropbox or sharepoint.
    // answer() later fills in "pass" and connects again.
    if(!file && pass.equals("") && pass_enc.equals("") && !str(params,"allow_empty_password","false").equals("true")
       && str(options(params), "ssh_private_key", "").equals("")
       && !protocol.startsWith("s3") && !protocol.startsWith("azure")
       && !protocol.startsWith("gdrive") && !protocol.startsWith("onedrive")
       && !protocol.startsWith("box") && !protocol.startsWith("dropbox")
       && !protocol.startsWith("sharepoint")){
      // No saved password: ask for one instead of trying to connect
      s.request=request("password", "This connection has no saved password.");
      setState(s, "waiting", "need_password", "Enter the password to connect.");
      s.request=s.request==null?request("password", ""):s.request;
      emitSide(s);
      return;
    }
    // An existing login on this side is closed first, and the queued transfers are dropped with
    // it.
    if(s.loggedIn()){
      clearPending(s);
      client.process_command(s.prefix()+"dis", false);
    }
    // The config is cleared while holding the Client's lock.
    synchronized(client){
      s.config().clear();
      // pgpPublicKeyUploadPath/pgpPrivateKeyDownloadPath double as PBE
      // keystores in Client, so a leftover from an earlier connection
      // would override a later PBE ("password:") decision
      if(s.source()){
        client.source_credentials.remove("pgpPublicKeyUploadPath");
        client.source_credentials.remove("pgpPrivateKeyDownloadPath");
      }else{
        client.destination_credentials.remove("pgpPublicKeyUploadPath");
        client.destination_credentials.remove("pgpPrivateKeyDownloadPath");
      }
    }
    // Every option with a non-null, non-blank value becomes a config entry as text, apart from the
    // keys skipped below.
    JSONObject options=options(params);
    for(Object k : options.keySet()){
      String key=""+k;
      Object val=options.get(key);
      if(val==null)
        continue;
      String v=""+val;
      // These are URL and CLI behaviors, not Client settings; other *_pass keys stay out
      if(key.equals("connect") || key.equals("pasv") || key.equals("use_tunnel") || key.equals("pbe_pass") || key.equals("maxThreads")
         || (key.endsWith("_pass") && !key.equals("ssh_private_key_pass") && !key.equals("keystore_pass") && !key.equals("key_pass") && !key.equals("truststore_pass")))
        continue;
      if(v.equals(""))
        continue; // a blank leaves the default alone
      s.config().put(key, v);
    }
    // Certificate checks are off when validate_cert is "false" or acceptAnyCert is "true".
    s.validate_cert_off=str(options, "validate_cert", "true").equals("false") || str(options, "acceptAnyCert", "false").equals("true");
    // trust_host_key comes from answer() after a "once" decision and lets this one connect accept
    // that fingerprint.
    if(protocol.startsWith("sftp")){
      // "ask" makes an unknown host key fail the connect so the UI can ask about it
      s.config().put("host_key_mode", "ask");
      s.config().put("verifyHost", "true");
      if(str(options, "knownHostFile", "").equals(""))
        s.config().put("knownHostFile", agent.knownHostsFile());
      if(!str(params, "trust_host_key", "").equals(""))
        s.config().put("host_key_accept", str(params, "trust_host_key", ""));
    }
    // Likewise, trust_cert carries a certificate hash accepted once through answer().
    if(!s.validate_cert_off){
      // "ask" keeps an unknown cert from connecting, it throws and waits for the UI
      s.config().put("pin_cert_mode", "ask");
      if(!str(params, "trust_cert", "").equals(""))
        s.config().put("cert_accept_sha256", str(params, "trust_cert", ""));
    }else{
      s.config().put("validate_cert", "false");
    }
    // params.max_threads wins over options.maxThreads; "" or "0" leaves the prefs alone. Example:
    // 10 asked with an agent cap of 4 gives 4. A non-numeric value makes parseInt throw, and the
    // connect worker turns that into an "error" state.
    String max_threads=str(params, "max_threads", str(options, "maxThreads", ""));
    if(!max_threads.equals("") && !max_threads.equals("0")){
      int mt=Integer.parseInt(max_threads.trim());
      int cap=Integer.parseInt(agent.prefs.getProperty("max_threads", "0").trim().equals("")?"0":agent.prefs.getProperty("max_threads", "0").trim());
      if(cap>0 && mt>cap)
        mt=cap; // the agent prefs are the ceiling
      client.prefs.put("max_threads", ""+mt);
    }
    // Tunnel use is removed from the shared prefs unless this connect asks for it over an http
    // protocol.
    if(str(options, "use_tunnel", "false").equals("true") && protocol.startsWith("http"))
      client.prefs.put("use_tunnel", "true");
    else
      client.prefs.remove("use_tunnel");
    // pbe comes plain from params, or encrypted from the pbe_pass option and is decrypted here.
    String pbe=str(params, "pbe", "");
    if(pbe.equals("") && !str(options, "pbe_pass", "").equals(""))
      pbe=Common.encryptDecrypt(str(options, "pbe_pass", ""), false); // stored encrypted
    // On the destination side PBE also turns off md5_check and skip_modified_and_size and turns on
    // skip_modified in the Client prefs, and stores the encrypted key with a "password:" prefix in
    // both destination credential paths.
    if(!pbe.equals("") && !s.source()){
      // PBE applies to the destination side only
      String pbe_enc=Common.encryptDecrypt(pbe, true);
      client.prefs.put("md5_check", "false");
      client.prefs.put("skip_modified_and_size", "false");
      client.prefs.put("skip_modified", "true");
      client.destination_credentials.put("pgpPublicKeyUploadPath", "password:"+pbe_enc);
      client.destination_credentials.put("pgpPrivateKeyDownloadPath", "password:"+pbe_enc);
    }
    // The password goes into the URL encrypted; a saved copy arrives already
    // encrypted and is passed as-is
    String pass_for_url="";
    if(!pass_enc.equals(""))
      pass_for_url="DES:"+pass_enc;
    else if(!pass.equals("")){
      String p=pass;
      if(!str(params, "otp", "").equals(""))
        p=p+"|||OTP|||"+str(params,"otp","");
      pass_for_url="DES:"+Common.encryptDecrypt(p, true);
    }
    // With both pass_enc and an otp, the saved value is decrypted, the code appended, and the
    // result encrypted again, replacing the value set just above.
    if(!pass_enc.equals("") && !str(params,"otp","").equals(""))
      pass_for_url="DES:"+Common.encryptDecrypt(Common.encryptDecrypt(pass_enc, false)+"|||OTP|||"+str(params,"otp",""), true);
    String url=protocol;
    String home="/";
    if(file){
      home=agent.userHome();
      if(path.equals(""))
        path=home;
      url="file:/"+(home.startsWith("/")?home:"/"+home);
      if(!url.endsWith("/"))
        url=url+"/";
    }else{
      // User and password are added only when one of them is set, each VRL-encoded.
      if(!user.equals("") || !pass_for_url.equals(""))
        url=url+VRL.vrlEncode(user)+":"+VRL.vrlEncode(pass_for_url)+"@";
      url=url+(host.indexOf(":")>=0 && !host.startsWith("[")?"["+host+"]":host);
      if(!port.equals(""))
        url=url+":"+port;
      url=url+"/";
      // Example: path "/share/dir" splits into "", "share", "dir", the loop stops at "share", and
      // the URL ends in "/share/".
      if(protocol.startsWith("smb3") && !path.equals("")){
        // The first path component is the smb3 share, so it goes into the URL
        String first="";
        String[] parts=path.split("/");
        for(int x=0;x<parts.length && first.equals("");x++)
          first=parts[x];
        if(!first.equals(""))
          url=url+VRL.vrlEncode(first)+"/";
      }
    }
    if(s.cancelled)
      return; // disconnect ran while we built the url, do not connect behind its back
    s.protocol=protocol;
    s.host=host;
    s.display=file?"Local files":protocol+(user.equals("")?"":user+"@")+host+(port.equals("")?"":":"+port);
    s.bookmark_id=str(params,"bookmark_id","");
    s.bookmark_name=str(params,"bookmark_name","");
    setState(s, reconnect?"reconnecting":"connecting", "", "");
    line((reconnect?"Reconnecting ":"Connecting ")+(s.source()?"left":"right")+" side to "+s.display);
    // Client answers "true" on success; any other result, "ERROR:" text included, goes to
    // failConnect.
    Object result=client.process_command(s.prefix()+"connect \""+url+"\"", false);
    // If the connect finished after a cancel, a login it made is closed again so the side really
    // ends up disconnected.
    if(s.cancelled){
      // cancelled while the connect was running
      if(s.loggedIn())
        client.process_command(s.prefix()+"dis", false);
      setState(s, "disconnected", "cancelled", "Connect was cancelled.");
      return;
    }
    // failConnect leaves the side "waiting" or in "error"; attempt is not reset here, so
    // reconnect() keeps its count.
    if(!("true".equals(""+result))){
      failConnect(s, ""+result);
      return;
    }
    // Active FTP is set only after the connect has worked.
    if(str(options,"connect","").equalsIgnoreCase("active") || str(options,"pasv","").equals("false"))
      s.config().put("pasv", "false");
    s.attempt=0;
    s.request=null;
    // The start folder is made absolute and ends in "/": "docs" becomes "/docs/".
    String start=path.equals("")?"/":path;
    if(!start.endsWith("/"))
      start=start+"/";
    if(!start.startsWith("/"))
      start="/"+start;
    Properties stat=null;
    // A stat failure counts as "not found"; the root is never checked.
    try{
      if(!start.equals("/"))
        stat=statPath(s, start);
    }catch(Exception e){}
    // A missing or non-folder start path falls back to the home folder for local files and to "/"
    // for remote ones.
    if(!start.equals("/") && (stat==null || !stat.getProperty("type", "").equalsIgnoreCase("DIR"))){
      line("The folder "+start+" was not found, starting at /");
      start=file?(home.endsWith("/")?home:home+"/"):"/";
    }
    s.path=start;
    setCurrentDir(s, start);
    // The plain password is stored for the bookmark only when it came in this call's params, a
    // bookmark_id is set and remember_password is "true".
    if(params.get("pass")!=null && !s.bookmark_id.equals("") && params.get("remember_password")!=null && str(params,"remember_password","").equals("true"))
      agent.rememberBookmarkPassword(s.bookmark_id, pass);
    setState(s, "connected", "", "");
    agent.sessionsChanged();
  }

  /**
   * Never returns null: a missing or non-object "options" gives an empty object.
   */
  JSONObject options(JSONObject params){
    Object o=params.get("options");
    return o instanceof JSONObject?(JSONObject)o:new JSONObject();
  }

  // ****************** failed connects, and what the UI should ask about them
  void failConnect(Side s, String result){
    // Client leaves its diagnosis in the side's config. A host key problem is checked first, then
    // a certificate problem, then an OTP challenge in the text; only when none applies is the text
    // classified. Each question path sets request around setState and emits again with it.
    Properties cfg=s.config();
    // "ERROR: refused" becomes "refused"; an empty, "null" or "false" result gets the generic
    // message.
    String msg=result.startsWith("ERROR:")?result.substring(6).trim():result;
    if(msg.equals("") || msg.equals("null") || msg.equals("false"))
      msg="The connection could not be made.";
    if(!cfg.getProperty("host_key_problem", "").equals("")){
      // A problem of "changed" becomes host_key_changed; any other non-empty value becomes
      // host_key_unknown.
      JSONObject r=request(cfg.getProperty("host_key_problem").equals("changed")?"host_key_changed":"host_key_unknown", "");
      r.put("host", cfg.getProperty("host_key_host", s.host));
      r.put("algorithm", cfg.getProperty("host_key_algorithm", ""));
      r.put("fingerprint", cfg.getProperty("host_key_fingerprint", ""));
      r.put("sha256", cfg.getProperty("host_key_sha256", ""));
      r.put("old_fingerprint", cfg.getProperty("host_key_old_fingerprint", ""));
      r.put("known_hosts", cfg.getProperty("knownHostFile", ""));
      s.request=r;
      setState(s, "waiting", ""+r.get("kind"), cfg.getProperty("host_key_problem").equals("changed")?"The server's host key is not the one saved for it.":"This server's host key has not been seen before.");
      s.request=r;
      emitSide(s);
      return;
    }
    if(!cfg.getProperty("cert_problem", "").equals("")){
      JSONObject r=request(cfg.getProperty("cert_problem").equals("changed")?"cert_changed":"cert_untrusted", "");
      // The "cert_" prefix is cut from each key, so the UI gets "sha256", "subject" and so on;
      // answer() reads "sha256" back from the request.
      String[] keys={"cert_sha256","cert_subject","cert_issuer","cert_not_before","cert_not_after","cert_names","cert_reason","cert_old_sha256","cert_host"};
      for(int x=0;x<keys.length;x++)
        r.put(keys[x].substring(5), cfg.getProperty(keys[x], ""));
      s.request=r;
      setState(s, "waiting", ""+r.get("kind"), cfg.getProperty("cert_problem").equals("changed")?"The server's certificate is not the one trusted before.":"The server's certificate could not be verified.");
      s.request=r;
      emitSide(s);
      return;
    }
    if(msg.indexOf("challenge_otp")>=0){
      JSONObject r=request("otp", "Enter the one-time code for this account.");
      s.request=r;
      setState(s, "waiting", "challenge_otp", "This account asks for a one-time code.");
      s.request=r;
      emitSide(s);
      return;
    }
    // The first matching test sets the reason; within the first test "auth" and "fail" must both
    // appear, because && binds tighter than ||. Examples: "530 Login incorrect" gives auth_failed,
    // "Connection refused" gives refused, "Read timed out" gives timeout.
    String reason="other";
    String low=msg.toLowerCase();
    if(low.indexOf("login failed")>=0 || low.indexOf("auth")>=0 && low.indexOf("fail")>=0 || low.indexOf("530")>=0 || low.indexOf("access denied")>=0)
      reason="auth_failed";
    else if(low.indexOf("refused")>=0)
      reason="refused";
    else if(low.indexOf("timed out")>=0 || low.indexOf("timeout")>=0)
      reason="timeout";
    else if(low.indexOf("unknownhost")>=0 || low.indexOf("unknown host")>=0 || low.indexOf("nodename")>=0)
      reason="dns";
    else if(low.indexOf("certpin")>=0 || low.indexOf("certificate")>=0 || low.indexOf("pkix")>=0)
      reason="cert";
    else if(low.indexOf("host key")>=0 || low.indexOf("hostkey")>=0)
      reason="host_key";
    setState(s, "error", reason, msg);
  }
  
  /**
   * The random 10-character id must come back as request_id in answer(), which keeps a stale
   * dialog from answering a newer question.
   */
  JSONObject request(String kind, String text){
    JSONObject r=new JSONObject();
    r.put("id", Common.makeBoundary(10));
    r.put("kind", kind);
    r.put("text", text);
    return r;
  }
  
  /** Answers whatever the side is waiting on; anything but a deny makes it retry the connect */
  public void answer(String side_key, JSONObject answer) throws Exception{
    // Throws when no question is open or the id does not match. A missing decision means "deny",
    // which disconnects without retrying; any other decision connects again through connect(),
    // which throws if the last connect worker is still busy.
    Side s=side(side_key);
    JSONObject r=s.request;
    if(r==null || !str(answer,"request_id","").equals(""+r.get("id")))
      throw new Exception("That question is no longer open.");
    String decision=str(answer, "decision", "deny");
    // The retry uses params built from the last connect params plus the answer; only that object
    // gets the one-time values.
    JSONObject params=s.params==null?new JSONObject():new JSONObject(s.params);
    String kind=""+r.get("kind");
    if(decision.equals("deny")){
      s.request=null;
      setState(s, "disconnected", "denied", kind.startsWith("host_key")?"The host key was not trusted.":(kind.startsWith("cert")?"The certificate was not trusted.":"Cancelled."));
      return;
    }
    // "always" saves the key to the known-hosts file, replacing the old entry when it changed; any
    // other accepting decision trusts the fingerprint for the next connect only.
    if(kind.startsWith("host_key")){
      if(decision.equals("always"))
        agent.saveKnownHost(s.config().getProperty("knownHostFile", agent.knownHostsFile()),
          s.config().getProperty("host_key_host", s.host),
          s.config().getProperty("host_key_line_algorithm", ""+r.get("algorithm")),
          ""+r.get("fingerprint"), kind.equals("host_key_changed"));
      else
        params.put("trust_host_key", ""+r.get("fingerprint")); // this connection only
    }else if(kind.startsWith("cert")){
      // The same split for certificates: "always" pins the hash for the host, anything else passes
      // it as trust_cert.
      if(decision.equals("always"))
        CertPinStore.trustFingerprint("crushclient", s.config().getProperty("cert_host", s.host), ""+r.get("sha256"), kind.equals("cert_changed"));
      else
        params.put("trust_cert", ""+r.get("sha256"));
    }else if(kind.equals("otp")){
      params.put("otp", str(answer,"value",""));
    }else if(kind.equals("password")){
      params.put("pass", str(answer,"value",""));
      if(str(answer,"remember","false").equals("true"))
        params.put("remember_password", "true");
    }
    s.request=null;
    connect(s.key, params);
  }
  
  /** Stops whatever this side is doing. A blocked connect cannot be interrupted, so
   * the worker finishes on its own; the side stays busy until it does */
  public void cancelConnect(String side_key){
    // Marks the side disconnected at once. A running worker sees cancelled only at doConnect's two
    // checks, and busy stays set until it ends.
    Side s=side(side_key);
    s.cancelled=true;
    s.request=null;
    setState(s, "disconnected", "cancelled", "Connect was cancelled.");
  }
  
  /**
   * cancelled is set before anything else so that a connect still running aborts at its next
   * check. params is cleared, so reconnect() has nothing to retry with afterwards.
   */
  public void disconnect(String side_key) throws Exception{
    Side s=side(side_key);
    s.cancelled=true; // stop a connect already running before it touches this side
    clearPending(s);
    if(s.loggedIn())
      client.process_command(s.prefix()+"dis", false);
    synchronized(client){
      s.config().clear();
    }
    s.request=null;
    s.params=null;
    s.display="";
    s.bookmark_id="";
    s.bookmark_name="";
    setState(s, "disconnected", "", "");
    agent.sessionsChanged();
  }
  
  /** Drops the queued transfers and says so in the log */
  void clearPending(Side s){
    // Logs only when something was waiting. The engine's waiting and in-progress vectors and
    // paused_queue are all emptied, whichever side is disconnected.
    if(client.pending_transfer_queue.size()>0 || client.pending_transfer_queue_inprogress.size()>0)
      line("Queued transfers removed because the "+(s.source()?"left":"right")+" side was disconnected.");
    client.pending_transfer_queue.removeAllElements();
    client.pending_transfer_queue_inprogress.removeAllElements();
    paused_queue.removeAllElements();
  }
  
  // ****************** connection health: a dropped connection is retried twice at most
  boolean reconnect(Side s, Exception e){
    // A failure counts as a dropped connection only when its text contains one of these words. The
    // reconnect runs doConnect with the saved params and succeeds only if the side ends
    // "connected"; a password prompt or a failed connect returns false. Because doConnect resets
    // attempt on success, the limit is two failed reconnects in a row.
    String low=(""+e).toLowerCase();
    boolean dropped=low.indexOf("socket")>=0 || low.indexOf("closed")>=0 || low.indexOf("reset")>=0
      || low.indexOf("broken pipe")>=0 || low.indexOf("timed out")>=0 || low.indexOf("eof")>=0
      || low.indexOf("not connected")>=0 || low.indexOf("refused")>=0;
    if(!dropped || s.params==null || s.attempt>=2)
      return false;
    s.attempt++;
    try{
      doConnect(s, s.params, true);
    }catch(Exception ee){
      setState(s, "error", "other", ee.getMessage());
      return false;
    }
    return s.state.equals("connected");
  }
  
  // ****************** listing and disk
  GenericClient use(Side s) throws Exception{
    // Throws when the side is not logged in. Every caller here returns the client with free(),
    // most in a finally.
    if(!s.loggedIn())
      throw new Exception("The "+(s.source()?"left":"right")+" side is not connected.");
    return client.getClient(s.source());
  }
  
  void free(GenericClient c){
    client.freeClient(c);
  }
  
  Properties statPath(Side s, String path) throws Exception{
    GenericClient c=use(s);
    try{
      return c.stat(path);
    }finally{
      free(c);
    }
  }
  
  /**
   * Keeps the Client's current folder in step with the side, so later engine commands resolve
   * against it.
   */
  void setCurrentDir(Side s, String path){
    if(s.source())
      client.current_source_dir=path;
    else
      client.current_dest_dir=path;
  }
  
  /**
   * Without a path the side's last folder is listed again. The path stored in the side changes
   * only after a listing works.
   */
  public JSONObject list(String side_key, String path) throws Exception{
    Side s=side(side_key);
    if(path==null || path.equals(""))
      path=s.path;
    // Backslashes become slashes and the path is made absolute with a trailing "/": "a\b" becomes
    // "/a/b/".
    path=Common.dots(path.replace('\\', '/'));
    if(!path.startsWith("/"))
      path="/"+path;
    if(!path.endsWith("/"))
      path=path+"/";
    Vector list=new Vector();
    Properties listing=null;
    long start=System.currentTimeMillis();
    // At most two tries: the second runs only when the first failed and reconnect() got the side
    // connected again.
    for(int attempt=0;attempt<2;attempt++){
      list.clear();
      GenericClient c=null;
      try{
        c=use(s);
        if(c instanceof HTTPClient)
          listing=((HTTPClient)c).list2(path, list);
        else
          c.list(path, list);
        break;
      }catch(Exception e){
        if(attempt==0 && reconnect(s, e))
          continue; // one retry after a quiet reconnect, never a loop
        throw e;
      }finally{
        if(c!=null)
          free(c);
      }
    }
    s.path=path;
    setCurrentDir(s, path);
    JSONObject o=new JSONObject();
    o.put("side", s.key);
    o.put("path", path);
    o.put("millis", System.currentTimeMillis()-start);
    JSONArray items=new JSONArray();
    for(int x=0;x<list.size();x++){
      Properties p=(Properties)list.elementAt(x);
      items.add(item(p));
    }
    o.put("items", items);
    // Quota and privileges come only from HTTP listings, whose list2 returns them as properties.
    if(listing!=null && listing.getProperty("quota")!=null)
      o.put("quota", listing.getProperty("quota"));
    if(listing!=null && listing.getProperty("privs")!=null)
      o.put("privs", com.branevik.client.Common.stripNonUIRelatedPrivileges(listing.getProperty("privs")));
    events.emit("side.path", id, pathEvent(s));
    return o;
  }
  
  JSONObject pathEvent(Side s){
    JSONObject o=new JSONObject();
    o.put("side", s.key);
    o.put("path", s.path);
    return o;
  }
  
  /** One listing entry as the UI shows it */
  static JSONObject item(Properties p){
    // Any type but "DIR" counts as a file; a link is marked when the permissions start with "l" or
    // link is "true".
    JSONObject i=new JSONObject();
    i.put("name", p.getProperty("name", ""));
    String type=p.getProperty("type", "FILE");
    i.put("type", type.equalsIgnoreCase("DIR")?"dir":"file");
    i.put("size", num(p.getProperty("size", "0")));
    i.put("modified", num(p.getProperty("modified", "0")));
    i.put("permissions", p.getProperty("permissions", ""));
    i.put("owner", p.getProperty("owner", "").trim());
    i.put("group", p.getProperty("group", "").trim());
    String perms=p.getProperty("permissions", "");
    if(perms.startsWith("l") || p.getProperty("link", "false").equals("true"))
      i.put("link", Boolean.TRUE);
    if(p.getProperty("privs")!=null)
      i.put("privs", com.branevik.client.Common.stripNonUIRelatedPrivileges(p.getProperty("privs")));
    return i;
  }
  
  /**
   * Returns a long: "12" gives 12, "12.7" gives 12, and text that is neither number, or null,
   * gives 0.
   */
  static long num(String s){
    try{
      return Long.parseLong(s.trim());
    }catch(Exception e){
      try{
        return (long)Double.parseDouble(s.trim());
      }catch(Exception ee){
        return 0;
      }
    }
  }
  
  /**
   * Both outcomes are logged; a false from makedir becomes an exception after the client is freed.
   */
  public JSONObject mkdir(String side_key, String path) throws Exception{
    Side s=side(side_key);
    GenericClient c=use(s);
    boolean ok=false;
    try{
      ok=c.makedir(path);
    }finally{
      free(c);
    }
    line((ok?"Created folder ":"Could not create folder ")+path);
    if(!ok)
      throw new Exception("The folder could not be created: "+path);
    return result(true);
  }
  
  /**
   * Same pattern as mkdir: log the outcome, then throw on failure.
   */
  public JSONObject rename(String side_key, String from, String to) throws Exception{
    Side s=side(side_key);
    GenericClient c=use(s);
    boolean ok=false;
    try{
      ok=c.rename(from, to, false);
    }finally{
      free(c);
    }
    line((ok?"Renamed ":"Could not rename ")+from+" -> "+to);
    if(!ok)
      throw new Exception("Could not rename "+from+" to "+to);
    return result(true);
  }
  
  /** Whole selections, recursive folders, and a result for every path, so the UI can
   * show exactly what worked and what the server refused instead of failing on the first */
  public JSONObject chmod(String side_key, JSONArray paths, String mode, boolean recursive) throws Exception{
    // Accepts "755" or "0755"; "8" or "rwx" is refused before any client is taken. One client
    // serves every path, and an error on one path is recorded for it while the loop goes on.
    Side s=side(side_key);
    if(!mode.matches("[0-7]{3,4}"))
      throw new Exception("The permissions must be 3 or 4 octal digits, like 755.");
    JSONArray results=new JSONArray();
    GenericClient c=use(s);
    try{
      for(int x=0;x<paths.size();x++){
        String path=""+paths.get(x);
        JSONObject r=new JSONObject();
        r.put("path", path);
        try{
          chmodOne(c, path, mode);
          // Only paths ending in "/" recurse; the first failure inside a tree marks that whole top
          // path as failed.
          if(recursive && path.endsWith("/"))
            chmodTree(c, path, mode, r);
          r.put("ok", Boolean.TRUE);
        }catch(Exception e){
          r.put("ok", Boolean.FALSE);
          r.put("error", ""+e.getMessage());
        }
        results.add(r);
      }
    }finally{
      free(c);
    }
    line("Permissions set to "+mode+" on "+paths.size()+" item(s).");
    JSONObject o=result(true);
    o.put("results", results);
    return o;
  }
  
  /**
   * The trailing "/" is cut except for the root: "/a/b/" becomes "/a/b". FTP goes through SITE
   * CHMOD, local files and SFTP through setMod, and any other protocol throws.
   */
  void chmodOne(GenericClient c, String path, String mode) throws Exception{
    if(c instanceof FTPClient){
      // FTP changes permissions with SITE CHMOD; a 5xx reply is a refusal
      String reply=((FTPClient)c).quote("SITE CHMOD "+mode+" "+(path.endsWith("/") && path.length()>1?path.substring(0, path.length()-1):path));
      if(reply!=null && reply.startsWith("5"))
        throw new Exception(reply.trim());
    }else if(c instanceof FileClient || c instanceof SFTPClient){
      c.setMod(path.endsWith("/") && path.length()>1?path.substring(0, path.length()-1):path, mode, "");
    }else{
      throw new Exception("This protocol has no permissions to change.");
    }
  }
  
  /**
   * Parent first, then its children, depth first; each child folder gets a trailing "/" so
   * chmodOne treats it as a folder.
   */
  void chmodTree(GenericClient c, String path, String mode, JSONObject r) throws Exception{
    Vector list=new Vector();
    c.list(path, list);
    for(int x=0;x<list.size();x++){
      Properties p=(Properties)list.elementAt(x);
      boolean dir=p.getProperty("type", "").equalsIgnoreCase("DIR");
      String child=path+p.getProperty("name")+(dir?"/":"");
      chmodOne(c, child, mode);
      if(dir)
        chmodTree(c, child, mode, r);
    }
  }
  
  /** Deletes on a worker thread, with its own totals and a cancel */
  public JSONObject delete(String side_key, final JSONArray paths) throws Exception{
    // The op object is shared by the worker, the UI reply and every "op" event; it is returned at
    // once with state "running". total counts the top paths, while deleted counts every entry
    // removed, children included, so deleted can exceed total.
    final Side s=side(side_key);
    if(!s.loggedIn())
      throw new Exception("Not connected.");
    final JSONObject op=new JSONObject();
    String op_id=Common.makeBoundary(8);
    op.put("id", op_id);
    op.put("kind", "delete");
    op.put("side", s.key);
    op.put("total", paths.size());
    op.put("done", 0);
    op.put("deleted", 0);
    op.put("state", "running");
    op.put("errors", new JSONArray());
    operations.addElement(op);
    events.emit("op", id, op);
    Worker.startWorker(new Runnable(){
        public void run(){
          GenericClient c=null;
          try{
            c=use(s);
            // The state is checked before each top path, so a cancel stops the loop between items.
            for(int x=0;x<paths.size() && !"cancelled".equals(op.get("state"));x++){
              String path=""+paths.get(x);
              op.put("current", path);
              try{
                deleteTree(c, path, op);
              }catch(Exception e){
                ((JSONArray)op.get("errors")).add(path+": "+e.getMessage());
                line("Could not delete "+path+": "+e.getMessage());
              }
              op.put("done", x+1);
              events.emit("op", id, op);
            }
          }catch(Exception e){
            ((JSONArray)op.get("errors")).add(""+e.getMessage());
          }finally{
            if(c!=null)
              free(c);
            // The final state is "failed" when any error was recorded, "done" otherwise; a
            // cancelled state stays as it is.
            if(!"cancelled".equals(op.get("state")))
              op.put("state", ((JSONArray)op.get("errors")).size()>0?"failed":"done");
            op.remove("current");
            events.emit("op", id, op);
            operations.removeElement(op);
            line("Deleted "+op.get("deleted")+" item(s)"+(((JSONArray)op.get("errors")).size()>0?", "+((JSONArray)op.get("errors")).size()+" failed.":"."));
          }
        }
      }, "CrushClient delete "+id);
    return op;
  }
  
  /** Depth first, so a folder is emptied before it is deleted; local folders are
   * left to the recursive delete itself */
  void deleteTree(GenericClient c, String path, JSONObject op) throws Exception{
    // Remote folders are listed and emptied depth first; local folders go to the client's own
    // recursive delete. The delete is tried without the trailing "/" and then with it: "/a/" tries
    // "/a", then "/a/".
    if("cancelled".equals(op.get("state")))
      return;
    boolean dir=path.endsWith("/");
    if(dir && !(c instanceof FileClient)){
      Vector list=new Vector();
      c.list(path, list);
      for(int x=0;x<list.size() && !"cancelled".equals(op.get("state"));x++){
        Properties p=(Properties)list.elementAt(x);
        boolean child_dir=p.getProperty("type", "").equalsIgnoreCase("DIR");
        deleteTree(c, path+p.getProperty("name")+(child_dir?"/":""), op);
      }
    }
    if("cancelled".equals(op.get("state")))
      return;
    c.setConfig("file_recurse_delete", "true");
    boolean ok=c.delete(dir && path.length()>1?path.substring(0, path.length()-1):path);
    if(!ok && dir)
      ok=c.delete(path);
    if(!ok)
      throw new Exception("delete failed");
    op.put("deleted", ((Integer)op.get("deleted")).intValue()+1);
  }
  
  /**
   * Only sets the state; the worker sees it between top paths and between the children of a
   * folder, and a delete call already running finishes.
   */
  public void cancelOperation(String op_id){
    for(int x=0;x<operations.size();x++){
      JSONObject op=(JSONObject)operations.elementAt(x);
      if(op_id.equals(op.get("id")))
        op.put("state", "cancelled");
    }
  }
  
  // ****************** queue
  /** Queues a set of top-level items into the given folder on the other side.
   * policy: overwrite | skip | resume | skip_identical | exclude | ask.
   * per_item overrides it per path */
  public JSONObject transfer(String from_key, JSONArray items, String to, String policy, JSONObject per_item) throws Exception{
    // Items go from the given side to the other one, into to or the target side's current folder.
    // With "ask", every item is checked on the target first; any name already there sends back the
    // conflicts with nothing queued, otherwise the batch runs as "skip_identical".
    Side from=side(from_key);
    Side target=from.source()?right:left;
    if(!left.loggedIn() || !right.loggedIn())
      throw new Exception("Both sides must be connected to transfer.");
    if(to==null || to.equals(""))
      to=target.path;
    if(!to.endsWith("/"))
      to=to+"/";
    JSONObject o=result(true);
    // The whole batch is checked before anything is queued, so a conflict in item three
    // does not leave items one and two already running
    JSONArray conflicts=new JSONArray();
    JSONArray refused=new JSONArray();
    if(policy.equals("ask")){
      GenericClient cf=use(from);
      GenericClient ct=use(target);
      try{
        for(int x=0;x<items.size();x++){
          String path=""+items.get(x);
          String name=itemName(path);
          Properties dst=null;
          try{
            dst=ct.stat(to+name);
          }catch(Exception e){}
          if(dst!=null){
            Properties src=null;
            try{
              src=cf.stat(path);
            }catch(Exception e){}
            JSONObject c=new JSONObject();
            c.put("path", path);
            c.put("name", name);
            c.put("target", to+name);
            c.put("type", path.endsWith("/")?"dir":"file");
            if(src!=null){
              c.put("src_size", num(src.getProperty("size", "0")));
              c.put("src_modified", num(src.getProperty("modified", "0")));
            }
            c.put("dst_size", num(dst.getProperty("size", "0")));
            c.put("dst_modified", num(dst.getProperty("modified", "0")));
            c.put("dst_type", dst.getProperty("type", "").equalsIgnoreCase("DIR")?"dir":"file");
            conflicts.add(c);
          }
        }
      }finally{
        free(cf);
        free(ct);
      }
      if(conflicts.size()>0){
        o.put("conflicts", conflicts); // nothing was queued; the UI asks and comes back with per_item
        o.put("queued", 0);
        return o;
      }
      policy="skip_identical";
    }
    int queued=0;
    for(int x=0;x<items.size();x++){
      String path=""+items.get(x);
      // A per-item answer keyed by the item's path overrides the batch policy.
      String p=per_item!=null && per_item.get(path)!=null?(""+per_item.get(path)):policy;
      if(p.equals("ask"))
        p="skip_identical"; // a lingering prompt answer degrades to the least destructive rule
      if(p.equals("exclude"))
        continue;
      boolean dir=path.endsWith("/");
      String name=itemName(path);
      // Names that cannot be used as file names are refused instead of queued
      Properties named=new Properties();
      named.put("name", name);
      // Client.safeListName decides whether the item name can be used; refused paths are listed in
      // the reply.
      if(!Client.safeListName(named)){
        refused.add(path);
        line("Not queued, the name cannot be used as a file name here: "+path);
        continue;
      }
      // From the left side the verb is PUT, from the right GET. overwrite appends "_OVERWRITE",
      // skip appends "_SKIP", resume prefixes "RE", and skip_identical or an unknown policy leaves
      // it plain. Example: "/docs/a.txt" from the left into "/in/" with overwrite queues
      // PUT_OVERWRITE with literals for "/docs/a.txt" and "/in/a.txt".
      String verb=from.source()?"PUT":"GET";
      if(p.equals("overwrite")) verb=verb+"_OVERWRITE";
      else if(p.equals("skip")) verb=verb+"_SKIP";
      else if(p.equals("resume")) verb="RE"+verb;
      // The command carries both paths as literals
      String cmd=verb+" "+Client.lit(path)+" "+Client.lit(to+name+(dir?"/":""));
      queue(cmd);
      queued++;
    }
    if(queued>0)
      line("Queued "+queued+" transfer(s) "+(from.source()?"left -> right":"right -> left")+" into "+to);
    o.put("queued", queued);
    if(refused.size()>0)
      o.put("refused", refused); // skipped because of the name, not because of the policy
    return o;
  }
  
  /**
   * The last path part without a trailing "/": "/a/b/" gives "b", "file" gives "file".
   */
  static String itemName(String path){
    String p=path.endsWith("/")?path.substring(0, path.length()-1):path;
    return p.substring(p.lastIndexOf('/')+1);
  }
  
  /**
   * While paused the command is only held; otherwise it is added to the engine's waiting queue and
   * the engine's threads are started.
   */
  void queue(String cmd) throws Exception{
    if(queue_paused)
      paused_queue.addElement(cmd);
    else{
      client.pending_transfer_queue.addElement(cmd);
      client.startupThreads();
    }
    jobs_dirty=true;
  }
  
  /** While paused, waiting commands are held in paused_queue; running transfers finish */
  public void pauseQueue(boolean pause) throws Exception{
    // Calls that do not change the pause state only mark the jobs changed and emit a snapshot.
    // Resuming puts the held commands back in their order and starts threads only if there were
    // any. Entries already in the in-progress vector are not touched.
    if(pause && !queue_paused){
      queue_paused=true;
      synchronized(client.pending_transfer_queue){ // read and clear must be one atomic move
        paused_queue.addAll(client.pending_transfer_queue);
        client.pending_transfer_queue.removeAllElements();
      }
      line("Queue paused. Transfers already running finish; the rest wait.");
    }else if(!pause && queue_paused){
      queue_paused=false;
      Vector v=new Vector(paused_queue);
      paused_queue.removeAllElements();
      for(int x=0;x<v.size();x++)
        client.pending_transfer_queue.addElement(v.elementAt(x));
      if(v.size()>0)
        client.startupThreads();
      line("Queue resumed.");
    }
    jobs_dirty=true;
    events.emit("session", id, toJson());
  }
  
  /** With paths, aborts the running transfers of those paths; without, drops the
   * paused queue and aborts everything */
  public void cancel(JSONArray paths) throws Exception{
    // Without paths, held commands are dropped and ABOR is sent to the engine.
    if(paths==null || paths.size()==0){
      paused_queue.removeAllElements();
      client.process_command("ABOR", false);
      return;
    }
    // A client whose current transfer source or destination equals the path gets abort_obj set to
    // itself; every other client keeps running.
    for(int x=0;x<paths.size();x++){
      String path=""+paths.get(x);
      Vector all=new Vector();
      all.addAll(client.source_used);
      all.addAll(client.destination_used);
      for(int x2=0;x2<all.size();x2++){
        GenericClient c=(GenericClient)all.elementAt(x2);
        if(path.equals(c.getConfig("transfer_path_src",""))
           || path.equals(c.getConfig("transfer_path_dst","")))
          c.setConfig("abort_obj", c);
      }
      line("Cancelling "+path);
    }
  }
  
  /**
   * "completed" and "failed" pick those lists; any other value picks the pending queue. Items are
   * removed by exact entry text, and "pending" removes them from paused_queue too.
   */
  public void clear(String which, JSONArray items){
    Vector v=which.equals("completed")?client.success_transfer_queue:
      (which.equals("failed")?client.failed_transfer_queue:client.pending_transfer_queue);
    if(items==null || items.size()==0){
      v.removeAllElements();
      if(which.equals("pending"))
        paused_queue.removeAllElements();
      // Clearing all completed rows sets these engine counters to "0" as well.
      if(which.equals("completed")){
        // the transfer counters start over with the completed list
        String[] keys={"download_count","upload_count","download_bytes","upload_bytes",
          "upload_skipped_count","upload_skipped_bytes","download_skipped_count",
          "download_skipped_bytes","upload_folders","download_folders"};
        for(int x=0;x<keys.length;x++)
          client.stats.put(keys[x], "0");
      }
    }else{
      for(int x=0;x<items.size();x++){
        v.removeElement(""+items.get(x));
        if(which.equals("pending"))
          paused_queue.removeElement(""+items.get(x));
      }
    }
    jobs_dirty=true;
  }
  
  // ****************** retry
  /** Queues the commands of the given entries again, each once; retried failures
   * leave the failed list */
  public int retry(String which, JSONArray items) throws Exception{
    // Any which but "completed" reads the failed list. Each distinct command is queued once even
    // when several entries share it; failed entries are removed as they are queued, completed ones
    // stay. Going through queue() means a paused queue holds the retries.
    Vector v=which.equals("completed")?client.success_transfer_queue:client.failed_transfer_queue;
    Vector raw=new Vector();
    if(items==null || items.size()==0)
      raw.addAll(v);
    else
      for(int x=0;x<items.size();x++)
        raw.addElement(""+items.get(x));
    int count=0;
    Vector seen=new Vector();
    for(int x=0;x<raw.size();x++){
      String entry=""+raw.elementAt(x);
      String cmd=commandOf(entry);
      if(cmd.equals("") || seen.indexOf(cmd)>=0)
        continue;
      seen.addElement(cmd);
      if(which.equals("failed"))
        v.removeElement(entry);
      queue(cmd);
      count++;
    }
    return count;
  }
  
  /** The command itself, without the " : <stats>" tail of completed rows or the
   * "###:<error>" tail of failed rows */
  static String commandOf(String entry){
    // Example: a completed row 'GET "a" "b" : 120ms, size=5' gives 'GET "a" "b"', and a failed row
    // 'PUT "x" "y"###:denied' gives 'PUT "x" "y"'. " : " is searched only after the last quote, so
    // a path containing " : " is not cut.
    String s=entry;
    if(s.indexOf("###:")>=0)
      s=s.substring(0, s.indexOf("###:"));
    int last=s.lastIndexOf('"');
    if(last>0 && s.indexOf(" : ", last)>0)
      s=s.substring(0, s.indexOf(" : ", last));
    return s.trim();
  }
  
  // ****************** the job model the UI renders
  static JSONObject job(String entry, String list){
    // Builds one UI row from a queue entry: the command, its direction and policy, source and
    // destination, and for the history lists an error or transfer summary.
    JSONObject j=new JSONObject();
    String cmd=commandOf(entry);
    j.put("entry", entry);
    j.put("command", cmd);
    String verb=cmd.indexOf(" ")>0?cmd.substring(0, cmd.indexOf(" ")).toUpperCase():cmd.toUpperCase();
    // "r2l" when the verb contains GET and does not start with PUT: "REGET" and "GET_SKIP" are
    // r2l, "PUT_OVERWRITE" is l2r.
    boolean get=verb.indexOf("GET")>=0 && !verb.startsWith("PUT");
    j.put("direction", get?"r2l":"l2r");
    // Suffixes are tested before the RE prefix: "REGET" gives resume, a plain "PUT" gives
    // skip_identical.
    j.put("policy", verb.endsWith("_OVERWRITE")?"overwrite":(verb.endsWith("_SKIP")?"skip":(verb.startsWith("RE")?"resume":"skip_identical")));
    // The first quoted part is the source and the second the destination, both unwrapped when
    // Client marks them as literals.
    String[] parts=quoted(cmd);
    for(int x=0;x<parts.length;x++)
      if(Client.isLiteral(parts[x]))
        parts[x]=Client.unlit(parts[x]);
    if(parts.length>0)
      j.put("src", parts[0]);
    if(parts.length>1)
      j.put("dst", parts[1]);
    String name=parts.length>0?parts[0]:cmd;
    if(name.endsWith("/"))
      name=name.substring(0, name.length()-1);
    j.put("name", Common.last(name));
    j.put("dir", parts.length>0 && parts[0].endsWith("/"));
    if(list.equals("failed") && entry.indexOf("###:")>=0){
      String rest=entry.substring(entry.indexOf("###:")+4);
      // a trailing date stamp says when it failed; the message itself may contain ":"
      int date_at=rest.length()>24?rest.length()-23:-1;
      // The error text may hold ":", so the stamp is found from the end: the last 23 characters
      // must be digits, slashes and colons in the tested shape and follow a ':'. Otherwise
      // everything after "###:" is the error.
      if(date_at>0 && rest.charAt(date_at-1)==':' && rest.substring(date_at).matches("[0-9]{2}/[0-9]{2}/[0-9]{4} [0-9:]+")){
        j.put("error", rest.substring(0, date_at-1));
        j.put("when", rest.substring(date_at));
      }else
        j.put("error", rest);
    }
    if(list.equals("completed")){
      int last=entry.lastIndexOf('"');
      // The summary is what follows " : " after the last quote; a completed row without it is
      // shown as skipped.
      String tail=last>=0 && entry.indexOf(" : ", last)>0?entry.substring(entry.indexOf(" : ", last)+3):"";
      if(tail.equals(""))
        j.put("skipped", Boolean.TRUE); // no stats tail means nothing was transferred
      else{
        j.put("summary", tail);
        String size=between(tail, "size=", ",");
        if(!size.equals(""))
          j.put("size", num(size));
        // Example tail "120ms, size=5000, ..." gives millis 120 and size 5000.
        String ms=tail.indexOf("ms,")>0?tail.substring(0, tail.indexOf("ms,")):"";
        if(!ms.equals(""))
          j.put("millis", num(ms));
      }
    }
    return j;
  }
  
  /**
   * Empty when a is missing; runs to the end when b is missing after a.
   */
  static String between(String s, String a, String b){
    int i=s.indexOf(a);
    if(i<0)
      return "";
    i+=a.length();
    int e=s.indexOf(b, i);
    return e<0?s.substring(i):s.substring(i, e);
  }
  
  /**
   * Pairs quotes left to right: 'PUT "a" "b"' gives "a" and "b", and an unmatched last quote is
   * ignored.
   */
  static String[] quoted(String cmd){
    Vector v=new Vector();
    int i=cmd.indexOf('"');
    while(i>=0){
      int e=cmd.indexOf('"', i+1);
      if(e<0)
        break;
      v.addElement(cmd.substring(i+1, e));
      i=cmd.indexOf('"', e+1);
    }
    String[] out=new String[v.size()];
    v.copyInto(out);
    return out;
  }
  
  /**
   * pending adds in-progress, waiting and held commands, so "paused" is also part of "pending".
   * running is the count from the last tick, not a live one.
   */
  JSONObject counts(){
    JSONObject c=new JSONObject();
    c.put("pending", client.pending_transfer_queue.size()+client.pending_transfer_queue_inprogress.size()+paused_queue.size());
    c.put("completed", client.success_transfer_queue.size());
    c.put("failed", client.failed_transfer_queue.size());
    c.put("running", last_running_count);
    c.put("paused", paused_queue.size());
    return c;
  }
  
  /**
   * Each engine stat line is split on ';' and needs at least 8 fields; field 0 is not used. Lines
   * with GET are reported as "l2r" here.
   */
  JSONArray running(){
    JSONArray out=new JSONArray();
    Vector v=client.getStats();
    for(int x=0;x<v.size();x++){
      String[] parts=(""+v.elementAt(x)).split(";");
      if(parts.length<8)
        continue;
      JSONObject r=new JSONObject();
      // 1 src, 2 dst, 3 seconds, 4 bytes, 5 total bytes, 6 GET/PUT, 7 speed
      r.put("src", parts[1]);
      r.put("dst", parts[2]);
      r.put("seconds", num(parts[3]));
      r.put("bytes", num(parts[4]));
      r.put("total", num(parts[5]));
      r.put("direction", parts[6].equalsIgnoreCase("GET")?"l2r":"r2l");
      r.put("speed", num(parts[7]));
      String name=parts[1].endsWith("/")?parts[1].substring(0, parts[1].length()-1):parts[1];
      r.put("name", Common.last(name));
      out.add(r);
    }
    return out;
  }
  
  /** which: running | pending | completed | failed | all */
  public JSONObject jobs(String which, int max){
    // Rows are built from copies of the vectors, so the engine can change them while this runs.
    // Pending rows are in-progress, then waiting, then held; completed and failed rows are newest
    // first, each list capped at max.
    JSONObject o=new JSONObject();
    if(which.equals("running") || which.equals("all"))
      o.put("running", running());
    if(which.equals("pending") || which.equals("all")){
      JSONArray a=new JSONArray();
      Vector v=new Vector();
      v.addAll((Vector)client.pending_transfer_queue_inprogress.clone());
      v.addAll((Vector)client.pending_transfer_queue.clone());
      v.addAll((Vector)paused_queue.clone());
      for(int x=0;x<v.size() && x<max;x++){
        JSONObject j=job(""+v.elementAt(x), "pending");
        // The last paused_queue.size() positions of the pending list are the held commands, so
        // they get "paused".
        if(x>=v.size()-paused_queue.size())
          j.put("paused", Boolean.TRUE);
        a.add(j);
      }
      o.put("pending", a);
      o.put("pending_total", v.size());
    }
    if(which.equals("completed") || which.equals("all")){
      JSONArray a=new JSONArray();
      Vector v=(Vector)client.success_transfer_queue.clone();
      for(int x=v.size()-1;x>=0 && a.size()<max;x--) // newest first
        a.add(job(""+v.elementAt(x), "completed"));
      o.put("completed", a);
    }
    if(which.equals("failed") || which.equals("all")){
      JSONArray a=new JSONArray();
      Vector v=(Vector)client.failed_transfer_queue.clone();
      for(int x=v.size()-1;x>=0 && a.size()<max;x--)
        a.add(job(""+v.elementAt(x), "failed"));
      o.put("failed", a);
    }
    o.put("counts", counts());
    o.put("stats", stats());
    return o;
  }
  
  /**
   * Only counters the engine has set are included; the two total_ values stay text and the rest
   * become numbers.
   */
  JSONObject stats(){
    JSONObject s=new JSONObject();
    String[] keys={"upload_count","upload_bytes","upload_folders","upload_skipped_count",
      "upload_skipped_bytes","download_count","download_bytes","download_folders",
      "download_skipped_count","download_skipped_bytes","total_time","total_speed"};
    for(int x=0;x<keys.length;x++){
      String v=client.stats.getProperty(keys[x]);
      if(v!=null)
        s.put(keys[x], keys[x].startsWith("total_")?v:num(v));
    }
    return s;
  }
  
  // ****************** ticking
  void tick(long now){
    // Called with the current time. The engine counts as busy when its source_used vector is not
    // empty.
    boolean running=client.source_used.size()>0;
    // Work is done when something changed, transfers run, or some were running last time; that
    // last case lets the count drop to zero in one final event.
    if(jobs_dirty || running || last_running_count>0){
      boolean was_dirty=jobs_dirty;
      jobs_dirty=false;
      JSONArray r=running();
      if(was_dirty || r.size()>0 || last_running_count!=r.size()){
        last_running_count=r.size();
        JSONObject o=new JSONObject();
        o.put("running", r);
        o.put("counts", counts());
        o.put("stats", stats());
        o.put("changed", Boolean.valueOf(was_dirty));
        events.emit("jobs", id, o);
      }
    }
    // The "log" event carries only the seq, at most one per 400 ms; the UI then fetches the lines
    // itself with LogRing.after.
    long seq=log.seq();
    if(seq!=last_log_emitted && now-last_log_emitted_time>400){
      last_log_emitted=seq;
      last_log_emitted_time=now;
      JSONObject o=new JSONObject();
      o.put("seq", seq);
      events.emit("log", id, o);
    }
    // The journal is written only after a change, and at most every two seconds
    if(journal_dirty && now-last_journal>2000){
      journal_dirty=false;
      last_journal=now;
      writeJournal();
    }
  }
  
  /**
   * Time of the last "log" event; used only by tick's 400 ms throttle.
   */
  long last_log_emitted_time=0;
  
  // ****************** queue journal, so an interrupted queue can be resumed
  File journalFile(){
    // Lives in the "sessions" folder under the agent's prefs folder, named from the id after
    // Common.dots and ending ".queue.json".
    return new File(agent.prefsFolder()+"sessions/"+Common.dots(id)+".queue.json");
  }
  
  /** Atomic enough: write a sibling and rename over */
  void writeJournal(){
    // Saves the in-progress, waiting and held commands plus the sources of running transfers.
    // Nothing in flight deletes the file; otherwise the JSON goes to a ".new" sibling that then
    // replaces the journal. An exception is only logged, and since tick has already reset
    // journal_dirty the next try waits for the next change.
    if(schedule_run)
      return; // scheduled runs keep no journal
    try{
      JSONObject j=new JSONObject();
      j.put("id", id);
      j.put("name", name);
      j.put("saved", System.currentTimeMillis());
      JSONArray pending=new JSONArray();
      Vector v=new Vector();
      v.addAll((Vector)client.pending_transfer_queue_inprogress.clone());
      v.addAll((Vector)client.pending_transfer_queue.clone());
      v.addAll((Vector)paused_queue.clone());
      // At most 100000 commands are saved.
      for(int x=0;x<v.size() && x<100000;x++)
        pending.add(""+v.elementAt(x));
      JSONArray running=new JSONArray();
      JSONArray r=running();
      for(int x=0;x<r.size();x++)
        running.add(((JSONObject)r.get(x)).get("src"));
      j.put("pending", pending);
      j.put("running", running);
      File f=journalFile();
      if(pending.size()==0 && running.size()==0){
        f.delete(); // nothing is in flight, there is nothing to come back to
        return;
      }
      f.getParentFile().mkdirs();
      File tmp=new File(f.getPath()+".new");
      RandomAccessFile raf=new RandomAccessFile(tmp, "rw");
      try{
        raf.setLength(0);
        raf.write(j.toJSONString().getBytes("UTF8"));
      }finally{
        raf.close();
      }
      AgentUI.moveReplacing(tmp, f);
    }catch(Exception e){
      Client.printStackTrace(e, 1, AgentUI.messages2);
    }
  }
  
  /**
   * Returns only the "pending" array; a missing file, unreadable JSON or another shape gives an
   * empty array. The saved running sources are not returned.
   */
  static JSONArray readJournal(File f){
    JSONArray out=new JSONArray();
    try{
      if(!f.exists())
        return out;
      Object o=JSONValue.parse(new String(Files.readAllBytes(f.toPath()), "UTF8"));
      if(!(o instanceof JSONObject))
        return out;
      Object pending=((JSONObject)o).get("pending");
      if(pending instanceof JSONArray)
        out.addAll((JSONArray)pending);
    }catch(Exception e){}
    return out;
  }

  /** Queues again what an earlier run left pending (both sides must be connected),
   * or forgets it */
  public int resumeInterrupted(boolean discard) throws Exception{
    // The list is taken out first so it is used once. discard deletes the journal and queues
    // nothing; with a side not logged in the list is put back and an exception thrown.
    JSONArray list=interrupted;
    interrupted=new JSONArray();
    if(discard){
      journalFile().delete();
      events.emit("session", id, toJson());
      return 0;
    }
    if(!left.loggedIn() || !right.loggedIn()){
      interrupted=list;
      throw new Exception("Connect both sides first, then resume.");
    }
    int count=0;
    for(int x=0;x<list.size();x++){
      String cmd=commandOf(""+list.get(x));
      // plain copies resume from the partial file
      String verb=cmd.indexOf(" ")>0?cmd.substring(0, cmd.indexOf(" ")).toUpperCase():"";
      // Plain copies become resumes: 'GET "a" "b"' is queued as 'REGET "a" "b"'; verbs with a
      // policy are queued unchanged.
      if(verb.equals("PUT") || verb.equals("GET"))
        cmd="RE"+cmd;
      queue(cmd);
      count++;
    }
    events.emit("session", id, toJson());
    return count;
  }
  
  /**
   * Drops every queued command and the journal before sending QUIT; an exception from any step is
   * logged and the remaining steps are skipped.
   */
  public void close(){
    try{
      paused_queue.removeAllElements();
      client.pending_transfer_queue.removeAllElements();
      client.pending_transfer_queue_inprogress.removeAllElements();
      journalFile().delete(); // a closed session must not come back on the next launch
      client.process_command("QUIT", false);
    }catch(Exception e){
      Client.printStackTrace(e, 1, AgentUI.messages2);
    }
  }
  
  /** Hides passwords and secrets in a command line */
  static String mask(String cmd){
    String s=cmd.replaceAll("(?i)(://[^:/@\\s\"]*:)[^@\\s\"]*@", "$1****@");
    s=s.replaceAll("(?i)^(\\s*l?(config|set)\\s+\\S*(pass|secret|token|key)\\S*\\s+).*$", "$1****");
    s=s.replaceAll("(?i)^(\\s*pbe\\s+).*$", "$1****");
    return s;
  }
  
  /**
   * The reply shape shared by the file and queue calls: {"ok": ok}, extended by callers.
   */
  static JSONObject result(boolean ok){
    JSONObject o=new JSONObject();
    o.put("ok", ok);
    return o;
  }
  
  /**
   * A null object or a missing key gives def; any other value is turned into text, so numbers and
   * booleans compare as strings.
   */
  static String str(JSONObject o, String key, String def){
    if(o==null)
      return def;
    Object v=o.get(key);
    return v==null?def:(""+v);
  }
}
