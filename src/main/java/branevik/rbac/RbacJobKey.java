/*
 * Gives the server one job signing key of at least 32 bytes, read from a Base64 file in the config
 * folder or, failing that, made from 32 random bytes, written to that file and sent to peer nodes
 * through SharedSessionReplicated. receive() stores a key sent by a peer in the same file. The key
 * stays cached in a static field, and key() and receive() lock on the class, so they never
 * interleave.
 */
package branevik.rbac;

import branevik.handlers.Common;
import branevik.handlers.ConfigFolder;
import branevik.handlers.Log;
import branevik.handlers.SharedSessionReplicated;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.Base64;

public class RbacJobKey{
	public static final String FILE="rbac_job.key";
	
	/**
	 * Null until key() or receive() sets it; once set, key() returns it without touching the file.
	 */
	static byte[] key=null;
	
	public static String path(){ return(ConfigFolder.path()+FILE); }
	
	public synchronized static byte[] key(){
		if(key!=null) return(key);
		File f=new File(path());
		try{
			// An empty file, or one of 1000 bytes or more, is not read, so a new key replaces it.
			if(f.exists() && f.length()>0 && f.length()<1000){
				byte[] b=new byte[(int)f.length()];
				FileInputStream in=new FileInputStream(f);
				try{
					int read=0, n=0;
					while(read<b.length){
						n=in.read(b, read, b.length-read);
						if(n<0) break;
						read+=n;
					}
				}finally{ in.close(); }
				
				byte[] k=Base64.getDecoder().decode(new String(b,"UTF8").trim());
				// A decoded key under 32 bytes falls through to making a new key.
				if(k.length>=32){ key=k; return(key); }
			}
			
			byte[] k=new byte[32];
			new SecureRandom().nextBytes(k);
			write(k);
			key=k;
			SharedSessionReplicated.send(Common.makeBoundary(), "branevik.rbac.jobkey", "info", Base64.getEncoder().encodeToString(k));
		}catch(Exception e){
			Log.log("SERVER", 0, "RBAC: "+path()+": "+e);
			throw new RuntimeException("job signing key unavailable: "+e.getMessage());
		}
		return(key);
	}
	
	static void write(byte[] k)throws Exception{
		// The key is written to a .new file and renamed over the real one, so the real file is
		// never left half written.
		File f=new File(path()+".new");
		FileOutputStream out=new FileOutputStream(f);
		try{
			out.write(Base64.getEncoder().encodeToString(k).getBytes("UTF8"));
		}finally{ out.close(); }
		try{
			// Clearing read and write for everyone and then granting them to the owner leaves the
			// file owner-only; failures are ignored.
			f.setReadable(false, false); f.setReadable(true, true);
			f.setWritable(false, false); f.setWritable(true, true);
		}catch(Exception e){}
		
		File real=new File(path());
		real.delete();
		if(!f.renameTo(real)) throw new Exception("could not put "+FILE+" in place");
	}
	
	public synchronized static void receive(Object o){
		if(!(o instanceof String)) return;
		try{
			byte[] k=Base64.getDecoder().decode(o.toString().trim());
			// Short keys from a peer are dropped without a log line.
			if(k.length<32) return;
			write(k);
			key=k;
		}catch(Exception e){ Log.log("SERVER", 0, e); }
	}
}
