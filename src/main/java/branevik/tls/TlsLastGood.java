package branevik.tls;

import com.branevik.client.Common;
import com.branevik.client.File_S;

import branevik.handlers.ConfigFolder;
import branevik.handlers.Log;
import branevik.server.daemon.TlsKeystoreWatch;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

// Keeps the last versions of each keystore that opened, together with the passwords they opened with,
// under keystores/versions/ in the config folder, one folder per keystore named from TlsKeystoreWatch#key(String).
// When a keystore no longer opens with the passwords set for it, standIn() serves the last version that did.
public class TlsLastGood{
	/** Versions kept per keystore. */
	public static final int KEEP = 3;

	/**
	 * Serialises served(), so version numbers from "next" and the shared cached info are not
	 * updated by two threads at once.
	 */
	static final Object lock = new Object();
	/**
	 * info.properties per keystore id, read from disk once and kept in step by writeInfo().
	 */
	static final ConcurrentHashMap<String, Properties> infos = new ConcurrentHashMap<String, Properties>();

	/** The keystores that do not open right now, with whether a kept version or the built-in certificate is served. */
	static final ConcurrentHashMap<String, Properties> notices = new ConcurrentHashMap<String, Properties>();

	/** What the last standIn() or builtin() on this thread did. */
	public static final ThreadLocal<String> outcome = new ThreadLocal<String>();

	/** Keystore bytes and passwords that were seen to open. */
	static final ConcurrentHashMap<String, Boolean> opens = new ConcurrentHashMap<String, Boolean>();

	public static class Version{
		public int n;
		public byte[] bytes;
		public String keystore_pass="";
		public String key_pass="";
		public Properties info=new Properties();
	}

	static String folder(){
		return ConfigFolder.path()+"keystores/versions/";
	}

	public static String id(String path){
		// Folder name: 12 bytes of SHA-256, so 24 hex characters.
		return hex(sha256(TlsKeystoreWatch.key(path).getBytes()), 12);
	}

	/** Whether versions of this keystore are kept: not for empty, built-in, inline or challenge keystores. */
	public static boolean keeps(String path){
		if(path==null) return false;
		String p=path.trim();
		if(p.equals("") || p.equalsIgnoreCase("builtin") || p.startsWith("{")) return false;
		if(p.toLowerCase().endsWith("tls_challenge.jks")) return false;
		return true;
	}

	/** Records the bytes a listener opened with these passwords as the version in service. A failure to
	 *  keep a version is logged. */
	public static void served(String path, byte[] bytes, String keystore_pass, String key_pass){
		if(!keeps(path) || bytes==null || bytes.length==0) return;
		// Nothing is kept in DMZ mode.
		if(Common.dmz_mode) return;
		String k=TlsKeystoreWatch.key(path);
		// The keystore opened, so any standing condition for it ends.
		notices.remove(k);
		try{
			synchronized(lock){
				String id=id(path);
				Properties info=info(id);
				// All 32 bytes of SHA-256, 64 hex characters.
				String sha=hex(sha256(bytes), 32);
				// Sixteen hex characters (8 bytes of SHA-256) over both passwords joined by a
				// newline, so the same bytes kept with other passwords count as a different
				// version. The passwords themselves are stored next to it (95-96) for standIn().
				String pw=hex(sha256((keystore_pass+"\n"+key_pass).getBytes("UTF8")), 8);
				int served=Integer.parseInt(info.getProperty("served", "0"));
				// A version already kept with the same bytes and passwords is marked as served, not stored again.
				int found=0;
				// Numbers whose files were dropped read as null and are skipped.
				for(int n=1; n<=Integer.parseInt(info.getProperty("next", "1"))-1; n++){
					Properties p=versionInfo(id, n);
					if(p!=null && p.getProperty("sha256", "").equals(sha) && p.getProperty("passwords", "").equals(pw)) found=n;
				}
				if(found>0){
					if(found!=served){ info.put("served", found+""); writeInfo(id, info); }
					return;
				}
				int n=Integer.parseInt(info.getProperty("next", "1"));
				new File_S(folder()+id+"/").mkdirs();
				Properties p=new Properties();
				p.put("path", path);
				p.put("sha256", sha);
				p.put("passwords", pw);
				p.put("keystore_pass", keystore_pass==null?"":keystore_pass);
				p.put("key_pass", key_pass==null?"":key_pass);
				p.put("time", System.currentTimeMillis()+"");
				describe(p, path, bytes, keystore_pass, key_pass);
				// The .ks is written before its .properties, and info last. versionInfo() returns
				// null without the .properties, so a half-written version is never listed or
				// served, and "next" advances only once both files exist.
				write(folder()+id+"/"+n+".ks", bytes);
				ByteArrayOutputStream baos=new ByteArrayOutputStream();
				p.store(baos, "design/83 8.6: a version of "+TlsKeystoreWatch.safe(path));
				write(folder()+id+"/"+n+".properties", baos.toByteArray());
				info.put("path", path);
				info.put("served", n+"");
				info.put("next", (n+1)+"");
				writeInfo(id, info);
				// Drop the versions older than the last KEEP.
				for(int old=n-KEEP; old>=1; old--){
					new File_S(folder()+id+"/"+old+".ks").delete();
					new File_S(folder()+id+"/"+old+".properties").delete();
				}
				Log.log("SERVER", 1, "TLS: kept version "+n+" of "+TlsKeystoreWatch.safe(path)+" ("+p.getProperty("subject", "")+") as the last one served.");
			}
		}catch(Exception e){
			Log.log("SERVER", 1, "TLS: the version of "+TlsKeystoreWatch.safe(path)+" in use could not be kept: "+e);
		}
	}

	static void describe(Properties p, String path, byte[] bytes, String keystore_pass, String key_pass){
		try{
			X509Certificate c=TlsKeystoreWatch.checkKeyStore(path, bytes, keystore_pass, key_pass);
			p.put("subject", c.getSubjectX500Principal().getName());
			p.put("issuer", c.getIssuerX500Principal().getName());
			p.put("serial", c.getSerialNumber().toString(16));
			p.put("not_after", c.getNotAfter().getTime()+"");
			p.put("fingerprint", hex(sha256(c.getEncoded()), 32));
		}catch(Exception e){
			// Certificate details are left out; only an empty subject is recorded.
			p.put("subject", "");
		}
	}

	/** The version in service, with the passwords it opens with, read from the version itself. */
	public static Version last(String path){
		if(!keeps(path)) return null;
		try{
			String id=id(path);
			Properties info=info(id);
			int n=Integer.parseInt(info.getProperty("served", "0"));
			// "served" 0 means no version has been kept yet.
			return n>0?version(id, n):null;
		}catch(Exception e){
			return null;
		}
	}

	/** Every kept version, newest first, with whether it is served and its certificate details. */
	public static java.util.Vector<Properties> versions(String path){
		java.util.Vector<Properties> v=new java.util.Vector<Properties>();
		if(!keeps(path)) return v;
		String id=id(path);
		Properties info=info(id);
		int next=Integer.parseInt(info.getProperty("next", "1"));
		// At most KEEP numbers below "next": with next=6, versions 5, 4 and 3.
		for(int n=next-1; n>=1 && n>=next-KEEP; n--){
			Properties p=versionInfo(id, n);
			if(p==null) continue;
			Properties o=new Properties();
			o.put("n", n+"");
			o.put("served", ""+info.getProperty("served", "").equals(n+""));
			for(String key: new String[]{"time", "subject", "issuer", "serial", "not_after", "fingerprint", "sha256"})
				o.put(key, p.getProperty(key, ""));
			v.addElement(o);
		}
		return v;
	}

	/** Every keystore that has kept versions. */
	public static java.util.Vector<String> paths(){
		java.util.Vector<String> v=new java.util.Vector<String>();
		File_S[] list=(File_S[])new File_S(folder()).listFiles();
		if(list==null) return v;
		for(int x=0; x<list.length; x++){
			if(!list[x].isDirectory()) continue;
			String p=info(list[x].getName()).getProperty("path", "");
			if(!p.equals("")) v.addElement(p);
		}
		return v;
	}

	static Version version(String id, int n){
		Properties p=versionInfo(id, n);
		if(p==null) return null;
		try{
			Version v=new Version();
			v.n=n;
			v.info=p;
			v.bytes=read(folder()+id+"/"+n+".ks");
			v.keystore_pass=p.getProperty("keystore_pass", "");
			v.key_pass=p.getProperty("key_pass", "");
			// Bytes that no longer match the recorded hash are not returned.
			if(!hex(sha256(v.bytes), 32).equals(p.getProperty("sha256", ""))) return null;
			return v;
		}catch(Exception e){
			return null;
		}
	}

	static Properties versionInfo(String id, int n){
		File_S f=new File_S(folder()+id+"/"+n+".properties");
		if(!f.isFile()) return null;
		try{
			Properties p=new Properties();
			InputStream in=new FileInputStream(f);
			try{ p.load(in); }finally{ in.close(); }
			return p;
		}catch(Exception e){
			return null;
		}
	}

	static Properties info(String id){
		Properties p=infos.get(id);
		if(p!=null) return p;
		p=new Properties();
		File_S f=new File_S(folder()+id+"/info.properties");
		if(f.isFile()){
			try{
				InputStream in=new FileInputStream(f);
				try{ p.load(in); }finally{ in.close(); }
			}catch(Exception e){
				Log.log("SERVER", 1, "TLS: "+f.getPath()+" could not be read: "+e);
			}
		}
		infos.put(id, p);
		return p;
	}

	static void writeInfo(String id, Properties info) throws Exception{
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		info.store(baos, "design/83 8.6");
		write(folder()+id+"/info.properties", baos.toByteArray());
		infos.put(id, info);
	}

	/** Returns null when the keystore opens with the given passwords or nothing can stand in for it.
	 *  Otherwise the last kept version that opens is put in its place, and the passwords to open that
	 *  version with are returned. */
	public static String[] standIn(String path, String keystore_pass, String key_pass){
		try{
			if(!keeps(path) || Common.dmz_mode) return null;
			String id=id(path);
			// No info file means nothing was ever kept, so the keystore is not even read.
			if(!new File_S(folder()+id+"/info.properties").isFile()) return null;
			byte[] now=currentBytes(path);
			// The cache key is the full SHA-256 of the bytes plus both passwords, so any change to
			// the file or the passwords is checked again.
			String verdict=now==null?null:hex(sha256(now), 32)+"\n"+keystore_pass+"\n"+key_pass;
			if(verdict!=null && opens.containsKey(verdict)) return null;
			String why=null;
			if(now==null) why="the file could not be read";
			else{
				try{
					TlsKeystoreWatch.checkKeyStore(path, now, keystore_pass, key_pass);
					// Remember what opened, so unchanged bytes and passwords are not checked again.
					if(opens.size()>1000) opens.clear();
					opens.put(verdict, Boolean.TRUE);
					return null;
				}catch(Exception e){
					why=e.getMessage();
				}
			}
			Version v=last(path);
			if(v==null) return null;
			// The kept version must still open itself; if it does not, null is returned and
			// nothing stands in.
			try{ TlsKeystoreWatch.checkKeyStore(path, v.bytes, v.keystore_pass, v.key_pass); }catch(Exception e){ return null; }
			// Publish the kept version as the keystore's entry when it differs from the file.
			if(now==null || !java.util.Arrays.equals(now, v.bytes))
				com.branevik.client.Common.System2.put("branevik.keystores."+TlsKeystoreWatch.key(path), TlsKeystoreWatch.entry(v.bytes));
			outcome.set("last_good");
			notice(path, "last_good", why, v.info.getProperty("subject", "")+", kept "+new java.util.Date(Long.parseLong(v.info.getProperty("time", "0"))));
			return new String[]{v.keystore_pass, v.key_pass};
		}catch(Throwable t){
			Log.log("SERVER", 1, "TLS: the last good copy of "+TlsKeystoreWatch.safe(path)+" could not be looked at: "+t);
			return null;
		}
	}

	static byte[] currentBytes(String path){
		// Bytes already held by TlsKeystoreWatch are preferred over the file on disk.
		byte[] b=TlsKeystoreWatch.cached(TlsKeystoreWatch.key(path));
		if(b!=null) return b;
		File_S f=TlsKeystoreWatch.file(path);
		if(f!=null && f.isFile()) try{ return read(f.getPath()); }catch(Exception e){}
		return null;
	}

	/** A listener serves the built-in certificate in place of the keystore. */
	public static void builtin(String path, String why){
		outcome.set("builtin");
		if(keeps(path)) notice(path, "builtin", why, "");
	}

	/** Records the standing condition of a keystore that does not open, and logs and alerts when it changes. */
	static void notice(String path, String what, String why, String detail){
		String k=TlsKeystoreWatch.key(path);
		Properties old=notices.get(k);
		Properties p=new Properties();
		p.put("path", path);
		p.put("what", what);
		// "since" keeps its first time while the condition stays the same; a switch between
		// last_good and builtin starts it again.
		p.put("since", old!=null && old.getProperty("what", "").equals(what)?old.getProperty("since"):System.currentTimeMillis()+"");
		p.put("reason", TlsReasons.of(why).id);
		p.put("words", TlsReasons.of(why).text(TlsReasons.name(path)));
		p.put("raw", why==null?"":why);
		p.put("detail", detail);
		notices.put(k, p);
		// Logs and alerts go out only when the condition is new or changes, not on every call.
		if(old==null || !old.getProperty("what", "").equals(what)){
			if(what.equals("last_good")) Log.log("SERVER", 0, "TLS: the keystore "+TlsKeystoreWatch.safe(path)+" does not open with the passwords set for it: "+TlsReasons.explain(why, path)+" It is served from the last copy that worked ("+detail+") until it is corrected.");
			else Log.log("SERVER", 0, "TLS: the keystore "+TlsKeystoreWatch.safe(path)+" does not open with the passwords set for it, and no earlier copy of it is kept: the BUILT-IN certificate is served in its place, which every client will warn about. "+TlsReasons.explain(why, path));
			TlsAlerts.now(what, what.equals("last_good")
				?"The certificate file "+TlsReasons.name(path)+" does not open with the passwords set for it: the last copy that worked is served instead. "+TlsReasons.of(why).text(TlsReasons.name(path))
				:"The certificate file "+TlsReasons.name(path)+" does not open with the passwords set for it, and no earlier copy is kept: the BUILT-IN certificate is served, which every client warns about. "+TlsReasons.of(why).text(TlsReasons.name(path)), "", path);
		}
	}

	/** Every keystore with a standing condition: a kept version served (last_good) or the built-in certificate (builtin). */
	public static java.util.Vector<Properties> notices(){
		return new java.util.Vector<Properties>(notices.values());
	}


	static void write(String path, byte[] b) throws Exception{
		File_S f=new File_S(path);
		// Bytes go to a ".saving" file that is then moved over the target, so with an atomic move
		// a reader sees the old file or the new one, never part of one.
		File_S tmp=new File_S(path+".saving");
		OutputStream out=new FileOutputStream(tmp);
		try{
			// The mode is restricted before any key bytes are written.
			restrict(tmp.getPath());
			out.write(b);
		}catch(Exception e){ out.close(); tmp.delete(); throw e; }finally{ out.close(); }
		try{
			java.nio.file.Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
		}catch(java.nio.file.AtomicMoveNotSupportedException e){
			// Where atomic moves are not supported, a plain replace is used.
			java.nio.file.Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}finally{ tmp.delete(); }
	}

	static byte[] read(String path) throws Exception{
		return java.nio.file.Files.readAllBytes(new File_S(path).toPath());
	}

	/** Owner only, since these files hold private keys. */
	static void restrict(String path){
		// A failure to restrict the mode is logged, and the file is still written.
		try{ Common.restrictFileMode(path, null); }catch(Throwable t){ Log.log("SERVER", 0, "TLS: the file mode of "+path+" could not be restricted to the owner, so it keeps the default permissions: "+t); }
	}

	public static byte[] sha256(byte[] b){
		try{
			return MessageDigest.getInstance("SHA-256").digest(b);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	public static String hex(byte[] b, int bytes){
		StringBuffer sb=new StringBuffer();
		// OR with 0x100 and dropping the first digit gives two digits per byte: 0x0a becomes
		// "10a", then "0a".
		for(int x=0; x<b.length && x<bytes; x++) sb.append(Integer.toHexString((b[x]&0xff)|0x100).substring(1));
		return sb.toString();
	}
}
