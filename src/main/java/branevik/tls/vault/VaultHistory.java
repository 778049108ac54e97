package branevik.tls.vault;

import com.branevik.client.File_S;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

import branevik.handlers.Log;
import branevik.tls.TlsForVault;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Iterator;
import java.util.Vector;

// The history of the vault looks: for each certificate a short list of the last looks, newest first. It
// is kept in its own file (vault/history.json under the TLS folder) rather than in the server settings.
// A repeated 'ok' for the same version only bumps the counter of the last line.
public class VaultHistory{

	static final int KEEP=30;
	static JSONObject all=null;

	static String path(){

		return TlsForVault.folder()+"vault"+"/"+"history.json";
	}

	static synchronized JSONObject load(){

		if(all!=null){
			return all;
		}
		all=new JSONObject();

		try{
			File_S f=new File_S(path());
			if(f.isFile()){
				Object oo=JSONValue.parse(new String(Files.readAllBytes(f.toPath()),StandardCharsets.UTF_8));
				if(oo instanceof JSONObject){
					all=(JSONObject)oo;
				}
			}
		}catch(Exception e){
			Log.log("SERVER",1,"Vault: the history could not be read: "+e);
		}
		return all;
	}

	// Records one look. An 'ok' with the same version as the last 'ok' line only bumps the counter of that
	// line (and its time); anything else adds a new line, keeping at most KEEP lines.
	public static synchronized void add(String name,String state,String words,String version){

		JSONObject all=load();
		JSONArray list= all.get(name) instanceof JSONArray ? (JSONArray)all.get(name) : new JSONArray();

		if(state.equals("ok") && list.size()>0 && list.get(0) instanceof JSONObject &&
		   "ok".equals(((JSONObject)list.get(0)).get("state")) &&
		   String.valueOf(((JSONObject)list.get(0)).get("version")).equals(version)){
			JSONObject last=(JSONObject)list.get(0);
			last.put("time",Instant.now().toString());
			last.put("count",Long.parseLong(String.valueOf(last.get("count")==null?"1":last.get("count")))+1);
		}else{
			JSONObject e=new JSONObject();
			e.put("time",Instant.now().toString());
			e.put("state",state);
			e.put("words",words);
			e.put("version",version);
			list.add(0,e);
			while(list.size()>KEEP){
				list.remove(list.size()-1);
			}
		}
		all.put(name,list);
		save();
	}

	public static synchronized JSONArray of(String name){

		JSONObject all=load();
		return all.get(name) instanceof JSONArray ? (JSONArray)all.get(name) : new JSONArray();
	}

	public static synchronized void drop(String name){

		if(load().remove(name)!=null){
			save();
		}
	}

	static void save(){

		try{
			File_S target=new File_S(path());
			target.getParentFile().mkdirs();
			File_S tmp=new File_S(path()+".tmp");
			Files.write(tmp.toPath(),all.toJSONString().getBytes(StandardCharsets.UTF_8));
			Files.move(tmp.toPath(),target.toPath(),StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);
		}catch(Exception e){
			Log.log("SERVER",1,"Vault: the history could not be written: "+e);
		}
	}

	// Certificates that no longer exist in the settings give back their lines.
	static synchronized void prune(){

		JSONObject all=load();
		boolean changed=false;
		Iterator it=new Vector(all.keySet()).iterator();
		while(it.hasNext()){
			String name=String.valueOf(it.next());
			if(VaultSettings.cert(name)==null){
				all.remove(name);
				changed=true;
			}
		}
		if(changed){
			save();
		}
	}
}
