package branevik.handlers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * Where a running copy's own files go: crushmft.config when set, otherwise
 * config/ under the prefs folder.
 */
public class ConfigFolder
{
	/** Files and folders kept in the config folder. */
	public final static String[] PREFS_NAMES = {
		"secret.key", "fips",
		"license",
		"cluster", "keystores",
		"acme",
		"cert_pins.txt",
		"login_key",
		"oidc_server",
		"rbac.XML",
		"rbac_tokens.XML",
		"rbac_job.key",
		"forms",
		"ai_history.XML",
		"ai_usage.XML",
		"api_proposals.XML",
		"as2v2_registry.XML",
		"as2v2_shadow.XML",
		"as2v2_store_kept.XML",
		"as2v1_usage.XML",
		"troubleshoot",
		"reports",
		"SavedReports",
		"sessions.obj",
		"ip_lookup_cache.obj",
		"cluster_pref_sync.xml",
		"cluster_user_sync.xml",
		"cluster_job_sync.xml",
		"cluster_share_sync.xml",
		"persistent_job_variables.XML",
	};

	/** The ssh host keys. */
	public final static String[] SSH_NAMES = {
		"ssh_host_rsa_key", "ssh_host_rsa_key.pub",
		"ssh_host_dsa_key", "ssh_host_dsa_key.pub",
		"ssh_host_ecdsa_key", "ssh_host_ecdsa_key.pub",
		"ssh_host_ed25519_key", "ssh_host_ed25519_key.pub",
	};

	public final static String[] HOME_NAMES = {
		"refresh_tokens", "user_email_cache.XML", "keys/files", "ip_lists",
		"server_messages.xml", "password_blacklist.txt", "panel_port", "panel_auth",
		"pgp.keystore", "pgp.keystore.deleted", "quota_async_cache.XML",
		"pgp_cloud_size_cache.obj", "kerberos", "le.jks",
	};

	/** crushmft.config when set, otherwise the default path. */
	public static String path() {
		// An empty crushmft.config counts as unset.
		String c = System.getProperty("crushmft.config", "");
		if(!c.equals("")) return withSeparator(c);
		return defaultPath();
	}

	/** config/ under the prefs folder. */
	public static String defaultPath() {
		// crushmft.prefs falls back to crushmft.home, then to "./". With
		// crushmft.prefs="/opt/crush" this gives "/opt/crush/config/".
		return withSeparator(System.getProperty("crushmft.prefs", System.getProperty("crushmft.home", "./"))) + "config/";
	}

	/** The host keys: ssh/ under the config folder when it is a folder of its own. */
	public static String sshPath() {
		if(own()) return path() + "ssh/";
		// Otherwise they stay in the prefs folder itself.
		return path();
	}

	/** Whether the config folder is not the prefs folder itself. */
	public static boolean own() {
		try {
			// Canonical paths resolve "." and "..", so "/opt/crush/config/../" equals
			// "/opt/crush/".
			return !new File(path()).getCanonicalFile().equals(new File(withSeparator(System.getProperty("crushmft.prefs", System.getProperty("crushmft.home", "./")))).getCanonicalFile());
		} catch(Exception e) {
			// If the paths cannot be resolved, the folder is treated as its own.
			return true;
		}
	}

	/** Creates the config folder and its ssh/ folder, owner only outside Windows. */
	static void make() {
		File config = new File(path());
		// ssh/ is created even when the config folder is the prefs folder.
		mkdir(config);
		mkdir(new File(config, "ssh"));
	}

	static void mkdir(File f) {
		// An existing folder is left alone; its permissions are not changed.
		if(f.exists()) return;
		f.mkdirs();
		try {
			// POSIX permissions are skipped on Windows. A failure to set them, as on a file system
			// without POSIX support, is ignored.
			if(!System.getProperty("os.name", "").toLowerCase().startsWith("win"))
				Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rwx------"));
		} catch(Exception e) {
		}
	}

	/** The path of a host key; the folders are made when they are missing. */
	public static String hostKey(String name) {
		make();
		return sshPath() + name;
	}

	/**
	 * For a host key path that does not exist, the same key in the other
	 * place: the config ssh/ folder or the prefs (or home) folder. Otherwise
	 * the path as given.
	 */
	public static String hostKeyElsewhere(String path) {
		try {
			File f = new File(path);
			// A host key that exists is always used where it is.
			if(f.exists()) return path;
			String name = f.getName();
			boolean known = false;
			for(int x = 0; x < SSH_NAMES.length; x++)
				if(SSH_NAMES[x].equals(name)) known = true;
			// Only the known host key names are looked for elsewhere.
			if(!known) return path;
			// Only these folders are looked at.
			File parent = f.getAbsoluteFile().getParentFile().getCanonicalFile();
			File ssh = new File(path() + "ssh/").getCanonicalFile();
			File prefs = new File(withSeparator(System.getProperty("crushmft.prefs", System.getProperty("crushmft.home", "./")))).getCanonicalFile();
			File other = null;
			// A key missing from ssh/ is looked for in prefs. One missing from prefs or home is
			// looked for in ssh/.
			if(parent.equals(ssh)) other = new File(prefs, name);
			else if(parent.equals(prefs) || parent.equals(new File(System.getProperty("crushmft.home", "./")).getCanonicalFile())) other = new File(ssh, name);
			// The other place is used only when the key is an existing file there. Any error also
			// returns the path as given.
			if(other == null || !other.isFile()) return path;
			return other.getPath();
		} catch(Exception e) {
			return path;
		}
	}

	static String withSeparator(String s) {
		// Null or empty means "./".
		if(s == null || s.equals("")) return "./";
		// Callers append names directly to this.
		if(!s.endsWith("/") && !s.endsWith("\\")) s += "/";
		return s;
	}
}
