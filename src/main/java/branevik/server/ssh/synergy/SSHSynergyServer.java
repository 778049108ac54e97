package branevik.server.ssh.synergy;

import com.sshtools.common.auth.AuthenticationMechanismFactory;
import com.sshtools.common.auth.PublicKeyAuthenticationVerifier;
import com.sshtools.common.policy.AuthenticationPolicy;
import com.sshtools.common.policy.FileSystemPolicy;
import com.sshtools.common.ssh.SecurityLevel;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.server.ServerConnectionStateListener;
import com.sshtools.server.SshServer;
import com.sshtools.server.SshServerContext;
import com.sshtools.synergy.nio.ConnectRequestFuture;
import com.sshtools.synergy.nio.SocketHandler;
import com.sshtools.synergy.nio.SshEngineContext;

import branevik.handlers.Log;
import branevik.server.ssh.SSHCrushAuthentication8;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Properties;

/**
 * The SSH server of an SFTP port: a Maverick Synergy engine with no socket of its own. The port's
 * listener hands it each connection QuickConnect let in (serve), and each gets a context built from
 * the port's SSHSynergyConfig with the authentication, channel and file factories beside it.
 */
public class SSHSynergyServer extends SshServer {
	/** The servers of the ports, by ip_port. */
	static final Properties servers = new Properties();

	Properties server_item = null;
	SSHSynergyConfig config = null;
	SSHSynergyChannelLimits channels = new SSHSynergyChannelLimits(new SSHSynergyChannelFactory());
	volatile boolean stopped = false;

	SSHSynergyServer(Properties server_item) throws Exception {
		this.server_item = server_item;
		SSHSynergyGlobal.init();
		config = new SSHSynergyConfig(server_item);
		config.loadHostKeys();
		getEngine().getContext().setPermanentAcceptThreads(config.accept_threads);
		getEngine().getContext().setPermanentTransferThreads(config.transfer_threads);
		getEngine().getContext().setPermanentConnectThreads(config.connect_threads);
		setFileFactory(new SSHSynergyFileFactory());
		start(false);
	}

	static String key(Properties server_item) {
		return server_item.getProperty("ip", "lookup") + "_" + server_item.getProperty("port", "");
	}

	/** The port's server, started at its first connection. */
	public static SSHSynergyServer forPort(Properties server_item) throws Exception {
		synchronized (servers) {
			SSHSynergyServer server = (SSHSynergyServer) servers.get(key(server_item));
			if (server == null || server.server_item != server_item || !server.isRunning()) {
				if (server != null)
					server.close();
				server = new SSHSynergyServer(server_item);
				servers.put(key(server_item), server);
			}
			return server;
		}
	}

	/** The port stopped: its engine stops with the connections it serves. */
	public static void portStopped(Properties server_item) {
		SSHSynergyServer server = (SSHSynergyServer) servers.remove(key(server_item));
		if (server != null) {
			server.stopped = true;
			server.close();
		}
	}

	/** A connection's context: the port's settings, its logins, channels and files. */
	@Override
	public SshServerContext createServerContext(SshEngineContext daemonContext, SocketChannel sc) throws IOException, SshException {
		SSHSynergyServerContext ctx = new SSHSynergyServerContext(daemonContext.getEngine(), SecurityLevel.WEAK);
		ctx.setChannelFactory(channels);
		ctx.getPolicy(FileSystemPolicy.class).setFileFactory(getFileFactory());
		ctx.getPolicy(FileSystemPolicy.class).setSFTPCharsetEncoding(config.text_encoding);
		ctx.setPolicy(AuthenticationMechanismFactory.class, new SSHSynergyAuthFactory(config.require_password));
		ctx.setPolicy(PublicKeyAuthenticationVerifier.class, new SSHSynergyPublicKeyVerifiedHook(ctx.getPolicy(PublicKeyAuthenticationVerifier.class)));
		ctx.getPolicy(AuthenticationPolicy.class).setMaxAuthentications(config.max_authentications);
		if (!config.banner.equals(""))
			ctx.getPolicy(AuthenticationPolicy.class).setBannerMessage(config.banner);
		try {
			config.apply(ctx);
		} catch (IOException | SshException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
		return ctx;
	}

	/**
	 * Serves one connection of the port until it ends. What the listener knows of it goes on the
	 * connection for its session: server_item, socket, user_ip, user_number.
	 */
	public void serve(Socket sock, String user_ip, int user_number) throws Exception {
		SocketChannel sc = sock.getChannel();
		if (sc == null)
			throw new IOException("SFTP port " + key(server_item) + ": the connection from " + user_ip + " has no socket channel.");
		final SSHSynergyServerContext ctx = (SSHSynergyServerContext) createServerContext(getEngine().getContext(), sc);
		ctx.addStateListener(new ServerConnectionStateListener() {
			public void authenticationComplete(SshConnection con) {
				ctx.loggedIn();
			}
		});
		sc.socket().setKeepAlive(ctx.getSocketOptionKeepAlive());
		sc.socket().setTcpNoDelay(ctx.getSocketOptionTcpNoDelay());
		sc.configureBlocking(false);
		// The library makes its futures itself, its constructor is not public.
		Constructor<ConnectRequestFuture> made = ConnectRequestFuture.class.getDeclaredConstructor();
		made.setAccessible(true);
		ConnectRequestFuture future = made.newInstance();
		SocketHandler handler = ctx.getSocketConnectionFactory().createSocketConnection(getEngine().getContext(), sc.socket().getLocalSocketAddress(), sc.socket().getRemoteSocketAddress());
		handler.initialize(ctx.createEngine(future), getEngine(), sc);
		getEngine().registerHandler(handler, sc);
		future.waitFor(30000);
		SshConnection con = future.getConnection();
		if (con == null) {
			Log.log("SSH_SERVER", 1, "SFTP port " + key(server_item) + ": the connection from " + user_ip + " did not start.");
			return;
		}
		con.setProperty("server_item", server_item);
		con.setProperty("socket", sock);
		con.setProperty("user_ip", user_ip);
		con.setProperty("user_number", "" + user_number);
		con.setProperty("required_authentications", config.requiredAuthentications());
		try {
			while (sc.isOpen() && !con.getDisconnectFuture().isDone() && !stopped)
				con.getDisconnectFuture().waitFor(1000);
		} finally {
			SSHCrushAuthentication8.ended(con.getUUID());
		}
	}
}
