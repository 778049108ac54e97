package com.branevik.client;

import com.sshtools.client.PasswordAuthenticator;
import com.sshtools.client.PrivateKeyFileAuthenticator;
import com.sshtools.client.SshClient;
import com.sshtools.client.SshClientContext;
import com.sshtools.client.sftp.SftpChannel;
import com.sshtools.client.sftp.SftpClient;
import com.sshtools.client.sftp.SftpFile;
import com.sshtools.client.sftp.SftpHandle;
import com.sshtools.common.sftp.SftpFileAttributes;
import com.sshtools.common.sftp.SftpStatusException;
import com.sshtools.common.ssh.SecurityLevel;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.util.UnsignedInteger64;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

/**
 * The client for sftp:// urls, on the SSH library. The connection runs through an
 * SFTPSynergyRelay, so a failed handshake can be explained. The item's custom_ settings narrow and
 * order the algorithms offered; the host key is checked against knownHostFile when verifyHost is
 * set. Login takes the private key (ssh_private_key, ssh_private_key_pass) first, then the
 * password.
 */
public class SFTPClient extends GenericClient {
	/** The clients made and not yet logged out, by uniqueId. */
	public static Properties created_clients = new Properties();
	public String uniqueId = Common.makeBoundary(12);
	public SshClientContext ctx = null;
	SshClient ssh = null;
	SftpClient sftp = null;
	SFTPSynergyRelay relay = null;
	String[] failure = null;

	public SFTPClient(String url, String header, Vector log) {
		super(header, log);
		this.url = url;
		config.put("protocol", "SFTP");
		created_clients.put(uniqueId, this);
	}

	/** The context of a connection with the settings in config: the algorithms offered and the host key check. */
	public void buildContext(boolean fips) throws Exception {
		SFTPSynergyBC.init();
		ctx = new SshClientContext(fips ? SecurityLevel.STRONG : SecurityLevel.WEAK);
		ctx.setSoftwareVersionComments(Common.productName() + "_java");
		ctx.supportedCiphersCS().remove("none");
		ctx.supportedCiphersSC().remove("none");
		ctx.supportedMacsCS().remove("none");
		ctx.supportedMacsSC().remove("none");
		String kex = setting("custom_allowedKexs", "crushmft.ssh_client_key_exchanges");
		if (!kex.equals(""))
			ctx.supportedKeyExchanges().removeAllBut(kex);
		String ciphers = setting("custom_allowedCiphers", "crushmft.ssh_client_cipher_list");
		if (!ciphers.equals("")) {
			ctx.supportedCiphersCS().removeAllBut(ciphers);
			ctx.supportedCiphersSC().removeAllBut(ciphers);
		}
		String macs = setting("custom_allowedMacs", "crushmft.ssh_client_mac_list");
		if (!macs.equals("")) {
			ctx.supportedMacsCS().removeAllBut(macs);
			ctx.supportedMacsSC().removeAllBut(macs);
		}
		if (!config.getProperty("custom_preferredKex", "").equals(""))
			ctx.setPreferredKeyExchange(config.getProperty("custom_preferredKex"));
		if (!config.getProperty("custom_preferredCipher", "").equals("")) {
			ctx.setPreferredCipherCS(config.getProperty("custom_preferredCipher"));
			ctx.setPreferredCipherSC(config.getProperty("custom_preferredCipher"));
		}
		if (!config.getProperty("custom_preferredMac", "").equals("")) {
			ctx.setPreferredMacCS(config.getProperty("custom_preferredMac"));
			ctx.setPreferredMacSC(config.getProperty("custom_preferredMac"));
		}
		if (!config.getProperty("custom_hostKeyType", "").equals(""))
			ctx.setPreferredPublicKey(config.getProperty("custom_hostKeyType"));
		if (config.getProperty("sftp_compress", "false").equals("true") || config.getProperty("custom_enableCompression", "false").equals("true")) {
			ctx.setPreferredCompressionCS(SshClientContext.COMPRESSION_ZLIB);
			ctx.setPreferredCompressionSC(SshClientContext.COMPRESSION_ZLIB);
		}
		SFTPHostKeyVerifier hv = new SFTPHostKeyVerifier(config.getProperty("knownHostFile", ""), config.getProperty("verifyHost", "false").equals("true"), config.getProperty("addNewHost", "false").equals("true"));
		hv.setHost(new VRL(url).getHost());
		hv.setPort(new VRL(url).getPort());
		hv.setAsk(config);
		ctx.setHostKeyVerification(hv);
		int timeout = Integer.parseInt(config.getProperty("timeout", "30000")) / 1000;
		ctx.setIdleAuthenticationTimeoutSeconds(Math.max(timeout, 30));
	}

	// The item's setting, else the system property's.
	String setting(String key, String system) {
		String s = config.getProperty(key, "").trim();
		return s.equals("") ? System.getProperty(system, "").trim() : s;
	}

	// Connects and exchanges keys, through a relay to the real socket.
	void connect(String username) throws Exception {
		if (ctx == null)
			buildContext(false);
		VRL vrl = new VRL(url);
		int timeout = Integer.parseInt(config.getProperty("timeout", "30000"));
		Socket real = Common.getSocket("SFTP", vrl, config.getProperty("use_dmz", ""), "", timeout);
		relay = new SFTPSynergyRelay(real);
		relay.startConnecting(Thread.currentThread());
		try {
			ssh = new SshClient("127.0.0.1", relay.getPort(), username, ctx, timeout);
		} catch (Exception e) {
			// The relay interrupts this thread when the connection ends under the library.
			if (relay.stopConnecting())
				Thread.interrupted();
			relay.close();
			failure = SshExplain.connectFailure(url, config, relay, 0, e.getMessage());
			if (failure != null)
				log(failure[1]);
			throw e;
		}
		if (relay.stopConnecting())
			Thread.interrupted();
		SshConnection c = ssh.getConnection();
		config.put("sftp_server_info", ssh.getRemoteIdentification());
		config.put("sftp_host_key", c.getHostKeyInUse() + " " + c.getHostKey().getFingerprint());
		config.put("sftp_kex", c.getKeyExchangeInUse());
		config.put("sftp_cipher", c.getCipherInUseCS());
		config.put("sftp_mac", c.getMacInUseCS());
	}

	/**
	 * One connection up to the end of the key exchange, with no login: ok, and the algorithms
	 * agreed (kex, hostkey, cipher, mac), or the error.
	 */
	public Properties handshake() {
		Properties r = new Properties();
		try {
			connect(config.getProperty("username", "anonymous"));
			r.put("ok", "true");
			r.put("kex", config.getProperty("sftp_kex"));
			r.put("hostkey", ssh.getConnection().getHostKeyInUse());
			r.put("cipher", config.getProperty("sftp_cipher"));
			r.put("mac", config.getProperty("sftp_mac"));
			r.put("server", config.getProperty("sftp_server_info"));
		} catch (Exception e) {
			r.put("ok", "false");
			r.put("error", "" + (e.getMessage() == null ? e : e.getMessage()));
			// Why it failed and where: a sentence, the whole account, and the stage.
			if (failure != null) {
				r.put("error", failure[0]);
				r.put("detail", failure[1]);
				r.put("stage", failure[2]);
			}
		} finally {
			try {
				logout();
			} catch (Exception e) {
			}
		}
		return r;
	}

	public String login2(String username, String password, String clientid) throws Exception {
		connect(username);
		try {
			String key = config.getProperty("ssh_private_key", "");
			if (!key.equals("") && !ssh.isAuthenticated())
				ssh.authenticate(new PrivateKeyFileAuthenticator(new File(new VRL(key).getPath()), config.getProperty("ssh_private_key_pass", "")), 30000);
			if (!ssh.isAuthenticated() && !password.equals(""))
				ssh.authenticate(new PasswordAuthenticator(password), 30000);
			if (!ssh.isAuthenticated())
				throw new IOException("SFTP login refused for " + username + " (" + ssh.getAuthenticationMethods() + ").");
			sftp = new SftpClient(ssh);
		} catch (Exception e) {
			logout();
			throw e;
		}
		log("Logged in:" + config.getProperty("sftp_server_info") + " " + config.getProperty("sftp_kex") + " " + config.getProperty("sftp_cipher"));
		return "Success";
	}

	public Vector list(String path, Vector list) throws Exception {
		if (list == null)
			list = new Vector();
		String dir = path.endsWith("/") ? path : path + "/";
		SftpFile[] files = sftp.ls(path);
		for (int x = 0; x < files.length; x++) {
			String name = files[x].getFilename();
			if (name.equals(".") || name.equals(".."))
				continue;
			list.addElement(item(dir, name, files[x].attributes()));
		}
		return list;
	}

	Properties item(String dir, String name, SftpFileAttributes a) throws Exception {
		Properties p = new Properties();
		boolean isDir = a.isDirectory();
		p.put("name", name);
		p.put("type", isDir ? "DIR" : "FILE");
		p.put("size", "" + (a.hasSize() ? a.getSize().longValue() : 0));
		p.put("permissions", a.hasPermissions() ? a.getPermissionsString() : (isDir ? "drwxrwxrwx" : "-rwxrwxrwx"));
		p.put("link", a.isLink() ? "true" : "false");
		p.put("num_items", "1");
		p.put("owner", a.hasUID() ? a.getUID() : "user");
		p.put("group", a.hasGID() ? a.getGID() : "group");
		p.put("protocol", "sftp");
		p.put("root_dir", dir);
		p.put("url", Common.getBaseUrl(url) + (dir + name).substring(1) + (isDir ? "/" : ""));
		setFileDateInfo(p, a.getModifiedDateTime());
		return p;
	}

	public Properties stat(String path) throws Exception {
		if (path.length() > 1 && path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		try {
			SftpFileAttributes a = sftp.stat(path);
			String name = path.equals("/") ? "/" : Common.last(path);
			return item(path.equals("/") ? "/" : Common.all_but_last(path), name, a);
		} catch (SftpStatusException e) {
			if (e.getStatus() == SftpStatusException.SSH_FX_NO_SUCH_FILE)
				return null;
			throw e;
		}
	}

	protected InputStream download3(String path, long startPos, long endPos, boolean binary) throws Exception {
		final SftpHandle h = sftp.openFile(path, SftpChannel.OPEN_READ);
		final long[] pos = { startPos > 0 ? startPos : 0 };
		// Read by read, in order: the library's own stream leaves reads in flight at close.
		InputStream fin = new InputStream() {
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 255;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				try {
					int n = h.read(pos[0], b, off, Math.min(len, 32768));
					if (n > 0)
						pos[0] += n;
					return n;
				} catch (Exception e) {
					throw new IOException(e.getMessage(), e);
				}
			}

			public void close() throws IOException {
				h.close();
			}
		};
		if (endPos > 0)
			fin = getLimitedInputStream(fin, startPos, endPos);
		return fin;
	}

	protected OutputStream upload3(String path, long startPos, boolean truncate, boolean binary) throws Exception {
		if (startPos <= 0)
			return sftp.getOutputStream(path);
		final SftpHandle h = sftp.openFile(path, SftpChannel.OPEN_WRITE | SftpChannel.OPEN_CREATE);
		if (truncate) {
			SftpFileAttributes a = new SftpFileAttributes(SftpFileAttributes.SSH_FILEXFER_TYPE_REGULAR, "UTF-8");
			a.setSize(new UnsignedInteger64(startPos));
			h.setAttributes(a);
		}
		final long[] pos = { startPos };
		return new OutputStream() {
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				try {
					h.write(pos[0], b, off, len);
				} catch (Exception e) {
					throw new IOException(e.getMessage(), e);
				}
				pos[0] += len;
			}

			public void close() throws IOException {
				h.close();
			}
		};
	}

	public boolean delete(String path) throws Exception {
		try {
			sftp.rm(path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
			return true;
		} catch (SftpStatusException e) {
			log("~" + e);
			return false;
		}
	}

	public boolean makedir(String path) throws Exception {
		try {
			sftp.mkdir(path);
			return true;
		} catch (SftpStatusException e) {
			log("~" + e);
			return false;
		}
	}

	public boolean makedirs(String path) throws Exception {
		sftp.mkdirs(path);
		return true;
	}

	public boolean rename(String from, String to, boolean overwrite) throws Exception {
		try {
			if (overwrite && stat(to) != null)
				delete(to);
			sftp.rename(from, to);
			return true;
		} catch (SftpStatusException e) {
			log("~" + e);
			return false;
		}
	}

	public boolean mdtm(String path, long modified) throws Exception {
		SftpFileAttributes a = new SftpFileAttributes(SftpFileAttributes.SSH_FILEXFER_TYPE_UNKNOWN, "UTF-8");
		a.setTimes(new UnsignedInteger64(modified / 1000), new UnsignedInteger64(modified / 1000));
		sftp.setAttributes(path, a);
		return true;
	}

	public boolean setMod(String path, String mode, String owner) throws Exception {
		sftp.chmod(Integer.parseInt(mode.trim(), 8), path);
		return true;
	}

	public void logout() throws Exception {
		created_clients.remove(uniqueId);
		try {
			close();
		} finally {
			try {
				if (sftp != null)
					sftp.close();
			} catch (Exception e) {
			}
			if (ssh != null)
				ssh.close();
			if (relay != null)
				relay.close();
			sftp = null;
			ssh = null;
		}
	}
}
