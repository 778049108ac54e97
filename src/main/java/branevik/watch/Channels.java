/*
 * Routes a notice to the configured outbound channels and renders it in each channel's own format.
 * send filters each channel with wants, applies a per-channel hourly cap through rateOk, and
 * queues deliver on a shared two-thread pool so the caller returns at once. deliver adds any
 * held-back count, picks a builder by channel type, and posts the result with post, or hands it to
 * email or the server's alert actions. The maps sent and held are changed only inside the
 * synchronized rateOk and takeHeld. Delivery reports success as null and failure as a short
 * message.
 */
package branevik.watch;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import branevik.api.ApiEvents;

import java.util.Properties;
import java.util.Vector;

/** Where findings are delivered. Each notice is handed to a small background pool, one task per channel. */
public class Channels{
	/**
	 * Channel types that deliver recognises; any other type makes deliver return an "unknown
	 * channel type" message.
	 */
	public static final String[] TYPES=new String[]{"email","alerts","slack","teams","pagerduty","opsgenie","discord","googlechat","ntfy","webhook"};
	/**
	 * Property names whose non-empty values field passes through Watch.openSecret, so a stored url
	 * is opened the same way as a token.
	 */
	public static final String[] SECRET_FIELDS=new String[]{"routing_key","api_key","token","secret","url"};

	/**
	 * Two worker threads shared by every send call; execute queues tasks without blocking, so when
	 * both threads wait on slow endpoints later notices wait in the queue.
	 */
	static final java.util.concurrent.ScheduledThreadPoolExecutor sender=new java.util.concurrent.ScheduledThreadPoolExecutor(2);
	/**
	 * Per channel id, the times of notices let through within the last hour, oldest first.
	 */
	static final java.util.HashMap<String,java.util.ArrayDeque<Long>> sent=new java.util.HashMap<String,java.util.ArrayDeque<Long>>();
	/**
	 * Per channel id, how many notices rateOk refused since that channel's last delivery.
	 */
	static final java.util.HashMap<String,Integer> held=new java.util.HashMap<String,Integer>();

	/**
	 * One instance is handed to every channel task, so builders only read it and deliver copies it
	 * before adding a line.
	 */
	public static class Notice{
		public String id="";
		public String severity="warn";
		public String title="";
		public String state="trigger";
		public String source="CrushMFT";
		public Vector lines=new Vector();
		public Vector facts=new Vector();
		public Vector checks=new Vector();
		public JSONObject json=new JSONObject();
		public void fact(String label,String value){
			// Null and empty values are skipped, so optional facts can be added without checks.
			if(value!=null&&!value.equals("")) facts.addElement(new String[]{label,value});}
		/**
		 * Facts come first as "label: value" lines, then a blank line, then each free-text line;
		 * trim drops trailing separators. fact("Server","n1") plus line "Disk full" gives "Server:
		 * n1\n\nDisk full".
		 */
		public String text(){
			StringBuffer sb=new StringBuffer();
			for(int x=0;x<facts.size();x++){
				String[] f=(String[])facts.elementAt(x);
				sb.append(f[0]).append(": ").append(f[1]).append('\n');}
			if(facts.size()>0) sb.append('\n');
			for(int x=0;x<lines.size();x++) sb.append(lines.elementAt(x)).append("\n\n");
			return sb.toString().trim();}
		public String subject(){
			// A resolve shows "Resolved" in place of the severity; otherwise severity is
			// upper-cased, so "warn" gives "WARN".
			return "[AI Watch] "+(state.equals("resolve")?"Resolved":severity.toUpperCase())+": "+title;}
	}

	/**
	 * Missing properties come back as ""; only names in SECRET_FIELDS with a non-empty value are
	 * opened.
	 */
	static String field(Properties ch,String k){
		String v=ch.getProperty(k,"");
		for(int x=0;x<SECRET_FIELDS.length;x++) if(SECRET_FIELDS[x].equals(k)&&!v.equals("")) return Watch.openSecret(v);
		return v;}

	/** filters: severity of the channel, its checks, quiet hours (critical goes through always) */
	static boolean wants(Properties ch,Notice n,long now){
		if(!ch.getProperty("enabled","true").equals("true")) return false;
		// Test notices skip the severity floor, so a test reaches a channel whose min_severity is
		// above its own.
		if(Findings.rank(n.severity)<Findings.rank(ch.getProperty("min_severity","warn"))&&!n.state.equals("test")) return false;
		String checks=ch.getProperty("checks","").replace(" ","");
		if(!checks.equals("")&&n.checks.size()>0){
			boolean any=false;
			// Wrapping both sides in commas matches whole items only: checks "disk,cpu" becomes
			// ",disk,cpu,", where "cp" does not match but "cpu" does. The filter applies only when
			// both the channel and the notice name checks.
			for(int x=0;x<n.checks.size();x++) if((","+checks+",").indexOf(","+n.checks.elementAt(x)+",")>=0) any=true;
			if(!any) return false;}
		String quiet=ch.getProperty("quiet_hours","").trim();
		// Severity "bad" and test notices ignore quiet hours; a value not in H:MM-H:MM form turns
		// them off.
		if(!n.severity.equals("bad")&&quiet.matches("\\d{1,2}:\\d{2}-\\d{1,2}:\\d{2}")&&!n.state.equals("test")){
			java.util.Calendar c=java.util.Calendar.getInstance();
			c.setTimeInMillis(now);
			int m=c.get(java.util.Calendar.HOUR_OF_DAY)*60+c.get(java.util.Calendar.MINUTE);
			String[] p=quiet.split("-");
			int from=EventChecks.minutesOf(p[0]),to=EventChecks.minutesOf(p[1]);
			// A window whose start is above its end wraps past midnight: with from=1320 and
			// to=360, m=1410 is inside and m=420 is not. The end minute itself is outside.
			boolean inside=(from<=to)?(m>=from&&m<to):(m>=from||m<to);
			if(inside) return false;}
		return true;}

	/** Hands a notice to every channel that wants it; never holds up the caller. */
	public static void send(final Notice n,Vector channels){
		if(channels==null) channels=WatchSettings.channels();
		long now=System.currentTimeMillis();
		for(int x=0;x<channels.size();x++){
			final Properties ch=(Properties)channels.elementAt(x);
			if(!wants(ch,n,now)) continue;
			// Tests bypass the cap and are never counted against it.
			if(!n.state.equals("test")&&!rateOk(ch.getProperty("id",""),now)) continue;
			// Failures are only logged, since the caller has already returned.
			sender.execute(new Runnable(){public void run(){
				String r=deliver(ch,n);
				if(r!=null) Watch.log(0,"channel "+ch.getProperty("name",ch.getProperty("id"))+" ("+ch.getProperty("type")+"): "+r);}});}}

	/** max 20 notices per channel per hour - past that the rest are counted and mentioned with the next one that goes out */
	static synchronized boolean rateOk(String id,long now){
		// Channels without an id share the "" entry and so one cap.
		java.util.ArrayDeque<Long> d=sent.get(id);
		if(d==null) sent.put(id,d=new java.util.ArrayDeque<Long>());
		while(!d.isEmpty()&&d.peekFirst()<now-3600000L) d.pollFirst();
		// Older entries were just dropped, so a full deque means 20 notices in the last 3600000
		// ms; the 21st is refused and held becomes 1.
		if(d.size()>=20){
			Integer h=held.get(id);
			held.put(id,(h==null)?1:h+1);
			return false;}
		d.addLast(now);
		return true;}

	/**
	 * Reads and resets the count, so each held-back total is reported once, by the next delivery
	 * on that channel.
	 */
	static synchronized int takeHeld(String id){
		Integer h=held.remove(id);
		return (h==null)?0:h;}

	/** Sends one notice to one channel. null when it went out. */
	public static String deliver(Properties ch,Notice n){
		try{
			// The count is cleared here whatever this delivery's outcome; test deliveries take it
			// too.
			int heldBack=takeHeld(ch.getProperty("id",""));
			if(heldBack>0){
				// The notice is shared by every channel, so the extra line goes on this channel's own copy.
				Notice m=new Notice();
				m.id=n.id;m.severity=n.severity;m.title=n.title;m.state=n.state;m.source=n.source;
				// Only lines is copied because only lines is changed; facts, checks and json stay
				// shared.
				m.lines=new Vector(n.lines);m.facts=n.facts;m.checks=n.checks;m.json=n.json;
				n=m;
				n.lines.addElement("("+heldBack+" more notice(s) of the last hour were held back on this channel.)");}
			String type=ch.getProperty("type","");
			if(type.equals("email")) return email(ch,n);
			if(type.equals("alerts")) return alerts(n);
			// pagerduty and opsgenie overwrite this below, so for them the url property is not
			// used.
			String url=field(ch,"url");
			String[][] headers=new String[][]{{"Content-Type","application/json"}};
			byte[] body;
			if(type.equals("slack")) body=slack(n).toString().getBytes("UTF8");
			else if(type.equals("teams")) body=teams(n).toString().getBytes("UTF8");
			else if(type.equals("discord")) body=discord(n).toString().getBytes("UTF8");
			else if(type.equals("googlechat")) body=googlechat(n).toString().getBytes("UTF8");
			else if(type.equals("pagerduty")){
				url="https://events.pagerduty.com/v2/enqueue";
				body=pagerduty(n,field(ch,"routing_key")).toString().getBytes("UTF8");}
			else if(type.equals("opsgenie")){
				// Region "eu" selects the EU host, any other value the default one.
				String base=ch.getProperty("region","us").equals("eu")?"https://api.eu.opsgenie.com":"https://api.opsgenie.com";
				headers=new String[][]{{"Content-Type","application/json"},{"Authorization","GenieKey "+field(ch,"api_key")}};
				if(n.state.equals("resolve")){
					// Closes the alert whose alias is the notice id, the same alias opsgenie sets
					// on trigger; the id is URL-encoded for the path.
					url=base+"/v2/alerts/"+java.net.URLEncoder.encode(n.id,"UTF8")+"/close?identifierType=alias";
					JSONObject o=new JSONObject();
					o.put("source",n.source);
					o.put("note",n.title);
					body=o.toString().getBytes("UTF8");}
				else{
					url=base+"/v2/alerts";
					body=opsgenie(n).toString().getBytes("UTF8");}}
			else if(type.equals("ntfy")){
				// bad maps to priority 5, warn to 4, anything else to 3.
				String prio=n.severity.equals("bad")?"5":(n.severity.equals("warn")?"4":"3");
				// With no token the Authorization header is left out, as the two header arrays
				// show.
				String token=field(ch,"token");
				headers=token.equals("")?
					new String[][]{{"Content-Type","text/plain; charset=utf-8"},{"Title",ascii(n.subject())},{"Priority",prio},{"Tags",n.state.equals("resolve")?"white_check_mark":(n.severity.equals("bad")?"rotating_light":"warning")}}:
					new String[][]{{"Content-Type","text/plain; charset=utf-8"},{"Title",ascii(n.subject())},{"Priority",prio},{"Tags",n.state.equals("resolve")?"white_check_mark":(n.severity.equals("bad")?"rotating_light":"warning")},{"Authorization","Bearer "+token}};
				// This type gets plain text, not JSON, capped at 4000 characters.
				body=cut(n.text(),4000).getBytes("UTF8");}
			else if(type.equals("webhook")){
				JSONObject o=new JSONObject();
				o.put("event","ai_watch."+n.state);
				o.put("id",n.id);
				o.put("severity",n.severity);
				o.put("title",n.title);
				o.put("text",n.text());
				o.put("source",n.source);
				o.put("detail",n.json);
				body=o.toString().getBytes("UTF8");
				String secret=field(ch,"secret");
				// The signature is hex HMAC-SHA256 over the exact body bytes, so a receiver must
				// check it against the raw body before parsing; the delivery header carries the
				// notice id.
				headers=new String[][]{{"Content-Type","application/json"},{"User-Agent","CrushMFT-AI-Watch"},{"X-CrushMFT-Event","ai_watch"},{"X-CrushMFT-Delivery",n.id},{"X-CrushMFT-Signature","sha256="+hmac(secret,body)}};}
			else return "unknown channel type "+type;
			// Reached when the channel's url, after opening, is empty.
			if(url.equals("")) return "no address";
			int st=post(url,headers,body,ch.getProperty("owner_root","false").equals("true"));
			// Only 2xx counts as sent; post follows no redirects, so a 3xx ends here as a failure.
			if(st>=200&&st<300) return null;
			return "the service answered HTTP "+st;
		}catch(Throwable t){
			// Any exception or error, such as a bad URL or signing failure, becomes the returned
			// message for send to log.
			return (t.getMessage()==null)?t.toString():t.getMessage();}}

	/** Header values travel over HTTP - keep them printable and short. */
	static String ascii(String s){
		StringBuffer sb=new StringBuffer();
		// Stops at 250 characters and turns control and non-ASCII characters into '?', so "Ünï"
		// becomes "?n?".
		for(int x=0;x<s.length()&&sb.length()<250;x++){
			char c=s.charAt(x);
			sb.append((c>=32&&c<127)?c:'?');}
		return sb.toString();}

	static String cut(String s,int max){
		// Longer strings keep max-3 characters plus "...", giving exactly max: cut("abcdefgh",6)
		// is "abc...".
		return (s.length()<=max)?s:s.substring(0,max-3)+"...";}

	static String hmac(String secret,byte[] body)throws Exception{
		javax.crypto.Mac mac=javax.crypto.Mac.getInstance("HmacSHA256");
		// The secret's UTF-8 bytes form the key; the 32-byte digest prints as 64 lowercase hex
		// digits.
		mac.init(new javax.crypto.spec.SecretKeySpec(secret.getBytes("UTF8"),"HmacSHA256"));
		byte[] h=mac.doFinal(body);
		StringBuffer sb=new StringBuffer();
		for(int x=0;x<h.length;x++) sb.append(String.format("%02x",h[x]&0xff));
		return sb.toString();}

	/** test capture: when set, post stores each request here instead of sending it */
	static java.util.Vector test_capture=null;

	static int post(String url,String[][] headers,byte[] body,boolean ownerRoot)throws Exception{
		// With a capture list set nothing is sent and each request reports status 200.
		if(test_capture!=null){
			test_capture.addElement(new Object[]{url,new String(body,"UTF8"),headers});
			return 200;}
		// In server mode ApiEvents.postChecked takes the request with the owner_root flag; the
		// steps below run only outside server mode.
		if(Watch.serverMode())
			return ApiEvents.postChecked(url,ownerRoot,headers,body,"ai_watch");
		java.net.URL u=new java.net.URL(url);
		// Other schemes are rejected before any connection opens.
		if(!u.getProtocol().equalsIgnoreCase("https")&&!u.getProtocol().equalsIgnoreCase("http")) throw new Exception("only http and https");
		java.net.HttpURLConnection c=(java.net.HttpURLConnection)u.openConnection();
		c.setInstanceFollowRedirects(false);
		c.setConnectTimeout(10000);
		c.setReadTimeout(15000);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		for(int x=0;x<headers.length;x++) c.setRequestProperty(headers[x][0],headers[x][1]);
		// The length is known in advance, so the body streams with a fixed Content-Length.
		c.setFixedLengthStreamingMode(body.length);
		try{
			java.io.OutputStream out=c.getOutputStream();
			try{
				out.write(body);
			}finally{
				out.close();}
			int st=c.getResponseCode();
			try{
				// getErrorStream may return null, hence the check; errors while closing are
				// ignored because the status is already known.
				java.io.InputStream in=(st>=400)?c.getErrorStream():c.getInputStream();
				if(in!=null) in.close();
			}catch(Exception e){}
			return st;
		}finally{
			c.disconnect();}}

	static String emoji(Notice n){
		// Symbol chosen by state first, then severity.
		if(n.state.equals("resolve")) return "\u2705";
		return n.severity.equals("bad")?"\uD83D\uDD34":(n.severity.equals("warn")?"\uD83D\uDFE0":"\uD83D\uDD35");}

	static JSONObject slack(Notice n){
		JSONObject o=new JSONObject();
		o.put("text",emoji(n)+" "+n.subject());
		JSONArray blocks=new JSONArray();
		JSONObject head=new JSONObject();
		head.put("type","header");
		JSONObject ht=new JSONObject();
		ht.put("type","plain_text");
		ht.put("text",cut(emoji(n)+" "+n.subject(),150));
		head.put("text",ht);
		blocks.add(head);
		if(n.facts.size()>0){
			JSONObject sec=new JSONObject();
			sec.put("type","section");
			JSONArray fields=new JSONArray();
			// At most 10 facts are shown, each cut to 2000 characters.
			for(int x=0;x<n.facts.size()&&x<10;x++){
				String[] f=(String[])n.facts.elementAt(x);
				JSONObject fo=new JSONObject();
				fo.put("type","mrkdwn");
				fo.put("text",cut("*"+f[0]+"*\n"+f[1],2000));
				fields.add(fo);}
			sec.put("fields",fields);
			blocks.add(sec);}
		// Line sections stop once there are 45 blocks; with a header and a fact section, 43 of 50
		// lines are sent.
		for(int x=0;x<n.lines.size()&&blocks.size()<45;x++){
			JSONObject sec=new JSONObject();
			sec.put("type","section");
			JSONObject t=new JSONObject();
			t.put("type","mrkdwn");
			t.put("text",cut(String.valueOf(n.lines.elementAt(x)),2900));
			sec.put("text",t);
			blocks.add(sec);}
		o.put("blocks",blocks);
		return o;}

	static JSONObject teams(Notice n){
		JSONObject card=new JSONObject();
		card.put("$schema","http://adaptivecards.io/schemas/adaptive-card.json");
		card.put("type","AdaptiveCard");
		card.put("version","1.4");
		JSONArray body=new JSONArray();
		JSONObject title=new JSONObject();
		title.put("type","TextBlock");
		title.put("size","Large");
		title.put("weight","Bolder");
		title.put("wrap",Boolean.TRUE);
		title.put("text",n.subject());
		// Resolve wins over severity: Good, then Attention for bad, Warning for warn, else
		// Default.
		title.put("color",n.state.equals("resolve")?"Good":(n.severity.equals("bad")?"Attention":(n.severity.equals("warn")?"Warning":"Default")));
		body.add(title);
		if(n.facts.size()>0){
			JSONObject fs=new JSONObject();
			fs.put("type","FactSet");
			JSONArray facts=new JSONArray();
			for(int x=0;x<n.facts.size();x++){
				String[] f=(String[])n.facts.elementAt(x);
				JSONObject fo=new JSONObject();
				fo.put("title",f[0]);
				fo.put("value",f[1]);
				facts.add(fo);}
			fs.put("facts",facts);
			body.add(fs);}
		for(int x=0;x<n.lines.size();x++){
			JSONObject tb=new JSONObject();
			tb.put("type","TextBlock");
			tb.put("wrap",Boolean.TRUE);
			tb.put("text",cut(String.valueOf(n.lines.elementAt(x)),4000));
			body.add(tb);}
		card.put("body",body);
		JSONObject att=new JSONObject();
		att.put("contentType","application/vnd.microsoft.card.adaptive");
		att.put("contentUrl",null);
		att.put("content",card);
		JSONArray atts=new JSONArray();
		atts.add(att);
		JSONObject o=new JSONObject();
		o.put("type","message");
		o.put("attachments",atts);
		return o;}

	/** PagerDuty Events v2 - incidents are held by dedup_key, so resolving the finding
	 * resolves the page. */
	static JSONObject pagerduty(Notice n,String routingKey){
		JSONObject o=new JSONObject();
		o.put("routing_key",routingKey);
		// Every state but resolve, including test, is sent as trigger.
		o.put("event_action",n.state.equals("resolve")?"resolve":"trigger");
		o.put("dedup_key",n.id);
		// A resolve carries only key, action and dedup_key.
		if(!n.state.equals("resolve")){
			JSONObject p=new JSONObject();
			p.put("summary",cut(n.title,1024));
			p.put("severity",n.severity.equals("bad")?"critical":(n.severity.equals("warn")?"warning":"info"));
			p.put("source",n.source);
			p.put("component","CrushMFT");
			// The first check names the group; with no checks it is "ai_watch".
			p.put("group",n.checks.size()>0?String.valueOf(n.checks.elementAt(0)):"ai_watch");
			p.put("class","AI Watch");
			JSONObject details=new JSONObject();
			for(int x=0;x<n.facts.size();x++){
				String[] f=(String[])n.facts.elementAt(x);
				details.put(f[0],f[1]);}
			details.put("text",cut(n.text(),8000));
			p.put("custom_details",details);
			o.put("payload",p);}
		return o;}

	/** Opsgenie - alias = incident id, closing goes to the close endpoint */
	static JSONObject opsgenie(Notice n){
		JSONObject o=new JSONObject();
		o.put("message",cut(n.title,130));
		o.put("alias",n.id);
		o.put("description",cut(n.text(),15000));
		// bad maps to P1, warn to P3, anything else to P5.
		o.put("priority",n.severity.equals("bad")?"P1":(n.severity.equals("warn")?"P3":"P5"));
		o.put("source",n.source);
		JSONArray tags=new JSONArray();
		tags.add("crushmft");
		tags.add("ai-watch");
		o.put("tags",tags);
		return o;}

	static JSONObject discord(Notice n){
		JSONObject o=new JSONObject();
		o.put("content",cut(emoji(n)+" "+n.subject(),2000));
		JSONArray embeds=new JSONArray();
		JSONObject e=new JSONObject();
		e.put("title",cut(n.title,256));
		e.put("description",cut(n.text(),4000));
		e.put("color",n.state.equals("resolve")?0x2E7D32:(n.severity.equals("bad")?0xC62828:(n.severity.equals("warn")?0xEF6C00:0x1565C0)));
		embeds.add(e);
		o.put("embeds",embeds);
		return o;}

	static JSONObject googlechat(Notice n){
		JSONObject o=new JSONObject();
		// Subject in asterisks, then the body, all cut to 4000 characters.
		o.put("text",cut("*"+emoji(n)+" "+n.subject()+"*\n"+n.text(),4000));
		return o;}

	/** Server mode uses the server's SMTP settings, otherwise the channel's own. null when it went out. */
	static String email(Properties ch,Notice n){
		String to=ch.getProperty("to","").trim();
		if(to.equals("")) return "no address to send to";
		String r;
		// Server mode uses the server's SMTP settings; otherwise the channel's own, with its
		// password opened first.
		if(Watch.serverMode()){
			branevik.server.ServerStatus ss=branevik.server.ServerStatus.thisObj;
			r=com.branevik.client.Common.send_mail(
				branevik.server.ServerStatus.SG("discovered_ip"),to,"","",
				branevik.server.ServerStatus.SG("smtp_from"),n.subject(),n.text(),
				branevik.server.ServerStatus.SG("smtp_server"),
				branevik.server.ServerStatus.SG("smtp_user"),
				branevik.server.ServerStatus.SG("smtp_pass"),
				branevik.server.ServerStatus.SG("smtp_ssl").equals("true"),
				false,null);}
		else
			r=com.branevik.client.Common.send_mail("",to,"","",
				ch.getProperty("smtp_from",""),n.subject(),n.text(),
				ch.getProperty("smtp_server",""),ch.getProperty("smtp_user",""),
				Watch.openSecret(ch.getProperty("smtp_pass","")),
				ch.getProperty("smtp_ssl","false").equals("true"),false,null);
		// null, "" or a reply starting with SUCCESS in any case counts as sent; any other reply is
		// the error.
		if(r!=null&&!r.toUpperCase().startsWith("SUCCESS")&&!r.equals("")) return r;
		return null;}

	/** Runs the server's alert actions for ai_watch. Server mode only */
	static String alerts(Notice n){
		if(!Watch.serverMode()) return "the server's alert actions are not here (watch mode)";
		java.util.Properties info=new java.util.Properties();
		info.put("alert_type","ai_watch");
		info.put("alert_sub_type",n.state);
		info.put("alert_msg",n.title);
		info.put("watch_severity",n.severity);
		info.put("watch_title",n.title);
		info.put("watch_text",n.text());
		info.put("watch_incident",n.id);
		info.put("watch_state",n.state);
		// Checks joined by commas, e.g. "disk,cpu"; no checks give "".
		info.put("watch_checks",String.join(",",new Vector(n.checks)));
		branevik.server.ServerStatus.thisObj.runAlerts("ai_watch",info,null,null);
		// An exception from runAlerts is caught in deliver.
		return null;}

	/** "Send test" sends one plainly worded notice through the channel */
	public static String test(Properties ch){
		Notice n=new Notice();
		// The id adds the current time in base 36, so repeated tests get distinct ids.
		n.id="test-"+Long.toString(System.currentTimeMillis(),36);
		n.severity="warn";
		n.state="test";
		n.title="Test from AI Watch on "+Watch.node();
		n.source=Watch.node();
		n.fact("Server",Watch.node());
		n.fact("Channel",ch.getProperty("name",ch.getProperty("type","")));
		n.lines.addElement("This is a test notice. When AI Watch finds something, it is sent here like this, with the findings and the AI's note.");
		// Calls deliver directly, skipping wants and rateOk, so disabled or capped channels can
		// still be tested; the result returns to the caller rather than the log.
		return deliver(ch,n);}
}
