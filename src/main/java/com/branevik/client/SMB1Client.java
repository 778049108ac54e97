package com.branevik.client;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import com.branevik.utils.fips.Fips;

import net.garnolia.client.SmbClient;
import net.garnolia.client.SmbConfig;
import net.garnolia.client.SmbCredentials;
import net.garnolia.client.SmbDiskShare;
import net.garnolia.client.SmbException;
import net.garnolia.client.SmbFileInfo;
import net.garnolia.client.smb2.NtStatus;
import net.garnolia.client.smb2.Smb2Dialect;

/**
 * The client for smb:// (and smb1://, smb3://, cifs://) urls: smb://user:pass@host/share/folder/,
 * on the SMB client library. The first folder of a path is the share. Whole files are read and
 * written through a pipe, the library working in a worker. smb1_enabled (or the smb1 scheme) lets
 * the dialect fall back to SMB 1; min_dialect, max_dialect, encryption and smb3_required_signing
 * set the rest.
 */
public class SMB1Client extends GenericClient {
	/** The settings that say whose SMB connection it is. */
	static final String[] identity_keys = { "smb_auth", "kerberos_credential", "kerberos_principal", "service_principal", "domain" };
	SmbClient smb = null;
	SmbCredentials credentials = null;
	String server = "";
	Properties shares = new Properties();

	public SMB1Client(String url, String header, Vector log) {
		super(header, log);
		this.url = url;
		config.put("protocol", "SMB");
	}

	public static String connectionKey(GenericClient client) {
		return identityKey(identity_keys, client);
	}

	public static Properties identitySettings(Properties settings) {
		return identitySettings(identity_keys, settings);
	}

	/**
	 * Throws the FIPS refusal of an item's SMB settings, and returns in silence with FIPS mode off:
	 * SMB 1 is refused outright, and so is an NTLM login or a highest version under 3.0.
	 */
	public static void fipsSettingRefusals(Properties config, String safe) {
		if (config.getProperty("smb1_enabled", "false").equals("true"))
			Fips.refuse("vfs.smb1", safe);
		if (!config.getProperty("smb_auth", "ntlm").trim().equalsIgnoreCase("kerberos") || dialect(config.getProperty("max_dialect"), Smb2Dialect.SMB_3_1_1).value() < Smb2Dialect.SMB_3_0.value())
			Fips.refuse("vfs.smb", safe);
	}

	static Smb2Dialect dialect(String s, Smb2Dialect fallback) {
		Smb2Dialect[] all = Smb2Dialect.values();
		for (int x = 0; s != null && x < all.length; x++)
			if (all[x].label().equals(s.trim()) || all[x].name().equalsIgnoreCase(s.trim()))
				return all[x];
		return fallback;
	}

	public String login2(String username, String password, String clientid) throws Exception {
		VRL vrl = new VRL(url);
		if (vrl.getProtocol().equalsIgnoreCase("smb1"))
			config.put("smb1_enabled", "true");
		fipsSettingRefusals(config, vrl.safe());
		SmbConfig c = SmbConfig.defaults();
		c.smb1(config.getProperty("smb1_enabled", "false").equals("true"));
		c.minDialect(dialect(config.getProperty("min_dialect"), c.minDialect()));
		c.maxDialect(dialect(config.getProperty("max_dialect"), c.maxDialect()));
		if (config.getProperty("encryption", "false").equals("true"))
			c.encryptionRequired(true);
		if (config.getProperty("smb3_required_signing", "false").equals("true"))
			c.signingRequired(true);
		if (config.getProperty("allow_unsigned_session_setup", "false").equals("true"))
			c.allowUnsignedSessionSetup(true);
		c.dfsEnabled(!config.getProperty("dfs_enabled", "true").equals("false"));
		int timeout = Integer.parseInt(config.getProperty("timeout", "30000"));
		c.connectTimeoutMs(Math.min(timeout, 30000));
		if (!config.getProperty("service_principal", "").equals(""))
			c.servicePrincipalName(config.getProperty("service_principal"));
		String user = username;
		if (!config.getProperty("domain", "").equals("") && user.indexOf("\\") < 0 && user.indexOf("@") < 0)
			user = config.getProperty("domain") + "\\" + user;
		if (config.getProperty("smb_auth", "ntlm").trim().equalsIgnoreCase("kerberos")) {
			c.kerberosEnabled(true);
			credentials = SmbCredentials.kerberos(config.getProperty("kerberos_principal", user), password.toCharArray());
		} else
			credentials = user.equals("") ? SmbCredentials.anonymous() : SmbCredentials.of(user, password.toCharArray());
		smb = new SmbClient(c);
		server = (vrl.getHost().indexOf(":") >= 0 ? "[" + vrl.getHost() + "]" : vrl.getHost()) + ":" + vrl.getPort();
		String share = VRL.vrlDecode(split(vrl.getPath())[0]);
		try {
			if (!share.equals(""))
				share(share);
			else
				smb.connect(server).close();
		} catch (Exception e) {
			smb.close();
			smb = null;
			throw e;
		}
		log("Logged in:" + server);
		return "Success";
	}

	SmbDiskShare share(String name) throws IOException {
		SmbDiskShare s = (SmbDiskShare) shares.get(name.toLowerCase());
		if (s == null) {
			s = smb.openShare(server, name, credentials);
			shares.put(name.toLowerCase(), s);
		}
		return s;
	}

	// "/share/a/b" gives { "share", "a/b" }.
	static String[] split(String path) {
		String p = path.startsWith("/") ? path.substring(1) : path;
		int slash = p.indexOf("/");
		return slash < 0 ? new String[] { p, "" } : new String[] { p.substring(0, slash), p.substring(slash + 1) };
	}

	static boolean missing(IOException e) {
		if (!(e instanceof SmbException))
			return false;
		int s = ((SmbException) e).status();
		return s == NtStatus.OBJECT_NAME_NOT_FOUND || s == 0xC000003A || s == 0xC00000CC;
	}

	Properties item(String dir, SmbFileInfo f) {
		Properties p = new Properties();
		boolean d = f.isDirectory();
		p.put("name", f.name());
		p.put("type", d ? "DIR" : "FILE");
		p.put("size", "" + (d ? 0 : f.size()));
		p.put("permissions", d ? "drwxrwxrwx" : f.isReadOnly() ? "-r--r--r--" : "-rw-rw-rw-");
		p.put("link", f.isSymlink() ? "true" : "false");
		p.put("num_items", "1");
		p.put("owner", "user");
		p.put("group", "group");
		p.put("protocol", "smb");
		p.put("root_dir", dir);
		p.put("url", Common.getBaseUrl(url) + (dir + f.name()).substring(1) + (d ? "/" : ""));
		setFileDateInfo(p, new Date(f.lastWriteTime()));
		return p;
	}

	public Vector list(String path, Vector list) throws Exception {
		if (list == null)
			list = new Vector();
		String dir = path.endsWith("/") ? path : path + "/";
		String[] sp = split(dir);
		List<SmbFileInfo> files = share(sp[0]).list(sp[1]);
		for (int x = 0; x < files.size(); x++)
			list.addElement(item(dir, files.get(x)));
		return list;
	}

	public Properties stat(String path) throws Exception {
		String[] sp = split(path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
		try {
			SmbFileInfo f = share(sp[0]).stat(sp[1]);
			Properties p = item(Common.all_but_last(path), f);
			p.put("name", sp[1].equals("") ? sp[0] : Common.last("/" + sp[1]));
			return p;
		} catch (IOException e) {
			if (missing(e))
				return null;
			throw e;
		}
	}

	protected InputStream download3(final String path, long startPos, long endPos, boolean binary) throws Exception {
		final String[] sp = split(path);
		final SmbDiskShare s = share(sp[0]);
		if (stat(path) == null)
			throw new FileNotFoundException("Item not found:" + path);
		final PipedInputStream pin = new PipedInputStream(1024 * 1024);
		final PipedOutputStream pout = new PipedOutputStream(pin);
		final IOException[] error = { null };
		Worker.startWorker(new Runnable() {
			public void run() {
				try {
					s.download(sp[1], pout);
				} catch (IOException e) {
					error[0] = e;
				} finally {
					try {
						pout.close();
					} catch (IOException e) {
					}
				}
			}
		}, "SMB download:" + path);
		InputStream fin = new FilterInputStream(pin) {
			public int read() throws IOException {
				int n = super.read();
				if (n < 0 && error[0] != null)
					throw error[0];
				return n;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				if (n < 0 && error[0] != null)
					throw error[0];
				return n;
			}
		};
		if (startPos > 0)
			fin.skipNBytes(startPos);
		if (endPos > 0)
			fin = getLimitedInputStream(fin, startPos, endPos);
		return fin;
	}

	protected OutputStream upload3(final String path, long startPos, boolean truncate, boolean binary) throws Exception {
		if (startPos > 0)
			throw new IOException("SMB uploads take whole files only: " + path);
		final String[] sp = split(path);
		final SmbDiskShare s = share(sp[0]);
		final PipedInputStream pin = new PipedInputStream(1024 * 1024);
		final PipedOutputStream pout = new PipedOutputStream(pin);
		final Object[] done = { null };
		Worker.startWorker(new Runnable() {
			public void run() {
				Object result = Boolean.TRUE;
				try {
					s.upload(sp[1], pin);
				} catch (IOException e) {
					result = e;
				} finally {
					try {
						pin.close();
					} catch (IOException e) {
					}
					synchronized (done) {
						done[0] = result;
						done.notifyAll();
					}
				}
			}
		}, "SMB upload:" + path);
		return closing(pout, () -> {
			synchronized (done) {
				while (done[0] == null)
					try {
						done.wait(1000);
					} catch (InterruptedException e) {
						throw new IOException("Upload of " + path + " interrupted");
					}
			}
			if (done[0] instanceof IOException)
				throw (IOException) done[0];
		});
	}

	public boolean delete(String path) throws Exception {
		Properties p = stat(path);
		if (p == null)
			return false;
		String[] sp = split(path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
		if (p.getProperty("type").equals("DIR"))
			share(sp[0]).rmdir(sp[1], false);
		else
			share(sp[0]).delete(sp[1]);
		return true;
	}

	public boolean makedir(String path) throws Exception {
		return makedirs(path);
	}

	public boolean makedirs(String path) throws Exception {
		String[] sp = split(path);
		share(sp[0]).mkdirs(sp[1]);
		return true;
	}

	public boolean rename(String from, String to, boolean overwrite) throws Exception {
		String[] f = split(from);
		String[] t = split(to);
		if (!f[0].equalsIgnoreCase(t[0]))
			return false;
		try {
			share(f[0]).rename(f[1], t[1], overwrite);
			return true;
		} catch (SmbException e) {
			log("~" + e);
			return false;
		}
	}

	public void logout() throws Exception {
		close();
		if (smb != null)
			smb.close();
		smb = null;
		shares.clear();
	}
}
