package branevik.server;

import java.util.List;
import java.util.Properties;
import java.util.Vector;

import net.garnolia.client.krb5.Krb5Files;
import net.garnolia.client.krb5.Krb5Names;

/** What a keytab holds, without its keys: one row per entry. */
public class KeytabInfo {

	/**
	 * One Properties per entry: principal (with its realm), realm, kvno, enctype (its name) and timestamp (when it was written,
	 * in milliseconds). Throws with the reason when the file is missing or is not a keytab.
	 */
	public static Vector<Properties> read(String path) throws Exception {
		if(path == null || path.trim().equals("")) throw new Exception("no keytab file is named.");
		java.io.File f = new java.io.File(path.trim());
		if(!f.isFile()) throw new Exception(path + " does not exist or is not a file.");
		if(!f.canRead()) throw new Exception(path + " cannot be read by the server's account.");
		List<String[]> entries = Krb5Files.keytabListing(f.toPath());
		Vector<Properties> out = new Vector<Properties>();
		for(String[] e : entries) {
			Properties p = new Properties();
			p.put("principal", e[0]);
			p.put("realm", e[1]);
			p.put("kvno", e[2]);
			p.put("enctype", enctypeName(Integer.parseInt(e[3])));
			p.put("timestamp", e[4]);
			out.addElement(p);
		}
		return out;
	}

	/** The name of a Kerberos encryption type, as aes256-cts-hmac-sha1-96(18). */
	public static String enctypeName(int enctype) {
		return Krb5Names.etypeName(enctype);
	}
}
