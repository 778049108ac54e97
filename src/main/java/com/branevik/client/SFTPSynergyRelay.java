package com.branevik.client;

import com.sshtools.common.ssh.SshConnection;
import com.sshtools.synergy.ssh.ConnectionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ConcurrentHashMap;

// one SFTP connection through synergy: synergy dials a loopback port, and this class copies the
// bytes between that loopback socket and the real socket. it taps the bytes passing through so a
// failed connection can be explained: the hello lines, the algorithm lists, what ended the
// connection and how. a synergy connection is matched back to its relay by the remote port of
// the loopback connection.

public class SFTPSynergyRelay {
	Socket real = null;				// the socket to the real server
	volatile Socket local = null;	// the loopback socket synergy dials
	ServerSocket ss = null;
	volatile boolean closed = false;
	Thread connecting = null;		// the thread blocked in the synergy connect, to be interrupted on close
	boolean interrupted_connecting = false;	// that thread has been interrupted
	public final SshHello from_server = new SshHello(true);
	public final SshHello from_client = new SshHello(true);
	volatile boolean copying_in = true;
	volatile boolean copying_out = true;
	public volatile long bytes_in = 0;	// bytes received from the server
	public volatile long bytes_out = 0;	// bytes sent by this client
	public volatile String closed_first = null;		// "server" or "client": the end of the copiers that went first
	public volatile String closed_how = null;		// how that end ended: "closed", or the exception message
	public volatile String transport_error = null;	// a "Transport error ..." line synergy's library logged
	int port = -1;
	static final ConcurrentHashMap<Integer, SFTPSynergyRelay> live = new ConcurrentHashMap<Integer, SFTPSynergyRelay>();	// by relay port

	public SFTPSynergyRelay(Socket real) throws IOException {
		this.real = real;
		// Port 0 lets the system pick a free port. A backlog of 1 fits the single connection
		// synergy makes.
		ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")); // loopback only
		ss.setSoTimeout(30000); // if synergy never dials in, do not sit forever
		port = ss.getLocalPort();
		// The relay is registered before the accept thread starts, so of() can find it as soon as
		// synergy dials the port.
		live.put(port, this);
		boolean started = Worker.startWorker(new Runnable() {
			public void run() {
				accept();
			}
		}, "SFTPSynergyRelay:" + ss.getLocalPort());
		// close() also removes the port from live, so a relay that never started leaves no entry.
		if (started == false) {
			close();
			throw new IOException("No thread available for the SFTP relay.");
		}
	}

	public int getPort() {
		return ss.getLocalPort();
	}

	// the thread about to make the blocking synergy connect
	synchronized void startConnecting(Thread t) {
		// If close() ran first, closed is already set and this thread interrupts itself below.
		// Otherwise close() finds it in connecting. Both paths lock this object, so one of the two
		// always happens.
		connecting = t;
		interrupted_connecting = false;
		if (closed)
			interruptConnecting(); // the relay was closed before this thread was known
	}

	synchronized boolean stopConnecting() {
		connecting = null;
		// This tells the caller whether its interrupt came from close(), and clears the flag for
		// the next connect.
		boolean b = interrupted_connecting;
		interrupted_connecting = false;
		return b;
	}

	// interrupt the thread in the synergy connect, once
	synchronized void interruptConnecting() {
		if (connecting == null || interrupted_connecting)
			return;
		interrupted_connecting = true;
		connecting.interrupt();
	}

	void accept() {
		try {
			local = ss.accept();
			local.setTcpNoDelay(true);
			pump(real.getInputStream(), local.getOutputStream(), "in");
			pump(local.getInputStream(), real.getOutputStream(), "out");
		} catch (Exception e) {
			if (closed == false)
				Common.log("SSH_CLIENT", 1, e);
			close();
		} finally {
			// There is one accept per relay: the listener is closed whether or not the loopback
			// connection arrived.
			try {
				ss.close();
			} catch (IOException e) {
			}
		}
	}

	void pump(final InputStream in, final OutputStream out, final String direction) throws IOException {
		boolean started = Worker.startWorker(new Runnable() {
			public void run() {
				byte[] b = new byte[65536];
				try {
					while (closed == false) {
						int bytesRead = 0;
						try {
							bytesRead = in.read(b);
						} catch (SocketTimeoutException e) {
							// A read timeout only re-checks closed; it does not end the copy.
							continue;
						} catch (IOException e) {
							// The read side ended, so the end is charged to this direction. The
							// outer catch then finds closed_first set and records nothing more.
							ended(direction, String.valueOf(e.getMessage()));
							throw e;
						}
						if (bytesRead < 0) {
							ended(direction, "closed");
							break;
						}
						if (direction.equals("in")) {
							bytes_in += bytesRead;
							// Once feed returns true, bytes are still counted and forwarded but no
							// longer tapped.
							if (copying_in)
								copying_in = from_server.feed(b, 0, bytesRead) == false;
						} else {
							bytes_out += bytesRead;
							if (copying_out)
								copying_out = from_client.feed(b, 0, bytesRead) == false;
						}
						out.write(b, 0, bytesRead);
						out.flush();
					}
				} catch (Exception e) {
					// A write failure means the receiving side ended, so it is charged to the
					// opposite direction.
					ended(direction.equals("in") ? "out" : "in", String.valueOf(e.getMessage()));
					if (closed == false)
						Common.log("SSH_CLIENT", 2, e);
				} finally {
					// Either copier ending closes the relay, and closing both sockets stops the
					// other copier.
					close();
				}
			}
		}, "SFTPSynergyRelay:" + direction + ":" + ss.getLocalPort());
		if (started == false)
			throw new IOException("No thread available for the SFTP relay.");
	}

	// the direction is the bytes being copied, so 'in' copies the server's bytes to synergy and
	// 'out' copies this client's bytes to the server: an 'in' end is the server's way of ending the
	// connection, and an 'out' end is this client's. only the first end is recorded
	synchronized void ended(String direction, String how) {
		// Ends reported after close() are ignored, so errors caused by closing the sockets here
		// are never recorded as the cause.
		if (closed || closed_first != null)
			return;
		closed_first = direction.equals("in") ? "server" : "client";
		closed_how = how;
	}

	public static SFTPSynergyRelay of(SshConnection conn) {
		if (conn == null || live.isEmpty())
			return null;
		try {
			// Synergy's loopback connection has the relay's listening port as its remote port,
			// which is the key in live. A connection not on loopback is not a relay connection.
			if ("127.0.0.1".equals(conn.getRemoteIPAddress()) == false)
				return null;
			return live.get(conn.getRemotePort());
		} catch (Exception e) {
			return null;
		}
	}

	// true when the current synergy connection runs through one of these relays
	public static boolean clientWork() {
		return live.isEmpty() == false && of(ConnectionManager.getCurrentConnection()) != null;
	}

	// remember the first "Transport error ..." line for the relay of the connection being logged
	public static void note(String msg) {
		if (msg == null || msg.startsWith("Transport error ") == false || live.isEmpty())
			return;
		SFTPSynergyRelay relay = of(ConnectionManager.getCurrentConnection());
		if (relay == null || relay.transport_error != null)
			return;
		// keep the text after the first word that follows the prefix
		String rest = msg.substring("Transport error ".length());
		// For example, "Transport error 5 Connection reset" keeps "Connection reset". With no
		// space after the prefix, the whole remainder is kept.
		relay.transport_error = rest.indexOf(' ') >= 0 ? rest.substring(rest.indexOf(' ') + 1) : rest;
	}

	public void close() {
		// closed is set first so the copiers and ended() treat the socket errors this causes as
		// shutdown. Every step tolerates a repeat call from the other threads.
		closed = true;
		live.remove(Integer.valueOf(port));
		try {
			ss.close();
		} catch (Exception e) {
		}
		try {
			if (local != null)
				local.close();
		} catch (Exception e) {
		}
		try {
			if (real != null)
				real.close();
		} catch (Exception e) {
		}
		interruptConnecting(); // unblock the thread still in synergy's connect
	}
}
