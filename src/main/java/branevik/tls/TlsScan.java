/*
 * Gathers every key store path the settings use, from the server certificate, the port list, the
 * prefs of each named DMZ instance, plugin entries, the registered key store list and SNI files
 * lying beside stores already found. Each path is grouped under TlsKeystoreWatch.key with every
 * place and password pair that uses it, while a second map keeps the trimmed path first written
 * for each key. run turns each group into a Properties row: it reads the file once, tries each
 * distinct password pair, and records the certificate details and a state of ok, not_checked,
 * missing or refused. passwordsFor reuses the same collection to choose passwords for a single
 * path. afterStart runs one scan on a worker thread, and text flattens the rows into tab-separated
 * key=value lines.
 */
package branevik.tls;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.client.Worker;

import branevik.handlers.Log;
import branevik.server.ServerStatus;
import branevik.server.daemon.TlsKeystoreWatch;

import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Vector;

/** Lists every key store the settings name (server certificate, ports, DMZ
    instances, the LetsEncrypt plugin, registered key stores and SNI files
    beside them) and checks that each opens with the passwords set for it. */
public class TlsScan {

	/**
	 * Set by the first afterStart call that gets past the DMZ check, so later calls return at
	 * once. It stays set even when the worker fails to start.
	 */
	static volatile boolean started=false;

	/** Runs one scan in the background a minute after start and logs every key store that does not open. */
	public static void afterStart() {
		// In DMZ mode no scan is scheduled, and started is left false.
		if(started || Common.dmz_mode) return;
		started=true;
		try{
			Worker.startWorker(new Runnable(){
				@Override
				public void run(){
					try{
						Thread.sleep(60000L);
						Vector<Properties> rows=TlsScan.run();
						int bad=0;
						for(int x=0;x<rows.size();x++){
							Properties r=rows.elementAt(x);
							// Only missing and refused rows count as bad. The newline-joined uses
							// of each such row are logged joined by semicolons instead.
							if(r.getProperty("state", "").equals("ok") || r.getProperty("state", "").equals("not_checked")) continue;
							bad++;
							Log.log("SERVER", 0, "TLS scan: "+r.getProperty("path")+", used by "+r.getProperty("uses", "").replace('\n', ';')+": "+r.getProperty("words"));
						}
						// The summary is logged at level 0 when any row is bad, else at level 1.
						Log.log("SERVER", bad>0 ? 0 : 1, "TLS scan: "+rows.size()+" key store(s) named in the settings, "+bad+" that do not open as set.");
					}catch(Throwable t){
						Log.log("SERVER", 1, "TLS scan failed: "+t);
					}
				}
			}, "TLS scan");
		}catch(Throwable t){
			Log.log("SERVER", 1, "TLS scan could not start: "+t);
		}
	}

	/** The passwords the settings give for the key store at path: the first pair that opens it,
	    else the first pair named, or null when the settings do not name it. */
	public static String[] passwordsFor(String path) {
		// collect fills this map with the trimmed path as first written for each key, and that is
		// what samePath compares against.
		LinkedHashMap<String, String> paths=new LinkedHashMap<String, String>();
		LinkedHashMap<String, Vector<Use>> found=collect(paths);
		Iterator<String> it=found.keySet().iterator();
		while(it.hasNext()){
			String k=it.next();
			// The first group whose path matches ends the search, whether or not any of its pairs
			// opens the store.
			if(!TlsCertificates.samePath(paths.get(k), path)) continue;
			Vector<Use> uses=found.get(k);
			for(int x=0;x<uses.size();x++){
				// A null from check means the pair opens the store. Example: with uses (a,b) then
				// (c,d), where only (c,d) opens, the result is {c,d}; if neither opens, the result
				// is {a,b}.
				if(TlsSettingsCheck.check(path, uses.elementAt(x).keystore_pass, uses.elementAt(x).key_pass, false)==null) return new String[]{uses.elementAt(x).keystore_pass, uses.elementAt(x).key_pass};
			}
			return uses.size()==0 ? null : new String[]{uses.elementAt(0).keystore_pass, uses.elementAt(0).key_pass};
		}
		return null;
	}

	/**
	 * One place that names a key store. port marks uses by a listening port; sni copies only those
	 * uses, and row uses the flag to add the note from later.
	 */
	static class Use { String where; String keystore_pass; String key_pass; boolean port; }

	/**
	 * Sources are added in a fixed order, with SNI last so it can look beside every store found
	 * before it. The returned map and paths share keys in insertion order.
	 */
	static LinkedHashMap<String, Vector<Use>> collect(LinkedHashMap<String, String> paths) {
		LinkedHashMap<String, Vector<Use>> found=new LinkedHashMap<String, Vector<Use>>();
		ServerStatus thisObj=ServerStatus.thisObj;
		Properties s=ServerStatus.server_settings;
		// Default for both global passwords when unset: the lowercased appname property,
		// "branevik" when that is absent.
		String def=System.getProperty("appname", "BraneVik").toLowerCase();
		add(found, paths, s.getProperty("cert_path", "builtin"), "the server's certificate", s.getProperty("globalKeystorePass", def), s.getProperty("globalKeystoreCertPass", def), false);
		Vector list=ServerStatus.VG("server_list");
		for(int x=0;list!=null && x<list.size();x++){
			Properties it=(Properties)list.elementAt(x);
			String type=it.getProperty("serverType", "").toUpperCase();
			String where=TlsCertificates.portWords(type, it.getProperty("ip", ""), it.getProperty("port", ""));
			// A custom key store on a port wins. Otherwise only HTTPS, FTPS and PORTFORWARDS ports
			// fall back to the global certificate; other types with no custom store add nothing.
			// The DMZ check below runs either way.
			if(!it.getProperty("customKeystore", "").equals("")) add(found, paths, it.getProperty("customKeystore"), where, it.getProperty("customKeystorePass", ""), it.getProperty("customKeystoreCertPass", ""), true);
			else if(type.equals("HTTPS") || type.equals("FTPS") || type.equals("PORTFORWARDS")) add(found, paths, s.getProperty("cert_path", "builtin"), where, s.getProperty("globalKeystorePass", def), s.getProperty("globalKeystoreCertPass", def), true);
			if(type.indexOf("DMZ")>=0 && !it.getProperty("server_item_name", "").equals("")) dmz(found, paths, it.getProperty("server_item_name"), def);
		}
		plugins(found, paths, s.get("plugins"));
		Object rows=s.get("ssl_keystores");
		if(rows instanceof Vector){
			for(int x=0;x<((Vector)rows).size();x++){
				if(!(((Vector)rows).elementAt(x) instanceof Properties)) continue;
				Properties r=(Properties)((Vector)rows).elementAt(x);
				String pw=r.getProperty("password", "");
				// An empty key_password falls back to password, so password "p" with no
				// key_password gives the pair (p,p).
				add(found, paths, r.getProperty("path", ""), "the key store "+r.getProperty("name", "")+" (registered)", pw, r.getProperty("key_password", "").equals("") ? pw : r.getProperty("key_password", ""), false);
			}
		}
		sni(found, paths);
		return found;
	}

	static void add(LinkedHashMap<String, Vector<Use>> found, LinkedHashMap<String, String> paths, String path, String where, String ks, String key, boolean port) {
		if(path==null || path.trim().equals("")) return;
		String k=TlsKeystoreWatch.key(path.trim());
		// A later spelling that maps to the same key only appends a use; the first trimmed path is
		// kept. Repeated pairs are tolerated because row checks each pair once.
		if(!found.containsKey(k)){ found.put(k, new Vector<Use>()); paths.put(k, path.trim()); }
		Use u=new Use();
		u.where=where;
		u.keystore_pass=ks;
		u.key_pass=key;
		u.port=port;
		((Vector<Use>)found.get(k)).addElement(u);
	}

	static void dmz(LinkedHashMap<String, Vector<Use>> found, LinkedHashMap<String, String> paths, String name, String def) {
		Properties inst=TlsKeystoreWatch.dmzPrefs(name);
		if(inst==null) return;
		// A missing or non-Vector server_list is treated as empty.
		Vector items=(inst.get("server_list") instanceof Vector) ? (Vector)inst.get("server_list") : new Vector();
		for(int x=0;x<items.size();x++){
			Properties it=(Properties)items.elementAt(x);
			String type=it.getProperty("serverType", "").toUpperCase();
			// Unlike the main list, plain FTP ports count here too.
			if(!(type.equals("HTTPS") || type.equals("FTPS") || type.equals("FTP") || type.equals("PORTFORWARDS"))) continue;
			String where="DMZ "+name+": port "+type+" "+it.getProperty("ip", "")+":"+it.getProperty("port", "");
			if(!it.getProperty("customKeystore", "").equals("")) add(found, paths, it.getProperty("customKeystore"), where, it.getProperty("customKeystorePass", ""), it.getProperty("customKeystoreCertPass", ""), true);
			else add(found, paths, inst.getProperty("cert_path", "builtin"), where, inst.getProperty("globalKeystorePass", def), inst.getProperty("globalKeystoreCertPass", def), true);
		}
	}

	static void plugins(LinkedHashMap<String, Vector<Use>> found, LinkedHashMap<String, String> paths, Object o) {
		if(o instanceof Vector){
			// Nested Vectors are walked recursively; entries of any other type are ignored.
			for(int x=0;x<((Vector)o).size();x++) plugins(found, paths, ((Vector)o).elementAt(x));
		}else if(o instanceof Properties){
			Properties p=(Properties)o;
			// Only entries whose pluginName is LetsEncrypt, in any case, and that have a
			// keystore_path are used.
			if(!p.getProperty("pluginName", "").equalsIgnoreCase("LetsEncrypt") || p.getProperty("keystore_path", "").equals("")) return;
			String ks=p.getProperty("keystore_pass", "");
			add(found, paths, p.getProperty("keystore_path"), "the LetsEncrypt plugin"+(p.getProperty("subItem", "").equals("") ? "" : " ("+p.getProperty("subItem")+")"), ks, p.getProperty("key_pass", "").equals("") ? ks : p.getProperty("key_pass"), false);
		}
	}

	/** Adds the per-host files (host_name) lying beside each key store, used by the same ports. */
	static void sni(LinkedHashMap<String, Vector<Use>> found, LinkedHashMap<String, String> paths) {
		// The keys are copied first because add inserts into found inside the loop. Files added
		// here are not in the copy, so their own neighbours are never scanned.
		Vector<String> keys=new Vector<String>(found.keySet());
		for(int x=0;x<keys.size();x++){
			String path=paths.get(keys.elementAt(x));
			File_S f=TlsKeystoreWatch.file(path);
			if(f==null || f.getParentFile()==null) continue;
			File_S[] list=(File_S[])f.getParentFile().listFiles();
			if(list==null) continue;
			String suffix="_"+f.getName();
			Vector<Use> uses=found.get(keys.elementAt(x));
			for(int i=0;i<list.length;i++){
				String n=list[i].getName();
				// For a store named store.jks, a file example.org_store.jks gives host
				// example.org. A file named exactly _store.jks, or a directory, is skipped.
				if(!n.endsWith(suffix) || n.equals(suffix) || !list[i].isFile()) continue;
				String host=n.substring(0, n.length()-suffix.length());
				// Each port use of the store gives the SNI file one use with the same passwords. A
				// store with no port uses adds no SNI entries.
				for(int u=0;u<uses.size();u++) if(uses.elementAt(u).port) add(found, paths, list[i].getPath(), "SNI "+host+" for "+uses.elementAt(u).where, uses.elementAt(u).keystore_pass, uses.elementAt(u).key_pass, true);
			}
		}
	}

	/** Every key store this install names, with what is known about each. */
	public static Vector<Properties> run() {
		LinkedHashMap<String, String> paths=new LinkedHashMap<String, String>();
		LinkedHashMap<String, Vector<Use>> found=collect(paths);
		Vector<Properties> out=new Vector<Properties>();
		Iterator<String> it=found.keySet().iterator();
		while(it.hasNext()){
			String k=it.next();
			out.addElement(row(paths.get(k), found.get(k)));
		}
		return out;
	}

	static Properties row(String path, Vector<Use> uses) {
		Properties r=new Properties();
		// Only the displayed path goes through safe. The raw path is still used for the lookups
		// and checks below.
		r.put("path", TlsKeystoreWatch.safe(path));
		StringBuffer where=new StringBuffer();
		boolean port=false;
		for(int x=0;x<uses.size();x++){
			where.append(x>0 ? "\n" : "").append(uses.elementAt(x).where);
			// Set when any use comes from a port; it decides whether later is appended to the
			// words.
			port=port || uses.elementAt(x).port;
		}
		r.put("uses", where.toString());
		TlsLastGood.Version lg=TlsLastGood.last(path);
		r.put("last_good", ""+(lg!=null));
		r.put("versions", ""+TlsLastGood.versions(path).size());
		// builtin, in any case, counts as ok before any file lookup.
		if(path.equalsIgnoreCase("builtin")){
			r.put("state", "ok");
			r.put("words", "The built-in certificate. Every client warns about it: it is for testing only.");
			return r;
		}
		File_S f=TlsKeystoreWatch.file(path);
		if(f==null){
			r.put("state", "not_checked");
			r.put("words", "Not a file on this server (a URL or a key store held in memory): it is checked when a port opens it.");
			return r;
		}
		if(!f.isFile()){
			r.put("state", "missing");
			r.put("reason", "not_found");
			r.put("words", TlsReasons.of("there is no file").text(TlsReasons.name(path))+(port ? later(lg) : ""));
			return r;
		}
		byte[] bytes;
		// The file is read once, and the same bytes are tried with every pair.
		try{ bytes=Files.readAllBytes(f.toPath()); }catch(Exception e){
			r.put("state", "refused");
			r.put("words", "The file could not be read: "+e);
			return r;
		}
		X509Certificate cert=null;
		String bad=null;
		String bad_where=null;
		HashSet<String> tried=new HashSet<String>();
		for(int x=0;x<uses.size();x++){
			Use u=uses.elementAt(x);
			// Pairs are compared as keystore pass, newline, key pass, so a repeated pair is
			// checked only once.
			if(!tried.add(u.keystore_pass+"\n"+u.key_pass)) continue;
			try{
				X509Certificate c=TlsKeystoreWatch.checkKeyStore(path, bytes, u.keystore_pass, u.key_pass); if(cert==null) cert=c;
			}catch(Exception e){
				// Only the first failure and its place are kept. Any failing pair makes the row
				// refused below, even when another pair opened the file, and the certificate
				// fields are still filled in that case.
				if(bad==null){ bad=e.getMessage()!=null ? e.getMessage() : e.toString(); bad_where=u.where; }
			}
		}
		if(cert!=null){
			r.put("subject", cert.getSubjectX500Principal().getName());
			r.put("issuer", cert.getIssuerX500Principal().getName());
			r.put("names", TlsServed.names(cert));
			r.put("not_after", ""+cert.getNotAfter().getTime());
			r.put("not_before", ""+cert.getNotBefore().getTime());
			// Whole days left, rounded down and printed as a double. With 1.5 days left this gives
			// "1.0"; two hours after expiry it gives "-1.0".
			r.put("days_left", ""+Math.floor((cert.getNotAfter().getTime()-System.currentTimeMillis())/86400000d));
			// If the fingerprint cannot be made, the key is simply left out.
			try{ r.put("fingerprint", TlsServed.fingerprint(cert)); }catch(Exception e){}
		}
		if(bad==null){
			r.put("state", "ok");
			r.put("words", "Opens with the passwords set for it.");
			return r;
		}
		TlsReasons.Reason reason=TlsReasons.of(bad);
		r.put("state", "refused");
		r.put("reason", reason.id);
		// The place prefix is added only when the store has more than one use.
		r.put("words", (uses.size() > 1 ? "For "+bad_where+": " : "")+reason.text(TlsReasons.name(path))+(port ? later(lg) : ""));
		r.put("raw", bad);
		return r;
	}

	static String later(TlsLastGood.Version lg) {
		// With a kept copy, the note names that copy's subject; without one, it warns that the
		// built-in certificate will be served.
		return " A port that already runs keeps the certificate it loaded before; at the next start it "+(lg!=null ? "serves the copy kept from before ("+lg.info.getProperty("subject", "")+")." : "serves the BUILT-IN certificate, which every client warns about.");
	}

	/**
	 * Keys follow the Properties enumeration order, so the column order is not fixed. Newlines in
	 * values become semicolons, every pair ends with a tab, and each row ends with a newline.
	 */
	public static String text(Vector<Properties> rows) {
		StringBuffer sb=new StringBuffer();
		for(int x=0;x<rows.size();x++){
			Properties r=rows.elementAt(x);
			Enumeration en=r.keys();
			while(en.hasMoreElements()){
				String k=en.nextElement().toString();
				sb.append(k).append('=').append(r.getProperty(k).replace('\n', ';')).append('\t');
			}
			sb.append('\n');
		}
		return sb.toString();
	}
}
