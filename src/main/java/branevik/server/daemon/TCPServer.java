package branevik.server.daemon;

import branevik.server.smb.SmbPortBridge;
import com.branevik.client.Common;

import branevik.handlers.SSLKeyManager;
import branevik.server.HttpKerberos;
import branevik.server.ServerStatus;
import branevik.server.http3.Http3Ports;
import branevik.server.nfs.NfsPortBridge;
import branevik.server.ssh.synergy.SSHSynergyServer;
import branevik.tls.TlsKeyManager;
import branevik.tls.acme.AcmeChallenges;

import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * A TCP listener. HTTPS, FTPS, WEBDAVS and PORTFORWARDS ports serve TLS: the server's keystore
 * (cert_path, or the port's customKeystore) is loaded when the port opens, and each accepted
 * socket is wrapped in the context of that moment, so swapTls puts a new certificate in use for
 * the next connections without closing the port.
 */
public class TCPServer extends GenericServer {
	public String keystore = null;
	public String keystorePass = null;
	public String certPass = null;
	public boolean needClientAuth = false;
	public SSLContext ssl_context = null;

	public TCPServer(Properties server_item) {
		super(server_item);
	}

	/** Whether the kind of port speaks TLS from the first byte. */
	public static boolean implicitTls(Properties server_item) {
		String type = server_item.getProperty("serverType", "").toUpperCase();
		return type.equals("HTTPS") || type.equals("FTPS") || type.equals("WEBDAVS") || type.equals("PORTFORWARDS") && server_item.getProperty("ssl", "false").equals("true");
	}

	/** An SMB port over QUIC serves on its UDP port alone, started again while it cannot be had; other ports accept on TCP. */
	public void run() {
		if (!SmbPortBridge.overQuic(server_item)) {
			super.run();
			return;
		}
		init();
		String was = null;
		while (die_now.length() == 0 && !ServerStatus.shutting_down) {
			busyMessage = SmbPortBridge.serveQuic(this);
			socket_created = busyMessage.equals("");
			if (!busyMessage.equals(was))
				updateStatus();
			was = busyMessage;
			sleep(1000);
		}
		SmbPortBridge.releaseQuic(this);
		socket_created = false;
		updateStatus();
	}

	/** The port is open: its TLS context when it serves TLS, and the HTTP/3 proxy beside an HTTPS port that allows one. */
	protected void listening() throws Exception {
		if (!implicitTls(server_item))
			return;
		loadTls();
		tls_per_connection = true;
		Http3Ports.portStarted(this);
	}

	/** The keystore the settings name now (cert_path, or the port's customKeystore) in use for the next connections. */
	public void loadTls() throws Exception {
		String keystore = SSLKeyManager.keyStoreForPort(ServerStatus.SG("cert_path"));
		String keystorePass = ServerStatus.SG("globalKeystorePass");
		String certPass = ServerStatus.SG("globalKeystoreCertPass");
		if (!server_item.getProperty("customKeystore", "").equals("")) {
			keystore = SSLKeyManager.keyStoreForPort(server_item.getProperty("customKeystore"));
			keystorePass = server_item.getProperty("customKeystorePass", "");
			certPass = server_item.getProperty("customKeystoreCertPass", "");
		}
		boolean needClientAuth = ServerStatus.BG("needClientAuth");
		// "false" on the port keeps the server's setting; any other value decides, and only "true" asks.
		if (!server_item.getProperty("needClientAuth", "false").equals("false"))
			needClientAuth = server_item.getProperty("needClientAuth", "").equals("true");
		// A DMZ falls back to the builtin certificate only when that is what it is configured with.
		boolean builtin = !Common.dmz_mode || keystore.equalsIgnoreCase("builtin");
		try {
			ssl_context = TlsKeyManager.context(server_item, keystore, keystore + "_trust", keystorePass, certPass, "TLS", needClientAuth, builtin, builtin);
		} catch (Exception e) {
			busyMessage = "The keystore " + keystore + " could not be loaded: " + e.getMessage();
			throw e;
		}
		this.keystore = keystore;
		this.keystorePass = keystorePass;
		this.certPass = certPass;
		this.needClientAuth = needClientAuth;
	}

	/** Stops the port and what serves beside it: its HTTP/3 proxy, its NFS engine (both kept over a restart), its SSH engine. */
	public void stop() {
		super.stop();
		Http3Ports.portStopped(this, restart);
		if (server_item.getProperty("serverType", "").equalsIgnoreCase("NFS"))
			NfsPortBridge.portStopped(listen_ip, listen_port, server_item, restart);
		if (server_item.getProperty("serverType", "").equalsIgnoreCase("SFTP"))
			SSHSynergyServer.portStopped(server_item);
		if (server_item.getProperty("serverType", "").equalsIgnoreCase("SMB") && !restart)
			SmbPortBridge.stopPort(server_item);
	}

	protected String portNote(String[] health) {
		if (server_item.getProperty("serverType", "").equalsIgnoreCase("NFS"))
			return NfsPortBridge.portStatus(server_item, socket_created, "", health);
		if (server_item.getProperty("serverType", "").equalsIgnoreCase("SMB"))
			return SmbPortBridge.portStatus(this, socket_created, "", health);
		return HttpKerberos.portStatus(server_item, socket_created, "", health);
	}

	/** Puts a new TLS context in use for the connections accepted from now on. */
	public void swapTls(SSLContext ctx) {
		ssl_context = ctx;
	}

	/** The accepted socket as the server side of a TLS connection, with the protocols of tls_version. */
	public Socket secure(Socket sock) throws Exception {
		SSLSocket ssl = (SSLSocket) ssl_context.getSocketFactory().createSocket(sock, sock.getInetAddress().getHostAddress(), sock.getPort(), true);
		ssl.setUseClientMode(false);
		AcmeChallenges.selector(ssl);
		if (needClientAuth)
			ssl.setNeedClientAuth(true);
		String[] wanted = ServerStatus.SG("tls_version").split(",");
		Vector protocols = new Vector();
		for (int x = 0; x < wanted.length; x++)
			for (int xx = 0; xx < ssl.getSupportedProtocols().length; xx++)
				if (ssl.getSupportedProtocols()[xx].equalsIgnoreCase(wanted[x].trim()))
					protocols.addElement(ssl.getSupportedProtocols()[xx]);
		if (protocols.size() > 0)
			ssl.setEnabledProtocols((String[]) protocols.toArray(new String[0]));
		return ssl;
	}
}
