/*
 * Looks up a saved Kerberos credential by its trimmed name and requires it to name a principal and
 * a keytab that exists as a file. It logs in from that keytab and runs the Callable as that login,
 * returning the Callable's result. Each missing piece raises an Exception whose message tells the
 * user what to change.
 */
package branevik.server;

import java.util.Properties;
import java.util.concurrent.Callable;

/** Runs code as the principal of a saved Kerberos credential, logged in with
    the credential's keytab. */
public class KerberosCall {
	public static Object callAs(String credential, Callable<Object> call) throws Exception {
		String name = credential == null ? "" : credential.trim();
		if (name.equals("")) throw new Exception("No Kerberos credential is named to log in with. Name one from the server's preferences (Preferences, Kerberos).");
		Properties c = com.branevik.client.KerberosCredentials.named(name);
		String keytab = c.getProperty("keytab", "").trim();
		String principal = c.getProperty("principal", "").trim();
		if (keytab.equals("")) throw new Exception("The Kerberos credential '" + name + "' defines no keytab.");
		if (principal.equals("")) throw new Exception("The Kerberos credential '" + name + "' names no principal, so it is one a port accepts with. A login to another server is made as one principal: name it in the credential's row.");
		if (!new com.branevik.client.File_S(keytab).isFile()) throw new Exception("The keytab of the Kerberos credential '" + name + "', " + keytab + ", does not exist or is not a file.");
		com.branevik.utils.kerberos.KerberosSettings st = com.branevik.utils.kerberos.KerberosSettings.keytab(principal, keytab)
				.krb5Conf(System.getProperty("crushmft.kerberos_krb5_conf", "").trim());
		com.branevik.utils.kerberos.KerberosLogin login;
		try {
			login = com.branevik.utils.kerberos.KerberosLogin.get(st);
		} catch (javax.security.auth.login.LoginException e) {
			// Only a LoginException is reworded; runs of whitespace, newlines included, collapse
			// to single spaces, and the cause is kept. Other exceptions pass through unchanged.
			throw new Exception("The Kerberos login of the credential '" + name + "' (" + principal + ") failed: " + com.branevik.utils.kerberos.KerberosErrors.explain(e).replaceAll("\\s+", " ").trim(), e);
		}
		return login.callAs(call);
	}
}
