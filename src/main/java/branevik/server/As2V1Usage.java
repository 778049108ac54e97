package branevik.server;

import com.branevik.client.File_S;
import com.branevik.job.JobBroker;

import branevik.handlers.Common;
import branevik.handlers.ConfigFolder;
import branevik.handlers.Log;
import branevik.server.as2v2.As2V2Log;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/** The AS2 V1 usage register - which partner pairs exchanged messages, in which direction,
 * with which signer fingerprints, ciphers and outcomes, plus daily counters.
 *
 * Kept in memory and written atomically as XML by a debounced background flusher.
 *
 * Only recorded outside a job broker and when no remote job broker is configured. */
public class As2V1Usage {
	// Bounds - a partner table can never fill the disk
	static final int MAX_PAIRS = 2000;
	static final int MAX_CERTS = 500;
	static final int KEEP_DAYS = 35;
	static final int MAX_TEXT = 256;    // a self-reported client string is never trusted to size the file
	static final long FLUSH_MS = 60000; // memory-dwell window - a crash loses at most this of counters

	private static final Object lock = new Object();
	private static Properties pairs;  // key -> {first, last, signer_sha256s, the latest recorded fields, counters count, failed, ...}
	private static Properties days;   // yyyyMMdd -> {in, in_failed, receipts, out, out_failed}
	private static Properties certs;  // sha256 -> cert PEM, captured once per fingerprint
	private static Properties state;  // small facts that must survive a restart
	private static boolean dirty;
	private static Thread flusher;

	/** A message was received
	 *
	 * @param http          - the session that received it (may be null)
	 * @param as2Info       - the AS2 headers
	 * @param info          - the postdata properties (as2_sig, mic, encrypt type)
	 * @param url_path      - the path it was received at
	 * @param receipt       - true when this was an MDN, false when it was a payload
	 * @param inerror       - true when the message was refused
	 */
	public static void received(ServerSessionHTTP http, Properties as2Info, Properties info, String url_path, boolean receipt, boolean inerror){
		try{
			if(thisJvmRecords()==false)
				return;
			if(http==null || http.thisSession==null || as2Info==null)
				return;
			// nothing identified to key on - an OPTIONS probe, a browser, an empty POST
			if(as2Info.getProperty("as2-from","").trim().equals("") || as2Info.getProperty("as2-to","").trim().equals(""))
				return;

			Properties p=new Properties();
			p.put("dir",receipt==true?"receipt":"in");
			p.put("as2_from",id(as2Info.getProperty("as2-from","")));
			p.put("as2_to",id(as2Info.getProperty("as2-to","")));
			// only the fact that a password is embedded after -_- is kept, never its value
			if(as2Info.getProperty("as2-to","").indexOf("-_-")>=0)
				p.put("as2_to_password","true");
			p.put("user",text(http.thisSession.uiSG("user_name")));
			// The server item on the HTTP handler wins over the one on the session.
			Properties server_item=http.server_item!=null?http.server_item:http.thisSession.server_item;
			if(server_item!=null){
				p.put("server_group",text(server_item.getProperty("linkedServer","")));
				p.put("port",text(server_item.getProperty("port","")));
				p.put("protocol",text(server_item.getProperty("serverType","")));
			}
			p.put("path",text(url_path==null?"":url_path));
			p.put("ip",text(http.thisSession.uiSG("user_ip")));
			copy(as2Info,"user-agent",p,"user_agent");
			copy(as2Info,"as2-version",p,"as2_version");
			copy(as2Info,"ediint-features",p,"ediint_features");
			copy(as2Info,"disposition-notification-options",p,"dno");
			if(as2Info.getProperty("receipt-delivery-option","").equals("")==false)
				p.put("async_url",url(as2Info.getProperty("receipt-delivery-option","")));
			p.put("receipt_signed",as2Info.getProperty("signMdn","false"));
			boolean keep_signer=false;
			if(info!=null){
				copy(info,"mic_alg",p,"mic_alg");
				p.put("enc",cipher(info.getProperty("encryptType","")));
				copy(info,"as2_sig",p,"sig");
				// the signer is kept only when the signature was verified or not checked,
				// and never when the message was refused
				String sig=info.getProperty("as2_sig","");
				// A refused message never keeps a signer, whatever its signature status.
				keep_signer=inerror==false && (sig.equals("verified") || sig.equals("not_checked"));
				if(keep_signer)
					copy(info,"as2_signer_sha256",p,"signer_sha256");
			}
			if(legacyBraneVik(as2Info))
				p.put("legacy_branevik","true");

			// one record per pair per direction - payloads are also keyed by server group, user and path
			String key=p.getProperty("dir")+"|"+p.getProperty("as2_from")+"|"+p.getProperty("as2_to")+(receipt==true?"":"|"+p.getProperty("server_group","")+"|"+p.getProperty("user","")+"|"+p.getProperty("path",""));
			// keep_signer is only ever true inside the info!=null branch, so info is non-null here
			// when it is read.
			String cert=keep_signer==true?info.getProperty("as2_signer_cert"):null;
			record(key,p,inerror==true?"failed":"ok",receipt==true?"receipts":"in",cert);
			As2V2Log.activity(receipt==true?"receipt_in":"receive",inerror==false,p.getProperty("as2_from",""),as2Info.getProperty("message-id",""),
					receipt==true?"received":as2Info.getProperty("receipt-delivery-option","").equals("")?"sync":"async",-1,-1L,
					p.getProperty("ip",""),p.getProperty("user",""),p.getProperty("server_group",""),"AS2",inerror==true?"refused by AS2 v1":"");
		}catch(Throwable t){
			Log.log("AS2_SERVER",1,"AS2 v1 usage could not be recorded: "+t);
		}
	}

	/** An outgoing message was disposed
	 *
	 * @param r - the outcome:
	 *          as2_from, as2_to              - our id, their id
	 *          url                           - where it went (dedup key)
	 *          job, task                     - the job and task item names
	 *          sign, enc, compress, async    - the partner config
	 *          outcome                       - mdn_ok | mdn_mismatch | sent | failed
	 *          response_url                  - where the mdn came from
	 *          message_id                    - the message id
	 */
	public static void sent(Properties r){
		try{
			if(thisJvmRecords()==false)
				return;
			if(r==null)
				return;
			if(r.getProperty("as2_from","").trim().equals("") || r.getProperty("as2_to","").trim().equals(""))
				return;

			Properties p=new Properties();
			p.put("dir","out");
			p.put("as2_from",id(r.getProperty("as2_from","")));
			p.put("as2_to",id(r.getProperty("as2_to","")));
			if(r.getProperty("as2_to","").indexOf("-_-")>=0)
				p.put("as2_to_password","true");
			// our own id can carry a password too - flag it the same way
			if(r.getProperty("as2_from","").indexOf("-_-")>=0)
				p.put("as2_from_password","true");
			p.put("url",url(r.getProperty("url","")));
			copy(r,"job",p,"job");
			copy(r,"task",p,"task");
			copy(r,"sign",p,"sign");
			copy(r,"enc",p,"enc");
			copy(r,"compress",p,"compress");
			copy(r,"async",p,"async");
			if(r.getProperty("response_url","").equals("")==false)
				p.put("response_url",url(r.getProperty("response_url","")));
			copy(r,"templated",p,"templated");

			String outcome=r.getProperty("outcome","sent");
			String key="out|"+p.getProperty("as2_from")+"|"+p.getProperty("as2_to")+"|"+p.getProperty("url");
			// only sent and failed count toward the daily out counters
			record(key,p,outcome,outcome.equals("sent") || outcome.equals("failed")?"out":null,null);
			boolean mdn=outcome.startsWith("mdn_");
			// Success is reported for sent and mdn_ok; the MIC flag is 1 for mdn_ok, 0 for
			// mdn_mismatch and -1 when no receipt was involved.
			As2V2Log.activity(mdn?"receipt_in":"send",outcome.equals("failed")==false && outcome.equals("mdn_mismatch")==false,
					p.getProperty("as2_to",""),r.getProperty("message_id",""),
					mdn?"received":p.getProperty("async","").equals("true")?"async":"sync",
					outcome.equals("mdn_ok")?1:outcome.equals("mdn_mismatch")?0:-1,-1L,"","","","AS2",
					outcome.equals("failed")?"every retry failed":outcome.equals("mdn_mismatch")?"the receipt's MIC does not match":"");
		}catch(Throwable t){
			Log.log("SERVER",1,"AS2 v1 usage could not be recorded: "+t);
		}
	}

	/** Clones of every partner pair
	 *
	 * @return partner pairs, newest 'last' first
	 */
	public static Vector pairs(){
		Vector v=new Vector();
		try{
			synchronized(lock){
				load();
				Enumeration en=pairs.elements();
				while(en.hasMoreElements())
					v.addElement(((Properties)en.nextElement()).clone());
			}
			// Sorting happens on the clones outside the lock.
			Collections.sort(v,new Comparator(){
				public int compare(Object a,Object b){
					// b is compared to a so the largest last sorts first; a missing or unparsable
					// last counts as 0 and sorts to the end.
					return Long.compare(lg(((Properties)b).getProperty("last","0")),lg(((Properties)a).getProperty("last","0")));
				}
			});
		}catch(Throwable t){
			Log.log("SERVER",1,"AS2 v1 usage could not be read: "+t);
		}
		return v;
	}

	/** A certificate PEM by sha256
	 *
	 * @param sha256 - hex fingerprint, matched lowercase
	 * @return the PEM, or null
	 */
	public static String cert(String sha256){
		try{
			synchronized(lock){
				load();
				// Lookup is by the lowercased fingerprint, so callers may pass either case.
				return sha256==null?null:certs.getProperty(sha256.toLowerCase());
			}
		}catch(Throwable t){
			return null;
		}
	}

	/** Summed daily counters
	 *
	 * @param days_back - how many days to sum, ending today
	 * @return in, in_failed, receipts, out, out_failed, and the newest 'last' of any pair
	 */
	public static Properties totals(int days_back){
		long in=0,in_failed=0,receipts=0,out=0,out_failed=0,last=0;
		try{
			synchronized(lock){
				load();
				SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
				long now=System.currentTimeMillis();
				for(int x=0;x<days_back;x++){
					// The multiplication is done in long so large days_back does not overflow int.
					// days_back 7 sums today and the six days before; zero or negative sums
					// nothing.
					Properties d=(Properties)days.get(sdf.format(new Date(now-x*86400000L)));
					if(d!=null){
						in+=lg(d.getProperty("in","0"));
						in_failed+=lg(d.getProperty("in_failed","0"));
						receipts+=lg(d.getProperty("receipts","0"));
						out+=lg(d.getProperty("out","0"));
						out_failed+=lg(d.getProperty("out_failed","0"));
					}
				}
				// last is taken across all pairs, not limited to the days_back window.
				Enumeration en=pairs.elements();
				while(en.hasMoreElements())
					last=Math.max(last,lg(((Properties)en.nextElement()).getProperty("last","0")));
			}
		}catch(Throwable t){
			Log.log("SERVER",1,"AS2 v1 usage could not be read: "+t);
		}
		Properties t=new Properties();
		t.put("in",""+in);
		t.put("in_failed",""+in_failed);
		t.put("receipts",""+receipts);
		t.put("out",""+out);
		t.put("out_failed",""+out_failed);
		t.put("last",""+last);
		return t;
	}

	/** Read a persisted state fact
	 *
	 * @param key - property name
	 * @param def - default when absent
	 */
	public static String getState(String key,String def){
		try{
			synchronized(lock){
				load();
				return state.getProperty(key,def);
			}
		}catch(Throwable t){
			return def;
		}
	}

	/** Persist a state fact - rides the same debounced atomic write as everything else
	 *
	 * @param key   - property name
	 * @param value - the fact, or null to forget it
	 */
	public static void setState(String key,String value){
		try{
			synchronized(lock){
				load();
				// A null value removes the key rather than storing an empty string.
				if(value==null)
					state.remove(key);
				else
					state.put(key,value);
				dirty=true;
				startFlusher();
			}
		}catch(Throwable t){
			Log.log("SERVER",1,"AS2 v1 usage state could not be kept: "+t);
		}
	}

	/** Write pending changes atomically */
	public static void flush(){
		// The XML string is built under the lock and the disk write happens outside it, so
		// recorders never wait on IO. Clearing dirty here means a record arriving during the write
		// sets it again and is picked up on the next pass.
		try{
			String xml=null;
			synchronized(lock){
				if(dirty==false || pairs==null)
					return;
				Properties out=new Properties();
				out.put("version","1");
				// pairs are written as a vector - load() rebuilds their keys
				Vector v=new Vector();
				Enumeration en=pairs.elements();
				while(en.hasMoreElements())
					v.addElement(((Properties)en.nextElement()).clone());
				out.put("pairs",v);
				out.put("days",days.clone());
				out.put("certs",certs.clone());
				out.put("state",state.clone());
				xml=Common.getXMLString(out,"as2v1_usage",null);
				dirty=false;
			}
			// The file is written to a sibling .tmp, synced and then moved over the real file, so
			// a crash mid-write leaves the previous file in place.
			File_S f=new File_S(path());
			File_S tmp=new File_S(f.getPath()+".tmp");
			FileOutputStream fout=new FileOutputStream(tmp);
			try{
				fout.write(xml.getBytes("UTF8"));
				fout.getFD().sync();
			}finally{
				fout.close();
			}
			try{
				Files.move(tmp.toPath(),f.toPath(),StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);
			}catch(AtomicMoveNotSupportedException nsme){
				// fall back to a plain replace rather than lose the write
				Files.move(tmp.toPath(),f.toPath(),StandardCopyOption.REPLACE_EXISTING);
			}
		}catch(Throwable t){
			// The snapshot was already taken and dirty cleared, so it must be set again or the
			// unwritten changes would wait for some later record.
			synchronized(lock){
				dirty=true; // try again next pass
			}
			Log.log("SERVER",1,"AS2 v1 usage could not be written to "+path()+": "+t);
		}
	}

	public static String path(){
		return ConfigFolder.path()+"as2v1_usage.XML";
	}

	// ---- internals ----

	/** Who gets to record - never a job broker, and never when a remote job broker is configured */
	static boolean thisJvmRecords(){
		if(JobBroker.THIS_IS_JOB_BROKER==true)
			return false;
		// Only the exact string "true" disables recording; any other value keeps it on.
		return System.getProperty("crushmft.remote_job_broker","false").equals("true")==false;
	}

	/** Fold one record into memory - debounced writer does the IO
	 *
	 * @param day_counter - in | receipts | out - null skips the daily roll-up
	 */
	private static void record(String key,Properties p,String outcome,String day_counter,String cert_pem){
		// Caller must not hold lock for long elsewhere; every public entry point funnels through
		// this one lock, and load() must run first because the maps are null until then.
		long now=System.currentTimeMillis();
		synchronized(lock){
			load();
			Properties pair=(Properties)pairs.get(key);
			if(pair==null){
				if(pairs.size()>=MAX_PAIRS)
					evictOldest();
				pair=new Properties();
				pair.put("first",""+now);
				pairs.put(key,pair);
			}
			// Read before putAll so the stored fingerprint list is the base that the new
			// fingerprint is prepended to.
			String fps=pair.getProperty("signer_sha256s","");
			pair.putAll(p); // latest fields win
			pair.put("last",""+now);
			// mdn_ok and mdn_mismatch from sent() land here as their own pair counters and, with a
			// null day_counter, never reach the daily roll-up.
			if(outcome.equals("ok") || outcome.equals("sent"))
				increment(pair,"count");
			else if(outcome.equals("failed"))
				increment(pair,"failed");
			else // any other outcome counts under its own name
				increment(pair,outcome);

			// keep the four newest distinct signer fingerprints per pair
			String fp=p.getProperty("signer_sha256","");
			if(fp.equals("")==false && fps.indexOf(fp)<0){
				fps=fps.equals("")?fp:fp+","+fps;
				if(fps.split(",").length>4)
					fps=fps.substring(0,fps.lastIndexOf(","));
			}
			if(fps.equals("")==false)
				pair.put("signer_sha256s",fps);
			// A PEM is captured only for the first sighting of a fingerprint and only while fewer
			// than MAX_CERTS are held; later PEMs for that fingerprint are not stored.
			if(cert_pem!=null && fp.equals("")==false && certs.containsKey(fp)==false && certs.size()<MAX_CERTS)
				certs.put(fp,cert_pem);

			if(day_counter!=null){
				String day=new SimpleDateFormat("yyyyMMdd").format(new Date(now));
				Properties d=(Properties)days.get(day);
				if(d==null){
					d=new Properties();
					days.put(day,d);
					// Trimming runs only when a new day bucket is created, so at most once per day
					// rather than on every record.
					trimDays(day);
				}
				// A failed outcome goes to the matching _failed counter, e.g. day_counter "out"
				// with outcome "failed" increments "out_failed".
				increment(d,outcome.equals("failed")?(day_counter+"_failed"):day_counter);
			}
			dirty=true;
			startFlusher();
		}
	}

	private static void load(){
		// A non-null pairs marks loading as done, even after a failed read, so an unreadable file
		// is not retried and the maps start empty.
		if(pairs!=null)
			return;
		pairs=new Properties();
		days=new Properties();
		certs=new Properties();
		state=new Properties();
		try{
			File_S f=new File_S(path());
			if(f.exists()==false)
				return;
			Object o=Common.readXMLObject(new ByteArrayInputStream(Files.readAllBytes(f.toPath())));
			if(!(o instanceof Properties in))
				return;
			if(in.get("pairs") instanceof Vector){
				Vector v=(Vector)in.get("pairs");
				for(int x=0;x<v.size();x++){
					if(v.elementAt(x) instanceof Properties==false)
						continue;
					Properties p=(Properties)v.elementAt(x);
					// rebuild the same key shapes record() uses - the two are one schema
					String dir=p.getProperty("dir","");
					// These three shapes must match the keys built in received() and sent(); a
					// mismatch would split one partner into two records after a restart.
					String key=dir.equals("out")?("out|"+p.getProperty("as2_from","")+"|"+p.getProperty("as2_to","")+"|"+p.getProperty("url",""))
							:dir.equals("receipt")?("receipt|"+p.getProperty("as2_from","")+"|"+p.getProperty("as2_to",""))
							:(dir+"|"+p.getProperty("as2_from","")+"|"+p.getProperty("as2_to","")+"|"+p.getProperty("server_group","")+"|"+p.getProperty("user","")+"|"+p.getProperty("path",""));
					pairs.put(key,p);
				}
			}
			if(in.get("days") instanceof Properties)
				days=(Properties)in.get("days");
			if(in.get("certs") instanceof Properties)
				certs=(Properties)in.get("certs");
			if(in.get("state") instanceof Properties)
				state=(Properties)in.get("state");
		}catch(Throwable t){
			Log.log("SERVER",0,"AS2 v1 usage "+path()+" could not be read and starts empty: "+t);
		}
	}

	private static void startFlusher(){
		// Only one flusher ever starts; callers hold lock, so two threads cannot both see it null.
		if(flusher!=null)
			return;
		flusher=new Thread(new Runnable(){
			public void run(){
				while(true){
					try{
						Thread.sleep(FLUSH_MS);
						flush();
					}catch(Throwable t){
						// keep the loop running
					}
				}
			}
		},"AS2v1-usage");
		// Daemon so the flusher never keeps the JVM alive; changes within the last FLUSH_MS can be
		// lost on exit.
		flusher.setDaemon(true);
		flusher.setPriority(Thread.MIN_PRIORITY);
		flusher.start();
	}

	private static void evictOldest(){
		String oldest=null;
		long oldest_last=Long.MAX_VALUE;
		Enumeration en=pairs.keys();
		while(en.hasMoreElements()){
			String k=en.nextElement().toString();
			// A pair with no readable last counts as 0 and is evicted first; on a tie the first
			// one enumerated goes.
			long last=lg(((Properties)pairs.get(k)).getProperty("last","0"));
			if(last<oldest_last){
				oldest_last=last;
				oldest=k;
			}
		}
		if(oldest!=null)
			pairs.remove(oldest);
	}

	private static void trimDays(String today){
		// yyyyMMdd is fixed width, so a string compare orders days correctly; with KEEP_DAYS 35
		// anything older than 35 days before now is dropped.
		String cutoff=new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()-KEEP_DAYS*86400000L));
		Enumeration en=days.keys();
		Vector old=new Vector();
		while(en.hasMoreElements()){
			String k=en.nextElement().toString();
			if(k.compareTo(cutoff)<0)
				old.addElement(k);
		}
		for(int x=0;x<old.size();x++)
			days.remove(old.elementAt(x));
	}

	private static void increment(Properties p,String key){
		p.put(key,""+(lg(p.getProperty(key,"0"))+1));
	}

	private static long lg(String s){
		try{
			return Long.parseLong(s.trim());
		}catch(Exception e){
			return 0;
		}
	}

	/** Unwrap a quoted AS2 id, then drop an embedded password - everything after -_- */
	static String id(String s){
		s=s==null?"":s.trim();
		// a quoted id carries its inner quotes escaped
		if(s.length()>=2 && s.startsWith("\"") && s.endsWith("\""))
			s=s.substring(1,s.length()-1).replace("\\\"","\"");
		if(s.indexOf("-_-")>=0)
			s=s.substring(0,s.indexOf("-_-"));
		return text(s);
	}

	/** Strip fragment and query so tokens in them are never stored */
	static String url(String s){
		s=s==null?"":s.trim();
		if(s.indexOf('#')>=0)
			s=s.substring(0,s.indexOf('#'));
		if(s.indexOf('?')>=0)
			s=s.substring(0,s.indexOf('?'));
		// drop 'user:pass@' credentials from the authority too
		int scheme=s.indexOf("://");
		if(scheme>=0){
			int end=s.indexOf('/',scheme+3);
			if(end<0)
				end=s.length();
			int at=s.lastIndexOf('@',end-1);
			if(at>scheme)
				s=s.substring(0,scheme+3)+s.substring(at+1);
		}
		return text(s);
	}

	/** Every stored string goes through here - control characters become spaces and the length is capped at MAX_TEXT */
	static String text(String s){
		if(s==null)
			return "";
		StringBuffer sb=new StringBuffer();
		// Output is capped at MAX_TEXT characters; tabs, newlines and DEL become spaces.
		for(int x=0;x<s.length() && sb.length()<MAX_TEXT;x++){
			char c=s.charAt(x);
			sb.append(c<32 || c==127 ? ' ' : c);
		}
		return sb.toString();
	}

	private static void copy(Properties from,String from_key,Properties to,String to_key){
		String v=from.getProperty(from_key,"");
		if(v.equals("")==false)
			to.put(to_key,text(v));
	}

	/** encryptType is a NUMBER, not a name - 0/1 none, 2 3des, 3-7 rc2,
	 * 8-10 aes128/192/256, 11-14 rc4, 15 des, anything else unknown */
	static String cipher(String type){
		// An empty type counts as none; the value is compared as given, without trimming.
		if(type.equals("0") || type.equals("1") || type.equals(""))
			return "none";
		if(type.equals("2"))
			return "3des";
		if(type.equals("3") || type.equals("4") || type.equals("5") || type.equals("6") || type.equals("7"))
			return "rc2";
		if(type.equals("8"))
			return "aes128";
		if(type.equals("9"))
			return "aes192";
		if(type.equals("10"))
			return "aes256";
		if(type.equals("11") || type.equals("12") || type.equals("13") || type.equals("14"))
			return "rc4";
		if(type.equals("15"))
			return "des";
		return "unknown";
	}

	/** A CrushClient user agent, or a Message-ID in the AS2-<digits>-<3 chars>@ form */
	static boolean legacyBraneVik(Properties as2Info){
		if(as2Info.getProperty("user-agent","").startsWith("CrushClient"))
			return true;
		String mid=as2Info.getProperty("message-id","").trim();
		if(mid.startsWith("<"))
			mid=mid.substring(1);
		// Matches e.g. <AS2-1234567890-abc@host>: at least ten digits, then exactly three letters
		// or digits before the @.
		return mid.matches("AS2-[0-9]{10,}-[A-Za-z0-9]{3}@.*");
	}
}
