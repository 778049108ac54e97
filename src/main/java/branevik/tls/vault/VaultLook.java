package branevik.tls.vault;

import com.branevik.client.Common;
import com.branevik.client.vault.Vault;
import com.branevik.client.vault.VaultSaid;
import com.branevik.utils.json.JSONObject;

import branevik.handlers.Log;
import branevik.licensing.Licensing;
import branevik.licensing.core.Feature;
import branevik.migrate.Rehearsal;
import branevik.server.ServerStatus;
import branevik.server.daemon.TlsKeystoreWatch;
import branevik.tls.TlsForVault;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

// Each vault certificate is checked on its own timer and when a person presses the button: the version its
// vault has right now is put beside the one in use. A version already taken is not taken again, and a
// version refused is not fetched again on every timer. While the vault cannot be read, the certificate in
// use keeps serving.
public class VaultLook{

	static long started=System.currentTimeMillis();
	static volatile boolean busy=false;
	static volatile long last_scan=0;
	// The version in use and the next look of certificates kept in memory only: they have no row, only this.
	static final ConcurrentHashMap<String,String> mem_version=new ConcurrentHashMap<String,String>();
	static final ConcurrentHashMap<String,Long> mem_next=new ConcurrentHashMap<String,Long>();
	// When a certificate's failure was last alerted, so that alerts come at most once a day.
	static final ConcurrentHashMap<String,Long> alerted=new ConcurrentHashMap<String,Long>();

	// How often this certificate looks at its vault, in minutes (five to a week).
	public static long every(Properties cert){

		long minutes=60;
		try{
			minutes=Long.parseLong(cert.getProperty("every_minutes","60").trim());
		}catch(Exception e){
		}
		return Math.max(5,Math.min(minutes,10080));
	}

	// Shortened strings for display (versions are long).
	public static String shortVersion(String v){
		return Vault.shortVersion(v);
	}

	// Whether this server's license has certificates from vaults. A failing check is treated as 'no'.
	public static boolean licensed(){

		try{	
			return Licensing.has(Feature.CERT_VAULTS);
		}catch(Throwable t){
			return false;
		}
	}

	// Only the current master server, outside DMZ mode, looks at the vaults.
	static boolean mine(){

		return !Common.dmz_mode && System.getProperty("serverbeat.current_master","true").equals("true");
	}

	static long now(){

		return System.currentTimeMillis();
	}

	static long num(Properties cert,String key){

		try{
			return Long.parseLong(cert.getProperty(key,"0"));
		}catch(Exception e){
			return 0;
		}
	}

	// What is due: a vault certificate whose timer has run out - and after startup, none kept in the settings
	// for the first three minutes (or less, by crushmft.vault.first_look_ms). The license is checked later.
	static boolean due(Properties cert,long now){

		String name=cert.getProperty("name","");
		if(name.equals("") || cert.getProperty("auto","true").equals("false")){
			return false;
		}
		if(TlsForVault.row(name)==null){
			return false;
		}
		if(TlsForVault.memoryOnly(name)){
			// Memory-only certificates keep their timer here.
			Long next=mem_next.get(name);
			return next==null || now>=next;
		}
		if(!mine()){
			return false;
		}
		if(now-started < Math.min(180000,Long.getLong("crushmft.vault.first_look_ms",180000))){
			return false;
		}
		return now>=num(cert,"next_check");
	}

	// At most every five seconds: all certificates that are due are looked at, one after the next, on a
	// background thread; a second pass starts only when the first is done.
	public static void tick(){

		long now=now();
		if(busy || now-last_scan<5000 || ServerStatus.thisObj==null || Common.dmz_mode){
			return;
		}
		last_scan=now;

		try{
			if(Rehearsal.on()){
				return;
			}
		}catch(Throwable t){
		}

		Vector<Properties> todo=new Vector<Properties>();
		Vector<Properties> list=new Vector<Properties>(VaultSettings.certs());
		for(int x=0;x<list.size();x++){
			if(due(list.elementAt(x),now)){
				todo.addElement(list.elementAt(x));
			}
		}
		if(todo.isEmpty()){
			return;
		}

		if(!licensed()){
			// Not licensed: the certificate in use stays in use and the next look is an hour away.
			for(int x=0;x<todo.size();x++){
				Properties cert=todo.elementAt(x);
				if(TlsForVault.memoryOnly(cert.getProperty("name"))){
					mem_next.put(cert.getProperty("name"),now+3600000);
				}else{
					cert.put("next_check",""+(now+3600000));
				}
				cert.put("state","license");
				cert.put("state_words","Not looked at: this server's license does not include certificates from vaults (Enterprise).");
			}
			return;
		}

		busy=true;
		Thread t=new Thread(new Runnable(){
			public void run(){
				try{
					for(int x=0;x<todo.size();x++){
						try{
							look(todo.elementAt(x),false,false,"the server");
						}catch(Throwable e){
							Log.log("SERVER",0,"Vault: the look at "+todo.elementAt(x).getProperty("name")+" failed: "+e);
						}
					}
					VaultHistory.prune();
				}finally{
					busy=false;
				}
			}
		},"Vault looks");
		t.setDaemon(true);
		t.start();
	}

	// One look at one vault certificate. 'manual' (button, test): 'user' says by whom; 'anyway' takes a
	// version that was refused before.
	//
	// The whole look runs under the lock of that certificate, so two looks at the same time do not both
	// fetch from the vault.
	public static JSONObject look(Properties cert,boolean manual,boolean anyway,String user){

		String name=cert.getProperty("name","");
		boolean memory=TlsForVault.memoryOnly(name);
		synchronized(lockFor(name)){

		Vault vault;
		try{
			vault=Vault.profile(cert.getProperty("profile",""));
		}catch(VaultSaid s){
			return failed(cert,VaultSaid.setup(s.getMessage(),"Make the KeyVault connection profile again in Connection Profiles, or choose another (Change)."),manual);
		}
		String object=cert.getProperty("object","");
		// A pinned certificate asks for its own version; otherwise the newest is asked for.
		boolean pinned=cert.getProperty("follow","latest").equals("pinned");
		Vault.Ver ver;
		try{
			ver=vault.check(object,pinned?cert.getProperty("version",""):null);
		}catch(VaultSaid s){
			return s.code.equals("refused") ? refused(cert,s,"",manual) : failed(cert,s,manual);
		}catch(Exception e){
			return failed(cert,VaultSaid.reach(title(vault)+" could not be reached: "+clean(e),"Check the address, the network and any proxy."),manual);
		}

		// The version in use: from the settings row, or for a memory-kept certificate from the map.
		String in_use = memory ? mem_version.get(name) : cert.getProperty("version","");
		boolean have = memory ? TlsForVault.inMemory(name) : TlsForVault.leaf(name)!=null;
		if(have && ver.version.equals(in_use)){
			return ok(cert,ver,manual);
		}
		if(!ver.wait.equals("")){
			return waiting(cert,ver,VaultSaid.waiting(ver.wait),manual);
		}
		boolean take_anyway=anyway && ver.version.equals(cert.getProperty("refused_version",""));
		if(!take_anyway && !manual && ver.version.equals(cert.getProperty("refused_version","")) && have){
			// The newest version was refused before: it is not fetched again on the timer.
			cert.put("checked",""+now());
			schedule(cert,memory,every(cert)*60000L);
			String why=cert.getProperty("refused_why","The vault's newest version was refused.");
			return result("refused",why,ver.version);
		}

		VaultMaterial.Parsed got;
		try{
			got=VaultMaterial.parse(vault.fetch(object,ver),ver.key_pass);
		}catch(VaultSaid s){
			return s.code.equals("refused") ? refused(cert,s,ver.version,manual) : failed(cert,s,manual);
		}catch(Exception e){
			return failed(cert,VaultSaid.reach(title(vault)+" could not be read: "+clean(e),""),manual);
		}
		return take(cert,vault,got,ver,take_anyway,manual,user);
		}
	}

	// One lock per certificate, created on demand.
	static final ConcurrentHashMap<String,Object> locks=new ConcurrentHashMap<String,Object>();

	static Object lockFor(String name){

		locks.putIfAbsent(name.toLowerCase(),new Object());
		return locks.get(name.toLowerCase());
	}

	static String title(Vault v){

		return v.name()+" ("+v.vendorName()+")";
	}

	// A failure's message without its leading 'Error OAUTH/AWS/KEYVAULT: ' label.
	static String clean(Exception e){

		String m=e.getMessage()==null?e.toString():e.getMessage();
		m=m.replaceFirst("^Error (OAUTH|AWS|KEYVAULT): ","");
		return m;
	}

	// Putting a fetched version in use. It must be valid now, and - unless 'anyway' - while the certificate
	// is in use it must cover every name the version in use covers.
	static JSONObject take(Properties cert,Vault vault,VaultMaterial.Parsed got,Vault.Ver ver,boolean anyway,boolean manual,String user){

		String name=cert.getProperty("name","");
		boolean memory=TlsForVault.memoryOnly(name);
		X509Certificate leaf=got.chain[0];
		try{
			leaf.checkValidity();
		}catch(CertificateExpiredException e){
			return refused(cert,VaultSaid.refused("Version "+shortVersion(ver.version)+" in the vault ended on "+leaf.getNotAfter()+".","Put a current certificate in the vault."),ver.version,manual);
		}catch(CertificateNotYetValidException e){
			return waiting(cert,ver,VaultSaid.waiting("Version "+shortVersion(ver.version)+" is valid only from "+leaf.getNotBefore()+"."),manual);
		}
		X509Certificate[] chain=TlsForVault.complete(got.chain);
		if(!anyway && TlsForVault.inUse(name)){
			X509Certificate old=TlsForVault.leaf(name);
			if(old!=null){
				Vector<String> have=TlsForVault.names(old);
				Vector<String> will=TlsForVault.names(leaf);
				Vector<String> lost=notCovered(have,will);
				if(!lost.isEmpty()){
					return refused(cert,VaultSaid.refused("Version "+shortVersion(ver.version)+" in the vault does not cover "+String.join(", ",lost)+", which the version in use covers and a port serves ("+TlsForVault.usedWords(name)+").","Put a version with those names in the vault, or press Use it anyway."),ver.version,manual);
				}
			}
		}
		String why="version "+shortVersion(ver.version)+" of "+cert.getProperty("object","")+" from "+title(vault)+(manual?", taken by "+user:", taken by itself");
		String done;
		try{
			if(memory){
				done=TlsForVault.putMemory(name,got.key,chain);
				mem_version.put(name,ver.version);
			}else{
				TlsForVault.keep(name,null,null,got.key,chain,why,user);
				done="kept as a new version of "+name+"; the ports that serve it take it up within seconds";
			}
		}catch(Exception e){
			return refused(cert,VaultSaid.refused("Version "+shortVersion(ver.version)+" could not be put in use: "+clean(e),""),ver.version,manual);
		}
		cert.put("version",ver.version);
		cert.put("taken",""+now());
		cert.put("checked",""+now());
		cert.remove("refused_version");
		cert.remove("refused_why");
		cert.put("fails","0");
		cert.remove("first_fail");
		cert.put("last_error","");
		cert.put("state","ok");
		cert.put("state_words","Version "+shortVersion(ver.version)+" in use since "+Instant.now().toString().substring(0,16).replace('T',' ')+" UTC.");
		alerted.remove(name);
		schedule(cert,memory,every(cert)*60000L);
		String words="Version "+shortVersion(ver.version)+" taken ("+got.shape+"): "+TlsKeystoreWatch.describe(leaf)+"; "+done+".";
		VaultHistory.add(name,"taken",words,ver.version);
		Log.log("SERVER",0,"Vault: "+name+": "+words);
		persist(cert,memory,"certificate "+name+": "+why);
		return result("taken",words,ver.version);
	}

	// The old names that the new ones do not cover - the same name (ignoring case) or by one level of
	// *.wildcard.
	public static Vector<String> notCovered(Vector<String> old_names,Vector<String> new_names){

		Vector<String> lost=new Vector<String>();
		for(int x=0;x<old_names.size();x++){
			String n=old_names.elementAt(x).toLowerCase();
			boolean ok=false;
			for(int i=0;i<new_names.size();i++){
				String w=new_names.elementAt(i).toLowerCase();
				if(w.equals(n)){
					ok=true;
					break;
				}
				if(w.startsWith("*.") && !n.startsWith("*.") && n.endsWith(w.substring(1)) && n.substring(0,n.length()-(w.length()-1)).indexOf('.')<0 && n.length()>(w.length()-1)){
					ok=true;
					break;
				}
			}
			if(!ok){
				lost.addElement(old_names.elementAt(x));
			}
		}
		return lost;
	}

	// The vault's version is the version in use: the state goes back to ok.
	static JSONObject ok(Properties cert,Vault.Ver ver,boolean manual){

		String name=cert.getProperty("name","");
		boolean memory=TlsForVault.memoryOnly(name);
		boolean changed=!cert.getProperty("fails","0").equals("0") || !cert.getProperty("state","").equals("ok");
		cert.put("checked",""+now());
		cert.put("fails","0");
		cert.remove("first_fail");
		cert.put("last_error","");
		cert.put("state","ok");
		cert.put("state_words","Version "+shortVersion(ver.version)+" is the vault's newest"+(cert.getProperty("follow","latest").equals("pinned")?" (only this version is used)":"")+".");
		alerted.remove(name);
		schedule(cert,memory,every(cert)*60000L);
		VaultHistory.add(name,"ok","The version in use is the vault's"+(cert.getProperty("follow","latest").equals("pinned")?" (only this version).":" newest."),ver.version);
		if(changed){
			persist(cert,memory,"certificate "+name+" read from its vault again");
		}
		return result("ok",cert.getProperty("state_words"),ver.version);
	}

	// The vault's version is not usable yet: not a failure; the version in use stays.
	static JSONObject waiting(Properties cert,Vault.Ver ver,VaultSaid s,boolean manual){

		String name=cert.getProperty("name","");
		boolean memory=TlsForVault.memoryOnly(name);
		cert.put("checked",""+now());
		cert.put("state","waiting");
		cert.put("state_words",s.getMessage()+" The version in use stays.");
		// Look again at least once an hour.
		schedule(cert,memory,Math.min(every(cert),60)*60000L);
		VaultHistory.add(name,"waiting",s.getMessage(),ver.version);
		return result("waiting",cert.getProperty("state_words"),ver.version);
	}

	// A refused version. Remembered so that the same one is not fetched again on the timer; logged and
	// alerted only the first time.
	static JSONObject refused(Properties cert,VaultSaid s,String version,boolean manual){

		String name=cert.getProperty("name","");
		boolean memory=TlsForVault.memoryOnly(name);
		boolean again=version.equals(cert.getProperty("refused_version","")) && !version.equals("");
		cert.put("checked",""+now());
		cert.put("refused_version",version);
		cert.put("refused_why",s.words());
		cert.put("state","refused");
		cert.put("state_words",s.words());
		schedule(cert,memory,every(cert)*60000L);
		VaultHistory.add(name,"refused",s.words(),version);
		if(!again){
			Log.log("SERVER",0,"Vault: "+name+": "+s.words());
			TlsForVault.alert("vault_refused","The certificate "+TlsForVault.title(name)+" was not taken from its vault: "+s.words(),name);
		}
		persist(cert,memory,"certificate "+name+": a version from its vault refused");
		JSONObject rr=result("refused",s.words(),version);
		rr.put("help",s.help);
		return rr;
	}

	// The vault could not be read. Alerts go out, at most once a day, when the certificate in use ends
	// within two weeks, the failures last over a day, the setup is wrong, or a memory-kept certificate has
	// nothing in use.
	static JSONObject failed(Properties cert,VaultSaid s,boolean manual){

		String name=cert.getProperty("name","");
		boolean memory=TlsForVault.memoryOnly(name);
		long now=now();
		int fails=(int)num(cert,"fails")+1;
		cert.put("fails",""+fails);
		if(num(cert,"first_fail")==0){
			cert.put("first_fail",""+now);
		}
		cert.put("checked",""+now);
		cert.put("last_error",s.words());
		cert.put("state","failed");
		boolean have=memory ? TlsForVault.inMemory(name) : TlsForVault.leaf(name)!=null;
		cert.put("state_words",s.words()+(have
			? " The version in use stays."
			: (memory ? " Until it answers, ports that use it serve the built-in certificate." : "")));
		// Retry after 5, then 15, then 60 minutes, but never later than the configured interval.
		long gap=fails==1 ? 5 : fails==2 ? 15 : 60;
		schedule(cert,memory,Math.min(gap,every(cert))*60000L);
		VaultHistory.add(name,"failed",s.words(),"");
		Log.log("SERVER",fails==1?0:1,"Vault: "+name+": "+s.words());

		X509Certificate leaf=TlsForVault.leaf(name);
		boolean soon=leaf!=null && leaf.getNotAfter().getTime()-now<14L*24*3600000;
		boolean long_down=now-num(cert,"first_fail")>24L*3600000;
		Long last=alerted.get(name);
		if((soon || long_down || s.code.equals("setup") || (memory && !have)) && (last==null || now-last>24L*3600000)){
			alerted.put(name,now);
			TlsForVault.alert("vault_failed","The certificate "+TlsForVault.title(name)+" could not be read from its vault"
					+(soon ? " and the one in use ends on "+leaf.getNotAfter() : "")+": "+s.words(),name);
		}
		// The settings are saved on the first failure, not on every one.
		if(fails==1 || s.code.equals("setup")){
			persist(cert,memory,"certificate "+name+": its vault could not be read");
		}
		JSONObject f=result("failed",cert.getProperty("state_words"),"");
		f.put("help",s.help);
		return f;
	}

	// The next look, 'in' milliseconds from now. Memory-kept certificates keep it in the map.
	static void schedule(Properties cert,boolean memory,long in){

		if(memory){
			mem_next.put(cert.getProperty("name",""),now()+in);
		}else{
			cert.put("next_check",""+(now()+in));
		}
	}

	// Saves the settings; 'why' goes with the vault settings.
	static void persist(Properties cert,boolean memory,String why){

		try{
			if(memory){
				ServerStatus.thisObj.save_server_settings(false);
			}else{
				VaultSettings.save(why);
			}
		}catch(Throwable t){
			Log.log("SERVER",1,"Vault: the settings could not be saved: "+t);
		}
	}

	// A look's result: a state, words and the version.
	static JSONObject result(String state,String words,String version){

		JSONObject r=new JSONObject();
		r.put("state",state);
		r.put("words",words);
		r.put("version",version);
		return r;
	}

	// Makes a memory-kept certificate due at the next tick.
	public static void soon(String name){

		mem_next.remove(name);
	}

	// Drops everything remembered about a certificate.
	public static void forget(String name){

		mem_version.remove(name);
		mem_next.remove(name);
		alerted.remove(name);
		VaultHistory.drop(name);
	}
}
