package branevik.server.ssh;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;
import java.util.Properties;

/**
 * The sockets of SSH ports: their connections go to the SSH engine as the socket channels they
 * came in on.
 */
public class SSHSocket {
	/** Whether the port's listener accepts socket channels the SSH engine takes over: an SFTP port's does. */
	public static boolean directChannel(Properties server_item) {
		return server_item.getProperty("serverType", "").equalsIgnoreCase("SFTP");
	}

	/** A listening socket whose accepted connections each have their socket channel. */
	public static ServerSocket listen(int port, int backlog, InetAddress bind) throws IOException {
		ServerSocketChannel channel = ServerSocketChannel.open();
		try {
			channel.bind(new InetSocketAddress(bind, port), backlog);
		} catch (IOException e) {
			channel.close();
			throw e;
		}
		return channel.socket();
	}
}
